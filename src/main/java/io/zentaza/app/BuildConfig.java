package io.zentaza.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.zentaza.app.rbl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rblticket";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "3.9.3";
}
