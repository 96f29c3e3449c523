package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.module.LessonCatalog;

/**
 * Creates one LessonCatalog on first getInstance. clearInstance drops the reference, so the next
 * call returns a new, empty catalog.
 */
public class LessonCatalogHolder {

    private static LessonCatalog instance;


    public static LessonCatalog getInstance() {
        if (instance == null) {
            instance = new LessonCatalog();
        }
        return instance;
    }


    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }
}
