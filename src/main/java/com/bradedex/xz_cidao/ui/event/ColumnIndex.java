/*
 * Wraps a single int column index in its own type, fixed once set.
 */
package com.bradedex.xz_cidao.ui.event;

public class ColumnIndex {
    public final int index;
    public ColumnIndex(int index) { this.index = index; }
}
