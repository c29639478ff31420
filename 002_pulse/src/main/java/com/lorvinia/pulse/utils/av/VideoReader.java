/*
 * Decodes the first video track of a file with MediaExtractor and a MediaCodec decoder whose
 * output goes to an OutputSurface, then draws each decoded frame into a texture the caller
 * supplies. open picks the track, reads size, rotation, frame rate and duration, and starts the
 * decoder. readNextFrame alternates between feeding compressed samples and draining output until
 * one frame is drawn or the stream ends. Timestamps are in milliseconds, relative to the first
 * sample's time. seek moves the extractor to a sync sample and sets a minimum output time so that
 * earlier decoded frames are not drawn, and close releases the codec, extractor and surface and
 * resets the state for a later open.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.lorvinia.pulse.MediaInspector;
import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoReader
{
    /**
     * Result of one output dequeue: bufferIdx is the raw dequeue result, and tex is set only when
     * drawing into the texture gave glerror 0.
     */
    public class DequeOutRes
    {
        public int     tex    = -1;
        public long    pts    = -1;
        public int     glerror = 0;

        public int bufferIdx = -1;
        public boolean rendered    = false;

        /**
         * True when a real output buffer with nonzero size was dequeued.
         */
        public boolean available(){
            return bufferIdx >= 0 && rendered;
        }
    }

    /**
     * Display width, already swapped with height for a 90 or 270 degree rotation.
     */
    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public long getDuration()
    {
        return mDuration;
    }

    /**
     * From the track's frame-rate key, otherwise from MediaInspector; either way a whole number.
     */
    public double getFramerate()
    {
        return mFramerate;
    }

    public void close()
    {
        if (!mReady)
            return;

        // The decoder is stopped before it is released, then the extractor and the surface follow.
        mDecoder.stop();
        mDecoder.release();

        mExtractor.release();

        mOutSurface.release();

        // A later open reads from the start again.
        mReady = false;
        mReadEOS = false;
        mDecoderDone = false;
        supportFlush = false;
        // -1 removes the minimum output time.
        mMinOutTS = -1;
    }

    /**
     * @param path 视频地址
     * @param eglContext 自建的 EGLContext
     * @return 错误码：0：成功；  非0：失败
     *                  <br> -1: 调用错误
     *                  <br>-2: 读取视频有错误
     *                  <br>-3: 没找到视频Track
     *                  <br>-4: 配置 解码器 出错
     *                  <br>-5: 设置 解码器 的 Surface 出错
     */
    public int open(String path, GLContext eglContext)
    {
        // A second open without close fails with -1 and leaves the current file open.
        if (mReady)
            return -1;

        mExtractor = new MediaExtractor();

        // select video track
        try
        {
            mExtractor.setDataSource(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mExtractor.release();
            return -2;
        }
        // The first track whose mime starts with video/ is selected; other tracks are ignored.
        videoInTrackIndex = -1;
        for (int i = 0; i < mExtractor.getTrackCount(); i++)
        {
            MediaFormat f = mExtractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/"))
            {
                mExtractor.selectTrack(i);
                videoInTrackIndex = i;
                mFormat = f;
                break;
            }
        }
        if (videoInTrackIndex < 0)
        {
            Log.e(LOGTAG, "open: video track not found!");
            mExtractor.release();
            return -3;
        }
        // Seeking to 1 µs with SEEK_TO_PREVIOUS_SYNC lands on the first sync sample, whose time in
        // ms becomes the offset taken off later timestamps; a first sample at 33,000 µs gives 33.
        mExtractor.seekTo(1,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        mStartPosTs = mExtractor.getSampleTime();
        mStartPosTs /=1000;

        // 获取视频宽、高、帧率、时长
        mInWidth = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        mInHeight = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // getInteger with a default value exists only from API 29, so older versions check
        // containsKey first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mInRotate = mFormat.getInteger(MediaFormat.KEY_ROTATION, 0);
        }
        else
        {
            if (!mFormat.containsKey("rotation-degrees")) {
                mInRotate = 0;
            }
            else {
                mInRotate = mFormat.getInteger(MediaFormat.KEY_ROTATION);
            }
        }
        if (mFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            mFramerate = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } else {
            // Fallback when the container gives no frame rate; the last video stream listed wins
            // and its rate is truncated.
            MediaInspector.MediaInfo mediaInfo = MediaInspector.shared().inspect(path);
            for (MediaInspector.MediaInfo.AVItem item : mediaInfo.streams) {
                if (item instanceof MediaInspector.MediaInfo.Video) {
                    MediaInspector.MediaInfo.Video video = (MediaInspector.MediaInfo.Video) item;
                    mFramerate = (int) video.framerate;
                }
            }
        }
        // KEY_DURATION is in microseconds; dividing by 1000 gives milliseconds.
        mDuration = mFormat.getLong(MediaFormat.KEY_DURATION)/1000;

        mOutSurface = new OutputSurface();
        mOutSurface.create(eglContext);

        try
        {
            mDecoder = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mExtractor.release();
            mOutSurface.release();
            return -4;
        }

        // For 90 or 270 degrees the reported size swaps: a 1920x1080 track with rotation 90
        // reports 1080x1920.
        if (mInRotate % 180 != 0){
            mWidth = mInHeight;
            mHeight = mInWidth;
        }else{
            mWidth = mInWidth;
            mHeight = mInHeight;
        }

        // The surface made above is released before this one takes its place.
        mOutSurface.release();
        mOutSurface = new OutputSurface();
        mOutSurface.create(eglContext);

        try
        {
            mDecoder.reset();
            // Decoded frames go to the OutputSurface instead of to byte buffers.
            mDecoder.configure(mFormat, mOutSurface.getSurface(), null, 0); // set output video surface
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mDecoder.release();
            mExtractor.release();
            mOutSurface.release();
            return -5;
        }

        mDecoder.start();

        Log.i(LOGTAG, "width : " + mWidth);
        Log.i(LOGTAG, "height : " + mHeight);
        Log.i(LOGTAG, "init() success");

        // Set only after start, so the other methods reject calls until open has fully succeeded.
        mReady = true;
        return 0;
    }

    /**
     * @param pos 需要解码的最小时间戳 单位毫秒
     */
    public void setMinOutTS(long pos)
    {
        // Frames whose relative pts plus 50 ms is below pos are decoded but not drawn.
        mMinOutTS = pos;
    }

    /**
     * @param ts 单位 毫秒
     * @return 返回单位 毫秒
     */
    public long seek(long ts)
    {
        if (!mReady)
            return -1;

        // ts is in ms and the extractor works in µs; it lands on the sync sample at or before ts.
        mExtractor.seekTo(ts * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long nts = mExtractor.getSampleTime() / 1000;

        // relative to the start position
        if (mStartPosTs > 0)
            nts = nts - mStartPosTs;

        // -2 when the sync sample lies before the start or after the target; no state changes in
        // that case.
        if (nts < 0 || nts > ts)
        {
            Log.e(LOGTAG, "seekTo: " + ts + ", next TS: " + nts +"startPos : "+mStartPosTs);
            return -2;
        }

        // Example: target 5000 with its sync sample at 4000 returns 4000, and frames with relative
        // pts below 4950 are then decoded without being drawn.
        mMinOutTS = ts;
        mDecoderDone = false;
        mReadEOS = false;

        // Flush happens only after the decoder has produced output; supportFlush is set on the
        // first real output buffer.
        if(supportFlush){
            mDecoder.flush();
        }
        Log.e(LOGTAG, "seek to : " + nts);
        return nts;
    }


    /**
     * @param tex 输出的tex id
     * @return pts 如果pts=-88，视频数据已经结束; pts=-1 未初始化; pts=-2 tex 不合法
     */
    public long readNextFrame(int tex, int width, int height)
    {
        // The error codes -1, -2 and -88 share the return value with timestamps, which the caller
        // has to tell apart.
        if (!mReady)
            return -1;

        if (tex <= 0)
            return -2;

        if (mDecoderDone)
        {
            Log.w(LOGTAG, "readNextFrame() END ...");
            return -88;
        }

        DequeOutRes res ;

        // A frame already waiting in the decoder is returned before any more input is fed.
        res =dequeOutputBuffer(tex,width,height,false);
        if(res.available())
            return res.pts;

        while (!mReadEOS)
        {
            int idx = -1;
            ByteBuffer in;

            // 从视频数据中获取input 的指针
            idx = mDecoder.dequeueInputBuffer(-1);
            if (idx >= 0)
            {
                in = mDecoder.getInputBuffer(idx);
                in.clear();

                int bytes = mExtractor.readSampleData(in, 0);
                // readSampleData returns -1 at the end of the track; any count of 0 or less is
                // treated as end of input and sent as an empty end-of-stream buffer.
                if (bytes > 0)
                {
                    long pts = mExtractor.getSampleTime();
                    // The extractor's sample time in µs becomes the buffer's presentation time and
                    // comes back in BufferInfo on output.
                    mDecoder.queueInputBuffer(idx, 0, bytes, pts, 0);
                    mExtractor.advance();
                }
                else
                {
                    Log.i(LOGTAG, "readNextFrame: sent EOS ");
                    mDecoder.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mReadEOS = true;
                }
            }

            // Decode and display; after EOS keep draining the decoder.
            do {
                // Before end of input this runs once per queued input buffer; after it, the loop
                // repeats until a frame is drawn or the decoder reports end of stream.
                res = dequeOutputBuffer(tex, width, height,false);
                if(res.available()){
                    return res.pts;
                }else if(mDecoderDone){
                    Log.w(LOGTAG, "readNextFrame() END ...");
                    return  -88;
                }

            }while (mReadEOS);
        }

        // Reached only when input had already ended before this call and the first dequeue gave no
        // frame; the caller gets -1 and may call again.
        return -1;
    }


    //---------------------------------------------------------------------------------------------
    // private members
    //---------------------------------------------------------------------------------------------

    private static final String LOGTAG = "VideoReader";

    private MediaExtractor  mExtractor;
    private int             videoInTrackIndex    = -1;
    private MediaFormat     mFormat = null;

    private int     mInWidth        = 0;
    private int     mInHeight       = 0;
    private int     mInRotate       = 0;
    private int     mWidth          = 0;
    private int     mHeight         = 0;
    private double  mFramerate      = 0;
    private long    mDuration       = 0;
    /**
     * Minimum relative pts in ms that is drawn; -1 means no limit.
     */
    private long    mMinOutTS       = -1;
    /**
     * Time in ms of the first sample, taken off output and seek times when it is positive.
     */
    private long    mStartPosTs      = -1;

    private MediaCodec mDecoder          =   null;
    /**
     * Reused for every output dequeue.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private OutputSurface  mOutSurface = null;

    /**
     * True once the end-of-stream input buffer was queued; no more samples are fed after that.
     */
    private boolean mReadEOS     = false;
    /**
     * True once an output buffer carries end of stream or dequeuing threw; readNextFrame then
     * returns -88.
     */
    private boolean mDecoderDone = false;

    private boolean mReady = false;

    /**
     * Becomes true on the first real output buffer and gates flush in seek.
     */
    private boolean supportFlush = false;


    //---------------------------------------------------------------------------------------------
    // private methods
    //---------------------------------------------------------------------------------------------

    private DequeOutRes dequeOutputBuffer(int tex, int width, int height ,boolean bBlocking)
    {
        DequeOutRes res = new DequeOutRes();

        // Non-blocking calls wait up to 10 ms; bBlocking true waits indefinitely.
        long waitUS = 10000;
        if (bBlocking)
            waitUS = -1;

        int idx = -1;
        try{
            // On an exception idx stays -1, which equals INFO_TRY_AGAIN_LATER, but the decoder
            // has failed and gives no more output, so decoding is marked done.
            idx = mDecoder.dequeueOutputBuffer(mBufferInfo, waitUS);
        }catch (Exception e){
            Log.e(LOGTAG, "dequeOutputBuffer", e );
            e.printStackTrace();
            mDecoderDone = true;
        }
        res.bufferIdx = idx;

        if (idx >= 0)
        {
            supportFlush = true;
            boolean render = (mBufferInfo.size != 0);
            // rendered records only that the buffer held data; the minimum-time check below
            // changes render but not this flag, so a skipped frame still counts as available with
            // tex left at -1.
            res.rendered = render;
            res.pts = mBufferInfo.presentationTimeUs / 1000;
            // Example: first sample at 33 ms and a buffer at 1,033,000 µs give 1033, then 1000
            // relative.
            if(mStartPosTs > 0){
                res.pts = res.pts - mStartPosTs;
            }
            // frames before the minimum output timestamp are not drawn
            if (mMinOutTS >= 0 && res.pts + 50 < mMinOutTS)
                render = false;

            // render to texture
            mDecoder.releaseOutputBuffer(idx, render);
            // releaseOutputBuffer with true sends the frame to the decoder's surface; after
            // awaitNewImage, drawImageTo draws it into tex at the given width and height.
            if (render)
            {
                mOutSurface.awaitNewImage();
                res.glerror = mOutSurface.drawImageTo(tex, width, height);
                if (res.glerror == 0){
                    res.tex = tex;
                }
            }

            // End of stream can come on a buffer that also holds a frame; that frame is drawn
            // before decoding is marked done.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                mDecoderDone = true;

                Log.i(LOGTAG, "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
            }
        }
        else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            // do nothing
        }
        else if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            // The new format is only logged; the drawing size comes from the caller's width and
            // height.
            Log.i(LOGTAG, "dequeOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED");
        }
        else
        {
            Log.e(LOGTAG, "dequeOutputBuffer: other : " + idx);
        }

        return res;
    }
}
