/*
 * Wraps a native clip object: each constructor asks native code to create or adopt the clip for an
 * editor context. Every accessor passes nativeHandle to a matching native method and returns its
 * result unchanged. Configuration, model, properties and activation state are all read and written
 * through native calls, while the Java object holds only the handle, the context and an effects
 * reference. finalize passes the handle to nativeRelease when the object is collected.
 */
package com.lorvinia.pulse.editor;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.StreamInfo;

public class Clip
{
	// native clip handle
	protected long nativeHandle;

	protected String mTypeName;
    
    // editor context
    private EditorContext mCtx;

    private Effects mEffects;

	/**
	 * Stores only the context and makes no native call, so a subclass such as Composition must run
	 * its own native init afterwards.
	 */
	public Clip(EditorContext ctx) {
		mCtx = ctx;
	}
    
	public Clip(EditorContext ctx, String typeName) {
        mCtx = ctx;
		// A false result from native creation throws, so no Clip is returned for a type name that
		// native code rejects.
		if (!nativeInit(mCtx, typeName)) {
            throw new RuntimeException();
        }
	}
    
    public Clip(EditorContext ctx, Model model) {
        mCtx = ctx;
        // The same rule holds when building from a model: a native failure aborts construction
        // instead of leaving a half-built object.
        if (!nativeInitModel(mCtx, model)) {
            throw new RuntimeException();
        }
    }
    
    protected Clip(EditorContext ctx, long nativeClip) {
        mCtx = ctx;
        if (!nativeInitImpl(mCtx, nativeClip)) {
            throw new RuntimeException();
        }
    }

	@Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }

	public String getType() {
        return mTypeName;
    }
    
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
    
    public boolean activate() {
        return nativeActivate(nativeHandle);
    }

    public void deactivate() {
        nativeDeactivate(nativeHandle);
    }
    
    /**
     * Asks native code for stream type 0, while getOriginStreamInfo asks for type 1 on the same
     * handle.
     */
    public StreamInfo getStreamInfo() {
        return nativeGetStreamInfo(nativeHandle, 0);
    }
    
    public StreamInfo getOriginStreamInfo() {
        return nativeGetStreamInfo(nativeHandle, 1);
    }
    
    public Effects effects() {
        return mEffects;
    }


    private native boolean nativeInit(EditorContext ctx, String typeName);
    private native boolean nativeInitModel(EditorContext ctx, Model model);
    private native boolean nativeInitImpl(EditorContext ctx, long ptr);
    private native void    nativeRelease(long ptr);
	private native boolean nativeSetConfig(long ptr, Config config);
	private native Config nativeGetConfig(long ptr);
	private native boolean nativeSetModel(long ptr, Model model);
	private native Model nativeGetModel(long ptr);
    private native boolean nativeSetProperty(long ptr, String path, Property propData);
    private native Property nativeGetProperty(long ptr, String path);
    private native boolean nativeActivate(long ptr);
    private native void   nativeDeactivate(long ptr);
    private native StreamInfo nativeGetStreamInfo(long ptr, int type);
}
