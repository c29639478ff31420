/*
 * Checks that Blob.wrap and unwrapBitmap round-trip a bitmap's size and pixels. It also checks
 * that unwrapping depends on the data's leading byte.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlobTest {

    @Test
    public void wrapsAndUnwrapsABitmap() {
        Bitmap bmp = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bmp.setPixel(1, 1, Color.RED);
        Blob blob = Blob.wrap(bmp);
        assertEquals('b', blob.data()[0]);
        assertEquals(0, blob.data()[3]);
        Bitmap back = blob.unwrapBitmap();
        assertEquals(3, back.getWidth());
        assertEquals(2, back.getHeight());
        assertEquals(Color.RED, back.getPixel(1, 1));
    }

    @Test
    public void dataWithoutTheTagIsNotABitmap() {
        Blob blob = Blob.wrap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // With the first byte changed from 'b' to 'x', unwrapBitmap returns null instead of a
        // bitmap.
        blob.data()[0] = 'x';
        assertNull(blob.unwrapBitmap());
    }
}
