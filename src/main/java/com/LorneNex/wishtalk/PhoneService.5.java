package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;
import com.lanmelio.mizudroid.sipstack.ThreadInit;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service that owns the SIP stack; call, registration and notification state lives in static and
 * instance fields that startSipStack resets on each start.
 */
public class PhoneService extends Service
{
    public static boolean statusFlag;
    public static int retryCount;
    public static int debugLevel = 2;
    public static boolean activeFlagC, activeFlagD, activeFlagE;
    public static String accountName2 = "";
    public static boolean activeFlagJ;
    public static boolean paused;
    public static boolean activeFlagM;
    public static boolean tabActVisible;
    public static boolean activeFlagQ, activeFlagS;
    public static boolean isSipStackActive;
    public static boolean chatVisible;
    public static boolean activeFlagW;

    public static String serverName = "";
    public static HashMap<String, String> displayNames = new HashMap<String, String>();
    public static ArrayList<String> pendingContacts = new ArrayList<String>();
    public static long colorFlashStart = 0;
    public static boolean callAnswered = false;
    public static boolean callEnded = false;
    public static boolean callSpeaking = false;
    public static boolean ringing = false;
    public static boolean hasMissedCall = false;
    public static boolean creditUpdated = false;

    public static boolean isContactsLoaded = false;
    public static boolean isRecentsPending = true;
    public static boolean holdActive = false;
    public static boolean notifyEnabled = true;
    public static boolean dozeMode = false;
    public static boolean busy2=false;

    public static long mainThreadId = -100;

    public static PhoneService instance = null;
    private static boolean callLogAdded = false;
    private static int notifyId = 0;
    public static boolean callDisconnecting = false;
    public static boolean callRinging = false;
    private static boolean bindingDone = false;
    private static String lastDialed = "";
    private static String lastCallId = "";
    private static String lastUserAgent = "";
    private static String lastStatus = "";
    public static Bitmap largeIcon = null;
    static long lastNetChange = 0;

    public String  lastMessage  = "";
    public int     retryCount2  = 0;
    public boolean callOnHold   = false;
    public boolean loggedIn     = false;
    public boolean dialing      = false;
    public boolean incoming     = false;
    public boolean onHold       = false;
    public boolean endCallPending    = false;
    public boolean connected    = false;
    public boolean answerEnabled= false;
    public String  callerName   = "";
    public int     lastAudioId  = -5;

    public String  lastEvent     = "";
    public String  lastEventType = "";
    public int     lastErrorCode = -5;
    public int     retries       = 0;
    public String  callerId   = "";
    public String  callerName2= "";
    public int     displayedCode = -5;
    private int stateCode = 0;
    public boolean isFirstRegisterPending= true;
    public long    lastHeartbeat = 0;
    public int     failureCount = 0;
    public boolean autoRegister  = true;
    public boolean isSmsPending = false;

    private boolean bindingActive = false;

    SipStack sipStack = null;
    public int activeCallId = -1;

    private boolean isRegisterTimerActive = false;
    private int registerTicks = 0;
    public int idleTicks = 0;
    public int activeTicks = 0;
    public int activeCallCount = 0;
    public long lastAuthTime = 0;

    private long inactivityStart = 0;
    private long activityTicks = 0;

    private int codecIndex = 0;
    private int ipkomCallLogTicks = 0;

    int notificationCount = 0;

    /**
     * Rebuilds the recents list off the UI thread. Cancellation is checked before and after the
     * getRecents call, so a cancel between the two still yields null.
     */
    final class RecalculateRecentsTask extends AsyncTask<Void, Object, String>
    {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(Void... args1)
        {
            try
            {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                ThreadInit.prepare();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");

                if(isCancelled()) return null;

                CommonGui.getInstance().getRecents(MyApplication.getContext(), true, false);

                if(isCancelled()) return null;
                return "ok";
            }
            catch (Throwable t)
            {
                CommonGui.getInstance().logError(2, "phone RecalculateRecents doInBackground", t);
            }
            // A failure is logged and still returns "ok", so the result cannot tell success from
            // error.
            return "ok";
        }

        @Override
        protected void onPostExecute(String res)
        {

        }
    }

    /**
     * Runs in two stages. A failure while reading settings is logged and the stack is still
     * started. If calls are active on an existing stack, the method returns early: no new stack,
     * no push setup, no registerAccounts.
     */
    public void startSipStack()
    {
        try
        {
            CommonGui.checkpoint();
            CommonGui.getInstance().canUseVideo();

            // Records the id of the thread that started the stack.
            mainThreadId = Thread.currentThread().getId();

            CommonGui.getInstance().log(2, "EVENT, PhoneService Init exec");
            CommonGui.getInstance().upgradeSettings(MyApplication.getContext());


            CommonGui.checkpoint();
            if (CommonGui.getInstance().getParameter("log").equals("true"))
            {
                // The stored level is raised to at least 5 while logging is on: "3" becomes 5, "7"
                // stays 7, and an unparsable value falls back to 5.
                int logLevel = CommonGui.parseIntOrDefault(CommonGui.getInstance().getParameter("loglevel"),5);
                if (logLevel<5) logLevel=5;
                CommonGui.getInstance().saveParameter("loglevel", Integer.toString(logLevel));
                CommonGui.logLevel2 = logLevel;
                CommonGui.getInstance().saveParameter("loglastusage", Long.toString(SipSettings.currentTime()));
                CommonGui.checkpoint();
            }
            else
            {
                CommonGui.checkpoint();
                // With logging off, the level is forced to 1 and any old log file is deleted.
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

            // The feature needs the resource string to be longer than 6 characters; an empty or
            // short value leaves the flag false.
            if (SipSettings.enabledFeatures && getResources().getString(R.string.sms_uri_recieve) != null && getResources().getString(R.string.sms_uri_recieve).length() > 6)
            {
                isSmsPending = true;
            }

            if (SipSettings.enabledFeatures && getResources().getString(R.string.splash_screen_uri) != null && getResources().getString(R.string.splash_screen_uri).length() > 6)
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
            // Per-start reset. Note that dialing, incoming, onHold and endCallPending start as
            // true here, not false.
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
            // Account name and password are copied from AppSettings on every start, so changed
            // credentials take effect on restart.
            accountName2 = AppSettings.sipUsername;
            lastMessage = AppSettings.password;

            isFirstRegisterPending = true;
            lastHeartbeat = SipSettings.currentTime();

            activeCallId = -1;

            if (sipStack!=null)
            {
                CommonGui.checkpoint();
                // An engine that is not registered to the current server and user is stopped. Any
                // error is ignored so the restart can go on.
                try { if (sipStack.engine!=null && !sipStack.engine.isRegisteredTo(AppSettings.serverAddressOrig, AppSettings.sipUsername)) sipStack.engine.stop(); } catch (Throwable e) { }

                // An existing stack is kept while calls are active, so restarting does not drop a
                // call.
                if (hasActiveCalls())
                {
                    CommonGui.getInstance().putToDebugLog("EVENT, phoneservice SipStack started c, skip StartSipStackAndRegister because in call", 5);
                    return;
                }
                // Destroy and wait both run before the new SipStack is built, and their errors are
                // swallowed so the replacement always goes ahead.
                try { sipStack.destroy(true); } catch (Throwable e) { }
                try { sipStack.waitFor(); } catch (Throwable t) { }
                isSipStackActive = false;
            }

            sipStack = new SipStack(getApplicationContext(), PhoneService.instance);

            // Profile headers are set for callId -1 before start.
            setProfileHeaders(-1);

            CommonGui.checkpoint(); sipStack.start();
            CommonGui.getInstance().savePreferenceBool("isfirstrun", false);

            if(CommonGui.getInstance().enableFcm())
            {
                CommonGui guiInstance = CommonGui.getInstance();

                try
                {
                    // A missing or non-positive preference becomes 1, so push is always requested
                    // with a value of at least 1.
                    int enablepush = guiInstance.getPreferenceInt("enablepush", -1); if(enablepush <= 0) enablepush = 1;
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
                        // Without a usable token (null or under 2 characters), the fallback flag
                        // is saved, but setPushNotifications is still called with that token.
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
                        if (topic.startsWith("/topics/"))
                        {
                            Log.w("FirebaseMessaging", "Format /topics/topic-name is deprecated. Only 'topic-name' should be used in subscribeToTopic.");
                            topic = topic.substring(8);
                        }
                        // Topic names must match the format given in the exception text. The
                        // exception is caught below and only logged, so connectionServiceStatus is
                        // not set.
                        if (topic == null || !FirebaseMessaging.a.matcher(topic).matches())
                        {
                            throw new IllegalArgumentException("Invalid topic name: " + topic + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}");
                        }
                        FirebaseInstanceId instanceId = messaging.b;
                        instanceId.a("S!" + topic);

                        // Set only once the topic subscription call has returned.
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

            // Set even when push setup failed, because that failure is caught in the inner block.
            isSipStackActive = true;

            CommonGui.getInstance();
            CommonGui.enableNativeCallReceiver();
            CommonGui.getInstance().putToDebugLog("EVENT, phoneservice SipStack started b, StartSipStackAndRegister exec", 5);

            if (sipStack!=null && sipStack.engine!=null)
            {
                // The engine's local port is stored in retryCount.
                retryCount = sipStack.engine.getLocalPort();
            }

            // Accounts register only after the stack has started and push is configured.
            registerAccounts();
        }
        catch (Throwable t)
        {
            CommonGui.getInstance().logError(3, "phoneservice SipStack start", t);
        }
    }

    /**
     * Adds an X-Profile header for the given call; callers pass -1. Nothing is sent when
     * profileMax is 0 or less, or when the stored picture value is null or shorter than 2
     * characters.
     */
    public void setProfileHeaders(final int callId)
    {
        try
        {
            if (SipSettings.profileMax <= 0) return;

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
     * Restarts the stack under memory pressure, only at RUNNING_LOW or RUNNING_CRITICAL and at
     * most once per 10 minutes (600000 ms). The timestamp moves only when a restart actually
     * happens, so a skip during a call does not start a new wait.
     */
    public void handleTrimMemory(int level, String whoCalled)
    {
        try
        {
            if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL)
            {
                if (lastNetChange==0 || SipSettings.currentTime()-lastNetChange>10*60*1000)
                {
                    if (!hasActiveCalls())
                    {
                        // Stamped before the restart, so a failing restart is still throttled.
                        lastNetChange = SipSettings.currentTime();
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
     * Posts the ongoing phone notification. "phase" records how far the build got, so the error
     * log shows the failing step. After more than 20 failures (counted only in the catch), the
     * method stops trying.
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
            // While no call has ended and displayNotification is "0", "1" or "2", the notification
            // is hidden, not posted.
            if (!callEnded && (AppSettings.displayNotification.equals("0") || AppSettings.displayNotification.equals("1") || AppSettings.displayNotification.equals("2")))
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
            // The same id is cancelled here and posted below, so only one phone notification
            // exists at a time.
            if (manager!=null) manager.cancel(6812697);

            phase=6; CommonGui.checkpoint();
            CharSequence from = AppSettings.appName;
            long   when = CommonGui.getCurrentTimeMillis();
            phase=7;  CommonGui.checkpoint();

            String tickerText = AppSettings.appName + " " + getResources().getString(R.string.notification_phone1) + " " + number;
            if(SipSettings.buildType == 52) tickerText = AppSettings.appName + " - No#";

            phase=8;
            CommonGui.checkpoint();
            Intent notificationIntent;
            // After a call has ended, tapping the notification opens Call; otherwise it opens
            // TabAct with the phone tab.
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
            // Fixed request code 2 with FLAG_UPDATE_CURRENT: each post reuses the same
            // PendingIntent and replaces its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            phase=21;

            CommonGui.checkpoint();
            String text = getResources().getString(R.string.notification_phone2);
            // The registered suffix reflects state only at build time; it changes only when the
            // method runs again.
            if (getSipSettings().isRegistered())
                text = text + " (Registered.)";

            CommonGui.checkpoint();
            Notification notification;
            // Three build paths by API level: 16 and up, 11 to 15, and a RemoteViews layout below
            // 11.
            if (CommonGui.getApiLevel()>=16)
            {
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 16");

                phase=22; CommonGui.checkpoint();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId(false));
                builder.a(tickerText);
                builder.b(text);
                builder.a();
                builder.I = getNotificationChannelId(false);
                builder.a(System.currentTimeMillis());
                builder.a(R.drawable.icon);
                builder.a(largeIcon);
                builder.f_2 = contentIntent;
                builder.l = 1;

                notification = builder.d();
                CommonGui.checkpoint();
                phase=23;
            }
            else if (CommonGui.getApiLevel()>=11)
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
            // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all.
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
     * Starts an outgoing call through setVideoState. When the stack asks for a reset, it is
     * rebuilt first and the call is delayed 1200 ms so the new stack has time to start.
     */
    public void initiateApiCall(String destUrlEnc, int callId)
    {
        try
        {
            if(sipStack.shouldResetBeforeCall() == true)
            {
                CommonGui.getInstance().putToDebugLog("EVENT, InitiateApiCall restart SipStack", 5);

                if(sipStack != null) sipStack.destroy(false);
                sipStack = null;
                isSipStackActive = false;

                sipStack = new SipStack(getApplicationContext(), PhoneService.instance);
                sipStack.start();
                isSipStackActive = true;
                CommonGui.getInstance().enableNativeCallReceiver();

                // The Handler binds to the calling thread's Looper, so this path must run on a
                // thread that has one, such as the main thread.
                Handler handler = new Handler();
                // Final copies are needed for the Runnable. It reads the sipStack field when it
                // runs, so it uses whatever stack exists after the delay.
                final int myCallId = callId;
                final String myUrl = destUrlEnc;
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        setProfileHeaders(-1);
                        sipStack.setVideoState(-1, myUrl, myCallId);
                    }
                }, 1200L);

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

}
