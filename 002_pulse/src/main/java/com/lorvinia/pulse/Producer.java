/*
 * Base for output jobs such as Transcoder. start, cancel, duration and release forward to native
 * calls with nativeHandle. The listener and OutputConfig are only kept in private Java fields by
 * setListener and setOutputConfig. State lists the values a Listener receives, each with a time.
 */
package com.lorvinia.pulse;

import android.graphics.Bitmap;

/**
 * PULSE Producer
 */
public class Producer {
    public interface Listener {
        void onEvent(State state, long time);
    }

    public static class OutputConfig {
        public long rangeStart = 0;
        public long rangeDuration = -1;
        public int width = 0;
        public int height = 0;
        /**
         * The float literal 1.0f widens to the double 1.0.
         */
        public double scale = 1.0f;
        public int bitrate = 0;
        public int keyint = 1;
        public Bitmap watermark;
        public int watermarkPosition = -1;
    }

    public enum State {
        kWRITING,
        kEND,
        kDO_START,
        kDO_STOP,
        kDO_CANCEL
    }

    public Producer() {

    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private Listener getListener() {
        return mListener;
    }

    /**
     * Stores the reference only. A null config clears the field and gives false.
     */
    public boolean setOutputConfig(OutputConfig config) {
        mConfig = config;
        return (mConfig != null);
    }

    /**
     * Frees the native side. This class has no finalize, so nothing here frees it when the object
     * is collected.
     */
    public void release() {
        nativeRelease(nativeHandle);
    }

    public boolean start() {
        return nativeStart(nativeHandle);
    }

    public void cancel() {
        nativeCancel(nativeHandle);
    }

    protected long nativeHandle;
    private Listener mListener = null;
    private OutputConfig mConfig = null;

    public long getDuration() {
        return nativeGetDuration(nativeHandle);
    }

    private native void nativeRelease(long handle);

    private native void nativeSetListener(long handle, Listener listener);

    private native boolean nativeSetOutputConfig(long handle, OutputConfig config);

    private native boolean nativeStart(long handle);

    private native void nativeCancel(long handle);

    private native long nativeGetDuration(long handle);
}
