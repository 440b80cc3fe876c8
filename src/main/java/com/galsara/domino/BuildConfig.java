package com.galsara.domino;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsara.domino";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4080305;
  public static final String VERSION_NAME = "1.7.80";
}
