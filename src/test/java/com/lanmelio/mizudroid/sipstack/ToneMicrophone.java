package com.lanmelio.mizudroid.sipstack;

import org.robolectric.shadows.ShadowAudioRecord;

/** The microphone of the call tests: a 440 Hz tone at 8 kHz, delivered in real time. */
public final class ToneMicrophone {
    private ToneMicrophone() {
    }

    public static void install() {
        install(Integer.MAX_VALUE);
    }

    /** The tone for its first loud samples, then a tenth as loud (the speaker went quiet). */
    public static void install(final int loud) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t = 0;

            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                for (int i = 0; i + 1 < n; i += 2, t++) PcmUtil.putShort((short) ((t < loud ? 8000 : 800) * Math.sin(t * 2 * Math.PI * 440 / 8000)), b, off + i);
                PhoneCore.sleepMs(n / 16);
                return n;
            }
        });
    }
}
