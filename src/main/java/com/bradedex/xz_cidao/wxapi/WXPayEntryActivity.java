package com.bradedex.xz_cidao.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.bradedex.xz_cidao.base.WxPayManager;

/**
 * Receives a WeChat payment's answer (error code 0 paid, -2 cancelled) and hands it to
 * WxPayManager, then closes.
 */
public class WXPayEntryActivity extends Activity {
    public static final String EXTRA_ERR_CODE = "com.bradedex.xz_cidao.VAL_WX_PAY_ERR_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxPayManager.getInstance().onPayResult(getIntent().getIntExtra(EXTRA_ERR_CODE, WxPayManager.ERR_USER_CANCEL));
        finish();
    }
}
