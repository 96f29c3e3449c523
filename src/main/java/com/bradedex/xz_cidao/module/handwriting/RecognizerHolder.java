/*
 * Keeps one shared WordRangeLoader; setId is applied only when the loader is first built, and
 * later calls return it unchanged until release clears it.
 */
package com.bradedex.xz_cidao.module.handwriting;

public class RecognizerHolder {

    private static WordRangeLoader recognizer = null;

    public static WordRangeLoader getRecognizer(int setId) {
        if (recognizer == null) {
            recognizer = new WordRangeLoader();
            recognizer.loadRangeForScene(setId);
        }
        return recognizer;
    }

    public static void release() {
        if (recognizer != null) {
            recognizer = null;
        }
    }
}
