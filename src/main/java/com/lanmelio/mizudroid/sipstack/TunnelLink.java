package com.lanmelio.mizudroid.sipstack;

/**
 * The vendor's proprietary TCP/HTTP tunnel. Not used with standard SIP: it is never ready and
 * sends nothing.
 */
public final class TunnelLink {
    public int transportMode = 0;
    public int linkQuality = 0;
    public int upstreamLevel = 0;
    public int delayMode = 0;
    public boolean slowSendExpected = false;

    public final boolean isSendReady() {
        return false;
    }

    public final int getDelayMetric() {
        return 0;
    }

    /** Bytes to send after framing; without framing the length stays. */
    public final int prepareOutgoing(byte[] buf, int len, int type) {
        return len;
    }

    public final boolean send(TunnelClientSock socket, int type, byte[] buf, int len) {
        return false;
    }

    public final boolean send(int type, byte[] buf, int len) {
        return false;
    }

    public final void onServerPacket(String host, int port, byte[] buf, int len, int localPort, TunnelClientSock socket) {
    }

    public final void onMediaPacket(PortMapper socket, byte[] buf, int len, TunnelClientSock tunnelSocket, int channel) {
    }
}
