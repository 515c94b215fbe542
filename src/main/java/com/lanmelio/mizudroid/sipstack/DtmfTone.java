package com.lanmelio.mizudroid.sipstack;

/**
 * The two frequencies of one DTMF digit (0-9, *, #, A-D); sampleIndex counts the generated
 * samples, -1 before the first.
 */
public final class DtmfTone {
    static final String DIGITS = "123A456B789C*0#D";
    static final int[] LOW = {697, 770, 852, 941};
    static final int[] HIGH = {1209, 1336, 1477, 1633};

    PhoneCore core;
    public int freqLow = 0;
    public int freqHigh = 0;
    public int sampleIndex = -1;

    public DtmfTone(PhoneCore core, String digit) {
        this.core = core;
        int i = digit.length() > 0 ? DIGITS.indexOf(Character.toUpperCase(digit.charAt(0))) : -1;
        if (i >= 0) {
            freqLow = LOW[i / 4];
            freqHigh = HIGH[i % 4];
        }
    }
}
