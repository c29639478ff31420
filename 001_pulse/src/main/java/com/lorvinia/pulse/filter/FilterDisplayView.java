/*
 * A TextureView that shows filtered images through its own GL render thread. `init()` sets up the
 * native display and registers the view as its own surface listener. When the surface becomes
 * available, a RendererThread starts with a GL context shared with the caller's. Each
 * `updateImage()` hands the image to native code and wakes the renderer, which draws once per wake
 * and swaps buffers. Surface destruction or `release()` halts the thread, which cleans up the
 * native display, destroys its GL context and releases the SurfaceTexture.
 */
package com.lorvinia.pulse.filter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lorvinia.pulse.utils.gl.GLContext;

public class FilterDisplayView extends TextureView implements TextureView.SurfaceTextureListener {

     /**
      * Owns the EGL context for the view's surface. The native prepare, display and cleanup calls
      * all run on this thread. `mLock` guards `mImageReady` and `mDone`, which form the wake and
      * stop handshake with the caller.
      */
     private static class RendererThread extends Thread {

        private static final String TAG = "DisplayView.Renderer";

        private FilterDisplayView mView;

        private GLContext mGLCtx;
        private GLContext mSharedGLCtx;

        private Object mLock = new Object();
        /**
         * Set by `setImageReady` and cleared after each draw, so several updates before a draw
         * collapse into one frame.
         */
        private boolean mImageReady = false;
        private boolean mDone = false;

        /**
         * Volatile because `onSurfaceTextureSizeChanged` writes them from the UI thread while the
         * render loop reads them for each draw.
         */
        private volatile int mSurfaceWidth = 0;
        private volatile int mSurfaceHeight = 0;
        private SurfaceTexture mSurfaceTexture;

        public RendererThread(FilterDisplayView view, GLContext sharedGLCtx,
                              SurfaceTexture surface, int width, int height) {
            super("PULSE.TextureView GL Renderer");
            mView = view;
            mSurfaceTexture = surface;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            mSharedGLCtx = sharedGLCtx;
        }

        public void setImageReady() {
            synchronized (mLock) {
                mImageReady = true;
                // Wakes the render loop if it is blocked in `wait()`.
                mLock.notify();
            }
        }

        @Override
        public void run() {

            // The context must be created for this surface and made current on this thread before
            // any native GL call below.
            mGLCtx = new GLContext("display2");
            mGLCtx.createForDisplay(mSharedGLCtx, mSurfaceTexture);
            mGLCtx.makeCurrent();

            Log.w(TAG, "Render " + mSurfaceWidth + "x"+mSurfaceHeight + " EGL surface");

            // Runs once per thread with the starting size. Later size changes reach only
            // `nativeDisplay`.
            mView.nativePrepareDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);

            do {
                synchronized (mLock) {
                    // Wait until a new image is ready or the thread is halted.
                    while (!mDone && !mImageReady) {
                        try {
                            // An interrupt is only logged. The loop rechecks both flags and waits
                            // again, so only `halt()` ends it.
                            mLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Checked before drawing, so a halt that arrives with a pending image skips
                    // that frame.
                    if (mDone) {
                        Log.w(TAG, "breaking Display");
                        break;
                    }

                    // Drawing runs while `mLock` is held, so `setImageReady` and `halt` block
                    // until the frame is swapped.
                    mView.nativeDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);

                    mGLCtx.swapBuffers();

                    // Cleared after the swap. An update that blocked on the lock during the draw
                    // sets it again, and the next pass draws it.
                    mImageReady = false;
                }
            } while (true);

            // Once we're done rendering frames, we release the textures and shaders, and
            // release our EGL surface and context.
            mView.nativeCleanupDisplay(mView.nativeHandle, mGLCtx);
            mGLCtx.destroy();

            // Release the SurfaceTexture before the thread exits.
            Log.e(TAG, "Releasing SurfaceTexture in renderer thread");
            mSurfaceTexture.release();
            // Drops this thread's references to the view and the shared context.
            mView = null;
            mSharedGLCtx = null;

            Log.e(TAG, "Renderer thread exiting..");
        }

        /**
         * Sets `mDone` under the lock and wakes the loop. The caller then blocks in `join()` until
         * cleanup and the SurfaceTexture release are done.
         */
        public void halt() {
            synchronized (mLock) {
                mDone = true;
                mLock.notify();
            }

            try {
                // `join` runs on the calling thread. Calling `halt` from the render thread itself
                // would wait on its own end forever.
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Created in each `onSurfaceTextureAvailable` and not cleared when halted. Signalling a
     * stopped renderer only sets its flag.
     */
    private RendererThread mRenderer = null;
    private GLContext mSharedCtx = null;
    /**
     * True between `init()` and `release()`. It rejects a second init and decides whether
     * `release` halts the renderer.
     */
    private boolean mRunning = false;
    /**
     * Stored by `setBackgroundColor`, which replaces the View method without calling super.
     */
    private int mBGColor = Color.BLACK;

    private long nativeHandle;

    private native boolean nativeInit();

    private native void nativeRelease(long handle);

    private native void nativeUpdate(long handle, Image image, RectF brect);

    private native boolean nativePrepareDisplay(long handle, GLContext context, int width, int height);

    private native void nativeCleanupDisplay(long handle, GLContext context);

    private native int nativeDisplay(long handle, GLContext context, int width, int height);


    public FilterDisplayView(Context context) {
        super(context);
    }

    public FilterDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackgroundColor(int color) {
        mBGColor = color;
    }

    /**
     * Returns the area where an image of the given size appears when fitted inside the view with
     * its aspect ratio kept and centred. Returns null if any size is 0.
     */
    public Rect getInteractionRect(int imageW, int imageH) {
        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW == 0 || viewH == 0 || imageW == 0 || imageH == 0)
            return null;
        float viewRatio = (float) viewW / viewH;
        float imageRatio = (float) imageW / imageH;
        // A wider image fills the width and is centred vertically. Example: a 1080x1920 view and a
        // 1920x1080 image give 1.78 > 0.5625, so contentH = 1080/1.78 = 607.5 and the rect is (0,
        // 656, 1080, 1263).
        if (imageRatio > viewRatio) {
            float contentH = viewW / imageRatio;
            return new Rect(0, (int) ((viewH - contentH) / 2.0), viewW,
                    (int) (viewH - (viewH - contentH) / 2.0));
        } else {
            // Otherwise the image fills the height and is centred horizontally. Equal ratios land
            // here and give the whole view.
            float contentW = viewH * imageRatio;
            return new Rect((int) ((viewW - contentW) / 2.0), 0,
                    (int) (viewW - (viewW - contentW) / 2.0), viewH);
        }
    }

    public void release() {
        // The renderer is halted before the native release, because its cleanup still calls
        // `nativeCleanupDisplay` with this view's handle.
        if (mRunning) {
            if (mRenderer != null)
                mRenderer.halt();
        }
        nativeRelease(nativeHandle);
        mRunning = false;
    }

    public void init(GLContext sharedCtx) {
        if (mRunning) {
            // A second `init` without `release` is rejected.
            throw new IllegalStateException("already init!");
        }
        // Native display state is set up before the listener is registered, so a renderer started
        // from the surface callback finds it ready.
        nativeInit();
        mSharedCtx = sharedCtx;
        setSurfaceTextureListener(this);
        mRunning = true;
    }

    public void updateImage(Image image) {
        // Native code takes the image first, then the renderer is woken. Before a surface exists,
        // the image is handed over but nothing is drawn.
        nativeUpdate(nativeHandle, image, null);
        if (mRenderer != null)
            mRenderer.setImageReady();
    }

    public void updateImage(Image image, RectF brect) {
        // `brect` goes straight to native code. The other overload passes null.
        nativeUpdate(nativeHandle, image, brect);
        if (mRenderer != null)
            mRenderer.setImageReady();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e("FilterDisplayView", "onSurfaceTextureAvailable : " + surfaceTexture + ", (" + width + "x" + height + ")");
        // A new renderer is started each time a surface appears, sized to that surface's initial
        // dimensions.
        mRenderer = new RendererThread(this, mSharedCtx, surfaceTexture, width, height);
        mRenderer.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e("FilterDisplayView", "onSurfaceTextureSizeChanged : " + surfaceTexture + ", (" + width + "x" + height + ")");
        if (mRenderer != null) {
            // The renderer picks these up on its next draw. No redraw is requested here.
            mRenderer.mSurfaceWidth = width;
            mRenderer.mSurfaceHeight = height;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.e("FilterDisplayView", "onSurfaceTextureDestroyed : " + surfaceTexture);
        if (mRenderer != null)
            mRenderer.halt();
        // Returning false tells TextureView not to release the SurfaceTexture itself. The renderer
        // thread releases it during `halt()`.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
