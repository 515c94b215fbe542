/*
 * Groups one socket connection's id, the AsyncTaskThread handling it, the socket and its two
 * streams. The constructor sets only these, leaving worker null, both ports at -1 and
 * remoteAddress empty.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketConnection {
    public int connectionId = 0;
    public AsyncTaskThread handler = null;
    public Socket socket = null;
    public InputStream input = null;
    public OutputStream output = null;
    public SocketWorker worker = null;
    public int remotePort = -1;
    public int localPort = -1;
    public String remoteAddress = "";

    public SocketConnection(int id, AsyncTaskThread task, Socket socket, InputStream inputStream, OutputStream outputStream)
    {
        this.connectionId = id;
        this.handler = task;
        this.socket = socket;
        this.input = inputStream;
        this.output = outputStream;
    }
}
