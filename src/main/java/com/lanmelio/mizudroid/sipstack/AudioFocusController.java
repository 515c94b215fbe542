/*
 * Takes and gives back audio focus for a call through the AudioManager passed to setup, which must
 * run before acquire or release. acquire registers the media button receiver, solos the chosen
 * stream and requests transient focus, then sets focusHeld. release undoes the same three steps in
 * that order and clears the flag, so a repeated call to either does nothing. Each platform call
 * has its own try block, so one failure does not stop the others.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Audio focus controller.
 */

@TargetApi(8)
public final class AudioFocusController extends AudioController {
    private AudioManager audioManager;
    private ComponentName receiver;
    private boolean focusHeld = false;
    PhoneCore client = null;
    int streamType = 0;

    /**
     * Only logs focus changes through client when it is set; it does not pause or resume audio.
     * The same instance goes to both request and abandon so the platform can match them.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            try {
                if (client != null) {
                    client.log(5, "EVENT, Focus changed", false);
                }
            } catch (Exception ex) {
            }
        }
    };

    /** Release focus. */
    @Override
    public final void release() {
        if (focusHeld) {
            try {
                audioManager.unregisterMediaButtonEventReceiver(receiver);
            } catch (Exception ex) {
            }

            try {
                audioManager.setStreamSolo(streamType, false);
            } catch (Exception ex) {
            }

            try {
                audioManager.abandonAudioFocus(focusListener);
            } catch (Exception ex) {
            }

            try {
                focusHeld = false;
            } catch (Exception ex) {
            }
        }
    }

    /** Acquire focus. */
    @Override
    public final void acquire(int streamType) {
        if (!focusHeld) {
            if (client != null) {
                client.log(5, "EVENT,set audio focus 8", false);
            }
            try {
                audioManager.registerMediaButtonEventReceiver(receiver);
            } catch (Exception ex) {
            }

            try {
                // Stored before soloing, so release un-solos the same stream even if setStreamSolo
                // throws.
                this.streamType = streamType;
                audioManager.setStreamSolo(streamType, true);
            } catch (Exception ex) {
            }

            try {
                audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            } catch (Exception ex) {
            }

            // Set even when the platform calls above failed, so a later acquire does nothing until
            // release runs.
            focusHeld = true;
        }
    }

    @Override
    public final void setup(PhoneCore client, AudioManager audioManager) {
        this.client = client;
        this.audioManager = audioManager;
    }
}
