package com.bradedex.xz_cidao.base;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.tool.AppUtils;

public class NoteBookHolder {

    private static NoteBook instance;


    /**
     * The collect book (collect.cbk). This notebook is separate from the one NoteBookManager
     * holds; after releaseInstance, the next call builds, initializes and opens a new one.
     */
    public static NoteBook getInstance() {
        if (instance == null) {
            instance = new NoteBook();
            instance.Initial();
            instance.BookOpenU1(AppUtils.getCollectPath(), false);
        }
        return instance;
    }


    public static void releaseInstance() {
        if (instance != null) {
            instance.Dispose();
            instance = null;
        }
    }
}
