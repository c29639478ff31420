// Stand-in for the native engine (not the real audio processing): AudioSamples' natives. Samples
// keep a copy of their PCM bytes.
package com.lorvinia.engine;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.lorvinia.pulse.audio.AudioSamples;

@Implements(AudioSamples.class)
public class ShadowAudioSamples {

    /** What a samples handle holds. */
    public static class Pcm {
        public final byte[] bytes;

        public Pcm(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    @RealObject
    private AudioSamples realSamples;

    /** The PCM bytes samples hold, or null when they hold none. */
    public static byte[] bytesOf(AudioSamples samples) {
        Pcm pcm = Handles.stateOf(samples, Pcm.class);
        return pcm == null ? null : pcm.bytes;
    }

    @Implementation
    protected boolean nativeInitData(byte[] buf, int size, int sampleRate, int channels, long ctx) {
        // size counts bytes.
        if (buf == null || size < 0)
            return false;
        Handles.attach(realSamples, new Pcm(Arrays.copyOf(buf, Math.min(size, buf.length))));
        return true;
    }

    @Implementation
    protected boolean nativeInitImpl(long handle) {
        if (Handles.get(handle, Pcm.class) == null)
            return false;
        ReflectionHelpers.setField(realSamples, "nativeHandle", handle);
        return true;
    }
}
