/*
 * Process-wide helper, built lazily through getInstance, that wraps one InputEngine and forwards
 * key conversion and character checks to it, adding fallback and replacement rules in convertKey.
 */
package com.bradedex.xz_cidao.module.keyboard;

//键盘辅助类
public class KeyboardHelper {
    private InputEngine engine;
    private static KeyboardHelper instance;

    private KeyboardHelper() {
        engine = new InputEngine(false);
    }

    public static KeyboardHelper getInstance() {
        if (instance == null) {
            synchronized (KeyboardHelper.class) {
                if (instance == null) {
                    instance = new KeyboardHelper();

                }
            }
        }
        return instance;
    }

    private int countOf(String text) {
        return 0;

    }

    public static String toHexCode(char c) {
        String c_toHex = Integer.toHexString(c);
        // Pads short codes with two zeros, so 'A' is 0x41 and gives 41 and then 0041; codes of
        // three or more hex digits are returned unpadded.
        if (c_toHex.length() <= 2) {
            c_toHex = "00" + c_toHex;

        }


        return c_toHex;
    }

    private boolean checkChar(char c) {
        toHexCode(c);

        return false;
    }

    public String convertKey(String action, String originT, String replaceT, boolean isInvert) {
        String text = "";
        if (isInvert) {
            text = engine.convertInverted(action);
        } else {
            text = engine.convert(action);
        }
        // A null or empty conversion falls back to action itself; a result equal to originT is
        // swapped for replaceT, and any other result is returned as is.
        if (text != null && !text.isEmpty()) {
            if (text.equals(originT)) {
                text = replaceT;
            }
        } else {
            text = action;
        }

        return text;
    }

    public String convertText(String text) {
        return engine.convertText(text);
    }

    public boolean isKanaStart(String kana) {

        // Only the first character is checked, so kana must be non-empty, and the ー branch returns
        // false like any other non-kana start.
        if (engine.isKana(kana.charAt(0))) {
            return true;
        } else if (kana.charAt(0) == 'ー') {
            return false;

        }
        return false;
    }

    public boolean isSpecialText(String specialText) {
        if (engine.isSpecialText(specialText)) {
            return true;
        }
        return false;
    }

    public boolean isSpecialChar(char specialText) {
        if (engine.isSpecialChar(specialText, false)) {
            return true;
        }
        return false;
    }
}
