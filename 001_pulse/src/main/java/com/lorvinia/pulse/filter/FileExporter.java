package com.lorvinia.pulse.filter;

import android.graphics.Bitmap;

import com.lorvinia.pulse.PermissionManager;

import org.lasque.tusdkpulse.core.utils.TLog;

/**
 * Exports encoded video and audio to a file. Call open first, then send images and audio, then
 * close. PITCH_TYPE_* values 0 to 4 go in Config.pitchType.
 */
public class FileExporter
{
    /**
     * This type has no fields.
     */
    public static class FileInfo
    {
    }

    /**
     * 变声类型
     */
    /**
     * 正常
     */
    public static final int PITCH_TYPE_Normal = 0;

    /**
     * 怪兽
     */
    public static final int PITCH_TYPE_Monster = 1;

    /**
     * 大叔
     */
    public static final int PITCH_TYPE_Uncle = 2;

    /**
     * 萝莉
     */
    public static final int PITCH_TYPE_Girl = 3;

    /**
     * 女神
     */
    public static final int PITCH_TYPE_Lolita = 4;

    public FileExporter()
    {

    }

    /**
     * finalize does no native teardown. close is the only path that reaches nativeClose.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Defaults are framerate 20, stretch 1.0, isMirror 0, pitchType Normal, watermarkPosition -1
     * and keyint 1. Width, height, channels and sampleRate default to 0.
     */
    public static class Config
    {
        /**
         * 视频输出路径
         */
        public String savePath;

        /**
         * 视频宽
         * width of output file
         */
        public int width;

        /**
         * 视频高
         * height of output file
         */
        public int height;

        /**
         * 默认fps
         * fps of output file
         */
        public int framerate = 20;

        /**
         * 默认声道数
         * audio channel count of output
         */
        public int channels;

        /**
         * 默认采样率
         * audio sample rate of output
         */
        public int sampleRate;

        /**
         * 拉伸倍数：拉伸倍数外面控制
         * 目前视频仅支持慢动作拉伸
         * Currently, the video only supports slow motion stretching
         */
        public double stretch = 1.0d;

        /**
         * 是否镜像
         */
        public int isMirror = 0;

        /**
         * 正常
         * 变声类型 BV voice mode，non pw_normal则需要有audio流
         * BV voice mode，non pw_normal requires audio stream
         */
        public int pitchType = PITCH_TYPE_Normal;

        /**
         * 水印的位图 watermarkBitmap
         */
        public Bitmap watermark;

        /**
         * 水印的位置  watermark position
         */
        public int watermarkPosition = -1;

        /**
         *
         * keyfame frequency
         */
        public int keyint = 1;
    }

    /**
     * 打开输出器，准备编码
     * Open the exporter and prepare the encoding.
     */
    public boolean open(Config config) {
        // Without "fe.flt.speed" permission, stretch is reset to 1.0 in the caller's own Config,
        // so the caller sees the change after open returns. Opening still goes ahead.
        if(!PermissionManager.getInstance().checkPermission("fe.flt.speed")){
            TLog.e("Missing permission,stretch can only be used 1");
            config.stretch = 1.0d;
        }
        return nativeOpen(config);
    }

    /**
     * 输出画面
     * Output screen
     */
    public boolean sendImage(Image image, long pts)
    {
        // This is checked on every frame. Without "fe.record" permission the frame is dropped and
        // native code is never reached.
        if(!PermissionManager.getInstance().checkPermission("fe.record")){
            TLog.e("Missing permission,cannot send image");
            return false;
        }
        return nativeSendImage(nativeHandle, image,  pts);
    }

     /**
     * 输出音频
     * Output audio stream
     */
    public boolean sendAudioData(byte[] input, int sampleNum, long pts)
    {
        // This is the same per-call "fe.record" check as sendImage. Without it the audio is
        // dropped and false is returned.
        if(!PermissionManager.getInstance().checkPermission("fe.record")){
            TLog.e("Missing permission,cannot send audio data");
            return false;
        }
        return nativeSendAudioData(nativeHandle, input, sampleNum, pts);
    }

    /**
     * 关闭输出器，flush all encode task
     * Close the output device and flush all encode tasks
     */
    public void close()
    {
        nativeClose(nativeHandle);
    }

    /**
     * This is static and needs no opened exporter.
     */
    public static boolean MergeVideoFiles(String outputFile, String[] inputFiles) {
        return nativeMergeVideoFiles(outputFile, inputFiles);
    }

    private native boolean nativeOpen(Config config);

    private native void nativeClose(long handle);

    private native boolean nativeSendImage(long handle, Image image, long pts);

    private native boolean nativeSendAudioData(long handle, byte[] input, int sampleNum, long pts);

    private static native boolean nativeMergeVideoFiles(String outputFile, String[] inputFiles);

    /**
     * nativeOpen receives no handle, so this field can only be filled from native code.
     */
    private long nativeHandle;
}
