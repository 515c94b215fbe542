package com.LorneNex.wishtalk;

import static com.LorneNex.wishtalk.Rig.pick;
import static com.LorneNex.wishtalk.Rig.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.lanmelio.mizudroid.sipstack.CallLine;
import com.lanmelio.mizudroid.sipstack.PcmUtil;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.PortMapper;
import com.lanmelio.mizudroid.sipstack.ToneMicrophone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.UUID;

/** The Media settings rows, set and saved as a user does, on a call to 1002 (CallAppTest's login, far phone and dial pad). */
@RunWith(RobolectricTestRunner.class)
public class MediaRowsTest {
    final CallAppTest app = new CallAppTest();
    final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    volatile long played;   // mean magnitude of the last audio the app played

    @Before
    public void loggedIn() throws Exception {
        app.loggedIn();
    }

    @After
    public void stop() throws Exception {
        app.stop();
        ShadowAudioTrack.resetTest();
        Rig.licensed(false);
        PhoneCore.alwaysAllowLowCodec = 0;
        CommonGui.settingsMap.clear();   // the rows set here reach no later test, neither as saved values nor as an engine's defaults
        PhoneService.instance = null;
        new PhoneCore(RuntimeEnvironment.getApplication(), null);
    }

    static long level(byte[] pcm) {
        long e = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) e += Math.abs(PcmUtil.getShort(pcm, i));
        return pcm.length > 1 ? e / (pcm.length / 2) : 0;
    }

    /** Settings' Media page, from the main screen's menu (advanced settings once, as a user leaves them). */
    Settings media() throws Exception {
        return Rig.submenu(app.tabs, "submenu_media");
    }

    /** Saves from the menu and calls 1002; the call screen once audio went both ways. */
    Call call(Settings s) throws Exception {
        app.save(s);
        Call c = app.dial("1002");
        CallAppTest.run(() -> app.showed("Speaking") && app.far.voiced > 10 && CallAppTest.line().player.framesPlayed > 10);
        return c;
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static PhoneCore core() {
        return PhoneService.instance.sipStack.engine.core;
    }

    @Test
    public void volumesAndTheRecorderSource() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played = level(data));
        Settings s = media();
        type(s, "volumein", "10");     // a fifth of the microphone: the tone is about 5000 loud
        type(s, "volumeout", "10");    // a fifth of what comes back
        pick(s, "audiorecorder", 2);   // Mic
        Call c = call(s);
        long sent = app.far.level;
        assertTrue(sent + "", sent > 500 && sent < 2000);
        assertTrue(played + " of " + sent, played < sent / 2);
        AudioRecord microphone = (AudioRecord) field(core().mainRecorder, "audioRecord");
        assertEquals(MediaRecorder.AudioSource.MIC, microphone.getAudioSource());
        app.endCall(c);
        CallAppTest.run(() -> microphone.getState() == AudioRecord.STATE_UNINITIALIZED);   // let go after the call
    }

    @Test
    public void theStreamsTheLoudspeakerAndTheAudioFocus() throws Exception {
        Settings s = media();
        pick(s, "audioplayer", 2);          // Music playback
        pick(s, "speakerphoneplayer", 1);   // Alarm stream
        pick(s, "speakermode", 2);          // Always
        pick(s, "speakerphoneoutput", 2);   // Speaker and mode
        pick(s, "focusaudio", 2);           // Yes
        Call c = call(s);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(AudioManager.STREAM_ALARM, ((AudioTrack) field(CallAppTest.line().player, "track")).getAudioAttributes().getVolumeControlStream());
        app.endCall(c);
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusListener() != null && !audio.isSpeakerphoneOn() && audio.getMode() == AudioManager.MODE_NORMAL);
    }

    @Test
    public void theCallScreensLoudspeakerIsUndoneAfterTheCall() throws Exception {
        Settings s = media();
        pick(s, "speakerphoneoutput", 2);   // Speaker and mode; Speaker mode stays Auto
        app.save(s);
        app.far.ringMs = 1500;
        for (int code : new int[] {200, 486}) {   // answered, then refused
            app.far.answerCode = code;
            Call c = app.dial("1002");
            CallAppTest.run(() -> app.showed("Ringing"));
            c.speakerLayout.performClick();   // tapped while it rings: on, at the first tap
            assertTrue(audio.isSpeakerphoneOn() && audio.getMode() == AudioManager.MODE_IN_CALL);
            if (code == 200) CallAppTest.run(() -> app.showed("Speaking"));
            if (code == 200) app.endCall(c);
            CallAppTest.run(() -> !audio.isSpeakerphoneOn() && audio.getMode() == AudioManager.MODE_NORMAL);   // as before the call
        }
    }

    @Test
    public void aBluetoothHeadsetThroughTheRoutingApi() throws Exception {
        shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
        Settings s = media();
        pick(s, "autousebluetooth", 2);   // Yes
        pick(s, "useroutingapi", 2);      // Yes
        Call c = call(s);
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
        app.endCall(c);
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void theRtpStream() throws Exception {
        Settings s = media();
        Rig.tap(s, "sendrtponmuted");          // on
        pick(s, "codecframecount", 3);         // 3 frames of 10 ms G.711
        pick(s, "doublesendrtp", 1);           // Yes
        pick(s, "setqos", 2);                  // Yes
        type(s, "audiobufferlength", "500");   // ms
        Call c = call(s);
        String offer = new String(app.far.invite.getRawContent());
        assertTrue(offer, offer.contains("a=ptime:30\r\n"));
        assertEquals(12 + 240, app.far.lastPlain.length);
        assertTrue(app.far.repeated + "", app.far.repeated > 10);
        CallLine line = CallAppTest.line();
        assertEquals(16, ((PortMapper) field(line, "rtp")).socket.getTrafficClass());
        assertEquals(4000, ((AudioTrack) field(line.player, "track")).getBufferSizeInFrames());
        c.muteLayout.performClick();
        int n = app.far.rtpReceived;
        CallAppTest.run(() -> app.far.rtpReceived > n + 20);
        assertTrue(audio.isMicrophoneMute());
        app.endCall(c);
        assertTrue(!audio.isMicrophoneMute());   // as before the call
    }

    @Test
    public void thePacketTimeAndTypeOfServiceOfTheExtraOptions() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        type(s, "extraoption", "ptime=40;udptos=184");
        call(s);
        assertTrue(new String(app.far.invite.getRawContent()).contains("a=ptime:40\r\n"));
        assertEquals(12 + 320, app.far.lastPlain.length);
        assertEquals(184, ((PortMapper) field(CallAppTest.line(), "rtp")).socket.getTrafficClass());
    }

    /** The payloads of an offer's m= line. */
    static String payloads(android.javax.sip.message.Request r) {
        return new String(r.getRawContent()).replaceAll("(?s).*m=audio \\d+ RTP/AVP ([\\d ]+)\r\n.*", "$1");
    }

    /** Saves and calls 1002; the payloads its INVITE offered, once the call ended. */
    String offer(Settings s) throws Exception {
        Call c = call(s);
        app.endCall(c);
        return payloads(app.far.invite);
    }

    @Test
    public void theCodecChoice() throws Exception {
        Rig.licensed(true);   // Speex and its wideband are licensed codecs
        Settings s = media();
        Rig.tap(s, "codec");
        AlertDialog d = Rig.dialog();
        for (int id : new int[] {R.id.pcmu, R.id.speex, R.id.speex_wb, R.id.btn_codec_ok}) d.findViewById(id).performClick();
        pick(s, "cfgnetworkspeed", 3);       // Fast: no low bandwidth codec (Speex)
        pick(s, "cfgcpuspeed", 2);           // Slow: no wideband
        pick(s, "setfinalcodec", 3);         // Always
        Rig.back(s);
        Rig.tap(s, "submenu_calldivert");
        pick(s, "holdtypeonhold", 1);        // Never: the final codec's update goes all the same
        assertEquals("0 101", offer(s));
        assertEquals("0 101", payloads(app.far.reinvite));
        s = media();
        pick(s, "alwaysallowlowcodec", 2);   // Always
        assertEquals("0 104 101", offer(s));
        s = media();
        pick(s, "cfgnetworkspeed", 1);       // Slow: G.711 after the compressed codecs
        pick(s, "cfgcpuspeed", 0);           // Auto guess
        pick(s, "disablewbforpstn", 1);      // Yes: 1002 is a number
        assertEquals("104 0 101", offer(s));
    }

    @Test
    public void voiceProcessing() throws Exception {
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_AEC})   // the device's effects
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "", ""));
        app.far.drop = 5;   // every fifth packet back is lost
        Settings s = media();
        pick(s, "denoise_orig", 2);    // For recording
        pick(s, "agc_orig", 1);        // Auto, ...
        pick(s, "hardwaremedia", 2);   // ... on the device's own
        pick(s, "plc_orig", 2);        // Yes
        Rig.tap(s, "aec_orig");
        Rig.dialog().findViewById(R.id.aec_native).performClick();   // Hardware (Auto off)
        Rig.ok(Rig.dialog());
        call(s);
        java.util.List<?> effects = (java.util.List<?>) field(core().mainRecorder, "effects");   // the recorder's
        assertEquals(3, effects.size());
        for (Object e : effects) assertTrue(e + "", (e instanceof NoiseSuppressor || e instanceof AutomaticGainControl || e instanceof AcousticEchoCanceler) && ((AudioEffect) e).getEnabled());
        CallLine line = CallAppTest.line();
        CallAppTest.run(() -> line.player.framesPlayed > line.player.framesDecoded + 10);   // the lost ones too
    }

    /** Echo cancellation's Fast, then Decrease volume: the far end talks, we said hello and went quiet (on the loudspeaker). */
    @Test
    public void theMicrophoneIsLoweredWhileOnlyTheFarEndSpeaks() throws Exception {
        app.far.speaks = 0xBF;   // about 2000 loud, all along
        long[] heard = new long[2];
        for (int i = 0; i < 2; i++) {
            ToneMicrophone.install(16000);   // 2 s of the tone, then a tenth of it
            Settings s = media();
            pick(s, "speakermode", 2);   // Always
            Rig.tap(s, "aec_orig");
            Rig.dialog().findViewById(R.id.aec_fast).performClick();   // Fast (Auto off), then off again
            if (i == 1) Rig.dialog().findViewById(R.id.aec_decrease_volume).performClick();
            Rig.ok(Rig.dialog());
            Call c = call(s);
            PhoneCore.sleepMs(4000);
            heard[i] = app.far.level;
            app.endCall(c);
        }
        assertTrue(heard[0] + " " + heard[1], heard[0] < 300 && heard[1] > heard[0] && heard[1] < 450);   // a quiet 509: 0.4 and 0.6 of it
    }

    /** Silence suppression Yes, on the loudspeaker (the speech detector runs): our pauses are not sent, our speech is. */
    @Test
    public void silenceSuppressionYesSendsNothingInOurPauses() throws Exception {
        ToneMicrophone.install(16000);   // 2 s of the tone, then a tenth of it
        Settings s = media();
        pick(s, "speakermode", 2);      // Always
        pick(s, "silencesupress", 2);   // Yes
        Call c = call(s);
        long spoke = app.far.level;
        PhoneCore.sleepMs(3000);
        int n = app.far.rtpReceived;
        PhoneCore.sleepMs(1000);
        assertTrue(spoke + " " + (app.far.rtpReceived - n), spoke > 3000 && app.far.rtpReceived - n < 5);
        app.endCall(c);
    }

    /** Echo cancellation Fast, the far end talks while we are quiet: the loudspeaker tapped on lowers the microphone, off brings it back, on again lowers it. */
    @Test
    public void theMicrophoneIsLoweredOnlyWhileTheLoudspeakerIsOn() throws Exception {
        app.far.speaks = 0xBF;
        ToneMicrophone.install(24000);   // 3 s of the tone, then a tenth of it
        Settings s = media();
        Rig.tap(s, "aec_orig");
        Rig.dialog().findViewById(R.id.aec_fast).performClick();   // Fast (Auto off)
        Rig.ok(Rig.dialog());
        Call c = call(s);
        long[] heard = new long[3];
        for (int i = 0; i < 3; i++) {
            c.speakerLayout.performClick();   // on while we still speak, off, on again
            PhoneCore.sleepMs(i == 0 ? 4000 : 2000);
            heard[i] = app.far.level;
        }
        assertTrue(heard[0] + " " + heard[1] + " " + heard[2], heard[0] < 300 && heard[1] > 450 && heard[2] < 300);   // a quiet 509: 0.4 of it while on
        app.endCall(c);
    }
}
