package com.bradedex.xz_cidao.module.expandtabview.filter.listener;

/**
 * Told when a filter choice is made; closeCurrent asks to close the open panel.
 */
public interface FilterResultListener {
    void onFilterDone(int position, String title, String value, boolean closeCurrent);
}
