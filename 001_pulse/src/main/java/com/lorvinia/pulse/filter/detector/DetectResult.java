/*
 * Holds a native result handle returned by Detector.detect. release passes the handle to native
 * code and leaves the field unchanged.
 */
package com.lorvinia.pulse.filter.detector;

/**
 * DetectResult
 */
public class DetectResult {
    protected long nativeHandle = 0;


    protected DetectResult(long handle) {
        nativeHandle = handle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void release() {
        do_release(nativeHandle);
    }

    private native void do_release(long handle);
}
