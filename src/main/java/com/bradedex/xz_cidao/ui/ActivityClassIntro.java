package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * A class introduction page: the web page at VAL_MSG_DETAIL. Leaving it answers result code 6
 * with the small card extras, as ActivityWebPage does.
 */
public class ActivityClassIntro extends ActivityWebPage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", intent.getStringExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL"));
        if (!intent.hasExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "班级介绍");
        }
        super.onCreate(savedInstanceState);
    }
}
