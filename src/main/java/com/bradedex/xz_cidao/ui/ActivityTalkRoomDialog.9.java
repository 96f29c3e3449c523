package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.BookProgress;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.Downloader;
import app.data.ErrorState;
import java.util.ArrayList;
import java.util.Set;
import org.json.JSONObject;

/**
 * Screen for a role-played dialog room. Its onEvent and onEventMainThread methods receive
 * UiStateHolders events. The inner AsyncTasks make the network calls and report back through this
 * activity's methods on the main thread.
 */
public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int NONE = -1;
    public static final String LIKE_HINT_FORMAT = "\u4eca\u5929\u914d\u300a%s\u300b\uff0c\u8981\u8ba4\u771f\u914d\u97f3\u54e6\u3002%s\uff0c\u5c31\u80fd\u6536\u83b7\u540c\u5b66\u4eec\u7684\u70b9\u8d5e\u4e86\u3002";
    public static final String LESSON_FORMAT = "\u4eca\u5929\u914d\u300a%s\u300b\uff0c\u8981\u8ba4\u771f\u914d\u97f3\u54e6\u3002%s\uff0c\u5c31\u80fd\u542c\u5230\u8001\u5e08\u7684\u8bb2\u89e3\u4e86\u3002";
    String currentRoleName;
    int lessonIndex;
    // View declarations
    private ImageView cancelIconLeft;
    private TextView cancelHintText;

    private ViewGroup roleLayout;
    private ViewGroup completeLayout;
    private ImageView avatarView2;
    private ImageView avatarView3;

    private RecyclerView completeRolesList;

    private ViewGroup completeView;
    private ViewGroup evaluateLayout;
    private ViewGroup finishLayout;
    private ViewGroup allRoleCompleteView;

    private RecyclerView chatRecycler;
    private MatchChatListAdapter chatAdapter;
    private ActionButton actionButton;
    int evalCount;
    String dataPath;
    private String currentVideoKey;
    boolean isFirstEnter = true;
    boolean isFirstRecord = true;
    boolean cancelled = false;
    boolean isPlaying = false;
    boolean isEvaluated = false;
    boolean hasSubmitted = false;
    /**
     * This is created on the main thread while the activity is built, so it posts to the main
     * looper.
     */
    Handler handler = new Handler();
    /**
     * Starts at 1000 and is set to 999 once a room submit succeeds.
     */
    int condition = 1000;
    private ArrayList<RankedItem> allItems = new ArrayList<>();
    private ArrayList<TalkRoomMember> completedRoleSlots = new ArrayList<>();

    /**
     * Read by the submit and fetch tasks on their worker threads.
     */
    private int eventIdValue = 0;
    private RoomData talkData = new RoomData();
    /**
     * -2 is not a valid line index. It must be set before the recording events read
     * talkData.lines.
     */
    private int currentIndex2 = -2;

    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private ShowcaseView showcaseView = null;
    private int roleIndex = 0;
    private boolean isRecording = false;
    private ArrayList evalResults = new ArrayList();
    private boolean busy = false;

    /**
     * Choosing the second entry plays the line's standard audio between its start and end times.
     * Choosing it on the row that is already playing stops playback instead of restarting.
     * listItem.lineIndex must be a valid index into talkData.lines.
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
                                if (rankedItem.itemId == listItem.itemId) {
                                    showReportConfirm(allItems.get(i), listItem.lineIndex);
                                    break;
                                }
                            }
                            if (isOwnItem(listItem.itemId)) {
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
                                if (chatAdapter.getMessageAt(index) != null) {
                                    AudioPlayer.getInstance().stop();
                                    chatAdapter.showTranslation(index);
                                    // Both times must be present. If not, the translation is still
                                    // shown, but nothing plays.
                                    if (!TextUtils.isEmpty(dialogLine.startTime) && !TextUtils.isEmpty(dialogLine.endTime)) {
                                        chatAdapter.setPlayingPosition(index);
                                        playOrStopRecord(dialogLine.audioUrl, parseTimeToMillis(dialogLine.startTime), parseTimeToMillis(dialogLine.endTime));
                                    }
                                    if ((index == chatAdapter.getItemCount() - 1) && (chatRecycler != null) && (chatAdapter != null)) {
                                        chatRecycler.K1(chatAdapter.getItemCount() - 1);
                                        return;
                                    }
                                    return;
                                }
                            } else {
                                stopPlayer();
                                clearChat();
                                refreshAdapter();
                                return;
                            }
                        }
                    }
                })
                .t(true)
                .f1();
    }

    /**
     * This is true only when a stored group name exists, equals eventId, and was used recently.
     * eventId must not be null, because equals is called on it.
     */
    public boolean isSessionValid(String eventId) {
        String previous = UserPrefs.getQuestTalkGroupName();
        if (TextUtils.isEmpty(previous)) {
            return false;
        }
        if (!eventId.equals(previous)) {
            return false;
        }
        // The comparison is strict: exactly 1,800,000 ms (30 × 60 × 1000) after the stored time
        // already counts as expired. A stored time in the future gives a negative difference, so
        // it stays valid.
        long lastUse = UserPrefs.getQuestTalkGroupTime();
        // valid for 30 minutes
        return (System.currentTimeMillis() - lastUse) < 1800000L;
    }

    public void showActionButton() {
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Which branch runs depends on the hint text equalling this exact literal. If the hint wording
     * changes elsewhere, every recording ends up in deleteRecordedFile. currentIndex2 must already
     * point at a real line; its initial -2 does not.
     */
    public void onEventMainThread(UiStateHolders.RecordFinishEvent recordFinishEvent) {
        if (cancelHintText.getText().equals("\u4e0a\u6ed1\u53d6\u6d88")) {
            // The file is moved to the cache path before it is checked. A record that fails the
            // check stays moved, and no buttons appear.
            renameToCachePath();
            DialogLine currentLevel = this.talkData.lines.get(currentIndex2);
            boolean validRecord = checkRecordValid(currentLevel.role, currentLevel.lineIndex);
            if (validRecord) {
                showRerecordButton();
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
     * Check marks fade in one after another, 500 ms apart, and only rows whose holder exists take
     * a slot. With three visible rows they start at 0, 500 and 1000 ms, the panel fade-out starts
     * at 1750 ms (1500 + 250) and lasts 250 ms, so the next view appears from about 2000 ms. The
     * panel is unclickable for the whole sequence.
     */
    public void onEvent(UiStateHolders.RecordSavedEvent recordSavedEvent) {
        evaluateLayout.setClickable(false);
        int duration = 0;
        for (int j = 0; j < completedRoleSlots.size(); j++) {
            // A null holder means the row is not laid out. It is skipped and does not push back
            // the later marks.
            RoleAdapter.RoleViewHolder holder = (RoleAdapter.RoleViewHolder) completeRolesList.i0(j);
            if (holder != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
                        anim.setDuration(500);
                        // Fill-after keeps the mark fully opaque once the fade ends, instead of
                        // snapping back.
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
                        // With no videos the all-roles-complete view is shown. Otherwise the
                        // finish layout is shown. The two are never shown together.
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

    public void onEventMainThread(UiStateHolders.RecordErrorEvent failed) {
        AppUtils.showLongToast("\u5f55\u97f3\u51fa\u9519\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u8bed\u97f3\u5ba4\u91cd\u8bd5");
        deleteRecordedFile();

        hideHintLayout();
    }

    /**
     * A null or empty set is ignored. Several matching ids still cause only one refresh, because
     * the loop returns on the first match.
     */
    public void onEvent(UiStateHolders.StringSetEvent stringSetEvent) {
        if (stringSetEvent.names == null || stringSetEvent.names.isEmpty()) {
            return;
        }

        Set<String> idList = stringSetEvent.names;

        for (String id : idList) {
            if (AppUtils.isTalkGroupCode(id)) {
                refreshTalkGroup(true);
                return;
            }
        }
    }

    /**
     * The first value selects the action, and unknown values are ignored. For 4, a non-positive
     * stage returns without hiding the progress, and the third value is passed through.
     */
    public void onEvent(UiStateHolders.TripleIdValue idVal) {
        switch (idVal.first) {
            case -1: {
                hideProgress();
                break;
            } case 0: {
                hideProgress();
                notifyChatChanged();
                break;
            } case 3: {
                hideProgress();
                clearChatList();
                break;
            } case 4: {
                int loadVoiceStage = idVal.second;
                if (loadVoiceStage <= 0) {
                    return;
                }
                showDownloadProgress(loadVoiceStage, idVal.third);
                break;
            }
            default:
                break;
        }

    }

    /**
     * The position is read before the chat state is cleared. The value passed on is the one from
     * when the event arrived.
     */
    public void onEvent(UiStateHolders.StandardVoiceStateEvent standardVoiceEvent) {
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
                // The hint is offered only while recording and not cancelled. The flag is stored
                // before the hint is shown, so it is never offered again, even if showing it
                // throws.
                if ((uiState == UI_STATE.VOICE_RECORD_STATE) && !cancelled) {
                    boolean hintExisting = UserPrefs.isUserHint("hint_first_use_match_talk_room_standard_voice_hint");
                    if (!hintExisting) {
                        UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_standard_voice_hint");
                        showShowcaseHint();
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

    /**
     * Codes 0, 3 and 4 all have the same effect.
     */
    public void onEvent(UiStateHolders.VoiceStateEvent voiceStateEvent) {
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

    /**
     * Only messages with op "user" are handled; optString gives "" when op is missing. Such
     * messages are expected to carry a "data" object, and only cmd "user_like" acts.
     */
    public void onEvent(UiStateHolders.JsonWrapper eventJidJson) {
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

    private enum UI_STATE {
        SELECT_ROLE_STATE,
        BEFORE_ROLE_PLAY_STATE,
        VOICE_PLAY_STATE,
        VOICE_RECORD_STATE,
        BEFORE_EVALUATE_STATE,
        EVALUATE_STATE
    }

    public static class TalkRoomMember {
        public String roleName;
        public String avatarUrl;
        public String userName;
        public ArrayList<Integer> lineIndexes;
        public boolean selected;
        public boolean completed;
    }

    /**
     * Its lists stay null until filled. The fetch task dereferences roles and lines, and a null or
     * empty videos list selects the completion view.
     */
    public static class RoomData {
        public ArrayList<TalkRoomMember> roles;
        public ArrayList<DialogLine> lines;
        public ArrayList<VideoItem> videos;
    }

    /**
     * One line of the dialog. startTime and endTime are strings parsed by parseTimeToMillis;
     * playback needs both to be non-empty.
     */
    public static class DialogLine {
        public String role;
        public String userName;
        public String avatarUrl;
        public String content;
        public boolean played = false;
        public String translation;
        public String voiceUrl;
        public String localPath;
        public String startTime;
        public String endTime;
        public String userId;
        public String score;
        public int lineIndex;
        public String evalText;
        public String comment;
        public String audioUrl;
        public boolean isStandard;
    }

    /**
     * This makes at most three download attempts. It stops early on success, or when ErrorState
     * reports 404 after an attempt, so a missing file is not fetched again. The callback runs on
     * the main thread whatever the result, and it is not told the outcome.
     */
    public static class AvatarLoadTask extends AsyncTask<String, String, Boolean> {
        private Runnable callback;
        private String url;
        private String localPath;

        public AvatarLoadTask(String remoteUrl, String targetPath) {
            this.url = remoteUrl;
            this.localPath = targetPath;
        }

        public AvatarLoadTask(String remoteUrl, String targetPath, Runnable onComplete) {
            this.callback = onComplete;
            this.url = remoteUrl;
            this.localPath = targetPath;
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            boolean ok = false;
            int tries = 3;
            while (!ok && tries > 0) {
                ok = Downloader.downloadFile(url, localPath);
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 404) {
                    break;
                }
                --tries;
            }

            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (callback != null) {
                callback.run();
            }

        }
    }

    public class ReportTask extends AsyncTask<String, String, Boolean> {
        public int index;
        public RankedItem lesson;
        public String content;
        public int lessonNo;

        @Override
        protected Boolean doInBackground(String... voids) {
            boolean done = SyncManagerHolder.getInstance().reportLesson(content, lesson, lessonNo);
            // Error code 2 causes exactly one repeat of the same call. Any other failure is
            // returned as it is. The other tasks use the same pattern.
            if (!done) {
                int code = ErrorState.getErrorCode();
                if (code == 2) {
                    done = SyncManagerHolder.getInstance().reportLesson(content, lesson, lessonNo);
                }
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            String msg = "\u6211\u4eec\u6536\u5230\u4e86\u60a8\u7684\u4e3e\u62a5";
            // The toast is shown whether the report succeeded or not.
            AppUtils.showToastWithDuration(msg, 0);
        }
    }

    public class LikeListTask extends LoadingTask {
        private ArrayList<String> names = new ArrayList<>();

        public LikeListTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            boolean done = SyncManagerHolder.getInstance().loadLikeNames(names);
            if (!done) {
                int code = ErrorState.getErrorCode();
                if (code == 2) {
                    done = SyncManagerHolder.getInstance().loadLikeNames(names);
                }
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            if (done) {
                showLikeList(names);
            } else {
                onLikeListFailed();
            }
        }
    }

    public class EvaluateTask extends LoadingTask {
        public int groupType;

        public EvaluateTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            // evalResults is an activity field that is cleared and filled on the worker thread. It
            // should only be read once onPostExecute has run.
            evalResults.clear();
            int bookIndex = AppUtils.getBookIndex(BookProgress.getCurrent());
            boolean done = SyncManagerHolder.getInstance().evaluateVoice(bookIndex, groupType, "voice_eval", evalResults);
            if (!done) {
                int code = ErrorState.getErrorCode();
                if (code == 2) {
                    done = SyncManagerHolder.getInstance().evaluateVoice(bookIndex, groupType, "voice_eval", evalResults);
                }
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            if (done) {
                onRewardSuccess();
            } else {
                onRewardFailed();
            }
        }
    }

    /**
     * Although named a download, this calls Downloader.uploadFile, with up to three attempts.
     * Unlike AvatarLoadTask it does not look at ErrorState, so every failure uses up a try. On
     * failure the line at position is played instead of being marked as sent.
     */
    public class DownloadTask extends AsyncTask<String, String, Boolean> {
        public int position;
        public String remotePath;
        public String audioPath;
        public String fileName;
        private int retriesLeft = 3;

        @Override
        protected Boolean doInBackground(String... voids) {
            while (retriesLeft > 0) {
                boolean done = Downloader.uploadFile(remotePath, fileName);
                if (done) {
                    return Boolean.TRUE;
                }

                --retriesLeft;
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            if (done) {
                onVoiceSent(position);
            } else {
                playLine(position);
            }
        }
    }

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
                // The step advances only if the screen is still in EVALUATE_STATE when the submit
                // returns. A state change made meanwhile is left as it is.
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
            // eventIdValue is read on the worker thread when the call runs, not when the task is
            // built.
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
                // isFinal is passed to both the success and the failure handler, so both know
                // whether this was the last stage.
                onSendFinished(isFinal);
            } else {
                String msg = ErrorState.getErrorMessage();
                int ec = ErrorState.getErrorCode();
                handleSendResult(ec, msg, isFinal);
            }
        }
    }

    /**
     * Base class for tasks that show a non-cancelable progress dialog. The dialog is created in
     * the constructor, so tasks must be built on the main thread. Subclasses must call
     * super.onPostExecute, or the dialog is never dismissed.
     */
    public class LoadingTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog;

        public LoadingTask(String message) {
            progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // only show the progress while this activity is in front
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }
    }

    /**
     * Result lists are created inside doInBackground, so they are null until the task runs. The
     * role count passed is one less than roles.size(): 4 roles and 12 lines send 3 and 12.
     * talkData.roles and lines must already be set.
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
     * Smooth scrolls take 300 / densityDpi ms per pixel. At 480 dpi that is 0.625 ms per pixel, so
     * 1000 px takes about 625 ms; at 160 dpi it is 1.875 ms per pixel. The library default of 25 /
     * densityDpi is twelve times faster.
     */
    public static class SpeedLinearLayoutManager extends LinearLayoutManager {

        private static final float SCROLL_SPEED = 300f;

        public SpeedLinearLayoutManager(Context context) {
            super(context);
        }

        public SpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public SpeedLinearLayoutManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller linearSmoothScroller =
                    new LinearSmoothScroller(recyclerView.getContext()) {
                        @Nullable
                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            // The direction comes from this manager, so orientation and
                            // reverseLayout are respected.
                            return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                        }

                        //\u8fd4\u56de\uff1a\u6eda\u52a8\u4e00\u5c3a\u9700\u8981\u7684\u65f6\u95f4
                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return SCROLL_SPEED / displayMetrics.densityDpi;
                        }

                    };

            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }
}
