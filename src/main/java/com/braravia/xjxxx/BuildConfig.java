package com.braravia.xjxxx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.braravia.fkkxx.vivo";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "vivo";
    public final static int VERSION_CODE = 121;
    public final static String VERSION_NAME = "1.2.1";
}
