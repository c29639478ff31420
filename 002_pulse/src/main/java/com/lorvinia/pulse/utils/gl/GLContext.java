/*
 * Wraps one EGL display, context and surface so a thread can run OpenGL ES 3 either offscreen on a
 * small pbuffer or onto a window target. One of the createFor methods picks the type, which
 * selects the config attributes and the kind of surface. create then initializes the display and
 * builds the context, optionally sharing objects with another context, and then its surface.
 * makeCurrent binds the result to the calling thread once, unMakeCurrent releases it, and destroy
 * tears it down. A static counter tracks live contexts, and the first successful makeCurrent in
 * the process logs the EGL and GL extensions.
 */
package com.lorvinia.pulse.utils.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

public class GLContext {

	// recordable
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private static final String TAG = "AVF.GLContext";

	/**
	 * Context kinds taken by create; each selects a config in getConfig and a surface kind in
	 * create.
	 */
	public static final int FOR_INIT = 0;
	public static final int FOR_RENDER = 1;
	public static final int FOR_DECODER_ONLY = 2;
	public static final int FOR_DECODER_ENCODER = 3;
	public static final int FOR_DISPLAY = 4;

	private String mName = null;
	/**
	 * Set to one of the FOR_ constants only after create succeeds.
	 */
	private int mType = 0;
	private EGLDisplay mEGLDisplay;
	private EGLContext mEGLContext;
	private EGLSurface mEGLSurface;

	/**
	 * Id of the thread this context is current on, or 0 when it is not attached. makeCurrent
	 * refuses a second attach until unMakeCurrent or destroy resets it.
	 */
	private long mCurrentThreadId = 0L;

	/**
	 * True between a successful create and destroy; create refuses to run again while it is set,
	 * and destroy does nothing while it is clear.
	 */
	private boolean mOk = false;

	private Object mSurface = null;

	public Surface getSurface() {
		return (mSurface instanceof Surface) ? (Surface) mSurface : null;
	}

	public SurfaceTexture getSurfaceTexture() {
		return (mSurface instanceof SurfaceTexture) ? (SurfaceTexture) mSurface : null;
	}

	public boolean isOk() {
		return mOk;
	}

	public int getType() {
		return mType;
	}

	public EGLContext getEGLContext() {
		return mEGLContext;
	}

	public EGLSurface getEGLSurface() {
		return mEGLSurface;
	}

	public GLContext() {
		mName = "<noname>";
	}

	public GLContext(String name) {
		mName = name;
	}

	/**
	 * Unbinds the context only if it is current on this thread, then destroys the surface and the
	 * context. The mOk guard makes a second call a no-op, so the live-context counter drops once
	 * per successful create.
	 */
	public void destroy() {

		if (!mOk) {
			return;
		}

		if (mEGLDisplay != null) {
			if (EGL14.eglGetCurrentContext().equals(mEGLContext)) {
				EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			}
			EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
			EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
		}

		mEGLDisplay = null;
		mEGLContext = null;
		mEGLSurface = null;
		// Cleared so that the object can be created and made current again later.
		mCurrentThreadId = 0L;

		mOk = false;

		sContextCount--;
	}

	/**
	 * Builds an attribute list for the type and asks EGL for one matching RGBA8888 config.
	 * FOR_RENDER and FOR_DISPLAY also ask for 8-bit depth and stencil buffers, and the two
	 * offscreen types ask for EGL_PBUFFER_BIT. With version 3 the renderable mask is the ES2 bit
	 * OR the ES3 bit.
	 */
	private EGLConfig getConfig(int type, int version) {

		int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
		if (version >= 3) {
			renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
		}

		int[] attribList = null;

		if (type == FOR_RENDER) {
			attribList = new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 8, EGL14.EGL_STENCIL_SIZE, 8, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
					EGL14.EGL_RENDERABLE_TYPE, renderableType, EGL14.EGL_NONE, };
		} else if (type == FOR_DECODER_ONLY) {
			attribList = new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RENDERABLE_TYPE, renderableType,
					EGL14.EGL_NONE, };
		} else if (type == FOR_DECODER_ENCODER) {
			attribList = new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, renderableType, EGL_RECORDABLE_ANDROID, 1,
					EGL14.EGL_NONE, };
		} else if (type == FOR_DISPLAY) {
			attribList = new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 8, EGL14.EGL_STENCIL_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, renderableType,
					EGL14.EGL_NONE, };
		}

		// Only the first match is used, so a one-slot array is enough.
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Null on an EGL error, and also when the call succeeds with zero matches.
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] <= 0) {
			Log.w(TAG, "unable to find RGB8888 / " + version + " EGLConfig");
			return null;
		}
		return configs[0];
	}

	/**
	 * Reports whether any EGL context is current on the calling thread, not whether this
	 * particular one is.
	 */
	public boolean checkEGLContext() {
		EGLContext ctx = EGL14.eglGetCurrentContext();
		if (ctx.equals(EGL14.EGL_NO_CONTEXT)) {
			return false;
		}
		return true;
	}

	/**
	 * A null sharedWith is mapped to EGL_NO_CONTEXT because create rejects null. The other
	 * createFor methods follow the same pattern.
	 */
	public boolean createForDecoder(Object sharedWith) {
		if (sharedWith != null) {
			return create(FOR_DECODER_ONLY, sharedWith, null);
		} else {
			return create(FOR_DECODER_ONLY, EGL14.EGL_NO_CONTEXT, null);
		}
	}

	public boolean createForEncoder(Object sharedWith, Surface surface) {
		if (sharedWith != null) {
			return create(FOR_DECODER_ENCODER, sharedWith, surface);
		} else {
			return create(FOR_DECODER_ENCODER, EGL14.EGL_NO_CONTEXT, surface);
		}
	}

	public boolean createForRender(Object sharedWith) {
		if (sharedWith != null) {
			return create(FOR_RENDER, sharedWith, null);
		} else {
			return create(FOR_RENDER, EGL14.EGL_NO_CONTEXT, null);
		}
	}

	public boolean createForRender() {
		return createForRender(null);
	}

	public boolean createForDisplay(Object sharedWith, SurfaceTexture surfaceTexture) {
		if (sharedWith != null) {
			return create(FOR_DISPLAY, sharedWith, surfaceTexture);
		} else {
			return create(FOR_DISPLAY, EGL14.EGL_NO_CONTEXT, surfaceTexture);
		}
	}

	/**
	 * The shared context may be an EGLContext, with EGL_NO_CONTEXT meaning none, or another
	 * GLContext, whose context is taken as it stands. Any other value, including null, throws.
	 * Returns false if the context is already created or if an EGL step fails; mOk then stays
	 * false, so create may be called again.
	 */
	protected boolean create(int type, Object sharedWith, Object surface) {

		if (mOk) {
			return false;
		}

		EGLContext sharedCtx = null;
		if (sharedWith != null && ((sharedWith instanceof EGLContext) || (sharedWith instanceof GLContext))) {

			if (sharedWith instanceof EGLContext) {
				sharedCtx = (EGLContext) sharedWith;
			} else if (sharedWith instanceof GLContext) {
				sharedCtx = ((GLContext) sharedWith).getEGLContext();
			}

		} else {
			throw new RuntimeException("invalid shared Context: " + sharedWith);
		}

		if (surface != null && !(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
			throw new RuntimeException("invalid surface: " + surface);
		}

		// Both the config's renderable mask and the context attribute request OpenGL ES 3.
		int version = 3;

		Log.i(TAG, "GLContext.create(name: " + mName + ", type: " + type + ", shared: " + sharedWith + ", surface: " + surface + ")");

		Log.i(TAG, "EGL14.EGL_DEFAULT_DISPLAY : " + EGL14.EGL_DEFAULT_DISPLAY);
		Log.i(TAG, "EGL14.EGL_NO_SURFACE      : " + EGL14.EGL_NO_SURFACE);
		Log.i(TAG, "EGL14.EGL_NO_CONTEXT      : " + EGL14.EGL_NO_CONTEXT);

		EGLContext ctx = EGL14.eglGetCurrentContext();
		Log.i(TAG, "EGL14.eglGetCurrentContext : " + ctx);

		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

		int[] version_egl = new int[2];
		// Writes the major and minor EGL version into the two slots of version_egl.
		if (!EGL14.eglInitialize(mEGLDisplay, version_egl, 0, version_egl, 1)) {
			Log.e(TAG, "unable to initialize EGL14");
			mEGLDisplay = null;
			return false;
		}

		Log.i(TAG, "EGL : current version : " + version_egl[0] + "." + version_egl[1] + ", GL version: " + version);

		// ==================1、EGLConfig
		EGLConfig config = getConfig(type, version);
		if (config == null) {
			mEGLDisplay = null;
			return false;
		}

		// ==================2、EGLContext
		if (type == FOR_RENDER || type == FOR_DECODER_ONLY) {

			// ==================2 EGLContext
			if (surface != null) {
				Log.w(TAG, "surface not needed!");
			}

			int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE };
			mEGLContext = EGL14.eglCreateContext(mEGLDisplay, config, sharedCtx, attrib_list, 0);
			// checkEglError throws a RuntimeException if EGL has queued any error, so a failing
			// call may leave through that exception before the null check runs.
			GLUtil.checkEglError("eglCreateContext");
			if (mEGLContext == null) {
				Log.e(TAG, "eglCreateContext failed!");
				mEGLDisplay = null;
				return false;
			}

			// ==================3 EGLSurface
			// 创建离屏的surface
			int[] surfaceAttribs = { EGL14.EGL_WIDTH, 8, EGL14.EGL_HEIGHT, 8, EGL14.EGL_NONE };
			// An 8x8 pbuffer gives eglMakeCurrent an offscreen surface that needs no window.
			mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, config, surfaceAttribs, 0);
			GLUtil.checkEglError("eglCreatePbufferSurface");
			if (mEGLSurface == null) {
				Log.e(TAG, "eglCreatePbufferSurface failed!");
				EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
				mEGLDisplay = null;
				return false;
			}

		} else if (type == FOR_DECODER_ENCODER || type == FOR_DISPLAY) {

			// Window types need a target: a Surface for the encoder and a SurfaceTexture for
			// display. The type checks below enforce that pairing.
			if (surface == null) {
				Log.e(TAG, "invalid surface!");
				return false;
			}

			if (type == FOR_DECODER_ENCODER && surface != null && !(surface instanceof Surface)) {
				Log.e(TAG, "invalid surface , accept Surface!");
				return false;
			}

			if (type == FOR_DISPLAY && surface != null && !(surface instanceof SurfaceTexture)) {
				Log.e(TAG, "invalid surface , accept SurfaceTexture!");
				return false;
			}

			int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE };
			mEGLContext = EGL14.eglCreateContext(mEGLDisplay, config, sharedCtx, attrib_list, 0);
			GLUtil.checkEglError("eglCreateContext");
			if (mEGLContext == null) {
				Log.e(TAG, "eglCreateContext failed!");
				mEGLDisplay = null;
				return false;
			}

			int[] surfaceAttribs = { EGL14.EGL_NONE };
			mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, config, surface, surfaceAttribs, 0);
			GLUtil.checkEglError("eglCreateWindowSurface");
			if (mEGLSurface == null) {
				Log.e(TAG, "eglCreateWindowSurface failed!");
				EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
				mEGLDisplay = null;
				return false;
			}

		} else {
			throw new RuntimeException("unknown type");
		}

		Log.i(TAG, "create completed : name: " + mName + ", eglCreateContext : " + mEGLContext + ", shared : " + sharedWith);

		// Counted only on success, matching the single decrement in destroy.
		sContextCount++;

		this.mType = type;
		mOk = true;
		return true;
	}

	/**
	 * Binds the display, the surface (for both draw and read) and the context to the calling
	 * thread. It fails if the context was never created. It also fails if the context is already
	 * attached, even to this same thread, until unMakeCurrent or destroy clears mCurrentThreadId.
	 */
	public boolean makeCurrent() {

		Log.i(TAG, "makeCurrent()");

		if (!mOk || mEGLSurface == null || mEGLContext == null) {
			Log.e(TAG, "not initialized!");
			return false;
		}

		if (mCurrentThreadId != 0) {
			Log.e(TAG, "already attached to thread : " + mCurrentThreadId);
			return false;
		}

		GLUtil.checkEglError("before makeCurrent");

		/*
		 * 绑定eglContext到当前线程
		 */
		if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
			return false;
		}

		mCurrentThreadId = Thread.currentThread().getId();

		// The dump runs after binding because glGetString needs a current context. The static flag
		// limits it to the first success across all instances.
		if (!sGLInfoDumped) {
			dumpGLInfo();
		}

		sGLInfoDumped = true;

		return true;
	}

	/**
	 * Releases whatever context is current on the calling thread, then marks this one as detached.
	 */
	public void unMakeCurrent() {

		Log.i(TAG, "unMakeCurrent()");

		if (!mOk || mEGLSurface == null || mEGLContext == null) {
			return;
		}

		EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);

		mCurrentThreadId = 0L;
	}

	/**
	 * Posts the back buffer to the surface; for a window surface this hands the frame to the
	 * consumer of its Surface or SurfaceTexture.
	 */
	public boolean swapBuffers() {
		return EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
	}

	/**
	 * Stamps the next swapped frame with t, in nanoseconds, which a consumer such as an encoder
	 * reads as the frame time.
	 */
	public void setPresentationTime(long t) {
		EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, t);
	}

	private static boolean sGLInfoDumped = false;
	/**
	 * Logs each space-separated EGL extension of the default display and each GL extension of the
	 * current context.
	 */
	private static void dumpGLInfo() {

		Log.i(TAG, "===============================================================");
		Log.i(TAG, "EGL info : ");
		Log.i(TAG, "EGL14.EGL_DEFAULT_DISPLAY : " + EGL14.EGL_DEFAULT_DISPLAY);
		Log.i(TAG, "EGL14.EGL_NO_SURFACE      : " + EGL14.EGL_NO_SURFACE);
		Log.i(TAG, "EGL14.EGL_NO_CONTEXT      : " + EGL14.EGL_NO_CONTEXT);
		Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++=");

		// EGL_EXTENSIONS
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		String extensions = EGL14.eglQueryString(display, EGL14.EGL_EXTENSIONS);
		String[] result = extensions.split(" ");
		Log.i(TAG, "EGL_EXTENSIONS : ");
		for (int i = 0; i < result.length; ++i) {
			Log.i(TAG, ": " + result[i]);
		}
		Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++=");

		// GL_EXTENSIONS
		Log.i(TAG, "GL_EXTENSIONS : ");
		String extensions_gl = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		String[] result_gl = extensions_gl.split(" ");
		for (int i = 0; i < result_gl.length; ++i) {
			Log.i(TAG, ": " + result_gl[i]);
		}

		Log.i(TAG, "===============================================================");

	}

	/**
	 * Number of live contexts across all instances, as returned by TotalContext.
	 */
	private static int sContextCount = 0;

	public static int TotalContext() {
		return sContextCount;
	}
}
