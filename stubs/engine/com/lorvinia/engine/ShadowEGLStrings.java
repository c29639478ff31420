// Stand-in for what Robolectric's EGL14 replacement leaves out: its native class set-up, which gives
// EGL_NO_CONTEXT, EGL_NO_DISPLAY and EGL_NO_SURFACE their handle-0 objects (null there otherwise),
// and eglQueryString, which answers null there, so GLContext.makeCurrent would throw. It answers an
// empty list (no extensions) instead. Frames swapped into a window surface reach nobody there; here
// eglSwapBuffers hands them to whoever registered the window with onSwap (an encoder's input Surface).
package com.lorvinia.engine;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowEGLStrings extends ShadowEGL14 {

    @Implementation
    protected static void _nativeClassInit() {
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT",
                ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L)));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY",
                ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L)));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE",
                ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L)));
    }

    @Implementation
    protected static String eglQueryString(EGLDisplay dpy, int name) {
        return "";
    }

    private static final Map<EGLSurface, Object> sWindows = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Object, Consumer<EGLSurface>> sSinks = Collections.synchronizedMap(new IdentityHashMap<>());

    /** Hands each frame swapped into an EGL window surface made on window to sink. */
    public static void onSwap(Object window, Consumer<EGLSurface> sink) {
        sSinks.put(window, sink);
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribs,
            int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(dpy, config, win, attribs, offset);
        sWindows.put(surface, win);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        Consumer<EGLSurface> sink = sSinks.get(sWindows.get(surface));
        if (sink != null) {
            sink.accept(surface);
        }
        return true;
    }
}
