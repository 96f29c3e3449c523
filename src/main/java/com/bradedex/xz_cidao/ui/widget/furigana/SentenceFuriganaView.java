/*
 * Measures and draws exactly like FuriganaView, and both constructors only pass their arguments to
 * the superclass.
 */
package com.bradedex.xz_cidao.ui.widget.furigana;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A FuriganaView for example sentences.
 */
public class SentenceFuriganaView extends FuriganaView {

    public SentenceFuriganaView(Context context) {
        super(context);
    }

    public SentenceFuriganaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
