// Stand-in for the native engine (not the real encoders): the editor's Producer natives. A producer
// bound by VideoEditor.newProducer writes, for its range, the timeline as of init in plain text:
// a line per clip span (EditorState.render).
package com.lorvinia.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.VideoEditor;

@Implements(VideoEditor.Producer.class)
public class ShadowEditorProducer extends ShadowProducer {

    @RealObject
    private VideoEditor.Producer realProducer;

    @Implementation
    protected boolean nativeInit(String output) {
        EditorState editor = Handles.stateOf(realProducer, EditorState.class);
        if (editor == null)
            return false;
        Handles.release(Handles.of(realProducer));
        EditorState timeline = editor.copy();
        ShadowProducer.open(realProducer, editor.duration(), new File(output), (out, start, end) ->
                Files.write(out.toPath(), timeline.render(start, end).getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    @Override
    @Implementation
    protected void nativeRelease(long handle) {
        super.nativeRelease(handle);
    }
}
