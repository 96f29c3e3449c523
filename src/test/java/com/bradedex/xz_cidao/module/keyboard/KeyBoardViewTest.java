/*
 * Robolectric test driving the romaji keyboard view by key releases against a hiragana answer,
 * checking the text passed to the listener's special-key callback, the hint's remaining letters,
 * and that the back key drops a pending letter.
 */
package com.bradedex.xz_cidao.module.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5.1 (pending: KeyBoardView needs ui.ActivityDirectVideoFullscreen): romaji keys type kana. */
@RunWith(RobolectricTestRunner.class)
public class KeyBoardViewTest {
    @Test
    public void romajiKeysTypeKanaAndShrinkTheHint() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyBoardView view = new KeyBoardView(activity);
        // A one-element array so the anonymous listener can store the latest text for the
        // assertions after the key loop.
        final String[] last = new String[1];
        view.setKeyboardViewListener(new KeyboardCallback() {
            public void onCharKey(String letter, String text) { }
            public void onWordKey(String word, String text) { }
            public void onSpecialKey(String action, String text) { last[0] = text; }
        });
        view.setRightAnswer("ねこ");
        for (String k : new String[]{"n", "e", "k"}) {
            view.onRelease(k);
        }
        // "ne" has become ね while "k" waits for a vowel, so the pending letter is kept as typed.
        assertEquals("ねk", last[0]);
        // Of "neko", the letters "nek" are typed, so the hint shows only the remaining "o".
        assertEquals("o", ((TextView) view.findViewById(R.id.inputHintTextTextView)).getText().toString());
        view.onClick2("", "back");
        // Back removes the pending "k" and leaves the converted ね.
        assertEquals("ね", ((TextView) view.findViewById(R.id.inputTextTextView)).getText().toString());
    }
}
