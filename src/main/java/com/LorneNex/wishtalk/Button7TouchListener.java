package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class Button7TouchListener implements View.OnTouchListener {
    final PhoneFragment fragment;

    Button7TouchListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The key is typed on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a long press has already handled this key
            if (this.fragment.longPressed7) {
                // Reset so the next plain tap types again.
                this.fragment.longPressed7 = false;
            } else {
                this.fragment.sendDigit("7");
            }
        }
        if (this.fragment.buttonFeedbackEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.fragment.button7.setImageResource(R.drawable.btn_7_txt_selected);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.fragment.button7.setImageResource(R.drawable.btn_7_txt);
            }
        }
        // Returning false leaves long-click detection to the view.
        return false;
    }
}
