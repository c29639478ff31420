package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.GLUtil;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * MediaCodec in callback mode. Packets pass through a 10-slot input queue. Each decoded frame is
 * drawn into a newly generated texture and handed over through a 2-slot output queue.
 */
public class VideoDecoder2 {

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
	private boolean mEOSSet = false;
	private boolean mDecoderDone = false;
	private long mSendCount = 0;
	private long mRecvCount = 0;
	private long mMinRecvTS = -1;

	private boolean mReady = false;
	/**
	 * Thread whose looper runs the task that creates the output surface.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("CallbackThread");
	private Handler mHandler;

	/**
	 * A null data field marks end of stream.
	 */
	static class PacketInfo {
		byte[] data;
		long pts;
	}
	public static class FrameInfo {
	    int textureId;
	    long timestamp;
	    int width;
	    int height;
	}
	public static class OpenParam {
		public MediaFormat format = null;
		public int codec = 0;
		public byte[] codecData = null;
		public int width = 0;
		public int height = 0;
		public int rotation = 0;
		public int outWidth = 0;
		public int outHeight = 0;
	}

	public VideoDecoder2() {
	}

	public int getWidth() {
		return mOutWidth;
	}

	public int getHeight() {
		return mOutHeight;
	}

	public void close() {
		Log.i("pulse.VideoDecoder2", "close() : " + mReady);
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
		mHandlerThread.quitSafely();
		dropQueued();

		mEOSSet = false;
		mDecoderDone = false;
		mSendCount = 0;
		mRecvCount = 0;
		mReady = false;
	}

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
			Log.e("pulse.VideoDecoder2", "open() failure!, return -1");
			return -1;
		}

		// A quit thread cannot start again, so each open starts one of its own.
		mHandlerThread = new HandlerThread("CallbackThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		// The surface is created by a task on mHandlerThread, not on the thread calling open(),
		// which waits for it because configure() below needs it.
		final CountDownLatch surfaceMade = new CountDownLatch(1);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mOutSurface = new OutputSurface();
				mOutSurface.create(context);
				surfaceMade.countDown();
			}
		});
		try {
			surfaceMade.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mDecoder.setCallback(mCallback = new MediaCodec.Callback() {
			@Override
			public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
				ByteBuffer buffer = codec.getInputBuffer(index);

				PacketInfo packet = null;
				// Each available input buffer consumes exactly one packet, in the order
				// sendPacket() queued them. It does not wait, so this thread stays free for the
				// output callbacks: a buffer offered while no packet is queued is kept, and
				// sendPacket() fills it with the next packet.
				synchronized (mInputDatasQueue) {
					packet = mInputDatasQueue.poll();
					if (packet == null) {
						mFreeInputBuffers.add(index);
						return;
					}
				}
				// A packet with null data signals end of stream with an empty buffer.
				if (packet.data == null) {
				    // EOS
					codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					buffer.put(packet.data);
					codec.queueInputBuffer(index, 0, packet.data.length, packet.pts * 1000, 0);
				}
			}

			@Override
			public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index,
			    @NonNull MediaCodec.BufferInfo info) {
  				ByteBuffer outbuf = codec.getOutputBuffer(index);
  				MediaFormat fmt = codec.getOutputFormat(index);
  				boolean render = info.size != 0;
  				long pts = info.presentationTimeUs / 1000;
  				try {
				    // Drops frames more than 20 ms before the minimum timestamp. With a minimum of
				    // 1000, pts 979 is dropped and 980 is kept.
				    if (mMinRecvTS >= 0 && pts + 20 < mMinRecvTS) {
					render = false;
				    }
				    codec.releaseOutputBuffer(index, render);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("pulse.VideoDecoder2", "ZZZR releaseOutputBuffer() failure! : ");
				}
				Log.e("pulse.VideoDecoder2", "XXXXXXX dequeOutputBuffer:  got : " + pts
					+ " :" + mMinRecvTS + " .. " + render);

			     if (render) {
					mOutSurface.awaitNewImage();
  
					// Each drawn frame gets its own RGBA texture sized to the output dimensions.
					// The id goes to the caller through receiveFrame(); this class deletes it only
					// for a frame that flush() or close() drops.
					int[] textures = new int[1];
					GLES20.glGenTextures(1, textures, 0);
					int texture = textures[0];
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mOutWidth, mOutHeight, 0,
						GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

					int err;
					synchronized (this) {
						err = mOutSurface.drawImageTo(texture, mOutWidth, mOutHeight);
						if (err != 0) {
							Log.e("pulse.VideoDecoder2", "render new image : glerror :" + err);
						}
					}
					FrameInfo frame = new FrameInfo();
					frame.timestamp = pts;
					frame.textureId = texture;
					frame.width = mOutWidth;
					frame.height = mOutHeight;
					// blocking put must not hold the monitor that receiveFrame() needs to poll
					try {
						// Blocks while two frames are already waiting. This holds back the codec
						// until the caller polls.
						mOutputDatasQueue.put(frame);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
     		    }
			    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				    Log.d("pulse.VideoDecoder2", "video decoder: EOS");
				    Log.e("pulse.VideoDecoder2", "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
				    // Set under the queue's monitor after the last frame is queued. receiveFrame()
				    // then reports done only when that queue is empty.
				    synchronized(mOutputDatasQueue) {
					mDecoderDone = true;
				    }
			    }
			}

			@Override
			public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
				Log.e("pulse.VideoDecoder2", "onError() : " + codec + " :: " + e);
			}

			@Override
			public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
			}
		});

		try {
			mDecoder.reset();
			mDecoder.configure(mInputFormat, mOutSurface.getSurface(), null, 0);
		} catch (Exception e2) {
			e2.printStackTrace();
			Log.e("pulse.VideoDecoder2", "open() failure!, return -4");
			mDecoder.release();
			mOutSurface.release();
			mHandlerThread.quitSafely();
			return -4;
		}
		mConfiguredFormat = mDecoder.getOutputFormat();

		try {
			mDecoder.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("pulse.VideoDecoder2", "open() failure!, return -5");
			mDecoder.release();
			mOutSurface.release();
			mHandlerThread.quitSafely();
			return -5;
		}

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

		mReady = true;
		Log.i("pulse.VideoDecoder2", "width : " + mOutWidth);
		Log.i("pulse.VideoDecoder2", "height : " + mOutHeight);
		Log.i("pulse.VideoDecoder2", "init() success");
		GLUtil.checkEglError("open out...");

		return 0;
	}

    /**
     * Capacities: 10 pending packets, 2 decoded frames.
     */
    private final ArrayBlockingQueue<VideoDecoder2.PacketInfo> mInputDatasQueue = new ArrayBlockingQueue<>(10);
    private final ArrayBlockingQueue<VideoDecoder2.FrameInfo> mOutputDatasQueue = new ArrayBlockingQueue<>(2);
    /**
     * Input buffers the codec offered while no packet was queued; guarded by mInputDatasQueue.
     */
    private final ArrayDeque<Integer> mFreeInputBuffers = new ArrayDeque<>();
    private MediaCodec.Callback mCallback;
    private Object mThreadMtx = new Object();
    private boolean mDeadFeeding = false;
    private Thread mFeedingThr;

	/**
	 * 发送encoded video data
	 * @param data
	 * @param pts ms
	 * @return -1: not initialized, 1: queued, -66: queue full, retry later, other: error
	 */
	public int sendPacket(byte[] data, long pts) {
		if (!mReady) {
			return -1;
		}
		if (mEOSSet) {
			Log.e("pulse.VideoDecoder2",
					"sendPacket() error: illegal state");
			return -88;
		}
		if (data != null && data.length > 0) {
			if (pts < 0) {
				Log.e("pulse.VideoDecoder2",
					"sendPacket() error: invalid argument, pts: " + pts);
				return -88;
			}
		}

		// A null data array marks end of stream; mEOSSet is set once it is queued.
		PacketInfo packet = new PacketInfo();
		packet.data = data;
		packet.pts = pts;
		synchronized(mInputDatasQueue) {
			// offer() does not block; a full queue returns -66 so the caller can retry.
			if (!mInputDatasQueue.offer(packet)) {
			    return -66;
			}
			Integer index = mFreeInputBuffers.poll();
			if (index != null) {
				mCallback.onInputBufferAvailable(mDecoder, index);
			}
		}
		if (data == null) {
		    mEOSSet = true;
		}
		mSendCount++;
		return 1;
	}

	/**
	 * 
	 * @param out out[0]: pts, out[1]: texture id
	 * @return 0: 成功decode一帧, -88: 解码完成 -66: 需要继续读取
	 *         -2: 参数错误, -1: 初始化未完成
	 */
	public long receiveFrame(long[] out) {
		if (!mReady) {
			return -1;
		}
		if (out == null || out.length != 2) {
		    return -2;
		}
		// Polling and the done check share one lock, so no frame queued before end of stream is
		// reported as -88.
		synchronized (mOutputDatasQueue) {
			FrameInfo info = mOutputDatasQueue.poll();
			if (info == null) {
				if (mDecoderDone) {
				    Log.w("pulse.VideoDecoder2", "receiveFrame() : decode done!");
				    return -88;
				} else {
				    return -66;
				}
			} else {
	                out[0] = info.timestamp;
	                out[1] = info.textureId;
			}
		}
		mRecvCount++;
		return 0;
	}

	public void setMinReceiveTimestamp(long ts) {
		mMinRecvTS = ts;
	}

	/**
	 * Drops the queued packets, the input buffers kept for them and the frames not yet received,
	 * deleting those frames' textures.
	 */
	private void dropQueued() {
		synchronized (mInputDatasQueue) {
			mInputDatasQueue.clear();
			mFreeInputBuffers.clear();
		}
		synchronized (mOutputDatasQueue) {
			FrameInfo frame;
			while ((frame = mOutputDatasQueue.poll()) != null) {
				GLES20.glDeleteTextures(1, new int[] {frame.textureId}, 0);
			}
		}
	}

	public void flush() {
		if (!mReady) {
			return;
		}
		Log.w("pulse.VideoDecoder2", "flush()");
		try {
			mDecoder.flush();
			// Packets and frames queued before the flush are of the old position, and the codec
			// takes back the input buffers it had offered. In callback mode a flushed codec
			// delivers no more callbacks until start() is called again.
			dropQueued();
			mDecoder.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mEOSSet = false;
		mDecoderDone = false;
		mSendCount = 0;
		mRecvCount = 0;
	}
	
	private static int setupFormat(MediaFormat format, OpenParam param) {
		if (param.rotation != 0) {
			format.setInteger(MediaFormat.KEY_ROTATION, param.rotation);
		}
		return CodecUtil.setupFormatCSD(format, param.codecData);
	}
	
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
