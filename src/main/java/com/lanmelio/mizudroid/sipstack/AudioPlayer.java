package com.lanmelio.mizudroid.sipstack;

/**
 * Plays the received audio of a line: decodes RTP payloads (queue type 0) and writes the PCM to
 * the device (type 1). The media issue fills it in; for now nothing is played.
 */
public final class AudioPlayer {
    public PhoneCore core = null;
    public CallLine endpoint = null;
    public int instanceNo = 0;
    public int available = 0;
    public int abruption = 0;
    public int sequenceNumber = 0;
    public float sampleRate = 8000.0F;
    public VoiceActivityDetector speechDetector = null;

    public final boolean decodePacket(byte[] data, int len, long timestamp, int sequence, int payloadType, int flags) {
        return false;
    }

    public final void writeAudio(byte[] data, int len, int flags) {
    }

    public final boolean closePlayer() {
        return true;
    }
}
