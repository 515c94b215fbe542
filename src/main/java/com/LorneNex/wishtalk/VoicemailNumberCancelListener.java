package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class VoicemailNumberCancelListener implements DialogInterface.OnClickListener {
    final PhoneFragment fragment;

    VoicemailNumberCancelListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancel closes the dialog without saving anything.
        dialog.cancel();
        CommonGui.getInstance().log(5, "EVENT, phone SetVoceMailNumber cancel onclick");
    }
}
