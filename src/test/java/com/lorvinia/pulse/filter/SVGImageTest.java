/*
 * Loads an SVG document from disk into SVGImage and renders it at a requested size, then edits it:
 * the root size, and the size, fill, stroke colour and stroke width of a node found by its id. A
 * document that cannot be loaded leaves the object not ready, makes every edit return false and
 * getImage return null, yet release may still be called.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SVGImageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rendersAndEditsAnExistingDocument() throws Exception {
        File file = folder.newFile("shape.svg");
        // The rect's id "r" is the key the update methods below use to find the node.
        Files.write(file.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect id=\"r\"/></svg>"
                .getBytes(StandardCharsets.UTF_8));
        SVGImage svg = new SVGImage(file.getPath(), 64, 32);
        assertTrue(svg.isReady());
        assertEquals(64, svg.getImage().GetWidth());

        // Resizing the root re-renders: the image changes from 64 × 32 to 100 × 50, and its bitmap
        // has the same width.
        assertTrue(svg.updateRootNodeSize(100, 50));
        assertTrue(svg.updateNodeSize("r", 10, 10));
        // Colour channels are passed as 0–255 integers and the alpha as a float from 0 to 1.
        assertTrue(svg.updateFillColor("r", 255, 128, 0, 0.5f));
        assertTrue(svg.updateStrokeColor("r", 0, 0, 0, 1f));
        assertTrue(svg.updateStrokeWidth("r", 3));
        Image image = svg.getImage();
        assertEquals(100, image.GetWidth());
        assertEquals(50, image.GetHeight());
        assertEquals(100, image.toBitmap().getWidth());
        svg.release();

        SVGImage missing = new SVGImage(new File(folder.getRoot(), "none.svg").getPath(), 64, 32);
        assertFalse(missing.isReady());
        assertFalse(missing.updateFillColor("r", 255, 128, 0, 0.5f));
        assertNull(missing.getImage());
        missing.release();
    }
}
