package com.lanmelio.mizudroid.sipstack;

/**
 * Watches a line's media flow. The media issue fills it in.
 */
public final class MediaMonitor {
    int state = 0;

    public final void resetState(int reason) {
        state = 0;
    }
}
