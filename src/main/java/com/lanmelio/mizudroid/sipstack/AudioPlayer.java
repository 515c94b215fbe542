package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanmelio.mizudroid.codec.OpusCodec;

import org.xiph.speex.SpeexDecoder;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * Plays the received audio of a line: RTP payloads come through the decode queue (type 0) into
 * decodePacket, which decodes it (G.711, GSM, Speex, Opus) into a jitter buffer ordered by sequence number; frames leave
 * it jitterSize packets later, in order, through the play queue (type 1) into writeAudio and
 * Android's AudioTrack. In a conference the decoded audio is also kept for the mixer.
 */
public final class AudioPlayer {
    static int instanceCount;
    /** The loudspeaker (1 on), the audio mode and the microphone mute (1 muted) before the first call began. */
    private static int[] before;
    public PhoneCore core = null;
    public CallLine endpoint = null;
    public int instanceNo = 0;
    public int available = 0;          // frames waiting in the jitter buffer
    public int abruption = 0;          // late or lost packets
    public int sequenceNumber = -1;    // extended sequence number of the last frame played
    public float sampleRate = 8000.0F;
    public VoiceActivityDetector speechDetector = null;
    public int framesDecoded = 0, framesPlayed = 0;
    AudioQueue queue, playQueue;
    AudioTrack track;
    int trackStream = -1;
    byte[] lastFrame;
    final TreeMap<Long, byte[]> jitter = new TreeMap<Long, byte[]>();
    long lastSeq = -1L;
    final byte[] mix = new byte[3200];
    int mixLen = 0;
    int codec = 0;
    SpeexDecoder speex;
    OpusCodec opus;
    gsmnative gsm;

    public AudioPlayer(CallLine endpoint) {
        this.endpoint = endpoint;
        core = endpoint.core;
        instanceNo = ++instanceCount;
        queue = new AudioQueue(this, null, 0);
        playQueue = new AudioQueue(this, null, 1);
        queue.start();
        playQueue.start();
        route(true);
    }

    /**
     * The route of the calls' audio, at the first call's media start (on) and the last one's end:
     * audio focus on its stream (focusaudio), the loudspeaker (speakermode 2 Always, 1 Never) and a
     * Bluetooth headset (autousebluetooth 2 Yes, 0 Guess: when one is connected).
     */
    private void route(boolean on) {
        if (core.lines.activeCount() > (on ? 1 : 0)) return;
        try {
            if (AudioController.instance != null && on) AudioController.instance.acquire(streamType());
            else if (AudioController.instance != null) AudioController.instance.release();
            if (core.speakerMode > 0 && on) core.switchSpeaker(core.speakerMode == 2);
            boolean headset = core.autoUseBluetooth == 2;
            for (AudioDeviceInfo d : ((AudioManager) core.getService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) headset |= core.autoUseBluetooth == 0 && d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            if (headset) core.route(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, on);
        } catch (Throwable e) {
            core.log(3, "audio route", e);
        }
    }

    /** At the first call's start (ringing too) the audio state is kept; after the last call's end, with audio or without, it is put back. */
    static void audioState(PhoneCore core, boolean start) {
        try {
            AudioManager am = (AudioManager) core.getService(Context.AUDIO_SERVICE);
            if (start) before = new int[] {am.isSpeakerphoneOn() ? 1 : 0, am.getMode(), am.isMicrophoneMute() ? 1 : 0};
            else if (before != null) {
                core.switchSpeaker(before[0] == 1);
                am.setMode(before[1]);
                am.setMicrophoneMute(before[2] == 1);
                before = null;
            }
        } catch (Throwable e) {
            core.log(3, "audio state", e);
        }
    }

    /** The stream of the call audio: audioplayer's (Default: voice call); on the loudspeaker speakerphoneplayer's, unless Default or No change (6). */
    final int streamType() {
        int s = core.speakerOn() && core.speakerphonePlayer != Integer.MIN_VALUE && core.speakerphonePlayer != 6 ? core.speakerphonePlayer : core.audioPlayer;
        return s == Integer.MIN_VALUE ? AudioManager.STREAM_VOICE_CALL : s;
    }

    /** Decodes one payload into the jitter buffer; false when it was dropped. */
    public final boolean decodePacket(byte[] data, int len, long timestamp, int sequence, int payloadType, int flags) {
        byte[] pcm = decode(data, len, payloadType);
        if (pcm == null || pcm.length == 0) return false;
        framesDecoded++;
        long seq = lastSeq < 0 ? sequence : lastSeq + (short) (sequence - lastSeq);
        lastSeq = Math.max(lastSeq, seq);
        if (seq <= sequenceNumber) {
            abruption++;
            return false;
        }
        jitter.put(seq, pcm);
        while (jitter.size() > Math.max(core.jitterSize, 1)) {
            long first = jitter.firstKey();
            if (sequenceNumber >= 0 && first > sequenceNumber + 1) abruption += (int) (first - sequenceNumber - 1);
            // packet loss concealment (plc_orig): up to 3 lost frames are played as the one before them
            for (long s = sequenceNumber + 1; core.plc && lastFrame != null && s < first && s <= sequenceNumber + 3; s++) play(lastFrame);
            sequenceNumber = (int) first;
            play(lastFrame = jitter.remove(first));
        }
        available = jitter.size();
        return true;
    }

    private void play(byte[] pcm) {
        AudioPacket p = new AudioPacket();
        p.data = pcm;
        p.length = pcm.length;
        p.endpoint = endpoint;
        playQueue.enqueue(p);
    }

    /**
     * The PCM of one payload: G.711 here, GSM, Speex and Opus by their decoders, made at the first
     * packet of a codec, whose rate the device then plays at; null for a codec not enabled.
     */
    private byte[] decode(byte[] data, int len, int pt) {
        int id = core.codecForPayload(pt, false);
        if (pt != 0 && pt != 8 && pt != 3 && id == -101 || pt == 3 && core.gsmEnabled <= 0) return null;
        if (id != codec) {
            codec = id;
            sampleRate = PhoneCore.codecRate(id);
            if (id == -103 || id == -104 || id == -105) {
                speex = new SpeexDecoder();
                speex.init(id == -103 ? 0 : id == -104 ? 1 : 2, (int) sampleRate, 1, false);
            } else if (id == -109 || id <= -1011) {
                opus = new OpusCodec();
                opus.init(core, false, id);
            }
        }
        if (pt == 0 || pt == 8) {
            byte[] pcm = new byte[len * 2];
            if (pt == 8) PcmUtil.decodeAlaw(data, pcm, len);
            else PcmUtil.decodeUlaw(data, pcm, len);
            return pcm;
        }
        byte[] pcm = new byte[(int) sampleRate / 1000 * 120 * 2];
        if (id == -109 || id <= -1011) return Arrays.copyOf(pcm, opus.decode(data, len, pcm));
        if (pt == 3) {
            if (gsm == null) gsm = new gsmnative(core);
            if (!gsm.initialized && !gsm.init(false)) return null;
            return Arrays.copyOf(pcm, gsm.decode(data, len, pcm));
        }
        if (speex == null) return null;
        try {
            speex.processData(data, 0, len);
            return Arrays.copyOf(pcm, speex.getProcessedData(pcm, 0));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes PCM to the device (opened at the first frame, again when the loudspeaker changes its
     * stream) with a buffer of audiobufferlength ms, 200 ms by default, at the speaker volume.
     */
    public final void writeAudio(byte[] data, int len, int flags) {
        int stream = streamType();
        if (track != null && (stream != trackStream || track.getSampleRate() != (int) sampleRate)) {
            track.release();
            track = null;
        }
        if (track == null) {
            int size = Math.max(AudioTrack.getMinBufferSize((int) sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), core.audioBufferLength > 0 ? (int) sampleRate / 1000 * core.audioBufferLength * 2 : 3200);
            track = new AudioTrack(trackStream = stream, (int) sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
        }
        if (endpoint.conference) keepForMix(data, len);
        endpoint.recordCall(false, data, len, false);
        if (speechDetector == null) speechDetector = new VoiceActivityDetector(false, core, 1, "play", "568");   // the far end speaks: the recorder's echo rule
        speechDetector.process(data, len);
        if (core.volumeOut < 0.9F || core.volumeOut > 1.1F) {   // volumeout, as the recorder's volumein
            data = Arrays.copyOf(data, len);
            for (int i = 0; i + 1 < len; i += 2) PcmUtil.putShort((short) Math.max(-32767, Math.min(32766, Math.round(core.volumeOut * PcmUtil.getShort(data, i)))), data, i);
        }
        track.write(data, 0, len);
        framesPlayed++;
    }

    private synchronized void keepForMix(byte[] pcm, int len) {
        int off = Math.max(0, len - mix.length);   // a frame longer than the buffer keeps its latest part
        len -= off;
        if (mixLen + len > mix.length) mixLen = 0;
        System.arraycopy(pcm, off, mix, mixLen, len);
        mixLen += len;
    }

    /** Adds up to len bytes of the kept audio into pcm (16-bit samples) and drops them. */
    final synchronized void mixInto(byte[] pcm, int len) {
        int n = Math.min(len, mixLen) & ~1;
        for (int i = 0; i < n; i += 2) PcmUtil.putShort((short) Math.max(-32768, Math.min(32767, PcmUtil.getShort(pcm, i) + PcmUtil.getShort(mix, i))), pcm, i);
        System.arraycopy(mix, n, mix, 0, mixLen - n);
        mixLen -= n;
    }

    public final boolean closePlayer() {
        queue.shutdown();
        playQueue.shutdown();
        route(false);
        if (track != null) {
            track.stop();
            track.release();
        }
        return true;
    }
}
