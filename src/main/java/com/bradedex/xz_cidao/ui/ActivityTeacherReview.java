/*
 * Shows one teacher's review messages as a list, plays their voice audio, and offers a
 * subscription when the user has none. onCreate wires the views, loads subscription info for a
 * fixed teacher id, starts LoadReviewsTask and registers for EventBus events. The task fetches
 * reviews and quest records in the background and passes them to setReviews. updateUserType then
 * derives a UserType from whether reviews exist and whether the teacher is purchased, and
 * updateViewState builds either the list adapter or the subscribe/guide button. The onEvent
 * handlers react to playback start and end, to a finished subscription and to pushed reviews.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestRecord;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.SubscribeInfo;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.TeacherReviewPurchase;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * All fields are touched only on the main thread, because AsyncTask delivers results in
 * onPostExecute and the EventBus handlers update views directly.
 */
public class ActivityTeacherReview extends AppCompatActivity {
    /**
     * Its text and click action are switched by setupSubscribeButton, to either start a
     * subscription or show the voice guide.
     */
    TextView subscribeButton;

    TextView remindTextView;
    TeacherReviewAdapter adapter;
    /**
     * Both lists are replaced as a whole by setReviews. In onImageClick a review is matched to a
     * quest record when msgId equals the review's rank.
     */
    ArrayList<RankedItem> reviews;
    ArrayList<QuestRecord> quests;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * This stays null until updateUserType runs with a non-null reviews list, so updateViewState
     * must only be reached after that.
     */
    ActivityTeacherReview.UserType userType;
    /**
     * Set in initData and used for the purchase check, for opening the purchase flow and for
     * filtering IdValueT events.
     */
    int teacherId;
    ProgressDialog progressDialog;
    boolean isVoiceReview = false;

    /**
     * playReview calls this right after stopping audio, so the adapter redraws its selected row
     * before the new clip starts.
     */
    private void refreshAdapter() {
        adapter.refreshSelectedItem();
    }

    private void stopPlayback() {
        AudioPlayer2.getInstance().stop();
    }

    private void subscribeTeacher() {
        // A successful purchase comes back later as an IdValueT event carrying this teacher id.
        TeacherReviewPurchase.getInstance().open(this.teacherId, this);
    }

    private void initViews() {
        this.subscribeButton = (TextView)this.findViewById(R.id.subscribe_button);
        this.remindTextView = (TextView)this.findViewById(R.id.remind_TextView);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.teacherReview_listView);
        // Creating the dialog here lets showProgress pass its null check when the first
        // LoadReviewsTask starts.
        this.progressDialog = new ProgressDialog(this);
    }

    /**
     * An existing reviews list is kept. Until the load task delivers, the list is at least
     * non-null.
     */
    private void initData() {
        if (this.reviews == null) {
            this.reviews = new ArrayList();
        }

        this.teacherId = 215;
        // Subscription info is requested before the review load starts in onCreate.
        SubscribeInfo.getInstance().load(this.teacherId);
    }

    /**
     * Does nothing while no adapter exists, for example when a pushed review arrives while only
     * the subscribe button is shown.
     */
    private void addReview(RankedItem review) {
        if (review != null && adapter != null) {
            adapter.appendMessage(review);
            this.scrollToBottom();
        }
    }

    /**
     * getReviewCount is used here as the position of the item that last started. If the player
     * reports id 0 playing and the stored value equals position, the tap stops playback. Otherwise
     * the path plays and position is stored. Example: stored 2, tap at 2 while playing stops; a
     * tap at 3 plays and stores 3.
     */
    private void playOrDownload(String path, int position) {
        boolean currentPlayingItem = false;
        if (adapter != null && adapter.getReviewCount() == position) {
            currentPlayingItem = true;
        }

        if (AudioPlayer2.getInstance().isPlayingId(0) && currentPlayingItem) {
            AudioPlayer2.getInstance().stop();
        } else {
            this.playLocalOrRemote(path);
            if (adapter != null) {
                adapter.setReviewCount(position);
            }
        }
    }

    /**
     * Each of the four combinations maps to one UserType. Example: 3 reviews and no purchase gives
     * NotSubscribeAndExistReview. A null list leaves userType unchanged.
     */
    private void updateUserType() {
        if (reviews != null) {
            boolean hasReview = reviews.size() > 0;
            boolean subscribe = SyncManagerHolder.getInstance().isPurchased(teacherId);
            if (hasReview && subscribe) {
                this.userType = ActivityTeacherReview.UserType.SubscribeAndExistReview;
            } else if (hasReview && !subscribe) {
                this.userType = ActivityTeacherReview.UserType.NotSubscribeAndExistReview;
            } else if (!hasReview && subscribe) {
                this.userType = ActivityTeacherReview.UserType.SubscribeAndNotExistReview;
            } else if (!hasReview && !subscribe) {
                this.userType = ActivityTeacherReview.UserType.NotSubscribeAndNotExistReview;
            }

        }
    }

    /**
     * The remote path is a fixed base joined with the review's tag. It is only handed to
     * AudioPlayer2 for prefetching, not played.
     */
    private void openDownloadUrl(RankedItem review) {
        if (review != null) {
            String path = String.format("%s%s", "http://download.vendor.example/", review.tag);
            AudioPlayer2.prefetch(path);
        }
    }

    private void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * Called after a subscription succeeds, so the purchase state is read again before the views
     * are rebuilt.
     */
    private void refreshState() {
        this.updateUserType();
        this.updateViewState();
    }

    /**
     * Both cases with reviews show the list and tell the adapter the subscription state.
     * SubscribeAndNotExistReview hides the list, still builds an adapter and turns the button into
     * the voice guide. NotSubscribeAndNotExistReview hides the list, builds no adapter and offers
     * subscribing.
     */
    private void updateViewState() {
        switch(this.userType) {
            case SubscribeAndExistReview:
                this.recyclerView.setVisibility(0);
                this.setupList(true, true);
                break;
            case SubscribeAndNotExistReview:
                this.recyclerView.setVisibility(8);
                this.setupList(true, false);
                this.setupSubscribeButton(false);
                break;
            case NotSubscribeAndExistReview:
                this.recyclerView.setVisibility(0);
                this.setupList(false, true);
                break;
            case NotSubscribeAndNotExistReview:
                this.recyclerView.setVisibility(8);
                this.setupSubscribeButton(true);
        }

    }

    /**
     * The prefetch is requested before the review is appended.
     */
    private void handleNewReview(RankedItem review) {
        if (review != null) {
            this.openDownloadUrl(review);
            this.addReview(review);
        }

    }

    /**
     * The cache location is derived from filePath. A cached file plays at once with the given
     * delay. Otherwise the clip is loaded through loadFileWithId, but only when an app context
     * exists and FileHelper.checkPermission passes. In every other case a toast is shown instead.
     */
    private void playFile(String filePath, int delay) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(AudioPlayer2.getCachePath(filePath));
            if (file.exists()) {
                AudioPlayer2.getInstance().play(file.getAbsolutePath(), delay);
            } else {
                if (CiDaoApplication.getAppContext() != null && FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
                    AudioPlayer2.getInstance().loadFileWithId(filePath, delay);
                } else {
                    AppUtils.showLongToast("检测到当前无网络连接");
                }

            }
        }
    }

    /**
     * Works like playFile, but always uses delay 0, checks permission against this activity and
     * loads through loadFileNotify with its flag set.
     */
    private void playLocalOrRemote(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(AudioPlayer2.getCachePath(filePath));
            if (file.exists()) {
                AudioPlayer2.getInstance().play(file.getAbsolutePath(), 0);
            } else if (FileHelper.checkPermission(this)) {
                AudioPlayer2.getInstance().loadFileNotify(filePath, 0, true);
            } else {
                AppUtils.showLongToast("检测到当前无网络连接");
            }
        }
    }

    /**
     * A fresh layout manager is installed on every call. If reviews is null the method returns
     * before building an adapter, so any earlier adapter stays attached.
     */
    private void setupList(boolean isSubscribe, boolean isExistReviews) {
        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(1);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.reviews == null) {
            return;
        }
        this.adapter = new TeacherReviewAdapter(this, this.reviews, this.quests, isSubscribe, isExistReviews);
        // The adapter is told that voice clips last at most 60 seconds.
        adapter.setMaxVoiceSeconds(60);
        this.adapter.setSubscribeListener(new TeacherReviewAdapter.SubscribeListener() {
            @Override
            public void onSubscribeClick() {
                ActivityTeacherReview.this.subscribeTeacher();
            }
        });
        this.adapter.setMessageListener(new TeacherReviewAdapter.MessageActionListener() {
            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public void onNameClick(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {
                // Only voice rows react. Tapping a different row selects it and plays its review,
                // while tapping the selected row stops audio and clears the selection.
                if (holder instanceof TeacherReviewAdapter.VoiceViewHolder) {
                    if (adapter.getSelectedPosition() != position) {
                        adapter.selectPosition(position);
                        ActivityTeacherReview.this.playReview(adapter.getMessage(position));
                    } else {
                        ActivityTeacherReview.this.stopPlayback();
                        adapter.refreshSelection();
                    }
                }
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public void onImageClick(RecyclerView.ViewHolder holder, int position) {
                // The position is checked against reviews, because the adapter may also show rows
                // that have no review behind them.
                if (reviews != null && position < reviews.size()) {
                    RankedItem item = reviews.get(position);
                    if (quests != null && quests.size() > 0) {
                        Iterator iterator = quests.iterator();

                        String path;
                        // find the quest record belonging to this message
                        while(true) {
                            QuestRecord record;
                            // Walks quests until the first record whose msgId equals the review's
                            // rank. If nothing matches, it returns without playing.
                            do {
                                if (!iterator.hasNext()) {
                                    return;
                                }

                                record = (QuestRecord)iterator.next();
                            } while(record.msgId != item.rank);

                            // The path is built from the first matching record's filePath only.
                            path = String.format("%s%s", new Object[]{"http://download.vendor.example/zuizui/quest/", record.filePath});
                            break;
                        }

                        ActivityTeacherReview.this.playOrDownload(path, position);
                    }
                }
            }
        });
        // After the adapter is attached the list jumps to the last review, so the newest one is
        // visible.
        this.recyclerView.setAdapter(this.adapter);
        if (this.reviews.size() != 0) {
            this.recyclerView.scrollToPosition(this.reviews.size() - 1);
        }

        this.adapter.setFirstItemTopMargin(AppUtils.dpToPx(this, 11.0F));
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off, so selection refreshes redraw the row without a
        // crossfade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator)itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }
    }

    /**
     * true sets up the subscribe prompt and false the voice-sending guide. If the button view was
     * not found, nothing is changed.
     */
    private void setupSubscribeButton(boolean isSubscribe) {
        if (this.subscribeButton == null) {
            return;
        }

        if (isSubscribe) {
            this.subscribeButton.setText("立即订阅老师指导");
            this.remindTextView.setText("还没有收到老师点评哦~");
            this.subscribeButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityTeacherReview.this.subscribeTeacher();
                }
            });
        } else {
            this.subscribeButton.setText("如何发送语音");
            this.remindTextView.setText("您还没发送过语音噢~");
            this.subscribeButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityTeacherReview.this.showVoiceGuide();
                }
            });
        }

    }

    /**
     * The dialog only proceeds if one already exists. It is then replaced by a new, non-cancelable
     * dialog, so dismissProgress closes the one shown last.
     */
    private void showProgress(String message) {
        if (this.progressDialog == null) {
            return;
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * A single-button dialog that closes on its positive button or on cancel.
     */
    private void showVoiceGuide() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        String message = String.format("打开日语五十音 → 我的任务 → 添加开口说任务 → 进入语音室 → 发送语音");
        builder.title("如何发送语音？");
        builder.content(message);
        builder.positiveText("知道了");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    public void scrollToBottom() {
        // Every guard must hold, so before the list is set up or with no reviews this does
        // nothing.
        if (this.recyclerView != null && this.adapter != null && this.reviews != null && this.reviews.size() > 0) {
            this.recyclerView.scrollToPosition(this.reviews.size() - 1);
        }

    }

    /**
     * An AsyncTask instance can run only once, so each reload builds a new task.
     */
    public void freshMessage(View v) {
        (new ActivityTeacherReview.LoadReviewsTask("加载数据中...")).execute(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_review);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setTitle("老师消息");
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // initViews must come first, because the task's onPreExecute needs progressDialog and
        // setReviews needs the views.
        this.initViews();
        this.initData();
        (new ActivityTeacherReview.LoadReviewsTask("加载数据中...")).execute(new String[0]);
        EventBus.getDefault().register(this);
    }

    /**
     * When a clip finishes, the selection is cleared so no row stays marked as playing.
     */
    public void onEvent(UiStateHolders.PlaybackCompletedEvent event) {
        if (adapter != null) {
            adapter.refreshSelection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only this menu id closes the screen, but true is returned for every item.
        if (menuItem.getItemId() == 16908332) {
            this.finish();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Audio is stopped when the screen leaves the foreground.
        if (AudioPlayer2.getInstance().isPlaying()) {
            AudioPlayer2.getInstance().stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super ensures no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void showError(int errorCode, String message) {
        // The dialog text combines the error code and the message through AppUtils.
        String content = AppUtils.buildErrorMessage(errorCode, message);
        FileHelper.showMessageDialog("通信错误，请稍候重试", content, false, this);
    }

    /**
     * Called from onPostExecute on the main thread. It swaps both lists and rebuilds the view
     * state from scratch.
     */
    public void setReviews(ArrayList<RankedItem> reviews, ArrayList<QuestRecord> quests) {
        this.reviews = reviews;
        this.quests = quests;
        this.updateUserType();
        this.updateViewState();
    }

    public void playById(int userId, int id, int delay) {
        String filePath = AppUtils.getUserVoicePath(userId, id);
        this.playFile(filePath, delay);
    }

    /**
     * Any current audio is stopped first. A review with a tag plays from a remote path; otherwise
     * count and duration are passed to playById as user id and voice id. Both paths use delay 3.
     */
    public void playReview(RankedItem review) {
        if (review != null) {
            AudioPlayer2.getInstance().stop();
            this.refreshAdapter();
            // This is set on every playReview call and read by the PlaybackStartedEvent handler, so it
            // reflects only the most recently played review.
            isVoiceReview = AppUtils.isLegacyId(review.count);

            if (!TextUtils.isEmpty(review.tag)) {
                this.playFile(String.format("%s%s", "http://download.vendor.example/", review.tag), 3);
            } else {
                this.playById(review.count, review.duration, 3);
            }
        }
    }

    public void onEvent(UiStateHolders.PlaybackStartedEvent holder) {
        if(isVoiceReview){
            // This local holds the adapter's selected position, not the teacherId field, and is
            // used as an index into reviews.
            int teacherId = adapter.getSelectedPosition();
            final String legacyId = String.format("%d", reviews.get(teacherId).rank);
            // Clears the history marker of the review just started and redraws the list.
            if (UserPrefs.isReviewHistory(legacyId)) {
                UserPrefs.removeReviewHistory(legacyId);
                adapter.notifyDataSetChanged();
            }
            // Scans the legacy-id reviews for one still marked. Example: two legacy reviews, one
            // marked, and the user plays that one. Its marker is removed, none remain, the flag is
            // saved as false and the badge is cleared.
            boolean isPendingReview = false;
            for (RankedItem item : reviews) {
                if (!AppUtils.isLegacyId(item.count)) {
                    continue;
                }
                final String key = String.format("%s", item.rank);
                boolean isVoiceReviewRead = UserPrefs.isReviewHistory(key);
                if (isVoiceReviewRead) {
                    isPendingReview = true;
                    break;
                }
            }
            UserPrefs.setContainReviewHistory(isPendingReview);
            if (!isPendingReview) {
                AppUtils.clearBadge(getApplicationContext());
            }

        }
    }

    public void onEvent(UiStateHolders.IdValueT event) {
        // Reacts only to subscription events for this screen's teacher.
        if (event.id == this.teacherId) {
            AppUtils.showLongToast("老师点评已订阅成功。");
            this.refreshState();
        }
    }

    public void onEvent(UiStateHolders.TeacherEvalEvent jsonHolder) {
        // optInt and optString return defaults instead of throwing when a key is missing, so a
        // partial payload still yields an item.
        JSONObject json = jsonHolder.json;
        if (json != null) {
            int userId = json.optInt("user_id");
            int teacherId = json.optInt("teacher_id");
            String time = json.optString("eval_time");
            int msgId = json.optInt("msg_id");
            int voiceLen = json.optInt("voice_length");
            String url = json.optString("eval_path");
            String ownerUser = AppUtils.getTeacherName(teacherId);
            int logoid = AppUtils.getPlaceholder(teacherId);
            RankedItem rItem = new RankedItem(ownerUser, logoid, msgId, teacherId, 0, time, voiceLen, url, 1);
            this.handleNewReview(rItem);
        }
    }

    /**
     * The task fills its own lists in the background. They reach the activity only on success.
     */
    public class LoadReviewsTask extends ProgressTask {
        private ArrayList<RankedItem> reviews;
        private ArrayList<QuestRecord> quests;

        public LoadReviewsTask(String title) {
            super(title);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            this.reviews = new ArrayList();
            this.quests = new ArrayList();
            // Both attempts fill the same two lists that were created just above.
            boolean result = SyncManagerHolder.getInstance().loadTeacherReviews(this.reviews, this.quests);
            // retry once when the first load failed with error code 2
            if (!result && ErrorState.getErrorCode() == 2) {
                result = SyncManagerHolder.getInstance().loadTeacherReviews(this.reviews, this.quests);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The super call dismisses the progress dialog before either branch runs.
            super.onPostExecute(result);
            if (result) {
                ActivityTeacherReview.this.setReviews(this.reviews, this.quests);
            } else {
                // On failure the error code and message are read back from the shared ErrorState.
                String message = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                ActivityTeacherReview.this.showError(errorCode, message);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * One value for each combination built in updateUserType.
     */
    public enum UserType {
        NotSubscribeAndNotExistReview,
        SubscribeAndNotExistReview,
        SubscribeAndExistReview,
        NotSubscribeAndExistReview;
    }

    /**
     * A base task that shows a progress dialog with its message before running and dismisses it
     * afterwards. Its own background step just returns true.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        private String message;

        public ProgressTask(String message) {
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ActivityTeacherReview.this.dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With a null message no dialog is shown, though dismissProgress still runs after
            // execution.
            if (this.message != null) {
                ActivityTeacherReview.this.showProgress(this.message);
            }
        }
    }
}
