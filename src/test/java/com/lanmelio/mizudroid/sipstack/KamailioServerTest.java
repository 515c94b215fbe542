package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** The test registrar: runs on its own port and challenges a REGISTER without credentials. */
public class KamailioServerTest {

    @Test
    public void challengesRegisterWithoutCredentials() throws Exception {
        try (KamailioServer kamailio = KamailioServer.start(); DatagramSocket ua = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            String contact = "<sip:1001@127.0.0.1:" + ua.getLocalPort() + ">";
            byte[] req = ("REGISTER sip:" + kamailio.address() + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + ua.getLocalPort() + ";branch=z9hG4bK-kt1;rport\r\n"
                + "From: <sip:1001@127.0.0.1>;tag=kt1\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: kt1@127.0.0.1\r\n"
                + "CSeq: 1 REGISTER\r\nContact: " + contact + "\r\nMax-Forwards: 70\r\nExpires: 60\r\nContent-Length: 0\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
            ua.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), kamailio.port));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            ua.setSoTimeout(5000);
            ua.receive(answer);
            String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("SIP/2.0 401 "));
            assertTrue(text, text.contains("WWW-Authenticate: Digest"));
            assertEquals("", kamailio.contacts("1001"));
        }
    }
}
