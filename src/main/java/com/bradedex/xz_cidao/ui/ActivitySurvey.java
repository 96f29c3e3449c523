/*
 * Runs a new-user questionnaire that walks through survey questions and ends by choosing a study
 * plan, adding a study task, or opening the course picker. onCreate starts a background download
 * of a notice list, builds the four choice views, and loads the survey through SurveyManager. Each
 * tap records the option index in choiceRoute. After a short delay it either moves to the next
 * question or runs the finish action chosen by the manager. questionHistory holds the visited
 * question ids for back navigation. A notice accepted by parseNotice can swap question 1 for an
 * intro screen that opens ActivityClassIntro.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.SurveyManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ListItem;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.FiftyCourseEvent;
import app.data.Downloader;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 新用户问卷调查页面的界面
 */
public class ActivitySurvey extends AppCompatActivity implements View.OnClickListener {

    protected TextView beforeQuestionTextView; // android:id="@+id/beforeQuestionTextView"
    protected TextView skipQuestionTextView; // android:id="@+id/skipQuestionTextView"
    protected TextView questionTextView; // android:id="@+id/questionTextView"
    protected TextView choiceATextView; // android:id="@+id/choiceATextView"
    protected TextView choiceBTextView; // android:id="@+id/choiceBTextView"
    protected TextView choiceCTextView; // android:id="@+id/choiceCTextView"
    protected TextView choiceDTextView; // android:id="@+id/choiceDTextView"

    /**
     * The four option views in order A to D, so list position equals the option index stored as
     * each view's tag; a question can use at most four options.
     */
    protected ArrayList<TextView> choiceViews;

    /**
     * Id of the question on screen; stays -1 until gotoQuestion runs, and showQuestion ignores any
     * id outside the survey range.
     */
    private int currentQuestion = -1;
    private SurveyManager surveyManager;
    /**
     * Visited question ids in order, the last being the one on screen; null if the survey failed
     * to load.
     */
    private ArrayList<Integer> questionHistory; // 做过的题目ID

    private ViewGroup questionContainer;

    /**
     * Option index picked at each answered question, e.g. [2, 1] after picking the third option
     * and then the second; trimmed by going back or returning from the intro screen.
     */
    private ArrayList<Integer> choiceRoute; // 选择过的id

    private String noticeTag; // notice的tag
    private String noticeType; // notice的type
    /**
     * Filled only by parseNotice from the accepted notice's extraData; hasNotice treats an empty
     * value as "no notice".
     */
    private String noticeMsgDetail = "";
    private String noticeFirstValidTime = "";
    private String noticeLastValidDay = "";

    /**
     * First notice card that passed every filter in parseNotice; later matches are ignored while
     * this is set.
     */
    private JSONObject pendingNotice = null;

    /**
     * Finish step for option i: on question 1 with an accepted notice it opens the intro screen
     * and keeps this question usable; otherwise the manager's target page picks plan preparation
     * (1), adding a task (2), or the course picker (3 and anything else).
     */
    private void handleFinishAction(final int i) {
        if (shouldShowClassIntro()) {
            openClassIntro();
            // The tap disabled the choices and faded the others out, so they are re-enabled and
            // shown again for when the user returns from the intro screen.
            setChoicesEnabled(true);
            resetChoiceStyles();
            for (int j =0 ; j  < surveyManager.getSelections().size(); j++) {
                AppUtils.setViewBackground(this, choiceViews.get(j), R.drawable.survey_choice_item_selector);
                choiceViews.get(j).setVisibility(View.VISIBLE);
            }
        } else {
            switch (surveyManager.getTargetPage(i)) {
                case 1:
                    preparePlan(i);
                    break;
                case 2:
                    StatTrackerHolder.getInstance().trackV1Event("v1_fifty_quest", "");
                    addStudyTask(i);
                    break;
                case 3:
                    StatTrackerHolder.getInstance().trackV1Event("v1_self_pick", "");
                    openChooseBook();
                    break;
                default:
                    openChooseBook();
                    break;
            }
        }
        // Runs after every branch, including those that already called finish, so the full route
        // is always reported.
        logChoiceRoute();
    }

    /**
     * Adds the notice card to the home card list when one was accepted, then opens the intro
     * screen with the notice details; request code 6 pairs with the result check in
     * onActivityResult.
     */
    private void openClassIntro() {
        if (hasNotice() && (pendingNotice != null)) {
            // 新人页注册页面 “标签卡片”添加到"主页卡片"栏的激活事件
            addNoticeCard(pendingNotice);
        }
        StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_register_intro", noticeTag);
        Intent intent = new Intent(this, ActivityClassIntro.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", noticeMsgDetail);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", noticeTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", MainCardHelper.itemTypeOf(noticeType));
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", noticeLastValidDay);
        intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", true);
        startActivityForResult(intent, 6);
    }

    /**
     * The plan is chosen only after PreparePlanTask finishes, with the option index passed through
     * as its parameter.
     */
    private void preparePlan(int which) {
        new PreparePlanTask().execute(which);
    }

    private static final String CLASS_ARRANGED_TEXT = "我们为您安排了\n日语入门私房课\n能扎实的学习五十音";

    /**
     * Confirmation before leaving the survey; only the positive button tracks the skip and opens
     * the course picker, while cancel keeps the user on the current question.
     */
    private void showSkipDialog() {
        MaterialDialog.Builder b = new MaterialDialog.Builder(this);
        b.content("跳过我们的帮助吗？");
        b.negativeText("取消").positiveText("跳过").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                StatTrackerHolder.getInstance().trackV1Event("v1_skip", "");
                openChooseBook();
            }
        });
        MaterialDialog m = b.build();
        m.show();
    }

    /**
     * Does nothing when the route is empty, so it can be called after going back past the first
     * answer.
     */
    private void removeLastChoice() {
        if (choiceRoute.size() > 0) {
            choiceRoute.remove(choiceRoute.size() - 1);
        }
    }

    /**
     * 弹出一个提醒对话框
     * @param message - 显示消息
     */
    private void showRepairDialog(String message) {
        MaterialDialog.Builder b = new MaterialDialog.Builder(this);
        b.content(message);
        b.negativeText("退出").positiveText("尝试修复").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                AppUtils.showToast("重启软件，尝试修复中");
                // The repair flag is stored before the restart so the relaunched app can see it.
                UserPrefs.setNeedRepair(true);
                restartApp();
            }
        });
        b.cancelable(false);

        MaterialDialog m = b.build();
        m.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        m.show();
    }

    private void recordChoice(int selectIndex) {
        choiceRoute.add(selectIndex);
    }

    private void restartApp() {
        finish();
        AppUtils.restartApplication();
    }

    /**
     * Adds a notice as a custom home card once per tag: empty input or an empty or already-shown
     * tag is ignored.
     */
    private void addNoticeCard(JSONObject noticeInfo) {
        if (noticeInfo == null || noticeInfo.length() == 0)
            return;

        String noticeType = noticeInfo.optString("card_type");
        String noticeTag = noticeInfo.optString("card_tag");
        if (TextUtils.isEmpty(noticeTag) || UserPrefs.isNoticeShown(noticeTag))
            return;
        // The tag is marked shown before the card is saved, so a later call with the same tag
        // returns early rather than adding a duplicate.
        UserPrefs.setNoticeShown(true, noticeTag);

        ListItem item = MainCardHelper.createItemOfType(MainCardHelper.itemTypeOf(noticeType));
        item.title = noticeInfo.optString("main_title");
        item.subTitle = noticeInfo.optString("sub_title");
        item.tag = noticeTag;
        item.extraData = noticeInfo.optJSONObject("extraData");

        // Load, append, save: the card is added after any existing custom cards.
        ArrayList<ListItem> items = MainCardHelper.loadCustomItems();
        items.add(item);
        MainCardHelper.saveCustomItems(items);
    }

    private void setChoicesEnabled(boolean bEnable) {
        for (TextView t : choiceViews)
            t.setEnabled(bEnable);
    }

    /**
     * Redraws the current question; every option view is hidden first, and then only as many as
     * the survey has options are shown again with new text.
     */
    private void showQuestion() {
        if (currentQuestion >= surveyManager.getQuestionCount() || currentQuestion < 0)
            return;

        resetChoiceStyles();

        hideQuestion();
        questionTextView.setVisibility(View.VISIBLE);
        // On question 1 with an accepted notice, the fixed intro text replaces the survey question
        // while the options stay the same.
        if (shouldShowClassIntro())
            questionTextView.setText(CLASS_ARRANGED_TEXT);
        else
            questionTextView.setText(String.valueOf(surveyManager.getQuestionText()));
        playAppearAnimation(questionTextView, 0);
        for (int i = 0; i < surveyManager.getSelections().size(); i++) {
            AppUtils.setViewBackground(this, choiceViews.get(i), R.drawable.survey_choice_item_selector);
            choiceViews.get(i).setVisibility(View.VISIBLE);
            choiceViews.get(i).setText(surveyManager.getSelectionText(i));
            // Entrances are staggered by 60 ms per option: 0, 60, 120 and 180 ms for A to D.
            playAppearAnimation(choiceViews.get(i), i * 60);
        }

        // Re-enables the options that onChoiceClick or goBack disabled while changing questions.
        setChoicesEnabled(true);
    }

    /**
     * The plan name comes from the manager's book name for the chosen option.
     */
    private void selectClassPlan(int which) {
        String classTaskTag = surveyManager.getBookName(which);
        startWithClassPlan(classTaskTag);
    }

    /**
     * Stores the plan, then filters quests by it and opens the main screen; an empty name stops
     * here after saveClassPlan has shown the repair dialog.
     */
    private void startWithClassPlan(String classTaskTag) {
        saveClassPlan(classTaskTag);
        if (TextUtils.isEmpty(classTaskTag))
            return;

        // The fixed plan name used by onEvent is not tracked as a help pick here.
        if (!classTaskTag.equals("日语五十音"))
            StatTrackerHolder.getInstance().trackV1Event("v1_help_pick_", classTaskTag);
        SyncManagerHolder.getInstance().filterQuestsByCategory(classTaskTag);

        Intent intent = new Intent(this, ActivityMainU1.class);
        // CLEAR_TOP reuses the main screen if it is already in the back stack instead of stacking
        // a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    private void initViews() {
        beforeQuestionTextView = (TextView) findViewById(R.id.beforeQuestionTextView);
        skipQuestionTextView = (TextView) findViewById(R.id.skipQuestionTextView);
        questionTextView = (TextView) findViewById(R.id.questionTextView);
        choiceATextView = (TextView) findViewById(R.id.choiceATextView);
        choiceBTextView = (TextView) findViewById(R.id.choiceBTextView);
        choiceCTextView = (TextView) findViewById(R.id.choiceCTextView);
        choiceDTextView = (TextView) findViewById(R.id.choiceDTextView);

        choiceViews = new ArrayList<>();
        choiceViews.add(choiceATextView);
        choiceViews.add(choiceBTextView);
        choiceViews.add(choiceCTextView);
        choiceViews.add(choiceDTextView);

        questionContainer = (ViewGroup) findViewById(R.id.questionContainer);

        // Adjusts the container's layout transition, when it has one, so appearing children start
        // at once and animate for 300 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (null != questionContainer.getLayoutTransition()) {
                questionContainer.getLayoutTransition().setStartDelay(LayoutTransition.APPEARING, 0);
                questionContainer.getLayoutTransition().setDuration(300);
            }
        }

        for (int i = 0; i < choiceViews.size(); i++) {
            // The tag carries the option index that onChoiceClick reads back as an Integer.
            choiceViews.get(i).setTag(i);
            choiceViews.get(i).setOnClickListener(this);
        }
        beforeQuestionTextView.setOnClickListener(this);
        skipQuestionTextView.setOnClickListener(this);
    }

    /**
     * 该文字显示消失动作，比较自然
     */
    private void fadeOut(final View view) {
        // INVISIBLE keeps the view's space in the layout, so the remaining options do not shift,
        // while the running animation still draws the fade; fillAfter is off because visibility
        // already keeps it hidden.
        view.setVisibility(View.INVISIBLE);

        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setFillAfter(false);

        view.startAnimation(animation);
    }

    /**
     * 该文字显示出现动作，比较自然
     */
    private void playAppearAnimation(View view, int startTime) {
        // The start offset lets showQuestion stagger the options one after another.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.item_little_move_down);
        animation.setStartOffset(startTime);
        view.startAnimation(animation);
    }

    /***
     * 回退按钮点击事件处理函数
     */
    private void goBack() {
        // With one or no entries there is no earlier question to return to.
        if (questionHistory.size() <= 1) //回退到头了
            return;
        setChoicesEnabled(false);

        // Both the current id and the previous one are removed because gotoQuestion adds the
        // previous one again; e.g. history [0, 3, 5] becomes [0] and then [0, 3] when question 3
        // is shown.
        questionHistory.remove(questionHistory.size() - 1);
        int previousID = questionHistory.get(questionHistory.size() - 1);
        questionHistory.remove(questionHistory.size() - 1);
        gotoQuestion(previousID);
        // Drops the answer that led to the question being left, keeping choiceRoute one entry per
        // question still in the history.
        removeLastChoice();
    }

    /**
     * Opens the course picker with stat value 2 and closes the survey.
     */
    private void openChooseBook() {
        Intent intent = new Intent(this, ActivityChooseBook.class);//选课页面
        intent.putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 2);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    /**
     * 选项点击事件处理函数
     */
    private void onChoiceClick(final View view) {
        // Choices are disabled first so taps during the delay cannot record a second answer.
        setChoicesEnabled(false);

        final int i = (Integer) view.getTag();
        highlightChoice(i);

        final int actionType = surveyManager.getActionType(i);
        // The action type is read before the delayed step runs, so the decision matches the
        // question on screen when the user tapped.
        recordChoice(i);

        // The 500 ms delay lets the highlight and the fade-out of the other options show before
        // the question changes; action type 1 moves to the next question, 2 finishes, and other
        // values leave the choices disabled.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                switch (actionType) {
                    case 1:
                        if (i < surveyManager.getSelections().size() && i >= 0) {
                            gotoQuestion(surveyManager.getNextQuestionId(i));
                        }
                        break;
                    case 2:
                        handleFinishAction(i);
                        break;
                    default:
                        break;
                }
            }
        }, 500);

    }

    /**
     * Fetches the notice list file into the cache directory unless a file with the same name is
     * already there, then parses each entry on the UI thread.
     */
    public class NoticeDownloadTask extends AsyncTask<String, String, Boolean> {
        private String infoUrl = "";
        private String filePath = "";

        public NoticeDownloadTask(String mUrl) {
            infoUrl = mUrl;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The cache file name comes from the URL's file name, so a URL with a new name
            // downloads again while the same name is read from disk.
            filePath = AppUtils.getVcacheDir() + FileHelper.getFileNameFromPath(infoUrl);

            File f = new File(filePath);
            if(f.exists() ){
                return true;
            } else {
                return Downloader.downloadFile(infoUrl, filePath);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A false result (download failed) skips parsing, leaving no notice.
            if (result) {
                String noticeString = AppUtils.readFileText(filePath);
                try {
                    JSONObject obj = new JSONObject(noticeString);
                    JSONArray arr = obj.getJSONArray("infolist");

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject cardInfo = arr.getJSONObject(i);
                        parseNotice(cardInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable or malformed file is deleted so the next launch downloads it
                    // again instead of reusing it.
                    AppUtils.deleteFileIfExists(new File(filePath));
                }
            }
        }

    }

    /**
     * Needs the file permission and a non-empty notice URL; otherwise no notice is loaded and the
     * survey runs without an intro screen.
     */
    private void loadNotices() {
        if (!FileHelper.checkPermission(this))
            return;
        String infoUrl = SyncManagerHolder.getInstance().getNoticeUrl();
        if (TextUtils.isEmpty(infoUrl))
            return;
        new NoticeDownloadTask(infoUrl).execute();
    }

    /**
     * An empty name is not stored and triggers the repair dialog instead.
     */
    private void saveClassPlan(String classPlanName) {
        if (TextUtils.isEmpty(classPlanName)) {
            showRepairDialog("词库读取错误，请重装软件或联系客服");
            return;
        }
        UserPrefs.setClassPlanName(classPlanName);
    }

    /**
     * Restores default text color and white background on all four views, undoing highlightChoice;
     * showQuestion then sets the selector background on the views it shows.
     */
    private void resetChoiceStyles() {
        for (int i = 0; i < choiceViews.size(); i++) {
            choiceViews.get(i).setTextColor(getResources().getColor(R.color.survey_choice_text_default_color));
            choiceViews.get(i).setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Accepts a notice entry only if it has extraData, has started, has not expired, has a nonzero
     * item type and a tag not yet shown, then passes the version, platform, scene, item type and
     * chance checks in that order.
     */
    private void parseNotice(JSONObject cardInfo) {
        String noticeTag = cardInfo.optString("card_tag");
        String noticeType = cardInfo.optString("card_type");
        double percent = cardInfo.optDouble("percent");
        int leastVersionCode = cardInfo.optInt("least_version_code");
        String platform = cardInfo.optString("platform");
        String noticeScene = cardInfo.optString("push_scene");

        JSONObject extraData = cardInfo.optJSONObject("extraData");
        if (extraData == null) {
            AppUtils.logDebug("notice: extra data is missing");
            return;
        }
        boolean dateIsStart = MainCardHelper.isStarted(extraData.optString("first_valid_time"));
        if (!dateIsStart) {
            AppUtils.logDebug("notice: date is not start");
            return;
        }
        boolean dateIsValid = MainCardHelper.isNotExpired(extraData.optString("last_valid_day"));
        if (!dateIsValid) {
            AppUtils.logDebug("notice: date is not valid");
            return;
        }


        int itemType = MainCardHelper.itemTypeOf(noticeType);
        boolean isMatched = MainCardHelper.isAndroidTarget(platform);
        boolean versionSatified = false;
        boolean getSpecialNotice = false;
        boolean fiftyOk = false;
        int currentCode = UserPrefs.getVersionCode();
        // A missing least_version_code reads as 0, so any stored version passes.
        if (currentCode >= leastVersionCode)
            versionSatified = true;
        if (noticeScene.length() != 0 && noticeScene.contains("survey;"))
            getSpecialNotice = true;
        // Requires the scene to contain the survey marker and the item type to be exactly 15,
        // which also makes the scene check above pass.
        if (noticeScene.contains("survey;") && itemType == 15)
            fiftyOk = true;

        if (itemType == 0
                || TextUtils.isEmpty(noticeTag)
                || UserPrefs.isNoticeShown(noticeTag))
            return;

        // The first failing check is logged and the entry dropped; the random chance is drawn only
        // when all earlier checks pass.
        if (!versionSatified)
            AppUtils.logDebug(String.format("notice: version code skip, current %d, require %d", currentCode, leastVersionCode));
        else if (!isMatched)
            AppUtils.logDebug("notice: platform is not matched ");
        else if (!getSpecialNotice)
            AppUtils.logDebug("notice: notice scene not satified ");
        else if (!fiftyOk)
            AppUtils.logDebug("notice: auto class notice fifty not satified ");
        else if (!MainCardHelper.hitByChance(percent))
            AppUtils.logDebug("notice: random skip");
        else if (pendingNotice == null) { // process notice
            // The parameter names shadow the fields, so the fields are set through this.
            pendingNotice = cardInfo;
            this.noticeTag = noticeTag;
            this.noticeType = noticeType;
            noticeFirstValidTime = extraData.optString("first_valid_time");
            noticeLastValidDay = extraData.optString("last_valid_day");
            noticeMsgDetail = extraData.optString("msg_detail");
        }
    }

    /**
     * If the quest for this option already exists, the plan is chosen at once; otherwise
     * AddStudyTaskTask takes the quest first, with the quest id and option index as its two
     * parameters.
     */
    private void addStudyTask(int originIndex) {
        int classID = surveyManager.getQuestId(originIndex);
        if (SyncManagerHolder.getInstance().hasQuest(classID)) {
            AppUtils.showToast("该任务已添加");
            selectClassPlan(originIndex);
        } else
            new AddStudyTaskTask().execute(classID, originIndex);
    }

    /**
     * Only a non-empty message detail counts, so an accepted notice without msg_detail never shows
     * the intro screen.
     */
    private boolean hasNotice() {
        return !TextUtils.isEmpty(noticeMsgDetail);
    }

    /**
     * Takes a quest in the background behind the progress dialog, then chooses the plan for the
     * recorded option index.
     */
    public class AddStudyTaskTask extends ProgressTask {
        private int type;
        private int position;

        public AddStudyTaskTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Parameter order is fixed by addStudyTask: quest id first, option index second.
            this.type = params[0];
            this.position = params[1];
            return SyncManagerHolder.getInstance().takeQuest(type);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Whether the plan is chosen depends on the quest id matching this list; for any other
            // id only the progress dialog closes and the user stays on this screen.
            switch (type) {
                case 5000:
                case 5010:
                case 5020:
                case 5030:
                case 5050:
                case 5210:
                case 5220:
                case 5230:
                case 5240:
                case 5250:
                case 5260:
                case 5270:
                case 5290:
                case 5310:
                case 5320:
                case 5330:
                case 5340:
                case 5350:
                case 5360:
                case 5370:
                case 5380:
                case 5390:
                case 5400:
                case 5410:
                case 5420:
                case 5430:
                case 5440:
                case 5450:
                case 5460:
                case 40003:
                    selectClassPlan(position);
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 跳转到指定题目
     */
    private void gotoQuestion(int nextIndex) {
        currentQuestion = nextIndex;

        if (currentQuestion >= surveyManager.getQuestionCount() || currentQuestion < 0) {
            openChooseBook();
            return;
        }

        surveyManager.setCurrentId(currentQuestion);
        showQuestion();
        // Added after showing, so the history includes the question now on screen.
        questionHistory.add(currentQuestion);

        // The back button shows only once there is an earlier question to return to.
        if (questionHistory.size() <= 1) {
            beforeQuestionTextView.setVisibility(View.GONE);
        } else {
            beforeQuestionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 6 from the intro screen drops the answer that opened it, so the route
        // matches the user answering question 1 again.
        if (resultCode == 6)
            removeLastChoice();
    }

    /**
     * GONE removes the views from layout, unlike fadeOut, so showQuestion lays out only the
     * options it shows again.
     */
    private void hideQuestion() {
        questionTextView.setVisibility(View.GONE);
        for (TextView t : choiceViews)
            t.setVisibility(View.GONE);
    }

    private void initSurvey() {
        surveyManager = new SurveyManager();

        // On a failed load the history is never created and the user goes straight to the course
        // picker.
        boolean bSuccess = surveyManager.loadSurvey(6000);
        if (bSuccess) {
            questionHistory = new ArrayList<>();
            gotoQuestion(surveyManager.getStartId());
        } else {
            openChooseBook();
        }
    }

    /**
     * Sends the route as text such as "-0-2" for [0, 2], then sets a user group from the first two
     * answers when there are at least two.
     */
    private void logChoiceRoute() {
        String s = "";
        for (int i = 0; i < choiceRoute.size(); i++) {
            s+= ("-" + String.valueOf(choiceRoute.get(i)));
        }
        StatTrackerHolder.getInstance().trackV1Event("v1_choice_route", s);

        if (choiceRoute.size() >= 2) {
            // The first two route pairs choose between the apply and plain group names depending
            // on whether the intro screen applies.
            if (choiceRoute.get(0) == 0 && choiceRoute.get(1) == 0) {
                if (shouldShowClassIntro())
                    StatTrackerHolder.getInstance().trackUserGroup("ztk_fifty_fresh_user_apply");
                else
                    StatTrackerHolder.getInstance().trackUserGroup("ztk_fifty_fresh_user");
            } else if (choiceRoute.get(0) == 1 && choiceRoute.get(1) == 0) {
                if (shouldShowClassIntro())
                    StatTrackerHolder.getInstance().trackUserGroup("ztk_fifty_rough_user_apply");
                else
                    StatTrackerHolder.getInstance().trackUserGroup("ztk_fifty_rough_user");
            } else if (choiceRoute.get(0) == 2 && choiceRoute.get(1) == 0) {
                StatTrackerHolder.getInstance().trackUserGroup("ztk_primary_dj1_user");
            } else if (choiceRoute.get(0) == 2 && choiceRoute.get(1) == 1) {
                StatTrackerHolder.getInstance().trackUserGroup("ztk_primary_brcj1_user");
            } else if (choiceRoute.get(0) == 2 && choiceRoute.get(1) == 2) {
                StatTrackerHolder.getInstance().trackUserGroup("ztk_primary_xb1_user");
            } else if (choiceRoute.get(0) == 3 && choiceRoute.get(1) == 0) {
                StatTrackerHolder.getInstance().trackUserGroup("ztk_primary_brzj1_user");
            } else if (choiceRoute.get(0) == 3 && choiceRoute.get(1) == 1) {
                StatTrackerHolder.getInstance().trackUserGroup("ztk_primary_brzj2_user");
            }


        }
    }

    /**
     * True only on question id 1 with a notice message; the check is made each time, so a notice
     * parsed after that question is shown only affects later checks.
     */
    private boolean shouldShowClassIntro() {
        return currentQuestion == 1 && hasNotice();
    }

    /**
     * 高亮选中的选项，隐藏其他选项
     */
    private void highlightChoice(int i) {
        if (i < 0 || i >= surveyManager.getSelections().size())
            return;
        for (int n = 0; n < surveyManager.getSelections().size(); n++) {
            if (n != i) {
                choiceViews.get(n).setTextColor(getResources().getColor(R.color.survey_choice_text_default_color));
                fadeOut(choiceViews.get(n));
            }
        }
        choiceViews.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
        choiceViews.get(i).setBackgroundColor(getResources().getColor(R.color.survey_choice_selected_bg));
    }

    @Override
    public void onBackPressed() {
        // On the first question, or with no history, back asks to skip the survey; otherwise it
        // returns to the previous question.
        if (questionHistory.size() <= 1)
            showSkipDialog();
        else
            goBack();
    }


    @Override
    public void onClick(View v) {
        // Option views are routed by id, and each carries its own index tag.
        switch (v.getId()) {
            case R.id.choiceATextView:
            case R.id.choiceBTextView:
            case R.id.choiceCTextView:
            case R.id.choiceDTextView:
                onChoiceClick(v);
                break;
            case R.id.beforeQuestionTextView:
                goBack();
                break;
            case R.id.skipQuestionTextView:
                showSkipDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        // choiceRoute is created before anything that can record or log a choice.
        choiceRoute = new ArrayList<Integer>();
        // The download runs in the background and ends on the UI thread after the first question
        // is already shown.
        loadNotices();
        initViews();
        initSurvey();

        StatTrackerHolder.getInstance().trackV1Event("v1_base", "");

        // Registration must pair with the unregister in onDestroy; it lets a FiftyCourseEvent
        // choose the plan.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        choiceViews.clear();
        // questionHistory is null when the survey failed to load.
        if (questionHistory != null)
            questionHistory.clear();
        choiceViews = null;
        questionHistory = null;

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Called by EventBus for a FiftyCourseEvent; starts the fixed plan whatever question is on
     * screen.
     */
    public void onEvent(FiftyCourseEvent event) {
        startWithClassPlan("日语五十音");
    }

    /**
     * Shows the progress dialog with its own message for a short pause, then chooses the plan for
     * the option index given as the parameter.
     */
    public class PreparePlanTask extends ProgressTask {
        int type = 0;

        public PreparePlanTask() {
            super();
            // Reachable because both classes are nested in this activity; it replaces the default
            // message set by ProgressTask.
            super.dialog.setMessage("正在为您准备");
        }

        @Override
        protected Boolean doInBackground(Integer... param) {
            type = param[0];
            try {
                // The pause keeps the dialog up for at least 675 ms; an interruption is only
                // logged and the task still returns true.
                Thread.sleep(675);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the UI thread after super.onPostExecute has dismissed the dialog.
            selectClassPlan(type);
        }
    }

    /**
     * Base task that shows a non-cancelable progress dialog from onPreExecute until onPostExecute;
     * subclasses must call super.onPostExecute or the dialog stays open.
     */
    public class ProgressTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog dialog = null;

        public ProgressTask() {
            // The dialog is bound to this activity, so tasks are created from the activity on the
            // UI thread.
            dialog = new ProgressDialog(ActivitySurvey.this);
            dialog.setMessage("为您安排学习任务中");
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(dialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != dialog)
                dialog.show();
        }
    }
}
