package com.LorneNex.wishtalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What sounds and vibrates on calls as the ring rows say, set on the Settings screen: 1001 on the app, the far phones 1002 and 1003. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {
    final CallAppTest app = new CallAppTest();   // logged in as 1001, the main screen, the far phone 1002
    FarPhone third;

    @Before
    public void loggedIn() throws Exception {
        app.loggedIn();
    }

    @After
    public void stop() throws Exception {
        if (third != null) third.close();
        app.stop();
        PhoneService.getSipSettings().ringTimeout = 90000L;   // the next test's settings take their defaults from this engine
    }

    /** The call screen the service opens for an incoming call. */
    Call incoming() throws Exception {
        Intent[] started = new Intent[1];
        CallAppTest.run(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && started[0].getComponent() != null && Call.class.getName().equals(started[0].getComponent().getClassName()));
        return app.open(started[0]);
    }

    static List<Integer> tones() {
        List<Integer> t = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) t.add(tone.type());
        return t;
    }

    @Test
    public void theIncomingCallRingsThePickedRingtoneOnTheRingStreamAndVibratesUntilAnsweredOrGivenUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, picked), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));

        Settings s = Rig.advanced(Rig.settingsFromMenu(app.tabs));
        Rig.tap(s, "submenu_media");
        Rig.tap(s, "ringtone");   // the system's ringtone picker
        Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        Rig.pick(s, "incomingcallalert", 0);   // Alarm stream
        Rig.back(s);
        Rig.tap(s, "submenu_general");
        Rig.pick(s, "vibrate", 2);   // Always
        app.save(s);

        app.far.call("1001");
        Call call = incoming();
        CallAppTest.run(() -> players.size() == 1 && shadowOf(players.get(0)).isReallyPlaying() && vibrator.isVibrating());
        ShadowMediaPlayer ring = shadowOf(players.get(0));
        assertEquals(picked, ring.getSourceUri());
        assertEquals(AudioManager.STREAM_ALARM, ring.getTheAudioStreamType());
        assertArrayEquals(new long[] {0, 1000, 1000}, vibrator.getPattern());
        call.acceptButton.performClick();
        CallAppTest.run(() -> app.far.state.equals("incall") && ring.getState() == ShadowMediaPlayer.State.END && !vibrator.isVibrating());
        app.endCall(call);

        app.far.call("1001");   // again, and the caller gives up while it rings
        CallAppTest.run(() -> players.size() == 2 && shadowOf(players.get(1)).isReallyPlaying() && vibrator.isVibrating());
        app.far.hangup();
        CallAppTest.run(() -> shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END && !vibrator.isVibrating());
    }

    @Test
    public void ringBackBeepCallWaitingHangUpToneAndTheRingTimeout() throws Exception {
        third = new FarPhone(app.kamailio.address(), "1003", "secret1003").start();
        Settings s = Rig.advanced(Rig.settingsFromMenu(app.tabs));
        Rig.tap(s, "submenu_sipsettings");
        Rig.type(s, "ringtimeout", "2");   // seconds
        Rig.back(s);
        Rig.tap(s, "submenu_media");
        Rig.pick(s, "playring", 2);   // For incoming and outgoing calls
        Rig.pick(s, "playdisc", 2);   // Always
        Rig.back(s);
        Rig.tap(s, "submenu_general");
        Rig.pick(s, "beeponconnect", 3);   // Out
        Rig.pick(s, "ringincall", 1);   // Only: the call-waiting tone
        Rig.type(s, "extraoption", "ringtone=3");   // a number with no built-in ringtone of its own: the first
        Rig.back(s);
        Rig.tap(s, "submenu_calldivert");
        Rig.pick(s, "rejectonvoipbusy", 2);   // On VoIP call: Allow calls, so the second call rings
        app.save(s);

        app.far.ringMs = 1500;
        Call call = app.dial("1002");
        CallAppTest.run(() -> app.showed("Speaking") && tones().contains(ToneGenerator.TONE_PROP_BEEP));
        assertTrue(tones().toString(), tones().indexOf(ToneGenerator.TONE_SUP_RINGTONE) >= 0 && tones().indexOf(ToneGenerator.TONE_SUP_RINGTONE) < tones().indexOf(ToneGenerator.TONE_PROP_BEEP));
        CallAppTest.run(() -> third.registered == 200);
        third.call("1001");   // a second call during this one
        CallAppTest.run(() -> tones().contains(ToneGenerator.TONE_SUP_CALL_WAITING));
        third.hangup();
        app.endCall(call);
        CallAppTest.run(() -> tones().contains(ToneGenerator.TONE_CDMA_CALLDROP_LITE) && PhoneService.callHistory.size() == 2);   // both calls logged

        PhoneService.callHistory.clear();
        third.call("1001");   // nobody answers: after 2 s it stops ringing and is missed
        CallAppTest.run(() -> tones().contains(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL));
        CallAppTest.run(() -> third.state.equals("ended 480") && PhoneService.callHistory.size() == 1);
        assertEquals(PhoneService.callHistory.toString(), "2", PhoneService.callHistory.get(0).get(3));
    }
}
