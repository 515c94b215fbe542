package com.LorneNex.wishtalk;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button of the voicemail number dialog; saves the trimmed entry.
 */
final class VoicemailNumberOkListener implements DialogInterface.OnClickListener {
    final PhoneFragment fragment;
    final EditText input;

    VoicemailNumberOkListener(PhoneFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CommonGui.getInstance().log(5, "EVENT, phone SetVoceMailNumber ok onclick");
        String number = this.input.getText().toString().trim();
        // A blank entry is not saved; an error is shown instead and the stored value stays.
        if (number != null && number.length() > 0) {
            CommonGui.getInstance().saveParameter("voicemail", number);
            return;
        }
        PhoneFragment phoneFragment = this.fragment;
        phoneFragment.showError(phoneFragment.getResources().getString(R.string.err_msg_21));
    }
}
