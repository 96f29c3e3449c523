package com.bradedex.xz_cidao.tool.support;

import android.content.Context;

/** Holds the application context handed in by AppContextHelperHolder. */
public class AppContextHelper {
    private Context context;

    public void init(Context context) {
        this.context = context;
    }
}
