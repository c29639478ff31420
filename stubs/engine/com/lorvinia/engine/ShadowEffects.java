// Stand-in for the native engine (not the real renderer): Effects' natives. An effect list is its
// owner node's effects by position.
package com.lorvinia.engine;

import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.Effect;
import com.lorvinia.pulse.editor.Effects;

@Implements(Effects.class)
@SuppressWarnings("unchecked")
public class ShadowEffects {

    @RealObject
    private Effects realEffects;

    @Implementation
    protected boolean nativeInitImpl(long ptr) {
        TreeMap<Integer, EditorState.Node> list = Handles.get(ptr, TreeMap.class);
        Handles.attach(realEffects, list != null ? list : new TreeMap<Integer, EditorState.Node>());
        return true;
    }

    @Implementation
    protected void nativeRelease(long ptr) {
        Handles.release(ptr);
    }

    @Implementation
    protected boolean nativeAddEffect(long ptr, int pos, Effect clip) {
        TreeMap<Integer, EditorState.Node> list = Handles.get(ptr, TreeMap.class);
        EditorState.Node effect = Handles.stateOf(clip, EditorState.Node.class);
        if (list == null || effect == null || effect.kind != EditorState.Node.EFFECT)
            return false;
        list.put(pos, effect);
        return true;
    }

    @Implementation
    protected boolean nativeDeleteEffect(long ptr, int pos) {
        TreeMap<Integer, EditorState.Node> list = Handles.get(ptr, TreeMap.class);
        return list != null && list.remove(pos) != null;
    }
}
