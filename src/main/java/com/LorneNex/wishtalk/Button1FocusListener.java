package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the 1 key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class Button1FocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    Button1FocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.button1;
            imageId = R.drawable.btn_1_txt_selected;
        } else {
            button = this.fragment.button1;
            imageId = R.drawable.btn_1_txt;
        }
        button.setImageResource(imageId);
    }
}
