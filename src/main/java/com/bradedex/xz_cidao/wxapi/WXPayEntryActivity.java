package com.bradedex.xz_cidao.wxapi;

import android.app.Activity;

/**
 * Empty activity with no behaviour beyond what Activity provides.
 */
public class WXPayEntryActivity extends Activity {
}
