package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the 4 key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class Button4FocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    Button4FocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.button4Image;
            imageId = R.drawable.btn_4_txt_selected;
        } else {
            button = this.fragment.button4Image;
            imageId = R.drawable.btn_4_txt;
        }
        button.setImageResource(imageId);
    }
}
