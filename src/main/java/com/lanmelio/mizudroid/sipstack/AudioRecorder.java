/*
 * Captures microphone audio on its own thread, encodes it with the negotiated codec and hands
 * finished RTP packets to the call endpoints. run calls runCycle repeatedly. runCycle reads PCM
 * from the Android AudioRecord into readBuffer, or fills paced zero frames when sending goes on
 * without a working device. Each full buffer passes through three stages: processCapturedAudio
 * (play-to-remote substitution, hold muting, speech detection, echo cancellation, gain and inband
 * DTMF), encodeAudio (codec choice and sample-rate checks) and sendRtp (RTP header and RFC 2833
 * events), which ends in receiveRtp for SRTP and delivery. Each stage either calls the next
 * directly or enqueues a copy on an AudioQueue. Opening goes through openDevice with escalating
 * fallbacks, run either on the caller's thread or deferred to this thread through openState; codec
 * or rate changes reopen the device through reopenRecorder.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.lanmelio.mizudroid.codec.OpusCodec;
import com.lanmelio.mizudroid.media.ExtCodec;
import com.lanmelio.mizudroid.srtp.SrtpContext;

import org.xiph.speex.SpeexEncoder;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs as its own Thread. Public methods such as openRecorderEx, assignEp, changePayload and
 * terminateForEp change the same fields that run reads, without locking; only openDevice holds the
 * object lock. The stage and checkpoint fields only record progress, so that error logs can show
 * how far a method got before it failed.
 */
public final class AudioRecorder extends Thread {
    /**
     * Static count of successful synchronous opens: openRecorderEx raises it after openDevice
     * succeeds, and closeLine lowers it just before releasing an AudioRecord.
     */
    static int activeOpenCount;
    /**
     * Static counter that gives each new recorder its instanceNo, which logRecorder appends to
     * detailed log lines.
     */
    static int instanceCount;
    /**
     * Static rolling number shared by all recorders. initState seeds it once from core.random(0,
     * 7), then raises it for each new instance and wraps it back to 1 at 10, so sessionNo stays
     * within 1..9.
     */
    static int sequenceCounter;
    /**
     * Cleared in releaseDevice; no shown code assigns it a format.
     */
    AudioFormat audioFormat;
    /**
     * True once openDevice succeeds, including the virtual open without a physical device.
     * runCycle reads the device only while this is true, unless openStatus selects the zero-frame
     * path.
     */
    boolean opened = false;
    /**
     * The platform recorder. Replaced several times inside openDevice while fallbacks are tried,
     * and set to null by closeLine after stop and release.
     */
    AudioRecord audioRecord = null;
    final java.util.List<android.media.audiofx.AudioEffect> effects = new java.util.ArrayList<>();   // the hardware effects, held while it records
    /**
     * Copied from sequenceCounter in initState.
     */
    int sessionNo = 0;
    boolean spareFlag = false;
    Mediaench mediaEncoder = null;
    CallLine endpoint = null;              // the endpoint the recorder currently records for
    /**
     * Up to five endpoints this recorder serves. assignEp fills the first slot that is empty or
     * already holds the endpoint, terminateForEp clears matching slots, and in audioMode 3 and
     * above receiveRtp offers each packet to every slot.
     */
    CallLine ep1 = null;
    CallLine ep2 = null;
    CallLine ep3 = null;
    CallLine ep4 = null;
    CallLine ep5 = null;
    boolean terminated = false;
    /**
     * Speex encoders are created lazily in encodeAudio, one per band: narrowband at 8000 Hz,
     * wideband at 16000 Hz and ultra-wideband at 32000 Hz.
     */
    SpeexEncoder speexNb = null;
    SpeexEncoder speexWb = null;
    SpeexEncoder speexSwb = null;
    /**
     * Created for alawEncoderMode 2 before the static ALawEncoder.encode call.
     */
    ALawEncoder pcmConverter = null;
    /**
     * Opus encoders are created lazily per band in encodeAudio; closeRecorder closes each one and
     * clears core.opusInUse.
     */
    OpusCodec narrowOpus = null;
    OpusCodec opusWb = null;
    OpusCodec opusFb = null;
    OpusCodec opusSwb = null;
    /**
     * GSM is tried through gsmCodec first; fallbackCodec is created only when gsmCodec.init(true)
     * fails, and from then on it is used instead.
     */
    gsmnative gsmCodec = null;
    GsmEncoder fallbackCodec = null;
    g9main g9Codec = null;
    ExtCodec extCodec = null;
    /**
     * RTP payload type written into each header and used by encodeAudio to pick the codec.
     * changePayload accepts only 0..129; the conference path in processCapturedAudio may also
     * overwrite it directly.
     */
    public int payload = 0;
    /**
     * Copy of payload taken at the end of every successful openDevice.
     */
    public int lastPayload = 0;
    int spareCount = 0;
    int dtmfStage = 0;
    String rfc2833Queue = "";          // dtmf digits to send as rfc2833 events
    String inbandDtmfQueue = "";       // dtmf digits to send as inband tones
    /**
     * Sine generator for the inband digit now being played; created on the first chunk of a digit
     * and dropped after 195 ms of that digit.
     */
    DtmfTone dtmfTone = null;
    /**
     * Deadline of a pause requested by a space in either DTMF queue. While it lies in the future,
     * no digit is produced and sendRtp keeps advancing the timestamp.
     */
    long dtmfWaitUntil = 0L;
    /**
     * Set to 1.0 and not read by the shown code; the gain applied per chunk comes from gainFactor.
     */
    float volumeScale = 1.0F;
    /**
     * Rate the next open uses and the rate every codec branch checks against; openedSampleRate is
     * what the device was last actually opened with.
     */
    float sampleRate = 8000.0F;
    float openedSampleRate = 8000.0F;
    /**
     * Starts as core.widebandSupported. It is cleared when a rate above 9000 Hz fails to open or
     * keeps reading zero bytes, after which wideband payloads fall back to their narrowband
     * variants.
     */
    boolean widebandAllowed = true;
    /**
     * While true, runCycle waits instead of reading; assignEp clears it when it switches to an
     * endpoint in state 12..14.
     */
    boolean suppressed = false;
    PhoneCore core = null;
    /**
     * Internal codec id for the current payload, from core.codecForPayload. The Opus encoders are
     * initialised with -109 (narrow), -1011, -1012 and -1013, the same ids openDevice maps down to
     * -109 when wideband is off. Starts at -101.
     */
    int codecId = -101;
    int frameCount = 1;                // frames put into one packet
    int frameSize = 320;               // pcm bytes in one frame
    int minFrameBytes = 1;             // the encoded byte count must be at least this
    int minPcmBytes = 80;              // smaller pcm chunks are cached
    /**
     * RTP timestamp increment sendRtp adds per packet, also the unit of RFC 2833 event durations.
     * openDevice and changePayload recompute it; the initial 240 equals 30 ms at 8 kHz.
     */
    int bitsPerPacket = 240;
    /**
     * Wall-clock milliseconds per packet. runCycle paces zero frames with it, and logPacketStats
     * and checkReadInterval compare measured read intervals against it.
     */
    int packetIntervalMs = 20;
    /**
     * Sequence number written into payloads when core.debugPayload is on.
     */
    int logSeq = 0;
    /**
     * Cleared the first time openDevice catches an exception while creating or starting the
     * recorder.
     */
    boolean noOpenErrorYet = true;
    /**
     * Makes encodeAudio log the payload of its first packet only.
     */
    boolean firstPayloadLog = true;
    /**
     * A PCM chunk shorter than minPcmBytes is parked in cachedBuffer and counted here; the next
     * chunk gets these bytes appended after its own data.
     */
    int cachedBytesCount = 0;
    byte[] cachedBuffer = null;
    /**
     * Time the last hold-silence packet went out; processCapturedAudio and sendRtp send one only
     * after silenceSendInterval has passed since this.
     */
    long lastCheck = 0L;
    /**
     * Time of the last paced zero frame let through while openStatus is 1.
     */
    long lastRetryTime = 0L;
    long createTime = 0L;
    /**
     * Taken from the endpoint in the constructor; openDevice and openWithRetries call resetState
     * on it after repeated failures, so a null monitor fails those paths.
     */
    MediaMonitor monitor = null;
    /**
     * Set by every changePayload call with a value in 0..129, even when the payload does not
     * change.
     */
    boolean payloadSet = false;
    /**
     * Reads since the last open. Only chunks after the 20th may be dropped as silence, and the
     * first five reads are always logged.
     */
    int readCount = 0;
    boolean runFinished = false;
    /**
     * Gain for the current chunk. processCapturedAudio resets it from core.volumeIn on every
     * chunk, so the echo multipliers apply once per chunk and never compound.
     */
    float gainFactor = 1.0F;
    /**
     * True while the microphone gain is being lowered because only the remote side is speaking.
     */
    boolean aecSuppressing = false;
    boolean firstDtmfSent = true;
    /**
     * 10000-byte scratch buffer for resampled audio dumps.
     */
    byte[] vadBuffer = null;
    /**
     * Copy of instanceCount taken in initState.
     */
    int instanceNo = 0;
    TimeoutTimer vadDetector = null;
    /**
     * packetsRead and readTimeSum feed logPacketStats; readTimeSum holds the time of the first
     * counted read until logPacketStats turns it into an elapsed time.
     */
    long packetsRead = 0L;
    long readTimeSum = 0L;
    /**
     * intervalPackets and frameTimeStart feed checkReadInterval the same way and are reset after
     * each of its two checks.
     */
    long intervalPackets = 0L;
    long frameTimeStart = 0L;
    public long openTime = 0L;         // set while a close is in progress
    /**
     * Set after the one reopen caused by a run of zero-byte reads, so that this reopen happens
     * only once per recorder.
     */
    boolean zeroReopened = false;
    /**
     * Asks processCapturedAudio to reopen the device on its next chunk; changePayload sets it when
     * the new payload needs another sample rate.
     */
    boolean needReopen = false;
    /**
     * Counts reopenRecorder calls; from the 20th call on, reopening is refused.
     */
    int reopenCount = 0;
    /**
     * True while an open or reopen is running; changePayload does not request a reopen or change
     * framing while it is set.
     */
    boolean reopening = false;
    /**
     * Device label; getOpenedDeviceName fills it from core.recDeviceName when empty and returns it
     * only when building the normal label fails.
     */
    String deviceName = "";
    String audioSourceName = "";
    /**
     * Result of the last synchronous or deferred open. terminateForEp closes the recorder outright
     * when it is true.
     */
    boolean openFailed = false;
    int openState = 0;                 // 0: none, 1: open requested, 2: opening, 3: opened, 4: failed
    long openStartTime = 0L;
    /**
     * Parameters saved by openRecorderEx for a deferred open and passed unchanged by runCycle to
     * openWithRetries: openMode becomes the trycount, openFlag2 dontSetFreq, openMinRetries the
     * audiotrick log tag and openMaxRetries the attempt limit.
     */
    CallLine openEp = null;
    boolean openCheckOnly = false;
    int openMode = 0;
    boolean openFlag2 = false;
    int openMinRetries = 999;
    int openMaxRetries = 999;
    boolean started = false;
    /**
     * Set by terminateForEp while it runs. runCycle spins in 1 ms sleeps while it is less than 60
     * s old, and terminateForEp resets it to 0 when done.
     */
    long closeTime = 0L;
    /**
     * 0 before the first read-interval check, 1 before the second, 2 afterwards, when no further
     * checks run.
     */
    int intervalCheckStage = 0;
    /**
     * 0 while the real device is used. openWithRetries sets it to core.sendIfOpenFail after a
     * failed open, and openDevice sets 3 when no physical recorder is used. A value above 2, or a
     * positive value while not opened, makes runCycle send paced zero frames instead of reading; 3
     * or more also turns off speech detection and AEC.
     */
    int openStatus = 0;
    /**
     * Time of the last read that returned data; runCycle uses it to tell a long silence at a high
     * sample rate from a slow start.
     */
    long lastReadTime = 0L;
    /**
     * Consecutive reads that returned no data; drives the backoff sleeps and the narrowband
     * reopens in runCycle.
     */
    int zeroReads = 0;
    int zeroReadLog = 0;
    /**
     * Becomes 3 once core.markAudioActive has been called, so that call happens once per recorder.
     */
    int highLoadMark = 0;
    /**
     * Bytes already collected in readBuffer by partial reads; the next read asks only for bufSize
     * minus this.
     */
    int bufOffset = 0;
    /**
     * 1 makes the next packet carry the RTP marker bit; openDevice and the first packet of each
     * RFC 2833 digit set it, and sendRtp clears it after writing one header.
     */
    int markerBit = 0;
    int stage = 0;                     // helps locate problems
    long startTs = 0L;
    long sentPackets = 0L;
    /**
     * bufSize is the PCM bytes wanted per packet (frameCount * frameSize), allocSize the length of
     * the three work buffers, and lastRead the size of the last read, which also times inband
     * DTMF.
     */
    int bufSize = 640;
    int allocSize = 640;
    int lastRead = 640;
    /**
     * readBuffer receives PCM and is also the buffer processCapturedAudio edits in place when
     * called directly; encodeBuffer holds codec output and sendBuffer the finished RTP packet.
     */
    byte[] readBuffer = null;
    byte[] encodeBuffer = null;
    byte[] sendBuffer = null;
    /**
     * Start of zero-frame pacing; sleepCount is the number of zero frames let through since then.
     */
    long timerStart = 0L;
    long sleepCount = 0L;
    long ioReadCount = 0L;
    long ioReadTime = 0L;
    long ioStart = 0L;
    long ioDuration = 0L;
    boolean spareFlag2 = true;
    int lastReadCount = 0;
    int spareCount2 = 0;
    boolean silenceMode = false;
    /**
     * Core count, read once from core.cpuCores the first time queueForPreprocess needs it.
     */
    int cpuCountCache = -1;
    /**
     * -1 until queueSend first decides whether sending goes through a queue, then 0 for direct
     * sends or 1 for sendQueue3.
     */
    int useSendQueue = -1;
    /**
     * Lets each kind of wait message be logged once per recorder.
     */
    boolean waitLogOnce = true;
    boolean cacheLogOnce = true;
    /**
     * Error budget used by shouldRetry; each sent packet lowers it by 2.
     */
    int errorCount = 0;
    int checkpoint = 0;                // helps locate problems
    /**
     * Bytes taken from the device or play-to-remote source in the current cycle; also used by
     * runCycle's idle test to see whether playback data remains.
     */
    int readBytes = 0;
    /**
     * Start of the current silence run while silence suppression is on; 0 when not in one.
     */
    long silenceStart = 0L;
    int sendOffset = 0;
    /**
     * Fields of the first RTP header word; sendRtp packs them in order. With csrc count 0 the
     * header is always 12 bytes, which receiveRtp relies on.
     */
    int rtpVersion = 2;
    int rtpPadding = 0;
    int rtpExtension = 0;
    int rtpCsrcCount = 0;
    int rtpHeader = 0;
    /**
     * 4-byte scratch arrays for the header word, timestamp and SSRC before they are copied into
     * sendBuffer.
     */
    byte[] headerWord = new byte[4];
    byte[] headerTimestamp = new byte[4];
    byte[] headerSsrc = new byte[4];
    AudioQueue sendQueue1 = null;   // queue for preprocessing
    AudioQueue sendQueue2 = null;   // queue for encoding
    AudioQueue sendQueue3 = null;   // queue for sending
    /**
     * Counts 16-bit sequence wraps seen by receiveRtp so the SRTP packet index keeps growing past
     * 65535; lastRtpSeq is the previous sequence number seen there.
     */
    long rtpSeqWraps = 0L;
    long lastRtpSeq = 0L;

    /**
     * Takes core from the endpoint before assignEp, because assignEp logs and calls changePayload,
     * both of which need core. The monitor comes from whichever endpoint assignEp kept. Since
     * initState runs last, the payload it sets from core.defaultPayload, or core.forcedPayload
     * when that is not -1, is the one in effect after construction.
     */
    public AudioRecorder(CallLine ep) {
        this.core = ep.core;

        assignEp(ep);
        CallLine current = this.endpoint;
        if (current != null) {
            this.monitor = current.monitor;
        }

        initState();
    }


    /**
     * Encodes one packet of PCM with a JSpeex encoder and returns the number of bytes written to
     * outbuf, or 0 after an exception, which is logged with the step reached. With two or more
     * frames per packet and more than one frame of input, each frameSize slice is fed in turn and
     * the output is collected once: frameSize 320 with len 640 gives two processData calls and one
     * getProcessedData.
     */
    private int encodeSpeex(SpeexEncoder codec, byte[] raw, int len, byte[] outbuf) {
        int pos = 2;

        try {
            if (this.frameCount >= 2 && len > this.frameSize) {
                int offset = 0;
                while (offset < len) {
                    pos = 6;
                    codec.processData(raw, offset, this.frameSize);
                    offset += this.frameSize;
                }

                pos = 8;
                return codec.getProcessedData(outbuf, 0);
            }

            codec.processData(raw, 0, len);
            pos = 3;
            return codec.getProcessedData(outbuf, 0);
        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.SpeexEncode (" + PhoneCore.intToStr(pos) + ")", ex);
        }

        return 0;
    }


    /**
     * Drops messages whose level is above core.logLevel, except levels 0 and 1, which always pass.
     * Levels below 2 are written bare while logLevel is 5 or lower; everything else gets the
     * instance number appended, e.g. level 5 at logLevel 6 ends in "[audiorecorder 3]".
     */
    private void logRecorder(int level, String msg) {
        PhoneCore core = this.core;
        if (core == null)
            return;

        if (level > 1 && level > core.logLevel)
            return;

        if (level < 2 && this.core.logLevel <= 5)
            this.core.log(level, msg, false);
        else
            this.core.log(level, msg + " [audiorecorder " + PhoneCore.intToStr(this.instanceNo) + "]", false);
    }


    /**
     * Stops and releases the device and drops the endpoint's speech detector and AEC. openTime
     * marks a release in progress: a second call within 4000 ms of the first returns at once, and
     * runCycle does not read during that window. The release itself is handed to an
     * AsyncTaskThread (taskType 16) and waited on; without an AudioRecord, closeLine runs
     * directly. openTime is cleared at the end in every case, including after an exception.
     */
    private void releaseDevice(boolean ringing) {
        try {
            if (this.openTime != 0L && PhoneCore.now() - this.openTime < 4000L)
                return;

            this.openTime = PhoneCore.now();
            this.opened = false;

            // With core.closeMode above 2, the ringing flag is never passed on.
            if (ringing && core.closeMode > 2) {
                ringing = false;
            }

            boolean closed;
            // closed only decides whether the final "closeline finished" event is logged.
            if (audioRecord != null) {
                AsyncTaskThread at = new AsyncTaskThread(this.core);
                at.taskType = 16;
                at.recorder = this;
                at.ringing = ringing;
                at.start();
                at.waitForDone();

                closed = true;
            } else {
                closeLine();
                closed = false;
            }

            // The endpoint's detector and AEC were built for the old device and rate; openDevice
            // and processCapturedAudio create new ones on demand.
            if (this.endpoint != null && this.endpoint.speechDetector != null) {
                this.endpoint.speechDetector = null;
                closed = true;
            }
            if (this.endpoint != null && this.endpoint.aec != null) {
                try {
                    this.endpoint.aec.close();
                } catch (Throwable ignored) {
                }
                this.endpoint.aec = null;
                closed = true;
            }

            this.audioFormat = null;
            this.opened = false;

            if (closed) {
                this.logRecorder(5, "EVENT,audiorecorder closeline finished");
            }

        } catch (Throwable ex) {
            this.core.logError(2, "audiorecorder.CloseLine", ex);
        }

        openTime = 0L;
    }


    /**
     * Opens and starts the platform recorder; synchronized, so concurrent opens and reopens run
     * one at a time. Returns true when recording runs, or when no physical device is used.
     * trycount selects the fallback strategy (buffer size, audio source, audio-mode toggles and a
     * last resort that forces 8000 Hz), dontSetFreq keeps the current sampleRate instead of
     * matching it to the payload, and checkOnly makes failures quieter and avoids disabling
     * wideband. Frame sizes and the RTP timestamp step are recomputed here.
     */
    @SuppressLint("NewApi")
    private boolean openDevice(CallLine currentEp, boolean checkOnly, int trycount, boolean dontSetFreq, int audiotrick) {
        synchronized (this) {
            checkpoint = 0;

            try {
                int source = 1;
                checkpoint = 1;
                this.needReopen = false;
                core.reopenRequest = false;

                reopening = true;

                // Switching endpoints first adopts the new endpoint's payload, so the rate and
                // framing below follow it.
                if (currentEp != null && this.endpoint != currentEp) {
                    logRecorder(5, "EVENT,set audio recording2 as ep " + currentEp.name);
                    this.endpoint = currentEp;
                    changePayload(this.endpoint.getPayload(true));
                }

                // An endpoint in state 15 or above is logged as terminated; opening for it, or
                // during shutdown, is abandoned.
                if ((this.endpoint != null && this.endpoint.state >= 15) || this.core.shuttingDown) {
                    logRecorder(5, "EVENT,ep terminated while opening");
                    return false;
                }

                this.logRecorder(3, "EVENT,open audio recorder try " + PhoneCore.intToStr(trycount) + " from " + PhoneCore.intToStr(audiotrick));

                this.core.recIntervalInfo = "";
                float newSampleRate = -2.0F;

                // Chooses the sample rate the payload needs. Each case matches the configured
                // payload type and a fixed number (111, 105, 106, 112, 113) and applies only when
                // the rate is outside a ±1000 Hz window: 16000 is left alone, 8000 becomes 16000
                // for wideband Opus. Full-band Opus only needs a rate of at least 47000.
                if (!dontSetFreq) {
                    if ((payload == core.payloadOpusWb || payload == 111) && core.opusWbEnabled > 0 && (sampleRate < 15000.0F || sampleRate > 17000.0F)) {
                        logRecorder(4, "EVENT,audio recorder set sample rate to 16002 before open");
                        newSampleRate = 16000.0F;
                    } else if ((payload == core.payloadSpeexWb || payload == 105) && core.speexWbEnabled > 0 && (sampleRate < 15000.0F || sampleRate > 17000.0F)) {
                        logRecorder(4, "EVENT,audio recorder set sample rate to 16000 before open");
                        newSampleRate = 16000.0F;
                    } else if ((payload == core.payloadSpeexUwb || payload == 106) && core.speexUwbEnabled > 0 && (sampleRate < 31000.0F || sampleRate > 33000.0F)) {
                        logRecorder(4, "EVENT,audio recorder set sample rate to 32000 before open");
                        newSampleRate = 32000.0F;
                    } else if ((payload == core.payloadOpusFb || payload == 112) && core.opusFbEnabled > 0 && sampleRate < 47000.0F) {
                        logRecorder(4, "EVENT,audio recorder set sample rate to 48000 before open");
                        newSampleRate = 48000.0F;
                    } else if ((payload == core.payloadOpusSwb || payload == 113) && core.opusSwbEnabled > 0 && (sampleRate < 23000.0F || sampleRate > 25000.0F)) {
                        logRecorder(4, "EVENT,audio recorder set sample rate to 24000 before open");
                        newSampleRate = 24000.0F;
                    }

                    // A capability check with wideband disallowed always asks for 8000 Hz.
                    if (!widebandAllowed && checkOnly) {
                        logRecorder(4, "WARNING,high sample rate not supported. set sample rate back to 8000");
                        newSampleRate = 8000.0F;
                    }
                }

                readCount = 0;

                // Rate this open would use; -2 means no change was chosen.
                float wouldBeSampleRate = newSampleRate < 0.0F ? sampleRate : newSampleRate;

                // In audioMode 3 and above an already open device is reused. It is reopened only
                // when recorderReuse is 2 or more and PhoneCore.ratesEqual reports the rates
                // differ, e.g. open at 8000 Hz while 16000 Hz is wanted.
                if ((core.audioMode == 3 || core.audioMode > 3) && opened) {
                    if (core.recorderReuse < 2 || PhoneCore.ratesEqual(openedSampleRate, wouldBeSampleRate)) {
                        logRecorder(3, "EVENT,open audio recorder already opened");
                        return true;
                    }
                    logRecorder(3, "EVENT,reopen audio recorder with different samplerate. old: " + PhoneCore.floatToStr(openedSampleRate) + " new: " + PhoneCore.floatToStr(wouldBeSampleRate));
                } else {
                    logRecorder(4, "EVENT,open new audio instance " + PhoneCore.intToStr(core.audioMode));
                }

                if (newSampleRate > 0.0F) {
                    this.sampleRate = newSampleRate;
                }

                // recorderRetried tells the core that the first two attempts (0 and 1) did not
                // succeed.
                if (trycount > 1)
                    core.recorderRetried = true;

                if (trycount > 0)
                    this.core.audioTrickState = 7;

                lastReadTime = PhoneCore.now();
                zeroReads = 0;

                // Without wideband, a normal open maps the wide ids down: -104 and -105 become
                // -101, the three wide Opus ids become -109, the narrow Opus id encodeAudio uses.
                codecId = core.codecForPayload(payload, true);
                if (!widebandAllowed && !checkOnly) {
                    if (this.codecId == -104 || this.codecId == -105)
                        this.codecId = -101;
                    else if (this.codecId == -1011 || this.codecId == -1013 || this.codecId == -1012) {
                        this.codecId = -109;
                    }
                }

                // Bytes cached for the previous framing would not fit the new frame size, so they
                // are discarded.
                cachedBytesCount = 0;
                cachedBuffer = null;

                // Reuses the packet size of the last recording when it was made with the same
                // codec and is a multiple of 160 bytes. Example: lastRecBytes 960 with frameSize
                // 320 gives 3 frames. A size that does not divide evenly, or gives more than 6
                // frames, falls back to the codec's default frame count.
                if (core.lastRecSizeEnabled > 0 && core.lastRecBytes > 0 && core.codecForPayload(core.lastRecPayload, false) == codecId && core.lastRecBytes % 160 == 0) {
                    logRecorder(5, "EVENT,audio recorder set frame size after last rec " + PhoneCore.intToStr(core.lastRecBytes) + " " + PhoneCore.intToStr(core.lastRecPayload));
                    frameCount = 0;
                    frameSize = core.frameBytes(codecId);

                    if (core.lastRecBytes % frameSize == 0) {
                        frameCount = core.lastRecBytes / frameSize;
                    }

                    if (frameCount <= 0 || frameCount > 6) {
                        frameCount = core.framesPerPacket(codecId);
                    }
                } else {
                    frameSize = core.frameBytes(codecId);
                    frameCount = core.framesPerPacket(codecId);
                }
                // minFrameBytes is the smallest encoder output worth sending; minPcmBytes the
                // smallest PCM chunk processed without caching.
                minFrameBytes = PhoneCore.minPayloadBytes(codecId);
                minPcmBytes = core.minPcmBytes(codecId);
                // packetIntervalMs is the wall time per packet. bitsPerPacket is the RTP timestamp
                // step at the codec's RTP clock; at 8 kHz 2 frames with frameDurationMs 10 give 160,
                // Opus runs at 48 units per millisecond.
                packetIntervalMs = frameCount * core.frameIntervalMs(codecId);
                bitsPerPacket = frameCount * PhoneCore.rtpClock(codecId) / 1000 * core.frameDurationMs(codecId);

                // A configured packet time of 10 ms or more overrides the timestamp step (30 ms
                // gives 240 at 8 kHz) and the frame count. This applies only to codec ids above -109. A
                // frame count outside 1..6 falls back to the codec default, then to 2.
                if (core.packetTimeMs >= 10 && codecId > -109) {
                    // Example: packetTimeMs 40 at an 8000 Hz clock gives a step of 320 and, with
                    // 20 ms frames, 2 frames per packet.
                    bitsPerPacket = core.packetTimeMs * PhoneCore.rtpClock(codecId) / 1000;
                    frameCount = core.packetTimeMs / core.frameDurationMs(codecId);

                    if (frameCount <= 0 || frameCount > 6) {
                        frameCount = core.framesPerPacket(codecId);

                        if (frameCount <= 0 || frameCount > 6) {
                            frameCount = 2;
                        }
                    }
                }

                // The partial-read offset is reset because the buffer size may change, and the
                // marker bit is armed so the first packet after the open carries it.
                bufOffset = 0;
                markerBit = 1;
                // Restarts the zero-frame pacing clock so frames are counted from this open.
                timerStart = PhoneCore.now();
                sleepCount = 0L;
                checkpoint = 2;
                checkpoint = 3;

                String status = "";

                if (core.recDeviceName == null)
                    core.recDeviceName = "";

                if (endpoint != null)
                    status = " payload: " + PhoneCore.intToStr(endpoint.getPayload(true)) + " codec:  " + core.codecName(core.codecForPayload(endpoint.getPayload(true), false), 0) + " starting with rtp cseq " + PhoneCore.intToStr(endpoint.startSeq);

                if (core.recDeviceName.length() > 0) {
                    this.deviceName = core.recDeviceName;
                }
                logRecorder(3, "EVENT,open audio recorder instance: " + PhoneCore.intToStr(core.recorderCount) + " device: " + core.recDeviceName + " samplerate: " + PhoneCore.floatToStr(this.sampleRate) + " timing: " + PhoneCore.longToStr(bitsPerPacket * 1000L / PhoneCore.rtpClock(codecId)) + " (" + core.frameDurationMs(codecId) + ") frames: " + PhoneCore.intToStr(this.frameCount) + " (" + PhoneCore.intToStr(core.framesPerPacket(codecId)) + ") pcmbuff: " + PhoneCore.intToStr(this.frameCount * this.frameSize) + " (" + PhoneCore.intToStr(this.frameSize) + ") min: " + PhoneCore.intToStr(minPcmBytes) + " " + status);

                // Any device still held is released before a new one is created; tries above 1
                // pass ringing=true.
                releaseAfterTry(trycount);

                checkpoint = 501;
                logRecorder(5, "EVENT,audiorec open 100...");

                // Recorded before creation because the fallbacks below may still change
                // sampleRate.
                this.openedSampleRate = this.sampleRate;

                AudioManager audioManager = (AudioManager) core.getService("audio");

                // One-time headset probe: a wired headset sets headsetCheck to 0, otherwise to 2.
                // Only isWiredHeadsetOn is consulted, on API level 5 or later.
                if (!core.headsetChecked && core.headsetCheck == 1) {
                    checkpoint = 502;
                    this.logRecorder(6, "EVENT, check devisheadset");

                    if (this.core.recDeviceName == null)
                        this.core.recDeviceName = "";

                    int result;
                    if (core.sdkLevel >= 5 && audioManager.isWiredHeadsetOn()) {
                        this.logRecorder(5, "EVENT,audiotrick headset is on on rec");
                        core.audioTrickState = 8;
                        result = 1;
                    } else {
                        result = 0;
                    }

                    if (result == 2) {
                        this.logRecorder(6, "EVENT, check firstheadset");
                        result = core.checkHeadset();
                    }

                    if (result == 1) {
                        core.headsetCheck = 0;
                    } else {
                        core.headsetCheck = 2;
                    }
                }

                // One-time AEC decision, skipped entirely once core.aecFailed is set: a wired
                // headset sets aecMode 0, otherwise 2. With aecLevelMode 1 an unset level becomes
                // 1 below 4000 MHz of CPU and 2 otherwise, or 0 when AEC ends up off.
                if (!core.headsetChecked && core.aecMode == 1) {
                    checkpoint = 503;
                    if (core.aecFailed) {
                        core.aecMode = 0;
                        core.aecLevel = 0;
                    } else {
                        checkpoint = 504;

                        this.logRecorder(6, "EVENT, check devisheadset2");

                        if (this.core.recDeviceName == null)
                            this.core.recDeviceName = "";

                        int result;
                        if (core.sdkLevel >= 5 && audioManager.isWiredHeadsetOn()) {
                            this.logRecorder(5, "EVENT,audiotrick headset is on on rec");
                            core.audioTrickState = 9;
                            result = 1;
                        } else {
                            result = 0;
                        }

                        if (result == 2) {
                            this.logRecorder(6, "EVENT, check firstheadset2");
                            result = core.checkHeadset();
                        }

                        if (result == 1) {
                            core.aecMode = 0;
                        } else {
                            core.aecMode = 2;
                        }

                        if (core.aecLevelMode == 0) {
                            core.aecLevel = 0;
                        } else if (core.aecLevelMode == 1) {
                            if (core.aecMode != 0 || core.aecLevel == 2) {
                                if (core.aecLevel <= 0) {
                                    if (core.cpuMhz(true) < 4000)
                                        core.aecLevel = 1;
                                    else
                                        core.aecLevel = 2;
                                }
                            } else {
                                core.aecLevel = 0;
                            }
                        }
                    }
                }

                // Both one-time blocks above are skipped by later opens while this stays true.
                core.headsetChecked = true;

                checkpoint = 505;
                // The level is recomputed on every open from aecMode and CPU speed, overriding the
                // block above: aecMode 2 on a 3000 MHz device gives level 1.
                if (core.aecMode <= 0) {
                    core.aecLevel = 0;
                } else if (core.cpuMhz(true) < 4000) {
                    core.aecLevel = 1;
                } else {
                    core.aecLevel = 2;
                }

                // noiseReduction 3 means derive it from AEC: level 1 or mode 1 gives 1, level 2
                // gives 2, no AEC gives 0. Example: aecMode 2 with aecLevel 2 gives 2.
                if (core.noiseReduction == 3) {
                    if (core.aecMode > 0 || core.aecLevel > 0) {
                        if (core.aecLevel == 1 || core.aecMode == 1)
                            core.noiseReduction = 1;
                        else if (core.aecLevel == 2)
                            core.noiseReduction = 2;
                        else
                            core.noiseReduction = 0;
                    } else {
                        core.noiseReduction = 0;
                    }
                }

                // Virtual open: openStatus 3 makes runCycle produce paced zero frames instead of
                // reading a device.
                if (!core.usePhysicalRecorder) {
                    logRecorder(3, "EVENT, not using audio physical recorder device");
                    checkpoint = 506;
                    this.openStatus = 3;
                    this.opened = true;
                    this.lastPayload = payload;
                    return true;
                }

                checkpoint = 507;
                try {
                    // Parameter strings asking the audio stack for suppression, gain control and
                    // echo cancellation while a wired headset is on; any failure is ignored.
                    if (core.sdkLevel >= 5 && audioManager.isWiredHeadsetOn()) {
                        checkpoint = 508;
                        audioManager.setParameters("noise_suppression=on");
                        audioManager.setParameters("auto_gain=on");
                        audioManager.setParameters("echo_cancellation=on");
                        audioManager.setParameters("echo_cancel=on");
                        audioManager.setParameters("aec=on");
                        audioManager.setParameters("agc=on");
                    }
                } catch (Throwable ignored) {
                }

                int channels1;
                // 16 is AudioFormat.CHANNEL_IN_MONO; 2 is the older mono constant, used on API
                // levels below 5 and from try 4 on.
                if (this.core.sdkLevel >= 5 && trycount < 4) {
                    channels1 = 16;
                } else {
                    channels1 = 2;
                }

                checkpoint = 509;
                // Encoding 2 is 16-bit PCM. A negative result (an error code) or one above 32000
                // bytes is replaced by 320.
                int minFrameSize = AudioRecord.getMinBufferSize((int) this.sampleRate, channels1, 2);

                checkpoint = 510;
                if (minFrameSize <= 0) {
                    String errmsg = "WARNING,audiorecorder min buffsize ret " + PhoneCore.intToStr(minFrameSize);
                    logRecorder(3, errmsg);
                    minFrameSize = 320;
                } else if (minFrameSize <= 32000) {
                    logRecorder(5, "EVENT,audiorecorder min buffsize ret " + PhoneCore.intToStr(minFrameSize));
                } else {
                    String errmsg = "WARNING,audiorecorder min buffsize ret " + PhoneCore.intToStr(minFrameSize);
                    logRecorder(3, errmsg);
                    minFrameSize = 320;
                }

                // Example: 2 frames of 320 bytes with bufferMultiplier 4 give 2560; if the minimum
                // were 3840, 7680 is used instead. Try 2 then uses 4 × minimum, try 3 doubles, try
                // 4 halves and try 5 uses 2 × minimum, and nothing goes below the minimum.
                int minbuffsize = frameCount * frameSize * core.bufferMultiplier;
                if (minbuffsize < minFrameSize) {
                    minbuffsize = minFrameSize * 2;
                }

                if (trycount == 2) {
                    minbuffsize = 4 * minFrameSize;
                } else if (trycount == 3) {
                    minbuffsize = minbuffsize * 2;
                } else if (trycount == 4) {
                    minbuffsize = minbuffsize / 2;
                } else if (trycount == 5) {
                    minbuffsize = minFrameSize * 2;
                }

                checkpoint = 511;
                if (minbuffsize < minFrameSize) {
                    minbuffsize = minFrameSize;
                }

                try {
                    // A mute left over from earlier would otherwise produce silent reads.
                    audioManager.setMicrophoneMute(false);
                } catch (Throwable ex) {
                    this.core.log(2, "audiorecorder.setMicrophoneMuteOff", ex);
                }

                boolean recording = false;
                try {
                    checkpoint = 512;

                    // core.audioRecorder picks the source strategy; try 1 swaps strategies 0 and 1
                    // to test the alternative.
                    int trickmode = core.audioRecorder;

                    if (trycount == 1) {
                        logRecorder(5, "EVENT,audiotrickrec trycount");
                        if (trickmode == 0)
                            trickmode = 1;
                        else if (trickmode == 1)
                            trickmode = 0;
                    }

                    // audio sources: 0 default, 1 mic, 2 uplink, 3 downlink, 4 voice call, 5 camcorder, 7 voice communication
                    checkpoint = 513;
                    // Strategy 6 uses VOICE_COMMUNICATION from API 11 and otherwise falls into
                    // DEFAULT. Strategy 2 sets only the name, so the source keeps its starting
                    // value 1 (MIC); unknown strategies also use MIC.
                    switch (trickmode) {
                        case 6:
                            if (core.sdkLevel >= 11) {
                                audioSourceName = "VOICE_COMMUNICATION";
                                source = 7;
                                break;
                            }
                            // falls through
                        case 0:
                            audioSourceName = "DEFAULT";
                            source = 0;
                            break;

                        case 1:
                            // One device model below API 11 keeps MIC; otherwise
                            // VOICE_COMMUNICATION is used from API 10, or DEFAULT on older
                            // systems.
                            if (core.sdkLevel < 11 && Build.DEVICE.toUpperCase().startsWith("GT-I9100")) {
                                source = 1;
                                audioSourceName = "MIC";
                            } else if (core.sdkLevel >= 11) {
                                source = 7;
                                audioSourceName = "VOICE_COMMUNICATION";
                            } else if (core.sdkLevel >= 10) {
                                source = 7;
                                audioSourceName = "VOICE_COMMUNICATION_old";
                            } else {
                                source = 0;
                                audioSourceName = "DEFAULT";
                            }
                            break;

                        case 2:
                            audioSourceName = "MIC";
                            break;

                        case 3:
                            audioSourceName = "VOICE_CALL";
                            source = 4;
                            break;

                        case 4:
                            audioSourceName = "VOICE_DOWNLINK";
                            source = 3;
                            break;

                        case 5:
                            audioSourceName = "VOICE_UPLINK";
                            source = 2;
                            break;

                        default:
                            source = 1;
                            break;
                    }

                    // On the device family core.isSamsungDevice matches, the audio mode is
                    // switched to MODE_IN_CALL and back to MODE_NORMAL before creating the
                    // recorder, except on try 5.
                    if (core.isSamsungDevice() && trycount != 5) {
                        checkpoint = 514;
                        logRecorder(5, "EVENT,recorder samsung trick");
                        core.audioTrickState = 10;

                        audioManager.setMode(2);
                        audioManager.setMode(0);
                    }

                    checkpoint = 515;
                    // Retry numbers override the source: try 2 MIC, try 3 DEFAULT after toggling
                    // the mode, try 4 VOICE_UPLINK with MODE_IN_COMMUNICATION on API 11 or later,
                    // try 6 DEFAULT.
                    if (trycount == 2) {
                        audioSourceName = "MIC";
                        source = 1;
                    } else if (trycount == 3) {
                        audioSourceName = "DEFAULT";
                        audioManager.setMode(2);
                        audioManager.setMode(0);
                        source = 0;
                    } else if (trycount == 4) {
                        audioSourceName = "VOICE_UPLINK";
                        if (core.sdkLevel >= 11)
                            audioManager.setMode(3);
                        source = 2;
                    } else if (trycount == 6) {
                        audioSourceName = "DEFAULT";
                        source = 0;
                    }

                    checkpoint = 516;
                    logRecorder(5, "EVENT,audiorecorder opening with mode " + PhoneCore.intToStr(trickmode) + " " + PhoneCore.intToStr(audioManager.getMode()) + " buffer " + PhoneCore.intToStr(minFrameSize) + " " + PhoneCore.intToStr(minbuffsize) + " sample: " + PhoneCore.intToStr((int) this.sampleRate) + " source: " + PhoneCore.intToStr(source) + " " + audioSourceName + " channel: " + PhoneCore.intToStr(1));

                    checkpoint = 520;
                    audioRecord = new AudioRecord(source, (int) this.sampleRate, channels1, 2, minbuffsize);

                    checkpoint = 521;
                    int st = audioRecord.getState();

                    checkpoint = 522;
                    boolean initialized;
                    // State 1 is AudioRecord.STATE_INITIALIZED. Only tries 2 and 5 attempt
                    // recovery: first the other one of MIC and VOICE_COMMUNICATION, then try 5
                    // forces 8000 Hz and walks sources 0, 1, 7, 5 and 4, first with the computed
                    // buffer and then with the minimum buffer.
                    if (st != 1) {
                        logRecorder(4, "WARNING,recorder state is " + PhoneCore.intToStr(st));

                        checkpoint = 523;
                        if (trycount == 2 || trycount == 5) {
                            int channels2;
                            if (this.core.sdkLevel >= 5) {
                                channels2 = 16;
                            } else {
                                channels2 = 2;
                            }

                            core.audioProblem = true;
                            if (core.audioProblemCode <= 0)
                                core.audioProblemCode = 451;

                            if (audioRecord.getState() != 1) {
                                checkpoint = 524;
                                try {
                                    audioRecord.release();
                                } catch (Throwable ignored) {
                                }

                                if (source != 1) {
                                    source = 1;
                                } else {
                                    source = 7;
                                }

                                audioRecord = new AudioRecord(source, (int) this.sampleRate, channels2, 2, minbuffsize);
                            }

                            if (trycount == 5) {
                                this.sampleRate = 8000.0F;
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 525;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(0, (int) this.sampleRate, channels2, 2, minbuffsize);
                                    source = 0;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 526;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(1, (int) this.sampleRate, channels2, 2, minbuffsize);
                                    source = 1;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 527;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(7, (int) this.sampleRate, channels2, 2, minbuffsize);
                                    source = 7;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 528;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(5, (int) this.sampleRate, channels2, 2, minbuffsize);
                                    source = 5;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 529;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(4, (int) this.sampleRate, channels2, 2, minbuffsize);
                                    source = 4;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 530;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(0, (int) this.sampleRate, channels2, 2, minFrameSize);
                                    source = 0;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 531;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(1, (int) this.sampleRate, channels2, 2, minFrameSize);
                                    source = 1;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 532;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(7, (int) this.sampleRate, channels2, 2, minFrameSize);
                                    source = 7;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 533;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(5, (int) this.sampleRate, channels2, 2, minFrameSize);
                                    source = 5;
                                }
                                if (audioRecord.getState() != 1) {
                                    checkpoint = 534;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    audioRecord = new AudioRecord(4, (int) this.sampleRate, channels2, 2, minFrameSize);
                                    source = 4;
                                }
                            }

                            // checkpoint still holds the step that produced a working recorder, so
                            // the log shows which fallback succeeded.
                            if (audioRecord.getState() == 1) {
                                logRecorder(4, "EVENT,recorder state recovered with " + PhoneCore.intToStr(checkpoint));
                                checkpoint = 535;
                            }
                        }
                        initialized = audioRecord.getState() == 1;
                    } else {
                        initialized = true;
                    }

                    checkpoint = 540;
                    // Recording state 3 is RECORDSTATE_RECORDING. If start fails, the rate drops
                    // to 8000 Hz and the other one of MIC and VOICE_COMMUNICATION is tried, then
                    // DEFAULT, then MIC with the minimum buffer.
                    if (audioRecord != null && initialized) {
                        checkpoint = 541;
                        audioRecord.startRecording();

                        checkpoint = 542;
                        int state = audioRecord.getRecordingState();
                        checkpoint = 543;
                        if (state != 3) {
                            checkpoint = 544;
                            logRecorder(4, "WARNING,recorder start state is " + PhoneCore.intToStr(state));

                            try {
                                audioRecord.release();
                            } catch (Throwable ignored) {
                            }

                            core.audioProblem = true;
                            if (core.audioProblemCode <= 0)
                                core.audioProblemCode = 452;

                            this.sampleRate = 8000.0F;
                            int channels2;
                            if (this.core.sdkLevel >= 5) {
                                channels2 = 16;
                            } else {
                                channels2 = 2;
                            }

                            int retrySource = source != 1 ? 1 : 7;
                            audioRecord = new AudioRecord(retrySource, (int) this.sampleRate, channels2, 2, minbuffsize);
                            audioRecord.startRecording();
                            int retryState = audioRecord.getRecordingState();

                            if (retryState != 3) {
                                checkpoint = 545;
                                try {
                                    audioRecord.release();
                                } catch (Throwable ignored) {
                                }

                                this.sampleRate = 8000.0F;
                                audioRecord = new AudioRecord(0, (int) this.sampleRate, channels2, 2, minbuffsize);
                                audioRecord.startRecording();
                                retryState = audioRecord.getRecordingState();

                                if (retryState != 3) {
                                    checkpoint = 546;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }

                                    this.sampleRate = 8000.0F;
                                    audioRecord = new AudioRecord(1, (int) this.sampleRate, channels2, 2, minFrameSize);
                                    audioRecord.startRecording();
                                    retryState = audioRecord.getRecordingState();
                                }
                            }

                            if (retryState != 3) {
                                recording = false;
                            } else {
                                logRecorder(4, "EVENT,recorder start state recovered with " + PhoneCore.intToStr(checkpoint));
                                recording = true;
                            }
                        } else {
                            recording = true;
                        }
                    } else {
                        recording = false;
                    }

                    checkpoint = 550;
                } catch (Throwable ex) {
                    this.core.logError(2, "audiorecorder.OpendefaultX (" + PhoneCore.intToStr(checkpoint) + ")", ex);

                    if (this.noOpenErrorYet)
                        this.noOpenErrorYet = false;

                    recording = false;
                }

                // Failures are handled in order: a check-only open fails quietly; a failure above
                // 9000 Hz switches this recorder and the core to narrowband unless the endpoint
                // has terminated; any other failure sets audioProblemCode 55 when none is set.
                // Each path releases the device first.
                if (!recording && checkOnly) {
                    logRecorder(3, "ERROR,cannot open audio recorder device with high sample rate checkonly");
                    releaseAfterTry(trycount);
                    return false;
                }

                if (!recording && sampleRate > 9000.0F) {
                    if (this.endpoint == null || this.endpoint.state < 15) {
                        logRecorder(2, "ERROR,cannot open audio recorder device with high sample rate");
                        this.sampleRate = 8000.0F;
                        this.widebandAllowed = false;
                        this.core.widebandSupported = false;
                    }
                    releaseAfterTry(trycount);
                    return false;
                }

                if (!recording) {
                    this.core.audioProblem = true;
                    if (core.audioProblemCode <= 0)
                        core.audioProblemCode = 55;

                    String mes;
                    int level;

                    if (checkOnly) {
                        mes = "WARNING,cannot open audio recorder device checkonly";
                        level = 3;
                    } else {
                        mes = "ERROR,cannot open audio recorder device";
                        level = 2;
                    }

                    logRecorder(level, mes);

                    releaseAfterTry(trycount);
                    // After the third try fails, the monitor is reset and the thread pauses 150 ms
                    // before the caller tries again.
                    if (trycount == 3) {
                        monitor.resetState(214);
                        PhoneCore.sleepMs(150L);
                    }
                    return false;
                }

                // Hardware effects need API 16. Each one is enabled when its setting is above 1,
                // or above 0 while hwEffectMode is not 1. A created echo canceller sets aecNative to
                // 3.
                if (recording && core.sdkLevel >= 16 && (core.aecNative > 1 || core.aecNative > 0 && core.hwEffectMode != 1)) {
                    try {
                        if (core.sdkLevel >= 16 && AcousticEchoCanceler.isAvailable()) {
                            logRecorder(5, "EVENT,audiorec set hardware aec");
                            AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                            if (aec != null) {
                                core.aecNative = 3;
                                aec.setEnabled(true);
                                effects.add(aec);
                            }
                        }
                    } catch (Throwable ex) {
                        core.logError(2, "audiorecorder.sethardwareaec", ex);
                    }
                }

                // Noise suppression follows the same gating as the echo canceller, driven by
                // hwDenoise.
                if (recording && core.sdkLevel >= 16 && (core.hwDenoise > 1 || core.hwDenoise > 0 && core.hwEffectMode != 1)) {
                    try {
                        if (core.sdkLevel >= 16 && NoiseSuppressor.isAvailable()) {
                            logRecorder(5, "EVENT,audiorec set hardware denoise");
                            NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                            if (ns != null) {
                                ns.setEnabled(true);
                                effects.add(ns);
                            }
                        }
                    } catch (Throwable ex) {
                        core.logError(2, "audiorecorder.sethardwarenoisesupress", ex);
                    }
                }

                // Automatic gain control is gated by hwAecMode, with the same rule as the effects
                // above.
                if (recording && core.sdkLevel >= 16 && (core.hwAecMode > 1 || core.hwAecMode > 0 && core.hwEffectMode != 1)) {
                    try {
                        if (core.sdkLevel >= 16 && AutomaticGainControl.isAvailable()) {
                            logRecorder(5, "EVENT,audiorec set hardware agc");
                            AutomaticGainControl control = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                            if (control != null) {
                                control.setEnabled(true);
                                effects.add(control);
                            }
                        }
                    } catch (Throwable ex) {
                        core.logError(2, "audiorecorder.sethardwareagc", ex);
                    }
                }

                this.opened = true;

                checkpoint = 9;
                this.lastPayload = payload;

                logRecorder(3, "EVENT,audiorecorder opened successfully");

                return true;

            } catch (Throwable ex) {
                this.core.logError(1, "audiorecorder.Open (" + PhoneCore.intToStr(checkpoint) + ")", ex);
                // 56149 marks a failure outside the inner create-and-start block.
                checkpoint = 56149;
                releaseAfterTry(trycount);
                return false;
            }
        }
    }


    /**
     * Calls openDevice up to maxTries times and passes the loop index, not the trycount argument,
     * as trycount, so each attempt uses the next fallback; trycount is only logged. A terminated
     * endpoint or shutdown ends the loop and calls terminateForEp. A failed open still returns
     * true when core.sendIfOpenFail is positive (unless audioMode is 1 with more than one active
     * line): openStatus then takes that value and AEC pauses for an hour, so zero frames go out.
     */
    private boolean openWithRetries(CallLine epForOpen, boolean checkOnly, int trycount, boolean dontSetFreq, int audiotrick, int maxTries) {
        try {
            this.reopening = true;
            checkpoint = 13;
            this.logRecorder(5, "EVENT,check start media 4009 " + PhoneCore.intToStr(trycount));

            boolean ret = false;
            for (int attempt = 0; attempt < maxTries; attempt++) {
                checkpoint = 14;
                this.logRecorder(5, "EVENT,check start media 4010 " + PhoneCore.intToStr(attempt));

                if ((epForOpen == null || epForOpen.state < 15) && !this.core.shuttingDown) {
                    if (openDevice(epForOpen, checkOnly, attempt, dontSetFreq, audiotrick)) {
                        ret = true;
                        break;
                    }

                    // After the third failed attempt the monitor is reset and the thread pauses
                    // 150 ms before continuing.
                    if (attempt == 2) {
                        this.logRecorder(5, "EVENT,check start media 4011");
                        PhoneCore.sleepMs(150L);
                        this.monitor.resetState(63);
                    }
                } else {
                    break;
                }
            }

            checkpoint = 15;
            this.logRecorder(5, "EVENT,check start media 4012");

            this.reopening = false;
            if (epForOpen != null && epForOpen.state >= 15 || this.core.shuttingDown) {
                terminateForEp(epForOpen);
            } else if (ret) {
                checkpoint = 16;
                // A success clears any AEC pause left by an earlier failed open.
                core.aecPauseUntil = 0L;
                this.logRecorder(5, "EVENT,check start media 4013");
                return true;
            } else if (!(core.audioMode == 1 && core.lines.activeCount() > 1) && this.core.sendIfOpenFail > 0) {
                this.openStatus = this.core.sendIfOpenFail;

                core.aecPauseUntil = PhoneCore.now() + 3600000L;
                this.logRecorder(5, "EVENT,check start media 4014");
                return true;
            }
        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.OpenInnerEx (" + PhoneCore.intToStr(checkpoint) + ")", ex);
        }

        this.reopening = false;
        return false;
    }


    /**
     * Counts an error and decides whether the caller's loop may continue. Repeated float-buffer
     * conversion errors (3rd on) or more than 4 errors of any kind turn wideband off for the core.
     * True while errorCount is 6 or less, except during the 500 ms after core.restartTime; false
     * after that or from the 7th error, and true if this method itself throws. sendRtp lowers
     * errorCount by 2 per sent packet, so only errors close together exhaust the budget.
     */
    private boolean shouldRetry(Throwable ex, String msg) {
        try {
            errorCount++;

            String message = ex.getMessage();
            String exmsg = message == null ? "" : message;

            if (errorCount > 2 && exmsg.indexOf("nsufficient float buffer to convert the sampl") >= 0) {
                core.widebandSupported = false;
            }

            if (errorCount > 4)
                core.widebandSupported = false;

            // Errors within 500 ms of a core restart are logged as plain events.
            if (this.core.restartTime != 0L && PhoneCore.now() - this.core.restartTime < 500L && ex.getMessage() != null)
                logRecorder(4, "EVENT, on audiorecorder.innerrunxa (" + PhoneCore.intToStr(checkpoint) + " " + PhoneCore.intToStr(stage) + ") " + msg + " " + ex.getMessage());
            else
                this.core.logError(2, "audiorecorder.innerrunxb (" + PhoneCore.intToStr(checkpoint) + " " + PhoneCore.intToStr(stage) + ") " + msg, ex);

            if (errorCount <= 6) {
                // No restart time, or one in the future, is treated as no restart.
                if (this.core.restartTime == 0L || PhoneCore.now() - core.restartTime < 0L)
                    return true;

                if (PhoneCore.now() - core.restartTime >= 500L)
                    return true;
            }

            return false;
        } catch (Throwable ignored) {
        }

        return true;
    }


    /**
     * Tries above 1 release with ringing=true; the first two release with ringing=false.
     */
    private void releaseAfterTry(int trycount) {
        if (trycount > 1) {
            releaseDevice(true);
            return;
        }
        releaseDevice(false);
    }


    /**
     * Closes the device and opens it again with the sampleRate the caller has already set;
     * dontSetFreq=true keeps openDevice from changing it. Up to 7 tries with fallbacks 0..6 and a
     * 100 ms pause after the third; if all fail above 9000 Hz, wideband is disabled and 7 more
     * tries run at 8000 Hz. Work buffers are rebuilt after a success because the frame size may
     * have changed. audiotrick tags the caller in the open log.
     */
    private boolean reopenRecorder(int audiotrick) {
        try {
            this.reopenCount++;
            // After 20 reopens no more are attempted; the refusal is logged only at the 20th.
            if (reopenCount >= 20) {
                if (reopenCount == 20) {
                    logRecorder(5, "ERROR,skipping reopen because too many");
                }
                return false;
            }

            logRecorder(3, "EVENT,reopen audio recorder with samplerate " + PhoneCore.floatToStr(this.sampleRate) + " old was " + PhoneCore.floatToStr(this.openedSampleRate));

            this.reopening = true;
            this.needReopen = false;
            core.reopenRequest = false;

            this.releaseDevice(false);

            if (this.endpoint != null && this.endpoint.state >= 15) {
                logRecorder(5, "EVENT,ep terminated");
                this.reopening = false;
                return false;
            }

            // A non-null recorder here means the release above did not run, as when another
            // release began within the last 4 s.
            if (audioRecord != null) {
                PhoneCore.sleepMs(1L);
            }

            boolean ret = false;

            for (int i = 0; i < 7; i++) {
                if (openDevice(this.endpoint, false, i, true, audiotrick)) {
                    this.allocBuffers();
                    ret = true;
                    break;
                }

                if (this.endpoint != null && this.endpoint.state >= 15) {
                    logRecorder(5, "EVENT,ep terminated");
                    this.reopening = false;
                    return false;
                }

                if (i == 2) {
                    PhoneCore.sleepMs(100L);
                }
            }

            if (this.endpoint != null && this.endpoint.state >= 15) {
                logRecorder(5, "EVENT,ep terminated");
                this.reopening = false;
                return false;
            }

            if (!ret && this.sampleRate > 9000.0F) {
                this.logRecorder(4, "WARNING,reopen retry with narrowband");

                this.widebandAllowed = false;
                this.core.widebandSupported = false;
                this.sampleRate = 8000.0F;

                for (int i = 0; i < 7; i++) {
                    if (openDevice(this.endpoint, false, i, true, audiotrick)) {
                        this.allocBuffers();
                        ret = true;
                        break;
                    }

                    if (this.endpoint != null && this.endpoint.state >= 15) {
                        logRecorder(5, "EVENT,ep terminated");
                        this.reopening = false;
                        return false;
                    }

                    if (i == 2) {
                        PhoneCore.sleepMs(100L);
                    }
                }
            }

            this.reopening = false;
            return ret;
        } catch (Throwable ex) {
            this.core.logError(2, "audiorecorder.ReOpen", ex);
            this.reopening = false;
            return false;
        }
    }


    /**
     * True when a slot other than exceptThis holds an endpoint in state 10..14; terminateForEp
     * then keeps the recorder running for it.
     */
    private boolean hasBetterEp(CallLine exceptThis) {
        try {
            if (this.ep1 != null && this.ep1.state < 15 && this.ep1.state >= 10 && this.ep1 != exceptThis)
                return true;
            else if (this.ep2 != null && this.ep2.state < 15 && this.ep2.state >= 10 && this.ep2 != exceptThis)
                return true;
            else if (this.ep3 != null && this.ep3.state < 15 && this.ep3.state >= 10 && this.ep3 != exceptThis)
                return true;
            else if (this.ep4 != null && this.ep4.state < 15 && this.ep4.state >= 10 && this.ep4 != exceptThis)
                return true;
            else if (this.ep5 != null && this.ep5.state < 15 && this.ep5.state >= 10 && this.ep5 != exceptThis)
                return true;
        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.HasBestEp ", ex);
        }
        return false;
    }


    /**
     * First hand-off after a read. Returns true for empty input or during shutdown, and false
     * stops the read loop. With queueThreads 0, or 1 on a single-core device, processCapturedAudio
     * runs directly on this thread. Otherwise sendQueue1 is created once and gets a copy, since
     * readBuffer is overwritten by the next read; the copy carries 64 spare bytes for the SRTP
     * tag.
     */
    private boolean queueForPreprocess(byte[] audiobuffer, int len) {
        if (len <= 0 || audiobuffer == null)
            return true;

        int step = 1;
        try {
            if (this.core.shuttingDown) {
                return true;
            }

            step = 12;
            if (sendQueue1 == null && this.core.queueThreads <= 0) {
                return processCapturedAudio(audiobuffer, len);
            }

            if (sendQueue1 == null && core.queueThreads == 1) {
                if (this.cpuCountCache < 0) {
                    this.cpuCountCache = this.core.cpuCores();
                }

                if (this.cpuCountCache < 2) {
                    return processCapturedAudio(audiobuffer, len);
                }
            }

            if (sendQueue1 == null && this.core.queueThreads > 0) {
                step = 3;
                this.sendQueue1 = new AudioQueue(null, this, 2);
                step = 31;
                this.sendQueue1.start();
                step = 32;
            } else {
                step = 2;
            }

            // Reached with no queue only when queueThreads is 1 on a multi-core device but
            // below... never: with queueThreads 1 and two or more cores the queue has just been
            // created, so this guards the remaining case of a queue that could not be built.
            if (sendQueue1 == null) {
                if (core.debugLevel >= 5)
                    logRecorder(5, "WARNING, no audio rec queue1");
                return false;
            }

            step = 4;
            AudioPacket item = new AudioPacket();
            step = 41;
            item.endpoint = this.endpoint;
            step = 42;
            item.length = len;
            step = 43;
            item.data = new byte[len + 64];          // some extra for srtp
            step = 5;
            System.arraycopy(audiobuffer, 0, item.data, 0, len);

            step = 6;
            this.sendQueue1.enqueue(item);
            return true;
        } catch (Throwable ex) {
            this.core.logError(3, "audioplayer.ARecord_PreprocessExtern (" + PhoneCore.intToStr(step) + ")", ex);
        }

        return false;
    }


    /**
     * Picks the endpoint to record for, skipping exceptThis: first any slot in state 10..14, then
     * any slot in state 7..15, and when there is no endpoint at all, any filled slot from ep5 down
     * to ep1. Each choice also adopts that endpoint's payload. If nothing matches and an endpoint
     * is already set, it stays.
     */
    private void assignBestEp(CallLine exceptThis) {
        try {
            if (this.ep1 != null && this.ep1.state < 15 && this.ep1.state >= 10 && this.ep1 != exceptThis) {
                this.endpoint = ep1;
                logRecorder(5, "EVENT,set audio recording as best ep  a 1 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep2 != null && this.ep2.state < 15 && this.ep2.state >= 10 && this.ep2 != exceptThis) {
                this.endpoint = ep2;
                logRecorder(5, "EVENT,set audio recording as best ep  a 2 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep3 != null && this.ep3.state < 15 && this.ep3.state >= 10 && this.ep3 != exceptThis) {
                this.endpoint = ep3;
                logRecorder(5, "EVENT,set audio recording as best ep  a 3 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep4 != null && this.ep4.state < 15 && this.ep4.state >= 10 && this.ep4 != exceptThis) {
                this.endpoint = ep4;
                logRecorder(5, "EVENT,set audio recording as best ep  a 4 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep5 != null && this.ep5.state < 15 && this.ep5.state >= 10 && this.ep5 != exceptThis) {
                this.endpoint = ep5;
                logRecorder(5, "EVENT,set audio recording as best ep  a 5" + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));

            } else if (this.ep1 != null && this.ep1.state < 16 && this.ep1.state >= 7 && this.ep1 != exceptThis) {
                this.endpoint = ep1;
                logRecorder(5, "EVENT,set audio recording as best ep  b 1 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep2 != null && this.ep2.state < 16 && this.ep2.state >= 7 && this.ep2 != exceptThis) {
                this.endpoint = ep2;
                logRecorder(5, "EVENT,set audio recording as best ep  b 2 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep3 != null && this.ep3.state < 16 && this.ep3.state >= 7 && this.ep3 != exceptThis) {
                this.endpoint = ep3;
                logRecorder(5, "EVENT,set audio recording as best ep  b 3 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep4 != null && this.ep4.state < 16 && this.ep4.state >= 7 && this.ep4 != exceptThis) {
                this.endpoint = ep4;
                logRecorder(5, "EVENT,set audio recording as best ep  b 4 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));
            } else if (this.ep5 != null && this.ep5.state < 16 && this.ep5.state >= 7 && this.ep5 != exceptThis) {
                this.endpoint = ep5;
                logRecorder(5, "EVENT,set audio recording as best ep  b 5 " + this.endpoint.name);
                changePayload(this.endpoint.getPayload(true));

            } else if (this.endpoint == null) {
                if (this.ep5 != null) {
                    this.endpoint = ep5;
                    logRecorder(5, "EVENT,set audio recording as best ep  c 5 " + this.endpoint.name);
                    changePayload(this.endpoint.getPayload(true));
                } else if (this.ep4 != null) {
                    this.endpoint = ep4;
                    logRecorder(5, "EVENT,set audio recording as best ep  c 4 " + this.endpoint.name);
                    changePayload(this.endpoint.getPayload(true));
                } else if (this.ep3 != null) {
                    this.endpoint = ep3;
                    logRecorder(5, "EVENT,set audio recording as best ep  c 3 " + this.endpoint.name);
                    changePayload(this.endpoint.getPayload(true));
                } else if (this.ep2 != null) {
                    this.endpoint = ep2;
                    logRecorder(5, "EVENT,set audio recording as best ep  c 2 " + this.endpoint.name);
                    changePayload(this.endpoint.getPayload(true));
                } else if (this.ep1 != null) {
                    this.endpoint = ep1;
                    logRecorder(5, "EVENT,set audio recording as best ep  c 1 " + this.endpoint.name);
                    changePayload(this.endpoint.getPayload(true));
                }
            }
        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.AssignToBestEp ", ex);
        }
    }


    /**
     * Second hand-off: with queueThreads 0 and no queue, encodeAudio runs directly. Otherwise
     * sendQueue2 is created on first use and receives a copy with 64 spare bytes. Unlike the first
     * stage, no core count is checked.
     */
    private boolean queueEncode(byte[] audiobuffer, int len) {
        if (len <= 0 || audiobuffer == null)
            return true;

        int step = 1;
        try {
            if (this.core.shuttingDown) {
                return true;
            }

            step = 11;
            if (this.core.queueThreads <= 0 && sendQueue2 == null) {
                step = 12;
                return encodeAudio(audiobuffer, len);
            }

            step = 2;
            if (sendQueue2 == null && this.core.queueThreads > 0) {
                step = 3;
                this.sendQueue2 = new AudioQueue(null, this, 3);
                step = 31;
                this.sendQueue2.start();
                step = 32;
            }

            if (sendQueue2 == null) {
                if (this.core.debugLevel >= 5)
                    logRecorder(5, "WARNING, no audio rec queue2");
                return false;
            }

            step = 4;
            AudioPacket item = new AudioPacket();
            step = 41;
            item.endpoint = this.endpoint;
            step = 42;
            item.length = len;
            step = 43;
            item.data = new byte[len + 64];
            step = 5;
            System.arraycopy(audiobuffer, 0, item.data, 0, len);

            step = 6;
            this.sendQueue2.enqueue(item);
            return true;
        } catch (Throwable ex) {
            this.core.logError(3, "audioplayer.ARecord_EncodeExtern (" + PhoneCore.intToStr(step) + ")", ex);
        }

        return false;
    }


    /**
     * Last hand-off. The choice is made once and kept in useSendQueue: direct sendRtp when
     * queueThreads is 0 or less, or 1 or less on a device with fewer than 6 cores; otherwise
     * sendQueue3 is started on first use. An exception is logged and still reported as success, so
     * a failed send never stops the loop.
     */
    private boolean queueSend(byte[] appbuf, int len) {
        if (len <= 0 || appbuf == null)
            return true;

        int step = 1;
        try {
            if (this.core.shuttingDown) {
                return true;
            }

            step = 11;
            if (sendQueue3 == null) {
                step = 12;
                if (this.useSendQueue != 0) {
                    if (this.useSendQueue != 1) {
                        if (this.core.queueThreads <= 0 || this.core.queueThreads <= 1 && this.core.cpuCores() < 6) {
                            this.useSendQueue = 0;
                            step = 0;
                        } else {
                            this.useSendQueue = 1;
                            step = 1;
                        }
                    } else {
                        step = 1;
                    }
                } else {
                    step = 0;
                }

                // step doubles here as the result of the decision above: 0 means send directly.
                if (step == 0) {
                    step = 122;
                    return this.sendRtp(appbuf, len);
                }

                step = 3;
                sendQueue3 = new AudioQueue(null, this, 4);
                step = 31;
                sendQueue3.start();
            }

            step = 2;
            if (sendQueue3 == null) {
                if (this.core.debugLevel >= 5)
                    logRecorder(5, "WARNING, no audio rec queue3");
                return false;
            }

            step = 4;
            AudioPacket item = new AudioPacket();
            step = 41;
            item.endpoint = this.endpoint;
            step = 42;
            item.length = len;
            step = 43;
            item.data = new byte[len + 64];
            step = 5;
            System.arraycopy(appbuf, 0, item.data, 0, len);

            step = 6;
            this.sendQueue3.enqueue(item);
            return true;
        } catch (Throwable ex) {
            this.core.logError(3, "audioplayer.ARecord_SendeExtern (" + PhoneCore.intToStr(step) + ")", ex);
        }

        return true;
    }


    /**
     * Resets timers and counters, takes the default payload (or core.forcedPayload when not -1)
     * and numbers the instance. Reports the endpoint's SSRC to the core as lastSsrc.
     */
    private void initState() {
        try {
            setName("AudioRecorder");

            opened = false;

            lastCheck = PhoneCore.now();
            lastRetryTime = PhoneCore.now();
            createTime = PhoneCore.now();
            timerStart = PhoneCore.now();
            sleepCount = 0L;

            widebandAllowed = this.core.widebandSupported;
            core.reopenRequest = false;
            payload = core.defaultPayload();
            if (core.forcedPayload != -1)
                payload = core.forcedPayload;

            core.recorderCount++;

            instanceCount++;
            this.instanceNo = instanceCount;

            // Seeded once per process from core.random(0, 7), then raised per recorder and wrapped
            // from 10 back to 1.
            if (sequenceCounter == 0) {
                sequenceCounter = this.core.random(0, 7);
            }
            if (++sequenceCounter >= 10)
                sequenceCounter = 1;
            this.sessionNo = sequenceCounter;

            logRecorder(5, "EVENT,new audiorecorder created " + PhoneCore.intToStr(this.core.recorderCount));

            if (this.endpoint != null) {
                core.lastSsrc = endpoint.ssrc;
            }

        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.ctor ", ex);
        }
    }


    /**
     * Delivers a finished packet: optional early-media handling, SRTP protection when srtpMode is
     * 2, then handleRtp on the endpoints with the loopback address and type 3. The buffer is
     * changed in place and, with SRTP, grows by the tag, which the 64 spare bytes added in the
     * queue stages make room for. Returns true when an endpoint accepted it, or when early media
     * deliberately drops it.
     */
    private boolean receiveRtp(byte[] buf, int len) {
        boolean ret = false;

        try {
            // Applies to endpoints in state 7..11 with earlyMedia below 5. Modes under 4 drop the
            // packet but report success; mode 4 sends it with everything after the header zeroed.
            if (this.core.earlyMedia < 5 && this.endpoint != null && this.endpoint.state < 12 && this.endpoint.state >= 7) {
                // Example: earlyMedia 3 with the endpoint in state 9 drops the packet and returns
                // true.
                if (this.core.earlyMedia < 4)
                    return true;

                for (int i = 12; i < len; i++)
                    buf[i] = 0;
            }

            if (this.core.srtpMode == 2) {
                try {
                    CallLine srtpEp = this.endpoint;
                    if (srtpEp == null) {
                        this.assignBestEp(null);
                        srtpEp = this.endpoint;
                    }

                    if (srtpEp.srtp != null) {
                        SrtpContext srtp = srtpEp.srtp;

                        // track 16 bit sequence wraps to build the packet index
                        long clientSeqNo = srtpEp.rtpSeq;
                        // A jump from above 60000 to below 10000 counts as a wrap. Example: last
                        // 65530, now 3 gives one wrap and packet index 65539.
                        if (lastRtpSeq > 60000L && clientSeqNo >= 0L && clientSeqNo < 10000L) {
                            logRecorder(5, "EVENT, rtp out seq wrap x " + PhoneCore.longToStr(lastRtpSeq) + " " + PhoneCore.longToStr(clientSeqNo) + " " + PhoneCore.longToStr(rtpSeqWraps));
                            rtpSeqWraps += 1L;
                        }
                        lastRtpSeq = clientSeqNo;
                        srtp.packetIndex = rtpSeqWraps * 65536L + clientSeqNo;

                        // The SSRC and timestamp are refreshed before every packet because the
                        // endpoint may change between packets.
                        srtpEp.srtp.ssrc = srtpEp.ssrc;
                        srtpEp.srtp.cipher.setTimestamp(srtpEp.rtpTimestamp);

                        // Only the payload after the fixed 12-byte header is encrypted; the header
                        // stays in clear text.
                        int payloadLen = len - 12;
                        byte[] rtpPayload = new byte[payloadLen];
                        System.arraycopy(buf, 12, rtpPayload, 0, payloadLen);

                        SrtpContext srtp3 = srtpEp.srtp;
                        int ssrc = (int) srtpEp.srtp.ssrc;
                        long packetindex = srtpEp.srtp.packetIndex;

                        ByteBuffer ptbuff = ByteBuffer.wrap(rtpPayload);
                        // The output buffer is rounded up to whole 32-byte blocks plus two spare:
                        // 160 payload bytes give (5 + 2) × 32 = 224.
                        ByteBuffer cbuff = ByteBuffer.allocate((rtpPayload.length / 32 + 2) * 32);
                        ByteBuffer ivbuff = SrtpContext.createIv(ssrc, packetindex);

                        srtp3.cipher.process(ptbuff, cbuff, ivbuff);

                        System.arraycopy(cbuff.array(), 0, rtpPayload, 0, rtpPayload.length);
                        System.arraycopy(rtpPayload, 0, buf, 12, rtpPayload.length);

                        len = rtpPayload.length + 12;

                        // The tag is written after the payload, so the length sent grows by the
                        // tag length.
                        srtpEp.srtp.authenticate(buf, len);

                        len = this.endpoint.srtp.tagLength + len;
                    } else if (this.core.srtpRequired > 2) {
                        return false;
                    }
                } catch (Throwable ex) {
                    this.core.logError(4, "audiorecord srtp", ex);
                    if (this.core.srtpRequired > 2) {
                        return false;
                    }
                }
            }

            // Debug aid: writes "sequence,time," in place of the start of the payload for
            // connected calls of type 1.
            if (this.core.debugPayload > 0 && this.endpoint != null && this.endpoint.callType == 1 && this.endpoint.state >= 13) {
                logSeq++;
                byte[] lenb = PhoneCore.strToBytes(PhoneCore.intToStr(logSeq) + "," + PhoneCore.longToStr(PhoneCore.now()) + ",");
                System.arraycopy(lenb, 0, buf, 12, lenb.length);
            }

            sentPackets += 1L;

            // In audioMode 3 and above every filled slot is offered the packet; the current
            // endpoint is tried as well only when no slot accepted it.
            if (this.core.audioMode == 3 || this.core.audioMode > 3) {
                if (this.ep1 != null && this.ep1.handleRtp("127.0.0.1", 3, buf, len)) {
                    ret = true;
                }
                if (this.ep2 != null && this.ep2.handleRtp("127.0.0.1", 3, buf, len)) {
                    ret = true;
                }
                if (this.ep3 != null && this.ep3.handleRtp("127.0.0.1", 3, buf, len)) {
                    ret = true;
                }
                if (this.ep4 != null && this.ep4.handleRtp("127.0.0.1", 3, buf, len)) {
                    ret = true;
                }
                if (this.ep5 != null && this.ep5.handleRtp("127.0.0.1", 3, buf, len)) {
                    ret = true;
                }
                if (ret || this.endpoint == null || !this.endpoint.handleRtp("127.0.0.1", 3, buf, len)) {
                    return ret;
                }
            } else if (this.endpoint == null || !this.endpoint.handleRtp("127.0.0.1", 3, buf, len)) {
                return false;
            }

            ret = true;
        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.RTPReceive", ex);
        }

        return ret;
    }


    /**
     * Closes for good: stats are logged, the endpoint is dropped, the device is released and the
     * Opus encoders are closed. Clearing endpoint first makes releaseDevice skip the endpoint's
     * detector and AEC. The Speex, GSM, G.729-style and external encoders are only dropped with
     * the object.
     */
    boolean closeRecorder() {
        try {
            logRecorder(5, "EVENT,audiorecorder close");

            reopening = false;

            this.logPacketStats();

            endpoint = null;

            this.releaseDevice(false);

            if (narrowOpus != null) {
                narrowOpus.close();
                narrowOpus = null;
                core.opusInUse = false;
            }
            if (opusWb != null) {
                opusWb.close();
                opusWb = null;
                core.opusInUse = false;
            }
            if (opusSwb != null) {
                opusSwb.close();
                opusSwb = null;
                core.opusInUse = false;
            }
            if (opusFb != null) {
                opusFb.close();
                opusFb = null;
                core.opusInUse = false;
            }

            return true;
        } catch (Throwable ex) {
            this.core.logError(2, "audiorecorder.Close", ex);
            return false;
        }
    }


    /**
     * Sizes the three work buffers at twice the packet size plus 128 bytes, at least 3600. The
     * room after the packet is needed because processCapturedAudio appends cached bytes after the
     * current data in place. Example: 2 × 320 = 640 gives 1408, raised to 3600.
     */
    private void allocBuffers() {
        try {
            this.bufSize = this.frameCount * this.frameSize;
            this.lastRead = this.bufSize;
            this.allocSize = this.bufSize;

            allocSize = (bufSize * 2) + 128;

            if (allocSize < 3600) {
                allocSize = 3600;
            }
            readBuffer = new byte[allocSize];
            encodeBuffer = new byte[allocSize];
            sendBuffer = new byte[allocSize];

            cachedBytesCount = 0;

        } catch (Throwable ex) {
            core.logError(3, "audiorecorder.InitRunner", ex);
        }
    }


    /**
     * One pass of the capture loop: waits, opens, reads or fabricates one packet's worth of PCM
     * and hands it on. Returns false to end run's loop (termination or a failed hand-off) and true
     * to be called again. Partial reads are accumulated over several calls until bufSize bytes are
     * present.
     */
    private boolean runCycle() {
        try {
            if (terminated)
                return false;

            stage = 4205;

            // nothing to record and nothing to play to remote
            if ((core.recordMode == 0 || core.recordMode == 1)
                    && (core.playToRemoteState != 1 || core.playToRemoteData != null || core.playToRemoteFile.length() <= 0
                    || core.playToRemoteLine > 0 && (this.endpoint == null || this.endpoint.lineNumber != core.playToRemoteLine))
                    && (core.playToRemoteState != 2 || core.playToRemoteData == null
                    || core.playToRemoteLine > 0 && (this.endpoint == null || this.endpoint.lineNumber != core.playToRemoteLine))
                    && (core.playToRemoteData == null || core.playToRemoteState <= 1 || core.playToRemotePos + readBytes >= core.playToRemoteLen || core.playToRemoteLen <= 0)
                    && (this.endpoint == null || this.endpoint.playData == null || this.endpoint.playState <= 1
                    || this.endpoint.playPos + readBytes >= this.endpoint.playLen || this.endpoint.playLen <= 0)) {
                // Idle when recordMode is 0 or 1 and no play-to-remote source (core file, core
                // memory or endpoint memory) is pending for this line or still has data left.
                stage = 3;
                PhoneCore.sleepMs(300L);
                return true;
            }

            // terminateForEp is running; nothing is read until it finishes or 60 s pass.
            if (this.closeTime != 0L && PhoneCore.now() - this.closeTime < 60000L && PhoneCore.now() - this.closeTime >= 0L) {
                stage = 4201;
                PhoneCore.sleepMs(1L);
                return true;
            }

            // A deferred open from openRecorderEx runs here, on the recorder thread; openState 2
            // marks it in progress and 3 or 4 its result.
            if (this.openState == 1) {
                stage = 4;
                openState = 2;

                if (openWithRetries(openEp, openCheckOnly, openMode, openFlag2, openMinRetries, openMaxRetries)) {
                    openFailed = false;
                    openState = 3;
                } else {
                    openFailed = true;
                    openState = 4;
                }
            }

            if (openStatus <= 2 && (opened || openStatus <= 0)) {
                if (!opened || suppressed) {
                    stage = 6;
                    if (core.debugLevel >= 9) {
                        logRecorder(9, "EVENT, audio recording run wait for open x. opened: " + PhoneCore.boolToStr(opened) + ", supressed: " + PhoneCore.boolToStr(suppressed));
                    }
                    if (waitLogOnce) {
                        waitLogOnce = false;
                        if (core.debugLevel >= 5) {
                            logRecorder(5, "EVENT, audio recording run wait for open. opened: " + PhoneCore.boolToStr(opened) + ", supressed: " + PhoneCore.boolToStr(suppressed));
                        }
                    }
                    sleep(0L, 1);
                    return true;
                }
            } else {
                // sending silence while the device could not be opened: keep the packet timing
                if (this.sleepCount >= 12L && openStatus <= 1 || this.sleepCount >= (PhoneCore.now() - timerStart) / packetIntervalMs) {
                    if (openStatus != 1 || this.sleepCount >= 500L || core.silenceSendInterval <= 0L || PhoneCore.now() - lastRetryTime < core.silenceSendInterval) {
                        if (waitLogOnce) {
                            waitLogOnce = false;
                            logRecorder(5, "EVENT, audio recording run wait for sendrtpifopenfail " + PhoneCore.longToStr((long) openStatus));
                        }

                        stage = 5;
                        sleep(0L, 1);
                        return true;
                    }
                    lastRetryTime = PhoneCore.now();
                }

                this.sleepCount++;
            }

            // Starts a pending play-to-remote. Core state 1 loads a file, state 2 uses data
            // already in memory, and the endpoint's own playback is checked only when the core has
            // none for this line. State 3 marks playback running, and reading begins at byte 64.
            stage = 10;
            if (core.playToRemoteState != 3) {
                if (core.playToRemoteState == 1 && core.playToRemoteData == null && core.playToRemoteFile.length() > 0
                        && (core.playToRemoteLine <= 0 || this.endpoint != null && this.endpoint.lineNumber == core.playToRemoteLine)) {
                    logRecorder(5, "EVENT, voice playback to remote started from file " + core.playToRemoteFile);
                    core.playToRemoteState = 3;
                    core.playToRemoteData = core.readAudioFile(core.playToRemoteFile);
                    core.playToRemoteFile = "";
                    core.playToRemotePos = 64;
                } else if (core.playToRemoteState != 2 || core.playToRemoteData == null
                        || core.playToRemoteLine > 0 && (this.endpoint == null || this.endpoint.lineNumber != core.playToRemoteLine)) {
                    if (this.endpoint != null && this.endpoint.playState == 1 && this.endpoint.playData == null && this.endpoint.playFile.length() > 0) {
                        logRecorder(5, "EVENT, voice playback to remote started from ep file " + this.endpoint.playFile);
                        this.endpoint.playState = 3;
                        this.endpoint.playData = core.readAudioFile(this.endpoint.playFile);
                        this.endpoint.playFile = "";
                        this.endpoint.playPos = 64;
                    } else if (this.endpoint != null && this.endpoint.playState == 2 && this.endpoint.playData != null) {
                        logRecorder(5, "EVENT, voice playback to remote started from ep mem " + PhoneCore.intToStr(this.endpoint.playLen));
                        this.endpoint.playState = 3;
                        this.endpoint.playPos = 64;
                    }
                } else {
                    logRecorder(5, "EVENT, voice playback to remote started from mem " + PhoneCore.intToStr(core.playToRemoteLen));
                    core.playToRemoteState = 3;
                    core.playToRemotePos = 64;
                }

                // Playback replaces the microphone, so the endpoint's echo canceller and speech
                // detector are dropped; the AEC is closed under core.aecLock.
                if (core.playToRemoteState == 3 && this.endpoint != null) {
                    if (this.endpoint.aec != null) {
                        logRecorder(4, "EVENT, destroying playside aec on stream");

                        synchronized (core.aecLock) {
                            if (this.endpoint.aec != null) {
                                try {
                                    this.endpoint.aec.close();
                                } catch (Throwable ignored) {
                                }

                                this.endpoint.aec = null;
                            }
                        }
                    }

                    if (this.endpoint.speechDetector != null) {
                        this.endpoint.speechDetector = null;
                    }
                }
            }

            stage = 4206;

            // Not open and not in zero-frame mode, e.g. after a failed open without
            // sendIfOpenFail: wait.
            if (!opened && openStatus <= 0) {
                stage = 11;
                sleep(0L, 1);
                if (waitLogOnce) {
                    waitLogOnce = false;
                    logRecorder(5, "EVENT, audio recording run wait for sendrtpifopenfailB " + PhoneCore.longToStr((long) openStatus));
                }
                return true;
            }

            // releaseDevice started less than 4 s ago; reading now could race the release.
            if (this.openTime != 0L && PhoneCore.now() - this.openTime < 4000L) {
                stage = 12;
                sleep(0L, 1);
                return true;
            }

            if (openStatus <= 2 && (opened || openStatus <= 0)) {
                stage = 14;

                ioStart = PhoneCore.now();

                stage = 15;

                // READ_BLOCKING exists from API 23; earlier levels use the default read mode. The
                // read fills only the part of readBuffer not yet collected.
                if (core.sdkLevel >= 23) {
                    readBytes = audioRecord.read(readBuffer, bufOffset, bufSize - bufOffset, AudioRecord.READ_BLOCKING);
                } else {
                    readBytes = audioRecord.read(readBuffer, bufOffset, bufSize - bufOffset);
                }

                stage = 16;

                // With logLevel 5 or more, I/O time is measured and a read over 800 ms is
                // reported, except during the first two reads.
                if (this.core.logLevel >= 5) {
                    ioDuration = PhoneCore.now() - ioStart;

                    if (readCount > 1 && ioDuration > 800L) {
                        this.logRecorder(3, "WARNING, audio read io send took " + PhoneCore.longToStr(ioDuration) + " msec for " + PhoneCore.intToStr(readBytes) + " bytes (" + PhoneCore.longToStr(ioReadCount) + " " + PhoneCore.longToStr(ioReadTime) + " " + PhoneCore.intToStr(bufOffset) + " " + PhoneCore.intToStr(bufSize) + ")");
                    }

                    ioReadCount += 1L;
                    ioReadTime += ioDuration;
                }
                lastRead = readBytes;

                if (terminated)
                    return false;

                // A termination that started during the blocking read discards this data.
                if (this.closeTime != 0L && PhoneCore.now() - this.closeTime < 60000L && PhoneCore.now() - this.closeTime >= 0L) {
                    stage = 4202;
                    PhoneCore.sleepMs(1L);
                    return true;
                }

                readCount++;

                // The first five reads are always logged; later ones only when the size changes
                // between two successful reads.
                if (readCount < 6) {
                    int state = audioRecord.getState();
                    logRecorder(5, "EVENT, first audio read " + PhoneCore.intToStr(readBytes) + " for buffsize " + PhoneCore.intToStr(bufSize) + ", allocsize: " + PhoneCore.intToStr(allocSize) + ", offset: " + PhoneCore.intToStr(bufOffset) + ", max: " + PhoneCore.intToStr(bufSize - bufOffset) + ", state: " + PhoneCore.intToStr(state) + ", ep: " + (endpoint != null ? endpoint.name : ""));
                } else if (this.lastReadCount != readBytes && readBytes > 0 && lastReadCount > 0) {
                    int state = audioRecord.getState();
                    logRecorder(5, "EVENT, audio read " + PhoneCore.intToStr(readBytes) + " for buffsize " + PhoneCore.intToStr(bufSize) + ", allocsize: " + PhoneCore.intToStr(allocSize) + ", offset: " + PhoneCore.intToStr(bufOffset) + ", max: " + PhoneCore.intToStr(bufSize - bufOffset) + ", state: " + PhoneCore.intToStr(state) + ", ep: " + (endpoint != null ? endpoint.name : ""));
                }

                if (readBytes > 0) {
                    this.lastReadCount = readBytes;
                    core.recReadCount += 1L;
                }
            } else {
                stage = 13;

                readBytes = bufSize;
                lastRead = readBytes;
                bufOffset = 0;

                for (int i = 0; i < readBytes; i++)
                    readBuffer[i] = 0;

                if (waitLogOnce) {
                    waitLogOnce = false;
                    logRecorder(5, "EVENT, audio recording run sendrtpifopenfail " + PhoneCore.longToStr((long) openStatus));
                }
                readCount++;
            }

            stage = 17;
            checkpoint = 4;

            // No data. Above 9000 Hz, more than 200 empty reads with nothing for 3 s reopen at
            // 8000 Hz. Otherwise a single narrowband reopen happens once more than 50 empty reads
            // occur, but only on a logged count: at logLevel 7 or more that is read 51, otherwise
            // read 60, the first multiple of 60 above 50.
            if (readBytes <= 0 || !opened && openStatus <= 0) {
                stage = 18;

                if (this.waitLogOnce) {
                    this.waitLogOnce = false;
                    logRecorder(5, "EVENT, audio recording run wait for count " + PhoneCore.longToStr((long) readBytes));
                }

                this.zeroReads++;

                boolean reopened;
                if (!(sampleRate > 9000.0F) || zeroReads <= 200 || PhoneCore.now() - this.lastReadTime <= 3000L) {
                    if ((this.core.logLevel >= 7 || zeroReads < 5 || zeroReads > 50 && zeroReads % 60 == 0) && readBytes <= 0 && !silenceMode) {
                        if (zeroReads > 50 && !zeroReopened) {
                            logRecorder(2, "WARNING, audio recording read zero. reopen.");

                            int state = audioRecord.getState();

                            logRecorder(5, "WARNING, audio recording read zero. reopen. opened: " + PhoneCore.boolToStr(opened) + ", count: " + PhoneCore.intToStr(readBytes) + " for buffsize " + PhoneCore.intToStr(bufSize) + ", allocsize: " + PhoneCore.intToStr(allocSize) + ", offset: " + PhoneCore.intToStr(bufOffset) + ", max: " + PhoneCore.intToStr(bufSize - bufOffset) + ", state: " + PhoneCore.intToStr(state) + ", ep: " + (endpoint != null ? endpoint.name : ""));

                            zeroReopened = true;
                            widebandAllowed = false;

                            if (this.endpoint != null)
                                endpoint.setWideband(false);

                            sampleRate = 8000.0F;

                            this.reopenRecorder(555);
                            reopened = true;
                        } else {
                            if (zeroReads > 4) {
                                int state = audioRecord.getState();
                                logRecorder(5, "WARNING, audio recording read zero. opened: " + PhoneCore.boolToStr(opened) + ", count: " + PhoneCore.intToStr(readBytes) + " for buffsize " + PhoneCore.intToStr(bufSize) + ", allocsize: " + PhoneCore.intToStr(allocSize) + ", offset: " + PhoneCore.intToStr(bufOffset) + ", max: " + PhoneCore.intToStr(bufSize - bufOffset) + ", state: " + PhoneCore.intToStr(state) + ", ep: " + (endpoint != null ? endpoint.name : "") + " " + PhoneCore.intToStr(zeroReads));
                            } else {
                                this.zeroReadLog++;
                                if (this.zeroReadLog < 4) {
                                    logRecorder(5, "EVENT, audio recording read zero " + PhoneCore.intToStr(this.zeroReadLog) + " " + PhoneCore.intToStr(zeroReads));
                                } else if (this.zeroReadLog % 20 == 0) {
                                    logRecorder(5, "EVENT, audio recording read zero x " + PhoneCore.intToStr(this.zeroReadLog) + " " + PhoneCore.intToStr(zeroReads));
                                }
                            }
                            reopened = false;
                        }
                    } else {
                        reopened = false;
                    }
                } else {
                    int state = audioRecord.getState();

                    logRecorder(5, "EVENT, no rec data availableB. reopen with narrowband " + PhoneCore.intToStr(this.zeroReads) + " opened: " + PhoneCore.boolToStr(opened) + ", count: " + PhoneCore.intToStr(readBytes) + " for buffsize " + PhoneCore.intToStr(bufSize) + ", allocsize: " + PhoneCore.intToStr(allocSize) + ", offset: " + PhoneCore.intToStr(bufOffset) + ", max: " + PhoneCore.intToStr(bufSize - bufOffset) + ", state: " + PhoneCore.intToStr(state) + ", ep: " + (endpoint != null ? endpoint.name : ""));

                    widebandAllowed = false;
                    sampleRate = 8000.0F;

                    this.reopenRecorder(2);

                    this.zeroReads = 0;
                    reopened = true;
                }

                stage = 181;
                // Backoff while empty reads continue: from the 4th a 1 ns sleep, from the 65th an
                // extra 1 ms, from the 129th also a yield.
                if (zeroReads > 3 && !reopened && !terminated) {
                    sleep(0L, 1);

                    if (this.zeroReads > 64) {
                        sleep(1L, 1);

                        if (this.zeroReads > 128) {
                            yield();
                            sleep(1L, 1);
                        }
                    }
                }

                stage = 182;
                return true;
            }

            // Partial read: example bufSize 640 with 256 bytes read keeps 256 in the buffer, and
            // the next read asks only for 384.
            if (bufOffset + readBytes < bufSize) {
                stage = 19;

                if (this.core.logLevel >= 5)
                    logRecorder(5, "EVENT, not enough rec data available." + PhoneCore.intToStr(bufOffset) + " " + PhoneCore.intToStr(readBytes) + " " + PhoneCore.intToStr(bufSize));

                bufOffset += readBytes;

                if (zeroReads > 3 && !terminated) {
                    sleep(0L, 1);

                    if (this.zeroReads > 64) {
                        sleep(1L, 1);

                        if (this.zeroReads > 128) {
                            yield();
                            sleep(1L, 1);
                        }
                    }
                }
                return true;
            }

            // readBytes now covers the whole packet collected over several reads.
            if (bufOffset > 0) {
                readBytes += bufOffset;
                bufOffset = 0;
            }

            stage = 20;
            // The core is told once that audio is live when the endpoint is in state 12..14.
            if (this.highLoadMark < 3 && this.endpoint != null && this.endpoint.state >= 12 && this.endpoint.state < 15) {
                this.highLoadMark = 3;
                this.core.markAudioActive("rec2");
            }

            this.lastReadTime = PhoneCore.now();
            this.zeroReads = 0;

            // An odd count would split a 16-bit sample, so the last byte is dropped.
            if (readBytes % 2 != 0) {
                if (core.logLevel >= 7)
                    this.logRecorder(7, "EVENT, audio rec is not even " + PhoneCore.intToStr(readBytes));

                readBytes--;
            }

            this.packetsRead += 1L;
            this.intervalPackets += 1L;

            if (this.readTimeSum == 0L)
                this.readTimeSum = PhoneCore.now();

            if (this.frameTimeStart == 0L)
                this.frameTimeStart = PhoneCore.now();

            // Runs only on slower devices, twice per recorder.
            this.checkReadInterval();

            if (terminated)
                return false;

            // A false from the chain stops the loop.
            if (!queueForPreprocess(readBuffer, readBytes))
                return false;

        } catch (Throwable ex) {
            if (!shouldRetry(ex, "ARecord_Read"))
                return false;
        }

        return true;
    }


    /**
     * stop, then release, each with its own failure ignored, so release runs even if stop throws.
     * The hardware effects are released only when a recorder was present. Clears openTime, ending
     * any release-in-progress window.
     */
    public final void closeLine() {
        try {
            if (audioRecord != null) {
                logRecorder(5, "EVENT,audiorecorder closeline");

                try {
                    audioRecord.stop();
                } catch (Throwable ignored) {
                }

                try {
                    activeOpenCount--;
                    audioRecord.release();
                } catch (Throwable ignored) {
                }

                audioRecord = null;
                for (android.media.audiofx.AudioEffect e : effects) e.release();
                effects.clear();
            }

            opened = false;

        } catch (Throwable ex) {
            this.core.logError(2, "audiorecorder.CloseLineInner", ex);
        }

        openTime = 0L;
    }


    /**
     * Switches the payload used for encoding and headers; values outside 0..129 are ignored. While
     * a physical device is open, payloadSwitching is above 1 and no open is running, a payload
     * that needs another sample rate (more than 1 Hz away) sets needReopen, and
     * processCapturedAudio reopens on its next chunk. Otherwise a new codec id recomputes the
     * framing like openDevice, but the buffers keep their size until allocBuffers runs.
     */
    public final void changePayload(int newPayload) {
        if (newPayload < 0 || newPayload >= 130)
            return;

        payloadSet = true;
        if (payload == newPayload)
            return;

        try {
            logRecorder(4, "EVENT,audio recorder change payload from " + PhoneCore.intToStr(payload) + " to " + PhoneCore.intToStr(newPayload));

            payload = newPayload;

            boolean doReOpen = false;
            if (opened && !reopening && core.usePhysicalRecorder && core.payloadSwitching > 1) {
                float s = 8000.0F;
                // Same rate table as openDevice: the configured payload type or its fixed number,
                // when that codec is enabled.
                if ((payload == core.payloadOpusWb || payload == 111) && core.opusWbEnabled > 0)
                    s = 16000.0F;
                else if ((payload == core.payloadSpeexWb || payload == 105) && core.speexWbEnabled > 0)
                    s = 16000.0F;
                else if ((payload == core.payloadSpeexUwb || payload == 106) && core.speexUwbEnabled > 0)
                    s = 32000.0F;
                else if ((payload == core.payloadOpusFb || payload == 112) && core.opusFbEnabled > 0)
                    s = 48000.0F;
                else if ((payload == core.payloadOpusSwb || payload == 113) && core.opusSwbEnabled > 0)
                    s = 24000.0F;

                // Without wideband every payload records at 8000 Hz.
                if (!widebandAllowed)
                    s = 8000.0F;

                if (this.sampleRate - s < -1.0F || this.sampleRate - s > 1.0F) {
                    logRecorder(4, "EVENT,audio recorder change sample with reopen rate from " + PhoneCore.floatToStr(this.sampleRate) + " to " + PhoneCore.floatToStr(s));
                    this.needReopen = true;
                    doReOpen = true;
                }
            }

            if (!doReOpen && opened && !reopening && core.payloadSwitching > 1) {
                int newCodecId = core.codecForPayload(payload, true);
                if (newCodecId != codecId) {
                    logRecorder(4, "EVENT,audio recorder change codec to " + core.codecName(codecId, 0) + " to " + core.codecName(newCodecId, 0));

                    codecId = newCodecId;
                    // Same reuse of the last recording's packet size as in openDevice: 960 bytes
                    // with 320-byte frames give 3 frames.
                    if (core.lastRecSizeEnabled > 0 && core.lastRecBytes > 0 && core.codecForPayload(core.lastRecPayload, false) == codecId && core.lastRecBytes % 160 == 0) {
                        frameCount = 0;
                        frameSize = core.frameBytes(codecId);

                        if (core.lastRecBytes % frameSize == 0) {
                            frameCount = core.lastRecBytes / frameSize;
                        }

                        if (frameCount <= 0 || frameCount > 6) {
                            frameCount = core.framesPerPacket(codecId);
                        }
                    } else {
                        frameSize = core.frameBytes(codecId);
                        frameCount = core.framesPerPacket(codecId);
                    }

                    minFrameBytes = PhoneCore.minPayloadBytes(codecId);
                    minPcmBytes = core.minPcmBytes(codecId);
                    packetIntervalMs = frameCount * core.frameIntervalMs(codecId);
                    bitsPerPacket = frameCount * PhoneCore.rtpClock(codecId) / 1000 * core.frameDurationMs(codecId);

                    if (core.packetTimeMs >= 10 && codecId > -109) {
                        bitsPerPacket = core.packetTimeMs * PhoneCore.rtpClock(codecId) / 1000;
                        frameCount = core.packetTimeMs / core.frameDurationMs(codecId);

                        if (frameCount <= 0 || frameCount > 6) {
                            frameCount = core.framesPerPacket(codecId);

                            if (frameCount <= 0 || frameCount > 6) {
                                frameCount = 2;
                            }
                        }
                    }
                }
            }

        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.SetPayload ", ex);
        }
    }


    /**
     * Takes an endpoint in state 7..14 as the current one and records it in the first slot that is
     * empty or already holds it; when all five slots hold others it becomes current without a
     * slot. An endpoint outside that range leads to assignBestEp instead. Either way the chosen
     * endpoint's payload is adopted.
     */
    public final void assignEp(CallLine ep) {
        if (ep == null)
            return;

        try {
            if (ep.state < 15 && ep.state >= 7) {
                if (this.endpoint != ep) {
                    logRecorder(5, "EVENT,set audio recording as ep " + ep.name);

                    // A recorder suppressed earlier resumes once a connected endpoint (state
                    // 12..14) is assigned.
                    if (this.suppressed && ep.state >= 12 && ep.state < 15)
                        this.suppressed = false;
                } else {
                    logRecorder(6, "EVENT,set audio recording same as old ep " + ep.name);
                }

                this.endpoint = ep;

                if (this.ep1 == null || this.ep1 == ep) {
                    this.ep1 = ep;
                } else if (this.ep2 == null || this.ep2 == ep) {
                    this.ep2 = ep;
                } else if (this.ep3 == null || this.ep3 == ep) {
                    this.ep3 = ep;
                } else if (this.ep4 == null || this.ep4 == ep) {
                    this.ep4 = ep;
                } else if (this.ep5 == null || this.ep5 == ep) {
                    this.ep5 = ep;
                }

                changePayload(this.endpoint.getPayload(true));
            } else {
                if (this.endpoint == null || ep.state >= 15 || ep.state < 7) {
                    assignBestEp(null);
                }
            }

        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.AssignEp ", ex);
        }
    }


    /**
     * Opens the recorder, either at once on the calling thread or, with recordInPlayer 1 or 3, by
     * handing the parameters to the recorder thread and polling. Try 5 first checks whether
     * core.getRecDevice(0) names another device; if so, it opens that device from try 0 and
     * restores the old name if that fails. Returns false on failure or when the deferred open has
     * not finished within waitMS.
     */
    public final boolean openRecorderEx(CallLine epForOpen, boolean checkOnly, int trycount, boolean dontSetFreq, int audiotrick, int waitMS, int maxTries) {
        try {
            if (trycount == 5 && !checkOnly && !dontSetFreq) {
                String deviceName2 = this.core.getRecDevice(0);
                if (deviceName2.length() > 0 && !deviceName2.equals(this.core.recDeviceName)) {
                    String oldn = this.core.recDeviceName;
                    this.core.recDeviceName = deviceName2;
                    logRecorder(5, "EVENT,try using audio recording device ".concat(String.valueOf(deviceName2)));
                    this.deviceName = deviceName2;
                    boolean ret = openRecorderEx(epForOpen, checkOnly, 0, dontSetFreq, audiotrick, waitMS, maxTries);
                    if (ret)
                        return ret;

                    this.core.recDeviceName = oldn;
                    this.deviceName = oldn;
                }
            }

            // Synchronous path; a success clears vadDetector so the 55 ms gain-reduction delay
            // starts again.
            if (core.recordInPlayer != 1 && core.recordInPlayer != 3) {
                reopening = true;
                boolean ret = openDevice(epForOpen, checkOnly, trycount, dontSetFreq, audiotrick);
                if (ret) {
                    activeOpenCount++;
                    openFailed = false;
                    vadDetector = null;
                } else {
                    openFailed = true;
                }
                reopening = false;
                return ret;
            }

            // the recorder thread will do the open
            openStartTime = PhoneCore.now();
            // The deferred path stores the current endpoint, not epForOpen, and runCycle opens for
            // that.
            openEp = this.endpoint;
            openCheckOnly = checkOnly;
            openMode = trycount;
            openFlag2 = dontSetFreq;
            openMinRetries = audiotrick;
            openMaxRetries = maxTries;
            openState = 1;

            // With no wait time, true means only that the open was queued.
            if (waitMS <= 0)
                return true;

            // Polls every 50 ms: waitMS 3000 gives at most 60 polls. It stops early on shutdown or
            // once openState passes 2 (finished).
            int cnt = waitMS / 50;
            for (int i = 0; i < cnt; i++) {
                PhoneCore.sleepMs(50L);

                if (core.stopping || core.shuttingDown || openState > 2)
                    break;
            }

            if (openState == 3)
                return true;
        } catch (Throwable ex) {
            this.core.logError(3, "audiorecorder.OpenExExEx", ex);
        }

        reopening = false;
        return false;
    }


    /**
     * Queues digits for sendRtp to send as telephone events. A queue longer than 32 characters is
     * cleared before appending; a space becomes a pause of core.dtmfPause ms.
     */
    public final boolean queueRfc2833Digits(String chars) {
        if (chars == null || chars.length() <= 0)
            return false;

        if (this.rfc2833Queue.length() > 32)
            this.rfc2833Queue = "";

        this.rfc2833Queue += chars;

        return true;
    }


    /**
     * First stage after a read; edits audiobuffer in place and passes len bytes to the encoder
     * stage. Order matters: playback substitution, endpoint check, hold muting, reopen, speech
     * detection, AEC, caching of short chunks, gain, call recording, inband DTMF, then the
     * conference shortcut or encoding. Any early return true drops the chunk without stopping the
     * loop.
     */
    public final boolean processCapturedAudio(byte[] audiobuffer, int len) {
        try {
            if (terminated)
                return false;

            checkpoint = 5;

            // Core playback has priority over the endpoint's own playback. Its data replaces the
            // microphone chunk as long as a full chunk remains; the last partial chunk is not
            // played, a PLAYREADY notification is sent and playback is cleared.
            if (this.core.playToRemoteData != null && this.core.playToRemoteState > 1 && this.core.playToRemoteLen > 0) {
                if (this.core.playToRemotePos + len < this.core.playToRemoteLen) {
                    if (core.logLevel >= 9) {
                        logRecorder(9, "EVENT, voice playback to remote on line main (" + PhoneCore.intToStr(core.playToRemoteState) + " " + PhoneCore.intToStr(core.playToRemotePos) + " " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(core.playToRemoteLen) + ")");
                    }
                    System.arraycopy(this.core.playToRemoteData, core.playToRemotePos, audiobuffer, 0, len);
                    this.core.playToRemotePos += len;
                } else {
                    logRecorder(5, "EVENT, voice playback to remote finished " + PhoneCore.intToStr(this.core.playToRemoteState) + " " + PhoneCore.intToStr(this.core.playToRemotePos) + " " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(core.playToRemoteLen));
                    String s;
                    if (this.endpoint != null)
                        s = "PLAYREADY," + PhoneCore.intToStr(this.endpoint.lineNumber) + "," + this.endpoint.name;
                    else
                        s = "PLAYREADY,null,global";
                    this.core.sendNotification(s);

                    this.core.playToRemoteData = null;
                    if (core.playToRemoteState == 3) {
                        core.playToRemoteState = 0;
                    }
                    this.core.playToRemoteLen = 0;
                }
            } else if (this.endpoint != null && this.endpoint.playData != null && this.endpoint.playState > 1 && this.endpoint.playLen > 0) {
                if (this.endpoint.playPos + len < this.endpoint.playLen) {
                    if (core.logLevel >= 9) {
                        logRecorder(9, "EVENT, voice playback to remote on line: " + PhoneCore.intToStr(this.endpoint.lineNumber) + " (" + PhoneCore.intToStr(core.playToRemoteState) + " " + PhoneCore.intToStr(core.playToRemotePos) + " " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(core.playToRemoteLen) + ")");
                    }
                    System.arraycopy(this.endpoint.playData, this.endpoint.playPos, audiobuffer, 0, len);
                    this.endpoint.playPos += len;
                } else {
                    logRecorder(5, "EVENT, voice playback to remote finished from ep " + PhoneCore.intToStr(this.endpoint.playState) + " " + PhoneCore.intToStr(this.endpoint.playPos) + " " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(this.endpoint.playLen));
                    this.core.sendNotification("PLAYREADY," + PhoneCore.intToStr(this.endpoint.lineNumber) + "," + this.endpoint.name);

                    this.endpoint.playData = null;
                    if (this.endpoint.playState == 3) {
                        this.endpoint.playState = 0;
                    }
                    this.endpoint.playLen = 0;
                }
            }

            stage = 21;
            checkpoint = 5501;

            // In audioMode 3 and above the chunk waits for an endpoint; it is dropped if none can
            // be assigned.
            if (endpoint == null && (core.audioMode == 3 || core.audioMode > 3)) {
                assignBestEp(null);
                if (endpoint == null) {
                    stage = 22;
                    if (waitLogOnce) {
                        waitLogOnce = false;
                        logRecorder(5, "EVENT, audio recording run wait for ep");
                    }
                    sleep(0L, 1);
                    return true;
                }
            }

            // With muteOnHold, either side's hold state of 3 or more zeroes the chunk, which is
            // still sent.
            if (this.core.muteOnHold && this.endpoint != null && (this.endpoint.holdState >= 3 || this.endpoint.remoteHoldState >= 3)) {
                for (int i = 0; i < len; i++) {
                    audiobuffer[i] = 0;
                }
            }

            stage = 23;
            // The pending reopen drops this chunk; the next read comes from the reopened device.
            if (this.needReopen || core.reopenRequest) {
                stage = 24;

                this.needReopen = false;
                core.reopenRequest = false;
                if (waitLogOnce) {
                    waitLogOnce = false;
                    logRecorder(5, "EVENT, audio recording run  reopen");
                }
                this.reopenRecorder(3);
                return true;
            }

            stage = 25;
            boolean detected = false;   // the echo rules below read the speech detector only on chunks it ran on
            // Speech detection is skipped when AEC is disabled for the endpoint, when the speaker
            // is off and aecSync is 2 or less, during playback, without a player at the same rate,
            // for wideband without widebandAec, outside states 12..14, on hold, for test peers, or
            // in zero-frame mode. Skipping also ends any silence run.
            if (endpoint != null && endpoint.aecDisabled || !core.speakerOn() && core.aecSync <= 2 || core.playToRemoteData != null || endpoint == null
                    || endpoint.playData != null || endpoint.player == null
                    || !core.widebandAec && !(this.sampleRate < 9000.0F) || this.sampleRate != endpoint.player.sampleRate
                    || endpoint.state < 12 || endpoint.state >= 15 || endpoint.holdState > 0 || endpoint.remoteHoldState > 0
                    || endpoint.peerName.contains("-test") || openStatus >= 3) {
                if (silenceStart != 0L) {
                    silenceStart = 0L;
                }
            } else {
                stage = 26;
                detected = true;
                // The detector is created on first use. core.micSpeaking follows it, and
                // speakingChanged is raised on each change so the core can react.
                if (endpoint.speechDetector == null) {
                    endpoint.speechDetector = new VoiceActivityDetector(true, core, 1, "rec", "567");
                }
                if (endpoint.speechDetector != null) {
                    endpoint.speechDetector.process(audiobuffer, len);

                    if (endpoint.speechDetector.speaking) {
                        if (!core.micSpeaking) {
                            core.speakingChanged = true;
                            core.micSpeaking = true;
                        }
                    } else if (core.micSpeaking) {
                        core.speakingChanged = true;
                        core.micSpeaking = false;
                    }

                    // After the first 20 reads, silence with suppression or VAD on is dropped,
                    // except that one chunk passes every 25 s.
                    if (readCount > 20 && !endpoint.speechDetector.speaking && (core.silenceSuppress > 0 || this.core.vadLevel > 0)) {
                        stage = 27;
                        if (waitLogOnce) {
                            waitLogOnce = false;
                            logRecorder(5, "EVENT, audio recording run wait for isspeaking silencesupress");
                        }

                        // suppress silence but still send something every 25 seconds
                        if (silenceStart == 0L) {
                            silenceStart = PhoneCore.now();
                            return true;
                        }
                        if (PhoneCore.now() - silenceStart <= 25000L) {
                            return true;
                        }
                        silenceStart = 0L;
                    }
                }
            }

            // AEC runs only for a connected call (state 13..14) that is not held, has no playback,
            // has a player at the same rate, is not paused by aecPauseUntil (unless aecAlways is
            // 1), has not failed before and is not in zero-frame mode.
            if (this.endpoint != null && !this.endpoint.aecDisabled && (this.core.aecMode > 0 || this.core.noiseReduction > 0 || this.core.aecLevel > 0 || this.core.vadLevel > 0)
                    && core.playToRemoteData == null && endpoint.playData == null
                    && (this.core.aecAlways == 1 || this.core.aecPauseUntil == 0L || PhoneCore.now() > this.core.aecPauseUntil)
                    && endpoint != null && !endpoint.skipsAec() && this.endpoint.player != null && openStatus < 3
                    && sampleRate == endpoint.player.sampleRate && !core.aecFailed && endpoint.state >= 13 && endpoint.state < 15
                    && endpoint.holdState <= 0 && endpoint.remoteHoldState <= 0 && this.core.playToRemoteState <= 0 && this.endpoint.playState <= 0) {
                try {
                    checkpoint = 3201;
                    stage = 28;

                    // An AEC built for another rate is closed. The check is repeated under
                    // core.aecLock because runCycle and checkReadInterval close the same
                    // endpoint.aec under that lock.
                    if (endpoint.aec != null && this.sampleRate != this.endpoint.aec.sampleRate) {
                        checkpoint = 3202;
                        logRecorder(4, "EVENT, destroying aec on rec with samplerate " + PhoneCore.intToStr((int) this.endpoint.aec.sampleRate));
                        stage = 100;

                        synchronized (core.aecLock) {
                            stage = 101;
                            if (endpoint.aec != null && this.sampleRate != this.endpoint.aec.sampleRate) {
                                checkpoint = 3999;
                                try {
                                    endpoint.aec.close();
                                } catch (Throwable ignored) {
                                }
                                checkpoint = 3203;
                                endpoint.aec = null;
                            }
                        }
                    }

                    checkpoint = 3204;
                    if (this.endpoint.aec == null && this.endpoint.peerName.indexOf("-test") < 0) {
                        stage = 29;

                        synchronized (core.aecLock) {
                            stage = 102;
                            if (endpoint.aec == null) {
                                stage = 30;
                                logRecorder(4, "EVENT, creating aec on rec with samplerate " + PhoneCore.intToStr((int) this.sampleRate));
                                checkpoint = 3205;
                                checkpoint = 3206;
                                endpoint.aec = new AEC(endpoint, "rec");
                                checkpoint = 3207;
                                endpoint.aec.sampleRate = this.sampleRate;
                                checkpoint = 3208;
                                // init receives the level, noise reduction, mode, VAD level, input
                                // volume, rate and packet size in bytes. A result of 0 or less
                                // sets core.aecFailed, which keeps AEC off for all later chunks.
                                if (endpoint.aec.init(0, core.aecLevel, core.noiseReduction, core.aecMode, core.vadLevel, core.volumeIn, (int) this.sampleRate, frameCount * frameSize) <= 0) {
                                    checkpoint = 3209;
                                    this.core.aecFailed = true;
                                } else {
                                    endpoint.aec.start();
                                    logRecorder(4, "EVENT, aec created successfully on recorder");
                                }
                            }
                        }
                    }

                    checkpoint = 3210;
                    stage = 31;
                    if (endpoint.aec != null && endpoint.aec.ready && !this.core.aecFailed) {
                        checkpoint = 3211;
                        // The canceller may hold back or release audio, so the length can change;
                        // 0 or less means nothing is ready yet, and the chunk is dropped.
                        int newlen = endpoint.aec.process(audiobuffer, len);

                        if (newlen != len) {
                            if (core.logLevel > 4)
                                logRecorder(5, "EVENT, aec modified size from " + PhoneCore.intToStr(len) + " to " + PhoneCore.intToStr(newlen));

                            len = newlen;
                        }
                    }

                    checkpoint = 3212;
                    if (len <= 0) {
                        stage = 32;
                        if (waitLogOnce) {
                            waitLogOnce = false;
                            logRecorder(5, "EVENT, audio recording run wait for aec");
                        }
                        return true;
                    }
                } catch (Throwable ex) {
                    // Any AEC exception turns AEC off for the process through core.aecFailed.
                    core.aecFailed = true;
                    if (core.logLevel > 4)
                        this.core.logError(3, "audiorecorder.aec (" + PhoneCore.intToStr(checkpoint) + ")", ex);
                }
            }

            checkpoint = 7201;
            if (cachedBytesCount > 0 && cachedBuffer != null) {
                checkpoint = 7202;
                // Cached bytes go after the current chunk in the same buffer; allocBuffers sizes
                // it for this.
                System.arraycopy(cachedBuffer, 0, audiobuffer, len, cachedBytesCount);
                len += cachedBytesCount;
                cachedBytesCount = 0;
            }

            checkpoint = 7203;
            // Example: minPcmBytes 80 and a 60-byte chunk is cached; a following 640-byte chunk
            // then goes on with 700 bytes.
            if (len < minPcmBytes) {
                checkpoint = 7204;
                stage = 321;

                if (cacheLogOnce) {
                    cacheLogOnce = false;
                    logRecorder(5, "EVENT, audio recording rec only " + PhoneCore.intToStr(len) + " but the minimum is " + PhoneCore.intToStr(minPcmBytes) + ". caching.");
                }

                if (cachedBuffer == null)
                    cachedBuffer = new byte[allocSize];

                checkpoint = 7904;
                System.arraycopy(audiobuffer, 0, cachedBuffer, cachedBytesCount, len);
                cachedBytesCount += len;

                return true;
            }

            checkpoint = 7205;
            stage = 33;
            // Each chunk starts from the configured input volume, so the multipliers below apply
            // once per chunk.
            gainFactor = core.volumeIn;

            // vadDetector is a 55 ms timer. Gain reduction starts only after it elapses (and holds
            // while only the remote side speaks), and it restarts whenever suppression switches on or off.
            if (vadDetector == null)
                vadDetector = new TimeoutTimer(core, 55L, "VADrecorder");

            // only the remote side speaks: lower the microphone gain
            if (detected && endpoint != null && endpoint.speechDetector != null && !endpoint.skipsAec() && (this.core.speakerOn() || this.core.aecFast > 1 || this.core.aecVolume > 1 || this.core.aecMode > 1 || this.core.aecNative > 1)
                    && (core.widebandAec || this.sampleRate < 9000.0F) && endpoint.state < 15 && endpoint.player != null && this.sampleRate == endpoint.player.sampleRate
                    && endpoint == endpoint.player.endpoint && !endpoint.speechDetector.speaking && endpoint.player.speechDetector != null && endpoint.player.speechDetector.speaking
                    && endpoint.holdState <= 0 && endpoint.remoteHoldState <= 0 && (aecSuppressing || vadDetector.check())) {
                // Once suppressing, suppression continues without waiting for the timer again. The
                // reduction depends on aecFast: above 1 multiplies by 0.3 (micGainMode 2) or 0.4;
                // 1, or aecVolume above 1, by 0.4 or 0.6; otherwise a gain already outside
                // 0.9..1.1 is scaled by 0.6 or 0.8. Example: volumeIn 1.0 with aecFast 0 and
                // aecVolume 0 stays 1.0.
                checkpoint = 7206;
                stage = 34;

                if (this.core.aecFast <= 1) {
                    if (this.core.aecFast > 0 || this.core.aecVolume > 1) {   // aecVolume: decrease volume
                        if (this.core.micGainMode == 2)
                            gainFactor *= 0.4F;
                        else
                            gainFactor *= 0.6F;
                    } else if (this.gainFactor < 0.9F || this.gainFactor > 1.1F) {
                        if (this.core.micGainMode != 2)
                            this.gainFactor *= 0.8F;
                        else
                            gainFactor *= 0.6F;
                    }
                } else {
                    if (this.core.micGainMode == 2)
                        this.gainFactor *= 0.3F;
                    else
                        gainFactor *= 0.4F;
                }

                // The timer restarts on entering suppression so the next switch again waits 55 ms.
                if (!this.aecSuppressing) {
                    logRecorder(3, "EVENT,audiorecorder fast aec start to supress (only incoming remote->speaker speech is detected)");
                    this.aecSuppressing = true;
                    vadDetector.reset();
                }
            } else {
                stage = 35;
                if (this.aecSuppressing) {
                    logRecorder(3, "EVENT,audiorecorder fast aec start to NOT supress");
                    this.aecSuppressing = false;
                    vadDetector.reset();
                }

                // With aecFast above 1 and only the local side speaking, a gain already off unity
                // and strictly between 0.5 and 10 is raised by 1.2 (1.3 with micGainMode 2).
                if (this.core.aecFast > 1 && (this.gainFactor < 0.9F || this.gainFactor > 1.1F) && this.gainFactor > 0.5F && this.gainFactor < 10.0F
                        && detected && endpoint != null && endpoint.speechDetector != null && !endpoint.skipsAec() && (this.core.widebandAec || this.sampleRate < 9000.0F)
                        && endpoint.state < 15 && endpoint.player != null && this.sampleRate == endpoint.player.sampleRate && endpoint == endpoint.player.endpoint
                        && endpoint.speechDetector.speaking && endpoint.player.speechDetector != null && !endpoint.player.speechDetector.speaking
                        && endpoint.holdState <= 0 && endpoint.remoteHoldState <= 0) {
                    if (this.core.micGainMode == 2)
                        this.gainFactor *= 1.3F;
                    else
                        this.gainFactor *= 1.2F;
                }
            }

            // Gains within 0.9..1.1 are left alone to save work. Samples are clipped to
            // -32767..32766: 20000 × 2.0 = 40000 becomes 32766.
            if (this.gainFactor < 0.9F || this.gainFactor > 1.1F) {
                try {
                    stage = 36;
                    checkpoint = 7207;

                    int samperlen = len / 2;
                    for (int i = 0; i < samperlen; i++) {
                        int ii = i * 2;
                        short sample = PcmUtil.getShort(audiobuffer, ii);

                        int real = Math.round(gainFactor * sample);

                        PcmUtil.putShort(real <= -32768 ? (short) -32767 : real >= 32767 ? (short) 32766 : (short) real, audiobuffer, ii);
                    }

                } catch (Throwable ex) {
                    this.core.logError(3, "audiorecorder.setvolume (" + PhoneCore.intToStr(checkpoint) + ")", ex);
                }
            }

            checkpoint = 7208;

            // The processed chunk goes to the call recording before DTMF tones are mixed in.
            if (endpoint != null && core.callRecording > 0) {
                checkpoint = 7209;
                stage = 37;
                endpoint.recordCall(true, audiobuffer, len, false);
                stage = 38;
            }

            checkpoint = 6;
            stage = 39;

            // Inband digits replace the chunk with a tone. A space instead starts a core.dtmfPause
            // pause, drops this one chunk and moves to the next character; chunks during the pause
            // are sent normally because this block is skipped.
            if (inbandDtmfQueue.length() > 0 && (dtmfWaitUntil == 0L || PhoneCore.now() > dtmfWaitUntil)) {
                stage = 554;
                checkpoint = 55101;
                String lett = inbandDtmfQueue.substring(0, 1).trim();

                if (lett.length() <= 0) {
                    if (core.debugLevel > 8) {
                        logRecorder(9, "EVENT,inband dtmf space");
                    }

                    dtmfWaitUntil = PhoneCore.now() + core.dtmfPause;
                    dtmfStage = 0;

                    if (inbandDtmfQueue.length() > 1) {
                        if (inbandDtmfQueue.length() < 2)
                            logRecorder(4, "EVENT,sending last inband dtmf packet delay (" + lett + ") " + inbandDtmfQueue);
                        inbandDtmfQueue = inbandDtmfQueue.substring(1);
                    } else {
                        inbandDtmfQueue = "";
                    }

                    return true;
                }

                dtmfWaitUntil = 0L;

                // One generator per digit; the first chunk of a digit creates it from the letter.
                if (dtmfTone == null)
                    dtmfTone = new DtmfTone(core, lett);

                // dtmfStage counts milliseconds of the current digit: the first 45 ms are silence,
                // the tone plays until 195 ms. The same field counts event packets in sendRtp, so
                // both queues in use at once share it.
                if (dtmfStage < 45) {
                    if (core.debugLevel > 8)
                        logRecorder(9, "EVENT,inband dtmf stage silence " + PhoneCore.intToStr(dtmfStage) + " char: " + lett + " packet len: " + PhoneCore.intToStr(len));

                    for (int i = 0; i < len / 2; i++) {
                        PcmUtil.putShort((short) 0, audiobuffer, i * 2);
                    }
                } else {
                    if (core.debugLevel > 8)
                        logRecorder(9, "EVENT,inband dtmf stage signal " + PhoneCore.intToStr(dtmfStage) + " char: " + lett + " packet len: " + PhoneCore.intToStr(len));

                    // sum of the two dtmf sine waves
                    for (int i = 0; i < len / 2; i++) {
                        DtmfTone tone = dtmfTone;
                        double rate = sampleRate;
                        if (tone.sampleIndex >= 0) {
                            tone.sampleIndex++;
                        } else {
                            // The first tone sample is numbered as if 45 ms had passed: 8000 Hz
                            // gives 360, so phase continues from the end of the leading silence.
                            tone.sampleIndex = (int) (rate / 1000.0) * 45;
                        }

                        double t = tone.sampleIndex;
                        double lowStep = tone.freqLow * 6.283185307179586 / rate;
                        double highStep = tone.freqHigh * 6.283185307179586 / rate;

                        // Each sine contributes at most half of full scale, so the sum never
                        // exceeds 32767.
                        PcmUtil.putShort((short) (int) ((Math.sin(lowStep * t) * 0.5 + Math.sin(highStep * t) * 0.5) * 32767.0), audiobuffer, i * 2);
                    }
                }

                // Advanced by the time PhoneCore.bytesToMs gives for the last read size, the
                // duration of one chunk.
                dtmfStage += PhoneCore.bytesToMs(lastRead);

                if (dtmfStage >= 195) {
                    if (core.debugLevel > 8)
                        logRecorder(9, "EVENT,sending last inband dtmf packet (" + lett + ") " + inbandDtmfQueue);

                    dtmfTone = null;
                    dtmfStage = 0;

                    if (inbandDtmfQueue.length() > 1) {
                        if (inbandDtmfQueue.length() < 2)
                            logRecorder(4, "EVENT,sending very last inband dtmf packet (" + lett + ") " + inbandDtmfQueue);
                        inbandDtmfQueue = inbandDtmfQueue.substring(1);
                    } else {
                        if (core.debugLevel > 8)
                            logRecorder(9, "EVENT,inband dtmf already finished");

                        inbandDtmfQueue = "";
                    }
                }

                checkpoint = 55102;

                // In zero-frame mode with openStatus 0 the tone chunk is not encoded.
                if (!opened && openStatus <= 0)
                    return true;

                if (this.firstDtmfSent) {
                    this.firstDtmfSent = false;
                    logRecorder(4, "EVENT,sending first inband dtmf packet (" + lett + ") " + inbandDtmfQueue);
                }

                checkpoint = 55105;
            }

            // In a conference the PCM chunk itself goes to receiveRtp, without encodeAudio or an
            // RTP header, and the encoder stage is skipped. Wideband Speex is replaced by the
            // default payload, or the fallback, or payload 0; wideband Opus by narrow Opus, and a
            // rate above 9000 Hz forces an 8000 Hz reopen.
            if (this.endpoint != null && this.endpoint.conferenceCount(false) > 0) {
                stage = 40;
                checkpoint = 7210;

                if (this.payload == core.payloadSpeexWb || this.payload == core.payloadSpeexUwb) {
                    logRecorder(4, "WARNING, wideband rec codec on conf");

                    if (core.defaultPayload() != core.payloadSpeexWb && core.defaultPayload() != core.payloadSpeexUwb)
                        this.payload = core.defaultPayload();
                    else if (core.fallbackPayload == core.payloadSpeexWb || core.fallbackPayload == core.payloadSpeexUwb)
                        this.payload = 0;
                    else
                        this.payload = core.fallbackPayload;

                    codecId = core.codecForPayload(payload, false);
                }

                if (this.payload == core.payloadOpusWb || this.payload == core.payloadOpusFb || this.payload == core.payloadOpusSwb) {
                    logRecorder(4, "WARNING, wideband opus rec codec on conf. chaning to narrowband");

                    this.codecId = -109;
                    this.payload = core.payloadOpusNb;

                    if (this.sampleRate > 9000.0F) {
                        this.sampleRate = 8000.0F;
                        logRecorder(4, "WARNING, wideband rec samplerate on conf a");
                        reopenRecorder(4);
                        return true;
                    }

                    allocBuffers();
                }

                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    logRecorder(4, "WARNING, wideband rec samplerate on conf b");
                    reopenRecorder(4);
                    logRecorder(5, "EVENT, after wideband rec samplerate on conf b");
                    return true;
                }

                checkpoint = 661;

                // On hold, unless holdType is 3 or muteOnHold is set, one zeroed chunk goes out
                // per silenceSendInterval and the rest are dropped.
                if ((opened || openStatus > 0) && endpoint != null && endpoint.holdState >= 3 && this.core.holdType != 3 && !this.core.muteOnHold && this.core.silenceSendInterval > 0L && PhoneCore.now() - lastCheck > this.core.silenceSendInterval) {
                    stage = 41;

                    if (this.core.silenceSendInterval > 0L)
                        lastCheck = PhoneCore.now();

                    for (int i = 0; i < len; i++)
                        audiobuffer[i] = 0;
                    checkpoint = 7211;
                    receiveRtp(audiobuffer, len);
                } else if ((opened || openStatus > 0) && (endpoint == null || this.core.muteOnHold || endpoint.holdState < 3 || this.core.holdType == 3)) {
                    stage = 42;
                    checkpoint = 7212;
                    receiveRtp(audiobuffer, len);
                }

                return true;
            }

            // Dump modes 2 and 3 pass the chunk through PhoneCore.resample, mode 2 only for rates
            // above 9000 Hz and mode 3 only below; other modes except 1 dump it unchanged. Modes 1
            // and 4 dump in sendRtp instead.
            if (core.audioDump > 0 && core.audioDumpMode != 1) {
                if (core.audioDumpMode == 2 && sampleRate > 9000.0F) {
                    if (vadBuffer == null)
                        vadBuffer = new byte[10000];

                    int newlen = PhoneCore.resample(audiobuffer, len, vadBuffer, true);
                    core.dumpAudio(endpoint, false, vadBuffer, newlen, 6);
                } else if (core.audioDumpMode == 3 && sampleRate < 9000.0F) {
                    if (vadBuffer == null)
                        vadBuffer = new byte[10000];

                    int newlen = PhoneCore.resample(audiobuffer, len, vadBuffer, false);
                    core.dumpAudio(endpoint, false, vadBuffer, newlen, 7);
                } else {
                    core.dumpAudio(endpoint, false, audiobuffer, len, 8);
                }
            }

            if (terminated)
                return false;

            // False from the encoder stage stops the loop when called directly from runCycle.
            if (!queueEncode(audiobuffer, len))
                return false;

        } catch (Throwable ex) {
            if (!shouldRetry(ex, "ARecord_PreprocessIntern"))
                return false;
        }

        return true;
    }


    /**
     * Returns "A_" + audioRecorder + "_" + audioSourceName, e.g. "A_1_VOICE_COMMUNICATION".
     * deviceName is returned only after an error.
     */
    public final String getOpenedDeviceName() {
        try {
            // Fills deviceName as a side effect; the returned label is built from the recorder
            // strategy and the source chosen at the last open.
            if (this.deviceName.length() <= 0)
                this.deviceName = core.recDeviceName;

            return "A_" + PhoneCore.intToStr(core.audioRecorder) + "_" + audioSourceName;
        } catch (Throwable ex) {
            this.core.logError(2, "audiorecorder.GetOpenedDeviceName", ex);
            return this.deviceName;
        }
    }


    /**
     * Claims a line from core.lines for this recorder and makes it current, skipping exceptThis:
     * first a connected line (state 13..14) owned by another recorder and with holdState 0 or 2,
     * then any line in state 10..14 with the same hold rule, then any line in state 7..15. The
     * slots ep1..ep5 are not changed, and any failure is ignored.
     */
    @SuppressWarnings("unchecked")
    public final void assignFreeEp(CallLine exceptThis) {
        try {
            for (CallLine other : (List<CallLine>) core.lines.items) {
                if (other != null && other != exceptThis && other.state >= 13 && other.state < 15 && other.recorder != this && (other.holdState == 0 || other.holdState == 2)) {
                    other.recorder = this;
                    endpoint = other;
                    changePayload(endpoint.getPayload(true));
                    return;
                }
            }
            for (CallLine other : (List<CallLine>) core.lines.items) {
                if (other != null && other != exceptThis && other.state >= 10 && other.state < 15 && (other.holdState == 0 || other.holdState == 2)) {
                    other.recorder = this;
                    endpoint = other;
                    changePayload(endpoint.getPayload(true));
                    return;
                }
            }
            for (CallLine other : (List<CallLine>) core.lines.items) {
                if (other != null && other != exceptThis && other.state >= 7 && other.state < 16) {
                    other.recorder = this;
                    endpoint = other;
                    changePayload(endpoint.getPayload(true));
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Queues digits to be played as tones in the audio. More than 32 pending characters are
     * discarded before appending; a space becomes a pause of core.dtmfPause ms.
     */
    public final boolean queueInbandDigits(String chars) {
        if (chars == null || chars.length() <= 0)
            return false;

        if (this.inbandDtmfQueue.length() > 32)
            this.inbandDtmfQueue = "";

        this.inbandDtmfQueue += chars;

        return true;
    }


    /**
     * Encodes one chunk with the codec for payload into encodeBuffer and passes apppos bytes on.
     * Every branch first checks that sampleRate fits its codec; if not, it sets the right rate,
     * reopens and drops the chunk. Encoders are created on first use. A payload whose codec is
     * disabled or unknown falls to the last branch, which uses PcmUtil.encodePcm on len / 2
     * samples.
     */
    public final boolean encodeAudio(byte[] audiobuf, int len) {
        try {
            if (terminated)
                return false;

            stage = 43;
            checkpoint = 662;

            int apppos;

            if (this.payload == 0) {
                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(5);
                    return true;
                }

                // G.711 produces one byte per 16-bit sample: a 640-byte chunk gives 320 bytes.
                apppos = len / 2;
                checkpoint = 100520;
                PcmUtil.encodeUlaw(audiobuf, this.encodeBuffer, apppos);
                core.opusInUse = false;
            } else if (this.payload == 8) {
                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(6);
                    return true;
                }

                apppos = len / 2;
                checkpoint = 100521;
                core.opusInUse = false;

                // alawEncoderMode chooses one of three A-law encoders; any mode other than 1 or 2
                // uses PcmUtil.
                switch (core.alawEncoderMode) {
                    case 1:
                        FastALawEncoder.encode(audiobuf, this.encodeBuffer, 0, apppos);
                        break;
                    case 2:
                        if (this.pcmConverter == null)
                            this.pcmConverter = new ALawEncoder();
                        ALawEncoder.encode(audiobuf, apppos * 2, this.encodeBuffer);
                        break;
                    default:
                        PcmUtil.encodeAlaw(audiobuf, this.encodeBuffer, apppos);
                        break;
                }
            } else if (this.payload == 3 && this.core.gsmEnabled > 0) {
                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(7);
                    return true;
                }

                // The native GSM encoder is preferred; if its init fails, fallbackCodec is created
                // and used from then on.
                if (this.gsmCodec == null && this.fallbackCodec == null) {
                    this.gsmCodec = new gsmnative(core);
                    if (!this.gsmCodec.init(true)) {
                        this.fallbackCodec = new GsmEncoder(core);
                    }
                }

                if (this.fallbackCodec != null) {
                    checkpoint = 100522;
                    apppos = this.fallbackCodec.encode(audiobuf, len, this.encodeBuffer);
                } else {
                    checkpoint = 100523;
                    apppos = this.gsmCodec.encode(audiobuf, len, this.encodeBuffer);
                }
            } else if (this.payload == 18 && this.core.g729Enabled > 0) {
                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(8);
                    return true;
                }

                if (this.g9Codec == null) {
                    this.g9Codec = new g9main(core);
                    this.g9Codec.init(true);
                    core.opusInUse = false;
                }

                checkpoint = 100525;
                apppos = this.g9Codec.encode(audiobuf, len, this.encodeBuffer);
            } else if (this.payload == core.payloadExtCodec && this.core.extCodecEnabled > 0) {
                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(9);
                    return true;
                }

                if (this.extCodec == null) {
                    this.extCodec = new ExtCodec(core);
                    this.extCodec.init(true);
                    core.opusInUse = false;
                }

                checkpoint = 100526;
                apppos = this.extCodec.encode(audiobuf, len, this.encodeBuffer);
            } else if (this.payload == core.payloadSpeexNb && this.core.speexNbEnabled > 0) {
                checkpoint = 100500;

                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(10);
                    return true;
                }

                if (this.speexNb == null) {
                    checkpoint = 100501;
                    this.speexNb = new SpeexEncoder();
                    // JSpeex init takes mode, quality, rate and channels: mode 0 (narrowband) at
                    // quality 3 and 8000 Hz.
                    this.speexNb.init(0, 3, 8000, 1);
                    this.speexNb.getEncoder().setComplexity(PhoneCore.speexComplexity);
                }

                checkpoint = 100502;
                apppos = encodeSpeex(this.speexNb, audiobuf, len, this.encodeBuffer);
            } else if (this.payload == core.payloadSpeexWb && this.core.speexWbEnabled > 0 && this.widebandAllowed) {
                checkpoint = 7220;

                if (this.sampleRate < 15000.0F || this.sampleRate > 17000.0F) {
                    checkpoint = 7221;
                    this.sampleRate = 16000.0F;
                    this.reopenRecorder(11);
                    return true;
                }

                checkpoint = 7222;
                if (this.speexWb == null) {
                    checkpoint = 7223;
                    this.speexWb = new SpeexEncoder();
                    checkpoint = 7224;
                    // Mode 1 (wideband) at quality 6 and 16000 Hz.
                    this.speexWb.init(1, 6, 16000, 1);
                    checkpoint = 7225;
                    this.speexWb.getEncoder().setComplexity(PhoneCore.speexComplexity);
                }

                checkpoint = 110503;

                if (len < 320) {
                    logRecorder(5, "WARNING, passing " + PhoneCore.intToStr(len) + " bytes for speexwb");
                }

                apppos = encodeSpeex(this.speexWb, audiobuf, len, this.encodeBuffer);
            } else if (this.payload == core.payloadSpeexUwb && this.core.speexUwbEnabled > 0 && this.widebandAllowed) {
                checkpoint = 7226;

                if (this.sampleRate < 31000.0F || this.sampleRate > 33000.0F) {
                    this.sampleRate = 32000.0F;
                    this.reopenRecorder(12);
                    return true;
                }

                if (this.speexSwb == null) {
                    checkpoint = 7227;
                    this.speexSwb = new SpeexEncoder();
                    // Mode 2 (ultra-wideband) at quality 8 and 32000 Hz.
                    this.speexSwb.init(2, 8, 32000, 1);
                    this.speexSwb.getEncoder().setComplexity(PhoneCore.speexComplexity);
                }

                checkpoint = 100506;
                apppos = encodeSpeex(this.speexSwb, audiobuf, len, this.encodeBuffer);

                // Checked at once for these codecs, which can emit too little for a packet; the
                // same test also runs for every codec below.
                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else if (this.payload == 104 && this.core.speexNbEnabled > 0) {
                checkpoint = 7228;

                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(13);
                    return true;
                }

                if (this.speexNb == null) {
                    checkpoint = 7229;
                    this.speexNb = new SpeexEncoder();
                    this.speexNb.init(0, 3, 8000, 1);
                    this.speexNb.getEncoder().setComplexity(PhoneCore.speexComplexity);
                }

                checkpoint = 100508;
                apppos = encodeSpeex(this.speexNb, audiobuf, len, this.encodeBuffer);
            } else if (this.payload == 105 && this.core.speexWbEnabled > 0 && this.widebandAllowed) {
                checkpoint = 7230;

                if (this.sampleRate < 15000.0F || this.sampleRate > 17000.0F) {
                    this.sampleRate = 16000.0F;
                    this.reopenRecorder(14);
                    return true;
                }

                if (this.speexWb == null) {
                    checkpoint = 7231;
                    this.speexWb = new SpeexEncoder();
                    this.speexWb.init(1, 6, 16000, 1);
                    this.speexWb.getEncoder().setComplexity(PhoneCore.speexComplexity);
                }

                checkpoint = 100510;
                apppos = encodeSpeex(this.speexWb, audiobuf, len, this.encodeBuffer);
            } else if (this.payload == 106 && this.core.speexUwbEnabled > 0 && this.widebandAllowed) {
                checkpoint = 7232;

                if (this.sampleRate < 31000.0F || this.sampleRate > 33000.0F) {
                    this.sampleRate = 32000.0F;
                    this.reopenRecorder(15);
                    return true;
                }

                if (this.speexSwb == null) {
                    checkpoint = 7233;
                    this.speexSwb = new SpeexEncoder();
                    this.speexSwb.init(2, 8, 32000, 1);
                    this.speexSwb.getEncoder().setComplexity(PhoneCore.speexComplexity);
                }

                checkpoint = 100512;
                apppos = encodeSpeex(this.speexSwb, audiobuf, len, this.encodeBuffer);

                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else if (this.payload == core.payloadOpusNb && this.core.opusNbEnabled > 0 && PhoneCore.opusAvailable) {
                checkpoint = 7234;

                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(16);
                    return true;
                }

                if (this.narrowOpus == null) {
                    checkpoint = 7235;
                    this.narrowOpus = new OpusCodec();
                    // The codec ids passed to init match those in openDevice: -109 narrow, -1011
                    // wide, -1013 full-band, -1012 super-wideband.
                    this.narrowOpus.init(core, true, -109);
                    core.opusInUse = true;
                }

                apppos = this.narrowOpus.encode(audiobuf, len, this.encodeBuffer);

                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else if (this.payload == core.payloadOpusWb && this.core.opusWbEnabled > 0 && this.widebandAllowed && PhoneCore.opusAvailable) {
                checkpoint = 7236;

                if (this.sampleRate < 15000.0F || this.sampleRate > 17000.0F) {
                    this.sampleRate = 16000.0F;
                    this.reopenRecorder(17);
                    return true;
                }

                if (this.opusWb == null) {
                    checkpoint = 72370;
                    logRecorder(5, "EVENT, (audiorecorder) create opus wb");
                    this.opusWb = new OpusCodec();
                    checkpoint = 72371;
                    this.opusWb.init(core, true, -1011);
                    core.opusInUse = true;
                }

                checkpoint = 72372;
                apppos = this.opusWb.encode(audiobuf, len, this.encodeBuffer);

                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else if (this.payload == core.payloadOpusFb && this.core.opusFbEnabled > 0 && this.widebandAllowed && PhoneCore.opusAvailable) {
                checkpoint = 7238;

                // Full-band Opus only needs at least 47000 Hz; 48000 is requested when it is
                // lower.
                if (this.sampleRate < 47000.0F) {
                    this.sampleRate = 48000.0F;
                    this.reopenRecorder(18);
                    return true;
                }

                if (this.opusFb == null) {
                    checkpoint = 7239;
                    logRecorder(5, "EVENT, (audiorecorder) create opus");
                    this.opusFb = new OpusCodec();
                    logRecorder(5, "EVENT, (audiorecorder) init opus");
                    this.opusFb.init(core, true, -1013);
                    logRecorder(5, "EVENT, (audiorecorder) init opus done");
                    core.opusInUse = true;
                }

                apppos = this.opusFb.encode(audiobuf, len, this.encodeBuffer);

                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else if (this.payload == core.payloadOpusSwb && this.core.opusSwbEnabled > 0 && this.widebandAllowed && PhoneCore.opusAvailable) {
                checkpoint = 7240;

                if (this.sampleRate < 23000.0F || this.sampleRate > 25000.0F) {
                    this.sampleRate = 24000.0F;
                    this.reopenRecorder(19);
                    return true;
                }

                if (this.opusSwb == null) {
                    checkpoint = 7241;
                    this.opusSwb = new OpusCodec();
                    this.opusSwb.init(core, true, -1012);
                    core.opusInUse = true;
                }

                checkpoint = 7242;
                apppos = this.opusSwb.encode(audiobuf, len, this.encodeBuffer);

                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else if (this.payload == 110 && this.core.opusNbEnabled > 0 && PhoneCore.opusAvailable) {
                checkpoint = 7243;

                if (this.sampleRate > 9000.0F) {
                    this.sampleRate = 8000.0F;
                    this.reopenRecorder(20);
                    return true;
                }

                if (this.narrowOpus == null) {
                    checkpoint = 7244;
                    this.narrowOpus = new OpusCodec();
                    this.narrowOpus.init(core, true, -109);
                    core.opusInUse = true;
                }

                checkpoint = 7245;
                apppos = this.narrowOpus.encode(audiobuf, len, this.encodeBuffer);
            } else if (this.payload == 111 && this.core.opusWbEnabled > 0 && this.widebandAllowed && PhoneCore.opusAvailable) {
                checkpoint = 7246;

                if (this.sampleRate < 15000.0F || this.sampleRate > 17000.0F) {
                    this.sampleRate = 16000.0F;
                    this.reopenRecorder(21);
                    return true;
                }

                if (this.opusWb == null) {
                    checkpoint = 7247;
                    this.opusWb = new OpusCodec();
                    this.opusWb.init(core, true, -1011);
                    core.opusInUse = true;
                }

                apppos = this.opusWb.encode(audiobuf, len, this.encodeBuffer);
            } else if (this.payload == 112 && this.core.opusFbEnabled > 0 && this.widebandAllowed && PhoneCore.opusAvailable) {
                checkpoint = 7248;

                if (this.sampleRate < 47000.0F) {
                    this.sampleRate = 48000.0F;
                    this.reopenRecorder(22);
                    return true;
                }

                if (this.opusFb == null) {
                    checkpoint = 7249;
                    logRecorder(5, "EVENT, (audiorecorder) create opus2");
                    this.opusFb = new OpusCodec();
                    logRecorder(5, "EVENT, (audiorecorder) init opus2");
                    this.opusFb.init(core, true, -1013);
                    logRecorder(5, "EVENT, (audiorecorder) init opus2 done");
                    core.opusInUse = true;
                }

                checkpoint = 7250;
                apppos = this.opusFb.encode(audiobuf, len, this.encodeBuffer);

                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else if (this.payload == 113 && this.core.opusSwbEnabled > 0 && this.widebandAllowed && PhoneCore.opusAvailable) {
                checkpoint = 7251;

                if (this.sampleRate < 23000.0F || this.sampleRate > 25000.0F) {
                    this.sampleRate = 24000.0F;
                    this.reopenRecorder(23);
                    return true;
                }

                if (this.opusSwb == null) {
                    checkpoint = 7252;
                    this.opusSwb = new OpusCodec();
                    this.opusSwb.init(core, true, -1012);
                    core.opusInUse = true;
                }

                checkpoint = 7253;
                apppos = this.opusSwb.encode(audiobuf, len, this.encodeBuffer);

                if (apppos < this.minFrameBytes || !this.opened && this.openStatus <= 0)
                    return true;
            } else {
                checkpoint = 7254;
                apppos = len / 2;
                PcmUtil.encodePcm(audiobuf, this.encodeBuffer, apppos);
            }

            checkpoint = 7255;
            stage = 50;
            // Output below minFrameBytes, or zero-frame mode with openStatus 0, is not sent.
            if (apppos < minFrameBytes || !this.opened && this.openStatus <= 0) {
                stage = 51;
                return true;
            }

            if (this.firstPayloadLog) {
                this.firstPayloadLog = false;
                this.logRecorder(3, "EVENT,recorder payload is " + PhoneCore.intToStr(this.payload) + " " + core.codecName(core.codecForPayload(this.payload, false), 0));
            }
            checkpoint = 6621;

            if (terminated)
                return false;

            // encodeBuffer is reused for the next chunk, so queueSend copies it before queuing.
            if (!queueSend(this.encodeBuffer, apppos))
                return false;

        } catch (Throwable ex) {
            if (!shouldRetry(ex, "ARecord_Encode"))
                return false;
        }

        return true;
    }


    /**
     * Marks the recorder terminated before and after closing, so the loop sees the flag even if
     * closeRecorder runs long.
     */
    public final void terminateForced() {
        logRecorder(5, "EVENT,audiorecorder terminate forced");

        this.terminated = true;

        closeRecorder();

        this.terminated = true;
    }


    /**
     * Ends recording for one endpoint. A second call within 60 s of one in progress returns at
     * once. All three queues are shut down. In audioMode 3 and above, matching slots are cleared
     * and another endpoint chosen; the recorder stays open only if a slot still holds an endpoint
     * in state 10..14 and nothing is stopping or failed. closeTime pauses runCycle while this runs
     * and is cleared at the end.
     */
    public final void terminateForEp(CallLine terminateEp) {
        if (this.closeTime != 0L && PhoneCore.now() - this.closeTime < 60000L && PhoneCore.now() - this.closeTime >= 0L)
            return;

        this.closeTime = PhoneCore.now();

        AudioQueue queue1 = this.sendQueue1;
        if (queue1 != null) {
            try {
                queue1.shutdown();
            } catch (Throwable ignored) {
            }
            this.sendQueue1 = null;
        }
        AudioQueue queue2 = this.sendQueue2;
        if (queue2 != null) {
            try {
                queue2.shutdown();
            } catch (Throwable ignored) {
            }
            this.sendQueue2 = null;
        }
        AudioQueue queue3 = this.sendQueue3;
        if (queue3 != null) {
            try {
                queue3.shutdown();
            } catch (Throwable ignored) {
            }
            this.sendQueue3 = null;
        }

        logPacketStats();

        if (this.core.audioMode == 3 || this.core.audioMode > 3) {
            if (terminateEp != null) {
                if (ep1 == terminateEp) {
                    logRecorder(5, "EVENT,terminate audio recording for ep1 " + terminateEp.name);
                    ep1 = null;
                }
                if (ep2 == terminateEp) {
                    logRecorder(5, "EVENT,terminate audio recording for ep2 " + terminateEp.name);
                    ep2 = null;
                }
                if (ep3 == terminateEp) {
                    logRecorder(5, "EVENT,terminate audio recording for ep3 " + terminateEp.name);
                    ep3 = null;
                }
                if (ep4 == terminateEp) {
                    logRecorder(5, "EVENT,terminate audio recording for ep4 " + terminateEp.name);
                    ep4 = null;
                }
                if (ep5 == terminateEp) {
                    logRecorder(5, "EVENT,terminate audio recording for ep5 " + terminateEp.name);
                    ep5 = null;
                }
                if (endpoint == terminateEp) {
                    logRecorder(5, "EVENT,terminate audio recording for ep " + terminateEp.name);
                    endpoint = null;
                }
            }

            assignBestEp(terminateEp);
            if (!runFinished && !openFailed && !this.terminated && !this.core.stopping && !this.core.shuttingDown && this.hasBetterEp(terminateEp)) {
                logRecorder(5, "EVENT,not closing audio rec on terminate b");
            } else {
                this.terminated = true;
                closeRecorder();
                this.terminated = true;
            }

        } else {
            this.terminated = true;
            closeRecorder();
            this.terminated = true;
        }

        this.closeTime = 0L;
    }


    public final boolean sendRtp(byte[] data, int datalen) {
        try {
            if (terminated)
                return false;

            // Without an endpoint the packet is dropped and reported as success.
            if (endpoint == null) {
                stage = 52;
                return true;
            }

            stage = 53;
            checkpoint = 7256;
            // The sequence runs 1..65534 and wraps to 0 when it reaches 65535.
            endpoint.rtpSeq++;

            if (endpoint.rtpSeq >= 65535) {
                endpoint.rtpSeq = 0;
            }

            rtpHeader = 0;
            checkpoint = 6622;

            // rfc2833 events of one digit share the timestamp of their first packet
            if (rfc2833Queue.length() > 0) {
                // During a digit the timestamp advances only for its first packet (dtmfStage 0),
                // which also gets the marker bit, and during a pause; packets 2 to 8 of the digit
                // keep it.
                checkpoint = 6623;
                if (dtmfStage == 0 && (dtmfWaitUntil == 0L || PhoneCore.now() > dtmfWaitUntil)) {
                    markerBit = 1;
                    endpoint.rtpTimestamp += (long) bitsPerPacket;
                    endpoint.lastSendTime = PhoneCore.now();

                    if (dtmfWaitUntil != 0L)
                        dtmfWaitUntil = 0L;
                } else if (dtmfWaitUntil != 0L && PhoneCore.now() <= dtmfWaitUntil) {
                    endpoint.rtpTimestamp += (long) bitsPerPacket;
                    endpoint.lastSendTime = PhoneCore.now();
                }
            } else {
                endpoint.rtpTimestamp += (long) bitsPerPacket;
                endpoint.lastSendTime = PhoneCore.now();
            }

            checkpoint = 6624;

            // first header word: version, padding, extension, csrc count, marker, payload type, sequence
            rtpHeader |= rtpVersion;
            // Example: version 2, no padding, no extension, 0 CSRCs, marker 1, payload 0, sequence
            // 5 give 0x80800005.
            rtpHeader <<= 1;
            rtpHeader |= rtpPadding;
            rtpHeader <<= 1;
            rtpHeader |= rtpExtension;
            rtpHeader <<= 4;
            rtpHeader |= rtpCsrcCount;
            rtpHeader <<= 1;
            rtpHeader |= markerBit;
            // Only the first packet after an open or a digit start carries the marker bit.
            if (markerBit > 0)
                markerBit = 0;

            rtpHeader <<= 7;

            // While digits are pending and no pause runs, the packet carries the DTMF payload type
            // instead of the audio.
            if (rfc2833Queue.length() > 0 && (dtmfWaitUntil == 0L || PhoneCore.now() > dtmfWaitUntil)) {
                rtpHeader |= core.dtmfPayload;
            } else {
                rtpHeader |= payload;
            }

            if (terminated || endpoint == null)
                return true;

            rtpHeader <<= 16;
            rtpHeader |= endpoint.rtpSeq;

            PhoneCore.putInt(rtpHeader, headerWord);
            PhoneCore.putInt((int) endpoint.rtpTimestamp, headerTimestamp);
            PhoneCore.putInt((int) endpoint.ssrc, headerSsrc);

            sendOffset = 0;
            System.arraycopy(headerWord, 0, sendBuffer, sendOffset, headerWord.length);
            sendOffset += headerWord.length;

            System.arraycopy(headerTimestamp, 0, sendBuffer, sendOffset, headerTimestamp.length);
            sendOffset += headerTimestamp.length;

            System.arraycopy(headerSsrc, 0, sendBuffer, sendOffset, headerSsrc.length);
            sendOffset += headerSsrc.length;

            checkpoint = 6625;

            if (rfc2833Queue.length() > 0 && (dtmfWaitUntil == 0L || PhoneCore.now() > dtmfWaitUntil)) {
                stage = 54;
                checkpoint = 7258;

                String lett = rfc2833Queue.substring(0, 1).trim();

                // A space starts a pause of core.dtmfPause ms and sends nothing for this packet.
                if (lett.length() <= 0) {
                    dtmfWaitUntil = PhoneCore.now() + core.dtmfPause;
                    dtmfStage = 0;

                    if (rfc2833Queue.length() > 1) {
                        rfc2833Queue = rfc2833Queue.substring(1);
                        if (rfc2833Queue.length() <= 0)
                            logRecorder(4, "EVENT,sending last rfc2833 dtmf packet delay (" + lett + ") " + rfc2833Queue);
                    } else {
                        rfc2833Queue = "";
                    }

                    return true;
                }

                dtmfWaitUntil = 0L;

                sendBuffer[sendOffset] = PhoneCore.dtmfEventCode(lett);
                sendOffset++;

                // end bit and volume
                int dttime = dtmfStage >= 6 ? 135 : 7;

                // 135 is the end bit plus volume 7, used from the 7th packet of a digit; earlier
                // packets send volume 7 alone.
                sendBuffer[sendOffset] = (byte) dttime;
                sendOffset++;

                // Duration grows by bitsPerPacket per packet and stops growing at 5 steps: with
                // 160 per packet, 0, 160, … 800, then 800 twice with the end bit.
                int dtDur = bitsPerPacket * dtmfStage;

                if (dtmfStage >= 6) {
                    dtDur = bitsPerPacket * 5;
                }

                sendBuffer[sendOffset] = (byte) (dtDur >> 8);
                sendOffset++;
                sendBuffer[sendOffset] = (byte) (dtDur & 0xff);
                sendOffset++;

                dtmfStage++;

                // Each digit uses 8 packets, after which the next character moves up.
                if (dtmfStage >= 8) {
                    dtmfStage = 0;

                    if (rfc2833Queue.length() > 1) {
                        rfc2833Queue = rfc2833Queue.substring(1);
                        if (rfc2833Queue.length() <= 0)
                            logRecorder(4, "EVENT,sending last rfc2833 dtmf packet (" + lett + ") " + rfc2833Queue);
                    } else {
                        rfc2833Queue = "";
                    }
                }

                checkpoint = 8;
                // In zero-frame mode with openStatus 0 no event is sent.
                if (!opened && openStatus <= 0)
                    return true;

                if (this.firstDtmfSent) {
                    this.firstDtmfSent = false;
                    logRecorder(4, "EVENT,sending first rfc2833 dtmf packet (" + lett + ") " + rfc2833Queue);
                }
                receiveRtp(sendBuffer, sendOffset);
                checkpoint = 9;
            } else {
                stage = 55;
                checkpoint = 7259;

                System.arraycopy(data, 0, sendBuffer, sendOffset, datalen);

                checkpoint = 78;
                if (!opened && openStatus <= 0)
                    return true;

                checkpoint = 7260;

                // Dump mode 1 writes the whole packet with its header, mode 4 only the encoded
                // payload.
                if (core.audioDump > 0 && (core.audioDumpMode == 1 || core.audioDumpMode == 4)) {
                    if (core.audioDumpMode == 1)
                        core.dumpAudio(endpoint, false, sendBuffer, datalen + sendOffset, 9);
                    else
                        core.dumpAudio(endpoint, false, data, datalen, 10);
                }

                // On hold (holdState 3 or more, but for holdtypeonhold Otherparty only) without muteOnHold, the payload is replaced by
                // zeros in place and one such packet goes out every silenceSendInterval ms.
                if (endpoint != null && endpoint.holdState >= 3 && this.core.holdType != 3 && !this.core.muteOnHold && this.core.silenceSendInterval > 0L && PhoneCore.now() - lastCheck > this.core.silenceSendInterval) {
                    if (this.core.silenceSendInterval > 0L)
                        lastCheck = PhoneCore.now();

                    for (int i = sendOffset; i < sendOffset + datalen; i++)
                        sendBuffer[i] = 0;

                    checkpoint = 7261;
                    receiveRtp(sendBuffer, datalen + sendOffset);
                } else if (endpoint != null && (endpoint == null || this.core.muteOnHold || endpoint.holdState < 3 || this.core.holdType == 3)) {
                    checkpoint = 7262;
                    receiveRtp(sendBuffer, datalen + sendOffset);
                }

                checkpoint = 79;
                // Each sent packet lowers errorCount by 2, so steady sending drains it; from 1 it
                // drops to -1.
                if (this.errorCount > 0)
                    this.errorCount -= 2;
            }
        } catch (Throwable ex) {
            if (!shouldRetry(ex, "ARecord_Send"))
                return false;
        }

        return true;
    }


    /**
     * A second call does nothing while started is true; run resets it when the thread ends.
     */
    public final void startThread() {
        if (started)
            return;

        started = true;
        start();
    }


    /**
     * Needs more than 20 packets. Compares the mean time between reads with packetIntervalMs:
     * counting 10% more or fewer intervals than packets marks the endpoint slow and, after 1000
     * packets, raises core.cpuLoad (up to 18) and recCpuLoad (up to 10) and saves them. Example:
     * 1000 packets over 25000 ms at 20 ms gives 1250 intervals, more than 1100. A normal rate
     * after 1000 packets lowers recCpuLoad by 5.
     */
    public final void logPacketStats() {
        if (packetsRead > 20L && readTimeSum != 0L && packetIntervalMs > 0) {
            try {
                if (ioReadCount > 0L) {
                    this.logRecorder(5, "EVENT, stat packet read io avgtime: " + PhoneCore.longToStr(ioReadTime / ioReadCount));
                }
                ioReadCount = 0L;
                ioReadTime = 0L;

                // readTimeSum held the time of the first read; from here it is the elapsed time.
                readTimeSum = PhoneCore.now() - readTimeSum;

                long intervals = readTimeSum / packetIntervalMs;
                core.recIntervalInfo = " rival: " + PhoneCore.longToStr(readTimeSum / packetsRead) + ", eival: " + PhoneCore.longToStr((long) packetIntervalMs);

                if (intervals > packetsRead * 1.1 || intervals < packetsRead * 0.9) {
                    if (endpoint != null) {
                        endpoint.recorderSlow = true;
                    }

                    if (endpoint != null) {
                        endpoint.recorderSlowReported = true;
                    }
                    if (this.core.debugLevel >= 3)
                        this.logRecorder(3, "WARNING, stat packet read frame ival is " + PhoneCore.longToStr(readTimeSum / packetsRead) + " instead of " + PhoneCore.longToStr((long) packetIntervalMs) + " (" + PhoneCore.intToStr(this.frameCount) + "/" + PhoneCore.intToStr(this.core.frameIntervalMs(codecId)) + "/" + PhoneCore.intToStr(this.bufSize) + ")");

                    if (packetsRead > 1000L && this.core.cpuLoad < 18) {
                        if (this.core.cpuLoad < 0)
                            this.core.cpuLoad = 0;
                        this.core.cpuLoad++;
                        this.core.saveSetting("subshighcpuusage2", this.core.cpuLoad);
                    }

                    if (packetsRead > 1000L && this.core.recCpuLoad < 10) {
                        this.core.recCpuLoad++;
                        this.core.saveSetting("subshighrecordercpuusage", this.core.recCpuLoad);
                    }
                } else {
                    if (this.core.debugLevel >= 5)
                        this.logRecorder(5, "EVENT, stat packet read frame ival is " + PhoneCore.longToStr(readTimeSum / packetsRead) + ". precalc was: " + PhoneCore.longToStr((long) packetIntervalMs) + " (" + PhoneCore.intToStr(this.frameCount) + "/" + PhoneCore.intToStr(this.core.frameIntervalMs(codecId)) + "/" + PhoneCore.intToStr(this.bufSize) + ")");

                    if (packetsRead > 1000L && this.core.recCpuLoad > 0) {
                        this.core.recCpuLoad -= 5;
                        if (this.core.recCpuLoad < 0)
                            this.core.recCpuLoad = 0;
                        this.core.saveSetting("subshighrecordercpuusage", this.core.recCpuLoad);
                    }
                }
            } catch (Throwable ex) {
                this.core.logError(1, "audiorecorder.LogRIValStat", ex);
            }
        }

        // The counters are reset even when too few packets were read for a verdict.
        readTimeSum = 0L;
        packetsRead = 0L;
    }


    public final void checkReadInterval() {
        // only on weaker devices
        if (this.core.cpuCores() >= 6 || this.core.cpuMhz(true) > 5000 && this.core.cpuCores() >= 4) {
            // Faster devices (6 or more cores, or 4 or more cores above 5000 MHz) are never
            // checked.
            return;
        }

        // Checks twice: after more than 100 packets and 2 s of reading, then after more than 700
        // packets and 7 s. Each check restarts its own counters.
        boolean due = intervalCheckStage == 0 && intervalPackets > 100L && PhoneCore.now() - frameTimeStart > 2000L && frameTimeStart != 0L && packetIntervalMs > 0
                || intervalCheckStage == 1 && intervalPackets > 700L && PhoneCore.now() - frameTimeStart > 7000L && frameTimeStart != 0L && packetIntervalMs > 0;
        if (!due) {
            return;
        }

        try {
            intervalCheckStage++;

            frameTimeStart = PhoneCore.now() - frameTimeStart;

            // Number of packet intervals in the elapsed time: 2400 ms at 20 ms gives 120.
            double intervals = frameTimeStart / packetIntervalMs;

            // More intervals than 110% of packets read means reads fall behind: recCpuLoad rises
            // (up to 10) and an AEC on the endpoint is closed and marked disabled under
            // core.aecLock.
            if (intervals > intervalPackets * 1.1) {
                if (this.core.recCpuLoad < 10) {
                    this.core.recCpuLoad++;
                    this.core.saveSetting("subshighrecordercpuusage", this.core.recCpuLoad);
                }

                if (endpoint != null && endpoint.aec != null) {
                    logRecorder(3, "WARNING, check packet read frame ival is " + PhoneCore.longToStr(frameTimeStart / intervalPackets) + " instead of " + PhoneCore.longToStr((long) packetIntervalMs) + " with aec");

                    synchronized (core.aecLock) {
                        if (endpoint != null && endpoint.aec != null) {
                            try {
                                endpoint.aecDisabled = true;
                                endpoint.aec.close();
                            } catch (Throwable ignored) {
                            }

                            endpoint.aec = null;
                        }
                    }
                    // With recCpuLoad above 1, AEC is paused for 240 s.
                    if (this.core.recCpuLoad > 1) {
                        logRecorder(3, "WARNING, turn off aec temporarily because of high cpu load on recorder thread");

                        if (this.core.aecOffState <= 0)
                            this.core.aecOffState = 1;

                        this.core.aecPauseUntil = PhoneCore.now() + 240000L;

                        // Above 4, aecOffState becomes 2 and the processing settings below are
                        // switched off; the pause then lasts 65 minutes (3900000 ms).
                        if (this.core.recCpuLoad > 4) {
                            this.core.aecOffState = 2;
                            if (this.core.aecPauseUntil == 0L || this.core.aecPauseUntil < PhoneCore.now()) {
                                this.core.aecDisabledForProcess = true;
                                if (this.core.aecCalculated <= 0 && this.core.aecMode > 0) {
                                    logRecorder(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread a");
                                    this.core.aecCalculated = 1;
                                    this.core.saveSetting("doaeccalculated", this.core.aecCalculated);
                                    this.core.saveString("note_highload3", PhoneCore.nowString());
                                } else {
                                    if (this.core.aecCalculated == 2) {
                                        logRecorder(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread b");
                                        this.core.aecCalculated = 0;
                                        this.core.saveSetting("doaeccalculated", this.core.aecCalculated);
                                        this.core.saveString("note_highload4", PhoneCore.nowString());
                                    } else {
                                        logRecorder(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread c");
                                    }
                                    this.core.aecMode = 0;
                                }
                            }

                            // If nothing is left enabled, echo suppression and the hardware
                            // effects are turned off as well; otherwise only AEC mode, level and
                            // noise reduction are zeroed.
                            if (this.core.aecMode <= 0 && this.core.aecLevel <= 0 && this.core.noiseReduction <= 0 && this.core.vadLevel <= 0) {
                                this.core.aecEnabled = false;
                                this.core.headsetCheck = 0;
                                this.core.echoSuppress = 0;
                                this.core.hwAecMode = 0;
                                this.core.aecNative = 0;
                            } else {
                                this.core.aecMode = 0;
                                this.core.aecLevel = 0;
                                this.core.noiseReduction = 0;
                            }

                            // VAD, silence suppression and hardware denoise stay on only when
                            // vadForced is 1.
                            if (this.core.vadForced != 1) {
                                this.core.vadLevel = 0;
                                this.core.silenceSuppress = 0;
                                this.core.hwDenoise = 0;
                            }

                            this.core.aecPauseUntil = PhoneCore.now() + 3900000L;
                        }
                    }
                } else {
                    logRecorder(3, "WARNING, check packet read frame ival is " + PhoneCore.longToStr(frameTimeStart / intervalPackets) + " instead of " + PhoneCore.longToStr((long) packetIntervalMs) + " without aec");
                }
            } else {
                // A timely interval lowers recCpuLoad by 1, or by 2 at the 700-packet check, never
                // below 0.
                if (this.core.recCpuLoad > 0) {
                    this.core.recCpuLoad--;
                    if (intervalPackets > 700L)
                        this.core.recCpuLoad--;

                    if (this.core.recCpuLoad < 0)
                        this.core.recCpuLoad = 0;
                    this.core.saveSetting("subshighrecordercpuusage", this.core.recCpuLoad);
                }

                logRecorder(6, "EVENT, check packet read frame ival is " + PhoneCore.longToStr(frameTimeStart / intervalPackets) + ". precalc was: " + PhoneCore.longToStr((long) packetIntervalMs));
            }

            frameTimeStart = 0L;
            intervalPackets = 0L;
        } catch (Throwable ex) {
            this.core.logError(1, "audiorecorder.CheckRIValStat", ex);
        }
    }


    /**
     * Thread body: allocates the work buffers, then calls runCycle until it returns false, the
     * recorder is terminated or the core shuts down. An exception inside a cycle consults
     * shouldRetry. On exit, this recorder is removed from the core's main or second recorder
     * reference, and the device is released when the end was deliberate.
     */
    @Override
    public final void run() {
        try {
            core.setThreadName("AudioRecorder");
            AppUtil.init();

            // An already connected endpoint marks audio as active at thread start, so runCycle
            // does not do it again.
            if (this.endpoint != null && this.endpoint.state >= 12 && this.endpoint.state < 15) {
                this.highLoadMark = 3;
                this.core.markAudioActive("rec1");
            }

            checkpoint = 1;
            // Buffers are sized from the framing chosen by the open that ran before the thread
            // started.
            allocBuffers();

            checkpoint = 2;
            this.startTs = PhoneCore.now();
            this.lastReadTime = PhoneCore.now();
            this.zeroReads = 0;

            logRecorder(5, "EVENT, start audio recording run " + PhoneCore.floatToStr(core.volumeIn));

            stage = 1;

            if (core.volumeIn <= 0.0F)
                logRecorder(3, "WARNING, volumein is " + PhoneCore.floatToStr(core.volumeIn));

            stage = 2;
            this.timerStart = PhoneCore.now();
            this.sleepCount = 0L;

            while (!terminated && !this.core.shuttingDown) {
                try {
                    checkpoint = 3;
                    if (runCycle())
                        continue;
                } catch (Throwable ex) {
                    if (shouldRetry(ex, "ARecord_Run"))
                        continue;
                }
                break;
            }

            logRecorder(5, "EVENT, thread terminated");

            checkpoint = 10;

        } catch (Throwable ex) {
            if (this.core.restartTime != 0L && PhoneCore.now() - this.core.restartTime < 500L && ex.getMessage() != null)
                logRecorder(4, "EVENT, on audiorecorder.run (" + PhoneCore.intToStr(checkpoint) + ") " + ex.getMessage());
            else
                this.core.logError(2, "audiorecorder.run (" + PhoneCore.intToStr(checkpoint) + ")", ex);
        }

        this.runFinished = true;

        try {
            if ((this.core.audioMode == 3 || this.core.audioMode > 3) && this == core.mainRecorder) {
                core.mainRecorder = null;
            }

            if ((this.core.audioMode == 3 || this.core.audioMode > 3) && this == core.secondRecorder) {
                core.secondRecorder = null;
            }

            // A loop that ended through an error while not terminated leaves the device for the
            // next open or close to release.
            if (this.terminated || this.core.stopping || this.core.shuttingDown) {
                this.releaseDevice(true);
            }
        } catch (Throwable ignored) {
        }

        // terminated stays set, so a later runCycle or stage call returns false at once.
        this.terminated = true;
        this.started = false;
    }

}
