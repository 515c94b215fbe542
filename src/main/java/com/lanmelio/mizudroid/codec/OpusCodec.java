package com.lanmelio.mizudroid.codec;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * Opus codec (ids -109 narrowband, -1011 wideband, -1012 super wideband, -1013 fullband). The codec
 * issue fills it in; for now it encodes nothing.
 */
public final class OpusCodec {
    PhoneCore core;
    boolean encoder;
    int codecId;

    public final boolean init(PhoneCore core, boolean encoder, int codecId) {
        this.core = core;
        this.encoder = encoder;
        this.codecId = codecId;
        return false;
    }

    public final int encode(byte[] pcm, int len, byte[] out) {
        return 0;
    }

    public final void close() {
    }
}
