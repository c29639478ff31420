package com.lorvinia.pulse.filter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.lorvinia.pulse.filter";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VERSION = "1.1.2-202312271106";
  public static final String LORVINIA_PULSE_FILTER_REGISTRATION_VERSON = "浙ICP备14040447号-3A";
}
