package com.bradedex.xz_cidao.base;

import external.net.core.common.firstGroup;

public class NetHolder {

    private static firstGroup instance;


    /**
     * Creates one shared instance on first call; nothing here releases it.
     */
    public static firstGroup getInstance() {
        if (instance == null) {
            instance = new firstGroup();
        }
        return instance;
    }
}
