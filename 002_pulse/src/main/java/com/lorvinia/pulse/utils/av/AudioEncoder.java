/*
 * Drives a MediaCodec audio encoder with synchronous buffer calls. open builds a format from
 * OpenParam, then configures and starts the codec. sendFrame queues 16-bit interleaved PCM with a
 * pts in ms, and null data queues end of stream. receivePacket dequeues encoded output, copying
 * each result into a new array. Callers alternate the two until a packet carries the end-of-stream
 * flag, then call close. Result codes used: 0 success, -66 try again, -88 error or finished, -1
 * not open, -4 bad parameters or configure failure.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {

    public class Packet {
        /**
         * result is 0 when a buffer was dequeued, -66 when none was ready, and -88 once encoding
         * is finished; pts is in ms.
         */
        public int result   = -88;
        public byte[] data  = null;
        public long pts     = -1;
        public int flags    = 0;
    }

    public static class OpenParam {
        /**
         * The codec code is turned into a MIME type by CodecUtil.getMIME; sampleRate must be 8000,
         * 11025, 22050, 44100 or 48000, and bitrate is snapped to 64000 or 128000.
         */
        public int codec = 0x21;
        public int bitrate = 128000;
        public int sampleRate = 44100;          /* Hz , input sample rate */
        public int channels = 2;                /* 立体双声道*/
    }

    /** encoder **/
    private MediaCodec.BufferInfo mBufferInfo   = new MediaCodec.BufferInfo();
    private ByteBuffer[] mInputBuffers          = null;
    private ByteBuffer[] mOutputBuffers         = null;

    private MediaCodec mEncoder     = null;
    private MediaFormat mInputFormat    = null;     // original
    private MediaFormat mConfiguredFormat   = null;
    /**
     * Set only when receivePacket sees INFO_OUTPUT_FORMAT_CHANGED, so getFormat returns null
     * before that.
     */
    private MediaFormat mOutFormat = null;          // encoder out

    /* sample rate */
    private int mSampleRate     = 0;
    /* channel num*/
    private int mChannels       = 0;
    private int mFrameSize      = 0;

    private boolean mEOSSet         = false;
    private boolean mEncoderDone    = false;

    private long mSendCount     = 0;
    private long mRecvCount     = 0;
    /**
     * Counted per channel; this count drives the generated pts.
     */
    private long mTotalSamples  = 0;            /* total sended samples */

    private boolean mReady = false;

    public AudioEncoder() {
    }

    public MediaFormat getFormat() {
        return mOutFormat;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public void close() {
        if (!mReady) {
            return;
        }
        mEncoder.stop();
        mEncoder.release();
        mReady = false;
    }

    /**
     * Returns 0 on success or if already open, -4 for an unsupported codec, an unsupported sample
     * rate or a configure failure, and -1 if the codec can't be created.
     */
    public int open(OpenParam param) {

        if (mReady) {
            Log.w("AudioEncoder", "already open");
            return 0;
        }

        mInputFormat = createFormatForAudio(param);
        if (mInputFormat == null) {
            return -4;
        }

        try {
            mEncoder = MediaCodec.createEncoderByType(mInputFormat.getString(MediaFormat.KEY_MIME));
        }
        catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        try {
            mEncoder.configure(mInputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e) {
            e.printStackTrace();
            mEncoder.release();
            return -4;
        }

        // Sample rate and channel count are read back from the configured format, so they reflect
        // what the codec accepted.
        mConfiguredFormat = mEncoder.getOutputFormat();

        mEncoder.start();

        mSampleRate = mConfiguredFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannels = mConfiguredFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // A reopened encoder starts over: no end of stream yet and generated pts from 0.
        mEOSSet = false;
        mEncoderDone = false;
        mTotalSamples = 0;

        mReady = true;

        Log.i("AudioEncoder", "sample-rate : " + mSampleRate);
        Log.i("AudioEncoder", "channels : " + mChannels);

        Log.i("AudioEncoder", "init() success");

        return 0;
    }

    /**
     * Returns 0 when queued, -66 if no input buffer frees up within 1 ms, -88 after end of stream
     * or on another dequeue error, and -1 if not open. The PCM must fit in one input buffer.
     */
    public int sendFrame(byte[] data, long pts) {

        if (!mReady) {
            return -1;
        }

        if(mEOSSet || mEncoderDone) {
            Log.e("AudioEncoder","sendFrame() error");
            return -88;
        }

        long timeoutUs = 1000;

        int n = -1;
        if (data == null) {
            // A timeout of -1 waits without limit, so the end-of-stream signal is always queued.
            timeoutUs = -1;
        }

        /*
            XXX:  'data == NULL' for signal EOS
         */
        n = mEncoder.dequeueInputBuffer(timeoutUs);
        if (n == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return -66;
        }
        else if (n < 0) {
            return -88;
        }

        ByteBuffer inputBuffer = mEncoder.getInputBuffer(n);

        if (data != null) {
            inputBuffer.position(0);
            inputBuffer.put(data);

            if (pts == 0) {
                //  generate pts by number of samples
                pts = mTotalSamples * 1000 / mSampleRate;
            }

            //  samples of each channel
            mTotalSamples += (data.length / 2 / mChannels);

            // The codec takes microseconds, so the ms pts is multiplied by 1000.
            mEncoder.queueInputBuffer(n, 0, data.length, pts*1000, 0);

        } else {
            //input , FLAG_END
            Log.w("AudioEncoder", "sendFrame: sent EOS ");
            mEncoder.queueInputBuffer(n, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            mEOSSet = true;
        }

        mSendCount += 1;

        return 0;
    }

    /**
     * Returns null if not open. It waits up to 500 µs for output, or without limit once end of
     * stream has been queued, so that the remaining output drains.
     */
    public Packet receivePacket() {
        if (!mReady) {
            return null;
        }

        if (mEncoderDone) {
            Log.w("AudioEncoder", "audio receivePacket() : decode done!");
            Packet p = new Packet();
            p.result = -88;
            return p;
        }

        Packet ret = new Packet();

        int n = -1;
        long timeout = 500;
        if (mEOSSet) {
            timeout = -1;
        }
        n = mEncoder.dequeueOutputBuffer(mBufferInfo, timeout);
        // Flags are copied even when no buffer was dequeued; they are meaningful only when result
        // is 0.
        ret.flags = mBufferInfo.flags;
        if(n >= 0) {
            // XXX: 可能出现在encoder input end后，还没读取完data，更不要说BUFFER_FLAG_END_OF_STREAM 的data
            ret.result = 0;
            if(mBufferInfo.size > 0) {
                // Copying lets the codec buffer be released right away; a zero-size buffer, such
                // as an end-of-stream marker, leaves data null.
                ret.data = new byte[mBufferInfo.size];
                ByteBuffer buffer = mEncoder.getOutputBuffer(n);
                buffer.get(ret.data);
            }

            ret.pts = mBufferInfo.presentationTimeUs / 1000;

            mEncoder.releaseOutputBuffer(n, false);
            if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mEncoderDone = true;
                Log.w("AudioEncoder", "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
            }

            mRecvCount += 1;
            return ret;
        }

        // Try-again, format change and other negative indexes all report -66, so the caller just
        // calls again.
        ret.result = -66;
        if(n == MediaCodec.INFO_TRY_AGAIN_LATER) {
        }
        else {
            if(n == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mOutFormat = mEncoder.getOutputFormat();
                Log.i("AudioEncoder", "dequeOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED"+"\n\t"+mOutFormat);
            }
            else {
                Log.e("AudioEncoder","dequeOutputBuffer: other : " + n);
            }
        }

        return ret;
    }

    private static MediaFormat createFormatForAudio(OpenParam param) {
        Log.d("AudioEncoder" , "createFormatForAudio() :");
        Log.d("AudioEncoder" ,"OpenParam.codec      = " + param.codec);
        Log.d("AudioEncoder" ,"OpenParam.bitrate    = " + param.bitrate);
        Log.d("AudioEncoder" ,"OpenParam.sampleRate = " + param.sampleRate);
        Log.d("AudioEncoder" ,"OpenParam.channels   = " + param.channels);

        String mime = CodecUtil.getMIME(param.codec);
        if (mime == null) {
            Log.e("AudioEncoder" , "codec not support!");
            return null;
        }
        if (!isValidSampleRate(param.sampleRate)) {
            Log.e("AudioEncoder" , "sampleRate not support!");
            return null;
        }

        // The snapped bitrate is written back into the caller's OpenParam.
        param.bitrate = adjustBitrate(param.bitrate);

        MediaFormat format = MediaFormat.createAudioFormat(mime, param.sampleRate, param.channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE     , param.bitrate);
        // The AAC LC profile is set whatever codec was requested.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        Log.i("AudioEncoder", "Input AudioFormat :\n" + format);

        return format;
    }

    private static boolean isValidSampleRate(int sampleRate) {
        int[] valid_samples = {
                8000 , 11025 , 22050 , 44100 , 48000
        };
        for (int i = 0 ; i < valid_samples.length; i++) {
            if (valid_samples[i] == sampleRate) {
                return true;
            }
        }

        return false;
    }

    /**
     * 96000 is 32000 from each value and gives 64000; 100000 gives 128000, as does any value above
     * 128000.
     */
    private static int adjustBitrate(int bitrate) {
        int[] supported_bitrate = {
                64000, 128000
        };

        //  nearest supported value, the smaller one on a tie
        if (Math.abs(bitrate - supported_bitrate[0]) <= Math.abs(bitrate - supported_bitrate[1])) {
            return supported_bitrate[0];
        }

        return supported_bitrate[1];
    }
}
