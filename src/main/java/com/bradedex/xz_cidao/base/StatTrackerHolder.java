package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.tool.StatTracker;

/**
 * Creates one StatTracker on first request. CiDaoApplication.onCreate uses it early, and
 * clearInstance makes the next call build a fresh tracker.
 */
public class StatTrackerHolder {

    private static StatTracker instance;

    public static StatTracker getInstance() {
        if (instance == null) {
            instance = new StatTracker();
        }
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }
}
