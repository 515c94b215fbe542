package com.lanmelio.mizudroid.sipstack;

/**
 * Handles the packets of a line's RTP relay socket (PortMapper type 4). The relay is vendor
 * specific; nothing is relayed.
 */
public final class RequestHandler {
    PhoneCore owner;
    CallLine endpoint;

    public RequestHandler(PhoneCore owner, CallLine endpoint) {
        this.owner = owner;
        this.endpoint = endpoint;
    }

    public final void handle(PortMapper socket, byte[] data, int len) {
    }
}
