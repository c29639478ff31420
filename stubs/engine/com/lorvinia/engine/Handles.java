// Stand-in for the native engine (not the real renderer): the one registry of native handles that
// every shadow of this folder shares. A handle is a key to a plain Java state object.
package com.lorvinia.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.util.ReflectionHelpers;

public final class Handles {

    private static final AtomicLong sNext = new AtomicLong(0x1000);
    private static final Map<Long, Object> sStates = new ConcurrentHashMap<>();

    private Handles() {
    }

    /** Registers state and returns its new, non-zero handle. */
    public static long put(Object state) {
        long handle = sNext.getAndIncrement();
        sStates.put(handle, state);
        return handle;
    }

    /** Registers state and stores its handle in real's nativeHandle field (in its class or a superclass). */
    public static long attach(Object real, Object state) {
        long handle = put(state);
        ReflectionHelpers.setField(real, "nativeHandle", handle);
        return handle;
    }

    /** The state behind handle, or null for 0, a released handle or one of another kind. */
    @SuppressWarnings("unchecked")
    public static <T> T get(long handle, Class<T> kind) {
        Object state = sStates.get(handle);
        return kind.isInstance(state) ? (T) state : null;
    }

    /** The handle that real's nativeHandle field holds. */
    public static long of(Object real) {
        return real == null ? 0 : (Long) ReflectionHelpers.getField(real, "nativeHandle");
    }

    /** The state behind real's nativeHandle, or null. */
    public static <T> T stateOf(Object real, Class<T> kind) {
        return get(of(real), kind);
    }

    /** Forgets handle; 0 and a handle already released are ignored. Returns the state it held, or null. */
    public static Object release(long handle) {
        return sStates.remove(handle);
    }
}
