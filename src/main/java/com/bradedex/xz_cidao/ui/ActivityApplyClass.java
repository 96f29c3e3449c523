package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * Applying for a class batch: the batch's questionnaire web page (VAL_CLASS_QUESTIONNAIRE_URL),
 * titled with the batch name (VAL_CLASS_BATCH_NICKNAME).
 */
public class ActivityApplyClass extends ActivityWebPage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", intent.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL"));
        String batch = intent.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME");
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", batch == null ? "报名" : batch + "报名");
        super.onCreate(savedInstanceState);
    }
}
