/*
 * Manages the clips of a native layer, placed at positive integer positions, with transitions
 * attached per clip id. Adds and deletes go to native code first and update the Java map mClips
 * only when native code reports success. getClip and getAllClips therefore reflect the successful
 * adds and deletes made through this object. Swaps and moves are forwarded to native code alone.
 * Transition is a plain value object holding a name and a duration, which is passed to native
 * code.
 */
package com.lorvinia.pulse.editor;

import java.util.HashMap;

public class ClipLayer extends Layer
{
    /**
     * Maps position to clip; addClip fills it and deleteClip empties it. getAllClips hands out
     * this same map, so changes made by callers show up here too.
     */
    private HashMap<Integer, Clip> mClips = new HashMap<>();

	/**
	 * super(ctx) only stores the context, so the native layer is created here; the boolean this
	 * call returns is not checked.
	 */
	public ClipLayer(EditorContext ctx, boolean addMainLayer) {
		super(ctx);
        nativeInit(ctx, addMainLayer);
	}

    public ClipLayer(EditorContext ctx, Model model) {
        super(ctx);
        nativeInitModel(ctx, model);
    }
    
    protected ClipLayer(EditorContext ctx, long nativeLayer) {
        super(ctx);
        nativeInitImpl(ctx, nativeLayer);
    }

    public boolean setTransition(int clipId, Transition trans) {
        return nativeSetTransition(nativeHandle, clipId, trans);
    }
    
    public Transition getTransition(int clipId) {
        return nativeGetTransition(nativeHandle, clipId);
    }

    /**
     * Clearing uses the same native setter with a null transition rather than a separate native
     * call.
     */
    public boolean unsetTransition(int clipId) {
        return nativeSetTransition(nativeHandle, clipId, null);
    }

    public boolean addClip(int pos, Clip clip) {
        if (clip == null)
        	return false;

        // Positions start at 1: pos 0 or -3 is refused before any native call, so the map never
        // holds such keys.
        if (pos <= 0) {
            return false;
        }

        boolean ok = nativeAddClip(nativeHandle, pos, clip);
        // The map changes only after native success. Putting at an occupied position replaces the
        // earlier clip: adding C at 2 when B is there leaves {2: C}.
        if (ok) mClips.put(pos, clip);
        return ok;
    }

    public boolean deleteClip(int pos) {
        if (pos <= 0) {
            return false;
        }

        // No map lookup comes first, so a position never added here is still sent to native code;
        // a successful result then removes nothing from the map.
        boolean ok = nativeDeleteClip(nativeHandle, pos);
        if (ok) mClips.remove(pos);
        return ok;
    }

    /**
     * Only the native order changes here; mClips keeps its entries under their old positions.
     */
    public boolean swapClips(int pos1, int pos2) {
        return nativeSwapClips(nativeHandle, pos1, pos2);
    }

    public boolean moveClip(int pos, int targetPos) {
        return nativeMoveClip(nativeHandle, pos, targetPos);
    }

    public Clip getClip(int pos) {
        return mClips.get(pos);
    }

    public HashMap<Integer, Clip> getAllClips() {
        return mClips;
    }

	private native boolean nativeInit(EditorContext ctx, boolean add);
    private native boolean nativeInitModel(EditorContext ctx, Model model);
    private native boolean nativeInitImpl(EditorContext ctx, long ptr);
    private native boolean nativeAddClip(long ptr, int pos, Clip clip);
    private native boolean nativeDeleteClip(long ptr, int pos);
    private native boolean nativeSwapClips(long ptr, int pos1, int pos2);
    private native boolean nativeMoveClip(long ptr, int pos, int targetPos);
    private native boolean nativeSetTransition(long ptr, int clipId, Transition trans);
    private native Transition nativeGetTransition(long ptr, int clipId);

    
    /**
     * The constants list the transition names meant for the name field, and the object is passed
     * whole to nativeSetTransition.
     */
    public static class Transition
    {
        /**
         * transition name: fade-color
         */
        public final static String NAME_FadeColor = "fade-color";
        
        /**
         * transition name: wipe-left
         */
        public final static String NAME_WipeLeft = "wipe-left";

        /**
         * transition name: wipe-right
         */
        public final static String NAME_WipeRight = "wipe-right";

        /**
         * transition name: wipe-up
         */
        public final static String NAME_WipeUp = "wipe-up";

        /**
         * transition name: wipe-down
         */
        public final static String NAME_WipeDown = "wipe-down";

        /**
         * transition name: pull-left
         */
        public final static String NAME_PullLeft = "pull-left";

        /**
         * transition name: pull-right
         */        
        public final static String NAME_PullRight = "pull-right";

        /**
         * transition name: pull-up
         */
        public final static String NAME_PullUp = "pull-up";

        /**
         * transition name: pull-down
         */
        public final static String NAME_PullDown = "pull-down";
        
        /**
         * transition name: swap
         */
        public final static String NAME_Swap = "swap";
        
        /**
         * transition name: doorway
         */
        public final static String NAME_Doorway = "doorway";

        /**
         * transition name: cross-zoom
         */
        public final static String NAME_CrossZoom = "cross-zoom";

        /**
         * transition name: cross-warp
         */
        public final static String NAME_CrossWarp = "cross-warp";

        /**
         * transition name: pin-wheel
         */
        public final static String NAME_PinWheel = "pin-wheel";

        /**
         * transition name: radial
         */
        public final static String NAME_Radial = "radial";
        
        /**
         * transition name: simple-zoom
         */
        public final static String NAME_SimpleZoom = "simple-zoom";
        
        /**
         * transition name: dreamy-zoom
         */
        public final static String NAME_DreamyZoom = "dreamy-zoom";

        /**
         * transition name: perlin
         */
        public final static String NAME_Perlin = "perlin";
        
        /**
         * transition name: circle
         */
        public final static String NAME_Circle = "circle";
        
        /**
         * transition name: circle-open
         */
        public final static String NAME_CircleOpen = "circle-open";
        
        /**
         * transition name: circle-close
         */
        public final static String NAME_CircleClose = "circle-close";

        /**
         * transition name: linear-blur
         */
        public final static String NAME_LinearBlur = "linear-blur";

        /**
         * transition name: fade
         */
        public final static String NAME_Fade = "fade";
        
        /**
         * transition name: heart
         */
        public final static String NAME_Heart = "heart";
        
        /**
         * Both constructors overwrite name and duration, so these initial values never survive
         * construction. new Transition() yields fade with duration 1000, and new Transition(500,
         * NAME_Swap) yields swap with 500.
         */
        public String name = "wipe-left";

        public long duration = 0;

        public Transition() {
            this.duration = 1000;
            this.name = NAME_Fade;
        }

        public Transition(long duration, String name) {
            this.duration = duration;
            this.name = name;
        }
    }

}
