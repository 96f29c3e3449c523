/*
 * Checks the romaji helper singleton: key sequences turn into hiragana or katakana, kana turn back
 * into romaji spelt as typed, and pending letters and hiragana are detected.
 */
package com.bradedex.xz_cidao.module.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The romaji rules the romaji keyboard (job 5.1) types and hints with. */
public class KeyboardHelperTest {
    private final KeyboardHelper helper = KeyboardHelper.getInstance();

    @Test
    public void romajiBecomesKanaOfTheAnswersScript() {
        // The boolean picks the script: true gives hiragana, false katakana, for the same "sha".
        assertEquals("しゃ", helper.convertKey("sha", null, null, true));
        assertEquals("シャ", helper.convertKey("sha", null, null, false));
        // A doubled consonant becomes a small っ, and the second "k" stays pending for the next
        // vowel.
        assertEquals("っk", helper.convertKey("kk", null, null, true));
        assertEquals("ん", helper.convertKey("nn", null, null, true));
        // not a syllable: the letters stay pending
        assertEquals("kq", helper.convertKey("kq", null, null, true));
    }

    @Test
    public void kanaAreSpeltAsTheyAreTyped() {
        // Spelling back mirrors typing: っ doubles the next consonant ("kk"), ん is "nn", ー and an
        // unconverted letter are copied through.
        assertEquals("gakkou", helper.convertText("がっこう"));
        assertEquals("kannji", helper.convertText("カンジ"));
        assertEquals("kyouー", helper.convertText("きょうー"));
        assertEquals("gak", helper.convertText("がk"));
    }

    @Test
    public void pendingLettersAndHiraganaAreTold() {
        assertTrue(helper.isSpecialText("k"));
        assertFalse(helper.isSpecialText("ー"));
        assertTrue(helper.isKanaStart("か"));
        assertFalse(helper.isKanaStart("カ"));
    }
}
