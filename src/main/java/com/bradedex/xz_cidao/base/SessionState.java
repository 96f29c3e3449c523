package com.bradedex.xz_cidao.base;

/**
 * Whether the signed-in session is gone, as after the process was restarted without a login:
 * screens that need a user close themselves then.
 */
public class SessionState {

    public static boolean isExpired() {
        return SyncManagerHolder.getInstance().getUserId() <= 0;
    }
}
