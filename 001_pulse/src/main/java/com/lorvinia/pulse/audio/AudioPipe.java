/*
 * Wraps a native audio pipeline behind a single handle, `nativeHandle`. `create` configures it
 * from a sample rate and channel count. Processors are registered by integer id and also kept in a
 * Java map for lookup. Sample buffers are pushed in and pulled out through the same handle.
 */
package com.lorvinia.pulse.audio;

import java.util.HashMap;

public class AudioPipe {
    private final static String TAG = "AudioPipe";

    /**
     * Handle passed to every native call. `sendAudioSamples` and `receiveAudioSamples` return
     * false at once while it is 0.
     */
    private long nativeHandle;

    private AudioContext mCtx;
    /**
     * Java-side copy of the processors registered natively, keyed by id. An entry is added only
     * after the native add has returned true.
     */
    private HashMap<Integer, AudioProcessor> mProcessors = new HashMap<Integer, AudioProcessor>();

    public static class Config {
        public int sampleRate;
        public int channels;
    }

    public void destory() {
        // The map is emptied before the native pipeline is released. The processors' own `release`
        // methods are not called here.
        mProcessors.clear();
        nativeRelease(nativeHandle);
    }

    public boolean create(Config config){
        return nativeInit(config);
    }

    public AudioContext getContext() {
        // Cached after the first non-null native result. A null result is fetched again on the
        // next call.
        if (mCtx != null)
            return mCtx;
        mCtx = nativeGetContext(nativeHandle);
        return mCtx;
    }

    //-------------------------processors

    public boolean addProcessor(int id, AudioProcessor handler) {
        boolean ret = false;
        if (nativeAddProcessor(nativeHandle, id, handler)) {
            // A repeated id replaces the earlier entry in the map.
            mProcessors.put(id, handler);
            ret = true;
        }
        return ret;
    }

    public boolean deleteProcessor(int id) {
        boolean ret = false;
        if (nativeDeleteProcessor(nativeHandle, id)) {
            // The entry is removed only when the native delete succeeds, so a failed delete keeps
            // the Java entry.
            mProcessors.remove(Integer.valueOf(id));
            ret = true;
        }
        return ret;
    }

    public AudioProcessor getProcessor(int id) {
        // Returns null for an id that was never added or has been deleted.
        return mProcessors.get(id);
    }

    //-------------------------Audio Samples

    public boolean sendAudioSamples(AudioSamples input){
        if (nativeHandle == 0)
            return false;
        return nativeSendAudioSamples(nativeHandle, input);
    }

    public boolean receiveAudioSamples(byte[] buf, int size){
        if (nativeHandle == 0)
            return false;
        return nativeReceiveAudioSamples(nativeHandle, buf, size);
    }

    private native boolean nativeInit(Config param);

    private native void nativeRelease(long handle);

    private native AudioContext nativeGetContext(long handle);


    private native boolean nativeAddProcessor(long handle, int id, AudioProcessor handler);

    private native boolean nativeDeleteProcessor(long handle, int id);

    private native boolean nativeSendAudioSamples(long handle, AudioSamples samples);

    private native boolean nativeReceiveAudioSamples(long handle, byte[] buf, int size);
}
