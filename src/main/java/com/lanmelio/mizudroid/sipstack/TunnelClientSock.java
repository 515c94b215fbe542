package com.lanmelio.mizudroid.sipstack;

/**
 * One connection of the vendor's tunnel. Not used with standard SIP.
 */
public final class TunnelClientSock {
}
