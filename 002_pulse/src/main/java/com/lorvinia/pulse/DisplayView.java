/*
 * A TextureView that draws native frames on its own GL thread. init sets up native state, stores
 * the shared GLContext and registers the view as its own surface listener. Each available surface
 * then starts a RendererThread, which builds a context from the shared one and loops over
 * nativeDisplay and swapBuffers until halted. release and surface destruction both halt and join
 * that thread before native state or the surface goes away. attachPlayer links a Player to the
 * native display, and getInteractionRect maps content size to view pixels.
 */
package com.lorvinia.pulse;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lorvinia.pulse.utils.gl.GLContext;

public class DisplayView extends TextureView
        implements TextureView.SurfaceTextureListener {
    private RendererThread mRenderer = null;
    private GLContext mSharedCtx = null;
    private boolean mRunning = false;
    private int mBGColor = 0xff000000;
    private long nativeHandle;

    private native boolean nativeInit();

    private native void nativeRelease(long handle);

    private native boolean nativePrepareDisplay(long handle, GLContext ctx, int width, int height);

    private native void nativeCleanupDisplay(long handle, GLContext ctx);

    private native int nativeDisplay(long handle, GLContext ctx, int width, int height);

    private native boolean nativeAttachPlayer(long handle, Player player);

    /**
     * Returns the view-pixel rectangle where width x height content sits when fitted and centered
     * with its aspect ratio kept, or null if any size is zero. For example, a 1080x1920 view with
     * 1920x1080 content has a ratio of 1.78 > 0.5625, so the content is 1080x607.5 and the rect is
     * (0,656,1080,1263).
     */
    public Rect getInteractionRect(int width, int height) {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0 || width == 0 || height == 0) {
            return null;
        }
        final float viewRatio = (float) viewWidth / viewHeight;
        final float contentRatio = (float) width / height;
        float contentWidth = 0.0f;
        float contentHeight = 0.0f;
        // Equal ratios take the else branch, so the content fills the whole view.
        if (contentRatio > viewRatio) {
            // content is wider than the view: fit to the view width
            contentWidth = viewWidth;
            contentHeight = contentWidth / contentRatio;
        } else {
            // otherwise fit to the view height
            contentHeight = viewHeight;
            contentWidth = contentHeight * contentRatio;
        }

        // The int casts truncate, so in the 1080x1920 example a top of 656.25 becomes 656 and a
        // bottom of 1263.75 becomes 1263.
        return new Rect((int) ((viewWidth - contentWidth) / 2.0), (int) ((viewHeight - contentHeight) / 2.0), (int) (viewWidth - (viewWidth - contentWidth) / 2.0), (int) (viewHeight - (viewHeight - contentHeight) / 2.0));
    }

    public DisplayView(Context context) {
        super(context);
    }

    public DisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackgroundColor(int color) {
        mBGColor = color;
    }


    /**
     * Halts and joins the renderer before the native release, so the render loop never runs on a
     * released handle. The view then stops listening and forgets the handle, so a later surface
     * starts no renderer on it.
     */
    public void release() {
        if (mRunning && mRenderer != null) {
            mRenderer.halt();
        }
        setSurfaceTextureListener(null);
        nativeRelease(nativeHandle);
        nativeHandle = 0;
        mRunning = false;
    }


    public void init(GLContext shared) {
        // init can run again only after release has cleared mRunning.
        if (mRunning) throw new IllegalStateException("already init!");
        nativeInit();
        mSharedCtx = shared;

        // Registering the listener is what starts rendering, because each available surface builds
        // a RendererThread from mSharedCtx, so mSharedCtx must be set first.
        setSurfaceTextureListener(this);

        mRunning = true;
    }

    public boolean attachPlayer(Player player) {
        if (null == player) return false;

        return nativeAttachPlayer(nativeHandle, player);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        Log.e("DisplayView", "onSurfaceTextureAvailable : " + surface + ", (" + width + "x" + height + ")");
        // A new thread is created for each surface, and it reads mView.nativeHandle directly while
        // rendering.
        mRenderer = new RendererThread(this, mSharedCtx, surface, width, height);
        mRenderer.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("DisplayView", "onSurfaceTextureSizeChanged : " + surface + ", (" + width + "x" + height + ")");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e("DisplayView", "onSurfaceTextureDestroyed : " + surface);
        // This joins the render thread, which releases the SurfaceTexture itself. Returning false
        // tells TextureView not to release it a second time.
        mRenderer.halt();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    /**
     * Owns one GL context for one SurfaceTexture. It creates the context on its own thread,
     * renders until halt sets mDone, then cleans up the native display, the context and the
     * surface in that order.
     */
    private static class RendererThread extends Thread {
        private DisplayView mView;
        private SurfaceTexture mSurfaceTexture;
        private GLContext mSharedGLCtx;
        private GLContext mGLCtx;
        private int mSurfaceWidth = 0;
        private int mSurfaceHeight = 0;
        /**
         * Guarded by mLock, this is the only signal from halt() to the render loop.
         */
        private boolean mDone = false;


        private static final String TAG = "DisplayView.Renderer";

        private Object mLock = new Object();

        public RendererThread(DisplayView view, GLContext ctx, SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {
            super("PULSE.TextureView GL Renderer");
            mView = view;
            mSurfaceTexture = surfaceTexture;
            mSurfaceWidth = surfaceWidth;
            mSurfaceHeight = surfaceHeight;
            mSharedGLCtx = ctx;
        }

        @Override
        public void run() {
            // The context is created here on the render thread because makeCurrent binds it to the
            // calling thread.
            mGLCtx = new GLContext("display");
            mGLCtx.createForDisplay(mSharedGLCtx, mSurfaceTexture);

            mGLCtx.makeCurrent();

            Log.w(TAG, "Render " + mSurfaceWidth + "x" + mSurfaceHeight + " EGL surface");

            // The surface size is captured when the thread is built, and size-change callbacks do
            // not update it, so every frame uses the first width and height.
            mView.nativePrepareDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);

            while (true) {
                // mDone is checked once per frame, so a halt takes effect only after the current
                // display and swap finish.
                synchronized (mLock) {
                    if (mDone) {
                        Log.w(TAG, "breaking Display");
                        break;
                    }
                }
                mView.nativeDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);
                mGLCtx.swapBuffers();
            }

            // Native cleanup runs while the context is still current, before the context is
            // destroyed and the surface released.
            mView.nativeCleanupDisplay(mView.nativeHandle, mGLCtx);

            mGLCtx.destroy();

            Log.e(TAG, "Releasing SurfaceTexture in renderer thread");
            mSurfaceTexture.release();
            Log.e(TAG, "Renderer thread exiting..");
        }

        public void halt() {
            synchronized (mLock) {
                mDone = true;
                mLock.notify();
            }
            try {
                // join blocks the caller until run has finished cleanup and released the
                // SurfaceTexture.
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The references are dropped only after the join, so the loop never sees them become
            // null.
            mView = null;
            mSharedGLCtx = null;
        }
    }
}
