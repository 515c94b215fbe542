package com.LorneNex.wishtalk;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class NumberInputWatcher implements TextWatcher {
    final PhoneFragment fragment;

    NumberInputWatcher(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // Non-blank text: center the input and show its cursor; blank text falls through below.
        if (text != null && text.toString() != null && text.toString().trim().length() > 0) {
            this.fragment.numberInput.setFocusable(true);
            this.fragment.numberInput.requestFocus();
            this.fragment.numberInput.setCursorVisible(true);
            // Gravity 19 below is LEFT | CENTER_VERTICAL.
            this.fragment.numberInput.setGravity(Gravity.CENTER);
            if (PhoneCore.ratingOnInput > 0 && SettingsCache.ratingUri.length() > 3) {
                String number = text.toString().trim();
                // only numbers of a suitable length are looked up
                if (number.length() >= PhoneCore.ratingMinDigits && number.length() <= PhoneCore.ratingMaxDigits) {
                    // Queued on every change within range, so typing can queue several requests.
                    CommonGui.getInstance().queueHttpRequest(SettingsCache.ratingUri, "", number, "", "", "Call");
                } else {
                    this.fragment.rateText.setText(" ");
                }
            }
            String typed = text.toString();
            if (typed != null) {
                String trimmed = typed.trim();
                // keep only the first line of pasted text
                if (trimmed.indexOf("\n") > 0) {
                    String firstLine = trimmed.substring(0, trimmed.indexOf("\n"));
                    if (firstLine != null && firstLine.length() > 0) {
                        // setText fires this watcher again; the single-line text then passes
                        // through unchanged.
                        this.fragment.numberInput.setText(firstLine);
                    }
                }
            }
            return;
        }
        // Empty or whitespace-only: left-align and clear any shown rate.
        this.fragment.numberInput.setCursorVisible(true);
        this.fragment.numberInput.setGravity(19);
        if (PhoneCore.ratingOnInput > 0 && SettingsCache.ratingUri.length() > 3) {
            this.fragment.rateText.setText(" ");
        }
    }
}
