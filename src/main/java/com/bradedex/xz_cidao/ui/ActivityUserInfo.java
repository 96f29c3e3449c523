/*
 * Shows and edits the signed-in user's profile: name, gender, a read-only ID and an account line,
 * with the phone number carried through from the stored profile. onCreate first fills the views
 * from the values SyncManagerHolder already holds, then runs LoadUserInfoTask, which fetches the
 * profile off the main thread and refills the views on success. The save button validates the name
 * and number and hands them, with the gender code, to SaveUserInfoTask for upload. Both tasks show
 * a blocking progress dialog while they run, and on success they post UserInfoUpdatedEvent on the
 * default EventBus.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityUserInfo extends AppCompatActivity implements View.OnClickListener{

    /**
     * Gender codes stored in gender; saveUserInfo sends the code as its decimal string, so female
     * uploads as "0" and male as "1".
     */
    protected static final int GENDER_FEMALE = 0;
    protected static final int GENDER_MALE = 1;

    protected ImageView femaleImageView;
    protected ImageView maleImageView;
    protected ImageView avatarImageView;
    protected EditText usernameEditText;
    protected TextView copyIdTextView;
    /**
     * Set only by showUserInfo from the stored profile; no view edits it, so saveUserInfo sends
     * back the number it was loaded with.
     */
    protected String phoneNumber;
    protected EditText userIdEditText;
    protected Button saveButton;
    /**
     * Currently selected gender code; initFields sets male before any profile is shown, and
     * setGender overwrites it.
     */
    protected int gender;
    protected EditText emailEditText;
    protected ViewGroup femaleGroup;
    protected ViewGroup maleGroup;

    /**
     * Created once in initFields and executed once in onCreate, since an AsyncTask instance can
     * run only a single time.
     */
    protected LoadUserInfoTask userInfoTask;

    /**
     * Copies the ID held by SyncManagerHolder, not the text of the ID field, then confirms with a
     * long toast.
     */
    private void copyUserId() {
        AppUtils.copyToClipboard(String.valueOf(SyncManagerHolder.getInstance().getUserId()));
        AppUtils.showLongToast("ID已复制");
    }

    /**
     * Checks run in this order: newline, length, empty, then phone digits. The first failure shows
     * a toast and returns before any task starts. The name is trimmed first, so " Li\n" becomes
     * "Li" and passes, while "Li\nWang" is rejected. A name of only spaces trims to empty and is
     * rejected. Length counts UTF-16 chars, so 71 chars fails.
     */
    private void saveUserInfo() {
        String name = usernameEditText.getText().toString().trim();
        String number = phoneNumber;
        String sex =  String.valueOf(gender);
        if (name.contains("\n")) {
            AppUtils.showLongToast("名字中不能换行");
            return;
        }
        if (name.length() > 70) {
            AppUtils.showLongToast("您的名字过长");
            return;
        }
        if(TextUtils.isEmpty(name)){
            AppUtils.showLongToast("名字不能为空");
            return;
        }
        // An empty number is allowed. A non-empty one must be all ASCII digits, so "138 0000"
        // fails on the space.
        if ((number.length()>0) && !isNumeric(number)){
            AppUtils.showLongToast("电话号码只能是数字");
            return;
        }
        // A new task is made for each save because each AsyncTask runs once. The argument order
        // name, number, sex is the order doInBackground copies into its array.
        SaveUserInfoTask saveUserInfoTask = new SaveUserInfoTask();
        saveUserInfoTask.execute(name, number, sex);
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated layout, and before
     * showUserInfo, which writes into these views. Save, copy-ID and both gender rows share this
     * activity as click listener and are told apart by id in onClick.
     */
    private void initViews() {
        copyIdTextView = (TextView)findViewById(R.id.copyIdTextView);
        copyIdTextView.setOnClickListener(this);
        usernameEditText = (EditText)findViewById(R.id.usernameEditText);
        emailEditText = (EditText)findViewById(R.id.userEmailEditText);
        userIdEditText = (EditText)findViewById(R.id.userIDEditText);
        saveButton = (Button)findViewById(R.id.saveButton);
        maleImageView = (ImageView)findViewById(R.id.maleImageView);
        femaleImageView = (ImageView)findViewById(R.id.femaleImageView);
        maleGroup = (ViewGroup) findViewById(R.id.maleGroup);
        femaleGroup = (ViewGroup) findViewById(R.id.femaleGroup);
        avatarImageView = (ImageView) findViewById(R.id.userAvartarImageView);
        saveButton.setOnClickListener(this);
        maleGroup.setOnClickListener(this);
        femaleGroup.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("我的信息");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs before initViews, so the task and its progress dialog are built with the activity as
     * context without touching any view.
     */
    private void initFields() {
        gender = GENDER_MALE;
        userInfoTask = new LoadUserInfoTask();
    }

    /**
     * Reads every value from SyncManagerHolder, so it shows whatever profile is stored at the
     * moment of the call. onCreate calls it once for the cached values, and LoadUserInfoTask calls
     * it again after a successful fetch.
     */
    protected void showUserInfo() {
        userIdEditText.setText(String.valueOf(SyncManagerHolder.getInstance().getUserId()));
        usernameEditText.setText(SyncManagerHolder.getInstance().getUserName());
        phoneNumber = SyncManagerHolder.getInstance().getPhoneNumber();

        setGender(SyncManagerHolder.getInstance().getUserGender());
        // 1: Weibo, 2: WeChat, 3: QQ, anything else: email account
        switch(SyncManagerHolder.getInstance().getLoginPlatform()){
            case 3:
                emailEditText.setText("QQ: "+SyncManagerHolder.getInstance().getUserName());
                break;
            case 2:
                emailEditText.setText("微信: "+SyncManagerHolder.getInstance().getUserName());
                break;
            case 1:
                emailEditText.setText("微博: "+SyncManagerHolder.getInstance().getUserName());
                break;
            default:
                emailEditText.setText(SyncManagerHolder.getInstance().getUserEmail());
                break;
        }
    }

    /**
     * Searches for any character outside 0-9 and returns true when none is found: "123" gives
     * true, "12a" false, and the empty string true.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[^0-9]");
        Matcher isNum = pattern.matcher(str);
        return !isNum.find();
    }

    /**
     * Stores the code and swaps the two check marks and the default avatar. A code other than the
     * two constants is still stored, but all three images stay as they were.
     */
    protected void setGender(int gender) {
        this.gender = gender;
        switch(gender) {
            case GENDER_MALE:
                maleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check));
                femaleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check_empty));
                avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_male));
                break;
            case GENDER_FEMALE:
                maleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check_empty));
                femaleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check));
                avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_female));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.saveButton:
                saveUserInfo();
                break;
            case R.id.copyIdTextView:
                copyUserId();
                break;
            case R.id.maleGroup:
                setGender(GENDER_MALE);
                break;
            case R.id.femaleGroup:
                setGender(GENDER_FEMALE);
                break;
            case R.id.return_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_u2);
        // Order matters: initFields sets the default gender and the task, initViews binds the
        // views, and showUserInfo fills them from stored values so the screen is not blank. The
        // task then fetches fresh data and refills them.
        initFields();
        initViews();
        showUserInfo();
        userInfoTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatTrackerHolder.getInstance().onActivityResumed(this);
        // Registers this screen as the application's current activity on every resume, after the
        // stat tracker call that pairs with onPause.
        CiDaoApplication.setCurrentActivity(this);
    }

    /**
     * Uploads the name, phone number and gender code passed to execute, retries once on the error
     * code checked below, and reports the outcome in a message dialog.
     */
    public  class SaveUserInfoTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public SaveUserInfoTask() {
            super();
            // Built at construction on the UI thread and not cancelable, so the user cannot
            // dismiss it while the request runs.
            progressDialog = new ProgressDialog(ActivityUserInfo.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            if(progressDialog!=null)
                progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Copies the three execute arguments into a fresh array in the order name, number,
            // gender.
            String[] userInfo = new String[3];
            userInfo[0] = strings[0];
            userInfo[1] = strings[1];
            userInfo[2] = strings[2];

            boolean result = SyncManagerHolder.getInstance().updateUserInfo(userInfo);
            // Retry once on a server error
            if (!result && ErrorState.getErrorCode() == 2) {
                result = SyncManagerHolder.getInstance().updateUserInfo(userInfo);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success the event lets subscribers on the default EventBus react to the new
            // profile. On failure the dialog text is built from the code and message left in
            // ErrorState by the last attempt.
            if (success) {
                FileHelper.showMessageDialog("信息已保存", "", false, ActivityUserInfo.this);
                EventBus.getDefault().post(new UiStateHolders.UserInfoUpdatedEvent());
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误", AppUtils.buildErrorMessage(ErrorState.getErrorCode(),errorMessage), false, ActivityUserInfo.this);
            }
        }
    }

    /**
     * Fetches the profile in the background with one retry, then refreshes the views through
     * showUserInfo.
     */
    public class LoadUserInfoTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog = null;
        String pendingName;
        String pendingEmail;
        String pendingGender;

        public LoadUserInfoTask() {
            super();

            progressDialog = new ProgressDialog(ActivityUserInfo.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
            pendingName = "";
            pendingEmail = "";
            pendingGender = "" + GENDER_MALE;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String[] userInfo = new String[3];

            // fetchUserInfo receives an empty three-slot array; the views are refreshed afterwards
            // from SyncManagerHolder, not from this array.
            boolean result = SyncManagerHolder.getInstance().fetchUserInfo(userInfo);
            // Retry once on a server error
            if (!result && ErrorState.getErrorCode() == 2) {
                result = SyncManagerHolder.getInstance().fetchUserInfo(userInfo);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // No null check is needed here because the constructor always creates the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                showUserInfo();
                EventBus.getDefault().post(new UiStateHolders.UserInfoUpdatedEvent());
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                // On failure the cached values shown by onCreate stay on screen and only the error
                // is reported.
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(),errorMessage), false, ActivityUserInfo.this);
            }
        }
    }
}
