/*
 * Runs one NAT probe on a background thread for its PhoneCore owner. It binds an even local UDP
 * port, may wait for Mediaench to initialise, then sends a short probe to one or two servers and
 * reads back the public address and port they report. Replies are compared with each other and
 * with the owner's known public address, and the outcome is written straight into owner fields
 * such as stunAddress, publicIp, publicPort and natMatch. terminate may be called from another
 * thread; it sets stopped and closes the socket, and the run loop polls stopped. When run ends,
 * the owner's natcheckStartTime is set to 1 and natChecker is cleared.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class NatCheckThread extends Thread
{
    InetAddress address = null;
    PhoneCore owner  = null;
    /**
     * Set by terminate and checked by run between blocking steps; once true, the bind loop and the
     * probe loop stop at their next check.
     */
    boolean stopped = false;
    /**
     * Kept in a field so terminate can close it; closing makes a blocked receive throw, which run
     * treats as no packet before it sees stopped.
     */
    DatagramSocket socket = null;
    /**
     * When true, run does not wait for Mediaench to load before probing.
     */
    boolean mediaenchDisabled = false;


    public NatCheckThread(PhoneCore inowner) {
        setName("Natcheck");
        owner = inowner;
    }


    private void log(int level,String msg)
    {
        // Levels 0 and 1 are always written when there is an owner; higher levels only when they
        // do not exceed owner.logLevel, so level 5 is dropped when logLevel is 3.
        if (owner!=null && (level<=1 || level<=owner.logLevel) ) {
            msg = msg + " [stun natcheck]";
            owner.writeLog(level,msg, false);
        }
    }



    /**
     * Can be called more than once; a later call finds socket null and only sets stopped again.
     * Errors from close are swallowed.
     */
    public final void terminate() {
        try {
            stopped = true;

            if (socket!=null) {
                log(5,"EVENT,udp nat terminated");
                try {socket.close();}catch(Throwable e ){}
                socket = null;

            }
        } catch (Throwable e) {};
    	
    }
    
    
    
    @Override
	public final void run() {
        // ok starts true and becomes false only when probing begins, so a failed bind does not set
        // natcheckFailed.
        boolean ok = true;
        // stage records how far run got and appears in the exception logs, so an error while
        // resolving the relay host is logged as 'udp nat in (1403)'.
        int stage = 0;

        // If any setup step throws, run returns at once without touching natcheckFailed,
        // natcheckStartTime or natChecker.
        try {
            owner.setThreadName("natcheck");
            AppUtil.init();
            if (owner!=null) {
                owner.natcheckStartTime = PhoneCore.now();
            }
        } catch (Throwable e) {
            return;
        }

        try {
            socket = null;

            try
            {
                // Labelled block so a failed bind can jump past the probe loop and leave
                // natcheckState at 3 instead of 2.
                natcheck:
                {
                    stage = 1;
                    // natcheckState is 1 while the check runs, 3 when no port could be bound and 2
                    // when the probe loop was left normally.
                    owner.natcheckState  = 1;

                    // pick the local port to probe from
                    int mport;
                    // portSource only labels, in the bind log as 'byf', which rule picked the
                    // port; a primaryPort of 5060 gives source 2.
                    int portSource;
                    if (owner.natPortRandom) {
                        mport = owner.getRandomPort(10000,20000);
                        portSource = 1;
                    }
                    else if (owner.primaryPort>70 && owner.primaryPort!=16100 ) {
                        mport = owner.primaryPort;
                        portSource = 2;
                    }
                    else if (owner.savedNatPort>70) {
                        mport = owner.savedNatPort;
                        portSource = 3;
                    }
                    else if (owner.lastNatPort>1024) {
                        mport = owner.lastNatPort;
                        portSource = 4;
                    }
                    else if (owner.primaryPort>0 && owner.primaryPort!=16100) {
                        mport = owner.primaryPort;
                        portSource = 5;
                    }
                    else if (owner.savedNatPort>0) {
                        mport = owner.savedNatPort;
                        portSource = 6;
                    }
                    else if (owner.detectedLocalPort>0) {
                        mport = owner.detectedLocalPort;
                        portSource = 7;
                    }
                    else if (owner.publicPort>0) {
                        mport = owner.publicPort;
                        portSource = 8;
                    }
                    else if (owner.widePortRange || PhoneCore.widePortRangeDefault) {
                        mport = owner.getRandomPort(10000,63000);
                        portSource = 9;
                        if (mport%2!=0)
                            mport++;
                    }
                    else {
                        mport = owner.getRandomPort(10000,20000);
                        portSource = 10;
                        if (mport%2!=0)
                            mport++;
                    }

                    stage = 2;
                    // Every source is rounded up to an even port, so a savedNatPort of 5061
                    // becomes 5062, and the bind loop keeps that parity.
                    if (mport%2!=0)
                        mport++;

                    boolean bindok = false;
                    // Tries at most 15 even ports from mport upward (mport, mport+2, up to
                    // mport+28), and the first one that binds is kept in mport. With mport 16000
                    // and ports 16000 and 16002 busy, 16004 is used.
                    for (int idx=mport;idx<mport+30;idx+=2) {
                        try
                        {
                            socket = new DatagramSocket(idx);
                            log(3,"EVENT,udp nat bind to port "+PhoneCore.intToStr(idx)+" (byf: "+PhoneCore.intToStr(portSource)+")");
                            mport = idx;
                            bindok = true;
                            break;
                        } catch(Throwable e) {
                            owner.log(3,"udp nat bind",e);
                        }

                        // A terminate during binding ends the attempts, which leaves bindok false
                        // if nothing has been bound yet.
                        if (stopped) break;
                    }

                    // A bind failure leaves ok true, so natcheckFailed is not set; the result is
                    // reported as natcheckState 3.
                    if (bindok==false) {
                        socket=null;
                        owner.natcheckState = 3;
                        break natcheck;
                    }

                    // lastNatPort lets the next check reuse this port as source 4 when the sources
                    // ranked above it are unset.
                    owner.natLocalPort = mport;
                    owner.lastNatPort = mport;

                    try
                    {
                        stage = 4;
                        // Runs only when Mediaench is enabled and usable. Any exception in this
                        // block is logged with its stage, and probing continues without Mediaench.
                        if (PhoneCore.mediaenchMode>0 && owner.canUseMediaench()) {  //init mediaench nat
                            stage = 5;
                            long t = PhoneCore.now();

                            if (owner.mediaench==null)
                            {
                                owner.mediaench = new Mediaench(owner, 0, true);
                            }

                            // The persisted fail count is raised by one per run that does not
                            // reach state 5, up to 7, and is reset to 0 on success.
                            int failcount = owner.getIntSetting("stat_mediaenchfailcount", 0);

                            // no waiting for mediaench after too many failures
                            if (failcount>=17) {
                                owner.mediaenchWaitTime = 0;
                            }

                            boolean waitok = true;
                            // The wait happens only with a positive wait time, Mediaench not
                            // disabled and fewer than 4 recorded failures. It polls every 100 ms
                            // and stops at state 2 or when the time is used up, so a wait time of
                            // 3000 gives at most 30 polls.
                            if (owner.mediaenchWaitTime>0 && !mediaenchDisabled && failcount<4)
                            {
                                stage = 6;
                                for (int idx=0;idx<owner.mediaenchWaitTime/100;idx++)
                                {
                                    if (  (PhoneCore.now() - t) > owner.mediaenchWaitTime)
                                        break;
                                    if (owner.mediaench.state>= 2)
                                        break;
                                    // The wait message is logged once, on the first poll that
                                    // actually waits.
                                    if (waitok)
                                    {
                                        log(4,"EVENT,waiting for mediaench to load and init");
                                        waitok = false;
                                    }
                                    PhoneCore.sleepMs(100);
                                }
                            }

                            stage = 7;
                            // Success needs state 5 or above, while the wait ends at state 2, so a
                            // Mediaench that is still below 5 here is counted as a failure.
                            if (owner.mediaench.state >= 5) {
                                log(4,"EVENT,mediaench upnp ok "+PhoneCore.intToStr(owner.mediaench.state)+" "+PhoneCore.intToStr(Mediaench.upnpResult));
                                if (failcount>0) {
                                    owner.setIntSetting("stat_mediaenchfailcount", 0);
                                }
                            }
                            else {
                                log(4, "EVENT,mediaench upnp fail " + PhoneCore.intToStr(owner.mediaench.state) + " " + PhoneCore.intToStr(Mediaench.upnpResult));
                                if (failcount<7) {
                                    owner.setIntSetting("stat_mediaenchfailcount", failcount+1);
                                }
                            }
                        }

                    } catch (Throwable e) {owner.log(2,"upnp nat inin ("+PhoneCore.intToStr(stage)+")",e);}

                    stage = 8;
                    // The same probe payload goes to every server. rxbytes is larger than the
                    // 1550-byte limit applied to replies, so oversized replies can be detected.
                    byte[] data = PhoneCore.strToBytes("GG2");
                    byte rxbytes[] = new byte[1600];

                    // t marks the start of probing; the loop gives up 10 seconds after it, or
                    // after 5 seconds when it sees empty packets.
                    long t = PhoneCore.now();
                    // A receive that times out leaves no packet to process, and the next retry
                    // sends the probes again.
                    socket.setSoTimeout(1200);

                    // server holds the IP of the server whose answer became the reference, and
                    // firstStunServerAddr holds the public ip:port that answer reported. Both stay
                    // empty until then and are used to tell a confirming second answer from a
                    // repeat.
                    String server = "";
                    String firstStunServerAddr = "";

                    // Without a configured natServer, "mnt." plus serverDomain is resolved, and the
                    // fallback address from the settings is used if that does not give a valid IP.
                    String natFallback = owner.gate("natserverfallback", "");
                    String relayFallback = owner.gate("natrelayfallback", "");
                    if (owner.natServer.length()<=0) {
                        owner.natServer = owner.resolveHost("mnt."+owner.serverDomain, 0, true);
                        if (owner.isValidIp(owner.natServer)==false)
                            owner.natServer = natFallback;
                    }

                    // From here ok becomes true only when a packet from a queried server is
                    // processed, so five silent rounds leave it false and mark natcheckFailed.
                    ok = false;

                    // Gains one or two entries per round, duplicates included; only membership
                    // matters, for the sender filter below.
                    List<InetAddress> queriedServers = new ArrayList<InetAddress>();

                    // At most five rounds. Each round sends probes and then reads one reply,
                    // waiting up to 1.2 s, and a round with no target to send to ends the loop.
                    for (int retry = 0; retry <5; retry++) {
                        stage = 10;
                        if (stopped)
                            break;

                        // When stunServer is configured, only the configured servers are probed
                        // (ports 44446 and 44447), and natServer and the relay are not used.
                        if (PhoneCore.stunServer.length()>1) {
                            stage = 11;
                            InetAddress stun1addr = InetAddress.getByName(PhoneCore.stunServer);
                            queriedServers.add(stun1addr);
                            socket.send(new DatagramPacket(data, data.length, stun1addr, 44446));
                            stage = 12;
                            if (PhoneCore.stunServer2.length()>1) {
                                InetAddress stun2addr = InetAddress.getByName(PhoneCore.stunServer2);
                                queriedServers.add(stun2addr);
                                socket.send(new DatagramPacket(data, data.length, stun2addr, 44447));
                            }
                            stage = 13;
                        }
                        else
                        {
                            stage = 14;
                            // Resolved again each round, and an invalid result falls back to
                            // natserverfallback.
                            String natAddr = owner.resolveHost(owner.natServer, 0, true);
                            if (stopped) break;
                            stage = 1401;
                            if (owner.isValidIp(natAddr)==false)
                                natAddr = natFallback;

                            boolean sendok = false;

                            stage = 1402;
                            // Once the reference answer came from an address equal to the
                            // natServer string, the primary server is no longer probed on 44446.
                            if (server.equals(owner.natServer) == false) {
                                stage = 1408;
                                InetAddress srvaddr = InetAddress.getByName(natAddr);
                                stage = 1409;
                                if (srvaddr==null)
                                    stage = 1423;
                                queriedServers.add(srvaddr);
                                socket.send(new DatagramPacket(data, data.length, srvaddr, 44446));
                                sendok = true;
                            }

                            stage = 1403;
                            // The relay host comes from the natrelay setting and falls back to
                            // natrelayfallback when it does not resolve to a valid IP.
                            String replhost = owner.resolveHost(owner.gate("natrelay", ""), 0, true);
                            if (stopped) break;
                            stage = 1404;
                            if (owner.isValidIp(replhost)==false)
                                replhost = relayFallback;

                            // The relay is probed on 44447 unless it already answered first. In
                            // that case, from the third round on, the primary address is probed on
                            // 44447 instead, unless `server` equals the NAT server fallback.
                            if (server.equals(relayFallback)==false) {
                                stage = 1406;
                                InetAddress srvaddr = InetAddress.getByName(replhost);
                                stage = 1410;
                                if (srvaddr==null)
                                    stage = 1421;
                                queriedServers.add(srvaddr);
                                socket.send(new DatagramPacket(data, data.length, srvaddr, 44447));
                                sendok = true;
                            }
                            else if (retry>1 && server.equals(natFallback)==false) {
                                stage = 1407;
                                InetAddress srvaddr = InetAddress.getByName(natAddr);
                                stage = 1411;
                                if (srvaddr==null)
                                    stage = 1422;
                                queriedServers.add(srvaddr);
                                socket.send(new DatagramPacket(data, data.length, srvaddr, 44447));
                                sendok = true;
                            }

                            stage = 15;
                            // Happens when both the primary server and the relay are skipped, for
                            // example in round 0 or 1 when the reference answer came from the
                            // relay fallback and that address also equals natServer.
                            if (sendok==false)
                                break;
                        }

                        if (stopped)
                            break;

                        DatagramPacket packet = null;
                        try {
                            stage = 16;
                            packet = new DatagramPacket(rxbytes,rxbytes.length);
                            stage = 16;
                            // Any receive error, including the 1200 ms timeout and the close done
                            // by terminate, becomes a null packet.
                            socket.receive(packet);
                        } catch(Throwable e) {packet = null;}

                        if (stopped) break;

                        // owner.stopNatcheck lets the owner end the check without terminate; the
                        // 10 s cap is counted from t.
                        if (owner.stopNatcheck || (PhoneCore.now()-t)>10000)
                            break;

                        if (packet!=null) {
                            stage = 17;
                            // Any non-empty datagram, even one dropped by the checks below,
                            // updates lastReceiveTime and clears receiveErrorCount.
                            if (packet.getLength()>0) {
                                owner.lastReceiveTime = PhoneCore.now();
                                owner.receiveErrorCount = 0;
                            }

                            // Replies over 1550 bytes are ignored, which costs a round.
                            if (packet.getLength()>1550) {
                                if (stopped) break;
                                continue;
                            }

                            // An empty datagram is skipped after a 1 ms pause, unless 5 s have
                            // passed since t, which ends the loop.
                            if (packet.getLength()<=0) {
                                if ((PhoneCore.now()-t)>5000)
                                    break;
                                PhoneCore.sleepMs(1);
                                continue;
                            }

                            // only answers from the servers queried above are processed
                            if (packet.getAddress()==null || !queriedServers.contains(packet.getAddress())) {
                                if (stopped) break;
                                continue;
                            }

                            stage = 18;
                            String rxmsg = "";
                            int rport = 0;

                            // natAddr here is the responder's IP, not the address resolved in the
                            // send step.
                            String natAddr = owner.ipToStr(packet.getAddress());

                            rxmsg = PhoneCore.bytesToStr(packet.getData(),0,packet.getLength());
                            rport = packet.getPort();

                            stage = 19;
                            // The reply text must contain ' is <ip>:<port>;', optionally followed
                            // by ';k1= <key>;k2='. For '... is <ip>:40012;', ipaddr is '<ip>' and
                            // port is '40012'. A reply with no ':' or ';' after ' is ' throws, and
                            // the outer catch then ends the whole check.
                            int ptr = rxmsg.indexOf(" is ");
                            if (ptr>0) {
                                ptr = ptr + 4;
                                stage = 20;
                                String foo = rxmsg.substring(ptr);
                                String ipaddr = foo.substring(0, foo.indexOf(':'));
                                String port = foo.substring(foo.indexOf(':') + 1, foo.indexOf(';'));

                                stage = 21;
                                // The optional key text between ';k1= ' and ';k2=' is decoded by
                                // the owner and must read year-week. Only year 2018..2069 with
                                // week 0..13 is stored. A missing '-' throws inside the try and is
                                // ignored, and a non-numeric week becomes 99 and is rejected.
                                int keyptr = foo.indexOf(";k1= ");
                                if (keyptr>0) {
                                    keyptr = keyptr + 5;
                                    try {

                                    foo = foo.substring(keyptr, foo.indexOf(";k2="));
                                    foo = owner.decodeKey(foo);

                                    int year = PhoneCore.toInt(foo.substring(0,foo.indexOf('-')),0);
                                    int week = PhoneCore.toInt(foo.substring(foo.indexOf('-')+1),99);

                                    if (year>2017 && year<2070 && week>=0 && week<14)
                                    {
                                        owner.keyYear = year;
                                        owner.keyWeek = week;
                                        // keyCheckTime is set owner.random(5,186) seconds ahead of
                                        // now.
                                        owner.keyCheckTime = PhoneCore.now() + owner.random(5,186)*1000;
                                    }

                                    } catch(Throwable e ) {}
                                }

                                stage = 22;
                                // The resolved address must pass the checks below, so an answer
                                // with an address starting with '0', with loopback or with an
                                // invalid IP is discarded, though ok is still set.
                                String nat = owner.resolveHost(ipaddr, 10, false);
                                int nport = PhoneCore.toInt(port,0);

                                stage = 23;
                                if (nport>0 && nat.length()>3 && nat.charAt(0)!='0' && !nat.equals("127.0.0.1") && !nat.equals("0.0.0.0") && owner.isValidIp(nat)) {

                                    stage = 24;
                                    // stunAddress and stunPort take every valid answer, even one
                                    // that is judged unstable later.
                                    owner.stunAddress = nat;
                                    owner.stunPort = nport;

                                    owner.addKnownAddress(nat);

                                    // stunLogLevel 6 adds the responder IP to the log line, while
                                    // level 5 logs only the responder port.
                                    if (owner.stunLogLevel>=6)
                                        log(6,"EVENT,stun answer received for local: "+owner.getLocalIp(true,false)+":"+PhoneCore.intToStr(mport)+" as extern: "+nat+":"+PhoneCore.intToStr(nport)+" from server: "+natAddr+":"+PhoneCore.intToStr(rport));
                                    else if (owner.stunLogLevel>=5)
                                        log(5,"EVENT,stun answer received for local: "+owner.getLocalIp(true,false)+":"+PhoneCore.intToStr(mport)+" as extern: "+nat+":"+PhoneCore.intToStr(nport)+" from server port: "+PhoneCore.intToStr(rport));

                                        stage = 25;
                                        // A positive natDetectMode compares answers across
                                        // servers; 0 or below settles on the first valid answer in
                                        // the else branch.
                                        if (PhoneCore.natDetectMode>0)
                                        {
                                            // Modes 2 and 4 and above accept a changed port. In
                                            // modes 1 and 3 the public port must equal the bound
                                            // port; otherwise the NAT is reported as not
                                            // symmetric, natMatch becomes 0 and the check ends.
                                            if (PhoneCore.natDetectMode==2 || PhoneCore.natDetectMode>=4 || nport==mport)
                                            {stage = 26;
                                                // The answer repeats the already known public
                                                // ip:port. natMatch becomes 2 when a different
                                                // server has already reported the same ip:port and
                                                // either the port is kept or the mode is 2; it also
                                                // becomes 2 in mode 3 when the port is kept; mode 4
                                                // and above gives 1. The loop then goes on and
                                                // records this answer below.
                                                if (nport==owner.publicPort && nat.equalsIgnoreCase(owner.publicIp))
                                                {
                                                    if (nport==mport && server.length()>0 && !server.equals(natAddr) && firstStunServerAddr.equals(nat+":"+PhoneCore.intToStr(nport)) )
                                                        owner.natMatch = 2;
                                                    else if (PhoneCore.natDetectMode==2 && server.length()>0 && !server.equals(natAddr) && firstStunServerAddr.equals(nat+":"+PhoneCore.intToStr(nport)) )
                                                        owner.natMatch = 2;
                                                    else if (PhoneCore.natDetectMode==3 && nport==mport )
                                                        owner.natMatch = 2;
                                                    else if (PhoneCore.natDetectMode>=4 )
                                                        owner.natMatch = 1;

                                                    log(3,"EVENT,stun addr is same as already changed addr: "+owner.publicIp+":"+PhoneCore.intToStr(owner.publicPort)+" match: "+PhoneCore.intToStr(owner.natMatch));
                                                }
                                                else if (PhoneCore.natDetectMode>=3 || (server.length()>0 && !server.equals(natAddr) && firstStunServerAddr.equals(nat+":"+PhoneCore.intToStr(nport)) ))
                                                {stage = 27;
                                                    // Values already set are kept. A publicIp shorter
                                                    // than 4 characters or a publicPort below 4 counts
                                                    // as unset and is replaced; the port is replaced
                                                    // only in mode 2, in mode 4 and above, or when the
                                                    // bound port is primaryPort.
                                                    if (owner.publicIp.length()<4) {
                                                        owner.natPublicIp = nat;
                                                        owner.publicIp = nat;
                                                    }
                                                    if (owner.publicPort<4 && (PhoneCore.natDetectMode==2 || PhoneCore.natDetectMode>=4  || mport==owner.primaryPort ) ) {
                                                        owner.natPublicPort = nport;
                                                        owner.publicPort = nport;
                                                    }
                                                    // natMatch 1 means the public IP agrees. It rises to
                                                    // 2 only when a different server confirmed the same
                                                    // ip:port and the port is kept or equals publicPort.
                                                    if (nat.equalsIgnoreCase(owner.publicIp)) {
                                                        owner.natMatch = (nport==mport || owner.publicPort==nport) ? 1 : 1;
                                                        if ( (nport==mport || (owner.publicPort==nport  && server.length()>0 && !server.equals(natAddr) && firstStunServerAddr.equals(nat+":"+PhoneCore.intToStr(nport)) ) ) && server.length()>0 && !server.equals(natAddr) && firstStunServerAddr.equals(nat+":"+PhoneCore.intToStr(nport)) ) {
                                                            owner.natMatch = 2;
                                                        }
                                                    }

                                                    // The bound port is kept for the next check as
                                                    // source 7, except when ports are chosen at random.
                                                    if (owner.natPortRandom==false)
                                                        owner.detectedLocalPort = mport;

                                                    stage = 28;
                                                    owner.addKnownAddress(nat);
                                                    owner.addKnownAddress(nat+":"+PhoneCore.intToStr(nport));

                                                    log(3,"EVENT,udp nat detected public: "+nat+":"+PhoneCore.intToStr(nport)+" match: "+PhoneCore.intToStr(owner.natMatch)+" private: "+owner.getLocalIp(true,false)+":"+PhoneCore.intToStr(mport)+" public: "+owner.publicIp+":"+PhoneCore.intToStr(owner.publicPort));
                                                    ok = true;
                                                    break;
                                                }
                                                else {

                                                    if (PhoneCore.natDetectMode>=4) {
                                                        stage = 29;
                                                        if (owner.publicIp.length()<4) {
                                                            owner.natPublicIp = nat;
                                                            owner.publicIp = nat;

                                                            owner.addKnownAddress(nat);
                                                        }
                                                        if (PhoneCore.natDetectMode>=5 && owner.publicPort<4) {
                                                            owner.natPublicPort = nport;
                                                            owner.publicPort = nport;
                                                        }
                                                        if (nat.equalsIgnoreCase(owner.publicIp)) {
                                                            owner.natMatch = 1;
                                                        }
                                                    }
                                                    else if (firstStunServerAddr.length()>0 && !firstStunServerAddr.equals(nat+":"+PhoneCore.intToStr(nport)) )
                                                    {
                                                        stage = 30;
                                                        log(3,"EVENT,udp nat not stable. local: "+owner.getLocalIp(true,false)+":"+PhoneCore.intToStr(mport)+" public: "+nat+":"+PhoneCore.intToStr(nport)+" oldchanged: "+owner.publicIp+":"+PhoneCore.intToStr(owner.publicPort));
                                                        owner.natMatch = 0;

                                                        if (PhoneCore.natAutoMode==1)
                                                            PhoneCore.natAutoMode=0;

                                                        ok = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                log(3,"EVENT,udp nat not simmetric. local: "+owner.getLocalIp(true,false)+":"+PhoneCore.intToStr(mport)+" public: "+nat+":"+PhoneCore.intToStr(nport)+" oldchanged: "+owner.publicIp+":"+PhoneCore.intToStr(owner.publicPort));
                                                owner.natMatch = 0;

                                                if (PhoneCore.natAutoMode==1)
                                                    PhoneCore.natAutoMode=0;

                                                stage = 25;
                                                ok = true;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            // The first valid answer ends the check. A changed
                                            // port sets natMatch 0 and turns natAutoMode 1 off,
                                            // while a kept port leaves natMatch as it was.
                                            if (nport!=mport)
                                            {
                                                log(3,"EVENT,udp nat not simmetric. local: "+owner.getLocalIp(true,false)+":"+PhoneCore.intToStr(mport)+" public: "+nat+":"+PhoneCore.intToStr(nport)+" oldchanged: "+owner.publicIp+":"+PhoneCore.intToStr(owner.publicPort));
                                                owner.natMatch = 0;

                                                if (PhoneCore.natAutoMode==1)
                                                    PhoneCore.natAutoMode=0;
                                            }
                                            else
                                                log(3,"EVENT,udp nat skip stun detect");
                                            stage = 25;
                                            ok = true;
                                            break;
                                        }


                                    // An answer that did not end the loop becomes the reference,
                                    // so a later answer from another server can confirm it or
                                    // contradict it. A repeat from the same server never confirms,
                                    // because server then equals natAddr.
                                    stage = 31;
                                    firstStunServerAddr = nat+":"+PhoneCore.intToStr(nport);
                                    log(3, "EVENT,udp nat from first server " + firstStunServerAddr);
                                    server = natAddr;

                                    stage = 31;
                                    ok = true;
                                }

                            }

                            // Any packet processed from a queried server marks ok, even one
                            // without ' is ' or with a rejected address.
                            ok = true;
                        }
                    }

                    // Not reached after a failed bind or an exception, so natcheckState then stays
                    // at 3 or 1.
                    owner.natcheckState = 2;
                }

            }   catch (Throwable ex) {
                // An exception counts as finished, not failed, so natcheckFailed is not set. A
                // message containing 'cess deni' (matching 'Access denied' or 'access denied')
                // sets accessDenied unless terminate was called.
                ok = true;
                if (owner!=null) owner.log(2,"udp nat in ("+PhoneCore.intToStr(stage)+") ",ex);
                if (stopped==false && owner!=null && ex.getMessage()!=null && ex.getMessage().indexOf("cess deni")>0)
                    owner.accessDenied = true;
            }

            // Also runs after the labelled break for a failed bind, so the socket is closed on
            // every path that reaches here without a second exception.
            if (socket!=null) { socket.close(); socket = null; }

        } catch (Throwable ex2) {
            try {if (owner!=null) owner.log(2,"udp nat ex ",ex2);} catch (Throwable ex3) { return; }
        }

        // Only a probe loop that processed no reply from a queried server leaves ok false.
        if (ok==false) {
            try {if (owner!=null)  owner.natcheckFailed = true; } catch(Throwable en) {}
        }

        try {
            // Reset on every exit except an early return during setup, including after a failure.
            if (owner!=null)  {
                owner.natcheckStartTime = 1;
                owner.natChecker = null;
            }
        } catch (Throwable e) {}

    }

    
    
    
}
