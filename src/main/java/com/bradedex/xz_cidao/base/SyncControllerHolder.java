package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.tool.SyncController;

/**
 * Creates one SyncController on first request and returns the same object afterwards.
 */
public class SyncControllerHolder {

    private static SyncController instance;


    public static SyncController getInstance() {
        if (instance == null) {
            instance = new SyncController();
        }
        return instance;
    }
}
