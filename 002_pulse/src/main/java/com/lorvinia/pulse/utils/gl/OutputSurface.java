/*
 * Turns frames written to a Surface into GL draws. A producer renders into getSurface, and the
 * SurfaceTexture signals each frame on a private HandlerThread. awaitNewImage waits for that
 * signal and latches the frame into the OES texture, and drawImageTo, drawBlankImageTo or
 * drawImageToSurface then render it. create needs a GL context current, and awaitNewImage and the
 * draw calls must run where that same context is current, since updateTexImage and every GLES20
 * call act on it. mFrameAvailable, guarded by mFrameLock, is the only state the callback thread
 * and the waiter share.
 */
package com.lorvinia.pulse.utils.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives decoded frames on an external-OES texture through its SurfaceTexture and Surface, and
 * draws the latest one into a caller's RGBA texture or into the current EGL surface. create builds
 * every GL object in the context current on the calling thread; the frame callback runs on a
 * private thread, so waiting never depends on the waiting thread's looper.
 */
public class OutputSurface {

	private static final String TAG = "AVF.OutputSurface";

	/** How long awaitNewImage waits for a frame before it gives up. */
	public static long sAwaitTimeoutMs = 500;

	/**
	 * Multiplies each texture coordinate by uSTMatrix, the SurfaceTexture transform, so the
	 * sampled region and flip follow what the producer reported.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uSTMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
			"}\n";

	/**
	 * An OES texture can only be read through samplerExternalOES, which needs the extension line
	 * to compile.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	/** x, y, u, v of a full-screen triangle strip. */
	static final float[] QUAD = {
			-1f, -1f, 0f, 0f,
			 1f, -1f, 1f, 0f,
			-1f,  1f, 0f, 1f,
			 1f,  1f, 1f, 1f,
	};

	private int mTexture = 0;
	private int mProgram = 0;
	private int mFramebuffer = 0;
	private int muSTMatrix;
	private int maPosition;
	private int maTextureCoord;
	/**
	 * Identity until the first awaitNewImage, then refreshed after every updateTexImage.
	 */
	private final float[] mSTMatrix = new float[16];
	private FloatBuffer mQuad;

	private SurfaceTexture mSurfaceTexture = null;
	private volatile Surface mSurface = null;
	private HandlerThread mCallbackThread = null;

	private final ReentrantLock mFrameLock = new ReentrantLock();
	private final Condition mFrameCond = mFrameLock.newCondition();
	/**
	 * A flag, not a count: several frames before one wait collapse into a single wake-up, and
	 * updateTexImage latches only the newest.
	 */
	private boolean mFrameAvailable = false;

	public boolean create(GLContext ctx) {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		mTexture = ids[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

		GLES20.glGenFramebuffers(1, ids, 0);
		mFramebuffer = ids[0];

		mProgram = GLUtil.buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		// On a failed link the texture and framebuffer already exist; release still frees them
		// because their names are non-zero.
		if (mProgram == 0) {
			Log.e(TAG, "cannot build the OES program");
			return false;
		}
		maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		muSTMatrix = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);
		android.opengl.Matrix.setIdentityM(mSTMatrix, 0);

		// Started before the listener is set, so its looper exists for the Handler.
		mCallbackThread = new HandlerThread("OutputSurface");
		mCallbackThread.start();
		mSurfaceTexture = new SurfaceTexture(mTexture);
		// Runs on the callback thread and makes no GL call; it only sets the flag and wakes
		// waiters.
		mSurfaceTexture.setOnFrameAvailableListener(st -> {
			mFrameLock.lock();
			try {
				mFrameAvailable = true;
				mFrameCond.signalAll();
			} finally {
				mFrameLock.unlock();
			}
		}, new Handler(mCallbackThread.getLooper()));
		mSurface = new Surface(mSurfaceTexture);
		return true;
	}

	public Surface getSurface() {
		return mSurface;
	}

	public SurfaceTexture getSurfaceTexture() {
		return mSurfaceTexture;
	}

	/**
	 * Waits up to sAwaitTimeoutMs for a frame and latches it with updateTexImage on this thread.
	 * Returns false on time-out; a frame signalled before the call is not lost. The time is kept
	 * by the lock's condition, not by reading the clock, which a test host may hold still.
	 */
	public boolean awaitNewImage() {
		mFrameLock.lock();
		try {
			// Read on every call: 500 ms gives a budget of 500,000,000 ns.
			long left = TimeUnit.MILLISECONDS.toNanos(sAwaitTimeoutMs);
			while (!mFrameAvailable) {
				if (left <= 0)
					return false;
				// awaitNanos returns the time still left, so spurious wake-ups draw down one
				// budget; a wake at 120 ms out of 500 leaves 380 ms.
				left = mFrameCond.awaitNanos(left);
			}
			mFrameAvailable = false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			mFrameLock.unlock();
		}
		// Latched after the lock is dropped so the callback thread never blocks behind GL work.
		mSurfaceTexture.updateTexImage();
		mSurfaceTexture.getTransformMatrix(mSTMatrix);
		return true;
	}

	/** Draws the latched frame into the RGBA texture tex; returns 0 or the GL error. */
	public int drawImageTo(int tex, int width, int height) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0);
		drawImageToSurface(width, height);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// glGetError returns one pending error and clears it, so 0 means nothing was recorded
		// since the last check.
		return GLES20.glGetError();
	}

	/** Fills the RGBA texture tex with blank (transparent black) pixels. */
	public int drawBlankImageTo(int tex, int width, int height) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		return GLES20.glGetError();
	}

	/** Draws the latched frame into the bound draw surface, without swapping. */
	public void drawImageToSurface(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
		GLES20.glUniformMatrix4fv(muSTMatrix, 1, false, mSTMatrix, 0);
		drawQuad(mQuad, maPosition, maTextureCoord);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
	}

	/** Draws quad (x, y, u, v per vertex) as a triangle strip with the bound program. */
	static void drawQuad(FloatBuffer quad, int aPosition, int aTextureCoord) {
		quad.position(0);
		// Stride 16 bytes is one vertex of four floats; position reads the first two.
		GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aPosition);
		// Moving the buffer to float 2 makes the same data start at u, v.
		quad.position(2);
		GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aTextureCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(aPosition);
		GLES20.glDisableVertexAttribArray(aTextureCoord);
	}

	/**
	 * Runs the Surface, the SurfaceTexture, the thread and then the GL objects; resetting every
	 * field makes a second call do nothing.
	 */
	public void release() {
		if (mSurface != null)
			mSurface.release();
		if (mSurfaceTexture != null)
			mSurfaceTexture.release();
		if (mCallbackThread != null)
			mCallbackThread.quitSafely();
		if (mProgram != 0)
			GLES20.glDeleteProgram(mProgram);
		int[] ids = {mTexture};
		if (mTexture != 0)
			GLES20.glDeleteTextures(1, ids, 0);
		ids[0] = mFramebuffer;
		if (mFramebuffer != 0)
			GLES20.glDeleteFramebuffers(1, ids, 0);
		mSurface = null;
		mSurfaceTexture = null;
		mCallbackThread = null;
		mProgram = mTexture = mFramebuffer = 0;
	}
}
