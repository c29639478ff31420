/*
 * Wraps one native audio processor, built from a context either by type name or from an existing
 * native handle. Config is read and written through `nativeHandle`.
 */
package com.lorvinia.pulse.audio;

import com.lorvinia.pulse.Config;

public class AudioProcessor {
    private AudioContext mCtx;
    protected long nativeHandle;

    /**
     * Makes no native call. `release()` skips the native release while `nativeHandle` is 0.
     */
    public AudioProcessor(AudioContext ctx) {
        mCtx = ctx;
    }

    public AudioProcessor(AudioContext ctx, String name) {
        mCtx = ctx;
        // A false native init throws a RuntimeException with no message, so no half-built
        // processor is returned.
        if(!nativeInit(ctx, name))
            throw new RuntimeException();
    }

    private AudioProcessor(AudioContext ctx, long handle) {
        mCtx = ctx;
        if(!nativeInitImpl(ctx, handle))
            throw new RuntimeException();
    }

    public void release() {
        if (nativeHandle != 0)
            nativeRelease(nativeHandle);
    }

    public boolean setConfig(Config param) {
        return nativeSetConfig(nativeHandle, param);
    }

    public Config getConfig() {
        return nativeGetConfig(nativeHandle);
    }

    private native boolean nativeInit(AudioContext ctx, String name);

    private native boolean nativeInitImpl(AudioContext ctx, long handle);

    private native void nativeRelease(long handle);

    private native boolean nativeSetConfig(long handle, Config param);

    private native Config nativeGetConfig(long handle);
}
