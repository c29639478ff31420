// Stand-in for the native engine (not the real SVG renderer): SVGImage's natives. A document keeps
// its root size and the node sizes and attributes set on it; its image is blank, of the root size.
package com.lorvinia.engine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.filter.Image;
import com.lorvinia.pulse.filter.SVGImage;

@Implements(SVGImage.class)
public class ShadowSVGImage {

    /** What an SVG handle holds. */
    public static class Document {
        public final String path;
        public double width;
        public double height;
        public final Map<String, double[]> nodeSizes = new HashMap<>();
        public final Map<String, Map<String, String>> attributes = new HashMap<>();

        public Document(String path, double width, double height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }

    @RealObject
    private SVGImage realSvg;

    @Implementation
    protected boolean nativeInit(String filePath, int width, int height) {
        if (filePath == null || !new File(filePath).isFile())
            return false;
        Handles.attach(realSvg, new Document(filePath, width, height));
        return true;
    }

    @Implementation
    protected boolean nativeUpdateRootNodeSize(long handle, double width, double height) {
        Document d = Handles.get(handle, Document.class);
        if (d == null)
            return false;
        d.width = width;
        d.height = height;
        return true;
    }

    @Implementation
    protected boolean nativeNodeSize(long handle, String nodeId, double width, double height) {
        Document d = Handles.get(handle, Document.class);
        if (d == null || nodeId == null)
            return false;
        d.nodeSizes.put(nodeId, new double[] {width, height});
        return true;
    }

    @Implementation
    protected boolean nativeUpdateAttribute(long handle, String nodeId, String patStr, String value) {
        Document d = Handles.get(handle, Document.class);
        if (d == null || nodeId == null || patStr == null)
            return false;
        d.attributes.computeIfAbsent(nodeId, k -> new HashMap<>()).put(patStr, value);
        return true;
    }

    /**
     * Draws nothing: the pixel buffer is all zeros at the rounded root size, and the node sizes
     * and attributes stored above never change it, whereas rendering an SVG document as the SVG
     * standard defines paints its shapes using those attributes.
     */
    @Implementation
    protected Image nativeRenderImage(long handle) {
        Document d = Handles.get(handle, Document.class);
        if (d == null)
            return null;
        int w = (int) Math.round(d.width);
        int h = (int) Math.round(d.height);
        byte[] blank = new byte[Math.max(0, w) * Math.max(0, h) * 4];
        return ShadowImage.newImage(new ShadowImage.Pixels(w, h, Image.Format.RGBA8888.ordinal(), null, blank, 0, 0));
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }
}
