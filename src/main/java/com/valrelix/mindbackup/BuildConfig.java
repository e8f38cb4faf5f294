package com.valrelix.mindbackup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valrelix.mindbackup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "global";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.5.3.2";
}
