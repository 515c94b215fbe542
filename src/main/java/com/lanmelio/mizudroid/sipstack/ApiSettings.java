package com.lanmelio.mizudroid.sipstack;

import java.net.Socket;

/**
 * The local control API of a PhoneApi (TCP, TLS and UDP clients on this machine). Not offered
 * yet: its servers do not start; a UDP client that first writes marks it connected.
 */
public final class ApiSettings {
    PhoneApi target = null;
    public boolean connected = false;
    public String host = "";
    public int port = 0;

    public ApiSettings(PhoneApi target) {
        this.target = target;
    }

    public final void onConnected() {
        target.log(4, "EVENT,api client connected " + host + ":" + PhoneCore.intName(port));
    }

    public final boolean startServer(int type) {
        target.log(4, "EVENT,api server not available");
        return false;
    }

    public final boolean startTcpClient() {
        return startServer(0);
    }

    public final boolean startTcpUdp() {
        return startServer(0);
    }

    public final void serveClient(AsyncTaskThread task, int id, Socket socket) {
    }
}
