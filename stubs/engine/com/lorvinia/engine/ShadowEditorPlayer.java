// Stand-in for the native engine (not the real renderer): the editor's Player natives. A player
// bound by VideoEditor.newPlayer opens as a ShadowPlayer clock over the editor's built duration.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.editor.VideoEditor;

@Implements(VideoEditor.Player.class)
public class ShadowEditorPlayer extends ShadowPlayer {

    @RealObject
    private VideoEditor.Player realPlayer;

    @Implementation
    protected boolean nativeInit() {
        EditorState editor = Handles.stateOf(realPlayer, EditorState.class);
        if (editor == null)
            return false;
        Handles.release(Handles.of(realPlayer));
        ShadowPlayer.open(realPlayer, editor.duration());
        return true;
    }

    @Override
    @Implementation
    protected void nativeRelease(long handle) {
        super.nativeRelease(handle);
    }

    @Implementation
    protected void nativeLock(long handle, boolean isLock) {
        // Nothing is rendered here, so there is no frame to hold back while the timeline changes.
    }
}
