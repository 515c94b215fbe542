package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the 6 key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class Button6FocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    Button6FocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.button6Image;
            imageId = R.drawable.btn_6_txt_selected;
        } else {
            button = this.fragment.button6Image;
            imageId = R.drawable.btn_6_txt;
        }
        button.setImageResource(imageId);
    }
}
