// Stand-in for the native engine (not the real renderer): Property's natives. A property keeps its
// value and prints it as {"v":<value as JSON>}.
package com.lorvinia.engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.lorvinia.pulse.Property;

@Implements(Property.class)
public class ShadowProperty {

    /** The value behind a Property handle: a Double, a String, a JSONObject or JSONArray, or byte[]. */
    public static class Value {
        public final Object v;

        public Value(Object v) {
            this.v = v;
        }

        /** The value as JSON: bytes become an array of their unsigned values. */
        public Object toJson() {
            if (!(v instanceof byte[]))
                return v;
            JSONArray bytes = new JSONArray();
            for (byte b : (byte[]) v)
                bytes.put(b & 0xff);
            return bytes;
        }
    }

    @RealObject
    private Property realProperty;

    /** A new Property, through the project's own constructor, holding value. */
    public static Property newProperty(Object value) {
        return new Property(Handles.put(new Value(value)));
    }

    /** The value that property holds, or null. */
    public static Object valueOf(Property property) {
        Value value = Handles.stateOf(property, Value.class);
        return value == null ? null : value.v;
    }

    @Implementation
    protected void nativeInit(long value) {
        // Adopts the value that an existing handle holds; any other handle gives an empty value.
        if (Handles.get(value, Value.class) != null)
            ReflectionHelpers.setField(realProperty, "nativeHandle", value);
        else
            Handles.attach(realProperty, new Value(null));
    }

    @Implementation
    protected void nativeInitNumber(double value) {
        Handles.attach(realProperty, new Value(value));
    }

    @Implementation
    protected void nativeInitString(String value) {
        Handles.attach(realProperty, new Value(value));
    }

    @Implementation
    protected void nativeInitJson(String value) {
        Handles.attach(realProperty, new Value(new JSONTokener(value).nextValue()));
    }

    @Implementation
    protected void nativeInitBytes(byte[] bytes) {
        Handles.attach(realProperty, new Value(bytes.clone()));
    }

    @Implementation
    protected String nativeToString(long handle) {
        Value value = Handles.get(handle, Value.class);
        return new JSONObject().put("v", value == null || value.v == null ? JSONObject.NULL : value.toJson()).toString();
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }
}
