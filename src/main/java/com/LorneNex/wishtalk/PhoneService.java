package com.LorneNex.wishtalk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.lanmelio.mizudroid.sipstack.AppUtil;
import com.lanmelio.mizudroid.sipstack.SipStackManager;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Service whose state lives mostly in static fields, so other classes can read and set it without
 * a reference to the service. It also runs the main timer loop through mainHandler.
 */
public class PhoneService extends Service {
    /**
     * Rebuilds the recents list off the main thread. Its result is null when cancelled and "ok"
     * otherwise, including after a logged exception.
     */
    final class RecalculateRecentsTask extends AsyncTask {
        private RecalculateRecentsTask() {}

        private String recalculate() {
            try {
                // Naming the worker thread makes it identifiable in thread dumps and logs.
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                AppUtil.init();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                if (isCancelled()) {
                    return null;
                }
                CommonGui.getInstance().getRecents(MyApplication.getContext(), true, false);
                // The cancellation check is repeated after getRecents because that call can run
                // long. A task cancelled meanwhile reports null instead of "ok".
                if (isCancelled()) {
                    return null;
                }
            } catch (Throwable exc) {
                CommonGui.getInstance().logError(2, "phone RecalculateRecents doInBackground", exc);
            }
            return "ok";
        }

        @Override
        protected final Object doInBackground(Object[] array) {
            return recalculate();
        }

        @Override
        protected final void onPostExecute(Object result) {
        }

        @Override
        protected final void onPreExecute() {
        }
    }
    public static boolean isServiceStarting = false;
    public static boolean isServiceStopping = false;
    public static boolean isUiVisible = false;
    public static boolean isNetworkAvailable = false;
    public static boolean isWifiConnected = false;
    public static boolean isMobileConnected = false;
    public static boolean isBluetoothConnected = false;
    public static boolean isHeadsetConnected = false;
    public static boolean isSpeakerOn = false;
    public static int networkType = 0;
    public static boolean isMuted = false;
    public static boolean allowIdleStop = true;
    public static int registerMode = 2;
    public static boolean activeFlagC = false;
    public static boolean activeFlagD = false;
    public static boolean activeFlagE = false;
    public static String accountName2 = "";
    public static boolean fcmActive = false;
    public static boolean activeFlagJ = false;
    public static boolean activeFlagK = false;
    public static boolean isRegistered = false;
    public static boolean activeFlagM = false;
    public static boolean activeFlagN = false;
    public static boolean activeFlagO = false;
    public static boolean isAppInBackground = false;
    public static boolean activeFlagQ = false;
    public static boolean activeFlagR = false;
    public static boolean activeFlagS = false;
    public static boolean activeFlagT = false;
    public static boolean isVideoEnabled = false;
    public static boolean isRecording = false;
    public static boolean activeFlagW = false;
    public static boolean activeFlagX = false;
    public static boolean activeFlagY = false;
    public static boolean activeFlagZ = false;
    public static List<List<String>> favoriteLists = new ArrayList();
    public static List<List<String>> recentLists = new ArrayList();
    public static List<List<String>> contactLists = new ArrayList();
    public static String notifyText = "";
    public static boolean callLogChanged = false;
    public static HashMap<String, Integer> contactIndex = new HashMap();
    public static HashMap<String, Integer> callCountByNumber = new HashMap();
    public static HashMap<String, String> displayNames = new HashMap();
    public static ArrayList<String> pendingContacts = new ArrayList();
    public static long colorFlashStart = 0;
    public static boolean closeCallActivity = false;
    public static boolean hasMissedCall = false;
    public static boolean conferenceActive = false;
    public static boolean chatNotifyShown = false;
    public static boolean isChatActive = false;
    public static boolean isPresenceEnabled = false;
    public static boolean isVoicemailWaiting = false;
    public static boolean isCallbackPending = false;
    public static String accountName = "";
    public static String callStatusText = "";
    public static String callDirection = "";
    public static String userAgent = "";
    public static long callStartTime = 0;
    public static boolean autoAnswer = true;
    public static String codecName = "";
    public static String authRealm = "";
    public static boolean dtmfEnabled = false;
    public static String transportName = "";
    public static boolean creditUpdated = false;
    public static int callTimeout = 0;
    public static int maxCreditCounter = 100;
    public static boolean isContactsLoaded = false;
    public static boolean isRecentsPending = true;
    public static boolean holdActive = true;
    public static boolean isDndEnabled = false;
    public static int missedCount = 0;
    public static boolean notifyEnabled = true;
    public static boolean batterySaver = false;
    public static boolean skipTimerStart = false;
    public static int notificationId = 0;
    public static boolean isLowMemory = false;
    public static boolean isNotificationShown = false;
    public static String deviceToken = "";
    public static long lastNetworkChangeTime = -100;
    public static PhoneService instance = null;
    public static String lastError = "";
    public static int lastStartResult = -10;
    public static int lastCallId = -1;
    public static boolean callAllowed = true;
    public static boolean vibrateEnabled = true;
    public static long lastMessageTime = 0;
    public static long callWaitStart = 0;
    public static long lastPingTime = 0;
    public static boolean pendingReconnect = false;
    public static boolean encryptionOn = false;
    public static boolean debugMode = false;
    public static boolean proxyUsed = false;
    public static boolean callDisconnecting = false;
    public static boolean callRinging = false;
    public static boolean isRoaming = false;
    public static boolean isAirplaneMode = false;
    public static int reconnectCount = 0;
    public static String channelSuffix = "1";
    public static String pushToken = "";
    public static boolean isPushRegistered = false;
    public static boolean isPushPending = false;
    private static boolean wakeLockHeld = false;
    private static int wakeLockCount = 0;
    public static boolean isForegroundStarted = false;
    public static boolean isForegroundPending = false;
    private static boolean isInitialized = false;
    private static String lastCallNumber = "";
    private static String lastCallName = "";
    private static String lastCallState = "";
    private static String lastCallReason = "";
    public static String apiCallTarget = "";
    public static long apiCallStart = -1;
    public static HashMap<Integer, List<String>> callDetailsById = new HashMap();
    public static boolean restartPending = false;
    public static long lastInputTime = 0;
    static String lastNotificationText = "";
    static long callStartTimeA = 0;
    static long callStartTimeB = 0;
    static long lastStateChangeTime = 0;
    private static int lastAudioMode = -1;
    public static Bitmap largeIcon = null;
    public static int chatNotifyCount = 1;
    static int lastNetworkType = -1;
    static long lastNetworkCheckTime = 0;
    public int baseStartId = 25;
    public String lastMessage = "";
    public int retryCount2 = 0;
    public boolean callOnHold = false;
    public boolean loggedIn = false;
    public String currentState = "";
    public boolean dialing = false;
    public boolean incoming = false;
    public boolean onHold = false;
    public boolean endCallPending = false;
    public boolean connected = false;
    public boolean answerEnabled = false;
    public int sessionCount = 0;
    public long callFinishedTime = 0;
    public String callerName = "";
    public int lastAudioId = -5;
    public String lastEvent = "";
    public String lastEventType = "";
    public int lastErrorCode = -5;
    public int retries = 0;
    public String callerId = "";
    public String callerName2 = "";
    public int displayedCode = -5;
    public boolean isProVersionCountPending = false;
    public boolean syncActive = false;
    public boolean isCallWaiting = false;
    public int unreadCount = 0;
    public int pendingCount = 0;
    public int failCount = 0;
    public long lastCallTime = 0;
    private int stateCode = 0;
    public boolean isFirstRegisterPending = true;
    public int saveIntervalTicks = 600;
    public long lastHeartbeat = 0;
    private int errorCount2 = 0;
    private int settingsTicks = 0;
    private int presenceSaveTicks = 0;
    private int contactSyncTicks = 0;
    private int pingCount = 0;
    private int localContactsTicks = 0;
    public int failureCount = 0;
    public boolean autoRegister = true;
    public boolean isSmsPending = false;
    public int batteryLevel = 0;
    public String logTag = "";
    private boolean isSpeakerPending = false;
    private int speakerTicks = 0;
    SipStackManager sipStack = null;
    AutoprovTask sendLogWorker = null;
    public int activeCallId = -1;
    private boolean isRegisterTimerActive = false;
    private int registerTicks = 0;
    public String contactName = "";
    public String contactNumber = "";
    public String contactDisplayName = "";
    public int idleTicks = 0;
    public int activeTicks = 0;
    public int activeCallCount = 0;
    public int eventCount = 0;
    BroadcastReceiver screenReceiver = null;
    BroadcastReceiver networkReceiver = null;
    public boolean callFinished = false;
    public long lastAuthTime = 0;
    public boolean fcmRegistered = false;
    private boolean timerRunning = false;
    private long lastActivityTime = 0;
    private boolean firstStartup = true;
    public int foregroundTicks = 0;
    private long inactivityStart = 0;
    private long activityTicks = 0;
    boolean foregroundMode = false;
    private Handler mainHandler = null;
    boolean isHandlerStarted = false;
    public long lastStartTime = 0;
    boolean timerTaskDone = false;
    long lastMainTimer = 0;
    long firstTimerTime = 0;
    long baseTimerTime = 0;
    long timerStopMs = 0;
    /**
     * Main loop. Each run reschedules itself on mainHandler with delayMs, so the loop stops only
     * when mainHandler is null or a reschedule fails.
     */
    private Runnable timerTask = new Runnable() {
        // Next delay in ms: 100 while active or deferred, 600 while idle, 2000 after an exception.
        int delayMs = 100;

        @Override
        public final void run() {
            try {
                PhoneService.this.timerStopMs++;
                if (PhoneService.this.timerStopMs % 10 == 0) {
                    new StringBuilder("main timer run count: ").append(Long.toString(PhoneService.this.timerStopMs));
                }
                // The first tick records the start time. The one-time startup block below waits
                // until 3000 ms have passed since it.
                if (PhoneService.this.firstTimerTime == 0) {
                    PhoneService.this.firstTimerTime = PhoneCore.currentTime();
                    PhoneService.this.baseTimerTime = PhoneService.this.firstTimerTime;
                }
                // The main work runs only when activeFlagQ is clear and at least 150 ms have
                // passed since lastInputTime and since callStartTimeA. A zero stamp or a negative
                // difference (clock moved back) counts as elapsed. Otherwise the tick falls to the
                // retry path at the end.
                if (!PhoneService.activeFlagQ
                        && (PhoneService.lastInputTime == 0 || PhoneCore.currentTime() - PhoneService.lastInputTime >= 150 || PhoneCore.currentTime() - PhoneService.lastInputTime < 0)
                        && (PhoneService.callStartTimeA == 0 || PhoneCore.currentTime() - PhoneService.callStartTimeA >= 150 || PhoneCore.currentTime() - PhoneService.callStartTimeA < 0)) {
                    // The unsynchronized size check is only a cheap pre-test. The copy and clear
                    // happen under the lock so no line added between them is lost.
                    if (CommonGui.debugLines.size() > 0) {
                        synchronized (CommonGui.debugLines) {
                            int i = 0;
                            while (i < CommonGui.debugLines.size()) {
                                PhoneService.pendingContacts.add(CommonGui.debugLines.get(i));
                                i++;
                            }
                            CommonGui.debugLines.clear();
                        }
                        // Delivery happens outside the debugLines lock, so receiveNotifications
                        // cannot block producers that add lines.
                        if (PhoneService.pendingContacts.size() > 0) {
                            PhoneService.this.receiveNotifications(PhoneService.pendingContacts);
                            PhoneService.pendingContacts.clear();
                        }
                    }
                    if (PhoneService.restartPending) {
                        // A restart request is dropped if the stack exists and was started less
                        // than 6000 ms ago. Rapid repeated requests therefore start it at most
                        // once per 6 s.
                        if (PhoneService.this.lastStartTime > 0 && PhoneCore.currentTime() - PhoneService.this.lastStartTime < 6000 && PhoneService.this.sipStack != null) {
                            PhoneService.restartPending = false;
                        }
                        if (PhoneService.restartPending) {
                            PhoneService.refresh();
                            CommonGui.getInstance().logMessage("EVENT, starting sipstack", 5);
                            PhoneService.this.startSipStack();
                            PhoneService.this.lastStartTime = PhoneCore.currentTime();
                        }
                        // The flag is cleared in every case, so one request triggers at most one
                        // start.
                        PhoneService.refresh();
                        PhoneService.restartPending = false;
                    }
                    // Per-tick work runs before the delay is reset to 100. The idle branch below
                    // may still raise it to 600.
                    PhoneService.this.onTimerCycle();
                    this.delayMs = 100;
                    // One-time startup work, done once more than 3000 ms have passed since the
                    // first tick. timerTaskDone keeps it from repeating.
                    if (!PhoneService.this.timerTaskDone && PhoneCore.currentTime() - PhoneService.this.firstTimerTime > 3000) {
                        PhoneService.refresh();
                        PhoneService.this.timerTaskDone = true;
                        // skipTimerStart suppresses only one AutoprovTask start: the else branch
                        // clears it.
                        if (!PhoneService.skipTimerStart) {
                            PhoneService.refresh();
                            try {
                                // Any running AutoprovTask is stopped before a new one starts, so
                                // only one instance runs. Errors while stopping are ignored so the
                                // new start still happens.
                                if (PhoneService.this.sendLogWorker != null) {
                                    AutoprovTask.stop();
                                    PhoneService.this.sendLogWorker = null;
                                }
                            } catch (Throwable th) {
                            }
                            PhoneService.this.sendLogWorker = null;
                            PhoneService.this.sendLogWorker = new AutoprovTask(PhoneService.instance, false);
                            PhoneService.refresh();
                            PhoneService.this.sendLogWorker.start();
                            PhoneService.refresh();
                        } else {
                            PhoneService.refresh();
                            PhoneService.skipTimerStart = false;
                        }
                        CommonGui.getInstance().getCustomMenus();
                        // 0 is PackageManager.PERMISSION_GRANTED. The contact observer is tried
                        // only in this one-time block, so if the permission is granted later it is
                        // not registered here.
                        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), "android.permission.READ_CONTACTS") == 0) {
                            CommonGui.getInstance().registerContactObserver();
                            PhoneService.refresh();
                        } else {
                            CommonGui.getInstance().log(4, "EVENT, phoneservice MainTimerTask: skip Contact DB change listener registration, because permission not yet granted");
                        }
                    }
                    if (PhoneService.this.sipStack != null) {
                        // The stack is active when the screen is on and computeCallState(15000) is
                        // not -1, or when a call is in progress. The else-if below is the exact
                        // complement, so every tick takes one of the two branches.
                        if (PhoneService.isScreenOn() && PhoneService.this.computeCallState(15000) != -1 || PhoneService.this.hasActiveCalls()) {
                            // The state is logged only when setIdle returns true. callStartTimeA
                            // is stamped then, which also defers the main work for the next 150 ms
                            // through the gate above.
                            if (PhoneService.this.sipStack.setIdle(false)) {
                                PhoneService.callStartTimeA = PhoneCore.currentTime();
                                CommonGui commonGui2 = CommonGui.getInstance();
                                StringBuilder stringBuilder2 = new StringBuilder("EVENT, switching active because screen: ");
                                stringBuilder2.append(PhoneService.isScreenOn() ? "true" : "false");
                                stringBuilder2.append(" usr: ");
                                stringBuilder2.append(PhoneCore.longToString(PhoneService.this.computeCallState(15000)));
                                stringBuilder2.append(" act ");
                                stringBuilder2.append(PhoneCore.longToString(PhoneCore.currentTime() - PhoneService.callStartTimeA));
                                stringBuilder2.append(" incall: ");
                                stringBuilder2.append(PhoneService.this.hasActiveCalls() ? "true" : "false");
                                commonGui2.log(5, stringBuilder2.toString());
                            }
                        } else if ((!PhoneService.isScreenOn() || PhoneService.this.computeCallState(15000) == -1) && !PhoneService.this.hasActiveCalls()) {
                            if (PhoneService.this.sipStack.setIdle(true)) {
                                CommonGui commonGui = CommonGui.getInstance();
                                int i2 = 5;
                                StringBuilder stringBuilder = new StringBuilder("EVENT, switching idle because screen: ");
                                stringBuilder.append(PhoneService.isScreenOn() ? "true" : "false");
                                stringBuilder.append(" usr: ");
                                stringBuilder.append(PhoneCore.longToString(PhoneService.this.computeCallState(15000)));
                                stringBuilder.append(" act ");
                                stringBuilder.append(PhoneCore.longToString(PhoneCore.currentTime() - PhoneService.callStartTimeA));
                                stringBuilder.append(" incall: ");
                                stringBuilder.append(PhoneService.this.hasActiveCalls() ? "true" : "false");
                                commonGui.log(i2, stringBuilder.toString());
                            }
                            // While idle the loop slows to 600 ms per tick.
                            this.delayMs = 600;
                            PhoneService.allowIdleStop = true;
                            PhoneService.this.idleTicks++;
                            // Shown code resets idleTicks only here, after more than 500 idle
                            // ticks. At 600 ms a tick, that is at least about 300 s of idle time.
                            if (PhoneService.this.idleTicks > 500) {
                                PhoneService.this.idleTicks = 0;
                                // The service stops itself only if FCM is active, no flag reported
                                // by anyFlagSet is set, FCM is working, the "runservice" setting
                                // is below 2, and the background service is not enabled.
                                if (PhoneService.fcmActive && !PhoneService.anyFlagSet()) {
                                    int runServiceMode = CommonGui.getInstance().getIntSetting("runservice", 0);
                                    if (CommonGui.getInstance().isFcmWorking() && runServiceMode < 2 && !CommonGui.getInstance().enableBackgroundService()) {
                                        CommonGui.getInstance().log(2, "EVENT, Stop Service, because FCM is working and background service is not needed");
                                        CommonGui.getInstance().handleExit(MyApplication.getContext(), "StopServiceFromTimer", (Activity) null);
                                    }
                                }
                            }
                        }
                    }
                    if (PhoneService.this.mainHandler != null) {
                        PhoneService.this.mainHandler.postDelayed(this, this.delayMs);
                    }
                    return;
                }
                // Deferred tick: clearing lastInputTime lets the next tick pass the input part of
                // the gate. activeFlagQ and callStartTimeA can still hold it back.
                PhoneService.lastInputTime = 0;
                this.delayMs = 100;
                PhoneService.this.mainHandler.postDelayed(this, this.delayMs);
            } catch (Throwable th2) {
                CommonGui.getInstance().logError(2, "phoneservice on timer run", th2);
                // After an exception the loop keeps running but backs off to 2000 ms. A failing
                // reschedule is ignored, which ends the loop.
                this.delayMs = 2000;
                try {
                    if (PhoneService.this.mainHandler != null) {
                        PhoneService.this.mainHandler.postDelayed(this, this.delayMs);
                    }
                } catch (Throwable th3) {
                }
            }
        }
    };
    String startForegroundAction = "start.foreground";
    String stopForegroundAction = "stop.foreground";
    private PowerManager powerManager = null;
    boolean stopPending = false;
    long lastCdrTime = 0;
    public String notificationType = "";
    String callState2 = "";
    String notifyTicker = "";
    String callStatusText2 = "";
    public boolean isRingingStart = true;
    public boolean isSpeakingStart = true;
    public boolean isCallTimerActive = false;
    public long callStartedAt = 0;
    public int callTimerTicks = 0;
    public String callDurationText = "";
    private long lastCheckTime2 = 0;
    private long checkInterval = 1;
    private long lastRefreshTime = 0;
    private long lastRecalcTime = 0;
    public boolean isSipStackRunning = false;
    private int codecIndex = 0;
    private int callLogTicks = 0;
    long lastRecentsTime = 0;
    private List<String> presenceRequested = null;
    RecalculateRecentsTask recalcTask = null;
    int errorCount = 0;
    int chatNotifyErrors = 0;
    int notificationCount = 0;

    /**
     * Builds the notification channel ID as package name + ".frg" (foreground) or ".gen", then "."
     * + channelSuffix when the suffix is non-empty. Example: package "a.b", foreground, suffix "1"
     * gives "a.b.frg.1".
     */
    public static String getNotificationChannelId(boolean isForeground) {
        String concat;
        try {
            concat = MyApplication.getContext().getPackageName();
            // A missing package name or one shorter than 2 characters is replaced by "com.invalid"
            // so an ID can still be built.
            if (concat == null || concat.length() < 2) {
                CommonGui.getInstance().log(2, "ERROR, phoneservice GetNotChannelId invalid package name 1");
                concat = "com.invalid";
            }
            if (isForeground) {
                concat = concat + ".frg";
            } else {
                concat = concat + ".gen";
            }
            // Android fixes a channel's importance and sound once the channel is created. A
            // different channelSuffix is therefore the way to get a channel with new settings.
            if (concat != null && concat.length() > 0 && channelSuffix != null && channelSuffix.length() > 0) {
                concat = concat + "." + channelSuffix;
            }
            if (concat == null || concat.length() <= 0) {
                CommonGui.getInstance().log(2, "ERROR, phoneservice GetNotChannelId could not find proper channel ID; isforeground: " + Boolean.toString(isForeground));
                if (isForeground) {
                    concat = "softphone.frg";
                } else {
                    concat = "softphone.gen";
                }
            }
            return concat;
        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "phoneservice GetNotChannelId", th);
            if (isForeground) {
                return "softphone.frg";
            }
            return "softphone.gen";
        }
    }

    @TargetApi(26)
    public static void createNotificationChannel3(int importance, boolean isForeground) {
        // Accepted values are the NotificationManager importance constants: -1000 unspecified, 0
        // none, 1 min, 2 low, 3 default, 4 high, 5 max. Anything else becomes 5.
        if (!(importance == -1000 || importance == 0 || importance == 2 || importance == 3 || importance == 1 || importance == 5 || importance == 4)){
            importance = 5;
        }
        try {
            if (CommonGui.getSdkVersion() >= 26) {
                CharSequence notChannelName = getNotChannelName(isForeground);
                // The channel description is the same text as its name.
                String notChannelDescription = notChannelName.toString();
                String notificationChannelId = getNotificationChannelId(isForeground);
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notChannelName, importance);
                notificationChannel.setDescription(notChannelDescription);
                notificationChannel.setImportance(importance);
                // Importance 5 adds lights and vibration. -65536 is opaque red (0xFFFF0000). The
                // pattern waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
                if (importance == 5) {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(-65536);
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(true);
                }
                // Low-importance channels are created with no sound.
                if (importance == 2) {
                    notificationChannel.setSound(null, null);
                }
                // For an ID that already exists, Android updates only name and description, so
                // importance, lights and vibration here apply only to a new channel. Failures are
                // logged, not rethrown.
                MyApplication.getContext().getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            }
        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "phoneservice CreateNotificationChannel", th);
        }
    }

}
