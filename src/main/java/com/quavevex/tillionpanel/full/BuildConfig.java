package com.quavevex.tillionpanel.full;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quavevex.tillionpanel.full";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 183;
  public static final String VERSION_NAME = "1.9.30";
  public static final String BASE_URL = "https://www.survey-panel.example";
  public static final String ZENVITEC_APP_ID = "YOUR_ZENVITEC_APP_ID";
  public static final String ZENVITEC_FEED_UNIT_ID = "YOUR_ZENVITEC_FEED_UNIT_ID";
  public static final String USER_AGENT_SUFFIX = " dravolio/1.9.30";
}
