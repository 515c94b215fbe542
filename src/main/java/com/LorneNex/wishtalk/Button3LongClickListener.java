package com.LorneNex.wishtalk;

import android.view.View;

final class Button3LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button3LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "3"; true consumes the click.
        phoneFragment.ignoreNextRelease3 = true;
        phoneFragment.showLetters("defDEF");
        return true;
    }
}
