package com.teltalin.teltalin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltalin.teltalin";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.93";
  public static final int VERSION_CODE = 309;
}
