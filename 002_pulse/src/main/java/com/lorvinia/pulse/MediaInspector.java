/*
 * Reports media details in two ways. inspect returns a MediaInfo tree built by native code, whose
 * streams hold Video, Audio or Image items. checkHardwareDecodingSupport probes the file's video
 * track with MediaExtractor and MediaCodec. One instance, created eagerly, serves all callers.
 */
package com.lorvinia.pulse;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

public class MediaInspector {
    public static class MediaInfo {
        public static class AVItem {
            public int     bitrate;      /**< 平均码率 */
            public long    duration;
        }

        public static class Video extends AVItem {
            public int     width;         /**< 图片宽度 */
            public int     height;        /**< 图片高度 */
            public int     rotation;      /**< 图片旋转角度 */
            public double  framerate;     /**< 视频帧率 */
            public int     profile;       /**< profile */
            public int     level;         /**< level */
            public double  keyWeight;     /**< key */
            public String  codec_name;    /**< 格式信息 */
            public boolean directReverse; /**< 正向解码 */
            public boolean needPreprocess; /**< 是否需要预处理 */
        }

        public static class Audio extends AVItem {
            public int channels;          /**< 通道数 */
            public int sampleRate;        /**< 采样率 */
        }

        public static class Image extends AVItem {
            public int width;         /**< 图片宽度 */
            public int height;        /**< 图片高度 */
            public int rotation;      /**< 图片旋转角度 */
        }

        /**
         * Typed as the base class, so its elements can be Video, Audio or Image items.
         */
        public AVItem streams[];
    }

    private static MediaInspector instance = new MediaInspector();

    private MediaInspector() {}

    public static MediaInspector shared() {
        return instance;
    }

    private native MediaInfo nativeInspect(String filename);

    public MediaInfo inspect(String filename) {
        return nativeInspect(filename);
    }

    /**
     * @param path 媒体文件路径
     * @return 是否支持硬件解码；读取失败时返回 true
     */
    public boolean checkHardwareDecodingSupport(String path) {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            final int trackCount = extractor.getTrackCount();
            // Slot 0 keeps the last video track and slot 1 the last non-video track, so later
            // tracks overwrite earlier ones.
            final MediaFormat[] formats = {null,null};
            for (int i = 0; i < trackCount; ++i) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    formats[0] = format;
                } else {
                    formats[1] = format;
                }
            }
            // The extractor is released once the formats are read, and only the saved MediaFormats
            // are used below.
            extractor.release();

            // A file with no video track, such as an audio-only file, gives false.
            if (formats[0] == null) return false;

            final String mime = formats[0].getString(MediaFormat.KEY_MIME);

            // A decoder for the video mime type is created only to read its capabilities, and it
            // is released at once.
            final MediaCodec codec = MediaCodec.createDecoderByType(mime);
            final MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(mime);
            codec.release();

            if (capabilities == null) {
                return false;
            }

            // The track's full format is checked against what that decoder reports.
            if (capabilities.isFormatSupported(formats[0])) {
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            extractor.release();
        }
        // Reached only from the catch block, so an IOException from setDataSource or
        // createDecoderByType gives true.
        return true;
    }
}
