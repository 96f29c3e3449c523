package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.i0;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import common.helper.app.cache.AppCacheManager;
import app.data.ErrorState;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.OffsetViewTarget;
import com.bradedex.xz_cidao.tool.UserPrefs;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ActivityTalkRoomDialog extends AppCompatActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener
{
    /**
     * Two %s slots: the first is the title inside the brackets, the second a phrase placed before
     * the clause about getting classmates' likes.
     */
    public static final String DUB_INVITE_FORMAT = "今天配《%s》，要认真配音哦。%s，就能收获同学们的点赞了。";

    private ArrayList<ChatMessage> chatMessages;
    private Map<Integer, String> idNameMap;
    private Map<String, Integer> roleIdByName;


    private enum UI_STATE { SELECT_ROLE_STATE, BEFORE_ROLE_PLAY_STATE, VOICE_PLAY_STATE, VOICE_RECORD_STATE, BEFORE_EVALUATE_STATE, EVALUATE_STATE }

    public static class TalkRoomMember
    {
        public String name;
        public String avatarRes;
        public String avatarUrl;
        public ArrayList<Integer> lineIndices;
        public boolean completed;
        public boolean finished;
    };

    public static class RoomData
    {
        public ArrayList<TalkRoomMember> roles;
        public ArrayList<DialogLine> lines;
        public ArrayList<VideoItem> videos;
    };

    public static class DialogLine
    {
        public String roleName;
        public String content;
        public String reading;
        public boolean selected = false;
        public String translation;
        public String audioUrl;
        public String audioPath;
        public boolean liked;
        public String speakerName;
        public String recordUrl;
        public String recordPath;
        public String startTime;
        public String endTime;
        public int duration;
        public String userId;
        public String userName;
        public String avatarUrl;
    };

    /**
     * 菜单的ToolBar
     */
    private Toolbar toolbar;
    private ImageView recordIconView;
    private ViewGroup bottomBar;
    private ActionButton playButton;
    private TextView banTextView;
    private ActionButton recordButton;
    private TextView cancelHintText;
    private ImageView avatarView2;
    private TextView maxReachedText;
    private TextView countdownText;
    private ImageView avatarView3;
    String currentRoleName2;

    private LinearLayout bottomLayout;
    private ViewGroup hintLayout;
    private ActionButton actionButton;
    private ActionButton nextButton;
    private ViewGroup recordLayout;
    private ViewGroup completeLayout;
    private ViewGroup evaluateLayout;
    private ViewGroup finishLayout;

    private ShowcaseView showcaseView = null;
    boolean autoNext = true;
    boolean autoEvaluate = true;
    boolean cancelled = false;
    boolean hasSpoken = false;
    Handler handler = new Handler();
    private ArrayList<RankedItem> allItems = new ArrayList<>();
    private ArrayList<ArrayList<Number>> numberGroups = new ArrayList<>();
    private boolean initialized = false;
    private int selectedPosition = -1;
    private RoomData talkData = new RoomData();
    private int currentIndex2 = -2;
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int roleIndex = 0;
    private boolean needRefresh = false;
    private ArrayList pendingItems = new ArrayList<>();
    private boolean dialogShown = false;
    private Runnable autoAdvanceRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };
    int elapsedSec = 0;

    private void showRoleSelectShowcase()
    {
        // 判断系统版本是否支持气泡向导引导
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Context context = getApplicationContext();
            // The showcase target is offset by the full screen width and the before-role-play view
            // height taken from dimensions.
            float before_role_play_view_height = context.getResources().getDimension(R.dimen.before_role_play_view_height);

            ShowcaseView.e builder = new ShowcaseView.e(this);
            builder.v();
            builder.r(OffsetViewTarget.createWithOffset(
                    hintLayout,
                    metrics.widthPixels,
                    (int) before_role_play_view_height));
            builder.q(R.style.CustomShowcaseTheme2);
            builder.k("点击开始扮演角色");
            showcaseView = builder.b();
            showcaseView.y();
            showcaseView.a();

        } else {
            AppUtils.showToast("点击开始扮演角色。");
        }
    }

    private void showRecordShowcase()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Uses the button's laid-out size, which is 0 until the button has been measured and
            // laid out.
            int w = recordButton.getWidth();
            int h = recordButton.getHeight();

            ShowcaseView.e builder = new ShowcaseView.e(this);
            builder.v();
            builder.r(OffsetViewTarget.createWithOffset(
                    recordButton,
                    w,
                    h));
            builder.q(R.style.CustomShowcaseTheme2);
            builder.k("模仿录音示范，进行对话");
            showcaseView = builder.b();
            showcaseView.y();
            showcaseView.a();

        } else {
            AppUtils.showToast("模仿标准录音示范，进行对话");
        }
    }

    private void showReportRoleDialog()
    {
        com.afollestad.materialdialogs.g.a_2 arrayAdapter = new com.afollestad.materialdialogs.g.a_2(new com.afollestad.materialdialogs.g.a_2.a_3() {
            @Override
            public void a(MaterialDialog dialog, int which, com.afollestad.materialdialogs.g.b_2 item) {
                dialog.dismiss();
                if (which >= lessonList.size()) {
                    return;
                }
                RankedItem rankedItem = lessonList.get(which);

                // Finds the most recent chat message from the chosen user, up to the current line,
                // and confirms with its index. If none is found, nothing happens.
                for (int m = currentIndex2; m >= 0; --m) {
                    if (chatMessages.get(m).userId == rankedItem.userId) {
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

        // Walks from the current line back to the first, keeping one entry per role name whose
        // mapped user id is non-zero. An id of 0 means no other user fills that role, so it cannot
        // be reported.
        for (int m = currentIndex2; m >= 0; --m) {
            String playerName = talkData.lines.get(m).roleName;
            if (roleIdByName.containsKey(playerName)) {
                int selectedContentId = roleIdByName.get(playerName);
                if (!selectedContent.containsKey(playerName) && selectedContentId != 0 && !talkData.roles.get(roleIndex).equals(playerName)) {
                    selectedContent.put(playerName, selectedContentId);
                }
            }
        }

        // Rows follow the order of talkData.roles, not the order in which roles last spoke.
        for (int m = 0; m < talkData.roles.size(); ++m) {
            TalkRoomMember member = talkData.roles.get(m);
            if (selectedContent.containsKey(member.name)) {
                RankedItem selectedItem = null;
                for (int j = 0; j < allItems.size(); ++j) {
                    if (allItems.get(j).userId == selectedContent.get(member.name)) {
                        selectedItem = allItems.get(j);
                        break;
                    }
                }
                if (selectedItem != null) {
                    lessonList.add(selectedItem);
                    if (!TextUtils.isEmpty(member.avatarRes)) {
                        int resId = AppUtils.getDrawableIdByName(member.avatarRes);
                        if (resId != 0) {
                            com.afollestad.materialdialogs.g.b_2 listItem =
                                    new com.afollestad.materialdialogs.g.b_2.b_3(this).
                                            f(String.format("%s（%s 饰）", member.name, selectedItem.userName)).
                                            g(resId).
                                            d();
                            arrayAdapter.L(listItem);
                        }
                    } else if (!TextUtils.isEmpty(member.avatarUrl)) {
                        String localPath = AudioPlayer.resolvePath(member.avatarUrl);
                        File f = new File(localPath);
                        if (!f.exists()) {
                            // When the avatar isn't on disk yet a download starts and this role
                            // gets no row in the dialog being built now.
                            AvatarLoadTask task = new AvatarLoadTask(member.avatarUrl, localPath);
                            task.execute(new String[0]);
                        } else {
                            Drawable drawable = Drawable.createFromPath(f.getAbsolutePath());
                            com.afollestad.materialdialogs.g.b_2 listItem =
                                    new com.afollestad.materialdialogs.g.b_2.b_3(this).
                                            f(String.format("%s（%s 饰）", member.name, selectedItem.userName)).
                                            h(drawable).
                                            d();
                            arrayAdapter.L(listItem);
                        }
                    }
                }
            }
        }

        // The chooser opens only when at least one role is filled by another user.
        if (selectedContent.size() > 0) {
            new MaterialDialog.e(this).
                    k1("举报哪一位同学").a(arrayAdapter, null).f1();
        } else {
            AppUtils.showToast("没有可举报的对象");
        }
    }

    private void showReportConfirm(final RankedItem rankedItem, final int m2)
    {
        if (rankedItem == null) {
            return;
        }

        // Own content is rejected first. An empty user name or user id 0 marks the standard
        // recording, which cannot be reported.
        if (isOwnItem(rankedItem.userId)) {
            AppUtils.showToast("不能举报属于自己的内容");
            return;
        }

        final String contentStr = rankedItem.userName;
        if (TextUtils.isEmpty(contentStr) || rankedItem.userId == 0) {
            AppUtils.showToast("不能举报标准音");
            return;
        }

        new MaterialDialog.e(this).
                k1("举报").
                A(String.format("%s（%s饰）不认真朗读，我要举报。举报操作将花费%d金币。", idNameMap.get(rankedItem.userId), contentStr, 10)).
                Z0("举报").
                J0("取消").
                t(true).
                T0(new MaterialDialog.l() {
                    @Override
                    public void a(@i0 MaterialDialog dialog, @i0 DialogAction which) {
                        reportItem(rankedItem, m2);
                    }
                }).f1();
    }

    private void refreshRoleStates()
    {
        // Rebuilt from scratch so its indices stay aligned with talkData.roles.
        completedRoleSlots.clear();
        int m = 0;
        for (int j = 0; j < talkData.roles.size(); ++j) {
            TalkRoomMember member = talkData.roles.get(j);
            // Completion is recomputed from answeredNumbers on every call. A role counts as
            // finished only when it is completed and the current lesson has status 4.
            boolean completed = member.completed = hasAllRoleIds(answeredNumbers, member);
            RankedItem lesson = currentLesson;
            if (lesson != null && lesson.status == 4 && completed) {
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

    public class ReportTask extends AsyncTask<String, String, Boolean>
    {
        public RankedItem lesson;
        public String content;
        public int lessonNo;
        public int index;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean bSuccess = SyncManagerHolder.getInstance().reportRecording(content, lesson, lessonNo);
            // A failed call is retried once, and only when the error code is 2. Any other error is
            // returned as a failure.
            if (!bSuccess) {
                if (ErrorState.getErrorCode() == 2) {
                    bSuccess = SyncManagerHolder.getInstance().reportRecording(content, lesson, lessonNo);
                }
            }
            return bSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {

            AppUtils.showTimedToast("我们收到了您的举报", Toast.LENGTH_SHORT);
        }
    }

    public class LoadingTask extends AsyncTask<String, String, Boolean>
    {
        private ProgressDialog progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);

        public LoadingTask(final String msg) {
            super();
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The base task does no work of its own. Subclasses override this, and its
            // onPostExecute dismisses the progress dialog.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess)
        {
            super.onPostExecute(isSuccess);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shown only while this activity is the current one, so a task finishing after the
            // user has left doesn't pop a dialog over another screen.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }
    }

    public class LikeListTask extends LoadingTask
    {
        private ArrayList<String> names;
        public LikeListTask(final String msg) {
            super(msg);
            names = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean bSuccess = SyncManagerHolder.getInstance().fetchLikeNames(names);
            // Same single retry rule as reporting: one more attempt only for error code 2.
            if (!bSuccess) {
                if (ErrorState.getErrorCode() == 2) {
                    bSuccess = SyncManagerHolder.getInstance().fetchLikeNames(names);
                }
            }
            return bSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess)
        {
            // The progress dialog is dismissed first, before the list or failure handling runs.
            super.onPostExecute(isSuccess);
            if (isSuccess) {
                showLikeList(names);
            } else {
                onLikeListFailed();
            }
        }
    }

    private void rebuildRoleMapping()
    {
        // Both maps are emptied on each rebuild so mappings from an earlier role choice don't
        // survive.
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

        // Each role except the user's own (roleIndex) gets the first item in allItems with a
        // loaded line for that role whose user id is not yet used, so one user fills at most one
        // role. idNameMap holds the reverse lookup.
        for (int m = 0; m < talkData.roles.size(); ++m) {
            String playerName = talkData.roles.get(m).name;

            if (roleIndex != m) {
                for (int j = 0; j < allItems.size(); ++j) {
                    RankedItem bean = allItems.get(j);

                    if (!roleIdByName.containsValue(bean.userId) && isLineLoaded(allItems.get(j), talkData.roles.get(m))) {
                        roleIdByName.put(playerName, bean.userId);
                        idNameMap.put(bean.userId, playerName);
                        break;
                    }
                }
            }

            // Roles with no matching user, including the user's own, map to 0, so every role name
            // has a key.
            if (!roleIdByName.containsKey(playerName)) {
                roleIdByName.put(playerName, 0);
            }
        }
    }

    private void showRecordTipDialog()
    {
        // Indices of the items the user must tick; they match the two entries listed in the
        // dialog.
        final Set<Integer> selections = new HashSet<>();
        selections.add(0);
        selections.add(1);

        new MaterialDialog.e(this).
                k1("录音模仿必读").
                A("要想做到准确模仿，收获同学们的点赞，你需要做到以下两点。（请勾选所有选项）").
                j0("每一句台词，反复练习", "每一个发音，咬字清晰").
                b().
                l0(new Integer[]{}, new MaterialDialog.i() {
                    @Override
                    public boolean a(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                    {
                        boolean allowSelection;
                        // The positive button is enabled only when the checked indices equal the
                        // required set exactly. A size mismatch fails at once, and otherwise each
                        // checked index must be in the set, so with {0, 1} both items must be
                        // ticked.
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
                            dialog.g(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.g(DialogAction.POSITIVE).setEnabled(false);
                        }

                        // Returning true accepts every check change; the rule above only gates the
                        // positive button.
                        return true;
                    }
                }).
                Z0("确定").
                r(new MaterialDialog.f() {
                    @Override
                    public void d(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).c().t(false).f1().g(DialogAction.POSITIVE).setEnabled(false);
    }

    private void bindClickListeners()
    {
        bottomLayout.setOnClickListener(this);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelled = false;
                    // All cached and player audio is stopped and the chat cleared before
                    // recording, so nothing is still playing when the press starts.
                    AppCacheManager.getInstance().stopAll();
                    AudioPlayer.getInstance().stop();

                    clearChat();
                    refreshAdapter();
                    dismissShowcase();
                    UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_record_button_hint");

                    // The very first press only shows the recording tips and returns without
                    // recording. The flag is written before the dialog opens, so the tips appear
                    // once per install. The record-button hint flag above is written on every
                    // press.
                    if (!UserPrefs.isUserHint("hint_first_use_match_talk_room_record_hint")) {
                        UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_record_hint");
                        showRecordTipDialog();
                        return true;
                    }

                    recordButton.setState(ActionButton.State.PRESSED);
                    onRecordPress();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    recordButton.setState(ActionButton.State.NORMAL);
                    onRecordRelease();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Past the line's max duration only the limit text stays visible. Within the
                    // last 10 seconds a countdown replaces the mic icon, otherwise the normal
                    // icons show. For example, with a max of 60, elapsedSec 52 shows 8, 60 shows 0
                    // and 61 shows the limit text. In both lower ranges a finger above the
                    // button's top edge (y < 0) switches the hint to release-to-cancel.
                    if (elapsedSec > getMaxDuration(currentIndex2)) {
                        recordIconView.setVisibility(View.GONE);
                        avatarView2.setVisibility(View.GONE);
                        cancelHintText.setVisibility(View.GONE);
                        countdownText.setVisibility(View.GONE);
                        avatarView3.setVisibility(View.GONE);
                        maxReachedText.setVisibility(View.VISIBLE);
                    } else if (elapsedSec >= getMaxDuration(currentIndex2) - 10 && elapsedSec <= getMaxDuration(currentIndex2)) {
                        // 最后10秒显示倒计时
                        int countdown = getMaxDuration(currentIndex2) - elapsedSec;
                        if (event.getY() < 0) {
                            cancelHintText.setText("松开取消");

                            recordIconView.setVisibility(View.GONE);
                            avatarView2.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            avatarView3.setVisibility(View.VISIBLE);
                        } else {
                            cancelHintText.setText("上滑取消");

                            recordIconView.setVisibility(View.GONE);
                            avatarView2.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            countdownText.setText(String.valueOf(countdown));
                            avatarView3.setVisibility(View.GONE);
                        }
                    } else {
                        if (event.getY() < 0) {
                            cancelHintText.setText("松开取消");

                            recordIconView.setVisibility(View.GONE);
                            avatarView2.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            avatarView3.setVisibility(View.VISIBLE);
                        } else {
                            cancelHintText.setText("上滑取消");

                            recordIconView.setVisibility(View.VISIBLE);
                            avatarView2.setVisibility(View.VISIBLE);
                            countdownText.setVisibility(View.GONE);
                            avatarView3.setVisibility(View.GONE);
                        }
                    }
                }

                // Every action is consumed, so this listener keeps receiving the MOVE and UP
                // events of the gesture it started, and the view's own click handling never runs
                // for the record button.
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
        recordLayout.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
    }

    private void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        T0(toolbar);
        ActionBar actionBar = L0();

        if (actionBar != null) {
            actionBar.A0("语音室");
            actionBar.Y(true);
        }

        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        // The shadow view is visible only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }
    }

    private void advancePlayback()
    {
        UI_STATE state = uiState;
        if (state == UI_STATE.VOICE_PLAY_STATE) {
            DialogLine bean = talkData.lines.get(currentIndex2);

            // A line that already has both a record URL and a local record path holds a user's
            // recording. It never auto-advances, and the selection is refreshed only when
            // autoEvaluate is on.
            if (!TextUtils.isEmpty(bean.recordUrl) && !TextUtils.isEmpty(bean.recordPath)) {
                if (autoEvaluate) refreshSelection();
                return;
            }

            // Auto-advance waits 1.5 seconds and never runs on the last line.
            if (autoNext && currentIndex2 != talkData.lines.size() - 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceStep();
                    }
                }, 1500);
            }
        } else if (state == UI_STATE.VOICE_RECORD_STATE) {
            // After a recording, the selection is refreshed only when autoEvaluate is on; there is
            // no auto-advance here.
            if (autoEvaluate) refreshSelection();
        }
    }
}
