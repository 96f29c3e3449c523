package com.bradedex.xz_cidao;

public final class AppConfig {

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG_MODE = false;

    public static final int VERSION_CODE = 10;


    public static final String VERSION_NAME = "1.1";


    /**
     * This package name differs from the Java package com.bradedex.xz_cidao.
     */
    public static final String PACKAGE_NAME = "com.bradedex.zzhanzi";
}
