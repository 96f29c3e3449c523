package com.bradedex.xz_cidao.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

/**
 * Hands a message code to the main thread. Code 6 (goods served after a payment) tells the
 * screens to refresh their purchase state.
 */
public class MessageHolder {
    public static final int MSG_GOODS_SERVED = 6;
    private static MessageHolder instance;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GOODS_SERVED) {
                EventBus.getDefault().post(new UiStateHolders.PurchaseRefresh());
            }
        }
    };

    public static MessageHolder getInstance() {
        if (instance == null) {
            instance = new MessageHolder();
        }
        return instance;
    }

    public void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }
}
