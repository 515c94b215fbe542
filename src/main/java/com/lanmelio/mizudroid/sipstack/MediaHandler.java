package com.lanmelio.mizudroid.sipstack;

/**
 * Starts the media of a call (AsyncTaskThread task 17). The media issue fills it in.
 */
public final class MediaHandler {
    /** 0: nothing started. */
    public final int startMedia(int type, String request) {
        return 0;
    }
}
