package com.bradedex.xz_cidao.tool;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

/**
 * Marks where a typed answer differs from the right one: each typed character that does not match
 * the character at the same place of the answer gets the chosen attribute.
 */
public class StringCompareTool {

    public enum AttributeType { STRIKE_THROUGH }

    private static StringCompareTool instance;

    public static StringCompareTool getInstance() {
        if (instance == null) instance = new StringCompareTool();
        return instance;
    }

    /**
     * With removeLastChar the last typed character, still being typed, is left unmarked.
     */
    public SpannableStringBuilder compare(String answer, String input, AttributeType type, boolean removeLastChar) {
        SpannableStringBuilder builder = new SpannableStringBuilder(input == null ? "" : input);
        int end = builder.length() - (removeLastChar && builder.length() > 0 ? 1 : 0);
        for (int i = 0; i < end; i++) {
            if (answer != null && i < answer.length() && answer.charAt(i) == builder.charAt(i)) continue;
            if (type == AttributeType.STRIKE_THROUGH)
                builder.setSpan(new StrikethroughSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.RED), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
