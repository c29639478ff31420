/*
 * Keeps the effects of a native effects list, keyed by positive positions. add and delete call
 * native code first and change the Java map only on success. get and getAll read that map without
 * any native call.
 */
package com.lorvinia.pulse.editor;

import java.util.HashMap;
import java.util.Map;

public class Effects
{
	private long nativeHandle;
    private EditorContext mCtx;
    /**
     * getAll returns this live map rather than a copy, so edits made by callers alter it.
     */
    private HashMap<Integer, Effect> mEffects = new HashMap<>();

	public Effects(EditorContext ctx, long effs) {
        mCtx = ctx;
		nativeInitImpl(effs);
	}
    
	@Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }

    
    public boolean add(int pos, Effect effect) {
        if (effect == null)
        	return false;

        // Position 0 or below is refused before native code is reached.
        if (pos <= 0) {
            return false;
        }

        // The map is updated only after native success, and an existing effect at the same
        // position is replaced.
        boolean ok = nativeAddEffect(nativeHandle, pos, effect);
        if (ok)
            mEffects.put(pos, effect);
        return ok;
    }
    
    public Effect get(int pos) {
    	return mEffects.get(pos);
    }

    public boolean delete(int pos) {
        if (pos <= 0) {
            return false;
        }

        boolean ok = nativeDeleteEffect(nativeHandle, pos);
        if (ok)
        	mEffects.remove(pos);
        return ok;
    }
    
    public Map<Integer, Effect> getAll() {
        return mEffects;
    }

    private native boolean nativeInitImpl(long ptr);
    private native void    nativeRelease(long ptr);
    private native boolean nativeAddEffect(long ptr, int pos, Effect effect);
    private native boolean nativeDeleteEffect(long ptr, int pos);

}
