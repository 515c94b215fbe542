package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.KamailioServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Dialer integration: a call dialled in the phone's own dialer is offered the app's VoIP route (J26). */
@RunWith(RobolectricTestRunner.class)
public class NativeCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private KamailioServer kamailio;
    private ServiceController<PhoneService> service;

    @After
    public void stop() throws Exception {
        if (service != null) service.destroy();
        if (kamailio != null) kamailio.close();
    }

    @Test
    public void nativeOutgoingCallIsOfferedTheVoipRoute() throws Exception {
        kamailio = KamailioServer.start();
        SavedAccount.save("sipusername", "1001", "password", "secret1001", "serveraddress_user", kamailio.address(),
                "dialerintegration", "1", "usevoip", "4");
        Robolectric.buildActivity(Settings.class).setup();
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 750 && !PhoneService.isOnline(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("registered", PhoneService.isOnline());

        // 1002 dialled in the phone's dialer: the system's ordered broadcast, whose result data is the number to call
        assertNull("the GSM call is held back", Rig.dialled("1002"));
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeCall.class.getName(), offer.getComponent().getClassName());

        NativeCall choice = Robolectric.buildActivity(NativeCall.class, offer).setup().get();
        assertTrue(((TextView) choice.findViewById(R.id.android_number)).getText().toString().endsWith("1002"));
        choice.findViewById(R.id.layout_call_android).performClick();
        Intent call = shadowOf(choice).getNextStartedActivity();
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("1002", call.getStringExtra("number"));

        // the phone's dialer chosen where it cannot start: the receiver is on again and the choice closes
        NativeCall again = Robolectric.buildActivity(NativeCall.class, offer).setup().get();
        shadowOf(app).checkActivities(true);
        again.findViewById(R.id.layout_call_native).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NativeCallReceiver.class)));
        assertTrue(again.isFinishing());
    }
}
