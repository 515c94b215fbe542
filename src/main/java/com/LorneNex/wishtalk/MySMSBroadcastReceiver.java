/*
 * Receives SMS Retriever broadcasts and, on success, takes the text after the first colon of the
 * SMS as a one-time code. The trimmed code goes into the code field of the open SmsCodeVerify
 * screen, but only while PhoneService is listening for SMS.
 */
package com.LorneNex.wishtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

public class MySMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status smsRetrieverStatus = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

            // Only status 0 (success) and 15 (timeout) are handled; every other code is ignored.
            switch (smsRetrieverStatus.getStatusCode()) {
                case 0: // success
                    String mesaage = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    mesaage = (mesaage == null) ? "" : mesaage;
                    CommonGui.getInstance().log(2, "WARNING, MySMSBroadcastReceiver SUCCESS: " + mesaage);
                    // indexOf > 0 requires a colon that is not the first character; for example
                    // "Code: 4821" yields "4821" after the trim.
                    if (mesaage.indexOf(":") > 0) {
                        String otp = mesaage.substring(mesaage.indexOf(":") + 1);
                        otp = (otp==null) ? "" : otp;
                        otp = otp.trim();
                        //Pass on the SMS string to Activity for further user actions
                        if (PhoneService.smsListening && SmsCodeVerify.current!=null && SmsCodeVerify.current.smsCodeField!=null && !SmsCodeVerify.current.isFinishing()) {
                            SmsCodeVerify.current.smsCodeField.setText(otp);
                        }
                    }
                    break;

                case 15: // timeout
                    CommonGui.getInstance().log(2, "WARNING, MySMSBroadcastReceiver TIMEOUT");
                    break;
            }

        }
    }
}
