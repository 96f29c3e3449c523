package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.CiDaoApplication;

/**
 * Creates one AppContextHelper on first getInstance and initializes it with the application
 * context. clearInstance drops the reference, so the next getInstance builds and initializes a new
 * helper.
 */
public class AppContextHelperHolder {
    private static com.bradedex.xz_cidao.tool.support.AppContextHelper instance;

    public static com.bradedex.xz_cidao.tool.support.AppContextHelper getInstance() {
        if (instance == null) {
            instance = new com.bradedex.xz_cidao.tool.support.AppContextHelper();
            // getAppContext is null if this runs before CiDaoApplication.onCreate.
            instance.init(CiDaoApplication.getAppContext());
        }

        return instance;
    }


    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }
}
