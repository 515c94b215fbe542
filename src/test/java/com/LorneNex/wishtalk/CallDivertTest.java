package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.ToneMicrophone;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Call divert rows as a user sets them (Settings' menu, Advanced settings, Call divert, saved
 * from the menu): 1001 logged in on the app, the far phones 1002 and 1003 at kamailio.
 */
@RunWith(RobolectricTestRunner.class)
public class CallDivertTest {
    KamailioServer kamailio;
    FarPhone far, other;
    ServiceController<PhoneService> service;
    TabAct tabs;
    final List<ActivityController<Call>> screens = new ArrayList<>();

    @Before
    public void loggedIn() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        other = new FarPhone(kamailio.address(), "1003", "secret1003").start();
        ToneMicrophone.install();
        CommonGui.settingsMap.clear();
        CommonGui.accounts.clear();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        service = Robolectric.buildService(PhoneService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Rig.idle();
        ((EditText) settings.findViewById(R.id.login_username)).setText("1001");
        ((EditText) settings.findViewById(R.id.login_password)).setText("secret1001");
        ((EditText) settings.findViewById(R.id.login_srv)).setText(kamailio.address());
        settings.findViewById(R.id.login_save_settings).performClick();
        run(() -> settings.authTask.getStatus() == AsyncTask.Status.FINISHED);
        tabs = Robolectric.buildActivity(TabAct.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        run(() -> !PhoneService.loginChanged && PhoneService.instance.sipStack.isOnline() && far.registered == 200 && other.registered == 200);
        while (shadowOf(tabs).getNextStartedActivity() != null) ;
        PhoneService.callHistory.clear();
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<Call> c : screens) c.destroy();
        service.destroy();
        far.close();
        other.close();
        kamailio.close();
        ShadowAudioRecord.clearSource();
        Rig.licensed(false);
        CommonGui.dialog = null;
    }

    /** Runs the app's main thread until c holds (at most 10 s). */
    static void run(Callable<Boolean> c) throws Exception {
        for (int i = 0; !c.call(); i++) {
            assertTrue(i < 200);
            idle(50);
        }
    }

    static void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /** Settings' Call divert page, from the main screen's menu. */
    Settings divert() throws Exception {
        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));
        Rig.tap(s, "submenu_calldivert");
        return s;
    }

    /** Picks the item-th value of a row's list. */
    static void pick(Settings s, String key, int item) {
        Rig.tap(s, key);
        shadowOf(Rig.dialog()).clickOnItem(item);
        Rig.idle();
    }

    /** Types a row's text. */
    static void type(Settings s, String key, String text) {
        Rig.tap(s, key);
        enter(Rig.dialog(), text);
    }

    static void enter(AlertDialog d, String text) {
        LogViewerTest.fields(d.getWindow().getDecorView(), new ArrayList<>()).get(0).setText(text);
        Rig.ok(d);
    }

    /** Saves from Settings' menu and waits for the engine to restart with the settings. */
    static void save(Settings s) throws Exception {
        Object stack = PhoneService.instance.sipStack;
        shadowOf(s).clickMenuItem(R.id.savesettings);
        run(() -> s.isFinishing());
        run(() -> PhoneService.instance.sipStack != stack && PhoneService.instance.sipStack.isOnline());
    }

    /** The call screen the app opened (or null when it opened none). */
    Call screen() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Call.class.getName())) return open(i);
        return null;
    }

    Call open(Intent i) {
        ActivityController<Call> c = Robolectric.buildActivity(Call.class, i).setup();
        screens.add(c);
        return c.get();
    }

    /** Types a number on the dial pad and presses call; the call screen it opens. */
    Call dial(String number) {
        tabs.tabHost.setCurrentTabByTag("phone");
        ((EditText) tabs.tabHost.getCurrentView().findViewById(R.id.dialpad_number)).setText(number);
        tabs.tabHost.getCurrentView().findViewById(R.id.dialpad_call).performClick();
        return open(shadowOf(tabs).getNextStartedActivity());
    }

    // ---- Auto answer or forward ----

    @Test
    public void rejectRefusesTheCall() throws Exception {
        Settings s = divert();
        pick(s, "autoanswer_forward", 5);   // Reject
        save(s);
        far.call("1001");
        run(() -> far.state.equals("ended 486"));
        assertEquals(null, screen());
    }

    @Test
    public void ignoreLetsItGoUnansweredWithoutRinging() throws Exception {
        Settings s = divert();
        pick(s, "autoanswer_forward", 4);   // Ignore
        save(s);
        far.call("1001");
        run(() -> PhoneService.instance.sipStack.engine.core.lines.activeCount() == 1);
        idle(1000);
        assertEquals(null, screen());
        far.hangup();   // it gives up
        run(() -> far.state.equals("ended 487") && PhoneService.callHistory.size() == 1);
        assertEquals("2", PhoneService.callHistory.get(0).get(3));   // missed
    }

    @Test
    public void transferPassesItToTheNumberTheScreenAsksFor() throws Exception {
        Rig.licensed(true);   // transfer is a licensed feature
        Settings s = divert();
        pick(s, "autoanswer_forward", 3);   // Transfer: with no "Forward when busy" number the screen asks for it
        idle(1100);
        enter(Rig.dialog(), "1003");
        save(s);
        far.call("1001");
        run(() -> far.referTo.contains("sip:1003@"));
    }

    // ---- busy ----

    /** 1001 calls 1003 and talks. */
    Call inCallWithOther() throws Exception {
        Call call = dial("1003");
        run(() -> other.state.equals("incall"));
        return call;
    }

    @Test
    public void rejectCallsAnswersASecondCallerBusy() throws Exception {
        Settings s = divert();
        pick(s, "rejectonvoipbusy", 1);   // Reject calls
        save(s);
        inCallWithOther();
        far.call("1001");
        run(() -> far.state.equals("ended 486"));
    }

    @Test
    public void forwardCallsRedirectsASecondCallerToForwardWhenBusy() throws Exception {
        Settings s = divert();
        pick(s, "rejectonvoipbusy", 3);   // Forward calls
        type(s, "callforwardonbusy", "1009");
        save(s);
        inCallWithOther();
        far.call("1001");
        run(() -> far.state.equals("ended 302"));
        assertTrue(far.movedTo, far.movedTo.contains("sip:1009@"));
    }

    @Test
    public void rejectOnPhoneCallRefusesACallDuringAPhoneCall() throws Exception {
        Settings s = divert();
        pick(s, "rejectonphonebusy", 0);   // Reject calls
        save(s);
        shadowOf((android.telephony.TelephonyManager) tabs.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        far.call("1001");
        run(() -> far.state.equals("ended 486"));
    }
}
