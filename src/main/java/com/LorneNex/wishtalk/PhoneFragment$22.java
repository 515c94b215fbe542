package com.LorneNex.wishtalk;

import android.view.View;

final class PhoneFragment$22 implements View.OnLongClickListener {
    final PhoneFragment fragment;

    PhoneFragment$22(PhoneFragment fragment) {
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
