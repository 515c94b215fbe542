package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanmelio.mizudroid.sipstack.KamailioServer;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A call push while the screen is on: its notification's Accept answers the call when the INVITE comes (J25, J34). */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private KamailioServer kamailio;
    private FarPhone far;
    private ServiceController<PhoneService> service;

    @After
    public void stop() throws Exception {
        if (far != null) far.hangup();
        if (service != null) service.destroy();
        if (far != null) far.close();
        if (kamailio != null) kamailio.close();
    }

    /** Runs the app's main thread until done, at most 15 s. */
    private static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }

    @Test
    public void acceptOnTheNotificationAnswersTheCall() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        SavedAccount.save("sipusername", "1001", "password", "secret1001", "serveraddress_user", kamailio.address());
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("nfrom", "1002").putExtra("ntype", "0");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(590794);
        assertEquals(app.getString(R.string.btn_accept), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        Intent accept = shadowOf(app).getNextStartedActivity();
        assertEquals("accept_call", accept.getStringExtra("notification_action"));

        // the app wakes up: the main screen, its service registers
        Robolectric.buildActivity(TabAct.class, accept).setup();
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue("registered", until(PhoneService::isOnline));

        far.call("1001");
        assertTrue("answered", until(() -> far.state.equals("incall")));
        Intent call = shadowOf(app).getNextStartedActivity();
        while (call != null && call.getComponent() == null) call = shadowOf(app).getNextStartedActivity(); // the permission prompt
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("incomming", call.getStringExtra("type"));
        assertEquals("1002", call.getStringExtra("number"));
    }
}
