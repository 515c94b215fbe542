package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;
import com.lanmelio.mizudroid.srtp.SrtpContext;

import farphone.FarPhone;
import provider.ProviderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.crypto.spec.SecretKeySpec;

/** Codecs, SRTP and call recording on calls to the far phone through kamailio. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    KamailioServer kamailio;
    FarPhone far;
    SipStackManager stack;
    volatile int voicedOut, playedRate;    // what the app plays: frames with the tone, their rate

    @Before
    public void start() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        ToneMicrophone.install();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            long e = 0;
            for (int i = 0; i + 1 < data.length; i += 2) e += Math.abs(PcmUtil.getShort(data, i));
            if (data.length > 1 && e / (data.length / 2) > 1000) voicedOut++;
            playedRate = format.getSampleRate();
        });
        SipRig.login(kamailio.address());
        waitFor(() -> far.registered == 200);
    }

    @After
    public void stop() throws Exception {
        PhoneCore.featureLevel = 0;
        CommonGui.saveParameter("codec", "");
        CommonGui.saveParameter("mediaencryption", "-1");
        CommonGui.saveParameter("voicerecording", "0");
        CommonGui.saveParameter("voicerecftp_addr", "");
        far.close();
        kamailio.close();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    /** The engine started with the settings as saved, registered. */
    private void startStack() throws Exception {
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
        waitFor(() -> stack.engine.isRegistered());
    }

    /** A call to the far phone with the codec setting; the far end's codec once audio went both ways. */
    private String call(String codecs) throws Exception {
        CommonGui.saveParameter("codec", codecs);
        startStack();
        voicedOut = 0;
        int far0 = far.voiced;
        assertTrue(stack.setVideoState(-1, "1002", 0));
        waitFor(() -> far.voiced > far0 + 10 && voicedOut > 10);
        return far.codec;
    }

    private void hangup() throws Exception {
        assertTrue(stack.hangup(""));
        waitFor(() -> far.state.equals("ended"));
        stack.destroy(true);
        stack.waitFor();
    }

    static byte[] hex(String h) {
        byte[] b = new BigInteger("10" + h, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** RTP timestamp units per packet on the wire, from two packets the far end received. */
    private long timestampStep() throws Exception {
        ByteBuffer a = ByteBuffer.wrap(far.lastPlain);
        Thread.sleep(200);
        ByteBuffer b = ByteBuffer.wrap(far.lastPlain);
        return ((b.getInt(4) & 0xffffffffL) - (a.getInt(4) & 0xffffffffL)) / (b.getShort(2) - a.getShort(2));
    }

    @Test
    public void eachCodecTheSettingsAllowCarriesAudioBothWays() throws Exception {
        // without a licence (featureLevel 0) Speex and Opus stay off: the call falls back to PCMU
        assertEquals("PCMU/8000", call("SPEEX,OPUS"));
        hangup();
        assertEquals("PCMA/8000", call("PCMA"));
        hangup();
        PhoneCore.featureLevel = 30;    // as a licensed install has it
        assertEquals("speex/8000", call("SPEEX"));
        assertEquals(160, timestampStep());
        assertEquals(8000, playedRate);
        hangup();
        assertEquals("opus/48000/2", call("OPUS"));
        assertEquals(960, timestampStep());    // 20 ms at Opus' 48 kHz RTP clock
        hangup();
        PhoneCore.featureLevel = 40;
        assertEquals("speex/16000", call("SPEEXWB"));
        assertEquals(320, timestampStep());
        assertEquals(16000, playedRate);
        hangup();
    }

    @Test
    public void aConferenceLineSendsTheMicrophoneInItsOwnCodec() throws Exception {
        PhoneCore.featureLevel = 30;    // as a licensed install has it
        assertEquals("speex/8000", call("SPEEX"));
        FarPhone b = new FarPhone(kamailio.address(), "1003", "secret1003").start();
        try {
            waitFor(() -> b.registered == 200);
            b.ringMs = 100;
            assertTrue(stack.conference("1003"));   // a second line, joined with the first
            waitFor(() -> b.state.equals("incall") && b.voiced > 10);
            assertEquals("speex/8000", b.codec);
            assertTrue(b.lastPlain.length + " bytes", b.lastPlain.length < 12 + 80);   // Speex frames, not 160 bytes of G.711 a packet
        } finally {
            b.close();
        }
        hangup();
    }

    @Test
    public void srtpCallCarriesEncryptedRtpBothSidesDecrypt() throws Exception {
        // the keys of RFC 3711 B.3's master key and salt: the first keystream block is AES(session key, session salt)
        byte[] master = hex("E1F97A0D3E018BE0D64FA32C06DE41390EC675AD498AFEEBB6960B3AABE6");
        byte[] ks = new byte[16], sessionSalt = Arrays.copyOf(hex("30CBBC08863D8C85D49DB34A9AE1"), 16);
        new SrtpContext(android.util.Base64.encodeToString(master, 0)).cipher.process(ByteBuffer.wrap(new byte[16]), ByteBuffer.wrap(ks), SrtpContext.createIv(0, 0));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("C61E7A93744F39EE10734AFE3FF7A087"), "AES"));
        assertTrue(Arrays.equals(aes.doFinal(sessionSalt), ks));

        far.srtp = true;
        CommonGui.saveParameter("mediaencryption", "2");
        assertEquals("PCMU/8000", call("PCMU"));
        CallLine line = stack.engine.lineManager.line(1);
        assertTrue(line.session.remoteSdp.contains("RTP/SAVP") && line.srtpIn != null);
        waitFor(() -> far.rtpReceived > 20);
        assertEquals(0, far.forged);
        byte[] wire = far.lastWire, plain = far.lastPlain;
        assertEquals(plain.length + 10, wire.length);
        assertFalse(Arrays.equals(Arrays.copyOfRange(wire, 12, plain.length), Arrays.copyOfRange(plain, 12, plain.length)));
        hangup();
    }

    @Test
    public void recordedCallLeavesAPlayableFileThatReachesTheUploadServer() throws Exception {
        File dir = new File(MyApplication.getContext().getFilesDir(), "provider");
        ProviderServer provider = new ProviderServer(dir, "127.0.0.1").start(0, 0);
        try {
            CommonGui.saveParameter("voicerecording", "1");
            CommonGui.saveParameter("voicerecftp_addr", "ftp://" + ProviderServer.FTP_USER + ":" + ProviderServer.FTP_PASSWORD + "@127.0.0.1:" + provider.ftpPort() + "/rec/FILENAME");
            call("PCMU");
            Thread.sleep(500);
            assertTrue(stack.hangup(""));
            String vrec = "";
            for (int n = 0; n < 500 && vrec.isEmpty(); n++, Thread.sleep(20))
                synchronized (CommonGui.debugLines) {
                    for (String l : CommonGui.debugLines) if (l.startsWith("VREC,")) vrec = l;
                }
            File local = new File(stack.engine.core.lastRecordFile), uploaded = new File(dir, "rec/" + local.getName());
            assertTrue(vrec, vrec.startsWith("VREC,-1,3,2,") && vrec.contains("/rec/" + local.getName()) && vrec.contains(",uploaded " + local.length() + " bytes,"));
            try (AudioInputStream in = AudioSystem.getAudioInputStream(uploaded)) {
                assertEquals(8000, (int) in.getFormat().getSampleRate());
                assertEquals(16, in.getFormat().getSampleSizeInBits());
                byte[] pcm = new byte[(int) in.getFrameLength() * 2];
                assertTrue(pcm.length > 8000 && in.read(pcm) == pcm.length);
                long e = 0;
                for (int i = 0; i < pcm.length; i += 2) e += Math.abs(PcmUtil.getShort(pcm, i));
                assertTrue(e / (pcm.length / 2) > 1000);    // the tone and its echo
            }
            stack.destroy(true);
            stack.waitFor();
        } finally {
            provider.stop();
        }
    }
}
