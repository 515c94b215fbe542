package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the 7 key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class Button7FocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    Button7FocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.button7;
            imageId = R.drawable.btn_7_txt_selected;
        } else {
            button = this.fragment.button7;
            imageId = R.drawable.btn_7_txt;
        }
        button.setImageResource(imageId);
    }
}
