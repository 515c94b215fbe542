package com.lanmelio.mizudroid.sipstack;

import android.gov.nist.core.net.AddressResolver;
import android.gov.nist.javax.sip.ListeningPointExt;
import android.gov.nist.javax.sip.SipStackImpl;
import android.gov.nist.javax.sip.SipStackExt;
import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.gov.nist.javax.sip.stack.HopImpl;
import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.SipFactory;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionState;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.Hop;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.ContentTypeHeader;
import android.javax.sip.header.EventHeader;
import android.javax.sip.header.ExpiresHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.Header;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.MinExpiresHeader;
import android.javax.sip.header.ProxyAuthenticateHeader;
import android.javax.sip.header.SubscriptionStateHeader;
import android.javax.sip.header.ReferToHeader;
import android.javax.sip.header.RSeqHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.ViaHeader;
import android.javax.sip.header.WWWAuthenticateHeader;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owner of the SIP signaling: a JAIN-SIP stack (messages, transactions, dialogs, digest auth) on
 * the signaling port (UDP, TCP or TLS by the transport setting), the registrations of the account
 * (the first) and of the registerEx accounts, and the calls: INVITE/ACK/CANCEL/BYE both ways, re-INVITE for hold, REFER, INFO.
 * The main account's state goes to the app as STATUS,-1 lines, a call's as its CallLine's.
 */
public final class CallManager implements SipListener, AccountManager {
    public PhoneCore phone = null;
    public boolean callPending = false;
    PhoneApi api;
    SipStack stack;
    SipProvider provider;
    ListeningPoint point;
    AddressFactory addresses;
    HeaderFactory headers;
    MessageFactory messages;
    AuthenticationHelper auth;
    Timer timer;
    int localPort = 0;
    final List<String> hops = new ArrayList<String>();   // the next hop's addresses to try (lookup)
    int hopIndex = 0;
    String hopName = "";
    long lastSent = 0;
    int selectedLine = 0;
    String lastDiscReason = "", extraHeader = "";
    final List<Registration> accounts = Collections.synchronizedList(new ArrayList<Registration>());

    /** One address of record on one registrar, and where its REGISTER stands. */
    static final class Registration {
        String user, authUser, password, server, proxy, tag;
        CallIdHeader callId;
        long cseq = 0, refreshAt = 0;
        int expires, challenges = 0;
        int state = 0;   // 0 not registered, 1 registering, 2 registered, 3 unregistering, -1 failed
        boolean main;
    }

    public CallManager(PhoneApi api) {
        this.api = api;
        phone = api.core;
    }

    /** Starts the SIP stack on the signalingport setting (or a free port). */
    public final boolean start() {
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("android.gov.nist");
            Properties p = new Properties();
            p.setProperty("android.javax.sip.STACK_NAME", "webphone" + System.identityHashCode(this));
            p.setProperty("android.gov.nist.javax.sip.TRACE_LEVEL", "0");
            p.setProperty("android.gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");   // MWI without a subscription
            if (phone.iTransport == 2) tls(p);
            stack = factory.createSipStack(p);
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            localPort = phone.signalingPort;
            if (localPort <= 0) localPort = freePort();
            point = stack.createListeningPoint("0.0.0.0", localPort, transport());
            provider = stack.createSipProvider(point);
            provider.addSipListener(this);
            auth = ((SipStackExt) stack).getAuthenticationHelper(this, headers);
            ((SipStackImpl) stack).setAddressResolver(resolver(((SipStackImpl) stack).getAddressResolver()));
            timer = new Timer("sipregister", true);
            timer.schedule(new TimerTask() {
                public void run() {
                    tick();
                }
            }, 1000, 1000);
            phone.log(3, "EVENT,sip stack listening on " + transport() + " port " + localPort, false);
            return true;
        } catch (Throwable e) {
            phone.log(1, "sip stack start", e);
            return false;
        }
    }

    /**
     * TLS with the cipher suites this platform offers (the stack's own list names some it lacks),
     * and the JSSE trust store when one is named (the stack reads it only beside a key store: the
     * same file serves, with no key of ours in it).
     */
    private void tls(Properties p) throws Exception {
        p.setProperty("android.gov.nist.javax.sip.ENABLED_CIPHER_SUITES",
            android.text.TextUtils.join(",", javax.net.ssl.SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites()));
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust == null) return;
        p.setProperty("javax.net.ssl.keyStore", trust);
        p.setProperty("javax.net.ssl.keyStorePassword", System.getProperty("javax.net.ssl.trustStorePassword", ""));
        p.setProperty("javax.net.ssl.keyStoreType", System.getProperty("javax.net.ssl.trustStoreType", java.security.KeyStore.getDefaultType()));
    }

    /** The transport setting (iTransport): 1 TCP, 2 TLS, else UDP. */
    final String transport() {
        return phone.iTransport == 1 ? ListeningPoint.TCP : phone.iTransport == 2 ? ListeningPoint.TLS : ListeningPoint.UDP;
    }

    /** Port of "host:port", else the transport's well-known one (5061 for TLS, 5060). */
    final int portOf(String addr) {
        return PhoneCore.portOf(addr) > 0 ? PhoneCore.portOf(addr) : phone.iTransport == 2 ? 5061 : 5060;
    }

    /** A local port free for the transport. */
    private int freePort() throws Exception {
        if (phone.iTransport == 1 || phone.iTransport == 2) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                return s.getLocalPort();
            }
        }
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Registers the main account (replacing an earlier one). */
    public final synchronized boolean register(String server, String user, String authUser, String password, String proxy) {
        if (accounts.size() > 0 && accounts.get(0).main) accounts.remove(0).main = false;
        Registration r = newRegistration(server, user, authUser, password);
        r.proxy = proxy;
        r.main = true;
        accounts.add(0, r);
        setStatus(r, "Connecting...");
        lookup(r.proxy.length() > 0 ? r.proxy : r.server);
        return send(r, r.expires);
    }

    /**
     * The addresses of the next hop (the proxy, else the server) in the order to try: the tunnel's
     * local socket when the tunnel server is the server; else by DNS as checksrvrecords says (-1 or
     * 2 and up its SRV targets when no port is given, all of them with dnscanfailower; else or when
     * none its A record), then the backup server (backupserver).
     */
    private void lookup(String next) {
        hops.clear();
        hopIndex = 0;
        hopName = next;
        if (phone.tunnelActive && next.equalsIgnoreCase(PhoneCore.tunnelServerAddress)) {
            hops.add(InetAddress.getLoopbackAddress().getHostAddress() + ":" + phone.tunnelSocket.localPort);   // the tunnel's local socket
            return;
        }
        String host = PhoneCore.hostOf(next);
        int srv = phone.checkSrvRecords;
        if (srv != 0 && !PhoneCore.isValidIp(host)) {
            if (PhoneCore.portOf(next) <= 0 && (srv == -1 || srv >= 2)) {
                new AsyncTaskThread(phone, 7, host).waitForDone();
                if (host.equals(phone.srvLookupHost)) {
                    for (String a : phone.srvLookupResult.split(",")) if (a.indexOf(':') > 0 && (hops.isEmpty() || phone.failOver > 0)) hops.add(a);
                }
            }
            if (hops.isEmpty()) {
                new AsyncTaskThread(phone, 8, host).waitForDone();
                if (host.equals(phone.aLookupHost) && PhoneCore.isValidIp(phone.aLookupResult)) hops.add(phone.aLookupResult + ":" + portOf(next));
            }
        }
        if (PhoneCore.backupServer.length() > 0) {
            if (hops.isEmpty()) hops.add(next);
            hops.add(PhoneCore.backupServer);
        }
        if (hops.size() > 0) phone.log(4, "EVENT,sip server " + next + " at " + hops, false);
    }

    /** The address of the next hop now in use (lookup), else addr itself. */
    private String at(String addr) {
        return hops.size() > hopIndex && addr.equalsIgnoreCase(hopName) ? hops.get(hopIndex) : addr;
    }

    /** After a failure (408, 503) the next address of the next hop, if one is left (else the first for the retry). */
    private boolean failover(String reason) {
        if (!reason.startsWith("408") && !reason.startsWith("503")) return false;
        if (hopIndex + 1 < hops.size()) {
            hopIndex++;
            phone.log(3, "EVENT,sip server " + hopName + " failed (" + reason + "), trying " + hops.get(hopIndex), false);
            return true;
        }
        hopIndex = 0;
        return false;
    }

    /** The stack's next-hop resolution: the next hop's name goes to the address in use, others as the stack does. */
    private AddressResolver resolver(final AddressResolver stackResolver) {
        return new AddressResolver() {
            public Hop resolveAddress(Hop h) {
                boolean ours = hops.size() > hopIndex && h.getHost().equalsIgnoreCase(PhoneCore.hostOf(hopName)) && (PhoneCore.portOf(hopName) <= 0 || PhoneCore.portOf(hopName) == h.getPort());
                String to = ours ? hops.get(hopIndex) : "";
                return ours ? new HopImpl(PhoneCore.hostOf(to), portOf(to), h.getTransport()) : stackResolver.resolveAddress(h);
            }
        };
    }

    /** Registers further accounts: "name,user,domain,expire;..." (the main credentials authenticate them). */
    public final synchronized boolean registerEx(String list) {
        if (accounts.size() == 0 || !accounts.get(0).main) return false;
        Registration main = accounts.get(0);
        boolean ret = false;
        for (String entry : list.split(";")) {
            String[] f = entry.split(",", -1);
            if (f.length < 3 || f[1].trim().length() == 0 || f[2].trim().length() == 0) continue;
            String user = f[1].trim(), server = f[2].trim();
            if (find(user, server) != null) continue;
            Registration r = newRegistration(server, user, main.authUser, main.password);
            if (f.length > 3 && PhoneCore.parseInt(f[3].trim(), 0) > 0) r.expires = PhoneCore.parseInt(f[3].trim(), 0);
            accounts.add(r);
            ret = send(r, r.expires) || ret;
        }
        return ret;
    }

    /** Removes every binding (REGISTER with expires 0). */
    public final synchronized boolean unregister() {
        boolean ret = false;
        for (Registration r : accounts) {
            r.refreshAt = 0;
            if (r.state == 1 || r.state == 2) {
                r.state = 3;
                ret = send(r, 0) || ret;
            }
        }
        return ret;
    }

    /** Registers again now (the local address changed). */
    public final synchronized void reRegister() {
        for (Registration r : accounts) if (r.state != 3 && r.state != 0) send(r, r.expires);
    }

    public final boolean isRegistered() {
        synchronized (accounts) {
            return accounts.size() > 0 && accounts.get(0).state == 2;
        }
    }

    /** Waits up to 4 s for pending unregistrations, then stops the stack. */
    public final void shutdown() {
        if (timer != null) timer.cancel();
        for (CallLine l : new ArrayList<CallLine>(phone.lines.items)) hangup(l, "Exit");
        for (int n = 0; n < 400 && pendingUnregister(); n++) PhoneCore.sleepMs(10L);
        if (stack != null) stack.stop();
        stack = null;
    }

    private boolean pendingUnregister() {
        synchronized (accounts) {
            for (Registration r : accounts) if (r.state == 3) return true;
        }
        return false;
    }

    private Registration newRegistration(String server, String user, String authUser, String password) {
        Registration r = new Registration();
        r.server = PhoneCore.normalizeHost(server, server);
        r.user = user.length() > 0 ? user : authUser;   // the login form sets the auth name (sipusername) only
        r.authUser = authUser.length() > 0 ? authUser : user;
        r.password = password;
        r.proxy = "";
        r.tag = Integer.toHexString(phone.random.nextInt());
        r.expires = phone.registerInterval > 0 ? (int) phone.registerInterval : 300;
        return r;
    }

    private Registration find(String user, String server) {
        synchronized (accounts) {
            for (Registration r : accounts) if (r.user.equals(user) && r.server.equalsIgnoreCase(server)) return r;
        }
        return null;
    }

    /** Sends a REGISTER for r with the given expiry (0: remove the binding). */
    private boolean send(Registration r, int expires) {
        try {
            String target = at(r.proxy.length() > 0 ? r.proxy : r.server);
            if (r.callId == null) r.callId = headers.createCallIdHeader(Long.toHexString(phone.random.nextLong() & Long.MAX_VALUE) + "@" + r.tag);
            String ip = localAddressTo(phone.resolveHost(PhoneCore.hostOf(target), 0, true), portOf(target));
            Address aor = addresses.createAddress(addresses.createSipURI(r.user, PhoneCore.hostOf(r.server)));
            ViaHeader via = headers.createViaHeader(ip, localPort, transport(), null);
            if (phone.userPort != 0) via.setRPort();   // use_rport: 0 No
            Request req = messages.createRequest(addresses.createURI("sip:" + r.server), Request.REGISTER, r.callId,
                headers.createCSeqHeader(++r.cseq, Request.REGISTER), headers.createFromHeader(aor, r.tag),
                headers.createToHeader(aor, null), Collections.singletonList(via), headers.createMaxForwardsHeader(70));
            req.addHeader(contact(r.user, ip));
            req.addHeader(headers.createExpiresHeader(expires));
            if (r.proxy.length() > 0) req.addHeader(headers.createRouteHeader(addresses.createAddress("<sip:" + r.proxy + ";lr>")));
            if (PhoneCore.userAgent.length() > 0) req.addHeader(headers.createHeader("User-Agent", PhoneCore.userAgent));
            auth.setAuthenticationHeaders(req);
            ClientTransaction tx = provider.getNewClientTransaction(req);
            tx.setApplicationData(r);
            if (expires > 0 && r.state != 2) {
                r.state = 1;
                if (r.main) phone.regState = 1;
                setStatus(r, "Registering...");
            }
            tx.sendRequest();
            lastSent = PhoneCore.now();
            return true;
        } catch (Throwable e) {
            phone.log(2, "sip register " + r.user + "@" + r.server, e);
            failed(r, "503 Service Unavailable");
            return false;
        }
    }

    /** The local address on the route to the server ("localip" setting first). */
    private String localAddressTo(String ip, int port) throws Exception {
        if (phone.localIp.length() > 0) return phone.localIp;
        DatagramSocket s = new DatagramSocket();
        try {
            s.connect(InetAddress.getByName(ip), port);
            return PhoneCore.ipToStr(s.getLocalAddress());
        } finally {
            s.close();
        }
    }

    private void setStatus(Registration r, String text) {
        if (r.main) api.setStatus(text);
        else phone.log(3, "EVENT,account " + r.user + "@" + r.server + " " + text, false);
    }

    private void failed(Registration r, String reason) {
        if (r.main && r.state != 3 && failover(reason)) {
            send(r, r.expires);
            return;
        }
        boolean unregistering = r.state == 3;
        r.state = unregistering ? 0 : -1;
        r.challenges = 0;
        if (r.main) phone.regState = r.state;
        if (r.main && !unregistering) phone.registerFails++;
        setStatus(r, unregistering ? "Unregistered" : "Register Failed (" + reason + ")");
        if (!unregistering) r.refreshAt = PhoneCore.now() + 30000L;
    }

    /** Refreshes registrations that are due, retries failed ones, sends the CRLF keep-alive. */
    final synchronized void tick() {
        long now = PhoneCore.now();
        for (Registration r : accounts) {
            if (r.refreshAt > 0 && now >= r.refreshAt) {
                r.refreshAt = 0;
                send(r, r.expires);
            }
        }
        for (Outgoing o : subscriptions.toArray(new Outgoing[0])) {
            if (o.refreshAt > 0 && now >= o.refreshAt) {
                o.refreshAt = 0;
                sendOutgoing(o, null, null);
            }
        }
        for (CallLine l : new ArrayList<CallLine>(phone.lines.items)) {
            if (l.incoming && l.state < 12 && phone.ringTimeout > 0 && now - l.setupTime >= phone.ringTimeout) ringTimeout(l);
        }
        int ka = phone.getKeepaliveTime(0, true, true);
        if (ka > 0 && isRegistered() && now - lastSent >= ka) {
            Registration r = accounts.get(0);
            String target = r.proxy.length() > 0 ? r.proxy : r.server;
            try {
                ((ListeningPointExt) point).sendHeartbeat(phone.resolveHost(PhoneCore.hostOf(at(target)), 0, true), portOf(at(target)));
            } catch (Throwable e) {
                phone.log(3, "WARNING,sip keep-alive failed " + e, false);
            }
            lastSent = now;
        }
    }

    // ---- SipListener ----

    public final synchronized void processResponse(ResponseEvent e) {
        Response resp = e.getResponse();
        ClientTransaction tx = e.getClientTransaction();
        int code = resp.getStatusCode();
        CallLine line = find(resp);
        if (line != null) {
            callResponse(line, e);
            return;
        }
        if (code >= 200 && tx != null && tx.getApplicationData() instanceof Outgoing) {
            outgoingResponse((Outgoing) tx.getApplicationData(), e);
            return;
        }
        if (code < 200 || tx == null || !(tx.getApplicationData() instanceof Registration)) return;
        Registration r = (Registration) tx.getApplicationData();
        if (((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber() != r.cseq) return;   // a newer REGISTER is out
        try {
            if ((code == 401 || code == 407) && r.challenges++ < 2) {
                ClientTransaction retry = auth.handleChallenge(realm(resp), tx, provider, r.expires + 60);
                r.cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                retry.setApplicationData(r);
                retry.sendRequest();
                lastSent = PhoneCore.now();
                return;
            }
            MinExpiresHeader min = (MinExpiresHeader) resp.getHeader(MinExpiresHeader.NAME);
            if (code == 423 && min != null && r.state != 3 && min.getExpires() > r.expires) {
                r.expires = min.getExpires();
                send(r, r.expires);
                return;
            }
        } catch (Throwable ex) {
            phone.log(2, "sip authentication", ex);
        }
        if (code >= 300) {
            failed(r, code + " " + resp.getReasonPhrase());
        } else if (r.state == 3) {
            r.state = 0;
            if (r.main) phone.regState = 0;
            setStatus(r, "Unregistered");
        } else {
            int expires = grantedExpires(resp, r);
            boolean was = r.state == 2;
            r.state = 2;
            r.challenges = 0;
            r.refreshAt = PhoneCore.now() + Math.max(expires * 800L, 1000L);
            if (r.main) phone.regState = 2;
            if (!was) setStatus(r, "Registered.");
            if (!was && r.main) watchLists();
            if (r.main && PhoneCore.offlineChatMode == 2) resend(null);
        }
    }

    /**
     * The expiry the registration is refreshed by, as acceptsrvexpire says: 0 ours (registerinterval),
     * 1 the one the registrar granted to our contact (else its Expires header), 2 its Expires header;
     * ours where the answer has none.
     */
    private int grantedExpires(Response resp, Registration r) {
        ListIterator<?> it = resp.getHeaders(ContactHeader.NAME);
        while (phone.acceptSrvExpire == 1 && it.hasNext()) {
            ContactHeader c = (ContactHeader) it.next();
            SipURI uri = (SipURI) c.getAddress().getURI();
            if (uri.getPort() == localPort && r.user.equals(uri.getUser()) && c.getExpires() >= 0) return c.getExpires();
        }
        ExpiresHeader h = resp.getExpires();
        return h != null && phone.acceptSrvExpire > 0 ? h.getExpires() : r.expires;
    }

    public final synchronized void processTimeout(TimeoutEvent e) {
        ClientTransaction tx = e.getClientTransaction();
        if (tx != null && tx == (tx.getApplicationData() instanceof CallLine ? ((CallLine) tx.getApplicationData()).inviteTx : null)) {
            ((CallLine) tx.getApplicationData()).end("408 Request Timeout", 2);
            return;
        }
        if (tx != null && tx.getApplicationData() instanceof Outgoing) outgoingDone((Outgoing) tx.getApplicationData(), 408, "Request Timeout", 0);
        if (tx == null || !(tx.getApplicationData() instanceof Registration)) return;
        Registration r = (Registration) tx.getApplicationData();
        if (((CSeqHeader) tx.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() == r.cseq) failed(r, "408 Request Timeout");
    }

    public final void processIOException(IOExceptionEvent e) {}
    public final void processTransactionTerminated(TransactionTerminatedEvent e) {}
    public final void processDialogTerminated(DialogTerminatedEvent e) {}

    /** A challenge with the account's realm (realm setting), where one is set, in place of the server's: the digest answer uses it. */
    private Response realm(Response resp) throws Exception {
        for (String h : new String[] {WWWAuthenticateHeader.NAME, ProxyAuthenticateHeader.NAME})
            if (phone.realm.length() > 0 && resp.getHeader(h) != null) ((WWWAuthenticateHeader) resp.getHeader(h)).setRealm(phone.realm);
        return resp;
    }

    // ---- AccountManager: the credentials of the challenged registration ----

    public final UserCredentials getCredentials(ClientTransaction tx, final String realm) {
        final Registration r = tx.getApplicationData() instanceof Registration ? (Registration) tx.getApplicationData() : accounts.get(0);
        return new UserCredentials() {
            public String getUserName() { return r.authUser; }
            public String getPassword() { return r.password; }
            public String getSipDomain() { return realm; }
        };
    }

    // ---- calls ----

    /** The line of a message (by its Call-ID), or null. */
    private CallLine find(android.javax.sip.message.Message m) {
        String id = ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
        synchronized (phone.lines.items) {
            for (CallLine l : phone.lines.items) if (l.session.callId.equals(id)) return l;
        }
        return null;
    }

    /** Line n; for -1 the selected line (else the first one set up); for -2 the ringing incoming call. */
    final CallLine line(int n) {
        synchronized (phone.lines.items) {
            for (CallLine l : phone.lines.items) if (l.state < 15 && (n > 0 ? l.lineNumber == n : n == -1 ? l.lineNumber == selectedLine : l.incoming && l.state < 12)) return l;
            for (CallLine l : phone.lines.items) if (n == -1 && l.state < 15) return l;
        }
        return null;
    }

    private CallLine newLine(boolean incoming, String peer) {
        int n = 1;
        while (line(n) != null) n++;
        CallLine l = new CallLine(phone, n, incoming, peer);
        if (phone.lines.activeCount() == 0) AudioPlayer.audioState(phone, true);
        phone.lines.items.add(l);
        if (phone.tunnelActive) phone.countTunneledCall();
        if (line(selectedLine) == null) selectedLine = n;
        return l;
    }

    /** The registrar (host[:port]) and the next hop (the proxy, else the registrar). */
    private String server() {
        return PhoneCore.normalizeHost(api.serverAddress, api.serverAddress);
    }

    private String localIp() throws Exception {
        String hop = at(api.statusText2.length() > 0 ? api.statusText2 : server());
        return localAddressTo(phone.resolveHost(PhoneCore.hostOf(hop), 0, true), portOf(hop));
    }

    /** A number, user@domain or sip: URI as a SIP URI on the account's server. */
    private SipURI target(String to) throws Exception {
        to = to.trim();
        if (to.toLowerCase().startsWith("sip:")) to = to.substring(4);
        return (SipURI) addresses.createURI("sip:" + (to.indexOf('@') > 0 ? to : to + "@" + server()));
    }

    /** Contact, Route (the proxy), User-Agent, the app's extra header and the customsipheader ones on a request. */
    private void common(Request req, String ip) throws Exception {
        req.setHeader(contact(ip));
        if (api.statusText2.length() > 0 && req.getHeader("Route") == null) req.addHeader(headers.createRouteHeader(addresses.createAddress("<sip:" + api.statusText2 + ";lr>")));
        if (PhoneCore.userAgent.length() > 0) req.setHeader(headers.createHeader("User-Agent", PhoneCore.userAgent));
        for (String h : (extraHeader + "\r\n" + phone.customSipHeader).split("\r\n")) if (h.indexOf(':') > 0) req.setHeader(headers.createHeader(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim()));
    }

    private ContactHeader contact(String ip) throws Exception {
        return contact(me(), ip);
    }

    /** Our contact for user, with the transport when it is not UDP. */
    private ContactHeader contact(String user, String ip) throws Exception {
        SipURI uri = addresses.createSipURI(user, ip);
        uri.setPort(localPort);
        if (phone.iTransport == 1 || phone.iTransport == 2) uri.setTransportParam(transport());
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private void sendInDialog(CallLine l, Request req) throws Exception {
        ClientTransaction tx = provider.getNewClientTransaction(req);
        tx.setApplicationData(l);
        l.dialog.sendRequest(tx);
    }

    /** Places a call on a new line: INVITE with an SDP offer; the line, or null. */
    public final synchronized CallLine call(String to, boolean conference) {
        CallLine l = null;
        try {
            SipURI uri = target(to.indexOf(':') < 0 ? phone.techPrefix + to : to);   // the tech prefix before a dialled number
            if (api.capabilityRequested) {   // capabilityrequest: what the far end supports (OPTIONS)
                Outgoing o = new Outgoing();
                o.method = Request.OPTIONS;
                o.user = to;
                sendOutgoing(o, null, null);
            }
            l = newLine(false, uri.getUser() != null ? uri.getUser() : to);
            l.peerUri = uri.toString();
            l.conference = conference;
            if (!conference) others(l, 2);
            String ip = localIp();
            // hidemyidentity: an anonymous From (RFC 3323)
            Address from = addresses.createAddress(phone.hideMyIdentity ? addresses.createSipURI("anonymous", "anonymous.invalid") : addresses.createSipURI(me(), PhoneCore.hostOf(server())));
            String name = phone.hideMyIdentity ? "Anonymous" : api.callTo.length() > 0 ? api.callTo : api.displayName2;   // a forced name, else the displayname setting
            if (name.length() > 0) from.setDisplayName(name);
            ViaHeader via = headers.createViaHeader(ip, localPort, transport(), null);
            if (phone.userPort != 0) via.setRPort();   // use_rport: 0 No
            CallIdHeader id = provider.getNewCallId();
            l.session.callId = id.getCallId();
            Request inv = messages.createRequest(uri, Request.INVITE, id, headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(from, Integer.toHexString(phone.random.nextInt())), headers.createToHeader(addresses.createAddress(uri), null),
                Collections.singletonList(via), headers.createMaxForwardsHeader(70));
            // enabledirectcalls: a user at another host is called there directly with 2 (Always), with 1
            // (Check) at an IP address, with 3 (Crossdomain) at another domain; else through the server
            int d = phone.enableDirectCalls;
            boolean byIp = PhoneCore.isValidIp(uri.getHost()), other = !server().equalsIgnoreCase(uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : ""));
            boolean direct = other && (d == 2 || d == 1 && byIp || d == 3 && !byIp);
            if (other && !direct) inv.addHeader(headers.createRouteHeader(addresses.createAddress("<sip:" + (api.statusText2.length() > 0 ? api.statusText2 : server()) + ";lr>")));
            common(inv, ip);
            if (direct) inv.removeHeader("Route");
            if (phone.hideMyIdentity) inv.addHeader(headers.createHeader("Privacy", "id"));
            if (phone.prack) inv.addHeader(headers.createSupportedHeader("100rel"));   // reliable provisional answers, PRACKed
            inv.setContent(l.sdp(ip, true), headers.createContentTypeHeader("application", "sdp"));
            l.invite = inv;
            l.inviteTx = provider.getNewClientTransaction(inv);
            l.inviteTx.setApplicationData(l);
            l.dialog = l.inviteTx.getDialog();
            l.state = 1;
            l.status("Starting call");
            l.inviteTx.sendRequest();
            return l;
        } catch (Throwable e) {
            phone.log(2, "sip invite " + to, e);
            if (l != null) l.end("503 Service Unavailable", 1);
            return null;
        }
    }

    /** Answers to our INVITEs (and the in-dialog requests of a line). */
    private void callResponse(CallLine l, ResponseEvent e) {
        Response resp = e.getResponse();
        int code = resp.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) resp.getHeader(CSeqHeader.NAME);
        try {
            if (cseq.getMethod().equals(Request.REFER)) {
                if (code >= 200 && code < 300) hangup(l, "Transferred");
                return;
            }
            if (!cseq.getMethod().equals(Request.INVITE)) return;
            if (code < 200) {
                // a 183 as changesptoring says: 1, 2 and 4 ring, 3 and 4 start its early media
                int sp = code == 183 ? phone.changeSpToRing : 1;
                if (phone.prack && resp.getHeader(RSeqHeader.NAME) != null) e.getDialog().sendRequest(provider.getNewClientTransaction(e.getDialog().createPrack(resp)));
                if (code > 100 && l.state < 7 && !l.cancelPending && sp != 0) {
                    l.state = 7;
                    if (sp != 3) l.setup("Ringing");
                }
                if (sp >= 3 && resp.getRawContent() != null && !l.cancelPending && l.setRemoteSdp(new String(resp.getRawContent(), "UTF-8"))) l.startMedia();
                if (l.cancelPending) cancel(l);
                return;
            }
            if (code < 300) {
                Dialog d = e.getDialog();
                d.sendAck(d.createAck(cseq.getSeqNumber()));
                if (resp.getRawContent() != null && !l.setRemoteSdp(new String(resp.getRawContent(), "UTF-8"))) {
                    l.dialog = d;    // no codec we take, or plain RTP where SRTP is a must
                    sendInDialog(l, d.createRequest(Request.BYE));
                    l.end("488 Not Acceptable Here", 1);
                    return;
                }
                if (l.cancelPending) {
                    l.dialog = d;
                    sendInDialog(l, d.createRequest(Request.BYE));
                    l.end(l.discReason, 1);
                } else {
                    l.connected();
                    if (l.transferTo != null) transfer(l, l.transferTo);   // an Unattended with hold transfer, now held
                    l.transferTo = null;
                }
                return;
            }
            if ((code == 401 || code == 407) && l.challenges++ < 2 && l.state < 13) {
                ClientTransaction retry = auth.handleChallenge(realm(resp), e.getClientTransaction(), provider, 5);
                retry.setApplicationData(l);
                l.inviteTx = retry;
                l.dialog = retry.getDialog();
                retry.sendRequest();
                return;
            }
            if (l.state < 13) l.end(l.cancelPending ? l.discReason : code + " " + resp.getReasonPhrase(), l.cancelPending ? 1 : 2);
        } catch (Throwable ex) {
            phone.log(2, "sip call response " + code, ex);
        }
    }

    public final synchronized void processRequest(RequestEvent e) {
        Request req = e.getRequest();
        String m = req.getMethod();
        try {
            if (m.equals(Request.ACK)) {
                CallLine l = find(req);
                if (l != null && req.getRawContent() != null && l.remoteRtpPort <= 0) l.setRemoteSdp(new String(req.getRawContent(), "UTF-8"));
                return;
            }
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(req);
            if (m.equals(Request.MESSAGE) || m.equals(Request.NOTIFY) && find(req) == null || m.equals(Request.SUBSCRIBE)) {
                imRequest(req, st);
                return;
            }
            CallLine l = find(req);
            if (m.equals(Request.INVITE) && l == null) {
                incoming(req, st);
            } else if (l == null) {
                st.sendResponse(messages.createResponse(m.equals(Request.OPTIONS) ? 200 : 481, req));
            } else if (m.equals(Request.INVITE)) {
                if (req.getRawContent() != null && !l.setRemoteSdp(new String(req.getRawContent(), "UTF-8"))) {
                    st.sendResponse(messages.createResponse(488, req));
                    return;
                }
                Response r = messages.createResponse(200, req);
                String ip = localIp();
                r.addHeader(contact(ip));
                r.setContent(l.sdp(ip, false), headers.createContentTypeHeader("application", "sdp"));
                st.sendResponse(r);
            } else if (m.equals(Request.CANCEL)) {
                st.sendResponse(messages.createResponse(200, req));
                if (l.state < 12) {
                    respond(l, 487, false);
                    l.end("Canceled", 2);
                }
            } else if (m.equals(Request.REFER) && l.state >= 13 && req.getHeader(ReferToHeader.NAME) != null) {
                // transferred by the far end: call the target, leave this call
                st.sendResponse(messages.createResponse(202, req));
                call(((ReferToHeader) req.getHeader(ReferToHeader.NAME)).getAddress().getURI().toString(), false);
                hangup(l, "Transferred");
            } else {
                st.sendResponse(messages.createResponse(200, req));
                if (m.equals(Request.BYE)) l.end(l.state >= 13 ? "Remote hangup" : "Canceled", 2);
            }
        } catch (Throwable ex) {
            phone.log(2, "sip request " + m, ex);
        }
    }

    /** A new incoming call: 180 Ringing and the Ringing line for the app (forwarded or answered at once when the settings say so). */
    private void incoming(Request req, ServerTransaction st) throws Exception {
        FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
        SipURI uri = (SipURI) from.getAddress().getURI();
        CallLine l = newLine(true, uri.getUser() != null ? uri.getUser() : uri.getHost());
        l.invite = req;
        l.inviteSt = st;
        l.dialog = st.getDialog();
        l.peerUri = uri.toString();
        l.displayName = from.getAddress().getDisplayName() != null ? from.getAddress().getDisplayName() : "";
        l.session.callId = ((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId();
        l.session.tag = Integer.toHexString(phone.random.nextInt());
        l.state = 7;
        if (req.getRawContent() != null && !l.setRemoteSdp(new String(req.getRawContent(), "UTF-8"))) {
            respond(l, 488, false);
            l.end("488 Not Acceptable Here", 1);
            return;
        }
        if (phone.callForwardAlways.length() > 0) {
            forward(l, phone.callForwardAlways);
            return;
        }
        // busy: during a phone call of the device as rejectonphonebusy says, during a call as
        // rejectonvoipbusy (rejectOnBusy, its Auto worked out): 0 rejects, 2 forwards, else it rings
        int busy = phone.isNativeCallActive() ? phone.rejectOnPhoneBusy : phone.lines.activeCount() <= 1 ? 1 : phone.rejectOnBusy ? 0 : phone.egate("rejectonvoipbusy", 1) == 2 ? 2 : 1;
        if (busy == 2 && phone.callForwardOnBusy.length() > 0) {
            forward(l, phone.callForwardOnBusy);
            return;
        }
        if (busy == 0 || phone.autoIgnore == 1) {   // autoIgnore 1: Reject
            reject(l, busy == 0 ? "Busy" : "Rejected");
            return;
        }
        respond(l, 180, false);
        // autoIgnore 2 (Ignore), and do not disturb when honordnd: unanswered, the app is not rung
        if (phone.autoIgnore != 2 && !(phone.honorDnd > 0 && phone.isDndOn())) l.setup("Ringing");
        // Transfer: answered and passed on to the backup target (a licensed feature, as the call screen's transfer)
        boolean transfer = phone.callForwardBackup.length() > 0 && PhoneCore.featureLevel > 0;
        if (phone.autoAccept || transfer) answer(l);
        if (transfer) transfer(l, phone.callForwardBackup);
    }

    /** A response to the line's incoming INVITE, with our tag, Contact and (sdp) our answer. */
    private void respond(CallLine l, int code, boolean sdp) throws Exception {
        Response r = messages.createResponse(code, l.invite);
        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(l.session.tag);
        String ip = localIp();
        if (code < 300) r.addHeader(contact(ip));
        if (sdp) r.setContent(l.sdp(ip, l.remoteRtpPort <= 0), headers.createContentTypeHeader("application", "sdp"));
        l.inviteSt.sendResponse(r);
    }

    /**
     * autohold and automute (1 on incoming calls, 2 on outgoing, 3 both, 4 on a line switch): the
     * other lines in call are held or muted when l is answered (why 1), placed (2) or switched to (4).
     */
    final void others(CallLine l, int why) {
        for (CallLine o : new ArrayList<CallLine>(phone.lines.items)) {
            if (o == l || o.state < 13 || o.state >= 15) continue;
            if ((phone.autoHold == why || phone.autoHold == 3 && why < 3) && PhoneCore.featureLevel > 0) hold(o, true);   // where the call screen offers hold
            if (phone.autoMute == why || phone.autoMute == 3 && why < 3) o.muteOut = o.muteIn = true;
        }
    }

    /** Accepts a ringing incoming call: 200 OK with our SDP, media starts. */
    public final synchronized boolean answer(CallLine l) {
        if (l == null || !l.incoming || l.state >= 12) return false;
        try {
            others(l, 1);
            respond(l, 200, true);
            l.connected();
            return true;
        } catch (Throwable e) {
            phone.log(2, "sip answer", e);
            return false;
        }
    }

    /** Rejects a ringing incoming call (userrejectdisccode, else 486 Busy Here). */
    public final synchronized boolean reject(CallLine l, String reason) {
        if (l == null || !l.incoming || l.state >= 12) return false;
        try {
            respond(l, phone.userRejectDiscCode >= 400 ? phone.userRejectDiscCode : 486, false);
        } catch (Throwable e) {
            phone.log(2, "sip reject", e);
        }
        l.end(reason, 1);
        return true;
    }

    /** An incoming call that rang ringtimeout ms unanswered: 480 Temporarily Unavailable, and it ends as missed. */
    private void ringTimeout(CallLine l) {
        try {
            respond(l, 480, false);
        } catch (Throwable e) {
            phone.log(2, "sip ring timeout", e);
        }
        l.end("Ring timeout", 1);
    }

    /** Redirects a ringing incoming call to another number (302 with its Contact). */
    public final synchronized boolean forward(CallLine l, String to) {
        if (l == null || !l.incoming || l.state >= 12) return false;
        try {
            Response r = messages.createResponse(302, l.invite);
            ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(l.session.tag);
            r.addHeader(headers.createContactHeader(addresses.createAddress(target(to))));
            l.inviteSt.sendResponse(r);
        } catch (Throwable e) {
            phone.log(2, "sip forward", e);
        }
        l.end("Forwarded to " + to, 1);
        return true;
    }

    /** Ends a call from this side: CANCEL while it rings out, a reject while it rings in, else BYE. */
    public final synchronized boolean hangup(CallLine l, String reason) {
        if (l == null) return false;
        try {
            if (l.incoming && l.state < 12) return reject(l, reason);
            if (l.state < 13 && l.inviteTx != null) {
                // CANCEL once a provisional answer came; the line ends with the INVITE's final answer
                l.discReason = reason;
                l.cancelPending = true;
                if (l.inviteTx.getState() == TransactionState.PROCEEDING) cancel(l);
                return true;
            }
            if (l.state < 15) sendInDialog(l, l.dialog.createRequest(Request.BYE));
        } catch (Throwable e) {
            phone.log(2, "sip hangup", e);
        }
        l.end(reason, 1);
        return true;
    }

    private void cancel(CallLine l) throws Exception {
        if (l.cancelSent) return;
        l.cancelSent = true;
        provider.getNewClientTransaction(l.inviteTx.createCancel()).sendRequest();
    }

    /**
     * Hold or resume: re-INVITE with sendonly or sendrecv; the recorder stops sending while held.
     * holdtypeonhold: Never (-2) holds no call, Hold (2) only here (no re-INVITE), Otherparty (3)
     * only at the other party (our audio goes on), Both (4) and Auto both.
     */
    public final synchronized boolean hold(CallLine l, boolean on) {
        if (l == null || l.state < 13 || l.state >= 15 || phone.holdType == -2) return false;
        l.holdState = on ? 3 : 0;
        return phone.holdType == 2 || update(l);
    }

    /** A re-INVITE with the line's SDP as it stands: a hold, a resume, or the final codec alone. */
    final synchronized boolean update(CallLine l) {
        try {
            Request r = l.dialog.createRequest(Request.INVITE);
            String ip = localIp();
            common(r, ip);
            r.setContent(l.sdp(ip, true), headers.createContentTypeHeader("application", "sdp"));
            sendInDialog(l, r);
            return true;
        } catch (Throwable e) {
            phone.log(2, "sip update", e);
            return false;
        }
    }

    /**
     * Transfer: REFER to the number; the call ends once the far end accepts it. transfertype:
     * Unattended with hold (6) holds the call first (the REFER follows the hold's answer),
     * Unattended drop (1) ends it at once. To the
     * party of another line in call (no number: the other line), the Refer-To replaces that call
     * (transfwithreplace Yes, or Auto with an Attended (5) transfer).
     */
    public final synchronized boolean transfer(CallLine l, String to) {
        CallLine o = null;
        synchronized (phone.lines.items) {
            for (CallLine c : phone.lines.items) if (c != l && c.state >= 13 && c.state < 15 && (to.trim().length() == 0 || c.peerName.equals(to.trim()))) o = c;
        }
        if (l == null || l.state < 13 || l.state >= 15 || to.trim().length() == 0 && o == null) return false;
        try {
            if (phone.transferType == 6 && l.holdState < 3 && phone.holdType != -2) {   // held first: the REFER goes once the hold is answered
                if (phone.holdType == 2) hold(l, true);   // held here only: no answer to wait for
                else {
                    l.transferTo = to;
                    return hold(l, true);
                }
            }
            Request r = l.dialog.createRequest(Request.REFER);
            common(r, localIp());
            SipURI uri = target(o != null ? o.peerName : to);
            if (o != null && (phone.transfWithReplace > 0 || phone.transfWithReplace < 0 && phone.transferType == 5))
                uri.setHeader("Replaces", java.net.URLEncoder.encode(o.session.callId + ";to-tag=" + o.dialog.getRemoteTag() + ";from-tag=" + o.dialog.getLocalTag(), "UTF-8"));
            r.addHeader(headers.createReferToHeader(addresses.createAddress(uri)));
            sendInDialog(l, r);
            if (phone.transferType == 1) hangup(l, "Transferred");
            return true;
        } catch (Throwable e) {
            phone.log(2, "sip refer", e);
            return false;
        }
    }

    /** DTMF as SIP INFO (application/dtmf-relay), one request per digit. */
    public final synchronized boolean sendInfo(CallLine l, String digits) {
        try {
            for (char c : digits.toCharArray()) {
                if (c == ' ') continue;
                Request r = l.dialog.createRequest(Request.INFO);
                r.setContent("Signal=" + c + "\r\nDuration=160\r\n", headers.createContentTypeHeader("application", "dtmf-relay"));
                sendInDialog(l, r);
            }
            return true;
        } catch (Throwable e) {
            phone.log(2, "sip info", e);
            return false;
        }
    }

    /** A header of the line's INVITE ("" when none). */
    public final String getHeader(CallLine l, String name) {
        Header h = l != null && l.invite != null ? l.invite.getHeader(name) : null;
        return h == null ? "" : h.toString().substring(h.toString().indexOf(':') + 1).trim();
    }

    // ---- chat, presence, BLF and MWI: MESSAGE, SUBSCRIBE/NOTIFY, PUBLISH ----

    /** A MESSAGE, SUBSCRIBE or PUBLISH of ours, kept for its answer (a subscription also for its refresh). */
    static final class Outgoing {
        String method, user, event, text, type, body;
        int challenges = 0;
        long refreshAt = 0;
    }
    final List<Outgoing> subscriptions = Collections.synchronizedList(new ArrayList<Outgoing>());
    /** The chats kept for peers that were not reached (offlinechat). */
    final List<Outgoing> offline = Collections.synchronizedList(new ArrayList<Outgoing>());
    /** The dialogs of those who SUBSCRIBEd to our presence. */
    final List<Dialog> watchers = Collections.synchronizedList(new ArrayList<Dialog>());

    /** The registered user (the From of our requests). */
    private String me() {
        synchronized (accounts) {
            return accounts.size() > 0 ? accounts.get(0).user : api.username;
        }
    }

    private int presenceExpires() {
        return phone.presenceExpireSec > 0 ? (int) phone.presenceExpireSec : 600;
    }

    /** A MESSAGE to user: a chat (text: what the delivery report is for) or an isComposing state. */
    public final synchronized boolean sendMessage(String user, String body, String type, String text) {
        Outgoing o = new Outgoing();
        o.method = Request.MESSAGE;
        o.user = user;
        o.text = text;
        o.type = type;
        o.body = body;
        return sendOutgoing(o, type, body);
    }

    /** offlinechat: sends the chats kept for user (null: for everyone) again. */
    private void resend(String user) {
        for (Outgoing o : offline.toArray(new Outgoing[0])) if ((user == null || o.user.equals(user)) && offline.remove(o)) sendOutgoing(o, o.type, o.body);
    }

    /** Subscribes an event package ("presence", "dialog") of user, once; refreshed before it expires. */
    public final synchronized boolean subscribe(String user, String event) {
        synchronized (subscriptions) {
            for (Outgoing o : subscriptions) if (o.user.equals(user) && o.event.equals(event)) return true;
        }
        Outgoing o = new Outgoing();
        o.method = Request.SUBSCRIBE;
        o.user = user;
        o.event = event;
        subscriptions.add(o);
        if (event.equals("presence")) publish(user, ourPresence(user), "");   // a waiting watcher is allowed now
        return sendOutgoing(o, null, null);
    }

    private String ourPresence() {
        return phone.lastPresence.length() > 0 ? phone.lastPresence : "Online";
    }

    /** Our presence to user: the status picked for that contact (upresence_<user>), with "Default" the general one. */
    private String ourPresence(String user) {
        String s = phone.gate("upresence_" + user, "").trim();
        return s.length() > 0 && !s.equalsIgnoreCase("default") ? s : ourPresence();
    }

    /** Whether we watch user's presence (the app's Allow subscribes back, as do our lists): only they get ours. */
    private boolean watching(String user) {
        synchronized (subscriptions) {
            for (Outgoing o : subscriptions) if (o.user.equals(user) && o.event.equals("presence")) return true;
        }
        return false;
    }

    /**
     * Our presence: a NOTIFY to the watchers (only to peer's when given, else it becomes our
     * status, and a watcher with a status picked for it keeps that), and a PUBLISH to the server
     * when presence goes through it (enablepresencesip).
     */
    public final synchronized boolean publish(String peer, String status, String note) {
        if (peer.length() <= 0) phone.lastPresence = status;
        String pidf = pidf(status.length() > 0 ? status : ourPresence(), note);   // none: the general one in force
        for (Dialog d : watchers.toArray(new Dialog[0])) {
            String u = ((SipURI) d.getRemoteParty().getURI()).getUser();
            if ((peer.length() <= 0 || peer.equals(u)) && watching(u)) notifyWatcher(d, presenceExpires(), peer.length() > 0 ? pidf : pidf(ourPresence(u), note));
        }
        if (peer.length() > 0 || phone.enablePresenceSip <= 0) return true;
        Outgoing o = new Outgoing();
        o.method = Request.PUBLISH;
        o.user = me();
        o.event = "presence";
        return sendOutgoing(o, "application/pidf+xml", pidf);
    }

    /** After registration: the presence of the presenceuserlist users and the BLF of the blfuserlist ones. */
    private void watchLists() {
        for (String u : phone.presenceUserList.split("[,;]")) if (PhoneCore.enablePresence > 0 && u.trim().length() > 0) subscribe(u.trim(), "presence");
        for (String u : phone.blfUserList.split("[,;]")) if (PhoneCore.enableBlf > 0 && u.trim().length() > 0) subscribe(u.trim(), "dialog");
    }

    /** Sends o's request out of dialog to its user (with the body of the given type, if any). */
    private boolean sendOutgoing(Outgoing o, String type, String body) {
        try {
            SipURI uri = target(o.user);
            String ip = localIp();
            boolean hide = phone.hideMyIdentity && o.method.equals(Request.OPTIONS);   // hidemyidentity: a call's capability query is anonymous as its INVITE
            Address from = addresses.createAddress(hide ? addresses.createSipURI("anonymous", "anonymous.invalid") : addresses.createSipURI(me(), PhoneCore.hostOf(server())));
            ViaHeader via = headers.createViaHeader(ip, localPort, transport(), null);
            if (phone.userPort != 0) via.setRPort();   // use_rport: 0 No
            Request req = messages.createRequest(uri, o.method, provider.getNewCallId(), headers.createCSeqHeader(1L, o.method),
                headers.createFromHeader(from, Integer.toHexString(phone.random.nextInt())), headers.createToHeader(addresses.createAddress(uri), null),
                Collections.singletonList(via), headers.createMaxForwardsHeader(70));
            common(req, ip);
            if (hide) req.addHeader(headers.createHeader("Privacy", "id"));
            if (o.event != null) {
                req.addHeader(headers.createEventHeader(o.event));
                req.addHeader(headers.createExpiresHeader(presenceExpires()));
            }
            if (o.event != null && o.method.equals(Request.SUBSCRIBE)) {
                req.addHeader(headers.createAcceptHeader("application", o.event.equals("presence") ? "pidf+xml" : "dialog-info+xml"));
            }
            if (body != null) req.setContent(body, headers.createContentTypeHeader(type.substring(0, type.indexOf('/')), type.substring(type.indexOf('/') + 1)));
            ClientTransaction tx = provider.getNewClientTransaction(req);
            tx.setApplicationData(o);
            tx.sendRequest();
            return true;
        } catch (Throwable e) {
            phone.log(2, "sip " + o.method + " " + o.user, e);
            return false;
        }
    }

    private void outgoingResponse(Outgoing o, ResponseEvent e) {
        Response resp = e.getResponse();
        int code = resp.getStatusCode();
        try {
            if ((code == 401 || code == 407) && o.challenges++ < 2) {
                ClientTransaction retry = auth.handleChallenge(realm(resp), e.getClientTransaction(), provider, 5);
                retry.setApplicationData(o);
                retry.sendRequest();
                return;
            }
        } catch (Throwable ex) {
            phone.log(2, "sip authentication", ex);
        }
        outgoingDone(o, code, resp.getReasonPhrase(), resp.getExpires() != null ? resp.getExpires().getExpires() : presenceExpires());
    }

    /**
     * The final answer to o: a chat's delivery report (CHATREPORT with 2 and the start of the md5
     * of its text) or its failure; a subscription is refreshed at 80% of its time, retried in a
     * minute when it failed.
     */
    private void outgoingDone(Outgoing o, int code, String reason, int expires) {
        o.challenges = 0;
        if (o.method.equals(Request.MESSAGE) && o.text != null) {
            if (code < 300) phone.sendNotification("CHATREPORT,-1," + o.user + ",2," + code + ",delivered," + md5(o.text).substring(0, 8));
            else if (PhoneCore.offlineChatMode > 0 && (code == 404 || code == 408 || code == 480)) offline.add(o);   // kept until the peer is back (Always: also each registration)
            else phone.sendNotification("WARNING,-1,Message to " + o.user + " failed (" + code + " " + reason + ")");
        } else if (o.method.equals(Request.SUBSCRIBE)) {
            o.refreshAt = PhoneCore.now() + (code < 300 ? Math.max(expires * 800L, 5000L) : 60000L);
        } else if (code >= 300) {
            phone.log(3, "WARNING," + o.method + " " + o.user + " " + code + " " + reason, false);
        }
    }

    /**
     * MESSAGE (chat: CHAT line; isComposing: CHATCOMPOSING), NOTIFY (presence: PRESENCE, dialog:
     * BLF, message-summary: MWI and the count as EVENT) and SUBSCRIBE to our presence (a watcher:
     * NOTIFY of our status, NEWUSER for the app's presence request).
     */
    private void imRequest(Request req, ServerTransaction st) throws Exception {
        String m = req.getMethod();
        FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
        String user = ((SipURI) from.getAddress().getURI()).getUser();
        String body = req.getRawContent() != null ? new String(req.getRawContent(), "UTF-8") : "";
        ContentTypeHeader type = (ContentTypeHeader) req.getHeader(ContentTypeHeader.NAME);
        EventHeader event = (EventHeader) req.getHeader(EventHeader.NAME);
        String ev = event != null ? event.getEventType() : "";
        if (m.equals(Request.SUBSCRIBE) && !ev.equals("presence")) {
            st.sendResponse(messages.createResponse(489, req));   // Bad Event
            return;
        }
        Response ok = messages.createResponse(200, req);
        int expires = req.getExpires() != null ? req.getExpires().getExpires() : presenceExpires();
        if (m.equals(Request.SUBSCRIBE)) {
            if (((ToHeader) ok.getHeader(ToHeader.NAME)).getTag() == null) ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(Integer.toHexString(phone.random.nextInt()));
            ok.addHeader(contact(localIp()));
            ok.addHeader(headers.createExpiresHeader(expires));
        }
        st.sendResponse(ok);
        resend(user);   // the peer is back
        if (m.equals(Request.MESSAGE) && type != null && type.getContentSubType().equalsIgnoreCase("im-iscomposing+xml")) {
            phone.sendNotification("CHATCOMPOSING,-1," + user + "," + (xml(body, "state").equals("active") ? 1 : 0));
        } else if (m.equals(Request.MESSAGE)) {
            phone.sendNotification("CHAT,-1," + user + "," + body);
        } else if (m.equals(Request.SUBSCRIBE)) {
            Dialog d = st.getDialog();
            boolean known = watchers.remove(d);
            if (expires > 0) watchers.add(d);
            notifyWatcher(d, expires, watching(user) ? pidf(ourPresence(user), "") : null);   // pending until the user allows
            String name = from.getAddress().getDisplayName();
            if (!known && expires > 0) phone.sendNotification("NEWUSER," + user + "," + (name != null && name.length() > 0 ? name.replace(',', ' ') : user));
        } else if (ev.equals("presence") && body.length() > 0) {
            String basic = xml(body, "basic"), note = xml(body, "note");
            phone.sendNotification("PRESENCE," + user + "," + basic + "," + presenceCode(basic, note) + "_#_" + (note.length() > 0 ? note : basic).replace(',', ';'));
        } else if (ev.equals("dialog") && body.length() > 0) {
            String state = xml(body, "state");
            phone.sendNotification("BLF," + user + "," + (state.equals("confirmed") ? "4" : state.length() > 0 && !state.equals("terminated") ? "2" : "5")
                + "_#_" + (state.length() > 0 ? state : "terminated"));
        } else if (ev.equals("message-summary")) {
            Matcher v = Pattern.compile("(?i)voice-message:\\s*(\\d+)/(\\d+)").matcher(body);
            String count = v.find() ? v.group(1) + "/" + v.group(2) : "0/0";
            phone.sendNotification("MWI,-1," + (body.toLowerCase().matches("(?s).*messages-waiting:\\s*yes.*") ? "yes" : "no") + "," + count);
            phone.sendNotification("EVENT,-1,Voicemail: " + count.substring(0, count.indexOf('/')) + " new (" + count.substring(count.indexOf('/') + 1) + " old)");
        }
    }

    /** NOTIFY of our presence (pidf) in a watcher's dialog; expires 0 ends the subscription. */
    private void notifyWatcher(Dialog d, int expires, String pidf) {
        try {
            Request n = d.createRequest(Request.NOTIFY);
            n.addHeader(headers.createEventHeader("presence"));
            SubscriptionStateHeader s = headers.createSubscriptionStateHeader(expires <= 0 ? SubscriptionStateHeader.TERMINATED : pidf != null ? SubscriptionStateHeader.ACTIVE : SubscriptionStateHeader.PENDING);
            if (expires > 0) s.setExpires(expires);
            n.addHeader(s);
            if (pidf != null) n.setContent(pidf, headers.createContentTypeHeader("application", "pidf+xml"));
            d.sendRequest(provider.getNewClientTransaction(n));
        } catch (Throwable e) {
            phone.log(3, "sip presence notify", e);
        }
    }

    /**
     * A PIDF document: basic open unless the status is offline or invisible; the status and the
     * note (else the profile's status text) as its note; the device's place when the profile
     * shares it.
     */
    private String pidf(String status, String note) {
        String s = status.toLowerCase();
        boolean open = !(s.startsWith("offline") || s.startsWith("invisible") || s.equals("0"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + me() + "@" + PhoneCore.hostOf(server())
            + "\"><tuple id=\"t" + me() + "\"><status><basic>" + (open ? "open" : "closed") + "</basic>" + location() + "</status></tuple><note>" + (status + " " + (note.length() > 0 ? note : phone.profileStatusText)).trim() + "</note></presence>";
    }

    /** With "share_location" on, the device's last known place as a PIDF-LO geopriv element (RFC 4119). */
    private String location() {
        try {
            if (phone.egate("share_location", 0) <= 0) return "";
            android.location.Location at = ((android.location.LocationManager) phone.getService(android.content.Context.LOCATION_SERVICE)).getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            return at == null ? "" : "<gp:geopriv xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\" xmlns:gml=\"http://www.opengis.net/gml\"><gp:location-info><gml:Point><gml:pos>"
                + at.getLatitude() + " " + at.getLongitude() + "</gml:pos></gml:Point></gp:location-info><gp:usage-rules/></gp:geopriv>";
        } catch (Throwable e) {
            return "";   // no location permission
        }
    }

    /** The app's presence code (the colour of its icons): 0 offline, 3 away, 4 busy, 5 online. */
    static String presenceCode(String basic, String note) {
        String n = note.toLowerCase();
        if (!basic.equalsIgnoreCase("open")) return "0";
        if (n.contains("away") || n.contains("idle")) return "3";
        return n.contains("busy") || n.contains("dnd") || n.contains("disturb") || n.contains("phone") ? "4" : "5";
    }

    /** The text of the first element named tag (any namespace prefix) in an XML body, or "". */
    static String xml(String body, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)<").matcher(body);
        return m.find() ? m.group(1).trim() : "";
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public final void onPacket(String host, int port, byte[] data, int len, int localPort) {
    }

    public final void handleEvent(int type, Object data, int line, String a, String b) {
    }

    /** Lines set up or in call. */
    public final int getActiveCallCount() {
        return phone.lines.activeCount();
    }

    /** Lines with a connected call (state 13 and 14). */
    public final int getConnectedCount() {
        int n = 0;
        synchronized (phone.lines.items) {
            for (CallLine l : phone.lines.items) if (l.state >= 13 && l.state < 15) n++;
        }
        return n;
    }
}
