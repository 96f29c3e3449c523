/*
 * Loads two native libraries when the class is first loaded and installs MultiDex before the
 * application is created. In onCreate it records the application context, starts the stat
 * tracker's channel, Fresco and FileDownloader, prepares storage and the native log path, records
 * open events, and starts networking. Static fields keep the application context and the current
 * Activity so code without a Context can reach them. The context is stored before any service
 * starts, because holders such as AppContextHelperHolder read getAppContext when first used.
 */
package com.bradedex.xz_cidao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;

import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

public class CiDaoApplication extends Application {
    private static Context appContext;
    private static Activity currentActivity;


    static {
        // Loading in the static initializer makes the native code available before any instance
        // method runs; if a library is missing, an UnsatisfiedLinkError is thrown when the class
        // loads.
        System.loadLibrary("BradeDexMobile");
        System.loadLibrary("StrokeBitmapUtil");
    }

    private void preloadAsyncTask(){
//Asynctask的类要在主线程中加载
        final Looper looper= Looper.getMainLooper();
        final Handler handler=new Handler(looper);
        handler.post(new Runnable(){
            @Override
            public void run() {
                try {
                    // Class.forName runs the class's static initialization, and the posted
                    // Runnable makes it happen on the main looper's thread whichever thread calls
                    // this method.
                    Class.forName("android.os.AsyncTask");

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static Context getAppContext(){
        return appContext;
    }

    public static Activity getCurrentActivity(){
        return currentActivity;
    }

    /**
     * Once any activity has been recorded, the argument is ignored and the stored one is returned;
     * use setCurrentActivity to replace it.
     */
    public static Activity ensureCurrentActivity(Activity activity) {
        if(currentActivity == null) {
            currentActivity = activity;
        }
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }

    private void initServices() {
        StatTrackerHolder.getInstance().initChannelId(this);
        // the image views (SimpleDraweeView) of the live rooms, Q&A and slides need Fresco started
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this);
        // the talk room downloads its lines' audio and avatars with FileDownloader
        com.liulishuo.filedownloader.FileDownloader.setup(this);
    }
    private void attachHook(Context base) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time onCreate and the static holders run.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.logDebug("onCreate in CiDaoApplication");
        // Set before initServices and before any holder is touched, since getAppContext returns
        // null until this line has run.
        appContext = getApplicationContext();

        initServices();

        // Stat tracking is switched on only while the initialized flag in UserPrefs is still
        // unset.
        if(!UserPrefs.isInitialedFlag()) {
            StatTrackerHolder.getInstance().setEnabled(true);
        }

        // Storage is prepared before its log file path is handed to the native ToolKit and before
        // the open events are recorded.
        AppUtils.initStorage();
        ToolKit.set_log_path(AppUtils.getLogFilePath());
        StatTrackerHolder.getInstance().markFirstTimeEvent("z1_first_open");
        StatTrackerHolder.getInstance().trackReachEvent("z3_reach_open", "");

        NetworkUtils.initNetwork(this);
    }
}
