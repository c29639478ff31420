/*
 * Exercises GLContext's four kinds under Robolectric, together with its static TotalContext count.
 * The kinds are render, decoder sharing a render context, encoder on a Surface and display on a
 * SurfaceTexture; the last test shadows EGL14. A refused create returns false rather than throwing
 * and leaves the count unchanged, and destroy lowers the count again. makeCurrent fails while the
 * context is already current and succeeds again after unMakeCurrent. After destroy it succeeds
 * only once the context is recreated.
 */
package com.lorvinia.pulse.utils.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.lorvinia.engine.ShadowEGLStrings;

@RunWith(RobolectricTestRunner.class)
public class GLContextTest {

    @Test
    public void createsEachKindAndBindsItToOneThreadAtATime() {
        // The count is compared with its value at the start of the test rather than with zero.
        int before = GLContext.TotalContext();
        GLContext render = new GLContext("render");
        GLContext decoder = new GLContext("decoder");
        GLContext encoder = new GLContext("encoder");
        GLContext display = new GLContext("display");
        assertTrue(render.createForRender());
        // A context that is already created refuses a second createForRender.
        assertFalse(render.createForRender());
        assertTrue(decoder.createForDecoder(render));
        assertTrue(encoder.createForEncoder(render.getEGLContext(), new Surface(new SurfaceTexture(0))));
        assertTrue(display.createForDisplay(null, new SurfaceTexture(0)));
        assertEquals(before + 4, GLContext.TotalContext());
        assertEquals(GLContext.FOR_DECODER_ENCODER, encoder.getType());

        assertTrue(render.makeCurrent());
        // The context is already current, so a second makeCurrent fails.
        assertFalse(render.makeCurrent());
        assertTrue(render.swapBuffers());
        render.unMakeCurrent();
        assertTrue(render.makeCurrent());
        // Building a program needs a current context, which is why it is made current again after
        // unMakeCurrent. A nonzero id means the build succeeded.
        assertNotEquals(0, GLUtil.buildProgram("void main() { gl_Position = vec4(0.0); }",
                "void main() { gl_FragColor = vec4(1.0); }"));
        render.unMakeCurrent();

        for (GLContext ctx : new GLContext[] {render, decoder, encoder, display}) {
            ctx.destroy();
        }
        assertEquals(before, GLContext.TotalContext());
        // After destroy, a context cannot be made current until it is created again.
        assertFalse(render.makeCurrent());
    }

    @Test
    public void refusesAWindowKindWithoutItsSurfaceAndAForeignShareContext() {
        int before = GLContext.TotalContext();
        assertFalse(new GLContext().createForEncoder(null, null));
        assertFalse(new GLContext().createForDisplay(null, null));
        assertEquals(before, GLContext.TotalContext());
        // A share context that is not an EGL context makes createForRender throw instead of
        // returning false.
        assertThrows(RuntimeException.class, () -> new GLContext().createForRender("not a context"));
    }

    @Test
    public void aContextDestroyedWhileCurrentCanBeMadeCurrentAgain() {
        GLContext ctx = new GLContext();
        assertTrue(ctx.createForRender());
        assertTrue(ctx.makeCurrent());
        ctx.destroy();
        assertTrue(ctx.createForRender());
        assertTrue(ctx.makeCurrent());
        ctx.destroy();
    }

    /** EGL on a device where no config matches: the choice succeeds with none. */
    @Implements(EGL14.class)
    public static class ShadowNoConfig extends ShadowEGLStrings {
        @Implementation
        protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribs, int attribsOffset,
                EGLConfig[] configs, int configsOffset, int size, int[] num, int numOffset) {
            // Reports success with zero matching configs, so GLContext has to check the count and
            // not only the return value.
            num[numOffset] = 0;
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowNoConfig.class)
    public void failsWhenNoConfigMatches() {
        int before = GLContext.TotalContext();
        // Choosing no config makes createForRender return false without counting a context.
        assertFalse(new GLContext().createForRender());
        assertEquals(before, GLContext.TotalContext());
    }
}
