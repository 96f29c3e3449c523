/*
 * Mutable holder for how one message is displayed: label, subtitle, priority and a text color
 * stored as a packed ARGB int parsed from a hex string.
 */
package com.bradedex.xz_cidao.module.liveroom.model;

import android.graphics.Color;

public class TextStyle {
    /**
     * Both colors are #AARRGGBB strings whose BF alpha byte makes them partly transparent.
     */
    public static final String WHITE_COLOR = "#BFFFFFFF";
    public static final String ORANGE_COLOR = "#BFFF9E36";
    public static final String DEFAULT_TEXT_COLOR = WHITE_COLOR;
    public static final String DEFAULT_BG_COLOR = ORANGE_COLOR;
    private int priority;
    /**
     * Parsed up front, so a style never given a color still returns valid white.
     */
    private int textColor = Color.parseColor(DEFAULT_TEXT_COLOR);
    private String label;
    private String subtitle;

    public String getLabel() {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getPriority() {
        return priority;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * An unparseable string resets the color to default white rather than keeping any earlier
     * color.
     */
    public void setTextColor(String textColor) {
        try {
            this.textColor = Color.parseColor(textColor);
        } catch (IllegalArgumentException e) {
            // deal with exception caused by wrong input
            // which may fail to parse the hex color code
            e.printStackTrace();
            this.textColor = Color.parseColor(DEFAULT_TEXT_COLOR);
        }

    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
