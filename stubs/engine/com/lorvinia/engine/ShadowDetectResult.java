// Stand-in for the native engine (not the real face detector): DetectResult's natives.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.lorvinia.pulse.filter.detector.DetectResult;

@Implements(DetectResult.class)
public class ShadowDetectResult {

    /** What a detection result handle holds: the faces found in the frame at time. */
    public static class Faces {
        public final int count;
        public final long time;

        public Faces(int count, long time) {
            this.count = count;
            this.time = time;
        }
    }

    @Implementation
    protected void do_release(long handle) {
        Handles.release(handle);
    }
}
