/*
 * Classifies 16-bit PCM audio as talk or silence, frame by frame, against a self-tuning threshold.
 * process splits a buffer into 160-byte frames of 80 samples and hands each to processFrame.
 * processFrame computes a frame level, adds it to running totals on the PhoneCore agent,
 * optionally applies automatic gain, and compares the level with threshold. A change of state is
 * accepted only after enough consecutive disagreeing frames. The threshold is nudged or recomputed
 * from windows of recent levels, with step sizes that shrink as transitions, changeCount and
 * elapsed time grow; since all of this lives in fields, each call depends on the frames before it.
 */
package com.lanmelio.mizudroid.sipstack;

public final class VoiceActivityDetector {

    boolean enabled = false;
    /**
     * Counts unusable frames or buffers; while it is positive, processFrame skips the threshold
     * logic and reports talk.
     */
    int mode = 0; 

    PhoneCore agent = null;

    /**
     * Each limit derives from the one above because field initialisers run in order: validHigh
     * 32735, unusableLevel 32635, usableLevel 27000.
     */
    int maxFrameValue = 32767;
    int validHigh = maxFrameValue -32;
    int validLow = -validHigh;
    int unusableLevel = validHigh-100;
    int usableLevel = unusableLevel-5635;
    int maxThreshold = Integer.MAX_VALUE; 

    /**
     * Frame length and hang times become frame counts on the first processed frame: startFrames 1,
     * endFrames 60, maxFrames 80.
     */
    int frameMs = 80;
    int holdTime = 60 * 80;
    int maxHoldTime = 80 * 80;
    /**
     * The sentinel -2 fails the frameSize * 2 != 160 test, so the frame counts are computed on the
     * first frame.
     */
    int frameSize = -2; 
    long lastModeCheck = PhoneCore.now();
    long lastCounterReset = PhoneCore.now();
    boolean hasTalked = false;
    int modeChanges = 0;
    int transitions = 0;
    long firstTime = 0;
    int changeCount = 0;

    boolean adaptive = true;

    boolean muted = false;

    int startFrames = 0;
    int endFrames = 0;
    int maxFrames = 0;

    boolean speaking = false;
    /**
     * Status values are 2 talk, 1 probably talk, -1 probably silence and -2 silence, as logVad
     * names them.
     */
    int status = 0; 
    int lastStatus = 0;
    /**
     * Consecutive frames whose level disagrees with the current talk or silence state.
     */
    int pendingCount = 0;
    int threshold = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first above-threshold level in a window becomes the
     * minimum.
     */
    int minSignal = maxThreshold;
    int maxSilence = 0;
    int signalCount = 0;
    int silenceCount = 0;    

    float autoGain = 1;
    long adjustInterval = 3000;
    long lastAdjust = PhoneCore.now();
    long sampleCount = 0;
    long levelSum = 0;
    /**
     * -1000 marks that no baseline average has been taken yet; updateAutoGain tests for below
     * -999.
     */
    float avgLevel = -1000;

    String label = "";
    /**
     * A value of 0 or less disables detection, so process reports talk. Values 3 and 5 run auto
     * gain, and 3 then reports talk.
     */
    int vadMode = 2;
    String tag = "";
    boolean outbound = false;

    TimeoutTimer process_timer = null;

    TimeoutTimer length_timer = null;

    TimeoutTimer unusable_timer = null;
    int level = 0;
    int lastLevel = 0;

    public VoiceActivityDetector(boolean dir, PhoneCore ag, int vm, String lab, String tg) {
        outbound = dir;
        agent = ag;
        label = lab;
        vadMode = vm;
        tag = tg; 
    }

    /**
     * Little-endian: the low byte is masked, the high byte keeps its sign, so 0x34, 0x12 gives
     * 0x1234 and 0x00, 0xFF gives -256.
     */
    private static short toSample(byte b0, byte b1)
    {
        return (short) ((b0 & 0xff) | (b1 << 8));
    }

    /**
     * Accumulates frame levels (up to 10000 per interval) and, once adjustInterval has elapsed,
     * compares the new average with the first one taken. It moves autoGain 20% toward their ratio
     * when they differ by more than 0.2.
     */
    private void updateAutoGain(int sig) 
    {
        if (sampleCount < 10000) {
            levelSum += sig;
            ++sampleCount;
        }

        if (PhoneCore.now() - lastAdjust > adjustInterval && sampleCount > 0) {
            lastAdjust = PhoneCore.now();
            // The sum is divided by the interval in milliseconds, not by sampleCount. If sl is 0,
            // the float division yields infinity or NaN rather than throwing; NaN fails both 0.2
            // tests.
            int sl = (int) (levelSum / adjustInterval);
            levelSum = 0;
            sampleCount = 0;

            if (avgLevel < -999)
                avgLevel = sl;
            else 
            {
                float q;
                q = avgLevel / sl;

                // Example: baseline 300 and new average 150 give q 2; with gain 1 the gap exceeds
                // 0.2, so gain becomes 1.2, clamped to 0.25..4.
                if (q - autoGain > 0.2 || q - autoGain < -0.2) 
                {
                    if (q > autoGain)
                        autoGain *= 1.2;
                    else if (q < autoGain)
                        autoGain *= 0.8;

                    adjustInterval = 8000;

                    if (autoGain > 4) autoGain = 4;
                    else if (autoGain < 0.25) autoGain = (float) 0.25;

                    if (agent.debugLevel >= 5) logVad(5, "EVENT,average signal level is " + PhoneCore.formatValue(sl) + ". auto gain set to: " + PhoneCore.formatValue(autoGain));
                } else if (adjustInterval < 30000)
                    adjustInterval = 30000;
                else adjustInterval = 60000;
            }
        }
    }

    /**
     * The parameter level shadows the field, so the message uses this.level; levels of 1 or lower
     * log whatever debugLevel is.
     */
    private void logVad(int level, String text) {
        if (agent == null) return;
        if (level <= 1 || level <= agent.debugLevel) {
            String stat;
            switch (status) {
                case -1:
                    stat = "Unknown, probably silence";
                    break;
                case -2:
                    stat = "Silence";
                    break;
                case 1:
                    stat = "Unknown, probably talk";
                    break;
                case 2:
                    stat = "Talk";
                    break;
                default:
                    stat = "Unknown";
                    break;
            }

            agent.log(level,text + " [vad " + label + " is in " +(speaking ? "TALKING" : "SILENT") + " (" + stat + ") current level: " + PhoneCore.formatValue(this.level) + ", treshold: " + PhoneCore.formatValue(threshold) + " minmax: " + PhoneCore.formatValue(maxSilence) + "-" + PhoneCore.formatValue(minSignal) + "]", false);
        }
    }

    /**
     * Returns the threshold step: 3 early (under 2 transitions, 200 changes and 10 s), 2 in the
     * middle range, and 1 once detection has settled.
     */
    private int computeStep()
    {
        if (transitions > 12 || changeCount > 4000 || (PhoneCore.now() - firstTime > 120000))
            return 1;
        else if (transitions < 2 && changeCount < 200 && (PhoneCore.now() - firstTime < 10000))
            return 3;
        else if (transitions < 6 && changeCount < 1000 && (PhoneCore.now() - firstTime < 40000))
            return 2;
        else 
            return 1;
    }

    /**
     * Classifies one 80-sample frame at offset and returns true for talk; when auto gain applies,
     * it rewrites the frame in buf in place.
     */
    private boolean processFrame(byte[] buf, int offset)
    {
        int token;
        boolean above;

        if (process_timer == null)
            process_timer = new TimeoutTimer(agent, 50L, "VADprocess");

        // Until the timer allows, every frame counts as talk; each start of talk resets it.
        if (!process_timer.check())
        {
            status = 1;
            speaking = true;
            return true;
        }

        if (frameSize * 2 != 160) 
        {
            frameSize = 80;
            // Ceiling division turns milliseconds into whole frames, e.g. (4800 + 79) / 80 = 60.
            startFrames = (frameMs + frameSize - 1) / frameSize;
            endFrames = (holdTime + frameSize - 1) / frameSize;
            maxFrames = (maxHoldTime + frameSize - 1) / frameSize;
        }

        double sum = 0;
        int max = 0;
        int i = offset;
        int end = offset + 160;
        level = 0;

        for (; i < end; i += 2) 
        {
            token = toSample(buf[i],buf[i+1]);
            if (token > validHigh || token < validLow)
            {
                if (agent.debugLevel > 5) logVad(6, "WARNING, invalid frame value: " + PhoneCore.formatValue(token));
            }
            if (token < 0) token *= -1;
            level += token;
            if (level > max) max = level;
        }

        level /= 80;

        // Outbound frames feed the agent's talk totals and inbound frames its silence totals,
        // whatever the classification.
        if (outbound) 
        {
            agent.talkSum += level;
            ++agent.talkCount;
            if (level > agent.talkMax) agent.talkMax = level;
            agent.talkSeen = true;
        } else 
        {
            agent.silenceSum += level;
            ++agent.silenceCount;
            if (level > agent.silenceMax) agent.silenceMax = level;
            agent.silenceSeen = true;
        }

        sum = 0;
        // Sum of squared deviations of each signed sample from the mean absolute level.
        for (i = offset; i < end; i += 2) sum += Math.pow(toSample(buf[i],buf[i+1]) - level, 2);

        // Example: 80 samples of +1000 give a mean of 1000, max 80000 (so max / 80 = 1000) and
        // deviation 0, so level becomes (1000 + 1000 + 0) / 25 = 80.
        level = (level + max / 80 + (int) Math.sqrt(sum / 80.0)) / 25; 
        above = false;

        if (level < 0)
        {
            if (agent.debugLevel > 5) logVad(6, "WARNING,invalid level value: " + PhoneCore.formatValue(level));
            ++mode;
        } else if (level > unusableLevel) 
        {
            if (++mode == 1 && agent.debugLevel > 5) logVad(5, "WARNING,signal is unusable " + PhoneCore.formatValue(level));
        }

        if (mode > 0)
        {
            // A usable level lowers mode by up to two per frame, so recovery is faster than the
            // one-per-frame rise.
            if (level < usableLevel && level > 0) 
            {
                --mode;
                if (mode > 0) --mode;

                if (mode <= 0 && agent.debugLevel > 5) logVad(5, "EVENT,signal return to usable " + PhoneCore.formatValue(level));
            }

            if (mode > 0) 
            {
                if (unusable_timer == null)
                    unusable_timer = new TimeoutTimer(agent, 10L, "VADunusable"); 

                // From silence, switching to talk waits for unusable_timer; once talking, unusable
                // frames keep talk.
                if (speaking || unusable_timer.check()) 
                {
                    if (!speaking) unusable_timer.reset();
                    status = 1;
                    speaking = true;
                }
                return speaking;
            }
        }

        if (vadMode == 3 || vadMode == 5) 
        {
            // Gain is only measured and applied while the agent is tracing or has pending samples.
            if (agent.traceEnabled() || agent.pendingSamples > 0) 
            {
                updateAutoGain(level);
                if (autoGain != 1) 
                {
                    int iTmp;
                    short tmp;
                    // apply the gain to every sample of this frame
                    for (i = 0; i < 160; i += 2) 
                    {
                        token = offset + i;
                        iTmp = PcmUtil.getShort(buf, token);                        
                        iTmp = Math.round(autoGain * iTmp);
                        // Clamps to -32767..32766 so the scaled value fits a short.
                        if (iTmp <= -32768) tmp = (short) -32767;
                        else if (iTmp >= 32767) tmp = (short) (32767 - 1);
                        else tmp = (short) iTmp;
                        PcmUtil.putShort(tmp, buf, token);
                    }
                }

                // Mode 3 only adjusts volume and reports talk; mode 5 goes on to detection.
                if (vadMode == 3) return true;
            }
        }

        lastLevel = level;

        if (firstTime == 0)
            firstTime = PhoneCore.now();

        if (level > threshold) above = true;

        if (speaking == above) 
        {
            if (speaking)
                status = 2;
            else status = -2;

            // Within 5 of the threshold the status is only tentative (±1).
            if (threshold - level > -5 && threshold - level < 5) 
            {
                status = speaking ? 1 : -1;
            }

            pendingCount = 0;
            // A long stretch with no transition moves the threshold one step toward the current
            // state. The stretch is 25 s, or 13 s while hasTalked is false. Persistent talk raises
            // it, below the 40000 cap; persistent silence lowers it, above 10.
            if (PhoneCore.now() - lastModeCheck > 25000 || (!hasTalked && PhoneCore.now() - lastModeCheck > 13000)) 
            {
                lastModeCheck = PhoneCore.now();
                if (above) 
                {
                    if (threshold < 40000) 
                    {
                        ++changeCount;
                        threshold += computeStep();
                        if (agent.debugLevel > 5) logVad(6,"EVENT,Too much talk. increasing treshold to " + PhoneCore.formatValue(threshold));
                    }
                } else if (threshold > 10) 
                {
                    ++changeCount;
                    threshold -= computeStep();
                    if (agent.debugLevel > 5) logVad(6,"EVENT,Too much silence. decreasing treshold to " + PhoneCore.formatValue(threshold));
                }
            }
        } else 
        {
            ++pendingCount;
            // Leaving silence takes startFrames (1) disagreeing frames and leaving talk takes
            // endFrames (60); status drops to 1 after 5 of them.
            if (pendingCount < (speaking ? endFrames : startFrames))
            {
                if (speaking && pendingCount > 5)
                {
                    status = 1;
                } else if (!speaking)
                {
                    status = -1;
                }
            } else 
            {
                speaking = !speaking;
                if (speaking) process_timer.reset();

                if (speaking)
                    status = 2;
                else status = -2;

                if (threshold - level > -5 && threshold - level < 5) 
                {
                    status = speaking ? 1 : -1;
                }

                if (agent.debugLevel >= 4 && agent.traceEnabled() || agent.debugLevel > 6)
                    logVad(4,"EVENT,Silence detection transition to " + (speaking ? "Talk" : "Silent"));

                // Window statistics restart on every transition, so the next window measures one
                // state only.
                signalCount = silenceCount = maxSilence = 0;
                minSignal = maxThreshold;
                lastModeCheck = PhoneCore.now();
                ++transitions;
                // modeChanges counts transitions in 30 s windows; beyond 53, or 34 while hasTalked
                // is false, each further transition lowers the threshold by one step.
                if (PhoneCore.now() - lastCounterReset > 30 * 1000) 
                {
                    modeChanges = 0;
                    lastCounterReset = PhoneCore.now();
                }
                if (++modeChanges > 53 || (!hasTalked && modeChanges > 34)) 
                {
                    ++changeCount;
                    threshold -= computeStep();
                    if (agent.debugLevel > 4) logVad(5,"EVENT,Too much mode change. decreasing treshold to " + PhoneCore.formatValue(threshold));                    
                }
            }
        }

        // While the threshold is 0, the first level above 1 sets it to two thirds of that level
        // (30 gives 20). The frame returns early with a tentative status and no window update.
        if (threshold == 0) 
        {
            if (level > 1)
            {
                threshold = level * 2 / 3;
                if (agent.debugLevel > 4) logVad(5,"EVENT,Silence detection threshold initialised to threshold " + PhoneCore.formatValue(threshold));
            }
            if (speaking)
                status = 1;
            else status = -1;
            return speaking;
        }

        if (above) 
        {
            if (level < minSignal) minSignal = level;
            ++signalCount;
        } else 
        {
            if (level > maxSilence) maxSilence = level;
            ++silenceCount;
        }

        // With maxFrames 80, the window is 240 frames when settled, 26 in the first 5 s with no
        // transition, then 40, then 80, and 160 otherwise.
        if (transitions > 12 || changeCount > 1500 || (PhoneCore.now() - firstTime > 100000))             
            max = maxFrames * 3;
        else if (transitions <= 0 && changeCount < 20 && (PhoneCore.now() - firstTime < 5000))
            max = maxFrames / 3;
        else if (transitions < 2 && changeCount < 40 && (PhoneCore.now() - firstTime < 10000))
            max = maxFrames / 2;
        else if (transitions < 6 && changeCount < 500 && (PhoneCore.now() - firstTime < 35000))
            max = maxFrames;
        else max = maxFrames * 2;

        if (signalCount + silenceCount > max) 
        {
            int delta;
            // When at least max frames were above threshold, the threshold rises by a fraction of
            // the gap to minSignal, from a half early to a sixth late. For example, minSignal 60
            // and threshold 30 in the first 10 s give +15.
            if (signalCount >= max) 
            {

                if (changeCount > 4000 || (PhoneCore.now() - firstTime > 120000))             
                    delta = (minSignal - threshold) / 6;                
                else if (transitions < 2 && changeCount < 200 && (PhoneCore.now() - firstTime < 10000))
                    delta = (minSignal - threshold) / 2;
                else if (transitions < 4 && changeCount < 500 && (PhoneCore.now() - firstTime < 20000))
                    delta = (minSignal - threshold) / 3;
                else if (transitions < 8 && changeCount < 1000 && (PhoneCore.now() - firstTime < 40000))
                    delta = (minSignal - threshold) / 4;
                else if (transitions < 18 && changeCount < 2000 && (PhoneCore.now() - firstTime < 60000))
                    delta = (minSignal - threshold) / 5;
                else delta = (minSignal - threshold) / 6;

                if (delta != 0) 
                {
                    ++changeCount;
                    threshold += delta;
                    if (agent.debugLevel > 6) logVad(6, "EVENT,Silence detection threshold increased to " + PhoneCore.formatValue(threshold) + " (min: " + PhoneCore.formatValue(minSignal) + ", delta: " + PhoneCore.formatValue(delta) + ", changes: " + PhoneCore.formatValue(transitions) + ")");                    
                }
            } else if (silenceCount >= maxFrames) 
            {
                // With at least maxFrames silent frames, the threshold moves to just above the
                // midpoint of maxSilence and itself: maxSilence 10 and threshold 30 give 21.
                delta = (maxSilence + threshold) / 2 + 1;

                if (threshold != delta) 
                {
                    ++changeCount;
                    if (agent.debugLevel > 6) logVad(6,"EVENT,Silence detection threshold decreased to " + PhoneCore.formatValue(delta) + " from " + PhoneCore.formatValue(threshold) + " with sm " + PhoneCore.formatValue(maxSilence));
                    threshold = delta;
                }
            } else if (signalCount > silenceCount) 
            {
                ++changeCount;
                threshold += computeStep();
                if (agent.debugLevel > 5) logVad(6, "EVENT,Silence detection threshold incremented to " + PhoneCore.formatValue(threshold) + " with " + PhoneCore.formatValue(computeStep()) + " signal= " + PhoneCore.formatValue(signalCount) + " " + PhoneCore.formatValue(maxSilence) + " silence= " + PhoneCore.formatValue(silenceCount) + " " + PhoneCore.formatValue(minSignal));
            }

            // Every full window is cleared after its adjustment, whichever branch ran.
            signalCount = silenceCount = maxSilence = 0;
            minSignal = maxThreshold;
        }

        if (lastStatus != status) 
        {
            lastStatus = status;
            if (agent.debugLevel > 5) logVad(6,"EVENT,vad status " + PhoneCore.formatValue(status));
        }

        return speaking;
    }

    final boolean isSpeaking() 
    {
        return speaking;
    }

    /**
     * Accepts buffers made of 160-byte frames and returns the last frame's result; a length of 0
     * or less gives false, and a vadMode of 0 or less gives true without analysis.
     */
    final boolean process(byte[] buf, int len) 
    {
        int pos;

        if (len <= 0) return false;

        if (vadMode <= 0)
            return true;

        if (len == 160)
            return processFrame(buf, 0);

        if (len == 320) 
        {
            processFrame(buf, 0);
            return processFrame(buf, 160);
        }

        if (len % 160 == 0) 
        {
            boolean ret = false;
            pos = 0;
            while (pos < len) 
            {
                ret = processFrame(buf, pos);
                pos += 160;
            }
            return ret;
        }

        // Any other length cannot be split into frames, so mode is raised and talk is reported;
        // from silence, this waits until length_timer allows.
        if (++mode == 1 && agent.debugLevel > 5) logVad(6, "WARNING,buffer length is unusable " + PhoneCore.formatValue(len));
        if (length_timer == null)
            length_timer = new TimeoutTimer(agent, 10L, "VADinvalidlength"); 

        if (speaking || length_timer.check()) 
        {
            if (!speaking) length_timer.reset();
            status = 1;
            speaking = true;
        }

        return speaking;
    }

}
