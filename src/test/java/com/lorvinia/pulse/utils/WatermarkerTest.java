/*
 * Checks that Watermarker outputs a bitmap of its own size that is transparent everywhere except
 * the watermark, copied unscaled into the corner its position code picks. With no position set, it
 * uses the top-right corner.
 */
package com.lorvinia.pulse.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatermarkerTest {

    /**
     * An 8x5 mark in a 40x30 output gives each corner a distinct offset: right-hand marks start at
     * x 32, bottom ones at y 25.
     */
    private static final int W = 40, H = 30, MW = 8, MH = 5;

    @Test
    public void drawsTheWatermarkInTheCornerOfEachPosition() {
        Bitmap mark = Bitmap.createBitmap(MW, MH, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.RED);
        // {position, left, top}: 0 top-left, 2 bottom-left, 3 bottom-right, anything else top-right.
        int[][] cases = {{0, 0, 0}, {1, W - MW, 0}, {2, 0, H - MH}, {3, W - MW, H - MH}, {7, W - MW, 0}};
        // A fresh Watermarker per case keeps one case's position from carrying over into the next.
        for (int[] c : cases) {
            Watermarker marker = new Watermarker(W, H);
            marker.setWatermark(mark);
            marker.setWatermarkPos(c[0]);
            assertMarkAt(marker.makeOutput(), c[1], c[2]);
        }
        Watermarker unplaced = new Watermarker(W, H);
        unplaced.setWatermark(mark);
        assertMarkAt(unplaced.makeOutput(), W - MW, 0);
    }

    /**
     * Compares every pixel, so a mark drawn one pixel off, scaled or blended fails. For example,
     * position 3 expects red exactly for x 32..39 and y 25..29 and transparent elsewhere.
     */
    private static void assertMarkAt(Bitmap out, int left, int top) {
        assertEquals(W, out.getWidth());
        assertEquals(H, out.getHeight());
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean inside = x >= left && x < left + MW && y >= top && y < top + MH;
                assertEquals("pixel " + x + "," + y, inside ? Color.RED : Color.TRANSPARENT, out.getPixel(x, y));
            }
        }
    }
}
