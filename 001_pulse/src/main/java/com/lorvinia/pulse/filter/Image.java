/*
 * Wraps a native image tied to a context handle. It can be created from a byte buffer, an Android
 * Bitmap, a GL texture, or a texture plus a camera ByteBuffer. Texture, bitmap and raw-byte
 * getters go to native code, and the Format enum crosses as its ordinal. Agree and thread-count
 * settings are stored in Java and forwarded. Width, height and face count are read only from Java
 * fields.
 */
package com.lorvinia.pulse.filter;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Image {

    /**
     * Only the ordinal crosses to native code, so reordering or inserting constants changes what
     * every passed format means.
     */
    public enum Format {
        RGBA8888,
        RGB888,
        I420,
        NV21,
        YUV_420_888,
    }

    /**
     * Read by `GetWidth` and `GetHeight`. None of the Java constructors assign them.
     */
    private int mWidth;
    private int mHeight;
    private long nativeHandle;
    private int mCustomThreadNum;
    private double mAgree;
    private boolean isHasFace = false;
    private int faceCount = 0;

    public Image(byte[] buf, int w, int h, Format format, long ctx) {
        // Sent as the ordinal; for example, NV21 is 3.
        nativeInitData(buf, w, h, format.ordinal(), ctx);
    }

    public Image(Bitmap image, long ctx){
        // The bitmap's `hashCode()` is taken here and passed to native init together with the
        // bitmap.
        int hash = image.hashCode();
        nativeInitBitmap(image, ctx, hash);
    }

    public Image(int textureId, int w, int h, long ctx) {
        nativeInitTexture(textureId, w, h, ctx);
    }

    /**
     * @param textureId common texture id
     * @param buffer y buffer
     * @param width
     * @param height
     * @param stride  yStride
     * @param format 2：nv12, 3：nv21
     * @param rotation
     * @param flip 前置摄像头需要水平翻转，需要水平翻转？1：0
     * @param ctx FilterPipe 返回
     */

    public Image(int textureId, ByteBuffer buffer, int width, int height, int stride, int format, int rotation, int flip, long ctx, boolean camera, int frameId){
        // All arguments go to native init unchanged, including the caller-supplied frame id and
        // the camera flag.
        nativeInitTextureAndBuffer(textureId, buffer,  width,  height,  stride, format, rotation, flip, ctx, camera, frameId);
    }

    private Image(long handle) {
        nativeInitImpl(handle);
    }

    public int GetWidth() {
        return mWidth;
    }

    public int GetHeight() {
        return mHeight;
    }

    /**
     * True only when `faceCount` is positive. `faceCount` starts at 0.
     */
    public boolean isHasFace(){ return faceCount>0; }

    public int getFaceCount(){ return faceCount; }

    public int getGLTexture() {
        return nativeGetGLTexture(nativeHandle);
    }

    public Bitmap toBitmap() {
        return nativeToBitmap(nativeHandle);
    }

    public void release() {
        // Frees the native side only. `nativeHandle` is not reset here.
        nativeRelease(nativeHandle);
    }

    public void setAgree(double agree) {
        // Kept in Java so `getAgree()` needs no native call.
        mAgree = agree;
        nativeSetAgree(nativeHandle, agree);
    }

    public void setCustomThreadNum(int threadNum) {
        // Stored in Java, then forwarded to the native image.
        mCustomThreadNum = threadNum;
        nativeSetCustomThreadNum(nativeHandle, threadNum);
    }

    public double getAgree() {
        return mAgree;
    }

    public void setMarkSenceEnable(boolean enable) {
        nativeSetMarkSenceEnable(nativeHandle, enable);
    }

    public byte[] getBuffer(Format format){
        // The ordinal picks the layout of the returned bytes; for example, I420 sends 2.
        return nativeGetBuffer(nativeHandle, format.ordinal());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private native boolean nativeInitTexture(int textureId, int w, int h, long ctx);

    private native boolean nativeInitBitmap(Bitmap image, long ctx, int hash);

    private native boolean nativeInitData(byte[] buf, int w, int h, int format, long ctx);

    private native boolean nativeInitImpl(long handle);

    private  native  boolean nativeInitTextureAndBuffer(int textureId, ByteBuffer buffer, int width, int height, int stride, int format, int rotation, int flip, long ctx, boolean camera, int frameId);

    private native void nativeRelease(long handle);

    private native void nativeSetAgree(long handle, double agree);

    private native void nativeSetCustomThreadNum(long handle, int threadNum);

    private native int nativeGetGLTexture(long handle);

    private native Bitmap nativeToBitmap(long handle);

    private native void nativeSetMarkSenceEnable(long handle, boolean enable);

    private native byte[] nativeGetBuffer(long nativeHandle, int format);
}
