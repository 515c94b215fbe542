package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.SipStackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A new user's login on the Settings screen against the local kamailio, then the main screen's status. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationAppTest {
    KamailioServer kamailio;
    ServiceController<PhoneService> service;
    TabAct tabs;

    @Before
    public void start() throws Exception {
        kamailio = KamailioServer.start();
        CommonGui.settingsMap.clear();   // a new user: no account of an earlier test
        CommonGui.accounts.clear();
        TabAct.currentStatus = "";
    }

    @After
    public void stop() throws Exception {
        if (service != null) service.destroy();
        kamailio.close();
    }

    /** Logs in on the launcher's form as a user types it; the main screen it opens. */
    TabAct login(String user, String password) throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the service runs while the user types
        ((EditText) settings.findViewById(R.id.login_username)).setText(user);
        ((EditText) settings.findViewById(R.id.login_password)).setText(password);
        assertTrue("the form asks for the server", settings.findViewById(R.id.login_srv).isShown());
        assertEquals("Server address", ((EditText) settings.findViewById(R.id.login_srv)).getHint().toString());
        ((EditText) settings.findViewById(R.id.login_srv)).setText(kamailio.address());
        settings.findViewById(R.id.login_save_settings).performClick();
        for (int i = 0; i < 250 && settings.authTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tabs = Robolectric.buildActivity(TabAct.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** Runs the app's main thread for up to 10 s until the status line starts with text; what it shows. */
    String awaitStatus(String text) throws Exception {
        TextView status = tabs.findViewById(R.id.tab_status);
        for (int i = 0; i < 100 && !status.getText().toString().startsWith(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return status.getText().toString();
    }

    @Test
    public void loginRegisters() throws Exception {
        login("1001", "secret1001");
        assertEquals("Registered.", awaitStatus("Registered"));
        assertTrue(kamailio.contacts("1001").contains("sip:1001@127.0.0.1"));
    }

    @Test
    public void wrongPasswordShowsTheFailure() throws Exception {
        login("1001", "wrong");
        // the engine's "STATUS,-1,Register Failed (403 Forbidden)": the app shows the state up to "(", in red
        assertEquals("Register Failed", awaitStatus("Register Failed"));
        assertEquals(Color.RED, tabs.statusView.getCurrentTextColor());
        assertEquals("", kamailio.contacts("1001"));
    }

    @Test
    public void exitRemovesTheBinding() throws Exception {
        login("1001", "secret1001");
        assertEquals("Registered.", awaitStatus("Registered"));
        assertTrue(kamailio.contacts("1001").length() > 0);
        shadowOf(tabs).clickMenuItem(TabAct.MENU_EXIT);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);   // Exit
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PhoneService.class.getName(), stopped.getComponent().getClassName());
        SipStackManager stack = service.get().sipStack;
        service.destroy();   // the system ends the stopped service
        service = null;
        stack.waitFor();     // the engine stops once the un-REGISTER is answered
        for (int n = 0; n < 100 && !kamailio.contacts("1001").isEmpty(); n++) Thread.sleep(100);   // a loaded machine
        assertEquals("", kamailio.contacts("1001"));
    }
}
