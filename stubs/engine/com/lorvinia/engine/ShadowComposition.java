// Stand-in for the native engine (not the real editor): Composition's natives. A composition is a
// node whose children are its layers by z.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.Composition;
import com.lorvinia.pulse.editor.EditorContext;
import com.lorvinia.pulse.editor.Layer;

@Implements(Composition.class)
public class ShadowComposition extends ShadowClip {

    @RealObject
    private Composition realComposition;

    @Implementation
    protected boolean nativeInitImpl(EditorContext ctx, long compHandle) {
        return EditorState.bindTo(realComposition, ctx, compHandle, EditorState.Node.COMP);
    }

    @Implementation
    protected boolean nativeAddLayer(long nativeComp, int z, Layer layer) {
        return EditorState.putChild(nativeComp, EditorState.Node.COMP, z, layer, EditorState.Node.LAYER);
    }

    @Implementation
    protected boolean nativeDeleteLayer(long nativeComp, int z) {
        return EditorState.removeChild(nativeComp, z);
    }

    @Implementation
    protected boolean nativeSwapLayer(long nativeComp, int z1, int z2) {
        return EditorState.swapChildren(nativeComp, z1, z2);
    }
}
