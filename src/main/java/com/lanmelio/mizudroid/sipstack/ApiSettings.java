package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The local control API of a PhoneApi, on this machine only: TCP and TLS servers (wpapilistenport,
 * wpapilistenporttls), a connection out to a controller (wpapiconnecttoaddress, wpapiconnectport),
 * and UDP notifications (wpapiudplistenport: the first local client that writes gets them). A
 * client writes commands, one a line ("CALL,1002"), run by PhoneApi.processEvents; every
 * engine notification goes to the clients as the app reads them: "WPNOTIFICATION,<line>,NEOL \r\n".
 */
public final class ApiSettings {
    PhoneApi target = null;
    public boolean connected = false;
    public String host = "";
    public int port = 0;
    final List<ServerSocket> servers = Collections.synchronizedList(new ArrayList<ServerSocket>());
    final List<SocketConnection> clients = Collections.synchronizedList(new ArrayList<SocketConnection>());
    PortMapper udp = null;
    int clientCount = 0;

    public ApiSettings(PhoneApi target) {
        this.target = target;
    }

    public final void onConnected() {
        target.log(4, "EVENT,api client connected " + host + ":" + PhoneCore.intName(port));
    }

    /** Serves the clients of this machine on the TCP (type 2) or TLS (4) port until stop; false when it cannot listen. */
    public final boolean startServer(int type) {
        PhoneCore core = target.core;
        int listen = type == 4 ? core.wpApiListenPortTls : core.wpApiListenPort;
        ServerSocket server;
        try {
            server = type == 4 ? SSLServerSocketFactory.getDefault().createServerSocket(listen, 5, InetAddress.getLoopbackAddress())
                : new ServerSocket(listen, 5, InetAddress.getLoopbackAddress());
        } catch (Throwable e) {
            target.log(2, "ERROR,api server cannot listen on " + PhoneCore.intName(listen) + " " + e);
            return false;
        }
        servers.add(server);
        target.log(4, "EVENT,api server listening on " + (type == 4 ? "tls" : "tcp") + " port " + PhoneCore.intName(listen));
        try {
            while (true) {
                Socket s = server.accept();
                AsyncTaskThread task = new AsyncTaskThread(core);
                task.taskType = 26;
                task.extra = ++clientCount;
                task.socket = s;
                task.start();
            }
        } catch (Throwable e) {
            if (!server.isClosed()) target.log(3, "WARNING,api server " + e);
        }
        return true;
    }

    /** Connects to the controller that wpapiconnecttoaddress and wpapiconnectport name and serves it as a client. */
    public final boolean startTcpClient() {
        PhoneCore core = target.core;
        try {
            String to = core.wpApiConnectAddress.length() > 0 ? core.wpApiConnectAddress : InetAddress.getLoopbackAddress().getHostAddress();
            serveClient(null, ++clientCount, new Socket(to, core.wpApiConnectPort));
            return true;
        } catch (Throwable e) {
            target.log(2, "ERROR,api cannot connect to " + core.wpApiConnectAddress + ":" + PhoneCore.intName(core.wpApiConnectPort) + " " + e);
            return false;
        }
    }

    /** The UDP notification socket (PortMapper in api mode marks the first local client connected). */
    public final boolean startTcpUdp() {
        udp = new PortMapper(target.core);
        udp.apiMode = true;
        return udp.bind(target.core.wpApiUdpListenPort) > 0;
    }

    /** Reads one client's commands until it closes; its notifications go out through its worker. */
    public final void serveClient(AsyncTaskThread task, int id, Socket socket) {
        SocketConnection c = null;
        try {
            c = new SocketConnection(id, task, socket, socket.getInputStream(), socket.getOutputStream());
            c.remoteAddress = PhoneCore.ipToStr(socket.getInetAddress());
            c.remotePort = socket.getPort();
            c.localPort = socket.getLocalPort();
            c.worker = new SocketWorker(c);
            c.worker.start();
            clients.add(c);
            target.log(4, "EVENT,api client " + PhoneCore.intName(id) + " connected from " + c.remoteAddress + ":" + PhoneCore.intName(c.remotePort));
            BufferedReader in = new BufferedReader(new InputStreamReader(c.input, "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().length() > 0) target.core.sendCommand(line.trim());
            }
        } catch (Throwable e) {
            target.log(5, "EVENT,api client " + PhoneCore.intName(id) + " " + e);
        }
        clients.remove(c);
        close(socket);
    }

    /** An engine notification for the clients, framed as the app reads it. */
    final void notify(String line) {
        if (clients.isEmpty() && !connected) return;
        String text = "WPNOTIFICATION," + line + ",NEOL \r\n";
        synchronized (clients) {
            for (SocketConnection c : clients) c.worker.send(text);
        }
        PortMapper u = udp;
        if (connected && u != null) {
            synchronized (u) {
                u.sendText(host, port, text);
            }
        }
    }

    /** Closes the servers, the clients and the UDP socket (the engine stops). */
    final void stop() {
        synchronized (servers) {
            for (ServerSocket s : servers) close(s);
            servers.clear();
        }
        synchronized (clients) {
            for (SocketConnection c : clients) close(c.socket);
        }
        if (udp != null) udp.shutdown();
        udp = null;
        connected = false;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (Throwable e) {}
    }
}
