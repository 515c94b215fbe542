package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class ButtonStarTouchListener implements View.OnTouchListener {
    final PhoneFragment fragment;

    ButtonStarTouchListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The key is typed on release, not press.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a long press has already handled this key
            if (this.fragment.longPressedStar) {
                // Reset so the next plain tap types again.
                this.fragment.longPressedStar = false;
            } else {
                this.fragment.sendDigit("*");
            }
        }
        if (this.fragment.buttonFeedbackEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.fragment.buttonStar.setImageResource(R.drawable.btn_ast_txt_selected);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.fragment.buttonStar.setImageResource(R.drawable.btn_ast_txt);
            }
        }
        // Returning false leaves long-click detection to the view.
        return false;
    }
}
