/*
 * Exercises FilterPipe together with its FilterContext, Filter, Image and Detector. Each test gets
 * a fresh pipe, created before it and destroyed after it, and filters are built against the pipe's
 * single context before being added under integer keys. Images of every input kind (bitmap, raw
 * bytes in each format, GL texture) pass through process with no filters and must come out with
 * their size and pixels intact, while null, empty or released inputs make process return null.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.filter.detector.DetectResult;
import com.lorvinia.pulse.filter.detector.Detector;
import com.lorvinia.pulse.filter.detector.DetectorBuffer;
import com.lorvinia.pulse.filter.filters.AspectRatioFilter;
import com.lorvinia.pulse.filter.filters.CropFilter;
import com.lorvinia.pulse.filter.filters.LorviniaImageFilter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterPipeTest {

    /**
     * Created in createPipe and destroyed in destroyPipe around every test, so no filter or
     * context carries over from one test to the next.
     */
    private FilterPipe pipe;

    @Before
    public void createPipe() {
        pipe = new FilterPipe();
        assertTrue(pipe.create());
    }

    @After
    public void destroyPipe() {
        pipe.destroy();
    }

    private static Bitmap redDotBitmap() {
        Bitmap bmp = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bmp.setPixel(1, 1, Color.RED);
        return bmp;
    }

    @Test
    public void registerLoadsTheModule() {
        LorviNiaFilter.register();
        // A second register call must not fail; loading the module can be repeated.
        LorviNiaFilter.register();
        assertNotNull(pipe.getContext());
    }

    @Test
    public void buildsAFilterChain() {
        FilterContext ctx = pipe.getContext();
        assertSame(ctx, pipe.getContext());

        Filter ratio = new Filter(ctx, AspectRatioFilter.TYPE_NAME);
        AspectRatioFilter.PropertyBuilder ratioBuilder = new AspectRatioFilter.PropertyBuilder();
        ratioBuilder.widthRatio = 16;
        ratioBuilder.heightRatio = 9;
        assertTrue(ratio.setProperty(AspectRatioFilter.PROP_PARAM, ratioBuilder.makeProperty()));
        // The property serialises as JSON whose "v" entry holds the width and height ratio as an
        // array.
        assertEquals("[16,9]", new JSONObject(ratio.getProperty(AspectRatioFilter.PROP_PARAM).toString())
                .getJSONArray("v").toString());

        Filter effect = new Filter(ctx, LorviniaImageFilter.TYPE_NAME);
        Config config = new Config();
        config.setString(LorviniaImageFilter.CONFIG_NAME, LorviniaImageFilter.NAME_HDR);
        assertTrue(effect.setConfig(config));
        // Changing the Config after setConfig does not reach the filter, as the next assertion
        // shows: the filter still reports NAME_HDR.
        config.setString(LorviniaImageFilter.CONFIG_NAME, LorviniaImageFilter.NAME_Sharpen);
        assertEquals(LorviniaImageFilter.NAME_HDR, effect.getConfig().getString(LorviniaImageFilter.CONFIG_NAME));
        effect.setEnable(false);
        assertFalse(effect.isEnable());

        assertTrue(pipe.addFilter(1, ratio));
        assertTrue(pipe.addFilter(2, effect));
        assertSame(effect, pipe.getFilter(2));
        assertTrue(pipe.deleteFilter(2));
        // Deleting the same key a second time returns false, so deleteFilter reports whether
        // anything was actually removed.
        assertFalse(pipe.deleteFilter(2));
        assertNull(pipe.getFilter(2));
        assertSame(ratio, pipe.getFilter(1));

        pipe.clearFilters();
        assertNull(pipe.getFilter(1));
        // clearFilters released the filter.
        assertNull(ratio.getProperty(AspectRatioFilter.PROP_PARAM));
    }

    @Test
    public void filtersTheEngineRejectsStayOutOfThePipe() {
        FilterContext ctx = pipe.getContext();
        // An empty type name is rejected at construction with a RuntimeException instead of
        // yielding an unusable filter.
        assertThrows(RuntimeException.class, () -> new Filter(ctx, ""));
        // Neither a filter built without a type nor one already released can be added, and a
        // refused add leaves its key empty.
        assertFalse(pipe.addFilter(1, new Filter(ctx)));
        Filter released = new Filter(ctx, CropFilter.TYPE_NAME);
        released.release();
        assertFalse(pipe.addFilter(2, released));
        assertNull(pipe.getFilter(1));
        assertNull(pipe.getFilter(2));
    }

    @Test
    public void imagesComeOutWithTheirPixelsUnchanged() {
        Image fromBitmap = pipe.process(new Image(redDotBitmap(), 0), null);
        assertEquals(3, fromBitmap.GetWidth());
        assertEquals(2, fromBitmap.GetHeight());
        assertEquals(0, fromBitmap.getFaceCount());
        assertEquals(Color.RED, fromBitmap.toBitmap().getPixel(1, 1));
        // Four bytes per pixel gives 3 × 2 × 4 = 24 bytes. Pixel (1, 1) starts at ((1 × 3) + 1) ×
        // 4 = 16, which is why the dot is read from byte 16 up to 20.
        byte[] rgba = fromBitmap.getBuffer(Image.Format.RGBA8888);
        assertEquals(3 * 2 * 4, rgba.length);
        // Pixel (1, 1), the red dot, as bytes R, G, B, A.
        assertArrayEquals(new byte[] {(byte) 0xff, 0, 0, (byte) 0xff}, Arrays.copyOfRange(rgba, 16, 20));

        byte[] data = new byte[16];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        // Every format is handed the same 16 bytes of a 2 × 2 image and must return them unchanged
        // when read back in that format.
        for (Image.Format format : Image.Format.values()) {
            Image out = pipe.process(new Image(data, 2, 2, format, 0), null);
            assertEquals(2, out.GetWidth());
            assertArrayEquals(format.name(), data, out.getBuffer(format));
        }
        Bitmap fromBytes = pipe.process(new Image(rgba, 3, 2, Image.Format.RGBA8888, 0), null).toBitmap();
        assertEquals(Color.RED, fromBytes.getPixel(1, 1));
        // Bytes in R, G, B, A order become the packed colour with alpha 255 and channels 0x82,
        // 0x6e, 0x15.
        byte[] color = {(byte) 0x82, 0x6e, 0x15, (byte) 0xff};
        assertEquals(Color.argb(255, 0x82, 0x6e, 0x15),
            pipe.process(new Image(color, 1, 1, Image.Format.RGBA8888, 0), null).toBitmap().getPixel(0, 0));

        ByteBuffer luma = ByteBuffer.wrap(data);
        // A texture-backed image keeps its texture id 7 and hands back the bytes of its buffer
        // unchanged.
        Image fromTexture = pipe.process(new Image(7, luma, 4, 2, 4, Image.Format.NV21.ordinal(), 90, 1, 0, true, 3), null);
        assertEquals(7, fromTexture.getGLTexture());
        assertEquals(4, fromTexture.GetWidth());
        assertArrayEquals(data, fromTexture.getBuffer(Image.Format.NV21));
    }

    @Test
    public void uninitialisedImagesAreRefused() {
        // A null byte array, a released image and a null image are each refused with null rather
        // than an exception.
        assertNull(pipe.process(new Image((byte[]) null, 2, 2, Image.Format.RGBA8888, 0), null));
        Image released = new Image(new byte[16], 2, 2, Image.Format.RGBA8888, 0);
        released.release();
        assertNull(pipe.process(released, null));
        assertNull(pipe.process(null, null));
    }

    @Test
    public void detectionFindsNoFaces() {
        Detector detector = new Detector(Detector.DetectorType.BUFFER, pipe.getContext());
        Bitmap bmp = redDotBitmap();
        // One buffer is made from the bitmap and one from a 64-byte direct buffer, so detection
        // runs on both construction paths.
        DetectorBuffer[] buffers = {
            DetectorBuffer.makeFromBitmap(bmp, new Size(3, 2), 0, false, 40),
            DetectorBuffer.makeFromBuffer(ByteBuffer.allocateDirect(64), 4, 4, 16, new Size(4, 4), 90, true, 1, 80),
        };
        for (DetectorBuffer buffer : buffers) {
            DetectResult result = detector.detect(buffer);
            // A non-zero handle means a result was produced, but the red-dot bitmap holds no face,
            // so the output reports none and keeps its pixels.
            assertNotEquals(0, result.getNativeHandle());
            Image out = pipe.process(new Image(bmp, 0), result);
            assertFalse(out.isHasFace());
            assertEquals(Color.RED, out.toBitmap().getPixel(1, 1));
            result.release();
            buffer.release();
        }
        // By this point buffers[0] has been released, and detecting on it yields a result whose
        // handle is 0.
        assertEquals(0, detector.detect(buffers[0]).getNativeHandle());
        detector.release();
    }
}
