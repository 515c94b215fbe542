package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

/**
 * The engine's API object, one per SipStackManager: the account and server fields that
 * SettingsLoader fills, the lifecycle that PhoneMainThread runs (stage 5 running, 7 stop requested,
 * 8 destroying, 11 stopped) and the command queue it drains. core and engine are the same
 * PhoneCore once apiStart has run.
 */
public final class PhoneApi {
    public Context context = null;
    public SipStackManager account = null;
    public PhoneCore core = null;
    public PhoneCore engine = null;
    public CallManager lineManager = null;
    public ApiSettings webApi = null;

    public volatile int stage = 0;
    public volatile boolean callsActive = false;   // PhoneMainThread is running
    public volatile boolean authorized = false;
    public volatile boolean conferenceAllowed = false;   // run checkCallEnd on the next pass
    public long bytesSent = 0L;                     // time of the last checkCallEnd
    public String pendingCommands = "";             // commands for processEvents, one per line
    int sortOrder = 0;
    String statusText = "";
    String preferredCodec = "";
    ToneGenerator tones = null;                     // the calls' short tones (playTone)

    public String serverAddress = "";
    public boolean serverAddressMissing = false;
    public String username = "";        // From/caller-id user
    public String authUser = "";        // digest user
    public String password = "";
    public String displayName2 = "";
    public String callTo = "";
    public String statusText2 = "";     // the outbound proxy
    public String password2 = "";       // copy of the proxy
    public String contactUri = "";      // copy of the proxy
    public String label = "";
    public String labelIp = "";
    public int labelPort = 0;
    public String proxyIp = "";
    public int proxyPort = 0;
    public String remoteServerAddress = "";
    public String remoteServerIp = "";
    public int remoteServerPort = 0;
    public String secondaryAddress = "";
    public String secondaryIp = "";
    public int secondaryPort = 0;
    public int registerState = 0;       // 0 off, 1 on, 2 on and must connect
    public boolean aliveFlag = false;
    public boolean autoCallPending = false;
    public boolean capabilityRequested = false;
    public boolean keepAliveRequested = false;
    public String userInfo = "";
    String extraAccounts = "";          // registerEx list, registered after the main account

    public PhoneApi(Context context, SipStackManager account) {
        this.context = context;
        this.account = account;
        this.webApi = new ApiSettings(this);
    }

    public final void log(int level, String msg) {
        PhoneCore c = core != null ? core : engine;
        if (c != null) c.log(level, msg, false);
        else SipStackManager.logDebug(msg, level);
    }

    /** Starts the main thread; with wait, returns once it runs (stage 5) or after 10 s. */
    public final boolean apiStart(boolean wait) {
        engine = core;
        if (callsActive && stage >= 11) callsActive = false;
        new PhoneMainThread(this).start();
        for (int n = 0; wait && n < 1000 && stage < 5; n++) PhoneCore.sleepMs(10L);
        return true;
    }

    /** Loads the settings into this object and the core (SettingsLoader's passes in order). */
    public final void initialize() {
        if (core == null) core = engine;
        SettingsLoader loader = new SettingsLoader(this, engine);
        loader.loadSettings();
        loader.applyServerAddress();
        loader.applyTunnelingAndVideo();
        loader.applyCodecAndAec();
        core.enableCodecs();
        log(4, "EVENT,settings loaded: server " + serverAddress + " user " + username + " auth " + authUser + " proxy " + statusText2);
    }

    public final void start2() {
        startStack();
    }

    /** Starts registration when it is on and a server is set. */
    public final void afterStart() {
        // start-up is complete once the engine runs with an account: Settings lists every setting
        if (!serverAddressMissing && serverAddress.length() > 0 && (username.length() > 0 || authUser.length() > 0)) PhoneCore.startState = 10;
        if (core.honorAirplane > 0 && core.isAirplaneMode()) setStatus("Airplane mode");   // honorairplan: the phone stays off
        else if (registerState > 0 && !serverAddressMissing && serverAddress.length() > 0) register();
    }

    public final void setSortOrder(int n) {
        sortOrder = n;
    }

    /** Runs the queued commands; true when there was work. */
    public final boolean processEvents() {
        String cmds;
        synchronized (this) {
            cmds = pendingCommands;
            pendingCommands = "";
        }
        if (cmds.length() <= 0) return false;
        for (String cmd : cmds.split("\n")) {
            if (cmd.length() > 0) log(5, "EVENT,api command " + cmd + (command(cmd) ? "" : " not carried out"));
        }
        return true;
    }

    /**
     * One command of the local API (ApiSettings), "NAME,arguments": CALL,number; HANGUP[,reason];
     * ACCEPT; REJECT; HOLD,0|1; MUTE,0|1; DTMF,digits; TRANSFER,number; CHAT,to,text; REGISTER;
     * UNREGISTER; SETPARAMETER,name,value. Anything else (the engine's own STOP,api) is only logged.
     */
    final boolean command(String cmd) {
        String arg = core.substringAfter(cmd, ",", false);
        switch (core.substringBefore(cmd, ",", false).trim().toUpperCase()) {
            case "CALL": return placeCall(-1, arg, 0);
            case "HANGUP": return apiHangup(-1, arg);
            case "ACCEPT": return answerCall(-1);
            case "REJECT": return rejectCall(0);
            case "HOLD": return setHold(-1, PhoneCore.parseBool(arg, true));
            case "MUTE": return setMuteEx(-1, PhoneCore.parseBool(arg, true), 0);
            case "DTMF": return sendDtmf(-1, arg);
            case "TRANSFER": return transfer(2, arg);
            case "CHAT": return sendChatToGroup(1, core.substringBefore(arg, ",", false), "", core.substringAfter(arg, ",", false));
            case "REGISTER": return register();
            case "UNREGISTER": return unregister(0);
            case "SETPARAMETER": return setParameter(core.substringBefore(arg, ",", false), core.substringAfter(arg, ",", false));
        }
        return false;
    }

    public final void periodicMaintenance() {
        log(5, "EVENT,periodic maintenance");
        if (engine != null) engine.refreshState();
    }

    public final void checkCallEnd() {
        bytesSent = PhoneCore.now();
    }

    /** Account status line for the app: STATUS,-1,text. */
    public final void setStatus(String text) {
        statusText = text;
        if (core != null) core.sendNotification("STATUS,-1," + text);
    }

    public final String getStatus(boolean full) {
        return statusText;
    }

    public final void setServerAddress(String address) {
        serverAddress = address.trim();
    }

    public final void setDisplayName(String name) {
        callTo = name;
    }

    /**
     * The "codec" setting: listed codecs (by name or by the ids of the app's codec list) become
     * preferred (2), the others off; empty or -1 (Optimal) keeps the use* levels.
     */
    public final boolean setCodecs(String list) {
        String l = "," + list.toUpperCase().replace(" ", "") + ",";
        if (l.length() <= 2 || l.equals(",-1,") || core == null) return false;
        core.usePcmu = l.contains(",PCMU,") || l.contains(",1,") ? 2 : 0;
        core.usePcma = l.contains(",PCMA,") || l.contains(",2,") ? 2 : 0;
        core.useGsm = l.contains(",GSM,") || l.contains(",3,") ? 2 : 0;
        core.useG729 = l.contains(",G729,") || l.contains(",8,") ? 2 : 0;
        core.useIlbc = l.contains(",ILBC,") || l.contains(",4,") ? 2 : 0;
        core.useSpeex = l.contains(",SPEEX,") || l.contains(",5,") ? 2 : 0;
        core.useSpeexWb = l.contains(",SPEEXWB,") || l.contains(",6,") ? 2 : 0;
        core.useSpeexUwb = l.contains(",SPEEXUWB,") ? 2 : 0;
        core.useOpus = l.contains(",OPUS,") || l.contains(",10,") ? 2 : 0;
        core.useOpusWb = l.contains(",OPUSWB,") || l.contains(",11,") ? 2 : 0;
        core.useOpusUwb = l.contains(",OPUSUWB,") || l.contains(",13,") ? 2 : 0;
        core.useOpusSwb = l.contains(",OPUSSWB,") ? 2 : 0;
        return true;
    }

    public final void setPreferredCodec(String name) {
        preferredCodec = name.trim();
    }

    public final int getIntOption(String key, int def) {
        return core != null ? core.egate(key, def) : def;
    }

    public final boolean setParameter(String name, String value) {
        if (core == null) return false;
        core.putSetting(name, value);
        return true;
    }

    public final boolean isReady2() {
        return stage >= 5 && stage < 7;
    }

    /** Rechecks the local address; when it changed, registers again from the new one. */
    public final boolean checkConnection() {
        boolean changed = core != null && core.checkConnection(false);
        if (changed && lineManager != null) lineManager.reRegister();
        return changed;
    }

    // ---- stop ----

    /** API_Stop: unregisters when asked to, then ends the main loop (stage 7). */
    public final boolean stopEngine(String reason) {
        log(4, "EVENT,stop engine " + reason);
        if (engine != null) {
            if (engine.needUnregister) unregister(0);
            engine.stopping = true;
        }
        if (stage < 7) stage = 7;
        return true;
    }

    public final boolean setCallMode(boolean full) {
        return stopEngine(full ? "destroy" : "stop");
    }

    public final boolean stop() {
        return stopEngine("api stop");
    }

    public final boolean exitEngine() {
        boolean ret = stopEngine("exit");
        if (engine != null) engine.exiting = true;
        return ret;
    }

    public final boolean exitEngineEx() {
        exitEngine();
        return waitForReady();
    }

    /** Called by PhoneMainThread when the loop has ended. */
    public final void destroy(int mode) {
        log(4, "EVENT,engine destroy " + PhoneCore.intName(mode));
        authorized = false;
        webApi.stop();
        if (engine != null && engine.natChecker != null) engine.natChecker.terminate();
        if (engine != null) engine.stopTunnel();
        if (engine != null) engine.holdLocks(false);
        if (lineManager != null) lineManager.shutdown();
        lineManager = null;
        if (tones != null) tones.release();
        tones = null;
        if (engine != null) {
            engine.callManager = null;
            engine.setActive(false);
        }
    }

    /** Waits up to 10 s until a running main thread has stopped (stage 11). */
    public final boolean waitForReady() {
        for (int n = 0; callsActive && stage < 11 && n < 1000; n++) PhoneCore.sleepMs(10L);
        return stage >= 11 || !callsActive;
    }

    // ---- SIP members: registration, calls, chat, presence (later issues) ----

    private boolean notYet(String name) {
        log(5, "EVENT,api " + name + " not available yet");
        return false;
    }

    /** Starts the SIP signaling (CallManager) once. */
    public final void startStack() {
        if (lineManager != null) return;
        CallManager m = new CallManager(this);
        if (!m.start()) return;
        lineManager = m;
        core.callManager = m;
    }

    /** API_Register: registers the account the settings name, then the registerEx accounts. */
    public final boolean register() {
        startStack();
        if (lineManager == null || serverAddress.length() <= 0) return false;
        if (password.length() <= 0) password = readPassword();
        boolean ret = lineManager.register(serverAddress, username, authUser, password, statusText2);
        if (extraAccounts.length() > 0) lineManager.registerEx(extraAccounts);
        return ret;
    }

    /** The password keys in SettingsLoader's order (it does not keep the password itself). */
    private String readPassword() {
        String pass = core.gate("password", core.defaultPassword).trim();
        if (pass.length() <= 0) pass = core.gate("sippassword", pass).trim();
        if (pass.length() <= 0) pass = core.gate("pwd", pass).trim();
        if (pass.length() <= 0) pass = core.gate("f83bgg63sp", pass).trim();
        return pass;
    }

    /** Further accounts, "name,user,domain,expire;...": registered now or after the main account. */
    public final boolean registerEx(String accounts) {
        extraAccounts = accounts;
        return lineManager != null && lineManager.registerEx(accounts);
    }

    public final boolean unregister(int flags) {
        return lineManager != null && lineManager.unregister();
    }

    public final boolean isRegistered() {
        return lineManager != null && lineManager.isRegistered();
    }
    public final boolean isRegisteredTo(String server, String user) {
        return isRegistered() && serverAddress.equalsIgnoreCase(server) && (username.equals(user) || authUser.equals(user));
    }
    public final int getLocalPort() { return lineManager != null ? lineManager.localPort : 0; }
    public final String getSessionKey() { return ""; }
    public final String getOutboundProxy() { return ""; }
    public final void setAChange() { notYet("setachange"); }
    public final void setBChange() { notYet("setbchange"); }

    // ---- calls (CallManager); line -1 is the selected line, -2 the ringing incoming call ----

    /** Places a voice call (type 0; video is the video API's). */
    public final boolean placeCall(int id, String to, int type) {
        startStack();
        return lineManager != null && to.trim().length() > 0 && lineManager.call(to, false) != null;
    }

    public final boolean answerCall(int line) {
        return lineManager != null && lineManager.answer(lineManager.line(line > 0 ? line : -2));
    }

    public final boolean rejectCall(int flags) {
        return lineManager != null && lineManager.reject(lineManager.line(-2), "Rejected");
    }

    /** Leaves a ringing incoming call unanswered and silent; it ends when the caller gives up. */
    public final boolean ignoreCall(int line) {
        CallLine l = lineManager != null ? lineManager.line(line > 0 ? line : -2) : null;
        if (l != null) l.ignored = true;
        return l != null;
    }

    /**
     * The ring task's work (AsyncTaskThread 18) while line n rings. An incoming call: the ringtone
     * when playring asks for one, on the ring stream (incomingcallalert): the picked one (a URI),
     * else the built-in tone of "", 0, 1 or 2; and the vibration vibrate asks for (Auto: the ringer
     * mode says vibrate). During another call as ringincall says: 0 silent, 1 only the call-waiting
     * tone, 2 as any call. An outgoing call: the ring-back tone with playring 2. Returns once the
     * line is answered, ends or is ignored, or the user silenced it (API_StopRing).
     */
    public final void playRingtone(int n) {
        CallLine l = lineManager != null ? lineManager.line(n) : null;
        if (l == null || l.state >= 12) return;
        core.ringStopped = false;
        boolean inCall = lineManager.getConnectedCount() > 0;
        MediaPlayer player = null;
        ToneGenerator tone = null;
        Vibrator vibrator = (Vibrator) core.getService(Context.VIBRATOR_SERVICE);
        boolean vibrating = false;
        try {
            if (!l.incoming && core.playRing == 2 || l.incoming && inCall && core.ringInCall == 1) {
                tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
                tone.startTone(l.incoming ? ToneGenerator.TONE_SUP_CALL_WAITING : ToneGenerator.TONE_SUP_RINGTONE);
            } else if (l.incoming && (!inCall || core.ringInCall == 2)) {
                AudioManager am = (AudioManager) core.getService(Context.AUDIO_SERVICE);
                vibrating = vibrator != null && (core.vibrate == 2 || core.vibrate == 0 && am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
                if (vibrating) vibrator.vibrate(new long[] {0, 1000, 1000}, 0);
                if (core.playRing > 0 && core.ringtone.length() > 2) {
                    player = new MediaPlayer();
                    try {
                        player.setDataSource(context, Uri.parse(core.ringtone));
                        player.setAudioStreamType(core.incomingCallAlert);
                        player.setLooping(true);
                        player.prepare();
                        player.start();
                    } catch (Exception e) {
                        log(3, "WARNING,ringtone " + core.ringtone + " does not play: " + e);
                        player.release();
                        player = null;
                    }
                }
                if (core.playRing > 0 && player == null) {
                    tone = new ToneGenerator(core.incomingCallAlert, ToneGenerator.MAX_VOLUME);
                    int[] builtIn = {ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL, ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP, ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING};
                    int t = PhoneCore.parseInt(core.ringtone, 0);
                    tone.startTone(builtIn[t >= 0 && t < builtIn.length ? t : 0]);   // a number with no tone of its own: the first
                }
            }
            while (l.state < 12 && !l.ignored && !core.ringStopped) PhoneCore.sleepMs(50);
        } catch (Throwable e) {
            log(3, "WARNING,ring on line " + n + ": " + e);
        }
        if (player != null) player.release();
        if (tone != null) tone.release();
        if (vibrating) vibrator.cancel();
    }

    /** A short tone of a call on the voice call stream: beeponconnect's beep, playdisc's hang-up tone. */
    final void playTone(int type) {
        try {
            if (tones == null) tones = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            tones.startTone(type, 300);
        } catch (Throwable e) {
            log(3, "WARNING,tone " + type + ": " + e);
        }
    }

    public final boolean apiHangup(int line, String reason) {
        return lineManager != null && lineManager.hangup(lineManager.line(line), reason.length() > 0 ? reason : "Hangup");
    }

    /** Call recording: id 1 starts it (type 1: for the calls to come), 0 stops it. */
    public final boolean apiRequest(int id, int type, String value) {
        if (core == null || id < 0 || id > 1) return false;
        core.callRecording = id;
        return true;
    }

    public final boolean setHold(int line, boolean hold) {
        return lineManager != null && lineManager.hold(lineManager.line(line), hold);
    }

    /** direction 1 mutes the received audio, 3 both ways, others the microphone. */
    public final boolean setMuteEx(int line, boolean mute, int direction) {
        CallLine l = lineManager != null ? lineManager.line(line) : null;
        if (l == null) return false;
        l.muteOut = mute && direction != 1 && !core.sendRtpOnMuted;   // sendrtponmuted: the packets go on, from the muted microphone
        l.muteIn = mute && (direction == 1 || direction == 3);
        core.muteState = mute ? direction : 0;
        if (core.sendRtpOnMuted && direction != 1) ((AudioManager) core.getService(Context.AUDIO_SERVICE)).setMicrophoneMute(mute);
        return true;
    }

    /** Selects the line the -1 commands and the microphone go to. */
    public final boolean setLine(int line) {
        CallLine l = lineManager != null ? lineManager.line(line) : null;
        if (l == null) return false;
        lineManager.selectedLine = line;
        lineManager.others(l, 4);
        if (l.state >= 13) l.startMedia();
        return true;
    }

    public final boolean forward(int line, String to) {
        return lineManager != null && lineManager.forward(lineManager.line(line > 0 ? line : -2), to);
    }

    /** Number of the first line that is set up or in a call, or -1. */
    public final int getActiveLine() {
        synchronized (core.lines.items) {
            for (CallLine l : core.lines.items) if (l.state > 0 && l.state < 15) return l.lineNumber;
        }
        return -1;
    }

    public final boolean setSpeakerMode(boolean on) {
        return core.switchSpeaker(on);
    }

    /** Blind transfer (REFER) of the selected line. */
    public final boolean transfer(int type, String to) {
        return lineManager != null && lineManager.transfer(lineManager.line(-1), to);
    }

    /**
     * DTMF by the dtmfmode setting: 1 INFO, 2 RFC 2833 events when the far end takes them (else
     * INFO), 3 INFO and events, 4 events, 5 in-band tones, 6 INFO and tones.
     */
    public final boolean sendDtmf(int line, String digits) {
        CallLine l = lineManager != null ? lineManager.line(line) : null;
        if (l == null || l.state < 13 || l.recorder == null) return false;
        int mode = core.dtmfMode;
        if (mode == 3 || mode == 4 || mode == 2 && l.dtmfPayload >= 0) l.recorder.queueRfc2833Digits(digits);
        if (mode == 5 || mode == 6) l.recorder.queueInbandDigits(digits);
        return mode > 0 && (mode != 1 && mode != 3 && mode != 6 && (mode != 2 || l.dtmfPayload >= 0) || lineManager.sendInfo(l, digits));
    }

    /**
     * Conference: with a number, calls it on a new line joined with the selected one; without, joins
     * the lines in call. The shared recorder sends the microphone to each, mixed with the others.
     */
    public final boolean manageConference(int line, String to, boolean add) {
        if (lineManager == null) return false;
        CallLine l = lineManager.line(line);
        if (l == null || !add) {
            if (l != null) l.conference = false;
            return l != null;
        }
        core.audioMode = 3;
        synchronized (core.lines.items) {
            for (CallLine c : core.lines.items) if (c.state >= 13 && c.state < 15 && (to.trim().length() == 0 || c == l)) c.conference = true;
        }
        for (CallLine c : new java.util.ArrayList<CallLine>(core.lines.items)) if (c.conference) {
            if (c.holdState >= 3) lineManager.hold(c, false);
            c.startMedia();
        }
        return to.trim().length() == 0 || lineManager.call(to, true) != null;
    }

    /** A chat to each number of the comma list; a group's text starts with "GROUP:<group>:", which the receiving app cuts. */
    public final boolean sendChatToGroup(int type, String to, String group, String msg) {
        boolean ret = false;
        for (String user : to.split(",")) {
            if (lineManager != null && user.trim().length() > 0) ret = lineManager.sendMessage(user.trim(), group.length() > 0 ? "GROUP:" + group + ":" + msg : msg, "text/plain", msg) || ret;
        }
        return ret;
    }

    /** An extra header ("Name: value") for the requests that follow; empty clears it. */
    public final boolean setSipHeader(int type, String header) {
        startStack();
        if (lineManager != null) lineManager.extraHeader = header.trim();
        return lineManager != null;
    }

    /** A header of the line's INVITE (-1: the selected or ringing call). */
    public final String getSipHeader(int line, String name) {
        return lineManager != null ? lineManager.getHeader(lineManager.line(line), name) : "";
    }

    public final String getLineDetails(int id) { return ""; }

    /** Why a line's call ended (-1: the last call): the SIP answer, or its duration after a talk. */
    public final String getDiscReason(String name) {
        CallLine l = lineManager != null && PhoneCore.parseInt(name, 0) > 0 ? lineManager.line(PhoneCore.parseInt(name, 0)) : null;
        return l != null ? l.discReason : lineManager != null ? lineManager.lastDiscReason : "";
    }

    public final String getDisplayName(String number) { return ""; }

    /** The caller's display name (else number) of the ringing call. */
    public final String getIncomingDisplay(int line) {
        CallLine l = lineManager != null ? lineManager.line(line > 0 ? line : -2) : null;
        return l == null ? "" : l.displayName.length() > 0 ? l.displayName : l.peerName;
    }
    public final boolean addPresenceUser(String user) { return lineManager != null && lineManager.subscribe(user, "presence"); }
    public final boolean checkBlf(String user) { return lineManager != null && lineManager.subscribe(user, "dialog"); }
    /** Our presence to peer, or (peer "") to all who watch it and the server. */
    public final boolean sendPresence(String peer, String status, String note) { return lineManager != null && lineManager.publish(peer, status, note); }
    public final boolean checkUser(String user) { return notYet("checkuser"); }
    public final boolean isPresenceReady() { return PhoneCore.enablePresence > 0 && isRegistered(); }
    public final boolean isReadyToCall() { return false; }
    public final boolean hasVideo() { return false; }
    public final boolean shouldResetBeforeCall() { return false; }
    public final int getVoicemailCount() { return 0; }
    public final void checkTimeouts() {}
}
