package com.bradedex.xz_cidao.base;

import android.app.Activity;

import com.bradedex.xz_cidao.tool.AppUtils;

/**
 * Stand-in for the WeChat Pay client, which cannot be had here: every payment is answered as
 * cancelled (unpaid), as the real client reports a payment the user backed out of.
 */
public class EHolder {
    private static EHolder instance;

    public static EHolder getInstance() {
        if (instance == null) {
            instance = new EHolder();
        }
        return instance;
    }

    /**
     * Returns false: nothing is paid and nothing is served.
     */
    public boolean buyServe(int goodId, int userId, String purchaseClass, String price, Activity activity) {
        AppUtils.showLongToast("支付取消");
        return false;
    }
}
