package com.bradedex.xz_cidao.module.JpKeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.keyboard.KeyboardCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 5.3: the handwriting keyboard of the spelling screens takes each kana the handwriting view
 * recognises (its HandwritingKeyboardListener.onResult), keeps only the one the answer expects next,
 * and submits on done. Job 5.7: a kana written on the pad goes through the recogniser (TFLite's
 * stand-in scores every label 0), whose top label is passed on as the written kana.
 */
@RunWith(RobolectricTestRunner.class)
public class JpHandwritingKeyboardViewTest {
    @Test
    public void writtenKanaThatMatchTheAnswerAreTypedAndSubmitted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JpHandwritingKeyboardView view = new JpHandwritingKeyboardView(activity);
        activity.setContentView(view);
        final String[] typed = new String[1];
        final String[] charKey = new String[1];
        view.setKeyboardViewListener(new KeyboardCallback() {
            public void onCharKey(String letter, String text) { charKey[0] = letter; }
            public void onWordKey(String word, String text) { }
            public void onSpecialKey(String action, String text) { typed[0] = text; }
        });
        view.setHandwritingKeyboardRightAnswer("きって？");
        // the stroke guide of the first kana comes from the kana table
        assertNotEquals(0, view.handwritingView.getKanaImageId());

        view.onResult("き");
        view.onResult("あ");            // not the next kana: wiped, nothing typed
        assertEquals("き", typed[0]);
        view.onResult("つ");            // the large form stands for the small っ
        view.onResult("て");
        assertEquals("きって", typed[0]);
        assertTrue(view.getRightAnswer());

        view.findViewById(R.id.deleteHandWritingButtonKeyboard).performClick();
        assertEquals("きっ", typed[0]);
        assertFalse(view.getRightAnswer());
        view.findViewById(R.id.keyboardHandwritingDone).performClick();
        assertEquals("submit_mode", charKey[0]);
    }

    /** Draws the given number of strokes on a handwriting pad, as a finger would. */
    public static void write(View pad, int strokes) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < strokes; i++) {
            float x = 20 + 15 * i;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
            for (int y = 30; y <= 90; y += 10) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x + y / 5f, y, 0));
            }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 18, 90, 0));
        }
    }

    @Test
    public void aKanaWrittenOnThePadIsRecognisedAndOneTheModelDoesNotKnowIsWiped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JpHandwritingKeyboardView view = new JpHandwritingKeyboardView(activity);
        activity.setContentView(view);
        final String[] typed = new String[1];
        view.setKeyboardViewListener(new KeyboardCallback() {
            public void onCharKey(String letter, String text) { }
            public void onWordKey(String word, String text) { }
            public void onSpecialKey(String action, String text) { typed[0] = text; }
        });
        view.setHandwritingKeyboardRightAnswer("きって");
        ShadowLooper.idleMainLooper();

        write(view.handwritingView, 3);
        assertEquals(null, typed[0]);     // き has four strokes: nothing is recognised yet
        write(view.handwritingView, 1);
        // every score is 0, so the top label is the list's first kana (あ), not the expected き:
        // the pad is wiped for another try and nothing is typed
        assertEquals("", typed[0]);
        assertEquals(0, view.handwritingView.getStrokeCount());
        assertEquals(0, view.handwritingView.getHandWriteCount());
    }
}
