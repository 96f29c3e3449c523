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

import androidx.annotation.i0;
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
    private RankedItem currentLesson;
    private ArrayList<RankedItem> lessonList;
    private Mp3Recorder recorder;
    String dataPath;
    boolean autoNext = true;
    boolean autoEvaluate = true;
    boolean cancelled = false;
    boolean hasSpoken = false;
    boolean autoPlayEnabled = false;
    boolean hasSubmitted = false;

    Handler handler = new Handler();
    int delayMs = 1000;
    int evalCount;
    String currentRoleName2;
    int evalType;

    public static final String EVAL_KEY = "voice_eval";
    /**
     * 1800000 ms is 30 minutes.
     */
    public static final int ROOM_TIMEOUT_MS = 1800000;

    public static class TalkRoomMember {
        public String name;
        public boolean completed;
        public ArrayList<Integer> lineIndexes;
        public boolean isSelected;
        public String audioUrl;
        public String iconName;
    }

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

        public String startTime;
        public String endTime;
        public String backgroundUrl;
        public String status;
        public boolean isSelected = false;
    }

    public static class RoomData {
        public ArrayList<VideoItem> videos;
        public ArrayList<TalkRoomMember> roles;
        public ArrayList<DialogLine> lines;
    }

    private enum UI_STATE {
        SELECT_ROLE_STATE,          // 选择角色
        BEFORE_ROLE_PLAY_STATE,     // 准备扮演
        VOICE_PLAY_STATE,           // 播放模式
        VOICE_RECORD_STATE,         // 录音模式
        BEFORE_EVALUATE_STATE,      // 准待评测
        EVALUATE_STATE,             // 评测
    }

    public class LoadingTask extends AsyncTask<String,String,Boolean> {
        private ProgressDialog progressDialog = null;

        public LoadingTask(String dialogMsg) {
            progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);
            progressDialog.setMessage(dialogMsg);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The base task does no work; subclasses such as LikeListTask supply the background
            // step.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Subclasses call super first, so the dialog is dismissed before their result handling
            // runs.
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown only while this activity is the current one, so a task
            // started from the background runs without it.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }
    }

    private Map<String, ChatMessage> lineCache;

    /**
     * The same list instance is cleared and handed back to the adapter, so anything else holding
     * chatMessages sees it emptied too.
     */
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

    private ArrayList<RankedItem> allItems  = new ArrayList<>();

    private ArrayList<RankedItem> lessonItems   = new ArrayList<>();

    private ArrayList<TalkRoomMember> matchedRoles  = new ArrayList<>();

    private ArrayList<TalkRoomMember> completedRoleSlots    = new ArrayList<>();

    private ArrayList<ArrayList<Number>> likeRecords = new ArrayList<>();

    private ArrayList<ArrayList<Number>> answeredNumbers  = new ArrayList<>();

    private Map<Integer, String> idNameMap;
    private Map<String, Integer> roleIdByName;

    private ArrayList<ChatMessage> chatMessages;

    private boolean hasNewRecording = false;
    private boolean isEvaluating = false;

    private int roomType    = -1;
    private String currentRoleName    = "";
    private String currentLineText    = "";
    private int playedCount = 0;
    private int selectedRoleId;
    private int lastPlayedLine = -1;
    private int currentIndex = -1;
    private int lessonIndex = -1;
    private String currentVideoKey;
    private int eventIdValue = 0;
    private int activeIndex = -1;

    private int recordedLineIndex = -1;
    private RoomData talkData = new RoomData();
    private int currentIndex2 = -2;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;
    public static final int INDEX_TWO = 2;
    public static final int NONE = -1;

    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;

    private int roleIndex = 0;

    private boolean isRecording = false;

    private ArrayList evalResults   = new ArrayList<>();

    private boolean isReady = false;
    public static final int DELAY_3S = 3000;
    private boolean busy    = false;

    private long lastLikeTime   = 0L;

    /**
     * msg.what carries a volume reading that is mapped to image levels 1 to 9: below 53 gives 1,
     * 86 and above gives 9, and 75 gives 4.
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

    private Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };

    int recordSeconds = 0;
    private boolean recordTimerStopped = false;
    private Handler recordTimerHandler = new Handler();

    // Ticks once a second while recording: shows a countdown in the last 10 seconds of the line's
    // limit, and stops recording after 300 seconds.
    private Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // The counter is incremented before the comparisons, so with a 60-second limit ticks
            // 50 to 60 show 10 down to 0, and tick 61 switches to the limit-reached text.
            if (++recordSeconds >= getMaxDuration(currentIndex2) - 10
                    && recordSeconds <= getMaxDuration(currentIndex2)) {
                int remaining = getMaxDuration(currentIndex2) - recordSeconds;
                cancelIconLeft.setVisibility(View.GONE);
                avatarView2.setVisibility(View.GONE);
                countdownText.setText(String.valueOf(remaining));
                // While avatarView3 is visible the countdown stays hidden, even inside the last
                // ten seconds.
                if (avatarView3.getVisibility() != View.VISIBLE) {
                    countdownText.setVisibility(View.VISIBLE);
                } else {
                    countdownText.setVisibility(View.GONE);
                }
            } else if (recordSeconds > getMaxDuration(currentIndex2)) {
                cancelIconLeft.setVisibility(View.GONE);
                avatarView2.setVisibility(View.GONE);
                cancelHintText.setVisibility(View.GONE);
                countdownText.setVisibility(View.GONE);
                avatarView3.setVisibility(View.GONE);
                maxReachedText.setVisibility(View.VISIBLE);
            }
            // This 300-second cap applies whatever the line's own limit is, and setting
            // recordTimerStopped keeps this tick from being posted again.
            if (recordSeconds >= 300) {
                AppUtils.showToast("录音时间过长");
                recordTimerStopped = true;
                busy = true;
                stopAllAudio();
            }
            // The timer keeps itself running by re-posting each second until recordTimerStopped is
            // set.
            if (!recordTimerStopped) {
                recordTimerHandler.postDelayed(this, 1000L);
            }
        }
    };

    private ArrayList<ChatMessage> chatMessagesPlaceholderUnused;

    public class LikeListTask extends LoadingTask {
        private ArrayList<String> names = new ArrayList<>();

        public LikeListTask(String dialogMsg) {
            super(dialogMsg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = SyncManagerHolder.getInstance().loadLikeUserNames(names);
            // Only error code 2 earns a single retry; any other failure is returned as it is.
            if (!success && (ErrorState.getErrorCode() == 2)) {
                success = SyncManagerHolder.getInstance().loadLikeUserNames(names);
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
    }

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
            // Up to three download attempts are made, stopping early on a 404, and the result of
            // the last attempt is returned.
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
            // The callback runs whether or not the download succeeded.
            if (callback != null) {
                callback.run();
            }
        }
    }

    private void onPlaybackFinished(int completedIndex) {
        // Only completion of the currently selected line moves the flow on; completions of other
        // lines are ignored here.
        boolean isCurrent = (completedIndex == currentIndex2);
        if (((uiState == UI_STATE.VOICE_PLAY_STATE) || (uiState == UI_STATE.VOICE_RECORD_STATE
                && cancelled
                && hasSpoken)) && isCurrent) {
            nextButton.setVisibility(View.VISIBLE);
            // Auto-advance never fires after the last line, so the user has to act there;
            // otherwise the next step comes 700 ms after playback ends.
            if (autoNext && (currentIndex2 != talkData.lines.size() - 1)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceStep();
                    }
                }, 700);
            }
        }

        // The hint flag is stored before the showcase is shown, so the record-button showcase
        // appears at most once per user.
        if (uiState == UI_STATE.VOICE_RECORD_STATE
                && !cancelled
                && !UserPrefs.isUserHint("hint_first_use_match_talk_room_record_button_hint")) {
            UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_record_button_hint");
            showRecordShowcase();
        }
    }

    private ShowcaseView showcaseView = null;

    /**
     * True as soon as lessonItems holds any entry.
     */
    private boolean hasRecordedRoles() {
        return lessonItems.size() > 0;
    }

    /**
     * Only the first number of each inner list is compared; empty inner lists are skipped, and a
     * null list gives false.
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
     * Puts the recording overlay back into its slide-to-cancel state, with the volume image at
     * level 1 and the countdown and limit texts hidden.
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
     * A role with no line indexes counts as complete, since the loop never runs.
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
        // The right button's title uses the same condition as its click handler below, so the two
        // must change together.
        String  rightBtnTitle   = (roomType == 0 && selectedRoleId >= 0 && lessonIndex >= 0) ? "直接得金" : "退出语音室";
        new MaterialDialog.e(this)
                .k1("无法发送语音")
                .A("呃…你已经被管理员人工审核封禁，禁止参与语音室活动。若是想重新参与，你可以申请解封，说明缘由以及保证不再犯此错误，管理员会定期人工审核，视情况考虑是否解封。")
                .t(false)
                .Z0("申请解封")
                .J0("取消")
                .P0(rightBtnTitle)
                .T0(new MaterialDialog.l() {
                    @Override
                    public void a(@i0 MaterialDialog dialog, @i0 DialogAction which) {
                        openComment();
                    }
                })
                .S0(new MaterialDialog.l() {
                    @Override
                    public void a(@i0 MaterialDialog dialog, @i0 DialogAction which) {
                        if (roomType == 0 && selectedRoleId >= 0 && lessonIndex >= 0) {
                            // The reward event is posted only when the condition holds, but the
                            // activity finishes in every case.
                            EventBus.e().n(new UiStateHolders.ExitRewardEvent(selectedRoleId, lessonIndex));
                        }
                        finish();
                    }
                })
                .f1();
    }

    /**
     * The loop stops at the first entry for the current user, so one message adds at most one
     * received like and one toast.
     */
    private void handleLikeMessage(JSONObject message) {
        String userName = message.optString("user_name");
        JSONArray likeMsgList = message.optJSONArray("like_msg_list");
        for (int i = 0; i < likeMsgList.length(); i++) {
            JSONObject likeMsg = likeMsgList.optJSONObject(i);
            // optInt gives 0 when user_id is absent.
            int userId = likeMsg.optInt("user_id");
            if (userId == SyncManagerHolder.getInstance().getUserId()) {
                SyncManagerHolder.getInstance().addReceivedLike();

                showLikeToast(userName);
                break;
            }
        }
    }

    private void deleteRecordedFile() {
        // currentIndex2 must be a valid index into talkData.lines here; its initial value of -2 is
        // not.
        DialogLine line = talkData.lines.get(currentIndex2);

        String tempRecordPath = buildTempFilePath(line.role, line.lineIndex);
        File file = new File(tempRecordPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 marks the room ready and restarts the current line; other codes are
                // ignored.
                case 0:
                    isReady = true;
                    restartCurrentLine();
                    break;
                default:
                    break;
            }
        }
    };

}
