package com.draletra.stickcricket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draletra.stickcricket";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 610021000;
  public static final String VERSION_NAME = "2.10.0";
}
