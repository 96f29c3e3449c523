package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Weibo, WeChat and QQ sign-in SDKs, which are not rebuilt here. A real SDK hands
 * back the user's id and nickname on the platform once the user approves in the platform's app;
 * this one approves at once and hands back an id kept for this install and a plain nickname.
 */
public class SocialSignIn {
    private static final String[] NICKNAMES = {"", "微博用户", "微信用户", "QQ用户"};

    /** Returns {platform user id, nickname} for login type 1 (Weibo), 2 (WeChat) or 3 (QQ). */
    public static String[] signIn(Context context, int loginType) {
        SharedPreferences prefs = context.getSharedPreferences("social_sign_in", Context.MODE_PRIVATE);
        String key = "openid_" + loginType;
        String openId = prefs.getString(key, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(key, openId).apply();
        }
        return new String[]{openId, NICKNAMES[loginType]};
    }
}
