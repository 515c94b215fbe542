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

import com.lanmelio.mizudroid.sipstack.SipStackManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** A call push while the screen is on: its notification's Accept answers the call once the INVITE rings (J25, J34). */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PhoneService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        PhoneService.callAnswered = false;
    }

    private static void idle(int ms) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void acceptOnTheNotificationAnswersTheCall() throws Exception {
        SavedAccount.save("sipusername", "1001", "password", "pw", "serveraddress_user", "127.0.0.1:9");
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("nfrom", "1002").putExtra("ntype", "0");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(590794);
        assertEquals(app.getString(R.string.btn_accept), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        Intent accept = shadowOf(app).getNextStartedActivity();
        assertEquals("accept_call", accept.getStringExtra("notification_action"));

        Robolectric.buildActivity(TabAct.class, accept).setup();
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 500 && PhoneService.instance.sipStack == null; i++) idle(20);
        assertEquals("the woken service has the account", "1001", CommonGui.getParameter("sipusername"));

        // the engine reports the INVITE as it does every line: on the notification list the service's timer reads
        SipStackManager.addDebugLine("STATUS,1,Ringing,1002,,2,Bob,call-1");
        for (int i = 0; i < 100 && !PhoneService.callAnswered; i++) idle(100);
        assertTrue("answered through the stack's acceptCall", PhoneService.callAnswered);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("incomming", call.getStringExtra("type"));
        assertEquals("1002", call.getStringExtra("number"));
    }
}
