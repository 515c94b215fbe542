package com.lanmelio.mizudroid.media;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * An external codec (payloadExtCodec). None is available: init fails and nothing is encoded.
 */
public final class ExtCodec {
    PhoneCore core;

    public ExtCodec(PhoneCore core) {
        this.core = core;
    }

    public final boolean init(boolean encoder) {
        return false;
    }

    public final int encode(byte[] pcm, int len, byte[] out) {
        return 0;
    }
}
