package com.bradedex.xz_cidao.module.JpKeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.keyboard.KeyboardCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5.3: the handwriting keyboard of the spelling screens takes each kana the handwriting view
 * recognises (its HandwritingKeyboardListener.onResult), keeps only the one the answer expects next,
 * and submits on done. The recognition itself needs the missing TFLite model (job 5.7).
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
}
