package com.bradedex.xz_cidao.base;

import app.quest.local.LocalQuestServer;

/**
 * The signed-in user as the quest screens see it.
 */
public class UserState {
    private static final UserState INSTANCE = new UserState();

    public static UserState getInstance() {
        return INSTANCE;
    }

    /**
     * The local account (served by LocalQuestServer) checks in without the network.
     */
    public boolean canCheckInOffline() {
        return LocalQuestServer.DUMMY_EMAIL.equals(SyncManagerHolder.getInstance().getUserEmail());
    }
}
