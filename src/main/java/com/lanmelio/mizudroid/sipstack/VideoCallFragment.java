package com.lanmelio.mizudroid.sipstack;

/**
 * The WebRTC video call page. No page is available: calls to it do nothing.
 */
public final class VideoCallFragment {
    /** Runs a webphone_api function on the page; false when it did not run. */
    public final boolean callWebphoneFunction(String js) {
        return false;
    }
}
