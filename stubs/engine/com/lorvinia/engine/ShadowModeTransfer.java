// Stand-in for the native engine (not the real renderer): VideoTransformEffect.ModeTransfer's natives.
// The eight modes are the flips and quarter turns of a frame: mode = vflip^f then rotate r clockwise,
// kept as f * 4 + r / 90; a rotation adds a quarter turn, a flip or mirror reflects the turn.
package com.lorvinia.engine;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.effects.VideoTransformEffect;
import com.lorvinia.pulse.editor.effects.VideoTransformEffect.ModeTransfer;

@Implements(ModeTransfer.class)
public class ShadowModeTransfer {

    private static final List<String> MODES = Arrays.asList(VideoTransformEffect.MODE_None,
            VideoTransformEffect.MODE_90, VideoTransformEffect.MODE_180, VideoTransformEffect.MODE_270,
            VideoTransformEffect.MODE_VFlip, VideoTransformEffect.MODE_VFlip90, VideoTransformEffect.MODE_HFlip,
            VideoTransformEffect.MODE_VFlip270);

    @RealObject
    private ModeTransfer realTransfer;

    @Implementation
    protected boolean nativeInit(String transformMode) {
        int mode = MODES.indexOf(transformMode);
        if (mode >= 0)
            Handles.attach(realTransfer, new int[] {mode});
        return mode >= 0;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected String nativeApplyMirror(long handle) {
        return apply(handle, true, 2);
    }

    @Implementation
    protected String nativeApplyFlip(long handle) {
        return apply(handle, true, 0);
    }

    @Implementation
    protected String nativeApplyRotate(long handle, boolean clock) {
        return apply(handle, false, clock ? 1 : 3);
    }

    /** flip: (f, r) becomes (1 - f, turns - r); else (f, r + turns); r in quarter turns. */
    private static String apply(long handle, boolean flip, int turns) {
        int[] mode = Handles.get(handle, int[].class);
        if (mode == null)
            return null;
        int f = mode[0] / 4, r = mode[0] % 4;
        mode[0] = flip ? (1 - f) * 4 + Math.floorMod(turns - r, 4) : f * 4 + (r + turns) % 4;
        return MODES.get(mode[0]);
    }
}
