/*
 * Runs a dedicated render thread that pulls frames from a SurfaceTexture and hands each one to a
 * listener as an Image. create() records the size, starts the thread and blocks until run() has
 * made its GL context current, created the OutputSurface and its SurfaceTexture, and allocated one
 * RGBA texture. The loop then waits for frames, copies each into that texture and calls the
 * listener on the render thread. destroy() clears mRunning and blocks until run() has freed the GL
 * objects in reverse order and set mDead under mSync.
 */
package com.lorvinia.pulse.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.lorvinia.pulse.Engine;
import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.OutputSurface;

/**
 * 帧生成器，从 SurfaceTexture 中取出帧数据
 */
public class ImageGenerator implements Runnable {
    private final String TAG = "LorviNiaPulseFilter.ImageGenerator";

    public ImageGenerator() {
    }

    public interface OnImageListener  {
        void onNewImage(Image image, long time);
    }

    /**
     * Returns only after the render thread sets mRunning, so getSurfaceTexture() is non-null once
     * this returns. An interrupt is printed and the wait is retried, and the result is always
     * true.
     */
    public boolean create(int width, int height) {
        mWidth = width;
        mHeight = height;
        mRunning = false;
        mRenderThread = new Thread(this);
        mRenderThread.start();

        synchronized (mSync) {
            while (!mRunning) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * mDead is reset first so a true left from an earlier run cannot end the wait early. The loop
     * sees mRunning false only after the current awaitNewImage call or the 1000 ms sleep finishes,
     * so this call can block for that long.
     */
    public void destroy() {
        mDead = false;
        mRunning = false;
        synchronized (mSync) {
            while (!mDead) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTex;
    }

    public void setListener(OnImageListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        Log.i(TAG, "ImageGenerator::running() in");

        mGLCtx = new GLContext();
        mGLCtx.createForRender(Engine.getInstance().getMainGLContext().getEGLContext());
        // The context must be current on this thread before the OutputSurface and texture below
        // make GL calls.
        mGLCtx.makeCurrent();

        mOutputSurface = new OutputSurface();
        mOutputSurface.create(mGLCtx);
        mSurfaceTex = mOutputSurface.getSurfaceTexture();

        // The texture is allocated before mRunning is signalled, so mTmpTexture is valid before
        // the first frame.
        newTexture();

        // mRunning is set while holding mSync and followed by notify, which wakes the wait in
        // create().
        synchronized (mSync) {
            mRunning = true;
            mSync.notify();
        }

        while (mRunning) {
            boolean got = mOutputSurface.awaitNewImage();
            if (got) {
                // 取出一帧
                if (mListener != null) {
                    long time = mSurfaceTex.getTimestamp()/1000000; // 打时间戳要转单位，毫秒=纳秒/1000000
                    mOutputSurface.drawImageTo(mTmpTexture, mWidth, mHeight);

                    // Every Image wraps the same texture id, so its pixels are overwritten by the
                    // next frame. The listener runs on this thread with the GL context current.
                    Image image = new Image(mTmpTexture, mWidth, mHeight, 0);
                    mListener.onNewImage(image, time);
                }
            } else {
                try {
                    // When no frame arrived, the loop waits a second before polling again and
                    // before it checks mRunning again.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Teardown runs in reverse order: the texture is deleted while the context is still
        // current, then the surface is released, then the context.
        deleteTexture();

        mOutputSurface.release();
        mGLCtx.unMakeCurrent();
        mGLCtx.destroy();

        // Sets mDead under the lock and notifies, which releases the wait in destroy().
        synchronized (mSync) {
            mDead = true;
            mSync.notify();
        }

        Log.i(TAG, "ImageGenerator::running() out");
    }

    /**
     * 创建纹理
     */
    private boolean newTexture() {
        // Storage is allocated as mWidth by mHeight RGBA bytes with null data, so its contents are
        // undefined until the first drawImageTo. The texture is left bound to GL_TEXTURE_2D.
        int tex[] = new int[1];

        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);

        //设置缩小和放大过滤均为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        //设置S轴（横向）的拉伸模式为CLAMP_TO_EDGE
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        //设置T轴（纵向）的拉伸模式为CLAMP_TO_EDGE
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // 实际申请纹理内存
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        mTmpTexture = tex[0];

        return true;
    }

    /**
     * 删除纹理
     */
    private void deleteTexture() {
        int[] tex = new int[1];
        tex[0] = mTmpTexture;
        GLES20.glDeleteTextures(1, tex, 0);
        mTmpTexture = 0;
    }

    // 监听器
    private OnImageListener mListener;

    private Thread mRenderThread;
    private Object mSync = new Object();

    // OpenGL
    private GLContext mGLCtx;
    private OutputSurface mOutputSurface;
    private SurfaceTexture mSurfaceTex;

    // Size
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Holds the texture name from newTexture, and 0 after deleteTexture.
     */
    private int mTmpTexture = 0;

    // 状态
    private volatile boolean mRunning = false;
    /**
     * Read and written only inside mSync blocks.
     */
    private boolean mDead = false;
}
