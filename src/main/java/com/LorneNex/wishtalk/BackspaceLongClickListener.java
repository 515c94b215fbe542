package com.LorneNex.wishtalk;

import android.view.View;

final class BackspaceLongClickListener implements View.OnLongClickListener {
    final PhoneFragment fragment;

    BackspaceLongClickListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        String str = CommonGui.getInstance().getParameter("keypadfeedback");
        // Vibrates 20 ms only for keypadfeedback "1" or "3"; null or other values skip it.
        if (str != null && (str.equals("1") || str.equals("3"))) {
            this.fragment.vibrator.vibrate(20L);
        }
        this.fragment.numberInput.setText("");
        return true;
    }
}
