// Stand-in for the native engine (not the real editor): EditorModel's natives. A model is a detached
// copy of an editor's state, saved and loaded as JSON; relinking offers every path-valued clip config
// to the model's delegate through nativeCallPathProcess.
package com.lorvinia.engine;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.EditorModel;

@Implements(EditorModel.class)
public class ShadowEditorModel {

    @RealObject
    private EditorModel realModel;

    @Implementation
    protected int nativeModifyClipPath(long model) {
        EditorState s = Handles.get(model, EditorState.class);
        return s == null ? 0 : s.video.relink(realModel) + s.audio.relink(realModel);
    }

    @Implementation
    protected boolean nativeInitPath(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            Handles.attach(realModel, EditorState.fromJson(new JSONObject(text)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected boolean nativeInitImpl(long model) {
        return EditorState.adopt(realModel, model, EditorState.class);
    }

    @Implementation
    protected void nativeRelease(long model) {
        Handles.release(model);
    }

    @Implementation
    protected void nativeDebugDump(long model) {
        // nothing to dump beyond the saved form
    }

    @Implementation
    protected boolean nativeSave(long model, String filepath) {
        EditorState s = Handles.get(model, EditorState.class);
        if (s == null)
            return false;
        try {
            Files.write(Paths.get(filepath), s.toJson().toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
