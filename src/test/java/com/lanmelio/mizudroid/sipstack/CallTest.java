package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipRig.await;
import static com.lanmelio.mizudroid.sipstack.SipRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Calls through the engine (SipStackManager, as the app drives it) to and from a far phone, both registered at kamailio. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    KamailioServer kamailio;
    FarPhone far;
    SipStackManager stack;

    @Before
    public void start() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        // the microphone: a 440 Hz tone in real time
        ToneMicrophone.install();
        SipRig.login(kamailio.address());
        CommonGui.saveParameter("fast_ice", "1");   // answers p2p path discovery
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        waitFor(() -> far.registered == 200);
    }

    @After
    public void stop() throws Exception {
        stack.destroy(true);
        stack.waitFor();
        far.close();
        kamailio.close();
        CommonGui.saveParameter("fast_ice", "0");
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void outgoingCallRingsConnectsCarriesAudioAndDtmfHoldsAndEnds() throws Exception {
        far.ringMs = 600;
        assertTrue(stack.setVideoState(-1, "1002", 0));
        assertEquals("STATUS,1,Starting call", await("STATUS,1,Starting call", 5000));
        String ringing = await("STATUS,1,Ringing", 5000);
        assertTrue(ringing, ringing.startsWith("STATUS,1,Ringing,1002,1001,1,,"));
        String key = ringing.substring(ringing.lastIndexOf(',') + 1);
        assertEquals("STATUS,1,Speaking", await("STATUS,1,Speaking", 5000));
        long connected = System.currentTimeMillis();
        assertTrue(stack.sendRequest(1, 0, ""));   // record the call
        CallLine line = stack.engine.lineManager.line(1);
        waitFor(() -> far.voiced > 25 && line.player.framesPlayed > 25);   // tone out, echo back in

        assertTrue(stack.sendDtmf("5"));
        waitFor(() -> far.dtmf.toString().equals("5"));
        stack.engine.core.dtmfMode = 1;   // SIP INFO
        assertTrue(stack.sendDtmf("7"));
        waitFor(() -> far.dtmf.toString().equals("57"));

        assertTrue(stack.setMute(true, 2));
        Thread.sleep(100);
        int m = far.rtpReceived;
        Thread.sleep(400);
        assertTrue(far.rtpReceived - m < 3);
        assertTrue(stack.setMute(false, 2));
        assertTrue(stack.setSpeakerMode(true));
        assertTrue(((AudioManager) MyApplication.getContext().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        assertTrue(stack.setHold(true));
        waitFor(() -> far.held);
        Thread.sleep(100);
        int n = far.rtpReceived;
        Thread.sleep(400);
        assertTrue(far.rtpReceived - n < 3);
        assertTrue(stack.setHold(false));
        waitFor(() -> !far.held && far.rtpReceived > n + 10);

        long talked = System.currentTimeMillis() - connected;
        assertTrue(stack.hangup(""));
        String[] cdr = await("CDR,1,1002", 5000).split(",");
        assertEquals(key, cdr[10]);
        assertTrue(cdr[7] + " " + talked, Math.abs(Long.parseLong(cdr[7]) - talked) < 500);
        assertEquals("STATUS,1,Call Finished", await("STATUS,1,Call Finished", 5000));
        waitFor(() -> far.state.equals("ended"));
        assertTrue(stack.getParameter("-1").startsWith("Call duration: 00:00:0"));
        assertTrue(new java.io.File(stack.engine.core.lastRecordFile).length() > 44 + talked * 16 * 2 / 3);
    }

    /** Fast ICE: the far end's path discovery from another of its addresses moves the call's audio there. */
    @Test
    public void pathDiscoveryMovesTheCallsAudioToTheDirectPath() throws Exception {
        assertTrue(stack.setVideoState(-1, "1002", 0));
        assertEquals("STATUS,1,Speaking", await("STATUS,1,Speaking", 5000));
        CallLine line = stack.engine.lineManager.line(1);
        try (DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.5", 0))) {
            lan.setSoTimeout(3000);
            InetSocketAddress phone = new InetSocketAddress("127.0.0.1", line.rtp.localPort);
            byte[] probe = "IIC,0,4242,".getBytes(StandardCharsets.US_ASCII);
            lan.send(new DatagramPacket(probe, probe.length, phone));
            DatagramPacket p = new DatagramPacket(new byte[1600], 1600);
            lan.receive(p);
            assertEquals("IIC,1,4242,", new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
            byte[] found = "IIC,2,4242,".getBytes(StandardCharsets.US_ASCII);
            lan.send(new DatagramPacket(found, found.length, phone));
            lan.receive(p);
            assertEquals("IIC,3,4242,", new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
            waitFor(() -> line.p2pActive && line.remoteRtpHost.equals("127.0.0.5") && line.remoteRtpPort == lan.getLocalPort());
            do lan.receive(p); while (p.getData()[0] == 'I');
            assertTrue(p.getLength() > 12 && (p.getData()[0] & 0xc0) == 0x80);   // the RTP comes here now
        }
        assertTrue(stack.hangup(""));
    }

    @Test
    public void incomingCallRingsIsAcceptedAndEnds() throws Exception {
        far.call("1001");
        String ringing = await("STATUS,1,Ringing", 5000);
        assertTrue(ringing, ringing.startsWith("STATUS,1,Ringing,1002,1001,2,,"));
        assertTrue(stack.acceptCall(-2));
        assertEquals("STATUS,1,Speaking", await("STATUS,1,Speaking", 5000));
        waitFor(() -> far.state.equals("incall") && far.voiced > 10);
        far.hangup();
        assertTrue(await("CDR,1,1002,1002,1001", 5000).length() > 0);
        assertEquals("STATUS,1,Call Finished", await("STATUS,1,Call Finished", 5000));
    }

    @Test
    public void outgoingCallCanceledWhileRinging() throws Exception {
        far.ringMs = 10000;
        assertTrue(stack.setVideoState(-1, "1002", 0));
        assertTrue(await("STATUS,1,Ringing,1002", 5000).length() > 0);
        assertTrue(stack.hangup("Canceled"));
        waitFor(() -> far.state.equals("ended"));
        assertTrue(await("CDR,1,1002", 5000).contains(",0,1,Canceled,"));
        assertEquals("STATUS,1,Call Finished", await("STATUS,1,Call Finished", 5000));
    }

    @Test
    public void incomingCallsRejectedOrForwarded() throws Exception {
        far.call("1001");
        assertTrue(await("STATUS,1,Ringing,1002", 5000).length() > 0);
        assertTrue(stack.rejectCall(-2));
        waitFor(() -> far.state.equals("ended 486"));
        assertTrue(await("CDR,1,1002", 5000).contains(",Rejected,"));
        SipRig.lines.clear();
        far.call("1001");
        assertTrue(await("STATUS,1,Ringing,1002", 5000).length() > 0);
        assertTrue(stack.engine.forward(-2, "1003"));
        waitFor(() -> far.state.equals("ended 302"));
    }

    @Test
    public void twoLinesInConferenceOneHeldThenTransferred() throws Exception {
        FarPhone b = new FarPhone(kamailio.address(), "1003", "secret1003").start();
        try {
            waitFor(() -> b.registered == 200);
            far.ringMs = b.ringMs = 100;
            assertTrue(stack.setVideoState(-1, "1002", 0));
            assertEquals("STATUS,1,Speaking", await("STATUS,1,Speaking", 5000));
            assertTrue(stack.conference("1003"));   // a second line, joined with the first
            assertEquals("STATUS,2,Speaking", await("STATUS,2,Speaking", 5000));
            assertEquals(1, stack.engine.lineManager.line(2).conferenceCount(true));
            waitFor(() -> far.voiced > 25 && b.voiced > 25);   // both hear the microphone

            assertTrue(stack.setLine(2) && stack.setHold(true));
            waitFor(() -> b.held && !far.held);
            assertTrue(stack.setLine(1) && stack.transfer("1003"));
            waitFor(() -> far.referTo.contains("sip:1003@"));
            assertTrue(await("CDR,1,1002", 5000).contains(",Transferred,"));

            SipRig.lines.clear();   // the far end transfers line 2 (1003) back to 1002
            int heard = far.voiced;
            b.refer("1002");
            assertTrue(await("CDR,2,1003", 5000).contains(",Transferred,"));
            waitFor(() -> far.state.equals("incall") && far.voiced > heard + 10);
        } finally {
            b.close();
        }
    }

    @Test
    public void callToAnUnknownNumberFails() throws Exception {
        assertTrue(stack.setVideoState(-1, "1009", 0));
        String[] cdr = await("CDR,1,1009", 5000).split(",");
        assertEquals("404 Not Found", cdr[9]);
        assertEquals("0", cdr[7]);
        assertEquals("404 Not Found", stack.getParameter("-1"));
        assertEquals("STATUS,1,Call Finished", await("STATUS,1,Call Finished", 5000));
    }
}
