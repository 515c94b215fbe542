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
        // Action 1 is ACTION_UP: the key is typed on release, not press.
        if (event.getAction() == 1) {
            // a long press has already handled this key
            if (this.fragment.longPressedStar) {
                // Reset so the next plain tap types again.
                this.fragment.longPressedStar = false;
            } else {
                this.fragment.sendDigit("*");
            }
        }
        if (this.fragment.buttonFeedbackEnabled) {
            // Action 0 is ACTION_DOWN.
            if (event.getAction() == 0) {
                this.fragment.buttonStar.setImageResource(R.drawable.btn_ast_txt_selected);
            }
            if (event.getAction() == 1) {
                this.fragment.buttonStar.setImageResource(R.drawable.btn_ast_txt);
            }
        }
        // Returning false leaves long-click detection to the view.
        return false;
    }
}
