package com.tordarex.grimper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tordarex.grimper";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 272;
  public static final String VERSION_NAME = "5.9";
}
