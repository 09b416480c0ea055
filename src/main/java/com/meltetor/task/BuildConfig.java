package com.meltetor.task;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meltetor.task";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "37374639443243";
  public static final int VERSION_CODE = 10024;
  public static final String VERSION_NAME = "1.0.24";
}
