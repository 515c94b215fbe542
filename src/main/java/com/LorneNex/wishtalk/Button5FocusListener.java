package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the 5 key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class Button5FocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    Button5FocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.button5Image;
            imageId = R.drawable.btn_5_txt_selected;
        } else {
            button = this.fragment.button5Image;
            imageId = R.drawable.btn_5_txt;
        }
        button.setImageResource(imageId);
    }
}
