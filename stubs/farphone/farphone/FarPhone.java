package farphone;

import android.gov.nist.javax.sip.SipStackExt;
import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.javax.sip.*;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.*;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import com.lanmelio.mizudroid.srtp.SrtpContext;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.xiph.speex.SpeexDecoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Properties;

/**
 * Stand-in for the far end of a call: a small SIP phone (android-jain-sip-ri) that registers a
 * user at a registrar, answers calls after ringMs with answerCode (ringing with ringCode, 183 with
 * its SDP for early media, reliably when the INVITE supports 100rel), calls out, holds (answers a
 * hold re-INVITE), keeps the requests it gets, and on its RTP port (PCMU/PCMA, speex and opus as
 * the offer names them, telephone-event 101; other packets only counted) counts and decodes what
 * it receives, echoes it back, and collects DTMF
 * (RFC 2833 events and INFO). With srtp set it takes an offer's AES_CM_128_HMAC_SHA1_80 key and
 * answers with its own: received packets are checked and decrypted, the echo encrypted. For chat and
 * presence it keeps the MESSAGEs and NOTIFYs it gets and sends its own chats, answers presence and
 * dialog SUBSCRIBEs with NOTIFYs (again when its presence changes), subscribes to a presence, and
 * sends a voicemail NOTIFY.
 * By hand: FarPhone <registrar host:port> <user> <password>.
 */
public final class FarPhone implements SipListener, AccountManager {
    final String user, password, registrar;
    public volatile int answerCode = 200, registered = 0, delivered = 0, ringCode = 180;
    public volatile long ringMs = 300;
    public volatile int rtpReceived = 0, voiced = 0, rtpSent = 0, otherReceived = 0;
    public volatile boolean held = false, srtp = false;
    public volatile String state = "idle", referTo = "", codec = "PCMU/8000", movedTo = "";
    public volatile int forged = 0;
    public volatile long level;                  // mean magnitude of the last packet's audio
    public volatile int repeated;                // packets that came twice in a row (one sequence number)
    public volatile int drop;                    // every drop-th packet is not echoed (0: all are)
    public volatile int speaks;                  // a G.711 byte: the far end talks (a square wave of it) in place of the echo (0: it echoes)
    public volatile byte[] lastWire, lastPlain;
    public final StringBuffer dtmf = new StringBuffer();
    /** The MESSAGEs and NOTIFYs received: "content-type body", oldest first. */
    public final java.util.List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Every request received, oldest first. */
    public final java.util.List<Request> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The dialogs of the SUBSCRIBEs received, with their event package. */
    public final java.util.Map<Dialog, String> watchers = new java.util.concurrent.ConcurrentHashMap<>();
    String basic = "open", note = "Online";
    SipStack stack;
    SipProvider provider;
    AddressFactory af;
    HeaderFactory hf;
    MessageFactory mf;
    AuthenticationHelper auth;
    DatagramSocket rtp;
    Dialog dialog;
    ServerTransaction inviteSt;
    ClientTransaction inviteTx;
    public volatile Request invite, reinvite;   // the call's INVITE, the last one in its dialog
    public int port;
    int payload = 0, lastSeq = -1;
    long lastEventTs = -1;
    SpeexDecoder speex;
    OpusDecoder opus;
    SrtpContext rx, tx;
    final String key = SrtpContext.newKey();

    public FarPhone(String registrar, String user, String password) {
        this.registrar = registrar;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] a) throws Exception {
        new FarPhone(a[0], a[1], a[2]).start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts the stack and the RTP socket on 127.0.0.1 and registers. */
    public FarPhone start() throws Exception {
        SipFactory f = SipFactory.getInstance();
        f.setPathName("android.gov.nist");
        Properties p = new Properties();
        p.setProperty("android.javax.sip.STACK_NAME", "farphone" + user + System.nanoTime());
        stack = f.createSipStack(p);
        af = f.createAddressFactory();
        hf = f.createHeaderFactory();
        mf = f.createMessageFactory();
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
        auth = ((SipStackExt) stack).getAuthenticationHelper(this, hf);
        rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::receiveRtp, "farphone-rtp");
        t.setDaemon(true);
        t.start();
        Request r = request(Request.REGISTER, af.createURI("sip:" + registrar), user);
        r.addHeader(hf.createExpiresHeader(300));
        provider.getNewClientTransaction(r).sendRequest();
        return this;
    }

    private Request request(String method, android.javax.sip.address.URI uri, String to) throws Exception {
        Address from = af.createAddress(af.createSipURI(user, "127.0.0.1"));
        Request r = mf.createRequest(uri, method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
            hf.createFromHeader(from, Long.toHexString(System.nanoTime())), hf.createToHeader(af.createAddress(af.createSipURI(to, "127.0.0.1")), null),
            Collections.singletonList(hf.createViaHeader("127.0.0.1", port, "udp", null)), hf.createMaxForwardsHeader(70));
        r.addHeader(contact());
        return r;
    }

    private ContactHeader contact() throws Exception {
        SipURI c = af.createSipURI(user, "127.0.0.1");
        c.setPort(port);
        return hf.createContactHeader(af.createAddress(c));
    }

    private String sdp(boolean offer, boolean hold) {
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + (tx != null ? " RTP/SAVP " : " RTP/AVP ")
            + (offer ? "0 8" : payload) + " 101\r\n" + (offer ? "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n" : "a=rtpmap:" + payload + " " + codec + "\r\n")
            + "a=rtpmap:101 telephone-event/8000\r\n" + (tx != null ? "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + key + "\r\n" : "") + (hold ? "a=recvonly\r\n" : "");
    }

    /** The codec (the first of the other side's it knows), SRTP key and hold state of its SDP (audio is echoed to where it comes from). */
    private void remote(byte[] body) throws Exception {
        if (body == null) return;
        String s = new String(body, "UTF-8");
        for (String pt : s.replaceAll("(?s).*m=audio \\d+ [A-Z/]+ ([\\d ]+).*", "$1").trim().split(" ")) {
            String c = pt.equals("0") ? "PCMU/8000" : pt.equals("8") ? "PCMA/8000" : s.replaceAll("(?s).*a=rtpmap:" + pt + " ([^\r\n]+).*|(?s).*", "$1");
            if (c.matches("(?i)(PCMU|PCMA|speex|opus)/.*")) {
                payload = Integer.parseInt(pt);
                codec = c;
                break;
            }
        }
        int rate = Integer.parseInt(codec.split("/")[1]);
        speex = new SpeexDecoder();
        speex.init(rate / 16000, rate, 1, false);
        opus = new OpusDecoder(48000, 1);
        if (srtp && s.contains(" AES_CM_128_HMAC_SHA1_80 inline:")) {
            rx = new SrtpContext(s.replaceAll("(?s).* AES_CM_128_HMAC_SHA1_80 inline:([^\\s|]+).*", "$1"));
            tx = new SrtpContext(key);
        }
        held = s.contains("a=sendonly") || s.contains("a=inactive");
    }

    /** Calls user "to" through the registrar. */
    public synchronized void call(String to) throws Exception {
        SipURI uri = af.createSipURI(to, registrar);
        invite = request(Request.INVITE, uri, to);
        invite.setContent(sdp(true, false), hf.createContentTypeHeader("application", "sdp"));
        inviteTx = provider.getNewClientTransaction(invite);
        dialog = inviteTx.getDialog();
        state = "calling";
        inviteTx.sendRequest();
    }

    /** A chat to user "to" through the registrar. */
    public void message(String to, String text) throws Exception {
        message(to, text, "text/plain");
    }

    /** A MESSAGE of the given content type ("application/im-iscomposing+xml": an RFC 3994 isComposing). */
    public void message(String to, String text, String type) throws Exception {
        Request r = request(Request.MESSAGE, af.createSipURI(to, registrar), to);
        r.setContent(text, hf.createContentTypeHeader(type.substring(0, type.indexOf('/')), type.substring(type.indexOf('/') + 1)));
        provider.getNewClientTransaction(r).sendRequest();
    }

    /** Changes its presence (PIDF basic and note) and NOTIFYs its presence watchers. */
    public synchronized void presence(String basic, String note) throws Exception {
        this.basic = basic;
        this.note = note;
        for (Dialog d : watchers.keySet()) if (watchers.get(d).equals("presence")) notify(d);
    }

    /** Asks to see the presence of user "to" (SUBSCRIBE). */
    public void subscribe(String to) throws Exception {
        Request r = request(Request.SUBSCRIBE, af.createSipURI(to, registrar), to);
        r.addHeader(hf.createEventHeader("presence"));
        r.addHeader(hf.createExpiresHeader(600));
        provider.getNewClientTransaction(r).sendRequest();
    }

    /** A voicemail server's NOTIFY (message-summary, no subscription) to user "to". */
    public void voicemail(String to, int fresh, int old) throws Exception {
        Request r = request(Request.NOTIFY, af.createSipURI(to, registrar), to);
        r.addHeader(hf.createEventHeader("message-summary"));
        r.addHeader(hf.createSubscriptionStateHeader("active"));
        r.setContent("Messages-Waiting: " + (fresh > 0 ? "yes" : "no") + "\r\nMessage-Account: sip:" + to + "@" + registrar + "\r\nVoice-Message: " + fresh + "/" + old + "\r\n",
            hf.createContentTypeHeader("application", "simple-message-summary"));
        provider.getNewClientTransaction(r).sendRequest();
    }

    /** NOTIFY in a watcher's dialog: the presence (PIDF) or the call state (dialog-info). */
    private void notify(Dialog d) throws Exception {
        Request n = d.createRequest(Request.NOTIFY);
        String ev = watchers.get(d);
        n.addHeader(hf.createEventHeader(ev));
        n.addHeader(hf.createSubscriptionStateHeader("active"));
        String entity = "sip:" + user + "@" + registrar;
        if (ev.equals("presence")) {
            n.setContent("<?xml version=\"1.0\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\"><tuple id=\"a\"><status><basic>" + basic
                + "</basic></status></tuple><note>" + note + "</note></presence>", hf.createContentTypeHeader("application", "pidf+xml"));
        } else {
            n.setContent("<?xml version=\"1.0\"?><dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"0\" state=\"full\" entity=\"" + entity + "\">"
                + (state.equals("incall") ? "<dialog id=\"a\"><state>confirmed</state></dialog>" : state.equals("ringing") ? "<dialog id=\"a\"><state>early</state></dialog>" : "")
                + "</dialog-info>", hf.createContentTypeHeader("application", "dialog-info+xml"));
        }
        d.sendRequest(provider.getNewClientTransaction(n));
    }

    /** Transfers the call to user "to" (REFER). */
    public synchronized void refer(String to) throws Exception {
        Request r = dialog.createRequest(Request.REFER);
        r.addHeader(hf.createReferToHeader(af.createAddress(af.createSipURI(to, registrar))));
        dialog.sendRequest(provider.getNewClientTransaction(r));
    }

    /** BYE in a call, CANCEL while calling out. */
    public synchronized void hangup() throws Exception {
        if (state.equals("incall")) {
            ClientTransaction t = provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
            dialog.sendRequest(t);
        } else if (state.equals("calling") || state.equals("ringing")) {
            provider.getNewClientTransaction(inviteTx.createCancel()).sendRequest();
        }
        state = "ended";
    }

    public void close() {
        rtp.close();
        stack.stop();
    }

    public synchronized void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        String m = r.getMethod();
        requests.add(r);
        try {
            if (m.equals(Request.ACK)) return;
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(r);
            if (m.equals(Request.INVITE) && st.getDialog() == dialog && dialog != null) {    // hold / resume
                remote((reinvite = r).getRawContent());
                Response ok = mf.createResponse(200, r);
                ok.addHeader(contact());
                ok.setContent(sdp(false, held), hf.createContentTypeHeader("application", "sdp"));
                st.sendResponse(ok);
            } else if (m.equals(Request.INVITE)) {
                invite = r;
                inviteSt = st;
                dialog = st.getDialog();
                remote(r.getRawContent());
                state = "ringing";
                Response ring = answer(ringCode);
                if (ringCode == 183) ring.setContent(sdp(false, false), hf.createContentTypeHeader("application", "sdp"));   // early media: the echo
                if (String.valueOf(r.getHeader(SupportedHeader.NAME)).contains("100rel")) dialog.sendReliableProvisionalResponse(ring);
                else st.sendResponse(ring);
                new Thread(() -> {
                    try {
                        Thread.sleep(ringMs);
                        synchronized (this) {
                            if (!state.equals("ringing")) return;
                            Response a = answer(answerCode);
                            if (answerCode == 200) a.setContent(sdp(false, false), hf.createContentTypeHeader("application", "sdp"));
                            state = answerCode == 200 ? "incall" : "ended";
                            inviteSt.sendResponse(a);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }).start();
            } else if (m.equals(Request.SUBSCRIBE)) {
                Response ok = mf.createResponse(200, r);
                ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("sub" + System.nanoTime());
                ok.addHeader(contact());
                ok.addHeader(hf.createExpiresHeader(r.getExpires() != null ? r.getExpires().getExpires() : 600));
                st.sendResponse(ok);
                watchers.put(st.getDialog(), ((EventHeader) r.getHeader(EventHeader.NAME)).getEventType());
                notify(st.getDialog());
            } else if (m.equals(Request.CANCEL)) {
                st.sendResponse(mf.createResponse(200, r));
                inviteSt.sendResponse(answer(487));
                state = "ended";
            } else {
                st.sendResponse(mf.createResponse(m.equals(Request.REFER) ? 202 : 200, r));
                if (m.equals(Request.BYE)) state = "ended";
                if (m.equals(Request.REFER)) referTo = r.getHeader(ReferToHeader.NAME).toString().trim();
                if ((m.equals(Request.MESSAGE) || m.equals(Request.NOTIFY)) && r.getContentLength().getContentLength() > 0) messages.add(r.getHeader(ContentTypeHeader.NAME).toString().substring(14).trim() + " " + new String(r.getRawContent(), "UTF-8"));
                if (m.equals(Request.INFO)) dtmf.append(new String(r.getRawContent(), "UTF-8").replaceAll("(?s).*Signal=(.).*", "$1"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Response answer(int code) throws Exception {
        Response a = mf.createResponse(code, invite);
        ((ToHeader) a.getHeader(ToHeader.NAME)).setTag("far" + user);
        a.addHeader(contact());
        return a;
    }

    public synchronized void processResponse(ResponseEvent e) {
        Response r = e.getResponse();
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        try {
            if (r.getStatusCode() == 401 || r.getStatusCode() == 407) {
                auth.handleChallenge(r, e.getClientTransaction(), provider, 5).sendRequest();
            } else if (cseq.getMethod().equals(Request.REGISTER)) {
                registered = r.getStatusCode();
            } else if (cseq.getMethod().equals(Request.MESSAGE) && r.getStatusCode() < 300) {
                delivered++;
            } else if (cseq.getMethod().equals(Request.INVITE) && r.getStatusCode() >= 200) {
                if (r.getStatusCode() < 300) {
                    e.getDialog().sendAck(e.getDialog().createAck(cseq.getSeqNumber()));
                    remote(r.getRawContent());
                    if (state.equals("calling")) state = "incall";
                } else {
                    if (r.getHeader(ContactHeader.NAME) != null) movedTo = r.getHeader(ContactHeader.NAME).toString().trim();   // a redirect's target
                    state = "ended " + r.getStatusCode();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Counts, decodes and echoes audio; collects RFC 2833 digits (at an event's end). */
    void receiveRtp() {
        byte[] b = new byte[2048];
        while (!rtp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                rtp.receive(p);
                int len = p.getLength();
                if (len < 13 || (b[0] & 0xc0) != 0x80) {
                    otherReceived++;   // no RTP: a NAT opening packet
                    continue;
                }
                lastWire = java.util.Arrays.copyOf(b, len);
                if (rx != null && (len = rx.unprotect(b, len)) < 0) {
                    forged++;
                    continue;
                }
                lastPlain = java.util.Arrays.copyOf(b, len);
                rtpReceived++;
                int pt = b[1] & 0x7f;
                long ts = (b[4] & 0xffL) << 24 | (b[5] & 0xff) << 16 | (b[6] & 0xff) << 8 | b[7] & 0xff;
                if (pt == 101) {
                    if ((b[13] & 0x80) != 0 && ts != lastEventTs) dtmf.append("0123456789*#ABCD".charAt(b[12] & 0x0f));
                    if ((b[13] & 0x80) != 0) lastEventTs = ts;
                    continue;
                }
                int seq = (b[2] & 0xff) << 8 | b[3] & 0xff;
                if (seq == lastSeq) repeated++;
                lastSeq = seq;
                if ((level = energy(pt, b, len)) > 500) voiced++;
                if (drop > 0 && rtpReceived % drop == 0) continue;
                b[8] ^= 0x55;    // our own SSRC
                for (int i = 12; speaks != 0 && i < len; i++) b[i] = (byte) (i / 4 % 2 == 0 ? speaks : speaks ^ 0x80);
                if (tx != null) {
                    tx.packetIndex = rx.packetIndex;
                    tx.cipher.process(ByteBuffer.wrap(b, 12, len - 12), ByteBuffer.wrap(b, 12, len - 12), SrtpContext.createIv(ByteBuffer.wrap(b).getInt(8), tx.packetIndex));
                    tx.authenticate(b, len);
                    len += tx.tagLength;
                }
                rtp.send(new DatagramPacket(b, len, p.getAddress(), p.getPort()));
                rtpSent++;
            } catch (Exception ex) {
                if (!rtp.isClosed()) ex.printStackTrace();
            }
        }
    }

    /** Mean magnitude of a packet's decoded samples. */
    long energy(int pt, byte[] b, int len) throws Exception {
        byte[] pcm = new byte[5760 * 2];
        int n = 0;
        if (pt == payload && codec.startsWith("speex")) {
            speex.processData(b, 12, len - 12);
            n = speex.getProcessedData(pcm, 0);
        } else if (pt == payload && codec.startsWith("opus")) {
            n = opus.decode(b, 12, len - 12, pcm, 0, 5760, false) * 2;
        } else {
            for (int i = 12; i < len; i++, n += 2) {
                int v = pt == 8 ? alaw(b[i]) : ulaw(b[i]);
                pcm[n] = (byte) v;
                pcm[n + 1] = (byte) (v >> 8);
            }
        }
        long e = 0;
        for (int i = 0; i + 1 < n; i += 2) e += Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8));
        return n > 0 ? e / (n / 2) : 0;
    }

    static int ulaw(byte c) {
        int u = ~c & 0xff, v = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
        return (u & 0x80) != 0 ? -v : v;
    }

    static int alaw(byte c) {
        int a = (c ^ 0x55) & 0xff, e = (a >> 4) & 7, v = e == 0 ? ((a & 0x0f) << 4) + 8 : (((a & 0x0f) << 4) + 0x108) << (e - 1);
        return (a & 0x80) != 0 ? v : -v;
    }

    public void processTimeout(TimeoutEvent e) {}
    public void processIOException(IOExceptionEvent e) {}
    public void processTransactionTerminated(TransactionTerminatedEvent e) {}
    public void processDialogTerminated(DialogTerminatedEvent e) {}

    public UserCredentials getCredentials(ClientTransaction tx, final String realm) {
        return new UserCredentials() {
            public String getUserName() { return user; }
            public String getPassword() { return password; }
            public String getSipDomain() { return realm; }
        };
    }
}
