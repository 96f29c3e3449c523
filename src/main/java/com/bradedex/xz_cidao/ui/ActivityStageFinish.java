package com.bradedex.xz_cidao.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stage-finish screen. It adds nothing to AppCompatActivity.
 */
public class ActivityStageFinish extends AppCompatActivity {
}
