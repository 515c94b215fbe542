package com.LorneNex.wishtalk;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import com.lanmelio.mizudroid.sipstack.aa;
import com.lanmelio.mizudroid.sipstack.bb;
import com.lanmelio.mizudroid.sipstack.u;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Android service that turns SIP stack notification lines into app state. Most of that state is
 * static and shared across the app; the instance fields hold parsing and call progress for this
 * service.
 */
public class PhoneService extends Service {

    // WebRTC webphone is running and handling the calls
    public static boolean callActive;
    public static boolean boundFlag;
    public static boolean bound;
    public static boolean busy;
    public static boolean encryptionOn;
    public static int retryCount;
    public static boolean paused;
    public static boolean allowIdleStop = true;
    public static int debugLevel = 2;
    public static boolean isProVersion;
    public static boolean debugMode;
    public static boolean ready;
    public static String accountName2 = "";
    public static boolean started;
    public static boolean isSipStackActive;
    public static boolean chatVisible;
    public static boolean contactDetailsVisible;
    public static boolean pending;
    public static boolean stopped;
    public static boolean callLogDetailsVisible;
    public static boolean waiting;
    public static boolean checked;
    public static boolean locked;
    public static boolean shown;
    public static boolean dirty;
    public static boolean tabActVisible;
    public static boolean enabled;
    /**
     * On VREC, entry 0 receives the recording file name in slot 5.
     */
    public static List<List<String>> callLog = new ArrayList<>();
    public static List<List<String>> favoriteLists = new ArrayList<>();
    public static String notificationBuffer = "";
    public static boolean callLogChanged = false;
    public static long callFinishTime = 0L;
    public static boolean callAnswered = false;
    public static boolean callEnded = false;
    public static boolean callSpeaking = false;
    public static boolean ringing = false;
    public static boolean closeCallActivity = false;
    public static boolean conferenceActive = false;
    public static boolean modeFlag = false;
    public static String callStatusText = "";
    public static String dialString = "";
    public static String callDirection = "";
    public static long callStartTime = 0L;
    public static boolean creditUpdated = false;
    public static int callTimeout = 0;
    public static int callFinishedState = 0;
    public static boolean callAllowed = true;
    public static long callWaitStart = 0L;
    public static boolean acceptFromNotification = false;
    public static boolean rejectFromNotification = false;
    public static boolean ignoreFromNotification = false;
    private static boolean callLogAdded = false;
    public static boolean callDisconnecting = false;
    private static boolean bindingDone = false;
    private static String lastDialed = "";
    private static String lastCallId = "";
    private static String lastUserAgent = "";
    private static String lastStatus = "";
    public static String apiCallTarget = "";
    /**
     * -1 means no start mark. It is set at registration while apiCallTarget is not empty.
     */
    public static long apiCallStart = -1L;
    /**
     * Keyed by line number, starting at 1. Each value uses the slot layout built on
     * Ringing/CallSetup.
     */
    public static HashMap<Integer, List<String>> callLines = new HashMap<>();
    public int retryAttempts = 0;
    public boolean callOnHold = false;
    public boolean loggedIn = false;
    public String currentState = "";
    public boolean endCallPending = false;
    public boolean onHold = false;
    public boolean hangupDone = false;
    public boolean callCleared = false;
    public boolean connected = false;
    public boolean answerEnabled = false;
    public int speakingCount = 0;
    public long callFinishedTime = 0L;
    public String callerName = "";
    /**
     * -5 means no value. The same default is used when field 1 cannot be parsed.
     */
    public int lastAudioId = -5;
    public String lastEvent = "";
    public String lastEventType = "";
    public int lastErrorCode = -5;
    public boolean speakingConfirmed = false;
    public boolean isProVersionCountPending = false;
    private int stateCode = 0;
    public boolean autoRegister = true;
    public String logTag = "";
    private boolean bindingActive = false;
    bb sipStack = null;
    public String lastCdrDuration = "";
    public String lastCdrKey = "";
    public String contactName = ""; // used to skip repeated STATUS,Ringing notifications for the same call
    public int activeCallCount = 0;
    long lastCdrTime = 0L;
    public String notificationType = "";
    String callState = "";
    String callStatusText2 = "";


    /**
     * Rebuilds the recents list off the UI thread. A cancelled task returns null, and AsyncTask
     * then calls onCancelled instead of onPostExecute. Errors are logged and the task still
     * returns "ok".
     */
    final class RecalculateRecentsTask extends AsyncTask<Void, Void, String> {

        private RecalculateRecentsTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            return recalculateRecents();
        }

        private String recalculateRecents() {
            try {
                // Names the worker thread so it can be told apart in logs and thread dumps.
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
            return "ok"; //On return the onPostExecute is called
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Parses one text notification from the SIP stack and updates the shared call state and any
     * open screens. Each section has its own try, so a failure in one is logged and the later
     * sections still run. step records the last stage reached for those log lines. A return
     * anywhere, including the "error" checks in the early sections, ends processing of the whole
     * notification.
     */
    private void processNotifications(String notification) {
        if (notification == null) {
            return;
        }

        // The inner try covers only the first sections. Anything thrown later and not caught by a
        // section's own try lands in the outer catch and ends the method.
        try {
            try {
                if (notification.length() <= 0) {
                    return;
                }

                // Removes the "WPNOTIFICATION," prefix wherever it appears, then trims.
                if (notification.indexOf("WPNOTIFICATION,") >= 0) {
                    notification = notification.replace("WPNOTIFICATION,", "").trim();
                }
                // Example: "STATUS,1,Ringing,NEOL \r\n" becomes "STATUS,1,Ringing". The terminator
                // is cut only when found after position 0.
                if (notification.indexOf(",NEOL \r\n") > 0) {
                    notification = notification.substring(0, notification.indexOf(",NEOL \r\n"));
                }
                // callStatusText2 is the working copy that later sections shorten. fullMessage
                // below keeps the whole text.
                this.callStatusText2 = notification.trim();
                // While the stack loads, "Connecting..." is logged as status unless the register
                // parameter is "0" or getSipSettings().bg() is true.
                if (callStatusText2.indexOf("Loading application") >= 0) {
                    if (!CommonGui.getInstance().getParameter("register").equals("0") && !getSipSettings().bg()) {
                        CommonGui.getInstance().log(1, "STATUS,-1,Connecting...");
                    }
                }

                // Any "error", in any case, ends the method before the later sections run. BLF,
                // CHATCOMPOSING, NEWUSER and PRESENCE do the same.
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

            // fullMessage keeps every field, including the line number in field 1 that the parsing
            // below drops from callStatusText2.
            String fullMessage = notification;

            // last reached stage, written to the log when a step fails
            int step = 0;

            // BLF notifications
            try {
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
                // ANSWER must start within the first 30 characters, so a later mention inside a
                // payload does not trigger this section.
                if (this.callStatusText2.indexOf("ANSWER") >= 0 && this.callStatusText2.indexOf("ANSWER") < 30) {
                    CommonGui.getInstance().log(4, "EVENT, answer received: " + this.callStatusText2);
                    step = 1;
                    notificationType = "ANSWER";

                    // Each marker is cut only when found after position 0. +7 skips "ANSWER," and
                    // "RESULT:", and +8 below skips "REQUEST:".
                    int keyOf = this.callStatusText2.indexOf("ANSWER,");
                    if (keyOf > 0) {
                        this.callStatusText2 = this.callStatusText2.substring(keyOf + 7).trim();
                    }

                    step = 2;
                    keyOf = this.callStatusText2.indexOf("RESULT:");
                    if (keyOf > 0) {
                        this.callStatusText2 = this.callStatusText2.substring(keyOf + 7).trim();
                    }

                    // Example: "ok,REQUEST:ask,EOFANSWER" gives request "ask", and text "ok" once
                    // the trailing comma is removed.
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
                        synchronized (CommonGui.displayText) {
                            // append to the values not consumed yet
                            if (CommonGui.displayText == null) {
                                CommonGui.displayText = "";
                            }
                            if (CommonGui.statusText2 == null) {
                                CommonGui.statusText2 = "";
                            }

                            // Entries not yet read are kept by joining with "#[_]#"; "a" then "b"
                            // gives "a#[_]#b". Both strings grow in step, so the nth entry of
                            // displayText pairs with the nth entry of statusText2.
                            if (CommonGui.displayText.length() > 0) {
                                CommonGui.displayText = CommonGui.displayText + "#[_]#";
                            }
                            if (CommonGui.statusText2.length() > 0) {
                                CommonGui.statusText2 = CommonGui.statusText2 + "#[_]#";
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

            // Fields: [1] line, [2] user, [3] composing flag. Only flag 1 shows the status, and
            // only in the open chat. This section has no try of its own, so an exception here ends
            // the method through the outer catch.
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
                if (composing == 1 && chatVisible && Chat.instance != null) {  //shows "composing"
                    user2 = user + " " + getResources().getString(R.string.composing) + "...";
                    CommonGui.getInstance().log(3, "EVENT, " + user2);
                    Chat.instance.displayStatus(user2, "EVENT");
                }
                step = 56;
            }


            // Fields: [2] user, [3] chat id, [6] a prefix of the message hash. At least 7 fields
            // are required. This section also has no try of its own.
            if (this.callStatusText2.indexOf("CHATREPORT") >= 0) {
                String[] adat = this.callStatusText2.split(",");
                if (adat != null && adat.length > 6) {
                    String chatuser = adat[2];
                    String chatid = adat[3];
                    String statusenc = adat[6];
                    String filename = "chata___" + accountName2 + "___" + chatuser.trim() + ".txt";
                    if (chatuser != null && chatuser.length() > 0 && chatid != null && chatid.length() > 0 && statusenc != null && statusenc.length() > 0) {
                        String mustsave = statusenc.toLowerCase();
                        String hist;
                        // Searches newest first for the message whose md5 of its text (slot 2)
                        // starts with the reported value, comparing in lower case. The chat id is
                        // stored in slot 4, and only the first match changes.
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
                            // When that chat is not open, or its list is empty, the per-account,
                            // per-user history file is updated instead. The file is reloaded into
                            // the chat if it is showing.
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
                // Runs only with presence enabled. The text after the first comma holds the number
                // and call id, then an optional user agent and status. Fewer than 2 fields ends
                // the method; the values go to the last* fields and bindingDone.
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
                // Status is field 2 when present and not empty, else field 1, lowercased.
                // "alice,open,Away" gives "away", and "alice,online" gives "online". A changed
                // presence sets callLogAdded.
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
            // callState becomes "Ringing" with the rest left in callStatusText2.
            try {
                notificationType = "";
                callState = "";
                step = 81;
                // A leading "[...]" tag is removed; "[x] STATUS,1,..." becomes "STATUS,1,...".
                if (callStatusText2.charAt(0) == '[') {
                    int pos = callStatusText2.indexOf("]");
                    if (pos > 0) {
                        callStatusText2 = callStatusText2.substring(pos + 1, callStatusText2.length()).trim();
                    }
                }

                // status parsing
                step = 82;
                // Text without a comma is handled as a plain EVENT.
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
                // A type missing from this list ends processing here. A new notification type must
                // be added to it before any handler below can see it.
                if (!notificationType.equals("STATUS") && !notificationType.equals("CDR") && !notificationType.equals("CHAT") && !notificationType.equals("SUBSCRIBE") && !notificationType.equals("NOTIFY") && !notificationType.equals("EVENT") && !notificationType.equals("ERROR") && !notificationType.equals("WARNING") && !notificationType.equals("POPUP") && !notificationType.equals("CREDIT") && !notificationType.equals("RATING") && !notificationType.equals("MWI") && !notificationType.equals("START") && !notificationType.equals("STOP") && !notificationType.equals("ANSWER") && !notificationType.equals("PRESENCE") && !notificationType.equals("VREC") && !notificationType.equals("SERVERCONTACTS") && !notificationType.equals("NEWUSER") && !notificationType.equals("CHATREPORT") && !notificationType.equals("LINE") && !notificationType.equals("CHATCOMPOSING") && !notificationType.equals("GROUP")) {
                    CommonGui.getInstance().log(5, "WARNING, unknown notification a: " + fullMessage);
                    return;
                }


                // group conference
                step = 87;
                // Field 2 holds the peer list. It replaces the caller and extra info text, and the
                // avatar switches to the conference icon that fits the theme. This happens only
                // for an existing call screen while isSipStackActive.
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


                // Field 3 is the recording file name. It goes into slot 5 of the first call log
                // entry, and callLogChanged is set.
                if (notificationType.equals("VREC")) {
                    String[] adat = callStatusText2.split(",");
                    if (adat != null && adat.length >= 4) {
                        String filename = adat[3];
                        if (filename == null) {
                            filename = "";
                        }
                        filename = filename.trim();
                        CommonGui.getInstance().log(2, "EVENT, ProcessNotifications received call recording filename: " + filename);
                        if (callLog != null && callLog.size() > 0 && filename.length() > 0) {
                            callLog.get(0).set(5, filename);
                            callLogChanged = true;
                        }
                    } else {
                        CommonGui.getInstance().log(2, "ERROR, ProcessNotifications invalid call recording notification: " + callStatusText2);
                    }
                }

                // When u.Ck is 59, "12.50 Balance Currency=EUR" is reduced to "12.50 EUR"; text
                // without a space is kept as is. The result always gets a leading space, giving "
                // 12.50 EUR".
                if (notificationType.equals("CREDIT")) {
                    step = 88;
                    creditUpdated = true;
                    String res = callStatusText2;
                    if (u.Ck == 59) {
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
                    // "0.05" is shown as " (0.05)".
                    Call.ratingText = " (" + callStatusText2.trim() + ")";
                } else if (notificationType.equals("MWI")) {
                }

                step = 89;
                // Drops the second field, which for STATUS and CDR is the line number. Handlers
                // that need the line read it again from fullMessage, which keeps every field.
                index = callStatusText2.indexOf(",");
                if (index > 0) {
                    callStatusText2 = callStatusText2.substring(index + 1, callStatusText2.length()).trim();
                }


                // call status parsing
                step = 90;
                index = callStatusText2.indexOf(",");
                if (index > 0) {
                    step = 91;
                    callState = callStatusText2.substring(0, index).trim();
                    callStatusText2 = callStatusText2.substring(index + 1, callStatusText2.length()).trim();
                } else {
                    callState = callStatusText2;
                }

                step = 92;
                index = callState.indexOf("(");
                if (index > 0) {
                    step = 93;
                    callState = callState.substring(0, index).trim();
                }

                step = 94;
                // Either part being empty stops the method. "STATUS,1,Registered" still passes:
                // with no further comma, callState and callStatusText2 both hold "Registered".
                if (callState.length() <= 0) {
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
                        step = 110;
                        CommonGui.getInstance().putToDebugLog("EVENT, phoneservice CDR received: " + fullMessage, 5);
                        if (fullMessage.indexOf(",") > 0) {
                            step = 112;
                            // CDR fields are read from fullMessage: [1] line, [2] number, [7]
                            // duration, [9] text for the debug log, [10] duplicate key.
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
                            // Strips the domain part only when the stack is ready; "100@host"
                            // becomes "100".
                            if (isSipReady() && dialNumber.indexOf("@") > 0) {
                                dialNumber = dialNumber.substring(0, dialNumber.indexOf("@"));
                            }
                            step = 114;

                            // A CDR with the same key (field 10, ignoring case) that arrives
                            // within 3000 of u.q() after the last accepted CDR is dropped as a
                            // duplicate. An empty key never matches. The check runs before
                            // lastCdrTime is updated, so skipped duplicates do not extend the
                            // window.
                            if (lastCdrTime != 0L && u.q() - lastCdrTime < 3000L && lastCdrKey.length() > 0 && dialformat.length() > 0 && dialformat.equalsIgnoreCase(lastCdrKey)) {
                                CommonGui.getInstance().log(4, "EVENT, skip CDR, because it's same as the last one: " + dialformat);
                                return;
                            }
                            lastCdrTime = u.q();
                            lastCdrDuration = arr2[7];
                            lastCdrKey = dialformat;
                            // Turns the millisecond duration in field 7 into whole seconds,
                            // rounding to the nearest. 1499 gives 1 and 1500 gives 2; an
                            // unparsable value counts as 0.
                            long dur = (CommonGui.parseIntOrDefault(arr2[7], 0) + 500) / 1000;
                            if (callAllowed && isSipStackActive && Call.instance != null && sipStack != null) {
                                String callStatus = sipStack.e("-1");
                                if (callStatus != null && callStatus.length() > 0) {
                                    Call.instance.displayStatus(callStatus, "EVENT");
                                }
                            }
                            int currentLine = CommonGui.parseIntOrDefault(arr2[1], -1);

                            // handle missed call or long calls
                            if (this.answerEnabled) {
                                step = 115;
                                this.answerEnabled = false;
                                if (!PhoneService.callAnswered && dur < 1L) {
                                    step = 116;
                                    addToCallLog(dialNumber, "2", getSipSettings().kb, dur, currentLine);
                                } else {
                                    step = 117;
                                    addToCallLog(dialNumber, "1", getSipSettings().kb, dur, currentLine);
                                }
                                PhoneService.callAnswered = false;
                                step = 118;
                            } else {
                                step = 119;
                                addToCallLog(dialNumber, "0", getSipSettings().kb, dur, currentLine);
                            }
                            this.currentState = "";
                            // Clears getSipSettings().kb after addToCallLog has used it, so the
                            // next call does not reuse it.
                            getSipSettings().kb = "";

                            // Only 46 seconds or more counts as successful; exactly 45 does not.
                            if (dur > 45L /*seconds*/) {
                                step = 121;
                                int count = CommonGui.getInstance().getPreferenceInt("successfulcalls", 0);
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

                // These two checks look at the whole message, whatever its type.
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
                    if (callState.equals("CallConnect")) {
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
                        // Line numbers start at 1. A field 1 of 0 or one that cannot be parsed
                        // (read as -1) is only logged. Otherwise the connect time goes into slot 3
                        // of the line entry.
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

                    if (callState.equals("CallDisconnect")) {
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
                        // activeCallCount never goes below 0, even when a disconnect arrives
                        // without a matching Ringing/CallSetup.
                        if (activeCallCount > 0) {
                            activeCallCount--;
                        }
                        CommonGui.getInstance().canUseConnectionService();
                        callDisconnecting = false;

                        // If the incoming-call controls are still showing when a line disconnects,
                        // the screen switches back to the in-call controls.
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

                    if (callState.equals("Call Finished")) {
                        step = 152;
                        closeCallActivity = true;
                        callFinishedTime = u.q();
                        CommonGui.getInstance().log(2, "Phoneservice on call finished, closeCallAtivity set to TRUE");
                        step = 153;
                        if (Call.instance != null && Call.instance.hangupButton != null) {
                            Call.instance.hangupButton.setImageResource(R.drawable.btn_close_txt);
                            Call.instance.resetCallPage();
                        }
                        // Raises Call.callState to at least 1; a higher value is kept.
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

                        // The phone notification is refreshed unless modeFlag is set or a
                        // conference is active.
                        if (!PhoneService.modeFlag && !PhoneService.conferenceActive) {
                            putPhoneNotifications(accountName2);
                        }

                        dialString = "";
                        callTimeout = 11950;
                        logTag = "";
                        loggedIn = false;
                        step = 155;
                    }
                    if (callState.equals("Finished")) {
                        // connected is set on the incoming path and cleared on Speaking.
                        // onCallerHangup is therefore reached only for an incoming call that ended
                        // before it was answered or reached Speaking.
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

                    if (callState.equals("Ringing") || callState.equals("CallSetup")) {
                        // A copy of the whole message without spaces. It is compared with logTag
                        // so that an identical repeat of the incoming message is not treated as a
                        // new incoming call.
                        String ln = fullMessage.replace(" ", "");
                        callAllowed = true;
                        PhoneService.apiCallStart = -1L;
                        PhoneService.apiCallTarget = "";

                        // Fields after the state: [0] peer number, [2] context ("2" marks
                        // incoming), [3] display name, [4] calling number, used as the repeat key.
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
                        String callingNumber = arr2[4];

                        // A repeat event whose field 4 equals the last handled one only refreshes
                        // the Ringing status. This keeps the line entry, activeCallCount and the
                        // Call activity from being set up twice for the same call.
                        if (this.contactName != null && this.contactName.length() > 0 && this.contactName.equals(callingNumber)) {
                            CommonGui.getInstance().log(2, "EVENT, " + callState + " already handled for: " + callingNumber);
                            if (callState.equals("Ringing") && Call.instance != null) {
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

                        if (currentLine > 0 && currentState != null && currentState.length() > 0) {
                            String displayName = arr2[3];
                            if (displayName == null) {
                                displayName = "";
                            }
                            displayName = displayName.trim();
                            // Falls back to a contact lookup when the stack sent no name or just
                            // repeated the number.
                            if (displayName.length() <= 0 || displayName.equals(currentState)) {
                                displayName = Call.getContactNameFromNumber(currentState, true);
                            }

                            if (PhoneService.callLines == null) {
                                PhoneService.callLines = new HashMap<Integer, List<String>>();
                            }
                            // Line entry layout: 0 number, 1 context, 2 setup time, 3 connect
                            // time, 4 disconnect time, 5 empty, 6 calling number, 7 and 8 "true",
                            // 9 display name. Slots 3 and 4 stay "-1" until CallConnect and
                            // CallDisconnect fill them. Those handlers only write entries with
                            // more than 5 items.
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

                        if (u.Ck == 59) {
                            CommonGui.getInstance().log(2, "EVENT, nativecall received is enabled: " + Boolean.toString(u.rn));
                        }

                        String context = arr2[2];
                        step = 164;
                        callDirection = "outgoing";
                        // Direction defaults to outgoing. Only context "2", on a message that
                        // differs from logTag, takes the incoming path.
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
                            // sipStack.i() and nothing else is set up for it.
                            if (PhoneService.callActive) {
                                CommonGui.getInstance().log(4, "call ignored because WebRTC webphone is running and handling calls: " + currentState);
                                sipStack.i();
                                return;
                            }
                            callWaitStart = 0L;

                            // The three notification flags are one-shot. Whichever is set is
                            // applied to this call, and all three are cleared below, so a later
                            // call is not accepted, rejected or ignored by an old tap. Accept is
                            // checked first, then reject, then ignore.
                            if (acceptFromNotification) {
                                CommonGui.getInstance().log(4, "call accepted because user clicked on notification: " + currentState);
                                PhoneService.callAnswered = true;
                                sipStack.b(-1);
                                if (Call.instance != null) {
                                    Call.instance.acceptCall();
                                }
                            } else if (rejectFromNotification) {
                                CommonGui.getInstance().log(4, "call rejected because user clicked on notification: " + currentState);
                                PhoneService.callAnswered = true;
                                sipStack.c(-1);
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
                                sipStack.i();
                                if (TabAct.instance != null) {
                                    TabAct.instance.finish();
                                }
                                if (Call.instance != null) {
                                    CommonGui.getInstance().log(3, "EVENT, call finishing activity due to ignore from notification");
                                    Call.instance.finish();
                                }
                            }
                            acceptFromNotification = false;
                            rejectFromNotification = false;
                            ignoreFromNotification = false;

                            hideFcmNotifications();

                            step = 168;
                            String number = Call.normalizeNumber(currentState);
                            // A blocked number and disabled incoming calls both leave before
                            // answerEnabled, the call log line and the Call activity are set up.
                            // callAllowed false marks the call as refused.
                            if (number != null && number.length() > 0 && CommonGui.getInstance().isContactBlocked(number)) {
                                callAllowed = false;

                                step = 169;
                                sipStack.a("Blocked caller");
                                CommonGui.getInstance().log(4, "call dropped because blocked contact: " + currentState);
                                return;
                            }
                            step = 170;
                            if (CommonGui.getInstance().getPreferenceInt("callreceiver", 1) == 0) {
                                callAllowed = false;

                                step = 171;
                                sipStack.a("Incoming calls disabled");
                                CommonGui.getInstance().log(4, "call dropped because incoming calls are disabled: " + currentState);
                                return;
                            }


                            //starting Call activity
                            step = 172;
                            CommonGui.getInstance().log(4, "EVENT, phoneservice ProcessNotifications received incoming call, starting Call activity");

                            // A preference value of 0 turns off the video recall. The default of
                            // -1 allows it whenever video can be used.
                            int type = CommonGui.getInstance().getPreferenceInt("callbackonincomingvideo", -1);
                            step = 173;
                            if (type != 0 && CommonGui.getInstance().canUseVideo()) {
                                step = 174;
                                boolean isvideocall = sipStack.u();
                                CommonGui.getInstance().log(2, "EVENT, Incoming call, isvideocall: " + Boolean.toString(isvideocall));

                                String[] msg = callStatusText2.split(",");
                                // Video is detected either from the stack or from payload field 11
                                // being "1". sipStack.a then receives the "X-Autorecall: yes" text
                                // and a reason, and the Call activity is closed 700 ms later.
                                // TabAct checks the camera permission for field 0.
                                if (isvideocall || (msg != null && msg.length > 11 && msg[11] != null && msg[11].equals("1"))) {
                                    CommonGui.getInstance().log(2, "EVENT, Incoming call, recall with video");

                                    step = 175;
                                    sipStack.a(-1, "X-Autorecall: yes");

                                    step = 176;
                                    sipStack.a("recall with video");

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
                            addToCallLogLine(currentLine);

                            CommonGui.getInstance().saveParameter("redial", currentState);
                            CommonGui.getInstance().saveParameter("lastincalltime", Long.toString(u.q()));

                            // open call activity
                            if (!isSipStackActive || callLines == null || Call.instance == null || Call.instance.countActiveCalls() <= 1) {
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
                            // Below API level 16 the phone notification is refreshed 100 ms later.
                            // Failures there are ignored.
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
                        // Only the first Ringing/CallSetup message of a call is kept as logTag. It
                        // is cleared on Speaking, Call Finished and Finished.
                        if (this.logTag == null || this.logTag.length() <= 0) {
                            this.logTag = ln;
                        }
                    }

                    step = 184;
                    if (callState.equals("Starting call")) {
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
                    if (callState.equals("Speaking")) {
                        callAllowed = true;
                        this.speakingConfirmed = true;

                        this.isProVersionCountPending = true;

                        // Clearing connected keeps a later Finished from being handled as an
                        // unanswered incoming call.
                        if (this.connected) {
                            this.connected = false;
                        }
                        callSpeaking = true;
                        ringing = true;
                        this.logTag = "";
                        step = 188;

                        // loggedIn makes retryCount be read from sipStack.a once per call. It is
                        // reset on Finished and on Call Finished.
                        if (!this.loggedIn && sipStack != null && sipStack.a != null) {
                            this.loggedIn = true;
                            retryCount = sipStack.a.u();
                        }

                        // With two or more active calls the layout is left unchanged.
                        if (activeCallCount < 2 && Call.instance != null && Call.instance.incomingLayout != null && Call.instance.incomingLayout.getVisibility() == View.VISIBLE
                                && Call.instance.hangupLayout != null && Call.instance.callFunctionsLayout != null) {
                            Call.instance.hangupLayout.setVisibility(View.VISIBLE);
                            Call.instance.incomingLayout.setVisibility(View.GONE);
                            Call.instance.callFunctionsLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // The substring test also matches "Unregistered", so this block runs for that
                    // state too, before the offline presence update below.
                    if (callState.toLowerCase().indexOf("registered") >= 0) {
                        String cs;
                        if (CommonGui.getInstance().connectionServiceStatus < 0) {
                            cs = "WARNING, FCM MyFirebase push notifications were NOT set";
                        } else if (CommonGui.getInstance().connectionServiceStatus == 0) {
                            cs = "EVENT, FCM MyFirebase push notifications were DISABLED";
                        } else {
                            cs = "EVENT, FCM MyFirebase push notifications were ENABLED";
                        }
                        CommonGui.getInstance().log(2, cs);

                        // A pending API call target gets its start mark at registration.
                        // Ringing/CallSetup clears both values.
                        if (PhoneService.apiCallTarget != null && PhoneService.apiCallTarget.length() > 0) {
                            PhoneService.apiCallStart = u.q();
                        }

                        // bindingActive makes presence and BLF start only once per service
                        // instance, on the first registration.
                        if (CommonGui.getInstance().usePresence() && !bindingActive) {
                            // enable presence service
                            bindingActive = true;

                            CommonGui.getInstance().startPresence();
                            CommonGui.getInstance().startBlf();

                            if (TabAct.instance != null) {
                                TabAct.instance.setSelectedPresence("", "registered_event");
                            }
                        }
                        if (CommonGui.getInstance().getPreferenceInt("ever_registered", 0) <= 0) {
                            CommonGui.getInstance().saveParameter("ever_registered", "1");
                        }

                        CommonGui.getInstance().downloadServerAddressbook();

                        // stateCode only rises here; a value of 4 or more is kept.
                        if (stateCode < 4) {
                            stateCode = 4;
                        }

                        // callOnHold makes this retryCount read happen once per service instance.
                        // This method never clears it.
                        if (!this.callOnHold && sipStack != null && sipStack.a != null) {
                            step = 198;
                            this.callOnHold = true;
                            retryCount = sipStack.a.u();
                        }
                    }
                    if (callState.toLowerCase().indexOf("unregistered") >= 0 && CommonGui.getInstance().usePresence() && TabAct.instance != null) {
                        TabAct.instance.setSelectedPresence("Offline", "unregistered_event");
                    }
                } else if (notificationType.equals("CHAT")) {
                    step = 199;
                    processChatMessage(callState, this.callStatusText2);
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "phoneservice status processing inner (" + Integer.toString(step) + ") ", e);
            }


            try {
                // server side events
                if (this.callStatusText2.indexOf(",") > 0) {
                    this.callStatusText2 = callState;
                }

                step = 200;
                // A "[ep..." suffix after the state is dropped. index > 0 keeps a state that
                // starts with it whole.
                int keyOf = callState.indexOf("[ep");
                if (keyOf > 0) {
                    step = 201;
                    callState = callState.substring(0, keyOf).trim();
                    this.callStatusText2 = callState;
                }

                if (notificationType.equals("EVENT") || notificationType.equals("ERROR") || notificationType.equals("WARNING") || notificationType.equals("STATUS")) {
                    step = 202;
                    String eventText = this.callStatusText2;
                    keyOf = this.callStatusText2.indexOf("(");
                    if (keyOf > 0) {
                        step = 203;
                        eventText = this.callStatusText2.substring(0, keyOf).trim();
                    }

                    // speakingCount restarts whenever an event other than Speaking arrives.
                    if (!eventText.equals("Speaking")) {
                        this.speakingCount = 0;
                    }

                    step = 204;
                    boolean startsWithDigit = Character.isDigit(eventText.charAt(0));
                    if (!startsWithDigit) {
                        step = 205;
                        // Upper-cases the first letter, so "registered" becomes "Registered".
                        String eventName = eventText.substring(0, 1).toUpperCase() + eventText.substring(1);

                        // STATUS texts other than "Deletable" and chat states become callerName,
                        // with lastAudioId taken from field 1 of the full message. The other types
                        // update lastEvent and lastErrorCode; lastErrorCode falls back to -5 when
                        // field 1 is not a number.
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


                if (notificationType.equals("POPUP")) {    //showing server-sent popups
                    step = 210;
                    // The popup goes to every screen that exists and is visible. The log records
                    // whether any of them showed it.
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
                // These are exact texts from the log upload; any other wording shows nothing.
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
}
