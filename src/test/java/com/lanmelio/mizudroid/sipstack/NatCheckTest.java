package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import provider.NatServer;

/** The NAT check (use_stun) and RTP STUN probe the NAT server stand-in through a NAT and take the outside address it reports. */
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

    /**
     * A NAT router between the phone and the NAT server: the phone sends to 127.0.0.2 (ports 44446
     * and 44447); each phone address gets one outside socket on 127.0.0.3 that sends on to the
     * server on 127.0.0.4, and the server's answers go back to the phone the same way.
     */
    static final class Nat implements AutoCloseable {
        final DatagramSocket[] inside = new DatagramSocket[2];
        final Map<SocketAddress, DatagramSocket> outside = new ConcurrentHashMap<>();

        Nat() throws Exception {
            for (int i = 0; i < 2; i++) {
                DatagramSocket in = new DatagramSocket(new InetSocketAddress("127.0.0.2", 44446 + i));
                inside[i] = in;
                relay(in, p -> {
                    SocketAddress phone = p.getSocketAddress();
                    DatagramSocket out = outside.get(phone);
                    if (out == null) {
                        DatagramSocket o = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0));
                        outside.put(phone, out = o);
                        relay(o, answer -> inside[answer.getPort() - 44446].send(new DatagramPacket(answer.getData(), answer.getLength(), phone)));
                    }
                    out.send(new DatagramPacket(p.getData(), p.getLength(), new InetSocketAddress("127.0.0.4", in.getLocalPort())));
                });
            }
        }

        interface Forward { void to(DatagramPacket p) throws Exception; }

        private static void relay(DatagramSocket s, Forward forward) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[1600];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        forward.to(p);
                    } catch (Exception e) {
                        // closed: the loop ends
                    }
                }
            }, "nat");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void close() {
            for (DatagramSocket s : inside) s.close();
            for (DatagramSocket s : outside.values()) s.close();
        }
    }

    /** The engine on WiFi with the stand-in as its NAT server (the settings of both NAT tests). */
    private PhoneCore start() {
        CommonGui.saveParameter("stunserver", "127.0.0.2");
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
        try (NatServer nat = new NatServer("127.0.0.4"); Nat router = new Nat()) {
            CommonGui.saveParameter("use_stun", "1");
            PhoneCore core = start();
            for (int n = 0; n < 250 && (core.natcheckState != 2 || core.stunPort <= 0); n++) Thread.sleep(20);
            assertEquals(2, core.natcheckState);
            assertEquals(nat.seen, core.stunAddress + ":" + core.stunPort);
            assertEquals("127.0.0.3", core.stunAddress);
        }
    }

    @Test
    public void rtpStunGivesTheLinesOutsideAddressToItsSdp() throws Exception {
        try (NatServer nat = new NatServer("127.0.0.4"); Nat router = new Nat()) {
            CommonGui.saveParameter("rtpstun", "1");
            CommonGui.saveParameter("waitforstun", "2000");
            PhoneCore core = start();
            for (int n = 0; n < 250 && !stack.isActive(); n++) Thread.sleep(20);
            CallLine line = new CallLine(core, 9, false, "1002");
            try {
                assertEquals(nat.seen, line.rtp.stunHost + ":" + line.rtp.stunPort);
                assertTrue(nat.seen, nat.seen.startsWith("127.0.0.3:"));
                String sdp = line.sdp("127.0.0.1", true);
                assertTrue(sdp, sdp.contains("c=IN IP4 127.0.0.3\r\n") && sdp.contains("m=audio " + line.rtp.stunPort + " "));
            } finally {
                line.rtp.shutdown();
            }
        }
    }
}
