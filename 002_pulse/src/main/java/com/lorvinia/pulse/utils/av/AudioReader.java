/*
 * Decodes an audio file into PCM frames one call at a time by pairing an AVDemuxer, which supplies
 * compressed packets, with a MediaCodec decoder. open() must succeed first. It sets up both
 * objects, then decodes one frame to learn the frame size and caches that frame so the first
 * readNextFrame() still returns it. readNextFrame() feeds packets and drains output until it has a
 * frame, and returns null once the decoder has finished. seekTo() moves the demuxer and flushes
 * the decoder, and close() releases both so that open() can be called again.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioReader {
    private int mTrackIdx = -1;
    private long mDuration = 0;
    private int mSampleRate = 0;
    private int mChannels = 0;
    /**
     * Samples per channel in one decoded frame, taken from the first frame; it stays 0 until
     * open() succeeds.
     */
    private int mFrameSize = 0;
    /**
     * First decoded frame, kept by open() so the next readNextFrame() hands it out; seekTo() drops
     * it.
     */
    private byte[] mFirstFrameData = null;


    private AVDemuxer mDemuxer = null;
    private MediaCodec mDecoder = null;
    private MediaFormat mFormat = null;         // origin format
    private MediaFormat mConfiguredFormat = null;
    private MediaFormat mOutFormat = null;  // 解码器返回的最终 format


    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private boolean mReadEOS = false;       // 已经读到解码文件的末尾, 1: end 0:not end
    private boolean mDecoderDone = false;   // 解码器完成

    /**
     * True only between a successful open() and close(); every public call that touches the
     * decoder checks it.
     */
    private boolean mReady = false;

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Does nothing unless open() succeeded, so a second call returns at once.
     */
    public void close() {
        if (!mReady) {
            return ;
        }

        mDecoder.stop();
        mDecoder.release();
        mDemuxer.close();
        mReady = false;
    }

    /**
     * Returns 0 on success, -1 if already open or the file cannot be opened, -2 without a positive
     * duration, -3 if no decoder can be made, and -6 if no first frame decodes.
     */
    public int open(String filePath) {
        if (mReady) {
            return -1;
        }

        mDemuxer = new AVDemuxer();
        if (!mDemuxer.openForAudio(filePath)) {
            return -1;   // 打开文件出错
        }
        mFormat = mDemuxer.getFormat();
        mDuration = mDemuxer.getDuration();
        if (mDuration <= 0) {
            return -2;  // 不支持获取音频长度
        }

        // The limit is inclusive, so a delay of exactly 50 is kept.
        int kSupportMaxDelay = 50;
        String encoder_delay = "encoder-delay";
        if (mFormat.containsKey(encoder_delay)) {
            if (mFormat.getInteger(encoder_delay) > kSupportMaxDelay) {
                mFormat.setInteger(encoder_delay, 0);  // 糟糕的 delay 值，设置为默认值(0),但可能会影响到 seek
            }
        }

        try {
            mDecoder = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
            mDecoder.configure(mFormat, null, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return -3;  //  不支持创建解码器
        }

        // Sample rate and channel count come from the decoder's output format right after
        // configure(), before any data is decoded, until the decoder reports a format change.
        mConfiguredFormat = mDecoder.getOutputFormat();

        mSampleRate = mConfiguredFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannels = mConfiguredFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        mDecoder.start();

        // mReady must be true before the priming read below, because readNextFrame() returns null
        // otherwise.
        mReadEOS = false;
        mDecoderDone = false;
        mReady = true;

        mFirstFrameData = readNextFrame();
        if (mFirstFrameData == null) {
            mReady = false;
            mDecoder.stop();
            mDecoder.release();
            mDemuxer.close();
            return -6;   // 解码失败
        }

        // Example: a 4096-byte stereo frame gives 4096 / 2 / 2 = 1024 samples per channel.
        // mChannels may already have been updated by a format change during the priming read.
        mFrameSize = mFirstFrameData.length / mChannels  / 2;  // 2: 每个 16 位采样的字节数

        Log.i("AudioReader", "sample rate : " + mSampleRate);
        Log.i("AudioReader", "channels : " + mChannels);
        Log.i("AudioReader", "frame size : " + mFrameSize);
        Log.i("AudioReader", "open() success");
        return 0;
    }

    /**
     * Returns the demuxer's seek result, which is negative on failure, or -1 when not open.
     */
    public long seekTo(long ms) {
        if (!mReady) {
            return -1;
        }

        mFirstFrameData = null;
        // The demuxer takes microseconds, so 1500 ms becomes 1500000.
        long ret = mDemuxer.seekTo(ms * 1000);
        if (ret<0) {
            Log.e("AudioReader", "omDemuxer.seekTo(" + (ms*1000) + ") return : " + ret);
            Log.e("AudioReader", "duration = " + mDemuxer.getDuration());
        }
        mDecoderDone = false;
        mReadEOS = false;
        // The flush runs even when the seek fails. It discards queued input and output so that
        // decoding continues from the demuxer's new position.
        mDecoder.flush();
        return ret;  // ret < 0 表示失败
    }

    /**
     * Waits up to 10 ms. A negative bufferIdx means no data; a format change updates mOutFormat,
     * the sample rate and the channel count.
     */
    private DequeOutRes dequeOutputBuffer() {
        DequeOutRes res = new DequeOutRes();
        long kTimeOut = 10000;
        res.bufferIdx = mDecoder.dequeueOutputBuffer(mBufferInfo, kTimeOut);

        if (res.bufferIdx < 0) {
            switch (res.bufferIdx) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:   // -1 超时
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: // -2:   输出格式改变，目前只能调用 decoder.getOutputFormat() 这样获取输出
                    mOutFormat = mDecoder.getOutputFormat();
                    mSampleRate = mOutFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mChannels = mOutFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.e("AudioReader", "dequeOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED");
                    break;
                default:    // other
                    Log.e("AudioReader", "dequeOutputBuffer:  other : " + res.bufferIdx);
                    break;
            }
        } else {
            ByteBuffer outBuf = mDecoder.getOutputBuffer(res.bufferIdx);
            // Output time is converted from microseconds to milliseconds, so 23219 µs gives 23 ms.
            res.pts = mBufferInfo.presentationTimeUs / 1000;
            Log.d("AudioReader", "dequeOutputBuffer:  got : " + res.pts);
            // A fresh array of the reported size is copied out so the buffer can go back to the
            // decoder at once, without rendering.
            res.pcm = new byte[mBufferInfo.size];
            outBuf.get(res.pcm);
            outBuf.clear();
            mDecoder.releaseOutputBuffer(res.bufferIdx, false);

            // The end flag can arrive on a buffer that still carries data. That data is still
            // returned, and the next readNextFrame() call sees mDecoderDone and returns null.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mDecoderDone = true;
                Log.i("AudioReader", "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
            }
        }
        return res;
    }

    /**
     * Result of one output poll: bufferIdx mirrors dequeueOutputBuffer(), while pcm and pts (in
     * ms) are set only for a real buffer index.
     */
    public class DequeOutRes {
        public long pts = -1;
        public int bufferIdx = -1;
        public byte[] pcm = null;
    }

    /**
     * Returns one decoded PCM frame, or null when not open or when the stream is finished.
     */
    public byte[] readNextFrame() {
        if (!mReady) {
            return null;
        }


        if (mFirstFrameData != null) {
            Log.w("AudioReader", "readNextFrame() return cached ...");
            byte[] data = mFirstFrameData;
            mFirstFrameData = null;
            return data;
        }
        if (mDecoderDone) {
            Log.w("AudioReader", "readNextFrame() END ...");
            return null;
        }


        // Once the end marker is queued, polling goes on until the decoder's last output.
        DequeOutRes res;
        do {
            res = dequeOutputBuffer();
            // Timeouts, format changes and empty buffers are not frames. Before end of stream is
            // queued, this loop polls only once and then falls through to feed input.
            if (res.bufferIdx >= 0 && res.pcm != null && res.pcm.length > 0) {
                return res.pcm;
            }
        } while (mReadEOS && !mDecoderDone);

        while (!mReadEOS) {
            long kTimeOutUs = 10000;
            // On a timeout bufferIdx is negative, nothing is fed on this pass, and output is
            // polled before input is tried again.
            int bufferIdx = mDecoder.dequeueInputBuffer(kTimeOutUs);
            if (bufferIdx >= 0) {
                ByteBuffer buffer = null;
                buffer = mDecoder.getInputBuffer(bufferIdx);
                AVDemuxer.Packet pk = mDemuxer.readNextPacket();
                if (pk != null) {
                    buffer.put(pk.data);
                    Log.d("AudioReader", "readNextFrame: sent : " + pk.pts);
                    mDecoder.queueInputBuffer(bufferIdx, 0, pk.size, pk.pts, 0);
                } else {
                    Log.i("AudioReader", "readNextFrame: sent EOS ");
                    // A null packet means the file is exhausted, so an empty buffer flagged end of
                    // stream is queued, and mReadEOS stops any further feeding.
                    mDecoder.queueInputBuffer(bufferIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mReadEOS = true;
                }
            }


            while (true) {   // 需要取出解码器的剩余数据
                res = dequeOutputBuffer();
                if (res.bufferIdx >= 0 && res.pcm != null && res.pcm.length > 0) {
                    return res.pcm;
                }
                Log.w("AudioReader", "dequeOutputBuffer():1 continue ..." );
                // 未送完输入时回去继续送数据; 解码器输出结束后不再等待
                if (!mReadEOS || mDecoderDone) {
                    break;
                }
            }
        }

        // Reached only after end of stream was queued and the decoder finished without producing
        // more data.
        return null;
    }

}
