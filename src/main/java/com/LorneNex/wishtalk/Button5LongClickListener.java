package com.LorneNex.wishtalk;

import android.view.View;

final class Button5LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button5LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "5"; true consumes the click.
        phoneFragment.ignoreNextRelease5 = true;
        phoneFragment.showLetters("jklJKL");
        return true;
    }
}
