package com.LorneNex.wishtalk;

import android.view.View;

final class Button2LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button2LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "2"; true consumes the click.
        phoneFragment.longPressed2 = true;
        phoneFragment.showLetters("abcABC");
        return true;
    }
}
