/*
 * Runs one voice-practice room. It shows the step's prompt (image plus video, voice or text),
 * records a take while the user holds a button, scores it through EvalJudge and uploads it, then
 * steps the user through rating a list of others' recordings before a reward is claimed. Intent
 * extras, or loadQuestStep after a jump, fill the shared step fields that every path, cache file
 * name and AsyncTask reads. evalStage (0 to 5) tracks which button set is shown and gates
 * playback, reporting and navigation. AudioPlayer2 slots 0, 1, 3 and 4 keep prompt, rated item,
 * list item and own-take playback apart, and EventBus events drive the UI for each slot.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.tool.TeacherReviewPurchase;
import com.bradedex.xz_cidao.tool.OffsetViewTarget;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.base.SessionState;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.TalkSocketManager;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestRecord;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.StringTriple;
import com.bradedex.xz_cidao.module.TeacherEvalStatus;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.oggrecorder.recorder.SpeechRecognitionRecorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AsrRecognizer;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.TalkGroupSubscriber;
import com.bradedex.xz_cidao.tool.TextSimilarityMatcher;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.ChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;
import com.bradedex.xz_cidao.ui.events.bus.TalkMessageEvent;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;

/**
 * Implements OnClickListener so that the single onClick switch handles every tappable view
 * registered in initListeners. The record button instead uses a touch listener, because it needs
 * separate press, move and release handling.
 */
public class ActivityTalkRoom extends AppCompatActivity implements View.OnClickListener {

    /**
     * talkRoomType comes from the intent as 0, 1 or 2. With 2, getQuest reads the quest list by
     * index and showRoomJumpDialog returns at once.
     */
    public static final int ROOM_TYPE_SHARED = 2;
    /**
     * -1 is the default the intent reads use for room type, content type and the quest indexes.
     * onCreate finishes the activity when the room type or content type is still -1.
     */
    public static final int NO_VALUE = -1;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    public static final int STATE_PENDING = 2;

    /**
     * Same values that loadQuestStep stores in contentType for "video" and "voice" steps. Text
     * steps use 2.
     */
    public static final int KIND_VIDEO = 0;
    public static final int KIND_VOICE = 1;

    /**
     * Matches the literal 10 that reportItem, showBanDialog and confirmReport compare against the
     * user's current points before a report is allowed.
     */
    public static final int COIN_COST = 10;
    /**
     * Same string that EvalRewardTask and SubmitLikesTask pass to gainQuestStepReward.
     */
    public static final String VOICE_EVAL_TAG = "voice_eval";

    /**
     * 30 * 60 * 1000 = 1800000 ms, the window of isRecentTalkGroup.
     */
    public static final int RECENT_WINDOW_MS = 30 * 60 * 1000;

    public static final int MSG_TYPE_ZERO = 0;
    public static final int MSG_TYPE_ONE = 1;

    public static final int MSG_TYPE_TWO = 2;
    /**
     * Period of timerRunnable, so recordElapsedSeconds counts whole seconds.
     */
    public static final int TICK_MS = 1000;
    /**
     * Converts the second counts in getRecordTimeoutMs to milliseconds.
     */
    public static final int SECOND_MS = 1000;
    /**
     * The 2000 ms gap that showLikedBy keeps between like messages.
     */
    private static final int TOAST_INTERVAL_MS = 2000;
    /**
     * buildTempRecordPath falls back to this name when questId, the day or the step is negative,
     * so all such steps share one temporary file.
     */
    private static final String TEMP_DEFAULT_FILE_NAME = "temp-fifty-vp-default.mp3.zz";
    /**
     * buildRecordPath falls back to this name when questId, the day or the step is negative, so
     * all such steps share one kept take.
     */
    private static final String DEFAULT_FILE_NAME = "fifty-vp-default.mp3.zz";
    public static final int EVENT_START = 0;
    public static final int EVENT_READY = 1;
    public static final int EVENT_RECORDING = 2;
    public static final int EVENT_PLAYING = 3;

    public static final int EVENT_DONE = 4;
    public static final int EVENT_ERROR = 5;
    public static final int EVENT_NONE = -1;

    public static final int EVENT_IDLE = 0;
    public static final int EVENT_ACTIVE = 1;
    /* Views */
    private FrameLayout backButtonContainer;
    private RelativeLayout toolbarTitleContainer;
    private TextView toolbarTitle;
    private VideoPlayList playList;
    private ImageView arrowDownImage;
    /**
     * Full URL of the step's voice prompt. loadQuestStep only overwrites it when the new step has
     * a voice path, so a step without one keeps the previous URL.
     */
    private String voiceUrl;
    private LinearLayout likeNumberGroup;
    private TextView likeNumberText;
    private CardView talkContentCard;
    /**
     * Null hides the image card in updateTalkContent. For day 0 it points at a bundled resource
     * and for other days at a remote URL (see getImageUri).
     */
    private Uri talkImageUri;
    private TextView talkThemeText;
    private ProgressWheel talkContentVoiceProgress;
    /**
     * Index into SyncManagerHolder's quest list. getQuest, EvalRewardTask and SubmitLikesTask all
     * read that list at this index, and StepCompletedEvent carries it.
     */
    private int questIdx;
    private ImageView voicePlayImage;
    private CardView talkContentImageCard;
    private SimpleDraweeView talkContentImage;
    private FrameLayout talkContentImageContainer;
    private RelativeLayout teacherEvalContainer;
    private SwitchCompat teacherEvalSwitch;
    private FrameLayout talkContentShowButton;
    private RecyclerView chatListView;
    /**
     * Kept after updateTalkContent builds it, so that a tap on a failed image can attach it to the
     * view again.
     */
    private DraweeController imageController;
    private LinearLayoutManager chatLayoutManager;
    /* Adapter */
    private ChatListAdapter chatAdapter;
    private TeacherReviewAdapter teacherReviewAdapter;
    private ActionButton recordButton;
    /**
     * Replaced by a new instance on each startRecorder call and cleared in finish. stopRecorder
     * and updateRecordVolume only touch it while isRecording is true.
     */
    private SpeechRecognitionRecorder speechRecorder;
    private ActionButton sendButton;
    private ActionButton messageSendButton;
    private ActionButton playAudioButton;
    /**
     * Recordings to be rated in this pass. onEvalItemsLoaded fills it after dedupeAndSort, and
     * currentIndex walks it.
     */
    private ArrayList<RankedItem> talkItems;
    private ProgressWheel playAudioProgress;
    /**
     * Items liked during the current pass. If it is non-empty, finishEvaluation goes through
     * SubmitLikesTask instead of marking the evaluation done directly.
     */
    private ArrayList<RankedItem> likedItems;
    private ViewGroup recordStateHintGroup;
    private ImageView recordVoiceHintImage;
    private ImageView recordVolumeHintImage;
    private ImageView cancelSendVoiceImage;
    private TextView recordHintText;
    private TextView recordTimerHintText;
    private TextView recordTimeoutHintText;
    private ProgressWheel recordStateProgress;
    private FrameLayout evalViewContainer;
    private RelativeLayout evalBeginGroup;
    private LinearLayout evalGroup;
    private FrameLayout voicePlayControlGroup;
    /**
     * Chat messages last loaded for the room. While the teacher-review list is on screen, incoming
     * talk, ban and own messages are applied here, so switching back shows them.
     */
    private ArrayList<RankedItem> chatItems;
    private ImageView voicePlayButtonImage;
    /**
     * Teacher reviews shown when the switch is on. It is cleared on a step change and after
     * sending, so the next switch-on loads it again.
     */
    private ArrayList<RankedItem> teacherReviewItems;
    private ImageView voicePauseImage;
    /**
     * Records paired with teacherReviewItems. A record belongs to a review when its msgId equals
     * the review's rank.
     */
    private ArrayList<QuestRecord> teacherEvalItems;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private AppCompatSeekBar voiceSeekBar;
    private LinearLayout banVoiceGroup;
    private LinearLayout likeVoiceGroup;
    private LinearLayout nextVoiceGroup;
    private ActionButton banVoiceButton;
    private ActionButton likeVoiceButton;
    private ActionButton nextVoiceButton;
    private TextView evalIndicatorText;
    private TextView likeMessageText;
    /**
     * Non-null only while a showcase from showRecordShowcase or showVideoLearnShowcase is up.
     * hideShowcase hides it and clears the reference.
     */
    private ShowcaseView showcaseView = null;
    /* Variables */
    private int talkRoomType = -1;
    /**
     * 0 is video, 1 is voice and 2 is text. hasTalkMedia is true only for 0 and 1, which decides
     * whether the play card is shown.
     */
    private int contentType = -1;
    /**
     * 1 when the step's message type is "text". In that mode updateInputState shows the text send
     * button in place of the record, play and send buttons.
     */
    private int messageType = 0;
    private String toolbarTitleText = "";
    private String talkTheme = "";
    /**
     * Expected take length in seconds. It sets the record limit (value + 15), the minimum (1 below
     * 15, else 3) and the short-take warning (under a third of it). 0 or less means no average is
     * known.
     */
    private int recordAverageLength = 0;
    private int questId = -1;
    /**
     * Day the room was opened for. isCurrentQuest compares currentDayCount with it to tell whether
     * a jump has moved the view to another day.
     */
    private int questDayCount = -1;
    private int questStepItemIdx = -1;
    /**
     * The default here is replaced in onCreate before any use. Data loads, sends, reports and
     * likes are all keyed by this tag.
     */
    private String talkGroupTag = "Q5007_talk_group_v1_01";
    /**
     * Day and step currently on screen. They start equal to the opening day and step, and
     * loadQuestStep moves them.
     */
    private int currentDayCount = -1;
    private int currentStepItemIdx = -1;
    /**
     * Subject id passed to TeacherReviewPurchase, isPurchased and TeacherEvalStatus, and matched
     * against IdValueT events to refresh the subscribe row.
     */
    private int talkGroupSubjectId = 215;
    /**
     * Set by the image controller's onFailure and cleared on submit or success. When it is set, a
     * tap on the image only attaches the controller again.
     */
    private boolean imageLoadFailed = false;
    /**
     * Makes sure the image height is added to the chat list's top margin once per loaded step.
     * loadQuestStep resets it.
     */
    private boolean imageSizeAdjusted = false;
    private EvalJudge evalJudge = new EvalJudge();
    private boolean evaluationEnabled = false;
    /**
     * 0 record, 1 recorded, 2 ready to send, 3 evaluation offered, 4 evaluating, 5 done.
     * restoreEvalStage maps each value back to its show method. Stage 4 blocks prompt playback,
     * jumping and list playback.
     */
    private int evalStage = 0;
    /**
     * Set only when the delayed long-press message fires. onRecordRelease uses it to tell a short
     * tap (hint toast) from a real hold (stop recording).
     */
    private boolean longPressTriggered = false;
    // Set when the recording was stopped by the timer, so releasing the button does nothing more
    private boolean recordAborted = false;
    /**
     * -1 before the first item. playNextEvalItem increments it before use, so the first call plays
     * index 0.
     */
    private int currentIndex = -1;
    /**
     * Time of the last "liked by" message. showLikedBy compares it with TOAST_INTERVAL_MS, and
     * finish resets it to 0.
     */
    private long lastLikeToastTime = 0L;
    /**
     * Set true when any ReportTask finishes. When no likes were given, finishEvaluation only
     * requests the reward directly if this is true; otherwise it just shows a toast.
     */
    private boolean asyncDone = false;
    /* Async in Timer */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int volume = msg.what;
            if (volume < 53) {
                recordVolumeHintImage.setImageLevel(1);
            } else if (volume < 60) {
                recordVolumeHintImage.setImageLevel(2);
            } else if (volume < 66) {
                recordVolumeHintImage.setImageLevel(2);
            } else if (volume < 72) {
                recordVolumeHintImage.setImageLevel(3);
            } else if (volume < 78) {
                recordVolumeHintImage.setImageLevel(4);
            } else if (volume < 80) {
                recordVolumeHintImage.setImageLevel(5);
            } else if (volume < 82) {
                recordVolumeHintImage.setImageLevel(6);
            } else if (volume < 84) {
                recordVolumeHintImage.setImageLevel(7);
            } else if (volume < 86) {
                recordVolumeHintImage.setImageLevel(8);
            } else {
                recordVolumeHintImage.setImageLevel(9);
            }
        }
    };
    /**
     * Posted by postVolumeUpdates. Each run calls updateRecordVolume, which posts this runnable
     * again every 100 ms until stopVolumeUpdates clears the handler.
     */
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            updateRecordVolume();
        }
    };
    /**
     * Seconds since startRecordTimer reset it. The touch listener also reads it to choose between
     * the countdown, timeout and normal hints while the finger moves.
     */
    int recordElapsedSeconds = 0;
    /**
     * Set by stopRecordTimer and by the 300 s cap, so that a running tick does not post itself
     * again.
     */
    private boolean timerStopped = false;
    private Handler timerHandler = new Handler();
    /**
     * Ticks once a second while recording. With recordAverageLength 20 the limit is 35 s: from 25
     * s to 35 s the countdown shows 10 down to 0 (hidden while the cancel icon is up), and past 35
     * s only the timeout hint is left.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The pre-increment means the first tick, one second after the start, already counts
            // as 1.
            if (++recordElapsedSeconds >= getRecordMaxSeconds() - 10 && recordElapsedSeconds <= getRecordMaxSeconds()) {
                int seconds = getRecordMaxSeconds() - recordElapsedSeconds;
                recordVoiceHintImage.setVisibility(View.GONE);
                recordVolumeHintImage.setVisibility(View.GONE);
                recordTimerHintText.setText(String.valueOf(seconds));
                if (cancelSendVoiceImage.getVisibility() != View.VISIBLE) {
                    recordTimerHintText.setVisibility(View.VISIBLE);
                } else {
                    recordTimerHintText.setVisibility(View.GONE);
                }
            } else if (recordElapsedSeconds > getRecordMaxSeconds()) {
                recordVoiceHintImage.setVisibility(View.GONE);
                recordVolumeHintImage.setVisibility(View.GONE);
                recordHintText.setVisibility(View.GONE);
                recordTimerHintText.setVisibility(View.GONE);
                cancelSendVoiceImage.setVisibility(View.GONE);
                recordTimeoutHintText.setVisibility(View.VISIBLE);
            }
            // A hard cap that stops the recorder even though the finger is still down. Setting
            // recordAborted makes the later release skip onRecordRelease's stop.
            if (recordElapsedSeconds >= 300) {
                AppUtils.showLongToast("\u5f55\u97f3\u65f6\u95f4\u8fc7\u957f");
                timerStopped = true;
                recordAborted = true;
                stopRecording();
            }
            if (!timerStopped) {
                timerHandler.postDelayed(this, TICK_MS);
            }
        }
    };
    /**
     * What codes: 0 is the long-press timeout sent by onRecordPress, 1 clears the in-evaluation
     * like message one second after showLikeMessage, and 2 re-enables the rating buttons one
     * second after playNextEvalItem disabled them.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                // long press timeout reached, start recording
                longPressTriggered = true;
                startRecording();
            } else if (what == 1) {
                clearLikeMessage();
            } else if (what == 2) {
                setButtonsEnabled(true);
            }
        }
    };
    /**
     * Pauses the progress poll while the thumb is dragged so that updatePlayProgress does not move
     * it under the finger. On release it seeks slot 1 to the chosen percent: progress 25 of a
     * 60000 ms take seeks to 15000 ms.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            volumeMeterHandler.stop();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            volumeMeterHandler.start();
            int currentPosition = AudioPlayer2.getInstance().getDuration(1) * seekBar.getProgress() / 100;
            AudioPlayer2.getInstance().seekTo(1, currentPosition);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };
    /**
     * Polls slot 1's position every 100 ms between start and stop to move the seek bar and time
     * labels during rated-item playback.
     */
    private final VolumeMeterHandler volumeMeterHandler = new VolumeMeterHandler();

    /**
     * Acts on a tap on the prompt card. It is refused in stage 4. A video step resets the card's
     * wheel and opens the fullscreen player, a voice step toggles the prompt audio, and a text
     * step does nothing.
     */
    private void playTalkContent() {
        if (getEvalStage() == 4) {
            AppUtils.showLongToast("\u6b63\u5728\u8bc4\u5ba1\u4e2d\uff0c\u4e0d\u80fd\u4f7f\u7528\u8be5\u529f\u80fd");
            return;
        }
        int type = contentType;
        if (type == 0) {
            talkContentVoiceProgress.stopSpinning();
            talkContentVoiceProgress.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color));
            openVideoFullscreen();
        } else if (type == 1) {
            playVoiceUrl(voiceUrl);
        }
    }

    /**
     * Teacher-review mode comes from SyncManagerHolder. Mode 1 makes updateInputState show the
     * teacher-review switch and push the chat list down by its height.
     */
    private boolean isTeacherEvalEnabled() {
        return SyncManagerHolder.getInstance().getTeacherEvalMode() == 1;
    }

    /**
     * Plays a user recording on the given slot. A cached copy plays directly; otherwise, with a
     * network, it is prepared asynchronously from the path; with neither, a toast is shown. An
     * empty path does nothing.
     */
    private void playVoice(String filePath, int src) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(AudioPlayer2.getCachePath(filePath));
        if (file.exists()) {
            // src != 1 is false only for slot 1, the rated-item player.
            AudioPlayer2.getInstance().play(file.getAbsolutePath(), src, src != 1);
        } else if (CiDaoApplication.getAppContext() != null && FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            AudioPlayer2.getInstance().prepareAsync(filePath, src, false, src != 1);
        } else {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u5f53\u524d\u65e0\u7f51\u7edc\u8fde\u63a5");
        }
    }

    /**
     * Puts the evaluation at its start. It stops both players, shows the stage 4 controls and sets
     * the index to -1, so the following playNextEvalItem lands on item 0.
     */
    private void resetAndReloadAll() {
        AudioPlayer.getInstance().stop();
        AudioPlayer2.getInstance().stop();
        showEvaluatingStage(false);
        setCurrentIndex(-1);
        playNextEvalItem();
    }

    /**
     * Stopping only ends the recorder and its timers. Whether the take is kept or discarded is
     * decided in the RecordingStoppedEvent handler.
     */
    private void stopRecording() {
        stopRecorder();
    }

    /**
     * Plays prompt or teacher-review audio on slot 0. A cached copy plays at once; otherwise the
     * stop icon shows while loadFileNotify fetches the file. Without a network nothing plays.
     */
    private void playAudioFile(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        File file = new File(AudioPlayer2.getCachePath(audioPath));
        if (file.exists()) {
            AudioPlayer2.getInstance().play(file.getAbsolutePath(), 0);
        } else {
            if (!isNetworkAvailable()) {
                AppUtils.showLongToast("\u68c0\u6d4b\u5230\u5f53\u524d\u65e0\u7f51\u7edc\u8fde\u63a5");
                return;
            }
            showVoiceStopIcon();
            AudioPlayer2.getInstance().loadFileNotify(audioPath, 0, true);
        }
    }

    /**
     * Resets the counter and flag before posting, so each recording's countdown starts from 0 even
     * if an earlier one hit the 300 s cap.
     */
    private void startRecordTimer() {
        recordElapsedSeconds = 0;
        timerStopped = false;
        timerHandler.postDelayed(timerRunnable, TICK_MS);
    }

    /**
     * A tap on a failed image only attaches imageController again and returns, so it never starts
     * voice playback. Otherwise the tap toggles the voice prompt, except in stage 4.
     */
    private void onTalkImageClick() {
        if (imageLoadFailed) {
            talkContentImage.setController(imageController);
            return;
        }
        if (getEvalStage() == 4) {
            AppUtils.showLongToast("\u6b63\u5728\u8bc4\u5ba1\u4e2d\uff0c\u4e0d\u80fd\u4f7f\u7528\u8be5\u529f\u80fd");
            return;
        }
        if (!TextUtils.isEmpty(voiceUrl)) {
            playVoiceUrl(voiceUrl);
        }
    }

    /**
     * Starts the 100 ms volume poll. The null checks guard against the handler or runnable fields
     * being unset.
     */
    private void postVolumeUpdates() {
        Handler handler = volumeHandler;
        if (handler != null) {
            Runnable runnable = volumeRunnable;
            if (runnable != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Lists the room's voice-talk steps so the user can switch to one. It returns early for
     * special quests, room type 2, stage 4 and day 0 of a daily room, where there is no earlier
     * day to list.
     */
    private void showRoomJumpDialog() {
        if (Quest.isSpecialQuest(questId) || talkRoomType == 2) {
            return;
        }
        if (getEvalStage() == 4) {
            AppUtils.showLongToast("\u6b63\u5728\u8bc4\u5ba1\u4e2d\uff0c\u4e0d\u80fd\u4f7f\u7528\u8be5\u529f\u80fd");
            return;
        }
        if (questDayCount == 0 && talkRoomType == 0) {
            return;
        }
        Quest quest = getQuest();
        if (quest == null) {
            AppUtils.showLongToast("\u8bed\u97f3\u5ba4\u6570\u636e\u52a0\u8f7d\u5931\u8d25");
            return;
        }
        if (Quest.isSpecialQuest(quest.getPlanId())) {
            AppUtils.showLongToast("\u73ed\u7ea7\u4efb\u52a1\u8bed\u97f3\u5ba4\uff0c\u65e0\u6cd5\u8df3\u8f6c");
            return;
        }
        int dayCount = quest.getCurrentDay();
        ArrayList<String> itemTitleList = new ArrayList<>();
        final ArrayList<String> itemValList = new ArrayList<>();
        int beginDay;
        // Room type 1 lists every day of the quest from the last one down. Other types list from
        // the quest's current day down to day 0.
        if (talkRoomType == 1) {
            beginDay = quest.getDayCount() - 1;
        } else {
            beginDay = dayCount;
        }
        for (int day = beginDay; day >= 0; day--) {
            for (Integer idx : quest.findStepsOfType(day, Quest.STEP_TYPE_VOICE_TALK_ROOM)) {
                int itemIdx = idx;
                String icon;
                // The marker character goes on the step that is currently loaded, and a full-width
                // space on every other step, so that the titles line up.
                if (day == currentDayCount && itemIdx == currentStepItemIdx) {
                    icon = "\u25b6";
                } else {
                    icon = "\u3000";
                }
                // Today's step in a daily room is titled without a day number. Other steps show
                // day + 1, so day 2 appears as 3.
                if (day == dayCount && talkRoomType == 0) {
                    itemTitleList.add(String.format("%s\u8bed\u97f3\u5ba4\uff1a%s", icon, quest.getTalkTitle(day, itemIdx)));
                } else {
                    itemTitleList.add(String.format("%s\u8bed\u97f3\u5ba4%d\uff1a%s", icon, Integer.valueOf(day + 1),
                            quest.getTalkTitle(day, itemIdx)));
                }
                // Each entry is stored as "day-step", for example "2-1", at the same index as its
                // title. The selection callback splits it back into two ints.
                itemValList.add(String.format("%d-%d", Integer.valueOf(day), Integer.valueOf(itemIdx)));
            }
        }
        if (itemTitleList.isEmpty()) {
            AppUtils.showLongToast("\u6ca1\u6709\u53ef\u8df3\u8f6c\u7684\u8bed\u97f3\u5ba4");
            return;
        }
        new MaterialDialog.Builder(this)
                .title("\u8df3\u8f6c\u5230")
                .items(itemTitleList)
                .positiveText("\u56de\u5230\u5f53\u524d")
                .negativeText("\u53d6\u6d88")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        String[] parts = itemValList.get(which).split("-");
                        if (parts.length == 2) {
                            int dayCnt = Integer.parseInt(parts[0]);
                            int itemIdx = Integer.parseInt(parts[1]);
                            // Only a pick on a different day loads a step. Choosing another step
                            // of the day already loaded leaves the room unchanged.
                            if (dayCnt != currentDayCount) {
                                loadQuestStep(dayCnt, itemIdx);
                            }
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The positive button returns to the opening day and step, unless that day
                        // is already on screen.
                        if (!isCurrentQuest()) {
                            loadQuestStep(questDayCount, questStepItemIdx);
                        }
                    }
                })
                .show();
    }

    /**
     * Stops the current item first, then advances after 600 ms, so that the like or ban icon stays
     * visible briefly before the next recording starts.
     */
    private void playNextDelayed() {
        AudioPlayer2.getInstance().stop();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playNextEvalItem();
            }
        }, 600L);
    }

    /**
     * Sends a text-mode message for the step. SendMessageTask rebuilds the note shown for it from
     * getStepContent.
     */
    private void onMessageSendClick() {
        sendTextMessage(getStepContent());
    }

    /**
     * Empties or creates the rated and liked lists before loading, so that a second pass does not
     * mix in items or likes from the first.
     */
    private void beginEvaluation() {
        ArrayList<RankedItem> items = talkItems;
        if (items == null) {
            talkItems = new ArrayList<>();
        } else {
            items.clear();
        }
        ArrayList<RankedItem> liked = likedItems;
        if (liked == null) {
            likedItems = new ArrayList<>();
        } else {
            liked.clear();
        }
        loadEvalItems();
    }

    /**
     * Switches the room to another day and step of the same quest. It returns for negative
     * indexes, a missing quest, a step without a group tag, or an unknown content type. Otherwise
     * it rewrites the step fields, redraws the prompt and resets the stage, then reloads chat
     * data.
     */
    private void loadQuestStep(int dayCnt, int itemIdx) {
        if (dayCnt < 0 || itemIdx < 0) {
            return;
        }
        Quest quest = getQuest();
        if (quest == null) {
            AppUtils.showLongToast("\u8bed\u97f3\u5ba4\u6570\u636e\u52a0\u8f7d\u5931\u8d25");
            return;
        }
        String groupTag = quest.getTalkGroupTag(dayCnt, itemIdx);
        if (TextUtils.isEmpty(groupTag)) {
            return;
        }
        String type = quest.getContentType(dayCnt, itemIdx);
        if (type.equals("video")) {
            contentType = 0;
            VideoPlayList list = quest.getVideoPlayList(dayCnt, itemIdx, 0);
            playList = list;
            if (list != null) {
                list.setTitle(quest.getTalkRoomTheme(dayCnt, itemIdx));
            }
        } else if (type.equals("voice")) {
            contentType = 1;
        } else {
            if (!type.equals("text")) {
                AppUtils.showLongToast("\u65e0\u6cd5\u8bc6\u522b\u7684\u8bed\u97f3\u5ba4\u7c7b\u578b");
                return;
            }
            contentType = 2;
        }
        // Any message type other than "text" falls back to voice mode (0).
        if (quest.getMessageType(dayCnt, itemIdx).equals("text")) {
            messageType = 1;
        } else {
            messageType = 0;
        }
        // The current day and step are set before setTalkGroupTag and the title, because
        // isCurrentQuest on the next lines must already see the new day.
        currentDayCount = dayCnt;
        currentStepItemIdx = itemIdx;
        // Formatting with an empty prefix leaves the tag unchanged. setTalkGroupTag then either
        // enables evaluation or subscribes to the new tag.
        setTalkGroupTag(String.format("%s%s", "", groupTag));
        if (isCurrentQuest()) {
            toolbarTitleText = String.format("\u8bed\u97f3\u5ba4: %s", quest.getTalkTitle(dayCnt, itemIdx));
        } else {
            toolbarTitleText = String.format("\u8bed\u97f3\u5ba4%d: %s", Integer.valueOf(currentDayCount + 1),
                    quest.getTalkTitle(dayCnt, itemIdx));
        }
        talkTheme = quest.getTalkRoomTheme(dayCnt, itemIdx);
        talkImageUri = getImageUri(dayCnt, itemIdx);
        recordAverageLength = quest.getAverageRecordLength(dayCnt, itemIdx);
        String voicePath = quest.getVoiceUrl(dayCnt, itemIdx);
        if (!TextUtils.isEmpty(voicePath)) {
            voiceUrl = buildQuestUrl(voicePath);
        }
        ChatListAdapter adapter = chatAdapter;
        if (adapter != null) {
            // Resets the first item margin to its base, so that adjustImageAspectRatio and
            // updateInputState add their heights to a fresh value rather than to the previous
            // step's.
            adapter.setFirstTopMargin((int) getResources().getDimension(R.dimen.talk_group_chat_list_base_top_margin));
        }
        // Cleared so that the new step's image adds its height once when it loads.
        imageSizeAdjusted = false;
        updateTalkContent();
        resetTalkState();
        // Unchecking a checked switch runs its listener, which swaps the chat adapter back before
        // loadTalkData reloads it.
        teacherEvalSwitch.setChecked(false);
        teacherReviewItems.clear();
        loadTalkData();
    }

    /**
     * Stops both the prompt card wheel and the play button wheel.
     */
    private void stopProgressAnimations() {
        stopVoiceProgress();
        stopPlayAudioProgress();
    }

    /**
     * Reporting is allowed wherever listening is, except in the teacher-review view.
     */
    private boolean canReportItem() {
        return canListen() && !chatAdapter.isVoiceMode();
    }

    private void hideRecordStateHint() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * Moves the finished take from the temporary path to the record path that hasRecordFile,
     * playback and upload read. Nothing happens if no temporary file exists.
     */
    private void renameRecordFile() {
        String tempPath = getTempRecordPath();
        File file = new File(tempPath);
        if (file.exists()) {
            String recordPath = getRecordFilePath();
            file.renameTo(new File(recordPath));
        }
    }

    /**
     * Removes the kept take, the temporary take and the compressed copy for the current step.
     * finish calls it on exit.
     */
    private void deleteRecordFiles() {
        deleteRecordFile();
        deleteTempRecordFile();
        deleteOggFile();
    }

    /**
     * A like push carries a list of liked entries. If any entry has the signed-in user's id, the
     * local like count is raised once and the sender's name is shown. The loop stops at the first
     * match.
     */
    private void handleLikeMessage(JSONObject msgItem) {
        msgItem.optInt("user_id");
        String userName = msgItem.optString("user_name");
        msgItem.optInt("user_gender");
        JSONArray likeList = msgItem.optJSONArray("like_msg_list");
        for (int i = 0; i < likeList.length(); i++) {
            if (likeList.optJSONObject(i).optInt("user_id") == SyncManagerHolder.getInstance().getUserId()) {
                SyncManagerHolder.getInstance().increaseLikeCount();
                showLikedBy(userName);
                break;
            }
        }
    }

    /**
     * Showcases are only created on API 11 and above, so only then is there one to hide.
     */
    private void hideShowcase() {
        if (Build.VERSION.SDK_INT >= 11) {
            ShowcaseView view = showcaseView;
            if (view != null) {
                view.hide();
                showcaseView = null;
            }
        }
    }

    /**
     * Returns the elapsed seconds at stop time. The flag and callback removal together keep a tick
     * that is already queued from firing again.
     */
    private int stopRecordTimer() {
        timerStopped = true;
        Handler handler = timerHandler;
        if (handler != null) {
            Runnable runnable = timerRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
        return recordElapsedSeconds;
    }

    /**
     * Drops the cached download for a teacher review's tag, so that the next play of that path
     * fetches it instead of reusing the cache.
     */
    private void deleteEvalCache(RankedItem item) {
        if (item == null) {
            return;
        }
        AudioPlayer2.deleteCache(String.format("%s%s", "http://download.example/", item.tag));
    }

    /**
     * Points the showcase at the record button, using the button's width and height as the offset
     * handed to OffsetViewTarget. Below API 11 the same guidance is shown as a toast instead.
     */
    private void showRecordShowcase() {
        if (Build.VERSION.SDK_INT >= 11) {
            int centerX = recordButton.getWidth();
            int centerY = recordButton.getHeight();
            showcaseView = new ShowcaseView.Builder(this).withMaterialShowcase()
                    .setTarget(OffsetViewTarget.createWithOffset(recordButton, centerX, centerY))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setContentTitle("\u8ba9\u6211\u4eec\u5f00\u53e3\u7ec3\u4e60")
                    .setContentText("\u6309\u4f4f\u5f00\u59cb\u5f55\u97f3\u3002\u8ba4\u771f\u6717\u8bfb\u7ec3\u4e60\u3002\n\u63a5\u53d7\u540c\u5b66\u4eec\u7684\u8bc4\u5ba1\u3002")
                    .build();
            showcaseView.hideButton();
            showcaseView.show();
        } else {
            AppUtils.showLongToast("\u6309\u4f4f\u5f00\u59cb\u5f55\u97f3\u3002\u8ba4\u771f\u6717\u8bfb\u7ec3\u4e60\u3002\n\u63a5\u53d7\u540c\u5b66\u4eec\u7684\u8bc4\u5ba1\u3002");
        }
    }

    /**
     * Passing null removes both the reposted volume runnable and any pending level messages, which
     * ends the volume poll.
     */
    private void stopVolumeUpdates() {
        Handler handler = volumeHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * First-use guide pointing at the prompt card's play button. Below API 11 it falls back to a
     * toast.
     */
    private void showVideoLearnShowcase() {
        if (Build.VERSION.SDK_INT >= 11) {
            showcaseView = new ShowcaseView.Builder(this).withMaterialShowcase()
                    .setTarget(new ViewTarget(talkContentShowButton))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setContentTitle("\u5148\u542c\u8001\u5e08\u8bb2\u89e3")
                    .setContentText("\u542c\u8bb2\u89e3\u7684\u540c\u65f6\uff0c\u81ea\u5df1\u4e5f\u8981\u5f00\u53e3\u7ec3\u4e60\u54e6\u3002")
                    .build();
            showcaseView.hideButton();
            showcaseView.show();
        } else {
            AppUtils.showLongToast("\u70b9\u51fb\u5361\u7247\uff0c\u5148\u542c\u542c\u8001\u5e08\u8bb2\u89e3\u3002");
        }
    }

    /**
     * Called after a take is sent, so that the next switch-on loads the reviews again instead of
     * showing the cached ones.
     */
    private void clearTeacherReviewItems() {
        if (teacherReviewItems != null && teacherReviewItems.size() > 0) {
            teacherReviewItems.clear();
        }
    }

    /**
     * Replaces the chat list with freshly loaded items and leaves the teacher-review view. In text
     * mode, items whose size is 0 get the step text as their note. Setting the adapter again is
     * needed because the teacher adapter may be attached. A null list changes nothing.
     */
    private void showChatItems(ArrayList<RankedItem> list) {
        if (list != null) {
            if (chatItems == null) {
                chatItems = new ArrayList<>();
            } else {
                chatItems.clear();
            }
            chatItems.addAll(list);
            chatAdapter.setVoiceMode(false);
            if (messageType == 1) {
                for (RankedItem item : chatItems) {
                    if (item.size == 0) {
                        item.note = getStepContent();
                    }
                }
            }
            chatAdapter.setMessages(chatItems);
            chatListView.setAdapter(chatAdapter);
            chatAdapter.notifyDataSetChanged();
            scrollToBottom();
        }
    }

    private void subscribeTeacherEval() {
        TeacherReviewPurchase.getInstance().open(talkGroupSubjectId, this);
    }

    private void deleteTempRecordFile() {
        String fileName = getTempRecordPath();
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Shows the teacher-review view. It copies both lists, builds a new adapter with the purchase
     * state and whether any review exists, and hides the record, play and send buttons while the
     * view is up. Voice mode is set even when either list is null.
     */
    private void showTeacherReviews(ArrayList<RankedItem> reviews, ArrayList<QuestRecord> records) {
        chatAdapter.setVoiceMode(true);
        if (reviews != null && records != null) {
            if (teacherReviewItems == null) {
                teacherReviewItems = new ArrayList<>();
            } else {
                teacherReviewItems.clear();
            }
            teacherReviewItems.addAll(reviews);
            if (teacherEvalItems == null) {
                teacherEvalItems = new ArrayList<>();
            } else {
                teacherEvalItems.clear();
            }
            teacherEvalItems.addAll(records);
            boolean hasReviews = teacherReviewItems.size() > 0;
            boolean subscribed = SyncManagerHolder.getInstance().isPurchased(talkGroupSubjectId);
            teacherReviewAdapter = new TeacherReviewAdapter(this, teacherReviewItems, teacherEvalItems, subscribed, hasReviews);
            teacherReviewAdapter.setMaxVoiceSeconds(60);
            teacherReviewAdapter.setSubscribeListener(new TeacherReviewAdapter.SubscribeListener() {
                @Override
                public void onSubscribeClick() {
                    subscribeTeacherEval();
                }
            });
            teacherReviewAdapter.setMessageListener(new TeacherReviewAdapter.MessageActionListener() {
                @Override
                public void onContentClick(RecyclerView.ViewHolder viewHolder, int position) {
                    // A tap on another voice row selects and plays it on slot 3. A second tap on
                    // the selected row stops playback and clears the selection.
                    if (viewHolder instanceof TeacherReviewAdapter.VoiceViewHolder) {
                        if (teacherReviewAdapter.getSelectedPosition() != position) {
                            teacherReviewAdapter.selectPosition(position);
                            playItem(teacherReviewAdapter.getMessage(position));
                        } else {
                            stopAudio();
                            teacherReviewAdapter.refreshSelection();
                        }
                    }
                }

                @Override
                public void onImageClick(RecyclerView.ViewHolder viewHolder, int position) {
                    // Plays the audio of each record whose msgId equals the tapped review's rank,
                    // through playTeacherReview on slot 0.
                    if (teacherReviewItems != null && position < teacherReviewItems.size()) {
                        RankedItem item = teacherReviewItems.get(position);
                        if (teacherEvalItems != null && teacherEvalItems.size() > 0) {
                            for (QuestRecord record : teacherEvalItems) {
                                if (record.msgId == item.rank) {
                                    String fileName = String.format("%s%s", "http://download.example/zuizui/quest/",
                                            record.filePath);
                                    playTeacherReview(fileName, position);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onAvatarClick(RecyclerView.ViewHolder viewHolder, int position) {
                }

                @Override
                public void onNameClick(RecyclerView.ViewHolder viewHolder, int position) {
                }

                @Override
                public void onContentLongClick(RecyclerView.ViewHolder viewHolder, int position) {
                }
            });
            // Starts the review list at the same top margin as the chat list, so that the prompt
            // card and image above do not cover the first row.
            teacherReviewAdapter.setFirstItemTopMargin(chatAdapter.getFirstTopMargin());
            chatListView.setAdapter(teacherReviewAdapter);
            scrollTeacherList();
            hideRecordButton();
            hidePlayAudioButton(false);
            hideSendButton(false);
        }
    }

    private void deleteOggFile() {
        String fileName = getOggPath();
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Sends a text message in text mode. It needs a voice upload URL from SyncManagerHolder;
     * without one an error toast is shown and nothing is sent.
     */
    private void sendTextMessage(String content) {
        String uploadUrl = SyncManagerHolder.getInstance().getVoiceUploadUrl();
        if (TextUtils.isEmpty(uploadUrl)) {
            AppUtils.showLongToast("Error, no put voice url");
            return;
        }
        SyncManagerHolder.getInstance().nextVoiceId();
        SendMessageTask task = new SendMessageTask("\u6b63\u5728\u53d1\u9001\u6d88\u606f...");
        task.userVoiceId = 0;
        task.talkGroupTag = talkGroupTag;
        task.voiceUrl = uploadUrl;
        task.filePath = null;
        task.voiceLength = 0;
        task.execute();
    }

    /**
     * Any failure while deleting the kept take is only printed, so cleanup in finish carries on.
     */
    private void deleteRecordFile() {
        try {
            String fileName = getRecordFilePath();
            AppUtils.deleteFile(new File(fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares days only. A jump to another step of the opening day still counts as the current
     * quest.
     */
    private boolean isCurrentQuest() {
        return currentDayCount == questDayCount;
    }

    /**
     * Shown once per user, through the activity registered in CiDaoApplication, after the reward
     * step ends.
     */
    private void showEvalEndHint() {
        if (!UserPrefs.isUserHint("hint_first_use_talk_room_eval_end_hint")) {
            new MaterialDialog.Builder(CiDaoApplication.getCurrentActivity())
                    .title("\u8bc4\u5ba1\u7ed3\u675f")
                    .content("\u611f\u8c22\u4f60\u7684\u8010\u5fc3\u548c\u8ba4\u771f\u3002\u4f60\u7684\u8ba4\u771f\u540c\u6837\u4f1a\u6362\u6765\u522b\u4eba\u5bf9\u4f60\u7684\u8d5e\u7f8e\u3002")
                    .cancelable(false)
                    .positiveText("\u786e\u5b9a")
                    .show();
            UserPrefs.setUserHint(true, "hint_first_use_talk_room_eval_end_hint");
        }
    }

    private boolean hasRecordFile() {
        String fileName = getRecordFilePath();
        return new File(fileName).exists();
    }

    /**
     * Stage 0 hides the record, play and send buttons and the rating panel. Callers such as
     * resetTalkState then rely on updateInputState to show the right buttons.
     */
    private void showRecordStage(boolean animate) {
        hideRecordButton();
        hidePlayAudioButton(animate);
        hideSendButton(animate);
        hideEvalView();
        setEvalStage(0);
    }

    /**
     * Rating others is required only for voice messages on the opening day of a daily room.
     */
    private boolean isEvalRequired() {
        if (messageType == 1) {
            return false;
        }
        if (isCurrentQuest()) {
            return talkRoomType == 0;
        }
        return false;
    }

    /**
     * True when the last adapter row is visible. addChatItem checks this before adding, to decide
     * whether to follow the new message.
     */
    private boolean isAtListBottom() {
        LinearLayoutManager manager = chatLayoutManager;
        return manager != null && manager.findLastVisibleItemPosition() == chatAdapter.getItemCount() - 1;
    }

    private boolean isCurrentDailyQuest() {
        if (isCurrentQuest()) {
            return talkRoomType == 0;
        }
        return false;
    }

    /**
     * Advances to the next rated item. Index 2 of 3 becomes 3, which ends the pass with the done
     * stage and finishEvaluation. A valid index locks the rating buttons for one second, resets
     * their icons, updates the n/total label and plays the item on slot 1.
     */
    private void playNextEvalItem() {
        AudioPlayer2.getInstance().stop();
        int position = currentIndex + 1;
        currentIndex = position;
        if (position >= 0 && position < talkItems.size()) {
            setButtonsEnabled(false);
            // Removing any pending unlock first means that only the latest one-second lock
            // re-enables the buttons, so quick taps cannot unlock them early.
            messageHandler.removeMessages(2);
            messageHandler.sendEmptyMessageDelayed(2, 1000L);
            likeVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_like_unselected);
            banVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_ban_unselected);
            updateEvalIndicator();
            playEvalItem(currentIndex);
        } else if (currentIndex >= talkItems.size()) {
            setButtonsEnabled(false);
            showDoneStage(false);
            finishEvaluation();
        }
    }

    /**
     * A tag matching the last saved tag within RECENT_WINDOW_MS enables evaluation at once. Any
     * other tag disables it and subscribes to the tag, after which a matching PushTagsEvent can
     * enable it.
     */
    private void setTalkGroupTag(String tag) {
        talkGroupTag = tag;
        if (isRecentTalkGroup(tag)) {
            setEvaluationEnabled(true);
        } else {
            setEvaluationEnabled(false);
            TalkGroupSubscriber.subscribe(tag);
        }
    }

    /**
     * Shows position and total, for example "1/5" for index 0 of five items. The clamp keeps an
     * index of -1 showing as 1.
     */
    private void updateEvalIndicator() {
        ArrayList<RankedItem> items = talkItems;
        int count = items != null ? items.size() : 0;
        String content = String.format("%d/%d", Integer.valueOf(getCurrentIndexClamped() + 1), Integer.valueOf(count));
        evalIndicatorText.setText(content);
    }

    /**
     * Fits the prompt image and pushes the chat list down by the image's height. The ratio is
     * width/height but at least 1.4: 800x400 gives 2.0 and, on a 1000 px card, adds 500 px, while
     * a tall 400x800 image is clamped to 1.4 and adds about 714 px.
     */
    private void adjustImageAspectRatio(int pixW, int pixH) {
        float actualRatio = Math.max(1.4F, pixW * 1.0F / pixH);
        if (talkContentImage != null && actualRatio > 0.0F) {
            float imgHeight = getImageMaxWidth() * 1.0F / actualRatio;
            talkContentImage.setAspectRatio(actualRatio);
            ChatListAdapter adapter = chatAdapter;
            if (adapter != null) {
                int baseHeight = adapter.getFirstTopMargin() + (int) imgHeight;
                chatAdapter.setFirstTopMargin(baseHeight);
            }
        }
    }

    /**
     * On the opening day the label shows earlier likes and this room's likes, for example total 12
     * and current 3 gives "9, 3". After a jump it shows only the current count.
     */
    private void updateLikeNumber() {
        if (isCurrentQuest()) {
            int count = getLikeCount();
            int previousCount = getTotalLikes() - count;
            likeNumberText.setText(String.format("%d, %d", Integer.valueOf(previousCount), Integer.valueOf(count)));
        } else {
            int count = getLikeCount();
            likeNumberText.setText(String.format("%d", Integer.valueOf(count)));
        }
    }

    private void setCurrentIndex(int position) {
        currentIndex = position;
    }

    /**
     * Binds every view and hides the record, play and send buttons until a stage method shows
     * them. Below API 21 the card margins and height are set in code and compat padding is turned
     * on.
     */
    private void initViews() {
        backButtonContainer = (FrameLayout) findViewById(R.id.backButton_FrameLayout);
        toolbarTitleContainer = (RelativeLayout) findViewById(R.id.toolbarTitleContainer_RelativeLayout);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle_TextView);
        arrowDownImage = (ImageView) findViewById(R.id.arrowDown_ImageView);
        likeNumberGroup = (LinearLayout) findViewById(R.id.likeNumberGroup);
        likeNumberText = (TextView) findViewById(R.id.likeNumber_TextView);
        talkContentCard = (CardView) findViewById(R.id.talkContentGroup);
        talkThemeText = (TextView) findViewById(R.id.talkTheme_TextView);
        talkContentVoiceProgress = (ProgressWheel) findViewById(R.id.talkContentGroup_voiceProgressWheel);
        voicePlayImage = (ImageView) findViewById(R.id.voicePlay_ImageView);
        talkContentImageCard = (CardView) findViewById(R.id.talkContentImageContainer);
        talkContentImage = (SimpleDraweeView) findViewById(R.id.talkContentImage_DraweeView);
        talkContentImageContainer = (FrameLayout) findViewById(R.id.talkContentDraweeViewContainer);
        teacherEvalContainer = (RelativeLayout) findViewById(R.id.teacherEvalContainer_RelativeLayout);
        teacherEvalSwitch = (SwitchCompat) findViewById(R.id.teacherEvalSwitchButton_SwitchCompat);
        teacherEvalContainer.setVisibility(View.GONE);
        talkContentShowButton = (FrameLayout) findViewById(R.id.talkContentShowButton_FrameLayout);
        recordButton = (ActionButton) findViewById(R.id.recordActionButton);
        sendButton = (ActionButton) findViewById(R.id.sendActionButton);
        playAudioButton = (ActionButton) findViewById(R.id.playAudioActionButton);
        playAudioProgress = (ProgressWheel) findViewById(R.id.playAudio_ProgressWheel);
        messageSendButton = (ActionButton) findViewById(R.id.messageSendActionButton);
        recordStateHintGroup = (ViewGroup) findViewById(R.id.recordStateHintGroup);
        recordStateHintGroup.setVisibility(View.GONE);
        recordVoiceHintImage = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
        recordVolumeHintImage = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
        cancelSendVoiceImage = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
        recordHintText = (TextView) findViewById(R.id.record_hint_TextView);
        recordTimerHintText = (TextView) findViewById(R.id.record_timer_hint_TextView);
        recordTimeoutHintText = (TextView) findViewById(R.id.record_timeout_hint_TextView);
        recordStateProgress = (ProgressWheel) findViewById(R.id.recordStateHintProgress_wheel);
        evalViewContainer = (FrameLayout) findViewById(R.id.evalViewContainer);
        evalBeginGroup = (RelativeLayout) findViewById(R.id.evalBeginGroup);
        evalGroup = (LinearLayout) findViewById(R.id.evalGroup);
        voicePlayControlGroup = (FrameLayout) findViewById(R.id.voicePlayControlGroup);
        voicePlayButtonImage = (ImageView) findViewById(R.id.voicePlayImageView);
        voicePauseImage = (ImageView) findViewById(R.id.voicePauseImageView);
        currentTimeText = (TextView) findViewById(R.id.currentTimeTextView);
        totalTimeText = (TextView) findViewById(R.id.totalTimeTextView);
        voiceSeekBar = (AppCompatSeekBar) findViewById(R.id.voiceSeekBar);
        banVoiceGroup = (LinearLayout) findViewById(R.id.banVoiceGroup);
        likeVoiceGroup = (LinearLayout) findViewById(R.id.likeVoiceGroup);
        nextVoiceGroup = (LinearLayout) findViewById(R.id.nextVoiceGroup);
        banVoiceButton = (ActionButton) findViewById(R.id.banVoice_ActionButton);
        likeVoiceButton = (ActionButton) findViewById(R.id.likeVoice_ActionButton);
        nextVoiceButton = (ActionButton) findViewById(R.id.nextVoice_ActionButton);
        evalIndicatorText = (TextView) findViewById(R.id.evalIndicator_TextView);
        likeMessageText = (TextView) findViewById(R.id.likeMessage_TextView);
        chatListView = (RecyclerView) findViewById(R.id.chatListView);
        if (Build.VERSION.SDK_INT < 21) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) talkContentCard.getLayoutParams();
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.talk_group_content_cardView_top_margin);
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.talk_group_content_cardView_margin);
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.talk_group_content_cardView_margin);
            layoutParams.height = (int) getResources().getDimension(R.dimen.talk_group_content_cardView_height);
            talkContentCard.setUseCompatPadding(true);
            talkContentCard.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) talkContentImageCard.getLayoutParams();
            imageLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.talk_group_content_cardView_margin);
            imageLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.talk_group_content_cardView_margin);
            imageLayoutParams.topMargin = 0;
            talkContentImageCard.setLayoutParams(imageLayoutParams);
            talkContentImageCard.setUseCompatPadding(true);
        }
        // Starts the prompt wheel idle with its main rim color.
        talkContentVoiceProgress.stopSpinning();
        talkContentVoiceProgress.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color));
        recordButton.hide();
        playAudioButton.hide();
        sendButton.hide();
        playAudioProgress.setVisibility(View.INVISIBLE);
        playAudioProgress.stopSpinning();
        // Play and send buttons scale in and out by default. The show and hide methods switch this
        // to NONE when asked not to animate.
        ActionButton.Animations showAnimation = ActionButton.Animations.SCALE_UP;
        playAudioButton.setShowAnimation(showAnimation);
        ActionButton.Animations hideAnimation = ActionButton.Animations.SCALE_DOWN;
        playAudioButton.setHideAnimation(hideAnimation);
        sendButton.setShowAnimation(showAnimation);
        sendButton.setHideAnimation(hideAnimation);
    }

    /**
     * Toggles the adapter's subscribe row from the current purchase state, then redraws the list.
     * An IdValueT event for the subject calls it.
     */
    private void refreshTeacherSubscription() {
        if (SyncManagerHolder.getInstance().isPurchased(talkGroupSubjectId)) {
            teacherReviewAdapter.setShowSubscribeItem(true);
        } else {
            teacherReviewAdapter.setShowSubscribeItem(false);
        }
        teacherReviewAdapter.notifyDataSetChanged();
    }

    /**
     * Besides enabling the views, it sets the pressed color to the normal color when disabled, so
     * that the locked buttons give no press feedback.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (enabled) {
            banVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
            likeVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
            nextVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
        } else {
            banVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
            likeVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
            nextVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
        }
        banVoiceGroup.setEnabled(enabled);
        likeVoiceGroup.setEnabled(enabled);
        nextVoiceGroup.setEnabled(enabled);
        banVoiceButton.setEnabled(enabled);
        likeVoiceButton.setEnabled(enabled);
        nextVoiceButton.setEnabled(enabled);
    }

    /**
     * Only updates while slot 1 is playing, so the poll can keep running after playback ends
     * without touching the labels.
     */
    private void updatePlayProgress() {
        if (!AudioPlayer2.getInstance().isPlayingId(1)) {
            return;
        }
        setPlayProgress(AudioPlayer2.getInstance().getCurrentPosition(1), AudioPlayer2.getInstance().getDuration(1));
    }

    /**
     * Draws the toolbar title, theme and prompt image from the step fields. The image gets
     * loading, failure and retry drawables plus a listener that sizes the chat margin once. The
     * play button shows only for video or voice steps.
     */
    private void updateTalkContent() {
        arrowDownImage.setVisibility(View.GONE);
        toolbarTitle.setText(toolbarTitleText);
        talkThemeText.setText(talkTheme);
        if (talkImageUri != null) {
            talkContentImageCard.setVisibility(View.VISIBLE);
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_image_loading_gray);
            ScalingUtils.ScaleType type = ScalingUtils.ScaleType.CENTER_INSIDE;
            GenericDraweeHierarchy hierarchy = builder.setPlaceholderImage(drawable, type)
                    .setFailureImage(getResources().getDrawable(R.drawable.ic_image_load_fail_gray), type)
                    .setRetryImage(getResources().getDrawable(R.drawable.ic_image_load_fail_gray), type)
                    .build();
            talkContentImage.setHierarchy(hierarchy);
            BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo info, @Nullable Animatable animatable) {
                    // A null info carries no size, so the margin is left for a later callback.
                    if (info == null) {
                        return;
                    }
                    imageLoadFailed = false;
                    // Only the first load result adjusts the margin, so a reload does not add
                    // the height again.
                    if (!imageSizeAdjusted) {
                        adjustImageAspectRatio(info.getWidth(), info.getHeight());
                    }
                    imageSizeAdjusted = true;
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // On failure the margin is sized as if the image were max width by 192 px. A
                    // 1000 px card gives a ratio of about 5.2 and adds 192 px.
                    imageLoadFailed = true;
                    if (!imageSizeAdjusted) {
                        adjustImageAspectRatio(getImageMaxWidth(), 192);
                    }
                    imageSizeAdjusted = true;
                }

                @Override
                public void onSubmit(String id, Object callerContext) {
                    imageLoadFailed = false;
                }
            };
            // Tap-to-retry lets the failure drawable reload the image. imageController is kept for
            // onTalkImageClick.
            imageController = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener).setTapToRetryEnabled(true).setUri(talkImageUri).build();
            AbstractDraweeController controller = (AbstractDraweeController) imageController;
            talkContentImage.setController(controller);
        } else {
            talkContentImageCard.setVisibility(View.GONE);
        }
        if (hasTalkMedia()) {
            talkContentShowButton.setVisibility(View.VISIBLE);
        } else {
            talkContentShowButton.setVisibility(View.GONE);
        }
    }

    private void likeCurrentItem() {
        likeItem(getCurrentIndexClamped());
    }

    /**
     * Updates the labels and the seek bar percent. 15000 of 60000 ms gives 25. The 0.001 keeps the
     * division defined when the duration is 0.
     */
    private void setPlayProgress(int currentPos, int duration) {
        currentTimeText.setText(AppUtils.formatClock(currentPos));
        totalTimeText.setText(AppUtils.formatClock(duration));
        double current = currentPos * 100.0F;
        double total = duration;
        voiceSeekBar.setProgress((int) (current / (total + 0.001)));
    }

    /**
     * Locks the buttons, marks the like icon, and adds the item to likedItems only once. It shows
     * a message with the title cut to 10 characters plus "...", then moves on after 600 ms. A null
     * item still moves on.
     */
    private void likeItem(int position) {
        setButtonsEnabled(false);
        likeVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_like_selected);
        RankedItem item = getEvalItem(position);
        if (item != null && !likedItems.contains(item)) {
            likedItems.add(item);
            String name;
            if (!TextUtils.isEmpty(item.title)) {
                name = item.title;
            } else {
                name = "";
            }
            showLikeMessage(String.format("\u4f60\u4e3a %s \u9001\u4e86\u4e00\u4e2a\u8d5e\uff01",
                    name.length() > 10 ? name.substring(0, 10) + "..." : name));
        }
        playNextDelayed();
    }

    /**
     * Reads the recorder volume only while it is recording, but posts itself again every 100 ms
     * either way, until stopVolumeUpdates removes it.
     */
    private void updateRecordVolume() {
        if (volumeHandler != null) {
            SpeechRecognitionRecorder recorder = speechRecorder;
            if (recorder != null && recorder.isRecording()) {
                int volume = speechRecorder.getVolume();
                volumeHandler.sendEmptyMessage(volume);
            }
            volumeHandler.postDelayed(volumeRunnable, 100L);
        }
    }

    /**
     * Average plus 5 seconds, in milliseconds. An average of 20 gives 25000, and no average gives
     * 30000.
     */
    private int getRecordTimeoutMs() {
        int averageSec = recordAverageLength;
        if (averageSec <= 0) {
            return 30000;
        }
        averageSec += 5;
        return averageSec * SECOND_MS;
    }

    private void loadTeacherReviews() {
        new TeacherReviewLoadTask("\u6559\u5e08\u70b9\u8bc4\u83b7\u53d6\u4e2d...").execute();
    }

    /**
     * Creates the vertical list (orientation 1), the empty chat and review lists and the chat
     * adapter with the base top margin. Turning off change animations stops rows from cross-fading
     * when the playing state is refreshed.
     */
    private void initChatList() {
        chatLayoutManager = new LinearLayoutManager(this);
        chatLayoutManager.setOrientation(1);
        chatListView.setLayoutManager(chatLayoutManager);
        chatItems = new ArrayList<>();
        teacherReviewItems = new ArrayList<>();
        chatAdapter = new ChatListAdapter(this, chatItems);
        int baseTopMargin = (int) getResources().getDimension(R.dimen.talk_group_chat_list_base_top_margin);
        chatAdapter.setFirstTopMargin(baseTopMargin);
        chatAdapter.setBubbleWidth(60);
        chatAdapter.setListener(new ChatListAdapter.ItemClickListener() {
            @Override
            public void onContentClick(RecyclerView.ViewHolder viewHolder, int position) {
                // Voice rows play or stop only when canListen allows it. Otherwise the toast
                // differs between the stage 4 case in the teacher view and the case where the user
                // has not yet sent and rated.
                if (viewHolder instanceof ChatListAdapter.VoiceMessageHolder) {
                    if (canListen()) {
                        if (chatAdapter.getPlayingPosition() != position) {
                            chatAdapter.setPlayingPosition(position);
                            playItem(chatAdapter.getMessage(position));
                        } else {
                            stopAudio();
                            chatAdapter.resetPlaying();
                        }
                    } else if (chatAdapter.isVoiceMode() && getEvalStage() == 4) {
                        AppUtils.showLongToast("\u6b63\u5728\u8bc4\u5ba1\u4e2d\uff0c\u4e0d\u80fd\u4f7f\u7528\u8be5\u529f\u80fd");
                    } else {
                        AppUtils.showLongToast("\u53d1\u9001\u5b8c\u8bed\u97f3\u548c\u8bc4\u5ba1\u624d\u80fd\u542c\u3002");
                    }
                }
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder viewHolder, int position) {
                // A long press on a voice row opens the report menu only when canReportItem allows
                // it.
                if (viewHolder instanceof ChatListAdapter.VoiceMessageHolder) {
                    if (canReportItem()) {
                        showItemMenu(chatAdapter.getMessage(position));
                    } else {
                        AppUtils.showLongToast("\u53d1\u9001\u5b8c\u8bed\u97f3\u548c\u8bc4\u5ba1\u624d\u80fd\u6267\u884c\u6b64\u64cd\u4f5c\u3002");
                    }
                }
            }

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder viewHolder, int position) {
            }

            @Override
            public void onNameClick(RecyclerView.ViewHolder viewHolder, int position) {
            }
        });
        chatListView.setAdapter(chatAdapter);
        chatAdapter.notifyDataSetChanged();
        RecyclerView.ItemAnimator animator = chatListView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Returns 0 when the step has no numeric talk group tag; the recognizer then keys by talk group tag, and
     * messages send 0. Always uses the quest's own day and step.
     */
    private int getQuestItemId() {
        Quest quest = getQuest();
        return quest != null ? quest.getTalkGroupId(questDayCount, questStepItemIdx) : 0;
    }

    /**
     * Registers this activity for all taps. The record button gets its own touch listener for
     * press, release and slide-to-cancel, and the teacher-review switch gets a change listener.
     */
    private void initListeners() {
        toolbarTitleContainer.setOnClickListener(this);
        likeNumberGroup.setOnClickListener(this);
        backButtonContainer.setOnClickListener(this);
        talkContentCard.setOnClickListener(this);
        talkContentImageContainer.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        messageSendButton.setOnClickListener(this);
        playAudioButton.setOnClickListener(this);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Press schedules the long-press start, release stops or cancels, and move only
                // updates the hint views for the finger's position and the elapsed time.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    recordButton.setState(ActionButton.State.PRESSED);
                    onRecordPress();
                    hideShowcase();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    recordButton.setState(ActionButton.State.NORMAL);
                    onRecordRelease();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // Past the limit, only the timeout hint stays visible, wherever the finger is.
                    if (recordElapsedSeconds > getRecordMaxSeconds()) {
                        recordVoiceHintImage.setVisibility(View.GONE);
                        recordVolumeHintImage.setVisibility(View.GONE);
                        recordHintText.setVisibility(View.GONE);
                        recordTimerHintText.setVisibility(View.GONE);
                        cancelSendVoiceImage.setVisibility(View.GONE);
                        recordTimeoutHintText.setVisibility(View.VISIBLE);
                    } else {
                        // Inside the last ten seconds the countdown replaces the volume icons.
                        // Example: limit 35 and 28 s elapsed shows 7.
                        if (recordElapsedSeconds >= getRecordMaxSeconds() - 10 && recordElapsedSeconds <= getRecordMaxSeconds()) {
                            int seconds = getRecordMaxSeconds() - recordElapsedSeconds;
                            // a finger above the button means the recording will be cancelled
                            if (motionEvent.getY() < 0.0F) {
                                recordHintText.setText("\u677e\u5f00\u53d6\u6d88");
                                recordVoiceHintImage.setVisibility(View.GONE);
                                recordVolumeHintImage.setVisibility(View.GONE);
                                recordTimerHintText.setVisibility(View.GONE);
                                cancelSendVoiceImage.setVisibility(View.VISIBLE);
                                return true;
                            }
                            recordHintText.setText("\u4e0a\u6ed1\u53d6\u6d88");
                            recordVoiceHintImage.setVisibility(View.GONE);
                            recordVolumeHintImage.setVisibility(View.GONE);
                            recordTimerHintText.setVisibility(View.VISIBLE);
                            recordTimerHintText.setText(String.valueOf(seconds));
                            cancelSendVoiceImage.setVisibility(View.GONE);
                            return true;
                        }
                        // Outside the countdown, a finger above the button shows the cancel icon,
                        // and a finger on the button shows the volume icons.
                        if (motionEvent.getY() < 0.0F) {
                            recordHintText.setText("\u677e\u5f00\u53d6\u6d88");
                            recordVoiceHintImage.setVisibility(View.GONE);
                            recordVolumeHintImage.setVisibility(View.GONE);
                            recordTimerHintText.setVisibility(View.GONE);
                            cancelSendVoiceImage.setVisibility(View.VISIBLE);
                        } else {
                            recordHintText.setText("\u4e0a\u6ed1\u53d6\u6d88");
                            recordVoiceHintImage.setVisibility(View.VISIBLE);
                            recordVolumeHintImage.setVisibility(View.VISIBLE);
                            recordTimerHintText.setVisibility(View.GONE);
                            cancelSendVoiceImage.setVisibility(View.GONE);
                        }
                    }
                }
                // Consuming every event, including ACTION_DOWN, is what keeps MOVE and UP events
                // coming to this listener.
                return true;
            }
        });
        evalBeginGroup.setOnClickListener(this);
        voicePlayControlGroup.setOnClickListener(this);
        banVoiceGroup.setOnClickListener(this);
        likeVoiceGroup.setOnClickListener(this);
        nextVoiceGroup.setOnClickListener(this);
        banVoiceButton.setOnClickListener(this);
        likeVoiceButton.setOnClickListener(this);
        nextVoiceButton.setOnClickListener(this);
        voiceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        teacherEvalSwitch.setChecked(false);
        teacherEvalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any list playback on slot 3 is stopped first, because the adapter that owns the
                // playing row is about to change.
                if (AudioPlayer2.getInstance().isPlayingId(3)) {
                    AudioPlayer2.getInstance().stop();
                    resetPlayingItems();
                }
                // On: reuse the loaded reviews if there are any, otherwise load them. Off: restore
                // the chat list and its stage if chat items exist, otherwise reload the room data.
                if (isChecked) {
                    if (teacherReviewItems != null && !teacherReviewItems.isEmpty()) {
                        hideRecordButton();
                        hidePlayAudioButton(false);
                        hideSendButton(false);
                        chatAdapter.setVoiceMode(true);
                        teacherReviewAdapter.setData(teacherReviewItems, teacherEvalItems);
                        chatListView.setAdapter(teacherReviewAdapter);
                        scrollTeacherList();
                    } else {
                        loadTeacherReviews();
                    }
                } else if (chatItems != null && !chatItems.isEmpty()) {
                    chatAdapter.setVoiceMode(false);
                    chatAdapter.setMessages(chatItems);
                    chatListView.setAdapter(chatAdapter);
                    chatAdapter.notifyDataSetChanged();
                    restoreEvalStage();
                } else {
                    loadTalkData();
                }
            }
        });
    }

    /**
     * Screen width minus the card margin on both sides, the width the prompt image is fitted to.
     */
    private int getImageMaxWidth() {
        return (int) (AppUtils.getScreenWidth(this)
                - getResources().getDimension(R.dimen.talk_group_content_cardView_margin) * 2.0F);
    }

    /**
     * True for video (0) and voice (1) steps, the two that have something to play from the prompt
     * card.
     */
    private boolean hasTalkMedia() {
        int type = contentType;
        return type == 0 || type == 1;
    }

    /**
     * Confirms a report on a chat item and, on accept, sends it as report type 0 through
     * reportUserItem, which refuses the user's own items.
     */
    private void confirmReport(final RankedItem item) {
        new MaterialDialog.Builder(this)
                .title("\u4e3e\u62a5")
                .content(String.format("\u8be5\u7528\u6237\u7684\u8bed\u97f3\u5185\u5bb9\u4e0d\u7b26\u5408\u5f53\u524d\u4e3b\u9898\uff0c\u6211\u8981\u4e3e\u62a5\u3002\u4e3e\u62a5\u64cd\u4f5c\u5c06\u82b1\u8d39%d\u91d1\u5e01\u3002",
                        Integer.valueOf(10)))
                .positiveText("\u4e3e\u62a5")
                .negativeText("\u53d6\u6d88")
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        reportUserItem(item);
                    }
                })
                .show();
    }

    /**
     * Keeps the index inside the rated list. -1 becomes 0 and an index past the end becomes the
     * last. With an empty list and index 0 or more it returns -1, which getEvalItem treats as no
     * item.
     */
    private int getCurrentIndexClamped() {
        int position = currentIndex;
        if (position >= 0 && position < talkItems.size()) {
            return currentIndex;
        }
        if (currentIndex < 0) {
            return 0;
        }
        return talkItems.size() - 1;
    }

    /**
     * Pauses slot 1 while the dialog is up. The coin check runs again on confirm, because the
     * points shown in the dialog may not reflect the total when the user accepts.
     */
    private void showBanDialog() {
        AudioPlayer2.getInstance().pause(1);
        new MaterialDialog.Builder(this)
                .cancelable(true)
                .title("\u4e3e\u62a5")
                .content(String.format("\u9009\u62e9\u4e3e\u62a5\u4e0d\u8ba4\u771f\u7684\u540c\u5b66\uff0c\u4f1a\u82b1\u8d39\u60a8%d\u91d1\u5e01\u3002\u60a8\u62e5\u6709%d\u91d1\u5e01\u3002",
                        Integer.valueOf(10), Integer.valueOf(SyncManagerHolder.getInstance().getCurrentPoint())))
                .negativeText("\u53d6\u6d88")
                .positiveText("\u4e3e\u62a5")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (10 > SyncManagerHolder.getInstance().getCurrentPoint()) {
                            AppUtils.showLongToast("\u60a8\u7684\u91d1\u5e01\u4e0d\u8db3");
                        } else {
                            banCurrentItem();
                        }
                    }
                })
                .show();
    }

    /**
     * Returns null for any out-of-range position or a null list, which playEvalItem treats as an
     * item to drop.
     */
    private RankedItem getEvalItem(int position) {
        ArrayList<RankedItem> items = talkItems;
        if (items != null && position >= 0 && position < items.size()) {
            return talkItems.get(position);
        }
        return null;
    }

    /**
     * Room type 1 looks the quest up by questId. Every other type, including 0 and 2, reads the
     * quest list at questIdx.
     */
    private Quest getQuest() {
        int type = talkRoomType;
        if (type != 0 && type != 2) {
            if (type == 1) {
                return SyncManagerHolder.getInstance().getQuest(questId);
            }
            return (Quest) SyncManagerHolder.getInstance().getQuestList().get(questIdx);
        }
        return (Quest) SyncManagerHolder.getInstance().getQuestList().get(questIdx);
    }

    /**
     * Prefixes a quest-relative media path with the base download location used for quest voices,
     * images and teacher audio.
     */
    private String buildQuestUrl(String path) {
        return String.format("%s%s", "http://download.example/zuizui/quest/", path);
    }

    /**
     * Seconds allowed for a take: average plus 15, or 60 when no average is known. An average of
     * 20 gives 35.
     */
    private int getRecordMaxSeconds() {
        int averageSec = recordAverageLength;
        if (averageSec <= 0) {
            return 60;
        }
        averageSec += 15;
        return averageSec;
    }

    /**
     * Generic exit confirmation. Only the positive button finishes the activity.
     */
    private void showExitDialog(String message) {
        new MaterialDialog.Builder(this)
                .content(message)
                .negativeText("\u53d6\u6d88")
                .positiveText("\u9000\u51fa")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Short practice items (average under 15 s) accept a 1 s take, and longer ones need 3 s.
     */
    private int getRecordMinSeconds() {
        if (recordAverageLength < 15) {
            return 1;
        }
        return 3;
    }

    /**
     * Non-cancelable retry prompt for the like-name list. Retry runs showLikeInfo again.
     */
    private void showLikeListLoadFailed() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("\u6717\u8bfb\u6210\u7ee9\u5355")
                .content("\u83b7\u8d5e\u8be6\u60c5\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002")
                .positiveText("\u91cd\u8bd5")
                .negativeText("\u53d6\u6d88")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showLikeInfo();
                    }
                })
                .show();
    }

    /**
     * Builds the like summary. Names are joined with a separator, the trailing separator is cut
     * with substring, and earlier likes are the total minus this room's count. An empty or null
     * list gives a single fixed sentence instead.
     */
    private void showLikeList(ArrayList<String> likeNames) {
        int previousCount = getTotalLikes() - getLikeCount();
        int likedCount = getLikeCount();
        String msgText;
        if (likeNames != null && !likeNames.isEmpty()) {
            String text = String.format("\u4f60\u4e4b\u524d\u7684\u6717\u8bfb\u83b7\u8d5e%d\u4e2a\uff0c\u672c\u6b21\u6717\u8bfb\u83b7\u8d5e%d\u4e2a\u3002\u8981\u7ee7\u7eed\u52aa\u529b\u54e6\u3002\n\n\u6700\u8fd1\uff0c",
                    Integer.valueOf(previousCount), Integer.valueOf(likedCount));
            Iterator<String> iterator = likeNames.iterator();
            while (iterator.hasNext()) {
                text = text + iterator.next() + "\u3001";
            }
            msgText = text.substring(0, text.length() - 1) + "\u7b49\u540c\u5b66\uff0c\u8ba4\u53ef\u4f60\u7684\u52aa\u529b\uff01";
        } else {
            msgText = String.format("\u8fd8\u6ca1\u6709\u4eba\u4e3a\u4f60\u70b9\u8d5e\uff0c\u4f60\u8ba4\u771f\u6717\u8bfb\u4e86\u5417\uff1f");
        }
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .autoDismiss(false)
                .title("\u6717\u8bfb\u6210\u7ee9\u5355")
                .content(msgText)
                .positiveText("\u786e\u5b9a")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * During stage 4 the message goes to the label above the rating panel and is cleared one
     * second later (message 1). Outside stage 4 a short toast is used. Empty text does nothing.
     */
    private void showLikeMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (getEvalStage() == 4) {
            likeMessageText.setText(message);
            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessageDelayed(1, 1000L);
        } else {
            AppUtils.showToastWithDuration(message, 0);
        }
    }

    /**
     * Day 0 images are bundled resources found by name, and a resource id of 0 means not found and
     * gives null. Any other day builds a remote URL from the quest's image path.
     */
    private Uri getImageUri(int dayCnt, int itemIdx) {
        Quest quest = getQuest();
        if (quest == null) {
            return null;
        }
        if (dayCnt >= 0 && dayCnt < 1) {
            int resourceId = AppUtils.getResourceId(quest.getImageName(dayCnt, itemIdx));
            if (resourceId != 0) {
                return AppUtils.getResourceUri(resourceId);
            }
        } else {
            String url = buildQuestUrl(quest.getImageUrl(dayCnt, itemIdx));
            if (!TextUtils.isEmpty(url)) {
                return Uri.parse(url);
            }
        }
        return null;
    }

    /**
     * Appends one new teacher review to the visible adapter and scrolls to it. A null item is
     * ignored.
     */
    private void addTeacherReview(RankedItem item) {
        if (item == null) {
            return;
        }
        teacherReviewAdapter.appendMessage(item);
        scrollTeacherList();
    }

    /**
     * Looks the text up by questStepItemIdx, not currentStepItemIdx. When no quest is found it
     * shows a toast and returns null.
     */
    private String getStepContent() {
        Quest quest = getQuest();
        if (quest == null) {
            AppUtils.showLongToast("\u8bed\u97f3\u5ba4\u6570\u636e\u52a0\u8f7d\u5931\u8d25");
            return null;
        }
        return quest.getMessageTextCurrent(questStepItemIdx);
    }

    /**
     * Opens the comment screen with a fixed extra and a minimum text length of 5, used for the
     * unban request in showBannedDialog.
     */
    private void toCommentPage() {
        Intent intent = new Intent(this, ActivityComment.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "talkroom:deban;");
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5);
        startActivity(intent);
    }

    /**
     * On the opening day the file is keyed by the opening step; after a jump, by the displayed day
     * and step.
     */
    private String getTempRecordPath() {
        if (isCurrentQuest()) {
            return buildTempRecordPath(questDayCount, questStepItemIdx);
        }
        return buildTempRecordPath(currentDayCount, currentStepItemIdx);
    }

    /**
     * Shows the buttons for the saved stage again, without animation, after the switch returns
     * from the teacher-review view. Values outside 0 to 5 change nothing.
     */
    private void restoreEvalStage() {
        int stage = evalStage;
        if (stage == 0) {
            showRecordStage(false);
        } else if (stage == 1) {
            showRecordedStage(false);
        } else if (stage == 2) {
            showSendReadyStage(false);
        } else if (stage == 3) {
            showEvalBeginStage(false);
        } else if (stage == 4) {
            showEvaluatingStage(false);
        } else if (stage == 5) {
            showDoneStage(false);
        }
    }

    /**
     * Path of the compressed copy that EvalJudge sends for recognition. Unlike the record paths,
     * it always uses the displayed day and step and has no default name.
     */
    private String getOggPath() {
        String fileName = String.format("temp-%s-vp-%d-%d-%d.ogg.zz", UserPrefs.getUserId(),
                Integer.valueOf(questId), Integer.valueOf(currentDayCount), Integer.valueOf(currentStepItemIdx));
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * A ban push removes the banned item from the visible chat list, or from chatItems while the
     * teacher view is up.
     */
    private void handleBanMessage(RankedItem item) {
        if (item != null) {
            if (!chatAdapter.isVoiceMode()) {
                removeChatItem(item);
            } else {
                chatItems.remove(item);
            }
        }
    }

    private void banCurrentItem() {
        banItem(getCurrentIndexClamped());
    }

    /**
     * Example: user "u1", quest 7, day 2, step 3 gives "temp-u1-vp-7-2-3.mp3.zz" in the voice
     * cache directory.
     */
    private String buildTempRecordPath(int dayCnt, int itemIdx) {
        String fileName = questId >= 0 && dayCnt >= 0 && itemIdx >= 0
                ? String.format("temp-%s-vp-%d-%d-%d.mp3.zz", UserPrefs.getUserId(), Integer.valueOf(questId),
                Integer.valueOf(dayCnt), Integer.valueOf(itemIdx)) : TEMP_DEFAULT_FILE_NAME;
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * The like count label is refreshed on every like, but the name message is shown at most once
     * per TOAST_INTERVAL_MS. A like 1.5 s after the last one updates the count silently.
     */
    private void showLikedBy(String name) {
        updateLikeNumber();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (System.currentTimeMillis() - lastLikeToastTime > TOAST_INTERVAL_MS) {
            showLikeMessage(String.format("%s\u8d5e\u4e86\u4f60\uff01", name));
            lastLikeToastTime = System.currentTimeMillis();
        }
    }

    /**
     * Resets the overlay for a new take. The hint text set here is the one the
     * RecordingStoppedEvent handler checks to keep the take, while the move handler swaps it for
     * the cancel text when the finger slides up.
     */
    private void showRecordStateHint() {
        recordVoiceHintImage.setVisibility(View.VISIBLE);
        recordVolumeHintImage.setVisibility(View.VISIBLE);
        recordVolumeHintImage.setImageLevel(1);
        cancelSendVoiceImage.setVisibility(View.GONE);
        recordHintText.setVisibility(View.VISIBLE);
        recordHintText.setText("\u4e0a\u6ed1\u53d6\u6d88");
        recordTimerHintText.setVisibility(View.GONE);
        recordTimeoutHintText.setVisibility(View.GONE);
        recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Messages from other users are added to the visible chat list, or to chatItems while the
     * teacher view is up. Own messages are ignored here because the send callbacks add them. If
     * the user cannot listen yet, the list moves on by one row.
     */
    private void handleTalkMessage(RankedItem msg) {
        if (msg != null && !isSelf(msg.count)) {
            if (!chatAdapter.isVoiceMode()) {
                addChatItem(msg);
                if (!canListen()) {
                    scrollToNextItem();
                }
            } else {
                chatItems.add(msg);
            }
        }
    }

    /**
     * Explains the ban and offers an unban request, cancel, or a neutral action. In a daily room
     * with valid indexes the neutral action posts the step as completed before leaving; otherwise
     * it just leaves.
     */
    private void showBannedDialog() {
        String proceedText = talkRoomType == 0 && questIdx >= 0 && questStepItemIdx >= 0
                ? "\u76f4\u63a5\u5f97\u91d1" : "\u9000\u51fa\u8bed\u97f3\u5ba4";
        new MaterialDialog.Builder(this)
                .title("\u7981\u6b62\u53d1\u9001\u8bed\u97f3")
                .content("\u5443\u2026\u4f60\u5df2\u7ecf\u88ab\u7ba1\u7406\u5458\u4eba\u5de5\u5ba1\u6838\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u4e0e\u8bed\u97f3\u5ba4\u6d3b\u52a8\u3002\u4f60\u53ef\u4ee5\u76f4\u63a5\u5f97\u91d1\uff0c\u82e5\u662f\u60f3\u91cd\u65b0\u53c2\u4e0e\uff0c\u4f60\u53ef\u4ee5\u7533\u8bf7\u89e3\u5c01\uff0c\u8bf4\u660e\u7f18\u7531\u4ee5\u53ca\u4fdd\u8bc1\u4e0d\u518d\u72af\u6b64\u9519\u8bef\uff0c\u7ba1\u7406\u5458\u4f1a\u5b9a\u671f\u4eba\u5de5\u5ba1\u6838\uff0c\u89c6\u60c5\u51b5\u8003\u8651\u662f\u5426\u89e3\u5c01\u3002")
                .cancelable(false)
                .positiveText("\u7533\u8bf7\u89e3\u5c01")
                .negativeText("\u53d6\u6d88")
                .neutralText(proceedText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        toCommentPage();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (talkRoomType == 0 && questIdx >= 0 && questStepItemIdx >= 0) {
                            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questIdx, questStepItemIdx));
                        }
                        finish();
                    }
                })
                .show();
    }

    /**
     * Each teacher review push drops its cached audio first. The review is shown at once in the
     * teacher view; otherwise it is only kept when a review list has already been loaded, since an
     * empty list is loaded fully on the next switch-on.
     */
    private void handleTeacherEvalMessage(RankedItem item) {
        if (item != null) {
            deleteEvalCache(item);
            if (chatAdapter.isVoiceMode()) {
                addTeacherReview(item);
            } else {
                if (teacherReviewItems != null && teacherReviewItems.size() > 0) {
                    teacherReviewItems.add(item);
                }
            }
        }
    }

    /**
     * Shows one first-use guide: the prompt-card guide for video or voice steps when the play
     * button is visible, otherwise the record guide when the record button is visible. Each guide
     * is marked seen when shown.
     */
    private void showFirstUseHint() {
        if (hasTalkMedia()) {
            if (!UserPrefs.isUserHint("hint_first_use_talk_room_video_learn_hint")
                    && talkContentShowButton.getVisibility() == View.VISIBLE) {
                showVideoLearnShowcase();
                UserPrefs.setUserHint(true, "hint_first_use_talk_room_video_learn_hint");
            }
        } else if (!UserPrefs.isUserHint("hint_first_use_talk_room_record_hint")
                && recordButton.getVisibility() == View.VISIBLE) {
            showRecordShowcase();
            UserPrefs.setUserHint(true, "hint_first_use_talk_room_record_hint");
        }
    }

    /**
     * Maps an adapter position to an on-screen child by its offset from the first fully visible
     * row, plus one. Position 5 with row 3 first fully visible gives child 3. Positions above the
     * visible range give null.
     */
    private ChatListAdapter.VoiceMessageHolder getChatViewHolder(int position) {
        int targetIdx = position - chatLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (targetIdx >= 0) {
            ViewGroup group = chatListView;
            targetIdx++;
            View view = group.getChildAt(targetIdx);
            if (chatListView.getChildViewHolder(view) != null) {
                return (ChatListAdapter.VoiceMessageHolder) chatListView.getChildViewHolder(view);
            }
        }
        return null;
    }

    /**
     * Picks the dialog text by length. A take shorter than a third of the average gets the warning
     * text: with an average of 30 s, a 9 s take is warned and a 12 s take is not. With no average
     * the threshold is 0, so no warning is given.
     */
    private void confirmSendVoice() {
        double recordSeconds = getAudioDuration(getRecordFilePath());
        double averageSeconds = recordAverageLength;
        String title;
        String content;
        if (recordSeconds < averageSeconds / 3.0) {
            title = "\u8b66\u544a\uff01\uff01";
            content = "\u60a8\u7684\u8bed\u97f3\u65f6\u957f\u8f83\u77ed\u3002\u4e00\u5b9a\u8981\u628a\u7ec3\u4e60\u8bfb\u5b8c\uff0c\u8ba4\u771f\u51c6\u786e\u7684\u8bfb\u51fa\u6765\u3002\u4e0d\u8ba4\u771f\u6216\u6ca1\u8bfb\u5b8c\u7684\u540c\u5b66\uff0c\u4f1a\u88ab\u8b66\u544a\u6216\u8005\u7981\u8a00\uff01";
        } else {
            title = "\u5df2\u7ecf\u719f\u8bfb\uff0c\u53d1\u9001\u8bc4\u5ba1";
            content = "\u4e00\uff0c\u6309\u7167\u8001\u5e08\u6559\u7684\u65b9\u6cd5\u8bfb\u3002\u4e8c\uff0c\u5df2\u7ecf\u719f\u7ec3\u6717\u8bfb\u3002\u5b8c\u6210\u8fd9\u4e24\u70b9\uff0c\u624d\u80fd\u53d1\u9001\uff0c\u63a5\u53d7\u540c\u5b66\u8bc4\u5ba1\u548c\u8001\u5e08\u70b9\u8bc4\u3002\u4e0d\u8ba4\u771f\u7684\u540c\u5b66\u4f1a\u88ab\u8b66\u544a\u6216\u5c01\u7981\u54e6\u3002";
        }
        new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText("\u53d1\u9001")
                .negativeText("\u53d6\u6d88")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        sendVoice();
                        clearTeacherReviewItems();
                    }
                })
                .show();
    }

    /**
     * Same day and step choice as getTempRecordPath, for the kept take.
     */
    private String getRecordFilePath() {
        if (isCurrentQuest()) {
            return buildRecordPath(questDayCount, questStepItemIdx);
        }
        return buildRecordPath(currentDayCount, currentStepItemIdx);
    }

    /**
     * Opens fullscreen playback only when the playlist has items. Request code 5 and the video
     * type 2 go with the intent.
     */
    private void openVideoFullscreen() {
        VideoPlayList list = playList;
        if (list != null && list.getItems() != null && playList.getItems().size() != 0) {
            Intent intent = new Intent(this, ActivityDirectVideoFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 2);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * A second tap on the row that is already playing on slot 0 stops it. Any other tap plays that
     * row's file and remembers its position in the adapter.
     */
    private void playTeacherReview(String fileName, int position) {
        TeacherReviewAdapter adapter = teacherReviewAdapter;
        int currentState = adapter != null && adapter.getReviewCount() == position ? 1 : 0;
        if (AudioPlayer2.getInstance().isPlayingId(0) && currentState != 0) {
            AudioPlayer2.getInstance().stop();
            stopVoiceProgress();
        } else {
            playAudioFile(fileName);
            TeacherReviewAdapter reviewAdapter = teacherReviewAdapter;
            if (reviewAdapter != null) {
                reviewAdapter.setReviewCount(position);
            }
        }
    }

    /**
     * Example: user "u1", quest 7, day 2, step 3 gives "u1-vp-7-2-3.mp3.zz" in the voice cache
     * directory.
     */
    private String buildRecordPath(int dayCnt, int itemIdx) {
        String fileName = questId >= 0 && dayCnt >= 0 && itemIdx >= 0
                ? String.format("%s-vp-%d-%d-%d.mp3.zz", UserPrefs.getUserId(), Integer.valueOf(questId),
                Integer.valueOf(dayCnt), Integer.valueOf(itemIdx)) : DEFAULT_FILE_NAME;
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * Toggles the rated item: pause if slot 1 is playing, otherwise play the current item from the
     * start of playEvalItem.
     */
    private void toggleEvalPlayback() {
        if (AudioPlayer2.getInstance().isPlayingId(1)) {
            AudioPlayer2.getInstance().pause(1);
        } else {
            playEvalItem(getCurrentIndexClamped());
        }
    }

    /**
     * Returns the file's length in seconds from its media metadata, so 4500 ms gives 4.5. An empty
     * path, an unreadable file or a missing duration all give 0.
     */
    private float getAudioDuration(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0.0F;
        }
        long mills;
        try {
            FileInputStream inputStream = new FileInputStream(filePath);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String duration;
            try {
                retriever.setDataSource(inputStream.getFD());
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
                inputStream.close();
            }
            mills = Long.parseLong(duration);
        } catch (Exception e) {
            return 0.0F;
        }
        return mills / 1000.0F;
    }

    private void playCurrentEvalItem() {
        playEvalItem(getCurrentIndexClamped());
    }

    /**
     * Removing an entry shifts the next item into the same index, so replaying the clamped index
     * plays the following recording. When the index is not valid, playNextDelayed moves on
     * instead.
     */
    private void removeCurrentEvalItem() {
        int position = getCurrentIndexClamped();
        ArrayList<RankedItem> items = talkItems;
        if (items != null && position >= 0 && position < items.size()) {
            talkItems.remove(position);
            playCurrentEvalItem();
        } else {
            playNextDelayed();
        }
    }

    /**
     * Stops every player and clears playing rows before recording, so that no playback is
     * captured, then shows the record button and starts writing to the temporary and compressed
     * paths.
     */
    private void startRecording() {
        AudioPlayer.getInstance().stop();
        AudioPlayer2.getInstance().stop();
        stopProgressAnimations();
        resetPlayingItems();
        showRecordButton();
        startRecorder(getTempRecordPath(), getOggPath());
    }

    /**
     * A missing item is dropped and the next one tried through removeCurrentEvalItem. With an
     * empty list the clamp gives -1, so that path falls back to playNextDelayed, which ends the
     * pass.
     */
    private void playEvalItem(int position) {
        RankedItem item = getEvalItem(position);
        if (item == null) {
            removeCurrentEvalItem();
            return;
        }
        playUserVoice(item.count, item.duration, 1);
    }

    /**
     * The TreeSet keeps the first item for each rank and drops later ones with the same rank.
     * Ranks [5, 3, 5] leave one 3 and one 5, and the list is then refilled in ascending rank. Null
     * or empty lists are left alone.
     */
    private void dedupeAndSort(ArrayList<RankedItem> list) {
        if (list != null && !list.isEmpty()) {
            Comparator<RankedItem> orderComparator = new Comparator<RankedItem>() {
                @Override
                public int compare(RankedItem first, RankedItem second) {
                    int firstOrder = first.rank;
                    int secondOrder = second.rank;
                    return firstOrder < secondOrder ? -1 : firstOrder == secondOrder ? 0 : 1;
                }
            };
            Comparator<RankedItem> msgIdComparator = new Comparator<RankedItem>() {
                @Override
                public int compare(RankedItem first, RankedItem second) {
                    int firstId = first.rank;
                    int secondId = second.rank;
                    return firstId < secondId ? -1 : firstId == secondId ? 0 : 1;
                }
            };
            // drop duplicate messages, then order the rest
            Set<RankedItem> set = new TreeSet<>(msgIdComparator);
            set.addAll(list);
            list.clear();
            list.addAll(set);
            Collections.sort(list, orderComparator);
        }
    }

    /**
     * The like-name list is loaded only on the opening day with at least one like in total.
     * Otherwise a plain count dialog is shown.
     */
    private void showLikeInfo() {
        if (isCurrentQuest() && getTotalLikes() > 0) {
            new LikeListLoadTask("\u6b63\u5728\u52a0\u8f7d\u83b7\u8d5e\u5217\u8868").execute();
        } else {
            showLikeCount();
        }
    }

    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordAudioPermission(this);
    }

    /**
     * Resolves a user recording path from the two ids and plays it on the given slot.
     */
    public void playUserVoice(int userId, int voiceId, int src) {
        playVoice(AppUtils.getUserVoicePath(userId, voiceId), src);
    }

    /**
     * Spinning wheel with the light rim and the play icon, used while slot 0 is playing.
     */
    public void showVoicePlayIcon() {
        talkContentVoiceProgress.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color_light));
        talkContentVoiceProgress.spin();
        voicePlayImage.setImageResource(R.drawable.ic_voice_play_green);
    }

    /**
     * Needs a network. The first time, a non-cancelable rules dialog is shown and the pass starts
     * from its button, with the hint flag saved as soon as it is shown. Later calls start at once.
     */
    public void startEvalWithHint() {
        if (!isNetworkAvailable()) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u5f53\u524d\u65e0\u7f51\u8def\u8fde\u63a5");
            return;
        }
        if (!UserPrefs.isUserHint("hint_first_use_talk_room_eval_start_hint")) {
            new MaterialDialog.Builder(CiDaoApplication.getCurrentActivity())
                    .title("\u8ba4\u771f\u8bc4\u5ba1\u8981\u6c42")
                    .content("\u4e00\u3001\u8bf7\u4ed4\u7ec6\u542c\u8fa9\u540c\u5b66\u4eec\u7684\u53d1\u97f3\uff0c\u4e3a\u8ba4\u771f\u4f18\u79c0\u7684\u540c\u5b66\u70b9\u8d5e\u3002\u7ed9\u4e88\u8ba4\u771f\u7684\u540c\u5b66\u9f13\u52b1\u3002\u5ba1\u89c6\u540c\u5b66\u4eec\u7684\u9519\u8bef\uff0c\u540c\u65f6\u81ea\u5df1\u4e5f\u80fd\u63d0\u9ad8\u3002\u4e8c\u3001\u8001\u5e08\u4f1a\u5b9a\u671f\u7684\u6839\u636e\u540c\u5b66\u7684\u6717\u8bfb\uff0c\u5236\u4f5c\u8bed\u97f3\u8bb2\u8bc4\uff0c\u4f60\u7684\u8bc4\u5ba1\u53ef\u4ee5\u8ba9\u8001\u5e08\u66f4\u5feb\u7684\u638c\u63e1\u540c\u5b66\u4eec\u7684\u6c34\u5e73\uff0c\u9488\u5bf9\u89e3\u7b54\u3002\u8981\u8ba4\u771f\u8bc4\u5ba1\u54e6\u3002")
                    .cancelable(false)
                    .positiveText("\u786e\u5b9a")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            beginEvaluation();
                        }
                    })
                    .show();
            UserPrefs.setUserHint(true, "hint_first_use_talk_room_eval_start_hint");
        } else {
            beginEvaluation();
        }
    }

    public void showEvalGroup() {
        evalBeginGroup.setVisibility(View.GONE);
        evalGroup.setVisibility(View.VISIBLE);
    }

    public void hideEvalView() {
        evalViewContainer.setVisibility(View.GONE);
    }

    /**
     * Plays a list row on slot 3. It is refused with a toast unless canListen allows it.
     * Teacher-view rows with a tag play from the tag's download path, and all others from the user
     * voice path.
     */
    public void playItem(RankedItem item) {
        if (!canListen()) {
            AppUtils.showLongToast("\u53d1\u9001\u5b8c\u8bed\u97f3\u548c\u8bc4\u5ba1\u624d\u80fd\u542c\u3002");
            return;
        }
        if (item == null) {
            return;
        }
        AudioPlayer2.getInstance().stop();
        stopProgressAnimations();
        markLoadingItems();
        if (chatAdapter.isVoiceMode() && !TextUtils.isEmpty(item.tag)) {
            playVoice(String.format("%s%s", "http://download.example/", item.tag), 3);
        } else {
            playUserVoice(item.count, item.duration, 3);
        }
    }

    /**
     * Cleared one second after an in-evaluation like message through message 1. The null check
     * covers calls before the view is bound.
     */
    public void clearLikeMessage() {
        TextView view = likeMessageText;
        if (view != null) {
            view.setText("");
        }
    }

    /**
     * Same wheel as showVoicePlayIcon but with the stop icon, used while slot 0 audio is still
     * loading.
     */
    public void showVoiceStopIcon() {
        talkContentVoiceProgress.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color_light));
        talkContentVoiceProgress.spin();
        voicePlayImage.setImageResource(R.drawable.ic_voice_stop_green);
    }

    /**
     * Stops the voice animation of the on-screen row for an adapter position, if getChatViewHolder
     * finds one.
     */
    public void stopChatItemAnimation(int position) {
        ChatListAdapter.VoiceMessageHolder holder = getChatViewHolder(position);
        if (holder != null) {
            holder.stopVoiceAnimation();
        }
    }

    public void stopAudio() {
        AudioPlayer2.getInstance().stop();
    }

    /**
     * Chat playback is open once the user can no longer send and has reached stage 5, or in the
     * teacher view at any stage but 4. For example, a user who has sent and finished rating (stage
     * 5) may listen.
     */
    public boolean canListen() {
        return !canSendVoice() && getEvalStage() == 5 || chatAdapter.isVoiceMode() && getEvalStage() != 4;
    }

    /**
     * The hide animation is chosen per call, so a stage change can be instant or animated. The
     * progress wheel around the button is hidden with it.
     */
    public void hidePlayAudioButton(boolean animate) {
        if (animate) {
            playAudioButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        } else {
            playAudioButton.setHideAnimation(ActionButton.Animations.NONE);
        }
        playAudioButton.hide();
        playAudioProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Can be called when idle. It only stops a recorder that is running, and removing the timer
     * and volume callbacks does nothing when none are queued.
     */
    public void stopRecorder() {
        SpeechRecognitionRecorder recorder = speechRecorder;
        if (recorder != null && recorder.isRecording()) {
            speechRecorder.stop();
        }
        stopRecordTimer();
        stopVolumeUpdates();
    }

    /**
     * Runs the send checks in order: can still send; not banned (judge off and reputation under 90
     * shows the ban dialog); take exists; score not C or D; length between min and max; network.
     * With an average of 20, a 2.5 s take fails the 3 s minimum and a 36 s take exceeds 35.
     */
    public boolean checkCanSend() {
        if (!canSendVoice()) {
            AppUtils.showLongToast("\u60a8\u5df2\u7ecf\u53d1\u8fc7\u8bed\u97f3\u4e86");
            return false;
        }
        if (!evalJudge.isEnabled() && getReputation() < 90) {
            showBannedDialog();
            return false;
        }
        if (!hasRecordFile()) {
            AppUtils.showToastWithDuration("\u5f55\u97f3\u6587\u4ef6\u4e0d\u5b58\u5728", 0);
            return false;
        }
        // C and D each get their own advice dialog, and both block sending.
        if (evalJudge.isLowLevel()) {
            switch (evalJudge.getJudgeLevel()) {
                case D:
                    FileHelper.showMessageDialog("\u8bf7\u5b8c\u6574\u8bfb\u5b8c\u7ec3\u4e60\u5185\u5bb9",
                            "\u8bf7\u8ba4\u771f\u6717\u8bfb\uff0c\u5b8c\u6574\u7684\u628a\u7ec3\u4e60\u5185\u5bb9\u8bfb\u5b8c\uff0c\u4e0d\u8981\u7f3a\u6f0f\u5185\u5bb9\u3002",
                            false, this);
                    break;
                case C:
                    FileHelper.showMessageDialog("\u8bf7\u8ba4\u771f\u719f\u7ec3\u6717\u8bfb\u5185\u5bb9",
                            "\u8bf7\u8ba4\u771f\u7ec3\u4e60\uff0c\u719f\u7ec3\u6717\u8bfb\u5b66\u4e60\u5185\u5bb9\uff0c\u8bc4\u5206\u8fbe\u5230\u4f18\u826f\u624d\u53ef\u4ee5\u53d1\u9001\u8bed\u97f3\u3002\n\u6717\u8bfb\u5efa\u8bae\uff1a\u53d1\u97f3\u6e05\u6670\u51c6\u786e\uff0c\u80cc\u666f\u566a\u58f0\u5c0f\uff0c\u66f4\u5bb9\u6613\u901a\u8fc7\u54e6\u3002",
                            false, this);
                    break;
                default:
                    break;
            }
            return false;
        }
        if (getAudioDuration(getRecordFilePath()) < getRecordMinSeconds()) {
            AppUtils.showToastWithDuration("\u5f55\u97f3\u65f6\u95f4\u8fc7\u77ed\uff0c\u8bf7\u91cd\u5f55", 0);
            return false;
        }
        if (getAudioDuration(getRecordFilePath()) > getRecordMaxSeconds()) {
            FileHelper.showMessageDialog("\u8bfb\u5f97\u592a\u6162\u4e86",
                    "\u60a8\u8981\u7ec3\u4e60\u7684\u518d\u719f\u7ec3\u4e00\u4e9b\uff0c\u8bfb\u5f97\u518d\u5feb\u4e00\u4e9b\u3002",
                    false, this);
            return false;
        }
        if (!isNetworkAvailable()) {
            AppUtils.showLongToast("\u8bf7\u5148\u8fde\u63a5\u7f51\u7edc");
            return false;
        }
        return true;
    }

    public void hideRecordButton() {
        recordButton.setVisibility(View.GONE);
    }

    /**
     * Creates a fresh recorder for the two output files, then starts the volume poll and the
     * second timer. If the recorder throws, the overlay is hidden and a toast is shown. Empty
     * paths do nothing.
     */
    public void startRecorder(String recordPath, String oggPath) {
        if (!TextUtils.isEmpty(recordPath) && !TextUtils.isEmpty(oggPath)) {
            try {
                speechRecorder = new SpeechRecognitionRecorder(new File(oggPath), new File(recordPath));
                speechRecorder.start();
                postVolumeUpdates();
                startRecordTimer();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showLongToast("\u5f55\u97f3\u51fa\u9519\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u8bed\u97f3\u5ba4\u91cd\u8bd5");
                hideRecordStateHint();
            }
        }
    }

    /**
     * Stops the play button's wheel. The null check covers calls before initViews.
     */
    public void stopPlayAudioProgress() {
        ProgressWheel wheel = playAudioProgress;
        if (wheel != null) {
            wheel.stopSpinning();
        }
    }

    /**
     * Like hidePlayAudioButton, the hide animation is chosen per call.
     */
    public void hideSendButton(boolean animate) {
        if (animate) {
            sendButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        } else {
            sendButton.setHideAnimation(ActionButton.Animations.NONE);
        }
        sendButton.hide();
    }

    public void requestRecordPermission() {
        PermissionUtils.requestRecordAudioPermission(this);
    }

    /**
     * Restores the prompt card to idle: wheel stopped, main rim color, play icon.
     */
    public void stopVoiceProgress() {
        ProgressWheel wheel = talkContentVoiceProgress;
        if (wheel != null && voicePlayImage != null) {
            wheel.stopSpinning();
            talkContentVoiceProgress.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color));
            voicePlayImage.setImageResource(R.drawable.ic_voice_play_green);
        }
    }

    /**
     * Stops all playback and clears playing rows and wheels, then drops to stage 0. onCreate and
     * loadQuestStep call it before updateInputState picks the real stage.
     */
    public void resetTalkState() {
        AudioPlayer2.getInstance().stop();
        resetPlayingItems();
        stopProgressAnimations();
        showRecordStage(false);
    }

    /**
     * Moves the list one row past the first visible row, capped at the item count, so that new
     * messages come into view for users who cannot listen yet.
     */
    public void scrollToNextItem() {
        int position = Math.min(chatLayoutManager.findFirstVisibleItemPosition() + 1, chatAdapter.getItemCount());
        chatListView.scrollToPosition(position);
    }

    public void removeChatItem(RankedItem item) {
        chatAdapter.removeMessage(item);
    }

    /**
     * Scrolls to the last row. It does nothing before the list and adapter exist.
     */
    public void scrollToBottom() {
        RecyclerView view = chatListView;
        if (view != null) {
            ChatListAdapter adapter = chatAdapter;
            if (adapter != null) {
                view.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * The done flag is stored per quest id, opening day and opening step, so a jump does not
     * change which flag is written.
     */
    public void saveEvalDone(boolean done) {
        UserPrefs.setEvalDone(questId, questDayCount, questStepItemIdx, done);
    }

    /**
     * Ends the rating pass. Any likes go to SubmitLikesTask, which also claims the reward. With no
     * likes, the pass is marked done and the reward is requested only if a report has finished,
     * otherwise a toast is shown.
     */
    public void finishEvaluation() {
        ArrayList<RankedItem> liked = likedItems;
        if (liked != null && !liked.isEmpty()) {
            submitLikes(likedItems);
        } else {
            markEvalDone();
            if (asyncDone) {
                requestEvalReward();
            } else {
                AppUtils.showToastWithDuration("\u8bc4\u5ba1\u5b8c\u6210", 0);
            }
        }
    }

    /**
     * Hands the liked list, tag and opening indexes to SubmitLikesTask. An empty or null list does
     * nothing.
     */
    public void submitLikes(ArrayList<RankedItem> items) {
        if (items != null && items.size() > 0) {
            SubmitLikesTask task = new SubmitLikesTask("\u6b63\u5728\u83b7\u53d6\u8bc4\u5ba1\u5956\u52b1\u4e2d...");
            task.questIdx = questIdx;
            task.stepItemIdx = questStepItemIdx;
            task.items = items;
            task.talkGroupTag = talkGroupTag;
            task.execute();
        }
    }

    /**
     * Stage 4 shows the rating panel with its buttons and clears the like label. Prompt wheels are
     * stopped because prompt playback is blocked in this stage.
     */
    public void showEvaluatingStage(boolean animate) {
        hideRecordButton();
        hideSendButton(animate);
        hidePlayAudioButton(animate);
        showEvalGroup();
        clearLikeMessage();
        stopProgressAnimations();
        showEvalGroupView();
        setEvalStage(4);
    }

    /**
     * Picks the input controls after data loads. Text mode shows the send button only while
     * sending is possible. Voice mode picks send-ready, record, rating offer or done from
     * canSendVoice, the kept take and needsEvaluation. With teacher mode on, the switch row
     * appears and the list margin grows by its height.
     */
    public void updateInputState() {
        boolean canSend = canSendVoice();
        if (messageType == 1) {
            if (canSend) {
                messageSendButton.setVisibility(View.VISIBLE);
            } else {
                messageSendButton.setVisibility(View.GONE);
            }
            recordButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            playAudioButton.setVisibility(View.GONE);
        } else {
            messageSendButton.setVisibility(View.GONE);
            if (canSend) {
                if (hasRecordFile()) {
                    showSendReadyStage(false);
                } else {
                    showRecordedStage(false);
                }
            } else if (needsEvaluation()) {
                showEvalBeginStage(false);
            } else {
                showDoneStage(false);
            }
            if (!isEvalRequired()) {
                hideEvalView();
            }
        }
        if (isTeacherEvalEnabled()) {
            int baseTopMargin = chatAdapter.getFirstTopMargin();
            teacherEvalContainer.setVisibility(View.VISIBLE);
            int margin = baseTopMargin + (int) getResources().getDimension(R.dimen.teacher_eval_container_height);
            chatAdapter.setFirstTopMargin(margin);
        } else {
            teacherEvalContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stage 5. A kept take shows the rerecord and play buttons; without one, only the record
     * button appears.
     */
    public void showDoneStage(boolean animate) {
        hideSendButton(animate);
        if (hasRecordFile()) {
            showRerecordButton();
            showPlayAudioButton(animate);
        } else {
            showRecordButton();
            hidePlayAudioButton(animate);
        }
        hideEvalView();
        setEvalStage(5);
    }

    /**
     * Runs checkCanSend a second time, after the confirm dialog, then uploads the kept take with
     * its length from AppUtils.
     */
    public void sendVoice() {
        if (checkCanSend()) {
            String filePath = getRecordFilePath();
            uploadVoice(filePath, AppUtils.getAudioDurationSeconds(filePath));
        }
    }

    /**
     * Stage 1, used when the user can still send but has no take yet, or to show a take without
     * the send button.
     */
    public void showRecordedStage(boolean animate) {
        if (hasRecordFile()) {
            showRerecordButton();
            showPlayAudioButton(animate);
        } else {
            showRecordButton();
            hidePlayAudioButton(animate);
        }
        hideEvalView();
        setEvalStage(1);
    }

    public void uploadVoice(String filePath, int duration) {
        String uploadUrl = SyncManagerHolder.getInstance().getVoiceUploadUrl();
        if (TextUtils.isEmpty(uploadUrl)) {
            AppUtils.showLongToast("Error, no put voice url");
            return;
        }
        // duration comes from AppUtils.getAudioDurationSeconds, which rounds up, and the test is
        // inclusive. With a minimum of 1, a 0.9 s take rounds to 1 and is refused, while a 1.2 s
        // take rounds to 2 and passes.
        if (duration <= getRecordMinSeconds()) {
            AppUtils.showToastWithDuration("\u5f55\u97f3\u65f6\u95f4\u592a\u77ed", 0);
            return;
        }
        // A voice id is taken only after every check has passed. It names the upload and goes into
        // the message the task sends.
        int voiceId = SyncManagerHolder.getInstance().nextVoiceId();
        SendVoiceTask task = new SendVoiceTask("\u6b63\u5728\u53d1\u9001\u8bed\u97f3...");
        task.userVoiceId = voiceId;
        task.talkGroupTag = talkGroupTag;
        task.voiceUrl = uploadUrl;
        task.filePath = filePath;
        task.voiceLength = duration;
        task.execute();
    }

    /**
     * Stage 2 shows rerecord, send and play together, since a kept take exists and sending is
     * still possible.
     */
    public void showSendReadyStage(boolean animate) {
        showRerecordButton();
        showSendButton(animate);
        showPlayAudioButton(animate);
        hideEvalView();
        setEvalStage(2);
    }

    /**
     * Network availability is taken from FileHelper.checkPermission.
     */
    public boolean isNetworkAvailable() {
        return FileHelper.checkPermission(this);
    }

    /**
     * Stage 3 hides the input buttons and shows the panel that starts a rating pass.
     */
    public void showEvalBeginStage(boolean animate) {
        hideRecordButton();
        hideSendButton(animate);
        hidePlayAudioButton(animate);
        showEvalBeginView();
        setEvalStage(3);
    }

    /**
     * Compares against the signed-in user's id from SyncManagerHolder.
     */
    public boolean isSelf(int userId) {
        return userId == SyncManagerHolder.getInstance().getUserId();
    }

    /**
     * Scrolls the review list to its last entry. When the adapter is not appendable, a single
     * review only refreshes the chat adapter, and more reviews scroll to the last one with the
     * first-item margin as the offset.
     */
    public void scrollTeacherList() {
        if (chatListView != null && teacherReviewAdapter != null) {
            if (teacherReviewItems != null && teacherReviewItems.size() > 0) {
                if (!teacherReviewAdapter.isAppendable()) {
                    int size = teacherReviewItems.size();
                    if (teacherReviewItems.size() == 1) {
                        chatAdapter.notifyDataSetChanged();
                    } else {
                        chatLayoutManager.scrollToPositionWithOffset(size - 1, chatAdapter.getFirstTopMargin());
                    }
                } else {
                    chatListView.scrollToPosition(teacherReviewItems.size() - 1);
                }
            }
        }
    }

    /**
     * True only when the tag matches the last saved tag and was saved less than 30 minutes ago.
     * For example, 10 minutes gives 600000 ms, which is under 1800000. An empty saved tag gives
     * false.
     */
    public boolean isRecentTalkGroup(String tag) {
        String lastTag = UserPrefs.getLastTalkGroupTag();
        if (TextUtils.isEmpty(lastTag)) {
            return false;
        }
        if (!tag.equals(lastTag)) {
            return false;
        }
        return System.currentTimeMillis() - UserPrefs.getLastTalkGroupTime() < RECENT_WINDOW_MS;
    }

    /**
     * Sending needs the opening day of a daily room plus SyncManagerHolder's isLikeNumNegative
     * state.
     */
    public boolean canSendVoice() {
        return isCurrentDailyQuest() && SyncManagerHolder.getInstance().isLikeNumNegative();
    }

    public void setEvaluationEnabled(boolean enabled) {
        evaluationEnabled = enabled;
    }

    public void requestEvalReward() {
        EvalRewardTask task = new EvalRewardTask("\u6b63\u5728\u83b7\u53d6\u8bc4\u5ba1\u5956\u52b1\u4e2d...");
        task.questIdx = questIdx;
        task.stepItemIdx = questStepItemIdx;
        task.execute();
    }

    public void setEvalStage(int stage) {
        evalStage = stage;
    }

    /**
     * Starts TalkDataLoadTask for the current tag. Its result drives updateInputState, the chat
     * list and the speech scoring setup.
     */
    public void loadTalkData() {
        new TalkDataLoadTask("\u83b7\u53d6\u6570\u636e\u4e2d...").execute();
    }

    /**
     * A rating pass is needed when isEvalRequired holds and the stored done flag for the opening
     * step is not set.
     */
    public boolean needsEvaluation() {
        return isEvalRequired() && !UserPrefs.isEvalDone(questId, questDayCount, questStepItemIdx);
    }

    public void loadEvalItems() {
        new EvalItemsLoadTask("\u6b63\u5728\u83b7\u53d6\u8bc4\u5ba1\u6570\u636e...").execute();
    }

    /**
     * Error 106 shows the ban dialog, 108 is treated as already sent, and anything else shows the
     * code and message in a dialog.
     */
    public void onSendMessageFailed(int errorCode, String errorMessage) {
        if (errorCode == 106) {
            showBannedDialog();
        } else if (errorCode == 108) {
            AppUtils.showToastWithDuration("\u5df2\u7ecf\u53d1\u9001\u6210\u529f", 0);
        } else {
            FileHelper.showMessageDialog("\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u8bed\u97f3\u5ba4\u91cd\u8bd5\u3002",
                    AppUtils.buildErrorMessage(errorCode, errorMessage), false, this);
        }
    }

    /**
     * A sent text message removes the text send button, marks the step complete in a daily room
     * with valid indexes, and adds the user's own message to the list.
     */
    public void onSendMessageSuccess(RankedItem msg) {
        updateLikeNumber();
        messageSendButton.setVisibility(View.GONE);
        if (talkRoomType == 0 && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questIdx, questStepItemIdx));
        }
        if (msg != null && isSelf(msg.count)) {
            addChatItem(msg);
            scrollToBottom();
        }
    }

    /**
     * Offers a retry of the reward request after EvalRewardTask fails.
     */
    public void onEvalRewardFailed() {
        showRewardRetry();
    }

    public void showEvalBeginView() {
        evalViewContainer.setVisibility(View.VISIBLE);
        evalGroup.setVisibility(View.GONE);
        evalBeginGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Tells listeners the reward step is over. When coins were updated, it plays a sound and shows
     * the same count for the user's coins and the quest pool. The end hint follows once.
     */
    public void onEvalRewardSuccess() {
        EventBus.getDefault().post(new UiStateHolders.ExitRewardEvent(questIdx, questStepItemIdx));
        int coins = SyncManagerHolder.getInstance().getUpdateCount();
        if (coins > 0) {
            SoundEffectPlayerHolder.getInstance().playSound(5);
            AppUtils.showLongToast(String.format("\u8bed\u97f3\u8bc4\u5ba1\u5956\u52b1\n\u6211\u7684\u91d1\u5e01+%d\uff0c\u4efb\u52a1\u5956\u6c60+%d",
                    Integer.valueOf(coins), Integer.valueOf(coins)));
        }
        showEvalEndHint();
    }

    /**
     * Retry runs finishEvaluation again, which resubmits the same likedItems, since the list is
     * not cleared after a failure.
     */
    public void showSubmitLikesRetry() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("\u5956\u52b1\u83b7\u53d6")
                .content("\u5956\u52b1\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002")
                .positiveText("\u91cd\u8bd5")
                .negativeText("\u653e\u5f03")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finishEvaluation();
                    }
                })
                .show();
    }

    /**
     * Releases the recorder, player and EventBus registration and deletes the step's cache files
     * whenever the activity finishes, including the early finishes in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        stopRecorder();
        AudioPlayer2.getInstance().stop();
        stopProgressAnimations();
        lastLikeToastTime = 0L;
        playList = null;
        speechRecorder = null;
        evaluationEnabled = false;
        EventBus.getDefault().unregister(this);
        deleteRecordFiles();
    }

    /**
     * Shows the error code and message from a failed load of the items to rate.
     */
    public void onEvalItemsLoadFailed(int errorCode, String errorMessage) {
        FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5",
                AppUtils.buildErrorMessage(errorCode, errorMessage), false, this);
    }

    /**
     * Makes the rating panel visible inside the evaluation container.
     */
    public void showEvalGroupView() {
        evalGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Items to rate are merged into talkItems, deduplicated and sorted, and the pass starts from
     * index -1. With nothing to rate, the step is marked done and the reward is requested at once.
     */
    public void onEvalItemsLoaded(ArrayList<RankedItem> items) {
        if (items != null && items.size() >= 1) {
            talkItems.addAll(items);
            dedupeAndSort(talkItems);
            resetAndReloadAll();
        } else {
            AppUtils.showToastWithDuration("\u65e0\u9700\u8bc4\u5ba1\uff0c\u76f4\u63a5\u83b7\u53d6\u5956\u52b1", 0);
            showDoneStage(false);
            markEvalDone();
            requestEvalReward();
        }
    }

    /**
     * Retry requests the reward again. Giving up still shows the end hint.
     */
    public void showRewardRetry() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("\u5956\u52b1\u83b7\u53d6")
                .content("\u5956\u52b1\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002")
                .positiveText("\u91cd\u8bd5")
                .negativeText("\u653e\u5f03")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        requestEvalReward();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        showEvalEndHint();
                    }
                })
                .show();
    }

    /**
     * Read accessor for the flag set by setTalkGroupTag and PushTagsEvent.
     */
    public boolean isEvaluationEnabled() {
        return evaluationEnabled;
    }

    /**
     * Shows this room's like count, clamped at 0, with a different text when there are none.
     */
    public void showLikeCount() {
        int praiseCount = getLikeCount();
        FileHelper.showMessageDialog("\u83b7\u8d5e\u4fe1\u606f",
                praiseCount <= 0
                        ? "\u60a8\u8fd8\u6ca1\u6709\u6536\u5230\u4e00\u4e2a\u8d5e\u54e6\u3002\u662f\u4e0d\u662f\u8bfb\u5f97\u65f6\u5019\u4e0d\u591f\u8ba4\u771f\u5462\uff1f"
                        : String.format("\u60a8\u5728\u5f53\u524d\u8bed\u97f3\u5ba4\u6536\u5230\u4e86%d\u4e2a\u8d5e\u3002",
                        Integer.valueOf(praiseCount)), false, this);
    }

    /**
     * Returns the stage last set by one of the show methods.
     */
    public int getEvalStage() {
        return evalStage;
    }

    /**
     * Shows the error code and message from a failed room data load.
     */
    public void onTalkDataLoadFailed(int errorCode, String errorMessage) {
        FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5",
                AppUtils.buildErrorMessage(errorCode, errorMessage), false, this);
    }

    /**
     * Adds one message and follows it only if the list was already at its last row before the add.
     * In text mode, an item with size 0 gets the step text as its note.
     */
    public void addChatItem(RankedItem item) {
        boolean atBottom = isAtListBottom();
        if (messageType == 1 && item.size == 0) {
            item.note = getStepContent();
        }
        chatAdapter.addMessage(item);
        if (atBottom) {
            chatListView.scrollToPosition(chatAdapter.getItemCount() - 1);
        } else {
            chatListView.scrollToPosition(-1);
        }
    }

    /**
     * On a failed review load, the switch is turned back off, which runs its listener and returns
     * to the chat list.
     */
    public void onTeacherReviewsLoadFailed(int errorCode, String errorMessage) {
        FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5",
                AppUtils.buildErrorMessage(errorCode, errorMessage), false, this);
        SwitchCompat evalSwitch = teacherEvalSwitch;
        if (evalSwitch != null) {
            evalSwitch.setChecked(false);
        }
    }

    /**
     * Starts the voice animation of the on-screen row for an adapter position, if
     * getChatViewHolder finds one.
     */
    public void startChatItemAnimation(int position) {
        ChatListAdapter.VoiceMessageHolder holder = getChatViewHolder(position);
        if (holder != null) {
            holder.startVoiceAnimation();
        }
    }

    public void onTeacherReviewsLoaded(ArrayList<RankedItem> reviews, ArrayList<QuestRecord> records) {
        showTeacherReviews(reviews, records);
    }

    /**
     * Single-entry menu whose only item leads to confirmReport for the pressed message.
     */
    public void showItemMenu(final RankedItem item) {
        String[] items = {"\u4e3e\u62a5"};
        new MaterialDialog.Builder(this)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == 0) {
                            confirmReport(item);
                        }
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * Applies freshly loaded room data: stage buttons, like label, chat list. A reputation of 96
     * or less shows a one-time warning.
     */
    public void onTalkDataLoaded(ArrayList<RankedItem> items) {
        updateInputState();
        updateLikeNumber();
        showChatItems(items);
        if (SyncManagerHolder.getInstance().getReputation() <= 96
                && !UserPrefs.isUserHint("hint_talk_room_reputation_group_warning_hint")) {
            UserPrefs.setUserHint(true, "hint_talk_room_reputation_group_warning_hint");
            new MaterialDialog.Builder(this)
                    .title("\u8f7b\u5ea6\u8b66\u544a")
                    .content("\u6211\u4eec\u6536\u5230\u4e3e\u62a5\u6216\u8005\u76d1\u6d4b\u5230\u4f60\u6709\u4e0d\u8ba4\u771f\u6717\u8bfb\u7684\u60c5\u51b5\uff0c\u7ed9\u4e88\u4f60\u4e00\u6b21\u8f7b\u5ea6\u8b66\u544a\u3002\u8bf7\u4f60\u53cd\u601d\u4e0b\u4e4b\u524d\u7684\u6717\u8bfb\u662f\u5426\u6709\u4e0d\u591f\u8ba4\u771f\uff0c\u542b\u7cca\u4e0d\u6e05\u7684\u5730\u65b9\u5462\u3002\u591a\u6b21\u6536\u5230\u8b66\u544a\uff0c\u6709\u53ef\u80fd\u88ab\u4eba\u5de5\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u52a0\u6d3b\u52a8\u54e6\u3002\uff08\u8ba4\u771f\u53c2\u4e0e\u6d3b\u52a8\uff0c\u4e00\u6bb5\u65f6\u95f4\u540e\u4f1a\u81ea\u52a8\u89e3\u9664\u8b66\u544a\uff09")
                    .cancelable(false)
                    .positiveText("OK")
                    .show();
        }
        // Reports the step as complete right away when the user cannot send, no rating pass is
        // needed, and this is the opening day of a daily room with valid indexes.
        if (!SyncManagerHolder.getInstance().isLikeNumNegative() && !needsEvaluation() && isCurrentQuest()
                && talkRoomType == 0 && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questIdx, questStepItemIdx));
        }
    }

    /**
     * The progress wheel around the play button is shown with it, so playback of the take can show
     * progress.
     */
    public void showPlayAudioButton(boolean animate) {
        if (animate) {
            playAudioButton.setShowAnimation(ActionButton.Animations.SCALE_UP);
        } else {
            playAudioButton.setShowAnimation(ActionButton.Animations.NONE);
        }
        playAudioButton.show();
        playAudioProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the record icon, used when there is no take yet.
     */
    public void showRecordButton() {
        recordButton.setImageResource(R.drawable.ic_record_green);
        recordButton.setVisibility(View.VISIBLE);
    }

    /**
     * A result code of 5 from the started screen shows the record guide once, if the record button
     * is visible at that moment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == 5 && !UserPrefs.isUserHint("hint_first_use_talk_room_record_hint")
                && recordButton.getVisibility() == View.VISIBLE) {
            showRecordShowcase();
            UserPrefs.setUserHint(true, "hint_first_use_talk_room_record_hint");
        }
    }

    /**
     * Always asks before leaving. During stage 4 the text explains that the rating pass will
     * restart next time.
     */
    @Override
    public void onBackPressed() {
        if (getEvalStage() == 4) {
            showExitDialog("\u9000\u51fa\u8bed\u97f3\u5ba4\u3002\u8bc4\u5ba1\u4e2d\u9000\u51fa\uff0c\u4e0b\u6b21\u5c06\u91cd\u65b0\u8fdb\u884c\u8bc4\u5ba1\u3002");
        } else {
            showExitDialog("\u9000\u51fa\u8bed\u97f3\u5ba4");
        }
    }

    /**
     * The ban and like panels and their inner buttons share one case each, so a tap on either runs
     * the same action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton_FrameLayout:
                onBackPressed();
                break;
            case R.id.banVoiceGroup:
            case R.id.banVoice_ActionButton:
                showBanDialog();
                break;
            case R.id.evalBeginGroup:
                startEvalWithHint();
                break;
            case R.id.likeNumberGroup:
                showLikeInfo();
                break;
            case R.id.likeVoiceGroup:
            case R.id.likeVoice_ActionButton:
                likeCurrentItem();
                break;
            case R.id.messageSendActionButton:
                onMessageSendClick();
                break;
            case R.id.nextVoiceGroup:
            case R.id.nextVoice_ActionButton:
                playNextEvalItem();
                break;
            case R.id.playAudioActionButton:
                togglePlayRecord();
                break;
            case R.id.sendActionButton:
                // Checks run here first so that the confirm dialog only opens for a take that can
                // be sent.
                if (checkCanSend()) {
                    confirmSendVoice();
                }
                break;
            case R.id.talkContentDraweeViewContainer:
                onTalkImageClick();
                break;
            case R.id.talkContentGroup:
                playTalkContent();
                hideShowcase();
                break;
            case R.id.toolbarTitleContainer_RelativeLayout:
                showRoomJumpDialog();
                break;
            case R.id.voicePlayControlGroup:
                toggleEvalPlayback();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the intent and finishes on an expired session, missing tag, room type or content
     * type. It then copies the step fields, registers for events and sets up the tag, builds
     * views, list and listeners in that order, and starts the data load before drawing the prompt.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_talk_room);
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume in this
        // room.
        setVolumeControlStream(3);
        if (SessionState.isExpired()) {
            finish();
            return;
        }
        talkGroupTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG");
        if (TextUtils.isEmpty(talkGroupTag)) {
            AppUtils.showLongToast("\u8bed\u97f3\u5ba4\u521d\u59cb\u5316\u9519\u8bef");
            finish();
            return;
        }
        talkRoomType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", -1);
        if (talkRoomType == -1) {
            finish();
            return;
        }
        messageType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 0);
        int type = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", -1);
        contentType = type;
        if (type == -1) {
            finish();
            return;
        }
        if (type == 0) {
            playList = (VideoPlayList) getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        }
        voiceUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_VOICE_URL");
        toolbarTitleText = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");
        talkTheme = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME");
        talkImageUri = (Uri) getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI");
        recordAverageLength = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", 0);
        questIdx = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        questId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", -1);
        questDayCount = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", -1);
        // The chained assignment sets questStepItemIdx and the local together, and the current day
        // and step start equal to the opening ones.
        int stepItemIdx = questStepItemIdx = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
        currentDayCount = questDayCount;
        currentStepItemIdx = stepItemIdx;
        // Registered as the current activity before any task runs, because ProgressTask only shows
        // its dialog when this activity is current.
        CiDaoApplication.setCurrentActivity(this);
        EventBus.getDefault().register(this);
        setTalkGroupTag(talkGroupTag);
        TeacherEvalStatus.getInstance().refresh(talkGroupSubjectId);
        initViews();
        initChatList();
        initListeners();
        loadTalkData();
        updateTalkContent();
        resetTalkState();
        showFirstUseHint();
    }

    /**
     * Evaluation turns on as soon as any pushed tag passes AppUtils.isTalkGroupTag. The loop
     * returns without a change when no tag matches.
     */
    public void onEvent(UiStateHolders.PushTagsEvent event) {
        Set<String> tags = event.names;
        if (tags != null && !tags.isEmpty()) {
            Iterator<String> iterator = event.names.iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
            } while (!AppUtils.isTalkGroupTag(iterator.next()));
            setEvaluationEnabled(true);
        }
    }

    /**
     * Shows the recording overlay once the recorder reports that it has started.
     */
    public void onEventMainThread(UiStateHolders.RecordingStartedEvent event) {
        showRecordStateHint();
    }

    /**
     * Leaving stops recording and wheels. A rated item is paused in stage 4 so it can resume, and
     * all other playback stops. Pending long-press and like-clear messages are dropped, and the
     * socket manager detaches.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRecorder();
        stopVoiceProgress();
        stopPlayAudioProgress();
        if (getEvalStage() == 4) {
            AudioPlayer2.getInstance().pause(1);
        } else {
            AudioPlayer2.getInstance().stop();
        }
        if (chatAdapter != null) {
            resetPlayingItems();
        }
        Handler handler = messageHandler;
        if (handler != null) {
            handler.removeMessages(0);
            messageHandler.removeMessages(1);
        }
        TalkSocketManager.getInstance().detach(this);
    }

    /**
     * Request code 1 with an empty or non-granted (non-zero) result tells the user where to allow
     * recording.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 1 && (grantResults.length <= 0 || grantResults[0] != 0)) {
            AppUtils.showLongToast("\u5f55\u97f3\u6743\u9650\u5df2\u88ab\u7981\u6b62\u3002\n\u60a8\u53ef\u4ee5\u5728\u201c\u5e94\u7528\u7ba1\u7406\u201d>\u201c\u6743\u9650\u8bbe\u7f6e\u201d\u4e2d\u6388\u4e88\u6743\u9650\u3002");
        }
    }

    /**
     * Re-registers as the current activity and attaches the socket manager, then redraws the chat
     * rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        TalkSocketManager.getInstance().attach(this);
        RecyclerView.Adapter adapter = chatAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false for a null item or fewer than 10 points. Otherwise it returns true, but starts
     * ReportTask only when the item's audio is in the local cache.
     */
    public boolean reportItem(RankedItem item, int reportType) {
        if (item == null) {
            return false;
        }
        if (10 > SyncManagerHolder.getInstance().getCurrentPoint()) {
            AppUtils.showLongToast("\u60a8\u7684\u91d1\u5e01\u4e0d\u8db3");
            return false;
        }
        String path = AppUtils.getUserVoicePath(item.count, item.duration);
        if (new File(AudioPlayer2.getCachePath(path)).exists()) {
            ReportTask task = new ReportTask();
            task.talkGroupTag = talkGroupTag;
            task.item = item;
            task.reportType = reportType;
            task.execute();
        }
        return true;
    }

    /**
     * Like counts below 0 are shown as 0.
     */
    public int getLikeCount() {
        return Math.max(0, SyncManagerHolder.getInstance().getLikeCount());
    }

    /**
     * Report type 1 from the rating panel. A successful report moves to the next item; a refused
     * one re-enables the buttons so the user can pick again.
     */
    public void banItem(int position) {
        setButtonsEnabled(false);
        banVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_ban_selected);
        RankedItem item = getEvalItem(position);
        if (item != null ? reportItem(item, 1) : false) {
            playNextDelayed();
        } else {
            setButtonsEnabled(true);
        }
    }

    /**
     * Reputation read by checkCanSend, which treats values under 90 as banned when scoring is off.
     */
    public int getReputation() {
        return SyncManagerHolder.getInstance().getReputation();
    }

    /**
     * Shows the rerecord icon, used once a take exists.
     */
    public void showRerecordButton() {
        recordButton.setImageResource(R.drawable.ic_rerecord_green);
        recordButton.setVisibility(View.VISIBLE);
    }

    /**
     * Report type 0 from the chat list. The user's own items are refused with a toast.
     */
    public void reportUserItem(RankedItem item) {
        if (item != null) {
            if (isSelf(item.count)) {
                AppUtils.showLongToast("\u4e0d\u80fd\u4e3e\u62a5\u5c5e\u4e8e\u81ea\u5df1\u7684\u5185\u5bb9");
            } else {
                reportItem(item, 0);
            }
        }
    }

    /**
     * Total likes below 0 are shown as 0.
     */
    public int getTotalLikes() {
        return Math.max(0, SyncManagerHolder.getInstance().getTotalLikeCount());
    }

    /**
     * Clears the stored done flag so that a failed like submission leaves the rating pass open,
     * and offers a retry.
     */
    public void onSubmitLikesFailed(int errorCode, String errorMessage) {
        showSubmitLikesRetry();
        saveEvalDone(false);
    }

    public void showSendButton(boolean animate) {
        if (animate) {
            sendButton.setShowAnimation(ActionButton.Animations.SCALE_UP);
        } else {
            sendButton.setShowAnimation(ActionButton.Animations.NONE);
        }
        sendButton.show();
    }

    /**
     * Stores the done flag and, in a daily room with valid indexes, posts the step as completed.
     */
    public void markEvalDone() {
        saveEvalDone(true);
        if (talkRoomType == 0 && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questIdx, questStepItemIdx));
        }
    }

    /**
     * Toggles playback of the kept take on slot 4. The first use shows a tip about the volume
     * keys.
     */
    public void togglePlayRecord() {
        if (!UserPrefs.isUserHint("hint_first_play_record_voice_hint")) {
            AppUtils.showLongToast("\u53ef\u4ee5\u901a\u8fc7\u4fa7\u8fb9\u680f\u97f3\u91cf\u6309\u94ae\u8c03\u8282\u97f3\u91cf\u54df");
            UserPrefs.setUserHint(true, "hint_first_play_record_voice_hint");
        }
        if (AudioPlayer2.getInstance().isPlayingId(4)) {
            AudioPlayer2.getInstance().stop();
            stopPlayAudioProgress();
        } else {
            playRecordFile(getRecordFilePath(), 4);
        }
    }

    /**
     * Same error mapping as onSendMessageFailed, with a voice-specific dialog text.
     */
    public void onSendVoiceFailed(int errorCode, String errorMessage) {
        if (errorCode == 106) {
            showBannedDialog();
        } else if (errorCode == 108) {
            AppUtils.showToastWithDuration("\u5df2\u7ecf\u53d1\u9001\u6210\u529f", 0);
        } else {
            FileHelper.showMessageDialog("\u8bed\u97f3\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u8bed\u97f3\u5ba4\u91cd\u8bd5\u3002",
                    AppUtils.buildErrorMessage(errorCode, errorMessage), false, this);
        }
    }

    /**
     * After a send, the stage moves to the rating offer if a pass is needed, otherwise to done.
     * The step counts as completed now only when no rating is required. The user's own message is
     * added to the visible list or kept in chatItems.
     */
    public void onSendVoiceSuccess(RankedItem msg) {
        updateLikeNumber();
        if (needsEvaluation()) {
            AudioPlayer2.getInstance().stop();
            showEvalBeginStage(false);
        } else {
            showDoneStage(false);
        }
        if (!isEvalRequired() && talkRoomType == 0 && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questIdx, questStepItemIdx));
        }
        if (msg != null && isSelf(msg.count)) {
            if (!chatAdapter.isVoiceMode()) {
                addChatItem(msg);
                scrollToBottom();
            } else {
                chatItems.add(msg);
            }
        }
    }

    /**
     * Clears playing or selected rows in both adapters, whichever exist.
     */
    public void resetPlayingItems() {
        ChatListAdapter adapter = chatAdapter;
        if (adapter != null) {
            adapter.resetPlaying();
        }
        TeacherReviewAdapter reviewAdapter = teacherReviewAdapter;
        if (reviewAdapter != null) {
            reviewAdapter.refreshSelection();
        }
    }

    /**
     * Plays a local file on a slot if it exists, otherwise shows a toast. An empty name does
     * nothing.
     */
    public void playRecordFile(String fileName, int src) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        if (new File(fileName).exists()) {
            AudioPlayer2.getInstance().play(fileName, src);
        } else {
            AppUtils.showLongToast("\u5f55\u97f3\u6587\u4ef6\u4e0d\u5b58\u5728");
        }
    }

    /**
     * Refreshes the playing row in the chat adapter and the selected row in the review adapter.
     */
    public void markLoadingItems() {
        ChatListAdapter adapter = chatAdapter;
        if (adapter != null) {
            adapter.refreshPlaying();
        }
        TeacherReviewAdapter reviewAdapter = teacherReviewAdapter;
        if (reviewAdapter != null) {
            reviewAdapter.refreshSelectedItem();
        }
    }

    /**
     * Toggles the prompt audio on slot 0: stop if playing, otherwise play or fetch.
     */
    public void playVoiceUrl(String url) {
        if (AudioPlayer2.getInstance().isPlayingId(0)) {
            AudioPlayer2.getInstance().stop();
            stopVoiceProgress();
        } else {
            playAudioFile(url);
        }
    }

    /**
     * Without permission, it asks for it instead of recording. Otherwise it clears both flags and
     * schedules the long-press message, dropping any earlier one, and resets the play button to
     * the judge's neutral icon.
     */
    public void onRecordPress() {
        if (hasRecordPermission()) {
            longPressTriggered = false;
            recordAborted = false;
            messageHandler.removeMessages(0);
            messageHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
            evalJudge.applyLevelIcon();
        } else {
            requestRecordPermission();
        }
    }

    /**
     * Does nothing after a cap-triggered stop. A release before the long-press timeout cancels the
     * pending start and shows a hold hint; a release after it stops the recorder.
     */
    public void onRecordRelease() {
        if (hasRecordPermission() && !recordAborted) {
            messageHandler.removeMessages(0);
            if (!longPressTriggered) {
                AppUtils.showToastWithDuration("\u6309\u4f4f\u5f00\u59cb\u5f55\u97f3", 0);
            } else {
                stopRecording();
            }
        }
    }

    /**
     * Loads a user recording into a slot without playing it.
     */
    public void loadUserVoice(int userId, int voiceId, int src) {
        String path = AppUtils.getUserVoicePath(userId, voiceId);
        AudioPlayer2.getInstance().loadFileWithId(path, src);
    }

    /**
     * Spins the play button wheel.
     */
    public void startPlayAudioProgress() {
        playAudioProgress.spin();
    }

    /**
     * The take is kept only if the overlay still shows the non-cancel hint, meaning the finger did
     * not end above the button. A kept take becomes the record file, plays back on slot 4 and is
     * sent for scoring. A cancelled take has its temporary and compressed files deleted.
     */
    public void onEventMainThread(UiStateHolders.RecordingStoppedEvent event) {
        if (recordHintText.getText().equals("\u4e0a\u6ed1\u53d6\u6d88")) {
            renameRecordFile();
            if (hasRecordFile()) {
                showRerecordButton();
                showPlayAudioButton(true);
                if (canSendVoice()) {
                    showSendReadyStage(true);
                }
                // Playback of the take starts here. When it completes on slot 4, the judge's level
                // icon appears on the play button.
                togglePlayRecord();
                String oggPath = getOggPath();
                evalJudge.evaluate(oggPath);
            } else {
                showRecordButton();
            }
        } else {
            deleteTempRecordFile();
            deleteOggFile();
        }
        hideRecordStateHint();
    }

    /**
     * Socket messages: "talk" adds a message, "user" with cmd "user_ban" removes the item, and
     * "user_like" checks the like list for the signed-in user. Other ops and cmds are ignored.
     */
    public void onEvent(TalkMessageEvent event) {
        String op = event.data.optString("op");
        JSONObject data = event.data.optJSONObject("data");
        String userName = data.optString("user_name");
        int msgId = data.optInt("msg_id");
        int userId = data.optInt("user_id");
        int gender = data.optInt("user_gender");
        int voiceId = data.optInt("user_voice_id");
        String msgTime = data.optString("msg_time");
        int voiceLength = data.optInt("voice_length");
        RankedItem item = new RankedItem(userName, gender, msgId, userId, voiceId, msgTime, voiceLength);
        if (op.equals("talk")) {
            handleTalkMessage(item);
        } else if (op.equals("user")) {
            String cmd = data.optString("cmd");
            if (!cmd.equals("user_ban")) {
                if (cmd.equals("user_like")) {
                    handleLikeMessage(data);
                }
            } else {
                handleBanMessage(item);
            }
        }
    }

    /**
     * A recorder failure drops the temporary file and hides the overlay.
     */
    public void onEventMainThread(UiStateHolders.RecordingFailedEvent event) {
        AppUtils.showLongToast("\u5f55\u97f3\u51fa\u9519\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u8bed\u97f3\u5ba4\u91cd\u8bd5");
        deleteTempRecordFile();
        hideRecordStateHint();
    }

    /**
     * Builds a review item from the pushed teacher evaluation, with the teacher's name and gender
     * looked up from the teacher id, and hands it to handleTeacherEvalMessage.
     */
    public void onEvent(UiStateHolders.TeacherEvalEvent event) {
        JSONObject data = event.json;
        if (data != null) {
            data.optInt("user_id");
            int teacherId = data.optInt("teacher_id");
            String evalTime = data.optString("eval_time");
            int msgId = data.optInt("msg_id");
            int voiceLength = data.optInt("voice_length");
            String evalPath = data.optString("eval_path");
            String teacherName = AppUtils.getTeacherName(teacherId);
            int gender = AppUtils.getTeacherGender(teacherId);
            handleTeacherEvalMessage(new RankedItem(teacherName, gender, msgId, teacherId, 0, evalTime, voiceLength, evalPath, 1));
        }
    }

    /**
     * An encoding failure leaves nothing to score, so the compressed copy is deleted.
     */
    public void onEvent(UiStateHolders.EncodeErrorEvent event) {
        AppUtils.showLongToast("\u5f55\u97f3\u51fa\u9519\uff0c\u6682\u65e0\u6cd5\u8fdb\u884c\u8bed\u97f3\u8bc4\u5206\u8bf7\u91cd\u8bd5");
        deleteOggFile();
    }

    /**
     * Start events by slot. 0 shows the prompt wheel, 1 drives the seek bar and pause icon, 3
     * marks the selected teacher review as read, and 4 shows progress on the play button. Event
     * fields are slot, duration and position.
     */
    public void onEvent(UiStateHolders.PlaybackStartedEvent event) {
        int playerId = event.first;
        if (playerId == 0) {
            showVoicePlayIcon();
            stopPlayAudioProgress();
            resetPlayingItems();
            int duration = event.second;
            if (duration > 0) {
                // The wheel starts at position / duration and spins toward full. For example, 1000
                // of 4000 ms starts at 0.25 with a spin speed of 0.25.
                talkContentVoiceProgress.setInstantProgress(event.third * 1.0F / duration);
                talkContentVoiceProgress.setSpinSpeed(1000.0F / event.second);
                talkContentVoiceProgress.setProgress(1.0F);
            }
        } else if (playerId == 1) {
            setPlayProgress(event.third, event.second);
            volumeMeterHandler.start();
            voicePlayButtonImage.setVisibility(View.GONE);
            voicePauseImage.setVisibility(View.VISIBLE);
        } else if (playerId == 3) {
            stopVoiceProgress();
            stopPlayAudioProgress();
            markLoadingItems();
            if (chatAdapter.isVoiceMode()) {
                TeacherReviewAdapter adapter = teacherReviewAdapter;
                if (adapter != null) {
                    int position = adapter.getSelectedPosition();
                    // The review's rank is used as the key for its read flag.
                    String msgId = String.format("%d", Integer.valueOf(teacherReviewItems.get(position).rank));
                    if (UserPrefs.isTeacherEvalUnread(msgId)) {
                        UserPrefs.markTeacherEvalRead(msgId);
                        teacherReviewAdapter.notifyDataSetChanged();
                    }
                    boolean hasUnread = false;
                    // Scans only entries whose count is a teacher id and stops at the first unread
                    // one. The global unread flag is set from the result, and the notification is
                    // cancelled when none are left.
                    for (RankedItem item : teacherReviewItems) {
                        if (!AppUtils.isTeacher(item.count)) {
                            continue;
                        }
                        hasUnread = UserPrefs.isTeacherEvalUnread(String.format("%s", Integer.valueOf(item.rank)));
                        if (hasUnread) {
                            break;
                        }
                    }
                    UserPrefs.setHasUnreadTeacherEval(hasUnread);
                    if (!hasUnread) {
                        AppUtils.cancelNotification(getApplicationContext());
                    }
                }
            }
        } else if (playerId == 4) {
            stopVoiceProgress();
            resetPlayingItems();
            int duration = event.second;
            if (duration > 0) {
                playAudioProgress.setInstantProgress(event.third * 1.0F / duration);
                playAudioProgress.setSpinSpeed(1000.0F / event.second);
                playAudioProgress.setProgress(1.0F);
            }
        }
    }

    /**
     * Pausing a rated item stops the poll, shows the final position and swaps to the play icon.
     */
    public void onEvent(UiStateHolders.PlaybackPausedEvent event) {
        if (event.id == 1) {
            volumeMeterHandler.stop();
            updatePlayProgress();
            voicePlayButtonImage.setVisibility(View.VISIBLE);
            voicePauseImage.setVisibility(View.GONE);
        }
    }

    /**
     * Completion by slot. 1 fills the seek bar to 100, and 4 reveals the judge's level once the
     * user has heard the take.
     */
    public void onEvent(UiStateHolders.PlaybackCompletedEvent event) {
        int playerId = event.id;
        if (playerId == 0) {
            stopVoiceProgress();
            stopPlayAudioProgress();
            resetPlayingItems();
        } else if (playerId == 1) {
            volumeMeterHandler.stop();
            updatePlayProgress();
            voiceSeekBar.setProgress(100);
            voicePlayButtonImage.setVisibility(View.VISIBLE);
            voicePauseImage.setVisibility(View.GONE);
        } else if (playerId == 3) {
            resetPlayingItems();
        } else if (playerId == 4) {
            stopVoiceProgress();
            stopPlayAudioProgress();
            resetPlayingItems();
            evalJudge.showLevelIcon();
        }
    }

    /**
     * A failed rated item on slot 1 is skipped by moving to the next one, while other slots just
     * reset their UI.
     */
    public void onEvent(UiStateHolders.PlaybackFailedEvent event) {
        int playerId = event.id;
        if (playerId == 0) {
            stopVoiceProgress();
            stopPlayAudioProgress();
            resetPlayingItems();
        } else if (playerId == 1) {
            volumeMeterHandler.stop();
            playNextEvalItem();
        } else if (playerId == 3) {
            resetPlayingItems();
        } else if (playerId == 4) {
            stopVoiceProgress();
            stopPlayAudioProgress();
            resetPlayingItems();
        }
    }

    /**
     * Matches the teacher-review subject id and refreshes the subscribe row after a purchase.
     */
    public void onEvent(UiStateHolders.IdValueT event) {
        if (event.id == talkGroupSubjectId) {
            refreshTeacherSubscription();
            AppUtils.showLongToast("\u8001\u5e08\u70b9\u8bc4\u5df2\u8ba2\u9605\u6210\u529f\u3002");
        }
    }

    /**
     * Scores a take with speech recognition. configure turns it on for talk tags starting with
     * "asr" and sets the reference text and the two thresholds. evaluate sends the compressed take
     * and sets a level A to D. applyLevelIcon, showLevelIcon, isLowLevel and getScore feed the
     * play button and checkCanSend.
     */
    private class EvalJudge {
        private Drawable levelDrawable;
        @ColorInt
        private int levelColor;
        private List<String> labels = null;
        private String referenceText = "";
        private double lowThreshold = 0.0;
        private double highThreshold = 0.0;
        private boolean enabled = false;
        private double score = 0.0;
        private JudgeLevel level = null;
        private int lowCount = 0;
        private boolean replayPending = false;

        /**
         * After at least five low but complete results in a row, the next level display also shows
         * a dialog asking the user to imitate the model recording. replayPending makes it appear
         * once per new result.
         */
        private void showImitationHint() {
            if (replayPending && lowCount >= 5) {
                replayPending = false;
                new MaterialDialog.Builder(ActivityTalkRoom.this)
                        .content("\u8bf7\u6a21\u4eff\u793a\u8303\u5f55\u97f3\uff0c\u8ba4\u771f\u6717\u8bfb\u3002")
                        .positiveText("\u77e5\u9053\u4e86")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();
            }
        }

        /**
         * The compressed file is kept while recognition runs and deleted once it returns a result
         * or an error.
         */
        private void handleSubmitResult(boolean keepFile) {
            if (!keepFile) {
                deleteOggFile();
            }
        }

        public JudgeLevel getJudgeLevel() {
            return level;
        }

        /**
         * Score sent with the voice message. It is 0 when scoring is off.
         */
        public double getScore() {
            if (!isEnabled()) {
                return 0.0;
            }
            return score;
        }

        /**
         * Resets the play button to the neutral icon and color set in configure. It runs on every
         * record press, so an old level does not stay on a new take.
         */
        public void applyLevelIcon() {
            if (!isEnabled()) {
                return;
            }
            playAudioButton.setImageDrawable(levelDrawable);
            playAudioProgress.setBarColor(levelColor);
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * C and D block sending in checkCanSend. With scoring off this is always false.
         */
        public boolean isLowLevel() {
            if (!isEnabled()) {
                return false;
            }
            JudgeLevel current = level;
            return JudgeLevel.C == current || JudgeLevel.D == current;
        }

        @SuppressLint("DefaultLocale")
        public void evaluate(String audioPath) {
            if (!isEnabled()) {
                return;
            }
            score = 0.0;
            level = null;
            if (!TextUtils.isEmpty(audioPath) && new File(audioPath).exists()) {
                if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
                    AppUtils.showLongToast("\u8bf7\u8fde\u63a5\u7f51\u7edc\u518d\u8bd5");
                    return;
                }
                handleSubmitResult(true);
                int itemId = getQuestItemId();
                String key = itemId > 0 ? String.format("%d", Integer.valueOf(itemId)) : talkGroupTag;
                AsrRecognizer.getInstance().recognize(audioPath, key, "talkroom", labels, new AsrRecognizer.AsrCallback() {
                    @Override
                    public void onResult(String result) {
                        handleSubmitResult(false);
                        String reference = referenceText;
                        TextSimilarityMatcher matcher = TextSimilarityMatcher.getInstance();
                        // matchSpeech fills bestScore against the reference at a 0.75 cutoff.
                        // matchUserPart's result decides between C and D for a low score.
                        matcher.matchSpeech(result, new String[]{reference}, 0.75);
                        boolean incomplete = matcher.matchUserPart(result, reference, 0.75);
                        double value = matcher.bestScore;
                        score = value;
                        // Below the low threshold gives C, or D when matchUserPart returned true.
                        // Below the high threshold gives B, otherwise A. For example, with
                        // thresholds 0.6 and 0.8, a score of 0.7 gives B.
                        if (value < lowThreshold) {
                            level = JudgeLevel.C;
                            if (incomplete) {
                                level = JudgeLevel.D;
                            }
                        } else if (value < highThreshold) {
                            level = JudgeLevel.B;
                        } else {
                            level = JudgeLevel.A;
                        }
                        // Only consecutive C results count toward the imitation hint. Any A, B or
                        // D resets the count.
                        if (isLowLevel() && !incomplete) {
                            lowCount++;
                        } else {
                            lowCount = 0;
                        }
                        replayPending = true;
                    }

                    @Override
                    public void onError(String error) {
                        handleSubmitResult(false);
                        if (!TextUtils.isEmpty(error)) {
                            AppUtils.logError("ASR\u6a21\u5757\u5f02\u5e38\uff0c \u539f\u56e0\uff1a" + error);
                        }
                    }
                });
            }
        }

        /**
         * Sets the recognition labels, reference text and thresholds from TalkDataLoadTask, resets
         * the level and streak, and loads the neutral icon. Scoring is enabled only for talk tags
         * starting with "asr".
         */
        public void configure(List<String> labels, String talkTag, String referenceText, double cLevel, double bLevel) {
            this.labels = labels;
            this.referenceText = referenceText;
            lowThreshold = cLevel;
            highThreshold = bLevel;
            level = null;
            lowCount = 0;
            levelColor = getResources().getColor(R.color.voice_play_progress_wheel_main_color);
            levelDrawable = getResources().getDrawable(R.drawable.ic_recorder_enable);
            enabled = !TextUtils.isEmpty(talkTag) && talkTag.startsWith("asr");
        }

        /**
         * Puts the level's drawable and bar color on the play button. A and B have their own
         * colors, while C and D share the default. Nothing happens before a result or with scoring
         * off.
         */
        public void showLevelIcon() {
            if (!isEnabled()) {
                return;
            }
            JudgeLevel current = level;
            if (current == null) {
                return;
            }
            int color = -1482426;
            int levelId;
            switch (current) {
                case D:
                    levelId = R.drawable.ic_talk_room_asr_lv_d;
                    break;
                case C:
                    levelId = R.drawable.ic_talk_room_asr_lv_c;
                    break;
                case A:
                    levelId = R.drawable.ic_talk_room_asr_lv_a;
                    color = -12282744;
                    break;
                case B:
                    levelId = R.drawable.ic_talk_room_asr_lv_b;
                    color = -1075391;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + level);
            }
            playAudioButton.setImageDrawable(getResources().getDrawable(levelId));
            playAudioProgress.setBarColor(color);
            showImitationHint();
        }
    }

    /**
     * Score bands from EvalJudge.evaluate, from A (at or above the high threshold) down to D (low
     * and flagged by matchUserPart).
     */
    private enum JudgeLevel {
        A,
        B,
        C,
        D
    }

    /**
     * Repeats message 0 every 100 ms to refresh slot 1's progress. stop removes the pending
     * message and so ends the chain.
     */
    private final class VolumeMeterHandler extends Handler {
        public void start() {
            sendEmptyMessage(0);
        }

        public void stop() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updatePlayProgress();
            sendEmptyMessageDelayed(0, 100L);
        }
    }

    /**
     * Loads teacher reviews and their records into fresh lists, retrying once when the first call
     * fails with error code 2.
     */
    public class TeacherReviewLoadTask extends ProgressTask {
        private ArrayList<RankedItem> reviewItems;
        private ArrayList<QuestRecord> recordItems;

        public TeacherReviewLoadTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            reviewItems = new ArrayList<>();
            recordItems = new ArrayList<>();
            boolean success = SyncManagerHolder.getInstance().loadTeacherReviews(reviewItems, recordItems);
            // The same pattern appears in every task: a single retry only when the failure's error
            // code is 2.
            return !success && ErrorState.getErrorCode() == 2
                    ? SyncManagerHolder.getInstance().loadTeacherReviews(reviewItems, recordItems) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onTeacherReviewsLoaded(reviewItems, recordItems);
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                onTeacherReviewsLoadFailed(errorCode, errorMessage);
            }
        }
    }

    /**
     * Loads the names of users who liked the take, with the same single retry on error code 2.
     */
    public class LikeListLoadTask extends ProgressTask {
        private ArrayList<String> likeNames = new ArrayList<>();

        public LikeListLoadTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = SyncManagerHolder.getInstance().loadLikeNames(likeNames);
            return !success && ErrorState.getErrorCode() == 2
                    ? SyncManagerHolder.getInstance().loadLikeNames(likeNames) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                showLikeList(likeNames);
            } else {
                showLikeListLoadFailed();
            }
        }
    }

    /**
     * Claims the voice-evaluation reward for the opening step, with one retry on error code 2.
     * Error 110 gets its own dialog text.
     */
    public class EvalRewardTask extends ProgressTask {
        private Quest quest = null;
        public int questIdx = 0;
        public int stepItemIdx = 0;

        public EvalRewardTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            quest = (Quest) SyncManagerHolder.getInstance().getQuestList().get(questIdx);
            boolean success = SyncManagerHolder.getInstance().gainQuestStepReward(quest, stepItemIdx, "voice_eval");
            return !success && ErrorState.getErrorCode() == 2
                    ? SyncManagerHolder.getInstance().gainQuestStepReward(quest, stepItemIdx, "voice_eval") : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onEvalRewardSuccess();
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("\u4efb\u52a1\u72b6\u6001\u9519\u8bef",
                            "\u91cd\u65b0\u542f\u52a8\u6700\u6700\u65e5\u8bed\uff0c\u540c\u6b65\u5b8c\u6210\u540e\u3002\u5373\u53ef\u89e3\u51b3\u6b64\u95ee\u9898",
                            true, ActivityTalkRoom.this);
                } else {
                    FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef", AppUtils.buildErrorMessage(errorCode, errorMessage),
                            true, ActivityTalkRoom.this);
                }
            }
        }
    }

    /**
     * Submits the liked items, then claims the reward only if the submission succeeded. The two
     * flags let onPostExecute tell a failed submission (retry offered, done flag cleared) from a
     * failed reward (pass marked done, error shown).
     */
    public class SubmitLikesTask extends ProgressTask {
        public ArrayList<RankedItem> items;
        public String talkGroupTag;
        public int questIdx = -1;
        public int stepItemIdx = -1;
        private boolean likesSubmitted = false;
        private boolean rewardReceived = false;

        public SubmitLikesTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            likesSubmitted = false;
            rewardReceived = false;
            likesSubmitted = SyncManagerHolder.getInstance().submitLikes(talkGroupTag, items);
            if (!likesSubmitted && ErrorState.getErrorCode() == 2) {
                likesSubmitted = SyncManagerHolder.getInstance().submitLikes(talkGroupTag, items);
            }
            if (likesSubmitted) {
                Quest quest = (Quest) SyncManagerHolder.getInstance().getQuestList().get(questIdx);
                // The reward call is not retried here, unlike the submission above it.
                return rewardReceived = SyncManagerHolder.getInstance().gainQuestStepReward(quest, stepItemIdx, "voice_eval");
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                markEvalDone();
                onEvalRewardSuccess();
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                boolean submitted = likesSubmitted;
                if (!submitted) {
                    onSubmitLikesFailed(errorCode, errorMessage);
                } else if (!rewardReceived && submitted) {
                    markEvalDone();
                    if (errorCode == 110) {
                        FileHelper.showMessageDialog("\u4efb\u52a1\u72b6\u6001\u9519\u8bef",
                                "\u91cd\u65b0\u542f\u52a8\u6700\u6700\u65e5\u8bed\uff0c\u540c\u6b65\u5b8c\u6210\u540e\u3002\u5373\u53ef\u89e3\u51b3\u6b64\u95ee\u9898",
                                true, ActivityTalkRoom.this);
                    } else {
                        FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef", AppUtils.buildErrorMessage(errorCode, errorMessage),
                                true, ActivityTalkRoom.this);
                    }
                }
            }
        }
    }

    /**
     * A plain AsyncTask with no progress dialog, so a report runs without blocking the rating
     * panel. Its only visible effect is setting asyncDone when it finishes.
     */
    public class ReportTask extends AsyncTask<String, String, Boolean> {
        public RankedItem item;
        public String talkGroupTag;
        public int reportType;

        @Override
        protected Boolean doInBackground(String... params) {
            int itemId = getQuestItemId();
            boolean success = SyncManagerHolder.getInstance().reportItem(talkGroupTag, itemId, item);
            return !success && ErrorState.getErrorCode() == 2
                    ? SyncManagerHolder.getInstance().reportItem(talkGroupTag, itemId, item) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            asyncDone = true;
        }
    }

    /**
     * Loads the items to rate for the current tag into a fresh list, with one retry on error code
     * 2.
     */
    public class EvalItemsLoadTask extends ProgressTask {
        private ArrayList<RankedItem> items;

        public EvalItemsLoadTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            items = new ArrayList<>();
            boolean success = SyncManagerHolder.getInstance().loadEvalItems(talkGroupTag, items);
            return !success && ErrorState.getErrorCode() == 2
                    ? SyncManagerHolder.getInstance().loadEvalItems(talkGroupTag, items) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onEvalItemsLoaded(items);
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                onEvalItemsLoadFailed(errorCode, errorMessage);
            }
        }
    }

    /**
     * Sends a text message for the current tag with zero voice id, length and score. On success
     * the new message is built from SyncManagerHolder's last message fields plus the step text.
     */
    public class SendMessageTask extends ProgressTask {
        public int userVoiceId;
        public int voiceLength;
        public String talkGroupTag;
        public String filePath;
        public String voiceUrl;

        public SendMessageTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = SyncManagerHolder.getInstance().sendTalkMessage(0, 0, talkGroupTag, 0, "", 0.0F);
            return !success && ErrorState.getErrorCode() == 2
                    ? SyncManagerHolder.getInstance().sendTalkMessage(0, 0, talkGroupTag, 0, "", 0.0F) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                String clientKey = SyncManagerHolder.getInstance().getClientKey();
                int msgId = SyncManagerHolder.getInstance().getLastMsgId();
                int userId = SyncManagerHolder.getInstance().getUserId();
                int gender = SyncManagerHolder.getInstance().getUserGender();
                String msgTime = SyncManagerHolder.getInstance().getLastMsgTime();
                String note = getStepContent();
                RankedItem msg = new RankedItem(clientKey, gender, msgId, userId, 0, msgTime, voiceLength, note);
                onSendMessageSuccess(msg);
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                onSendMessageFailed(errorCode, errorMessage);
            }
        }
    }

    /**
     * Uploads the take, then sends the message with the judge's score. On error code 2 only the
     * message is retried, not the upload. A failed upload skips the message.
     */
    public class SendVoiceTask extends ProgressTask {
        public int userVoiceId;
        public int voiceLength;
        public String talkGroupTag;
        public String filePath;
        public String voiceUrl;

        public SendVoiceTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = Downloader.uploadFile(voiceUrl, filePath);
            if (success) {
                int itemId = getQuestItemId();
                double score = evalJudge.getScore();
                QuestSyncClient manager = SyncManagerHolder.getInstance();
                float floatScore = (float) score;
                success = manager.sendTalkMessage(userVoiceId, voiceLength, talkGroupTag, itemId, "asr201022", floatScore);
                if (!success && ErrorState.getErrorCode() == 2) {
                    success = SyncManagerHolder.getInstance().sendTalkMessage(userVoiceId, voiceLength, talkGroupTag, itemId,
                            "asr201022", floatScore);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                String clientKey = SyncManagerHolder.getInstance().getClientKey();
                int msgId = SyncManagerHolder.getInstance().getLastMsgId();
                int userId = SyncManagerHolder.getInstance().getUserId();
                int gender = SyncManagerHolder.getInstance().getUserGender();
                String msgTime = SyncManagerHolder.getInstance().getLastMsgTime();
                RankedItem msg = new RankedItem(clientKey, gender, msgId, userId, userVoiceId, msgTime, voiceLength);
                onSendVoiceSuccess(msg);
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                onSendVoiceFailed(errorCode, errorMessage);
            }
        }
    }

    /**
     * Loads chat history and the scoring config for the tag. The config file named by the result's
     * label is downloaded into the voice cache when not already cached. Once the data is
     * delivered, extractTalkContent reads that file on the main thread and configures the judge.
     */
    public class TalkDataLoadTask extends ProgressTask {
        private ArrayList<RankedItem> items;
        private AtomicReference<StringTriple> result;
        private String pushPath;
        private boolean needPush = false;
        private boolean hasPushConfig = false;

        public TalkDataLoadTask(String message) {
            super(message);
        }

        // reads the speech recognition config and sets up the evaluation
        private void extractTalkContent(String filePath) {
            List<String> labels = new ArrayList<>();
            try {
                String jsonStr = AppUtils.readFileText(filePath);
                JSONObject json = new JSONObject(jsonStr);
                // Configs that need a newer app version than the installed one switch scoring
                // setup off.
                int minVersion = json.optInt("least_version_code");
                hasPushConfig = UserPrefs.getVersionCode() >= minVersion;
                if (!hasPushConfig) {
                    AppUtils.logDebug("\u5f53\u524d\u7248\u672c\u8fc7\u4f4e\uff0c\u65e0\u6cd5\u4f7f\u7528\u8bed\u97f3\u8bc6\u522b\u670d\u52a1");
                    return;
                }
                // Only the entry under "asr201022", the same key SendVoiceTask sends, is read, and
                // its "site" strings become the recognition labels.
                JSONObject taggedJson = json.optJSONObject("asr201022");
                if (taggedJson == null) {
                    hasPushConfig = false;
                    AppUtils.logDebug(String.format("\u4e0d\u5b58\u5728\u4e0e\u7248\u672c\u53f7(%s)\u5bf9\u5e94\u7684\u8bc6\u522b\u670d\u52a1\u5668\u5217\u8868\u6570\u636e",
                            "asr201022"));
                    return;
                }
                JSONArray jsonArray = taggedJson.optJSONArray("site");
                if (jsonArray == null || jsonArray.length() == 0) {
                    hasPushConfig = false;
                    AppUtils.logDebug("site json array is empty");
                    return;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    String site = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(site)) {
                        labels.add(site);
                    }
                }
                if (labels.size() == 0) {
                    hasPushConfig = false;
                }
            } catch (Exception e) {
                hasPushConfig = false;
            } finally {
                // Thresholds come from the result's extra field as a JSON array of low then high,
                // for example "[0.6,0.8]". Any parse error leaves the judge as it was.
                if (hasPushConfig) {
                    StringTriple triple = result.get();
                    String thresholds = triple.extra;
                    try {
                        JSONArray jsonArray = new JSONArray(thresholds);
                        double lowBound = jsonArray.getDouble(0);
                        double highBound = jsonArray.getDouble(1);
                        evalJudge.configure(labels, triple.label, triple.value, lowBound, highBound);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            items = new ArrayList<>();
            result = new AtomicReference<>(new StringTriple());
            int itemId = getQuestItemId();
            boolean success = SyncManagerHolder.getInstance().loadTalkData(talkGroupTag, itemId, items, result);
            if (!success && ErrorState.getErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().loadTalkData(talkGroupTag, itemId, items, result);
            }
            needPush = false;
            pushPath = "";
            // The config file is fetched only when both label and value are present. needPush is
            // true when the file was already cached or the download succeeded.
            if (!TextUtils.isEmpty(result.get().label) && !TextUtils.isEmpty(result.get().value)) {
                String pushUrl = String.format("%s%s.txt", "http://download.example/zuizui/push/", result.get().label);
                pushPath = AppUtils.getVcachePath(pushUrl);
                if (!AppUtils.hasCachedFile(pushUrl)) {
                    needPush = Downloader.downloadFile(pushUrl, pushPath);
                } else {
                    needPush = true;
                }
            } else {
                hasPushConfig = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onTalkDataLoaded(items);
            } else {
                String errorMessage = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                onTalkDataLoadFailed(errorCode, errorMessage);
            }
            // The config is read after onTalkDataLoaded, whether the data load succeeded or not.
            if (needPush) {
                extractTalkContent(pushPath);
            }
        }
    }

    /**
     * Base for the blocking tasks. The dialog is created with the task, shown only while this
     * activity is current, and dismissed in onPostExecute, so subclasses must call
     * super.onPostExecute.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog dialog = new ProgressDialog(ActivityTalkRoom.this);

        public ProgressTask(String message) {
            dialog.setMessage(message);
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            AppUtils.dismissDialogSafely(dialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoom) {
                dialog.show();
            }
        }
    }
}
