package com.lanmelio.mizudroid.sipstack;

/**
 * A named interval timer: check() is true once timeoutMs have passed since creation or the last
 * reset().
 */
public final class TimeoutTimer {
    PhoneCore core;
    long timeoutMs;
    String name;
    long startTime = PhoneCore.now();

    public TimeoutTimer(PhoneCore core, long timeoutMs, String name) {
        this.core = core;
        this.timeoutMs = timeoutMs;
        this.name = name;
    }

    public final boolean check() {
        return PhoneCore.now() - startTime >= timeoutMs;
    }

    public final void reset() {
        startTime = PhoneCore.now();
    }
}
