package com.LorneNex.wishtalk;

import android.view.View;

final class BackspaceLongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    BackspaceLongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        String feedback = CommonGui.getInstance().getParameter("keypadfeedback");
        // Vibrates 20 ms only for keypadfeedback "1" or "3"; null or other values skip it.
        if (feedback != null && (feedback.equals("1") || feedback.equals("3"))) {
            this.fragment.vibrator.vibrate(20L);
        }
        this.fragment.numberInput.setText("");
        return true;
    }
}
