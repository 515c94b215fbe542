package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

/**
 * Controller for audio in the android system.
 */

public abstract class AudioController {
    /**
     * Shared controller instance; implementations keep state between acquire and release.
     */
    static AudioController instance;

    /** Release focus. */
    public abstract void release();

    /** Acquire focus. */
    public abstract void acquire(int streamType);

    /**
     * Must be called before acquire or release; implementations keep both references.
     */
    public abstract void setup(PhoneCore client, AudioManager audioManager);

    protected AudioController() {
    }
}
