package com.lanmelio.mizudroid.sipstack;

/**
 * One packet waiting in TunnelSender's queue for its tunnel socket.
 */
public final class SendItem {
    TunnelClientSock socket;
    int type;
    byte[] data;
    int length;
    long createdTime = PhoneCore.now();

    public SendItem(TunnelClientSock socket, int type, byte[] data, int length) {
        this.socket = socket;
        this.type = type;
        this.data = data;
        this.length = length;
    }
}
