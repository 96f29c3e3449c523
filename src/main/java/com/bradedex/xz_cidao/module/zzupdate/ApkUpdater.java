/*
 * Supports the app's self-update by building a local APK path from a name, checking that a
 * downloaded APK belongs to this app, and handing it to the system installer. isValidApk does the
 * check: the package name must have the app's own prefix, and the first signature must match the
 * running app's. isValidApkFile and installApk both go through isValidApk, and a file that parses
 * as an APK but fails the check is deleted. Small URL and name string helpers and a connectivity
 * check fill out the class.
 */
package com.bradedex.xz_cidao.module.zzupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.data.FileHelper;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApkUpdater
{
    public static final int BUFFER_SIZE = 8 * 1024;
    public static final String APK_SUFFIX = ".apk";

    public static final String KEY_DOWNLOAD_URL = "tag_download_url";
    public static final String KEY_NOTIFICATION_TITLE = "tag_notification_title";
    public static final String KEY_NOTIFICATION_ID = "tag_notification_id";

    public static final int NOTIFY_ID_DOWNLOAD = 1;
    public static final int NOTIFY_ID_INSTALL = 2;

    /**
     * Writes each byte as two lowercase hex digits. %x on a Byte prints negative values as
     * unsigned, so -1 becomes "ff", and a 16-byte MD5 digest becomes 32 characters.
     */
    public static String toHex(byte[] buffer)
    {
        StringBuffer sb = new StringBuffer();
        for (byte b: buffer)
        {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * A file passes only if it parses as an APK, its package name starts with com.bradedex, and
     * the MD5 of its first signature equals that of the running app. Any other outcome returns
     * false.
     */
    public static boolean isValidApk(Context context, String filePath)
    {
        try
        {
            // A null or empty path returns false before any file is touched.
            if (filePath == null || filePath.length() == 0)
                return false;

            File file = new File(filePath);
            if (file.isFile() && file.exists())
            {
                /* 采用验证包名字的方法
                 */
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                // An archive the package manager cannot parse returns false here without deleting
                // the file.
                if (info == null || info.packageName == null)
                    return false;

                boolean result = isOwnPackage(info.packageName);
                if (result)
                {
                    // 比较签名
                    PackageInfo p1 = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                    // Only the first signature of each package is compared.
                    Signature sig1 = p1.signatures[0];
                    PackageInfo p2 = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
                    Signature sig2 = p2.signatures[0];
                    if (sig2 != null)
                    {
                        // Both signatures are reduced to MD5 hex strings of their char form, so
                        // equal signatures give equal strings.
                        result = md5(sig1.toCharsString()).equals(md5(sig2.toCharsString()));
                    }
                    else
                    {
                        result = false;
                    }
                }
                // A file that parsed but failed the package or signature check is removed, so the
                // caller must download it again.
                if(!result)
                    file.delete();
                return result;
            }

            return false;
        }
        catch (Exception e)
        {
            // Any exception during the check is logged and gives false, and the file is left in
            // place.
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isValidApkFile(Context context, File file)
    {
        if (file == null)
            return false;

        if (!file.exists() || !file.isFile())
            return false;

        return isValidApk(context, file.getPath());
    }

    public static boolean isExistingFile(File file)
    {
        if (file == null)
            return false;

        if (!file.exists() || !file.isFile())
            return false;

        return true;
    }

    public static String md5(String string)
    {
        try
        {
            // Every Java platform must provide MD5, so the checked exception is rethrown unchecked
            // instead of being declared.
            MessageDigest md = MessageDigest.getInstance("MD5");
            // String.getBytes() here uses the platform default charset.
            byte[] bytes = md.digest(string.getBytes());

            return toHex(bytes);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String getFileName(String url)
    {
        int slashIndex = url.lastIndexOf('/');
        return url.substring(slashIndex + 1, url.length());
    }

    public static String getBaseName(String url)
    {
        String fileName = getFileName(url);
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 keeps a name like ".apk" whole, and "b.tar.gz" gives "b.tar".
        if (dot > 0)
        {
            return fileName.substring(0, dot);
        }
        else
        {
            return fileName;
        }
    }

    public static String getDownloadDir()
    {
        return AppUtils.getVcacheDir();
    }

    public static String buildApkPath(String zzvPath)
    {
        // Uses FileHelper's getBaseName, not this class's. The 32-character MD5 hex plus ".apk" is
        // joined to the download directory with no separator added here.
        String md5Name = md5(FileHelper.getBaseName(zzvPath))+APK_SUFFIX;
        return getDownloadDir() + md5Name;
    }

    private static boolean isOwnPackage(String packageName)
    {
        // Null or empty names fail before the prefix test.
        return !TextUtils.isEmpty(packageName) && packageName.startsWith("com.bradedex");
    }

    public static void installApk(Context context, File apkFile, boolean bCheckSignature)
    {
        // A null or missing file returns silently and no installer is started.
        if (apkFile == null || !apkFile.exists())
            return;

        // 安装之前要重新检查一次apk文件
        if (bCheckSignature)
        {
            // When requested, the file is checked again right before install, and a failing file
            // may be deleted by that check.
            if (!isValidApk(context, apkFile.getPath()))
              return;
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context may not be an Activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context,
                    "com.volememo.xz_cidao.fileprovider", apkFile);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else
        {
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        context.startActivity(install);
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
