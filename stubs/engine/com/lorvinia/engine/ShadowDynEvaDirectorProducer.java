// Stand-in for the native engine (not the real template renderer): DynEvaDirector.Producer's natives.
// Bound to its director by newProducer(), it exports the director's template copy to the
// file its init names.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.eva.dynamic.DynEvaDirector;

@Implements(DynEvaDirector.Producer.class)
public class ShadowDynEvaDirectorProducer extends ShadowProducer {

    @RealObject
    private DynEvaDirector.Producer real;
    /** Set by the director's nativeInitProducer. */
    ShadowEvaDirector.Session session;

    @Implementation
    protected boolean nativeInit(String videoFile) {
        return ShadowEvaDirector.Session.openProducer(session, real, videoFile);
    }
}
