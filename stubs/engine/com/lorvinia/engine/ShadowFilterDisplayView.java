// Stand-in for the native engine (not the real renderer): FilterDisplayView's natives. A display
// keeps the latest image and counts the frames its renderer thread draws; nothing is drawn.
package com.lorvinia.engine;

import java.util.concurrent.Semaphore;

import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

import com.lorvinia.pulse.filter.FilterDisplayView;
import com.lorvinia.pulse.filter.Image;
import com.lorvinia.pulse.utils.gl.GLContext;

@Implements(FilterDisplayView.class)
public class ShadowFilterDisplayView extends ShadowTextureView {

    /** What a display handle holds: the latest image and rect, the surface size, the frames drawn. */
    public static class Display {
        public volatile ShadowImage.Pixels image;
        public volatile RectF rect;
        public volatile int width;
        public volatile int height;
        /** Released once per frame drawn, with the image it drew in drawn. */
        public final Semaphore frames = new Semaphore(0);
        public volatile ShadowImage.Pixels drawn;
        public volatile boolean cleanedUp;
    }

    @RealObject
    private FilterDisplayView realDisplayView;

    /** The display behind view, or null. */
    public static Display displayOf(FilterDisplayView view) {
        return Handles.stateOf(view, Display.class);
    }

    @Implementation
    protected boolean nativeInit() {
        Handles.attach(realDisplayView, new Display());
        return true;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected void nativeUpdate(long handle, Image image, RectF brect) {
        // The pixels are kept, so the caller may release the image.
        Display d = Handles.get(handle, Display.class);
        if (d != null) {
            d.image = Handles.stateOf(image, ShadowImage.Pixels.class);
            d.rect = brect == null ? null : new RectF(brect);
        }
    }

    @Implementation
    protected boolean nativePrepareDisplay(long handle, GLContext context, int width, int height) {
        return resize(handle, width, height) != null;
    }

    @Implementation
    protected int nativeDisplay(long handle, GLContext context, int width, int height) {
        Display d = resize(handle, width, height);
        if (d != null) {
            d.drawn = d.image;
            d.frames.release();
        }
        return 0;
    }

    @Implementation
    protected void nativeCleanupDisplay(long handle, GLContext context) {
        Display d = Handles.get(handle, Display.class);
        if (d != null)
            d.cleanedUp = true;
    }

    private static Display resize(long handle, int width, int height) {
        Display d = Handles.get(handle, Display.class);
        if (d != null) {
            d.width = width;
            d.height = height;
        }
        return d;
    }
}
