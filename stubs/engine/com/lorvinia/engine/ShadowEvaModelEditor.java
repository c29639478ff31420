// Stand-in for the native engine (not the real template renderer): EvaModelEditor's natives. An editor
// works on its model's own template through the model's handle, so the model's lists show its changes and
// a released model leaves the editor nothing to work on; frameRate is not used.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.engine.ShadowEvaModel.Template;
import com.lorvinia.pulse.eva.EvaModelEditor;

@Implements(EvaModelEditor.class)
public class ShadowEvaModelEditor {

    @RealObject
    private EvaModelEditor real;

    @Implementation
    protected boolean nativeCreate(long modelHandle) {
        Template t = Handles.get(modelHandle, Template.class);
        if (t != null)
            Handles.attach(real, modelHandle);
        return t != null;
    }

    private static Template template(long handle) {
        Long model = Handles.get(handle, Long.class);
        return model == null ? null : Handles.get(model, Template.class);
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected boolean nativeUpdateText(long handle, String id, String text) {
        return Template.update(template(handle), "text", id, text, null);
    }

    @Implementation
    protected boolean nativeUpdateImage(long handle, String id, String resPath, float frameRate) {
        return Template.update(template(handle), "image", id, resPath, null);
    }

    @Implementation
    protected boolean nativeUpdateVideo(long handle, String id, String resPath, float frameRate) {
        return Template.update(template(handle), "video", id, resPath, null);
    }

    @Implementation
    protected boolean nativeUpdateAudio(long handle, String id, String resPath, float frameRate) {
        return Template.update(template(handle), "audio", id, resPath, null);
    }
}
