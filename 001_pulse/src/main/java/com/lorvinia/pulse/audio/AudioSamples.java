/*
 * Wraps a native block of audio samples, built from a PCM byte buffer with its rate and channels,
 * or from an existing handle.
 */
package com.lorvinia.pulse.audio;

public class AudioSamples {
    private long nativeHandle = 0;

    public boolean isInit() {
        return nativeHandle != 0;
    }

    public AudioSamples(byte[] buf, int size, int sampleRate, int channels, long ctx) {
        // The init result is not kept. `isInit()` reports success by checking the handle.
        nativeInitData(buf, size, sampleRate, channels, ctx);
    }

    private AudioSamples(long handle) {
        nativeInitImpl(handle);
    }

    private native boolean nativeInitData(byte[] buf, int size, int sampleRate, int channels, long ctx);

    private native boolean nativeInitImpl(long handle);
}
