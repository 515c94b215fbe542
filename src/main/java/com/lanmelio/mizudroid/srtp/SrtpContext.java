package com.lanmelio.mizudroid.srtp;

import java.nio.ByteBuffer;

/**
 * SRTP sender state of a line (RFC 3711, AES-CM with HMAC-SHA1). The SRTP issue fills it in;
 * until then the cipher refuses to run, so no packet leaves unprotected as SRTP.
 */
public final class SrtpContext {

    public static final class Cipher {
        public void setTimestamp(long timestamp) {
        }

        public void process(ByteBuffer in, ByteBuffer out, ByteBuffer iv) {
            throw new IllegalStateException("SRTP not available");
        }
    }

    public Cipher cipher = new Cipher();
    public long packetIndex = 0L;
    public long ssrc = 0L;
    public int tagLength = 0;

    /** The 16-byte counter IV of RFC 3711 4.1.1 before the salt: SSRC at byte 4, index at 8. */
    public static ByteBuffer createIv(int ssrc, long index) {
        ByteBuffer iv = ByteBuffer.allocate(16);
        iv.putInt(4, ssrc);
        iv.putLong(8, index << 16);
        return iv;
    }

    public final void authenticate(byte[] buf, int len) {
        throw new IllegalStateException("SRTP not available");
    }
}
