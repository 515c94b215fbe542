package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.PhoneService;

/**
 * Process-wide holder for the SIP engine, its core and an optional video call page. Most calls
 * return false, "" or 0 when no engine exists. While a video call is set, many calls go to the
 * page instead of the engine.
 */
public final class SipStackManager {
    private static SipStackManager instance = null;
    private Context context;
    private PhoneService phoneService;

    public PhoneApi engine = null;
    public PhoneCore agent = null;
    public VideoCallFragment videoCall = null;
    int containerId = 0;
    FragmentActivity activity = null;

    boolean pending = false;
    StringBuilder buffer = null;

    /**
     * Get the singleton instance of SipStackManager.
     *
     * @return SipStackManager instance
     */
    public static SipStackManager getInstance()
    {
        // Lazy creation is unsynchronized, so the first call should come from one thread.
        if (SipStackManager.instance != null) {
            return SipStackManager.instance;
        }
        SipStackManager.instance = new SipStackManager();
        return SipStackManager.instance;
    }

    /**
     * Creates a new SIP Stack Manager
     */
    public SipStackManager()
    {
        // Only this constructor registers itself as the shared instance and resets
        // PhoneCore.initialized. The two-argument one does neither.
        this.context = null;
        this.phoneService = null;
        SipStackManager.instance = this;
        PhoneCore.initialized = false;
    }

    /**
     * Creates a new SIP Stack Manager
     *
     * @param context      Android context
     * @param phoneService Android service
     */
    public SipStackManager(Context context, PhoneService phoneService)
    {
        this.context = context;
        this.phoneService = phoneService;
    }

    static void logDebug(String info, int level)
    {
        if (level <= 1) addDebugLine(info);   // the engine's level-1 lines are notifications for the app (the app's own log lines are not)
        CommonGui.getInstance().putToDebugLog(info, level);
    }

    /**
     * If the GUI log throws, the message still reaches Logcat. Otherwise it goes to both.
     */
    private static void logSipError(int level, String info)
    {
        try {
            CommonGui.getInstance().log(level, info);
            Log.v("AJVoIP", info);

        } catch (Throwable ignored) {
            Log.v("AJVoIP", info);
        }
    }

    /**
     * Add a line to the debug log.
     *
     * @param Text Text to add
     */
    public static void addDebugLine(String Text)
    {
        // When the list passes 20000 entries it is emptied before the add, so it holds at most
        // 20001 lines.
        synchronized (CommonGui.debugLines) {
            if (CommonGui.debugLines.size() > 20000)
                CommonGui.debugLines.clear();

            CommonGui.debugLines.add(Text);
        }
    }


    /**
     * Start the SIP Stack.
     *
     * @return true if the SIP Stack has been started, false otherwise
     */
    public final boolean start()
    {
        // Reuses an existing engine and core, so calling start again does not rebuild them.
        try {
            if (engine == null) {
                engine = new PhoneApi(context,this);
            }
            if (engine.core == null) {
                engine.core = new PhoneCore(context,this);
                engine.core.attach(engine);
            }
            // Set on every start, so the calling thread becomes the core's owner thread even when
            // the core already existed.
            engine.core.ownerThreadId = Thread.currentThread().getId();
            agent = engine.core;
            engine.apiStart(false);
            return true;

        } catch (Throwable ex) {
            logSipError(1,"SIPStack Start");
        }
        return false;
    }


    /**
     * The video call API: opens the WebRTC page ("webrtcserveraddress") in containerId of the
     * activity, which calls callTo; until stopVideo the call controls go to the page.
     *
     * @return false when the engine has video off or no page address is set
     */
    public final boolean videoCall(FragmentActivity activity, int containerId, String callTo)
    {
        if (!PhoneCore.videoEnabled || PhoneCore.webRtcServerAddress == null || PhoneCore.webRtcServerAddress.trim().length() <= 0) {
            return false;
        }
        stopVideo();
        CommonGui gui = CommonGui.getInstance();
        VideoCallFragment page = VideoCallFragment.create(PhoneCore.webRtcServerAddress.trim(), callTo,
                gui.getParameter("serveraddress_user"), gui.getParameter("sipusername"), gui.getParameter("password"));
        // and the Video settings as the engine loaded them (VP9 has no engine field)
        PhoneCore core = PhoneCore.getInstance();
        String[] names = {"video_bandwidth", "video_width", "video_height", "use_h263", "use_h264", "use_vp8", "use_vp9"};
        int[] values = {core.videoBandwidth, core.videoWidth, core.videoHeight, core.useH263, core.useH264, core.useV8, gui.getParameterBool("use_vp9", true) ? 1 : 0};
        for (int i = 0; i < names.length; i++) page.getArguments().putString(names[i], PhoneCore.intToStr(values[i]));
        if (core.androidSpeaker > 0) setSpeakerMode(true);   // androidspeaker No: the app puts the video call on the speaker
        page.owner = this;
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, page).commitNow();
        videoCall = page;
        this.containerId = containerId;
        this.activity = activity;
        return true;
    }

    /**
     * Clears the video call state if it belongs to the given fragment.
     *
     * @param fa VideoCallFragment instance
     */
    public final void clearVideoCall(VideoCallFragment fa)
    {
        if (fa == videoCall) {
            videoCall = null;
            this.containerId = 0;
            this.activity = null;
        }
    }


    /**
     * Video is stopped before the engine check, so it is torn down even when no engine was ever
     * created. Any exception is swallowed.
     */
    public final void destroy(boolean isGigaset)
    {
        try {
            this.stopVideo();
            if (engine == null) { return; }
            engine.setCallMode(isGigaset);

            agent = null;
            // Only clears the shared instance if it still points here, so destroying an older
            // manager leaves a newer one in place.
            if (SipStackManager.instance == this) {
                SipStackManager.instance = null;
            }

        } catch (Throwable ex) {
        }
    }


    /**
     * Forward a request to the engine.
     *
     * @param id    Engine Main ID
     * @param type  Request type
     * @param value Request value
     * @return result of the engine request, false if there is no engine
     */
    public final boolean sendRequest(int id, int type, String value)
    {
        if (engine == null) {
            return false;
        }
        return engine.apiRequest(id, type, value);
    }


    /**
     * Create a SIP call
     *
     * @param id  Engine Main ID
     * @param callTo Callee number
     * @param type   Media Engine Call Mode
     * @return true if the call is created, false otherwise
     */
    public final boolean setVideoState(int id, String callTo, int type)
    {
        if (engine == null) {
            return false;
        }
        // Type 1 is refused and logged, and the message points callers to the video API instead.
        if (type==1) {
            PhoneCore.getInstance().log(2, "ERROR, use the API VideoCall!", false);
            return false;
        }
        return engine.placeCall(id, callTo, type);
    }

    /**
     * Hangup the call
     *
     * @param prefix Text passed to the engine
     * @return true if hangup has been performed, false otherwise
     */
    public final boolean hangup(String prefix)
    {
        try {

            // With a video call, only the page receives the hangup and the engine is not called.
            // The same routing applies to unregister, line, mute, hold, transfer, DTMF, conference
            // and ignore.
            if (videoCall != null) {
                return callVideoApi("hangup","");
            }
            if (engine == null) {
                return false;
            }
            return engine.apiHangup(-1, prefix);
        } catch (Throwable ex) {
            logSipError(2,"SIPStack Hangup");
        }
        return false;
    }

    /**
     * Check if the client is online
     *
     * @return true if online, false otherwise
     */
    public final boolean isOnline()
    {
        try {
            if (engine == null || engine.core == null) {
                return false;
            }
            return engine.isRegistered();
        } catch (Throwable ex) {
            logSipError(2,"SIPStack IsOnline");
        }
        return false;
    }

    /**
     * Unregisters the client from the VOIP Server
     *
     * @return true if the unregister has been performed, false otherwise
     */
    public final boolean unregister()
    {
        try {
            if (videoCall != null) {
                return callVideoApi("unregister","");
            }
            if (engine == null) {
                return false;
            }
            return engine.unregister(0);

        } catch (Throwable ex) {
            logSipError(2,"SIPStack Unregister");
        }
        return false;
    }

    /**
     * Select the line to use.
     *
     * @param lineNumber number of line used for call
     * @return true if the line selection has been performed, false otherwise
     */
    public final boolean setLine(int lineNumber)
    {
        try {
            if (videoCall != null) {
                // Arguments go to the page as text. Here the line number is formatted with
                // intName.
                return callVideoApi("setline",PhoneCore.intName(lineNumber));
            }
            if (engine == null) {
                return false;
            }
            return engine.setLine(lineNumber);
        } catch (Throwable ex) {
            logSipError(2,"SIPStack SetLine");
        }
        return false;
    }

    /**
     * Retrieve Sip Stack Text information
     *
     * @param id ID Text information type
     * @return String information
     */
    public final String getSipText(int id)
    {
        if (engine != null && engine.core != null) {
            return engine.getLineDetails(id);
        }
        return "";
    }

    /**
     * Mute/Unmute active call
     *
     * @param isEnabled true if mute has to be enabled, false otherwise
     * @return true if mute has been performed, false otherwise
     */
    public final boolean setMute(boolean isEnabled, int lineNumber)
    {
        if (videoCall != null) {
            return callVideoApi("mute",PhoneCore.boolToStr(isEnabled) + "," +  PhoneCore.intName(lineNumber));
        }
        if (engine == null) {
            return false;
        }
        return engine.setMuteEx(-1, isEnabled, lineNumber);
    }


    /**
     * Set Idle status to the stack
     *
     * @param enabled true if enable Idle, false otherwise
     * @return true if Idle has been set, false otherwise
     */
    public final boolean setIdle(boolean enabled)
    {
        try {
            if (engine == null || engine.core == null) {
                return false;
            }
            return engine.core.setIdle(enabled, 10, true);
        } catch (Throwable ex) {
            logSipError(2,"SIPStack SetIdle");
        }
        return false;
    }

    /**
     * Check if stack is Idle.
     *
     * @return true if the stack is idle, false otherwise.
     */
    public final boolean isIdle()
    {
        try {
            if (engine == null || engine.core == null) {
                return false;
            }
            return engine.core.isIdle();
        } catch (Throwable ex) {
            logSipError(2,"SIPStack IsIdle");
        }
        return false;
    }

    /**
     * Enable/Disable speaker mode.
     *
     * @param isEnabled true to enable speaker mode, false to disable speaker mode
     * @return true if speaker mode has been set, false otherwise
     */
    public final boolean setSpeakerMode(boolean isEnabled)
    {
        try {
            if (engine == null || engine.core == null) {
                return false;
            }
            return engine.setSpeakerMode(isEnabled);
        } catch (Throwable ex) {
            logSipError(2,"SIPStack SetSpeakerMode");
        }
        return false;
    }

    /**
     * Enable/Disable Bluetooth Mode
     *
     * @param isEnabled true if enable mode, false otherwise
     */
    public final void setBluetooth(boolean isEnabled)
    {
        try {
            if (engine == null || engine.core == null) {
                return;
            }
            // Enabling moves any state except 10 to 8. Disabling lowers only states of 8 or more
            // to 4, and other states stay as they are.
            engine.core.log(5,"EVENT,apicall SetBluetooth " + (isEnabled ? "true" : "false"), false);
            if (isEnabled) {
                if (engine.core.bluetoothState != 10) {
                    engine.core.bluetoothState = 8;
                }
            } else {
                if (engine.core.bluetoothState >= 8) {
                    engine.core.bluetoothState = 4;
                }
            }
        } catch (Throwable ex) {
            logSipError(2,"SIPStack SetBluetooth");
        }
    }

    /**
     * Perform an SIP transfer to an external call.
     *
     * @param tranferTo Transfer to call
     * @return true if the transfer has been performed, false otherwise
     */
    public final boolean transfer(String tranferTo)
    {
        if (videoCall != null) {
            return callVideoApi("transfer",JSONObject.quote(tranferTo));
        }
        if (engine == null) {
            return false;
        }
        return engine.transfer(2, tranferTo);
    }

    /**
     * Send DTMF digits.
     *
     * @param digits Digits to send
     * @return true if the digits has been sent, false otherwise
     */
    public final boolean sendDtmf(String digits)
    {
        if (videoCall != null) {
            return callVideoApi("dtmf",JSONObject.quote(digits));
        }
        if (engine == null) {
            return false;
        }
        return engine.sendDtmf(-1, digits);
    }

    /**
     * Set parameter by name in SIP Engine.
     *
     * @param name  Name of parameter to set
     * @param value Value of parameter to set
     * @return true if the parameter has been set, false otherwise
     */
    public final boolean setParameter(String name, String value)
    {
        // The page's result is ignored; the value is always saved through CommonGui and that
        // result is returned.
        if (videoCall != null) {
            callVideoApi("setparameter",JSONObject.quote(name)  + "," + JSONObject.quote(value));
        }
        return CommonGui.getInstance().saveParameter(name, value);
    }

    /**
     * Retrieve parameter value from SIP Engine by parameter name.
     *
     * @param name Name of the parameter to retrieve
     * @return String value of parameter
     */
    public final String getParameter(String name)
    {
        if (engine != null && engine.core != null) {
            return engine.getDiscReason(name);
        }
        return "";
    }


    /**
     * Call Hold for the active call
     *
     * @param isEnabled ''true'' to request a call hold otherwise ''false''
     * @return true if Hold has been performed, false otherwise
     */
    public final boolean setHold(boolean isEnabled)
    {
        if (videoCall != null) {
            return callVideoApi("hold",PhoneCore.boolToStr(isEnabled));
        }
        if (engine == null) {
            return false;
        }
        return engine.setHold(-1, isEnabled);
    }

    /**
     * Initiates a conference call with provided number
     *
     * @param transferTo Conference to address
     * @return true if the conference has been performed, false otherwise
     */
    public final boolean conference(String transferTo)
    {


        if (videoCall != null) {
            return callVideoApi("conference",JSONObject.quote(transferTo) + ",true");
        }
        if (engine == null) {
            return false;
        }
        return engine.manageConference(-1, transferTo, true);
    }

    /**
     * Set the push notification data
     *
     * @param isFcm        the push notification state to set
     * @param clientId     The FCM Client ID
     * @param packageName  The FCM Package name
     * @param gateway      The gateway to use to process push messages
     * @return ''true'' if each field is correctly set otherwise ''false''
     */
    public final boolean setPushNotifications(int isFcm, String clientId, String packageName, String gateway)
    {
        try {
            if (engine == null || engine.core == null) {
                return false;
            }
            // While pushes are blocked, any nonzero state is refused. State 0 is still accepted.
            if (isFcm!=0 && PhoneCore.pushBlocked)
            {
                return false;
            }
            if (engine.core.logLevel >= 5) {
                engine.core.log(5,"EVENT,apicall API_SetPushNotifications " + PhoneCore.intName(isFcm) + " / " + clientId  + " / " + packageName + " / " + gateway, false);
            }

            // Kept so the runtime state before and after setPushState can be compared below.
            int pushStatePrev = PhoneCore.pushState;
            int runtimeStatePrev = engine.core.getRuntimeState();

            // out of range values keep the current push state
            if (isFcm < 0 || isFcm > 3) {
                isFcm = pushStatePrev;
            }
            // After the clamp above, only a stored state outside -1..3 reaches here.
            if (isFcm < -1 || isFcm > 3) {
                if (engine.core.logLevel >= 5) {
                    engine.core.log(5,"WARNING,invalid push state " + PhoneCore.intName(isFcm), false);
                }
                return false;
            }
            // Only clientId gets a null default. A null packageName or gateway throws and ends in
            // the catch, which returns false.
            if (clientId == null) {
                clientId = "";
            }
            engine.core.pushSetFlag = true;
            // Ids of 1 to 3 characters and package names of 1 to 2 characters are dropped as
            // invalid. An empty value never overwrites the stored one.
            if (clientId.length()>0 && clientId.length()<4) {
                if (engine.core.logLevel >= 5) {
                    engine.core.log(5,"WARNING,invalid clientid / token: " + clientId, false);
                }
                clientId = "";
            }
            if (packageName.length()>0 && packageName.length()<3) {
                if (engine.core.logLevel >= 5) {
                    engine.core.log(5,"WARNING,invalid packagename: " + packageName, false);
                }
                packageName = "";
            }
            // A single trailing ';' is removed, so "com.app;" becomes "com.app".
            if (packageName.length()>0 && packageName.charAt(packageName.length()-1) == ';') {
                packageName = packageName.substring(0, packageName.length()-1);
            }
            // A request for state 1 becomes 3 when a gateway is given, a client id and a package
            // or token exist (new or stored), the push state is not 2 and neither gateway state is
            // 12 or 23.
            if (isFcm==1 && gateway.length()>0) {
                if ((clientId.length()>0 || PhoneCore.fcmClientId.length()>0) && (packageName.length()>0 || engine.core.getPushToken(false).length()>0)) {
                    if (PhoneCore.pushState != 2 && (engine.core.gatewayState != 12 && engine.core.gatewayState != 23) && (engine.core.gatewayStateB != 12 && engine.core.gatewayStateB != 23)) {
                        isFcm = 3;
                    }
                }
            }

            // The gateway is stored only for states 1 and 3, and only when it differs from the
            // current one.
            if (gateway.length()>0 && isFcm>0 && isFcm!=2 && !gateway.equals(PhoneCore.fcmGateway)) {
                PhoneCore.fcmGateway = gateway;
                engine.setParameter("fcmgateway", gateway);
            }
            if (clientId.length()>0 && !clientId.equals(PhoneCore.fcmClientId)) {
                PhoneCore.fcmClientId = clientId;
                engine.setParameter("fcmclientid", clientId);
            }
            if (packageName.length()>0 && !packageName.equals(PhoneCore.packageName)) {
                PhoneCore.packageName = packageName;
                engine.setParameter("packagename", packageName);
            }

            if (PhoneCore.pushState != isFcm) {
                engine.core.addNote("note_lastpushapiset", "from " + PhoneCore.intName(PhoneCore.pushState) + " to " + PhoneCore.intName(isFcm) + "  " + PhoneCore.nowString());
            }
            engine.core.setPushState(isFcm,5);

            if (engine.core.logLevel >= 5) {
                engine.core.log(5,"EVENT,push notification fcm state set to " + PhoneCore.pushStateText(isFcm) + " " + PhoneCore.pushStateText(engine.core.getPushState(false)), false);
            }

            // Runtime start-up is triggered only after a push has been received before, a line
            // manager exists and gatewayState is below 10.
            if (isFcm>0 && engine.core.lastPushTime!=0 && engine.lineManager!=null && engine.core.gatewayState<10)
            {
                // Gateway route: states 1 or 3, runtime moved from 0 to 2, gateway ready and no
                // call pending.
                if ((isFcm==1 || isFcm==3) && runtimeStatePrev==0 && engine.core.getRuntimeState()==2 && engine.core.isGatewayReady() && !engine.lineManager.callPending)
                {
                    if (engine.core.logLevel >= 5) {engine.core.logDebugMessage("runtime init via gateway");}
                    engine.lineManager.handleEvent(34, null, -1, "", "");
                }
                else
                {
                    // Direct route: states 1 or 2, runtime moved from 0 to 1. The stack then
                    // registers.
                    if ((isFcm==1 || isFcm==2) && runtimeStatePrev==0 && engine.core.getRuntimeState()==1)
                    {
                        if (engine.core.logLevel >= 5) { engine.core.logDebugMessage("runtime init via direct");  }
                        engine.register();
                    }
                }
            }

            // A nonzero state still fails if the runtime did not come up, even though the values
            // above were already stored.
            if (isFcm>0 && engine.core.getRuntimeState()<=0)
            {
                if (engine.core.logLevel >= 5) {
                    engine.core.log(5,"WARNING,unable to set push", false);
                }
                return false;
            }

            return true;
        } catch (Throwable ex) {
            logSipError(2,"SIPStack API_SetPushNotifications");
        }
        return false;
    }


    /**
     * Get the push notification status
     *
     * @return the push notification state, -1 if not available
     */
    public final int getPushNotificationsEx()
    {
        try {
            if (engine == null || engine.core == null) {
                return -1;
            }
            int state = engine.core.getPushState(false);
            if (engine.core.logLevel >= 5) {
                engine.core.logDebugMessage("apireq1 " + PhoneCore.boolToStr(false) + " " + PhoneCore.pushStateText(state));
            }
            return state;
        } catch (Throwable ex) {
            logSipError(2,"SIPStack API_GetPushNotificationsEx");
        }
        return -1;
    }

    /**
     * Set the selected header to the be sent with requests
     *
     * @param typeId  The header type
     * @param value   The header value to store
     * @return true if header has been stored, false otherwise
     */
    public final boolean setHeader(int typeId, String value)
    {
        // The header goes to the page when present, and also to the engine. Only the engine's
        // result is returned.
        if (videoCall != null) {
            callVideoApi("setsipheader",JSONObject.quote(value));
        }
        if (engine != null && engine.core != null) {
            return engine.setSipHeader(typeId, value);
        }
        return false;
    }

    /**
     * Reject the call
     *
     * @param flags       Flags passed to the engine
     * @return true if call has been rejected, false otherwise
     */
    public final boolean rejectCall(int flags)
    {
        // Both the page and the engine get the reject. True if either succeeds, but false without
        // an engine even if the page succeeded.
        boolean result1 = false;
        if (videoCall != null) {
            result1 = callVideoApi("reject","");
        }

        if (engine == null) {
            return false;
        }

        boolean result2 = engine.rejectCall(flags);
        return result1||result2;
    }

    /**
     * Retrieve the current Display name
     *
     * @return the incoming display name
     */
    public final String getIncomingDisplay()
    {
        try {
            if (engine == null) {
                return "";
            }
            return engine.getIncomingDisplay(-1);
        } catch (Throwable ex) {
            logSipError(2,"SIPStack GetIncomingDisplay");
        }
        return "";
    }

    /**
     * Check if a rating request is needed
     *
     * @return true if needed, false otherwise
     */
    public final boolean needRatingRequest()
    {
        try {
            if (engine == null) {
                return true;
            }
            return engine.isReadyToCall();
        } catch (Throwable ex) {
            logSipError(2,"SIPStack NeedRatingRequest");
        }
        return true;
    }

    /**
     * Save changes to settings
     */
    public final void saveSettings()
    {
        try {
            if (engine == null) {
                return;
            }
            engine.checkTimeouts();

        } catch (Throwable ex) {
            logSipError(2,"SIPStack SaveSettings");
        }
    }

    /**
     * Answer the incoming call
     *
     * @param lineNumber Number of line used for incoming call
     * @return true if call has been answered, false otherwise
     */
    public final boolean acceptCall(int lineNumber)
    {
        // Same dual routing as rejectCall: true if either the page or the engine answered.
        boolean result1 = false;
        if (videoCall != null) {
            result1 = callVideoApi("accept","");
        }

        if (engine == null) {
            return false;
        }
        boolean result2 = engine.answerCall(lineNumber);
        return result1||result2;
    }

    /**
     * Ignore the incoming call
     *
     * @return true if the call has been ignored, false otherwise
     */
    public final boolean ignoreCall()
    {
        if (videoCall != null) {
            return callVideoApi("ignore","");
        }
        if (engine == null) {
            return false;
        }
        return engine.ignoreCall(-1);
    }

    public final boolean shouldResetBeforeCall()
    {
        try {
            // No engine gives true, while an exception gives false.
            if (engine == null) {
                return true;
            }
            return engine.shouldResetBeforeCall();
        } catch (Throwable ex) {
            logSipError(2,"SIPStack ShouldResetBeforeCall");
        }

        return false;
    }

    /**
     * Wait for the engine
     */
    public final void waitFor()
    {
        try {
            if (engine == null) {
                return;
            }
            engine.waitForReady();

        } catch (Throwable ex) {
            logSipError(2,"SIPStack WaitFor");
        }
    }

    /**
     * Check If presence mode is supported
     *
     * @return true if supported false otherwise
     */
    public final boolean isActivePresenceSupported()
    {
        if (engine != null && engine.core != null) {
            return engine.isPresenceReady();
        }
        return false;
    }

    /**
     * Subscribe the buddy to presence
     *
     * @param buddy        The buddy to add
     * @return true if operation has been performed, false otherwise
     */
    public final boolean isActiveCall(String buddy)
    {
        if (engine != null && engine.core != null) {
            return engine.addPresenceUser(buddy);
        }
        return false;
    }

    /**
     * Check if buddy is allowed in presence or BLF
     *
     * @param buddy The buddy to check
     * @return true if allowed, false otherwise
     */
    public final boolean isAllowed(String buddy)
    {
        if (engine != null && engine.core != null) {
            return engine.checkBlf(buddy);
        }
        return false;
    }

    /**
     * Check the given user in the engine
     *
     * @param user The user to check
     * @return result of the engine check, false if there is no engine
     */
    public final boolean checkUser(String user)
    {
        if (engine != null && engine.core != null) {
            return engine.checkUser(user);
        }
        return false;
    }

    /**
     * Retrieve if in call.
     *
     * @return the active call count, 0 if not available
     */
    public final int isInCall()
    {
        try {
            if (engine != null && engine.lineManager != null)
            {
                return engine.lineManager.getActiveCallCount();
            }
        } catch (Throwable ex) {
            logSipError(2,"SIPStack IsInCall");
        }
        return 0;
    }

    /**
     * Get the number of connected calls
     *
     * @return the number of connected calls
     */
    public final int getConnectedCallCount()
    {
        try {
            if (engine != null && engine.lineManager != null) {
                return engine.lineManager.getConnectedCount();
            }

        } catch (Throwable ex) {
            logSipError(2,"SIPStack GetCurrentConnectedCallCount");
        }
        return 0;
    }


    /**
     * Check if the stack should be reset
     *
     * @return the value reported by the engine, 0 if not available
     */
    public final int shouldReset()
    {
        try {
            if (engine == null) {
                return 0;
            }
            return engine.getVoicemailCount();

        } catch (Throwable ex) {
            logSipError(2,"SIPStack ShouldReset");
        }
        return 0;
    }

    /**
     * Check if stack is active.
     *
     * @return true if active, false otherwise
     */
    public final boolean isActive()
    {
        if (engine == null) {
            return false;
        }
        return engine.isReady2();
    }

    /**
     * Check if line is secure
     *
     * @return true if secure, false otherwise
     */
    public final boolean isSecure()
    {
        if (engine != null && engine.core != null) {
            return engine.hasVideo();
        }
        return false;
    }

    /**
     * Retrieve the stored parameter value
     *
     * @param name Name of parameter to retrieve
     * @return the selected parameter value
     */
    public final String getSipParameter(String name)
    {
        if (engine != null && engine.core != null) {
            return CommonGui.getInstance().getParameter(name);
        }
        return "";
    }

    /**
     * Retrieve the status of selected register
     *
     * @return the current register status
     */
    public final int getRegisterState()
    {
        try {
            if (engine != null && engine.core != null) {
                return engine.core.getRegState();
            }

        } catch (Throwable ex) {
            logSipError(2,"SIPStack IsOnline");
        }
        // 1 is returned when there is no engine or the query throws.
        return 1;
    }


    /**
     * Check the connection status
     */
    public final void checkConnection()
    {
        try {
            if (engine == null) {
                return;
            }
            engine.checkConnection();

        } catch (Throwable ex) {
            logSipError(2,"SIPStack API_CheckConnection");
        }
    }

    /**
     * Retrieve the stored parameter value
     *
     * @param name Name of parameter to retrieve
     * @return the selected parameter value
     */
    public final String getHeader(String name)
    {
        if (engine != null && engine.core != null) {
            return engine.getSipHeader(-1, name);
        }
        return "";
    }


    public final String getDisplayName(String number)
    {
        if (engine != null && engine.core != null) {
            return engine.getDisplayName(number);
        }
        return "";
    }


    /**
     * Send a request through the engine
     *
     * @param id        Engine Main ID
     * @param callTo    Callee number
     * @param lineIndex Number of line used
     * @return true if the request has been performed, false otherwise
     */
    public final boolean dial(String id, String callTo, String lineIndex)
    {
        if (engine == null) {
            return false;
        }
        if (engine.core != null) {
            // Reset before sending, even when the send mode below blocks the request.
            engine.core.lastApiTime = 0;
        }
        // Sending happens only in send modes other than 0 and 2. Those modes return false.
        if (PhoneCore.sendMode != 0 && PhoneCore.sendMode != 2) {
            return engine.sendChatToGroup(1, id, callTo, lineIndex);
        }
        return false;

    }





    /**
     * Get the API instance
     *
     * @return the API Instance
     */
    public final PhoneCore getAgent()
    {
        // Unlike start, this creates a missing core without starting the engine.
        if (engine != null) {
            if (engine.core != null) {
                return engine.core;
            } else {
                engine.core = new PhoneCore(this.context,this);
                engine.core.ownerThreadId = Thread.currentThread().getId();
                engine.core.attach(engine);
                return engine.core;
            }
        }
        // With no engine, a standalone core is created once and kept in agent for later calls.
        if (agent != null) {
            return agent;
        } else {
            agent = new PhoneCore(this.context,this);
            agent.ownerThreadId = Thread.currentThread().getId();
            agent.attach(engine);
            return agent;
        }
    }


    /**
     * Destroy already created video stream
     *
     * @return true if destroy operation has been performed, false otherwise
     */
    public final boolean stopVideo()
    {
        try {
            // Without a complete video setup, the fields are cleared anyway so later calls take
            // the engine path.
            if (videoCall == null || containerId <= 0 || this.activity == null) {
                videoCall = null;
                containerId = 0;
                this.activity = null;
                return false;
            }

            // A failure in the page calls is logged but does not stop the fragment teardown below.
            try {
                callVideoApi("hangup","");
                callVideoApi("stop","");
                if (PhoneCore.getInstance().androidSpeaker > 0) setSpeakerMode(false);
            } catch (Throwable ex) {
                PhoneCore.getInstance().log(2, "StopVideoInner", ex);
            }

            this.activity.getSupportFragmentManager().beginTransaction().remove(this.activity.getSupportFragmentManager().findFragmentById(containerId)).commit();

            videoCall = null;
            containerId = 0;
            this.activity = null;
            return true;
        } catch (Throwable ex) {
            PhoneCore.getInstance().log(2, "StopVideo", ex);
        }
        // Reached only after an exception. The fields are still cleared, so a failed teardown
        // never leaves a stale video call routed.
        videoCall = null;
        containerId = 0;
        this.activity = null;
        return false;
    }

    public final boolean callVideoApi(String funcname, String param)
    {
        try {
            if (videoCall == null) { return false; }
            // The parameter is inserted as given between the parentheses, so callers quote text
            // arguments (JSONObject.quote). For example, transfer with "100" yields
            // webphone_api.transfer("100").
            return videoCall.callWebphoneFunction("webphone_api." + funcname + "(" + param + ")");
        } catch (Throwable ex) {
            PhoneCore.getInstance().log(2, "VideoAPI", ex);
        }
        return false;
    }

    private GUtility adapter = null;

    /**
     * Created once on first use with whatever engine exists then. A later engine does not replace
     * it.
     */
    public final GUtility getAdapter()
    {
        if (adapter != null) {
            return adapter;
        }

        adapter = new GUtility(engine);
        return adapter;
    }

}
