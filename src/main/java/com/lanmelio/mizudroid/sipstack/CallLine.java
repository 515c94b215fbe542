package com.lanmelio.mizudroid.sipstack;

import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.ServerTransaction;
import android.javax.sip.message.Request;
import android.media.ToneGenerator;

import com.lanmelio.mizudroid.codec.OpusCodec;
import com.lanmelio.mizudroid.srtp.SrtpContext;

import org.xiph.speex.SpeexEncoder;

import java.util.Arrays;

/**
 * One call line: its dialog (CallManager does the SIP), its SDP, its RTP endpoint (a PortMapper
 * socket) and media objects, and the notifications the app reads for it. state: 1 calling, 7..11
 * ringing / early media, 12..14 in call (13 and up connected), 15 and up ended; holdState 3 and
 * up is on hold.
 */
public final class CallLine {
    public PhoneCore core = null;
    public int lineNumber = 0;
    public String name = "";
    public String peerName = "";
    public int callType = 0;
    public int state = 0;
    public int holdState = 0;
    public int remoteHoldState = 0;
    public CallSession session = null;

    public String remoteRtpHost = "";
    public int remoteRtpPort = 0;
    public String relayHost = "";
    public int relayPort = 0;
    public int rtpReceived = 0;
    public int rtpSeq = 0;
    public int startSeq = 0;
    public long rtpTimestamp = 0L;
    public int ssrc = 0;
    public long lastSendTime = 0L;
    public SrtpContext srtp = null;
    SrtpContext srtpIn = null;    // the far end's packets
    String localKey = "", remoteKey = "";
    int cryptoTag = 1;

    public AudioPlayer player = null;
    public AudioRecorder recorder = null;
    public boolean recorderSlow = false;
    public boolean recorderSlowReported = false;
    public VoiceActivityDetector speechDetector = null;
    public AEC aec = null;
    public boolean aecDisabled = false;
    public MediaMonitor monitor = new MediaMonitor();

    public byte[] playData = null;     // audio played to the remote side
    public String playFile = "";
    public int playLen = 0;
    public int playPos = 0;
    public int playState = 0;

    public boolean p2pActive = false;
    public byte[] p2pBuffer = null;
    public int p2pLocalId = 0;
    public int p2pRemoteId = 0;
    public int p2pExpectedId = 0;

    // the dialog, kept by CallManager
    Dialog dialog;
    ClientTransaction inviteTx;
    ServerTransaction inviteSt;
    Request invite;
    boolean incoming, announced, ignored, cancelPending, cancelSent, conference, muteOut, muteIn;
    String transferTo = null;   // the number of a transfer waiting for this line's hold to be answered
    int challenges = 0, payload = -1, dtmfPayload = -1, sdpVersion = 0;
    String displayName = "", peerUri = "", discReason = "", dtmfReceived = "";
    long setupTime = PhoneCore.now(), connectTime = 0L, lastDtmfTimestamp = -1L;
    PortMapper rtp;
    java.io.RandomAccessFile recFile;
    String recPath = "";
    final byte[] recIn = new byte[16000];
    int recInLen = 0;
    SpeexEncoder confSpeex;   // this line's encoders of the conference's microphone audio (narrowband)
    OpusCodec confOpus;

    CallLine(PhoneCore core, int lineNumber, boolean incoming, String peer) {
        this.core = core;
        this.lineNumber = lineNumber;
        this.incoming = incoming;
        peerName = peer;
        name = "line" + lineNumber;
        session = new CallSession();
        ssrc = core.random.nextInt();
        rtpSeq = startSeq = core.random(1, 30000);
        rtpTimestamp = core.random.nextInt() & 0xffffffL;
        rtp = new PortMapper(this);
        rtp.bind(core.rtpPort);
        core.rtpStunRequest(rtp);
    }

    /** The RTP payload type in use: the negotiated one, else the preferred. */
    public final int getPayload(boolean outgoing) {
        return payload >= 0 ? payload : core.defaultPayload();
    }

    /** RTP goes over the line's own UDP socket (PortMapper type 1). */
    public final int getTransportType() {
        return 1;
    }

    /**
     * Sends one RTP packet to the remote side; false when it was not sent. In a conference the
     * recorder hands the microphone PCM instead: the other lines' audio is mixed in and the packet
     * is built here, with this line's codec, sequence, timestamp and SSRC.
     */
    public final boolean handleRtp(String host, int type, byte[] buf, int len) {
        if (state >= 15 || remoteRtpPort <= 0 || muteOut || holdState >= 3 && core.holdType != 3) return false;
        if (conferenceCount(false) > 0) {
            byte[] pcm = Arrays.copyOf(buf, len);
            synchronized (core.lines.items) {
                for (CallLine l : core.lines.items) if (l != this && l.conference && l.player != null) l.player.mixInto(pcm, len);
            }
            int codec = core.codecForPayload(getPayload(true), false), n = len / 2;
            byte[] out = new byte[len];
            if (getPayload(true) == 8) FastALawEncoder.encode(pcm, out, 0, n);
            else if (codec == -103) {   // Speex narrowband, 20 ms frames
                if (confSpeex == null) {
                    confSpeex = new SpeexEncoder();
                    confSpeex.init(0, 3, 8000, 1);
                }
                for (int o = 0; o + 320 <= len; o += 320) confSpeex.processData(pcm, o, 320);
                n = confSpeex.getProcessedData(out, 0);
            } else if (codec == -109) {   // Opus narrowband
                if (confOpus == null) {
                    confOpus = new OpusCodec();
                    confOpus.init(core, true, codec);
                }
                n = confOpus.encode(pcm, len, out);
            } else PcmUtil.encodeUlaw(pcm, out, n);
            byte[] pkt = new byte[12 + n];
            System.arraycopy(out, 0, pkt, 12, n);
            rtpSeq = (rtpSeq + 1) & 0xffff;
            rtpTimestamp += (long) (len / 2) * PhoneCore.rtpClock(codec) / 8000;
            int[] header = {0x80000000 | getPayload(true) << 16 | rtpSeq, (int) rtpTimestamp, ssrc};
            for (int i = 0; i < 3; i++) {
                PhoneCore.putInt(header[i], pcm);
                System.arraycopy(pcm, 0, pkt, i * 4, 4);
            }
            buf = pkt;
            len = pkt.length;
        }
        return rtp.sendBytes(remoteRtpHost, remoteRtpPort, buf, len, this);
    }

    /**
     * One received datagram: an RTP packet is parsed (CSRC, extension, padding), a telephone-event
     * ends a digit, audio goes to the player's decode queue. The RTP source is followed
     * (symmetric RTP).
     */
    public final void onAudioPacket(String host, int port, byte[] buf, int len) {
        rtpReceived++;
        if (!PhoneCore.isRtp(buf, len) || state >= 15) return;
        try {
            if (srtpIn != null && (len = srtpIn.unprotect(buf, len)) < 0) return;
        } catch (Exception e) {
            return;
        }
        if (!host.equals(remoteRtpHost) || port != remoteRtpPort) {
            remoteRtpHost = host;
            remoteRtpPort = port;
        }
        int off = 12 + (buf[0] & 0x0f) * 4;
        if ((buf[0] & 0x10) != 0 && off + 4 <= len) off += 4 + ((buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff) * 4;
        int end = (buf[0] & 0x20) != 0 ? len - (buf[len - 1] & 0xff) : len;
        int pt = buf[1] & 0x7f;
        long ts = ((long) (buf[4] & 0xff) << 24) | (buf[5] & 0xff) << 16 | (buf[6] & 0xff) << 8 | buf[7] & 0xff;
        if (end - off < 1) return;
        if (pt == dtmfPayload || pt == core.dtmfPayload) {
            if ((buf[off + 1] & 0x80) != 0 && ts != lastDtmfTimestamp && (buf[off] & 0xff) < 16) {
                lastDtmfTimestamp = ts;
                dtmfReceived += "0123456789*#ABCD".charAt(buf[off]);
                core.log(3, "EVENT,dtmf received on line " + lineNumber + ": " + dtmfReceived.charAt(dtmfReceived.length() - 1), false);
            }
            return;
        }
        if (player == null || muteIn) return;
        AudioPacket p = new AudioPacket();
        p.data = Arrays.copyOfRange(buf, off, end);
        p.length = end - off;
        p.timestamp = ts;
        p.sequence = (buf[2] & 0xff) << 8 | buf[3] & 0xff;
        p.payloadType = pt;
        p.endpoint = this;
        player.queue.enqueue(p);
    }

    public final void onVideoPacket(String host, int port, byte[] buf, int len) {
    }

    /** Frames a packet for the p2p path into p2pBuffer; 0 sends it unframed. */
    public final int p2pEncode(byte[] buf, int len) {
        return 0;
    }

    /** Unframes a p2p packet into out; 0 takes it as it came. */
    public final int p2pDecode(byte[] buf, int len, byte[] out) {
        return 0;
    }

    /** The other lines in conference with this one (connectedOnly: only those in call). */
    public final int conferenceCount(boolean connectedOnly) {
        int n = 0;
        if (!conference) return 0;
        synchronized (core.lines.items) {
            for (CallLine l : core.lines.items) if (l != this && l.conference && l.state < 15 && (!connectedOnly || l.state >= 13)) n++;
        }
        return n;
    }

    /**
     * Call recording (callRecording on): the far end's audio waits here until the microphone's
     * comes, both are mixed and written to a WAV file (16-bit mono at the codec's rate), finished at
     * the call's end.
     */
    public final synchronized void recordCall(boolean outgoing, byte[] pcm, int len, boolean mixed) {
        if (core.callRecording <= 0 || state < 13 || state >= 15) return;
        try {
            if (!outgoing) {
                if (recInLen + len > recIn.length) recInLen = 0;
                System.arraycopy(pcm, 0, recIn, recInLen, len);
                recInLen += len;
                return;
            }
            if (recFile == null) {
                recPath = new java.io.File(core.context.getFilesDir(), "callrec_" + PhoneCore.getDateTimeString() + "_" + peerName + ".wav").getPath();
                recFile = new java.io.RandomAccessFile(recPath, "rw");
                recFile.setLength(0);
                recFile.write(new byte[44]);
            }
            byte[] out = Arrays.copyOf(pcm, len);
            int n = Math.min(len, recInLen) & ~1;
            for (int i = 0; i < n; i += 2) PcmUtil.putShort((short) Math.max(-32768, Math.min(32767, PcmUtil.getShort(out, i) + PcmUtil.getShort(recIn, i))), out, i);
            System.arraycopy(recIn, n, recIn, 0, recInLen - n);
            recInLen -= n;
            recFile.write(out);
        } catch (Throwable e) {
            core.log(3, "call recording", e);
        }
    }

    /**
     * Writes the WAV header of the recording, hands its path to the call log and a copy to the
     * upload server of voicerechttp_addr or voicerecftp_addr, whose VREC line gives its address.
     */
    private synchronized void closeRecording() {
        if (recFile == null) return;
        try {
            int data = (int) recFile.length() - 44, rate = player != null ? (int) player.sampleRate : 8000;
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
            recFile.seek(0);
            recFile.write(h.array());
            recFile.close();
            core.lastRecordFile = recPath;
            // with the call's details (CALLID, USER, CALLER and CALLED in the address, the X- headers of HTTP); mode 1 keeps the file
            String user = core.getUsername(), caller = incoming ? peerName : user, called = incoming ? user : peerName;
            if (core.voiceRecHttpAddr.length() > 0) {
                HttpFileUploader up = new HttpFileUploader(recPath, "", core, 1, session.callId, user, caller, called);
                up.url = core.voiceRecHttpAddr;
                up.start();
            } else if (core.voiceRecFtpAddr.length() > 0) {
                FtpUploadThread up = new FtpUploadThread(recPath, "", core, 1, session.callId, user, caller, called);
                up.url = core.voiceRecFtpAddr;
                up.start();
            }
        } catch (Throwable e) {
            core.log(3, "call recording close", e);
            try {
                recFile.close();
            } catch (Throwable x) {
            }
        }
        recFile = null;
    }

    public final void setWideband(boolean on) {
    }

    public final boolean skipsAec() {
        return aecDisabled;
    }

    // ---- SDP ----

    /**
     * The level (2 preferred, 1 allowed, 0 off) of a payload type: PCMU also when PCMA is off too,
     * the other codecs when enabled (G.729 has no codec here).
     */
    private int level(int pt) {
        if (pt == 0) return core.usePcmu > 0 || core.usePcma <= 0 ? Math.max(core.usePcmu, 1) : 0;
        if (pt == 8) return core.usePcma;
        if (pt == 3) return core.gsmEnabled;
        // disablewbforpstn: no wideband to a phone number (1), or on any call (2)
        if (PhoneCore.codecRate(core.codecForPayload(pt, false)) > 8000 && (core.disableWbForPstn == 2 || core.disableWbForPstn == 1 && peerName.matches("\\+?[0-9]+"))) return 0;
        int[][] codecs = {{core.payloadSpeexNb, core.speexNbEnabled}, {core.payloadSpeexWb, core.speexWbEnabled}, {core.payloadSpeexUwb, core.speexUwbEnabled},
            {core.payloadOpusNb, core.opusNbEnabled}, {core.payloadOpusWb, core.opusWbEnabled}, {core.payloadOpusSwb, core.opusSwbEnabled}, {core.payloadOpusFb, core.opusFbEnabled}};
        for (int[] c : codecs) if (c[0] == pt && (PhoneCore.opusAvailable || core.codecForPayload(pt, false) > -109)) return c[1];
        return 0;
    }

    private String rtpmap(int pt) {
        int id = core.codecForPayload(pt, false);
        return pt == 0 ? "PCMU/8000" : pt == 8 ? "PCMA/8000" : pt == 3 ? "GSM/8000" : id <= -109 ? "opus/48000/2" : "speex/" + PhoneCore.codecRate(id);
    }

    /** Whether pt is the prefcodec setting's codec (its id in the app's codec list). */
    private boolean preferred(int pt) {
        String p = core.api == null ? "" : core.api.preferredCodec, name = core.codecName(core.codecForPayload(pt, false), pt);
        return ",PCMU=1,PCMA=2,GSM=3,SPEEX=5,SPEEXWB=6,OPUS=10,OPUSWB=11,OPUSUWB=13,".contains("," + name + "=" + p + ",");
    }

    /**
     * This line's SDP at ip: an offer lists the codecs the settings allow (the prefcodec one first,
     * then the preferred) and telephone-event, and with media encryption on its SRTP key (RTP/SAVP
     * when SRTP is a must); an answer the negotiated codec, telephone-event when it was offered,
     * and the key when the offer had one.
     */
    final String sdp(String ip, boolean offer) {
        String list = "";
        for (int lv = 3; lv > 0 && payload < 0; lv--)
            for (int pt : new int[] {0, 8, 3, core.payloadSpeexNb, core.payloadSpeexWb, core.payloadSpeexUwb, core.payloadOpusNb, core.payloadOpusWb, core.payloadOpusSwb, core.payloadOpusFb})
                if ((level(pt) > 0 && preferred(pt) ? 3 : Math.min(level(pt), 2)) == lv && !(list + " ").contains(" " + pt + " ")) list += " " + pt;
        if (payload >= 0) list = " " + payload;
        int ev = dtmfPayload >= 0 ? dtmfPayload : core.dtmfPayload;
        boolean crypto = srtpIn != null || offer && core.mediaEnc >= 1;
        if (crypto && localKey.length() == 0) localKey = SrtpContext.newKey();
        String mediaIp = rtp.stunAnswers > 0 ? rtp.stunHost : ip;   // the outside address RTP STUN found
        StringBuilder s = new StringBuilder("v=0\r\no=- " + (setupTime / 1000) + " " + (++sdpVersion) + " IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + mediaIp
            + "\r\nt=0 0\r\nm=audio " + (rtp.stunAnswers > 0 ? rtp.stunPort : rtp.localPort) + (srtpIn != null || core.mediaEnc == 2 ? " RTP/SAVP" : " RTP/AVP") + list + (offer || dtmfPayload >= 0 ? " " + ev : "") + "\r\n");
        for (String pt : list.trim().split(" ")) s.append("a=rtpmap:" + pt + " " + rtpmap(PhoneCore.parseInt(pt, 0)) + "\r\n");
        if (offer || dtmfPayload >= 0) s.append("a=rtpmap:" + ev + " telephone-event/8000\r\na=fmtp:" + ev + " 0-15\r\n");
        if (crypto) s.append("a=crypto:" + cryptoTag + " AES_CM_128_HMAC_SHA1_80 inline:" + localKey + "\r\n");
        int id = core.codecForPayload(getPayload(true), false);
        return s.append("a=ptime:" + core.framesPerPacket(id) * core.frameDurationMs(id) + "\r\na=" + (holdState >= 3 ? "sendonly" : remoteHoldState >= 3 ? "recvonly" : "sendrecv") + "\r\n").toString();
    }

    /**
     * Takes the remote SDP: RTP address, the first usable payload, telephone-event, hold, and an
     * AES_CM_128_HMAC_SHA1_80 key unless media encryption is off (SRTP both ways from then on);
     * false when no codec fits, or SRTP is a must and there is no key.
     */
    final boolean setRemoteSdp(String sdp) {
        session.remoteSdp = sdp;
        String host = "";
        int port = 0, pt = -1;
        boolean held = false;
        for (String l : sdp.split("\r?\n")) {
            if (l.startsWith("c=IN IP4 ")) host = l.substring(9).trim();
            else if (l.startsWith("a=sendonly") || l.startsWith("a=inactive")) held = true;
            else if (l.startsWith("a=rtpmap:") && l.toLowerCase().contains("telephone-event/8000")) dtmfPayload = PhoneCore.parseInt(l.substring(9, l.indexOf(' ')), -1);
            else if (l.startsWith("a=crypto:") && l.contains(" AES_CM_128_HMAC_SHA1_80 inline:") && core.mediaEnc != 0 && !l.endsWith("inline:" + remoteKey)) {
                try {
                    remoteKey = l.substring(l.indexOf("inline:") + 7).trim();
                    srtpIn = new SrtpContext(remoteKey);
                    cryptoTag = PhoneCore.parseInt(l.substring(9, l.indexOf(' ')), 1);
                    if (localKey.length() == 0) localKey = SrtpContext.newKey();
                    if (srtp == null) srtp = new SrtpContext(localKey);
                    core.srtpMode = 2;
                } catch (Exception e) {
                    core.log(2, "ERROR,srtp key " + e, false);
                }
            } else if (l.startsWith("m=audio ")) {
                String[] f = l.trim().split(" ");
                port = PhoneCore.parseInt(f[1], 0);
                for (int i = 3; i < f.length && pt < 0; i++) if (level(PhoneCore.parseInt(f[i], -1)) > 0) pt = PhoneCore.parseInt(f[i], -1);
            }
        }
        if (pt < 0 || port <= 0 || core.mediaEnc == 2 && srtpIn == null) return false;
        if (remoteRtpPort <= 0) for (int i = 0; i < core.natOpenPackets; i++) rtp.sendText(host, port, "\r\n\r\n");   // natopenpackets: open the NAT path to the far end's media
        payload = pt;
        remoteRtpHost = host;
        remoteRtpPort = port;
        remoteHoldState = held || host.equals("0.0.0.0") ? 3 : 0;
        session.info = host + ":" + port;
        return true;
    }

    // ---- state and notifications ----

    /** STATUS,<line>,<state>[,...] for the app. */
    final void status(String text) {
        core.sendNotification("STATUS," + lineNumber + "," + text);
    }

    /**
     * Ringing (or CallSetup when a call is answered without ringing) with the call's fields, which
     * set up the call in the app; the Call-ID is the per-call repeat key.
     */
    final void setup(String text) {
        announced = true;
        core.holdLocks(true);   // the locks of calls, from the ringing on
        status(text + "," + peerName + "," + core.getUsername() + "," + (incoming ? "2" : "1") + "," + displayName.replace(",", " ") + "," + session.callId);
        if (state < 12) {   // the ring task rings while the line rings
            AsyncTaskThread ring = new AsyncTaskThread(core);
            ring.taskType = 18;
            ring.ringing = true;
            ring.extra = lineNumber;
            ring.start();
        }
    }

    /** Connected: media starts, the app switches to Speaking. */
    final void connected() {
        if (state >= 13) return;
        state = 13;
        connectTime = PhoneCore.now();
        core.holdLocks(true);   // the locks of calls (Full then partial: partial from here on)
        if (!announced) setup("CallSetup");
        if (core.voiceRecording > 0) core.callRecording = 1;
        startMedia();
        // beeponconnect: 4 all calls, 2 incoming, 3 outgoing, 1 outgoing ones without a ring-back tone
        int beep = core.beepOnConnect;
        if (core.voiceEngine != null && (beep == 4 || beep == (incoming ? 2 : 3) || beep == 1 && !incoming && core.playRing < 2)) core.voiceEngine.playTone(ToneGenerator.TONE_PROP_BEEP);
        status("CallConnect");
        status("Speaking");
    }

    /** The player for the received audio and the recorder for the microphone (shared in a conference). */
    final void startMedia() {
        // setfinalcodec: an update offers the codec in use alone (3 always; 1, 2 when the answer left more than one)
        if (player == null && !incoming && (core.setFinalCodec == 3 || core.setFinalCodec > 0 && session.remoteSdp.replaceAll("(?s).*m=audio \\S+ \\S+ ([\\d ]+).*", "$1").trim().split(" ").length > (dtmfPayload >= 0 ? 2 : 1))) core.callManager.update(this);
        if (player == null) player = new AudioPlayer(this);
        AudioRecorder r = core.mainRecorder;
        if (r != null && !r.terminated) {
            r.assignEp(this);
        } else {
            core.recordMode = 2;
            r = new AudioRecorder(this);
            r.changePayload(getPayload(true));    // it starts with the default payload
            core.mainRecorder = r;
            r.openRecorderEx(this, false, 0, false, 0, 0, 3);
            r.startThread();
        }
        recorder = r;
    }

    /**
     * The call ended (party 1 here, 2 the far end): media stops, and the app gets CallDisconnect,
     * Finished, the CDR (duration in ms, the reason, the Call-ID as key) and, after the last line,
     * Call Finished.
     */
    final void end(String reason, int party) {
        if (state >= 15) return;
        state = 15;
        long duration = connectTime > 0 ? PhoneCore.now() - connectTime : 0L;
        long s = (duration + 500) / 1000;
        discReason = connectTime > 0 ? String.format("Call duration: %02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : reason;
        core.log(3, "EVENT,call on line " + lineNumber + " ended: " + reason, false);
        if (recorder != null) recorder.terminateForEp(this);
        if (player != null) player.closePlayer();
        rtp.shutdown();
        closeRecording();
        // playdisc: 1 when the far end ends a call in progress, 2 when any call in progress ends, 3 also calls never connected
        int disc = core.playDisc;
        if (core.voiceEngine != null && (disc == 3 || disc == 2 && connectTime > 0 || disc == 1 && connectTime > 0 && party == 2)) core.voiceEngine.playTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE);
        core.lines.items.remove(this);
        core.holdLocks(true);   // released after the last call
        if (core.callManager != null) core.callManager.lastDiscReason = discReason;
        String user = core.getUsername();
        status("CallDisconnect");
        status("Finished");
        core.sendNotification("CDR," + lineNumber + "," + peerName + "," + (incoming ? peerName : user) + "," + (incoming ? user : peerName) + "," + peerUri
            + "," + connectTime + "," + duration + "," + party + "," + reason.replace(",", ";") + "," + session.callId);
        if (core.lines.activeCount() > 0) return;
        AudioPlayer.audioState(core, false);
        status("Call Finished");
    }
}
