package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.module.LessonGoodManager;

import java.util.ArrayList;

/**
 * The package being paid for (the one the pay dialog shows): its good id and the good ids it
 * serves.
 */
public class PackageInfoHolder {
    private static PackageInfoHolder instance;

    public static PackageInfoHolder getInstance() {
        if (instance == null) {
            instance = new PackageInfoHolder();
        }
        return instance;
    }

    public int getServeTotal() {
        LessonGoodManager.VideoPackage videoPackage = LessonGoodManager.getPendingPackage();
        return videoPackage == null ? 0 : videoPackage.goodId;
    }

    public ArrayList<Integer> getServeList() {
        LessonGoodManager.VideoPackage videoPackage = LessonGoodManager.getPendingPackage();
        return videoPackage == null || videoPackage.goodIds == null ? new ArrayList<Integer>() : new ArrayList<Integer>(videoPackage.goodIds);
    }
}
