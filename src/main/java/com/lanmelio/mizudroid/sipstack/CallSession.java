/*
 * Plain holder for one call's ids, media handler and text fields; ids start at -1, active at true,
 * and createdAt is stamped when the object is built.
 */
package com.lanmelio.mizudroid.sipstack;

public final class CallSession
{
    public int primaryId = -1;
    public int secondaryId = -1;
    public boolean active = true;
    public MediaHandler media = null;
    public String callId = "";
    public String tag = "";
    public String contact = "";
    public String remoteSdp = "";
    public String info = "";
    public long createdAt = 0L;

    CallSession()
    {
        this.createdAt = PhoneCore.now();
    }
}
