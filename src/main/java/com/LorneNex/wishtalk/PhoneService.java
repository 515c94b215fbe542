/*
 * Runs the SIP stack as an Android service and holds the call, registration and notification state
 * in static fields that the screens read and set directly. onStartCommand chooses foreground or
 * background mode, sets restartPending and posts timerTask on mainHandler. Each tick that passes
 * the input gate moves the stack's queued lines into receiveNotifications, starts or restarts the
 * stack when asked, and then calls onTimerCycle. The tick re-posts itself after 100 ms, or after
 * 600 ms while the stack is idle. processNotifications fills callLines, callHistory, presence and
 * chat data and leaves status text behind, and onTimerCycle shows that text on the visible
 * screens. onDestroy stops the timer and the stack and writes the settings and the call log to
 * files.
 */
package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanmelio.mizudroid.sipstack.AppUtil;
import com.lanmelio.mizudroid.sipstack.GUtility;
import com.lanmelio.mizudroid.sipstack.SipStackManager;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Service whose state lives mostly in static fields, so other classes can read and set it without
 * a reference to the service. It also runs the main timer loop through mainHandler.
 * It owns the SIP stack; call, registration and notification state lives in static and
 * instance fields that startSipStack resets on each start. processNotifications turns SIP stack
 * notification lines into app state, and onTimerCycle drives periodic work by counting
 * cycles.
 */
public class PhoneService extends Service {
    /**
     * Runs CommonGui.getRecents on a worker thread so the recents list is rebuilt after a call is
     * logged. addToCallLog creates and executes a fresh instance for each logged call, and nothing
     * reads the result object.
     */
    final class RecalculateRecentsTask extends AsyncTask {
        private RecalculateRecentsTask() {}

        /**
         * The byte argument is ignored. This constructor gives addToCallLog something to call and
         * forwards to the private no-argument constructor.
         */
        RecalculateRecentsTask(byte b) {
            this();
        }

        /**
         * Returns null when the task is cancelled before or after the reload, and "ok" otherwise.
         * An exception thrown by the reload is logged and still yields "ok". AppUtil.init() runs
         * first on the worker thread, before any CommonGui call.
         */
        private String recalculate() {
            try {
                // The pool thread gets a name so this task can be told apart in thread dumps and
                // logs.
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                AppUtil.init();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                if (isCancelled()) {
                    return null;
                }
                CommonGui.getInstance().getRecents(MyApplication.getContext(), true, false);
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

        /**
         * onPreExecute and onPostExecute are empty, so nothing runs on the main thread before or
         * after the reload.
         */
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
    /**
     * These lists hold rows of strings shared with the screens. Each inner list is one row, and
     * its column order is set by the code that fills it.
     */
    public static List<List<String>> favoriteLists = new ArrayList();
    /**
     * Recent calls, newest first. addToCallLog writes each row as [name, number, start time in ms,
     * type, rank, contact id], first removes an older row with the same number, and then saves the
     * list through CommonGui.saveRecentsToSettings.
     */
    public static List<List<String>> recentsList = new ArrayList();
    public static List<List<String>> contactLists = new ArrayList();
    public static String notifyText = "";
    public static boolean callLogChanged=false; //true if callHistory must be written to file in onDestroy
    // Unread SMS and chat messages per number.
    public static HashMap<String, Integer> unreadSmsCounts = new HashMap();
    public static HashMap<String, Integer> unreadChatCounts = new HashMap();
    // Number -> presence code, written by CommonGui.savePresence, read by the contact and chat screens.
    public static HashMap<String, String> presenceStatuses = new HashMap();
    /**
     * Staging buffer for the main timer. Lines are copied here from CommonGui.debugLines under
     * that list's lock, passed to receiveNotifications outside the lock, and then cleared.
     */
    public static ArrayList<String> pendingContacts = new ArrayList();
    // Color flashing start time in millisecs
    public static long colorFlashStart = 0;
    /**
     * Set when a "Call Finished" status arrives. onTimerCycle closes the call screen once
     * closecall_timeout seconds have passed since callFinishedTime, and then clears this flag.
     */
    public static boolean closeCallActivity = false;
    /**
     * True while the phone status notification posted by putPhoneNotifications is showing;
     * hidePhoneNotifications clears it. onTimerCycle calls putPhoneNotifications again only while
     * this flag is false.
     */
    public static boolean hasMissedCall = false;
    /**
     * Set by putCallNotifications when it shows missed calls and cleared by hideCallNotifications.
     * While it is set, neither onTimerCycle nor the Call Finished handler calls
     * putPhoneNotifications.
     */
    public static boolean conferenceActive = false;
    /**
     * Set after a chat notification is posted and cleared by hideChatNotifications. While it is
     * set, each further chat message turns the notification into a count of new messages.
     */
    public static boolean chatNotifyShown = false;
    public static boolean isChatActive = false;
    public static boolean isPresenceEnabled = false;
    public static boolean isVoicemailWaiting = false;
    public static boolean isCallbackPending = false;
    public static String accountName = "";
    /**
     * Balance text from the last CREDIT notification, always starting with a space. onTimerCycle
     * appends it to the "Registered" status.
     */
    public static String callStatusText = "";
    /**
     * Holds "outgoing" or "incomming" (spelled that way). It is set each time a Ringing or
     * CallSetup status is parsed.
     */
    public static String callDirection = "";
    public static String userAgent = "";
    /**
     * Set to the current time when a call rings or is set up. addToCallLog uses it as the logged
     * start time and then resets it to 0.
     */
    public static long callStartTime = 0;
    public static boolean autoAnswer = true;
    public static String codecName = "";
    /**
     * Comma-separated numbers that had no matching contact when their call was logged.
     * addToCallLog adds a number only when it is not already in the list.
     */
    public static String authRealm = "";
    public static boolean dtmfEnabled = false;
    public static String transportName = "";
    /**
     * Set to true by a CREDIT notification. While it is true, onTimerCycle queues no further
     * balance request.
     */
    public static boolean creditUpdated = false;
    /**
     * Tick counter for the balance poll; a request is queued when it is 0 and creditUpdated is
     * false. Once it passes maxCreditCounter, four more ticks reset it to 0 and clear
     * creditUpdated. Call Finished sets it to 11950, which is already past the limit, so the next
     * balance request goes out about five ticks after the call ends.
     */
    public static int callTimeout = 0;
    /**
     * Number of onTimerCycle ticks callTimeout must pass before the four-tick countdown to the
     * next balance poll starts.
     */
    public static int maxCreditCounter = 100;
    public static boolean isContactsLoaded = false;
    /**
     * While true, onTimerCycle loads the contacts list on every 601st tick, provided no call is up
     * and computeCallState(15000) is not 1. startSipStack sets it back to true.
     */
    public static boolean isRecentsPending = true;
    public static boolean holdActive = true;
    public static boolean isDndEnabled = false;
    public static int missedCount = 0;
    public static boolean notifyEnabled = true;
    public static boolean batterySaver = false;
    /**
     * When set, the main timer's one-time start step skips starting the AutoprovTask worker and
     * clears this flag.
     */
    public static boolean skipTimerStart = false;
    public static int notificationId = 0;
    public static boolean isLowMemory = false;
    public static boolean isNotificationShown = false;
    public static String deviceToken = "";
    public static long lastNetworkChangeTime = -100;
    /**
     * The running service. onCreate and onStartCommand set it, and onDestroy clears it only when
     * it still points to the object being destroyed.
     */
    public static PhoneService instance = null;
    public static String lastError = "";
    public static int lastStartResult = -10;
    /**
     * Call ID field of the last NEWUSER notification. onTimerCycle shows it as the display name in
     * the presence request and then clears it.
     */
    private static String lastCallId = "";
    /**
     * Cleared when an incoming call is blocked, rejected or forwarded by a rule, or refused
     * because incoming calls are disabled. The next Ringing, CallSetup, Starting call or Speaking
     * status sets it again. The CDR handler updates the call screen's status only while it is set.
     */
    public static boolean callAllowed = true;
    public static boolean vibrateEnabled = true;
    /**
     * When not 0, onTimerCycle shows the err_waiting_msg error once more than 7000 ms have passed
     * since this time, then resets it. A received chat message that is not a presence tag clears
     * it first.
     */
    public static long lastMessageTime = 0;
    /**
     * Works like lastMessageTime but shows err_waiting_call. An incoming call clears it.
     */
    public static long callWaitStart = 0;
    /**
     * Used by onTimerCycle as a tick counter: once it passes 600 it goes back to 0 and the contact
     * image cache is saved.
     */
    public static long lastPingTime = 0;
    /**
     * When set, the next onTimerCycle clears it and hides the missed-call notification.
     */
    public static boolean pendingReconnect = false;
    public static boolean encryptionOn = false;
    public static boolean debugMode = false;
    public static boolean proxyUsed = false;
    public static boolean callDisconnecting = false;
    /**
     * While set, onTimerCycle holds back the NEWUSER presence request dialog.
     */
    public static boolean callRinging = false;
    public static boolean isRoaming = false;
    public static boolean isAirplaneMode = false;
    public static int reconnectCount = 0;
    /**
     * Last part of both notification channel IDs. Changing it makes getNotificationChannelId
     * return the IDs of a different pair of channels.
     */
    public static String channelSuffix = "1";
    public static String pushToken = "";
    public static boolean isPushRegistered = false;
    public static boolean isPushPending = false;
    private static boolean wakeLockHeld = false;
    private static int wakeLockCount = 0;
    public static boolean isForegroundStarted = false;
    public static boolean isForegroundPending = false;
    private static boolean isInitialized = false;
    public static String lastCallNumber = "";
    public static String lastCallName = "";
    private static String lastCallState = "";
    private static String lastCallReason = "";
    /**
     * Number to call through initiateApiCall when no incoming call arrives after registering. A
     * registered status stamps apiCallStart while this is set, and onTimerCycle places the call
     * 6000 ms later unless a call is in progress. A Ringing or CallSetup status clears both
     * fields.
     */
    public static String apiCallTarget = "";
    /**
     * -1 means no API-call wait is running; see apiCallTarget.
     */
    public static long apiCallStart = -1;
    /**
     * One row of ten strings per call line, built on Ringing or CallSetup: number, direction
     * field, creation time, connect time, disconnect time, an empty field, calling number, two
     * "true" fields and display name. The connect and disconnect times start as "-1". CallConnect
     * fills index 3 and CallDisconnect fills index 4 with the current time. addToCallLog takes
     * index 9 as the name and removes the row.
     */
    public static HashMap<Integer, List<String>> callLines = new HashMap<>();
    /**
     * Asks the next timer tick to start the SIP stack. The tick drops the request when a stack
     * exists and was started less than 6000 ms ago. onStartCommand sets it.
     */
    public static boolean restartPending = false;
    /** Set by Settings' save task (a login, saved settings) and a switch of the active account: the engine restarts with them. */
    public static boolean loginChanged = false;
    /**
     * Time of the last user input, stamped by the screens. The main timer defers its work until
     * 150 ms after it, and the deferred path resets it to 0.
     */
    public static long lastUserInteraction = 0;
    static String lastNotificationText = "";
    /**
     * Stamped by the main timer when setIdle(false) reports a switch out of idle. The timer gate
     * waits 150 ms after it, and computeCallState compares its age with the window.
     */
    static long callStartTimeA = 0;
    static long callStartTimeB = 0;
    static long lastStateChangeTime = 0;
    private static int lastAudioMode = -1;
    /**
     * Large icon for the phone, call, chat and foreground notifications. It is decoded from
     * R.drawable.icon on first use and reused afterwards.
     */
    public static Bitmap largeIcon = null;
    /**
     * Number of chat messages the visible chat notification stands for; it stays 1 while none or
     * one is shown. Above 1 the notification names no sender and opens ChatInboxList.
     * hideChatNotifications resets it to 1.
     */
    public static int chatNotifyCount = 1;
    static int lastNetworkType = -1;
    static long lastNetworkCheckTime = 0;
    /**
     * Tick threshold for the status display. Once retries passes 25 with no new event,
     * onTimerCycle shows the last call status again. Starting call and onStartCommand set retries
     * just past it.
     */
    public int baseStartId = 25;
    /**
     * The account password, copied from SettingsCache.password at each stack start.
     */
    public String lastMessage = "";
    public int retryCount2 = 0;
    /**
     * Set on the first registered status after a stack start, so the engine's local port is read
     * into retryCount once. startSipStack clears it.
     */
    public boolean callOnHold = false;
    public boolean loggedIn = false;
    /**
     * Number of the current call, taken from field 0 of the Ringing or CallSetup status. The CDR
     * handler clears it.
     */
    public String currentState = "";
    /**
     * When false, onTimerCycle adds the in_hold text to the displayed call duration. startSipStack
     * sets it to true.
     */
    public boolean dialing = false;
    public boolean incoming = false;
    public boolean onHold = false;
    public boolean endCallPending = false;
    /**
     * True from an incoming call's setup until Speaking or Finished. On Finished, while it is
     * still set and the call was not answered, the call screen is told the caller hung up. The
     * close-call check in onTimerCycle waits for it to be false.
     */
    public boolean connected = false;
    /**
     * Marks the call as incoming for the CDR handler when the CDR names no caller. It is also set
     * for blocked and rule-handled calls so they are logged as incoming. The CDR handler clears
     * it.
     */
    public boolean answerEnabled = false;
    public int sessionCount = 0;
    public long callFinishedTime = 0; // When was the call finished in millisec
    /**
     * Status text from the latest STATUS notification, with its first letter capitalised. It is
     * shown once no newer event is pending (see baseStartId).
     */
    public String callerName = "";
    /**
     * Call line of that STATUS notification, or -5 when there is none. onTimerCycle copies it into
     * displayedCode.
     */
    public int lastAudioId = -5;
    public String lastEvent = ""; // Event which was triggered last time
    public String lastEventType = ""; // EventType which was triggered last time
    public int lastErrorCode = -5; // Error code which was triggered last time
    public int retries = 0;  // Number of check cycles passed since last event
    /**
     * Status text chosen for display on the current tick, with any "[...]" part removed.
     * callerName2 holds its type.
     */
    public String callerId = "";
    public String callerName2 = "";
    public int displayedCode = -5; // The displayed code
    /**
     * Set when a call reaches Speaking. It is cleared once a finished call longer than 30 s has
     * been counted in proversioncallcount.
     */
    public boolean isProVersionCountPending = false;
    public boolean syncActive = false;
    public boolean isCallWaiting = false;
    public int unreadCount = 0;
    public int pendingCount = 0;
    public int failCount = 0;
    public long lastCallTime = 0;
    /**
     * Set to 1 at a stack start and raised to at least 4 by a registered status.
     */
    private int stateCode = 0;
    /**
     * True until the first registered status after a stack start runs the first-register steps in
     * onTimerCycle.
     */
    public boolean isFirstRegisterPending = true;
    /**
     * Ticks between timed settings saves: 50 within 30000 ms of lastHeartbeat, 600 otherwise.
     */
    public int saveIntervalTicks = 600;
    /**
     * Stamped at stack start. onTimerCycle chooses saveIntervalTicks from its age and resets it to
     * 0 after 30000 ms.
     */
    public long lastHeartbeat = 0;
    /**
     * Counts onTimerCycle ticks so the timed settings save is checked on every 11th tick.
     */
    private int errorCount2 = 0;
    /**
     * Ticks since the last timed settings save. Once past 100 it also allows the one-time
     * first-start save.
     */
    private int settingsTicks = 0;
    /**
     * Counts ticks so a pending call log save is requested on every 4th tick.
     */
    private int presenceSaveTicks = 0;
    /**
     * Counts ticks up to the call history file load, which is tried on every 601st tick until it
     * succeeds.
     */
    private int contactSyncTicks = 0;
    /**
     * Counts ticks up to the deferred contacts load, which is tried on every 601st tick.
     */
    private int pingCount = 0;
    /**
     * Counts ticks so a changed local contact list is saved on every 4th tick.
     */
    private int localContactsTicks = 0;
    /**
     * Counts ticks for the splash screen download, which is queued once the count passes 50.
     */
    public int failureCount = 0;
    /**
     * True until the splash screen download has been queued. startSipStack sets it back to true.
     */
    public boolean autoRegister = true;
    /**
     * Set at stack start when the sms_uri_recieve setting is long enough. onTimerCycle then polls
     * that URI.
     */
    public boolean isSmsPending = false;
    /**
     * Tick counter for the SMS poll: 600 ticks between polls with the screen on, 6000 with the
     * screen off.
     */
    public int batteryLevel = 0;
    /**
     * The whitespace-free text of the first Ringing or CallSetup line of the current call. A later
     * line with exactly the same text is not treated as a new incoming call. Speaking, Finished
     * and Call Finished clear it.
     */
    public String logTag = "";
    private boolean isSpeakerPending = false;
    private int speakerTicks = 0;
    /**
     * The SIP stack this service owns. It is null before the first start and after stopSipStack.
     * startSipStack, restartSipStack, initiateApiCall and onTimerCycle replace it.
     */
    SipStackManager sipStack = null;
    /**
     * The AutoprovTask worker started by the main timer or by sendLog. Any existing worker is
     * stopped before a new one is made, and onDestroy stops it.
     */
    AutoprovTask sendLogWorker = null;
    public int activeCallId = -1;
    /**
     * Set at the first registration. After 551 further ticks onTimerCycle calls
     * checkFcmIsWorking(true) and clears it.
     */
    private boolean isRegisterTimerActive = false;
    private int registerTicks = 0;
    public String contactName = ""; // used to skip repeated STATUS,Ringing notifications for the same call
    public String contactNumber = "";
    public String contactDisplayName = "";
    /**
     * Ticks spent on the idle path of the main timer. After 501 of them the timer checks whether
     * the service may stop.
     */
    public int idleTicks = 0;
    public int activeTicks = 0;
    /**
     * Raised for each Ringing or CallSetup with a new calling number and lowered on
     * CallDisconnect, never below 0. While it is under 2, Speaking switches the call screen away
     * from the incoming layout.
     */
    public int activeCallCount = 0;
    /**
     * Ticks the isStatusPending wait has run so far.
     */
    public int eventCount = 0;
    /**
     * Screen on/off receiver that onStartCommand registers for doze handling. Any earlier receiver
     * is unregistered before a new one is made, and onDestroy unregisters it.
     */
    BroadcastReceiver phoneStateReceiver = null;
    BroadcastReceiver networkReceiver = null;
    public boolean callFinished = false;
    /**
     * Time of the last "authenticated" status. A second one within 1200 ms is not displayed.
     */
    public long lastAuthTime = 0;
    /**
     * Set when onStartCommand moves the service to the foreground under its runservice or screen
     * rule. It is cleared at each start.
     */
    public boolean fcmRegistered = false;
    /**
     * True when no screen or call flag was set at the last check. When a flag appears after such a
     * stretch, the stack's connection is checked.
     */
    private boolean timerRunning = false;
    /**
     * Time of the last onStartCommand, or 0 after onDestroy. The first-startup check waits 30000
     * ms from it.
     */
    private long lastActivityTime = 0;
    /**
     * True after each start until the first-startup check in onTimerCycle has run.
     */
    private boolean firstStartup = true;
    /**
     * Counts ticks so TabAct's shortcut action runs on every 6th tick while bgStarted is false.
     */
    public int foregroundTicks = 0;
    /**
     * Start in ms of the current idle stretch, or 0 when unset. startSipStack resets it.
     */
    private long inactivityStart = 0;
    /**
     * Counts ticks so the inactivity check runs on every 101st tick.
     */
    private long activityTicks = 0;
    /**
     * True when this start put the service in the foreground.
     */
    boolean foregroundMode = false;
    /**
     * Handler that runs timerTask. onStartCommand creates it on first start, so ticks run on the
     * thread that calls onStartCommand, the service's main thread.
     */
    private Handler mainHandler = null;
    boolean isHandlerStarted = false;
    /**
     * Time the main timer last started or restarted the stack. A restartPending request within
     * 6000 ms of it is dropped.
     */
    public long lastStartTime = 0;
    /**
     * Set once the timer's one-time start step has run, 3000 ms after the first tick.
     */
    boolean timerTaskDone = false;
    long lastMainTimer = 0;
    /**
     * Time of the first timerTask run. The one-time start step and onTimerCycle's timed settings
     * save both wait 3000 ms after it.
     */
    long firstTimerTime = 0;
    long baseTimerTime = 0;
    /**
     * Number of timerTask runs so far; onDestroy resets it.
     */
    long timerStopMs = 0;
    /**
     * Main timer loop that re-posts itself on mainHandler after every run. A run either does the
     * work and calls onTimerCycle, or defers when the gate below holds it back. An exception
     * delays the next run by 2000 ms.
     */
    private Runnable timerTask = new Runnable() {
        // Delay before the next run: 100 ms normally, 600 ms while the stack is idle and 2000 ms
        // after an exception.
        int delayMs = 100;

        @Override
        public final void run() {
            try {
                PhoneService.this.timerStopMs++;
                if (PhoneService.this.timerStopMs % 10 == 0) {
                    new StringBuilder("main timer run count: ").append(Long.toString(PhoneService.this.timerStopMs));
                }
                // First run: stamps the start time so the one-time start step can wait 3000 ms.
                if (PhoneService.this.firstTimerTime == 0) {
                    PhoneService.this.firstTimerTime = PhoneCore.now();
                    PhoneService.this.baseTimerTime = PhoneService.this.firstTimerTime;
                }
                // The main work runs only when activeFlagQ is clear and at least 150 ms have
                // passed since lastUserInteraction and since callStartTimeA. A zero stamp or a negative
                // difference (clock moved back) counts as elapsed. Otherwise the tick falls to the
                // retry path at the end.
                if (!PhoneService.activeFlagQ
                        && (PhoneService.lastUserInteraction == 0 || PhoneCore.now() - PhoneService.lastUserInteraction >= 150 || PhoneCore.now() - PhoneService.lastUserInteraction < 0)
                        && (PhoneService.callStartTimeA == 0 || PhoneCore.now() - PhoneService.callStartTimeA >= 150 || PhoneCore.now() - PhoneService.callStartTimeA < 0)) {
                    if (CommonGui.debugLines.size() > 0) {
                        // The lines are copied out and the shared list cleared under its lock, so
                        // the producer can keep appending while the copy is processed outside the
                        // lock.
                        synchronized (CommonGui.debugLines) {
                            int i = 0;
                            while (i < CommonGui.debugLines.size()) {
                                PhoneService.pendingContacts.add(CommonGui.debugLines.get(i));
                                i++;
                            }
                            CommonGui.debugLines.clear();
                        }
                        if (PhoneService.pendingContacts.size() > 0) {
                            PhoneService.this.receiveNotifications(PhoneService.pendingContacts);
                            PhoneService.pendingContacts.clear();
                        }
                    }
                    // A changed login or saved settings reach the running engine: the SIP stack
                    // restarts and loads the account's settings again (after a call).
                    if (PhoneService.loginChanged && !PhoneService.this.hasActiveCalls()) {
                        // The flag is cleared before the restart, so a change made during the
                        // restart is picked up on a later tick.
                        PhoneService.loginChanged = false;
                        PhoneService.this.restartSipStack();
                        PhoneService.this.lastStartTime = PhoneCore.now();
                    }
                    if (PhoneService.restartPending) {
                        // A stack started less than 6000 ms ago counts as already started. For
                        // example, with a start 2000 ms ago and sipStack set, the flag is cleared
                        // and nothing is started.
                        if (PhoneService.this.lastStartTime > 0 && PhoneCore.now() - PhoneService.this.lastStartTime < 6000 && PhoneService.this.sipStack != null) {
                            PhoneService.restartPending = false;
                        }
                        if (PhoneService.restartPending) {
                            PhoneService.refresh();
                            CommonGui.getInstance().logMessage("EVENT, starting sipstack", 5);
                            PhoneService.this.startSipStack();
                            PhoneService.this.lastStartTime = PhoneCore.now();
                        }
                        PhoneService.refresh();
                        PhoneService.restartPending = false;
                    }
                    // The periodic jobs run after notifications and restarts on every tick that
                    // passes the gate.
                    PhoneService.this.onTimerCycle();
                    this.delayMs = 100;
                    // One-time start step, run on the first passing tick more than 3000 ms after
                    // the first run. It starts the AutoprovTask worker unless skipTimerStart is
                    // set, loads the custom menus, and registers the contact observer when
                    // READ_CONTACTS is granted.
                    if (!PhoneService.this.timerTaskDone && PhoneCore.now() - PhoneService.this.firstTimerTime > 3000) {
                        PhoneService.refresh();
                        PhoneService.this.timerTaskDone = true;
                        if (!PhoneService.skipTimerStart) {
                            PhoneService.refresh();
                            try {
                                // A worker left over from an earlier start is stopped before the
                                // new one is created.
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
                        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission
                        // is granted. Without it the observer is not registered, and this one-time
                        // step does not try again.
                        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), "android.permission.READ_CONTACTS") == 0) {
                            CommonGui.getInstance().registerContactObserver();
                            PhoneService.refresh();
                        } else {
                            CommonGui.getInstance().log(4, "EVENT, phoneservice MainTimerTask: skip Contact DB change listener registration, because permission not yet granted");
                        }
                    }
                    if (PhoneService.this.sipStack != null) {
                        // The stack stays active while the screen is on and
                        // computeCallState(15000) is not -1, or while a call is up; otherwise it
                        // goes idle. Only a true return from setIdle writes the log line, and on
                        // the active side it also stamps callStartTimeA.
                        if (PhoneService.isScreenOn() && PhoneService.this.computeCallState(15000) != -1 || PhoneService.this.hasActiveCalls()) {
                            if (PhoneService.this.sipStack.setIdle(false)) {
                                PhoneService.callStartTimeA = PhoneCore.now();
                                CommonGui commonGui2 = CommonGui.getInstance();
                                StringBuilder stringBuilder2 = new StringBuilder("EVENT, switching active because screen: ");
                                stringBuilder2.append(PhoneService.isScreenOn() ? "true" : "false");
                                stringBuilder2.append(" usr: ");
                                stringBuilder2.append(PhoneCore.longToStr(PhoneService.this.computeCallState(15000)));
                                stringBuilder2.append(" act ");
                                stringBuilder2.append(PhoneCore.longToStr(PhoneCore.now() - PhoneService.callStartTimeA));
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
                                stringBuilder.append(PhoneCore.longToStr(PhoneService.this.computeCallState(15000)));
                                stringBuilder.append(" act ");
                                stringBuilder.append(PhoneCore.longToStr(PhoneCore.now() - PhoneService.callStartTimeA));
                                stringBuilder.append(" incall: ");
                                stringBuilder.append(PhoneService.this.hasActiveCalls() ? "true" : "false");
                                commonGui.log(i2, stringBuilder.toString());
                            }
                            // Idle ticks run every 600 ms, so 500 idle ticks take about 300 s.
                            this.delayMs = 600;
                            PhoneService.allowIdleStop = true;
                            PhoneService.this.idleTicks++;
                            // After more than 500 idle ticks the service exits when fcmActive is
                            // set, no screen flag is set, FCM works, runservice is below 2 and the
                            // background service is not enabled.
                            if (PhoneService.this.idleTicks > 500) {
                                PhoneService.this.idleTicks = 0;
                                if (PhoneService.fcmActive && !PhoneService.anyFlagSet()) {
                                    int runServiceMode = CommonGui.getInstance().getIntParameter("runservice", 0);
                                    if (CommonGui.getInstance().isFcmWorking() && runServiceMode < 2 && !CommonGui.getInstance().enableBackgroundService()) {
                                        CommonGui.getInstance().log(2, "EVENT, Stop Service, because FCM is working and background service is not needed");
                                        CommonGui.getInstance().handleExit(MyApplication.getContext(), "StopServiceFromTimer", (Activity) null);
                                    }
                                }
                            }
                        }
                    }
                    // The normal path re-posts the task here and returns, skipping the deferred
                    // path below.
                    if (PhoneService.this.mainHandler != null) {
                        PhoneService.this.mainHandler.postDelayed(this, this.delayMs);
                    }
                    return;
                }
                // Deferred tick: clearing lastUserInteraction lets the next tick pass the input part of
                // the gate. activeFlagQ and callStartTimeA can still hold it back.
                PhoneService.lastUserInteraction = 0;
                this.delayMs = 100;
                PhoneService.this.mainHandler.postDelayed(this, this.delayMs);
            } catch (Throwable th2) {
                CommonGui.getInstance().logError(2, "phoneservice on timer run", th2);
                // An exception slows the next run to 2000 ms. If re-posting fails as well, the
                // loop stops.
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
    /**
     * Fetched lazily by onStartCommand and computeCallState.
     */
    private PowerManager powerManager = null;
    boolean stopPending = false;
    /**
     * Time of the last accepted CDR, used to drop duplicate CDRs within 3000 ms.
     */
    long lastCdrTime = 0;
    /**
     * First field of the notification being parsed, such as "STATUS" or "CDR". It is "EVENT" when
     * the text has no comma.
     */
    public String notificationType = "";
    /**
     * Call state field of the last parsed notification, with any "(...)" tail removed.
     * onTimerCycle reads it to start and stop the call timer.
     */
    String callState2 = "";
    String notifyTicker = "";
    /**
     * Working copy of the notification being parsed, cut down field by field by
     * processNotifications. onTimerCycle reads what is left of it to find "Call duration".
     */
    String callStatusText2 = "";
    /**
     * True until the call timer starts on Ringing; reset when the call finishes. isSpeakingStart
     * does the same for Speaking.
     */
    public boolean isRingingStart = true;
    public boolean isSpeakingStart = true;
    /**
     * While set, onTimerCycle shows the running call duration on every third tick.
     */
    public boolean isCallTimerActive = false;
    /**
     * Time the call timer last started, from Ringing or from Speaking.
     */
    public long callStartedAt = 0;
    public int callTimerTicks = 0;
    public String callDurationText = "";
    private long lastCheckTime2 = 0;
    /**
     * Factor of the restart backoff: onTimerCycle waits checkInterval squared minutes between idle
     * stack restarts. A value of 1 gives 1 minute, 3 gives 9 and the cap of 30 gives 900.
     */
    private long checkInterval = 1;
    /**
     * Counts automatic stack restarts made by onTimerCycle; no more are made once it reaches 2000.
     */
    private long lastRefreshTime = 0;
    /**
     * Time of the last first-startup check. Checks run at most every 30000 ms.
     */
    private long lastRecalcTime = 0;
    /**
     * The stack's isIdle() result from the previous tick. A restart for a network change happens
     * when the stack was idle then and is active now.
     */
    public boolean isSipStackRunning = false;
    private int codecIndex = 0;
    private int callLogTicks = 0;
    long lastRecentsTime = 0;
    /**
     * Peers for whom the presence request is skipped. The list is created empty on first use.
     */
    private List<String> presenceRequested = null;
    /**
     * The last RecalculateRecentsTask started by addToCallLog.
     */
    RecalculateRecentsTask recalculateTask = null;
    /**
     * Failures of putCallNotifications; after more than 20 it returns at once. chatNotifyErrors
     * and notificationCount do the same for the chat and phone notifications.
     */
    int errorCount = 0;
    int chatNotifyErrors = 0;
    int notificationCount = 0;
    // WebRTC webphone is running and handling the calls
    public static boolean callActive;
    public static boolean callStateC;
    public static boolean callStateF;
    public static boolean backgroundMode;
    public static boolean callStateH;
    public static boolean callStateI;
    public static boolean serviceFlagC;
    public static boolean serviceFlagD;
    public static boolean serviceFlagE;
    public static boolean chatVisible;
    public static boolean paused;
    public static boolean tabActVisible;
    /**
     * Result of sipStack.getPushNotificationsEx(), or -1 until read. The value 23 is logged as FCM
     * not working and sets isfcmworking to false.
     */
    public int fcmStatus = -1;
    public static boolean boundFlag;
    public static boolean bound;
    public static boolean busy;
    public static int retryCount;
    public static int debugLevel = 2;
    public static boolean isProVersion;
    public static boolean ready;
    public static boolean started;
    public static boolean isSipStackActive;
    public static boolean contactDetailsVisible;
    public static boolean pending;
    public static boolean stopped;
    public static boolean callLogDetailsVisible;
    public static boolean waiting;
    public static boolean checked;
    public static boolean locked;
    public static boolean shown;
    public static boolean dirty;
    public static boolean enabled;
    /**
     * Call log rows, newest first: [name, number, start time in ms, type, duration "mm:ss",
     * recording file, account]. The CDR handler sets the type: "2" for a missed incoming call, "1"
     * for an answered incoming call and "0" for an outgoing call.
     */
    public static List<List<String>> callHistory = new ArrayList<>();
    public static String notificationBuffer = "";
    public static long callFinishTime = 0L;
    /**
     * Set by this class when an incoming call is answered by a rule or is accepted, rejected or
     * ignored through a notification tap. The CDR handler reads it to tell missed calls from
     * answered ones and then clears it.
     */
    public static boolean callAnswered = false;
    /**
     * Set when a call rings, is set up or is started, and cleared when it finishes. Several
     * notification and close-call checks read it as "a call is in progress".
     */
    public static boolean callEnded = false;
    /**
     * True from Speaking until the call finishes.
     */
    public static boolean callSpeaking = false;
    /**
     * Set to true on Speaking and to false on Ringing, CallSetup and Starting call.
     */
    public static boolean ringing = false;
    public static boolean modeFlag = false;
    public static String dialString = "";
    /**
     * Set to 1 when a Finished status arrives.
     */
    public static int callFinishedState = 0;
    /**
     * Set when the user taps accept, reject or ignore on a notification before the call is parsed.
     * The next incoming Ringing or CallSetup acts on it and clears all three flags.
     */
    public static boolean acceptFromNotification = false;
    public static boolean rejectFromNotification = false;
    public static boolean ignoreFromNotification = false;
    /**
     * Set when a call is logged or a presence status changes.
     */
    private static boolean callLogAdded = false;
    /**
     * Set by a NEWUSER notification. onTimerCycle then handles the presence request built from
     * lastDialed and the related fields, and clears the flag.
     */
    private static boolean bindingDone = false;
    /**
     * Number field of the last NEWUSER notification.
     */
    private static String lastDialed = "";
    private static String lastUserAgent = "";
    private static String lastStatus = "";
    public int retryAttempts = 0;
    public boolean hangupDone = false;
    public boolean callCleared = false;
    public int speakingCount = 0;
    public boolean speakingConfirmed = false;
    /**
     * Set once presence and BLF have been started after a registered status. It is reset at each
     * stack start so they start again for the new stack.
     */
    private boolean bindingActive = false;
    /**
     * Duration field of the last accepted CDR, in ms as the stack sent it.
     */
    public String lastCdrDuration = "";
    /**
     * Field 10 of the last accepted CDR. A CDR with the same key within 3000 ms is dropped.
     */
    public String lastCdrKey = "";
    /**
     * While above 0 it counts up each tick; once past 20 it goes back to 0 and a settings save is
     * requested. The first-start save also sets it to 0.
     */
    public static int callState = 0;
    /**
     * registerAccounts does nothing while this is 0 or less and there are fewer than two accounts.
     * It is set to 0 after each pass.
     */
    public static int lastStatusCode = -1;
    public static boolean activeFlagL = false;
    public static boolean activeFlagP = false;
    public static boolean activeFlagV = false;
    /**
     * computeCallState returns 1 (active) while this time is less than the given window old.
     */
    static long lastCheckTime = 0;
    public static boolean statusFlag;
    public static String serverName = "";
    /**
     * Set at stack start when the splash_screen_uri resource is longer than 6 characters. Together
     * with autoRegister it makes onTimerCycle queue the splash screen download.
     */
    public static boolean dozeMode = false;
    /**
     * Set when a logged call lasted more than 10 s. From then on addToCallLog records contact
     * usage for each logged call until startSipStack clears it.
     */
    public static boolean busy2=false;
    /**
     * ID of the thread that ran onCreate or the last startSipStack, or -100 after onDestroy.
     */
    public static long mainThreadId = -100;
    private static int notifyId = 0;
    /**
     * Time of the last restart made by handleTrimMemory, which restarts at most once per 10
     * minutes.
     */
    static long lastNetChange = 0;
    /**
     * Counts ticks between call log requests to the PBX API: one request at 0, then one every 1201
     * ticks.
     */
    private int ipkomCallLogTicks = 0;
    public static boolean statusFlagC;
    public static boolean callStateE;
    public static String callList = "";
    /**
     * Name logged for a call whose line has no display name.
     */
    public static String fallbackName = "";
    /**
     * Set when the call log changes, so the search index gets rebuilt.
     */
    public static boolean searchRecalcNeeded = false;
    public static boolean autoStart = true;
    /**
     * Asks the next onStartCommand to run the service in the foreground. restartInForegroundMode
     * sets it, and it is cleared once served.
     */
    public static boolean foregroundPending = false;
    /**
     * When set at call log time and androidVoiceRecording is off, addToCallLog sends
     * sipStack.sendRequest(0, 0, "") and clears it.
     */
    public static boolean fgStarted = false;
    public int counter = 0;
    public boolean stateFlag = false;
    public String statusText = "";
    public boolean sipRestarted = true;
    public long sipRestartTime = 0L;
    /**
     * When set, addToCallLog restarts the service in the foreground and clears it.
     */
    public boolean restartAfterCall = false;
    /**
     * Set when removeFromForeground falls back to a foreground start.
     */
    boolean foregroundFallback = false;
    public static boolean settingsVisible;
    public static boolean messagesListVisible;
    public static boolean reloadOutbands;
    public static boolean contactChooseVisible;
    public static boolean callActivityVisible;
    public static boolean contactsVisible;
    public static boolean buddyChooseVisible;
    public static boolean groupsVisible;
    public static boolean dialpadVisible;
    public static boolean messagesViewerVisible;
    public static boolean userLoginVisible;
    public static boolean chatInboxListVisible;
    public static boolean callViewerVisible;
    public static boolean callLogListVisible;
    // Set by the screens that have no flag above while they are shown. anyFlagSet reads them;
    // aboutActivityRunning is for the about tab.
    public static boolean accountsActive;
    public static boolean addEditContactVisible;
    public static boolean activityVisible;
    public static boolean guiVisible;
    public static boolean speedDialVisible;
    public static boolean startPageVisible;
    public static boolean settingsScreenVisible;
    public static boolean aboutActivityRunning;
    public static List<List<String>> contactsList = new ArrayList<List<String>>();
    public static String lastNumber = "";
    public static boolean callRecording = false;
    public static boolean callLogLoaded = false;
    /**
     * Set when local contacts change. On its next 4-tick check onTimerCycle saves
     * localcontacts.dat if a list exists, and clears the flag.
     */
    public static boolean localContactsChanged = false;
    /**
     * When set, onTimerCycle clears it and hides the chat notification.
     */
    public static boolean contactsChanged = false;
    /**
     * While set, onTimerCycle waits 21 ticks and then posts the phone notification if a call is in
     * progress and no screen flag is set.
     */
    public static boolean isStatusPending = false;
    /**
     * While false, onTimerCycle runs TabAct's shortcut action on every 6th tick.
     */
    public static boolean bgStarted = false;
    /** The unknown caller offered for saving to the contacts, and whether that offer is shown. */
    public static String saveOfferNumber = "";
    public static boolean saveOfferShowing = false;
    public static boolean saveOfferDismissed = false;
    /** The contacts tab was opened to pick a contact; the target names what for ("transfer", "newcall", ...). */
    public static boolean contactPickMode = false;
    public static String contactPickTarget = "";
    /** Comma separated numbers the call log list is limited to. */
    public static String numberFilter = "";
    public static boolean callScreenStarted = false;
    /** Encryption level the screens show: 0 none, 1 and above 1 the call screen's two icons. */
    public static int avatarMode = 0;
    public static boolean smsListening = false;
    // The call screen sends each to the stack and then flips it; an ignored call resets all four.
    public boolean holdReleased = true;
    public boolean muteOff = true;
    public boolean speakerOff = true;
    public boolean bluetoothOff = true;
    /**
     * Asks for the phone list and an open contact details screen to be refreshed. onTimerCycle
     * does this on the 15th tick and clears the flag.
     */
    static boolean refreshPending = false;
    private static int refreshTicks = 0;
    /**
     * -1 until the first-start state is read. 1 means the first-start save is still due; 0 means
     * it is done or not needed.
     */
    private static int firstStartState = -1;
    /**
     * Last value written to the canwakeup preference, -1 before the first write. The preference is
     * written only when the value changes.
     */
    static int canWakeupState = -1;
    private int creditCheckTicks = 0;
    /**
     * On API 26 and up, when set, the first-startup check may take the service out of the
     * foreground; when clear, a low battery can restart the service in the foreground.
     */
    static boolean bootRegistered = false;
    /**
     * Time of the last automatic stack restart made by onTimerCycle, or 0 before any.
     */
    private long lastRestartTime = 0;
    /**
     * Counts ticks between PBX API login attempts while authentication is pending: one attempt at
     * 0, then one every 601 ticks.
     */
    private int ipkomAuthTicks = 0;

    /**
     * Returns the package name plus ".frg" for the foreground channel or ".gen" for the general
     * one, then "." and channelSuffix when the suffix is not empty. With suffix "1", the package
     * "pkg.app" gives "pkg.app.gen.1". A package name shorter than 2 characters is replaced by
     * "com.invalid", and an exception gives "softphone.frg" or "softphone.gen".
     */
    public static String getNotificationChannelId(boolean isForeground) {
        String concat;
        try {
            concat = MyApplication.getContext().getPackageName();
            if (concat == null || concat.length() < 2) {
                CommonGui.getInstance().log(2, "ERROR, phoneservice GetNotChannelId invalid package name 1");
                concat = "com.invalid";
            }
            if (isForeground) {
                concat = concat + ".frg";
            } else {
                concat = concat + ".gen";
            }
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

    /**
     * Creates the foreground or the general notification channel on API 26 and up; older systems
     * do nothing. An importance outside -1000 and 0 to 5 becomes 5. Creating a channel whose ID
     * already exists does not change that channel's importance, so these settings take effect when
     * the ID is created.
     */
    @TargetApi(26)
    public static void createNotificationChannel3(int importance, boolean isForeground) {
        if (!(importance == -1000 || importance == 0 || importance == 2 || importance == 3 || importance == 1 || importance == 5 || importance == 4)){
            importance = 5;
        }
        try {
            if (CommonGui.getSdkVersion() >= 26) {
                CharSequence notChannelName = getNotChannelName(isForeground);
                String notChannelDescription = notChannelName.toString();
                String notificationChannelId = getNotificationChannelId(isForeground);
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notChannelName, importance);
                notificationChannel.setDescription(notChannelDescription);
                notificationChannel.setImportance(importance);
                // Importance 5 adds lights and vibration: wait 0 ms, vibrate 1000 ms, pause 500
                // ms, vibrate 1000 ms.
                if (importance == 5) {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(-65536);
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(true);
                }
                // Importance 2, which the foreground channel uses, has its sound removed.
                if (importance == 2) {
                    notificationChannel.setSound(null, null);
                }
                MyApplication.getContext().getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            }
        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "phoneservice CreateNotificationChannel", th);
        }
    }

	/**
	 * Posts the missed chat or SMS notification under one fixed ID, replacing the one already
	 * showing. The first message shows its sender and text; later messages, while it is showing,
	 * turn it into "N new messages" and make it open the inbox. cstate records the last step
	 * reached for the error log. After more than 20 failed calls the method returns at once.
	 */
	@SuppressLint("NewApi")
	private void putChatNotifications(String action,String tofrom,String message)
	{
		String thistofrom=tofrom;
		int cstate=0;
        try
        {
        	if(chatNotifyErrors>20) return;
        	
        	// The setting "0" turns chat notifications off.
        	if(SettingsCache.displayNotification.equals("0")) return;

            CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications called");
            cstate=1;
            // The general channel must exist before a notification is posted to it on API 26 and
            // up.
            createNotificationChannel3(5, false); // activate chat notification group
            if (largeIcon== null) largeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.icon);
            cstate=2;

            String date;
	        date=CommonGui.timestampToDate(CommonGui.getCurrentTimeMillis());
	        cstate=3;
	        String contactnames=Call.getContactNameFromNumber(tofrom,true);
	        cstate=4;

	        NotificationManager nm;
            
           	nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
           	// The earlier chat notification is cancelled before the new one is posted under the
           	// same ID.
           	if (nm!=null) nm.cancel(23784985);
            String ticker="";
            String lstrmessage="";
            String lstrid="";
            cstate=6;
            String thisaction;
            // An empty action means a chat message and "sms" picks the SMS texts. Any other action
            // leaves the ticker and the message text empty.
            if(action.length()<=0) thisaction="chat"; else thisaction=action;
            if(chatNotifyCount>1) { lstrid=""; }
	        else
	        {	
	        	if(contactnames==null) contactnames="";
	        	if(tofrom==null) thistofrom="";
	            if(contactnames.length()>0) lstrid = contactnames;
	            // The sender text is the contact name followed by the number when they differ.
	            // Name "Ann" with number "123" gives "Ann, 123", and a number with no contact
	            // gives just "123".
	            if(thistofrom.length()>0 && !thistofrom.equalsIgnoreCase(contactnames)) { if (lstrid.length()>0) lstrid+=", "; lstrid+=thistofrom; }
	        }
            if (thisaction.equalsIgnoreCase("chat"))
            {
            	cstate=7;
                ticker=getString(R.string.notification_missed_chat);
                lstrmessage=getString(R.string.notification_missed_chat_text);
            }
            else if (thisaction.trim().equalsIgnoreCase("sms"))
            {
            	cstate=8;
                ticker=getString(R.string.notification_missed_sms);
                lstrmessage=getString(R.string.notification_missed_sms_text);
            }

            String contenttext="";
            String title;
            // With a notification already showing, the count goes up first, so the second message
            // gives "2" plus the new-messages text and no content text.
            if(chatNotifyShown)
            {
            	cstate=9;
                chatNotifyCount++;
                title=chatNotifyCount+" "+getString(R.string.notification_missed_new_messages);
            }
            else
            {
                title=lstrmessage+" "+lstrid;
                contenttext=message;
            }

            cstate=10;
            long when = CommonGui.getCurrentTimeMillis();
            CommonGui.getInstance().saveParameter("hasmissedchatnot","true");
            cstate=11;

            Intent intent;
            // A single message opens that conversation in Chat; more than one opens ChatInboxList.
            if(chatNotifyCount<=1)
            {
            	cstate=20;
                intent=new Intent(this, Chat.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("action", thisaction);
                intent.putExtra("tofrom", thistofrom);
                intent.putExtra("tofromname", Call.getContactNameFromNumber(thistofrom,true));
                intent.putExtra("message", "");
            }
            else
            {
            	cstate=22;
                intent=new Intent(this, ChatInboxList.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }
            cstate=23;
            // Request code 1 with FLAG_UPDATE_CURRENT makes each new notification update the
            // extras of the same pending intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification not;
            // API 16 and up use NotificationCompat on the general channel. API 11 to 15 use
            // Notification.Builder with the sender as text, and older systems fill the
            // chat_notification layout.
            if(CommonGui.getSdkVersion()>=16)
            {
                    CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 16");
            	cstate=24;
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,getNotificationChannelId(false));
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(contenttext);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setChannelId(getNotificationChannelId(false));
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setSmallIcon(R.drawable.icon_not_missed_chat);
                    notificationBuilder.setLargeIcon(largeIcon);
                    notificationBuilder.setContentIntent(contentIntent);
                    notificationBuilder.setPriority(1);
                    not = notificationBuilder.build();
                    cstate=25;

             }
            else if (CommonGui.getSdkVersion()>=11)
            {
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 11");
            	cstate=26;
	            Notification.Builder builder = new Notification.Builder(this)
	            	.setContentTitle(title)
	            	.setContentText(lstrid)
	            	.setTicker(ticker)
			        .setSmallIcon(R.drawable.icon_not_missed_chat)
			        .setLargeIcon(largeIcon)
	            	.setContentIntent(contentIntent);
	            not=builder.getNotification();
            	cstate=27;
        	}
        	else
        	{
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel old");
            	cstate=28;
                not = new Notification(R.drawable.icon_not_missed_chat, ticker , when);
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.chat_notification);
                contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_chat);
                contentView.setTextViewText(R.id.text, title);
                contentView.setTextViewText(R.id.contact_info, lstrid);
                contentView.setTextViewText(R.id.date, date);
                not.contentView=contentView;
                cstate=29;
                not.contentIntent=contentIntent;
                cstate=30;
        	}
            // All three builds get auto-cancel, the lights flag and a red LED blinking 300 ms on
            // and 1500 ms off.
            not.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            not.ledARGB = Color.RED;
            not.ledOnMS = 300;
            not.ledOffMS = 1500;

            cstate=31;
            nm.notify (23784985, not);

			cstate=32;
            // The phone status notification is removed while a chat notification is showing.
            hidePhoneNotifications();

        	chatNotifyShown=true;
        }
        catch (Throwable error)
        {  
        	chatNotifyErrors++;
        	CommonGui.getInstance().logError(3, "phoneservice PutChatNotifications ("+Integer.toString(cstate)+")", error);
		}
	}

    /** Our presence to a peer (status "1" while in DND), or with no peer to all who watch it; the engine publishes it. */
    public void sendPresence(String peer, String status, String note, long since, int line)
    {
        CommonGui.getInstance().log(2, "EVENT, phoneservice SendPresence to "+peer+": "+status+" "+note);
        // Nothing is sent when there is no stack or the stack has no engine.
        if (sipStack != null && sipStack.engine != null) sipStack.engine.sendPresence(peer, status, note);
    }

    /**
     * Accepts a peer's presence request. It asks the stack about the ID, then saves the peer as a
     * new contact when savetocontacts is above 0, the name differs from the ID and no contact has
     * that number. A missing service, stack, engine or TabAct is logged and ends the method.
     */
    public static void acceptPresenceRequest(String id,String name,String nietherid,String forwardnumber)
    {
		try
		{
            if(instance==null)
			{
				CommonGui.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance is NULL");
				return;
			}
            if(instance.sipStack==null)
			{
				CommonGui.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack is NULL");
				return;
			}
            if (instance.sipStack.engine==null)
			{
				CommonGui.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack.phone is NULL");
				return;
			}
            instance.sipStack.isActiveCall(id);

			if(CommonGui.getInstance().getIntParameter("savetocontacts",0)>0 && !name.equals(id))
        	{
				String found = Call.getContactNameFromNumber(id,false);
				if(found==null||found.length()<=0)
				{
					CommonGui.getInstance().log(4, "EVENT, Create new contact on NEWUSER event: "+id+"; name: "+name);
		            if (TabAct.instance == null)
			        {
			        	CommonGui.getInstance().log(2, "ERROR,PresenceRequest save contact TabAct instance is NULL");
			        	return;
			        }
		            // The new contact is saved through TabAct, so the main screen must exist.
		            TabAct.instance.saveNewContact(id, name, nietherid,forwardnumber);
				}
        	}
		}
    	catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice AcceptPresenceRequest", error);}
    }

    // Applies the ';' separated "prefix,replacement" rules of the filter parameter to the number
    public static String applyFilterRules(String number)
    {
    	// Returns the number unchanged when it belongs to a favourite contact (unless
    	// exclude_favorites is "0") or when anything throws. Otherwise the filter rules run first
    	// and the outgoing rewrite rules second.
    	try
    	{
    		String rules=getFilterParameter();
    		if(rules==null) rules="";
    		String result=number;
    		// exclude_favorites (on unless "0"): a favourite's number is not touched
    		String contact=Call.getContactIdFromNumber(number);
    		if(!CommonGui.getParameter("exclude_favorites").equals("0") && contact!=null && contact.length()>0 && CommonGui.isContactFavorite(contact)) return number;
    		while(rules.length()>0)
    		{
    			// A ';' at position 0 does not count as a separator here: the whole rest becomes
    			// one entry, which is applied only if it holds exactly one comma.
    			int pos=rules.indexOf(";");
    			String entry;
    			if(pos>0)
    			{
    				entry=rules.substring(0,pos).trim();
    				pos++;
    				rules=rules.substring(pos);
    			}
    			else
    			{
    				entry=rules.trim();
    				rules="";
    			}
    			// An entry needs exactly one comma; "0,+,x" has two and is skipped.
    			if(entry.length()>0 && entry.indexOf(",")>=0 && entry.indexOf(",")==entry.lastIndexOf(","))
    			{
    				String prefix=entry.substring(0,entry.indexOf(",")).trim();
    				String replacement=entry.substring(entry.indexOf(",")+1).trim();
    				// Rules apply in order, and each one sees the result of the ones before it.
    				// For example, "00,+;+36,06" turns "0036…" into "+36…" and then into "06…".
    				if(prefix!=null && replacement!=null && result.indexOf(prefix)==0) result=replacement+result.substring(prefix.length());
    			}
    		}
    		// then the outgoing rules of RewriteRules (numrewriterulesadv): type, match, minimum length, action, stop
    		for(List<String> r : CommonGui.readRewriteRules())
    		{
    			// Rule columns: 1 type, 2 apply mode, 3 match text, 4 minimum length, 5 action, 6
    			// find text, 7 replacement, 8 stop flag. Rules of type 1 or 11 are skipped here.
    			int type=CommonGui.parseIntOrDefault(r.get(1),0), action=CommonGui.parseIntOrDefault(r.get(5),0);
    			String from=r.get(6), to=r.get(7);
    			if(type==1 || type==11 || !ruleMatches(r,result)) continue;
    			int at=result.indexOf(from);
    			// Actions: 0 replaces the first occurrence of column 6 with column 7, 1 replaces
    			// the whole number with column 7, 2 removes every occurrence of column 7, 3 puts
    			// column 7 in front and 4 appends it. With action 0, find "00" and replacement
    			// "+", "0036 1" becomes "+36 1".
    			if(action==0 && at>=0) result=result.substring(0,at)+to+result.substring(at+from.length());
    			else if(action==1) result=to;
    			else if(action==2) result=result.replace(to,"");
    			else if(action==3) result=to+result;
    			else if(action==4) result=result+to;
    			// A matching rule whose stop flag is "1" ends the rule list.
    			if(r.get(8).equals("1")) break;
    		}
    		if(result!=null) return result;
    	}
    	catch (Throwable error) {CommonGui.getInstance().logError(3, "phoneservice GetParameter", error);}
    	return number;
    }

    // A rule's minimum length and its apply mode (all, begins, ends, contains, matches, not contains, not begins) against the number
    static boolean ruleMatches(List<String> r, String number)
    {
    	// Apply modes 0 to 6 mean: all, starts with, ends with, contains, whole-string regular
    	// expression match, does not contain, does not start with. With mode 1, match "06" and
    	// minimum length 8, "0612345678" matches, while "0612" already fails on length. Unknown
    	// modes do not match.
    	int apply=CommonGui.parseIntOrDefault(r.get(2),0);
    	String m=r.get(3);
    	if(number.length()<CommonGui.parseIntOrDefault(r.get(4),0)) return false;
    	return apply==0 || apply==1 && number.startsWith(m) || apply==2 && number.endsWith(m) || apply==3 && number.contains(m) || apply==4 && number.matches(m) || apply==5 && !number.contains(m) || apply==6 && !number.startsWith(m);
    }

    // The action (10 auto answer, 11 auto ignore, 12 forward, 13 reject) of the first incoming rule of RewriteRules that matches the caller, else -1
    static int incomingRuleAction(String number)
    {
    	// Returns the action of the first rule whose type is neither 0 nor 10, whose action is 10
    	// or more, and which ruleMatches the number. Returns -1 when no rule qualifies.
    	for(List<String> r : CommonGui.readRewriteRules())
    	{
    		int type=CommonGui.parseIntOrDefault(r.get(1),0), action=CommonGui.parseIntOrDefault(r.get(5),0);
    		if(type!=0 && type!=10 && action>=10 && ruleMatches(r,number)) return action;
    	}
    	return -1;
    }

    /**
     * Handles an incoming chat text. A presence tag updates the presence map and ends the method.
     * Otherwise messages from blocked numbers are dropped. With textMessaging other than 0 or 1
     * the message is shown at once, or held in PendingChat while Chat.shouldDelay asks for a
     * delay.
     */
    private void onChatReceived(String from, String text)
    {
    	try
    	{
    		// presence updates arrive as chat messages tagged with [PRESENCE,user,status
    		int pos=text.indexOf("[PRESENCE,");
    		// "[PRESENCE,bob,online,away" stores the status "online" for "bob". A tag with no
    		// comma after the user stores nothing but still ends the method.
    		if(pos>=0)
    		{
    			pos+=10;
    			String presence=text.substring(pos);
    			int comma=presence.indexOf(",");
    			if(comma>0)
    			{
    				String user=presence.substring(0,comma).trim();
    				String rest=presence.substring(comma+1).trim();
    				int comma2=rest.indexOf(",");
    				String status=(comma2>0 ? rest.substring(0,comma2) : rest).trim();
    				CommonGui.getInstance().savePresence(user,status);
    			}
    			return;
    		}
    		// A received message cancels the pending err_waiting_msg error.
    		lastMessageTime=0L;
    		String number=CommonGui.normalizeNumber(from);
    		if(number!=null && number.length()>0 && CommonGui.getInstance().isContactBlocked(number))
    		{
    			CommonGui.getInstance().log(4, "EVENT, chat message dropped because blocked contact: ".concat(String.valueOf(from)));
    			return;
    		}
    		if(text==null)
    		{
    			CommonGui.getInstance().log(4, "ERROR, OnChatReceived message text is NULL");
    			return;
    		}
    		if(SettingsCache.textMessaging!=0 && SettingsCache.textMessaging!=1)
    		{
    			// wakeup delivers the held message later. Only one message is held, so a second
    			// held message replaces the first.
    			if(Chat.shouldDelay(text))
    			{
    				PendingChat.from=from;
    				PendingChat.message=text;
    				PendingChat.waiting=true;
    				return;
    			}
    			handleChatReceived(from, text);
    			return;
    		}
    		CommonGui.getInstance().log(4, "ERROR, OnChatReceived message dropped because chat is disabled by user(textmessaging = "+Integer.toString(SettingsCache.textMessaging)+")");
    	}
    	catch (Throwable error) {CommonGui.getInstance().logError(3, "phoneservice OnChatReceived", error);}
    }

    /**
     * Reads the push status from the stack when push is enabled and either no status has been read
     * yet or the call is forced, then stores isfcmworking. Status 23 stores "false" and any other
     * status stores "true".
     */
    private void checkFcmIsWorking(boolean forced)
    {
    	try
    	{
    		if(CommonGui.getInstance().isPushEnabled() && (fcmStatus<0 || forced))
    		{
    			if(sipStack==null)
    			{
    				CommonGui.getInstance().log(2, "ERROR, CheckFcmIsWorking sipStack is NULL");
    				return;
    			}
    			fcmStatus=sipStack.getPushNotificationsEx();
    			if(fcmStatus==23)
    			{
    				CommonGui.getInstance().saveParameter("isfcmworking","false");
    				CommonGui.getInstance().log(2, "ERROR, API_GetPushNotificationsEx fcm returned 23, it is NOT working so enable background service (forced="+Boolean.toString(forced)+")");
    				if(PhoneCore.fcmRequired && forced)
    				{
    					CommonGui.getInstance().log(2, "WARNING, API_GetPushNotificationsEx fcm returned 23, NOT working");
    					return;
    				}
    			}
    			else
    			{
    				CommonGui.getInstance().saveParameter("isfcmworking","true");
    				CommonGui.getInstance().log(2, "EVENT, API_GetPushNotificationsEx returned: "+Integer.toString(fcmStatus)+", and it is working well (forced="+Boolean.toString(forced)+")");
    			}
    		}
    	}
    	catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice CheckFcmIsWorking", error);}
    }

    /**
     * The channel name is the app name plus the foreground or general channel label, trimmed. A
     * result shorter than 2 characters becomes "Softphone", and an exception gives "SoftPhone".
     */
    private static String getNotChannelName(boolean forcheckfcm)
    {
		try
		{
			String ret="";
			if(SettingsCache.appName!=null && SettingsCache.appName.length()>0) ret=SettingsCache.appName+" ";
			String addition;
			if(forcheckfcm) addition=MyApplication.getContext().getResources().getString(R.string.not_channel_name_foreground); else addition=MyApplication.getContext().getResources().getString(R.string.not_channel_name);
			if(addition != null && addition.length()>0) ret+=addition;
			ret = ret.trim();
			if(ret.length()<2) ret="Softphone"; //make sure there is something added to make this channel visible
			return ret;
		}
    	catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice GetNotChannelName", error);}
    	return "SoftPhone";
    }

    /**
     * Creates the foreground channel at importance 2, which has no sound, and logs which caller
     * asked for it.
     */
    private static void createNotificationChannelFrom(String pos)
    {
		 CommonGui.getInstance().log(2, "CreateNotificationChannel exec from: "+pos);
		 createNotificationChannel3(2,true);
    }

    /**
     * True when any screen or call flag is set or the native call screen is visible. The timer
     * code reads false as "no user activity" when deciding whether the service may exit.
     */
    public static boolean anyFlagSet()
    {
    	if(activeFlagJ||activeFlagK||chatVisible||activeFlagM||activeFlagN||activeFlagO||paused||activeFlagQ||tabActVisible||activeFlagW||activeFlagX||activeFlagE||activeFlagR||activeFlagY||callActive||activeFlagZ||callStateC||PhoneCore.nativeCallVisible||callStateF||backgroundMode||callStateH||callStateI||activeFlagT||activeFlagS) return true;
    	// The flags the screens set while they are shown.
    	if(callActivityVisible||contactDetailsVisible||callLogDetailsVisible||chatInboxListVisible||settingsVisible||callLogListVisible||accountsActive||addEditContactVisible||activityVisible||guiVisible||speedDialVisible||startPageVisible||settingsScreenVisible) return true;
    	return false;
    }

    /**
     * Translates a GUI string for the configured language through getSipSettings().translate;
     * languages not listed, such as "en", return the text unchanged. One trailing '.' is removed
     * before the lookup and not added back, so "Registered." in German looks up "Registered" with
     * index 4.
     */
    public static String translateGui(String str)
    {
        try
        {
        	if(str==null||str.length()<=0) return str;
            int lang=0;
            String lng=SettingsCache.language;
            if (lng.equals("hu")) lang=2;
            else if (lng.equals("jp")) lang=9;
            else if (lng.equals("de")) lang=4;
            else if (lng.equals("fr")) lang=10;
            else if (lng.equals("ro")) lang=3;
            else if (lng.equals("ru")) lang=1;
            else if (lng.equals("it")) lang=5;
            else if (lng.equals("es")) lang=6;
            else if (lng.equals("tr")) lang=7;
            else if (lng.equals("pt")) lang=8;
            if(lang<=0) return str;
            if(str.lastIndexOf(".")==str.length()-1) return getSipSettings().translate(str.substring(0,str.length()-1),lang);
            return getSipSettings().translate(str,lang);
        }
        catch (Throwable error) { CommonGui.getInstance().logError(4, "phoneservice TranslateGUI",error); return str; }
    }

    /**
     * Returns false only when PhoneCore reports interactive state 0. An error counts as the screen
     * being on.
     */
    @SuppressLint("NewApi")
	public static boolean isScreenOn()
    {
        try
        {
        	if (getSipSettings().getInteractiveState()==0) return false; else return true;
        }
        catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice IsScreenOn",error); return true; }
	}

    /**
     * Parses one notification line from the SIP stack and applies it. First, sections look
     * anywhere in the text for SERVERCONTACTS, BLF, ANSWER, CHATCOMPOSING, CHATREPORT, NEWUSER and
     * PRESENCE. Then the type and call state fields are split off and drive the CDR, STATUS and
     * CHAT handling and the status fields onTimerCycle displays. Most sections have their own
     * catch so a failure does not stop the others. step records the last stage reached for the
     * error log.
     */
    private void processNotifications(String notification) {
        if (notification == null) {
            return;
        }

        try {
            try {
                if (notification.length() <= 0) {
                    return;
                }

                // Stack lines may carry a "WPNOTIFICATION," marker and end with ",NEOL \r\n"; both
                // are removed.
                if (notification.indexOf("WPNOTIFICATION,") >= 0) {
                    notification = notification.replace("WPNOTIFICATION,", "").trim();
                }
                if (notification.indexOf(",NEOL \r\n") > 0) {
                    notification = notification.substring(0, notification.indexOf(",NEOL \r\n"));
                }
                // From here on callStatusText2 is consumed in place, while fullMessage keeps the
                // whole line for the splits that need the original field positions.
                this.callStatusText2 = notification.trim();
                // While the stack loads, "Connecting..." is logged as status unless the register
                // parameter is "0" or getSipSettings().isRegistered() is true.
                if (callStatusText2.indexOf("Loading application") >= 0) {
                    if (!CommonGui.getInstance().getParameter("register").equals("0") && !getSipSettings().isRegistered()) {
                        CommonGui.getInstance().log(1, "STATUS,-1,Connecting...");
                    }
                }

                // A SERVERCONTACTS line containing "error" ends processing of the whole
                // notification; other SERVERCONTACTS lines update the presence user list.
                if (callStatusText2.indexOf("SERVERCONTACTS") >= 0) {
                    if (callStatusText2.toLowerCase().indexOf("error") >= 0) {
                        CommonGui.getInstance().log(2, "ERROR, phoneservice: " + callStatusText2);
                        return;
                    }
                    CommonGui.getInstance().processPresenceUserlist(callStatusText2, "servercontacts");
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications servercontacts", e);
            }

            String fullMessage = notification;

            // last reached stage, written to the log when a step fails
            int step = 0;

            // BLF notifications
            try {
                // BLF lines update the busy lamp list in the same way, and one containing "error"
                // ends processing.
                if (this.callStatusText2.indexOf("BLF,") >= 0) {
                    if (this.callStatusText2.toLowerCase().indexOf("error") >= 0) {
                        CommonGui.getInstance().log(2, "ERROR, phoneservice: " + this.callStatusText2);
                        return;
                    }
                    CommonGui.getInstance().blfProcessUserlist(this.callStatusText2, "blfnotification");
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications BLF", e);
            }


            // ANSWER
            try {
                // ANSWER must appear within the first 30 characters, so text that mentions it
                // further on is not treated as a response. The payload is a result followed by the
                // request it answers.
                if (this.callStatusText2.indexOf("ANSWER") >= 0 && this.callStatusText2.indexOf("ANSWER") < 30) {
                    CommonGui.getInstance().log(4, "EVENT, answer received: " + this.callStatusText2);
                    step = 1;
                    notificationType = "ANSWER";

                    int keyOf = this.callStatusText2.indexOf("ANSWER,");
                    if (keyOf > 0) {
                        this.callStatusText2 = this.callStatusText2.substring(keyOf + 7).trim();
                    }

                    step = 2;
                    keyOf = this.callStatusText2.indexOf("RESULT:");
                    if (keyOf > 0) {
                        this.callStatusText2 = this.callStatusText2.substring(keyOf + 7).trim();
                    }

                    keyOf = this.callStatusText2.indexOf("REQUEST:");
                    if (keyOf > 0) {
                        step = 3;
                        String requestValue = this.callStatusText2.substring(keyOf + 8).trim();
                        step = 4;
                        this.callStatusText2 = this.callStatusText2.substring(0, keyOf).trim();

                        step = 5;
                        if (this.callStatusText2.charAt(this.callStatusText2.length() - 1) == ',') {
                            step = 6;
                            this.callStatusText2 = this.callStatusText2.substring(0, this.callStatusText2.length() - 1);
                        }

                        step = 7;
                        keyOf = requestValue.indexOf(",EOFANSWER");
                        if (keyOf > 0) {
                            step = 8;
                            requestValue = requestValue.substring(0, keyOf).trim();
                        }

                        step = 9;
                        // Example: "ANSWER,RESULT:ok,REQUEST:creditrequest,EOFANSWER" leaves
                        // callStatusText2 as "ok" (trailing comma removed) and the request as
                        // "creditrequest". onTimerCycle later passes each pair to
                        // CommonGui.handleHttpResponse.
                        synchronized (CommonGui.displayText) {
                            // append to the values not consumed yet
                            if (CommonGui.displayText == null) {
                                CommonGui.displayText = "";
                            }
                            if (CommonGui.statusText2 == null) {
                                CommonGui.statusText2 = "";
                            }

                            // Entries not yet read are kept by joining with "#_#", the separator the
                            // reader splits on; "a" then "b" gives "a#_#b". Both strings grow in step, so the nth entry of
                            // displayText pairs with the nth entry of statusText2.
                            if (CommonGui.displayText.length() > 0) {
                                CommonGui.displayText = CommonGui.displayText + "#_#";
                            }
                            if (CommonGui.statusText2.length() > 0) {
                                CommonGui.statusText2 = CommonGui.statusText2 + "#_#";
                            }
                            CommonGui.displayText = CommonGui.displayText + this.callStatusText2;
                            CommonGui.statusText2 = CommonGui.statusText2 + requestValue;
                            step = 40;
                        }
                    } else {
                        step = 3;
                    }
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications req answer (" + Integer.toString(step) + ") ", e);
            }

            // CHATCOMPOSING fields are type, line, user and composing flag. Text containing
            // "error" ends processing, and a line with fewer than four fields is rejected.
            if (this.callStatusText2.indexOf("CHATCOMPOSING") >= 0) {
                if (this.callStatusText2.toLowerCase().indexOf("error") >= 0) {
                    CommonGui.getInstance().log(2, "ERROR, phoneservice CHATCOMPOSING: " + this.callStatusText2);
                    return;
                }
                String[] adat = this.callStatusText2.split(",");
                if (adat == null || adat.length < 4) {
                    CommonGui.getInstance().log(2, "ERROR, phoneservice CHATCOMPOSING_2: " + this.callStatusText2);
                    return;
                }

                String user = "";
                String user2 = "";
                int line = 0;
                if (adat[1] != null && CommonGui.isNumber(adat[1].trim())) {
                    line = CommonGui.parseIntOrDefault(adat[1].trim(), 0);
                }
                if (adat[2] != null) {
                    user = adat[2].trim();
                }

                int composing = 0;
                if (adat[3] != null && CommonGui.isNumber(adat[3].trim())) {
                    composing = CommonGui.parseIntOrDefault(adat[3].trim(), line);
                }
                // A composing flag of 1 shows "user composing..." in the open chat screen and
                // keeps it there as the latest event.
                if (composing == 1 && chatVisible && Chat.instance != null) {  //shows "composing"
                    user2 = user + " " + getResources().getString(R.string.composing) + "...";
                    CommonGui.getInstance().log(3, "EVENT, " + user2);
                    Chat.instance.displayStatus(user2, "EVENT");
                    this.lastEvent = user2;    // and kept there by the timer, as other events are (its next tick overwrote it)
                    this.lastEventType = "EVENT";
                    this.lastErrorCode = -5;
                }
                step = 56;
            }


            // CHATREPORT carries the user (field 2), a chat ID (field 3) and a hash prefix (field
            // 6). The newest message whose MD5 text hash starts with the prefix gets the chat ID
            // in column 4. That happens in the open chat's list when that user's chat is showing,
            // and otherwise in the user's chat file for this account, if the file exists.
            if (this.callStatusText2.indexOf("CHATREPORT") >= 0) {
                String[] adat = this.callStatusText2.split(",");
                if (adat != null && adat.length > 6) {
                    String chatuser = adat[2];
                    String chatid = adat[3];
                    String statusenc = adat[6];
                    // One file per account and user: account "100" and user "bob" give
                    // "chata___100___bob.txt".
                    String filename = "chata___" + accountName2 + "___" + chatuser.trim() + ".txt";
                    if (chatuser != null && chatuser.length() > 0 && chatid != null && chatid.length() > 0 && statusenc != null && statusenc.length() > 0) {
                        String mustsave = statusenc.toLowerCase();
                        String hist;
                        if (chatVisible && Chat.contactNumber != null && Chat.contactNumber.equalsIgnoreCase(chatuser) && Chat.messages != null && Chat.messages.size() > 0) {
                            for (int i = Chat.messages.size() - 1; i >= 0; i--) {
                                hist = Chat.messages.get(i).get(2);
                                if (hist != null && hist.length() > 0) {
                                    hist = CommonGui.getInstance().md5Hash(hist);
                                    hist = hist.toLowerCase();
                                    if (hist.indexOf(mustsave) == 0) {
                                        Chat.messages.get(i).set(4, chatid);
                                        if (chatVisible && Chat.instance != null && Chat.contactNumber != null && Chat.contactNumber.equalsIgnoreCase(chatuser)) {
                                            Chat.instance.refreshList();
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (CommonGui.fileExists(filename)) {
                                List<List<String>> chats = CommonGui.readListFromFile(filename);
                                if (chats != null && chats.size() > 0) {
                                    for (int i = chats.size() - 1; i >= 0; i--) {
                                        hist = chats.get(i).get(2);
                                        if (hist != null && hist.length() > 0) {
                                            hist = CommonGui.getInstance().md5Hash(hist);
                                            hist = hist.toLowerCase();
                                            if (hist.indexOf(mustsave) == 0) {
                                                chats.get(i).set(4, chatid);
                                                CommonGui.writeListToFile(chats, filename);
                                                if (chatVisible && Chat.instance != null && Chat.contactNumber != null && Chat.contactNumber.equalsIgnoreCase(chatuser)) {
                                                    Chat.messages = CommonGui.readListFromFile(filename);
                                                    Chat.instance.refreshList();
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            try {
                // With presence in use, the NEWUSER fields after the type are number, call ID,
                // user agent and status. They are stored for the presence request that
                // onTimerCycle shows.
                if (this.callStatusText2.indexOf("NEWUSER") >= 0 && CommonGui.getInstance().usePresence()) {
                    step = 60;
                    if (this.callStatusText2.toLowerCase().indexOf("error") >= 0) {
                        CommonGui.getInstance().log(2, "ERROR, phoneservice NEWUSER: " + this.callStatusText2);
                        return;
                    }

                    step = 61;
                    String params = "";
                    int aktind = this.callStatusText2.indexOf(",");
                    step = 62;
                    if (aktind > 0) {
                        params = this.callStatusText2.substring(aktind + 1, this.callStatusText2.length()).trim();
                    }

                    step = 63;
                    String[] adat = params.split(",");
                    if (adat == null || adat.length < 2) {
                        CommonGui.getInstance().log(2, "ERROR, phoneservice NEWUSER_2: " + this.callStatusText2);
                        return;
                    }
                    step = 64;
                    String dialedNumber = adat[0];
                    String callid = adat[1];

                    String user_agent = "";
                    if (adat.length > 2) {
                        user_agent = adat[2];
                    }
                    String status = "";
                    if (adat.length > 3) {
                        status = adat[3];
                    }
                    lastDialed = dialedNumber;
                    lastCallId = callid;
                    lastUserAgent = user_agent;
                    lastStatus = status;
                    bindingDone = true;
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications presence NEWUSER (" + Integer.toString(step) + ") ", e);
            }


            try {
                // With presence in use, the PRESENCE fields after the type are user, a status and
                // an optional second status. The third field wins when present, and the value is
                // lower-cased before savePresence.
                if (this.callStatusText2.indexOf("PRESENCE") >= 0 && CommonGui.getInstance().usePresence()) {
                    step = 60;
                    if (this.callStatusText2.toLowerCase().indexOf("error") >= 0) {
                        CommonGui.getInstance().log(2, "ERROR, phoneservice presence: " + this.callStatusText2);
                        return;
                    }

                    step = 61;
                    String notifoptions = "";
                    int aktind = this.callStatusText2.indexOf(",");
                    if (aktind > 0) {
                        step = 62;
                        notifoptions = this.callStatusText2.substring(aktind + 1, this.callStatusText2.length()).trim();
                    }

                    step = 63;
                    String[] pdata = notifoptions.split(",");
                    if (pdata == null || pdata.length < 2) {
                        CommonGui.getInstance().log(2, "ERROR, phoneservice presence_2: " + this.callStatusText2);
                        return;
                    }
                    step = 64;
                    String user = pdata[0];
                    String status = "";
                    if (pdata.length > 2) {
                        status = pdata[2];
                    }
                    if ((status == null || status.length() <= 0) && pdata[1] != null && pdata[1].length() > 0) {
                        status = pdata[1];
                    }
                    status = status.toLowerCase();
                    step = 67;
                    boolean modified = CommonGui.getInstance().savePresence(user, status);
                    step = 68;
                    if (modified) {
                        callLogAdded = true;
                    }
                    step = 71;
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications presence (" + Integer.toString(step) + ") ", e);
            }

            // Resets the type that the ANSWER section may have set, so only the parsed first field
            // counts below. From here on callStatusText2 is consumed field by field. For example,
            // "STATUS,1,Ringing,..." gives type "STATUS"; the line field "1" is then dropped, and
            // callState2 becomes "Ringing" with the rest left in callStatusText2.
            try {
                notificationType = "";
                callState2 = "";
                step = 81;
                // A leading "[...]" tag is removed before the type is split off.
                if (callStatusText2.charAt(0) == '[') {
                    int pos = callStatusText2.indexOf("]");
                    if (pos > 0) {
                        callStatusText2 = callStatusText2.substring(pos + 1, callStatusText2.length()).trim();
                    }
                }

                // status parsing
                step = 82;
                int index = callStatusText2.indexOf(",");
                if (index > 0) {
                    step = 84;
                    notificationType = callStatusText2.substring(0, index).trim();
                    callStatusText2 = callStatusText2.substring(index + 1, callStatusText2.length()).trim();
                } else {
                    step = 85;
                    notificationType = "EVENT";
                }

                step = 86;
                // Types not in this list are logged and the notification is dropped.
                if (!notificationType.equals("STATUS") && !notificationType.equals("CDR") && !notificationType.equals("CHAT") && !notificationType.equals("SUBSCRIBE") && !notificationType.equals("NOTIFY") && !notificationType.equals("EVENT") && !notificationType.equals("ERROR") && !notificationType.equals("WARNING") && !notificationType.equals("POPUP") && !notificationType.equals("CREDIT") && !notificationType.equals("RATING") && !notificationType.equals("MWI") && !notificationType.equals("START") && !notificationType.equals("STOP") && !notificationType.equals("ANSWER") && !notificationType.equals("PRESENCE") && !notificationType.equals("VREC") && !notificationType.equals("SERVERCONTACTS") && !notificationType.equals("NEWUSER") && !notificationType.equals("CHATREPORT") && !notificationType.equals("LINE") && !notificationType.equals("CHATCOMPOSING") && !notificationType.equals("GROUP")) {
                    CommonGui.getInstance().log(5, "WARNING, unknown notification a: " + fullMessage);
                    return;
                }


                // group conference
                step = 87;
                // For a GROUP line without "error", field 2 after the type holds the conference
                // peers, which are shown on the call screen with the conference avatar.
                if (notificationType.equals("GROUP") && callStatusText2.toLowerCase().indexOf("error") < 0) {
                    try {
                        String[] adat = callStatusText2.split(",");
                        if (adat != null && adat.length > 2) {
                            String peerlist = adat[2];
                            if (peerlist != null && peerlist.length() > 0 && isSipStackActive && Call.instance != null) {
                                CommonGui.getInstance().log(2, "EVENT, Group conference update peers to: " + peerlist);
                                if (Call.instance.calledCallerView != null) {
                                    Call.instance.calledCallerView.setText(peerlist);
                                }
                                if (Call.instance.extraInfo1 != null) {
                                    Call.instance.extraInfo1.setText(peerlist);
                                }
                                if (Call.instance.extraInfo2 != null) {
                                    Call.instance.extraInfo2.setText("");
                                    Call.instance.extraInfo2.setVisibility(View.GONE);
                                }
                                if (Call.instance.extraInfo3 != null) {
                                    Call.instance.extraInfo3.setText("");
                                    Call.instance.extraInfo3.setVisibility(View.GONE);
                                }
                                if (Call.instance.avatarView != null) {
                                    if (CommonGui.getInstance().isDarkIconFor(Call.instance)) {
                                        Call.instance.avatarView.setImageResource(R.drawable.default_contact_conf_black);
                                    } else {
                                        Call.instance.avatarView.setImageResource(R.drawable.default_contact_conf_white);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications handle group conference", e);
                    }
                }


                // For VREC, field 3 after the type is the recording file name. It is attached to
                // the newest call log row if that row has no recording yet.
                if (notificationType.equals("VREC")) {
                    String[] adat = callStatusText2.split(",");
                    if (adat != null && adat.length >= 4) {
                        String filename = adat[3];
                        if (filename == null) {
                            filename = "";
                        }
                        filename = filename.trim();
                        CommonGui.getInstance().log(2, "EVENT, ProcessNotifications received call recording filename: " + filename);
                        if (callHistory != null && callHistory.size() > 0 && filename.length() > 0 && callHistory.get(0).get(5).length() <= 0) {
                            callHistory.get(0).set(5, filename);
                            callLogChanged = true;
                        }
                    } else {
                        CommonGui.getInstance().log(2, "ERROR, ProcessNotifications invalid call recording notification: " + callStatusText2);
                    }
                }

                // When PhoneCore.brandId is 59, "12.50 Balance Currency=EUR" is reduced to "12.50 EUR"; text
                // without a space is kept as is. The result always gets a leading space, giving "
                // 12.50 EUR".
                if (notificationType.equals("CREDIT")) {
                    step = 88;
                    creditUpdated = true;
                    String res = callStatusText2;
                    if (PhoneCore.brandId == 59) {
                        if (res == null) {
                            res = "";
                        }
                        res = res.trim();
                        index = res.indexOf(" ");
                        if (index > 0) {
                            String amount = res.substring(0, index).trim();
                            String cur = "";
                            index = res.indexOf("Currency=");
                            if (index > 0) {
                                cur = res.substring(index + 9);
                                if (cur == null) {
                                    cur = "";
                                }
                                cur = cur.trim();
                                if (cur.length() > 0) {
                                    cur = " " + cur;
                                }
                            }

                            if (amount != null && amount.length() > 0) {
                                res = amount + cur;
                            }
                        }
                    }
                    res = " " + res;
                    callStatusText = res;
                } else if (notificationType.equals("RATING")) {
                    // "0.05" is shown as " (0.05)" next to the dialled number.
                    if (PhoneFragment.instance != null) PhoneFragment.instance.rateText.setText(" (" + callStatusText2.trim() + ")");
                } else if (notificationType.equals("MWI")) {
                }

                step = 89;
                // Drops the line field, so the next field is the call state.
                index = callStatusText2.indexOf(",");
                if (index > 0) {
                    callStatusText2 = callStatusText2.substring(index + 1, callStatusText2.length()).trim();
                }


                // call status parsing
                step = 90;
                index = callStatusText2.indexOf(",");
                if (index > 0) {
                    step = 91;
                    callState2 = callStatusText2.substring(0, index).trim();
                    callStatusText2 = callStatusText2.substring(index + 1, callStatusText2.length()).trim();
                } else {
                    callState2 = callStatusText2;
                }

                step = 92;
                // A parenthesised tail is removed: "Speaking (00:12)" becomes "Speaking".
                index = callState2.indexOf("(");
                if (index > 0) {
                    step = 93;
                    callState2 = callState2.substring(0, index).trim();
                }

                step = 94;
                // Either part being empty stops the method. "STATUS,1,Registered" still passes:
                // with no further comma, callState2 and callStatusText2 both hold "Registered".
                if (callState2.length() <= 0) {
                    CommonGui.getInstance().log(5, "WARNING, unknown notification b: " + fullMessage);
                    return;
                }

                if (callStatusText2.length() <= 0) {
                    CommonGui.getInstance().log(5, "WARNING, unknown notification c: " + fullMessage);
                    return;
                }
                step = 95;
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications more processing (" + Integer.toString(step) + ") ", e);
            }


            try {
                try {
                    // cdr handling
                    if (notificationType.equals("CDR")) {
                        // The CDR fields are read from the full line: 1 line, 2 peer, 3 caller, 4
                        // callee, 6 compared with "0", 7 duration in ms, 9 a text that is logged
                        // and 10 the duplicate key.
                        step = 110;
                        CommonGui.getInstance().putToDebugLog("EVENT, phoneservice CDR received: " + fullMessage, 5);
                        if (fullMessage.indexOf(",") > 0) {
                            step = 112;
                            String[] arr2 = fullMessage.split(",");
                            step = 113;
                            String dialformat = "";
                            if (arr2.length > 10) {
                                dialformat = arr2[10];
                            }
                            if (dialformat == null) {
                                dialformat = "";
                            }

                            CommonGui.getInstance().putToDebugLog("EVENT, " + arr2[9], 1);

                            String dialNumber = arr2[2].trim();
                            if (dialNumber == null) {
                                dialNumber = "";
                            }
                            if (isSipReady() && dialNumber.indexOf("@") > 0) {
                                dialNumber = dialNumber.substring(0, dialNumber.indexOf("@"));
                            }
                            step = 114;

                            // A CDR with the same key (field 10, ignoring case) that arrives
                            // within 3000 of PhoneCore.currentTimeMillis() after the last accepted CDR is dropped as a
                            // duplicate. An empty key never matches. The check runs before
                            // lastCdrTime is updated, so skipped duplicates do not extend the
                            // window.
                            if (lastCdrTime != 0L && PhoneCore.now() - lastCdrTime < 3000L && lastCdrKey.length() > 0 && dialformat.length() > 0 && dialformat.equalsIgnoreCase(lastCdrKey)) {
                                CommonGui.getInstance().log(4, "EVENT, skip CDR, because it's same as the last one: " + dialformat);
                                return;
                            }
                            lastCdrTime = PhoneCore.now();
                            lastCdrDuration = arr2[7];
                            lastCdrKey = dialformat;
                            // Milliseconds are rounded to seconds: 1499 gives 1 and 499 gives 0.
                            long dur = (CommonGui.parseIntOrDefault(arr2[7], 0) + 500) / 1000;
                            if (callAllowed && isSipStackActive && Call.instance != null && sipStack != null) {
                                // While the call screen is open, it shows the stack's value for
                                // parameter "-1" once the call has ended.
                                String callStatus = sipStack.getParameter("-1");
                                if (callStatus != null && callStatus.length() > 0) {
                                    Call.instance.displayStatus(callStatus, "EVENT");
                                }
                            }
                            int currentLine = CommonGui.parseIntOrDefault(arr2[1], -1);

                            // handle missed call or long calls: the CDR's own direction, an incoming call's
                            // names the peer ([2]) as its caller ([3]), an outgoing one's as its callee ([4]);
                            // a CDR naming no caller goes by the app's mark of an incoming call
                            if (arr2.length > 4 && arr2[3].length() > 0 ? arr2[3].equals(arr2[2]) && !arr2[4].equals(arr2[2]) : this.answerEnabled) {
                                // Example: peer "100", caller "100" and callee "200" make this an
                                // incoming call.
                                step = 115;
                                this.answerEnabled = false;
                                // An incoming call is logged as missed ("2") when it was not
                                // answered or field 6 is "0", and it lasted under 1 s; otherwise
                                // it is logged as answered ("1"). Outgoing calls are logged as
                                // "0".
                                if ((!PhoneService.callAnswered || arr2.length > 6 && arr2[6].equals("0")) && dur < 1L) {   // never connected: an earlier call's answer is not this one's
                                    step = 116;
                                    addToCallLog(dialNumber, "2", getSipSettings().lastRecordFile, dur, currentLine);
                                } else {
                                    step = 117;
                                    addToCallLog(dialNumber, "1", getSipSettings().lastRecordFile, dur, currentLine);
                                }
                                PhoneService.callAnswered = false;
                                step = 118;
                            } else {
                                step = 119;
                                addToCallLog(dialNumber, "0", getSipSettings().lastRecordFile, dur, currentLine);
                            }
                            this.currentState = "";
                            // Clears getSipSettings().lastRecordFile after addToCallLog has used it, so the
                            // next call does not reuse it.
                            getSipSettings().lastRecordFile = "";

                            // Calls longer than 45 s add to successfulcalls; shorter calls mark
                            // the last call as failed.
                            if (dur > 45L /*seconds*/) {
                                step = 121;
                                int count = CommonGui.getInstance().getIntParameter("successfulcalls", 0);
                                count++;
                                CommonGui.getInstance().saveParameter("successfulcalls", Integer.toString(count));
                                CommonGui.getInstance().saveParameter("lastcallsucceded", "true");
                            } else {
                                step = 120;
                                CommonGui.getInstance().saveParameter("lastcallsucceded", "false"); //call failed in less than 45 secs
                            }
                            step = 122;
                        }
                    }
                } catch (Throwable e) {
                    CommonGui.getInstance().logError(2, "phoneservice CDR and save to call history (" + Integer.toString(step) + ") ", e);
                }

                // The video start and stop markers are searched for anywhere in the full line.
                if (fullMessage.indexOf("VIDEO_REMOTE") >= 0) {
                    if (Call.instance != null) {
                        step = 150;
                        Call.instance.startVideoPlayback();
                    }
                }
                if (fullMessage.indexOf("VIDEO_CLOSE") >= 0) {
                    if (Call.instance != null) {
                        step = 151;
                        Call.instance.stopVideo();
                    }
                }

                if (notificationType.equals("STATUS")) {
                    // CallConnect stamps the connect time (index 3) of its line and refreshes the
                    // line buttons. The line number is field 1 of the full line and must be above
                    // 0.
                    if (callState2.equals("CallConnect")) {
                        this.callStatusText2.split(",");
                        int currentLine;
                        try {
                            String[] dat = fullMessage.split(",");
                            if (dat != null && dat.length > 1 && CommonGui.isNumber(dat[1])) {
                                currentLine = CommonGui.getInstance().parseIntOrDefault(dat[1], -1);
                            } else {
                                currentLine = -1;
                            }
                        } catch (Throwable e) {
                            CommonGui.getInstance().logError(2, "ERROR, ProcessNotifications, get current line CallConnect" + fullMessage, e);
                            currentLine = -1;
                        }
                        if (currentLine > 0) {
                            if (callLines != null && callLines.get(currentLine) != null && callLines.get(currentLine).size() > 5) {
                                callLines.get(currentLine).set(3, Long.toString(CommonGui.getCurrentTimeMillis()));
                            }
                            if (Call.instance != null) {
                                Call.instance.updateLineButtons(currentLine);
                            }
                        } else {
                            CommonGui.getInstance().log(2, "ERROR, ProcessNotifications, CallConnect: invalid line");
                        }
                    }

                    // CallDisconnect lowers activeCallCount, switches a call screen that shows the
                    // incoming layout to the hangup layout, and stamps index 4 of its line.
                    if (callState2.equals("CallDisconnect")) {
                        this.callStatusText2.split(",");
                        int currentLine;
                        try {
                            String[] dat = fullMessage.split(",");
                            if (dat != null && dat.length > 1 && CommonGui.isNumber(dat[1])) {
                                currentLine = CommonGui.getInstance().parseIntOrDefault(dat[1], -1);
                            } else {
                                currentLine = -1;
                            }
                        } catch (Throwable e) {
                            CommonGui.getInstance().logError(2, "ERROR, ProcessNotifications, get current line CallDisconnect" + fullMessage, e);
                            currentLine = -1;
                        }
                        if (activeCallCount > 0) {
                            activeCallCount--;
                        }
                        CommonGui.getInstance().canUseConnectionService();
                        callDisconnecting = false;

                        if (isSipStackActive && Call.instance != null && Call.instance.hangupLayout != null && Call.instance.incomingLayout != null && Call.instance.callFunctionsLayout != null && Call.instance.incomingLayout.getVisibility() == View.VISIBLE) {
                            Call.instance.hangupLayout.setVisibility(View.VISIBLE);
                            Call.instance.incomingLayout.setVisibility(View.GONE);
                            Call.instance.callFunctionsLayout.setVisibility(View.VISIBLE);
                        }

                        if (currentLine <= 0) {
                            CommonGui.getInstance().log(2, "ERROR, ProcessNotifications, CallDisconnect: invalid line");
                        } else {
                            if (callLines != null && callLines.get(currentLine) != null && callLines.get(currentLine).size() > 5) {
                                callLines.get(currentLine).set(4, Long.toString(CommonGui.getCurrentTimeMillis()));
                            }
                            if (Call.instance != null) {
                                Call.instance.updateLineButtons(currentLine);
                            }
                        }
                    }

                    // Call Finished schedules the call screen to close, turns the hangup button
                    // into a close button and resets the per-call state and the credit poll
                    // counter.
                    if (callState2.equals("Call Finished")) {
                        step = 152;
                        closeCallActivity = true;
                        callFinishedTime = PhoneCore.now();
                        CommonGui.getInstance().log(2, "Phoneservice on call finished, closeCallAtivity set to TRUE");
                        step = 153;
                        if (Call.instance != null && Call.instance.hangupButton != null) {
                            Call.instance.hangupButton.setImageResource(R.drawable.btn_close_txt);
                            Call.instance.resetCallPage();
                        }
                        if (Call.callState <= 0) {
                            Call.callState = 1;
                        }


                        try {
                            if (Call.instance != null && Call.instance.sensorManager != null) {
                                Call.instance.sensorManager.unregisterListener(Call.instance);
                            }
                            Call.instance.sensorManager = null;
                        } catch (Throwable ex) {
                            // the Call activity may already be gone
                        }
                        step = 154;
                        callEnded = false;
                        callSpeaking = false;
                        holdReleased = muteOff = speakerOff = true;   // the next call's screen starts afresh, as after an ignored call

                        // putPhoneNotifications runs unless modeFlag or a missed-call notification
                        // holds it back. Because callEnded is already false, it follows the
                        // out-of-call rule of that method.
                        if (!PhoneService.modeFlag && !PhoneService.conferenceActive) {
                            putPhoneNotifications(accountName2);
                        }

                        dialString = "";
                        // This value is past maxCreditCounter, so the credit countdown resets a
                        // few ticks later and the balance is fetched after the call.
                        callTimeout = 11950;
                        logTag = "";
                        loggedIn = false;
                        step = 155;
                    }
                    // Finished tells the call screen the caller hung up when an incoming call was
                    // never answered, and resets the per-call flags.
                    if (callState2.equals("Finished")) {
                        if (this.connected && !PhoneService.callAnswered) {
                            step = 160;
                            if (Call.instance != null) {
                                Call.instance.onCallerHangup();
                            }
                        }
                        callEnded = false;
                        callSpeaking = false;
                        connected = false;
                        this.endCallPending = true;
                        this.onHold = true;
                        this.hangupDone = true;
                        this.callCleared = true;
                        PhoneService.callFinishTime = 0L;

                        dialString = "";
                        logTag = "";
                        loggedIn = false;
                        callFinishedState = 1;
                        step = 161;
                    }

                    // The fields after type, line and state are the peer number (0), the direction
                    // (2, with "2" meaning incoming), the display name (3) and the calling number
                    // (4), with a video flag at 11. A repeated line for the same calling number
                    // only refreshes the Ringing status.
                    if (callState2.equals("Ringing") || callState2.equals("CallSetup")) {
                        String ln = fullMessage.replace(" ", "");
                        callAllowed = true;
                        PhoneService.apiCallStart = -1L;
                        PhoneService.apiCallTarget = "";

                        String[] arr2 = this.callStatusText2.split(",");
                        if (arr2 == null || arr2.length < 3) {
                            CommonGui.getInstance().log(3, "EVENT, ProcessNotifications, skip ringing event, because not enough parameters: " + callStatusText2);
                            return;
                        }

                        int currentLine;
                        try {
                            String[] dat = fullMessage.split(",");
                            if (dat != null && dat.length > 1 && CommonGui.isNumber(dat[1])) {
                                currentLine = CommonGui.getInstance().parseIntOrDefault(dat[1], -1);
                            } else {
                                currentLine = -1;
                            }
                        } catch (Throwable e) {
                            CommonGui.getInstance().logError(2, "ERROR, ProcessNotifications, get current line" + fullMessage, e);
                            currentLine = -1;
                        }
                        String callingNumber = arr2.length > 4 ? arr2[4] : "";

                        if (this.contactName != null && this.contactName.length() > 0 && this.contactName.equals(callingNumber)) {
                            CommonGui.getInstance().log(2, "EVENT, " + callState2 + " already handled for: " + callingNumber);
                            if (callState2.equals("Ringing") && Call.instance != null) {
                                Call.instance.displayStatus("Ringing", "STATUS");
                            }
                            return;
                        }
                        this.contactName = callingNumber;
                        this.activeCallCount++;

                        PhoneService.callStartTime = CommonGui.getCurrentTimeMillis();

                        step = 163;
                        currentState = arr2[0];
                        if (currentState == null) {
                            currentState = "";
                        }
                        currentState = currentState.trim();
                        CommonGui.getInstance().storeCallerNumber(currentState);

                        // A line row is created only for a line above 0 and a non-empty number. An
                        // empty display name, or one equal to the number, is looked up in the
                        // contacts.
                        if (currentLine > 0 && currentState != null && currentState.length() > 0) {
                            String displayName = arr2.length > 3 ? arr2[3] : "";
                            if (displayName == null) {
                                displayName = "";
                            }
                            displayName = displayName.trim();
                            if (displayName.length() <= 0 || displayName.equals(currentState)) {
                                displayName = Call.getContactNameFromNumber(currentState, true);
                            }

                            if (PhoneService.callLines == null) {
                                PhoneService.callLines = new HashMap<Integer, List<String>>();
                            }
                            List<String> tmpline = new ArrayList<String>();
                            tmpline.add(0, currentState);
                            tmpline.add(1, arr2[2]);
                            tmpline.add(2, Long.toString(CommonGui.getCurrentTimeMillis()));
                            tmpline.add(3, "-1");
                            tmpline.add(4, "-1");
                            tmpline.add(5, "");
                            tmpline.add(6, callingNumber);
                            tmpline.add(7, "true");
                            tmpline.add(8, "true");
                            tmpline.add(9, displayName);
                            callLines.put(currentLine, tmpline);

                            if (Call.instance != null) {
                                Call.instance.updateLineButtons(currentLine);
                            }
                        }

                        callEnded = true;
                        PhoneService.callSpeaking = false;
                        ringing = false;

                        if (PhoneCore.brandId == 59) {
                            CommonGui.getInstance().log(2, "EVENT, nativecall received is enabled: " + Boolean.toString(PhoneCore.nativeCallReceive));
                        }

                        String context = arr2[2];
                        step = 164;
                        callDirection = "outgoing";
                        // The call is treated as incoming when field 2 is "2" and the whole line
                        // differs from the one already seen for this call.
                        if (context != null && context.equals("2") && !ln.equals(this.logTag)) {

                            callDirection = "incomming";
                            if (callEnded && Call.instance != null && Call.instance.incomingLayout != null && Call.instance.incomingLayout.getVisibility() == View.GONE
                                    && Call.instance.hangupLayout != null && Call.instance.callFunctionsLayout != null) {
                                Call.instance.hangupLayout.setVisibility(View.GONE);
                                Call.instance.incomingLayout.setVisibility(View.VISIBLE);
                                Call.instance.callFunctionsLayout.setVisibility(View.GONE);
                            }
                            if (sipStack == null) {
                                CommonGui.getInstance().log(2, "ERROR,phoneservice process incoming call, SipStack is NULL, probably not started");
                            }
                            // While the WebRTC webphone handles calls, the stack call is passed to
                            // sipStack.ignoreCall() and nothing else is set up for it.
                            if (PhoneService.callActive) {
                                CommonGui.getInstance().log(4, "call ignored because WebRTC webphone is running and handling calls: " + currentState);
                                sipStack.ignoreCall();
                                return;
                            }
                            callWaitStart = 0L;
                            PhoneService.callAnswered = false;   // this call's own answer, not an earlier call's

                            // A notification tap made before the call was parsed is applied here,
                            // and callAnswered is set for all three actions.
                            if (acceptFromNotification) {
                                CommonGui.getInstance().log(4, "call accepted because user clicked on notification: " + currentState);
                                PhoneService.callAnswered = true;
                                sipStack.acceptCall(-1);
                                if (Call.instance != null) {
                                    Call.instance.acceptCall();
                                }
                            } else if (rejectFromNotification) {
                                CommonGui.getInstance().log(4, "call rejected because user clicked on notification: " + currentState);
                                PhoneService.callAnswered = true;
                                sipStack.rejectCall(-1);
                                if (TabAct.instance != null) {
                                    TabAct.instance.finish();
                                }
                                if (Call.instance != null) {
                                    CommonGui.getInstance().log(3, "EVENT, call finishing activity due to reject from notification");
                                    Call.instance.finish();
                                }
                            } else if (ignoreFromNotification) {
                                CommonGui.getInstance().log(4, "call ignored because user clicked on notification: " + currentState);
                                PhoneService.callAnswered = true;
                                sipStack.ignoreCall();
                                if (TabAct.instance != null) {
                                    TabAct.instance.finish();
                                }
                                if (Call.instance != null) {
                                    CommonGui.getInstance().log(3, "EVENT, call finishing activity due to ignore from notification");
                                    Call.instance.finish();
                                }
                            }
                            // The three flags are cleared so the taps apply to this call only.
                            acceptFromNotification = false;
                            rejectFromNotification = false;
                            ignoreFromNotification = false;

                            hideFcmNotifications();

                            step = 168;
                            String number = CommonGui.normalizeNumber(currentState);
                            // A blocked caller is hung up, and answerEnabled makes the CDR log the
                            // call as incoming.
                            if (number != null && number.length() > 0 && CommonGui.getInstance().isContactBlocked(number)) {
                                callAllowed = false;
                                this.answerEnabled = true;    // logged as the incoming (missed) call it was

                                step = 169;
                                sipStack.hangup("Blocked caller");
                                CommonGui.getInstance().log(4, "call dropped because blocked contact: " + currentState);
                                return;
                            }
                            // The incoming rules of RewriteRules: auto answer goes on to the call
                            // screen, ignore, forward and reject leave like a blocked caller.
                            int ruleAction = incomingRuleAction(number);
                            if (ruleAction == 12 && CommonGui.getInstance().getParameter("callforwardonbusy").trim().length() == 0) ruleAction = 0;   // no number: forwards nowhere, the call rings
                            // Rule action 10 answers at once and goes on to the call screen.
                            // Action 11 ignores, 12 forwards to callforwardonbusy, and 13 or
                            // higher rejects; these three end the handling here.
                            if (ruleAction == 10) {
                                PhoneService.callAnswered = true;
                                sipStack.acceptCall(-1);
                            } else if (ruleAction > 10) {
                                callAllowed = false;
                                this.answerEnabled = true;
                                if (ruleAction == 11) sipStack.ignoreCall();
                                else if (ruleAction == 12) sipStack.engine.forward(-1, CommonGui.getInstance().getParameter("callforwardonbusy"));
                                else sipStack.rejectCall(-1);
                                CommonGui.getInstance().log(4, "call handled by incoming rule " + ruleAction + ": " + currentState);
                                return;
                            }
                            step = 170;
                            // With callreceiver set to 0, the incoming call is hung up.
                            if (CommonGui.getInstance().getIntParameter("callreceiver", 1) == 0) {
                                callAllowed = false;
                                this.answerEnabled = true;

                                step = 171;
                                sipStack.hangup("Incoming calls disabled");
                                CommonGui.getInstance().log(4, "call dropped because incoming calls are disabled: " + currentState);
                                return;
                            }


                            //starting Call activity
                            step = 172;
                            CommonGui.getInstance().log(4, "EVENT, phoneservice ProcessNotifications received incoming call, starting Call activity");

                            int type = CommonGui.getInstance().getIntParameter("callbackonincomingvideo", -1);
                            step = 173;
                            // Unless callbackonincomingvideo is 0, a video call on a video-capable
                            // device is hung up with an X-Autorecall header, which the log
                            // describes as a recall with video.
                            if (type != 0 && CommonGui.getInstance().canUseVideo()) {
                                step = 174;
                                boolean isvideocall = sipStack.isSecure();
                                CommonGui.getInstance().log(2, "EVENT, Incoming call, isvideocall: " + Boolean.toString(isvideocall));

                                String[] msg = callStatusText2.split(",");
                                // Video is detected either from the stack or from payload field 11
                                // being "1". sipStack.setHeader then receives the "X-Autorecall: yes"
                                // text and sipStack.hangup a reason, and the Call activity is closed
                                // 700 ms later.
                                // TabAct checks the camera permission for field 0.
                                if (isvideocall || (msg != null && msg.length > 11 && msg[11] != null && msg[11].equals("1"))) {
                                    CommonGui.getInstance().log(2, "EVENT, Incoming call, recall with video");

                                    step = 175;
                                    sipStack.setHeader(-1, "X-Autorecall: yes");

                                    step = 176;
                                    sipStack.hangup("recall with video");

                                    step = 177;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (Call.instance != null && !Call.instance.isFinishing()) {
                                                    CommonGui.getInstance().log(3, "EVENT, call finishing activity due to incoming video call handling");
                                                    Call.instance.finish();
                                                }
                                            } catch (Throwable e) {
                                                CommonGui.getInstance().logError(2, "phoneservice closecall handler inner run", e);
                                            }

                                        }
                                    }, 700L);


                                    if (TabAct.instance == null) {
                                        CommonGui.getInstance().log(2, "ERROR, Incoming call, recall with video TabAct instance is NULL");
                                    } else {
                                        TabAct.instance.checkCameraPermission(msg[0]);
                                    }
                                }
                            }

                            step = 178;
                            this.connected = true;
                            this.answerEnabled = true;
                            callEnded = true;
                            callSpeaking = false;
                            ringing = false;

                            step = 179;
                            // The incoming call's line gets the X-Profile header.
                            setProfileHeaders(currentLine);

                            // Stores the caller as the redial number, together with the time of
                            // the incoming call.
                            CommonGui.getInstance().saveParameter("redial", currentState);
                            CommonGui.getInstance().saveParameter("lastincalltime", Long.toString(PhoneCore.now()));

                            // open call activity
                            if (!isSipStackActive || callLines == null || Call.instance == null || Call.instance.countActiveCalls() <= 1) {
                                // The call screen is opened unless it already counts more than one
                                // active call.
                                Intent call = new Intent(getApplicationContext(), Call.class);
                                call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                call.putExtra("number", currentState);
                                call.putExtra("type", "incomming");
                                step = 180;
                                if (isSipStackActive) {
                                    call.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                }

                                getApplication().startActivity(call);
                            }

                            step = 181;
                            // On API levels below 16 the phone notification is posted 100 ms
                            // later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (CommonGui.getSdkVersion() < 16) {
                                            PhoneService.this.putPhoneNotifications(PhoneService.accountName2);
                                        }
                                    } catch (Throwable e) {
                                    }
                                }
                            }, 100L);
                        }
                        step = 182;
                        // Remembers the first line seen for this call, so a repeat of it is not
                        // taken as a new incoming call.
                        if (this.logTag == null || this.logTag.length() <= 0) {
                            this.logTag = ln;
                        }
                    }

                    step = 184;
                    if (callState2.equals("Starting call")) {
                        this.retries = baseStartId + 1;   // the last event (a chat's failure) is no status of this call
                        callEnded = true;
                        callSpeaking = false;
                        ringing = false;

                        step = 185;
                        if (CommonGui.getSdkVersion() < 16) {
                            putPhoneNotifications(accountName2);
                        }
                        callAllowed = true;
                    }
                    step = 186;
                    // On Speaking the call is connected; while fewer than two calls are up, the
                    // call screen leaves the incoming layout.
                    if (callState2.equals("Speaking")) {
                        callAllowed = true;
                        this.speakingConfirmed = true;

                        this.isProVersionCountPending = true;

                        if (this.connected) {
                            this.connected = false;
                        }
                        callSpeaking = true;
                        ringing = true;
                        this.logTag = "";
                        step = 188;

                        // loggedIn makes retryCount be read from sipStack.engine once per call. It is
                        // reset on Finished and on Call Finished.
                        if (!this.loggedIn && sipStack != null && sipStack.engine != null) {
                            this.loggedIn = true;
                            retryCount = sipStack.engine.getLocalPort();
                        }

                        if (activeCallCount < 2 && Call.instance != null && Call.instance.incomingLayout != null && Call.instance.incomingLayout.getVisibility() == View.VISIBLE
                                && Call.instance.hangupLayout != null && Call.instance.callFunctionsLayout != null) {
                            Call.instance.hangupLayout.setVisibility(View.VISIBLE);
                            Call.instance.incomingLayout.setVisibility(View.GONE);
                            Call.instance.callFunctionsLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Every state containing "registered" runs these steps, "unregistered"
                    // included, before the Offline branch below.
                    if (callState2.toLowerCase().indexOf("registered") >= 0) {
                        String cs;
                        if (CommonGui.getInstance().connectionServiceStatus < 0) {
                            cs = "WARNING, FCM MyFirebase push notifications were NOT set";
                        } else if (CommonGui.getInstance().connectionServiceStatus == 0) {
                            cs = "EVENT, FCM MyFirebase push notifications were DISABLED";
                        } else {
                            cs = "EVENT, FCM MyFirebase push notifications were ENABLED";
                        }
                        CommonGui.getInstance().log(2, cs);

                        // A pending API call target starts its 6000 ms wait once the account is
                        // registered.
                        if (PhoneService.apiCallTarget != null && PhoneService.apiCallTarget.length() > 0) {
                            PhoneService.apiCallStart = PhoneCore.now();
                        }

                        // Presence and BLF are started once per stack start, on the first
                        // registered status while presence is in use.
                        if (CommonGui.getInstance().usePresence() && !bindingActive) {
                            // enable presence service
                            bindingActive = true;

                            CommonGui.getInstance().startPresence();
                            CommonGui.getInstance().startBlf();

                            if (TabAct.instance != null) {
                                TabAct.instance.setSelectedPresence("", "registered_event");
                            }
                        }
                        if (CommonGui.getInstance().getIntParameter("ever_registered", 0) <= 0) {
                            CommonGui.getInstance().saveParameter("ever_registered", "1");
                        }

                        CommonGui.getInstance().downloadServerAddressbook();

                        if (stateCode < 4) {
                            stateCode = 4;
                        }

                        // Reads the engine's local port into retryCount once per stack start.
                        if (!this.callOnHold && sipStack != null && sipStack.engine != null) {
                            step = 198;
                            this.callOnHold = true;
                            retryCount = sipStack.engine.getLocalPort();
                        }
                    }
                    if (callState2.toLowerCase().indexOf("unregistered") >= 0 && CommonGui.getInstance().usePresence() && TabAct.instance != null) {
                        TabAct.instance.setSelectedPresence("Offline", "unregistered_event");
                    }
                } else if (notificationType.equals("CHAT")) {
                    step = 199;
                    // For CHAT the state field is the sender and the rest is the text, which may
                    // contain commas: "CHAT,1,bob,hi, there" gives sender "bob" and text "hi,
                    // there".
                    onChatReceived(callState2, this.callStatusText2);
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice status processing inner (" + Integer.toString(step) + ") ", e);
            }


            try {
                // server side events
                if (this.callStatusText2.indexOf(",") > 0) {
                    // Text that still has more fields is reduced to the state: after
                    // "STATUS,1,Ringing,100,...", callStatusText2 becomes "Ringing".
                    this.callStatusText2 = callState2;
                }

                step = 200;
                // A "[ep..." suffix is removed from the state.
                int keyOf = callState2.indexOf("[ep");
                if (keyOf > 0) {
                    step = 201;
                    callState2 = callState2.substring(0, keyOf).trim();
                    this.callStatusText2 = callState2;
                }

                if (notificationType.equals("EVENT") || notificationType.equals("ERROR") || notificationType.equals("WARNING") || notificationType.equals("STATUS")) {
                    step = 202;
                    String eventText = this.callStatusText2;
                    keyOf = this.callStatusText2.indexOf("(");
                    if (keyOf > 0) {
                        step = 203;
                        eventText = this.callStatusText2.substring(0, keyOf).trim();
                    }

                    if (!eventText.equals("Speaking")) {
                        this.speakingCount = 0;
                    }

                    step = 204;
                    boolean startsWithDigit = Character.isDigit(eventText.charAt(0));
                    // Texts starting with a digit leave the display fields unchanged. Other texts
                    // get a capital first letter, so "registered" becomes "Registered".
                    if (!startsWithDigit) {
                        step = 205;
                        String eventName = eventText.substring(0, 1).toUpperCase() + eventText.substring(1);

                        // STATUS sets the call status shown after idle ticks, except for
                        // "Deletable" and chat states. EVENT, ERROR and WARNING become the next
                        // event shown, with the line number as its code, or -5 when there is none.
                        if (notificationType.equals("STATUS")) {
                            step = 206;
                            if (!eventName.equals("Deletable") && eventName.indexOf("Chat") < 0) {
                                this.callerName = eventName;
                                String[] dat = fullMessage.split(",");
                                if (dat != null && dat.length > 1 && CommonGui.isNumber(dat[1])) {
                                    this.lastAudioId = CommonGui.parseIntOrDefault(dat[1], -5);
                                }
                            }
                        } else {
                            step = 207;
                            this.lastEvent = eventName;
                            this.lastEventType = notificationType;

                            String[] dat = fullMessage.split(",");
                            if (dat != null && dat.length > 1 && CommonGui.isNumber(dat[1])) {
                                this.lastErrorCode = CommonGui.parseIntOrDefault(dat[1], -5);
                            } else {
                                this.lastErrorCode = -5;
                            }
                        }
                    }
                    step = 208;
                }


                // A POPUP is shown as a toast on each visible screen that has an instance, and the
                // log records whether any screen showed it.
                if (notificationType.equals("POPUP")) {    //showing server-sent popups
                    step = 210;
                    boolean showed = false;
                    if (PhoneService.isSipStackActive && Call.instance != null) {
                        Call.instance.showToast(this.callStatusText2);
                        showed = true;
                    }
                    if (PhoneService.tabActVisible && TabAct.instance != null) {
                        TabAct.instance.showToast(this.callStatusText2);
                        showed = true;
                    }
                    if (PhoneService.chatVisible && Chat.instance != null) {
                        Chat.instance.showToast(this.callStatusText2);
                        showed = true;
                    }
                    if (PhoneService.contactDetailsVisible && ContactDetails.instance != null) {
                        ContactDetails.instance.showToast(this.callStatusText2);
                        showed = true;
                    }
                    if (PhoneService.callLogDetailsVisible && CallLogDetails.instance != null) {
                        CallLogDetails.instance.showToast(this.callStatusText2);
                        showed = true;
                    }
                    step = 211;
                    if (showed) {
                        CommonGui.getInstance().log(5, "EVENT, popup displayed");
                    } else {
                        CommonGui.getInstance().log(5, "EVENT, popup NOT displayed");
                    }
                }

                // ftp upload status
                step = 213;
                // FTP log upload results from the stack are shown on the main screen.
                if (this.callStatusText2.equals("FTP Upload Successful") && TabAct.instance != null) {
                    step = 214;
                    TabAct.instance.showMessage(getResources().getString(R.string.menu_send_log), getResources().getString(R.string.send_logs_msg), false);
                }
                if ((this.callStatusText2.equals("FTP login failed.") || this.callStatusText2.equals("FTP Log upload failed")) && TabAct.instance != null) {
                    step = 215;
                    TabAct.instance.showMessage(getResources().getString(R.string.menu_send_log), getResources().getString(R.string.send_logs_msg_failed), true);
                }

            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice status processing (" + Integer.toString(step) + ") ", e);
            }


        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phoneservice ProcessNotifications", e);
        }
    }

	public static GUtility getAccountStatus()
	{
		// Falls back to SipStackManager.getInstance() when the service is not running or has no stack.
		if (instance!=null && instance.sipStack!=null)
		{
			return instance.sipStack.getAdapter();
		}
		return SipStackManager.getInstance().getAdapter();
	} 

	public static PhoneCore getSipSettings()
	{
		// Falls back to PhoneCore.getInstance() when the service is not running or has no stack.
		if (instance!=null && instance.sipStack!=null)
		{
			return instance.sipStack.getAgent();
		}
		return PhoneCore.getInstance();
	}

	public static void refresh() 
	{
		CommonGui.reset();
	}

    /**
     * Returns false when there is no service or stack, or when the check throws.
     */
    public static boolean isOnline()
    {
    	try
    	{
			return (instance!=null && instance.sipStack!=null) ? instance.sipStack.isOnline() : false;
    	}
    	catch (Throwable e)
    	{
			CommonGui.getInstance().logError(4, "phoneservice IsOnline",e);
    	}
    	return false;
    }

	/**
	 * Returns the stack's register state, 0 when there is no service or stack, and 1 when the call
	 * throws.
	 */
	public static int getNetworkQuality()
	{
		try
		{
			return (instance!=null && instance.sipStack!=null) ? instance.sipStack.getRegisterState() : 0; 
		}
		catch(Throwable e)
		{
			CommonGui.getInstance().logError(4, "phoneservice GetNetworkQuality",e);
		}
		return 1;
	}

    /**
     * Returns the newest call log row's duration, stored as "mm:ss", in seconds: "02:05" gives
     * 125. No rows or a malformed value give 0, and an exception gives -1.
     */
    public static long getLastCallDuration()
    {
    	try
    	{
    		if (callHistory==null || callHistory.size()<=0)
        		return 0;
        	String duration = callHistory.get(0).get(4);	//format: minutes:seconds
    		
            if (duration==null || duration.length()<3 || duration.indexOf(":")<=0)
           		return 0;
            String minutes = duration.substring(0, duration.indexOf(":"));
            String seconds = duration.substring(duration.indexOf(":")+1);

            long m = CommonGui.parseLongOrDefault(minutes, 0);
            if (m>0) m *= 60;
            long s = CommonGui.parseLongOrDefault(seconds, 0);

            return m+s;
    	}
    	catch(Throwable e)
    	{
			CommonGui.getInstance().logError(3, "phoneservice GetLastCallDuration",e);
    	}
    	return -1;
    }

    /**
     * Rates recent user activity against a window in ms: 1 means active, -1 inactive and 0
     * undecided.
     */
    @SuppressLint("NewApi")
    public int computeCallState(long time)
    {
		int state = -1;
		
	    // Returns 1 while the last check is under time old. Otherwise it compares how long ago
	    // each start time was set against time. The >=0 checks skip any stamp that lies ahead of
	    // PhoneCore.currentTimeMillis(), so a clock moving backwards falls through to the next branch.
	    if (PhoneService.lastCheckTime!=0 && PhoneCore.now()-PhoneService.lastCheckTime>=0 && PhoneCore.now()-PhoneService.lastCheckTime<time) 
	    	state = 1;
		else if (callStartTimeA!=0 && callStartTimeB!=0 && PhoneCore.now()-callStartTimeA>=0 && PhoneCore.now()-callStartTimeB>=0)
    	{
    		// When both stamps are set, A older than the window with B inside it gives -1, the
    		// reverse gives 1, and anything else gives 0. With a 15000 ms window, A 20000 ms old
    		// and B 5000 ms old give -1.
    		if (PhoneCore.now()-callStartTimeA>time && PhoneCore.now()-callStartTimeB<time)
    			state = -1;
  			else if (PhoneCore.now()-callStartTimeA<time && PhoneCore.now()-callStartTimeB>time)
  				state = 1;
  			else 
  				state = 0;
    	}
    	else if (callStartTimeA!=0 && PhoneCore.now()-callStartTimeA>=0)
    	{
    		// With only A set, an age of 20000 ms against a 15000 ms window gives -1, and 5000 ms
    		// gives 1.
    		if (PhoneCore.now()-callStartTimeA>time) 
    			state = -1;
    		else 
    			state = 1;
    	}
    	else if (callStartTimeB!=0 && PhoneCore.now()-callStartTimeB>=0)
    	{
    		// With only B set the sense is reversed: B older than the window gives 1.
    		if (PhoneCore.now()-callStartTimeB>=time) 
    			state = 1;
    		else 
    			state = -1;
    	}
		else 
			state = 0;
    	
	    // On API 7 and up, PowerManager turns a positive result into 0 while the screen is off.
	    if (state>0)
	    {
			if (CommonGui.getSdkVersion()>=7)	//EclairMR1
			{
				if (powerManager==null)
					powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		        if (powerManager!=null && !powerManager.isScreenOn())
		        	state = 0;
			}
	    }
	    
		return state;
    }

	/**
	 * Moves the service to the foreground with a low-priority notification on the foreground
	 * channel. The notification has a "turn off" action that opens TabAct to unregister and exit.
	 * The channel is created first because the notification refers to it on API 26 and up.
	 * Failures are only logged.
	 */
	private void myStartForegroundService()
	{
		try
		{
			callFinished = false;
			createNotificationChannelFrom("MyStartForegroundService");
			CommonGui.getInstance().log(3, "EVENT, phoneservice MyStartForegroundService called");
			if (largeIcon==null) largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
			String notifTitle = SettingsCache.appName;
			String notifTextStr = getResources().getString(R.string.nottext_frg);
			String appName = SettingsCache.appName;
			CommonGui.getCurrentTimeMillis();
			// With flags 0, an existing pending intent for TabAct is reused unchanged.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, TabAct.class), 0);

			// "turn off" action: unregisters and exits the app
			Intent exitIntent = new Intent(this, TabAct.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exitIntent.putExtra("notification_action", "unreg_and_exit");
			exitIntent.putExtra("tab", "phone");
			PendingIntent exitPendingIntent = PendingIntent.getActivity(this, 65379, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId(true));
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.setBigContentTitle(notifTitle);
			style.bigText(notifTextStr);
			builder.setStyle(style);
			builder.setChannelId(getNotificationChannelId(true));
			builder.setSound((Uri) null);
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.icon);
			// Priority -1 is used on API 16 and up, and the turn-off action is added from API 23.
			if (Build.VERSION.SDK_INT>=16)
				builder.setPriority(-1);
			if (Build.VERSION.SDK_INT>=23)
				builder.addAction(-1000, getResources().getString(R.string.btn_turn_off), exitPendingIntent);
			builder.setContentIntent(pendingIntent);
			startForeground(992679, builder.build());
			// Records that the last service start ran in the foreground.
			CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground", true);
		}
		catch(Throwable e)
		{
			CommonGui.getInstance().logError(2, "phoneservice MyStartForegroundService",e);
		}
	}

    /**
     * Shows the missed-calls notification built from the call log rows of type "2", and does
     * nothing when there are none. While shown, it hides the phone status notification and sets
     * conferenceActive. The setting "0" hides it instead, and after more than 20 failures the
     * method returns at once.
     */
    @SuppressLint("NewApi")
	private void putCallNotifications()
    {
    	int part=0;

    	try
    	{
    		if (errorCount>20)
    			return;
    		
			if (SettingsCache.displayNotification.equals("0"))
			{
				hideCallNotifications();
				return;
			}
			part=1;
			createNotificationChannel3(5,false);
    		if (largeIcon==null) largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
    		part=2;
			retryCount2 = 0;
			String callerName = "", callerNumber = "";
			long timestamp=0;
	        // The loop keeps the last match. addToCallLog fills the log from the front, so that is
	        // the missed call furthest down the list.
	        for (int i = 0; i<callHistory.size(); i++)
			{	
				if (callHistory.get(i).get(3).equals("2"))
				{
					callerName = callHistory.get(i).get(0);
					callerNumber = callHistory.get(i).get(1);
					timestamp = CommonGui.parseLongOrDefault(callHistory.get(i).get(2),0);
		            retryCount2++;
				}
			}
			part=3;
			if (retryCount2>0)
			{
				CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications called");
				part=4;
				hidePhoneNotifications();
	    		conferenceActive = true;
	    
	    		part=5;
	    		NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (myNotificationManager!=null)
					myNotificationManager.cancel(78230426);
					
				part=6;
				String tickerText = getString(R.string.notification_missed_call);
				long when = CommonGui.getCurrentTimeMillis();
				part=7;

	            String notifTitle = "", notifTextStr = "";
	            // More than one missed call gives "N missed calls" with "..." as text. One call
	            // gives "name - number", or just the number when the name is empty or the same as
	            // the number.
	            if (retryCount2>1)
				{
					part=8;
					notifTitle = retryCount2 + " " + getString(R.string.notification_missed_calls_text);
					notifTextStr = "...";
				}
	            else
	            {
	    			part=9;
	            	notifTitle = getString(R.string.notification_missed_call_text);
					notifTextStr = callerNumber;
					if (callerName!=null && callerName.length()>0 && !callerName.equals(callerNumber)) 
						notifTextStr = callerName +" - "+callerNumber;
	            }
				part=10;
				
            	CommonGui.getInstance().saveParameter("hasmissedcallnot", "true");

        		Intent mainintent = new Intent(this, TabAct.class);
        		mainintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			
        		// Tapping the notification opens the call history tab.
        		mainintent.putExtra("tab", "callhistory");

        		part=20;

        		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainintent, PendingIntent.FLAG_UPDATE_CURRENT);

        		part=21;
        		
        		Notification notification;
        		if (CommonGui.getSdkVersion()>=16)
        		{
        			CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 16");
        			part=22;
        			NotificationCompat.Builder builder1 = new NotificationCompat.Builder(this,getNotificationChannelId(false));
							builder1.setContentTitle(notifTitle);
							builder1.setContentText(notifTextStr);
							builder1.setAutoCancel(true);
							builder1.setChannelId(getNotificationChannelId(false));
        			builder1.setWhen(System.currentTimeMillis());
        			builder1.setSmallIcon(R.drawable.icon_not_missed_call);
        			builder1.setLargeIcon(largeIcon);
        			builder1.setContentIntent(pendingIntent);
        			builder1.setPriority(1); // API 16: Notification.PRIORITY_HIGH;
        			notification = builder1.build();
        			part=23;
        		}
        		else if (CommonGui.getSdkVersion()>=11)        // bulid < 16 (CommonGui.getSdkVersion() < 16)
    			{
                	CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 11");
                	part=24;
        			Notification.Builder builder = new Notification.Builder(this)
        			.setContentTitle(notifTitle)
        			.setContentText(notifTextStr)
        			.setTicker(tickerText)
        			.setSmallIcon(R.drawable.icon_not_missed_call)
        			.setLargeIcon(largeIcon)
        			.setContentIntent(pendingIntent);
        			
        			 notification = builder.getNotification ();
        			part=25;
        		}
        		else        // bulid < 16 (CommonGui.getSdkVersion() < 16)
        			{
                	CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel old");
                	part=26;
        			notification = new Notification(R.drawable.icon_not_missed_call, tickerText, when);
        			RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.call_notification);
        			contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_call);
        			contentView.setTextViewText(R.id.text, notifTitle);
        			contentView.setTextViewText(R.id.contact_info, notifTextStr);
        			contentView.setTextViewText(R.id.date, CommonGui.timestampToDate(timestamp));
        			notification.contentView = contentView;
        			part=27;
        			notification.contentIntent = pendingIntent;
        			part=28;
        		}
				
        		notification.flags |= 0x00000010;
        		notification.flags |= 0x00000001;

        		notification.ledARGB = 0xFFFF0000;			 	// Red 0xFFFF0000;
        		notification.ledOnMS = 300;					//Milliseconds to turn on the LED
        		notification.ledOffMS = 1500;					//Milliseconds to turn off the LED

				part=29;

				myNotificationManager.notify(78230426, notification);
			}
    	}
    	catch(Throwable e)
    	{
			errorCount++;
			CommonGui.getInstance().logError(3, "phoneservice PutCallNotifications ("+Integer.toString(part)+")",e);
    	}
    }

	// returns filter entries 3 and 4 joined by ';', or "" if not set
	private static String getFilterParameter()
	{
		try
		{
			List<String> filters;
			synchronized (CommonGui.settingsMap)
			{
				CommonGui.getInstance();
				filters = CommonGui.settingsMap.get("filters");
			}
			if (filters.get(3)!=null && filters.get(4)!=null)
				return filters.get(3) + ";" + filters.get(4);
		}
		catch(Throwable e)
		{
			CommonGui.getInstance().logError(3, "phoneservice GetParameter",e);
		}
    	return "";	
	}

    /**
     * Sends all enabled accounts to the engine in one registerEx call as "name,user,domain,expire"
     * entries joined by ';', for example
     * "Work,100,sip.example.com,3600;Home,200,sip.example.org,3600". Accounts whose column 7 is
     * "false", or whose user or domain is empty, are left out. It does nothing while
     * lastStatusCode is 0 or less and there are fewer than two accounts.
     */
    private void registerAccounts()
    {
		CommonGui.reset();
    	if (lastStatusCode<=0 && CommonGui.getNrOfAccounts()<2)
    		return;
    	
    	try
    	{
    		CommonGui.reset();
    		String accounts = "";

			if (CommonGui.accounts!=null)
			{
	    		accounts = "";
	    		for (int i=0; i<CommonGui.accounts.size(); i++) 
	    		{
	    			CommonGui.reset();
	    
	    			List<String> account = CommonGui.accounts.get(i);
	    			if (account!=null && account.size()>=3)
	    			{
	    				if (!account.get(7).equals("false"))
	    				{
	    					String name = account.get(5);
	    					if (name==null) name = "";
							String user = account.get(0);
				        	String domain = account.get(4);
				        	// The registerinterval setting is the expiry for every account.
				        	String expire = CommonGui.getInstance().getParameter("registerinterval");
				        	
		    	        	if (user!=null && user.length()>0 && domain!=null && domain.length()>0) 
		    	        	{
			        			if (accounts.length()>0) accounts += ";";
			        			
			        			accounts += name+","+user+","+domain+","+expire;
		    	        	}
	    		        }
	    			}
	    		}
			}

    		if (accounts!=null && accounts.length()>0 && sipStack!=null)
			{
				CommonGui.getInstance().log(3, "EVENT, CallRegisterEx: API_RegisterEx exec GUI: "+accounts);
				SipStackManager stack = sipStack;
				// Nothing is sent when the stack has no engine.
				if (stack.engine!=null) stack.engine.registerEx(accounts);
 
    			CommonGui.reset();
			}
			else
			{
    			CommonGui.reset();
				CommonGui.getInstance().log(3, "EVENT, API_RegisterEx NO accounts found");
			}
    		CommonGui.reset();

			lastStatusCode = 0;
    	}
    	catch(Throwable e)
    	{
			CommonGui.getInstance().logError(4, "phoneservice CallRegisterEx",e);
    	}

    	CommonGui.reset();

    }

    /**
     * Prepares and starts a new SIP stack. It applies the log settings and feature flags, resets
     * the call and status state, and tears down the previous stack. If a call is up it returns and
     * keeps the old stack; otherwise it starts the new stack, enables or disables FCM push and
     * registers the accounts. The first part has its own catch, so a failure there still lets the
     * stack start.
     */
    public void startSipStack()
    {
        try
        {
            CommonGui.checkpoint();
            CommonGui.getInstance().canUseVideo();

            mainThreadId = Thread.currentThread().getId();

            CommonGui.getInstance().log(2, "EVENT, PhoneService Init exec");
            CommonGui.getInstance().upgradeSettings(MyApplication.getContext());


            CommonGui.checkpoint();
            if (CommonGui.getInstance().getParameter("log").equals("true"))
            {
                // With logging on, the level is raised to at least 5. With logging off the level
                // is 1 and the log file is deleted.
                int logLevel = CommonGui.parseIntOrDefault(CommonGui.getInstance().getParameter("loglevel"),5);
                if (logLevel<5) logLevel=5;
                CommonGui.getInstance().saveParameter("loglevel", Integer.toString(logLevel));
                CommonGui.logLevel2 = logLevel;
                CommonGui.getInstance().saveParameter("loglastusage", Long.toString(PhoneCore.now()));
                CommonGui.checkpoint();
            }
            else
            {
                CommonGui.checkpoint();
                CommonGui.getInstance().saveParameter("loglevel", "1");
                CommonGui.logLevel2 = 1;
                if (CommonGui.fileExists("mizudroidlog.dat"))
                {
                    CommonGui.checkpoint();
                    CommonGui.deleteTextFileFrom("mizudroidlog.dat", "PhoneService.Init");
                }
            }

            CommonGui.enabled = true;
            CommonGui.checkpoint();

            // The feature needs the sms_uri_recieve setting (R.string.sms_uri_recieve by default) to be
            // longer than 6 characters; an empty or short value leaves the flag false.
            if (PhoneCore.enabledFeatures && CommonGui.getInstance().getParameter("sms_uri_recieve").length() > 6)
            {
                isSmsPending = true;
            }

            if (PhoneCore.enabledFeatures && getResources().getString(R.string.splash_screen_uri) != null && getResources().getString(R.string.splash_screen_uri).length() > 6)
            {
                dozeMode = true;
            }

            CommonGui.checkpoint();
            if (CommonGui.getInstance().getParameter("enableaudio").equals("false"))
            {
                getSipSettings().audioEnabled = false;
            }
            else
            {
                getSipSettings().audioEnabled = true;
            }

            CommonGui.checkpoint();
        }
        catch (Throwable t)
        {
            CommonGui.getInstance().logError(3, "phoneservice Init", t);
        }

        try
        {
            // The per-call and status fields start from fixed values on each start.
            notifyEnabled=true; creditUpdated = false; dialing = true; incoming = true; onHold = true; endCallPending = true; connected = false; answerEnabled = false;
            callAnswered = false; callEnded = false; callSpeaking = false; ringing = false;
            isContactsLoaded = false;   isRecentsPending = true; holdActive = false;

            stateCode = 1; lastEvent = ""; lastEventType = ""; lastErrorCode = -5;  callerId = ""; callerName2 = ""; displayedCode = -5; callerName = ""; lastAudioId = -5;
            failureCount = 0;
            autoRegister = true;
            callOnHold = false; loggedIn = false;   bindingActive=false;    activeFlagC = false; busy2 = false; isRegisterTimerActive = false; registerTicks = 0; idleTicks = 0; activeTicks = 0; activeCallCount = 0;
            lastAuthTime = 0;

            activityTicks = 0; inactivityStart = 0;

            CommonGui.getInstance().isPro = true;
            CommonGui.getInstance().sipEnabled = true;  CommonGui.getInstance().autoRestart = true;
            codecIndex = 0; ipkomCallLogTicks = 0;
            callLogAdded = false; notifyId = 0; callRinging = false; bindingDone = false;
            lastDialed = "";
            lastCallId = "";
            lastUserAgent = "";
            lastStatus = "";

            callDisconnecting = false;

            CommonGui.checkpoint();
            // Account name and password are copied from SettingsCache on every start, so changed
            // credentials take effect on restart; the cache is read again first, as a login on
            // the launcher's form saves them while the service runs.
            CommonGui.refreshState();
            accountName2 = SettingsCache.sipUsername;
            lastMessage = SettingsCache.password;

            isFirstRegisterPending = true;
            lastHeartbeat = PhoneCore.now();

            activeCallId = -1;

            if (sipStack!=null)
            {
                CommonGui.checkpoint();
                // An engine that is not registered to the current server and user is stopped, even
                // before the in-call check below.
                try { if (sipStack.engine!=null && !sipStack.engine.isRegisteredTo(SettingsCache.serverAddressOrig, SettingsCache.sipUsername)) sipStack.engine.stop(); } catch (Throwable e) { }

                // With a call in progress the old stack stays, and FCM setup and registration are
                // skipped as well.
                if (hasActiveCalls())
                {
                    CommonGui.getInstance().putToDebugLog("EVENT, phoneservice SipStack started c, skip StartSipStackAndRegister because in call", 5);
                    return;
                }
                // The old stack is destroyed and waited for before the replacement is built. Each
                // step is guarded so a failure does not block the replacement.
                try { sipStack.destroy(true); } catch (Throwable e) { }
                try { sipStack.waitFor(); } catch (Throwable t) { }
                isSipStackActive = false;
            }

            sipStack = new SipStackManager(getApplicationContext(), PhoneService.instance);

            setProfileHeaders(-1);

            CommonGui.checkpoint(); sipStack.start();
            CommonGui.getInstance().savePreferenceBool("isfirstrun", false);

            if(CommonGui.getInstance().enableFcm())
            {
                CommonGui guiInstance = CommonGui.getInstance();

                try
                {
                    // An enablepush value of 0 or less, or a missing one, becomes 1.
                    int enablepush = guiInstance.getIntParameter("enablepush", -1); if(enablepush <= 0) enablepush = 1;
                    if(PhoneService.instance == null)
                    {
                        CommonGui.getInstance().log(2, "ERROR, FCMEnablePushNotifications Phoneservice instance is NULL");
                    }
                    else if(PhoneService.instance.sipStack == null)
                    {
                        CommonGui.getInstance().log(2, "ERROR, FCMEnablePushNotifications Phoneservice sipStack instance is NULL");
                    }
                    else
                    {
                        String regToken = guiInstance.fcmGetToken();
                        // A missing token is logged and sets isfcmworking to false, but
                        // setPushNotifications is still called with that token.
                        if (regToken == null || regToken.length() < 2)
                        {
                            CommonGui.getInstance().log(2, "ERROR, FCMEnablePushNotifications failed to get FCM token, use background service instead");
                            guiInstance.saveParameter("isfcmworking", "false");
                        }

                        boolean ok = PhoneService.instance.sipStack.setPushNotifications(enablepush, regToken, "", "");

                        guiInstance.savePreferenceBool("fcm_isdisabled_flag", false);
                        if(ok)
                        {
                            guiInstance.log(2, "EVENT, FCM MyFirebase push notifications are ENABLED successfully: " + Integer.toString(enablepush) + ", token: " + regToken);
                        }
                        else
                        {
                            guiInstance.log(2, "ERROR, FCM MyFirebase push notifications are ENABLED, but FAILED: " + Integer.toString(enablepush) + ", token: " + regToken);
                        }

                        // subscribe to the wakeup topic
                        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                        String topic = "fcmcallswakeup";
                        // Topic names must match [a-zA-Z0-9-_.~%]{1,900}, or subscribeToTopic
                        // throws. The exception is caught below and only logged, so
                        // connectionServiceStatus is not set.
                        messaging.subscribeToTopic(topic);

                        // Set after the topic subscription call has returned.
                        CommonGui.connectionServiceStatus = 1;
                    }
                }
                catch (Throwable t)
                {
                    guiInstance.logError(2, "commongui FCMEnablePushNotifications", t);
                }
            }
            else
            {
                CommonGui.getInstance().fcmDisablePushNotifications();
            }

            isSipStackActive = true;

            CommonGui.getInstance();
            CommonGui.enableNativeCallReceiver();
            CommonGui.getInstance().putToDebugLog("EVENT, phoneservice SipStack started b, StartSipStackAndRegister exec", 5);

            if (sipStack!=null && sipStack.engine!=null)
            {
                // retryCount holds the engine's local port.
                retryCount = sipStack.engine.getLocalPort();
            }

            registerAccounts();
        }
        catch (Throwable t)
        {
            CommonGui.getInstance().logError(3, "phoneservice SipStack start", t);
        }
    }

    /**
     * Adds an X-Profile header for the given call; callers pass -1, an incoming call its line.
     * Nothing is sent when profileMax is 0 or less, or when the stored picture value is null or
     * shorter than 2 characters.
     */
    public void setProfileHeaders(final int callId)
    {
        try
        {
            if (PhoneCore.profileMax <= 0) return;

            String pi = CommonGui.getInstance().getParameter("profilepicture");
            if (pi != null && pi.length() >= 2)
                sipStack.setHeader(callId, "X-Profile: " + pi);
        }
        catch (Throwable t)
        {
            CommonGui.getInstance().logError(4, "phoneservice SetProfileHeaders", t);
        }
    }

    /**
     * Restarts the stack on low or critical memory when no call is up, at most once per 10
     * minutes; lastNetChange holds the time of that restart.
     */
    public void handleTrimMemory(int level, String whoCalled)
    {
        try
        {
            if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL)
            {
                if (lastNetChange==0 || PhoneCore.now()-lastNetChange>10*60*1000)
                {
                    if (!hasActiveCalls())
                    {
                        lastNetChange = PhoneCore.now();
                        CommonGui.getInstance().log(2, "WARNING, Restarting SipStack because TRIM_MEMORY_RUNNING_LOW received from: " + whoCalled);
                        restartSipStack();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            CommonGui.getInstance().logError(4, "phoneservice TrimMemory", t);
        }
    }

    /**
     * Posts the phone status notification with the app name and the given number. It cannot be
     * swiped away, and tapping it opens the call screen during a call or the phone tab otherwise.
     * Outside a call, the displayNotification values "0", "1" and "2" hide it instead. A
     * successful post sets hasMissedCall, and after more than 20 failures the method returns at
     * once.
     */
    @SuppressLint("NewApi")
    public void putPhoneNotifications(String number)
    {
        int phase = 0;
        CommonGui.checkpoint();
        try
        {
            if (notificationCount > 20) return;

            CommonGui.checkpoint();
            if (!callEnded && (SettingsCache.displayNotification.equals("0") || SettingsCache.displayNotification.equals("1") || SettingsCache.displayNotification.equals("2")))
            {
                phase=1; CommonGui.checkpoint(); hidePhoneNotifications(); return;
            }

            createNotificationChannel3(5,false);

            CommonGui.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications called");
            phase=2; CommonGui.checkpoint();
            if(TabAct.instance != null) TabAct.instance.updateEncryptionIcon();

            phase=4;
            if (largeIcon==null)
            {
                CommonGui.checkpoint();
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            }

            phase=5; CommonGui.checkpoint();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager!=null) manager.cancel(6812697);

            phase=6; CommonGui.checkpoint();
            CharSequence from = SettingsCache.appName;
            long   when = CommonGui.getCurrentTimeMillis();
            phase=7;  CommonGui.checkpoint();

            String tickerText = SettingsCache.appName + " " + getResources().getString(R.string.notification_phone1) + " " + number;
            // Build type 52 leaves the number out of the title.
            if(PhoneCore.buildType == 52) tickerText = SettingsCache.appName + " - No#";

            phase=8;
            CommonGui.checkpoint();
            Intent notificationIntent;
            if (callEnded)
            {
                CommonGui.checkpoint();
                phase=9; notificationIntent = new Intent(this, Call.class);
            }
            else
            {
                CommonGui.checkpoint();
                phase=10; notificationIntent = new Intent(this, TabAct.class);
            }
            phase=11; notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            notificationIntent.putExtra("tab", "phone");

            phase=20; CommonGui.checkpoint();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            phase=21;

            CommonGui.checkpoint();
            String text = getResources().getString(R.string.notification_phone2);
            if (getSipSettings().isRegistered())
                text = text + " (Registered.)";

            CommonGui.checkpoint();
            Notification notification;
            if (CommonGui.getSdkVersion()>=16)
            {
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 16");

                phase=22; CommonGui.checkpoint();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId(false));
                builder.setContentTitle(tickerText);
                builder.setContentText(text);
                builder.setAutoCancel(true);
                builder.setChannelId(getNotificationChannelId(false));
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.icon);
                builder.setLargeIcon(largeIcon);
                builder.setContentIntent(contentIntent);
                builder.setPriority(1);

                notification = builder.build();
                CommonGui.checkpoint();
                phase=23;
            }
            else if (CommonGui.getSdkVersion()>=11)
            {
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 11");

                phase=24; CommonGui.checkpoint();
                notification = new Notification.Builder(this)
                        .setContentTitle(tickerText)
                        .setContentText(text)
                        .setTicker(from)
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(largeIcon)
                        .setContentIntent(contentIntent)
                        .getNotification();
                CommonGui.checkpoint();
                phase=25;
            }
            else
            {
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel old");

                CommonGui.checkpoint();
                phase=26;
                notification = new Notification(R.drawable.icon, from, when);

                CommonGui.checkpoint();
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.phone_notification);
                Bitmap bmpIcon;
                if(getSipSettings().isRegistered())
                {
                    CommonGui.checkpoint();
                    phase=27;
                    bmpIcon = CommonGui.getIconMediumBitmap();
                }
                else
                {
                    CommonGui.checkpoint();
                    phase=28;
                    bmpIcon = CommonGui.getIconMediumBitmapNotRegistered();
                }

                contentView.setImageViewBitmap(R.id.image, bmpIcon);

                CommonGui.checkpoint();
                phase=29;
                contentView.setTextViewText(R.id.text1, tickerText);
                phase=19;
                contentView.setTextViewText(R.id.text2, getResources().getString(R.string.notification_phone2));
                notification.contentView = contentView;
                phase=30; CommonGui.checkpoint();
                notification.contentIntent = contentIntent;
                phase=31;
            }

            CommonGui.checkpoint();
            // FLAG_NO_CLEAR keeps the notification from being swiped away.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            phase=32;
            manager.notify(6812697, notification);
            phase=39;
            hasMissedCall = true;
            phase=33; CommonGui.checkpoint();
        }
        catch (Throwable t)
        {
            notificationCount++;
            CommonGui.getInstance().logError(3, "phoneservice PutPhoneNotifications (" + Integer.toString(phase) + ")", t);
        }
        CommonGui.checkpoint();
    }

    /**
     * Places an outgoing API call after the filter rules have rewritten the number. When the stack
     * asks for a reset first, it is rebuilt and ApiCallAfterRestartRunnable makes the call 1200 ms
     * later. Otherwise the X-Profile header is set and the call goes out at once.
     */
    public void initiateApiCall(String destUrlEnc, int callId)
    {
        try
        {
            destUrlEnc = applyFilterRules(destUrlEnc);
            if(sipStack.shouldResetBeforeCall() == true)
            {
                CommonGui.getInstance().putToDebugLog("EVENT, InitiateApiCall restart SipStack", 5);

                if(sipStack != null) sipStack.destroy(false);
                sipStack = null;
                isSipStackActive = false;

                sipStack = new SipStackManager(getApplicationContext(), PhoneService.instance);
                sipStack.start();
                isSipStackActive = true;
                CommonGui.getInstance().enableNativeCallReceiver();

                Handler handler = new Handler();
                // The Runnable reads the sipStack field when it runs, so it uses whatever stack
                // exists after the delay.
                handler.postDelayed(new ApiCallAfterRestartRunnable(this, -1, destUrlEnc, callId), 1200L);

            }
            else
            {
                setProfileHeaders(-1);

                sipStack.setVideoState(-1, destUrlEnc, callId);
            }
        }
        catch (Throwable t)
        {
            CommonGui.getInstance().logError(4, "phoneservice InitiateApiCall", t);
        }

    }

    /**
     * Teardown steps are wrapped separately, so a failure in an earlier step still lets waitFor() run
     * and the stack be replaced. The new stack receives the static instance, not necessarily this
     * object.
     */
    public final void restartSipStack() {
        try {
            this.sipRestarted = true;
            this.sipRestartTime = PhoneCore.now();
            CommonGui.reset();
            if (this.sipStack != null) {
                CommonGui.reset();
                getSipSettings().resetPending = false;
                try {
                    if (this.sipStack.engine != null
                            && !this.sipStack.engine.isRegisteredTo(SettingsCache.serverAddressOrig, SettingsCache.sipUsername)) {
                        this.sipStack.engine.stop();
                    }
                } catch (Throwable ignored) {
                }
                CommonGui.reset();
                try {
                    this.sipStack.destroy(true);
                } catch (Throwable ignored) {
                }
                CommonGui.reset();
                // Waits for the old stack to finish before the replacement is built.
                this.sipStack.waitFor();
                CommonGui.reset();
                this.sipStack = null;
                isSipStackActive = false;
            }
            CommonGui.reset();
            // isSipStackActive becomes true only after start() returns. If construction or start
            // throws, it stays false from the teardown above.
            this.sipStack = new SipStackManager(getApplicationContext(), instance);
            CommonGui.reset();
            this.sipStack.start();
            CommonGui.reset();
            isSipStackActive = true;
            CommonGui.getInstance().enableNativeCallReceiver();
            CommonGui.reset();
            CommonGui.getInstance().putToDebugLog("EVENT, phoneservice SipStack ReStarted", 5);
            if (this.sipStack != null && this.sipStack.engine != null) {
                CommonGui.reset();
                // retryCount is refreshed only when the new stack exposes its engine.
                retryCount = this.sipStack.engine.getLocalPort();
            }
            CommonGui.reset();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "phoneservice RestartSipStack", e);
        }
    }

    /**
     * Notifications are hidden and saveSettings() runs before destroy(true) stops the stack. Fields
     * are cleared only after destroy(true) returns.
     */
    public final void stopSipStack() {
        try {
            CommonGui.reset();
            if (this.sipStack != null) {
                CommonGui.reset();
                CommonGui.reset();
                hideChatNotifications();
                CommonGui.reset();
                hidePhoneNotifications();
                CommonGui.reset();
                CommonGui.getInstance().putToDebugLog("EVENT, phoneservice StopSipStack API_SaveSettings", 4);
                this.sipStack.saveSettings();
                CommonGui.reset();
                CommonGui.getInstance().putToDebugLog("EVENT, phoneservice StopSipStack API_Stop", 4);
                this.sipStack.destroy(true);
                CommonGui.reset();
                this.sipStack = null;
                notifyEnabled = true;
                isSipStackActive = false;
            }
            CommonGui.reset();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phoneservice StopSipStack", e);
        }
    }

    /** Delivers the chat that onChatReceived held back while the chat screen was being built. */
    public final void wakeup() {
        if (!PendingChat.waiting) return;
        PendingChat.waiting = false;
        new Handler(getMainLooper()).post(() -> handleChatReceived(PendingChat.from, PendingChat.message));
    }

    /**
     * Plays a short beep and strips a group prefix. The message goes to the open chat when it
     * comes from the number shown there; otherwise a chat notification is posted and the message
     * is saved as missed. With the chat flag set but no Chat instance, the message is neither
     * shown nor saved. A GUI tone also plays when no call is in progress.
     */
    public final void handleChatReceived(String from, String message) {
        try {
            // Short 150 ms beep at full volume (100 on the 0-100 scale). The generator is released
            // once the beep has played.
            ToneGenerator toneGenerator = new ToneGenerator(5, 100);
            toneGenerator.startTone(24, 150);
            new Handler(getMainLooper()).postDelayed(toneGenerator::release, 150);
            try {
                // group messages carry a "GROUP:<group>:" prefix before the text
                int indexOf = message.indexOf("GROUP:");
                // "GROUP:team:hello" becomes "hello". Without a second ':' after the group, all
                // text after "GROUP:" is kept.
                if (indexOf >= 0) {
                    int start = indexOf + 6;
                    message = message.substring(start).trim();
                    indexOf = message.indexOf(":");
                    if (indexOf > 0) {
                        message = message.substring(indexOf + 1).trim();
                    }
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(3, "phoneservice HandleChatReceived inner", e);
            }
            String contactName;
            if (chatVisible) {
                if (Chat.instance != null) {
                    String shownNumber = "";
                    try {
                        if (Chat.instance.toNumberInput != null) {
                            shownNumber = Chat.instance.toNumberInput.getText().toString().trim();
                        }
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(3, "phoneservice OnChatReceived inner", e);
                    }
                    if (shownNumber == null) {
                        shownNumber = "";
                    }
                    // The message belongs to the open chat when the sender equals
                    // Chat.contactNumber or the number typed in the chat's To field.
                    if (Chat.contactNumber.equals(from) || shownNumber.equals(from)) {
                        Chat.instance.showIncomingChat(message);
                    } else {
                        putChatNotifications("chat", from, message);
                        contactName = Call.getContactNameFromNumber(from, true);
                        Chat.saveMissedIncomingChat("chat", from, contactName, message, "");
                    }
                }
            } else {
                putChatNotifications("chat", from, message);
                contactName = Call.getContactNameFromNumber(from, true);
                Chat.saveMissedIncomingChat("chat", from, contactName, message, "");
            }
            if (!callEnded) {
                CommonGui.getInstance().playGuiTone();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "phoneservice HandleChatReceived", e);
        }
    }

    /**
     * Hands a log text to the AutoprovTask worker for upload, starting the worker first when
     * AutoprovTask.enabled is false. The text and the request flag go through AutoprovTask's
     * static fields.
     */
    public final void sendLog(String logText) {
        CommonGui.reset();
        int step = 0;
        try {
            CommonGui.getInstance().log(2, "EVENT, PhoneService SendLog exec");
            if (!AutoprovTask.enabled) {
                try {
                    if (this.sendLogWorker != null) {
                        AutoprovTask.stop();
                        this.sendLogWorker = null;
                    }
                } catch (Throwable ignored) {
                }
                this.sendLogWorker = null;
                CommonGui.getInstance().log(2, "WARNING, PhoneService SendLog start WorkerThread because it is NOT running");
                this.sendLogWorker = new AutoprovTask(instance, false);   // LogWorkerThread hands the closed log to it
                this.sendLogWorker.start();
            }
            step = 4;
            AutoprovTask.closeSocket = logText;
            step = 5;
            AutoprovTask.sendRequested = true;
            step = 6;
            CommonGui.reset();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "phoneservice SendLog (" + Integer.toString(step) + ")", e);
        }
    }

    /**
     * Records a finished call. It updates recents, adds a call log row, notes unknown numbers and
     * starts a recents recalculation. The type is "0" outgoing, "1" answered or "2" missed, and a
     * missed call also posts the missed-calls notification. storeCallHistory must be one character
     * other than "3". For brand 80 the logging is replaced by setting hangupRequested.
     */
    public final void addToCallLog(String number, String type, String recorded, long duration, int line) {
        try {
            if (fallbackName == null) {
                fallbackName = "";
            }
            String name = fallbackName;
            // A pending foreground restart runs here, once per call.
            if (this.restartAfterCall) {
                restartInForegroundMode("from Call Finished");
                this.restartAfterCall = false;
            }
            if (fgStarted && !SettingsCache.androidVoiceRecording) {
                if (this.sipStack == null) {
                    CommonGui.getInstance().log(2, "ERROR, phoneservice AddToCallLog disable temporary voicerec: sipstack is NULL");
                } else {
                    this.sipStack.sendRequest(0, 0, "");
                    fgStarted = false;
                }
            }
            autoStart = true;
            if (SettingsCache.storeCallHistory != null && SettingsCache.storeCallHistory.length() == 1 && !SettingsCache.storeCallHistory.equals("3")) {
                if (PhoneCore.brandId == 80) {
                    CommonGui.getInstance().hangupRequested = true;
                    return;
                }
                // The line's stored display name wins over fallbackName, and the line row is
                // removed afterwards.
                String displayName = callLines != null && line > 0 && callLines.get(Integer.valueOf(line)) != null
                        && callLines.get(Integer.valueOf(line)).get(9) != null
                        && callLines.get(Integer.valueOf(line)).get(9).length() > 0
                        ? callLines.get(Integer.valueOf(line)).get(9) : name;
                try {
                    if (callLines != null) {
                        callLines.remove(Integer.valueOf(line));
                    }
                } catch (Throwable e) {
                    CommonGui.getInstance().logError(3, "phoneservice AddToCallLog inner EP", e);
                }
                if (CommonGui.getInstance().getIntParameter("successfulcalls", 0) > 2) {
                    proxyUsed = true;
                }
                CommonGui.getInstance().putToDebugLog("EVENT, phoneservice CDR added; AddToCallLog(); number: " + number + "; name: " + displayName + "; type: " + type + "; recorded: " + recorded + "; duration: " + duration, 5);
                if (number != null && number.length() > 0) {
                    long startTime;
                    // The logged start time is the ringing time when known, and the current time
                    // otherwise.
                    if (callStartTime > 0L) {
                        startTime = callStartTime;
                    } else {
                        startTime = CommonGui.getCurrentTimeMillis();
                    }
                    callStartTime = 0L;
                    String durationText = "";
                    if (duration > 10L) {
                        busy2 = true;
                    }
                    try {
                        // The duration is written as "mm:ss" with both parts padded to two digits:
                        // 5 s gives "00:05", 125 s gives "02:05" and 605 s gives "10:05". Minutes
                        // go past 59, so 3725 s gives "62:05".
                        long minutes = duration / 60L;
                        long seconds = duration % 60L;
                        if (minutes < 10L) {
                            durationText = durationText + "0";
                        }
                        StringBuilder builder;
                        if (minutes == 0L) {
                            builder = new StringBuilder();
                            builder.append(durationText);
                            builder.append("0:");
                        } else {
                            builder = new StringBuilder();
                            builder.append(durationText);
                            builder.append(Long.toString(minutes));
                            builder.append(":");
                        }
                        durationText = builder.toString();
                        if (seconds < 10L) {
                            durationText = durationText + "0";
                        }
                        durationText = durationText + Long.toString(seconds);
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(3, "phoneservice AddToCallLog calc duration", e);
                    }
                    String recordedText = recorded == null ? "" : recorded;
                    String accountName = "";
                    List<String> activeAccount = CommonGui.getInstance().getActiveAccount();
                    // The account shown in the row is the active account's display name, or its
                    // user name when that is empty.
                    if (activeAccount != null && activeAccount.size() > 0 && activeAccount.get(0) != null && activeAccount.get(0).length() > 0) {
                        String accountDisplay = activeAccount.get(6);
                        if (accountDisplay == null) {
                            accountDisplay = "";
                        }
                        String accountUser = activeAccount.get(0);
                        if (accountUser == null) {
                            accountUser = "";
                        }
                        if (accountDisplay.length() > 0) {
                            accountName = accountDisplay;
                        } else if (accountUser.length() > 0) {
                            accountName = accountUser;
                        }
                        if (accountName.indexOf("@") > 0) {
                            // the domain part is dropped only when the user parts of all accounts are distinct
                            List<String> userNames = new ArrayList<>();
                            if (CommonGui.accounts != null) {
                                for (int k = 0; k < CommonGui.accounts.size(); k++) {
                                    String userName = CommonGui.accounts.get(k).get(0);
                                    if (userName != null && userName.length() > 0) {
                                        if (userName.indexOf("@") > 0) {
                                            userName = userName.substring(0, userName.indexOf("@"));
                                        }
                                        userNames.add(userName);
                                    }
                                }
                            }
                            if (userNames.size() > 0 && new HashSet<>(userNames).size() == userNames.size()) {
                                accountName = accountName.substring(0, accountName.indexOf("@"));
                            }
                        }
                    }
                    String contactId = Call.getContactIdFromNumber(number);
                    if (contactId == null || contactId.trim().length() <= 0) {
                        contactId = "-1";
                    }
                    // Recents are updated only when the list already has rows.
                    if (recentsList != null && recentsList.size() > 0) {
                        List<String> recent = new ArrayList<>();
                        String recentName = displayName != null && displayName.length() > 0 ? displayName : number;
                        long now = CommonGui.getCurrentTimeMillis();
                        // the current time reduced to its leading digits
                        long rank = 1000L;
                        // For example, a current time of 123456789012345 has 15 digits and gives a
                        // rank of 123456.
                        if (now > 999999999999L) {
                            rank = now / 1000000000L;
                        } else if (now > 99999999999L) {
                            rank = now / 100000000L;
                        } else if (now > 9999999999L) {
                            rank = now / 10000000L;
                        } else if (now > 999999999L) {
                            rank = now / 1000000L;
                        } else if (now > 99999999L) {
                            rank = now / 100000L;
                        } else if (now > 9999999L) {
                            rank = now / 10000L;
                        } else if (now > 999999L) {
                            rank = now / 1000L;
                        } else if (now > 99999L) {
                            rank = now / 100L;
                        } else if (now > 9999L) {
                            rank = now / 10L;
                        }
                        // Only the first row with the same number is removed before the new row
                        // goes to the top.
                        for (int k = 0; k < recentsList.size(); k++) {
                            if (recentsList.get(k) != null && recentsList.get(k).size() >= 3 && recentsList.get(k).get(1).equalsIgnoreCase(number)) {
                                recentsList.remove(k);
                                break;
                            }
                        }
                        recent.add(0, recentName);
                        recent.add(1, number);
                        recent.add(2, Long.toString(startTime));
                        recent.add(3, type);
                        recent.add(4, Long.toString(rank));
                        recent.add(5, contactId);
                        recentsList.add(0, recent);
                        CommonGui.getInstance().saveRecentsToSettings();
                    }
                    // The settings "0" and "1" keep a call log; "2" updates only recents.
                    if (SettingsCache.storeCallHistory.equals("0") || SettingsCache.storeCallHistory.equals("1")) {
                        List<String> entry = new ArrayList<>();
                        if (displayName == null || displayName.length() <= 0) {
                            displayName = Call.getContactNameFromNumber(number, false);
                        }
                        entry.add(0, displayName == null || displayName.length() <= 0 ? number : displayName);
                        entry.add(1, number);
                        entry.add(2, Long.toString(startTime));
                        entry.add(3, type);
                        entry.add(4, durationText);
                        entry.add(5, recordedText);
                        entry.add(6, accountName);
                        callHistory.add(0, entry);
                        // Above 1500 rows, the log is cut down to the newest 500.
                        if (callHistory.size() > 1500) {
                            while (callHistory.size() > 500) {
                                callHistory.remove(callHistory.size() - 1);
                            }
                        }
                        // calls older than the days "keepcallhistory" keeps go too
                        long kept = PhoneCore.now() - CommonGui.getInstance().getIntParameter("keepcallhistory", 90) * 86400000L;
                        // Rows older than keepcallhistory days (default 90) are removed, except
                        // row 0. A row with an unreadable time counts as kept.
                        for (int i = callHistory.size() - 1; i > 0; i--) if (CommonGui.parseLongOrDefault(callHistory.get(i).get(2), kept) < kept) callHistory.remove(i);
                        searchRecalcNeeded = true;
                        CommonGui.getInstance().saveParameter("recalc_search_ct", "true");
                    }
                    // An unknown number is added once to authRealm; on that first addition
                    // codecName gets the number and autoAnswer is cleared.
                    if (contactId == null || contactId.trim().length() <= 0 || contactId.equals("-1")) {
                        String[] split = (authRealm == null || authRealm.length() <= 0) ? null : authRealm.split(",");
                        boolean found = false;
                        if (split != null) {
                            for (int k = 0; k < split.length; k++) {
                                if (split[k].equalsIgnoreCase(number)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            if (authRealm.length() <= 0) {
                                authRealm = number;
                            } else {
                                authRealm = authRealm + "," + number;
                            }
                            autoAnswer = false;
                            codecName = number;
                        }
                    }
                    if (type.equals("2")) {
                        putCallNotifications();
                    }
                    this.recalculateTask = null;
                    this.recalculateTask = new RecalculateRecentsTask((byte) 0);
                    this.recalculateTask.execute(new String[]{""});
                    callLogAdded = true;
                    if (busy2) {
                        CommonGui.getInstance().saveContactUsage(Call.getContactIdFromNumber(number));
                    }
                    CommonGui.getInstance().log(5, "phoneservice AddToCallLog finished");
                }
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "phoneservice AddToCallLog", e);
        }
    }

    /**
     * Splits each batch entry into single lines. An entry with at most one ",NEOL \r\n" goes whole
     * to processNotifications, which removes the terminator, while an entry with several is split
     * on it. A null entry counts as empty.
     */
    public final void receiveNotifications(ArrayList<String> notifications) {
        try {
            StringBuilder append = new StringBuilder("ReceiveNotifications: ");
            append.append(notifications.size());
            int i = 0;
            while (i < notifications.size()) {
                String notification = notifications.get(i);
                if (notification == null) {
                    notification = "";
                }
                notification = notification.trim();
                if (notification.length() == 0 || notification.indexOf(",NEOL \r\n") == notification.lastIndexOf(",NEOL \r\n") || notification.indexOf(",NEOL \r\n") == notification.lastIndexOf(",NEOL \r\n")) {
                    processNotifications(notification);
                } else {
                    String[] split = notification.split(",NEOL \r\n");
                    if (split != null) {
                        for (int k = 0; k < split.length; k++) {
                            if (split[k] != null) {
                                processNotifications(split[k]);
                            }
                        }
                    }
                }
                i++;
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phoneservice on ReceiveNotifications", e);
        }
    }

    /**
     * Stops this service and starts it again, through startForegroundService on API 26 and up.
     * foregroundPending makes the next onStartCommand call myStartForegroundService, which such a
     * start requires.
     */
    public final void restartInForegroundMode(String from) {
        try {
            stopSelf();
        } catch (Throwable ignored) {
        }
        try {
            networkType = 0;
            foregroundPending = true;
            Intent intent = new Intent(MyApplication.getContext(), PhoneService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                CommonGui.getInstance().log(2, "EVENT, RestartInForegroundMode: startForegroundService exec from: ".concat(String.valueOf(from)));
                startForegroundService(intent);
                CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground", true);
                return;
            }
            CommonGui.getInstance().log(2, "EVENT, RestartInForegroundMode: startService exec from: ".concat(String.valueOf(from)));
            startService(intent);
            CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground", false);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(4, "phoneservice RestartInForegroundMode", e);
        }
    }

    /**
     * Takes the service out of the foreground. On API 24 and up, stopForeground(true) removes its
     * notification. On older systems the service is stopped and started again as a plain service,
     * and a failing start is logged.
     */
    public final void removeFromForeground(String from) {
        int step = 0;
        try {
            foregroundPending = false;
            foregroundFallback = false;
            if (Build.VERSION.SDK_INT >= 24) {
                step = 2;
                stopForeground(true);
                return;
            }
            try {
                stopSelf();
            } catch (Throwable ignored) {
            }
            step = 12;
            Intent intent = new Intent(MyApplication.getContext(), PhoneService.class);
            try {
                startService(intent);
                CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground", false);
                return;
            } catch (Throwable startError) {
                step = 17;
                if (Build.VERSION.SDK_INT < 26) {
                    step = 23;
                    CommonGui.getInstance().logError(4, "phoneservice RemoveFromForeground Inner (" + Integer.toString(23) + "): " + from, startError);
                    return;
                }
                step = 20;
                CommonGui.getInstance().log(2, "EVENT, RemoveFromForeground failback to foreground service at: ".concat(String.valueOf(from)));
                networkType = 0;
                foregroundPending = true;
                step = 21;
                foregroundFallback = true;
                startForegroundService(intent);
                CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground", true);
                return;
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(4, "phoneservice RemoveFromForeground (" + Integer.toString(step) + ")", e);
        }
    }

    /**
     * Returns false when there is no stack; otherwise true when isInCall() reports more than zero.
     */
    public final boolean hasActiveCalls() {
        if (this.sipStack == null) {
            return false;
        }
        return this.sipStack.isInCall() > 0;
    }

    /** The app removed from the recent apps: "removefromtask" 1 exits and unregisters (not during a call), 2 always. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        int mode = CommonGui.getInstance().getIntParameter("removefromtask", PhoneCore.removeFromTask);
        if (mode == 2 || mode == 1 && !hasActiveCalls()) CommonGui.getInstance().handleExit(this, "TaskRemoved", null);
    }

    /**
     * Returns false when there is no stack; otherwise returns isActive() from the stack.
     */
    public final boolean isSipReady() {
        if (this.sipStack == null) {
            return false;
        }
        return this.sipStack.isActive();
    }

    /**
     * Doze handling (ListenForDozeMode) applies from API 23 up to 28, as in onStartCommand.
     */
    public final boolean isDozeModeSupported() {
        return Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29;
    }

	/**
	 * Periodic work run by the main timer on each tick that passes its gate. Each job keeps its
	 * own tick counter or timestamp. A tick is 100 ms normally and 600 ms while idle, so tick
	 * counts are not fixed times. Jobs include PBX API requests, the inactivity exit, presence
	 * requests, queued HTTP responses, stack restarts with backoff, settings and call log saves,
	 * the call timer, the status display, credit polling and notifications.
	 */
	public final void onTimerCycle()
	{
		try
		{
			long now = PhoneCore.now();

			// PBX API jobs in ipkom mode 80: a login while authentication is pending, otherwise
			// call log requests and a one-time contact list request.
			if (PhoneCore.ipkomMode == 80)
			{
				if (CommonGui.getInstance().ipkomAuthPending)
				{
					if (ipkomAuthTicks == 0)
					{
						CommonGui commonGui = CommonGui.getInstance();
						try
						{
							if (!commonGui.ipkomAuthPending)
							{
								commonGui.log(2, "EVENT, IpkomApiAuth: not needed, already authenticated");
							}
							else
							{
								commonGui.log(2, "EVENT, IpkomApiAuth exec");
								String ipbxUrl = commonGui.getParameter("ipkom_ipbxurl");
								if (ipbxUrl != null && ipbxUrl.length() >= 3)
								{
									String apiUsername = commonGui.getParameter("ipkom_apiusername");
									String apiPassword = commonGui.getParameter("ipkom_apipassword");
									String token = commonGui.getParameter("ipkom_token");
									if (apiUsername == null || apiUsername.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomApiAuth: apiusername is NULL");
									}
									if (apiPassword == null || apiPassword.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomApiAuth: apipassword is NULL");
									}
									if (token == null || token.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomApiAuth: token is NULL");
									}
									String host = ipbxUrl.trim().toLowerCase();
									if (host.trim().indexOf("*") == 0)
									{
										host = host.substring(1);
									}
									String apiUrl = (host.indexOf("http:") != 0 && host.indexOf("https:") != 0
											? "https://" + host : host) + "/api/user_api_login";
									// The "[POST]" marker and the JSON body are appended to the
									// URL for queueHttpRequest, and the reply is tagged
									// "ipkom_apiauth".
									commonGui.queueHttpRequest(apiUrl + "[POST]{\"username\":\"" + apiUsername + "\",\"password\":\"" + apiPassword
											+ "\",\"token\":\"" + token + "\"}", "", "", "", "", "ipkom_apiauth");
								}
								else
								{
									commonGui.log(2, "ERROR, IpkomApiAuth: no ipbxurl URL");
								}
							}
						}
						catch (Throwable e)
						{
							commonGui.logError(2, "commongui: IpkomApiAuth", e);
						}
					}

					// restart
					ipkomAuthTicks++;
					if (ipkomAuthTicks > 600) ipkomAuthTicks = 0;
				}
				else
				{
					if (CommonGui.getInstance().ipkomCallLogPending)
					{
						if (ipkomCallLogTicks == 0)
						{
							CommonGui commonGui = CommonGui.getInstance();
							try
							{
								String ipbxUrl = commonGui.getParameter("ipkom_ipbxurl");
								if (ipbxUrl != null && ipbxUrl.length() >= 3)
								{
									commonGui.log(2, "EVENT, IpkomGetCallLog exec");
									String apiUsername = commonGui.getParameter("ipkom_apiusername");
									String apiPassword = commonGui.getParameter("ipkom_apipassword");
									String token = commonGui.getParameter("ipkom_token");
									if (apiUsername == null || apiUsername.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomGetCallLog: apiusername is NULL");
									}
									if (apiPassword == null || apiPassword.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomGetCallLog: apipassword is NULL");
									}
									if (token == null || token.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomGetCallLog: token is NULL");
									}
									String host = ipbxUrl.trim().toLowerCase();
									if (host.trim().indexOf("*") == 0)
									{
										host = host.substring(1);
									}
									String apiUrl = (host.indexOf("http:") != 0 && host.indexOf("https:") != 0
											? "https://" + host : host) + "/api/get_call_log";
									commonGui.queueHttpRequest(apiUrl + "[POST]{\"username\":\"" + apiUsername + "\",\"password\":\"" + apiPassword
											+ "\",\"token\":\"" + token + "\",\"exten\":\"" + commonGui.getParameter("ipkom_extension")
											+ "\",\"callstype\":\"all\",\"time\":\"" + commonGui.getParameter("ipkom_lastcallhistory_get")
											+ "\",\"limit\":\"100\"}", "", "", "", "", "ipkom_getcallhistory");
								}
								else
								{
									commonGui.log(2, "ERROR, IpkomGetCallLog: no ipbxurl URL");
								}
							}
							catch (Throwable e)
							{
								commonGui.logError(2, "commongui: IpkomGetCallLog", e);
							}
						}

						// restart
						ipkomCallLogTicks++;
						if (ipkomCallLogTicks > 1200) ipkomCallLogTicks = 0;
					}

					// startSipStack sets autoRestart, so the contact list is requested once per
					// stack start.
					if (CommonGui.getInstance().autoRestart)
					{
						CommonGui.getInstance().autoRestart = false;
						CommonGui commonGui = CommonGui.getInstance();
						try
						{
							String ipbxUrl = commonGui.getParameter("ipkom_ipbxurl");
							if (ipbxUrl != null && ipbxUrl.length() >= 3)
							{
								commonGui.log(2, "EVENT, IpkomGetContacts exec");
								String apiUsername = commonGui.getParameter("ipkom_apiusername");
								String apiPassword = commonGui.getParameter("ipkom_apipassword");
								String token = commonGui.getParameter("ipkom_token");
								if (apiUsername == null || apiUsername.length() <= 0)
								{
									commonGui.log(2, "ERROR, IpkomGetContacts: apiusername is NULL");
								}
								if (apiPassword == null || apiPassword.length() <= 0)
								{
									commonGui.log(2, "ERROR, IpkomGetContacts: apipassword is NULL");
								}
								if (token == null || token.length() <= 0)
								{
									commonGui.log(2, "ERROR, IpkomGetContacts: token is NULL");
								}
								String host = ipbxUrl.trim().toLowerCase();
								if (host.trim().indexOf("*") == 0)
								{
									host = host.substring(1);
								}
								String apiUrl = (host.indexOf("http:") != 0 && host.indexOf("https:") != 0
										? "https://" + host : host) + "/api/get_phone_book";
								commonGui.queueHttpRequest(apiUrl + "[POST]{\"username\":\"" + apiUsername + "\",\"password\":\"" + apiPassword + "\",\"token\":\""
										+ token + "\",\"exten\":\"" + commonGui.getParameter("ipkom_extension") + "\",}", "", "", "", "",
										"ipkom_getcontacts");
							}
							else
							{
								commonGui.log(2, "ERROR, IpkomGetContacts: no ipbxurl URL");
							}
						}
						catch (Throwable e)
						{
							commonGui.logError(2, "commongui: IpkomGetContacts", e);
						}
					}
				}
			}

			//*****************************************************

			activityTicks++;

			// Every 101 ticks, the app exits when no screen flag is set, no call is up, FCM works,
			// runservice is 0 or less and the idle stretch from inactivityStart has passed 5
			// minutes. inactivityStart is not reset when activity resumes; only startSipStack
			// resets it.
			if(activityTicks > 100)
			{
				activityTicks = 0;

				if (!anyFlagSet() && !hasActiveCalls())
				{
					if (CommonGui.getInstance().isFcmWorking() && CommonGui.getInstance().getIntParameter("runservice", -1) <= 0)
					{
						if (inactivityStart < 1)
						{
							inactivityStart = now;
						}
						else
						{
							if ((now-inactivityStart)>5*60*1000) // 5 min
							{
								CommonGui.getInstance().log(2,"EVENT, Exiting app and stopping background service, because FCM is working and no activity detected");
								CommonGui.getInstance().handleExit(this,"main_timer",null);
							}
						}
					}
				}
			}

			if (!bgStarted)
			{
				foregroundTicks++;
				if (foregroundTicks > 5)
				{
					foregroundTicks = 0;

					if (TabAct.instance != null && !hasActiveCalls())
					{
						TabAct.instance.handleShortcutAction();
					}
				}
			}

			// When screen or call flags come back after a stretch without any, the stack's
			// connection is checked once.
			if (timerRunning)
			{
				if (anyFlagSet())
				{
					timerRunning = false;

					if (sipStack != null)
					{
						sipStack.checkConnection();
					}
				}
			}
			else
			{
				if (!anyFlagSet())
				{
					timerRunning = true;
				}
			}

			// Shows a NEWUSER presence request once the main screen is visible and neither the
			// call screen nor ringing holds it back. The stored fields are cleared afterwards
			// whatever the outcome.
			if (bindingDone && !callActivityVisible && tabActVisible && !callRinging)
			{
				bindingDone = false;

				String peer = lastDialed;
				String displayname = lastCallId;
				final String useragent = lastUserAgent;
				final String status = lastStatus;

				try
				{
					if (displayname == null) displayname = "";
					if (peer == null) peer = "";

					peer = peer.trim();
					displayname = displayname.trim();

					if (peer.length() > 0 || displayname.length() > 0)
					{
						// With no number, the call ID field stands in for it.
						if (peer.length() <= 0) peer = displayname;

						if (presenceRequested == null)
						{
							presenceRequested = new ArrayList<String>();
						}

						if (presenceRequested.indexOf(peer) < 0)
						{
							Activity targetActivity = null;

							if (tabActVisible && TabAct.instance != null)
							{
								targetActivity = TabAct.instance;
							}
							else if (chatVisible && Chat.instance != null)
							{
								targetActivity = Chat.instance;
							}
							else if (chatInboxListVisible && ChatInboxList.instance != null)
							{
								targetActivity = ChatInboxList.instance;
							}
							else if (callActivityVisible && Call.instance != null)
							{
								targetActivity = Call.instance;
							}

							if (targetActivity != null)
							{
								CommonGui.getInstance().log(5, "EVENT, PresenceRequest peer: " + peer + " displayname: " + displayname);

								String title = targetActivity.getResources().getString(R.string.pres_req_title);
								String returnstring = targetActivity.getResources().getString(R.string.pres_req_msg);

								if (displayname.length() > 0 && !displayname.equalsIgnoreCase(peer))
								{
									returnstring = peer + " - " + displayname + " " + returnstring;
								}
								else
								{
									returnstring = peer + " " + returnstring;
								}

								// With autoaccept_presreq set to 1, the request is accepted
								// without asking.
								if (CommonGui.getInstance().getIntParameter("autoaccept_presreq",0)==1)
								{
									CommonGui.getInstance().log(4,"EVENT, auto accept presence request: NEWUSER event: "+peer+"; name: "+displayname);
									acceptPresenceRequest(peer,displayname,useragent,status);
								}
								else
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(targetActivity);
									LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View layout = inflater.inflate(R.layout.adialog_presence_req,
										(ViewGroup) targetActivity.findViewById(R.id.root_layout));
									TextView text = (TextView) layout.findViewById(R.id.pres_req_msg);
									final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.pres_req_dontask);
									text.setText(returnstring);
									checkbox.setChecked(CommonGui.getInstance().getParameterBool("presenceaskchecked", true));
									builder.setView(layout);
									String abortButton = targetActivity.getResources().getString(R.string.btn_block);
									String allowButton = targetActivity.getResources().getString(R.string.btn_allow);
									// PresenceRequestBlockListener and
									// PresenceRequestAllowListener handle Block and Allow, and the
									// checkbox starts from presenceaskchecked.
									builder.setNegativeButton(abortButton, new PresenceRequestBlockListener(PhoneService.this));
									final String requestPeer = peer;
									final String requestName = displayname;
									builder.setPositiveButton(allowButton, new PresenceRequestAllowListener(PhoneService.this, checkbox, requestPeer, requestName, useragent, status));
									AlertDialog dialog = builder.create();
									dialog.setTitle(title);
									dialog.show();
								}
							}
							else
							{
								CommonGui.getInstance().log(2, "WARNING, PresenceRequest no activity found");
							}
						}
						else
						{
							CommonGui.getInstance().log(2, "EVENT, PresenceRequest skip because already requested from: "+peer+"; name: "+displayname);
						}
					}
					else
					{
						CommonGui.getInstance().log(2, "WARNING, PresenceRequest NO peer and displayname");
					}
				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(2, "phoneservice PresenceRequest", e);
				}

				lastDialed = "";
				lastCallId = "";
				lastUserAgent = "";
				lastStatus = "";
			}

			if (refreshPending)
			{
				refreshTicks++;

				// On the 15th tick the phone list is refreshed, and so is the contact details
				// screen if it is open.
				if (refreshTicks>=15)
				{
					refreshTicks = 0;
					refreshPending = false;
					if (PhoneFragment.instance != null) PhoneFragment.instance.refreshList();
					if (contactDetailsVisible && ContactDetails.instance != null) ContactDetails.instance.populateData();
				}
			}

			// ANSWER results queued by processNotifications are handed to handleHttpResponse in
			// order. Both strings are emptied under the same lock, so their entries stay paired.
			if (CommonGui.displayText!= null && CommonGui.displayText.length() > 0)
			{
				synchronized(CommonGui.displayText)
				{
					// Split the input into events
					String[] inputList = CommonGui.displayText.split("#[_]#");
					// "#[_]#" is a regular expression matching the literal "#_#" separator.
					String[] statusList = CommonGui.statusText2.split("#[_]#");
					CommonGui.displayText = "";
					CommonGui.statusText2 = "";

					for (int i = 0; i < inputList.length; i++)
					{
						if(inputList[i] != null)
						{
							String statusstring = "";
							if (statusList != null && statusList.length > i && statusList[i] != null) statusstring = statusList[i];
							CommonGui.handleHttpResponse(inputList[i], statusstring);
						}
					}
				}
			}

			if (isStatusPending)
			{
				eventCount++;

				if (eventCount > 20)
				{
					isStatusPending = false;
					eventCount = 0;

					if (CommonGui.getSdkVersion() > 15 && callEnded && !anyFlagSet())
					{
						putPhoneNotifications(accountName2);
					}
				}
			}

			lastPingTime++;
			if (lastPingTime > 600)
			{
				lastPingTime = 0;
				CommonGui.getInstance().saveContactImageCache();
			}

			// One check runs 30000 ms after onStartCommand when no call is up. On API 26 and up
			// after a boot start, the service leaves the foreground when incoming calls are off,
			// the background service is disabled, credentials are missing, registration is off or
			// the account has never registered.
			if (firstStartup)
			{
				if (now - lastActivityTime > 30000) // 30 sec
				{
					if (lastRecalcTime == 0 || PhoneCore.now() - lastRecalcTime > 30000) // 30 sec
					{
						lastRecalcTime = PhoneCore.now();

						if (!hasActiveCalls())
						{
							firstStartup = false;

							if (bootRegistered && CommonGui.getSdkVersion() >= 26)
							{
								if (CommonGui.getInstance().getIntParameter("callreceiver", 1) == 0
										|| !CommonGui.getInstance().enableBackgroundService()
										|| !(CommonGui.getInstance().getParameter("sipusername").length()>0)
										|| !(CommonGui.getInstance().getParameter("password").length()>0)
										|| !(CommonGui.getInstance().getIntParameter("register", 1)>0)
										|| !(CommonGui.getInstance().getIntParameter("ever_registered", 1)>0))
								{
									removeFromForeground("main timer, service not needed");
								}
							}
						}
					}
				}
			}

			// If no incoming call has arrived 6000 ms after registering for an API call target,
			// initiateApiCall places the call.
			if(apiCallStart>0 && apiCallTarget!=null && apiCallTarget.length()>0)
			{
				if((now - apiCallStart>6000) && !callEnded)
				{
					CommonGui.getInstance().log(2,"ERROR, API_Call to "+apiCallTarget+" because FCM push received, bot no incoming INVITE received after register");
					initiateApiCall(apiCallTarget,0);
					apiCallStart=-1;
					apiCallTarget="";
				}
			}

			if (callWaitStart != 0)
			{
				if (now - callWaitStart > 7000) // 7 sec
				{
					callWaitStart = 0;
					CommonGui.getInstance().log(1, "ERROR, " + getResources().getString(R.string.err_waiting_call));
					if (Call.instance != null)
					{
						Call.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_call));
					}
					else
					{
						if (TabAct.instance != null)
						{
							TabAct.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_call));
						}
					}
				}
			}

			if (lastMessageTime != 0)
			{
				if (now - lastMessageTime > 7000) // 7 sec
				{
					lastMessageTime = 0;
					CommonGui.getInstance().log(1, "ERROR, " + getResources().getString(R.string.err_waiting_msg));
					if (Call.instance != null)
					{
						Call.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_msg));
					}
					else
					{
						if (TabAct.instance != null)
						{
							TabAct.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_msg));
						}
					}
				}
			}

			if (pendingReconnect)
			{
				pendingReconnect = false;
				hideCallNotifications();
			}

			if (contactsChanged)
			{
				contactsChanged = false;
				hideChatNotifications();
			}

			// Contact SIP URIs are loaded once, while the user is inactive and no call is up.
			if (!SettingsCache.sipUriCached && (!isScreenOn() || computeCallState(5000) == -1) && !hasActiveCalls())
			{
				SettingsCache.sipUriCached = true;
				CommonGui.getInstance().saveParameter("sipuri_cache_called", "true");
				CommonGui.getInstance().loadSipUrisFromContacts();
			}

			// A protocol number passed in through CommonGui.statusText is put in the dial field
			// and handled, then cleared.
			if (CommonGui.getInstance().statusText!= null && CommonGui.getInstance().statusText.length() > 0 && getSipSettings().canHandleProtocol())
			{
				if (PhoneFragment.instance != null)
				{
					CommonGui.getInstance().log(4, "EVENT, ProtocolHandler handle 5");
					PhoneFragment.instance.numberInput.setText(CommonGui.getInstance().statusText);
					PhoneFragment.instance.handleProtocolNumber();
				}
				CommonGui.getInstance().statusText = "";
			}

			// On API 26 and up, with a low battery, no boot start, FCM not working and no call,
			// the service restarts in the foreground when it is needed for incoming calls.
			if(PhoneCore.batteryLow && !bootRegistered && CommonGui.getSdkVersion()>=26)
			{
				if (!hasActiveCalls())
				{
					if (!CommonGui.getInstance().isFcmWorking() && CommonGui.getInstance().getIntParameter("runservice", -1) != 0)
					{
						if (CommonGui.getInstance().getIntParameter("callreceiver", 1) != 0
								&& (CommonGui.getInstance().getParameter("sipusername").length() > 0)
								&& (CommonGui.getInstance().getParameter("password").length() > 0)
								&& (CommonGui.getInstance().getIntParameter("register", 1) > 0)
								&& (CommonGui.getInstance().getIntParameter("ever_registered", 1) > 0)
						)
						{
							restartInForegroundMode("udppermission");
						}
					}
				}
			}

			// Restarts the stack when the user brings it out of idle. It must have been idle last
			// tick and be active now, with no call up and either a network change or more than 5
			// failed registrations. The device must be online, the last restart over 600000 ms
			// ago, fewer than 2000 restarts made and PhoneCore's nextAllowedTime over 120000 ms
			// old.
			if (isSipStackRunning && sipStack != null && !sipStack.isIdle() && !hasActiveCalls() && (PhoneCore.networkChanged || getSipSettings().registerFailCount() > 5) && isOnline()
					&& (lastRestartTime == 0 || PhoneCore.now() - lastRestartTime > 600000) && lastRefreshTime < 2000
					&& (getSipSettings().nextAllowedTime == 0 || PhoneCore.now() - getSipSettings().nextAllowedTime > 120000)
					)
			{
				if (PhoneCore.networkChanged)
				{
					CommonGui.getInstance().putToDebugLog("WARNING, restarting the sipstack on user switch on because network was changed  (" + PhoneCore.formatValue(getSipSettings().registerFailCount()) + " " + PhoneCore.formatValue(getSipSettings().lastOkTime) + " " + PhoneCore.formatValue((PhoneCore.now() - getSipSettings().lastFailTime) / 1000) + ")", 3);
				}
				else
				{
					CommonGui.getInstance().putToDebugLog("WARNING, restarting the sipstack on user switch on because register fail (" + PhoneCore.formatValue(getSipSettings().registerFailCount()) + " " + PhoneCore.formatValue(getSipSettings().lastOkTime) + " " + PhoneCore.formatValue((PhoneCore.now() - getSipSettings().lastFailTime) / 1000) + ")", 3);
				}

				PhoneCore.networkChanged = false;
				lastRefreshTime++;
				checkInterval++;

				if(checkInterval>30) checkInterval=30;

				lastRestartTime = PhoneCore.now();

				getSipSettings().restartRequested = false;

				try
				{
					if (sipStack.engine != null && !sipStack.engine.isRegisteredTo(SettingsCache.serverAddressOrig, SettingsCache.sipUsername))
					{
						sipStack.engine.stop();
					}
				}
				catch (Throwable e)
				{
				}

				// Rebuild the sip stack
				sipStack.destroy(false);
				// Waits for the old stack before the new one is created.
				sipStack.waitFor();
				isSipStackActive = false;

				sipStack = new SipStackManager(getApplicationContext(), instance);
				sipStack.start();
				isSipStackActive = true;
				CommonGui.getInstance().enableNativeCallReceiver();
			}

			// A tick that handles reloadOutbands skips the idle restart check below.
			if (reloadOutbands)
			{
				reloadOutbands = false;
				if (PhoneFragment.instance != null)
				{
					PhoneFragment frag = PhoneFragment.instance;
				}
			}
			else if (sipStack != null && sipStack.isIdle() && sipStack.shouldReset() > 0 && isOnline()
					&& (lastRestartTime == 0 || PhoneCore.now() - lastRestartTime > 60000) && lastRefreshTime < 2000
					)
			{
				// Restarts an idle stack that reports a reset reason, at least 60000 ms after the
				// last restart. The log names reason 1 "not registered for a while" and reason 2
				// "network changed".
				int shouldReset = sipStack.shouldReset();

				// The backoff starts over at 1 after 2 hours without a restart when the reason is
				// a network change, or after 24 hours for any reason.
				if (checkInterval > 1 && ((shouldReset == 2 && (lastRestartTime == 0 || PhoneCore.now() - lastRestartTime > 7200000)) || (lastRestartTime == 0 || PhoneCore.now() - lastRestartTime > 86400000)) )
				{
					checkInterval = 1;
				}

				// the wait grows with the square of the retry interval
				if (lastRestartTime == 0 || PhoneCore.now() - lastRestartTime > checkInterval * 60000L * checkInterval)
				{
					String reason;
					if (shouldReset == 0) reason = "no";
					else if (shouldReset == 1) reason = "not registered for a while";
					else if (shouldReset == 2) reason = "network changed";
					else reason = PhoneCore.formatValue(shouldReset);
					CommonGui.getInstance().putToDebugLog("WARNING, restarting the sipstack because " + reason + " (" + PhoneCore.formatValue(getSipSettings().registerFailCount()) + " " + PhoneCore.formatValue(getSipSettings().lastOkTime) + " " + PhoneCore.formatValue((PhoneCore.now() - getSipSettings().lastFailTime) / 1000) + ")", 3);

					// After a restart the factor grows by 1, up to 30. A network change caps it at
					// 5 once it passes 3, which means a 25-minute wait.
					lastRefreshTime++;
					checkInterval++;

					if(shouldReset == 2 && checkInterval > 3)
					{
						checkInterval = 5;
					}
					else if (checkInterval > 30)
					{
						checkInterval = 30;
					}

					lastRestartTime = PhoneCore.now();

					getSipSettings().restartRequested = false;

					try
					{
						if (sipStack.engine != null && !sipStack.engine.isRegisteredTo(SettingsCache.serverAddressOrig, SettingsCache.sipUsername))
						{
							sipStack.engine.stop();
						}
					}
					catch (Throwable e)
					{
					}

					sipStack.destroy(false);
					sipStack = null;
					isSipStackActive = false;

					sipStack = new SipStackManager(getApplicationContext(), instance);
					sipStack.start();
					isSipStackActive = true;
					CommonGui.getInstance().enableNativeCallReceiver();
				}
			}

			// Read after the restarts, so the next tick compares with this tick's idle state.
			if (sipStack != null)
			{
				isSipStackRunning = sipStack.isIdle();
			}

			if (PhoneCore.pendingMessage.length() > 0 && sipStack != null)
			{
				String message = PhoneCore.pendingMessage;
				PhoneCore.pendingMessage = "";
				getSipSettings().processMessage(message);
			}

			localContactsTicks++;
			if (localContactsTicks > 3)
			{
				localContactsTicks = 0;
				if (localContactsChanged)
				{
					if (CommonGui.localContacts != null)
					{
						CommonGui.saveLocalContactList("localcontacts.dat");
					}

					localContactsChanged = false;
				}
			}

			settingsTicks++;
			presenceSaveTicks++;

			// Past 100 ticks, the first start is detected once from SettingsCache.isFirstStart. If
			// that is not yet "true", it is set and a settings save is requested.
			if(settingsTicks > 100)
			{
				if (firstStartState < 0)
				{
					if (!SettingsCache.isFirstStart.equals("true"))
					{
						firstStartState = 1;
					}
					else
					{
						firstStartState = 0;
					}
				}

				if (firstStartState > 0)
				{
					firstStartState = 0;

					SettingsCache.isFirstStart = "true";
					CommonGui.getInstance().saveParameter("isfirststart", "true");

					callState = 0;

					CommonGui.getInstance().log(2, "EVENT, Save settings first time");
					AutoprovTask.settingsChanged = true;
					CommonGui.busy = false;
				}
			}

			if (callState > 0)
			{
				callState++;
				if (callState > 20)
				{
					callState = 0;

					CommonGui.getInstance().log(2, "EVENT, Save settings after call");
					AutoprovTask.settingsChanged = true;
					CommonGui.busy = false;
				}
			}

			if (lastHeartbeat > 0)
			{
				if (PhoneCore.now() - lastHeartbeat < 30000)
				{
					saveIntervalTicks = 50;
				}
				else
				{
					lastHeartbeat = 0;
					saveIntervalTicks = 600;
				}
			}

			errorCount2++;
			if (errorCount2 > 10)
			{
				errorCount2 = 0;

				// A timed save needs pending changes (CommonGui.busy), no call, an inactive user
				// or a screen that is off, and 3000 ms since the timer's first run.
				if (settingsTicks > saveIntervalTicks && CommonGui.busy && !hasActiveCalls())
				{
					if (computeCallState(4000) != 1 || !isScreenOn())
					{
						if (PhoneCore.now() - firstTimerTime > 3000) // 3 sec
						{
							settingsTicks = 0;
							callState = 0;

							CommonGui.getInstance().log(2, "EVENT, Save settings from timer");
							AutoprovTask.settingsChanged = true;
							CommonGui.busy = false;
						}
					}
				}
			}

			if (presenceSaveTicks > 3)
			{
				presenceSaveTicks = 0;
				if (callLogChanged && !hasActiveCalls())
				{
					AutoprovTask.saveRequested = true;
					callLogChanged = false;
				}
			}

			// The active account's call log file is read once, on a 601-tick check while the user
			// is inactive and no call is up.
			if (!callLogLoaded)
			{
				contactSyncTicks++;
				if (contactSyncTicks > 600)
				{
					contactSyncTicks = 0;

					if (!hasActiveCalls())
					{
						if (computeCallState(4000) != 1 || !isScreenOn())
						{
							callLogLoaded = true;

							if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccCallLogFileName()))
							{
								callHistory = CommonGui.readListFromFile(CommonGui.getInstance().getActiveAccCallLogFileName());
							}
						}
					}
				}
			}

			if (isRecentsPending)
			{
				pingCount++;

				if (pingCount > 600)
				{
					pingCount = 0;
					if (!hasActiveCalls() && computeCallState(15000) != 1)
					{
						isRecentsPending = false;
						CommonGui.getInstance().loadContactsList("");
					}
				}
			}

			// The call timer starts at Ringing while PhoneCore.ringing is set and restarts at
			// Speaking, so after answering it shows talk time.
			if (PhoneCore.ringing && callState2.indexOf("Ringing") == 0)
			{
				if (isRingingStart)
				{
					callStartedAt = PhoneCore.now();
					isRingingStart = false;
					isCallTimerActive = true;
				}
			}

			if (callState2.equals("Speaking"))
			{
				if (isSpeakingStart)
				{
					callStartedAt = PhoneCore.now();
					isSpeakingStart = false;
					isCallTimerActive = true;
				}
			}

			if (isCallTimerActive)
			{
				callTimerTicks++;

				if (callTimerTicks>=3)
				{
					callTimerTicks = 0;

					callDurationText = "";
					if (!dialing) callDurationText = " " + getResources().getString(R.string.in_hold);

					// Elapsed ms are split into minutes and seconds: 125000 gives 2 and 5.
					int minutes = (int)((PhoneCore.now() - callStartedAt) / 1000);
					int seconds = minutes % 60;
					minutes = minutes / 60;

					if (Call.instance != null) Call.instance.displayDuration(minutes, seconds, callDurationText);
				}
			}

			if (callState2.equals("Call Finished") || callState2.equals("Finished"))
			{
				isCallTimerActive = false;
				isRingingStart = true;
				isSpeakingStart = true;
			}

			// A "Call duration: h:m:s" text stops the timer and shows the final duration: "Call
			// duration: 1:02:03" gives 62 minutes and 3 s. A value without ':', such as "45 sec",
			// gives 45 s.
			if (callStatusText2.indexOf(":") > 0 && callStatusText2.contains("Call duration") && callStatusText2.substring(0,callStatusText2.indexOf(":")).trim().equals("Call duration"))
			{
				isCallTimerActive = false;

				callDurationText = getResources().getString(R.string.call_duration)+" ";
				String duration = callStatusText2.substring(callStatusText2.indexOf(":")+1,callStatusText2.length()).trim();
				String hours = "";
				String minutes = "";
				String seconds = "";
				int timeHours = 0;
				int timeMinutes = 0;
				int timeSeconds = 0;

				if (duration.indexOf(":") < 0)
				{
					seconds = duration.substring(0,duration.indexOf(" ")).trim();
					timeSeconds = CommonGui.parseIntOrDefault(seconds, 0);
				}
				else
				{
					hours = duration.substring(0,duration.indexOf(":")).trim();
					duration = duration.substring(duration.indexOf(":")+1,duration.length()).trim();
					minutes = duration.substring(0,duration.indexOf(":")).trim();
					duration = duration.substring(duration.indexOf(":")+1,duration.length()).trim();
					seconds = duration.substring(0,duration.length()).trim();
					timeHours = CommonGui.parseIntOrDefault(hours, 0);
					timeMinutes = CommonGui.parseIntOrDefault(minutes, 0);
					timeSeconds = CommonGui.parseIntOrDefault(seconds, 0);
				}

				timeMinutes = timeMinutes + timeHours*60;
				if (Call.instance != null) Call.instance.displayDuration(timeMinutes, timeSeconds, callDurationText);

				if (isProVersionCountPending)
				{
					if (!PhoneCore.proLimitReached)
					{
						// A call longer than 30 s, or lasting at least a minute, adds one to
						// proversioncallcount, which stops at 25.
						if (timeMinutes > 0 || timeSeconds > 30)
						{
							int proVersionCallCount = CommonGui.parseIntOrDefault(CommonGui.getInstance().getParameter("proversioncallcount"), 0);

							if (proVersionCallCount < 25)
							{
								proVersionCallCount = proVersionCallCount + 1;
							}

							CommonGui.getInstance().saveParameter("proversioncallcount", Integer.toString(proVersionCallCount));
							isProVersionCountPending = false;
						}
					}
				}
			}

			// For 10 s after colorFlashStart, the Bluetooth button is highlighted while the
			// engine's Bluetooth state is 8 or more.
			if (colorFlashStart != 0 && PhoneCore.now() - colorFlashStart < 10000 && Call.instance != null) // 10sec
			{
				if (sipStack != null && sipStack.engine != null && sipStack.engine.core != null && sipStack.engine.core.bluetoothState >= 8)
				{
					Call.instance.bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
				}
				else
				{
					Call.instance.bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			}

			// retries counts ticks since the last event, capped at 10000.
			retries++;
			if (retries >= 10000) retries = 10000;

			// A new event is shown once, and an "authenticated" event also sets the call status to
			// "Registered.". With no event for more than baseStartId ticks, the call status is
			// shown again.
			if (lastEvent.length() > 0)
			{
				if (lastEvent.toLowerCase().indexOf("authenticated successfully") >= 0 || lastEvent.toLowerCase().indexOf("authenticated.") >= 0)
				{
					callerName = "Registered.";
					lastAudioId = -1;
				}

				callerId = lastEvent;
				callerName2 = lastEventType;
				displayedCode = lastErrorCode;
				retries = 0;
				lastEvent = "";
				lastEventType = "";
				lastErrorCode = -5;
			}
			else
			{
				if (retries > baseStartId)
				{
					callerId = callerName;
					callerName2 = "STATUS";
					displayedCode = lastAudioId;
				}
			}

			// Get credit if needed
			if (!creditUpdated && callTimeout == 0 && SettingsCache.balanceUri != null && SettingsCache.balanceUri.length() > 0)
			{
				CommonGui.getInstance().queueHttpRequest(SettingsCache.balanceUri, "", "", "", "", "creditrequest");
			}

			callTimeout++;
			if (callTimeout > maxCreditCounter)
			{
				creditCheckTicks++;
				if (creditCheckTicks > 3)
				{
					callTimeout = 0;
					creditCheckTicks = 0;
					creditUpdated = false;
				}
			}
			// end get credit

			boolean displayedCall = callerId.trim().length() > 0 && callerName2.trim().length() > 0;

			try
			{
				// Text from '[' onward is cut, then text up to ']': "Registered [x]" becomes
				// "Registered".
				int bracketPos = callerId.indexOf("[");
				if(bracketPos>0) callerId = callerId.substring(0,bracketPos);
				callerId = callerId.trim();
				bracketPos = callerId.indexOf("]");
				if(bracketPos>0) callerId = callerId.substring(bracketPos+1);
				callerId = callerId.trim();

				if (displayedCall && (callerId.trim().length() <= 0 || callerName2.trim().length() <= 0))
				{
					String message = "ERROR, status length messed up after processing: " + callerId + "; " + callerName2;
				}
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().logError(3, "PhoneService OnTimerCycle parse displayed status", e);
			}

			// First registration after a stack start: saves ever_started, requests a settings
			// save, starts the 550-tick FCM recheck and checks FCM. It writes canwakeup as 1 when
			// the background service or FCM is enabled, 2 when the presence status contains "dnd",
			// and 0 otherwise. The password is logged only as "***".
			if (callerId.equals("Registered.") || callerId.equals("Registered"))
			{
				if (isFirstRegisterPending)
				{
					CommonGui.getInstance().saveParameter("ever_started","true");

					isFirstRegisterPending = false;
					AutoprovTask.settingsChanged = true;
					CommonGui.busy = false;

					isRegisterTimerActive = true;

					checkFcmIsWorking(false);

					// save canwakeup
					try
					{
						boolean bgEnabled = CommonGui.getInstance().enableBackgroundService();
						if (!bgEnabled) bgEnabled = CommonGui.getInstance().enableFcm();
						int value = 0;
						if (bgEnabled) value = 1;

						if (CommonGui.getInstance().getParameter("presencestatus").toLowerCase().indexOf("dnd") >= 0)
						{
							value = 2;
						}

						if (canWakeupState != value)
						{
							CommonGui.getInstance().savePreferenceInt("canwakeup", value);
							canWakeupState = value;
						}
					}
					catch (Throwable ex2)
					{
						CommonGui.getInstance().logError(4, "phoneservice SaveCanWakeup", ex2);
					}

					CommonGui.getInstance().log(5,"EVENT, on first register username: "+CommonGui.getInstance().getParameter("sipusername"));
					String password = CommonGui.getInstance().getParameter("password");
					CommonGui.getInstance().log(5,"EVENT, on first register password: "+(password != null && password.length() > 0 ? "***" : ""));
				}
				// A balance from a CREDIT notification (callStatusText, with its leading space) goes
				// with the registered status, as "Registered. Credit: 5.00 EUR".
				if (callStatusText.length() > 0) callerId = "Registered. Credit:" + callStatusText;
				// The accountName text is appended after the status.
				callerId = callerId + accountName;
			}

			if (isRegisterTimerActive)
			{
				registerTicks++;

				if (registerTicks > 550 && isSipStackActive && sipStack != null)
				{
					isRegisterTimerActive = false;
					registerTicks = 0;

					checkFcmIsWorking(true);
				}
			}

			// Credit, Outband and Subscribe texts are not displayed.
			if (callerId.indexOf("Credit:") == 0 || (callerId.indexOf("Credit:") == 1) || (callerId.indexOf("Outband") >= 0) || (callerId.indexOf("Subscribe") >= 0))
			{
				// don't display
			}
			else
			{
				boolean validReg = false;

				if (callerId.toLowerCase().indexOf("authenticated successfully") >= 0 || callerId.toLowerCase().indexOf("authenticated.") >= 0)
				{
					// A second "authenticated" status within 1200 ms is not displayed.
					if (lastAuthTime > 0 && now - lastAuthTime < 1200)
					{
						validReg = true;
					}

					lastAuthTime = now;
				}

				if (!validReg)
				{
					// "Registered" is shown as "Registered.", and a text containing "hide" is
					// shown as a blank.
					if (callerId.indexOf("Registered") >= 0 && callerId.indexOf("Registered.") < 0)
					{
						callerId = callerId.replace("Registered", "Registered.");
					}

					if (callerId.toLowerCase().indexOf("hide") >= 0)
					{
						callerId = " ";
					}

					// Display the present status
					if (callActivityVisible && Call.instance != null && ((displayedCode > 0 && displayedCode < 100) || (displayedCode < -3)))
					{
						// The call screen shows the status only for codes 1 to 99 or below -3.
						Call.instance.displayStatus(callerId, callerName2);
					}

					if (tabActVisible && TabAct.instance != null)
					{
						TabAct.instance.displayStatus(callerId, callerName2);
					}
					else
					{
						String message;
						if (TabAct.instance == null)
						{
							message = "ERROR, ProcessNotifications_105 TabAct.instance is NULL, " + "isTabActStarted: " + Boolean.toString(tabActVisible);
						}
						else
						{
							TabAct.instance.displayStatus(callerId, callerName2);
							message = "ERROR, ProcessNotifications_105 TabAct.instance is NOT NULL but " + "isTabActStarted is: " + Boolean.toString(tabActVisible);
						}
					}

					if (chatVisible && Chat.instance != null)
					{
						Chat.instance.displayStatus(callerId, callerName2);
					}
				}
			}

			// Waits closecall_timeout seconds (default 4); a value of 0 or less closes on the next
			// tick. The screen closes only when neither connected nor callEnded is set.
			if (closeCallActivity)
			{
				int timeout = CommonGui.getInstance().getIntParameter("closecall_timeout", 4);
				if (timeout > 0) timeout = timeout * 1000;

				if (PhoneCore.now() - callFinishedTime > timeout || timeout <= 0)
				{
					closeCallActivity = false;
					callFinishedTime = 0;

					if (!connected && !callEnded && Call.instance != null)
					{
						// Close the activity
						CommonGui.getInstance().log(3, "EVENT, phoneservice CloseCall finishing call activity");
						Call.instance.closeCall();
					}
				}
			}

			// With the setting "2", each tick without a missed-call notification, chat
			// notification or call screen calls putPhoneNotifications. That method posts the
			// notification while a call is in progress and removes it otherwise.
			if (isSipStackActive && !hasMissedCall && !conferenceActive)
			{
				if (!chatNotifyShown)
				{
					if (!callActivityVisible)
					{
						if (SettingsCache.displayNotification.equals("2"))
						{
							if (accountName2!=null && accountName2.length() > 0)
							{
								putPhoneNotifications(accountName2);
							}
							else
							{
								putPhoneNotifications("");
							}
						}
					}
				}
			}

			if (isSmsPending)
			{
				batteryLevel++;

				int limit = 10*60;

				if (!isScreenOn())
				{
					limit = 10*60*10;
				}

				if (batteryLevel > limit && !hasActiveCalls())
				{
					batteryLevel=0;
					CommonGui.getInstance().queueHttpRequest(CommonGui.getInstance().getParameter("sms_uri_recieve"), "", "", "", "", "recieve_sms");
				}
			}

			// After more than 50 ticks with no call, the splash screen URI is handed to
			// AutoprovTask, once per stack start.
			if (dozeMode && autoRegister)
			{
				failureCount++;

				if (failureCount > 50)
				{
					failureCount = 0;

					if (!hasActiveCalls())
					{
						autoRegister = false;
						AutoprovTask.splashUri = getResources().getString(R.string.splash_screen_uri).trim();
						AutoprovTask.splashFileName = "splashscreen.jpg";
						AutoprovTask.splashEnabled = true;
					}
				}
			}
		}
		catch (Throwable ex2)
		{
			CommonGui.getInstance().logError(2, "phoneservice OnTimerCycle", ex2);
		}
	}

	/**
	 * Cancels the notification under this fixed ID; an incoming call calls this.
	 */
	public final void hideFcmNotifications() {
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			if (notificationManager != null) {
				notificationManager.cancel(590794);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HideFCMNotifications", ex);
		}
	}

	/**
	 * Removes the missed-calls notification and clears conferenceActive and hasmissedcallnot.
	 */
	public final void hideCallNotifications() {
		try {
			conferenceActive = false;
			CommonGui.getInstance().saveParameter("hasmissedcallnot", "false");
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			if (notificationManager != null) {
				notificationManager.cancel(78230426);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HideCallNotifications", ex);
		}
	}

	/**
	 * Removes the chat notification and resets its state, so the next message starts a fresh
	 * notification with a count of 1.
	 */
	public final void hideChatNotifications() {
		try {
			CommonGui.getInstance().log(4, "EVENT, HideChatNotifications exec");
			chatNotifyShown = false;
			CommonGui.getInstance().saveParameter("hasmissedchatnot", "false");
			chatNotifyCount = 1;
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			if (notificationManager != null) {
				notificationManager.cancel(23784985);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HideChatNotifications", ex);
		}
	}

	/**
	 * Removes the phone status notification. Clearing hasMissedCall lets onTimerCycle post it
	 * again.
	 */
	public final void hidePhoneNotifications() {
		try {
			CommonGui.reset();
			hasMissedCall = false;
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			CommonGui.reset();
			if (notificationManager != null) {
				notificationManager.cancel(6812697);
			}
			CommonGui.reset();
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HidePhoneNotifications", ex);
		}
	}

	/**
	 * Returns null, so clients cannot bind and start the service instead.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder r=null;
		try {
			CommonGui.reset();
			CommonGui.getInstance().putToDebugLog("EVENT, PhoneService bind", 5);
			r=null;
		} catch (Throwable ex) {
			CommonGui.getInstance().log(2, "phoneservice IBinder", ex);
		}

		return r;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try {
			CommonGui.reset();
		} catch (Throwable ex) {
			CommonGui.getInstance().log(2, "phoneservice onConfigurationChanged", ex);
		}
	}

	/**
	 * Marks the service as running through instance and fcmActive. onStartCommand starts the stack
	 * and the timer.
	 */
	@Override
	public void onCreate() {
		try {
			CommonGui.reset();
			super.onCreate();
			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice onCreate", 5);
			fcmActive = true;
			instance = this;
			mainThreadId = Thread.currentThread().getId();
			CommonGui.reset();
		} catch (Throwable ex) {
			CommonGui.getInstance().log(2, "phoneservice onCreate", ex);
		}
	}

	/**
	 * Tears the service down. It leaves the foreground, then either schedules a process exit or
	 * may send an autorestart broadcast. It unregisters the screen receiver, stops the worker, the
	 * timer and the stack, saves the settings and the call log, and hides the notifications.
	 * instance is cleared last, and only if it is this object.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			lastActivityTime=0;
			firstStartup = true;

			stopForeground(true);

			// activeFlagD asks for the process to end; System.exit(0) runs 3000 ms later if the
			// flag is still set then.
			if (activeFlagD) {
				CommonGui.getInstance().log(2, "EVENT, App exit, WILL KILL main process");
				Handler h=new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activeFlagD) {
							activeFlagD = false;
							CommonGui.getInstance().log(2, "EVENT, PhoneService HandleExit App exit, KILL main process");
							System.exit(0);
						}
					}
				}, 3*1000);
			} else {
				if (CommonGui.getInstance().enableBackgroundService()) {
					CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is enabled on exit");
					// With the background service enabled, exitnotify on and autorestart set to 1,
					// a broadcast asks for the service to be restarted.
					if (CommonGui.getInstance().getParameterBool("exitnotify", false) && CommonGui.getInstance().getIntParameter("autorestart", 0)==1) {
						CommonGui.getInstance().log(3, "EVENT, PhoneService onDestroy autorestart broadcast intent sent");
						Intent i = new Intent("com.background.alwaysrun.RestartPhoneService");
						sendBroadcast(i);
					}
				} else {
					CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is disabled on exit");
				}
			}

			if (phoneStateReceiver!=null) MyApplication.getContext().unregisterReceiver(phoneStateReceiver);
			phoneStateReceiver=null;

			try {
				if (sendLogWorker!=null) {
					AutoprovTask.stop();
					sendLogWorker=null;
				}
			} catch (Throwable ex) {}

			lastEvent = "";
			lastEventType = "";
			lastErrorCode = -5;
			callerId = "";
			callerName2 = "";
			displayedCode = -5;
			callerName = "";
			lastAudioId = -5;
			mainThreadId = -100;

			bindingActive = false;
			activeCallId = -1;

			batterySaver = false;
			// The timer is removed before the stack stops, so no further tick is queued.
			mainHandler.removeCallbacks(timerTask);
			baseTimerTime = 0;
			timerStopMs = 0;

			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice StopSipStack called ondestroy", 5);
			stopSipStack();

			AutoprovTask.enabled=false;

			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice ondestroy", 5);

			if (CommonGui.settingsChanged) { CommonGui.saveSettingsToFile(CommonGui.getInstance().getSettingsFilePath()); CommonGui.settingsChanged = false; CommonGui.getInstance().putToDebugLog("EVENT, PhoneService onDestroy Settings saved to file", 5);  }
			// The call log file is deleted and fully rewritten from callHistory, and only when callHistory
			// changed since the last save.
			if (callLogChanged) {
				if (CommonGui.fileExists(CommonGui.getInstance().getCallLogFilePath())) {
					CommonGui.deleteTextFile(CommonGui.getInstance().getCallLogFilePath());
				}
				CommonGui.writeListToFile(callHistory, CommonGui.getInstance().getCallLogFilePath());
				callLogChanged=false;
				CommonGui.getInstance().putToDebugLog("EVENT, PhoneService onDestroy Call Log saved to file", 5);
			}

			hideChatNotifications();
			hidePhoneNotifications();

			CommonGui.getInstance();
			CommonGui.disableNativeCallReceiver();
			CommonGui.getInstance().unregisterContactObserver();

			if (CommonGui.getInstance().dialog!=null) CommonGui.getInstance().dialog.dismiss();
			CommonGui.initialized=false;
		} catch (Throwable ex) {
			String message="ERROR, catch on phoneservice ondestroy: "+ex.getMessage();
			CommonGui.reset();
		}

		if (instance==this) {
			instance=null;
		} else {
			Log.e("DEVDEBUG", "PhoneService onDestroy multiple instances (WTF)");
		}
		fcmActive = false;

	}

	/**
	 * Runs on every start. It reads the settings if needed, picks foreground or background, sets
	 * up doze screen listening on API 26 to 28, handles alarm wakeups, requests a stack start
	 * through restartPending and posts the main timer 60 ms later. It returns START_STICKY, so the
	 * system restarts the service after killing it, with a null intent.
	 */
	@Override
	public int onStartCommand (Intent ii, int flags, int startId) {
		int stage=0;
		try {

			super.onStartCommand(ii, flags, startId);
			// started without the launcher (OS restart, keep-alive, notification): read the account's settings first
			if (!CommonGui.settingsInitialized) Settings.initializeSettings(this);
			CommonGui.reset();
			lastActivityTime=PhoneCore.now();
			firstStartup=true;

			if (CommonGui.getInstance().getParameter("firstlaunch_timestamp").length()<2) {
				CommonGui.getInstance().saveParameter("firstlaunch_timestamp", Long.toString(CommonGui.getCurrentTimeMillis()));
			}

			int runservice=-5;
			boolean tempwakeup=false;
			if (ii==null) {  //null intent means that service was killed and started by OS
				CommonGui.getInstance().log(2, "EVENT, onStartCommand: Service killed and started by OS, starting SipStack");
				restartPending = true;
			} else {
				Bundle extras = ii.getExtras();
				if (extras!=null) {
					// start_sip "tempwakeup" marks an alarm wakeup, and runsrv_param overrides the
					// runservice setting for this start.
					String s = extras.getString("start_sip");
					if (s != null && s.equals("tempwakeup"))   tempwakeup = true;

					s = extras.getString("runsrv_param");
					if (s != null && CommonGui.isNumber(s)) {
						runservice = CommonGui.parseIntOrDefault(s, -5);
					}
				}
			}

			// Set for every start, so the timer starts the stack whatever the intent holds.
			restartPending = true;

			CommonGui.reset();

			foregroundMode=false;

			// A value below -3, including the default -5, falls back to the runservice setting.
			if (runservice<-3) runservice = CommonGui.getInstance().getIntParameter("runservice", 0);

			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice onStartCommand flags: "+Integer.toString(flags) +"; startId: " + Integer.toString(startId) + "; runservice: "+Integer.toString(runservice) , 3);
			Log.v("MZTEST", "EVENT, phoneservice onStartCommand flags: "+Integer.toString(flags) +"; startId: " + Integer.toString(startId) + "; runservice: "+Integer.toString(runservice) );

			if (powerManager==null) powerManager = (PowerManager) getSystemService((Context.POWER_SERVICE));
			fcmRegistered=false;
			boolean runAsBackground=true;
			// A pending foreground request is served first. It clears runAsBackground, so the
			// check below cannot call myStartForegroundService a second time.
			if (!foregroundMode && (foregroundPending || PhoneCore.forceForeground)) {
				CommonGui.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service: exec from: ListenForDozeMode");
				myStartForegroundService();
				foregroundMode=true;
				foregroundPending=false;
				runAsBackground=false;
			}
			// Otherwise runservice 2 forces the foreground, as does API 26 and up when FCM is not
			// working and the screen is off.
			if (runAsBackground && (runservice==2 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !CommonGui.getInstance().isFcmWorking() && !powerManager.isInteractive() ))) {
				CommonGui.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service");
				myStartForegroundService();
				foregroundMode=true;
				foregroundPending=false;
				fcmRegistered = true;
				runAsBackground=false;
			}
			if (runAsBackground) {
				CommonGui.getInstance().log(2, "EVENT, phoneservive onStartCommand run as background service");
			}
			if (runservice==0) {
				CommonGui.getInstance().log(2, "WARNING, running as service when runservice is 0");
			}
			// Doze listening is set up only when runservice is neither 0 nor 2, on API 26 to 28,
			// and not when runservice is automatic (below 0) with FCM working.
			if (runservice==2) {
				CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: always running in foreground by setting");
			} else {
				if (runservice==0) {
					CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: no service is needed");
				} else {
					if (CommonGui.getSdkVersion()<26) {
						CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: API level less then Oreo");
					} else {
						if (CommonGui.getSdkVersion()>=29) {
							CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: API level higer then Q");
						} else {
							if (runservice<0 && CommonGui.getInstance().isFcmWorking() ) {
								CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: runservice is auto and FCM is working");
							} else {
								CommonGui.getInstance().log(5, "EVENT, init listen for doze/idle/screen on/off events");
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&  Build.VERSION.SDK_INT < 29) {
										CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode exec");
										if (CommonGui.getInstance().enableBackgroundService()) {
											if (CommonGui.getInstance().getParameterBool("exitnotify", false) && CommonGui.getInstance().getIntParameter("autorestart", 0)==1) {
												CommonGui.getInstance().log(3, "EVENT, PhoneService ListenForDozeMode start KeepBackgroundServiceReceiver");
												Intent i = new Intent("com.background.alwaysrun.KeepBackgroundServiceReceiver");
												sendBroadcast(i);
											}
										}

										if (powerManager==null) powerManager = (PowerManager) getSystemService((Context.POWER_SERVICE));

										// Any earlier receiver is unregistered first, so only one
										// receiver listens.
										if (phoneStateReceiver!=null) MyApplication.getContext().unregisterReceiver(phoneStateReceiver);
										phoneStateReceiver=null;
										phoneStateReceiver = new DozeModeScreenReceiver(this);
										if (phoneStateReceiver != null) {
											IntentFilter filter = new IntentFilter();
											filter.addAction(Intent.ACTION_SCREEN_ON);
											filter.addAction(Intent.ACTION_SCREEN_OFF);
											MyApplication.getContext().registerReceiver(phoneStateReceiver, new IntentFilter(filter));
										}
									}
								} catch (Throwable ex) {
									CommonGui.getInstance().log(4, "phoneservice ListenForDozeMode idle", ex);
								}

							}
						}
					}
				}
			}

			if (CommonGui.getInstance().getIntParameter("scheduledwakeup", 1)>0) {

				if (CommonGui.getInstance().enableBackgroundService() || !CommonGui.getInstance().enableFcm()) {
					CommonGui.getInstance().enableBackgroundService();
				}

				// An alarm wakeup is ignored when fcmActive is set and PhoneCore reports
				// registered. With both FCM and the background service off it returns at once,
				// calling handleExit only if fcmActive is clear. These early returns skip the
				// timer start below. Otherwise, with the screen off, the app exits after 60 s
				// unless the screen has come on.
				if (tempwakeup) {
					if (fcmActive && getSipSettings().isRegistered()) {
						CommonGui.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, because already running");
						return START_STICKY;
					}
					if (!CommonGui.getInstance().enableBackgroundService() && !CommonGui.getInstance().enableFcm()) {
						if (!fcmActive) {
							CommonGui.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, both FCM and background Service are disabled");
							CommonGui.getInstance().handleExit(MyApplication.getContext(), "Service started by alarm", (Activity)null);
						}
						return START_STICKY;
					}
					if (!isScreenOn()) {
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (!PhoneService.isScreenOn()) {
										CommonGui.getInstance().log(2, "EVENT, onStartCommand: stop service because maintenance finished");
										CommonGui.getInstance().handleExit(MyApplication.getContext(), "Service started by alarm maintenance finished", (Activity)null);
									}
								} catch (Throwable ex) {
									CommonGui.getInstance().log(2, "onStartCommand: stop service handler", ex);
								}
							}
						}, 60*1000);
					}
					CommonGui.getInstance().log(2, "EVENT, onStartCommand: start service for ReRegister maintenance");
				}
			} else CommonGui.getInstance().log(3, "WARNING, PhoneService scheduledwakeup is disabled");

			CommonGui.reset();
			stage=1;

			fcmActive=true;
			instance=this;

			// Setting retries past baseStartId makes the first ticks show the call status.
			retries = baseStartId+1;

			CommonGui.reset();
			stage=8;
			AppUtil.init();
			fcmActive=true;
			CommonGui.reset();
			CommonGui.reset();

			// start the main timer
			try {
				baseTimerTime = 0;
				if (mainHandler==null) mainHandler=new Handler();
				CommonGui.reset();
				// Removing the task before posting keeps a single timer loop running when
				// onStartCommand runs again.
				mainHandler.removeCallbacks(timerTask);
				CommonGui.reset();
				mainHandler.postDelayed(timerTask, 60);
				CommonGui.reset();
				CommonGui.getInstance().log(3, "phoneservice start main timer");
				CommonGui.reset();
			} catch (Throwable ex) {
				CommonGui.getInstance().log(3, "phoneservice StartMainTimer", ex);
			}

			CommonGui.reset();

		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice start - onStartCommand ("+Integer.toString(stage)+") ", ex);
		}

		CommonGui.reset();

		lastError = "START_STICKY";
		lastStartResult = START_STICKY;
		if (CommonGui.getSdkVersion()>4) {
			CommonGui.reset();
			return START_STICKY;
		} else {
			CommonGui.reset();
			return START_STICKY;
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		handleTrimMemory(level,"phoneservice");
	}

}
