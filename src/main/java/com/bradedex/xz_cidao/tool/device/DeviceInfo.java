package com.bradedex.xz_cidao.tool.device;

import android.os.Build;

/**
 * Device facts for the feedback report.
 */
public class DeviceInfo {

    /**
     * The maker and the system build (ROM) name, e.g. "Xiaomi QKQ1.190828.002".
     */
    public static String getRomInfo() {
        return Build.MANUFACTURER + " " + Build.DISPLAY;
    }
}
