package com.bradedex.xz_cidao.module.expandtabview.filter.model;

/**
 * The choice made last in a filter panel, read by whoever handles its result.
 */
public class FilterStateHolder {

    private static final FilterStateHolder instance = new FilterStateHolder();

    public String label = "";
    public String value = "";
    public String summary = "";
    public int mode;

    public static FilterStateHolder getInstance() {
        return instance;
    }
}
