package com.LorneNex.wishtalk;
import android.app.Service;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import com.lanmelio.mizudroid.sipstack.aa;
import com.lanmelio.mizudroid.sipstack.bb;
import com.lanmelio.mizudroid.sipstack.u;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Most state is static and shared through instance, so values survive service restarts within the
 * process.
 */
public class PhoneService extends Service {
    public static boolean statusFlagC;
    public static int retryCount;
    public static boolean callStateC;
    public static boolean callStateE;
    public static String callList = "";
    public static boolean activeFlagJ;
    public static boolean chatScreenVisible;
    public static boolean activeFlagM;
    public static boolean activeFlagN;
    public static boolean activeFlagO;
    public static boolean activeFlagQ;
    public static boolean activeFlagS;
    public static boolean activeFlagT;
    public static boolean isSipStackActive;
    public static boolean activeFlagZ;
    public static List<List<String>> recentsList = new ArrayList<>();
    public static List<List<String>> callHistory = new ArrayList<>();
    public static String fallbackName = "";
    public static boolean searchRecalcNeeded = false;
    public static boolean callEnded = false;
    public static long callStartTime = 0L;
    public static boolean autoAnswer = true;
    public static String codecName = "";
    public static String authRealm = "";
    public static boolean notifyEnabled = true;
    public static boolean busy2 = false;
    public static PhoneService instance = null;
    public static boolean autoStart = true;
    public static boolean proxyUsed = false;
    public static boolean foregroundPending = false;
    public static int networkType = 0;
    public static boolean fgStarted = false;
    private static boolean callLogAdded = false;
    public static HashMap<Integer, List<String>> callLines = new HashMap<>();
    public int counter = 0;
    public boolean stateFlag = false;
    public String statusText = "";
    public boolean sipRestarted = true;
    public long sipRestartTime = 0L;
    bb sipStack = null;
    AutoprovTask autoprovTask = null;
    public boolean restartAfterCall = false;
    boolean foregroundFallback = false;
    RecalculateRecentsTask recalculateTask = null;

    final class RecalculateRecentsTask extends AsyncTask {
        private RecalculateRecentsTask() {
        }

        RecalculateRecentsTask(byte b) {
            this();
        }

        private String recalculateRecents() {
            try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                aa.a();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                if (isCancelled()) {
                    return null;
                }
                CommonGui.getInstance().getRecents(MyApplication.getContext(), true, false);
                if (isCancelled()) {
                    return null;
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phone RecalculateRecents doInBackground", e);
            }
            return "ok";
        }

        protected final Object doInBackground(Object[] params) {
            return recalculateRecents();
        }

        protected final void onPostExecute(Object result) {
        }

        protected final void onPreExecute() {
        }
    }

    /**
     * Teardown steps are wrapped separately, so a failure in an earlier step still lets d() run
     * and the stack be replaced. The new stack receives the static instance, not necessarily this
     * object.
     */
    public final void restartSipStack() {
        try {
            this.sipRestarted = true;
            this.sipRestartTime = u.q();
            CommonGui.reset();
            if (this.sipStack != null) {
                CommonGui.reset();
                getSipSettings().yP = false;
                try {
                    if (this.sipStack.a != null
                            && !this.sipStack.a.p(SettingsCache.serverAddressOrig, SettingsCache.sipUsername)) {
                        this.sipStack.a.av();
                    }
                } catch (Throwable ignored) {
                }
                CommonGui.reset();
                try {
                    this.sipStack.a(true);
                } catch (Throwable ignored) {
                }
                CommonGui.reset();
                this.sipStack.d();
                CommonGui.reset();
                this.sipStack = null;
                isSipStackActive = false;
            }
            CommonGui.reset();
            // isSipStackActive becomes true only after a() returns. If construction or start
            // throws, it stays false from the teardown above.
            this.sipStack = new bb(getApplicationContext(), instance);
            CommonGui.reset();
            this.sipStack.a();
            CommonGui.reset();
            isSipStackActive = true;
            CommonGui.getInstance().enableNativeCallReceiver();
            CommonGui.reset();
            CommonGui.getInstance().putToDebugLog("EVENT, phoneservice SipStack ReStarted", 5);
            if (this.sipStack != null && this.sipStack.a != null) {
                CommonGui.reset();
                // retryCount is refreshed only when the new stack exposes its a member.
                retryCount = this.sipStack.a.u();
            }
            CommonGui.reset();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "phoneservice RestartSipStack", e);
        }
    }

    /**
     * Notifications are hidden and e() runs before a(true) stops the stack. Fields are cleared
     * only after a(true) returns.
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
                this.sipStack.e();
                CommonGui.reset();
                CommonGui.getInstance().putToDebugLog("EVENT, phoneservice StopSipStack API_Stop", 4);
                this.sipStack.a(true);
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

    public final void handleChatReceived(String from, String message) {
        try {
            // Short 150 ms beep at full volume (100 on the 0-100 scale). The generator is released
            // right after starting it.
            ToneGenerator toneGenerator = new ToneGenerator(5, 100);
            toneGenerator.startTone(24, 150);
            toneGenerator.release();
            try {
                // group messages carry a "GROUP:<group>:" prefix before the text
                int indexOf = message.indexOf("GROUP:");
                if (indexOf >= 0) {
                    // The 6 skips the length of "GROUP:". For example, "GROUP:team: hi" becomes
                    // "team: hi" and then "hi". A colon at position 0 is not treated as the group
                    // end.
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
            // If the chat screen is flagged visible but Chat.instance is null, the message is
            // neither shown nor notified nor saved.
            if (chatScreenVisible) {
                if (Chat.instance != null) {
                    String shownNumber = "";
                    try {
                        if (Chat.instance.toNumberEdit != null) {
                            shownNumber = Chat.instance.toNumberEdit.getText().toString().trim();
                        }
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(3, "phoneservice OnChatReceived inner", e);
                    }
                    if (shownNumber == null) {
                        shownNumber = "";
                    }
                    // The message goes straight into the open chat when the sender matches either
                    // the chat's contact or the number typed in the field. Otherwise it is
                    // notified and stored as missed.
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
            // The GUI tone is played only while callEnded is false.
            if (!callEnded) {
                CommonGui.getInstance().playGuiTone();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "phoneservice HandleChatReceived", e);
        }
    }

    /**
     * The step number logged on failure shows how far the hand-off got.
     */
    public final void sendLog(String logText) {
        CommonGui.reset();
        int step = 0;
        try {
            CommonGui.getInstance().log(2, "EVENT, PhoneService SendLog exec");
            // When the worker is not running, any stale task object is dropped and a new one
            // started. The request itself is passed only through the static AutoprovTask fields
            // below.
            if (!AutoprovTask.enabled) {
                try {
                    if (this.autoprovTask != null) {
                        AutoprovTask.stop();
                        this.autoprovTask = null;
                    }
                } catch (Throwable ignored) {
                }
                this.autoprovTask = null;
                CommonGui.getInstance().log(2, "WARNING, PhoneService SendLog start WorkerThread because it is NOT running");
                new AutoprovTask(instance, false).start();
            }
            step = 4;
            AutoprovTask.closeSocket = logText;
            step = 5;
            // Set after closeSocket so the worker sees the text once the flag is raised.
            AutoprovTask.sendRequested = true;
            step = 6;
            CommonGui.reset();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "phoneservice SendLog (" + Integer.toString(step) + ")", e);
        }
    }

    public final void addToCallLog(String number, String type, String recorded, long duration, int line) {
        try {
            if (fallbackName == null) {
                fallbackName = "";
            }
            String name = fallbackName;
            // Performs a restart that was deferred until the call finished, then clears the flag
            // so it runs once.
            if (this.restartAfterCall) {
                restartInForegroundMode("from Call Finished");
                this.restartAfterCall = false;
            }
            // fgStarted is cleared only when a stack exists. With no stack, the disable is
            // attempted again after the next call.
            if (fgStarted && !SettingsCache.androidVoiceRecording) {
                if (this.sipStack == null) {
                    CommonGui.getInstance().log(2, "ERROR, phoneservice AddToCallLog disable temporary voicerec: sipstack is NULL");
                } else {
                    this.sipStack.a(0, 0, "");
                    fgStarted = false;
                }
            }
            autoStart = true;
            // Logging runs only for a single-character setting other than "3". The history list
            // below is kept only for "0" and "1", so "2" still updates recents, notifications and
            // the background recalculation.
            if (SettingsCache.storeCallHistory != null && SettingsCache.storeCallHistory.length() == 1 && !SettingsCache.storeCallHistory.equals("3")) {
                if (u.Ck == 80) {
                    CommonGui.getInstance().hangupRequested = true;
                    return;
                }
                // Prefers the non-empty value at index 9 of this line's entry, otherwise
                // fallbackName. The entry is removed right after, so a second call for the same
                // line falls back to fallbackName.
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
                // Once the stored count of successful calls exceeds 2, proxyUsed is set and stays
                // set here.
                if (CommonGui.getInstance().getPreferenceInt("successfulcalls", 0) > 2) {
                    proxyUsed = true;
                }
                CommonGui.getInstance().putToDebugLog("EVENT, phoneservice CDR added; AddToCallLog(); number: " + number + "; name: " + displayName + "; type: " + type + "; recorded: " + recorded + "; duration: " + duration, 5);
                if (number != null && number.length() > 0) {
                    long startTime;
                    if (callStartTime > 0L) {
                        startTime = callStartTime;
                    } else {
                        startTime = CommonGui.currentTimeMillis();
                    }
                    // Cleared so the next call cannot reuse this start time; when none was set,
                    // the current time is used.
                    callStartTime = 0L;
                    String durationText = "";
                    if (duration > 10L) {
                        busy2 = true;
                    }
                    try {
                        // Formats as zero-padded minutes and seconds: 0 gives "00:00", 125 gives
                        // "02:05" and 605 gives "10:05". Minutes are not capped, so 6005 gives
                        // "100:05". If this throws, durationText keeps whatever was built so far.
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
                        // The domain is dropped only if every non-empty account user, cut at "@",
                        // is distinct. Otherwise two accounts could show the same name.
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
                    // An empty recents list is not seeded here; a new entry is added only when the
                    // list already holds something.
                    if (recentsList != null && recentsList.size() > 0) {
                        List<String> recent = new ArrayList<>();
                        String recentName = displayName != null && displayName.length() > 0 ? displayName : number;
                        long now = CommonGui.currentTimeMillis();
                        // the current time reduced to its leading digits
                        long rank = 1000L;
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
                        // Removes only the first earlier entry whose number at index 1 matches
                        // case-insensitively. The fresh entry then goes to the front, so a number
                        // shows once at its latest call.
                        for (int k = 0; k < recentsList.size(); k++) {
                            if (recentsList.get(k) != null && recentsList.size() >= 3 && recentsList.get(k).get(1).equalsIgnoreCase(number)) {
                                recentsList.remove(k);
                                break;
                            }
                        }
                        // Recents entry layout: 0 name (the number when no name), 1 number, 2
                        // start time in ms, 3 type, 4 rank, 5 contact id ("-1" when unknown).
                        recent.add(0, recentName);
                        recent.add(1, number);
                        recent.add(2, Long.toString(startTime));
                        recent.add(3, type);
                        recent.add(4, Long.toString(rank));
                        recent.add(5, contactId);
                        recentsList.add(0, recent);
                        CommonGui.getInstance().saveRecentsToSettings();
                    }
                    if (SettingsCache.storeCallHistory.equals("0") || SettingsCache.storeCallHistory.equals("1")) {
                        // History entry layout: 0 name or number, 1 number, 2 start time in ms, 3
                        // type, 4 "mm:ss" duration, 5 recorded value ("" for null), 6 account
                        // name.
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
                        // Entries are inserted at index 0, so the oldest ones sit at the tail.
                        // Trimming starts only above 1500 and then cuts down to the newest 500, so
                        // it runs rarely instead of on every call.
                        if (callHistory.size() > 1500) {
                            while (callHistory.size() > 500) {
                                callHistory.remove(callHistory.size() - 1);
                            }
                        }
                        searchRecalcNeeded = true;
                        CommonGui.getInstance().saveParameter("recalc_search_ct", "true");
                    }
                    // Numbers without a contact are appended once, compared case-insensitively, to
                    // the comma-separated authRealm list. Each new one also sets autoAnswer and
                    // codecName.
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
                    // Each logged call starts a fresh recalculation. The task checks isCancelled
                    // before and after the rebuild, and it returns "ok" even after catching an
                    // error.
                    this.recalculateTask = new RecalculateRecentsTask((byte) 0);
                    this.recalculateTask.execute(new String[]{""});
                    callLogAdded = true;
                    // busy2 is set by any call longer than 10 seconds, and nothing in this class
                    // clears it. Once set, every later logged call records contact usage.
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
                // indexOf equals lastIndexOf when the separator ",NEOL \r\n" is absent or appears
                // exactly once. Such a string, and an empty one, goes to processNotifications
                // whole. Only two or more separators cause a split.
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
     * The running instance is stopped before the new start. From API 26 a service started from the
     * background must use startForegroundService. The stored preference records which start mode
     * was used.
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
     * From API 24, stopForeground(true) removes the notification and the service keeps running.
     * Below that, the service is stopped and started again as a plain service.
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
     * Returns false when there is no stack; otherwise true when j() reports more than zero.
     */
    public final boolean hasActiveCalls() {
        if (this.sipStack == null) {
            return false;
        }
        return this.sipStack.j() > 0;
    }

    /**
     * Returns false when there is no stack; otherwise returns t() from the stack.
     */
    public final boolean isSipReady() {
        if (this.sipStack == null) {
            return false;
        }
        return this.sipStack.t();
    }
}
