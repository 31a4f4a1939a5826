package com.privotec.newbaby;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.privotec.newbaby";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 121;
    public static final String VERSION_NAME = "1.2.1";
}
