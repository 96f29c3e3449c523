/*
 * Lets the user apply for account deletion. The button opens a dialog that requires typing a fixed
 * confirmation phrase. If the network is available, the app sends a placeholder contact and a
 * delete tag through the same ServerApi.sendComment call used for comments. On result 0 the task
 * logs out, clears the local database and opens the login screen in a fresh task; otherwise it
 * shows a failure toast. The task reaches the activity only through a WeakReference.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.CiDaoDatabaseHelper;
import com.bradedex.xz_cidao.tool.ServerApi;

import app.data.FileHelper;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.lang.ref.WeakReference;

public class ActivityDeleteAccount extends AppCompatActivity implements View.OnClickListener {

    /**
     * The typed text must equal this phrase exactly, with no trimming, and the phrase also serves
     * as the field's hint.
     */
    private static final String confirmText = "我愿意注销账号";
    private static final String placeholderEmail = "empty@contact.example";
    private static final String deleteTag = "account:delete;";
    private static final String applySuccessMsg = "申请注销成功";
    private static final String applyFailedMsg = "抱歉，申请注销失败，请稍后重试";
    private static final String verifyFailedMsg = "验证失败，请重新输入";

    private void sendDeleteRequest() {
        // The request body is only the delete tag, sent with the placeholder contact in the
        // contact slot.
        new DeleteAccountTask(this).execute(placeholderEmail, deleteTag);
    }

    /**
     * Static with a WeakReference, so a running task does not hold a strong reference to the
     * activity.
     */
    private static class DeleteAccountTask extends AsyncTask<String, String, Boolean> {

        int errorCode;
        private ProgressDialog progressDialog;
        private WeakReference<Activity> activityRef;

        DeleteAccountTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
            errorCode = 20;

            // The reference was set on the previous line, so get() returns the activity here.
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage(activityRef.get().getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String contact = strings[0];
            String comment = strings[1];
            errorCode = ServerApi.sendComment(contact, comment);
            // Only a result of 0 counts as an accepted application.
            return errorCode == 0;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (success) {
                // 提交申请后清空本地数据并登出
                AppUtils.showToast(applySuccessMsg);
                // Logout and database clearing happen before navigation, so the login screen opens
                // with no local account data.
                clearLocalDataAndLogout();
            } else {
                AppUtils.showToast(applyFailedMsg);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String message = values[0];
            progressDialog.setMessage(message);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        /**
         * 清空本地数据并登出
         */
        private void clearLocalDataAndLogout() {
            SyncManagerHolder.getInstance().logout();
            CiDaoDatabaseHelper.clear();
            // 跳转到登录界面
            goToLogin();
        }

        /**
         * 跳转到登录界面
         */
        private void goToLogin() {
            Intent intent = new Intent(activityRef.get(), ActivityLogin.class);
            // NEW_TASK together with CLEAR_TASK removes the existing activity stack, so Back
            // cannot return to screens of the deleted account.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activityRef.get().startActivity(intent);
            activityRef.get().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }
    }

    private void showConfirmDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(String.format("请输入“%s”以确认申请", confirmText));
        // create a LinearLayout contains an EditText
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearLayoutLp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The custom view is added without wrapping it in a scroll view.
        builder.customView(linearLayout, false);

        final AppCompatEditText editText = new AppCompatEditText(this);
        linearLayout.addView(editText);
        // The params are read after addView because the parent assigns LinearLayout params on add;
        // before that getLayoutParams would be null.
        LinearLayout.LayoutParams editTextLp = (LinearLayout.LayoutParams) editText.getLayoutParams();
        // 16 dp is converted to pixels and used for the left and right margins only.
        int margin = AppUtils.dpToPx(this, 16);
        editTextLp.setMargins(margin, 0, margin, 0);
        editText.setLayoutParams(editTextLp);
        editText.setHint(confirmText);

        builder.negativeText("取消");
        builder.positiveText("申请注销");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (editText.getText().toString().equals(confirmText)) {

                    // Without a network connection a message dialog is shown and no request is
                    // sent.
                    if(!FileHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                        FileHelper.showMessageDialog("您需要先联网", "", false, ActivityDeleteAccount.this);
                        return;
                    }

                    sendDeleteRequest();
                } else {
                    // On a mismatch the field is cleared and nothing is sent.
                    AppUtils.showToast(verifyFailedMsg);
                    editText.setText("");
                }
            }
        });
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("注销账号须知");
        }

        // This needs the content view set first, so onCreate calls initToolbar after
        // setContentView.
        findViewById(R.id.btn_delete_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete_account:
                showConfirmDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
