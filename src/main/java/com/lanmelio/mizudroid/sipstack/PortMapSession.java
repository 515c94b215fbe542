/*
 * Holds the state of one client's port-mapping session: up to six PortMapper references, the
 * client's address and user agent, and a set of millisecond timestamps read from PhoneCore.now().
 * isActive, isStale and isResponding each judge the session only by comparing those timestamps
 * against fixed windows or timeoutMs. destroy marks the session dead, shuts down every mapping
 * that is set and clears the references.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PortMapSession {
    public String userAgent = "";
    public int status = 0;

    PortMapper primaryMapping = null;
    PortMapper secondaryMapping = null;
    PortMapper tertiaryMapping = null;
    PortMapper ackMapping = null;
    PortMapper refreshMapping = null;
    PortMapper keepAliveMapping = null;

    public String clientHost = "";
    public int clientPort = 0;
    public int state = 0;
    public int phase = 0;
    public int mode = 0;
    long firstSeen = 0;
    long lastSent = 0;
    long lastReceived = 0;
    public long lastActivity = 0;
    public long lastRequest = 0;
    public long lastRequestSent = 0;
    public long lastAck = 0;
    public long lastResponse = 0;
    public long startTime = 0;

    PhoneCore agent = null;
    long timeoutMs = 130000;
    boolean closed = false;
    boolean destroyed = false;
    CallLine transport = null;
    public long byteCount = 0;
    public long packetCount = 0;

    public PortMapSession(PhoneCore _agent)
    {
        startTime = PhoneCore.now();
        agent = _agent;
        // timeoutMs stays at least 130000 and becomes the agent's timeout plus 10000 when that is
        // larger; for example, an agent timeout of 150000 gives 160000. The agent must not be
        // null.
        if ((agent.getTimeoutMs()+10000)>timeoutMs) {timeoutMs = agent.getTimeoutMs()+10000;}
    }

    final String describe()
    {
        return "client: " + clientHost + ":" +PhoneCore.intName(clientPort) + " " + userAgent + " " +  PhoneCore.longToStr((PhoneCore.now()-lastActivity)/1000);
    }

    final boolean isActive()
    {
        if (destroyed) {return false;}
        if (closed) {return false;}
        // A timestamp of zero means never set, so it is skipped. startTime is set in the
        // constructor, so a new session counts as active for timeoutMs after creation.
        if (lastActivity!=0 && (PhoneCore.now()-lastActivity)<timeoutMs) {return true;}
        if (lastRequest!=0 && (PhoneCore.now()-lastRequest)<timeoutMs) {return true;}
        if (lastResponse!=0 && (PhoneCore.now()-lastResponse)<timeoutMs) {return true;}
        if (startTime!=0 && (PhoneCore.now()-startTime)<timeoutMs) {return true;}
        return false;
    }

    final boolean isStale()
    {
        if (lastRequestSent==0) {return false;}
        if (destroyed) {return false;}
        // Once an ack at or after the last sent request exists, the session is stale only if a
        // later response arrived within the last 5 seconds.
        if (lastAck!=0 && lastAck>=lastRequestSent)
        {
            return (lastResponse!=0 && lastResponse>lastAck && (PhoneCore.now()-lastResponse)<5000);
        }
        // With no such ack, a request sent within 120 seconds is enough; for example, one sent 30
        // seconds ago returns true.
        if ((PhoneCore.now()-lastRequestSent)<120000) {return true;}
        if (lastResponse!=0 && (PhoneCore.now()-lastResponse)<120000) {return true;}
        if (lastRequest!=0 && (PhoneCore.now()-lastRequest)<60000) {return true;}
        return false;
    }

    final boolean isResponding()
    {
        if (primaryMapping==null) {return false;}
        if (!isStale()) {return false;}
        return (lastResponse!=0 && (PhoneCore.now()-lastResponse)<5000);
    }

    final void destroy()
    {
        try
        {
            // Set first so that isActive and isStale return false even if a shutdown throws. A
            // throw is logged at level 3 and skips the remaining shutdowns and resets.
            destroyed = true;
            if (primaryMapping!=null) {primaryMapping.shutdown();}
            if (secondaryMapping!=null) {secondaryMapping.shutdown();}
            if (tertiaryMapping!=null) {tertiaryMapping.shutdown();}
            if (ackMapping!=null) {ackMapping.shutdown();}
            if (refreshMapping!=null) {refreshMapping.shutdown();}
            if (keepAliveMapping!=null) {keepAliveMapping.shutdown();}

            primaryMapping = null;
            secondaryMapping = null;
            tertiaryMapping = null;
            ackMapping = null;
            refreshMapping = null;
            keepAliveMapping = null;
        }
        catch (Throwable ex)
        {
            agent.log(3,"portmap.Destroy",ex);
        }
    }

}
