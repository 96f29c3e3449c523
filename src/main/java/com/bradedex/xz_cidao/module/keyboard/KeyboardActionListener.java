/*
 * Callback set for text output, a reset and a finish.
 */
package com.bradedex.xz_cidao.module.keyboard;

public interface KeyboardActionListener {
     void onText(String text);

     void onReset();

     void onFinish();
}
