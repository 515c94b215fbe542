package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.ImageButton;

/**
 * Swaps the star key between selected and normal images as focus changes, regardless of
 * touchFeedbackEnabled.
 */
final class ButtonStarFocusListener implements View.OnFocusChangeListener {
    final PhoneFragment fragment;

    ButtonStarFocusListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ImageButton button;
        int imageId;
        if (hasFocus) {
            button = this.fragment.buttonStar;
            imageId = R.drawable.btn_ast_txt_selected;
        } else {
            button = this.fragment.buttonStar;
            imageId = R.drawable.btn_ast_txt;
        }
        button.setImageResource(imageId);
    }
}
