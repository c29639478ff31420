/*
 * Drives FilterDisplayView through its lifecycle: an image given before any surface exists, a
 * surface arriving with its size, a newer image, then release. ShadowFilterDisplayView records
 * what the renderer drew, the surface size and whether cleanup ran, and signals each drawn frame
 * through a semaphore.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import com.lorvinia.engine.ShadowFilterDisplayView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterDisplayViewTest {

    @Test
    public void rendererDrawsTheLatestImageUntilReleased() throws Exception {
        FilterDisplayView view = new FilterDisplayView(RuntimeEnvironment.getApplication());
        view.init(null);
        ShadowFilterDisplayView.Display display = ShadowFilterDisplayView.displayOf(view);
        Image image = new Image(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), 0);
        view.updateImage(image);
        // This first image is released at once; the renderer is expected to draw the later
        // 6-pixel-wide image, not this 8-pixel-wide one.
        image.release();

        // The surface arrives as the view is laid out; its listener starts the renderer thread.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        view.updateImage(new Image(Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888), 0), new RectF(0, 0, 1, 1));
        // Waits up to five seconds for the renderer thread to draw; a drawn width of 6 shows it
        // used the latest image.
        assertTrue(display.frames.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(6, display.drawn.width);
        assertEquals(320, display.width);
        assertEquals(240, display.height);

        view.release();
        assertTrue(display.cleanedUp);
    }
}
