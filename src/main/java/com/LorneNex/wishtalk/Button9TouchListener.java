package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class Button9TouchListener implements View.OnTouchListener {
    final PhoneFragment fragment;

    Button9TouchListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The key is typed on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a long press has already handled this key
            if (this.fragment.longPressed9) {
                // Reset so the next plain tap types again.
                this.fragment.longPressed9 = false;
            } else {
                this.fragment.sendDigit("9");
            }
        }
        if (this.fragment.buttonFeedbackEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.fragment.button9.setImageResource(R.drawable.btn_9_txt_selected);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.fragment.button9.setImageResource(R.drawable.btn_9_txt);
            }
        }
        // Returning false leaves long-click detection to the view.
        return false;
    }
}
