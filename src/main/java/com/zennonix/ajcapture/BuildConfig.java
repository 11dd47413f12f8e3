package com.zennonix.ajcapture;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zennonix.ajcapture";

  public static final String BUILD_TYPE = "appstore";

  public static final int VERSION_CODE = 2026031313;

  public static final String VERSION_NAME = "1.0.3";

  public static final boolean AllowEnvSwitch = false;
}
