package com.lanmelio.mizudroid.sipstack;

/**
 * G.711 A-law encoder over a byte count of 16-bit PCM.
 */
public final class ALawEncoder {
    public static void encode(byte[] pcm, int bytes, byte[] out) {
        PcmUtil.encodeAlaw(pcm, out, bytes / 2);
    }
}
