package com.apple.atve;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.apple.atve.sony.appletv";
  public static final String FLAVOR = "sony";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "13.3.0";
  public static final String BUILD_TYPE = "release";
public static final Integer PRODUCT_FLAVOR = 1;
}
