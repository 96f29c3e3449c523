/*
 * Shows one scene of the current book as a horizontally paged list of lessons and starts the
 * learning screens for them: word play, video learning, recite, graded or custom challenges and
 * dialog practice in a talk room. onCreate reads the scene index, opens the pager on the first
 * page still to learn and registers the activity on the default EventBus, so page views and other
 * screens can drive it through posted events such as RowIndex, SlotIndex, ItemIndex and the
 * UiStateHolders events. The word-based starters narrow the shared NoteBook from NoteBookManager
 * to the chosen lesson rows before opening the next activity, and recite and challenges are opened
 * for request code 2. When such a child returns data, onActivityResult posts LessonFinishedEvent,
 * whose handler repaints stars and lock state by view tag, saves the notebook and posts
 * ScheduleUpdatedEvent. A ResumeRefreshEvent sets a flag that lets the next onResume fake-drag the
 * pager one page forward once the current lesson has three stars.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.data.FileHelper;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.VideoSection;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.DpiCalculator;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.ItemIndex;
import com.bradedex.xz_cidao.ui.event.RowIndex;
import com.bradedex.xz_cidao.ui.event.SlotIndex;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Event handlers are the public methods named onEvent, the naming convention the de.greenrobot
 * EventBus uses to find subscribers by reflection; the instance is registered near the end of
 * onCreate and unregistered in onDestroy, so events posted before registration or after
 * destruction do not reach it.
 */
public class ActivityStage extends AppCompatActivity {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate when the activity is
     * recreated, so a restored instance skips the intent and its scene range check.
     */
    protected static final String startLocationKey = "START_LOCATION";
    protected static final String sceneIdxKey = "SCENE_IDX";

    /**
     * Adapter for the lesson pages of scene mStageIdx; notifyDataSetChanged is called on it after
     * a lesson finishes.
     */
    private StagePagerAdapter mStagePagerAdapter;
    /**
     * The code treats page i as the lesson at position i of session.getLessonNumbers(mStageIdx);
     * on a special book the page index can reach the lesson count, one past the last lesson, where
     * the dialog practice views are looked up.
     */
    private ViewPager mStagePager;

    /**
     * Scene icon; its on-screen centre is the end point used by computeTransitionDuration.
     */
    private ImageView mStageImageView;

    private TextView mTitleTextView;
    /**
     * Button under the pager, labelled for video learning or for the word list depending on
     * mLessonMode and opening startVideoLearn when tapped; on a first visit that starts at page 0
     * it stays hidden until a child activity returns data.
     */
    private TextView mLessonTextView;

    private ViewGroup mMainLayout;
    private Button mReturnBtn;

    /**
     * Scene index within the session; it is checked against getLessonCount only when it comes from
     * the intent.
     */
    private int mStageIdx;
    /**
     * 0 when the scene has a video section with items, so startVideoLearn opens
     * ActivityVideoLearn; 1 otherwise and for the kana book, so it plays the scene's words
     * instead.
     */
    private int mLessonMode;
    private TextView mHintTextView;

    /**
     * Screen point handed over by the launching screen, kept across recreation, and the start
     * point for computeTransitionDuration.
     */
    private int[] mStartLocation;

    /**
     * Color resource id, not a color value: it is resolved with getResources().getColor for the
     * background and status bar and passed unresolved as VAL_COLOR to child activities.
     */
    private int mColor = 0;
    // Set by ResumeRefreshEvent; on resume the pager may then move on to the next lesson.
    private boolean mIsNeedToRefreshFromDB = false;
	
    /**
     * Positions last confirmed in the question-type dialog; null until the dialog first opens. It
     * lives only as long as this instance and is not saved in the Bundle.
     */
    private Integer[] selected_question_types = null;
    /**
     * Recomputed in onCreate from the book's base name; when true, showStageOptions,
     * startStageChallenge and startStageLesson skip their dialogs and mLessonMode is forced to 1.
     */
    boolean mIsKanaBook = true;

    /**
     * Book name to dialog data path handed to the talk room by startTalkRoom; a book name missing
     * here gives a null path extra.
     */
    private static final Map<String, String> 
	talkRoomDataPaths = new HashMap<String, String>();
    static {
	talkRoomDataPaths.put("新版标准日本语初级上","v1_brcj1_dialog_data");
	talkRoomDataPaths.put("新版标准日本语初级下","v1_brcj2_dialog_data");
	talkRoomDataPaths.put("新版标准日本语中级上","v1_brzj1_dialog_data");
	talkRoomDataPaths.put("新版标准日本语中级下","v1_brzj2_dialog_data");
	talkRoomDataPaths.put("大家日本语1","v1_dajia1_dialog_data");
	talkRoomDataPaths.put("大家日本语2","v1_dajia2_dialog_data");
	talkRoomDataPaths.put("综合日语1","v1_zhry1_dialog_data");
	talkRoomDataPaths.put("综合日语2","v1_zhry2_dialog_data");
	talkRoomDataPaths.put("综合日语3","v1_zhry3_dialog_data");
	talkRoomDataPaths.put("综合日语4","v1_zhry4_dialog_data");
	talkRoomDataPaths.put("大家的日语第二版1","v1_v2dj1_dialog_data");
	talkRoomDataPaths.put("大家的日语第二版2","v1_v2dj2_dialog_data");
    }

    /**
     * Keys are the book name, a dash and a zero-based lesson index, exactly as startPractice
     * formats them. A value is one talk group tag or two joined by '/', and two make startPractice
     * show a material picker. showExerciseMaterialDialog reads the last underscore part of a tag
     * as a number, so tags must keep that numeric ending.
     */
    private static final Map<String, String> 
	talkGroupTags = new HashMap<String, String>();
    static {
	talkGroupTags.put("新版标准日本语初级上-0","QB05_dialog_talk_group_v1_01");
	talkGroupTags.put("新版标准日本语初级上-1","QB05_dialog_talk_group_v1_02");
	talkGroupTags.put("新版标准日本语初级上-2","QB05_dialog_talk_group_v1_03");
	talkGroupTags.put("新版标准日本语初级上-3","QB05_dialog_talk_group_v1_04");
	talkGroupTags.put("新版标准日本语初级上-4","QB05_dialog_talk_group_v1_05");
	talkGroupTags.put("新版标准日本语初级上-5","QB05_dialog_talk_group_v1_06");
	talkGroupTags.put("新版标准日本语初级上-6","QB05_dialog_talk_group_v1_07");
	talkGroupTags.put("新版标准日本语初级上-7","QB05_dialog_talk_group_v1_08");
	talkGroupTags.put("新版标准日本语初级上-8","QB05_dialog_talk_group_v1_09");
	talkGroupTags.put("新版标准日本语初级上-9","QB05_dialog_talk_group_v1_10");
	talkGroupTags.put("新版标准日本语初级上-10","QB05_dialog_talk_group_v1_11");
	talkGroupTags.put("新版标准日本语初级上-11","QB05_dialog_talk_group_v1_12");
	talkGroupTags.put("新版标准日本语初级上-12","QB05_dialog_talk_group_v1_13");
	talkGroupTags.put("新版标准日本语初级上-13","QB05_dialog_talk_group_v1_14");
	talkGroupTags.put("新版标准日本语初级上-14","QB05_dialog_talk_group_v1_15");
	talkGroupTags.put("新版标准日本语初级上-15","QB05_dialog_talk_group_v1_16");
	talkGroupTags.put("新版标准日本语初级上-16","QB05_dialog_talk_group_v1_17");
	talkGroupTags.put("新版标准日本语初级上-17","QB05_dialog_talk_group_v1_18");
	talkGroupTags.put("新版标准日本语初级上-18","QB05_dialog_talk_group_v1_19");
	talkGroupTags.put("新版标准日本语初级上-19","QB05_dialog_talk_group_v1_20");
	talkGroupTags.put("新版标准日本语初级上-20","QB05_dialog_talk_group_v1_21");
	talkGroupTags.put("新版标准日本语初级上-21","QB05_dialog_talk_group_v1_22");
	talkGroupTags.put("新版标准日本语初级上-22","QB05_dialog_talk_group_v1_23");
	talkGroupTags.put("新版标准日本语初级上-23","QB05_dialog_talk_group_v1_24");
	talkGroupTags.put("新版标准日本语初级下-0","QB06_dialog_talk_group_v1_01");
	talkGroupTags.put("新版标准日本语初级下-1","QB06_dialog_talk_group_v1_02");
	talkGroupTags.put("新版标准日本语初级下-2","QB06_dialog_talk_group_v1_03");
	talkGroupTags.put("新版标准日本语初级下-3","QB06_dialog_talk_group_v1_04");
	talkGroupTags.put("新版标准日本语初级下-4","QB06_dialog_talk_group_v1_05");
	talkGroupTags.put("新版标准日本语初级下-5","QB06_dialog_talk_group_v1_06");
	talkGroupTags.put("新版标准日本语初级下-6","QB06_dialog_talk_group_v1_07");
	talkGroupTags.put("新版标准日本语初级下-7","QB06_dialog_talk_group_v1_08");
	talkGroupTags.put("新版标准日本语初级下-8","QB06_dialog_talk_group_v1_09");
	talkGroupTags.put("新版标准日本语初级下-9","QB06_dialog_talk_group_v1_10");
	talkGroupTags.put("新版标准日本语初级下-10","QB06_dialog_talk_group_v1_11");
	talkGroupTags.put("新版标准日本语初级下-11","QB06_dialog_talk_group_v1_12");
	talkGroupTags.put("新版标准日本语初级下-12","QB06_dialog_talk_group_v1_13");
	talkGroupTags.put("新版标准日本语初级下-13","QB06_dialog_talk_group_v1_14");
	talkGroupTags.put("新版标准日本语初级下-14","QB06_dialog_talk_group_v1_15");
	talkGroupTags.put("新版标准日本语初级下-15","QB06_dialog_talk_group_v1_16");
	talkGroupTags.put("新版标准日本语初级下-16","QB06_dialog_talk_group_v1_17");
	talkGroupTags.put("新版标准日本语初级下-17","QB06_dialog_talk_group_v1_18");
	talkGroupTags.put("新版标准日本语初级下-18","QB06_dialog_talk_group_v1_19");
	talkGroupTags.put("新版标准日本语初级下-19","QB06_dialog_talk_group_v1_20");
	talkGroupTags.put("新版标准日本语初级下-20","QB06_dialog_talk_group_v1_21");
	talkGroupTags.put("新版标准日本语初级下-21","QB06_dialog_talk_group_v1_22");
	talkGroupTags.put("新版标准日本语初级下-22","QB06_dialog_talk_group_v1_23");
	talkGroupTags.put("新版标准日本语初级下-23","QB06_dialog_talk_group_v1_24");
	talkGroupTags.put("新版标准日本语中级上-0","QB03_dialog_talk_group_v1_01");
	talkGroupTags.put("新版标准日本语中级上-1","QB03_dialog_talk_group_v1_02");
	talkGroupTags.put("新版标准日本语中级上-2","QB03_dialog_talk_group_v1_03");
	talkGroupTags.put("新版标准日本语中级上-3","QB03_dialog_talk_group_v1_04");
	talkGroupTags.put("新版标准日本语中级上-4","QB03_dialog_talk_group_v1_05");
	talkGroupTags.put("新版标准日本语中级上-5","QB03_dialog_talk_group_v1_06");
	talkGroupTags.put("新版标准日本语中级上-6","QB03_dialog_talk_group_v1_07");
	talkGroupTags.put("新版标准日本语中级上-7","QB03_dialog_talk_group_v1_08");
	talkGroupTags.put("新版标准日本语中级上-8","QB03_dialog_talk_group_v1_09");
	talkGroupTags.put("新版标准日本语中级上-9","QB03_dialog_talk_group_v1_10");
	talkGroupTags.put("新版标准日本语中级上-10","QB03_dialog_talk_group_v1_11");
	talkGroupTags.put("新版标准日本语中级上-11","QB03_dialog_talk_group_v1_12");
	talkGroupTags.put("新版标准日本语中级上-12","QB03_dialog_talk_group_v1_13");
	talkGroupTags.put("新版标准日本语中级上-13","QB03_dialog_talk_group_v1_14");
	talkGroupTags.put("新版标准日本语中级上-14","QB03_dialog_talk_group_v1_15");
	talkGroupTags.put("新版标准日本语中级上-15","QB03_dialog_talk_group_v1_16");
	talkGroupTags.put("新版标准日本语中级下-0","QB04_dialog_talk_group_v1_01");
	talkGroupTags.put("新版标准日本语中级下-1","QB04_dialog_talk_group_v1_02");
	talkGroupTags.put("新版标准日本语中级下-2","QB04_dialog_talk_group_v1_03");
	talkGroupTags.put("新版标准日本语中级下-3","QB04_dialog_talk_group_v1_04");
	talkGroupTags.put("新版标准日本语中级下-4","QB04_dialog_talk_group_v1_05");
	talkGroupTags.put("新版标准日本语中级下-5","QB04_dialog_talk_group_v1_06");
	talkGroupTags.put("新版标准日本语中级下-6","QB04_dialog_talk_group_v1_07");
	talkGroupTags.put("新版标准日本语中级下-7","QB04_dialog_talk_group_v1_08");
	talkGroupTags.put("新版标准日本语中级下-8","QB04_dialog_talk_group_v1_09");
	talkGroupTags.put("新版标准日本语中级下-9","QB04_dialog_talk_group_v1_10");
	talkGroupTags.put("新版标准日本语中级下-10","QB04_dialog_talk_group_v1_11");
	talkGroupTags.put("新版标准日本语中级下-11","QB04_dialog_talk_group_v1_12");
	talkGroupTags.put("新版标准日本语中级下-12","QB04_dialog_talk_group_v1_13");
	talkGroupTags.put("新版标准日本语中级下-13","QB04_dialog_talk_group_v1_14");
	talkGroupTags.put("新版标准日本语中级下-14","QB04_dialog_talk_group_v1_15");
	talkGroupTags.put("新版标准日本语中级下-15","QB04_dialog_talk_group_v1_16");
	talkGroupTags.put("大家日本语1-0","QB01_dialog_talk_group_v1_01");
	talkGroupTags.put("大家日本语1-1","QB01_dialog_talk_group_v1_02");
	talkGroupTags.put("大家日本语1-2","QB01_dialog_talk_group_v1_03");
	talkGroupTags.put("大家日本语1-3","QB01_dialog_talk_group_v1_04");
	talkGroupTags.put("大家日本语1-4","QB01_dialog_talk_group_v1_05");
	talkGroupTags.put("大家日本语1-5","QB01_dialog_talk_group_v1_06");
	talkGroupTags.put("大家日本语1-6","QB01_dialog_talk_group_v1_07");
	talkGroupTags.put("大家日本语1-7","QB01_dialog_talk_group_v1_08");
	talkGroupTags.put("大家日本语1-8","QB01_dialog_talk_group_v1_09");
	talkGroupTags.put("大家日本语1-9","QB01_dialog_talk_group_v1_10");
	talkGroupTags.put("大家日本语1-10","QB01_dialog_talk_group_v1_11");
	talkGroupTags.put("大家日本语1-11","QB01_dialog_talk_group_v1_12");
	talkGroupTags.put("大家日本语1-12","QB01_dialog_talk_group_v1_13");
	talkGroupTags.put("大家日本语1-13","QB01_dialog_talk_group_v1_14");
	talkGroupTags.put("大家日本语1-14","QB01_dialog_talk_group_v1_15");
	talkGroupTags.put("大家日本语1-15","QB01_dialog_talk_group_v1_16");
	talkGroupTags.put("大家日本语1-16","QB01_dialog_talk_group_v1_17");
	talkGroupTags.put("大家日本语1-17","QB01_dialog_talk_group_v1_18");
	talkGroupTags.put("大家日本语1-18","QB01_dialog_talk_group_v1_19");
	talkGroupTags.put("大家日本语1-19","QB01_dialog_talk_group_v1_20");
	talkGroupTags.put("大家日本语1-20","QB01_dialog_talk_group_v1_21");
	talkGroupTags.put("大家日本语1-21","QB01_dialog_talk_group_v1_22");
	talkGroupTags.put("大家日本语1-22","QB01_dialog_talk_group_v1_23");
	talkGroupTags.put("大家日本语1-23","QB01_dialog_talk_group_v1_24");
	talkGroupTags.put("大家日本语1-24","QB01_dialog_talk_group_v1_25");
	talkGroupTags.put("大家日本语2-0","QB02_dialog_talk_group_v1_01");
	talkGroupTags.put("大家日本语2-1","QB02_dialog_talk_group_v1_02");
	talkGroupTags.put("大家日本语2-2","QB02_dialog_talk_group_v1_03");
	talkGroupTags.put("大家日本语2-3","QB02_dialog_talk_group_v1_04");
	talkGroupTags.put("大家日本语2-4","QB02_dialog_talk_group_v1_05");
	talkGroupTags.put("大家日本语2-5","QB02_dialog_talk_group_v1_06");
	talkGroupTags.put("大家日本语2-6","QB02_dialog_talk_group_v1_07");
	talkGroupTags.put("大家日本语2-7","QB02_dialog_talk_group_v1_08");
	talkGroupTags.put("大家日本语2-8","QB02_dialog_talk_group_v1_09");
	talkGroupTags.put("大家日本语2-9","QB02_dialog_talk_group_v1_10");
	talkGroupTags.put("大家日本语2-10","QB02_dialog_talk_group_v1_11");
	talkGroupTags.put("大家日本语2-11","QB02_dialog_talk_group_v1_12");
	talkGroupTags.put("大家日本语2-12","QB02_dialog_talk_group_v1_13");
	talkGroupTags.put("大家日本语2-13","QB02_dialog_talk_group_v1_14");
	talkGroupTags.put("大家日本语2-14","QB02_dialog_talk_group_v1_15");
	talkGroupTags.put("大家日本语2-15","QB02_dialog_talk_group_v1_16");
	talkGroupTags.put("大家日本语2-16","QB02_dialog_talk_group_v1_17");
	talkGroupTags.put("大家日本语2-17","QB02_dialog_talk_group_v1_18");
	talkGroupTags.put("大家日本语2-18","QB02_dialog_talk_group_v1_19");
	talkGroupTags.put("大家日本语2-19","QB02_dialog_talk_group_v1_20");
	talkGroupTags.put("大家日本语2-20","QB02_dialog_talk_group_v1_21");
	talkGroupTags.put("大家日本语2-21","QB02_dialog_talk_group_v1_22");
	talkGroupTags.put("大家日本语2-22","QB02_dialog_talk_group_v1_23");
	talkGroupTags.put("大家日本语2-23","QB02_dialog_talk_group_v1_24");
	talkGroupTags.put("大家日本语2-24","QB02_dialog_talk_group_v1_25");
	talkGroupTags.put("综合日语1-0","QB20_dialog_talk_group_v1_01/QB20_dialog_talk_group_v1_02");
	// Two-tag entry: picking the first material parses 03 and passes lesson index 2 to
	// startTalkRoom, the second parses 04 and passes 3, rather than this key's index 1.
	talkGroupTags.put("综合日语1-1","QB20_dialog_talk_group_v1_03/QB20_dialog_talk_group_v1_04");
	talkGroupTags.put("综合日语1-2","QB20_dialog_talk_group_v1_05/QB20_dialog_talk_group_v1_06");
	talkGroupTags.put("综合日语1-3","QB20_dialog_talk_group_v1_07/QB20_dialog_talk_group_v1_08");
	talkGroupTags.put("综合日语1-4","QB20_dialog_talk_group_v1_09/QB20_dialog_talk_group_v1_10");
	talkGroupTags.put("综合日语1-5","QB20_dialog_talk_group_v1_11/QB20_dialog_talk_group_v1_12");
	talkGroupTags.put("综合日语1-6","QB20_dialog_talk_group_v1_13/QB20_dialog_talk_group_v1_14");
	talkGroupTags.put("综合日语1-7","QB20_dialog_talk_group_v1_15/QB20_dialog_talk_group_v1_16");
	talkGroupTags.put("综合日语1-8","QB20_dialog_talk_group_v1_17/QB20_dialog_talk_group_v1_18");
	talkGroupTags.put("综合日语1-9","QB20_dialog_talk_group_v1_19/QB20_dialog_talk_group_v1_20");
	talkGroupTags.put("综合日语1-10","QB20_dialog_talk_group_v1_21/QB20_dialog_talk_group_v1_22");
	talkGroupTags.put("综合日语2-0","QB21_dialog_talk_group_v1_01/QB21_dialog_talk_group_v1_02");
	talkGroupTags.put("综合日语2-1","QB21_dialog_talk_group_v1_03/QB21_dialog_talk_group_v1_04");
	talkGroupTags.put("综合日语2-2","QB21_dialog_talk_group_v1_05/QB21_dialog_talk_group_v1_06");
	talkGroupTags.put("综合日语2-3","QB21_dialog_talk_group_v1_07/QB21_dialog_talk_group_v1_08");
	talkGroupTags.put("综合日语2-4","QB21_dialog_talk_group_v1_09/QB21_dialog_talk_group_v1_10");
	talkGroupTags.put("综合日语2-5","QB21_dialog_talk_group_v1_11/QB21_dialog_talk_group_v1_12");
	talkGroupTags.put("综合日语2-6","QB21_dialog_talk_group_v1_13/QB21_dialog_talk_group_v1_14");
	talkGroupTags.put("综合日语2-7","QB21_dialog_talk_group_v1_15/QB21_dialog_talk_group_v1_16");
	talkGroupTags.put("综合日语2-8","QB21_dialog_talk_group_v1_17/QB21_dialog_talk_group_v1_18");
	talkGroupTags.put("综合日语2-9","QB21_dialog_talk_group_v1_19/QB21_dialog_talk_group_v1_20");
	talkGroupTags.put("综合日语2-10","QB21_dialog_talk_group_v1_21/QB21_dialog_talk_group_v1_22");
	talkGroupTags.put("综合日语2-11","QB21_dialog_talk_group_v1_23/QB21_dialog_talk_group_v1_24");
	talkGroupTags.put("综合日语2-12","QB21_dialog_talk_group_v1_25/QB21_dialog_talk_group_v1_26");
	talkGroupTags.put("综合日语2-13","QB21_dialog_talk_group_v1_27/QB21_dialog_talk_group_v1_28");
	talkGroupTags.put("综合日语2-14","QB21_dialog_talk_group_v1_29/QB21_dialog_talk_group_v1_30");	
	talkGroupTags.put("综合日语3-0","QB22_dialog_talk_group_v1_01");
	talkGroupTags.put("综合日语3-1","QB22_dialog_talk_group_v1_02");
	talkGroupTags.put("综合日语3-2","QB22_dialog_talk_group_v1_03");
	talkGroupTags.put("综合日语3-3","QB22_dialog_talk_group_v1_04");
	talkGroupTags.put("综合日语3-4","QB22_dialog_talk_group_v1_05");
	talkGroupTags.put("综合日语3-5","QB22_dialog_talk_group_v1_06");
	talkGroupTags.put("综合日语3-6","QB22_dialog_talk_group_v1_07");
	talkGroupTags.put("综合日语3-7","QB22_dialog_talk_group_v1_08");
	talkGroupTags.put("综合日语3-8","QB22_dialog_talk_group_v1_09");
	talkGroupTags.put("综合日语3-9","QB22_dialog_talk_group_v1_10");
	talkGroupTags.put("综合日语4-0","QB23_dialog_talk_group_v1_01");
	talkGroupTags.put("综合日语4-1","QB23_dialog_talk_group_v1_02");
	talkGroupTags.put("综合日语4-2","QB23_dialog_talk_group_v1_03");
	talkGroupTags.put("综合日语4-3","QB23_dialog_talk_group_v1_04");
	talkGroupTags.put("综合日语4-4","QB23_dialog_talk_group_v1_05");
	talkGroupTags.put("综合日语4-5","QB23_dialog_talk_group_v1_06");
	talkGroupTags.put("综合日语4-6","QB23_dialog_talk_group_v1_07");
	talkGroupTags.put("综合日语4-7","QB23_dialog_talk_group_v1_08");
	talkGroupTags.put("综合日语4-8","QB23_dialog_talk_group_v1_09");
	talkGroupTags.put("综合日语4-9","QB23_dialog_talk_group_v1_10");
	talkGroupTags.put("大家的日语第二版1-0","QB28_dialog_talk_group_v1_01");
	talkGroupTags.put("大家的日语第二版1-1","QB28_dialog_talk_group_v1_02");
	talkGroupTags.put("大家的日语第二版1-2","QB28_dialog_talk_group_v1_03");
	talkGroupTags.put("大家的日语第二版1-3","QB28_dialog_talk_group_v1_04");
	talkGroupTags.put("大家的日语第二版1-4","QB28_dialog_talk_group_v1_05");
	talkGroupTags.put("大家的日语第二版1-5","QB28_dialog_talk_group_v1_06");
	talkGroupTags.put("大家的日语第二版1-6","QB28_dialog_talk_group_v1_07");
	talkGroupTags.put("大家的日语第二版1-7","QB28_dialog_talk_group_v1_08");
	talkGroupTags.put("大家的日语第二版1-8","QB28_dialog_talk_group_v1_09");
	talkGroupTags.put("大家的日语第二版1-9","QB28_dialog_talk_group_v1_10");
	talkGroupTags.put("大家的日语第二版1-10","QB28_dialog_talk_group_v1_11");
	talkGroupTags.put("大家的日语第二版1-11","QB28_dialog_talk_group_v1_12");
	talkGroupTags.put("大家的日语第二版1-12","QB28_dialog_talk_group_v1_13");
	talkGroupTags.put("大家的日语第二版1-13","QB28_dialog_talk_group_v1_14");
	talkGroupTags.put("大家的日语第二版1-14","QB28_dialog_talk_group_v1_15");
	talkGroupTags.put("大家的日语第二版1-15","QB28_dialog_talk_group_v1_16");
	talkGroupTags.put("大家的日语第二版1-16","QB28_dialog_talk_group_v1_17");
	talkGroupTags.put("大家的日语第二版1-17","QB28_dialog_talk_group_v1_18");
	talkGroupTags.put("大家的日语第二版1-18","QB28_dialog_talk_group_v1_19");
	talkGroupTags.put("大家的日语第二版1-19","QB28_dialog_talk_group_v1_20");
	talkGroupTags.put("大家的日语第二版1-20","QB28_dialog_talk_group_v1_21");
	talkGroupTags.put("大家的日语第二版1-21","QB28_dialog_talk_group_v1_22");
	talkGroupTags.put("大家的日语第二版1-22","QB28_dialog_talk_group_v1_23");
	talkGroupTags.put("大家的日语第二版1-23","QB28_dialog_talk_group_v1_24");
	talkGroupTags.put("大家的日语第二版1-24","QB28_dialog_talk_group_v1_25");
	talkGroupTags.put("大家的日语第二版2-0","QB29_dialog_talk_group_v1_01");
	talkGroupTags.put("大家的日语第二版2-1","QB29_dialog_talk_group_v1_02");
	talkGroupTags.put("大家的日语第二版2-2","QB29_dialog_talk_group_v1_03");
	talkGroupTags.put("大家的日语第二版2-3","QB29_dialog_talk_group_v1_04");
	talkGroupTags.put("大家的日语第二版2-4","QB29_dialog_talk_group_v1_05");
	talkGroupTags.put("大家的日语第二版2-5","QB29_dialog_talk_group_v1_06");
	talkGroupTags.put("大家的日语第二版2-6","QB29_dialog_talk_group_v1_07");
	talkGroupTags.put("大家的日语第二版2-7","QB29_dialog_talk_group_v1_08");
	talkGroupTags.put("大家的日语第二版2-8","QB29_dialog_talk_group_v1_09");
	talkGroupTags.put("大家的日语第二版2-9","QB29_dialog_talk_group_v1_10");
	talkGroupTags.put("大家的日语第二版2-10","QB29_dialog_talk_group_v1_11");
	talkGroupTags.put("大家的日语第二版2-11","QB29_dialog_talk_group_v1_12");
	talkGroupTags.put("大家的日语第二版2-12","QB29_dialog_talk_group_v1_13");
	talkGroupTags.put("大家的日语第二版2-13","QB29_dialog_talk_group_v1_14");
	talkGroupTags.put("大家的日语第二版2-14","QB29_dialog_talk_group_v1_15");
	talkGroupTags.put("大家的日语第二版2-15","QB29_dialog_talk_group_v1_16");
	talkGroupTags.put("大家的日语第二版2-16","QB29_dialog_talk_group_v1_17");
	talkGroupTags.put("大家的日语第二版2-17","QB29_dialog_talk_group_v1_18");
	talkGroupTags.put("大家的日语第二版2-18","QB29_dialog_talk_group_v1_19");
	talkGroupTags.put("大家的日语第二版2-19","QB29_dialog_talk_group_v1_20");
	talkGroupTags.put("大家的日语第二版2-20","QB29_dialog_talk_group_v1_21");
	talkGroupTags.put("大家的日语第二版2-21","QB29_dialog_talk_group_v1_22");
	talkGroupTags.put("大家的日语第二版2-22","QB29_dialog_talk_group_v1_23");
	talkGroupTags.put("大家的日语第二版2-23","QB29_dialog_talk_group_v1_24");
	talkGroupTags.put("大家的日语第二版2-24","QB29_dialog_talk_group_v1_25");
    }

    /**
     * In video mode the scene's words are selected into the notebook, then ActivityVideoLearn
     * opens on the first item of the scene's video group with words displayed; a group index
     * outside 0 to getVideoGoodCount() - 1 only shows a toast. In word mode it plays every word of
     * the scene instead.
     */
    private void startVideoLearn() {
	if (mLessonMode == 0) {
	    int goodGroupIndex = BookInfoHolder.getInstance().getGoodIndexOfScene(mStageIdx);
	    if (goodGroupIndex >= 0 && goodGroupIndex < BookInfoHolder.getInstance().getVideoGoodCount()) {
		selectSceneWords(mStageIdx);
		int bookIndex = AppUtils.getBookIndex(FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()));
		AppUtils.debugLog(String.format("S C VL %d %d",
						     goodGroupIndex, bookIndex));
		Intent intent = new Intent(this, ActivityVideoLearn.class);
		intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", goodGroupIndex);
		intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
		intent.putExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", true);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an ActivityVideoLearn already in the task and clears what
		// is above it instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	    } else {
		AppUtils.showLongToast("Invalid good_group_idx: " + goodGroupIndex);
	    }
	} else {
	    startWordsPlay(mStageIdx);
	}
    }

    /**
     * Looks up the tag entry for the session's book and the given zero-based lesson index; a
     * single tag opens the talk room with that same index, two tags first ask which material to
     * use.
     */
    private void startPractice(int lessonIdx) {
	String s = talkGroupTags.get(String.format("%s-%d", NoteBookManager.session.getBookName(), lessonIdx)); 
	String[] materials = s.split("/");
	if (materials.length > 1) {
	    showExerciseMaterialDialog(materials);
	} else {
	    startTalkRoom(materials[0], lessonIdx);
	}
    }

    // Page of the first lesson without stars; steps back one page if the previous lesson has fewer than three stars.
    private int findFirstUnlearnedIndex() {
	// Walks the lesson numbers in page order; LessonToIndex turns each lesson number into the
	// notebook row whose ScheduleTurn is read as its star count.
	ArrayList<Integer> indexList = NoteBookManager.session.getLessonNumbers(mStageIdx);
	NoteBook book = NoteBookManager.getNoteBook();
    	
	int lastScheduleTurn = 0;
	// With turns 3, 2, 0, 0 the loop stops at i = 2 and, since the previous turn 2 is below 3,
	// returns page 1; with 3, 3, 0 it returns page 2; a zero at i = 0 returns 0 because there is
	// no previous page to step back to.
	for (int i = 0; i < indexList.size(); i++) {
	    int scheduleTurn = book.ScheduleTurn(book.LessonToIndex(indexList.get(i)));
	    if (scheduleTurn == 0) {
		if (lastScheduleTurn < 3 && i > 0) {
		    return i - 1;
		} else {
		    return i;
		}
	    }
	    lastScheduleTurn = scheduleTurn;
	}

	// When no lesson has turn 0 the result is one past the last lesson on a special book and the
	// last lesson otherwise; with 4 lessons that is 4 or 3.
	if (NoteBookManager.session.isSpecialBook()) {
	    return indexList.size();
	} else {
	    return indexList.size() - 1;
	}
    }

    /**
     * Star count of a lesson number, not of a page position.
     */
    private int getScheduleTurn(int lesson) {
        NoteBook book = NoteBookManager.getNoteBook();
        return book.ScheduleTurn(book.LessonToIndex(lesson));
    }

    /**
     * Measures from the launch point to the centre of the scene icon (its top-left corner plus
     * half its measured size) and returns DpiCalculator's result, which onCreate uses as the
     * shared-element transition duration in milliseconds.
     */
    private int computeTransitionDuration() {
	int[] stageImageViewLocation = new int[2];
	mStageImageView.getLocationOnScreen(stageImageViewLocation);
	stageImageViewLocation[0] += mStageImageView.getMeasuredWidth() / 2;
	stageImageViewLocation[1] += mStageImageView.getMeasuredHeight() / 2;
	return DpiCalculator.computeDpi(ActivityStage.this,
                                        mStartLocation, stageImageViewLocation); 
    }

    /**
     * lessonIdx here is a page position used to index the lesson list; it is pending when in range
     * and its lesson has turn 0, so a position at or past the list size, such as the dialog
     * practice page, is never pending.
     */
    private boolean isLessonPending(int lessonIdx) {
	NoteBook book = NoteBookManager.getNoteBook();
	ArrayList<Integer> indexList = NoteBookManager.session.getLessonNumbers(mStageIdx);
        if (lessonIdx < indexList.size()) {
	    if (book.ScheduleTurn(book.LessonToIndex(indexList.get(lessonIdx))) == 0) {
		return true;
	    }
        }
	return false;
    }

    /**
     * beginFakeDrag fails while the user is dragging the pager, and then no scroll happens at all;
     * otherwise the drag is animated and index serves only as the fallback target if a drag step
     * throws.
     */
    private void scrollPagerTo(final int index) {
	if (!mStagePager.beginFakeDrag()) { 
	    return;
	}

	animatePagerShift(index);
    }

    /**
     * All three choices are simulated runs (isChallenge true): the first two start challenge
     * levels 2 and 3, the third opens the question-type picker in simulated mode.
     */
    private void showSimulatedLevelDialog(final int lessonIdx) {
        new MaterialDialog.Builder(ActivityStage.this)
            .title("模拟闯关")
            .items(new String[]{"简单难度闯关", "普通难度闯关", "自选题型闯关"})
            .itemsCallback(new MaterialDialog.ListCallback() {
		    @Override
		    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
			switch (i) {
			case 0:
			    startChallenge(lessonIdx, 2, true);
			    break;
			case 1:
			    startChallenge(lessonIdx, 3, true);
			    break;
			case 2:
			default:
			    showQuestionTypeDialog(lessonIdx, true);
			}

		    }
		})
            .show();
    }

    /**
     * Labels are numbered from 1 in tag order, so list position i picks materials[i].
     */
    private void showExerciseMaterialDialog(final String[] materials) {
        String[] items = new String[materials.length];
	for (int i = 1; i <= materials.length; i++) {
	    items[i-1] = "练习素材" + i;
	}
        new MaterialDialog.Builder(ActivityStage.this)
            .title("选择练习素材")
            .items(items) 
	    .itemsCallback(new MaterialDialog.ListCallback() {
	            @Override
		    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
			// The talk-room lesson index comes from the tag's last underscore part minus one, e.g.
			// a tag ending _12 gives 11, not from the pager.
			String splited[] = materials[i].split("_");
			startTalkRoom(materials[i], Integer.parseInt(splited[splited.length - 1]) - 1);
		    }
		})
            .show();
    }

    private void showSpeakingRatingRequiredDialog() {
	MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityStage.this);
        builder.title("需要S评级")
	    .content("您需要获得S评级，才能使用口语练习功能"); 
        builder.negativeText("返回").callback(new MaterialDialog.ButtonCallback() {
		@Override
		public void onNegative(MaterialDialog dialog) {
		    dialog.dismiss();
		}
            });
	builder.cancelable(false); 

        final MaterialDialog dialog = builder.build(); 
	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
		}
            });
        dialog.show();
    }

    private void animatePagerShift(final int index) {
	// Animates a drag of half the pager width toward the next page; for a 1080 px wide pager the
	// value runs from 0 to 540 over 350 ms on an accelerating curve.
	ValueAnimator valueAnimator = ValueAnimator.ofInt(0, mStagePager.getWidth() / 2);
	valueAnimator.addListener(new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		// Ending the drag on both end and cancel lets the pager settle on a page; the
		// isFakeDragging check avoids calling endFakeDrag when no fake drag is active, which
		// ViewPager rejects with an exception.
		@Override
		public void onAnimationEnd(Animator animation) {
		    if (mStagePager.isFakeDragging()) {
			mStagePager.endFakeDrag();
		    }
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		    if (mStagePager.isFakeDragging()) {
			mStagePager.endFakeDrag();
		    }
		}
	    });
	valueAnimator.setInterpolator(new AccelerateInterpolator());
	valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		// Last animated value, so each frame drags only the increment since the previous one; each
		// call creates a fresh listener, so it starts at 0.
		private int Displacement = 0;

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
		    if (mStagePager == null) {
			return;
		    }
				
		    // Frames that arrive after the fake drag has ended are ignored.
		    if (!mStagePager.isFakeDragging()) {
			return;
		    }
				
		    int value = (Integer) animation.getAnimatedValue();
		    // Example: values 0, 40, 130 give drags of 40 and then 90 pixels; the negative sign
		    // drags left, which scrolls toward the next page.
		    int diff = value - Displacement;
		    Displacement = value;

		    try {
			mStagePager.fakeDragBy(-1 * diff);
		    } catch (Exception ex) {
			// If a drag step throws, the pager instead smooth-scrolls straight to index.
			mStagePager.setCurrentItem(index, true);
		    }
		}
	    });
			
	valueAnimator.setDuration(350);
	valueAnimator.start();
    }

    /**
     * Multi-choice list of eight question types; the positive button turns the checked positions
     * into challenge method ids and starts a custom challenge with keyboard input. The dialog is
     * not cancelable, so it closes only through its two buttons.
     */
    private void showQuestionTypeDialog(final int lessonIdx, final boolean isChallenge) {
	// Default preselection is positions 2 and 3 the first time the dialog opens; after that the
	// last confirmed choice is shown again.
	if (selected_question_types == null) {
	    selected_question_types = new Integer[]{2, 3};
	}

	CharSequence[] questionTypes = new CharSequence[] {
	    "（简单）听音选单词",
	    "（简单）听音选汉字",
	    "（初记）听发音输入",
	    "（复习）看意思输入",
	    "（复习）看汉字输入",
	    "（例句）看例句选单词",
	    "（例句）听音拼接例句",
	    "（例句）看义拼接例句"
	};

	// Returning true accepts every toggle; with alwaysCallMultiChoiceCallback the library calls it
	// on each change rather than only on confirmation.
	MaterialDialog.ListCallbackMultiChoice ruleListener = new MaterialDialog.ListCallbackMultiChoice() {
		@Override
		public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
		    return true;
		}
            };

        new MaterialDialog.Builder(ActivityStage.this)
            .title("闯关题型设置")
            .items(questionTypes)
            .positiveText("开始闯关")
            .negativeText("取消")
            .itemsCallbackMultiChoice(selected_question_types, ruleListener)
            .alwaysCallMultiChoiceCallback()
            .onNegative(new MaterialDialog.SingleButtonCallback() {
		    @Override
		    public void onClick(MaterialDialog dialog, DialogAction which) {
			dialog.dismiss();
		    }
		})
            .onPositive(new MaterialDialog.SingleButtonCallback() {
		    @Override
		    public void onClick(MaterialDialog dialog, DialogAction which) {
			Integer[] control_categories = dialog.getSelectedIndices();
			// Stored before validation, so an empty choice is also remembered and preselected next
			// time, since an empty array is not null, while startComplexChallenge refuses it with
			// a toast.
			selected_question_types = control_categories;
			ArrayList<String> require_challenge_config = new ArrayList<>();
			ArrayList<Integer> method_list = new ArrayList<>();
			// Map dialog item positions to challenge method ids.
			for (int i = 0; i < control_categories.length; i++) {
			    // For example positions 0 and 1 give ids 3 and 7, the same pair startChallenge
			    // uses for level 2, and positions 2 and 3 give ids 0 and 2 as in level 3.
			    switch (control_categories[i]) {
			    case 0:
				method_list.add(3);
				break;
			    case 1:
				method_list.add(7);
				break;
			    case 2:
				method_list.add(0);
				break;
			    case 3:
				method_list.add(2);
				break;
			    case 4:
				method_list.add(8);
				break;
			    case 5:
				method_list.add(4);
				break;
			    case 6:
				method_list.add(5);
				break;
			    case 7:
				method_list.add(6);
				break;
			    default:
				break;
			    }
			}
			// Custom runs carry keyboard but no lock_succ_star entry, unlike the graded levels.
			require_challenge_config.add("keyboard");
			startComplexChallenge(lessonIdx, method_list, require_challenge_config, isChallenge);
			dialog.dismiss();
		    }
		})
            .cancelable(false)
            .show();
    }

    /**
     * Builds the method ids and requirement entries for a graded level: level 1 uses id 3 with
     * lock_succ_star1, level 2 ids 3 and 7 with lock_succ_star2, and any other level ids 0 and 2
     * with keyboard and lock_succ_star3. isChallenge is passed through unchanged.
     */
    private void startChallenge(final int lessonIdx, 
				final int level, final boolean isChallenge) {
	ArrayList<Integer> method_list = new ArrayList<>();
	ArrayList<String> require_challenge_config = new ArrayList<>();

	switch (level) {
	case 1:
	    method_list.add(3);
	    require_challenge_config.add("lock_succ_star1");
	    break;
	case 2: 
	    method_list.add(3);
	    method_list.add(7);
	    require_challenge_config.add("lock_succ_star2");
	    break;
	default:
	    method_list.add(0);
	    method_list.add(2);
	    require_challenge_config.add("keyboard");
	    require_challenge_config.add("lock_succ_star3");
	    break;
	}
	startComplexChallenge(lessonIdx, method_list, require_challenge_config, isChallenge);
	
    }

    /**
     * Selects the lesson's words in the notebook and opens ActivityComplexChallenge for request
     * code 2 with the method list and a requirement string of '|'-terminated entries; nothing
     * starts when the method list is empty or the selection holds no words.
     */
    private void startComplexChallenge(final int lessonIdx, final ArrayList<Integer> method_list,
				       final ArrayList<String> require_challenge_config, final boolean isChallenge) {
	if (method_list.size() == 0) {
	    AppUtils.showLongToast("您至少要选择一种题型");
	    return;
	}

	// Simulated runs are sent as words mode 2, real ones as 0.
	int challengeFlags = isChallenge ? 2 : 0;

	// Each entry is followed by '|'. Example: level 3 simulated gives
	// keyboard|lock_succ_star3|method_specify|always_challenge_succ| and level 1 real gives
	// lock_succ_star1|method_specify|.
	String require_config_str = "";
	for (int i = 0; i < require_challenge_config.size(); i++) {
	    require_config_str += require_challenge_config.get(i) + "|";
	}
	require_config_str += "method_specify|";
	
	if (isChallenge) {
	    require_config_str += "always_challenge_succ|";
	}
	
	// Duplicates are dropped through the set and the rest sorted ascending, e.g. 7, 3, 3 becomes
	// 3, 7.
	Set<Integer> method_list_noredundant = new HashSet<>();
	method_list_noredundant.addAll(method_list);
	ArrayList<Integer> method_list_no_redundant = new ArrayList<>();
	method_list_no_redundant.addAll(method_list_noredundant);
	Collections.sort(method_list_no_redundant);
	int[] rows = new int[]{lessonIdx};
	int stubZero = UserPrefs.getStubZero();
	NoteBook book = NoteBookManager.getNoteBook();
	// Selection runs in this order before ShowSize is read: RestartShowEnd, SelectString, then
	// ScheduleAct with the lesson row and the user's stub setting; startSingleWordPlay and
	// selectSceneWords use the same sequence.
	book.RestartShowEnd();
	book.SelectString(10, "C", false);
	book.ScheduleAct(rows, stubZero);
	// Only a non-empty selection is shuffled, marks the session dirty and opens the challenge; an
	// empty one shows a toast instead.
	if (NoteBookManager.getNoteBook().ShowSize() != 0) {
	    book.BookShuffle();
	    book.AllTmpToRockAndUpdateModifiedTime();
	    NoteBookManager.session.dirty = true;

	    Intent newIntent = new Intent(ActivityStage.this, ActivityComplexChallenge.class);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIdx);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", mStageIdx);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", mColor);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", challengeFlags);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", require_config_str);
	    newIntent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", method_list_no_redundant);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
	    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 2 routes the result to onActivityResult, which posts
            // LessonFinishedEvent; overridePendingTransition must follow the start call directly
            // to replace the window animation of this launch with a scale and fade-in.
            startActivityForResult(newIntent, 2);
	    overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
	} else {
	    AppUtils.showLongToast("无单词可用");
	}
    }
	
    /**
     * Fixed help text rendered through Html.fromHtml so its br, strong and font colour tags show
     * as line breaks, bold and coloured text.
     */
    private void showMemoryMethodDialog() {
	new MaterialDialog.Builder(ActivityStage.this)
	    .title("记忆方法")
	.content(Html.fromHtml(
		"当您从零开始学习一个单词的时候，建议先通过“单词初记”，进行简单的单词学习记忆。"+
		"<br><strong><font color='#ff5722'>“单词初记”</font></strong>的学习原理就是"+
		"<strong><font color='#ff5722'>“不断听，不断重复”</font></strong>。并不是测试您是否记住单词。" +
		"<br>"+
		"遇到一个新的单词，先回忆，问自己是否认识。不认识就点不认识，认识就点认识。这样最最日语会给你安排新的循环，直到您认识。"+
		"<br>"+
		"“认识”的二选一，只是简单的测试。觉得您真正记住的话，就去闯关吧。"+
		"<br>"+
		"<br>闯关有两个难度等级，简单难度与普通难度。推荐在设置中，直接关闭简单闯关，进行正常难度闯关，学习效率更高。"+
		"如果你选择采用罗马音键盘，还可以进一步强化您对日语语音特点的理解（长音，促音，音变等等）。"+
		"<strong><font color='#ff5722'>日语文字本质是表音文字</font></strong>，"+
		"把学习重点放在日语语音上，才是最有效率的记忆方法。" + 
		"<br>" +
		"<br>全部三星才能获得S评级，只要获得一个S评级，“自选复习”就会开启。加油吧！（有任何意见建议，欢迎通过“意见反馈”告诉我们。）"
		))
            .positiveText("知道了")
            .show();
    }

    /**
     * Opens ActivityTalkRoomDialog as talk room type 1 with the chosen talk group tag, a title
     * built from the scene's display title, the book's dialog data path from talkRoomDataPaths and
     * the lesson index; it is not started for a result, so it never leads to LessonFinishedEvent.
     */
    private void startTalkRoom(final String materialDataPath, final int lessonIdx) {
	String title = String.format("语音室：%s", NoteBookManager.session.getDisplayTitle(mStageIdx));
	String dataPath = talkRoomDataPaths.get(NoteBookManager.session.getBookName());
	Intent intent = new Intent(this, ActivityTalkRoomDialog.class);
	intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 1);
	intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", materialDataPath);
	intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
	intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", "请根据提示进行对话练习。");
	intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ", dataPath);
	intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", lessonIdx);
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(intent); 
    }

    /**
     * Recomputes the scene's level in the session; onCreate and the LessonFinishedEvent handler
     * call it after stars may have changed.
     */
    public void refreshLessonState() {
	NoteBookManager.session.updateLevel(mStageIdx);
        updateProgress(
		       NoteBookManager.session.getLevel(mStageIdx));
    }

    /**
     * Kana books go straight to recite; other books get a menu whose positions 0 to 3 open the
     * lesson's word play, recite, the simulated-level menu and the memory-method help.
     */
    public void showStageOptions(final int lessonIdx, final int starLevel) {
	if (mIsKanaBook) {
	    startRecite(lessonIdx);
            return;
	}

        new MaterialDialog.Builder(ActivityStage.this)
	    .items(new String[]{"本关单词", "单词初记", "模拟闯关", "记忆方法"})
	    .itemsCallback(new MaterialDialog.ListCallback() {
		    @Override
		    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
			switch (i) {
			case 0:
			    startSingleWordPlay(lessonIdx);
			    break;
			case 1:
			    startRecite(lessonIdx);
			    break;
			case 2:
			    showSimulatedLevelDialog(lessonIdx);
			    break;
			case 3:
			default:
			    showMemoryMethodDialog();
			}

		    }
		})
            .show();
    }

    /**
     * Below two stars with hard mode off the easy label is shown, matching startStageLesson, which
     * starts level 2 in the same case; e.g. starLevel 1 gives the easy label, while 2 or hard mode
     * gives the plain one.
     */
    public String getLevelLabel(int starLevel) {
	if (mIsKanaBook) {
            return "闯关";
	} else {
	    if (starLevel < 2 && !UserPrefs.isHardChallengeMode()) {
		return "简单闯关";
	    } else {
		return "闯关";
	    }
	}
    }

    /**
     * Kana books and the SlotIndex and ItemIndex events come here; this path selects the lesson
     * with ScheduleAct alone, without the RestartShowEnd and SelectString steps.
     */
    public void startLessonChallenge(int lessonIdx) {
	startComplexChallengeForLesson(lessonIdx);
    }

    /**
     * Levels 0, 1 and 2 show an explanation dialog for challenge levels 1, 2 and 3: the positive
     * button starts a real run and the neutral one a simulated run of the same level. Any other
     * level opens the simulated-level menu.
     */
    public void startStageChallenge(final int lessonIdx, final int level) {
	if (mIsKanaBook) {
	    startLessonChallenge(lessonIdx);
	    return;
	}

	switch (level) {
	case 0:
	    new MaterialDialog.Builder(ActivityStage.this).title("一星闯关（难度一）")
		.content("本难度下，将简单考察您对单词语音及词义的掌握。通关后可以获得一星评价。")
		.positiveText("开始闯关").neutralText("模拟训练")
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNeutral(MaterialDialog dialog) {
			    dialog.dismiss();
			    startChallenge(lessonIdx, 1, true);
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
			    dialog.dismiss();
			    startChallenge(lessonIdx, 1, false);

			}

		    }).show();
	    break;

	case 1:
	    new MaterialDialog.Builder(ActivityStage.this)
		.title("二星闯关（难度二）").content("本难度下，将集中考察您对单词词义的掌握。通关后可以获得二星评价。")
		.positiveText("开始闯关").neutralText("模拟训练")
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNeutral(MaterialDialog dialog) {
			    dialog.dismiss();
			    startChallenge(lessonIdx, 2, true);
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
			    dialog.dismiss();
			    startChallenge(lessonIdx, 2, false);

			}

		    }).show();
	    break;

	case 2:
	    new MaterialDialog.Builder(ActivityStage.this)
		.title("三星闯关（难度三）")
		.content("本难度下，将无任何提示，您需要借助无任何辅助的罗马音输入法，接受严格的，关于单词语音及词义的考察。通关后可以获得三星评价。")
		.positiveText("开始闯关").neutralText("模拟训练")
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNeutral(MaterialDialog dialog) {
			    dialog.dismiss();
			    startChallenge(lessonIdx, 3, true);
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
			    dialog.dismiss();
			    startChallenge(lessonIdx, 3, false);
			}
		    }).show();
	    break;

	default:
	    showSimulatedLevelDialog(lessonIdx);
	    break;
	}
    }


    /**
     * Starts a real run with no dialog: level 2 while the lesson has fewer than two stars and hard
     * mode is off, level 3 otherwise; kana books use the plain lesson challenge.
     */
    public void startStageLesson(final int lessonIdx, final int starLevel) {
	if (mIsKanaBook) {
	    startLessonChallenge(lessonIdx);
            return;
	}

	if (starLevel < 2 && !UserPrefs.isHardChallengeMode()) {
            startChallenge(lessonIdx, 2, false);
	} else {
	    startChallenge(lessonIdx, 3, false);
	}
    }

    /**
     * Request code 2 comes from startComplexChallenge, startComplexChallengeForLesson and
     * startRecite. A missing lesson extra counts as lesson 1. The LessonFinishedEvent also reaches this
     * activity's own onEvent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Check which request we're responding to
	if (requestCode == 2) {
	    // A child that returns no Intent leaves stars and locks untouched.
	    if (data != null) {
		int lesson = data.getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 1);
		EventBus.getDefault().post(new UiStateHolders.LessonFinishedEvent(lesson));
		// Shows the lesson button again in case onCreate hid it on a first visit.
		if (mLessonTextView.getVisibility() != View.VISIBLE) {
		    mLessonTextView.setVisibility(View.VISIBLE);
		}
	    }
	}
    }


    /**
     * Order matters: the scene index must be set before the progress and findFirstUnlearnedIndex
     * calls, book info must be loaded before the video check, and the pager stays invisible until
     * onResume animates it in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_stage_u3);

	// Calling finish() inside onCreate makes Android skip onStart and onResume, so the fields left
	// unset on these early returns are not read by onResume.
	if (NoteBookManager.isNothingToLearn()) {
	    AppUtils.showLongToast("欢迎回到最最日语");
	    finish();
	    return;
	}

	int lessonIdxInStage;
	// A fresh start reads the intent and rejects a scene index at or past the session's lesson
	// count; a recreated instance takes both values from the Bundle without that check.
	if (savedInstanceState == null) {
	    Intent intent = getIntent();
	    mStageIdx = intent.getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
	    mStartLocation = intent.getIntArrayExtra("com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION");
	    if (mStageIdx >= NoteBookManager.session.getLessonCount()) {
		AppUtils.showLongToast("Invalid scene");
		finish();
		return;
	    }
	} else {
	    mStageIdx = savedInstanceState.getInt(ActivityStage.sceneIdxKey);
	    mStartLocation = savedInstanceState.getIntArray(ActivityStage.startLocationKey);
	}

	String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
	mIsKanaBook = bookName.equals("日语五十音");

	updateProgress(NoteBookManager.session.getLevel(mStageIdx));
	refreshLessonState();

	// Computed before the pager exists and applied with setCurrentItem once the adapter is set.
	lessonIdxInStage = findFirstUnlearnedIndex();

        // Read before it is set, so it is true only on the first visit; setting it right away
        // makes later visits treat the hint as given.
        boolean isLearnHintUnset = !UserPrefs.isUserHint("hint_stage_learn");
        if(isLearnHintUnset){
            UserPrefs.setUserHint(true, "hint_stage_learn");
        }

	mColor = AppUtils.getColorResId(NoteBookManager.session.getBookName(), mStageIdx);
	mMainLayout = (ViewGroup) findViewById(R.id.mainLayout);
	mMainLayout.setBackgroundColor(getResources().getColor(mColor));
	mStageImageView = (ImageView) findViewById(R.id.stageMainImageView);
	int icon_resource_id = AppUtils.getIcon2xResId(NoteBookManager.session.getBookName(), mStageIdx);
	mStageImageView.setImageDrawable(ContextCompat.getDrawable(ActivityStage.this,
                                                                                       icon_resource_id));

	// Scene name.
	String sceneName = NoteBookManager.session.getDisplayTitle(mStageIdx);
	mTitleTextView = (TextView) findViewById(R.id.titleTextView);
	mTitleTextView.setText(sceneName);

	mReturnBtn = (Button)findViewById(R.id.return_btn);
	mReturnBtn.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    finish();
		}
	    });


	mStagePager = (ViewPager)findViewById(R.id.stagePager);
        mStagePagerAdapter = new StagePagerAdapter(getSupportFragmentManager());
        mStagePagerAdapter.setStage(mStageIdx);
        mStagePager.setAdapter(mStagePagerAdapter);
        mStagePager.setOffscreenPageLimit(1);
        // The 28 dp margin and 45 dp side padding with clipToPadding off let neighbouring pages
        // show at the edges; offscreen limit 1 keeps the pages next to the current one built, so
        // findViewWithTag in onEvent can reach the next page's views.
        final int pageMargin = AppUtils.dpToPx(this, 28.0F);
        int padding = AppUtils.dpToPx(this, 45.0F);
        mStagePager.setPadding(padding, 0, padding, 0);
        mStagePager.setPageMargin(pageMargin);
        mStagePager.setClipToPadding(false);
	mStagePager.setCurrentItem(lessonIdxInStage);

	Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
	setSupportActionBar(toolbar);
	ActionBar actionBar = getSupportActionBar();

	if (actionBar != null) {
	    actionBar.setTitle(sceneName);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	}
										     
	// Window.setStatusBarColor exists from API 21, so older versions keep the theme's status bar.
	if (Build.VERSION.SDK_INT >= 21) {
	    int statusBarColor = AppUtils.darkenColor(getResources().getColor(mColor));
	    getWindow().setStatusBarColor(statusBarColor);
	}

	// Hidden here so onResume can bring it in with the stage_appear animation on the first resume.
	mStagePager.setVisibility(View.INVISIBLE);

	mLessonTextView = (TextView)findViewById(R.id.lessonTextView);
	mLessonTextView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    startVideoLearn();
		}
	    });

	// Starts in word mode and switches to video mode only if the book is supported and the scene's
	// video group has items.
	mLessonMode = 1;

	// Book info must be loaded before the support and video-group checks below; the fifty-sound
	// book is parsed with lesson tag 0 instead of loading the current book.
	if (AppUtils.isFiftySoundBook()) {
	    BookInfoHolder.getInstance().setSelectedLessonTag(0);
	    BookInfoHolder.getInstance().parseBook(AppUtils.getCurrentBookName(), 0);
	} else {
	    BookInfoHolder.getInstance().loadCurrentBook();
	}

	String bookBaseName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());

	if (BookInfoHolder.getInstance().isBookSupported(bookBaseName)) {
	    int goodGroupIndex = BookInfoHolder.getInstance().getGoodIndexOfScene(mStageIdx);
	    if (goodGroupIndex >= 0) {
		VideoSection section = BookInfoHolder.getInstance().getVideoGood(goodGroupIndex);
		if (section != null && section.items.size() != 0) {
		    mLessonMode = 0;
		}
	    }
	}

	if (mIsKanaBook) {
	    mLessonMode = 1;
	}

	if (mLessonMode == 0) {
	    mLessonTextView.setText("跟老师学");
	} else {
	    mLessonTextView.setText("单词");
	}
	
	// A first visit that starts at page 0 hides the lesson button until a child activity returns
	// data.
	if (lessonIdxInStage == 0 && 
	    isLearnHintUnset) {
	    mLessonTextView.setVisibility(View.GONE);
	}

	// Unregistering first means register never sees an instance that is already subscribed, which
	// EventBus would reject with an exception.
	EventBus.getDefault().unregister(this);
	EventBus.getDefault().register(this);

	// Records statistics events and a text line with the user id, book name, scene name, local
	// time and SDK level.
	StatTrackerHolder.getInstance().markFirstTimeEvent("z1_first_pick_lesson");
        StatTrackerHolder.getInstance().trackReachEvent("z3_reach_pick_lesson", "");
        StatTrackerHolder.getInstance().trackNewUserEvent("z4_newuser_reach_lesson", "");
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String formattedDate = format.format(calendar.getTime());
        int sdkLevel = Build.VERSION.SDK_INT;
        AppUtils.trackEvent(String.format("UserId %d, Bookname %s, SceneName %s, Time %s, System %d", 
                                          SyncManagerHolder.getInstance().getUserId(), 
                                          bookName, sceneName, formattedDate, sdkLevel));

	// Shared-element enter transition for API 21 and up: a move transition whose duration is
	// computeTransitionDuration's value and whose child transitions each use a quadratic
	// ease-in-out curve.
	if (Build.VERSION.SDK_INT >= 21) {
            int durationInMilliseconds = computeTransitionDuration();
            TransitionSet transitionSet = (TransitionSet) TransitionInflater.from(this).inflateTransition(android.R.transition.move);
            transitionSet.setDuration(durationInMilliseconds);

            for (int i = 0; i < transitionSet.getTransitionCount(); ++i) {
                transitionSet.getTransitionAt(i).setInterpolator(new EaseQuadInOutInterpolator());
            }
		getWindow().setSharedElementEnterTransition(transitionSet);
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Pairs with the register in onCreate so the bus stops holding and calling this activity after
	// it is destroyed.
	EventBus.getDefault().unregister(this);
    }

    /**
     * lessonIdx.id is a lesson number. The handler repaints that lesson's star image from its
     * ScheduleTurn (0 to 3; other values leave the image as it was) and its button label,
     * recomputes the lock state of the page after the current one, then saves the notebook and
     * posts ScheduleUpdatedEvent.
     */
    public void onEvent(UiStateHolders.LessonFinishedEvent lessonIdx) {
	int lesson = lessonIdx.id;
	// Views are found by string tags of the form l<lesson>-..., e.g. lesson 7's star image has tag
	// l7-starLevelImageView; only pages the pager has built can be found.
	String starIv = String.format("l%d-starLevelImageView", lesson);
	String challengeBtnTag = String.format("l%d-challengeBtnTag", lesson);
	ImageView starImageView = (ImageView)mStagePager.findViewWithTag(starIv);
	TextView challengeButton = (TextView)mStagePager.findViewWithTag(challengeBtnTag);
	NoteBook book = NoteBookManager.getNoteBook();
        int score = book.ScheduleTurn(book.LessonToIndex(lesson));
        switch (score) {
        case 0:
            starImageView.setImageDrawable(ContextCompat.getDrawable(this,
                                                                                       R.drawable.zz_star0));
            break;
        case 1:
            starImageView.setImageDrawable(ContextCompat.getDrawable(this,
                                                                                       R.drawable.zz_star1));
            break;
        case 2:
            starImageView.setImageDrawable(ContextCompat.getDrawable(this,
                                                                                       R.drawable.zz_star2));
            break;
        case 3:
            starImageView.setImageDrawable(ContextCompat.getDrawable(this,
                                                                                       R.drawable.zz_star3));
            break;
        }

	if (challengeButton != null) {
	    // The label follows the new star count through getLevelLabel.
	    challengeButton.setText(getLevelLabel(score));
	}

	// Index of the page after the current one.
	int currentIndexInPager = mStagePager.getCurrentItem() + 1;

	ArrayList<Integer> indexList = NoteBookManager.session.getLessonNumbers(mStageIdx);
	// Once the hint flag is set, the first lesson's challenge button is made visible if its page
	// is built.
	if (UserPrefs.isUserHint("hint_stage_learn") &&
	    indexList.size() > 0) {
	    int nextLesson = indexList.get(0);
	    String nextChallange = String.format("l%d-challengeBtnTag", nextLesson);
	    TextView nextChallangeButton = (TextView)mStagePager.findViewWithTag(nextChallange);
	    if (nextChallangeButton != null) {
		nextChallangeButton.setVisibility(View.VISIBLE);
	    }
	}
		
	// Update the lock state of the next page.
	if (currentIndexInPager < indexList.size()) {
	    int lesson_temp = indexList.get(currentIndexInPager);
	    String next_challenge_btn_tag = String.format("l%d-challengeBtnTag", lesson_temp);
	    String next_lock_btn_tag = String.format("l%d-lockTag", lesson_temp);
	    String next_unlock_btn_tag = String.format("l%d-unlockTag", lesson_temp);

	    TextView nextChallengeBtn = (TextView)mStagePager.findViewWithTag(next_challenge_btn_tag);
	    ViewGroup lockedLayout = (ViewGroup)mStagePager.findViewWithTag(next_lock_btn_tag);
	    ViewGroup unlockedLayout = (ViewGroup)mStagePager.findViewWithTag(next_unlock_btn_tag);

	    // The unlock rule looks at the lesson on the current page, which need not be the finished
	    // lesson: e.g. on page 2 of 5, page 3 unlocks when the lesson on page 2 has at least one
	    // star.
	    int prevLesson = indexList.get(currentIndexInPager - 1);
		
	    int prevLessonScheduleTurn = getScheduleTurn(prevLesson);

            boolean isPassed = (prevLessonScheduleTurn > 0);

            if (isPassed) {
                lockedLayout.setVisibility(View.GONE);
                unlockedLayout.setVisibility(View.VISIBLE);
                // Without the hint flag the unlocked page's challenge button stays hidden; with
                // it, the label follows that page's own stars.
                if (!UserPrefs.isUserHint("hint_stage_learn")) {
                    nextChallengeBtn.setVisibility(View.GONE);
                } else {
                    String buttonLabel = getLevelLabel(getScheduleTurn(lesson_temp));
                    nextChallengeBtn.setText(buttonLabel);
                    nextChallengeBtn.setVisibility(View.VISIBLE);
                }
            } else {
                lockedLayout.setVisibility(View.VISIBLE);
                unlockedLayout.setVisibility(View.GONE);
                nextChallengeBtn.setVisibility(View.VISIBLE);
            }

	} else if (NoteBookManager.session.isSpecialBook()) {

	    // Reached when the current page is the last lesson of a special book: the dialog practice
	    // page, found by fixed tags, is unlocked without checking any stars.
	    String next_challenge_btn_tag = String.format("dialogPracticeChallengeBtnTag");
	    String next_lock_btn_tag = String.format("dialogPracticeLockTag");
	    String next_unlock_btn_tag = String.format("dialogPracticeUnlockTag");

	    TextView nextChallengeBtn = (TextView)mStagePager.findViewWithTag(next_challenge_btn_tag);
	    ViewGroup lockedLayout = (ViewGroup)mStagePager.findViewWithTag(next_lock_btn_tag);
	    ViewGroup unlockedLayout = (ViewGroup)mStagePager.findViewWithTag(next_unlock_btn_tag);

	    lockedLayout.setVisibility(View.GONE);
	    unlockedLayout.setVisibility(View.VISIBLE);

	    nextChallengeBtn.setVisibility(View.VISIBLE);
	}
	
	// The adapter refresh, level update and save follow the view changes; ScheduleUpdatedEvent is
	// posted last, after the notebook has been saved.
	mStagePagerAdapter.notifyDataSetChanged();


	refreshLessonState();
	NoteBookManager.getNoteBook().jBookSave();
        EventBus.getDefault().post(new UiStateHolders.ScheduleUpdatedEvent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    // finishAfterTransition plays the shared-element return animation on API 21 and up; older
	    // versions simply finish.
	    if (Build.VERSION.SDK_INT >= 21) {
		finishAfterTransition();
	    } else {
		finish();
	    }
	    return true;
	}

	return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Reports the pause to the statistics tracker, paired with onActivityResumed in onResume.
	StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
	super.onResume();

	// Records this as the application's current activity on every resume.
	CiDaoApplication.setCurrentActivity(this);
	StatTrackerHolder.getInstance().onActivityResumed(this);

	// The pager is invisible only after onCreate, so the appear animation runs on the first resume
	// and not on later ones.
	if (mStagePager.getVisibility() == View.INVISIBLE) {
	    Animation animation = AnimationUtils.loadAnimation(
							       getApplicationContext(), R.anim.stage_appear);
	    mStagePager.setAnimation(animation);
	    mStagePager.setVisibility(View.VISIBLE);
	}

	// The flag is cleared before any check, so one refresh request is used up even when no scroll
	// follows.
	if (mIsNeedToRefreshFromDB == true){
	    mIsNeedToRefreshFromDB = false;

	    // lessonIdx is the next page position; the current page must be a lesson page whose
	    // session turn is at least 3 for anything to happen.
	    final int lessonIdx = mStagePager.getCurrentItem() + 1;
	    if (mStagePager.getCurrentItem() >= 
		NoteBookManager.session.getNumberCount(mStageIdx)) {
		return;
	    }
        
	    // Example: a special book with 5 lessons, on page 4 (the last lesson, three stars), gives
	    // lessonIdx 5, equal to the count, so it scrolls to the dialog practice page; on page 1 it
	    // scrolls only if page 2's lesson still has turn 0.
	    int score = NoteBookManager.session.getScheduledTurn(mStageIdx, mStagePager.getCurrentItem());
	    boolean isLock = score < 3;
	    if (isLock) {
		return;
	    }

	    // Move on to the next pending lesson or to the dialog practice page.
	    if ((lessonIdx < NoteBookManager.session.getNumberCount(mStageIdx) &&
		 isLessonPending(lessonIdx)) ||
		(NoteBookManager.session.isSpecialBook() &&
		 lessonIdx == NoteBookManager.session.getNumberCount(mStageIdx))) {
		// The ScrollToLessonEvent is posted 600 ms later and handled by onEvent(ScrollToLessonEvent), which
		// scrolls forward one page.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
			    EventBus.getDefault().post(new UiStateHolders.ScrollToLessonEvent(lessonIdx));
			}}, 600);
	    }
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	// Only the scene index and the launch point are saved.
	outState.putInt(ActivityStage.sceneIdxKey, mStageIdx);
	outState.putIntArray(ActivityStage.startLocationKey, mStartLocation);
	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
	super.onStart();
    }

    @Override
    protected void onStop() {
	super.onStop();
    }

    /**
     * Selects one lesson row with the same three-step sequence as startComplexChallenge and opens
     * ActivityPlayWords; it is not started for a result, so no LessonFinishedEvent follows.
     */
    public void startSingleWordPlay(int lessonIdx) {
	int[] rows = new int[]{lessonIdx};
	int stubZero = UserPrefs.getStubZero();
	NoteBook book = NoteBookManager.getNoteBook();
	book.RestartShowEnd();
	book.SelectString(10, "C", false);
	book.ScheduleAct(rows, stubZero);

	Intent newIntent = new Intent(ActivityStage.this, ActivityPlayWords.class);
	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(newIntent);
    }

    /**
     * Selects every lesson of the scene, then plays those words in ActivityPlayWords.
     */
    public void startWordsPlay(int sceneIdx) {
	selectSceneWords(sceneIdx);
	Intent newIntent = new Intent(ActivityStage.this, ActivityPlayWords.class);
	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(newIntent);
    }

    /**
     * Shows the words of every lesson of the scene (the word list of 跟老师学 and the word play
     * read them), so getLessonCount must not exceed the size of getLessons.
     */
    private void selectSceneWords(int sceneIdx) {
	// rows takes the first getNumberCount entries of the lesson list, e.g. a count of 3 with
	// lesson numbers 4, 5, 6 gives rows 4, 5, 6.
	int lessonSize = NoteBookManager.session.getNumberCount(sceneIdx);
	ArrayList<Integer> indexList = NoteBookManager.session.getLessonNumbers(sceneIdx);
	int[] rows = new int[lessonSize];
	for (int i = 0; i < lessonSize; i++) {
	    rows[i] = indexList.get(i);
	}

	int stubZero = UserPrefs.getStubZero();
	NoteBook book = NoteBookManager.getNoteBook();
	book.RestartShowEnd();
	book.SelectString(10, "C", false);
	book.ScheduleAct(rows, stubZero);
    }

    /**
     * Opens ActivityComplexChallenge in words mode 0 without a method list or requirement string,
     * and stops with a toast when the notebook has no schedule. Positive lessons go through
     * ScheduleAct only, negative values through NoteBookManager.applyFilter.
     */
    public void startComplexChallengeForLesson(int lessonIdx) {
	if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
	    Toast.makeText(CiDaoApplication.getAppContext(), "No schedule found", Toast.LENGTH_LONG).show();
	    return;
	}
	
	if (lessonIdx == 0) {
	    // Lesson 0 keeps the current selection.
        } else if (lessonIdx > 0) {
	    int[] rows = new int[]{lessonIdx};
	    int stubZero = UserPrefs.getStubZero();
	    NoteBookManager.getNoteBook().ScheduleAct(rows, stubZero);
        } else {
            NoteBookManager.applyFilter(lessonIdx);
        }

	// Shuffled and marked dirty like startComplexChallenge, then started for request code 2 so the
	// result repaints the lesson.
	if (NoteBookManager.getNoteBook().ShowSize() != 0) {
	    NoteBook book = NoteBookManager.getNoteBook();
	    book.BookShuffle();
	    book.AllTmpToRockAndUpdateModifiedTime();
            NoteBookManager.session.dirty = true;

	    Intent newIntent = new Intent(ActivityStage.this, ActivityComplexChallenge.class);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIdx);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", mStageIdx);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", mColor);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
	    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivityForResult(newIntent, 2);
	    overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
	} else {
            Toast.makeText(CiDaoApplication.getAppContext(), "No words", Toast.LENGTH_LONG).show();
	}
    }

    /**
     * Public entry for dialog practice; startPractice turns the index into talk group tags.
     */
    public void startDialogPractice(int lessonIdx) {
        startPractice(lessonIdx);
    }
	
    /**
     * RowIndex, ReciteLessonEvent and StartReciteEvent start recite, while SlotIndex and ItemIndex start the
     * challenge.
     */
    public void onEvent(RowIndex rowIndex) {
        startRecite(rowIndex.index);
    }

    public void onEvent(SlotIndex slotIndex) {
        startLessonChallenge(slotIndex.index);
    }

    public void onEvent(ItemIndex itemIndex) {
        startLessonChallenge(itemIndex.index);
    }

    public void onEvent(UiStateHolders.ReciteLessonEvent lessonIdx) {
        startRecite(lessonIdx.id);
    }

    /**
     * Lesson numbers of 0 and below are rejected with a toast before any notebook work, as is a
     * notebook with an empty schedule. Unlike the challenges the selected words are not shuffled,
     * and ActivityRecite is started for request code 2 so its result repaints the lesson.
     */
    public void startRecite(int lessonIdx) {
	if (lessonIdx <= 0) {
	    AppUtils.showLongToast(String.format("关卡数据错误: %d", lessonIdx));
	    return;
	}

	if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
	    Toast.makeText(CiDaoApplication.getAppContext(), "No schedule found", Toast.LENGTH_LONG).show();
	    return;
	}
	
	if (lessonIdx > 0) {
	    int[] rows = new int[]{lessonIdx};
	    int stubZero = UserPrefs.getStubZero();
	    NoteBookManager.getNoteBook().ScheduleAct(rows, stubZero);
        } else {
            NoteBookManager.applyFilter(lessonIdx);
        }

	if (NoteBookManager.getNoteBook().ShowSize() != 0) {
	    NoteBook book = NoteBookManager.getNoteBook();
	    book.AllTmpToRockAndUpdateModifiedTime();
            NoteBookManager.session.dirty = true;

	    Intent newIntent = new Intent(ActivityStage.this, ActivityRecite.class);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIdx);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", mStageIdx);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", mColor);
	    newIntent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
	    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivityForResult(newIntent, 2);
	    overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
	} else {
            Toast.makeText(CiDaoApplication.getAppContext(), "No words", Toast.LENGTH_LONG).show();
	}
    }

    public void onEvent(UiStateHolders.StartReciteEvent lessonIdx) {
        startRecite(lessonIdx.id);
    }


    private void updateProgress(int progress) {
    }

    /**
     * id is a page position. Below API 11 the pager jumps with setCurrentItem; otherwise
     * scrollPagerTo fake-drags one page forward and uses id only as a fallback target.
     */
    public void onEvent(UiStateHolders.ScrollToLessonEvent lessonIdx) {
	if (Build.VERSION.SDK_INT < 11) {
	    mStagePager.setCurrentItem(lessonIdx.id, true);
	} else {
	    // Animate the pager to the page.
	    scrollPagerTo(lessonIdx.id);
	}
    }

    /**
     * Only sets the flag; the scroll decision waits for the next onResume, when this activity is
     * in front again.
     */
    public void onEvent(UiStateHolders.ResumeRefreshEvent event) {
	mIsNeedToRefreshFromDB = true;
    }
       
}
