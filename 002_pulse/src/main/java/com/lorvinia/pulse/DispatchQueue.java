/*
 * Hands Runnables to a native object through nativeRunSync or nativeRunAsync, passing
 * nativeHandle, which Java code here only reads. finalize releases the native side when the queue
 * is collected.
 */
package com.lorvinia.pulse;

public class DispatchQueue {
    private long nativeHandle = 0;

    public DispatchQueue() {
        nativeInit();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeRelease(nativeHandle);
    }

    public void runSync(Runnable runnable) {
        nativeRunSync(nativeHandle, runnable);
    }

    public void runAsync(Runnable runnable) {
        nativeRunAsync(nativeHandle, runnable);
    }

    private native boolean nativeInit();

    private native void nativeRelease(long handle);

    private native void nativeRunSync(long handle, Runnable runnable);

    private native void nativeRunAsync(long handle, Runnable runnable);
}
