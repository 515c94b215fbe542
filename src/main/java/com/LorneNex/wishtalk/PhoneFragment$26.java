package com.LorneNex.wishtalk;

import android.view.View;

final class PhoneFragment$26 implements View.OnLongClickListener {
    final PhoneFragment fragment;

    PhoneFragment$26(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "9"; true consumes the click.
        phoneFragment.longPressed9 = true;
        phoneFragment.showLetters("wxyzWXYZ");
        return true;
    }
}
