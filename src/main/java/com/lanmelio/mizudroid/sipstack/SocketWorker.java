package com.lanmelio.mizudroid.sipstack;

import java.util.LinkedList;

/**
 * The writer of a local API client connection (SocketConnection): sends the notifications queued
 * for the client in order, so the engine's threads never wait on the client.
 */
public final class SocketWorker extends Thread {
    final SocketConnection connection;
    final LinkedList<String> queue = new LinkedList<String>();

    public SocketWorker(SocketConnection connection) {
        this.connection = connection;
        setName("apiclient" + PhoneCore.intName(connection.connectionId));
        setDaemon(true);
    }

    public final void send(String text) {
        synchronized (queue) {
            queue.add(text);
            queue.notifyAll();
        }
    }

    @Override
    public final void run() {
        try {
            while (!connection.socket.isClosed()) {
                String text;
                synchronized (queue) {
                    if (queue.isEmpty()) queue.wait(500);
                    text = queue.poll();
                }
                if (text == null) continue;
                connection.output.write(PhoneCore.strToBytes(text));
                connection.output.flush();
            }
        } catch (Throwable e) {}
    }
}
