package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class Button8TouchListener implements View.OnTouchListener {
    final PhoneFragment fragment;

    Button8TouchListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The key is typed on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a long press has already handled this key
            if (this.fragment.longPressed8) {
                // Reset so the next plain tap types again.
                this.fragment.longPressed8 = false;
            } else {
                this.fragment.sendDigit("8");
            }
        }
        if (this.fragment.buttonFeedbackEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.fragment.button8.setImageResource(R.drawable.btn_8_txt_selected);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.fragment.button8.setImageResource(R.drawable.btn_8_txt);
            }
        }
        // Returning false leaves long-click detection to the view.
        return false;
    }
}
