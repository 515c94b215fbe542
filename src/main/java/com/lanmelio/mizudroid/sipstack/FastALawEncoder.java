package com.lanmelio.mizudroid.sipstack;

/**
 * G.711 A-law encoder by table lookup over the 16-bit sample value.
 */
public final class FastALawEncoder {
    static final byte[] TABLE = new byte[65536];

    static {
        for (int v = 0; v < 65536; v++) TABLE[v] = PcmUtil.linearToAlaw((short) v);
    }

    /** samples 16-bit samples from pcm, starting at sample off, to out[off..]. */
    public static void encode(byte[] pcm, byte[] out, int off, int samples) {
        for (int i = off; i < off + samples; i++) out[i] = TABLE[PcmUtil.getShort(pcm, i * 2) & 0xffff];
    }
}
