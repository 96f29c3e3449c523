package com.bradedex.xz_cidao.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Declares no members; it runs as a plain AppCompatActivity with no layout set.
 */
public class ActivityFiftyYin extends AppCompatActivity {
}
