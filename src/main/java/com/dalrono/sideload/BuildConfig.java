package com.dalrono.sideload;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.testaduralabs.ezapk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3";
  public static final String GIT_HASH = "ec19f749";
  public static final String BUILD_STAMP = "20261112-2019";
}
