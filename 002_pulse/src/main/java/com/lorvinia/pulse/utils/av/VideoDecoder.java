/*
 * Wraps an Android MediaCodec video decoder in synchronous mode and renders its decoded frames
 * through an OutputSurface into a GL texture that the caller supplies. open() takes or builds a
 * MediaFormat, configures the codec onto the surface, and derives the output size and an optional
 * output frame interval. sendPacket() feeds encoded packets, or an empty one for end of stream.
 * receiveFrame() polls for output, skips frames that are too early or that fall in an output frame
 * slot already drawn, and draws the rest. flush() and close() reset the stream flags and counters
 * so that a new stream can follow.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.GLUtil;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {

	private MediaCodec mDecoder = null;
	private MediaFormat mInputFormat = null;
	private MediaFormat mConfiguredFormat = null;
	private MediaFormat mOutFormat = null;
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private OutputSurface mOutSurface = null;
	private int mOutWidth = 0;
	private int mOutHeight = 0;
	private int mInWidth = 0;
	private int mInHeight = 0;
	private double mStretch = 1.0;
	/**
	 * Output frame interval in ms, or -1 when no output framerate was given, in which case no
	 * frames are skipped by slot.
	 */
	private long mOutFrameTime = -1;
	private long mLastOutTime = -1;
	private boolean mEOSSet = false;
	private boolean mDecoderDone = false;
	private long mSendCount = 0;
	private long mRecvCount = 0;
	/**
	 * In ms; -1 disables the early-frame filter in receiveFrame().
	 */
	private long mMinRecvTS = -1;
	/**
	 * Slot index (pts divided by mOutFrameTime) of the last drawn frame.
	 */
	private long mFramePos = -1;

	private boolean mReady = false;
	/**
	 * Dequeue timeout in microseconds. It starts at 10 ms, doubles on each empty output poll up to
	 * 100 ms and resets when a buffer arrives.
	 */
	private long mTimeOutUs = 10*1000;

	/**
	 * When format is set, mime, size and rotation come from it and the other input fields are
	 * ignored. A zero or negative outWidth or outHeight means the output keeps the input size.
	 */
	public static class OpenParam {
		public MediaFormat format = null;
		public int codec = 0;
		public byte[] codecData = null;
		public int width = 0;
		public int height = 0;
		public int rotation = 0;
		public double stretch = 1.0;
		public int outWidth = 0;
		public int outHeight = 0;
		public int outFramerate = 0;

	}

	public VideoDecoder() {
	}

	public int getWidth() {
		return mOutWidth;
	}

	public int getHeight() {
		return mOutHeight;
	}

	/**
	 * The codec and surface are released even if stop() throws. mMinRecvTS, mOutFrameTime and the
	 * sizes are kept.
	 */
	public void close() {
		Log.i("pulse.VideoDecoder", "close() : " + mReady);
		if (!mReady) {
			return;
		}
		try {
			mDecoder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDecoder.release();
		mOutSurface.release();

		// A later open starts a new stream, as after flush().
		mEOSSet = false;
		mDecoderDone = false;
		mSendCount = 0;
		mRecvCount = 0;
		mLastOutTime = -1;
		mFramePos = -1;
		mOutFrameTime = -1;
		mReady = false;
	}

	/**
	 * Returns 0 on success or when already open, -1 if no decoder exists for the mime, -4 if
	 * configure fails and -5 if start fails. On failure mReady stays false.
	 */
	public int open(OpenParam param, GLContext context) {
		if (mReady) {
			return 0;
		}
		String mime = null;
		MediaFormat format = null;
		int rotation = 0;
		int W = 0, H = 0;

		if (param.format != null) {
			format = param.format;
			mime = format.getString(MediaFormat.KEY_MIME);
			if (format.containsKey(MediaFormat.KEY_ROTATION)) {
				rotation = format.getInteger(MediaFormat.KEY_ROTATION);
			}
			if (format.containsKey(MediaFormat.KEY_WIDTH)) {
				W = format.getInteger(MediaFormat.KEY_WIDTH);
			}
			if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
				H = format.getInteger(MediaFormat.KEY_HEIGHT);
			}
		} else {
			mime = CodecUtil.getMIME(param.codec);
			W = param.width;
			H = param.height;
			rotation = param.rotation;
			format = MediaFormat.createVideoFormat(mime, W, H);
			if (param.rotation != 0) {
				format.setInteger(MediaFormat.KEY_ROTATION, param.rotation);
			}
			CodecUtil.setupFormatCSD(format, param.codecData);
		}

		mInputFormat = format;

		try {
			mDecoder = MediaCodec.createDecoderByType(mime);
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("pulse.VideoDecoder", "open() failure!, return -1");
			return -1;
		}

		// The surface must exist before configure(), since the codec renders into it.
		mOutSurface = new OutputSurface();
		mOutSurface.create(context);

		try {
			mDecoder.reset();
			mDecoder.configure(mInputFormat, mOutSurface.getSurface(), null, 0);
		} catch (Exception e2) {
			e2.printStackTrace();
			Log.e("pulse.VideoDecoder", "open() failure!, return -4");
			mDecoder.release();
			mOutSurface.release();
			return -4;
		}
		mConfiguredFormat = mDecoder.getOutputFormat();

		try {
			mDecoder.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("pulse.VideoDecoder", "open() failure!, return -5");
			mDecoder.release();
			mOutSurface.release();
			return -5;
		}

		// A 90 or 270 degree rotation swaps the sides, so 1920x1080 rotated 90 is treated as
		// 1080x1920.
		if (rotation % 180 != 0) {
			mInWidth = H;
			mInHeight = W;
		} else {
			mInWidth = W;
			mInHeight = H;
		}

		if (param.outWidth <= 0 || param.outHeight <= 0) {
			mOutWidth = mInWidth;
			mOutHeight = mInHeight;
		} else {
			mOutWidth = param.outWidth;
			mOutHeight = param.outHeight;
		}

		mStretch = param.stretch;
		if (param.outFramerate > 0) {
			// Integer division comes first: 30 fps gives 33 ms, and a stretch of 2.0 then gives 16
			// ms.
			mOutFrameTime = 1000 / param.outFramerate;
			mOutFrameTime = (long) (mOutFrameTime / mStretch);
		}

		mReady = true;
		Log.i("pulse.VideoDecoder", "width : " + mOutWidth);
		Log.i("pulse.VideoDecoder", "height : " + mOutHeight);
		Log.e("pulse.VideoDecoder", "STAT outFramerate : "  + param.outFramerate + ", ft: " + mOutFrameTime + ", stretch: " + mStretch);
		Log.i("pulse.VideoDecoder", "init() success");
		GLUtil.checkEglError("open out...");

		return 0;
	}

	/**
	 * 发送encoded video data
	 * @param data
	 * @param pts ms
	 * @return -1: not initialized, >=0: buffer index, other: error
	 */
	public int sendPacket(byte[] data, long pts) {
		if (!mReady) {
			return -1;
		}
		// Once EOS is queued or decoding has finished, no more packets are accepted until flush()
		// or close().
		if (mEOSSet || mDecoderDone) {
			Log.e("pulse.VideoDecoder",
					"sendPacket() error: illegal state");
			return -88;
		}
		if (data != null && data.length > 0) {
			if (pts < 0) {
				Log.e("pulse.VideoDecoder",
						"sendPacket() error: invalid argument, pts: " + pts);
				return -88;
			}
		}

		int index = -1;
		long timeout = mTimeOutUs;

		if (data == null || data.length == 0) {
			Log.w("pulse.VideoDecoder", "sendPacket() send EOS");
			// EOS blocks until an input buffer is free, so the end marker is never dropped.
			timeout = -1;
		}
		// Up to four waits of mTimeOutUs each; if all of them time out, the caller gets -66 and
		// should resend the same packet.
		int tryCount = 4;
		do {
			try {
				index = mDecoder.dequeueInputBuffer(timeout);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("pulse.VideoDecoder", "mDecoder.dequeueInputBuffer() failure!");
				return 111;
			}
			--tryCount;
		} while (index < 0 && tryCount > 0);
		if (index < 0 && tryCount <= 0) {
			Log.w("pulse.VideoDecoder",
					"sendPacket() retry");
			return -66;
		}
		ByteBuffer buffer = null;
		try {
			buffer = mDecoder.getInputBuffer(index);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("pulse.VideoDecoder", "mDecoder.getInputBuffer() failure!");
			return 112;
		}

		if (data != null && data.length > 0) {
			buffer.put(data);
			// The pts arrives in ms and MediaCodec takes microseconds.
			mDecoder.queueInputBuffer(index, 0, data.length, pts * 1000, 0);
		} else {
			Log.e("pulse.VideoDecoder", "sendPacket: sent EOS ");
			mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			// Set only after EOS is really queued, so draining starts in receiveFrame().
			mEOSSet = true;
		}
		mSendCount++;
		return index;
	}

	/**
	 * 
	 * @return >0: 成功decode一帧 并且返回对应的pts, -88: 解码完成 -66: 需要继续读取
	 *         其他: 初始化未完成
	 */
	public long receiveFrame(int textureId) {
		if (!mReady) {
			return -1;
		}
		if (mDecoderDone) {
			Log.w("pulse.VideoDecoder", "receiveFrame() : decode done!");
			return -88;
		}
		int outputBufIndex = -1;

		long timeout = mTimeOutUs;
		if (mEOSSet) {
			Log.w("pulse.VideoDecoder",
					"receiveFrame(), draining :" + mEOSSet);
			// While draining, block until output arrives so that the EOS buffer is not missed.
			timeout = -1;
		}
		try {
			outputBufIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, timeout);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("pulse.VideoDecoder", "ZZZR dequeueOutputBuffer() failure! : ");
			outputBufIndex = -111;
		}
		if (outputBufIndex >= 0) {
			mTimeOutUs = 10 * 1000;
			// Zero-size buffers, such as a bare EOS marker, are released without drawing.
			boolean render = mBufferInfo.size != 0;
			long pts = mBufferInfo.presentationTimeUs / 1000;
			long fp = -1;
			try {
				// With mMinRecvTS 1000, a frame at 940 ms is dropped (990 < 1000) but one at 960
				// ms is drawn.
				if (mMinRecvTS >= 0 && pts + 50 < mMinRecvTS) {
					render = false;
				}
				if (mOutFrameTime > 0) {
					// With a 33 ms interval, frames at 1000 and 1010 ms both land in slot 30, so
					// the second one is skipped once a frame has been drawn.
					fp = (long) (mBufferInfo.presentationTimeUs / 1000.0 / mOutFrameTime);
					if (mOutFrameTime > 0 && mLastOutTime >= 0) {
						if (fp == mFramePos) {
							render = false;
						}
					}
				}

				// Releasing with render true sends the frame to the surface, and awaitNewImage()
				// below depends on that.
				mDecoder.releaseOutputBuffer(outputBufIndex, render);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("pulse.VideoDecoder", "ZZZR releaseOutputBuffer() failure! : ");
			}
			Log.e("pulse.VideoDecoder", "XXXXXXX dequeOutputBuffer:  got : " + pts
					+ " :" + mMinRecvTS + " .. " + render + " frm_pos : " + fp);

			if (render) {
				mOutSurface.awaitNewImage();
				int err = mOutSurface.drawImageTo(textureId, mOutWidth, mOutHeight);
				if (err != 0) {
					Log.e("pulse.VideoDecoder", "render new image : glerror :" + err);
				}
				mRecvCount++;
				mLastOutTime = pts;
				mFramePos = fp;
			}

			// Checked after drawing, so a final buffer that has data is still returned. If the EOS
			// buffer is skipped, this call returns -66 and the next one returns -88.
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d("pulse.VideoDecoder", "video decoder: EOS");
				mDecoderDone = true;
				Log.e("pulse.VideoDecoder", "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
			}
			if (!render) {
				return -66;
			}

			return pts;

		} else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no output available yet
			mTimeOutUs = Math.min(mTimeOutUs * 2, 100 * 1000);
			// Successive empty polls wait 10, 20, 40, 80 and then 100 ms.
			Log.e("pulse.VideoDecoder", "dequeOutputBuffer: INFO_TRY_AGAIN_LATER current time out " + mTimeOutUs);
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			mOutFormat = mDecoder.getOutputFormat();
			Log.i("pulse.VideoDecoder", "dequeOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED");
		}
		else if (outputBufIndex == -111) {

			// fake pts
			long pts = mRecvCount * 1000;
			// pts was computed from the count before this increment, so after 5 received frames
			// the blank frame is stamped 5000 ms.
			mRecvCount++;
			mLastOutTime = pts;
			mOutSurface.drawBlankImageTo(textureId, mOutWidth, mOutHeight);
			Log.e("pulse.VideoDecoder", "dequeOutputBuffer: bad es,  pts : " + pts);
			return pts;
		} else {
			Log.e("pulse.VideoDecoder", "dequeOutputBuffer: other : " + outputBufIndex);
		}
		// Format changes, timeouts and other codes all mean the caller should call again.
		return -66;
	}

	/**
	 * In ms. It survives flush() and close().
	 */
	public void setMinReceiveTimestamp(long ts) {
		mMinRecvTS = ts;
	}

	/**
	 * Frame interval, stretch and mMinRecvTS are kept. In synchronous mode the codec resumes on
	 * the next dequeue, without needing start().
	 */
	public void flush() {
		if (!mReady) {
			return;
		}
		Log.w("pulse.VideoDecoder", "flush()");
		try {
			mDecoder.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mEOSSet = false;
		mDecoderDone = false;
		mSendCount = 0;
		mRecvCount = 0;
		mLastOutTime = -1;
		mFramePos = -1;
	}
	
	/**
	 * Sets rotation only when it is nonzero, and returns the result of CodecUtil.setupFormatCSD.
	 */
	private static int setupFormat(MediaFormat format, OpenParam param) {
		if (param.rotation != 0) {
			format.setInteger(MediaFormat.KEY_ROTATION, param.rotation);
		}
		return CodecUtil.setupFormatCSD(format, param.codecData);
	}
	
	/**
	 * Scales the longer side down to the limit while keeping the aspect ratio, then rounds both
	 * sides down to even values. For example, 1920x1080 with a limit of 720 gives 720x405, then
	 * 720x404. Sizes within the limit are only rounded, so 641x481 becomes 640x480. A limit of
	 * zero returns null.
	 */
	private static int[] calculateSize(int inW, int inH, int outputInHeight) {
		if (outputInHeight == 0) {
			return null;
		}
		
		int newW = inW;
		int newH = inH;
		if (inW > outputInHeight || inH > outputInHeight) {
			double rate = (double)inW / (double)inH;
			if (rate >= 1.0) {
				newW = outputInHeight;
				newH = (int) (newW / rate);
			} else {
				newH = outputInHeight;
				newW = (int) (newH * rate);
			}
		}

		newW = newW / 2;
		newW = newW * 2;
		newH = newH / 2;
		newH = newH * 2;

		return new int[] {newW, newH};
	}
}
