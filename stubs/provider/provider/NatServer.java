package provider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's NAT server (the engine's NAT check and RTP STUN): on UDP ports 44446
 * and 44447 of the given local address it answers each probe with the address it came from,
 * "Raddr from <port> is <ip>:<port>;". The settings stunserver/stunserver2 (or natserver) point
 * the engine at it. seen is the last address it answered.
 */
public final class NatServer implements AutoCloseable {
    private final DatagramSocket[] sockets = new DatagramSocket[2];
    public volatile String seen = "";

    public NatServer(String host) throws Exception {
        for (int i = 0; i < 2; i++) {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(host, 44446 + i));
            sockets[i] = s;
            Thread t = new Thread(() -> serve(s), "natserver" + (44446 + i));
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[1600];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                seen = p.getAddress().getHostAddress() + ":" + p.getPort();
                byte[] answer = ("Raddr from " + s.getLocalPort() + " is " + seen + ";").getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed: the loop ends
            }
        }
    }

    @Override
    public void close() {
        for (DatagramSocket s : sockets) s.close();
    }
}
