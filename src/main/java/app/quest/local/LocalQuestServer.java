/*
 * Simulates a quest server on the device: handleRequest turns a parameter map into a JSON request,
 * dispatches on its "cmd" value, and returns a JSON response string, or an empty string for
 * unknown commands, rejected input or exceptions. Every handler works on the single user
 * DEFAULT_USER_ID, reading and writing quest records, the quest id list, missions and the point
 * balance through UserPrefs. Each quest record moves from quest_stat 1 (active) to 2 (achieved),
 * and most mutating steps do nothing unless the stat is 1. Quest times are epoch seconds, usually
 * rounded to 03:00 of a day by get3amEpochSeconds. The handlers read the request field set at the
 * start of handleRequest, so they only make sense inside that call.
 */
package app.quest.local;

import android.text.TextUtils;

import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.zzhanzi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalQuestServer {
    /**
     * Credentials of the one local account; ensureLocalUser stores them and localLogin accepts
     * only this exact email and password pair.
     */
    public static final String DUMMY_EMAIL = "dummyLocal@local.app.example";

    public static final String DUMMY_NAME = "dummy";

    public static final String DUMMY_PASSWORD = "dummy-password";

    /**
     * Every handler passes this id to UserPrefs, so all quest, mission and point state belongs to
     * this one user.
     */
    public static final int DEFAULT_USER_ID = 0;

    /**
     * Each CMD_ value is compared against the request's "cmd" in handleRequest and echoed back as
     * "cmd" in that command's response.
     */
    private static final String CMD_LOCAL_LOGIN = "local_server_login";
    private static final String CMD_TAKE_QUEST_V2 = "take_quest_v2";
    private static final String CMD_FINISH_TODAY = "finish_today_quest";
    private static final String CMD_ALL_FINISH_TODAY = "all_finish_today_quest";
    private static final String CMD_MOVE_TO_NEXT_DAY = "move_to_next_day_quest";
    private static final String CMD_REVIVE_QUEST = "revive_quest";
    private static final String CMD_GAIN_STEP_REWARD = "gain_quest_step_reward_v2";
    private static final String CMD_FINISH_QUEST = "finish_quest_and_get_reward_v3";

    /**
     * Parsed quest configuration, loaded from the raw resource on the first getQuestConfig call
     * and reused for every later call.
     */
    private JSONObject questConfig;

    /**
     * Request of the call in progress; handleRequest replaces it before dispatching, and every
     * handler reads its parameters from here.
     */
    private JSONObject request;

    private LocalQuestServer() {
    }

    /**
     * Only an active quest (stat 1) whose deadline has already passed gets a new deadline, at
     * 03:00 two days from now; for example, a revive at 15:00 on day 10 sets the deadline to 03:00
     * on day 12.
     */
    private void resetDeadline(int userId, int questId) throws JSONException {
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // Adds 172800 seconds, two full days, before rounding to 03:00.
        c.add(Calendar.SECOND, 2 * 24 * 3600);
        Date deadlineDate = c.getTime();
        long newDeadline = get3amEpochSeconds(deadlineDate);

        long curEpoch = now.getTime() / 1000L;
        JSONObject questData = loadQuest(userId, questId);
        long deadlineTime = questData.optLong("quest_deadline_time");
        int stat = questData.optInt("quest_stat");

        if (stat != 1 || curEpoch <= deadlineTime) {
            return;
        } else {
            questData.put("quest_deadline_time", newDeadline);
            saveQuest(userId, questData, questId);
        }
    }

    /**
     * Lets the user pay revive_price points to push back a quest's deadline; a price larger than
     * the balance still yields stat "succ" but revive_result "fail", with nothing changed.
     */
    private String reviveQuest() throws JSONException {
        JSONObject cmdResponse;
        int questId = request.optInt("quest_id");
        int costPoint = request.optInt("revive_price");
        // Quest 2000 skips this check; for any other quest a negative price returns an empty
        // response.
        if (questId != 2000 && costPoint < 0) {
            return emptyResponse();
        }

        int userPoint = getUserPoint(DEFAULT_USER_ID);

        if (costPoint > userPoint) {
            cmdResponse = new JSONObject();
            cmdResponse.put("stat", "succ");
            cmdResponse.put("revive_result", "fail");
            cmdResponse.put("user_point", String.valueOf(userPoint));
            cmdResponse.put("cost_point", String.valueOf(costPoint));
            cmdResponse.put("cmd", CMD_REVIVE_QUEST);
            return toResponseString(cmdResponse);
        } else {
            // The points are deducted here whether or not resetDeadline changed the record, and
            // the balance is re-read afterwards so the response shows the amount after deduction.
            resetDeadline(DEFAULT_USER_ID, questId);
            deductPoint(DEFAULT_USER_ID, costPoint);
            userPoint = getUserPoint(DEFAULT_USER_ID);
            JSONObject questData = queryQuest(DEFAULT_USER_ID, questId);

            cmdResponse = new JSONObject();
            cmdResponse.put("stat", "succ");
            cmdResponse.put("revive_result", "succ");
            cmdResponse.put("user_point", String.valueOf(userPoint));
            cmdResponse.put("cost_point", String.valueOf(costPoint));
            cmdResponse.put("quest_day_steps", questData.optLong("quest_day_steps"));
            cmdResponse.put("quest_gain_point", questData.optLong("quest_gain_point"));
            cmdResponse.put("int_quest_open_time", questData.optLong("quest_open_time"));
            cmdResponse.put("int_quest_deadline_time", questData.optLong("quest_deadline_time"));
            cmdResponse.put("int_quest_start_time", questData.optLong("quest_start_time"));
            cmdResponse.put("cmd", CMD_REVIVE_QUEST);

            return toResponseString(cmdResponse);
        }
    }

    /**
     * Adds the quest id to the stored list that buildQuestSummary walks at login.
     */
    private void onQuestTaken(int userId, int questId) {
        UserPrefs.addLocalServerQuestId(userId, questId);
    }

    /**
     * Replaces the stored record for this user and quest id with questData.
     */
    private void saveQuest(int userId, JSONObject questData, int questId) {
        UserPrefs.setLocalServerQuestData(userId, questData, questId);
    }

    /**
     * Holder-class singleton: the instance is created when InstanceHolder is first initialised, on
     * the first getInstance call.
     */
    public static LocalQuestServer getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Handles take_quest_v2: initQuest writes a fresh record only for version code 0, the id is
     * added to the quest list, and the stored record is echoed back with its times under
     * "int_"-prefixed keys.
     */
    private String takeQuest() throws JSONException {

        int questId = request.optInt("quest_id");
        int questVersionCode = request.optInt("quest_version_code");
        initQuest(DEFAULT_USER_ID, questId, questVersionCode);
        onQuestTaken(DEFAULT_USER_ID, questId);

        JSONObject questData = queryQuest(DEFAULT_USER_ID, questId);

        JSONObject cmdResponse = new JSONObject();
        cmdResponse.put("stat", "succ");
        cmdResponse.put("quest_day_steps", questData.optLong("quest_day_steps"));
        cmdResponse.put("quest_gain_point", questData.optLong("quest_gain_point"));
        cmdResponse.put("int_quest_open_time", questData.optLong("quest_open_time"));
        cmdResponse.put("int_quest_deadline_time", questData.optLong("quest_deadline_time"));
        cmdResponse.put("int_quest_start_time", questData.optLong("quest_start_time"));
        cmdResponse.put("quest_version_code", questVersionCode);
        // The quest id is returned as a string here, while the version code stays a number.
        cmdResponse.put("quest_id", String.valueOf(questId));
        cmdResponse.put("cmd", CMD_TAKE_QUEST_V2);
        return toResponseString(cmdResponse);
    }

    /**
     * Adds rewardPoint to the quest's quest_gain_point and stores miscData as user_quest_misc;
     * rewardPoint is both the amount to add and, on refusal, the place where 0 is reported back to
     * the caller.
     */
    private void applyRewardRecord(int userId, int questId, int stepIdx, AtomicReference<Integer> rewardPoint, String miscData) throws JSONException {

        Date now = new Date();
        // Ten minutes are added to the current time, so a quest whose open time is less than 600
        // seconds away still counts as open for rewards.
        long curEpoch = now.getTime() / 1000L + 600L;

        JSONObject questData = loadQuest(userId, questId);
        long nextOpenTime = questData.optLong("quest_open_time");
        int stat = questData.optInt("quest_stat");

        // For an inactive quest or a later open time nothing is stored, and rewardPoint is set to
        // 0.
        if (stat != 1 || curEpoch <= nextOpenTime) {
            rewardPoint.set(0);
            return;
        } else {
            int newGainPoint = questData.optInt("quest_gain_point") + rewardPoint.get();
            questData.put("quest_gain_point", newGainPoint);
            questData.put("user_quest_misc", miscData);
            saveQuest(userId, questData, questId);
        }
    }

    /**
     * For an active quest with a non-negative version code, stores the reward result in ref and
     * marks the quest achieved; in every other case ref is left untouched.
     */
    private void finishQuest(int userId, int questId, int questVersionCode, AtomicReference<JSONObject> ref) throws JSONException {
        JSONObject questData = loadQuest(userId, questId);
        int stat = questData.optInt("quest_stat");
        if (stat != 1) {
            return;
        } else if (questVersionCode < 0) {
            return;
        } else {
            // The reward is computed before the stat changes to 2, because markQuestAchieved and a
            // repeated finish both stop on any stat other than 1.
            JSONObject resultData = rewardForQuest(userId, questId);
            ref.set(resultData);
            markQuestAchieved(userId, questId);
        }
    }

    /**
     * Moves an active, already open quest to its next day: quest_day_steps grows by one and new
     * open and deadline times are stored. A non-negative currentSteps must equal the stored day
     * count, so a repeated request for the same day advances only once.
     */
    private void advanceDay(int userId, int questId, int currentSteps) throws JSONException {
        JSONObject questData = loadQuest(userId, questId);

        long prevOpenSec = questData.optLong("quest_open_time");
        long prevDeadlineSec = questData.optLong("quest_deadline_time");
        Date prevOpenDate = new Date(1000L * prevOpenSec);
        Date prevDeadlineDate = new Date(1000L * prevDeadlineSec);

        Date nowDate = new Date();
        // Starts as 03:00 today; this value is kept as the new open time only when the previous
        // open time lies before today's 03:00.
        long newOpenSec = get3amEpochSeconds(nowDate);
        long newDeadlineSec = 0;

        // Previous open time at or after today's 03:00: the next open time is 03:00 on the day
        // after the previous open day. The deadline moves to 03:00 two days after the old
        // deadline's day only if fewer than 86400 seconds remain before it.
        if (prevOpenSec >= newOpenSec) {
            long deltaDeadlineSec = prevDeadlineSec - nowDate.getTime() / 1000;
            if (deltaDeadlineSec < 24 * 60 * 60) {
                newDeadlineSec = get3amEpochSeconds(prevDeadlineDate) + 2 * 24 * 3600;
            } else {
                newDeadlineSec = prevDeadlineSec;
            }
            newOpenSec = get3amEpochSeconds(prevOpenDate) + 1 * 24 * 3600;
        } else {
            // Open time already behind today's 03:00: the deadline becomes 03:00 on the day after
            // the old deadline shifted by three hours; for example, an old deadline of 03:00 on
            // day 12 becomes 06:00 on day 12, which gives 03:00 on day 13.
            newDeadlineSec = get3amEpochSeconds(new Date(1000L * (prevDeadlineSec + 3 * 3600))) + 1 * 24 * 3600;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        cal.add(Calendar.SECOND, 600);
        // Uses the plain current time, so this gate needs the open time to have actually arrived,
        // unlike the ten-minute allowance in applyRewardRecord.
        long checkEpoch = nowDate.getTime() / 1000L;

        int stat = questData.optInt("quest_stat");
        int prevSteps = questData.optInt("quest_day_steps");

        // A negative step count advances without checking the current day
        if (currentSteps < 0) {
            if (stat != 1) {
                return;
            } else if (checkEpoch < prevOpenSec) {
                return;
            } else {
                prevSteps += 1;
                questData.put("quest_day_steps", prevSteps);
                questData.put("quest_open_time", newOpenSec);
                questData.put("quest_deadline_time", newDeadlineSec);
                saveQuest(userId, questData, questId);
            }
        } else {
            if (stat != 1) {
                return;
            } else if (checkEpoch < prevOpenSec) {
                return;
            } else if (prevSteps != currentSteps) {
                return;
            } else {
                prevSteps += 1;
                questData.put("quest_day_steps", prevSteps);
                questData.put("quest_open_time", newOpenSec);
                questData.put("quest_deadline_time", newDeadlineSec);
                saveQuest(userId, questData, questId);
            }
        }
    }

    /**
     * Sets an active quest's open time to now so the current day is open at once, and counts the
     * move in quest_move_cnt; the deadline is not changed.
     */
    private void moveQuestToday(int userId, int questId) throws JSONException {
        JSONObject questData = loadQuest(userId, questId);
        int stat = questData.optInt("quest_stat");
        int moveCount = questData.optInt("quest_move_cnt");

        Date now = new Date();
        long curEpoch = now.getTime() / 1000L;

        if (stat != 1) {
            return;
        } else {
            questData.put("quest_open_time", curEpoch);
            moveCount += 1;
            questData.put("quest_move_cnt", moveCount);
            saveQuest(userId, questData, questId);
        }
    }

    /**
     * Switches an active quest to stat 2 and stamps the achievement time; once the stat is 2,
     * buildQuestSummary reports only the id, in the achieved list.
     */
    private void markQuestAchieved(int userId, int questId) throws JSONException {
        JSONObject questData = loadQuest(userId, questId);

        int stat = questData.optInt("quest_stat");
        Date now = new Date();
        long curEpoch = now.getTime() / 1000L;

        if (stat != 1) {
            return;
        } else {
            questData.put("quest_stat", 2);
            questData.put("quest_achieved_time", curEpoch);
            saveQuest(userId, questData, questId);
        }

    }

    /**
     * Checks whether reward slot stepIdx was already claimed for the quest's current day and, if
     * not, credits r to the quest through applyRewardRecord. The callback runs synchronously
     * inside updateRewardRecord, so r holds the final amount once this method returns.
     */
    private void grantStepReward(int userId, int questId, int stepIdx, AtomicReference<Integer> r) throws JSONException {

        JSONObject questData = loadQuest(userId, questId);
        int currentDay = questData.optInt("quest_day_steps");
        String miscData = questData.optString("user_quest_misc");

        updateRewardRecord(miscData, currentDay, stepIdx, new RewardCallback() {
            @Override
            public void onResult(boolean success, String content) throws JSONException {
                // rewardPoint is set to 0 here when the step is already recorded for this day.
                // Otherwise applyRewardRecord adds its value to quest_gain_point.
                if (success) {
                    applyRewardRecord(userId, questId, stepIdx, r, content);
                } else {
                    r.set(0);
                }
            }
        });


    }

    /**
     * Builds the starting record for a quest from its config: initial_point is the starting gain
     * and the deadline is 03:00 on the day free_days + 1 days from now. With free_days 3, taking
     * the quest at 15:00 on day 10 gives 03:00 on day 14.
     */
    private void initQuest(int userId, int questId, int questVersionCode) throws JSONException {
        JSONObject questConfig = getQuestConfig(questId);
        // A quest id missing from the config yields an empty object, so both values become 0 and
        // the deadline falls on 03:00 tomorrow.
        int initPoint = questConfig.optInt("initial_point");
        int freeDays = questConfig.optInt("free_days");

        Date now = new Date();
        long curEpoch = now.getTime() / 1000L;

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.SECOND, (freeDays + 1) * 24 * 3600);

        Date deadlineDate = c.getTime();
        long deadline = get3amEpochSeconds(deadlineDate);

        // Only version code 0 creates or overwrites the record; any other code leaves the stored
        // quest data as it is.
        if (questVersionCode == 0) {
            JSONObject questData = new JSONObject();
            questData.put("user_id", userId);
            questData.put("quest_id", questId);
            questData.put("quest_gain_point", initPoint);
            questData.put("quest_start_time", curEpoch);
            questData.put("quest_open_time", curEpoch);
            questData.put("quest_deadline_time", deadline);
            questData.put("quest_day_steps", 0);
            questData.put("quest_stat", 1);
            questData.put("quest_move_cnt", 0);
            questData.put("quest_achieved_time", 0);
            saveQuest(userId, questData, questId);
        }
    }

    /**
     * Appends a mission entry with stat 1 and the current time to the user's stored mission list;
     * computeBadgeReward calls this only after hasBadgeMission finds no entry with the same id.
     */
    private void saveMissionStatus(int userId, int missionId) throws JSONException {
        Date now = new Date();
        long curEpoch = now.getTime() / 1000L;

        JSONObject missionData = new JSONObject();
        missionData.put("mission_id", missionId);
        missionData.put("mission_stat", 1);
        missionData.put("mission_stat_update_time", curEpoch);
        UserPrefs.addLocalServerUserMission(missionData, userId);
    }

    /**
     * Handles all_finish_today_quest: claims the day-completion reward under slot 999 and then
     * advances the quest to its next day.
     */
    private String finishAllToday() throws JSONException {
        int questId = request.optInt("quest_id");
        // A missing local_quest_day becomes -1, which advanceDay treats as "advance without
        // comparing day counts".
        int stepIdx = request.isNull("local_quest_day") ? -1 : request.optInt("local_quest_day");

        AtomicReference<Integer> reward = new AtomicReference<Integer>(5);
        // Slot 999 is claimed before advanceDay, so it is recorded against the current day count;
        // after the advance the next day's count opens a fresh record. The default of 5 becomes 0
        // if the slot was already claimed.
        grantStepReward(DEFAULT_USER_ID, questId, 999, reward);
        advanceDay(DEFAULT_USER_ID, questId, stepIdx);

        JSONObject questData = queryQuest(DEFAULT_USER_ID, questId);

        // Unlike gainStepReward, the reward is added even when it is 0, which leaves the balance
        // unchanged.
        addPoint(DEFAULT_USER_ID, reward.get());
        int userPoint = getUserPoint(DEFAULT_USER_ID);

        JSONObject cmdResponse = new JSONObject();
        cmdResponse.put("stat", "succ");
        cmdResponse.put("reward_point", reward);
        cmdResponse.put("user_point", String.valueOf(userPoint));
        cmdResponse.put("quest_day_steps", questData.optLong("quest_day_steps"));
        cmdResponse.put("quest_gain_point", questData.optLong("quest_gain_point"));
        cmdResponse.put("int_quest_open_time", questData.optLong("quest_open_time"));
        cmdResponse.put("int_quest_deadline_time", questData.optLong("quest_deadline_time"));
        cmdResponse.put("int_quest_start_time", questData.optLong("quest_start_time"));
        cmdResponse.put("cmd", CMD_ALL_FINISH_TODAY);

        return toResponseString(cmdResponse);
    }

    /**
     * Returns an empty string for null, matching what handleRequest returns on failure.
     */
    private String toResponseString(JSONObject json) {
        if (json == null) {
            return "";
        }
        return json.toString();
    }

    /**
     * Adds the negated amount, so a cost of 30 lowers the stored balance by 30.
     */
    private void deductPoint(int userId, int point) {
        UserPrefs.addLocalServerUserPoint(-point, userId);
    }

    /**
     * Keeps, inside the quest's user_quest_misc JSON, one reward_record holding the day count
     * (record_step) and the sorted slot indexes claimed on that day (step_record). The callback
     * gets whether stepIdx was newly recorded plus the re-encoded JSON; it receives the JSON even
     * on false, but grantStepReward stores it only on true.
     */
    private void updateRewardRecord(String miscData, int currentSteps, int stepIdx, RewardCallback callback) throws JSONException {
        boolean grantReward = false;
        JSONObject jo_user_quest_misc = new JSONObject();
        if (!TextUtils.isEmpty(miscData)) {
            jo_user_quest_misc = new JSONObject(miscData);
        }
        // No record yet: start one for this day with stepIdx as its only slot, and grant.
        if (jo_user_quest_misc.isNull("reward_record")) {
            JSONArray ja_step_record = new JSONArray();
            ja_step_record.put(stepIdx);
            JSONObject jo_reward_record = new JSONObject();
            jo_reward_record.put("record_step", currentSteps);
            jo_reward_record.put("step_record", ja_step_record);
            jo_user_quest_misc.put("reward_record", jo_reward_record);
            grantReward = true;
        } else {
            JSONObject jo_reward_record = jo_user_quest_misc.optJSONObject("reward_record");
            int recordStep = jo_reward_record.optInt("record_step");
            // The stored record belongs to an earlier day, so it is replaced rather than extended,
            // and the previous day's claimed slots are dropped.
            if (recordStep < currentSteps) {
                JSONArray ja_step_record = new JSONArray();
                ja_step_record.put(stepIdx);
                jo_reward_record = new JSONObject();
                jo_reward_record.put("record_step", currentSteps);
                jo_reward_record.put("step_record", ja_step_record);
                jo_user_quest_misc.put("reward_record", jo_reward_record);
                grantReward = true;
            } else {
                // A record whose day count is greater than currentSteps falls through with
                // grantReward still false.
                if (recordStep == currentSteps) {
                    JSONArray ja_step_record = jo_reward_record.optJSONArray("step_record");
                    boolean isRecord = false;
                    if (ja_step_record != null) {
                        for (int k = 0; k < ja_step_record.length(); ++k) {
                            // Slot already claimed on this day: no grant, and the JSON is passed
                            // on unchanged.
                            if (ja_step_record.optInt(k) == stepIdx) {
                                isRecord = true;
                                break;
                            }
                        }
                    }
                    if (!isRecord) {
                        if (ja_step_record != null) {
                            ja_step_record.put(stepIdx);
                        }
                        // The slot list is kept in ascending order; for example, record_step 3
                        // with step_record [1,4] and stepIdx 2 becomes [1,2,4] and is granted.
                        JSONArray ja_step_array_new = new JSONArray();
                        List<Integer> step_list = new ArrayList<Integer>();
                        for (int k = 0; k < ja_step_record.length(); ++k) {
                            step_list.add(ja_step_record.optInt(k));
                        }
                        Collections.sort(step_list, new Comparator<Integer>() {
                            public int compare(Integer a, Integer b) {
                                return a.compareTo(b);
                            }
                        });
                        for (int k = 0; k < ja_step_record.length(); ++k) {
                            ja_step_array_new.put(step_list.get(k));
                        }
                        jo_reward_record.put("step_record", ja_step_array_new);
                        jo_user_quest_misc.put("reward_record", jo_reward_record);
                        grantReward = true;
                    }
                }
            }
        }
        // An empty encoding skips the callback, leaving the caller's reward reference at its
        // starting value.
        String contentRecode = toJsonString(jo_user_quest_misc);

        if (TextUtils.isEmpty(contentRecode)) {
            logError("fail to json_encode jsn_user_quest_misc");
            return;
        }
        if (callback != null) {
            callback.onResult(grantReward, contentRecode);
        }

    }

    /**
     * Handles finish_quest_and_get_reward_v3: a missing version code counts as 0 and a negative
     * one returns an empty response before any state is touched.
     */
    private String finishQuestWithReward() throws JSONException {
        int questId = request.optInt("quest_id");
        int questVersionCode = request.isNull("quest_version_code") ? 0
                : request.optInt("quest_version_code");

        if (questVersionCode < 0) {
            return emptyResponse();
        }

        AtomicReference<JSONObject> r = new AtomicReference<JSONObject>();
        finishQuest(DEFAULT_USER_ID, questId, questVersionCode, r);

        // reward_point is the quest's accumulated quest_gain_point, which computeBadgeReward has
        // already added to the balance, so the balance read next includes it.
        int rewardPoint = r.get().optInt("reward_point");
        int specialMissionId = r.get().optInt("special_mission_id");

        int userPoint = getUserPoint(DEFAULT_USER_ID);
        JSONObject cmdResponse = new JSONObject();
        cmdResponse.put("stat", "succ");
        cmdResponse.put("reward_point", rewardPoint);
        cmdResponse.put("user_point", String.valueOf(userPoint));
        cmdResponse.put("special_mission_id", String.valueOf(specialMissionId));
        cmdResponse.put("cmd", CMD_FINISH_QUEST);

        return toResponseString(cmdResponse);
    }

    /**
     * Handles finish_today_quest: only advances the quest's day, with no reward; a missing
     * local_quest_day becomes -1 as in finishAllToday.
     */
    private String finishToday() throws JSONException {

        int questId = request.optInt("quest_id");
        int stepIdx = request.isNull("local_quest_day") ? -1 : request.optInt("local_quest_day");
        advanceDay(DEFAULT_USER_ID, questId, stepIdx);

        JSONObject questData = queryQuest(DEFAULT_USER_ID, questId);

        JSONObject cmdResponse = new JSONObject();
        cmdResponse.put("stat", "succ");
        cmdResponse.put("quest_day_steps", questData.optLong("quest_day_steps"));
        cmdResponse.put("quest_gain_point", questData.optLong("quest_gain_point"));
        cmdResponse.put("int_quest_open_time", questData.optInt("quest_open_time"));
        cmdResponse.put("int_quest_deadline_time", questData.optInt("quest_deadline_time"));
        cmdResponse.put("int_quest_start_time", questData.optLong("quest_start_time"));
        cmdResponse.put("cmd", CMD_FINISH_TODAY);

        return toResponseString(cmdResponse);
    }

    /**
     * Handles gain_quest_step_reward_v2: picks an amount from gain_type, credits it to the quest
     * once per slot per day, and adds the same amount to the balance.
     */
    private String gainStepReward() throws JSONException {

        int questId = request.optInt("quest_id");
        String gainType = request.optString("gain_type");
        int stepIdx = request.optInt("step_idx");

        // Defaults to 5 for any gain_type not matched below; for example, the first "share" on a
        // day credits 20 to quest_gain_point and 20 to the balance, and a repeat on the same day
        // credits 0 to both.
        AtomicReference<Integer> reward = new AtomicReference<Integer>(5);

        if ("share".equals(gainType)) {
            reward.set(20);
        } else if ("stat_reach".equals(gainType) || "quest_day_reach".equals(gainType)) {
            reward.set(10);
        } else if ("voice_eval".equals(gainType)) {
            reward.set(10);
        }

        grantStepReward(DEFAULT_USER_ID, questId, stepIdx, reward);

        JSONObject questData = queryQuest(DEFAULT_USER_ID, questId);

        // A repeated claim leaves reward at 0, so the balance is left alone.
        if (reward.get() > 0) {
            addPoint(DEFAULT_USER_ID, reward.get());
        }

        int userPoint = getUserPoint(DEFAULT_USER_ID);
        JSONObject cmdResponse = new JSONObject();
        cmdResponse.put("stat", "succ");
        cmdResponse.put("reward_point", reward);
        cmdResponse.put("user_point", String.valueOf(userPoint));
        cmdResponse.put("quest_day_steps", questData.optLong("quest_day_steps"));
        cmdResponse.put("quest_gain_point", questData.optLong("quest_gain_point"));
        cmdResponse.put("int_quest_open_time", questData.optLong("quest_open_time"));
        cmdResponse.put("int_quest_deadline_time", questData.optLong("quest_deadline_time"));
        cmdResponse.put("int_quest_start_time", questData.optLong("quest_start_time"));
        cmdResponse.put("cmd", CMD_GAIN_STEP_REWARD);

        return toResponseString(cmdResponse);
    }

    /**
     * Returns the config object stored under the quest id as a string key, or an empty object when
     * the key is absent or its value is not an object, so callers reading ints get 0.
     */
    private JSONObject getQuestConfig(int questId) throws JSONException {
        // The raw resource is read and parsed once; later calls reuse the cached field.
        if (questConfig == null) {
            String questConfig = AppUtils.readRawResourceText(R.raw.quest_config);
            this.questConfig = new JSONObject(questConfig);
        }
        if (this.questConfig == null) {
            logError("getQuestConfig fail");
            return new JSONObject();
        }
        if (!this.questConfig.has(String.valueOf(questId))) {
            logError("getQuestConfig fail: Invalid quest id: %d" + questId);
            return new JSONObject();
        }
        JSONObject configOfQuest = this.questConfig.optJSONObject(String.valueOf(questId));
        if (configOfQuest == null) {
            return new JSONObject();
        }
        return configOfQuest;
    }

    /**
     * Sorts the stored quest ids into active quests (stat 1, with full details) and achieved
     * quests (stat 2, id as a string); records with any other stat appear in neither list.
     */
    private JSONObject buildQuestSummary() throws JSONException {
        JSONArray questIdList = UserPrefs.getLocalServerQuestIdList(DEFAULT_USER_ID);

        JSONArray userActiveQuestDetailList = new JSONArray();
        JSONArray userAchieveQuestIDList = new JSONArray();

        int stat;
        for (int i = 0; i < questIdList.length(); i++) {
            int questId = questIdList.optInt(i);
            JSONObject questData = queryQuest(DEFAULT_USER_ID, questId);

            stat = questData.optInt("quest_stat");
            if (stat == 1) {
                JSONObject e = new JSONObject();
                e.put("int_quest_deadline_time", questData.optLong("quest_deadline_time"));
                e.put("int_quest_open_time", questData.optLong("quest_open_time"));
                e.put("int_quest_start_time", questData.optLong("quest_start_time"));
                e.put("quest_day_steps", questData.optLong("quest_day_steps"));
                e.put("quest_gain_point", questData.optLong("quest_gain_point"));
                e.put("quest_id", questData.optLong("quest_id"));
                // initQuest stores no quest_version_code key, so optInt yields 0 for records it
                // creates.
                e.put("quest_version_code", questData.optInt("quest_version_code"));
                userActiveQuestDetailList.put(e);
            } else if (stat == 2) {
                userAchieveQuestIDList.put(String.valueOf(questId));
            }
        }

        JSONObject questSummary = new JSONObject();
        questSummary.put("user_active_quest_detail_list", userActiveQuestDetailList);
        questSummary.put("user_achieve_quest_id_list", userAchieveQuestIDList);

        return questSummary;
    }

    // Epoch seconds of 03:00 on the day of the given date
    private long get3amEpochSeconds(Date date) {
        // A null date falls back to the current time, not rounded to 03:00.
        if (date == null) {
            return new Date().getTime() / 1000L;
        }
        Locale locale = Locale.US;
        // Only the calendar day of the date, in the default time zone, is kept; the time part is
        // replaced, so 15:00 and 01:00 on the same day both map to that day's 03:00.
        String hourStr = String.format("%s %s", new SimpleDateFormat("yyyy-MM-dd", locale).format(date), "03:00:00");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", locale);
        try {
            Date hour3 = sdf.parse(hourStr);
            return hour3.getTime() / 1000L;
        } catch (ParseException e) {
            return new Date().getTime() / 1000L;
        }
    }

    private int getUserPoint(int userId) {
        return UserPrefs.getLocalServerUserPoint(userId);
    }

    /**
     * Same lookup as queryQuest; the mutating paths use this name and the response-building paths
     * use queryQuest.
     */
    private JSONObject loadQuest(int userId, int questId) {
        return queryQuest(userId, questId);
    }

    private JSONObject queryQuest(int userId, int questId) {
        return UserPrefs.getLocalServerQuestData(userId, questId);
    }

    /**
     * Always asks for badge level 0, so the plain badge_level table is used.
     */
    private JSONObject rewardForQuest(int userId, int questId) throws JSONException {
        return computeBadgeReward(userId, questId, 0);
    }

    /**
     * Pays the quest's accumulated quest_gain_point into the balance and picks the best badge tier
     * whose point threshold it strictly exceeds, gold checked first. With gold 100, silver 60 and
     * bronze 30, a gain of 80 yields the silver mission, and a gain of exactly 30 yields none.
     */
    private JSONObject computeBadgeReward(int userId, int questId, int badgeLevel) throws JSONException {

        JSONObject questConfigJo = getQuestConfig(questId);
        if (questConfigJo == null) {
            return null;
        }
        JSONObject questBadgeLevel = questConfigJo.optJSONObject("badge_level");

        // Level 1 switches to v1_badge_level only when that key exists and is not null.
        if (badgeLevel == 1 && !questConfigJo.isNull("v1_badge_level")) {
            questBadgeLevel = questConfigJo.optJSONObject("v1_badge_level");
        }

        int goldPoint = questBadgeLevel.optJSONObject("gold").optInt("point");
        int goldMissionId = questBadgeLevel.optJSONObject("gold").optInt("badge_mission_id");
        int silverPoint = questBadgeLevel.optJSONObject("silver").optInt("point");
        int silverMissionId = questBadgeLevel.optJSONObject("silver").optInt("badge_mission_id");
        int bronzePoint = questBadgeLevel.optJSONObject("bronze").optInt("point");
        int bronzeMissionId = questBadgeLevel.optJSONObject("bronze").optInt("badge_mission_id");

        JSONObject questData = loadQuest(userId, questId);

        int gainPoint = questData.optInt("quest_gain_point");
        if (gainPoint > 0) {
            // The balance grows only for a positive gain, while reward_point below reports the
            // gain as it stands.
            addPoint(userId, gainPoint);
        }

        int specialMissionId = 0;

        if (gainPoint > goldPoint) {
            specialMissionId = goldMissionId;
        } else if (gainPoint > silverPoint) {
            specialMissionId = silverMissionId;
        } else if (gainPoint > bronzePoint) {
            specialMissionId = bronzeMissionId;
        }
        if (specialMissionId != 0) {
            // A badge mission already in the stored list is not added again, though its id is
            // still returned.
            if (!hasBadgeMission(userId, specialMissionId)) {
                saveMissionStatus(userId, specialMissionId);
            }
        }

        JSONObject rewardData = new JSONObject();
        rewardData.put("special_mission_id", specialMissionId);
        rewardData.put("reward_point", gainPoint);

        return rewardData;
    }

    private void addPoint(int userId, int point) {
        UserPrefs.addLocalServerUserPoint(point, userId);
    }

    /**
     * Linear scan of the stored mission list for an entry with the same mission_id; entries that
     * are not objects are skipped, and a null list counts as no badge.
     */
    private boolean hasBadgeMission(int userId, int missionId) {
        JSONArray missionList = UserPrefs.getLocalServerUserMissionList(userId);
        boolean hasBadge = false;
        if (missionList != null) {
            for (int i = 0; i < missionList.length(); i++) {
                JSONObject missionData = missionList.optJSONObject(i);
                if (missionData != null) {
                    if (missionData.optInt("mission_id") == missionId) {
                        hasBadge = true;
                        break;
                    }
                }

            }
        }
        return hasBadge;
    }

    private String toJsonString(JSONObject json) {
        if (json == null) {
            return "";
        }
        return json.toString();
    }

    /**
     * Handles local_server_login: for the dummy credentials returns the account name, the current
     * balance and the quest lists from buildQuestSummary; any other credentials get an empty
     * response.
     */
    private String localLogin() throws JSONException {
        String email = request.optString("user_email");
        String password = request.optString("user_passwd");

        if (DUMMY_EMAIL.equals(email) && DUMMY_PASSWORD.equals(password)) {
            JSONObject account = UserPrefs.getLocalServerAccountInfo(DEFAULT_USER_ID);
            int userPoint = getUserPoint(DEFAULT_USER_ID);

            JSONObject summary = buildQuestSummary();

            JSONObject response = new JSONObject();
            response.put("stat", "succ");
            response.put("user_name", account.optString("user_name"));
            response.put("current_point", userPoint);
            response.put("user_active_quest_detail_list", summary.optJSONArray("user_active_quest_detail_list"));
            response.put("user_achieve_quest_id_list", summary.optJSONArray("user_achieve_quest_id_list"));
            // The abandoned list is always sent empty.
            response.put("user_abandon_quest_id_list", new JSONArray());
            response.put("cmd", CMD_LOCAL_LOGIN);

            return toResponseString(response);
        } else {

            return emptyResponse();
        }
    }

    /**
     * Handles move_to_next_day_quest: charges cost_point to open the current day at once through
     * moveQuestToday, with the same succ/fail reply shape as reviveQuest.
     */
    private String moveToNextDay() throws JSONException {
        JSONObject cmdResponse;
        int questId = request.optInt("quest_id");
        int costPoint = request.optInt("cost_point");

        // For any quest other than 2000 the cost must be 0 or at least 10; for example, 5 or -3
        // returns an empty response, while 0 or 10 goes on to the balance check.
        if (questId != 2000 && costPoint < 10 && costPoint != 0) {
            return emptyResponse();
        }

        int userPoint = getUserPoint(DEFAULT_USER_ID);

        if (costPoint > userPoint) {
            cmdResponse = new JSONObject();
            cmdResponse.put("stat", "succ");
            cmdResponse.put("move_result", "fail");
            cmdResponse.put("user_point", String.valueOf(userPoint));
            cmdResponse.put("cost_point", String.valueOf(costPoint));
            cmdResponse.put("cmd", CMD_MOVE_TO_NEXT_DAY);
            return toResponseString(cmdResponse);
        } else {
            moveQuestToday(DEFAULT_USER_ID, questId);
            deductPoint(DEFAULT_USER_ID, costPoint);
            userPoint = getUserPoint(DEFAULT_USER_ID);
            JSONObject questData = queryQuest(DEFAULT_USER_ID, questId);

            cmdResponse = new JSONObject();
            cmdResponse.put("stat", "succ");
            cmdResponse.put("move_result", "succ");
            cmdResponse.put("user_point", String.valueOf(userPoint));
            cmdResponse.put("cost_point", String.valueOf(costPoint));
            cmdResponse.put("quest_day_steps", questData.optLong("quest_day_steps"));
            cmdResponse.put("quest_gain_point", questData.optLong("quest_gain_point"));
            cmdResponse.put("int_quest_open_time", questData.optLong("quest_open_time"));
            cmdResponse.put("int_quest_deadline_time", questData.optLong("quest_deadline_time"));
            cmdResponse.put("int_quest_start_time", questData.optLong("quest_start_time"));
            cmdResponse.put("cmd", CMD_MOVE_TO_NEXT_DAY);

            return toResponseString(cmdResponse);
        }

    }

    /**
     * Copies the request map into a JSONObject so handlers can use optInt, optString and isNull; a
     * null map gives an empty object, and handleRequest then returns "" because it has no cmd.
     */
    private JSONObject toJsonObject(Map<String, String> params) {
        if (params == null) {
            return new JSONObject();
        }
        return new JSONObject(params);
    }


    /**
     * Creates the dummy account on first use and tops up a balance below 200 by adding 200 to it,
     * so a stored 50 becomes 250; an existing account is left as it is.
     */
    public void ensureLocalUser() {
        if (hasLocalUser()) {
            return;
        } else {
            JSONObject accountInfo = new JSONObject();
            try {
                accountInfo.put("user_email", DUMMY_EMAIL);
                accountInfo.put("user_name", DUMMY_NAME);
                accountInfo.put("user_passwd", DUMMY_PASSWORD);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UserPrefs.setLocalServerAccountInfo(DEFAULT_USER_ID, accountInfo);
            int storedPoint = getUserPoint(DEFAULT_USER_ID);
            if (storedPoint < 200) {
                addPoint(DEFAULT_USER_ID, 200);
            }
        }
    }

    /**
     * Entry point: unknown or missing commands, handler refusals and any exception caught here all
     * produce an empty string, so callers cannot tell these cases apart from the return value.
     */
    public String handleRequest(Map<String, String> params) {

        // Must run before dispatch, because every handler reads its parameters from this field.
        request = toJsonObject(params);

        String cmd = request.optString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return "";
        }

        try {
            if (CMD_LOCAL_LOGIN.equals(cmd)) {
                return localLogin();
            } else if (CMD_TAKE_QUEST_V2.equals(cmd)) {
                return takeQuest();
            } else if (CMD_GAIN_STEP_REWARD.equals(cmd)) {
                return gainStepReward();
            } else if (CMD_REVIVE_QUEST.equals(cmd)) {
                return reviveQuest();
            } else if (CMD_FINISH_TODAY.equals(cmd)) {
                return finishToday();
            } else if (CMD_ALL_FINISH_TODAY.equals(cmd)) {
                return finishAllToday();
            } else if (CMD_MOVE_TO_NEXT_DAY.equals(cmd)) {
                return moveToNextDay();
            } else if (CMD_FINISH_QUEST.equals(cmd)) {
                return finishQuestWithReward();
            }
        } catch (JSONException e) {

            e.printStackTrace();
            AppUtils.logDebug("talkToLocalServer JSONException");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logDebug("talkToLocalServer Exception");
        }
        return "";
    }

    /**
     * An account counts as existing whenever UserPrefs returns a non-null account object for
     * DEFAULT_USER_ID.
     */
    public boolean hasLocalUser() {
        JSONObject defaultUser = UserPrefs.getLocalServerAccountInfo(DEFAULT_USER_ID);
        if (defaultUser != null) {

            return true;
        } else {
            return false;
        }
    }


    private static void logError(String log) {

    }

    /**
     * Returned by handlers that reject their input; it is the same empty string handleRequest
     * returns on failure.
     */
    private String emptyResponse() {
        return "";
    }

    private static final class InstanceHolder {

        private static final LocalQuestServer instance = new LocalQuestServer();
    }

    /**
     * Called synchronously by updateRewardRecord with whether a slot was newly recorded and the
     * updated user_quest_misc JSON to store.
     */
    private interface RewardCallback {
        void onResult(boolean success, String miscData) throws JSONException;
    }
}
