package com.lanmelio.mizudroid.sipstack;

/**
 * Owner of the SIP signaling: receives the datagrams of the signaling socket and runs the lines.
 * The registration and call control issues fill it in.
 */
public final class CallManager {
    public PhoneCore phone = null;
    public boolean callPending = false;

    public final void onPacket(String host, int port, byte[] data, int len, int localPort) {
    }

    public final void handleEvent(int type, Object data, int line, String a, String b) {
    }

    /** Lines set up or in call. */
    public final int getActiveCallCount() {
        return phone.lines.activeCount();
    }

    /** Lines with a connected call (state 13 and 14). */
    public final int getConnectedCount() {
        int n = 0;
        synchronized (phone.lines.items) {
            for (CallLine l : phone.lines.items) if (l.state >= 13 && l.state < 15) n++;
        }
        return n;
    }
}
