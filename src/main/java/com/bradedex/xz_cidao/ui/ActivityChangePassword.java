/*
 * Changes the account password from three text fields, and the confirm button is enabled only
 * while all three are non-empty. A tap runs submitPasswordChange, which validates the input
 * locally before ChangePasswordTask sends it through the shared sync manager off the main thread.
 * The task shows a non-cancelable progress dialog and retries the server call once on error code
 * 2. When it finishes, it shows a success dialog or turns the ErrorState code into a toast or a
 * failure dialog. Pause and resume are reported to the stat tracker.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;

import app.data.ErrorState;
import app.data.FileHelper;

public class ActivityChangePassword  extends AppCompatActivity {

    protected EditText originPassword ;
    protected EditText newPassword ;
    protected EditText repeatNewPassword;
    protected Button   confirmButton ;

    /**
     * Checks run in a fixed order and stop at the first failure, each with its own toast: new
     * equals old, new and repeat differ, new not alphanumeric, new shorter than 6. Only input that
     * passes all four starts the task.
     */
    private void submitPasswordChange() {
        String origin = originPassword.getText().toString();
        String newPass = newPassword.getText().toString();
        String repeatNewPass = repeatNewPassword.getText().toString();

        // String.equals makes this exact and case-sensitive, so "Abc123" and "abc123" count as
        // different.
        if (origin.equals(newPass)) {
            AppUtils.showLongToast("新密码不能和旧密码相同");
            return;
        }

        if (!newPass.equals(repeatNewPass)) {
            AppUtils.showLongToast("两次输入密码不一致");
            return;
        }

        if(!FileHelper.isAlphanumeric(newPass)) {
            AppUtils.showLongToast("密码只能是字母和数字");
            return;
        }

        // length() counts chars, so with matching repeat, "abc12" (5) is rejected here and
        // "abc123" (6) passes.
        if(newPass.length()<6) {
            AppUtils.showLongToast("密码至少6位");
            return;
        }

        // The old and new passwords arrive as params[0] and params[1] in doInBackground.
        new ChangePasswordTask().execute(origin, newPass);
    }
    //---------------------------------------------------------------------------------------------
    private void initViews(){
        originPassword = (EditText) findViewById(R.id.originPasswordEditText);
        newPassword = (EditText) findViewById(R.id.newPasswordEditText);
        repeatNewPassword = (EditText) findViewById(R.id.repeatNewPasswordEditText);
        confirmButton = (Button) findViewById(R.id.confirmButton);

        // All three watchers recompute the same condition after every edit, so the button state
        // always reflects the current contents of all fields, not only the one just edited.
        originPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(areFieldsFilled());
            }
        });

        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(areFieldsFilled());
            }
        });

        repeatNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(areFieldsFilled());
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("修改密码");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Net effect: the toolbar shadow is visible only below Lollipop and hidden from Lollipop
        // on.
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }
    }

    /**
     * Checks only length, so a field holding just spaces counts as filled; content rules are
     * applied later in submitPasswordChange.
     */
    boolean areFieldsFilled() {
        return originPassword.length() != 0 &&
                newPassword.length() != 0 &&
                repeatNewPassword.length() != 0;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        initViews();
        // Runs after initViews so the button starts disabled; the watchers only fire on later
        // edits.
        confirmButton.setEnabled(false);

    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        StatTrackerHolder.getInstance().onActivityPaused(this);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        StatTrackerHolder.getInstance().onActivityResumed(this);
    }
    //---------------------------------------------------------------------------------------------

    public class ChangePasswordTask extends AsyncTask<String, String, Boolean> {

        /**
         * Created in the task's constructor, so the task must be built on the main thread while
         * the activity is alive. Because it is not cancelable, the user cannot leave the dialog
         * until onPostExecute dismisses it.
         */
        protected ProgressDialog progressDialog;


        public ChangePasswordTask() {
            progressDialog = new ProgressDialog(ActivityChangePassword.this);
            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            String originPassword = params[0];
            String newPassword = params[1];


            // Runs on a background thread; a false result is explained only by the static
            // ErrorState code checked next.
            boolean result = SyncManagerHolder.getInstance().changePassword(originPassword, newPassword);

            //Retry once when the first attempt failed with error code 2
            if (!result && ErrorState.getErrorCode() == 2) {

                result = SyncManagerHolder.getInstance().changePassword(originPassword, newPassword);
            }

            // onPostExecute reads ErrorState after this returns, so the code it sees is whatever
            // the last call left there.
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The isShowing guard skips dismiss when the dialog is no longer on screen.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (result) {

                FileHelper.showMessageDialog("修改成功",
                        "",
                        true, ActivityChangePassword.this);

            } else {
                // Code 18 gets a fixed toast saying the original password is wrong; every other
                // code is turned into text by AppUtils.buildErrorMessage and shown in a failure
                // dialog.
                int code = ErrorState.getErrorCode();

                String msg;
                if(code == 18){
                    msg = String.format(getString(R.string.s_old_password_wrong));

                    AppUtils.showLongToast("修改失败: " +"原密码错误");
                } else {
                    msg = AppUtils.buildErrorMessage(code, "");

                    FileHelper.showMessageDialog("修改失败",
                            msg,
                            false, ActivityChangePassword.this);
                }
            }
        }
    }
}
