package com.bradedex.xz_cidao.ui;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import androidx.annotation.j0;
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

public class QuestFragment extends Fragment implements View.OnClickListener {

    /**
     * Each mode is a single distinct bit, so modes can be OR-ed together and tested with a mask.
     */
    public final static int MODE_RECITE = 0x1;
    public final static int MODE_UPGRADE= 0x2;
    public final static int MODE_TALK_DIALOG = 0x4;

    public final static int MAX_RETRIES = 3;

    private LinearLayoutManager layoutManager;
    private RecyclerView questRecyclerView;
    private HomeListAdapter adapter;

    private boolean autoRefresh = true;
    private int selectedPosition = 0;
    private int lastPosition = 0;

    private QuestSyncClient questManager;

    private void showShareDialog(final int questIndex, final int stepIndex) {
        // With no writing files there is nothing to pick, so a toast is shown instead of an empty
        // dialog.
        final String[] existingWritings = this.collectExistingWritingFiles(questIndex);
        if (existingWritings.length <= 0) {
            AppUtils.showLongToast("还没有可以分享的作品");
            return;
        }
        new MaterialDialog.e(getActivity())
                .j0(existingWritings)
                .k0(new MaterialDialog.h() {
                    @Override
                    public void b(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The clicked position indexes straight into the same array the dialog was
                        // built from.
                        String writingFile = existingWritings[which];
                        findWritingFile(writingFile);
                        return;
                    }
                })
                .f1();
    }

    private void startRecite(int questIndex, int stepIndex) {
        // Order matters: lessons must be unlocked and scheduled into the book before its show size
        // is checked.
        if (!checkLessonsUnlocked(questIndex, stepIndex)) {
            return;
        }

        if (!scheduleQuestSteps(questManager.getTodayQuests().get(questIndex).getLessonIds(stepIndex))) {
            return;
        }

        if (NoteBookManager.getBook().ShowSize() != 0) {
            // The session is flagged in progress only when there are words to recite; an empty
            // book shows a toast and launches nothing.
            NoteBookManager.getBook().AllTmpToRockAndUpdateModifiedTime();

            int color = AppUtils.getDailyColorId();
            NoteBookManager.session.inProgress = true;
            int selectWordsMode = 0;
            Intent intent = new Intent(getActivity(), ActivityRecite.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", selectWordsMode);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIndex);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    private void showUpgradeDialog(final int questIndex) {
        FileHelper fileHelper = null;
        if (!fileHelper.checkPermission(getActivity())) {
            fileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // Plan, day and version values are read once here, so the upgrade callback uses the values
        // from when the dialog opened.
        Quest quest = questManager.getTodayQuests().get(questIndex);
        final int planId = quest.getPlanId();
        final int dayCount = quest.getCurrentDay();
        final int appVersion = quest.getAppVersion();
        final int questVersion = quest.getQuestVersion();

        new MaterialDialog.e(getActivity())
                .t(true)
                .k1("任务整体升级")
                .A("新版任务做了较大改变，需要您升级任务，才能继续使用。注意：在新的任务安排中，您的任务进度会发生一些变化。")
                .Z0("升级")
                .J0("取消")
                .r(
                        new MaterialDialog.f() {
                            @Override
                            public void d(@j0 MaterialDialog dialog) {
                                int mode = UpgradeFormTable.getInstance().applyUpgrades(planId, appVersion, questVersion, dayCount);
                                // The task takes questIndex first and mode second, and looks the
                                // quest up again by index when it runs.
                                new CheckAnswerTask().execute(new Integer[] {questIndex, mode});
                            }
                        }
                )
                .f1();
    }

    /**
     * questIndex is kept in a field so onPostExecute can report on the same quest that
     * doInBackground handled.
     */
    public class CheckAnswerTask extends BaseQuestTask {
        private int questIndex;

        @Override
        protected Boolean doInBackground(Integer... params) {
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
            if (taskSuccess) {
                onTaskSucceeded(questIndex);
            } else { // failed with network issues
                String errorMessage = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorMessage), false, getActivity());
            }
        }
    } // CheckAnswerTask

    private void startQuestTask(int questIndex, int stepIndex) {
        int mode = toPoints(stepIndex);
        new LeaveTask().execute(new Integer[]{questIndex, stepIndex, mode});
    }

    private void startTalkRoom(int questIndex, int stepIndex) {
        Quest quest = questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        String groupTag;
        // Extended quests take their group key, and the rest take the current group tag; an empty
        // result stops the launch.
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
        // The average length is added only when positive, so a zero or negative value leaves the
        // extra unset for the receiver.
        if (averageRecordTime > 0) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", averageRecordTime);
        }

        String voiceUrl = quest.getVoiceUrlCurrent(stepIndex);
        if (!TextUtils.isEmpty(voiceUrl)) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_VOICE_URL", toVoiceUrl(voiceUrl));
        }

        String type = quest.getTalkType(stepIndex);
        // Video maps to content type 0 with a playlist, which may be null; voice maps to 1 and
        // text to 2. Any other type leaves the content type extra unset.
        if (type.equals("video")) {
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
        // Only "text" maps to message type 1; every other value becomes 0.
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
        // Only the upper bound of the scene index is checked here.
        if (s_scene_idx >= NoteBookManager.session.getSceneCount()) {
            AppUtils.logDebug("Error s_scene_idx: " + String.valueOf(s_scene_idx));
            AppUtils.showLongToast("检测标准错误");
            return;
        }

        int level = NoteBookManager.session.getSceneLevel(s_scene_idx);
        // A scene level of 3 or more posts the passed event; anything lower only shows a toast.
        if (level >= 3) {
            EventBus.e().n(new UiStateHolders.EvaluationPassedEvent(questIndex, stepIndex));
        } else {
            AppUtils.showLongToast("您还没有达到评级，加油哦！");
        }
    }

    private void startTalkRoomDialog(int questIndex, int stepIndex) {
        Quest quest = questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        String groupTag;
        // The group tag is picked the same way as in startTalkRoom, but it is passed on without a
        // prefix.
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

        String dialogDataPath = quest.getDataPath(stepIndex);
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

    private boolean scheduleQuestSteps(ArrayList<Integer> lessons) {
        int[] schedules = new int[lessons.size()];

        // Every lesson id must be positive; the first zero or negative id aborts before the book
        // is touched. An empty list passes this loop with no schedules.
        for (int i=0; i < lessons.size(); ++i) {
            int lessonId = lessons.get(i);
            if (lessonId <= 0) {
                AppUtils.showLongToast(String.format("关卡数据错误: %d", lessonId));
                return false;
            }
            schedules[i] = lessonId;
        }

        if (NoteBookManager.getBook().ScheduleSize() == 0) {
            AppUtils.showLongToast("No schedule found");
            return false;
        }

        // Scheduling starts from the offset stored in user prefs.
        final int begin = UserPrefs.getStubZero();
        NoteBookManager.getBook().ScheduleAct(schedules, begin);
        return true;
    }

    private boolean selectWordsByIndexes(final ArrayList<Integer> indexes, final String dataFileName) {
        if (indexes == null || indexes.isEmpty() || TextUtils.isEmpty(dataFileName)) {
            return false;
        }
        if (NoteBookManager.getBook().ScheduleSize() == 0) {
            return false;
        }

        // The part before the first dot names the raw resource, e.g. "lesson3.json" gives
        // "lesson3". A name made only of dots, such as "..", splits into an empty array.
        String[] tokens = dataFileName.split("\\.");
        if (tokens.length < 1) {
            return false;
        }
        int resource_id = AppUtils.getRawResourceId(tokens[0]);
        // A resource id of 0 is taken to mean the resource is missing, so the user is asked to
        // upgrade.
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
            JSONArray jsonArray = object.optJSONArray("wordlist");
            if (jsonArray == null || jsonArray.length() == 0) {
                return false;
            }
            for (int i = 0; i < indexes.size(); ++i) {
                int wordId = indexes.get(i);
                // Any out-of-range index fails the whole selection, and the book is left unchanged
                // because it is only modified after all words are collected.
                if (wordId < 0 || wordId >= jsonArray.length()) {
                    return false;
                }
                JSONArray words = jsonArray.optJSONArray(wordId);
                for (int j = 0; j < words.length(); ++j) {
                    String word = words.optString(j);
                    if (!TextUtils.isEmpty(word)) {
                        allWords.add(word);
                    }
                }
            }

            // The book is reset and filtered first, and then narrowed to the collected words.
            NoteBookManager.getBook().RestartShowEnd();
            NoteBookManager.getBook().SelectString(10,
                    "C", false);
            NoteBookManager.getBook().SelectWithWordList(allWords.toArray(new String[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private void startCheckIn(int questIndex, int stepIndex) {
        // Offline check-in skips the network check entirely.
        if (UserState.getInstance().canCheckInOffline()) {
            EventBus.e().n(new UiStateHolders.CheckInEvent(questIndex, stepIndex));
            return;
        }
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog("需要联网才可打卡", "", false, getActivity());
            return;
        }
        // The prepare event is posted before the check-in event so that subscribers see them in
        // that order.
        EventBus.e().n(new UiStateHolders.CheckInPrepareEvent());
        EventBus.e().n(new UiStateHolders.CheckInEvent(questIndex, stepIndex));
    }

    /**
     * Each key is a data file name and its value is an array of word-list indexes; words from all
     * files are merged into one selection.
     */
    private boolean selectWordsFromJson(final JSONObject session) {
        try {
            List<String> allWords = new LinkedList<>();
            Iterator<String> iterator = session.keys();
            while (iterator.hasNext()) {
                String dataFileName = iterator.next();
                // getJSONArray throws when the value is missing or not an array; the catch below
                // turns that into a false result.
                JSONArray array = session.getJSONArray(dataFileName);
                ArrayList<Integer> indexes = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        indexes.add(array.getInt(i));
                    }
                }
                // An empty index array for any file fails the whole selection, not just that file.
                if (indexes.isEmpty() || TextUtils.isEmpty(dataFileName)) {
                    return false;
                }

                if (NoteBookManager.getBook().ScheduleSize() == 0) {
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

            // With no keys at all the loop is skipped, so the book is still reset and selected
            // with an empty word list, and the method returns true.
            NoteBookManager.getBook().RestartShowEnd();
            NoteBookManager.getBook().SelectString(10,
                    "C", false);
            NoteBookManager.getBook().SelectWithWordList(allWords.toArray(new String[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private void onStepItemAction(int questIndex, int stepIndex) {
        performStepItemAction(questIndex, stepIndex);
    }

    private void onUnlockQuest(int questIndex) {
        // When the book is still locked, nothing is posted and the click does nothing.
        if (questManager.isBookUnlocked(QuestFragment.this.getBookCode())) {
            EventBus.e().n(new UiStateHolders.UnlockQuestEvent());
        }
    }

}
