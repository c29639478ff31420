// Stand-in for the native engine (not the real editor): Model's natives. A model is a detached copy
// of a clip, layer or effect node.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.Model;

@Implements(Model.class)
public class ShadowModel {

    @RealObject
    private Model realModel;

    @Implementation
    protected boolean nativeInitImpl(long model) {
        return EditorState.adopt(realModel, model, EditorState.Node.class);
    }

    @Implementation
    protected void nativeRelease(long ptr) {
        Handles.release(ptr);
    }

    @Implementation
    protected void nativeDebugDump(long model) {
        // nothing to dump beyond what getModel copied
    }
}
