package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.tool.AppUtils;

/**
 * Ends a payment flow that the user left before paying (the pay dialog's cancel button).
 */
public class PayFlowManager {
    private static PayFlowManager instance;

    public static PayFlowManager getInstance() {
        if (instance == null) {
            instance = new PayFlowManager();
        }
        return instance;
    }

    public void onPayCancelled() {
        AppUtils.showLongToast("支付取消");
    }
}
