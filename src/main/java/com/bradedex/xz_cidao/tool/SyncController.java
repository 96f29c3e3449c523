/*
 * Runs a sync in an AsyncTask and reports its result as a SyncFinishedEvent on the EventBus. The
 * task logs in through the shared sync client, starts or continues the sync, and fetches a class
 * plan file when login succeeded and the download works. runSyncStep maps each step to a result
 * code, doInBackground chains the steps, and handleSyncResult on the main thread turns the final
 * code into the event. A SyncListener receives start, percent-progress and end callbacks, and the
 * task registers itself with the SyncManager to relay its progress reports. The syncing flag is
 * set by startSync and cleared when the task finishes.
 */
package com.bradedex.xz_cidao.tool;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.data.Downloader;
import app.data.ErrorState;
import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.SyncClient;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import de.greenrobot.event.EventBus;

public class SyncController {
    /**
     * True from startSync until the task's onPostExecute; read through isSyncing.
     */
    protected boolean syncing = false;
    private SyncTask syncTask;

    public void ensureNotSyncing() {
        if (!isSyncing()) {
        }
    }

    /**
     * Runs on the main thread with the code returned by doInBackground. Codes 4, 6, 7 and 10
     * forward ErrorState's code and message; 8 and 11 report success with code 0 and the text
     * "direct" or "sync". Code 9 and any other code, such as 12, post nothing.
     */
    private void handleSyncResult(int ErrorCode) {

        switch (ErrorCode) {
            case 4: {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                // Error code 18 only changes the log key; the posted event is the same.
                if (errorCode == 18) {
                    AppUtils.logDebug("s_login_fail");
                    EventBus.getDefault().post(new UiStateHolders.SyncFinishedEvent(errorCode, errorMessage));
                } else {
                    AppUtils.logDebug("s_error_code_msg");
                    EventBus.getDefault().post(new UiStateHolders.SyncFinishedEvent(errorCode, errorMessage));
                }
                break;
            }
            case 6: {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                AppUtils.logDebug("s_error_code_msg");
                EventBus.getDefault().post(new UiStateHolders.SyncFinishedEvent(errorCode, errorMessage));
                break;
            }
            case 7: {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                AppUtils.logDebug("s_error_code_msg");
                EventBus.getDefault().post(new UiStateHolders.SyncFinishedEvent(errorCode, errorMessage));
                break;
            }
            case 8:
                AppUtils.logDebug("s_sync_succ");
                EventBus.getDefault().post(new UiStateHolders.SyncFinishedEvent(0, "direct"));
                break;
            case 9:
                break;
            case 10: {
                AppUtils.logDebug("s_error_code_msg");
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                EventBus.getDefault().post(new UiStateHolders.SyncFinishedEvent(errorCode, errorMessage));
                break;
            }
            case 11:
                AppUtils.logDebug("s_sync_succ");
                EventBus.getDefault().post(new UiStateHolders.SyncFinishedEvent(0, "sync"));
                break;
            default:
                String.format("Error, incorrect answer %d", ErrorCode);
                break;
        }
    }

    /**
     * Called from the background thread with blocking client calls. Step 3 logs in and reads the
     * book name, returning 4 or 6 on failure. Step 4 starts the sync and returns 7 for sub-state
     * 0, 8 for sub-state 1 or a consistent cloud, and 9 otherwise. Step 5 continues a waiting sync
     * and returns 10 for a 0 result, else 11; any other step returns 12.
     */
    public int runSyncStep(int step, SyncClient syncClient) {
        int retcode;
        switch (step) {
            case 3: {
                String account = syncClient.getLoginAccountOrDefault();
                String secret = syncClient.getLoginSecretOrDefault();
                String type = UserPrefs.getDefaultNoteType();
                boolean bHasUserInfo = syncClient.Login(account,
                        secret, type,
                        UserPrefs.getIdentifyMkey(), "il");
                if (bHasUserInfo == false) {
                    String.format("Fail to Login! %s", syncClient.ErrorMsg());
                    retcode = 4;
                    break;
                }

                String bookname = syncClient.SyncBookname();
                if (bookname == null) {
                    String.format("Fail to get bookname! %s", syncClient.ErrorMsg());
                    retcode = 6;
                    break;
                } else {
                    if (bookname.length() >= 0)
                        ;
                }
            }
            // after logging in, step 3 continues like step 4
            case 4: {
                // Example: a sub-state of 2 with IsCloudConsist() false gives 9, which
                // doInBackground follows with step 5; with it true, the result is 8.
                int nSubState = syncClient.StartSync();
                if (nSubState == 0) {
                    retcode = 7;
                    break;
                } else if (nSubState == 1) {
                    retcode = 8;
                    break;
                } else if (!syncClient.IsCloudConsist()) {
                    retcode = 9;
                } else {
                    retcode = 8;
                }
            }
            break;
            case 5: {
                // ConvertWaitCode runs before ContinueSync on every step 5.
                syncClient.ConvertWaitCode();
                int WaitResult = syncClient.ContinueSync();

                retcode = (WaitResult == 0) ? 10 : 11;
            }
            break;
            default:
                retcode = 12;
                break;
        }
        return retcode;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Code 9 comes from step 4 when IsCloudConsist() is false; doInBackground then runs step 5.
     */
    public boolean isSyncNoOp(int message) {
        if (message == 9) {
            return true;
        }

        return false;
    }

    /**
     * Must be called on the main thread, as AsyncTask.execute requires. syncing is set before
     * execute, so isSyncing is true at once. The new task replaces the previous syncTask reference
     * and becomes the SyncManager's progress reporter.
     */
    public void startSync(boolean bFullSync, SyncListener listener) {
        SyncManager synClient = SyncManagerHolder.getInstance();
        syncing = true;
        syncTask = new SyncTask();
        syncTask.setListener(listener);
        syncTask.setFullSync(bFullSync);
        synClient.setProgressReport(syncTask);
        syncTask.execute();
    }

    /**
     * Callbacks run on the main thread: onSyncStart before the background work, onProgress for
     * each published update, and onSyncEnd after the result event is posted.
     */
    public interface SyncListener {

        void onSyncStart();

        void onSyncEnd();

        void onProgress(int percent, String message);

    }

        /**
         * Progress travels as two strings, the percent as decimal text and a message, because the
         * task's progress type is String.
         */
        public class SyncTask extends AsyncTask<Void, String, Integer> implements
        SyncManager.ProgressReportDelegate {
        protected SyncListener listener = null;
        protected boolean fullSync = false;

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onSyncStart();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Every publishProgress call in this class formats values[0] with "%d", so parseInt
            // gets plain decimal text.
            int percent = Integer.parseInt(values[0]);
            String message = values[1];
            // An empty message from the sync client is replaced by a default text before it
            // reaches the listener.
            if (TextUtils.isEmpty(message)) {
                message = "正在通信";
            }
            if (listener != null) {
                listener.onProgress(percent, message);
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            QuestSyncClient synClient = SyncManagerHolder.getInstance();
            publishProgress(String.format("%d", 0), "同步启动");
            // Step 3 also runs step 4, so code is one of 4, 6, 7, 8 or 9 here.
            int code = runSyncStep(3, synClient);
            // The class plan file named by the login's server config; the class service lists it.
            String classPlanPath = AppUtils.getCacheDir() + "class_plan.json";
            // Skipped when login failed with code 4; readResult is called only when the download
            // succeeded.
            if (code != 4 && Downloader.downloadFile(synClient.getClassPlanUrl(), classPlanPath)) {
                synClient.readResult(classPlanPath);
            }
            // Only code 9 leads to step 5, whose 10 or 11 becomes the final result; every other
            // code is returned unchanged. Each path publishes 100 percent before returning.
            if (isSyncNoOp(code)) {

                    if (!synClient.CanAutoSync()) {
                        code = runSyncStep(5, synClient);
                        publishProgress(String.format("%d", 100), "同步结束");
                        return code;
                    } else {

                        code = runSyncStep(5, synClient);
                        publishProgress(String.format("%d", 100), "同步结束");
                        return code;
                    }

            } else {
                publishProgress(String.format("%d", 100), "同步结束");
                return code;
            }
        }

        @Override
        protected void onPostExecute(Integer message) {
            // Cleared before the result event and onSyncEnd, so listeners already see isSyncing()
            // as false.
            syncing = false;
            handleSyncResult(message);
            if (listener != null) {
                listener.onSyncEnd();
            }
        }

        public void setFullSync(boolean fullSync) {
            this.fullSync = fullSync;
        }

        public void setListener(SyncListener listener) {
            this.listener = listener;
        }

        @Override
        public void reportProgress(int progress, String msg) {
            String.format("%d %s", progress, msg);
            publishProgress(String.format("%d", progress), msg);
        }
    }
}
