package com.valratro.alansdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.valratro.alansdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean QR_ENABLED = true;
  public static final String API_ENDPOINT = "wss://studio.alan.app";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "4.20.0";
}
