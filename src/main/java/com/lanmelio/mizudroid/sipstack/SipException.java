/*
 * Checked throwable for SIP stack errors, carrying an optional detail message.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SipException extends Throwable {

    public SipException() {
        super();
    }

    public SipException(String detailMessage) {
        super(detailMessage);
    }

}
