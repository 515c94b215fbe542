package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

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
            // The keyboard opens as soon as the field gains focus.
            this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
