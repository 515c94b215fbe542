/*
 * Runs one UDP socket on its own receive thread for a single role (signaling, a call line's audio
 * or video, tunnel server and client sockets, LAN peer and API traffic), chosen by transportType
 * in the constructor. bind or bindStrict opens the DatagramSocket and starts the thread; sendBytes
 * routes each outgoing datagram through P2P encoding, the owner's tunnel, encryption, header
 * encoding or a raw send, reusing one DatagramPacket. run blocks on receive, decodes each datagram
 * and dispatches it by role, and also handles STUN answers, P2P path discovery, keepalives and
 * pausing. A send failure can store the message and set resendTime, which makes run call reinit to
 * close, rebind and resend. Flags such as bound, stopped, closed and pausedSince are plain fields
 * read and written by both caller threads and the receive thread.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class PortMapper extends Thread
{
    /**
     * Shared by all instances; every reinit call stamps it, even a skipped one, and the send error
     * path uses its age to decide between a global rebind request and a local resend.
     */
    static long lastRebindTime;
    /**
     * Shared port counter: each bind called with port 0 or less takes the current value and
     * advances it by 2, so the first two such sockets try 19856 and 19858.
     */
    static int nextLocalPort = 19856;
    boolean enabled = false;
    public int localPort = 0;
    public DatagramSocket socket = null;
    InetAddress address = null;
    CallLine endpoint = null; //belongs to this endpoint
    CallManager manager = null; //work on this line manager
    /**
     * Set only after a DatagramSocket is created; closeSocket clears it, and the run loop rebinds
     * whenever it sees it false.
     */
    boolean bound = false;
    /**
     * Set by shutdown; ends the run loop and aborts the retry loops in bind and bindStrict.
     */
    boolean stopped = false;
    /**
     * Once set by shutdown, sendText and sendBytes return false without touching the socket.
     */
    boolean closed = false;
    boolean checked = false;
    PhoneCore owner = null;
    RequestHandler relayHandler = null;
    PortMapSession mediaHandler = null;
    /**
     * First port tried by the most recent bind or bindStrict; the run loop rebinds to it after
     * losing the socket, and reinit falls back to it when the rebind fails.
     */
    int fallbackPort = 0;
    
    /**
     * Scratch output for encrypted or header-encoded datagrams; it grows to the payload size plus
     * 128 bytes whenever the tracked length is too small.
     */
    byte[] sendBuffer = null;
    int sendBufferLength = 0;
    String remoteHost = ""; //for connect mode
    int remotePort = 0; //for connect mode
    /**
     * When set with remotePort above 0, bind and bindStrict connect the new socket to
     * remoteHost:remotePort.
     */
    boolean remoteConfigured = false;
    boolean connectOnSend = false;
    /**
     * connectAttempted limits connecting to one attempt per instance; nothing shown resets it, so
     * a socket replaced after a target change is not connected again.
     */
    boolean connected = false;
    boolean connectAttempted = false;
    /**
     * Counts attempts to learn the owner's local address from this socket; each path that tries
     * stops once it reaches owner.maxLocalAddressChecks.
     */
    int localAddressChecks = 0;

    public long lastReceiveTime = 0; //timestamp of last receive
    public long lastActivityTime = 0; //timestamp of valid traffic
    /**
     * Role selector; roleName maps each value to a readable role name, and run and sendBytes
     * branch on it.
     */
    int transportType = 0; //signaling
    /**
     * Zero while active, otherwise the time the pause began; set by setPaused and shutdown.
     */
    long pausedSince = 0;
    public boolean apiMode = false;
    long startTime = 0;
    long errorCount = 0;
    /**
     * Records whether the owner was busy at the last reinit; the send error path treats a busy
     * rebind like an idle one when deciding on a global rebind.
     */
    boolean idleRebind = false;
    /**
     * Nonzero means a resend and reinit is pending: set after an "operation not permitted" send
     * error, cleared by a successful send, any received datagram and reinit itself.
     */
    long resendTime = 0;
    boolean reinitializing = false; //currently reinitializing the socket
    /**
     * Peer address confirmed by P2P path discovery; matching RTP sends are passed through the
     * endpoint's P2P encoder. Each bind clears it.
     */
    public String p2pRemoteHost = "";
    public int p2pRemotePort = 0;
    public String stunHost = "";
    public int stunPort = 0;
    public int stunLocalPort = 0;
    /**
     * Count of consistent STUN answers; an answer disagreeing with the first sets it to -100 so it
     * stays below the "more than one" test used by hasRecentTraffic and the keepalive.
     */
    int stunAnswers = 0;
    public long stunRequestTime = 0;
    /**
     * Comma-terminated list of STUN server addresses already answered, so each server's answer
     * counts once.
     */
    public String stunSeenHosts = "";
    private int statusCodeA = 0;
    private int statusCodeB = 0;
    long lastTrafficTime = 0; //timestamp of last udp traffic targeted by this socket
    int sendRepeat = 1;
    /**
     * Set when the remote side put the call on hold by advertising port 0; later sends with an
     * invalid target return false at once until the next bind clears it.
     */
    boolean callHold = false;

    
    /**
     * One packet object is reused for every send; the address is re-resolved only when the
     * destination host differs from lastSendHost.
     */
    DatagramPacket sendPacket = null;
    /**
     * lastSendHost tracks the address currently set in sendPacket, while lastSendDest and
     * lastSendPort track the last target for the run loop's keepalive.
     */
    String lastSendHost = "";
    String lastSendDest = "";
    int lastSendPort = 0;
    /**
     * Source of the latest accepted datagram; sendBytes falls back to it when the caller passes an
     * invalid target.
     */
    String peerHost = "";
    int peerPort = 0;
    /**
     * Copy of a message whose send failed with "operation not permitted", replayed by reinit after
     * rebinding.
     */
    byte[] resendBuffer = null;
    int resendLength = 0;
    CallLine resendEndpoint = null;
    String resendHost = "";
    int resendPort = 0;
    /**
     * Reset by each bind; limits verbose per-packet logging to the first few datagrams.
     */
    int receivedCount = 0;
    String localAddressCandidate = "";
    /**
     * Used only when packet loss is simulated: counter and randomly chosen divisor deciding which
     * received datagram to drop.
     */
    int keepaliveCounter = 0;
    int keepaliveInterval = 0;
    /**
     * Last traffic notification sent to the owner: 1 after onIdleTraffic, 2 after onNormalTraffic,
     * 3 after onAudioTraffic or onMediaTraffic; 0 before any. Callbacks fire only on a change.
     */
    int recoveryState = 0;
    /**
     * Set when a receive throws and cleared by the next datagram of acceptable size; log appends
     * it as "err" or "ok".
     */
    boolean lastError = false;

  /**
   * Signaling socket for a call manager (role 0); the owning core is taken from the manager, and
   * run delivers packets to manager.onPacket.
   */
  public PortMapper(CallManager manager)
  {
      setName("UDPmain");
      transportType = 0;
      this.manager = manager;
      this.owner = manager.phone;
      resetState();
  }

  /**
   * General socket owned by the core (role 14), which run uses for LAN peer announcements and
   * local API packets.
   */
  public PortMapper(PhoneCore phone)
  {
      setName("UDPmain");
      transportType = 14;
      this.owner = phone;
      resetState();
  }

  /**
   * Audio socket for one call line (role 1); received packets go to the line's onAudioPacket.
   */
  public PortMapper(CallLine endpoint)
  {
      setName("UDPep");
      this.endpoint = endpoint;
      transportType = 1;
      owner = endpoint.core;
      resetState();
  }
  
  
  /**
   * Clears the port and status flags and restarts the clock used for the "since" seconds in log
   * output.
   */
  private void resetState()
  {
      localPort = 0;
      bound = false;
      stopped = false;
      startTime = PhoneCore.now();
  }
  
  /**
   * Clears bound before closing so the run loop rebinds instead of reading a dead socket; closing
   * a DatagramSocket makes a blocked receive throw, which run logs as a "socket closed" event. All
   * errors are swallowed.
   */
  private void closeSocket()
  {
      try {
          if(bound)
          {
              if(connected && socket!=null)
              {
                  try {
                      connected=false;
                  } catch (Throwable tex) {
                      owner.log(5,"udp disconnect final",tex);
                  }
              }
              bound=false;
          }
          try{
              if(socket!=null) socket.close();
          }catch(Throwable ignore){}
          socket=null;
      } catch (Throwable ignore) {}
  }
  
  /**
   * Closes and rebinds the socket from the run loop after a send failure, then replays a stored
   * message.
   */
  private void reinit()
  {
  try {

        lastRebindTime = PhoneCore.now();
        errorCount++;
        // Only a live socket is rebuilt: not stopped, closed or paused, bound, and with a real
        // port of 10 or more. Skipping still clears resendTime so the run loop stops calling here.
        if(stopped || closed || !bound || localPort<10 || pausedSince!=0)
        {
            resendTime=0;
            
            if(owner.debugLevel>=8) log(8,"EVENT,reinit skipped");

            return;
        }
        
        log(5,"EVENT,reinit, close");
        
        if(owner.isIdle()) idleRebind = false;
        else idleRebind = true;
        
        // Makes bind skip starting the thread, since reinit runs on this already started thread.
        reinitializing = true;
        
        closeSocket();
        resendTime=0;
        
        log(5,"EVENT,reinit, init");
        
        owner.refreshNetwork(false);
        // Zeroing the port makes bind take a fresh port from the shared counter rather than reuse
        // the old one; bound is already false after closeSocket, so bind's "already bound"
        // shortcut does not apply.
        localPort=0;
        this.bind(localPort);

        // A rebuilt signaling socket publishes its new port to the owner so later messages
        // advertise it.
        if(transportType==0 && localPort>9) owner.signalingPort = localPort;
        if(localPort<=0) localPort = fallbackPort;
        
        log(5,"EVENT,reinit, done");
        
        // resendLength is cleared before the send so the stored message goes out once per reinit;
        // if this send fails the same way, sendBytes may store it again.
        if(resendLength>0)
        {
            log(5,"EVENT,udp resend last msg");
            int len = resendLength;
            resendLength=0;
            sendBytes(resendHost, resendPort, resendBuffer, len, resendEndpoint);
        }
        
  } catch (Throwable ignore) {}
      reinitializing = false;
  }
  
  /**
   * Role names appear only in log messages; roles without a matching rule give "unknown".
   */
  private String roleName()
  {
      try {

        if(transportType==1 && endpoint!=null) return "audio";
        if(transportType==3 && endpoint!=null) return "video";
        if(transportType==2) return "rtcp";
        if(transportType==0 && manager!=null) return "signaling";
        if(transportType==14) return "udpother";
        if(transportType==5) return "udplll";
        if(transportType==6) return "udptunnelserver";
        if(transportType==7) return "udptunnelserverRTP";
        if(transportType==8) return "udptunnelserverVideoRTP";
        if(transportType==9) return "udptunnelserverOtherRTP";
        if(transportType==10) return "udptunnelserverRTCP";
        if(transportType==11) return "udptunnelserverVideoRTCP";
        if(transportType==12) return "udptunnelserverOtherRTCP";
        if(transportType==13) return "udptunnelclient";
        return "unknown";
        
      } catch (Throwable ignore) {
          return "";
      }
  }
  
  //*******************************************************
  //BIND TO A PORT. 0 OR LESS TAKES THE NEXT PORT FROM THE SHARED COUNTER
  //*******************************************************
  public final int bind(int port)
  {
    try {

        int i=0;
        int tries=0;
        // stage and errorlevel record the last step reached, reported in the failure log if every
        // attempt fails.
        int stage=5;
        int errorlevel=5;
        
        log(errorlevel,"EVENT,udp init");
        
        p2pRemoteHost = "";
        p2pRemotePort = 0;
        callHold = false;
        
        receivedCount=0;

        // A socket that is already bound and not stopped is just unpaused and its existing port
        // returned; no new socket is created.
        if(localPort>0 && bound && !stopped)
        {
            log(3,"EVENT,udp unpausing on port "+PhoneCore.intToStr(localPort));
            setPaused(false);
            return localPort;
        }

        if(port<=0)
        {
            port=nextLocalPort;
            nextLocalPort+=2;
        }
        // fallbackPort keeps the first candidate, used by the run loop and reinit when they
        // rebind.
        fallbackPort = port;

    // Up to 60 failed attempts; each failure advances i, success returns at once.
    while(i<60) {

        try {

            tries++;

            if(stopped) break;

            // Each retry moves up two ports, by 102 past 40 failures and 1102 past 50. Starting at
            // 19856: attempt 2 is 19858; attempt 42 adds 102. Above 65530 it wraps down by 60000
            // (65600 becomes 5600), and anything still out of range or below 20 is replaced by a
            // random port in 1000..50000.
            if(i>0) port+=2;
            if(i>40) port+=100;
            if(i>50) port+=1000;
            if(port>65530) port-=60000;
            if(port>65530 || port<20) port = owner.random(1000,50000);

            stage=6;
            InetSocketAddress address;
            // tries equals the attempt number, so a configured bind address or the local IP is
            // used only on the first two attempts and never past 20 failures; after that the
            // socket binds on all interfaces.
            if(owner.bindIp.length()>0 && tries<3 && i<20)
            {
                address = new InetSocketAddress(owner.bindIp,port);
            }
            else if(owner.bindToLocalIp!=0 && tries<3 && i<20 && (owner.bindToLocalIp>0 || owner.bindInterface.length()>0 || owner.getLocalIp().equals(owner.getLocalAddress(true, true)) && owner.getLocalIpList().contains(","+owner.getLocalIp()+",") && owner.isAddressUsable(owner.getLocalIp(),owner.getConfigValue(14201))))
            {
                log(3,"EVENT,udp bind to port "+owner.getLocalIp()+":"+PhoneCore.intToStr(port)+" ("+roleName()+")");
                address = new InetSocketAddress(owner.getLocalIp(), port);
            }
            else
            {
                log(3,"EVENT,udp bind to port "+PhoneCore.intToStr(port)+" ("+roleName()+")");
                address = new InetSocketAddress(port);
            }

            socket = new DatagramSocket(address);

            stage=7;
            // Connecting happens once per instance; it lets the socket's local address be read as
            // the interface used toward the remote host.
            if(remoteConfigured && !connectAttempted && remotePort>0)
            {
                try {
                    connectAttempted=true;
                    socket.connect(InetAddress.getByName(remoteHost), remotePort);
                    log(5,"EVENT, udp connected on init to "+remoteHost+":"+PhoneCore.intToStr(remotePort));
                    if(localAddressChecks<owner.maxLocalAddressChecks && owner.localAddress.length()<3 && transportType!=4 && localPort!=owner.reservedPort)
                    {
                        try{
                            localAddressChecks++;
                            // An earlier valid candidate is reused only on the first check; later
                            // checks always read the socket's address again.
                            if(localAddressCandidate.length()<=0 || localAddressChecks>1 || !owner.isValidIp(localAddressCandidate)) localAddressCandidate = owner.ipToStr(socket.getLocalAddress());
                            // A candidate is accepted only if longer than 3 characters, not
                            // starting with '0', not the loopback address and valid per the owner;
                            // it then becomes the owner's local and last local address.
                            if(localAddressCandidate.length()>3 && localAddressCandidate.charAt(0)!='0' && !localAddressCandidate.equals("127.0.0.1") && owner.isValidIp(localAddressCandidate))
                            {
                                owner.localAddress =  localAddressCandidate;
                                owner.lastLocalAddress = owner.localAddress;
                                owner.addLocalAddress(localAddressCandidate);
                                log(3,"EVENT,udplocaladdress(1) is "+owner.localAddress);
                            }
                        }catch(Throwable ignore){}
                    }
                    connected = true;
                } catch (Throwable tex) {
                    owner.log(3,"udp set connected",tex);
                }
                stage=8;
            }

            localPort = port;
            if(localPort<=0) localPort=10000;
            bound = true;

            stage=9;
            try {
                
                // A traffic class setting of 1 is turned into 16; the class is applied only to the
                // audio, video and tunnel media or client roles listed.
                if(owner.trafficClass==1) owner.trafficClass=16;
                if(owner.trafficClass>=2 && (transportType==1 || transportType==3 || transportType==6 || transportType==7 || transportType==8 || transportType==9 || transportType==13)) socket.setTrafficClass(owner.trafficClass);
            } catch (Throwable tex) {
                owner.log(5,"udp set parameters",tex);
            }

            try {
                // With a timeout, receive returns periodically by throwing, so the run loop can
                // check pausing, keepalives and resends; such timeouts are logged as "udp rec
                // timeout".
                if(owner.socketTimeout>0) socket.setSoTimeout(owner.socketTimeout);
                socket.setReceiveBufferSize(owner.getReceiveBufferSize());
                socket.setSendBufferSize(owner.getSendBufferSize());
            } catch (Throwable tex) {
                owner.log(5,"udp set timeout",tex);
            }

            if(localPort>0)
            {
                stage=10;
                setPaused(false);
                // The thread is started only from a fresh state, so rebinding from run or reinit
                // does not try to start it again.
                if(!reinitializing && getState()==Thread.State.NEW) this.start();
            }
            return localPort;

        } catch (Throwable tex) {

            if(transportType==0) owner.log(3,"udp signaling bind",tex); else {
                String msg = tex.getMessage();
                if(msg==null) msg="";
                // Port conflicts are expected while stepping through candidates, so they are
                // logged quietly as warnings rather than as errors.
                if(msg.indexOf("ddress already in us")>=0) log(5,"WARNING, udp port already used "+PhoneCore.intToStr(port)+" "+PhoneCore.intToStr(localPort));
                else owner.log(5,"udp bind",tex);
            }
            // The failed socket is closed and dropped so the next attempt starts clean.
            try{
                if(socket!=null)socket.close();
            }catch(Throwable ignore){}
            socket=null;
            
            if(stopped) break;
            try {
                // After 20 failures each retry pauses briefly, with one longer 200 ms pause at
                // exactly the 40th attempt.
                if(tries>20)
                {
                    sleep(0,1);
                    if(tries==40) sleep(200);
                }
            } catch (Throwable tex2) {
                owner.log(3,"udp init sleep",tex2);
            }
            i++;
        }

        
    }

        // Reached only after all attempts failed or stopped was set; sets the shared bind failure
        // delay to 60000 and returns -1.
        PhoneCore.bindFailDelay=60000;
        if(owner!=null && !owner.muteBindErrors) log(0,"ERROR,udp cannot bind on "+PhoneCore.intToStr(fallbackPort)+" ("+PhoneCore.intToStr(stage)+")");

    } catch (Throwable ignore) {}

        return -1;
    }

  
  
  //*******************************************************
  //CLOSE PORT
  //*******************************************************
  public final void shutdown()
  {
    // stopped is set first so the run loop and any running bind loop exit, pausedSince makes run
    // treat the socket as paused, and closing the socket wakes a blocked receive.
    try {

        stopped = true;
        pausedSince = PhoneCore.now();
        
        closeSocket();
        socket=null;

        closed = true;
        
    } catch (Throwable ignore) {}
    }

  
  
  final void log(int level, String msg)
  {
    // Levels 0 and 1 are always written; other levels only up to the owner's log level. With
    // owner.logLevel at most 5, levels 0 and 1 are written bare; everything else gets the local
    // port, seconds since start and the "err"/"ok" receive state appended.
    if(owner!=null && (level<=1 || level<=owner.logLevel))
    {
      if(apiMode)
      {
          if(level<2 && owner.logLevel<=5) owner.writeLog(level,msg,true);
          else owner.writeLog(level,msg+" [udp localport: "+PhoneCore.intToStr(localPort)+" since: "+PhoneCore.longToStr((PhoneCore.now()-startTime)/1000)+(lastError?" err":" ok")+"]",true);
      }
      else
      {
          if(level<2 && owner.logLevel<=5) owner.writeLog(level,msg,false);
          else owner.writeLog(level,msg+" [udp localport: "+PhoneCore.intToStr(localPort)+" since: "+PhoneCore.longToStr((PhoneCore.now()-startTime)/1000)+(lastError?" err":" ok")+"]",false);
      }
    }
  }
  
  
  //*******************************************************
  //PAUSE / UNPAUSE
  //*******************************************************
  public final void setPaused(boolean v)
  {
      // While paused, run discards received datagrams and, after 35 seconds paused, stops
      // receiving altogether.
      pausedSince = (v)?PhoneCore.now():0;
  }
  
    
  /**
   * Binds lazily if needed, converts the text and sends it through sendBytes with no call line.
   */
  public final boolean sendText(String dest, int dport, String data)
  {
      try {

        if (closed) return false;
        if(socket==null || !bound) bind(localPort);
        byte[] bytes = PhoneCore.strToBytes(data);
        return sendBytes(dest, dport, bytes, bytes.length, null);

      } catch (Throwable tex) {
        // A thrown error moves the owner's send error state from 1 to 2, stamps the error time and
        // asks the owner to refresh its network.
        owner.log(2,"udp send buff1 "+dest+":"+PhoneCore.intToStr(dport),tex);
        owner.lastSendErrorTime = PhoneCore.now();
        if(owner.sendErrorState==1) owner.sendErrorState=2;
        owner.refreshNetwork(false);
      }
      return false;
    }


  
  
  //*******************************************************
  //SEND DATA TO THE SPECIFIED ADDRESS WITH THE SOCKET
  //*******************************************************
  public final boolean sendBytes(String pdest, final int dport, byte[] data, int dlength, final CallLine ep)
  {
        // sstage records the step reached and is reported if the send throws.
        int sstage = 1;
        String dest = pdest;
        int port = dport;

     try {

        if (closed) return false;
        // Empty payloads are refused before any binding or routing.
        if(dlength<=0) return false;

        // A caller's call line replaces the stored endpoint, so later P2P encoding and resend
        // records use it.
        if(ep!=null && endpoint!=ep) endpoint=ep;
        
        // Ports below 2 or above 70000 and hosts shorter than 2 characters count as invalid
        // targets.
        if(dest==null || port<2 || port>70000 || dest.length()<2)
        {
            sstage=4;
            if(callHold) return false;
            
            // Port 0 with a remote SDP containing "audio 0 RTP" past its first character is taken
            // as hold: callHold is set and sending stops quietly.
            if(port==0 && ep!=null && ep.session.remoteSdp.indexOf("audio 0 RTP")>0)
            {
                callHold = true;
                log(5,"EVENT,no RTP send because remote port is set to 0 -call hold");
                return false;
            }
            
            // With no known peer the send fails; the error is logged only for a line in states 12
            // to 14 or when no line is attached, and a null host always logs.
            if(peerPort<=0)
            {
                if(dest==null){log(2,"ERROR,null udp send address");return false;}
                if(endpoint!=null && (endpoint.state<12 || endpoint.state>=15)) return false;
                String msg = "ERROR,invalid udp send address "+pdest+":"+PhoneCore.intToStr(dport);
                if(ep!=null && ep.session!=null) msg+=" "+ep.session.info;
                log(2,msg);
                return false;
            }
            if(owner.debugLevel>=5) log(5,"WARNING, udp target not set ("+pdest+":"+PhoneCore.intToStr(dport)+"). correcting to recv "+peerHost+":"+PhoneCore.intToStr(peerPort));
            // Otherwise the datagram goes to the address that most recently sent to this socket.
            dest = peerHost;
            port = peerPort;
        }
        
          int sentFromP2P=0;
          
          if(owner.logLevel>=9) log(9,"EVENT, udp send to "+dest+":"+PhoneCore.intToStr(port)+" "+PhoneCore.intToStr(dlength)+" bytes");
          
          // RTP sent to the confirmed P2P peer on a socket with a call line, and not the tunnel
          // socket, is encoded by the line into its p2pBuffer; the returned length selects the P2P
          // send branch.
          if(PhoneCore.p2pMode>0 && port>9  &&  (endpoint!=null && port==p2pRemotePort && dest.equals(p2pRemoteHost) && p2pRemoteHost.length()>0 && PhoneCore.isRtp(data,dlength) && this!=owner.tunnelSocket))
          {
              sstage=60011;
              sentFromP2P=endpoint.p2pEncode(data,dlength);
          }
          
          // Roles up to 4 go through an active tunnel instead of the socket unless the datagram
          // was P2P encoded; the tunnel's result is returned and the socket is never touched.
          if(sentFromP2P<=0 && owner.tunnelActive && owner.tunnel!=null && transportType<=4 && this!=owner.tunnelSocket) {

              sstage=60012;
              lastTrafficTime=PhoneCore.now();
              return owner.tunnel.send(15, data, dlength);
          }
          
        if(socket==null || !bound)
        {
            sstage=2;
            bind(localPort);
        }
        if(!bound) return false;

        sstage=3;
        // A connected DatagramSocket can send only to its connected address, so a different target
        // replaces it with an unconnected socket on the same local port.
        if(connected && (port!=remotePort || !remoteHost.equals(dest)))
        {
            try {
                connected=false;
                socket.close();
                socket=null;
                socket = new DatagramSocket(localPort);
            } catch (Throwable tex) {
                owner.log(5,"udp disconnect on send",tex);
            }
            sstage=5;
        }

        // connectOnSend connects to the first target once; the destination is resolved through the
        // owner.
        if(connectOnSend && !connected && !connectAttempted)
        {
            connectAttempted=true;
            try {
                socket.connect(owner.resolve(dest,11), port);
                log(5,"EVENT, udp connected on send to "+dest+":"+PhoneCore.intToStr(port));
                connected = true;
            } catch (Throwable tex) {
                owner.log(3,"udp set connected on send",tex);
            }
            sstage=6;
        }

        
        DatagramPacket packet=null;
        // Remembers the target for the run loop's keepalive.
        if(lastSendPort!=port || !lastSendDest.equals(dest))
        {
            lastSendPort=port;
            lastSendDest=dest;
        }
        
        // The P2P branch sends the encoded bytes held in the endpoint's p2pBuffer, not the
        // caller's data.
        if(sentFromP2P>0)
        {
            sstage=6009;
            if(sendPacket==null)
            {
             InetAddress address = owner.resolve(dest,14);
             sendPacket = new DatagramPacket(endpoint.p2pBuffer, sentFromP2P, address, port);
            }
            else {
                if(!lastSendHost.equals(dest))
                {
                    lastSendHost = dest;
                    sendPacket.setAddress(owner.resolve(dest,15));
                }
                sendPacket.setPort(port);
                sendPacket.setData(endpoint.p2pBuffer, 0, sentFromP2P);
                sendPacket.setLength(sentFromP2P);
            }
            packet = sendPacket;
            
            sstage=60010;
            socket.send(packet);
            lastTrafficTime = PhoneCore.now();
        }
        else if((owner.encryptionEnabled && (owner.encryptionKey!=null && owner.encryptionKey.length>8 && dlength>0) && (owner.isEncrypted(data,dlength)==false) && this!=owner.tunnelSocket)
             || (owner.serverEncryption>0 && (owner.encryptionKey!=null && owner.encryptionKey.length>8 && dlength>0) && (PhoneCore.encryptedHost.length()>0 && PhoneCore.encryptedHost.equals(dest)) && (owner.isEncrypted(data,dlength)==false) && this!=owner.tunnelSocket))
        {
            sstage=777;
            
            if(sendBuffer==null || sendBufferLength<dlength+128)
            {
                sendBuffer=new byte[dlength+128];
                sendBufferLength=dlength+100;
            }
            
            // The encrypted size replaces dlength, so the packet and any repeats carry the
            // encrypted length.
            dlength=owner.encrypt(data,dlength,sendBuffer);
            
            if(sendPacket==null)
            {
             InetAddress address = owner.resolve(dest,16);
             sendPacket = new DatagramPacket(sendBuffer, dlength, address, port);
            }
            else {
                if(!lastSendHost.equals(dest))
                {
                    lastSendHost = dest;
                    sendPacket.setAddress(owner.resolve(dest,17));
                }
                sendPacket.setPort(port);
                sendPacket.setData(sendBuffer, 0, dlength);
                sendPacket.setLength(dlength);
            }
            packet = sendPacket;
            
            sstage=8;
            socket.send(packet);
            lastTrafficTime = PhoneCore.now();
        }
        else if(PhoneCore.checkPacketHeader && (owner.tunnelActive==false && dlength>0) && (owner.isProtocolPacket(data,dlength)==false) && this!=owner.tunnelSocket && (data[0]!=68 || data[1]!=97 || data[2]!=54 || data[3]!=65) && !((data[0]==46 || data[0]==owner.headerMarker) && data[2]==(data[1]^owner.headerXor1) && data[3]==(data[1]^owner.headerXor2) && data[4]==(data[1]^owner.headerXor3) && data[5]==(data[1]^owner.headerXor4)))
        {
            sstage=7;
            if(sendBuffer==null || sendBufferLength<dlength+128)
            {
                sendBuffer=new byte[dlength+128];
                sendBufferLength=dlength+100;
            }
            // Writes the encoded form into sendBuffer starting at offset 0 and returns its length.
            dlength=owner.encode(sendBuffer,0,data,dlength,true);
            if(sendPacket==null)
            {
             InetAddress address = owner.resolve(dest,18);
             sendPacket = new DatagramPacket(sendBuffer, dlength, address, port);
            }
            else {
                if(!lastSendHost.equals(dest))
                {
                    lastSendHost = dest;
                    sendPacket.setAddress(owner.resolve(dest,19));
                }
                sendPacket.setPort(port);
                sendPacket.setData(sendBuffer, 0, dlength);
                sendPacket.setLength(dlength);
            }
            packet = sendPacket;

            sstage=8;
            socket.send(packet);
            lastTrafficTime = PhoneCore.now();
        }
        else
        {
            // Raw send of the caller's bytes when no transform applies.
            sstage=9;
            if(sendPacket==null)
            {
            InetAddress address = owner.resolve(dest,20);
            sendPacket = new DatagramPacket(data, dlength, address, port);
            }
            else {
                if(!lastSendHost.equals(dest))
                {
                    lastSendHost = dest;
                    sendPacket.setAddress(owner.resolve(dest,21));
                }
                sendPacket.setPort(port);
                sendPacket.setData(data, 0, dlength);
                sendPacket.setLength(dlength);
            }
            packet = sendPacket;

            sstage=10;
            socket.send(packet);
            lastTrafficTime = PhoneCore.now();
        }

        sstage=10101;
        // Audio and video sockets send the same packet sendRepeatCount extra times, so 2 means
        // three copies, unless repeating was stopped less than 60 seconds ago; a negative age
        // after a clock change also allows repeats.
        if(owner.sendRepeatCount>0 && (transportType==1 || transportType==3) && (owner.lastRepeatStopTime==0 || (PhoneCore.now()-owner.lastRepeatStopTime>60000 || PhoneCore.now()-owner.lastRepeatStopTime<0)) && this!=owner.tunnelSocket) {
          sstage=11;
          for(int i=0; i<owner.sendRepeatCount; i++)
          {
            socket.send(packet);
          }
        }

        sstage=10102;
        // Learns the owner's local address from the socket after a successful send; a stored
        // candidate is reused for the first two checks only.
        if(localAddressChecks<owner.maxLocalAddressChecks && owner.localAddress.length()<3 && this!=owner.tunnelSocket)
        {
            try {
                localAddressChecks++;
                if(localAddressCandidate.length()<=0 || localAddressChecks>2 || !owner.isValidIp(localAddressCandidate)) localAddressCandidate = owner.ipToStr(socket.getLocalAddress());
                if(localAddressCandidate.length()>3 && localAddressCandidate.charAt(0)!='0' && !localAddressCandidate.equals("127.0.0.1") && owner.isValidIp(localAddressCandidate) && transportType!=4 && localPort!=owner.reservedPort)
                {
                    owner.localAddress =  localAddressCandidate;
                    owner.lastLocalAddress = owner.localAddress;
                    owner.addLocalAddress(localAddressCandidate);
                    log(3,"EVENT,udplocaladdress(2) is "+owner.localAddress);
                }
            }catch(Throwable ignore){}
        }
        
        // A success lowers errorCount by one, cancels a pending resend and clears the shared
        // rebind request.
        if(errorCount>0) errorCount--;
        resendTime=0;
        PhoneCore.rebindRequested=false;
        return true;
        
      } catch (Throwable tex) {

          String ex="";
          if(tex.getMessage()!=null) ex=tex.getMessage();
          // In run mode 2 while idle, failures are expected and written at level 5 only.
          if(owner.getRunMode()==2 && owner.isIdle())
          {
              owner.writeLog(5, "EVENT,(ctch) udp cannot send in idle ("+PhoneCore.intToStr(sstage)+") "+dest+":"+PhoneCore.intToStr(port)+" "+ex,false);
          }
          else owner.log(5,"udp send buff5 at oop: "+PhoneCore.intToStr(sstage)+" to "+dest+":"+PhoneCore.intToStr(port)+" size: "+PhoneCore.intToStr(dlength),tex);
          if(owner.sendErrorState==1) owner.sendErrorState=2;
          owner.lastSendErrorTime = PhoneCore.now();
          // Full error handling runs at most once every 2 seconds; errors in between are only
          // logged above.
          if(owner.lastSendErrorLogTime==0 || PhoneCore.now()-owner.lastSendErrorLogTime > 2000)
          {
            long lastErrorLog = owner.lastSendErrorLogTime;
            owner.log(2,"udp send buff "+dest+":"+PhoneCore.intToStr(port),tex);
            owner.lastSendErrorLogTime=PhoneCore.now();
            // "Operation not permitted" with no resend pending stamps the permission error time;
            // nothing more happens in run mode 2 while idle.
            if(resendTime==0 && ex.indexOf("peration not permitte")>0)
            {
                owner.permissionErrorTime=PhoneCore.now();
                // Asks for a global rebind when the last rebind happened while idle or
                // busy-flagged, within the hour, and errors keep coming: at least 5 errors or
                // within 10 minutes, and at least 3 or within 1 minute. For example 3 errors with
                // the last rebind 5 minutes ago qualifies; 2 errors at 5 minutes does not.
                if(owner.getRunMode()==2 && owner.isIdle()) ;
                else if(lastRebindTime!=0 && errorCount>=1 && (idleRebind || owner.isIdle()) && PhoneCore.now()-lastRebindTime<=3600000 && (errorCount>=5 || PhoneCore.now()-lastRebindTime<=10*60000) && (errorCount>=3 || PhoneCore.now()-lastRebindTime<=60000)) {
                    // The request is raised only once until a successful send clears it, on OS
                    // version 26 or later, outside run mode 2 and when rebinding is allowed.
                    if(!PhoneCore.rebindRequested && owner.osVersion>=26 && owner.getRunMode()!=2 && !owner.rebindDisabled) PhoneCore.rebindRequested=true;
                } else {
                    // Otherwise messages over 30 bytes are copied for replay and resendTime set,
                    // so the run loop calls reinit to rebind and resend.
                    if(dlength>30)
                    {
                        resendBuffer = new byte[dlength+128];
                        System.arraycopy(data, 0, resendBuffer, 0, dlength);
                        resendLength=dlength;
                        resendEndpoint=endpoint;
                        resendHost=dest;
                        resendPort=port;
                    }
                    resendTime = PhoneCore.now();
                }
            }
            else if(ex.indexOf("cess deni")>0) owner.accessDenied=true;
            else if((lastErrorLog==0 || PhoneCore.now()-lastErrorLog > 30000) && ex.indexOf("etwork is unreachable")>0)
            {
                log(1,"ERROR,No network connection");
                if(owner.networkDown<=0) owner.networkDown = 1;
            }

            owner.refreshNetwork(false);
          }
      }
      return false;
    }



  /**
   * Binds exactly the given port with no stepping or retry; a port of 0 or less is returned
   * unchanged and failure returns 0, unlike bind's -1.
   */
  public final int bindStrict(int port)
  {
    try {

        int i=0;
        int tries=0;
        int stage=4;
        
        if(localPort>0 && bound && !stopped)
        {
            log(3,"EVENT,udp unpausing strict on port "+PhoneCore.intToStr(localPort));
            setPaused(false);
            return localPort;
        }

        if(port<=0) return port;
        fallbackPort = port;

    // tries becomes 1 in the first pass, so only one attempt is made even though i allows two.
    while(i<2 && tries<=0) {

        tries++;
        if(stopped) break;

        try {
            
            log(3,"EVENT,udp strict bind to port "+PhoneCore.intToStr(port)+" ("+PhoneCore.intToStr(i)+")");

            stage=5;
            socket = new DatagramSocket(port);
            stage=6;
            if(remoteConfigured && !connectAttempted && remotePort>0)
            {
                try {
                    connectAttempted=true;
                    stage=7;
                    socket.connect(owner.resolve(remoteHost,10), remotePort);
                    log(5,"EVENT, udp connected on initb to "+remoteHost+":"+PhoneCore.intToStr(remotePort));
                    
                    if(localAddressChecks<owner.maxLocalAddressChecks && owner.localAddress.length()<3 && transportType!=4 && localPort!=owner.reservedPort)
                    {
                        try{
                            localAddressChecks++;
                            if(localAddressCandidate.length()<=0 || localAddressChecks>2 || !owner.isValidIp(localAddressCandidate)) localAddressCandidate = owner.ipToStr(socket.getLocalAddress());
                            if(localAddressCandidate.length()>3 && localAddressCandidate.charAt(0)!='0' && !localAddressCandidate.equals("127.0.0.1") && owner.isValidIp(localAddressCandidate))
                            {
                                owner.localAddress =  localAddressCandidate;
                                owner.lastLocalAddress = owner.localAddress;
                                owner.addLocalAddress(localAddressCandidate);
                                log(3,"EVENT,udplocaladdress(7) is "+owner.localAddress);
                            }
                        }catch(Throwable ignore){}
                    }
                    connected=true;
                    
                } catch (Throwable tex) {
                    owner.log(3,"udp set connectedb",tex);
                }
            }
            
            try {
                if(owner.socketTimeout>0) socket.setSoTimeout(owner.socketTimeout);
            } catch (Throwable tex) {
                owner.log(5,"udp set timeout",tex);
            }

            localPort = port;
            bound = true;
            if(localPort>0)
            {
                stage=8;
                setPaused(false);
                // The thread is started without checking its state.
                this.start();
            }
            return localPort;

        } catch (Throwable tex) {
            
            owner.log(3,"udp strict bind ("+PhoneCore.intToStr(stage)+")",tex);
            i++;
        }
    }

        log(0,"ERROR,udp cannot strict bind on "+PhoneCore.intToStr(port));

    } catch (Throwable ignore) {}

        return 0;
    }

  
public final boolean hasRecentTraffic() {
    // True while a STUN mapping is confirmed by two or more answers for this local port and
    // traffic went out within the last 59 seconds; otherwise true only with an active tunnel and a
    // public port above 6.
    if(stunAnswers>1 && stunPort>7 && stunLocalPort==localPort && stunHost.length()>0 && PhoneCore.now()-lastTrafficTime<59000) return true;
    if(!owner.tunnelActive || owner.tunnel==null || owner.publicPort<=6) return false;
    return true;
}
  
final String localAddressOrDefault() {
    try {

        // Prefers a valid learned candidate, then the socket's own local address, then the owner's
        // default.
        if(localAddressCandidate.length()>0 && owner.isValidIp(localAddressCandidate)) return localAddressCandidate;
        if(socket!=null)
        {
            String myaddr = owner.ipToStr(this.socket.getLocalAddress());
            if(owner.isValidIp(myaddr)) return myaddr;
        }

    } catch (Throwable ignore) {}
    return owner.getLocalAddress(true, false);
}


@Override
public final void run()
{
  // i and ierror are step markers written to the log when a receive fails or the thread dies.
  int i=0;
  int ierror=0;
  
  try {
    
    if(stopped) return;
    owner.setThreadName("TUDP");
    startTime = PhoneCore.now();
    // Non-media roles announce normal traffic as soon as the thread starts, so recoveryState
    // begins at 2 for them.
    if(transportType!=1 && transportType!=3){recoveryState=2;owner.onNormalTraffic("udp111");}

    AppUtil.init();
    
    i=2;
  	DatagramPacket dataPacket = null;
    // Buffers hold 3800 bytes; each receive allows 3600, and datagrams over 2550 bytes are logged
    // and dropped.
    byte[] data = new byte[3800];
    byte[] decoded = new byte[3800];
    dataPacket = new DatagramPacket(data, 3700);

    i=3;
    boolean error = false;
    boolean paused = false;
    lastError = false;

    while(!stopped && !closed)
    {
        try{

        // After the socket is lost, waits a second and rebinds to fallbackPort, repeating until it
        // succeeds or the socket is stopped.
        if(!bound)
        {
            //socket lost: wait and bind again
            i=4;
            PhoneCore.sleepMs(1000);
            bind(fallbackPort);
            continue;
        }

        // A resend pending for under 60 seconds triggers reinit here, on the receive thread.
        if(resendTime!=0 && PhoneCore.now()-resendTime<60000) reinit();
        
        // Keepalive needs a confirmed STUN mapping, no tunnel and a known target. With a 30 second
        // keepalive time it fires after 60 seconds without sending, or after 30 seconds without
        // sending and without receiving.
        boolean keepalive = lastTrafficTime!=0 && !owner.tunnelActive && owner.tunnel==null && owner.getKeepaliveTime(0,true,true)>0 && lastSendPort>6  &&  stunAnswers>1  &&  stunPort>7 && (PhoneCore.now()-lastTrafficTime>owner.getKeepaliveTime(0,true,true)*2 || (PhoneCore.now()-lastTrafficTime>owner.getKeepaliveTime(0,true,true) && PhoneCore.now()-lastActivityTime>owner.getKeepaliveTime(0,true,true)));
        // In keepalive modes up to 2 the network is polled first and the keepalive is sent only
        // when the owner is busy.
        if(keepalive && owner.keepaliveMode<=2)
        {
            PhoneCore.pollNetwork();
            keepalive = !owner.isIdle();
        }
        if(keepalive)
        {
            i=5;
            lastTrafficTime=PhoneCore.now();
            byte[] bytes = PhoneCore.strToBytes("\r\n\r\n");
            // The keepalive bypasses sendBytes, so it is never encrypted, encoded or tunnelled.
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(lastSendDest), lastSendPort));
        }
        
        if(pausedSince!=0)
        {
            // The first paused pass notifies idle traffic once. During the first 35 seconds of a
            // pause the socket still receives and discards; after that, or after a clock change,
            // it stops reading and sleeps in 100 ms steps.
            if(!paused) {paused=true;if(recoveryState!=1){recoveryState=1;owner.onIdleTraffic("udp11");}i=7;}
            else i=6;
            if(PhoneCore.now()-pausedSince>35000 || PhoneCore.now()-pausedSince<0)
            {
              PhoneCore.sleepMs(100);
              continue;
            }
        }
        else if(paused) {paused=false;if(recoveryState!=2 && recoveryState!=0){recoveryState=2;owner.onNormalTraffic("udp12");}}

        i=9;
        // Each receive shrinks the packet length to the datagram size, and P2P replies swap in
        // other data, so buffer and length are reset every pass.
        dataPacket.setData(data,0,3600);//set length to max
        dataPacket.setLength(3600);

        // Stamped before the blocking receive, so it records when waiting began.
        lastReceiveTime=PhoneCore.now();
        i=10;
        socket.receive(dataPacket);
        i=11;

        int a;
        
        if(owner.logLevel>5)
        {
          if(transportType==0 && dataPacket.getLength()>0) log(6,"EVENT,signaling packet received "+PhoneCore.intToStr(dataPacket.getLength()));
        }

        if(pausedSince!=0)
        {
            i=12;
            if(owner.logLevel>=6) log(6,"EVENT,skipping incoming packet on pause");
            // Paused RTP is counted only once the owner has started counting, i.e. the count is
            // above zero.
            if(transportType==1 && owner.pausedRtpCount>0 && dataPacket.getLength()>11) owner.pausedRtpCount++;
            continue;
        }
        
        if(owner.simulatePacketLoss)
        {
            //drop a randomly chosen packet
            keepaliveCounter++;
            // Drops every keepaliveInterval-th datagram, picking a new interval in 2..20 after
            // each drop; with interval 5 the fifth datagram is dropped.
            if(keepaliveInterval<=0) keepaliveInterval = owner.random(2,20);
            if(keepaliveCounter%keepaliveInterval==0)
            {
                keepaliveInterval = owner.random(2,20);
                i=13;
                continue;
            }
            i=13;
        }
        
        if(dataPacket.getLength()>0)
        {

            receivedCount++;
            lastActivityTime=PhoneCore.now();
            owner.bytesReceived+=dataPacket.getLength();
            
            if(resendTime!=0) resendTime=0;
            // Detailed receive logs cover the first 4 datagrams at log level above 3, the first 9
            // at 5 or more, and all at 9 or more.
            if((owner.logLevel>3 && receivedCount<5) || (owner.logLevel>=5 && receivedCount<10) || owner.logLevel>=9)
            {
                i=15;
                if(receivedCount==1) log(5,"EVENT,first udp packet received to "+roleName()+" port "+PhoneCore.intToStr(localPort)+" from "+owner.ipToStr(dataPacket.getAddress())+":"+PhoneCore.intToStr(dataPacket.getPort())+". length is "+PhoneCore.intToStr(dataPacket.getLength()));
                else log(5,"EVENT,udp packet "+PhoneCore.intToStr(receivedCount)+" received to "+roleName()+" port "+PhoneCore.intToStr(localPort)+" from "+owner.ipToStr(dataPacket.getAddress())+":"+PhoneCore.intToStr(dataPacket.getPort())+". length is "+PhoneCore.intToStr(dataPacket.getLength()));
                error=false;
            }
            else if(error && owner.logLevel>3)
            {
                log(5,"EVENT,udp resumed after error "+PhoneCore.intToStr(receivedCount)+" received to "+roleName()+" port "+PhoneCore.intToStr(localPort)+" from "+owner.ipToStr(dataPacket.getAddress())+":"+PhoneCore.intToStr(dataPacket.getPort())+". length is "+PhoneCore.intToStr(dataPacket.getLength()));
                error=false;
            }

            if(dataPacket.getLength()>2550) log(5,"WARNING, incoming packet length is too big "+PhoneCore.intToStr(dataPacket.getLength()));
            else
            {
                lastError = false;

                // When enabled, the socket's local address is saved once as the owner's UDP local
                // address.
                if(PhoneCore.saveUdpLocalAddress && owner.udpLocalAddress.length()<=0)
                {
                    try {
                        if(localAddressCandidate.length()<=0 || !owner.isValidIp(localAddressCandidate)) localAddressCandidate = owner.ipToStr(socket.getLocalAddress());
                        if(owner.isValidIp(localAddressCandidate)) owner.udpLocalAddress = localAddressCandidate;
                    }catch(Throwable ignore){}
                }

                if(localAddressChecks<owner.maxLocalAddressChecks && owner.localAddress.length()<3)
                {
                    localAddressChecks++;
                    try {
                        // Received traffic is the third chance to learn the local address; a
                        // stored candidate is reused for the first three checks only.
                        if(localAddressCandidate.length()<=0 || localAddressChecks>3 || !owner.isValidIp(localAddressCandidate)) localAddressCandidate = owner.ipToStr(socket.getLocalAddress());
                    }catch(Throwable ignore){}
                    try {
                        if(localAddressCandidate.length()>3 && localAddressCandidate.charAt(0)!='0' && !localAddressCandidate.equals("127.0.0.1") && owner.isValidIp(localAddressCandidate) && transportType!=4 && localPort!=owner.reservedPort)
                        {
                            owner.localAddress =  localAddressCandidate;
                            owner.addLocalAddress(localAddressCandidate);
                            log(3,"EVENT,udplocaladdress(3) is "+owner.localAddress);
                        }
                    }catch(Throwable ignore){}
                }

                // Decoding order: audio from the confirmed P2P peer is P2P-decoded, falling back
                // to the raw bytes; loopback traffic with a tunnel is raw; encrypted data is
                // decrypted; other traffic with a tunnel is raw; the rest goes through the owner's
                // decoder. a holds the resulting length, and 0 or less drops the datagram.
                if(PhoneCore.p2pMode>0 && transportType==1 && endpoint!=null && dataPacket.getPort()==p2pRemotePort && p2pRemotePort>9 && owner.ipToStr(dataPacket.getAddress()).equals(p2pRemoteHost) && p2pRemoteHost.length()>0)
                {
                  i=18;
                  //si traffico desde direccion p2p
                  a=endpoint.p2pDecode(dataPacket.getData(),dataPacket.getLength(),decoded);
                  if(a<=0)
                  {
                      i=19;
                      if(owner.logLevel>=9) log(8,"WARNING,xxxxx p2p ep cannot decrypt from "+owner.ipToStr(dataPacket.getAddress())+":"+PhoneCore.intToStr(dataPacket.getPort()));
                      a=dataPacket.getLength();
                      System.arraycopy(dataPacket.getData(), 0, decoded, 0, dataPacket.getLength());
                  }
                }
                else if(owner.tunnelActive && owner.tunnel!=null && owner.ipToStr(dataPacket.getAddress()).equals("127.0.0.1"))
                {
                    i=20;
                    a=dataPacket.getLength();
                    System.arraycopy(dataPacket.getData(), 0, decoded, 0, dataPacket.getLength());
                }
                else if(owner.encryptionEnabled && (owner.encryptionKey!=null && owner.encryptionKey.length>8 && owner.isEncrypted(dataPacket.getData(),dataPacket.getLength())))
                {
                    i=21;
                    a=owner.decrypt(dataPacket.getData(), dataPacket.getLength(), decoded);
                }
                else if(owner.serverEncryption>0 && (owner.encryptionKey!=null && owner.encryptionKey.length>8 && owner.isEncrypted(dataPacket.getData(),dataPacket.getLength())))
                {
                    i=21555;
                    a=owner.decrypt(dataPacket.getData(), dataPacket.getLength(), decoded);
                }
                else if(owner.tunnelActive && owner.tunnel!=null)
                {
                    i=22;
                    a=dataPacket.getLength();
                    System.arraycopy(dataPacket.getData(), 0, decoded, 0, dataPacket.getLength());
                }
                else
                {
                    i=23;
                    a=owner.decode(decoded,0,dataPacket.getData(),dataPacket.getLength());
                }


                if(a>0)
                {

                    // Any decoded data counts as live network and clears networkDown.
                    PhoneCore.udpBytesReceived+=a;
                    owner.lastDataTime = PhoneCore.now();
                    owner.networkDown = 0;
                    
                    i=24;
                    // Decoded text longer than 15 bytes beginning with "Raddr f" is a STUN answer;
                    // only audio and video sockets use it, other roles drop it.
                    if(a>15 && decoded[0]=='R' && decoded[1]=='a' && decoded[2]=='d' && decoded[3]=='d' && decoded[4]=='r' && decoded[5]==' ' && decoded[6]=='f')
                    {
                        //stun answer
                        if(transportType!=1 && transportType!=3) continue;
                        i=25;
                        if(owner.logLevel>=6) log(6,"EVENT, stun answer rec");
                        String res = PhoneCore.bytesToStr(decoded,0,a);
                        int j=res.indexOf(" is ");
                        if(j<=0) continue;

                        // Accepted only within 8 seconds of the request and once per answering
                        // server.
                        if(stunRequestTime==0) continue;
                        if(PhoneCore.now()-stunRequestTime>=8000) continue;
                        if((","+stunSeenHosts).indexOf(","+owner.ipToStr(dataPacket.getAddress())+",")>=0) continue;

                        i=26;
                        // The mapped address is the text after " is ": the IP up to ':' and the
                        // port between ':' and ';'. Text lacking these separators throws and is
                        // handled by the loop's catch.
                        res=res.substring(j+4);
                        String ip=res.substring(0,res.indexOf(':')).trim();
                        int port=PhoneCore.parseInt(res.substring(res.indexOf(':')+1,res.indexOf(';')).trim(),0);
                        if(port<=0 || ip.length()<=3 || ip.charAt(0)=='0' || ip.equals("127.0.0.1") || ip.equals("0.0.0.0") || !owner.isValidIp(ip)) continue;
                        stunSeenHosts += owner.ipToStr(dataPacket.getAddress())+",";
                        // The first answer sets the STUN, public and mapped address; a differing
                        // later answer marks the mapping unstable and turns STUN mode off; a
                        // matching one raises the count and records the public address with both
                        // ports.
                        if(stunAnswers==0)
                        {
                            i=27;
                            if(owner.logLevel>=5) log(5,"EVENT, rtp stun first answer "+ip+":"+PhoneCore.intToStr(port));
                            stunHost = ip;
                            stunPort = port;
                            owner.publicIp = ip;
                            owner.publicPort = port;
                            owner.mappedIp = ip;
                            owner.mappedPort = port;
                            stunAnswers++;
                            owner.addLocalAddress(ip);
                        }
                        else if(port!=stunPort || !ip.equals(stunHost))
                        {
                            if(owner.logLevel>=5) log(5,"EVENT, rtp stun public address is not stable");
                            stunAnswers=-100;
                            owner.stunMode=0;
                        }
                        else
                        {
                            stunAnswers++;
                            if(owner.logLevel>=5) log(5,stunLocalPort==localPort?"EVENT, rtp stun public address found as "+ip+":"+PhoneCore.intToStr(port)+" matching localport":"EVENT, rtp stun public address found as "+ip+":"+PhoneCore.intToStr(port)+" NOT matching localport "+PhoneCore.intToStr(stunLocalPort));
                            owner.addLocalAddress(ip+":"+PhoneCore.intToStr(port));
                            owner.addLocalAddress(ip+":"+PhoneCore.intToStr(localPort));
                        }
                        
                        continue;
                    }
                    else if(peerPort!=dataPacket.getPort() && (peerPort<9 || a>4))
                    {
                        i=24655;
                        if(owner.logLevel>=5) log(5,(peerPort<=0?"EVENT, udp start rec from "+owner.ipToStr(dataPacket.getAddress())+":"+PhoneCore.intToStr(dataPacket.getPort())+" ("+PhoneCore.intToStr(a)+")":"EVENT, udp peer changed from  "+peerHost+":"+PhoneCore.intToStr(peerPort)+" to "+owner.ipToStr(dataPacket.getAddress())+":"+PhoneCore.intToStr(dataPacket.getPort())+" ("+PhoneCore.intToStr(a)+")"));
                        peerPort= dataPacket.getPort();
                        peerHost = owner.ipToStr(dataPacket.getAddress());
                    }

                    // P2P discovery handshake for audio: "IIC,<step>,<id>,". Step 0 answers with
                    // step 1 and records the remote id; step 1 carrying our id answers with step
                    // 2; step 2 carrying the recorded remote id activates P2P and answers with
                    // step 3; step 3 carrying our id activates P2P.
                    if(PhoneCore.p2pRtp>0 && a>6 && endpoint!=null && transportType==1 && decoded[0]=='I' && decoded[1]=='I' && decoded[2]=='C' && decoded[3]==',' && (decoded[4]=='0' || decoded[4]=='1' || decoded[4]=='2' || decoded[4]=='3') && decoded[5]==',')
                    {
                        //p2p path discovery
                        i=30;
                        int method = decoded[4]=='0'?0:(decoded[4]=='1'?1:(decoded[4]=='2'?2:(decoded[4]=='3'?3:-1)));

                        // Seeing any discovery message raises the P2P RTP setting from 1 to 2.
                        if(PhoneCore.p2pRtp==1) PhoneCore.p2pRtp=2;
                        a-=6;
                        String reqId = PhoneCore.bytesToStr(decoded,6,a);
                        int id = PhoneCore.toInt(owner.substringBefore(reqId,",",false).trim());

                        i=31;
                        // A message is acted on only if its id is positive, it did not come from a
                        // server address and P2P is not yet active on the line.
                        int accepted = -1;
                        if(id<=0)
                        {
                            if(owner.logLevel>=4) log(4,"EVENT, wrong id received for p2p path discovery");
                        }
                        else if(owner.isServerAddress(owner.ipToStr(dataPacket.getAddress())))
                        {
                            if(owner.logLevel>=4) log(4,"EVENT, p2p path discovery rec from server ip");
                        }
                        else if(!endpoint.p2pActive) accepted = method;

                        // The local id is chosen lazily at random in 67000..999999.
                        if(endpoint.p2pLocalId<=0) endpoint.p2pLocalId = owner.random(67000, 999999);

                        if(accepted==0)
                        {
                            i=32;
                            // Step 0 is ignored if it carries an id other than the one expected,
                            // or echoes our own id.
                            if(endpoint.p2pExpectedId>0 && endpoint.p2pExpectedId!=id)
                            {
                                if(owner.logLevel>=4) log(4,"EVENT, wrong id c for p2p path discovery "+PhoneCore.intToStr(endpoint.p2pExpectedId)+" "+PhoneCore.intToStr(endpoint.p2pLocalId));
                                continue;
                            }
                            if(endpoint.p2pLocalId==id)
                            {
                                if(owner.logLevel>=4) log(4,"EVENT, wrong id d for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(endpoint.p2pLocalId));
                                continue;
                            }

                            i=33;
                            endpoint.p2pRemoteId = id;
                            byte[] bytes = PhoneCore.strToBytes("IIC,1,"+PhoneCore.intToStr(id)+",");
                            dataPacket.setData(bytes, 0, bytes.length);
                            dataPacket.setLength(bytes.length);
                            // Replies reuse dataPacket, whose address and port are still the
                            // sender's, so each reply goes back to the source.
                            socket.send(dataPacket);
                            continue;
                        }
                                
                        if(accepted==1)
                        {
                            if(id!=endpoint.p2pLocalId)
                            {
                                if(owner.logLevel>=4) log(4,"EVENT, wrong id a for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(endpoint.p2pLocalId));
                                continue;
                            }

                            i=34;
                            String pdiscmsg = "IIC,2,"+PhoneCore.intToStr(endpoint.p2pLocalId)+",";
                            byte[] bytes = PhoneCore.strToBytes(pdiscmsg);
                            dataPacket.setData(bytes, 0, bytes.length);
                            dataPacket.setLength(bytes.length);
                            socket.send(dataPacket);
                            // Step 2 goes out twice without a tunnel, and with a tunnel only when
                            // the random draw exceeds 30.
                            if(!owner.tunnelActive || owner.random(0,100)>30)
                            {
                                byte[] bytes2 = PhoneCore.strToBytes(pdiscmsg);
                                dataPacket.setData(bytes2, 0, bytes2.length);
                                dataPacket.setLength(bytes2.length);
                                socket.send(dataPacket);
                            }
                            if(owner.logLevel>=4) log(4,"EVENT, p2p rtp path found tmp a "+dataPacket.getAddress()+" "+PhoneCore.intToStr(dataPacket.getPort()));
                            continue;
                        }
                            
                        if(accepted==2)
                        {
                            if(endpoint.p2pExpectedId>0 && endpoint.p2pExpectedId!=id)
                            {
                                if(owner.logLevel>=4) log(4,"EVENT, wrong id e for p2p path discovery "+PhoneCore.intToStr(endpoint.p2pExpectedId)+" "+PhoneCore.intToStr(endpoint.p2pLocalId));
                                continue;
                            }
                            if(endpoint.p2pLocalId==id)
                            {
                                if(owner.logLevel>=4) log(4,"EVENT, wrong id f for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(endpoint.p2pLocalId));
                                continue;
                            }
                            if(id!=endpoint.p2pRemoteId)
                            {
                                if(owner.logLevel>=4) log(4,"EVENT, wrong id b for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(endpoint.p2pRemoteId));
                                continue;
                            }

                            i=35;
                            // Activating P2P clears the relay and points the line's RTP target at
                            // the discovered address.
                            owner.p2pFound = true;
                            endpoint.p2pActive = true;
                            p2pRemoteHost = owner.ipToStr(dataPacket.getAddress());
                            p2pRemotePort = dataPacket.getPort();
                            endpoint.relayHost = "";
                            endpoint.relayPort = 0;
                            endpoint.remoteRtpHost = p2pRemoteHost;
                            endpoint.remoteRtpPort = p2pRemotePort;
                            
                            // Step 3 is sent 1 to 3 times: always 3 without a tunnel; with a
                            // tunnel 1 or 2 from the first draw, plus 1 when the second exceeds
                            // 50.
                            int count = (owner.tunnelActive && owner.random(0,100)<=30)?1:2;
                            if(!owner.tunnelActive || owner.random(0,100)>50) count++;
                            String pdiscmsg = "IIC,3,"+PhoneCore.intToStr(id)+",";
                            i=36;
                            for(int n=0; n<count; n++)
                            {
                                byte[] bytes = PhoneCore.strToBytes(pdiscmsg);
                                dataPacket.setData(bytes, 0, bytes.length);
                                dataPacket.setLength(bytes.length);
                                socket.send(dataPacket);
                            }
                            if(owner.logLevel>=4) log(4,"EVENT, p2p rtp path final found b "+p2pRemoteHost+" "+PhoneCore.intToStr(p2pRemotePort));

                            continue;
                        }

                        if(accepted==3)
                        {
                            if(id!=endpoint.p2pLocalId)
                            {
                                if(owner.logLevel>=4) log(4,"EVENT, wrong id j for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(endpoint.p2pLocalId));
                                continue;
                            }

                            i=37;
                            owner.p2pFound = true;
                            endpoint.p2pActive = true;
                            p2pRemoteHost = owner.ipToStr(dataPacket.getAddress());
                            p2pRemotePort = dataPacket.getPort();
                            endpoint.relayHost = "";
                            endpoint.relayPort = 0;
                            endpoint.remoteRtpHost = p2pRemoteHost;
                            endpoint.remoteRtpPort = p2pRemotePort;
                            if(owner.logLevel>=4) log(4,"EVENT, p2p rtp path final found j "+p2pRemoteHost+" "+PhoneCore.intToStr(p2pRemotePort));
                        }
                        continue;
                    }
                    
                    i=38;
                    // Traffic notifications: RTP on an audio or video line in states 12 to 14
                    // while unmuted moves to 3; RTCP and idle signaling or tunnel traffic move to
                    // idle; busy traffic outside a call moves to normal; tunnel media during a
                    // call moves to 3.
                    if(recoveryState<3 && (transportType==1 || transportType==3) && endpoint!=null && endpoint.state>=12 && endpoint.state<15 && owner.muteState==0 && PhoneCore.isRtp(decoded,a)) {recoveryState=3;if(transportType==1)owner.onAudioTraffic("udp1");else owner.onMediaTraffic("udp111");}
                    else if(recoveryState!=1 && transportType==2){recoveryState=1;owner.onIdleTraffic("udp81");}
                    else if(recoveryState!=1 && (transportType==0 || transportType==6) && owner.isIdle()){recoveryState=1;owner.onIdleTraffic("udp2");}
                    else if(recoveryState==1 && (transportType==0 || transportType==6) && (!owner.isIdle() && !owner.isInCall() && owner.muteState==0)){recoveryState=2;owner.onNormalTraffic("udp3");}
                    else if(recoveryState!=1 && (transportType==7 || transportType==8 || transportType==13) && owner.isIdle()) {recoveryState=1;owner.onIdleTraffic("udp5");}
                    else if(recoveryState!=3 && a>11 && (transportType==7 || transportType==8 || transportType==13) && owner.isInCall()) {recoveryState=3;owner.onAudioTraffic("udp6");}
                    else if(recoveryState!=2 && (transportType==7 || transportType==8 || transportType==13) && (!owner.isIdle() && !owner.isInCall())) {recoveryState=2;owner.onNormalTraffic("udp7");}
                    
                    if(transportType==1 && endpoint!=null)
                    {
                        // Audio packets go to the line unless they are exactly CRLFCRLF, or longer
                        // than 20 bytes with bytes 12 to 18 all zero before any RTP has arrived;
                        // those are treated as keepalives and answered with CRLF, up to 99000
                        // replies.
                        if((a>=5 || a<=3 || decoded[0]!=13 || decoded[1]!=10 || decoded[2]!=13 || decoded[3]!=10) && (a<=20 || endpoint.rtpReceived>=1 || decoded[12]!=0 || decoded[13]!=0 || decoded[14]!=0 || decoded[15]!=0 || decoded[16]!=0 || decoded[17]!=0 || decoded[18]!=0)) endpoint.onAudioPacket(owner.ipToStr(dataPacket.getAddress()), dataPacket.getPort(), decoded, a);
                        else if(owner.keepaliveReplies<=99000)
                        {
                            //answer the keepalive
                            owner.keepaliveReplies++;
                            sendText(owner.ipToStr(dataPacket.getAddress()), dataPacket.getPort(), "\r\n");
                        }
                    }
                    else if(transportType==3 && endpoint!=null) endpoint.onVideoPacket(owner.ipToStr(dataPacket.getAddress()), dataPacket.getPort(), decoded, a);
                    else if(transportType==4 && endpoint!=null)
                    {
                        // The relay request handler for role 4 is created on first use and kept.
                        if(relayHandler==null) relayHandler = new RequestHandler(owner,endpoint);
                        relayHandler.handle(this, decoded, a);
                    }
                    else if(transportType==2) continue;
                    else if(transportType==0 && manager!=null) {owner.signalingReceived = true;owner.lastSignalingTime=PhoneCore.now();owner.lastPacketTime=PhoneCore.now();manager.onPacket(owner.ipToStr(dataPacket.getAddress()), dataPacket.getPort(), decoded, a, localPort);}
                    else if(transportType==6 && owner.tunnel!=null) owner.tunnel.onServerPacket(owner.ipToStr(dataPacket.getAddress()), dataPacket.getPort(), decoded, a, localPort,null);
                    else if(transportType==7 && owner.tunnel!=null) owner.tunnel.onMediaPacket(this, decoded, a,null,1);
                    else if(transportType==8 && owner.tunnel!=null && PhoneCore.tunnelMedia) owner.tunnel.onMediaPacket(this, decoded, a,null,2);
                    else if(transportType==9 && owner.tunnel!=null && PhoneCore.tunnelMedia) owner.tunnel.onMediaPacket(this, decoded, a,null,3);
                    else if(transportType==10 && owner.tunnel!=null && PhoneCore.tunnelMedia) owner.tunnel.onMediaPacket(this, decoded, a,null,4);
                    else if(transportType==11 && owner.tunnel!=null && PhoneCore.tunnelMedia) owner.tunnel.onMediaPacket(this, decoded, a,null,5);
                    else if(transportType==12 && owner.tunnel!=null && PhoneCore.tunnelMedia) owner.tunnel.onMediaPacket(this, decoded, a,null,6);
                    else if(transportType==13 && owner.tunnel!=null) owner.signalingReceived = true;
                    else if(transportType!=5){
                        
                  // Role 14 checks the raw datagram for the ASCII prefix "MZPEER" and decodes the
                  // rest with the peer key, expecting NEWUSER or XNEWUSER followed by a username.
                  if(transportType==14 && dataPacket.getLength()>8 && dataPacket.getData()[0]=='M' && dataPacket.getData()[1]=='Z' && dataPacket.getData()[2]=='P' && dataPacket.getData()[3]=='E' && dataPacket.getData()[4]=='E' && dataPacket.getData()[5]=='R' && owner.detectLanPeers!=0)
                  {
                    String peerData = PhoneCore.bytesToStr(decoded, 6, a - 6);
                    String res = owner.decodeWithKey(peerData, "PEER_KEY_PLACEHOLDER");
                    if(res.indexOf("NEWUSER")==0 || res.indexOf("XNEWUSER")==0)
                    {
                        String res2 = owner.substringAfter(res,",",false);
                        String username = owner.substringBefore(res2,",",false);
                        if(username.length()<=0){if(owner.debugLevel>=5) log(5,"WARNING,mzpeer packet with no username received "+res);}
                        else
                        {
                            if(!username.equalsIgnoreCase(owner.getUsername()))
                            {
                                if(owner.debugLevel>=5) log(5,"EVENT,mzpeer received: "+res);
                                boolean reply = true;
                                // The X form marks a reply, so it is stored without answering;
                                // this keeps two peers from replying to each other endlessly.
                                if(res.charAt(0)=='X')
                                {
                                    reply = false;
                                    res = res.substring(1);
                                }
                                
                                owner.addPeer(res);
                                // Replies carry this user's details in the X form, and only when
                                // peer detection is positive and a client exists.
                                if(reply && owner.detectLanPeers>0 && owner.client!=null)
                                {
                                    String usinfo = "XNEWUSER,"+owner.getUsername()+","+owner.client.userInfo+","+owner.deviceInfo+","+(owner.client.getStatus(false))+",";
                                    usinfo = "MZPEER"+owner.encodeWithKey(usinfo, "PEER_KEY_PLACEHOLDER");
                                    sendText(owner.ipToStr(dataPacket.getAddress()), dataPacket.getPort(), usinfo);
                                }
                                
                            }else{
                                if(owner.debugLevel>=7) log(7,"EVENT,mzpeer my details received back: "+res);
                            }
                        }
                    }
                    else if(owner.debugLevel>=5) log(5,"WARNING,unexpected mzpeer packet received "+PhoneCore.intToStr(dataPacket.getLength())+" "+PhoneCore.dumpBytes(decoded,0,a)+" / "+res);
                  } else if(apiMode && transportType==14 && owner.client!=null && owner.client.webApi!=null && !owner.client.webApi.connected && owner.ipToStr(dataPacket.getAddress()).equals("127.0.0.1") && dataPacket.getPort()>0){
                      if(dataPacket.getPort()!=owner.client.webApi.port)
                      {
                            log(5,"EVENT,first api packet received from "+PhoneCore.intToStr(dataPacket.getPort()));
                            owner.client.webApi.host = owner.ipToStr(dataPacket.getAddress());
                            owner.client.webApi.port = dataPacket.getPort();
                            owner.apiPort = dataPacket.getPort();
                            owner.client.webApi.connected = true;
                            owner.client.webApi.onConnected();
                      }
                      else log(5,"EVENT,api packet received from "+PhoneCore.intToStr(dataPacket.getPort()));
                  }
                  else if(owner.debugLevel>=5) log(5,"WARNING,unexpected udp packet received. type: "+PhoneCore.intToStr(transportType)+" len: "+PhoneCore.intToStr(dataPacket.getLength())+" from "+owner.ipToStr(dataPacket.getAddress())+":"+PhoneCore.intToStr(dataPacket.getPort())+": "+PhoneCore.dumpBytes(decoded,0,a));
                }
                    else
                    {
                        i=39;
                        String res = PhoneCore.bytesToStr(decoded,0,a);
                        // Role 5 expects a string decrypted with the shared key that starts "r:"
                        // and holds r, f, s and t fields; the appended comma lets the last field
                        // be read. For example "r:7,f:1,s:0,t:2" is accepted if 7 equals
                        // owner.llcaRef, since f, s and t must each be 0 to 2.
                        String llca = owner.decryptString(res, PhoneCore.llcaKey)+",";
                        if(llca.length()>1 && llca.charAt(0)=='r' && llca.charAt(1)==':')
                        {
                            int ref = PhoneCore.parseInt(owner.substringBetween(llca,"r:",",",false),-1);
                            int f = PhoneCore.parseInt(owner.substringBetween(llca,"f:",",",false),-1);
                            int s = PhoneCore.parseInt(owner.substringBetween(llca,"s:",",",false),-1);
                            int t = PhoneCore.parseInt(owner.substringBetween(llca,"t:",",",false),-1);
                            if(ref==owner.llcaRef && f>=0 && f<=2 && s>=0 && s<=2 && t>=0 && t<=2)
                            {
                                log(7,"EVENT,valid llca0 "+llca);
                                owner.llcaF = f;
                                owner.llcaS = s;
                                owner.llcaT = t;
                            }
                            else log(6,"EVENT,invalid llca1 "+llca);
                        }
                        else log(6,"EVENT,invalid llca2 "+llca);
                        continue;
                    }

                }
                else
                {
                    if(owner.logLevel>=5) log(5,"WARNING,decoded packet is empty");
                }

            }
        }
        else
        {
            //empty packet
            i=14;
            if(owner.logLevel>5) log(5,"WARNING,emtpy udp packet received");
            // Zero-length datagrams trigger a short sleep so repeated empty reads do not spin: 70
            // or 150 ms in low power, otherwise 1 ns or 5 ms.
            if(owner.isLowPower())
            {
                if(owner.fastPolling) sleep(70);
                else sleep(150);
            }
            else{if(owner.fastPolling) sleep(0,1);else sleep(5);}
        }
        
        }
        catch(Throwable tex)
        {
            lastError = true;
            
            try {
                ierror=100;
                if(tex.getMessage()!=null&&tex.getMessage().indexOf("etwork is unreachable")>0&&owner.networkDown<=0) owner.networkDown = 1;
                
                // Failures are classed for logging: stopping is silent, failures within 2 seconds
                // of a network change and "socket closed" are events, the closing port is silent,
                // timeouts log at level 5 and other errors at level 4.
                if(owner==null || owner.stopping) ierror=101;
                else if(owner.networkChangeTime!=0 && PhoneCore.now()-owner.networkChangeTime<2000){ierror=102; log(5,"EVENT,udp socket disconnected ("+PhoneCore.intToStr(i)+" "+PhoneCore.intToStr(localPort)+")");}
                else if(tex.getMessage()!=null && tex.getMessage().indexOf("socket closed")>=0) {ierror=103;  log(4,"EVENT,udp rec event ("+PhoneCore.intToStr(i)+" "+PhoneCore.intToStr(localPort)+") "+tex.getMessage());}
                else if(owner.stopping || localPort==owner.closingPort) {ierror=103;}
                else
                {
                    ierror=105;
                    if(tex.getMessage()!=null)
                    {
                        ierror=106;
                        if(tex.getMessage().indexOf("timed out")>0) log(5,"EVENT,udp rec timeout ("+PhoneCore.intToStr(i)+" "+PhoneCore.intToStr(localPort)+") "+tex.getMessage());
                        else log(4,"WARNING,udp rec error ("+PhoneCore.intToStr(i)+" "+PhoneCore.intToStr(localPort)+") "+tex.getMessage());
                    }else{ierror=107; log(4,"WARNING,udp rec error ("+PhoneCore.intToStr(i)+" "+PhoneCore.intToStr(localPort)+") ");}
                }
            } catch (Throwable tex2) {
                owner.putLog(4,"ERROR,udp rec error error "+PhoneCore.intToStr(i)+" "+PhoneCore.intToStr(ierror));
            }

            // Only the connected flag is cleared; the socket stays open and bound, so the loop
            // keeps receiving on it.
            if(connected && socket!=null)
            {
                try {
                    connected=false;
                } catch (Throwable tex3) {
                    if(owner!=null) owner.log(5,"udp disconnect final",tex3);
                }
            }
            
            // A short pause avoids spinning on repeated failures, and error makes the next
            // accepted datagram log a "resumed" event.
            if(!stopped) try{sleep(0,1);}catch(Throwable ignore){}
            error = true;
        }
    }

    
  }
  catch(Throwable ex)
  {
    // Logs the step markers for an unexpected failure outside the per-packet handling.
    PhoneCore.logFatal("FATALCATCH: 8645fgsssss "+PhoneCore.intToStr(i)+" "+PhoneCore.intToStr(ierror));
  }

    // Whatever ends the loop, the socket is closed and marked stopped and closed so no later send
    // uses it.
    shutdown();
  }

}
