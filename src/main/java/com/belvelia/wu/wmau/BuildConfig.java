package com.belvelia.wu.wmau;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvelia.wu.wmau";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ProductMode";
  public static final int VERSION_CODE = 106023001;
  public static final String VERSION_NAME = "1.6.2.3001";
}
