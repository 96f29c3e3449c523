/*
 * Downloads an APK on the IntentService worker thread and mirrors its state in a system
 * notification. onHandleIntent reads the URL, notification id and title from the intent, derives
 * the target file name, builds the notification, then calls download, which always resumes from a
 * ".temp" file. download streams into that temp file, renames it when done, and reports through
 * the anonymous listener. The listener edits the shared notificationBuilder: progress, then either
 * install or retry. The static currentNotificationId lets UpdateAgent ask whether a download is
 * running.
 */
package com.bradedex.xz_cidao.module.zzupdate;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.tool.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Intents are handled one at a time on a single worker thread, so a retry intent queues behind a
 * running download.
 */
public class DownloadService extends IntentService {

    /**
     * Replaced by the "tag_notification_id" extra on each intent, defaulting to 1; every notify
     * call in the listener uses it.
     */
    private int notificationId = 1;

    // 特指当前活跃的通知 ID
    private static int currentNotificationId = -1;

    private NotificationManager notificationManager;
    /**
     * Built in onHandleIntent before download is called; the listener callbacks mutate and re-post
     * this one builder, so they rely on it already being set.
     */
    private NotificationCompat.Builder notificationBuilder;
    private String notificationTitle;
    private String downloadUrl;
    private String apkFileName;
    private File downloadDir = null;

    /**
     * Receives callbacks from download on the worker thread and turns them into notification
     * updates.
     */
    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onComplete(File apkFile) {
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);

            // The file is checked for existence before validation.
            if (ApkUpdater.isExistingFile(apkFile)) {
                if (ApkUpdater.isValidApk(getApplicationContext(), apkFile.getPath())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), "com.volememo.xz_cidao.fileprovider",
                                apkFile);
                        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    }
                    // Tapping the finished notification reopens the installer; installApk below
                    // also launches it right away.
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setProgress(0, 0, false);
                    notificationBuilder.setContentIntent(pi);
                    notificationBuilder.setContentText("下载完成 , 点击安装");
                    notificationManager.notify(notificationId, notificationBuilder.build());

                    ApkUpdater.installApk(getApplicationContext(), apkFile, true);
                } else {
                    notificationBuilder.setContentText("安装包签名认证失败");
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            } else {
                notificationBuilder.setContentText("安装包下载失败");
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }

        @Override
        public void onProgress(int progress) {
            // Percent values run against a fixed maximum of 100.
            notificationBuilder.setProgress(100, progress, false);
            notificationBuilder.setOngoing(true);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        public void onFailed() {
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentText("安装包下载失败，点击重试");
            // The retry intent carries the same extras, so tapping the failure notification
            // re-runs onHandleIntent, which resumes from the temp file.
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            intent.putExtra("tag_notification_title", notificationTitle);
            intent.putExtra("tag_download_url", downloadUrl);
            intent.putExtra("tag_notification_id", notificationId);

            // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching pending intent
            // gets these extras replaced rather than a second one created.
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pi);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    };

    /**
     * True only when the given id matches the running download; currentNotificationId is -1 before
     * any download and 0 after one finishes or the service is destroyed.
     */
    public static boolean isNotificationActive(int notificationId) {
        if (currentNotificationId != 0 && currentNotificationId == notificationId) {
            return true;
        }
        return false;
    }

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Writes into downloadFile plus ".temp" and renames it only after the whole stream is read.
     * onProgress, onComplete or onFailed goes to the listener, and each call ends in exactly one
     * of onComplete or onFailed. With resumeFromBreakpoint false, any old final and temp files are
     * deleted first and the download starts from byte 0.
     */
    public void download(String downloadUrl, File downloadFile, DownloadListener listener, boolean resumeFromBreakpoint) {
        long downloadedLength = 0;          //已下载文件长度
        File bakTempFile = new File(downloadFile.getAbsoluteFile() + ".temp");

        if (!resumeFromBreakpoint && downloadFile.exists() && downloadFile.isFile()) {
            downloadFile.delete();
        }

        if (!resumeFromBreakpoint && bakTempFile.exists() && bakTempFile.isFile()) {
            bakTempFile.delete();
        }

        if (resumeFromBreakpoint && bakTempFile.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(bakTempFile);
                // The byte count that available() reports for the temp file is used as the resume
                // offset.
                downloadedLength = is.available(); // 已下载文件长度
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        InputStream input = null;
        FileOutputStream fops = null;
        HttpURLConnection urlConnection = null;
        try {
            String downloadTempPath = bakTempFile.getAbsolutePath();

            urlConnection = NetworkUtils.openConnection2(AppConfig.url(downloadUrl));
            // Asks only for the bytes after the resume offset; with an offset of 0 this is
            // "bytes=0-", the whole file.
            urlConnection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(5000);
            // On a partial reply the content length covers only the remaining bytes, e.g. 3000
            // already stored plus 7000 sent gives a total of 10000.
            long fullLength = downloadedLength + urlConnection.getContentLength();

            int statusCode = urlConnection.getResponseCode();
            // A 200 reply means the server ignored the Range header and is sending the whole file,
            // so counting restarts from zero.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                downloadedLength = 0;
                fullLength = urlConnection.getContentLength();
            }
            // Appends only when resuming against a partial reply; otherwise the temp file is
            // truncated so a full 200 body does not land after stale bytes.
            fops = new FileOutputStream(downloadTempPath, resumeFromBreakpoint && statusCode != HttpURLConnection.HTTP_OK);

            // Any other status, such as a range the server rejects, skips the copy and ends in
            // onFailed.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                input = urlConnection.getInputStream();

                byte[] buffer = new byte[8 * 1024];
                int len = -1;
                int progress = 0;
                while ((len = input.read(buffer)) != -1) {
                    // Losing the network mid-stream is turned into an exception, so it is reported
                    // through onFailed.
                    if (!ApkUpdater.isNetworkAvailable(getApplicationContext())) {
                        throw new IOException("网络不可用");
                    }
                    fops.write(buffer, 0, len);
                    downloadedLength += len;
                    if (listener != null) {
                        // Example: 5000 of 10000 bytes gives 50.
                        int percent = (int) ((downloadedLength * 100) / fullLength);
                        // The counter rises by one per report rather than jumping to percent, so
                        // after a resume starting at 50% every chunk reports until the counter
                        // catches up.
                        if (percent >= progress) {
                            progress++;
                            listener.onProgress(percent);
                        }
                    }
                }
                // The final name appears only after the stream ends, so a partial download never
                // sits under the APK name.
                bakTempFile.renameTo(downloadFile);
                if (listener != null) {
                    listener.onComplete(downloadFile);
                }
                // Returning here skips the onFailed call below; the finally block still closes the
                // streams and connection.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fops != null) {
                    fops.close();
                }
                if (input != null) {
                    input.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (listener != null) {
            listener.onFailed();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared so isNotificationActive reports no running download once the service stops.
        currentNotificationId = 0;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a URL are dropped, including the null intent an IntentService can
        // receive.
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("tag_download_url"))) {
            return;
        }
        this.downloadUrl = intent.getStringExtra("tag_download_url");
        notificationId = intent.getIntExtra("tag_notification_id", 1);
        notificationTitle = intent.getStringExtra("tag_notification_title");

        // Marks this download as running for UpdateAgent before any network work starts.
        currentNotificationId = notificationId;

        String baseName = ApkUpdater.getBaseName(downloadUrl);
        // UpdateAgent derives its expected APK path by the same md5-plus-".apk" scheme, which is
        // how it finds a file this service finished.
        apkFileName = ApkUpdater.md5(baseName) + ".apk";
        downloadDir = new File(ApkUpdater.getDownloadDir());
        // A missing download directory ends the request silently: no notification is posted and no
        // listener call is made.
        if (!downloadDir.exists()) {
            return;
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final String notificationContent = String.format("下载 %s", notificationTitle);
        // From Android O a notification must belong to a channel, so the low-importance channel is
        // registered before the builder uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "zuizui_download_notification",
                    "apk_download",
                    NotificationManager.IMPORTANCE_LOW);
            // Tapping the in-progress notification re-sends this same intent to the service.
            PendingIntent pIntent = PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder =
                    new NotificationCompat.Builder(this, "zuizui_download_notification")
                            .setCategory("msg")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(notificationContent)
                            .setContentText("正在下载")
                            .setContentIntent(pIntent)
                            .setAutoCancel(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setContentTitle(notificationContent);
            notificationBuilder.setContentText("正在下载");
        }

        File apkFile = new File(downloadDir.getPath() + File.separator + apkFileName);

        // Always resumes, so a temp file left by an interrupted run is continued rather than
        // discarded.
        download(downloadUrl, apkFile, listener, true);
        currentNotificationId = 0;
    }
}
