/*
 * Runs one background job per thread for the phone core. Each launching constructor stores the job
 * number and its string and int arguments, then starts the thread at once; the one-argument
 * constructor only builds an unstarted instance. run dispatches on taskType to the selected job
 * and writes results back into fields of the PhoneCore: license and geo checks, HTTP and contact
 * queries, DNS SRV and A lookups, engine stop and exit, audio close, media start, ringtone, web
 * API servers, or a battery-optimization prompt. Completion is signalled through done and
 * notifyAll on lock, so another thread can block in waitForDone for about a second. Fields such as
 * endpoint, player, recorder, mediaFactory, socket and ringing are set by no constructor; run only
 * reads them for the tasks that use them.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.net.Socket;

public final class AsyncTaskThread extends Thread
{
    /**
     * Core whose fields and methods the tasks read and update; the stop and exit tasks set it to
     * null, which also suppresses the finish log in run.
     */
    PhoneCore stack = null;
    /**
     * Volatile because markDone sets it on this thread while waitForDone polls it from another; if
     * it is already true when run starts, the task body is skipped.
     */
    volatile boolean done = false;
    /**
     * Set when run begins and cleared in markDone after waiters have been notified.
     */
    boolean running = false;
    /**
     * The default 1 maps to MATASK_NONE, which no case in run handles, so an unstarted or
     * unlaunched task does nothing.
     */
    int taskType = 1;
    /**
     * Written only by media start (the return of startMedia) and the audio config task (a fixed
     * 999); it is reported in the finish log.
     */
    int result = 0;
    /**
     * The ringtone task plays only while this is true and clears it after one play, so a second
     * run of the same object stays silent.
     */
    boolean ringing = false;
    /**
     * Integer argument whose use depends on the task: it is passed to the DNS lookups, startMedia,
     * playRingtone and serveClient, and for task 28 the value 2 selects the general settings
     * screen.
     */
    int extra = 0;
    /**
     * Main string argument: host name for DNS tasks, license key for task 6, request text for the
     * HTTP and contact tasks.
     */
    String request = "";
    /**
     * Second string argument; the DNS tasks force a fresh lookup only when it equals "forced".
     */
    String option = "";
    SipStackManager endpoint = null;
    AudioPlayer player = null;
    AudioRecorder recorder = null;
    MediaHandler mediaFactory = null;
    /**
     * Monitor used only for the done notification between markDone and waitForDone; a new one is
     * created per instance.
     */
    Object lock = null;
    /**
     * Connection handed to serveClient by task 26.
     */
    Socket socket = null;

    /**
     * Builds a named but unstarted task with taskType left at 1, so starting it runs no job;
     * callers wait on it through lock.
     */
    public AsyncTaskThread(PhoneCore _stack)
    {
        setName("MAsyncTask");
        this.stack = _stack;
        this.lock = new Object();
    }

    public AsyncTaskThread(PhoneCore _stack, int t)
    {
        // Launches task t at once with empty request and option and extra 0.
        launch(_stack, t);
    }

    /**
     * Always launches task 28, the battery-optimization prompt, with mode kept in extra; extra is
     * assigned before launch so the new thread sees it.
     */
    public AsyncTaskThread(PhoneCore _stack, int mode, byte marker)
    {
        this.extra = mode;
        launch(_stack, 28);
    }

    public AsyncTaskThread(PhoneCore _stack, int t, String str)
    {
        // Arguments are stored before launch, because fields written before Thread.start are
        // visible to the started thread.
        this.request = str;
        launch(_stack, t);
    }

    public AsyncTaskThread(PhoneCore _stack, int t, String str, String str2)
    {
        this.request = str;
        this.option = str2;
        launch(_stack, t);
    }

    public AsyncTaskThread(PhoneCore _stack, int t, String str, String str2, int b)
    {
        this.request = str;
        this.option = str2;
        this.extra = b;
        launch(_stack, t);
    }

    /**
     * A negative argument means the current taskType. Numbers outside 1 to 28 give MATASK_UNKNOWN_
     * followed by the number as formatted by intToStr, for example 30 gives MATASK_UNKNOWN_ plus
     * 30.
     */
    private String taskName(int tt)
    {
        if (tt < 0) {
            tt = this.taskType;
        }
        switch (tt)
        {
            case 1:
                return "MATASK_NONE";
            case 2:
                return "MATASK_CHECKLICENSE";
            case 3:
                return "MATASK_CHECKGEO";
            case 4:
                return "MATASK_HTTPREQ";
            case 5:
                return "MATASK_APIREQ";
            case 6:
                return "MATASK_USERLICENSEKEYINPUT";
            case 7:
                return "MATASK_DNSLOOKUP_SRV";
            case 8:
                return "MATASK_DNSLOOKUP_A";
            case 9:
                return "MATASK_COMMONINIT2";
            case 10:
                return "MATASK_API_Stop";
            case 11:
                return "MATASK_API_FullStop";
            case 12:
                return "MATASK_API_Exit";
            case 13:
                return "MATASK_API_ExitEx";
            case 14:
                return "MATASK_LOCALIPFROMGOOGLE";
            case 15:
                return "MATASK_AUDICLOSE_PLAYER";
            case 16:
                return "MATASK_AUDICLOSE_RECORDER";
            case 17:
                return "MATASK_STARTMEDIA";
            case 18:
                return "MATASK_PLAYRINGTONE";
            case 19:
                return "MATASK_GETAUDIOCFG";
            case 20:
                return "MATASK_REFRESHMIXERS";
            case 21:
                return "MATASK_LCCERRDISPLAY";
            case 22:
                return "MATASK_WPAPI_TCPSERVER";
            case 23:
                return "MATASK_WPAPI_TLSSERVER";
            case 24:
                return "MATASK_WPAPI_TCPCLIENT";
            case 25:
                return "MATASK_WPAPI_TCPUDP";
            case 26:
                return "MATASK_WPAPI_SRVTCPCLIENT";
            case 27:
                return "MATASK_TLSCERTDOWNLOAD";
            case 28:
                return "MATASK_ASKFORWHITELIST";
        }
        return "MATASK_UNKNOWN_"+ PhoneCore.intToStr(tt);
    }

    /**
     * Sets every field run needs before start(), because run begins reading them as soon as the
     * thread is started.
     */
    private void launch(PhoneCore _stack, int t)
    {
        setName("MAsyncTask");
        this.stack = _stack;
        this.taskType = t;
        this.lock = new Object();
        start();
    }

    /**
     * Sorts each entry of stack.contactList into existingContacts or missingContacts by looking
     * for ",entry:" in the answer, which is wrapped in commas first. For example, with answer
     * "alice:1" wrapped to ",alice:1,", entry alice matches ",alice:" and is added to
     * existingContacts. Entry bob has no ",bob:" and is added to missingContacts. Both lists keep
     * the form ",a,b," and never receive an entry twice.
     */
    private void handleContactListAnswer(String test)
    {
        try
        {
            test = "," + test + ",";
            String que = "," + this.stack.contactList + ",";
            for (int i = 0; i < 5000; i++)
            {
                // Takes the next token off the working copy; empty tokens are skipped, and the
                // loop is capped at 5000 passes.
                String str2 = this.stack.substringBefore(que, ",", false);
                que = this.stack.substringAfter(que, ",", false);
                if (str2.length() > 0) {
                    if (test.contains("," + str2 + ":"))
                    {
                        if (!this.stack.existingContacts.contains("," + str2 + ","))
                        {
                            // An empty list gets a leading comma first, so the ",entry,"
                            // containment test also works for its first entry.
                            if (this.stack.existingContacts.length() <= 0) {
                                this.stack.existingContacts = ",";
                            }
                            this.stack.existingContacts = (this.stack.existingContacts + str2 + ",");
                        }
                    }
                    else if (!this.stack.missingContacts.contains("," + str2 + ","))
                    {
                        if (this.stack.missingContacts.length() <= 0) {
                            this.stack.missingContacts = ",";
                        }
                        this.stack.missingContacts = (this.stack.missingContacts + str2 + ",");
                    }
                }
                // Ends once fewer than two characters remain, which is what a lone trailing comma
                // leaves.
                if (que.length() < 2) {
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            this.stack.log(3, "HandleContactlistExistAnswera", t);
        }
        // Kept in a separate try so a parse failure above still lets the event go out.
        try
        {
            // Event 27 fires only when notification is enabled, the check list is longer than one
            // character and a listener is registered.
            if ((this.stack.contactExistNotify) && (this.stack.contactCheckList.length() > 1) && (this.stack.eventListener != null)) {
                this.stack.eventListener.notifyEvent(27, null, -1, "", "");
            }
        }
        catch (Throwable t)
        {
            this.stack.log(3, "HandleContactlistExistAnswerb", t);
        }
    }

    /**
     * done is set before notifyAll under the lock, so a waiter that wakes or times out sees it;
     * running is cleared only after that.
     */
    private void markDone()
    {
        try
        {
            this.done = true;
            synchronized (this.lock)
            {
                this.lock.notifyAll();
            }
            this.running = false;
        }
        catch (Throwable ignored) {}
    }

    /**
     * Only task 28 calls this, on this same thread, where isAlive is true and done is still false.
     * It therefore amounts to a pause of about 6 s (60 sleeps of 100 ms, or the 6000 ms clock
     * check). The pause ends sooner only if the core starts exiting.
     */
    private void waitWhileAlive()
    {
        try
        {
            long started = PhoneCore.now();
            long waited = 0L;
            while ((waited < 60L) && (!this.done) && (!this.stack.exiting) && (isAlive()))
            {
                if (PhoneCore.now() - started > 6000L)
                    return;
                Thread.sleep(100L);
                waited += 1L;
                if (this.done)
                    return;
            }
        }
        catch (Throwable t)
        {
            if (this.stack != null) {
                this.stack.log(3, "MAsyncTask Wait", t);
            }
        }
    }

    /**
     * Called from another thread to wait for completion. It waits on lock in 100 ms slices, at
     * most 10 of them, and returns as soon as done is seen. The timeout warning is logged only
     * when the 1000 ms clock check trips before the ten slices run out; otherwise the loop ends
     * quietly.
     */
    final void waitForDone()
    {
        try
        {
            long started = PhoneCore.now();
            long waited = 0L;
            while ((waited < 10L) && (!this.done) && (!this.stack.exiting) && (isAlive()))
            {
                waited += 1L;
                if (PhoneCore.now() - started > 1000L)
                {
                    if ((this.stack != null) && (this.stack.logLevel >= 3)) {
                        this.stack.log(3, "EVENT,warn task thread terminated with timeout " + taskName(this.taskType), false);
                    }
                    return;
                }
                synchronized (this.lock)
                {
                    this.lock.wait(100L);
                }
                if (this.done)
                    return;
            }
        }
        catch (Throwable t)
        {
            if (this.stack != null) {
                this.stack.log(3, "MAsyncTask abrupt termination " + taskName(this.taskType), t);
            }
        }
    }

    @Override
    public final void run()
    {
        try
        {
            // Marks the task as running; markDone at the end clears it again.
            this.running = true;
            if (this.stack != null)
            {
                this.stack.setThreadName("MAsyncTask_" + taskName(this.taskType));
                if ((this.taskType == 2) || (this.taskType == 3) || (this.taskType == 4) || (this.taskType == 5) || (this.taskType == 6) || (this.taskType == 27)) {
                    this.stack.setThreadName("MAsyncTask_" + taskName(this.taskType));
                } else if ((this.taskType == 22) || (this.taskType == 23) || (this.taskType == 24) || (this.taskType == 25)) {
                    this.stack.setThreadName("MAsyncTask_" + taskName(this.taskType));
                }
                if (this.stack.logLevel >= 5) {
                    this.stack.log(5, "EVENT,async task start " + taskName(this.taskType) + " (" + PhoneCore.boolToStr(this.ringing) + "/" + PhoneCore.intToStr(this.extra) + "/" + this.request + "/" + this.option + ")", false);
                }
            }
            AppUtil.init();

            long tt = PhoneCore.now();
            // A task flagged done before its body runs only signals completion and returns.
            if (this.done)
            {
                markDone();
                return;
            }
            switch (this.taskType)
            {
                case 2:
                    this.stack.checkLicense(this.request);
                    break;
                case 3:
                    this.stack.checkGeo(false);
                    break;
                case 4:
                    String ret = this.stack.httpApiRequest(this.request, this.option);
                    // An empty answer is replaced by an error text, so the API notification always
                    // carries a RESULT value between ANSWER and EOFANSWER.
                    if (ret.length() <= 0) {
                        ret = "ERROR: no answers";
                    }
                    this.stack.notifyApi("ANSWER,RESULT:" + ret + ", REQUEST:" + this.request + ",EOFANSWER");

                    this.stack.log(5, "EVENT,http async api req answer is " + ret, false);
                    break;
                case 5:
                    String test = this.stack.serverContactsRequest(this.request);
                    // An empty answer becomes "noneexists", so every contact counts as missing in
                    // handleContactListAnswer; only the first 100 characters are logged.
                    if (test.length() <= 0) {
                        test = "noneexists";
                    }
                    this.stack.notifyApi("SERVERCONTACTS:" + test);
                    String logged = test;
                    if (logged.length() > 100) {
                        logged = logged.substring(0, 100);
                    }
                    this.stack.log(5, "EVENT,api req answer is " + logged, false);
                    handleContactListAnswer(test);
                    break;
                case 6:
                {
                    PhoneCore core = this.stack;
                    String key = this.request;
                    try
                    {
                        if (key == null) {
                            key = "";
                        }
                        // A license check state above 2 is reset to 2 before the stored key is
                        // replaced and a new check is started; a null key is stored as an empty
                        // string.
                        if (PhoneCore.licenseCheckState > 2) {
                            PhoneCore.licenseCheckState = 2;
                        }
                        core.userLicenseKey = key;
                        core.startLicenseCheck("", false, true);
                    }
                    catch (Throwable t)
                    {
                        core.log(1, "ERROR,failed to init lic check", false);
                    }
                    break;
                }
                case 7:
                    if ((this.request != null) && (this.request.length() > 0))
                    {
                        // srvLookupCount tracks lookups in flight and is never decremented below
                        // zero. The entry "s+threadId+host;" is listed in dnsLookupsRunning for
                        // the duration of the lookup and removed afterwards.
                        this.stack.srvLookupCount++;
                        boolean force = this.option.equals("forced");
                        String entry1 = "s+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + this.request + ";";
                        if (!this.stack.dnsLookupsRunning.contains(";" + entry1)) {
                            this.stack.dnsLookupsRunning += entry1;
                        }
                        String answ = this.stack.dnsSrvLookup(this.request, force, this.extra);
                        // A missing answer is stored as "-", so srvLookupResult is never empty
                        // once srvLookupDone is 1.
                        if ((answ == null) || (answ.length() <= 0)) {
                            answ = "-";
                        }
                        // Lookups for this one host are logged only at log level 7 and above;
                        // other hosts are logged from level 5.
                        if ((this.stack.logLevel >= 5) && ((this.stack.logLevel >= 7) || (!this.request.equalsIgnoreCase("mnt.provider.example")))) {
                            this.stack.log(5, "EVENT,async task dns srv finished for " + this.request + ": " + answ, false);
                        }
                        if (this.stack.srvLookupCount > 0) {
                            this.stack.srvLookupCount--;
                        }
                        // Host and result are stored before the done flag is set to 1, so a reader
                        // polling that flag finds the matching values.
                        this.stack.srvLookupHost = this.request;
                        this.stack.srvLookupResult = answ;
                        this.stack.srvLookupDone = 1;
                        this.stack.dnsLookupsRunning = this.stack.replaceString(this.stack.dnsLookupsRunning, entry1, "");
                    }
                    else
                    {
                        this.stack.log(5, "EVENT,async task no dns lookup parameter a", false);
                    }
                    break;
                case 8:
                    if ((this.request != null) && (this.request.length() > 0))
                    {
                        // Same bookkeeping as the SRV case, using the "a+" prefix and the A-record
                        // counters and results.
                        this.stack.aLookupCount++;
                        boolean force = this.option.equals("forced");
                        String entry1 = "a+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + this.request + ";";
                        if (!this.stack.dnsLookupsRunning.contains(";" + entry1)) {
                            this.stack.dnsLookupsRunning += entry1;
                        }
                        String useb;
                        // A non-zero dnsResolverMode selects the alternative resolver.
                        if(stack.dnsResolverMode != 0)
                            useb = this.stack.dnsALookupAlt(this.request, force, this.extra);
                        else
                            useb = this.stack.dnsALookup(this.request, force, this.extra);
                        if ((useb == null) || (useb.length() <= 0)) {
                            useb = "-";
                        }
                        if ((this.stack.logLevel >= 5) && ((this.stack.logLevel >= 7) || (!this.request.equalsIgnoreCase("mnt.provider.example")))) {
                            this.stack.log(5, "EVENT,async task dns a finished for " + this.request + ": " + useb, false);
                        }
                        if (this.stack.aLookupCount > 0) {
                            this.stack.aLookupCount--;
                        }
                        this.stack.aLookupHost = this.request;
                        this.stack.aLookupResult = useb;
                        this.stack.aLookupDone = 1;
                        this.stack.dnsLookupsRunning = this.stack.replaceString(this.stack.dnsLookupsRunning, entry1, "");
                    }
                    else
                    {
                        this.stack.log(5, "EVENT,async task no dns lookup parameter a", false);
                    }
                    break;
                case 9:
                    // Loads settings, then initializes audio, timers, network and services in that
                    // order. Each step has its own try so a failure in one does not skip the steps
                    // after it.
                    if (this.stack != null)
                    {
                        try
                        {
                            this.stack.loadSettings(true);
                        }
                        catch (Throwable ignored) {}
                        try
                        {
                            this.stack.initAudio();
                        }
                        catch (Throwable ignored) {}
                        try
                        {
                            this.stack.initTimers(170, true, false);
                        }
                        catch (Throwable ignored) {}
                        try
                        {
                            this.stack.initNetwork(false, true);
                        }
                        catch (Throwable ignored) {}
                        try
                        {
                            this.stack.initServices(true);
                        }
                        catch (Throwable ignored) {}
                    }
                    break;
                case 10:
                    try
                    {
                        // endpoint must be set before this task runs; engine stopping is skipped
                        // when no engine exists.
                        this.endpoint.stopVideo();
                        if(endpoint.engine != null)
                            endpoint.engine.stopEngine(PhoneCore.stopReason);
                    }
                    catch (Throwable t)
                    {
                        this.stack.log(2, "SIPStack Stop", t);
                    }
                    // no finish log after the stack was stopped
                    this.stack = null;
                    break;
                case 11:
                    try
                    {
                        // The full-stop flag is raised first, then push notifications are switched
                        // off, before the engine is stopped.
                        PhoneCore.fullStopRequested = true;
                        this.endpoint.stopVideo();
                        this.endpoint.setPushNotifications(0, "", "", "");
                        if(endpoint.engine != null)
                            endpoint.engine.stopEngine(PhoneCore.stopReason);
                    }
                    catch (Throwable t) {
                        this.stack.log(2, "SIPStack FullStop", t);
                    }
                    this.stack = null;
                    break;
                case 12:
                    // There is no local try here, so a failure goes to the outer catch of run and
                    // then to markDone. The agent is cleared only when an engine existed.
                    this.endpoint.stopVideo();

                    if(endpoint.engine != null)
                    {
                        this.endpoint.engine.exitEngine();
                        this.endpoint.agent = null;
                    }
                    this.stack = null;
                    break;
                case 13:
                    this.endpoint.stopVideo();

                    if(endpoint.engine != null)
                    {
                        this.endpoint.engine.exitEngineEx();
                        this.endpoint.agent = null;
                    }
                    this.stack = null;
                    break;
                case 14:
                    // localAddressLookups counts lookups in flight around the query; an empty
                    // result is stored as "-".
                    this.stack.localAddressLookups++;
                    String api = this.stack.localAddressFromGoogle();
                    if ((api == null) || (api.length() <= 0)) {
                        api = "-";
                    }
                    this.stack.log(6, "EVENT,async task local addr from google: " + api, false);

                    this.stack.googleLocalAddress = api;
                    this.stack.localAddressLookups--;
                    break;
                case 15:
                    if (this.player != null) {
                        this.player.closePlayer();
                    }
                    break;
                case 16:
                    if (this.recorder != null) {
                        this.recorder.closeLine();
                    }
                    break;
                case 17:
                    if (this.mediaFactory != null)
                    {
                        this.stack.setThreadName("startmedia");
                        this.result = this.mediaFactory.startMedia(this.extra, this.request);
                    }
                    break;
                case 18:
                    // Plays only when a voice engine exists, this task was flagged ringing and
                    // ringtones are enabled; ringing is then cleared.
                    if ((this.stack.voiceEngine != null) && (this.ringing) && (this.stack.ringtoneEnabled)) {
                        this.stack.voiceEngine.playRingtone(this.extra);
                        this.ringing = false;
                    }
                    break;
                case 19:
                    this.result = 999;
                    break;
                case 21:
                    // Text that does not start with ERROR, WARNING or EVENT is prefixed and stored
                    // back, for example "expired" becomes "ERROR,expired". A text that already
                    // starts with one of these is shown unchanged.
                    if ((this.stack.licenseErrorText != null) && (this.stack.licenseErrorText.length() > 0))
                    {
                        if ((this.stack.licenseErrorText.indexOf("ERROR") != 0) && (this.stack.licenseErrorText.indexOf("WARNING") != 0) && (this.stack.licenseErrorText.indexOf("EVENT") != 0)) {
                            this.stack.licenseErrorText = ("ERROR," + this.stack.licenseErrorText);
                        }
                        this.stack.displayMessage(this.stack.licenseErrorText, 0);
                    }
                    break;
                case 22:
                    this.stack.voiceEngine.webApi.startServer(2);
                    break;
                case 23:
                    this.stack.voiceEngine.webApi.startServer(4);
                    break;
                case 24:
                    this.stack.voiceEngine.webApi.startTcpClient();
                    break;
                case 25:
                    this.stack.voiceEngine.webApi.startTcpUdp();
                    break;
                case 26:
                    // Passes this thread itself together with extra and socket to serveClient.
                    this.stack.voiceEngine.webApi.serveClient(this, this.extra, this.socket);
                    break;
                case 27:
                    this.stack.downloadTlsCert(false);
                    break;
                case 28:
                    // The fixed pause comes first; then extra 2 opens the general battery
                    // optimization list. Any other value asks to exempt this app, identified
                    // through a package: URI built from the context's package name.
                    this.waitWhileAlive();
                    Intent intent = new Intent();
                    if(this.extra == 2)
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    else
                    {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + this.stack.context.getPackageName()));
                    }
                    this.stack.context.startActivity(intent);
                    break;
            }

            // Skipped after the stop and exit tasks, because they have set stack to null.
            if ((this.stack != null) && (this.stack.logLevel >= 5)) {
                this.stack.log(5, "EVENT,async task " + taskName(this.taskType) + " finished in " + PhoneCore.longToStr(PhoneCore.now() - tt) + " msec with " + PhoneCore.intToStr(this.result) + " (" + PhoneCore.boolToStr(this.ringing) + "/" + PhoneCore.intToStr(this.extra) + "/" + this.request + "/" + this.option + ")", false);
            }
        }
        catch (Throwable t)
        {
            try
            {
                if (this.stack != null) {
                    this.stack.log(2, "MAsyncTask", t);
                }
            }
            catch (Throwable ignored)
            {
                return;
            }
        }
        try
        {
            // Reached after both normal completion and a logged error, so waiters are released in
            // either case.
            markDone();
        }
        catch (Throwable ignored) {}
    }
}
