package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.tool.UserPrefs;

/**
 * Records when a mission event happened, under its mission id (QuestSyncClient.SIGN_TYPE_*), so
 * that QuestSyncClient.hasPurchasedToday can tell whether it happened today.
 */
public class UnlockReporter {

    public static void report(int missionId) {
        UserPrefs.recordGameElementValueTime(missionId);
    }
}
