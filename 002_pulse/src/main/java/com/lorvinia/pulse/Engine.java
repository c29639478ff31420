/*
 * A process-wide singleton, built lazily by its holder class, that forwards init, GL context
 * lookup, EGL checks, log level and release to native code along with its handle.
 */
package com.lorvinia.pulse;

import android.opengl.EGLContext;

import com.lorvinia.pulse.utils.gl.GLContext;

public class Engine {
    /**
     * Carries the EGLContext that init passes to nativeInit.
     */
    public static class Config {
        public EGLContext eglContext;
    }

    public static Engine getInstance() {
        return EngineLoader.INSTANCE;
    }

    private Engine() {}

    /**
     * Engine初始化
     *
     * @param config 配置
     *
     * @return 初始化成功
     */
    public boolean init(Config config) {
        return nativeInit(config);
    }

    /**
     * 获取主GLContext
     * @return GLContext
     */
    public GLContext getMainGLContext() {
        return nativeGetGLContext(nativeHandle);
    }


    public boolean checkEGL() {
        return nativeCheckEGL(nativeHandle);
    }

    /**
     * 释放引擎
     */
    public void release() {
        nativeRelease(nativeHandle);
    }

    public void setLogLevel(int logLevel) {
        nativeSetLogLevel(nativeHandle, logLevel);
    }

    private native boolean nativeInit(Config config);

    private native void nativeRelease(long nativeHandle);

    private native GLContext nativeGetGLContext(long nativeHandle);

    private native boolean nativeCheckEGL(long nativeHandle);

    private native void nativeSetLogLevel(long nativeHandle, int logLevel);

    /**
     * In this holder idiom the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class EngineLoader {
        private static final Engine INSTANCE = new Engine();
    }

    /**
     * Only read in Java and passed to every native call.
     */
    private long nativeHandle;
}
