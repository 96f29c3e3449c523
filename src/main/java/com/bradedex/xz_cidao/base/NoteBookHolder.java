package com.bradedex.xz_cidao.base;

import com.bradedex.voltmemomobile.PackCore.NoteBook;

public class NoteBookHolder {

    private static NoteBook instance;


    /**
     * This notebook is separate from the one NoteBookManager holds; after releaseInstance, the
     * next call builds and initializes a new one.
     */
    public static NoteBook getInstance() {
        if (instance == null) {
            instance = new NoteBook();
            instance.Initial();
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
