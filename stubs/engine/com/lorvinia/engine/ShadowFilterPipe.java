// Stand-in for the native engine (not the real renderer): FilterPipe's natives. A pipe keeps its
// filter chain by id and hands out one context; images go through it with their pixels unchanged.
package com.lorvinia.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.filter.Filter;
import com.lorvinia.pulse.filter.FilterContext;
import com.lorvinia.pulse.filter.FilterPipe;
import com.lorvinia.pulse.filter.Image;

@Implements(FilterPipe.class)
public class ShadowFilterPipe {

    /** What a pipe's context handle holds: filters and detectors made with it belong to that pipe. */
    public static class Context {
    }

    /** A pipe's units (filters or audio processors) by id, and the handle of the context it hands out. */
    public static class Chain {
        public final Map<Integer, ShadowFilter.Unit> units = new LinkedHashMap<>();
        public final long context;

        public Chain(Object context) {
            this.context = Handles.put(context);
        }
    }

    /** What a pipe handle holds. */
    public static class State extends Chain {
        public State() {
            super(new Context());
        }
    }

    /** Forgets a pipe and its context. */
    static void release(long handle) {
        Object state = Handles.release(handle);
        if (state instanceof Chain)
            Handles.release(((Chain) state).context);
    }

    /** Puts owner's unit in the pipe's chain under id, replacing any there; false for a dead pipe or unit. */
    static boolean add(long handle, int id, Object owner) {
        Chain c = Handles.get(handle, Chain.class);
        ShadowFilter.Unit u = Handles.stateOf(owner, ShadowFilter.Unit.class);
        if (c == null || u == null)
            return false;
        c.units.put(id, u);
        return true;
    }

    /** Removes the unit under id; false when there was none. */
    static boolean delete(long handle, int id) {
        Chain c = Handles.get(handle, Chain.class);
        return c != null && c.units.remove(id) != null;
    }

    @RealObject
    private FilterPipe realPipe;

    @Implementation
    protected boolean nativeInit() {
        Handles.attach(realPipe, new State());
        return true;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        release(handle);
    }

    @Implementation
    protected FilterContext nativeGetContext(long handle) {
        State s = Handles.get(handle, State.class);
        return s == null ? null : new FilterContext(s.context);
    }

    @Implementation
    protected boolean nativeAddFilter(long handle, int id, Filter filter) {
        return add(handle, id, filter);
    }

    @Implementation
    protected boolean nativeDeleteFilter(long handle, int id) {
        return delete(handle, id);
    }

    @Implementation
    protected void nativeClearFilters(long handle) {
        State s = Handles.get(handle, State.class);
        if (s != null)
            s.units.clear();
    }

    @Implementation
    protected Image nativeProcess(long handle, Image image, long detector, boolean supportFenceSync) {
        // No filter changes the pixels: the output is a new image over the input's pixels, with
        // the faces the detection result found (none without a result).
        ShadowImage.Pixels in = Handles.stateOf(image, ShadowImage.Pixels.class);
        if (Handles.get(handle, State.class) == null || in == null)
            return null;
        ShadowDetectResult.Faces faces = Handles.get(detector, ShadowDetectResult.Faces.class);
        return ShadowImage.newImage(in.withFaces(faces == null ? 0 : faces.count));
    }
}
