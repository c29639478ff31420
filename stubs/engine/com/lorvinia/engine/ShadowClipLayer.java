// Stand-in for the native engine (not the real editor): ClipLayer's natives. The layer's clips are
// its node's children by position (swap and move reorder them over the same positions); transitions
// are kept by clip id. Config "main" records whether it was made as the main layer.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.Clip;
import com.lorvinia.pulse.editor.ClipLayer;
import com.lorvinia.pulse.editor.EditorContext;
import com.lorvinia.pulse.editor.Layer;
import com.lorvinia.pulse.editor.Model;

@Implements(ClipLayer.class)
public class ShadowClipLayer extends ShadowLayer {

    @RealObject
    private ClipLayer realLayer;

    @Implementation
    protected boolean nativeInit(EditorContext ctx, boolean add) {
        if (!EditorState.create(realLayer, ctx, EditorState.Node.LAYER, "clip-layer"))
            return false;
        Handles.stateOf(realLayer, EditorState.Node.class).config.values.put(Layer.CONFIG_MAIN_LAYER, add ? 1.0 : 0.0);
        return true;
    }

    @Implementation
    protected boolean nativeInitModel(EditorContext ctx, Model model) {
        return EditorState.bind(realLayer, ctx, EditorState.fromModel(ctx, model, EditorState.Node.LAYER));
    }

    @Implementation
    protected boolean nativeInitImpl(EditorContext ctx, long ptr) {
        return EditorState.bindTo(realLayer, ctx, ptr, EditorState.Node.LAYER);
    }

    @Implementation
    protected boolean nativeAddClip(long ptr, int pos, Clip clip) {
        return EditorState.putChild(ptr, EditorState.Node.LAYER, pos, clip, EditorState.Node.CLIP);
    }

    @Implementation
    protected boolean nativeDeleteClip(long ptr, int pos) {
        return EditorState.removeChild(ptr, pos);
    }

    @Implementation
    protected boolean nativeSwapClips(long ptr, int pos1, int pos2) {
        return EditorState.swapChildren(ptr, pos1, pos2);
    }

    @Implementation
    protected boolean nativeMoveClip(long ptr, int pos, int targetPos) {
        EditorState.Node layer = EditorState.node(ptr);
        return layer != null && layer.move(pos, targetPos);
    }

    @Implementation
    protected boolean nativeSetTransition(long ptr, int clipId, ClipLayer.Transition trans) {
        EditorState.Node layer = EditorState.node(ptr);
        if (layer == null)
            return false;
        if (trans == null)
            layer.transitions.remove(clipId);
        else
            layer.transitions.put(clipId, new ClipLayer.Transition(trans.duration, trans.name));
        return true;
    }

    @Implementation
    protected ClipLayer.Transition nativeGetTransition(long ptr, int clipId) {
        EditorState.Node layer = EditorState.node(ptr);
        ClipLayer.Transition t = layer == null ? null : layer.transitions.get(clipId);
        return t == null ? null : new ClipLayer.Transition(t.duration, t.name);
    }
}
