package com.bradedex.xz_cidao.module.expandtabview.filter.model;

import java.util.List;

/**
 * A first-level filter entry and its second-level choices.
 */
public class FilterItem {
    public String name;
    public List<String> items;
}
