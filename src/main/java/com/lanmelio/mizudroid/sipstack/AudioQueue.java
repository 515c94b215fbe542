package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * audio queue buffering audio packets in a synchronized list and processing them on its own thread.
 *
 * overflow is handled through a pressure value that drops packets when the queue
 * is flooded with packets that are not processed on time.
 * when the queue size is at most 1/3 of the maximum queue size the queue is in
 * normal mode and packets are enqueued and processed.
 *
 * there are 5 types of audio queues:
 * - PlayDecode, packets passed to the player for decoding
 * - PlayIO, packets written to the player
 * - RecPreprocess, recorded data to preprocess
 * - RecEncode, data to encode
 * - RecSend, encoded data to send
 */
public final class AudioQueue extends Thread {

    // class-level counter to track number of audio queue instances created
    static int audioQueueCount;

    /**
     * Guarded by its own monitor; wait/notify in this class synchronize on this list, not on the
     * thread object.
     */
    public List queue = null;
    boolean isThreadStopped = false;
    PhoneCore core = null;
    boolean isQueueRunning = false;
    AudioPlayer audioPlayer = null;
    AudioRecorder audioRecorder = null;
    int queueId = 0;
    int queueType = 0;  // 0-PlayDecode, 1-PlayIO, 2-RecPreprocess, 3-RecEncode, 4-RecSend

    // flags for pending clear and drop operations
    boolean clearPending = false;
    boolean dropPending = false;
    long lastDropTime = 0;

    // stats for average packet length and average processing time
    long statCount = 0;
    long statBytes = 0;
    long statTime = 0;

    long sendStartTime = 0;
    long sendDuration = 0;

    /**
     * Exponential moving average of enqueued packet lengths; the starting value is used only until
     * the first non-empty packet arrives.
     */
    int avgPacketSize = 64;
    boolean avgPacketSizeInited = false;

    // overflow control variables
    long overflowTime = 0;
    int overflowCount = 0;
    /**
     * Grows while the queue stays over a third full and decays as it shrinks; a value above 200
     * triggers a single-packet drop in enqueue.
     */
    int pressure = 0;


    /**
     * creates a new AudioQueue for the given player or, if no player is given, for the given recorder.
     */
    public AudioQueue(AudioPlayer p, AudioRecorder r, int type) {
        try {

            queueType = type;

            // A given player wins over the recorder. With both null, reading r.core throws, the
            // fatal catch runs, and queue stays null, so enqueue always returns false.
            if (p != null) {
                this.audioPlayer = p;
                this.core = p.core;
            } else {
                this.audioRecorder = r;
                this.core = r.core;
            }

            queue = Collections.synchronizedList(new LinkedList());

            // Ids start at 1; the counter is shared by all instances and is used only in log text.
            AudioQueue.audioQueueCount++;
            this.queueId = AudioQueue.audioQueueCount;

            if (core.logLevel >= 5) {
                log(5, "EVENT, create new audio queue " + PhoneCore.longToStr(queueId));
            }
        } catch (Throwable t) {
            PhoneCore.logFatal("FATALCATCH: gh45ftttwff");
        }
    }


    /// returns a human readable name for the queue type.
    /// used for logging purposes.
    public static String typeName(int type)
    {
        switch (type) {
            case 0:
                return "PlayDecode";
            case 1:
                return "PlayIO";
            case 2:
                return "RecPreprocess";
            case 3:
                return "RecEncode";
            case 4:
                return "RecSend";
            default:
                return "Unknown";
        }
    }

    private void log(int level, String logmsg) {
        if (this.core == null)
            return;
        // Levels 0 and 1 are logged regardless of the configured level; anything else only up to
        // core.logLevel.
        if ((level <= 1) || (level <= this.core.logLevel)) {
            // for very big error, print all logs
            if (level < 2 && this.core.logLevel <= 5) {
                this.core.log(level, logmsg, false);
            } else {
                StringBuilder sb = new StringBuilder();
                // Player or recorder details are appended only above level 7.
                if (this.core.logLevel > 7) {
                    if (this.audioPlayer != null) {
                        sb.append(logmsg).append(" [audioqueue ").append(AudioQueue.typeName(queueType))
                                .append(" size: ").append(PhoneCore.longToStr(size()))
                                .append(" audioplayer ").append(PhoneCore.longToStr(this.audioPlayer.instanceNo))
                                .append(" avail: ").append(PhoneCore.longToStr(this.audioPlayer.available))
                                .append(" abruption: ").append(PhoneCore.longToStr(this.audioPlayer.abruption))
                                .append(", sequencenumber: ").append(PhoneCore.longToStr(this.audioPlayer.sequenceNumber)).append("]");
                    } else if (this.audioRecorder != null) {
                        sb.append(logmsg).append(" [audioqueue ").append(AudioQueue.typeName(queueType))
                                .append(" size: ").append(PhoneCore.longToStr(size()))
                                .append(" audiorecorder ").append(PhoneCore.longToStr(this.audioRecorder.instanceNo)).append("]");
                    } else {
                        sb.append(logmsg).append(" [audioqueue ").append(AudioQueue.typeName(queueType))
                                .append(" size: ").append(PhoneCore.longToStr(size())).append("]");
                    }
                } else {
                    sb.append(logmsg).append(" [audioqueue ").append(AudioQueue.typeName(queueType))
                            .append(" size: ").append(PhoneCore.longToStr(size())).append("]");
                }
                this.core.log(level, sb.toString(), false);
            }
        }
    }

    private boolean sendPacket(AudioPacket p) {
        /// processes a packet from the queue.
        /// the processing is type-specific:
        /// - PlayDecode: passes the packet to the player for decoding
        /// - PlayIO: writes the audio data to the player
        /// - RecPreprocess: preprocesses captured audio
        /// - RecEncode: encodes the captured audio data
        /// - RecSend: sends the encoded audio
        try {
            if (this.isThreadStopped) {
                return false;
            }

            // The type-specific call's result is reported only for PlayDecode; the other types and
            // an unknown type return true.
            boolean b = true;

            this.sendStartTime = PhoneCore.now();

            switch (this.queueType) {
                case 0:
                    if (this.audioPlayer == null) {
                        return false;
                    }

                    b = this.audioPlayer.decodePacket(p.data, p.length, p.timestamp,
                            p.sequence, p.payloadType, p.flags);
                    break;

                case 1:
                    if (this.audioPlayer == null) {
                        return false;
                    }
                    this.audioPlayer.writeAudio(p.data, p.length, p.flags);
                    break;

                case 2:
                    if (this.audioRecorder == null) {
                        return false;
                    }

                    this.audioRecorder.processCapturedAudio(p.data, p.length);
                    break;

                case 3:
                    if (this.audioRecorder == null) {
                        return false;
                    }
                    this.audioRecorder.encodeAudio(p.data, p.length);
                    break;

                case 4:
                    if (this.audioRecorder == null) {
                        return false;
                    }

                    this.audioRecorder.sendRtp(p.data, p.length);
                    break;

                default:
                    log(3, "WARNING, invalid audioqueue type " + PhoneCore.longToStr(this.queueType));
                    break;
            }

            // Timing and stats are collected only at log level 5 or above. Without them
            // averageSize falls back to the moving average.
            if (this.core.logLevel >= 5) {
                this.sendDuration = PhoneCore.now() - this.sendStartTime;

                if (this.sendDuration > 800) {
                    log(3, "WARNING, AudioQueue send took " + PhoneCore.longToStr(this.sendDuration) + " msec for " + PhoneCore.longToStr(p.length) + " bytes");
                }

                this.statCount++;
                this.statBytes += p.length;
                this.statTime += this.sendDuration;
            }

            return b;

        } catch (Throwable t) {

            this.core.log(3, "AudioQueueProcess", t);
        }

        return false;
    }


    /// logs performance statistics for the queue.
    private void logStats()
    {
        try {
            if (this.core.logLevel >= 5 && this.statCount > 0) {

                // Shared array with one slot per queue type, indexed by queueType; -1 marks a type
                // with no stats yet.
                if (this.core.queueAvgTimes == null) {
                    this.core.queueAvgTimes = new int[5];

                    for(int n=0; n < 5; n++ )
                    {
                        this.core.queueAvgTimes[n] = -1;
                    }
                }

                this.core.queueAvgTimes[this.queueType] = (int)(this.statTime / this.statCount);

                if (this.core.logLevel >= 5)
                    log(5, "EVENT, audio queue stats avglength: " + PhoneCore.longToStr((long) this.statBytes / this.statCount) + " avgtime: " + PhoneCore.longToStr((long)this.statTime / this.statCount));

                // Counters reset after each report, so every report covers only packets since the
                // last one.
                this.statCount = 0;
                this.statBytes = 0;
                this.statTime = 0;
            }
        } catch (Throwable t) {

        }
    }

    private int averageSize()
    {
        int avg = 0;

        try {
            // Prefers the measured average of processed packets, e.g. 4800 bytes over 30 packets
            // gives 160, and uses the enqueue-side moving average when nothing was measured.
            if (this.statCount > 0) {
                avg = (int)(this.statBytes / this.statCount);
            }

            if (avg <= 0) {
                avg = this.avgPacketSize;
            }

            return avg;

        } catch (Throwable t) {


        }

        return this.avgPacketSize;
    }


    /// notifies waiting threads when the queue state changes.
    /// if notification fails, adds a wakeup packet to wake immediately.
    private void wakeWaiters()
    {
        try {
            if (this.queue == null) {
                return;
            }

            // signal the waiting thread that the queue state has changed
            synchronized (this.queue) {
                this.queue.notifyAll();
            }

        } catch (Throwable t) {
            // if the notification fails, add a dummy packet to wake up the thread

            try {
                // Fallback wakeup: a data-less packet with this flag value, which takePacket
                // discards instead of processing.
                AudioPacket dummy = new AudioPacket();
                dummy.flags = (int)98222;
                enqueue(dummy);

            }
            catch (Throwable t2) {

            }

        }
    }

    /// returns the next packet to process or waits for one.
    /// blocks until a packet is available, the queue is stopped, or an error occurs.
    /// wakeup packets are ignored.
    private AudioPacket takePacket()
    {
        try {
            if (this.queue == null) {
                return null;
            }

            AudioPacket p = null;

            synchronized (this.queue) {
                // The wait is bounded to 2 ms, so the stop flag and queue state are rechecked even
                // if no notification arrives.
                while (this.queue != null && this.queue.isEmpty() && !this.isThreadStopped) {

                    // Records the last moment the queue was seen empty. enqueue uses it to tell a
                    // short burst from a long backlog, and resets pressure here.
                    this.overflowTime = PhoneCore.now();
                    this.pressure = 0;

                    // wait at most 2 ms and release the associated monitor
                    this.queue.wait(2);
                }

                if (this.queue == null || this.queue.isEmpty()) {
                    return null;
                } else {
                    p = (AudioPacket)this.queue.remove(0);

                    // a wakeup packet carries no data
                    if (p == null || (p.flags == (int)98222 && p.data == null)) {
                        p = null;
                    }

                    return p;
                }
            }
        } catch (Throwable t) {
            if (!this.core.isExiting) {
                this.core.log(3, "AudioQueueGetData", t);
            }
        }

        return null;
    }


    /// shuts down this audio queue.
    /// marks the queue as stopped and wakes waiting threads to allow safe teardown.
    public final void shutdown()
    {
        try {
            // Stats are flushed only on the first shutdown, so a repeated call does not log twice.
            if (!this.isThreadStopped) {
                logStats();
            }

            this.isThreadStopped = true;

            wakeWaiters();

        } catch (Throwable t) {

        }
    }


    /// adds a packet to the queue for processing.
    /// implements overflow control by monitoring queue size and dropping packets
    /// when the queue is congested. returns false if the packet cannot be queued.
    public final boolean enqueue(AudioPacket p)
    {
        boolean b = false;

        try {

            if (this.queue == null) {
                return false;
            }

            // Moving average weighting the old value 4:1, e.g. 160 then a 320-byte packet gives
            // (640 + 320) / 5 = 192.
            if (p.length > 0) {
                if (!this.avgPacketSizeInited) {
                    this.avgPacketSize = (int) p.length;
                    this.avgPacketSizeInited = true;
                } else {
                    this.avgPacketSize = (this.avgPacketSize * 4 + p.length) / 5;
                }
            }

            synchronized (this.queue) {

                // get current queue size under lock
                int n = this.queue.size();

                // overflow control logic
                // the pressure value increases while the queue is more than 1/3 full
                // and decreases when the queue size shrinks
                if ((n * 3) > this.core.maxAudioQueue) {
                    this.pressure++;
                    // Thresholds against maxAudioQueue, e.g. with 30: size 11 adds 1, size 16 adds
                    // 3, size 31 also drops packets.
                    if ((n * 2) > this.core.maxAudioQueue) {
                        this.pressure += 2;
                        if (n > this.core.maxAudioQueue) {
                            // the queue is beyond its capacity, we need to drop packets to avoid more delay

                            // increase overflow count for repeated occurrences
                            try {
                                // adjust overflow count depending on the time since the queue was last empty
                                if (this.overflowCount > 0 && this.overflowTime != 0) {
                                    if ((PhoneCore.now() - this.overflowTime) < 10000) {
                                        this.overflowCount = 0;
                                    } else if ((PhoneCore.now() - this.overflowTime) < 30000) {
                                        if (this.overflowCount > 3)
                                            this.overflowCount = 3;
                                        this.overflowCount--;
                                    } else if ((PhoneCore.now() - this.overflowTime) < 60000) {
                                        this.overflowCount--;
                                    }
                                }
                                this.overflowCount++;

                                // Sets pressure high after a drop so that continued congestion
                                // reaches the 200 single-drop threshold sooner.
                                this.pressure = 150;

                                // number of packets to drop depends on overflow count
                                // first drop 1/3 of the queue, then 1/2, then 2/3
                                int drop;
                                // overflowTime of 0 means the queue was never seen empty and
                                // counts as long ago. With n = 31 this drops 10, 15 or 20 packets.
                                if ((this.overflowCount > 2)
                                        && (this.overflowTime == 0 || (PhoneCore.now() - this.overflowTime) > 40000)) {
                                    drop = (int)(n * 2) / 3;
                                } else if ((this.overflowCount > 1)
                                        && (this.overflowTime == 0 || (PhoneCore.now() - this.overflowTime) > 20000)) {
                                    drop = (int)n / 2;
                                } else {
                                    drop = (int)n / 3;
                                }

                                if (this.core.logLevel >= 3) {
                                    log(3, "WARNING," + AudioQueue.typeName(this.queueType) + " queue size overflow " + PhoneCore.longToStr((int)this.queue.size()) + " (" + PhoneCore.longToStr(averageSize()) + "). dropp " + PhoneCore.longToStr(drop) + " packets");
                                }

                                // drop the packets at the beginning of the queue (oldest packets)
                                for (int i = 0; i < drop; i++) {
                                    this.queue.remove(0);
                                }

                            } catch (Throwable t) {
                                this.core.log(3, "AudioQueueAddDataOverflow", t);
                                try {
                                    // If dropping fails part-way, the whole queue is discarded so
                                    // it does not stay oversized.
                                    this.queue.clear();
                                } catch (Throwable t2) {

                                }
                            }
                        }
                    }

                    if (this.pressure > 200) { // the queue stays large for many subsequent packets
                        // Single drops are skipped while the queue was empty within the last 20 s,
                        // so a brief backlog is left alone.
                        if (this.overflowTime == 0 || (PhoneCore.now() - this.overflowTime) > 20000) {
                            // drop only one packet to let the queue shrink
                            if (this.core.logLevel >= 5) {
                                log(5, "EVENT," + AudioQueue.typeName(this.queueType) + " queue size is " + PhoneCore.longToStr((int)this.queue.size()) + " (" + PhoneCore.longToStr(averageSize()) + "). dropp one packet on subshigh " + PhoneCore.longToStr(this.pressure));
                            }

                            this.pressure = 150;

                            try {
                                this.queue.remove(0); // drop first packet but only if the queue was not empty recently
                            } catch (Throwable t) {

                            }
                        }
                    }
                } else if (this.pressure > 0) {
                    // Pressure only decays below the one-third mark. Between a fifth and a third
                    // of maxAudioQueue it is held unchanged.
                    if (n <= 0)
                    {
                        this.pressure = 0;
                    }
                    else if(n < 4) // the length of the queue is only 1-2-3 and its state is still >0 then the queue is unnormal
                    {
                        if(this.pressure > 100)
                        {
                            this.pressure = 100;
                        }

                        // A short queue halves pressure quickly, e.g. 150 is capped to 100, then
                        // becomes 50 and 25.
                        this.pressure /= 2;
                    }
                    else if (n < (this.core.maxAudioQueue / 5))
                    {
                        if(this.pressure > 160)
                        {
                            this.pressure = 160;
                        }

                        this.pressure--;
                    }


                }

                // add the packet to the end of the queue (FIFO)
                this.queue.add(p);

                // warn the waiting thread that the queue state has changed
                this.queue.notifyAll();


                b = true;
            }
        }
        catch (Throwable t) {
            this.core.log(3, "AudioQueueAddData", t);
        }

        return b;
    }


    /// requests clearing all packets from the queue; the clear is done by the queue thread.
    public final void clearAll(int from)
    {
       try {
           if (this.core.logLevel >= 9)
               log(9, "EVENT, audio queue clear all a from: " + PhoneCore.longToStr(from));

           // Only sets a flag; the queue thread does the clearing, so packets may still be taken
           // before it sees the flag.
           this.clearPending = true;
           this.lastDropTime = PhoneCore.now();

           // notify waiting queue thread that queue state has changed
           synchronized (this.queue) {
               this.queue.notifyAll();
           }

        } catch (Throwable t) {

        }
    }


    /// checks if the queue was recently cleared or dropped from.
    /// returns true if this happened within the last 100ms, false otherwise.
    public final boolean wasRecentlyCleared()
    {
        boolean b = false;

        try {
            if(this.lastDropTime == 0)
            {
                return false;
            }

            // Gives a 100 ms window; a negative difference from a clock step back reports false.
            if ((PhoneCore.now() - this.lastDropTime) < 100 && (PhoneCore.now() - this.lastDropTime) >= 0) {
                b = true;
            }
        } catch (Throwable t) {

        }

        return b;
    }


    /// returns the current number of packets in the queue.
    /// if a drop has been requested, the returned size is adjusted accordingly.
    public final int size()
    {
        int n = 0;

        try {

            // Reports the size expected after pending requests are applied, not the raw list size.
            if (this.clearPending) {
                return 0;
            }

            n = this.queue.size();

            // Mirrors the run loop's drop: the taken packet, the head, and one middle packet when
            // more than 3 remain. For example, 10 reports 7.
            if (this.dropPending && n > 0) {
                n--;
                if(n > 0)
                    n--;
                if(n > 3)
                    n--;
            }

        } catch (Throwable t) {
            return 1;

        }

        return n;
    }


    /// requests to drop packets from the queue.
    /// sets a flag that will be processed by the queue thread when it next wakes up.
    public final void dropOne(int from)
    {
        if (this.core.logLevel >= 9)
            log(9, "EVENT, audio queue dropp a from: " + PhoneCore.longToStr(from));

        this.dropPending = true;
        this.lastDropTime = PhoneCore.now();
    }


    /// returns the estimated number of bytes currently in the queue.
    /// calculates buffered bytes based on average packet size and queue size.
    public final int bufferedBytes()
    {

        // Estimate only, e.g. 5 packets at an average of 160 bytes gives 800.
        int nBytes = this.size();

        nBytes = nBytes * this.averageSize();

        return nBytes;
    }


    /// main thread loop for the audio queue.
    /// continuously waits for packets and processes them until the queue is stopped.
    @Override
    public final void run() {

        int nErrCase = 0;

        try {
            this.core.setThreadName("AudioQueue_" + AudioQueue.typeName(queueType));

            if (this.core.logLevel >= 5) {
                log(5, "EVENT, start audio queue");
            }

            AppUtil.init();

            this.isQueueRunning = true;

            // set once the endpoint dependent thread setting was applied
            boolean threadTuned = false;

            int type = 0;

            AudioPacket packet = null;

            // Runs once; the unconditional break after shutdown ends it.
            do {

                nErrCase = 0;

                // thread exit condition is dependent on the queue being stopped
                while (!this.isThreadStopped) {
                    // nErrCase marks the current step so the exception log shows where the failure
                    // happened.
                    nErrCase = 17;

                    try {

                        if(this.clearPending)
                        {
                            this.clearPending = false;
                            if (this.core.logLevel >= 9)
                                log(9, "EVENT, audio queue clear all b");

                            nErrCase = 101;

                            // Clearing an already empty queue becomes a drop request, so the next
                            // packet taken is discarded as well.
                            if(!this.queue.isEmpty()) {
                                synchronized (this.queue) {

                                    nErrCase = 102;

                                    this.queue.clear();
                                }
                            }
                            else
                                this.dropPending = true;

                            this.lastDropTime = PhoneCore.now();

                            if(this.isThreadStopped)
                                break;
                        }

                        // take the next packet from the queue (blocks if empty)
                        packet = takePacket();

                        nErrCase = 18;

                        // clearPending is checked again because clearAll may have been called
                        // while takePacket was blocking.
                        if (this.dropPending || this.clearPending) {
                            // if a drop has been requested, discard the packet just taken and drop more from the queue
                            this.lastDropTime = PhoneCore.now();

                            packet = null;

                            // type records how far the drop went for the log: 1 means nothing was
                            // removed, 2 the head, 3 also a middle packet.
                            type = 1;

                            if(!this.queue.isEmpty()) {

                                nErrCase = 102;

                                synchronized (this.queue) {

                                    int n = this.queue.size();

                                    if (n > 0) {
                                        this.queue.remove(0);
                                        type = 2;

                                        if (this.queue.size() > 3) {
                                            // drop one more packet from the middle of the queue
                                            this.queue.remove(this.queue.size() / 2);
                                            type = 3;
                                        }
                                    }
                                }
                            }

                            this.dropPending = false;

                            if (this.core.logLevel >= 9) {
                                log(9, "EVENT, audio queue dropp b " + PhoneCore.longToStr(type));
                            }
                        }

                        if (packet != null) {
                            // process only payload packets, wakeup packets are ignored

                            if (this.isThreadStopped) {
                                break;
                            }

                            // applied once, depending on the state of the player or recorder endpoint
                            if (!threadTuned) {
                                // Applied at most once per thread, and only after an endpoint
                                // reaches a status in this range; until then the check repeats for
                                // each packet.
                                if (this.audioPlayer != null && this.audioPlayer.endpoint != null && this.audioPlayer.endpoint.state >= 12 && this.audioPlayer.endpoint.state < 15) {
                                    nErrCase = 104;
                                    threadTuned = true;
                                    this.core.setThreadName("audioqueue2" + AudioQueue.typeName(this.queueType));
                                } else if (this.audioRecorder != null && this.audioRecorder.endpoint != null && this.audioRecorder.endpoint.state >= 12 && this.audioRecorder.endpoint.state < 15) {
                                    nErrCase = 104;
                                    threadTuned = true;
                                    this.core.setThreadName("audioqueue3" + AudioQueue.typeName(this.queueType));
                                }
                            }

                            nErrCase = 19;
                            sendPacket(packet);
                        }
                    } catch (Throwable t) {
                        this.core.log(3, "AudioQueuethread " + PhoneCore.longToStr(nErrCase), t);
                        if (!this.isThreadStopped) {
                            // Pause after an error so that a repeating failure does not spin the
                            // thread.
                            PhoneCore.sleepMs(20L);
                        }
                    }
                }

                if (!this.core.isExiting) {
                    if (this.core.logLevel >= 5)
                        log(5, "EVENT, stop audio queue " + PhoneCore.longToStr(this.queueId));

                }

                // clean up queue resources and set state to stopped
                shutdown();

                break;
            } while (true);

        } catch (Throwable t) {
            PhoneCore.logFatal("FATALCATCH: gh45fff");

        }

        // Cleared on every exit path, including after a fatal catch.
        this.isQueueRunning = false;
    }


}
