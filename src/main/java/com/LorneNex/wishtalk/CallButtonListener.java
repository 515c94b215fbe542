package com.LorneNex.wishtalk;

import android.view.View;

final class CallButtonListener implements View.OnClickListener {
    final PhoneFragment fragment;

    CallButtonListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CommonGui.getInstance().log(5, "EVENT, phone StartDialpadPage call onclick");
        this.fragment.startCall();
        // Cleared after dial() returns, so no stale rate stays on screen.
        this.fragment.rateText.setText(" ");
    }
}
