/*
 * Builds native detection buffers, either from caller pixel data or from a Bitmap. Each factory
 * passes input size, stride, output size, rotation, flip, format and time to
 * native_make_from_buffer and wraps the returned handle. release frees the handle and drops any
 * Java-side buffer.
 */
package com.lorvinia.pulse.filter.detector;

import android.graphics.Bitmap;
import android.util.Size;

import java.nio.ByteBuffer;

/**
 * DetectorBuffer
 */
public class DetectorBuffer {
    public static DetectorBuffer makeFromBuffer(ByteBuffer bufIn, int inWidth, int inHeight, int stride, Size outSize, int rotation, boolean flipped, int format, long time) {
        long handle = native_make_from_buffer(bufIn, inWidth, inHeight, stride, outSize.getWidth(), outSize.getHeight(), rotation, flipped, format, time);
        return new DetectorBuffer(handle);
    }

    public static DetectorBuffer makeFromBitmap(Bitmap bitmap, Size outSize, int rotation, boolean flipped, long time) {
        // A direct buffer sized by getByteCount receives the pixels. The position is reset to 0
        // after the copy because copyPixelsToBuffer advances it.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        buffer.position(0);

        bitmap.copyPixelsToBuffer(buffer);
        buffer.position(0);

        // The stride is the bitmap's row bytes and the format is always 1. The buffer is kept in
        // mOriginalBuffer until release, whereas makeFromBuffer keeps no reference to the caller's
        // buffer.
        long handle = native_make_from_buffer(buffer, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), outSize.getWidth(), outSize.getHeight(), rotation, flipped, 1, time);
        return new DetectorBuffer(buffer, handle);
    }

    protected ByteBuffer mOriginalBuffer = null;

    private DetectorBuffer(long handle) {
        nativeHandle = handle;
    }

    private DetectorBuffer(ByteBuffer buffer, long handle) {
        mOriginalBuffer = buffer;
        nativeHandle = handle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void release() {
        native_release(nativeHandle);
        mOriginalBuffer = null;
    }

    protected long nativeHandle = 0;


    private static native long native_make_from_buffer(ByteBuffer bufIn, int inWidth, int inHeight, int stride, int outWidth, int outHeight, int rotation, boolean flipped, int format, long time);
    private native void native_release(long handle);
}
