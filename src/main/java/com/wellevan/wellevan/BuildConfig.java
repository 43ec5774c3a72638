package com.wellevan.wellevan;

/**
 * Build constants. DEBUG false matches the release build type.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.wellevan.wellevan";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.0.6.0";

}
