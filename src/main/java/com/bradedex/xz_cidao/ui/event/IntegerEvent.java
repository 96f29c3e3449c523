package com.bradedex.xz_cidao.ui.event;

/**
 * A lesson index, handled as ItemIndex: the stage screen starts that lesson's challenge.
 */
public class IntegerEvent extends ItemIndex {
    public IntegerEvent(int index) { super(index); }
}
