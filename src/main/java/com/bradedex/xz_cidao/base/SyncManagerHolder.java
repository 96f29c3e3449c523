package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.module.QuestSyncClient;

/**
 * Creates one QuestSyncClient on first request. releaseInstance calls its release and clears the
 * reference, so the next call builds a new client.
 */
public class SyncManagerHolder {

    private static QuestSyncClient instance;


    public static QuestSyncClient getInstance() {
        if (instance == null) {
            instance = new QuestSyncClient();
        }
        return instance;
    }


    public static void releaseInstance() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
