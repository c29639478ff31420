/*
 * Wraps a native SVG document. The constructor passes the path and size to nativeInit and stores
 * the result in isReady. Each other method returns false or null, or does nothing, when isReady is
 * false. Otherwise it forwards nativeHandle and its arguments to a native call that edits node
 * sizes or attributes, renders an Image, or releases the document.
 */
package com.lorvinia.pulse.filter;

public class SVGImage {

    private String path;
    private boolean isReady =false;

    private long nativeHandle;
    private int mWidth;
    private int mHeight;


    public SVGImage(String path, int width, int height) {
        this.path = path;
        this.mWidth = width;
        this.mHeight = height;

        isReady = nativeInit(path, width, height);
    }

    public boolean updateRootNodeSize(double width, double height) {
        if (!isReady) {
            return false;
        }

        return nativeUpdateRootNodeSize(nativeHandle, width, height);
    }

    public boolean updateNodeSize(String nodeId, double width, double height) {
        if (!isReady) {
            return false;
        }

        return nativeNodeSize(nativeHandle, nodeId, width, height);
    }

    public boolean updateFillColor(String nodeId, int red, int green, int blue, float alpha) {
        if (!isReady) {
            return false;
        }

        // Two attributes are written in turn, and both calls run even if the first fails. Red 255,
        // green 128, blue 0 with alpha 0.5 gives "rgb(255,128,0)" for fill and "0.5" for
        // fill-opacity. The method returns true only when both succeed.
        String patStr = "fill";
        String colorStr = String.format("rgb(%s,%s,%s)", red,green,blue);
        boolean hasColor = nativeUpdateAttribute(nativeHandle, nodeId, patStr, colorStr);

        patStr = "fill-opacity";
        colorStr = String.valueOf(alpha);
        boolean hasAlpha= nativeUpdateAttribute(nativeHandle, nodeId, patStr, colorStr);

        return hasColor && hasAlpha;
    }

    public boolean updateStrokeColor(String nodeId, int red, int green, int blue, float alpha) {
        if (!isReady) {
            return false;
        }

        // Works like updateFillColor but uses the stroke and stroke-opacity attributes.
        String patStr = "stroke";
        String colorStr = String.format("rgb(%s,%s,%s)", red,green,blue);
        boolean hasColor = nativeUpdateAttribute(nativeHandle, nodeId, patStr, colorStr);

        patStr = "stroke-opacity";
        colorStr = String.valueOf(alpha);
        boolean hasAlpha= nativeUpdateAttribute(nativeHandle, nodeId, patStr, colorStr);

        return hasColor && hasAlpha;
    }

    public boolean updateStrokeWidth(String nodeId, int strokeWidth) {
        if (!isReady) {
            return false;
        }

        String patStr = "stroke-width";
        // The width is sent as an integer string, so 3 becomes "3".
        String widthStr = String.valueOf(strokeWidth);
        return nativeUpdateAttribute(nativeHandle, nodeId, patStr, widthStr);
    }

    public Image getImage() {
        if (!isReady) {
            return null;
        }

        return nativeRenderImage(nativeHandle);
    }

    public void release() {
        if (!isReady) {
            return;
        }

        nativeRelease(nativeHandle);
    }

    public boolean isReady() {return isReady; }


    private native boolean nativeInit(String filePath, int width, int height);
    private native boolean nativeUpdateRootNodeSize(long handle, double width, double height);
    private native boolean nativeNodeSize(long handle, String nodeId, double width, double height);
    private native boolean nativeUpdateAttribute(long handle, String nodeId, String patStr, String value);
    private native Image nativeRenderImage(long handle);
    private native void nativeRelease(long handle);
}
