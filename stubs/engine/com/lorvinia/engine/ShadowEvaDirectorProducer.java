// Stand-in for the native engine (not the real template renderer): EvaDirector.Producer's natives.
// Bound to its director by newProducer(), it exports the director's template copy to the file
// its init names.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.eva.EvaDirector;

@Implements(EvaDirector.Producer.class)
public class ShadowEvaDirectorProducer extends ShadowProducer {

    @RealObject
    private EvaDirector.Producer real;
    /** Set by the director's nativeInitProducer. */
    ShadowEvaDirector.Session session;

    @Implementation
    protected boolean nativeInit(String config) {
        return ShadowEvaDirector.Session.openProducer(session, real, config);
    }

    /** Its own nativeRelease (close/release) frees it as the base one does. */
    @Implementation
    @Override
    protected void nativeRelease(long handle) {
        super.nativeRelease(handle);
    }
}
