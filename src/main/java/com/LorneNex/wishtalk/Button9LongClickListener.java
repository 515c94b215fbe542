package com.LorneNex.wishtalk;

import android.view.View;

final class Button9LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button9LongClickListener(PhoneFragment fragment) {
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
