package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes arrive for a saved account while the app is not running (J34). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void appNotRunning() {
        SavedAccount.save("sipusername", "1001", "password", "pw", "serveraddress_user", "127.0.0.1");
    }

    private void push(String from, String msg, String type) {
        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("nfrom", from).putExtra("nmsg", msg).putExtra("ntype", type);
        Robolectric.buildService(MyFirebaseMessagingService.class, delivery).create().startCommand(0, 1);
    }

    @Test
    public void callPushStartsTheAppAndRegisters() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        push("1002", "", "0");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        assertEquals("startandregister", started.getStringExtra("fcmaction"));

        Settings settings = Robolectric.buildActivity(Settings.class, started).create().get();
        assertTrue(settings.isFinishing());
        assertEquals(PhoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue("the service starts the stack and registers", PhoneService.restartPending);
        assertEquals("1002", PhoneService.apiCallTarget);
    }

    @Test
    public void messagePushShowsTheNotification() {
        push("1002", "hello", "1");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(590794);
        assertNotNull(n);
        assertEquals("hello", shadowOf(n).getContentText().toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TabAct.class.getName(), open.getComponent().getClassName());
        assertEquals("fcm_message", open.getStringExtra("app_started_by"));
    }
}
