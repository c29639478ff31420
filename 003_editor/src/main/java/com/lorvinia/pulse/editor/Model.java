/*
 * Wraps a native model adopted from an existing native pointer, dumps it for debugging once
 * initialized, and releases the native handle in finalize.
 */
package com.lorvinia.pulse.editor;

public class Model {
	private long nativeHandle = 0;
	private String TAG;
	
	/**
	 * Only this package and subclasses can construct it; the tag is just stored.
	 */
	protected Model(String tag, long model) {
		TAG = tag;
        nativeInitImpl(model);
        nativeDebugDump(nativeHandle);
    }

	@Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }

    private native boolean nativeInitImpl(long model);
    private native void    nativeRelease(long ptr);
    private native void    nativeDebugDump(long model);

}
