/*
 * Gives a row index its own int-wrapping type; the value is final and unvalidated.
 */
package com.bradedex.xz_cidao.ui.event;

public class RowIndex {
    public final int index;
    public RowIndex(int index) { this.index = index; }
}
