package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class Button2TouchListener implements View.OnTouchListener {
    final PhoneFragment fragment;

    Button2TouchListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The key is typed on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a long press has already handled this key
            if (this.fragment.longPressed2) {
                // Reset so the next plain tap types again.
                this.fragment.longPressed2 = false;
            } else {
                this.fragment.sendDigit("2");
            }
        }
        if (this.fragment.buttonFeedbackEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.fragment.button2.setImageResource(R.drawable.btn_2_txt_selected);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.fragment.button2.setImageResource(R.drawable.btn_2_txt);
            }
        }
        // Returning false leaves long-click detection to the view.
        return false;
    }
}
