package com.bradedex.xz_cidao.base;

import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.xz_cidao.tool.AppUtils;

/**
 * Creates one Libary on first use, calls Initial and opens the sentence dictionary at the AppUtils
 * path. releaseInstance disposes it, and the next call reopens the dictionary.
 */
public class LibaryHolder {

    private static Libary instance;


    public static Libary getInstance() {
        if (instance == null) {
            instance = new Libary();
            instance.Initial();
            instance.OpenDict(AppUtils.getSentenceLibIfoPath());
        }

        return instance;
    }


    public static void releaseInstance() {
        if (instance != null) {
            instance.Dispose();
            instance = null;
        }
    }


    /**
     * Returns the two trimmed lines only when the explanation has exactly two lines. For example,
     * "a \n b" gives ["a","b"] and "a\nb\n" also gives two, because split drops trailing empty
     * strings. "a\nb\nc" or "" gives null.
     */
    public static String[] lookupExplainPair(String word) {
        String[] result = null;

        String explainStr = getInstance().GetExplainBasic(word);
        if (explainStr.length() > 0) {
            String[] arr = explainStr.split("\n");

            if (arr.length == 2) {
                result = new String[]{arr[0].trim(), arr[1].trim()};
            }
        }

        return result;
    }
}
