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

    /** Tells the peer (text: its number) that a chat is being typed: an RFC 3994 isComposing MESSAGE. */
    public final boolean checkIsComposing(int line, String text) {
        return engine.lineManager != null && engine.lineManager.sendMessage(text, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>",
            "application/im-iscomposing+xml", null);
    }

    public final String getCallSummary(int line) {
        return "";
    }
}
