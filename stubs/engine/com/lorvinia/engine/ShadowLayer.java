// Stand-in for the native engine (not the real editor): Layer's natives. A layer is a node that keeps
// its config, properties and effects; its "interaction-info" is computed from its "overlay".
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.StreamInfo;
import com.lorvinia.pulse.editor.ClipLayer;
import com.lorvinia.pulse.editor.EditorContext;
import com.lorvinia.pulse.editor.Layer;
import com.lorvinia.pulse.editor.Model;

@Implements(Layer.class)
public class ShadowLayer {

    @Implementation
    protected static Layer nativeNewLayerImpl(EditorContext ctx, long impl) {
        EditorState.Node n = EditorState.node(impl);
        return n == null || n.kind != EditorState.Node.LAYER ? null : ReflectionHelpers.callConstructor(
                ClipLayer.class, ClassParameter.from(EditorContext.class, ctx), ClassParameter.from(long.class, impl));
    }

    @Implementation
    protected static Layer nativeNewLayerModel(EditorContext ctx, Model model) {
        ClipLayer layer = new ClipLayer(ctx, model);
        return Handles.of(layer) == 0 ? null : layer;
    }

    @Implementation
    protected StreamInfo nativeGetStreamInfo(long ptr) {
        return EditorState.streamInfo(ptr, false);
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
