package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone boots, or the service is to be kept running (StartOnBoot, KeepBackgroundServiceReceiver, RestartPhoneService). */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent startedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        return startedService();
    }

    @Test
    public void bootStartsTheServiceWhenTheSettingsAskForIt() {
        SavedAccount.save("sipusername", "1001", "password", "pw", "runservice", "0", "enablepush", "0");
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));

        SavedAccount.save("sipusername", "1001", "password", "pw", "runservice", "1");
        assertEquals(PhoneService.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }

    @Test
    public void keepAliveBroadcastsStartTheService() {
        assertEquals(PhoneService.class.getName(),
                broadcast("com.background.alwaysrun.KeepBackgroundServiceReceiver").getComponent().getClassName());

        // the system stops the service: with exitnotify and autorestart it comes back through RestartPhoneService
        SavedAccount.save("sipusername", "1001", "password", "pw", "runservice", "1", "exitnotify", "true", "autorestart", "1");
        Settings.initializeSettings(app);
        Robolectric.buildService(PhoneService.class).create().destroy();
        assertEquals(PhoneService.class.getName(), startedService().getComponent().getClassName());
    }
}
