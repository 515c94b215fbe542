package com.lanmelio.mizudroid.sipstack;

/**
 * Helpers for the app's screens over the engine: isComposing and call summaries. The chat and
 * call issues fill them in.
 */
public final class GUtility {
    PhoneApi engine;

    public GUtility(PhoneApi engine) {
        this.engine = engine;
    }

    public final boolean checkIsComposing(int line, String text) {
        return false;
    }

    public final String getCallSummary(int line) {
        return "";
    }
}
