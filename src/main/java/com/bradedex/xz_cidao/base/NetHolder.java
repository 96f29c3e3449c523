package com.bradedex.xz_cidao.base;

import lib.helper.app.cache.AppCacheManager;

/**
 * Stores the AppCacheManager singleton on first access and returns that reference afterwards;
 * nothing here clears it.
 */
public class NetHolder {

    private static AppCacheManager instance;


    public static AppCacheManager getInstance() {
        if (instance == null) {
            instance = AppCacheManager.getInstance();
        }
        return instance;
    }
}
