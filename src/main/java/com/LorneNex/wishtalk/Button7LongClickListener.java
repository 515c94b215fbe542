package com.LorneNex.wishtalk;

import android.view.View;

final class Button7LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button7LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "7"; true consumes the click.
        phoneFragment.longPressed7 = true;
        phoneFragment.showLetters("pqrsPQRS");
        return true;
    }
}
