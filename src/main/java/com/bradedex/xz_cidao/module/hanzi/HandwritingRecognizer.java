/*
 * Turns a stroke string into ranked character guesses and grades them against an expected
 * character. recognize and recognizeAlt render the strokes through StrokeImage at INPUT_SIZE and
 * LINE_WIDTH into a bitmap and run the classifier built in the constructor, which also serves the
 * alternative path. The resulting list, read as best guess first, is passed to evaluate,
 * evaluateKana or judgeSha, each returning a RecognizeResult code, and isAccepted decides which
 * codes count as a pass. Grading needs at least two guesses; a null or shorter list gives
 * RESULT_TOO_FEW.
 */
package com.bradedex.xz_cidao.module.hanzi;

import android.content.Context;
import android.graphics.Bitmap;

import com.bradedex.xz_cidao.module.hanzi.classifier.Classifier;
import com.bradedex.xz_cidao.module.hanzi.stroke.StrokeImage;

import java.io.IOException;
import java.util.List;

public final class HandwritingRecognizer {
    /**
     * Result codes carried in RecognizeResult.code; isAccepted splits them into passes and
     * failures.
     */
    public static final int RESULT_EXACT = 0;
    public static final int RESULT_SIMILAR = 1;
    public static final int RESULT_SMALL_KANA = 2;
    public static final int RESULT_CANDIDATE = 3;
    public static final int RESULT_OTHER_CHAR = 4;
    public static final int RESULT_KANA_SHIFT = 5;
    public static final int RESULT_NO_MATCH = 6;
    public static final int RESULT_TOO_FEW = 7;
    public static final int RESULT_LOW_CONFIDENCE = 8;
    public static final int RESULT_AMBIGUOUS_PAIR = 9;

    public static final int CODE_SHA_MATCH = 10;

    /**
     * Shares the value 10 with CODE_SHA_MATCH, so isAccepted treats both alike.
     */
    public static final int CODE_SHA_ALT_MATCH = 10;

    /**
     * Confidence bands on classifier scores: above HIGH a top guess counts as exact or as another
     * character, below LOW evaluate gives up, and MID is the floor both top guesses must clear for
     * the close-tie check.
     */
    public static final double HIGH_CONFIDENCE = 0.75;
    public static final double MID_CONFIDENCE = 0.40;
    public static final double LOW_CONFIDENCE = 0.30;

    /**
     * Largest gap between the top two scores still counted as a tie, e.g. 0.55 and 0.45 differ by
     * 0.10 and qualify.
     */
    public static final double CLOSE_MARGIN = 0.2;

    /**
     * Passed to StrokeImage.create as the render size and stroke width.
     */
    public static final int INPUT_SIZE = 96;
    public static final int LINE_WIDTH = 4;

    /**
     * Thread count handed to Classifier.create.
     */
    private static final int NUM_THREADS = 5;

    private static final String LABEL_FILE_NAME = "hanzi_model.txt";
    private static final String MODEL_FILE_NAME = "hanzi_model.zdat";

    /**
     * Each row holds a string of characters treated as interchangeable and, as text, the score the
     * top guess must exceed for RESULT_SIMILAR; the score is parsed on every use.
     */
    private static final String[][] AMBIGUOUS_PAIRS = {
            {"\u3046\u30e9", "0.60"},
            {"\u308a\u30ea", "0.60"},
            {"\u3078\u30d8", "0.44"},
            {"\u3079\u30d9", "0.44"},
            {"\u307a\u30da", "0.44"},
    };

    private static final String PLACEHOLDER_ONE = "";
    private static final String PLACEHOLDER_TWO = "";
    private Classifier classifier;

    private Classifier altClassifier;


    private Context context;

    public HandwritingRecognizer(Context context) {
        this.context = context;
        try {
            this.classifier = Classifier.create(
                    context,
                    HandwritingRecognizer.LABEL_FILE_NAME,
                    HandwritingRecognizer.MODEL_FILE_NAME,
                    HandwritingRecognizer.NUM_THREADS);
            // The only model the code names also serves the alternative rendering.
            this.altClassifier = this.classifier;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<Classifier.Recognition> recognizeInternal(String hanziStr, boolean isAlt) {
        if (hanziStr == null) {
            return null;
        }
        List<Classifier.Recognition> results = null;
        StrokeImage s = StrokeImage.create(
                hanziStr,
                HandwritingRecognizer.INPUT_SIZE,
                HandwritingRecognizer.LINE_WIDTH,
                isAlt);
        if (s == null) {
            return null;
        }
        // delete2 runs in finally, so it is reached on every path once s exists, including a null
        // bitmap or an exception from the classifier.
        try {
            Bitmap bmp = s.toBitmap();
            if (bmp == null) {
                return null;
            }
            // Both fields refer to the same classifier, so isAlt changes only what is passed to
            // StrokeImage.create.
            Classifier c = this.classifier;
            if (isAlt) {
                c = this.altClassifier;
            }
            results = c.recognizeImage(bmp);
        } finally {
            s.delete2();
        }
        return results;
    }

    private RecognizeResult evaluateStrokes(String expectedCharKatakana,
                                            List<Classifier.Recognition> recognitions) {
        // Checks run in a fixed order and the first that fits decides: exact, low confidence,
        // close tie, listed pair, candidate, other character, no match.
        if (recognitions == null || recognitions.size() < 2) {
            return new RecognizeResult(HandwritingRecognizer.RESULT_TOO_FEW);
        }
        Classifier.Recognition topPredict = recognitions.get(0);
        Classifier.Recognition nextPredict = recognitions.get(1);

        if (topPredict.getTitle().equals(expectedCharKatakana) &&
                topPredict.getConfidence() > HandwritingRecognizer.HIGH_CONFIDENCE) {
            return new RecognizeResult(HandwritingRecognizer.RESULT_EXACT);
        }
        // Runs before any later check, so an expected top guess at 0.25 gives
        // RESULT_LOW_CONFIDENCE here, while evaluateKana would report it as a candidate with
        // detail 25.
        if (topPredict.getConfidence() < HandwritingRecognizer.LOW_CONFIDENCE) {
            return new RecognizeResult(HandwritingRecognizer.RESULT_LOW_CONFIDENCE);
        }
        // Example: scores 0.50 and 0.45 both clear MID and differ by 0.05, so if either guess is
        // the expected character the result is RESULT_AMBIGUOUS_PAIR; otherwise checking goes on.
        if (topPredict.getConfidence() > HandwritingRecognizer.MID_CONFIDENCE &&
                nextPredict.getConfidence() > HandwritingRecognizer.MID_CONFIDENCE) {
            if (Math.abs(topPredict.getConfidence() - nextPredict.getConfidence()) <
                    HandwritingRecognizer.CLOSE_MARGIN) {
                if (topPredict.getTitle().equals(expectedCharKatakana) ||
                        nextPredict.getTitle().equals(expectedCharKatakana)) {
                    return new RecognizeResult(HandwritingRecognizer.RESULT_AMBIGUOUS_PAIR);
                }
            }
        }
        for (String[] ambiguousPair : HandwritingRecognizer.AMBIGUOUS_PAIRS) {

            String titles = ambiguousPair[0];
            double confidence = Double.parseDouble(ambiguousPair[1]);
            // The expected character and both top guesses must all occur in the row's string; with
            // a 0.60 row, a top score of 0.65 gives RESULT_SIMILAR and 0.55 falls through.
            if (titles.contains(expectedCharKatakana) &&
                    titles.contains(topPredict.getTitle()) &&
                    titles.contains(nextPredict.getTitle())
            ) {
                if (confidence < topPredict.getConfidence()) {
                    return new RecognizeResult(HandwritingRecognizer.RESULT_SIMILAR);
                }
            }
        }
        if (topPredict.getTitle().equals(expectedCharKatakana)) {
            // The score is scaled and truncated to a whole percent, e.g. 0.578 becomes detail 57.
            String confidencePercent = String.format("%d",
                    (int) (topPredict.getConfidence() * 100.0F));
            return new RecognizeResult(HandwritingRecognizer.RESULT_CANDIDATE, confidencePercent);
        } else if (topPredict.getConfidence() > HandwritingRecognizer.HIGH_CONFIDENCE) {
            return new RecognizeResult(
                    HandwritingRecognizer.RESULT_OTHER_CHAR,
                    topPredict.getTitle());
        } else {
            return new RecognizeResult(HandwritingRecognizer.RESULT_NO_MATCH);
        }
    }

    private RecognizeResult matchShaPattern(String expectedCharKatakana,
                                            List<Classifier.Recognition> recognitions) {
        if (recognitions == null || recognitions.size() < 2) {
            return new RecognizeResult(HandwritingRecognizer.RESULT_TOO_FEW);
        }
        // One fixed pair of expected and top characters counts as a match outright, before the
        // top-three search.
        if (expectedCharKatakana.equals("\u6c99") &&
                recognitions.get(0).getTitle().equals("\u8272")
        ) {
            return new RecognizeResult(HandwritingRecognizer.CODE_SHA_MATCH);
        }
        // Only the first three guesses are examined: an expected character at index 2 matches, one
        // at index 3 does not.
        for (int i = 0; i < recognitions.size() && i < 3; i++) {
            Classifier.Recognition prediction = recognitions.get(i);
            if (prediction.getTitle().equals(expectedCharKatakana)) {
                return new RecognizeResult(HandwritingRecognizer.CODE_SHA_MATCH);
            }
        }

        return new RecognizeResult(HandwritingRecognizer.RESULT_NO_MATCH);
    }

    // ---- Public API ---- //

    /**
     * Whether kana is among the first topN candidate values of the stroke recogniser; scores are
     * listed in the same order as values.
     */
    public static boolean matchStrokes(String[] values, String[] scores, String kana, int topN) {
        // Scans at most topN entries and never past the array end; a topN of 0 or less returns
        // false.
        for (int i = 0; i < values.length && i < topN; i++) {
            if (values[i].equals(kana)) {
                return true;
            }
        }
        return false;
    }

    public List<Classifier.Recognition> recognize(String hanziStr) {
        return recognizeInternal(hanziStr, false);
    }

    public List<Classifier.Recognition> recognizeAlt(String hanziStr) {
        return recognizeInternal(hanziStr, true);
    }

    public RecognizeResult evaluateKana(String kanaStr,
                                        List<Classifier.Recognition> recognitions) {
        if (recognitions == null || recognitions.size() < 2) {
            return new RecognizeResult(HandwritingRecognizer.RESULT_TOO_FEW);
        }
        Classifier.Recognition topPredict = recognitions.get(0);
        Classifier.Recognition nextPredict = recognitions.get(1);
        // Label form of the expected kana with an x prefix, checked against confident and
        // near-miss top guesses below.
        String targetKanaWithPrefix = "x" + kanaStr;
        // Unlike evaluateStrokes, this path has no low-confidence or close-tie step, so a weak
        // exact top guess still reaches the candidate branch.
        if (topPredict.getTitle().equals(kanaStr) &&
                topPredict.getConfidence() > HandwritingRecognizer.HIGH_CONFIDENCE) {
            return new RecognizeResult(HandwritingRecognizer.RESULT_EXACT);
        }
        for (String[] ambiguousPair : HandwritingRecognizer.AMBIGUOUS_PAIRS) {
            String titles = ambiguousPair[0];
            double confidence = Double.parseDouble(ambiguousPair[1]);
            if (titles.contains(kanaStr) &&
                    titles.contains(topPredict.getTitle()) &&
                    titles.contains(nextPredict.getTitle())) {
                if (confidence < topPredict.getConfidence()) {
                    return new RecognizeResult(HandwritingRecognizer.RESULT_SIMILAR);
                }
            }
        }
        if (topPredict.getTitle().equals(kanaStr)) {
            String confidencePercent = String.format("%d",
                    (int) (topPredict.getConfidence() * 100.0F));
            return new RecognizeResult(HandwritingRecognizer.RESULT_CANDIDATE, confidencePercent);
        } else if (topPredict.getConfidence() > HandwritingRecognizer.HIGH_CONFIDENCE) {
            // A confident prefixed label gives RESULT_SMALL_KANA when the expected kana contains
            // one specific character, and RESULT_KANA_SHIFT otherwise.
            if (topPredict.getTitle().equals(targetKanaWithPrefix)) {
                if (kanaStr.contains("\u3083")) {
                    return new RecognizeResult(HandwritingRecognizer.RESULT_SMALL_KANA);
                }
                return new RecognizeResult(HandwritingRecognizer.RESULT_KANA_SHIFT);
            }
            return new RecognizeResult(
                    HandwritingRecognizer.RESULT_OTHER_CHAR,
                    topPredict.getTitle());
        } else {
            // Below HIGH, the prefixed label on top with the plain kana second also counts as
            // RESULT_SMALL_KANA.
            if (topPredict.getTitle().equals(targetKanaWithPrefix) &&
                    nextPredict.getTitle().equals(kanaStr)) {
                return new RecognizeResult(HandwritingRecognizer.RESULT_SMALL_KANA);

            }
            return new RecognizeResult(HandwritingRecognizer.RESULT_NO_MATCH);
        }
    }

    public RecognizeResult judgeSha(String expectedCharKatakana,
                                    List<Classifier.Recognition> recognitions) {

        return matchShaPattern(expectedCharKatakana, recognitions);
    }

    public RecognizeResult evaluate(String expectedCharKatakana,
                                    List<Classifier.Recognition> recognitions) {

        return evaluateStrokes(expectedCharKatakana, recognitions);
    }

    /**
     * Accepts the exact, similar, sha match, small kana and close-tie codes; candidate, kana
     * shift, other character, no match, too few and low confidence all return false.
     */
    public boolean isAccepted(int result) {
        switch (result) {
            case HandwritingRecognizer.RESULT_EXACT:
            case HandwritingRecognizer.RESULT_SIMILAR:
            case HandwritingRecognizer.CODE_SHA_MATCH:
            case HandwritingRecognizer.RESULT_SMALL_KANA:
            case HandwritingRecognizer.RESULT_AMBIGUOUS_PAIR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Outcome of a grading call: code is one of the constants above, detail carries the percent
     * for RESULT_CANDIDATE or the recognised title for RESULT_OTHER_CHAR, and score is 1.0 unless
     * the three-argument constructor sets it.
     */
    public static class RecognizeResult {

        public int code;
        public String detail;
        public double score;

        public RecognizeResult(int code) {
            this.code = code;
            this.detail = "";
            this.score = 1.0;
        }

        RecognizeResult(int code, String detail) {
            this.code = code;
            this.detail = detail;
            this.score = 1.0;
        }

        RecognizeResult(int code, String detail, float score) {
            this.code = code;
            this.detail = detail;
            this.score = score;
        }

    }
}
