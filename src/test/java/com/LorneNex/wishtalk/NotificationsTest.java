package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

/** The service's own notifications, each on its channel: running in the foreground, and a missed call (J25, J31). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<PhoneService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    private Notification await(int id) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        assertNotNull("its channel", nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    @Test
    public void foregroundServiceAndMissedCallNotifications() throws Exception {
        SavedAccount.save("sipusername", "1001", "password", "pw", "serveraddress_user", "127.0.0.1:9", "runservice", "2");
        service = Robolectric.buildService(PhoneService.class).create().startCommand(0, 1);
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(nm.getNotificationChannel(running.getChannelId()));
        assertEquals("unreg_and_exit", shadowOf(running.actions[0].actionIntent).getSavedIntent().getStringExtra("notification_action"));

        for (int i = 0; i < 500 && PhoneService.instance.sipStack == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // 1002 calls, nobody answers, the caller hangs up
        SipStackManager.addDebugLine("STATUS,1,Ringing,1002,,2,Bob,call-2");
        SipStackManager.addDebugLine("CDR,1,1002,1002,1001,,,0,,Call ended,call-2");   // caller 1002, callee 1001, as the engine writes it
        Notification missed = await(78230426);
        assertEquals("callhistory", shadowOf(missed.contentIntent).getSavedIntent().getStringExtra("tab"));
    }
}
