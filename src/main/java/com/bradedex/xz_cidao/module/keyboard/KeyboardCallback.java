/*
 * Callback set that reports a character, word or special key together with the current text.
 */
package com.bradedex.xz_cidao.module.keyboard;

//键盘回调接口
public interface KeyboardCallback {
    void onCharKey(String letter, String currentText);

    void onWordKey(String word, String currentText);

    void onSpecialKey(String action, String currentText);
}
