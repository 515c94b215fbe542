package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.SipStackManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.time.Duration;

/**
 * The README's start: the app as the launcher opens it, then a new user's login. Prints the texts
 * the screens show (no screenshot: Robolectric's default LEGACY graphics draws no text).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Texts of the visible views, one a line; an empty field shows its hint in brackets. */
    static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().trim().length() > 0) s = t.getText() + "\n";
            else if (t.getHint() != null) s = "[" + t.getHint() + "]\n";
        }
        // of the tabs only the current one (Robolectric's TabHost leaves the others visible)
        View tab = v.getId() == android.R.id.tabcontent ? ((TabHost) v.getParent().getParent()).getCurrentView() : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (tab == null || tab == ((ViewGroup) v).getChildAt(i)) s += screen(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static void show(Activity a) {
        System.out.println("---- " + a.getClass().getSimpleName() + " ----\n" + screen(a.getWindow().getDecorView()));
    }

    KamailioServer kamailio;

    @After
    public void stopServer() throws Exception {
        if (kamailio != null) kamailio.close();
    }

    @Test
    public void startAndLogin() throws Exception {
        // a new user's first start: no app state or running service of earlier tests
        CommonGui.accounts = new ArrayList<>();
        CommonGui.settingsMap.clear();
        PhoneService.fcmActive = false;
        PhoneService.callHistory = new ArrayList<>();
        TabAct.currentStatus = "";
        kamailio = KamailioServer.start();   // the SIP server the user logs in to
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Settings.class.getName());
        Settings settings = Robolectric.buildActivity(Settings.class, launcher).setup().get();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("runsrv_param"));
        ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        show(settings);
        // a new user's defaults are filled in full, down to the last ones
        assertEquals("-1", CommonGui.getParameter("dialpad_last_state"));

        ((EditText) settings.findViewById(R.id.login_username)).setText("1001");
        ((EditText) settings.findViewById(R.id.login_password)).setText("secret1001");
        ((EditText) settings.findViewById(R.id.login_srv)).setText(kamailio.address());
        settings.findViewById(R.id.login_save_settings).performClick();
        for (int i = 0; i < 250 && settings.authTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1001", CommonGui.getParameter("sipusername"));
        assertEquals(kamailio.address(), CommonGui.getParameter("serveraddress_user"));
        assertTrue(settings.isFinishing());

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(TabAct.class.getName(), next.getComponent().getClassName());
        assertEquals("phone", next.getStringExtra("tab"));
        TabAct tabs = Robolectric.buildActivity(TabAct.class, next).setup().get();
        // the service's main timer starts the SIP stack, which registers with kamailio (up to 10 s)
        for (int i = 0; i < 100 && !tabs.statusView.getText().toString().startsWith("Registered"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        show(tabs);
        assertEquals("Registered.", tabs.statusView.getText().toString());
        assertTrue(kamailio.contacts("1001").contains("sip:1001@"));
        assertEquals("phone", tabs.tabHost.getCurrentTabTag());
        assertTrue(tabs.tabHost.getCurrentView().findViewById(R.id.dialpad_keys).isShown());
        SipStackManager stack = service.get().sipStack;
        service.destroy();
        if (stack != null) stack.waitFor();
    }
}
