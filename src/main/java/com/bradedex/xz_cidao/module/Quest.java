/*
 * Manages one multi-day learning quest: its per-day step lists, the user's progress through them,
 * and the status and texts derived from that progress. Quests with ids below 40000 load a bundled
 * raw JSON resource into the days list. Higher ids instead take class info and one day's steps at
 * a time from UserPrefs strings. loadQuestData must run before any query, and it always calls
 * loadState so that currentDay, points, times and the per-step states come back from UserPrefs.
 * currentDay then picks currentDayItem, which the index-only step getters read. Every progress
 * change is written back to UserPrefs keyed by questId.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.WordList;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable, and nearly every getter depends on currentDay and currentDayItem, so
 * callers should reread values after updateProgress or a load call.
 */
public class Quest {
    /**
     * Has the same value as STATUS_ONE.
     */
    public static final int STATUS_START = 1;
    /**
     * dayStates holds MAX_STATE_INDEX + 1 = 16 entries: slots 0 to 14 are per-step states, and
     * slot 15 stamps the day those states belong to.
     */
    public static final int MAX_STATE_INDEX = 15;
    /**
     * The STATUS codes serve two roles: NONE, ONE, TWO and THREE are stored per step in dayStates
     * (finishDay writes THREE, hasChallengeStep looks for TWO), while ONE to ELEVEN are also the
     * results of getDayStatus.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_ONE = 1;
    public static final int STATUS_TWO = 2;
    public static final int STATUS_THREE = 3;
    public static final int STATUS_FOUR = 4;
    public static final int STATUS_FIVE = 5;
    public static final int STATUS_SIX = 6;
    public static final int STATUS_SEVEN = 7;
    public static final int STATUS_EIGHT = 8;
    public static final int STATUS_NINE = 9;
    public static final int STATUS_TEN = 10;
    public static final int STATUS_ELEVEN = 11;

    public static final int REWARD_NONE = 0;
    public static final int REWARD_ONE = 1;
    public static final int REWARD_TWO = 2;
    public static final int REWARD_THREE = 3;

    /**
     * parseStepType maps main_type strings to these codes; TAP_ALT, SHARE_ALT and TAP_SPECIAL are
     * never mapped directly but chosen by getCurrentStepType whenever main_type is "tap" or
     * "share".
     */
    public static final int STEP_TYPE_UNKNOWN = 0;
    public static final int STEP_TYPE_TAP_ALT = 1;
    public static final int STEP_TYPE_SHARE_ALT = 2;
    public static final int STEP_TYPE_STAT_REACH = 3;
    public static final int STEP_TYPE_RES_VIDEO_ALT = 4;
    public static final int STEP_TYPE_DIRECT_LEARN_ALT = 5;
    public static final int STEP_TYPE_DIRECT_CHALLENGE_ALT = 6;
    public static final int STEP_TYPE_TAP_SPECIAL = 7;
    public static final int STEP_TYPE_ELEM_REACH_ALT = 8;
    public static final int STEP_TYPE_LESSON_REACH_ALT = 9;
    public static final int STEP_TYPE_QUESTION_VIDEO_ALT = 10;
    public static final int STEP_TYPE_INFO_ALT = 11;
    public static final int STEP_TYPE_QUESTION_GAIN_VIDEO = 12;
    public static final int STEP_TYPE_FOLLOW_WRITE = 13;
    public static final int STEP_TYPE_LISTEN_WRITE = 14;
    public static final int STEP_TYPE_RES_VIDEO_LIST = 15;
    public static final int STEP_TYPE_QUESTION_GAIN_VIDEO_LIST = 16;
    public static final int STEP_TYPE_LESSON_STAR_REACH = 17;
    public static final int STEP_TYPE_SALE_VIDEO_LIST = 18;
    public static final int STEP_TYPE_KANA_READ = 19;
    public static final int STEP_TYPE_VOICE_TALK_ROOM = 20;
    public static final int STEP_TYPE_QUEST_LINK = 21;
    public static final int STEP_TYPE_WEB_PAGE_SURVEY = 22;
    public static final int STEP_TYPE_QUEST_DAY_REACH = 23;
    public static final int STEP_TYPE_VOICE_TALK_ROOM_DIALOG = 24;
    public static final int STEP_TYPE_QUESTION_PAGE = 25;
    public static final int STEP_TYPE_QUESTION_PAGE_DEBUG = 26;
    public static final int STEP_TYPE_DIRECT_CHALLENGE_LIST = 27;
    public static final int STEP_TYPE_DO_QUEST_ACTION = 28;
    public static final int STEP_TYPE_WORD_PLAY = 29;
    public static final int STEP_TYPE_HZ_LEARN_WITH_PICTURE = 30;
    public static final int STEP_TYPE_HZ_LEARN_WITH_WRITING = 31;
    public static final int STEP_TYPE_HZ_HANZI_OVERVIEW = 32;


    /**
     * compareVersion returns VERSION_BEHIND, VERSION_SAME, or -VERSION_BEHIND (that is 1) when the
     * stored app version is ahead of the quest version.
     */
    public static final int VERSION_BEHIND = -1;
    public static final int VERSION_SAME = 0;

    private int questId = 0;
    private String title = "";
    /**
     * presetClassId and presetClassVersion are set only by parseClassInfo; presetClassVersion is
     * part of the UserPrefs key for every per-day step lookup of a special quest.
     */
    private int presetClassId = 0;
    private int presetClassVersion = 0;
    /**
     * Both push fields are filled only from the optional push_info object in parseClassInfo and
     * are reset to empty and null when it is absent.
     */
    private String pushTimeInfo = "";
    private JSONObject pushData = null;

    /**
     * appVersion is the version stored in UserPrefs; questVersion comes from the resource's
     * version_code, or is forced to 0 by parseClassInfo.
     */
    private int appVersion = 0;
    private int questVersion = 0;
    /**
     * Zero-based index of the day the user is on; values at or past dayCount mean the quest has
     * run past its last day.
     */
    private int currentDay = 0;
    /**
     * pendingDay and pendingDayItem are written only by loadDayJson, so browsing another day
     * leaves currentDay alone.
     */
    private int pendingDay = 0;
    private int points = 0;
    /**
     * The three times are Unix seconds, and 0 means unset (see hasAllTimes).
     */
    private int expireTime = 0;
    private int dayEndTime = 0;
    private int startTime = 0;
    /**
     * Compared with currentDay in getCurrentStepType to tell whether today's share was already
     * recorded.
     */
    private int savedDay = 0;

    /**
     * Holds day indexes relative to the start date (from getDaysSinceStart); isCompletedDay and
     * addCompletedDay sort it in place before each binary search.
     */
    ArrayList<Integer> completedDays;
    ArrayList<Integer> dayStates;
    /**
     * Either a two-entry list [count, lastUnixSeconds] used by the streak methods, or any other
     * size, which updateStreak treats as no record.
     */
    ArrayList<Integer> rewardRecord;
    /**
     * Maps a relative day index to a share label; key 999 holds the label for the last day (see
     * getCheckInText and setDefaultShare).
     */
    private Map<Integer, String> shareInfo = new HashMap<Integer, String>();
    /**
     * Replaced as a whole by parseHints with its eight fixed keys.
     */
    private Map<String, String> hints = new HashMap<String, String>();

    /**
     * Filled only by parseDaysFromJson for resource quests; special quests keep this list empty
     * and hold only the current day in currentDayItem.
     */
    private ArrayList<DayItem> days = new ArrayList<DayItem>();
    private int dayCount = 0;

    /**
     * Null when no step data exists for currentDay; the index-only getters return null or throw in
     * that case.
     */
    private DayItem currentDayItem = null;
    private DayItem pendingDayItem = null;

    /**
     * Non-static inner class, so each instance is tied to the Quest that created it.
     */
    public class DayItem {
        public int dayNumber;
        public ArrayList<StepItem> steps;
    }

    /**
     * config holds the raw per-step JSON; the many getters of Quest read their keys from it.
     */
    public static class StepItem implements Parcelable {
        public String stepName;
        public String mainType;
        public int rewardPoint;
        public JSONObject config;

        public StepItem() {

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (name, type, points, config text) must match the read order in the
            // Parcel constructor, or fields arrive swapped.
            dest.writeString(stepName);
            dest.writeString(this.mainType);
            dest.writeInt(this.rewardPoint);
            dest.writeString(config.toString());
        }

        protected StepItem(Parcel in) {
            this.stepName = in.readString();
            this.mainType = in.readString();
            this.rewardPoint = in.readInt();
            // When the parcelled text does not parse as JSON, config stays null and the stack
            // trace is printed.
            try {
                this.config = new JSONObject(in.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are parcelled.
            return 0;
        }

        /**
         * Required by the Parcelable contract so Android can rebuild StepItem objects and arrays
         * from a Parcel.
         */
        public static final Parcelable.Creator<StepItem> CREATOR = new Parcelable.Creator<StepItem>() {
            @Override
            public StepItem createFromParcel(Parcel in) {
                return new StepItem(in);
            }

            @Override
            public StepItem[] newArray(int size) {
                return new StepItem[size];
            }
        };
    }

    /**
     * Ids at or above 40000 take the UserPrefs path in loadQuestData, getDayItem, loadDailyContent
     * and getDayStatus instead of the bundled resource.
     */
    public static boolean isSpecialQuest(int questId) {
        return questId >= 40000;
    }

    /**
     * Same threshold as isSpecialQuest, applied to this instance's id.
     */
    public boolean isExtendedQuest() {
        return this.getPlanId() >= 40000;
    }

    /** A quest that no good is tied to needs no purchase. */
    public static boolean isFreeQuest(int questId) {
        // The answer comes from a lookup on the shared SyncManagerHolder instance, not from any
        // quest data held here.
        return com.bradedex.xz_cidao.base.SyncManagerHolder.getInstance().getFreeGoodIdForQuest(questId) == 0;
    }

    public static boolean isSpecialRange(int questId) {
        // Half-open range 90000 to 109999; every id in it also passes isSpecialQuest.
        return questId >= 90000 && questId < 110000;
    }

    /**
     * Special quests return VERSION_SAME without reading anything. For resource quests, optInt
     * yields 0 when version_code is absent, and VERSION_BEHIND is returned only if the JSON fails
     * to parse or lacks quest_info.
     */
    public static int getVersionCode(int questId) {
        if (isSpecialQuest(questId)) {
            return VERSION_SAME;
        }

        String jsonString = AppUtils.readRawResourceText(getQuestResId(questId));
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONObject questInfo = root.getJSONObject("quest_info");
            return questInfo.optInt("version_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return VERSION_BEHIND;
    }

    /**
     * A plain id-to-resource table; ids not listed fall through and return 0. Keep the word-quest
     * ids here in step with isWordQuest.
     */
    public static int getQuestResId(int questId) {
        int questResId = 0;
        switch (questId) {
            case 2000:
                questResId = R.raw.v1_zzhanzi_quest;
                break;
            case 5000:
                questResId = R.raw.v2_fifty_quest;
                break;
            case 5004:
                questResId = R.raw.v1_fifty_handwriting_quest;
                break;
            case 5007:
                questResId = R.raw.v1_fifty_pronunciation_quest;
                break;
            case 5010:
                questResId = R.raw.v2_brcj1_part_a_quest;
                break;
            case 5013:
                questResId = R.raw.v1_brcj1_part_b_quest;
                break;
            case 5016:
                questResId = R.raw.v1_brcj1_part_c_quest;
                break;
            case 5020:
                questResId = R.raw.v3_brcj2_part_a_quest;
                break;
            case 5023:
                questResId = R.raw.v2_brcj2_part_b_quest;
                break;
            case 5026:
                questResId = R.raw.v2_brcj2_part_c_quest;
                break;
            case 5030:
                questResId = R.raw.v1_brzj1_part_a_quest;
                break;
            case 5210:
                questResId = R.raw.v1_word_quest_brcj1;
                break;
            case 5220:
                questResId = R.raw.v1_word_quest_brcj2;
                break;
            case 5230:
                questResId = R.raw.v1_word_quest_brzj1;
                break;
            case 5240:
                questResId = R.raw.v1_word_quest_brzj2;
                break;
            case 5250:
                questResId = R.raw.v1_word_quest_dj1;
                break;
            case 5260:
                questResId = R.raw.v1_word_quest_dj2;
                break;
            case 5270:
                questResId = R.raw.v1_word_quest_gkry;
                break;
            case 5290:
                questResId = R.raw.v1_word_quest_n4;
                break;
            case 5310:
                questResId = R.raw.v1_word_quest_n2;
                break;
            case 5320:
                questResId = R.raw.v1_word_quest_n1;
                break;
            case 5330:
                questResId = R.raw.v1_word_quest_xb1;
                break;
            case 5340:
                questResId = R.raw.v1_word_quest_xb2;
                break;
            case 5350:
                questResId = R.raw.v1_word_quest_xb3;
                break;
            case 5360:
                questResId = R.raw.v1_word_quest_xb4;
                break;
            case 5370:
                questResId = R.raw.v1_word_quest_zhry1;
                break;
            case 5380:
                questResId = R.raw.v1_word_quest_zhry2;
                break;
            case 5390:
                questResId = R.raw.v1_word_quest_zhry3;
                break;
            case 5400:
                questResId = R.raw.v1_word_quest_zhry4;
                break;
            case 5410:
                questResId = R.raw.v1_word_quest_ddcj1;
                break;
            case 5420:
                questResId = R.raw.v1_word_quest_ddcj2;
                break;
            case 5430:
                questResId = R.raw.v1_word_quest_ddzj1;
                break;
            case 5440:
                questResId = R.raw.v1_word_quest_ddzj2;
                break;
            case 5450:
                questResId = R.raw.v1_word_quest_v2dj1;
                break;
            case 5460:
                questResId = R.raw.v1_word_quest_v2dj2;
                break;
                
            case 6010:
                questResId = R.raw.v1_brcj1_primary_talk_part_a_quest;
                break;
            case 6013:
                questResId = R.raw.v1_brcj1_primary_talk_part_b_quest;
                break;
            case 6016:
                questResId = R.raw.v1_brcj1_primary_talk_part_c_quest;
                break;
            	
            case 6020:
                questResId = R.raw.v2_brcj2_primary_talk_part_a_quest;
                break;
            case 6023:
                questResId = R.raw.v2_brcj2_primary_talk_part_b_quest;
                break;
            case 6026:
                questResId = R.raw.v2_brcj2_primary_talk_part_c_quest;
                break;
                
            case 5050:
                questResId = R.raw.v2_dajia1_part_a_quest;
                break;
            case 5053:
                questResId = R.raw.v2_dajia1_part_b_quest;
                break;
            case 5056:
                questResId = R.raw.v2_dajia1_part_c_quest;
                break;
            case 5060:
                questResId = R.raw.v1_dajia2_part_a_quest;
                break;
        }
        return questResId;
    }

    /**
     * Only stores the id; all data and progress arrive with loadQuestData.
     */
    public Quest(int questId) {
        this.questId = questId;
    }

    public int getPlanId() {
        return questId;
    }

    public String getTitle() {
        return title;
    }

    public int getPresetClassId() {
        return presetClassId;
    }

    public int getPresetClassVersion() {
        return presetClassVersion;
    }

    public String getActivePeriod() {
        return pushTimeInfo;
    }

    public JSONObject getActivityJson() {
        return pushData;
    }

    public int getQuestVersion() {
        return questVersion;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setPresetClassId(int classId) {
        this.presetClassId = classId;
    }

    /**
     * Persists the new value at once, so compareVersion and a later loadState agree.
     */
    public void setVersionCode(int version) {
        appVersion = version;
        UserPrefs.setQuestValueQuestVersionCode(this.questId, appVersion);
    }

    /**
     * Example: appVersion 2 and questVersion 3 give -1, 3 and 3 give 0, 4 and 3 give 1. Because
     * parseClassInfo sets questVersion to 0, any stored appVersion above 0 counts as ahead for
     * special quests.
     */
    public int compareVersion() {
        if (appVersion < questVersion)
            return VERSION_BEHIND;
        else if (appVersion == questVersion)
            return VERSION_SAME;
        else
            return -VERSION_BEHIND;
    }

    /**
     * True in either direction of mismatch, so it is the same as compareVersion() != VERSION_SAME.
     */
    public boolean isVersionMismatch() {
        return compareVersion() == VERSION_BEHIND || compareVersion() == -VERSION_BEHIND;
    }

    public int getCurrentDay() {
        return currentDay;
    }

    public int getDayCount() {
        return dayCount;
    }

    /**
     * Static and write-only: it persists the five values for planId but leaves every instance's
     * fields as they were.
     */
    public static void saveQuestState(int planId, int questDay, int gainPoint, int questDeadlineTime, int questOpenTime, int questStartTime) {
        UserPrefs.setQuestValueQuestDay(planId, questDay);
        UserPrefs.setQuestValueQuestGainPoint(planId, gainPoint);
        UserPrefs.setQuestValueQuestDeadlineTime(planId, questDeadlineTime);
        UserPrefs.setQuestValueQuestOpenTime(planId, questOpenTime);
        UserPrefs.setQuestValueQuestStartTime(planId, questStartTime);
    }

    /**
     * The values are persisted before the fields change. loadDailyContent then reloads the day
     * item for the new currentDay, which for special quests means reparsing it from UserPrefs.
     */
    public void updateProgress(int questDay, int gainPoint, int questDeadlineTime, int questOpenTime, int questStartTime) {
        saveQuestState(this.questId, questDay, gainPoint, questDeadlineTime, questOpenTime, questStartTime);
        this.currentDay = questDay;
        this.points = gainPoint;
        this.expireTime = questDeadlineTime;
        this.dayEndTime = questOpenTime;
        this.startTime = questStartTime;
        // dayStates is not reloaded here; because setDayState and getStateAt compare slot 15 with
        // the new currentDay, states saved for the previous day now read as STATUS_NONE.
        loadDailyContent();
    }

    /**
     * Keeps the field and UserPrefs in step; callers pass the same list object they modified.
     */
    private void saveRewardRecord(ArrayList<Integer> cnt) {
        rewardRecord = cnt;
        UserPrefs.setQuestMoveDayCnt(questId, cnt);
    }

    /**
     * The field takes the argument while UserPrefs takes currentDay; in addCompletedDay, the only
     * caller shown, both are currentDay.
     */
    private void saveSavedDay(int savedDay) {
        this.savedDay = savedDay;
        UserPrefs.setTodayShareQuest(questId, currentDay);
    }

    private ArrayList<Integer> getRewardRecord() {
        return rewardRecord;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Returns the same field as getDayEndTime, which is persisted under the quest open-time key.
     */
    public int getDayEndSeconds() {
        return dayEndTime;
    }

    public int getDayEndTime() {
        return dayEndTime;
    }

    /**
     * Replaces rather than adds; addPoints computes the new total first.
     */
    public void setGainPoint(int points) {
        this.points = points;
        UserPrefs.setQuestValueQuestGainPoint(this.questId, points);
    }

    /**
     * Negative once expireTime has passed; expireTime 0 gives a large negative number.
     */
    public int getRemainingSeconds() {
        long unixTimestamp = System.currentTimeMillis();
        int now = (int) (unixTimestamp / 1000);
        int seconds = expireTime - now;
        return seconds;
    }

    /**
     * Integer division truncates toward zero: 90000 s gives 1 day, and -90000 s gives -1.
     */
    public int getRemainingDays() {
        return getRemainingSeconds() / 3600 / 24;
    }

    /**
     * Any of the three times still 0 means progress was never saved for this quest.
     */
    public boolean hasAllTimes() {
        return expireTime != 0 && startTime != 0 && dayEndTime != 0;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * Picks the largest whole unit: 90000 s yields the day text for 1, 7300 s yields hours 2, 300
     * s yields minutes 5. Zero or negative seconds fall through every branch to the final fixed
     * text.
     */
    public String getRemainingText() {
        int seconds = getRemainingSeconds();
        int hours = seconds / 3600;
        int days = hours / 24;
        if (days > 0)
            return String.format("%d天", days);

        int remain_minutes = seconds / 60;
        if (hours > 0)
            return String.format("%d小时", hours);
        else if (remain_minutes > 0)
            return String.format("%d分钟", remain_minutes);
        else
            return String.format("无");
    }

    /**
     * Hours are not wrapped at 24: 90061 s gives hours 25, remainder 61 gives minutes 1, so the
     * result is "25:01". Expired time gives "00:00".
     */
    public String getRemainingClock() {
        int seconds = getRemainingSeconds();
        if (seconds <= 0) {
            return "00:00";
        }
        int hours = seconds / 3600;
        String ret = "" + (hours < 10 ? "0" : "") + hours;
        int minutes = (seconds % 3600) / 60;
        ret += (minutes < 10 ? ":0" : ":") + minutes;
        return ret;
    }

    /**
     * Same formatting as getRemainingClock, but counted down to dayEndTime instead of expireTime.
     */
    public String getRemainingClockToDayEnd() {
        long unixTimestamp = System.currentTimeMillis();
        int now = (int) (unixTimestamp / 1000);
        int seconds = dayEndTime - now;
        if (seconds <= 0) {
            return "00:00";
        }
        int hours = seconds / 3600;
        String ret = "" + (hours < 10 ? "0" : "") + hours;
        int minutes = (seconds % 3600) / 60;
        ret += (minutes < 10 ? ":0" : ":") + minutes;
        return ret;
    }

    public boolean isTimeLeft() {
        return getRemainingSeconds() > 0;
    }

    /**
     * Does nothing before loadState has built dayStates. stepIndex must lie in 0 to 14: 15 would
     * overwrite the day stamp, and anything larger throws.
     */
    public void setDayState(int stepIndex, int state) {
        if (this.dayStates == null)
            return;

        // A stamp from an earlier day means the stored states are stale, so all step slots are
        // cleared and restamped with currentDay before this step is written; old states therefore
        // never mix with today's.
        if (this.dayStates.get(MAX_STATE_INDEX) != currentDay) {
            this.dayStates.set(MAX_STATE_INDEX, currentDay);

            // reset all state to STATUS_NONE
            for (int i = 0; i < MAX_STATE_INDEX; i++) {
                this.dayStates.set(i, 0);
            }

            this.dayStates.set(stepIndex, state);
        }
        else {
            this.dayStates.set(stepIndex, state);
        }

        // Persists this one step under currentDay; MAX_STATE_INDEX is passed along to UserPrefs.
        UserPrefs.setStepItem(this.questId, currentDay, stepIndex, state, MAX_STATE_INDEX);
    }

    /**
     * Stale states (stamp not equal to currentDay) read as STATUS_NONE; dayStates must already
     * exist, so loadState has to run first.
     */
    protected int getStateAt(int stepIndex) {
        if (this.dayStates.get(MAX_STATE_INDEX) != currentDay)
            return STATUS_NONE;

        return this.dayStates.get(stepIndex);
    }

    /**
     * Steps that resolve to TAP_SPECIAL are skipped; every other step needs STATUS_THREE. A day
     * with no steps counts as all reached.
     */
    protected boolean isAllRewardReached() {
        int cnt = getStepCount();
        int state;
        for (int i = 0; i < cnt; i++) {
            if (getStepType(i) == STEP_TYPE_TAP_SPECIAL)
                continue;

            state = getDayState(i);
            if (state != STATUS_THREE)
                return false;
        }

        return true;
    }

    /**
     * getDayState never returns NONE once step 0 has a state and returns ONE for step 0 itself, so
     * this is false only when step 0 is unset and the day has two or more steps. Zero or one step
     * always gives true.
     */
    protected boolean isAllStepsDone() {
        int cnt = getStepCount();
        int state;
        for (int i = 0; i < cnt; i++) {
            state = getDayState(i);
            if (state == STATUS_NONE)
                return false;
        }

        return true;
    }

    /**
     * A single step in STATUS_TWO is enough; getDayStatus then reports STATUS_FOUR.
     */
    protected boolean hasChallengeStep() {
        int cnt = getStepCount();
        for (int i = 0; i < cnt; i++) {
            int state = getDayState(i);
            if (state == STATUS_TWO)
                return true;
        }
        return false;
    }

    /**
     * Chooses what a "tap" or "share" step shows today; the result depends on the current day and
     * clock, never on which step or day is asked about.
     */
    protected int getCurrentStepType() {
        if (this.currentDay == this.dayCount - 1) {
            // last day, shows only share
            return STEP_TYPE_SHARE_ALT;
        }

        // Example: relative day 6 has a label, completedDays holds 6, savedDay is 3 and currentDay
        // is 4, so the step becomes TAP_SPECIAL; with savedDay 4 it stays SHARE_ALT. Before the
        // start date rel is -1, which normally has no label.
        int rel = (int) getDaysSinceStart();
        String shareLabelText = shareInfo.get(rel);
        if (shareLabelText != null) {
            boolean isCompleted = isCompletedDay(rel);
            boolean isToday =  (savedDay == this.currentDay);
            if(isCompleted && !isToday)
                return STEP_TYPE_TAP_SPECIAL;
            else
                return STEP_TYPE_SHARE_ALT;
        } else {
            return STEP_TYPE_TAP_ALT;
        }
    }

	/**
	 * True from 600 seconds before dayEndTime onward. Example: dayEndTime 10000 and now 9500 give
	 * 10100 >= 10000, so true.
	 */
	public boolean isNearDayEnd() {
        long unixTimestamp = System.currentTimeMillis();
        int todayPassed = (int) (unixTimestamp / 1000) + 600;
		return todayPassed >= dayEndTime;
	}

    /**
     * See isAllStepsDone for when a day counts as not done; with a single step this is always
     * false.
     */
    public boolean isFirstDayNotStarted() {
        if (this.currentDay == 0 && !isAllStepsDone())
            return true;

        return false;
    }

    /**
     * Compares calendar days since start with the stored day index. Example: currentDay 3 gives
     * true at 5 days elapsed and false at 2. On day 0 any elapsed count of 0 or more gives true.
     */
    public boolean isDayOutOfRange() {
        long days = getDaysSinceStart();

        return days < 0 || days >= this.currentDay;
    }

    /**
     * With dayCount 10, day index 9 is the last day and 10 is past the end.
     */
    public boolean isLastDay() {
        return this.currentDay == this.dayCount - 1;
    }

    /**
     * True for every in-range index, the last day included.
     */
    protected boolean isBeforeLastDay() {
        return this.currentDay < this.dayCount;
    }

    public boolean isAfterLastDay() {
        return this.currentDay >= this.dayCount;
    }

    /**
     * Step 0 ignores its JSON reward_point and pays a fixed 20 when it resolves to SHARE_ALT,
     * otherwise 5. Other steps pay their rewardPoint from JSON, which needs a current day item.
     */
    public int getDayPoints(int stepIndex) {
        if (stepIndex == 0) {
            int type = this.getStepType(stepIndex);
            if (type == STEP_TYPE_SHARE_ALT)
                return 20;
            else
                return 5;
        }
        return getStepItem(stepIndex).rewardPoint;
    }

    /**
     * Until step 0 has a state, step 0 reads as STATUS_ONE and all others as NONE. After that,
     * unset steps read as STATUS_ONE, so NONE is no longer returned. Example: states [2, 0, 3]
     * give 2, 1, 3.
     */
    public int getDayState(int stepIndex) {
        int state = getStateAt(0);
        int ret = STATUS_NONE;

        if (state == STATUS_NONE)
            return stepIndex == 0 ? STATUS_ONE : STATUS_NONE;
        ret = getStateAt(stepIndex);
        if(ret == STATUS_NONE)
            ret = STATUS_ONE;
        return ret;
    }

    /**
     * Returns null when no day item is loaded; an index past the day's steps throws.
     */
    protected StepItem getStepItem(int stepIndex) {
        if (getCurrentDayItem() != null)
            return getCurrentDayItem().steps.get(stepIndex);
        else
            return null;
    }

    /**
     * For special quests a day other than currentDay is reparsed from UserPrefs on each call (see
     * getDayItem).
     */
    public StepItem getStepItemAt(int day, int stepIndex) {
        if (getDayItem(day) != null)
            return getDayItem(day).steps.get(stepIndex);
        else
            return null;
    }

    // 默认为普通课程
    public static boolean isWordQuest(int id) {
        // Must list the same ids as the word-quest entries of getQuestResId.
        switch (id) {
        case 5210:
        case 5220:
        case 5230:
        case 5240:
        case 5250:
        case 5260:
        case 5270:
        case 5290:
        case 5310:
        case 5320:
        case 5330:
        case 5340:
        case 5350:
        case 5360:
        case 5370:
        case 5380:
        case 5390:
        case 5400:
        case 5410:
        case 5420:
        case 5430:
        case 5440:
        case 5450:
        case 5460:
            return true;
        default:
            return false;
        }
    }

    /**
     * "tap" and "share" steps resolve through getCurrentStepType, so for any day they match the
     * type that today's state would give.
     */
    public ArrayList<Integer> findStepsOfType(int day, int type) {
        ArrayList<Integer> ret = new ArrayList<>();
        int size = getStepCountOfDay(day);
        for(int i = 0; i < size; ++i) {
            if(getStepTypeAt(day, i) == type) {
                ret.add(i);
            }
        }
        return ret;
    }

    /**
     * Returns 0 when the day has no data.
     */
    public int getStepCountOfDay(int day) {
        DayItem item = getDayItem(day);
        if (item != null)
            return item.steps.size();
        else
            return 0;
    }

    public int getStepCount() {
        DayItem item = getCurrentDayItem();
        if (item != null)
            return item.steps.size();
        else
            return 0;
    }

    protected DayItem getCurrentDayItem() {
        return currentDayItem;
    }

    /**
     * Resource quests index the days list (null past the end). Special quests return the cached
     * current item for currentDay and reparse any other day from UserPrefs, which also replaces
     * pendingDayItem.
     */
    public DayItem getDayItem(int day) {
        if (!isSpecialQuest(questId)) {
            if (day >= days.size()) {
                return null;
            }

            return days.get(day);
        }

        if(day == currentDay) return currentDayItem;
        return getDayItemFromSource(day, true);
    }

    @Deprecated
    public DayItem getDayItemFromSource(int day, boolean local) {
        if (local) {
            String jsonString = UserPrefs.getPresetClassStep(this.questId, day, presetClassVersion);
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }

            // Cleared first so that a failed parse returns null rather than the item of a
            // previously browsed day.
            pendingDayItem = null;
            loadDayJson(day, jsonString);
            return pendingDayItem;
        } else {
            if (days.size() > day)
                return days.get(day);
            else
                return null;
        }
    }

    @Deprecated
    protected StepItem getStepItemByDay(int day, int stepIndex, boolean local) {
        if (getDayItemFromSource(day, local) != null)
            return getDayItemFromSource(day, local).steps.get(stepIndex);
        else
            return null;
    }

    @Deprecated
    public List<StepItem> getStepsOfDay(int day, boolean local) {
        if(getDayItemFromSource(day, local) != null)
            return getDayItemFromSource(day, local).steps;
        else
            return null;
    }

    /**
     * Needs a loaded current day item; a null item or null mainType throws.
     */
    public int getStepType(int stepIndex) {
        StepItem item = getStepItem(stepIndex);

        return parseStepType(item.mainType);
    }

    public int getStepTypeAt(int day, int stepIndex) {
        StepItem item = getStepItemAt(day, stepIndex);

        return parseStepType(item.mainType);
    }


    /**
     * Matching is exact and case-sensitive; unmatched strings give STEP_TYPE_UNKNOWN, and a null
     * value throws.
     */
    public int parseStepType(String value) {
        if (value.equals("tap"))
            return getCurrentStepType();
        else if (value.equals("share"))
            return getCurrentStepType();
        else if (value.equals("stat_reach"))
            return STEP_TYPE_STAT_REACH;
        else if (value.equals("elem_reach"))
            return STEP_TYPE_ELEM_REACH_ALT;
        else if (value.equals("lesson_reach"))
            return STEP_TYPE_LESSON_REACH_ALT;
        else if (value.equals("res_video"))
            return STEP_TYPE_RES_VIDEO_ALT;
        else if (value.equals("question_video"))
            return STEP_TYPE_QUESTION_VIDEO_ALT;
        else if (value.equals("question_gain_video"))
            return STEP_TYPE_QUESTION_GAIN_VIDEO;
        else if (value.equals("info"))
            return STEP_TYPE_INFO_ALT;
        else if (value.equals("word_play"))
            return STEP_TYPE_WORD_PLAY;
        else if (value.equals("direct_learn"))
            return STEP_TYPE_DIRECT_LEARN_ALT;
        else if (value.equals("direct_challenge"))
            return STEP_TYPE_DIRECT_CHALLENGE_ALT;
        else if (value.equals("direct_challenge_list"))
            return STEP_TYPE_DIRECT_CHALLENGE_LIST;
        else if (value.equals("follow_write"))
            return STEP_TYPE_FOLLOW_WRITE;
        else if (value.equals("listen_write"))
            return STEP_TYPE_LISTEN_WRITE;
        else if (value.equals("res_video_list"))
            return STEP_TYPE_RES_VIDEO_LIST;
        else if (value.equals("question_gain_video_list"))
            return STEP_TYPE_QUESTION_GAIN_VIDEO_LIST;
        else if (value.equals("lesson_star_reach"))
            return STEP_TYPE_LESSON_STAR_REACH;
        else if (value.equals("kana_read"))
            return STEP_TYPE_KANA_READ;
        else if (value.equals("voice_talk_room"))
            return STEP_TYPE_VOICE_TALK_ROOM;
        else if (value.equals("voice_talk_room_dialog"))
            return STEP_TYPE_VOICE_TALK_ROOM_DIALOG;
        else if (value.equals("sale_video_list"))
            return STEP_TYPE_SALE_VIDEO_LIST;
        else if (value.equals("quest_link"))
            return STEP_TYPE_QUEST_LINK;
        else if (value.equals("web_page_survey"))
            return STEP_TYPE_WEB_PAGE_SURVEY;
        else if (value.equals("quest_day_reach"))
            return STEP_TYPE_QUEST_DAY_REACH;
        else if (value.equals("question_page"))
            return STEP_TYPE_QUESTION_PAGE;
        else if (value.equals("question_page_debug"))
            return STEP_TYPE_QUESTION_PAGE_DEBUG;
        else if (value.equals("do_quest_action"))
            return STEP_TYPE_DO_QUEST_ACTION;
        else if (value.equals("hz_learn_with_picture"))
            return STEP_TYPE_HZ_LEARN_WITH_PICTURE;
        else if (value.equals("hz_learn_with_writing"))
            return STEP_TYPE_HZ_LEARN_WITH_WRITING;
        else if (value.equals("hz_hanzi_overview"))
            return STEP_TYPE_HZ_HANZI_OVERVIEW;
        else
            return STEP_TYPE_UNKNOWN;
    }

    @Deprecated
    public int getStepTypeByDay(int day, int stepIndex, boolean local) {
        StepItem item = getStepItemByDay(day, stepIndex, local);
        String main_type = item != null ? item.mainType : "";

        return parseStepType(main_type);
    }

    /**
     * Check-in types take their label from getCheckInText, which does not read its argument.
     */
    public String getStepTitle(int stepIndex)
    {
        int type = getStepType(stepIndex);
        if(type == STEP_TYPE_SHARE_ALT || type == STEP_TYPE_TAP_ALT)
        {
            // check in or check out
            return getCheckInText(stepIndex);
        }
        else
        {
            String title = getStepItem(stepIndex).stepName;
            // Names are "title#name": exactly two parts give the first, e.g. "Video#Lesson 3"
            // gives "Video"; "A#B#C" or a name without '#' is returned whole.
            String[] result = title.split("#");
            if(result.length == 2)
                return result[0];
            else
                return title;
        }
    }

    /**
     * Gives the part after '#': "Video#Lesson 3" gives "Lesson 3". Since split drops trailing
     * empty parts, "a#" has one part and is returned unchanged.
     */
    public String getStepName(int day, int stepIndex)
    {
        String title = getStepItemAt(day, stepIndex).stepName;
        String[] result = title.split("#");
        if(result.length == 2)
            return result[1];
        else
            return title;
    }

    /**
     * Local lookup is decided by the quest_id argument, not by this instance's own id.
     */
    public String getStepTitleAt(int dayNo, int stepIndex, int quest_id) {
        boolean local = isSpecialQuest(quest_id);

        int type = getStepTypeByDay(dayNo, stepIndex, local);
        if(type == STEP_TYPE_SHARE_ALT || type == STEP_TYPE_TAP_ALT)
        {
            // check in or check out
            return getCheckInText(dayNo);
        }
        else
        {
            String title = getStepItemByDay(dayNo, stepIndex, local).stepName;
            String[] result = title.split("#");
            if(result.length == 2)
                return result[0];
            else
                return title;
        }
    }

    public String getStepNameCurrent(int stepIndex) {
        return getStepName(currentDay, stepIndex);
    }

    public String getMainType(int stepIndex) {
        StepItem item = getStepItem(stepIndex);

        return item.mainType;
    }

    /**
     * getInt throws JSONException when "elem" is missing or not numeric, and that is logged and
     * turned into 0; a missing step item throws NullPointerException, which is not caught.
     */
    public int getElem(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getInt("elem");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null rather than an empty list when "lesson" is missing or holds a non-integer.
     */
    public ArrayList<Integer> getLessonIds(int stepIndex) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<Integer>();
            StepItem item = getStepItem(stepIndex);
            JSONArray lessonNumArr = item.config.getJSONArray("lesson");
            for (int i = 0; i < lessonNumArr.length(); i++) {
                lessonIds.add(lessonNumArr.getInt(i));
            }

            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Integer> getLessonIdsAt(int day, int stepIndex) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<Integer>();
            StepItem item = getStepItemAt(day, stepIndex);
            JSONArray lessonNumArr = item.config.getJSONArray("lesson");
            for (int i = 0; i < lessonNumArr.length(); i++) {
                lessonIds.add(lessonNumArr.getInt(i));
            }

            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getLessonNo(int stepIndex) {
        return getDialogLessonNo(currentDay, stepIndex);
    }

    /**
     * Like the other lookups of the current day, this needs currentDayItem; on a missing key it
     * prints the trace and returns null.
     */
    public JSONObject getLessonList(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getJSONObject("lesson_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads lesson_no inside the nested talk_room object; a missing object or key gives 0.
     */
    public int getDialogLessonNo(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getInt("lesson_no");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public JSONObject getLessonListAt(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getJSONObject("lesson_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getStar(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getInt("star");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unlike most getters, a missing good_id is swallowed silently and gives 0.
     */
    public int getGoodId(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getInt("good_id");
        } catch (JSONException e) {
        }
        return 0;
    }

    public int getCourseGoodId(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getInt("good_id");
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * Missing keys give the empty string after printing the trace.
     */
    public String getUrl(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSurveyCode(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getString("survey_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getMsg(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getInfoText(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Missing sale_msg is swallowed silently and gives the empty string.
     */
    public String getSaleContent(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getString("sale_msg");
        } catch (JSONException e) {
        }
        return "";
    }

    public String getCoursePromoText(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getString("sale_msg");
        } catch (JSONException e) {
        }
        return "";
    }

    public String getLearnHint(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getString("learn_hint");
        } catch (JSONException e) {
        }
        return "";
    }

    public String getLearnHintAt(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getString("learn_hint");
        } catch (JSONException e) {
        }
        return "";
    }

    public String getQuestKey(int stepIndex) {
        return getQuestKeyAt(currentDay, stepIndex);
    }

    public String getQuestKeyAt(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getString("quest_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * optString returns the empty string for a missing key without throwing.
     */
    public String getRequire(int stepIndex) {
        StepItem item = getStepItem(stepIndex);
        return item.config.optString("require");
    }

    public String getRequireConfig(int day, int stepIndex) {
        StepItem item = getStepItemAt(day, stepIndex);
        return item.config.optString("require");
    }

    public int getQuestDay(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getInt("quest_day");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A missing quest_id gives 0 without printing a trace.
     */
    public int getQuestId(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getInt("quest_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getGainPointLimit(int stepIndex) {
        return getGainPointLimitAt(currentDay, stepIndex);
    }

    public int getGainPointLimitAt(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getInt("gain_point_limit");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getSubmitRequire(int stepIndex) {
        StepItem item = getStepItem(stepIndex);
        return item.config.optString("submit_require");
    }

    public String getQuestionSubmitRequire(int day, int stepIndex) {
        StepItem item = getStepItemAt(day, stepIndex);
        return item.config.optString("submit_require");
    }

    /**
     * optInt gives 0 when repeat is missing or not numeric.
     */
    public int getRepeat(int stepIndex) {
        StepItem item = getStepItem(stepIndex);
        return item.config.optInt("repeat");
    }

    public int getHandwritingRepeatCount(int day, int stepIndex) {
        StepItem item = getStepItemAt(day, stepIndex);
        return item.config.optInt("repeat");
    }

    public String getInputPassRate(int stepIndex) {
        StepItem item = getStepItem(stepIndex);
        return item.config.optString("input_pass_rate");
    }

    public String getInputPassRateAt(int day, int stepIndex) {
        StepItem item = getStepItemAt(day, stepIndex);
        return item.config.optString("input_pass_rate");
    }

    public int getQuestionPageId(int stepIndex) {
        StepItem item = getStepItem(stepIndex);
        return item.config.optInt("question_page_id");
    }

    public int getQuestionPageIdAt(int day, int stepIndex) {
        StepItem item = getStepItemAt(day, stepIndex);
        return item.config.optInt("question_page_id");
    }

    public String getQuestionPageType(int stepIndex) {
        StepItem item = getStepItem(stepIndex);
        return item.config.optString("question_page_type");
    }

    public String getQuestionPageTypeAt(int day, int stepIndex) {
        StepItem item = getStepItemAt(day, stepIndex);
        return item.config.optString("question_page_type");
    }

    public String getFailMsg(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getString("fail_msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Delegates to the day-based version with currentDay, so both read the same vdata_names array.
     */
    public ArrayList<String> getVdataNames(int stepIndex) {
        return getVdataTitles(currentDay, stepIndex);
    }

    public ArrayList<String> getVdataTitles(int day, int stepIndex) {
        try {
            ArrayList<String> namesList = new ArrayList<String>();
            StepItem item = getStepItemAt(day, stepIndex);
            JSONArray nameArr = item.config.getJSONArray("vdata_names");
            for (int i = 0; i < nameArr.length(); i++) {
                namesList.add(nameArr.getString(i));
            }

            return namesList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Integer> getVdataIds(int stepIndex) {
        return getVdataIdsAt(currentDay, stepIndex);
    }

    public ArrayList<Integer> getVdataIdsAt(int day, int stepIndex) {
        try {
            ArrayList<Integer> vdataIdList = new ArrayList<Integer>();
            StepItem item = getStepItemAt(day, stepIndex);
            JSONArray idArr = item.config.getJSONArray("vdata_ids");
            for (int i = 0; i < idArr.length(); i++) {
                vdataIdList.add(idArr.getInt(i));
            }

            return vdataIdList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getVdataId(int stepIndex) {
        return getVdataIdAt(currentDay, stepIndex);
    }

    public int getVdataIdAt(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getInt("vdata_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getImageUrlCurrent(int stepIndex) {
        return getImageUrl(currentDay, stepIndex);
    }

    /**
     * All talk_room getters read one nested object; a missing object or key returns their default
     * after printing the trace.
     */
    public String getImageUrl(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("image_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getDataPathCurrent(int stepIndex) {
        return getDataPath(currentDay, stepIndex);
    }

    public String getDataPath(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("data_path");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getTitleCurrent(int stepIndex) {
        return getTalkTitle(currentDay, stepIndex);
    }

    public String getTalkTitle(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getImageNameCurrent(int stepIndex) {
        return getImageName(currentDay, stepIndex);
    }

    public String getImageName(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("image_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getTalkTypeCurrent(int stepIndex) {
        return getContentType(currentDay, stepIndex);
    }

    public String getContentType(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getMessageTypeCurrent(int stepIndex) {
        return getMessageType(currentDay, stepIndex);
    }

    /**
     * A missing talk_room or message_type falls back to "voice" silently.
     */
    public String getMessageType(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("message_type");
        } catch (JSONException e) {
        }
        return "voice";
    }

    public String getMessageTextCurrent(int stepIndex) {
        return getMessageText(currentDay, stepIndex);
    }

    public String getMessageText(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("message_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getThemeCurrent(int stepIndex) {
        return getTalkRoomTheme(currentDay, stepIndex);
    }

    public String getTalkRoomTheme(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("theme");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getTalkGroupTagCurrent(int stepIndex) {
        return getTalkGroupTag(currentDay, stepIndex);
    }

    public String getTalkGroupTag(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getString("talk_group_tag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Always reads the step through the UserPrefs path. optInt gives 0 for a missing or
     * non-numeric tag. Tags 1 to 999 give planId * 1000 + tag, e.g. plan 40012 and tag 7 give
     * 40012007; anything else gives 0.
     */
    public int getTalkGroupId(int day, int stepIndex) {
        StepItem item = getStepItemByDay(day, stepIndex, true);
        JSONObject talkRoomObj = item.config.optJSONObject("talk_room");
        if(talkRoomObj == null) {
            return 0;
        }

        int talkTag = talkRoomObj.optInt("talk_group_tag");
        return talkTag > 0 && talkTag < 1000 ? getPlanId() * 1000 + talkTag : 0;
    }

    /**
     * A numeric tag from 1 to 999 becomes "G" + ((presetClassId + 40000) * 1000 + tag):
     * presetClassId 12 and tag 7 give "G40012007". Any other tag yields the empty string.
     */
    public String getTalkGroupKey(int stepIndex) {
        String content = "";
        try {
            StepItem item = getStepItemAt(currentDay, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            content = talkRoomObj.getString("talk_group_tag");
            if (AppUtils.isNumeric(content)) {
                int talkTag = Integer.parseInt(content);
                if (talkTag > 0 && talkTag < 1000) {
                    talkTag += (presetClassId + 40000) * 1000;
                    return "G" + talkTag;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same key rule as getTalkGroupKey, for any day.
     */
    public String getTalkGroupKeyAt(int day, int stepIndex) {
        String content = "";
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            content = talkRoomObj.getString("talk_group_tag");
            if (AppUtils.isNumeric(content)) {
                int talkTag = Integer.parseInt(content);
                if (talkTag > 0 && talkTag < 1000) {
                    talkTag += (presetClassId + 40000) * 1000;
                    return "G" + talkTag;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getChallengeMode(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getInt("challenge_mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getWordsMode(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getInt("challenge_mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null when challenge_methods is missing or holds a non-integer.
     */
    public ArrayList<Integer> getChallengeMethods(int stepIndex) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<Integer>();
            StepItem item = getStepItem(stepIndex);
            JSONArray methodNumArr = item.config.getJSONArray("challenge_methods");
            for (int i = 0; i < methodNumArr.length(); i++) {
                lessonIds.add(methodNumArr.getInt(i));
            }

            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Integer> getMethodList(int day, int stepIndex) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<Integer>();
            StepItem item = getStepItemAt(day, stepIndex);
            JSONArray methodNumArr = item.config.getJSONArray("challenge_methods");
            for (int i = 0; i < methodNumArr.length(); i++) {
                lessonIds.add(methodNumArr.getInt(i));
            }

            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Missing list_base is swallowed silently and gives the empty string.
     */
    public String getListBase(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getString("list_base");
        } catch (JSONException e) {
        }
        return "";
    }

    public String getWordListName(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getString("list_base");
        } catch (JSONException e) {
        }
        return "";
    }

    public ArrayList<Integer> getListIds(int stepIndex) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<Integer>();
            StepItem item = getStepItem(stepIndex);
            JSONArray listNumArr = item.config.getJSONArray("list");
            for (int i = 0; i < listNumArr.length(); i++) {
                lessonIds.add(listNumArr.getInt(i));
            }

            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Integer> getWordIds(int day, int stepIndex) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<Integer>();
            StepItem item = getStepItemAt(day, stepIndex);
            JSONArray listNumArr = item.config.getJSONArray("list");
            for (int i = 0; i < listNumArr.length(); i++) {
                lessonIds.add(listNumArr.getInt(i));
            }

            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getRecordAverageLength(int stepIndex) {
        return getAverageRecordLength(currentDay, stepIndex);
    }

    /**
     * Missing values give 0 after printing the trace.
     */
    public int getAverageRecordLength(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject talkRoomObj = item.config.getJSONObject("talk_room");
            return talkRoomObj.getInt("record_average_length");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*
     ** 任务提示语
     */
    public String getTipMessage() {
        // STATUS_THREE, STATUS_FOUR and any other value get the empty string. STATUS_SIX gives a
        // behind-schedule text only for special quests whose elapsed days fall outside the range
        // that isDayOutOfRange allows.
        switch (getDayStatus()) {
            case STATUS_ONE:
                return "开始我们的任务吧！";

            case STATUS_TWO:
                return "请完成今日任务";

            case STATUS_FIVE:
                return "今日任务已全部完成";

            case STATUS_SIX:
                if (isSpecialQuest(getPlanId()) && isDayOutOfRange()) {
                    return "慢于推荐进度，请加速";
                }
                return "今日任务已全部完成";

            case STATUS_SEVEN:
                return "领取终极奖励吧";

            case STATUS_EIGHT:
                return "任务已过期，点击复活";

            case STATUS_NINE:
                return "有新版任务，请升级";

            case STATUS_TEN:
                return "请升级到最新版，开始任务";

            case STATUS_ELEVEN:
                return "请领取今日的任务";

            default:
                return "";
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. Example: a resource quest with
     * equal versions, time left, currentDay 2 of 10, five minutes before dayEndTime and step 0
     * unset falls through to STATUS_TWO.
     */
    public int getDayStatus() {
        if (isSpecialQuest(this.questId)) {
            // A special quest with no class info or no step data for an in-range day reports
            // STATUS_ELEVEN before any version or time check.
            if (dayCount == 0) {
                return STATUS_ELEVEN;
            }
            if (getCurrentDayItem() == null && !isAfterLastDay()) {
                return STATUS_ELEVEN;
            }
        }

        if (compareVersion() == VERSION_BEHIND)
            return STATUS_NINE;

        if (compareVersion() == -VERSION_BEHIND)
            return STATUS_TEN;

        if (!isTimeLeft())
            return STATUS_EIGHT;

        if (isAfterLastDay()) {
            return STATUS_SEVEN;
        }

        // More than ten minutes before dayEndTime the step checks below are never reached and
        // STATUS_SIX is returned.
        if (!isNearDayEnd())
            return STATUS_SIX;

        if (!isAllStepsDone()) {
            if (this.currentDay == 0)
                return STATUS_ONE;
            else
                return STATUS_TWO;
        } else {
            if (hasChallengeStep())
                return STATUS_FOUR;

            if (isAllRewardReached())
                return STATUS_FIVE;
            else
                return STATUS_THREE;
        }
    }

    public String getDescriptionAt(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getDescription(int stepIndex) {
        return getDescriptionAt(currentDay, stepIndex);
    }

    public int getExpireSeconds() {
        return expireTime;
    }

    public ArrayList<String> getKanas(int stepIndex) {
        try {
            ArrayList<String> kanas = new ArrayList<String>();
            StepItem item = getStepItem(stepIndex);
            JSONArray kanaArr = item.config.getJSONArray("kanas");
            for (int i = 0; i < kanaArr.length(); i++) {
                kanas.add(kanaArr.getString(i));
            }

            return kanas;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<String> getKanasAt(int day, int stepIndex) {
        try {
            ArrayList<String> kanas = new ArrayList<String>();
            StepItem item = getStepItemAt(day, stepIndex);
            JSONArray kanaArr = item.config.getJSONArray("kanas");
            for (int i = 0; i < kanaArr.length(); i++) {
                kanas.add(kanaArr.getString(i));
            }

            return kanas;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getVoiceUrlCurrent(int stepIndex) {
        return getVoiceUrl(currentDay, stepIndex);
    }

    public String getVoiceUrl(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return item.config.getString("voice_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getEvalSceneIdx(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return item.config.getInt("eval_s_scene_idx");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public ArrayList<Integer> getAuthScenesAt(int day, int stepIndex) {
        try {
            ArrayList<Integer> authScenes = new ArrayList<Integer>();
            StepItem item = getStepItemAt(day, stepIndex);
            JSONArray sceneArr = item.config.getJSONArray("auth_scenes");
            for (int i = 0; i < sceneArr.length(); i++) {
                authScenes.add(sceneArr.getInt(i));
            }

            return authScenes;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Integer> getAuthScenes(int stepIndex) {
        try {
            ArrayList<Integer> authScenes = new ArrayList<Integer>();
            StepItem item = getStepItem(stepIndex);
            JSONArray sceneArr = item.config.getJSONArray("auth_scenes");
            for (int i = 0; i < sceneArr.length(); i++) {
                authScenes.add(sceneArr.getInt(i));
            }

            return authScenes;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public WordList getHandwritingWords(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            JSONObject config = item.config;
            return new WordList(config.getJSONArray("words"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public WordList getHandwritingWordsAt(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            JSONObject config = item.config;
            return new WordList(config.getJSONArray("words"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the [count, lastUnixSeconds] record. The count is dropped to 0 when the stored
     * day-of-year differs from today's or is negative, so the bonus is 10 + 10 * count: count 3 on
     * the same day gives 40, and a new day gives 10. rewardRecord must already be loaded.
     */
    public int getStreakBonus() {
        ArrayList<Integer> moveDayCnt = getRewardRecord();
        int size = moveDayCnt.size();
        int count = 0;
        if (size == 2) {
            count = moveDayCnt.get(0);
            int lastday = moveDayCnt.get(1);

            Calendar oldCal = Calendar.getInstance();
            long lastdateTime = (long) lastday * 1000;
            oldCal.setTimeInMillis(lastdateTime);
            int oldDay = oldCal.get(Calendar.DAY_OF_YEAR);

            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(System.currentTimeMillis());
            int todayDay = todayCal.get(Calendar.DAY_OF_YEAR);

            if ((todayDay != oldDay) || count < 0) {
                count = 0;
            }
        }

        return 10 + 10 * count;
    }

    /**
     * A record that is not exactly two entries becomes [1, now]. On the same day-of-year the count
     * rises and the first timestamp is kept: [2, t] becomes [3, t]. On a new day it restarts at
     * [1, now]. Each branch persists through saveRewardRecord.
     */
    public void updateStreak() {
        ArrayList<Integer> lastMoveDayCnt = getRewardRecord();
        int size = lastMoveDayCnt.size();
        int lastday = 0;
        int count = 0;
        if (size != 2) {
            lastMoveDayCnt.clear();
            long unixTimestamp = System.currentTimeMillis();
            count = 1;
            lastday = (int) (unixTimestamp / 1000);
            lastMoveDayCnt.add(count);
            lastMoveDayCnt.add(lastday);
            saveRewardRecord(lastMoveDayCnt);
        } else {
            count = lastMoveDayCnt.get(0);
            lastday = lastMoveDayCnt.get(1);

            Calendar oldCal = Calendar.getInstance();
            long lastdateTime = (long) lastday * 1000;
            oldCal.setTimeInMillis(lastdateTime);
            int oldDay = oldCal.get(Calendar.DAY_OF_YEAR);

            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(System.currentTimeMillis());
            int todayDay = todayCal.get(Calendar.DAY_OF_YEAR);

            if (todayDay != oldDay) {
                long unixTimestamp = System.currentTimeMillis();
                lastday = (int) (unixTimestamp / 1000);
                count = 1;
            } else {
                count++;
            }

            lastMoveDayCnt.clear();

            lastMoveDayCnt.add(count);
            lastMoveDayCnt.add(lastday);
            saveRewardRecord(lastMoveDayCnt);
        }
    }

    /**
     * passed is whole days since expireTime (negative before it) and is capped at 14 only from
     * above. Example: currentDay 12, 3 days late: multi 2, so 5 + 24 + 6 = 35; with reward 30 it
     * becomes (int)(0.8 * 30) = 24. The floor of 5 is applied last, so reward 4 still yields 5.
     */
    public int calcReward(int reward) {
        int current = currentDay;

        long unixTimestamp = System.currentTimeMillis();
        int now = (int) (unixTimestamp / 1000);
        int passed = (now - expireTime) / 3600 / 24;
        int delay = passed > 14 ? 14 : passed;

        int base = 5;
        int multi = 1 + current / 10;
        int todayPay = base + current * multi + delay * multi;
        int maxPay = 40;

        if (todayPay > maxPay)
            todayPay = maxPay;
        if (todayPay > reward)
            todayPay = (int) (0.8 * reward);
        if (todayPay < base)
            todayPay = base;

        return todayPay;
    }

    /**
     * The state is set before points are added; getDayPoints for step 0 depends on the current
     * step type, not on this state.
     */
    public void finishDay(int stepIndex) {
        setDayState(stepIndex, STATUS_THREE);
        addPoints(stepIndex);
    }

    /**
     * The relative day is stored as is, so before the start date it records -1.
     */
    public void markCompletedToday() {
        long delta = getDaysSinceStart();
        addCompletedDay((int) (delta));
    }

    public void resetAll() {
        resetTodayProgress();
        resetCompleted();
    }

    /**
     * Clears only steps 0 to 4; slots 5 to 14 keep their values unless the day stamp changed.
     */
    protected void resetTodayProgress() {
        setDayState(0, STATUS_NONE);
        setDayState(1, STATUS_NONE);
        setDayState(2, STATUS_NONE);
        setDayState(3, STATUS_NONE);
        setDayState(4, STATUS_NONE);
    }

    protected void resetCompleted() {
        this.setCompletedDays(new ArrayList<Integer>());
    }

    // whole days from the start date to today, with the day boundary at 3:00; -1 before the start
    public long getDaysSinceStart() {
        // calculate the today
        long unixTimestamp = System.currentTimeMillis();
        Date startDate = new Date(unixTimestamp);

        Calendar start = Calendar.getInstance();
        // The stored start time is truncated to local midnight, and the local variable named
        // startTime shadows the field from here on.
        start.setTimeInMillis(((long) startTime) * 1000);

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        long startTime = start.getTimeInMillis() / 1000;
        Calendar now = Calendar.getInstance();

        int hours = 3;
        // Shifting now back three hours before truncating makes 00:00 to 02:59 count as the
        // previous day. Example: start Monday 15:00, now Wednesday 02:00 gives Tuesday midnight,
        // so 1 day.
        now.add(Calendar.HOUR, -hours);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        long currentTime = now.getTimeInMillis() / 1000;

        long delta = (currentTime - startTime) / 3600 / 24;
        if (delta >= 0) {
            return delta;
        }

        return -1;
    }

    /**
     * The argument is not read. On the last day, key 999 must exist in shareInfo; setDefaultShare
     * adds it for special quests, while resource quests get it only from share_info, and a missing
     * key gives null.
     */
    protected String getCheckInText(int day)
    {
        if (this.currentDay == this.dayCount - 1) {
            // last day
            return shareInfo.get(999);
        }

        int rel = (int) getDaysSinceStart();

        String ret = shareInfo.get(rel);
        if(ret != null)
        {
            return ret;
        }
        else
            return "打卡";
    }

    /**
     * Binary search needs sorted input, hence the in-place sort; completedDays must have been
     * loaded by loadState.
     */
    protected boolean isCompletedDay(int index) {
        ArrayList<Integer> shareStat = completedDays;
        Collections.sort(shareStat);
        return Collections.binarySearch(shareStat, index) >= 0;
    }

    private void setCompletedDays(ArrayList<Integer> shareStat) {
        this.completedDays = shareStat;
        UserPrefs.setLocalQuestShareStat(this.questId, shareStat);
    }

    /**
     * A duplicate index returns early without saving, so savedDay stays unchanged too. A new index
     * is appended, the list is resorted, and it is persisted together with savedDay.
     */
    protected void addCompletedDay(int index) {
        ArrayList<Integer> shareStat = completedDays;
        Collections.sort(shareStat);
        boolean isNewItem = Collections.binarySearch(shareStat, index) < 0;
        if (!isNewItem)
            return;

        shareStat.add(index);
        Collections.sort(shareStat);
        setCompletedDays(shareStat);
        saveSavedDay(currentDay);
    }

    /**
     * Adds this step's reward to the running total and persists the result through setGainPoint.
     */
    protected void addPoints(int stepIndex) {
        int pointGain = getDayPoints(stepIndex);
        points += pointGain;
        setGainPoint(points);
    }

    /**
     * getVdataId returns 0 for a missing vdata_id, so such a step yields an empty list here.
     */
    public ArrayList<VideoItem> buildVideoList(int id, String name) {
        ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();

        if (id == 0) {
            return videoList;
        }

        VideoItem item = new VideoItem(name, id);
        videoList.add(item);

        return videoList;
    }

    /**
     * Pairs ids and names by position and stops at the shorter list: 3 ids and 2 names give 2
     * items. A null list gives an empty result.
     */
    public ArrayList<VideoItem> buildVideoListFromIds(ArrayList<Integer> ids, ArrayList<String> names) {
        ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
        if (ids == null || names == null) {
            return videoList;
        }
        for (int i = 0; i < ids.size() && i < names.size(); i++)
        {
            VideoItem item = new VideoItem(names.get(i), ids.get(i));
            videoList.add(item);
        }

        return videoList;
    }

    /**
     * Single-video types use vdata_id, and list types use the vdata_ids and vdata_names arrays;
     * any other type yields a playlist with no videos. The title follows getStepTitle, so check-in
     * steps get their label.
     */
    public VideoPlayList buildPlaylist(int stepIndex, int playModel) {
        int type = getStepType(stepIndex);

        ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
        if (type == STEP_TYPE_RES_VIDEO_ALT
                || type == STEP_TYPE_QUESTION_VIDEO_ALT
                || type == STEP_TYPE_QUESTION_GAIN_VIDEO) {
            videoList = buildVideoList(getVdataId(stepIndex), getStepNameCurrent(stepIndex));
        }
        else if (type == STEP_TYPE_SALE_VIDEO_LIST
                || type == STEP_TYPE_VOICE_TALK_ROOM
                || type == STEP_TYPE_RES_VIDEO_LIST
                || type == STEP_TYPE_QUESTION_GAIN_VIDEO_LIST) {
            videoList = buildVideoListFromIds(getVdataIds(stepIndex), getVdataNames(stepIndex));
        }

        String title = getStepTitle(stepIndex);
        VideoPlayList playList = new VideoPlayList(title, playModel, videoList);

        return playList;
    }

    /**
     * Same type split as buildPlaylist, for any day, but with a fixed title.
     */
    public VideoPlayList getVideoPlayList(int day, int stepIndex, int playModel) {
        int type = getStepTypeAt(day, stepIndex);

        ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
        if (type == STEP_TYPE_RES_VIDEO_ALT
                || type == STEP_TYPE_QUESTION_VIDEO_ALT
                || type == STEP_TYPE_QUESTION_GAIN_VIDEO) {
            videoList = buildVideoList(getVdataIdAt(day, stepIndex), getStepName(day, stepIndex));
        }
        else if (type == STEP_TYPE_SALE_VIDEO_LIST
                || type == STEP_TYPE_VOICE_TALK_ROOM
                || type == STEP_TYPE_RES_VIDEO_LIST
                || type == STEP_TYPE_QUESTION_GAIN_VIDEO_LIST) {
            videoList = buildVideoListFromIds(getVdataIdsAt(day, stepIndex), getVdataTitles(day, stepIndex));
        }

        VideoPlayList playList = new VideoPlayList("视频播放列表", playModel, videoList);

        return playList;
    }

    /**
     * Returns null when the step has no "question" array.
     */
    public QuestionList getQuestionList(int day, int stepIndex) {
        try {
            StepItem item = getStepItemAt(day, stepIndex);
            return new QuestionList(item.config.getJSONArray("question"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public QuestionList getQuestions(int stepIndex) {
        try {
            StepItem item = getStepItem(stepIndex);
            return new QuestionList(item.config.getJSONArray("question"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A resource whose quest_id differs from the requested id is rejected before any field
     * changes. A failure after parsing has begun can leave shareInfo, hints or days already
     * replaced while title and versions keep their old values.
     */
    private boolean loadQuest(int questId) {
        String jsonString = AppUtils.readRawResourceText(getQuestResId(questId));
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONObject questInfo = root.getJSONObject("quest_info");
            int planId = questInfo.getInt("quest_id");
            if (planId != questId)
                return false;
            String title = questInfo.getString("title");
            int version = questInfo.optInt("version_code");

            parseShareInfoFromJson(root);

            // hints_info is required here; its absence throws and makes the load fail.
            JSONObject hintInfo = root.getJSONObject("hints_info");
            parseHints(hintInfo);

            parseDaysFromJson(root);

            this.questVersion = version;
            this.questId = questId;
            this.title = title;

            // loadState must come before loadDailyContent, because loadDailyContent picks the
            // day item by the currentDay that loadState reads back.
            this.loadState();
            loadDailyContent();

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * dayCount counts array entries, and days is indexed by array position; day_cnt is stored only
     * as dayNumber and is not used for lookup.
     */
    private void parseDaysFromJson(final JSONObject json) throws JSONException {
        this.days = new ArrayList<>();
        this.dayCount = 0;

        JSONArray dailyList = json.getJSONArray("daily_list");
        for (int i = 0; i < dailyList.length(); i++) {
            JSONObject day = dailyList.getJSONObject(i);
            int dayNo = day.getInt("day_cnt");

            DayItem dayItem = new DayItem();
            dayItem.dayNumber = dayNo;
            dayItem.steps = new ArrayList<>();
            JSONArray arr = day.getJSONArray("step_list");
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                StepItem item = new StepItem();
                item.stepName = obj.getString("step_name");
                item.mainType = obj.getString("main_type");
                item.config = obj.getJSONObject("config");
                item.rewardPoint = obj.getInt("reward_point");
                dayItem.steps.add(item);
            }
            this.days.add(dayItem);
            this.dayCount++;
        }
    }

    /**
     * Always reports success, even when UserPrefs holds nothing. In that case dayCount stays 0 and
     * getDayStatus gives STATUS_ELEVEN.
     */
    private boolean loadDayData(int planId, int dayNo) {
        this.questId = planId;

        String jsonString = UserPrefs.getClassInfo(planId);
        if (!TextUtils.isEmpty(jsonString)) {
            // parseClassInfo must run first: it sets presetClassVersion, which the step lookup on
            // the next line uses as part of its key.
            parseClassInfo(jsonString);

            jsonString = UserPrefs.getPresetClassStep(planId, dayNo, presetClassVersion);
            if (!TextUtils.isEmpty(jsonString)) {
                // parsePresetClassStep sets currentDay to dayNo, while dayStates was stamped by
                // loadState with the stored day; if they differ, step states read as NONE.
                this.parsePresetClassStep(dayNo, jsonString);
            }
        }

        return true;
    }

    /**
     * dayNo is used only for special quests; resource quests always resume at the stored
     * currentDay.
     */
    public boolean loadQuestData(int planId, int dayNo) {
        if(isSpecialQuest(planId)) {
            return this.loadDayData(planId, dayNo);
        }
        else {
            return this.loadQuest(planId);
        }
    }

    /**
     * The argument is JSON text. class_id, preset_class_info and its title, daily_list_size and
     * preset_class_version_code are required. The push fields are assigned before the title is
     * read, so a failure on a missing title still leaves them changed.
     */
    public boolean parseClassInfo(String resId) {
        try {
            JSONObject root = new JSONObject(resId);
            int classId = root.getInt("class_id");
            JSONObject presetClassInfo = root.getJSONObject("preset_class_info");

            // push info
            JSONObject date = root.optJSONObject("push_info");
            if (date != null) {
                this.pushTimeInfo = date.optString("time_info");
                this.pushData = date.optJSONObject("data");
            } else {
                this.pushTimeInfo = "";
                this.pushData = null;
            }

            String title = presetClassInfo.getString("title");
            int dayCount = presetClassInfo.getInt("daily_list_size");
            int version = presetClassInfo.getInt("preset_class_version_code");

            // Special quests get only the last-day label 999, so other days fall back to the
            // default check-in text.
            setDefaultShare();
            this.questVersion = 0;
            this.title = title;
            this.dayCount = dayCount;
            this.presetClassId = classId;
            this.presetClassVersion = version;

            this.loadState();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * optString gives the empty string for any hint key that is absent.
     */
    private void parseHints(JSONObject hintInfo) throws JSONException {
        Map<String, String> hints = new HashMap<String, String>();
        hints.put("all_start", hintInfo.optString("all_start"));
        hints.put("day_start", hintInfo.optString("day_start"));
        hints.put("day_normal", hintInfo.optString("day_normal"));
        hints.put("reward_pick", hintInfo.optString("reward_pick"));
        hints.put("day_end_hint", hintInfo.optString("day_end_hint"));
        hints.put("day_end", hintInfo.optString("day_end"));
        hints.put("all_end", hintInfo.optString("all_end"));
        hints.put("all_fail", hintInfo.optString("all_fail"));

        this.hints = hints;
    }

    /**
     * Keys must be integer strings; a non-numeric key throws NumberFormatException, which the
     * JSONException catch in loadQuest does not handle.
     */
    private void parseShareInfoFromJson(final JSONObject json) throws JSONException {
        Map<Integer, String> shares = new HashMap<Integer, String>();
        JSONObject share = json.getJSONObject("share_info");
        for (Iterator it = share.keys(); it.hasNext(); ) {
            String rel = (String) it.next();
            int index = Integer.parseInt(rel);
            shares.put(index, share.getString(rel));
        }

        this.shareInfo = shares;
    }

    private void setDefaultShare() {
        Map<Integer, String> shares = new HashMap<Integer, String>();
        shares.put(999, "任务达成");
        this.shareInfo = shares;
    }

    /**
     * Must run after questId is set. dayStates is rebuilt as fifteen step states for the stored
     * currentDay followed by that day as the stamp, which setDayState and getStateAt check.
     */
    public void loadState() {
        this.currentDay = UserPrefs.getQuestValueQuestDay(this.questId);
        this.points = UserPrefs.getQuestValueQuestGainPoint(this.questId);
        this.expireTime = UserPrefs.getQuestValueQuestDeadlineTime(this.questId);
        this.dayEndTime = UserPrefs.getQuestValueQuestOpenTime(this.questId);
        this.startTime = UserPrefs.getQuestValueQuestStartTime(this.questId);

        this.appVersion = UserPrefs.getQuestValueQuestVersionCode(this.questId);
        this.savedDay = UserPrefs.getTodayShareQuest(this.questId);

        this.completedDays = UserPrefs.getLocalQuestShareStat(this.questId);

        ArrayList<Integer> items = new ArrayList<Integer>();
        this.dayStates = items;

        items.add(UserPrefs.getStepItem(this.questId, currentDay, 0));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 1));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 2));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 3));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 4));

        items.add(UserPrefs.getStepItem(this.questId, currentDay, 5));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 6));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 7));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 8));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 9));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 10));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 11));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 12));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 13));
        items.add(UserPrefs.getStepItem(this.questId, currentDay, 14));

        items.add(currentDay);

        this.rewardRecord = UserPrefs.getQuestMoveDayCnt(this.questId);
    }

    /**
     * For special quests the item is cleared first, so a missing or unparsable UserPrefs entry
     * leaves it null instead of showing the previous day.
     */
    public void loadDailyContent() {
        if(!isSpecialQuest(this.questId)) {
            if(currentDay < days.size()) {
                this.currentDayItem = days.get(currentDay);
            }
            else {
                this.currentDayItem = null;
            }
        } else {
            String jsonString = UserPrefs.getPresetClassStep(this.questId, this.currentDay, this.presetClassVersion);
            this.currentDayItem = null;
            if (!TextUtils.isEmpty(jsonString)) {
                this.parsePresetClassStep(this.currentDay, jsonString);
            }
        }
    }

    /**
     * Only fields change; nothing is persisted. Example: now 1000000 gives expireTime 3592000 and
     * dayEndTime and startTime 913600. For special quests days is empty, so currentDay becomes 0.
     */
    public void markFinished() {
        long unixTimestamp = System.currentTimeMillis();
        int now = (int) (unixTimestamp / 1000);
        int deadline = now + 30 * 3600 * 24;
        int nextTime = now - 24 * 3600;

        this.currentDay = this.days.size();
        this.points = 0;
        this.expireTime = deadline;
        this.dayEndTime = nextTime;
        this.startTime = nextTime;
    }

    /**
     * The last day (dayCount - 1) and any later day both give dayCount.
     */
    public int getNextDay() {
        if(isAfterLastDay()) {
            return this.dayCount;
        }
        else {
            return this.currentDay + 1;
        }
    }

    /**
     * On success currentDay moves to dayNo and currentDayItem is replaced. Any JSON error discards
     * the partial day and leaves both unchanged.
     */
    public boolean parsePresetClassStep(int dayNo, String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);

            DayItem item = new DayItem();
            item.steps = new ArrayList<>();
            item.dayNumber = dayNo;
            JSONArray arr = root.getJSONArray("step_list");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                StepItem step = new StepItem();
                step.stepName = obj.getString("step_name");
                step.mainType = obj.getString("main_type");
                step.config = obj.getJSONObject("config");
                step.rewardPoint = obj.getInt("reward_point");
                item.steps.add(step);
            }
            this.currentDay = dayNo;
            this.currentDayItem = item;
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same parsing as parsePresetClassStep, but the result goes only to pendingDay and pendingDayItem.
     * Looking at another day therefore never moves currentDay.
     */
    public boolean loadDayJson(int dayNo, String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);

            DayItem item = new DayItem();
            item.steps = new ArrayList<>();
            item.dayNumber = dayNo;
            JSONArray arr = root.getJSONArray("step_list");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                StepItem step = new StepItem();
                step.stepName = obj.getString("step_name");
                step.mainType = obj.getString("main_type");
                step.config = obj.getJSONObject("config");
                step.rewardPoint = obj.getInt("reward_point");
                item.steps.add(step);
            }
            this.pendingDay = dayNo;
            this.pendingDayItem = item;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
