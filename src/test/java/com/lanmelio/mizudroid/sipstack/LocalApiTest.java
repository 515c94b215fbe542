package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** The local control API on 127.0.0.1 (wpapilistenport): a client's commands are carried out, the engine's notifications come back. */
@RunWith(RobolectricTestRunner.class)
public class LocalApiTest {
    KamailioServer kamailio;
    FarPhone far;
    SipStackManager stack;
    int apiPort, udpPort;

    @Before
    public void start() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            apiPort = s.getLocalPort();
        }
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udpPort = s.getLocalPort();
        }
        SipRig.login(kamailio.address());
        CommonGui.saveParameter("wpapilistenport", "" + apiPort);
        CommonGui.saveParameter("wpapiudplistenport", "" + udpPort);
        CommonGui.saveParameter("detectlanpeers", "1");
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
    }

    @After
    public void stop() throws Exception {
        CommonGui.saveParameter("wpapilistenport", "0");
        CommonGui.saveParameter("wpapiudplistenport", "0");
        stack.destroy(true);
        stack.waitFor();
        far.close();
        kamailio.close();
    }

    /** Reads notification lines until one starts with prefix (at most 5 s); the line, or "". */
    private static String await(BufferedReader in, String prefix) throws Exception {
        try {
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                String line = in.readLine();
                if (line == null) return "";
                if (line.startsWith(prefix)) return line;
            }
        } catch (SocketTimeoutException e) {}
        return "";
    }

    @Test
    public void callAndHangupCommandsAreCarriedOut() throws Exception {
        Socket client = null;
        for (int n = 0; n < 100 && client == null; n++) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), apiPort);
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
        try (Socket s = client) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            for (int n = 0; n < 250 && (!stack.isOnline() || far.registered != 200); n++) Thread.sleep(20);
            out.write("CALL,1002\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("WPNOTIFICATION,STATUS,1,Speaking,NEOL ", await(in, "WPNOTIFICATION,STATUS,1,Speaking"));
            assertEquals("incall", far.state);
            out.write("HANGUP\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("WPNOTIFICATION,STATUS,1,Call Finished,NEOL ", await(in, "WPNOTIFICATION,STATUS,1,Call Finished"));
        }
    }

    @Test
    public void lanPeerIsAnsweredWithOurUser() throws Exception {
        try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(500);
            byte[] hello = "MZPEERNEWUSER,bob,info,dev,0,".getBytes(StandardCharsets.UTF_8);
            java.net.DatagramPacket in = new java.net.DatagramPacket(new byte[1500], 1500);
            for (int n = 0; n < 20; n++) {   // until the engine's UDP socket is up
                peer.send(new java.net.DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), udpPort));
                try {
                    peer.receive(in);
                    break;
                } catch (SocketTimeoutException e) {}
            }
            assertTrue(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).startsWith("MZPEERXNEWUSER,1001,"));
        }
    }

    @Test
    public void aLanPeerIsStoredAsItsPacketSaysAfterALongerOne() throws Exception {
        try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(500);
            java.net.DatagramPacket in = new java.net.DatagramPacket(new byte[1500], 1500);
            for (String user : new String[] {"caroline,info,a-longer-device-name,0,", "bob,info,dev,0,"}) {
                byte[] hello = ("MZPEERNEWUSER," + user).getBytes(StandardCharsets.UTF_8);
                for (int n = 0; n < 20; n++) {   // answered once the engine's UDP socket is up
                    peer.send(new java.net.DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), udpPort));
                    try {
                        peer.receive(in);
                        break;
                    } catch (SocketTimeoutException e) {}
                }
            }
            for (int n = 0; n < 50 && !stack.engine.core.peerList.contains("bob"); n++) Thread.sleep(20);
            assertTrue(stack.engine.core.peerList, stack.engine.core.peerList.endsWith(",NEWUSER,bob,info,dev,0,,"));
        }
    }
}
