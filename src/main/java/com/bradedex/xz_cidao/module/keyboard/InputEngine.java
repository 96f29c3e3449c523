package com.bradedex.xz_cidao.module.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Romaji and kana converter of the romaji keyboard. convert turns one romaji syllable (1 to 3
 * letters, a doubled consonant gives small tsu plus the pending letter) into katakana,
 * convertInverted into hiragana; inverted swaps the two. convertText spells kana text in the
 * romaji the keyboard takes, so that typed text and answer can be compared.
 */
public class InputEngine {
    private static final String[] TABLE = {
            "a", "あ", "i", "い", "u", "う", "e", "え", "o", "お",
            "ka", "か", "ki", "き", "ku", "く", "ke", "け", "ko", "こ",
            "sa", "さ", "shi", "し", "si", "し", "su", "す", "se", "せ", "so", "そ",
            "ta", "た", "chi", "ち", "ti", "ち", "tsu", "つ", "tu", "つ", "te", "て", "to", "と",
            "na", "な", "ni", "に", "nu", "ぬ", "ne", "ね", "no", "の",
            "ha", "は", "hi", "ひ", "fu", "ふ", "hu", "ふ", "he", "へ", "ho", "ほ",
            "ma", "ま", "mi", "み", "mu", "む", "me", "め", "mo", "も",
            "ya", "や", "yu", "ゆ", "yo", "よ",
            "ra", "ら", "ri", "り", "ru", "る", "re", "れ", "ro", "ろ",
            "wa", "わ", "wo", "を", "nn", "ん",
            "ga", "が", "gi", "ぎ", "gu", "ぐ", "ge", "げ", "go", "ご",
            "za", "ざ", "ji", "じ", "zi", "じ", "zu", "ず", "ze", "ぜ", "zo", "ぞ",
            "da", "だ", "di", "ぢ", "du", "づ", "de", "で", "do", "ど",
            "ba", "ば", "bi", "び", "bu", "ぶ", "be", "べ", "bo", "ぼ",
            "pa", "ぱ", "pi", "ぴ", "pu", "ぷ", "pe", "ぺ", "po", "ぽ",
            "kya", "きゃ", "kyu", "きゅ", "kyo", "きょ", "gya", "ぎゃ", "gyu", "ぎゅ", "gyo", "ぎょ",
            "sha", "しゃ", "shu", "しゅ", "sho", "しょ", "sya", "しゃ", "syu", "しゅ", "syo", "しょ",
            "ja", "じゃ", "ju", "じゅ", "jo", "じょ", "jya", "じゃ", "jyu", "じゅ", "jyo", "じょ",
            "cha", "ちゃ", "chu", "ちゅ", "cho", "ちょ", "tya", "ちゃ", "tyu", "ちゅ", "tyo", "ちょ",
            "nya", "にゃ", "nyu", "にゅ", "nyo", "にょ", "hya", "ひゃ", "hyu", "ひゅ", "hyo", "ひょ",
            "bya", "びゃ", "byu", "びゅ", "byo", "びょ", "pya", "ぴゃ", "pyu", "ぴゅ", "pyo", "ぴょ",
            "mya", "みゃ", "myu", "みゅ", "myo", "みょ", "rya", "りゃ", "ryu", "りゅ", "ryo", "りょ",
            "she", "しぇ", "che", "ちぇ", "je", "じぇ", "fa", "ふぁ", "fi", "ふぃ", "fe", "ふぇ", "fo", "ふぉ",
            "thi", "てぃ", "dhi", "でぃ", "vu", "ゔ",
            "xa", "ぁ", "xi", "ぃ", "xu", "ぅ", "xe", "ぇ", "xo", "ぉ",
            "la", "ぁ", "li", "ぃ", "lu", "ぅ", "le", "ぇ", "lo", "ぉ",
            "xya", "ゃ", "xyu", "ゅ", "xyo", "ょ", "lya", "ゃ", "lyu", "ゅ", "lyo", "ょ",
            "xtu", "っ", "ltu", "っ", "xwa", "ゎ", "lwa", "ゎ",
    };
    private static final Map<String, String> TO_KANA = new HashMap<>();
    private static final Map<String, String> TO_ROMAJI = new HashMap<>();

    static {
        for (int i = 0; i < TABLE.length; i += 2) {
            TO_KANA.put(TABLE[i], TABLE[i + 1]);
            // The first spelling listed for a kana is the one convertText gives.
            if (!TO_ROMAJI.containsKey(TABLE[i + 1])) {
                TO_ROMAJI.put(TABLE[i + 1], TABLE[i]);
            }
        }
    }

    private final boolean inverted;

    public InputEngine(boolean inverted) {
        this.inverted = inverted;
    }

    /** Katakana of a romaji syllable, or null when it is none. */
    public String convert(String romaji) {
        String kana = toHiragana(romaji);
        return inverted ? kana : toKatakana(kana);
    }

    /** Hiragana of a romaji syllable, or null when it is none. */
    public String convertInverted(String romaji) {
        String kana = toHiragana(romaji);
        return inverted ? toKatakana(kana) : kana;
    }

    /** Kana are spelt in romaji; small tsu doubles the next consonant, anything else stays. */
    public String convertText(String text) {
        if (text == null) {
            return "";
        }
        String hira = toHiraganaText(text);
        StringBuilder sb = new StringBuilder();
        boolean smallTsu = false;
        for (int i = 0; i < hira.length(); i++) {
            char c = hira.charAt(i);
            if (c == 'っ') {
                if (smallTsu) {
                    sb.append("xtu");
                }
                smallTsu = true;
                continue;
            }
            String piece = null;
            if (i + 1 < hira.length()) {
                piece = TO_ROMAJI.get(hira.substring(i, i + 2));
                if (piece != null) {
                    i++;
                }
            }
            if (piece == null) {
                piece = TO_ROMAJI.get(String.valueOf(c));
            }
            if (piece == null) {
                piece = String.valueOf(c);
            }
            if (smallTsu) {
                char first = piece.charAt(0);
                sb.append(first >= 'a' && first <= 'z' && "aiueon".indexOf(first) < 0 ? String.valueOf(first) : "xtu");
                smallTsu = false;
            }
            sb.append(piece);
        }
        if (smallTsu) {
            sb.append("xtu");
        }
        return sb.toString();
    }

    /** Whether c is hiragana. */
    public boolean isKana(char c) {
        return c >= '\u3041' && c <= '\u3096';
    }

    /** Whether c is a romaji letter still waiting to be converted; withUpperCase also takes A-Z. */
    public boolean isSpecialChar(char c, boolean withUpperCase) {
        return (c >= 'a' && c <= 'z') || (withUpperCase && c >= 'A' && c <= 'Z');
    }

    /** Whether text is made only of romaji letters. */
    public boolean isSpecialText(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isSpecialChar(text.charAt(i), false)) {
                return false;
            }
        }
        return true;
    }

    private String toHiragana(String romaji) {
        if (romaji == null || romaji.isEmpty()) {
            return null;
        }
        String kana = TO_KANA.get(romaji);
        if (kana != null) {
            return kana;
        }
        // A doubled consonant other than n gives small tsu and keeps the second letter pending.
        if (romaji.length() == 2 && romaji.charAt(0) == romaji.charAt(1)
                && isSpecialChar(romaji.charAt(0), false) && "aiueon".indexOf(romaji.charAt(0)) < 0) {
            return "っ" + romaji.charAt(1);
        }
        return null;
    }

    private static String toKatakana(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c >= '\u3041' && c <= '\u3096') {
                sb.setCharAt(i, (char) (c + 0x60));
            }
        }
        return sb.toString();
    }

    private static String toHiraganaText(String text) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c >= '\u30a1' && c <= '\u30f6') {
                sb.setCharAt(i, (char) (c - 0x60));
            }
        }
        return sb.toString();
    }
}
