package com.LorneNex.wishtalk;

import android.view.View;

final class Button4LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button4LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "4"; true consumes the click.
        phoneFragment.ignoreNextRelease4 = true;
        phoneFragment.showLetters("ghiGHI");
        return true;
    }
}
