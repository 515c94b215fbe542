package com.LorneNex.wishtalk;

import android.view.View;

final class Button8LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button8LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "8"; true consumes the click.
        phoneFragment.longPressed8 = true;
        phoneFragment.showLetters("tuvTUV");
        return true;
    }
}
