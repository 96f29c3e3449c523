package com.bradedex.xz_cidao.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Has no behavior beyond AppCompatActivity.
 */
public class ActivityVideoOverview extends AppCompatActivity {
}
