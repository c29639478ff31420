// Stand-in for the native engine (not the real face detector): Detector's natives. Detection finds
// no faces: each result holds a face count of 0 for the frame's time.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.filter.FilterContext;
import com.lorvinia.pulse.filter.detector.Detector;

@Implements(Detector.class)
public class ShadowDetector {

    /** What a detector handle holds: its type ordinal. */
    public static class State {
        public final int type;

        public State(int type) {
            this.type = type;
        }
    }

    @RealObject
    private Detector realDetector;

    @Implementation
    protected boolean do_init(int type, FilterContext ctx) {
        if (Handles.stateOf(ctx, ShadowFilterPipe.Context.class) == null)
            return false;
        Handles.attach(realDetector, new State(type));
        return true;
    }

    @Implementation
    protected long do_detect(long handleD, long handleB) {
        ShadowDetectorBuffer.Frame frame = Handles.get(handleB, ShadowDetectorBuffer.Frame.class);
        if (Handles.get(handleD, State.class) == null || frame == null)
            return 0;
        return Handles.put(new ShadowDetectResult.Faces(0, frame.time));
    }

    @Implementation
    protected void do_release(long handle) {
        Handles.release(handle);
    }
}
