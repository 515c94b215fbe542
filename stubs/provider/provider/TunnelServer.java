package provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's tunnel server, on 127.0.0.1 (the setting tunnelserveraddress points the
 * engine at it). A phone connects by TCP; frames are a type byte, a two-byte length and a packet.
 * The first frame (type 0) names the SIP server to relay to; then each type 15 frame is a packet:
 * SIP goes to the SIP server from a UDP socket of this connection (a request with rport, so its
 * answer comes back there), with the SDP's media address changed to the connection's media
 * socket; RTP goes from that media socket to the far end's media
 * address (from the server's SDP); whatever comes back to either socket goes to the phone in a type
 * 15 frame. Frames starting 02 1f 43 51 46 are the phone's keep-alive filler and are dropped.
 */
public final class TunnelServer implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    public volatile int sipRelayed = 0, rtpRelayed = 0;
    public volatile int sipPort = 0;   // the last connection's SIP socket: where the SIP server sees the phone

    public TunnelServer() throws Exception {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "tunnelsession").start();
                } catch (Exception e) {
                    // closed
                }
            }
        }, "tunnelserver");
        t.setDaemon(true);
        t.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    private void serve(Socket s) {
        try (Socket phone = s; DatagramSocket sip = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            DataInputStream in = new DataInputStream(phone.getInputStream());
            DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            InetSocketAddress[] far = new InetSocketAddress[1];
            sipPort = sip.getLocalPort();
            relayBack(sip, out, far);
            relayBack(rtp, out, null);
            InetSocketAddress upper = null;
            while (true) {
                int type = in.readUnsignedByte();
                byte[] p = new byte[in.readUnsignedShort()];
                in.readFully(p);
                if (type == 0) {
                    String a = new String(p, StandardCharsets.UTF_8).replace("sip:", "");
                    upper = new InetSocketAddress(a.substring(0, a.lastIndexOf(':')), Integer.parseInt(a.substring(a.lastIndexOf(':') + 1)));
                } else if (type != 15 || p.length >= 5 && p[0] == 2 && p[1] == 0x1f && p[2] == 'C' && p[3] == 'Q' && p[4] == 'F') {
                    continue;
                } else if ((p[0] & 0xc0) == 0x80) {
                    rtpRelayed++;
                    if (far[0] != null) rtp.send(new DatagramPacket(p, p.length, far[0]));
                } else if (upper != null) {
                    sipRelayed++;
                    String msg = new String(p, StandardCharsets.UTF_8);
                    if (!msg.startsWith("SIP/2.0")) msg = msg.replaceFirst("(?im)^((?:Via|v):(?:(?!rport)[^\r\n])*)$", "$1;rport");   // a request's answer comes back here
                    byte[] m = media(msg, rtp.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                    sip.send(new DatagramPacket(m, m.length, upper));
                }
            }
        } catch (Exception e) {
            // the phone closed the tunnel
        }
    }

    /** Sends what arrives on socket to the phone; with far, notes the media address of SIP's SDP. */
    private void relayBack(DatagramSocket socket, DataOutputStream out, InetSocketAddress[] far) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (far != null) {
                        Matcher c = Pattern.compile("c=IN IP4 (\\S+)[\\s\\S]*m=audio (\\d+)").matcher(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                        if (c.find()) far[0] = new InetSocketAddress(c.group(1), Integer.parseInt(c.group(2)));
                    }
                    synchronized (out) {
                        out.writeByte(15);
                        out.writeShort(p.getLength());
                        out.write(buf, 0, p.getLength());
                        out.flush();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }, "tunnelrelay");
        t.setDaemon(true);
        t.start();
    }

    /** A SIP message with its SDP's audio address changed to 127.0.0.1:port (and its Content-Length to match). */
    private static String media(String msg, int port) {
        int body = msg.indexOf("\r\n\r\n");
        if (body < 0 || msg.indexOf("m=audio ", body) < 0) return msg;
        String sdp = msg.substring(body + 4).replaceAll("c=IN IP4 \\S+", "c=IN IP4 127.0.0.1").replaceAll("m=audio \\d+", "m=audio " + port);
        String head = msg.substring(0, body).replaceAll("(?im)^(Content-Length|l):.*$", "Content-Length: " + sdp.getBytes(StandardCharsets.UTF_8).length);
        return head + "\r\n\r\n" + sdp;
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
