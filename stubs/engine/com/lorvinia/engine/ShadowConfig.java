// Stand-in for the native engine (not the real renderer): Config's natives, a real key/value store.
package com.lorvinia.engine;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lorvinia.pulse.Config;

@Implements(Config.class)
public class ShadowConfig {

    /** The store behind a Config handle: numbers as Double, strings, buffers as byte[]. */
    public static class Store {
        public final Map<String, Object> values = new LinkedHashMap<>();
    }

    @RealObject
    private Config realConfig;

    /** A new Config, through the project's own constructor, holding a copy of store. */
    public static Config newConfig(Store store) {
        long handle = Handles.put(store == null ? new Store() : store);
        Config config = ReflectionHelpers.callConstructor(Config.class, ClassParameter.from(long.class, handle));
        Handles.release(handle);
        return config;
    }

    /** The store behind config, or null. */
    public static Store storeOf(Config config) {
        return Handles.stateOf(config, Store.class);
    }

    /** A copy of store's values (an empty store for null). */
    public static Store copy(Store store) {
        Store out = new Store();
        if (store != null)
            out.values.putAll(store.values);
        return out;
    }

    @Implementation
    protected boolean nativeInitImpl(long addr) {
        // A new empty store for 0; otherwise a copy of the store that addr names.
        Handles.attach(realConfig, copy(Handles.get(addr, Store.class)));
        return true;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected boolean nativeSetNumber(long handle, String key, double value) {
        return set(handle, key, value);
    }

    @Implementation
    protected double nativeGetNumber(long handle, String key) {
        Object v = lookUp(handle, key);
        if (v instanceof Double)
            return (Double) v;
        try {
            return Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + key);
        }
    }

    @Implementation
    protected boolean nativeSetString(long handle, String key, String value) {
        return set(handle, key, value);
    }

    @Implementation
    protected String nativeGetString(long handle, String key) {
        Object v = lookUp(handle, key);
        if (v instanceof byte[])
            throw new IllegalArgumentException("not a string: " + key);
        return String.valueOf(v);
    }

    @Implementation
    protected boolean nativeSetBuffer(long handle, String key, byte[] value) {
        return value != null && set(handle, key, value.clone());
    }

    @Implementation
    protected byte[] nativeGetBuffer(long handle, String key) {
        Object v = lookUp(handle, key);
        if (!(v instanceof byte[]))
            throw new IllegalArgumentException("not a buffer: " + key);
        return ((byte[]) v).clone();
    }

    @Implementation
    protected boolean nativeEquals(long a, long b) {
        Store sa = Handles.get(a, Store.class);
        Store sb = Handles.get(b, Store.class);
        if (sa == null || sb == null)
            return sa == sb;
        if (!sa.values.keySet().equals(sb.values.keySet()))
            return false;
        for (Map.Entry<String, Object> e : sa.values.entrySet()) {
            Object other = sb.values.get(e.getKey());
            if (!Arrays.deepEquals(new Object[] {e.getValue()}, new Object[] {other}))
                return false;
        }
        return true;
    }

    @Implementation
    protected String nativeToString(long handle) {
        Store s = Handles.get(handle, Store.class);
        JSONObject json = new JSONObject();
        if (s != null) {
            for (Map.Entry<String, Object> e : s.values.entrySet()) {
                Object v = e.getValue();
                if (v instanceof byte[]) {
                    JSONArray bytes = new JSONArray();
                    for (byte b : (byte[]) v)
                        bytes.put(b & 0xff);
                    v = bytes;
                }
                json.put(e.getKey(), v);
            }
        }
        return json.toString();
    }

    private static boolean set(long handle, String key, Object value) {
        Store s = Handles.get(handle, Store.class);
        if (s == null || key == null)
            return false;
        s.values.put(key, value);
        return true;
    }

    private static Object lookUp(long handle, String key) {
        Store s = Handles.get(handle, Store.class);
        Object v = s == null ? null : s.values.get(key);
        if (v == null)
            throw new IllegalArgumentException("no such key: " + key);
        return v;
    }
}
