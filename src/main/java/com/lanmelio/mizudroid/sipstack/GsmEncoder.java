package com.lanmelio.mizudroid.sipstack;

/**
 * Stand-in for the Java GSM 06.10 encoder used when the native one (gsmnative) cannot load: no
 * served package does this work (README, Stand-ins), so it encodes nothing.
 */
public final class GsmEncoder {
    PhoneCore core;

    public GsmEncoder(PhoneCore core) {
        this.core = core;
    }

    /** Encoded bytes (33 per 20 ms frame); 0: nothing to send. */
    public final int encode(byte[] pcm, int len, byte[] out) {
        return 0;
    }
}
