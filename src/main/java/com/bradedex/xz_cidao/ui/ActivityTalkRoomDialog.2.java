package com.bradedex.xz_cidao.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.EvaluateAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int NONE = -1;

    public static final String ALL_ROLES_COMPLETE_MESSAGE = "已完成全部角色，发布扮演就能收获同学们的点赞了。";

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is handled. It marks the screen ready before restarting the current
            // line, and other values are ignored.
            if (msg.what == 0){
                isReady = true;
                restartCurrentLine();
            }
        }
    };
    private RankedItem currentLesson;
    private TextView likeNumberText;
    private ArrayList<String> contentTexts;
    private SimpleDraweeView avatarView;
    private Map<String, ChatMessage> lineCache;
    private ViewGroup imageLayout;
    private ImageView micIcon;
    private EvaluateAdapter evaluateAdapter;
    private ViewGroup startRoleLayout;
    private TextView startRoleText;
    private ActionButton startRoleButton;
    private ViewGroup recordLayout;
    private ViewGroup beforeEvaluateLayout;
    private ViewGroup selectRoleLayout;
    private ViewGroup unfinishedRoleLayout;
    private ViewGroup noVideoLayout;
    private String currentVideoKey;
    private ViewGroup allRoleCompleteLayout;
    private ViewGroup videoLayout;
    private FrameLayout evaluateGridContainer;
    private ActionButton recordButton;
    private ActionButton nextButton;
    private ProgressWheel progressWheel;
    private ActionButton playButton;
    private Mp3Recorder mp3Recorder;
    private ImageView avatarView2;
    private ImageView avatarView3;
    private ArrayList<ChatMessage> chatMessages;
    String selectedRoleName;
    int selectedLessonIndex;
    boolean cancelled = false;
    boolean hasSpoken = false;
    boolean autoPlayEnabled = false;
    int delayMs = 1000;
    private ArrayList<RankedItem> allItems = new ArrayList<>();
    private ArrayList<ArrayList<Number>> likeRecords = new ArrayList<>();
    private ArrayList<ArrayList<Number>> answeredNumbers = new ArrayList<>();
    private boolean hasNewRecording = false;
    private boolean isEvaluating = false;
    private int roomType = -1;
    private String pageTitle = "";
    private int currentIndex = -1;
    private RoomData talkData = new RoomData();
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int roleIndex = 0;
    private boolean isRecording = false;
    private ArrayList evalResults = new ArrayList<>();
    private boolean isReady = false;
    private boolean busy = false;
    private Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };
    int elapsedSec = 0;
    private boolean isRecordLimit = false;
    private Handler timerHandler = new Handler();

    private void showItem(int index) {
        // An index outside talkData.lines is ignored. With an empty list nothing is shown.
        if (index < 0 || index > talkData.lines.size() - 1) {
            return;
        }
        // Room type 2 shows the image in imageLayout through micIcon. All other types use the
        // drawee avatar, resized to the image's aspect ratio.
        if (roomType != 2) {
            avatarView.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            String imagePath = AudioPlayer.resolvePath(talkData.lines.get(index).imageUrl);
            File imageFile = new File(imagePath);
            Uri uri;
            // Sources are tried in order: a drawable name, then a local file, then the remote URL
            // built from imageUrl. A name that resolves to no resource (id 0) falls back to the
            // remote URL.
            if (!TextUtils.isEmpty(talkData.lines.get(index).iconName)) {
                final int resId = AppUtils.getDrawableResId(talkData.lines.get(index).iconName);
                if (resId == 0) {
                    uri = Uri.parse(ZzvHolder.getIndex().buildImageUrl(talkData.lines.get(index).imageUrl));
                } else {
                    uri = AppUtils.buildResUri(resId);
                }

            } else if (imageFile.exists()) {
                uri = Uri.fromFile(imageFile);
            } else {
                uri = Uri.parse(ZzvHolder.getIndex().buildImageUrl(talkData.lines.get(index).imageUrl));
            }
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(this.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();
            avatarView.setHierarchy(hierarchy);

            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    // Without image info, the view keeps its current aspect ratio.
                    if (imageInfo == null) {
                        return;
                    }
                    setViewAspectRatio(avatarView, imageInfo.getWidth(), imageInfo.getHeight());
                }
            };
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setUri(uri)
                    .build();
            avatarView.setController(controller);

        } else {
            avatarView.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            // In room type 2, a name that resolves to id 0 leaves micIcon as it was. imageUrl is
            // not consulted in that case.
            if (!TextUtils.isEmpty(talkData.lines.get(index).iconName)) {

                int resId = AppUtils.getDrawableResId(talkData.lines.get(index).iconName);
                if (resId != 0) {
                    micIcon.setImageResource(resId);
                }

            } else if (!TextUtils.isEmpty(talkData.lines.get(index).imageUrl)) {

                final String path = AudioPlayer.resolvePath(talkData.lines.get(index).imageUrl);
                File file = new File(path);
                if (!file.exists()) {

                    // The file is missing, so it is downloaded in the background. The callback
                    // re-checks the file because the download may have failed.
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

    private void checkDataAndInit() {
        // Local data must load before the first line is shown and the remote fetch starts.
        if (loadLocalTalkData()) {
            showItem(0);
            loadFetchData();
        } else {
            // Data could not be loaded: the only way out is to leave
            new MaterialDialog.Builder(this).A("数据加载失败，请退出重新进入")
                    .J0("确定")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void b(MaterialDialog dialog) {
                            finish();
                        }
                    }).t(false)
                    .f1();
        }
    }

    private void sendTalkRequest() {
        // Submits with an empty role list and the current likeRecords as voice items, with isFinal
        // false. Without room access, it fetches the reward and advances without sending.
        if (canEnterRoom()) {
            ArrayList<RankedItem> roles = new ArrayList<>();
            delayMs = 999;
            SubmitRoleTask submitRoleTask = new SubmitRoleTask("通信中");
            submitRoleTask.stage = SyncManagerHolder.getInstance().getCurrentStage();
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

    private void resetLists() {
        int playedCount = getPlayedCount();
        // Remaining is total likes minus played likes. For example, 10 likes with 3 played shows
        // "7, 3".
        int remainingCount = getLikeCount() - playedCount;
        likeNumberText.setText(String.format("%d, %d", remainingCount, playedCount));
    }

    private void onLikeListFailed() {
        new MaterialDialog.Builder(this).t(false)
                .k1("朗读成绩单")
                .A("获赞详情加载失败，请重试。")
                .Z0("重试")
                .J0("取消")
                .T0(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Retry
                        loadLikesOrFinish();
                    }
                }).f1();
    }

    /**
     * Resets the counters and schedules the first tick after 1 s. stopPlayback sets isRecordLimit,
     * removes the pending tick, and returns the seconds counted.
     */
    private void startTimer() {
        elapsedSec = 0;
        isRecordLimit = false;
        timerHandler.postDelayed(timerRunnable, 1000L);
    }

    private void updateRoleUi() {
        switch (uiState) {
            case BEFORE_ROLE_PLAY_STATE: {
                startRoleLayout.setVisibility(View.VISIBLE);
                // roleIndex must be a valid index into talkData.roles in this state.
                TalkRoomMember role = talkData.roles.get(roleIndex);
                String hint = "点击开始扮演 “" + role.name + "” ";
                startRoleText.setText(hint);
                if (!TextUtils.isEmpty(role.iconName)) {
                    int resId = AppUtils.getDrawableResId(role.iconName);
                    if (resId != 0) {
                        startRoleButton.setImageResource(resId);
                    }
                } else if (!TextUtils.isEmpty(role.iconUrl)) {
                    final String path = AudioPlayer.resolvePath(role.iconUrl);
                    File file = new File(path);
                    if (!file.exists()) {
                        // The role icon is downloaded when absent. The button is set only if the
                        // file exists after the task ends.
                        new AvatarLoadTask(role.iconUrl, path, new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(path);
                                if (file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    startRoleButton.setImageBitmap(bitmap);
                                }
                            }
                        }).execute();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        startRoleButton.setImageBitmap(bitmap);
                    }
                }
                recordLayout.setVisibility(View.GONE);
                beforeEvaluateLayout.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleLayout.setVisibility(View.GONE);
                // Show the start hint only on first use
                if (!UserPrefs.hasShownHint("hint_first_use_match_talk_room_start_hint")) {
                    UserPrefs.setHintShown(true, "hint_first_use_match_talk_room_start_hint");
                    showStartHint();
                }
                break;
            }
            case VOICE_PLAY_STATE:
                startRoleLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
                beforeEvaluateLayout.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleLayout.setVisibility(View.GONE);
                recordButton.setEnabled(false);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
                recordButton.setImageResource(R.drawable.ic_voice_record_disable);
                nextButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                break;
            case VOICE_RECORD_STATE:
                startRoleLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
                beforeEvaluateLayout.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleLayout.setVisibility(View.GONE);
                recordButton.setEnabled(true);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
                recordButton.setImageResource(R.drawable.ic_voice_record_green);
                nextButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);
                // INVISIBLE keeps the play button's space in the layout. It becomes visible only
                // when cancelled is set.
                if (!cancelled) {
                    playButton.setVisibility(View.INVISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
                break;
            case BEFORE_EVALUATE_STATE:
                startRoleLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                beforeEvaluateLayout.setVisibility(View.VISIBLE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleLayout.setVisibility(View.GONE);
                break;
            case EVALUATE_STATE:
                startRoleLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                beforeEvaluateLayout.setVisibility(View.GONE);
                selectRoleLayout.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.VISIBLE);
                evaluateAdapter.notifyDataSetChanged();
                break;
            case SELECT_ROLE_STATE: {
                selectRoleLayout.setVisibility(View.VISIBLE);
                startRoleLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                beforeEvaluateLayout.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                // adjustRoleLayout runs 100 ms later on a Handler for the current looper. By then
                // the visibility changes above have been applied.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adjustRoleLayout();
                    }
                }, 100L);
                // In solo mode, the unfinished layout is hidden. The video area shows only while
                // the completion layout is not visible, and the no-video layout covers a null or
                // empty video list.
                if (isSoloMode()) {
                    unfinishedRoleLayout.setVisibility(View.GONE);
                    if (allRoleCompleteLayout.getVisibility() != View.VISIBLE) {
                        allRoleCompleteLayout.setVisibility(View.GONE);
                        ArrayList<VideoItem> videos = talkData.videos;
                        if (videos != null && videos.size() > 0) {
                            videoLayout.setVisibility(View.VISIBLE);
                            noVideoLayout.setVisibility(View.GONE);
                        } else {
                            videoLayout.setVisibility(View.GONE);
                            noVideoLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        videoLayout.setVisibility(View.GONE);
                        noVideoLayout.setVisibility(View.GONE);
                    }
                } else if (isAllRolesComplete(answeredNumbers)) {
                    noVideoLayout.setVisibility(View.GONE);
                    if (unfinishedRoleLayout.getVisibility() != View.VISIBLE) {
                        unfinishedRoleLayout.setVisibility(View.GONE);
                        allRoleCompleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        allRoleCompleteLayout.setVisibility(View.GONE);
                    }
                    videoLayout.setVisibility(View.GONE);
                } else {
                    unfinishedRoleLayout.setVisibility(View.VISIBLE);
                    noVideoLayout.setVisibility(View.GONE);
                    allRoleCompleteLayout.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.GONE);
                }
                // The role views are refreshed and the first line is shown each time the role
                // selection is displayed.
                updateRoleViews();
                showItem(0);
                break;
            }
            default:
                break;
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The title is reapplied after every state change when an action bar exists.
            bar.A0(pageTitle);
        }
    }

    private void showLikeList(ArrayList<String> likerNames) {
        // Earlier likes are the total minus the played count. The played count is reported as this
        // session's likes.
        int previousLikes = getLikeCount() - getPlayedCount();
        int currentLikes = getPlayedCount();
        String message;
        if (likerNames != null && !likerNames.isEmpty()) {
            String text = String.format("你之前的朗读获赞%d个，本次朗读获赞%d个。要继续努力哦。\n\n最近，",
                    previousLikes, currentLikes);
            // A name already found anywhere in the text is skipped. For example, ["A","B","A"]
            // builds "A、B、" before the trailing separator is cut.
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
        new MaterialDialog.Builder(this).t(false).e(false)
                .k1("朗读成绩单")
                .A(message)
                .Z0("确定")
                .T0(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).f1();
    }

    private void scheduleAutoAdvance() {
        // autoAdvanceRole is posted only when volumeHandler is non-null.
        if (volumeHandler != null && evaluateRunnable != null) {
            volumeHandler.post(evaluateRunnable);
        }
    }

    /**
     * Counts roles, not lines, that are complete according to answeredNumbers.
     */
    private int countMatchedLines() {
        int matched = 0;
        for (int i = 0; i < talkData.roles.size(); i++) {
            if (isRoleComplete(answeredNumbers, talkData.roles.get(i))) {
                matched++;
            }
        }
        return matched;
    }

    private void handleSendResult(int code, String message, boolean success) {
        // Code 106 opens the banned dialog. Code 108 means the record was already sent, so it
        // shows a toast and takes the normal finish path. Any other code shows an error dialog and
        // skips onSendFinished, which leaves answeredNumbers unchanged.
        if (code == 106) {
            showBannedDialog();
        } else if(code == 108){
            AppUtils.showToastWithDuration("已经发送成功",Toast.LENGTH_SHORT);
            onSendFinished(success);
        } else{
            FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(code, message), false, this);
        }
    }

    private int stopPlayback() {
        isRecordLimit = true;
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        return elapsedSec;
    }

    /**
     * Null allLikes leaves allItems and lineCache untouched. When allLikes is non-null, selfLikes
     * must also be non-null, since its size is read. Null videos leaves contentTexts untouched.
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
            // lineCache is rebuilt from scratch whenever allLikes is supplied.
            if (lineCache == null) {
                lineCache = new HashMap<>();
            } else {
                lineCache.clear();
            }
            // Only the first entry of selfLikes is used as currentLesson. Its voice_list holds
            // [lineIndex, score] pairs. Entries with fewer than two elements are dropped.
            if (selfLikes.size() > 0) {
                currentLesson = selfLikes.get(0);
                try {
                    JSONObject jsonObject = new JSONObject(currentLesson.content);
                    JSONArray items = jsonObject.getJSONArray("voice_list");
                    likeRecords.clear();
                    answeredNumbers.clear();
                    hasNewRecording = false;
                    for (int i = 0; i < items.length(); ++i) {
                        JSONArray item = items.getJSONArray(i);
                        ArrayList<Number> answer = new ArrayList<Number>();
                        if (item.length() > 1) {
                            answer.add(item.getInt(0));
                            // Each answer is stored as [Integer lineIndex, Float score]. The score
                            // is narrowed from double to float.
                            answer.add((float) item.getDouble(1));
                            answeredNumbers.add(answer);
                        }
                    }
                    // addAll copies references, so likeRecords and answeredNumbers share the same
                    // inner lists. A JSON error leaves both lists cleared or partly filled.
                    likeRecords.addAll(answeredNumbers);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // isEvaluating is reset from solo mode every time room data is applied.
            isEvaluating = isSoloMode();
            for (int allLikeIndex = 0; allLikeIndex < allItems.size(); ++allLikeIndex) {
                RankedItem item = allItems.get(allLikeIndex);
                String rawJson = item.content;
                try {
                    JSONObject jsonObject = new JSONObject(rawJson);
                    JSONArray items = jsonObject.getJSONArray("voice_list");
                    for (int i = 0; i < items.length(); ++i) {
                        JSONArray item2 = items.getJSONArray(i);
                        ChatMessage message = new ChatMessage();
                        message.userId = item.userId;
                        message.rank = item.rank;
                        message.subtitle = item.subtitle;
                        message.level = item.level;
                        message.title = item.title;
                        message.duration = item.duration;
                        message.lineIndex = item2.getInt(0);
                        message.score = (float) item2.getDouble(1);
                        message.audioUrl = AppUtils.buildGroupVoiceMp3UrlV2(message.userId, message.duration, message.lineIndex);
                        // Example key: userId 12 and lineIndex 3 give "user_id12-line_idx-3". A
                        // later entry with the same key overwrites the earlier one.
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
                // contentTexts is created lazily, then refilled from videos.
                contentTexts = new ArrayList<>();
            } else {
                contentTexts.clear();
            }
            contentTexts.clear();
            contentTexts.addAll(videos);
        }
    }

    private void onSendFinished(boolean success) {
        // answeredNumbers is replaced by likeRecords even when success is false. Status 4 and
        // RecordSavedEvent happen only on success.
        answeredNumbers.clear();
        answeredNumbers.addAll(likeRecords);
        if (success) {
            if (currentLesson != null) {
                currentLesson.status = 4;
            }
            EventBus.getDefault().post(new UiStateHolders.RecordSavedEvent());
        }

        fetchReward();
        // RoleProgressEvent is posted only for room type 0.
        if (roomType == 0) {
            EventBus.getDefault().post(new UiStateHolders.RoleProgressEvent(selectedRoleId, lessonIndex));
        }

        // Only EVALUATE_STATE advances to the next step. Every other state just redraws.
        if (uiState == UI_STATE.EVALUATE_STATE) {
            advanceStep();
        } else {
            updateRoleUi();
        }
    }

    public static class DialogLine {
        public String roleName;
        public String content;
        public String translation;
        public String pronunciation;
        public String audioUrl;
        public String audioPath;
        public String startTime;
        public String endTime;
        public String note;
        public String hint;
        public String extra;
        public int roleIndex;
        // drawable resource name of the line's image
        public String iconName;
        // image address, downloaded to a local path when needed
        public String imageUrl;
        public String voiceUrl;
        public boolean isUserLine;
        public boolean played = false;
    }

    public static class TalkRoomMember {
        public String name;
        // drawable resource name of the role's icon
        public String iconName;
        // icon address, downloaded to a local path when needed
        public String iconUrl;
        /**
         * Indexes into the room's line list for this role.
         */
        public ArrayList<Integer> lineIndexes;
        public boolean completed;
        public boolean played;
    }

    /**
     * Static, so the task holds no reference to the activity except through the callback it is
     * given.
     */
    public static class AvatarLoadTask extends AsyncTask<String, String, Boolean> {

        private String url;
        private String localPath;
        private Runnable callback;

        /**
         * Without a callback, the download completes silently.
         */
        public AvatarLoadTask(String url, String localPath) {
            this.url = url;
            this.localPath = localPath;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;
            int retry = 3;
            // Makes up to three download attempts. It stops early when the error code after an
            // attempt equals HTTP 404, because another try cannot fetch a missing file. It returns
            // false when every attempt fails.
            while (!result) {
                // 最多尝试3次下载
                if (retry <= 0) {
                    break;
                }
                result = Downloader.downloadFile(url, localPath);
                if (ErrorState.getErrorCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    break;
                }
                --retry;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The callback runs on the UI thread whether or not the download succeeded. Callers
            // must check that the file exists before decoding it.
            if (callback != null) {
                callback.run();
            }
        }

        public AvatarLoadTask(String url, String localPath, Runnable callback) {
            this.callback = callback;
            this.url = url;
            this.localPath = localPath;
        }
    }

    public class EvaluateTask extends LoadingTask {

        public int groupType;

        public EvaluateTask(String s) {
            super(s);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // evalResults is cleared before fetching. Error code 2 gets exactly one more attempt
            // into the same list. Any other failure returns false.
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
            // The outcome is routed to onRewardSuccess or onRewardFailed on the UI thread.
            if (success) {
                onRewardSuccess();
            } else {
                onRewardFailed();
            }
        }
    }
}
