// Stand-in for the native engine (not the real face detector): DetectorBuffer's natives. A buffer
// keeps a copy of the frame's bytes with its output size and time.
package com.lorvinia.engine;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.lorvinia.pulse.filter.detector.DetectorBuffer;

@Implements(DetectorBuffer.class)
public class ShadowDetectorBuffer {

    /** What a detector buffer handle holds. */
    public static class Frame {
        public final byte[] pixels;
        public final int outWidth;
        public final int outHeight;
        public final long time;

        public Frame(byte[] pixels, int outWidth, int outHeight, long time) {
            this.pixels = pixels;
            this.outWidth = outWidth;
            this.outHeight = outHeight;
            this.time = time;
        }
    }

    @Implementation
    protected static long native_make_from_buffer(ByteBuffer bufIn, int inWidth, int inHeight, int stride,
            int outWidth, int outHeight, int rotation, boolean flipped, int format, long time) {
        // The caller does not keep bufIn, so its bytes are copied.
        return bufIn == null ? 0 : Handles.put(new Frame(ShadowImage.bytesOf(bufIn), outWidth, outHeight, time));
    }

    @Implementation
    protected void native_release(long handle) {
        Handles.release(handle);
    }
}
