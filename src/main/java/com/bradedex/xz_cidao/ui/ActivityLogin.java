/*
 * Drives the app's entry screen: it walks a new run through the agreement dialog, runtime
 * permissions, SD card and free-space checks and data preparation, then either enters
 * automatically or waits on one of three panels (social buttons, e-mail login, registration).
 * Entry goes several ways. An account with saved credentials is synced through
 * SyncControllerHolder, while a run with no server account and no last social platform gets a
 * local dummy account and goes straight in. Other users log in, register or sign in socially, and
 * those paths also end in a sync. Every sync result comes back as a SyncResultEvent over EventBus,
 * which picks the next screen or shows error dialogs that can resync, repair data or send a help
 * request through background AsyncTasks. The shared state is currentPanel, which the panel
 * animations update, isProcessing, which blocks clicks, and lastUserId, which marks an account
 * created in this session.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.SyncControllerHolder;
import com.bradedex.xz_cidao.module.SyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.ReminderHelper;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.tool.SocialSignIn;
import com.bradedex.xz_cidao.tool.SyncController;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import app.quest.local.LocalQuestServer;
import lib.ui.sheet.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, ConfirmDialog listener and SyncController listener. Its
 * view fields stay null until bindViews runs inside continueAfterAgreement, so panel, progress and
 * animation methods must only run after the agreement, permission and storage checks have
 * completed.
 */
public class ActivityLogin extends FragmentActivity implements View.OnClickListener, ConfirmDialog.ConfirmDialogListener, SyncController.SyncListener {
    //Panels: social login buttons, email login form, register form with name
    private final static int PANEL_SOCIAL = 0;
    /**
     * currentPanel holds one of these three values, and onPositiveAction, onNegativeAction and
     * onSwitchPanel branch on it.
     */
    private final static int PANEL_LOGIN = 1;
    private final static int PANEL_REGISTER = 2;

    /**
     * These views are looked up in bindViews; before continueAfterAgreement has run they are null.
     */
    protected EditText emailInput;
    protected EditText passwordInput;
    protected EditText nameInput;

    protected TextView loginOrRegisterText;

    protected Button positiveButton;
    protected Button negativeButton;

    protected TextView cannotLoginText;
    protected ViewGroup cannotLoginPolicyGroup;
    protected TextView cannotLoginAgreementText;
    protected TextView cannotLoginPrivacyText;

    protected TextView introHintText;
    protected ViewGroup introPolicyGroup;

    protected TextView userAgreementText;
    protected TextView privacyPolicyText;

    protected Button qqButton;
    protected Button weiboButton;
    protected Button wechatButton;

    protected ViewGroup socialTextGroup;

    protected ImageView wechatPointer;
    protected ImageView weiboPointer;
    protected ImageView qqPointer;

    protected ViewGroup editGroup;

    protected ViewGroup socialLoginGroup;

    protected ViewGroup actionGroup;

    protected ImageView sloganImage;
    protected ImageView logoImage;

    protected RelativeLayout mainLayout;


    protected ViewGroup progressGroup;
    protected ProgressWheel progressWheel;
    protected TextView progressText;

    /**
     * userName and regionCode are filled by signInSocial; regionCode is what getThirdPartyId
     * combines with the platform number to build the server login id.
     */
    private String userName;
    private String regionCode;
    private String deviceId;

    /**
     * While true, onClick ignores every tap. autoLogin sets it before starting a sync, and
     * continueAfterAgreement and each SyncResultEvent clear it.
     */
    private boolean isProcessing;
    /**
     * Mirrors onStart/onStop; InitTask and SocialLoginTask check it in onPostExecute so they do
     * not drive the UI of a stopped activity.
     */
    private boolean isStarted = false;
    private boolean shouldSync = true;

    /**
     * 0 for none, otherwise 1, 2 or 3 as read from the last login platform in bindViews;
     * switchPanel uses it to animate the matching pointer image together with the social buttons.
     */
    private int loginType = 0;

    /**
     * Cleared once the permission introduction has been shown, so later rounds of checkPermissions
     * (for example after returning from the settings screen) go straight to the system request.
     */
    private boolean showIntro = true;

    /**
     * Queue of missing permission ids. The head is the one being requested, and
     * onRequestPermissionsResult removes it only when it is granted, so a denied permission stays
     * at the head and is asked again.
     */
    private List<Integer> permissionList;

    /**
     * Login id of an account created in this session, set from AccountCreatedEvent and compared
     * with the sync manager's login account when a sync succeeds.
     */
    private String lastUserId;
    /**
     * loginSource and commentTag are concatenated into the extra handed to ActivityComment;
     * resetLoginState gives them their starting values.
     */
    private String loginSource;

    private String commentTag;
    /**
     * Only DatabaseRepairTask stores a dialog here (its failure dialog); goToMainScreen closes it
     * through dismissProgressDialog.
     */
    protected MaterialDialog progressDialog = null;

    /**
     * Changes only in onPanelReady, which bindViews calls directly and switchPanel calls when the
     * last-starting animation of a transition ends; until then it still names the panel being
     * left.
     */
    private int currentPanel;

    /**
     * permissionList starts empty and is replaced by checkPermissions; the social panel is the
     * starting panel until bindViews picks one.
     */
    public ActivityLogin() {
        permissionList = new ArrayList<>();
        currentPanel = PANEL_SOCIAL;
    }

    /**
     * Depends on regionCode, so signInSocial must have run first for the same platform; the result
     * is used both as the server user name and as input to encodeSecret.
     */
    public String getThirdPartyId(int loginType) {
        return AppUtils.buildServiceEmail(loginType, regionCode);
    }

    /**
     * Social logins pass the third-party id itself, so the secret is computed from the id alone
     * and retryLoginWithSocial recomputes it the same way instead of storing it.
     */
    public String encodeSecret(String codeSecret) {
        return AppUtils.encodeString(codeSecret);
    }

    private void restorePreference() {
    }

    /**
     * Reached from the ConfirmDialog button with index 0.
     */
    private void openForgotPassword() {
        Intent intent = new Intent(ActivityLogin.this, ActivityForgetPassword.class);
        ActivityLogin.this.startActivity(intent);
    }

    private void openIntroGuide() {
        startActivity(new Intent(this, ActivityIntroGuide.class));
    }

    @Override
    public void onDialogButton(ConfirmDialog dialog, int which) {
        // showForgotPasswordDialog lists two extra titles, forgot-password first and feedback
        // second, matching indexes 0 and 1 here; any other index does nothing.
        if (which == 0) {
            openForgotPassword();
        } else if (which == 1) {
            openComment();
        }
    }

    @Override
    public void onCheckChanged(ConfirmDialog dialog, boolean isChecked) {

    }

    private void initServices() {
    }

    private void enterAppFromDelay() {
        // With the login or register form open (from the tap that asks for it), or a login or sync
        // under way (its progress showing), the user's own account decides where to go.
        if (isFinishing() || editGroup.getVisibility() == View.VISIBLE || progressGroup.getVisibility() == View.VISIBLE) {
            return;
        }
        // A user still signed in to a server account syncs at start (offering a resync when the
        // last sync failed), or with offline login switched on in the settings enters without it.
        String email = SyncManagerHolder.getInstance().getUserEmail();
        // The e-mail checks come first, so hasSavedCredentials (which can show the data-corrupted
        // dialog) only runs for a non-empty e-mail that is not LocalQuestServer.DUMMY_EMAIL.
        if (email.length() > 0 && !LocalQuestServer.DUMMY_EMAIL.equals(email) && hasSavedCredentials()) {
            if (UserPrefs.isCloseStartupSync()) {
                restoreLogin();
            } else {
                autoLogin();
            }
            return;
        }
        // A user who logged out of a social account finds its panel waiting, its pointer on the
        // platform used last, as a logged-out e-mail user finds the login form.
        if (SyncManagerHolder.getInstance().getLastLoginPlatform() != 0) {
            return;
        }
        // Reached when there is no server e-mail, or no saved password, and no last social
        // platform; the app is entered with a local account and no sync.
        initAndEnter();
    }

    /**
     * On the social panel both action buttons are hidden by onPanelReady, so only the login and
     * register panels have a meaning here.
     */
    private void onPositiveAction() {
        if (currentPanel == PANEL_LOGIN) {
            submitLogin();
        } else if (currentPanel == PANEL_REGISTER) {
            submitRegister();
        }
    }

    /**
     * Both form panels go back to the social panel; switchPanel has no animation from register to
     * login.
     */
    private void onNegativeAction() {
        if (currentPanel == PANEL_LOGIN) {
            switchPanel(PANEL_SOCIAL);
        } else if (currentPanel == PANEL_REGISTER) {
            switchPanel(PANEL_SOCIAL);
        }

    }

    /**
     * Panel changes are refused while a sync runs or the progress view is up, since showProgress
     * has hidden the views switchPanel would animate.
     */
    private void onSwitchPanel() {
        if (SyncControllerHolder.getInstance().isSyncing()) {
            return;
        }

        if (progressGroup.getVisibility() == View.VISIBLE) {
            return;
        }

        // The label steps forward only: social to login, login to register. On the register panel
        // onPanelReady makes the label invisible, and a call here would do nothing anyway.
        if (currentPanel == PANEL_SOCIAL) {
            switchPanel(PANEL_LOGIN);
        } else if (currentPanel == PANEL_LOGIN) {
            switchPanel(PANEL_REGISTER);
        }
    }

    /**
     * Each check stops at the first failure, shows a toast and focuses the offending field;
     * nothing is sent until all pass.
     */
    private void submitRegister() {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog("您需要先联网", "", false, this);
            return;
        }

        // All three inputs are trimmed, so "  abc123 " is checked and sent as "abc123".
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();

        // Empty-field checks run before the format checks, so an empty nickname is reported even
        // if the e-mail is also malformed.
        if (email.length() == 0) {
            AppUtils.showToast("请输入您的邮箱");
            emailInput.requestFocus();
            return;
        }

        if (name.length() == 0) {
            AppUtils.showToast("请输入您的昵称");
            nameInput.requestFocus();
            return;
        }

        if (password.length() == 0) {
            AppUtils.showToast("请输入您的密码");
            passwordInput.requestFocus();
            return;
        }

        // 70 characters are allowed; a 71-character nickname stops here before the e-mail format
        // is looked at.
        if (name.length() > 70) {
            AppUtils.showToast("您的名字过长");
            nameInput.requestFocus();
            return;
        }

        if (!FileHelper.isValidEmail(email)) {
            AppUtils.showToast("邮箱格式错误");
            emailInput.requestFocus();
            return;
        }

        // The alphanumeric test runs before the length test, so "ab#" reports the character rule,
        // not the 6-character minimum.
        if (!FileHelper.isAlphanumeric(password)) {
            AppUtils.showToast("密码只能是字母和数字");
            passwordInput.requestFocus();
            return;
        }

        // "abc12" (5 characters) fails here and "abc123" passes.
        if (password.length() < 6) {
            AppUtils.showToast("密码至少6位");
            passwordInput.requestFocus();
            return;
        }

        // The e-mail is passed as registerUser's first parameter, which RegisterTask treats as the
        // login id and later posts in AccountCreatedEvent.
        registerUser(email, name, password);
    }

    /**
     * The extras are keyed strings that ActivityWebPage reads for its toolbar title and the page
     * to load; the user-agreement and privacy texts on both panels and the agreement dialog spans
     * all route here or to openPrivacyPolicy.
     */
    private void openUserAgreement() {
        Intent intent = new Intent(ActivityLogin.this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "用户使用协议");
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "http://www.app.example/zzhanzi/agreement.html");
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(ActivityLogin.this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "隐私政策");
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "http://www.app.example/zzhanzi/privacy.html");
        startActivity(intent);
    }

    /**
     * Cancelable by tapping outside; this activity receives the button index through
     * onDialogButton.
     */
    private void showForgotPasswordDialog() {
        ConfirmDialog.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("忘记密码", "反馈问题")
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }

    private void openComment() {
        Intent intent = new Intent(this, ActivityComment.class);
        // With loginSource "login:email; " and the empty commentTag from resetLoginState, the
        // extra becomes "login:email; ; ".
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", loginSource + this.commentTag + "; ");
        startActivity(intent);

    }

    /**
     * Called from continueAfterAgreement before the views are bound, so each run starts with empty
     * social data and loginSource "login:notset; ".
     */
    private void resetLoginState() {
        lastUserId = "";
        userName = "";
        regionCode = "";
        deviceId = "";
        loginSource = "login:notset; ";
        commentTag = "";
    }

    private void enterMainNow() {
        resetSession();
        goToMainScreen(true);
    }

    /**
     * Animates between panels with staggered start offsets in milliseconds. Four transitions are
     * handled: social to login, login to social, login to register and register to social; any
     * other pair falls through without change. currentPanel is not updated here but by
     * onPanelReady from the end listener of the animation that starts last.
     */
    private void switchPanel(int label) {
        // A request for the panel already shown is ignored; during a transition currentPanel still
        // names the old panel.
        if (label == currentPanel) {
            return;
        }

        if (currentPanel == PANEL_SOCIAL) {
            if (label == PANEL_LOGIN) {
                // editGroup is made visible before the animations start so the email, password and
                // policy views inside it can be drawn while they appear.
                editGroup.setVisibility(View.VISIBLE);

                Animation animSocialDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animQqDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animWechatDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animWeiboDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animEmailAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animPasswordAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animCannotLoginAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animPolicyAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animIntroDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animIntroPolicyDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                //LoadButton
                Animation animMoveIn = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.button_move_in);


                // Timeline for social to login: social text at 0, buttons at 100, intro policy at
                // 200, intro hint at 300, then email 400, password 500, policy 600 and
                // cannot-login 700.
                animSocialDisappear.setStartOffset(0);

                animWechatDisappear.setStartOffset(100);
                animQqDisappear.setStartOffset(100);
                animWeiboDisappear.setStartOffset(100);

                animIntroPolicyDisappear.setStartOffset(200);
                animIntroDisappear.setStartOffset(300);

                animEmailAppear.setStartOffset(400);
                animPasswordAppear.setStartOffset(500);
                animPolicyAppear.setStartOffset(600);
                animCannotLoginAppear.setStartOffset(700);

                animMoveIn.setStartOffset(0);

                crossfadeText(loginOrRegisterText, "注册");


                // Only the pointer of the last used platform is animated, using the same Animation
                // object as that platform's button so both leave together.
                if (loginType == 1) {
                    weiboPointer.startAnimation(animWeiboDisappear);
                } else if (loginType == 2) {
                    wechatPointer.startAnimation(animWechatDisappear);
                } else if (loginType == 3) {
                    qqPointer.startAnimation(animQqDisappear);
                }

                socialTextGroup.startAnimation(animSocialDisappear);
                wechatButton.startAnimation(animWechatDisappear);
                weiboButton.startAnimation(animWeiboDisappear);
                qqButton.startAnimation(animQqDisappear);

                emailInput.startAnimation(animEmailAppear);
                passwordInput.startAnimation(animPasswordAppear);
                cannotLoginText.startAnimation(animCannotLoginAppear);
                cannotLoginPolicyGroup.startAnimation(animPolicyAppear);

                introHintText.startAnimation(animIntroDisappear);
                introPolicyGroup.startAnimation(animIntroPolicyDisappear);

                actionGroup.startAnimation(animMoveIn);

                // The cannot-login animation has the largest offset (700), so its end marks the
                // end of the transition and the point where the login panel starts taking clicks.
                animCannotLoginAppear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onPanelReady(PANEL_LOGIN);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        } else if (currentPanel == PANEL_LOGIN) {
            if (label == PANEL_SOCIAL) {
                // Leaving the form: the keyboard is closed first, and socialLoginGroup is made
                // visible so its appearing animations can be drawn.
                hideKeyboard();
                socialLoginGroup.setVisibility(View.VISIBLE);

                Animation animSocialAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animQqAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animWechatAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animWeiboAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animEmailDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animPasswordDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animCannotLoginDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animPolicyDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animIntroAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animIntroPolicyAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);


                //LoadButton
                Animation animMoveOut = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.button_move_out);


                // The reverse order: cannot-login at 0, policy 100, password 200, email 300, intro
                // 400 and 500, buttons 600 and social text last at 700.
                animSocialAppear.setStartOffset(700);
                animWechatAppear.setStartOffset(600);
                animQqAppear.setStartOffset(600);
                animWeiboAppear.setStartOffset(600);

                animIntroPolicyAppear.setStartOffset(500);
                animIntroAppear.setStartOffset(400);

                animEmailDisappear.setStartOffset(300);
                animPasswordDisappear.setStartOffset(200);
                animPolicyDisappear.setStartOffset(100);
                animCannotLoginDisappear.setStartOffset(0);

                animMoveOut.setStartOffset(0);
                crossfadeText(loginOrRegisterText, "登录/注册");

                if (loginType == 1) {
                    weiboPointer.startAnimation(animWeiboAppear);
                } else if (loginType == 2) {
                    wechatPointer.startAnimation(animWechatAppear);
                } else if (loginType == 3) {
                    qqPointer.startAnimation(animQqAppear);
                }

                socialTextGroup.startAnimation(animSocialAppear);
                wechatButton.startAnimation(animWechatAppear);
                weiboButton.startAnimation(animWeiboAppear);
                qqButton.startAnimation(animQqAppear);

                emailInput.startAnimation(animEmailDisappear);
                passwordInput.startAnimation(animPasswordDisappear);
                cannotLoginText.startAnimation(animCannotLoginDisappear);
                cannotLoginPolicyGroup.startAnimation(animPolicyDisappear);

                introHintText.startAnimation(animIntroAppear);
                introPolicyGroup.startAnimation(animIntroPolicyAppear);

                actionGroup.startAnimation(animMoveOut);

                // Email and password are hidden as soon as their own animation ends, ahead of
                // onPanelReady, which later hides them again along with the rest of the form.
                animPasswordDisappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        passwordInput.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animEmailDisappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        emailInput.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // animSocialAppear starts last (700), so its end is where currentPanel becomes
                // PANEL_SOCIAL.
                animSocialAppear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onPanelReady(PANEL_SOCIAL);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else if (label == PANEL_REGISTER) {
                // Email and password stay in place for registration; only the name field appears
                // and the cannot-login text leaves.
                hideKeyboard();

                Animation animNameAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animCannotLoginDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                animNameAppear.setStartOffset(200);
                animCannotLoginDisappear.setStartOffset(0);

                // The login/register label fades out entirely on the register panel, matching
                // onPanelReady, which keeps it invisible there.
                fadeOutText(loginOrRegisterText);

                cannotLoginText.startAnimation(animCannotLoginDisappear);
                nameInput.startAnimation(animNameAppear);

                animNameAppear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onPanelReady(PANEL_REGISTER);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        } else if (currentPanel == PANEL_REGISTER) {
            // Same stagger as login to social, with the name field added to the fields that leave.
            if (label == PANEL_SOCIAL) {
                hideKeyboard();
                socialLoginGroup.setVisibility(View.VISIBLE);

                Animation animSocialAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animQqAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animWechatAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animWeiboAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animEmailDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animPasswordDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animNameDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animPolicyDisappear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_disappear);

                Animation animIntroAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                Animation animIntroPolicyAppear = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.item_appear);

                //LoadButton
                Animation animMoveOut = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.button_move_out);


                animSocialAppear.setStartOffset(700);
                animWechatAppear.setStartOffset(600);
                animQqAppear.setStartOffset(600);
                animWeiboAppear.setStartOffset(600);

                animIntroPolicyAppear.setStartOffset(500);
                animIntroAppear.setStartOffset(400);

                animNameDisappear.setStartOffset(300);
                animEmailDisappear.setStartOffset(200);
                animPasswordDisappear.setStartOffset(100);
                // Policy group leaves first (0), then password 100, email 200 and name 300.
                animPolicyDisappear.setStartOffset(0);

                animMoveOut.setStartOffset(0);
                // fadeInText instead of crossfadeText, because the label was faded out on the
                // register panel and must be made visible again.
                fadeInText(loginOrRegisterText, "登录/注册");

                if (loginType == 1) {
                    weiboPointer.startAnimation(animWeiboAppear);
                } else if (loginType == 2) {
                    wechatPointer.startAnimation(animWechatAppear);
                } else if (loginType == 3) {
                    qqPointer.startAnimation(animQqAppear);
                }

                socialTextGroup.startAnimation(animSocialAppear);
                wechatButton.startAnimation(animWechatAppear);
                weiboButton.startAnimation(animWeiboAppear);
                qqButton.startAnimation(animQqAppear);

                emailInput.startAnimation(animEmailDisappear);
                passwordInput.startAnimation(animPasswordDisappear);
                nameInput.startAnimation(animNameDisappear);

                introHintText.startAnimation(animIntroAppear);
                introPolicyGroup.startAnimation(animIntroPolicyAppear);

                actionGroup.startAnimation(animMoveOut);
                cannotLoginPolicyGroup.startAnimation(animPolicyDisappear);

                // Each field is hidden as its own animation ends, and animSocialAppear at 700 then
                // hands control to onPanelReady(PANEL_SOCIAL).
                animPolicyDisappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cannotLoginPolicyGroup.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animPasswordDisappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        passwordInput.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animEmailDisappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        emailInput.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animSocialAppear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onPanelReady(PANEL_SOCIAL);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }

    }

    private void onPanelReady(int label) {
        // The panel now in place takes the clicks: its views are shown and the others hidden.
        currentPanel = label;
        // For PANEL_REGISTER: socialLoginGroup GONE, form views VISIBLE, cannot-login INVISIBLE,
        // name VISIBLE and the label INVISIBLE; for PANEL_SOCIAL the form views become INVISIBLE
        // and the social group VISIBLE.
        int form = label == PANEL_SOCIAL ? View.INVISIBLE : View.VISIBLE;
        socialLoginGroup.setVisibility(label == PANEL_SOCIAL ? View.VISIBLE : View.GONE);
        editGroup.setVisibility(form);
        emailInput.setVisibility(form);
        passwordInput.setVisibility(form);
        cannotLoginPolicyGroup.setVisibility(form);
        // The cannot-login text only shows on the login panel, and the name field only on the
        // register panel.
        cannotLoginText.setVisibility(label == PANEL_LOGIN ? View.VISIBLE : View.INVISIBLE);
        nameInput.setVisibility(label == PANEL_REGISTER ? View.VISIBLE : View.GONE);
        loginOrRegisterText.setVisibility(label == PANEL_REGISTER ? View.INVISIBLE : View.VISIBLE);
        positiveButton.setVisibility(form);
        negativeButton.setVisibility(form);
        // actionGroup is always made visible; on the social panel its two buttons are invisible
        // because of form.
        actionGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the local user only when none exists yet, so later runs reuse it.
     */
    private void initAndEnter() {
        if (!LocalQuestServer.getInstance().hasLocalUser()) {
            LocalQuestServer.getInstance().ensureLocalUser();
        }
        // setDummyAccount runs first because openMainScreen looks up the quest id by the sync
        // manager's current user id.
        setDummyAccount();
        openMainScreen();
    }

    /**
     * No sync: with an empty last notebook name goToMainScreen(true) opens the survey, otherwise
     * the main screen.
     */
    private void restoreLogin() {
        resetSession();

        if (UserPrefs.getLastNotebookName().length() == 0) {
            goToMainScreen(true);
        } else {
            goToMainScreen(false);
        }
    }

    /**
     * A sync that did not finish last time (the fail flag set by startSync is still raised) asks
     * the user first; otherwise the sync starts at once.
     */
    private void autoLogin() {
        resetSession();

        if (UserPrefs.isSyncFail()) {
            // enterAppFromDelay already required saved credentials to get here, so the second,
            // login-failed dialog is reached only if hasSavedCredentials returns false on this
            // call.
            if (hasSavedCredentials()) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title("检测到同步失败");
                builder.content("您上次的同步失败了，这样学习数据面临丢失风险。建议再次同步。");
                builder.positiveText("放弃同步");
                builder.negativeText("重新同步");
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        startSync(true);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        goToMainScreen(false);
                    }
                });
                builder.cancelable(false);
                builder.build().show();
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title("登录失败");
                builder.positiveText("重新登录");
                builder.negativeText("放弃");
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        startSync(true);
                    }
                });
                builder.cancelable(false);
                builder.build().show();
            }
        } else {
            // Platforms 1, 2 and 3 show the social nickname as a hint in the email field; any
            // other value fills in the stored e-mail.
            int loginPlatform = SyncManagerHolder.getInstance().getLoginPlatform();
            if (loginPlatform == 1) {
                emailInput.setHint("微博登录: " + SyncManagerHolder.getInstance().getUserName());
            } else if (loginPlatform == 2) {
                emailInput.setHint("微信登录: " + SyncManagerHolder.getInstance().getUserName());
            } else if (loginPlatform == 3) {
                emailInput.setHint("QQ登录: " + SyncManagerHolder.getInstance().getUserName());
            } else {
                emailInput.setText(SyncManagerHolder.getInstance().getUserEmail());
            }
            // isProcessing blocks taps on the panel while the automatic sync runs; SyncResultEvent
            // clears it.
            isProcessing = true;
            shouldSync = true;
            startSync(true);
        }
    }

    /**
     * The text is replaced before the fade starts, so the new content fades in from fully
     * transparent over 270 ms.
     */
    private void fadeInText(final TextView text, String content) {
        text.setText(content);
        final Animation fadeIn = new AlphaAnimation(0, 1);
        //0 to 1 for fade in and 1 to 0 for fade out
        fadeIn.setDuration(270);
        // fillAfter keeps the final alpha after the animation ends instead of snapping back.
        fadeIn.setFillAfter(true);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Needed because fadeOutText left the view INVISIBLE; the alpha animation alone
                // would not show it.
                text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        text.startAnimation(fadeIn);
    }

    /**
     * Fades out over 270 ms, swaps the text at the end, then fades in over another 270 ms, so the
     * whole change takes about 540 ms.
     */
    private void crossfadeText(final TextView text, final String content) {
        //crossfade Text;
        Animation fadeOut = new AlphaAnimation(1, 0);
        Animation fadeIn = new AlphaAnimation(0, 1);
        //0 to 1 for fade in and 1 to 0 for fade out
        fadeIn.setDuration(270);
        fadeOut.setDuration(270);
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The text changes only once it is fully transparent, so the old and new labels
                // are never seen mid-fade.
                text.setText(content);
                text.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        text.startAnimation(fadeOut);
    }

    /**
     * Fades to transparent over 270 ms, then removes the animation and sets the view INVISIBLE so
     * it no longer takes clicks.
     */
    private void fadeOutText(final TextView text) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        //0 to 1 for fade in and 1 to 0 for fade out
        fadeOut.setDuration(270);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                text.setAnimation(null);
                text.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        text.startAnimation(fadeOut);
    }

    /**
     * Logs the sync manager into a local account and marks it as not needing a login, so the app
     * can be used without a server account.
     */
    private void setDummyAccount() {
        SyncClient syncManager = SyncManagerHolder.getInstance();

        syncManager.loginLocal("dummyLocal@local.app.example", "dummy-password");
        syncManager.setNeedsLogin(false);
    }

    /**
     * A quest id of 0 means the current user has no quest shown yet, so the subject picker opens
     * with the new-mission flag; any other id opens the main screen.
     */
    private void openMainScreen() {
        int questId = UserPrefs.getCurrentDisplayQuestId(SyncManagerHolder.getInstance().getUserId());
        if (questId == 0) {
            Intent intent = new Intent(this, ActivityHanziSubject.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_NEW_MISSION", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ActivityHanziMainU1.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }
        // The login activity finishes in both branches.
        finish();
    }

    /**
     * needCheckConfigure true sends a user with no last notebook name to ActivitySurvey; false
     * always goes to ActivityMainU1.
     */
    private void goToMainScreen(boolean needCheckConfigure) {
        // When the feature check fails, no screen is opened; the data-corrupted dialog appears
        // instead and finishes the activity on dismiss.
        if (!AppUtils.isFeatureEnabled()) {
            showDataCorruptedDialog();
            return;
        }

        // Closes any dialog held in progressDialog before the next screen opens.
        dismissProgressDialog();
        if (needCheckConfigure && TextUtils.isEmpty(UserPrefs.getLastNotebookName())) {
            Intent intent = new Intent(ActivityLogin.this, ActivitySurvey.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            finish();
        } else {
            Intent intentS = new Intent(ActivityLogin.this, ActivityMainU1.class);
            intentS.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentS);
            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            finish();
        }
    }

    private void startSync(boolean waitLogin) {
        // Paired with markEndTime and getElapsedSeconds in the SyncResultEvent handler to time the
        // login.
        StatTrackerHolder.getInstance().markStartTime();
        // The fail flag is raised before the sync starts and is cleared only when an
        // SyncResultEvent reports code 0. If the process dies or the sync errors out, the flag
        // stays set, and autoLogin then offers a resync on the next run.
        UserPrefs.setSyncFail(true);
        // The activity is passed as SyncListener, so onSyncStart shows the progress view and
        // onProgress updates its text; the final result arrives separately as a SyncResultEvent.
        SyncControllerHolder.getInstance().startSync(waitLogin, this);
    }

    @Override
    public void onSyncStart() {
        // Starting a sync hides the panels behind the progress view.
        showProgress("服务器通信中...");
    }

    @Override
    public void onSyncEnd() {

    }

    @Override
    public void onProgress(int progress, String info) {
        // Each progress step only replaces the text; the progress number is not shown.
        progressText.setText(info);
    }

    /**
     * Does nothing for the keyboard when no view has focus.
     */
    private void hideKeyboard() {
        mainLayout.requestLayout();

        View currentFocusView = getCurrentFocus();
        if (currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides every panel view and shows the slogan and the progress group. An empty tag keeps the
     * text the progress view already has.
     */
    private void showProgress(String tag) {
        hideKeyboard();

        socialLoginGroup.setVisibility(View.GONE);

        // clearAnimation is needed because the label's fade animations use fillAfter; otherwise a
        // finished fade could still control how it is drawn.
        loginOrRegisterText.clearAnimation();
        loginOrRegisterText.setVisibility(View.INVISIBLE);
        loginOrRegisterText.invalidate();
        editGroup.setVisibility(View.INVISIBLE);
        sloganImage.setVisibility(View.VISIBLE);


        // actionGroup also has button move animations from switchPanel; clearing them first lets
        // GONE take effect.
        actionGroup.clearAnimation();
        actionGroup.setVisibility(View.GONE);

        progressGroup.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(tag)) {
            progressText.setText(tag);
        }
    }

    private void setProgressText(String tag) {
        progressText.setText(tag);
    }

    private void hideProgress(boolean isSyncError) {
        AppUtils.logDebug("hideProgress");
        progressGroup.setVisibility(View.GONE);
        // On an error the views of currentPanel come back through onPanelReady and the slogan is
        // hidden again; on success nothing is restored, because another screen is about to open.
        if (isSyncError) {
            onPanelReady(currentPanel);
            sloganImage.setVisibility(View.GONE);
        }
    }

    protected void resetSession() {
        AppUtils.refreshSession();
    }

    //Returns TRUE if both the saved email and the offline password are not empty, otherwise FALSE
    protected boolean hasSavedCredentials() {
        if (!AppUtils.isFeatureEnabled()) {
            showDataCorruptedDialog();
            return false;
        }

        String userEmail = SyncManagerHolder.getInstance().getUserEmail();
        String userPassword = UserPrefs.getOfflinePassword();
        return (userEmail.length() > 0 && userPassword.length() > 0);
    }

    /**
     * The first parameter is the e-mail collected by submitRegister; AsyncTask receives (id, name,
     * password) in that order.
     */
    private void registerUser(String userName, String name, String password) {
        RegisterTask registerTask = new RegisterTask();
        registerTask.execute(userName, name, password);
    }

    /**
     * Registration is followed by a login: closing the reward dialog posts SubmitLoginEvent, whose
     * handler runs submitLogin with the email and password still in the fields.
     */
    public void onRegisterSucceeded() {
        StatTrackerHolder.getInstance().activate();
        StatTrackerHolder.getInstance().trackNewUserEvent("z4_newuser_register_succ", "");

        String hintTag = String.format("恭喜你注册成功，获得新用户奖励！获得%d金币。从今天开始，要好好学习日语哦！", 200);
        AppUtils.showCoinRewardDialog(hintTag, 200, true, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The event reaches onEvent(SubmitLoginEvent) in this same activity because
                // onCreate registered it with EventBus.
                EventBus.getDefault().post(new UiStateHolders.SubmitLoginEvent());
            }
        });
    }

    /**
     * Reached after SocialLoginTask created the social account; closing the reward dialog logs in
     * with that account's derived id and secret.
     */
    public void onLoginSucceeded(int label) {
        StatTrackerHolder.getInstance().activate();
        StatTrackerHolder.getInstance().trackNewUserEvent("z4_newuser_register_succ", "");

        String hintTag = String.format("欢迎来到最最汉字，你获得了新用户奖励！获得%d金币。从今天开始，要好好学习日语哦！", 200);
        AppUtils.showCoinRewardDialog(hintTag, 200, true, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                retryLoginWithSocial(label);
            }
        });
    }

    /**
     * Rebuilds the id and secret from regionCode and logs in with them; SocialLoginTask also calls
     * this directly when the account already exists (error 37).
     */
    public void retryLoginWithSocial(int label) {
        String userName = getThirdPartyId(label);
        String secret = encodeSecret(userName);
        loginWithCredentials(userName, secret);
    }

    /**
     * Same checks as submitRegister minus the name and the 6-character minimum, so existing
     * passwords shorter than 6 still pass.
     */
    protected void submitLogin() {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog("您需要先联网", "", false, this);
            return;
        }

        String userName = emailInput.getText().toString().trim();
        String secret = passwordInput.getText().toString().trim();

        if (userName.length() == 0) {
            emailInput.requestFocus();
            AppUtils.showToast("请输入您的邮箱");
            return;
        }
        if (secret.length() == 0) {
            passwordInput.requestFocus();
            AppUtils.showToast("请输入您的密码");
            return;
        }

        // Format checks come after both empty checks, so an empty password is reported before a
        // malformed e-mail.
        if (!FileHelper.isValidEmail(userName)) {
            emailInput.requestFocus();
            AppUtils.showToast("邮箱格式错误");
            return;
        }
        if (!FileHelper.isAlphanumeric(secret)) {
            AppUtils.showToast("密码只能是字母和数字");
            passwordInput.requestFocus();
            return;
        }

        // Recorded so a later feedback report from openComment carries "login:email; ".
        loginSource = String.format("login:email; ");
        loginWithCredentials(userName, secret);
    }

    /**
     * Only error 404 with a non-empty path after the first ':' starts a repair; other cases end in
     * a toast.
     */
    private void handleRepairError(int errorState, int resultCode, String errorInfo) {
        //The repair path follows the first ':' of the error info
        String repairPath;
        // Example: "abc:def:ghi" gives "def:ghi" because only the first ':' is split on; "abc"
        // with no colon gives "".
        if (errorInfo.contains(":")) {
            repairPath = errorInfo.substring(errorInfo.indexOf(":") + 1);
        } else {
            repairPath = "";
        }
        // The error code is checked before the path, so a non-404 error reports that it cannot be
        // repaired even if a path exists.
        if (errorState != 404) {
            AppUtils.showToast(String.format("无法修复此错误:%s", errorState));
            return;
        }
        if (TextUtils.isEmpty(repairPath)) {
            AppUtils.showToast("参数错误");
            return;
        }
        // Only the first parameter is read by RepairTask.
        new RepairTask().execute(repairPath, "");
    }

    /**
     * Example: errorState 30 and resultCode 7 send the code "HelpFix 30 7".
     */
    private void sendHelpRequest(int errorState, int resultCode) {
        String deviceCode = String.format("HelpFix %d %d", errorState, resultCode);
        String email = "helpfix@app.example";
        new HelpRequestTask()
                .execute(email, deviceCode);
    }

    /**
     * Free space and cache size are compared in whole megabytes; under 10 MB free the user must
     * choose before startup continues.
     */
    private void checkStorageAndCache() {
        //CheckStorageSpace
        //Count Vcache size
        long cacheSize = AppUtils.folderSize(new File(AppUtils.getVcacheDir()));
        // Integer division truncates: 10,485,759 bytes of cache counts as 9 MB.
        int cacheAvail = (int) (cacheSize / (1024 * 1024));
        int extSpace = (int) (AppUtils.getExternalRoot().getUsableSpace() / (1024 * 1024));
        // 9 MB free shows the dialog and 10 MB continues without it.
        if (extSpace < 10) {
            String message = String.format("共有%dM视频缓存，SD卡还有%dM可用。\n您可以通过以下方式，来确保软件能够正常运行：\n1. 清除视频缓存。\n2. 通过手机管家清理SD卡后，重启软件。", cacheAvail, extSpace);
            new MaterialDialog
                    .Builder(this)
                    .title("SD卡空间不足")
                    .content(message)
                    .cancelable(false)
                    .positiveText("清除视频缓存")
                    .negativeText("退出软件")
                    .neutralText("直接进入")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // clearCache clears and checks again, so the dialog comes back while
                            // space stays under 10 MB.
                            clearCache();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Enters with low space as it is; the exit button finishes the
                            // activity instead.
                            continueAfterAgreement();
                        }
                    })
                    .show();
        } else {
            continueAfterAgreement();
        }

    }

    /**
     * Re-runs the check so the dialog either returns with new numbers or startup continues.
     */
    private void clearCache() {
        AppUtils.clearVideoCache();
        AppUtils.showToast("缓存已清除");
        checkStorageAndCache();
    }

    /**
     * The last step of the startup chain (agreement, permissions, SD card, storage) and the first
     * place the views are bound.
     */
    private void continueAfterAgreement() {
        isProcessing = false;
        // Logged as, for example, "Prepared YES, SDCard NO" from the two flags.
        String tag = String.format("Prepared %s, SDCard %s", UserPrefs.isVersionDataEnsured() ? "YES" : "NO", !FileHelper.isSdCardMounted() ? "NO" : "YES");
        AppUtils.writeLog(tag);
        resetLoginState();
        // bindViews also picks the starting panel, so it must come before InitTask or
        // delayedEnter, which both end in enterAppFromDelay reading panel visibility.
        bindViews();
        initServices();

        ReminderHelper.refresh();
        CiDaoApplication.setCurrentActivity(this);

        // Missing prepared data or a repair requested by showDataCorruptedDialog runs InitTask in
        // the background; otherwise entry is only delayed.
        if (!UserPrefs.isVersionDataEnsured() || UserPrefs.isNeedDataRepair()) {
            InitTask initTask = new InitTask();
            initTask.execute();
        } else {
            validateCache();
            delayedEnter();
        }

        // Tracked on every run of this step, whichever branch was taken.
        StatTrackerHolder.getInstance().markFirstTimeEvent("z1_first_login");
        StatTrackerHolder.getInstance().trackReachEvent("z3_reach_login", "");
    }

    /**
     * The Handler is created on the main thread, so enterAppFromDelay runs there 800 ms later; a
     * panel the user opens in that time stops the automatic entry.
     */
    private void delayedEnter() {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                enterAppFromDelay();
            }
        };

        handler.postDelayed(r, 800);
    }

    /**
     * Dismiss failures are swallowed and the field is cleared in every case, so the method can be
     * called repeatedly.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            progressDialog = null;
        }
    }

    /**
     * The credentials are handed to the sync manager before the sync, which performs the actual
     * login; nothing is sent here directly.
     */
    private void loginWithCredentials(String userName, String secret) {
        if (!AppUtils.isFeatureEnabled()) {
            showDataCorruptedDialog();
            return;
        }

        shouldSync = true;
        SyncManagerHolder.getInstance().setLoginAccount(userName);
        SyncManagerHolder.getInstance().setLoginSecret(secret);

        // false is passed here, while resyncs from dialogs and autoLogin pass true.
        startSync(false);
    }

    /**
     * Request code 0 brings the user back through onActivityResult, which runs checkPermissions
     * again.
     */
    private void openAppSettings() {
        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(localIntent, 0);
    }

    /**
     * Both buttons dismiss, and the dismiss listener finishes the activity either way. "Try
     * repair" also sets the repair flag and restarts the app, so the next continueAfterAgreement
     * runs InitTask with repair.
     */
    private void showDataCorruptedDialog() {
        String message = "数据丢失，请重装软件，或联系客服。";
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(message);
        builder.negativeText("退出");
        builder.positiveText("尝试修复");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();

                AppUtils.showToast("重启软件，尝试修复中");
                // The flag is read back by continueAfterAgreement and InitTask after the restart.
                UserPrefs.setNeedDataRepair(true);
                AppUtils.restartApp();
            }
        });
        builder.cancelable(false);

        MaterialDialog dialog = builder.build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityLogin.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Used by the word-data repair button for sync error 30 with list version 8 or 22.
     */
    private void repairDatabase() {
        DatabaseRepairTask repairTask = new DatabaseRepairTask();
        repairTask.execute();
    }

    /**
     * Picks a dialog by error code: 30 and 31 (30 further split by ErrorState.getListVersion),
     * 404, 84 and the rest. Every dialog offers "sync later" (main screen) and "sync again"
     * (startSync(true)); autoDismiss is off, so each callback dismisses its dialog itself.
     */
    protected void handleSyncError(final int errorState, String message) {
        if (errorState == 31 || errorState == 30) {
            if (errorState == 30) {
                // Only code 30 consults the list version; code 31 takes the help dialog below
                // without it.
                int resultCode = ErrorState.getListVersion();
                // List versions 7 and 21 offer a help request carrying both codes, for example
                // "HelpFix 30 21".
                if (resultCode == 7 || resultCode == 21) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.title("同步失败");
                    String title = String.format("可能是您上一次同步出现数据错误，所以您这次无法同步。建议您联系客服，将求助码发给我们。后台技术人员会修复您的问题。错误码：%d-%d", errorState, resultCode);
                    builder.content(title);
                    builder.positiveText("下次同步");
                    builder.negativeText("重新同步");
                    builder.neutralText("求助客服");
                    builder.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                            startSync(true);
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            sendHelpRequest(errorState, resultCode);
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            goToMainScreen(false);
                        }
                    });

                    builder.cancelable(false);
                    // With autoDismiss off the dialog stays up until a callback dismisses it,
                    // which lets the help button send its request before closing.
                    builder.autoDismiss(false);
                    MaterialDialog dialog = builder.build();
                    dialog.show();
                } else if (resultCode == 8 || resultCode == 22) {

                    // List versions 8 and 22 offer a local word-data repair, which resyncs on
                    // success.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.title("同步失败");
                    String content = String.format("可能是您SD卡中的词库损坏了，所以无法同步。建议点击修复词库数据。再尝试同步。错误码：%d-%d", errorState, resultCode);
                    builder.content(content);
                    builder.positiveText("下次同步");
                    builder.negativeText("重新同步");
                    builder.neutralText("修复词库");
                    builder.callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();

                            startSync(true);
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            // DatabaseRepairTask resyncs itself when repairWordData returns 0.
                            repairDatabase();
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();

                            goToMainScreen(false);
                        }
                    });
                    builder.cancelable(false);
                    builder.autoDismiss(false);
                    MaterialDialog dialog = builder.build();
                    dialog.show();
                } else {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.title("同步失败");
                    String content = String.format("错误码：%d-%d", errorState, resultCode);
                    builder.content(content);

                    builder.positiveText("下次同步");
                    builder.negativeText("重新同步");
                    builder.callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();

                            startSync(true);
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();

                            goToMainScreen(false);
                        }
                    });
                    builder.cancelable(false);
                    builder.autoDismiss(false);
                    MaterialDialog dialog = builder.build();
                    dialog.show();
                }
            } else {
                // Code 31: the help request is sent with resultCode 0, as in "HelpFix 31 0".
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title("同步失败");
                String title = String.format("可能是您上一次同步出现数据错误，所以您这次无法同步。建议您联系客服，将求助码发给我们。后台技术人员会修复您的问题。错误码：%d", errorState);
                builder.content(title);
                builder.positiveText("下次同步");
                builder.negativeText("重新同步");
                builder.neutralText("求助客服");
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        startSync(true);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        sendHelpRequest(errorState, 0);
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        goToMainScreen(false);
                    }
                });
                builder.cancelable(false);
                builder.autoDismiss(false);
                MaterialDialog dialog = builder.build();
                dialog.show();
            }
        } else if (errorState == 404) {
            // The detail text is both shown and passed to handleRepairError, which takes the
            // repair path after its first ':'.
            String errorInfo = ErrorState.getErrorDetail();
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("同步失败");
            String info = String.format("很有可能是因为您交错使用新旧版，造成此次错误。目前，您可以尝试发起自动修复。建议您以后始终使用最新版，避免此类错误再次发生。\n错误信息：%s, %d", errorInfo, errorState);
            builder.content(info);
            builder.positiveText("下次同步");
            builder.negativeText("重新同步");
            builder.neutralText("自动修复");
            builder.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();

                    startSync(true);
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    handleRepairError(errorState, 0, errorInfo);
                    dialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();

                    goToMainScreen(false);
                }
            });
            builder.cancelable(false);
            builder.autoDismiss(false);
            MaterialDialog dialog = builder.build();
            dialog.show();
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("同步失败");
            // Code 84 gets a fixed message; any other code is turned into text by
            // AppUtils.buildErrorMessage together with the message passed in.
            if (errorState == 84) {
                builder.content("建议重新同步，未同步可能会丢失学习数据。");
            } else {
                message = AppUtils.buildErrorMessage(errorState, message);
                builder.content(message);
            }
            builder.positiveText("下次同步");
            builder.negativeText("重新同步");
            builder.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();

                    startSync(true);
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();

                    goToMainScreen(false);
                }
            });
            builder.cancelable(false);
            builder.autoDismiss(false);
            MaterialDialog dialog = builder.build();
            dialog.show();
        }
    }

    /**
     * Binds every view, wires clicks to this activity, and picks the starting panel from the last
     * login platform.
     */
    private void bindViews() {
        emailInput = (EditText) findViewById(R.id.emailEditText);
        passwordInput = (EditText) findViewById(R.id.passwordEditText);
        nameInput = (EditText) findViewById(R.id.nameEditText);

        loginOrRegisterText = (TextView) findViewById(R.id.loginOrRegisterTextView);

        positiveButton = (Button) findViewById(R.id.actionPostiveButton);
        negativeButton = (Button) findViewById(R.id.actionNegativeButton);

        cannotLoginText = (TextView) findViewById(R.id.cannotLoginTextView);
        cannotLoginPolicyGroup = (ViewGroup) findViewById(R.id.cannotLoginPolicyGroup);


        introHintText = (TextView) findViewById(R.id.introHintTextView);
        introPolicyGroup = (ViewGroup) findViewById(R.id.introPolicyGroup);
        introPolicyGroup.setVisibility(View.GONE);

        userAgreementText = (TextView) findViewById(R.id.user_agreement_text);
        privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text);

        cannotLoginAgreementText = (TextView) findViewById(R.id.cannot_login_user_agreement_text);
        cannotLoginPrivacyText = (TextView) findViewById(R.id.cannot_login_privacy_policy_text);

        qqButton = (Button) findViewById(R.id.qqButton);
        weiboButton = (Button) findViewById(R.id.weiboButton);
        wechatButton = (Button) findViewById(R.id.wechatButton);

        socialTextGroup = (ViewGroup) findViewById(R.id.socialTextGroup);

        wechatPointer = (ImageView) findViewById(R.id.wechatPointerImageView);
        weiboPointer = (ImageView) findViewById(R.id.weiboPointerImageView);
        qqPointer = (ImageView) findViewById(R.id.qqPointerImageView);


        editGroup = (ViewGroup) findViewById(R.id.editGroup);

        socialLoginGroup = (ViewGroup) findViewById(R.id.socialLoginGroup);

        actionGroup = (ViewGroup) findViewById(R.id.actionGroup);

        sloganImage = (ImageView) findViewById(R.id.sloganImageView);
        logoImage = (ImageView) findViewById(R.id.logoImgView);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        progressGroup = (ViewGroup) findViewById(R.id.progressGroup);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressText = (TextView) findViewById(R.id.progress_text);

        // The logo is wired to onClick but has no case there, so its taps fall to default and do
        // nothing.
        logoImage.setOnClickListener(this);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        qqButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);

        loginOrRegisterText.setOnClickListener(this);
        cannotLoginText.setOnClickListener(this);

        introHintText.setOnClickListener(this);

        userAgreementText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        cannotLoginAgreementText.setOnClickListener(this);
        cannotLoginPrivacyText.setOnClickListener(this);

        // The keyboard's Go action presses the positive button, which goes through onClick and its
        // isProcessing guard; other actions are left to the default handling.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    positiveButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Progress and slogan start hidden; showProgress brings them back during a sync.
        progressGroup.setVisibility(View.GONE);
        sloganImage.setVisibility(View.GONE);

        // Platforms 3, 2 and 1 open the social panel with their pointer shown and set loginType;
        // any other value opens the login panel with the last e-mail filled in, or the social
        // panel if no e-mail was saved.
        int loginPlatform = SyncManagerHolder.getInstance().getLastLoginPlatform();
        loginType = 0;
        if (loginPlatform == 3) {
            onPanelReady(PANEL_SOCIAL);
            qqPointer.setVisibility(View.VISIBLE);
            loginType = loginPlatform;
        } else if (loginPlatform == 2) {
            onPanelReady(PANEL_SOCIAL);
            wechatPointer.setVisibility(View.VISIBLE);
            loginType = loginPlatform;
        } else if (loginPlatform == 1) {
            onPanelReady(PANEL_SOCIAL);
            weiboPointer.setVisibility(View.VISIBLE);
            loginType = loginPlatform;
        } else {
            //Handle Email
            String lastUserEmail = UserPrefs.getLastUserEmail();
            if (TextUtils.isEmpty(lastUserEmail)) {
                onPanelReady(PANEL_SOCIAL);
            } else {
                onPanelReady(PANEL_LOGIN);

                emailInput.setText(lastUserEmail);
            }
        }

        findViewById(R.id.logoName).setVisibility(View.VISIBLE);
        findViewById(R.id.logoNameEn).setVisibility(View.VISIBLE);
        logoImage.setImageResource(R.drawable.hz_logo_3);
        // introPolicyGroup was set GONE earlier in this method and ends INVISIBLE, which keeps its
        // place in the layout.
        introPolicyGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown once per activity; its positive button starts the first system request, its negative
     * button finishes the activity.
     */
    private void showPermissionIntro() {
        //Show Introduction
        new MaterialDialog.Builder(this)
                .title("尊敬的用户，最最汉字需要一些基本权限来保证正常运行：")
                .content(Html.fromHtml(PermissionUtils.getPermissionMessage(0)))
                .cancelable(false)
                .positiveText("好的，开始授权")
                .negativeText("退出")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        requestNextPermission();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();

        showIntro = false;
    }

    /**
     * Requests one permission at a time, the head of the queue, with request code 0; when the
     * queue is empty the SD card check follows.
     */
    private void requestNextPermission() {
        if (permissionList.size() > 0) {
            int permissionId = permissionList.get(0);
            PermissionUtils.requestPermission(this, permissionId, 0);
        } else {
            checkSdCard();
        }
    }

    /**
     * With the rationale flag set the user can be asked again directly; without it the button
     * opens the app's settings page, whose return re-runs checkPermissions.
     */
    private void showPermissionDeniedDialog(int permissionType, final boolean shouldShowRequestPermissionRationale) {
        String message = PermissionUtils.getPermissionMessage(permissionType);
        String positiveTag = "去设置";
        if (shouldShowRequestPermissionRationale) {
            positiveTag = "同意授权";
        }

        new MaterialDialog.Builder(this)
                .content(message)
                .cancelable(false)
                .positiveText(positiveTag)
                .negativeText("退出")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (shouldShowRequestPermissionRationale) {
                            requestNextPermission();
                        } else {
                            openAppSettings();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Without a mounted SD card the activity ends: the dialog is cancelable, and its dismiss
     * listener finishes on button, back or outside tap alike.
     */
    private void checkSdCard() {
        // Check sd card state
        if (!FileHelper.isSdCardMounted()) {
            new MaterialDialog
                    .Builder(this)
                    .title(getString(R.string.s_sdcard_not_found))
                    .content(getString(R.string.s_app_need_sdcard))
                    .cancelable(true)
                    .positiveText(getString(R.string.exit))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .build()
                    .show();
        } else {
            checkStorageAndCache();
        }
    }

    /**
     * Replaces the queue with the currently missing permissions, so permissions granted in the
     * settings page drop out on the next pass.
     */
    private void checkPermissions() {
        permissionList = PermissionUtils.getMissingPermissions(this);
        if (!permissionList.isEmpty()) {
            if (showIntro) {
                showPermissionIntro();
            } else {
                requestNextPermission();
            }
        } else {
            checkSdCard();
        }
    }

    /**
     * AccountCreatedEvent is posted by RegisterTask and SocialLoginTask right before their success
     * handlers run.
     */
    public void onEvent(final UiStateHolders.AccountCreatedEvent event) {
        this.lastUserId = event.text;
    }

    /**
     * Handles the outcome of every sync this activity started. Code 0 is success; 18 is a password
     * error; anything else goes to handleSyncError when credentials are saved, or to a
     * login-failed dialog when they are not.
     */
    public void onEvent(UiStateHolders.SyncResultEvent event) {
        // isProcessing is cleared here so the panel takes taps again once the sync has ended,
        // whatever its outcome.
        Downloader.resetCancel();
        isProcessing = false;

        boolean isSyncError = false;

        int errorState = event.value;
        String errorInfo = event.label;
        if (errorState == 0) {
            StatTrackerHolder.getInstance().markEndTime();
            UserPrefs.setSyncFail(false);

            // The label "direct" picks which of two timing events receives the elapsed seconds.
            if(errorInfo.equals("direct")) {
                StatTrackerHolder.getInstance().trackLoginTimeCost("z6_login_direct_succ_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
            } else {
                StatTrackerHolder.getInstance().trackLoginTimeCost("z6_login_sync_succ_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
            }

            // lastUserId is set from the AccountCreatedEvent that RegisterTask and SocialLoginTask post
            // on success. A match means this sync belongs to an account created in this session,
            // so the notebook-survey check is applied. Any other login goes straight to the main
            // screen.
            if (!TextUtils.isEmpty(lastUserId) && lastUserId.equals(SyncManagerHolder.getInstance().getLoginAccountOrDefault())) {
                goToMainScreen(true);
            } else {
                goToMainScreen(false);
            }
        } else if (errorState == 18) {
            // On a password error the name field is hidden and isSyncError brings back the current
            // panel so the user can log in again.
            nameInput.setVisibility(View.INVISIBLE);

            nameInput.invalidate();
            editGroup.invalidate();

            String message = "密码错误或失效，请重新登录";
            FileHelper.showMessageDialog(message, "", false, this);
            isSyncError = true;
        } else {
            // handleSyncError's dialogs lead to the main screen or a new sync, so isSyncError
            // stays false and the panel is not restored.
            if (hasSavedCredentials()) {
                handleSyncError(errorState, errorInfo);
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title("登录失败");
                String errorTag = AppUtils.buildErrorMessage(errorState, errorInfo);
                builder.content(errorTag);
                builder.positiveText("重新登录");
                builder.negativeText("放弃");
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        startSync(true);
                    }

                });

                builder.cancelable(false);
                builder.build().show();

                isSyncError = true;
            }
        }

        // Runs on every path, so the progress view is hidden before any next screen or dialog
        // takes over.
        hideProgress(isSyncError);
    }

    /**
     * Lets other code hide the progress view and restore the current panel by posting this event.
     */
    public void onEvent(final UiStateHolders.HideProgressEvent event) {
        hideProgress(true);
    }

    public void onEvent(final UiStateHolders.SubmitLoginEvent event) {
        submitLogin();
    }

    /**
     * Fills the login fields from the event and focuses the password so the user can edit or
     * submit it.
     */
    public void onEvent(final UiStateHolders.LoginCredentialsEvent event) {
        emailInput.setText(event.first);
        passwordInput.setText(event.second);
        passwordInput.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * signInSocial must run first: it fills regionCode and userName, which loginWithQq uses to
     * build the id and the nickname.
     */
    private void onQqClick() {
        signInSocial(3);
        loginWithQq();
    }

    private void onWechatClick() {
        signInSocial(2);
        loginWithWechat();
    }

    private void onWeiboClick() {
        signInSocial(1);
        loginWithWeibo();
    }

    /**
     * The platform's sign-in gives the account id (kept in regionCode, the base of the service
     * email) and the nickname used to register.
     */
    private void signInSocial(int loginType) {
        String[] account = SocialSignIn.signIn(this, loginType);
        regionCode = account[0];
        userName = account[1];
    }

    /**
     * Sends (id, nickname, secret, deviceId); the three login methods differ only in the platform
     * number 1, 2 or 3 and share the same task.
     */
    public void loginWithWeibo() {
        String userName = getThirdPartyId(1);
        String secret = encodeSecret(userName);
        String deviceId = this.deviceId;
        SocialLoginTask socialLoginTask = new SocialLoginTask();
        socialLoginTask.loginType = 1;
        socialLoginTask.execute(userName,
                this.userName,
                secret,
                deviceId);
    }

    public void loginWithWechat() {
        String userName = getThirdPartyId(2);
        String secret = encodeSecret(userName);
        String deviceId = this.deviceId;
        SocialLoginTask socialLoginTask = new SocialLoginTask();
        socialLoginTask.loginType = 2;
        socialLoginTask.execute(userName,
                this.userName,
                secret,
                deviceId);
    }

    public void loginWithQq() {
        String userName = getThirdPartyId(3);
        String secret = encodeSecret(userName);
        String deviceId = this.deviceId;
        SocialLoginTask socialLoginTask = new SocialLoginTask();
        socialLoginTask.loginType = 3;
        socialLoginTask.execute(userName,
                this.userName,
                secret,
                deviceId);
    }

    /**
     * Every tap is ignored while isProcessing is set.
     */
    @Override
    public void onClick(View v) {
        if (isProcessing) {
            return;
        }
        switch (v.getId()) {
            case R.id.qqButton:
                onQqClick();
                break;
            case R.id.wechatButton:
                onWechatClick();
                break;
            case R.id.weiboButton:
                onWeiboClick();
                break;
            // The label steps the panel forward; the action buttons submit or go back.
            case R.id.loginOrRegisterTextView:
                onSwitchPanel();
                break;
            case R.id.cannotLoginTextView:
            // Both texts open the same dialog with forgot-password and feedback choices.
            case R.id.introHintTextView:
                showForgotPasswordDialog();
                break;
            case R.id.actionPostiveButton:
                onPositiveAction();
                break;
            case R.id.actionNegativeButton:
                onNegativeAction();
                break;
            case R.id.user_agreement_text:
            case R.id.cannot_login_user_agreement_text:
                openUserAgreement();
                break;
            case R.id.privacy_policy_text:
            case R.id.cannot_login_privacy_policy_text:
                openPrivacyPolicy();
                break;
            default:
                break;
        }

    }

    /**
     * Clears the voice cache only when ToolKit.ValidateVoice rejects it; a valid cache is kept.
     */
    public void validateCache() {
        String path = AppUtils.getVoiceCachePath();
        boolean isCacheOK = ToolKit.ValidateVoice(path);
        if (!isCacheOK) {
            AppUtils.logDebug("cache not valid, clean cache");
            AppUtils.clearVoiceCache();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //继续检测
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one openAppSettings uses; returning from settings re-checks every
        // permission.
        if (requestCode == 0) {
            checkPermissions();
        }
    }

    /**
     * The startup chain begins here; views are not bound until continueAfterAgreement, so only
     * dialogs appear at first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_u2);

        // Unregistering first avoids registering the same instance twice with EventBus, which
        // would otherwise raise an error.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);

        // When the hint is not needed or was accepted on an earlier run, the agreement dialog is
        // skipped.
        if (!AppUtils.shouldShowAgreementHint(this) || UserPrefs.isHintSet("hint_user_agreement")) {
            checkPermissions();
        } else {
            showAgreementDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    /**
     * Only request code 0 is handled; empty arrays, as after an interrupted request, end here
     * without any follow-up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            if (permissions.length == 0 || grantResults.length == 0) {
                return;
            }

            boolean hasAllPermissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    hasAllPermissionGranted = false;
                    break;
                }
            }

            // Only a full grant removes the head of the queue and moves on; a denial leaves the
            // head in place for the next attempt.
            if (hasAllPermissionGranted) {
                if (permissionList.size() > 0) {
                    permissionList.remove(0);
                }
                requestNextPermission();
            } else {
                // Whether the system would still show its own rationale decides which button the
                // denial dialog offers.
                boolean shouldShowRequestPermissionRationale = PermissionUtils.shouldShowRationale(this, permissions);
                if (permissionList.size() > 0) {
                    showPermissionDeniedDialog(permissionList.get(0), shouldShowRequestPermissionRationale);
                }
            }
        }
    }

    /**
     * Marks this activity as current again each time it returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        StatTrackerHolder.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isStarted = false;
    }


    /**
     * Agreement gate before any permission request. Accepting stores the hint so later runs skip
     * the dialog; declining finishes the activity.
     */
    private void showAgreementDialog() {
        SpannableString content = new SpannableString("您将使用最最汉字提供的服务，需要阅读并同意《用户使用协议》《隐私政策》后才可继续使用。为方便您的理解，特向您说明如下：\n" +
                "1. 为向您提供优质的服务，APP在使用过程中需要联网、存储文件和获取设备信息；\n" +
                "2. 未经您的同意，我们不会将您的信息对外披露或向第三方提供；");
        // The span offsets count UTF-16 characters of the first sentence: 22 to 28 covers the six
        // characters inside the first pair of title marks and 30 to 34 the four inside the second,
        // so any change to that text must move them.
        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openUserAgreement();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.zz_main_color));
                ds.setUnderlineText(true);//下划线设置为true
            }
        }, 22, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.zz_main_color));
                ds.setUnderlineText(true);//下划线设置为true
            }
        }, 30, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("温馨提示")
                .titleGravity(GravityEnum.CENTER)
                .content(content)
                .positiveText("同意")
                .negativeText("退出APP")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The stored hint is what onCreate checks on later runs.
                        UserPrefs.setHint(true, "hint_user_agreement");
                        checkPermissions();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Creates the server account for a social sign-in; its result decides between the reward
     * dialog and a login, a login retry, or a failure message.
     */
    public class SocialLoginTask extends AsyncTask<String, String, Boolean> {
        private String userName;
        private String nickname;
        private String secret;
        private String deviceId;
        /**
         * Set by the caller before execute so onPostExecute knows which platform to retry or log
         * in with.
         */
        public int loginType;

        @Override
        protected Boolean doInBackground(String... params) {
            userName = params[0];
            nickname = params[1];
            secret = params[2];
            deviceId = params[3];
            // The execute order (id, nickname, secret, deviceId) differs from the call order here,
            // which passes the secret before the nickname.
            return ServerApi.socialRegister(userName,
                    secret,
                    nickname,
                    deviceId);

        }

        @Override
        protected void onPreExecute() {

            showProgress(getString(R.string.s_comm_with_server));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the activity was stopped while the request ran, the sign-in is abandoned and the
            // current panel restored instead of continuing.
            if (!isStarted) {
                AppUtils.showToast("最最汉字已中止社交登录");
                hideProgress(true);
                return;
            }

            // The event sets lastUserId before onLoginSucceeded, so the later sync success is
            // recognised as a new account and runs the notebook-survey check.
            if (result == true) {
                EventBus.getDefault().post(new UiStateHolders.AccountCreatedEvent(userName));

                onLoginSucceeded(loginType);
            } else {
                hideProgress(true);
                int errorState = ErrorState.getErrorCode();

                // Code 37 is the one RegisterTask reports with the user-exists message; here the
                // existing social account is simply logged into.
                if (errorState == 37) {
                    retryLoginWithSocial(loginType);
                } else if (errorState == 116) {
                    String sMessage = String.format(getString(R.string.s_register_user_close));
                    FileHelper.showMessageDialog(getString(R.string.s_register_fail),
                            sMessage,
                            false,
                            ActivityLogin.this);
                } else {
                    String errorInfo = AppUtils.buildErrorMessage(errorState, "发生错误");
                    FileHelper.showMessageDialog(getString(R.string.s_register_fail),
                            errorInfo,
                            false,
                            ActivityLogin.this);

                }
            }

        }

    }

    /**
     * Registers an e-mail account in the background; on success the reward dialog leads to an
     * automatic login, on failure the panel comes back with a message.
     */
    public class RegisterTask extends AsyncTask<String, String, Boolean> {
        private String userName;
        private String name;
        private String password;

        @Override
        protected Boolean doInBackground(String... params) {
            userName = params[0];
            name = params[1];
            password = params[2];
            // Parameters arrive as (id, name, password) but ServerApi.register takes (id,
            // password, name).
            return ServerApi.register(userName, password, name);
        }

        @Override
        protected void onPreExecute() {
            String message = getString(R.string.s_comm_with_server);
            showProgress(message);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AccountCreatedEvent is posted before onRegisterSucceeded so lastUserId already holds
            // the e-mail when the later login sync succeeds.
            if (result == true) {
                EventBus.getDefault().post(new UiStateHolders.AccountCreatedEvent(userName));

                onRegisterSucceeded();
            } else {
                hideProgress(true);
                int errorState = ErrorState.getErrorCode();

                // Code 37 and 116 get specific messages; any other code is turned into text by
                // AppUtils.buildErrorMessage.
                if (errorState == 37) {
                    String sMessage = String.format(getString(R.string.s_register_user_exist));
                    FileHelper.showMessageDialog(getString(R.string.s_register_fail),
                            sMessage,
                            false,
                            ActivityLogin.this);
                } else if (errorState == 116) {
                    String sMessage = String.format(getString(R.string.s_register_user_close));
                    FileHelper.showMessageDialog(getString(R.string.s_register_fail),
                            sMessage,
                            false,
                            ActivityLogin.this);
                } else {
                    String errorInfo = AppUtils.buildErrorMessage(errorState, "");
                    FileHelper.showMessageDialog(getString(R.string.s_register_fail),
                            errorInfo,
                            false,
                            ActivityLogin.this);
                }
            }

        }

    }

    /**
     * Sends a help code and then opens the main screen whatever the server answered.
     */
    private class HelpRequestTask extends AsyncTask<String, String, Boolean> {
        /**
         * Starts at 20 and is replaced by the server result; only 0 counts as success.
         */
        int resultCode = 20;
        /**
         * This task's own progress dialog, separate from the activity's progressDialog field; it
         * is created with the task, on the thread that constructs it.
         */
        private ProgressDialog progressDialog = new ProgressDialog(ActivityLogin.this);

        public HelpRequestTask() {
            progressDialog.setMessage(ActivityLogin.this.getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String email = params[0];
            String deviceCode = params[1];

            resultCode = ServerApi.sendHelpRequest(email, deviceCode);
            if (resultCode == 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result == true) {
                AppUtils.showToast("求助已收到");
            } else {
                AppUtils.showToast("发送失败");
            }

            // Runs after either toast, so the user enters the app even if the request failed.
            goToMainScreen(false);
        }

    }

    /**
     * Repairs sync data from the path handed in, then offers to sync again or later.
     */
    private class RepairTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog = new ProgressDialog(ActivityLogin.this);

        public RepairTask() {
            progressDialog.setMessage(ActivityLogin.this.getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only params[0], the repair path, is used.
            String formExtra = params[0];
            return SyncManagerHolder.getInstance().repairFromPath(formExtra);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
                builder.title("修复成功");
                builder.content("修复成功，请尝试重新同步。");
                builder.positiveText("下次同步");
                builder.negativeText("重新同步");
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        startSync(true);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        goToMainScreen(false);
                    }
                });
                builder.cancelable(false);
                builder.autoDismiss(false);
                MaterialDialog dialog = builder.build();
                dialog.show();
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errorState = ErrorState.getErrorCode();
                String errorInfo = AppUtils.buildErrorMessage(errorState, "发生错误");

                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
                builder.title("修复失败");
                builder.content(String.format("尝试修复失败，详细信息：%s", errorInfo));
                builder.positiveText("下次同步");
                builder.negativeText("重新同步");
                // Codes 122 and 123 add a help button, which sends a help code with resultCode 0.
                if (errorState == 122 || errorState == 123) {
                    builder.neutralText("求助客服");
                }

                builder.callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                        startSync(true);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        sendHelpRequest(errorState, 0);
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        goToMainScreen(false);
                    }
                });
                builder.cancelable(false);
                builder.autoDismiss(false);
                MaterialDialog dialog = builder.build();
                dialog.show();

            }
        }

    }

    /**
     * Repairs the word data in the background; 0 means success and resyncs at once, any other code
     * is shown in a failure dialog.
     */
    private class DatabaseRepairTask extends AsyncTask<String, String, Integer> {
        private ProgressDialog progressDialog = new ProgressDialog(ActivityLogin.this);

        public DatabaseRepairTask() {
            progressDialog.setMessage("正在修复数据");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            int resultCode = AppUtils.repairWordData();
            return resultCode;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Success goes straight into a new sync without asking.
            if (result == 0) {
                startSync(true);
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
                builder.content(String.format("错误码：%d", result));
                builder.title("修复失败");
                builder.positiveText("确定");
                builder.callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        goToMainScreen(false);
                    }
                });

                builder.cancelable(false);
                // Stored in the activity's progressDialog field, which the inner field shadows
                // here, so goToMainScreen can close it through dismissProgressDialog; the positive
                // callback does not dismiss it itself.
                ActivityLogin.this.progressDialog = builder.build();
                ActivityLogin.this.progressDialog.show();
            }
        }
    }

    /**
     * Prepares the app data off the main thread and then either continues to the delayed entry or
     * ends the activity with an error dialog.
     */
    public class InitTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            // The repair flag is read before preparation, and the repair only runs when
            // preparation finished.
            boolean isNeedDataRepair = UserPrefs.isNeedDataRepair();
            boolean finished = AppUtils.prepareData();
            if (finished && isNeedDataRepair) {
                AppUtils.repairPreparedData();
            }
            return finished;
        }

        @Override
        protected void onPostExecute(Boolean finished) {
            // A panel asked for or a sign-in started while the data was prepared stays as it is:
            // its form or progress holds back the delayed entry. The entry is skipped once the
            // activity has stopped.
            if (!isStarted) {
                return;
            }

            if (finished) {
                validateCache();

                // The returned instances are not kept; the calls happen here, on the main thread,
                // before the delayed entry uses these holders.
                NoteBookHolder.getInstance();
                SyncManagerHolder.getInstance();

                delayedEnter();
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
                builder.title("数据准备失败！");
                builder.content("请重启软件或重新安装最最汉字");
                builder.positiveText(getString(R.string.exit))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                builder.cancelable(false);
                MaterialDialog dialog = builder.build();
                // The dismiss listener finishes the activity, so the exit button ends startup
                // after a failed preparation.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dia) {
                        ActivityLogin.this.finish();
                    }
                });
                dialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
