package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's SMS with the sign-up code, read by Play services' SMS Retriever, fills the code field (MySMSBroadcastReceiver). */
@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverTest {

    @Test
    public void retrievedSmsFillsTheCode() {
        Application app = RuntimeEnvironment.getApplication();
        SmsCodeVerify screen = Robolectric.buildActivity(SmsCodeVerify.class).setup().get();
        app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED").setPackage(app.getPackageName())
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Your code: 4711"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4711", ((EditText) screen.findViewById(R.id.smsverify_code)).getText().toString());
    }
}
