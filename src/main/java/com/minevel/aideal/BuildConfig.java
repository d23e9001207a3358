package com.minevel.aideal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.minevel.aideal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final String SDK_VERSION = "7.24.3";
  public static final String ROLLBAR_TOKEN = "";
  public static final String AID_SOCKET_HOST = "https://visitor-fleet.zenclerk.com/";
  public static final int CAMPAIGN_RECEIVE_DURATION = 180000;
  public static final String AID_HTTP_HOST = "https://f1.zenclerk.com/api/v1/";
}
