package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.ToneMicrophone;
import com.lanmelio.mizudroid.sipstack.CallLine;
import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.PcmUtil;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import android.javax.sip.header.FromHeader;

import farphone.FarPhone;
import provider.ProviderServer;

import java.io.File;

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
        PhoneService.saveOfferNumber = "";   // the offers the main screen shows after a call
        PhoneService.saveOfferShowing = false;
        PhoneService.proxyUsed = false;
        CommonGui.dialog = null;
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
        Intent intent = callScreen();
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

    /** Saves from Settings' menu and waits for the engine to restart with the settings. */
    void save(Settings s) throws Exception {
        Object stack = PhoneService.instance.sipStack;
        shadowOf(s).clickMenuItem(R.id.savesettings);
        run(() -> s.isFinishing());
        run(() -> PhoneService.instance.sipStack != stack && PhoneService.instance.sipStack.isOnline());
    }

    /** The SDP of the INVITE to 1002 after choice was picked in the Media settings' key dialog and the settings saved. */
    String offerAfterMedia(Settings s, String key, int choice, int ok) throws Exception {
        Rig.tap(s, "submenu_media");
        Rig.tap(s, key);
        AlertDialog d = Rig.dialog();
        d.findViewById(choice).performClick();
        d.findViewById(ok).performClick();
        save(s);
        dial("1002");
        run(() -> far.invite != null);
        return new String(far.invite.getRawContent());
    }

    /** Hangs up and closes the call screen; the dial pad is cleared for the next number. */
    void endCall(Call call) throws Exception {
        int calls = PhoneService.callHistory.size();
        call.hangupButton.performClick();
        // the app has finished the call too (its log entry), so no late event reaches the next call's screen
        run(() -> !far.state.equals("incall") && !far.state.equals("ringing") && PhoneService.callHistory.size() > calls);
        screen.pause().stop().destroy();
        screen = null;
        shown.clear();
        tabs.tabHost.setCurrentTabByTag("phone");
        ((EditText) tabs.tabHost.getCurrentView().findViewById(R.id.dialpad_number)).setText("");
    }

    @Test
    public void settingsSavedFromTheMenuReachTheNextCall() throws Exception {
        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));
        Rig.tap(s, "submenu_sipsettings");
        Rig.type(s, "displayname", "Alice");
        Rig.back(s);
        String sdp = offerAfterMedia(s, "codec", R.id.pcma, R.id.btn_codec_ok);   // PCMA only, instead of the optimal set
        assertEquals("Alice", ((FromHeader) far.invite.getHeader(FromHeader.NAME)).getAddress().getDisplayName());
        assertTrue(sdp, sdp.contains("m=audio") && sdp.matches("(?s).*m=audio \\d+ RTP/S?AVP 8( 101)?\r?\n.*"));
    }

    @Test
    public void thePreferredCodecIsOfferedFirst() throws Exception {
        String sdp = offerAfterMedia(Rig.advanced(Rig.settingsFromMenu(tabs)), "prefcodec", R.id.pref_pcma, R.id.btn_prefcodec_ok);
        assertTrue(sdp, sdp.matches("(?s).*m=audio \\d+ RTP/S?AVP 8 .*"));
    }

    @Test
    public void aVideoCallWithoutVideoGoesOutAsAVoiceCall() throws Exception {
        open(new Intent(tabs, Call.class).putExtra("number", "1002").putExtra("type", "outgoing").putExtra("isvideocall", "true"));
        run(() -> far.invite != null);   // the engine's video is off without a licence
        String sdp = new String(far.invite.getRawContent());
        assertTrue(sdp, sdp.contains("m=audio") && !sdp.contains("m=video"));
    }

    @Test
    public void theProfilePictureGoesWithTheInvite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));
        Rig.tap(s, "submenu_profile");
        Rig.tap(s, "profilepicture");
        Rig.dialog().findViewById(R.id.btn_pic_take).performClick();
        Intent capture = shadowOf(s).getNextStartedActivityForResult().intent;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(capture.<android.net.Uri>getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT).getPath())) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(s).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        Rig.ok(Rig.dialog());
        dial("1002");
        run(() -> far.invite != null);
        assertEquals("X-Profile: profilepicture_1001.png", far.invite.getHeader("X-Profile").toString().trim());
    }

    @Test
    public void dialledNumbersGoThroughTheRewriteRules() throws Exception {
        far.ringMs = 5000;
        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));
        Rig.tap(s, "submenu_calldivert");
        Rig.tap(s, "numrewriterulesadv");
        ActivityController<RewriteRules> rules = Robolectric.buildActivity(RewriteRules.class, shadowOf(s).getNextStartedActivity()).setup();
        rules.get().findViewById(R.id.add_filter).performClick();
        AlertDialog d = Rig.dialog();
        Rig.set(d, R.id.rwr_input_name, "Seven");
        Rig.set(d, R.id.apply_additional_input, "7");   // begins with 7, rewrite 7 to 100
        Rig.set(d, R.id.minlen_input, "0");
        android.widget.Spinner action = d.findViewById(R.id.action_spinner);
        action.setSelection(0);   // Rewrite
        action.getOnItemSelectedListener().onItemSelected(action, null, 0, 0);
        Rig.set(d, R.id.action_rewrite_from_input, "7");
        Rig.set(d, R.id.action_rewrite_to_input, "100");
        Rig.ok(d);
        rules.pause().stop().destroy();
        Rig.tap(s, "filters");
        Filters f = Rig.open(Filters.class, shadowOf(s).getNextStartedActivity());
        ((TextView) f.findViewById(R.id.filters_calls)).setText("99,10");
        f.findViewById(R.id.filters_save).performClick();

        Call call = dial("72");   // 1002
        run(() -> far.state.equals("ringing"));
        endCall(call);
        call = dial("9902");   // 1002
        run(() -> far.state.equals("ringing"));
        endCall(call);
        dial("881");
        run(() -> showed("404 Not Found"));
    }

    @Test
    public void requiredSrtpAnsweredWithPlainRtpEndsTheCall() throws Exception {
        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));
        Rig.tap(s, "submenu_media");
        Rig.tap(s, "mediaencryption");
        shadowOf(Rig.dialog()).clickOnItem(3);   // SRTP: the far phone answers RTP/AVP without a key
        save(s);
        far.ringMs = 2000;   // its answer comes once the call screen shows the call's statuses
        try {
            dial("1002");
            run(() -> showed("488 Not Acceptable Here") && far.state.equals("ended"));
            assertTrue(shown.toString(), !showed("Speaking"));
        } finally {
            PhoneService.getSipSettings().mediaEnc = -1;   // the next test's settings take their defaults from this engine
        }
    }

    @Test
    public void anUploadedRecordingKeepsItsFileInTheCallLog() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "provider");
        ProviderServer provider = new ProviderServer(dir, "127.0.0.1").start(0, 0);
        try {
            CommonGui.saveParameter("voicerecftp_addr", "ftp://" + ProviderServer.FTP_USER + ":" + ProviderServer.FTP_PASSWORD + "@127.0.0.1:" + provider.ftpPort() + "/rec/USER-CALLER-CALLED-FILENAME");
            Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));
            Rig.tap(s, "submenu_general");
            Rig.tap(s, "androidvoicerecording");   // calls are recorded
            save(s);
            Call call = dial("1002");
            run(() -> showed("Speaking"));
            PhoneCore.sleepMs(1500);
            call.hangupButton.performClick();
            File rec = new File(dir, "rec");
            run(() -> PhoneService.callHistory.size() == 1 && rec.list() != null && rec.list().length == 1);
            for (int i = 0; i < 20; i++) {   // the upload's result line is handled
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            String file = PhoneService.callHistory.get(0).get(5);
            assertTrue(file, new File(file).isFile() && rec.list()[0].equals("1001-1001-1002-" + new File(file).getName()));   // the call's details in the address
            assertTrue(shown.toString(), !showed("Ftp upload"));   // the upload's lines are no call status
        } finally {
            provider.stop();
        }
    }

    @Test
    public void aPhoneStateLogLineIsNoCallStatus() throws Exception {
        far.ringMs = 1500;
        dial("1002");
        run(() -> showed("Ringing"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        run(() -> showed("Speaking"));
        for (String t : shown) assertTrue(shown.toString(), !t.startsWith("Nativecall"));
    }

    @Test
    public void theNextCallOpensRingingNotThePreviousReason() throws Exception {
        far.ringMs = 5000;
        Call call = dial("1002");
        run(() -> showed("Ringing"));
        endCall(call);   // hung up while it rings
        run(() -> PhoneService.callHistory.size() == 1);
        dial("1002");
        run(() -> showed("Ringing") || showed("Canceled") || showed("User Hung Up"));
        String first = "";
        for (String t : shown) if (first.isEmpty()) first = t;
        assertTrue(shown.toString(), first.startsWith("Starting call") || first.startsWith("Ringing"));
    }

    @Test
    public void afterACallToANumberNotInTheContactsTheMainScreenOffersToSaveIt() throws Exception {
        Call call = dial("1002");
        run(() -> showed("Speaking"));
        endCall(call);   // the call screen closes, the main screen is back
        TabAct main = Rig.open(TabAct.class, new Intent(RuntimeEnvironment.getApplication(), TabAct.class));
        AlertDialog offer = Rig.dialog();
        assertTrue(offer != null && offer.isShowing());
        offer.findViewById(R.id.offer_save).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddEditContact.class.getName(), add.getComponent().getClassName());
        assertEquals("1002", add.getStringExtra("numbertoadd"));
    }

    @Test
    public void theMainScreenAsksForARatingAfterEnoughSuccessfulCalls() throws Exception {
        CommonGui.saveParameter("successfulcalls", "3");   // the app's count: three calls of over 45 s before
        CommonGui.saveParameter("savetocontacts", "0");    // no offer to save 1002 before it
        Call call = dial("1002");
        run(() -> showed("Speaking"));
        endCall(call);
        Rig.open(TabAct.class, new Intent(RuntimeEnvironment.getApplication(), TabAct.class));
        AlertDialog rate = Rig.dialog();
        assertTrue(rate != null && rate.isShowing());
        assertEquals(tabs.getString(R.string.adialog_rate_later), rate.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // five stars open the store page, and the app asks no more
        ((RatingBar) ((ViewGroup) ((ViewGroup) rate.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setRating(5);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.open(TabAct.class, new Intent(RuntimeEnvironment.getApplication(), TabAct.class));
        assertSame(rate, Rig.dialog());
    }

    @Test
    public void callToAnUnknownNumberShowsWhy() throws Exception {
        Call call = dial("1009");
        run(() -> showed("404 Not Found"));
    }

    /** Adds a rule on the Rewrite rules screen: calls of the call type given beginning with 1002, the action given. */
    void incomingRule(int calltype, int action) throws Exception {
        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));
        Rig.tap(s, "submenu_calldivert");
        Rig.tap(s, "numrewriterulesadv");
        ActivityController<RewriteRules> rules = Robolectric.buildActivity(RewriteRules.class, shadowOf(s).getNextStartedActivity()).setup();
        rules.get().findViewById(R.id.add_filter).performClick();
        AlertDialog d = Rig.dialog();
        Rig.idle();
        Rig.set(d, R.id.rwr_input_name, "From 1002");
        ((android.widget.Spinner) d.findViewById(R.id.calltype_spinner)).setSelection(calltype);
        for (int id : new int[] {R.id.apply_spinner, R.id.action_spinner}) {   // begins with (its text shows), then the action
            android.widget.Spinner sp = d.findViewById(id);
            int item = id == R.id.apply_spinner ? 1 : action;
            sp.setSelection(item);
            sp.getOnItemSelectedListener().onItemSelected(sp, null, item, item);
        }
        Rig.set(d, R.id.apply_additional_input, "1002");
        Rig.set(d, R.id.minlen_input, "0");
        Rig.ok(d);
        rules.pause().stop().destroy();
    }

    @Test
    public void anIncomingRuleRejectsTheCall() throws Exception {
        incomingRule(1, 8);   // Incoming calls: Reject
        far.call("1001");
        run(() -> far.state.startsWith("ended 4") && PhoneService.callHistory.size() == 1);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertTrue(i.toString(), i.getComponent() == null || !i.getComponent().getClassName().equals(Call.class.getName()));   // no call screen rings
    }

    @Test
    public void anIncomingRuleAnswersTheCall() throws Exception {
        incomingRule(4, 5);   // All incoming: Auto answer
        far.call("1001");
        run(() -> far.state.equals("incall"));
        Call call = open(callScreen());   // opens answered: the in-call controls
        assertEquals(View.VISIBLE, call.hangupLayout.getVisibility());
        assertEquals(View.GONE, call.incomingLayout.getVisibility());
        endCall(call);   // its hang-up ends it
        assertEquals("ended", far.state);
    }

    /** The call screen the app started for an incoming call. */
    static Intent callScreen() throws Exception {
        Intent[] started = new Intent[1];
        run(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && started[0].getComponent() != null && Call.class.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    @Test
    public void anIncomingForwardRuleWithNoNumberLetsTheCallRing() throws Exception {
        incomingRule(1, 7);   // Incoming calls: Forward, while "Forward when busy" is empty
        far.call("1001");
        assertEquals("incomming", callScreen().getStringExtra("type"));
        assertEquals("calling", far.state);   // not redirected: it rings
    }

    @Test
    public void aFailedChatIsNoStatusOfTheNextCall() throws Exception {
        ((EditText) tabs.findViewById(R.id.dialpad_number)).setText("52");   // no such user at kamailio
        tabs.findViewById(R.id.dialpad_chat).performClick();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, shadowOf(tabs).getNextStartedActivity()).setup();
        ((EditText) chat.get().findViewById(R.id.message)).setText("hi");
        chat.get().findViewById(R.id.send).performClick();
        run(() -> chat.get().statusView.getText().toString().startsWith("Message to 52 failed"));
        chat.pause().stop().destroy();
        ((EditText) tabs.findViewById(R.id.dialpad_number)).setText("");
        dial("1002");
        run(() -> showed("Speaking"));
        assertTrue(shown.toString(), !showed("Message to 52"));
    }
}
