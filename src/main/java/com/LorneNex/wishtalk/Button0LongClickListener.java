package com.LorneNex.wishtalk;

import android.view.View;

final class Button0LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button0LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag first so the release handler types only "+", not also "0".
        phoneFragment.longPressed0 = true;
        phoneFragment.sendDigit("+");
        return true;
    }
}
