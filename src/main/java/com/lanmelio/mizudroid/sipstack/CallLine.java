package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.mizudroid.srtp.SrtpContext;

/**
 * One call line: its dialog, RTP endpoint and media objects. state: 7..11 early media, 12..14 in
 * call (13 and up connected), 15 and up ended; holdState 3 and up is on hold. The call control and
 * media issues fill it in; for now RTP is neither sent nor decoded.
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

    public AudioPlayer player = null;
    public AudioRecorder recorder = null;
    public boolean recorderSlow = false;
    public boolean recorderSlowReported = false;
    public VoiceActivityDetector speechDetector = null;
    public AEC aec = null;
    public boolean aecDisabled = false;
    public MediaMonitor monitor = null;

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

    /** The RTP payload type in use. */
    public final int getPayload(boolean outgoing) {
        return core.defaultPayload();
    }

    /** RTP goes over the line's own UDP socket (PortMapper type 1). */
    public final int getTransportType() {
        return 1;
    }

    /** Sends one RTP packet to the remote side; false when it was not sent. */
    public final boolean handleRtp(String host, int type, byte[] buf, int len) {
        return false;
    }

    public final void onAudioPacket(String host, int port, byte[] buf, int len) {
        rtpReceived++;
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

    public final int conferenceCount(boolean connectedOnly) {
        return 0;
    }

    public final void recordCall(boolean outgoing, byte[] pcm, int len, boolean mixed) {
    }

    public final void setWideband(boolean on) {
    }

    public final boolean skipsAec() {
        return aecDisabled;
    }
}
