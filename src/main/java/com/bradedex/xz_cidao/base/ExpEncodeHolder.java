package com.bradedex.xz_cidao.base;

import com.bradedex.voltmemomobile.PackCore.ExpEncodeLibary;

/**
 * Creates one ExpEncodeLibary and calls Initial on first use, including a first lookupExplain.
 * releaseInstance calls Dispose and clears the reference, so the next call builds and initializes
 * a new library.
 */
public class ExpEncodeHolder {

    private static ExpEncodeLibary instance;


    public static ExpEncodeLibary getInstance() {
        if (instance == null) {
            instance = new ExpEncodeLibary();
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


    public static String lookupExplain(String word) {
        return getInstance().GetExplainBasic(word);
    }
}
