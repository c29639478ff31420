/*
 * Builds one native value from a number, a string, JSON text, a JSONObject or JSONArray, a Blob's
 * bytes or an existing handle. Each constructor calls exactly one native initializer, and null
 * strings or blobs are rejected first. toString asks native code for text, and finalize releases
 * the handle.
 */
package com.lorvinia.pulse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Property {
    public Property(double number) {
        nativeInitNumber(number);
    }

    public Property(String string) {
        if (string == null) throw new IllegalArgumentException();
        nativeInitString(string);
    }

    public Property(String string, boolean json) {
        if (string == null) throw new IllegalArgumentException();

        if (json) {
            nativeInitJson(string);
        } else {
            nativeInitString(string);
        }
    }

    public Property(Object object) {
        // Only JSONObject and JSONArray pass this check, and null fails instanceof, so it throws
        // too. Both accepted types reach native code as their toString JSON text.
        if (! (object instanceof JSONObject || object instanceof JSONArray)) {
            throw new IllegalArgumentException();
        }
        nativeInitJson(object.toString());
    }

    public Property(JSONObject jsonObject) {
        // The cast selects the Object constructor, which does the type check. Without it, the call
        // would resolve back to this same constructor.
        this((Object) jsonObject);
    }

    public Property(JSONArray jsonArray) {
        this((Object) jsonArray);
    }

    public Property(Blob blob) {
        if (blob == null) throw new IllegalArgumentException();
        nativeInitBytes(blob.data());
    }

    public Property(long handle) {
        nativeInit(handle);
    }

    @Override
    public String toString() {
        return nativeToString(nativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }

    private long nativeHandle;

    private native void nativeRelease(long nativeHandle);
    private native void nativeInit(long value);
    private native void nativeInitNumber(double value);
    private native void nativeInitString(String value);
    private native void nativeInitJson(String value);
    private native void nativeInitBytes(byte[] bytes);
    private native String nativeToString(long nativeHandle);
}
