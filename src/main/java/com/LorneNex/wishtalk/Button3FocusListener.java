package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the 3 key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class Button3FocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    Button3FocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.button3Image;
            imageId = R.drawable.btn_3_txt_selected;
        } else {
            button = this.fragment.button3Image;
            imageId = R.drawable.btn_3_txt;
        }
        button.setImageResource(imageId);
    }
}
