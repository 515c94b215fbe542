package com.lanmelio.mizudroid.sipstack;

/**
 * Software echo canceller of a line. None is built in: init fails, so AudioRecorder marks AEC
 * failed and relies on the device's own (aecNative).
 */
public final class AEC {
    CallLine endpoint;
    String name;
    public boolean ready = false;
    public float sampleRate = 8000.0F;

    public AEC(CallLine endpoint, String name) {
        this.endpoint = endpoint;
        this.name = name;
    }

    /** 0 or less: no AEC. */
    public final int init(int mode, int level, int noiseReduction, int aecMode, int vadLevel, float volume, int rate, int frameBytes) {
        return 0;
    }

    public final void start() {
        ready = true;
    }

    public final int process(byte[] pcm, int len) {
        return len;
    }

    public final void close() {
        ready = false;
    }
}
