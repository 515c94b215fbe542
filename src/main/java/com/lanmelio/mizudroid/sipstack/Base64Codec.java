/*
 * base64 encoding and decoding on a 64-character alphabet built once at class load and a 128-entry
 * reverse table derived from it. The encoders take the input three bytes at a time, split each
 * group into four 6-bit indexes into the alphabet, and pad the last group with '='. The decoder
 * trims the input to a multiple of four characters, strips the trailing '=', and rebuilds the
 * bytes from 6-bit values. The alphabet block must stay above the decodeTable block, because
 * static initializers run in textual order and the second block reads the alphabet.
 */
package com.lanmelio.mizudroid.sipstack;

/// base64 encoder and decoder
public final class Base64Codec {
    /// the base64 character table used for encoding and decoding
    private static char[] alphabet = new char[64];
    static {
        int idx = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            Base64Codec.alphabet[idx++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            Base64Codec.alphabet[idx++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            Base64Codec.alphabet[idx++] = c;
        }
        Base64Codec.alphabet[idx++] = '+';
        Base64Codec.alphabet[idx++] = '/';
    }

    /// decodes base64 encoded data and returns a string.
    public static String decodeString(String data) {
        // the decoded bytes become a String in the platform default charset, so non-ASCII results
        // depend on that charset.
        return new String(decodeChars(data.toCharArray()));
    }

    /// encodes a string to base64 format
    public static String encodeString(String src) {
        return new String(toBase64Chars(src.getBytes()));
    }

    /// encodes bytes into base64 characters.
    private static char[] toBase64Chars(byte[] bytes) {
        return encodeToChars(bytes, bytes.length);
    }

    /// encode a byte array to a base64 string
    public static String encodeBytes(byte[] buf, int len) {
        try {
            // oDataLen counts the output characters that carry data and oLen rounds up to whole
            // groups of four; for len 4, oDataLen is 6 and oLen is 8, so the last two characters
            // are '=' (byte 61).
            int oDataLen = (len * 4 + 2) / 3;
            int oLen = ((len + 2) / 3) * 4;
            byte[] out = new byte[oLen];
            int ip = 0;
            int op = 0;
            while (ip < len) {
                int i0 = buf[ip++] & 0xff;
                int i1 = ip < len ? buf[ip++] & 0xff : 0;
                int i2 = ip < len ? buf[ip++] & 0xff : 0;
                int o0 = i0 >>> 2;
                int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
                int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
                int o3 = i2 & 0x3f;
                out[op++] = (byte)Base64Codec.alphabet[o0];
                out[op++] = (byte)Base64Codec.alphabet[o1];
                // op has already moved past the first two characters, so it is compared with
                // oDataLen to decide between data and padding; for len 1, positions 2 and 3 become
                // "==".
                out[op] = (op < oDataLen) ? ((byte)Base64Codec.alphabet[o2]) : ((byte)61);
                op++;
                out[op] = (op < oDataLen) ? ((byte)Base64Codec.alphabet[o3]) : ((byte)61);
                op++;
            }
            // any exception, such as len larger than buf, gives the empty string instead.
            return new String(out, 0, op, "UTF-8");
        } catch (Throwable t) {
        }
        return "";
    }

    /// decodes base64 characters into raw bytes
    private static byte[] decodeChars(char[] data) {
        int tempLen = data.length;
        // the extra characters are dropped; input of one to three characters trims to zero and
        // throws, while empty input passes and yields an empty array.
        if ((tempLen % 4) != 0) {
            // ignore trailing characters beyond a multiple of 4
            while ((tempLen % 4) != 0) {
                --tempLen;
            }
            if (tempLen <= 0) {
                throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
            }
        }
        // padding is stripped before sizing; "QUI=" leaves tempLen 3, so len is 9/4 = 2 bytes.
        while (tempLen > 0 && data[tempLen - 1] == '=') {
            --tempLen;
        }
        int len = (tempLen * 3) / 4;
        byte[] out = new byte[len];
        int op = 0;
        int ip = 0;
        while (ip < tempLen) {
            char ch0 = data[ip++];
            char ch2 = data[ip++];
            char ch3;
            // a missing third or fourth character defaults to 'A', which decodes to 0 and adds no
            // bits.
            char ch4 = ch3 = (char)65;
            if (ip < tempLen) {
                ch4 = data[ip++];
            }
            if (ip < tempLen) {
                ch3 = data[ip++];
            }
            // characters above 127 would index past decodeTable, so the whole group is skipped and
            // out keeps zero bytes at its end.
            if (ch0 > '\u007f' || ch2 > '\u007f' || ch4 > '\u007f' || ch3 > '\u007f') {
                continue;
            }
            byte b0 = Base64Codec.decodeTable[ch0];
            byte b = Base64Codec.decodeTable[ch2];
            byte b2 = Base64Codec.decodeTable[ch4];
            byte b3 = Base64Codec.decodeTable[ch3];
            if (b0 < 0 || b < 0 || b2 < 0 || b3 < 0) {
                continue;
            }
            int n = (b0 << 2) | (b >>> 4);
            int n2 = ((b & 0xf) << 4) | (b2 >>> 2);
            int n3 = ((b2 & 3) << 6) | b3;
            out[op++] = (byte)n;
            // these checks stop the bytes that the padding only filled out from being written past
            // len.
            if (op < len) {
                out[op++] = (byte)n2;
            }
            if (op >= len) {
                continue;
            }
            out[op++] = (byte)n3;
        }
        return out;
    }

    /// encodes a UTF-8 string to base64
    public static String encodeUtf8(String utf8String) {
        try {
            // UTF-8 is requested explicitly; the fallback uses the platform default charset.
            byte[] barray = utf8String.getBytes("UTF-8");
            return new String(toBase64Chars(barray));
        } catch (Throwable t) {
            byte[] barray = utf8String.getBytes();
            return new String(toBase64Chars(barray));
        }
    }

    /// encodes bytes to base64 characters
    private static char[] encodeToChars(byte[] buf, int len) {
        int oDataLen = (len * 4 + 2) / 3;
        int oLen = ((len + 2) / 3) * 4;
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < len) {
            int i0 = buf[ip++] & 0xff;
            int i2 = ip < len ? buf[ip++] & 0xff : 0;
            int i3 = ip < len ? buf[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o2 = ((i0 & 3) << 4) | (i2 >>> 4);
            int o3 = ((i2 & 0xf) << 2) | (i3 >>> 6);
            int o4 = i3 & 0x3f;
            out[op++] = Base64Codec.alphabet[o0];
            out[op++] = Base64Codec.alphabet[o2];
            out[op] = (op < oDataLen) ? Base64Codec.alphabet[o3] : '=';
            op++;
            out[op] = (op < oDataLen) ? Base64Codec.alphabet[o4] : '=';
            op++;
        }
        return out;
    }

    /// lookup table for decoding base64 characters to their 6-bit values
    private static byte[] decodeTable = new byte[128];
    static {
        for (int i = 0; i < Base64Codec.decodeTable.length; ++i) {
            Base64Codec.decodeTable[i] = -1;
        }
        for (int i = 0; i < 64; ++i) {
            // each alphabet character maps back to its index; every other ASCII slot stays -1 and
            // marks an invalid character.
            Base64Codec.decodeTable[Base64Codec.alphabet[i]] = (byte)i;
        }
    }
}
