package com.zenrozo.ntaxi;

/** Automatically generated class. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenrozo.ntaxi.examplecab";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "examplecab";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "3.0.0";
}
