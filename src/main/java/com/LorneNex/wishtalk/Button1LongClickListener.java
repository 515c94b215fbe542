package com.LorneNex.wishtalk;

import android.view.View;

final class Button1LongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    Button1LongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        PhoneFragment phoneFragment = this.fragment;
        // Flag makes the release handler skip typing "1" after opening voicemail.
        phoneFragment.longPressed1 = true;
        phoneFragment.openVoicemail();
        return true;
    }
}
