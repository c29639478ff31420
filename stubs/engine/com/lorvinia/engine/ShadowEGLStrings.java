// Stand-in for what Robolectric's EGL14 replacement leaves out: its native class set-up, which gives
// EGL_NO_CONTEXT, EGL_NO_DISPLAY and EGL_NO_SURFACE their handle-0 objects (null there otherwise),
// and eglQueryString, which answers null there, so GLContext.makeCurrent would throw. It answers an
// empty list (no extensions) instead.
package com.lorvinia.engine;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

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
}
