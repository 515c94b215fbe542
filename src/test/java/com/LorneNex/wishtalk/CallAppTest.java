package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.ToneMicrophone;
import com.lanmelio.mizudroid.sipstack.CallLine;
import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.PcmUtil;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import android.javax.sip.header.FromHeader;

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

/** Calls as a user makes them: 1001 logged in on the app, the far phone 1002, both at kamailio. */
@RunWith(RobolectricTestRunner.class)
public class CallAppTest {
    KamailioServer kamailio;
    FarPhone far;
    ServiceController<PhoneService> service;
    TabAct tabs;

    @Before
    public void loggedIn() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        ToneMicrophone.install();   // the microphone: 440 Hz in real time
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
        run(() -> !PhoneService.loginChanged && PhoneService.instance.sipStack.isOnline() && far.registered == 200);   // the engine runs with the login
        while (shadowOf(tabs).getNextStartedActivity() != null) ;
        PhoneService.callHistory.clear();
    }

    @After
    public void stop() throws Exception {
        if (screen != null) screen.destroy();
        service.destroy();
        far.close();
        kamailio.close();
        ShadowAudioRecord.clearSource();
        PhoneCore.featureLevel = 0;
    }

    /** Runs the app's main thread until c holds (at most 10 s). */
    static void run(Callable<Boolean> c) throws Exception {
        for (int i = 0; !c.call(); i++) {
            assertTrue(i < 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Types a number on the dial pad and presses call; the call screen it opens. */
    Call dial(String number) {
        tabs.tabHost.setCurrentTabByTag("phone");
        View pad = tabs.tabHost.getCurrentView();
        for (char c : number.toCharArray()) {
            View key = pad.findViewById(getId("btn" + c));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        pad.findViewById(R.id.dialpad_call).performClick();
        return open(shadowOf(tabs).getNextStartedActivity());
    }

    /** The texts the call screen's status line shows, in order. */
    final List<String> shown = new ArrayList<String>();
    ActivityController<Call> screen;

    Call open(Intent intent) {
        screen = Robolectric.buildActivity(Call.class, intent).setup();
        Call call = screen.get();
        shown.add(call.statusView.getText().toString());
        call.statusView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) {
                shown.add(e.toString());
            }
        });
        return call;
    }

    boolean showed(String text) {
        for (String s : shown) if (s.startsWith(text)) return true;
        return false;
    }

    static int getId(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    static CallLine line() {
        return PhoneService.instance.sipStack.engine.core.lines.items.get(0);
    }

    @Test
    public void outgoingCallFromTheDialPad() throws Exception {
        PhoneCore.featureLevel = 30;   // hold is a licensed feature: as a licensed install has it
        far.ringMs = 1500;
        Call call = dial("1002");
        run(() -> showed("Ringing"));
        run(() -> showed("Speaking"));
        CallLine line = line();
        run(() -> far.voiced > 25 && line.player.framesPlayed > 25);   // the tone out, its echo back in

        call.numpadButton.performClick();
        call.findViewById(R.id.btn5).performClick();
        run(() -> far.dtmf.toString().equals("5"));

        assertEquals(call.callFunctionsLayout, call.holdLayout.getParent());
        call.holdLayout.performClick();
        run(() -> far.held);
        call.holdLayout.performClick();
        run(() -> !far.held);
        PhoneCore.sleepMs(1000);

        call.hangupButton.performClick();
        run(() -> far.state.equals("ended") && PhoneService.callHistory.size() == 1);
        TabAct log = Robolectric.buildActivity(TabAct.class, new Intent(RuntimeEnvironment.getApplication(), TabAct.class).putExtra("tab", "callhistory")).setup().get();
        Rig.idle();
        ListView list = CallLogFragment.currentInstance.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1002", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.duration)).getText().toString().matches(".*0?0:0[1-9]"));
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        far.call("1001");
        Intent[] started = new Intent[1];
        run(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && new Intent(RuntimeEnvironment.getApplication(), Call.class).getComponent().equals(started[0].getComponent()));
        Intent intent = started[0];
        assertEquals("incomming", intent.getStringExtra("type"));
        Call call = open(intent);
        assertEquals(View.VISIBLE, call.incomingLayout.getVisibility());
        call.acceptButton.performClick();
        run(() -> far.state.equals("incall") && showed("Speaking"));
        run(() -> far.voiced > 10);
        assertEquals(call.callFunctionsLayout, call.chatButton.getParent());   // a chat with the caller, from the call
        call.chatButton.performClick();
        assertEquals(Chat.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        far.hangup();
        run(() -> PhoneService.callHistory.size() == 1 && PhoneService.callHistory.get(0).get(3).equals("1"));
    }

    @Test
    public void settingsSavedFromTheMenuReachTheNextCall() throws Exception {
        shadowOf(tabs).clickMenuItem(TabAct.MENU_SETTINGS);
        Settings s = Rig.open(Settings.class, shadowOf(tabs).getNextStartedActivity());
        Rig.tap(s, s.getString(R.string.sett_display_name_entersettings));
        Rig.tap(s, "displayname");
        AlertDialog name = Rig.dialog();
        LogViewerTest.fields(name.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Alice");
        Rig.ok(name);
        Rig.tap(s, s.getString(R.string.sett_display_name_advancedsettings));
        Rig.tap(s, "submenu_media");
        Rig.tap(s, "codec");
        AlertDialog codecs = Rig.dialog();
        codecs.findViewById(R.id.pcma).performClick();   // PCMA only, instead of the optimal set
        codecs.findViewById(R.id.btn_codec_ok).performClick();
        Object stack = PhoneService.instance.sipStack;
        shadowOf(s).clickMenuItem(R.id.savesettings);
        run(() -> s.isFinishing());
        run(() -> PhoneService.instance.sipStack != stack && PhoneService.instance.sipStack.isOnline());   // the engine restarted with them

        dial("1002");
        run(() -> far.invite != null);
        assertEquals("Alice", ((FromHeader) far.invite.getHeader(FromHeader.NAME)).getAddress().getDisplayName());
        String sdp = new String(far.invite.getRawContent());
        assertTrue(sdp, sdp.contains("m=audio") && sdp.matches("(?s).*m=audio \\d+ RTP/S?AVP 8( 101)?\r?\n.*"));
    }

    @Test
    public void callToAnUnknownNumberShowsWhy() throws Exception {
        Call call = dial("1009");
        run(() -> showed("404 Not Found"));
    }
}
