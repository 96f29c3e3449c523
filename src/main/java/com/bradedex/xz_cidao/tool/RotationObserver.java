/*
 * Keeps an activity in landscape. The activity follows the sensor between the two landscape
 * directions only while the system auto-rotate setting is on. The rule is applied on construction
 * and again on each change of that setting after register(); unregister() stops the updates.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public class RotationObserver extends ContentObserver {
    private ContentResolver resolver;
    private Activity activity;

    public RotationObserver(Handler handler, Activity activity) {
        super(handler);
        this.activity = activity;
        resolver = activity.getContentResolver();
        applyAutoRotation(activity);
    }

    private void applyAutoRotation(Activity activity) {
        try {
            // A value of 1 means auto-rotate is on; a missing setting is printed and leaves the
            // orientation as it was.
            boolean autoRotateOn = (Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1);
            if (autoRotateOn) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void register() {
        // Passing false means changes are reported for this exact setting URI only, not for URIs
        // below it.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this);
    }

    public void unregister() {
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Runs on the Handler given to the constructor and re-reads the setting, so it needs no
        // change data.
        super.onChange(selfChange);
        applyAutoRotation(activity);
    }
}
