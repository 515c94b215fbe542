/*
 * Runs the phone's main service loop on its own thread named webphonemain, sharing state with
 * PhoneApi and its PhoneCore engine. run creates the engine if it is missing and starts it. It
 * then sleeps and calls processEvents over and over until stage reaches 7, changing the sleep
 * according to whether the last pass did work and whether the engine is idle. After a pass with no
 * work it runs status checks, CPU-load handling that cuts echo cancellation and enhancements
 * during calls, periodic maintenance and call-end checks. On exit, normal or by a Throwable, it
 * sends STOP, clears refresh and session state and destroys the phone.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * Thread of the primary processing loop.
 */

public final class PhoneMainThread extends Thread {
    /**
     * Holds all the state the loop reads and writes; the loop ends only when stage reaches 7 or a
     * Throwable escapes the inner try blocks.
     */
    PhoneApi phone = null;

    public PhoneMainThread(PhoneApi phone) {
        super();
        this.phone = phone;
    }

    @Override
    public final void run() {
        setName("webphonemain");

        // Tracks section tags: 0 before any idle wait, 1 after the first idle wait sets section
        // wp1, and 2 once the engine is busy again and tag wp2 is set. The exit path adds tag wp3
        // only while it is still 1.
        int log = 0;

        try {
            // callsActive acts as a run guard: a second run while it is set returns at once
            // without touching any state.
            if (phone.callsActive) {
                // already running
                return;
            }
            phone.callsActive = true;

            // A stage left at 5 or above by an earlier run is reset to 0; otherwise a stage of 7
            // or more would make the loop below exit at once.
            if (phone.stage >= 5) {
                phone.stage = 0;
            }

            phone.setSortOrder(1);

            AppUtil.init();

            // Errors while creating the engine are only logged; if engine is still null, the next
            // line throws, which skips to the outer catch and the shutdown block.
            try {
                if (phone.engine == null) {
                    phone.setSortOrder(2);
                    phone.engine = new PhoneCore(phone.context, phone.account);
                    phone.engine.setTag("wp999");
                    phone.engine.attach(phone);
                    phone.setSortOrder(3);
                    phone.log(4, "EVENT,common initialized 999");
                }
            } catch (Throwable e1) {
                PhoneCore.logError("ERROR: errdsfede", e1);
            }


            phone.engine.setThreadName("webphonemain");
            phone.setSortOrder(4);
            phone.authorized = true;
            phone.engine.stopping = false;
            phone.engine.paused = false;
            phone.initialize();

            phone.log(4, "EVENT,main thread started");

            phone.setSortOrder(5);
            // Startup order: the engine starts, is marked not ready, start2 and afterStart run,
            // then the engine is marked active and forced to update. Stage is raised to 5 only
            // after all of these succeed.
            phone.engine.start();
            phone.engine.setReady(false);
            phone.setSortOrder(6);
            phone.start2();
            phone.afterStart();

            // lastresult records whether the last processEvents pass did work; starting at true
            // makes the first sleep the short 10 ms one.
            boolean lastresult = true;
            phone.setSortOrder(7);
            long lastrefresh = PhoneCore.now();
            long lastreset = PhoneCore.now();
            phone.engine.setActive(true);
            phone.engine.update(true, false, false);

            if (phone.stage < 5) {
                phone.stage = 5;
            }

            phone.setSortOrder(8);
            while (phone.stage < 7)
            {
                try {
                    phone.setSortOrder(9);
                    // There are three sleep modes. If the last pass did nothing and the engine is
                    // idle, it waits in 100 ms steps up to 70 times. If the last pass did nothing
                    // but the engine is busy, it waits 100 ms. After a pass that did work, it
                    // waits only 10 ms.
                    if (!lastresult && phone.engine.isIdle()) {
                        phone.setSortOrder(10);
                        if (log != 1) {
                            log = 1;
                            phone.engine.setSection("wp1");
                        }
                        // idle: sleep up to 7 seconds unless something needs attention
                        for (int n = 0; n < 70; n++) {
                            phone.engine.sleepMs(100L);
                            // A pending line, the conference flag, a queued command, a stop
                            // request or engine activity each cut the idle wait short, so the
                            // cause is handled on this pass.
                            if (phone.engine.pendingLine >= 0 || phone.conferenceAllowed || phone.pendingCommands.length() > 0
                                    || phone.stage >= 7 || !phone.engine.isIdle() || phone.engine.stopping) {
                                break;
                            }
                        }
                    } else if (!lastresult) {
                        phone.engine.sleepMs(100L);
                    } else {
                        phone.engine.sleepMs(10L);
                    }
                    // Checked after sleeping, so a shutdown requested during the sleep skips
                    // processEvents.
                    if (phone.stage >= 7) {
                        break;
                    }
                    if (log == 1 && !phone.engine.isIdle()) {
                        log = 2;
                        phone.engine.setTag("wp2");
                    }
                    phone.setSortOrder(11);
                    lastresult = phone.processEvents();
                    phone.setSortOrder(12);
                } catch (Throwable ee) {
                    // An error in one pass is logged and the loop goes on; it does not end the
                    // thread.
                    phone.engine.log(1, "timerb 1", ee);
                }

                try {
                    phone.setSortOrder(13);
                    boolean active = lastresult;

                    // Maintenance runs only after a pass that did no work, so event processing
                    // comes first.
                    if (!active) {
                        phone.setSortOrder(14);

                        // status checks run more often shortly after user input or during a call
                        int idletime = 20000;
                        if (PhoneCore.now() - phone.engine.lastInputTime < 40000L) {
                            idletime = 5000;
                        }

                        // With idletime 20000, the check runs 600000 after the last reset when
                        // idle, 60000 after it during a call, and 20000 after it while speaking
                        // within 32000 of input. Input within the last 40000 drops idletime to
                        // 5000, which gives 150000, 15000 and 5000.
                        if (PhoneCore.now() - lastreset > idletime * 30
                                || !phone.engine.isIdle() && PhoneCore.now() - lastreset > idletime * 3
                                || PhoneCore.now() - phone.engine.lastInputTime < 32000L && phone.engine.isSpeaking()
                                        && PhoneCore.now() - lastreset > idletime) {
                            phone.setSortOrder(15);
                            lastreset = PhoneCore.now();
                            phone.engine.checkStatus();

                            // The status line is built only when logLevel is above 3.
                            if (phone.engine.logLevel > 3) {
                                phone.setSortOrder(16);
                                String status = phone.engine.isIdle() ? "in idle: yes," : "in idle: no,";
                                // Device idle and interactive states have three values: 1 is yes,
                                // 0 is no and any other value is unknown.
                                int devidle = phone.engine.getDeviceIdleState();
                                if (devidle == 1) {
                                    status = status + " devidle: yes, ";
                                } else if (devidle == 0) {
                                    status = status + " devidle: no, ";
                                } else {
                                    status = status + " devidle: unk, ";
                                }
                                int interactive = phone.engine.getInteractiveState();
                                if (interactive == 1) {
                                    status = status + " interactive: yes, ";
                                } else if (interactive == 0) {
                                    status = status + " interactive: no, ";
                                } else {
                                    status = status + " interactive: unk, ";
                                }
                                status = status + (phone.engine.isOnline() ? " isonline: yes, " : " isonline: no, ");
                                status = status + (phone.engine.isRegistered() ? " registered: yes " : " registered: no ");
                                status = status + PhoneCore.format(phone.engine.getRegisterCount()) + ", ";
                                status = status + (phone.engine.isSpeaking() ? " speaking: yes, " : " speaking: no, ");
                                status = status + " forcewifi: " + PhoneCore.format(phone.engine.forceWifi) + ", ";
                                status = status + (phone.engine.isWifiEnabled() ? " wifienabled: yes, " : " wifienabled: no, ");
                                status = status + (phone.engine.wifiLock != null && phone.engine.wifiLock.isHeld()
                                        ? " wifilock: yes, " : " wifilock: no, ");
                                status = status + (phone.engine.backgroundLock != null && phone.engine.backgroundLock.isHeld()
                                        ? " backgroundlock: yes, " : " backgroundlock: no, ");
                                status = status + (phone.engine.cpuLock != null && phone.engine.cpuLock.isHeld()
                                        ? " cpulock: yes, " : " cpulock: no, ");
                                status = status + (phone.engine.proximityLock != null && phone.engine.proximityLock.isHeld()
                                        ? " proximitylock: yes, " : " proximitylock: no, ");
                                if (phone.engine.isAirplaneMode()) {
                                    status = status + " AIRPLANEMODE, ";
                                }
                                if (phone.engine.getPowerSavingState() == 1) {
                                    status = status + " POWERSAVING, ";
                                }
                                Runtime runtime = Runtime.getRuntime();
                                // Memory used is total heap minus free heap in megabytes, shown
                                // against the engine's limit, followed by the latest and average
                                // CPU load and the thread count.
                                phone.log(5, "EVENT, " + status + " mem: "
                                        + PhoneCore.format(PhoneCore.toMegabytes(runtime.totalMemory() - runtime.freeMemory())) + "-"
                                        + phone.engine.getMemoryLimit() + " MB, cpu: "
                                        + PhoneCore.format(phone.engine.cpuLoads[phone.engine.cpuLoadIndex]) + "%, avg: "
                                        + PhoneCore.format(phone.engine.getAverageCpuLoad()) + "%, threads: "
                                        + PhoneCore.format(Thread.activeCount()));
                            }

                            // reduce media processing when the CPU is overloaded during a call
                            if ((phone.engine.autoAec == 1 || phone.engine.autoEnhancement == 1
                                    || phone.engine.manualLoadHandling == 0 || phone.engine.checkLoad == 1)
                                    && PhoneCore.now() - phone.engine.callStartTime > 15000L
                                    && PhoneCore.now() - phone.engine.callStartTime < 180000L && phone.engine.isSpeaking()
                                    && (phone.engine.getAverageCpuLoad() > 84.0F || phone.engine.getCpuLoad() > 77.0F
                                            && phone.engine.cpuLoads[phone.engine.cpuLoadIndex] > 87.0F)) {
                                // The outer test needs an auto or load-check mode, a call start
                                // between 15000 and 180000 ago, speech in progress, and either
                                // average load over 84 or current load over 77 with the latest
                                // sample over 87. This inner test picks severe load (current over
                                // 92, or over 82 with the latest sample over 93) for a long pause;
                                // anything milder gets a short pause.
                                if (phone.engine.getCpuLoad() > 92.0F || phone.engine.getCpuLoad() > 82.0F
                                        && phone.engine.cpuLoads[phone.engine.cpuLoadIndex] > 93.0F) {
                                    phone.setSortOrder(17);
                                    phone.engine.highLoadState = 2;
                                    // This block runs again only after an earlier pause has run
                                    // out, so the aecCalculated change and the notice happen once
                                    // per pause.
                                    if (phone.engine.aecPauseUntil == 0L || phone.engine.aecPauseUntil < PhoneCore.now()) {
                                        phone.engine.highLoad = true;
                                        // If aecCalculated is 0 or less and aec is on,
                                        // aecCalculated becomes 1 and is saved, and aecSetting
                                        // stays as it is. Otherwise a value of 2 with echo delay
                                        // under 3000 is reset to 0, and aecSetting is cleared in
                                        // both of these other cases.
                                        if (phone.engine.aecCalculated <= 0 && phone.engine.aecSetting > 0) {
                                            phone.log(4, "WARNING, turn off aec for this process a");
                                            phone.engine.aecCalculated = 1;
                                            phone.engine.saveSetting("doaeccalculated", phone.engine.aecCalculated);
                                            phone.engine.showNotice(1, "high cpu load during call: turn off media enhancements and aec", 1);
                                            phone.engine.saveNote("note_highload1", PhoneCore.nowString());
                                        } else {
                                            if (phone.engine.aecCalculated == 2 && phone.engine.getEchoDelay(true) < 3000) {
                                                phone.log(4, "WARNING, turn off aec for this process b");
                                                phone.engine.aecCalculated = 0;
                                                phone.engine.saveSetting("doaeccalculated", phone.engine.aecCalculated);
                                                phone.engine.saveNote("note_highload2", PhoneCore.nowString());
                                            } else {
                                                phone.log(4, "WARNING, turn off aec for this process c");
                                            }
                                            phone.engine.aecSetting = 0;
                                            phone.engine.showNotice(1, "high cpu load during call: turn off media enhancements", 2);
                                        }
                                    }
                                    // When every enhancement setting is already off, the live
                                    // levels are zeroed and enhancements are marked inactive;
                                    // otherwise only the aec, enhance and denoise settings are
                                    // cleared here.
                                    if (phone.engine.aecSetting <= 0 && phone.engine.enhanceSetting <= 0
                                            && phone.engine.denoiseSetting <= 0 && phone.engine.gainSetting <= 0) {
                                        phone.engine.enhancementsActive = false;
                                        phone.engine.aecLevel = 0;
                                        phone.engine.denoiseLevel = 0;
                                        phone.engine.denoiseMode = 0;
                                        phone.engine.enhanceLevel = 0;
                                    } else {
                                        phone.engine.aecSetting = 0;
                                        phone.engine.enhanceSetting = 0;
                                        phone.engine.denoiseSetting = 0;
                                    }
                                    // Gain settings and levels are kept only when gainMode is 1.
                                    if (phone.engine.gainMode != 1) {
                                        phone.engine.gainSetting = 0;
                                        phone.engine.gainLevel = 0;
                                        phone.engine.gainTarget = 0;
                                    }
                                    // Severe load sets a pause of 3900000 from now, which is long
                                    // enough that the short-pause branch below will not overwrite
                                    // it.
                                    phone.engine.aecPauseUntil = PhoneCore.now() + 3900000L;
                                } else {
                                    // Moderate load sets the pause to 240000 from now only if no
                                    // later pause is already set; highLoadState becomes 1 unless
                                    // it is already above 0.
                                    if (phone.engine.aecPauseUntil == 0L || phone.engine.aecPauseUntil < PhoneCore.now() + 240000L) {
                                        phone.log(3, "WARNING, turn off aec temporarily");
                                        phone.engine.saveNote("note_highloadtmp1", PhoneCore.nowString());
                                        if (phone.engine.highLoadState <= 0) {
                                            phone.engine.highLoadState = 1;
                                        }
                                        phone.engine.aecPauseUntil = PhoneCore.now() + 240000L;
                                    }
                                }
                            }
                        }

                        // When more than 1800000 has passed since the last run,
                        // periodicMaintenance runs and the pass counts as active, so the next
                        // sleep is the short one.
                        if (PhoneCore.now() - lastrefresh > 1800000L) {
                            phone.setSortOrder(18);
                            lastrefresh = PhoneCore.now();
                            phone.periodicMaintenance();
                            active = true;
                            lastresult = active;
                        }
                    }

                    // checkCallEnd runs when conferenceAllowed is set, or after an inactive pass
                    // when bytesSent is more than 300000 old while idle or more than 8000 old
                    // during a call. conferenceAllowed is cleared first, so each request is
                    // handled once.
                    if (phone.conferenceAllowed || (!active && PhoneCore.now() - phone.bytesSent > 300000L && phone.engine.isIdle()) ||
                            (!active && PhoneCore.now() - phone.bytesSent > 8000L && !phone.engine.isIdle())) {
                        phone.setSortOrder(19);
                        phone.conferenceAllowed = false;

                        phone.checkCallEnd();

                        active = true;
                        lastresult = active;
                    }
                    phone.setSortOrder(20);

                } catch (Throwable ee) {
                    phone.engine.log(1, "timerb 2", ee);
                }

            }

        } catch (Throwable err) {

            // A Throwable that escapes startup or the loop is logged through the engine if there
            // is one, and the shutdown block below still runs.
            if (phone.engine != null) {
                phone.engine.log(1, "main end", err);
            } else {
                PhoneCore.logError("main end", err);
            }
        }

        // Authorization is revoked and the keep-alive zeroed before STOP is sent. Refresh and
        // session state are reset only when they are in use and their limits are positive.
        try {
            phone.authorized = false;
            phone.setSortOrder(21);
            if (phone.engine != null) {

                phone.engine.keepAliveTimeout = 0L;
                phone.engine.sendCommand("STOP,api");
            }
            if (phone.engine != null && phone.engine.pendingRefresh != 0L && phone.engine.refreshLimit > 0) {
                phone.engine.pendingRefresh = 0L;
                phone.engine.setCallInfo("");
            }

            if (phone.engine != null && phone.engine.sessionTime != 0L && PhoneCore.maxSessionSeconds > 0) {
                phone.engine.sessionTime = 0L;
                phone.engine.resetSession();
            }

            if (log == 1 && phone.engine != null) {
                phone.engine.setTag("wp3");
            }
            // Stage is raised to at least 8 before destroy and set to 11 after it, so a destroy
            // that throws leaves stage at 8 or above.
            if (phone.stage < 8) {
                phone.stage = 8;
            }
            phone.destroy(0);
            phone.stage = 11;

        } catch (Throwable err) {
        }
    }
}
