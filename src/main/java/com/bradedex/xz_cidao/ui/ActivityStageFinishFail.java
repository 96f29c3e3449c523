package com.bradedex.xz_cidao.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stage-failure screen. It adds nothing to AppCompatActivity.
 */
public class ActivityStageFinishFail extends AppCompatActivity {
}
