/*
 * Wraps a native mixer that combines samples from an audio file with primary (record) audio,
 * weighted by the file and record mix keys. `open` takes a Config keyed by the string constants
 * below. `sendPrimaryAudio` feeds buffers in, and `getPCMForPlay` and `getPCMForRecord` read mixed
 * PCM back, all through one handle. `close` is expected to be called explicitly; `finalize` logs
 * when the handle is still non-zero and then releases the native side.
 */
package com.lorvinia.pulse.filter;

import android.util.Log;

import com.lorvinia.pulse.Config;

public class FileRecordAudioMixer{

    /**
     * 配置：音频文件路径，String
     */
    public final static String CONFIG_PATH = "path";

    /**
     * 配置：文件音频采样数（用于防止多转一），Integer
     */
    public final static String CONFIG_SAMPLE_COUNT = "sample-count";

    /**
     * 配置：音频数据声道数，Integer
     */
    public final static String CONFIG_CHANNELS = "channels";

    /**
     * 配置：音频数据采样率，Integer
     */
    public final static String CONFIG_SAMPLE_RATE = "samplerate";

    /**
     * 配置：音频起始位置，单位毫秒，Integer
     */
    public final static String CONFIG_START_POS = "start-pos";

    /**
     * 配置：原始时长，单位毫秒，Integer
     */
    public final static String CONFIG_ORIGINAL_DURATION = "original-duration";

    /**
     * 配置：音频拉伸倍数，Real
     */
    public final static String CONFIG_AUDIO_STRETCH = "audio-stretch";

    /**
     * 配置：文件采样合成权重，Real
     */
    public final static String CONFIG_FILE_MIX_WEIGHT = "file-mix-weight";

    /**
     * 配置：声卡采样合成权重，Real
     */
    public final static String CONFIG_RECORD_MIX_WEIGHT = "record-mix-weight";

    public final static String CONFIG_REPEAT_DURATION = "repeat-duration";

    public boolean open(Config config) {
        return nativeOpen(config);
    }

    public void close() {
        nativeClose(nativeHandle);
    }

    /**
     * Buffer and size go to native code unchanged, and its int result is returned as is.
     */
    public int sendPrimaryAudio(byte[] buf, int size) {
        return nativeSendPrimaryAudio(nativeHandle, buf, size);
    }

    public int getPCMForPlay(byte[] buf, int size) {
        return nativeGetPCMForPlay(nativeHandle, buf, size);
    }

    public int getPCMForRecord(byte[] buf, int size) {
        return nativeGetPCMForRecord(nativeHandle, buf, size);
    }

    @Override
    protected void finalize() {
        // `super.finalize()` runs first. The native release then runs whether or not `close()` was
        // called, using the handle as it stands.
        try {
            super.finalize();
            // A non-zero handle at finalization is logged as a missing `close()` call, and release
            // still goes ahead.
            if (nativeHandle != 0)
                Log.e("LORVINIA", "missing explicit FileRecordAudioMixer::close()");
            nativeRelease(nativeHandle);
        } catch (Throwable t) {
            // `finalize` declares no throws clause here, so any Throwable from `super.finalize` or
            // the native release is rethrown through `sneakyThrow`.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any Throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked and erased, so at run time `t` itself is thrown. The
        // RuntimeException return type only lets callers write `throw sneakyThrow(t)`.
        throw (T) t;
    }

    private native boolean nativeOpen(Config config);

    private native void nativeClose(long handle);

    private native int nativeSendPrimaryAudio(long handle, byte[] buf, int size);

    private native int nativeGetPCMForPlay(long handle, byte[] buf, int size);

    private native int nativeGetPCMForRecord(long handle, byte[] buf, int size);

    private native void nativeRelease(long handle);

    /**
     * Native mixer handle. `finalize` compares it with 0 to detect a missing `close()`.
     */
    protected long nativeHandle;
}
