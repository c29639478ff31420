/*
 * Wraps a native effect, created by type name, from a model, or adopted from an existing native
 * handle. Accessors pass nativeHandle to matching native methods and return their results, and
 * finalize releases the handle. Unlike Clip, the constructors ignore the boolean result of native
 * init, so construction completes even when native code reports failure.
 */
package com.lorvinia.pulse.editor;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.StreamInfo;

public class Effect
{
	// native handle
	private long nativeHandle = 0;
	/**
	 * The context is passed to every native init call, while the accessors use only the handle.
	 */
	protected EditorContext mCtx = null;
	protected String mTypeName;

	public Effect(EditorContext ctx, String name) {
		mCtx = ctx;
		nativeInit(mCtx, name);
	}
    
    protected Effect(EditorContext ctx, long nativeHandle) {
        mCtx = ctx;
        nativeInitImpl(mCtx, nativeHandle);
    }
    
    public Effect(EditorContext ctx, Model model) {
        mCtx = ctx;
        nativeInitModel(mCtx, model);
    }

	@Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }
    
	public String getType() {
        return mTypeName;
    }

	/**
	 * Config, model and property calls return native results unchanged, so a false or null from
	 * native code reaches the caller as is.
	 */
	public boolean setConfig(Config config) {
        return nativeSetConfig(nativeHandle, config);
    }

	public Config getConfig() {
        return nativeGetConfig(nativeHandle);
    }

	public boolean setModel(Model model) {
        return nativeSetModel(nativeHandle, model);
    }

	public Model getModel() {
        return nativeGetModel(nativeHandle);
    }

    public boolean setProperty(String path, Property propData) {
        return nativeSetProperty(nativeHandle, path, propData);
    }

    public Property getProperty(String path) {
        return nativeGetProperty(nativeHandle, path);
    }

    private native boolean nativeInit(EditorContext ctx, String name);
    private native boolean nativeInitImpl(EditorContext ctx, long handle);
    private native boolean nativeInitModel(EditorContext ctx, Model model);
    private native void   nativeRelease(long ptr);
	private native boolean nativeSetConfig(long ptr, Config config);
	private native Config nativeGetConfig(long ptr);
	private native boolean nativeSetModel(long ptr, Model model);
	private native Model nativeGetModel(long ptr);
    private native boolean nativeSetProperty(long ptr, String path, Property propData);
    private native Property nativeGetProperty(long ptr, String path);
    private native StreamInfo nativeGetStreamInfo(long ptr);
}
