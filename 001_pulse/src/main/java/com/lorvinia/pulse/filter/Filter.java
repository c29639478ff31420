/*
 * Wraps one native filter, created by class name or from an existing handle. It forwards config,
 * named property and enable changes to the filter through `nativeHandle`. The enable flag is also
 * kept in Java, so `isEnable()` answers without a native call.
 */
package com.lorvinia.pulse.filter;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;

public class Filter {
    private FilterContext mCtx;
    protected long nativeHandle;
    /**
     * Starts true, and changes only through `setEnable`.
     */
    protected boolean isEnable = true;

    /**
     * Makes no native call, unlike the other two constructors.
     */
    public Filter(FilterContext ctx) {
        mCtx = ctx;
    }

    public Filter(FilterContext ctx, String className) {
        mCtx = ctx;
        // A false native init throws a RuntimeException with no message, so the constructor never
        // returns a filter whose native side failed.
        if(!nativeInit(ctx, className))
            throw new RuntimeException();
    }

    private Filter(FilterContext ctx, long handle) {
        mCtx = ctx;
        if(!nativeInitImpl(ctx, handle))
            throw new RuntimeException();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void release() {
        // Only the native side is released. `nativeHandle` itself is left unchanged.
        nativeRelease(nativeHandle);
    }

    public boolean setConfig(Config param) {
        return nativeSetConfig(nativeHandle, param);
    }

    public Config getConfig() {
        return nativeGetConfig(nativeHandle);
    }

    public boolean setProperty(String field, Property property) {
        return nativeSetProperty(nativeHandle, field, property);
    }

    public Property getProperty(String field) {
        return nativeGetProperty(nativeHandle, field);
    }

    public void setEnable(boolean enable) {
        // The Java flag is set before the native call, so `isEnable()` reports the requested
        // state.
        isEnable = enable;
        nativeSetEnable(nativeHandle, enable);
    }

    public boolean isEnable() {
        return isEnable;
    }

    private native boolean nativeInit(FilterContext ctx, String className);

    private native boolean nativeInitImpl(FilterContext ctx, long handle);

    private native void nativeRelease(long handle);

    private native boolean nativeSetConfig(long handle, Config param);

    private native Config nativeGetConfig(long handle);

    private native boolean nativeSetProperty(long handle, String fieldName, Property param);

    private native Property nativeGetProperty(long handle, String fieldName);

    private native void nativeSetEnable(long handle, boolean enable);
}
