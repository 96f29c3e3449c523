package com.bradedex.xz_cidao.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradedex.xz_cidao.CiDaoApplication;

/**
 * App-wide state the home cards read. The new-user video guide streams from the server, so it is
 * available while the device is online.
 */
public class AppState {
    private static AppState instance;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public boolean isUserGuideAvailable() {
        ConnectivityManager cm = (ConnectivityManager) CiDaoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
