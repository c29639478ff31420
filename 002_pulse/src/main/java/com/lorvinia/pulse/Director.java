/*
 * Director forwards playback and production requests to a native object identified by
 * nativeHandle, passing that handle to a private native method on each call. Player calls
 * (activate, play, pause, seek, preview, deactivate) and producer calls (activate, start, cancel,
 * deactivate) form two groups. The output config and listener are held only on the Java side.
 */
package com.lorvinia.pulse;

public class Director {

    /**
     * Opaque value handed unchanged to each native call; close releases it natively but leaves
     * this field as it was.
     */
    protected long nativeHandle;

    private Player.Listener mListener = null;
    private Player.OutputConfig mConfig = null;

    /**
     * Only stores the reference, with no native call; passing null clears any earlier config and
     * returns false.
     */
    public boolean setOutputConfig(Player.OutputConfig config) {
        mConfig = config;
        return mConfig != null;
    }

    public void close() {
        nativeRelease(nativeHandle);
    }

    public long getDuration() {
        return nativeGetDuration(nativeHandle);
    }

    public boolean activePlayer() {
        return nativeActivePlayer(nativeHandle);
    }

    public void dectivePlayer() {
        nativeDeactivePlayer(nativeHandle);
    }

    public boolean play() {
        return nativePlay(nativeHandle);
    }

    public boolean pause() {
        return nativePause(nativeHandle);
    }

    /**
     * The time value reaches native code unchanged, so its unit and range are set there.
     */
    public boolean seekTo(long time) {
        return nativeSeekTo(nativeHandle, time);
    }

    public boolean previewFrame(long time) {
        return nativePreviewFrame(nativeHandle, time);
    }

    public boolean activeProducer() {
        return nativeActiveProducer(nativeHandle);
    }

    public void dectiveProducer() {
        nativeDeactiveProducer(nativeHandle);
    }

    /**
     * Result is the native return value.
     */
    public boolean startProduce() {
        return nativeStartProduce(nativeHandle);
    }

    public void cancelProduceing() {
        nativeCancelProducing(nativeHandle);
    }

    private Player.Listener getListener() {
        return mListener;
    }

    private native void nativeRelease(long handle);

    private native boolean nativeActivePlayer(long handle);

    private native void nativeDeactivePlayer(long handle);

    private native boolean nativePlay(long handle);

    private native boolean nativePause(long handle);

    private native boolean nativeSeekTo(long handle, long time);

    private native boolean nativePreviewFrame(long handle, long time);

    private native boolean nativeActiveProducer(long handle);

    private native void nativeDeactiveProducer(long handle);

    private native boolean nativeStartProduce(long handle);

    private native void nativeCancelProducing(long handle);

    private native long nativeGetDuration(long handle);
}
