/*
 * Callbacks that KeyboardButton raises for click, long press, press with screen coordinates, and
 * release.
 */
package com.bradedex.xz_cidao.module.keyboard;

//键盘点击接口
public interface KeyTouchListener {

    void onClick2(String text, String action);//点击事件

    void onLongPress(String action);//长按事件

    void onPress(String text, int x, int y);//按下按钮事件

    void onRelease(String text);//抬起按钮事件
}
