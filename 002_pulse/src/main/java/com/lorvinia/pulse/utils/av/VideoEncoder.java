/*
 * Encodes OpenGL textures into compressed video with a MediaCodec encoder that takes its input
 * through a Surface. open builds the format from OpenParam, then configures and starts the codec.
 * It also wraps the codec's input surface in a GLContext shared with the caller's context, makes
 * that context current and creates a SurfaceRender. Each sendFrame draws one texture into that
 * surface and swaps it with a timestamp; a texture id of 0 or less sends end of input instead.
 * receivePacket drains the encoder one output buffer at a time into Packet objects until the
 * end-of-stream flag comes back, and close then releases everything. Timestamps go in and come out
 * in milliseconds.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.SurfaceRender;

import java.io.IOException;

public class VideoEncoder
{
    /**
     * Read once by open and createFormatForVideo; width, height and framerate must each be
     * positive or open returns -2.
     */
    public static class OpenParam
    {
        /**
         * Video codec id, mapped to a mime type by {@link com.lorvinia.pulse.utils.av.CodecUtil#getMIME(int)}.
         */
        public int codec = 17;

        /** Video bitrate in bits per second, 0 or less picks a default. */
        public int bitrate = 0;

        /** Video width in pixels. */
        public int width = 0;

        /** Video height in pixels. */
        public int height = 0;

        /** Video encoder basic frame-rate in Hz. */
        public int framerate = 30;

        /** Video encoder key frame interval: 0 makes every frame a key frame, otherwise one second */
        public int keyint = 1;
    }

    /**
     * One result of receivePacket: 0 carries an output buffer, -66 means nothing was ready on this
     * call, -88 means the stream has ended or dequeuing failed.
     */
    public class Packet
    {
        /** @see com.lorvinia.pulse.utils.av.VideoEncoder#receivePacket() */
        public int result = -88;

        /**
         * Copy of the encoded bytes; stays null when the dequeued buffer had size 0, such as a
         * buffer that only carries the end-of-stream flag.
         */
        public byte[] data  = null;
        /**
         * Milliseconds, from the codec's microsecond time divided by 1000; stays -1 unless result
         * is 0.
         */
        public long   pts   = -1;
        /**
         * Raw MediaCodec buffer flags, so a caller can test for key frames, codec config data or
         * end of stream.
         */
        public int    flags = 0;
    }

    /**
     * @return the GLContext bound to the encoder input surface
     */
    public GLContext getGLContext()
    {
        return mGLCtx;
    }

    public MediaFormat getFormat()
    {
        // Null until receivePacket has seen INFO_OUTPUT_FORMAT_CHANGED, so a caller that needs the
        // real output format has to drain packets until then.
        return mOutFormat;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getFramerate()
    {
        return mFramerate;
    }

    public void close()
    {
        // Returns at once unless open succeeded, so calling close twice is harmless.
        if (!mReady)
            return;

        // The codec is stopped first; the renderer was created while the encoder context was
        // current, so it is released before that context is destroyed, and the input surface goes
        // last.
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;

        mRender.release();

        mGLCtx.destroy();
        mGLCtx = null;

        mSurface.release();
        mSurface = null;

        mReady = false;
    }

    /**
     * @param p          : video encoder parameter
     * @param eglContext : 需要传入一个有效的共享 eglContext
     * @return 错误码：0：成功(时间戳的单位为 毫秒 ms)；  非0：失败
     * @                   <br> -1: 空参数
     * @                   <br>-2: 视频宽高有误
     * @                   <br>-3: 没找到合适的编码器
     * @                   <br>-4: 配置 Format 出错
     * @                   <br>-5: 创建编码器 EGLContext出错
     */
    public int open(OpenParam p, GLContext eglContext)
    {
        // A second open keeps the first configuration and reports success without applying p.
        if (mReady)
        {
            Log.w(LOGTAG, "already opened");
            return 0;
        }

        if (p == null || eglContext == null)
        {
            Log.e(LOGTAG, "empty parameter or empty GLContext");
            return -1;
        }

        if (p.width <= 0 || p.height <= 0 || p.framerate <= 0)
        {
            Log.e(LOGTAG, "invalid width/height/framerate");
            return -2;
        }

        // Only a warning; open goes on and later makes the encoder's own context current on this
        // thread.
        if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT)
        {
            Log.w(LOGTAG, "current thread already present EGLContext, ignored!");
        }

        // Stored before the codec is created; drawImage and the getters use them, and they stay
        // set even when a later step fails.
        mWidth = p.width;
        mHeight = p.height;
        mFramerate = p.framerate;

        // prepare mEncoder
        String mime = CodecUtil.getMIME(p.codec);

        try
        {
            // An IOException here means no encoder could be created for the mime type from
            // CodecUtil.getMIME.
            mEncoder = MediaCodec.createEncoderByType(mime);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -3;
        }


        // Built from the created codec's own capabilities, so the bitrate mode, default bitrate
        // and caps depend on the device encoder.
        mInputFormat = createFormatForVideo(mEncoder, p);
        try
        {
            // reset returns the codec to the uninitialized state before configure; any exception
            // from either call releases the codec and gives -4.
            mEncoder.reset();
            /**
             * MediaCodec.CONFIGURE_FLAG_ENCODE  以编码模式Encode实例化一个MediaCodec对象
             */

            mEncoder.configure(mInputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        } catch (Exception e)
        {
            Log.e(LOGTAG, e.toString());
            e.printStackTrace();
            mEncoder.release();
            mEncoder = null;
            return -4;
        }

        // Surface input requires the input Surface to be created after configure and before start.
        mSurface = mEncoder.createInputSurface();

        mGLCtx = new GLContext();
        // On failure the surface and codec made so far are released and mReady stays false.
        if (!mGLCtx.createForEncoder(eglContext, mSurface))
        {
            mGLCtx = null;
            mSurface.release();
            mSurface = null;
            mEncoder.release();
            mEncoder = null;

            Log.e(LOGTAG, "could not create GLContext for Encoder");
            return -5;
        }

        // GL calls need a current context, so SurfaceRender.create and every later sendFrame rely
        // on this context being current on the calling thread.
        mGLCtx.makeCurrent();

        // drawer
        mRender = new SurfaceRender();
        mRender.create();

        /**
         * getOutputFormat 返回代表此编码器的输出格式，只有在 MediaCodec.INFO_OUTPUT_FORMAT_CHANGED或者是
         * configure 之后才可以访问
         */
        mConfiguredFormat = mEncoder.getOutputFormat();

        /**
         * start 开始对数据的处理
         */
        mEncoder.start();

        // A reopened encoder starts with no end of stream sent or received.
        mEOSSet = false;
        mEncoderDone = false;

        // Set last, so close and the other methods ignore an encoder whose open failed part way.
        mReady = true;

        Log.i(LOGTAG, "width     : " + mWidth);
        Log.i(LOGTAG, "height    : " + mHeight);
        Log.i(LOGTAG, "framerate : " + mFramerate);
        Log.i(LOGTAG, "init() success");

        return 0;
    }


    /**
     * @param tex 传递的tex
     * @param pts 单位 毫秒
     * @return 0 ：正常，其他 见下面
     * @throws -1：未初始化
     * @throws -88 编码结束
     */
    public int sendFrame(int tex, long pts)
    {
        try
        {
            // -1 is also returned for any exception thrown while drawing or signalling, caught at
            // the end.
            if (!mReady)
                return -1;

            // Once end of stream was sent or received, no more frames are accepted and the caller
            // gets -88.
            if (mEOSSet || mEncoderDone)
            {
                Log.e(LOGTAG, "sendFrame() error");
                return -88;
            }

            // A texture id of 0 or less is the end-of-input signal, not an error; after it only
            // receivePacket makes progress.
            if (tex <= 0)
            {
                Log.w(LOGTAG, "sendFrame: sent EOS");

                // end of stream
                mEncoder.signalEndOfInputStream();
                mEOSSet = true;
            }
            else
            {
                // send tex
                drawImage(tex);

                // pts is in milliseconds and is multiplied by 1,000,000 before being set as the
                // presentation time, so 40 ms becomes 40,000,000; receivePacket divides the
                // codec's microsecond time by 1000 to return milliseconds.
                mGLCtx.setPresentationTime(pts * 1000000);
                // The swap submits the drawn frame to the encoder surface, so the timestamp has to
                // be set before it.
                mGLCtx.swapBuffers();

                ++mSendCount;
            }
        } catch (Exception e)
        {
            return -1;
        }

        return 0;
    }

    /**
     * @return 编码后的数据包, {@link Packet#flags} 为 MediaCodec 的 buffer flags
     * @throws 如果未初始化完毕 返回null <br>如果已经结束 {@link Packet#result} = -88 <br>如果 本次无数据{@link Packet#result} = -66
     */
    public Packet receivePacket()
    {
        try
        {
            if (!mReady)
                return null;

            // After the end-of-stream buffer has been returned, every later call gives -88 without
            // touching the codec.
            if (mEncoderDone)
            {
                Log.e(LOGTAG, "video receivePacket() : decode done!");
                Packet p = new Packet();
                p.result = -88;
                return p;
            }

            Packet out = new Packet();

            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();

            int outIdx;
            // Before end of input the dequeue does not wait, so callers can poll between sendFrame
            // calls; after it each call waits up to 100 ms (100,000 µs) for the remaining output.
            long waitUS = 0;
            if (mEOSSet)
                waitUS = 100000;

            try
            {

                // Exceptions are logged and rethrown to the outer catch, which turns them into a
                // -88 packet.
                outIdx = mEncoder.dequeueOutputBuffer(bi, waitUS);
            } catch (Exception e)
            {
                Log.e(LOGTAG, "mEncoder.dequeueOutputBuffer() error: ");
                e.printStackTrace();
                throw e;
            }

            out.flags = bi.flags;

            // A non-negative index is a real output buffer, which has to be released back to the
            // codec after its bytes are copied.
            if (outIdx >= 0)
            {
                out.result = 0;

                if (bi.size > 0)
                {
                    out.data = new byte[bi.size];

                    try
                    {
                        // Copies bi.size bytes, the array's length, from the output buffer's
                        // current position.
                        mEncoder.getOutputBuffer(outIdx).get(out.data);

                    } catch (Exception e)
                    {
                        Log.e(LOGTAG, "outputBuffer.get() error: " + outIdx);
                        e.printStackTrace();
                        throw e;
                    }
                }

                // Example: presentationTimeUs 1,033,333 gives pts 1033.
                out.pts = bi.presentationTimeUs / 1000;

                // Released without rendering because the data has already been copied out.
                mEncoder.releaseOutputBuffer(outIdx, false);

                // The end-of-stream buffer itself is still returned with result 0; mEncoderDone
                // makes the next call return -88.
                if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    Log.d(LOGTAG, "video encoder: EOS");
                    mEncoderDone = true;

                    Log.w(LOGTAG, "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
                }

                mRecvCount += 1;
                return out;
            }

            // non-normal case
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                // do nothing
            }
            else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // Kept for getFormat; this index carries no data, so the call still returns -66.
                mOutFormat = mEncoder.getOutputFormat();
                Log.i(LOGTAG, "dequeOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED\n\t" + mOutFormat);
            }
            else
            {
                Log.e(LOGTAG, "dequeOutputBuffer: other : " + outIdx);
            }

            out.result = -66;
            return out;
        } catch (Exception e)
        {
            // Any exception, including those rethrown above, becomes a -88 packet, so the caller
            // treats it as the end of output.
            Packet packet = new com.lorvinia.pulse.utils.av.VideoEncoder.Packet();
            packet.result = -88;
            return packet;
        }
    }

    //---------------------------------------------------------------------------------------------
    // private members
    //---------------------------------------------------------------------------------------------

    private static final String LOGTAG = "VideoEncoder";

    /**
     * Encoder input surface; the encoder GLContext renders into it and close releases it.
     */
    private Surface     mSurface  = null;
    private GLContext   mGLCtx    = null;
    private SurfaceRender mRender = null;

    private MediaCodec       mEncoder         = null;
    private MediaFormat      mInputFormat     = null;
    private MediaFormat      mConfiguredFormat = null;
    private MediaFormat      mOutFormat       = null;

    private int mWidth     = 0;
    private int mHeight    = 0;
    private int mFramerate = 0;

    /**
     * Set when sendFrame signals end of input; it switches receivePacket to waiting dequeues.
     */
    private boolean mEOSSet      = false;
    /**
     * Set when an output buffer carries BUFFER_FLAG_END_OF_STREAM; afterwards sendFrame and
     * receivePacket both return -88.
     */
    private boolean mEncoderDone = false;

    private long mSendCount  = 0;
    private long mRecvCount  = 0;
    private long mTotalFrames = 0;

    /**
     * True only between a successful open and close.
     */
    private boolean mReady = false;

    //---------------------------------------------------------------------------------------------
    // private methods
    //---------------------------------------------------------------------------------------------
    private void drawImage(int tex)
    {
        // Draws tex at the configured width and height; open made the encoder surface current, so
        // the drawing lands there before sendFrame swaps.
        mRender.drawImage(tex, mWidth, mHeight);
    }

    /**
     * Builds the encoder input format: surface colour input, a bitrate mode chosen as CQ, then
     * CBR, then the codec default, a bitrate that falls back to a size-based default, an optional
     * frame rate and the key frame interval.
     */
    private static MediaFormat createFormatForVideo(MediaCodec codec, OpenParam p)
    {
        Log.i(LOGTAG, "createFormatForVideo() :");
        Log.i(LOGTAG, "OpenParam.codec     = " + p.codec);
        Log.i(LOGTAG, "OpenParam.bitrate   = " + p.bitrate);
        Log.i(LOGTAG, "OpenParam.width     = " + p.width);
        Log.i(LOGTAG, "OpenParam.height    = " + p.height);
        Log.i(LOGTAG, "OpenParam.framerate = " + p.framerate);
        Log.i(LOGTAG, "OpenParam.keyint    = " + p.keyint);

        MediaFormat vf;

        String mime = CodecUtil.getMIME(p.codec);
        // Returns null for a codec id with no mime type.
        if (mime == null)
        {
            Log.e(LOGTAG, "codec not support!");
            return null;
        }
        // The supported width and height ranges are only logged; a size outside them is not
        // rejected here.
        MediaCodecInfo.CodecCapabilities capabilitiesForType = codec.getCodecInfo().getCapabilitiesForType(mime);
        if (capabilitiesForType != null)
        {
            try {
                Range<Integer> heightRange = capabilitiesForType.getVideoCapabilities().getSupportedHeights();

                Log.e("VideoEncoder", "support height high : " + heightRange.getUpper() + " lower : "
                        + heightRange.getLower() + " current height : " + p.height + " is support : " + heightRange.contains(p.height));
            }catch (Exception e){
                // the height range is only logged
            }
            Range<Integer> widthRange = capabilitiesForType.getVideoCapabilities().getSupportedWidths();
            Log.e("VideoEncoder", "support height high : " + widthRange.getUpper() + " lower : "
                    + widthRange.getLower() + " current width : " + p.width + " is support : " + widthRange.contains(p.width));
        }

        vf = MediaFormat.createVideoFormat(mime, p.width, p.height);

        // COLOR_FormatSurface makes the codec take frames from its input Surface rather than from
        // byte buffers.
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        int bitrate = p.bitrate;
        // Any nonzero keyint becomes 1, so keyint 5 still gives a one-second interval; 0 keeps
        // every frame a key frame.
        int keyint = (p.keyint == 0) ? 0 : 1;
        MediaCodecInfo.EncoderCapabilities encoderCapabilities =
                codec.getCodecInfo().getCapabilitiesForType(mime).getEncoderCapabilities();

        // Default bitrate for 1280x720 with bitrate 0: CQ gives 1280*720*6 = 5,529,600, CBR *8 =
        // 7,372,800, neither mode *10 = 9,216,000; with keyint 0 the factors become 32, 32 and 90,
        // for example 29,491,200 under CQ.
        if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ))
        {
            Log.i(LOGTAG, "VideoEncoder::BITRATE_MODE_CQ...");
            vf.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
            if (bitrate <= 0)
            {
                bitrate = p.width * p.height * 6;
                if (keyint == 0) bitrate = p.width * p.height * 32;
            }

        }
        else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR))
        {
            Log.i(LOGTAG, "VideoEncoder::BITRATE_MODE_CBR...");
            vf.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            if (bitrate <= 0)
            {
                bitrate = p.width * p.height * 8;
                if (keyint == 0) bitrate = p.width * p.height * 32;
            }

        }
        else
        {
            Log.i(LOGTAG, "VideoEncoder::BITRATE_MODE_Default...");
            if (bitrate <= 0)
            {
                bitrate = p.width * p.height * 10;
                if (keyint == 0) bitrate = p.width * p.height * 90;
            }
        }

        // only set the frame rate when the encoder supports it
        if (capabilitiesForType.getVideoCapabilities().getSupportedFrameRates().contains(p.framerate)) {
            vf.setInteger(MediaFormat.KEY_FRAME_RATE, p.framerate);
        }

        // The given or default bitrate is capped at the codec's maximum, so an explicit bitrate
        // above it is lowered without notice.
        vf.setInteger(MediaFormat.KEY_BIT_RATE, Math.min(capabilitiesForType.getVideoCapabilities().getBitrateRange().getUpper(),bitrate));
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyint);
        // A format the codec reports as unsupported is only logged with a stack trace; it is still
        // returned and configure decides.
        if (!capabilitiesForType.isFormatSupported(vf))
        {
            Log.e(LOGTAG,"Format can not supported, format is " + vf);
            try {
                throw new Exception("Format can not supported, format is " + vf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(LOGTAG, "Input VideoFormat :\n" + vf);
        return vf;
    }

}
