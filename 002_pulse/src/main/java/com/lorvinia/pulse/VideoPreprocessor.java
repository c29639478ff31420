/*
 * Transcodes the video track of one input file into an MP4 file. An extractor feeds a decoder, the
 * decoder renders into a GL OutputSurface, and that surface is drawn onto the encoder's input
 * surface; a muxer then writes the encoder's output. open() builds the muxer, extractor and
 * encoder on the caller's thread, starts the worker thread, waits for it to set up GL, then
 * configures the decoder onto the GL surface. start() lets the worker run its pump loop, while
 * cancel() and close() set an abort flag under the object lock. mState goes from 0 to 1 when
 * opened, 2 when started and -1 when closed.
 */
package com.lorvinia.pulse;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoPreprocessor implements Runnable {
    private Thread mThread;

    private MediaExtractor mExtractor;
    private int videoInTrackIndex = -1;
    private MediaFormat videoInFMT = null;

    /**
     * Input size and rate come from MediaInspector; mWidth and mHeight are the output size after
     * any rotation swap.
     */
    private int mInWidth = 0;
    private int mInHeight = 0;
    private int mInRotate = 0;
    private int mInFPS = 0;
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * In microseconds, from Config milliseconds times 1000; mDuration stays -1 when there is no
     * length limit.
     */
    private long mStart = 0;
    private long mDuration = -1;
    private long mStartOffset = -1;
    private long mLastOutTime = -1;
    /**
     * Milliseconds per output frame; 0 keeps the decoder's own timestamps and disables dropping
     * frames.
     */
    private double mOutFrameTime = 0;
    /**
     * Index of the last output slot drawn, -1 until the first frame is drawn.
     */
    private long mCurFramePos = -1;
    private boolean mReadEOS = false;
    private boolean mDecEOS = false;
    private boolean mEncEOS = false;
    private boolean mRunning = true;

    private MediaFormat videoFMT = null;
    private MediaMuxer mMuxer;
    private int mVideoTrackIndex = -1;
    private MediaCodec mDecoder = null;
    private MediaCodec mEncoder = null;
    private OutputSurface mOutSurface = null;
    private GLContext mGLCtx = new GLContext();
    private Surface mEncoderSurface = null;

    private long mFrames = 0;
    private boolean mAbort = false;
    /**
     * Each monitor guards one flag: mInitDone, mStarted and mEncEnd.
     */
    private Object mINITObj = new Object();
    private Object mSTARTObj = new Object();
    private Object mENDObj = new Object();
    private boolean mEncEnd = false;
    private boolean mInitDone = false;
    private boolean mStarted = false;

    private int mState = 0;

    private Listener mListener = null;

    private int vv = 0;
    /**
     * This is the worker thread. The GL context must be created and current here before
     * OutputSurface is made, because open() is blocked on mINITObj until then. The thread then
     * waits on mSTARTObj for start(), or for close() before start.
     */
    @Override
    public void run() {
        Log.e("VideoPreprocessor", "Handler 1111111");
        mGLCtx.createForEncoder(null, mEncoderSurface);
        mGLCtx.makeCurrent();
        mOutSurface = new OutputSurface();
        Log.e("VideoPreprocessor", "Handler 2222222");
        mOutSurface.create(mGLCtx);

        synchronized (mINITObj){
            mInitDone = true;
            mINITObj.notifyAll();
        }
        try {
            synchronized (mSTARTObj){
                while (!mStarted){
                    mSTARTObj.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The codecs are started on the worker only after start() or close() has set mStarted; the
        // decoder was already configured in open() onto mOutSurface.
        mEncoder.start();
        mDecoder.start();

        while (mRunning) {
            if (!mReadEOS){
                int qIdx = mDecoder.dequeueInputBuffer(10000);
                if (qIdx >= 0) {
                    // This shares the lock with cancel() and close(), so the abort flag
                    // cannot change while a sample is being read and queued.
                    synchronized (this) {
                        if (mAbort) {
                            Log.e("VideoPreprocessor", "mAbort: cancelled");
                            mDecoder.queueInputBuffer(qIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            mReadEOS = true;
                        } else {
                            ByteBuffer buf = mDecoder.getInputBuffer(qIdx);
                            buf.clear();
                            int sz = mExtractor.readSampleData(buf, 0);
                            // The sample time is read before advance(), which moves the extractor
                            // to the next sample.
                            long eventTime = mExtractor.getSampleTime();
                            mExtractor.advance();
                            if (sz < 0){
                                mDecoder.queueInputBuffer(qIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                Log.e("VideoPreprocessor", "onInputBufferAvailable: EOS");
                                mReadEOS = true;
                            }else if (mDuration > 0 && eventTime > (mStart+mDuration)){
                                mDecoder.queueInputBuffer(qIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                Log.e("VideoPreprocessor", "onInputBufferAvailable: out of range ["+eventTime+" > "+mStart+"+"+mDuration);
                                mReadEOS = true;
                            }else {
                                mDecoder.queueInputBuffer(qIdx, 0, sz, eventTime, 0);
                            }
                        }
                    }
                }
            }

            if(!mDecEOS){
                int decoderTimeoutUs = 10000;
                if (mReadEOS){
                    // Once input has ended, a timeout of -1 blocks until the decoder's next
                    // output, so the loop does not spin while draining.
                    decoderTimeoutUs = -1;
                }
                MediaCodec.BufferInfo oinfo = new MediaCodec.BufferInfo();
                int status = mDecoder.dequeueOutputBuffer(oinfo, decoderTimeoutUs);
                if (status >= 0){
                    ByteBuffer obuf = mDecoder.getOutputBuffer(status);
                    mDecoder.getOutputFormat(status);

                    long pt = oinfo.presentationTimeUs;
                    long presentationTimeMs = pt/1000;
                    boolean render = oinfo.size != 0;
                    long pos = -1;
                    if (mOutFrameTime > 0){
                        // drop frames that fall before the start or into an already written output slot
                        pos = (long) ((pt - mStart)/1000.0/mOutFrameTime);
                        if (pos < 0||mCurFramePos == pos){
                            render = false;
                        }
                    }
                    // With render true the frame goes to mOutSurface's Surface; with false the
                    // buffer is discarded.
                    mDecoder.releaseOutputBuffer(status,render);
                    if (render) {
                        // Waits for the released frame to reach the GL texture, then draws it at
                        // the output size into the encoder's EGL surface.
                        mOutSurface.awaitNewImage();
                        mOutSurface.drawImageToSurface(mWidth, mHeight);

                        // presentation time in nanoseconds; without an output rate the source time is kept
                        long drawTime = mOutFrameTime > 0 ? (long)(pos * mOutFrameTime * 1000000) : pt * 1000;
                        // Example: slot 3 at 33.33 ms gives about 100,000,000 ns, so output
                        // timestamps count from mStart rather than from the file's start.
                        // swapBuffers then hands the frame to the encoder.
                        mGLCtx.setPresentationTime(drawTime);
                        mGLCtx.swapBuffers();
                        Log.e("VideoPreprocessor", "output surface::[ "+ mFrames +" ] in : "+oinfo.presentationTimeUs/1000+" -> out: "+drawTime/1000000);
                        mFrames++;

                        mLastOutTime = presentationTimeMs;
                        mCurFramePos = pos;
                    }

                    // The encoder takes its input from a surface, so the decoder's end of stream
                    // reaches it through signalEndOfInputStream rather than through a flagged
                    // buffer.
                    if ((oinfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                        Log.e("VideoPreprocessor", "output surface: draw image 3:[ "+ mFrames +" ] :EOS ");
                        mEncoder.signalEndOfInputStream();
                        mDecEOS = true;
                    }
                }
            }

            if (!mEncEOS){
                // A zero timeout keeps encoder polling from stalling the loop while decoding goes
                // on; after the decoder's end of stream, the loop blocks until the encoder drains.
                long encoderTimeoutUs = 0;
                if (mDecEOS){
                    encoderTimeoutUs = -1;
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int status = mEncoder.dequeueOutputBuffer(info, encoderTimeoutUs);
                if (status >= 0){
                    ByteBuffer obuf = mEncoder.getOutputBuffer(status);
                    // An end of stream that comes before the encoder's format finds the muxer not started.
                    if (mVideoTrackIndex >= 0){
                        mMuxer.writeSampleData(mVideoTrackIndex, obuf, info);
                    }
                    if(mListener!=null){
                        mListener.onEvent(Action.WRITTING, info.presentationTimeUs/1000);
                    }
                    mEncoder.releaseOutputBuffer(status, false);
                }else if (status==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    MediaFormat format = mEncoder.getOutputFormat();
                    mVideoTrackIndex = mMuxer.addTrack(format);
                    mMuxer.start();
                }

                // For statuses other than a buffer index, info still has its zeroed flags, so only
                // a real end-of-stream buffer gets here.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0) {
                    mEncEOS = true;
                    Log.e("VideoPreprocessor", "Encoder : BUFFER_FLAG_END_OF_STREAM");
                    // Wakes close(), which may be waiting for the encoder to finish.
                    synchronized (mENDObj){
                        mEncEnd = true;
                        mENDObj.notifyAll();
                    }
                    break;
                }
            }
        }

        // The muxer, once the encoder's format has started it, is stopped before release so the
        // file gets finished. The GL context is destroyed last, after the surface that uses it.
        if (mVideoTrackIndex >= 0){
            mMuxer.stop();
        }
        mEncoder.stop();
        mDecoder.stop();
        mEncoderSurface.release();
        mEncoder.reset();
        mEncoder.release();
        mDecoder.release();
        mMuxer.release();
        mExtractor.release();
        mOutSurface.release();
        mGLCtx.destroy();
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    /**
     * Returns true and sets state 1 only when every step succeeds: muxer, extractor with a video
     * track, encoder surface, worker GL init and decoder.
     */
    public boolean open(Config conf){
        Log.e("VideoPreprocessor", "open()");
        try {
            mMuxer = new MediaMuxer(conf.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(conf.inputPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The first track with a video/ MIME type is selected; other tracks are ignored.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mExtractor.selectTrack(i);
                videoInTrackIndex = i;
                videoInFMT = format;
                break;
            }
        }
        if (conf.start > 0) {
            // The seek goes to the sync sample at or before the start time so decoding begins on a
            // key frame; earlier frames are dropped by slot later.
            mExtractor.seekTo(conf.start * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mStart = conf.start * 1000;
        }
        if (conf.duration > 0) {
            mDuration = conf.duration * 1000;
        }
        if (videoInTrackIndex < 0) {
            Log.e("VideoPreprocessor", "open: video track not found!");
            return false;
        }
        // If several video streams are reported, the last one's values are kept.
        MediaInspector.MediaInfo mediaInfo = MediaInspector.shared().inspect(conf.inputPath);
        for (MediaInspector.MediaInfo.AVItem item : mediaInfo.streams) {
            if (item instanceof MediaInspector.MediaInfo.Video){
                mInWidth = ((MediaInspector.MediaInfo.Video) item).width;
                mInHeight = ((MediaInspector.MediaInfo.Video) item).height;
                mInFPS = (int)((MediaInspector.MediaInfo.Video) item).framerate;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The rotation key is read only on API 23 and up; older devices get 0.
            if (videoInFMT.containsKey("rotation-degrees")) {
                mInRotate = videoInFMT.getInteger("rotation-degrees");
            }
        }else {
            mInRotate = 0;
        }
        // Example: a 1920x1080 track with rotation 90 or 270 gets an output size of 1080x1920.
        if (mInRotate%180 == 90){
            mWidth = mInHeight;
            mHeight = mInWidth;
        }else {
            mWidth = mInWidth;
            mHeight = mInHeight;
        }
        // The encoder uses the same MIME type as the input track.
        String mime = videoInFMT.getString(MediaFormat.KEY_MIME);
        try {
            videoFMT = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
            mEncoder = MediaCodec.createEncoderByType(mime);
            setupEncFormat(videoFMT, conf, mEncoder);
            mEncoder.reset();
            mEncoder.configure(videoFMT, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoderSurface = mEncoder.createInputSurface();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // mEncoderSurface stays null if format setup, configure or surface creation threw.
        if (mEncoderSurface == null) {
            Log.e("VideoPreprocessor", "codec can not support this video");
            return false;
        }

        // The thread starts only now because run() builds its GL context on mEncoderSurface; this
        // thread then waits until mInitDone is set.
        mThread = new Thread(this);
        mThread.start();
        try {
            synchronized (mINITObj){
                while (!mInitDone){
                    mINITObj.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            mDecoder = MediaCodec.createDecoderByType(mime);
            // The decoder is configured after the worker's init because it renders into
            // mOutSurface's Surface, which is created on the worker.
            mDecoder.configure(videoInFMT, mOutSurface.getSurface(), null, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if(mListener!=null){
            mListener.onEvent(Action.OPEN, 0);
        }

        mState = 1;
        return true;
    }

    /**
     * With wait false, the worker aborts first. Once started, this blocks until the encoder
     * reaches end of stream. If the object was only opened, there is no wait: the worker is let
     * go with the abort flag set, so it ends at once and still releases what open() made.
     */
    public void close(boolean wait){
        Log.e("VideoPreprocessor", "close(wait:"+wait+")");
        // Only an opened or started object can be closed; state -1 afterwards makes later start,
        // cancel and close calls return early.
        if (mState != 1&&mState!=2){
            Log.e("VideoPreprocessor", "close(): not allowed!");
            return;
        }

        // The abort makes the worker queue end of stream at its next input buffer, so the pipeline
        // drains and the wait below ends.
        if(!wait || mState == 1){
            synchronized (this){
                mAbort = true;
            }
        }
        if (mState == 1){
            synchronized (mSTARTObj){
                mStarted = true;
                mSTARTObj.notifyAll();
            }
        }
        if (mState == 2){
            synchronized (mENDObj){
                try {
                    while (!mEncEnd){
                        mENDObj.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mListener != null){
            mListener.onEvent(Action.CLOSE, 0);
        }

        mState = -1;
    }

    public boolean start(){
        Log.e("VideoPreprocessor","start()");
        if (mState != 1){
            Log.e("VideoPreprocessor","start(): open() not called");
            return false;
        }

        // Wakes the worker blocked in run(); state 2 then lets cancel() and close() wait for the
        // end of encoding.
        synchronized (mSTARTObj){
            mStarted = true;
            mSTARTObj.notifyAll();
        }
        mState = 2;

        if(mListener!=null){
            mListener.onEvent(Action.START, 0);
        }

        return true;
    }

    public boolean cancel(){
        Log.e("VideoPreprocessor","cancel()");
        if (mState != 2){
            Log.e("VideoPreprocessor","cancel(): start() not called");
            return false;
        }

        // Does not wait: the worker sees the flag at its next input buffer and finishes the file
        // with the frames encoded so far.
        synchronized (this){
            mAbort = true;
        }

        if(mListener!=null){
            mListener.onEvent(Action.CANCEL, 0);
        }

        return true;
    }

    /**
     * Also sets mOutFrameTime as a side effect. The bitrate mode is the first one the encoder
     * supports among CQ, VBR and CBR; if none is supported, a bitrate of 0 is set.
     */
    private void setupEncFormat(MediaFormat format, Config conf, MediaCodec encoder) {
        MediaCodecInfo.EncoderCapabilities cap = encoder.getCodecInfo()
                .getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME))
                .getEncoderCapabilities();

        // keyint 0 requests all key frames (interval 0) and switches to larger bitrate factors;
        // any other keyint gives a 1-second interval.
        boolean autoIntraFrame = true;
        int gop = 1;
        if (conf.keyint == 0) {
            autoIntraFrame = false;
            gop = 0;
        }
        int bitrate = 0;

        if (conf.outFramerate > 0){
            // Example: 30 fps gives 33.33 ms per frame.
            mOutFrameTime = 1000.0/conf.outFramerate;
        }


        if (cap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
            // bitrate starts at 0, so this branch always applies. Example: 1280x720 gives 921,600
            // × 6 = 5,529,600 bps, or × 32 with all key frames.
            if (bitrate <= 0) {
                bitrate = mWidth * mHeight * 6;
                if (!autoIntraFrame) {
                    bitrate = mWidth * mHeight * 32;
                }
            }

            Log.i("VideoPreprocessor", "VideoEncoder::BITRATE_MODE_CQ...  bitrate : " + bitrate);

        } else if (cap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

            if (bitrate <= 0) {
                bitrate = mWidth * mHeight * 10;
                if (!autoIntraFrame){
                    bitrate = mWidth * mHeight * 90;
                }
            }

            Log.i("VideoPreprocessor", "VideoEncoder::BITRATE_MODE_VBR ...  bitrate : " + bitrate);

        } else if (cap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {

            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

            if (bitrate <= 0) {
                bitrate = mWidth * mHeight * 8;
                if (!autoIntraFrame){
                    bitrate = mWidth * mHeight * 32;
                }
            }

            Log.i("VideoPreprocessor", "VideoEncoder::BITRATE_MODE_CBR... bitrate : " + bitrate);
        }

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

        if (conf.outFramerate > 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, conf.outFramerate);
        }else {
            // Without an output rate, the inspected input rate is used, truncated to int.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mInFPS);
        }

        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
        // The surface colour format is used because frames arrive through the input surface from
        // GL.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

    }

    /**
     * WRITTING is reported on the worker thread with the encoder output time in ms; the other
     * events come on the caller's thread with 0.
     */
    public interface Listener{
        void onEvent(Action action, long ms);
    }

    public enum Action{
        OPEN,
        CLOSE,
        START,
        CANCEL,
        WRITTING
    }

    /**
     * start and duration are in milliseconds, and a duration of 0 or less means no limit;
     * outFramerate of 0 or less keeps source timestamps.
     */
    public static class Config {
        public String inputPath;
        public String outputPath;
        public long start = 0;
        public long duration = -1;
        public int keyint = 1;
        public int outFramerate = 30;
    }
}
