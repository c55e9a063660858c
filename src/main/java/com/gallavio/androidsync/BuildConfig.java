package com.gallavio.androidsync;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jazz.androidsync";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodJazz";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "1.0.12";
  // Fields from product flavor: prodJazz
  public static final String FLAVOR_environment = "prod";
  public static final String FLAVOR_primaryBrand = "Jazz";
  public static final java.util.Date buildTime = new java.util.Date(1564761651400L);
}
