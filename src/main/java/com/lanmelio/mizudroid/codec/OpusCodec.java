package com.lanmelio.mizudroid.codec;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

/**
 * Opus codec (ids -109 narrowband 8 kHz, -1011 wideband 16 kHz, -1012 super wideband 24 kHz,
 * -1013 fullband 48 kHz) on Concentus, mono 16-bit little-endian PCM. The opus_cfg settings set
 * bitrate, complexity and in-band FEC when they are above 0.
 */
public final class OpusCodec {
    PhoneCore core;
    boolean encoder;
    int codecId;
    int rate;
    OpusEncoder enc;
    OpusDecoder dec;

    public final boolean init(PhoneCore core, boolean encoder, int codecId) {
        this.core = core;
        this.encoder = encoder;
        this.codecId = codecId;
        rate = codecId == -1011 ? 16000 : codecId == -1012 ? 24000 : codecId == -1013 ? 48000 : 8000;
        try {
            if (!encoder) {
                dec = new OpusDecoder(rate, 1);
                return true;
            }
            enc = new OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            if (core.opusCfgBitrate > 0) enc.setBitrate(core.opusCfgBitrate);
            if (core.opusCfgComplexity > 0) enc.setComplexity(core.opusCfgComplexity);
            if (core.opusCfgFec > 0) enc.setUseInbandFEC(true);
            return true;
        } catch (Throwable e) {
            core.logError(2, "opus init " + codecId, e);
            return false;
        }
    }

    /** Encodes len bytes of PCM (one frame of 2.5 to 60 ms) into out; the byte count, 0 on error. */
    public final int encode(byte[] pcm, int len, byte[] out) {
        try {
            return enc.encode(pcm, 0, len / 2, out, 0, out.length);
        } catch (Throwable e) {
            core.logError(4, "opus encode", e);
            return 0;
        }
    }

    /** Decodes one packet into PCM bytes in out (room for 120 ms at the codec's rate); the byte count, 0 on error. */
    public final int decode(byte[] data, int len, byte[] out) {
        try {
            return dec.decode(data, 0, len, out, 0, out.length / 2, false) * 2;
        } catch (Throwable e) {
            core.logError(4, "opus decode", e);
            return 0;
        }
    }

    public final void close() {
        enc = null;
        dec = null;
    }
}
