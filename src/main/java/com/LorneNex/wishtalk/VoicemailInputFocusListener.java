package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;

final class VoicemailInputFocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;
    final AlertDialog dialog;

    VoicemailInputFocusListener(PhoneFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Mode 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE: the keyboard opens as soon as the field
            // gains focus.
            this.dialog.getWindow().setSoftInputMode(5);
        }
    }
}
