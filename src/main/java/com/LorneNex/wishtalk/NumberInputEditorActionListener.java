package com.LorneNex.wishtalk;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class NumberInputEditorActionListener implements TextView.OnEditorActionListener {
    final PhoneFragment fragment;

    NumberInputEditorActionListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Blank input is ignored.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String number = this.fragment.numberInput.getText().toString().trim();
            if (number != null && number.length() > 0) {
                this.fragment.startCall();
            }
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }
}
