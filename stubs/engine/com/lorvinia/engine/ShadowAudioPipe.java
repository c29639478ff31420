// Stand-in for the native engine (not the real audio processing): AudioPipe's natives. A pipe keeps
// its processors by id and queues the samples sent to it unchanged (no pitch or stretch applied).
package com.lorvinia.engine;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.audio.AudioContext;
import com.lorvinia.pulse.audio.AudioPipe;
import com.lorvinia.pulse.audio.AudioProcessor;
import com.lorvinia.pulse.audio.AudioSamples;

@Implements(AudioPipe.class)
public class ShadowAudioPipe {

    /** A first-in first-out queue of PCM bytes. */
    public static class Fifo {
        private byte[] mBytes = new byte[0];

        public synchronized void append(byte[] buf, int size) {
            int queued = mBytes.length;
            mBytes = Arrays.copyOf(mBytes, queued + size);
            System.arraycopy(buf, 0, mBytes, queued, size);
        }

        public synchronized int size() {
            return mBytes.length;
        }

        /** Moves up to size queued bytes into buf; returns how many. */
        public synchronized int take(byte[] buf, int size) {
            int n = Math.min(size, mBytes.length);
            System.arraycopy(mBytes, 0, buf, 0, n);
            mBytes = Arrays.copyOfRange(mBytes, n, mBytes.length);
            return n;
        }
    }

    /** What a pipe's context handle holds: processors made with it belong to that pipe. */
    public static class Context {
    }

    /** What a pipe handle holds. */
    public static class State extends ShadowFilterPipe.Chain {
        public final int sampleRate;
        public final int channels;
        public final Fifo queue = new Fifo();

        public State(int sampleRate, int channels) {
            super(new Context());
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }

    @RealObject
    private AudioPipe realPipe;

    @Implementation
    protected boolean nativeInit(AudioPipe.Config param) {
        if (param == null)
            return false;
        Handles.attach(realPipe, new State(param.sampleRate, param.channels));
        return true;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        ShadowFilterPipe.release(handle);
    }

    @Implementation
    protected AudioContext nativeGetContext(long handle) {
        State s = Handles.get(handle, State.class);
        return s == null ? null : new AudioContext(s.context);
    }

    @Implementation
    protected boolean nativeAddProcessor(long handle, int id, AudioProcessor handler) {
        return ShadowFilterPipe.add(handle, id, handler);
    }

    @Implementation
    protected boolean nativeDeleteProcessor(long handle, int id) {
        return ShadowFilterPipe.delete(handle, id);
    }

    @Implementation
    protected boolean nativeSendAudioSamples(long handle, AudioSamples samples) {
        State s = Handles.get(handle, State.class);
        byte[] pcm = ShadowAudioSamples.bytesOf(samples);
        if (s == null || pcm == null)
            return false;
        s.queue.append(pcm, pcm.length);
        return true;
    }

    @Implementation
    protected boolean nativeReceiveAudioSamples(long handle, byte[] buf, int size) {
        // Exactly size bytes, or nothing while fewer are queued.
        State s = Handles.get(handle, State.class);
        if (s == null || buf == null || size < 0 || size > buf.length || s.queue.size() < size)
            return false;
        s.queue.take(buf, size);
        return true;
    }
}
