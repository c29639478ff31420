// Stand-in for the native engine (not the real editor): Clip's natives. A clip is an EditorState.Node
// of the type it was made with; it keeps its config, properties and effects, and gives its stream
// info from its source.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.StreamInfo;
import com.lorvinia.pulse.editor.Clip;
import com.lorvinia.pulse.editor.EditorContext;
import com.lorvinia.pulse.editor.Model;

@Implements(Clip.class)
public class ShadowClip {

    @RealObject
    private Clip realClip;

    @Implementation
    protected boolean nativeInit(EditorContext ctx, String typeName) {
        return EditorState.create(realClip, ctx, EditorState.Node.CLIP, typeName);
    }

    @Implementation
    protected boolean nativeInitModel(EditorContext ctx, Model model) {
        return EditorState.bind(realClip, ctx, EditorState.fromModel(ctx, model, EditorState.Node.CLIP));
    }

    @Implementation
    protected StreamInfo nativeGetStreamInfo(long ptr, int type) {
        return EditorState.streamInfo(ptr, type == 1);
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

    @Implementation
    protected boolean nativeActivate(long ptr) {
        return EditorState.activate(ptr, true);
    }

    @Implementation
    protected void nativeDeactivate(long ptr) {
        EditorState.activate(ptr, false);
    }
}
