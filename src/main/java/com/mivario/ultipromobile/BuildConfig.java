package com.mivario.ultipromobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivario.ultipromobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24272;
  public static final String VERSION_NAME = "2.53.2";
}
