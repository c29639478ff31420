/*
 * Starts the engine sharing an app's own EGL context and checks that the main GL context can be
 * made current. It then checks that release tears it down and can be repeated.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvinia.pulse.utils.gl.GLContext;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void startsWithAMainContextAndReleases() {
        GLContext app = new GLContext("app");
        assertTrue(app.createForRender());
        Engine.Config config = new Engine.Config();
        config.eglContext = app.getEGLContext();
        Engine engine = Engine.getInstance();
        assertTrue(engine.init(config));
        GLContext main = engine.getMainGLContext();
        assertTrue(main.isOk());
        assertNotNull(main.getEGLContext());
        assertTrue(main.makeCurrent());
        main.unMakeCurrent();
        assertTrue(engine.checkEGL());
        engine.setLogLevel(2);

        engine.release();
        // After release the EGL check fails, the main context is gone and the old object reports
        // not ok.
        assertFalse(engine.checkEGL());
        assertNull(engine.getMainGLContext());
        assertFalse(main.isOk());
        engine.release();
    }
}
