/*
 * Labelled send and receive counts and byte totals, all starting at zero.
 */
package com.lanmelio.mizudroid.sipstack;

public final class TrafficStats
{
    public String label = "";
    public long sentCount = 0L;
    public long receivedCount = 0L;
    public long sentBytes = 0L;
    public long receivedBytes = 0L;
}
