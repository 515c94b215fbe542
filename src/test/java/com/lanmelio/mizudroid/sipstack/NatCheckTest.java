package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import provider.NatServer;

/** The NAT check (use_stun) probes the NAT server stand-in that stunserver names and takes the address it reports. */
@RunWith(RobolectricTestRunner.class)
public class NatCheckTest {
    SipStackManager stack;

    @After
    public void stop() throws Exception {
        CommonGui.saveParameter("use_stun", "0");
        CommonGui.saveParameter("rtpstun", "0");
        CommonGui.saveParameter("waitforstun", "0");
        CommonGui.saveParameter("stunserver", "");
        if (stack != null) {
            stack.destroy(true);
            stack.waitFor();
        }
    }

    /** This machine's first address that is not loopback: the stand-in would see 127.0.0.1, which a NAT check rejects. */
    private static String lanAddress() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) if (a instanceof Inet4Address && !a.isLoopbackAddress() && ni.isUp()) return a.getHostAddress();
        }
        return "";
    }

    /** The engine on WiFi with the stand-in as its NAT server (the settings of both NAT tests). */
    private PhoneCore start(String lan) {
        CommonGui.saveParameter("stunserver", lan);
        CommonGui.saveParameter("usetunneling", "0");
        CommonGui.saveParameter("register", "0");
        // on WiFi: on a mobile network (Robolectric's default) the engine turns STUN off, and
        // keeps its tunnel mode for the process (a fresh process on WiFi starts at 0)
        PhoneCore.tunnelMode = 0;
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        stack = new SipStackManager(MyApplication.getContext(), null);
        stack.start();
        return stack.engine.core;
    }

    @Test
    public void natCheckTakesTheAddressTheServerSaw() throws Exception {
        String lan = lanAddress();
        assumeTrue("no address besides loopback", lan.length() > 0);
        try (NatServer nat = new NatServer()) {
            CommonGui.saveParameter("use_stun", "1");
            PhoneCore core = start(lan);
            for (int n = 0; n < 250 && (core.natcheckState != 2 || core.stunPort <= 0); n++) Thread.sleep(20);
            assertEquals(2, core.natcheckState);
            assertEquals(nat.seen, core.stunAddress + ":" + core.stunPort);
            assertEquals(lan, core.stunAddress);
            assertEquals(core.natLocalPort, core.stunPort);   // no NAT between them
        }
    }

    @Test
    public void rtpStunGivesTheLinesOutsideAddressToItsSdp() throws Exception {
        String lan = lanAddress();
        assumeTrue("no address besides loopback", lan.length() > 0);
        try (NatServer nat = new NatServer()) {
            CommonGui.saveParameter("rtpstun", "1");
            CommonGui.saveParameter("waitforstun", "2000");
            PhoneCore core = start(lan);
            for (int n = 0; n < 250 && !stack.isActive(); n++) Thread.sleep(20);
            CallLine line = new CallLine(core, 9, false, "1002");
            try {
                assertEquals(nat.seen, line.rtp.stunHost + ":" + line.rtp.stunPort);
                assertEquals(lan + ":" + line.rtp.localPort, nat.seen);
                String sdp = line.sdp("127.0.0.1", true);
                assertTrue(sdp, sdp.contains("c=IN IP4 " + lan + "\r\n") && sdp.contains("m=audio " + line.rtp.stunPort + " "));
            } finally {
                line.rtp.shutdown();
            }
        }
    }
}
