package com.lanmelio.mizudroid.sipstack;

/**
 * G.729 codec. None is available: init fails and nothing is encoded.
 */
public final class g9main {
    PhoneCore core;

    public g9main(PhoneCore core) {
        this.core = core;
    }

    public final boolean init(boolean encoder) {
        return false;
    }

    public final int encode(byte[] pcm, int len, byte[] out) {
        return 0;
    }
}
