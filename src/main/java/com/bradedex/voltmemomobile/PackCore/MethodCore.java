/*
 * Declares native handwriting, bitmap and text-similarity calls. Characters, recognizers and
 * results are long handles returned by characterNew, recognizerNew and recognizerClassify. These
 * handles are passed back to the other calls, and each kind has its own destroy call.
 */
package com.bradedex.voltmemomobile.PackCore;

/**
 * Handwriting character/recognizer handles, stroke bitmaps and text similarity of the native core
 * (generateBitmap lives in StrokeBitmapUtil, the rest in BradeDexMobile).
 */
public class MethodCore {

    public static native long characterNew();

    public static native void characterSetWidth(long character, int width);

    public static native void characterSetHeight(long character, int height);

    /**
     * Adds point (x, y) to the stroke numbered stroke of the character handle.
     */
    public static native void characterAdd(long character, int stroke, int x, int y);

    public static native long characterStrokesSize(long character);

    public static native void characterClear(long character);

    public static native void characterDestroy(long character);

    public static native long recognizerNew();

    public static native void recognizerClose(long recognizer);

    public static native void recognizerDestroy(long recognizer);

    /**
     * Returns a result handle. Read it with resultSize, and with resultValue and resultScore for i
     * below that size, then release it with resultDestroy.
     */
    public static native long recognizerClassify(long recognizer, long character, int nbest);

    public static native int resultSize(long result);

    public static native String resultValue(long result, int i);

    public static native float resultScore(long result, int i);

    public static native void resultDestroy(long result);

    public static native void generateBitmap(String trace, int size, int lineWidth, String outPath, boolean smooth);

    public static native double getSpeechRecognitionSimilarity(String recognized, String reference);

    public static native double getUserPartRate(String recognized, String reference);
}
