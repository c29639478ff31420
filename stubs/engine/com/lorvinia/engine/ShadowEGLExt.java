// Stand-in for what Robolectric leaves out of EGLExt: eglPresentationTimeANDROID does nothing there.
// It keeps the time set for each EGL surface, which that surface's next swapped frame carries.
package com.lorvinia.engine;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEGLExt {

    private static final Map<EGLSurface, Long> sTimes = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long time) {
        sTimes.put(surface, time);
        return true;
    }

    /** The presentation time in ns last set for surface, or 0. */
    public static long presentationTimeNs(EGLSurface surface) {
        Long time = sTimes.get(surface);
        return time == null ? 0 : time;
    }
}
