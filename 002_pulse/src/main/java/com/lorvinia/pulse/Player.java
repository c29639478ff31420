/*
 * Base for playback objects. Play, pause, seek, preview, duration and close forward to native
 * calls with nativeHandle, which Java code here only reads. The Listener and OutputConfig sit in
 * private fields that this class only stores and returns through getListener.
 */
package com.lorvinia.pulse;

import android.graphics.Bitmap;

/**
 * PULSE Player
 */
public class Player {
    public interface Listener {
        void onEvent(State state, long time);
    }

    public static class OutputConfig {
        public long rangeStart = 0;
        public long rangeDuration = -1;
        public int framerate = 20;
        public double scale = 0;
        public Bitmap watermark;
        public int watermarkPosition = -1;
    }

    public enum State {
        kREADY,
        kPLAYING,
        kEOS,
        kAUDIO_EOS,
        kVIDEO_EOS,
        kDO_PLAY,
        kDO_PAUSE,
        kDO_RESUME,
        kDO_PREVIEW,
        kDO_SEEK,
    }

    /**
     * No native call is made here; VideoPlayer does its setup in open.
     */
    public Player() {

    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Stores the reference without copying it. A null config clears any earlier one and gives
     * false.
     */
    public boolean setOutputConfig(OutputConfig config) {
        mConfig = config;
        return (mConfig != null);
    }

    public void close() {
        nativeRelease(nativeHandle);
    }

    public long getDuration() {
        return nativeGetDuration(nativeHandle);
    }

    public boolean play() {
        return nativePlay(nativeHandle);
    }

    public boolean pause() {
        return nativePause(nativeHandle);
    }

    public boolean seekTo(long ts) {
        return nativeSeekTo(nativeHandle, ts);
    }

    public boolean previewFrame(long ts) {
        return nativePreviewFrame(nativeHandle, ts);
    }


    protected long nativeHandle;
    private Listener mListener = null;
    private OutputConfig mConfig = null;


    private Listener getListener() {
        return mListener;
    }

    private native void nativeRelease(long handle);

    private native boolean nativePlay(long handle);

    private native boolean nativePause(long handle);

    private native boolean nativeSeekTo(long handle, long ts);

    private native boolean nativePreviewFrame(long handle, long ts);

    private native long nativeGetDuration(long handle);
}
