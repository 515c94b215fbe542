package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the hash key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class ButtonHashFocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    ButtonHashFocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.buttonHash;
            imageId = R.drawable.btn_diez_txt_selected;
        } else {
            button = this.fragment.buttonHash;
            imageId = R.drawable.btn_diez_txt;
        }
        button.setImageResource(imageId);
    }
}
