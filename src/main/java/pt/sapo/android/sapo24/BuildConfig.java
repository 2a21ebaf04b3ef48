package pt.sapo.android.sapo24;

import android.os.Build;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pt.sapo.android.sapo24";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sapo24";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.4";
  // Fields from build type: release
  public static final int JENKINS_BUILD_NUMBER = 13;
  public static final String PACKAGE_NAME_SUFFIX = "";
  public static final String PROVIDER = "pt.sapo.android.sapo24";
  public static final boolean PRODUCTION_MODE = true;
  public static final String USER_AGENT = APPLICATION_ID + "_" + VERSION_NAME + "_" + VERSION_CODE + "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;
  public static final String VERSION_TIMESTAMP = "Mon Sep 04 14:53:18 WEST 1995";
}
