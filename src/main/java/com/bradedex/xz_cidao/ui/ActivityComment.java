/*
 * Collects a free-text comment and an optional contact and sends both to the server through
 * ServerApi.sendComment on a background AsyncTask. onCreate reads a mode, a prefix and a minimum
 * length from intent extras. It also prefills the stored e-mail for own-account logins and, for
 * paid users, shows a WeChat line whose ID is copied when tapped. submitComment builds the payload
 * text. SubmitCommentTask blocks the screen with a progress dialog, skips a resend identical to
 * the last successful one, and reports success or the server's error code in a dialog.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.tool.AppUtils;

import app.data.FileHelper;

public class ActivityComment extends AppCompatActivity implements View.OnClickListener {
    protected TextView bottomHintTextView;
    protected TextView bottomWechatTextView;
    protected Button submitButton;
    protected EditText contactEditText;
    protected EditText commentEditText;
    /**
     * Holds contact + comment of the last send the server accepted; onCreate resets it to "" so
     * the first submit is never skipped.
     */
    protected String lastComment;
    private View toolbarShadow;
    /**
     * Only mode 0 changes behaviour in this class: it sets the title and hint and enables the
     * success dialog; other values keep the layout's defaults and show nothing on success.
     */
    private int commentMode = 0;
    private String commentExtra = "";
    /**
     * A value of 0 turns the short-comment marker off.
     */
    private int minLength = 0;

    private void submitComment() {
        // Both inputs are trimmed, so a comment of only spaces counts as empty and just shows the
        // hint toast.
        String contact = contactEditText.getText().toString().trim();
        String commentS = commentEditText.getText().toString().trim();

        if (commentS.length() > 0) {
            if (contact.trim().length() == 0)
                contact = "empty@contact.example"; // Empty Contact

            if (commentS.length() == 0) {
                AppUtils.showToast(getString(R.string.content_hint_string));
                return;
            }
            String extra = commentExtra;
            // Example: with an empty extra and minLength 10, the 5-character comment "hello" is
            // sent as "short;hello"; at 10 or more characters no marker is added.
            if (minLength > 0) {
                if (commentS.length() < minLength) {
                    extra += "short;";
                }
            }
            if (!TextUtils.isEmpty(extra))
                commentS = extra + commentS;
            // The order matters: doInBackground reads the contact from index 0 and the comment
            // from index 1.
            new SubmitCommentTask().execute(contact, commentS);
        } else if (commentS.length() == 0) {
            AppUtils.showToast(getString(R.string.content_hint_string));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submitButton) {
            submitComment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyLocaleTheme(this);

        setContentView(R.layout.activity_comment_u2);

        // Missing int extras default to 0, which means mode 0 and no minimum length.
        commentMode = this.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_COMMENT_MODE", 0);
        commentExtra = this.getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA");
        minLength = this.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        this.setSupportActionBar(toolbar);

        submitButton = (Button) findViewById(R.id.submitButton);
        contactEditText = (EditText) findViewById(R.id.contactEditText);
        commentEditText = (EditText) findViewById(R.id.commentEditText);
        bottomHintTextView = findViewById(R.id.bottomHintTextView);
        bottomWechatTextView = findViewById(R.id.bottomWechatTextView);

        String pre = "售后问题请联系：";
        if (SyncManagerHolder.getInstance().isPaidUser()) {
            bottomWechatTextView.setVisibility(View.VISIBLE);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            final String wechat = getString(R.string.contact_wechat);
            String wechatStr = "微信 " + wechat;
            // The prefix text comes first, so the spans below start at pre.length() and cover
            // exactly the "微信 <id>" part; tapping the prefix does nothing.
            ssb.append(pre).append(wechatStr);

            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    AppUtils.copyToClipboard(wechat);
                    AppUtils.showToast("微信号已复制");
                }
            }, pre.length(), pre.length() + wechatStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5722")), pre.length(), pre.length() + wechatStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            bottomWechatTextView.setMovementMethod(LinkMovementMethod.getInstance());
            bottomWechatTextView.setText(ssb);
        }

        submitButton.setOnClickListener(this);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // In any other mode the title and hint from the layout stay unchanged.
            if (commentMode == 0) {
                actionBar.setTitle(getResources().getText(R.string.contact_navigation_item_title));
                commentEditText.setHint(getResources().getText(R.string.content_hint_string));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int task_counter = SyncManagerHolder.getInstance().getLoginPlatform();
        String contact = SyncManagerHolder.getInstance().getUserEmail();
        boolean show_contact = false;

        // The stored contact is prefilled only for an own account (login platform 0, not a social
        // login) whose e-mail does not contain "dummy".
        if (task_counter == 0 && !contact.contains("dummy")) {
            show_contact = true;
        }

        if (show_contact) {
            this.contactEditText.setText(contact);
        }

        // Starts empty, so no first submission can match it.
        lastComment = "";

        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        // The separate shadow view is shown only below API level 21.
        if (Build.VERSION.SDK_INT < 21) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The menu's send action runs the same path as the submit button.
            case R.id.action_send_comment:
                submitComment();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause and resume are reported as a pair to the stat tracker; onResume also records this
        // screen as the application's current activity.
        StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatTrackerHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
    }

    /**
     * The task is an inner class, so it reads commentMode and reads and writes the activity's
     * lastComment directly.
     */
    private class SubmitCommentTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog;
        /**
         * Starts at 20 and is overwritten by sendComment's result before any failure can be shown.
         */
        int errorCode = 20;

        public SubmitCommentTask() {
            progressDialog = new ProgressDialog(ActivityComment.this);

            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            // The dialog cannot be dismissed by the user, so the screen stays blocked until
            // onPostExecute.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String contact = strings[0];
            String comment = strings[1];
            // A repeat of the last accepted contact + comment returns success without a request,
            // so the user sees the success dialog again.
            if (lastComment.equals(contact + comment)) {
                AppUtils.log("Skip same comment");

                return true;
            }

            // The server call returns 0 on success; any other value is the code shown in the
            // failure dialog.
            errorCode = ServerApi.sendComment(contact, comment);

            if (errorCode == 0) {
                // Recorded only after success, so a failed send can be retried with the same text.
                lastComment = (contact + comment);
                return true;
            } else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // The progress dialog is dismissed before either branch, including mode values that
            // show no success dialog.
            if (success) {
                if (commentMode == 0) {
                    FileHelper.showMessageDialog(ActivityComment.this.getString(R.string.alert_title_succ), "", true, ActivityComment.this);
                }
            } else {
                // The error code is formatted into the alert_title_error_code string as the dialog
                // message.
                FileHelper.showMessageDialog(ActivityComment.this.getString(R.string.alert_title_fail), String.format(ActivityComment.this.getString(R.string.alert_title_error_code), errorCode), false, ActivityComment.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String message = values[0];
            progressDialog.setMessage(message);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the dialog covers the whole
            // request.
            progressDialog.show();
        }
    }
}
