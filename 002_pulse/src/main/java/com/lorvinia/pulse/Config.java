package com.lorvinia.pulse;

/**
 * PULSE Config
 */
public class Config {
    /**
     * Never assigned in Java after the zero initializer; the native init call fills it.
     */
    private long nativeHandle = 0;

    /**
     * Passes 0 where the other constructors pass a source handle.
     */
    public Config() {
        nativeInitImpl(0);
    }

    public Config(Config src) {
        nativeInitImpl(src.nativeHandle);
    }

    protected Config(long handle) {
        nativeInitImpl(handle);
    }

    /**
     * Native memory is freed only when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeRelease(nativeHandle);
    }

    /**
     * Set double value
     *
     * @param key   key
     * @param value value
     * @return return true if success.
     */
    public boolean setNumber(String key, double value) {
        return nativeSetNumber(nativeHandle, key, value);
    }

    /**
     * Set integer value
     *
     * @param key   key
     * @param value value
     * @return return true if success.
     */
    public boolean setNumber(String key, long value) {
        // The long is widened to double, so values above 2^53 lose precision; 2^53+1 is stored as
        // 2^53.
        return nativeSetNumber(nativeHandle, key, value);
    }

    /**
     * Set boolean value
     *
     * @param key   key
     * @param value value
     * @return return true if success.
     */
    public boolean setBoolean(String key, boolean value) {
        // Booleans are stored as 1.0 and 0.0, so getNumber on the same key returns one of those
        // numbers.
        return nativeSetNumber(nativeHandle, key, value ? 1.0 : 0.0);
    }

    /**
     * Get double value
     * @param key key
     */
    public double getNumber(String key) {
        return nativeGetNumber(nativeHandle, key);
    }

    /**
     * Get integer value
     * @param key key
     */
    public long getIntNumber(String key) {
        // The cast truncates toward zero, so a stored 2.7 reads as 2 and -2.7 as -2.
        return (long) nativeGetNumber(nativeHandle, key);
    }

    /**
     * Get boolean value
     * @param key key
     */
    public boolean getBoolean(String key) {
        // Truncation happens before the test, so a stored 0.5 reads as false and 1.5 as true.
        return 0 != (long) nativeGetNumber(nativeHandle, key);
    }

    /**
     * Get integer value
     * @param key          key
     * @param defaultValue default value
     */
    public long getIntNumberOr(String key, long defaultValue) {
        // Only an IllegalArgumentException from the native lookup yields the default; any other
        // exception propagates.
        try {
            return (long) nativeGetNumber(nativeHandle, key);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Get double value
     * @param key          key
     * @param defaultValue default value
     */
    public double getNumberOr(String key, double defaultValue) {
        try {
            return nativeGetNumber(nativeHandle, key);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Set string value
     *
     * @param key   key
     * @param value value
     * @return return true if success.
     */
    public boolean setString(String key, String value) {
        return nativeSetString(nativeHandle, key, value);
    }

    /**
     * Get string value
     * @param key key
     */
    public String getString(String key) {
        return nativeGetString(nativeHandle, key);
    }

    /**
     * Same fallback rule as getNumberOr: only IllegalArgumentException returns defVal.
     */
    public String getStringOr(String key, String defVal) {
        try {
            return nativeGetString(nativeHandle, key);
        } catch (IllegalArgumentException e) {
            return defVal;
        }
    }

    /**
     * Set buffer value
     *
     * @param key   key
     * @param value value
     * @return return true if success.
     */
    public boolean setBuffer(String key, byte[] value) {
        return nativeSetBuffer(nativeHandle, key, value);
    }

    /**
     * Get buffer value
     * @param key key
     */
    public byte[] getBuffer(String key) {
        return nativeGetBuffer(nativeHandle, key);
    }

    /**
     * Set blob.
     *
     * @param key key
     * @param value value
     */
    public boolean setBlob(String key, Blob value) {
        // Stores the raw Blob bytes, including the 4-byte tag of a wrapped bitmap; a null Blob
        // throws NullPointerException.
        return nativeSetBuffer(nativeHandle, key, value.data());
    }

    @Override
    public String toString() {
        return nativeToString(nativeHandle);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a plain Config.
        if (o == null || getClass() != o.getClass()) return false;
        final Config config = (Config) o;
        return nativeEquals(nativeHandle, config.nativeHandle);
    }

    @Override
    public int hashCode() {
        // equals compares the native content, which has no hash here, so all Configs of one class
        // share one hash.
        return getClass().hashCode();
    }

    private native boolean nativeInitImpl(long addr);

    private native void nativeRelease(long nativeHandle);


    private native boolean nativeSetNumber(long nativeHandle,
                                           String key,
                                           double value);


    private native double nativeGetNumber(long nativeHandle,
                                          String key);

    private native boolean nativeSetString(long nativeHandle,
                                           String key,
                                           String value);


    private native String nativeGetString(long nativeHandle,
                                          String key);

    private native boolean nativeSetBuffer(long nativeHandle,
                                           String key,
                                           byte[] value);


    private native byte[] nativeGetBuffer(long nativeHandle,
                                          String key);

    private native boolean nativeEquals(long nativeHandleA,
                                        long nativeHandleB);

    private native String nativeToString(long nativeHandle);
}
