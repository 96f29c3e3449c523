package com.bradedex.xz_cidao.ui.widget.furigana;

/**
 * One ruby group of furigana markup "{base;ruby}": the written text and its reading.
 */
public class FuriganaSegment {
    public final String base;
    public final String ruby;

    public FuriganaSegment(String base, String ruby) {
        this.base = base;
        this.ruby = ruby;
    }
}
