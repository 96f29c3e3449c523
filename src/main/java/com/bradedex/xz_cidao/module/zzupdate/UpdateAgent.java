/*
 * Checks a server for a newer app version and either prompts the user or reports the result.
 * UpdateTask fetches the update JSON and checks for an already-downloaded APK in the background.
 * It then hands the JSON to handleUpdateResponse on the main thread, which decides between
 * silence, a toast or a dialog. The dialog's positive button installs the stored APK or starts
 * DownloadService. CheckTask fetches the same JSON but only posts a VersionCheckedEvent. Fields
 * apkUrl, apkFile and apkDownloaded are shared across these steps: apkDownloaded is written in
 * doInBackground before onPostExecute reads it, and the dialog callbacks read what
 * handleUpdateResponse stored.
 */
package com.bradedex.xz_cidao.module.zzupdate;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.data.FileHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAgent {
    private Context context;
    /**
     * True when the user asked for the check: it shows toasts for "no new version" and
     * "downloading", and still prompts for an ignored version.
     */
    private boolean manualCheck;
    private String cachedResponse = null;
    /**
     * Set by handleUpdateResponse and read later by the dialog's positive button.
     */
    private String apkUrl = null;
    private File apkFile = null;
    /**
     * Written on the background thread by checkApkDownloaded; read on the main thread only after
     * doInBackground returns.
     */
    private boolean apkDownloaded = false;

    private UpdateAgent(Context context, boolean manualCheck) {
        this.context = context;
        this.manualCheck = manualCheck;
    }

    /**
     * Full check: background fetch plus file check, then the dialog decision on the main thread.
     */
    class UpdateTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... params) {
            String updateResponse = fetchUpdateInfo();
            // Must run before returning so apkDownloaded is set by the time onPostExecute handles
            // the response.
            checkApkDownloaded(updateResponse);
            return updateResponse;
        }

        protected void onPostExecute(String key) {
            handleUpdateResponse(key);
        }

    }

    /**
     * A null or empty response, from a failed or non-200 fetch, ends silently, even for a manual
     * check.
     */
    private void handleUpdateResponse(String updateResponse) {
        if (TextUtils.isEmpty(updateResponse)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(updateResponse);
            // A missing key throws JSONException, which is caught at the end, so a malformed reply
            // shows nothing.
            int latestVersionCode = jsonObj.getInt("version_code");
            String latestVersion = jsonObj.getString("version_name");
            String latestVersionSize = jsonObj.getString("version_size");
            String latestUpdateContent = jsonObj.getString("update_content");
            apkUrl = jsonObj.getString("apk_url");

            String baseName = FileHelper.getBaseName(apkUrl);
            String apkFileName = ApkUpdater.md5(baseName) + ".apk";
            String apkFilePath = ApkUpdater.getDownloadDir() + apkFileName;
            apkFile = new File(apkFilePath);

            int IgnoreVersionCode = UserPrefs.getIgnoreVersionCode();
            boolean isIgnored = latestVersionCode == IgnoreVersionCode ? true : false;
            // Only a strictly higher code counts as new; e.g. installed 40 and latest 42 prompts,
            // while latest 40 does not.
            boolean isNewVersion = (latestVersionCode > UserPrefs.getVersionCode()) ? true : false;

            if (isNewVersion) {
                // 最新版已经被忽略，并且没有点击检查更新的进来的，不做任何提示
                if (isIgnored && !manualCheck) {
                    // An automatic check that hits the ignored version also deletes any APK
                    // already downloaded for it.
                    if (isIgnored && apkDownloaded) {
                        if (!apkFile.delete()) {
                            Log.e("ZZUpdateAgent", "delete apk file failed");
                        }
                    }
                } else {
                    String currentVersion = UserPrefs.getVersionName();
                    String versionPositiveText;
                    String versionInfo;
                    if (apkDownloaded) {
                        versionPositiveText = "立即安装";
                        versionInfo = String.format("%s\n\n更新内容：\n%s\n\n当前版本：%s\n最新版本：%s\n新版大小：%s",
                                "最新版已下载，是否立即安装？",
                                latestUpdateContent,
                                currentVersion,
                                latestVersion,
                                latestVersionSize);
                    } else {
                        versionPositiveText = "立即更新";
                        versionInfo = String.format("更新内容：\n%s\n\n当前版本：%s\n最新版本：%s\n新版大小：%s",
                                latestUpdateContent,
                                currentVersion,
                                latestVersion,
                                latestVersionSize);
                    }

                    // Id 1 is the id startDownload passes to DownloadService, so the dialog is
                    // held back while that download runs.
                    if (!DownloadService.isNotificationActive(1)) {
                        showUpdateDialog(versionInfo, versionPositiveText, latestVersionCode);
                    } else if (manualCheck) {
                        AppUtils.showLongToast("正在下载中...");
                    }
                }
            } else {
                // The latest version is not newer than the installed one, so a leftover APK for it
                // is deleted.
                if (apkDownloaded) {
                    if (!apkFile.delete()) {
                        Log.e("ZZUpdateAgent", "delete apk file failed");
                    }
                }
                if (manualCheck) {
                    AppUtils.showLongToast("暂无新版本");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reports whether a newer version exists, with no dialog, file check or ignore handling.
     */
    private void postVersionEvent(String updateResponse) {
        if (TextUtils.isEmpty(updateResponse)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(updateResponse);
            int latestVersionCode = jsonObj.getInt("version_code");
            boolean isNewVersion = (latestVersionCode > UserPrefs.getVersionCode()) ? true : false;
            if (isNewVersion) {
                EventBus.getDefault().post(new UiStateHolders.VersionCheckedEvent(true));
            } else {
                EventBus.getDefault().post(new UiStateHolders.VersionCheckedEvent(false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class CheckTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... params) {
            return fetchUpdateInfo();
        }

        protected void onPostExecute(String key) {
            postVersionEvent(key);
        }

    }

    /**
     * Each call builds a fresh agent, so no state carries over between checks.
     */
    public static UpdateAgent getInstance(Context context, boolean manualCheck) {
        return new UpdateAgent(context, manualCheck);
    }

    private void checkNetworkAndUpdate() {
        if (!ApkUpdater.isNetworkAvailable(context.getApplicationContext())) {
            AppUtils.showLongToast("当前无网络连接");
            return;
        }
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing on the serial default.
        new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Silent when offline. The Handler binds to the calling thread's looper, so the call needs a
     * thread that has one.
     */
    private void checkUpdateDelayed(int delayMillis) {
        if (!ApkUpdater.isNetworkAvailable(context.getApplicationContext())) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, delayMillis);
    }

    /**
     * Works out the same path that handleUpdateResponse and DownloadService use, and sets
     * apkDownloaded only if a valid APK is found there; on a JSON error the flag keeps its
     * previous value.
     */
    private void checkApkDownloaded(String updateResponse) {
        if (TextUtils.isEmpty(updateResponse)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(updateResponse);
            String apkUrl = jsonObj.getString("apk_url");
            String baseName = FileHelper.getBaseName(apkUrl);
            String apkFileName = ApkUpdater.md5(baseName) + ".apk";
            String apkFilePath = ApkUpdater.getDownloadDir() + apkFileName;
            File apkFile = new File(apkFilePath);
            apkDownloaded = ApkUpdater.isValidApkFile(context, apkFile);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the APK found by checkApkDownloaded if there is one; otherwise it hands the URL to
     * DownloadService, and progress is only visible in the notification.
     */
    private void startDownload(String downloadUrl) {
        // if the apk is already downloaded, install it
        if (apkDownloaded) {
            ApkUpdater.installApk(context, apkFile, true);
        } else {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                AppUtils.showLongToast("没有开启通知栏权限，您将无法获取下载进度，请耐心等待App下载完成。");
            }
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("tag_download_url", downloadUrl);
            // Must match the id checked by isNotificationActive in handleUpdateResponse.
            intent.putExtra("tag_notification_id", 1);
            intent.putExtra("tag_notification_title", "最最日语");
            context.startService(intent);
            AppUtils.showLongToast("最最日语开始下载");
        }
    }

    /**
     * The dialog cannot be dismissed without a button. "Ignore" stores the version code so later
     * automatic checks stay silent for it, and "next time" stores nothing, so the next check
     * prompts again.
     */
    private void showUpdateDialog(String updateInfo, String positiveText, int versionCode) {
        new MaterialDialog.Builder(context)
                .title("发现新版本")
                .content(updateInfo)
                .positiveText(positiveText)
                .negativeText("下次再说")
                .neutralText("忽略该版")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // ignore this version
                        UserPrefs.setIgnoreVersionCode(versionCode);
                    }
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (TextUtils.isEmpty(apkUrl)) {
                            return;
                        }
                        startDownload(apkUrl);
                    }
                })
                .show();

    }

    /**
     * Returns the body with line breaks dropped, which still parses as JSON, or null on a non-200
     * status or an I/O or URI error.
     */
    private String fetchUpdateInfo() {

        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            String urlString = "http://127.0.0.1/zzsync/public/get_update_info.php?msg=checkUpdate";
            conn = NetworkUtils.openConnection2(AppConfig.url(urlString));
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                InputStreamReader in = new InputStreamReader(is);
                BufferedReader bufferedReader = new BufferedReader(in);
                StringBuilder strBuilder = new StringBuilder();
                String strLine;
                while ((strLine = bufferedReader.readLine()) != null) {
                    strBuilder.append(strLine);
                }
                in.close();
                bufferedReader.close();
                return strBuilder.toString();
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses plain execute(), the serial executor, and only posts the version event.
     */
    public void startVersionCheck() {
        CheckTask checkTask = new CheckTask();
        checkTask.execute();
    }

    /**
     * Runs the full check at once and shows a toast instead when there is no network.
     */
    public void activityCheckForUpdate() {
        checkNetworkAndUpdate();
    }
}
