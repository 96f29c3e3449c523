/*
 * Callback contract through which a download reports progress, the finished file, or failure.
 */
package com.bradedex.xz_cidao.module.zzupdate;

import java.io.File;

public interface DownloadListener {
    void onProgress(int progress);
    void onComplete(File apkFile);
    void onFailed();
}
