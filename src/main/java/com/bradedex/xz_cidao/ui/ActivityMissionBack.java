/*
 * Lists a quest's past days and lets the user reopen individual steps from them. The quest comes
 * from the shared today-quest list at an index passed in the intent. Step clicks arrive as
 * EventBus events and are turned into a day and step. The adapter's enabled and locked state gates
 * each click, and the step's parsed type then routes it to videos, word challenges, recitation,
 * talk rooms, handwriting, question pages or inline question dialogs. Word steps fill the shared
 * notebook before their activity starts, and question and exam steps go through chained AsyncTasks
 * (fetch, download, submit) that leave their state in the QuizSession singleton.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.handwriting.HandWritingDialog;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.module.handwriting.WordList;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.TextSimilarityMatcher;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.MissionBacktrackAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.kana.KanaReader;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives step clicks, hint clicks, reward completion and class joins through four onEvent
 * handlers on the default EventBus. It is registered at the end of onCreate, after quest and
 * adapter exist, and unregistered in onDestroy, so the handlers only run while the activity is
 * alive.
 */
public class ActivityMissionBack extends AppCompatActivity {

    /**
     * Drawable chosen from the quest's plan id in initViews and set as the background of the image
     * behind the collapsing toolbar.
     */
    private int topImageRes;
    /**
     * Handed to every MissionBacktrackAdapter built here, including those rebuilt on reward and
     * class-join events, and decoded once in initViews to pick the toolbar scrim colour.
     */
    private int bottomImageRes;
    private RecyclerView recyclerView;
    private MissionBacktrackAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ImageView backgroundImage;
    private Toolbar toolbar;
    /**
     * Recomputed as the quest's day count plus one on every step click.
     */
    private int pendingCount;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Starts equal to listPosition because both read the same intent extra. It is sent as the
     * quest index to both talk-room activities and passed to refreshAdapter after a reload. The
     * step-click handler declares a local of the same name, which leaves this field unchanged.
     */
    private int questIndex;
    /**
     * Resolved once in onCreate and shared by the adapter and every step launcher. ReloadQuestTask
     * hands this same object to reloadQuest.
     */
    private Quest quest;
    /**
     * Count taken from the last hint-click event; ReloadQuestTask sends both the day count minus
     * this value and the value itself.
     */
    private int offset = 0;
    /**
     * Position of the quest in the today-quest list. It is used to look the quest up again for
     * word scheduling and is sent as the quest index to the video, recite and question-page
     * activities.
     */
    private int listPosition = 0;
    /**
     * Step whose inline unlock questions are being answered. The unlock dialog's answer button
     * sets it, and showNextStep, the question dialogs' neutral buttons and their positive labels
     * all read it.
     */
    private int currentStepIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_backtracking);
        // Both listPosition and questIndex read this one extra, and both default to 0 when it is
        // missing.
        listPosition = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME", 0);
        questIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME", 0);
        // The quest must be resolved before initViews, which reads its plan id and title and
        // passes it to the adapter; an index past the end of the list throws here.
        quest = (Quest) SyncManagerHolder.getInstance().getTodayQuests().get(listPosition);
        // Builds toolbar, header image and adapter; every later handler assumes adapter and
        // recyclerView are set by this call.
        initViews();
        // Registering last means no event can reach a handler before the quest and adapter exist.
        EventBus.getDefault().register(this);
    }


    /**
     * Plain information dialog with the launcher icon and a single close button; the text is shown
     * as given.
     */
    private void showInfoDialog(String text) {
        new MaterialDialog.Builder(ActivityMissionBack.this).
                title("小胖情报").
                iconRes(R.drawable.ic_launcher).
                limitIconToDefaultSize().
                content(text).
                positiveText("关闭").
                show();
    }

    /**
     * The dialog text comes from quest.getInfoText for the given day and step.
     */
    private void showStepInfo(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        String windowTitle = quest.getInfoText(groupIdx, stepIndex);
        showInfoDialog(windowTitle);
    }

    /**
     * Exact plan ids are matched first. Any other id reaches the default branch, where special
     * quests are bucketed by ranges of ten thousand and everything else gets the generic top
     * background. Examples: 5023 gives word_b_top; a special 45123 gives fifty_class_top; 110001
     * gives brzj1 while 110002 gives gkry; a special id of 140000 or more gives bg_top.
     */
    private int getTopImageRes(int type) {
        int resId = R.drawable.ic_task_center_brzj1_class_top;
        switch (type) {
            case 5000:
                resId = R.drawable.ic_task_center_fifty_top;
                break;
            case 5004:
                resId = R.drawable.ic_task_center_handwriting_top;
                break;
            case 5007:
                resId = R.drawable.ic_task_center_pronunciation_top;
                break;
            case 5010:
            case 5020:
            case 5050:
                resId = R.drawable.ic_task_center_word_a_top;
                break;
            case 5013:
            case 5023:
            case 5053:
                resId = R.drawable.ic_task_center_word_b_top;
                break;
            case 5016:
            case 5026:
            case 5056:
                resId = R.drawable.ic_task_center_word_c_top;
                break;
            case 5210:
            case 5250:
            case 5290:
            case 5330:
            case 5370:
            case 5410:
            case 5450:
                resId = R.drawable.ic_task_center_recite_word_a_top;
                break;
            case 5220:
            case 5260:
            case 5270:
            case 5340:
            case 5380:
            case 5420:
            case 5460:
                resId = R.drawable.ic_task_center_recite_word_b_top;
                break;
            case 5230:
            case 5310:
            case 5350:
            case 5390:
            case 5430:
                resId = R.drawable.ic_task_center_recite_word_c_top;
                break;
            case 5240:
            case 5320:
            case 5360:
            case 5400:
            case 5440:
                resId = R.drawable.ic_task_center_recite_word_d_top;
                break;
            case 6010:
            case 6020:
                resId = R.drawable.ic_task_center_primary_talk_a_top;
                break;
            case 6013:
            case 6023:
                resId = R.drawable.ic_task_center_primary_talk_b_top;
                break;
            case 6016:
            case 6026:
                resId = R.drawable.ic_task_center_primary_talk_c_top;
                break;

            default:
                // The range checks apply only when Quest.isSpecialQuest accepts the id; a
                // non-special id in, for example, 50000 to 59999 still gets the generic
                // background.
                if (Quest.isSpecialQuest(type)) {
                    if ((type >= 40000) && (type < 50000)) {
                        resId = R.drawable.ic_task_center_fifty_class_top;
                    } else if ((type >= 50000) && (type < 60000)) {
                        resId = R.drawable.ic_task_center_brcj1_class_top;
                    } else if ((type >= 60000) && (type < 70000)) {
                        resId = R.drawable.ic_task_center_brcj2_class_top;
                    } else if ((type >= 70000) && (type < 80000)) {
                        resId = R.drawable.ic_task_center_brzj1_class_top;
                    } else if ((type >= 80000) && (type < 90000)) {
                        resId = R.drawable.ic_task_center_brzj2_class_top;
                    } else if ((type >= 90000) && (type < 100000)) {
                        resId = R.drawable.ic_task_center_n2_class_top;
                    } else if ((type >= 100000) && (type < 110000)) {
                        resId = R.drawable.ic_task_center_n1_class_top;
                    } else if ((type >= 110000) && (type < 120000)) {
                        // Within the 110000 range this one id reuses the brzj1 drawable instead of
                        // gkry.
                        if(type == 110001) {
                            resId = R.drawable.ic_task_center_brzj1_class_top;
                        } else {
                            resId = R.drawable.ic_task_center_gkry_class_top;
                        }
                    } else if ((type >= 120000) && (type < 130000)) {
                        resId = R.drawable.ic_task_center_v2dj1_class_top;
                    } else if ((type >= 130000) && (type < 140000)) {
                        resId = R.drawable.ic_task_center_v2dj2_class_top;
                    } else {
                        resId = R.drawable.ic_task_center_bg_top;
                    }
                } else {
                    resId = R.drawable.ic_task_center_bg_top;
                }
        }

        return resId;
    }

    /**
     * Same id mapping as getTopImageRes, but to the bottom drawables. A plan id added to one
     * switch needs the matching case in the other, or the header and the list will use images from
     * different sets.
     */
    private int getBottomImageRes(int type) {
        int resId = R.drawable.ic_task_center_brzj1_class_bottom;
        switch (type) {
            case 5000:
                resId = R.drawable.ic_task_center_fifty_bottom;
                break;
            case 5004:
                resId = R.drawable.ic_task_center_handwriting_bottom;
                break;
            case 5007:
                resId = R.drawable.ic_task_center_pronunciation_bottom;
                break;
            case 5010:
            case 5020:
            case 5050:
                resId = R.drawable.ic_task_center_word_a_bottom;
                break;
            case 5013:
            case 5023:
            case 5053:
                resId = R.drawable.ic_task_center_word_b_bottom;
                break;
            case 5016:
            case 5026:
            case 5056:
                resId = R.drawable.ic_task_center_word_c_bottom;
                break;
            case 5210:
            case 5250:
            case 5290:
            case 5330:
            case 5370:
            case 5410:
            case 5450:
                resId = R.drawable.ic_task_center_recite_word_a_bottom;
                break;
            case 5220:
            case 5260:
            case 5270:
            case 5340:
            case 5380:
            case 5420:
            case 5460:
                resId = R.drawable.ic_task_center_recite_word_b_bottom;
                break;
            case 5230:
            case 5310:
            case 5350:
            case 5390:
            case 5430:
                resId = R.drawable.ic_task_center_recite_word_c_bottom;
                break;
            case 5240:
            case 5320:
            case 5360:
            case 5400:
            case 5440:
                resId = R.drawable.ic_task_center_recite_word_d_bottom;
                break;
            case 6010:
            case 6020:
                resId = R.drawable.ic_task_center_primary_talk_a_bottom;
                break;
            case 6013:
            case 6023:
                resId = R.drawable.ic_task_center_primary_talk_b_bottom;
                break;
            case 6016:
            case 6026:
                resId = R.drawable.ic_task_center_primary_talk_c_bottom;
                break;

            default:
                // Same special-quest bucketing as the top image, with the same 110001 exception
                // and the same generic fallback.
                if (Quest.isSpecialQuest(type)) {
                    if ((type >= 40000) && (type < 50000)) {
                        resId = R.drawable.ic_task_center_fifty_class_bottom;
                    } else if ((type >= 50000) && (type < 60000)) {
                        resId = R.drawable.ic_task_center_brcj1_class_bottom;
                    } else if ((type >= 60000) && (type < 70000)) {
                        resId = R.drawable.ic_task_center_brcj2_class_bottom;
                    } else if ((type >= 70000) && (type < 80000)) {
                        resId = R.drawable.ic_task_center_brzj1_class_bottom;
                    } else if ((type >= 80000) && (type < 90000)) {
                        resId = R.drawable.ic_task_center_brzj2_class_bottom;
                    } else if ((type >= 90000) && (type < 100000)) {
                        resId = R.drawable.ic_task_center_n2_class_bottom;
                    } else if ((type >= 100000) && (type < 110000)) {
                        resId = R.drawable.ic_task_center_n1_class_bottom;
                    } else if ((type >= 110000) && (type < 120000)) {
                        if(type == 110001) {
                            resId = R.drawable.ic_task_center_brzj1_class_bottom;
                        } else {
                            resId = R.drawable.ic_task_center_gkry_class_bottom;
                        }
                    } else if ((type >= 120000) && (type < 130000)) {
                        resId = R.drawable.ic_task_center_v2dj1_class_bottom;
                    } else if ((type >= 130000) && (type < 140000)) {
                        resId = R.drawable.ic_task_center_v2dj2_class_bottom;
                    } else {
                        resId = R.drawable.ic_task_center_bg_bottom;
                    }
                } else {
                    resId = R.drawable.ic_task_center_bg_bottom;
                }
        }
        return resId;

    }


    /**
     * Needs quest to be set already. Both drawables are chosen before the adapter is built,
     * because the adapter takes the bottom image and the header uses the top one.
     */
    private void initViews() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.ctl_collapsing);

        // The plan id alone chooses the images; the day and step play no part.
        topImageRes = getTopImageRes(quest.getPlanId());
        bottomImageRes = getBottomImageRes(quest.getPlanId());

        recyclerView = (RecyclerView) findViewById(R.id.main_list_view_back);
        backgroundImage = (ImageView) findViewById(R.id.iv_image);
        backgroundImage.setBackground(getResources().getDrawable(topImageRes));

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the RecyclerView and the quest directly; the event handlers near the
        // end repeat this constructor call when they rebuild it.
        adapter = new MissionBacktrackAdapter(this, recyclerView, quest, bottomImageRes);
        recyclerView.setAdapter(adapter);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.jpush_ic_richpush_actionbar_back));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        String workTitle = quest.getTitle();
        toolbar.setTitle(workTitle);
        // The scrim colour is sampled from the bottom drawable, decoded synchronously on the UI
        // thread. A dark vibrant swatch is used when Palette finds one; otherwise the dominant
        // colour is used, with white as the fallback when there is no dominant colour.
        androidx.palette.graphics.Palette bg = androidx.palette.graphics.Palette.from(BitmapFactory.decodeResource(getResources(), bottomImageRes)).generate();
        androidx.palette.graphics.Palette.Swatch dark = bg.getDarkVibrantSwatch();

        if (dark == null) {
            collapsingToolbar.setContentScrimColor(bg.getDominantColor(getResources().getColor(R.color.white)));

        } else {
            collapsingToolbar.setContentScrimColor(dark.getRgb());
        }

        // The toolbar is installed after it is configured. The up arrow enabled below arrives as
        // android.R.id.home in onOptionsItemSelected, which finishes the activity.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Event fields map as first to the clicked row index, second to the step index and third to
     * the value passed on as groupIdxBacktrack. The local questIndex hides the field of the same
     * name.
     */
    public void onEvent(UiStateHolders.BacktrackStepClickEvent e) {
        pendingCount = quest.getDayCount() + 1;
        // This is a row position in the adapter, not a day; onStepClicked converts it.
        int questIndex = e.first;
        int stepIndex = e.second;
        int groupIdx = e.third;
        onStepClicked(questIndex, stepIndex, groupIdx);
    }

    /**
     * Non-cancelable purchase prompt for the course good tied to this day and step, reached from
     * the extra item appended in the voice dialog. Only the buy button has an action; cancel just
     * closes the dialog.
     */
    private void showCoursePromo(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        String text = quest.getCoursePromoText(groupIdx, stepIndex);
        quest.getPlanId();
        final int courseGoodId = quest.getCourseGoodId(groupIdx, stepIndex);

        // Good type 0 only writes a debug log; the dialog is shown whatever the type.
        if(LessonGoodManager.getGoodType(courseGoodId) == 0) {
            AppUtils.logDebug("Call single good");
        }

        AppUtils.shouldShowPrompt(String.format("MS POP"));

        new MaterialDialog.Builder(ActivityMissionBack.this)
                .title("课程情报")
                .iconRes(R.drawable.ic_launcher)
                .limitIconToDefaultSize()
                .content(text)
                .positiveText("购买")
                .negativeText("取消")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // The good id is captured as final above so the callback opens the package
                        // detail for this step's course good, with 0 as the third argument.
                        AppUtils.openPackageDetail(ActivityMissionBack.this, courseGoodId, 0);
                    }
                })
                .show();
    }

    /**
     * Turns the clicked row into a day, then asks the adapter whether that step may be reopened.
     * Example: with current day 5, row 0 becomes day 4 and row 4 becomes day 0. A disabled step in
     * a locked day leads to the purchase dialog; a disabled step in an unlocked day only shows a
     * toast saying the task can't be reviewed.
     */
    private void onStepClicked(int questIndex, int stepIndex, int groupIdxBacktrack) {

        // Adapter rows are listed from the latest past day backwards
        int groupIdx = quest.getCurrentDay() - questIndex - 1;

        // With no adapter the step is dispatched unchecked. isStepEnabled is asked before the lock
        // state, so an enabled step in a locked day still opens.
        if (adapter == null || adapter.isStepEnabled(groupIdx, stepIndex)) {
            dispatchStep(groupIdx, stepIndex, groupIdxBacktrack);
        } else {
            if (adapter.isGroupLocked(groupIdx)) {
                showPurchaseDialog();
            } else {
                AppUtils.showLongToast("此任务不支持回顾");
            }
        }
    }

    /**
     * Buying goes to the current book's good (BookInfoHolder).
     */
    private void showPurchaseDialog() {
        // Cancelable dialog; only the positive button acts, through openStore, and cancel leaves
        // the activity as it was.
        new MaterialDialog.Builder(this)
                .title("购买课程")
                .content("您未购买课程，不能回顾此任务。")
                .positiveText("购买")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        openStore();
                    }
                })
                .show();
    }

    /**
     * Reads the day's steps from the view selected by groupIdxBacktrack and parses the step's
     * mainType into the number that picks a handler. stepIndex must lie within that day's list, or
     * get throws. Several types only toast that they can't be reviewed, types 15, 16 and 18 share
     * the voice dialog, and any unlisted type shows the dialog asking the user to upgrade.
     */
    private void dispatchStep(int groupIdx, int stepIndex, int groupIdxBacktrack) {

        ArrayList<Quest.StepItem> stepItems = getStepItems(groupIdx, groupIdxBacktrack);
        int eventType = quest.parseStepType(stepItems.get(stepIndex).mainType);
        switch (eventType) {
            case 3:
            case 8:
            case 9:
            case 17:
            case 21:
            case 23:
            case 26:
            case 28:
                AppUtils.showLongToast("此任务不支持回顾");
                break;
            case 4:
                // Video steps pass 0 as the third argument, so the play list built in
                // openStepContent gets 0 as its second constructor argument.
                startVideoStep(groupIdx, stepIndex, 0);
                break;
            case 5:
                // Recitation schedules words by numeric id and opens ActivityRecite.
                openRecite(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 6:
                startSingleChallenge(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 10:
                // The unlock dialog offers either the lesson video or the inline question
                // sequence.
                showUnlockDialog(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 11:
                showStepInfo(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 12:
                showLearnHintDialog(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 13:
                showHandwritingWriting(groupIdx, stepIndex);
                break;
            case 14:
                showHandwritingGrading(groupIdx, stepIndex);
                break;
            case 15:
                showVoiceDialog(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 16:
                showVoiceDialog(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 18:
                showVoiceDialog(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 19:
                showHandwritingList(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 20:
                openTalkRoom(groupIdx, stepIndex);
                break;
            case 24:
                openTalkRoomDialog(groupIdx, stepIndex);
                break;
            case 25:
                // Question-page steps fetch their data in LoadQuestionTask before any screen
                // opens.
                loadQuestAnswer(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 27:
                startFixedChallenge(groupIdx, stepIndex, groupIdxBacktrack);
                break;
            case 29:
                openPlayWords(groupIdx, stepIndex);
                break;
            default:
                // Unknown step types land here, so a type added to parseStepType also needs a case
                // above.
                FileHelper.showMessageDialog("当前版本太低，开启此任务需要升级到最新版本～", "", false, ActivityMissionBack.this);
                break;
        }
    }

    private void startVideoStep(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        // Forwards unchanged; video steps have no handling beyond opening the step content.
        openStepContent(groupIdx, stepIndex, groupIdxBacktrack);
    }

    /**
     * Builds a play list for the step and opens it fullscreen. Here the step list's source view is
     * selected by applying Quest.isSpecialQuest to the plan id, whereas dispatchStep applies it to
     * groupIdxBacktrack. Types 4, 10 and 12 take one vdata id with the step name. Types 15, 16, 18
     * and 20 take a list of ids with their titles. Any other type leaves the list empty, and
     * openVideoFullscreen then returns without opening anything.
     */
    private void openStepContent(int groupIdx, int stepIndex, int groupIdxBacktrack) {

        ArrayList<Quest.StepItem> stepItems = getStepItems(groupIdx, quest.getPlanId());
        int stepType = quest.parseStepType(stepItems.get(stepIndex).mainType);
        ArrayList<VideoItem> videoList = new ArrayList<>();
        if ((stepType == 4) || (stepType == 10) || (stepType == 12)) {
            videoList = quest.buildVideoList(quest.getVdataIdAt(groupIdx, stepIndex), quest.getStepName(groupIdx, stepIndex));
        } else if ((stepType == 18) || (stepType == 20) || (stepType == 15) || (stepType == 16)) {
            videoList = quest.buildVideoListFromIds(quest.getVdataIdsAt(groupIdx, stepIndex), quest.getVdataTitles(groupIdx, stepIndex));
        }

        String videoName = stepItems.get(stepIndex).stepName;
        // The play list is titled with the step name and gets groupIdxBacktrack as its second
        // argument; from the voice dialog this is the tapped item's index.
        VideoPlayList videoPlayList = new VideoPlayList(videoName, groupIdxBacktrack, videoList);

        openVideoFullscreen(videoPlayList, groupIdx, stepIndex, groupIdxBacktrack);
    }

    /**
     * Returns silently, with no message, when the play list is null or has no items. Otherwise it
     * starts ActivityDirectVideoFullscreen with video type 1, the play list, the step index and
     * listPosition, so the fullscreen activity identifies the quest by its list position.
     */
    private void openVideoFullscreen(VideoPlayList videoPlayList, int groupIdx, int stepIndex, int groupIdxBacktrack) {
        if (videoPlayList == null || videoPlayList.getItems() == null || videoPlayList.getItems().size() == 0) {
            return;
        }

        AppUtils.shouldShowPrompt(String.format("QT C VF "));
        Intent videoFullscreenIntent = new Intent(this, ActivityDirectVideoFullscreen.class);
        videoFullscreenIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", videoPlayList);
        videoFullscreenIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 1);
        videoFullscreenIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);
        videoFullscreenIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", listPosition);
        startActivity(videoFullscreenIntent);
    }

    /**
     * Returns the day's steps from the view selected by Quest.isSpecialQuest(groupIdxBacktrack).
     */
    private ArrayList<Quest.StepItem> getStepItems(int groupIdx, int groupIdxBacktrack) {
        // The day item's steps list is returned as is, so callers index it directly by step
        // position and an out-of-range index throws.
        return quest.getDayItemFromSource(groupIdx, Quest.isSpecialQuest(groupIdxBacktrack)).steps;
    }

    /**
     * Builds the notebook's word selection from a named raw word list, applies the require-config
     * filters and starts ActivityComplexChallenge with a fixed sentence ratio of 1.0. A bad method
     * list, a failed schedule, a kanji filter that removes every word or an empty selection each
     * end with a toast and launch nothing.
     */
    private void startFixedChallenge(int groupIdx, int stepIndex, int groupIdxBacktrack) {

        int type = quest.getWordsMode(groupIdx, stepIndex);
        // Only words mode 0 calls loadQuestData first; a false result would stop here, before the
        // notebook is touched.
        if (type == 0 && !loadQuestData(groupIdx, stepIndex, groupIdxBacktrack)) {
            return;
        }

        ArrayList<Integer> methodList = quest.getMethodList(groupIdx, stepIndex);
        // A null or empty method list leaves the challenge nothing to run; the toast reads
        // 'challenge type error'.
        if (methodList == null || methodList.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }

        ArrayList<Integer> wordListIdx = quest.getWordIds(groupIdx, stepIndex);
        String wordList = quest.getWordListName(groupIdx, stepIndex);
        // scheduleWordsByList replaces the notebook's shown range and returns false on any missing
        // resource or out-of-range index, leaving the notebook unchanged in those cases.
        boolean isSuccess = scheduleWordsByList(wordListIdx, wordList);

        if (!isSuccess) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }

        String requireConfig = quest.getRequireConfig(groupIdx, stepIndex);
        NoteBook book = NoteBookManager.getNoteBook();
        // The flags are found by substring search, so they can appear anywhere in the config text.
        // The kanji filter runs before the size check because it may remove every word; the toast
        // then says none of the words contain kanji.
        if (requireConfig.contains("contain_kanji")) {
            book.AdvanceFilter("pick_kanji");
            if (NoteBookManager.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }

        // 'training_first' re-sorts the whole shown range, 0 to ShowSize, with sort key 8. It runs
        // after any kanji filter, so only the remaining words are reordered.
        if (requireConfig.contains("training_first")) {
            book.SortReverse(0, book.ShowSize(), 8);
        }

        // Temporary notebook state is committed and the session is marked dirty only when words
        // remain, just before the challenge starts; an empty selection changes neither.
        if(NoteBookManager.getNoteBook().ShowSize() != 0) {
            book.AllTmpToRockAndUpdateModifiedTime();

            int bkgID = AppUtils.getDailyColorId();
            NoteBookManager.session.dirty = true;

            Intent memorizeIntent = new Intent(this, ActivityComplexChallenge.class);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", bkgID);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", type);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", requireConfig);
            memorizeIntent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methodList);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);

            // If a challenge activity is already in the task, the activities above it are closed
            // rather than a second copy being stacked on top.
            memorizeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(memorizeIntent);

            // The enter animation has to be set right after startActivity to apply to this
            // transition.
            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }

        else {
            AppUtils.showLongToast("No words");
        }
    }

    /**
     * Free plans count as available. Any other plan is available only when the free good id that
     * SyncManagerHolder links to the plan has been purchased.
     */
    private boolean isQuestAvailable() {
        boolean isAvailable;
        if(Quest.isFreeQuest(quest.getPlanId())) {
            isAvailable = true;
        } else {
            int availableId = SyncManagerHolder.getInstance().getFreeGoodIdForQuest(quest.getPlanId());
            isAvailable = SyncManagerHolder.getInstance().isPurchased(availableId);
        }
        return isAvailable;
    }

    /**
     * Same flow as startFixedChallenge with three differences. Words come from numeric ids through
     * scheduleWords. A failed schedule returns without an extra toast, since scheduleWords shows
     * its own. The sentence ratio is computed from the word count and the method list.
     */
    private void startSingleChallenge(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        int type = quest.getWordsMode(groupIdx, stepIndex);
        if (type == 0 && !loadQuestData(groupIdx, stepIndex, groupIdxBacktrack)) {
            return;
        }

        ArrayList<Integer> methodList = quest.getMethodList(groupIdx, stepIndex);
        if (methodList == null || methodList.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        ArrayList<Integer> wordListIdx = quest.getWordIds(groupIdx, stepIndex);
        // scheduleWords checks every id is positive and that a schedule exists before it changes
        // the notebook.
        boolean isSuccess = scheduleWords(wordListIdx);


        if (!isSuccess) {
            return;
        }

        String requireConfig = quest.getRequireConfig(groupIdx, stepIndex);
        NoteBook book = NoteBookManager.getNoteBook();
        if (requireConfig.contains("contain_kanji")) {
            book.AdvanceFilter("pick_kanji");
            if (NoteBookManager.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }

        if (requireConfig.contains("training_first")) {
            book.SortReverse(0, book.ShowSize(), 8);
        }

        // The ratio uses the number of requested ids, not the size left after the kanji filter.
        double sentenceRatio = calcSentenceRatio(wordListIdx.size(), methodList);

        // The same commit, dirty flag and launch as in the fixed challenge; only the ratio extra
        // differs.
        if(NoteBookManager.getNoteBook().ShowSize() != 0) {
            book.AllTmpToRockAndUpdateModifiedTime();

            int bkgID = AppUtils.getDailyColorId();
            NoteBookManager.session.dirty = true;

            Intent memorizeIntent = new Intent(this, ActivityComplexChallenge.class);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", bkgID);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", type);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentenceRatio);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", requireConfig);
            memorizeIntent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methodList);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);

            memorizeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(memorizeIntent);

            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }
        else {
            AppUtils.showLongToast("No words");
        }
    }

    /**
     * Returns one over a counter made of the word count plus every method equal to 4, 5 or 6.
     * Examples: 3 words with methods [4, 1, 5] give 3 + 2 = 5 and a ratio of 0.2. One word with
     * [1, 2] counts 0 and falls back to 1.0. One word with [6] counts 1 and gives 1.0. An empty
     * method list returns 1.0 before anything is counted.
     */
    private double calcSentenceRatio(int count, final ArrayList<Integer> methodList) {
        double sentenceRatio = 1.0;
        if (methodList.size() == 0) {
            return sentenceRatio;
        }

        // The counter starts from the word count, except for a single word
        int ct = count;
        if (ct == 1) {
            ct = 0;
        }
        for (int i = 0; i < methodList.size(); ++i) {
            final int method = methodList.get(i);
            if (method == 4 || method == 5 || method == 6) {
                ++ct;
            }
        }

        // Without this check the division would give infinity when nothing was counted, so 1.0 is
        // kept instead.
        if (ct == 0) {
            return sentenceRatio;
        }

        sentenceRatio = 1.0 / (double) ct;
        return sentenceRatio;
    }

    /**
     * Starts ActivityTalkRoomDialog with room type 1 for this day and step, passing the day as
     * VAL_QUEST_DAY_CNT together with the group tag, title, theme, dialog data path and lesson
     * number. An empty group tag stops it with a toast.
     */
    private void openTalkRoomDialog(int groupIdx, int stepIndex) {
        if (quest == null) {
            return;
        }
        String groupTag = "";
        if (quest.isExtendedQuest()) {
            groupTag = quest.getTalkGroupTag(groupIdx, stepIndex);

        } else {
            groupTag = quest.getTalkGroupTag(groupIdx, stepIndex);
        }
        // Without a group tag the room can't be joined, so the launch stops with a toast reading
        // 'group_tag error, cannot start'.
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }

        // The toolbar title is 'voice room:' followed by the step's talk title.
        String title = String.format("语音室：%s", quest.getTalkTitle(groupIdx, stepIndex));
        String theme = quest.getTalkRoomTheme(groupIdx, stepIndex);
        String dialogDataPath = quest.getDataPath(groupIdx, stepIndex);
        int lessonNo = quest.getDialogLessonNo(groupIdx, stepIndex);


        Intent talkRoomIntent;
        talkRoomIntent = new Intent(this, ActivityTalkRoomDialog.class);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 1);

        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getPlanId());

        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", groupIdx);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", groupTag);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", theme);
        // The receiving activity must read this key exactly as it is written here.
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ", dialogDataPath);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", lessonNo);

        startActivity(talkRoomIntent);
    }

    /**
     * Starts ActivityTalkRoom with room type 2. Some extras are added only when they apply: the
     * average record length when it is positive, a full voice URL when the step has a voice path,
     * and a play list for video content. An empty group tag stops the launch with a toast.
     */
    private void openTalkRoom(int groupIdx, int stepIndex) {
        if (quest == null) {
            return;
        }
        String groupTag = "";
        if (quest.isExtendedQuest()) {
            groupTag = quest.getTalkGroupTag(groupIdx, stepIndex);

        } else {
            groupTag = quest.getTalkGroupTag(groupIdx, stepIndex);
        }
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }

        String talkRoomName = String.format("%s%s", "", groupTag);
        String title = String.format("语音室：%s", quest.getTalkTitle(groupIdx, stepIndex));
        String theme = quest.getTalkRoomTheme(groupIdx, stepIndex);

        // getImageUri can return null, and that null is still stored as the image URI extra.
        Uri uri = getImageUri(groupIdx, stepIndex);

        int recordLength = quest.getAverageRecordLength(groupIdx, stepIndex);

        Intent talkRoomIntent;
        talkRoomIntent = new Intent(this, ActivityTalkRoom.class);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 2);

        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getPlanId());

        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", groupIdx);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", talkRoomName);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", theme);
        talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI", uri);

        if (recordLength > 0) {
            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", recordLength);
        }

        String voiceUrl = quest.getVoiceUrl(groupIdx, stepIndex);
        if (!TextUtils.isEmpty(voiceUrl)) {
            // The step holds a relative voice path; buildDownloadUrl turns it into the full
            // download address.
            voiceUrl = buildDownloadUrl(voiceUrl);
            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_VOICE_URL", voiceUrl);
        }

        String contentType = quest.getContentType(groupIdx, stepIndex);
        // Content types map video to 0, voice to 1 and text to 2. Any other value leaves the
        // content-type extra unset, so the receiver falls back to its own default.
        if (contentType.equals("video")) {
            // For video, the quest's play list is retitled with the room theme; when it is null,
            // the null is still put as the extra.
            VideoPlayList videoPlayList = quest.getVideoPlayList(groupIdx, stepIndex, 0);
            if (videoPlayList != null) {
                String videoName = quest.getTalkRoomTheme(groupIdx, stepIndex);
                videoPlayList.setTitle(videoName);
            }

            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", videoPlayList);

            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 0);
        } else if (contentType.equals("voice")) {
            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 1);
        } else if (contentType.equals("text")) {
            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 2);
        }

        // Only 'text' maps to message type 1; every other value, including an empty string, maps
        // to 0.
        String messageType = quest.getMessageType(groupIdx, stepIndex);
        if (messageType.equals("text")) {
            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 1);
        } else {
            talkRoomIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 0);
        }

        startActivity(talkRoomIntent);
    }

    /**
     * Day 0 first tries a bundled drawable named by the step's image name and falls back to the
     * downloadable image when no drawable has that name, shown by resource id 0. Later days always
     * use the downloadable image. Returns null when quest is null.
     */
    private Uri getImageUri(int groupIdx, int stepIndex) {
        if (quest == null) {
            return null;
        }

        Uri uri = null;

        // The range 0 up to but not including 1 accepts day 0 only.
        if ((groupIdx >= 0) && (groupIdx < 1)) {
            int resId = AppUtils.getDrawableResId(quest.getImageName(groupIdx, stepIndex));
            if (resId != 0) {
                uri = AppUtils.buildResUri(resId);
            } else {
                String nPictureUrl = quest.getImageUrl(groupIdx, stepIndex);
                String imageUrl = buildDownloadUrl(nPictureUrl);
                if (!TextUtils.isEmpty(imageUrl)) {
                    uri = Uri.parse(imageUrl);
                }
            }

        } else {
            String nPictureUrl = quest.getImageUrl(groupIdx, stepIndex);
            String imageUrl = buildDownloadUrl(nPictureUrl);
            if (!TextUtils.isEmpty(imageUrl)) {
                uri = Uri.parse(imageUrl);
            }
        }
        return uri;
    }

    /**
     * Prepends the fixed quest-file base to a relative path. The path is not encoded, so it must
     * already be valid in a URL, and a null path becomes the text 'null' through String.format.
     */
    private String buildDownloadUrl(String path) {
        return String.format("%s%s", "http://cdn.app-server.example/files/quest/", path);
    }

    /**
     * Gates on FileHelper.checkPermission and shows the network message string when it fails. It
     * then reads the question page id, type, submit requirement and title for the step, sets the
     * shared similarity threshold and starts LoadQuestionTask. That task decides between the exam
     * flow and the question page once the data arrives.
     */
    private void loadQuestAnswer(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, ActivityMissionBack.this);
            return;
        }

        if (quest == null) {
            return;
        }

        int pageId = quest.getQuestionPageIdAt(groupIdx, stepIndex);
        String pageType = quest.getQuestionPageTypeAt(groupIdx, stepIndex);
        String submitRequire = quest.getQuestionSubmitRequire(groupIdx, stepIndex);
        String toolbarTitle = quest.getStepTitleAt(groupIdx, stepIndex, groupIdxBacktrack);

        String speedCoeString = quest.getInputPassRateAt(groupIdx, stepIndex);
        // An empty pass-rate string defaults to 3/4 = 0.75; otherwise the text is parsed, so '0.6'
        // gives 0.6. Text that is not a number throws NumberFormatException here, on the UI
        // thread.
        double scoreConfig = speedCoeString.isEmpty() ? 3.0 / 4.0 : Double.valueOf(speedCoeString).doubleValue();
        // The threshold is stored on the TextSimilarityMatcher singleton, so it stays in effect
        // for later matches until another question step sets it.
        TextSimilarityMatcher.getInstance().score = scoreConfig;

        LoadQuestionTask loadQuestionTask = new LoadQuestionTask();
        loadQuestionTask.pageId = pageId;
        loadQuestionTask.pageType = pageType;
        loadQuestionTask.submitRequire = submitRequire;
        loadQuestionTask.toolbarTitle = toolbarTitle;
        // The day index rides in the task's unusedInt field and is passed on to startQuestionPage
        // and the exam tasks.
        loadQuestionTask.unusedInt = groupIdx;
        loadQuestionTask.stepItemIdx = stepIndex;
        loadQuestionTask.execute();
    }

    /**
     * Loads any question page by a typed id. The positive button loads it as a normal page; the
     * negative button loads it as a page_submit practice, with the recording checkbox choosing the
     * submit requirement read_answer when checked and none otherwise. The negative button is
     * enabled only while the input has text.
     */
    private void showDebugQuestionDialog(int groupIdx, int stepIndex) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, ActivityMissionBack.this);
            return;
        }

        if (quest == null) {
            return;
        }

        new MaterialDialog.Builder(this)
                .title("调试试题")
                .positiveText("测试")
                .negativeText("句型练习")
                .alwaysCallInputCallback()
                .inputType(2)
                .input("question_page_id", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Because alwaysCallInputCallback is set, this runs on every edit and
                        // keeps the negative button in step with whether the field is empty.
                        if (TextUtils.isEmpty(input)) {
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
                        } else {
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
                        }
                    }
                })
                .checkBoxPrompt("开启录音", true, null)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String pageIdText = dialog.getInputEditText().getText().toString();
                        LoadQuestionTask loadQuestionTask = new LoadQuestionTask();
                        // Integer.parseInt throws when the typed text is not a whole number that
                        // fits in an int.
                        loadQuestionTask.pageId = Integer.parseInt(pageIdText);
                        loadQuestionTask.pageType = "normal";
                        loadQuestionTask.toolbarTitle = pageIdText;
                        loadQuestionTask.unusedInt = groupIdx;
                        loadQuestionTask.stepItemIdx = stepIndex;
                        loadQuestionTask.execute();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String pageIdText = dialog.getInputEditText().getText().toString();
                        // Rechecked here so an empty field never reaches parseInt in the negative
                        // path.
                        if (!TextUtils.isEmpty(pageIdText)) {
                            LoadQuestionTask loadQuestionTask = new LoadQuestionTask();
                            loadQuestionTask.pageId = Integer.parseInt(pageIdText);
                            loadQuestionTask.pageType = "page_submit";
                            loadQuestionTask.submitRequire = dialog.isPromptCheckBoxChecked() ? "read_answer" : "none";
                            loadQuestionTask.toolbarTitle = pageIdText;
                            loadQuestionTask.unusedInt = groupIdx;
                            loadQuestionTask.stepItemIdx = stepIndex;
                            loadQuestionTask.execute();
                        }
                    }
                })
                .show();
    }

    /**
     * The package comes from BookInfoHolder's current book, not from the quest or the clicked
     * step.
     */
    private void openStore() {
        int packageId = BookInfoHolder.getInstance().getGoodId();
        AppUtils.openPackageDetail(this, packageId, 0);
    }

    /**
     * Its listPosition parameter carries the caller's groupIdxBacktrack and hides the field of the
     * same name; here it only selects the step title. The hint comes from the step config's
     * learn_hint key through quest.getDayItem, and a missing key leaves the dialog with a title
     * only. Starting opens the step content with 0 as the third argument.
     */
    private void showLearnHintDialog(int groupIdx, int stepIndex, int listPosition) {

        Quest.DayItem dayItem = quest.getDayItem(groupIdx);
        String hintString = "";
        MaterialDialog.Builder builder;
        builder = new MaterialDialog.Builder(this);

        String dialogTitle = quest.getStepTitleAt(groupIdx, stepIndex, listPosition);
        try {
            // getString throws JSONException when the key is absent; the catch resets the hint to
            // empty, so the content line below is skipped.
            hintString = dayItem.steps.get(stepIndex).config.getString("learn_hint");
        } catch (JSONException e) {
            e.printStackTrace();
            hintString = "";
        }
        builder.title(dialogTitle);
        if (!TextUtils.isEmpty(hintString)) {
            builder.content(hintString);
        }
        builder.positiveText("开始学习");

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                openStepContent(groupIdx, stepIndex, 0);
            }

        });

        builder.cancelable(true);
        builder.build().show();
    }

    /**
     * Offers two paths. The positive button opens the step's lesson video, and the neutral button
     * starts the inline question sequence from its first question. The listPosition parameter
     * holds the caller's groupIdxBacktrack, not the field.
     */
    private void showUnlockDialog(int groupIdx, int stepIndex, int listPosition) {

        MaterialDialog.Builder builder;
        builder = new MaterialDialog.Builder(this);
        builder.title("解锁任务");

        builder.content("要想解锁任务，你需要答对所有的问题。问题的答案都在课程里面。你是答题还是听课呢？");

        builder.positiveText("开始听课");
        builder.neutralText("开始答题");

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();

                openStepContent(groupIdx, stepIndex, listPosition);
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                dialog.dismiss();
                // Both assignments must come before showNextStep, which uses currentStepIndex to
                // pick the question list and questionStep to pick the question.
                questionStep = 0;
                currentStepIndex = stepIndex;
                showNextStep(groupIdx, stepIndex, listPosition);
            }
        });

        builder.cancelable(true);
        builder.build().show();
    }

    private void startQuestionPage(int pageId, String pageType, int groupIdx, int stepIndex, String toolbarTitle, String submitRequire) {
        // The intent from buildQuestionPageIntent carries no answer auth key; only SubmitExamTask
        // adds one.
        Intent intent = buildQuestionPageIntent(pageId, pageType, groupIdx, stepIndex, toolbarTitle, submitRequire);
        startActivity(intent);
    }

    /**
     * Shows the exam instructions from QuizSession as HTML and keeps the start button disabled
     * until the user types the exact confirmation text from resources. Starting converts the
     * duration from minutes to seconds (45 becomes 2700) and runs SubmitExamTask, which opens the
     * question page once the submission succeeds.
     */
    private void showExamNoticeDialog(final int pageId, final String pageType, final int groupIdx, final int stepIndex, final String toolbarTitle, final String submitRequire) {
        final String examNoticeText = QuizSession.getInstance().buildInstructions(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_exam_notice, null, false);
        TextView examNoticeTextView = (TextView) dialogView.findViewById(R.id.examHintTextView);
        AppCompatEditText examEditText = (AppCompatEditText) dialogView.findViewById(R.id.examConfirmEditText);
        examNoticeTextView.setText(Html.fromHtml(examNoticeText));

        final MaterialDialog examNoticeDialog = new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("注意事项：")
                .customView(dialogView, false)
                .positiveText("准备好啦！开始答题")
                .negativeText("取消")
                .positiveColor(getResources().getColor(R.color.question_page_main_color))
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The limit sent with the submission is the session's duration in whole
                        // minutes times 60.
                        int durationSeconds = QuizSession.getInstance().getDurationMinutes() * 60;
                        SubmitExamTask submitExamTask = new SubmitExamTask();
                        submitExamTask.timeLimitSeconds = durationSeconds;
                        submitExamTask.pageId = pageId;
                        submitExamTask.pageType = pageType;
                        submitExamTask.toolbarTitle = toolbarTitle;
                        submitExamTask.submitRequirement = submitRequire;
                        submitExamTask.unusedInt = groupIdx;
                        submitExamTask.stepItemIdx = stepIndex;
                        submitExamTask.execute();
                    }
                })
                .build();

        // The dialog is shown before its positive button is disabled, and from then on only the
        // watcher below changes the button.
        examNoticeDialog.show();

        examNoticeDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        final String confirmationTxt = getResources().getString(R.string.exam_notice_read_and_confirm_text);

        examEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The comparison is exact and case-sensitive, so partial text or extra spaces keep
                // the start button disabled.
                if (confirmationTxt.equals(s.toString())) {
                    examNoticeDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                } else {
                    examNoticeDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Callers set the public fields and the two index fields, then call execute once per instance.
     * The background step downloads the page's question data and parses it into the QuizSession
     * singleton. onPostExecute, on the UI thread, then shows an error, enters the exam path or
     * opens the question page.
     */
    public class LoadQuestionTask extends AsyncTask<String, String, Boolean> {

        private int unusedInt;
        /**
         * Stays -1 unless the caller sets it before execute; it is passed on as the step index of
         * the question page.
         */
        private int stepItemIdx = -1;
        public int pageId;
        /**
         * Result of QuizSession.parseQuestionData. 0 means success, -1 shows an
         * unsupported-version message and any other value shows a parse-error message.
         */
        public int resultCode = 0;
        public String pageType;
        public String toolbarTitle;
        public String submitRequire;
        private ProgressDialog progressDialog;
        private QuizSession quizSession;

        public LoadQuestionTask() {
            // Built in the constructor so it belongs to this activity. It is not cancelable, so
            // the user waits for the fetch to finish.
            progressDialog = new ProgressDialog(ActivityMissionBack.this);
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // One-element array used as an out parameter: fetchQuestData writes the JSON text into
            // slot 0 and fills the file-name and vdata lists.
            String[] jsonContent = {""};

            ArrayList<String> fileNames = new ArrayList<>();
            ArrayList<String> vdatas = new ArrayList<>();

            boolean isSuccess = SyncManagerHolder.getInstance().fetchQuestData(pageId, jsonContent, fileNames, vdatas);

            if (!isSuccess) {
                int errorCode = ErrorState.getErrorCode();
                // Error code 2 gets exactly one retry with the same arguments; any other failure
                // is reported as it is.
                if (errorCode == 2) {
                    isSuccess = SyncManagerHolder.getInstance().fetchQuestData(pageId, jsonContent, fileNames, vdatas);
                }
            }

            if (isSuccess) {
                String urlPrefix = "http://cdn.app-server.example/files/quest/class-quest/question-data/";

                boolean allowMultipleSubmission;
                // Multiple submission is allowed when the requirement is null, empty or
                // read_answer; any other value, such as none, forbids it.
                if (TextUtils.isEmpty(submitRequire) || "read_answer".equals(submitRequire)) {
                    allowMultipleSubmission = true;
                } else {
                    allowMultipleSubmission = false;
                }

                quizSession = QuizSession.getInstance();
                resultCode = quizSession.parseQuestionData(pageId, jsonContent[0], vdatas, fileNames, urlPrefix, allowMultipleSubmission);
                // Returns true even when parsing failed; resultCode carries that outcome to
                // onPostExecute.
                return true;

            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress dialog is closed before any follow-up dialog or activity appears.
            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                // A parse error takes priority over the page type, so a bad exam page never
                // reaches the exam checks.
                if (resultCode != 0) {
                    if (resultCode == -1) {
                        FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, ActivityMissionBack.this);
                    } else {
                        FileHelper.showMessageDialog("答题数据解析错误", "", false, ActivityMissionBack.this);
                    }
                } else if ("exam".equals(pageType)) {
                    // Exam pages go one of three ways. An exam already submitted opens the
                    // question page directly. A session for which isStatOne returns true has its
                    // saved answers cleared, is marked submitted and then opens. Any other exam
                    // first gets its missing files and then the notice dialog.
                    if (quizSession.isSubmitted()) {
                        startQuestionPage(pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequire);
                    } else {
                        if (quizSession.isStatOne()) {
                            // Saving an empty string replaces the stored answers for this page
                            // before the session is marked submitted.
                            UserPrefs.saveAnswers("", pageId);
                            quizSession.setAnswerStat("submitted");
                            startQuestionPage(pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequire);
                        } else {
                            // Only files that filterMissingFiles reports as absent are downloaded;
                            // when none are missing, the notice dialog opens at once.
                            List<String> fileListToDownload = AppUtils.filterMissingFiles(quizSession.collectAllTexts());
                            int fileCount = fileListToDownload.size();
                            if (fileCount > 0) {
                                UploadFilesTask uploadFilesTask = new UploadFilesTask();
                                uploadFilesTask.files = fileListToDownload;
                                uploadFilesTask.pageId = pageId;
                                uploadFilesTask.pageType = pageType;
                                uploadFilesTask.toolbarTitle = toolbarTitle;
                                uploadFilesTask.submitRequire = submitRequire;

                                uploadFilesTask.unusedInt = unusedInt;
                                uploadFilesTask.stepItemIdx = stepItemIdx;
                                uploadFilesTask.execute();
                            } else {
                                showExamNoticeDialog(pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequire);
                            }
                        }
                    }
                } else {
                    // Saved answers are restored only when the session holds none, so answers
                    // already in memory take precedence over the stored ones.
                    if (!quizSession.hasUserAnswers()) {
                        String answers = UserPrefs.loadAnswers(pageId);
                        if (!TextUtils.isEmpty(answers)) {
                            quizSession.parseUserAnswer(answers);
                        }
                    }
                    startQuestionPage(pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequire);
                }
            } else {
                String errMsg = ErrorState.getErrorMessage();
                // Fetch failures show the generic communication error together with the code and
                // message recorded in ErrorState.
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errMsg), false, ActivityMissionBack.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears only when the current activity recorded in onResume is this one;
            // otherwise the task runs without any progress indicator.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMissionBack) {
                progressDialog.show();
            }
        }
    }

    /**
     * Multiple-choice step of the unlock sequence. The positive button's label is 'next question'
     * unless this is the last question; on the last one it is 'get gold' when the day state of
     * currentStepIndex is 2 and 'unlock' otherwise. Example with answers {1, 3}: checking 3 and 1
     * enables the button, while 1 alone or 1 and 2 do not. Listen reopens the lesson and give up
     * closes the dialog.
     */
    private void showChoiceDialog(String prompt, ArrayList<String> options, final Set<Integer> answers, final int groupIdx, final int stepIndex, final int groupIdxBacktrack) {
        String positiveTxt = (quest.getDayState(currentStepIndex) == 2) ? "得金" : "解锁";

        if (!isLastStep(groupIdx, stepIndex, groupIdxBacktrack)) {
            positiveTxt = "下一题";
        }

        String[] items = options.toArray(new String[options.size()]);
        new MaterialDialog.Builder(ActivityMissionBack.this).
                title(prompt).
                items(items).
                alwaysCallInputCallback().
                itemsCallbackMultiChoice(new Integer[0], new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // The positive button is enabled only when exactly the right answers are checked
                        boolean allowSelection;
                        // Sizes are compared first so that a subset of the right answers fails.
                        // With equal sizes each checked index must be an answer, and because
                        // checked indexes are distinct, that means the two sets are equal.
                        if (answers.size() != which.length) {
                            allowSelection = false;
                        } else {
                            allowSelection = true;
                            for (int idx = 0; idx < which.length; ++idx) {
                                if (!answers.contains(which[idx])) {
                                    allowSelection = false;
                                    break;
                                }
                            }
                        }

                        if (allowSelection) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                        // Returning true lets the new selection stand while the button state
                        // follows it.
                        return true;
                    }
                }).positiveText(positiveTxt).
                neutralText("听课").
                negativeText("放弃").
                callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // The step type is read from the source view chosen by groupIdxBacktrack.
                        // Type 16 reopens the voice list, and any other type opens the step's
                        // video. Both paths use currentStepIndex rather than stepIndex.
                        int eventType = quest.getStepTypeByDay(groupIdx, stepIndex, Quest.isSpecialQuest(groupIdxBacktrack));
                        if(eventType == 16) {
                            showVoiceDialog(groupIdx, currentStepIndex, groupIdxBacktrack);
                        } else {
                            openStepContent(groupIdx, currentStepIndex, groupIdxBacktrack);
                        }

                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Advancing first means showNextStep either shows the following question
                        // or, past the end, finishes the sequence.
                        questionStep = questionStep + 1;
                        showNextStep(groupIdx, stepIndex, groupIdxBacktrack);
                    }
                }).alwaysCallMultiChoiceCallback().cancelable(false).show().getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    /**
     * Fill-in step of the unlock sequence. The answer string holds accepted answers separated by
     * '|', and the positive button is enabled only while the typed text equals one of them
     * exactly. For 'ab|cd', 'cd' matches but 'c d' and 'CD' do not, and each match plays sound
     * effect 1. The labels follow the same rules as the choice dialog.
     */
    private void showInputDialog(String prompt, String answer, final int groupIdx, final int stepIndex, final int groupIdxBacktrack) {
        String positiveTxt = (quest.getDayState(currentStepIndex) == 2) ? "得金" : "解锁";

        if (!isLastStep(groupIdx, stepIndex, groupIdxBacktrack)) {
            positiveTxt = "下一题";
        }

        // split takes a regular expression, so the bar is escaped; an answer with no bar yields a
        // single accepted string.
        String[] itemList = answer.split("\\|");
        final List<String> suggestions = Arrays.asList(itemList);

        new MaterialDialog.Builder(ActivityMissionBack.this).
                content(prompt).
                positiveText(positiveTxt).
                neutralText("听课").
                negativeText("放弃").
                callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Unlike the choice dialog, the type here comes from getStepTypeAt,
                        // whatever groupIdxBacktrack is.
                        int eventType = quest.getStepTypeAt(groupIdx, stepIndex);
                        if(eventType == 16) {
                            showVoiceDialog(groupIdx, currentStepIndex, groupIdxBacktrack);
                        } else {
                            openStepContent(groupIdx, currentStepIndex, groupIdxBacktrack);
                        }

                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        questionStep = questionStep + 1;
                        showNextStep(groupIdx, stepIndex, groupIdxBacktrack);
                    }
                }).cancelable(false).alwaysCallInputCallback().input("请填入括号内的文字", "", false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                // Exact list lookup: no trimming or case folding is applied to the input.
                boolean allowSelection = suggestions.contains(input.toString());
                if (allowSelection) {
                    SoundEffectPlayerHolder.getInstance().playSound(1);
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                } else {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        }).show();
    }

    /**
     * Index into the current question list. It is reset to 0 when answering starts and advanced by
     * each positive press in the two question dialogs.
     */
    private int questionStep = 0;

    /**
     * Takes the question list for currentStepIndex. Once questionStep reaches its size the
     * sequence ends without a dialog, and sound 8 plays unless the day state is 2. Question types
     * other than input and choice show nothing, and a JSONException from the list is printed and
     * also shows nothing.
     */
    private void showNextStep(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        QuestionList questionList = quest.getQuestions(currentStepIndex);
        if (questionStep >= questionList.size()) {
            int answerType = quest.getDayState(currentStepIndex);
            if (answerType != 2) {
                SoundEffectPlayerHolder.getInstance().playSound(8);
            }

        } else {
            try {
                String type = questionList.getQuestionType(questionStep);
                if (type.equals("input")) {
                    showInputDialog(questionList.getQuestion(questionStep), questionList.getAnswer(questionStep), groupIdx, stepIndex, groupIdxBacktrack);
                } else if (type.equals("choice")) {
                    showChoiceDialog(questionList.getQuestion(questionStep), questionList.getChoices(questionStep), questionList.getAnswers(questionStep), groupIdx, stepIndex, groupIdxBacktrack);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when questionStep is the last index of the list from getQuestionList for this day and
     * step; for a list of 3 that is questionStep 2. An empty list gives -1, which questionStep
     * never equals since it only starts at 0 and increases.
     */
    private boolean isLastStep(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        QuestionList questionList = quest.getQuestionList(groupIdx, stepIndex);
        return questionStep == questionList.size() - 1;
    }

    /**
     * Public field holding the text of the video item last tapped in the voice dialog.
     */
    public String selectedOption = null;

    /**
     * Lists the step's vdata_names, and tapping one opens the step's video with that item's index.
     * Type 18 steps whose course good is not purchased get an extra promo item at the end.
     * Example: 3 names, 3 vdata ids and no purchase give 4 items; index 3 is at least 3 and opens
     * the promo dialog, while 0 to 2 open videos.
     */
    private void showVoiceDialog(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        ArrayList<Quest.StepItem> stepItems = getStepItems(groupIdx, groupIdxBacktrack);
        ArrayList<String> mp3_names = new ArrayList<>();
        String dialogTitle = "";
        String singleTitle = quest.getStepName(groupIdx, stepIndex);
        dialogTitle = quest.getStepTitleAt(groupIdx, stepIndex, groupIdxBacktrack);
        try {
            // A missing or malformed vdata_names entry is caught. Names read before the error are
            // kept, and an empty list makes the method return below without a dialog.
            JSONArray mp3String = stepItems.get(stepIndex).config.getJSONArray("vdata_names");
            for (int i = 0; i < mp3String.length(); ++i) {
                String fileName = mp3String.getString(i);
                mp3_names.add(fileName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mp3_names.size() <= 0) {
            return;
        }

        if (quest.parseStepType(stepItems.get(stepIndex).mainType) == 18) {
            int goodId = quest.getCourseGoodId(groupIdx, stepIndex);
            boolean isPurchased = SyncManagerHolder.getInstance().isPurchased(goodId);
            if(!isPurchased) {
                mp3_names.add("课程情报：必读");
            }
        }

        String[] items = mp3_names.toArray(new String[mp3_names.size()]);

        // The step name is preferred as the title; the step title is used only when the name is
        // empty.
        dialogTitle = TextUtils.isEmpty(singleTitle)?dialogTitle:singleTitle;
        MaterialDialog.Builder builder;
        builder = new MaterialDialog.Builder(this);
        builder.title(dialogTitle);

        String[] finalItems = items;
        builder.items(items).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                // Items at or past the count of vdata ids are treated as extras and matched by
                // their text; an extra other than the promo item does nothing.
                if(which >= quest.getVdataIdsAt(groupIdx, stepIndex).size()) {
                    String selection = text.toString();
                    switch (selection) {
                        case "课程情报：必读":
                            showCoursePromo(groupIdx, stepIndex, groupIdxBacktrack);
                            break;
                        default:
                    }
                } else {
                    selectedOption = finalItems[which];
                    quest.getDayState(stepIndex);
                    // The tapped index becomes the third argument of openStepContent and so the
                    // play list's second constructor argument.
                    openStepContent(groupIdx, stepIndex, which);
                }
            }
        });
        builder.cancelable(true);
        builder.show();

    }


    private void showHandwritingWriting(int groupIdx, int stepIndex) {

        // Writing mode uses mode 0 with 3 as its second value and kanji id -1, together with the
        // step's handwriting words.
        WordList wordList = quest.getHandwritingWordsAt(groupIdx, stepIndex);
        final int kanjiId = -1;
        new HandWritingDialog.Builder(this).setMode(0, 3).setIds(kanjiId, groupIdx, stepIndex).setWords(wordList.toWordItems()).show();
    }

    /**
     * Grading mode takes the step's repeat count; zero or a negative count is raised to 1, so
     * grading always runs at least once.
     */
    private void showHandwritingGrading(int groupIdx, int stepIndex) {
        WordList wordList = quest.getHandwritingWordsAt(groupIdx, stepIndex);

        final int kanjiId = -1;
        int ct = quest.getHandwritingRepeatCount(groupIdx, stepIndex);
        if (ct <= 0) {
            ct = 1;
        }
        new HandWritingDialog.Builder(this).setMode(1, ct).setIds(kanjiId, groupIdx, stepIndex).setWords(wordList.toWordItems()).show();
    }

    /**
     * Resolves the step's kana strings through KanaRepository and opens a KanaReader over them. A
     * null or empty list at either stage returns without a dialog. Review is required when the day
     * state at stepIndex is 3, and the reader gets quest id -1 with the plan id, day and step.
     */
    private void showHandwritingList(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        if (quest == null)
            return;

        ArrayList<String> hanziList = quest.getKanasAt(groupIdx, stepIndex);
        if (hanziList == null || hanziList.isEmpty()) {
            return;
        }
        ArrayList<KanaRepository.KanaInfo> hanzi = KanaRepository.getInstance().findKanas(hanziList);

        boolean requireReview = false;
        if (quest.getDayState(stepIndex) == 3) {
            requireReview = true;
        }

        if (hanzi == null || hanzi.isEmpty()) {
            return;
        }

        KanaReader dialog = new KanaReader(this, hanzi, requireReview);
        final int questId = -1;
        dialog.setQuestInfo(questId, quest.getPlanId(), groupIdx, stepIndex);
        dialog.show();
    }

    /**
     * The quest is looked up by listPosition in the shared quest list; groupIdx is the day.
     */
    private boolean loadQuestData(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        // The quest is looked up again by listPosition, and the step's auth scenes are read and
        // discarded; the method returns true in every case that doesn't throw.
        Quest dayQuest = (Quest) SyncManagerHolder.getInstance().getTodayQuests().get(listPosition);
        dayQuest.getAuthScenesAt(groupIdx, stepIndex);

        return true;
    }

    /**
     * Copies the ids into an int array and stops at the first non-positive id with a toast naming
     * it: [12, 0, 7] shows a toast with 0 and returns false. A non-empty schedule is also
     * required. The notebook changes only in the final ScheduleAct call, after all checks pass. An
     * empty id list passes the loop and depends only on the schedule check.
     */
    private boolean scheduleWords(ArrayList<Integer> wordIds) {
        int[] scheduleIds = new int[wordIds.size()];

        for (int idx = 0; idx < wordIds.size(); ++idx) {
            int id = wordIds.get(idx);
            if (id <= 0) {
                AppUtils.showLongToast(String.format("关卡数据错误: %d", id));
                return false;
            }
            scheduleIds[idx] = id;
        }

        if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
            AppUtils.showLongToast("No schedule found");
            return false;
        }

        int wordCount = UserPrefs.getScheduleWordCount();
        // ScheduleAct receives the validated ids together with the user's preferred word count
        // from UserPrefs.
        NoteBookManager.getNoteBook().ScheduleAct(scheduleIds, wordCount);
        return true;
    }

    /**
     * Uses the part of the name before the first dot as a raw resource name, so
     * 'lesson_words.json' becomes 'lesson_words'. That resource's JSON holds a 'wordlist' array of
     * word arrays, and each requested index picks one inner array whose non-empty words are
     * collected in order. Every index must be in range: with 4 lists, [0, 3] works while [4] or
     * [-1] returns false.
     */
    private boolean scheduleWordsByList(ArrayList<Integer> wordListIdx, String versionRawName) {
        if(wordListIdx == null || wordListIdx.isEmpty()) {
            return false;
        }

        if(TextUtils.isEmpty(versionRawName)) {
            return false;
        }

        if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
            return false;
        }

        // split drops trailing empty strings, so a name made only of dots gives an empty array and
        // false, while a name with no dot is used whole.
        String[] strs = versionRawName.split("\\.");
        if (strs.length < 1) {
            return false;
        }

        int rawResourceId = AppUtils.getRawResourceId(strs[0]);
        // Resource id 0 means no raw resource has that name; the dialog then asks the user to
        // upgrade.
        if (rawResourceId == 0) {
            FileHelper.showMessageDialog("当前版本太低，开启此任务需要升级到最新版本～", "", false, ActivityMissionBack.this);
            return false;
        }


        String jsonString = AppUtils.readRawResourceText(rawResourceId);
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }

        List<String> wordsList = new LinkedList<String>();
        try {
            JSONObject rowObj = new JSONObject(jsonString);
            JSONArray wordListArray = rowObj.optJSONArray("wordlist");
            if (wordListArray == null || wordListArray.length() == 0) {
                return false;
            }

            for(int i = 0; i < wordListIdx.size(); ++i) {
                int idx = wordListIdx.get(i);
                if(idx < 0 || idx >= wordListArray.length()) {
                    return false;
                }

                // An inner entry that is not an array gives null here, and the
                // NullPointerException it causes is caught below, so the result is false.
                JSONArray wObjArray = wordListArray.optJSONArray(idx);
                for(int j = 0; j < wObjArray.length(); ++j) {
                    String word = wObjArray.optString(j);
                    if(!TextUtils.isEmpty(word) ) {
                        wordsList.add(word);
                    }
                }
            }

            // The notebook is reset and filtered only after every word has been collected, so any
            // failure above leaves its selection untouched.
            NoteBookManager.getNoteBook().RestartShowEnd();
            NoteBookManager.getNoteBook().SelectString(10, "C", false);
            NoteBookManager.getNoteBook().SelectWithWordList((String[]) wordsList.toArray(new String[0]));
            return true;

        }catch (Exception ex) {
            // Any exception, including malformed JSON, is printed and ends in false.
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Each key names a raw word-list resource and its value lists indexes into that resource's
     * wordlist. Words from every key are pooled into one selection, in the order JSONObject yields
     * the keys. Example: a key 'a.json' with [0, 2] and a key 'b.json' with [1] select lists 0 and
     * 2 of a and list 1 of b. Any failing key returns false for the whole call before the notebook
     * is touched.
     */
    private boolean scheduleWordsFromJson(JSONObject jObj) {
        try {
            List<String> wordsList = new LinkedList<String>();
            Iterator<String> keyIterator = jObj.keys();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                // getJSONArray throws when the value is not an array, and the exception is caught
                // below, so a non-array value makes the whole call return false.
                JSONArray wArray = jObj.getJSONArray(key);

                ArrayList<Integer> wordListIdx = new ArrayList<>();

                if(wArray != null) {
                    for(int i = 0; i < wArray.length(); ++i) {
                        wordListIdx.add(wArray.getInt(i));
                    }
                }

                String versionRawName = key;

                // Each key must list at least one index; an empty array fails the whole call.
                if(wordListIdx.isEmpty()) {
                    return false;
                }

                if(TextUtils.isEmpty(versionRawName)) {
                    return false;
                }

                // The schedule is checked again for each key, though nothing in this loop changes
                // it.
                if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
                    return false;
                }

                String[] strs = versionRawName.split("\\.");
                if (strs.length < 1) {
                    return false;
                }

                int rawResourceId = AppUtils.getRawResourceId(strs[0]);
                if (rawResourceId == 0) {
                    FileHelper.showMessageDialog("当前版本太低，开启此任务需要升级到最新版本～", "", false, ActivityMissionBack.this);
                    return false;
                }


                String jsonString = AppUtils.readRawResourceText(rawResourceId);
                if (TextUtils.isEmpty(jsonString)) {
                    return false;
                }

                JSONObject rowObj = new JSONObject(jsonString);
                JSONArray wordListArray = rowObj.optJSONArray("wordlist");
                if (wordListArray == null || wordListArray.length() == 0) {
                    return false;
                }

                for (int i = 0; i < wordListIdx.size(); ++i) {
                    int idx = wordListIdx.get(i);
                    if (idx < 0 || idx >= wordListArray.length()) {
                        return false;
                    }

                    JSONArray wObjArray = wordListArray.optJSONArray(idx);
                    for (int j = 0; j < wObjArray.length(); ++j) {
                        String word = wObjArray.optString(j);
                        if (!TextUtils.isEmpty(word)) {
                            wordsList.add(word);
                        }
                    }
                }
            }

            // One selection is built from the words pooled from all keys, using the same
            // reset-and-select sequence as scheduleWordsByList.
            NoteBookManager.getNoteBook().RestartShowEnd();
            NoteBookManager.getNoteBook().SelectString(10, "C", false);
            NoteBookManager.getNoteBook().SelectWithWordList((String[]) wordsList.toArray(new String[0]));
            return true;

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;

    }

    /**
     * Schedules the step's word ids and starts ActivityRecite with words mode 0, listPosition as
     * the quest index and the step index. The ignore flag is set on the done event, as it is for
     * revisited question pages. An empty selection only shows a toast.
     */
    public void openRecite(int groupIdx, int stepIndex, int groupIdxBacktrack) {
        boolean isLoaded = loadQuestData(groupIdx, stepIndex, groupIdxBacktrack);
        if (!isLoaded) {
            return;
        }
        // The word ids come from the quest looked up again by listPosition, not from the quest
        // field.
        ArrayList<Integer> wordIds = ((Quest) SyncManagerHolder.getInstance().getTodayQuests().get(listPosition)).getWordIds(groupIdx, stepIndex);
        boolean isSuccess = scheduleWords(wordIds);

        if (!isSuccess) {
            return;
        }

        if(NoteBookManager.getNoteBook().ShowSize() != 0) {
            NoteBookManager.getNoteBook().AllTmpToRockAndUpdateModifiedTime();

            int bkgID = AppUtils.getDailyColorId();
            NoteBookManager.session.dirty = true;


            Intent memorizeIntent = new Intent(this, ActivityRecite.class);
            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", bkgID);

            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);

            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", listPosition);

            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);

            memorizeIntent.putExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", true);
            memorizeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(memorizeIntent);

            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }
        else {
            AppUtils.showLongToast("No words");
        }
    }

    /**
     * Any non-null word-id list, even an empty one, goes through scheduleWords; only a null list
     * falls back to the lesson-list JSON. ActivityPlayWords gets no extras, so it depends entirely
     * on the notebook selection prepared here.
     */
    public void openPlayWords(int groupIdx, int stepIndex) {
        NoteBookManager.getNoteBook();

        ArrayList<Integer> wordListIdx = quest.getWordIds(groupIdx, stepIndex);
        if(wordListIdx != null) {
            boolean isSuccess = scheduleWords(wordListIdx);
            if (!isSuccess) {
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        } else {
            // The lesson list is read twice, once for this null check and once for scheduling.
            if(quest.getLessonListAt(groupIdx, stepIndex) == null) {
                AppUtils.showLongToast("获取任务失败");
                return;
            }

            boolean isSuccess = scheduleWordsFromJson(quest.getLessonListAt(groupIdx, stepIndex));
            if (!isSuccess) {
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        }

        Intent playWordsIntent = new Intent(this, ActivityPlayWords.class);
        playWordsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(playWordsIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish is called, but super still runs for every item, including home.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Base task that shows a non-cancelable 'communicating with server' dialog around its
     * background work. In this base class the background step just returns true; ReloadQuestTask
     * supplies the real work. As with the other tasks, the dialog appears only when this activity
     * is the current one.
     */
    public class ServerWaitTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog;

        public ServerWaitTask() {
            progressDialog = new ProgressDialog(ActivityMissionBack.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... strings) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Subclasses must call super.onPostExecute so the dialog is closed.
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMissionBack) {
                progressDialog.show();
            }
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tasks' onPreExecute checks depend on this record. The reload picks up progress made
        // in the activities launched from here.
        CiDaoApplication.setCurrentActivity(this);
        // adapter was set in initViews, so it exists by the first resume.
        adapter.reload();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onEvent(UiStateHolders.BacktrackHintClickEvent eventMsg) {
        // offset is stored before the task starts because ReloadQuestTask reads it in the
        // background.
        offset = eventMsg.count;
        loadDataAsync(0);
    }


    /**
     * Requires FileHelper.checkPermission to pass, as the question loaders do. The argument goes
     * to execute, but ReloadQuestTask works from the quest and offset fields instead.
     */
    private void loadDataAsync(int listIdx) {
        if (!FileHelper.checkPermission(this)) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, this);
            return;
        }
        new ReloadQuestTask().execute(listIdx);
    }

    public void onEvent(UiStateHolders.ExamRewardDoneEvent eventMsg) {

        // A fresh adapter is built and installed rather than the current one being reloaded.
        adapter = new MissionBacktrackAdapter(this, recyclerView, quest, bottomImageRes);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Non-cancelable. Retry starts a new UploadFilesTask with the given files and the same page
     * data, and cancel simply closes the dialog.
     */
    public void showRetryDialog(final List<String> files, final int pageId, final String pageType, final int groupIdx, final int stepIndex, final String toolbarTitle, final String submitRequire) {
        new MaterialDialog.Builder(this)
                .content("考试资料有部分未传送成功，请重试")
                .positiveText("重试")
                .negativeText("取消")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        UploadFilesTask uploadFilesTask = new UploadFilesTask();
                        uploadFilesTask.files = files;
                        uploadFilesTask.pageId = pageId;
                        uploadFilesTask.pageType = pageType;
                        uploadFilesTask.toolbarTitle = toolbarTitle;
                        uploadFilesTask.submitRequire = submitRequire;
                        uploadFilesTask.unusedInt = groupIdx;
                        uploadFilesTask.stepItemIdx = stepIndex;
                        uploadFilesTask.execute();
                    }
                }).show();
    }

    /**
     * Downloads each listed file to its vcache path in order while a progress dialog counts
     * completed files. Success opens the exam notice dialog. Error code 85 offers a retry for the
     * files still missing, and any other error shows a message on the current activity.
     */
    public class UploadFilesTask extends AsyncTask<String, Integer, Boolean> {
        private QuestReceiveDialog receiveDialog;
        public List<String> files;
        private int unusedInt;
        private int stepItemIdx = -1;
        public int pageId;
        public String pageType;
        public String toolbarTitle;
        public String submitRequire;

        public UploadFilesTask() {
            receiveDialog = new QuestReceiveDialog(ActivityMissionBack.this);
            receiveDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            for(int i = 0; i < files.size();++i) {
                final String f = files.get(i);
                String savePath = AppUtils.getVcachePath(f);
                boolean success = false;
                // Each file gets up to three attempts. Example: with 5 files where the third fails
                // all three times, progress stops at 2, the task returns false and files 4 and 5
                // are not tried.
                int repeat = 3;
                while(!success && repeat > 0) {
                    success = Downloader.downloadVerified(f, savePath);
                    // A 404 error code after an attempt deletes whatever is at the save path and
                    // fails the whole task at once, with no further attempts.
                    if(ErrorState.getErrorCode() == 404) {
                        File tmp = new File(savePath);
                        AppUtils.deleteFileIfExists(tmp);
                        return false;
                    }
                    --repeat;
                }
                if(success) {
                    // Progress is published as files done and total; onProgressUpdate uses only
                    // the first value, against the maximum set in onPreExecute.
                    publishProgress(i + 1, files.size());
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            receiveDialog.dismiss();
            if (result) {
                showExamNoticeDialog(pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequire);
            } else {
                String errMsg = ErrorState.getErrorMessage();
                int errCode = ErrorState.getErrorCode();

                if (errCode == 85) {
                    // The retry list is recomputed from the full list, so files that did download
                    // are skipped next time.
                    List<String> filesToRetryDownload = AppUtils.filterMissingFiles(files);
                    showRetryDialog(filesToRetryDownload, pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequire);
                } else {
                    // The message is shown on the current activity, which may no longer be this
                    // one.
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errCode, errMsg), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            receiveDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If this activity is not current, neither the maximum nor the dialog is set.
            if (receiveDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMissionBack) {
                receiveDialog.setMaxProgress(files.size());
                receiveDialog.show();
            }
        }
    }

    /**
     * Creates a random answer auth key and submits the exam with the page id and time limit. On
     * success the question page opens with that key; error code 2 gets one retry using the same
     * key.
     */
    public class SubmitExamTask extends AsyncTask<String, String, Boolean> {
        public int timeLimitSeconds;

        private int unusedInt;
        private int stepItemIdx = -1;
        public int pageId;
        public String pageType;
        public String toolbarTitle;
        public String submitRequirement;

        private ProgressDialog progressDialog;
        private String answerAuthKey;

        public SubmitExamTask() {
            progressDialog = new ProgressDialog(ActivityMissionBack.this);
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // A new key is made for each execution, and the same key goes to the server and to the
            // question page.
            answerAuthKey = UUID.randomUUID().toString();
            boolean isSuccess = SyncManagerHolder.getInstance().submitExam(pageId, answerAuthKey, timeLimitSeconds);
            if (!isSuccess) {
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 2) {
                    isSuccess = SyncManagerHolder.getInstance().submitExam(pageId, answerAuthKey, timeLimitSeconds);
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                Intent intent = buildQuestionPageIntent(pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequirement);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY", answerAuthKey);
                startActivity(intent);
            } else {
                String errMsg = ErrorState.getErrorMessage();
                int errCode = ErrorState.getErrorCode();
                // Error 119 is handled like an exam already submitted: the saved answers are
                // cleared, the session is marked submitted and the page opens without an auth key.
                if (errCode == 119) {
                    UserPrefs.saveAnswers("", pageId);
                    QuizSession.getInstance().setAnswerStat("submitted");
                    startQuestionPage(pageId, pageType, unusedInt, stepItemIdx, toolbarTitle, submitRequirement);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errCode, errMsg), false, ActivityMissionBack.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMissionBack) {
                progressDialog.show();
            }
        }
    }

    /**
     * Intent for ActivityQuestionPageV2 with page id, type, step index, title and submit
     * requirement. The quest index is always the listPosition field, and the flag that ignores the
     * quest-done event is set.
     */
    private Intent buildQuestionPageIntent(int pageId, String pageType, int unusedInt, int stepItemIdx, String toolbarTitle, String submitRequirement) {
        Intent intent = new Intent(this, ActivityQuestionPageV2.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", pageId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", pageType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", listPosition);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", toolbarTitle);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", submitRequirement);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", true);
        return intent;
    }

    /**
     * Asks SyncManagerHolder to reload the quest with its day count minus offset and with offset
     * itself; 10 days with offset 3 sends 7 and 3. Success reloads the current adapter, and
     * failure shows the communication error.
     */
    public class ReloadQuestTask extends ServerWaitTask {
        @Override
        protected Boolean doInBackground(Integer... strings) {
            boolean isSuccess = SyncManagerHolder.getInstance().reloadQuest(quest.getPlanId(), quest.getDayCount() - offset, quest, offset);
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Calling super first closes the progress dialog before either outcome is handled.
            super.onPostExecute(result);

            if (result) {
                refreshAdapter(questIndex);
            } else {
                String errMsg = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errMsg), false, ActivityMissionBack.this);
            }
        }
    }

    private void refreshAdapter(int questId) {

        // Reloads the existing adapter in place, unlike the reward and class-join handlers, which
        // build a new one.
        adapter.reload();
    }

    public void onEvent(UiStateHolders.ClassJoinedEvent eventMsg) {

        // Rebuilt the same way as after an exam reward, with the current quest and bottom image.
        adapter = new MissionBacktrackAdapter(this, recyclerView, quest, bottomImageRes);
        recyclerView.setAdapter(adapter);
    }
}
