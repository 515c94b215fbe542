package com.LorneNex.wishtalk;

import android.view.View;

final class Button6LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button6LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "6"; true consumes the click.
        phoneFragment.ignoreNextRelease6 = true;
        phoneFragment.showLetters("mnoMNO");
        return true;
    }
}
