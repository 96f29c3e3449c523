/*
 * Wraps one slot index int in a separate type; final and stored exactly as passed.
 */
package com.bradedex.xz_cidao.ui.event;

public class SlotIndex {
    public final int index;
    public SlotIndex(int index) { this.index = index; }
}
