// Stand-in for the native engine (not the real renderer): Effect's natives. An effect is a node of
// the type it was made with that keeps its config and properties.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.editor.EditorContext;
import com.lorvinia.pulse.editor.Effect;
import com.lorvinia.pulse.editor.Model;

@Implements(Effect.class)
public class ShadowEffect {

    @RealObject
    private Effect realEffect;

    @Implementation
    protected boolean nativeInit(EditorContext ctx, String name) {
        return EditorState.create(realEffect, ctx, EditorState.Node.EFFECT, name);
    }

    @Implementation
    protected boolean nativeInitModel(EditorContext ctx, Model model) {
        return EditorState.bind(realEffect, ctx, EditorState.fromModel(ctx, model, EditorState.Node.EFFECT));
    }

    @Implementation
    protected void nativeRelease(long ptr) {
        Handles.release(ptr);
    }

    @Implementation
    protected boolean nativeSetConfig(long ptr, Config config) {
        return EditorState.setConfig(ptr, config);
    }

    @Implementation
    protected Config nativeGetConfig(long ptr) {
        return EditorState.getConfig(ptr);
    }

    @Implementation
    protected boolean nativeSetModel(long ptr, Model model) {
        return EditorState.setModel(ptr, model);
    }

    @Implementation
    protected Model nativeGetModel(long ptr) {
        return EditorState.getModel(ptr);
    }

    @Implementation
    protected boolean nativeSetProperty(long ptr, String path, Property propData) {
        return EditorState.setProperty(ptr, path, propData);
    }

    @Implementation
    protected Property nativeGetProperty(long ptr, String path) {
        return EditorState.getProperty(ptr, path);
    }
}
