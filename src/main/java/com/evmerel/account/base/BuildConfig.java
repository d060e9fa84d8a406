package com.evmerel.account.base;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.evmerel.account.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "domestic";
  public static final int VERSION_CODE = 2130;
  public static final String VERSION_NAME = "2.1.3.0";
  public static final int ACCOUNT_DEPENDS_PASSPORT = 1100;
}
