/*
 * Static helpers that prepare and locate the app's on-device data. loadNativeLibrary starts the
 * chain: it loads the native library, creates the directory tree, sets default preferences on
 * first run and calls setUp. setUp configures the voice and image engines and loads their hash
 * lists. The voice, image, hash and cache directories are all built on getDataRoot, which includes
 * the current default note type, so these paths follow that preference. Raw resources are copied
 * to temporary files in the app cache directory before unzipping, and the copies are removed
 * afterwards. The rest covers dialogs, input checks, unit conversion and byte-stream copying.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.zzupdate.UpdateAgent;
import com.bradedex.xz_cidao.tool.AppUtils;

import app.common.core.engine.ImageEngine;
import app.common.core.engine.VoiceEngine;
import app.common.core.data.zip.Unzipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Pattern;

public class FileHelper {

    public static final String APP_NAME = "BradeDex";

    /**
     * Matches the whole string against ASCII letters only. An empty string returns false, and a
     * null argument throws NullPointerException.
     */
    public static boolean isLetters(String str) {
        String regex = "[a-zA-Z]+";
        return str.matches(regex);
    }

    /**
     * 检测String是否只由数字和英文字母组成
     */
    public static boolean isAlphanumeric(String s) {
        // Looks for any character outside ASCII letters and digits. So ab12 passes and ab-1 fails,
        // and an empty string passes because nothing is found.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        if (pattern.matcher(s).find()) {
            return false;
        }
        return true;
    }


    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }


    /**
     * Runs in a fixed order. It passes the note type id to ToolKit, prepares storage when AppPrefs
     * is not yet marked prepared, then checks the voice hash count. Last it points the voice
     * engine at its directory and opens image data and both hash lists.
     */
    public static void setUp() {

        String errorMsg = "Trigger type action for " + AppPrefs.getDefaultNoteType();
        ToolKit.SetDefaultNoteTypeID(AppPrefs.getNoteTypeId());

        FileHelper.getDataRoot();

        if (!AppPrefs.isPrepared()) {

            prepareStorage();
            AppPrefs.setPrepared(true);
        }

        // A zero voice hash count is handled like a fresh install: storage is prepared again and
        // both list versions go back to 0.
        if (VoiceEngine.getInstance().HashVoiceCount() == 0) {
            prepareStorage();
            AppPrefs.setVocListVersion(0);
            AppPrefs.setImgListVersion(0);
        }

        // The voice directory is set before the language adjustment and the list loading that
        // follow.
        VoiceEngine.getInstance().SetVoiceDir(getVoiceDir());
        VoiceEngine.getInstance().AjustDefaultLanguageVoice();
        openImageData();
        loadVoiceList();
        loadImageList();
    }

    public static boolean openImageData() {
        String errorMsg;
        final String voice_dir = FileHelper.getImageVoiceDir();
        final String notebookName = AppPrefs.getDefaultNoteType();
        // With image directory /r/voice/image/ and note type en, the file opened is
        // /r/voice/image/image_en-999.vfo.cache. The directory already ends in a slash, so the
        // format adds none.
        final String vfoFilepath = String.format("%simage_%s-999.vfo.cache", voice_dir, notebookName);

        boolean succ = ImageEngine.getInstance().OpenData(vfoFilepath);
        if (!succ) {
            errorMsg = "Fail to open image data: " + vfoFilepath;
        }

        // Failure is reported only through the return value.
        return succ;
    }

    /**
     * Returns true whether or not ensureDirectories could create anything.
     */
    public static boolean prepareStorage() {
        ensureDirectories();
        FileHelper.isReady();
        return true;
    }

    public static void loadImageList() {

        // The hash list is read from the image hash directory of the current default note type.
        ImageEngine.getInstance().LoadImgList(FileHelper.getImageHashDir(), AppPrefs.getDefaultNoteType());
    }

    public static void loadVoiceList() {

        VoiceEngine.getInstance().OpenVocList(FileHelper.getVoiceHashDir());
    }

    /**
     * If message is null or empty, the title becomes the dialog body and no title is set. The
     * dialog can't be cancelled by back or outside touch, so a button must be pressed. The
     * positive button starts an update check for this activity.
     */
    public static void showUpdateDialog(String title, String message, final Activity activity) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        if (message != null && message.length() > 0) {
            builder.title(title);
            builder.content(message);
        } else {
            builder.content(title);
        }

        builder.positiveText("\u68c0\u67e5\u65b0\u7248").negativeText("\u53d6\u6d88")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        UpdateAgent.getInstance(activity, true).activityCheckForUpdate();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        builder.build().dismiss();
                    }

                });

        builder.cancelable(false);

        builder.build().show();
    }

    /**
     * Does nothing for a null activity. When exit is true, the button label changes and pressing
     * it dismisses the dialog and then finishes the activity.
     */
    public static void showMessageDialog(String title, String content,
                                         final boolean exit, Activity activity) {

        if (activity == null)
            return;

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
        final String okText = exit ? "\u9000\u51fa" : "OK";
        if (content != null && content.length() > 0) {
            dialogBuilder.title(title);
            dialogBuilder.content(content);
        } else {
            dialogBuilder.content(title);
        }

        final Activity _activity = activity;
        dialogBuilder.positiveText(okText).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                if (exit)
                    _activity.finish();
            }
        });

        // Don't make the dialog cancel-able if it will finish the activity.
        if (exit)
            dialogBuilder.cancelable(false);
        else
            dialogBuilder.cancelable(true);

        dialogBuilder.build().show();
    }

    /**
     * Pressing OK kills the current process and then calls System.exit(1). The dialog is
     * non-cancelable, so that button is its only way out.
     */
    public static void showFatalDialog(String title, String content, Activity activity) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
        if (content != null && content.length() > 0) {
            dialogBuilder.content(content);
            dialogBuilder.title(title);
        } else {
            dialogBuilder.content(title);
        }

        dialogBuilder.positiveText("OK").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        dialogBuilder.cancelable(false);

        dialogBuilder.build().show();
    }

    // -- streams

    public static boolean unzipFile(String zipFilePath, String targetDirPath) {
        // Any exception from building the Unzipper or from unzipping returns false. The exception
        // doesn't reach the caller.
        try {

            Unzipper unzipper = new Unzipper(zipFilePath, targetDirPath);
            unzipper.unzip();
            return true;

        } catch (Exception e) {
            String errorMsg = "unzip error: " + e.getMessage();
        }

        return false;
    }

    /**
     * A failed copy of the resource (writeStream throws) or a failed unzip returns false.
     */
    public static boolean unzipRawResource(int resId, String targetDirpath) {

        try {

            // The resource is first copied to a random temp file in the cache directory, since
            // Unzipper takes a file path. The finally block deletes that copy and closes the input
            // on success and failure alike.
            String tempZipFilepath = newTempPath();
            File tempZipFile = new File(tempZipFilepath);
            InputStream inStream = CiDaoApplication.getAppContext().getResources().openRawResource(resId);
            try {
                writeStream(inStream, tempZipFile);

                Unzipper unzipper = new Unzipper(tempZipFilepath, targetDirpath);
                unzipper.unzip();
                return true;
            } finally {
                FileHelper.deleteFile(tempZipFilepath);
                inStream.close();
            }

        } catch (Exception e) {
            String errorMsg = "unzip error: " + e.getMessage();
        }

        return false;
    }

    /**
     * Errors propagate. The temp copy is deleted whether or not the unzip succeeds.
     */
    public static void unzipRawResourceAndClean(int resId, String targetDirpath) throws Exception {


        // openRawResource runs before the try. If it throws, no temp file exists yet and there is
        // nothing to clean.
        String tempZipFilepath = newTempPath();
        File tempZipFile = new File(tempZipFilepath);
        InputStream inStream = CiDaoApplication.getAppContext().getResources().openRawResource(resId);
        try {
            writeStreamOrThrow(inStream, tempZipFile);

            Unzipper unzipper = new Unzipper(tempZipFilepath, targetDirpath);
            unzipper.unzip();
        } finally {
            FileHelper.deleteFile(tempZipFilepath);
            inStream.close();
        }

    }

    public static boolean unzipRawResourceNoCheck(int resId, String targetDirpath) {

        try {

            String tempZipFilepath = newTempPath();
            File tempZipFile = new File(tempZipFilepath);
            InputStream inStream = CiDaoApplication.getAppContext().getResources().openRawResource(resId);
            try {
                writeStream(inStream, tempZipFile);

                Unzipper unzipper = new Unzipper(tempZipFilepath, targetDirpath);
                // Differs from unzipRawResource only in this step: the Unzipper's check is turned
                // off before unzipping.
                unzipper.setCheckEnabled(false);
                unzipper.unzip();
                return true;
            } finally {
                FileHelper.deleteFile(tempZipFilepath);
                inStream.close();
            }

        } catch (Exception e) {
            String errorMsg = "unzip error: " + e.getMessage();
        }

        return false;
    }

    /**
     * Delegates to the throwing form and turns any exception into false.
     */
    public static boolean unzipRawResourceWithPassword(int resId, String targetDirpath, String password) {

        try {
            unzipRawResourceWithPasswordOrThrow(resId, targetDirpath, password);
            return true;
        } catch (Exception e) {
            String errorMsg = "unzip error: " + e.getMessage();
        }

        return false;
    }

    public static void unzipRawResourceWithPasswordOrThrow(int resId, String targetDirpath, String password)
            throws Exception {

        // The temp copy is removed whether or not unzipWithPassword returns normally.
        String tempZipFilepath = newTempPath();
        File tempZipFile = new File(tempZipFilepath);
        InputStream inStream = CiDaoApplication.getAppContext().getResources().openRawResource(resId);
        try {
            writeStreamOrThrow(inStream, tempZipFile);

            Unzipper unzipper = new Unzipper(tempZipFilepath, targetDirpath);
            unzipper.unzipWithPassword(password); // throws
        } finally {
            FileHelper.deleteFile(tempZipFilepath);
            inStream.close();
        }
    }

    public static int dpToPx(int dp) {

        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, cast to 28.
        // The int cast truncates toward zero, so -10 dp gives -27.5 + 0.5 = -27.
        float scale = CiDaoApplication.getAppContext().getResources().getDisplayMetrics().density;

        return (int) (dp * scale + 0.5F);
    }

    public static void loadNativeLibrary() {

        // The library is loaded first. Directories are created and first-run defaults are set
        // before setUp reads the note type and id from AppPrefs.
        System.loadLibrary("BradeDexMobile");
        FileHelper.ensureDirectories();
        if (!AppPrefs.isInitialed()) {
            AppPrefs.initDefaults();
        }
        FileHelper.setUp();
    }

    public static boolean fileExists(String path) {

        // A null path counts as absent instead of throwing.
        if (path == null)
            return false;

        File file = new File(path);
        return file.exists();
    }

    /**
     * Creates the data directories on the external storage if they don't exist.
     * @return                      false if the external storage is not mounted, otherwise true
     */
    public static boolean ensureDirectories() {

        if (!isSdCardMounted())
            return false;

        // Subdirectories are attempted only when the root exists or mkdirs created it, and their
        // own mkdirs results are ignored. True is returned whenever storage is mounted, even if
        // the root couldn't be created.
        File file = new File(getDataRoot());
        boolean rootExists = true;
        if (!file.exists())
            rootExists = file.mkdirs();

        if (rootExists) {
            file = new File(getExternalDir());
            if (!file.exists())
                file.mkdirs();

            file = new File(getVoiceDir());
            if (!file.exists())
                file.mkdirs();

            file = new File(getImageVoiceDir());
            if (!file.exists())
                file.mkdirs();

            file = new File(getVoiceHashDir());
            if (!file.exists())
                file.mkdirs();

            file = new File(getDataCacheDir());
            if (!file.exists())
                file.mkdirs();

            file = new File(getImageHashDir());
            if (!file.exists())
                file.mkdirs();
        }

        return true;
    }


    public static int getFileTimestamp(String path) {
        File file = new File(path);
        final int TIME_DIV = 1000;
        // lastModified gives milliseconds, or 0 for a missing file, so a missing file yields 0.
        // Dividing by 1000 gives seconds: 1500000000123 ms becomes 1500000000. Values past
        // 2147483647 seconds wrap when cast to int.
        long millis = file.lastModified();

        return (int) (millis / TIME_DIV);
    }

    public static boolean isSdCardMounted() {

        // A NullPointerException from the state lookup counts as not mounted.
        try {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (NullPointerException e) {
            return false;
        }

    }

    public static void createNoMediaFile(String path) {

        // Creates an empty .nomedia marker inside path if it is absent. The directory must already
        // exist; an IOException is printed and swallowed.
        File noMediaFile = new File(path, ".nomedia");

        try {
            if (!noMediaFile.exists())
                noMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean extractRawResource(int resId, String targetFilePath) {

        try {

            // Copies straight to targetFilePath, with no temp file and no unzip, replacing the
            // contents of any existing file.
            File targetFile = new File(targetFilePath);
            InputStream inStream = CiDaoApplication.getAppContext().getResources().openRawResource(resId);
            try {
                // A failed copy throws out of writeStream, so false is returned for it.
                writeStream(inStream, targetFile);
            } finally {
                inStream.close();
            }
            return true;

        } catch (Exception e) {
            String errorMsg = "unzip error: " + e.getMessage();
        }

        return false;
    }

    public static void extractRawResourceOrThrow(int resId, String targetFilePath)
            throws Exception {

        // Performs the same copy as extractRawResource, but exceptions reach the caller.
        File targetFile = new File(targetFilePath);
        InputStream inStream = CiDaoApplication.getAppContext().getResources().openRawResource(resId);
        try {
            writeStreamOrThrow(inStream, targetFile);
        } finally {
            inStream.close();
        }

    }


    /**
     * Always reports ready. prepareStorage calls it and ignores the result.
     */
    public static boolean isReady() {
        return true;
    }

    public static boolean deleteFile(String path) {

        // A missing file counts as deleted and returns true. A null path makes new File throw,
        // which is caught and returns false.
        try {

            File file = new File(path);
            if (!file.exists())
                return true;

            return file.delete();

        } catch (Exception e) {
        }

        return false;

    }

    public static boolean copyFile(String src, String dest) {

        try {

            // Copies in 1 KB chunks and replaces the contents of dest. The nested finally blocks
            // close the output before the input. A FileNotFoundException or IOException is printed
            // and returns false, and a partly written dest may remain.
            File srcFile = new File(src);
            File destFile = new File(dest);

            InputStream in = new FileInputStream(srcFile);
            try {
                OutputStream out = new FileOutputStream(destFile);
                try {
                    // Transfer bytes from in to out
                    int size = 1024;
                    byte[] buff = new byte[size];
                    int readLen = 0;
                    while ((readLen = in.read(buff)) > 0) {
                        out.write(buff, 0, readLen);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }

    public static String getFileNameFromPath(String path) {

        // Splits on '/' only: /a/b/c.txt gives c.txt. A path with no slash gives lastIndexOf -1,
        // so the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1, path.length());
    }

    public static String getBaseName(String path) {

        String fileName = getFileNameFromPath(path);
        // Cuts at the last dot only when that dot isn't the first character: Words.cbk gives
        // Words, a.b.cbk gives a.b, and .cbk stays .cbk.
        int pos = fileName.lastIndexOf('.');
        if (pos > 0)
            return fileName.substring(0, pos);
        else
            return fileName;
    }

    // -------------------------------------------------------
    // directories
    // -------------------------------------------------------

    public static String getDataRoot() {

        // There is no trailing slash here. Each child directory adds its own leading slash and
        // ends with one.
        return AppUtils.getExternalRoot() + "/Zuizui/" + AppPrefs.getDefaultNoteType();
    }

    public static String getCacheRoot() {
        // The app-private cache directory. newTempPath places every temp file here.
        return CiDaoApplication.getAppContext().getCacheDir().toString();


    }

    public static String getImageVoiceDir() {
        return getDataRoot() + "/voice/image/";
    }

    public static String getImageHashDir() {
        return getDataRoot() + "/voice_hash_list/image_hash_list/";
    }

    public static String getDataCacheDir() {
        return getDataRoot() + "/cache/";
    }

    public static String getExternalDir() {
       // EntryList appends the key and .cbk directly to this value when it tests for a file.
       return AppUtils.getNotebookDir();
    }

    public static String newTempPath() {
        String cacheRoot = getCacheRoot();
        // The random UUID after the fixed prefix keeps each name distinct. Only the path is built;
        // the file is not created here.
        File tempFile = new File(cacheRoot, "prefix" + UUID.randomUUID());
        return tempFile.getAbsolutePath();
    }

    public static String getVoiceDir() {
        return getDataRoot() + "/voice/";
    }

    public static String getVoiceHashDir() {
        return getDataRoot() + "/voice_hash_list/";
    }

    /**
     * Check if there is any connectivity
     */
    @SuppressWarnings("static-access")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(context.CONNECTIVITY_SERVICE);
        // With no active network the lookup gives null, which reports false.
        NetworkInfo info = cm.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    // --------------------------------------------------------
    // stream helpers
    // --------------------------------------------------------

    public static void writeStream(InputStream in, File targetFile) throws Exception {

        // Errors go on to the caller, so a copy that could not complete is not taken for done.
        // Only the output stream is closed here; the input stays with the caller.
        writeStreamOrThrow(in, targetFile);
    }

    /**
     * The output is opened before the try, so a failure to open leaves nothing to close. The
     * target is created or truncated. A read result of 0 or -1 ends the copy, and the input stream
     * is not closed here.
     */
    public static void writeStreamOrThrow(InputStream in, File targetFile)
            throws Exception {

        FileOutputStream out = null;

        // Exceptions propagate. The output is closed whether or not the copy finishes.
        out = new FileOutputStream(targetFile);
        try {
            // Transfer bytes from in to out
            int size = 1024;
            byte[] buff = new byte[size];
            int readLen = 0;
            while ((readLen = in.read(buff)) > 0) {
                out.write(buff, 0, readLen);
            }
        } finally {
            out.close();
        }

    }

    @Deprecated
    public static boolean checkPermission(Context context) {
        // Returns true without checking anything.
        return true;
    }

}
