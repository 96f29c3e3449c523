package com.bradedex.xz_cidao.ui;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;

import cimi.com.easeinterpolator.EaseExponentialInOutInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ActivityTracker;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import com.bradedex.xz_cidao.ui.animation.FlipAnimation;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ActivityTalkRoomDialog extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Marks a missing room-type extra, which closes the screen.
     */
    public static final int NONE = -1;
    public static final String ALL_ROLES_DONE_MESSAGE = "已完成全部角色，发布扮演就能收获同学们的点赞了。";
    public static final int INDEX_TWO = 2;

    private ShowcaseView showcaseView = null;

    private RecyclerView completeRolesList;
    private ViewGroup completeLayout;
    private ViewGroup evaluateLayout;
    String dataPath;
    int lessonIndex2;
    int groupTagIndex;
    String currentRoleName2;
    private ArrayList<RankedItem> allItems = new ArrayList<>();
    private ArrayList<RankedItem> lessonItems = new ArrayList<>();
    private ArrayList<TalkRoomMember> completedRoleSlots = new ArrayList<>();
    private ArrayList<ArrayList<Number>> likeRecords = new ArrayList<>();
    private ArrayList<ArrayList<Number>> answeredNumbers = new ArrayList<>();

    boolean cancelled = false;
    boolean hasSubmitted = false;

    int delayMs = 1000;

    private ActionButton playButton;
    private ImageView avatarView2;
    private ImageView hintLayout2;

    private int roomType = NONE;
    private String currentVideoKey;
    private String currentRoleName = "";
    private String currentLineText = "";
    private int recordAverageLength = 0;

    private Map<Integer, String> idNameMap;
    private Mp3Recorder recorder;

    private ViewGroup selectedRole2;
    private ArrayList<ChatMessage> chatMessages;
    private MatchChatListAdapter chatAdapter; // chat list adapter

    private TextView hintText;

    private int currentIndex2 = -2;
    private int selectedRoleId;
    private int lastPlayedLine = -1;
    private int currentIndex = -1;
    private int lessonIndex = -1;
    private int activeIndex = -1;
    private int recordedLineIndex = -1;
    // Talk room data
    private Map<String, Integer> roleIdByName;

    private RoomData talkData = new RoomData();
    private int roleIndex = 0;
    private boolean isRecording = false;

    private ArrayList evalResults = new ArrayList<Number>();
    private boolean busy = false;
    private long lastLikeTime = 0L;

    private Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };
    private boolean isRecordLimit = false;
    /**
     * Message 0 marks the room ready and replays the current line. onPause removes messages 0 and
     * 1, so a restart that is still queued never runs after the screen leaves the foreground.
     */
    private final Handler messageHandler  = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:{
                    isReady = true;
                    restartCurrentLine();
                    return;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        // A missing room-type extra defaults to NONE, and the screen closes before any
        // registration or view binding.
        if (ActivityTalkRoomDialog.NONE == roomType) {
            finish();
            return;
        }
        CiDaoApplication.setCurrentActivity(this);
        EventBus.getDefault().s(this);
        applyVideoPath(currentVideoKey);
        bindViews();
        // Room type 2 is built from a data URL. Every other type reads its lesson, role and quest
        // position from the intent extras.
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
            // The active and recorded positions start from the quest day count and step item index
            // passed in.
            activeIndex = currentIndex;
            recordedLineIndex = lessonIndex;
            loadRemoteTalkData();
            showItem(0);
            loadFetchData();
        }
        else {
            currentRoleName2 = getIntent().getStringExtra(
                    "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL");
            if (TextUtils.isEmpty(currentRoleName2)) {
                finish();
            }
            else {
                restartRoom();
            }
        }
        // Permission is checked after setup. A denial only produces the toast in
        // onRequestPermissionsResult for request code 1.
        if (!this.hasRecordPermission()) {
            this.showPermissionDialog();
        }
    }

    @Override
    protected void onDestroy() {
        stopAllRecording();

        AudioPlayer.getInstance().stop();
        hideProgress();

        lastLikeTime = 0L;
        recorder = null;
        isRecording = false;

        EventBus.getDefault().B(this);
        super.onDestroy();
    }

    // 完成语音后自己的动画效果
    @SuppressWarnings("unused")
    public void onEvent(UiStateHolders.IdValueN itemNormalEvent) {
        // Flips the ring of the finished role. A null holder means that row is not laid out, and
        // then nothing animates and the completion check below does not run.
        final int index = itemNormalEvent.id;

        RoleAdapter.RoleViewHolder holder =
                (RoleAdapter.RoleViewHolder) completeRolesList.i0(index);
        if (holder == null) {
            return;
        }

        Animation animation = new FlipAnimation(holder.ringView,  360);
        animation.setInterpolator(new EaseExponentialInOutInterpolator());
        animation.setDuration(1500);

        holder.ringView.setAnimationEndCallback(new Runnable() {
            @Override
            public void run() {
                holder.nameText.setTextColor(getResources().getColor(R.color.talk_room_green_color));
                holder.avatarImage.setBackgroundColor(0);

                // Scrolling only happens for roleIndex 3 and up and below the slot count. The
                // first rows are already visible, and an index past the end would be invalid.
                if(roleIndex > 2 && roleIndex < completedRoleSlots.size()){
                    completeRolesList.K1(roleIndex);
                }
                // Once every role is answered, the completion panel fades out in 250 ms. Only
                // after that fade ends is the evaluation panel shown and faded in over 500 ms.
                // fillAfter keeps it opaque.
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

        // Room type 2 draws a thick completion ring; all other types draw a thin one.
        if (roomType == INDEX_TWO) {
            holder.ringView.setStokeWidth(getResources().getDimensionPixelOffset(
                    R.dimen.talk_room_complete_role_stroke_width_thick));
        }
        else {
            holder.ringView.setStokeWidth(getResources().getDimensionPixelOffset(
                    R.dimen.talk_room_complete_role_stroke_width_thin));
        }
        holder.ringView.setVisibility(View.VISIBLE);
        // 启动动画
        holder.ringView.startAnimation(animation);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final UiStateHolders.IdValueM itemTouchEvent) {
        showSlideToCancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond lessonItems are ignored. Only the tapped item is sent, wrapped in a
        // one-element list.
        if (position < lessonItems.size()) {
            ArrayList<RankedItem> roleItems = new ArrayList<>();
            roleItems.add(lessonItems.get(position));
            // If the room can be entered, the role is submitted as a non-final step with the
            // current stage and like records. Otherwise a plain submit is sent for the room key.
            if (canEnterRoom()) {
                this.delayMs = 999;
                SubmitRoleTask task = new SubmitRoleTask("通信中");
                task.stage = SyncManagerHolder.getInstance().getStage();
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

        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Recording stops before playback, and chat play states are cleared. This way no row stays
     * marked as playing while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopAllRecording();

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

        ActivityTracker.getInstance().onActivityPaused(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 1:
                // An empty result array means the permission request was interrupted, so it is
                // treated the same as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        ActivityTracker.getInstance().onActivityResumed(this);
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reporting costs nothing here, but it needs at least 10 gold. With 9 gold it returns false
     * and leaves both role maps and the chat untouched.
     */
    public boolean submitReport(final RankedItem item, int lessonNo, int index) {
        if (item == null) {
            return false;
        }
        // check gold
        int nGold = SyncManagerHolder.getInstance().getGoldCount();
        int needGold = 10;
        if (needGold > nGold) {
            AppUtils.showLongToast("您的金币不足");
            return false;
        }
        // delete the reported item
        allItems.remove(item);
        // item.count is used as the recording owner's id. Both maps are keyed by it, so the
        // reported owner is unlinked from its role in both directions before a replacement is
        // picked.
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
        // The role goes to the first remaining item whose id is not already assigned and whose
        // line is loaded for that member. Only one replacement is taken.
        for (int i = 0; i < allItems.size(); i++) {
            RankedItem item1 = allItems.get(i);
            if (!roleIdByName.containsValue(item1.count)) {
                if (isLineLoaded(allItems.get(i), member)) {
                    roleIdByName.put(roleName, item1.count);
                    idNameMap.put(item1.count, roleName);
                    break;
                }
            }
        }
        // If no candidate fits, the role maps to 0. reportItem treats id 0 as the standard voice,
        // so that role falls back to standard audio.
        if (!roleIdByName.containsKey(roleName)) {
            roleIdByName.put(roleName, 0);
        }

        // lessonNo indexes chatMessages and must be in range. The server report is sent only when
        // the local audio file exists, but the user gets the same thank-you toast either way.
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


        // Every chat line spoken by the affected role is rebuilt from the updated mapping. This
        // way no line keeps the reported user's audio or evaluation.
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage chatItem = chatMessages.get(i);
            if (chatMessages.get(i).roleName.equals(roleName)) {
                ChatMessage newItem = buildLineInfo(i);
                chatItem.userId = newItem.userId;
                chatItem.sentence = newItem.sentence;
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
     * Own recordings and standard audio (empty title or id 0) are refused before any gold check.
     * The list index is passed on as lessonNo, and the report index is always 0.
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
        chatAdapter.insertItem(chatMessage, index);
    }

    public void togglePlayback() {
        // currentIndex2 must point at a valid line before this is called. Playback tagged 4
        // toggles: a second call stops it and hides progress.
        DialogLine speaker = talkData.lines.get(currentIndex2);
        if (speaker != null) {
            String path = buildCachePath(speaker.role, speaker.lineIndex);
            if (TextUtils.isEmpty(path)) {
                AppUtils.showLongToast("录音文件不存在");
                return;
            }
            if (AudioPlayer.getInstance().isPlaying(4)) {
                AudioPlayer.getInstance().stop();
                hideProgress();
            }
            else {
                // Playback tagged 0 or 3 resets the chat row states before tag 4 starts, so only
                // one row shows as playing.
                if (AudioPlayer.getInstance().isPlaying(0)
                        || AudioPlayer.getInstance().isPlaying(3)) {
                    clearChat();
                    refreshAdapter();
                }
                AudioPlayer.getInstance().play(path, 4);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must retry or give up. Retry calls fetchReward
     * again.
     */
    public void showRewardError() {
        new MaterialDialog.Builder(this).t(false).k1("奖励获取")
                .A("奖励获取失败，请重试。").Z0("重试").J0("放弃")
                .T0(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        fetchReward();
                    }
                })
                .R0(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .f1();
    }

    /**
     * A tap while tag 0 is playing stops it instead of starting another recording.
     */
    public void playOrStopRecord(String path, int index, int recordIndex) {
        if (AudioPlayer.getInstance().isPlaying(0)) {
            AudioPlayer.getInstance().stop();
        }
        else {
            playOrDownload(path, index, recordIndex);
        }
    }

    /**
     * A count of zero or below gets the encouragement text instead of a count of 0.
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
     * sendState 1 is stored on the item even when its row is not on screen; only the visible
     * holder is redrawn.
     */
    public void setItemRecording(int recordIndex) {
        if (chatAdapter != null && chatAdapter.getItem(recordIndex) != null) {
            chatAdapter.getItem(recordIndex).sendState = 1;
            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(recordIndex);
            if (holder != null) {
                holder.showSending();
            }
        }

    }

    /**
     * hasSubmitted is cleared before submitting the current line. The step advances only while a
     * later line exists, so the last line stays current.
     */
    public void onItemFinished() {
        if (AudioPlayer.getInstance().isPlaying(4)) {
            AudioPlayer.getInstance().stop();
            hideProgress();
        }
        else {
            if (AudioPlayer.getInstance().isPlaying(3)
                    || AudioPlayer.getInstance().isPlaying(0)) {
                this.clearChat();
                this.refreshAdapter();
            }
        }
        this.hasSubmitted = false;
        submitCurrentLine();
        if (currentIndex2 < talkData.lines.size() -1) {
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
     * Marks the line as sent (state 2). An off-screen row only gets the stored state.
     */
    public void playLineAt(int index) {
        if (chatAdapter != null && chatAdapter.getItem(index) != null) {
            chatAdapter.getItem(index).sendState = 2;
            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(index);
            if (holder != null) {
                holder.showSent();
            }
        }
    }

    public boolean isOwnItem(int itemId) {
        int userId = SyncManagerHolder.getInstance().getUserId();
        return itemId == userId;
    }

    /**
     * Reports one recording in the background. A failure is retried exactly once, and only for
     * error code 2. The thank-you toast appears whatever the outcome.
     */
    public class ReportTask extends AsyncTask<String, String, Boolean> {
        public String content;
        public RankedItem lesson;
        public int index;
        public int lessonNo;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = SyncManagerHolder.getInstance().reportRecording(content, lesson, lessonNo);

            if (!success) {
                int errCode = ErrorState.getErrorCode();
                // retry once on this error code
                if (errCode == 2) {
                    success = SyncManagerHolder.getInstance().reportRecording(content, lesson, lessonNo);
                }
            }
            return success;

        }
        @Override
        protected void onPostExecute(Boolean success) {
            AppUtils.showToastWithDuration("我们收到了您的举报", Toast.LENGTH_SHORT);

        }
    }

    /**
     * Makes up to 3 upload attempts. On success the line is marked as sent; after the third
     * failure playLine is called for the same position.
     */
    public class DownloadTask extends AsyncTask<String, String, Boolean> {
        private int retrys = 3;
        public String fileName;
        public String remotePath;
        public String audioPath;
        public int position;

        @Override
        protected Boolean doInBackground(String... params) {
            while (retrys > 0) {
                boolean success = Downloader.uploadFile(remotePath, fileName);
                if (success) {
                    return true;
                }
                else {
                    retrys--;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onVoiceSent(position);
            }
            else {
                playLine(position);
            }

        }
    }

    /**
     * One spoken line of the dialog. lineIndex is its position within the speaker's lines, and
     * buildCachePath uses it together with role.
     */
    static public class DialogLine {
        public String role;
        public String text;
        public String translation;
        public String audioUrl;
        public String imageUrl;
        public String backgroundUrl;
        public String avatar;
        public String audioFileName;
        public String audioPath;
        public String startTime;
        public String endTime;
        public int lineIndex;
        public String audioPath2;
        public boolean isSelected = false;
        public String status;
        public String avatarUrl;
        public boolean isMine;
    }

    /**
     * One role slot. lineIndexes lists the dialog lines this role speaks, and completed marks that
     * all of them are done.
     */
    static public class TalkRoomMember {
        public String name;
        public boolean completed;
        public boolean isSelected;
        public String audioUrl;
        public String iconName;
        public ArrayList<Integer> lineIndexes;
    }
}
