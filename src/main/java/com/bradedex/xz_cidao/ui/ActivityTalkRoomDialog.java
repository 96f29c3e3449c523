/*
 * Runs a role-play voice room built around a scripted dialogue. The script is decrypted into
 * talkData (lines, roles, videos), the user picks a role, and advanceStep walks currentLineIndex
 * through the lines: other roles' lines are played from the standard audio or classmates' uploads,
 * and the user records their own. A take is made by pressing and holding the record button, which
 * involves a long-press delay, a once-a-second timer and 100 ms volume polling. A finished take is
 * checked, moved to its cache name, uploaded and stored as a [line, value] pair in the one list
 * shared as likeRecords, sentLines and voiceScores. AsyncTask subclasses fetch the room
 * (DataFetchTask → onRoomDataLoaded), submit progress (SubmitRoleTask, SubmitTask), and fetch
 * rewards and like lists. EventBus events about playback, recording, likes and role completion
 * then drive the buttons, bubbles and completion animations.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.data.Downloader;
import app.data.ErrorState;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.EvaluateAdapter;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.AutoMeasureGridView;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import app.data.FileHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.ImageInfo;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import java.net.HttpURLConnection;
import java.util.HashMap;
import app.data.crypto.AesCipher;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.OffsetViewTarget;
import com.bradedex.xz_cidao.tool.ReminderHelper;
import com.bradedex.xz_cidao.ui.anim.ChatItemAnimator;
import com.bradedex.xz_cidao.ui.widget.ClickListeners;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import lib.helper.app.cache.AppCacheManager;
import android.view.ViewConfiguration;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import java.io.IOException;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import cimi.com.easeinterpolator.EaseExponentialInOutInterpolator;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.ui.animation.FlipAnimation;
import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Acts as the click listener for most panels and buttons, and as the item click listener for the
 * evaluation grid (see onClick and onItemClick).
 */
public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Toolbar toolbar;

    private ViewGroup bottomBar;

    private ViewGroup roleLayout;
    private ViewGroup lineLayout;
    private ViewGroup evalLayout;
    private LinearLayout bottomLayout;
    private TextView likeNumberText;
    private ViewGroup imageLayout;

    private SimpleDraweeView avatarView;
    private RecyclerView chatRecycler;
    private LinearLayoutManager chatLayoutManager;
    private MatchChatListAdapter chatAdapter;
    /**
     * Per-line upload URLs taken from the room fetch (the names list of DataFetchTask), indexed by
     * line index. submitRecordedLine and the resend handler read contentTexts.get(index), so a
     * line without an entry here is never uploaded.
     */
    private ArrayList<String> contentTexts;

    private AutoMeasureGridView avatarGrid;
    private FrameLayout evaluateGridContainer;
    private ViewGroup evaluateLayout;
    private ViewGroup hintLayout2;
    private RelativeLayout contentLayout;
    private RecyclerView completeRolesList;
    private ViewGroup completeLayout;
    private ViewGroup allRoleCompleteView;
    private ViewGroup finishLayout;
    private ViewGroup buttonBar;

    private TextView hintText;
    private TextView statusText;
    private ImageView micIcon;
    private ImageView cancelIconLeft;
    private ImageView avatarView2;
    private ImageView avatarView3;
    private TextView cancelHintText;
    private TextView countdownText;
    private TextView maxReachedText;
    private ProgressWheel progressWheel;
    private ActionButton recordButton;
    private ActionButton playButton;
    private ActionButton actionButton;
    private ActionButton nextButton;
    private RoleAdapter lineAdapter;
    private EvaluateAdapter evaluateAdapter;
    public static final String ALL_ROLES_DONE_PUBLISH_TO_HEAR_TEACHER = "已完成全部角色，发布扮演就能听到老师的讲解了。";
    public static final String ALL_ROLES_DONE_HEAR_TEACHER = "已完成全部角色，现在可以听老师讲解了。";
    public static final String START_ROLE_PLAY = "开始扮演吧。";

    public static final String ALL_ROLES_DONE_PUBLISH_TO_GET_LIKES = "已完成全部角色，发布扮演就能收获同学们的点赞了。";
    public static final String ALL_ROLES_DONE_TAP_TO_RETRY = "已完成全部角色，点击角色头像可以重新练习。";
    private static final String TALK_ROOM_KEY = "YOUR_MATCH_TALK_KEY";
    private static final int DELAY_2S = 2000;
    /**
     * The user's own entry from the room fetch (the first of selfLikes). Its note holds the
     * voice_list that seeds answeredNumbers. onSendFinished sets its msgType to 4 after a
     * successful final submission, and isSoloMode, refreshRoleStates and updateRoleProgress test
     * for that 4.
     */
    private RankedItem currentLesson;
    private ArrayList<RankedItem> lessonList;
    private Mp3Recorder recorder;
    /**
     * Name of the raw resource that loadRemoteTalkData decrypts; taken from the intent for every
     * room type except 2.
     */
    String dataPath;
    /**
     * While true, a finished line advances by itself: after 700 ms in onPlaybackFinished, or after
     * 1.5 s in advancePlayback when there is nothing to play. The last line never advances by
     * itself.
     */
    boolean autoNext = true;
    /**
     * Set only through setInteractive (session check and push tags). When false, advancePlayback
     * does not start the line's audio, and the user plays it by tapping the bubble.
     */
    boolean autoEvaluate = true;
    boolean cancelled = false;
    boolean hasSpoken = false;
    boolean autoPlayEnabled = false;
    /**
     * Set when a valid take has just been stopped (RecordStopEvent) and cleared by onItemFinished.
     * While it is set, the next button sends the take instead of moving on.
     */
    boolean hasSubmitted = false;

    /**
     * Carries the delayed auto-advance runnables. advanceStep and the abort dialog clear
     * everything pending on it, so a callback left over from an earlier line cannot skip a line.
     */
    Handler handler = new Handler();
    int delayMs = 1000;
    /**
     * Group offset read from UserPrefs for this room key and event id in loadLocalTalkData. It is
     * passed to the member fetch (DataFetchTask) and to SubmitTask.
     */
    int evalCount;
    String talkDataUrl;
    int evalType;

    public static final String EVAL_KEY = "voice_eval";
    public static final int ROOM_TIMEOUT_MS = 1800000;

    /**
     * One playable role, built by the loaders from the first line that names it. lineIndexes lists
     * every line index it speaks, and completion is judged against that list. iconName is a
     * drawable name (set from the line's avatar), and audioUrl holds the role's avatar image URL,
     * which loadRoleIcon and updateRoleUi download and decode as a bitmap.
     */
    public static class TalkRoomMember {
        public String name;
        public boolean completed;
        public ArrayList<Integer> lineIndexes;
        public boolean isSelected;
        public String audioUrl;
        public String iconName;
        // icon address, downloaded to a local path when needed
        public boolean played;
        public boolean finished;
    }

    /**
     * One script line as filled by the loaders. audioUrl is the full recording with startTime and
     * endTime ("mm:ss.sss") marking the segment. audioPath2 holds the entry's content, translation
     * holds content_note, status holds the prefixed image_url, and isSelected holds the is_pangbai
     * flag, which keeps the line out of every role. lineIndex always equals the line's position in
     * talkData.lines.
     */
    public static class DialogLine {
        public int lineIndex;
        public String role;
        public String audioUrl;
        public String avatarUrl;
        public String audioFileName;
        public String avatar;
        public String audioPath;
        public String translation;
        public String text;
        public String audioPath2;
        public boolean isMine;
        public String imageUrl;
        public String iconName;

        public String startTime;
        public String endTime;
        public String backgroundUrl;
        public String status;
        public boolean isSelected = false;
        // drawable resource name of the line's image
        public boolean played = false;
        public String backgroundName;
        public String editedText;
    }

    /**
     * The loaded script: lines in playing order, roles in first-appearance order, and optional
     * videos from the daily data file.
     */
    public static class RoomData {
        public ArrayList<VideoItem> videos;
        public ArrayList<TalkRoomMember> roles;
        public ArrayList<DialogLine> lines;
    }

    /**
     * Panels shown by updateRoleUi. advanceStep derives the state from currentLineIndex: -4 before
     * evaluate, -3 evaluate, -2 select role, -1 before role play, and for 0 and above record or
     * play depending on whose line it is.
     */
    private enum UI_STATE {
        SELECT_ROLE_STATE,          // 选择角色
        BEFORE_ROLE_PLAY_STATE,     // 准备扮演
        VOICE_PLAY_STATE,           // 播放模式
        VOICE_RECORD_STATE,         // 录音模式
        BEFORE_EVALUATE_STATE,      // 准待评测
        EVALUATE_STATE,             // 评测
    }

    /**
     * Base for the network tasks. It shows a non-cancelable progress dialog before running, but
     * only when this activity is the current one, and dismisses it in onPostExecute, so subclasses
     * must call super.onPostExecute. Its own doInBackground does nothing and returns true.
     */
    public class LoadingTask extends AsyncTask<String,String,Boolean> {
        private ProgressDialog progressDialog = null;

        public LoadingTask(String dialogMsg) {
            progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);
            progressDialog.setMessage(dialogMsg);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }
    }

    private Map<String, ChatMessage> lineCache;

    private void resetRoleList() {
        if (chatMessages == null) {
            chatMessages = new ArrayList<>();
        } else {
            chatMessages.clear();
        }
        chatAdapter.resetPlayingState();
        chatAdapter.setMessages(chatMessages);
        scrollToLast();
    }

    public static final String LESSON_FORMAT = "今天配《%s》，要认真配音哦。%s，就能听到老师的讲解了。";
    public static final String LIKE_HINT_FORMAT  = "今天配《%s》，要认真配音哦。%s，就能收获同学们的点赞了。";

    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;

    /**
     * Every classmate entry from the last fetch. count serves as the user id (applyRoomData copies
     * it into ChatMessage.userId), and rebuildRoleMapping, mapRolesToLines and submitReport match
     * on it.
     */
    private ArrayList<RankedItem> allItems  = new ArrayList<>();

    /**
     * Parallel to matchedRoles: position i holds the classmate entry that voices matchedRoles[i].
     * mapRolesToLines rebuilds both, and the evaluation grid and onItemClick index into them.
     */
    private ArrayList<RankedItem> lessonItems   = new ArrayList<>();

    private ArrayList<TalkRoomMember> matchedRoles  = new ArrayList<>();

    /**
     * The same TalkRoomMember objects as talkData.roles, re-added in order on every refresh;
     * RoleAdapter shows this list.
     */
    private ArrayList<TalkRoomMember> completedRoleSlots    = new ArrayList<>();

    /**
     * This run's [lineIndex, value] pairs. applyRoomData seeds it from the server's voice_list,
     * and onVoiceSendSucceed replaces or adds [line, duration]. The fields sentLines and
     * voiceScores hold this same list object.
     */
    private ArrayList<ArrayList<Number>> likeRecords = new ArrayList<>();

    /**
     * The committed [lineIndex, value] pairs. applyRoomData seeds it, and onSendFinished
     * overwrites it with likeRecords. Role completion (hasAllRoleIds, areAllRolesComplete,
     * isSoloMode) is judged against this list, not the in-progress one.
     */
    private ArrayList<ArrayList<Number>> answeredNumbers  = new ArrayList<>();

    /**
     * Inverse of roleIdByName for assigned classmates only: user id → role name. showReportConfirm
     * and submitReport look up names through it.
     */
    private Map<Integer, String> idNameMap;
    /**
     * Role name → the classmate user id voicing it, or 0 when none. rebuildRoleMapping puts every
     * role in as a key, which mapRolesToLines relies on when it unboxes the value.
     */
    private Map<String, Integer> roleIdByName;

    /**
     * The list the chat adapter shows. submitRecordedLine, showReportRoleDialog and submitReport
     * treat position i as line i; this holds while advanceStep appends one message per line after
     * resetRoleList.
     */
    private ArrayList<ChatMessage> chatMessages;

    private boolean hasNewRecording = false;
    private boolean isEvaluating = false;

    /**
     * From the intent extra; NONE (-1) makes onCreate finish. Type 2 loads a local daily data
     * file, shows images in imageLayout, uses the second voice URL scheme and keys offsets by
     * event id. Type 0 posts quest events on exit and progress.
     */
    private int roomType    = -1;
    private String currentRoleName    = "";
    private String currentLineText    = "";
    private int playedCount = 0;
    private int selectedRoleId;
    private int lastPlayedLine = -1;
    private int currentIndex = -1;
    private int lessonIndex = -1;
    private String currentVideoKey;
    /**
     * Read from the daily data file; 0 makes loadLocalTalkData reject the file. It is part of
     * every recording file name and is sent with the fetch and submit calls.
     */
    private int eventIdValue = 0;
    private int activeIndex = -1;

    private int recordedLineIndex = -1;
    private RoomData talkData = new RoomData();
    /**
     * Either a line index or a step marker from -4 to -1 (see advanceStep). It starts at -2, the
     * role-select marker, so methods that index talkData.lines with it must only run once a line
     * is active.
     */
    private int currentLineIndex = -2;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;
    public static final int INDEX_TWO = 2;
    public static final int NONE = -1;

    /**
     * Changed only in advanceStep, onRoomDataLoaded and the abort dialog; updateRoleUi turns it
     * into panel visibility.
     */
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;

    private int roleIndex = 0;

    private boolean isRecording = false;

    private ArrayList evalResults   = new ArrayList<>();

    /**
     * Set by messageHandler when the long-press delay has passed and recording has started. A
     * release before that shows a toast and records nothing.
     */
    private boolean isReady = false;
    public static final int DELAY_3S = 3000;
    /**
     * Set when the 300-second cap stops recording, so the later finger release does not stop it
     * again; cleared on the next press.
     */
    private boolean busy    = false;

    /**
     * Time of the last like toast; showLikeToast shows at most one toast per 2 seconds.
     */
    private long lastLikeTime   = 0L;

    /**
     * Turns the recorder volume carried in msg.what into a level for the volume image avatarView2.
     * For example, 50 → 1, 70 → 3, 75 → 4 and 90 → 9. evaluateRunnable is also posted on this
     * handler, so clearPendingRecord removes both the polling loop and any queued volume messages.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 53)
                avatarView2.setImageLevel(1);
            else if (msg.what < 60)
                avatarView2.setImageLevel(2);
            else if (msg.what < 66)
                avatarView2.setImageLevel(2);
            else if (msg.what < 72)
                avatarView2.setImageLevel(3);
            else if (msg.what < 78)
                avatarView2.setImageLevel(4);
            else if (msg.what < 80)
                avatarView2.setImageLevel(5);
            else if (msg.what < 82)
                avatarView2.setImageLevel(6);
            else if (msg.what < 84)
                avatarView2.setImageLevel(7);
            else if (msg.what < 86)
                avatarView2.setImageLevel(8);
            else
                avatarView2.setImageLevel(9);
        }
    };

    /**
     * One step of the 100 ms volume polling loop; autoAdvanceRole re-posts it each time it runs.
     */
    private Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };

    /**
     * Seconds counted in the current take. The touch-move handler reads it as well as the timer,
     * so both show the same countdown.
     */
    int recordSeconds = 0;
    private boolean recordTimerStopped = false;
    private Handler recordTimerHandler = new Handler();

    // Ticks once a second while recording: shows a countdown in the last 10 seconds of the line's
    // limit, and stops recording after 300 seconds.
    private Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example with a 20-second limit: ticks 10 to 20 show 10 down to 0, and tick 21 hides
            // all but the limit text. The countdown number stays hidden while the
            // release-to-cancel icon (avatarView3) is showing.
            if (++recordSeconds >= getMaxDuration(currentLineIndex) - 10
                    && recordSeconds <= getMaxDuration(currentLineIndex)) {
                int remaining = getMaxDuration(currentLineIndex) - recordSeconds;
                cancelIconLeft.setVisibility(View.GONE);
                avatarView2.setVisibility(View.GONE);
                countdownText.setText(String.valueOf(remaining));
                if (avatarView3.getVisibility() != View.VISIBLE) {
                    countdownText.setVisibility(View.VISIBLE);
                } else {
                    countdownText.setVisibility(View.GONE);
                }
            } else if (recordSeconds > getMaxDuration(currentLineIndex)) {
                cancelIconLeft.setVisibility(View.GONE);
                avatarView2.setVisibility(View.GONE);
                cancelHintText.setVisibility(View.GONE);
                countdownText.setVisibility(View.GONE);
                avatarView3.setVisibility(View.GONE);
                maxReachedText.setVisibility(View.VISIBLE);
            }
            // The 300-second cap applies whatever the line's limit is. busy stops the finger
            // release that follows from stopping the recorder a second time.
            if (recordSeconds >= 300) {
                AppUtils.showToast("录音时间过长");
                recordTimerStopped = true;
                busy = true;
                stopRecording();
            }
            // The tick keeps rescheduling itself until stopTimer or the cap sets
            // recordTimerStopped.
            if (!recordTimerStopped) {
                recordTimerHandler.postDelayed(this, 1000L);
            }
        }
    };

    private ArrayList<ChatMessage> chatMessagesPlaceholderUnused;

    /**
     * Loads the names of users who liked this user's reading. On failure with error code 2 it
     * tries once more; the result opens showLikeList or the retry dialog.
     */
    public class LikeListTask extends LoadingTask {
        private ArrayList<String> names = new ArrayList<>();

        public LikeListTask(String dialogMsg) {
            super(dialogMsg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = SyncManagerHolder.getInstance().loadLikeNames(names);
            if (!success && (ErrorState.getErrorCode() == 2)) {
                success = SyncManagerHolder.getInstance().loadLikeNames(names);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showLikeList(names);
            } else {
                onLikeListFailed();
            }
        }
        private ArrayList<String> likeUserNames = new ArrayList<>();
    }

    /**
     * Downloads url to localPath with up to 3 tries, and stops at once after a 404 because another
     * try cannot help. The callback runs on the main thread after the task, whether or not the
     * download worked, so every caller checks that the file exists before decoding it.
     */
    public static class AvatarLoadTask extends AsyncTask<String,String,Boolean> {
        private Runnable callback;
        private String url;
        private String localPath;

        public AvatarLoadTask(String url, String localPath) {
            this.url = url;
            this.localPath = localPath;
        }

        public AvatarLoadTask(String url, String localPath, Runnable doneCallback) {
            this.callback = doneCallback;
            this.url = url;
            this.localPath = localPath;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean downloadSuccess = false;
            int tryCount = 3;
            while (!downloadSuccess && tryCount > 0) {
                tryCount--;
                downloadSuccess = Downloader.downloadFile(url, localPath);
                if (ErrorState.getErrorCode() == 404) {
                    break;
                }
            }
            return downloadSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.run();
            }
        }
    }

    private void onPlaybackFinished(int completedIndex) {
        boolean isCurrent = (completedIndex == currentLineIndex);
        if (((uiState == UI_STATE.VOICE_PLAY_STATE) || (uiState == UI_STATE.VOICE_RECORD_STATE
                && cancelled
                && hasSpoken)) && isCurrent) {
            nextButton.setVisibility(View.VISIBLE);
            if (autoNext && (currentLineIndex != talkData.lines.size() - 1)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceStep();
                    }
                }, 700);
            }
        }

        // The first time the standard audio of the user's own line finishes, the record-button
        // showcase is shown once and the hint flag stored.
        if (uiState == UI_STATE.VOICE_RECORD_STATE
                && !cancelled
                && !UserPrefs.isUserHint("hint_first_use_match_talk_room_record_button_hint")) {
            UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_record_button_hint");
            showRecordShowcase();
        }
    }

    private ShowcaseView showcaseView = null;

    /**
     * True when mapRolesToLines found at least one classmate voice; advanceStep then goes to
     * evaluation (-4) instead of straight back to role select.
     */
    private boolean hasRecordedRoles() {
        return lessonItems.size() > 0;
    }

    /**
     * A null list gives false. An entry counts when its first value equals number; empty entries
     * are skipped.
     */
    private boolean containsFirstValue(ArrayList<ArrayList<Number>> list, int number) {
        if (list == null) return false;
        for (int i=0; i < list.size(); i++) {
            ArrayList<Number> songNumbers = list.get(i);
            if (songNumbers.size() > 0 && songNumbers.get(0).intValue() == number) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starting hint for a take: mic and volume icon (level 1) with the slide-up text, with the
     * countdown, limit text and cancel icon hidden. RecordStartEvent triggers it.
     */
    private void showSlideToCancel() {
        cancelIconLeft.setVisibility(View.VISIBLE);
        avatarView2.setVisibility(View.VISIBLE);
        avatarView2.setImageLevel(1);
        cancelHintText.setVisibility(View.VISIBLE);
        cancelHintText.setText("上滑取消");
        avatarView3.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        maxReachedText.setVisibility(View.GONE);
        hintLayout2.setVisibility(View.VISIBLE);
    }

    /**
     * A role is complete when each of its line indexes leads some entry. Example: lines [1, 4]
     * with [[1, 2.3], [4, 1.8]] → true; without the [4, …] entry → false. A role with no lines
     * counts as complete.
     */
    private boolean hasAllRoleIds(ArrayList<ArrayList<Number>> list, TalkRoomMember role) {
        for (int i = 0; i < role.lineIndexes.size(); i++) {
            int lineIndex = role.lineIndexes.get(i);
            if (!containsFirstValue(list, lineIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 封号， 退出并提示无法发送语音
     */
    private void showBannedDialog() {
        // The neutral button leaves the room. For room type 0 with both quest indexes set (not
        // negative) it first posts ExitRewardEvent; the positive button opens the comment screen
        // for an unban request.
        String  rightBtnTitle   = (roomType == 0 && selectedRoleId >= 0 && lessonIndex >= 0) ? "直接得金" : "退出语音室";
        new MaterialDialog.Builder(this)
                .title("无法发送语音")
                .content("呃…你已经被管理员人工审核封禁，禁止参与语音室活动。若是想重新参与，你可以申请解封，说明缘由以及保证不再犯此错误，管理员会定期人工审核，视情况考虑是否解封。")
                .cancelable(false)
                .positiveText("申请解封")
                .negativeText("取消")
                .neutralText(rightBtnTitle)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openComment();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (roomType == 0 && selectedRoleId >= 0 && lessonIndex >= 0) {
                            EventBus.getDefault().post(new UiStateHolders.ExitRewardEvent(selectedRoleId, lessonIndex));
                        }
                        finish();
                    }
                })
                .show();
    }

    /**
     * like_msg_list must be present, because optJSONArray gives null without it. The loop stops at
     * the first entry with this user's id, so one message adds at most one like.
     */
    private void handleLikeMessage(JSONObject message) {
        String userName = message.optString("user_name");
        JSONArray likeMsgList = message.optJSONArray("like_msg_list");
        for (int i = 0; i < likeMsgList.length(); i++) {
            JSONObject likeMsg = likeMsgList.optJSONObject(i);
            int userId = likeMsg.optInt("user_id");
            if (userId == SyncManagerHolder.getInstance().getUserId()) {
                SyncManagerHolder.getInstance().increaseLikeCount();

                showLikeToast(userName);
                break;
            }
        }
    }

    private void deleteRecordedFile() {
        // currentLineIndex must be a valid index into talkData.lines here; its initial value of -2 is
        // not.
        DialogLine line = talkData.lines.get(currentLineIndex);

        // Only the temp name is removed. A take already moved to its cache name by
        // renameToCachePath stays.
        String tempRecordPath = buildTempFilePath(line.role, line.lineIndex);
        File file = new File(tempRecordPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Message 0 is posted by onRecordPress after the long-press timeout and removed by release and
     * onPause. It arrives only when the finger is still down, and then recording starts.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    isReady = true;
                    prepareRecording();
                    break;
                default:
                    break;
            }
        }
    };

    public static final String ALL_ROLES_COMPLETE_MESSAGE = "已完成全部角色，发布扮演就能收获同学们的点赞了。";
    String selectedRoleName;
    int selectedLessonIndex;
    private String pageTitle = "";

    /**
     * Updates the scene picture for a line; an index outside the lines is ignored.
     */
    private void showItem(int index) {
        if (index < 0 || index > talkData.lines.size() - 1) {
            return;
        }
        if (roomType != 2) {
            avatarView.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            String imagePath = AudioPlayer.resolvePath(talkData.lines.get(index).imageUrl);
            File imageFile = new File(imagePath);
            Uri uri;
            // Source order: a drawable named by iconName (if no resource has that name, the
            // playable path of imageUrl), then an existing local file, then the playable path.
            if (!TextUtils.isEmpty(talkData.lines.get(index).iconName)) {
                final int resId = AppUtils.getDrawableResId(talkData.lines.get(index).iconName);
                if (resId == 0) {
                    uri = Uri.parse(ZzvHolder.getIndex().getPlayablePath(talkData.lines.get(index).imageUrl));
                } else {
                    uri = AppUtils.buildResUri(resId);
                }

            } else if (imageFile.exists()) {
                uri = Uri.fromFile(imageFile);
            } else {
                uri = Uri.parse(ZzvHolder.getIndex().getPlayablePath(talkData.lines.get(index).imageUrl));
            }
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(this.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();
            avatarView.setHierarchy(hierarchy);

            // The view's aspect ratio is set only once the real image size is known; a null info
            // leaves it as it was.
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    if (imageInfo == null) {
                        return;
                    }
                    applyAspectRatio(avatarView, imageInfo.getWidth(), imageInfo.getHeight());
                }
            };
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setUri(uri)
                    .build();
            avatarView.setController(controller);

        } else {
            // Room type 2 shows the picture in an ImageView instead: a drawable by name, or the
            // decoded local file, downloaded first when missing.
            avatarView.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(talkData.lines.get(index).iconName)) {

                int resId = AppUtils.getDrawableResId(talkData.lines.get(index).iconName);
                if (resId != 0) {
                    micIcon.setImageResource(resId);
                }

            } else if (!TextUtils.isEmpty(talkData.lines.get(index).imageUrl)) {

                final String path = AudioPlayer.resolvePath(talkData.lines.get(index).imageUrl);
                File file = new File(path);
                if (!file.exists()) {

                    new AvatarLoadTask(talkData.lines.get(index).imageUrl, path, new Runnable() {
                        @Override
                        public void run() {

                            File file = new File(path);
                            if (file.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                micIcon.setImageBitmap(bitmap);
                            }
                        }
                    }).execute();

                } else {

                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    micIcon.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Start-up for room type 2. On success the first scene picture is shown and the room fetch
     * starts; otherwise a non-cancelable dialog offers only to leave.
     */
    private void checkDataAndInit() {
        if (loadLocalTalkData()) {
            showItem(0);
            loadRoomData();
        } else {
            // Data could not be loaded: the only way out is to leave
            new MaterialDialog.Builder(this).content("数据加载失败，请退出重新进入")
                    .negativeText("确定")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            finish();
                        }
                    }).cancelable(false)
                    .show();
        }
    }

    /**
     * Skip-evaluation path. With access it submits a non-final result with no chosen classmates,
     * and the task's result then drives the next step. Without access it fetches the reward and
     * advances locally.
     */
    private void sendTalkRequest() {
        if (isAccessAllowed()) {
            ArrayList<RankedItem> roles = new ArrayList<>();
            delayMs = 999;
            SubmitRoleTask submitRoleTask = new SubmitRoleTask("通信中");
            submitRoleTask.stage = SyncManagerHolder.getInstance().nextVoiceId();
            submitRoleTask.voiceItems = likeRecords;
            submitRoleTask.roleMembers = roles;
            submitRoleTask.sessionKey = currentVideoKey;
            submitRoleTask.isFinal = false;
            submitRoleTask.execute();
        } else {
            delayMs = 999;
            fetchReward();
            advanceStep();
        }
    }

    /**
     * Shows likes as "earlier, this time": with 12 total and 5 in this room the text is "7, 5".
     */
    private void resetLists() {
        int playedCount = getPlayedCount();
        int remainingCount = getLikeCount() - playedCount;
        likeNumberText.setText(String.format("%d, %d", remainingCount, playedCount));
    }

    /**
     * Retry runs loadLikesOrFinish again, which reloads or shows the summary; cancel only closes.
     */
    private void onLikeListFailed() {
        new MaterialDialog.Builder(this).cancelable(false)
                .title("朗读成绩单")
                .content("获赞详情加载失败，请重试。")
                .positiveText("重试")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Retry
                        loadLikesOrFinish();
                    }
                }).show();
    }

    /**
     * Resets the counters and schedules the first tick after 1 s. stopTimer sets recordTimerStopped,
     * removes the pending tick, and returns the seconds counted.
     */
    private void startTimer() {
        recordSeconds = 0;
        recordTimerStopped = false;
        recordTimerHandler.postDelayed(recordTimerRunnable, 1000L);
    }

    /**
     * Shows exactly one of the hint, recording, before-evaluate, evaluation and role-select panels
     * for uiState, then resets the toolbar title to pageTitle.
     */
    private void updateRoleUi() {
        switch (uiState) {
            // The start hint shows the role's picture on playButton: a drawable by iconName, or
            // else the avatar image at audioUrl, decoded from disk after a download when missing.
            case BEFORE_ROLE_PLAY_STATE: {
                hintLayout.setVisibility(View.VISIBLE);
                TalkRoomMember role = talkData.roles.get(roleIndex);
                String hint = "点击开始扮演 “" + role.name + "” ";
                hintText.setText(hint);
                if (!TextUtils.isEmpty(role.iconName)) {
                    int resId = AppUtils.getDrawableResId(role.iconName);
                    if (resId != 0) {
                        playButton.setImageResource(resId);
                    }
                } else if (!TextUtils.isEmpty(role.audioUrl)) {
                    final String path = AudioPlayer.resolvePath(role.audioUrl);
                    File file = new File(path);
                    if (!file.exists()) {
                        new AvatarLoadTask(role.audioUrl, path, new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(path);
                                if (file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    playButton.setImageBitmap(bitmap);
                                }
                            }
                        }).execute();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        playButton.setImageBitmap(bitmap);
                    }
                }
                evalLayout.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                roleLayout.setVisibility(View.GONE);
                // Show the start hint only on first use
                if (!UserPrefs.hasShownHint("hint_first_use_match_talk_room_start_hint")) {
                    UserPrefs.setHintShown(true, "hint_first_use_match_talk_room_start_hint");
                    showAvatarHint();
                }
                break;
            }
            // Another role's line is playing: recording is disabled and the review button visible.
            case VOICE_PLAY_STATE:
                hintLayout.setVisibility(View.GONE);
                evalLayout.setVisibility(View.VISIBLE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                roleLayout.setVisibility(View.GONE);
                recordButton.setEnabled(false);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
                recordButton.setImageResource(R.drawable.ic_voice_record_disable);
                nextButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                break;
            // The user's own line: recording is enabled, and the review button is hidden until a
            // take exists, unless cancelled.
            case VOICE_RECORD_STATE:
                hintLayout.setVisibility(View.GONE);
                evalLayout.setVisibility(View.VISIBLE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                roleLayout.setVisibility(View.GONE);
                recordButton.setEnabled(true);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
                recordButton.setImageResource(R.drawable.ic_voice_record_green);
                nextButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);
                if (!cancelled) {
                    actionButton.setVisibility(View.INVISIBLE);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                }
                break;
            case BEFORE_EVALUATE_STATE:
                hintLayout.setVisibility(View.GONE);
                evalLayout.setVisibility(View.GONE);
                evaluateView.setVisibility(View.VISIBLE);
                evaluateGridContainer.setVisibility(View.GONE);
                roleLayout.setVisibility(View.GONE);
                break;
            case EVALUATE_STATE:
                hintLayout.setVisibility(View.GONE);
                evalLayout.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                roleLayout.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.VISIBLE);
                evaluateAdapter.notifyDataSetChanged();
                break;
            case SELECT_ROLE_STATE: {
                roleLayout.setVisibility(View.VISIBLE);
                hintLayout.setVisibility(View.GONE);
                evalLayout.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                // positionHintView runs 100 ms later from a new Handler, after this pass's
                // visibility changes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        positionHintView();
                    }
                }, 100L);
                // In solo mode, the unfinished layout is hidden. The video area shows only while
                // the publish layout is not visible, and the all-roles-complete view covers a null
                // or empty video list.
                if (isSoloMode()) {
                    completeLayout.setVisibility(View.GONE);
                    if (evaluateLayout.getVisibility() != View.VISIBLE) {
                        evaluateLayout.setVisibility(View.GONE);
                        ArrayList<VideoItem> videos = talkData.videos;
                        if (videos != null && videos.size() > 0) {
                            finishLayout.setVisibility(View.VISIBLE);
                            allRoleCompleteView.setVisibility(View.GONE);
                        } else {
                            finishLayout.setVisibility(View.GONE);
                            allRoleCompleteView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        finishLayout.setVisibility(View.GONE);
                        allRoleCompleteView.setVisibility(View.GONE);
                    }
                } else if (areAllRolesComplete(answeredNumbers)) {
                    allRoleCompleteView.setVisibility(View.GONE);
                    if (completeLayout.getVisibility() != View.VISIBLE) {
                        completeLayout.setVisibility(View.GONE);
                        evaluateLayout.setVisibility(View.VISIBLE);
                    } else {
                        evaluateLayout.setVisibility(View.GONE);
                    }
                    finishLayout.setVisibility(View.GONE);
                } else {
                    completeLayout.setVisibility(View.VISIBLE);
                    evaluateLayout.setVisibility(View.GONE);
                    allRoleCompleteView.setVisibility(View.GONE);
                    finishLayout.setVisibility(View.GONE);
                }
                // refreshRoleStates also moves roleIndex to the first unfinished role, and
                // showItem(0) returns the picture to the first scene.
                refreshRoleStates();
                showItem(0);
                break;
            }
            default:
                break;
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(pageTitle);
        }
    }

    /**
     * Liker names are joined with a separator, skipping any name already contained in the text
     * built so far. Example: [A, B, A] → "…A、B" after the trailing separator is cut. An empty or
     * null list gives a no-likes message.
     */
    private void showLikeList(ArrayList<String> likerNames) {
        int previousLikes = getLikeCount() - getPlayedCount();
        int currentLikes = getPlayedCount();
        String message;
        if (likerNames != null && !likerNames.isEmpty()) {
            String text = String.format("你之前的朗读获赞%d个，本次朗读获赞%d个。要继续努力哦。\n\n最近，",
                    previousLikes, currentLikes);
            for (String name : likerNames) {
                if (!text.contains(name)) {
                    text = text + name + "、";
                }
            }
            // Drop the trailing separator
            message = text.substring(0, text.length() - 1) + "等同学，认可你的努力！";
        } else {
            message = String.format("还没有人为你点赞，你认真朗读了吗？");
        }
        new MaterialDialog.Builder(this).cancelable(false).autoDismiss(false)
                .title("朗读成绩单")
                .content(message)
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Starts the volume polling loop once; autoAdvanceRole keeps it going until
     * clearPendingRecord.
     */
    private void scheduleAutoAdvance() {
        if (volumeHandler != null && evaluateRunnable != null) {
            volumeHandler.post(evaluateRunnable);
        }
    }

    /**
     * Counts roles whose lines all appear in answeredNumbers.
     */
    private int countMatchedLines() {
        int matched = 0;
        for (int i = 0; i < talkData.roles.size(); i++) {
            if (hasAllRoleIds(answeredNumbers, talkData.roles.get(i))) {
                matched++;
            }
        }
        return matched;
    }

    /**
     * Code 106 means the account is banned. Code 108 is treated as already sent and continues as a
     * success path through onSendFinished with the given flag. Any other code shows an error
     * dialog.
     */
    private void handleSendResult(int code, String message, boolean success) {
        if (code == 106) {
            showBannedDialog();
        } else if(code == 108){
            AppUtils.showToastWithDuration("已经发送成功",Toast.LENGTH_SHORT);
            onSendFinished(success);
        } else{
            FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(code, message), false, this);
        }
    }

    private int stopTimer() {
        recordTimerStopped = true;
        if (recordTimerHandler != null && recordTimerRunnable != null) {
            recordTimerHandler.removeCallbacks(recordTimerRunnable);
        }
        return recordSeconds;
    }

    /**
     * Takes in one room fetch. allLikes replaces allItems and rebuilds lineCache; selfLikes must
     * not be null whenever allLikes is not; videos replaces contentTexts. A null allLikes leaves
     * those lists and the lineCache as they were.
     */
    private void applyRoomData(ArrayList<RankedItem> allLikes, ArrayList<RankedItem> selfLikes, ArrayList<String> videos) {
        if (allLikes != null) {
            if (allItems == null) {
                allItems = new ArrayList<>();
            } else {
                allItems.clear();
            }
            allItems.clear();
            allItems.addAll(allLikes);
            if (lineCache == null) {
                lineCache = new HashMap<>();
            } else {
                lineCache.clear();
            }
            // Only the user's own first entry seeds the progress lists; an empty selfLikes leaves
            // them unchanged.
            if (selfLikes.size() > 0) {
                currentLesson = selfLikes.get(0);
                try {
                    JSONObject jsonObject = new JSONObject(currentLesson.note);
                    JSONArray items = jsonObject.getJSONArray("voice_list");
                    likeRecords.clear();
                    answeredNumbers.clear();
                    hasNewRecording = false;
                    for (int i = 0; i < items.length(); ++i) {
                        JSONArray item = items.getJSONArray(i);
                        ArrayList<Number> answer = new ArrayList<Number>();
                        if (item.length() > 1) {
                            answer.add(item.getInt(0));
                            answer.add((float) item.getDouble(1));
                            answeredNumbers.add(answer);
                        }
                    }
                    // likeRecords gets the same inner ArrayList objects as answeredNumbers; the
                    // outer lists are separate.
                    likeRecords.addAll(answeredNumbers);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isEvaluating = isSoloMode();
            // Each classmate's voice_list becomes one cached ChatMessage per line, with its mp3
            // URL built from the user id, the item's duration field and the line index. Bad JSON
            // in one entry skips the rest of that entry only.
            for (int allLikeIndex = 0; allLikeIndex < allItems.size(); ++allLikeIndex) {
                RankedItem item = allItems.get(allLikeIndex);
                String rawJson = item.note;
                try {
                    JSONObject jsonObject = new JSONObject(rawJson);
                    JSONArray items = jsonObject.getJSONArray("voice_list");
                    for (int i = 0; i < items.length(); ++i) {
                        JSONArray voiceEntry = items.getJSONArray(i);
                        ChatMessage message = new ChatMessage();
                        message.userId = item.count;
                        message.rank = item.rank;
                        message.subtitle = item.subtitle;
                        message.level = item.level;
                        message.title = item.title;
                        message.duration = item.size;
                        message.lineIndex = voiceEntry.getInt(0);
                        message.score = (float) voiceEntry.getDouble(1);
                        message.audioUrl = AppUtils.buildGroupVoiceMp3UrlV2(message.userId, item.duration, message.lineIndex);
                        String key = String.format("user_id%d-line_idx-%d", message.userId, message.lineIndex);
                        lineCache.put(key, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        if (videos != null) {
            if (contentTexts == null) {
                contentTexts = new ArrayList<>();
            } else {
                contentTexts.clear();
            }
            contentTexts.clear();
            contentTexts.addAll(videos);
        }
    }

    /**
     * Commits the run: answeredNumbers becomes a copy of likeRecords. A successful final
     * submission marks the lesson published (msgType 4) and posts RecordSavedEvent for the
     * check-mark animation; the reward is always fetched. From the evaluation panel the step
     * advances, otherwise only the panels refresh.
     */
    private void onSendFinished(boolean success) {
        answeredNumbers.clear();
        answeredNumbers.addAll(likeRecords);
        if (success) {
            if (currentLesson != null) {
                currentLesson.msgType = 4;
            }
            EventBus.getDefault().post(new UiStateHolders.RecordSavedEvent());
        }

        fetchReward();
        if (roomType == 0) {
            EventBus.getDefault().post(new UiStateHolders.RoleProgressEvent(selectedRoleId, lessonIndex));
        }

        if (uiState == UI_STATE.EVALUATE_STATE) {
            advanceStep();
        } else {
            updateRoleUi();
        }
    }

    /**
     * Fetches the reward for groupType into evalResults, with one retry on error code 2;
     * onRewardSuccess shows the first value.
     */
    public class EvaluateTask extends LoadingTask {

        public int groupType;

        public EvaluateTask(String s) {
            super(s);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            evalResults.clear();
            int bookId = AppUtils.getBookIndex(NoteBookManager.session.getBookName());
            boolean success = SyncManagerHolder.getInstance().fetchEvaluations(bookId, groupType, "voice_eval", evalResults);
            if (success) {
                return true;
            } else {
                // Retry once on error code 2
                if (ErrorState.getErrorCode() == 0x2) {
                    return SyncManagerHolder.getInstance().fetchEvaluations(bookId, groupType, "voice_eval", evalResults);
                } else {
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onRewardSuccess();
            } else {
                onRewardFailed();
            }
        }
    }

    private ViewGroup hintLayout;
    private ViewGroup evaluateView;
    private TextView banTextView;

    int lessonIndex2;

    /**
     * Comes from the intent; getRecordRepeat returns 1 below 15 and 3 from 15 upward.
     */
    private int recordAverageLength = 0;

    /**
     * Removes everything queued on volumeHandler, which ends the 100 ms polling loop and drops
     * queued volume levels.
     */
    private void clearPendingRecord() {
        if (this.volumeHandler != null)
        {
            this.volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    // Allowed recording length in seconds: four times the line's length, at least 20.
    private int getMaxDuration(int i) {
        int durSec = 0;
        if (i < 0 || i >= this.talkData.lines.size()) {
            return 20;
        }
        DialogLine line = this.talkData.lines.get(i);
        // startTime and endTime must not be null; both loaders set them with getString.
        if (line.startTime.length() > 0 && line.endTime.length() > 0) {
            long longStart = parseTimeToMillis(line.startTime);
            long longEnd = parseTimeToMillis(line.endTime);
            if (longEnd > longStart) {
                // Example: 00:01.0 to 00:04.5 → 3500 ms × 4 = 14 s → raised to 20; 00:00.0 to
                // 00:06.2 → 24.8 → 25 s.
                durSec = (int) Math.ceil(((float) (longEnd - longStart)) * 4.0f / 1000.0f);
            }
        }
        if (durSec < 20) {
            durSec = 20;
        }
        return durSec;
    }

    /**
     * The like counter always refreshes; the toast needs a name and 2 s since the last one. Likes
     * at 0 s, 1.5 s and 2.5 s give toasts at 0 s and 2.5 s.
     */
    private void showLikeToast(String userName) {
        resetLists();
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        if (System.currentTimeMillis() - lastLikeTime > 2000) {
            String likeText = String.format("%s赞了你！", userName);
            lastLikeTime = System.currentTimeMillis();
            com.bradedex.xz_cidao.tool.AppUtils.showToastWithDuration(likeText, Toast.LENGTH_SHORT);
        }
    }

    // Parses "mm:ss.sss" into milliseconds; returns 0 on malformed input.
    private int parseTimeToMillis(String timeStr) {
        int offsetMs = 0;
        // Example: "01:02.5" → 60 000 + 2 500 = 62 500 ms. Text without exactly one colon, such as
        // "1:2:3", stays 0.
        String[] parts = timeStr.split(":");
        if (parts.length == 2) {
            try {
                int minutes = Integer.parseInt(parts[0]);
                float seconds = Float.parseFloat(parts[1]);
                offsetMs = (int) (minutes * 60 * 1000 + seconds * 1000.0f);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return offsetMs;
    }

    private int getRecordRepeat() {
        int repeatCount;
        if (this.recordAverageLength < 15) {
            repeatCount = 1;
        } else {
            repeatCount = 3;
        }
        return repeatCount;
    }

    /**
     * roomType must be set before this runs, since it decides between the picture view and the
     * image layout. bindClickListeners comes last because it attaches to the views found here.
     */
    private void bindViews() {
        this.contentLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        setupToolbar();
        this.bottomLayout = (LinearLayout) findViewById(R.id.likeNumberGroup);
        this.likeNumberText = (TextView) findViewById(R.id.likeNumber_TextView);
        this.hintLayout = (ViewGroup) findViewById(R.id.startRolePlayView);
        this.hintText = (TextView) findViewById(R.id.textHint1);
        this.playButton = (ActionButton) findViewById(R.id.roleAvatorImage);
        this.evalLayout = (ViewGroup) findViewById(R.id.voiceRecordingView);
        this.evaluateView = (ViewGroup) findViewById(R.id.evaluateView);
        this.evaluateGridContainer = (FrameLayout) findViewById(R.id.evaluateGridContainer);
        this.avatarGrid = (AutoMeasureGridView) findViewById(R.id.evaluateGridView);
        this.bottomBar = (ViewGroup) findViewById(R.id.skipEvaluateView);
        this.roleLayout = (ViewGroup) findViewById(R.id.selectRoleView);
        this.roleLayout.setVisibility(View.GONE);
        this.completeRolesList = (RecyclerView) findViewById(R.id.completeRolesList);
        this.completeLayout = (ViewGroup) findViewById(R.id.nextRoleView);
        this.allRoleCompleteView = (ViewGroup) findViewById(R.id.allRoleCompleteView);
        this.evaluateLayout = (ViewGroup) findViewById(R.id.postVoiceView);
        this.finishLayout = (ViewGroup) findViewById(R.id.teacherClassView);
        this.recordButton = (ActionButton) findViewById(R.id.recordActionButton);
        this.actionButton = (ActionButton) findViewById(R.id.playRecordVoice_ActionButton);
        this.progressWheel = (ProgressWheel) findViewById(R.id.playRecord_ProgressWheel);
        this.progressWheel.setVisibility(View.GONE);
        this.nextButton = (ActionButton) findViewById(R.id.nextActionButton3);
        this.nextButton.setVisibility(View.VISIBLE);
        this.banTextView = (TextView) findViewById(R.id.banTextView);
        this.hintLayout2 = (ViewGroup) findViewById(R.id.recordStateHintGroup);
        this.cancelIconLeft = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
        this.avatarView2 = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
        this.avatarView3 = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
        this.cancelHintText = (TextView) findViewById(R.id.record_hint_TextView);
        this.countdownText = (TextView) findViewById(R.id.record_timer_hint_TextView);
        this.maxReachedText = (TextView) findViewById(R.id.record_timeout_hint_TextView);
        this.hintLayout2.setVisibility(View.INVISIBLE);
        this.chatRecycler = (RecyclerView) findViewById(R.id.chatListView);
        this.avatarView = (SimpleDraweeView) findViewById(R.id.chatBackgroundDraweeView);
        this.imageLayout = (ViewGroup) findViewById(R.id.tvViewGroup);
        this.micIcon = (ImageView) findViewById(R.id.tvScreenImageView);
        if (roomType != 2)
        {
            this.avatarView.setVisibility(View.VISIBLE);
            this.imageLayout.setVisibility(View.GONE);
        }
        else
        {
            this.avatarView.setVisibility(View.GONE);
            this.imageLayout.setVisibility(View.VISIBLE);
        }
        setupChatList();
        setupRoleGrid();
        setupRoleList();
        bindClickListeners();
    }

    private String buildTempFilePath(String roleName, int lineIndex) {
        String tempFileName = String.format("temp-%s-vp-%s-%d-%s-%d.mp3.zz", com.bradedex.xz_cidao.tool.UserPrefs.getUserId(), this.currentVideoKey, this.eventIdValue, roleName, lineIndex);
        return com.bradedex.xz_cidao.tool.AppUtils.getVcacheDir() + tempFileName;
    }

    // Reports the recorder's volume to the handler every 100 ms while the handler exists.
    private void autoAdvanceRole() {
        if (this.volumeHandler != null) {
            if (this.recorder != null && this.recorder.isRecording()) {
                int volume = this.recorder.getVolume();
                this.volumeHandler.sendEmptyMessage(volume);
            }
            // It re-posts itself even when nothing is recording; only clearPendingRecord stops it.
            this.volumeHandler.postDelayed(evaluateRunnable, 100L);
        }
    }

    private void loadRemoteTalkData()
    {
        // Without a resource name the previous talkData is kept untouched.
        if (TextUtils.isEmpty(dataPath))
            return;

        if (this.talkData.roles == null)
            this.talkData.roles = new ArrayList<>();
        else
            this.talkData.roles.clear();

        if (this.talkData.lines == null)
            this.talkData.lines = new ArrayList<>();
        else
            this.talkData.lines.clear();

        String content = com.bradedex.xz_cidao.tool.AppUtils.readRawResourceText(com.bradedex.xz_cidao.tool.AppUtils.getRawResourceId(dataPath));

        try {
            String jsonStr = AesCipher.decrypt("MATCH_TALK_KEY_PLACEHOLDER", content);
            JSONObject jTalkData = new JSONObject(jsonStr);
            // Only the lesson at lessonIndex2 is read. Its scenes give the line audio URL,
            // background and background name, and each scene's content entries become lines.
            JSONObject lessonData = jTalkData.getJSONArray("lessons").getJSONObject(lessonIndex2);
            JSONArray scenesObject = lessonData.getJSONArray("scenes");
            int lIndex = 0;
            for(int j = 0; j < scenesObject.length(); ++j)
            {
                JSONObject spdata = scenesObject.getJSONObject(j);
                JSONArray contents = spdata.getJSONArray("content");
                for (int ii = 0; ii < contents.length(); ++ii) {
                    JSONObject subDspData = contents.getJSONObject(ii);
                    DialogLine line = new DialogLine();
                    line.role = subDspData.getString("role");
                    line.audioUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/", spdata.getString("voice_url"));
                    line.text = subDspData.getString("role_note");
                    line.avatar = subDspData.optString("role_avator");
                    // The narrator avatar "pangbaijun" is turned into the drawable name
                    // avator_pangbaijun; other names stay as they are.
                    if (!line.avatar.isEmpty() && line.avatar.equals("pangbaijun"))
                        line.avatar = String.format("avator_%s", line.avatar);
                    if (subDspData.has("role_avator_url")) {
                        line.avatarUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/", subDspData.getString("role_avator_url"));
                    }
                    line.audioPath2 = subDspData.getString("content");
                    line.translation = subDspData.getString("content_note");
                    if (subDspData.has("translation"))
                        line.audioFileName = subDspData.getString("translation");
                    line.startTime = subDspData.getString("start_time");
                    line.endTime = subDspData.getString("end_time");
                    // lIndex counts across scenes. Scene 0 with 3 entries and scene 1 with 2 give
                    // indexes 0 to 4, equal to each line's position in talkData.lines.
                    line.lineIndex = lIndex++;
                    line.isMine = false;
                    if (subDspData.has("image_name"))
                        line.imageUrl = subDspData.getString("image_name");
                    if (subDspData.has("image_url")) {
                        line.status = String.format("%s%s", "http://download.talkapp.example/media/quest/", subDspData.getString("image_url"));
                    }
                    if (subDspData.has("is_pangbai")) {
                        line.isSelected = subDspData.getBoolean("is_pangbai");
                    }
                    if (spdata.has("background_name")) {
                        line.backgroundName = spdata.getString("background_name");
                    }
                    line.backgroundUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/", spdata.getString("bg_url"));

                    talkData.lines.add(line);
                    // Narrator, "everyone" and narration lines belong to no playable role.
                    if (line.role.equals("旁白君") || line.role.equals("全员") || line.isSelected)
                        continue;
                    // Roles are gathered in order of first appearance; each later line of the same
                    // name only adds its index.
                    boolean foundRole = false;
                    for (int i = 0; i < this.talkData.roles.size(); ++i) {
                        if (this.talkData.roles.get(i).name.equals(line.role)) {
                            this.talkData.roles.get(i).lineIndexes.add(line.lineIndex);
                            foundRole = true;
                            break;
                        }
                    }
                    if (foundRole)
                        continue;
                    TalkRoomMember memberData = new TalkRoomMember();
                    memberData.name = line.role;
                    memberData.iconName = line.avatar;
                    memberData.audioUrl = line.avatarUrl;
                    memberData.lineIndexes = new ArrayList<>();
                    memberData.lineIndexes.add(line.lineIndex);
                    this.talkData.roles.add(memberData);
                }
            }
        } catch (Exception e) {
            // A parse error keeps the lines and roles built so far, and the audio download still
            // runs for them.
            e.printStackTrace();
        }
        downloadMissingAudio();
    }

    private boolean loadLocalTalkData()
    {
        String content;
        try {
            // talkDataUrl is the key resolved to the local file path. Lines are joined
            // without separators, so line breaks are dropped before decryption.
            InputStream stream = new FileInputStream(com.bradedex.xz_cidao.tool.AudioPlayer.resolvePath(talkDataUrl));
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // An unreadable or empty file means failure, and checkDataAndInit offers to leave.
        if (TextUtils.isEmpty(content))
            return false;

        if (this.talkData.roles == null)
            this.talkData.roles = new ArrayList<>();
        else
            this.talkData.roles.clear();

        if (this.talkData.lines == null)
            this.talkData.lines = new ArrayList<>();
        else
            this.talkData.lines.clear();

        if (this.talkData.videos == null)
            this.talkData.videos = new ArrayList<>();
        else
            this.talkData.videos.clear();

        try {
            String jsonStr = AesCipher.decrypt("MATCH_TALK_KEY_PLACEHOLDER", content);
            JSONObject jTalkData = new JSONObject(jsonStr);
            // An event id of 0 rejects the file, since ids enter every file name and request.
            this.eventIdValue = jTalkData.getInt("event_id");
            if (this.eventIdValue == 0)
            {
                return false;
            }
            this.evalCount = com.bradedex.xz_cidao.tool.UserPrefs.getMatchGroupOffsetAt(this.currentVideoKey, this.eventIdValue);
            this.currentRoleName = jTalkData.getString("talk_room_title");
            this.currentLineText = jTalkData.getString("talk_room_theme");
            // Videos without a url are dropped, and an unnamed one is titled by its position,
            // 1-based.
            if (jTalkData.has("video_urls") && !jTalkData.isNull("video_urls")) {
                JSONArray videoUrls = jTalkData.getJSONArray("video_urls");
                for (int i = 0; i < videoUrls.length(); ++i)
                {
                    JSONObject url = videoUrls.getJSONObject(i);
                    VideoItem item = new VideoItem();
                    if (url.has("name"))
                    {
                        item.setTitle(url.getString("name"));
                    }
                    else
                    {
                        item.setTitle("视频" + (i+1));
                    }
                    if (url.has("url"))
                    {
                        item.setUrl(url.getString("url"));
                    }
                    if (!TextUtils.isEmpty(item.getUrl()))
                        this.talkData.videos.add(item);
                }
            }
            JSONArray jArray = jTalkData.getJSONArray("content");
            for(int i = 0; i < jArray.length(); ++i)
            {
                JSONObject dspdata = jArray.getJSONObject(i);
                DialogLine line = new DialogLine();
                line.role = dspdata.getString("role");
                line.audioUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", jTalkData.getString("voice_url"));
                line.text = dspdata.getString("role_note");
                // The narrator gets the built-in avatar drawable; every other role gets a remote
                // avatar URL, which downloadPendingVoices caches.
                if (line.role.equals("旁白君")) {
                    line.avatar = "avator_pangbaijun";
                } else {
                    line.avatarUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", dspdata.getString("role_avator_url"));
                }
                line.audioPath2 = dspdata.getString("content");
                line.translation = dspdata.getString("content_note");
                if (dspdata.has("translation"))
                    line.audioFileName = dspdata.getString("translation");
                line.startTime = dspdata.getString("start_time");
                line.endTime = dspdata.getString("end_time");
                line.lineIndex = i;
                line.backgroundUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", dspdata.getString("bg_url"));
                line.isMine = false;
                if (dspdata.has("image_url")) {
                    line.status = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", dspdata.getString("image_url"));
                }
                if (dspdata.has("is_pangbai")) {
                    line.isSelected = dspdata.getBoolean("is_pangbai");
                }
                talkData.lines.add(line);
                // Narrator, "everyone" and narration lines belong to no playable role.
                if (line.role.equals("旁白君") || line.role.equals("全员") || line.isSelected)
                    continue;
                boolean foundRole = false;
                for (int j = 0; j < this.talkData.roles.size(); ++j) {
                    if (this.talkData.roles.get(j).name.equals(line.role)) {
                        this.talkData.roles.get(j).lineIndexes.add(line.lineIndex);
                        foundRole = true;
                        break;
                    }
                }
                if (foundRole)
                    continue;
                TalkRoomMember memberData = new TalkRoomMember();
                memberData.name = line.role;
                memberData.iconName = line.avatar;
                memberData.audioUrl = line.avatarUrl;
                memberData.lineIndexes = new ArrayList<>();
                memberData.lineIndexes.add(line.lineIndex);
                this.talkData.roles.add(memberData);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Starts the line audio downloads, then queues missing avatars and line audio on the
        // download queue.
        downloadMissingAudio();
        downloadPendingVoices();
        prepareVideoDownloads();
        return true;
    }

    /**
     * Plays the standard segment of the current line; lines with an empty startTime have no audio
     * and are skipped.
     */
    private void playSelectedLine() {
        if (currentLineIndex >= 0 && currentLineIndex < talkData.lines.size()) {
            DialogLine line = talkData.lines.get(currentLineIndex);
            if (!line.startTime.equals(""))
            {
                playOrStopRecord(line.audioUrl, parseTimeToMillis(line.startTime), parseTimeToMillis(line.endTime));
            }
        }
    }

    /**
     * Marks the current bubble as playing and plays its message (own take, classmate voice or
     * standard segment).
     */
    private void refreshSelection() {
        chatAdapter.setPlayingPosition(currentLineIndex);
        ChatMessage msg = chatAdapter.getMessage(currentLineIndex);
        playMessage(msg);
    }

    /**
     * A local copy plays at once. Otherwise FileHelper.checkPermission must pass before the remote
     * segment is streamed and cached; if it fails, a toast is shown and nothing plays.
     */
    private void playOrDownload(String path, int start, int end) {
        if (TextUtils.isEmpty(path))
            return;

        File voiceFile = new File(com.bradedex.xz_cidao.tool.AudioPlayer.resolvePath(path));
        if (voiceFile.exists()) {
            com.bradedex.xz_cidao.tool.AudioPlayer.getInstance().playSegment(voiceFile.getAbsolutePath(), start, end, 0);
        } else {
            if (!FileHelper.checkPermission(ActivityTalkRoomDialog.this)) {
                com.bradedex.xz_cidao.tool.AppUtils.showLongToast("检测到当前无网络连接");
                return;
            }

            com.bradedex.xz_cidao.tool.AudioPlayer.getInstance().playRemoteSegmentCached(path, start, end, 0, true);
        }
    }

    /**
     * Queues one download per distinct avatar URL whose local file is missing, run one after
     * another with one automatic retry; the listener does nothing.
     */
    private void downloadPendingVoices() {
        // 声明任务队列
        com.liulishuo.filedownloader.FileDownloadQueueSet queue = new com.liulishuo.filedownloader.FileDownloadQueueSet(new com.liulishuo.filedownloader.FileDownloadListener() {
            @Override
            protected void warn(com.liulishuo.filedownloader.BaseDownloadTask downloadTask) {

            }

            @Override
            protected void completed(com.liulishuo.filedownloader.BaseDownloadTask downloadTask) {

            }

            @Override
            protected void progress(com.liulishuo.filedownloader.BaseDownloadTask downloadTask, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void paused(com.liulishuo.filedownloader.BaseDownloadTask downloadTask, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void error(com.liulishuo.filedownloader.BaseDownloadTask downloadTask, Throwable e) {

            }

            @Override
            protected void pending(com.liulishuo.filedownloader.BaseDownloadTask downloadTask, int soFarBytes, int totalBytes) {

            }

        });

        List<com.liulishuo.filedownloader.BaseDownloadTask> tasks = new ArrayList<>();
        Set<String> urlSet = new HashSet<>();
        for (int i = 0; i < this.talkData.lines.size(); ++i) {
            DialogLine line = this.talkData.lines.get(i);
            if (TextUtils.isEmpty(line.avatarUrl))
                continue;

            if (!urlSet.contains(line.avatarUrl)) {
                urlSet.add(line.avatarUrl);
                String filePath = com.bradedex.xz_cidao.tool.AudioPlayer.resolvePath(line.avatarUrl);
                if (!(new File(filePath)).exists())
                {
                    tasks.add(com.liulishuo.filedownloader.FileDownloader.getImpl().create(line.avatarUrl).setPath(filePath));
                }
            }
        }

        if (tasks.size() > 0) {
            queue.disableCallbackProgressTimes();
            queue.setAutoRetryTimes(1);
            queue.downloadSequentially(tasks);
            queue.start();
        }
    }

    /**
     * Calls Downloader.uploadFile(fileName, remotePath) up to 3 times and marks the message at
     * position as sent or failed.
     */
    public class DownloadTask extends AsyncTask<String, String, Boolean> {
        private int retriesLeft = 3;
        public String audioPath;
        public String remotePath;
        public String fileName;
        public int position;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean done = false;
            while (retriesLeft > 0) {
                if (app.data.Downloader.uploadFile(this.fileName, this.remotePath)) {
                    done = true;
                    break;
                }
                --retriesLeft;
            }

            if (done) {
                return Boolean.valueOf(true);
            }

            return Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean isSuc) {
            super.onPostExecute(isSuc);
            if (isSuc) {
                markVoiceSent(this.position);
            } else {
                markVoiceFailed(this.position);
            }
        }
        private int retrys = 3;
    }

    /**
     * Gives null when that row is not laid out, so callers must check.
     */
    private MatchChatListAdapter.ChatViewHolder getChatViewHolder(int lineIndex) {
        if (this.chatRecycler.findViewHolderForLayoutPosition(lineIndex) instanceof MatchChatListAdapter.ChatViewHolder)
            return (MatchChatListAdapter.ChatViewHolder) this.chatRecycler.findViewHolderForLayoutPosition(lineIndex);
        return null;
    }

    /**
     * Sends a report with one retry on error code 2; the thank-you toast shows whatever the
     * result.
     */
    public class ReportTask extends AsyncTask<String, String, Boolean>
    {
        public int index;
        public int lessonNo;
        public RankedItem lesson;
        public String content;

        @Override
        protected Boolean doInBackground( String... params)
        {
            boolean done = SyncManagerHolder.getInstance().reportLesson( content, lesson, lessonNo);
            if(! done )
            {
                if( ErrorState.getErrorCode() == 2 )
                {
                    done = SyncManagerHolder.getInstance().reportLesson( content, lesson, lessonNo);
                }
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean done)
        {
            String msg = "我们收到了您的举报";
            AppUtils.showToastWithDuration(msg, 0);
        }
    }

    /**
     * Smooth scrolls use 300 ms per inch, twelve times slower than LinearSmoothScroller's default
     * of 25. At 480 dpi that is 0.625 ms per pixel.
     */
    public static class SpeedLinearLayoutManager extends LinearLayoutManager
    {
        private static final float MILLISECONDS_PER_INCH = 300f;

        public SpeedLinearLayoutManager(Context context)
        {
            super(context);
        }

        public SpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
        {
            super(context, orientation, reverseLayout);
        }

        public SpeedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
        {
            RecyclerView.SmoothScroller smoothScroller = new androidx.recyclerview.widget.LinearSmoothScroller(recyclerView.getContext())
            {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition)
                {
                    return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
                {
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Queues every distinct line audio URL whose local file is missing, one after another with one
     * automatic retry; the listener does nothing.
     */
    private void prepareVideoDownloads()
    {
        com.liulishuo.filedownloader.FileDownloadListener listener = new com.liulishuo.filedownloader.FileDownloadListener(){
            @Override
            protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task)
            {
            }

            @Override
            protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable throwable)
            {
            }

            @Override
            protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task)
            {
            }
        };

        com.liulishuo.filedownloader.FileDownloadQueueSet taskQueue = new com.liulishuo.filedownloader.FileDownloadQueueSet( listener );
        List<com.liulishuo.filedownloader.BaseDownloadTask> taskshot = new ArrayList<com.liulishuo.filedownloader.BaseDownloadTask>();

        int count = talkData.lines.size();
        Set<String> keys = new HashSet<String>();
        for( int idx = 0; idx < count; idx++ )
        {
            DialogLine line = talkData.lines.get( idx );
            if( !TextUtils.isEmpty( line.audioUrl) )
            {
                if( keys.contains( line.audioUrl ) == false )
                {
                    keys.add( line.audioUrl );
                    String localPath = AudioPlayer.resolvePath( line.audioUrl );
                    File file = new File( localPath );
                    if( !file.exists() )
                    {
                        taskshot.add( com.liulishuo.filedownloader.FileDownloader.getImpl().create( line.audioUrl).setPath( localPath ) );
                    }
                }
            }
        }
        if( taskshot.size() > 0 )
        {
            taskQueue.disableCallbackProgressTimes();
            taskQueue.setAutoRetryTimes( 1 );
            taskQueue.downloadSequentially( taskshot );
            taskQueue.start();
        }
    }

    private String buildCachePath( String audio, int lineNumber  )
    {
        // Cache name of a take: "<user>-vp-<key>-<event>-<role>-<line>.mp3.zz". checkRecordValid,
        // togglePlayback and submitRecordedLine all look here.
        String filename = String.format("%s-vp-%s-%d-%s-%d.mp3.zz", UserPrefs.getUserId(), currentVideoKey, eventIdValue, audio, lineNumber );
        return  AppUtils.getVcacheDir() + filename;
    }

    // download the classmates' voices
    private void prepareImageDownloads()
    {
        com.liulishuo.filedownloader.FileDownloadListener listener = new com.liulishuo.filedownloader.FileDownloadListener(){
            @Override
            protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task)
            {
            }

            @Override
            protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable throwable)
            {
            }

            @Override
            protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task)
            {
            }
        };
        com.liulishuo.filedownloader.FileDownloadQueueSet taskQueue = new com.liulishuo.filedownloader.FileDownloadQueueSet( listener );
        List<com.liulishuo.filedownloader.BaseDownloadTask> taskshot = new ArrayList<com.liulishuo.filedownloader.BaseDownloadTask>();
        // Every cached message's voice goes to the local copy playMessage looks for first, and only
        // files not yet on disk are queued.
        for( ChatMessage msg : lineCache.values() )
        {
            String path = AudioPlayer.resolvePath( msg.audioUrl );
            File file = new File( path );
            if( !file.exists() )
            {
                taskshot.add( com.liulishuo.filedownloader.FileDownloader.getImpl().create( msg.audioUrl).setPath( path ) );
            }
        }
        if( taskshot.size() > 0 )
        {
            taskQueue.disableCallbackProgressTimes();
            taskQueue.setAutoRetryTimes( 1 );
            taskQueue.downloadSequentially( taskshot );
            taskQueue.start();
        }
    }

    ////////////////////////////////////////////////////////////////////
    private float getAudioDuration(String audioPath)
    {
        // Returns seconds rounded to two places, or 0 for an empty path or any error, which
        // checkRecordValid treats as too short. Example: 3456 ms → 3.456 → round(345.6) = 346 →
        // 3.46.
        if( TextUtils.isEmpty(audioPath) )
        {
            return 0;
        }
        int rounded;
        MediaMetadataRetriever mmr = null;
        FileInputStream inputStream = null;
        try
        {
            mmr = new MediaMetadataRetriever();
            inputStream = new FileInputStream( audioPath  );
            mmr.setDataSource(inputStream.getFD());
            String durationStr = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION);
            float duration = Long.parseLong( durationStr );
            duration /= 1000;
            rounded = Math.round( duration * 100 );
        }
        catch(Exception ex)
        {
            return 0;
        }
        finally
        {
            if( mmr != null )
            {
                try { mmr.release(); } catch( Exception e ) { e.printStackTrace(); }
            }
            if( inputStream != null )
            {
                try { inputStream.close(); } catch( IOException e ) { e.printStackTrace(); }
            }
        }
        return rounded / 100.0f;
    }

    // download audio for all the talk
    private void downloadMissingAudio()
    {
        // Distinct audio URLs only. If FileHelper.checkPermission fails at the first missing file,
        // the method returns with a toast and the later URLs are not started.
        Set<String> urls = new HashSet<String>();
        int listCount = talkData.lines.size();
        for( int idx = 0; idx < listCount; idx++ )
        {
            DialogLine line = talkData.lines.get( idx );
            if( !TextUtils.isEmpty( line.audioUrl) )
            {
                if( urls.contains( line.audioUrl ) == false )
                {
                    urls.add( line.audioUrl );
                }
            }
        }
        for( String url : urls )
        {
            String localPath = AudioPlayer.resolvePath( url );
            File file = new File( localPath );
            if( !file.exists() )
            {
                if(!FileHelper.checkPermission(ActivityTalkRoomDialog.this))
                {
                    AppUtils.showLongToast("检测到当前无网络连接");
                    return;
                }
                new AvatarLoadTask( url, AudioPlayer.resolvePath( url)).execute();
            }
        }
    }

    /**
     * Returns the second value of the first pair for key, or 0 when none. advanceStep treats 0 as
     * not yet recorded.
     */
    private float getScoreForKey(ArrayList<ArrayList<Number>> data, int key)
    {
        float result = 0;
        for( int i = 0; i < data.size(); i++ )
        {
            ArrayList<Number> scores = data.get( i );
            if( scores.size() > 1 && scores.get( 0 ).intValue() == key )
            {
                result = scores.get( 1 ).floatValue();
                break;
            }
        }
        return result;
    }
    ////////////////////////////////////////////////////////////////////
    private void openVideoPlaylist()
    {
        // Opens the full-screen player with request code 5, and only after publishing (isSoloMode)
        // with at least one video.
        if( talkData.videos == null || talkData.videos.size() == 0) return;;
        if(!isSoloMode()) return;
        VideoPlayList playList = new VideoPlayList("视频播放列表",0, talkData.videos);
        Intent intent = new Intent( this, ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
        startActivityForResult( intent, 5 );
    }

    private void renameToCachePath()
    {
        // currentLineIndex must be a valid index into talkData.lines here. Its initial value of -2 is
        // not.
        DialogLine line = talkData.lines.get( currentLineIndex );
        String from = buildTempFilePath( line.role, line.lineIndex );
        File tfile = new File( from );
        if( tfile.exists() )
        {
            // The rename result is not checked; a failed rename leaves no cache file, and
            // checkRecordValid then rejects the take.
            String to = buildCachePath( line.role, line.lineIndex );
            File dest = new File(to);
            tfile.renameTo( dest );
        }
    }

    /**
     * Clears every line's played flag, so each line would again need playing or recording before
     * advanceStep moves past it.
     */
    private void clearPlayedFlags()
    {
        for( int i = 0; i < talkData.lines.size(); i++)
        {
            talkData.lines.get( i ).played = false;
        }
    }

    /**
     * Published (msgType 4) and every role complete in answeredNumbers; onRoomDataLoaded,
     * updateRoleUi and the video list follow this flag.
     */
    private boolean isSoloMode()
    {
        return currentLesson != null && currentLesson.msgType == 4 && areAllRolesComplete( this.answeredNumbers );
    }

    /**
     * True when at least one role is complete in answeredNumbers; onRoomDataLoaded and
     * onBackPressed use it.
     */
    private boolean hasMatchingScore()
    {
        for( int i = 0 ; i < talkData.roles.size(); i++)
        {
            if( hasAllRoleIds( this.answeredNumbers, talkData.roles.get( i ) ) )
            {
                return true;
            }
        }
        return false;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void refreshAdapter()
    {
        // Drops the adapter's translation highlight; does nothing before the adapter exists.
        if( chatAdapter == null ) return ;
        chatAdapter.resetTranslationPosition();
    }

    /**
     * A key matching the stored group within 30 minutes enables automatic line playback. Otherwise
     * it is disabled and a reminder is set for the key.
     */
    private void applyVideoKey( String key )
    {
        currentVideoKey = key;
        if( isSessionValid( key ) )
        {
            setInteractive( true );
        }
        else
        {
            setInteractive( false );
            ReminderHelper.remind( key );
        }
    }

    private void applyAspectRatio( SimpleDraweeView view, int width, int height )
    {
        // A zero width gives a ratio of 0, which is skipped, and a null view is ignored.
        float ratio = width * 1.0f / height;
        if( view != null && ratio > 0 )
        {
            view.setAspectRatio( ratio );
        }
    }
    private boolean            finished = false;

    private ViewGroup          roleContainer;

    boolean paused = false;
    /**
     * Room type 2 uses RoleAdapter mode 1, all others mode 0. A role tap selects the first role
     * with that name, reloads the room when autoPlayEnabled, and advances one step.
     */
    private void setupRoleList()
    {
        LinearLayoutManager layoutManager = new SpeedLinearLayoutManager( this, LinearLayoutManager.HORIZONTAL, false);
        completeRolesList.setLayoutManager( layoutManager );

        if( roomType == 2 )
        {
            lineAdapter = new RoleAdapter(this, completedRoleSlots, 1);
        }
        else
        {
            lineAdapter = new RoleAdapter(this, completedRoleSlots, 0);
        }
        completeRolesList.setAdapter( lineAdapter );
        int space = (int) getApplicationContext().getResources().getDimension(R.dimen.complete_role_item_space);
        completeRolesList.addItemDecoration(new RoleAdapter.SpacingItemDecoration(space));
        lineAdapter.setOnRoleClickListener(new ClickListeners.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position)
            {
                String name = talkData.roles.get( position ).name;
                for( int i = 0; i < talkData.roles.size(); i++)
                {
                    if( talkData.roles.get( i ).name.equals( name ))
                    {
                        roleIndex = i;
                        if( autoPlayEnabled )
                        {
                            loadRoomData();
                        }
                        advanceStep();
                        break;
                    }
                }

            }
        });
    }

    private void setupRoleGrid()
    {
        // The grid shows lessonItems and matchedRoles side by side; a tap lands in onItemClick.
        evaluateAdapter = new EvaluateAdapter(this, lessonItems, matchedRoles);
        avatarGrid.setAdapter( evaluateAdapter );
        avatarGrid.setOnItemClickListener( this );
    }

    /**
     * Centers the recording hint in the content area, lowered by the toolbar's screen offset, and
     * moves it above or below the current bubble when that bubble lies within almost half the
     * hint's width of its center. Example: content 1000 px high, hint 200 px high, toolbar at y
     * 100 → hint top 500, center 600. Any error is printed and ignored.
     */
    private void positionHintView()
    {
        try {

            int[] outLocation = new int[2];
            toolbar.getLocationOnScreen( outLocation );
            int offsetY = outLocation[1];

            int hintViewWidth  = (int)getResources().getDimension( R.dimen.record_hint_view_width);
            int hintViewHeight = (int)getResources().getDimension( R.dimen.record_hint_view_height);

            int hintViewPosX = (contentLayout.getWidth() - hintViewWidth) / 2;
            int hintViewPosY = (contentLayout.getHeight() - hintViewHeight) / 2 + offsetY;

            int centerX = hintViewPosX + hintViewWidth / 2;
            int centerY = hintViewPosY + hintViewHeight / 2 ;
            int distance = (int)(hintViewWidth / 2 - 10 );

            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder( currentLineIndex );
            if( holder != null )
            {
                int[] position = new int[2];
                holder.bubbleLayout.getLocationInWindow( position );
                int x = position[0];
                int y = position[1];
                int bubbleBottom = y + holder.bubbleLayout.getHeight();
                // move the hint out of the way when it would cover the current bubble
                if( ( centerY - bubbleBottom ) <= distance &&  (y - centerY) <= distance
                        && ( x - centerX) <= distance)
                {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) hintLayout2.getLayoutParams();
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    if( y < hintViewPosY )
                    {
                        // The bubble starts above the hint, so the hint's top moves to the
                        // bubble's bottom.
                        rlp.topMargin = hintViewPosY + (bubbleBottom - hintViewPosY) - offsetY;
                    }
                    else
                    {
                        // The bubble starts below, so the hint is raised until its bottom meets
                        // the bubble's top.
                        rlp.topMargin = hintViewPosY - (hintViewPosY + hintViewHeight - y) - offsetY;
                    }
                    hintLayout2.setLayoutParams(rlp);
                }
                else
                {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) hintLayout2.getLayoutParams();
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                    rlp.topMargin = 0;
                    hintLayout2.setLayoutParams(rlp);
                }
            }
        }
        catch( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void hideHintLayout()
    {
        hintLayout2.setVisibility( View.GONE );
    }

    private void openComment()
    {
        Intent intent = new Intent( this, ActivityComment.class);
        // The extra tags the comment as an unban request, and the comment needs at least 5
        // characters.
        intent.putExtra( "com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "talkroom:deban;");
        intent.putExtra( "com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5 );
        startActivity( intent );
    }

    private void dismissShowcase()
    {
        // Hides and forgets the showcase so the next tap or press does not find it still on
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (showcaseView != null )
            {
                showcaseView.hide();
                showcaseView = null;
            }
        }
    }

    private void showAvatarHint()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Targets the avatar of the last chat row; if that row is not laid out yet, a toast
            // gives the same hint.
            RecyclerView.ViewHolder holder = chatRecycler.findViewHolderForAdapterPosition( chatAdapter.getItemCount() - 1 );
            if( holder != null && holder instanceof MatchChatListAdapter.ChatViewHolder )
            {
                ImageView view = ((MatchChatListAdapter.ChatViewHolder) holder).avatarView;
                int width = view.getWidth();
                int height = view.getHeight();
                (showcaseView = new ShowcaseView.Builder( this ).withMaterialShowcase().setTarget( OffsetViewTarget.createWithOffset( view, width, height ) )
                        .setStyle( R.style.CustomShowcaseTheme2 )
                        .setContentTitle( "点击头像可以播放标准录音" ).build()).hideButton();
                showcaseView.show();
            }
            else
            {
                AppUtils.showLongToast( "点击头像可以播放标准录音" );
            }
        }
        else
        {
            AppUtils.showLongToast( "点击头像可以播放标准录音" );
        }
    }

    private void setupChatList()
    {
        // Vertical chat list with the slower scroller. chatMessages is created here and handed to
        // the adapter, so every later change to it is a change to what the adapter shows.
        chatLayoutManager = new SpeedLinearLayoutManager( this );
        chatLayoutManager.setOrientation( LinearLayoutManager.VERTICAL );
        chatRecycler.setLayoutManager( chatLayoutManager );
        chatMessages = new ArrayList<>();

        chatAdapter = new MatchChatListAdapter( this, chatMessages );
        chatAdapter.setItemListener( new MatchChatListAdapter.OnChatItemClickListener(){

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position)
            {
                dismissShowcase();
                if( holder instanceof MatchChatListAdapter.VoiceChatViewHolder)
                {
                    // Tapping the avatar whose standard audio is playing (id 0) stops it; any
                    // other avatar plays the standard segment of its line and, for the last row,
                    // scrolls fully down.
                    if (chatAdapter.getPlayingPosition() == position && AudioPlayer.getInstance().isPlayingId( 0 ) )
                    {   // Clicked on the currently playing item
                        stopAudio();
                        clearChat();
                        refreshAdapter();
                    }
                    else
                    {
                        ChatMessage msg = chatAdapter.getMessage( position );
                        if( msg != null )
                        {
                            AudioPlayer.getInstance().stop();
                            chatAdapter.setTranslationPosition( position );
                            DialogLine line = talkData.lines.get( msg.lineIndex );
                            if( !TextUtils.isEmpty( line.startTime ) && !TextUtils.isEmpty( line.endTime ) )
                            {
                                chatAdapter.setPlayingPosition( position );
                                playOrStopRecord( line.audioUrl, parseTimeToMillis( line.startTime ), parseTimeToMillis( line.endTime ) );
                            }
                            if( position == chatAdapter.getItemCount() - 1 )
                            {
                                if( chatRecycler != null && chatAdapter != null )
                                {
                                    chatRecycler.smoothScrollToPosition( chatAdapter.getItemCount() - 1 );
                                }
                            }
                        }
                    }
                }
            }


            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position)
            {
                if( holder instanceof MatchChatListAdapter.VoiceChatViewHolder)
                {
                    ChatMessage msg = chatAdapter.getMessage( position );
                    showChatItemMenu( msg, position );
                }
            }

            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position)
            {
                if( holder instanceof MatchChatListAdapter.VoiceChatViewHolder)
                {
                    // Tapping the content of the playing row stops it. Another row plays its
                    // message when it has an audio URL or image URL.
                    if (chatAdapter.getPlayingPosition() != position)
                    {
                        ChatMessage msg = chatAdapter.getMessage( position );
                        if( msg != null )
                        {
                            AudioPlayer.getInstance().stop();
                            chatAdapter.setTranslationPosition( position );
                            if( !TextUtils.isEmpty( msg.audioUrl) || !TextUtils.isEmpty( msg.imageUrl ) )
                            {
                                chatAdapter.setPlayingPosition( position );
                                playMessage(msg);
                            }
                            if( position == chatAdapter.getItemCount() - 1 )
                            {
                                if( chatRecycler != null && chatAdapter != null )
                                {
                                    chatRecycler.smoothScrollToPosition( chatAdapter.getItemCount() - 1 );
                                }
                            }
                        }
                    }
                    else
                    {
                        stopAudio();
                        clearChat();
                        refreshAdapter();
                    }
                }
            }

            @Override
            public void onSendErrorClick(RecyclerView.ViewHolder holder, int position)
            {
                // Resend of a failed upload: the URL comes from contentTexts at the row position,
                // and a row beyond that list is ignored.
                if( holder instanceof MatchChatListAdapter.ChatViewHolder )
                {
                    String mp3File = chatAdapter.getMessage( position ).audioUrl;

                    if( position < contentTexts.size() )
                    {
                        String text = contentTexts.get(position);
                        setItemRecording( position );

                        uploadVoice( position, mp3File, text );
                    }
                }
            }

            @Override
            public void onUserNameClick(RecyclerView.ViewHolder holder, int position)
            {
            }
        } );
        chatRecycler.setAdapter( chatAdapter );

        ChatItemAnimator animator = new ChatItemAnimator();
        chatRecycler.setItemAnimator( animator );
        // Switching off change animations stops notifyItemChanged from cross-fading a bubble when
        // its send state changes.
        RecyclerView.ItemAnimator itemAnimator = chatRecycler.getItemAnimator();
        if( itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator ) {
            ( (androidx.recyclerview.widget.SimpleItemAnimator) itemAnimator ).setSupportsChangeAnimations(false);
        }
    }
    public static final String DUB_INVITE_FORMAT = "今天配《%s》，要认真配音哦。%s，就能收获同学们的点赞了。";
    private ArrayList<ArrayList<Number>> numberGroups = new ArrayList<>();
    private boolean initialized = false;
    private int selectedPosition = -1;
    private boolean needRefresh = false;
    private ArrayList pendingItems = new ArrayList<>();
    private boolean dialogShown = false;
    private Runnable autoAdvanceRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };

    private void showRoleSelectShowcase()
    {
        // 判断系统版本是否支持气泡向导引导
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The target is the start hint panel at full screen width and the dimen height; below
            // Honeycomb a toast replaces it.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Context context = getApplicationContext();
            float before_role_play_view_height = context.getResources().getDimension(R.dimen.before_role_play_view_height);

            ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
            builder.withMaterialShowcase();
            builder.setTarget(OffsetViewTarget.createWithOffset(
                    hintLayout,
                    metrics.widthPixels,
                    (int) before_role_play_view_height));
            builder.setStyle(R.style.CustomShowcaseTheme2);
            builder.setContentTitle("点击开始扮演角色");
            showcaseView = builder.build();
            showcaseView.hideButton();
            showcaseView.show();

        } else {
            AppUtils.showToast("点击开始扮演角色。");
        }
    }

    private void showRecordShowcase()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Points at the record button at its current size; below Honeycomb a toast replaces
            // it.
            int w = recordButton.getWidth();
            int h = recordButton.getHeight();

            ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
            builder.withMaterialShowcase();
            builder.setTarget(OffsetViewTarget.createWithOffset(
                    recordButton,
                    w,
                    h));
            builder.setStyle(R.style.CustomShowcaseTheme2);
            builder.setContentTitle("模仿录音示范，进行对话");
            showcaseView = builder.build();
            showcaseView.hideButton();
            showcaseView.show();

        } else {
            AppUtils.showToast("模仿标准录音示范，进行对话");
        }
    }

    private void showReportRoleDialog()
    {
        com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter arrayAdapter = new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int which, com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem item) {
                dialog.dismiss();
                if (which >= lessonList.size()) {
                    return;
                }
                RankedItem rankedItem = lessonList.get(which);

                for (int m = currentLineIndex; m >= 0; --m) {
                    if (chatMessages.get(m).userId == rankedItem.count) {
                        final RankedItem rankedItem2 = rankedItem;
                        final int m2 = m;
                        showReportConfirm(rankedItem2, m2);
                        break;
                    }
                }
            }
        });

        if (lessonList != null) {
            lessonList.clear();
        } else {
            lessonList = new ArrayList<>();
        }

        Map<String, Integer> selectedContent = new HashMap<>();

        // Walking back from the current line collects each role voiced by a classmate (non-zero
        // id) once.
        for (int m = currentLineIndex; m >= 0; --m) {
            String playerName = talkData.lines.get(m).role;
            if (roleIdByName.containsKey(playerName)) {
                int selectedContentId = roleIdByName.get(playerName);
                if (!selectedContent.containsKey(playerName) && selectedContentId != 0 && !talkData.roles.get(roleIndex).equals(playerName)) {
                    selectedContent.put(playerName, selectedContentId);
                }
            }
        }

        // For each collected role the classmate entry is found by id, and an item with the role's
        // icon is added. A missing avatar file starts a download instead of adding the item.
        for (int m = 0; m < talkData.roles.size(); ++m) {
            TalkRoomMember member = talkData.roles.get(m);
            if (selectedContent.containsKey(member.name)) {
                RankedItem selectedItem = null;
                for (int j = 0; j < allItems.size(); ++j) {
                    if (allItems.get(j).count == selectedContent.get(member.name)) {
                        selectedItem = allItems.get(j);
                        break;
                    }
                }
                if (selectedItem != null) {
                    lessonList.add(selectedItem);
                    if (!TextUtils.isEmpty(member.iconName)) {
                        int resId = AppUtils.getDrawableId(member.iconName);
                        if (resId != 0) {
                            com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem listItem =
                                    new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).
                                            content(String.format("%s（%s 饰）", member.name, selectedItem.title)).
                                            icon(resId).
                                            build();
                            arrayAdapter.add(listItem);
                        }
                    } else if (!TextUtils.isEmpty(member.audioUrl)) {
                        String localPath = AudioPlayer.resolvePath(member.audioUrl);
                        File f = new File(localPath);
                        if (!f.exists()) {
                            AvatarLoadTask task = new AvatarLoadTask(member.audioUrl, localPath);
                            task.execute(new String[0]);
                        } else {
                            Drawable drawable = Drawable.createFromPath(f.getAbsolutePath());
                            com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem listItem =
                                    new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).
                                            content(String.format("%s（%s 饰）", member.name, selectedItem.title)).
                                            icon(drawable).
                                            build();
                            arrayAdapter.add(listItem);
                        }
                    }
                }
            }
        }

        // The dialog opens only when at least one role had a classmate; otherwise a toast says
        // there is no one to report.
        if (selectedContent.size() > 0) {
            new MaterialDialog.Builder(this).
                    title("举报哪一位同学").adapter(arrayAdapter, null).show();
        } else {
            AppUtils.showToast("没有可举报的对象");
        }
    }

    private void showReportConfirm(final RankedItem rankedItem, final int m2)
    {
        if (rankedItem == null) {
            return;
        }

        if (isOwnItem(rankedItem.count)) {
            AppUtils.showToast("不能举报属于自己的内容");
            return;
        }

        final String contentStr = rankedItem.title;
        // Entries with an empty title or id 0 are the standard recording and cannot be reported.
        // The dialog states the fixed cost of 10 coins, which submitReport checks.
        if (TextUtils.isEmpty(contentStr) || rankedItem.count == 0) {
            AppUtils.showToast("不能举报标准音");
            return;
        }

        new MaterialDialog.Builder(this).
                title("举报").
                content(String.format("%s（%s饰）不认真朗读，我要举报。举报操作将花费%d金币。", idNameMap.get(rankedItem.count), contentStr, 10)).
                positiveText("举报").
                negativeText("取消").
                cancelable(true).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        reportItem(rankedItem, m2);
                    }
                }).show();
    }

    /**
     * Recomputes each role's completed flag from answeredNumbers and sets finished for published
     * lessons. roleIndex moves to the first incomplete role and stays as it was when every role is
     * complete.
     */
    private void refreshRoleStates()
    {
        completedRoleSlots.clear();
        int m = 0;
        for (int j = 0; j < talkData.roles.size(); ++j) {
            TalkRoomMember member = talkData.roles.get(j);
            boolean completed = member.completed = hasAllRoleIds(answeredNumbers, member);
            RankedItem lesson = currentLesson;
            if (lesson != null && lesson.msgType == 4 && completed) {
                member.finished = true;
            } else {
                member.finished = false;
            }
            completedRoleSlots.add(member);
        }

        // 选中第一个尚未完成的角色
        for (; m < completedRoleSlots.size(); ++m) {
            if (!completedRoleSlots.get(m).completed) {
                roleIndex = m;
                break;
            }
        }
    }

    /**
     * For every role except the one at roleIndex, assigns the first classmate not yet used who has
     * a cached voice for all of that role's lines. Every role name ends up as a key, with 0 when
     * none fits, and each classmate voices at most one role.
     */
    private void rebuildRoleMapping()
    {
        if (roleIdByName == null) {
            roleIdByName = new HashMap<>();
        } else {
            roleIdByName.clear();
        }

        if (idNameMap == null) {
            idNameMap = new HashMap<>();
        } else {
            idNameMap.clear();
        }

        for (int m = 0; m < talkData.roles.size(); ++m) {
            String playerName = talkData.roles.get(m).name;

            if (roleIndex != m) {
                for (int j = 0; j < allItems.size(); ++j) {
                    RankedItem bean = allItems.get(j);

                    if (!roleIdByName.containsValue(bean.count) && hasUserRecordedRole(allItems.get(j), talkData.roles.get(m))) {
                        roleIdByName.put(playerName, bean.count);
                        idNameMap.put(bean.count, playerName);
                        break;
                    }
                }
            }

            if (!roleIdByName.containsKey(playerName)) {
                roleIdByName.put(playerName, 0);
            }
        }
    }

    private void showRecordTipDialog()
    {
        // Both checkbox positions 0 and 1 must be ticked, and nothing more, before the positive
        // button is enabled; the dialog cannot be cancelled.
        final Set<Integer> selections = new HashSet<>();
        selections.add(0);
        selections.add(1);

        new MaterialDialog.Builder(this).
                title("录音模仿必读").
                content("要想做到准确模仿，收获同学们的点赞，你需要做到以下两点。（请勾选所有选项）").
                items("每一句台词，反复练习", "每一个发音，咬字清晰").
                alwaysCallInputCallback().
                itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                    {
                        boolean allowSelection;
                        if ((selections.size() == which.length)) {
                            allowSelection = true;
                            for (int i = 0; i < which.length; ++i) {
                                if (!selections.contains(which[i])) {
                                    allowSelection = false;
                                    break;
                                }
                            }
                        } else {
                            allowSelection = false;
                        }

                        if (allowSelection) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }

                        return true;
                    }
                }).
                positiveText("确定").
                callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).alwaysCallMultiChoiceCallback().cancelable(false).show().getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    private void bindClickListeners()
    {
        bottomLayout.setOnClickListener(this);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touch-down stops all audio and starts the long-press countdown; on first use it
                // shows the tips dialog instead and records nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelled = false;
                    AppCacheManager.getInstance().stop();
                    AudioPlayer.getInstance().stop();

                    clearChat();
                    refreshAdapter();
                    dismissShowcase();
                    UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_record_button_hint");

                    if (!UserPrefs.isUserHint("hint_first_use_match_talk_room_record_hint")) {
                        UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_record_hint");
                        showRecordTipDialog();
                        return true;
                    }

                    recordButton.setState(ActionButton.State.PRESSED);
                    onRecordPress();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release always restores the button state; onRecordRelease decides whether a
                    // take ends.
                    recordButton.setState(ActionButton.State.NORMAL);
                    onRecordRelease();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Past the line's max duration only the limit text stays visible. Within the
                    // last 10 seconds a countdown replaces the mic icon, otherwise the normal
                    // icons show. For example, with a max of 60, recordSeconds 52 shows 8, 60 shows 0
                    // and 61 shows the limit text. In both lower ranges a finger above the
                    // button's top edge (y < 0) switches the hint to release-to-cancel.
                    if (recordSeconds > getMaxDuration(currentLineIndex)) {
                        cancelIconLeft.setVisibility(View.GONE);
                        avatarView2.setVisibility(View.GONE);
                        cancelHintText.setVisibility(View.GONE);
                        countdownText.setVisibility(View.GONE);
                        avatarView3.setVisibility(View.GONE);
                        maxReachedText.setVisibility(View.VISIBLE);
                    } else if (recordSeconds >= getMaxDuration(currentLineIndex) - 10 && recordSeconds <= getMaxDuration(currentLineIndex)) {
                        // 最后10秒显示倒计时
                        int countdown = getMaxDuration(currentLineIndex) - recordSeconds;
                        if (event.getY() < 0) {
                            cancelHintText.setText("松开取消");

                            cancelIconLeft.setVisibility(View.GONE);
                            avatarView2.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            avatarView3.setVisibility(View.VISIBLE);
                        } else {
                            cancelHintText.setText("上滑取消");

                            cancelIconLeft.setVisibility(View.GONE);
                            avatarView2.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            countdownText.setText(String.valueOf(countdown));
                            avatarView3.setVisibility(View.GONE);
                        }
                    } else {
                        if (event.getY() < 0) {
                            cancelHintText.setText("松开取消");

                            cancelIconLeft.setVisibility(View.GONE);
                            avatarView2.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            avatarView3.setVisibility(View.VISIBLE);
                        } else {
                            cancelHintText.setText("上滑取消");

                            cancelIconLeft.setVisibility(View.VISIBLE);
                            avatarView2.setVisibility(View.VISIBLE);
                            countdownText.setVisibility(View.GONE);
                            avatarView3.setVisibility(View.GONE);
                        }
                    }
                }

                return true;
            }
        });

        actionButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        completeLayout.setOnClickListener(this);
        evaluateLayout.setOnClickListener(this);
        finishLayout.setOnClickListener(this);
        banTextView.setOnClickListener(this);
        hintLayout.setOnClickListener(this);
        playButton.setOnClickListener(this);
        evaluateView.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
    }

    private void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // The toolbar becomes the action bar with an up button handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle("语音室");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        // The separate shadow view is shown only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }
    }

    private void advancePlayback()
    {
        // Decides what happens right after a step. In play state a line with audioPath plays when
        // autoEvaluate is on; in record state the current bubble plays when autoEvaluate is on.
        UI_STATE state = uiState;
        if (state == UI_STATE.VOICE_PLAY_STATE) {
            DialogLine bean = talkData.lines.get(currentLineIndex);

            if (!TextUtils.isEmpty(bean.audioPath) && !TextUtils.isEmpty(bean.audioPath)) {
                if (autoEvaluate) refreshSelection();
                return;
            }

            // Nothing plays here, so the line is done at once: the next button shows, as after a
            // played line (onPlaybackFinished). Auto-advance waits 1.5 seconds and never runs on
            // the last line, where the user taps next.
            nextButton.setVisibility(View.VISIBLE);
            if (autoNext && currentLineIndex != talkData.lines.size() - 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceStep();
                    }
                }, 1500);
            }
        } else if (state == UI_STATE.VOICE_RECORD_STATE) {
            if (autoEvaluate) refreshSelection();
        }
    }
    boolean inRolePlay = false;
    /**
     * Group type passed to EvaluateTask for rewards; onRewardSuccess sets it back to 1000.
     */
    int rewardGroupType = 1000;
    // the run's [line, length] list, one list under the names likeRecords, sentLines and voiceScores
    private ArrayList<ArrayList<Number>> sentLines = likeRecords;
    /**
     * isAccessAllowed also passes for paid users whatever this flag is.
     */
    private boolean accessRestricted = false;

    /**
     * Recomputes each role's completed flag from answeredNumbers. The RoleCompletedEvent is posted
     * only on a false-to-true change, so repeated calls never repeat it. isSelected mirrors
     * completed only when the lesson weight is 4; otherwise it is always cleared.
     */
    private void updateRoleProgress() {
        completedRoleSlots.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomMember r = talkData.roles.get(i);
            boolean before = r.completed;
            r.completed = hasAllRoleIds(answeredNumbers, r);
            if (currentLesson != null && currentLesson.msgType == 4) {
                if (r.completed) {
                    r.isSelected = true;
                } else {
                    r.isSelected = false;
                }
            } else {
                r.isSelected = false;
            }
            if (!before && r.completed) {
                EventBus.getDefault().post(new UiStateHolders.RoleCompletedEvent(i));
            }
            completedRoleSlots.add(r);
        }
        for (int i = 0; i < completedRoleSlots.size(); i++) {
            if (!completedRoleSlots.get(i).completed) {
                roleIndex = i;
                break;
            }
        }
        if (!autoPlayEnabled && roleIndex > 2 && roleIndex < completedRoleSlots.size()) {
            completeRolesList.smoothScrollToPosition(roleIndex);
        }
    }

    /**
     * Abort drops pending auto-advances, restores the in-progress list from the committed
     * answeredNumbers, refreshes roles and returns to role select at the -2 marker.
     */
    private void showAbortDialog(String content) {
        new MaterialDialog.Builder(this)
                .content(content)
                .negativeText("\u53d6\u6d88")
                .positiveText("\u4e2d\u6b62")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        handler.removeCallbacksAndMessages(null);
                        sentLines.clear();
                        sentLines.addAll(answeredNumbers);
                        refreshRoleStates();
                        currentLineIndex = -2;
                        uiState = UI_STATE.SELECT_ROLE_STATE;
                        updateRoleUi();
                        inRolePlay = false;
                    }
                })
                .show();
    }

    /**
     * Fills the parallel lessonItems and matchedRoles for roles with a classmate id. roleIdByName
     * must hold every role name, as rebuildRoleMapping leaves it, since a missing key cannot be
     * unboxed.
     */
    private void mapRolesToLines() {
        lessonItems.clear();
        matchedRoles.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomMember r = talkData.roles.get(i);
            int userId = roleIdByName.get(r.name);
            if (userId > 0) {
                for (int j = 0; j < allItems.size(); j++) {
                    if (allItems.get(j).count == userId) {
                        lessonItems.add(allItems.get(j));
                        matchedRoles.add(r);
                        break;
                    }
                }
            }
        }
    }

    /**
     * With no roles at all this returns true.
     */
    private boolean areAllRolesComplete(ArrayList<ArrayList<Number>> arrayList) {
        for (int i = 0; i < talkData.roles.size(); i++) {
            if (hasAllRoleIds(arrayList, talkData.roles.get(i)) == false) {
                return false;
            }
        }
        return true;
    }

    private void showExitDialog(String content) {
        new MaterialDialog.Builder(this)
                .content(content)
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
     * Compares the two quest day indexes from the intent; onCreate sets both from one extra.
     */
    private boolean isOnActiveLine() {
        return activeIndex == currentIndex;
    }

    private boolean recordFileExists(String name, int index) {
        File file = new File(buildCachePath(name, index));
        return file.exists();
    }

    /**
     * Caches, playback and the chat list are cleared before the recorder is created. The recording
     * goes to a temp file named from the role and line index of currentLineIndex, which must be a
     * valid index into talkData.lines.
     */
    private void prepareRecording() {
        AppCacheManager.getInstance().stop();
        AudioPlayer.getInstance().stop();
        clearChat();
        refreshAdapter();
        hideProgress();
        DialogLine line = talkData.lines.get(currentLineIndex);
        initRecorder(buildTempFilePath(line.role, line.lineIndex));
    }

    /**
     * A role with no lines gives true; otherwise each line needs a lineCache entry for this
     * classmate.
     */
    private boolean hasUserRecordedRole(RankedItem item, TalkRoomMember role) {
        for (int i = 0; i < role.lineIndexes.size(); i++) {
            int lineIndex = role.lineIndexes.get(i);
            String key = String.format("user_id%d-line_idx-%d", item.count, lineIndex);
            if (!lineCache.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no likes at all, the summary dialog shows at once instead of loading names.
     */
    private void loadLikesOrFinish() {
        int likeCount = getLikeCount();
        if (likeCount > 0) {
            LikeListTask task = new LikeListTask("\u6b63\u5728\u52a0\u8f7d\u83b7\u8d5e\u5217\u8868");
            task.execute(new String[0]);
        } else {
            // 如果点赞数小于等于零就不显示点赞情况了
            completeLikeFlow();
        }
    }

    private void haltRecording() {
        stopRecording();
    }

    public boolean isAccessAllowed() {
        return SyncManagerHolder.getInstance().isPaidUser() || !accessRestricted;
    }

    /**
     * Example: total 4000 and elapsed 1000 → the wheel starts at 0.25, spins at 0.25 and animates
     * to full. A total of 0 or less shows nothing.
     */
    public void showRecordProgress(int total, int elapsed) {
        if (progressWheel != null && total > 0) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
            float totalF = total;
            progressWheel.setInstantProgress(elapsed * 1.0f / totalF);
            progressWheel.setSpinSpeed(1000.0f / totalF);
            progressWheel.setProgress(1.0f);
        }
    }

    /**
     * A take passes when its cache file exists, reputation is at least 90, and its length is above
     * 0 and no more than getMaxDuration for the line. Each failure shows its own toast or dialog;
     * low reputation opens the ban dialog.
     */
    public boolean checkRecordValid(String name, int index) {
        if (!recordFileExists(name, index)) {
            AppUtils.showToast("\u5f55\u97f3\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT);
            return false;
        }
        if (getRemainingChances() < 90) {
            showBannedDialog();
            return false;
        }

        float duration = getAudioDuration(buildCachePath(name, index));
        if (duration <= 0f) {
            AppUtils.showToast("\u5f55\u97f3\u65f6\u95f4\u8fc7\u77ed\uff0c\u8bf7\u91cd\u5f55", Toast.LENGTH_SHORT);
            return false;
        } else if (duration > getMaxDuration(index)) {
            FileHelper.showMessageDialog("\u8bfb\u5f97\u592a\u6162\u4e86",
                    "\u60a8\u8981\u7ec3\u4e60\u7684\u518d\u719f\u7ec3\u4e00\u4e9b\uff0c\u8bfb\u5f97\u518d\u5feb\u4e00\u4e9b\u3002",
                    false, this);
            return false;
        }
        return true;
    }

    public void restartRoom() {
        checkDataAndInit();
    }

    /**
     * After a take the record icon becomes re-record and next becomes send; on the last line it
     * becomes send-and-submit.
     */
    public void showRecordedButtons() {
        recordButton.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_voice_rerecord_green);
        nextButton.setVisibility(View.VISIBLE);
        if (currentLineIndex == talkData.lines.size() - 1) {
            nextButton.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_post_voice_and_submit);
            nextButton.setImageSize(27.0f);
        } else {
            nextButton.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_talk_room_dialog_send_voice);
            nextButton.setImageSize(27.0f);
        }
    }

    /**
     * The fetch asks for the last page only while the lesson is not published.
     */
    public void loadRoomData() {
        DataFetchTask task = new DataFetchTask("\u83b7\u53d6\u6570\u636e\u4e2d...");
        task.isLastPage = !isSoloMode();
        task.execute(new String[0]);
    }

    public void refreshChatList() {
        chatAdapter.refreshPlayingItem();
    }

    public void addChatMessage(ChatMessage message) {
        stopAudio();
        chatAdapter.addMessage(message);
    }

    public void onRewardFailed() {
        showRewardError();
    }

    public void resetChatList() {
        chatAdapter.resetPlayingState();
    }

    /**
     * The first reward value is shown 1.5 s later with sound effect 5; nothing happens when
     * evalResults is empty.
     */
    public void onRewardSuccess() {
        if (evalResults.size() > 0) {
            rewardGroupType = 1000;
            String hint = String.format("\u5b66\u4e60\u5956\u52b1\n\u6211\u7684\u91d1\u5e01+%d", evalResults.get(0));
            if (isSoloMode()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoundEffectPlayerHolder.getInstance().playSound(5);
                        AppUtils.showLongToast(hint);
                    }
                }, 1500L);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoundEffectPlayerHolder.getInstance().playSound(5);
                        AppUtils.showLongToast(hint);
                    }
                }, 1500L);
            }
        }
    }

    public void clearChat() {
        chatAdapter.resetPlayingState();
    }

    public void fetchReward() {
        EvaluateTask task = new EvaluateTask("\u6b63\u5728\u83b7\u53d6\u5956\u52b1\u4e2d...");
        // rewardGroupType is read when the task is made, so a later change does not affect it.
        task.groupType = rewardGroupType;
        task.execute(new String[0]);
    }

    public void showCommError(int code, String message) {
        FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5",
                AppUtils.buildErrorMessage(code, message), true, this);
    }

    public void stopAudio() {
        AudioPlayer.getInstance().stop();
    }

    /**
     * After a fetch: refresh the like counter, apply the data, post StepCompletedEvent for a
     * published type 0 lesson, and move to before-role-play when no role is complete yet. Images
     * and the role mapping update unless autoPlayEnabled. Last come the panels and the reputation
     * check: 90 or less opens the ban dialog, 91 to 96 a one-time warning.
     */
    public void onRoomDataLoaded(ArrayList<RankedItem> scores, ArrayList<RankedItem> matchScores, ArrayList<String> content) {
        resetLists();
        applyRoomData(scores, matchScores, content);
        if (roomType == 0) {
            if (isSoloMode()) {
                EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(selectedRoleId, lessonIndex));
            }
        }
        // Moving to BEFORE_ROLE_PLAY_STATE sets currentLineIndex to -1 and roleIndex to 0. The move
        // happens only from SELECT_ROLE_STATE and only when hasMatchingScore is false.
        if (uiState == UI_STATE.SELECT_ROLE_STATE
                && !hasMatchingScore()) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            currentLineIndex = -1;
            roleIndex = 0;
        }

        if (!autoPlayEnabled) {
            prepareImageDownloads();
            rebuildRoleMapping();
        }

        updateRoleUi();
        refreshRoleStates();

        if (getRemainingChances() <= 90) {
            new MaterialDialog.Builder(this)
                    .title("\u7981\u6b62\u53d1\u9001\u8bed\u97f3")
                    .content("\u5443\u2026\u4f60\u5df2\u7ecf\u88ab\u7ba1\u7406\u5458\u4eba\u5de5\u5ba1\u6838\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u4e0e\u8bed\u97f3\u5ba4\u6d3b\u52a8\u3002\u82e5\u662f\u60f3\u91cd\u65b0\u53c2\u4e0e\uff0c\u4f60\u53ef\u4ee5\u7533\u8bf7\u89e3\u5c01\uff0c\u8bf4\u660e\u7f18\u7531\u4ee5\u53ca\u4fdd\u8bc1\u4e0d\u518d\u72af\u6b64\u9519\u8bef\uff0c\u7ba1\u7406\u5458\u4f1a\u5b9a\u671f\u4eba\u5de5\u5ba1\u6838\uff0c\u89c6\u60c5\u51b5\u8003\u8651\u662f\u5426\u89e3\u5c01\u3002")
                    .cancelable(false)
                    .positiveText("\u7533\u8bf7\u89e3\u5c01")
                    .negativeText("\u9000\u51fa")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            openComment();
                            finish();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .show();
        } else if (getRemainingChances() <= 96) {
            boolean hintshown = UserPrefs.isUserHint("hint_talk_room_reputation_group_warning_hint");
            if (!hintshown) {
                UserPrefs.setUserHint(true, "hint_talk_room_reputation_group_warning_hint");
                new MaterialDialog.Builder(this)
                        .title("\u8f7b\u5ea6\u8b66\u544a")
                        .content("\u6211\u4eec\u6536\u5230\u4e3e\u62a5\u6216\u8005\u76d1\u6d4b\u5230\u4f60\u6709\u4e0d\u8ba4\u771f\u6717\u8bfb\u7684\u60c5\u51b5\uff0c\u7ed9\u4e88\u4f60\u4e00\u6b21\u8f7b\u5ea6\u8b66\u544a\u3002\u8bf7\u4f60\u53cd\u601d\u4e0b\u4e4b\u524d\u7684\u6717\u8bfb\u662f\u5426\u6709\u4e0d\u591f\u8ba4\u771f\uff0c\u542b\u7cca\u4e0d\u6e05\u7684\u5730\u65b9\u5462\u3002\u591a\u6b21\u6536\u5230\u8b66\u544a\uff0c\u6709\u53ef\u80fd\u88ab\u4eba\u5de5\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u52a0\u6d3b\u52a8\u54e6\u3002\uff08\u8ba4\u771f\u53c2\u4e0e\u6d3b\u52a8\uff0c\u4e00\u6bb5\u65f6\u95f4\u540e\u4f1a\u81ea\u52a8\u89e3\u9664\u8b66\u544a\uff09")
                        .cancelable(false)
                        .positiveText("OK")
                        .show();
            }
        }
    }

    /**
     * Stops the recorder, then all playback, the volume polling loop and the second timer, in that
     * order.
     */
    public void stopRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }
        stopPlayback();
        clearPendingRecord();
        stopTimer();
    }

    /**
     * Builds the bubble for a line. If the role's classmate has a cached voice for it, that cached
     * message is reused. Otherwise a fresh standard bubble is made. Out-of-range indexes give
     * null.
     */
    ChatMessage buildLineInfo(int index) {
        ChatMessage chatMessage = null;
        if (index < 0 || index >= talkData.lines.size()) {
            return null;
        }
        DialogLine line = talkData.lines.get(index);
        chatMessage = new ChatMessage();
        int roleUserId = 0;
        if (roleIdByName.containsKey(line.role)) {
            roleUserId = roleIdByName.get(line.role);
        }

        // A cached message is the same instance held in lineCache, so the assignments below
        // overwrite that cached entry. When the role has an id but no cached line, roleUserId is
        // reset to 0 and a fresh message is filled in instead.
        if (roleUserId != 0) {
            String uid = String.format("user_id%d-line_idx-%d", roleUserId, line.lineIndex);
            if (lineCache.containsKey(uid)) {
                chatMessage = lineCache.get(uid);
                chatMessage.roleName = line.role;
                chatMessage.audioPath = line.audioPath;
                chatMessage.translation = line.translation;
            } else {
                roleUserId = 0;
            }
        }
        if (roleUserId == 0) {
            chatMessage.roleName = line.role;
            chatMessage.audioPath = line.audioPath;
            chatMessage.translation = line.translation;

            int seatIndex = 0;
            // Narrator and everyone lines are kind 1 at seat 0. A role at position i sits at -(i +
            // 1); for example, position 2 gives -3.
            if (chatMessage.roleName.equals("\u65c1\u767d\u541b") || chatMessage.roleName.equals("\u5168\u5458")) {
                chatMessage.kind = 1;
                seatIndex = 0;
            } else {
                // 遍历找到 聊天中的位置
                for (int i = 0; i < talkData.roles.size(); i++) {
                    if (talkData.roles.get(i).name.equals(line.role)) {
                        seatIndex = 0 - i - 1;
                    }
                }
            }
            chatMessage.seatIndex = seatIndex;
            chatMessage.lineIndex = line.lineIndex;
            if (!TextUtils.isEmpty(line.startTime)
                    && !TextUtils.isEmpty(line.endTime)) {
                // Lines with a time range play a segment of the line audio, e.g. 00:02.0 to
                // 00:05.5 → 3.5 s; lines without one carry content and a length of 0.
                chatMessage.duration = (parseTimeToMillis(line.endTime) - parseTimeToMillis(line.startTime)) / 1000f;
                chatMessage.startTime = line.startTime;
                chatMessage.endTime = line.endTime;
                chatMessage.audioUrl = line.audioUrl;
            } else {
                chatMessage.audioPath2 = line.audioPath2;
                chatMessage.duration = 0f;
            }
        }
        return chatMessage;
    }

    public void requestPlayLine(int index) {
        playLineAt(index);
    }

    /**
     * Sent lines are stored as [line, duration], replacing any earlier entry for the same line,
     * and submitOnFinish makes advanceStep submit at the end. Before publishing, the local copy of
     * that line's earlier upload is deleted. On the last line the run moves on only when every
     * line of the current role has an entry.
     */
    public void onVoiceSendSucceed(int index) {
        if (chatAdapter.getMessage(index) == null) {
            AppUtils.showLongToast("\u51fa\u9519\u5566\uff1a\u6570\u636e\u4e3a\u7a7a onVoiceSendSucceed");
            return;
        }
        markVoiceSent(index);
        // 每条记录为 [句子索引, 时长]
        ArrayList<Number> record = new ArrayList<>();
        record.add(Integer.valueOf(index));
        record.add(Float.valueOf(chatAdapter.getMessage(index).duration));
        for (int i = 0; i < sentLines.size(); i++) {
            ArrayList<Number> old = sentLines.get(i);
            if (old.get(0).intValue() == index) {
                sentLines.remove(old);
                break;
            }
        }
        sentLines.add(record);
        submitOnFinish = true;
        if (currentLesson != null && !isSoloMode()) {
            File file = new File(AudioPlayer.resolvePath(
                    AppUtils.buildLineFileName(currentLesson.count, currentLesson.duration, index)));
            if (file.exists()) {
                file.delete();
            }
        }
        if (index == talkData.lines.size() - 1) {
            if (!hasAllRoleIds(sentLines, talkData.roles.get(roleIndex))) {
                AppUtils.showLongToast("\u672a\u5b8c\u6210\u5f53\u524d\u89d2\u8272\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u6709\u8bed\u97f3\u4e0a\u4f20\u5931\u8d25");
                return;
            }
            advanceStep();
        }
    }
    public static final String ALL_ROLES_DONE_HINT = "\u5df2\u5b8c\u6210\u5168\u90e8\u89d2\u8272\uff0c\u53d1\u5e03\u626e\u6f14\u5c31\u80fd\u6536\u83b7\u540c\u5b66\u4eec\u7684\u70b9\u8d5e\u4e86\u3002";
    int finishedPlayCount;
    boolean currentLineRecorded = false;
    boolean playFinished = false;
    int submitRequestCode = 1000;
    // the same list as likeRecords and sentLines
    private ArrayList<ArrayList<Number>> voiceScores = likeRecords;
    private boolean submitOnFinish = false;

    /**
     * Same load as LikeListTask: liker names with one retry on error code 2, then the list or the
     * retry dialog.
     */
    public class FetchRolesTask extends LoadingTask {
        private ArrayList<String> roleNames = new ArrayList<>();

        public FetchRolesTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = SyncManagerHolder.getInstance().loadLikeNames(roleNames);
            // retries once when the first call fails with error code 2
            return !success && ErrorState.getErrorCode() == 2 ? SyncManagerHolder.getInstance().loadLikeNames(roleNames) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                showLikeList(roleNames);
            } else {
                onLikeListFailed();
            }
        }
    }

    /**
     * Uploads filePath to uploadUrl with up to 3 tries; success goes through onVoiceSendSucceed,
     * failure marks the bubble.
     */
    public class UploadVoiceTask extends AsyncTask<String, String, Boolean> {
        public String videoKey;
        public String filePath;
        public String uploadUrl;
        public int index;
        private int retriesLeft = 3;

        @Override
        protected Boolean doInBackground(String... params) {
            while (retriesLeft > 0) {
                if (Downloader.uploadFile(uploadUrl, filePath)) {
                    return Boolean.TRUE;
                }
                retriesLeft--;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onVoiceSendSucceed(index);
            } else {
                markVoiceFailed(index);
            }
        }
    }

    /**
     * Source order: the user's own take (cachePath), then a local copy of audioUrl, then streaming
     * when the network is up. Each source plays as a segment when both times are set, or whole
     * with id 3 otherwise. A message with neither path plays nothing.
     */
    public void playMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        AudioPlayer.getInstance().stop();
        hideProgress();
        String startTime = message.startTime;
        String endTime = message.endTime;
        if (!TextUtils.isEmpty(message.cachePath)) {
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                AudioPlayer.getInstance().playSegment(message.cachePath, parseTimeToMillis(message.startTime), parseTimeToMillis(message.endTime), 0);
            } else {
                AudioPlayer.getInstance().playWithId(message.cachePath, 3);
            }
        } else if (!TextUtils.isEmpty(message.audioUrl)) {
            File localFile = new File(AudioPlayer.resolvePath(message.audioUrl));
            if (localFile.exists()) {
                if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    AudioPlayer.getInstance().playSegment(localFile.getAbsolutePath(), parseTimeToMillis(message.startTime), parseTimeToMillis(message.endTime), 0);
                } else {
                    AudioPlayer.getInstance().playWithId(localFile.getAbsolutePath(), 3);
                }
            } else if (CiDaoApplication.getAppContext() != null && FileHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                String remoteUrl = message.audioUrl;
                if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    AudioPlayer.getInstance().playRemoteSegment(remoteUrl, parseTimeToMillis(message.startTime), parseTimeToMillis(message.endTime), 0);
                } else {
                    AudioPlayer.getInstance().playRemoteWithId(remoteUrl, 3);
                }
            } else {
                AppUtils.showLongToast("\u68c0\u6d4b\u5230\u5f53\u524d\u65e0\u7f51\u7edc\u8fde\u63a5");
            }
        }
    }

    /**
     * Negative totals from the sync manager show as 0.
     */
    public int getLikeCount() {
        return Math.max(0, SyncManagerHolder.getInstance().getTotalLikeCount());
    }

    public int getRemainingChances() {
        return SyncManagerHolder.getInstance().getReputation();
    }

    public int getPlayedCount() {
        return Math.max(0, SyncManagerHolder.getInstance().getLikeCount());
    }

    /**
     * Starts a take into audioPath; an empty path does nothing. The timer and volume polling start
     * only after the recorder started, and a failed start leaves recorder null with a toast.
     */
    public void initRecorder(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        try {
            File outputFile = new File(audioPath);
            recorder = new Mp3Recorder(outputFile);
            recorder.startRecording();
            setRecording(true);
            startTimer();
            scheduleAutoAdvance();
        } catch (IOException ie) {
            ie.printStackTrace();
            recorder = null;
            AppUtils.showLongToast("录音启动失败");
        }
    }

    /**
     * Moves the run one step. Since currentLineIndex's negative markers run -4 → -3 → -2 → -1 → 0,
     * a plain increment handles everything except leaving the last line. Example with 5 lines and
     * no classmate voices: 4 → -2 (role select), then -1, then 0.
     */
    public void advanceStep() {
        // Dropping pending auto-advances first means a delayed advance from the line before cannot
        // fire after this step.
        handler.removeCallbacksAndMessages(null);
        int index = this.currentLineIndex;
        // An unplayed current line blocks the step; this is the user's own line before a take is
        // accepted. Negative markers never block.
        if (index >= 0 && index < talkData.lines.size() && !talkData.lines.get(this.currentLineIndex).played) {
            return;
        }
        int previousIndex = this.currentLineIndex;
        // Off the last line, role progress is recomputed and classmate voices matched. Any match
        // goes to evaluation (-4); otherwise the run goes to role select (-2), first submitting
        // the run when voices were sent and access is allowed.
        if (previousIndex == talkData.lines.size() - 1) {
            updateRoleProgress();
            mapRolesToLines();
            if (hasRecordedRoles()) {
                this.currentLineIndex = -4;
            } else {
                this.currentLineIndex = -2;
                if (isAccessAllowed() && submitOnFinish) {
                    submitRequestCode = 1000;
                    ArrayList<RankedItem> list = new ArrayList<>();
                    SubmitRoleTask task = new SubmitRoleTask("\u901a\u4fe1\u4e2d");
                    task.stage = SyncManagerHolder.getInstance().nextVoiceId();
                    task.voiceItems = voiceScores;
                    task.roleMembers = list;
                    task.sessionKey = currentVideoKey;
                    task.isFinal = false;
                    task.execute();
                }
            }
        } else {
            this.currentLineIndex++;
        }
        stopPlayback();
        int step = this.currentLineIndex;
        if (step == -4) {
            uiState = UI_STATE.BEFORE_EVALUATE_STATE;
        } else if (step == -3) {
            uiState = UI_STATE.EVALUATE_STATE;
        } else if (step == -2) {
            // Each return to role select adds one finished run in UserPrefs, counted per event id
            // for room type 2.
            uiState = UI_STATE.SELECT_ROLE_STATE;
            if (roomType == 2) {
                UserPrefs.addMatchGroupOffsetAt(currentVideoKey, eventIdValue, 1);
            } else {
                UserPrefs.addMatchGroupOffset(currentVideoKey, 1);
            }
            finishedPlayCount++;
            playFinished = true;
        } else if (step == -1) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            showRoleSelectShowcase();
        } else {
            String roleName = talkData.roles.get(roleIndex).name;
            DialogLine line = talkData.lines.get(this.currentLineIndex);
            // Only lines of the chosen role record; every other line plays.
            boolean isMyLine = roleName.equals(line.role);
            String empty = "";
            if (isMyLine) {
                uiState = UI_STATE.VOICE_RECORD_STATE;
                ChatMessage message = new ChatMessage();
                message.userId = SyncManagerHolder.getInstance().getUserId();
                message.nickname = SyncManagerHolder.getInstance().getUserName();
                message.lineIndex = line.lineIndex;
                message.role = line.role;
                message.roleAvatar = line.avatarUrl;
                message.roleDisplayName = line.role;
                String text;
                if (TextUtils.isEmpty(line.editedText)) {
                    text = line.text;
                } else {
                    text = line.editedText;
                }
                message.text = text;
                // The translation is shown only when it differs from the text: text "Hi" with
                // translation "Hi" gives an empty translation.
                message.translation = TextUtils.isEmpty(text) || !message.text.equals(line.translation) ? line.translation : empty;
                message.note = line.text;
                // A positive value for this line in voiceScores means it was already sent, so the
                // bubble points at the uploaded voice and the line counts as played.
                if (getScoreForKey(voiceScores, message.lineIndex) > 0.0F && currentLesson != null) {
                    message.duration = getScoreForKey(voiceScores, message.lineIndex);
                    if (isNewVoicePath()) {
                        RankedItem lesson = currentLesson;
                        message.audioUrl = AppUtils.buildGroupVoiceMp3UrlV2(lesson.count, lesson.duration, message.lineIndex);
                    } else {
                        RankedItem lesson = currentLesson;
                        message.audioUrl = AppUtils.buildVoiceUrl(lesson.count, lesson.duration, message.lineIndex);
                    }
                    line.played = true;
                    currentLineRecorded = true;
                } else {
                    // Otherwise the bubble is play-only with the standard segment, and played
                    // stays false until submitRecordedLine accepts a take.
                    message.isPlayOnly = true;
                    if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                        message.duration = (parseTimeToMillis(line.endTime) - parseTimeToMillis(line.startTime)) / 1000.0F;
                        message.startTime = line.startTime;
                        message.endTime = line.endTime;
                        message.audioUrl = line.audioUrl;
                    }
                    currentLineRecorded = false;
                    line.played = false;
                }
                appendMessage(message);
            } else {
                uiState = UI_STATE.VOICE_PLAY_STATE;
                ChatMessage message = buildLineInfo(this.currentLineIndex);
                String text;
                if (TextUtils.isEmpty(line.editedText)) {
                    text = line.text;
                } else {
                    text = line.editedText;
                }
                message.text = text;
                message.translation = TextUtils.isEmpty(text) || !message.text.equals(line.translation) ? line.translation : empty;
                message.note = line.text;
                appendMessage(message);
                line.played = true;
            }
            // The last line shows a check mark on next, other lines a next arrow.
            if (this.currentLineIndex == talkData.lines.size() - 1) {
                nextButton.setImageResource(R.drawable.ic_voice_check_mark);
                nextButton.setImageSize(24.0F);
            } else {
                nextButton.setImageResource(R.drawable.ic_voice_play_next_green);
                nextButton.setImageSize(18.0F);
            }
        }
        int nextIndex;
        if (previousIndex >= 0 && previousIndex < talkData.lines.size() && (nextIndex = this.currentLineIndex) >= 0 && nextIndex < talkData.lines.size()) {
            DialogLine previousLine = talkData.lines.get(previousIndex);
            DialogLine nextLine = talkData.lines.get(this.currentLineIndex);
            if (!previousLine.backgroundUrl.toString().equals(nextLine.backgroundUrl.toString())) {
                showItem(nextLine.lineIndex);
            }
        } else if (this.currentLineIndex == 0) {
            showItem(0);
        }
        // Panels are updated before advancePlayback, which may start audio or schedule the next
        // advance.
        updateRoleUi();
        advancePlayback();
    }

    public void requestRecordPermission() {
        PermissionUtils.requestRecordPermission(this);
    }

    public void onRecordPress() {
        positionHintView();
        if (hasRecordPermission()) {
            isReady = false;
            busy = false;
            messageHandler.removeMessages(0);
            // Recording begins only after the system long-press timeout; a quicker release cancels
            // message 0 and records nothing.
            messageHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
        } else {
            requestRecordPermission();
        }
    }

    public void onRecordRelease() {
        // busy is true after the 300-second cap already stopped recording, so that release is
        // ignored.
        if (hasRecordPermission() && !busy) {
            messageHandler.removeMessages(0);
            if (!isReady) {
                AppUtils.showToastWithDuration("\u6309\u4f4f\u5f00\u59cb\u5f55\u97f3", 0);
            } else {
                stopRecording();
            }
        }
    }

    /**
     * Stops playback and any running recorder, puts back the normal record icon and hides the
     * progress wheel.
     */
    public void stopPlayback() {
        AudioPlayer.getInstance().stop();
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }
        resetRecordButton();
        hideProgress();
    }

    public void scrollToLast() {
        RecyclerView view = chatRecycler;
        if (view != null) {
            MatchChatListAdapter adapter = chatAdapter;
            if (adapter != null) {
                view.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Only a recording that passes checkRecordValid is used. If the chat list already holds a
     * message at currentLineIndex, such as the play-only message added by advanceStep, it is turned
     * into the recorded one. Otherwise a new message is appended.
     */
    public void submitRecordedLine() {
        DialogLine line = talkData.lines.get(this.currentLineIndex);
        if (checkRecordValid(line.role, line.lineIndex)) {
            // Setting played lets the next advanceStep pass this line.
            line.played = true;
            String recordPath = buildCachePath(line.role, line.lineIndex);
            float duration = getAudioDuration(recordPath);
            ChatMessage newMessage = new ChatMessage();
            int size = chatMessages.size();
            int index = this.currentLineIndex;
            String empty = "";
            // When the chat holds a bubble for this line, such as the play-only one, it becomes
            // the recorded one; otherwise a new bubble is appended.
            if (size > index) {
                ChatMessage existing = chatMessages.get(index);
                existing.duration = duration;
                existing.cachePath = recordPath;
                existing.sendState = 1;
                existing.startTime = "";
                existing.endTime = "";
                String text;
                if (TextUtils.isEmpty(line.editedText)) {
                    text = line.text;
                } else {
                    text = line.editedText;
                }
                existing.text = text;
                existing.translation = TextUtils.isEmpty(text) || !existing.text.equals(line.translation) ? line.translation : empty;
                existing.note = line.text;
                existing.isPlayOnly = false;
                chatAdapter.notifyItemChanged(this.currentLineIndex);
            } else {
                newMessage.userId = SyncManagerHolder.getInstance().getUserId();
                newMessage.nickname = SyncManagerHolder.getInstance().getUserName();
                newMessage.avatarUrl = SyncManagerHolder.getInstance().getAvatarUrl();
                newMessage.userLevel = SyncManagerHolder.getInstance().getUserLevel();
                newMessage.userTitle = SyncManagerHolder.getInstance().getUserTitle();
                newMessage.lineIndex = line.lineIndex;
                newMessage.role = line.role;
                newMessage.roleAvatar = line.avatarUrl;
                newMessage.roleDisplayName = line.role;
                newMessage.duration = duration;
                newMessage.cachePath = recordPath;
                String text;
                if (TextUtils.isEmpty(line.editedText)) {
                    text = line.text;
                } else {
                    text = line.editedText;
                }
                newMessage.text = text;
                newMessage.translation = TextUtils.isEmpty(text) || !newMessage.text.equals(line.translation) ? line.translation : empty;
                newMessage.note = line.text;
                appendMessage(newMessage);
            }
            if (isAccessAllowed()) {
                // No upload starts when the line index has no entry in contentTexts. When
                // uploads are disabled, the line is reported as uploaded at once.
                if (line.lineIndex < contentTexts.size()) {
                    String uploadUrl = contentTexts.get(line.lineIndex);
                    uploadVoice(this.currentLineIndex, recordPath, uploadUrl);
                }
            } else {
                onVoiceSendSucceed(this.currentLineIndex);
            }
        }
    }

    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordPermission(this);
    }

    /**
     * An empty upload URL marks the bubble failed at once with a toast.
     */
    public void uploadVoice(int index, String filePath, String uploadUrl) {
        if (TextUtils.isEmpty(uploadUrl)) {
            AppUtils.showLongToast("Error, no put voice url");
            markVoiceFailed(index);
            return;
        }
        UploadVoiceTask task = new UploadVoiceTask();
        task.videoKey = currentVideoKey;
        task.uploadUrl = uploadUrl;
        task.filePath = filePath;
        task.index = index;
        task.execute();
    }

    /**
     * Shows a role's icon: a drawable by name, else the avatar image at audioUrl, downloaded first
     * when missing.
     */
    public void loadRoleIcon(ImageView imageView, TalkRoomMember member) {
        if (!TextUtils.isEmpty(member.iconName)) {
            int drawableId = AppUtils.getDrawableId(member.iconName);
            if (drawableId != 0) {
                imageView.setImageResource(drawableId);
            }
        } else if (!TextUtils.isEmpty(member.audioUrl)) {
            String localPath = AudioPlayer.resolvePath(member.audioUrl);
            File file = new File(localPath);
            if (!file.exists()) {
                new AvatarLoadTask(member.audioUrl, localPath, new Runnable() {
                    @Override
                    public void run() {
                        File downloaded = new File(localPath);
                        if (downloaded.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(downloaded.getAbsolutePath());
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }).execute();
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }
    }

    /**
     * sendState 0 is the settled state; the row's spinner is hidden when the row is on screen.
     */
    public void markVoiceSent(int index) {
        MatchChatListAdapter adapter = chatAdapter;
        if (adapter != null && adapter.getMessage(index) != null) {
            chatAdapter.getMessage(index).sendState = 0;
            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(index);
            if (holder != null) {
                holder.hideProgress();
            }
        }
    }

    public void markVoiceFailed(int index) {
        // The message at index must exist. It is set to state 0 too, and the error mark is shown
        // on the row when laid out.
        chatAdapter.getMessage(index).sendState = 0;
        MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(index);
        if (holder != null) {
            holder.showSendError();
        }
    }

    public void hideProgress() {
        View wheel = progressWheel;
        if (wheel != null && wheel.getVisibility() == View.VISIBLE) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    public void setRecording(boolean recording) {
        this.isRecording = recording;
    }

    /**
     * Adds the bubble and scrolls smoothly to the new last row.
     */
    public void appendMessage(ChatMessage message) {
        chatAdapter.addMessage(message);
        chatRecycler.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
    }

    @Override
    public void onBackPressed() {
        // Mid-run with at least one role complete, back offers to abort the run; otherwise it
        // offers to leave the room.
        if (uiState != UI_STATE.SELECT_ROLE_STATE && hasMatchingScore()) {
            showAbortDialog("\u662f\u5426\u4e2d\u6b62\u626e\u6f14");
        } else {
            showExitDialog("\u9000\u51fa\u8bed\u97f3\u5ba4");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.banTextView:
                showBannedDialog();
                break;
            case R.id.roleAvatorImage:
            case R.id.startRolePlayView:
                rebuildRoleMapping();
                dismissShowcase();
                resetRoleList();
                // falls through to advance the step
            case R.id.evaluateView:
                advanceStep();
                break;
            case R.id.likeNumberGroup:
                loadLikesOrFinish();
                break;
            case R.id.nextActionButton3:
                // With the result view open, next only closes it.
                if (resultShown) {
                    closeResult();
                    break;
                }
                // After a take is recorded this button sends it (see showRecordedButtons).
                if (hasSubmitted) {
                    onItemFinished();
                    break;
                }
                if (currentLineIndex == talkData.lines.size() - 1 && !hasAllRoleIds(voiceScores, talkData.roles.get(roleIndex))) {
                    AppUtils.showLongToast("\u672a\u5b8c\u6210\u5f53\u524d\u89d2\u8272\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u6709\u8bed\u97f3\u4e0a\u4f20\u5931\u8d25");
                    return;
                }
                advanceStep();
                break;
            case R.id.nextRoleView:
                if (areAllRolesComplete(answeredNumbers)) {
                    return;
                }
                if (playFinished) {
                    loadRoomData();
                }
                resetRoleList();
                advanceStep();
                break;
            case R.id.playRecordVoice_ActionButton:
                togglePlayback();
                break;
            case R.id.postVoiceView:
                // Publishing needs every role complete; it sends a final submission with no chosen
                // classmates.
                if (areAllRolesComplete(answeredNumbers)) {
                    submitRequestCode = 998;
                    ArrayList<RankedItem> list = new ArrayList<>();
                    SubmitRoleTask task = new SubmitRoleTask("\u901a\u4fe1\u4e2d");
                    task.stage = SyncManagerHolder.getInstance().nextVoiceId();
                    task.voiceItems = voiceScores;
                    task.roleMembers = list;
                    task.sessionKey = currentVideoKey;
                    task.isFinal = true;
                    task.execute();
                    break;
                }
                AppUtils.showLongToast("\u8bf7\u5148\u5b8c\u6210\u5168\u90e8\u89d2\u8272");
                break;
            case R.id.skipEvaluateView:
                sendTalkRequest();
                break;
            case R.id.teacherClassView:
                openVideoPlaylist();
                break;
            default:
                break;
        }
    }
    public static final String ALL_ROLES_DONE_MESSAGE = "已完成全部角色，发布扮演就能收获同学们的点赞了。";
    int groupTagIndex;

    private ViewGroup selectedRole2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Leaves at once when there is nothing to learn, no room key or no room type. Otherwise it
        // registers for events and sets interactivity, binds views for the room type and loads its
        // data: the raw resource plus fetch for types other than 2, or the data file for type 2.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_room_dialog);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        boolean nothingToLearn = NoteBookManager.isNothingToLearn();
        if (nothingToLearn) {
            finish();
            return;
        }
        currentVideoKey = getIntent().getStringExtra(
                "com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG");
        if (TextUtils.isEmpty(currentVideoKey)) {
            AppUtils.showLongToast("语音室初始化错误");
            finish();
            return;
        }
        currentVideoKey = String.format("%s%s", "", currentVideoKey);
        groupTagIndex = UserPrefs.getTagIndex(currentVideoKey);
        roomType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", NONE);
        if (ActivityTalkRoomDialog.NONE == roomType) {
            finish();
            return;
        }
        CiDaoApplication.setCurrentActivity(this);
        EventBus.getDefault().register(this);
        applyVideoKey(currentVideoKey);
        bindViews();
        // The intent values are read before loadRemoteTalkData because it uses lessonIndex2 and
        // dataPath.
        if (roomType != INDEX_TWO) {
            dataPath = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ");
            lessonIndex2 = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", 0);
            currentRoleName = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");
            currentLineText = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME");
            recordAverageLength = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", 0);
            selectedRoleId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
            lastPlayedLine = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", -1);
            currentIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", -1);
            lessonIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
            activeIndex = currentIndex;
            recordedLineIndex = lessonIndex;
            loadRemoteTalkData();
            showItem(0);
            loadRoomData();
        }
        else {
            talkDataUrl = getIntent().getStringExtra(
                    "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL");
            if (TextUtils.isEmpty(talkDataUrl)) {
                finish();
            }
            else {
                restartRoom();
            }
        }
        if (!this.hasRecordPermission()) {
            this.requestRecordPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any take and playback before unregistering from events.
        haltRecording();

        AudioPlayer.getInstance().stop();
        hideProgress();

        lastLikeTime = 0L;
        recorder = null;
        isRecording = false;

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // 完成语音后自己的动画效果
    @SuppressWarnings("unused")
    public void onEvent(UiStateHolders.RoleCompletedEvent itemNormalEvent) {
        // Flips the completed role's ring once its row is laid out. When every role is done, the
        // next-role panel then fades out and the publish panel fades in.
        final int index = itemNormalEvent.id;

        RoleAdapter.RoleViewHolder holder =
                (RoleAdapter.RoleViewHolder) completeRolesList.findViewHolderForLayoutPosition(index);
        if (holder == null) {
            return;
        }

        Animation animation = new FlipAnimation(holder.circleView,  360);
        animation.setInterpolator(new EaseExponentialInOutInterpolator());
        animation.setDuration(1500);

        holder.circleView.setAnimationEndCallback(new Runnable() {
            @Override
            public void run() {
                holder.nameText.setTextColor(getResources().getColor(R.color.talk_room_green_color));
                holder.avatarImage.setBackgroundColor(0);

                if(roleIndex > 2 && roleIndex < completedRoleSlots.size()){
                    completeRolesList.smoothScrollToPosition(roleIndex);
                }
                if (areAllRolesComplete(answeredNumbers)) {

                    final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(250);
                    animation.setFillAfter(false);

                    final AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
                    animation2.setDuration(500);
                    animation2.setFillAfter(true);

                    animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            completeLayout.setVisibility(View.GONE);
                            evaluateLayout.setVisibility(View.VISIBLE);
                            evaluateLayout.startAnimation(animation2);

                        }
                    });
                    completeLayout.startAnimation(animation);
                }
            }
        });

        if (roomType == INDEX_TWO) {
            holder.circleView.setStokeWidth(getResources().getDimensionPixelOffset(
                    R.dimen.talk_room_complete_role_stroke_width_thick));
        }
        else {
            holder.circleView.setStokeWidth(getResources().getDimensionPixelOffset(
                    R.dimen.talk_room_complete_role_stroke_width_thin));
        }
        holder.circleView.setVisibility(View.VISIBLE);
        // 启动动画
        holder.circleView.startAnimation(animation);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final UiStateHolders.RecordStartEvent itemTouchEvent) {
        // A take has started, so the slide-to-cancel hint appears.
        showSlideToCancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a classmate in the grid submits that choice. With access it is a non-final role
        // submission with the current list; without it, a plain member submission.
        if (position < lessonItems.size()) {
            ArrayList<RankedItem> roleItems = new ArrayList<>();
            roleItems.add(lessonItems.get(position));
            if (isAccessAllowed()) {
                this.delayMs = 999;
                SubmitRoleTask task = new SubmitRoleTask("通信中");
                task.stage = SyncManagerHolder.getInstance().nextVoiceId();
                task.voiceItems = likeRecords;
                task.roleMembers = roleItems;
                task.sessionKey = currentVideoKey;
                task.isFinal = false;
                task.execute();
            }
            else {
                SubmitTask task = new SubmitTask("通信中");
                task.members = roleItems;
                task.roomKey = currentVideoKey;
                task.execute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up button behaves like back, with the same dialogs.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing ends any take, stops audio, clears bubble state and drops a pending record
        // start, so a release after resume cannot leave a stray take.
        haltRecording();

        hideProgress();
        AudioPlayer.getInstance().stop();

        if (chatAdapter != null) {
            clearChat();
            refreshAdapter();
        }
        if (messageHandler != null) {
            messageHandler.removeMessages(0);
            messageHandler.removeMessages(1);
        }

        StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            // Request code 1 is the record permission; a denial only shows how to grant it in
            // settings.
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers itself as current again, so progress dialogs of LoadingTask show.
        CiDaoApplication.setCurrentActivity(this);
        StatTrackerHolder.getInstance().onActivityResumed(this);
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Costs 10 coins, checked against the current points. The reported classmate is removed and
     * the role reassigned to another classmate who voiced all its lines, or to 0. The report is
     * sent only when the bubble's audio file exists, and every bubble of that role is then
     * rebuilt.
     */
    public boolean submitReport(final RankedItem item, int lessonNo, int index) {
        if (item == null) {
            return false;
        }
        // check gold
        int nGold = SyncManagerHolder.getInstance().getCurrentPoint();
        int needGold = 10;
        if (needGold > nGold) {
            AppUtils.showLongToast("您的金币不足");
            return false;
        }
        // delete the reported item
        allItems.remove(item);
        String roleName = idNameMap.get(item.count);
        if (roleIdByName.containsKey(roleName)) {
            roleIdByName.remove(roleName);
        }
        if (idNameMap.containsKey(item.count)) {
            idNameMap.remove(item.count);
        }

        // check whether redistribute
        TalkRoomMember member = null;
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomMember one = talkData.roles.get(i);
            if (one.name.equals(roleName)) {
                member = one;
                break;
            }
        }
        for (int i = 0; i < allItems.size(); i++) {
            RankedItem candidate = allItems.get(i);
            if (!roleIdByName.containsValue(candidate.count)) {
                if (hasUserRecordedRole(allItems.get(i), member)) {
                    roleIdByName.put(roleName, candidate.count);
                    idNameMap.put(candidate.count, roleName);
                    break;
                }
            }
        }
        if (!roleIdByName.containsKey(roleName)) {
            roleIdByName.put(roleName, 0);
        }

        File file = new File(AudioPlayer.resolvePath(chatMessages.get(lessonNo).audioPath));
        if (file.exists()) {
            ReportTask task = new ReportTask();
            task.content = currentVideoKey;
            task.lesson = item;
            task.index = index;
            task.lessonNo = lessonNo;
            task.execute();
        }
        else {
            AppUtils.showToastWithDuration("我们收到了您的举报", Toast.LENGTH_SHORT);
        }


        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage chatItem = chatMessages.get(i);
            if (chatMessages.get(i).roleName.equals(roleName)) {
                ChatMessage newItem = buildLineInfo(i);
                chatItem.userId = newItem.userId;
                chatItem.text = newItem.text;
                chatItem.lineNumber = newItem.lineNumber;
                chatItem.audioPath = newItem.audioPath;
                chatItem.translation = newItem.translation;
                chatItem.evalResult = newItem.evalResult;
            }
        }
        chatAdapter.notifyDataSetChanged();
        return true;
    }


    /**
     * Rejects the user's own entries and the standard recording, then passes index as the chat
     * position and 0 as the report index.
     */
    public void reportItem(final RankedItem item, int index) {
        if (item == null) {
            return;
        }
        if (isOwnItem(item.count)) {
            AppUtils.showLongToast("不能举报属于自己的内容");
            return;
        }
        if (TextUtils.isEmpty(item.title) || item.count == 0) {
            AppUtils.showLongToast("不能举报标准音");
            return;
        }
        submitReport(item, index, 0);
    }

    public void insertMessage(int index, ChatMessage chatMessage) {
        chatAdapter.insertMessage(chatMessage, index);
    }

    public void togglePlayback() {
        // currentLineIndex must point at a valid line before this is called. Playback tagged 4
        // toggles: a second call stops it and hides progress.
        DialogLine speaker = talkData.lines.get(currentLineIndex);
        if (speaker != null) {
            String path = buildCachePath(speaker.role, speaker.lineIndex);
            if (TextUtils.isEmpty(path)) {
                AppUtils.showLongToast("录音文件不存在");
                return;
            }
            if (AudioPlayer.getInstance().isPlayingId(4)) {
                AudioPlayer.getInstance().stop();
                hideProgress();
            }
            else {
                if (AudioPlayer.getInstance().isPlayingId(0)
                        || AudioPlayer.getInstance().isPlayingId(3)) {
                    clearChat();
                    refreshAdapter();
                }
                AudioPlayer.getInstance().playWithId(path, 4);
            }
        }
    }

    public void showRewardError() {
        new MaterialDialog.Builder(this).cancelable(false).title("奖励获取")
                .content("奖励获取失败，请重试。").positiveText("重试").negativeText("放弃")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        fetchReward();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The second and third arguments are start and end milliseconds passed to playOrDownload.
     * While standard audio (id 0) plays, this call only stops it.
     */
    public void playOrStopRecord(String path, int index, int recordIndex) {
        if (AudioPlayer.getInstance().isPlayingId(0)) {
            AudioPlayer.getInstance().stop();
        }
        else {
            playOrDownload(path, index, recordIndex);
        }
    }

    /**
     * Shows how many likes this room brought, or a nudge when none.
     */
    public void completeLikeFlow() {
        int count = getPlayedCount();
        String title = "获赞信息";
        String text = "";
        if (count <= 0) {
            text = "您还没有收到一个赞哦。是不是读得时候不够认真呢？";
        }
        else {
            text = (String.format("您在当前语音室收到了%d个赞。", count));
        }
        FileHelper.showMessageDialog(title, text, false, this);
    }

    /**
     * State 1 shows the row's sending spinner while an upload runs.
     */
    public void setItemRecording(int recordIndex) {
        if (chatAdapter != null && chatAdapter.getMessage(recordIndex) != null) {
            chatAdapter.getMessage(recordIndex).sendState = 1;
            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(recordIndex);
            if (holder != null) {
                holder.showSending();
            }
        }

    }

    /**
     * Sends the current take: stops review playback or clears other playing bubbles, then accepts
     * the take. Before the last line it advances here; on the last line onVoiceSendSucceed
     * advances after the upload.
     */
    public void onItemFinished() {
        if (AudioPlayer.getInstance().isPlayingId(4)) {
            AudioPlayer.getInstance().stop();
            hideProgress();
        }
        else {
            if (AudioPlayer.getInstance().isPlayingId(3)
                    || AudioPlayer.getInstance().isPlayingId(0)) {
                this.clearChat();
                this.refreshAdapter();
            }
        }
        this.hasSubmitted = false;
        submitRecordedLine();
        if (currentLineIndex < talkData.lines.size() -1) {
            advanceStep();
        }
    }

    public boolean checkRecordPermission() {
        if (FileHelper.checkPermission(this)){
            return true;
        }
        return false;
    }

    /**
     * State 2 hides the row's spinner; what the adapter draws for 2 is decided there.
     */
    public void playLineAt(int index) {
        if (chatAdapter != null && chatAdapter.getMessage(index) != null) {
            chatAdapter.getMessage(index).sendState = 2;
            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(index);
            if (holder != null) {
                holder.hideProgress();
            }
        }
    }

    public boolean isOwnItem(int itemId) {
        int userId = SyncManagerHolder.getInstance().getUserId();
        return itemId == userId;
    }

    private ViewGroup completeView;
    boolean isFirstEnter = true;
    boolean isFirstRecord = true;
    boolean isPlaying = false;
    boolean isEvaluated = false;
    int condition = 1000;

    /**
     * Item 0 reports the classmate whose entry shares this bubble's rank, or explains why the
     * bubble can't be reported. Item 1 toggles the line's standard segment and does nothing for
     * lines without a start time.
     */
    public void showChatItemMenu(final ChatMessage listItem, final int index) {
        String[] items = { "\u4e3e\u62a5", "\u64ad\u653e\u6807\u51c6\u97f3" };
        new MaterialDialog.Builder(ActivityTalkRoomDialog.this)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == 0) {
                            for (int i = 0; i < allItems.size(); i++) {
                                RankedItem rankedItem = allItems.get(i);
                                if (rankedItem.rank == listItem.rank) {
                                    showReportConfirm(allItems.get(i), listItem.lineIndex);
                                    return;
                                }
                            }
                            if (isOwnItem(listItem.userId)) {
                                AppUtils.showLongToast("\u4e0d\u80fd\u4e3e\u62a5\u81ea\u5df1");
                                return;
                            } else {
                                AppUtils.showLongToast("\u4e0d\u80fd\u4e3e\u62a5\u6807\u51c6\u97f3");
                                return;
                            }
                        }
                        if (which == 1) {
                            DialogLine dialogLine = talkData.lines.get(listItem.lineIndex);
                            if (dialogLine.startTime.equals("")) {
                                return;
                            }
                            if ((chatAdapter.getPlayingPosition() != index) || !AudioPlayer.getInstance().isPlayingId(0)) {
                                if (chatAdapter.getMessage(index) != null) {
                                    AudioPlayer.getInstance().stop();
                                    chatAdapter.setTranslationPosition(index);
                                    if (!TextUtils.isEmpty(dialogLine.startTime) && !TextUtils.isEmpty(dialogLine.endTime)) {
                                        chatAdapter.setPlayingPosition(index);
                                        playOrStopRecord(dialogLine.audioUrl, parseTimeToMillis(dialogLine.startTime), parseTimeToMillis(dialogLine.endTime));
                                    }
                                    if ((index == chatAdapter.getItemCount() - 1) && (chatRecycler != null) && (chatAdapter != null)) {
                                        chatRecycler.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                                        return;
                                    }
                                    return;
                                }
                            } else {
                                stopAudio();
                                clearChat();
                                refreshAdapter();
                                return;
                            }
                        }
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * Valid when the stored group name equals eventId and was used under 30 minutes ago: 29
     * minutes passes, 31 does not.
     */
    public boolean isSessionValid(String eventId) {
        String previous = UserPrefs.getQuestTalkGroupName();
        if (TextUtils.isEmpty(previous)) {
            return false;
        }
        if (!eventId.equals(previous)) {
            return false;
        }
        long lastUse = UserPrefs.getQuestTalkGroupTime();
        // valid for 30 minutes
        return (System.currentTimeMillis() - lastUse) < ROOM_TIMEOUT_MS;
    }

    public void showActionButton() {
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Which branch runs depends on the hint text equalling this exact literal. If the hint wording
     * changes elsewhere, every recording ends up in deleteRecordedFile. currentLineIndex must already
     * point at a real line; its initial -2 does not.
     */
    public void onEventMainThread(UiStateHolders.RecordStopEvent recordFinishEvent) {
        // Slide-up text still showing means the finger ended on the button, so the take is kept.
        if (cancelHintText.getText().equals("\u4e0a\u6ed1\u53d6\u6d88")) {
            renameToCachePath();
            DialogLine currentLevel = this.talkData.lines.get(currentLineIndex);
            boolean validRecord = checkRecordValid(currentLevel.role, currentLevel.lineIndex);
            if (validRecord) {
                // A valid take gets send and review buttons, arms hasSubmitted for the next
                // button, and plays once for review.
                showRecordedButtons();
                showActionButton();
                hasSubmitted = true;
                togglePlayback();
            }
        } else {
            deleteRecordedFile();
        }
        hideHintLayout();
    }

    /**
     * For each laid-out role row a check mark fades in, 500 ms apart; 250 ms after the last, the
     * publish panel fades out and the video panel or all-done view fades in. With three rows the
     * marks start at 0, 500 and 1000 ms, and the fade at 1750 ms.
     */
    public void onEvent(UiStateHolders.RecordSavedEvent recordSavedEvent) {
        evaluateLayout.setClickable(false);
        int duration = 0;
        for (int j = 0; j < completedRoleSlots.size(); j++) {
            RoleAdapter.RoleViewHolder holder = (RoleAdapter.RoleViewHolder) completeRolesList.findViewHolderForLayoutPosition(j);
            if (holder != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
                        anim.setDuration(500);
                        anim.setFillAfter(true);
                        holder.checkMark.setVisibility(View.VISIBLE);
                        holder.checkMark.startAnimation(anim);
                    }
                }, duration);
                duration += 500;
            }
        }
        duration += 250;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
                anim.setDuration(250);
                anim.setFillAfter(false);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        evaluateLayout.setVisibility(View.GONE);
                        evaluateLayout.setClickable(true);
                        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
                        anim.setDuration(500);
                        anim.setFillAfter(true);
                        if ((talkData.videos == null) || (talkData.videos.size() <= 0)) {
                            allRoleCompleteView.setVisibility(View.VISIBLE);
                            allRoleCompleteView.startAnimation(anim);
                        } else {
                            finishLayout.setVisibility(View.VISIBLE);
                            finishLayout.startAnimation(anim);
                        }
                    }
                });
                evaluateLayout.startAnimation(anim);
            }
        }, duration);
    }

    /**
     * A failed take is discarded with a toast, and the hint closes.
     */
    public void onEventMainThread(UiStateHolders.RecordingFailedEvent failed) {
        AppUtils.showLongToast("\u5f55\u97f3\u51fa\u9519\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u8bed\u97f3\u5ba4\u91cd\u8bd5");
        deleteRecordedFile();

        hideHintLayout();
    }

    /**
     * Any talk group code among the pushed tags turns automatic playback back on.
     */
    public void onEvent(UiStateHolders.PushTagsEvent pushTagsEvent) {
        if (pushTagsEvent.names == null || pushTagsEvent.names.isEmpty()) {
            return;
        }

        Set<String> idList = pushTagsEvent.names;

        for (String id : idList) {
            if (AppUtils.isTalkGroupCode(id)) {
                setInteractive(true);
                return;
            }
        }
    }

    public void onEvent(UiStateHolders.PlaybackStartedEvent idVal) {
        // Id 4 is the user's take: second gives the total and third the elapsed time for the
        // wheel, and a total of 0 or less is ignored. Ids 0 and 3 refresh or reset the bubble
        // state.
        switch (idVal.first) {
            case -1: {
                hideProgress();
                break;
            } case 0: {
                hideProgress();
                refreshChatList();
                break;
            } case 3: {
                hideProgress();
                resetChatList();
                break;
            } case 4: {
                int loadVoiceStage = idVal.second;
                if (loadVoiceStage <= 0) {
                    return;
                }
                showRecordProgress(loadVoiceStage, idVal.third);
                break;
            }
            default:
                break;
        }

    }

    public void onEvent(UiStateHolders.PlaybackCompletedEvent standardVoiceEvent) {
        // The playing position is read before clearChat resets it, so onPlaybackFinished can still
        // tell whether the current line ended.
        int playingPosition = chatAdapter.getPlayingPosition();
        switch (standardVoiceEvent.id) {
            case 0:
            case 3: {
                clearChat();
                refreshAdapter();
                onPlaybackFinished(playingPosition);
                break;
            } case 4: {
                hideProgress();
                // The first time a review of the user's take ends on their line, the record
                // showcase shows once.
                if ((uiState == UI_STATE.VOICE_RECORD_STATE) && !cancelled) {
                    boolean hintExisting = UserPrefs.isUserHint("hint_first_use_match_talk_room_standard_voice_hint");
                    if (!hintExisting) {
                        UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_standard_voice_hint");
                        showRecordShowcase();
                    }
                }
                clearChat();
                refreshAdapter();
                break;
            }
            default:
                break;
        }

    }

    public void onEvent(UiStateHolders.PlaybackFailedEvent voiceStateEvent) {
        switch (voiceStateEvent.id) {
            case 0:
            case 3: {
                clearChat();
                refreshAdapter();
                break;
            } case 4: {
                clearChat();
                refreshAdapter();
                break;
            }
            default:
                break;
        }

    }

    public void onEvent(UiStateHolders.TalkChannelMessageEvent eventJidJson) {
        // Only op "user" with cmd "user_like" is handled; a missing data object cannot be read.
        String appSection = eventJidJson.json.optString("op");
        JSONObject payload = eventJidJson.json.optJSONObject("data");
        if (!appSection.equals("user")) {
            return;
        }

        String messageType = payload.optString("cmd");
        switch (messageType) {
            case "user_like": {
                handleLikeMessage(payload);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Member submission with one retry on error code 2. Success fetches the reward and, from the
     * evaluation panel, advances; failure goes to handleSendResult as not final.
     */
    public class SubmitTask extends LoadingTask {
        public ArrayList<RankedItem> members;
        public String roomKey;

        public SubmitTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            Boolean done = SyncManagerHolder.getInstance().submitRoomMembers(roomKey, members, evalCount);
            if (!done) {
                int code = ErrorState.getErrorCode();
                if (code == 2) {
                    done = SyncManagerHolder.getInstance().submitRoomMembers(roomKey, members, evalCount);
                }
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            if (done) {
                condition = 999;
                fetchReward();
                if (uiState == UI_STATE.EVALUATE_STATE) {
                    advanceStep();
                }
            } else {
                String msg = ErrorState.getErrorMessage();
                int ec = ErrorState.getErrorCode();
                handleSendResult(ec, msg, false);
            }
        }
    }

    /**
     * Role submission with one retry on error code 2. Success or failure is handled with isFinal,
     * so only a final submission marks the lesson published.
     */
    public class SubmitRoleTask extends LoadingTask {
        public boolean isFinal;
        public int stage;
        public String sessionKey;
        public ArrayList<ArrayList<Number>> voiceItems;
        public ArrayList<RankedItem> roleMembers;

        public SubmitRoleTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            Boolean done = SyncManagerHolder.getInstance().submitRole(eventIdValue, stage, isFinal, voiceItems, roleMembers, sessionKey);
            if (!done) {
                int code = ErrorState.getErrorCode();
                if (code == 2) {
                    done = SyncManagerHolder.getInstance().submitRole(eventIdValue, stage, isFinal, voiceItems, roleMembers, sessionKey);
                }
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            if (done) {
                onSendFinished(isFinal);
            } else {
                String msg = ErrorState.getErrorMessage();
                int ec = ErrorState.getErrorCode();
                handleSendResult(ec, msg, isFinal);
            }
        }
    }

    /**
     * Fetches the room for the current key and event: other roles (role count minus 1), line count
     * and offset, with one retry on error code 2. talkData must be loaded first, since roles and
     * lines are read in the background.
     */
    public class DataFetchTask extends LoadingTask {
        private ArrayList<RankedItem> participants;
        public boolean isLastPage;
        private ArrayList<RankedItem> newMembers;
        private ArrayList<String> names;

        public DataFetchTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            participants = new ArrayList<>();
            newMembers = new ArrayList<>();
            names = new ArrayList<>();
            boolean done = SyncManagerHolder.getInstance().fetchMembers(currentVideoKey, eventIdValue, talkData.roles.size() - 1, talkData.lines.size(), evalCount, isLastPage, participants, newMembers, names);
            if (!done) {
                int code = ErrorState.getErrorCode();
                if (code == 2) {
                    done = SyncManagerHolder.getInstance().fetchMembers(currentVideoKey, eventIdValue, talkData.roles.size() - 1, talkData.lines.size(), evalCount, isLastPage, participants, newMembers, names);
                }
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            if (done) {
                onRoomDataLoaded(participants, newMembers, names);
            } else {
                String msg = ErrorState.getErrorMessage();
                int ec = ErrorState.getErrorCode();
                showCommError(ec, msg);
            }

        }
    }

    /**
     * Set while the result view is open; the next button closes it first.
     */
    private boolean resultShown = false;

    private void closeResult() {
        resultShown = false;
        allRoleCompleteView.setVisibility(View.GONE);
    }

    /**
     * The daily match talk (room type 2) keeps its voices under the second path scheme.
     */
    private boolean isNewVoicePath() {
        return roomType == INDEX_TWO;
    }

    private void setInteractive(boolean enabled) {
        // Controls only autoEvaluate, the automatic playback in advancePlayback.
        autoEvaluate = enabled;
    }

    private void resetRecordButton() {
        // Before views are bound there is no button to reset.
        if (recordButton == null) {
            return;
        }
        recordButton.setImageResource(R.drawable.ic_voice_record_green);
    }
}
