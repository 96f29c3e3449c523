package com.bradedex.xz_cidao.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.i0;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SoundEffects;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.common.media.AppCacheManager;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int NONE = -1;
    public static final String LIKE_HINT_FORMAT = "\u4eca\u5929\u914d\u300a%s\u300b\uff0c\u8981\u8ba4\u771f\u914d\u97f3\u54e6\u3002%s\uff0c\u5c31\u80fd\u6536\u83b7\u540c\u5b66\u4eec\u7684\u70b9\u8d5e\u4e86\u3002";
    public static final String LESSON_FORMAT = "\u4eca\u5929\u914d\u300a%s\u300b\uff0c\u8981\u8ba4\u771f\u914d\u97f3\u54e6\u3002%s\uff0c\u5c31\u80fd\u542c\u5230\u8001\u5e08\u7684\u8bb2\u89e3\u4e86\u3002";
    private RankedItem currentLesson;
    private Map<String, ChatMessage> lineCache;// key 为 user_id 与 line_idx
    private Map<String, Integer> roleIdByName;
    private MatchChatListAdapter chatAdapter;
    private int selectedRoleId;
    private RecyclerView recyclerView;
    private ActionButton recordButton;
    private ProgressWheel progressWheel;
    private ActionButton nextButton;
    private Mp3Recorder recorder;
    private ImageView cancelIconLeft;
    private ImageView avatarView2;
    private ArrayList<ChatMessage> chatMessages;
    String currentRoleName2;
    boolean hasSubmitted = false;
    boolean autoPlayEnabled = false;
    boolean inRolePlay = false;
    Handler handler = new Handler();
    /**
     * Sent as the group type by fetchReward and set back to 1000 after a successful reward.
     */
    int rewardGroupType = 1000;
    private ArrayList<RankedItem> allItems = new ArrayList<>();
    private ArrayList<RankedItem> lessonItems = new ArrayList<>();
    private ArrayList<TalkRoomMember> matchedRoles = new ArrayList<>();
    private ArrayList<TalkRoomMember> completedRoleSlots = new ArrayList<>();
    private ArrayList<ArrayList<Number>> sentLines = new ArrayList<>();
    private ArrayList<ArrayList<Number>> answeredNumbers = new ArrayList<>();
    private boolean voiceSent = false;
    private boolean accessRestricted = false;
    private int roomType = -1;
    private int currentIndex = -1;
    private int lessonIndex = -1;
    private int activeIndex = -1;
    private RoomData talkData = new RoomData();
    /**
     * -2 is restored on abort and -1 is set before role play. Neither value is a valid line index,
     * so prepareRecording and showRecordedButtons need a real index first.
     */
    private int currentIndex2 = -2;
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int roleIndex = 0;
    private boolean cancelled = false;
    private ArrayList evalResults = new ArrayList<>();
    private boolean isEvaluating = false;
    private Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };

    public static class TalkRoomMember {
        public String name;
        public String iconName;
        public String audioUrl;
        public ArrayList<Integer> lineIndexes;
        public boolean completed;
        public boolean isSelected;
    }

    public static class DialogLine {
        public String role;
        public String text;
        public String audioPath;
        public String translation;
        public String audioPath2;
        public String status;
        public String avatarUrl;
        public String startTime;
        public String endTime;
        public String backgroundUrl;
        public String imageUrl;
        public int lineIndex;
        public String avatar;
        public String audioFileName;
        public String audioUrl;
        public boolean isMine;
        public boolean isSelected = false;
    }

    public class LikeListTask extends LoadingTask {
        private ArrayList<String> likeUserNames = new ArrayList<>();

        public LikeListTask(String info) {
            super(info);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean succeed = SyncManagerHolder.getInstance().loadLikeUsers(likeUserNames);
            if (succeed == true) {
                return true;
            } else {
                // 错误码为 2 时重试一次
                if (ErrorState.getErrorCode() == 2) {
                    succeed = SyncManagerHolder.getInstance().loadLikeUsers(likeUserNames);
                    return succeed;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean succeed) {
            super.onPostExecute(succeed);
            if (succeed) {
                showLikeList(likeUserNames);
            } else {
                onLikeListFailed();
            }
        }
    }

    public class EvaluateTask extends LoadingTask {
        public int groupType;

        public EvaluateTask(String info) {
            super(info);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Cleared before the request so onRewardSuccess never reads a value from an earlier
            // call. The retry below reuses the list without clearing it again.
            evalResults.clear();
            int bookIndex = AppUtils.getBookIndex(NoteBookManager.session.currentBook());
            boolean succeed = SyncManagerHolder.getInstance().requestReward(bookIndex,
                    groupType, "voice_eval", evalResults);
            // 错误码为 2 时重试一次
            if (succeed == false && ErrorState.getErrorCode() == 2) {
                succeed = SyncManagerHolder.getInstance().requestReward(bookIndex, groupType, "voice_eval", evalResults);
            }
            return succeed;
        }

        @Override
        protected void onPostExecute(Boolean succeed) {
            super.onPostExecute(succeed);
            if (succeed) {
                onRewardSuccess();
            } else {
                onRewardFailed();
            }
        }
    }

    private enum UI_STATE {SELECT_ROLE_STATE, BEFORE_ROLE_PLAY_STATE, VOICE_PLAY_STATE, VOICE_RECORD_STATE, BEFORE_EVALUATE_STATE, EVALUATE_STATE}

    /**
     * Recomputes each role's completed flag from answeredNumbers. The IdValueN event is posted
     * only on a false-to-true change, so repeated calls never repeat it. isSelected mirrors
     * completed only when the lesson weight is 4; otherwise it is always cleared.
     */
    private void updateRoleProgress() {
        completedRoleSlots.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomMember r = talkData.roles.get(i);
            boolean before = r.completed;
            r.completed = hasAllRoleIds(answeredNumbers, r);
            if (currentLesson != null && currentLesson.weight == 4) {
                if (r.completed) {
                    r.isSelected = true;
                } else {
                    r.isSelected = false;
                }
            } else {
                r.isSelected = false;
            }
            if (!before && r.completed) {
                EventBus.e().n(new UiStateHolders.IdValueN(i));
            }
            completedRoleSlots.add(r);
        }
        // roleIndex becomes the first incomplete role. If every role is complete, roleIndex keeps
        // whatever value it had before.
        for (int i = 0; i < completedRoleSlots.size(); i++) {
            if (!completedRoleSlots.get(i).completed) {
                roleIndex = i;
                break;
            }
        }
        // Scrolls only outside auto play and only for roleIndex from 3 up to the last slot.
        if (!autoPlayEnabled && roleIndex > 2 && roleIndex < completedRoleSlots.size()) {
            recyclerView.K1(roleIndex);
        }
    }

    private void showAbortDialog(String content) {
        new MaterialDialog.e(this)
                .A(content)
                .J0("\u53d6\u6d88")
                .Z0("\u4e2d\u6b62")
                .r(new MaterialDialog.f() {
                    @Override
                    public void b(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    // Pending callbacks are removed before any state is reset, so a delayed step
                    // such as evaluateRunnable cannot fire into the restored role-selection state.
                    // sentLines is rolled back to answeredNumbers, discarding every line sent
                    // during this attempt.
                    @Override
                    public void d(MaterialDialog dialog) {
                        handler.removeCallbacksAndMessages(null);
                        sentLines.clear();
                        sentLines.addAll(answeredNumbers);
                        refreshRecordState();
                        currentIndex2 = -2;
                        uiState = UI_STATE.SELECT_ROLE_STATE;
                        updateRoleUi();
                        inRolePlay = false;
                    }
                })
                .f1();
    }

    /**
     * lessonItems and matchedRoles are filled in step, so the same index pairs an item with its
     * role. A role whose id is not positive, or that has no item whose count equals its id, adds
     * nothing. Only the first matching item is taken.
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
     * Returns true when there are no roles.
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
        new MaterialDialog.e(this)
                .A(content)
                .J0("\u53d6\u6d88")
                .Z0("\u9000\u51fa")
                .r(new MaterialDialog.f() {
                    @Override
                    public void b(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void d(MaterialDialog dialog) {
                        finish();
                    }
                })
                .f1();
    }

    private boolean isOnActiveLine() {
        return activeIndex == currentIndex;
    }

    private boolean recordFileExists(String name, int index) {
        File file = new File(buildCachePath(name, index));
        return file.exists();
    }

    /**
     * Caches, playback and the chat list are cleared before the recorder is created. The recording
     * goes to a temp file named from the role and line index of currentIndex2, which must be a
     * valid index into talkData.lines.
     */
    private void prepareRecording() {
        AppCacheManager.getInstance().clear();
        AudioPlayer.getInstance().stop();
        clearChat();
        refreshAdapter();
        hideProgress();
        DialogLine line = talkData.lines.get(currentIndex2);
        initRecorder(buildTempFilePath(line.role, line.lineIndex));
    }

    /**
     * item.count is used as the user id in the cache key. A role with no line indexes counts as
     * recorded.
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

    private void loadLikesOrFinish() {
        int likeCount = getLikeCount();
        // With no likes, the like list is skipped and the flow completes directly.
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

    /**
     * The privilege check overrides the restriction flag.
     */
    public boolean isAccessAllowed() {
        return SyncManagerHolder.getInstance().hasPrivilege() || !accessRestricted;
    }

    /**
     * total must be positive. Otherwise nothing is shown, which also avoids dividing by zero. With
     * total 4000 and elapsed 1000, the wheel starts at 0.25, spins at speed 0.25 and animates to
     * 1.0.
     */
    public void showRecordProgress(int total, int elapsed) {
        if (progressWheel != null && total > 0) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.h();
            float totalF = total;
            progressWheel.setInstantProgress(elapsed * 1.0f / totalF);
            progressWheel.setSpinSpeed(1000.0f / totalF);
            progressWheel.setProgress(1.0f);
        }
    }

    /**
     * The checks run in order: the file exists, then the chance threshold, then the duration. A
     * duration equal to getMaxDuration still passes; only a longer one is rejected.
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

    public void showRecordedButtons() {
        recordButton.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_voice_rerecord_green);
        nextButton.setVisibility(View.VISIBLE);
        // The last line gets the submit icon instead of the send icon.
        if (currentIndex2 == talkData.lines.size() - 1) {
            nextButton.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_post_voice_and_submit);
            nextButton.setImageSize(27.0f);
        } else {
            nextButton.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_talk_room_dialog_send_voice);
            nextButton.setImageSize(27.0f);
        }
    }

    public void loadRoomData() {
        DataFetchTask task = new DataFetchTask("\u83b7\u53d6\u6570\u636e\u4e2d...");
        // isLastPage is set only outside solo mode.
        task.isLastPage = !isSoloMode();
        task.execute(new String[0]);
    }

    public void refreshChatList() {
        chatAdapter.refresh();
    }

    public void addChatMessage(ChatMessage message) {
        stopAudio();
        chatAdapter.addMessage(message);
    }

    public void onRewardFailed() {
        showRewardError();
    }

    public void resetChatList() {
        chatAdapter.reset();
    }

    public void onRewardSuccess() {
        // The first element is formatted with %d, so it must be an integral type. A non-integral
        // value would make String.format throw.
        if (evalResults.size() > 0) {
            rewardGroupType = 1000;
            String hint = String.format("\u5b66\u4e60\u5956\u52b1\n\u6211\u7684\u91d1\u5e01+%d", evalResults.get(0));
            if (isSoloMode()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoundEffects.getInstance().play(5);
                        AppUtils.showLongToast(hint);
                    }
                }, 1500L);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoundEffects.getInstance().play(5);
                        AppUtils.showLongToast(hint);
                    }
                }, 1500L);
            }
        }
    }

    public void clearChat() {
        chatAdapter.clear();
    }

    public void fetchReward() {
        EvaluateTask task = new EvaluateTask("\u6b63\u5728\u83b7\u53d6\u5956\u52b1\u4e2d...");
        task.groupType = rewardGroupType;
        task.execute(new String[0]);
    }

    public void showCommError(int code, String message) {
        FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5",
                AppUtils.getErrorMessage(code, message), true, this);
    }

    public void stopAudio() {
        AudioPlayer.getInstance().stop();
    }

    public void onRoomDataLoaded(ArrayList<RankedItem> scores, ArrayList<RankedItem> matchScores, ArrayList<String> content) {
        resetLists();
        applyRoomData(scores, matchScores, content);
        if (roomType == 0) {
            if (isSoloMode()) {
                EventBus.e().n(new UiStateHolders.IntPair7(selectedRoleId, lessonIndex));
            }
        }
        // Moving to BEFORE_ROLE_PLAY_STATE sets currentIndex2 to -1 and roleIndex to 0. The move
        // happens only from SELECT_ROLE_STATE and only when hasMatchingScore is false.
        if (uiState == UI_STATE.SELECT_ROLE_STATE
                && !hasMatchingScore()) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            currentIndex2 = -1;
            roleIndex = 0;
        }

        if (!autoPlayEnabled) {
            prepareImageDownloads();
            computeRoleStates();
        }

        updateRoleUi();
        refreshRecordState();

        // A value of 90 or less shows a non-cancelable dialog whose two buttons both finish the
        // activity. A value from 91 to 96 shows a one-time warning. The hint flag is stored before
        // the dialog appears, so the warning is shown once even if it is never read.
        if (getRemainingChances() <= 90) {
            new MaterialDialog.e(this)
                    .k1("\u7981\u6b62\u53d1\u9001\u8bed\u97f3")
                    .A("\u5443\u2026\u4f60\u5df2\u7ecf\u88ab\u7ba1\u7406\u5458\u4eba\u5de5\u5ba1\u6838\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u4e0e\u8bed\u97f3\u5ba4\u6d3b\u52a8\u3002\u82e5\u662f\u60f3\u91cd\u65b0\u53c2\u4e0e\uff0c\u4f60\u53ef\u4ee5\u7533\u8bf7\u89e3\u5c01\uff0c\u8bf4\u660e\u7f18\u7531\u4ee5\u53ca\u4fdd\u8bc1\u4e0d\u518d\u72af\u6b64\u9519\u8bef\uff0c\u7ba1\u7406\u5458\u4f1a\u5b9a\u671f\u4eba\u5de5\u5ba1\u6838\uff0c\u89c6\u60c5\u51b5\u8003\u8651\u662f\u5426\u89e3\u5c01\u3002")
                    .t(false)
                    .Z0("\u7533\u8bf7\u89e3\u5c01")
                    .J0("\u9000\u51fa")
                    .T0(new MaterialDialog.l() {
                        @Override
                        public void a(@i0 MaterialDialog dialog, @i0 DialogAction which) {
                            openComment();
                            finish();
                        }
                    })
                    .R0(new MaterialDialog.l() {
                        @Override
                        public void a(@i0 MaterialDialog dialog, @i0 DialogAction which) {
                            finish();
                        }
                    })
                    .f1();
        } else if (getRemainingChances() <= 96) {
            boolean hintshown = UserPrefs.isUserHint("hint_talk_room_reputation_group_warning_hint");
            if (!hintshown) {
                UserPrefs.setUserHint(true, "hint_talk_room_reputation_group_warning_hint");
                new MaterialDialog.e(this)
                        .k1("\u8f7b\u5ea6\u8b66\u544a")
                        .A("\u6211\u4eec\u6536\u5230\u4e3e\u62a5\u6216\u8005\u76d1\u6d4b\u5230\u4f60\u6709\u4e0d\u8ba4\u771f\u6717\u8bfb\u7684\u60c5\u51b5\uff0c\u7ed9\u4e88\u4f60\u4e00\u6b21\u8f7b\u5ea6\u8b66\u544a\u3002\u8bf7\u4f60\u53cd\u601d\u4e0b\u4e4b\u524d\u7684\u6717\u8bfb\u662f\u5426\u6709\u4e0d\u591f\u8ba4\u771f\uff0c\u542b\u7cca\u4e0d\u6e05\u7684\u5730\u65b9\u5462\u3002\u591a\u6b21\u6536\u5230\u8b66\u544a\uff0c\u6709\u53ef\u80fd\u88ab\u4eba\u5de5\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u52a0\u6d3b\u52a8\u54e6\u3002\uff08\u8ba4\u771f\u53c2\u4e0e\u6d3b\u52a8\uff0c\u4e00\u6bb5\u65f6\u95f4\u540e\u4f1a\u81ea\u52a8\u89e3\u9664\u8b66\u544a\uff09")
                        .t(false)
                        .Z0("OK")
                        .f1();
            }
        }
    }

    public void stopRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
        stopPlayback();
        clearPendingRecord();
    }

    ChatMessage buildLineInfo(int index) {
        ChatMessage chatMessage = null;
        if (index < 0 || index >= talkData.lines.size()) {
            return null;
        }
        DialogLine line = talkData.lines.get(index);
        chatMessage = new ChatMessage();
        int score2 = 0;
        if (roleIdByName.containsKey(line.role)) {
            score2 = roleIdByName.get(line.role);
        }

        // A cached message is the same instance held in lineCache, so the assignments below
        // overwrite that cached entry. When the role has an id but no cached line, score2 is reset
        // to 0 and a fresh message is filled in instead.
        if (score2 != 0) {
            String uid = String.format("user_id%d-line_idx-%d", score2, line.lineIndex);
            if (lineCache.containsKey(uid)) {
                chatMessage = lineCache.get(uid);
                chatMessage.roleName = line.role;
                chatMessage.audioPath = line.audioPath;
                chatMessage.translation = line.translation;
            } else {
                score2 = 0;
            }
        }
        if (score2 == 0) {
            chatMessage.roleName = line.role;
            chatMessage.audioPath = line.audioPath;
            chatMessage.translation = line.translation;

            // These two role names get kind 1 and seat 0. Any other role gets seat -(i + 1) from
            // its position in talkData.roles, so the role at index 2 gets -3. With duplicate names
            // the last match wins, and an unknown role stays at 0.
            int seatIndex = 0;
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
            // Duration is (end - start) / 1000 from parseTimeToMillis. For example, 5500 and 2000
            // give 3.5. Without both times the duration is 0 and audioPath2 is used instead.
            if (!TextUtils.isEmpty(line.startTime)
                    && !TextUtils.isEmpty(line.endTime)) {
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
        voiceSent = true;
        // Outside solo mode, the local file for this line is deleted after a successful send.
        if (currentLesson != null && !isSoloMode()) {
            File file = new File(AudioPlayer.getFilePath(
                    AppUtils.buildLineFileName(currentLesson.count, currentLesson.roomId, index)));
            if (file.exists()) {
                file.delete();
            }
        }
        // Only the last line can advance the step, and only when every line of the role at
        // roleIndex has a record in sentLines. Otherwise the user stays on the last line with a
        // toast and nothing advances.
        if (index == talkData.lines.size() - 1) {
            if (!hasAllRoleIds(sentLines, talkData.roles.get(roleIndex))) {
                AppUtils.showLongToast("\u672a\u5b8c\u6210\u5f53\u524d\u89d2\u8272\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u6709\u8bed\u97f3\u4e0a\u4f20\u5931\u8d25");
                return;
            }
            advanceStep();
        }
    }
}
