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

    /**
     * Base URL (scheme://host:port) that replaces the host of every server URL the app names, so that
     * a run talks to a server on this machine; null keeps the URLs as written.
     */
    public static volatile String serverBase = null;

    public static String url(String url) {
        String base = serverBase;
        if (base == null || url == null || !url.matches("(?i)https?://.*")) {
            return url;
        }
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        return base + (slash < 0 ? "" : url.substring(slash));
    }
}
