/*
 * Locks output to one stream by soloing it through the AudioManager given to setup, which must run
 * before acquire or release. The active flag makes each call do nothing when already in that
 * state, and release un-solos the stream that acquire saved.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

/**
 * Audio solo stream control. Locks all audio to a single stream.
 */

public final class SoloStreamAudioController extends AudioController {
    private AudioManager audioManager;
    private boolean enabled = false;
    private boolean active = false;
    int streamType = 0;
    PhoneCore client = null;

    /** Release focus. */
    @Override
    public final void release() {
        if (active) {
            audioManager.setStreamSolo(streamType, false);
            active = false;
        }
    }

    /** Acquire focus. */
    @Override
    public final void acquire(int streamType) {
        if (!active) {
            this.streamType = streamType;
            audioManager.setStreamSolo(this.streamType, true);
            active = true;
        }
    }

    @Override
    public final void setup(PhoneCore client, AudioManager audioManager) {
        this.client = client;
        this.audioManager = audioManager;
    }
}
