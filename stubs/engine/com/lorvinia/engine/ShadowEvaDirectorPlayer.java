// Stand-in for the native engine (not the real template renderer): EvaDirector.Player's natives.
// Bound to its director by newPlayer(), it plays over the template's duration.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.eva.EvaDirector;

@Implements(EvaDirector.Player.class)
public class ShadowEvaDirectorPlayer extends ShadowPlayer {

    @RealObject
    private EvaDirector.Player real;
    /** Set by the director's nativeInitPlayer. */
    ShadowEvaDirector.Session session;

    @Implementation
    protected boolean nativeInit() {
        return ShadowEvaDirector.Session.openPlayer(session, real);
    }

    /** Its own nativeRelease (close/release) frees it as the base one does. */
    @Implementation
    @Override
    protected void nativeRelease(long handle) {
        super.nativeRelease(handle);
    }
}
