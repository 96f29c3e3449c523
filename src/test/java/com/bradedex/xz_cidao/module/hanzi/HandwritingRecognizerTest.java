/*
 * Checks the rules that turn ranked classifier predictions into accepted or rejected results.
 * evaluate compares against an expected hanzi, evaluateKana against an expected kana, and judgeSha
 * gives a separate top-three check. isAccepted then divides the result codes into those that let
 * the writing pass and those that reject it. The ranked helper builds prediction lists by hand, so
 * every confidence shown is exactly what the recogniser sees.
 */
package com.bradedex.xz_cidao.module.hanzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.xz_cidao.module.hanzi.classifier.Classifier;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the recogniser's callers rest on: how ranked predictions become accepted or rejected results. */
@RunWith(RobolectricTestRunner.class)
public class HandwritingRecognizerTest {
    /**
     * The recogniser is built on the Robolectric application context, and only its judging methods
     * are called here.
     */
    private final HandwritingRecognizer recognizer = new HandwritingRecognizer(RuntimeEnvironment.getApplication());

    /** Ranked predictions from title/confidence pairs. */
    private static List<Classifier.Recognition> ranked(Object... pairs) {
        List<Classifier.Recognition> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Each pair becomes a Recognition whose id is the pair's index as text and whose last
            // argument is null. The values must be String and Float, or the casts throw.
            list.add(new Classifier.Recognition("" + i / 2, (String) pairs[i], (Float) pairs[i + 1], null));
        }
        return list;
    }

    /**
     * Judges the given predictions against the expected hanzi 中.
     */
    private HandwritingRecognizer.RecognizeResult checkHanzi(Object... pairs) {
        return recognizer.evaluate("中", ranked(pairs));
    }

    @Test
    public void aHanziIsAcceptedOnlyWhenConfidentOrInACloseTopPair() {
        // The expected hanzi is on top at 0.9, which gives the exact result.
        assertEquals(HandwritingRecognizer.RESULT_EXACT, checkHanzi("中", 0.9f, "口", 0.05f).code);
        // The expected hanzi is second at 0.45 against a top of 0.55, a close pair, and is
        // accepted as ambiguous.
        assertEquals(HandwritingRecognizer.RESULT_AMBIGUOUS_PAIR, checkHanzi("口", 0.55f, "中", 0.45f).code);
        // below LOW_CONFIDENCE even the expected hanzi is rejected as too sloppy
        assertEquals(HandwritingRecognizer.RESULT_LOW_CONFIDENCE, checkHanzi("中", 0.25f, "口", 0.2f).code);
        HandwritingRecognizer.RecognizeResult candidate = checkHanzi("中", 0.678f, "口", 0.1f);
        assertEquals(HandwritingRecognizer.RESULT_CANDIDATE, candidate.code);
        // The expected hanzi is on top at 0.678, which is neither low nor confident enough to be
        // exact. It becomes a candidate whose detail is the confidence in percent with the
        // fraction dropped: 67.
        assertEquals("67", candidate.detail);
        HandwritingRecognizer.RecognizeResult other = checkHanzi("口", 0.8f, "中", 0.1f);
        assertEquals(HandwritingRecognizer.RESULT_OTHER_CHAR, other.code);
        // Another character on top at 0.8 is reported as that character, and its title is the
        // detail.
        assertEquals("口", other.detail);
        // The expected hanzi is not among the predictions and the top one is not confident enough
        // for the other-character case, so the result is no match.
        assertEquals(HandwritingRecognizer.RESULT_NO_MATCH, checkHanzi("口", 0.5f, "日", 0.2f).code);
        // Fewer than two predictions, including a null list, give too-few before any other rule is
        // tried.
        assertEquals(HandwritingRecognizer.RESULT_TOO_FEW, checkHanzi("中", 0.99f).code);
        assertEquals(HandwritingRecognizer.RESULT_TOO_FEW, recognizer.evaluate("中", null).code);

        // These five codes are accepted.
        for (int code : new int[]{HandwritingRecognizer.RESULT_EXACT, HandwritingRecognizer.RESULT_AMBIGUOUS_PAIR,
                HandwritingRecognizer.RESULT_SIMILAR, HandwritingRecognizer.RESULT_SMALL_KANA, HandwritingRecognizer.CODE_SHA_MATCH}) {
            assertTrue(recognizer.isAccepted(code));
        }
        // These six codes are rejected; together with the five above they cover all the codes the
        // tests use.
        for (int code : new int[]{HandwritingRecognizer.RESULT_CANDIDATE, HandwritingRecognizer.RESULT_OTHER_CHAR,
                HandwritingRecognizer.RESULT_KANA_SHIFT, HandwritingRecognizer.RESULT_NO_MATCH,
                HandwritingRecognizer.RESULT_TOO_FEW, HandwritingRecognizer.RESULT_LOW_CONFIDENCE}) {
            assertFalse(recognizer.isAccepted(code));
        }
    }

    @Test
    public void aKanaAcceptsLookAlikesAndTellsASmallKanaFromAShiftedOne() {
        // ラ is taken as a look-alike of う when it is on top at 0.65 but not at 0.55, so the
        // look-alike rule has a confidence threshold between the two.
        assertEquals(HandwritingRecognizer.RESULT_SIMILAR, recognizer.evaluateKana("う", ranked("ラ", 0.65f, "う", 0.3f)).code);
        assertEquals(HandwritingRecognizer.RESULT_NO_MATCH, recognizer.evaluateKana("う", ranked("ラ", 0.55f, "う", 0.3f)).code);
        // A top title that is the expected kana with an x in front counts as its small form and is
        // accepted for きゃ.
        assertEquals(HandwritingRecognizer.RESULT_SMALL_KANA, recognizer.evaluateKana("きゃ", ranked("xきゃ", 0.8f, "き", 0.1f)).code);
        // For plain か, an x-form on top at 0.8 is a shift to the other size and is rejected. At
        // 0.5, with か close behind at 0.4, it is accepted as small kana.
        assertEquals(HandwritingRecognizer.RESULT_KANA_SHIFT, recognizer.evaluateKana("か", ranked("xか", 0.8f, "か", 0.1f)).code);
        assertEquals(HandwritingRecognizer.RESULT_SMALL_KANA, recognizer.evaluateKana("か", ranked("xか", 0.5f, "か", 0.4f)).code);
        // the kana rules have no low-confidence step: a weak expected kana is a rejected candidate
        assertEquals(HandwritingRecognizer.RESULT_CANDIDATE, recognizer.evaluateKana("か", ranked("か", 0.2f, "が", 0.1f)).code);
    }

    @Test
    public void theShaJudgementAcceptsTheExpectedHanziAmongTheTopThree() {
        // The expected hanzi third in the list is a match, while fourth is no match, so only the
        // top three count.
        assertEquals(HandwritingRecognizer.CODE_SHA_MATCH, recognizer.judgeSha("中", ranked("口", 0.5f, "日", 0.3f, "中", 0.1f)).code);
        assertEquals(HandwritingRecognizer.RESULT_NO_MATCH, recognizer.judgeSha("中", ranked("口", 0.5f, "日", 0.3f, "田", 0.1f, "中", 0.05f)).code);
        // For 沙 the test expects a match even though it is absent from the predictions.
        assertEquals(HandwritingRecognizer.CODE_SHA_MATCH, recognizer.judgeSha("沙", ranked("色", 0.2f, "日", 0.1f)).code);
    }
}
