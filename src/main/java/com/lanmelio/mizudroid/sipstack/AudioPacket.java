package com.lanmelio.mizudroid.sipstack;

/**
 * One entry of an AudioQueue: an RTP payload for the player, or recorded PCM / encoded data of the
 * recorder for endpoint.
 */
public final class AudioPacket {
    public byte[] data = null;
    public int length = 0;
    public long timestamp = 0L;
    public int sequence = 0;
    public int payloadType = 0;
    public int flags = 0;
    public CallLine endpoint = null;
}
