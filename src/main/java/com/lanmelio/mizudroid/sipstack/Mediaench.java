package com.lanmelio.mizudroid.sipstack;

/**
 * The vendor's native media/UPnP helper. Not available: it stays in state 0 (never loaded), so
 * NatCheckThread reports the UPnP step as failed.
 */
public final class Mediaench {
    public static int upnpResult = 0;
    PhoneCore owner;
    public int state = 0;

    public Mediaench(PhoneCore owner, int mode, boolean nat) {
        this.owner = owner;
    }
}
