package com.LorneNex.wishtalk;

import android.view.View;

final class PhoneFragment$18 implements View.OnLongClickListener {
    final PhoneFragment fragment;

    PhoneFragment$18(PhoneFragment fragment) {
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
