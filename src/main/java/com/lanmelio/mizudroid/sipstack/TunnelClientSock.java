package com.lanmelio.mizudroid.sipstack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection of the tunnel to the tunnel server. Each packet goes as a frame: its type
 * (one byte), its length (two bytes, big endian), then the packet. A reader thread hands the
 * server's frames to the link.
 */
public final class TunnelClientSock extends Thread {
    final TunnelLink link;
    Socket socket;
    DataOutputStream out;
    volatile boolean connected = false;

    public TunnelClientSock(TunnelLink link) {
        this.link = link;
        setName("tunnelclient");
        setDaemon(true);
    }

    /** Connects to host:port (at most timeoutMs) and starts reading; false when it cannot. */
    final boolean connect(String host, int port, int timeoutMs) {
        try {
            socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            out = new DataOutputStream(socket.getOutputStream());
            connected = true;
            start();
            return true;
        } catch (Throwable e) {
            link.owner.log(2, "ERROR,tunnel cannot connect to " + host + ":" + PhoneCore.intName(port) + " " + e, false);
            return false;
        }
    }

    final synchronized boolean write(int type, byte[] buf, int len) {
        try {
            out.writeByte(type);
            out.writeShort(len);
            out.write(buf, 0, len);
            out.flush();
            return true;
        } catch (Throwable e) {
            link.owner.log(3, "WARNING,tunnel send failed " + e, false);
            close();
            return false;
        }
    }

    final void close() {
        connected = false;
        try {
            socket.close();
        } catch (Throwable e) {}
    }

    @Override
    public final void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (connected) {
                int type = in.readUnsignedByte();
                byte[] buf = new byte[in.readUnsignedShort()];
                in.readFully(buf);
                link.received(type, buf, buf.length);
            }
        } catch (Throwable e) {
            if (connected) link.owner.log(3, "WARNING,tunnel connection lost " + e, false);
        }
        connected = false;
    }
}
