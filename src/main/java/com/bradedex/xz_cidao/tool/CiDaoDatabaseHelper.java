package com.bradedex.xz_cidao.tool;

import android.preference.PreferenceManager;

import com.bradedex.xz_cidao.CiDaoApplication;

/**
 * The app keeps its local records (account, local quest server data, study settings) in the default
 * shared preferences. clear() wipes them, as after an account deletion.
 */
public class CiDaoDatabaseHelper {

    public static void clear() {
        PreferenceManager.getDefaultSharedPreferences(CiDaoApplication.getAppContext()).edit().clear().commit();
    }
}
