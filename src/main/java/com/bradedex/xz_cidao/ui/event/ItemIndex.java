/*
 * Holds one int item index in a distinct type; stored unchecked, never changed.
 */
package com.bradedex.xz_cidao.ui.event;

public class ItemIndex {
    public final int index;
    public ItemIndex(int index) { this.index = index; }
}
