package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the 9 key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class Button9FocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    Button9FocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.button9;
            imageId = R.drawable.btn_9_txt_selected;
        } else {
            button = this.fragment.button9;
            imageId = R.drawable.btn_9_txt;
        }
        button.setImageResource(imageId);
    }
}
