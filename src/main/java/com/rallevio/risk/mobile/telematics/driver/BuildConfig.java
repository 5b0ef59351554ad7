package com.rallevio.risk.mobile.telematics.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallevio.risk.mobile.telematics";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.16.1.670638";
  public static final int VERSION_CODE = 670638;
}
