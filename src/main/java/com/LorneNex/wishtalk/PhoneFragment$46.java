package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class PhoneFragment$46 implements DialogInterface.OnClickListener {
    final PhoneFragment fragment;

    PhoneFragment$46(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancel closes the dialog without saving anything.
        dialog.cancel();
        CommonGui.getInstance().log(5, "EVENT, phone SetVoceMailNumber cancel onclick");
    }
}
