package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.TreeMap;

/**
 * Plays the received audio of a line: RTP payloads come through the decode queue (type 0) into
 * decodePacket, which decodes G.711 into a jitter buffer ordered by sequence number; frames leave
 * it jitterSize packets later, in order, through the play queue (type 1) into writeAudio and
 * Android's AudioTrack. In a conference the decoded audio is also kept for the mixer.
 */
public final class AudioPlayer {
    static int instanceCount;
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
    final TreeMap<Long, byte[]> jitter = new TreeMap<Long, byte[]>();
    long lastSeq = -1L;
    final byte[] mix = new byte[3200];
    int mixLen = 0;

    public AudioPlayer(CallLine endpoint) {
        this.endpoint = endpoint;
        core = endpoint.core;
        instanceNo = ++instanceCount;
        queue = new AudioQueue(this, null, 0);
        playQueue = new AudioQueue(this, null, 1);
        queue.start();
        playQueue.start();
    }

    /** Decodes one payload (PCMU or PCMA) into the jitter buffer; false when it was dropped. */
    public final boolean decodePacket(byte[] data, int len, long timestamp, int sequence, int payloadType, int flags) {
        if (payloadType != 0 && payloadType != 8) return false;
        byte[] pcm = new byte[len * 2];
        if (payloadType == 8) PcmUtil.decodeAlaw(data, pcm, len);
        else PcmUtil.decodeUlaw(data, pcm, len);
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
            sequenceNumber = (int) first;
            AudioPacket p = new AudioPacket();
            p.data = jitter.remove(first);
            p.length = p.data.length;
            p.endpoint = endpoint;
            playQueue.enqueue(p);
        }
        available = jitter.size();
        return true;
    }

    /** Writes PCM to the device (opened at the first frame). */
    public final void writeAudio(byte[] data, int len, int flags) {
        if (track == null) {
            int size = Math.max(AudioTrack.getMinBufferSize((int) sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, (int) sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
        }
        if (endpoint.conference) keepForMix(data, len);
        endpoint.recordCall(false, data, len, false);
        track.write(data, 0, len);
        framesPlayed++;
    }

    private synchronized void keepForMix(byte[] pcm, int len) {
        if (mixLen + len > mix.length) mixLen = 0;
        System.arraycopy(pcm, 0, mix, mixLen, len);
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
        if (track != null) {
            track.stop();
            track.release();
        }
        return true;
    }
}
