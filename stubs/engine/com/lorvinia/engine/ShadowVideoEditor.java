// Stand-in for the native engine (not the real editor): VideoEditor's natives. An editor is an
// EditorState; its context shares the editor's handle, and its compositions are bound to the state's
// two composition nodes. It holds at most one player and one producer, each bound to it until open/init.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lorvinia.pulse.editor.Composition;
import com.lorvinia.pulse.editor.EditorContext;
import com.lorvinia.pulse.editor.EditorModel;
import com.lorvinia.pulse.editor.VideoEditor;

@Implements(VideoEditor.class)
public class ShadowVideoEditor {

    @RealObject
    private VideoEditor realEditor;

    @Implementation
    protected boolean nativeInitConfig(VideoEditor.OpenConfig config) {
        return open(new EditorState(config));
    }

    @Implementation
    protected boolean nativeInitModel(EditorModel model) {
        EditorState src = Handles.stateOf(model, EditorState.class);
        if (src == null)
            return false;
        EditorState editor = src.copy();
        editor.build();
        return open(editor);
    }

    private boolean open(EditorState editor) {
        EditorContext ctx = new EditorContext(Handles.attach(realEditor, editor));
        ReflectionHelpers.setField(realEditor, "mCtx", ctx);
        ReflectionHelpers.setField(realEditor, "mVideoComp", composition(ctx, editor.video));
        ReflectionHelpers.setField(realEditor, "mAudioComp", composition(ctx, editor.audio));
        return true;
    }

    private static Composition composition(EditorContext ctx, EditorState.Node node) {
        return EditorState.withHandle(node, h -> ReflectionHelpers.callConstructor(Composition.class,
                ClassParameter.from(EditorContext.class, ctx), ClassParameter.from(long.class, h)));
    }

    private static EditorState editor(long handle) {
        return Handles.get(handle, EditorState.class);
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Object state = Handles.release(handle);
        if (state instanceof EditorState) {
            EditorState.unbind(((EditorState) state).player);
            EditorState.unbind(((EditorState) state).producer);
        }
    }

    @Implementation
    protected boolean nativeUpdateConfig(long handle, VideoEditor.OpenConfig config) {
        EditorState editor = editor(handle);
        if (editor != null)
            editor.setConfig(config);
        return editor != null;
    }

    @Implementation
    protected boolean nativeInitPlayer(long handle, VideoEditor.Player player) {
        EditorState editor = editor(handle);
        if (editor != null)
            Handles.attach(editor.player = player, editor);
        return editor != null;
    }

    @Implementation
    protected void nativeResetPlayer(long handle) {
        EditorState editor = editor(handle);
        if (editor != null)
            editor.player = EditorState.unbind(editor.player);
    }

    @Implementation
    protected boolean nativeInitProducer(long handle, VideoEditor.Producer producer) {
        EditorState editor = editor(handle);
        if (editor != null)
            Handles.attach(editor.producer = producer, editor);
        return editor != null;
    }

    @Implementation
    protected void nativeResetProducer(long handle) {
        EditorState editor = editor(handle);
        if (editor != null)
            editor.producer = EditorState.unbind(editor.producer);
    }

    @Implementation
    protected boolean nativeBuild(long handle) {
        EditorState editor = editor(handle);
        if (editor != null)
            editor.build();
        return editor != null;
    }

    @Implementation
    protected EditorModel nativeGetModel(long handle) {
        EditorState editor = editor(handle);
        return editor == null ? null : EditorState.withHandle(editor.copy(),
                h -> ReflectionHelpers.callConstructor(EditorModel.class, ClassParameter.from(long.class, h)));
    }
}
