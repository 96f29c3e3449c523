/*
 * Keeps the user's quest state on the device and wraps the quest, class, group voice, quiz and
 * reward commands sent to the sync server. Quest definitions from two raw JSON resources go into
 * questInfoMap. The ids the user has taken come from UserPrefs into the sorted questInfoList,
 * activeQuests holds the Quest objects loaded for them, and todayQuests holds the ones shown for
 * the current book. onLoginExtras replaces the taken, completed and abandoned id lists from a
 * server reply and writes them back to UserPrefs, while achieved mission ids live in the
 * unlockedIds set. Most network methods share one shape: a login check, a post map with a cmd, a
 * reply whose stat must be succ, and a false return through handleSyncError or JSON error code 33.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.voltmemomobile.PackCore.SyncManager;

import app.data.Downloader;
import app.data.ErrorState;
import app.quest.local.LocalQuestServer;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestSyncClient extends SyncClient {

    public static final String ASR_VERSION_TAG = "asr201022";

    public static final int NO_VALUE_DEFAULT = 0;

    public static final int QUEST_KIND_NONE = 0;
    public static final int QUEST_KIND_CLASS = 1;

    public static final int CLASS_STATUS_LOCKED = 0;
    public static final int CLASS_STATUS_OPEN = 1;
    public static final int CLASS_STATUS_DONE = 2;
    public static final int CLASS_STATUS_EXTRA = 3;

    /**
     * The ACHIEVEMENT_ values 2000 to 2008 are the same numbers as the SIGN_TYPE_ values of the
     * same names. getQuestKind puts every id from 2000 up in kind 2, the group refreshDailyQuestId
     * picks its one daily mission from.
     */
    public static final int ACHIEVEMENT_OPEN_GATE = 2000;
    public static final int ACHIEVEMENT_CLEAR_GATE = 2001;
    public static final int ACHIEVEMENT_LEARN_DONE = 2002;
    public static final int ACHIEVEMENT_THREE_STAR = 2003;
    public static final int ACHIEVEMENT_EXPLORE = 2004;
    public static final int ACHIEVEMENT_COLLECT = 2005;
    public static final int ACHIEVEMENT_REVIEW_WRONG = 2006;
    public static final int ACHIEVEMENT_MANUAL_REVIEW = 2007;
    public static final int ACHIEVEMENT_WORDBOOK_REVIEW = 2008;

    /**
     * Has the same value, 2000, as SIGN_TYPE_OPEN_GATE, so a switch can list only one of the two
     * as a case label.
     */
    public static final int SIGN_TYPE_OPEN_GATE_ALIAS = 2000;

    public static final int SIGN_TYPE_OPEN_GATE = 2000;
    public static final int SIGN_TYPE_CLEAR_GATE = 2001;
    public static final int SIGN_TYPE_LEARN_DONE = 2002;
    public static final int SIGN_TYPE_THREE_STAR = 2003;
    public static final int SIGN_TYPE_EXPLORE = 2004;
    public static final int SIGN_TYPE_COLLECT = 2005;
    public static final int SIGN_TYPE_REVIEW_WRONG = 2006;
    public static final int SIGN_TYPE_MANUAL_REVIEW = 2007;
    public static final int SIGN_TYPE_WORDBOOK_REVIEW = 2008;
    /**
     * SIGN_TYPE_DAILY_CHECK and SIGN_TYPE_MEMBER_CHECK are not offered as missions by
     * refreshDailyQuestId. isRewardUnlocked reads their purchase day as the second condition for
     * SIGN_TYPE_REVIEW_WRONG, SIGN_TYPE_MANUAL_REVIEW and SIGN_TYPE_WORDBOOK_REVIEW.
     */
    public static final int SIGN_TYPE_DAILY_CHECK = 2009;
    public static final int SIGN_TYPE_MEMBER_CHECK = 2010;
    public static final int SIGN_TYPE_EXTRA_A = 2011;
    public static final int SIGN_TYPE_EXTRA_B = 2012;

    /**
     * Each book has five step mission ids that share a tens digit: 20 to 24, 30 to 34, and so on
     * up to 120 to 124. getStepIdsForBook returns one book's five in order, and getQuestKind puts
     * ids 20 to 1999 in kind 3, so markQuestUnlocked moves the step slot on when one of them is
     * reached.
     */
    public static final int DAILY_FIFTY_STEP_1 = 20;
    public static final int DAILY_FIFTY_STEP_2 = 21;
    public static final int DAILY_FIFTY_STEP_3 = 22;
    public static final int DAILY_FIFTY_STEP_4 = 23;
    public static final int DAILY_FIFTY_STEP_5 = 24;

    public static final int NEW_STD_BEG_UP_STEP_1 = 30;
    public static final int NEW_STD_BEG_UP_STEP_2 = 31;
    public static final int NEW_STD_BEG_UP_STEP_3 = 32;
    public static final int NEW_STD_BEG_UP_STEP_4 = 33;
    public static final int NEW_STD_BEG_UP_STEP_5 = 34;

    public static final int NEW_STD_BEG_DN_STEP_1 = 40;
    public static final int NEW_STD_BEG_DN_STEP_2 = 41;
    public static final int NEW_STD_BEG_DN_STEP_3 = 42;
    public static final int NEW_STD_BEG_DN_STEP_4 = 43;
    public static final int NEW_STD_BEG_DN_STEP_5 = 44;

    public static final int NEW_STD_INT_UP_STEP_1 = 50;
    public static final int NEW_STD_INT_UP_STEP_2 = 51;
    public static final int NEW_STD_INT_UP_STEP_3 = 52;
    public static final int NEW_STD_INT_UP_STEP_4 = 53;
    public static final int NEW_STD_INT_UP_STEP_5 = 54;

    public static final int NEW_STD_INT_DN_STEP_1 = 60;
    public static final int NEW_STD_INT_DN_STEP_2 = 61;
    public static final int NEW_STD_INT_DN_STEP_3 = 62;
    public static final int NEW_STD_INT_DN_STEP_4 = 63;
    public static final int NEW_STD_INT_DN_STEP_5 = 64;

    public static final int DAJIA_JP1_STEP_1 = 70;
    public static final int DAJIA_JP1_STEP_2 = 71;
    public static final int DAJIA_JP1_STEP_3 = 72;
    public static final int DAJIA_JP1_STEP_4 = 73;
    public static final int DAJIA_JP1_STEP_5 = 74;

    public static final int DAJIA_JP2_STEP_1 = 80;
    public static final int DAJIA_JP2_STEP_2 = 81;
    public static final int DAJIA_JP2_STEP_3 = 82;
    public static final int DAJIA_JP2_STEP_4 = 83;
    public static final int DAJIA_JP2_STEP_5 = 84;

    public static final int NEW_EDIT_1_STEP_1 = 90;
    public static final int NEW_EDIT_1_STEP_2 = 91;
    public static final int NEW_EDIT_1_STEP_3 = 92;
    public static final int NEW_EDIT_1_STEP_4 = 93;
    public static final int NEW_EDIT_1_STEP_5 = 94;

    public static final int NEW_EDIT_2_STEP_1 = 100;
    public static final int NEW_EDIT_2_STEP_2 = 101;
    public static final int NEW_EDIT_2_STEP_3 = 102;
    public static final int NEW_EDIT_2_STEP_4 = 103;
    public static final int NEW_EDIT_2_STEP_5 = 104;

    public static final int NEW_EDIT_3_STEP_1 = 110;
    public static final int NEW_EDIT_3_STEP_2 = 111;
    public static final int NEW_EDIT_3_STEP_3 = 112;
    public static final int NEW_EDIT_3_STEP_4 = 113;
    public static final int NEW_EDIT_3_STEP_5 = 114;

    public static final int NEW_EDIT_4_STEP_1 = 120;
    public static final int NEW_EDIT_4_STEP_2 = 121;
    public static final int NEW_EDIT_4_STEP_3 = 122;
    public static final int NEW_EDIT_4_STEP_4 = 123;
    public static final int NEW_EDIT_4_STEP_5 = 124;

    /**
     * These two ids are appended after the five step ids of every book in getStepIdsForBook, so
     * they stay offered after the steps are done. isRewardUnlocked opens them by comparing the
     * current point with GOLD_THRESHOLD_RICH and GOLD_THRESHOLD_VERY_RICH.
     */
    public static final int RICH_GOLD_3000_MISSION = 500;
    public static final int RICH_GOLD_10000_MISSION = 501;

    public static final int GOLD_THRESHOLD_RICH = 3000;
    public static final int GOLD_THRESHOLD_VERY_RICH = 10000;

    /**
     * The denominator scaleValue uses for the step missions: step k, for k from 2 to 5, needs (k -
     * 1) * lessonCount / 4 mastered lessons, rounded down by integer division.
     */
    public static final int DEFAULT_STEP_COUNT = 4;

    /**
     * The DAILY_FIFTY sub ids sit at +4 and +7 from the main id. isQuestUnlocked does not gate
     * them, and filterTodayQuests shows them whenever they are taken, unlike the chains below.
     */
    public static final int QUEST_ID_DAILY_FIFTY_MAIN = 5000;
    public static final int QUEST_ID_DAILY_FIFTY_SUB_A = 5004;
    public static final int QUEST_ID_DAILY_FIFTY_SUB_B = 5007;

    /**
     * In this chain and in the NEW_BEG_DN, DAJIA1 and 6010/6020 EXTRA chains, SUB_A (or EXTRA_A)
     * is main + 3 and SUB_B (or EXTRA_B) is main + 6. isQuestUnlocked opens each one only after
     * the ones before it are completed. filterTodayQuests shows only the earliest taken one of a
     * chain.
     */
    public static final int QUEST_ID_NEW_BEG_UP_MAIN = 5010;
    public static final int QUEST_ID_NEW_BEG_UP_SUB_A = 5013;
    public static final int QUEST_ID_NEW_BEG_UP_SUB_B = 5016;

    public static final int QUEST_ID_NEW_BEG_DN_MAIN = 5020;
    public static final int QUEST_ID_NEW_BEG_DN_SUB_A = 5023;
    public static final int QUEST_ID_NEW_BEG_DN_SUB_B = 5026;

    public static final int QUEST_ID_NEW_INT_UP_MAIN = 5030;

    public static final int QUEST_ID_DAJIA1_MAIN = 5050;
    public static final int QUEST_ID_DAJIA1_SUB_A = 5053;
    public static final int QUEST_ID_DAJIA1_SUB_B = 5056;

    public static final int QUEST_ID_DAJIA2_MAIN = 5060;

    public static final int QUEST_ID_NEW_BEG_UP_EXTRA = 6010;
    public static final int QUEST_ID_NEW_BEG_UP_EXTRA_A = 6013;
    public static final int QUEST_ID_NEW_BEG_UP_EXTRA_B = 6016;
    public static final int QUEST_ID_NEW_BEG_DN_EXTRA = 6020;
    public static final int QUEST_ID_NEW_BEG_DN_EXTRA_A = 6023;
    public static final int QUEST_ID_NEW_BEG_DN_EXTRA_B = 6026;

    /**
     * An id from 40000 up, so QuestInfo.compareTo sorts it ahead of the 5000-range ids.
     * getSelectableQuestList puts it at the head of the list, and isBookUnlocked needs it
     * completed for the book string shared with the 40000 to 49999 category.
     */
    public static final int QUEST_ID_DAILY_FIFTY_SPECIAL = 40003;

    /**
     * Single book quests. filterTodayQuests shows each one whenever it is taken, and
     * isBookUnlocked maps a book name to one of them, or to one plus a chain, as the condition for
     * that book.
     */
    public static final int QUEST_ID_BOOK_5210 = 5210;
    public static final int QUEST_ID_BOOK_5220 = 5220;
    public static final int QUEST_ID_BOOK_5230 = 5230;
    public static final int QUEST_ID_BOOK_5240 = 5240;
    public static final int QUEST_ID_BOOK_5250 = 5250;
    public static final int QUEST_ID_BOOK_5260 = 5260;
    public static final int QUEST_ID_BOOK_5270 = 5270;
    public static final int QUEST_ID_BOOK_5290 = 5290;
    public static final int QUEST_ID_BOOK_5310 = 5310;
    public static final int QUEST_ID_BOOK_5320 = 5320;
    public static final int QUEST_ID_BOOK_5330 = 5330;
    public static final int QUEST_ID_BOOK_5340 = 5340;
    public static final int QUEST_ID_BOOK_5350 = 5350;
    public static final int QUEST_ID_BOOK_5360 = 5360;
    public static final int QUEST_ID_BOOK_5370 = 5370;
    public static final int QUEST_ID_BOOK_5380 = 5380;
    public static final int QUEST_ID_BOOK_5390 = 5390;
    public static final int QUEST_ID_BOOK_5400 = 5400;
    public static final int QUEST_ID_BOOK_5410 = 5410;
    public static final int QUEST_ID_BOOK_5420 = 5420;
    public static final int QUEST_ID_BOOK_5430 = 5430;
    public static final int QUEST_ID_BOOK_5440 = 5440;
    public static final int QUEST_ID_BOOK_5450 = 5450;
    public static final int QUEST_ID_BOOK_5460 = 5460;

    /**
     * Every quest definition read from the two raw quest list resources, keyed by quest_id. It is
     * filled once by loadQuestData and holds quests whether or not they are taken.
     */
    private Map<Integer, QuestInfo> questInfoMap;

    /**
     * The QuestInfo of each quest the user has taken, sorted by QuestInfo.compareTo.
     * isInActiveList and hasQuest binary-search it with that order, so it is only replaced through
     * buildActiveQuestInfos, which sorts, and removeQuestById only deletes from it, which keeps
     * the order.
     */
    protected ArrayList<QuestInfo> questInfoList;

    /**
     * Kept in ascending order for the binary search in hasCompletedQuest. It starts empty in
     * loadQuestData and is replaced by setCompletedQuestIds from the server's achieved list in
     * onLoginExtras.
     */
    protected ArrayList<Integer> completedQuestIds;
    protected ArrayList<Integer> abandonedQuestIds;

    /**
     * Loaded Quest objects for the taken ids whose local data loaded. getQuest, removeQuestById
     * and filterTodayQuests search it by plan id, and parseActiveQuestDetails rebuilds it from the
     * server detail list.
     */
    protected ArrayList<Quest> activeQuests;
    /**
     * The part of activeQuests shown for the current book. filterQuestsByCategory rebuilds it,
     * takeQuest appends to it directly and removeQuestById deletes from it.
     */
    protected ArrayList<Quest> todayQuests = new ArrayList<Quest>();
    /**
     * Holds completed quests so getQuest can still return them.
     */
    protected ArrayList<Quest> pendingQuests = new ArrayList<Quest>();

    /**
     * Read from the class file in readResult; getTeacherWechat returns a fixed fallback string
     * while it is empty.
     */
    private String teacherWechat;

    /**
     * Null until readResult starts parsing a file. isFetchFailed reports the null, and
     * getApplyInfos, getOpenClassList and isClassExpired return early on it instead of iterating.
     */
    private List<ApplyInfo> classList = null;

    /**
     * Set from the voice command replies: the id and upload URL for the user's next recording, and
     * the id and time of the message most recently posted by sendTalkMessage.
     */
    private int nextUserVoiceId;
    private String nextVoiceUrl;
    private int lastMsgId;
    private String lastMsgTime;

    /**
     * Group statistics from the last loadTalkData or fetchMembers reply; fetchUserGroupLikeNum
     * refreshes only the two like counts, and increaseLikeCount changes the user's count locally.
     */
    private int userGroupLikeNum;
    private int userGroupReputation;
    private int userTotalGroupLikeNum;
    private int groupEvalStat;

    /**
     * A list used as a flag: setDailyFlag(true) appends 1 and getDailyFlag reads the first
     * element, so it reads 1 after any enable and 0 after a disable.
     */
    private ArrayList<Integer> dailyFlagIds = new ArrayList<Integer>();
    /**
     * Each holds one id after refreshDailyQuestId or updateDailyQuestSlot fills it.
     * markQuestUnlocked can empty currentNonDailyIds, and both getters return 0 when their list is
     * empty.
     */
    private ArrayList<Integer> currentNonDailyIds = new ArrayList<Integer>();
    private ArrayList<Integer> currentStepIds = new ArrayList<Integer>();

    /**
     * Ids of achieved missions, tested by hasAchieved. addSpecialMission and onMissionsLoaded
     * write the whole set to UserPrefs as the game mission list.
     */
    private Set<Integer> unlockedIds = new HashSet<Integer>();

    /**
     * Field initializers have run by here, so the lists exist. unlockedIds is seeded from the
     * saved mission list before loadQuestData reads the resources and the saved taken ids. Because
     * loadQuestData ends with filterQuestsByCategory, todayQuests is filled when construction
     * returns, and completedQuestIds stays empty until onLoginExtras.
     */
    public QuestSyncClient() {
        ArrayList<Integer> missionIds = getDefaultQuestIds();
        unlockedIds.addAll(missionIds);
        setDailyFlag(true);
        loadQuestData();
    }

    /**
     * Appends with no check for a quest that is already there. finishQuestAndClaimReward and
     * getQuest use it so that getQuest can still find a quest after it leaves activeQuests.
     */
    protected void addPendingQuest(Quest quest) {
        pendingQuests.add(quest);
    }

    /**
     * Collects getActiveJson of each active quest whose active period covers today. The period is
     * two yyyyMMdd values joined by "-". Both ends are inclusive and compared as integers, which
     * for eight-digit values of that form follows calendar order.
     */
    public JSONArray getActiveQuestJson() {

        JSONArray activeQuestArray = new JSONArray();
        for (int index = 0; index < activeQuests.size(); ++index) {
            Quest quest = activeQuests.get(index);

            String activePeriod = quest.getActivePeriod();
            JSONObject questJson = quest.getActivityJson();

            boolean isValid = false;
            // A quest with an empty period or no activity JSON is left out without parsing
            // anything.
            if (!TextUtils.isEmpty(activePeriod) && questJson != null) {
                DateFormat dateFormat = new DateFormat();
                CharSequence ts = dateFormat.format("yyyyMMdd", new java.util.Date());
                String currentTime = (String)ts;

                // Parts after the second "-" are ignored and spaces around each part are trimmed.
                // A part that is not exactly eight characters, or an end before its start, leaves
                // the quest out.
                String[] period = activePeriod.split("-");
                if (period.length >= 2) {
                    String dateStart = period[0].trim();
                    String dateEnd = period[1].trim();
                    if (dateStart.length() == 8 && dateEnd.length() == 8
                        && Integer.parseInt(dateEnd) >= Integer.parseInt(dateStart)
                        && Integer.parseInt(currentTime) >= Integer.parseInt(dateStart)
                        && Integer.parseInt(currentTime) <= Integer.parseInt(dateEnd)) {
                        isValid = true;
                    }
                }
            }

            if (isValid) {
                activeQuestArray.put(questJson);
            }
        }

        return activeQuestArray;
    }

    /**
     * Returns the classes whose cardTag equals tag, sorted by firstValidTime from earliest, in a
     * new list. It returns an empty list when no class file has been read.
     */
    public List<ApplyInfo> getApplyInfos(String tag) {
        List<ApplyInfo> applyInfoList = new ArrayList<ApplyInfo>();

        if (isFetchFailed()) {
            return applyInfoList;
        }

        // cardTag.equals is called on each entry, so a null tag argument matches nothing.
        for (ApplyInfo applyInfo : classList) {
            if (applyInfo.cardTag.equals(tag)) {
                applyInfoList.add(applyInfo);
            }
        }

        // sort apply infos by first valid time
        Collections.sort(applyInfoList, new Comparator<ApplyInfo>() {
            @Override
            public int compare(ApplyInfo o1, ApplyInfo o2) {
                return o1.firstValidTime.compareTo(o2.firstValidTime);
            }
        });

        return applyInfoList;
    }

    /**
     * Keeps the classes inside their apply period that the user has neither completed nor taken.
     * Both checks go to the shared instance from SyncManagerHolder, not to this object's lists.
     */
    public List<ApplyInfo> getOpenClassList() {
        List<ApplyInfo> applyInfoList = new ArrayList<ApplyInfo>();

        if (isFetchFailed()) {
            return applyInfoList;
        }

        for (ApplyInfo applyInfo : classList) {
            if (!applyInfo.isInApplyPeriod()
                || SyncManagerHolder.getInstance().hasCompletedQuest(applyInfo.questId)
                || SyncManagerHolder.getInstance().isInActiveList(applyInfo.questId)) {
                continue;
            }
            applyInfoList.add(applyInfo);
        }

        return applyInfoList;
    }

    /**
     * Works on the list it is given, not on classList, and keeps the entries whose isExpired is
     * false in their original order.
     */
    public List<ApplyInfo> getOpenApplyInfos(List<ApplyInfo> applyInfos) {
        List<ApplyInfo> openList = new ArrayList<ApplyInfo>();
        for (ApplyInfo applyInfo : applyInfos) {
            if (!applyInfo.isExpired()) {
                openList.add(applyInfo);
            }
        }
        return openList;
    }

    /**
     * Resets every quest list, reads the definitions, rebuilds the taken list from UserPrefs,
     * loads a Quest for each taken id and filters today's quests. On a JSONException it returns
     * false, with the map and lists holding what was built up to that point.
     */
    protected boolean loadQuestData() {
        /* Read local quest data */
        activeQuests = new ArrayList<Quest>();
        todayQuests = new ArrayList<Quest>();
        questInfoMap = new HashMap<Integer, QuestInfo>();
        questInfoList = new ArrayList<QuestInfo>();
        completedQuestIds = new ArrayList<Integer>();
        abandonedQuestIds = new ArrayList<Integer>();

        String jsonStr = AppUtils.readRawResourceText(R.raw.local_hanzi_quest_list);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            JSONArray questArray = jsonObject.getJSONArray("quest_list");
            // the local quest list (the class quests the add-task dialog orders by) joins the hanzi list
            JSONArray localQuests = new JSONObject(AppUtils.readRawResourceText(R.raw.local_quest_list)).getJSONArray("quest_list");
            // The local_quest_list entries are appended after the hanzi entries, so when both
            // resources define an id, questInfoMap.put keeps the local_quest_list definition.
            for (int index = 0; index < localQuests.length(); ++index) {
                questArray.put(localQuests.get(index));
            }
            for (int index = 0; index < questArray.length(); ++index) {
                JSONObject questJson = questArray.getJSONObject(index);

                int questId = questJson.getInt("quest_id");

                // getInt, getString and getJSONObject throw when a key is missing, so one
                // incomplete entry stops the whole load at that point.
                QuestInfo questInfo = new QuestInfo(questId);
                questInfo.id = questId;
                questInfo.category = questJson.getString("quest_category");
                questInfo.title = questJson.getString("quest_title");
                questInfo.alias = questJson.getString("quest_alias");
                questInfo.introduction = questJson.getString("quest_introduction");
                questInfo.config = questJson.getJSONObject("config");

                questInfoMap.put(questId, questInfo);
            }

            // Must run after the map is filled, because buildActiveQuestInfos looks each saved id
            // up in questInfoMap.
            loadLocalQuests();

            activeQuests.clear();
            // Each taken id gets a Quest loaded at its saved quest day. An id whose loadQuestData
            // fails stays in questInfoList but gets no entry in activeQuests, so filterTodayQuests
            // never shows it.
            for (int index = 0; index < questInfoList.size(); ++index) {
                int questId = questInfoList.get(index).id;
                Quest quest = new Quest(questId);
                int questQuestDay = UserPrefs.getQuestValueQuestDay(questId);
                boolean isValidQuest = quest.loadQuestData(questId, questQuestDay);
                if (isValidQuest) {
                    activeQuests.add(quest);
                }
            }

            // Uses the notebook name saved last, so the today list matches the book that was open
            // before.
            filterQuestsByCategory(UserPrefs.getLastNotebookName());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The saved taken ids become the sorted questInfoList; activeQuests is not touched here.
     */
    protected void loadLocalQuests() {
        // Get local saved quest ids.
        ArrayList<Integer> gameQuestList = UserPrefs.getGameQuestList();

        // Generate quest info list.
        buildActiveQuestInfos(gameQuestList);
    }

    /**
     * Builds a new list from the given ids in three cases. Ids found in questInfoMap use the
     * stored definition. Ids missing from the map are kept only when Quest.isSpecialQuest accepts
     * them, with a QuestInfo holding just an id and a range-based category. Other ids are dropped.
     * A repeated id gives a repeated entry.
     */
    protected void buildActiveQuestInfos(ArrayList<Integer> gameQuestList) {
        questInfoList = new ArrayList<QuestInfo>();
        for (int index = 0; index < gameQuestList.size(); ++index) {
            QuestInfo questInfo = questInfoMap.get(gameQuestList.get(index));
            if (questInfo != null) {
                questInfoList.add(questInfo);
            } else {
                int questId = gameQuestList.get(index);
                if (Quest.isSpecialQuest(questId)) {
                    questInfo = new QuestInfo(questId);
                    // Such an entry has no title or config, so getPreAuthScene returns 0 for it.
                    // Example: a special id 52000 gets the category string of the 50000 to 59999
                    // branch.
                    questInfo.assignIdAndCategory(questId);
                    questInfoList.add(questInfo);
                }
            }
        }

        // Sort quest list.
        Collections.sort(questInfoList);
    }

    /**
     * Sorts the given list in place, saves it as the achieved list and keeps that same list
     * object, so a caller that changes the list afterwards changes completedQuestIds too.
     */
    protected void setCompletedQuestIds(ArrayList<Integer> questIds) {
        // Sort quest list.
        Collections.sort(questIds);

        // Save to user prefs.
        UserPrefs.setAchieveQuestList(questIds);
        completedQuestIds = questIds;
    }

    /**
     * Same steps as setCompletedQuestIds for the abandoned list, which the shown code stores but
     * does not read.
     */
    protected void setAbandonedQuestIds(ArrayList<Integer> questIds) {
        // Sort quest list.
        Collections.sort(questIds);

        // Save to user prefs.
        UserPrefs.setAbandonQuestList(questIds);
        abandonedQuestIds = questIds;
    }

    /**
     * The ids are saved in ascending numeric order, while buildActiveQuestInfos re-sorts the infos
     * by QuestInfo order. activeQuests is not changed here; parseActiveQuestDetails rebuilds it
     * right after.
     */
    protected void setActiveQuestIds(ArrayList<Integer> questIds) {
        // Sort quest list.
        Collections.sort(questIds);

        // Save to user prefs.
        UserPrefs.setGameQuestList(questIds);

        // Generate quest info list.
        buildActiveQuestInfos(questIds);
    }

    /**
     * Reads the saved list afresh rather than questInfoList, adds the id with no duplicate check,
     * and saves and rebuilds. No Quest object is created here; takeQuest builds it after this
     * call.
     */
    protected void addTakenQuestId(Integer questId) {
        // Get previous quest ids.
        ArrayList<Integer> questIds = UserPrefs.getGameQuestList();
        questIds.add(questId);

        // Sort quest list.
        Collections.sort(questIds);

        // Save to user prefs.
        UserPrefs.setGameQuestList(questIds);

        // Generate quest info list.
        buildActiveQuestInfos(questIds);
    }

    /**
     * Removes the first entry with this id from questInfoList, the saved taken list, activeQuests
     * and todayQuests, in that order. completedQuestIds and pendingQuests are left alone, so
     * getQuest can still reach a finished quest through them.
     */
    protected void removeQuestById(int questId) {
        for (int index = 0; index < questInfoList.size(); ++index) {
            if (questInfoList.get(index).id == questId) {
                questInfoList.remove(index);
                break;
            }
        }

        ArrayList<Integer> activeQuestIds = UserPrefs.getGameQuestList();
        for (int index = 0; index < activeQuestIds.size(); ++index) {
            // get returns an Integer and questId is an int, so the Integer is unboxed and the
            // values are compared, not the references.
            if (activeQuestIds.get(index) == questId) {
                activeQuestIds.remove(index);
                break;
            }
        }
        UserPrefs.setGameQuestList(activeQuestIds);

        for (int index = 0; index < activeQuests.size(); ++index) {
            if (activeQuests.get(index).getPlanId() == questId) {
                activeQuests.remove(index);
                break;
            }
        }
        for (int index = 0; index < todayQuests.size(); ++index) {
            if (todayQuests.get(index).getPlanId() == questId) {
                todayQuests.remove(index);
                break;
            }
        }
    }

    /**
     * Binary search needs the ascending order that setCompletedQuestIds keeps. An empty list
     * returns false before the search.
     */
    public boolean hasCompletedQuest(int questId) {
        if (completedQuestIds.size() == 0) {
            return false;
        }
        return Collections.binarySearch(completedQuestIds, questId) >= 0 ? true : false;
    }

    /**
     * Searches with a probe QuestInfo. compareTo reads only id, so the probe needs no other field,
     * and the search relies on questInfoList being sorted by that same comparator.
     */
    public boolean isInActiveList(Integer questId) {
        if (questInfoList.size() == 0) {
            return false;
        }
        return Collections.binarySearch(questInfoList, new QuestInfo(questId)) >= 0 ? true : false;
    }

    /** A quest held in the active, taken-over or completed lists. */
    public boolean hasQuestCache(int questId) {
        // getQuest can rebuild a completed quest from local data and add it to pendingQuests, so
        // this check can add an entry as a side effect.
        return getQuest(questId) != null;
    }

    /**
     * Gives the same answer as isInActiveList for an int id. The probe's id is already set by the
     * constructor.
     */
    public boolean hasQuest(int questId) {
        QuestInfo questInfo = new QuestInfo(questId);
        questInfo.id = questId;
        if (questInfoList.size() == 0) {
            return false;
        }
        return Collections.binarySearch(questInfoList, questInfo) >= 0 ? true : false;
    }

    /**
     * completedQuestIds is sorted here and again inside setCompletedQuestIds, which also saves it.
     * removeQuestById then drops the id from the taken lists. Adding an id that is already present
     * leaves it in the list twice.
     */
    private void addCompletedQuest(int questId) {
        completedQuestIds.add(questId);
        Collections.sort(completedQuestIds);
        setCompletedQuestIds(completedQuestIds);
        removeQuestById(questId);
    }

    private boolean isQuestUnlocked(int questId) {
        // Sub quests unlock once the quests before them are completed.
        switch (questId) {
        // The case labels are the literal values of the chain constants, for example 5020, 5023
        // and 5026 for QUEST_ID_NEW_BEG_DN_MAIN, _SUB_A and _SUB_B. 5026 opens only when 5020 and
        // 5023 are both completed. Ids not listed, including the DAILY_FIFTY sub ids 5004 and
        // 5007, reach default and are open.
        case 5026:
            if (hasCompletedQuest(5020) && hasCompletedQuest(5023)) return true;
            break;
        case 5023:
            if (hasCompletedQuest(5020)) return true;
            break;
        case 5016:
            if (hasCompletedQuest(5010) && hasCompletedQuest(5013)) return true;
            break;
        case 5013:
            if (hasCompletedQuest(5010)) return true;
            break;
        case 6016:
            if (hasCompletedQuest(6010) && hasCompletedQuest(6013)) return true;
            break;
        case 6013:
            if (hasCompletedQuest(6010)) return true;
            break;
        case 6026:
            if (hasCompletedQuest(6020) && hasCompletedQuest(6023)) return true;
            break;
        case 6023:
            if (hasCompletedQuest(6020)) return true;
            break;
        case 5056:
            if (hasCompletedQuest(5050) && hasCompletedQuest(5053)) return true;
            break;
        case 5053:
            if (hasCompletedQuest(5050)) return true;
            break;
        default:
            return true;
        }

        return false;
    }

    /**
     * Adding an id already in the set changes nothing in it, but the whole set is saved again
     * either way. The saved list follows HashSet iteration order, so its order is not fixed.
     */
    protected void addSpecialMission(int missionId) {
        unlockedIds.add(missionId);

        ArrayList<Integer> missionList = new ArrayList<Integer>(unlockedIds);
        UserPrefs.setGameMissionList(missionList);
    }

    /**
     * Replaces the set with the loaded ids rather than merging. An id that was added locally and
     * is missing from the loaded list is no longer achieved after this call.
     */
    @Override
    protected void onMissionsLoaded(ArrayList<Integer> missionIds) {
        UserPrefs.setGameMissionList(missionIds);
        unlockedIds = new HashSet<Integer>();
        unlockedIds.addAll(missionIds);
    }

    /**
     * With SOURCE retention the annotation is dropped at compile time, so nothing can read it at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QuestStateDef {}

    /**
     * One quest definition. id is the only field compareTo reads, which lets a bare QuestInfo(id)
     * serve as the search key in isInActiveList and hasQuest.
     */
    public static class QuestInfo implements Comparable<QuestInfo> {
        public String category;
        public String title;
        public String alias;
        public String introduction;
        public JSONObject config;
        public Integer id;

        public QuestInfo(Integer id) {
            this.id = id;
        }

        // Quests with ids from 40000 sort before the others, larger ids first.
        @Override
        public int compareTo(QuestInfo other) {
            // Example: 5000 keys as 5000, 40003 as -40003 and 41000 as -41000, so the ascending
            // order is 41000, 40003, 5000.
            Integer key = id >= 40000 ? -id : id;
            return key.compareTo(Integer.valueOf(other.id >= 40000 ? -other.id : other.id));
        }

        /**
         * Returns 0 when config is null or empty. It also returns 0 when pre_auth_scene is missing
         * or not an int, because the JSONException is caught.
         */
        public int getPreAuthScene() {
            if (config == null || config.length() == 0) return 0;

            try {
                return config.getInt("pre_auth_scene");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Ids from 40000 to 139999 are split into ten bands of 10000, each with its own category
         * string, and any other id gets the fallback string. filterQuestsByCategory compares
         * categories with equals, so these strings must match the book names it is given.
         */
        public void assignIdAndCategory(int questId) {
            id = questId;

            if (questId >= 40000 && questId < 50000) {
                category = "\u65e5\u8bed\u4e94\u5341\u97f3";
            } else if (questId >= 50000 && questId < 60000) {
                category = "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a";
            } else if (questId >= 60000 && questId < 70000) {
                category = "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b";
            } else if (questId >= 70000 && questId < 80000) {
                category = "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a";
            } else if (questId >= 80000 && questId < 90000) {
                category = "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b";
            } else if (questId >= 90000 && questId < 100000) {
                category = "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47";
            } else if (questId >= 100000 && questId < 110000) {
                category = "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47";
            } else if (questId >= 110000 && questId < 120000) {
                category = "\u9ad8\u8003\u65e5\u8bed\u8bcd\u6c47";
            } else if (questId >= 120000 && questId < 130000) {
                category = "\u5927\u5bb6\u7684\u65e5\u8bed\u7b2c\u4e8c\u72481";
            } else if (questId >= 130000 && questId < 140000) {
                category = "\u5927\u5bb6\u7684\u65e5\u8bed\u7b2c\u4e8c\u72482";
            } else {
                category = "\u672a\u77e5\u6559\u6750";
            }
        }
    }

    /**
     * Returns the step mission id chosen by updateDailyQuestSlot, or 0 before it has run. It can
     * also be 0 when every step and gold mission of the book is achieved.
     */
    public int getCurrentOpenQuestId() {
        if (currentStepIds.size() > 0) {
            return currentStepIds.get(0);
        }
        return 0;
    }

    /**
     * 0 before refreshDailyQuestId runs, after markQuestUnlocked removes the id, or when all nine
     * daily missions are achieved.
     */
    public int getCurrentNonDailyId() {
        if (currentNonDailyIds.size() > 0) {
            return currentNonDailyIds.get(0);
        }
        return 0;
    }

    /**
     * Chooses today's daily mission, unless one was already reached today (isDailyRecorded), in
     * which case the slot keeps its old content. The list order decides which mission comes first.
     * Example: with 2001 and 2002 achieved but 2003 not, the slot gets 2003, and
     * SIGN_TYPE_OPEN_GATE comes fourth.
     */
    public void refreshDailyQuestId() {
        if (isDailyRecorded()) {
            return;
        }

        int[] achieveIds = new int[] {
            SIGN_TYPE_CLEAR_GATE,
            SIGN_TYPE_LEARN_DONE,
            SIGN_TYPE_THREE_STAR,
            SIGN_TYPE_OPEN_GATE,
            SIGN_TYPE_EXPLORE,
            SIGN_TYPE_COLLECT,
            SIGN_TYPE_REVIEW_WRONG,
            SIGN_TYPE_MANUAL_REVIEW,
            SIGN_TYPE_WORDBOOK_REVIEW
        };

        // Stays 0 when every id in the list is achieved, and 0 is then put in the slot.
        int dailyFlagId = 0;
        for (int index = 0; index < achieveIds.length; ++index) {
            if (!hasAchieved(achieveIds[index])) {
                dailyFlagId = achieveIds[index];
                break;
            }
        }

        currentNonDailyIds.clear();
        currentNonDailyIds.add(dailyFlagId);
    }

    /**
     * Puts the first step or gold mission of this book that is not achieved into the slot, or 0
     * when all are. Example for the DAILY_FIFTY book: with 20 and 21 achieved the slot gets 22,
     * and with 20 to 24 and 500 achieved it gets 501.
     */
    public void updateDailyQuestSlot(String bookName) {
        int[] stepIds = getStepIdsForBook(bookName);

        int activeQuestId = 0;
        for (int index = 0; index < stepIds.length; ++index) {
            if (!hasAchieved(stepIds[index])) {
                activeQuestId = stepIds[index];
                break;
            }
        }

        currentStepIds.clear();
        currentStepIds.add(activeQuestId);
    }

    /**
     * A switch on a String throws NullPointerException for a null bookName. The N-level book names
     * share the default branch with unknown names, so they get no step ids.
     */
    public int[] getStepIdsForBook(String bookName) {
        int[] stepIds = new int[] {};

        switch (bookName) {
        case "\u65e5\u8bed\u4e94\u5341\u97f3":
            stepIds = new int[] { DAILY_FIFTY_STEP_1, DAILY_FIFTY_STEP_2, DAILY_FIFTY_STEP_3, DAILY_FIFTY_STEP_4, DAILY_FIFTY_STEP_5 };
            break;
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
            stepIds = new int[] { NEW_STD_BEG_UP_STEP_1, NEW_STD_BEG_UP_STEP_2, NEW_STD_BEG_UP_STEP_3, NEW_STD_BEG_UP_STEP_4, NEW_STD_BEG_UP_STEP_5 };
            break;
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
            stepIds = new int[] { NEW_STD_BEG_DN_STEP_1, NEW_STD_BEG_DN_STEP_2, NEW_STD_BEG_DN_STEP_3, NEW_STD_BEG_DN_STEP_4, NEW_STD_BEG_DN_STEP_5 };
            break;
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
            stepIds = new int[] { NEW_STD_INT_UP_STEP_1, NEW_STD_INT_UP_STEP_2, NEW_STD_INT_UP_STEP_3, NEW_STD_INT_UP_STEP_4, NEW_STD_INT_UP_STEP_5 };
            break;
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
            stepIds = new int[] { NEW_STD_INT_DN_STEP_1, NEW_STD_INT_DN_STEP_2, NEW_STD_INT_DN_STEP_3, NEW_STD_INT_DN_STEP_4, NEW_STD_INT_DN_STEP_5 };
            break;
        case "\u5927\u5bb6\u65e5\u672c\u8bed1":
            stepIds = new int[] { DAJIA_JP1_STEP_1, DAJIA_JP1_STEP_2, DAJIA_JP1_STEP_3, DAJIA_JP1_STEP_4, DAJIA_JP1_STEP_5 };
            break;
        case "\u5927\u5bb6\u65e5\u672c\u8bed2":
            stepIds = new int[] { DAJIA_JP2_STEP_1, DAJIA_JP2_STEP_2, DAJIA_JP2_STEP_3, DAJIA_JP2_STEP_4, DAJIA_JP2_STEP_5 };
            break;
        case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
            stepIds = new int[] { NEW_EDIT_1_STEP_1, NEW_EDIT_1_STEP_2, NEW_EDIT_1_STEP_3, NEW_EDIT_1_STEP_4, NEW_EDIT_1_STEP_5 };
            break;
        case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
            stepIds = new int[] { NEW_EDIT_2_STEP_1, NEW_EDIT_2_STEP_2, NEW_EDIT_2_STEP_3, NEW_EDIT_2_STEP_4, NEW_EDIT_2_STEP_5 };
            break;
        case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
            stepIds = new int[] { NEW_EDIT_3_STEP_1, NEW_EDIT_3_STEP_2, NEW_EDIT_3_STEP_3, NEW_EDIT_3_STEP_4, NEW_EDIT_3_STEP_5 };
            break;
        case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
            stepIds = new int[] { NEW_EDIT_4_STEP_1, NEW_EDIT_4_STEP_2, NEW_EDIT_4_STEP_3, NEW_EDIT_4_STEP_4, NEW_EDIT_4_STEP_5 };
            break;
        case "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
        case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
        case "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
        case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
        case "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
        case "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
        case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
        case "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
        default:
            break;
        }

        // The two gold mission ids go after the steps. A known book therefore yields seven ids,
        // for example 20, 21, 22, 23, 24, 500, 501; an unknown book yields only 500, 501.
        int[] extraIds = new int[] { RICH_GOLD_3000_MISSION, RICH_GOLD_10000_MISSION };

        int[] allIds = new int[stepIds.length + 2];
        System.arraycopy(stepIds, 0, allIds, 0, stepIds.length);
        System.arraycopy(extraIds, 0, allIds, stepIds.length, 2);

        return allIds;
    }

    /**
     * Does nothing when the mission is already achieved. Otherwise it records and saves the id,
     * then acts by kind. Kind 2 clears the daily slot and stamps today, so refreshDailyQuestId
     * skips until tomorrow. Kind 3 moves the step slot to bookName's next unachieved id. Kind 1 is
     * only recorded.
     */
    public void markQuestUnlocked(int questId, String bookName) {
        if (hasAchieved(questId)) {
            return;
        }

        addSpecialMission(questId);

        int questKind = getQuestKind(questId);
        if (questKind == 2) {
            // The cast makes remove(Object) run, removing by value; with a bare int, List.remove
            // would treat the id as an index.
            currentNonDailyIds.remove((Integer) questId);
            saveTodayDate();
        } else if (questKind == 3) {
            updateDailyQuestSlot(bookName);
        }
    }

    /**
     * Reads only the local set, which holds both the ids saved locally and the ids from the last
     * onMissionsLoaded.
     */
    public boolean hasAchieved(int questId) {
        return unlockedIds.contains(questId);
    }

    /**
     * Returns 5 for every id, the size of each book's step group in getStepIdsForBook.
     */
    public int getRewardStepCount(int questId) {
        return 5;
    }

    /**
     * Example: 1 gives kind 1, 22 and 500 give kind 3, and 2003 gives kind 2. Negative ids also
     * give kind 1.
     */
    public int getQuestKind(int questId) {
        if (questId < 20) {
            return 1;
        } else if (questId >= 20 && questId < 2000) {
            return 3;
        } else if (questId >= 2000) {
            return 2;
        } else {
            return 0;
        }
    }

    public Map<Integer, QuestInfo> getQuestsByBook(String category) {
        // A TreeMap, so iterating the result gives the quests in ascending id order, which
        // getSelectableQuestList relies on for its order.
        Map<Integer, QuestInfo> questIntegerMap = new TreeMap<Integer, QuestInfo>();

        // Scans every definition, taken or not, and keeps those whose category equals the given
        // name.
        for (QuestInfo info : questInfoMap.values()) {
            if (info == null) {
                continue;
            }

            if (info.category.equals(category)) {
                questIntegerMap.put(info.id, info);
            }
        }

        return questIntegerMap;
    }

    /**
     * Offers the definitions of the open notebook's book (by file base name) that can be taken
     * now. A definition is left out if completed, still locked by its chain, already taken, or
     * QUEST_ID_DAILY_FIFTY_MAIN; QUEST_ID_DAILY_FIFTY_SPECIAL goes first. Example: with 5010
     * completed and 5013 not taken, 5013 is offered and 5016 is not.
     */
    public List<QuestInfo> getSelectableQuestList() {
        Map<Integer, QuestInfo> bookQuestMap = getQuestsByBook(app.data.FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()));

        // Removes the ids of today's quests that are still in the taken list from the candidate
        // map.
        for (Quest activeQuest : todayQuests) {
            if (isInActiveList(activeQuest.getPlanId())) {
                bookQuestMap.remove(activeQuest.getPlanId());
            }
        }

        List<QuestInfo> questInfoList = new ArrayList<QuestInfo>();
        for (QuestInfo info : bookQuestMap.values()) {
            if (hasCompletedQuest(info.id)) {
                continue;
            }

            if (!isQuestUnlocked(info.id)) {
                continue;
            }

            if (hasQuest(info.id)) {
                continue;
            }

            // QUEST_ID_DAILY_FIFTY_MAIN is never offered here, even when it is neither taken nor
            // completed.
            if (info.id == QUEST_ID_DAILY_FIFTY_MAIN) {
                continue;
            }

            if (info.id == QUEST_ID_DAILY_FIFTY_SPECIAL) {
                questInfoList.add(0, info);
            } else {
                questInfoList.add(info);
            }
        }

        return questInfoList;
    }

    /**
     * Returns the active quests with plan id 40000 or more, in activeQuests order, in a new list.
     */
    public List<Quest> getAdvancedQuests() {
        List<Quest> advancedQuests = new ArrayList<Quest>();

        if (activeQuests.size() == 0) {
            return advancedQuests;
        }
        for (Quest active : activeQuests) {
            if (active.getPlanId() >= 40000) {
                advancedQuests.add(active);
            }
        }

        return advancedQuests;
    }

    /**
     * Rebuilds todayQuests for one book. The taken quests of that category are kept in
     * questInfoList order and passed on. An empty category falls back to the same string as the
     * 40000 to 49999 band in assignIdAndCategory. When no taken quest matches, todayQuests stays
     * empty.
     */
    public void filterQuestsByCategory(String category) {
        todayQuests.clear();

        if (TextUtils.isEmpty(category)) {
            category = "\u65e5\u8bed\u4e94\u5341\u97f3";
        }

        ArrayList<QuestInfo> bookQuestInfoList = new ArrayList<QuestInfo>();
        for (int i = 0; i < questInfoList.size(); ++i) {
            QuestInfo info = questInfoList.get(i);
            if (info == null) {
                continue;
            }
            if (info.category.equals(category)) {
                bookQuestInfoList.add(info);
            }
        }

        if (bookQuestInfoList.size() > 0) {
            filterTodayQuests(bookQuestInfoList);
        }
    }

    /**
     * Pairs each given info with the active Quest of the same id. The switch then decides whether
     * that Quest is shown. The result follows the order of the given infos, not of activeQuests,
     * and an info without a loaded Quest adds nothing.
     */
    protected void filterTodayQuests(List<QuestInfo> questInfoList) {
        todayQuests.clear();
        for (int i = 0; i < questInfoList.size(); ++i) {
            for (int j = 0; j < activeQuests.size(); ++j) {
                QuestInfo qi = questInfoList.get(i);
                Quest quest = activeQuests.get(j);
                // qi.id is an Integer and getPlanId is compared as a value, so the Integer is
                // unboxed.
                if (qi.id != quest.getPlanId()) {
                    continue;
                }

                switch (questInfoList.get(i).id) {
                // The main quests, the DAILY_FIFTY subs and the single book quests are shown
                // whenever taken and loaded.
                case QUEST_ID_DAILY_FIFTY_MAIN:
                case QUEST_ID_DAILY_FIFTY_SUB_A:
                case QUEST_ID_DAILY_FIFTY_SUB_B:
                case QUEST_ID_NEW_BEG_UP_MAIN:
                case QUEST_ID_NEW_BEG_UP_EXTRA:
                case QUEST_ID_NEW_BEG_DN_MAIN:
                case QUEST_ID_NEW_BEG_DN_EXTRA:
                case QUEST_ID_NEW_INT_UP_MAIN:
                case QUEST_ID_DAJIA1_MAIN:
                case QUEST_ID_DAJIA2_MAIN:
                case QUEST_ID_BOOK_5210:
                case QUEST_ID_BOOK_5220:
                case QUEST_ID_BOOK_5230:
                case QUEST_ID_BOOK_5240:
                case QUEST_ID_BOOK_5250:
                case QUEST_ID_BOOK_5260:
                case QUEST_ID_BOOK_5270:
                case QUEST_ID_BOOK_5290:
                case QUEST_ID_BOOK_5310:
                case QUEST_ID_BOOK_5320:
                case QUEST_ID_BOOK_5330:
                case QUEST_ID_BOOK_5340:
                case QUEST_ID_BOOK_5350:
                case QUEST_ID_BOOK_5360:
                case QUEST_ID_BOOK_5370:
                case QUEST_ID_BOOK_5380:
                case QUEST_ID_BOOK_5390:
                case QUEST_ID_BOOK_5400:
                case QUEST_ID_BOOK_5410:
                case QUEST_ID_BOOK_5420:
                case QUEST_ID_BOOK_5430:
                case QUEST_ID_BOOK_5440:
                case QUEST_ID_BOOK_5450:
                case QUEST_ID_BOOK_5460:
                    todayQuests.add(quest);
                    break;
                // A chain member is shown only while no earlier member of its chain is in the
                // taken list. Example: with 5010 and 5013 taken only 5010 shows; once 5010 is
                // completed and removed, 5013 shows on the next filter.
                case QUEST_ID_NEW_BEG_UP_SUB_A:
                    if (!hasQuest(QUEST_ID_NEW_BEG_UP_MAIN)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_NEW_BEG_UP_SUB_B:
                    if (!hasQuest(QUEST_ID_NEW_BEG_UP_MAIN) && !hasQuest(QUEST_ID_NEW_BEG_UP_SUB_A)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_NEW_BEG_DN_SUB_A:
                    if (!hasQuest(QUEST_ID_NEW_BEG_DN_MAIN)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_NEW_BEG_DN_SUB_B:
                    if (!hasQuest(QUEST_ID_NEW_BEG_DN_MAIN) && !hasQuest(QUEST_ID_NEW_BEG_DN_SUB_A)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_DAJIA1_SUB_A:
                    if (!hasQuest(QUEST_ID_DAJIA1_MAIN)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_DAJIA1_SUB_B:
                    if (!hasQuest(QUEST_ID_DAJIA1_MAIN) && !hasQuest(QUEST_ID_DAJIA1_SUB_A)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_NEW_BEG_UP_EXTRA_A:
                    if (!hasQuest(QUEST_ID_NEW_BEG_UP_EXTRA)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_NEW_BEG_UP_EXTRA_B:
                    if (!hasQuest(QUEST_ID_NEW_BEG_UP_EXTRA) && !hasQuest(QUEST_ID_NEW_BEG_UP_EXTRA_A)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_NEW_BEG_DN_EXTRA_A:
                    if (!hasQuest(QUEST_ID_NEW_BEG_DN_EXTRA)) {
                        todayQuests.add(quest);
                    }
                    break;
                case QUEST_ID_NEW_BEG_DN_EXTRA_B:
                    if (!hasQuest(QUEST_ID_NEW_BEG_DN_EXTRA) && !hasQuest(QUEST_ID_NEW_BEG_DN_EXTRA_A)) {
                        todayQuests.add(quest);
                    }
                    break;
                default:
                    // Any other id shows only when Quest.isSpecialQuest accepts it.
                    if (Quest.isSpecialQuest(qi.id)) {
                        todayQuests.add(quest);
                    }
                    break;
                }
            }
        }
    }

    /**
     * True when the date saved by saveTodayDate equals today in the same yyyy-MM-dd form.
     * getDailyBranchMission must return a non-null string, since length is called on it.
     */
    public boolean isDailyRecorded() {
        DateFormat format = new DateFormat();
        CharSequence ts = format.format("yyyy-MM-dd", new java.util.Date());
        String todayStr = (String) ts;
        String lastTimeRecorded = UserPrefs.getDailyBranchMission();

        return lastTimeRecorded.length() > 0 && lastTimeRecorded.equals(todayStr);
    }

    /**
     * Enabling twice appends two 1s; getDailyFlag reads only the first, so the answer is the same.
     */
    public void setDailyFlag(boolean enable) {
        if (enable) {
            dailyFlagIds.add(1);
        } else {
            dailyFlagIds.clear();
        }
    }

    public int getDailyFlag() {
        if (dailyFlagIds.size() > 0) {
            return dailyFlagIds.get(0);
        }
        return 0;
    }

    public void saveTodayDate() {
        // Writes the same yyyy-MM-dd form that isDailyRecorded compares against.
        UserPrefs.setDailyBranchMission((String) DateFormat.format("yyyy-MM-dd", new java.util.Date()));
    }

    public ArrayList<QuestInfo> getActiveQuestInfos() {
        // Returns the internal list, not a copy. A caller that reorders it breaks the binary
        // searches in isInActiveList and hasQuest.
        return questInfoList;
    }

    /**
     * Returns the saved mission list, which the constructor uses to seed unlockedIds.
     */
    public ArrayList<Integer> getDefaultQuestIds() {
        return UserPrefs.getGameMissionList();
    }

    public ArrayList<Quest> getTodayQuests() {
        if (todayQuests == null) {
            todayQuests = new ArrayList<Quest>();
        }
        return todayQuests;
    }

    /**
     * The number of definitions in questInfoMap, or 0 before the map exists.
     */
    public int getQuestInfoCount() {
        Map<Integer, QuestInfo> infoMap = questInfoMap;
        if (infoMap != null) {
            return infoMap.size();
        }
        return 0;
    }

    public boolean isFetchFailed() {
        return classList == null;
    }

    /**
     * An empty name is unlocked. Each listed book needs the quests in its case completed, and any
     * unlisted name is unlocked. Example: the book string shared with the 40000 band needs 40003,
     * 5004 and 5007 completed, but not 5000. The NEW_INT_UP book string needs 5030 and 5230.
     */
    public boolean isBookUnlocked(String bookName) {
        if (TextUtils.isEmpty(bookName)) {
            return true;
        }

        switch (bookName) {
        case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
            return hasCompletedQuest(QUEST_ID_BOOK_5330);
        case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
            return hasCompletedQuest(QUEST_ID_BOOK_5340);
        case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
            return hasCompletedQuest(QUEST_ID_BOOK_5350);
        case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
            return hasCompletedQuest(QUEST_ID_BOOK_5360);
        case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            return hasCompletedQuest(QUEST_ID_BOOK_5290);
        case "\u5927\u5730\u65e5\u8bed\u4e2d\u7ea71":
            return hasCompletedQuest(QUEST_ID_BOOK_5430);
        case "\u5927\u5730\u65e5\u8bed\u4e2d\u7ea72":
            return hasCompletedQuest(QUEST_ID_BOOK_5440);
        case "\u5927\u5730\u65e5\u8bed\u521d\u7ea71":
            return hasCompletedQuest(QUEST_ID_BOOK_5410);
        case "\u5927\u5730\u65e5\u8bed\u521d\u7ea72":
            return hasCompletedQuest(QUEST_ID_BOOK_5420);
        case "\u65e5\u8bed\u4e94\u5341\u97f3":
            return hasCompletedQuest(QUEST_ID_DAILY_FIFTY_SPECIAL)
                && hasCompletedQuest(QUEST_ID_DAILY_FIFTY_SUB_A)
                && hasCompletedQuest(QUEST_ID_DAILY_FIFTY_SUB_B);
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
            return hasCompletedQuest(QUEST_ID_NEW_INT_UP_MAIN)
                && hasCompletedQuest(QUEST_ID_BOOK_5230);
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
            return hasCompletedQuest(QUEST_ID_BOOK_5240);
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
            return hasCompletedQuest(QUEST_ID_NEW_BEG_UP_MAIN)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_UP_SUB_A)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_UP_SUB_B)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_UP_EXTRA)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_UP_EXTRA_A)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_UP_EXTRA_B)
                && hasCompletedQuest(QUEST_ID_BOOK_5210);
        case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
            return hasCompletedQuest(QUEST_ID_NEW_BEG_DN_MAIN)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_DN_SUB_A)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_DN_SUB_B)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_DN_EXTRA)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_DN_EXTRA_A)
                && hasCompletedQuest(QUEST_ID_NEW_BEG_DN_EXTRA_B)
                && hasCompletedQuest(QUEST_ID_BOOK_5220);
        case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            return hasCompletedQuest(QUEST_ID_BOOK_5320);
        case "\u7efc\u5408\u65e5\u8bed1":
            return hasCompletedQuest(QUEST_ID_BOOK_5370);
        case "\u7efc\u5408\u65e5\u8bed2":
            return hasCompletedQuest(QUEST_ID_BOOK_5380);
        case "\u7efc\u5408\u65e5\u8bed3":
            return hasCompletedQuest(QUEST_ID_BOOK_5390);
        case "\u7efc\u5408\u65e5\u8bed4":
            return hasCompletedQuest(QUEST_ID_BOOK_5400);
        case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            return hasCompletedQuest(QUEST_ID_BOOK_5310);
        case "\u5927\u5bb6\u65e5\u672c\u8bed1":
            return hasCompletedQuest(QUEST_ID_DAJIA1_MAIN)
                && hasCompletedQuest(QUEST_ID_DAJIA1_SUB_A)
                && hasCompletedQuest(QUEST_ID_DAJIA1_SUB_B)
                && hasCompletedQuest(QUEST_ID_BOOK_5250);
        case "\u5927\u5bb6\u65e5\u672c\u8bed2":
            return hasCompletedQuest(QUEST_ID_DAJIA2_MAIN)
                && hasCompletedQuest(QUEST_ID_BOOK_5260);
        case "\u9ad8\u8003\u65e5\u8bed\u8bcd\u6c47":
            return hasCompletedQuest(QUEST_ID_BOOK_5270);
        case "\u5927\u5bb6\u7684\u65e5\u8bed\u7b2c\u4e8c\u72481":
            return hasCompletedQuest(QUEST_ID_BOOK_5450);
        case "\u5927\u5bb6\u7684\u65e5\u8bed\u7b2c\u4e8c\u72482":
            return hasCompletedQuest(QUEST_ID_BOOK_5460);
        default:
            return true;
        }
    }

    public String getTeacherWechat() {
        // The fallback is a fixed string, returned while no class file has set a non-empty value.
        return TextUtils.isEmpty(teacherWechat) ? "example_teacher" : teacherWechat;
    }

    /**
     * presetClassInfo is a file path whose text is JSON. An empty path returns with classList
     * unchanged, so isFetchFailed can stay true. classList is set to an empty list before parsing,
     * so after any non-empty path, even one that fails, isFetchFailed is false.
     */
    public void readResult(String presetClassInfo) {
        if (TextUtils.isEmpty(presetClassInfo)) {
            return;
        }

        String jsonStr = AppUtils.readFileText(presetClassInfo);
        try {
            classList = new ArrayList<ApplyInfo>();
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The minimum version defaults to the app's own version code, so a file without
            // least_version_code passes. Example: a least_version_code of 120 with an app version
            // of 118 returns here, leaving classList empty.
            if (jsonObject.optInt("least_version_code", UserPrefs.getVersionCode()) > UserPrefs.getVersionCode()) {
                return;
            }

            // The pushBaseUrl prefix from the superclass is joined to the file's base_url. Every
            // ApplyInfo.parse call receives this combined base.
            String baseUrl = pushBaseUrl + jsonObject.getString("base_url");
            teacherWechat = jsonObject.optString("teacher_wechat");

            JSONArray classArray = jsonObject.optJSONArray("class_list");
            for (int index = 0; index < classArray.length(); ++index) {
                // Entries that parse rejects with null are skipped.
                ApplyInfo info = ApplyInfo.parse(baseUrl, classArray.optJSONObject(index));
                if (info != null) {
                    classList.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A file whose JSON does not parse is deleted. classList keeps the entries added
            // before the failure, so a partial list is possible.
            AppUtils.deleteFileIfExists(new File(presetClassInfo));
        }
    }

    public QuestInfo getQuestInfoById(Integer questId) {
        // Looks in the definitions, so it finds quests whether or not they are taken.
        return questInfoMap.get(questId);
    }

    /**
     * A linear scan using Integer.equals, so it does not depend on the list order. It returns null
     * when the quest is not taken.
     */
    public QuestInfo findActiveQuestInfo(Integer questId) {
        ArrayList<QuestInfo> infoList = questInfoList;
        if (infoList != null && !infoList.isEmpty()) {
            for (QuestInfo info : questInfoList) {
                if (info != null && info.id.equals(questId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Looks in activeQuests, then pendingQuests, then the completed ids, in that order. A
     * completed quest is rebuilt at day 0, marked finished and added to pendingQuests, so a second
     * call finds it there without rebuilding. It returns null when the id is in none of them or
     * the rebuild fails to load.
     */
    public Quest getQuest(int questId) {
        for (Quest quest : activeQuests) {
            if (quest != null && quest.getPlanId() == questId) {
                return quest;
            }
        }
        for (Quest quest : pendingQuests) {
            if (quest != null && quest.getPlanId() == questId) {
                return quest;
            }
        }
        // A completed quest is rebuilt from local data on demand.
        for (Integer completedId : completedQuestIds) {
            if (completedId.intValue() == questId) {
                Quest quest = new Quest(questId);
                if (quest.loadQuestData(questId, 0)) {
                    quest.markFinished();
                    addPendingQuest(quest);
                    return quest;
                }
            }
        }
        return null;
    }

    /**
     * Handles the current quest reply in a fixed order. The active quest details go first, which
     * also refilters todayQuests. Then the achieved and abandoned id lists are each deduplicated
     * through a HashSet and saved sorted. A missing list key throws JSONException to the caller.
     * Example: achieved [5010, 5010, 5004] is stored as [5004, 5010].
     */
    @Override
    protected void onLoginExtras(JSONObject object) throws JSONException {
        parseActiveQuestDetails(object);

        // Parse the user achieved quest id list.
        JSONArray userAchieveQuestJson = object.getJSONArray("user_achieve_quest_id_list");
        ArrayList<Integer> userAchieveQuestList = new ArrayList<Integer>();
        if (userAchieveQuestJson.length() > 0) {
            Set<Integer> questIdSet = new HashSet<Integer>();
            for (int index = 0; index < userAchieveQuestJson.length(); ++index) {
                questIdSet.add(userAchieveQuestJson.getInt(index));
            }
            userAchieveQuestList.addAll(questIdSet);
        }
        setCompletedQuestIds(userAchieveQuestList);

        // Parse the user abandoned quest id list.
        JSONArray userAbandonQuestJson = object.getJSONArray("user_abandon_quest_id_list");
        ArrayList<Integer> userAbandonQuestList = new ArrayList<Integer>();
        if (userAbandonQuestJson.length() > 0) {
            Set<Integer> questIdSet = new HashSet<Integer>();
            for (int index = 0; index < userAbandonQuestJson.length(); ++index) {
                questIdSet.add(userAbandonQuestJson.getInt(index));
            }
            userAbandonQuestList.addAll(questIdSet);
        }
        setAbandonedQuestIds(userAbandonQuestList);
    }

    /**
     * Saves the deduplicated taken ids, then rebuilds activeQuests from the detail entries. Each
     * detail gets its server progress and version code.
     */
    protected void parseActiveQuestDetails(JSONObject object) throws JSONException {
        JSONArray questDetailJson = object.getJSONArray("user_active_quest_detail_list");
        ArrayList<Integer> activeQuestIds = new ArrayList<Integer>();
        if (questDetailJson.length() > 0) {
            Set<Integer> questIdSet = new HashSet<Integer>();
            for (int index = 0; index < questDetailJson.length(); ++index) {
                questIdSet.add(questDetailJson.getJSONObject(index).getInt("quest_id"));
            }
            activeQuestIds.addAll(questIdSet);
        }
        setActiveQuestIds(activeQuestIds);

        activeQuests.clear();
        if (questDetailJson.length() > 0) {
            for (int index = 0; index < questDetailJson.length(); ++index) {
                JSONObject detailJson = questDetailJson.getJSONObject(index);
                int questId = detailJson.getInt("quest_id");
                // Only ids present in questInfoList after setActiveQuestIds get a Quest, that is
                // ids defined in questInfoMap or accepted by Quest.isSpecialQuest.
                for (int infoIndex = 0; infoIndex < questInfoList.size(); ++infoIndex) {
                    if (questId != questInfoList.get(infoIndex).id) {
                        continue;
                    }

                    // The five progress fields are required, and a missing one fails the whole
                    // parse. quest_version_code is optional and reads as 0 when absent.
                    int questDaySteps = detailJson.getInt("quest_day_steps");
                    int questGainPoint = detailJson.getInt("quest_gain_point");
                    int intQuestOpenTime = detailJson.getInt("int_quest_open_time");
                    int intQuestDeadlineTime = detailJson.getInt("int_quest_deadline_time");
                    int intQuestStartTime = detailJson.getInt("int_quest_start_time");
                    int questVersionCode = detailJson.optInt("quest_version_code");

                    Quest quest = new Quest(questId);
                    // For special quests the class info is stored before loadQuestData, and only
                    // when parseClassInfo accepts it.
                    if (Quest.isSpecialQuest(questId)) {
                        String classInfo = detailJson.optString("class_info");
                        if (quest.parseClassInfo(classInfo)) {
                            UserPrefs.setClassInfo(questId, classInfo);
                        }
                    }

                    // The server progress is applied only after the local data loads; otherwise
                    // the detail is skipped.
                    if (quest.loadQuestData(questId, questDaySteps)) {
                        quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                        quest.setVersionCode(questVersionCode);
                        activeQuests.add(quest);
                    }
                    break;
                }
            }
        }

        // Refilters because activeQuests was just replaced.
        filterQuestsByCategory(UserPrefs.getLastNotebookName());
    }

    /**
     * Sends get_current_quest_list and hands a successful reply to onLoginExtras, which replaces
     * the taken, completed and abandoned lists.
     */
    public boolean fetchCurrentQuests(List<Quest> quests) {
        // When a login is needed and the offline login fails, the method returns false without
        // sending anything. The other command methods open with the same check.
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_current_quest_list");

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            // A reply whose stat is not succ becomes a SyncException with the reply's msg and its
            // code parsed as an int. The catch below passes it to handleSyncError and returns
            // false. A JSON parse failure instead records error 33 in ErrorState. Most methods
            // below share this path.
            if (resultJson.getString("stat").equals("succ")) {
                onLoginExtras(resultJson);
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Fetches the class info and one preset step. Each part is applied to the given quest and
     * saved to UserPrefs only when the quest's parser accepts it. The step is stored under the
     * quest's current day.
     */
    public boolean readClassInfoAndStep(int presetClassId, int presetClassStep, Quest quest) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "read_class_info_and_step");
            postData.put("preset_class_id", String.format("%d", presetClassId));
            postData.put("preset_class_step", String.format("%d", presetClassStep));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                String classInfo = resultJson.getString("class_info");
                String presetClassStepDetail = resultJson.getString("preset_class_step_detail");
                if (quest.parseClassInfo(classInfo)) {
                    UserPrefs.setClassInfo(quest.getPlanId(), classInfo);
                }

                // The step detail is read with getString, so a JSON null arrives as the text
                // "null", which is skipped here.
                if (!presetClassStepDetail.equals("null")) {
                    if (quest.parsePresetClassStep(quest.getCurrentDay(), presetClassStepDetail)) {
                        UserPrefs.setPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest.getPresetClassVersion(), presetClassStepDetail);
                    }
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Like readClassInfoAndStep without the class info. The step detail is parsed into the quest
     * and saved under its current day.
     */
    public boolean readPresetClassStep(int presetClassId, int presetClassStep, Quest quest) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "read_preset_class_step");
            postData.put("preset_class_id", String.format("%d", presetClassId));
            postData.put("preset_class_step", String.format("%d", presetClassStep));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                String presetClassStepDetail = resultJson.getString("preset_class_step_detail");
                if (!presetClassStepDetail.equals("null") && quest.parsePresetClassStep(quest.getCurrentDay(), presetClassStepDetail)) {
                    UserPrefs.setPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest.getPresetClassVersion(), presetClassStepDetail);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Saves the raw step detail under the requested presetClassStep rather than the quest's
     * current day. Nothing is parsed into the quest here.
     */
    public boolean reloadQuest(int presetClassId, int presetClassStep, Quest quest, int questDay) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "read_preset_class_step");
            postData.put("preset_class_id", String.format("%d", presetClassId));
            postData.put("preset_class_step", String.format("%d", presetClassStep));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                String presetClassStepDetail = resultJson.getString("preset_class_step_detail");
                if (!presetClassStepDetail.equals("null")) {
                    UserPrefs.setPresetClassStep(quest.getPlanId(), presetClassStep, quest.getPresetClassVersion(), presetClassStepDetail);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * isSaleOpen[0] is written only on success, so the caller's value stays as it was on a false
     * return.
     */
    public boolean refreshPackages(int goodId, boolean[] isSaleOpen) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "is_class_sale_open");
            postData.put("good_id", String.format("%d", goodId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                isSaleOpen[0] = resultJson.getBoolean("is_sale_open");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * wechatName is sent as class_key. isClassFull[0] is written only on success.
     */
    public boolean checkClassSeat(int goodId, String wechatName, boolean[] isClassFull) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "should_user_purchase_class");
            postData.put("good_id", String.format("%d", goodId));
            postData.put("class_key", wechatName);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                isClassFull[0] = resultJson.getBoolean("is_class_full");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Fills classOptions with the class options whose stat is open, and goodInfo with the good's
     * price and name. goodInfo also gets the user's class key and open time when the reply has
     * user_class_info. Both containers are cleared on success.
     */
    public boolean loadClassList(int goodId, ArrayList<ClassGoodItem> classOptions, Map<String, String> goodInfo) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_class_good_info");
            postData.put("good_id", String.format("%d", goodId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                String goodPrice = resultJson.getString("good_price");
                // Spaces and hyphens are removed from the name, for example "A-B C" becomes "ABC".
                String goodName = resultJson.getString("good_name").replace(" ", "").replace("-", "");

                classOptions.clear();
                JSONObject classInfoJson = resultJson.getJSONObject("class_info");
                Iterator<String> keyItr = classInfoJson.keys();
                while (keyItr.hasNext()) {
                    JSONObject optionJson = classInfoJson.getJSONObject(keyItr.next());
                    String key = optionJson.getString("key");
                    String subName = optionJson.getString("sub_name");
                    String price = optionJson.getString("price");
                    int num = optionJson.getInt("num");
                    int limit = optionJson.getInt("limit");
                    String stat = optionJson.getString("stat");
                    String openTime = optionJson.getString("open_time");
                    if (stat.equals("open")) {
                        classOptions.add(new ClassGoodItem(key, subName, price, num, limit, stat, openTime));
                    }
                }

                goodInfo.clear();
                goodInfo.put("good_price", goodPrice);
                goodInfo.put("good_name", goodName);
                if (resultJson.has("user_class_info")) {
                    JSONObject userClassJson = resultJson.getJSONObject("user_class_info");
                    String classKey = userClassJson.getString("class_key");
                    String userClassOpenTime = userClassJson.getString("user_class_open_time");
                    goodInfo.put("class_key", classKey);
                    goodInfo.put("user_class_open_time", userClassOpenTime);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends the scene info text only when the reply has a non-null scene_info. A success can
     * therefore leave sceneInfos unchanged.
     */
    public boolean getSceneInfo(String sceneKey, int questId, List<String> sceneInfos) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_scene_info");
            postData.put("scene_key", sceneKey);
            postData.put("quest_id", String.valueOf(questId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("scene_info") && !resultJson.isNull("scene_info")) {
                    String sceneInfoOri = resultJson.getString("scene_info");
                    sceneInfos.add(sceneInfoOri);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Sends isPresale as the text true or false. The scene info in the reply is handled as in
     * getSceneInfo.
     */
    public boolean reportScenePurchase(String sceneKey, int questId, int goodId, boolean isPresale, List<String> sceneInfos) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "report_scene_purchase");

            postData.put("scene_key", sceneKey);
            postData.put("quest_id", String.valueOf(questId));
            postData.put("good_id", String.valueOf(goodId));
            postData.put("is_presale", String.format("%s", isPresale ? "true" : "false"));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("scene_info") && !resultJson.isNull("scene_info")) {
                    String sceneInfoOri = resultJson.getString("scene_info");
                    sceneInfos.add(sceneInfoOri);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Both user texts are sent base64 encoded. The reply's apply_result is appended to
     * applyResults.
     */
    public boolean userApplyClass(String batchNickname, String leaderApplyInfo, List<String> applyResults) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "user_apply_class");
            postData.put("leader_apply_info", Downloader.encodeBase64(leaderApplyInfo));
            postData.put("batch_nickname", Downloader.encodeBase64(batchNickname));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                applyResults.add(resultJson.getString("apply_result"));
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Updates only the user's like count and total like count; reputation and eval stat are left
     * as they were.
     */
    public boolean fetchUserGroupLikeNum(String groupTag) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_user_group_like_num");
            postData.put("group_tag", groupTag);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                userGroupLikeNum = resultJson.getInt("user_group_like_num");
                userTotalGroupLikeNum = resultJson.getInt("user_total_group_like_num");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * userNames is cleared on success and refilled with one user_name per like detail entry, in
     * reply order.
     */
    public boolean loadLikeNames(ArrayList<String> userNames) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_user_like_detail");

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                JSONArray likeDetailJson = resultJson.getJSONArray("user_like_detail");
                userNames.clear();
                if (likeDetailJson.length() > 0) {
                    for (int i = 0; i < likeDetailJson.length(); ++i) {
                        userNames.add(likeDetailJson.getJSONObject(i).getString("user_name"));
                    }
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Uses the v2 command, whose entries carry msg_like, and builds RankedItem with the like
     * count. msgDetails is cleared on success.
     */
    public boolean loadEvalItems(String groupTag, ArrayList<RankedItem> msgDetails) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_group_eval_msgs_v2");
            postData.put("group_tag", groupTag);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                JSONArray evalMsgsJson = resultJson.getJSONArray("eval_msgs");
                msgDetails.clear();
                if (evalMsgsJson.length() > 0) {
                    for (int i = 0; i < evalMsgsJson.length(); ++i) {
                        JSONObject rankedJson = evalMsgsJson.getJSONObject(i);

                        int msgId = rankedJson.getInt("msg_id");
                        int userId = rankedJson.getInt("user_id");
                        int userGender = rankedJson.getInt("user_gender");
                        int userVoiceId = rankedJson.getInt("user_voice_id");
                        String userName = rankedJson.getString("user_name");
                        String msgTime = rankedJson.getString("msg_time");
                        int voiceLength = rankedJson.getInt("voice_length");
                        int msgLike = rankedJson.getInt("msg_like");

                        msgDetails.add(new RankedItem(userName, userGender, msgId, userId, userVoiceId, msgTime, voiceLength, msgLike));
                    }
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Refreshes the next voice id and URL and the group statistics fields, replaces msgDetails
     * with the group's messages, and sets asrInfo.
     */
    public boolean loadTalkData(String groupTag, int dataGroupId, ArrayList<RankedItem> msgDetails, AtomicReference<StringTriple> asrInfo) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_group_msgs");
            postData.put("group_tag", groupTag);
            postData.put("data_group_id", String.valueOf(dataGroupId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                nextUserVoiceId = resultJson.getInt("next_user_voice_id");
                nextVoiceUrl = resultJson.getString("next_user_voice_url");
                userGroupLikeNum = resultJson.getInt("user_group_like_num");
                userTotalGroupLikeNum = resultJson.getInt("user_total_group_like_num");
                userGroupReputation = resultJson.getInt("user_group_reputation");
                groupEvalStat = resultJson.getInt("group_eval_stat");

                JSONArray userRankedJson = resultJson.getJSONArray("msgs");
                msgDetails.clear();
                if (userRankedJson.length() > 0) {
                    for (int i = 0; i < userRankedJson.length(); ++i) {
                        JSONObject rankedJson = userRankedJson.getJSONObject(i);

                        int msgId = rankedJson.getInt("msg_id");
                        int userId = rankedJson.getInt("user_id");
                        int userGender = rankedJson.getInt("user_gender");
                        int userVoiceId = rankedJson.getInt("user_voice_id");
                        String userName = rankedJson.getString("user_name");
                        String msgTime = rankedJson.getString("msg_time");
                        int voiceLength = rankedJson.getInt("voice_length");

                        msgDetails.add(new RankedItem(userName, userGender, msgId, userId, userVoiceId, msgTime, voiceLength));
                    }
                }

                // optString yields an empty string for a missing key, so the triple holds non-null
                // strings, and asrInfo is set on every success.
                StringTriple triple = new StringTriple();
                triple.label = resultJson.optString("asr_tag");
                triple.value = resultJson.optString("asr_text");
                triple.extra = resultJson.optString("asr_level");
                asrInfo.set(triple);
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Lists the group's messages from teachers. Each message row is followed by one row per
     * teacher evaluation with eval_stat 1, so a teacher's rows sit right after the message they
     * belong to.
     */
    public boolean fetchTeacherGroupMsgs(String groupTag, ArrayList<RankedItem> msgDetails) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_group_msgs_from_teacher");
            postData.put("group_tag", groupTag);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                JSONArray msgsJson = resultJson.getJSONArray("msgs");
                msgDetails.clear();
                if (msgsJson.length() > 0) {
                    for (int i = 0; i < msgsJson.length(); ++i) {
                        JSONObject rankedJson = msgsJson.getJSONObject(i);

                        int msgId = rankedJson.getInt("msg_id");
                        int userId = rankedJson.getInt("user_id");
                        int userGender = rankedJson.getInt("user_gender");
                        int userVoiceId = rankedJson.getInt("user_voice_id");
                        String userName = rankedJson.getString("user_name");
                        String msgTime = rankedJson.getString("msg_time");
                        int voiceLength = rankedJson.getInt("voice_length");

                        msgDetails.add(new RankedItem(userName, userGender, msgId, userId, userVoiceId, msgTime, voiceLength));

                        // Teacher evaluations of this message, keyed by teacher.
                        String msgMisc = rankedJson.getString("msg_misc");
                        // msg_misc must hold JSON object text; anything else throws and ends the
                        // call through the JSON error path.
                        JSONObject miscJson = new JSONObject(msgMisc);
                        Iterator<String> keyItr = miscJson.keys();
                        while (keyItr.hasNext()) {
                            String teacherKey = keyItr.next();
                            JSONObject evalJson = miscJson.getJSONObject(teacherKey);
                            int evalStat = evalJson.getInt("eval_stat");
                            if (evalStat == 1) {
                                int teacherId = AppUtils.parseUserId(teacherKey);
                                String teacherName = AppUtils.getUserNameById(teacherId);
                                int teacherGender = AppUtils.getUserGenderById(teacherId);
                                String evalPath = evalJson.getString("eval_path");
                                int evalVoiceLength = evalJson.getInt("voice_length");
                                // Teacher rows carry msg id 0, voice id 0 and an empty time, plus
                                // the evaluation's path, voice length and stat.
                                msgDetails.add(new RankedItem(teacherName, teacherGender, 0, teacherId, 0, "", evalVoiceLength, evalPath, evalStat));
                            }
                        }
                    }
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Lists the user's own messages that teachers evaluated. Name and gender come from the account
     * rather than the reply. records receives a QuestRecord for each message found in the raw room
     * resource and is appended to, not cleared.
     */
    public boolean loadTeacherReviews(ArrayList<RankedItem> msgDetails, ArrayList<QuestRecord> records) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_my_group_teacher_eval_msgs");

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                JSONArray msgsJson = resultJson.getJSONArray("msgs");
                msgDetails.clear();
                if (msgsJson.length() > 0) {
                    for (int i = 0; i < msgsJson.length(); ++i) {
                        JSONObject rankedJson = msgsJson.getJSONObject(i);

                        int msgId = rankedJson.getInt("msg_id");
                        int userId = rankedJson.getInt("user_id");
                        int userGender = getUserGender();
                        int userVoiceId = rankedJson.getInt("user_voice_id");
                        String userName = getUserName();
                        String msgTime = rankedJson.getString("msg_time");
                        int voiceLength = rankedJson.getInt("voice_length");

                        // findVoiceTalkRoom reads and parses the raw resource once per message.
                        QuestRecord record = findVoiceTalkRoom(rankedJson.getString("group_tag"), msgId);
                        if (record != null) {
                            records.add(record);
                        }

                        msgDetails.add(new RankedItem(userName, userGender, msgId, userId, userVoiceId, msgTime, voiceLength));

                        // Teacher evaluations of this message, keyed by teacher.
                        String msgMisc = rankedJson.getString("msg_misc");
                        // An empty msg_misc is skipped here, so such a message has no teacher
                        // rows.
                        if (!TextUtils.isEmpty(msgMisc)) {
                            JSONObject miscJson = new JSONObject(msgMisc);
                            Iterator<String> keyItr = miscJson.keys();
                            while (keyItr.hasNext()) {
                                String teacherKey = keyItr.next();
                                JSONObject evalJson = miscJson.getJSONObject(teacherKey);
                                int evalStat = evalJson.getInt("eval_stat");
                                if (evalStat == 1) {
                                    int teacherId = AppUtils.parseUserId(teacherKey);
                                    String teacherName = AppUtils.getUserNameById(teacherId);
                                    int teacherGender = AppUtils.getUserGenderById(teacherId);
                                    String evalPath = evalJson.getString("eval_path");
                                    int evalVoiceLength = evalJson.getInt("voice_length");
                                    // Unlike fetchTeacherGroupMsgs, teacher rows here carry the
                                    // parent message's id.
                                    msgDetails.add(new RankedItem(teacherName, teacherGender, msgId, teacherId, 0, "", evalVoiceLength, evalPath, evalStat));
                                }
                            }
                        }
                    }
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Posts a recorded voice to a group with its ASR version and score. The reply sets the next
     * voice id and URL and the id and time of the posted message.
     */
    public boolean sendTalkMessage(int userVoiceId, int voiceLength, String groupTag, int dataGroupId, String asrVersion, float correctRatio) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "post_group_voice");
            postData.put("group_tag", groupTag);
            postData.put("user_voice_id", String.format("%d", userVoiceId));
            postData.put("voice_length", String.format("%d", voiceLength));

            postData.put("data_group_id", String.valueOf(dataGroupId));
            postData.put("asr_local_version", asrVersion);
            postData.put("asr_rating", String.valueOf(correctRatio));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                nextUserVoiceId = resultJson.getInt("next_user_voice_id");
                nextVoiceUrl = resultJson.getString("next_user_voice_url");
                lastMsgId = resultJson.getInt("msg_id");
                lastMsgTime = resultJson.getString("msg_time");

                // A like count below zero is raised to zero after a post.
                clampLikeNum();
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Refreshes only the next voice id and upload URL.
     */
    public boolean refreshCurrentVoiceUrl() {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "fresh_current_voice_url");

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                nextUserVoiceId = resultJson.getInt("next_user_voice_id");
                nextVoiceUrl = resultJson.getString("next_user_voice_url");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void increaseLikeCount() {
        // Changes only the local count; nothing is sent to the server.
        userGroupLikeNum += 1;
    }

    public void clampLikeNum() {
        // Example: -3 becomes 0, while 5 stays 5.
        userGroupLikeNum = userGroupLikeNum < 0 ? 0 : userGroupLikeNum;
    }

    public boolean isLikeNumNegative() {
        return userGroupLikeNum < 0;
    }

    /**
     * eventStat reads 0 when the reply has no live_event_stat. The whole reply object is handed
     * back through resultJsonRef.
     */
    public boolean queryRoomInfo(int eventId, String updateTimeStr, AtomicReference<Integer> eventStat, AtomicReference<JSONObject> resultJsonRef) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_live_event_info");
            postData.put("live_event_id", String.valueOf(eventId));
            postData.put("live_event_update_time", updateTimeStr);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                eventStat.set(resultJson.optInt("live_event_stat"));
                resultJsonRef.set(resultJson);
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Talks to the given serverUrl through RetryTalkToServer rather than the sync server. playType
     * push asks for a play URL; any other value asks for a signature and adds the user id.
     */
    public boolean requestSync(String serverUrl, String roomId, String playType, String key, Map<String, String> result) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            if ("push".equals(playType)) {
                postData.put("cmd", "get_live_play_url");
            } else {
                postData.put("cmd", "getsig");
                postData.put("userid", String.valueOf(SyncManagerHolder.getInstance().getUserId()));
            }
            postData.put("roomid", roomId);
            postData.put("key", key);

            String responseStr = RetryTalkToServer(postData, serverUrl);
            JSONObject resultJson = new JSONObject(responseStr);

            // This server marks success with an absent or zero errorCode instead of stat. The data
            // object is stored as text under the key result.
            if (resultJson.optInt("errorCode", 0) == 0) {
                (result == null ? new HashMap<String, String>() : result).put("result", resultJson.getJSONObject("data").toString());
            } else {
                // An error becomes a SyncException from errorInfo and the numeric errorCode, which
                // then takes the shared failure path.
                String errorMsg = resultJson.optString("errorInfo");
                int errorCode = resultJson.getInt("errorCode");
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The message is sent base64 encoded. A successful reply changes no local state.
     */
    public boolean requestAction(String groupTag, String message) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "send_live_room_group_message");
            postData.put("group_tag", groupTag);
            postData.put("message", Downloader.encodeBase64(message));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {

            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * A true return means the exchange worked, and sendMsgOk[0] tells whether the deadline moved.
     * The quest's progress is updated only when cmd_result is succ.
     */
    public boolean postponeQuestDeadline(Quest quest, int nextDeadlineTime, int costPoint, boolean[] sendMsgOk) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "postpone_quest_deadline");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("day", String.format("%d", nextDeadlineTime));
            postData.put("cost_point", String.format("%d", costPoint));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                String cmdResult = resultJson.getString("cmd_result");
                if (cmdResult.equals("succ")) {
                    sendMsgOk[0] = true;

                    int questDaySteps = resultJson.getInt("quest_day_steps");
                    int questGainPoint = resultJson.getInt("quest_gain_point");
                    int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                    int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                    int intQuestStartTime = resultJson.getInt("int_quest_start_time");
                    quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                } else {
                    sendMsgOk[0] = false;
                }

                // The user's point and cost are read on both outcomes, so a refused postponement
                // still refreshes them.
                currentPoint = resultJson.getInt("user_point");
                this.costPoint = resultJson.getInt("cost_point");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Takes a quest and builds its Quest from the reply. On success it appends the Quest to both
     * activeQuests and todayQuests, without the category check filterTodayQuests applies.
     */
    public boolean takeQuest(int questId) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            int questVersionCode = Quest.getVersionCode(questId);

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "take_quest_v2");
            postData.put("quest_id", String.format("%d", questId));
            postData.put("quest_version_code", String.format("%d", questVersionCode));

            // Goes through sendQuestRequest, so ids up to 3000 never reach the network.
            String responseStr = sendQuestRequest(questId, postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                // Save the id to local.
                addTakenQuestId(questId);

                // The id is already saved as taken at this point, so a JSONException from here on
                // returns false while the id stays in the taken list.
                int questDaySteps = resultJson.getInt("quest_day_steps");
                int questGainPoint = resultJson.getInt("quest_gain_point");
                int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                int intQuestStartTime = resultJson.getInt("int_quest_start_time");
                int questVersionCodeNow = resultJson.optInt("quest_version_code");

                // Parse class info.
                Quest quest = new Quest(questId);
                if (resultJson.has("class_info") && !resultJson.isNull("class_info")) {
                    String classInfo = resultJson.optString("class_info");
                    if (quest.parseClassInfo(classInfo)) {
                        UserPrefs.setClassInfo(questId, classInfo);
                    }
                }

                // Get the quest's daily step content.
                if (resultJson.has("preset_class_step_detail")) {
                    String presetClassStepDetail = resultJson.getString("preset_class_step_detail");
                    if (!presetClassStepDetail.equals("null")) {
                        // The step is parsed at the current day of a Quest that has not yet loaded
                        // its data or progress.
                        if (quest.parsePresetClassStep(quest.getCurrentDay(), presetClassStepDetail)) {
                            UserPrefs.setPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest.getPresetClassVersion(), presetClassStepDetail);
                        }
                    }
                }

                // The Quest is added only when its local data loads; the daily content is loaded
                // before it is added.
                if (quest.loadQuestData(questId, questDaySteps)) {
                    quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                    quest.setVersionCode(questVersionCodeNow);

                    // Get everyday's content.
                    quest.loadDailyContent();

                    activeQuests.add(quest);
                    todayQuests.add(quest);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void giveUpLocalQuest(int questId) {
        // Only records a time value for the id in UserPrefs; no quest list changes.
        UserPrefs.recordGameElementValueTime(questId);
    }

    /**
     * Success changes no local list. The server's abandoned list arrives through
     * onLoginExtras.
     */
    public boolean giveUpQuest(int questId) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "give_up_quest");
            postData.put("quest_id", String.format("%d", questId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {

            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Quests with ids up to 3000 are answered by the local quest server.
    public String sendQuestRequest(int questId, Map<String, String> postData) throws SyncManager.SyncException {
        // Every QUEST_ID_ constant in this class is above 3000, so those quests take the
        // RetryTalkToSyncServer branch. This method does not check the login; its callers do
        // before calling it.
        if (questId <= 3000) {
            return LocalQuestServer.getInstance().handleRequest(postData);
        }
        return RetryTalkToSyncServer(postData);
    }

    /**
     * Reports an achieved quest. The reply's reward and current point go into pendingPoint and
     * currentPoint, a non-zero reward good is passed to serve, and a non-zero special mission id
     * is recorded.
     */
    public boolean achieveQuest(int questId) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "achieve_quest");
            postData.put("quest_id", String.format("%d", questId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                int userPoint = resultJson.getInt("current_point");
                int rewardPoint = resultJson.getInt("reward_point");
                int rewardGoodId = resultJson.getInt("reward_good_id");
                int specialMissionId = resultJson.getInt("special_mission_id");

                pendingPoint = rewardPoint;
                currentPoint = userPoint;

                if (rewardGoodId != 0) {
                    serve(rewardGoodId);
                }
                if (specialMissionId != 0) {
                    addSpecialMission(specialMissionId);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The reply is parsed as XML into a map instead of JSON, so only SyncException is caught.
     * increase_point from that map is written to increasePoint[0].
     */
    public boolean loadQueryData(int missionId, int[] increasePoint) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "mission_reward");
            postData.put("mission_id", String.format("%d", missionId));

            String responseStr = RetryTalkToSyncServer(postData);
            HashMap<String, String> result = new HashMap<String, String>();
            parseXmlResponse(responseStr, result);
            increasePoint[0] = Integer.parseInt(result.get("increase_point"));
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        }

        return true;
    }

    public Boolean requestPayOrder(Map<String, String> signInfo, int goodType, StringBuilder response) {
        if (isNeedsLogin() && !loginOffline()) {
            return Boolean.FALSE;
        }

        // goodType 0 is sent as gold, 4 as good, and any other value as other.
        String goodTypeName = goodType != 0 ? (goodType != 4 ? "other" : "good") : "gold";
        try {
            // The sign map is sent as base64 JSON text.
            String signInfoStr = new JSONObject(signInfo).toString();

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "good_sign");
            postData.put("good_sign_info", Downloader.encodeBase64(signInfoStr));
            postData.put("good_type", goodTypeName);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            (response == null || response.length() > 0 ? new StringBuilder() : response)
                .append(resultJson.optString("response"));
            // Any reply that parses as JSON returns TRUE; no stat field is read.
            return Boolean.TRUE;
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
        }

        return Boolean.FALSE;
    }

    /**
     * Reports today's part of the quest with its local day and applies the returned progress. An
     * optional push_data object is appended to pushData.
     */
    public boolean finishTodayQuest(Quest quest, List<JSONObject> pushData) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "finish_today_quest");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("local_quest_day", String.format("%d", quest.getCurrentDay()));

            String responseStr = sendQuestRequest(quest.getPlanId(), postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int questDaySteps = resultJson.getInt("quest_day_steps");
                int questGainPoint = resultJson.getInt("quest_gain_point");
                int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                int intQuestStartTime = resultJson.getInt("int_quest_start_time");

                JSONObject pushObject = resultJson.optJSONObject("push_data");
                if (pushObject != null) {
                    pushData.add(pushObject);
                }

                quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Same as finishTodayQuest with the all_finish command. The reward point and user point from
     * the reply are also stored.
     */
    public boolean finishAllTodayQuest(Quest quest, List<JSONObject> pushData) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "all_finish_today_quest");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("local_quest_day", String.format("%d", quest.getCurrentDay()));

            String responseStr = sendQuestRequest(quest.getPlanId(), postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int questDaySteps = resultJson.getInt("quest_day_steps");
                int questGainPoint = resultJson.getInt("quest_gain_point");
                int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                int intQuestStartTime = resultJson.getInt("int_quest_start_time");

                JSONObject pushObject = resultJson.optJSONObject("push_data");
                if (pushObject != null) {
                    pushData.add(pushObject);
                }

                quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);

                int rewardPoint = resultJson.getInt("reward_point");
                int userPoint = resultJson.getInt("user_point");

                pendingPoint = rewardPoint;
                currentPoint = userPoint;
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * moveOk[0] tells whether the move happened, while a true return only means the exchange
     * worked. On a move, progress is updated and today's progress reset. The points are read on
     * both outcomes.
     */
    public boolean moveQuestToNextDay(Quest quest, int costPoint, boolean[] moveOk) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "move_to_next_day_quest");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("cost_point", String.format("%d", costPoint));

            String responseStr = sendQuestRequest(quest.getPlanId(), postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                String moveResult = resultJson.getString("move_result");
                if (moveResult.equals("succ")) {
                    moveOk[0] = true;

                    int questDaySteps = resultJson.getInt("quest_day_steps");
                    int questGainPoint = resultJson.getInt("quest_gain_point");
                    int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                    int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                    int intQuestStartTime = resultJson.getInt("int_quest_start_time");
                    quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                    quest.resetTodayProgress();
                } else {
                    moveOk[0] = false;
                }

                currentPoint = resultJson.getInt("user_point");
                this.costPoint = resultJson.getInt("cost_point");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Always sent to the sync server, with the free good id for the quest's chain; for example
     * 5013 sends good id 69. Unlike the paid move, today's progress is not reset and the points
     * are not read.
     */
    public boolean moveQuestToNextDayFree(Quest quest, boolean[] moveOk) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "move_to_next_day_quest_free");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("good_id", String.format("%d", getFreeGoodIdForQuest(quest.getPlanId())));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                String moveResult = resultJson.getString("move_result");
                if (moveResult.equals("succ")) {
                    moveOk[0] = true;

                    int questDaySteps = resultJson.getInt("quest_day_steps");
                    int questGainPoint = resultJson.getInt("quest_gain_point");
                    int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                    int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                    int intQuestStartTime = resultJson.getInt("int_quest_start_time");
                    quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                } else {
                    moveOk[0] = false;
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * reviveOk[0] tells whether the quest was revived. On a revive, progress is updated and
     * today's progress reset. The points are read on both outcomes.
     */
    public boolean reviveQuest(Quest quest, Integer revivePrice, boolean[] reviveOk) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "revive_quest");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("revive_price", String.format("%d", revivePrice));

            String responseStr = sendQuestRequest(quest.getPlanId(), postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                String reviveResult = resultJson.getString("revive_result");
                if (reviveResult.equals("succ")) {
                    reviveOk[0] = true;

                    int questDaySteps = resultJson.getInt("quest_day_steps");
                    int questGainPoint = resultJson.getInt("quest_gain_point");
                    int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                    int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                    int intQuestStartTime = resultJson.getInt("int_quest_start_time");
                    quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                    quest.resetTodayProgress();
                } else {
                    reviveOk[0] = false;
                }

                currentPoint = resultJson.getInt("user_point");
                costPoint = resultJson.getInt("cost_point");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Always sent to the sync server. The returned progress is applied before loadDailyContent
     * runs, so the content is loaded for the reset day.
     */
    public boolean resetQuest(Quest quest) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "reset_quest");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int questDaySteps = resultJson.getInt("quest_day_steps");
                int questGainPoint = resultJson.getInt("quest_gain_point");
                int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                int intQuestStartTime = resultJson.getInt("int_quest_start_time");
                quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                quest.loadDailyContent();
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * rewardPointMission needs at least two slots: [0] gets the reward point and [1] the special
     * mission id, which is 0 when none. Ids up to 3000 are answered locally.
     */
    public boolean finishQuestAndClaimReward(Quest quest, int rewardPointMission[], List<JSONObject> pushData) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            int questVersionCode = Quest.getVersionCode(quest.getPlanId());

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "finish_quest_and_get_reward_v3");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("quest_version_code", String.format("%d", questVersionCode));

            String responseStr = sendQuestRequest(quest.getPlanId(), postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int rewardPoint = resultJson.getInt("reward_point");
                int userPoint = resultJson.getInt("user_point");
                int specialMissionId = resultJson.getInt("special_mission_id");

                JSONObject pushObject = resultJson.optJSONObject("push_data");
                if (pushObject != null) {
                    pushData.add(pushObject);
                }

                // The quest is added to pendingQuests before addCompletedQuest, because
                // addCompletedQuest calls removeQuestById, which drops it from activeQuests and
                // todayQuests. After that, getQuest can only reach this object through
                // pendingQuests.
                addPendingQuest(quest);
                addCompletedQuest(quest.getPlanId());

                pendingPoint = rewardPoint;
                currentPoint = userPoint;

                rewardPointMission[0] = rewardPoint;
                rewardPointMission[1] = specialMissionId;

                if (specialMissionId != 0) {
                    addSpecialMission(specialMissionId);
                }

                // Refilters after the quest left the taken list. The next taken member of its
                // chain can then show; for example, completing 5010 lets a taken 5013 appear.
                filterQuestsByCategory(UserPrefs.getLastNotebookName());
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Claims one step's reward. The quest's gain point comes from the reply, and the reward and
     * user point are stored.
     */
    public boolean gainQuestStepReward(Quest quest, int stepIdx, String gainType) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "gain_quest_step_reward_v2");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("step_idx", String.format("%d", stepIdx));
            postData.put("gain_type", gainType);

            String responseStr = sendQuestRequest(quest.getPlanId(), postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                quest.setGainPoint(resultJson.getInt("quest_gain_point"));
                int rewardPoint = resultJson.getInt("reward_point");
                int userPoint = resultJson.getInt("user_point");
                pendingPoint = rewardPoint;
                currentPoint = userPoint;
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends one graded question page answer, base64 encoded, with the quest, step and day.
     * auth_key is sent only for exam pages with a key, and quiz_data only when non-empty.
     */
    public boolean submitAnswers(Quest quest, int stepIdx, int questionPageId, String userAnswer, int gradePoint,
                                      String pageType, String authKey, String quizData, List<String> answerStats,
                                      AtomicReference<JSONObject> quizIdList) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "quest_set_auto_grade_question_page_answer");
            postData.put("question_page_id", String.format("%d", questionPageId));
            postData.put("user_answer", Downloader.encodeBase64(userAnswer));
            postData.put("user_answer_grade_point", String.format("%d", gradePoint));
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("step_idx", String.format("%d", stepIdx));
            postData.put("user_quest_day", String.format("%d", quest.getCurrentDay()));
            postData.put("question_page_type", pageType);
            if ("exam".equals(pageType) && authKey != null) {
                postData.put("auth_key", authKey);
            }
            if (!TextUtils.isEmpty(quizData)) {
                postData.put("quiz_data", Downloader.encodeBase64(quizData));
            }

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                // Only a positive grade point makes the reward fields required. With gradePoint 0
                // they are not read and the points stay as they were.
                if (gradePoint > 0) {
                    quest.setGainPoint(resultJson.getInt("quest_gain_point"));
                    int rewardPoint = resultJson.getInt("reward_point");
                    int userPoint = resultJson.getInt("user_point");
                    pendingPoint = rewardPoint;
                    currentPoint = userPoint;
                }
                if (resultJson.has("user_answer_stat")) {
                    answerStats.add(resultJson.getString("user_answer_stat"));
                }
                if (quizIdList != null && resultJson.has("quiz_id_list")) {
                    // optJSONObject yields null when quiz_id_list is not an object, and that null
                    // is what gets set.
                    quizIdList.set(resultJson.optJSONObject("quiz_id_list"));
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Moves the quest to the version code Quest.getVersionCode now reports. The quest's current
     * day is sent as the old step. The reply's progress and version code are applied.
     */
    public boolean upgradeQuestVersion(Quest quest, int newStep) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            int questVersionCode = Quest.getVersionCode(quest.getPlanId());
            int questStep = quest.getCurrentDay();

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "upgrade_quest_version");
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("old_step", String.format("%d", questStep));
            postData.put("new_step", String.format("%d", newStep));
            postData.put("new_quest_version_code", String.format("%d", questVersionCode));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int questDaySteps = resultJson.getInt("quest_day_steps");
                int questGainPoint = resultJson.getInt("quest_gain_point");
                int intQuestOpenTime = resultJson.getInt("int_quest_open_time");
                int intQuestDeadlineTime = resultJson.getInt("int_quest_deadline_time");
                int intQuestStartTime = resultJson.getInt("int_quest_start_time");
                int questVersionCodeNow = resultJson.optInt("quest_version_code");

                quest.updateProgress(questDaySteps, questGainPoint, intQuestDeadlineTime, intQuestOpenTime, intQuestStartTime);
                quest.setVersionCode(questVersionCodeNow);
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends rewardType as given and stores the returned reward and user point.
     */
    public boolean loadNamedData(String rewardType) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "request_reward_advance");
            postData.put("reward_type", rewardType);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int rewardPoint = resultJson.getInt("reward_point");
                int userPoint = resultJson.getInt("user_point");
                pendingPoint = rewardPoint;
                currentPoint = userPoint;
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean claimSmallCardReadingReward(int cardKind, int[] rewardPoints) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        // cardKind 12 is sent as voice_download and any other value as common. card_id is always
        // sent as 0.
        String cardType = cardKind != 12 ? "common" : "voice_download";
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "small_card_message_reading_reward");
            postData.put("card_id", String.format("%d", 0));
            postData.put("card_type", cardType);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int rewardPoint = resultJson.getInt("reward_point");
                int userPoint = resultJson.getInt("user_point");
                rewardPoints[0] = rewardPoint;
                pendingPoint = rewardPoint;
                currentPoint = userPoint;
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * rewardPoints is cleared and gets the single reward point from the reply.
     */
    public boolean fetchEvaluations(int bookId, int level, String gainType, ArrayList<Integer> rewardPoints) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "match_group_like_gain_point");
            postData.put("book_id", String.format("%d", bookId));
            postData.put("level", String.format("%d", level));
            postData.put("gain_type", gainType);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                int rewardPoint = resultJson.getInt("reward_point");
                int userPoint = resultJson.getInt("user_point");
                rewardPoints.clear();
                rewardPoints.add(rewardPoint);
                pendingPoint = rewardPoint;
                currentPoint = userPoint;
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * costOk[0] tells whether the cost was taken. The points are updated only when it was, unlike
     * postponeQuestDeadline, which reads them on both outcomes.
     */
    public boolean directCostPoint(int cost, boolean[] costOk) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "direct_cost_point");
            postData.put("cost_point", String.format("%d", cost));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.getString("cmd_result").equals("succ")) {
                    costOk[0] = true;
                    currentPoint = resultJson.getInt("user_point");
                    costPoint = resultJson.getInt("cost_point");
                } else {
                    costOk[0] = false;
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Copies qr_code_url, quest_key and detail into result when the reply has them. Keys already
     * in result are kept unless the reply replaces them.
     */
    public boolean doQuestKey(String questKey, Map<String, String> result) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "do_quest_key");
            postData.put("quest_key", questKey);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("qr_code_url")) {
                    result.put("qr_code_url", resultJson.getString("qr_code_url"));
                }
                if (resultJson.has("quest_key")) {
                    result.put("quest_key", resultJson.getString("quest_key"));
                }
                if (resultJson.has("detail")) {
                    result.put("detail", resultJson.getString("detail"));
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends a fixed problem_key with the cloud name. This method makes no login check before
     * sending.
     */
    public boolean repairFromPath(String cloudName) {
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "fix_sync_problem");
            postData.put("problem_key", "nbk_sync_404_fix");
            postData.put("cloud_name", cloudName);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);
            if (resultJson.getString("stat").equals("succ")) {

            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Both values come from the last sendTalkMessage reply.
     */
    public String getLastMsgTime() {
        return lastMsgTime;
    }

    public int getLastMsgId() {
        return lastMsgId;
    }

    /**
     * Updated by loadTalkData, sendTalkMessage, refreshCurrentVoiceUrl and fetchMembers.
     */
    public int nextVoiceId() {
        return nextUserVoiceId;
    }

    public String getVoiceUploadUrl() {
        return nextVoiceUrl;
    }

    /**
     * Searches the raw quest resource day by day for a voice_talk_room step whose talk_group_tag
     * equals castGroupTag. It returns null when there is none. The break ends only the scan of the
     * current day's steps; the outer loop goes on, so a match on a later day replaces the record.
     */
    public static QuestRecord findVoiceTalkRoom(String castGroupTag, int msgId) throws JSONException {
        String jsonStr = AppUtils.readRawResourceText(R.raw.v1_fifty_pronunciation_quest);
        JSONObject v1FiftyQuest = new JSONObject(jsonStr);
        JSONArray dailyList = v1FiftyQuest.getJSONArray("daily_list");
        QuestRecord record = null;
        for (int index = 0; index < dailyList.length(); ++index) {
            JSONObject daily  = dailyList.getJSONObject(index);
            JSONArray groupList = daily.getJSONArray("step_list");
            int dayCount = daily.getInt("day_cnt");
            for (int listIndex = 0; listIndex < groupList.length(); ++listIndex) {
                JSONObject group = groupList.getJSONObject(listIndex);
                String mainType = group.getString("main_type");
                if (mainType.equals("voice_talk_room")) {
                    JSONObject config = group.getJSONObject("config");
                    JSONObject content = config.getJSONObject("talk_room");
                    String rootVoiceUrl = config.getString("voice_url");
                    // Concatenating with "" yields a String, so msgGroupTag is never null here.
                    String msgGroupTag = "" + content.getString("talk_group_tag");
                    if (msgGroupTag != null && msgGroupTag.equals(castGroupTag)) {
                        String roomImageUrl = content.getString("image_url");
                        String roomTitle = content.getString("title");
                        record = new QuestRecord(roomImageUrl, roomTitle, msgId, castGroupTag, rootVoiceUrl, dayCount);
                        break;
                    }
                }
            }
        }
        return record;
    }

    /**
     * Maps a quest id to the good id sent by moveQuestToNextDayFree: the named chains by case,
     * special quests by 10000-wide band, and everything else 0. In the 110000 band, 110001 gets
     * 226 and the rest 227. A special id outside every band falls out of the switch and gets 0.
     */
    public int getFreeGoodIdForQuest(int questId) {
        switch (questId) {
            case QUEST_ID_DAILY_FIFTY_MAIN:
            case QUEST_ID_DAILY_FIFTY_SUB_A:
            case QUEST_ID_DAILY_FIFTY_SUB_B:
                return 9;
            case QUEST_ID_NEW_BEG_UP_MAIN:
            case QUEST_ID_NEW_BEG_UP_SUB_A:
            case QUEST_ID_NEW_BEG_UP_SUB_B:
            case QUEST_ID_NEW_BEG_UP_EXTRA:
            case QUEST_ID_NEW_BEG_UP_EXTRA_A:
            case QUEST_ID_NEW_BEG_UP_EXTRA_B:
                return 69;
            case QUEST_ID_NEW_BEG_DN_MAIN:
            case QUEST_ID_NEW_BEG_DN_SUB_A:
            case QUEST_ID_NEW_BEG_DN_SUB_B:
            case QUEST_ID_NEW_BEG_DN_EXTRA:
            case QUEST_ID_NEW_BEG_DN_EXTRA_A:
            case QUEST_ID_NEW_BEG_DN_EXTRA_B:
                return 168;
            case QUEST_ID_NEW_INT_UP_MAIN:
                return 143;
            case QUEST_ID_DAJIA1_MAIN:
            case QUEST_ID_DAJIA1_SUB_A:
            case QUEST_ID_DAJIA1_SUB_B:
                return 100;
            case QUEST_ID_DAJIA2_MAIN:
                return 126;
            default:
                if (Quest.isSpecialQuest(questId)) {
                    if (questId >= 40000 && questId < 50000) {
                        return 9;
                    } else if (questId >= 50000 && questId < 60000) {
                        return 69;
                    } else if (questId >= 60000 && questId < 70000) {
                        return 168;
                    } else if (questId >= 70000 && questId < 80000) {
                        return 143;
                    } else if (questId >= 80000 && questId < 90000) {
                        return 179;
                    } else if (questId >= 90000 && questId < 100000) {
                        return 180;
                    } else if (questId >= 100000 && questId < 110000) {
                        return 181;
                    } else if (questId >= 110000 && questId < 120000) {
                        if (questId == 110001) {
                            return 226;
                        } else {
                            return 227;
                        }
                    } else if (questId >= 120000 && questId < 130000) {
                        return 100;
                    } else if (questId >= 130000 && questId < 140000) {
                        return 126;
                    }
                } else {
                    return 0;
                }
        }

        return 0;
    }

    /**
     * Returns title, description, point and achievement texts for a mission id. point defaults to
     * 15, and case 1 is the only case that keeps that default. Steps 2 to 4 keep the default
     * description and put a count in the title. Example with lessonCount 10: steps 2, 3 and 4 show
     * 2, 5 and 7.
     */
    public Map<String, String> getMissionDescription(int missionId, int lessonCount) {
        String point = "15";
        String description = "\u83b7\u53d6\u66f4\u591aS\u8bc4\u7ea7\uff0c\u624e\u5b9e\u5b66\u4e60\uff0c\u83b7\u5f97\u9636\u6bb5\u5956\u52b1\u3002\u5168\u90e8S\u8bc4\u7ea7\u6709\u5927\u5956\u3002";
        String title;

        switch (missionId) {
        case 1:
            // The title and description of mission 1 depend on isReviewToday from the superclass.
            if (!isReviewToday()) {
                title = "\u4eca\u65e5\u590d\u4e60";
                description = "\u7cbe\u9009\u5c11\u91cf\u5355\u8bcd\u9ad8\u6548\u590d\u4e60\uff0c\u6bcf\u65e5\u53ea\u80fd\u62ff\u4e00\u6b21\u91d1\u5e01\u3002";
            } else {
                title = "\u52a0\u91cf\u590d\u4e60";
                description = "\u7cbe\u9009\u5c11\u91cf\u5355\u8bcd\u9ad8\u6548\u590d\u4e60\uff0c\u4efb\u52a1\u65e0\u9650\uff0c\u76f4\u5230\u65e0\u8bcd\u590d\u4e60\u3002\u65e0\u91d1\u5e01\u5956\u52b1\u3002";
            }
            break;
        case DAILY_FIFTY_STEP_1:
        case NEW_STD_BEG_UP_STEP_1:
        case NEW_STD_BEG_DN_STEP_1:
        case NEW_STD_INT_UP_STEP_1:
        case NEW_STD_INT_DN_STEP_1:
        case DAJIA_JP1_STEP_1:
        case DAJIA_JP2_STEP_1:
        case NEW_EDIT_1_STEP_1:
        case NEW_EDIT_2_STEP_1:
        case NEW_EDIT_3_STEP_1:
        case NEW_EDIT_4_STEP_1:
            title = "\u83b7\u5f97S\u8bc4\u7ea7";
            description = "\u6bcf\u4e00\u51733\u661f\u8bc4\u4ef7\uff0c\u5373\u53ef\u83b7\u5f97S\u8bc4\u7ea7\u3002\u5e76\u80fd\u83b7\u5f97\u81ea\u9009\u590d\u4e60\u7684\u4f7f\u7528\u6743\u9650\u3002";
            point = "30";
            break;
        case DAILY_FIFTY_STEP_2:
        case NEW_STD_BEG_UP_STEP_2:
        case NEW_STD_BEG_DN_STEP_2:
        case NEW_STD_INT_UP_STEP_2:
        case NEW_STD_INT_DN_STEP_2:
        case DAJIA_JP1_STEP_2:
        case DAJIA_JP2_STEP_2:
        case NEW_EDIT_1_STEP_2:
        case NEW_EDIT_2_STEP_2:
        case NEW_EDIT_3_STEP_2:
        case NEW_EDIT_4_STEP_2:
            title = String.format("\u83b7\u5f97%d\u4e2aS\u8bc4\u7ea7", scaleValue(1, DEFAULT_STEP_COUNT, lessonCount));
            point = "60";
            break;
        case DAILY_FIFTY_STEP_3:
        case NEW_STD_BEG_UP_STEP_3:
        case NEW_STD_BEG_DN_STEP_3:
        case NEW_STD_INT_UP_STEP_3:
        case NEW_STD_INT_DN_STEP_3:
        case DAJIA_JP1_STEP_3:
        case DAJIA_JP2_STEP_3:
        case NEW_EDIT_1_STEP_3:
        case NEW_EDIT_2_STEP_3:
        case NEW_EDIT_3_STEP_3:
        case NEW_EDIT_4_STEP_3:
            title = String.format("\u83b7\u5f97%d\u4e2aS\u8bc4\u7ea7", scaleValue(2, DEFAULT_STEP_COUNT, lessonCount));
            point = "90";
            break;
        case DAILY_FIFTY_STEP_4:
        case NEW_STD_BEG_UP_STEP_4:
        case NEW_STD_BEG_DN_STEP_4:
        case NEW_STD_INT_UP_STEP_4:
        case NEW_STD_INT_DN_STEP_4:
        case DAJIA_JP1_STEP_4:
        case DAJIA_JP2_STEP_4:
        case NEW_EDIT_1_STEP_4:
        case NEW_EDIT_2_STEP_4:
        case NEW_EDIT_3_STEP_4:
        case NEW_EDIT_4_STEP_4:
            title = String.format("\u83b7\u5f97%d\u4e2aS\u8bc4\u7ea7", scaleValue(3, DEFAULT_STEP_COUNT, lessonCount));
            point = "120";
            break;
        case DAILY_FIFTY_STEP_5:
        case NEW_STD_BEG_UP_STEP_5:
        case NEW_STD_BEG_DN_STEP_5:
        case NEW_STD_INT_UP_STEP_5:
        case NEW_STD_INT_DN_STEP_5:
        case DAJIA_JP1_STEP_5:
        case DAJIA_JP2_STEP_5:
        case NEW_EDIT_1_STEP_5:
        case NEW_EDIT_2_STEP_5:
        case NEW_EDIT_3_STEP_5:
        case NEW_EDIT_4_STEP_5:
            title = "\u5168\u90e8S\u8bc4\u7ea7";
            description = "\u83b7\u53d6\u5168\u90e8S\u8bc4\u7ea7\uff0c\u624e\u5b9e\u5b66\u4e60\u7684\u540c\u5b66\uff0c\u9881\u53d1\u5927\u5956\u9f13\u52b1\u3002";
            point = "200";
            break;
        case RICH_GOLD_3000_MISSION:
            title = "\u5c0f\u5bcc\u8c6a";
            description = "\u8d5a\u52303000\u91d1\u5e01\uff0c\u5373\u53ef\u5b8c\u6210\u6b64\u4efb\u52a1\u3002";
            point = "20";
            break;
        case RICH_GOLD_10000_MISSION:
            title = "\u5927\u5bcc\u8c6a";
            description = "\u62e5\u670910000\u91d1\u5e01\uff0c\u5373\u53ef\u5b8c\u6210\u6b64\u4efb\u52a1\u3002";
            point = "20";
            break;
        case SIGN_TYPE_OPEN_GATE:
            title = "\u5f00\u542f\u5173\u5361";
            description = "\u70b9\u51fb\u672a\u89e3\u9501\u5173\u5361\uff0c\u4ea4\u51fa\u91d1\u5e01\u5f00\u542f\u3002";
            point = "20";
            break;
        case SIGN_TYPE_CLEAR_GATE:
            title = "\u95ef\u5173\u8fbe\u6210";
            description = "\u4efb\u4e00\u5173\u5361\uff0c\u5b8c\u6210\u591a\u79cd\u9898\u578b\u6311\u6218\uff0c\u6210\u529f\u95ef\u5173\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        case SIGN_TYPE_LEARN_DONE:
            title = "\u5b66\u4e60\u8fbe\u6210";
            description = "\u4efb\u4e00\u5173\u5361\uff0c\u5b66\u4e60\u5355\u8bcd\u4e0e\u4f8b\u53e5\uff0c\u5168\u90e8\u5b66\u5b8c\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        case SIGN_TYPE_THREE_STAR:
            title = "\u4e09\u661f\u95ef\u5173";
            description = "\u65b0\u5173\u5361\u4e2d\uff0c\u95ef\u5173\u83b7\u5f97\u4e09\u661f\u8bc4\u4ef7\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        case SIGN_TYPE_EXPLORE:
            title = "\u63a2\u7d22\u6700\u6700\u8bfe\u5802";
            description = "\u63a2\u7d22\u6700\u6700\u8bfe\u5802\uff0c\u542c\u8001\u5e08\u8bb2\u8bfe\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        case SIGN_TYPE_COLLECT:
            title = "\u6536\u96c6\u751f\u8bcd";
            description = "\u5b66\u4e60\u6216\u95ef\u5173\u8fc7\u7a0b\u4e2d\uff0c\u52a0\u5165\u5355\u8bcd\u5230\u751f\u8bcd\u672c\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        case SIGN_TYPE_REVIEW_WRONG:
            title = "\u590d\u4e60\u9519\u8bcd";
            description = "\u5728\u81ea\u9009\u590d\u4e60\u4e2d\uff0c\u6311\u9009\u6700\u8fd1\u9519\u8bef\u5355\u8bcd\uff0c\u81ea\u9009\u5b66\u4e60\u6216\u95ef\u5173\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        case SIGN_TYPE_MANUAL_REVIEW:
            title = "\u624b\u9009\u590d\u4e60";
            description = "\u5728\u81ea\u9009\u590d\u4e60\u4e2d\uff0c\u624b\u9009\u5c11\u91cf\u5355\u8bcd\uff0c\u81ea\u9009\u5b66\u4e60\u6216\u95ef\u5173\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        case SIGN_TYPE_WORDBOOK_REVIEW:
            title = "\u751f\u8bcd\u672c\u590d\u4e60";
            description = "\u5728\u81ea\u9009\u590d\u4e60\u4e2d\uff0c\u6311\u9009\u751f\u8bcd\u672c\u4e2d\u7684\u5355\u8bcd\uff0c\u81ea\u9009\u5b66\u4e60\u6216\u95ef\u5173\u3002\u4efb\u52a1\u8fbe\u6210\u3002";
            point = "20";
            break;
        default:
            title = "\u65e0\u4efb\u52a1\u540d";
            description = "\u65e0\u4efb\u52a1\u63cf\u8ff0";
            point = "20";
            break;
        }

        Map<String, String> missionInfo = new HashMap<String, String>();
        missionInfo.put("title", title);
        missionInfo.put("description", description);
        missionInfo.put("point", point);
        missionInfo.put("achievement", "\u57fa\u7840\u6210\u5c31");
        return missionInfo;
    }

    /**
     * An achieved mission is never unlockable again. Step missions compare the open book's
     * mastered lessons with the scaled counts, the gold missions compare the current point, and
     * the sign missions use the purchase day. Example with 10 lessons: steps 1 to 5 need 1, 2, 5,
     * 7 and 10 mastered.
     */
    public boolean isRewardUnlocked(int rewardQuestId) {
        if (hasAchieved(rewardQuestId)) {
            return false;
        }

        // Reads NoteBookManager.session, so a book session must be open before this is called.
        int questCount = NoteBookManager.session.lessons.size();
        int questProgress = NoteBookManager.session.countMastered();

        switch (rewardQuestId) {
        case DAILY_FIFTY_STEP_1:
        case NEW_STD_BEG_UP_STEP_1:
        case NEW_STD_BEG_DN_STEP_1:
        case NEW_STD_INT_UP_STEP_1:
        case NEW_STD_INT_DN_STEP_1:
        case DAJIA_JP1_STEP_1:
        case DAJIA_JP2_STEP_1:
        case NEW_EDIT_1_STEP_1:
        case NEW_EDIT_2_STEP_1:
        case NEW_EDIT_3_STEP_1:
        case NEW_EDIT_4_STEP_1:
            return questProgress >= 1;
        case DAILY_FIFTY_STEP_2:
        case NEW_STD_BEG_UP_STEP_2:
        case NEW_STD_BEG_DN_STEP_2:
        case NEW_STD_INT_UP_STEP_2:
        case NEW_STD_INT_DN_STEP_2:
        case DAJIA_JP1_STEP_2:
        case DAJIA_JP2_STEP_2:
        case NEW_EDIT_1_STEP_2:
        case NEW_EDIT_2_STEP_2:
        case NEW_EDIT_3_STEP_2:
        case NEW_EDIT_4_STEP_2:
            return questProgress >= scaleValue(1, DEFAULT_STEP_COUNT, questCount);
        case DAILY_FIFTY_STEP_3:
        case NEW_STD_BEG_UP_STEP_3:
        case NEW_STD_BEG_DN_STEP_3:
        case NEW_STD_INT_UP_STEP_3:
        case NEW_STD_INT_DN_STEP_3:
        case DAJIA_JP1_STEP_3:
        case DAJIA_JP2_STEP_3:
        case NEW_EDIT_1_STEP_3:
        case NEW_EDIT_2_STEP_3:
        case NEW_EDIT_3_STEP_3:
        case NEW_EDIT_4_STEP_3:
            return questProgress >= scaleValue(2, DEFAULT_STEP_COUNT, questCount);
        case DAILY_FIFTY_STEP_4:
        case NEW_STD_BEG_UP_STEP_4:
        case NEW_STD_BEG_DN_STEP_4:
        case NEW_STD_INT_UP_STEP_4:
        case NEW_STD_INT_DN_STEP_4:
        case DAJIA_JP1_STEP_4:
        case DAJIA_JP2_STEP_4:
        case NEW_EDIT_1_STEP_4:
        case NEW_EDIT_2_STEP_4:
        case NEW_EDIT_3_STEP_4:
        case NEW_EDIT_4_STEP_4:
            return questProgress >= scaleValue(3, DEFAULT_STEP_COUNT, questCount);
        case DAILY_FIFTY_STEP_5:
        case NEW_STD_BEG_UP_STEP_5:
        case NEW_STD_BEG_DN_STEP_5:
        case NEW_STD_INT_UP_STEP_5:
        case NEW_STD_INT_DN_STEP_5:
        case DAJIA_JP1_STEP_5:
        case DAJIA_JP2_STEP_5:
        case NEW_EDIT_1_STEP_5:
        case NEW_EDIT_2_STEP_5:
        case NEW_EDIT_3_STEP_5:
        case NEW_EDIT_4_STEP_5:
            return questProgress >= scaleValue(4, DEFAULT_STEP_COUNT, questCount);
        case RICH_GOLD_3000_MISSION:
            return SyncManagerHolder.getInstance().getCurrentPoint() >= GOLD_THRESHOLD_RICH;
        case RICH_GOLD_10000_MISSION:
            return SyncManagerHolder.getInstance().getCurrentPoint() >= GOLD_THRESHOLD_VERY_RICH;
        case SIGN_TYPE_OPEN_GATE:
            return hasPurchasedToday(SIGN_TYPE_OPEN_GATE);
        case SIGN_TYPE_CLEAR_GATE:
            return hasPurchasedToday(SIGN_TYPE_CLEAR_GATE);
        case SIGN_TYPE_LEARN_DONE:
            return hasPurchasedToday(SIGN_TYPE_LEARN_DONE);
        case SIGN_TYPE_THREE_STAR:
            return hasPurchasedToday(SIGN_TYPE_THREE_STAR);
        case SIGN_TYPE_EXPLORE:
            return hasPurchasedToday(SIGN_TYPE_EXPLORE);
        case SIGN_TYPE_COLLECT:
            return hasPurchasedToday(SIGN_TYPE_COLLECT);
        case SIGN_TYPE_REVIEW_WRONG:
            // These three missions need their own purchase today plus a purchase of
            // SIGN_TYPE_DAILY_CHECK or SIGN_TYPE_MEMBER_CHECK today.
            if ((hasPurchasedToday(SIGN_TYPE_REVIEW_WRONG) && hasPurchasedToday(SIGN_TYPE_DAILY_CHECK))
                || (hasPurchasedToday(SIGN_TYPE_REVIEW_WRONG) && hasPurchasedToday(SIGN_TYPE_MEMBER_CHECK))) {
                return true;
            }
            return false;
        case SIGN_TYPE_MANUAL_REVIEW:
            if ((hasPurchasedToday(SIGN_TYPE_MANUAL_REVIEW) && hasPurchasedToday(SIGN_TYPE_DAILY_CHECK))
                || (hasPurchasedToday(SIGN_TYPE_MANUAL_REVIEW) && hasPurchasedToday(SIGN_TYPE_MEMBER_CHECK))) {
                return true;
            }
            return false;
        case SIGN_TYPE_WORDBOOK_REVIEW:
            if ((hasPurchasedToday(SIGN_TYPE_WORDBOOK_REVIEW) && hasPurchasedToday(SIGN_TYPE_DAILY_CHECK))
                || (hasPurchasedToday(SIGN_TYPE_WORDBOOK_REVIEW) && hasPurchasedToday(SIGN_TYPE_MEMBER_CHECK))) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * The saved purchase time is in seconds and is turned into milliseconds. Only the day of the
     * year is compared with today's, in the default time zone; the year is not compared.
     */
    public boolean hasPurchasedToday(int questId) {
        int latestPurchaseDay = UserPrefs.getLastPurchaseTime(questId);

        Calendar preDate = Calendar.getInstance();
        preDate.setTimeInMillis(latestPurchaseDay * 1000L);
        int preDay = preDate.get(Calendar.DAY_OF_YEAR);

        Calendar expiredDate = Calendar.getInstance();
        expiredDate.setTimeInMillis(System.currentTimeMillis());
        int curDay = expiredDate.get(Calendar.DAY_OF_YEAR);

        return preDay == curDay;
    }

    /**
     * Integer arithmetic that multiplies first, so the result rounds down. Example: scaleValue(3,
     * 4, 10) is 30 / 4 = 7.
     */
    public int scaleValue(int numerator, int denominator, int value) {

        return (numerator * value / denominator);
    }

    /**
     * Loads one page of a match group with the user's own part. put_role_urls are appended to
     * putRoleUrls without clearing it. myPartItemList is cleared and gets the user's message when
     * my_msg is not null. rankedItemList is cleared and gets the other users' messages.
     */
    public boolean fetchMembers(String groupTag, int eventId, int roleCnt, int lineCnt,
                                           int offset, boolean isPut, ArrayList<RankedItem> rankedItemList,
                                           ArrayList<RankedItem> myPartItemList, ArrayList<String> putRoleUrls) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_group_match_message_with_my_part");
            postData.put("group_tag", groupTag);
            postData.put("role_cnt", String.format("%d", roleCnt));
            postData.put("line_cnt", String.format("%d", lineCnt));
            postData.put("event_id", String.format("%d", eventId));
            postData.put("offset", String.format("%d", offset));
            postData.put("is_put", String.format("%s", isPut ? "true" : "false"));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                nextUserVoiceId = resultJson.getInt("next_user_voice_id");
                JSONArray urlsJson = resultJson.getJSONArray("put_role_urls");
                for (int i = 0; i < urlsJson.length(); ++i) {
                    putRoleUrls.add(urlsJson.getString(i));
                }

                // Like loadTalkData, this refreshes the like counts, reputation and eval stat
                // fields.
                userGroupLikeNum = resultJson.getInt("user_group_like_num");
                userTotalGroupLikeNum = resultJson.getInt("user_total_group_like_num");
                userGroupReputation = resultJson.getInt("user_group_reputation");
                groupEvalStat = resultJson.getInt("group_eval_stat");

                myPartItemList.clear();
                if (!resultJson.isNull("my_msg")) {
                    JSONObject rankedJson = resultJson.getJSONObject("my_msg");

                    int msgId = rankedJson.getInt("msg_id");
                    int userId = rankedJson.getInt("user_id");
                    int userGender = rankedJson.getInt("user_gender");
                    int userVoiceId = rankedJson.getInt("user_voice_id");
                    String userName = rankedJson.getString("user_name");
                    String msgTime = rankedJson.getString("msg_time");
                    String msgText = rankedJson.getString("msg_text");
                    int voiceLength = rankedJson.getInt("voice_length");
                    int msgType = rankedJson.getInt("msg_type");

                    RankedItem rankedItem = new RankedItem(userName, userGender, msgId, userId, userVoiceId, msgTime, voiceLength, msgText);
                    rankedItem.msgType = msgType;
                    myPartItemList.add(rankedItem);
                }

                JSONArray msgsJson = resultJson.getJSONArray("msgs");
                rankedItemList.clear();
                if (msgsJson.length() > 0) {
                    for (int i = 0; i < msgsJson.length(); ++i) {
                        JSONObject rankedJson = msgsJson.getJSONObject(i);

                        int msgId = rankedJson.getInt("msg_id");
                        int userId = rankedJson.getInt("user_id");
                        int userGender = rankedJson.getInt("user_gender");
                        int userVoiceId = rankedJson.getInt("user_voice_id");
                        String userName = rankedJson.getString("user_name");
                        String msgTime = rankedJson.getString("msg_time");
                        String msgText = rankedJson.getString("msg_text");
                        int voiceLength = rankedJson.getInt("voice_length");

                        // The user's own messages are left out of rankedItemList, matched by
                        // comparing user_id with getUserId().
                        if (userId != getUserId()) {
                            rankedItemList.add(new RankedItem(userName, userGender, msgId, userId, userVoiceId, msgTime, voiceLength, msgText));
                        }
                    }
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * eventUrls is cleared and gets the event URL only when it is non-empty. extraUrls is cleared
     * and gets every entry of urls as text.
     */
    public boolean fetchTodayGroupMatchEvent(String groupTag, ArrayList<String> eventUrls, ArrayList<String> extraUrls) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_today_group_match_event");
            postData.put("group_tag", groupTag);

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                String eventUrl = resultJson.getString("url");
                eventUrls.clear();
                if (!TextUtils.isEmpty(eventUrl)) {
                    eventUrls.add(eventUrl);
                }

                extraUrls.clear();
                JSONArray urlsJson = resultJson.getJSONArray("urls");
                for (int i = 0; i < urlsJson.length(); ++i) {
                    extraUrls.add(urlsJson.get(i).toString());
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The match data is built before the login check passes, then sent base64 encoded. myPartNum
     * travels as user_voice_id and voiceReady as the is_complete text.
     */
    public boolean submitRole(int eventId, int myPartNum, boolean voiceReady,
                                           ArrayList<ArrayList<Number>> domainLikes, ArrayList<RankedItem> domainMsgs, String groupTag) {

        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        String likeDetailString = buildLikeDetailJson(domainLikes, domainMsgs);
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "post_group_match_part_voice");
            postData.put("group_tag", groupTag);
            postData.put("user_voice_id", String.format("%d", myPartNum));

            postData.put("event_id", String.format("%d", eventId));
            postData.put("json_match_data", Downloader.encodeBase64(likeDetailString));
            postData.put("is_complete", String.format("%s", voiceReady ? "true" : "false"));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {

            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sorts the caller's list in place by each group's first number, with an empty group counting
     * as 0. It builds role_data.voice_list from the groups and like_detail.msg_list from the
     * items, and returns "" on a JSONException.
     */
    private String buildLikeDetailJson(ArrayList<ArrayList<Number>> matchLikeMsgGroup, ArrayList<RankedItem> rankedItemList) {
        Collections.sort(matchLikeMsgGroup, new Comparator<ArrayList<Number>>() {
            @Override
            public int compare(ArrayList<Number> lhs, ArrayList<Number> rhs) {
                int l1 = lhs.size() > 0 ? lhs.get(0).intValue() : 0;
                int l2 = rhs.size() > 0 ? rhs.get(0).intValue() : 0;
                return l1 - l2;
            }
        });

        try {
            JSONObject groupMsgJson = new JSONObject();
            // Build role data based on like index.
            JSONObject roleDataJson = new JSONObject();
            JSONArray roleEntryArray = new JSONArray();
            for (int roleIdx = 0; roleIdx < matchLikeMsgGroup.size(); ++roleIdx) {
                JSONArray likeArray = new JSONArray();
                ArrayList<Number> roleLikeArray = matchLikeMsgGroup.get(roleIdx);
                for (int arrIdx = 0; arrIdx < roleLikeArray.size(); ++arrIdx) {
                    likeArray.put(roleLikeArray.get(arrIdx));
                }
                roleEntryArray.put(likeArray);
            }

            roleDataJson.put("voice_list", roleEntryArray);

            // Build detail data based on voices ranked item list.
            JSONObject likeDetailJson = new JSONObject();
            JSONArray likeDetailArray = new JSONArray();
            for (RankedItem item : rankedItemList) {
                JSONObject detailItemJson = new JSONObject();
                // RankedItem's rank, count and duration fields carry the message id, user id and
                // voice id here, the same mapping reportItem and submitLikes use.
                detailItemJson.put("msg_id", item.rank);
                detailItemJson.put("user_id", item.count);
                detailItemJson.put("user_voice_id", item.duration);
                likeDetailArray.put(detailItemJson);
            }
            likeDetailJson.put("msg_list", likeDetailArray);

            // Merge all and produce json string for post.
            groupMsgJson.put("role_data", roleDataJson);
            groupMsgJson.put("like_detail", likeDetailJson);
            return groupMsgJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The eval stat value from the last loadTalkData or fetchMembers reply.
     */
    public int getTeacherEvalMode() {
        return groupEvalStat;
    }

    public int getReputation() {
        return userGroupReputation;
    }

    public int getLikeCount() {
        return userGroupLikeNum;
    }

    public int getTotalLikeCount() {
        return userTotalGroupLikeNum;
    }

    /**
     * Reports one message at a fixed price of 10, passing the item's rank, count and duration as
     * message, user and voice ids. The user's point and cost are taken from the reply.
     */
    public boolean reportItem(String groupTag, int dataGroupId, RankedItem item) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        int msgId = item.rank;
        int userId = item.count;
        int userVoiceId = item.duration;
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "user_ban_group_msg");
            postData.put("group_tag", groupTag);
            postData.put("msg_id", String.format("%d", msgId));
            postData.put("target_user_id", String.format("%d", userId));
            postData.put("target_user_voice_id", String.format("%d", userVoiceId));
            postData.put("price", String.format("%d", 10));
            postData.put("data_group_id", String.valueOf(dataGroupId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                currentPoint = resultJson.getInt("user_point");
                costPoint = resultJson.getInt("cost_point");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Same as reportItem, but for a line in a match group, with the same fixed price of 10.
     */
    public boolean reportLesson(String groupTag, RankedItem item, int targetLineIdx) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        // Differs from reportItem in the command, the target_line_idx field and the missing
        // data_group_id.
        int msgId = item.rank;
        int userId = item.count;
        int userVoiceId = item.duration;
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "user_ban_match_group_msg");
            postData.put("group_tag", groupTag);
            postData.put("msg_id", String.format("%d", msgId));
            postData.put("target_line_idx", String.format("%d", targetLineIdx));
            postData.put("target_user_id", String.format("%d", userId));
            postData.put("target_user_voice_id", String.format("%d", userVoiceId));
            postData.put("price", String.format("%d", 10));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                currentPoint = resultJson.getInt("user_point");
                costPoint = resultJson.getInt("cost_point");
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends the items as a base64 msg_list. A failure while building the JSON returns false before
     * any request, without setting ErrorState.
     */
    public boolean submitLikes(String groupTag, ArrayList<RankedItem> msgDetails) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        String likeString = "";
        try {
            JSONObject likeJson = new JSONObject();
            JSONArray likeArray = new JSONArray();
            Iterator<RankedItem> allItr = msgDetails.iterator();
            while (allItr.hasNext()) {
                RankedItem item = allItr.next();
                JSONObject entryJson = new JSONObject();
                entryJson.put("msg_id", item.rank);
                entryJson.put("user_id", item.count);
                entryJson.put("user_voice_id", item.duration);
                likeArray.put(entryJson);
            }
            likeJson.put("msg_list", likeArray);
            likeString = likeJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "user_like_group_msgs");
            postData.put("group_tag", groupTag);
            postData.put("like_detail", Downloader.encodeBase64(likeString));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {

            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Same message list as submitLikes, sent with the match command; userRate travels as offset.
     */
    public boolean submitRoomMembers(String groupTag, ArrayList<RankedItem> msgDetails, int userRate) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        String likeString = "";
        try {
            JSONObject likeJson = new JSONObject();
            JSONArray likeArray = new JSONArray();
            Iterator<RankedItem> allItr = msgDetails.iterator();
            while (allItr.hasNext()) {
                RankedItem item = allItr.next();
                JSONObject entryJson = new JSONObject();
                entryJson.put("msg_id", item.rank);
                entryJson.put("user_id", item.count);
                entryJson.put("user_voice_id", item.duration);
                likeArray.put(entryJson);
            }
            likeJson.put("msg_list", likeArray);
            likeString = likeJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "user_like_match_group_msgs");
            postData.put("group_tag", groupTag);
            postData.put("offset", String.format("%d", userRate));
            postData.put("like_detail", Downloader.encodeBase64(likeString));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {

            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends the current local time in seconds and the current download line id. Writes the
     * returned URL to videoUrl[0].
     */
    public boolean getVideoUrlByQuest(Quest quest, int vdataId, String[] videoUrl) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            long nowMil = System.currentTimeMillis();
            int localTimeStamp = (int) (nowMil / 1000);

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_video_url_by_quest");
            postData.put("vdata_id", String.format("%d", vdataId));
            postData.put("quest_id", String.format("%d", quest.getPlanId()));
            postData.put("quest_day", String.format("%d", quest.getCurrentDay()));
            postData.put("key", String.valueOf(DownloadLines.getCurrentLineId()));
            postData.put("local_time", String.valueOf(localTimeStamp));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                // The value is discarded, but getString throws when is_user_visible is missing, so
                // the reply must carry it.
                resultJson.getString("is_user_visible");
                String videoUrlOri = resultJson.getString("vdata_url");

                videoUrl[0] = videoUrlOri;
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The image and mp3 URLs are appended to the given lists without clearing them. The whole
     * reply text goes to pageJson[0].
     */
    public boolean fetchQuestData(int questionPageId, String[] pageJson, ArrayList<String> imgUrls, ArrayList<String> mp3Urls) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_question_page");
            postData.put("question_page_id", String.format("%d", questionPageId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                JSONArray imgUrlsJson = resultJson.getJSONArray("put_img_urls");
                for (int i = 0; i < imgUrlsJson.length(); ++i) {
                    imgUrls.add(imgUrlsJson.getString(i));
                }
                JSONArray mp3UrlsJson = resultJson.getJSONArray("put_mp3_urls");
                for (int i = 0; i < mp3UrlsJson.length(); ++i) {
                    mp3Urls.add(mp3UrlsJson.getString(i));
                }
                pageJson[0] = resultJson.toString();
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Starts answering a question page with its auth key and time limit. A successful reply
     * changes no local state.
     */
    public boolean submitExam(int questPageId, String authorityPlain, int pageTimeLimit) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "start_answer_question_page");
            postData.put("question_page_id", String.format("%d", questPageId));
            postData.put("auth_key", authorityPlain);
            postData.put("page_time_limit", String.format("%d", pageTimeLimit));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {

            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Posts a question built by the item itself, adding cost_point only when cost is non-zero.
     * postFailed[0] is set to true on a fail result and never set back to false, so the caller
     * must start it as false.
     */
    public boolean postQuestion(AnswerQuestionItem item, int cost, boolean[] postFailed) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        String questionMsgData = item.buildQuestionMsgData(item);
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "post_quiz_question");
            postData.put("question_msg_data", Downloader.encodeBase64(questionMsgData));
            postData.put("question_tag", String.valueOf(item.getQuestionTag()));
            if (cost != 0) {
                postData.put("cost_point", String.format("%d", cost));
            }

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("post_result") && resultJson.optString("post_result").equals("fail")) {
                    postFailed[0] = true;
                }
                if (resultJson.has("question_info")) {
                    JSONObject infoJson = resultJson.getJSONObject("question_info");
                    int questionId = infoJson.optInt("question_id");
                    int nextStep = infoJson.optInt("question_next_step");
                    int msgStep = infoJson.optInt("msg_data_step");
                    String updateTime = infoJson.optString("question_update_time");
                    item.setQuestionId(questionId);
                    item.setNextStep(nextStep);
                    item.setUpdateTime(updateTime);
                    item.getQuestionContent().setMsgStep(msgStep);
                    item.getQuestionContent().setUpdateTime(updateTime);
                    item.setDraftState(0);
                    // The first post time is saved only once per question id, in local time as
                    // yyyy-MM-dd HH:mm:ss.
                    if (TextUtils.isEmpty(UserPrefs.getQuestionPostTime(questionId))) {
                        UserPrefs.setQuestionPostTime(questionId,
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    }
                }
                if (resultJson.has("user_point")) {
                    currentPoint = resultJson.optInt("user_point");
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends the item's current question id and next step with its rebuilt data. On a reply with
     * question_info the item's step and times are updated and its draft state set to 0.
     */
    public boolean updateQuestion(AnswerQuestionItem item) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        String questionMsgData = item.buildQuestionMsgData(item);
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "update_quiz_question");
            postData.put("question_id", String.valueOf(item.getQuestionId()));
            postData.put("question_next_step", String.valueOf(item.getNextStep()));
            postData.put("question_msg_data", Downloader.encodeBase64(questionMsgData));
            postData.put("question_tag", String.valueOf(item.getQuestionTag()));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("question_info")) {
                    JSONObject infoJson = resultJson.getJSONObject("question_info");
                    int nextStep = infoJson.optInt("question_next_step");
                    int msgStep = infoJson.optInt("msg_data_step");
                    String updateTime = infoJson.optString("question_update_time");
                    item.setNextStep(nextStep);
                    item.setUpdateTime(updateTime);
                    item.getQuestionContent().setMsgStep(msgStep);
                    item.getQuestionContent().setUpdateTime(updateTime);
                    item.setDraftState(0);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Posts a comment. The user name and comment data are sent base64 encoded. On a reply with
     * question_info the comment gets its step and time, is appended to the item's comments, and
     * the item's cache is updated.
     */
    public boolean submitQuestionContent(AnswerQuestionItem item, QuestionContent content) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        String commentMsgData = item.buildCommentMsgData(content);
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "insert_user_comment");
            postData.put("user_name", Downloader.encodeBase64(SyncManagerHolder.getInstance().getUserName()));
            postData.put("question_id", String.valueOf(item.getQuestionId()));
            postData.put("question_next_step", String.valueOf(item.getNextStep()));
            postData.put("comment_msg_data", Downloader.encodeBase64(commentMsgData));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("question_info")) {
                    JSONObject infoJson = resultJson.getJSONObject("question_info");
                    int nextStep = infoJson.optInt("question_next_step");
                    String updateTime = infoJson.optString("question_update_time");
                    item.setNextStep(nextStep);
                    item.setUpdateTime(updateTime);
                    item.getCommentInfo().setLastCommentTime(updateTime);
                    content.setMsgStep(infoJson.optInt("msg_data_step"));
                    content.setUpdateTime(updateTime);
                    item.getComments().add(content);
                    item.updateCache(item);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Closes the question. Inside question_info, question_next_step is read with getInt and is
     * therefore required.
     */
    public boolean submitAnswerItem(AnswerQuestionItem item) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "close_quiz_question");
            postData.put("question_id", String.valueOf(item.getQuestionId()));
            postData.put("question_next_step", String.valueOf(item.getNextStep()));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("question_info")) {
                    JSONObject infoJson = resultJson.getJSONObject("question_info");
                    int nextStep = infoJson.getInt("question_next_step");
                    String updateTime = infoJson.optString("question_update_time");
                    item.setNextStep(nextStep);
                    item.setUpdateTime(updateTime);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Same response handling as submitAnswerItem.
     */
    public boolean submitAnswerWithFlag(AnswerQuestionItem item) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            // The command here deletes the question rather than closing it.
            postData.put("cmd", "delete_quiz_question");
            postData.put("question_id", String.valueOf(item.getQuestionId()));
            postData.put("question_next_step", String.valueOf(item.getNextStep()));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("question_info")) {
                    JSONObject infoJson = resultJson.getJSONObject("question_info");
                    int nextStep = infoJson.getInt("question_next_step");
                    String updateTime = infoJson.optString("question_update_time");
                    item.setNextStep(nextStep);
                    item.setUpdateTime(updateTime);
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * beforeUpdateTime must not be null; an empty value asks for the newest page. Results are
     * appended to questions without clearing it.
     */
    public boolean fetchMyQuizQuestions(String beforeUpdateTime, List<AnswerQuestionItem> questions) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_my_quiz_questions");
            if (!beforeUpdateTime.isEmpty()) {
                postData.put("before_question_update_time", beforeUpdateTime);
            }

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("my_questions") && !resultJson.isNull("my_questions")) {
                    questions.addAll(AnswerQuestionItem.parseList(resultJson.getJSONArray("my_questions")));
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends to both lists without clearing them. The unclosed question limit, quiz cost and quiz
     * auth are saved to UserPrefs, with 0, 0 and an empty string when absent.
     */
    public boolean loadAnswerLists(List<AnswerQuestionItem> unclosedQuestions, List<AnswerQuestionItem> closedQuestions) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_my_quiz_question_list");

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("my_unclosed_questions") && !resultJson.isNull("my_unclosed_questions")) {
                    unclosedQuestions.addAll(AnswerQuestionItem.parseList(resultJson.getJSONArray("my_unclosed_questions")));
                }
                if (resultJson.has("my_closed_questions") && !resultJson.isNull("my_closed_questions")) {
                    closedQuestions.addAll(AnswerQuestionItem.parseList(resultJson.getJSONArray("my_closed_questions")));
                }
                UserPrefs.setUnclosedQuestionLimit(resultJson.optInt("unclosed_question_limit", 0));
                UserPrefs.setQuizCostPoint(resultJson.optInt("cost_point", 0));
                UserPrefs.setQuizAuth(resultJson.optString("quiz_auth"));
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends one parsed item when the reply holds a non-null question_info; otherwise questions
     * is unchanged.
     */
    public boolean loadAnswerItem(int questionId, List<AnswerQuestionItem> questions) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_quiz_question_detail");
            postData.put("question_id", String.format("%d", questionId));

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("question_info") && !resultJson.isNull("question_info")) {
                    questions.add(AnswerQuestionItem.parse(resultJson.getJSONObject("question_info")));
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * question_id is sent only when positive, so 0 asks for paths for a new question. URLs and
     * keys are appended with optString, which turns a missing entry into an empty string.
     */
    public boolean requestUploadPaths(int nextStep, int imgCnt, List<String> imgUrls, List<String> imgKeys, int questionId) {
        if (isNeedsLogin() && !loginOffline()) {
            return false;
        }

        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("cmd", "get_quiz_question_post_auth");
            postData.put("question_next_step", String.valueOf(nextStep));
            postData.put("img_cnt", String.valueOf(imgCnt));
            if (questionId > 0) {
                postData.put("question_id", String.format("%d", questionId));
            }

            String responseStr = RetryTalkToSyncServer(postData);
            JSONObject resultJson = new JSONObject(responseStr);

            if (resultJson.getString("stat").equals("succ")) {
                if (resultJson.has("put_img_urls")) {
                    JSONArray urlsJson = resultJson.getJSONArray("put_img_urls");
                    for (int i = 0; i < urlsJson.length(); ++i) {
                        imgUrls.add(urlsJson.optString(i));
                    }
                }
                if (resultJson.has("put_img_keys")) {
                    JSONArray keysJson = resultJson.getJSONArray("put_img_keys");
                    for (int i = 0; i < keysJson.length(); ++i) {
                        imgKeys.add(keysJson.optString(i));
                    }
                }
            } else {
                String errorMsg = resultJson.getString("msg");
                int errorCode = Integer.parseInt(resultJson.getString("code"));
                throw new SyncManager.SyncException(errorMsg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String getPhoneNumber() {
        // Read from UserPrefs on each call.
        return UserPrefs.getUserPhone();
    }

    /** The handbook card of the home list stays away once the user has closed it. */
    public boolean isHandbookEntryClosed() {
        return UserPrefs.isUserHint("handbook_entry_closed");
    }

    public void closeHandbookEntry() {
        // The same hint key isHandbookEntryClosed reads.
        UserPrefs.setUserHint(true, "handbook_entry_closed");
    }

    /**
     * The offline fallback for a mission reward (task types 7 and 8) whose load failed: like the
     * visitor branch, a mission counts no points until the server has granted them.
     */
    public int getQueryState(int missionId) {
        return 0;
    }

    private String currentToneLib = "";

    /** True when the user has turned this app's notifications off in the system settings. */
    public boolean isNotificationDisabled() {
        return !androidx.core.app.NotificationManagerCompat.from(com.bradedex.xz_cidao.CiDaoApplication.getAppContext())
                .areNotificationsEnabled();
    }

    /** A class is joined once its quest has been taken (active) or completed. */
    public boolean isClassJoined(int classId) {
        return isInActiveList(classId) || hasCompletedQuest(classId);
    }

    /** A class that is not in the loaded class list counts as expired, as does one past its last valid day. */
    public boolean isClassExpired(int classId) {
        if (isFetchFailed()) {
            return true;
        }
        for (ApplyInfo applyInfo : classList) {
            if (applyInfo.questId == classId) {
                return applyInfo.isExpired();
            }
        }
        return true;
    }

    /** A paid user holds at least one purchased good (purchase level above the free level 1). */
    public boolean isPaidUser() {
        return getPurchaseLevel() != 1;
    }

    /** The tone library path of the book that is open now (set after the session is rebound). */
    public void setCurrentToneLib(String toneLibPath) {
        currentToneLib = toneLibPath;
    }

    /**
     * Sets the inherited point field directly, without a server call.
     */
    public void setCurrentPoint(int point) {
        currentPoint = point;
    }

    /** Held medals are the completed quest ids (kept as the achieved quest list). */
    public ArrayList<Integer> getMedalIds() {
        // Returns a copy, so changing it does not touch completedQuestIds or the order its binary
        // search needs.
        return new ArrayList<Integer>(completedQuestIds);
    }

    /** The ids of the purchased goods (books). */
    public ArrayList<Integer> getBookIds() {
        // Loaded once and then kept, and a copy is returned on each call.
        if (purchasedGoodIds == null) {
            purchasedGoodIds = loadPurchasedGoodIds();
        }
        return new ArrayList<Integer>(purchasedGoodIds);
    }

    public int countBooks(ArrayList<Integer> bookIds) {
        return bookIds.size();
    }

    /** Lessons of the open book that are still locked. */
    public int getLockedCount() {
        int locked = 0;
        // Asks the open session about each lesson index from 0 up to its lesson count.
        for (int i = 0; i < NoteBookManager.session.getLessonCount(); i++) {
            if (!NoteBookManager.session.isUnlocked(i)) {
                locked++;
            }
        }
        return locked;
    }

    /** A class has been joined once its service code is recorded (on its purchase). */
    public boolean hasJoinedClass() {
        return !TextUtils.isEmpty(UserPrefs.getClassServiceCodes());
    }

    /** The account holds no picture of its own (screens draw the gender's default avatar), so no URL. */
    public String getAvatarUrl() {
        return "";
    }

    /** The user's level is the purchase level: 1 free, 4 with a special good, else 10. */
    public int getUserLevel() {
        return getPurchaseLevel();
    }

    /** The account holds no title. */
    public String getUserTitle() {
        return "";
    }

    /** The quests the user has taken and not finished. */
    public List<Quest> getQuestList() {
        // Returns the live activeQuests list when it exists, or a new empty list when it is null.
        return activeQuests == null ? new ArrayList<Quest>() : activeQuests;
    }

    /** A member holds at least one class service (a class code recorded after buying a plan). */
    public boolean isMember() {
        return !TextUtils.isEmpty(UserPrefs.getClassServiceCodes());
    }

    public boolean hasClassService(int goodId) {
        String code = AppUtils.getClassCode(goodId);
        // Both sides are wrapped in commas, so only whole codes match. Example: saved codes A1,B2
        // become ",A1,B2,", which contains ",B2," but not ",B,". An empty class code never
        // matches.
        return !TextUtils.isEmpty(code) && ("," + UserPrefs.getClassServiceCodes() + ",").contains("," + code + ",");
    }

    public void addClassServiceCode(String code) {
        UserPrefs.addClassServiceCode(code);
    }

    /** What the user tells the teacher to be verified: the user code and the held class codes. */
    public String getClassServiceVerifyInfo() {
        String codes = UserPrefs.getClassServiceCodes();
        // Example: saved codes A1,B2 give the user code, a hyphen and A1B2. With no saved codes
        // the result is an empty string.
        return TextUtils.isEmpty(codes) ? "" : String.format("%s-%s", getUserCode(), codes.replace(",", ""));
    }
}
