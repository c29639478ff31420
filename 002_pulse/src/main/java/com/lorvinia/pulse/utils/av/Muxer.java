/*
 * Wraps a MediaMuxer that writes an MP4 file with at most one AVC video track and one AAC audio
 * track. Calls must follow the order init(), addVideo()/addAudio(), start(),
 * writeVideo()/writeAudio(), stop(). mReady separates the track-adding phase from the writing
 * phase, and each method returns a negative code when called in the wrong one. A track is added
 * either from a ready MediaFormat or from raw codec-specific data, and writes take millisecond
 * timestamps that are converted to microseconds.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Muxer {
    private final String TAG = "SDKUTIL.Muxer";

    private MediaMuxer mMuxer = null;
    /**
     * Track indices from addTrack(); -1 means the track is not added, and any other value blocks a
     * second add of that kind.
     */
    private int mAudIdx = -1;
    private int mVidIdx = -1;

    private MediaFormat mAudioFormat = null;
    private MediaFormat mVideoFormat = null;

    private boolean mReady = false;

    /**
     * Returns false if the file cannot be opened for writing; the muxer must exist before any
     * track is added.
     */
    public boolean init(String filePath) {
        try {
            mMuxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fails if init() was not called, if the muxer is already started, or if MediaMuxer.start()
     * throws; only success allows writes.
     */
    public boolean start() {
        if (mMuxer == null) {
            return false;
        }

        if (mReady) {
            return false;
        }

        try {
            mMuxer.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        mReady = true;
        return true;
    }

    /**
     * The muxer is released and cleared, also when stopping throws, so writing again needs a new
     * init() and tracks added anew.
     */
    public void stop() {
        if (mMuxer == null) {
            return;
        }

        if (!mReady) {
            return ;
        }
        try {
            mMuxer.stop();
            mMuxer.release();
            mMuxer = null;
        }
        catch (Exception e) {
            e.printStackTrace();
            mMuxer.release();
            mMuxer = null;
        }
        mReady = false;
        // Indices are reset so that after a new init() both tracks can be added again.
        mVidIdx = -1;
        mAudIdx = -1;
    }

    /**
     * Accepts only video/avc. Returns the track index, or -11 before init(), -1 after start(), -2
     * if a video track exists, -3 for null and -4 for another MIME.
     */
    public int addVideo(MediaFormat format) {
        if (mMuxer == null) {
            return -11;
        }

        if (mReady) {
            return -1;  // must be called before start()
        }

        if (mVidIdx != -1) {
            return -2;  // already added
        }

        if (format == null) {
            return -3;  // invalid format
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!mime.equals("video/avc")) {
        	 return -4;  // mime not match
		}
		
        mVidIdx = mMuxer.addTrack(format);
        mVideoFormat = format;
        return mVidIdx;
    }

    /**
     * Builds the AVC format from width and height, with csd split into csd-0/csd-1 by CodecUtil.
     * Csd that lacks a leading start code gives -3.
     */
    public int addVideo(byte[] csd, int width, int height) {
        if (mMuxer == null) {
            return -11;
        }

        if (mReady) {
            return -1;  // must be called before start()
        }

        if (mVidIdx != -1) {
            return -2;  // already added
        }

        if (csd == null || width <= 0 || height <= 0) {
            return -3;  // invalid format
        }

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        if (CodecUtil.setupFormatCSD(format, csd) < 0) {
            return -3;  // invalid format
        }
        mVidIdx = mMuxer.addTrack(format);
        mVideoFormat = format;
        return mVidIdx;
    }

    public int addAudio(MediaFormat format) {
        if (mMuxer == null) {
            return -11;
        }

        if (mReady) {
            return -1;  // must be called before start()
        }

        if (mAudIdx != -1) {
            return -2;  // already added
        }

        if (format == null) {
            return -3;  // null audio format
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!mime.equals("audio/mp4a-latm")) {
            return -4;
        }

        mAudIdx = mMuxer.addTrack(format);
        mAudioFormat = format;
        return mAudIdx;
    }

    /**
     * The whole csd goes into csd-0 unchanged, unlike the AVC path, which splits it.
     */
    public int addAudio(byte[] csd, int sampleRate, int channels) {
        if (mMuxer == null) {
            return -11;
        }

        if (mReady) {
            return -1;  // must be called before start()
        }

        if (mAudIdx != -1) {
            return -2;  // already added
        }

        if (csd == null || sampleRate <= 0 || channels <= 0) {
            return -3;  // null audio format
        }

        MediaFormat format =  MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
        ByteBuffer buff = ByteBuffer.allocate(csd.length);
        buff.put(csd);
        buff.flip();
        format.setByteBuffer("csd-0", buff);
        mAudIdx = mMuxer.addTrack(format);
        mAudioFormat = format;
        return mAudIdx;
    }

    /**
     * Returns the data length on success and -2 for null or empty data. The bytes are copied into
     * a new buffer, so the caller keeps its array.
     */
    public int writeVideo(byte[] data, long pts, int bufferFlag) {
        if (mMuxer == null) {
            return -11;
        }

        if (!mReady) {
            return -1;  // call start() first
        }

        if (data == null || data.length == 0) {
            return -2;
        }

        ByteBuffer buff = ByteBuffer.allocate(data.length);
        buff.put(data);
        buff.flip();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.offset = 0;
        info.size = data.length;
        info.flags = bufferFlag;
        // Milliseconds to microseconds: pts 40 becomes 40000.
        info.presentationTimeUs = pts * 1000;

        mMuxer.writeSampleData(mVidIdx, buff, info);
        return data.length;
    }

    public int writeAudio(byte[] data, long pts, int bufferFlag) {
        if (mMuxer == null) {
            return -11;
        }

        if (!mReady) {
            return -1;  // call start() first
        }

        if (data == null || data.length == 0) {
            return -2;
        }

        ByteBuffer buff = ByteBuffer.allocate(data.length);
        buff.put(data);
        buff.flip();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.offset = 0;
        info.size = data.length;
        info.flags = bufferFlag;
        info.presentationTimeUs = pts * 1000;

        // A sample at pts 0 ms is dropped and reported as 0 bytes written rather than as an error
        // code.
        if (info.presentationTimeUs == 0) {
            Log.w(TAG, "invalid pts == 0, ignore.");
            return 0;
        }
        mMuxer.writeSampleData(mAudIdx, buff, info);
        return data.length;
    }
}
