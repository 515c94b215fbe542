package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class ButtonHashTouchListener implements View.OnTouchListener {
    final PhoneFragment fragment;

    ButtonHashTouchListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The key is typed on release, not press.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a long press has already handled this key
            if (this.fragment.longPressedHash) {
                // Reset so the next plain tap types again.
                this.fragment.longPressedHash = false;
            } else {
                this.fragment.sendDigit("#");
            }
        }
        if (this.fragment.buttonFeedbackEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.fragment.buttonHash.setImageResource(R.drawable.btn_diez_txt_selected);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.fragment.buttonHash.setImageResource(R.drawable.btn_diez_txt);
            }
        }
        // Returning false leaves long-click detection to the view.
        return false;
    }
}
