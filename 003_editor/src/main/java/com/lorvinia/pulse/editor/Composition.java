/*
 * Treats a composition as a Clip that holds layers keyed by positive z values. Each change goes to
 * native code first, and the Java map mLayers is updated only on success. The map therefore
 * mirrors the layers added, deleted and swapped through this object. Layers can be deleted either
 * by z or by the layer object itself.
 */
package com.lorvinia.pulse.editor;

import java.util.HashMap;

public class Composition extends Clip
{
    private HashMap<Integer, Layer> mLayers = new HashMap<>();

	protected Composition(EditorContext ctx, long nativeComp) {
		// Clip(ctx) makes no native call, so the native composition is adopted only by the
		// nativeInitImpl call that follows.
		super(ctx);
        
        nativeInitImpl(ctx, nativeComp);
	}
    
    public boolean addLayer(int z, Layer layer) {
        if (layer == null)
        	return false;

        // z 0 or below is refused before native code is reached, matching the positive-key rule of
        // the map.
        if (z <= 0) {
            return false;
        }

        boolean success = nativeAddLayer(nativeHandle, z, layer);
        if (success) mLayers.put(z, layer);
        return success;
    }

    public boolean deleteLayer(int z) {
    	// The map is checked first, so a z never added here returns false without any native call.
    	Layer layer = mLayers.get(z);
        if (layer == null) {
            return false;
        }

        boolean success = nativeDeleteLayer(nativeHandle, z);
        if (success) mLayers.remove(z);
        return success;
    }

    public boolean deleteLayer(Layer layer) {
        if (!mLayers.containsValue(layer)) {
            return false;
        }

        int layerZ = -1;
        // Finds the key by reference equality: for {1: A, 3: B}, deleting B gives layerZ 3.
        for (Integer z : mLayers.keySet()) {
            if (mLayers.get(z) == layer) {
                layerZ = z;
                break;
            }
        }
        if (layerZ < 0)
            throw new RuntimeException();

        boolean success = nativeDeleteLayer(nativeHandle, layerZ);
        if (success) mLayers.remove(layerZ);
        return success;
    }
    
    public boolean swapLayer(int z1, int z2) {
        boolean success =  nativeSwapLayer(nativeHandle, z1, z2);
        // On native success the two entries trade places. If one z is absent, the layer moves to
        // it and the other z is left empty.
        if (success) {
        	// Both entries are removed before either is put back, so equal z values also work:
        	// swapping 2 with 2 removes A, then finds null, and put(2, A) restores it.
        	Layer layer1 = mLayers.remove(z1);
        	Layer layer2 = mLayers.remove(z2);
        	if (layer2 != null) mLayers.put(z1, layer2);
        	if (layer1 != null) mLayers.put(z2, layer1);
        }

        return success;
    }
    
    public HashMap<Integer, Layer> getAllLayers() {
        return mLayers;
    }
    
    private native boolean nativeInitImpl(EditorContext ctx, long compHandle);
    private native boolean nativeInitModel(EditorContext ctx, Model model);
    private native boolean nativeAddLayer(long nativeComp, int z, Layer layer);
    private native boolean nativeDeleteLayer(long nativeComp, int z);
    private native boolean nativeSwapLayer(long nativeComp, int z1, int z2);
}
