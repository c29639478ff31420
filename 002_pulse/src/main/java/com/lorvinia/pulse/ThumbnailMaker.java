/*
 * Opens a source by path and flags in native code at construction, then returns one Bitmap per
 * timestamp from readImage. The native handle stays alive until finalize releases it when the
 * object is collected.
 */
package com.lorvinia.pulse;

import android.graphics.Bitmap;

/**
 * PULSE ThumbnailMaker
 */
public class ThumbnailMaker {
    public ThumbnailMaker(String path, int flags) {
        nativeInit(path, flags);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }

    public Bitmap readImage(long ts) {
        return nativeReadImage(nativeHandle, ts);
    }

    private long nativeHandle;
    private native boolean nativeInit(String path, int flags);
    private native void nativeRelease(long nativeHandle);
    private native Bitmap nativeReadImage(long nativeHandle, long ts);
}
