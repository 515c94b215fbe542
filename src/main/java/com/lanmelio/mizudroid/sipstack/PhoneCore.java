package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.LorneNex.wishtalk.CommonGui;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The engine's settings, state and helpers. Settings live in the app's store (CommonGui); the
 * static fields hold the loaded values, SettingsLoader fills most of them.
 */
public final class PhoneCore {

    /** Receives engine events (27: contact check list changed). */
    public interface EventListener {
        void notifyEvent(int type, Object data, int line, String a, String b);
    }

    /** The call lines of this core. */
    public static final class LineList {
        public final List<CallLine> items = Collections.synchronizedList(new ArrayList<CallLine>());

        /** Lines set up or in call (state 1..14, 15 and up are ended). */
        public int activeCount() {
            int n = 0;
            synchronized (items) {
                for (CallLine l : items) if (l.state > 0 && l.state < 15) n++;
            }
            return n;
        }
    }

    /** When the settings were last changed by an upload task. */
    public static final class SettingsStamp {
        public long lastModified, lastModifiedTick;
    }

    static PhoneCore instance = null;
    SipStackManager manager = null;
    PhoneApi api = null;
    LoggerThread logger = null;
    InetCheckThread inetChecker = null;
    boolean ready = false, active = false, idle = false;
    static boolean licensed = false;   // kept, like licenseCheckState, when the engine restarts
    int regState = 0, registerFails = 0;
    long readyTime = 0, idleSince = 0;
    String licenseServer = "";
    long lastStatusCheck = 0, lastAudioTime = 0, lastCpuTime = 0, lastCpuWall = 0, screenLockTime = 0;
    boolean stateOneActive = false;
    String localAddressList = "", knownAddressList = "", peerList = "";
    public boolean audioEnabled = true, resetPending = false, restartRequested = false;
    public long lastFailTime = 0, lastOkTime = 0, nextAllowedTime = 0;
    public static boolean fcmRequired, forceForeground, nativeCallReceive, nativeCallVisible;
    public static int ratingOnInput, ratingMinDigits, ratingMaxDigits, slideToAnswer, dtmfOnCallStart;
    public static String fcmToken = "", incomingCallWebUrl = "", outgoingCallWebUrl = "";
    long lastTrafficTime = 0;
    int aecDelay = 0, latency = 0, packetLoss = 0;
    public int autoAnswerForward = -1, fineTune = -1, callbackOnIncomingVideo = -1, rejectPhoneOnVoipBusy, androidSpeaker;
    public boolean hideMyIdentity, sendChatOnEnter;
    public String realm = "";
    public int ringState, ringStopCode, proximityState;
    public boolean ringStopped;
    public long ringMuteUntil;
    public static boolean actionBarIconHidden, allowSimpleUdpEncrypt, autoConfigDisabled, autoCountryPrefix,
        autoTransportDetect, autoTransportHttp, batteryLow, brandSipName, checkPacketHeader, customBrand, customBuild,
        customServerInput = true, debugEnabled, developerMode, enabled, enabledFeatures, fileTransfer = true, fileTransferEnabled = true,
        forceLoginForm, fullStopRequested, g729Restricted, hasGui, hideActionBarIcon, hideSdkNames, initialized,
        killOnExit, loginFormEnabled, networkChanged, operatorCodeOnly, opusAvailable = true, proLimitReached,
        provisionDisabled, pushBlocked, rebindRequested, ringing, saveUdpLocalAddress, serverAddressPreset,
        showCountryPrefix, showLoginFields, showLoginLayout, showLoginPage, showNewUser, showTheme, studyAudioDevice,
        tunnelEncrypt, tunnelMedia, useBrandedNames, useUpperServer, videoAllowed = true, videoEnabled, widePortRangeDefault;
    public static int allowCallRedirect, alwaysAllowLowCodec, appMode, appType, askForWhitelist, authMethod,
        autoCreateUser, autoGeneratePassword, autoGenPassword, autoProvisioning, autoRestart, backExit, backKeyMode,
        base64Chat, bindFailDelay, brandId, buildType, chatSupport = 1, checkVolumeLevel, checkVolumeSettings,
        closeCallTimeout = 4, configLevel, countryCodeSelection, customMode, dialerIntegration, disableSameCall,
        displayNotification = 1, editBeforeCall = 1, emulateGetTelNr = 1, enableBlf, enablePresence, enablePush, encryptionMethod,
        encryptionSeries, fastExit, fcmSent, featureLevel, featureSet, filterContacts, forceUniqueNewUsername, ims3gp,
        ims3gpMinPhoneLen, inviteMode, ipkomMode, keyLength, lastHasFcm = -5, licenseCheckState, loadFailCode,
        localContactList = -1, loginMode, loginPhoneDigits, loginType, logToConsole, maxSessionSeconds, mediaenchMode,
        messagingLevel = 1, natAutoMode, natDetectMode, nativeCallIntegration, nativeChat, normalizeNumber = -1, oemId,
        offlineChat, offlineChatMode, operationMode, p2pMode, p2pRtp, p2pRtpEncrypt, p2pSignaling,
        passwordVisibility, presenceMode = 1, productId, productMode, profileMax = 1, profileSupport = 1, providerId, pushDefault,
        pushState, qrLoginMode = 1, quickAccessList, recentContacts, remoteHttpPort, remoteTunnelTlsPort, removeFromTask,
        rtpStun, runService = -1, scheduledWakeup, scheduledWakeupStarted, sendLogOption = 1, sendMode = 1, sendSessionProgress,
        separateChatDiag, serverInputMode, serverType, showServerInput, sortContacts, speexComplexity = 3, ssidMatched,
        startedUp, startState, storeCallHistory, systemExit, textMessaging = -1, theme, tunnelBytesSent, tunnelingDefault,
        tunnelMode, txMode, udpBytesReceived, uiMode, uploadCounter, upnpNat, upperServerLevel, useCommDevice, useStun,
        useTunneling, useVoip = 3, videoCfg, videoSetting, whatsappChat, wifiOnly, wpApiForceTls, wsPtrtFallback,
        wsPtrtFlag, wsPtrtMode, xDidChangeCount;
    public static long autoUnregister;
    public static String accessNumber = "", accountUri = "", advertisement = "", alternateLocalPorts = "",
        appName = "", backupServer = "", backupServerDomain = "", balanceUri = "", brandName = "",
        callbackAccessNumber = "", callbackUri = "", callToAddress = "", charset = "", charsetBytes = "",
        charsetMedia = "", companyName = "", crashLogFile = "", customUrlMessage = "", customUrlTitle = "",
        defaultServerAddress = "", directServerAddress = "", directServerDomain = "", encryptedHost = "",
        extraMenuText = "", extraMenuUrl = "", fastEncryptKey = "", fcmClientId = "", fcmGateway = "",
        fileStorageUrl = "", footer = "", forcedDisplayName = "", forcedPassword = "", forcedServerAddress = "",
        forcedUsername = "", forgotPasswordTitle = "", forgotPasswordUrl = "", ftpAccount = "", gatewayAddr = "",
        gatewayDomain = "", header = "", helpDeskCaption = "", helpDeskUrl = "", helpUrl = "", httpBasicAuth = "",
        httpBasicAuthHost = "", httpServerAddress = "", knownDomain = "", knownHosts = "", knownIp = "",
        licenseId = "", licenseKey = "", licenseUrl = "", llcaKey = "", lockPhoneNumberUri = "", logo = "",
        messagePopup = "", newUserCountriesUri = "", newUserCountryListUri = "", newUserDidUri = "",
        newUserDynamicUri = "", newUserFieldsUri = "", newUserFormFieldsUri = "", newUserLabel = "",
        newUserPicture = "", newUserPictureEmail = "", newUserPictureMailText = "", newUserRegUri = "",
        newUserServerUri = "", offlineChatText = "", p2pUri = "", packageName = "", pendingMessage = "",
        pictureEmailAddress = "", pictureEmailText = "", proUrlLong = "", proUrlShort = "", providerUri = "",
        provisioningString = "", proxyAddress = "", ratingUri = "", rechargeUri = "", secondNewUserUri = "",
        serverAddressCfg = "", serverLabel = "Server address", serviceClassName = "", sipProto = "", smsUri = "",
        smsVerification = "", ssidCode = "", ssidVal = "", stopReason = "", stunServer = "",
        stunServer2 = "", supportEmailSubject = "", supportMail = "", supportPageUri = "",
        systemUsername = "", topDomain = "", tunnelServerAddress = "", upperProxy = "", upperServerDomain = "",
        upperServerFallback = "", userAgent = "", voicemail = "", voiceMailNum = "", webRtcServerAddress = "";
    public boolean accessDenied, aecDisabledForProcess, aecEnabled, aecFailed, allowHttpUserInteraction,
        allowTransferNotConnected, audioProblem, autoAccept, autoServerSelect, autoTransportProxyConnect,
        autoTransportRemoteProxyConnect, autoTransportRemoteTunnel, autoTransportTcpDirect, autoTransportTcpDirect2,
        autoTransportTcpProxy, autoTransportTcpProxySocks, autoTransportTcpRemoteProxySocks, autoTransportTls,
        autoTransportUdp, canTransportSwitch, canTryUdpDirectEp, changeAudioDevImmediate, checkHeadset, codecRetry,
        compactMode, contactExistNotify, cpuAlwaysPartialLock, cpuPartialLock, displayDisplayName, displaySipUsername,
        enableAecOnMac, enableIpv6, encryptedV2, encryptionEnabled, enhancementsActive, exiting, fastEncrypt,
        fastPolling, fcmDisabled, handleAppletStop, hasAudio, hasConference, hasConnect, hasHold, hasIncomingCall,
        hasLogo, hasMute, hasRedial, headsetChecked, hideUsernamePwdInput, highLoad, increasePriority, inetCheckWakeup,
        invRecordRoute, isExiting, logFlushed, logToFile, lookupEnabled, micSpeaking, multiLineGui, mustConnect,
        muteBindErrors, muteOnHold, natcheckFailed, natPortRandom, needUnregister = true, netCheckEnabled = true, opusInUse,
        opusOnMac32Bit, p2pFound, paused, plc, plcActiveFlag, prack, preferUserSettings, pushActive, pushSetFlag,
        randomInetCheckDelay, rebindDisabled, recorderRetried, rejectOnBusy, releaseAfterWbCheck, reopenRequest,
        ringtoneEnabled = true, rtcp, searchForLocalAddr, sendMac, sendRegEvent, sendRtpOnMuted, shortWait, showToasts,
        shuttingDown, signalingReceived, silenceSeen, simulatePacketLoss, skipAudioDevFail, speakingChanged,
        startRecordingFirst, stateThreeWanted, stereoMode, stopNatcheck, stopping, strictIp, suppressReconnect,
        talkSeen, tunnelActive, unlockPhone, useAudioDevicePlayback, useAudioDeviceRecord, usePhysicalRecorder = true,
        videoFlag, videoTestMode, widebandAec, widebandSupported = true, widePortRange;
    public int acceptHoldChange, acceptSrvExpire, accessLevel, ackForAuthRequest, addContactToRoute, aec, aecAlways,
        aecCalc, aecCalculated, aecFast, aecFilterLength, aecLevel, aecLevelMode, aecMode, aecNative, aecOffState,
        aecRecBuffCount, aecSetting, aecSync, aecVolume, agc, agcFast, agcOrig, alawEncoderMode, allCallCount,
        allowEcho, allowRecall, allowRecordRouteComma, allowReplace, allowRuntimeCodecChange, allowShortPackets,
        allowVendorServices, allSuccCallCount, aLookupCount, aLookupDone, altExternPublicIp, apiPort, aqTest,
        aSpeakerMode, asyncAudioOpen, audioBufferLength, audioDeviceHash, audioDeviceHash2, audioDump, audioDumpMode,
        audioMode, audioPlayer, audioPlayThread, audioPlayThread2, audioProblemCode, audioRecorder,
        audioRecThread, audioTrickState, authMode, authType, autoAec, autoEnhancement, autoHold, autoIgnore, autoMute,
        autoTransportLoss1, autoTransportLoss2, autoUseBluetooth, beepOnConnect, beepOnIncoming, beepType,
        bindToLocalIp, bluetoothState, bufferMultiplier, bytesReceived, cachingThreshold, callEnabledLevel,
        callerIdDisplay, callForwardOnNoAnswerTimeout, callReceiver = -1, callRecording, callRetryOnReject,
        canCloseAudioLine, canCreateMultiTcp, canLoadG729, canLoadGsm, canUseUdpNotifications, changeCodecForConf,
        changeSpToRing, checkIfSdpReceived, checkLastSdpConnect, checkLoad, checkMultiARecords, checkNativeCall,
        checkSrvRecords, checkSubscriptionState, checkSysHttpProxy, checkViaAddress, ciscoTest, clearCredOnUnreg,
        closeMode, closingPort, codecFrameCount, connectionType, contactAddress, contactAddressFailback,
        contactAddressTransport, cpuClass, cpuLoad, cpuLoadIndex, cpuSpeed, currTunneledCall, debugLevel = 1,
        debugPayload, defMute, defSetHeld, defSetMuted, denoise, denoiseLevel, denoiseMode, denoiseOrig,
        denoiseSetting, detectDtmf, detectedLocalPort, detectLanPeers, disableLocalhostQuery, disableNagle,
        disableWbForPstn, disableWbOnMac, disableWriteToDesktop, discCode, discMode, disconIncomingRefer,
        discOnTransfer, dnsLookup, dnsRecordTimeout, dnsResolverMode, doAecFastManual, doubleSendDisabled,
        doubleSendRtp, dtmfMode = 2, dtmfPayload = 101, dtmfWait, earlyMedia, echoSuppress, enableAudioStreams,
        enableDirectCalls, enableNoMicWarning, enablePresenceSip, enhanceLevel, enhanceSetting, eventLogLevel = 2,
        exitMethod, extCheckLocalIp, extCodecEnabled, failOver, fallbackPayload, favorContactAddr, focusAudio,
        forcedDoubleSend, forcedPayload = -1, forceGc, forceReregister, forceSingleAudioStream, forceWifi, ftpRetry,
        g729Enabled, gainLevel, gainMode, gainSetting, gainTarget, gatewayState, gatewayStateB, geolocation,
        gsmEnabled, h263Active, h263Payload, h264Active, h264Payload, handleSipAlg, hardwareMedia, hasCall, hasVolume,
        headsetCheck, hideAutoCalls, highLoadState, holdOnTransfer, holdType = -1, honorAirplane, honorDataSaver,
        honorDnd, httpContentLength, httpMode, httpRecStreaming, httpUploadMode, hwAecMode, hwAgc, hwDenoise,
        hwEffectMode, hwNoiseSuppress, incCodecFrameCount, incCodecFrameCountHttp, incomingCallAlert = 2, incRtpPort,
        initStatus, inverseTransfer, iTransport, jHour, jitterSize, jMin, jsAsyncSend, jsScriptEvents, keepaliveMode,
        keepaliveReplies, keepAliveType, keepDeviceAwake, keepFailedUploads, keepRecFiles, keyWeek, keyYear,
        lastApiTime, lastCodecUsed, lastNatPort, lastPushTime, lastRecBytes, lastRecPayload, lastRecSizeEnabled,
        lastSsrc, llcaF, llcaRef, llcaS, llcaT, localAddressLookups, localAddrFromSock, logLevel = 1,
        manualLoadHandling, mappedPort, maxAudioQueue = 30, maxJitterPackets, maxLines, maxLocalAddressChecks, maxSimCalls,
        maxSipMessageSize, maxTcpPacketSize, maxVoiceRecDiff, mediaEnc = -1, mediaEncActive, mediaenchWaitTime,
        micGainMode, mpeg4Active, mpeg4Payload, multiRtp, muteState, mvideoLaunchType, natcheckState, natLocalPort,
        natMatch, natOpenPackets, natOpenPacketType, natPublicPort, netChangeState, networkDown, networkSpeed,
        newDialogForRefer, noiseReduction, noStopRing, optimizeCodecConConf, optionsAnswer, opusAutoBiw,
        opusCfgBitrate, opusCfgBw, opusCfgComplexity, opusCfgDtx, opusCfgFec, opusCfgLoss, opusCfgSampleRate,
        opusCfgVbr, opusChannels, opusFbEnabled, opusNbEnabled, opusPayload = 110, opusSwbEnabled,
        opusSwbPayload = 113, opusUwbPayload = 112, opusWbEnabled, opusWbPayload = 111, osVersion, packetTimeMs,
        pastMaxCallCount, pausedRtpCount, payloadExtCodec, payloadOpusFb = 112, payloadOpusNb = 110,
        payloadOpusSwb = 113, payloadOpusWb = 111, payloadSpeexNb = 104, payloadSpeexUwb = 106, payloadSpeexWb = 105,
        payloadSwitching, pcmaEncMode, pendingLine, pendingSamples, playDisc, playDtmfSound, playRing = 1,
        playToRemoteLen, playToRemoteLine, playToRemotePos, playToRemoteState, plcOrig, polling, pollingActive,
        primaryPort, provisionAction, provisionState, proximitySensor, ptime, publicPort, pwdEncrypted, queueThreads,
        recAudioBuffers, recAudioMode, recCpuLoad, receiveErrorCount, recorderCount, recorderReuse, recordInPlayer,
        recordMode, recSourceMode, refreshLimit, registerMode, rejectAction, rejectCallTo, rejectOnPhoneBusy,
        remoteTcpTunnelRport, reopenDiffSampleRate, reservedPort, ringInCall, rtpPort, rtpRelayCount, rtpSendMode,
        rtpStat, savedNatPort, saveDnsResults, sdkLevel, sendEarlyDtmfMode, sendErrorState, sendIfOpenFail,
        sendMediaFrom, sendMediaInTo, sendMediaLine, sendMediaOutTo, sendMediaType, sendReinviteOnNoAudio,
        sendRepeatCount, sendRtpOnFailed, separateAudioPlayerForEp, serverEncryption, setFinalCodec, setInstanceId,
        setQos, setRinstance, setRoutePath, signalingPort, silenceCount, silenceMax, silenceSum, silenceSuppress,
        silenceSuppressFast, silenceSuppressForce = -1, singleAudioStream, socketTimeout, sockLocalIpMode, speakerMode,
        speakerphoneOutput, speakerphonePlayer, speexNbEnabled, speexUwbEnabled, speexWbEnabled, srtpMode,
        srtpRequired, srvAllWeight, srvLookupCount, srvLookupDone, startSipStack, statJitterAll, statJitterStart,
        stats, stopRingBeforePlay, strictAudioCheck, strictSrtp, stunLogLevel, stunMode, stunNotOkCount,
        stunNotOkCount2, stunNotOkCount3, stunPort, subscribeForTransfer, syncVoiceRec, talkCount, talkMax, talkSum,
        tlsPolicy, traceLevel, trafficClass, transferDelay, transferType, transfWithReplace = -1, translateMode,
        transport, transportAlt, udpConnect, udpReadTimeout, udpTos, unbindBeforeReregister, useG729, useGsm, useH261,
        useH263, useH264, useHttpProxy, useIlbc, useLastRecvFrameCount, useMpeg1, useMpeg2, useMpeg4, useNativeAudio,
        useOpus, useOpusCopy, useOpusSwb, useOpusSwbCopy, useOpusUwb, useOpusUwbCopy, useOpusWb, useOpusWbCopy,
        usePcma, usePcmu, userDirType, useRoutingApi, userPort, userRejectDiscCode, useServerDomainForRefer, useSpeex,
        useSpeexCopy, useSpeexUwb, useSpeexUwbCopy, useSpeexWb, useSpeexWbCopy, useTheora, useV8, vad, vadForced,
        vadLevel, vadStat, vibrate, videoAutoAccept, videoAutoSend, videoAutoSendOnRec, videoBandwidth, videoBitrate,
        videoCaching, videoCodecUse, videoDownloadMode, videoExitMethod, videoFHeight, videoFps, videoFWidth,
        videoHeight, videoLevel, videoLiveCache, videoMaxHeight, videoMaxWidth, videoMinHeight, videoMinWidth,
        videoNeedLocalPlayback, videoNetworkCache, videoPayloadRewrite, videoPayloadRewriteRtp, videoPlayerLaunchMode,
        videoPlayerPort, videoPort, videoProfile, videoRecorderLaunchMode, videoRecPort, videoScreenPort, videoSendSdp,
        videoSeparateJvm, videoSepLocalPlayback, videoTestMode2, videoVHeight, videoVWidth, videoWidth, voiceMail,
        voiceMailFailed, voiceRecFileName, voiceRecFormat, voiceRecording, voiceRecordingBuff, voiceRecUploadSec,
        volumeIcons, waitForClose, waitForMediaEnc, waitForStun, waitForTransferNotify, webphoneToJsMode,
        wpApiConnectPort, wpApiListenPort, wpApiListenPortTls, wpApiUdpListenPort, wrongPubRegDetected;
    public long aecPauseUntil, callStartTime, callTimeout, callTimeoutEff, dtmfPause, ftpLastActivity,
        httpSessionTimeout, idleSeconds, keepAliveIval, keepAliveTimeout, keyCheckTime, lastDataTime, lastDelayTime,
        lastInputTime, lastLogFlush, lastNetStateTime, lastPacketTime, lastReceiveTime, lastRepeatStopTime,
        lastSendErrorLogTime, lastSendErrorTime, lastSignalingTime, lastUploadStart, maxLogSize, mediaTimeout,
        mediaTimeoutNotify, natcheckStartTime, networkChangeTime, ownerThreadId, pendingRefresh, permissionErrorTime,
        presenceExpireSec, presenceSince, recReadCount, registerInterval, restartTime, ringTimeout = 90000L, rtpKeepAliveIval,
        sessionTime, silenceSendInterval, timer, timer2, timerScale, vadStatIval, videoStartTime, videoTimeStamp,
        waitForUnregister;
    public float volumeIn = 1.0F, volumeOut = 1.0F;
    public byte headerMarker, headerXor1, headerXor2, headerXor3, headerXor4, keyB, keyC, keyD, keyE, keyHead;
    public String acceptHeader = "", acceptText = "", aecStr = "", allowEventsHeader = "", allowList = "",
        aLookupHost = "", aLookupResult = "", apiKey = "", archive = "", audioDeviceIn = "", audioDeviceOut = "",
        audioDeviceRing = "", authMethodName = "", autoAcceptSipHeader = "", autoProvisionServer = "",
        autoProvisionUrl = "", bargeInHeader = "", bindInterface = "", bindIp = "", blacklist = "",
        blfUserList = "", callForwardAlways = "", callForwardBackup = "", callForwardOnBusy = "",
        callForwardOnNoAnswer = "", contactCheckList = "", contactList = "", continuousCallTo = "",
        customSipHeader = "", defaultPassword = "", deviceAddress = "", deviceInfo = "", dndExceptions = "",
        dnsLookupsRunning = "", email = "", encryptedKey = "", exContactList = "", existingContacts = "", exitUrl = "",
        extraRegisterAccounts = "", fallbackUploadUrl = "", fawLocalIp = "", filters = "", fineTuneHistory = "",
        ftpDefaultUrl = "", ftpPendingFiles = "", ftpUrl = "", googleLocalAddress = "", htmlPageMode = "",
        htmlPageName = "", htmlPageNameRec = "", jTime = "", lastLocalAddress = "", lastOpcode = "", lastPresence = "",
        lastRecordFile = "", licenseErrorText = "", localAddress = "", localIp = "", mappedIp = "",
        mediaEncHeaderExt = "", missingContacts = "", mlibDirPlay = "", mlibDirRec = "", natPublicIp = "",
        natServer = "", numRewriteRulesAdv = "", oldFcmAccounts = "", opusExt = "", pendingUploadList = "",
        playToRemoteFile = "", presenceUserList = "", profileLevelId = "", profileStatusText = "",
        provisionResult = "", proxyPassword = "", proxyUsername = "", publicIp = "", rDeviceId = "",
        recDeviceName = "", recIntervalInfo = "", rejectText = "", remoteProxyPassword = "", remoteProxyUsername = "",
        ringtone = "", sdpFileName = "", sdpFilePath = "", sendEarlyDtmf = "", sendMediaToIp = "", sendSipLine = "",
        serverApiKey = "", serverApiUrl = "", serverDomain = "", sipDomain = "", sprop1 = "", sprop2 = "",
        srvLookupHost = "", srvLookupResult = "", stunAddress = "", supportList = "", techPrefix = "", tlsContext = "",
        tlsVersion = "", triggerTag = "", tunnelCertificate = "", tunnelHost = "", tunnelServerAddr = "",
        udpLocalAddress = "", uploadHost = "", uploadUrl = "", upperServer = "", userLicenseKey = "",
        usernameOverride = "", vCodec = "", vendorDomain = "vendor.invalid", videoAddParam1 = "", videoAddParam2 = "",
        videoAddParam3 = "", videoCodec = "", videoCodecParams = "", videoEnc = "", videoExitUrl = "", videoIp = "",
        videoMrl = "", videoMuxer = "", videoParam1 = "", videoParam2 = "", videoParam3 = "", videoParam4 = "",
        videoParam5 = "", videoParam6 = "", videoParam7 = "", videoParam8 = "", videoParam9 = "",
        videoPlayerAddParam1 = "", videoPlayerAddParam2 = "", videoPlayerAddParam3 = "", videoPlayerIp = "",
        videoPlayerMrl = "", videoPlayerParam1 = "", videoPlayerParam2 = "", videoPlayerParam3 = "",
        videoPlayerParam4 = "", videoPlayerParam5 = "", videoPlayerParam6 = "", videoPlayerParam7 = "",
        videoPlayerParam8 = "", videoPlayerParam9 = "", videoRecAddParam1 = "", videoRecAddParam2 = "",
        videoRecAddParam3 = "", videoRecIp = "", videoRecMrl = "", videoRecordParams = "", videoRecParam1 = "",
        videoRecParam2 = "", videoRecParam3 = "", videoRecParam4 = "", videoRecParam5 = "", videoRecParam6 = "",
        videoRecParam7 = "", videoRecParam8 = "", videoRecParam9 = "", videoScreenAddParam1 = "",
        videoScreenAddParam2 = "", videoScreenAddParam3 = "", videoScreenIp = "", videoScreenMrl = "",
        videoScreenParam1 = "", videoScreenParam2 = "", videoScreenParam3 = "", videoScreenParam4 = "",
        videoScreenParam5 = "", videoScreenParam6 = "", videoScreenParam7 = "", videoScreenParam8 = "",
        videoScreenParam9 = "", voiceRecFileNamePrefix = "", voiceRecFtpAddr = "", voiceRecHttpAddr = "",
        webcamName = "", wpApiConnectAddress = "", wpNotificationPrefix = "";
    public AudioRecorder mainRecorder, secondRecorder;
    public CallManager callManager;
    public Context context;
    public EventListener eventListener;
    public LineList lines = new LineList();
    public Mediaench mediaench;
    public NatCheckThread natChecker;
    public Object aecLock = new Object();
    public PhoneApi client, voiceEngine;
    public PortMapper tunnelSocket;
    public SettingsStamp settings = new SettingsStamp();
    public TunnelLink tunnel, tunnelLink;
    public TunnelSender tunnelSender;
    public android.net.wifi.WifiManager.WifiLock wifiLock;
    public android.os.PowerManager.WakeLock backgroundLock, cpuLock, proximityLock;
    public byte[] encryptionKey, playToRemoteData;
    public float[] cpuLoads = new float[10];
    public int[] queueAvgTimes;
    public java.io.Writer logFileWriter;
    public java.util.Random random = new java.util.Random();

    public PhoneCore(Context ctx, SipStackManager mgr) {
        context = ctx;
        manager = mgr;
        instance = this;
        try { osVersion = sdkLevel = Build.VERSION.SDK_INT; } catch (Throwable e) {}
        org.xbill.DNS.config.AndroidResolverConfigProvider.setContext(ctx);   // dnsjava asks Android for its name servers
        loadSettings(false);
    }

    public static PhoneCore getInstance() {
        if (instance == null) SipStackManager.getInstance().getAgent();
        return instance;
    }

    public void attach(PhoneApi phone) {
        api = phone;
        client = phone;
        voiceEngine = phone;
    }

    // ---- lifecycle (PhoneMainThread) ----

    public void start() {
        exiting = false;
        if (logger == null) {
            logger = new LoggerThread(this);
            logger.setDaemon(true);
            logger.start();
        }
        if (inetChecker == null && netCheckEnabled) {
            inetChecker = new InetCheckThread(this);
            inetChecker.setDaemon(true);
            inetChecker.start();
        }
        new AsyncTaskThread(this, 9);
        startTunnel();
        holdLocks(true);
        sendNotification("STATUS,-1,Initialized");
    }

    /**
     * The tunnel of usetunneling 2, when SettingsLoader put the tunnel server in the server's place
     * (and the server in upperServer): the connection that relays to upperServer, the local socket
     * the SIP stack sends to (CallManager routes there), and the sender of its queue.
     */
    void startTunnel() {
        if (useTunneling < 2 || tunnelActive || api == null || tunnelServerAddress.length() == 0 || !tunnelServerAddress.equalsIgnoreCase(api.serverAddress)) return;
        TunnelLink link = new TunnelLink(this);
        if (!link.connect(tunnelServerAddress, upperServer)) return;
        tunnelSocket = new PortMapper(this);
        tunnelSocket.transportType = 6;
        tunnelSocket.bind(0);
        tunnel = tunnelLink = link;
        tunnelSender = new TunnelSender(this);
        tunnelSender.setDaemon(true);
        tunnelSender.start();
        tunnelActive = true;
        log(3, "EVENT,tunnel to " + tunnelServerAddress + " for " + upperServer + " from local port " + intName(tunnelSocket.localPort), false);
    }

    void stopTunnel() {
        tunnelActive = false;
        if (tunnelSender != null) tunnelSender.shutdown();
        if (tunnelLink != null) tunnelLink.close();
        if (tunnelSocket != null) tunnelSocket.shutdown();
        tunnelSender = null;
        tunnel = tunnelLink = null;
        tunnelSocket = null;
    }

    /**
     * RTP STUN (rtpstun): asks the NAT server of stunserver (and stunserver2) the outside address of
     * a call's RTP socket; PortMapper takes the answer ("Raddr f.. is ip:port;") and the line's SDP
     * offers it. Waits up to waitforstun ms for it.
     */
    void rtpStunRequest(PortMapper p) {
        if (rtpStun <= 0 || stunServer.length() == 0) return;
        p.stunRequestTime = now();
        p.sendText(stunServer, 44446, "GG2");
        if (stunServer2.length() > 0) p.sendText(stunServer2, 44447, "GG2");
        for (int n = 0; n < waitForStun / 10 && p.stunAnswers == 0; n++) sleepMs(10);
    }

    /** A call through the tunnel: counted in currtunneledcall, which the licence limit (SettingsLoader) reads. */
    void countTunneledCall() {
        currTunneledCall++;
        putSettingInt("currtunneledcall", currTunneledCall);
    }

    /**
     * The locks of the General settings, taken while the engine runs (on false releases them):
     * cpualwayspartiallock keeps the CPU awake; forcewifi keeps the Wi-Fi on, in calls (1 Auto:
     * while on Wi-Fi, 2 Lock in call) or always (3 Network lock: while on Wi-Fi, 4 Wifi lock),
     * 5 Extra lock with the CPU awake too, 6 Ultra lock also at low latency. In a call:
     * keepdeviceawakeincall 1 Basic only keeps the CPU awake, 3 Full then partial the screen too
     * until the call connects, 2 Auto as 3 without a proximity sensor, else as 1 (4 Always full is the
     * call screen's); proximitysensor 2 Hardware turns the screen off near the ear.
     */
    public void holdLocks(boolean on) {
        try {
            if (on && cpuLock == null && (cpuAlwaysPartialLock || forceWifi >= 5)) {
                cpuLock = ((PowerManager) getService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "webphone:cpulock");
                cpuLock.acquire();
            } else if (!on && cpuLock != null) {
                cpuLock.release();
                cpuLock = null;
            }
            boolean wifi = on && (forceWifi >= 4 || forceWifi == 3 && isWifiEnabled() || forceWifi == 2 && isInCall() || forceWifi == 1 && isInCall() && isWifiEnabled());
            if (wifi && wifiLock == null) {
                wifiLock = ((android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(forceWifi >= 6 ? android.net.wifi.WifiManager.WIFI_MODE_FULL_LOW_LATENCY : android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "webphone:wifilock");
                wifiLock.acquire();
            } else if (!wifi && wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }
            PowerManager pm = (PowerManager) getService(Context.POWER_SERVICE);
            int awake = on && isInCall() ? keepDeviceAwake == 2 && proximitySensor > 0 ? 1 : keepDeviceAwake : 0;
            if (backgroundLock != null) backgroundLock.release();
            backgroundLock = awake < 1 || awake > 3 ? null : pm.newWakeLock(awake > 1 && !isSpeaking() ? PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP : PowerManager.PARTIAL_WAKE_LOCK, "webphone:backgroundlock");
            if (backgroundLock != null) backgroundLock.acquire();
            boolean near = on && isInCall() && proximitySensor == 2;
            if (near && proximityLock == null) {
                proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "webphone:proximitylock");
                proximityLock.acquire();
            } else if (!near && proximityLock != null) {
                proximityLock.release();
                proximityLock = null;
            }
        } catch (Throwable e) {
            log(3, "locks", e);
        }
    }

    public void setReady(boolean r) {
        ready = r;
        if (r) readyTime = now();
    }

    /** Inactive after destroy: the logger writes what it holds and ends. */
    public void setActive(boolean a) {
        active = a;
        if (!a && logger != null) {
            logger.requestStop();
            logger = null;
        }
    }

    public void update(boolean status, boolean network, boolean force) {
        if (network) checkConnection(force);
        if (status) lastStatusCheck = now();
    }

    public void checkStatus() {
        lastStatusCheck = now();
        if (netCheckEnabled && inetChecker == null) checkConnection(false);
    }

    public void resetSession() {
        sessionTime = 0;
    }

    public void setCallInfo(String info) {
        pendingRefresh = 0;
        putSetting("callinfo", info);
    }

    /** Queues a command line ("STOP,api") on the api's command channel. */
    public void sendCommand(String cmd) {
        log(5, "EVENT,command " + cmd, false);
        if (api == null) return;
        synchronized (api) {
            api.pendingCommands += cmd + "\n";
        }
    }

    /** True when the idle state changed (the app logs and stamps the switch only then). */
    public boolean setIdle(boolean enabled, int level, boolean fromApi) {
        if (idle == enabled) return false;
        idleSince = enabled ? now() : 0;
        idle = enabled;
        log(5, "EVENT,idle " + boolToStr(enabled) + " (" + intName(level) + ")", false);
        return true;
    }

    public boolean isIdle() {
        return idle && !isInCall();
    }

    public boolean isInCall() {
        return lines.activeCount() > 0;
    }

    public boolean isCallActive() {
        return isInCall();
    }

    public boolean isSpeaking() {
        synchronized (lines.items) {
            for (CallLine l : lines.items) if (l.state >= 13 && l.state < 15) return true;
        }
        return false;
    }

    /** The core's own settings (the account and media ones are SettingsLoader's). */
    public void loadSettings(boolean reload) {
        logLevel = egate("loglevel", logLevel);
        debugLevel = logLevel;
        licenseServer = gate("licenseserver", licenseServer).trim();
        uploadUrl = gate("uploadurl", uploadUrl).trim();   // the provider's upload addresses (the log)
        fallbackUploadUrl = gate("fallbackuploadurl", fallbackUploadUrl).trim();
    }

    /** The audio focus of calls (focusaudio): 2 yes, 0 auto (the focus where the device has it, else the solo stream), 1 none. */
    public void initAudio() {
        AudioController.instance = focusAudio == 1 ? null : focusAudio == 2 || sdkLevel >= 8 ? new AudioFocusController() : new SoloStreamAudioController();
        if (AudioController.instance != null) AudioController.instance.setup(this, (AudioManager) getService(Context.AUDIO_SERVICE));
    }

    public void initNetwork(boolean force, boolean refresh) {
        detectNetState(force, refresh);
        checkConnection(force);
    }

    public void initServices(boolean force) {
        initNetwork(force, false);
        startApi();
        if (useStun > 0 && natChecker == null) {
            natChecker = new NatCheckThread(this);
            natChecker.start();
        }
    }

    /** The local API's servers that the wpapi* settings ask for, each on its own task. */
    void startApi() {
        if (wpApiListenPort > 0 && wpApiForceTls <= 0) new AsyncTaskThread(this, 22);
        if (wpApiListenPortTls > 0) new AsyncTaskThread(this, 23);
        if (wpApiConnectPort > 0) new AsyncTaskThread(this, 24);
        if (wpApiUdpListenPort > 0) new AsyncTaskThread(this, 25);
    }

    public void initTimers(int type, boolean a, boolean b) {
        lastStatusCheck = now();
    }

    public void refreshState() {
        detectNetState(false, false);
    }

    /** Stores the daily wakeup time (jhour:jmin) for the app's alarm. */
    public void scheduleWakeup() {
        scheduledWakeup = jMin >= 0 ? (jHour >= 0 ? jHour : 0) * 60 + jMin : 0;
        putSettingInt("scheduledwakeup", scheduledWakeup);
    }

    public void initPresence() {
        if (enablePresence <= 0) enablePresence = egate("enablepresence", 0);
    }

    public int getRegState() {
        return regState;
    }

    public boolean isRegistered() {
        return api != null && api.isRegistered();
    }

    public boolean isOnline() {
        return isRegistered();
    }

    public int registerFailCount() {
        return registerFails;
    }

    public int getRegisterCount() {
        return isRegistered() ? 1 : 0;
    }

    /** A message queued by the app for the engine (PhoneCore.pendingMessage): a command for the api. */
    public void processMessage(String message) {
        if (message != null && message.length() > 0) sendCommand(message);
    }

    /** The app may hand custom protocol links to the engine once it runs. */
    public boolean canHandleProtocol() {
        return active;
    }

    public String getServerAddress() {
        return api != null ? api.serverAddress : serverAddressCfg;
    }

    public String getServerAddress(int id, boolean a, boolean b) {
        return getServerAddress();
    }

    /** The account's user: the caller-id user, else the auth name (the login form sets only that). */
    public String getUsername() {
        return api == null ? "" : api.username.length() > 0 ? api.username : api.authUser;
    }

    /** GUI text translation: the engine carries no dictionary, the text stays as it is. */
    public String translate(String text, int lang) {
        return text;
    }

    // ---- time ----

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentUptime() {
        return SystemClock.elapsedRealtime();
    }

    public static long getInteractionTime() {
        return instance != null ? instance.lastInputTime : 0;
    }

    public static long getScreenLockTime() {
        return instance != null ? instance.screenLockTime : 0;
    }

    private static String dateText(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String nowString() { return dateText("yyyy-MM-dd HH:mm:ss.SSS"); }
    public static String getDateString() { return dateText("yyyyMMdd"); }
    public static String getDateTimeString() { return dateText("yyyyMMdd_HHmmss"); }
    public static String getTimeString() { return dateText("HHmmss"); }

    public static void sleepMs(long ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- numbers and strings ----

    public static String intToStr(int v) { return Integer.toString(v); }
    public static String intName(int v) { return intToStr(v); }
    public static String format(int v) { return intToStr(v); }
    public static String longToStr(long v) { return Long.toString(v); }
    public static String format(long v) { return longToStr(v); }
    public static String formatValue(long v) { return longToStr(v); }
    public static String floatToStr(float v) { return Float.toString(v); }
    public static String formatValue(float v) { return floatToStr(v); }
    public static String format(float v) { return floatToStr(v); }
    public static String boolToStr(boolean v) { return v ? "true" : "false"; }
    public static String intName(boolean v) { return boolToStr(v); }

    public static long toMegabytes(long bytes) {
        return bytes / (1024 * 1024);
    }

    public static String bytesToStr(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, charsetBytes.length() > 0 ? charsetBytes : "UTF-8");
        } catch (Throwable e) {
            return new String(b, off, len);
        }
    }

    public static byte[] strToBytes(String s) {
        try {
            return s.getBytes(charsetBytes.length() > 0 ? charsetBytes : "UTF-8");
        } catch (Throwable e) {
            return s.getBytes();
        }
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    public static int toInt(String s, int def) { return parseInt(s, def); }
    public static int toInt(String s) { return parseInt(s, 0); }

    /** "true", "yes", "on" or a positive number are true; "false", "no", "off" or 0 false. */
    public static boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim().toLowerCase(Locale.US);
        if (s.equals("true") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("no") || s.equals("off")) return false;
        try {
            return Integer.parseInt(s) > 0;
        } catch (Throwable e) {
            return def;
        }
    }

    /** The part of s before sep (all of s when sep is missing, or "" with emptyIfMissing). */
    public String substringBefore(String s, String sep, boolean emptyIfMissing) {
        if (s == null) return "";
        int i = s.indexOf(sep);
        return i < 0 ? (emptyIfMissing ? "" : s) : s.substring(0, i);
    }

    /** The part of s after sep ("" when sep is missing, or all of s with keepIfMissing). */
    public String substringAfter(String s, String sep, boolean keepIfMissing) {
        if (s == null) return "";
        int i = s.indexOf(sep);
        return i < 0 ? (keepIfMissing ? s : "") : s.substring(i + sep.length());
    }

    /** The text between start and end; up to the end of s when end is missing (unless strict). */
    public String substringBetween(String s, String start, String end, boolean strict) {
        if (s == null) return "";
        int i = s.indexOf(start);
        if (i < 0) return "";
        i += start.length();
        int j = s.indexOf(end, i);
        if (j < 0) return strict ? "" : s.substring(i);
        return s.substring(i, j);
    }

    public String replaceString(String s, String what, String with) {
        if (s == null || what == null || what.length() == 0) return s;
        return s.replace(what, with == null ? "" : with);
    }

    public static String changeExtension(String path, String ext) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash) path = path.substring(0, dot);
        return path + "." + ext;
    }

    public static String getFileName(String path) {
        if (path == null) return "";
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    public long getFileSize(String path) {
        return new File(path).length();
    }

    public boolean deleteFile(String path) {
        try {
            return new File(path).delete();
        } catch (Throwable e) {
            return false;
        }
    }

    /** URL-encodes a value for the VREC notification fields. */
    public static String escape(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }

    /** Makes a value safe for one comma separated notification field. */
    public static String escapeCsv(String s) {
        return s == null ? "" : s.replace(",", ";").replace("\r", " ").replace("\n", " ");
    }

    public static String getStackTrace(Throwable t) {
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }

    public static String dumpBytes(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < b.length; i++) sb.append(String.format("%02x ", b[i] & 0xff));
        return sb.toString().trim();
    }

    /** Big-endian int into the first four bytes of buf. */
    public static void putInt(int v, byte[] buf) {
        buf[0] = (byte) (v >>> 24);
        buf[1] = (byte) (v >>> 16);
        buf[2] = (byte) (v >>> 8);
        buf[3] = (byte) v;
    }

    /** RFC 4733 event code of a DTMF digit. */
    public static byte dtmfEventCode(String digit) {
        char c = digit.length() > 0 ? digit.charAt(0) : ' ';
        if (c >= '0' && c <= '9') return (byte) (c - '0');
        if (c == '*') return 10;
        if (c == '#') return 11;
        if (c >= 'A' && c <= 'D') return (byte) (12 + c - 'A');
        if (c >= 'a' && c <= 'd') return (byte) (12 + c - 'a');
        return 0;
    }

    /** Milliseconds of 8 kHz 16-bit PCM. */
    public static int bytesToMs(int bytes) {
        return bytes / 16;
    }

    public static boolean ratesEqual(float a, float b) {
        return Math.abs(a - b) < 1f;
    }

    /** Converts 16 kHz PCM to 8 kHz (down) or 8 kHz to 16 kHz (up), 16-bit little endian. */
    public static int resample(byte[] in, int len, byte[] out, boolean down) {
        int n = 0;
        if (down) {
            for (int i = 0; i + 3 < len && n + 1 < out.length; i += 4) {
                out[n++] = in[i];
                out[n++] = in[i + 1];
            }
        } else {
            for (int i = 0; i + 1 < len && n + 3 < out.length; i += 2) {
                out[n++] = in[i];
                out[n++] = in[i + 1];
                out[n++] = in[i];
                out[n++] = in[i + 1];
            }
        }
        return n;
    }

    /** True for an RTP version 2 packet (not RTCP). */
    public static boolean isRtp(byte[] b, int len) {
        if (len < 12 || (b[0] & 0xc0) != 0x80) return false;
        int pt = b[1] & 0xff;
        return pt < 200 || pt > 204;
    }

    // ---- random ----

    /** Random letters and digits, min to max characters long. */
    public String generateRandomString(int min, int max) {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = random(min, max); i > 0; i--) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public int random(int min, int max) {
        if (max <= min) return min;
        return min + random.nextInt(max - min + 1);
    }

    public int getRandomPort(int min, int max) { return random(min, max) & ~1; }
    public byte randomByte(int min, int max) { return (byte) random(min, max); }

    // ---- settings store ----

    private static String readParameter(String key) {
        try {
            String v = CommonGui.getInstance().getParameter(key);
            return v == null ? "" : v;
        } catch (Throwable e) {
            return "";
        }
    }

    public String gate(String key, String def) {
        String v = readParameter(key);
        return v.length() > 0 ? v : def;
    }

    public String getStringValue(String key, String def) { return gate(key, def); }

    public int egate(String key, int def) {
        return parseInt(readParameter(key), def);
    }

    public int getIntSetting(String key, int def) { return egate(key, def); }

    public boolean gb(String key, boolean def) {
        return parseBool(readParameter(key), def);
    }

    public boolean egate(String key, boolean def) { return gb(key, def); }

    public long gateLong(String key, long def) {
        try {
            return Long.parseLong(readParameter(key).trim());
        } catch (Throwable e) {
            return def;
        }
    }

    public void putSetting(String key, String value) {
        try {
            CommonGui.getInstance().saveParameter(key, value);
        } catch (Throwable e) {
            log(3, "ERROR,cannot save setting " + key, false);
        }
    }

    public void persistSetting(String key, String value) { putSetting(key, value); }
    public void saveString(String key, String value) { putSetting(key, value); }
    public void putSettingInt(String key, int value) { putSetting(key, intToStr(value)); }
    public void setIntSetting(String key, int value) { putSettingInt(key, value); }
    public void saveSetting(String key, int value) { putSettingInt(key, value); }
    public int getStat(String key, int def) { return egate(key, def); }
    public void setStat(String key, int value) { putSettingInt(key, value); }

    /** A note with its time, kept in the store for the log upload. */
    public void saveNote(String key, String text) { putSetting(key, text); }
    public void addNote(String key, String text) { saveNote(key, text); }

    // ---- logging ----

    public boolean traceEnabled() {
        return logLevel >= 9;
    }

    /** Levels 0 and 1 always pass; higher ones up to logLevel. Queued to the logger thread. */
    public void log(int level, String msg, boolean persist) {
        if (level > 1 && level > logLevel) return;
        LoggerThread lt = logger;
        if (lt != null && lt.running && Thread.currentThread() != lt) {
            LogEntry e = new LogEntry();
            e.level = level;
            e.message = msg;
            e.persist = persist;
            lt.enqueue(e);
        } else {
            writeLog(level, msg, persist);
        }
    }

    public void log(int level, String msg) { log(level, msg, false); }
    public void putLog(int level, String msg) { log(level, msg, false); }
    public void logDebugMessage(String msg) { log(5, "EVENT," + msg, false); }

    public void log(int level, String msg, Throwable t) {
        log(level, "ERROR," + msg + " " + t, false);
        // the trace goes to the log only: level 1 lines are notifications the app shows
        if (level <= 1 || logLevel >= 5) writeLog(Math.max(level, 2), getStackTrace(t), false);
    }

    public void logError(int level, String msg, Throwable t) { log(level, msg, t); }

    public void logWarn(int level, String msg, Throwable t) {
        log(level, "WARNING," + msg + " " + t, false);
    }

    public static void logError(String msg, Throwable t) {
        if (instance != null) instance.log(1, msg, t);
        else SipStackManager.logDebug("ERROR," + msg + " " + t, 1);
    }

    public static void logFatal(String msg) {
        if (instance != null) instance.writeLog(1, "ERROR," + msg, true);
        else SipStackManager.logDebug("ERROR," + msg, 1);
    }

    public static void reportFatal(String msg) { logFatal(msg); }

    /** Writes at once: to the app's log, and to the log file when one is open. */
    public void writeLog(int level, String msg, boolean persist) {
        if (msg == null) return;
        SipStackManager.logDebug(msg, level);
        java.io.Writer w = logFileWriter;
        if (logToFile && w != null) {
            try {
                synchronized (w) {
                    w.write(nowString() + " " + msg + "\r\n");
                }
                logFlushed = false;
                if (persist) w.flush();
            } catch (Throwable e) {
                logToFile = false;
            }
        }
    }

    // ---- notifications to the app (PhoneService.processNotifications) ----

    /** Puts a notification line ("TYPE,line,..." ) on the app's bus. */
    public void sendNotification(String line) {
        if (line == null || line.length() == 0) return;
        log(5, "EVENT,notification " + line, false);
        SipStackManager.addDebugLine(line);
        if (api != null) api.webApi.notify(line);
    }

    public void notifyApi(String line) { sendNotification(line); }
    public void reportStatus(String line) { sendNotification(line); }
    public void sendEvent(String line) { sendNotification(line); }

    /**
     * A user-visible notice: a POPUP line (toast on the visible screens); EVENT/WARNING/ERROR
     * texts are also sent as that type for the status line. Commas in the text become ";", as the
     * app's parser splits fields on them.
     */
    public void sendNotice(String text, int type) {
        if (text == null || text.length() == 0) return;
        String kind = substringBefore(text, ",", true);
        if (kind.equals("ERROR") || kind.equals("WARNING") || kind.equals("EVENT")) {
            text = substringAfter(text, ",", false).trim();
            sendNotification(kind + ",-1," + text.replace(",", ";"));
        }
        sendNotification("POPUP,-1," + text.replace(",", ";"));
    }

    public void displayMessage(String text, int type) { sendNotice(text, type); }
    public void showNotice(int line, String text, int type) { sendNotice(text, type); }

    // ---- thread bookkeeping and breadcrumbs ----

    public void setThreadName(String name) {
        try {
            Thread.currentThread().setName(name);
        } catch (Throwable e) {}
    }

    public void markAudioActive(String name) { lastAudioTime = now(); }

    public void checkpoint(String s) {}
    public void setCheckpoint(String s) {}
    public void setTag(String s) {}
    public void setSection(String s) {}
    public void enterStateOne(String s) { stateOneActive = true; }
    public void enterStateTwo(String s) { stateOneActive = false; }
    public void enterStateThree(String s) { stateOneActive = false; }

    public boolean isStateOneWanted() {
        return isInCall();
    }

    // ---- traffic marks (PortMapper) ----

    public void onAudioTraffic(String s) { lastAudioTime = now(); }
    public void onMediaTraffic(String s) { lastAudioTime = now(); }
    public void onNormalTraffic(String s) { lastTrafficTime = now(); }
    public void onIdleTraffic(String s) { lastTrafficTime = now(); }

    // ---- network ----

    public Object getService(String name) {
        try {
            return context.getSystemService(name);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String ipToStr(InetAddress a) {
        return a == null ? "" : a.getHostAddress();
    }

    public static boolean isValidIp(String s) {
        if (s == null || s.length() < 7) return false;
        String[] p = s.trim().split("\\.");
        if (p.length != 4) return false;
        for (String x : p) {
            int v = parseInt(x, -1);
            if (v < 0 || v > 255) return false;
        }
        return !s.equals("0.0.0.0");
    }

    /** ",a,b," list of this device's IPv4 addresses. */
    public String getLocalIpList() {
        StringBuilder sb = new StringBuilder(",");
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address) sb.append(a.getHostAddress()).append(',');
            }
        } catch (Throwable e) {}
        return sb.toString();
    }

    /** The first non-loopback IPv4 address (or the loopback with allowLoopback). */
    public String getLocalAddress(boolean allowLoopback, boolean refresh) {
        if (!refresh && localAddress.length() > 0) return localAddress;
        String found = "";
        for (String ip : getLocalIpList().split(",")) {
            if (ip.length() == 0) continue;
            if (!ip.startsWith("127.")) { found = ip; break; }
            if (allowLoopback && found.length() == 0) found = ip;
        }
        if (found.length() > 0) localAddress = found;
        return found;
    }

    public String getLocalIp(boolean allowLoopback, boolean refresh) {
        if (localIp.length() > 0) return localIp;
        return getLocalAddress(allowLoopback, refresh);
    }

    public String getLocalIp() { return getLocalIp(true, false); }

    public void setLocalIp(String ip) {
        localIp = ip == null ? "" : ip.trim();
    }

    public void addLocalAddress(String ipPort) {
        if (!localAddressList.contains("," + ipPort + ",")) localAddressList += (localAddressList.length() == 0 ? "," : "") + ipPort + ",";
    }

    public void addKnownAddress(String ipPort) {
        if (!knownAddressList.contains("," + ipPort + ",")) knownAddressList += (knownAddressList.length() == 0 ? "," : "") + ipPort + ",";
    }

    public void addPeer(String user) {
        if (!peerList.contains("," + user + ",")) peerList += (peerList.length() == 0 ? "," : "") + user + ",";
    }

    public boolean isAddressUsable(String ip, String excluded) {
        return isValidIp(ip) && !ip.startsWith("127.") && (excluded.length() == 0 || !ip.equals(excluded));
    }

    /** Host part of "host:port" (also "[v6]:port"). */
    public static String hostOf(String addr) {
        if (addr == null) return "";
        addr = addr.trim();
        if (addr.startsWith("[")) return substringTo(addr.substring(1), ']');
        int i = addr.indexOf(':');
        return (i >= 0 && addr.indexOf(':', i + 1) < 0) ? addr.substring(0, i) : addr;
    }

    private static String substringTo(String s, char c) {
        int i = s.indexOf(c);
        return i < 0 ? s : s.substring(0, i);
    }

    /** Port of "host:port", 0 when none. */
    public static int portOf(String addr) {
        if (addr == null) return 0;
        addr = addr.trim();
        int i = addr.lastIndexOf(':');
        if (i < 0 || (addr.indexOf(':') != i && !addr.startsWith("["))) return 0;
        return parseInt(addr.substring(i + 1), 0);
    }

    /** Resolves a host name (an IP stays as it is); null when it cannot. */
    public InetAddress resolve(String host, int timeoutMs) {
        try {
            return InetAddress.getByName(hostOf(host));
        } catch (Throwable e) {
            log(3, "WARNING,cannot resolve " + host + " " + e, false);
            return null;
        }
    }

    /** The IP of host, or host itself when it does not resolve and keepIfFailed is set. */
    public String resolveHost(String host, int timeoutMs, boolean keepIfFailed) {
        if (host == null || host.length() == 0) return "";
        if (isValidIp(host)) return host;
        InetAddress a = resolve(host, timeoutMs);
        return a != null ? ipToStr(a) : (keepIfFailed ? host : "");
    }

    /** The first A record of host by DNS (dnsjava), "" when none; forced lookups skip the cache. */
    public String dnsALookup(String host, boolean force, int timeoutMs) {
        if (isValidIp(host)) return host;
        Record[] r = dnsLookup(host, Type.A, force);
        return r != null && r.length > 0 ? ((ARecord) r[0]).getAddress().getHostAddress() : "";
    }

    /** The A lookup of dnsresolvermode: the system's resolver. */
    public String dnsALookupAlt(String host, boolean force, int timeoutMs) {
        return resolveHost(host, timeoutMs, false);
    }

    /**
     * The SIP servers of a domain by its SRV records (_sip._udp, _sip._tcp or _sips._tcp by the
     * transport): "ip:port,..." by priority, the heavier first within one; "" when none.
     */
    public String dnsSrvLookup(String name, boolean force, int timeoutMs) {
        Record[] r = dnsLookup((iTransport == 2 ? "_sips._tcp." : iTransport == 1 ? "_sip._tcp." : "_sip._udp.") + name, Type.SRV, force);
        if (r == null) return "";
        List<SRVRecord> l = new ArrayList<SRVRecord>();
        for (Record x : r) l.add((SRVRecord) x);
        Collections.sort(l, new java.util.Comparator<SRVRecord>() {
            public int compare(SRVRecord a, SRVRecord b) {
                return a.getPriority() != b.getPriority() ? a.getPriority() - b.getPriority() : b.getWeight() - a.getWeight();
            }
        });
        StringBuilder sb = new StringBuilder();
        for (SRVRecord x : l) {
            String ip = dnsALookup(x.getTarget().toString(true), force, timeoutMs);
            if (ip.length() > 0) sb.append(sb.length() > 0 ? "," : "").append(ip).append(':').append(x.getPort());
        }
        return sb.toString();
    }

    private Record[] dnsLookup(String name, int type, boolean force) {
        try {
            Lookup l = new Lookup(Name.fromString(name, Name.root), type);
            if (force) l.setCache(null);
            Record[] r = l.run();
            if (r == null) log(5, "EVENT,dns " + Type.string(type) + " " + name + ": " + l.getErrorString(), false);
            return r;
        } catch (Throwable e) {
            log(3, "WARNING,dns lookup " + name + " " + e, false);
            return null;
        }
    }

    public boolean isServerAddress(String ip) {
        if (ip == null || ip.length() == 0 || api == null) return false;
        return ip.equals(hostOf(api.serverAddress)) || ip.equals(resolveHost(hostOf(api.serverAddress), 0, false));
    }

    public static String normalizeHost(String host, String def) {
        if (host == null) return def;
        host = host.trim().toLowerCase(Locale.US);
        if (host.startsWith("sip:")) host = host.substring(4);
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        return host.length() > 0 ? host : def;
    }

    /** Trims a user name and drops a "sip:" prefix and a "@domain" part. */
    public String normalizeUsername(String user) {
        if (user == null) return "";
        user = user.trim();
        if (user.toLowerCase(Locale.US).startsWith("sip:")) user = user.substring(4);
        int at = user.indexOf('@');
        return at > 0 ? user.substring(0, at) : user;
    }

    public String appendHeader(String headers, String header) {
        if (headers == null || headers.length() == 0) return header;
        if (headers.contains(header)) return headers;
        return headers + "\r\n" + header;
    }

    public String defaultFilters() {
        return "";
    }

    public boolean isDomainKnown() {
        return knownDomain.length() > 0 && api != null && api.serverAddress.contains(knownDomain);
    }

    public boolean matchesHost(String host, String pattern) {
        return host != null && pattern != null && pattern.length() > 0 && host.equalsIgnoreCase(pattern);
    }

    public boolean isLanHost(String host) {
        if (host == null || !isValidIp(host)) return false;
        return host.startsWith("10.") || host.startsWith("192.168.") || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*");
    }

    public boolean matchesTunnel(String ip) {
        return ip != null && ip.length() > 0 && ip.equals(resolveHost(hostOf(tunnelServerAddress), 0, false));
    }

    public String describeServerAddr(int id, boolean a, boolean b) {
        return api != null ? api.serverAddress : "";
    }

    public int getNetworkType() {
        try {
            NetworkInfo ni = ((ConnectivityManager) getService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) return 0;
            return ni.getType() == ConnectivityManager.TYPE_WIFI ? 1 : ni.getType() == ConnectivityManager.TYPE_MOBILE ? 3 : 2;
        } catch (Throwable e) {
            return 2;
        }
    }

    public boolean isWifiEnabled() {
        return getNetworkType() == 1;
    }

    public boolean isNetworkUsable() {
        return getNetworkType() > 0 || getLocalAddress(false, true).length() > 0;
    }

    public boolean isAirplaneMode() {
        try {
            return android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 1: no network, 2: network up. */
    public int detectNetState(boolean force, boolean refresh) {
        int st = isNetworkUsable() ? 2 : 1;
        lastNetStateTime = now();
        return st;
    }

    /** Rechecks the local address; true when it changed (the stack should reconnect). */
    public boolean checkConnection(boolean force) {
        String old = localAddress;
        String now = getLocalAddress(false, true);
        if (now.length() > 0 && old.length() > 0 && !now.equals(old)) {
            networkChanged = true;
            log(3, "EVENT,local address changed from " + old + " to " + now, false);
            return true;
        }
        return false;
    }

    public static void pollNetwork() {
        if (instance != null) instance.lastNetStateTime = 0;
    }

    public void refreshNetwork(boolean force) {
        checkConnection(force);
    }

    public int getRunMode() {
        return runService;
    }

    /** Keepalive interval in ms for the given transport (0: none). */
    public int getKeepaliveTime(int transport, boolean nat, boolean idleAware) {
        int ka = keepAliveIval > 0 ? (int) keepAliveIval : 0;
        if (idleAware && isIdle() && ka > 0) ka *= 3;
        return ka;
    }

    /** Data waiting for the tunnel (the vendor tunnel is not used: none). */
    public int getPendingLevel() {
        return 0;
    }

    /** HTTPS uses the platform's default trust and host checks. */
    public void initHttps() {}

    public int getReceiveBufferSize() { return 65535; }
    public int getSendBufferSize() { return 65535; }

    public int getTimeoutMs() {
        return httpSessionTimeout > 0 ? (int) httpSessionTimeout : 30000;
    }

    /** Obfuscated vendor string table: not decoded, the ids give empty strings. */
    public String getEncodedKey(int id) { return ""; }
    public String getEncodedLabel(int id) { return ""; }
    public String getConfigValue(int id) { return ""; }
    public String getParam(int id, boolean a, boolean b) { return ""; }
    public String getSetting(int id, boolean a, boolean b) { return ""; }
    public static String encodeSuffix(String s) { return s; }
    public static String formatServer(String s) { return s == null ? "" : s.replace(":", "_"); }
    public static String toServerName(String s) { return formatServer(s); }

    public String getSessionTag() {
        return api != null ? normalizeUsername(api.username) : "";
    }

    // ---- vendor crypto and framing: off for standard SIP, plain data passes through ----

    public boolean isEncrypted(byte[] b, int len) { return false; }
    public boolean isProtocolPacket(byte[] b, int len) { return true; }

    public int encrypt(byte[] in, int len, byte[] out) {
        System.arraycopy(in, 0, out, 0, len);
        return len;
    }

    public int decrypt(byte[] in, int len, byte[] out) { return encrypt(in, len, out); }

    public int encode(byte[] out, int off, byte[] in, int len, boolean a) {
        System.arraycopy(in, 0, out, off, len);
        return len;
    }

    /** Copies an unframed packet through and returns its length. */
    public int decode(byte[] out, int off, byte[] in, int len) {
        System.arraycopy(in, 0, out, off, len);
        return len;
    }

    public int encryptInto(byte[] out, int off, byte[] in, int len, boolean a) {
        System.arraycopy(in, 0, out, off, len);
        return len;
    }

    /** Encoded strings of the code stay undecoded. */
    public String decrypt(String s) { return ""; }
    public String decryptString(String s, String key) { return ""; }
    public String decodeWithKey(String s, String key) { return s; }
    public String encodeWithKey(String s, String key) { return s; }
    public static String deriveKey(String key) { return ""; }
    public void applyEncryption() {}

    // ---- licence ----

    /** Licensed only after the licence server (setting licenseserver) accepted the key. */
    public static boolean isLicensed() {
        return instance != null && licensed && licenseCheckState > 3;
    }

    /** The vendor time-validity key carried by NAT answers: not decoded, so never valid. */
    public String decodeKey(String enc) {
        return "";
    }

    public static boolean hasFeature() {
        return isLicensed();
    }

    /** Starts a licence check on its own thread when a licence server is configured; without one the key is refused. */
    public void startLicenseCheck(String key, boolean force, boolean userInput) {
        if (key != null && key.length() > 0) userLicenseKey = key;
        if (licenseServer.length() == 0) {
            licenseCheckState = 1;
            log(3, "WARNING,no licence server configured", false);
            licenseErrorText = "licence refused";
            new AsyncTaskThread(this, 21);
            return;
        }
        licenseCheckState = 2;
        new AsyncTaskThread(this, 2, userLicenseKey.length() > 0 ? userLicenseKey : licenseKey);
    }

    /**
     * Asks the licence server (licenseserver) about the key. Only an answer "OK" licenses; any other
     * answer or an error refuses and shows the server's text.
     */
    public void checkLicense(String key) {
        String answer;
        try {
            String url = licenseServer + (licenseServer.indexOf('?') < 0 ? "?" : "&") + "key=" + escape(key) + "&id=" + escape(licenseId);
            answer = httpGet(url).trim();
        } catch (Throwable e) {
            answer = "ERROR,licence check failed " + e;
        }
        licensed = answer.equals("OK");
        licenseCheckState = licensed ? 4 : 1;
        log(licensed ? 3 : 2, (licensed ? "EVENT,licence accepted" : "WARNING,licence refused: ") + (licensed ? "" : answer), false);
        if (!licensed) {
            licenseErrorText = answer.length() > 0 ? answer : "licence refused";
            new AsyncTaskThread(this, 21);
        }
    }

    // ---- HTTP ----

    private String httpGet(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        try {
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) return "";
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            in.close();
            return bo.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** The provider's HTTP API: request is the URL (or a path under serverapiurl). */
    public String httpApiRequest(String request, String option) {
        try {
            String url = request.startsWith("http") ? request : serverApiUrl + request;
            if (option != null && option.length() > 0) url += (url.indexOf('?') < 0 ? "?" : "&") + option;
            return httpGet(url);
        } catch (Throwable e) {
            return "ERROR," + e;
        }
    }

    /** Asks the provider's API (serverapiurl) which of the given contacts are users. */
    public String serverContactsRequest(String contacts) {
        if (serverApiUrl.length() == 0) return "ERROR,no server api";
        return httpApiRequest(serverApiUrl, "apikey=" + escape(serverApiKey) + "&contacts=" + escape(contacts));
    }

    /** Location lookups go to a vendor service: none is configured, nothing is asked. */
    public void checkGeo(boolean force) {
        log(5, "EVENT,geo check skipped", false);
    }

    /** Local address as seen by the network: the route to the configured server. */
    public String localAddressFromGoogle() {
        String host = api != null ? hostOf(api.serverAddress) : "";
        if (host.length() == 0) return getLocalAddress(false, true);
        try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
            s.connect(InetAddress.getByName(host), 5060);
            return ipToStr(s.getLocalAddress());
        } catch (Throwable e) {
            return getLocalAddress(false, true);
        }
    }

    public void downloadTlsCert(boolean force) {
        log(5, "EVENT,no tls certificate to download", false);
    }

    /** Auto provisioning by code: SIP registration comes later; the code is only noted. */
    public void setServerAddressInt(String code, boolean a, boolean b, int stage) {
        log(3, "WARNING,no provisioning server for " + code, false);
        provisionResult = "";
    }

    public void uploadRecordings(String target) {
        log(5, "EVENT,recording upload target " + target, false);
    }

    public void setPushMode(int mode, int reason) {
        setPushState(mode, reason);
    }

    // ---- push ----

    public void setPushState(int state, int reason) {
        pushState = state;
    }

    /** 0: off, 1: fcm, 2: direct, 3: gateway. */
    public int getPushState(boolean refresh) {
        return pushState;
    }

    public static String pushStateText(int state) {
        switch (state) {
            case 0: return "off";
            case 1: return "fcm";
            case 2: return "direct";
            case 3: return "gateway";
            case 23: return "fcm not working";
            default: return intToStr(state);
        }
    }

    public String getPushToken(boolean refresh) {
        return fcmToken;
    }

    /** 0: no push runtime, 1: direct, 2: gateway. */
    public int getRuntimeState() {
        return pushState == 3 ? 2 : (pushState == 1 || pushState == 2) ? 1 : 0;
    }

    public boolean isGatewayReady() {
        return fcmGateway.length() > 0 && gatewayState < 10;
    }

    // ---- device state ----

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public int getInteractiveState() {
        try {
            return ((PowerManager) getService(Context.POWER_SERVICE)).isInteractive() ? 1 : 0;
        } catch (Throwable e) {
            return 1;
        }
    }

    public int getDeviceIdleState() {
        try {
            return ((PowerManager) getService(Context.POWER_SERVICE)).isDeviceIdleMode() ? 1 : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public int getPowerSavingState() {
        try {
            return ((PowerManager) getService(Context.POWER_SERVICE)).isPowerSaveMode() ? 1 : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public boolean isLowPower() {
        return getPowerSavingState() == 1 || batteryLow;
    }

    /** A phone call of the device is in progress (its call state off-hook). */
    public boolean isNativeCallActive() {
        try {
            return ((android.telephony.TelephonyManager) getService(Context.TELEPHONY_SERVICE)).getCallState() == android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Do not disturb is on (an interruption filter other than all). */
    public boolean isDndOn() {
        try {
            return ((android.app.NotificationManager) getService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() > android.app.NotificationManager.INTERRUPTION_FILTER_ALL;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Data Saver restricts this app's data. */
    public boolean isDataSaverOn() {
        try {
            return ((ConnectivityManager) getService(Context.CONNECTIVITY_SERVICE)).getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A stable id of this install: the stored deviceid, else Android's id, else a new random one. */
    public String getDeviceId() {
        String id = gate("deviceid", "");
        if (id.length() == 0) {
            try {
                id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } catch (Throwable e) {}
            if (id == null || id.length() == 0) id = generateRandomString(16, 16);
            putSetting("deviceid", id);
        }
        return id;
    }

    /** Device capability for media: the CPU clock in MHz. */
    public int getCapabilityLevel(boolean max) {
        return cpuMhz(!max);
    }

    /** Proximity sensor from the call screen: 1 near (screen dimmed), 2 far. */
    public void setProximityState(int state) {
        proximityState = state;
    }

    public boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public int cpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Maximum CPU clock in MHz (0 when unknown). */
    public int cpuMhz(boolean current) {
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(
                "/sys/devices/system/cpu/cpu0/cpufreq/" + (current ? "scaling_cur_freq" : "cpuinfo_max_freq")))) {
            return parseInt(r.readLine(), 0) / 1000;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Process CPU use in percent, sampled at most once a second (cpuLoads[cpuLoadIndex] is the latest). */
    public int getCpuLoad(boolean refresh) {
        long t = SystemClock.elapsedRealtime();
        if (!refresh && t - lastCpuWall < 1000) return cpuLoad;
        long cpu = android.os.Process.getElapsedCpuTime();
        if (lastCpuWall > 0 && t > lastCpuWall) {
            cpuLoad = (int) ((cpu - lastCpuTime) * 100 / ((t - lastCpuWall) * Math.max(1, cpuCores())));
            cpuLoadIndex = (cpuLoadIndex + 1) % cpuLoads.length;
            cpuLoads[cpuLoadIndex] = cpuLoad;
        }
        lastCpuTime = cpu;
        lastCpuWall = t;
        return cpuLoad;
    }

    public int getCpuLoad() { return getCpuLoad(false); }

    public float getAverageCpuLoad() {
        float s = 0;
        for (float f : cpuLoads) s += f;
        return s / cpuLoads.length;
    }

    public String getMemoryLimit() {
        return longToStr(toMegabytes(Runtime.getRuntime().maxMemory()));
    }

    /** Estimated echo delay in ms from the AEC calibration (0: unknown). */
    public int getEchoDelay(boolean measured) {
        return aecDelay;
    }

    public int getLatency() { return latency; }
    public int getPacketLoss() { return packetLoss; }

    /** Whether this device has a camera for video. */
    public boolean hasVideoNow() {
        return context != null && context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean canUseMediaench() {
        return mediaenchMode > 0 && getNetworkType() == 1;
    }

    // ---- audio ----

    /** 1 when a wired or bluetooth headset is connected, 0 otherwise. */
    public int checkHeadset() {
        try {
            AudioManager am = (AudioManager) getService(Context.AUDIO_SERVICE);
            return am.isWiredHeadsetOn() || am.isBluetoothScoOn() || am.isBluetoothA2dpOn() ? 1 : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public boolean speakerOn() {
        try {
            return ((AudioManager) getService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
        } catch (Throwable e) {
            return speakerMode == 2;   // speakermode Always
        }
    }

    /**
     * The loudspeaker on or off as speakerphoneoutput says: 0 (auto) and 1 the speakerphone, 2 with
     * the in-call mode, 3 with the communication (VoIP) mode, 5 with the normal mode, 6 the in-call
     * mode alone, 4 a Bluetooth headset instead, 7 no change. Off, the mode is the normal one again.
     */
    public boolean switchSpeaker(boolean on) {
        AudioManager am = (AudioManager) getService(Context.AUDIO_SERVICE);
        int out = speakerphoneOutput;
        if (am == null || out == 7) return am != null;
        if (out == 4) return route(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO, on);
        if (out == 2 || out == 3 || out == 5 || out == 6) am.setMode(!on || out == 5 ? AudioManager.MODE_NORMAL : out == 3 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
        return out == 6 || route(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, on);
    }

    /** Call audio to a device type, or (off) back: by the routing API (useroutingapi 2, API 31), else the speakerphone and Bluetooth SCO switches. */
    public boolean route(int type, boolean on) {
        try {
            AudioManager am = (AudioManager) getService(Context.AUDIO_SERVICE);
            if (useRoutingApi == 2 && sdkLevel >= 31) {
                if (!on) am.clearCommunicationDevice();
                else for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) if (d.getType() == type) return am.setCommunicationDevice(d);
                return !on;
            }
            if (type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                am.setSpeakerphoneOn(on);
            } else {
                am.setBluetoothScoOn(on);
                if (on) am.startBluetoothSco();
                else am.stopBluetoothSco();
            }
            return true;
        } catch (Throwable e) {
            log(3, "audio route " + type, e);
            return false;
        }
    }

    public String getRecDevice(int index) {
        return recDeviceName;
    }

    /** Reads a raw 8 kHz 16-bit PCM file (a WAV header is skipped). */
    public byte[] readAudioFile(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] data = new byte[(int) new File(path).length()];
            int n = 0;
            for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; ) n += r;
            if (n > 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')
                return java.util.Arrays.copyOfRange(data, 44, n);
            return data;
        } catch (Throwable e) {
            log(3, "ERROR,cannot read audio file " + path + " " + e, false);
            return null;
        }
    }

    /** Audio dumps for debugging are not kept. */
    public void dumpAudio(CallLine line, boolean incoming, byte[] data, int len, int stage) {}

    // ---- codecs ----

    /** Internal codec id of an RTP payload type (-101 narrowband G.711 and the like). */
    public int codecForPayload(int pt, boolean incoming) {
        if (pt == 18) return -107;
        if (pt == 97 || pt == 102) return -108;
        if (pt == payloadSpeexNb) return -103;
        if (pt == payloadSpeexWb) return -104;
        if (pt == payloadSpeexUwb) return -105;
        if (pt == payloadOpusNb) return -109;
        if (pt == payloadOpusWb) return -1011;
        if (pt == payloadOpusSwb) return -1012;
        if (pt == payloadOpusFb) return -1013;
        return -101;
    }

    public String codecName(int codec, int pt) {
        switch (codec) {
            case -103: return "SPEEX";
            case -104: return "SPEEXWB";
            case -105: return "SPEEXUWB";
            case -107: return "G729";
            case -108: return "ILBC";
            case -109: return "OPUS";
            case -1011: return "OPUSWB";
            case -1012: return "OPUSSWB";
            case -1013: return "OPUSUWB";
        }
        return pt == 8 ? "PCMA" : pt == 3 ? "GSM" : "PCMU";
    }

    public int defaultPayload() {
        return forcedPayload >= 0 ? forcedPayload : usePcma > usePcmu ? 8 : 0;
    }

    /**
     * The encoders AudioRecorder may run and the codecs a call may use: those the settings left on
     * after their licence gates (GSM and G.729 also need their native libraries, see canloadgsm).
     */
    public void enableCodecs() {
        speexNbEnabled = useSpeex;
        speexWbEnabled = useSpeexWb;
        speexUwbEnabled = useSpeexUwb;
        opusNbEnabled = useOpus;
        opusWbEnabled = useOpusWb;
        opusSwbEnabled = useOpusSwb;
        opusFbEnabled = useOpusUwb;
        gsmEnabled = useGsm;
        g729Enabled = useG729;
    }

    /** RTP clock of a codec id in Hz: its sample rate, 48000 for every Opus (RFC 7587). */
    public static int rtpClock(int codec) {
        return codec == -109 || codec <= -1011 ? 48000 : codecRate(codec);
    }

    /** Sample rate of a codec id in Hz. */
    public static int codecRate(int codec) {
        switch (codec) {
            case -104: case -1011: return 16000;
            case -105: return 32000;
            case -1012: return 24000;
            case -1013: return 48000;
        }
        return 8000;
    }

    public int frameDurationMs(int codec) {
        return codec == -108 ? 30 : codec == -101 ? 10 : 20;
    }

    public int frameIntervalMs(int codec) { return frameDurationMs(codec); }

    /** PCM bytes of one frame. */
    public int frameBytes(int codec) {
        return codecRate(codec) / 1000 * frameDurationMs(codec) * 2;
    }

    /** Frames per packet: the codecframecount setting (Frames per packet), else those of 20 ms or packetTimeMs. */
    public int framesPerPacket(int codec) {
        if (codecFrameCount > 0) return codecFrameCount;
        int ms = packetTimeMs >= 10 ? packetTimeMs : 20;
        return Math.max(1, ms / frameDurationMs(codec));
    }

    public int minPcmBytes(int codec) { return frameBytes(codec); }

    /** Smallest encoded payload of a codec. */
    public static int minPayloadBytes(int codec) {
        switch (codec) {
            case -107: return 10;
            case -108: return 38;
            case -103: case -104: case -105: return 6;
            case -109: case -1011: case -1012: case -1013: return 3;
        }
        return 80;
    }
}
