/*
 * Checks that ResourceManager decodes a PNG file with its pixels and gives null for an empty file.
 * It also checks that ThumbnailMaker returns only the frame registered at the time asked for.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsAnImageFile() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bmp.setPixel(2, 1, Color.BLUE);
        Bitmap image = ResourceManager.getInstance().getImage(TestMedia.png(tmp.newFile("a.png"), bmp));
        assertEquals(6, image.getWidth());
        assertEquals(4, image.getHeight());
        assertEquals(Color.BLUE, image.getPixel(2, 1));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // bytes that are no image decode to nothing, as on a device
        assertNull(ResourceManager.getInstance().getImage(tmp.newFile("b.png").getPath()));
    }

    @Test
    public void takesTheThumbnailAtATime() throws Exception {
        String path = tmp.newFile("in.mp4").getPath();
        Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        frame.setPixel(3, 3, Color.GREEN);
        // Registered at 1,500,000 µs; readImage(1500) finds it, so readImage takes milliseconds
        // and multiplies by 1000.
        ShadowMediaMetadataRetriever.addFrame(path, 1_500_000, frame);

        ThumbnailMaker maker = new ThumbnailMaker(path, 0);
        Bitmap thumb = maker.readImage(1500);
        assertEquals(8, thumb.getWidth());
        assertEquals(Color.GREEN, thumb.getPixel(3, 3));
        // Nothing is registered at 1,000,000 µs, and the frame at 1,500,000 µs is not returned in
        // its place.
        assertNull(maker.readImage(1000));
    }
}
