package com.lanmelio.mizudroid.srtp;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP state of one direction of a line (RFC 3711, AES_CM_128_HMAC_SHA1_80): the session keys
 * derived from the master key and salt of an SDP a=crypto line (RFC 4568), AES counter mode for
 * the payload and an 80-bit HMAC-SHA1 tag over the packet and its rollover counter. The sender
 * (AudioRecorder) sets packetIndex and ssrc per packet; unprotect does the receiving side.
 */
public final class SrtpContext {

    public final class Cipher {
        /** AES-CM's counter takes no RTP timestamp (RFC 3711 4.1.1). */
        public void setTimestamp(long timestamp) {
        }

        /** Encrypts (or decrypts) in's remaining bytes into out with the keystream of the IV (salt applied here). */
        public void process(ByteBuffer in, ByteBuffer out, ByteBuffer iv) throws GeneralSecurityException {
            byte[] v = iv.array().clone();
            for (int i = 0; i < 14; i++) v[i] ^= salt[i];
            aes.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(v));
            int n = aes.doFinal(in.array(), in.arrayOffset() + in.position(), in.remaining(), out.array(), out.arrayOffset() + out.position());
            in.position(in.limit());
            out.position(out.position() + n);
        }
    }

    public Cipher cipher = new Cipher();
    public long packetIndex = 0L;
    public long ssrc = 0L;
    public int tagLength = 10;
    final javax.crypto.Cipher aes;
    final Mac mac;
    final SecretKeySpec key;
    final byte[] salt;
    long lastIndex = -1L;

    /** From the inline key of an a=crypto line: 16 bytes of master key and 14 of salt, base64. */
    public SrtpContext(String inlineKey) throws GeneralSecurityException {
        byte[] master = Base64.decode(inlineKey.split("\\|")[0], Base64.DEFAULT);
        aes = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
        SecretKeySpec masterKey = new SecretKeySpec(master, 0, 16, "AES");
        key = new SecretKeySpec(derive(masterKey, master, 0, 16), "AES");
        mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(derive(masterKey, master, 1, 20), "HmacSHA1"));
        salt = derive(masterKey, master, 2, 14);
    }

    /** A new random master key and salt for an a=crypto line. */
    public static String newKey() {
        byte[] k = new byte[30];
        new SecureRandom().nextBytes(k);
        return Base64.encodeToString(k, Base64.NO_WRAP);
    }

    /** Session key of a label (0 cipher, 1 auth, 2 salt) at key derivation rate 0 (RFC 3711 4.3). */
    private byte[] derive(SecretKeySpec masterKey, byte[] master, int label, int len) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        System.arraycopy(master, 16, iv, 0, 14);
        iv[7] ^= label;
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, masterKey, new IvParameterSpec(iv));
        return aes.doFinal(new byte[len]);
    }

    /** The 16-byte counter IV of RFC 3711 4.1.1 before the salt: SSRC at byte 4, index at 8. */
    public static ByteBuffer createIv(int ssrc, long index) {
        ByteBuffer iv = ByteBuffer.allocate(16);
        iv.putInt(4, ssrc);
        iv.putLong(8, index << 16);
        return iv;
    }

    /** Writes the tag of buf's first len bytes and packetIndex's rollover counter at buf[len]. */
    public final void authenticate(byte[] buf, int len) {
        mac.update(buf, 0, len);
        mac.update(ByteBuffer.allocate(4).putInt((int) (packetIndex >>> 16)).array());
        System.arraycopy(mac.doFinal(), 0, buf, len, tagLength);
    }

    /**
     * A received packet: its index guessed from the highest so far (RFC 3711 3.3.1), the tag
     * checked, the payload decrypted in place. Its length without the tag, or -1 when forged.
     */
    public final int unprotect(byte[] buf, int len) throws GeneralSecurityException {
        int seq = (buf[2] & 0xff) << 8 | buf[3] & 0xff, last = (int) (lastIndex & 0xffff);
        long roc = lastIndex < 0 ? 0 : lastIndex >>> 16;
        if (lastIndex >= 0 && last < 32768 && seq - last > 32768 && roc > 0) roc--;
        else if (lastIndex >= 0 && last >= 32768 && seq < last - 32768) roc++;
        packetIndex = roc << 16 | seq;
        len -= tagLength;
        if (len < 12) return -1;
        byte[] tag = Arrays.copyOfRange(buf, len, len + tagLength);
        authenticate(buf, len);
        if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(buf, len, len + tagLength))) return -1;
        int off = 12 + (buf[0] & 0x0f) * 4;
        if ((buf[0] & 0x10) != 0) off += 4 + ((buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff) * 4;
        cipher.process(ByteBuffer.wrap(buf, off, len - off), ByteBuffer.wrap(buf, off, len - off), createIv(ByteBuffer.wrap(buf).getInt(8), packetIndex));
        lastIndex = Math.max(lastIndex, packetIndex);
        return len;
    }
}
