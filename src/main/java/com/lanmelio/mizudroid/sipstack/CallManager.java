package com.lanmelio.mizudroid.sipstack;

import android.gov.nist.javax.sip.ListeningPointExt;
import android.gov.nist.javax.sip.SipStackExt;
import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.javax.sip.ClientTransaction;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.SipFactory;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.ExpiresHeader;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.MinExpiresHeader;
import android.javax.sip.header.ViaHeader;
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

/**
 * Owner of the SIP signaling: a JAIN-SIP stack (messages, transactions, digest auth) on the
 * signaling UDP port, and the registrations of the account (the first) and of the registerEx
 * accounts. The main account's state goes to the app as STATUS,-1 lines.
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
    long lastSent = 0;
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
            stack = factory.createSipStack(p);
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            localPort = phone.signalingPort;
            if (localPort <= 0) {
                DatagramSocket s = new DatagramSocket(0);
                localPort = s.getLocalPort();
                s.close();
            }
            point = stack.createListeningPoint("0.0.0.0", localPort, ListeningPoint.UDP);
            provider = stack.createSipProvider(point);
            provider.addSipListener(this);
            auth = ((SipStackExt) stack).getAuthenticationHelper(this, headers);
            timer = new Timer("sipregister", true);
            timer.schedule(new TimerTask() {
                public void run() {
                    tick();
                }
            }, 1000, 1000);
            phone.log(3, "EVENT,sip stack listening on udp port " + localPort, false);
            return true;
        } catch (Throwable e) {
            phone.logException(1, "sip stack start", e);
            return false;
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
        return send(r, r.expires);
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
            String target = r.proxy.length() > 0 ? r.proxy : r.server;
            int port = PhoneCore.portOf(target) > 0 ? PhoneCore.portOf(target) : 5060;
            if (r.callId == null) r.callId = headers.createCallIdHeader(Long.toHexString(phone.random.nextLong() & Long.MAX_VALUE) + "@" + r.tag);
            String ip = localAddressTo(phone.resolveHost(PhoneCore.hostOf(target), 0, true), port);
            Address aor = addresses.createAddress(addresses.createSipURI(r.user, PhoneCore.hostOf(r.server)));
            ViaHeader via = headers.createViaHeader(ip, localPort, ListeningPoint.UDP, null);
            via.setRPort();
            Request req = messages.createRequest(addresses.createURI("sip:" + r.server), Request.REGISTER, r.callId,
                headers.createCSeqHeader(++r.cseq, Request.REGISTER), headers.createFromHeader(aor, r.tag),
                headers.createToHeader(aor, null), Collections.singletonList(via), headers.createMaxForwardsHeader(70));
            SipURI contact = addresses.createSipURI(r.user, ip);
            contact.setPort(localPort);
            req.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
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
            phone.logException(2, "sip register " + r.user + "@" + r.server, e);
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
        int ka = phone.getKeepaliveTime(0, true, true);
        if (ka > 0 && isRegistered() && now - lastSent >= ka) {
            Registration r = accounts.get(0);
            String target = r.proxy.length() > 0 ? r.proxy : r.server;
            try {
                ((ListeningPointExt) point).sendHeartbeat(phone.resolveHost(PhoneCore.hostOf(target), 0, true),
                    PhoneCore.portOf(target) > 0 ? PhoneCore.portOf(target) : 5060);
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
        if (code < 200 || tx == null || !(tx.getApplicationData() instanceof Registration)) return;
        Registration r = (Registration) tx.getApplicationData();
        if (((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber() != r.cseq) return;   // a newer REGISTER is out
        try {
            if ((code == 401 || code == 407) && r.challenges++ < 2) {
                ClientTransaction retry = auth.handleChallenge(resp, tx, provider, r.expires + 60);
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
            phone.logException(2, "sip authentication", ex);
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
        }
    }

    /** The expiry the registrar granted to our contact (else the Expires header, else ours). */
    private int grantedExpires(Response resp, Registration r) {
        ListIterator<?> it = resp.getHeaders(ContactHeader.NAME);
        while (it.hasNext()) {
            ContactHeader c = (ContactHeader) it.next();
            SipURI uri = (SipURI) c.getAddress().getURI();
            if (uri.getPort() == localPort && r.user.equals(uri.getUser()) && c.getExpires() >= 0) return c.getExpires();
        }
        ExpiresHeader h = resp.getExpires();
        return h != null ? h.getExpires() : r.expires;
    }

    public final synchronized void processTimeout(TimeoutEvent e) {
        ClientTransaction tx = e.getClientTransaction();
        if (tx == null || !(tx.getApplicationData() instanceof Registration)) return;
        Registration r = (Registration) tx.getApplicationData();
        if (((CSeqHeader) tx.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() == r.cseq) failed(r, "408 Request Timeout");
    }

    public final void processRequest(RequestEvent e) {}
    public final void processIOException(IOExceptionEvent e) {}
    public final void processTransactionTerminated(TransactionTerminatedEvent e) {}
    public final void processDialogTerminated(DialogTerminatedEvent e) {}

    // ---- AccountManager: the credentials of the challenged registration ----

    public final UserCredentials getCredentials(ClientTransaction tx, final String realm) {
        final Registration r = (Registration) tx.getApplicationData();
        return new UserCredentials() {
            public String getUserName() { return r.authUser; }
            public String getPassword() { return r.password; }
            public String getSipDomain() { return realm; }
        };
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
