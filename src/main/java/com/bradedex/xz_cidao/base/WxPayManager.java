package com.bradedex.xz_cidao.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.wxapi.WXPayEntryActivity;

import de.greenrobot.event.EventBus;

/**
 * Stand-in for WeChat Pay, which cannot be had here. Each order is checked as the app checks it,
 * then "paid" through WXPayEntryActivity the way the WeChat client reports back; the answer is
 * always cancelled (unpaid), so nothing is served. Only a test's own call may set another answer.
 */
public class WxPayManager {
    public static final int ERR_OK = 0;
    public static final int ERR_USER_CANCEL = -2;

    private static WxPayManager instance;
    private static int answer = ERR_USER_CANCEL;

    private Runnable pendingSuccess;

    public static WxPayManager getInstance() {
        if (instance == null) {
            instance = new WxPayManager();
        }
        return instance;
    }

    /** For tests only: the answer the stand-in gives to the next payments. */
    public static void setAnswerForTest(int errCode) {
        answer = errCode;
    }

    /** A video package or good (LessonGoodManager, ActivityVideoPackage). */
    public boolean pay(final int goodId, int userId, String goodName, String price, Activity activity) {
        return request(goodName, price, activity, new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new UiStateHolders.PaySuccessEvent(goodId, ""));
                EventBus.getDefault().post(new UiStateHolders.GoodStateChangedEvent(goodId));
                EventBus.getDefault().post(new UiStateHolders.GoodPurchasedEvent(goodId));
            }
        });
    }

    /** A seat in a class (ActivityLesson, ActivityVideoPackage). */
    public boolean pay(final String classKey, String goodName, String openDate, final int goodId, int userId, String price, Activity activity) {
        if (TextUtils.isEmpty(classKey) || TextUtils.isEmpty(openDate)) {
            AppUtils.showLongToast("班级信息错误");
            return false;
        }
        return request(goodName, price, activity, new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new UiStateHolders.PaySuccessEvent(goodId, classKey));
                EventBus.getDefault().post(new UiStateHolders.GoodStateChangedEvent(goodId));
                EventBus.getDefault().post(new UiStateHolders.GoodPurchasedEvent(goodId));
            }
        });
    }

    /** A pack of coins; type 4 or 5 names the screen that waits for them. */
    public boolean pay(final int amount, int userId, String goodName, String price, final int type, Activity activity) {
        return request(goodName, price, activity, new Runnable() {
            @Override
            public void run() {
                if (type == 4) {
                    EventBus.getDefault().post(new UiStateHolders.IdValueE(amount));
                } else if (type == 5) {
                    EventBus.getDefault().post(new UiStateHolders.IdValueF(amount));
                }
            }
        });
    }

    private boolean request(String goodName, String price, Activity activity, Runnable onSuccess) {
        if (TextUtils.isEmpty(goodName) || goodName.contains(" ")) {
            AppUtils.showLongToast("商品名错误");
            return false;
        }
        try {
            if (Double.parseDouble(price) <= 0) {
                AppUtils.showLongToast("价格错误，无法购买");
                return false;
            }
        } catch (NumberFormatException | NullPointerException e) {
            AppUtils.showLongToast("价格错误，无法购买");
            return false;
        }
        pendingSuccess = onSuccess;
        Intent intent = new Intent(activity, WXPayEntryActivity.class);
        intent.putExtra(WXPayEntryActivity.EXTRA_ERR_CODE, answer);
        activity.startActivity(intent);
        return true;
    }

    /** The payment's answer, as WXPayEntryActivity receives it. */
    public void onPayResult(int errCode) {
        Runnable onSuccess = pendingSuccess;
        pendingSuccess = null;
        if (errCode == ERR_OK) {
            AppUtils.showLongToast("支付成功");
            if (onSuccess != null) {
                onSuccess.run();
            }
        } else if (errCode == ERR_USER_CANCEL) {
            PayFlowManager.getInstance().onPayCancelled();
        } else {
            AppUtils.showLongToast("支付失败");
        }
    }
}
