/*
 * Runs question-and-answer requests through SyncManagerHolder on background RetryTasks and reports
 * back through small callback interfaces. In each attempt, if the first call fails and ErrorState
 * reports code 2, the sync method is called once more right away. Most calls show one shared
 * static ProgressDialog before starting and dismiss it in onResult; loadAnswerLists shows none. On
 * failure, the item and list callbacks get an empty item or empty lists instead of null. The class
 * also has helpers that compress an image, decide whether a question's comment hint is newer than
 * the cached one, and show the ban dialog.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionControlInfo;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.ActivityComment;
import app.data.ErrorState;
import top.zibin.luban.Luban;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuestionSyncHelper {
    /**
     * Shared by every request method here: showProgress creates it once and reuses it, and
     * dismissProgress closes and nulls it. Overlapping requests therefore share one dialog, and
     * the first to finish hides it.
     */
    public static ProgressDialog progressDialog;

    public interface ItemResultCallback<T> {
        void onResult(boolean success, T item);
    }

    public interface DualResultCallback<T> {
        void onResult(boolean success, T yourItems, T topItems);
    }

    public interface BooleanResultCallback {
        void onResult(boolean success);
    }

    public static void submitAnswerItem(final Context context, final AnswerQuestionItem item, final ItemResultCallback<AnswerQuestionItem> callback) {
        showProgress(context, "通信中");
        RetryTask retryTask = new RetryTask(new RetryTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public boolean attempt() {
                // The second call happens inside the same attempt, so a code-2 failure makes two
                // server calls before this attempt returns.
                boolean success = SyncManagerHolder.getInstance().submitAnswerItem(item);
                if (!success) {
                    // Retry once when the error code is 2
                    if (ErrorState.getErrorCode() == 2) {
                        return SyncManagerHolder.getInstance().submitAnswerItem(item);
                    }
                }
                return success;
            }

            @Override
            public void onResult(boolean success) {
                dismissProgress();
                if (success) {
                    if (callback != null) {
                        callback.onResult(success, item);
                    }
                } else {
                    if (callback != null) {
                        // A failed submit hands back a new empty AnswerQuestionItem rather than
                        // null, so callbacks must check success before reading its fields.
                        callback.onResult(false, new AnswerQuestionItem());
                    }
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public static String compressImage(Context context,String imagePath){
        File fileWithPath = new File(imagePath);
        if(!fileWithPath.exists()){
            return null;
        }else{
            File compressedFile;
            try {
                // Luban's get() compresses synchronously on the calling thread and returns a list;
                // the first entry is the output for the single loaded file, and files under the
                // ignoreBy threshold are left as they are.
                compressedFile = Luban.with(context).ignoreBy(1024).load(fileWithPath).get().get(0);
            } catch (IOException e1) {
                e1.printStackTrace();
                // A missing file and an IOException both return null, so callers cannot tell the
                // two apart.
                return null;
            }
            return compressedFile.getAbsolutePath();
        }
    }
    public static void submitAnswerWithFlag(final Context context, final AnswerQuestionItem item, final BooleanResultCallback callback) {
        showProgress(context, "通信中");
        RetryTask retryTask = new RetryTask(new RetryTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public boolean attempt() {
                boolean success = SyncManagerHolder.getInstance().submitAnswerWithFlag(item);
                if (!success) {
                    // Retry once when the error code is 2
                    if (ErrorState.getErrorCode() == 2) {
                        return SyncManagerHolder.getInstance().submitAnswerWithFlag(item);
                    }
                }
                return success;
            }

            @Override
            public void onResult(boolean success) {
                dismissProgress();
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
        retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loadAnswerLists(final DualResultCallback<List<AnswerQuestionItem>> callback) {
        // Both lists are created here and filled by the sync call inside the task; on success
        // onResult passes these same instances on.
        final List<AnswerQuestionItem> yourItems = new ArrayList<>();
        final List<AnswerQuestionItem> topItems = new ArrayList<>();
        RetryTask retryTask = new RetryTask(new RetryTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public boolean attempt() {
                boolean success = SyncManagerHolder.getInstance().loadAnswerLists(yourItems, topItems);
                if (!success) {
                    // Retry once when the error code is 2
                    if (ErrorState.getErrorCode() == 2) {
                        return SyncManagerHolder.getInstance().loadAnswerLists(yourItems, topItems);
                    }
                }
                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    if (callback != null) {
                        callback.onResult(success, yourItems, topItems);
                    }
                } else {
                    if (callback != null) {
                        // Failure passes two new empty lists, not the ones the task may have
                        // partly filled.
                        callback.onResult(false, new ArrayList<AnswerQuestionItem>(), new ArrayList<AnswerQuestionItem>());
                    }
                }
            }
        });
        retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loadAnswerItem(final Context context, final int itemId, final ItemResultCallback<AnswerQuestionItem> callback) {
        final List<AnswerQuestionItem> contentList = new ArrayList<>();
        showProgress(context, "通信中");
        RetryTask retryTask = new RetryTask(new RetryTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public boolean attempt() {
                boolean success = SyncManagerHolder.getInstance().loadAnswerItem(itemId, contentList);
                if (!success) {
                    // Retry once when the error code is 2
                    if (ErrorState.getErrorCode() == 2) {
                        return SyncManagerHolder.getInstance().loadAnswerItem(itemId, contentList);
                    }
                }
                return success;
            }

            @Override
            public void onResult(boolean success) {
                dismissProgress();
                if (success) {
                    if (callback != null) {
                        // Relies on a successful load having put at least one item into
                        // contentList; only the first item is delivered.
                        callback.onResult(success, contentList.get(0));
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, new AnswerQuestionItem());
                    }
                }
            }
        });
        retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Nulling the field makes the next showProgress build a new dialog for its own context.
        progressDialog = null;
    }

    public static boolean needsUpdate(AnswerQuestionItem item) {
        // The cached value is a per-question string in UserPrefs. The first check stores the
        // current hint and reports no update; later checks compare against it without updating the
        // cache.
        String cachedTime = UserPrefs.getLastCheckTeacherUpdateTime(item.getQuestionId());
        QuestionControlInfo control = item.getCommentInfo();
        if (control != null) {
            if (TextUtils.isEmpty(cachedTime)) {
                UserPrefs.setLastCheckTeacherUpdateTime(item.getQuestionId(), item.getCommentInfo().getHint());
                return false;
            } else {
                String hint = item.getCommentInfo().getHint();
                // String.compareTo is lexicographic, so the hint counts as newer when it sorts
                // after the cached text, e.g. "0906" after "0905"; equal strings and a null hint
                // give false.
                if (hint != null && hint.compareTo(cachedTime) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void showDebanDialog(final Activity activity) {
        // The positive button, labelled cancel, only closes the dialog; the negative one, the
        // unban request, opens ActivityComment set up for that request.
        new MaterialDialog.Builder(activity)
                .content("您的账号已被禁止答疑权限，希望您能够遵守网络文明，提出有价值的问题。")
                .positiveText("取消")
                .negativeText("申请解禁")
                .positiveColor(activity.getResources().getColor(R.color.answer_queston_dark_gray_text_color))
                .callback( new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        Intent intent = new Intent(activity, ActivityComment.class);
                        // The extras pass a preset comment tag and a minimum length of 5 to
                        // ActivityComment.
                        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "quiz:deban;");
                        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5);
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    private static void showProgress(Context context, String message) {
        // An existing dialog is reused even if it was built for another context, and only its
        // message changes; setCancelable(false) keeps the back key from dismissing it while a
        // request runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }
}
