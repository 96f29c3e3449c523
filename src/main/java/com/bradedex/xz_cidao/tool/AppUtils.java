/*
 * Static helpers for a Japanese vocabulary app. It builds paths under one external folder per note
 * type, and keeps tables keyed by book name or good id that give codes, icons, colors, raw
 * archives and data versions. It also extracts bundled archives, repairs notebooks and opens
 * books. Every path derives from getAppDataRoot, so the files there exist only after
 * createAppDirectories and prepareData have run. switchNotebook chains getEncodeLibPath,
 * openBookWithUpgrade and the shared NoteBookManager session. The rest builds dialogs, toasts,
 * notifications, date and duration text, hashes and log uploads; the only mutable state is the
 * lazily built romajiMap.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.EngineBridge;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.ui.ActivityClassService;
import com.bradedex.xz_cidao.ui.ActivityLogin;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.ActivityPackageDetail;
import com.bradedex.xz_cidao.ui.ActivityTrainingPlan;
import com.bradedex.xz_cidao.ui.adapter.SaleClassDetailAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;
import lib.helper.app.cache.AppCacheManager;
import app.data.ErrorState;
import app.data.FileHelper;
import app.data.Downloader;
import app.data.crypto.Md5Util;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Many public methods are one-line aliases of another method here; for example getErrorMessage,
 * formatError and formatErrorMessage all call buildErrorMessage. A change in behaviour therefore
 * belongs in the target method.
 */
public class AppUtils {
    /**
     * getAppDataRoot places this folder name between the external root and the note type, so
     * changing it moves every data path the class builds.
     */
    public static final String APP_NAME = "Zuizui";
    /**
     * Null until initRomajiMap first runs from romanize or logRomajiEntry. Each key is one kana,
     * or a kana plus small ya, yu or yo, in hiragana and katakana alike.
     */
    private static Map<String, String> romajiMap;
    /**
     * Maps a book name to the stem of its encode library file; getEncodeLibPath appends ".ifo" to
     * the stem. The map is wrapped unmodifiable, so after class initialisation it is only read.
     */
    private static final Map<String, String> BOOK_CODES;
    /**
     * The 30 book names of BOOK_CODES plus "collect", 31 in all. repairWordData and
     * repairPreparedData compare file counts against 31.
     */
    private static final Set<String> KNOWN_BOOKS;
    /**
     * Ten female and ten male avatar drawables, numbered 1 to 10 in array order.
     */
    private static final int[] FEMALE_AVATARS;
    private static final int[] MALE_AVATARS;

    static {
        // The map is filled through a local and wrapped once, so BOOK_CODES is never seen
        // half-built and cannot be changed afterwards.
        Map<String, String> bookCodes = new HashMap<>();
        bookCodes.put("大家日本语1", "dj1-v7.63-376");
        bookCodes.put("大家日本语2", "dj2-v7.63-376");
        bookCodes.put("新版标准日本语中级上", "brzj1-v7.63-376");
        bookCodes.put("新版标准日本语中级下", "brzj2-v7.63-376");
        bookCodes.put("新版标准日本语初级上", "brcj1-v7.63-376");
        bookCodes.put("新版标准日本语初级下", "brcj2-v7.63-376");
        bookCodes.put("N1考试800核心词汇", "n1-8-v7.10-218");
        bookCodes.put("N1考试基础词汇", "n1-v7.63-376");
        bookCodes.put("N2考试800核心词汇", "n2-8-v7.10-218");
        bookCodes.put("N2考试基础词汇", "n2-v7.63-376");
        bookCodes.put("N3考试800核心词汇", "n3-8-v7.63-376");
        bookCodes.put("N3考试基础词汇", "n3-v7.63-376");
        bookCodes.put("N4考试基础词汇", "n4-v7.63-376");
        bookCodes.put("N5考试基础词汇", "n5-v7.63-376");
        bookCodes.put("新编日语1修订本", "xb1-v7.63-376");
        bookCodes.put("新编日语2修订本", "xb2-v7.63-376");
        bookCodes.put("新编日语3修订本", "xb3-v7.63-376");
        bookCodes.put("新编日语4修订本", "xb4-v7.63-376");
        bookCodes.put("综合日语1", "zhry1-v7.63-376");
        bookCodes.put("综合日语2", "zhry2-v7.63-376");
        bookCodes.put("综合日语3", "zhry3-v7.47-332");
        bookCodes.put("综合日语4", "zhry4-v7.63-376");
        bookCodes.put("大地日语初级1", "ddcj1-v7.63-376");
        bookCodes.put("大地日语初级2", "ddcj2-v7.63-376");
        bookCodes.put("大地日语中级1", "ddzj1-v7.63-376");
        bookCodes.put("大地日语中级2", "ddzj2-v7.63-376");
        bookCodes.put("大家的日语第二版1", "v2dj1-v7.63-376");
        bookCodes.put("大家的日语第二版2", "v2dj2-v7.63-376");
        bookCodes.put("高考日语词汇", "gkry-v7.63-376");
        bookCodes.put("日语五十音", "fifty-v6.15-158");
        BOOK_CODES = Collections.unmodifiableMap(bookCodes);

        KNOWN_BOOKS = new HashSet<String>(Arrays.asList(
                "大家日本语1",
                "大家日本语2",
                "新版标准日本语中级上",
                "新版标准日本语中级下",
                "新版标准日本语初级上",
                "新版标准日本语初级下",
                "N1考试800核心词汇",
                "N1考试基础词汇",
                "N2考试800核心词汇",
                "N2考试基础词汇",
                "N3考试800核心词汇",
                "N3考试基础词汇",
                "N4考试基础词汇",
                "N5考试基础词汇",
                "新编日语1修订本",
                "新编日语2修订本",
                "新编日语3修订本",
                "新编日语4修订本",
                "综合日语1",
                "综合日语2",
                "综合日语3",
                "综合日语4",
                "大地日语初级1",
                "大地日语初级2",
                "大地日语中级1",
                "大地日语中级2",
                "大家的日语第二版1",
                "大家的日语第二版2",
                "高考日语词汇",
                "日语五十音",
                "collect"
        ));

        FEMALE_AVATARS = new int[]{
                R.drawable.v1_user_avatar_female_1,
                R.drawable.v1_user_avatar_female_2,
                R.drawable.v1_user_avatar_female_3,
                R.drawable.v1_user_avatar_female_4,
                R.drawable.v1_user_avatar_female_5,
                R.drawable.v1_user_avatar_female_6,
                R.drawable.v1_user_avatar_female_7,
                R.drawable.v1_user_avatar_female_8,
                R.drawable.v1_user_avatar_female_9,
                R.drawable.v1_user_avatar_female_10,
        };

        MALE_AVATARS = new int[]{
                R.drawable.v1_user_avatar_male_1,
                R.drawable.v1_user_avatar_male_2,
                R.drawable.v1_user_avatar_male_3,
                R.drawable.v1_user_avatar_male_4,
                R.drawable.v1_user_avatar_male_5,
                R.drawable.v1_user_avatar_male_6,
                R.drawable.v1_user_avatar_male_7,
                R.drawable.v1_user_avatar_male_8,
                R.drawable.v1_user_avatar_male_9,
                R.drawable.v1_user_avatar_male_10,
        };
    }

    /**
     * Takes the "yyyyMMdd" half of formatTimestamp's "yyyyMMdd-HHmmss", so the key is the Shanghai
     * calendar day whatever zone the device uses.
     */
    public static String formatDateKey(Date time) {
        String dateTime = formatTimestamp(time);
        String[] ss = dateTime.split("-");
        return ss[0];
    }

    /**
     * The file sits in the cache folder. writeLog appends to it, and uploadLogFile deletes it once
     * the server answers "succ".
     */
    public static String getLogFilePath() {
        return getCacheDir() + "logfile.txt";
    }

    /**
     * Walks the shared notebook's schedule and stops at the first entry with a positive turn
     * count; an empty schedule gives false.
     */
    public static boolean hasScheduledTurns() {
        NoteBook noteBook = NoteBookManager.getNoteBook();
        for (int i = 0; i < noteBook.ScheduleSize(); i++) {
            if (noteBook.ScheduleTurn(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the app's single reminder notification, or nothing when the sync manager reports
     * notifications off. A clickable notice opens ActivityMainU1 carrying msgGoal; a plain one
     * shows only the title.
     */
    public static void showNotification(String title, boolean clickable, String msgGoal, Context context, NotificationManager notificationManager) {
        if (SyncManagerHolder.getInstance().isNotificationDisabled()) {
            return;
        }

        // Callers may pass null, in which case the system service is looked up from the given
        // context.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder notificationBuilder;
        // Android O and later need a channel id on the builder; earlier builders take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "zuizui_notification";
            String name = "ZuizuiNotification";
            // Creating a channel whose id already exists does not make a second one, so calling
            // this on every post keeps a single low-importance channel.
            notificationManager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
            notificationBuilder = new NotificationCompat.Builder(context, id)
                    .setCategory("msg")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setAutoCancel(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title);
        }
        // The id is shared with ReminderHelper, so each post replaces the previous notification
        // and cancelNotification can remove it.
        int notificationId = ReminderHelper.NOTIFICATION_ID;
        if (clickable) {
            notificationBuilder.setContentText("点击查看");
            Intent resultIntent = new Intent(context, ActivityMainU1.class);
            // msgGoal travels to ActivityMainU1 under this extra key.
            resultIntent.putExtra("com.bradedex.xz_cidao.VAL_MSG_GOAL", msgGoal);

            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(ActivityMainU1.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so only the latest msgGoal reaches the activity.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            notificationBuilder.setContentIntent(resultPendingIntent);
        } else {
            // The plain notification still gets a content intent, built from an intent with no
            // component, action or extras, and it shows no content text.
            Intent resultIntent = new Intent();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            notificationBuilder.setContentIntent(resultPendingIntent);
        }
        // Set here for both branches because the pre-O builder above does not set it.
        notificationBuilder.setAutoCancel(true);
        Notification notification = notificationBuilder.build();

        // Assigning the field replaces all defaults with sound only, so there is no default
        // vibration or light.
        notification.defaults = Notification.DEFAULT_SOUND;

        notificationManager.notify(notificationId, notification);
    }

    /**
     * ReminderHelper owns NOTIFICATION_ID, the id showNotification posts under, so this removes
     * that notification.
     */
    public static void cancelNotification(Context context) {
        ReminderHelper.cancelNotification();
    }

    /**
     * Pinned to the Shanghai zone and the US locale, so the digits and the day do not depend on
     * the device. A new formatter is made per call because SimpleDateFormat keeps parse state and
     * cannot be shared between threads.
     */
    protected static String formatTimestamp(Date now) {
        String dateFormat = "yyyyMMdd-HHmmss";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        sdf.setTimeZone(timeZone);
        return sdf.format(now);
    }

    /**
     * Ends with "/" so callers can append a file name directly. A caller that adds its own "/"
     * gets a double slash, which the file system reads as one.
     */
    public static String getCacheDir() {
        return getAppDataRoot() + "/cache/";
    }

    /**
     * Formats the current moment with pattern in the device zone and compares it as text with now.
     * The result is true when today sorts at or before now, meaning the given day is today or
     * later. The text comparison orders dates only for fixed-width, largest-unit-first patterns
     * such as "yyyyMMdd". Empty input gives false.
     */
    public static boolean isDateNotAfter(String now, String pattern) {
        if (TextUtils.isEmpty(now) || TextUtils.isEmpty(pattern)) {
            return false;
        }
        DateFormat df = new DateFormat();
        CharSequence today = df.format(pattern, new Date());
        return today.toString().compareTo(now) <= 0;
    }

    /**
     * Shows the reward dialog on the current activity. With no activity, or one that is finishing,
     * nothing is shown and dismissListener never runs, so a caller that chains work on dismissal
     * sees nothing happen.
     */
    public static void showCoinRewardDialog(String desc, int point, boolean reward, DialogInterface.OnDismissListener dismissListener) {
        if (CiDaoApplication.getCurrentActivity() == null)
            return;
        if (CiDaoApplication.getCurrentActivity().isFinishing())
            return;

        // The point value is shown as given; for example 20 becomes "金币+20".
        String pointText = String.format("金币+%d", point);

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_point_u2);

        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
        TextView pointTextView = (TextView) dialog.findViewById(R.id.pointTextView);
        messageTextView.setText(desc);
        pointTextView.setText(pointText);

        Button okButton = (Button) dialog.findViewById(R.id.btnOK);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        // The OK button calls dismiss, so this listener runs for it as well as for any other way
        // the dialog closes.
        dialog.setOnDismissListener(dismissListener);

        // Only a real reward plays the sound; the dialog looks the same either way.
        if (reward) {
            // 5 is the "point get" sound effect
            SoundEffectPlayerHolder.getInstance().playSound(5);
        }
        dialog.show();
    }

    /**
     * Removes the three per-note-type voice index files; the first is the same file
     * getVoiceCachePath names. Absent files are skipped, since deleteFileIfExists returns false
     * for them.
     */
    public static void clearVoiceCache() {
        String voiceDir = getVoiceDir();
        String noteType = UserPrefs.getDefaultNoteType();
        String vfoPath = voiceDir + "misc_" + noteType + "-mp3-voc.vfo.cache";
        String vdxPath = voiceDir + "misc_" + noteType + "-mp3-voc.vdx.cache";
        String vdictPath = voiceDir + "misc_" + noteType + "-mp3-voc.vdict";
        deleteFileIfExists(new File(vfoPath));
        deleteFileIfExists(new File(vdxPath));
        deleteFileIfExists(new File(vdictPath));
    }

    /**
     * Created by createAppDirectories along with the other folders.
     */
    public static String getMiscCacheDir() {
        return getAppDataRoot() + "/cache/misc_cache/";
    }

    /**
     * Exact string match, so the base name must carry no extension; "collect" also counts as
     * known.
     */
    public static boolean isKnownBook(String bookCode) {
        return KNOWN_BOOKS.contains(bookCode);
    }

    /**
     * Rounds by adding 0.5 before truncating: 14 sp at a scaled density of 2.75 is 38.5, plus 0.5
     * gives 39. For negative input the truncation goes toward zero, so the result is not rounded
     * there.
     */
    public static int spToPx(Context context, float sp) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * Only regular files are removed. Null, a directory or an absent path give false and nothing
     * is touched.
     */
    public static boolean deleteFileIfExists(File file) {
        if (file != null && file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static boolean deleteFile(File file) {
        return deleteFileIfExists(file);
    }

    /**
     * Whitespace-only text also counts as empty. String.trim strips only characters up to U+0020,
     * so a full-width space U+3000 keeps the text non-empty.
     */
    public static boolean isNullOrEmpty(String text) {
        if (text == null) {
            return true;
        }
        if (text.length() == 0) {
            return true;
        }
        return text.trim().length() == 0;
    }

    /**
     * Same rounding as spToPx, but with density: 5 dp at 2.625 is 13.125, plus 0.5 is 13.625,
     * truncated to 13.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Reads the user id on each call, so after an account switch the path follows the new account;
     * the visitor uses id "0".
     */
    public static String getNotebookDir() {
        return AppUtils.getAppDataRoot() + "/notebooks/" + UserPrefs.getUserId() + "/";
    }

    /**
     * Any one of the build-property tests marks the device as an emulator. The tests
     * short-circuit, so the last one, which starts a process to read /proc/cpuinfo and blocks on
     * it, runs only when every property test has failed.
     */
    public static boolean isEmulator() {
        boolean ret = Build.MODEL.toLowerCase().contains("droid4x") ||
                Build.MODEL.toLowerCase().contains("mumu") ||
                Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.toLowerCase().contains("vbox") ||
                Build.FINGERPRINT.toLowerCase().contains("test-keys") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.toLowerCase().contains("droid4x") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.HARDWARE.equals("goldfish") ||
                Build.HARDWARE.equals("vbox86") ||
                Build.PRODUCT.equals("sdk") ||
                Build.PRODUCT.equals("google_sdk") ||
                Build.PRODUCT.equals("sdk_x86") ||
                Build.PRODUCT.equals("vbox86p") ||
                Build.SERIAL.equalsIgnoreCase("android") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk".equals(Build.PRODUCT) ||
                isIntelOrAmdCpu();

        return ret;
    }

    // Parses "h:m:s" or "m:s" (seconds may be fractional) into milliseconds
    public static int parseDurationMillis(String time) {
        int hours = 0;
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        // Fewer than two colon-separated parts gives 0; with more than three parts, those after
        // the third are ignored.
        String[] tokens = time.split(":");
        if (tokens.length < 2) {
            return 0;
        }
        int minutes;
        float seconds;
        try {
            // With three or more parts the first is hours; with two, minutes come first, as in
            // "02:03.5".
            if (tokens.length >= 3) {
                hours = Integer.parseInt(tokens[0]);
                minutes = Integer.parseInt(tokens[1]);
                seconds = Float.parseFloat(tokens[2]);
            } else {
                minutes = Integer.parseInt(tokens[0]);
                seconds = Float.parseFloat(tokens[1]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
        // Example: "1:02:03.5" is 3,600,000 + 120,000 + 3,500 = 3,723,500 ms. The hour and minute
        // terms are int products, so above about 596 hours they wrap. The sum is taken in float,
        // so beyond 2^24 ms (about 4.7 hours) results fall on steps larger than 1 ms.
        return (int) (hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000.0f);
    }

    /**
     * Any exception from dismiss is dropped, including the one thrown when the dialog's window has
     * already gone with its activity.
     */
    public static void dismissDialogSafely(ProgressDialog progressDialog) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public static void dismissQuietly(ProgressDialog progressDialog) {
        dismissDialogSafely(progressDialog);
    }

    /**
     * Explicit-uid form of getNotebookDir, used for the visitor folder "0" by migrateNotebookFiles
     * and prepareData.
     */
    public static String getNotebookDirFor(String uid) {
        return AppUtils.getAppDataRoot() + "/notebooks/" + uid + "/";
    }

    /**
     * Checks only the vcache copy under the MD5 name from getVcachePath. Unlike
     * filterMissingFiles, it does not look at the ZzvHolder temp file.
     */
    public static boolean hasCachedFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        String filePath = AppUtils.getVcachePath(fileName);
        if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static String toUnicodeEscape(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            String hexString = Integer.toHexString(input.charAt(i));
            hexString = padHex(hexString);
            sb.append("\\u" + hexString);
        }
        return sb.toString();
    }

    /**
     * Gives 32 lowercase hex digits for the signing certificate in getSignatureHash. If MD5 is
     * unavailable the builder stays empty and "" is returned.
     */
    private static String md5Hex(final byte[] source) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(source);
            byte[] tmp = md.digest();
            // 每个字节用两个 16 进制字符表示
            for (byte b : tmp) {
                int tmpByte = b & 0xff;
                if (Integer.toHexString(tmpByte).length() == 1) {
                    stringBuilder.append("0");
                    stringBuilder.append(Integer.toHexString(tmpByte));
                } else {
                    stringBuilder.append(Integer.toHexString(tmpByte));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public static String getOrderListDir() {
        return getDataDir() + "order_list/";
    }

    /**
     * Integer.parseInt accepts a leading sign and rejects anything outside int range. "-3" is
     * true; "3000000000" and "1.5" are false. Null also gives false, since parseInt throws
     * NumberFormatException for it.
     */
    public static boolean isNumeric(String string) {
        try {
            Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns, in input order, the names that have neither a vcache file nor a ZzvHolder temp
     * file. A name already in the result is skipped, so each absent name appears once; null or
     * empty input gives an empty list.
     */
    public static List<String> filterMissingFiles(List<String> fileNames) {
        List<String> ret = new ArrayList<>();

        if (fileNames == null || fileNames.isEmpty()) {
            return ret;
        }

        for (String fileName : fileNames) {
            if (ret.contains(fileName)) {
                continue;
            }
            String filePath = AppUtils.getVcachePath(fileName);
            File file = new File(filePath);
            if (!file.exists()) {
                // Falls back to the temp file, which may be null; the null check below covers
                // that.
                file = ZzvHolder.getTempZzFile(fileName);
            }
            if (file == null || !file.exists()) {
                ret.add(fileName);
            }
        }
        return ret;
    }

    /**
     * Maps a book name to its order list file in order_list. Books without an entry here, such as
     * the N-level lists or "collect", give "", and a null name throws.
     */
    public static String getOrderListPath(String book) {
        if (book.equals("大家日本语1")) return getOrderListDir() + "dj1_order_list.lst";
        if (book.equals("大家日本语2")) return getOrderListDir() + "dj2_order_list.lst";
        if (book.equals("新版标准日本语中级上"))
            return getOrderListDir() + "brzj1_order_list.lst";
        if (book.equals("新版标准日本语中级下"))
            return getOrderListDir() + "brzj2_order_list.lst";
        if (book.equals("新版标准日本语初级上"))
            return getOrderListDir() + "brcj1_order_list.lst";
        if (book.equals("新版标准日本语初级下"))
            return getOrderListDir() + "brcj2_order_list.lst";
        if (book.equals("日语五十音")) return getOrderListDir() + "fifty_order_list.lst";
        if (book.equals("新编日语1修订本")) return getOrderListDir() + "xb1_order_list.lst";
        if (book.equals("新编日语2修订本")) return getOrderListDir() + "xb2_order_list.lst";
        if (book.equals("新编日语3修订本")) return getOrderListDir() + "xb3_order_list.lst";
        if (book.equals("新编日语4修订本")) return getOrderListDir() + "xb4_order_list.lst";
        if (book.equals("综合日语1")) return getOrderListDir() + "zhry1_order_list.lst";
        if (book.equals("综合日语2")) return getOrderListDir() + "zhry2_order_list.lst";
        if (book.equals("综合日语3")) return getOrderListDir() + "zhry3_order_list.lst";
        if (book.equals("综合日语4")) return getOrderListDir() + "zhry4_order_list.lst";
        if (book.equals("大地日语初级1")) return getOrderListDir() + "ddcj1_order_list.lst";
        if (book.equals("大地日语初级2")) return getOrderListDir() + "ddcj2_order_list.lst";
        if (book.equals("大地日语中级1")) return getOrderListDir() + "ddzj1_order_list.lst";
        if (book.equals("大地日语中级2")) return getOrderListDir() + "ddzj2_order_list.lst";
        if (book.equals("大家的日语第二版1"))
            return getOrderListDir() + "v2dj1_order_list.lst";
        if (book.equals("大家的日语第二版2"))
            return getOrderListDir() + "v2dj2_order_list.lst";
        if (book.equals("高考日语词汇")) return getOrderListDir() + "gkry_order_list.lst";
        return "";
    }

    /**
     * Left-pads with zeros to four characters; a longer string is returned unchanged.
     */
    private static String padHex(String string) {
        int len = 4;
        int paddingLength = len - string.length();
        for (int i = 0; i < paddingLength; ++i) {
            string = "0" + string;
        }

        return string;
    }

    /**
     * Returns 0 when nothing needed restoring or every restore worked, 500 when the probe book
     * cannot be extracted or read, and 501 when restoring a book fails. It first reads one bundled
     * book from the password archive in the cache, proving the archive and the notebook engine
     * work. Then every known .cbk in the external folder that BinaryRead rejects is put back from
     * the archive. The NoteBook is disposed on every return.
     */
    public static int repairWordData() {
        int ret = 0;

        NoteBook noteBook = new NoteBook();
        noteBook.Initial();
        // This book serves as the probe; its cache copy is deleted only after the read succeeds.
        String defaultBookName = "N2考试基础词汇";
        String backupPath = AppUtils.getCacheDir() + defaultBookName + ".cbk";

        boolean success = FileHelper.unzipRawResourceWithPassword(R.raw.all_nbk,
                AppUtils.getCacheDir(),
                defaultBookName + ".cbk");

        if (!success) {
            AppUtils.logDebug("Fail to unzip file");
            noteBook.Dispose();
            return 500;
        }

        success = noteBook.BinaryRead(backupPath);
        if (!success) {
            AppUtils.logDebug("Fail to unzip file");
            noteBook.Dispose();
            return 500;
        }
        FileHelper.deleteFile(backupPath);

        // Clears the probe contents so the first scanned book is not read on top of them; the loop
        // clears again before each read for the same reason.
        noteBook.BookClear();

        File folder = new File(FileHelper.getExternalDir());
        File[] nbkFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".cbk");
            }
        });

        ArrayList<String> userBooks = new ArrayList<>();
        for (int i = 0; nbkFiles != null && i < nbkFiles.length; ++i) {
            String bookPath = nbkFiles[i].getPath();
            String bookCode = FileHelper.getBaseName(bookPath);
            // Files whose base name is not in KNOWN_BOOKS are skipped, so books the user made are
            // not touched here.
            boolean isPresetBook = AppUtils.isKnownBook(bookCode);
            if (!isPresetBook) {
                continue;
            }

            noteBook.BookClear();
            success = noteBook.BinaryRead(bookPath);
            // userBooks holds the known books that failed to load; only these are restored.
            if (!success) {
                userBooks.add(bookCode);
            }
        }

        if (userBooks.size() > 0) {
            int bookCount = userBooks.size();
            // When the failure count reaches the KNOWN_BOOKS size, the whole archive is extracted
            // in one pass instead of file by file. For example, 3 broken books take the else
            // branch and extract 6 files: a .cbk and its .cbk.mt each.
            if (bookCount >= 31) {
                FileHelper.unzipRawResource(R.raw.all_nbk, AppUtils.getNotebookDir());
                AppUtils.logDebug("restore all");
            } else {
                for (int i = 0; i < userBooks.size(); ++i) {
                    String bookName = userBooks.get(i);

                    success = FileHelper.unzipRawResourceWithPassword(R.raw.all_nbk, AppUtils.getNotebookDir(),
                            bookName + ".cbk");
                    // A book counts as restored only if both its .cbk and its .cbk.mt come out.
                    // The first failure returns 501 and leaves the books restored before it in
                    // place.
                    success = success && FileHelper.unzipRawResourceWithPassword(R.raw.all_nbk, AppUtils.getNotebookDir(),
                            bookName + ".cbk.mt");

                    if (!success) {
                        AppUtils.logDebug("fail restore " + bookName);
                        ret = 501;
                        noteBook.Dispose();
                        return ret;
                    }
                    AppUtils.logDebug("restore " + bookName);
                }
            }
        }
        noteBook.Dispose();

        return ret;
    }

    /**
     * Fixed file name inside the cache folder; the extra "/" is read as a single separator.
     */
    public static String getNbkHashPath() {
        return getCacheDir() + "/jpn_7.63_376_nbkhash.dat";
    }

    public static String fromUnicodeEscape(String unicodeEscapedString) {
        StringBuilder sb = new StringBuilder();
        String[] hex = unicodeEscapedString.split("\\\\u");
        for (int i = 1; i < hex.length; ++i) {
            int data = Integer.parseInt(hex[i], 16);
            sb.append((char) data);
        }
        String result = sb.toString();
        if (result.length() > 0) {
            return result;
        }
        return unicodeEscapedString;
    }

    /**
     * Sums file lengths recursively. Null, a plain file or an unreadable folder yields 0, because
     * listFiles returns null for them.
     */
    public static long folderSize(File dir) {
        long result = 0;
        if (dir == null || dir.listFiles() == null) {
            return result;
        }
        for (File f : dir.listFiles()) {
            if (f.isFile()) {
                result += f.length();
            } else {
                result += folderSize(f);
            }
        }
        return result;
    }

    /**
     * Looks up R.raw by field name through reflection, so the name is the raw file name without
     * extension. An absent name prints the stack trace and returns 0, which is not a valid
     * resource id.
     */
    public static int getRawResourceId(String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return 0;
        }
        int id = 0;
        try {
            Field field = R.raw.class.getField(resourceName);
            id = Integer.parseInt(field.get(null).toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * The first run extracts the collect archive and sets the initialised flag; a signed-in
     * account's first run (its first sync login on this device) takes over the visitor's books
     * instead. Later runs re-extract only if collect.cbk has gone missing.
     */
    public static void ensureCollectFiles() {
        // The visitor, uid "0", is skipped because its folder is the source that
        // migrateNotebookFiles copies from.
        if (!UserPrefs.isUserDataInitialed() && !"0".equals(UserPrefs.getUserId())) {
            migrateNotebookFiles(UserPrefs.getUserId());
        }
        if (!UserPrefs.isUserDataInitialed()) {
            File userDataFolder = new File(AppUtils.getNotebookDir());
            if (!userDataFolder.exists()) {
                userDataFolder.mkdirs();
            }
            // The archive is extracted before the flag is set, so an interruption between the two
            // repeats the extraction next time.
            FileHelper.unzipRawResource(R.raw.collect, AppUtils.getNotebookDir());
            UserPrefs.setUserDataInitialed(true);
        }

        // Checked on every call, so a deleted collect.cbk comes back even after initialisation.
        File collectFile = new File(AppUtils.getCollectPath());
        if (!collectFile.exists()) {
            FileHelper.unzipRawResource(R.raw.collect, AppUtils.getNotebookDir());
        }
    }

    /**
     * Code 84 returns its fixed text at once and ignores msg; every other code appends a non-empty
     * msg on a new line. For code 16 the detail is split on "#". With exactly one "#", the first
     * part is shown as the server time, so "X#Y" shows X. "a#b#c", or text with no "#", gives the
     * message without a time.
     */
    public static String buildErrorMessage(int code, String msg) {
        String result;
        if (code == 23) {
            // Code 23 reports the status text and detail that ErrorState holds.
            result = String.format("网络错误, 请稍后重试. 服务器响应 %s.\n%s", ErrorState.getStatusText(), ErrorState.getErrorDetail());
        } else if (code == 84) {
            return "手动放弃通信";
        } else if (code == 16) {
            String errorDetail = ErrorState.getErrorDetail();
            String serverTimestamp = "";
            if (errorDetail.contains("#")) {
                String[] tokens = errorDetail.split("#");
                if (tokens.length == 2) {
                    serverTimestamp = tokens[0];
                }
            }
            if (TextUtils.isEmpty(serverTimestamp)) {
                result = String.format("本地时间错误！请调整系统时间为北京时间，即可解除此错误。");
            } else {
                result = String.format("本地时间错误！请调整系统时间为北京时间(%s)，即可解除此错误。", serverTimestamp);
            }
        } else {
            // Any other code prints the stored detail followed by the code number.
            result = String.format("%s, 错误码 %d", ErrorState.getErrorDetail(), code);
        }

        if (!TextUtils.isEmpty(msg)) {
            result += "\n" + msg;
        }
        return result;
    }

    public static String getErrorMessage(int code, String msg) {
        return buildErrorMessage(code, msg);
    }

    public static String formatError(int code, String msg) {
        return buildErrorMessage(code, msg);
    }

    public static String formatErrorMessage(int code, String msg) {
        return buildErrorMessage(code, msg);
    }

    /**
     * millis is an absolute epoch time, not a span; the text counts down to it from now. Example:
     * 90 minutes ahead gives dd 0, hh 1, mm 30, so " 1 小时 30 分钟". Two or more hours without days
     * drops the minutes, and a past or current time gives "". Every non-empty result starts with a
     * space.
     */
    public static String formatCountdown(long millis) {
        try {
            long diffMillis = Math.max(0, millis - System.currentTimeMillis());
            if (diffMillis <= 0) {
                return "";
            }
            long dd = diffMillis / 1000 / 60 / 60 / 24;
            long hh = diffMillis / 1000 / 60 / 60 % 24;
            long mm = diffMillis / 1000 / 60 % 60;
            long ss = diffMillis / 1000 % 60;

            if (dd > 0) {
                return String.format(" %d 天 %d 小时", dd, hh);
            } else if (hh >= 2) {
                return String.format(" %d 小时", hh);
            } else if (hh > 0) {
                return String.format(" %d 小时 %d 分钟", hh, mm);
            } else if (mm > 0) {
                return String.format(" %d 分钟 %d 秒", mm, ss);
            } else if (ss > 0) {
                return String.format(" %d 秒", ss);
            } else {
                return "";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only the model-name test, one of the checks isEmulator also runs.
     */
    public static boolean isMuMuEmulator() {
        return Build.MODEL.toLowerCase().contains("mumu");
    }

    /**
     * Unlike ensureCollectFiles there is no initialised flag: the collect archive is extracted on
     * every call. The check below extracts again only if collect.cbk is still absent afterwards.
     */
    public static void ensureCollectDirs() {
        File userDataFolder = new File(AppUtils.getNotebookDir());
        if (!userDataFolder.exists()) {
            userDataFolder.mkdirs();
        }
        FileHelper.unzipRawResource(R.raw.collect, AppUtils.getNotebookDir());

        File collectFile = new File(AppUtils.getCollectPath());
        if (!collectFile.exists()) {
            FileHelper.unzipRawResource(R.raw.collect, AppUtils.getNotebookDir());
        }
    }

    /**
     * Truncates to whole seconds: 3,725,000 ms is 3725 s, giving "01:02:05", and 125,000 ms gives
     * "02:05". Hours are not wrapped at 24, and negative input gives negative fields.
     */
    public static String formatClock(long millis) {
        final int elapsedSeconds = (int) (millis / 1000);

        int ss = elapsedSeconds % 60;
        int mm = (elapsedSeconds / 60) % 60;
        int hh = elapsedSeconds / 3600;

        if (hh <= 0) {
            return String.format("%02d:%02d", mm, ss);
        } else {
            return String.format("%02d:%02d:%02d", hh, mm, ss);
        }
    }

    public static String formatTime(long millis) {
        return formatClock(millis);
    }

    /**
     * Like formatCountdown, but the target is parsed from date with pattern in the device zone,
     * and the text stops at minutes. 45 minutes ahead gives " 45 分钟", and less than a minute left
     * gives "". A date that does not parse gives "".
     */
    public static String formatCountdownFromDate(String date, String pattern) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(pattern)) {
            return "";
        }
        try {
            Date target = new SimpleDateFormat(pattern).parse(date);
            long diffMillis = Math.max(0, target.getTime() - System.currentTimeMillis());
            if (diffMillis <= 0) {
                return "";
            }
            long dd = diffMillis / 1000 / 60 / 60 / 24;
            long hh = diffMillis / 1000 / 60 / 60 % 24;
            long mm = diffMillis / 1000 / 60 % 60;

            if (dd > 0) {
                return String.format(" %d 天 %d 小时", dd, hh);
            } else if (hh >= 2) {
                return String.format(" %d 小时", hh);
            } else if (hh > 0) {
                return String.format(" %d 小时 %d 分钟", hh, mm);
            } else if (mm > 0) {
                return String.format(" %d 分钟", mm);
            } else {
                return "";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Accepts only ten to thirteen digits, the current lengths of epoch seconds and epoch
     * milliseconds. Signs and spaces fail the match, and null throws.
     */
    public static boolean isTimestamp(String time) {
        return time.matches("^[0-9]{10,13}$");
    }

    /**
     * MD5 of the first signing certificate's bytes, as 32 hex digits; a failed package lookup
     * leaves "". Only signatures[0] is read, so with several signers the others are ignored.
     */
    public static String getSignatureHash(Context context) {
        String signatureHash = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            byte[] certBytes = signatures[0].toByteArray();
            signatureHash = md5Hex(certBytes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return signatureHash;
    }

    /**
     * Same reflection lookup as getRawResourceId, against R.id.
     */
    public static int getIdResourceId(String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return 0;
        }
        int id = 0;
        try {
            Field field = R.id.class.getField(resourceName);
            id = Integer.parseInt(field.get(null).toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Prefix match, so anything may follow a listed prefix; empty or null gives false.
     */
    public static boolean isTalkGroupCode(String packageCode) {
        if (TextUtils.isEmpty(packageCode)) return false;
        if (packageCode.startsWith("Q5007_talk_group_v1") ||
                packageCode.startsWith("Q6010_talk_group_v1") ||
                packageCode.startsWith("Q6013_talk_group_v1") ||
                packageCode.startsWith("Q6016_talk_group_v1") ||
                packageCode.startsWith("Q6020_talk_group_v1") ||
                packageCode.startsWith("Q6023_talk_group_v1") ||
                packageCode.startsWith("Q6026_talk_group_v1")) {
            return true;
        }
        return false;
    }

    public static boolean isTalkGroupTag(String packageCode) {
        return isTalkGroupCode(packageCode);
    }

    /**
     * The path is external root / APP_NAME / default note type. Every folder helper starts here,
     * so changing the note type switches the whole data tree.
     */
    public static String getAppDataRoot() {
        File root = getExternalRoot();
        return root + "/" + APP_NAME + "/" + UserPrefs.getDefaultNoteType();
    }

    /**
     * Looks up the whole string, not each character: "か" gives "ka" and "きゃ" gives "kya", but "かき"
     * gives "" because no key matches it. Null or unmapped text gives "".
     */
    public static String romanize(String text) {
        initRomajiMap();

        String romaji = "";
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(romajiMap.get(text))) {
            romaji = romajiMap.get(text);
        }
        return romaji;
    }

    /**
     * Less than one mebibyte of usable space counts as low; for example 524,288 bytes is 0.5 and
     * gives true.
     */
    public static boolean hasLowStorage() {
        File rootFolder = getExternalRoot();
        double sdAvailSize = rootFolder.getUsableSpace();
        // One binary megabyte equals 1,048,576 bytes
        double free = sdAvailSize / 1048576;
        return free < 1;
    }

    /**
     * Writes one line "yyyy-MM-dd HH:mm:ss: versionCode<TAB>log" in the device zone. With append
     * false the file is truncated first. Any I/O error returns false.
     */
    public static boolean writeLog(String log, boolean append) {
        try {
            FileWriter fw = new FileWriter(new File(getLogFilePath()), append);
            int v = UserPrefs.getVersionCode();
            fw.write(String.format("%s: %d\t%s\n", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), v, log));
            fw.flush();
            fw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean writeLog(String log) {
        return writeLog(log, true);
    }

    /**
     * The tags are the batch types getBatchType returns for goods; a book can carry its own level
     * and the next. For example, "新版标准日本语初级下" gives BB, BC and GT. Unlisted or empty names give an
     * empty array.
     */
    public static String[] getBookTags(String book) {
        if (TextUtils.isEmpty(book)) {
            return new String[0];
        }

        if (book.equals("新版标准日本语初级上")) {
            return new String[]{"B", "BB"};
        } else if (book.equals("日语五十音")) {
            return new String[]{"B"};
        } else if (book.equals("新版标准日本语初级下")) {
            return new String[]{"BB", "BC", "GT"};
        } else if (book.equals("新版标准日本语中级上")) {
            return new String[]{"BC", "BD"};
        } else if (book.equals("新版标准日本语中级下")) {
            return new String[]{"BD", "NB"};
        } else if (book.equals("N2考试基础词汇")) {
            return new String[]{"NB", "NA"};
        } else if (book.equals("N1考试基础词汇")) {
            return new String[]{"NA"};
        } else if (book.equals("高考日语词汇")) {
            return new String[]{"GT", "GK"};
        } else if (book.equals("大家日本语1") || book.equals("大家的日语第二版1")) {
            return new String[]{"JA", "JB"};
        } else if (book.equals("大家日本语2") || book.equals("大家的日语第二版2")) {
            return new String[]{"JB"};
        }

        return new String[0];
    }

    /**
     * The sale statistics file, which uploadSaleLog sends and deletes on success.
     */
    public static String getStatLogPath() {
        return getCacheDir() + "stat_logfile.dat";
    }

    /**
     * Case-insensitive manufacturer test. setTextLocaleSafe uses it to skip setTextLocale on that
     * maker's devices.
     */
    private static boolean isNotCoolpad() {
        return !Build.MANUFACTURER.equalsIgnoreCase("Coolpad");
    }

    /**
     * A null activity gives 0; otherwise the height comes from the default display's metrics.
     */
    public static int getScreenHeight(Activity activity) {
        int screenHeight = 0;
        if (activity == null) {
            return screenHeight;
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        return screenHeight;
    }

    /**
     * timestamp is in seconds and is multiplied by 1000 in formatDateTimeInZone, so passing
     * milliseconds gives a year far in the future. The output uses the Shanghai zone.
     */
    public static String formatDateTime(long timestamp) {
        return formatDateTimeInZone(timestamp, TimeZone.getTimeZone("Asia/Shanghai"));
    }

    public static int getScreenWidth(Activity activity) {
        int screenWidth = 0;
        if (activity == null) {
            return screenWidth;
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        return screenWidth;
    }

    /**
     * packageInfo is a package name. The result is true only when that package is installed and
     * the MD5 of its first signature's text form equals this app's. An absent package throws
     * inside the try, and any exception returns false.
     */
    public static boolean isAppInstalledWithSameSignature(Context context, String packageInfo) {
        boolean returnVal = false;
        try {
            if (context == null || TextUtils.isEmpty(packageInfo)) {
                return returnVal;
            }
            PackageManager pManager = context.getPackageManager();
            PackageInfo installedPackageInfo = pManager.getPackageInfo(packageInfo, 0);

            if (installedPackageInfo != null) {
                // 进一步判断应用是否是同一签名
                PackageInfo packageInfo1 = pManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature zSignature = packageInfo1.signatures[0];

                PackageInfo packageInfo2 = pManager.getPackageInfo(packageInfo, PackageManager.GET_SIGNATURES);
                Signature targetSignature = packageInfo2.signatures[0];

                if (targetSignature != null && zSignature != null) {
                    String string1 = AppUtils.md5String(zSignature.toCharsString());
                    String string2 = AppUtils.md5String(targetSignature.toCharsString());

                    returnVal = string1.equals(string2);
                }
            }
        } catch (Exception e) {
        }
        return returnVal;
    }

    /**
     * Folder for the sentence library, created by createAppDirectories.
     */
    public static String getSentenceLibDir() {
        return getDataDir() + "sentence_combine_lib/";
    }

    /**
     * Only the language is tested, so every Chinese region or script variant counts.
     */
    public static boolean isChineseLocale(Context context) {
        String sysLang = context.getResources().getConfiguration().locale.getLanguage();
        if (sysLang.endsWith("zh")) {
            return true;
        }
        return false;
    }

    /**
     * The user agreement is asked for on Chinese systems.
     */
    public static boolean shouldShowAgreementHint(Context context) {
        return isChineseLocale(context);
    }

    /**
     * Maps a book or course name to its bundled release package. "大家日本语1" and "大家的日语第二版1" share
     * one package, and course names such as "N1考级辅导" share with the matching word list. Unknown
     * names give 0, and a null name throws in the switch.
     */
    public static int getBookRawResource(String bookName) {
        int rawId = 0;
        switch (bookName) {
            case "高考日语备考辅导": {
                rawId = R.raw.release_high_school_exam_v1;
                break;
            }
            case "N3培养计划": {
                rawId = R.raw.release_n3_exam_xwj_v1;
                break;
            }
            case "N1考级辅导":
            case "N1考试基础词汇": {
                rawId = R.raw.release_n1_exam_xwj_v3;
                break;
            }
            case "N2考级辅导":
            case "N2考试基础词汇": {
                rawId = R.raw.release_n2_exam_xwj_v3;
                break;
            }
            case "日语五十音": {
                rawId = R.raw.release_v3_50yin;
                break;
            }
            case "新版标准日本语中级上": {
                rawId = R.raw.release_brzj1_maki_v1;
                break;
            }
            case "新版标准日本语中级下": {
                rawId = R.raw.release_brzj2_maki_v1;
                break;
            }
            case "新版标准日本语初级上": {
                rawId = R.raw.release_brcj1_maki_v3;
                break;
            }
            case "新版标准日本语初级下": {
                rawId = R.raw.release_brcj2_haru_v2;
                break;
            }
            case "大家日本语1":
            case "大家的日语第二版1": {
                rawId = R.raw.release_dajia1_haruka_v1;
                break;
            }
            case "大家日本语2":
            case "大家的日语第二版2": {
                rawId = R.raw.release_dajia2_haruka_v1;
                break;
            }
            default:
                break;
        }
        return rawId;
    }

    public static String getSentenceLibIfoPath() {
        return getDataDir() + "sentence_lib.ifo";
    }

    /**
     * Another name for getSentenceLibIfoPath; both give the same file.
     */
    public static String getDictPath() {
        return getSentenceLibIfoPath();
    }

    /**
     * Memory-maps the whole file and decodes it with the platform default charset. A nonexistent
     * file or any I/O error gives "".
     */
    public static String readFileText(String filePath) {
        File file = new File(filePath);
        FileInputStream fis = null;
        String content = "";
        try {
            fis = new FileInputStream(file);
            FileChannel fc = fis.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            content = Charset.defaultCharset().decode(bb).toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            content = "";
        } catch (IOException e) {
            e.printStackTrace();
            content = "";
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * Masks the size bits of screenLayout. A value outside the four sizes gives "undefined", and a
     * null configuration gives "failGet".
     */
    public static String getScreenSizeName(Context context) {
        try {
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            switch (size) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return "small";

                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return "normal";

                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return "large";

                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return "xlarge";

                default:
                    return "undefined";
            }
        } catch (NullPointerException e) {
            return "failGet";
        }
    }

    /**
     * Copies the raw resource byte by byte and decodes it with the platform default charset. Id 0
     * gives "", and so does an I/O error. An id with no resource throws
     * Resources.NotFoundException from openRawResource.
     */
    public static String readRawResourceText(int resourceId) {
        if (resourceId == 0) {
            return "";
        }

        InputStream inputStream = CiDaoApplication.getAppContext().getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String result = "";
        try {
            int i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }

            inputStream.close();
            result = byteArrayOutputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
            result = "";
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The file name under vcache is the MD5 of fileName, so a given name (a URL, for example)
     * always maps to the same cache file. A name with slashes or query text still becomes a flat,
     * valid file name.
     */
    public static String getVcachePath(String fileName) {
        String filePath = AppUtils.getVcacheDir() + AppUtils.md5String(fileName);
        filePath = (new File(filePath)).getAbsolutePath();
        return filePath;
    }

    public static String buildServiceEmail(int logintype, String account) {
        //用户登录来源，1，微博，2微信，3QQ
        String ext = "@error.accounts.example";
        // Any other login type, including 0, keeps the fallback domain.
        switch (logintype) {
            case 1:
                ext = "@weibo.accounts.example";
                break;
            case 2:
                ext = "@wechat.accounts.example";
                break;
            case 3:
                ext = "@qq.accounts.example";
                break;
        }
        return account + ext;
    }

    /**
     * True only for a positive pending class id that the sync manager reports as neither joined
     * nor expired.
     */
    public static boolean needsUnlockCheck() {
        int classId = UserPrefs.getPendingClassId();
        return classId > 0
                && !SyncManagerHolder.getInstance().isClassJoined(classId)
                && !SyncManagerHolder.getInstance().isClassExpired(classId);
    }

    /**
     * Only index 30, "日语五十音", changes the result: it gets an 8-color palette. Every other name,
     * known or not, gets the 29-color one. A null book throws in the switch.
     */
    public static int[] getColorIds(String book) {
        int bookIndex;
        switch (book) {
            case "新编日语1修订本":
                bookIndex = 14;
                break;
            case "新编日语2修订本":
                bookIndex = 15;
                break;
            case "新编日语3修订本":
                bookIndex = 16;
                break;
            case "新编日语4修订本":
                bookIndex = 17;
                break;
            case "N4考试基础词汇":
                bookIndex = 12;
                break;
            case "大地日语中级1":
                bookIndex = 24;
                break;
            case "大地日语中级2":
                bookIndex = 25;
                break;
            case "大地日语初级1":
                bookIndex = 22;
                break;
            case "大地日语初级2":
                bookIndex = 23;
                break;
            case "N3考试800核心词汇":
                bookIndex = 10;
                break;
            case "N2考试800核心词汇":
                bookIndex = 8;
                break;
            case "日语五十音":
                bookIndex = 30;
                break;
            case "N1考试800核心词汇":
                bookIndex = 6;
                break;
            case "N5考试基础词汇":
                bookIndex = 13;
                break;
            case "新版标准日本语中级上":
                bookIndex = 2;
                break;
            case "新版标准日本语中级下":
                bookIndex = 3;
                break;
            case "新版标准日本语初级上":
                bookIndex = 4;
                break;
            case "新版标准日本语初级下":
                bookIndex = 5;
                break;
            case "N1考试基础词汇":
                bookIndex = 7;
                break;
            case "综合日语1":
                bookIndex = 18;
                break;
            case "综合日语2":
                bookIndex = 19;
                break;
            case "综合日语3":
                bookIndex = 20;
                break;
            case "综合日语4":
                bookIndex = 21;
                break;
            case "N2考试基础词汇":
                bookIndex = 9;
                break;
            case "大家日本语1":
                bookIndex = 0;
                break;
            case "大家日本语2":
                bookIndex = 1;
                break;
            case "高考日语词汇":
                bookIndex = 28;
                break;
            case "大家的日语第二版1":
                bookIndex = 26;
                break;
            case "大家的日语第二版2":
                bookIndex = 27;
                break;
            case "N3考试基础词汇":
                bookIndex = 11;
                break;
            default:
                bookIndex = -1;
                break;
        }
        // Both palettes run parallel to getIconIds, with 8 entries for this book and 29 for the
        // others, so the same position gives an icon and its color.
        if (bookIndex == 30) {
            return new int[]{
                    R.color.scolor_t1,
                    R.color.scolor_t2,
                    R.color.scolor_t3,
                    R.color.scolor_t4,
                    R.color.scolor_t5,
                    R.color.scolor_t6,
                    R.color.scolor_t7,
                    R.color.scolor_t8,
            };
        } else {
            return new int[]{
                    R.color.ic_1h0_color,
                    R.color.ic_1g0_color,
                    R.color.ic_1g1_color,
                    R.color.ic_1g2_color,
                    R.color.ic_1g3_color,
                    R.color.ic_1g4_color,
                    R.color.ic_1b0_color,

                    R.color.ic_2h0_color,
                    R.color.ic_2g0_color,
                    R.color.ic_2g1_color,
                    R.color.ic_2g2_color,
                    R.color.ic_2g3_color,
                    R.color.ic_2g4_color,
                    R.color.ic_2b0_color,

                    R.color.ic_3h0_color,
                    R.color.ic_3g0_color,
                    R.color.ic_3g1_color,
                    R.color.ic_3g2_color,
                    R.color.ic_3g3_color,
                    R.color.ic_3g4_color,
                    R.color.ic_3b0_color,

                    R.color.ic_4h0_color,
                    R.color.ic_4g0_color,
                    R.color.ic_4g1_color,
                    R.color.ic_4g2_color,
                    R.color.ic_4g3_color,
                    R.color.ic_4g4_color,
                    R.color.ic_4b0_color,

                    R.color.ic_ah0_color,
            };
        }
    }

    /**
     * Delegates to Downloader.encodeBase64.
     */
    public static String encodeString(String src) {
        return Downloader.encodeBase64(src);
    }

    public static void repairPreparedData() {
        // When the external folder holds fewer .cbk files than there are known books, the whole
        // notebook archive is extracted into the user's notebook folder. A folder that cannot be
        // listed counts as holding zero files.
        File folder = new File(FileHelper.getExternalDir());
        File[] nbkFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".cbk");
            }
        });
        int cbkCount = nbkFiles != null ? nbkFiles.length : 0;
        if (cbkCount < 31) {
            FileHelper.unzipRawResourceNoCheck(R.raw.all_nbk, AppUtils.getNotebookDir());
        }
    }

    /**
     * Out-of-range ids and unknown books fall back to ic_ah0, which is also the last entry of the
     * 29-icon list.
     */
    public static int getIconResId(String book, int id) {
        int[] ids = getIconIds(book);
        if (ids == null) {
            return R.drawable.ic_ah0;
        }
        if (id < 0 || id >= ids.length) {
            return R.drawable.ic_ah0;
        } else {
            return ids[id];
        }
    }

    /**
     * Same lookup on the 2x set, falling back to ic_ah0_2x.
     */
    public static int getIcon2xResId(String book, int id) {
        int[] ids = getIcon2xIds(book);
        if (ids == null) {
            return R.drawable.ic_ah0_2x;
        }
        if (id < 0 || id >= ids.length) {
            return R.drawable.ic_ah0_2x;
        } else {
            return ids[id];
        }
    }

    /**
     * Most books share 29 icons: four rows of seven (h0, g0 to g4, b0) and a closing ah0. "日语五十音"
     * has its own 8. Unknown names give null, and a null name throws.
     */
    public static int[] getIconIds(String book) {
        int[] ids;
        switch (book) {
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
            case "N4考试基础词汇":
            case "大地日语中级1":
            case "大地日语中级2":
            case "大地日语初级1":
            case "大地日语初级2":
            case "N3考试800核心词汇":
            case "N2考试800核心词汇":
            case "N1考试800核心词汇":
            case "N5考试基础词汇":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "N1考试基础词汇":
            case "综合日语1":
            case "综合日语2":
            case "综合日语3":
            case "综合日语4":
            case "N2考试基础词汇":
            case "大家日本语1":
            case "大家日本语2":
            case "高考日语词汇":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "N3考试基础词汇":
                ids = new int[]{
                        R.drawable.ic_1h0,
                        R.drawable.ic_1g0,
                        R.drawable.ic_1g1,
                        R.drawable.ic_1g2,
                        R.drawable.ic_1g3,
                        R.drawable.ic_1g4,
                        R.drawable.ic_1b0,

                        R.drawable.ic_2h0,
                        R.drawable.ic_2g0,
                        R.drawable.ic_2g1,
                        R.drawable.ic_2g2,
                        R.drawable.ic_2g3,
                        R.drawable.ic_2g4,
                        R.drawable.ic_2b0,

                        R.drawable.ic_3h0,
                        R.drawable.ic_3g0,
                        R.drawable.ic_3g1,
                        R.drawable.ic_3g2,
                        R.drawable.ic_3g3,
                        R.drawable.ic_3g4,
                        R.drawable.ic_3b0,

                        R.drawable.ic_4h0,
                        R.drawable.ic_4g0,
                        R.drawable.ic_4g1,
                        R.drawable.ic_4g2,
                        R.drawable.ic_4g3,
                        R.drawable.ic_4g4,
                        R.drawable.ic_4b0,

                        R.drawable.ic_ah0,
                };
                break;
            case "日语五十音":
                ids = new int[]{
                        R.drawable.t1,
                        R.drawable.t2,
                        R.drawable.t3,
                        R.drawable.t4,
                        R.drawable.t5,
                        R.drawable.t6,
                        R.drawable.t7,
                        R.drawable.t8,
                };
                break;
            default:
                ids = null;
                break;
        }
        return ids;
    }

    /**
     * Out-of-range ids fall back to ic_ah0_color, the last entry of the 29-color palette.
     */
    public static int getColorResId(String book, int id) {
        int[] ids = getColorIds(book);
        if (ids == null) {
            return R.color.ic_ah0_color;
        }
        if (id < 0 || id >= ids.length) {
            return R.color.ic_ah0_color;
        } else {
            return ids[id];
        }
    }

    /**
     * Under a minute prints only seconds. From one minute up it prints days, hours and minutes,
     * drops seconds, and stops at the first zero remainder. Example: 90,061,000 ms is 90,061 s,
     * giving "1天1小时1分"; 45,000 ms gives "45秒"; zero or negative gives "".
     */
    public static String formatDurationChinese(long duration) {
        StringBuilder timeStringBuilder = new StringBuilder();
        if (duration <= 0) {
            return timeStringBuilder.toString();
        }

        if (duration < 60 * 1000) {
            int ss = (int) (duration / 1000);
            String timeString = String.format("%d秒", ss);
            timeStringBuilder = timeStringBuilder.append(timeString);

            return timeStringBuilder.toString();
        }

        int intSeconds = (int) (duration / 1000);

        int dd = intSeconds / 3600 / 24;
        if (dd > 0) {
            intSeconds -= dd * 24 * 3600;
            String timeString = String.format("%d天", dd);
            timeStringBuilder = timeStringBuilder.append(timeString);
            if (intSeconds <= 0) {
                return timeStringBuilder.toString();
            }
        }

        int hh = intSeconds / 3600;
        if (hh > 0) {
            intSeconds -= hh * 3600;
            String timeString = String.format("%d小时", hh);
            timeStringBuilder = timeStringBuilder.append(timeString);
            if (intSeconds <= 0) {
                return timeStringBuilder.toString();
            }
        }

        int mm = intSeconds / 60;
        if (mm > 0) {
            String timeString = String.format("%d分", mm);
            timeStringBuilder = timeStringBuilder.append(timeString);
            intSeconds -= mm * 60;
            if (intSeconds <= 0) {
                return timeStringBuilder.toString();
            }
        }

        return timeStringBuilder.toString();
    }

    /**
     * Cuts from the first digit to the end of that line: "abc12def" gives "abc". The regex "."
     * does not match a line break, so text after a newline stays; for example "a1b\nc" gives
     * "a\nc".
     */
    public static String stripDigits(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text.replaceAll("\\d.*", "");
    }

    /**
     * Same layout and fallbacks as getIconIds, using the 2x drawables.
     */
    public static int[] getIcon2xIds(String book) {
        int[] ids;
        switch (book) {
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
            case "N4考试基础词汇":
            case "大地日语中级1":
            case "大地日语中级2":
            case "大地日语初级1":
            case "大地日语初级2":
            case "N3考试800核心词汇":
            case "N2考试800核心词汇":
            case "N1考试800核心词汇":
            case "N5考试基础词汇":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "N1考试基础词汇":
            case "综合日语1":
            case "综合日语2":
            case "综合日语3":
            case "综合日语4":
            case "N2考试基础词汇":
            case "大家日本语1":
            case "大家日本语2":
            case "高考日语词汇":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "N3考试基础词汇":
                ids = new int[]{
                        R.drawable.ic_1h0_2x,
                        R.drawable.ic_1g0_2x,
                        R.drawable.ic_1g1_2x,
                        R.drawable.ic_1g2_2x,
                        R.drawable.ic_1g3_2x,
                        R.drawable.ic_1g4_2x,
                        R.drawable.ic_1b0_2x,

                        R.drawable.ic_2h0_2x,
                        R.drawable.ic_2g0_2x,
                        R.drawable.ic_2g1_2x,
                        R.drawable.ic_2g2_2x,
                        R.drawable.ic_2g3_2x,
                        R.drawable.ic_2g4_2x,
                        R.drawable.ic_2b0_2x,

                        R.drawable.ic_3h0_2x,
                        R.drawable.ic_3g0_2x,
                        R.drawable.ic_3g1_2x,
                        R.drawable.ic_3g2_2x,
                        R.drawable.ic_3g3_2x,
                        R.drawable.ic_3g4_2x,
                        R.drawable.ic_3b0_2x,

                        R.drawable.ic_4h0_2x,
                        R.drawable.ic_4g0_2x,
                        R.drawable.ic_4g1_2x,
                        R.drawable.ic_4g2_2x,
                        R.drawable.ic_4g3_2x,
                        R.drawable.ic_4g4_2x,
                        R.drawable.ic_4b0_2x,

                        R.drawable.ic_ah0_2x,
                };
                break;
            case "日语五十音":
                ids = new int[]{
                        R.drawable.ic_t1_2x,
                        R.drawable.ic_t2_2x,
                        R.drawable.ic_t3_2x,
                        R.drawable.ic_t4_2x,
                        R.drawable.ic_t5_2x,
                        R.drawable.ic_t6_2x,
                        R.drawable.ic_t7_2x,
                        R.drawable.ic_t8_2x,
                };
                break;
            default:
                ids = null;
                break;
        }
        return ids;
    }

    /**
     * Only the 90, 180 and 270 degree orientation values rotate the bitmap. Mirrored orientations
     * and an unreadable file return it unchanged. A rotated result is a new bitmap, and the input
     * is not recycled here.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, String imagePath) {
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                bitmap = rotateBitmap(bitmap, 180.0f);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                bitmap = rotateBitmap(bitmap, 90.0f);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                bitmap = rotateBitmap(bitmap, 270.0f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Only gift type "C" picks the fifty-sound title; null or any other value keeps the default.
     */
    public static String getPrivateClassTitle(String giftType) {
        String title = "私房课服务";
        if ("C".equals(giftType)) {
            title = "五十音私房课";
        }
        return title;
    }

    /**
     * The class services the user holds, as comma-separated class codes.
     */
    public static String getClassServiceConfig() {
        return UserPrefs.getClassServiceCodes();
    }

    /**
     * String.split keeps empty parts in the middle but drops trailing ones, so "a,,b," gives ["a",
     * "", "b"].
     */
    public static String[] parseClassServices(String config) {
        return TextUtils.isEmpty(config) ? new String[0] : config.split(",");
    }

    /**
     * Hands the visitor's books to a new account. Visitor points reset to 0, each .cbk and .mt
     * file in folder "0" is copied into the uid folder, and the uid is marked initialised. Then
     * the bundled books are extracted back into folder "0". The copy must come before that
     * extraction, or the account would receive fresh books instead of the visitor's progress.
     */
    public static void migrateNotebookFiles(String uid) {
        UserPrefs.setVisitorPoint(0);

        String targetDirectory = AppUtils.getNotebookDirFor(uid);
        File targetFolder = new File(targetDirectory);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }
        String directory = AppUtils.getNotebookDirFor("0");
        File folder = new File(directory);
        File[] nbkFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The ".mt" test picks up the ".cbk.mt" companion file next to each book.
                return name.toLowerCase().endsWith(".cbk") || name.toLowerCase().endsWith(".mt");
            }
        });

        for (int i = 0; nbkFiles != null && i < nbkFiles.length; ++i) {
            AppUtils.logDebug(nbkFiles[i].getPath());
            String nbkPath = nbkFiles[i].getPath();
            FileHelper.copyFile(nbkPath, targetDirectory + FileHelper.getFileNameFromPath(nbkPath));
        }

        UserPrefs.setUserDataInitializedFor(true, uid);
        FileHelper.unzipRawResource(R.raw.all_nbk, AppUtils.getNotebookDirFor("0"));
        FileHelper.unzipRawResource(R.raw.collect, AppUtils.getNotebookDirFor("0"));
    }

    /**
     * User data defaults are set up once, guarded by the initialised flag; the directory pass runs
     * every time.
     */
    public static void prepareStorage() {
        if (!UserPrefs.isInitialedFlag()) {
            UserPrefs.initUserData();
        }
        createAppDirectories();
    }

    /**
     * The file that ensureCollectFiles and ensureCollectDirs check for and re-extract.
     */
    public static String getCollectPath() {
        return getNotebookDir() + "/collect.cbk";
    }

    /**
     * getPlaceholder returns one drawable for every teacher, so all teachers share this URI.
     */
    public static Uri getTeacherAvatarUri(int teacherId) {
        int id = getPlaceholder(teacherId);
        return buildResUri(id);
    }

    /**
     * Returns false when external storage is not mounted or the root cannot be made. Subfolders
     * are made only if absent, and their mkdirs results are not checked, so true means only that
     * the root exists.
     */
    public static boolean createAppDirectories() {
        if (!FileHelper.isSdCardMounted())
            return false;

        File root = new File(getAppDataRoot());
        boolean ret = root.exists() ? true : root.mkdirs();

        if (ret) {
            File d = new File(getNotebookDir());
            if (!d.exists())
                d.mkdirs();
            d = new File(getVoiceDir());
            if (!d.exists())
                d.mkdirs();
            d = new File(getVoiceHashListDir());
            if (!d.exists())
                d.mkdirs();
            d = new File(getCacheDir());
            if (!d.exists())
                d.mkdirs();
            d = new File(getVcacheDir());
            if (!d.exists())
                d.mkdirs();
            d = new File(getMiscCacheDir());
            if (!d.exists()) {
                d.mkdirs();
            }
            d = new File(getDataDir());
            if (!d.exists()) {
                d.mkdirs();
            }
            d = new File(getSentenceLibDir());
            if (!d.exists())
                d.mkdirs();
            d = new File(getOrderListDir());
            if (!d.exists()) {
                d.mkdirs();
            }
            d = new File(getEncodeLibDir());
            if (!d.exists()) {
                d.mkdirs();
            }
            d = new File(getToneLibDir());
            if (!d.exists()) {
                d.mkdirs();
            }
            return true;
        }

        logDebug("Fail to create directory: " + root.getAbsolutePath());
        return false;
    }

    /**
     * Base name of the open book's path; for example ".../N2考试基础词汇.cbk" gives "N2考试基础词汇", the form
     * the book-name switches in this class expect.
     */
    public static String getCurrentBookName() {
        NoteBook noteBook = NoteBookManager.getNoteBook();
        return FileHelper.getBaseName(noteBook.GetBookName());
    }

    /**
     * Drops the open notebook and its session; the next NoteBookManager.getNoteBook() reopens
     * them from the files.
     */
    public static void refreshSession() {
        NoteBookManager.release();
    }

    /**
     * Takes seconds and returns "yyyy-MM-dd HH:mm:ss" in the given zone. The multiplication is
     * done in long, so large values do not wrap.
     */
    private static String formatDateTimeInZone(long timestamp, TimeZone timeZone) {
        Date time = new Date(timestamp * 1000);
        String dateFormat = "yyyy-MM-dd HH:mm:ss";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        sdf.setTimeZone(timeZone);
        String text = sdf.format(time);
        return (text == null) ? "" : text;
    }

    /**
     * Shows the toast centered and raised 20 px, since a negative y offset moves it up. Empty or
     * null text shows nothing.
     */
    public static void showCenteredLongToast(String info) {
        if (TextUtils.isEmpty(info)) return;

        Toast toast = Toast.makeText(CiDaoApplication.getAppContext(), info, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, -20);
        toast.show();
    }

    public static void showHint(String info) {
        showCenteredLongToast(info);
    }

    /**
     * The same vfo cache file that clearVoiceCache deletes.
     */
    public static String getVoiceCachePath() {
        return AppUtils.getVoiceDir() + "misc_" + UserPrefs.getDefaultNoteType() + "-mp3-voc.vfo.cache";
    }

    /**
     * The expected data version of each book file; openBookWithUpgrade upgrades a file whose
     * stored version is lower. Unlisted books, such as the 800-word N1 and N2 lists or "collect",
     * give 0, so a file reporting version 0 or more opens as it is.
     */
    public static int getBookVersion(String bookName) {
        switch (bookName) {
            case "新编日语1修订本":
            case "N4考试基础词汇":
            case "大地日语中级1":
            case "N1考试基础词汇":
            case "综合日语3":
            case "N2考试基础词汇":
                return 3;
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "日语五十音":
            case "新版标准日本语初级下":
                return 2;
            case "新编日语4修订本":
            case "大地日语中级2":
            case "大地日语初级1":
            case "大地日语初级2":
            case "N3考试800核心词汇":
            case "N5考试基础词汇":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "新版标准日本语初级上":
            case "综合日语1":
            case "综合日语2":
            case "综合日语4":
            case "大家日本语1":
            case "大家日本语2":
            case "高考日语词汇":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "N3考试基础词汇":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Parses comma-separated tone numbers into digit drawables of the given mode. Any part that is
     * not an int, including " 2" with a leading space, makes the whole result empty. Numbers
     * outside 0 to 9, or a mode other than 0 or 1, give 0 entries. Example: "0,2" with mode 1
     * gives the black 0 and 2.
     */
    public static int[] getToneDrawableIds(String toneNumbers, int mode) {
        if (TextUtils.isEmpty(toneNumbers)) return new int[0];
        String[] numberStrings = toneNumbers.split(",");
        int length = numberStrings.length;
        int[] numbers = new int[length];
        for (int i = 0; i < length; ++i) {
            if (!isNumeric(numberStrings[i])) {
                return new int[0];
            }
            numbers[i] = getToneNumberResId(Integer.valueOf(numberStrings[i]), mode);
        }
        return numbers;
    }

    /**
     * Shows "+ 5" or "- 3" style text in a rounded, half-transparent black toast, and plays sound
     * 5 for gains and losses alike; 0 shows nothing.
     */
    public static void showPointToast(int point) {
        if (point == 0) return;
        String info = String.format("%c %d", point < 0 ? '-' : '+', Math.abs(point));
        Context context = CiDaoApplication.getAppContext();
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_point, null);
        GradientDrawable shape = new GradientDrawable();
        // ARGB with alpha 0x80, about half opacity.
        shape.setColor(0x80000000);
        shape.setCornerRadius(dpToPx(CiDaoApplication.getAppContext(), 5));
        layout.setBackground(shape);
        ((TextView) layout.findViewById(R.id.textView)).setText(info);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        SoundEffectPlayerHolder.getInstance().playSound(5);
    }

    /**
     * The note type in the file name keeps one list per data tree; prepareData writes the
     * compressed list here.
     */
    protected static String getOfflineNbkListPath() {
        String userType = UserPrefs.getDefaultNoteType();
        String fileName = "offline_" + userType + "_nbklist.dat";
        return FileHelper.getDataCacheDir() + fileName;
    }

    /**
     * Integer minutes and seconds only: "2:30" gives 150,000. Fractional seconds throw
     * NumberFormatException, and input with no colon throws ArrayIndexOutOfBoundsException.
     */
    public static long parseMinuteSecond(String minuteSecond) {
        String tokens[] = minuteSecond.split("\\:");
        long ret = 0;
        ret += Integer.valueOf(tokens[0]) * 60 * 1000;
        ret += Integer.valueOf(tokens[1]) * 1000;
        return ret;
    }

    public static String getToneLibDir() {
        return getDataDir() + "tone_lib/";
    }

    /**
     * Scales the HSV value by 0.8, so 1.0 becomes 0.8, and leaves hue and saturation alone.
     * Color.HSVToColor(float[]) returns a fully opaque color, so the input alpha is not kept.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Two library files serve the listed book families; the other books, and any unknown name,
     * give "". The checks have no else, so each one runs and the last match wins.
     */
    public static String getToneLibFile(String book) {
        String filePath = "";
        if (book.equals("大家日本语1")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("大家日本语2")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("新版标准日本语中级上")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("新版标准日本语中级下")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("新版标准日本语初级上")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("新版标准日本语初级下")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N1考试800核心词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N1考试基础词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N2考试800核心词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N2考试基础词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N3考试800核心词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N3考试基础词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N4考试基础词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("N5考试基础词汇")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";
        if (book.equals("日语五十音")) filePath = getToneLibDir() + "v3.12-52-br-tonelib.vfo";

        if (book.equals("新编日语1修订本")) filePath = getToneLibDir() + "v3.11-51-xb-tonelib.vfo";
        if (book.equals("新编日语2修订本")) filePath = getToneLibDir() + "v3.11-51-xb-tonelib.vfo";
        if (book.equals("新编日语3修订本")) filePath = getToneLibDir() + "v3.11-51-xb-tonelib.vfo";
        if (book.equals("新编日语4修订本")) filePath = getToneLibDir() + "v3.11-51-xb-tonelib.vfo";

        if (book.equals("综合日语1")) filePath = "";
        if (book.equals("综合日语2")) filePath = "";
        if (book.equals("综合日语3")) filePath = "";
        if (book.equals("综合日语4")) filePath = "";

        if (book.equals("大地日语初级1")) filePath = "";
        if (book.equals("大地日语初级2")) filePath = "";
        if (book.equals("大地日语中级1")) filePath = "";
        if (book.equals("大地日语中级2")) filePath = "";
        if (book.equals("大家的日语第二版1")) filePath = "";
        if (book.equals("大家的日语第二版2")) filePath = "";

        if (book.equals("高考日语词汇")) filePath = "";
        return filePath;
    }

    public static void showLongToast(String info) {
        showToastWithDuration(info, Toast.LENGTH_LONG);
    }

    /**
     * Count 0 removes the launcher badge; setBadge shows 1.
     */
    public static void clearBadge(Context context) {
        ShortcutBadger.applyCount(context, 0);
    }

    /**
     * Parent of the sentence, order list, encode and tone library folders; prepareData extracts
     * the language data here.
     */
    public static String getDataDir() {
        return getAppDataRoot() + "/data/";
    }

    /**
     * Only five books have a stage count; every other name gives 0.
     */
    public static int getBookStageCount() {
        String bookName = getCurrentBookName();
        switch (bookName) {
            case "日语五十音":
                return 9;
            case "新版标准日本语中级上":
                return 143;
            case "新版标准日本语中级下":
                return 179;
            case "新版标准日本语初级上":
                return 69;
            case "新版标准日本语初级下":
                return 168;
            default:
                return 0;
        }
    }

    /**
     * No empty check here, unlike the centered toast helpers.
     */
    public static void showToastWithDuration(String info, int duration) {
        Toast.makeText(CiDaoApplication.getAppContext(), info, duration).show();
    }

    public static void showTimedToast(String info, int duration) {
        showToastWithDuration(info, duration);
    }

    public static void showToast(String info, int duration) {
        showToastWithDuration(info, duration);
    }

    public static void showToast(String info) {
        showLongToast(info);
    }

    public static void setBadge(Context context) {
        ShortcutBadger.applyCount(context, 1);
    }

    /**
     * Day of month modulo the palette size. "basement" is not a book, so it gets the 29 colors:
     * day 1 gives index 1, and day 29 wraps to index 0.
     */
    public static int getDailyColorId() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int[] colorIds = AppUtils.getColorIds("basement");
        int colorLength = colorIds.length;
        int id = day % colorLength;
        if (id < colorLength) {
            return colorIds[id];
        } else {
            return R.color.review_color;
        }
    }

    /**
     * Cuts at the first "?", so the query is dropped along with any fragment after it; null or
     * empty input is returned as given.
     */
    public static String stripQuery(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        return url;
    }

    public static void showCenteredShortToast(String info) {
        if (TextUtils.isEmpty(info)) return;

        Toast toast = Toast.makeText(CiDaoApplication.getAppContext(), info, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, -20);
        toast.show();
    }

    /**
     * Decodes Base64, then prints each byte as two lowercase hex digits. Adding 0x100 before
     * toString forces a leading digit that substring(1) drops: 0x0a becomes "10a", then "0a".
     * "AQI=" decodes to 01 02 and gives "0102". Invalid Base64 throws IllegalArgumentException
     * from Base64.decode.
     */
    public static String base64ToHex(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        try {
            byte[] bytes = Base64.decode(string.getBytes("UTF-8"), Base64.NO_WRAP);
            String ret = "";
            for (int i = 0; i < bytes.length; i++) {
                ret += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
            }
            return ret.toLowerCase();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shifts date by days in the device zone; pattern defaults to "yyyyMMdd", and an empty date
     * means today. Setting the day field out of range rolls the month, so one day past a month's
     * end gives the next month's first day, and negative days step back. A parse failure returns
     * the date unchanged.
     */
    public static String addDaysToDate(String pattern, String date, int days) {
        try {
            String dateFormat = TextUtils.isEmpty(pattern) ? "yyyyMMdd" : pattern;
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            if (TextUtils.isEmpty(date)) {
                date = sdf.format(new Date());
            }
            Date parsed = sdf.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + days);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Upgrades an older book file before opening it. The bundled copy is extracted to the cache,
     * and the upgrade runs on a temp copy of the user file. That copy goes back only when ToolKit
     * reports 0, so a failed upgrade leaves the user file as it was. The book opens in every case,
     * upgraded or not.
     */
    public static boolean openBookWithUpgrade(NoteBook noteBook, String bookPath, String encodeLibPath) {
        String bookCode = FileHelper.getBaseName(bookPath);
        int dataVersion = noteBook.GetFileDataVersion(bookPath);
        int bookVersion = AppUtils.getBookVersion(bookCode);
        if (bookVersion > dataVersion) {
            String bookFileName = bookCode + ".cbk";
            String defaultNbkPath = AppUtils.getCacheDir() + bookFileName;

            boolean success = FileHelper.unzipRawResourceWithPassword(R.raw.all_nbk,
                    AppUtils.getCacheDir(),
                    bookFileName);
            if (success) {
                String tempPath = AppUtils.getCacheDir() + FileHelper.getFileNameFromPath(FileHelper.newTempPath());
                FileHelper.copyFile(bookPath, tempPath);

                int errorCode;
                // One book moving from data version 0 to 2 goes through ToolKit.SpeicalUpgrade
                // with mode 1; every other case uses the general Upgrade.
                if (bookVersion == 2 && dataVersion == 0 && bookCode.equals("新版标准日本语初级下")) {
                    errorCode = ToolKit.SpeicalUpgrade(tempPath, defaultNbkPath, 1);
                } else {
                    errorCode = ToolKit.Upgrade(tempPath, defaultNbkPath);
                }

                if (errorCode == 0) {
                    boolean rename = FileHelper.copyFile(tempPath, bookPath);
                    if (rename) {
                        ToolKit.updateModifiedTimeEx(bookPath);
                    }
                }
                FileHelper.deleteFile(tempPath);
            }
            // Runs even when extraction failed, in which case there may be no file to delete.
            FileHelper.deleteFile(defaultNbkPath);
        }
        // The engine's global book name is set before EncodeBookOpen reads the book.
        EngineBridge.getInstance().setOption("ztk_set_global_bookname", bookCode);
        boolean openResult = noteBook.EncodeBookOpen(bookPath, encodeLibPath);
        return openResult;
    }

    /**
     * Positions 1 to 30, with 0 for unknown names. This order is not the 0-based order inside
     * getColorIds: "日语五十音" is 15 here and 30 there. A null name throws.
     */
    public static int getBookIndex(String book) {
        if (book.equals("大家日本语1")) return 1;
        if (book.equals("大家日本语2")) return 2;
        if (book.equals("新版标准日本语中级上")) return 3;
        if (book.equals("新版标准日本语中级下")) return 4;
        if (book.equals("新版标准日本语初级上")) return 5;
        if (book.equals("新版标准日本语初级下")) return 6;
        if (book.equals("N1考试800核心词汇")) return 7;
        if (book.equals("N1考试基础词汇")) return 8;
        if (book.equals("N2考试800核心词汇")) return 9;
        if (book.equals("N2考试基础词汇")) return 10;
        if (book.equals("N3考试800核心词汇")) return 11;
        if (book.equals("N3考试基础词汇")) return 12;
        if (book.equals("N4考试基础词汇")) return 13;
        if (book.equals("N5考试基础词汇")) return 14;
        if (book.equals("日语五十音")) return 15;
        if (book.equals("新编日语1修订本")) return 16;
        if (book.equals("新编日语2修订本")) return 17;
        if (book.equals("新编日语3修订本")) return 18;
        if (book.equals("新编日语4修订本")) return 19;
        if (book.equals("综合日语1")) return 20;
        if (book.equals("综合日语2")) return 21;
        if (book.equals("综合日语3")) return 22;
        if (book.equals("综合日语4")) return 23;
        if (book.equals("大地日语初级1")) return 24;
        if (book.equals("大地日语初级2")) return 25;
        if (book.equals("大地日语中级1")) return 26;
        if (book.equals("大地日语中级2")) return 27;
        if (book.equals("大家的日语第二版1")) return 28;
        if (book.equals("大家的日语第二版2")) return 29;
        if (book.equals("高考日语词汇")) return 30;
        return 0;
    }

    public static int getBookId(String book) {
        return getBookIndex(book);
    }

    /**
     * Adds whole days plus a time of day to date. time is parsed with timePattern (default
     * "HHmmss"; an empty time means "000000"), and only its hour, minute and second are used.
     * Example: days 1 and time "083000" add 86,400 + 30,600 = 117,000 s. pattern defaults to
     * "yyyyMMdd-HHmmss" and date to now; a parse failure returns date.
     */
    public static String addTimeOffset(String date, String pattern, int days, String time, String timePattern) {
        try {
            String dateFormat = TextUtils.isEmpty(pattern) ? "yyyyMMdd-HHmmss" : pattern;
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            if (TextUtils.isEmpty(date)) {
                date = sdf.format(new Date());
            }
            Date parsed = sdf.parse(date);
            String timeText = TextUtils.isEmpty(time) ? "000000" : time;
            String timeFormat = TextUtils.isEmpty(timePattern) ? "HHmmss" : timePattern;
            SimpleDateFormat timeSdf = new SimpleDateFormat(timeFormat);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timeSdf.parse(timeText));
            long offset = (days * 24 * 3600 + calendar.get(Calendar.HOUR_OF_DAY) * 3600
                    + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) * 1000L;
            long target = parsed.getTime() + offset;
            return sdf.format(new Date(target));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Gender 1 picks the male default avatar; any other value picks the female one.
     */
    public static Uri getUserAvatarUri(int id, int gender) {
        int avatarId = getAvatarResId(id, gender);
        return buildResUri(avatarId);
    }

    /**
     * Launches only a package that passes isAppInstalledWithSameSignature, so one installed with
     * another signature gets the same not-installed toast. A package without a launch intent makes
     * startActivity throw, which shows the failure toast.
     */
    public static void launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            AppUtils.showLongToast("应用打开失败");
            return;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (isAppInstalledWithSameSignature(context, packageName)) {
                Intent appIntent = pm.getLaunchIntentForPackage(packageName);
                context.startActivity(appIntent);
            } else {
                AppUtils.showLongToast("未安装");
            }
        } catch (Exception e) {
            AppUtils.showLongToast("应用打开失败");
        }
    }

    /**
     * %02x formats a Byte as unsigned, so -1 prints "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        for (byte b : bytes) {
            stringBuffer.append(String.format("%02x", b));
        }
        return stringBuffer.toString();
    }

    /**
     * density times 160 is the dpi value; for example 2.0 gives "DEN 320".
     */
    public static String getDensityLabel(Context context) {
        return String.format("DEN %d", (int) (context.getResources().getDisplayMetrics().density * 160));
    }

    /**
     * Builds the group voice URL from the uid and gid folders, then "R" plus the message id and a
     * salted MD5 of "uid-user-voice-gid". The hash depends only on uid and gid, so every message
     * of one user in one group shares it. uid 7, gid 3 and mid 12 give
     * ".../group_voice/7/3/R12-<hash>.mp3".
     */
    public static String buildVoiceUrl(int uid, int gid, int mid) {
        String suffixHash = hashSocialDirName(String.format("%d-user-voice-%d", uid, gid));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3",
                "http://media.example/zzsocialbase/",
                uid, gid,
                mid,
                suffixHash);
    }

    /**
     * A talk-room line is stored under its voice URL; AudioPlayer maps that URL to the cache file.
     */
    public static String buildLineFileName(int uid, int gid, int mid) {
        return buildVoiceUrl(uid, gid, mid);
    }

    /**
     * Records entries as "kana|romaji", the shape splitBeforePipe and splitAfterPipe split.
     */
    public static void logRomajiEntry(String romaji) {
        initRomajiMap();

        // The argument is the kana key, and only mapped kana are passed on: "か" hands "か|ka" to
        // AppCacheManager.play with false.
        if (!TextUtils.isEmpty(romaji) && !TextUtils.isEmpty(romajiMap.get(romaji))) {
            String keyValuePair = String.format("%s|%s", romaji, romajiMap.get(romaji));
            AppCacheManager.getInstance().play(keyValuePair, false);
        }
    }

    // Reads little-endian 16-bit samples
    public static short[] bytesToShortArray(byte[] data) {
        // Two bytes per sample, low byte first, so {0x34, 0x12} gives 0x1234. An odd trailing byte
        // is ignored, and null gives null.
        if (data == null) {
            return null;
        }
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Same format as buildVoiceUrl.
     */
    public static String buildGroupVoiceMp3UrlV2(int uid, int gid, int mid) {
        String suffixHash = hashSocialDirName(String.format("%d-user-voice-%d", uid, gid));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3",
                "http://media.example/zzsocialbase/",
                uid, gid,
                mid,
                suffixHash);
    }

    public static String buildVoiceUrlV2(int uid, int gid, int mid) {
        return buildGroupVoiceMp3UrlV2(uid, gid, mid);
    }

    /**
     * Contact dialog whose account string depends on payment status. Paid users see
     * contact_wechat, others before_sale_wechat, and the copy button copies whichever is shown.
     * The phone button is hidden, qqContactTextView calls openServiceChat and then closes the
     * dialog, and label is folded into the prompt keys.
     */
    public static void showContactDialog(final Activity activity, final String label) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sale_contact_phone);

        TextView callPhoneButton = (TextView) dialog.findViewById(R.id.callPhoneButton);
        TextView okButton = (TextView) dialog.findViewById(R.id.okButton);
        TextView qqContactTextView = (TextView) dialog.findViewById(R.id.qqContactTextView);
        TextView copyWechatAccountTextView = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView wechatTextView = (TextView) dialog.findViewById(R.id.wechatTextView);

        final String verifyContact;
        String wechatNumber = activity.getResources().getString(R.string.contact_wechat);
        String wechatNumberBeforeSale = activity.getResources().getString(R.string.before_sale_wechat);
        if (SyncManagerHolder.getInstance().isPaidUser()) {
            verifyContact = wechatNumber;
        } else {
            verifyContact = wechatNumberBeforeSale;
        }
        wechatTextView.setText(String.format("微信：%s", verifyContact));

        copyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(verifyContact);
                AppUtils.showLongToast("微信号已复制");

                AppUtils.shouldShowPrompt(String.format("%s copy contact", label));
            }
        });

        callPhoneButton.setVisibility(View.INVISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        qqContactTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openServiceChat(activity);
                dialog.dismiss();
            }
        });

        AppUtils.shouldShowPrompt(String.format("%s pop contact", label));
        dialog.show();
    }

    public static void contactService(Activity activity, String label) {
        showContactDialog(activity, label);
    }

    public static void contactSupport(Activity activity, String label) {
        showContactDialog(activity, label);
    }

    /**
     * Passes an empty tag and the title "加入班级", which showContactServiceDialog turns into the
     * join-class wording.
     */
    public static void showJoinClassDialog(int classId) {
        showJoinGroupDialog(classId, "", "加入班级");
    }

    private static String getEncodeLibDir() {
        return getDataDir() + "encode_lib/";
    }

    /**
     * Same hash as buildVoiceUrl, but the file is named by the hash alone, with no message id.
     */
    public static String getUserVoicePath(int uid, int gid) {
        String suffixHash = hashSocialDirName(String.format("%d-user-voice-%d", uid, gid));
        return String.format("%sgroup_voice/%d/%d/%s.mp3",
                "http://media.example/zzsocialbase/",
                uid, gid,
                suffixHash);
    }

    /**
     * Sends the log file with version_code and user_id as a multipart POST. It returns early when
     * there is no log or FileHelper.checkPermission fails. The file is deleted only if the body is
     * exactly "succ"; any other body keeps it for the next attempt, and a failed request shows a
     * toast.
     */
    public static void uploadLogFile(final String uid) {
        File logFile = new File(getLogFilePath());
        if (!logFile.exists()) {
            return;
        }
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            return;
        }
        String version_code = String.format("%d", UserPrefs.getVersionCode());
        RequestParams params = new RequestParams();
        try {
            params.put("version_code", version_code);
            params.put("logfile", logFile);
            params.put("user_id", uid);
        } catch (FileNotFoundException e) {
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AppConfig.url("http://127.0.0.1/zzsync/getlog/"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                String result = new String(data);
                if (result.equals("succ")) {
                    FileHelper.deleteFile(getLogFilePath());
                }
                AppUtils.logDebug(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                AppUtils.showLongToast("发送错误报告失败！");
            }
        });
    }

    /**
     * The verification text is "userCode-goodCode", plus "-tag" when a tag is given; user code U,
     * good code G and tag "x" give "U-G-x".
     */
    public static void showJoinGroupDialog(int classId, String tag, String title) {
        String identifier = getClassIdentifier(classId);
        showContactServiceDialog(!TextUtils.isEmpty(tag) ? identifier + "-" + tag : identifier, title);
        logEvent(String.format("join group %d %s %s", classId, tag, title));
    }

    /**
     * Maps a book file path to its encode library. The base name selects the stem in BOOK_CODES,
     * e.g. ".../N2考试基础词汇.cbk" gives "n2-v7.63-376.ifo" in the encode_lib folder. Returns "" for an
     * unknown book or a missing library file. switchNotebook treats "" as failure.
     */
    public static String getEncodeLibPath(String bookFilePath) {
        String bookCode = FileHelper.getBaseName(bookFilePath);
        String dictCode = BOOK_CODES.get(bookCode);
        if (dictCode == null) return "";
        if (dictCode.equals("self-exp"))
            return dictCode;
        String zzvFileName = dictCode + ".ifo";
        String zzvFilePath = getEncodeLibDir() + zzvFileName;
        // The path is returned only when the file exists, so a library that prepareData has not
        // yet extracted counts as absent.
        return FileHelper.fileExists(zzvFilePath) ? zzvFilePath : "";
    }

    /**
     * Joins the user code and the class's good code: user code U and good code G give "U-G".
     */
    public static String getClassIdentifier(int classId) {
        String classCode = SyncManagerHolder.getInstance().getGoodCode(classId);
        return String.format("%s-%s", SyncManagerHolder.getInstance().getUserCode(), classCode);
    }

    /**
     * Despite its name this returns the full identifier; getClassCode returns the bare good code.
     */
    public static String getGoodCode(int classId) {
        return getClassIdentifier(classId);
    }

    public static String getClassCode(int classId) {
        return SyncManagerHolder.getInstance().getGoodCode(classId);
    }

    /**
     * Like uploadLogFile, but for the sale statistics file, with no version_code and with the int
     * uid sent as text; failures are only logged.
     */
    public static void uploadSaleLog(final int uid) {
        File logFile = new File(getStatLogPath());
        if (!logFile.exists()) {
            return;
        }
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            return;
        }
        RequestParams params = new RequestParams();
        String userPhoneString = String.format("%d", uid);
        try {
            params.put("logfile", logFile);
            params.put("user_id", userPhoneString);
        } catch (FileNotFoundException e) {
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String requestUrl = "http://127.0.0.1/zzsync/public/stat_log.php";
        client.post(AppConfig.url(requestUrl), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                String result = new String(data);
                if (result.equals("succ")) {
                    AppUtils.logDebug("send sale log succ.");
                    FileHelper.deleteFile(getStatLogPath());
                } else {
                    AppUtils.logDebug("send sale log fail");
                }
                AppUtils.logDebug(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                AppUtils.logDebug("send sale log fail");
            }
        });
    }

    /**
     * A title of exactly "联系客服" keeps the contact wording; any other title switches both the title
     * and the text to the join-class wording. The dialog cannot be cancelled, so only OK closes
     * it, and OK posts JoinGroupDialogDismissed.
     */
    protected static void showContactServiceDialog(final String identifyMessage, String title) {
        if (CiDaoApplication.getCurrentActivity() == null)
            return;
        if (CiDaoApplication.getCurrentActivity().isFinishing())
            return;

        String dialogTitle = "联系客服";
        String detailText;
        if (title.equals("联系客服")) {
            detailText = "请添加客服微信，发送验证信息后，获得相应服务。";
        } else {
            dialogTitle = "加入班级";
            detailText = "添加客服微信，发送验证码，客服君就会将你拉入班级群。";
        }

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_join_group);

        TextView shareTitle = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView detailInfoTextView = (TextView) dialog.findViewById(R.id.detailInfoTextView);
        TextView copyWechatAccountTextView = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView copyMessageTextView = (TextView) dialog.findViewById(R.id.copyMessageTextView);
        TextView identifyMessageTextView = (TextView) dialog.findViewById(R.id.identifyMessageTextView);

        shareTitle.setText(dialogTitle);
        detailInfoTextView.setText(detailText);
        identifyMessageTextView.setText(identifyMessage);

        copyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies contact_wechat whatever the payment status, unlike showContactDialog.
                AppUtils.copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
                AppUtils.showLongToast("微信号已复制");
            }
        });

        copyMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(identifyMessage);
                AppUtils.showLongToast("验证信息已复制");
            }
        });

        ((TextView) dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventBus.getDefault().post(new UiStateHolders.JoinGroupDialogDismissed());
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    public static String getEncodeSentenceNotePath() {
        return getDataDir() + "encode_sentence_note_lib.ifo";
    }

    /**
     * Folder holding the files named by getVcachePath; clearVcache empties it.
     */
    public static String getVcacheDir() {
        return getCacheDir() + "/vcache/";
    }

    public static void initStorage() {
        prepareStorage();
    }

    /**
     * Substring test on the joined, lowercased cpuinfo text; an empty read gives false.
     */
    public static boolean isIntelOrAmdCpu() {
        String cpuInfo = readCpuInfo();
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }

    public static String getVoiceDir() {
        return AppUtils.getAppDataRoot() + "/voice/";
    }

    /**
     * Reuses the join-group layout with the caller's text. The verification text is the identifier
     * for class 0, plus "-tag" when a tag is given. OK dismisses first and then calls
     * okClickListener, so a null listener throws on that click.
     */
    public static void showCustomDialog(String title, String text, String tag, final View.OnClickListener okClickListener) {
        if (CiDaoApplication.getCurrentActivity() == null)
            return;
        if (CiDaoApplication.getCurrentActivity().isFinishing())
            return;

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_join_group);

        TextView shareTitle = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView detailInfoTextView = (TextView) dialog.findViewById(R.id.detailInfoTextView);
        TextView copyWechatAccountTextView = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView copyMessageTextView = (TextView) dialog.findViewById(R.id.copyMessageTextView);
        TextView identifyMessageTextView = (TextView) dialog.findViewById(R.id.identifyMessageTextView);

        shareTitle.setText(title);
        detailInfoTextView.setText(text);
        String identifyMessage = AppUtils.getClassIdentifier(0);
        if (!TextUtils.isEmpty(tag)) {
            identifyMessage += "-" + tag;
        }
        identifyMessageTextView.setText(identifyMessage);

        copyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wechatAccount = CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat);
                AppUtils.copyToClipboard(wechatAccount);
                AppUtils.showLongToast("微信号已复制");
            }
        });

        final String identifyMessageCopy = identifyMessage;
        copyMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(identifyMessageCopy);
                AppUtils.showLongToast("验证信息已复制");
            }
        });

        TextView okButton = (TextView) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                okClickListener.onClick(v);
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Builds the table once; later calls return at the null check. Hiragana and katakana map to
     * the same romaji, ぢ and じ both give "ji", and づ and ず both give "zu". Small tsu and the
     * long-vowel mark have no entry.
     */
    private static void initRomajiMap() {
        if (romajiMap != null) {
            return;
        }
        romajiMap = new HashMap<String, String>();
        romajiMap.put("あ", "a");
        romajiMap.put("ア", "a");
        romajiMap.put("い", "i");
        romajiMap.put("イ", "i");
        romajiMap.put("う", "u");
        romajiMap.put("ウ", "u");
        romajiMap.put("え", "e");
        romajiMap.put("エ", "e");
        romajiMap.put("お", "o");
        romajiMap.put("オ", "o");
        romajiMap.put("か", "ka");
        romajiMap.put("カ", "ka");
        romajiMap.put("き", "ki");
        romajiMap.put("キ", "ki");
        romajiMap.put("く", "ku");
        romajiMap.put("ク", "ku");
        romajiMap.put("け", "ke");
        romajiMap.put("ケ", "ke");
        romajiMap.put("こ", "ko");
        romajiMap.put("コ", "ko");
        romajiMap.put("さ", "sa");
        romajiMap.put("サ", "sa");
        romajiMap.put("し", "shi");
        romajiMap.put("シ", "shi");
        romajiMap.put("す", "su");
        romajiMap.put("ス", "su");
        romajiMap.put("せ", "se");
        romajiMap.put("セ", "se");
        romajiMap.put("そ", "so");
        romajiMap.put("ソ", "so");
        romajiMap.put("た", "ta");
        romajiMap.put("タ", "ta");
        romajiMap.put("ち", "chi");
        romajiMap.put("チ", "chi");
        romajiMap.put("つ", "tsu");
        romajiMap.put("ツ", "tsu");
        romajiMap.put("て", "te");
        romajiMap.put("テ", "te");
        romajiMap.put("と", "to");
        romajiMap.put("ト", "to");
        romajiMap.put("な", "na");
        romajiMap.put("ナ", "na");
        romajiMap.put("に", "ni");
        romajiMap.put("ニ", "ni");
        romajiMap.put("ぬ", "nu");
        romajiMap.put("ヌ", "nu");
        romajiMap.put("ね", "ne");
        romajiMap.put("ネ", "ne");
        romajiMap.put("の", "no");
        romajiMap.put("ノ", "no");
        romajiMap.put("は", "ha");
        romajiMap.put("ハ", "ha");
        romajiMap.put("ひ", "hi");
        romajiMap.put("ヒ", "hi");
        romajiMap.put("ふ", "fu");
        romajiMap.put("フ", "fu");
        romajiMap.put("へ", "he");
        romajiMap.put("ヘ", "he");
        romajiMap.put("ほ", "ho");
        romajiMap.put("ホ", "ho");
        romajiMap.put("ま", "ma");
        romajiMap.put("マ", "ma");
        romajiMap.put("み", "mi");
        romajiMap.put("ミ", "mi");
        romajiMap.put("む", "mu");
        romajiMap.put("ム", "mu");
        romajiMap.put("め", "me");
        romajiMap.put("メ", "me");
        romajiMap.put("も", "mo");
        romajiMap.put("モ", "mo");
        romajiMap.put("や", "ya");
        romajiMap.put("ヤ", "ya");
        romajiMap.put("ゆ", "yu");
        romajiMap.put("ユ", "yu");
        romajiMap.put("よ", "yo");
        romajiMap.put("ヨ", "yo");
        romajiMap.put("ら", "ra");
        romajiMap.put("ラ", "ra");
        romajiMap.put("り", "ri");
        romajiMap.put("リ", "ri");
        romajiMap.put("る", "ru");
        romajiMap.put("ル", "ru");
        romajiMap.put("れ", "re");
        romajiMap.put("レ", "re");
        romajiMap.put("ろ", "ro");
        romajiMap.put("ロ", "ro");
        romajiMap.put("わ", "wa");
        romajiMap.put("ワ", "wa");
        romajiMap.put("を", "wo");
        romajiMap.put("ヲ", "wo");
        romajiMap.put("ん", "n");
        romajiMap.put("ン", "n");
        romajiMap.put("が", "ga");
        romajiMap.put("ガ", "ga");
        romajiMap.put("ぎ", "gi");
        romajiMap.put("ギ", "gi");
        romajiMap.put("ぐ", "gu");
        romajiMap.put("グ", "gu");
        romajiMap.put("げ", "ge");
        romajiMap.put("ゲ", "ge");
        romajiMap.put("ご", "go");
        romajiMap.put("ゴ", "go");
        romajiMap.put("ざ", "za");
        romajiMap.put("ザ", "za");
        romajiMap.put("じ", "ji");
        romajiMap.put("ジ", "ji");
        romajiMap.put("ず", "zu");
        romajiMap.put("ズ", "zu");
        romajiMap.put("ぜ", "ze");
        romajiMap.put("ゼ", "ze");
        romajiMap.put("ぞ", "zo");
        romajiMap.put("ゾ", "zo");
        romajiMap.put("だ", "da");
        romajiMap.put("ダ", "da");
        romajiMap.put("ぢ", "ji");
        romajiMap.put("ヂ", "ji");
        romajiMap.put("づ", "zu");
        romajiMap.put("ヅ", "zu");
        romajiMap.put("で", "de");
        romajiMap.put("デ", "de");
        romajiMap.put("ど", "do");
        romajiMap.put("ド", "do");
        romajiMap.put("ば", "ba");
        romajiMap.put("バ", "ba");
        romajiMap.put("び", "bi");
        romajiMap.put("ビ", "bi");
        romajiMap.put("ぶ", "bu");
        romajiMap.put("ブ", "bu");
        romajiMap.put("べ", "be");
        romajiMap.put("ベ", "be");
        romajiMap.put("ぼ", "bo");
        romajiMap.put("ボ", "bo");
        romajiMap.put("ぱ", "pa");
        romajiMap.put("パ", "pa");
        romajiMap.put("ぴ", "pi");
        romajiMap.put("ピ", "pi");
        romajiMap.put("ぷ", "pu");
        romajiMap.put("プ", "pu");
        romajiMap.put("ぺ", "pe");
        romajiMap.put("ペ", "pe");
        romajiMap.put("ぽ", "po");
        romajiMap.put("ポ", "po");
        romajiMap.put("きゃ", "kya");
        romajiMap.put("キャ", "kya");
        romajiMap.put("きゅ", "kyu");
        romajiMap.put("キュ", "kyu");
        romajiMap.put("きょ", "kyo");
        romajiMap.put("キョ", "kyo");
        romajiMap.put("しゃ", "sha");
        romajiMap.put("シャ", "sha");
        romajiMap.put("しゅ", "shu");
        romajiMap.put("シュ", "shu");
        romajiMap.put("しょ", "sho");
        romajiMap.put("ショ", "sho");
        romajiMap.put("ちゃ", "cha");
        romajiMap.put("チャ", "cha");
        romajiMap.put("ちゅ", "chu");
        romajiMap.put("チュ", "chu");
        romajiMap.put("ちょ", "cho");
        romajiMap.put("チョ", "cho");
        romajiMap.put("にゃ", "nya");
        romajiMap.put("ニャ", "nya");
        romajiMap.put("にゅ", "nyu");
        romajiMap.put("ニュ", "nyu");
        romajiMap.put("にょ", "nyo");
        romajiMap.put("ニョ", "nyo");
        romajiMap.put("ひゃ", "hya");
        romajiMap.put("ヒャ", "hya");
        romajiMap.put("ひゅ", "hyu");
        romajiMap.put("ヒュ", "hyu");
        romajiMap.put("ひょ", "hyo");
        romajiMap.put("ヒョ", "hyo");
        romajiMap.put("みゃ", "mya");
        romajiMap.put("ミャ", "mya");
        romajiMap.put("みゅ", "myu");
        romajiMap.put("ミュ", "myu");
        romajiMap.put("みょ", "myo");
        romajiMap.put("ミョ", "myo");
        romajiMap.put("りゃ", "rya");
        romajiMap.put("リャ", "rya");
        romajiMap.put("りゅ", "ryu");
        romajiMap.put("リュ", "ryu");
        romajiMap.put("りょ", "ryo");
        romajiMap.put("リョ", "ryo");
        romajiMap.put("ぎゃ", "gya");
        romajiMap.put("ギャ", "gya");
        romajiMap.put("ぎゅ", "gyu");
        romajiMap.put("ギュ", "gyu");
        romajiMap.put("ぎょ", "gyo");
        romajiMap.put("ギョ", "gyo");
        romajiMap.put("じゃ", "ja");
        romajiMap.put("ジャ", "ja");
        romajiMap.put("じゅ", "ju");
        romajiMap.put("ジュ", "ju");
        romajiMap.put("じょ", "jo");
        romajiMap.put("ジョ", "jo");
        romajiMap.put("びゃ", "bya");
        romajiMap.put("ビャ", "bya");
        romajiMap.put("びゅ", "byu");
        romajiMap.put("ビュ", "byu");
        romajiMap.put("びょ", "byo");
        romajiMap.put("ビョ", "byo");
        romajiMap.put("ぴゃ", "pya");
        romajiMap.put("ピャ", "pya");
        romajiMap.put("ぴゅ", "pyu");
        romajiMap.put("ピュ", "pyu");
        romajiMap.put("ぴょ", "pyo");
        romajiMap.put("ピョ", "pyo");
    }

    /**
     * Empty or null gives 0, but non-numeric text throws NumberFormatException, unlike isNumeric.
     */
    public static int parseUserId(String string) {
        if (TextUtils.isEmpty(string)) {
            return 0;
        }
        return Integer.parseInt(string);
    }

    /**
     * Rounds the millisecond duration up, so 1,001 ms gives 2 and 1,000 ms gives 1. Any failure,
     * including an absent duration entry, gives 0. The retriever and the stream are released in
     * finally either way.
     */
    public static int getAudioDurationSeconds(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        double ret;
        MediaMetadataRetriever mmr = null;
        FileInputStream inputStream = null;
        try {
            mmr = new MediaMetadataRetriever();
            inputStream = new FileInputStream(filePath);
            mmr.setDataSource(inputStream.getFD());

            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            ret = Math.ceil(Long.parseLong(durationStr) / 1000f);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (mmr != null) mmr.release();
            } catch (Exception e) {
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
            }
        }
        return (int) ret;
    }

    /**
     * Inverse of dpToPx with the same rounding: 100 px at density 2.625 is 38.1, giving 38.
     */
    public static int pxToDp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * Opens a book by name from the external folder. It fails when no encode library exists for it
     * (getEncodeLibPath returned ""). LoadingStartEvent is posted before the attempt, even when
     * the attempt then fails.
     */
    public static boolean switchNotebook(String bookName) {
        if (TextUtils.isEmpty(bookName)) {
            return false;
        }
        EventBus.getDefault().post(new UiStateHolders.LoadingStartEvent());

        // Books are opened from the external folder by name, so bookName must be the bare name
        // without ".cbk".
        String bookFilePath = FileHelper.getExternalDir() + bookName + ".cbk";
        String bookEncodeLibPath = AppUtils.getEncodeLibPath(bookFilePath);
        if (bookEncodeLibPath.length() > 0
                && AppUtils.openBookWithUpgrade(NoteBookManager.getNoteBook(), bookFilePath, bookEncodeLibPath)) {
            // The session is bound before the tone library opens because the tone library path is
            // read from it; the sync manager then gets the same path.
            NoteBookManager.session.bind(NoteBookManager.getNoteBook());
            NoteBookManager.getToneLib().openToneLib(NoteBookManager.session.getToneLibPath());
            UserPrefs.setLastNotebookName(FileHelper.getBaseName(bookName));
            SyncManagerHolder.getInstance().setCurrentToneLib(NoteBookManager.session.getToneLibPath());

            // Subscribers receive BookOpenedEvent before BookChangedEvent.
            EventBus.getDefault().post(new UiStateHolders.BookOpenedEvent());
            EventBus.getDefault().post(new UiStateHolders.BookChangedEvent());
            return true;
        }
        return false;
    }

    public static String getVoiceHashListDir() {
        return AppUtils.getAppDataRoot() + "/voice_hash_list/";
    }

    /**
     * Runs cat on /proc/cpuinfo, joins the lines with no separator and lowercases the result; any
     * I/O error gives "".
     */
    public static String readCpuInfo() {
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine;
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Deletes the direct entries of vcache, the .nomedia marker included, then puts the marker
     * back so the media scanner keeps skipping the folder. A subfolder with content stays, since
     * File.delete fails on it.
     */
    public static void clearVcache() {
        File vcacheDir = new File(getVcacheDir());
        if (vcacheDir.listFiles() != null) {
            for (File f : vcacheDir.listFiles()) {
                f.delete();
            }
        }
        FileHelper.createNoMediaFile(getVcacheDir());
    }

    public static void clearVideoCache() {
        clearVcache();
    }

    /**
     * Before KitKat this is the public external storage root. From KitKat on it is the first
     * app-specific external files folder, which is removed with the app.
     */
    public static File getExternalRoot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return Environment.getExternalStorageDirectory();
        }
        return ContextCompat.getExternalFilesDirs(CiDaoApplication.getAppContext(), null)[0];
    }

    /**
     * A package with raw resource 0 is loaded directly by good id. Any other id is picked from the
     * type's list by goodIndex, and an out-of-range index returns false. Callers identify the
     * result by request code 10 from the class-service page and 6 from the main page. args[0] is
     * used only when it is a HomeCardClickEvent.
     */
    public static boolean openPackageDetail(Activity activity, int goodId, int goodIndex, Object... args) {
        if (activity == null) {
            return false;
        }

        LessonGoodManager.VideoPackage videoPackage = null;
        boolean isInnerPackage = LessonGoodManager.getPackageRawRes(goodId) == 0;

        if (isInnerPackage) {
            videoPackage = LessonGoodManager.getInstance().loadSingleLessonPackage(goodId);
        } else {
            List<LessonGoodManager.VideoPackage> packageList = LessonGoodManager.getInstance().getPackagesForType(goodId);
            // A goodIndex past the end of the list gives false; a negative one throws from get.
            if (packageList != null && packageList.size() > goodIndex) {
                videoPackage = packageList.get(goodIndex);
            }
        }

        if (videoPackage == null) {
            return false;
        }

        Intent intent;
        // A package with a training plan opens ActivityTrainingPlan instead of the detail page.
        if (TextUtils.isEmpty(videoPackage.trainingPlan)) {
            intent = new Intent(activity, ActivityPackageDetail.class);
        } else {
            intent = new Intent(activity, ActivityTrainingPlan.class);
        }

        // An inner package is sent whole; a listed one is sent as good id and index, for the
        // target to look up again.
        if (isInnerPackage) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE", videoPackage);
        } else {
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", goodId);
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX", goodIndex);
        }

        if (activity instanceof ActivityClassService) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", true);
            activity.startActivityForResult(intent, 10);
        } else if (activity instanceof ActivityMainU1) {
            if (args != null && args.length > 0 && args[0] instanceof UiStateHolders.HomeCardClickEvent) {
                UiStateHolders.HomeCardClickEvent pageState = (UiStateHolders.HomeCardClickEvent) args[0];
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", pageState.subtitle);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", pageState.page);
            }
            activity.startActivityForResult(intent, 6);
        } else {
            activity.startActivity(intent);
        }

        return true;
    }

    public static boolean openGoodPurchase(Activity activity, int goodId, int goodIndex) {
        return openPackageDetail(activity, goodId, goodIndex);
    }

    public static boolean openVideoPackage(Activity activity, int goodId, int goodIndex) {
        return openPackageDetail(activity, goodId, goodIndex);
    }

    /**
     * Reads byte by byte and turns each byte into one char, so only single-byte text comes back
     * intact; multi-byte UTF-8 such as kana does not decode. After an error, whatever was read so
     * far is returned, and a nonexistent file gives "".
     */
    public static String readFileAsString(String filePath) {
        File file = new File(filePath);
        String content = "";
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                while (fis.available() > 0) {
                    content += (char) fis.read();
                }
            } catch (Exception e) {
                AppUtils.logDebug(e.toString());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return content;
    }

    /**
     * Re-encodes the bitmap as JPEG with quality scaled toward about 1 MB, then decodes it at half
     * width and height in RGB_565. Example: a 1000 by 1000 ARGB_8888 bitmap has 4000-byte rows and
     * 3906 KB in all, so quality is 1024 / 3906 * 100, about 26. The input bitmap is recycled, so
     * callers must not use it afterwards; an input that is already recycled gives null.
     */
    public static Bitmap compressBitmap(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int defaultMaxSize = 1024; //压缩图片最大不得超过1MB
        int options = 100;
        int size = image.getRowBytes() * image.getHeight() / 1024;
        if (size > defaultMaxSize) {
            options = (int) (((float) defaultMaxSize / size) * 100);
        }

        // 质量压缩
        if (!image.isRecycled()) {
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 2;// 此属性值控制图片的大小，即为缩放比例
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, opts);
        if (!image.isRecycled()) {
            image.recycle();
        }
        return bitmap;
    }

    /**
     * Same reflection lookup against R.drawable.
     */
    public static int getDrawableResId(String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return 0;
        }
        int id = 0;
        try {
            Field field = R.drawable.class.getField(resourceName);
            id = Integer.parseInt(field.get(null).toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static int getDrawableIdByName(String resourceName) {
        return getDrawableResId(resourceName);
    }

    public static int getDrawableId(String resourceName) {
        return getDrawableResId(resourceName);
    }

    /**
     * getDrawableIdByName, getDrawableId and getResourceId search drawables only; getResId also
     * tries raw resources.
     */
    public static int getResourceId(String resourceName) {
        return getDrawableResId(resourceName);
    }

    /**
     * A drawable of that name first, else a raw resource, else 0.
     */
    public static int getResId(String resourceName) {
        int id = getDrawableResId(resourceName);
        return id != 0 ? id : getRawResourceId(resourceName);
    }

    /**
     * Appends a fixed salt and hashes the result with Md5Util; an encoding or algorithm error
     * gives "".
     */
    public static String hashSocialDirName(String origin) {
        String salted = origin + "SOCIAL_DIR_SALT_PLACEHOLDER";
        try {
            return Md5Util.md5(salted);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Schedules ActivityLogin about 100 ms ahead with an RTC alarm, then ends the process; the
     * alarm outlives the process and starts the app again. FLAG_CANCEL_CURRENT drops any earlier
     * restart intent with this request code.
     */
    public static void restartApp() {
        Context context = CiDaoApplication.getAppContext();
        Intent intent = new Intent(context, ActivityLogin.class);
        PendingIntent restartIntent = PendingIntent.getActivity(
                context,
                20150502, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC,
                System.currentTimeMillis() + 100,
                restartIntent);

        System.exit(0);
    }

    public static void restartApplication() {
        restartApp();
    }

    /**
     * Hashes the platform default charset bytes of str into 32 lowercase hex digits. If MD5 is
     * unavailable this throws IllegalStateException, whereas md5Hex returns "".
     */
    public static String md5String(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md.digest(str.getBytes());

            return bytesToHex(md5Bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Needs exactly two parts, or the input comes back whole. "a|b" gives "a" and "a|b|c" gives
     * "a|b|c"; "a|" gives "a|", because split drops the trailing empty part.
     */
    public static String splitBeforePipe(String pair) {
        String[] tokens = pair.split("\\|");
        return tokens.length == 2 ? tokens[0] : pair;
    }

    public static String extractKanji(String word) {
        return splitBeforePipe(word);
    }

    public static String getKanjiText(String word) {
        return splitBeforePipe(word);
    }

    public static String getWordText(String word) {
        return splitBeforePipe(word);
    }

    // Highlights the bracketed part of the sentence, or else the word form / word itself
    public static String highlightMatch(String word, String form, String sentence) {
        // The first non-empty bracket pair in sentence wins, then form, then word; the winner is
        // wrapped in a bold orange tag. Example: in "今日は[雨]です" the bracketed part is replaced by a
        // highlighted "雨". Empty brackets "[]" do not count.
        Matcher matcher = Pattern.compile("\\[.*?\\]").matcher(sentence);
        boolean bracketed = false;
        String bracketText;
        String innerText;
        if (matcher.find()) {
            bracketText = matcher.group(0);
            if (bracketText.length() > 2) {
                innerText = bracketText.substring(1, bracketText.length() - 1);
                bracketed = true;
            } else {
                innerText = "";
            }
        } else {
            bracketText = "";
            innerText = "";
        }
        // Full-width tildes are removed from word and form; a word made only of tildes is kept as
        // it is.
        String trimmedWord = word.replace("\uff5e", "");
        if (trimmedWord.length() != 0) {
            word = trimmedWord;
        }
        String trimmedForm = form.replace("\uff5e", "");
        if (!bracketed) {
            // An empty form falls back to the word, so the word is tried twice.
            if (trimmedForm.length() == 0) {
                trimmedForm = word;
            }
            if (sentence.contains(trimmedForm)) {
                // replace changes every occurrence, so a repeated word is highlighted each time.
                return sentence.replace(trimmedForm, "<strong><font color='#ff5722'>" + trimmedForm + "</font></strong>");
            }
            if (sentence.contains(word)) {
                return sentence.replace(word, "<strong><font color='#ff5722'>" + word + "</font></strong>");
            }
            return sentence;
        }
        return sentence.replace(bracketText, "<strong><font color='#ff5722'>" + innerText + "</font></strong>");
    }

    public static String buildSentenceHtml(String word, String form, String sentence) {
        return highlightMatch(word, form, sentence);
    }

    /**
     * Rotates with filtering on; the source bitmap is not recycled here.
     */
    public static Bitmap rotateBitmap(Bitmap srcBitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap tempBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrix, true);
        return tempBitmap;
    }

    /**
     * Example: "a|b" gives "b", with the same fallback as splitBeforePipe.
     */
    public static String splitAfterPipe(String pair) {
        String[] tokens = pair.split("\\|");
        return tokens.length == 2 ? tokens[1] : pair;
    }

    public static String extractKana(String word) {
        return splitAfterPipe(word);
    }

    public static String getKanaText(String word) {
        return splitAfterPipe(word);
    }

    public static String getWordReading(String word) {
        return splitAfterPipe(word);
    }

    /**
     * Whole-string match, so empty text gives false and null throws.
     */
    public static boolean isAsciiLetters(String s) {
        return s.matches("[a-zA-Z]+");
    }

    /**
     * setBackground exists from API 16; older versions use setBackgroundDrawable.
     */
    public static void setBackgroundRes(Context context, View view, int drawableId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(context, drawableId));
        } else {
            view.setBackground(ContextCompat.getDrawable(context, drawableId));
        }
    }

    public static void setButtonDrawable(Context context, View view, int drawableId) {
        setBackgroundRes(context, view, drawableId);
    }

    public static void setViewBackground(Context context, View view, int drawableId) {
        setBackgroundRes(context, view, drawableId);
    }

    /**
     * The same five books that getBookStageCount counts.
     */
    public static boolean isPresetBook() {
        String bookName = getCurrentBookName();
        if (TextUtils.isEmpty(bookName)) {
            return false;
        }
        switch (bookName) {
            case "日语五十音":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
                return true;
            default:
                return false;
        }
    }

    public static String getKanjiVocabPath() {
        return getDataDir() + "kanji-voc-lib.ifo";
    }

    /**
     * Scans every installed package, without the signature check that
     * isAppInstalledWithSameSignature makes; any exception gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> pinfo = pm.getInstalledPackages(0); //获取所有已安装程序的包信息
            if (pinfo != null && !pinfo.isEmpty()) {
                for (int i = 0; i < pinfo.size(); i++) {
                    if (packageName.equals(pinfo.get(i).packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A Chinese language gets AppTheme and any other language ForeignAppTheme. setTheme affects
     * only views inflated afterwards, so this has to run before setContentView.
     */
    public static void applyLocaleTheme(Activity activity) {
        if (isChineseLocale(activity)) {
            activity.setTheme(R.style.AppTheme);
        } else {
            activity.setTheme(R.style.ForeignAppTheme);
        }
    }

    /**
     * The Shanghai calendar day as "yyyyMMdd".
     */
    public static String getTodayDate() {
        return formatDateKey(new Date());
    }

    /**
     * Uses the res scheme with the numeric id as the path, built from the id alone, with no
     * package.
     */
    public static Uri buildResUri(int id) {
        return new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(id))
                .build();
    }

    public static Uri getResUri(int id) {
        return buildResUri(id);
    }

    public static Uri getResourceUri(int id) {
        return buildResUri(id);
    }

    /**
     * True when this process is listed with any importance other than foreground; a process not
     * found gives false.
     */
    public static boolean isAppInBackground(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Saturation 0 removes color from how the view draws, without changing the image itself.
     */
    public static void setGrayscale(ImageView imageView) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.0f);
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * "yyyyMMdd-HHmmss" in the Shanghai zone.
     */
    public static String getCurrentTimestamp() {
        return formatTimestamp(new Date());
    }

    /**
     * Formats seconds in the device's zone instead of Shanghai.
     */
    public static String formatDateTimeLocal(long timestamp) {
        return formatDateTimeInZone(timestamp, TimeZone.getDefault());
    }

    /**
     * True for one basic hiragana or katakana letter only; voiced forms such as "が", small kana
     * and two-character text give false.
     */
    public static boolean isKanaChar(String text) {
        return !TextUtils.isEmpty(text) && text.length() <= 1
                && "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをんアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワヲン"
                .indexOf(text.charAt(0)) >= 0;
    }

    public static boolean needsStrokeOrderCheck(String text) {
        return isKanaChar(text);
    }

    /**
     * True when every character is hiragana or katakana. Empty text gives false.
     */
    public static boolean isKanaOnly(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isHiragana(text.charAt(i)) && !isKatakana(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before Honeycomb only the text clipboard exists; later versions get a plain-text clip
     * labelled "Copied Text".
     */
    public static void copyToClipboard(String info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboardManager = (ClipboardManager) CiDaoApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(info);
        } else {
            // Gets a handle to the clipboard service.
            android.content.ClipboardManager clipboardManager =
                    (android.content.ClipboardManager) CiDaoApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);

            // Creates a new text clip to put on the clipboard
            ClipData clipData = ClipData.newPlainText("Copied Text", info);

            // Set the clipboard's primary clip.
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    /**
     * Returns false if the folders cannot be made. Extraction runs once per version, or again when
     * a repair is flagged. The flags are set only after every step; any exception marks a repair
     * as needed and returns false, so the next call retries from the start.
     */
    public static boolean prepareData() {
        if (!createAppDirectories()) {
            return false;
        }

        if (!UserPrefs.isVersionDataEnsured() || UserPrefs.isNeedDataRepair()) {
            try {
                FileHelper.unzipRawResourceAndClean(R.raw.hanzi_data, AppUtils.getVoiceDir());
                // The sentence library and the books' encode libraries.
                FileHelper.unzipRawResourceAndClean(R.raw.jpn_data, AppUtils.getDataDir());
                // The book list the book chooser reads (BookCatalog), kept compressed.
                String bookList = FileHelper.newTempPath();
                FileHelper.extractRawResourceOrThrow(R.raw.offline_jpn_nbklist, bookList);
                // The temp book list is compressed into the note-type list path; a false result
                // aborts the whole run through the IOException.
                if (!ToolKit.compress_file(bookList, getOfflineNbkListPath())) {
                    throw new IOException("book list");
                }
                FileHelper.deleteFile(bookList);
                // The visitor (uid "0") starts with the bundled books, which each new account
                // takes over (migrateNotebookFiles); filled once, so the visitor's progress stays.
                if (!new File(getNotebookDirFor("0") + "collect.cbk").exists()) {
                    new File(getNotebookDirFor("0")).mkdirs();
                    FileHelper.unzipRawResourceAndClean(R.raw.all_nbk, getNotebookDirFor("0"));
                    FileHelper.unzipRawResourceAndClean(R.raw.collect, getNotebookDirFor("0"));
                }
                // Files are named by sound number. SoundEffectPlayer id 5, used for point rewards,
                // matches 5.dat extracted from point_get.
                FileHelper.extractRawResourceOrThrow(R.raw.ans_right, AppUtils.getCacheDir() + "/1.dat");
                FileHelper.extractRawResourceOrThrow(R.raw.ans_wrong, AppUtils.getCacheDir() + "/2.dat");
                FileHelper.extractRawResourceOrThrow(R.raw.stage_success3, AppUtils.getCacheDir() + "/3.dat");
                FileHelper.extractRawResourceOrThrow(R.raw.stage_fail, AppUtils.getCacheDir() + "/4.dat");
                FileHelper.extractRawResourceOrThrow(R.raw.point_get, AppUtils.getCacheDir() + "/5.dat");
                FileHelper.extractRawResourceOrThrow(R.raw.unlock, AppUtils.getCacheDir() + "/6.dat");
                FileHelper.extractRawResourceOrThrow(R.raw.unlocks, AppUtils.getCacheDir() + "/9.dat");
                FileHelper.extractRawResourceOrThrow(R.raw.quest_achieved_voice, AppUtils.getCacheDir() + "/10.dat");

                // .nomedia keeps the media scanner out of the cache and vcache folders.
                FileHelper.createNoMediaFile(getVcacheDir());
                FileHelper.createNoMediaFile(getCacheDir());
                UserPrefs.setVersionDataEnsured(true);
                UserPrefs.setNeedDataRepair(false);
            } catch (Exception e) {
                String msg = "Error: " + e.getMessage();
                UserPrefs.setVersionDataEnsured(false);
                UserPrefs.setNeedDataRepair(true);

                return false;
            }
        }

        return true;
    }

    /**
     * lessonIndex 0 has its own icon; otherwise lessonIndex 1 maps to the first entry. The shared
     * list holds 27 icons (six in the first row, seven in each of the others), so indexes 1 to 27
     * are valid and 28 falls back; "日语五十音" has 7.
     */
    public static int getLessonIconResId(String book, int lessonIndex) {
        if (lessonIndex == 0) {
            return R.drawable.l0_00;
        }
        int id = lessonIndex - 1;

        int[] ids = getLessonIcons(book);
        if (ids == null) {
            return R.drawable.l0_00;
        }
        if (id < 0 || id >= ids.length) {
            return R.drawable.l0_00;
        } else {
            return ids[id];
        }
    }

    /**
     * A special quest counts only when its id is outside the custom package range, 40000 to 49999.
     */
    public static boolean isQuestAvailable(int questId) {
        return Quest.isSpecialQuest(questId) && !isCustomPackageId(questId);
    }

    // 设置语言标签
    public static void setTextLocaleSafe(TextView textView, Locale locale) {
        // setTextLocale exists from API 17. Older versions, and the manufacturer that isNotCoolpad
        // excludes, skip the call.
        if (isNotCoolpad() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextLocale(locale);
        }
    }

    public static void setTextLocale(TextView textView, Locale locale) {
        setTextLocaleSafe(textView, locale);
    }

    /**
     * A "-" in the text selects "yyyyMMdd-HHmmss", otherwise "yyyyMMdd", read in the Shanghai
     * zone; empty or unparsable text gives null.
     */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }

        Date time = null;
        String dateFormat = date.contains("-") ? "yyyyMMdd-HHmmss" : "yyyyMMdd";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        sdf.setTimeZone(timeZone);
        try {
            time = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Lesson 0 is handled separately in getLessonIconResId, so entry 0 here is lesson 1. Unknown
     * names give null.
     */
    public static int[] getLessonIcons(String book) {
        int[] ids;
        switch (book) {
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
            case "N4考试基础词汇":
            case "大地日语中级1":
            case "大地日语中级2":
            case "大地日语初级1":
            case "大地日语初级2":
            case "N3考试800核心词汇":
            case "N2考试800核心词汇":
            case "N1考试800核心词汇":
            case "N5考试基础词汇":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "N1考试基础词汇":
            case "综合日语1":
            case "综合日语2":
            case "综合日语3":
            case "综合日语4":
            case "N2考试基础词汇":
            case "大家日本语1":
            case "大家日本语2":
            case "高考日语词汇":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "N3考试基础词汇":
                ids = new int[]{
                        R.drawable.l1_02,
                        R.drawable.l1_03,
                        R.drawable.l1_04,
                        R.drawable.l1_05,
                        R.drawable.l1_06,
                        R.drawable.l1_07,

                        R.drawable.l2_01,
                        R.drawable.l2_02,
                        R.drawable.l2_03,
                        R.drawable.l2_04,
                        R.drawable.l2_05,
                        R.drawable.l2_06,
                        R.drawable.l2_07,

                        R.drawable.l3_01,
                        R.drawable.l3_02,
                        R.drawable.l3_03,
                        R.drawable.l3_04,
                        R.drawable.l3_05,
                        R.drawable.l3_06,
                        R.drawable.l3_07,

                        R.drawable.l4_01,
                        R.drawable.l4_02,
                        R.drawable.l4_03,
                        R.drawable.l4_04,
                        R.drawable.l4_05,
                        R.drawable.l4_06,
                        R.drawable.l4_07,
                };
                break;
            case "日语五十音":
                ids = new int[]{
                        R.drawable.l_t1,
                        R.drawable.l_t2,
                        R.drawable.l_t3,
                        R.drawable.l_t4,
                        R.drawable.l_t5,
                        R.drawable.l_t6,
                        R.drawable.l_t7,
                };
                break;
            default:
                ids = null;
                break;
        }
        return ids;
    }

    /**
     * Compares the current book's base name; isStrictMode reuses this test.
     */
    public static boolean isFiftySoundBook() {
        String bookName = getCurrentBookName();
        if (bookName.equals("日语五十音")) return true;
        return false;
    }

    public static boolean isStrictMode() {
        return isFiftySoundBook();
    }

    /**
     * Full-screen dialog listing the outlines for qualityId together with its duration in days;
     * the exit icon closes it.
     */
    public static void showSaleDetailDialog(final int qualityId, Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog_full_screen);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sale_class_detail_info, null);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        ImageView exitButton = (ImageView) layout.findViewById(R.id.exit_ImageView);
        List<LessonGoodManager.LessonOutline> outlineList = LessonGoodManager.loadOutlines(qualityId);
        SaleClassDetailAdapter detailAdapter = new SaleClassDetailAdapter(context, outlineList,
                LessonGoodManager.getDurationDays(qualityId));

        ListView detailListView = (ListView) layout.findViewById(R.id.detail_listView);
        detailListView.setAdapter(detailAdapter);
        detailListView.setClipToPadding(false);

        layout.setVisibility(View.VISIBLE);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void openGoodIntro(int qualityId, Context context) {
        showSaleDetailDialog(qualityId, context);
    }

    /**
     * Returns the tag of the next level for the same good ids that getBatchType maps. Example: good
     * 69 has level "B" and next "BB".
     */
    public static String getNextLevelTag(int goodId) {
        // Ids 180 and 181 differ from getBatchType: 180 is "NB" there and "NA" here. 181, 100,
        // 126, 226 and 227 have no next tag and give "".
        switch (goodId) {
            case 9:
            case 177:
            case 184:
            case 185:
            case 228:
                return "B";
            case 69:
            case 172:
            case 202:
            case 217:
                return "BB";
            case 143:
            case 206:
            case 219:
                return "BD";
            case 168:
            case 212:
            case 222:
                return "BC";
            case 179:
            case 208:
            case 220:
                return "NB";
            case 180:
                return "NA";
            default:
                return "";
        }
    }

    public static void openServiceChat(Activity activity) {
    }

    /**
     * Half-open range: 40000 counts and 50000 does not.
     */
    public static boolean isCustomPackageId(int qualityId) {
        return qualityId >= 40000 && qualityId < 50000;
    }

    /**
     * A gift unlocks anything. User types 1 and 2 unlock only price 0, type 3 unlocks prices 0 and
     * 1, and any other type unlocks nothing except gifts.
     */
    public static boolean isUnlockedFor(int packageType, int price, boolean isGift, int userType) {
        if (isGift) return true;
        if (userType == 1 || userType == 2) {
            return price == 0;
        }
        if (userType == 3) {
            return price == 0 || price == 1;
        }
        return false;
    }

    public static boolean isItemUnlocked(int packageType, int price, boolean isGift, int userType) {
        return isUnlockedFor(packageType, price, isGift, userType);
    }

    /**
     * U+3041 to U+3096: small a through small ke, including voiced and small forms.
     */
    public static boolean isHiragana(char c) {
        return c >= '\u3041' && c <= '\u3096';
    }

    /**
     * U+30A1 to U+30FA. The long-vowel mark U+30FC lies outside, so isKanaOnly does not treat
     * "ラーメン" as kana-only.
     */
    public static boolean isKatakana(char c) {
        return c >= '\u30a1' && c <= '\u30fa';
    }

    public static void trackEventWithLabel(Context context, String eventKey, String label) {
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Maps a good id to its batch tag. Example: 69 is "B" here, getNextLevelTag(69) is "BB", and
     * getBookNameByCode(69) names the book. Unknown ids give "".
     */
    public static String getBatchType(int goodId) {
        switch (goodId) {
            case 9:
            case 69:
            case 172:
            case 177:
            case 184:
            case 185:
            case 202:
            case 217:
            case 228:
                return "B";
            case 100:
                return "JA";
            case 126:
                return "JB";
            case 143:
            case 206:
            case 219:
                return "BC";
            case 168:
            case 212:
            case 222:
                return "BB";
            case 179:
            case 208:
            case 220:
                return "BD";
            case 180:
                return "NB";
            case 181:
                return "NA";
            case 226:
                return "GT";
            case 227:
                return "GK";
            default:
                return "";
        }
    }

    /**
     * Inclusive bound: 100 counts, and so do 0 and negatives; isTeacher reuses the same test.
     */
    public static boolean isLegacyId(int userQuestId) {
        return userQuestId <= 100;
    }

    public static boolean isTeacher(int userId) {
        return isLegacyId(userId);
    }

    /**
     * Uses the same id groups as getNextLevelTag and getBatchType. Unknown ids give "".
     */
    public static String getBookNameByCode(int id) {
        switch (id) {
            case 9:
            case 177:
            case 184:
            case 185:
            case 228:
                return "日语五十音";
            case 69:
            case 172:
            case 202:
            case 217:
                return "新版标准日本语初级上";
            case 143:
            case 206:
            case 219:
                return "新版标准日本语中级上";
            case 168:
            case 212:
            case 222:
                return "新版标准日本语初级下";
            case 179:
            case 208:
            case 220:
                return "新版标准日本语中级下";
            case 180:
                return "N2考试基础词汇";
            case 181:
                return "N1考试基础词汇";
            default:
                return "";
        }
    }

    /**
     * Maps a good id to its release package. Ids that also name a book give the same package as
     * getBookRawResource for that book; for example 180 matches "N2考试基础词汇". Unknown ids give 0.
     */
    public static int getReleaseRawId(int id) {
        int resId;
        switch (id) {
            case 9:
                resId = R.raw.release_v3_50yin;
                break;
            case 69:
                resId = R.raw.release_brcj1_maki_v3;
                break;
            case 100:
                resId = R.raw.release_dajia1_haruka_v1;
                break;
            case 126:
                resId = R.raw.release_dajia2_haruka_v1;
                break;
            case 143:
                resId = R.raw.release_brzj1_maki_v1;
                break;
            case 168:
                resId = R.raw.release_brcj2_haru_v2;
                break;
            case 198:
                resId = R.raw.release_v1_50yin_class;
                break;
            case 199:
                resId = R.raw.release_v1_50yin_class_package;
                break;
            case 226:
                resId = R.raw.release_n3_exam_xwj_v1;
                break;
            case 227:
                resId = R.raw.release_high_school_exam_v1;
                break;
            case 179:
                resId = R.raw.release_brzj2_maki_v1;
                break;
            case 180:
                resId = R.raw.release_n2_exam_xwj_v3;
                break;
            case 181:
                resId = R.raw.release_n1_exam_xwj_v3;
                break;
            default:
                resId = 0;
                break;
        }
        return resId;
    }

    /**
     * Grades 0 to 3 have labels; any other value gives the error label.
     */
    public static String getRatingLabel(int grade) {
        switch (grade) {
            case 0:
                return "未评级";
            case 1:
                return "评级：B";
            case 2:
                return "评级：A";
            case 3:
                return "评级：S";
            default:
                return "出错啦";
        }
    }

    /**
     * Every teacher id gets the same placeholder drawable.
     */
    public static int getPlaceholder(int teacherId) {
        return R.drawable.ic_answer_question_default_teacher;
    }

    public static void logDebug(String msg) {
    }

    public static void debugLog(String msg) {
        logDebug(msg);
    }

    public static void log(String msg) {
        logDebug(msg);
    }

    public static void logInfo(String msg) {
        logDebug(msg);
    }

    public static void logError(String msg) {
        logDebug(msg);
    }

    public static void reportError(String msg) {
        logDebug(msg);
    }

    public static void showDebugMessage(Context context, String msg) {
    }

    public static boolean shouldShowPrompt(String promptKey) {
        return false;
    }

    /**
     * Gender 1 is male; every other value is female.
     */
    private static int getAvatarResId(int id, int gender) {
        if (gender == 1) {
            return R.drawable.default_avatar_male;
        } else {
            return R.drawable.default_avatar_female;
        }
    }

    /**
     * Mode 0 uses the dark-gray set and mode 1 the black set. Numbers outside 0 to 9, or any other
     * mode, give 0.
     */
    private static int getToneNumberResId(int number, int mode) {
        if (mode == 0) {
            switch (number) {
                case 0:
                    return R.drawable.ic_tone_number_0_drakgray;
                case 1:
                    return R.drawable.ic_tone_number_1_darkgray;
                case 2:
                    return R.drawable.ic_tone_number_2_darkgray;
                case 3:
                    return R.drawable.ic_tone_number_3_darkgray;
                case 4:
                    return R.drawable.ic_tone_number_4_darkgray;
                case 5:
                    return R.drawable.ic_tone_number_5_darkgray;
                case 6:
                    return R.drawable.ic_tone_number_6_darkgray;
                case 7:
                    return R.drawable.ic_tone_number_7_darkgray;
                case 8:
                    return R.drawable.ic_tone_number_8_darkgray;
                case 9:
                    return R.drawable.ic_tone_number_9_darkgray;
                default:
                    return 0;
            }
        } else if (mode == 1) {
            switch (number) {
                case 0:
                    return R.drawable.ic_tone_number_0_black;
                case 1:
                    return R.drawable.ic_tone_number_1_black;
                case 2:
                    return R.drawable.ic_tone_number_2_black;
                case 3:
                    return R.drawable.ic_tone_number_3_black;
                case 4:
                    return R.drawable.ic_tone_number_4_black;
                case 5:
                    return R.drawable.ic_tone_number_5_black;
                case 6:
                    return R.drawable.ic_tone_number_6_black;
                case 7:
                    return R.drawable.ic_tone_number_7_black;
                case 8:
                    return R.drawable.ic_tone_number_8_black;
                case 9:
                    return R.drawable.ic_tone_number_9_black;
                default:
                    return 0;
            }
        }
        return 0;
    }

    public static int getReviewColor(int id) {
        return 0;
    }

    /**
     * Ids 9 to 20 each have their own display name; every other id gets the default.
     */
    public static String getTeacherName(int teacherId) {
        switch (teacherId) {
            case 9:
                return "青青老师";
            case 10:
                return "朵朵老师";
            case 11:
                return "乐乐老师";
            case 12:
                return "晴川老师";
            case 13:
                return "宁宁老师";
            case 14:
                return "悠悠老师";
            case 15:
                return "秋秋老师";
            case 16:
                return "云云老师";
            case 17:
                return "林林老师";
            case 18:
                return "月月老师";
            case 19:
                return "星星老师";
            case 20:
                return "禾禾老师";
            default:
                return "最最老师";
        }
    }

    public static String getUserNameById(int teacherId) {
        return getTeacherName(teacherId);
    }

    /**
     * The teacher table holds no gender, so every teacher gets 0, the value getUserAvatarUri reads
     * as female.
     */
    public static int getTeacherGender(int teacherId) {
        return 0;
    }

    public static int getUserGenderById(int teacherId) {
        return getTeacherGender(teacherId);
    }

    public static void trackEvent(String eventKey) {
    }

    public static void logEvent(String eventKey) {
        trackEvent(eventKey);
    }
}
