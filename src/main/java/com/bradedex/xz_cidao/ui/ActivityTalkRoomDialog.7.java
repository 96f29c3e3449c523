package com.bradedex.xz_cidao.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int NONE = -1;
    /**
     * Takes two %s arguments.
     */
    public static final String LIKE_HINT_FORMAT = "\u4eca\u5929\u914d\u300a%s\u300b\uff0c\u8981\u8ba4\u771f\u914d\u97f3\u54e6\u3002%s\uff0c\u5c31\u80fd\u6536\u83b7\u540c\u5b66\u4eec\u7684\u70b9\u8d5e\u4e86\u3002";
    public static final String ALL_ROLES_DONE_HINT = "\u5df2\u5b8c\u6210\u5168\u90e8\u89d2\u8272\uff0c\u53d1\u5e03\u626e\u6f14\u5c31\u80fd\u6536\u83b7\u540c\u5b66\u4eec\u7684\u70b9\u8d5e\u4e86\u3002";
    private RankedItem currentLesson;
    private RecyclerView chatRecycler;
    private ArrayList<String> voiceUploadUrls;
    private MatchChatListAdapter chatAdapter;
    private String currentVideoKey;
    private ActionButton nextButton;
    private Mp3Recorder recorder;
    private ArrayList<ChatMessage> chatMessages;
    String currentRoleName;
    int lessonIndex;
    int finishedPlayCount;
    boolean currentLineRecorded = false;
    boolean playFinished = false;
    Handler handler = new Handler();
    int submitRequestCode = 1000;
    private ArrayList<ArrayList<Number>> voiceScores = new ArrayList<>();
    private boolean submitOnFinish = false;
    private int roomType = -1;
    private int eventId = 0;
    private RoomData talkData = new RoomData();
    // -4: before evaluate, -3: evaluate, -2: select role, -1: before role play, >= 0: line index
    private int currentIndex = -2;
    /**
     * Starts in role selection, matching currentIndex -2.
     */
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int roleIndex = 0;
    private boolean isRecording = false;
    private ArrayList evalResults = new ArrayList<>();
    private boolean isReady = false;
    private boolean busy = false;
    private Runnable autoAdvanceRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvance();
        }
    };

    // Starts recording once the button has been held for the long-press timeout
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                isReady = true;
                beginRecording();
            }
        }
    };

    public static class TalkRoomMember {
        public String name;
        public String iconName;
        public String iconUrl;
        public ArrayList<Integer> lineIndexes;
        public boolean isSelected;
        public boolean completed;
    }

    /**
     * A non-empty editedText is shown instead of text. played gates advanceStep on this line.
     */
    public static class DialogLine {
        public String role;
        public String roleTitle;
        public String avatarUrl;
        public String displayName;
        public String text;
        public String editedText;
        public String translation;
        public String startTime;
        public String endTime;
        public String audioFileName;
        public String note;
        public int lineIndex;
        public String imageUrl;
        public String scene;
        public String audioUrl;
        public boolean played;
        public boolean isSelected = false;
    }

    public class FetchRolesTask extends LoadingTask {
        private ArrayList<String> roleNames = new ArrayList<>();

        public FetchRolesTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // roleNames is shared by both attempts.
            boolean success = SyncManagerHolder.getInstance().fetchRoleNames(roleNames);
            // retries once when the first call fails with error code 2
            return !success && ErrorState.getErrorCode() == 2 ? SyncManagerHolder.getInstance().fetchRoleNames(roleNames) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onRolesLoaded(roleNames);
            } else {
                onRolesLoadFailed();
            }
        }
    }

    public class EvaluateTask extends LoadingTask {
        public int groupType;

        public EvaluateTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The list is cleared once before the first call, and a retry fills the same list.
            evalResults.clear();
            int bookIndex = AppUtils.getBookIndex(NoteBookManager.session.getBookName());
            boolean success = SyncManagerHolder.getInstance().fetchVoiceEval(bookIndex, groupType, "voice_eval", evalResults);
            // Retries once, only when the first call failed with error code 2.
            return !success && ErrorState.getErrorCode() == 2
                    ? SyncManagerHolder.getInstance().fetchVoiceEval(bookIndex, groupType, "voice_eval", evalResults) : success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                onEvaluateLoaded();
            } else {
                onEvaluateFailed();
            }
        }
    }

    public class UploadVoiceTask extends AsyncTask<String, String, Boolean> {
        public String videoKey;
        public String filePath;
        public String uploadUrl;
        public int index;
        private int retriesLeft = 3;

        @Override
        protected Boolean doInBackground(String... params) {
            // Up to three attempts, with no pause between them.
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
                onVoiceUploaded(index);
            } else {
                onVoiceUploadFailed(index);
            }
        }
    }

    /**
     * Plays from the local recording first, then from a downloaded copy of audioUrl, then by
     * streaming if the network is up. A segment is played only when both start and end times are
     * set. A null message is ignored. A message with neither path nor URL only stops the current
     * audio.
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
     * Negative stored counts are shown as 0.
     */
    public int getLikeCount() {
        return Math.max(0, SyncManagerHolder.getInstance().readLikeCount());
    }

    /**
     * Unlike the like and played counts, this value is not clamped.
     */
    public int getRemainingChances() {
        return SyncManagerHolder.getInstance().readRemainingChances();
    }

    public int getPlayedCount() {
        return Math.max(0, SyncManagerHolder.getInstance().readPlayedCount());
    }

    /**
     * An empty path does nothing. If startRecording throws, the exception is only printed, and
     * neither the refresh nor the timer runs.
     */
    public void initRecorder(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        try {
            File outputFile = new File(audioPath);
            recorder = new Mp3Recorder(outputFile);
            recorder.startRecording();
            runPendingRefresh();
            startTimer();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Moves the room one step through its states. Negative indexes are screens and indexes from 0
     * up are dialogue lines. Every pending callback and message on handler is dropped first, so a
     * queued auto-advance cannot run after a manual step.
     */
    public void advanceStep() {
        handler.removeCallbacksAndMessages(null);
        int index = this.currentIndex;
        // Only a line that is in range and not yet played blocks the step. Negative states always
        // advance.
        if (index >= 0 && index < talkData.lines.size() && !talkData.lines.get(this.currentIndex).played) {
            return;
        }
        int previousIndex = this.currentIndex;
        // With an empty line list, size() - 1 is -1, so the step out of "before role play" takes
        // this last-line branch.
        if (previousIndex == talkData.lines.size() - 1) {
            onLastLineReached();
            if (shouldEvaluate()) {
                this.currentIndex = -4;
            } else {
                this.currentIndex = -2;
                // The run's scores are only submitted here when uploads are enabled and
                // submitOnFinish is set. This path uses request code 1000 with hasForward false.
                if (isUploadEnabled() && submitOnFinish) {
                    submitRequestCode = 1000;
                    ArrayList<RankedItem> list = new ArrayList<>();
                    SubmitRoleTask task = new SubmitRoleTask("\u901a\u4fe1\u4e2d");
                    task.stage = SyncManagerHolder.getInstance().getStage();
                    task.voiceItems = voiceScores;
                    task.roleMembers = list;
                    task.guid = currentVideoKey;
                    task.hasForward = false;
                    task.execute();
                }
            }
        } else {
            this.currentIndex++;
        }
        // Stops audio and the recorder and resets the record button before the next state builds
        // its UI.
        stopPlayback();
        int step = this.currentIndex;
        if (step == -4) {
            uiState = UI_STATE.BEFORE_EVALUATE_STATE;
        } else if (step == -3) {
            uiState = UI_STATE.EVALUATE_STATE;
        } else if (step == -2) {
            uiState = UI_STATE.SELECT_ROLE_STATE;
            // Room type 2 keys the group offset by event id as well as video key.
            if (roomType == 2) {
                UserPrefs.addMatchGroupOffsetAt(currentVideoKey, eventId, 1);
            } else {
                UserPrefs.addMatchGroupOffset(currentVideoKey, 1);
            }
            finishedPlayCount++;
            playFinished = true;
        } else if (step == -1) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            showRolePlayIntro();
        } else {
            // roleIndex must point into talkData.roles. Lines whose role equals the chosen role
            // are recorded by the user, and all others are played back.
            String roleName = talkData.roles.get(roleIndex).name;
            DialogLine line = talkData.lines.get(this.currentIndex);
            boolean isMyLine = roleName.equals(line.role);
            String empty = "";
            if (isMyLine) {
                uiState = UI_STATE.VOICE_RECORD_STATE;
                ChatMessage message = new ChatMessage();
                message.userId = SyncManagerHolder.getInstance().getUserId();
                message.nickname = SyncManagerHolder.getInstance().getNickname();
                message.lineIndex = line.lineIndex;
                message.role = line.role;
                message.roleAvatar = line.avatarUrl;
                message.roleDisplayName = line.displayName;
                String text;
                if (TextUtils.isEmpty(line.editedText)) {
                    text = line.text;
                } else {
                    text = line.editedText;
                }
                message.text = text;
                // The translation is blanked only when it equals the shown text. An empty text
                // keeps the translation.
                message.translation = TextUtils.isEmpty(text) || !message.text.equals(line.translation) ? line.translation : empty;
                message.note = line.note;
                // If a positive recorded duration already exists for this line and a lesson is
                // loaded, the earlier recording is reused. The line then counts as played, so the
                // next press is not blocked.
                if (getRecordedDuration(voiceScores, message.lineIndex) > 0.0F && currentLesson != null) {
                    message.duration = getRecordedDuration(voiceScores, message.lineIndex);
                    if (isNewVoicePath()) {
                        RankedItem lesson = currentLesson;
                        message.audioUrl = AppUtils.buildVoiceUrlV2(lesson.creator, lesson.id, message.lineIndex);
                    } else {
                        RankedItem lesson = currentLesson;
                        message.audioUrl = AppUtils.buildVoiceUrl(lesson.creator, lesson.id, message.lineIndex);
                    }
                    line.played = true;
                    currentLineRecorded = true;
                } else {
                    message.isPlayOnly = true;
                    if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                        // Duration is in seconds. For example, if the times parse to 1500 and
                        // 4000, the duration is 2.5.
                        message.duration = (parseTimeToMillis(line.endTime) - parseTimeToMillis(line.startTime)) / 1000.0F;
                        message.startTime = line.startTime;
                        message.endTime = line.endTime;
                        message.audioUrl = line.audioUrl;
                    }
                    currentLineRecorded = false;
                    // Stays unplayed until submitRecordedLine accepts a recording, so advanceStep
                    // refuses to move past this line.
                    line.played = false;
                }
                appendMessage(message);
            } else {
                uiState = UI_STATE.VOICE_PLAY_STATE;
                ChatMessage message = getChatMessage(this.currentIndex);
                String text;
                if (TextUtils.isEmpty(line.editedText)) {
                    text = line.text;
                } else {
                    text = line.editedText;
                }
                message.text = text;
                message.translation = TextUtils.isEmpty(text) || !message.text.equals(line.translation) ? line.translation : empty;
                message.note = line.note;
                appendMessage(message);
                // Other roles' lines count as played at once, so the next press moves on.
                line.played = true;
            }
            // The last line shows the check-mark icon at size 24, and every other line shows the
            // next icon at size 18.
            if (this.currentIndex == talkData.lines.size() - 1) {
                nextButton.setImageResource(R.drawable.ic_voice_check_mark);
                nextButton.setImageSize(24.0F);
            } else {
                nextButton.setImageResource(R.drawable.ic_voice_play_next_green);
                nextButton.setImageSize(18.0F);
            }
        }
        int nextIndex;
        if (previousIndex >= 0 && previousIndex < talkData.lines.size() && (nextIndex = this.currentIndex) >= 0 && nextIndex < talkData.lines.size()) {
            DialogLine previousLine = talkData.lines.get(previousIndex);
            DialogLine nextLine = talkData.lines.get(this.currentIndex);
            if (!previousLine.scene.toString().equals(nextLine.scene.toString())) {
                showScene(nextLine.lineIndex);
            }
        } else if (this.currentIndex == 0) {
            showScene(0);
        }
        updateUiState();
        refreshButtons();
    }

    public void requestRecordPermission() {
        PermissionUtils.requestRecordPermission(this);
    }

    /**
     * Recording starts only after the system long-press timeout, through message 0 on
     * messageHandler. Old messages are removed first so repeated presses queue at most one start.
     */
    public void onRecordPress() {
        positionHintView();
        if (hasRecordPermission()) {
            isReady = false;
            busy = false;
            messageHandler.removeMessages(0);
            messageHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
        } else {
            requestRecordPermission();
        }
    }

    /**
     * A release before the timeout cancels the start and shows a hint toast. After the start, it
     * finishes the recording. While busy is set, the release is ignored.
     */
    public void onRecordRelease() {
        if (hasRecordPermission() && !busy) {
            messageHandler.removeMessages(0);
            if (!isReady) {
                AppUtils.showToastWithDuration("\u6309\u4f4f\u5f00\u59cb\u5f55\u97f3", 0);
            } else {
                finishRecording();
            }
        }
    }

    public void stopPlayback() {
        AudioPlayer.getInstance().stop();
        stopRecorder();
        resetRecordButton();
        hideProgress();
    }

    public void scrollToLast() {
        RecyclerView view = chatRecycler;
        if (view != null) {
            MatchChatListAdapter adapter = chatAdapter;
            if (adapter != null) {
                view.C1(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Only a recording that passes checkRecordValid is used. If the chat list already holds a
     * message at currentIndex, such as the play-only message added by advanceStep, it is turned
     * into the recorded one. Otherwise a new message is appended.
     */
    public void submitRecordedLine() {
        DialogLine line = talkData.lines.get(this.currentIndex);
        if (checkRecordValid(line.role, line.lineIndex)) {
            line.played = true;
            String recordPath = getRecordPath(line.role, line.lineIndex);
            float duration = getAudioDuration(recordPath);
            ChatMessage newMessage = new ChatMessage();
            int size = chatMessages.size();
            int index = this.currentIndex;
            String empty = "";
            if (size > index) {
                ChatMessage existing = chatMessages.get(index);
                existing.duration = duration;
                existing.cachePath = recordPath;
                // 1 marks the voice as pending. markVoiceSent and markVoiceFailed both set it back
                // to 0.
                existing.sendState = 1;
                // Clearing the times makes playMessage play the whole recording instead of a
                // segment.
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
                existing.note = line.note;
                existing.isPlayOnly = false;
                chatAdapter.o(this.currentIndex);
            } else {
                newMessage.userId = SyncManagerHolder.getInstance().getUserId();
                newMessage.nickname = SyncManagerHolder.getInstance().getNickname();
                newMessage.avatarUrl = SyncManagerHolder.getInstance().getAvatarUrl();
                newMessage.userLevel = SyncManagerHolder.getInstance().getUserLevel();
                newMessage.userTitle = SyncManagerHolder.getInstance().getUserTitle();
                newMessage.lineIndex = line.lineIndex;
                newMessage.role = line.role;
                newMessage.roleAvatar = line.avatarUrl;
                newMessage.roleDisplayName = line.displayName;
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
                newMessage.note = line.note;
                appendMessage(newMessage);
            }
            if (isUploadEnabled()) {
                // No upload starts when the line index has no entry in voiceUploadUrls. When
                // uploads are disabled, the line is reported as uploaded at once.
                if (line.lineIndex < voiceUploadUrls.size()) {
                    String uploadUrl = voiceUploadUrls.get(line.lineIndex);
                    uploadVoice(this.currentIndex, recordPath, uploadUrl);
                }
            } else {
                onVoiceUploaded(this.currentIndex);
            }
        }
    }

    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordPermission(this);
    }

    /**
     * An empty URL fails at once with a toast and the failure callback, so no task is started.
     */
    public void uploadVoice(int index, String filePath, String uploadUrl) {
        if (TextUtils.isEmpty(uploadUrl)) {
            AppUtils.showLongToast("Error, no put voice url");
            onVoiceUploadFailed(index);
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
     * A bundled drawable named by iconName takes precedence, and an unknown name leaves the image
     * unchanged. A URL icon is cached at resolvePath and downloaded only when that file is
     * missing.
     */
    public void loadRoleIcon(ImageView imageView, TalkRoomMember member) {
        if (!TextUtils.isEmpty(member.iconName)) {
            int drawableId = AppUtils.getDrawableId(member.iconName);
            if (drawableId != 0) {
                imageView.setImageResource(drawableId);
            }
        } else if (!TextUtils.isEmpty(member.iconUrl)) {
            String localPath = AudioPlayer.resolvePath(member.iconUrl);
            File file = new File(localPath);
            if (!file.exists()) {
                new AvatarLoadTask(member.iconUrl, localPath, new Runnable() {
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

    public void markVoiceSent(int index) {
        MatchChatListAdapter adapter = chatAdapter;
        if (adapter != null && adapter.getMessage(index) != null) {
            chatAdapter.getMessage(index).sendState = 0;
            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(index);
            if (holder != null) {
                holder.showUploadDone();
            }
        }
    }

    public void markVoiceFailed(int index) {
        chatAdapter.getMessage(index).sendState = 0;
        MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(index);
        if (holder != null) {
            holder.showUploadFailed();
        }
    }

    /**
     * Acts only while the wheel is visible.
     */
    public void hideProgress() {
        View wheel = progressWheel;
        if (wheel != null && wheel.getVisibility() == View.VISIBLE) {
            progressWheel.i();
            progressWheel.setVisibility(View.GONE);
        }
    }

    public void setRecording(boolean recording) {
        this.isRecording = recording;
    }

    /**
     * Scrolls to the new last item after adding.
     */
    public void appendMessage(ChatMessage message) {
        chatAdapter.addMessage(message);
        chatRecycler.K1(chatAdapter.getItemCount() - 1);
    }

    @Override
    public void onBackPressed() {
        // Leaving mid-run asks to abort only when there is a matching score. Otherwise it asks to
        // exit the room.
        if (uiState != UI_STATE.SELECT_ROLE_STATE && hasMatchingScore()) {
            confirmAbort("\u662f\u5426\u4e2d\u6b62\u626e\u6f14");
        } else {
            confirmExit("\u9000\u51fa\u8bed\u97f3\u5ba4");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.banTextView:
                showBanDialog();
                break;
            case R.id.roleAvatorImage:
            case R.id.startRolePlayView:
                // The role mapping and list are rebuilt before the step out of role selection.
                rebuildRoleMapping();
                dismissShowcase();
                resetRoleList();
                // falls through to advance the step
            case R.id.evaluateView:
                advanceStep();
                break;
            case R.id.likeNumberGroup:
                openLikeList();
                break;
            case R.id.nextActionButton3:
                if (resultShown) {
                    closeResult();
                    break;
                }
                // On the last line the run cannot finish while the chosen role is incomplete, for
                // example after a failed upload.
                if (currentIndex == talkData.lines.size() - 1 && !isRoleComplete(voiceScores, talkData.roles.get(roleIndex))) {
                    AppUtils.showLongToast("\u672a\u5b8c\u6210\u5f53\u524d\u89d2\u8272\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u6709\u8bed\u97f3\u4e0a\u4f20\u5931\u8d25");
                    return;
                }
                advanceStep();
                break;
            case R.id.nextRoleView:
                // Does nothing once every role is done. After a finished run, data is fetched
                // again before the next role starts.
                if (areAllRolesComplete(allScores)) {
                    return;
                }
                if (playFinished) {
                    loadFetchData();
                }
                resetRoleList();
                advanceStep();
                break;
            case R.id.playRecordVoice_ActionButton:
                togglePlayback();
                break;
            case R.id.postVoiceView:
                if (areAllRolesComplete(allScores)) {
                    // Posting uses request code 998 with hasForward true, unlike the automatic
                    // submit, which uses 1000.
                    submitRequestCode = 998;
                    ArrayList<RankedItem> list = new ArrayList<>();
                    SubmitRoleTask task = new SubmitRoleTask("\u901a\u4fe1\u4e2d");
                    task.stage = SyncManagerHolder.getInstance().getStage();
                    task.voiceItems = voiceScores;
                    task.roleMembers = list;
                    task.guid = currentVideoKey;
                    task.hasForward = true;
                    task.execute();
                    break;
                }
                AppUtils.showLongToast("\u8bf7\u5148\u5b8c\u6210\u5168\u90e8\u89d2\u8272");
                break;
            case R.id.skipEvaluateView:
                sendTalkRequest();
                break;
            case R.id.teacherClassView:
                openTeacherClass();
                break;
            default:
                break;
        }
    }
}
