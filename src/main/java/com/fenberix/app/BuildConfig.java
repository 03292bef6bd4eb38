package com.fenberix.app;

public final class BuildConfig {
  public static final boolean ADS_PUBLIC_ENABLED = true;
  public static final boolean ADS_PUBLIC_SERVING_ENABLED = false;
  public static final boolean ADS_TEST_ENABLED = false;
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenberix.app";
  public static final String BUILD_TYPE = "playStore";
  public static final int VERSION_CODE = 409;
  public static final String VERSION_NAME = "1.79";
  public static final boolean COMMERCE_ENABLED = true;
  public static final boolean CLOUD_MAISON_ENABLED = false;
  public static final String APP_PRIVACY_URL = "https://app.example/app/privacy/";
  public static final String APP_TERMS_URL = "https://app.example/app/terms/";
  public static final String REVENUECAT_GOOGLE_KEY = "";
  public static final String CLOUD_MAISON_BROKER_URL = "";
  public static final boolean GITHUB_TEST_UPDATES =
      Boolean.parseBoolean("false");
  public static final boolean PLAY_DISTRIBUTION = true;
}
