package com.lanmelio.mizudroid.sipstack;

/**
 * 16-bit little-endian PCM helpers and G.711 (ITU-T G.711 A-law and mu-law) encoding and decoding.
 */
public final class PcmUtil {

    public static short getShort(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] << 8));
    }

    public static void putShort(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static byte linearToUlaw(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        pcm += 0x84;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
        int mantissa = (pcm >> (exp + 3)) & 0x0f;
        return (byte) ~(sign | (exp << 4) | mantissa);
    }

    public static byte linearToAlaw(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign == 0) sign = 0xd5; else { sign = 0x55; pcm = -pcm - 1; }
        if (pcm > 32767) pcm = 32767;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
        int mantissa = (pcm >> (exp == 0 ? 4 : exp + 3)) & 0x0f;
        return (byte) (((exp << 4) | mantissa) ^ sign);
    }

    /** samples 16-bit samples of pcm to one mu-law byte each. */
    public static void encodeUlaw(byte[] pcm, byte[] out, int samples) {
        for (int i = 0; i < samples; i++) out[i] = linearToUlaw(getShort(pcm, i * 2));
    }

    public static void encodeAlaw(byte[] pcm, byte[] out, int samples) {
        for (int i = 0; i < samples; i++) out[i] = linearToAlaw(getShort(pcm, i * 2));
    }

    /** 8-bit linear PCM (L8, offset binary). */
    public static void encodePcm(byte[] pcm, byte[] out, int samples) {
        for (int i = 0; i < samples; i++) out[i] = (byte) ((getShort(pcm, i * 2) >> 8) + 128);
    }

    public static int ulawToLinear(byte b) {
        int u = ~b & 0xff;
        int v = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
        return (u & 0x80) != 0 ? -v : v;
    }

    public static int alawToLinear(byte b) {
        int a = (b ^ 0x55) & 0xff;
        int exp = (a >> 4) & 7;
        int v = exp == 0 ? ((a & 0x0f) << 4) + 8 : (((a & 0x0f) << 4) + 0x108) << (exp - 1);
        return (a & 0x80) != 0 ? v : -v;
    }

    /** samples mu-law bytes to 16-bit little-endian PCM. */
    public static void decodeUlaw(byte[] in, byte[] pcm, int samples) {
        for (int i = 0; i < samples; i++) putShort((short) ulawToLinear(in[i]), pcm, i * 2);
    }

    public static void decodeAlaw(byte[] in, byte[] pcm, int samples) {
        for (int i = 0; i < samples; i++) putShort((short) alawToLinear(in[i]), pcm, i * 2);
    }
}
