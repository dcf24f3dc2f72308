package com.sytarel.ocean;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.sytarel.ocean";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1553;
  public static final String VERSION_NAME = "1.0.0";
}
