// Stand-in for the native engine (not the real renderer): Engine's natives. The engine holds its main
// GLContext, made for render and shared with the app's EGL context.
package com.lorvinia.engine;

import android.opengl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.Engine;
import com.lorvinia.pulse.utils.gl.GLContext;

@Implements(Engine.class)
public class ShadowEngine {

    /** What the engine handle holds: its main GLContext and log level. */
    public static class State {
        public final GLContext main = new GLContext("main");
        public volatile int logLevel;
    }

    @RealObject
    private Engine realEngine;

    @Implementation
    protected boolean nativeInit(Engine.Config config) {
        nativeRelease(Handles.of(realEngine));
        State state = new State();
        EGLContext shared = config == null ? null : config.eglContext;
        if (!state.main.createForRender(shared))
            return false;
        Handles.attach(realEngine, state);
        return true;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Object state = Handles.release(handle);
        if (state instanceof State)
            ((State) state).main.destroy();
    }

    @Implementation
    protected GLContext nativeGetGLContext(long handle) {
        State s = Handles.get(handle, State.class);
        return s == null ? null : s.main;
    }

    @Implementation
    protected boolean nativeCheckEGL(long handle) {
        State s = Handles.get(handle, State.class);
        return s != null && s.main.isOk();
    }

    @Implementation
    protected void nativeSetLogLevel(long handle, int logLevel) {
        State s = Handles.get(handle, State.class);
        if (s != null)
            s.logLevel = logLevel;
    }
}
