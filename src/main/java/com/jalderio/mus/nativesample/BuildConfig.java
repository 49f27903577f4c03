package com.jalderio.mus.nativesample;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.jalderio.mus.nativesample";
  @Deprecated
  public static final String APPLICATION_ID = "com.jalderio.mus.nativesample";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0";
}
