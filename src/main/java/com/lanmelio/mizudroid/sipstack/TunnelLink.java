package com.lanmelio.mizudroid.sipstack;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * The tunnel to the tunnel server (usetunneling, tunnelserveraddress): one TCP connection
 * (TunnelClientSock) that first names the server to relay to (a type 0 frame with upperServer),
 * then carries packets as type 15 frames both ways: the SIP stack's, which reach the tunnel through
 * the local tunnel socket (PortMapper type 6), and the calls' RTP, which PortMapper diverts here.
 * Outgoing packets wait in TunnelSender's queue; incoming RTP goes to the line in call, the rest to
 * the SIP stack.
 */
public final class TunnelLink {
    public int transportMode = 0;
    public int linkQuality = 0;
    public int upstreamLevel = 0;
    public int delayMode = 0;
    public boolean slowSendExpected = false;
    final PhoneCore owner;
    TunnelClientSock connection;
    String stackHost = "";
    int stackPort = 0;     // where the SIP stack sends from (its first packet tells), its answers go there

    public TunnelLink(PhoneCore owner) {
        this.owner = owner;
    }

    /** Connects to the tunnel server and names the server it relays to; false when it cannot. */
    final boolean connect(String server, String upper) {
        connection = new TunnelClientSock(this);
        byte[] hello = PhoneCore.strToBytes(upper);
        return connection.connect(PhoneCore.hostOf(server), PhoneCore.portOf(server), 10000) && connection.write(0, hello, hello.length);
    }

    final void close() {
        if (connection != null) connection.close();
    }

    public final boolean isSendReady() {
        return connection != null && connection.connected;
    }

    public final int getDelayMetric() {
        return 0;
    }

    /** Bytes to send after framing; the frame header is the connection's, the length stays. */
    public final int prepareOutgoing(byte[] buf, int len, int type) {
        return len;
    }

    public final boolean send(TunnelClientSock socket, int type, byte[] buf, int len) {
        TunnelClientSock c = socket != null ? socket : connection;
        return c != null && c.write(type, buf, len);
    }

    /** Queues a packet for the tunnel server (TunnelSender sends it). */
    public final boolean send(int type, byte[] buf, int len) {
        TunnelSender sender = owner.tunnelSender;
        return sender != null && sender.enqueue(new SendItem(connection, type, Arrays.copyOf(buf, len), len));
    }

    /** A packet of the SIP stack to its server (the local tunnel socket): into the tunnel. */
    public final void onServerPacket(String host, int port, byte[] buf, int len, int localPort, TunnelClientSock socket) {
        stackHost = host;
        stackPort = port;
        send(15, buf, len);
    }

    /** Media of a local relay socket (PortMapper types 7 to 12, channel 1 to 6): into the tunnel. */
    public final void onMediaPacket(PortMapper socket, byte[] buf, int len, TunnelClientSock tunnelSocket, int channel) {
        send(15, buf, len);
    }

    /** A packet from the tunnel server: RTP to the line in call, the rest to the SIP stack. */
    final void received(int type, byte[] buf, int len) {
        PortMapper local = owner.tunnelSocket;
        if (type != 15 || local == null) return;
        if (PhoneCore.isRtp(buf, len)) {
            synchronized (owner.lines.items) {
                for (CallLine l : owner.lines.items) {
                    if (l.state > 0 && l.state < 15 && l.rtp != null) {
                        local.sendBytes(InetAddress.getLoopbackAddress().getHostAddress(), l.rtp.localPort, buf, len, null);
                        return;
                    }
                }
            }
        } else if (stackPort > 0) {
            local.sendBytes(stackHost, stackPort, buf, len, null);
        }
    }
}
