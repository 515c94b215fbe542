package com.LorneNex.wishtalk;

import static com.LorneNex.wishtalk.Rig.pick;
import static com.LorneNex.wishtalk.Rig.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.LorneNex.wishtalk.CallAppTest.run;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Call divert rows as a user sets them (Settings' menu, Advanced settings, Call divert, saved
 * from the menu): 1001 logged in on the app, the far phones 1002 and 1003 at kamailio.
 */
@RunWith(RobolectricTestRunner.class)
public class CallDivertTest {
    final CallAppTest app = new CallAppTest();   // 1001 logged in, the main screen, the far phone 1002
    KamailioServer kamailio;
    FarPhone far, other;
    TabAct tabs;
    final List<ActivityController<Call>> screens = new ArrayList<>();

    @Before
    public void loggedIn() throws Exception {
        app.loggedIn();
        kamailio = app.kamailio;
        far = app.far;
        tabs = app.tabs;
        other = new FarPhone(kamailio.address(), "1003", "secret1003").start();
        run(() -> other.registered == 200);
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<Call> screen : screens) screen.destroy();
        PhoneCore c = PhoneService.getSipSettings();   // the next test's settings take their defaults from this engine
        c.techPrefix = c.callForwardOnBusy = "";
        c.autoHold = c.autoMute = c.enableDirectCalls = c.honorDataSaver = c.honorAirplane = c.honorDnd = c.rejectOnPhoneBusy = c.transferType = 0;
        c.holdType = c.transfWithReplace = -1;
        other.close();
        app.stop();
        Rig.licensed(false);
    }

    static void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /** Settings' Call divert page, from the main screen's menu. */
    Settings divert() throws Exception {
        return Rig.submenu(tabs, "submenu_calldivert");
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
        app.save(s);
        far.call("1001");
        run(() -> far.state.equals("ended 486"));
        assertEquals(null, screen());
    }

    @Test
    public void ignoreLetsItGoUnansweredWithoutRinging() throws Exception {
        Settings s = divert();
        pick(s, "autoanswer_forward", 4);   // Ignore
        app.save(s);
        callGivenUp();
        assertEquals("2", PhoneService.callHistory.get(0).get(3));   // missed
        assertEquals(null, screen());   // and it never rang
    }

    /** 1002 calls 1001, lets it ring a second and gives up; the app has logged it. */
    void callGivenUp() throws Exception {
        far.call("1001");
        run(() -> PhoneService.instance.sipStack.engine.core.lines.activeCount() == 1);
        idle(1000);
        far.hangup();
        run(() -> far.state.equals("ended 487") && PhoneService.callHistory.size() == 1);
    }

    @Test
    public void transferPassesItToTheNumberTheScreenAsksFor() throws Exception {
        Rig.licensed(true);   // transfer is a licensed feature
        passedTo1003(3);   // Transfer
        run(() -> far.referTo.contains("sip:1003@"));
    }

    /** Auto answer or forward set to item, 1003 given as the number the screen then asks for; 1002 calls 1001. */
    void passedTo1003(int item) throws Exception {
        Settings s = divert();
        pick(s, "autoanswer_forward", item);   // with no "Forward when busy" number the screen asks for it
        idle(1100);
        Rig.enter(Rig.dialog(), "1003");
        app.save(s);
        far.call("1001");
    }

    // ---- busy ----

    /** 1003 calls 1001, answered on the call screen; that screen. */
    Call inCallWithOther() throws Exception {
        other.call("1001");
        Call[] call = {null};
        run(() -> (call[0] = screen()) != null);
        call[0].acceptButton.performClick();
        run(() -> other.state.equals("incall"));
        return call[0];
    }

    @Test
    public void rejectCallsAnswersASecondCallerBusy() throws Exception {
        Settings s = divert();
        pick(s, "rejectonvoipbusy", 1);   // Reject calls
        app.save(s);
        inCallWithOther();
        far.call("1001");
        run(() -> far.state.equals("ended 486") && PhoneService.callHistory.size() == 1);
        assertEquals("2", PhoneService.callHistory.get(0).get(3));   // missed, not the answer of the call in progress
    }

    @Test
    public void forwardCallsRedirectsASecondCallerToForwardWhenBusy() throws Exception {
        Settings s = divert();
        pick(s, "rejectonvoipbusy", 3);   // Forward calls
        type(s, "callforwardonbusy", "1009");
        app.save(s);
        inCallWithOther();
        far.call("1001");
        run(() -> far.state.equals("ended 302"));
        assertTrue(far.movedTo, far.movedTo.contains("sip:1009@"));
    }

    @Test
    public void rejectOnPhoneCallRefusesACallDuringAPhoneCall() throws Exception {
        Settings s = divert();
        pick(s, "rejectonphonebusy", 0);   // Reject calls
        app.save(s);
        shadowOf((android.telephony.TelephonyManager) tabs.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        far.call("1001");
        run(() -> far.state.equals("ended 486"));
    }

    // ---- the other rows ----

    @Test
    public void theTechPrefixGoesBeforeEveryDialledNumber() throws Exception {
        Settings s = divert();
        type(s, "techprefix", "100");
        app.save(s);
        dial("2");   // one digit, two and more as it goes out
        run(() -> far.invite != null);   // 1002
    }

    /** 1001 talks with 1002; 1003 calls and is answered on the call screen (On VoIP call: Allow calls). */
    Call secondCallAnswered(Settings s) throws Exception {
        pick(s, "rejectonvoipbusy", 2);   // Allow calls
        app.save(s);
        Call call = dial("1002");
        run(() -> far.state.equals("incall") && far.rtpReceived > 10);
        other.call("1001");
        run(() -> call.incomingLayout.getVisibility() == View.VISIBLE);
        call.acceptButton.performClick();
        run(() -> other.state.equals("incall"));
        return call;
    }

    @Test
    public void autoHoldHoldsTheOtherLineOnAnIncomingCall() throws Exception {
        Rig.licensed(true);   // hold is a licensed feature
        Settings s = divert();
        pick(s, "autohold", 1);   // On incoming call
        secondCallAnswered(s);
        run(() -> far.held);
    }

    @Test
    public void autoMuteMutesTheOtherLineOnAnIncomingCall() throws Exception {
        Settings s = divert();
        pick(s, "automute", 1);   // On incoming call
        pick(s, "autohold", 1);   // no hold at feature level 0, where the call screen offers none
        Call call = secondCallAnswered(s);
        call.findViewById(R.id.btn_line1).performClick();   // back to 1002: it stays muted
        idle(500);
        int sent = far.rtpReceived;
        idle(600);
        assertTrue(far.rtpReceived - sent < 3 && !far.held);
    }

    @Test
    public void holdTypeHoldHoldsTheCallHereOnly() throws Exception {
        Rig.licensed(true);   // hold is a licensed feature
        Settings s = divert();
        pick(s, "holdtypeonhold", 2);   // Hold
        pick(s, "transfertype", 2);   // Unattended with hold
        app.save(s);
        Call call = dial("1002");
        run(() -> far.state.equals("incall") && far.rtpReceived > 10);
        call.holdLayout.performClick();
        idle(300);
        int sent = far.rtpReceived;
        idle(600);
        assertTrue(far.rtpReceived - sent < 3 && !far.held);   // no audio, and no hold re-INVITE
        call.holdLayout.performClick();   // resumed
        shadowOf(call).clickMenuItem(1);   // Transfer: held here, with no hold answer to wait for
        Rig.enter(Rig.dialog(), "1003");
        run(() -> far.referTo.contains("sip:1003@"));
    }

    @Test
    public void holdTypeOtherpartyHoldsTheOtherPartyOnly() throws Exception {
        Rig.licensed(true);   // hold is a licensed feature
        Settings s = divert();
        pick(s, "holdtypeonhold", 3);   // Otherparty
        app.save(s);
        Call call = dial("1002");
        run(() -> far.state.equals("incall") && far.rtpReceived > 10);
        call.holdLayout.performClick();
        run(() -> far.held);
        int sent = far.rtpReceived;
        idle(600);
        assertTrue(String.valueOf(far.rtpReceived - sent), far.rtpReceived - sent > 10);   // our audio goes on
    }

    @Test
    public void aCallToAnotherHostGoesThroughTheServerWithoutDirectCalls() throws Exception {
        Settings s = divert();
        pick(s, "enabledirectcalls", 0);   // No
        app.save(s);
        dial("1002@127.0.0.1:" + far.port);
        run(() -> far.invite != null);
        assertTrue(far.invite.getHeader("Record-Route") != null);   // kamailio's
    }

    @Test
    public void honorAirplaneModeKeepsThePhoneOffInAirplaneMode() throws Exception {
        android.provider.Settings.Global.putInt(tabs.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings s = divert();
        pick(s, "honorairplan", 1);   // Yes
        shadowOf(s).clickMenuItem(R.id.savesettings);
        android.widget.TextView status = tabs.findViewById(R.id.tab_status);
        run(() -> status.getText().toString().startsWith("Airplane mode"));
        far.call("1001");
        run(() -> far.state.equals("ended 404"));   // 1001 is not registered
    }

    @Test
    public void honorDoNotDisturbDoesNotRingUnderDoNotDisturb() throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) tabs.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        Settings s = divert();
        pick(s, "honordnd", 1);   // Yes
        app.save(s);
        callGivenUp();
        assertEquals(null, screen());   // it never rang
    }

    @Test
    public void excludeFavoritesKeepsTheFiltersOffAFavourite() throws Exception {
        ContactsStandIn.install();
        ContactsStandIn.starred.put(ContactsStandIn.add("Bob", "9902"), 1);   // a favourite on the phone
        Settings s = divert();
        pick(s, "exclude_favorites", 1);   // Yes
        Rig.tap(s, "filters");
        Filters f = Rig.open(Filters.class, shadowOf(s).getNextStartedActivity());
        ((android.widget.TextView) f.findViewById(R.id.filters_calls)).setText("99,10");
        f.findViewById(R.id.filters_save).performClick();
        app.save(s);
        Call call = dial("9902");   // not 1002
        run(() -> call.statusView.getText().toString().equals("Call Finished"));
        assertEquals(null, far.invite);
    }

    @Test
    public void transferTypeWithHoldHoldsTheCallBeforeTheTransfer() throws Exception {
        Rig.licensed(true);   // transfer is a licensed feature
        Settings s = divert();
        pick(s, "transfertype", 2);   // Unattended with hold
        app.save(s);
        Call call = dial("1002");
        run(() -> far.state.equals("incall") && PhoneService.callSpeaking);   // the app has the call up too
        shadowOf(call).clickMenuItem(1);   // Transfer
        Rig.enter(Rig.dialog(), "1003");
        run(() -> far.referTo.contains("sip:1003@") && far.held);
    }

    @Test
    public void transferWithReplaceReplacesTheOtherLinesCall() throws Exception {
        Rig.licensed(true);
        Settings s = divert();
        pick(s, "transfwithreplace", 2);   // Yes
        Call call = secondCallAnswered(s);
        shadowOf(call).clickMenuItem(1);   // Transfer
        Rig.dialog().findViewById(R.id.interconnect_calltransfer).performClick();   // 1002 to 1003, in place of 1003's call with 1001
        String callId = PhoneService.instance.sipStack.engine.core.lines.items.get(1).session.callId;
        run(() -> far.referTo.contains("sip:1003@") && java.net.URLDecoder.decode(far.referTo, "UTF-8").contains("Replaces=" + callId + ";"));
    }

    // ---- the call log ----

    @Test
    public void aForwardedCallIsLoggedAsAnIncomingCall() throws Exception {
        passedTo1003(2);   // Forward
        run(() -> far.state.equals("ended 302") && PhoneService.callHistory.size() == 1);
        assertEquals("2", PhoneService.callHistory.get(0).get(3));   // missed, not outgoing ("0")
    }

    @Test
    public void twoCallsAreLoggedEachWithItsOwnDirectionAndResult() throws Exception {
        Settings s = divert();
        pick(s, "rejectonvoipbusy", 2);   // Allow calls
        app.save(s);
        Call call = inCallWithOther();
        far.call("1001");
        run(() -> call.incomingLayout.getVisibility() == View.VISIBLE);
        far.hangup();   // 1002 gives up
        run(() -> PhoneService.callHistory.size() == 1);
        idle(1000);
        other.hangup();
        run(() -> PhoneService.callHistory.size() == 2);
        List<String> answered = PhoneService.callHistory.get(0), missed = PhoneService.callHistory.get(1);
        assertEquals("1003 1, 1002 2", answered.get(1) + " " + answered.get(3) + ", " + missed.get(1) + " " + missed.get(3));
    }
}
