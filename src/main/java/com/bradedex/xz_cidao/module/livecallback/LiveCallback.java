/*
 * Listener contract for live-event actions; a selection passes the event key, the info type and a
 * purchase flag.
 */
package com.bradedex.xz_cidao.module.livecallback;

public interface LiveCallback {
    void onEnter();

    void onExit();

    void onSelect(String liveEventKey, String infoType, boolean isBought);

    void onCancel(String cancelMsg);

    void onRefresh();
}
