/*
 * Abstract base on AppCompatActivity that adds no members of its own.
 */
package com.bradedex.zzhanzi.presentation.misc.base;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
