package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;


import provider.TunnelServer;

/** The tunnel (usetunneling 2) to the tunnel server stand-in, which relays to kamailio; unlicensed, the 100th tunnelled call is the last. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    KamailioServer kamailio;
    FarPhone far;
    TunnelServer tunnel;
    SipStackManager stack;

    @Before
    public void start() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        tunnel = new TunnelServer();
        // the microphone: a 440 Hz tone in real time
        ToneMicrophone.install();
        SipRig.login(kamailio.address());
        CommonGui.saveParameter("tunnelserveraddress", tunnel.address());
        CommonGui.saveParameter("usetunneling", "2");
        CommonGui.saveParameter("currtunneledcall", "99");
    }

    @After
    public void stop() throws Exception {
        if (stack != null) {
            stack.destroy(true);
            stack.waitFor();
        }
        CommonGui.saveParameter("tunnelserveraddress", "");
        CommonGui.saveParameter("usetunneling", "0");
        CommonGui.saveParameter("currtunneledcall", "0");
        tunnel.close();
        far.close();
        kamailio.close();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void registersAndCallsThroughTheTunnelUntilTheUnlicensedLimit() throws Exception {
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        assertTrue(kamailio.contacts("1001").contains("127.0.0.1:" + tunnel.sipPort));   // kamailio saw it come from the tunnel server
        for (int n = 0; n < 250 && far.registered != 200; n++) Thread.sleep(20);

        assertTrue(stack.setVideoState(-1, "1002", 0));
        assertEquals("STATUS,1,Speaking", await("STATUS,1,Speaking", 5000));
        CallLine line = stack.engine.lineManager.line(1);
        for (int n = 0; n < 250 && (far.voiced <= 10 || line.player == null || line.player.framesPlayed <= 10); n++) Thread.sleep(20);
        assertTrue(far.voiced > 10 && line.player.framesPlayed > 10);   // the tone out and its echo back, both through the tunnel
        assertTrue(tunnel.rtpRelayed > 10);
        assertTrue(stack.hangup(""));
        assertEquals("STATUS,1,Call Finished", await("STATUS,1,Call Finished", 5000));
        assertEquals("100", CommonGui.getParameter("currtunneledcall"));

        // without a licence the next start leaves the tunnel off and says why
        stack.destroy(true);
        stack.waitFor();
        assertFalse(PhoneCore.isLicensed());
        int relayed = tunnel.sipRelayed;
        SipRig.lines.clear();
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
        assertTrue(await("POPUP,-1,You must upgrade", 5000).length() > 0);
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        assertEquals(relayed, tunnel.sipRelayed);
    }
}
