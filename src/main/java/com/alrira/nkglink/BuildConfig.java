package com.alrira.nkglink;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alrira.nkglink";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "7.06";
    public static final int VERSION_CODE = 119;
}
