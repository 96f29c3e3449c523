/*
 * Runs the home screen's daily quest list. A RecyclerView backed by HomeListAdapter shows the
 * quest cards, and taps come back to this fragment as EventBus events: StepClickEvent for a step
 * and QuestActionEvent for a card button. handleQuestAction and dispatchQuestButton route each tap
 * by the step's state and type, or by the quest's day status, to a dialog, to an activity
 * (recitation, challenges, talk rooms, video, question pages) or to a background task. Background
 * work runs in AsyncTask subclasses; most extend NetworkTask, retry once when ErrorState reports
 * code 2, and redraw the affected card on the main thread. A step moves from state 1 to 2 when it
 * is started or reached, and from 2 to 3 once QuestActionTask succeeds.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.UpgradeFormTable;
import com.bradedex.xz_cidao.ui.adapter.HomeListAdapter;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncControllerHolder;
import com.bradedex.xz_cidao.base.UserState;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import com.afollestad.materialdialogs.DialogAction;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.tool.ImageLoader;
import com.bradedex.xz_cidao.tool.QrImageUtils;
import com.bradedex.xz_cidao.module.LessonProgress;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.module.handwriting.HandWritingDialog;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.module.handwriting.WordList;
import com.bradedex.xz_cidao.ui.kana.KanaReader;
import java.io.File;
import androidx.annotation.NonNull;
import com.bradedex.xz_cidao.module.QuestSyncClient.QuestInfo;
import com.bradedex.xz_cidao.tool.TextSimilarityMatcher;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.module.MedalCatalog;
import com.bradedex.xz_cidao.module.RecordInfo;
import com.bradedex.xz_cidao.module.TreasureItem;
import com.bradedex.xz_cidao.module.TreasureUtils;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import android.content.Context;
import com.bradedex.xz_cidao.ui.adapter.QuestionPage;
import com.bradedex.xz_cidao.ui.adapter.QuestionRecord;
import app.data.Downloader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The fragment's EventBus registration follows its view: onCreateView registers and onDestroyView
 * unregisters. The onEvent handlers below therefore run only while the view exists, and every
 * handler can use adapter and layoutManager.
 */
public class QuestFragment extends Fragment implements View.OnClickListener {

    /**
     * The three mode flags are distinct bits (1, 2 and 4), so they can be combined with | and
     * tested with &.
     */
    public final static int MODE_RECITE = 0x1;
    public final static int MODE_UPGRADE= 0x2;
    public final static int MODE_TALK_DIALOG = 0x4;

    /**
     * Attempt limit per file in DownloadTask. Each missing exam file is fetched up to three times
     * before the whole task fails.
     */
    public final static int MAX_RETRIES = 3;

    /**
     * Kept as a field because two event handlers use it. The UnlockedLessonsEvent handler reads
     * the visible rows from it, and the ClassTaskClaimedEvent handler scrolls with it.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView questRecyclerView;
    private HomeListAdapter adapter;

    /**
     * Starts true and is cleared by the first onResume(), so only the first resume of this
     * fragment instance triggers the full adapter reload and the gifts check.
     */
    private boolean autoRefresh = true;
    /**
     * Cursor into the QuestionList of step lastPosition during a question sequence. It is reset to
     * 0 when a sequence starts and goes up by one each time a correct answer is confirmed. It is
     * also sent as the position value of many tracking events, so those events report the current
     * question index even outside a sequence.
     */
    private int selectedPosition = 0;
    /**
     * Step index whose questions are being asked. It is set together with selectedPosition when a
     * sequence starts, and isLastStep, showNextQuestion and the choice and input dialogs read it
     * instead of taking the step as a parameter.
     */
    private int lastPosition = 0;

    /**
     * Shared sync client taken from SyncManagerHolder in onCreateView. Every lookup goes through
     * its getTodayQuests() list, indexed by the quest position that the methods here pass around
     * as questIndex, date, listIndex or pos.
     */
    private QuestSyncClient questManager;

    /**
     * Offers the readings of the quest's handwriting words (from its type-13 steps) that already
     * have a saved writing file. With no such file the user gets only a toast and no dialog.
     */
    private void showShareDialog(final int questIndex, final int stepIndex) {
        final String[] existingWritings = this.collectExistingWritingFiles(questIndex);
        if (existingWritings.length <= 0) {
            AppUtils.showLongToast("还没有可以分享的作品");
            return;
        }
        new MaterialDialog.Builder(getActivity())
                .items(existingWritings)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        String writingFile = existingWritings[which];
                        findWritingFile(writingFile);
                        return;
                    }
                })
                .show();
    }

    /**
     * The order of checks matters. First the lessons must be unlocked, then ScheduleAct must fill
     * the notebook with the step's lessons. Only a non-empty show list launches ActivityRecite.
     * Each failing check ends with its own toast, and no activity starts.
     */
    private void startRecite(int questIndex, int stepIndex) {
        if (!checkLessonsUnlocked(questIndex, stepIndex)) {
            return;
        }

        if (!scheduleQuestSteps(questManager.getTodayQuests().get(questIndex).getLessonIds(stepIndex))) {
            return;
        }

        // ShowSize() is read after scheduling, so it counts the words the step's lessons produced.
        if (NoteBookManager.getNoteBook().ShowSize() != 0) {
            NoteBookManager.getNoteBook().AllTmpToRockAndUpdateModifiedTime();

            int color = AppUtils.getDailyColorId();
            NoteBookManager.session.dirty = true;
            int selectWordsMode = 0;
            Intent intent = new Intent(getActivity(), ActivityRecite.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", selectWordsMode);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);
            // With FLAG_ACTIVITY_CLEAR_TOP, if ActivityRecite is already in the task, the
            // activities above it are finished and that instance is brought to the front instead
            // of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Called right after startActivity so the scale-in animation replaces the default
            // transition for this launch.
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    /**
     * The plan, day and both version numbers are read before the dialog opens, so the confirm
     * callback uses the values from that moment. On confirm, UpgradeFormTable turns them into a
     * mode, and CheckAnswerTask sends that mode with the upgrade request.
     */
    private void showUpgradeDialog(final int questIndex) {
        FileHelper fileHelper = null;
        // Network check first: without a connection the user sees the unlock message and no dialog
        // opens.
        if (!fileHelper.checkPermission(getActivity())) {
            fileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        Quest quest = questManager.getTodayQuests().get(questIndex);
        final int planId = quest.getPlanId();
        final int dayCount = quest.getCurrentDay();
        final int appVersion = quest.getAppVersion();
        final int questVersion = quest.getQuestVersion();

        new MaterialDialog.Builder(getActivity())
                .cancelable(true)
                .title("任务整体升级")
                .content("新版任务做了较大改变，需要您升级任务，才能继续使用。注意：在新的任务安排中，您的任务进度会发生一些变化。")
                .positiveText("升级")
                .negativeText("取消")
                .callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(@Nullable MaterialDialog dialog) {
                                // applyUpgrades runs on the main thread inside the click callback.
                                // Only the server upgrade that follows runs in the background.
                                int mode = UpgradeFormTable.getInstance().applyUpgrades(planId, appVersion, questVersion, dayCount);
                                new CheckAnswerTask().execute(new Integer[] {questIndex, mode});
                            }
                        }
                )
                .show();
    }

    /**
     * Performs the same server upgrade and single retry as UpdateQuestTask. The params are
     * {questIndex, mode}, and on success only that quest's card is redrawn.
     */
    public class CheckAnswerTask extends NetworkTask {
        private int questIndex;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Kept in a field because onPostExecute, on the main thread, needs the index to redraw
            // the card.
            questIndex = params[0];
            int mode = params[1];
            boolean success = questManager.upgradeQuestVersion(questManager.getTodayQuests().get(questIndex), mode);
            // one retry for error code 2
            if (!success && ErrorState.getErrorCode() == 2) {
                success = questManager.upgradeQuestVersion(questManager.getTodayQuests().get(questIndex), mode);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean taskSuccess) {
            super.onPostExecute(taskSuccess);
            // The failure branch shows ErrorState's code and message. That is the state left by
            // the second attempt when a retry happened.
            if (taskSuccess) {
                refreshMissionAt(questIndex);
            } else { // failed with network issues
                String errorMessage = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorMessage), false, getActivity());
            }
        }
    } // CheckAnswerTask

    /**
     * toPoints turns the step index into the third LeaveTask parameter (1 → 100). The postpone
     * dialog calls this with step 1, which matches the 100 coins named in that dialog's title.
     */
    private void startQuestTask(int questIndex, int stepIndex) {
        int mode = toPoints(stepIndex);
        new LeaveTask().execute(new Integer[]{questIndex, stepIndex, mode});
    }

    /**
     * Opens the step's voice room. The quest and step decide the group tag, title, theme, image,
     * optional record length and voice URL, and the content and message types. A null quest or an
     * empty group tag stops the launch before any intent is built.
     */
    private void startTalkRoom(int questIndex, int stepIndex) {
        Quest quest = questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        String groupTag;
        // Extended quests use the step's group key; other quests use the current group tag. Either
        // way, an empty value stops the launch below.
        if (!quest.isExtendedQuest()) {
            groupTag = quest.getTalkGroupTagCurrent(stepIndex);
        } else {
            groupTag = quest.getTalkGroupKey(stepIndex);
        }
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }
        String fullGroupTag = String.format("%s%s", "", groupTag);
        String title = String.format("语音室：%s", quest.getTitleCurrent(stepIndex));
        String theme = quest.getThemeCurrent(stepIndex);
        // Arguments are (quest, step). getQuestMediaUri calls its second parameter questIndex but
        // uses it as the step index.
        Uri picUri = getQuestMediaUri(questIndex, stepIndex);

        int averageRecordTime = quest.getRecordAverageLength(stepIndex);
        Intent intent = new Intent(getActivity(), ActivityTalkRoom.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getPlanId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", quest.getCurrentDay());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", fullGroupTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", theme);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI", picUri);
        // The length is sent only when it is positive, so the receiving activity finds the extra
        // absent for zero or negative values.
        if (averageRecordTime > 0) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", averageRecordTime);
        }

        String voiceUrl = quest.getVoiceUrlCurrent(stepIndex);
        if (!TextUtils.isEmpty(voiceUrl)) {
            // A non-empty voice file name is turned into a full URL by buildQuestUrl's fixed
            // prefix.
            intent.putExtra("com.bradedex.xz_cidao.VAL_VOICE_URL", buildQuestUrl(voiceUrl));
        }

        // Types are compared exactly. video → 0, voice → 1, text → 2, and any other type adds no
        // content-type extra.
        String type = quest.getTalkTypeCurrent(stepIndex);
        if (type.equals("video")) {
            // The playlist starts at video 0. A null playlist is still put into the intent; only
            // setting its title is skipped.
            VideoPlayList video = quest.buildPlaylist(stepIndex, 0);
            if (video != null) {
                video.setTitle(quest.getThemeCurrent(stepIndex));
            }
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", video);
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 0);
        } else if (type.equals("voice")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 1);
        } else if (type.equals("text")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 2);
        }

        String messageType = quest.getMessageTypeCurrent(stepIndex);
        // Only "text" maps to 1. Every other message type, including an empty one, maps to 0.
        if (messageType.equals("text")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 1);
        } else {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 0);
        }

        startActivity(intent);
    }

    private void postEvaluation(int questIndex, int stepIndex) {
        Quest quest = questManager.getTodayQuests().get(questIndex);
        int s_scene_idx = quest.getEvalSceneIdx(stepIndex);
        // The evaluation scene index must be below the session's lesson count before getLevel
        // reads it. An index at or past the end gets a debug log and a toast.
        if (s_scene_idx >= NoteBookManager.session.getLessonCount()) {
            AppUtils.logDebug("Error s_scene_idx: " + String.valueOf(s_scene_idx));
            AppUtils.showLongToast("检测标准错误");
            return;
        }

        int level = NoteBookManager.session.getLevel(s_scene_idx);
        // Level 3 or above counts as met. StepReachedEvent then moves a state-1 step to 2 and
        // requests its reward.
        if (level >= 3) {
            EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIndex, stepIndex));
        } else {
            AppUtils.showLongToast("您还没有达到评级，加油哦！");
        }
    }

    /**
     * Builds the same base extras as startTalkRoom, but for ActivityTalkRoomDialog, and adds the
     * step's data path and lesson number. No image, voice, record-length, content-type or
     * message-type extras are sent, and the group tag is passed without formatting.
     */
    private void startTalkRoomDialog(int questIndex, int stepIndex) {
        Quest quest = questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        String groupTag;
        if (!quest.isExtendedQuest()) {
            groupTag = quest.getTalkGroupTagCurrent(stepIndex);
        } else {
            groupTag = quest.getTalkGroupKey(stepIndex);
        }

        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }

        String title = String.format("语音室：%s", quest.getTitleCurrent(stepIndex));
        String theme = quest.getThemeCurrent(stepIndex);

        String dialogDataPath = quest.getDataPathCurrent(stepIndex);
        int selectedLesson = quest.getLessonNo(stepIndex);

        Intent intent = new Intent(getActivity(), ActivityTalkRoomDialog.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getPlanId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", quest.getCurrentDay());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", groupTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", theme);

        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ", dialogDataPath);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", selectedLesson);
        startActivity(intent);
    }

    /**
     * Loads the step's lessons into the notebook schedule. The ids are copied into an int[]; any
     * id of 0 or less stops with a toast naming it. Example: [12, 0, 5] reports 0 and schedules
     * nothing. An empty list passes the loop and is handed to ScheduleAct as an empty array.
     */
    private boolean scheduleQuestSteps(ArrayList<Integer> lessons) {
        int[] schedules = new int[lessons.size()];

        for (int i=0; i < lessons.size(); ++i) {
            int lessonId = lessons.get(i);
            if (lessonId <= 0) {
                AppUtils.showLongToast(String.format("关卡数据错误: %d", lessonId));
                return false;
            }
            schedules[i] = lessonId;
        }

        // Checked after the id loop, so a bad id is reported even when the notebook has no
        // schedule.
        if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
            AppUtils.showLongToast("No schedule found");
            return false;
        }

        // ScheduleAct gets the ids and a begin value kept in UserPrefs. Callers read ShowSize()
        // right after this returns true to see whether any words came out.
        final int begin = UserPrefs.getStubZero();
        NoteBookManager.getNoteBook().ScheduleAct(schedules, begin);
        return true;
    }

    /**
     * Replaces the notebook's selection with words from a bundled raw JSON resource. indexes are
     * positions in its "wordlist" array, and dataFileName names the resource. It returns false,
     * leaving the selection unchanged, on empty input, an empty schedule, a missing resource, an
     * empty word list or any out-of-range index.
     */
    private boolean selectWordsByIndexes(final ArrayList<Integer> indexes, final String dataFileName) {
        if (indexes == null || indexes.isEmpty() || TextUtils.isEmpty(dataFileName)) {
            return false;
        }
        if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
            return false;
        }

        // The part before the first dot names the raw resource: "words.json" → "words". A name
        // made only of dots splits into nothing and is rejected.
        String[] tokens = dataFileName.split("\\.");
        if (tokens.length < 1) {
            return false;
        }
        int resource_id = AppUtils.getRawResourceId(tokens[0]);
        // 0 means no raw resource has that name. The user is told this build is too old for the
        // task.
        if (resource_id == 0) {
            FileHelper.showMessageDialog("当前版本太低，开启此任务需要升级到最新版本～", "", false, getActivity());
            return false;
        }

        String json = AppUtils.readRawResourceText(resource_id);
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        List<String> allWords = new LinkedList<>();
        try {
            JSONObject object = new JSONObject(json);
            // optJSONArray returns null instead of throwing for a missing "wordlist", so both the
            // missing and the empty case return false here.
            JSONArray jsonArray = object.optJSONArray("wordlist");
            if (jsonArray == null || jsonArray.length() == 0) {
                return false;
            }
            for (int i = 0; i < indexes.size(); ++i) {
                int wordId = indexes.get(i);
                // Any index outside 0..length-1 rejects the whole call, even when earlier indexes
                // were valid.
                if (wordId < 0 || wordId >= jsonArray.length()) {
                    return false;
                }
                // Each wordlist entry is itself an array of words, and empty strings in it are
                // skipped. Example: wordlist [["a","b"],["c"],["","d"]] with indexes [0,2]
                // collects a, b, d. An entry that is not an array gives null here, and the
                // exception ends in the catch below with false.
                JSONArray words = jsonArray.optJSONArray(wordId);
                for (int j = 0; j < words.length(); ++j) {
                    String word = words.optString(j);
                    if (!TextUtils.isEmpty(word)) {
                        allWords.add(word);
                    }
                }
            }

            // These three notebook calls run only after every index has been checked, so a failure
            // earlier leaves the current selection as it was.
            NoteBookManager.getNoteBook().RestartShowEnd();
            NoteBookManager.getNoteBook().SelectString(10,
                    "C", false);
            NoteBookManager.getNoteBook().SelectWithWordList(allWords.toArray(new String[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private void startCheckIn(int questIndex, int stepIndex) {
        // When the user may check in offline, the step is marked reached at once with no network
        // check.
        if (UserState.getInstance().canCheckInOffline()) {
            EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIndex, stepIndex));
            return;
        }
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog("需要联网才可打卡", "", false, getActivity());
            return;
        }
        // CheckInPrepareEvent is posted before StepReachedEvent. EventBus delivers posts from one
        // thread in the order they are posted, so subscribers see the prepare event first.
        EventBus.getDefault().post(new UiStateHolders.CheckInPrepareEvent());
        EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIndex, stepIndex));
    }

    /**
     * Same selection as selectWordsByIndexes, except the JSON maps several data file names to
     * index arrays. Words from all files are collected first and selected in one pass. Example:
     * {"a.json":[0],"b.json":[1,2]} takes entry 0 of a's wordlist, then entries 1 and 2 of b's.
     * Any bad file, index or empty array returns false before the notebook is touched.
     */
    private boolean selectWordsFromJson(final JSONObject session) {
        try {
            List<String> allWords = new LinkedList<>();
            Iterator<String> iterator = session.keys();
            while (iterator.hasNext()) {
                String dataFileName = iterator.next();
                // getJSONArray throws for a missing or non-array value. The outer catch turns that
                // into false, so the null check below never sees such a case.
                JSONArray array = session.getJSONArray(dataFileName);
                ArrayList<Integer> indexes = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        indexes.add(array.getInt(i));
                    }
                }
                if (indexes.isEmpty() || TextUtils.isEmpty(dataFileName)) {
                    return false;
                }

                // Checked inside the loop, once per file, though the schedule size cannot change
                // between files here.
                if (NoteBookManager.getNoteBook().ScheduleSize() == 0) {
                    return false;
                }

                String[] tokens = dataFileName.split("\\.");
                if (tokens.length < 1) {
                    return false;
                }
                int resource_id = AppUtils.getRawResourceId(tokens[0]);
                if (resource_id == 0) {
                    FileHelper.showMessageDialog("当前版本太低，开启此任务需要升级到最新版本～", "", false, getActivity());
                    return false;
                }

                String json_content = AppUtils.readRawResourceText(resource_id);
                if (TextUtils.isEmpty(json_content)) {
                    return false;
                }

                JSONObject object = new JSONObject(json_content);
                JSONArray sourceWordListArray = object.optJSONArray("wordlist");
                if (sourceWordListArray == null || sourceWordListArray.length() == 0) {
                    return false;
                }

                for (int i = 0; i < indexes.size(); ++i) {
                    int wordId = indexes.get(i);
                    if (wordId < 0 || wordId >= sourceWordListArray.length()) {
                        return false;
                    }
                    JSONArray words = sourceWordListArray.optJSONArray(wordId);
                    for (int j = 0; j < words.length(); ++j) {
                        String word = words.optString(j);
                        if (!TextUtils.isEmpty(word)) {
                            allWords.add(word);
                        }
                    }
                }
            }

            // Runs once, after all files were read, with the words in the order session.keys()
            // yielded the file names.
            NoteBookManager.getNoteBook().RestartShowEnd();
            NoteBookManager.getNoteBook().SelectString(10,
                    "C", false);
            NoteBookManager.getNoteBook().SelectWithWordList(allWords.toArray(new String[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private void onStepItemAction(int questIndex, int stepIndex) {
        handleQuestAction(questIndex, stepIndex);
    }

    /**
     * Posts UnlockQuestEvent only when questManager reports the notebook's current book as
     * unlocked. RewardTask calls this after a reward has been claimed.
     */
    private void onUnlockQuest(int questIndex) {
        if (questManager.isBookUnlocked(getCurrentBookName())) {
            EventBus.getDefault().post(new UiStateHolders.UnlockQuestEvent());
        }
    }


    /**
     * Standard Fragment factory. It attaches an argument Bundle (here empty) so the system can
     * recreate the fragment through its no-argument constructor.
     */
    public static QuestFragment newInstance() {
        QuestFragment fragment = new QuestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initQuestManager() {
        questManager = SyncManagerHolder.getInstance();
    }

    /**
     * Entry point for a tapped step. date is the quest's index in today's list and position is the
     * step index; a quest index at or past the list's end is ignored. The step's day state chooses
     * the route. State 1 always dispatches. State 2 (started, reward pending) sends type 22 to its
     * reply-code check, types 15, 16 and 18 back to their video list, and any other type straight
     * to the reward path. State 3 reopens only the listed types, and every other state does
     * nothing.
     */
    private void handleQuestAction(int date, int position) {
        if (date >= questManager.getTodayQuests().size()) {
            return;
        }
        int state = questManager.getTodayQuests().get(date).getDayState(position);
        int type = questManager.getTodayQuests().get(date).getStepType(position);

        switch (state) {
            case 1:
                dispatchQuestAction(date, position);
                break;
            case 2:
                switch (type) {
                    case 22:
                        showReplyCodeDialog(date, position);
                        break;
                    case 15:
                    case 16:
                    case 18:
                        dispatchQuestAction(date, position);
                        break;
                    default:
                        handleQuestClick(date, position);
                        break;
                }
                break;
            case 3:
                // finished steps that can be opened again
                switch (type) {
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        dispatchQuestAction(date, position);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void showInfoList(JSONObject jr, boolean priority) {
        // The response is handed on only when it has a non-null "infolist" value; priority is
        // passed through unchanged.
        if (jr != null && !jr.isNull("infolist")) {
            getMainActivity().handleNoticeList(jr, priority);
        }
    }


    /*
    任务超期后花费金币复活
     */
    private void showReviveDialog(final int questPosition) {
        // The network is checked before anything else, so without a connection neither the cost
        // nor the dialog is computed.
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock),
                    "", false, getActivity());
            return;
        }
        int curCredit = SyncManagerHolder.getInstance().getCurrentPoint();
        // calcReward receives the current balance, and its result is the revival cost shown in the
        // dialog and sent to ReviveTask.
        int needCredit = questManager.getTodayQuests().get(questPosition).calcReward(curCredit);
        // The buy-coins button appears only when the balance is at most 1.5 times the cost.
        // Example: cost 100 → a balance of 151 hides it, a balance of 150 shows it.
        boolean hasBuy = curCredit > (needCredit * 1.5);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(String.format("您未在规定期限内完成任务，任务失败！您一共拥有%d金币，要花费%d金币复活吗？", curCredit, needCredit));
        builder.negativeText("取消");
        builder.positiveText("复活");
        if (!hasBuy) {
            builder.neutralText("购买金币");
        }
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                materialDialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog materialDialog) {
                postEmptyMarkerC();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                // A positive balance below the cost stops here. A zero balance goes on to
                // ReviveTask with {questPosition, needCredit}, and that task's revived flag then
                // chooses between a redraw and the not-enough-coins toast.
                if (curCredit > 0 && curCredit < needCredit) {
                    FileHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money),
                            "", false, getActivity());
                } else {
                    StatTrackerHolder.getInstance().trackQuestEvent("revive_quest", questManager.getTodayQuests().get(questPosition).getCurrentDay(),
                            999, questManager.getTodayQuests().get(questPosition).getPlanId());
                    new ReviveTask().execute(questPosition, needCredit);
                }

            }
        });
        builder.cancelable(true);
        MaterialDialog dlg = builder.build();
        dlg.show();
    }

    /**
     * Both hint flags are set before the network check, so the one-way warning toast appears only
     * on the first call ever, even if the network check then fails. allFinished chooses the
     * early-submit dialog, which leads to EarlyFinishTask, or the normal one, which leads to
     * ClearAllTask.
     */
    private void submitToday(final int questPosition, boolean allFinished) {
        if (!UserPrefs.isUserHint("hint_quest_one_direction")) {
            UserPrefs.setUserHint(true, "hint_quest_one_direction");
            AppUtils.showLongToast("任务已提交，就无法重做任务。");
        }
        if (!UserPrefs.isUserHint("hint_quest_finish_day_hint")) {
            UserPrefs.setUserHint(true, "hint_quest_finish_day_hint");
        }
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock),
                    "", false, getActivity());
            return;
        }
        // Day statuses 3 and 4 come here with allFinished false and status 5 with true (see
        // openQuestByType).
        if (!allFinished) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content("您未完成所有任务，要提前提交今日任务吗？注意，未完成所有任务，会降低奖池的金币上限。可能会影响最终获得的勋章成色哦~");
            builder.negativeText("取消").positiveText("提交").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    StatTrackerHolder.getInstance().trackQuestEvent("early_finish_today", questManager.getTodayQuests().get(questPosition).getCurrentDay(),
                            999, questManager.getTodayQuests().get(questPosition).getPlanId());
                    startEarlyFinish(questPosition);
                }
            });
            builder.cancelable(true);
            builder.build().show();
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content("所有任务已完成，要提交任务吗？");
            builder.negativeText("取消").positiveText("提交").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    StatTrackerHolder.getInstance().trackQuestEvent("normal_finish_today", questManager.getTodayQuests().get(questPosition).getCurrentDay(),
                            999, questManager.getTodayQuests().get(questPosition).getPlanId());
                    startNormalFinish(questPosition);
                }
            });
            builder.cancelable(true);
            builder.build().show();
        }
    }

    /*
    提早交卷
     */
    private void startEarlyFinish(final int questPosition) {
        // Runs finishTodayQuest for the quest in the background. A failure leaves the card as it
        // was and shows the error dialog.
        new EarlyFinishTask().execute(questPosition);
    }

    /*
    正常交卷
         */
    private void startNormalFinish(final int questPosition) {
        // Runs finishAllTodayQuest. On success its coin gain is shown as a toast and the first
        // returned JSON is posted as a reward event.
        new ClearAllTask().execute(questPosition);
    }

    /**
     * Single-button dialog with the app icon. The button only closes it, and the dialog has no
     * callback.
     */
    private void showInfoDialog(String msg) {
        new MaterialDialog.Builder(getActivity()).title("小胖情报")
                .iconRes(R.drawable.ic_launcher)
                .limitIconToDefaultSize()
                .content(msg)
                .positiveText("关闭")
                .show();
    }

    /**
     * Shows the step's sale text and logs a view event with the good and plan ids. Confirming logs
     * a start event and opens the purchase flow for that good. A good type of 0 only adds a debug
     * log and changes nothing else.
     */
    private void showSaleDialog(int date, int position) {
        Quest todayQuest = questManager.getTodayQuests().get(date);
        String content = todayQuest.getSaleContent(position);
        int planId = todayQuest.getPlanId();
        int goodId = todayQuest.getGoodId(position);
        if (LessonGoodManager.getGoodType(goodId) == 0) {
            AppUtils.logDebug("Call single good");
        }
        AppUtils.logInfo(String.format("MS POP"));
        StatTrackerHolder.getInstance().trackReachEvent("ztk_sale_log", String.format("m-sale-%d-%d", goodId, planId));
        new MaterialDialog.Builder(getActivity()).title("课程情报")
                .iconRes(R.drawable.ic_launcher)
                .limitIconToDefaultSize()
                .content(content)
                .positiveText("购买")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        StatTrackerHolder.getInstance().trackReachEvent("ztk_sale_log",
                                String.format("m-sale-start-%d-%d", goodId, planId));
                        AppUtils.openGoodPurchase(getMainActivity(), goodId, 0);
                    }
                })
                .show();
    }

    /**
     * Lists the step's videos by name; picking one plays the list from that video. An empty name
     * list shows nothing. The title is the step's learn hint, or the step title when the hint is
     * empty.
     */
    private void showQuestOptions(final int date, final int position, final boolean needDeposit) {
        Quest todayQuest = questManager.getTodayQuests().get(date);

        final ArrayList<String> vdataNameList = todayQuest.getVdataNames(position);
        if (vdataNameList.size() <= 0) {
            return;
        }
        int type = todayQuest.getStepType(position);
        // The sale entry is added for a type-18 step outside state 1 whose good has not been
        // bought. It is appended after the video names, which is how the selection callback below
        // tells it apart.
        if (todayQuest.getDayState(position) != 1 && type == 18) {
            int goodId = todayQuest.getGoodId(position);
            if (!SyncManagerHolder.getInstance().isPurchased(goodId)) {
                vdataNameList.add("课程情报：必读");
            }
        }
        // The reward button needs both the caller's request and state 2. The 听课 buttons of the
        // question dialogs pass needDeposit false, so from there the list only plays videos.
        final boolean enabled = needDeposit && (todayQuest.getDayState(position) == 2);
        String[] vdataNames = vdataNameList.toArray(new String[vdataNameList.size()]);
        String learnHint = todayQuest.getLearnHint(position);
        String stepTitle = todayQuest.getStepTitle(position);
        String title = TextUtils.isEmpty(learnHint) ? stepTitle : learnHint;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title);

        MaterialDialog.Builder newBuilder = builder.items(vdataNames).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int position1, CharSequence charSequence) {
                if (position1 >= todayQuest.getVdataIds(position).size()) {
                    // entries appended after the video items
                    String valfromPos = charSequence.toString();
                    // Matched by its label text, so this case must stay equal to the string
                    // appended above.
                    switch (valfromPos) {
                        case "课程情报：必读":
                            showSaleDialog(date, position);
                            break;
                        default:
                            break;
                    }
                } else {
                    // position1 is the chosen video index. The step's state only decides which
                    // extra tracking event is logged before playback starts at that video.
                    StatTrackerHolder.getInstance().trackQuestEvent("question_gain_base", todayQuest.getCurrentDay(), selectedPosition, todayQuest.getPlanId());
                    switch (todayQuest.getDayState(position)){
                        case 1:
                            StatTrackerHolder.getInstance().trackQuestEvent("question_start_learn",
                                    todayQuest.getCurrentDay(), selectedPosition, todayQuest.getPlanId());
                            break;
                        case 3:
                            StatTrackerHolder.getInstance().trackQuestEvent("end_learn",
                                    todayQuest.getCurrentDay(), selectedPosition, todayQuest.getPlanId());
                            break;
                    }
                    playVideoListAt(date, position, position1);
                }
            }
        }).cancelable(true);
        // When enabled, type 16 labels the button for answering questions; other types claim the
        // reward directly. Both labels lead to handleQuestClick, which decides by type.
        if (enabled) {
            if (type == 16) {
                newBuilder.positiveText("答题得金");
            } else {
                newBuilder.positiveText("得金");
            }
            newBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    handleQuestClick(date, position);
                }
            });
        }
        newBuilder.show();
    }

    /**
     * Unlocks lessons on the server for the notebook's current book. The ids and the book's base
     * name go to SyncBookTask, which redraws the adapter when the unlock succeeds.
     */
    private void syncBook(ArrayList<Integer> questIds) {
        String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
        SyncBookTask task = new SyncBookTask();
        task.setQuestIds(questIds);
        task.execute(bookName);
    }


    /**
     * Posts the state change of the step after a delay and opens its survey page.
     */
    private void openSurvey(final int date, final int position) {
        Quest todayQuest = questManager.getTodayQuests().get(date);
        // A Handler made with no arguments posts to the current thread's looper, here the main
        // thread, so the delayed post reaches subscribers on the UI thread.
        Handler mHandler = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // the step waits in state 2 for its reply code (showReplyCodeDialog)
                EventBus.getDefault().post(new UiStateHolders.StepStartEvent(date, position));
            }
        };
        // Scheduled before the URL check, so the step still moves to state 2 after one second even
        // when it has no survey URL and no page opens.
        mHandler.postDelayed(mRunnable, 1000);
        String url = todayQuest.getUrl(position);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent i = new Intent(getActivity(), ActivityWebPage.class);
        i.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "问卷调查");
        i.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", url);
        startActivity(i);
    }

    private void showReplyCodeDialog(final int date, final int position) {
        final String replyCode = questManager.getTodayQuests().get(date).getSurveyCode(position);
        // With no reply code configured, the reward path runs at once and no dialog is shown.
        if (TextUtils.isEmpty(replyCode)) {
            handleQuestClick(date, position);
        } else {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title("填写回执码得金")
                    .negativeText("取消").neutralText("重新填写问卷").positiveText("得金").cancelable(false).alwaysCallInputCallback()
                    .input("请输入问卷回执码", "", false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog1, CharSequence input) {
                            // the positive button is only enabled for the matching code
                            if (replyCode.equals(input.toString())) {
                                // Counted on every input change that matches, so editing away from
                                // the code and back counts again.
                                StatTrackerHolder.getInstance().trackCountEvent(1, 0, "reply_code");
                                dialog1.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                            } else {
                                dialog1.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            }
                        }
                    }).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog1, @NonNull DialogAction which) {
                            // Only reachable with a matching code, since the input callback keeps
                            // the button disabled otherwise.
                            handleQuestClick(date, position);
                        }
                    }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog1, @NonNull DialogAction which) {
                            // Reopening the survey schedules the state-change post again; it is
                            // harmless for a step already in state 2.
                            openSurvey(date, position);
                        }
                    }).build();
            if (dialog.getInputEditText() != null) {
                // numeric input
                dialog.getInputEditText().setInputType(2);
            }
            dialog.show();
        }
    }


    /**
     * Handles the card's reward button. A version mismatch is handled first and ends the method.
     * After that the quest's day status picks the action: 11 does nothing, 7 claims the reward, 8
     * explains the expired quest, and any other status describes the reward, as a dialog the first
     * time and as a toast afterwards.
     */
    private void onRewardClick(int position) {
        Quest quest = questManager.getTodayQuests().get(position);
        if (quest.isVersionMismatch()) {
            // A comparison of -1 offers the in-app upgrade. Any other result tells the user to
            // install a newer app.
            if (quest.compareVersion() == -1) {
                showUpgradeDialog(position);
            } else {
                new MaterialDialog.Builder(getActivity()).title("请升级最新版软件")
                        .content("您的任务是在新版中添加的，当前版本无法支持，请下载最新版软件。")
                        .positiveText("确定")
                        .show();
            }
            return;
        }
        int state = quest.getDayStatus();
        if (state == 11) {
            return;
        }
        if (state == 7) {
            new RewardTask().execute(position);
        } else if (state == 8) {
            showInfoDialog(String.format("任务超期"
                    + "，无法获得勋章和奖池中的%d金币。", quest.getPoints()));
        } else {
            // points is the quest's current pool, shown in both the first-time dialog and the
            // later toast.
            final int points = quest.getPoints();
            if (!UserPrefs.isUserHint("hint_quest_reward_click_hint")) {
                UserPrefs.setUserHint(true, "hint_quest_reward_click_hint");
                showInfoDialog(String.format("完成每日任务，在任务终点，可以获得奖池中的" +
                        "%d金币以及一枚勋章。勋章成色受奖池大小影响。", points));
            } else {
                AppUtils.showLongToast(String.format("任务终点可以领取到：" +
                        "\n奖池中%d金币以及一枚勋章。", points));
            }
        }
    }

    /**
     * Stops at the first quest that fails isQuestAvailable and shows a single toast. An empty
     * list, or a list where all quests pass, shows nothing.
     */
    private void checkQuestData() {
        ArrayList<Quest> quests = questManager.getTodayQuests();
        boolean hasError = false;
        for (Quest quest : quests) {
            if (!isQuestAvailable(quest)) {
                hasError = true;
                break;
            }
        }
        if (hasError) {
            AppUtils.showLongToast("任务数据错误，请重启最最日语获取最新数据");
        }
    }

    /**
     * Chooses between the free speed-up dialog and the paid move-to-next dialog (see
     * handleQuestSelection). hasCredit compares today's used free speed-ups with the plan's limit
     * from getRetryType. Example: limit 2 with 1 used → true; with 2 used → false. Plans other
     * than the three special cases also need the plan's free good bought, or a special plan.
     */
    private boolean isQuestEligible(int position) {
        Quest item = questManager.getTodayQuests().get(position);
        // Looks up the good that unlocks free speed-ups for this plan; its purchase status feeds
        // the purchased flag below.
        int freeGoodId = SyncManagerHolder.getInstance().getFreeGoodIdForQuest(item.getPlanId());
        boolean purchased = SyncManagerHolder.getInstance().isPurchased(freeGoodId) || Quest.isSpecialQuest(item.getPlanId());
        boolean hasCredit = UserPrefs.getFreeSpeedUpCount(item.getPlanId()) < getRetryType(item.getPlanId());
        // these plans only need the count check
        if (item.getPlanId() == 40003) {
            return hasCredit;
        }
        if (item.getPlanId() == 90010) {
            return hasCredit;
        }
        if (Quest.isWordQuest(item.getPlanId())) {
            return hasCredit;
        }
        return purchased && hasCredit;
    }

    /**
     * Base for the quest tasks. The constructor builds a non-cancelable progress dialog from
     * getActivity(), so a task must be created while the fragment is attached. onPreExecute shows
     * the dialog and onPostExecute dismisses it, which is why subclasses call super.onPostExecute
     * before their own work. The Integer parameters are positional, and each subclass defines what
     * they mean.
     */
    public class NetworkTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public NetworkTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The default does nothing and reports success; each subclass replaces it with its
            // server call.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

    }

    /**
     * Claims the quest with the given id, which is a quest id from QuestInfo, not a list index. On
     * success the quests are filtered to the notebook's current book, the mission section is
     * unfolded and the list is redrawn. A failure shows no message.
     */
    public class ClaimTask extends NetworkTask {
        @Override
        protected Boolean doInBackground(Integer... params) {
            int questIdx = params[0];
            boolean result = questManager.takeQuest(questIdx);
            if (!result && ErrorState.getErrorCode() == 2) {
                result = questManager.takeQuest(questIdx);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Filtering runs before the redraw so the adapter is refreshed after the list has
                // been narrowed to the open book.
                questManager.filterQuestsByCategory(getCurrentBookName());
                UserPrefs.setFoldMission(false);
                refreshQuestList();
                adapter.refreshMissions();
            }
        }
        public ClaimTask() {
            super();
        }
    }

    /**
     * Gate before an exam starts. QuizSession's instructions are shown together with a
     * confirmation field, and the start button runs SubmitAnswerTask. Callers pass (page id, page
     * type, quest index, step index, course name, submit requirement), so dayCount here carries
     * the step index that becomes SubmitAnswerTask.stepIndex.
     */
    private void showExamNoticeDialog(final int questId,final String pageKey, final int questIdx, final int dayCount, final String courseName, final String detail) {
        String msgString = QuizSession.getInstance().buildInstructions(true);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_exam_notice, null, false);
        TextView examHintTextView = (TextView) dialogView.findViewById(R.id.examHintTextView);
        EditText examConfirmEditText = (AppCompatEditText) dialogView.findViewById(R.id.examConfirmEditText);
        examHintTextView.setText(Html.fromHtml(msgString));
        final TextView got_it_hint = (TextView) dialogView.findViewById(R.id.textView_got_it_hint);
        got_it_hint.setText(Html.fromHtml("请输入“<b>"
            + "我遵守纪律并已排除干扰"
            + "</b>”以确认开始模拟考试"));
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
            .cancelable(false)
            .title("注意事项：")
            .customView(dialogView, false)
            .positiveText("准备好啦！开始答题")
            .negativeText("取消")
            .positiveColor(getResources().getColor(R.color.question_page_main_color))
            .negativeColor(getResources().getColor(R.color.negative_text_color))
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    SubmitAnswerTask submitAnswerTask = new SubmitAnswerTask();
                    // answerCount carries the exam length in seconds: a 30-minute exam gives 1800.
                    submitAnswerTask.answerCount = QuizSession.getInstance().getDurationMinutes() * 60;
                    submitAnswerTask.questId = questId;
                    submitAnswerTask.pageKey = pageKey;
                    submitAnswerTask.courseName = courseName;
                    submitAnswerTask.detail = detail;
                    submitAnswerTask.questIdx = questIdx;
                    submitAnswerTask.stepIndex = dayCount;
                    submitAnswerTask.execute();
                }
            })
            .build();
        dialog.show();
        // the start button is enabled only while the confirmation text matches exactly
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        examConfirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Compared exactly, with no trimming or case folding, so a trailing space keeps
                // the button disabled.
                if (getResources().getString(R.string.exam_notice_read_and_confirm_text).equals(editable.toString())) {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                } else {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Postponing costs a fixed 100 coins. The balance line appears only when the balance is
     * positive, and balances of 150 or less add the buy-coins button. Confirming with a positive
     * balance below 100 is refused. Otherwise LeaveTask runs through startQuestTask with step 1,
     * which toPoints turns into 100.
     */
    private void showPostponeDialog(final int questIndex) {
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        final int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        boolean isBuyMode = coins <= 150;
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        if (coins > 0) {
            String contentStr = String.format("%s%d%s", "您拥有", coins, "金币。");
            dialogBuilder.content(contentStr);
        }
        dialogBuilder.title(String.format("%s%d%s", "延期一天需要", 100, "金币"));
        dialogBuilder.negativeText("取消").positiveText("延期")
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            })
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    // a balance of zero is not blocked here
                    if (coins > 0 && coins < 100) {
                        FileHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                        return;
                    }
                    StatTrackerHolder.getInstance().trackQuestEvent("postpone_deadline", questManager.getTodayQuests().get(questIndex).getCurrentDay(), 999, questManager.getTodayQuests().get(questIndex).getPlanId());
                    // Step 1 is fixed here; it is not the quest's current step.
                    startQuestTask(questIndex, 1);
                }
            })
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    postEmptyMarkerC();
                }
            });
        if (isBuyMode) {
            dialogBuilder.neutralText("购买金币");
        }
        dialogBuilder.cancelable(true);
        MaterialDialog dialog = dialogBuilder.build();
        dialog.show();
    }

    /**
     * Same intent as SubmitAnswerTask uses, but without the answer auth key.
     */
    private void launchQuestionPage(final int questId,final String pageKey, final int questIdx, final int dayCount, final String courseName, final String detail) {
        startActivity(buildQuestionPageIntent(questId, pageKey, questIdx, dayCount, courseName, detail));
    }

    private void startVideoPlayback(VideoPlayList playList, final int questIndex, final int stepPosition) {
        if (playList != null && playList.getItems() != null && playList.getItems().size() != 0) {
            // The step type is read only for a non-empty playlist, so an empty or null list
            // changes no state and opens nothing.
            int stepType = questManager.getTodayQuests().get(questIndex).getStepType(stepPosition);
            // Only these step types mark the step as watched (state 2: the reward or the answers wait).
            // The mark is posted one second later on this thread's looper, after the player activity
            // has been asked to start.
            if (stepType == 12 || stepType == 16 || stepType == 4 || stepType == 15 || stepType == 18) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new UiStateHolders.StepStartEvent(questIndex, stepPosition));
                    }
                }, 1000);
            }
            AppUtils.shouldShowPrompt(String.format("QT C VF "));
            // The extras carry the playlist, the step and the quest index, so the player can
            // report back which step was watched.
            Intent intent = new Intent(getActivity(), ActivityDirectVideoFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 1);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepPosition);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", questIndex);
            startActivity(intent);
        }
    }

    private void postQuestListRefreshed() {
        UiStateHolders.QuestListRefreshedEvent questListRefreshed = new UiStateHolders.QuestListRefreshedEvent();
        EventBus.getDefault().post(questListRefreshed);
    }

    /**
     * Shows the time left to submit for any quest not in status 8; status 8 gets a toast asking
     * for revival first. The 延期 button, which opens showPostponeDialog, appears only when
     * getRemainingDays() is 0 or less, because MaterialDialog shows a button only when its text
     * has been set.
     */
    private void showRemainingTimeDialog(final int questIndex) {
        Quest quest = questManager.getTodayQuests().get(questIndex);
        if (quest.getDayStatus() != 8) {
            String messageString = "你还有" + questManager.getTodayQuests().get(questIndex).getRemainingText() + "提交任务。超时则任务失败。";
            MaterialDialog.Builder postponeBuilder = new MaterialDialog.Builder(getActivity());
            postponeBuilder.title("剩余时间").content(messageString)
                .positiveText("知道了").onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    showPostponeDialog(questIndex);
                }
            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
            if (quest.getRemainingDays() <= 0) {
                postponeBuilder.negativeText("延期");
            }
            postponeBuilder.cancelable(true);
            MaterialDialog postPoneDlg = postponeBuilder.build();
            postPoneDlg.show();
        } else {
            AppUtils.showLongToast("任务失败，请先复活任务。");
        }
    }

    /**
     * Redraws all mission cards, then tells other subscribers the list was refreshed.
     */
    private void refreshQuestList() {
        adapter.refreshMissions();
        postQuestListRefreshed();
    }

    /**
     * Converts a quest index to an adapter position. Quest cards follow the row at
     * getMissionStartPosition(), so quest 0 sits at start + 1. Example: start 2, pos 1 → position
     * 4.
     */
    private void refreshMissionAt(int pos) {
        adapter.refreshMission(adapter.getMissionStartPosition() + 1 + pos);
    }

    /**
     * The step is marked reached in every branch: when the side quest is claimed, when it was
     * already taken, and when the selectable list is empty. Only an id found in the selectable
     * list is claimed. The claim runs in the background, so the step event is posted before
     * ClaimTask finishes.
     */
    private void handleBranchChallenge(int questId,int questIdx, int stepIndex) {
        List<QuestSyncClient.QuestInfo> list = questManager.getSelectableQuestList();
        if (list.size() <= 0) {
            EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIdx, stepIndex));
            AppUtils.showLongToast("支线任务已挑战");
            return;
        }
        boolean isAvailable = false;
        for (QuestSyncClient.QuestInfo questInfo : list) {
            if (questInfo.id == questId) {
                isAvailable = true;
                break;
            }
        }
        if (isAvailable) {
            claimQuest(questId);
            EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIdx, stepIndex));
        } else {
            AppUtils.showLongToast("支线任务已挑战");
            EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIdx, stepIndex));
        }
    }

    private String getCurrentBookName() {
        NoteBook book = NoteBookManager.getNoteBook();
        return FileHelper.getBaseName(book.GetBookName());
    }

    /**
     * Uses the same offset as refreshMissionAt to find the card, then updates only that step's
     * progress.
     */
    private void updateMissionProgress(int questIdx, int stepIdx) {
        adapter.updateCardProgress(adapter.getMissionStartPosition() + 1 + questIdx, stepIdx);
    }

    private void claimQuest(int questId) {
        new ClaimTask().execute(questId);
    }

    /**
     * Sentence share for a complex challenge: 1 divided by a count that starts at the lesson count
     * (a single lesson counts as 0). Examples: 3 lessons with methods [1,4,5] → 5 → 0.2. 1 lesson
     * with [2] → 0 → 1.0. 1 lesson with [4] → 1 → 1.0. No methods → 1.0.
     */
    private double computeSentenceRatio(int lessonCount, ArrayList<Integer> challengeMethods) {
        if (challengeMethods.size() == 0) {
            return 1.0;
        }
        int count = (lessonCount == 1) ? 0 : lessonCount;
        // methods 4, 5 and 6 each add one to the divisor
        for (int i = 0; i < challengeMethods.size(); i++) {
            int method = challengeMethods.get(i);
            if (method == 4
                || method == 5
                || method == 6) {
                count++;
            }
        }
        if (count == 0) {
            return 1.0;
        }
        return 1.0 / ((double) count);
    }


    /**
     * Uses the application context for the permission check but the activity for the dialog; an
     * empty selectable list then shows nothing.
     */
    private void checkNetworkThenAddTask() {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        showAddTaskDialog();
    }

    /**
     * Reloads the quest's class data in the background after a network check (see
     * NetworkUnlockTask).
     */
    private void checkNetworkThenLock(int questIdx) {
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        new NetworkUnlockTask().execute(questIdx);
    }

    /**
     * courseId is the step index in this quest. If a QR code URL was saved by an earlier
     * successful JoinRequestTask for this plan, day and step, it is shown again without a request.
     * Otherwise the apply dialog compares the quest's points with the step's limit before sending.
     * Example: a limit of 50 with 30 points shows the too-few-tasks message.
     */
    private void requestMentor(int questIdx, final int courseId) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        String question = quest.getStepTitle(courseId);
        String message = quest.getDescription(courseId);
        final String questKey = quest.getQuestKey(courseId);
        final int needPoints = quest.getGainPointLimit(courseId);
        final int finishPoints = quest.getPoints();

        final String questUrl = UserPrefs.getDoQuestDoneQRCodeUrl(
                quest.getPlanId(), quest.getCurrentDay(), courseId);
        if (!TextUtils.isEmpty(questUrl)) {
            QrImageUtils.showSaveQrDialog(getActivity(), questUrl);
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(question)
                    .content(message)
                    .cancelable(true)
                    .positiveText("申请")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Both values were read when the dialog was built, so points gained
                            // while the dialog is open are not counted.
                            if (finishPoints < needPoints) {
                                String content = "完成的任务太少啦，无法申请辅导老师，再做几个任务吧。（点击得金，才能完成任务）";
                                FileHelper.showMessageDialog(content, "", false, CiDaoApplication.getCurrentActivity());
                            } else {
                                JoinRequestTask petitionTask = new JoinRequestTask();
                                petitionTask.questIndex = questIdx;
                                petitionTask.courseId = courseId;
                                petitionTask.questKey = questKey;
                                petitionTask.execute();
                            }
                        }
                    }).show();
        }
    }


    /**
     * Daily free speed-up limit for a plan id, used by isQuestEligible and showSpeedUpDialog. The
     * three cases returning 1 are the same plans isQuestEligible exempts from the purchase check.
     */
    private int getRetryType(int questType) {
        if (questType == 40003) {
            return 1;
        } else if (questType == 90010) {
            return 1;
        } else if (Quest.isWordQuest(questType)) {
            return 1;
        } else {
            return 2;
        }
    }

    private void startComplexChallenge(int questIdx, int stepIdx) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        int wordsMode = quest.getChallengeMode(stepIdx);
        // Words mode 0 requires the step's lessons to be unlocked; other modes skip that check.
        if (wordsMode == 0) {
            if (!checkLessonsUnlocked(questIdx, stepIdx)) {
                return;
            }
        }

        // An empty or missing method list stops the launch before any scheduling, so the notebook
        // is not changed.
        ArrayList<Integer> challengeMethods = quest.getChallengeMethods(stepIdx);
        if (challengeMethods == null || challengeMethods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        ArrayList<Integer> lessonIds = quest.getLessonIds(stepIdx);
        // Scheduling must succeed before the requirement filters below, because they act on the
        // show list it produces.
        if (!scheduleQuestSteps(lessonIds)) {
            return;
        }
        String configString = quest.getRequire(stepIdx);
        NoteBook noteBook = NoteBookManager.getNoteBook();
        // Applies the notebook's pick_kanji filter, then stops with a toast if nothing remains to
        // show.
        if (configString.contains("contain_kanji")) {
            noteBook.AdvanceFilter("pick_kanji");
            if (NoteBookManager.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }
        // Reorders the whole show range, from 0 to ShowSize(), with the notebook's SortReverse.
        if (configString.contains("training_first")) {
            noteBook.SortReverse(0, noteBook.ShowSize(), 8);
        }
        // Based on the number of lesson ids, not on how many words survived the filters.
        double sentencesRatio = computeSentenceRatio(lessonIds.size(), challengeMethods);
        if (NoteBookManager.getNoteBook().ShowSize() != 0) {
            noteBook.AllTmpToRockAndUpdateModifiedTime();
            int index = AppUtils.getDailyColorId();
            NoteBookManager.session.dirty = true;
            Intent intent = new Intent(getActivity(), ActivityComplexChallenge.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", index);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentencesRatio);
            intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", configString);
            intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", challengeMethods);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            // For plan 5000 on day 0, the step is marked reached as soon as the challenge opens,
            // without waiting for its outcome.
            if (quest.getCurrentDay() == 0 && quest.getPlanId() == 5000) {
                EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIdx, stepIdx));
            }
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    private void startWordChallenge(int questIdx, int stepIdx) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        int wordsMode = quest.getChallengeMode(stepIdx);
        if (wordsMode == 0) {
            if (!checkLessonsUnlocked(questIdx, stepIdx)) {
                return;
            }
        }

        ArrayList<Integer> challengeMethods = quest.getChallengeMethods(stepIdx);
        if (challengeMethods == null || challengeMethods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        // Words come from the step's list ids and list base file instead of lesson scheduling; a
        // failed selection stops with a toast.
        ArrayList<Integer> listIds = quest.getListIds(stepIdx);
        String base = quest.getListBase(stepIdx);
        boolean hasSelected = selectWordsByIndexes(listIds, base);
        if (!hasSelected) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }
        String configString = quest.getRequire(stepIdx);
        NoteBook noteBook = NoteBookManager.getNoteBook();
        if (configString.contains("contain_kanji")) {
            noteBook.AdvanceFilter("pick_kanji");
            if (NoteBookManager.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }
        if (configString.contains("training_first")) {
            noteBook.SortReverse(0, noteBook.ShowSize(), 8);
        }
        // Always 1.0 here; only startComplexChallenge derives the ratio from lessons and methods.
        double sentencesRatio = 1.0;
        if (NoteBookManager.getNoteBook().ShowSize() != 0) {
            noteBook.AllTmpToRockAndUpdateModifiedTime();
            int index = AppUtils.getDailyColorId();
            NoteBookManager.session.dirty = true;
            Intent intent = new Intent(getActivity(), ActivityComplexChallenge.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", index);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentencesRatio);
            intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", configString);
            intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", challengeMethods);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            if (quest.getCurrentDay() == 0 && quest.getPlanId() == 5000) {
                EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIdx, stepIdx));
            }
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    /**
     * Posted by every buy-coins button: revive, postpone, move-to-next and unlock.
     */
    private void postEmptyMarkerC() {
        UiStateHolders.EmptyMarkerC emptyMarkerC = new UiStateHolders.EmptyMarkerC();
        EventBus.getDefault().post(emptyMarkerC);
    }

    /**
     * Plain concatenation with the fixed download base. Example: "a.mp3" → base + "a.mp3".
     * fileToGet is not escaped or checked.
     */
    private String buildQuestUrl(String fileToGet) {
        return String.format("%s%s", "http://download.example/quest/", fileToGet);
    }

    private Bitmap loadQuestImage(int questIdx) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        // The last day of a plan shows the plan's image. Other days show the image for the number
        // of days since the plan started, cast to int.
        boolean isPlanFinished = quest.isLastDay();
        int planId = quest.getPlanId();
        if (isPlanFinished) {
            return ImageLoader.forContext(getActivity()).loadPlanImage(planId);
        } else {
            int dayCount = (int) SyncManagerHolder.getInstance().getTodayQuests().get(questIdx).getDaysSinceStart();
            return ImageLoader.forContext(getActivity()).loadDayImage(planId, dayCount);
        }
    }

    private void checkElement(int listIndex, int index) {
        int elemId = questManager.getTodayQuests().get(listIndex).getElem(index);

        // The step counts as reached when the element id from the step has been achieved.
        // Otherwise the step's own fail message is shown, or a default one when that is empty.
        if (SyncManagerHolder.getInstance().hasAchieved(elemId)) {
            EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(listIndex, index));
        } else {
            String title = questManager.getTodayQuests().get(listIndex).getFailMsg(index);
            if (!TextUtils.isEmpty(title))
                AppUtils.showLongToast(title);
            else
                AppUtils.showLongToast("您还未达到要求哦~");
        }
    }

    private String findWritingFile(String reading) {
        // Saved writings are named by their reading. Example: reading "あい" → zz-writing-あい.dat in
        // AppUtils.getVcacheDir(). The method returns null when no such file exists.
        String fileName = String.format("zz-writing-%s.dat", reading);
        final File writingFile = new File(AppUtils.getVcacheDir(), fileName);

        if (writingFile.exists()) {
            return writingFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    private void startFollowWriting(int listIndex, int index) {
        Quest theQuest = questManager.getTodayQuests().get(listIndex);

        WordList wordList = theQuest.getHandwritingWords(index);
        int day = theQuest.getCurrentDay();
        int repeat = theQuest.getRepeat(index);

        // 0 or less means the step gave no repeat count, so follow writing defaults to 3 rounds.
        if (repeat <= 0) {
            repeat = 3;
        }

        HandWritingDialog.Builder builder = new HandWritingDialog.Builder(getActivity());

        // Mode 0 with the step's words. setIds passes the quest index, the day and the step, so
        // the dialog can report which step it belongs to.
        builder.setMode(0, repeat)
                .setWords(wordList.toWordItems())
                .setIds(listIndex, day, index)
                .show();


    }

    private void startListenWriting(int listIndexs, int index) {
        Quest theQuest = questManager.getTodayQuests().get(listIndexs);

        WordList wordList = theQuest.getHandwritingWords(index);
        int day = theQuest.getCurrentDay();
        int repeat = theQuest.getRepeat(index);

        // Listen writing defaults to a single round, unlike follow writing's 3.
        if (repeat <= 0) {
            repeat = 1;
        }

        HandWritingDialog.Builder builder = new HandWritingDialog.Builder(getActivity());

        builder.setMode(1, repeat)
                .setIds(listIndexs, day, index)
                .setWords(wordList.toWordItems())
                .show();
    }

    private Uri getQuestMediaUri(int index, int questIndex) {
        Quest quest = questManager.getTodayQuests().get(index);

        if (quest == null) {
            return null;
        }

        int day = quest.getCurrentDay();

        // Only day 0 first looks for a bundled drawable named by the step's image name. If none
        // exists, or on any later day, the remote image URL is used.
        if (day >= 0 && day < 1) {
            String imageName = quest.getImageNameCurrent(questIndex);
            int imgResId = AppUtils.getDrawableResId(imageName);
            if (imgResId != 0) {
                return AppUtils.buildResUri(imgResId);
            } else {
                String imgUrl = buildQuestUrl(quest.getImageUrlCurrent(questIndex));
                if (!TextUtils.isEmpty(imgUrl)) {
                    return Uri.parse(AppConfig.url(imgUrl));
                }
            }
        } else {
            String imgUrl = buildQuestUrl(quest.getImageUrlCurrent(questIndex));
            if (!TextUtils.isEmpty(imgUrl)) {
                return Uri.parse(AppConfig.url(imgUrl));
            }
        }

        return null;
    }

    /**
     * Parameters are (quest index, step index), forwarded as QuestActionTask's params.
     */
    private void runQuestTask(int index, int questIndex) {
        QuestActionTask task = new QuestActionTask();
        task.execute(index, questIndex);
    }

    private void playVideoList(int index, int questIndex) {
        Quest quest = questManager.getTodayQuests().get(index);

        // Starts at video 0; a null playlist stops here without any state change.
        VideoPlayList vp = quest.buildPlaylist(questIndex, 0);
        if (vp == null) {
            return;
        }

        startVideoPlayback(vp, index, questIndex);
    }

    /**
     * Collects the handwriting words of every type-13 step in the quest and keeps the readings
     * that have a saved writing file. The result is in step order and may repeat a reading that
     * appears in more than one step.
     */
    private String[] collectExistingWritingFiles(int index) {
        Quest quest = questManager.getTodayQuests().get(index);

        int stepCount = quest.getStepCount();
        int stepType;

        Quest theQuest = questManager.getTodayQuests().get(index);

        ArrayList<WordList.WordItem> wordsWhichCanWriting = new ArrayList<WordList.WordItem>();

        for (int i = 0; i < stepCount; ++i) {
            stepType = theQuest.getStepType(i);
            if (stepType == 13) {
                WordList wl = theQuest.getHandwritingWords(i);
                if (wl.size() >= 0) {
                    wordsWhichCanWriting.addAll(wl.toWordItems());
                }
            }
        }

        ArrayList<String> words = new ArrayList<String>();
        for (int i = 0; i < wordsWhichCanWriting.size(); i++) {
            String reading = wordsWhichCanWriting.get(i).reading;
            String filePath = findWritingFile(reading);
            if (filePath != null) {
                words.add(reading);
            }
        }

        String[] existFiles = words.toArray(new String[words.size()]);

        return existFiles;
    }

    private void playVideoListAt(int index, int stepIndex, int videoIndex) {
        Quest quest = questManager.getTodayQuests().get(index);

        // Starts the list at videoIndex, the entry picked in showQuestOptions.
        VideoPlayList vp = quest.buildPlaylist(stepIndex, videoIndex);
        if (vp == null) {
            return;
        }

        startVideoPlayback(vp, index, stepIndex);
    }

    /**
     * 当前选中的是否为最后一题
     */
    private boolean isLastStep(int index) {
        Quest quest = questManager.getTodayQuests().get(index);
        // The question list comes from step lastPosition, not from an argument. index only chooses
        // the quest.
        QuestionList questions = quest.getQuestions(lastPosition);

        // True for the final question: with 3 questions, selectedPosition 2 is the last.
        if (selectedPosition == questions.size()-1) {
            return true;
        } else {
            return false;
        }
    }

    private void showInfo(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        String infoMsg = quest.getMsg(index);

        showInfoDialog(infoMsg);

        // Posted right after the dialog is shown, not when it is closed, so reading the message is
        // not required.
        EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(listIndex, index));
    }

    /**
     * Requires the unlock check first, then a nonzero ScheduleTurn value for every lesson of the
     * step. The first lesson at 0 is named in a toast and the check stops there.
     */
    private boolean checkLessonsPassed(int listIndex, int index) {
        if (!checkLessonsUnlocked(listIndex, index)) {
            return false;
        }

        // 检查课程完成
        NoteBook notebook = NoteBookManager.getNoteBook();

        Quest quest = questManager.getTodayQuests().get(listIndex);
        ArrayList<Integer> lessonIds = quest.getLessonIds(index);

        for (int i = 0; i < lessonIds.size(); i++) {
            int lessonId = lessonIds.get(i);

            int lessonIndex = notebook.LessonToIndex(lessonId);
            int stars = notebook.ScheduleTurn(lessonIndex);

            if (stars == 0) {
                AppUtils.showLongToast(String.format("您尚未闯过%s", notebook.ScheduleLessonName(lessonId)));
                return false;
            }
        }

        return true;
    }

    /**
     * Same network check and NetworkUnlockTask as checkNetworkThenLock; openQuestByType uses it
     * for day status 11.
     */
    private void unlockWithNetwork(int index) {
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        NetworkUnlockTask task = new NetworkUnlockTask();
        task.execute(index);
    }

    private boolean checkLessonsUnlocked(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        // Checks the step's auth scenes, not its lesson ids. An empty list passes.
        ArrayList<Integer> lessonIds = quest.getAuthScenes(index);

        LessonProgress lessonProgress = NoteBookManager.session;
        for (int i = 0; i < lessonIds.size(); i++) {
            int lessonId = lessonIds.get(i);

            // The first locked scene is named in a toast and the check stops there.
            boolean isUnlocked = lessonProgress.isUnlocked(lessonId);
            if (!isUnlocked) {
                AppUtils.showLongToast(String.format("您尚未开启%s", lessonProgress.getDisplayTitle(lessonId)));
                return false;
            }
        }

        return true;
    }

    private void openKanaReader(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);
        if (quest == null) {
            return;
        }

        ArrayList<String> kanas = quest.getKanas(index);
        if (kanas == null || kanas.isEmpty()) {
            return;
        }

        KanaRepository kr = KanaRepository.getInstance();
        ArrayList<KanaRepository.KanaInfo> kis = kr.findKanas(kanas);

        // A step already in state 3 opens the reader with exhaust set.
        boolean exhaust = (quest.getDayState(index) == 3);

        // Kana the repository cannot find are dropped. If none remain, nothing opens.
        if (kis != null && !kis.isEmpty()) {
            KanaReader helper = new KanaReader(getActivity(), kis, exhaust);
            helper.setQuestInfo(listIndex, quest.getPlanId(), quest.getCurrentDay(), index);
            helper.show();
        }
    }

    private boolean checkStarsEarned(int listIndex, int index) {
        if (!checkLessonsUnlocked(listIndex, index)) {
            return false;
        }

        // 检查课程完成
        NoteBook notebook = NoteBookManager.getNoteBook();

        Quest quest = questManager.getTodayQuests().get(listIndex);
        ArrayList<Integer> lessonIds = quest.getLessonIds(index);

        // Required star count for the step. Example: requirement 2 and a lesson at 1 star →
        // "<lesson>尚未获得2星" and false.
        int star = questManager.getTodayQuests().get(listIndex).getStar(index);

        for (int i = 0; i < lessonIds.size(); i++) {
            int lessonId = lessonIds.get(i);

            int lessonIndex = notebook.LessonToIndex(lessonId);
            int stars = notebook.ScheduleTurn(lessonIndex);

            if (stars < star) {
                AppUtils.showLongToast(String.format("%s尚未获得%d星", notebook.ScheduleLessonName(lessonId), star));
                return false;
            }
        }

        return true;
    }

    /**
     * A toast from the failing check explains the refusal; only full success posts the event.
     */
    private void checkLessonReach(int listIndex, int index) {
        if (!checkLessonsPassed(listIndex, index))
            return;

        EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(listIndex, index));
    }

    private void checkStarReach(int listIndex, int index) {
        if (!checkStarsEarned(listIndex, index))
            return;

        EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(listIndex, index));
    }

    private void checkQuestDayReach(int listIndex, int index) {
        int questId = questManager.getTodayQuests().get(listIndex).getQuestId(index);
        int day = questManager.getTodayQuests().get(listIndex).getQuestDay(index);

        String questTitle = questManager.getQuestInfoById(questId).title;

        // Any quest already completed passes, whatever day the step requires.
        if (questManager.hasCompletedQuest(questId)) {
            EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(listIndex, index));
        } else {
            // 999 表示需要完成整个任务
            if (day == 999) {
                if (questManager.hasCompletedQuest(questId)) {
                    EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(listIndex, index));
                } else {
                    AppUtils.showLongToast(String.format("%s还未完成", questTitle, day));
                }
            } else {
                // The saved day is one behind the day being asked about. Example: saved 2,
                // required 3 → 3 >= 3 passes; required 4 fails with a toast.
                if (UserPrefs.getQuestValueQuestDay(questId) + 1 >= day) {
                    EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(listIndex, index));
                } else {
                    AppUtils.showLongToast(String.format("%s还没有达到第%d天", questTitle, day));
                }
            }
        }
    }

    /**
     * Routes an open step by its type to its handler. Each type except 26 and 7 logs a tracking
     * event first; type 7 does nothing and unknown types ask for a newer app. Nothing runs unless
     * the quest's isNearDayEnd() returns true; otherwise the user is told to restart and sync.
     */
    private void dispatchQuestAction(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        if (!quest.isNearDayEnd()) {
            AppUtils.showLongToast("任务状态错误，重新启动最最日语，同步完成即可解决。");
            return;
        }

        int stepType = quest.getStepType(index);
        switch (stepType) {
            case 9:
                // 课程完成度检测
                StatTrackerHolder.getInstance().trackQuestEvent("lesson_reach_check", quest.getCurrentDay(), index, quest.getPlanId());
                checkLessonReach(listIndex, index);
                break;
            case 8:
                // 元素检测
                StatTrackerHolder.getInstance().trackQuestEvent("elem_check", quest.getCurrentDay(), index, quest.getPlanId());
                checkElement(listIndex, index);
                break;
            case 14:
                StatTrackerHolder.getInstance().trackQuestEvent("lesson_listen_writing", quest.getCurrentDay(), index, quest.getPlanId());
                startListenWriting(listIndex, index);
                break;
            case 13:
                StatTrackerHolder.getInstance().trackQuestEvent("lesson_follow_writing", quest.getCurrentDay(), index, quest.getPlanId());
                startFollowWriting(listIndex, index);
                break;
            case 17:
                StatTrackerHolder.getInstance().trackQuestEvent("star_reach", quest.getCurrentDay(), index, quest.getPlanId());
                checkStarReach(listIndex, index);
                break;
            case 11:
                StatTrackerHolder.getInstance().trackQuestEvent("info_view", quest.getCurrentDay(), index, quest.getPlanId());
                showInfo(listIndex, index);
                break;

            case 12:
                StatTrackerHolder.getInstance().trackQuestEvent("question_gain_video", quest.getCurrentDay(), index, quest.getPlanId());
                showQuestStartDialog(listIndex, index);
                break;
            case 21:
                StatTrackerHolder.getInstance().trackQuestEvent("quest_link", quest.getCurrentDay(), index, quest.getPlanId());
                showChallengeDialog(listIndex, index);
                break;
            case 15:
                StatTrackerHolder.getInstance().trackQuestEvent("video_list_learn", quest.getCurrentDay(), index, quest.getPlanId());
                showQuestOptions(listIndex, index, true);
                break;
            case 16:
                StatTrackerHolder.getInstance().trackQuestEvent("video_list_question_learn", quest.getCurrentDay(), index, quest.getPlanId());
                showQuestOptions(listIndex, index, true);
                break;
            case 18:
                StatTrackerHolder.getInstance().trackQuestEvent("sale_video_list_learn", quest.getCurrentDay(), index, quest.getPlanId());
                showQuestOptions(listIndex, index, true);
                break;
            case 1:
                StatTrackerHolder.getInstance().trackQuestEvent("tap", quest.getCurrentDay(), index, quest.getPlanId());
                startCheckIn(listIndex, index);
                break;
            case 2:
                StatTrackerHolder.getInstance().trackQuestEvent("pop_share", quest.getCurrentDay(), index, quest.getPlanId());
                showShareDialog(listIndex, index);
                break;
            case 3:
                StatTrackerHolder.getInstance().trackQuestEvent("stat_reach", quest.getCurrentDay(), index, quest.getPlanId());
                postEvaluation(listIndex, index);
                break;
            case 4:
                // 观看视频
                StatTrackerHolder.getInstance().trackQuestEvent("video_view", quest.getCurrentDay(), index, quest.getPlanId());
                playVideoList(listIndex, index);
                break;
            case 5:
                StatTrackerHolder.getInstance().trackQuestEvent("learn", quest.getCurrentDay(), index, quest.getPlanId());
                startRecite(listIndex, index);
                break;
            case 6:
                StatTrackerHolder.getInstance().trackQuestEvent("challenge", quest.getCurrentDay(), index, quest.getPlanId());
                startComplexChallenge(listIndex, index);
                break;
            case 22:
                StatTrackerHolder.getInstance().trackQuestEvent("web_survey", quest.getCurrentDay(), index, quest.getPlanId());
                openSurvey(listIndex, index);
                break;
            case 24:
                StatTrackerHolder.getInstance().trackQuestEvent("match_talk_room", quest.getCurrentDay(), index, quest.getPlanId());
                startTalkRoomDialog(listIndex, index);
                break;
            case 20:
                StatTrackerHolder.getInstance().trackQuestEvent("talk_room", quest.getCurrentDay(), index, quest.getPlanId());
                startTalkRoom(listIndex, index);
                break;
            case 27:
                StatTrackerHolder.getInstance().trackQuestEvent("challenge_list", quest.getCurrentDay(), index, quest.getPlanId());
                checkNetworkThenAddTask();
                break;
            case 28:
                StatTrackerHolder.getInstance().trackQuestEvent("do_quest_action", quest.getCurrentDay(), index, quest.getPlanId());
                requestMentor(listIndex, index);
                break;
            case 29:
                StatTrackerHolder.getInstance().trackQuestEvent("word_play", quest.getCurrentDay(), index, quest.getPlanId());
                startPlayWords(listIndex, index);
                break;
            case 10:
                StatTrackerHolder.getInstance().trackQuestEvent("question_video_learn", quest.getCurrentDay(), index, quest.getPlanId());
                showUnlockQuestDialog(listIndex, index);
                break;
            case 25:
                StatTrackerHolder.getInstance().trackQuestEvent("question_page", quest.getCurrentDay(), index, quest.getPlanId());
                submitQuestPage(listIndex, index);
                break;
            case 26:
                showDebugTestDialog(listIndex, index);
                break;
            case 19:
                StatTrackerHolder.getInstance().trackQuestEvent("kana_read", quest.getCurrentDay(), index, quest.getPlanId());
                openKanaReader(listIndex, index);
                break;
            case 23:
                StatTrackerHolder.getInstance().trackQuestEvent("quest_day_reach", quest.getCurrentDay(), index, quest.getPlanId());
                checkQuestDayReach(listIndex, index);
                break;
            // Type 7 is handled only as a no-op here; handleQuestAction never reopens it in state
            // 3.
            case 7:
                break;
            // Unknown step types ask the user to upgrade instead of failing silently.
            default:
                FileHelper.showMessageDialog("当前版本太低，开启此任务需要升级到最新版本～", "", false, getActivity());
                break;
        }
    }

    private void handleQuestStatus(int listIndex) {
        Quest q = questManager.getTodayQuests().get(listIndex);

        // Statuses 8 to 11 each block with a toast. Any other status opens ActivityMissionBack
        // with the quest index under the extra key shown.
        switch (q.getDayStatus()) {
            case 8:
                AppUtils.showLongToast(String.format("任务已过期，请先复活任务"));
                break;
            case 9:
            case 10:
                AppUtils.showLongToast(String.format("请升级到最新版最最日语"));
                break;
            case 11:
                AppUtils.showLongToast(String.format("请先领取今日任务"));
                break;
            default:

                Intent intent = new Intent(getMainActivity(), ActivityMissionBack.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME", listIndex);
                startActivity(intent);
        }
    }

    /**
     * Free speed-up for the quest; FreeSpeedUpTask records the use locally only when the server
     * reports success.
     */
    private void loadQuestItem(int index) {
        FreeSpeedUpTask task = new FreeSpeedUpTask();
        task.execute(index);
    }

    /**
     * Paid move to the next day. index1 is the coin price from showMoveToNextDialog.
     */
    private void loadQuestData(int index, int index1) {
        PaidSpeedUpTask task = new PaidSpeedUpTask();
        task.execute(index, index1);
    }

    /**
     * Reward path for a started step. Video-question types 12 and 16 go through the answer dialog
     * first; every other type requests its reward at once through QuestActionTask.
     */
    private void handleQuestClick(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        int stepType = quest.getStepType(index);

        switch (stepType) {
            case 12:
            case 16:
                showAnswerRewardDialog(listIndex, index);
                break;
            default:
                runQuestTask(listIndex, index);
        }
    }

    /**
     * Shared by launchQuestionPage and SubmitAnswerTask. The only difference is that
     * SubmitAnswerTask adds the auth key extra to this intent afterwards.
     */
    private Intent buildQuestionPageIntent(int questionPageId, String pageType,
                                           int listIndex, int index, String toolbarTitle,
                                           String questionPageSubmitRequire) {
        Intent intent = new Intent(getActivity(), ActivityQuestionPageV2.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", questionPageId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", pageType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", listIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", index);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", toolbarTitle);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", questionPageSubmitRequire);

        return intent;
    }

    /**
     * Type-21 step. Confirming hands the linked quest id to handleBranchChallenge, which claims it
     * when possible and marks this step reached in every case.
     */
    private void showChallengeDialog(int listIndex, int index) {
        if (!((FileHelper) null).checkPermission(CiDaoApplication.getAppContext())) {
            ((FileHelper) null).showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // Message, id and title are read before the dialog opens; the callback uses the captured
        // id.
        String message = questManager.getTodayQuests().get(listIndex).getMsg(index);
        final int questId = questManager.getTodayQuests().get(listIndex).getQuestId(index);
        String title = questManager.getTodayQuests().get(listIndex).getStepTitle(index);

        new MaterialDialog.Builder(getActivity())
                .title(title)
                .iconRes(R.drawable.ic_launcher)
                .limitIconToDefaultSize()
                .content(message)
                .positiveText("挑战")
                .negativeText("取消")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        handleBranchChallenge(questId, listIndex, index);
                    }
                }).show();
    }

    private void showAddTaskDialog() {
        List<QuestInfo> infos = questManager.getSelectableQuestList();
        // With no selectable quests there is nothing to add, so no dialog opens.
        if (infos.size() <= 0) return;

        List<QuestInfo> selectQuests = null;
        // With more than one quest, the shown order follows raw local_quest_list, and quests
        // missing from that file are left out. Example: server [7, 3, 9] with file [3, 7] → shown
        // [3, 7]. An empty ordered list or a parse error falls back to the server's order.
        if (infos.size() > 1) {
            // order the quests as listed in the local quest list
            try {
                String jsonString = AppUtils.readRawResourceText(R.raw.local_quest_list);
                JSONObject json = new JSONObject(jsonString);
                JSONArray json_quest_list = json.getJSONArray("quest_list");
                List<QuestInfo> orderedQuests = new ArrayList<QuestInfo>();
                for (int i = 0; i < json_quest_list.length(); i++) {
                    JSONObject json_q_info = json_quest_list.getJSONObject(i);
                    int questId = json_q_info.getInt("quest_id");
                    for (int j = 0; j < infos.size(); j++) {
                        QuestInfo questInfo = infos.get(j);
                        if (questId == questInfo.id.intValue()) {
                            orderedQuests.add(questInfo);
                            break;
                        }
                    }
                }

                selectQuests = orderedQuests;
            } catch (Exception e) {
                // fall back to the unordered list
            }
        }

        if (selectQuests != null && !selectQuests.isEmpty())
            infos = selectQuests;

        // Titles line up with infos by index, so the callback's which maps back to the same
        // QuestInfo.
        String[] questTitles = new String[infos.size()];
        for (int i = 0; i < questTitles.length && i < infos.size(); i++) {
            questTitles[i] = infos.get(i).title;
        }

        final List<QuestInfo> items = infos;
        // autoDismiss(false) keeps the list open after a pick. showQuestChallengeDialog closes it
        // only after a successful claim is started.
        new MaterialDialog.Builder(getActivity())
                .title("添加任务")
                .items(questTitles)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        QuestInfo questInfo = items.get(which);
                        showQuestChallengeDialog(dialog, questInfo);
                    }
                })
                .autoDismiss(false)
                .show();
    }

    /**
     * Free speed-up when the quest is eligible, otherwise the paid move-to-next dialog.
     */
    private void handleQuestSelection(final int index) {
        if (isQuestEligible(index)) {
            showSpeedUpDialog(index);
        } else {
            showMoveToNextDialog(index);
        }
    }

    private void showChoiceDialog(String question, ArrayList<String> options, final Set<Integer> answers, final int questIndex) {
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        // The label shown once the answer is correct: 下一题 unless isLastStep reports true, then 得金
        // for day state 2 (reward pending) and 解锁 otherwise. It is fixed when the dialog is built.
        final String actionPostfix = quest.getDayState(lastPosition) == 2 ? "得金" : "解锁";
        // isLastStep is evaluated once here, while the dialog is being built, so the label stays
        // the same for the dialog's life.
        final String actionTitle = !isLastStep(questIndex) ? "下一题" : actionPostfix;

        final String[] items = options.toArray(new String[options.size()]);

        // MaterialDialog multi-choice list. The callback runs on every selection change and
        // relabels the positive button. The chain at the end disables that button after show(), so
        // it starts disabled.
        new MaterialDialog.Builder(getActivity())
                .title(question)
                .items(items)
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] ss, CharSequence[] ts) {
                        // passed only when exactly the correct options are selected
                        boolean passed = true;
                        // Example: answers {0, 2}. Picking 0 and 2 passes; 0 and 1 fails on
                        // membership; 0 alone fails on count.
                        if (answers.size() == ss.length) {
                            for (int i = 0; i < ss.length; i++) {
                                if (!answers.contains(ss[i])) {
                                    passed = false;
                                    break;
                                }
                            }
                        } else {
                            passed = false;
                        }

                        if (passed) {
                            dialog.getActionButton(DialogAction.POSITIVE).setText(actionTitle);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }

                        // Returning true lets each tap's selection change stand.
                        return true;
                    }
                })
                .positiveText("没答对")
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // A type-16 step opens its video list without the reward button; other
                        // types replay the step's videos from the start.
                        if (((Quest) questManager.getTodayQuests().get(questIndex)).getStepType(lastPosition) == 16) {
                            showQuestOptions(questIndex, lastPosition, false);
                        } else {
                            StatTrackerHolder.getInstance().trackQuestEvent("choice_dlg_learn", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                            playVideoList(questIndex, lastPosition);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        StatTrackerHolder.getInstance().trackQuestEvent("choice_ans", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                        // Moves the cursor before asking for the next question. 放弃 has no handler,
                        // so it only closes the dialog and leaves the cursor where it was.
                        selectedPosition++;
                        showNextQuestion(questIndex);
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false)
                .show()
                .getActionButton(DialogAction.POSITIVE)
                .setEnabled(false);
    }

    private void showQuestStartDialog(int questIndex, int stepIndex) {
        // show learn dialog / answer dialog
        final int index = questIndex;
        final int stepIndex2 = stepIndex;
        // State 3 replays the videos directly; state 1 asks first with the step's title and
        // description.
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        StatTrackerHolder.getInstance().trackQuestEvent("question_gain_base", quest.getCurrentDay(), selectedPosition, quest.getPlanId());

        // Day states other than 1 and 3 show nothing.
        switch (quest.getDayState(stepIndex2)) {
            case 3:
                StatTrackerHolder.getInstance().trackQuestEvent("end_learn", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                playVideoList(index, stepIndex2);
                break;
            case 1: {
                MaterialDialog.Builder mdb = new MaterialDialog.Builder(getActivity());

                String title = quest.getStepTitle(stepIndex2);
                String message = quest.getDescription(stepIndex2);
                mdb.title(title);
                if (!TextUtils.isEmpty(message)) mdb.content(message);
                mdb.positiveText("开始学习").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        StatTrackerHolder.getInstance().trackQuestEvent("question_start_learn", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                        playVideoList(index, stepIndex2);
                    }
                });
                mdb.cancelable(true);
                mdb.build()
                        .show();
                break;
            }
        }


    }


    /**
     * Answering resets the question cursor to the first question of this step. 听课 sends type 16 to
     * its video list and other types to playback. The positive button starts the question
     * sequence.
     */
    private void showAnswerRewardDialog(final int questIndex, final int stepIndex) {
        MaterialDialog.Builder mdb = new MaterialDialog.Builder(getActivity());
        mdb.title("答题得金");

        mdb.content("刚才的课程好好学习了吗，答案都在课程里。答对所有问题，就能得到金币哦。");
        mdb.positiveText("答题");
        mdb.neutralText("听课").callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onNeutral(MaterialDialog dialog) {
                dialog.dismiss();
                if (((Quest) questManager.getTodayQuests().get(questIndex)).getStepType(stepIndex) == 16) {
                    showQuestOptions(questIndex, stepIndex, false);
                } else {
                    StatTrackerHolder.getInstance().trackQuestEvent("question_gain_learn", questManager.getTodayQuests().get(questIndex).getCurrentDay(), selectedPosition, questManager.getTodayQuests().get(questIndex).getPlanId());
                    playVideoList(questIndex, stepIndex);
                }
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // selectedPosition and lastPosition are set before showNextQuestion reads them.
                selectedPosition = 0;
                lastPosition = stepIndex;
                showNextQuestion(questIndex);
            }

        });
        mdb.cancelable(true);
        mdb.build().show();
    }

    /**
     * Loads a question page by a typed id and mode code. The network is checked first, and a null
     * quest stops the dialog.
     */
    private void showDebugTestDialog(final int questIndex, final int stepIndex) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        new MaterialDialog.Builder(getContext())
                .title("调试试题")
                .positiveText("确定")
                .alwaysCallInputCallback()
                .inputType(1)
                .input("idmode，mode省略则为测试", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(!TextUtils.isEmpty(input));
                    }
                })
                .content("输入格式：数字加字母，字母不填默认test模式。\n\n模式示例：\n 20/20m/20t/20tr\n分别为\n测试/模拟测试/逐页提交/逐页提交并录音")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText editText = dialog.getInputEditText();
                        if (editText != null && !TextUtils.isEmpty(editText.getText())) {
                            String input = editText.getText().toString();
                            // Digits followed by optional letters, matched case-insensitively.
                            // Example: "20tr" → id "20", mode "tr". "20T" also matches, but the
                            // switch compares exactly, so "T" reaches the default branch.
                            Pattern pattern = Pattern.compile("^(\\d+)([a-z]*)$", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(input);
                            if (matcher.find() && matcher.groupCount() == 2) {
                                String questIdStr = matcher.group(1);
                                String modeStr = matcher.group(2);

                                LoadQuestTask loadAnswerTask = new LoadQuestTask();
                                loadAnswerTask.pageId = Integer.parseInt(questIdStr);
                                // The course name becomes the id plus a separator, then gets the
                                // mode's label added below.
                                loadAnswerTask.courseName = questIdStr + " - ";
                                loadAnswerTask.questDay = questIndex;
                                loadAnswerTask.stepItemIndex = stepIndex;
                                loadAnswerTask.detail = "none";

                                switch (modeStr) {
                                    case "":
                                        loadAnswerTask.courseName += "测试";
                                        loadAnswerTask.quizType = "normal";
                                        break;
                                    case "m":
                                        loadAnswerTask.courseName += "模拟考试";
                                        loadAnswerTask.quizType = "exam";
                                        break;
                                    case "t":
                                        loadAnswerTask.courseName += "句型练习";
                                        loadAnswerTask.quizType = "page_submit";
                                        break;
                                    case "tr":
                                        loadAnswerTask.courseName += "句型练习-录音";
                                        loadAnswerTask.quizType = "page_submit";
                                        loadAnswerTask.detail = "read_answer";
                                        break;
                                    default:
                                        AppUtils.showLongToast("该模式不支持");
                                        return;
                                }

                                loadAnswerTask.execute();
                            } else {
                                AppUtils.showLongToast("输入格式不合法");
                            }
                        } else {
                            AppUtils.showLongToast("输入不可为空");
                        }
                    }
                })
                .show();
    }

    /**
     * Starts loading question page data for a type-25 step. The network is checked first. The
     * step's page id, type, submit requirement and title fill LoadQuestTask, along with the quest
     * and step indexes.
     */
    private void submitQuestPage(final int questIndex, final int stepIndex) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        final int taskId = quest.getQuestionPageId(stepIndex);
        final String title = quest.getStepTitle(stepIndex);
        final String mode = quest.getQuestionPageType(stepIndex);
        final String recTask = quest.getSubmitRequire(stepIndex);
        final String score = quest.getInputPassRate(stepIndex);
        // The pass rate is written into the shared TextSimilarityMatcher before loading, so
        // whatever reads that instance next uses it. An empty rate gives 0.75, and Double.valueOf
        // throws on text that is not a number.
        TextSimilarityMatcher.getInstance().score = score.isEmpty() ? 0.75 : Double.valueOf(score);

        LoadQuestTask loadAnswerTask = new LoadQuestTask();
        loadAnswerTask.pageId = taskId;
        loadAnswerTask.quizType = mode;
        loadAnswerTask.detail = recTask;
        loadAnswerTask.courseName = title;
        loadAnswerTask.questDay = questIndex;
        loadAnswerTask.stepItemIndex = stepIndex;

        loadAnswerTask.execute();
    }

    /**
     * Opens the answers for the step's question page through OpenAnswerTask, after a network
     * check.
     */
    private void startUnlockTask(int questIndex, int stepIndex) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        final int taskId = quest.getQuestionPageId(stepIndex);
        OpenAnswerTask openAnswerTask = new OpenAnswerTask();
        openAnswerTask.pageId = taskId;
        openAnswerTask.questIndex = questIndex;
        // Day and id are read here on the main thread, before the task runs.
        openAnswerTask.dayCount = quest.getCurrentDay();
        openAnswerTask.questId = quest.getPlanId();
        openAnswerTask.stepItemIndex = stepIndex;
        openAnswerTask.execute();
    }

    private void showInputDialog(String question, String answer, final int questIndex) {
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        final String actionPostfix = quest.getDayState(lastPosition) == 2 ? "得金" : "解锁";
        final String actionTitle = !isLastStep(questIndex) ? "下一题" : actionPostfix;

        // Accepted answers are separated by '|'. Example: "たべる|食べる" accepts either form.
        final String[] correctAnswers = answer.split("\\|");

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .content(question)
                .positiveText("没答对")
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog buttonDialog) {
                        if (((Quest) questManager.getTodayQuests().get(questIndex)).getStepType(lastPosition) == 16) {
                            showQuestOptions(questIndex, lastPosition, false);
                        } else {
                            StatTrackerHolder.getInstance().trackQuestEvent("input_dlg_learn", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                            playVideoList(questIndex, lastPosition);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog buttonDialog) {
                        StatTrackerHolder.getInstance().trackQuestEvent("input_ans", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                        selectedPosition++;
                        showNextQuestion(questIndex);
                    }
                })
                .cancelable(false)
                .alwaysCallInputCallback()
                .input("请填入括号内的文字", "", false, new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog inputDialog, CharSequence input) {
                        boolean passed = false;

                        TextSimilarityMatcher matcher = TextSimilarityMatcher.getInstance();
                        // A fuzzy match against any accepted answer at threshold 0.75 enables the
                        // button.
                        if (matcher.matchFuzzy(input.toString(), correctAnswers, 0.75)) {
                            passed = true;
                            StatTrackerHolder.getInstance().trackCountEvent(1, 0, "quest_answer");
                        }

                        if (passed) {
                            inputDialog.getActionButton(DialogAction.POSITIVE).setText(actionTitle);
                            inputDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            inputDialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
                            inputDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                })
                .show();

        // the answer button stays disabled until a matching answer is typed
        dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    private void showQuestChallengeDialog(final MaterialDialog listDialog, final QuestInfo questInfo) {
        new MaterialDialog.Builder(getActivity())
                .title(questInfo.title)
                .content(questInfo.introduction)
                .positiveText("挑战")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // 0 means the quest needs no scene unlocked first.
                        int functionId = questInfo.getPreAuthScene();
                        if (functionId == 0 || NoteBookManager.session.isUnlocked(functionId)) {
                            // The list dialog closes only when a claim is actually started.
                            claimQuest(questInfo.id);
                            if (listDialog != null && listDialog.isShowing()) {
                                listDialog.dismiss();
                            }
                        } else {
                            showFunctionRequiredDialog(NoteBookManager.session.getDisplayTitle(functionId));
                        }
                    }
                })
                .show();
    }

    /**
     * Drives a question sequence. While selectedPosition is inside the QuestionList of step
     * lastPosition, it shows the next input or choice dialog, whose positive button increments the
     * cursor and calls back here. Example: 3 questions; after the third correct answer the cursor
     * is 3 and the sequence ends. A question type other than input or choice shows nothing, and a
     * JSONException is only printed, so the sequence stops there.
     */
    private void showNextQuestion(int questIndex) {
        Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        QuestionList questionList = quest.getQuestions(lastPosition);
        // At the end, a state-2 step requests its reward directly. Any other state posts
        // StepReachedEvent, which moves a state-1 step to 2 and requests its reward.
        if (selectedPosition >= questionList.size()) {
            // all questions of this step are answered
            if (quest.getDayState(lastPosition) == 2) {
                runQuestTask(questIndex, lastPosition);
            } else {
                de.greenrobot.event.EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIndex, lastPosition));
                StatTrackerHolder.getInstance().trackCountEvent(8, 0, "quest_answer");
                StatTrackerHolder.getInstance().trackQuestEvent("unlock", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
            }
        } else {
            StatTrackerHolder.getInstance().trackQuestEvent("question", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
            try {
                String qtype = questionList.getQuestionType(selectedPosition);
                if (qtype.equals("input")) {
                    showInputDialog(questionList.getQuestion(selectedPosition),
                            questionList.getAnswer(selectedPosition),
                            questIndex);
                } else if (qtype.equals("choice")) {
                    showChoiceDialog(questionList.getQuestion(selectedPosition),
                            questionList.getChoices(selectedPosition),
                            questionList.getAnswers(selectedPosition),
                            questIndex);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showUnlockQuestDialog(final int questIndex, final int stepIndex) {
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        StatTrackerHolder.getInstance().trackQuestEvent("base", quest.getCurrentDay(), selectedPosition, quest.getPlanId());

        // As in showQuestStartDialog, day states other than 1 and 3 show nothing.
        switch (quest.getDayState(stepIndex)) {
            case 3:
                StatTrackerHolder.getInstance().trackQuestEvent("end_learn", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                playVideoList(questIndex, stepIndex);
                break;
            case 1: {
                MaterialDialog.Builder mdb = new MaterialDialog.Builder(getActivity());
                mdb.title("解锁任务");
                mdb.content("要想解锁任务，你需要答对所有的问题。问题的答案都在课程里面。你是答题还是听课呢？");
                // Here the positive button plays the lesson and the neutral button starts the
                // questions, the reverse of showAnswerRewardDialog.
                mdb.positiveText("开始听课").neutralText("开始答题").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        selectedPosition = 0;
                        lastPosition = stepIndex;
                        showNextQuestion(questIndex);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        StatTrackerHolder.getInstance().trackQuestEvent("action_learn", quest.getCurrentDay(), selectedPosition, quest.getPlanId());
                        playVideoList(questIndex, stepIndex);
                    }
                });
                mdb.cancelable(true);
                mdb.build().show();
                break;
            }
        }
    }

    private void showFunctionRequiredDialog(String functionName) {
        String message = String.format("请先开启%s,才能进行该任务。", functionName);
        new MaterialDialog.Builder(getActivity())
                .title("提示")
                .content(message)
                .positiveText("知道了")
                .cancelable(true)
                .show();
    }

    /**
     * Reloads today's quests into the same list. On success the list is filtered to the current
     * book and redrawn; a failure shows the error dialog.
     */
    public class LoadQuestsTask extends NetworkTask{
        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean success = questManager.fetchCurrentQuests(questManager.getTodayQuests());
            if (!success && ErrorState.getErrorCode() == 2) {
                success = questManager.fetchCurrentQuests(questManager.getTodayQuests());
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                questManager.filterQuestsByCategory(getCurrentBookName());
                refreshQuestList();
            } else {
                String msg = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), msg), false, QuestFragment.this.getActivity());
            }
        }
        public LoadQuestsTask() {
            super();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The full reload happens only on the first onResume() call for this fragment instance. Later
        // calls only notify the adapter of a scene change.
        if (autoRefresh) {
            autoRefresh = false;
            adapter.reloadAll();
            // the gifts the sync login listed are opened on their own screen
            if (questManager.hasGifts()) {
                startActivity(new Intent(getActivity(), ActivityGifts.class));
            }
        }
        if (adapter != null) {
            adapter.onSceneStateChanged();
        }
    }

    /**
     * Free speed-up offer. The shown count is the plan's limit minus the uses already recorded,
     * clamped at 0. Example: limit 1 with 2 recorded → 0. Confirming runs FreeSpeedUpTask.
     */
    public void showSpeedUpDialog(final int questIdx){
        FileHelper fh = null;
        if(!fh.checkPermission(getActivity())) {
            fh.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        final Quest quest = questManager.getTodayQuests().get(questIdx);
        int freeSpeedUpCount = getRetryType(quest.getPlanId()) - UserPrefs.getFreeSpeedUpCount(quest.getPlanId());
        if (freeSpeedUpCount < 0)
            freeSpeedUpCount = 0;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("加速任务");
        builder.content(String.format("立即学习明天的任务。今天还能免金加速%d次。", freeSpeedUpCount));
        builder.negativeText("取消").positiveText("免金加速").onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                materialDialog.dismiss();
                StatTrackerHolder.getInstance().trackQuestEvent("free_speed_up", quest.getCurrentDay(), 999, quest.getPlanId());
                loadQuestItem(questIdx);
            }
        });

        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    public void showMoveToNextDialog(final int questIdx){
        FileHelper fh = null;
        if (!fh.checkPermission(getActivity())) {
            fh.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        // The price of moving to the next day is the quest's streak bonus.
        final int price = questManager.getTodayQuests().get(questIdx).getStreakBonus();
        final int have = SyncManagerHolder.getInstance().getCurrentPoint();
        // The buy-coins button appears when the balance is at most 1.5 times the price. Example:
        // price 100, balance 150 → shown.
        final boolean buy = have <= 1.5 * price;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        String msg = "今日任务已全部完成，明天自动刷新获取新的任务。您也可以选择手动加速任务。";
        if (have > 0)
            msg += String.format("您拥有%d金币。", have);
        builder.content(msg);
        builder.title(String.format("加速任务需要%d金币", price));
        builder.negativeText("取消").positiveText("加速").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // buy coins
                postEmptyMarkerC();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();

                // A positive balance below the price is refused. A zero balance goes on to
                // PaidSpeedUpTask, whose advanced flag decides the outcome.
                if (have > 0 && have < price) {
                    FileHelper fh = null;
                    fh.showMessageDialog(QuestFragment.this.getResources().getString(R.string.s_your_need_more_money), "", false, QuestFragment.this.getActivity());
                    return;
                }

                StatTrackerHolder.getInstance().trackQuestEvent("move_to_next", questManager.getTodayQuests().get(questIdx).getCurrentDay(),
                        999, questManager.getTodayQuests().get(questIdx).getPlanId());
                loadQuestData(questIdx, price);
            }
        });

        if (buy) {
            builder.neutralText("购买金币");
        }

        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * A null JSON is dropped; otherwise it is posted as a reward event for other subscribers.
     */
    public void postJsonEvent(JSONObject json) {
        if (json == null)
            return;
        EventBus.getDefault().post(new UiStateHolders.QuestRewardEvent(json));
    }

    /**
     * level is the lesson id carried by UnlockLessonEvent.count. The checks run in order: login,
     * whether the lesson is still locked, network, and a running sync. The price is 60 coins per
     * locked lesson, so 60 for the one lesson handled here. Balances of 90 or less add the
     * buy-coins button, and a positive balance below 60 is refused before SyncBookTask runs.
     */
    public void showUnlockDialog(final int level) {
        if (SyncManagerHolder.getInstance().isNeedsLogin()) {
            FileHelper fh = null;
            fh.showMessageDialog(String.format("登录后才能解锁新课"), "", false, getActivity());
        } else {
            final ArrayList<Integer> lessons = new ArrayList<>();
            if (!NoteBookManager.session.isUnlocked(level))
                lessons.add(level);

            if (lessons.size() == 0) {
                AppUtils.showLongToast("Error: 未发现需解锁关卡");
                return;
            }

            FileHelper fh = null;
            if (!fh.checkPermission(CiDaoApplication.getAppContext())) {
                fh.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
                return;
            }
            // An unlock is refused while a sync is running, before any price is shown.
            if (SyncControllerHolder.getInstance().isSyncing()) {
                fh.showMessageDialog(getResources().getString(R.string.s_is_syncing), "", false, getActivity());
                return;
            }

            final int price = lessons.size() * 60;
            final int have = SyncManagerHolder.getInstance().getCurrentPoint();
            final boolean buy = have <= 1.5 * price;
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            String msg = String.format("解锁需要%d金币。", price);
            if (have > 0)
                msg += String.format("您还有%d金币。", have);
            msg += "\n(重复解锁，金币自动返还)";
            builder.title("解锁" + NoteBookManager.session.getDisplayTitle(level));
            builder.content(msg);
            builder.negativeText("取消").positiveText("解锁").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    // buy coins
                    postEmptyMarkerC();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();

                    if (have > 0 && have < price) {
                        FileHelper fh = null;
                        fh.showMessageDialog(QuestFragment.this.getResources().getString(R.string.s_your_need_more_money), "", false, QuestFragment.this.getActivity());
                        return;
                    }

                    syncBook(lessons);
                }
            });

            if (buy) {
                builder.neutralText("购买金币");
            }

            builder.cancelable(true);
            MaterialDialog dialog = builder.build();
            dialog.show();
        }
    }

    /**
     * Re-runs DownloadTask with only the files still missing. The parameters arrive in
     * DownloadTask's field order, so path carries the course name and jsonText carries the submit
     * requirement, which the exam notice dialog needs afterwards.
     */
    public void showRetryUploadDialog(final List<String> filenames, final int questID, final String categoty, final int day, final int actionID, final String path, final String jsonText) {
        // show dialog to retry
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        // Not cancelable: the user must retry or tap 取消.
        builder.content("考试资料有部分未传送成功，请重试").positiveText("重试").negativeText("取消").negativeColor(getResources().getColor(R.color.negative_text_color)).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull final DialogAction dialogAction) {
                DownloadTask uploadTask = new DownloadTask();
                uploadTask.filePaths = filenames;
                uploadTask.pageId = questID;
                uploadTask.quizType = categoty;
                uploadTask.detail = path;
                uploadTask.extraKey = jsonText;
                uploadTask.dayCount = day;
                uploadTask.stepItemIndex = actionID;
                uploadTask.execute();
            }
        }).show();
    }

    public void showQuestAchievedDialog( String updateBookTitle, String coins, String metalTitle, String packageTitle, final int messageCount, DialogInterface.OnDismissListener dismissListener) {
        // Built on the current activity rather than this fragment's, and skipped when there is
        // none.
        if (CiDaoApplication.getCurrentActivity() == null)
            return;

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quest_achieved_new);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView metalTextView = (TextView) dialog.findViewById(R.id.metalTextView);
        TextView coinTextView = (TextView) dialog.findViewById(R.id.coinTextView);
        TextView packageTextView = (TextView) dialog.findViewById(R.id.packageTextView);
        ViewGroup packageViewGroup = (ViewGroup) dialog.findViewById(R.id.packageViewGroup);
        ViewGroup metalViewGroup = (ViewGroup) dialog.findViewById(R.id.metalViewGroup);
        ViewGroup messageGroup = (ViewGroup) dialog.findViewById(R.id.messageGroup);
        TextView messageCountTextView = (TextView) dialog.findViewById(R.id.messageCountTextView);
        coinTextView.setText(coins);
        if (!TextUtils.isEmpty(packageTitle)) {
            packageViewGroup.setVisibility(View.VISIBLE);
            packageTextView.setText(packageTitle);
        } else {
            packageViewGroup.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(metalTitle)) {
            metalViewGroup.setVisibility(View.VISIBLE);
            // "勋章" is removed from the medal tag: "金勋章" shows as "金".
            metalTextView.setText(metalTitle.replace("勋章", ""));
        } else {
            metalViewGroup.setVisibility(View.GONE);
        }

        // The pending notice count badge appears only when there are notices.
        if (messageCount > 0) {
            messageGroup.setVisibility(View.VISIBLE);
            messageCountTextView.setText(String.format("+%d", messageCount));
        } else {
            messageGroup.setVisibility(View.GONE);
        }

        FrameLayout okButtonFrame = (FrameLayout) dialog.findViewById(R.id.okButtonFrame);
        okButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The caller's listener runs whenever the dialog is dismissed, including through the OK
        // frame.
        dialog.setOnDismissListener(dismissListener);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Routes a card button. 1 shows the remaining time, 2 acts on the quest's day status, 3
     * handles the reward button and 4 opens the status view. Any other action, or a quest index at
     * or past the list's end, is ignored.
     */
    public void dispatchQuestButton(int questIdx, int action) {
        if (questIdx >= questManager.getTodayQuests().size())
            return;

        switch (action) {
            case 1:
                showRemainingTimeDialog(questIdx);
                break;
            case 2:
                openQuestByType(questIdx);
                break;
            case 3:
                onRewardClick(questIdx);
                break;
            case 4:
                handleQuestStatus(questIdx);
                break;
        }
    }

    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity.
     */
    public ActivityMainU1 getMainActivity() {
        return (ActivityMainU1) getActivity();
    }

    /**
     * Maps the quest's day status to an action. 3 and 4 submit early, 5 submits with everything
     * finished, 6 speeds up, 7 claims the reward, 8 revives, 9 upgrades and 11 reloads the class
     * data. Other statuses do nothing.
     */
    public void openQuestByType(final int questIdx) {
        final Quest quest = questManager.getTodayQuests().get(questIdx);
        switch(quest.getDayStatus()) {
            case  3:
            case  4:
                submitToday(questIdx, false);
                break;
            case  5:
                submitToday(questIdx, true);
                break;
            case  6:
                handleQuestSelection(questIdx);
                break;
            case  7:
                new RewardTask().execute(questIdx);

                break;
            case  8:
                showReviveDialog(questIdx);
                break;
            case  9:
                showUpgradeDialog(questIdx);
                break;
            case 11:
                unlockWithNetwork(questIdx);
                break;
        }
    }

    /**
     * Lesson ids from 1 to unlockLimit inclusive that are still locked. Example: limit 3 with
     * lesson 2 unlocked → [1, 3]. A limit below 1 gives an empty list.
     */
    public ArrayList<Integer> buildUnlockableList(int unlockLimit) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int lessonIdx = 1;
        while(lessonIdx <= unlockLimit) {
            if (!NoteBookManager.session.isUnlocked(lessonIdx)) {
                result.add(lessonIdx);
            }

            lessonIdx++;
        }

        return result;
    }

    /**
     * Only quests whose plan is in the active list must have all their times; any other quest
     * counts as available.
     */
    public boolean isQuestAvailable(Quest quest) {
        if (questManager.isInActiveList(quest.getPlanId())) {
            return quest.hasAllTimes();
        } else {
            return true;
        }
    }

    /**
     * greenrobot EventBus delivers each posted event to the methods named onEvent whose parameter
     * type matches, on the posting thread.
     */
    public void onEvent(UiStateHolders.RefreshSceneEvent event) {
        if (adapter != null)
            adapter.onSceneStateChanged();
    }

    /**
     * The quest manager must be set before checkQuestData runs. Registration comes last, so no
     * event reaches the fragment before the adapter exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main_new, container, false);

        initQuestManager();

        questRecyclerView = (RecyclerView) v.findViewById(R.id.main_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        questRecyclerView.setLayoutManager(layoutManager);
        adapter = new HomeListAdapter(getActivity(), questRecyclerView);
        questRecyclerView.setAdapter(adapter);

        checkQuestData();

        EventBus.getDefault().register(this);
        return v;
    }

    public void startPlayWords(final int questIdx, int dayStatus) {

        final Quest quest = questManager.getTodayQuests().get(questIdx);
        if(quest == null) {
            return;
        }

        NoteBookManager.getNoteBook();
        // Lesson ids take priority. Only a step without them falls back to its JSON lesson list of
        // data files and word indexes.
        ArrayList<Integer> books = quest.getLessonIds(dayStatus);
        if (books != null) {
            if (!scheduleQuestSteps(books)) {
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        } else {
            if (quest.getLessonList(dayStatus) == null) {
                AppUtils.showLongToast("获取任务失败");
                return;
            }

            if (!selectWordsFromJson(quest.getLessonList(dayStatus))){
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        }

        // The activity is started whether the words came from scheduling or from the JSON list.
        Intent intent = new Intent(getActivity(), ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // This fragment receives this event itself through its own StepStartEvent handler, which
        // advances the day state from 1 to 2.
        EventBus.getDefault().post(new UiStateHolders.PlayWordsEvent(questIdx, dayStatus));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters as soon as the view is gone, matching the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(UiStateHolders.SceneStateEvent event) {
        if (adapter != null)
            adapter.onSceneStateChanged();
    }

    /**
     * The event's count is treated as the lesson id to unlock.
     */
    public void onEvent(UiStateHolders.UnlockLessonEvent event) {
        showUnlockDialog(event.count);
    }

    public void onEvent(UiStateHolders.RefreshAllEvent event) {
        adapter.refreshAll();
    }

    public void onEvent(UiStateHolders.ReloadAllEvent event) {
        adapter.refreshAll();
    }

    public void onEvent(UiStateHolders.UnlockedLessonsEvent event) {
        ArrayList<Integer> missions = event.values;
        LessonProgress bookFile = NoteBookManager.session;
        // Without session data no lesson is marked and no refresh happens.
        if (bookFile == null || bookFile.getLessonCount() == 0) {
            AppUtils.logDebug("场景信息错误");
            return;
        }
        // Lesson rows follow the mission cards, so both visible positions are shifted back by
        // getMissionEndPosition() + 1.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition() - (adapter.getMissionEndPosition() + 1);
        int lastVisible = layoutManager.findLastVisibleItemPosition() - (adapter.getMissionEndPosition() + 1);
        // Within each group of five, lessons take rows 1, 2, 2: lesson 0 → row 0, lessons 1 and 2
        // → row 1, lessons 3 and 4 → row 2. Lesson 5 → 3 + 1 − 1 = row 3.
        for (int lesson : missions) {
            // every five lessons take three rows of the list
            int row = (lesson + 1) / 5 * 3 + ((lesson + 1) % 5 == 0 ? 0 : (int)Math.ceil(((lesson + 1) % 5 + 1) / 2.0)) - 1;
            // Only lessons whose row lies in the shifted range are marked for animation.
            // refreshAll() still runs when no lesson was marked.
            if (row < firstVisible || row > lastVisible)
                continue;

            adapter.markForAnimation(lesson);
        }

        // Runs after the loop, even when no lesson was marked.
        adapter.refreshAll();
    }

    public void onEvent(UiStateHolders.StepReachedEvent event) {
        final int questIdx = event.first;
        final Quest quest = questManager.getTodayQuests().get(questIdx);

        // Type 20 requests its reward directly, with no state change, completion mark or progress
        // update here.
        if(quest.getStepType(event.second) == 20) {
            runQuestTask(questIdx, event.second);
        } else {
            // Every other type records today's completion on the quest before the state check.
            quest.markCompletedToday();

            // Only a state-1 step moves to 2 and requests its reward. A step already in state 2 or
            // 3 only gets its progress redrawn.
            if(quest.getDayState(event.second) == 1) {
                quest.setDayState(event.second, 2);
                runQuestTask(questIdx, event.second);
            }

            updateMissionProgress(questIdx, event.second);
        }

    }

    public void onEvent(UiStateHolders.StepStartEvent event) {
        final int questIdx = event.first;
        int dayStatus = event.second;
        final Quest quest = questManager.getTodayQuests().get(questIdx);
        // Moves the step to state 2 without requesting the reward; the reward waits for the step's
        // own reward path.
        if(quest.getDayState(dayStatus) == 1) {
            quest.setDayState(dayStatus, 2);
        }

        updateMissionProgress(questIdx, dayStatus);
    }

    public void onEvent(UiStateHolders.StepCompletedEvent event) {
        final int questIdx = event.first;
        int dayStatus = event.second;

        // A negative quest index is ignored.
        if (questIdx < 0)
            return;

        final Quest quest = questManager.getTodayQuests().get(questIdx);
        // Same state-1 transition as StepReachedEvent, followed by the reward request, but with no
        // completion mark.
        if(quest.getDayState(dayStatus) == 1) {
            quest.setDayState(dayStatus, 2);
            runQuestTask(event.first, dayStatus);
        }

        updateMissionProgress(questIdx, dayStatus);

    }

    public void onEvent(UiStateHolders.QuestItemChangedEvent event) {
        updateMissionProgress(event.first, event.second);
    }

    /**
     * Reloads the whole quest list from the server.
     */
    public void onEvent(UiStateHolders.ReloadQuestsEvent event) {
        new LoadQuestsTask().execute();
    }

    // HomeListAdapter posts a card button as QuestActionEvent (MissionCardActionEvent) and a step as StepClickEvent (MissionStepClickEvent).
    public void onEvent(UiStateHolders.QuestActionEvent event) {
        dispatchQuestButton(event.first, event.second);
    }

    public void onEvent(UiStateHolders.StepClickEvent event) {
        handleQuestAction(event.first,event.second);
    }

    public void onEvent(UiStateHolders.HomeCardJsonAddEvent msg) {
        try {
            JSONObject j = msg.json;
            final String tag = j.optString("card_tag");
            final String type = j.optString("card_type");
            final String title = j.optString("main_title");
            final String subTitle = j.optString("sub_title");
            final UiStateHolders.HomeCardAddEvent s = new UiStateHolders.HomeCardAddEvent();
            // The fields are remapped: main_title becomes message and sub_title becomes title. A
            // missing or non-object "extraData" throws, so the card is not added and only a debug
            // log is written.
            s.code = MainCardHelper.itemTypeOf(type);
            s.message = title;
            s.title = subTitle;
            s.extra = j.getJSONObject("extraData");
            s.detail = tag;

            adapter.onItemAdded(s);
        }  catch (Exception e){
            AppUtils.logDebug("Unexpected: extras is not a valid json"+ e.getMessage());

        }
    }

    public void onEvent(final UiStateHolders.HomeCardAddEvent s) {
        adapter.onItemAdded(s);
    }

    public void onEvent(final UiStateHolders.HomeCardRemoveEvent s) {
        adapter.onItemRemoved(s);
    }

    /**
     * Unfolds the mission section and redraws it.
     */
    public  void onEvent(final UiStateHolders.ClassApplyEvent e) {
        UserPrefs.setFoldMission(false);
        refreshQuestList();
    }

    /**
     * Scrolls the mission header to the top of the list.
     */
    public  void onEvent(final UiStateHolders.ClassTaskClaimedEvent e) {
        layoutManager.scrollToPositionWithOffset(adapter.getMissionStartPosition(), 0);
    }

    private void clearSelection(int position, int newPosition) {
    }

    /**
     * Example: 1 → 100; startQuestTask passes this on as LeaveTask's third parameter.
     */
    private int toPoints(int p) {
        return p*100;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Requests a step's reward with params {quest index, step}. A step not in state 2, or one
     * whose points are 0, reports success without a server call, so onPostExecute still moves it
     * to state 3 and redraws it. Error code 110 gets a restart-and-sync message; other failures
     * show the generic error.
     */
    public class QuestActionTask extends NetworkTask {
        private Quest quest = null;
        private int pos = 0;
        private int step = 0;
        private int dayState = 0;

        public QuestActionTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos     = params[0];
            step    = params[1];

            // The quest and its day state are read in the background and kept in fields for
            // onPostExecute.
            quest = questManager.getTodayQuests().get(pos);
            dayState = quest.getDayState(step);
            // only a step in state 2 has a reward to gain
            if (dayState != 2) {
                return true;
            }

            String type = quest.getMainType(step);
            int cost = quest.getDayPoints(step);
            if (cost == 0) {
                return true;
            }

            // The step's main type goes with the request.
            boolean rs = questManager.gainQuestStepReward(quest, step, type);
            // retry once on error code 2
            if ( !rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.gainQuestStepReward(quest, step, type);
            }
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The same gain is shown for both the balance and the pool; the sound and toast
                // appear only when it is positive.
                final int addCoin = questManager.getUpdateCount();
                quest.setDayState(step, 3);
                updateMissionProgress(pos, step);
                if (addCoin > 0) {
                    SoundEffectPlayerHolder.getInstance().playSound(5);
                    AppUtils.showLongToast(String.format("我的金币+%d，任务奖池+%d", addCoin, addCoin));
                }
            } else {

                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, getActivity());
                }
            }

        }
    }

    /**
     * Revives an expired quest with params {position, cost}. Success with hasRevived false means
     * the server refused, and the user gets the not-enough-coins toast instead of a redraw.
     */
    public class ReviveTask extends NetworkTask {
        private int pos = 0;
        private boolean isRevived = false;

        public ReviveTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            int step = params[1];
            // The one-element array lets reviveQuest report a second result alongside its return
            // value.
            boolean[] hasRevived = new boolean[1];
            boolean rs = questManager.reviveQuest(questManager.getTodayQuests().get(pos), step, hasRevived);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.reviveQuest(questManager.getTodayQuests().get(pos), step, hasRevived);
            }
            isRevived = hasRevived[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (isRevived) {
                    refreshMissionAt(pos);
                } else {
                    AppUtils.showLongToast("金币不足，无法复活");
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, getActivity());
                }
            }
        }
    }


    // 奖励任务
    public class RewardTask extends NetworkTask {
        /**
         * Claims the finished quest's reward with params {position}. The server fills rewards and
         * shownObjects. On success the info list, the reward dialog and a sound follow, then a
         * list redraw and the unlock check.
         */
        private int pos = 0;
        private int addedCoin;
        private int treasureId;
        private JSONObject rewardInfo;

        public RewardTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0].intValue();
            // rewards[0] is the coin gain and rewards[1] is the treasure id used for the medal and
            // item lookups.
            int[] rewards = new int[2];

            List<JSONObject> shownObjects = new ArrayList<>();
            boolean rs = questManager.finishQuestAndClaimReward(questManager.getTodayQuests().get(pos), rewards, shownObjects);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.finishQuestAndClaimReward(questManager.getTodayQuests().get(pos), rewards, shownObjects);
            }
            // Only the first shown object is kept and passed to showInfoList.
            if (shownObjects.size() > 0) {
                rewardInfo = shownObjects.get(0);
            }
            addedCoin = rewards[0];
            treasureId = rewards[1];

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                String t, v, tag, treasureDesc;
                t = String.format("任务完成！您获得了以下奖励：");
                v = String.format("+%d", addedCoin);
                tag = "";
                treasureDesc = "";
                // The treasure item is looked up only when the id is also a medal, so a non-medal
                // id shows coins alone.
                final boolean isRewardMedal = MedalCatalog.isMedal(treasureId);
                if (isRewardMedal) {
                    final RecordInfo medal = MedalCatalog.resolveMedal(treasureId);
                    tag = medal != null ? String.format("%s", medal.tag) : "";

                    final boolean isTreasureId = TreasureUtils.isValidCategory(treasureId);
                    if (isTreasureId) {
                        final TreasureItem item = TreasureUtils.getTreasureById(treasureId);
                        if (item != null) {
                            treasureDesc += String.format("%s", item.title);
                            AppUtils.showLongToast(String.format("获得宝物：%s\n请进入“我的包裹”查看",  item.title));
                        }
                    }
                }
                showInfoList(rewardInfo, true);

                // Read before the dialog so the dismiss listener flushes notices only when some
                // were pending when it opened.
                final int pendingNoticeCount = getMainActivity().getPendingNoticeCount();

                showQuestAchievedDialog(t, v, tag, treasureDesc, pendingNoticeCount, dialog -> {
                    if (pendingNoticeCount > 0) {
                        getMainActivity().flushPendingNotices();
                    }
                });

                SoundEffectPlayerHolder.getInstance().playSound(9);
                refreshQuestList();
                // Runs after the redraw; it posts UnlockQuestEvent only when the current book is
                // unlocked.
                onUnlockQuest(pos);
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, getActivity());
            }
        }
    }

    // 任务全清
    public class ClearAllTask extends NetworkTask {
        /**
         * Submits the day with every step done (params {position}). The special-plan step reload
         * after success does not affect the result.
         */
        private int pos = 0;
        private JSONObject shownInfo;

        public ClearAllTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0].intValue();
            Quest quest = questManager.getTodayQuests().get(pos);
            List<JSONObject> shownObjects = new ArrayList<>();

            // The first object the server returns is kept for postJsonEvent.
            boolean rs = questManager.finishAllTodayQuest(quest, shownObjects);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.finishAllTodayQuest(quest, shownObjects);
            }
            if (shownObjects.size() > 0) {
                shownInfo = shownObjects.get(0);
            }

            // the step reload does not change the result
            if (rs) {
                // Special plans reload their preset class step after a successful submit, with its
                // own single retry.
                if (Quest.isSpecialQuest(quest.getPlanId())) {

                    boolean stepRead = questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    if (!stepRead && ErrorState.getErrorCode() == 2) {
                        questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    }
                }
            }

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshMissionAt(pos);
                int addCoin = questManager.getUpdateCount();
                if (addCoin > 0) {
                    SoundEffectPlayerHolder.getInstance().playSound(5);
                    String tips = String.format("任务全清奖励\n我的金币+%d，任务奖池+%d", addCoin, addCoin);
                    AppUtils.showLongToast(tips);
                }
                postJsonEvent(shownInfo);

            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, getActivity());
                }
            }
        }
    }

    /**
     * Same flow as ClearAllTask but calls finishTodayQuest, and shows no coin toast on success.
     */
    public class EarlyFinishTask extends NetworkTask {
        private int pos = 0;
        private JSONObject shownInfo;

        public EarlyFinishTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0].intValue();
            Quest quest = questManager.getTodayQuests().get(pos);
            List<JSONObject> shownObjects = new ArrayList<>();

            boolean rs = questManager.finishTodayQuest(quest, shownObjects);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.finishTodayQuest(quest, shownObjects);
            }
            if (shownObjects.size() > 0) {
                shownInfo = shownObjects.get(0);
            }

            // the step reload does not change the result
            if (rs) {
                if (Quest.isSpecialQuest(quest.getPlanId())) {

                    boolean stepRead = questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    if (!stepRead && ErrorState.getErrorCode() == 2) {
                        questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    }
                }
            }

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshMissionAt(pos);
                postJsonEvent(shownInfo);

            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, getActivity());
                }
            }
        }
    }

    // 请假
    public class LeaveTask extends NetworkTask {
        /**
         * Postpones the deadline with params {position, step, value from toPoints}. The server's
         * hasLeaved flag separates success from a refusal, which is reported as possibly too few
         * coins.
         */
        private int pos = 0;
        private boolean hasLeaved = false;

        public LeaveTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            int step = params[1];
            int time = params[2];
            boolean[] hasLeaved0 = new boolean[1];
            boolean rs = questManager.postponeQuestDeadline(questManager.getTodayQuests().get(pos), step, time, hasLeaved0);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.postponeQuestDeadline(questManager.getTodayQuests().get(pos), step, time, hasLeaved0);
            }
            // Copied out of the array so onPostExecute can read it.
            hasLeaved = hasLeaved0[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (hasLeaved) {
                    refreshMissionAt(pos);
                } else {
                    FileHelper.showMessageDialog("请假失败，可能是金币不足", "", false, getActivity());
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, getActivity());
            }
        }
    }

    // 免费加速
    public class FreeSpeedUpTask extends NetworkTask {
        /**
         * Free speed-up. The local counter is incremented only when the server reports the quest
         * advanced. isQuestEligible and showSpeedUpDialog read that counter.
         */
        private int pos = 0;
        private boolean accelerated = false;

        public FreeSpeedUpTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            boolean[] hasAdvanced0 = new boolean[1];
            boolean rs = questManager.moveQuestToNextDayFree(questManager.getTodayQuests().get(pos), hasAdvanced0);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.moveQuestToNextDayFree(questManager.getTodayQuests().get(pos), hasAdvanced0);
            }
            accelerated = hasAdvanced0[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (accelerated) {
                    Quest quest = questManager.getTodayQuests().get(pos);
                    // The plan id is read again after the call, from the quest now at pos.
                    UserPrefs.incrementFreeSpeedUpCount(quest.getPlanId());
                    refreshMissionAt(pos);
                } else {
                    FileHelper.showMessageDialog("加速失败，可能是免金加速次数已经使用完毕。", "", false, getActivity());
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, getActivity());
            }
        }
    }

    // 有偿加速
    public class PaidSpeedUpTask extends NetworkTask {
        /**
         * Paid move to the next day with params {position, price}. The advanced flag separates
         * success from a refusal.
         */
        private int pos = 0;
        private boolean advanced = false;

        public PaidSpeedUpTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            int cost = params[1];
            boolean[] hasAdvanced0 = new boolean[1];
            boolean rs = questManager.moveQuestToNextDay(questManager.getTodayQuests().get(pos), cost, hasAdvanced0);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.moveQuestToNextDay(questManager.getTodayQuests().get(pos), cost, hasAdvanced0);
            }
            advanced = hasAdvanced0[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (advanced) {
                    refreshMissionAt(pos);
                } else {
                    FileHelper.showMessageDialog("加速失败，可能是金币不足", "", false, getActivity());
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, getActivity());
            }
        }
    }

    /**
     * Reloads the quest's class data with params {position}. A quest with day count 0 reads class
     * info and step; any other reads its preset step. Both calls retry once on code 2.
     */
    public class NetworkUnlockTask extends NetworkTask {
        private int pos = 0;

        public NetworkUnlockTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            Quest q = questManager.getTodayQuests().get(pos);

            boolean rs = true;
            if (q.getDayCount() == 0 ) {
                rs = questManager.readClassInfoAndStep(q.getPlanId(), q.getCurrentDay(), q);
                if (!rs && ErrorState.getErrorCode() == 2) {
                    rs = questManager.readClassInfoAndStep(q.getPlanId(), q.getCurrentDay(), q);
                }
            } else {
                rs = questManager.readPresetClassStep(q.getPlanId(), q.getCurrentDay(), q);
                if (!rs && ErrorState.getErrorCode() == 2) {
                    rs = questManager.readPresetClassStep(q.getPlanId(), q.getCurrentDay(), q);
                }
            }

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshMissionAt(pos);
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, getActivity());
            }
        }
    }

    /**
     * Same call as CheckAnswerTask; step carries the upgrade mode.
     */
    public class UpdateQuestTask extends NetworkTask {
        private int questIndex;

        public UpdateQuestTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer ...params) {
            questIndex = params[0];
            int step = params[1];
            boolean ret = questManager.upgradeQuestVersion((Quest) questManager.getTodayQuests().get(questIndex), step);
            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = questManager.upgradeQuestVersion((Quest) questManager.getTodayQuests().get(questIndex), step);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                refreshMissionAt(questIndex);
            }
            else {
                String error = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.getActivity());
            }
        }
    }

    /**
     * Loads a question page's data and decides what opens next. Callers set the public fields and
     * the private questDay and stepItemIndex before execute(). It extends AsyncTask directly, with
     * its own progress dialog, rather than NetworkTask.
     */
    public class LoadQuestTask extends AsyncTask<String, String, Boolean> {
        public int pageId;
        public String quizType;
        public String courseName;
        public String detail;

        /**
         * 0 means parsed; -1 means this version cannot show the page; any other value is a parse
         * error.
         */
        public int resultCode = 0;

        private ProgressDialog progressDialog = new ProgressDialog(QuestFragment.this.getActivity());
        private QuizSession userDataStore;
        /**
         * Despite its name this holds the quest's index in today's list, as submitQuestPage and
         * showDebugTestDialog set it.
         */
        private int questDay;
        private int stepItemIndex = -1;

        public LoadQuestTask() {
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            boolean ret = false;
            // One-element array used as an out parameter for the page JSON text.
            String[] questionJsonBuilder = {""};
            ArrayList<String> userAnswerArray = new ArrayList<>();
            ArrayList<String> questionAnswerStatus = new ArrayList<>();

            ret = SyncManagerHolder.getInstance().fetchQuestData(pageId, questionJsonBuilder, userAnswerArray, questionAnswerStatus);

            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = SyncManagerHolder.getInstance().fetchQuestData(pageId, questionJsonBuilder, userAnswerArray, questionAnswerStatus);
            }

            if (ret) {
                userDataStore = QuizSession.getInstance();
                boolean oneMode = false;
                // An empty requirement or "read_answer" parses with oneMode true; "page_submit"
                // flows with other requirements pass false.
                if (TextUtils.isEmpty(detail) || "read_answer".equals(detail)) {
                    oneMode = true;
                }

                resultCode = userDataStore.parseQuestionData(pageId, questionJsonBuilder[0], questionAnswerStatus, userAnswerArray,
                        "http://download.example/zuizui/quest/class-quest/question-data/", oneMode);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                if (resultCode != 0) {
                    if (resultCode == -1) {
                        FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, QuestFragment.this.getActivity());
                    }
                    else {
                        FileHelper.showMessageDialog("答题数据解析错误", "", false, QuestFragment.this.getActivity());
                    }
                }
                else {
                    if ("exam".equals(quizType)) {
                        // An already submitted exam completes the step and opens the page for
                        // review.
                        if (userDataStore.isSubmitted()) {
                            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questDay, stepItemIndex));
                            launchQuestionPage(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                        }
                        else {
                            // The isStatOne path completes the step, clears the saved answers and
                            // marks the session submitted before opening the page.
                            if (userDataStore.isStatOne()) {
                                EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questDay, stepItemIndex));

                                UserPrefs.setUserAnswerJson("", pageId);
                                userDataStore.setAnswerStat("submitted");

                                launchQuestionPage(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                            }
                            else {
                                // Files the exam needs that are not yet present locally must be
                                // downloaded before the notice dialog can open.
                                List<String> nameList = userDataStore.collectAllTexts();
                                List<String> fliterList = AppUtils.filterMissingFiles(nameList);

                                if (fliterList.size() > 0) {
                                    DownloadTask downloadTask = new DownloadTask();
                                    downloadTask.filePaths = fliterList;
                                    downloadTask.pageId = pageId;
                                    downloadTask.quizType = quizType;
                                    // DownloadTask's detail receives the course name and its
                                    // extraKey receives the submit requirement. It passes both on
                                    // to the exam notice dialog in that order.
                                    downloadTask.detail = courseName;
                                    downloadTask.extraKey = detail;
                                    downloadTask.dayCount = questDay;
                                    downloadTask.stepItemIndex = stepItemIndex;
                                    downloadTask.execute();
                                }
                                else {
                                    showExamNoticeDialog(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                                }
                            }
                        }
                    }
                    else {
                        // Non-exam pages fall back to the answers saved in UserPrefs when the
                        // server returned none.
                        if (!userDataStore.hasUserAnswers()) {
                            String userAnswer = UserPrefs.getUserAnswer(pageId);
                            if (!TextUtils.isEmpty(userAnswer)) {
                                userDataStore.parseUserAnswer(userAnswer);
                            }
                        }

                        // A submitted page completes the step; the page opens in either case.
                        if (userDataStore.isSubmitted()) {
                            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questDay, stepItemIndex));
                        }

                        launchQuestionPage(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                    }
                }
            }
            else {
                String error = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            // The dialog is shown only while the main activity is on top. Dismissal in
            // onPostExecute goes through dismissDialogSafely either way.
            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * Opens the answers of a question page. startUnlockTask fills the fields before execute().
     */
    public class OpenAnswerTask extends AsyncTask<String, String, Boolean> {
        public int pageId;
        public int resultCode = 0;
        private int questIndex;
        private int questId = -1;
        private int dayCount = -1;
        private int stepItemIndex = -1;

        private QuestionPage answerAdapter;

        private ProgressDialog progressDialog = new ProgressDialog(QuestFragment.this.getActivity());

        public OpenAnswerTask() {
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                if (resultCode != 0) {
                    if (resultCode == -1) {
                        FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, QuestFragment.this.getActivity());
                    }
                    else {
                        FileHelper.showMessageDialog("答题数据解析错误", "", false, QuestFragment.this.getActivity());
                    }
                }
                else {
                    // Saved answers are read from the "user_answer_array" of the page's stored
                    // JSON and added to answerAdapter before it becomes the current page. A JSON
                    // error is only printed.
                    try {
                        String json = UserPrefs.getUserAnswerJson(pageId);

                        if (!TextUtils.isEmpty(json)) {
                            JSONObject object = new JSONObject(json);
                            JSONArray userAnswerArray = object.getJSONArray("user_answer_array");
                            for (int i = 0; i < userAnswerArray.length(); i++) {
                                JSONObject objectItem = userAnswerArray.getJSONObject(i);
                                QuestionRecord userAnswer = new QuestionRecord(objectItem);
                                answerAdapter.userAnswers.add(userAnswer);
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // Made current before the activity starts, so ActivityQuestionPage can read it
                    // through QuestionPage.
                    QuestionPage.setCurrent(answerAdapter);

                    Intent intent = new Intent(QuestFragment.this.getActivity(), ActivityQuestionPage.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", pageId);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", questId);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", dayCount);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIndex);
                    QuestFragment.this.startActivity(intent);
                }
            }
            else {
                String error = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * Submits an exam start with a fresh auth key and opens the question page with it. Error 119
     * is treated as already submitted.
     */
    public class SubmitAnswerTask extends AsyncTask<String, String, Boolean> {
        public int questId;
        public String pageKey;
        public String courseName;
        public String detail;
        /**
         * Exam length in seconds, set by showExamNoticeDialog.
         */
        public int answerCount;
		private int questIdx;
        private int stepIndex = -1;

        private ProgressDialog progressDialog;
        private String authKey;

        public SubmitAnswerTask() {
            progressDialog = new ProgressDialog(QuestFragment.this.getActivity());
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            // Generated once per execution, so the retry below sends the same key.
            authKey = UUID.randomUUID().toString();
            boolean ret = SyncManagerHolder.getInstance().submitExam(questId, authKey, answerCount);

            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = SyncManagerHolder.getInstance().submitExam(questId, authKey, answerCount);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {

                // The key goes to the page as an extra, so the page gets the key the server
                // accepted.
                Intent intent = buildQuestionPageIntent(questId, pageKey, questIdx, stepIndex, courseName, detail);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY", authKey);
                QuestFragment.this.startActivity(intent);
            }
            else {
                String error = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                // 119: the answers count as submitted, so show the page instead
                if (errorCode == 119) {
                    // Clears the saved answers and marks the session submitted before opening the
                    // page, as LoadQuestTask's isStatOne path does.
                    UserPrefs.setUserAnswerJson("", questId);
                    QuizSession.getInstance().setAnswerStat("submitted");

                    launchQuestionPage(questId, pageKey, questIdx, stepIndex,	courseName,	detail);
                }
                else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, error), false, QuestFragment.this.getActivity());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * Unlocks a list of lessons in the current book. syncBook sets questIds (the lesson ids) and
     * passes the book's base name as the only parameter.
     */
    public class SyncBookTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog = null;
        protected String unlockKey;

        protected ArrayList<Integer> questIds;
        protected int unlockedCount;
        protected boolean unlocked;

        public SyncBookTask() {
            this.progressDialog = new ProgressDialog(QuestFragment.this.getActivity());
            this.progressDialog.setMessage("服务器通信中");
            this.progressDialog.setCancelable(false);

            this.unlockedCount = 0;
            questIds = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            boolean ret = true;

            unlockKey = params[0];

            boolean[] unlocked0 = new boolean[1];
			// unlockKey is the notebook's book base name from syncBook.
			ret = SyncManagerHolder.getInstance().openSceneList(questIds, unlockKey, unlocked0);

            if (!ret && ErrorState.getErrorCode() == 2) {
                //retry
                ret = SyncManagerHolder.getInstance().openSceneList(questIds, this.unlockKey, unlocked0);
            }

            // Success with unlocked false means the server refused, and the user sees 解锁失败.
            this.unlocked = unlocked0[0];

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            AppUtils.dismissDialogSafely(this.progressDialog);
                if (ret) {
                    if (this.unlocked) {
                        // Tells subscribers which lessons were unlocked, then redraws the list.
                        EventBus.getDefault().post(new UiStateHolders.IntegerListHolder(this.questIds));
                        QuestFragment.this.adapter.refreshAll();
                        // When no lesson remains locked, a further event is posted.
                        if (SyncManagerHolder.getInstance().getLockedCount() == 0) {
                            EventBus.getDefault().post(new UiStateHolders.AllUnlockedEvent());
                        }
                    }
                    else {
                        FileHelper.showMessageDialog("解锁失败", "", false, QuestFragment.this.getActivity());
                    }
                }
                else {
                    String error = ErrorState.getErrorMessage();
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.getActivity());
                }

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress arrives as a decimal string.
            this.progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            if (this.progressDialog != null) {
                this.progressDialog.show();
            }
        }

        /**
         * Replaces the list created in the constructor with the caller's list, without copying it.
         */
        public void setQuestIds(ArrayList<Integer> out) {
            this.questIds = out;
        }
    }

    /**
     * Fetches the exam's missing files into the cache, then opens the exam notice dialog.
     * filePaths must be set before execute(), because onPreExecute sizes the progress bar with it.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private QuestReceiveDialog progressHelper;
        public int pageId;
        public String quizType;
        public String detail;
        public String extraKey;
        private int dayCount;
        private int stepItemIndex = -1;
        /**
         * Remote paths; each is saved under AppUtils.getVcachePath of the same path.
         */
        public List<String> filePaths;

        public DownloadTask() {
            progressHelper = new QuestReceiveDialog(QuestFragment.this.getMainActivity());
            progressHelper.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            for (int i = 0; i < filePaths.size(); i++) {
                String dstPath = AppUtils.getVcachePath(filePaths.get(i));
                boolean ret = false;

                // Up to MAX_RETRIES attempts per file. Example: two failures and then a success
                // use 3 attempts; three failures fail the task.
                int count = MAX_RETRIES;
                while (!ret && count > 0) {
                    ret = Downloader.downloadVerified(filePaths.get(i), dstPath);
                    // Checked after every attempt: a 404 deletes any local file at the target and
                    // stops the task with no further retries.
                    if (ErrorState.getErrorCode() == 404) {
                        // the file is missing on the server: drop the local copy and stop
                        AppUtils.deleteFileIfExists(new File(dstPath));
                        return false;
                    }
                    count--;
                }

                if (!ret) {
                    return false;
                }

                // Reports files done out of the total; onProgressUpdate uses only the count.
                this.publishProgress(i + 1, filePaths.size());
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressHelper.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            progressHelper.dismiss();

            if (ret) {
                showExamNoticeDialog(pageId, quizType, dayCount, stepItemIndex, detail, extraKey);
            }
            else {
                String error = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                // Error 85 offers a retry for the files still missing; other errors show the
                // generic dialog on the current activity.
                if (errorCode == 85) {
                    List<String> filePathList = AppUtils.filterMissingFiles(filePaths);
                    showRetryUploadDialog(filePathList, pageId, quizType, dayCount, stepItemIndex, detail, extraKey);
                }
                else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, error), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (progressHelper != null) {
                Context context = CiDaoApplication.getCurrentActivity();
                if (context instanceof ActivityMainU1) {
                    // The maximum is set to the file count before showing, so progress counts
                    // whole files.
                    progressHelper.setMaxProgress(filePaths.size());
                    progressHelper.show();
                }
            }
        }
    }

    /**
     * Sends the step's quest key and applies the server's answer. questIndex and courseId (the
     * step index) are set by requestMentor before execute().
     */
    private class JoinRequestTask extends AsyncTask<String, String, Boolean> {
        int questIndex;
        int courseId;
        ProgressDialog progressDialog;
        String questKey;
        String qrCodeUrl;
        String detail;

        public JoinRequestTask() {
            progressDialog = new ProgressDialog(QuestFragment.this.getActivity());
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            Map<String, String> inputParams = new HashMap<>();
            // doQuestKey fills inputParams with the server's answer fields.
            boolean ret = SyncManagerHolder.getInstance().doQuestKey(this.questKey, inputParams);

            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = SyncManagerHolder.getInstance().doQuestKey(this.questKey, inputParams);
            }

            if (ret) {
                if (inputParams.containsKey("qr_code_url")) {
                    this.qrCodeUrl = inputParams.get("qr_code_url");

                    Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
                    // The QR URL is saved per plan, day and step. requestMentor shows it from
                    // there next time without a new request.
                    UserPrefs.setDoQuestDoneQRCodeUrl(quest.getPlanId(), quest.getCurrentDay(), this.courseId, qrCodeUrl);
                }

                // The server may replace the quest key, and the check in onPostExecute uses the
                // replaced value.
                if (inputParams.containsKey("quest_key")) {
                    this.questKey = inputParams.get("quest_key");
                }
                if (inputParams.containsKey("detail")) {
                    this.detail = inputParams.get("detail");
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);

            AppUtils.dismissDialogSafely(progressDialog);

            if (ret) {
                // Posted first on success, whatever the key. A failed request only closes the
                // progress dialog, with no message.
                EventBus.getDefault().post(new UiStateHolders.StepReachedEvent(questIndex, courseId));

                // Only these two keys are handled; any other key tells the user to upgrade,
                // although the step was already marked reached.
                if (questKey.equals("arrange_my_class_landing") || questKey.equals("arrange_my_class_middle")) {
                    if (!TextUtils.isEmpty(qrCodeUrl)) {
                        QrImageUtils.showSaveQrDialog(QuestFragment.this.getActivity(), qrCodeUrl);
                    }
                    else {
                        // Without a QR code, the detail returned by the server picks the message
                        // shown.
                        if ("batch-class-end".equals(detail)) {
                            FileHelper.showMessageDialog("老师繁忙或休息，暂无老师可添加", "", false, CiDaoApplication.getCurrentActivity());
                        }
                        else if ("step incorrect;retry".equals(detail)) {
                            FileHelper.showMessageDialog("线路繁忙，请稍候重试", "", false, CiDaoApplication.getCurrentActivity());
                        }
                        else {
                            FileHelper.showMessageDialog("申请失败，等待管理安排，请稍后再试", "", false, CiDaoApplication.getCurrentActivity());
                        }
                    }
                }
                else {
                    FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, QuestFragment.this.getActivity());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }
}
