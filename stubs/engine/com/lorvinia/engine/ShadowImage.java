// Stand-in for the native engine (not the real renderer): Image's natives. An image keeps its
// pixels as given (a Bitmap, or bytes in their format), its size and its texture id.
package com.lorvinia.engine;

import java.nio.ByteBuffer;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lorvinia.pulse.filter.Image;

@Implements(Image.class)
public class ShadowImage {

    private static final int RGBA8888 = Image.Format.RGBA8888.ordinal();

    /** What an image handle holds; never changed, so images made from it share it. */
    public static class Pixels {
        public final int width;
        public final int height;
        /** The format code of bytes; -1 for a bitmap. */
        public final int format;
        public final Bitmap bitmap;
        public final byte[] bytes;
        public final int texture;
        public final int faceCount;

        public Pixels(int width, int height, int format, Bitmap bitmap, byte[] bytes, int texture, int faceCount) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.bitmap = bitmap;
            this.bytes = bytes;
            this.texture = texture;
            this.faceCount = faceCount;
        }

        /** The same pixels with faceCount faces. */
        public Pixels withFaces(int faces) {
            return new Pixels(width, height, format, bitmap, bytes, texture, faces);
        }
    }

    @RealObject
    private Image realImage;

    /** A new Image over pixels, through the project's own private Image(long). */
    public static Image newImage(Pixels pixels) {
        return ReflectionHelpers.callConstructor(Image.class, ClassParameter.from(long.class, Handles.put(pixels)));
    }

    /** A copy of buffer's bytes from 0 to its limit (its position is left as it was); null for null. */
    public static byte[] bytesOf(ByteBuffer buffer) {
        if (buffer == null)
            return null;
        ByteBuffer all = buffer.duplicate();
        all.rewind();
        byte[] out = new byte[all.remaining()];
        all.get(out);
        return out;
    }

    private boolean fill(long handle) {
        // Sets the fields only native code fills: the handle, the size and the face count.
        Pixels p = Handles.get(handle, Pixels.class);
        if (p == null)
            return false;
        ReflectionHelpers.setField(realImage, "nativeHandle", handle);
        ReflectionHelpers.setField(realImage, "mWidth", p.width);
        ReflectionHelpers.setField(realImage, "mHeight", p.height);
        ReflectionHelpers.setField(realImage, "faceCount", p.faceCount);
        return true;
    }

    @Implementation
    protected boolean nativeInitBitmap(Bitmap image, long ctx, int hash) {
        Bitmap copy = image.copy(Bitmap.Config.ARGB_8888, false);
        return fill(Handles.put(new Pixels(image.getWidth(), image.getHeight(), -1, copy, null, 0, 0)));
    }

    @Implementation
    protected boolean nativeInitData(byte[] buf, int w, int h, int format, long ctx) {
        return buf != null && fill(Handles.put(new Pixels(w, h, format, null, buf.clone(), 0, 0)));
    }

    @Implementation
    protected boolean nativeInitTexture(int textureId, int w, int h, long ctx) {
        return fill(Handles.put(new Pixels(w, h, Image.Format.RGBA8888.ordinal(), null, null, textureId, 0)));
    }

    @Implementation
    protected boolean nativeInitTextureAndBuffer(int textureId, ByteBuffer buffer, int width, int height, int stride,
            int format, int rotation, int flip, long ctx, boolean camera, int frameId) {
        return fill(Handles.put(new Pixels(width, height, format, null, bytesOf(buffer), textureId, 0)));
    }

    @Implementation
    protected boolean nativeInitImpl(long handle) {
        return fill(handle);
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected int nativeGetGLTexture(long handle) {
        Pixels p = Handles.get(handle, Pixels.class);
        return p == null ? 0 : p.texture;
    }

    @Implementation
    protected Bitmap nativeToBitmap(long handle) {
        // The bitmap given, RGBA bytes as a bitmap, or a blank one of the image's size.
        Pixels p = Handles.get(handle, Pixels.class);
        if (p == null || p.width <= 0 || p.height <= 0)
            return null;
        if (p.bitmap != null)
            return p.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap out = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888);
        if (p.format == RGBA8888 && p.bytes != null && p.bytes.length >= out.getByteCount()) {
            // Packed here, as bytes R, G, B, A per pixel: the host's copyPixelsFromBuffer reads them in another order.
            int[] colors = new int[p.width * p.height];
            for (int i = 0; i < colors.length; i++)
                colors[i] = Color.argb(p.bytes[4 * i + 3] & 0xff, p.bytes[4 * i] & 0xff, p.bytes[4 * i + 1] & 0xff,
                        p.bytes[4 * i + 2] & 0xff);
            out.setPixels(colors, 0, p.width, 0, 0, p.width, p.height);
        }
        return out;
    }

    @Implementation
    protected byte[] nativeGetBuffer(long handle, int format) {
        // The bytes in the format they were given in, or a bitmap's pixels as RGBA; no conversion.
        Pixels p = Handles.get(handle, Pixels.class);
        if (p == null)
            return null;
        if (p.bytes != null && p.format == format)
            return p.bytes.clone();
        if (p.bitmap == null || format != RGBA8888)
            return null;
        int w = p.bitmap.getWidth();
        int h = p.bitmap.getHeight();
        int[] colors = new int[w * h];
        p.bitmap.getPixels(colors, 0, w, 0, 0, w, h);
        byte[] out = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            out[4 * i] = (byte) Color.red(colors[i]);
            out[4 * i + 1] = (byte) Color.green(colors[i]);
            out[4 * i + 2] = (byte) Color.blue(colors[i]);
            out[4 * i + 3] = (byte) Color.alpha(colors[i]);
        }
        return out;
    }
}
