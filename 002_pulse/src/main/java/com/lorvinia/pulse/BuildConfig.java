package com.lorvinia.pulse;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String  LIBRARY_PACKAGE_NAME = "com.lorvinia.pulse";
    public static final String  BUILD_TYPE = "release";
    public static final String  BUILD_VERSION = "2.1.1-202307241548";
}
