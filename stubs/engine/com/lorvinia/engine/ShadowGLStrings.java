// Stand-in for what Robolectric's GLES20 replacement leaves out: glGetString answers null there,
// so GLContext.makeCurrent would throw. It answers an empty string (no extensions) instead.
package com.lorvinia.engine;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGLStrings extends ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        // Always an empty string here, whatever the name; the real GLES20 returns the context's
        // vendor, version or extension string.
        return "";
    }
}
