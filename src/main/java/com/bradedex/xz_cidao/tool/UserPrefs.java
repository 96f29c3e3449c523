/*
 * Keeps device-wide and per-account settings and progress in the app's default SharedPreferences,
 * through static getter/setter pairs that each build a string key and read or write one value.
 * Most keys start with type(), the account id stored under userTag with a default of "0", so
 * storing another id changes which set of values is visible. A few keys are global, and a few take
 * an explicit account id. Some values are stored together with a day or version stamp, and their
 * readers return a default once that stamp no longer matches. Lists are stored as comma-joined
 * strings or as JSON text.
 */
package com.bradedex.xz_cidao.tool;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.xz_cidao.CiDaoApplication;

import app.data.crypto.AesCipher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state. Every method is static and fetches the preferences through getPrefs, so
 * a value written by one call is read back by the next without any caching in this class.
 */
public class UserPrefs
{
    /**
     * Key for the current account id string. type() reads it and puts it in front of most other
     * keys, and setUser replaces it.
     */
    private static final String userTag = "userTag";
    private static final String userIDTag = "userIDTag";
    private static final String identifyMkeyTag = "identifyMkeyTag";
    private static final String userNameTag = "userNameTag";
    private static final String userPhoneTag = "userPhoneTag";
    private static final String userEmailTag = "userEmailTag";
    private static final String userGenderTag = "userGenderTag";
    /**
     * Public, and the play-words getters and setters combine it with type(), so any outside reader
     * of these values must add the same account prefix.
     */
    public static final String playWordsSettingsIntervalTag = "playWordsSettingsIntervalTag";
    public static final String playWordsSettingsRepeatTag = "playWordsSettingsRepeatTag";
    private static final String syncFailTag = "syncFailTag";
    private static final String canPostUserQuestFinalDataTag = "canPostUserQuestFinalDataTag";
    private static final String postUserDataTimeTag = "postUserDataTimeTag";
    private static final String hanziStrokeLogTag = "hanziStrokeLogTag";
    private static final String questionPageUserAnswerTag = "questionPageUserAnswerTag";
    private static final String questionPageTag = "questionPageTag";
    /**
     * The splash and init flags use no account prefix, so every account on the device shares them.
     */
    private static final String isSplashIntroShowed = "isSplashIntroShowed";
    private static final String isInitialed = "isInitialed";
    private static final String hintTag = "hintTag";
    private static final String stepItemTag = "stepItemTag";
    private static final String statIntegerKeyTag = "statIntegerKeyTag";
    private static final String handWritingWordPositionTag = "handWritingWordPositionTag";
    private static final String foldMissionTag = "foldMissionTag";
    private static final String localServerQuestIdListTag = "localServerQuestIdListTag";
    private static final String localServerQuestDataTag = "localServerQuestDataTag";
    private static final String localServerUserMissionListTag = "localServerUserMissionListTag";
    private static final String localServerUserPointTag = "localServerUserPointTag";
    private static final String localServerAccountInfoTag = "localServerAccountInfoTag";
    private static final String currentDisplayQuestIdTag = "currentDisplayQuestIdTag";
    private static final String matchGroupOffsetTag = "matchGroupOffsetTag";
    private static final String gainPointTimeTag = "gainPointTimeTag";
    public static final String questTalkGroupTag = "questTalkGroupTag";
    private static final String remindLearnTag = "remindLearnTag";
    private static final String alarmHourTag = "alarmHourTag";
    private static final String alarmMinTag = "alarmMinTag";
    private static final String goodArrayTag = "goodArrayTag";
    private static final String playWordsPlaySentenceTag = "playWordsPlaySentenceTag";
    private static final String classInfoTag = "classInfoTag";
    private static final String presetClassStepTag = "presetClassStepTag";
    private static final String gameElementValueTag = "gameElementValueTag";
    private static final String gameMissionListTag = "gameMissionListTag";
    private static final String gameQuestListTag = "gameQuestListTag";
    private static final String dailyBranchMissionTag = "dailyBranchMissionTag";
    private static final String questStoreDayTag = "questStoreDayTag";
    private static final String questValueQuestDayTag = "questValueQuestDayTag";
    private static final String questValueQuestGainPointTag = "questValueQuestGainPointTag";
    private static final String questValueQuestDeadlineTimeTag = "questValueQuestDeadlineTimeTag";
    private static final String questValueQuestOpenTimeTag = "questValueQuestOpenTimeTag";
    private static final String questValueQuestStartTimeTag = "questValueQuestStartTimeTag";
    private static final String questValueQuestVersionCodeTag = "questValueQuestVersionCodeTag";
    private static final String questValueTag = "questValueTag";
    private static final String todayShareQuestTag = "todayShareQuestTag";
    private static final String achieveQuestListTag = "achieveQuestListTag";
    private static final String abandonQuestListTag = "abandonQuestListTag";
    private static final String defaultNoteTypeTag = "defaultNoteTypeTag";
    private static final String dataEnsuredTag = "dataEnsuredTag";
    private static final String versionDataEnsuredTag = "versionDataEnsuredTag";
    private static final String dailyKeepPromiseTag = "dailyKeepPromiseTag";
    private static final String dailyTapTag = "dailyTapTag";
    private static final String userAsrAuthKeyTag = "userAsrAuthKeyTag";
    private static final String visitorPointTag = "visitorPointTag";
    private static final String freeSpeedUpQuestDayTag = "freeSpeedUpQuestDayTag";
    private static final String stateBeforeExitProcessTag = "stateBeforeExitProcessTag";
    private static final String reviewHistoryTag = "reviewHistoryTag";
    private static final String containReviewHistoryTag = "containReviewHistoryTag";
    private static final String customItemsTag = "customItemsTag";
    private static final String enterChallengeTag = "enterChallengeTag";
    private static final String hardLearningModeTag = "hardLearningModeTag";
    private static final String hardChallengeModeTag = "hardChallengeModeTag";
    private static final String forbidLiveRoomTalkTag = "forbidLiveRoomTalkTag";
    private static final String forbidEnterLiveRoomTag = "forbidEnterLiveRoomTag";
    private static final String playGroupStrategyTag = "playGroupStrategyTag";
    private static final String latestApplyClassQuestIdTag = "latestApplyClassQuestIdTag";
    private static final String lastBookLessonTag = "lastBookLessonTag";
    private static final String doQuestDoneQRCodeUrlTag = "doQuestDoneQRCodeUrlTag";
    private static final String unclosedQuestionLimitTag = "unclosedQuestionLimitTag";
    private static final String quizAuthTag = "quizAuthTag";
    private static final String lastQusetionStateTag = "lastQusetionStateTag";
    private static final String classApplyResultDataTag = "classApplyResultDataTag";
    private static final String positionAfterPauseTag = "positionAfterPauseTag";
    private static final String ignoreVersionCodeTag = "ignoreVersionCodeTag";
    private static final String videoHostIdTag = "videoHostIdTag";
    private static final String lastUserEmailTag = "lastUserEmailTag";
    /**
     * Global key, not account-prefixed, so there is one stored offline password per device.
     */
    private static final String offline_password = "offline_user_password";
    /**
     * Passed as the key to both AesCipher calls. It must be the same when setOfflinePassword
     * writes and when getOfflinePassword reads.
     */
    private static final String crypto_key = "CRYPTO_SEED_PLACEHOLDER";

    /**
     * Read-modify-write on one stat counter. A missing counter reads as 0, so the first call
     * stores 1.
     */
    public static void incrementStatInteger(String extra)
    {
        final int value = getStatInteger(extra);
        setStatInteger(extra, value + 1);
    }

    public static void resetStatInteger(String extra)
    {
        setStatInteger(extra, 0);
    }

    /**
     * The key is type()+statIntegerKeyTag+extra with no separator, e.g. account "42" and extra
     * "login" give "42statIntegerKeyTaglogin". commit writes synchronously before returning.
     */
    public static void setStatInteger(String extra, int value)
    {
        final String codeKey = type() + statIntegerKeyTag + extra;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(codeKey, value);
        editor.commit();
    }

    public static int getStatInteger(String extra)
    {
        final String codeKey = type() + statIntegerKeyTag + extra;
        return getPrefs().getInt(codeKey, 0);
    }

    /**
     * Position per account and word. A word that was never written reads as 0, the same as a
     * stored 0.
     */
    public static void setHandWritingWordPosition(String word, int position)
    {
        final String key = type() + handWritingWordPositionTag + word;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, position);
        editor.commit();
    }

    public static int getHandWritingWordPosition(String word)
    {
        final String key = type() + handWritingWordPositionTag + word;
        return getPrefs().getInt(key, 0);
    }

    /**
     * Removes the key instead of writing 0, so a later read returns the getter's default of 0.
     */
    public static void removeHandWritingWordPosition(String word)
    {
        final String key = type() + handWritingWordPositionTag + word;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Per-account flag that is false until setFoldMission stores true.
     */
    public static boolean isFoldMission()
    {
        String key = type()+foldMissionTag;
        return getPrefs().getBoolean(key, false);
    }

    public static void setFoldMission(boolean b)
    {
        String key = type()+foldMissionTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, b);
        editor.commit();
    }

    public static boolean isStubFlagOn()
    {
        return true;
    }

    public static boolean isFlagOff()
    {
        return false;
    }

    public static int getStubZero()
    {
        return 0;
    }

    public static int getScheduleWordCount()
    {
        return getStubZero();
    }

    public static boolean isStubFlagOff()
    {
        return false;
    }

    /**
     * Global flag that initUserData sets to true. It reads false on a fresh install.
     */
    public static boolean isInitialedFlag()
    {
        return getPrefs().getBoolean(isInitialed, false);
    }

    public static void setInitialed(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(isInitialed, value);
        editor.commit();
    }

    public static boolean isSplashIntroShowed()
    {
        return getPrefs().getBoolean(isSplashIntroShowed, false);
    }

    public static void setSplashIntroShowed(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(isSplashIntroShowed, value);
        editor.commit();
    }

    /**
     * Replaces the account id that type() returns, so every type()-prefixed key read afterwards
     * belongs to the new account. Values stored under the old id stay where they are.
     */
    public static void setUser(String stringData)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(userTag, stringData);
        editor.commit();
    }

    /**
     * Name, phone and email are stored without the account prefix, so each holds one value per
     * device. Gender, below, is per-account.
     */
    public static void setUserName(String username)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(userNameTag, username);
        editor.commit();
    }

    public static void setUserPhone(String phone)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(userPhoneTag, phone);
        editor.commit();
    }

    public static void setUserEmail(String email)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(userEmailTag, email);
        editor.commit();
    }

    public static void setUserGender(int gender)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+userGenderTag, gender);
        editor.commit();
    }

    /**
     * Interval and repeat are per-account ints. Their getters return -1 when nothing was ever
     * stored.
     */
    public static void setPlayWordsInterval(int interval)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+playWordsSettingsIntervalTag, interval);
        editor.commit();
    }

    public static int getPlayWordsInterval()
    {
        return getPrefs().getInt(type()+playWordsSettingsIntervalTag, -1);
    }

    public static void setPlayWordsRepeat(int repeat)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+playWordsSettingsRepeatTag, repeat);
        editor.commit();
    }

    public static int getPlayWordsRepeat()
    {
        return getPrefs().getInt(type()+playWordsSettingsRepeatTag, -1);
    }

    /**
     * Writes both values through one editor and one commit, so they are saved together.
     */
    public static void setPlayWordsSettings(int interval, int repeat)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+playWordsSettingsIntervalTag, interval);
        editor.putInt(type()+playWordsSettingsRepeatTag, repeat);
        editor.commit();
    }

    public static void setPlayWordsPlaySentence(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+playWordsPlaySentenceTag, value);
        editor.commit();
    }

    public static boolean isPlayWordsPlaySentence()
    {
        return getPrefs().getBoolean(type()+playWordsPlaySentenceTag, false);
    }

    /**
     * Global key per quest, e.g. quest 12 gives "postUserDataTimeTag-12". An unset entry reads as
     * 0.
     */
    public static void setPostUserDataTime(int questId, long timestamp)
    {
        String key = postUserDataTimeTag + "-" + questId;
        getPrefs().edit().putLong(key, timestamp).commit();
    }

    public static long getPostUserDataTime(int questId)
    {
        String key = postUserDataTimeTag + "-" + questId;
        return getPrefs().getLong(key, 0);
    }

    /**
     * Global flag, not tied to the current account.
     */
    public static void setSyncFail(boolean yes)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(syncFailTag, yes);
        editor.commit();
    }

    public static boolean isSyncFail()
    {
        return getPrefs().getBoolean(syncFailTag, false);
    }

    /**
     * Defaults to true, so a quest/level pair counts as postable until
     * setCanPostUserQuestFinalData stores false for it. For example, quest 3 at level 2 uses the
     * key "canPostUserQuestFinalDataTag-3-2".
     */
    public static boolean canPostUserQuestFinalData(int questId, int questLevel)
    {
        final String key = canPostUserQuestFinalDataTag + "-" + questId + "-" + questLevel;
        return getPrefs().getBoolean(key, true);
    }

    public static void setCanPostUserQuestFinalData(int questId, int questLevel, boolean yes)
    {
        final String key = canPostUserQuestFinalDataTag + "-" + questId + "-" + questLevel;
        getPrefs().edit().putBoolean(key, yes).commit();
    }

    /**
     * Sorts the list and stores it as one comma-joined string, e.g. [3,1,2] becomes "1,2,3". An
     * empty list stores "", and loadIntList reads that back as an empty list.
     */
    protected static void saveIntList(ArrayList<Integer> intArrayList, String tag)
    {
        String entries = "";
        if (intArrayList.size()==0)
        {
        }else {
            // Collections.sort reorders the list passed in, so the caller's own list is left
            // sorted after the call.
            Collections.sort(intArrayList);

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < intArrayList.size(); i++)
            {
                builder.append(intArrayList.get(i));
                builder.append(",");
            }
            entries = builder.toString();
            // Each element is followed by a comma, so the last character is always a trailing
            // comma and is cut off here. The empty case never reaches this line.
            entries = entries.substring(0, entries.length() - 1);
        }

        getPrefs().edit().putString(tag, entries).commit();
    }

    /**
     * Uses the same encoding as saveIntList but keeps the caller's order, for lists whose order
     * must survive the round trip.
     */
    protected static void saveIntListUnsorted(ArrayList<Integer> intArrayList, String tag)
    {
        String entries = "";
        if (intArrayList.size()==0)
        {
        }else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < intArrayList.size(); i++)
            {
                builder.append(intArrayList.get(i));
                builder.append(",");
            }
            entries = builder.toString();
            entries = entries.substring(0, entries.length() - 1);
        }

        getPrefs().edit().putString(tag, entries).commit();
    }

    /**
     * Splits on commas with StringTokenizer, which skips empty tokens, so "" yields an empty list.
     * A token that is not an int makes Integer.parseInt throw NumberFormatException. The list is
     * sorted again, so it comes back ascending whatever order was stored.
     */
    protected static ArrayList<Integer> loadIntList(String tag)
    {
        String entries = getPrefs().getString(tag, "");
        StringTokenizer tokenizer = new StringTokenizer(entries, ",");
        ArrayList<Integer> list = new ArrayList<>();
        while (tokenizer.hasMoreTokens())
        {
            list.add(Integer.parseInt(tokenizer.nextToken()));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Same parse as loadIntList without the final sort. It pairs with saveIntListUnsorted, so the
     * stored order is returned unchanged.
     */
    protected static ArrayList<Integer> loadIntListUnsorted(String tag)
    {
        String entries = getPrefs().getString(tag, "");
        StringTokenizer tokenizer = new StringTokenizer(entries, ",");
        ArrayList<Integer> list = new ArrayList<>();
        while (tokenizer.hasMoreTokens())
        {
            list.add(Integer.parseInt(tokenizer.nextToken()));
        }
        return list;
    }

    /**
     * An empty or null character returns early, so nothing is stored under a key that ends in "-".
     */
    public static void setHanziStrokeLog(String character, int size)
    {
        if (TextUtils.isEmpty(character)) {
            return;
        }

        String key = hanziStrokeLogTag + "-" + character;
        getPrefs().edit().putInt(key, size).commit();
    }

    public static int getHanziStrokeLog(String character)
    {
        String key = hanziStrokeLogTag + "-" + character;
        return getPrefs().getInt(key, 0);
    }

    /**
     * Answer text per account and quest, e.g. account "42" and quest 7 give
     * "42questionPageUserAnswerTag-7". An unset answer reads as "".
     */
    public static void setQuestionPageUserAnswer(String answer, int quest)
    {
        String key = type() + questionPageUserAnswerTag + "-" + quest;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, answer);
        editor.commit();
    }

    public static String getQuestionPageUserAnswer(int quest)
    {
        String key = type() + questionPageUserAnswerTag + "-" + quest;
        return getPrefs().getString(key, "");
    }

    /**
     * loadAnswers, getUserAnswer and getUserAnswerJson all read the same key as
     * getQuestionPageUserAnswer.
     */
    public static String loadAnswers(int quest)
    {
        return getQuestionPageUserAnswer(quest);
    }

    public static String getUserAnswer(int quest)
    {
        return getQuestionPageUserAnswer(quest);
    }

    public static String getUserAnswerJson(int quest)
    {
        return getQuestionPageUserAnswer(quest);
    }

    /**
     * saveAnswers, saveQuestionPageAnswer and setUserAnswerJson all write that one key. Their
     * argument order is (answer, quest).
     */
    public static void saveAnswers(String answer, int quest)
    {
        setQuestionPageUserAnswer(answer, quest);
    }

    public static void saveQuestionPageAnswer(String answer, int quest)
    {
        setQuestionPageUserAnswer(answer, quest);
    }

    public static void setUserAnswerJson(String answer, int quest)
    {
        setQuestionPageUserAnswer(answer, quest);
    }

    /**
     * Page string per account and quest, kept apart from the answer by its own tag. An unset page
     * reads as "".
     */
    public static void setQuestionPage(String page, int quest)
    {
        String key = type() + questionPageTag + "-" + quest;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, page);
        editor.commit();
    }

    public static String getQuestionPage(int quest)
    {
        String key = type() + questionPageTag + "-" + quest;
        return getPrefs().getString(key, "");
    }

    /**
     * Uses apply, so the disk write happens in the background. getQuestionnaireUserData sees the
     * new value at once because the in-memory copy changes first.
     */
    public static void setQuestionnaireUserData(String questionnaire, String data)
    {
        String key = type() + questionnaireUserDataTag + "-" + questionnaire;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, data);
        editor.apply();
    }

    public static String getQuestionnaireUserData(String questionnaire)
    {
        String key = type() + questionnaireUserDataTag + "-" + questionnaire;
        return getPrefs().getString(key, "");
    }

    /**
     * Per-account hint flag, keyed type()+hintTag+extra.
     */
    public static void setUserHint(boolean hint, String extra)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type() + hintTag + extra, hint);
        editor.commit();
    }

    /**
     * Writes the global key hintTag+extra without the account prefix. Only isHintSet reads that
     * key; isUserHint and its aliases do not see it.
     */
    public static void setHint(boolean hint, String extra)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean( hintTag + extra, hint);
        editor.commit();
    }

    /**
     * Defaults to false, so an extra that was never set counts as unset.
     */
    public static boolean isUserHint(String extra)
    {
        return getPrefs().getBoolean(type() + hintTag + extra, false);
    }

    /**
     * The aliases from here down to setNoticeShown all go through isUserHint or setUserHint. They
     * therefore share one per-account key for a given extra, e.g. setTipShown(true, "x") makes
     * isNoticeShown("x") return true.
     */
    public static boolean getFlag(String extra)
    {
        return isUserHint(extra);
    }

    public static void setFlag(boolean hint, String extra)
    {
        setUserHint(hint, extra);
    }

    public static boolean isFlagSet(String extra)
    {
        return isUserHint(extra);
    }

    public static boolean hasShownHint(String extra)
    {
        return isUserHint(extra);
    }

    public static void setHintShown(boolean hint, String extra)
    {
        setUserHint(hint, extra);
    }

    public static boolean isTipShown(String extra)
    {
        return isUserHint(extra);
    }

    public static void setTipShown(boolean hint, String extra)
    {
        setUserHint(hint, extra);
    }

    public static boolean isNoticeShown(String extra)
    {
        return isUserHint(extra);
    }

    public static void setNoticeShown(boolean hint, String extra)
    {
        setUserHint(hint, extra);
    }

    /**
     * Reads the global key that setHint writes, not the per-account one.
     */
    public static boolean isHintSet(String extra)
    {
        return getPrefs().getBoolean( hintTag + extra, false);
    }

    /**
     * Keeps per-day item values together with a stamp: getQuestStoreDay(day) holds the last step
     * seen. When the stamp differs from step, the stamp is committed first, then items 0..size-1
     * are zeroed and value is put, all in a second commit. Example: stamp 5, call (day 2, step 6,
     * itemIndex 1, value 9, size 3). The stamp becomes 6, items 0..2 become 0, then item 1 becomes
     * 9.
     */
    public static void setStepItem(int day, int step, int itemIndex, int value, int size)
    {
        if (getQuestStoreDay(day) != step)
        {
            //to new day
            setQuestStoreDay(day, step);
            SharedPreferences.Editor editor = getPrefs().edit();
            for(int i=0; i<size; ++i)
            {
                editor.putInt(type() + stepItemTag + getStepItemKey(day, i), 0);
            }
            // Put after the zeroing loop on the same editor, so it overrides the 0 already queued
            // for itemIndex when itemIndex < size.
            editor.putInt(type() + stepItemTag + getStepItemKey(day, itemIndex), value);
            editor.commit();
        }
        else
        {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt(type() + stepItemTag + getStepItemKey(day, itemIndex), value);
            editor.commit();
        }

    }

    /**
     * Returns 0 for every item while the stored stamp differs from step, even though older values
     * stay on disk.
     */
    public static int getStepItem(int day, int step, int itemIndex)
    {
        if(getQuestStoreDay(day) != step)
        {
            return 0;
        }
        else
        {
            return getPrefs().getInt(type() + stepItemTag + getStepItemKey(day, itemIndex), 0);
        }
    }

    /**
     * Key suffix, e.g. day 3 and index 2 give "_step_item_3_2". Callers add type() and a tag in
     * front.
     */
    public static String getStepItemKey(int day, int index)
    {
        return String.format("_step_item_%d_%d", day, index);
    }

    /**
     * The stamp that setStepItem and getStepItem compare against. It is 0 when never set, so a
     * step of 0 matches an unset stamp.
     */
    protected static int getQuestStoreDay(int quest)
    {
        return getPrefs().getInt(type() + questStoreDayTag + getStoreQuestDayKey(quest), 0);
    }

    protected static void setQuestStoreDay(int quest, int day)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type() + questStoreDayTag + getStoreQuestDayKey(quest), day);
        editor.commit();
    }

    /**
     * Suffix shared by the store-day, today-share, free-speed-up-day and voice-eval-day keys. Each
     * puts its own tag in front, so these keys do not clash.
     */
    public static String getStoreQuestDayKey(int quest)
    {
        return String.format("_store_quest_day_%d", quest);
    }

    /**
     * Per-account int per quest. It is stored as given and reads as 0 when unset.
     */
    public static void setTodayShareQuest(int quest, int value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type() + todayShareQuestTag + getStoreQuestDayKey(quest), value);
        editor.commit();
    }

    public static int getTodayShareQuest(int quest)
    {
        return getPrefs().getInt(type() + todayShareQuestTag + getStoreQuestDayKey(quest), 0);
    }

    /**
     * The list accessors below use saveIntList and loadIntList. Lists therefore come back sorted
     * ascending, and saving one reorders the list that was passed in.
     */
    public static ArrayList<Integer> getGoodArray()
    {
        return loadIntList(type()+goodArrayTag);
    }

    public static void setGoodArray(ArrayList<Integer> aL)
    {
        saveIntList(aL, type()+goodArrayTag);
    }

    public static ArrayList<Integer> getAbandonQuestList()
    {
        return loadIntList(type()+abandonQuestListTag);
    }

    public static void setAbandonQuestList(ArrayList<Integer> aL)
    {
        saveIntList(aL, type()+abandonQuestListTag);
    }

    public static ArrayList<Integer> getAchieveQuestList()
    {
        return loadIntList(type()+achieveQuestListTag);
    }

    public static void setAchieveQuestList(ArrayList<Integer> aL)
    {
        saveIntList(aL, type() + achieveQuestListTag);
    }

    public static ArrayList<Integer> getGameMissionList()
    {
        return loadIntList(type()+gameMissionListTag);
    }

    public static void setGameMissionList(ArrayList<Integer> aL)
    {
        saveIntList(aL, type()+gameMissionListTag);
    }

    public static ArrayList<Integer> getGameQuestList()
    {
        return loadIntList(type()+gameQuestListTag);
    }

    public static void setGameQuestList(ArrayList<Integer> aL)
    {
        saveIntList(aL, type()+gameQuestListTag);
    }

    /**
     * The key uses "-" separators, e.g. account "42" and quest 7 give
     * "42-7-localQuestShareStatTag".
     */
    public static void setLocalQuestShareStat(int questId, ArrayList<Integer> aL)
    {
        saveIntList(aL, String.format("%s-%d-%s", type(), questId, localQuestShareStatTag));
    }

    public static ArrayList<Integer> getLocalQuestShareStat(int questId)
    {
        return loadIntList(String.format("%s-%d-%s", type(), questId, localQuestShareStatTag));
    }

    /**
     * Uses the unsorted helpers, so the stored order is exactly the order given.
     */
    public static void setQuestMoveDayCnt(int questId, ArrayList<Integer> aL)
    {
        saveIntListUnsorted(aL, String.format("%s-%d-%s",type(), questId, questMoveDayCntTag));
    }

    public static ArrayList<Integer> getQuestMoveDayCnt(int questId)
    {
        return loadIntListUnsorted(String.format("%s-%d-%s",type(), questId,questMoveDayCntTag));
    }

    /**
     * Daily counter per quest. Today's date as yyyy-MM-dd is compared with the stored day. On the
     * same day the count continues from the stored value; on any other day, or with no day stored,
     * today is recorded and counting restarts from 0. Example: the stored day is an earlier date
     * with count 4, so the count written is 1. The day is committed inside setFreeSpeedUpQuestDay
     * before this editor commits the count.
     */
    public static void incrementFreeSpeedUpCount(int quest)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastDay = getFreeSpeedUpQuestDay(quest);
        int count;
        if (!TextUtils.isEmpty(lastDay) && lastDay.equals(today))
        {
            count = getFreeSpeedUpCount(quest);
        }
        else
        {
            // a new day starts counting from zero
            setFreeSpeedUpQuestDay(quest);
            count = 0;
        }
        count++;
        editor.putInt(type() + questFreeSpeedUpCountTag + quest, count);
        editor.commit();
    }

    /**
     * Unlike the int overload, this one bumps a stat integer through incrementStatInteger, with no
     * date check and no daily reset.
     */
    public static void incrementFreeSpeedUpCount(String extra)
    {
        incrementStatInteger(extra);
    }

    /**
     * Returns 0 on any day other than the stored one, even though the earlier count stays stored
     * until the next increment.
     */
    public static int getFreeSpeedUpCount(int quest)
    {
        String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastDay = getFreeSpeedUpQuestDay(quest);
        if (!TextUtils.isEmpty(lastDay) && lastDay.equals(today))
        {
            return getPrefs().getInt(type() + questFreeSpeedUpCountTag + quest, 0);
        }
        return 0;
    }

    /**
     * Returns "" when no day was recorded, and the callers treat that as a new day.
     */
    private static String getFreeSpeedUpQuestDay(int quest)
    {
        return getPrefs().getString(type() + freeSpeedUpQuestDayTag + getStoreQuestDayKey(quest), "");
    }

    private static void setFreeSpeedUpQuestDay(int quest)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
        editor.putString(type() + freeSpeedUpQuestDayTag + getStoreQuestDayKey(quest), today);
        editor.commit();
    }

    /**
     * Tracks per-quest flags in slots 0 to 14 for one quest_day. When the stored day differs, the
     * new day is committed first, then slots 0..14 are cleared in this editor. The flag for
     * quest_value is put last, so it wins over the clearing. Example: stored day 3, call (quest 8,
     * day 4, value 2, true). The day becomes 4, slots 0..14 become false, then slot 2 becomes
     * true.
     */
    public static void setEvalDone(int quest, int quest_day, int quest_value, boolean result)
    {
        SharedPreferences.Editor edit = getPrefs().edit();
        if (getVoiceEvalQuestDay(quest) != quest_day)
        {
            setVoiceEvalQuestDay(quest, quest_day);
            for(int i=0; i<15; ++i)
            {
                // Reuses getStepItemKey's format for the slot suffix. voiceEvalTag keeps these
                // keys apart from the step item keys.
                edit.putBoolean(type()+voiceEvalTag+getStepItemKey(quest, i), false);
            }
        }

        edit.putBoolean(type()+voiceEvalTag+getStepItemKey(quest, quest_value), result);
        edit.commit();
    }

    /**
     * Reports false for any flag stored under a different day, even though the stale flag stays in
     * storage until the next setEvalDone.
     */
    public static boolean isEvalDone(int quest, int quest_day, int quest_value)
    {
        if (getVoiceEvalQuestDay(quest) != quest_day)
        {
            return false;
        }
        return getPrefs().getBoolean(type()+voiceEvalTag+getStepItemKey(quest, quest_value), false);
    }

    private static void setVoiceEvalQuestDay(int quest, int day)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+voiceEvalQuestDayTag+getStoreQuestDayKey(quest), day);
        editor.commit();
    }

    /**
     * Returns 0 when unset, so a quest_day of 0 matches a quest that has never been evaluated.
     */
    private static int getVoiceEvalQuestDay(int quest)
    {
        return getPrefs().getInt(type()+voiceEvalQuestDayTag+getStoreQuestDayKey(quest), 0);
    }

    /**
     * Each quest-value field below pairs its own tag with getQuestValueKey(quest) and is written
     * with apply. The disk write happens in the background while reads see the new value at once.
     * Every matching getter returns 0 when unset.
     */
    public static void setQuestValueQuestDay(int quest, int data)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+questValueQuestDayTag+getQuestValueKey(quest), data);
        editor.apply();
    }

    public static int getQuestValueQuestDay(int quest)
    {
        return getPrefs().getInt(type()+questValueQuestDayTag+getQuestValueKey(quest), 0);
    }

    public static void setQuestValueQuestStartTime(int quest, int data)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+questValueQuestStartTimeTag+getQuestValueKey(quest), data);
        editor.apply();
    }

    public static int getQuestValueQuestStartTime(int quest)
    {
        return getPrefs().getInt(type()+questValueQuestStartTimeTag+getQuestValueKey(quest), 0);
    }

    public static void setQuestValueQuestOpenTime(int quest, int data)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+questValueQuestOpenTimeTag+getQuestValueKey(quest), data);
        editor.apply();
    }

    public static int getQuestValueQuestOpenTime(int quest)
    {
        return getPrefs().getInt(type()+questValueQuestOpenTimeTag+getQuestValueKey(quest), 0);
    }

    public static void setQuestValueQuestDeadlineTime(int quest, int data)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+questValueQuestDeadlineTimeTag+getQuestValueKey(quest), data);
        editor.apply();
    }

    public static int getQuestValueQuestDeadlineTime(int quest)
    {
        return getPrefs().getInt(type()+questValueQuestDeadlineTimeTag+getQuestValueKey(quest), 0);
    }

    public static void setQuestValueQuestGainPoint(int quest, int data)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+questValueQuestGainPointTag+getQuestValueKey(quest), data);
        editor.apply();
    }

    public static int getQuestValueQuestGainPoint(int quest)
    {
        return getPrefs().getInt(type()+questValueQuestGainPointTag+getQuestValueKey(quest), 0);
    }

    public static void setQuestValueQuestVersionCode(int quest, int data)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+questValueQuestVersionCodeTag+getQuestValueKey(quest), data);
        editor.apply();
    }

    public static int getQuestValueQuestVersionCode(int quest)
    {
        return getPrefs().getInt(type()+questValueQuestVersionCodeTag+getQuestValueKey(quest), 0);
    }

    /**
     * Example: quest 7 gives "_quest_value_7", which then follows type() and the field's tag.
     */
    public static String getQuestValueKey(int quest)
    {
        return String.format("_quest_value_%d", quest);
    }

    /**
     * Written with apply. The getter's default of -1 tells a quest with no saved state apart from
     * one that saved 0.
     */
    public static void setLastQuestionState(int quest, int state)
    {
        final String key = type() + lastQusetionStateTag + "-" + quest;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, state);
        editor.apply();
    }

    public static int getLastQuestionState(int quest)
    {
        final String key = type() + lastQusetionStateTag + "-" + quest;
        return getPrefs().getInt(key, -1);
    }

    /**
     * The key is built in the order classId, quest, step, while the parameters arrive as (classId,
     * step, quest). For example, class 5, step 2 and quest 9 give
     * type()+"presetClassStepTag5-9-2".
     */
    public static void setPresetClassStep(int classId, int step, int quest, String data)
    {
        final String key = type() + presetClassStepTag + classId +"-"+ quest +"-"+ step;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, data);
        editor.commit();
    }

    public static String getPresetClassStep(int classId, int step, int quest)
    {
        final String key = type() + presetClassStepTag + classId +"-"+ quest +"-"+ step;
        return getPrefs().getString(key, "");
    }

    /**
     * Info string per account and class, with the classId appended straight after the tag. An
     * unset entry reads as "".
     */
    public static void setClassInfo(int classId, String info)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+classInfoTag+classId, info);
        editor.commit();
    }

    public static String getClassInfo(int classId)
    {
        return getPrefs().getString(type()+classInfoTag+ classId, "");
    }

    /**
     * Keyed by a quest string rather than an int, and written with apply. An unset entry reads as
     * "".
     */
    public static void setClassApplyResultData(String quest, String data)
    {
        final String key = type() + classApplyResultDataTag + "-" + quest;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, data);
        editor.apply();
    }

    public static String getClassApplyResultData(String quest)
    {
        final String key = type() + classApplyResultDataTag + "-" + quest;
        return getPrefs().getString(key, "");
    }

    /**
     * setLatestApplyClassQuestId and getPendingClassId share one per-account key. The getter
     * returns -1 until something is written.
     */
    public static void setLatestApplyClassQuestId(int quest)
    {
        final String key = type() + latestApplyClassQuestIdTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, quest);
        editor.commit();
    }

    public static int getPendingClassId()
    {
        final String key = type() + latestApplyClassQuestIdTag;
        return getPrefs().getInt(key, -1);
    }

    /**
     * Both live-room flags default to true when nothing is stored for the class. Each counts as
     * forbidden until false is stored explicitly.
     */
    public static void setForbidEnterLiveRoom(int classId, boolean forbid)
    {
        final String key = type() + forbidEnterLiveRoomTag + "-" + classId;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, forbid);
        editor.apply();
    }

    public static boolean isForbidEnterLiveRoom(int classId)
    {
        final String key = type() + forbidEnterLiveRoomTag + "-" + classId;
        return getPrefs().getBoolean(key, true);
    }

    public static void setForbidLiveRoomTalk(int classId, boolean forbid)
    {
        final String key = type() + forbidLiveRoomTalkTag + "-" + classId;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, forbid);
        editor.apply();
    }

    public static boolean isForbidLiveRoomTalk(int classId)
    {
        final String key = type() + forbidLiveRoomTalkTag + "-" + classId;
        return getPrefs().getBoolean(key, true);
    }

    /**
     * Stores the current time in whole seconds since the epoch, as an int. getLastPurchaseTime
     * reads it, and removeGameElementValue deletes the key so that read returns 0 again.
     */
    public static void recordGameElementValueTime(int value)
    {
        int st = (int)(System.currentTimeMillis() / 1000L);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(getGameElementValueKey(value), st);
        editor.commit();
    }

    public static void removeGameElementValue(int value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(getGameElementValueKey(value));
        editor.commit();
    }

    /**
     * Example: account "42" and value 3 give "42-gameElementValueTag-3-id".
     */
    public static String getGameElementValueKey(int value)
    {
        return String.format("%s-%s-%d-id", type(), gameElementValueTag,value);
    }

    public static int getLastPurchaseTime(int value)
    {
        return getPrefs().getInt(getGameElementValueKey(value), 0);
    }

    /**
     * Per-account int written with apply. It reads as 0 until set.
     */
    public static void setUnclosedQuestionLimit(int limit) {
        final String key = type() + unclosedQuestionLimitTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, limit);
        editor.apply();
    }

    public static int getUnclosedQuestionLimit() {
        final String key = type() + unclosedQuestionLimitTag;
        return getPrefs().getInt(key, 0);
    }

    /**
     * setQuizCostPoint and getCostPoint use the same per-account key, and unset reads as 0.
     */
    public static void setQuizCostPoint(int point) {
        final String key = type() + costPointTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, point);
        editor.apply();
    }

    public static int getCostPoint() {
        final String key = type() + costPointTag;
        return getPrefs().getInt(key, 0);
    }

    /**
     * Auth string per account, written with apply. An unset value reads as "".
     */
    public static void setQuizAuth(String auth) {
        final String key = type() + quizAuthTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, auth);
        editor.apply();
    }

    public static String getQuizAuth() {
        final String key = type() + quizAuthTag;
        return getPrefs().getString(key, "");
    }

    /**
     * Packs five ints into one string in the order count-questId-state-questType-process, which is
     * not the parameter order. Example: (questId 7, state 2, questType 1, count 3, process 0) is
     * stored as "3-7-2-1-0". Readers of getStateBeforeExitProcess must split it on "-" and map the
     * positions this way. An empty string means nothing was saved.
     */
    public static void setStateBeforeExitProcess(int questId, int state, int questType, int count, int process){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+stateBeforeExitProcessTag, String.format("%d-%d-%d-%d-%d", count, questId, state, questType, process));
        editor.commit();
    }

    public static String getStateBeforeExitProcess()
    {
        return getPrefs().getString(type()+stateBeforeExitProcessTag, "");
    }

    /**
     * Per-account int that reads as 0 until set.
     */
    public static void setPlayGroupStrategy(int flag)
    {
        final String key = type()+playGroupStrategyTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, flag);
        editor.commit();
    }

    public static int getPlayGroupStrategy()
    {
        final String key = type()+playGroupStrategyTag;
        return getPrefs().getInt(key, 0);
    }

    /**
     * Per-account version code. It reads as 0 when nothing was stored.
     */
    public static void setIgnoreVersionCode(int code)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+ignoreVersionCodeTag, code);
        editor.commit();
    }

    public static int getIgnoreVersionCode()
    {
        return getPrefs().getInt(type()+ignoreVersionCodeTag, 0);
    }

    /**
     * Global, not per-account. initUserData resets it to "chs", which is also the getter's
     * default.
     */
    public static void setDefaultNoteType(String noteType)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(defaultNoteTypeTag, noteType);
        editor.commit();
    }

    public static String getDefaultNoteType()
    {
        return getPrefs().getString(defaultNoteTypeTag,"chs");
    }

    /**
     * Parses the account id. The default "0" gives 0, and an id that is not a decimal int makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getUserIdNumber()
    {
        return Integer.parseInt(type()) + 0;
    }

    /**
     * Returns the account id that prefixes most keys. It is "0" until setUser stores an id; that
     * is the same string getDefaultUserId builds and the fixed prefix of the visitor point key.
     */
    public static String type()
    {
        return getPrefs().getString(userTag, "0");
    }

    public static String getUserId()
    {
        return type();
    }

    /**
     * Build.VERSION.CODENAME is "REL" on release builds, so the result there is "Android REL, "
     * followed by the release string.
     */
    public static String getSystemInfo()
    {
        return String.format("Android %s, %s", Build.VERSION.CODENAME, Build.VERSION.RELEASE);
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns a fixed default name when none is stored. The name is global, not per-account.
     */
    public static String getUserName()
    {
        return getPrefs().getString(userNameTag, "小明");
    }

    /**
     * Joins the app token, then versionName-versionCode, then the JVM's http.agent property, e.g.
     * name "2.1" and code 21 give "zzhanzi/2.1-21;<http.agent>; Android; ". If http.agent is
     * unset, String.format writes "null" in its place.
     */
    public static String getUserAgent()
    {
        return String.format("zzhanzi/%s-%d;%s; Android; ", getVersionName(), getVersionCode(), System.getProperty("http.agent"));
    }


    public static String getUserPhone()
    {
        return getPrefs().getString(userPhoneTag, "");
    }

    public static String getUserEmail()
    {
        return getPrefs().getString(userEmailTag, "");
    }

    /**
     * Global key, kept separate from userEmailTag, so it keeps its value while the current email
     * changes.
     */
    public static void setLastUserEmail(String email)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(lastUserEmailTag, email);
        editor.commit();
    }

    public static String getLastUserEmail()
    {
        return getPrefs().getString(lastUserEmailTag, "");
    }

    /**
     * Per-account, and returns 1 when no gender was stored.
     */
    public static int getUserGender()
    {
        return getPrefs().getInt(type()+userGenderTag, 1);
    }


    /**
     * Always returns "0", the same value type() falls back to.
     */
    public static String getDefaultUserId()
    {
        return String.format("%d", 0);
    }

    /**
     * Fetches the application context's default preferences on every call. The framework hands
     * back one cached instance per file, so all calls share one in-memory store.
     */
    private static SharedPreferences getPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(CiDaoApplication.getAppContext());
    }



    /**
     * Small-card flags are per-account and keyed with the tag plus a caller-supplied extra. Both
     * read false when unset.
     */
    private static final String smallCardTriggeredTag = "smallCardTriggeredTag";
    private static final String smallCardPushedTag = "smallCardPushedTag";

    public static void setSmallCardTriggered(boolean trigger, String extra)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type() + smallCardTriggeredTag + extra, trigger);
        editor.commit();
    }

    public static boolean isSmallCardTriggered(String extra)
    {
        return getPrefs().getBoolean(type() + smallCardTriggeredTag + extra, false);
    }

    public static void setSmallCardPushed(boolean trigger, String extra)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type() + smallCardPushedTag + extra, trigger);
        editor.commit();
    }

    public static boolean isSmallCardPushed(String extra)
    {
        return getPrefs().getBoolean(type() + smallCardPushedTag + extra, false);
    }

    private static final String reviewTag = "reviewTag";
    private static final String dailyReviewTag = "dailyReviewTag";
    private static final String hideFiftyYinDialogTag = "hideFiftyYinDialogTag";
    private static final String captureKeyboardEnableTag = "captureKeyboardEnableTag";
    private static final String keyboardEnableTag = "keyboardEnableTag";
    /**
     * lastKeyboardTypeTag holds a boolean (setSpellKeyboardMode) and lastKeyboardType holds an int
     * (setLastKeyboardType). The two keys differ, so neither value overwrites the other.
     */
    private static final String lastKeyboardTypeTag = "lastKeyboardTypeTag";
    private static final String lastKeyboardType = "lastKeyboardType";
    private static final String lastNotebookNameTag = "lastNotebookNameTag";
    private static final String shareTag = "shareTag";
    private static final String writingShareTag = "writingShareTag";
    private static final String isStatTag = "isStatTag";


    /**
     * The review and daily* strings are stored and returned exactly as given, per account. Each
     * reads as "" when unset.
     */
    public static String getReview()
    {
        return getPrefs().getString(type()+reviewTag, "");
    }

    public static void setReview(String cmd)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+reviewTag, cmd);
        editor.commit();
    }

    public static String getDailyReview()
    {
        return getPrefs().getString(type()+dailyReviewTag, "");
    }

    public static void setDailyReview(String cmd)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+dailyReviewTag, cmd);
        editor.commit();
    }

    public static String getDailyTap()
    {
        return getPrefs().getString(type()+dailyTapTag, "");
    }

    public static void setDailyTap(String value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+dailyTapTag, value);
        editor.commit();
    }

    public static String getDailyKeepPromise()
    {
        return getPrefs().getString(type()+dailyKeepPromiseTag, "");
    }

    public static void setDailyKeepPromise(String value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+dailyKeepPromiseTag, value);
        editor.commit();
    }

    public static String getDailyBranchMission()
    {
        return getPrefs().getString(type()+dailyBranchMissionTag, "");
    }

    public static void setDailyBranchMission(String value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+dailyBranchMissionTag, value);
        editor.commit();
    }

    /**
     * Generic per-account int keyed type()+param. If param equals one of the tags used elsewhere,
     * it reads and writes that same entry.
     */
    public static int getUserInt(String param)
    {
        return getPrefs().getInt(type()+param, 0);
    }

    public static void setUserInt(String param, int value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+param, value);
        editor.commit();
    }

    /**
     * Items string per account, stored as given. It reads as "" when unset.
     */
    public static void setCustomItems(String items)
    {
        final String key = type()+customItemsTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, items);
        editor.commit();
    }

    public static String getCustomItems()
    {
        final String key = type()+customItemsTag;
        return getPrefs().getString(key, "");
    }

    public static void setEnterChallenge(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+enterChallengeTag, value);
        editor.commit();
    }

    public static boolean isEnterChallenge()
    {
        return getPrefs().getBoolean(type()+enterChallengeTag, false);
    }

    public static void setHardLearningMode(boolean mode)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+hardLearningModeTag, mode);
        editor.commit();
    }

    /**
     * Written with apply, and isHardChallengeMode reads the same key with a default of false.
     */
    public static void setHardChallengeMode(boolean mode)
    {
        final String key = type()+hardChallengeModeTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, mode);
        editor.apply();
    }

    public static boolean isHardChallengeMode()
    {
        final String key = type()+hardChallengeModeTag;
        return getPrefs().getBoolean(key, false);
    }

    /**
     * Per-account flags that read false until set.
     */
    public static void setCloseVoiceEffect(boolean mode)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+closeVoiceEffectTag, mode);
        editor.commit();
    }

    public static boolean isCloseVoiceEffect()
    {
        return getPrefs().getBoolean(type()+closeVoiceEffectTag, false);
    }

    public static void setCloseStartupSync(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+closeStartupSyncTag, value);
        editor.commit();
    }

    public static boolean isCloseStartupSync()
    {
        return getPrefs().getBoolean(type()+closeStartupSyncTag, false);
    }

    /**
     * Rejects rates outside 0.5 to 2.0 without writing anything, so the previous value stays (the
     * default is 1.0). Both ends are accepted: 2.5 is ignored, 2.0 is stored.
     */
    public static void setPlaybackRate(float rate)
    {
        if (rate < 0.5 || rate > 2.0)
        {
            return;
        }
        final String key = type()+playbackRateTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat(key, rate);
        editor.commit();
    }

    public static float getPlaybackRate()
    {
        final String key = type()+playbackRateTag;
        return getPrefs().getFloat(key, 1.0f);
    }

    /**
     * Per-account offline point, 0 when unset.
     */
    public static void setOfflinePoint(int point)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+offlinePointTag, point);
        editor.commit();
    }

    public static int getOfflinePoint()
    {
        return getPrefs().getInt(type()+offlinePointTag, 0);
    }

    public static void setOfflineDataPoped(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+offlineDataPopedTag, value);
        editor.commit();
    }

    public static boolean isOfflineDataPoped()
    {
        return getPrefs().getBoolean(type()+offlineDataPopedTag, false);
    }

    /**
     * Uses the fixed prefix "0" instead of type(), so the visitor point is the same whichever
     * account is current. It is the key type() would produce before any account id is stored.
     */
    public static void setVisitorPoint(int point)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("0"+visitorPointTag, point);
        editor.commit();
    }

    public static int getVisitorPoint()
    {
        return getPrefs().getInt("0"+visitorPointTag, 0);
    }

    /**
     * Encrypts with AesCipher under crypto_key and stores the result under the global key. Any
     * exception is printed and the method returns without writing, so the earlier stored value
     * stays.
     */
    public static void setOfflinePassword(String password)
    {
        try
        {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(offline_password, AesCipher.encrypt(crypto_key, password));
            editor.commit();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when nothing is stored, when clearOfflinePassword has stored "", or when
     * decryption throws.
     */
    public static String getOfflinePassword()
    {
        String encoded = getPrefs().getString(offline_password, "");
        if (encoded.length() > 0)
        {
            try
            {
                return AesCipher.decrypt(crypto_key, encoded);
            }catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Writes "" instead of removing the key. getOfflinePassword's length check turns that into ""
     * without calling decrypt.
     */
    public static void clearOfflinePassword()
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(offline_password, "");
        editor.commit();
    }

    /**
     * Global key, so one ASR auth key is kept per device, not per account.
     */
    public static void setUserAsrAuthKey(String key)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(userAsrAuthKeyTag, key);
        editor.commit();
    }

    public static String getUserAsrAuthKey()
    {
        return getPrefs().getString(userAsrAuthKeyTag, "");
    }

    /**
     * Stores "name;millis" so the group name and the time it was saved are kept together. Example:
     * name "g1" saved at 12345 ms gives "g1;12345".
     */
    public static void setQuestTalkGroup(String name)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        String cache = String.format("%s;%s", name, System.currentTimeMillis());
        editor.putString(type()+questTalkGroupTag, cache);
        editor.commit();
    }

    public static String getQuestTalkGroupName()
    {
        String cache = getPrefs().getString(type()+questTalkGroupTag, "");
        if (TextUtils.isEmpty(cache))
        {
            return "";
        }

        // A name containing ';' splits into more than two parts and is rejected. That returns ""
        // here and 0 from getQuestTalkGroupTime.
        String[] parts = cache.split(";");
        if (parts.length != 2)
        {
            return "";
        }

        return parts[0];
    }

    public static long getQuestTalkGroupTime()
    {
        String cache = getPrefs().getString(type()+questTalkGroupTag, "");
        if (TextUtils.isEmpty(cache))
        {
            return 0;
        }

        String[] parts = cache.split(";");
        if (parts.length != 2)
        {
            return 0;
        }

        // A time part that is not numeric returns 0 instead of throwing.
        try
        {
            return Long.valueOf(parts[1]);
        }catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * getLastTalkGroupTag and getLastTalkGroupTime just return the two parsed parts above.
     */
    public static String getLastTalkGroupTag()
    {
        return getQuestTalkGroupName();
    }

    public static long getLastTalkGroupTime()
    {
        return getQuestTalkGroupTime();
    }

    /**
     * Reads the installed package's versionName. If the package manager cannot find the app's own
     * package, it prints the trace and returns "1.0".
     */
    public static String getVersionName()
    {
        try
        {
            PackageInfo packageInfo;
            packageInfo = CiDaoApplication.getAppContext().getPackageManager()
                    .getPackageInfo(CiDaoApplication.getAppContext().getPackageName(), 0);
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "1.0";
        }
    }

    /**
     * Same lookup for versionCode, returning 1 when the package is not found.
     */
    public static int getVersionCode()
    {
        try
        {
            PackageInfo packageInfo;
            packageInfo = CiDaoApplication.getAppContext().getPackageManager()
                    .getPackageInfo(CiDaoApplication.getAppContext().getPackageName(), 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Stores the boolean under lastKeyboardTypeTag with apply. isLastKeyboardTypeFlag reads it
     * back, defaulting to false.
     */
    public static void setSpellKeyboardMode(boolean typeId)
    {
        final String key = type()+lastKeyboardTypeTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, typeId);
        editor.apply();
    }

    public static boolean isLastKeyboardTypeFlag()
    {
        final String key = type()+lastKeyboardTypeTag;
        return getPrefs().getBoolean(key, false);
    }

    /**
     * Per-account keyboard flag written with commit. It reads false until set.
     */
    public static void setCaptureKeyboardEnable(boolean flag)
    {
        final String key = type()+captureKeyboardEnableTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, flag);
        editor.commit();
    }

    public static boolean isCaptureKeyboardEnable()
    {
        final String key = type()+captureKeyboardEnableTag;
        return getPrefs().getBoolean(key, false);
    }

    public static void setKeyboardEnable(boolean flag)
    {
        final String key = type()+keyboardEnableTag;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, flag);
        editor.commit();
    }

    /**
     * getKeyboardType and setKeyboardType are aliases for this int key, which reads 0 until set.
     */
    public static void setLastKeyboardType(int typeId)
    {
        final String key = type()+lastKeyboardType;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, typeId);
        editor.apply();
    }

    public static int getLastKeyboardType()
    {
        final String key = type()+lastKeyboardType;
        return getPrefs().getInt(key, 0);
    }

    public static int getKeyboardType()
    {
        return getLastKeyboardType();
    }

    public static void setKeyboardType(int typeId)
    {
        setLastKeyboardType(typeId);
    }

    /**
     * Global flag, so the choice applies to every account on the device.
     */
    public static void setHideFiftyYinDialog(boolean hide)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(hideFiftyYinDialogTag, hide);
        editor.commit();
    }

    public static boolean isHideFiftyYinDialog()
    {
        return getPrefs().getBoolean(hideFiftyYinDialogTag, false);
    }

    public static void setLastNotebookName(String nn)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+lastNotebookNameTag, nn);
        editor.commit();
    }

    /**
     * Writes the notebook name under an explicit account prefix, so another account's value can be
     * set without changing type().
     */
    public static void setLastNotebookNameFor(String nn, String type)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type+lastNotebookNameTag, nn);
        editor.commit();
    }

    public static String getLastNotebookName()
    {
        return getPrefs().getString(type()+lastNotebookNameTag, "");
    }

    /**
     * Alias that writes the same per-account key as setLastNotebookName.
     */
    public static void setClassPlanName(String name)
    {
        setLastNotebookName(name);
    }

    /**
     * Per account and book, with a default of -1 so that lesson 0 can be told apart from nothing
     * saved. For example, account "42" and book "b1" give "42lastBookLessonTag-b1".
     */
    public static void setLastBookLesson(String book, int lesson)
    {
        final String key = type() + lastBookLessonTag + "-" + book;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, lesson);
        editor.commit();
    }

    public static int getLastBookLesson(String book)
    {
        final String key = type() + lastBookLessonTag + "-" + book;
        return getPrefs().getInt(key, -1);
    }

    /**
     * Share and writing-share strings are per-account and read as "" when unset.
     */
    public static void setShare(String s)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+shareTag, s);
        editor.commit();
    }

    public static String getShare()
    {
        return getPrefs().getString(type()+shareTag, "");
    }

    public static void setWritingShare(String s)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type()+writingShareTag, s);
        editor.commit();
    }

    public static String getWritingShare()
    {
        return getPrefs().getString(type()+writingShareTag, "");
    }

    /**
     * Per-account id, 0 when unset.
     */
    public static void setVideoHostId(int id)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+videoHostIdTag, id);
        editor.commit();
    }

    public static int getVideoHostId()
    {
        return getPrefs().getInt(type()+videoHostIdTag, 0);
    }

    /**
     * The url and the version name it was cached under are written in one commit, so
     * getValidCachedVdata can tell when an upgrade invalidated it.
     */
    public static void setValidCachedVdata(int dataId, String url)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Key example: account "42" and dataId 5 give "425validCachedVdataUrlTag" for the url and
        // "425validCachedVersionVdataUrlTag" for its version.
        String id = String.format("%d", dataId);
        String version = getVersionName();
        editor.putString(type()+id+validCachedVdataUrlTag, url);
        editor.putString(type()+id+validCachedVersionVdataUrlTag, version);
        editor.commit();
    }

    public static String getValidCachedVdata(int dataId)
    {
        String id = String.format("%d", dataId);
        String url = getPrefs().getString(type()+id+validCachedVdataUrlTag, "");
        String version = getPrefs().getString(type()+id+validCachedVersionVdataUrlTag, "");
        // a url cached by another app version is no longer valid
        if (!getVersionName().equals(version))
        {
            return "";
        }
        return url;
    }

    /**
     * Maps keyType 0 to 6 to a stat key string. Only types 0 and 1 put bookId into the key; types
     * 2 to 6 always end in _0, and any other keyType yields "error_type_<bookId>". Example: (1,
     * 12) gives "pop_video_purchase_12", and (3, 12) gives "book_id_0".
     */
    public static String getStatKey(int keyType, int bookId)
    {
        switch (keyType)
        {
            case 6:
                return String.format("challenge_finish_time_%d", 0);

            case 5:
                return String.format("lesson_%d", 0);

            case 4:
                return String.format("scene_idx_%d", 0);

            case 3:
                return String.format("book_id_%d", 0);

            case 2:
                return String.format("learn_finish_exact_counter_%d", 0);

            case 1:
                return String.format("pop_video_purchase_%d", bookId);
            case 0:
                return String.format("video_play_%d", bookId);

        }
        return String.format("error_type_%d", bookId);
    }

    /**
     * QR code url per account, quest, level and quiz, e.g. quest 3, level 2 and quiz 1 give
     * type()+"doQuestDoneQRCodeUrlTag-3-2-1". An unset url reads as "".
     */
    public static void setDoQuestDoneQRCodeUrl(int questId, int questLevel, int quiz, String url)
    {
        String key = type() + doQuestDoneQRCodeUrlTag + "-" + questId + "-" + questLevel + "-" + quiz;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, url);
        editor.commit();
    }

    public static String getDoQuestDoneQRCodeUrl(int questId, int questLevel, int quiz)
    {
        String key = type() + doQuestDoneQRCodeUrlTag + "-" + questId + "-" + questLevel + "-" + quiz;
        return getPrefs().getString(key, "");
    }

    /**
     * Per-account position that reads as 0 when nothing was saved.
     */
    public static void setPositionAfterPause(int position)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+positionAfterPauseTag, position);
        editor.commit();
    }

    public static int getPositionAfterPause()
    {
        return getPrefs().getInt(type()+positionAfterPauseTag, 0);
    }

    /**
     * Alarm hour and minute are per-account ints that default to 0, while the remind flag below is
     * global.
     */
    public static void setAlarmHour(int hour)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+alarmHourTag, hour);
        editor.commit();
    }

    public static int getAlarmHour()
    {
        return getPrefs().getInt(type()+alarmHourTag, 0);
    }

    public static void setAlarmMin(int min)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(type()+alarmMinTag, min);
        editor.commit();
    }

    public static int getAlarmMin()
    {
        return getPrefs().getInt(type()+alarmMinTag, 0);
    }

    public static void setRemindLearn(boolean remind)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(remindLearnTag, remind);
        editor.commit();
    }

    public static boolean isRemindLearn()
    {
        return getPrefs().getBoolean(remindLearnTag, false);
    }

    /**
     * Per-account flag, false until set.
     */
    public static void setContainReviewHistory(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+containReviewHistoryTag, value);
        editor.commit();
    }

    public static boolean isContainReviewHistory()
    {
        return getPrefs().getBoolean(type()+containReviewHistoryTag, false);
    }

    /**
     * Marks a word by storing true under type()+reviewHistoryTag+word. A missing key reads false,
     * so this acts as a per-account set of words.
     */
    public static void setReviewHistory(String word)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+reviewHistoryTag+word, true);
        editor.commit();
    }

    public static boolean isReviewHistory(String word)
    {
        return getPrefs().getBoolean(type()+reviewHistoryTag+word, false);
    }

    /**
     * Removes the word's key only when it is currently marked true. An unmarked word causes no
     * write.
     */
    public static void removeReviewHistory(String word)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (isReviewHistory(word))
        {
            editor.remove(type() + reviewHistoryTag + word);
            editor.commit();
        }
    }


    /**
     * Global flag keyed isStatTag+extra, shared by every account on the device.
     */
    public static void setStat(boolean stat, String extra)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(isStatTag+extra, stat);
        editor.commit();
    }

    public static boolean isStat(String extra)
    {
        return getPrefs().getBoolean(isStatTag+extra, false);
    }


    /**
     * Global flag, false until set.
     */
    public static void setDataEnsured(boolean result)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(dataEnsuredTag , result);
        editor.commit();
    }

    public static boolean isDataEnsured()
    {
        return getPrefs().getBoolean(dataEnsuredTag, false);
    }

    /**
     * Global repair flag. setNeedRepair below writes the same key.
     */
    public static void setNeedDataRepair(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(needDataRepairTag, value);
        editor.commit();
    }

    public static boolean isNeedDataRepair()
    {
        return getPrefs().getBoolean(needDataRepairTag, false);
    }

    public static void setNeedRepair(boolean value)
    {
        setNeedDataRepair(value);
    }

    /**
     * Compares the stored stamp with versionName followed by versionCode, e.g. "2.1" and 21 give
     * "2.121". Any version change alters the stamp, so the check returns false until
     * setVersionDataEnsured(true) runs under the new version.
     */
    public static boolean isVersionDataEnsured()
    {
        String key = getVersionName()+String.format("%d", UserPrefs.getVersionCode());
        return getPrefs().getString(versionDataEnsuredTag, "").equals(key);
    }

    /**
     * Passing true stores the current stamp; passing false stores "", clearing it.
     */
    public static void setVersionDataEnsured(boolean result)
    {
        String key = getVersionName()+String.format("%d", UserPrefs.getVersionCode());
        if (result)
        {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(versionDataEnsuredTag, key);
            editor.commit();
        }else {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(versionDataEnsuredTag, "");
            editor.commit();
        }

    }


    /**
     * These tags are used by methods earlier in the class. As static final String constants they
     * are compile-time constants, so their position in the class does not matter.
     */
    private static final String badgeNumberTag = "badgeNumberTag";
    private static final String offlinePointTag = "offlinePointTag";
    private static final String offlineDataPopedTag = "offlineDataPopedTag";
    private static final String questionnaireUserDataTag = "questionnaireUserDataTag";
    private static final String needDataRepairTag = "needDataRepairTag";
    private static final String userDataInitialed = "userDataInitialed";
    private static final String localQuestShareStatTag = "localQuestShareStatTag";
    private static final String questFreeSpeedUpCountTag = "questFreeSpeedUpCountTag";
    private static final String costPointTag = "costPointTag";
    private static final String voiceEvalQuestDayTag = "voiceEvalQuestDayTag";
    private static final String voiceEvalTag = "voiceEvalTag";
    private static final String closeVoiceEffectTag = "closeVoiceEffectTag";

    private static final String validCachedVdataUrlTag = "validCachedVdataUrlTag";
    private static final String validCachedVersionVdataUrlTag = "validCachedVersionVdataUrlTag";

    private static final String questMoveDayCntTag = "questMoveDayCntTag";

    private static final String playbackRateTag = "playbackRateTag";
    private static final String closeStartupSyncTag = "closeStartupSyncTag";



    private static final String lastCheckTeacherUpdateTime = "lastCheckTeacherUpdateTime";
    /**
     * Timestamp string per account and class, written with apply. It reads as "" until set.
     */
    public static void setLastCheckTeacherUpdateTime(int classId, String timestamp)
    {
        final String key = type() + lastCheckTeacherUpdateTime + "-" + classId;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, timestamp);
        editor.apply();
    }

    public static String getLastCheckTeacherUpdateTime(int classId)
    {
        final String key = type() + lastCheckTeacherUpdateTime + "-" + classId;
        return getPrefs().getString(key, "");
    }

    /**
     * The key is type()+matchGroupOffsetTag+group, and the indexed variants append the index
     * directly. For example, account "42", group "g" and index 3 give "42matchGroupOffsetTagg3".
     */
    public static void setMatchGroupOffset(String group, int offset)
    {
        final String key = type() + matchGroupOffsetTag + group;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, offset);
        editor.commit();
    }

    public static int getMatchGroupOffset(String group)
    {
        final String key = type() + matchGroupOffsetTag + group;
        return getPrefs().getInt(key, 0);
    }

    /**
     * Read-modify-write of the stored offset, where an unset offset counts as 0.
     * addMatchGroupOffset("g", 2) on a fresh account therefore stores 2.
     */
    public static void addMatchGroupOffset(String group, int delta)
    {
        setMatchGroupOffset(group, getMatchGroupOffset(group) + delta);
    }

    public static void setMatchGroupIndexOffset(String group, int index, int offset)
    {
        final String key = type() + matchGroupOffsetTag + group + index;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, offset);
        editor.commit();
    }

    public static int getMatchGroupIndexOffset(String group, int index)
    {
        final String key = type() + matchGroupOffsetTag + group + index;
        return getPrefs().getInt(key, 0);
    }

    public static void addMatchGroupIndexOffset(String group, int index, int delta)
    {
        setMatchGroupIndexOffset(group, index, getMatchGroupIndexOffset(group, index) + delta);
    }

    /**
     * getMatchGroupOffsetAt and addMatchGroupOffsetAt are aliases for the indexed variants.
     */
    public static int getMatchGroupOffsetAt(String group, int index)
    {
        return getMatchGroupIndexOffset(group, index);
    }

    public static void addMatchGroupOffsetAt(String group, int index, int delta)
    {
        addMatchGroupIndexOffset(group, index, delta);
    }

    /**
     * Returns the group's non-indexed offset.
     */
    public static int getTagIndex(String group)
    {
        return getMatchGroupOffset(group);
    }

    /**
     * Keyed by an explicit accountId rather than type(), like the local-server entries below, so
     * the caller chooses the account.
     */
    public static void setCurrentDisplayQuestId(int accountId, int questId)
    {
        final String key = currentDisplayQuestIdTag + "-" + accountId;
        getPrefs().edit().putInt(key, questId).commit();
    }

    public static int getCurrentDisplayQuestId(int accountId)
    {
        final String key = currentDisplayQuestIdTag + "-" + accountId;
        return getPrefs().getInt(key, 0);
    }

    /**
     * Long timestamp per account and quest, 0 when unset.
     */
    public static void setGainPointTime(int accountId, int questId, long time)
    {
        final String key = gainPointTimeTag + "-" + accountId + "-" + questId;
        getPrefs().edit().putLong(key, time).commit();
    }

    public static long getGainPointTime(int accountId, int questId)
    {
        final String key = gainPointTimeTag + "-" + accountId + "-" + questId;
        return getPrefs().getLong(key, 0L);
    }

    /**
     * Adds questId only when the list does not already hold it, using a linear scan with optInt,
     * then commits the whole JSON array as text. Adding a duplicate writes nothing.
     */
    public static void addLocalServerQuestId(int accountId, int questId)
    {
        final String key = localServerQuestIdListTag + "-" + accountId;
        JSONArray array = getLocalServerQuestIdList(accountId);
        boolean found = false;
        for (int i = 0; i < array.length(); i++)
        {
            if (array.optInt(i) == questId)
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            array.put(questId);
            getPrefs().edit().putString(key, array.toString()).commit();
        }
    }

    /**
     * new JSONArray("") throws, so a missing key also ends in the catch and yields a new empty
     * array. Changes to the returned array are not stored until written back.
     */
    public static JSONArray getLocalServerQuestIdList(int accountId)
    {
        final String key = localServerQuestIdListTag + "-" + accountId;
        String data = getPrefs().getString(key, "");
        JSONArray array = null;
        try
        {
            array = new JSONArray(data);
        } catch (Exception e)
        {
            // unreadable data falls back to an empty list
        }
        return array == null ? new JSONArray() : array;
    }

    /**
     * A null object stores "", which getLocalServerQuestData reads back as an empty JSONObject.
     */
    public static void setLocalServerQuestData(int accountId, JSONObject data, int questId)
    {
        final String key = localServerQuestDataTag + "-" + accountId + "-" + questId;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, data != null ? data.toString() : "");
        editor.commit();
    }

    /**
     * Never returns null: missing or unparsable text gives a new empty JSONObject.
     */
    public static JSONObject getLocalServerQuestData(int accountId, int questId)
    {
        final String key = localServerQuestDataTag + "-" + accountId + "-" + questId;
        String data = getPrefs().getString(key, "");
        JSONObject object = null;
        try
        {
            object = new JSONObject(data);
        } catch (Exception e)
        {
            // unreadable data falls back to an empty object
        }
        return object == null ? new JSONObject() : object;
    }

    /**
     * Appends without checking for duplicates, and null missions are ignored. The list is
     * reloaded, extended and written back whole.
     */
    public static void addLocalServerUserMission(JSONObject mission, int accountId)
    {
        if (mission != null)
        {
            final String key = localServerUserMissionListTag + "-" + accountId;
            JSONArray array = getLocalServerUserMissionList(accountId).put(mission);
            getPrefs().edit().putString(key, array.toString()).commit();
        }
    }

    public static JSONArray getLocalServerUserMissionList(int accountId)
    {
        final String key = localServerUserMissionListTag + "-" + accountId;
        String data = getPrefs().getString(key, "");
        JSONArray array = null;
        try
        {
            array = new JSONArray(data);
        } catch (Exception e)
        {
            // unreadable data falls back to an empty list
        }
        return array == null ? new JSONArray() : array;
    }

    /**
     * Adds delta and clamps the result at 0. Stored 5 with delta -8 writes 0; stored 5 with delta
     * 3 writes 8.
     */
    public static void addLocalServerUserPoint(int delta, int accountId)
    {
        final String key = localServerUserPointTag + "-" + accountId;
        int point = getLocalServerUserPoint(accountId) + delta;
        if (point >= 0)
        {
            getPrefs().edit().putInt(key, point).commit();
        }
        else
        {
            getPrefs().edit().putInt(key, 0).commit();
        }
    }

    public static int getLocalServerUserPoint(int accountId)
    {
        final String key = localServerUserPointTag + "-" + accountId;
        return getPrefs().getInt(key, 0);
    }

    /**
     * A null info is ignored, which leaves any stored info in place.
     */
    public static void setLocalServerAccountInfo(int accountId, JSONObject info)
    {
        if (info != null)
        {
            final String key = localServerAccountInfoTag + "-" + accountId;
            getPrefs().edit().putString(key, info.toString()).commit();
        }
    }

    /**
     * Unlike getLocalServerQuestData, returns null both when nothing is stored and when the stored
     * text fails to parse, so callers must check for null.
     */
    public static JSONObject getLocalServerAccountInfo(int accountId)
    {
        final String key = localServerAccountInfoTag + "-" + accountId;
        String data = getPrefs().getString(key, "");
        if (data.length() == 0)
        {
            return null;
        }
        try
        {
            return new JSONObject(data);
        } catch (Exception e)
        {
            AppUtils.logDebug("fail to get account info");
            return null;
        }
    }

    /**
     * Per-account flag. setUserDataInitializedFor writes the same flag under an explicitly given
     * account prefix.
     */
    public static void setUserDataInitialed(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type()+userDataInitialed, value);
        editor.commit();
    }

    public static boolean isUserDataInitialed()
    {
        return getPrefs().getBoolean(type()+userDataInitialed, false);
    }

    public static void setUserDataInitializedFor(boolean value, String type)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type+userDataInitialed, value);
        editor.commit();
    }

    /**
     * Returns the fixed "Error-Mkey" until initUserData has stored a generated key.
     */
    public static String getIdentifyMkey()
    {
        return getPrefs().getString(identifyMkeyTag, "Error-Mkey");
    }

    /**
     * Resets the note type, marks the device as initialised and stores a fresh identify key. Each
     * call replaces the earlier key with a new UUID-based one.
     */
    public static void initUserData()
    {
        //reset some configure
        setDefaultNoteType("chs");

        setInitialed(true);

        generateIdentifyMkey();
    }

    private static void generateIdentifyMkey()
    {
        // Produces "CDMKey-" followed by the 36-character text of a random UUID.
        String key = "CDMKey-" + UUID.randomUUID();
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(identifyMkeyTag, key);
        editor.commit();
    }

    private static final String questionPostTimeTag = "questionPostTimeTag";
    private static final String questionDoneDateTag = "questionDoneDateTag";
    private static final String teacherEvalReadTag = "teacherEvalReadTag";
    private static final String unreadTeacherEvalTag = "unreadTeacherEvalTag";

    /**
     * Post time string per account and question, "" when unset.
     */
    public static void setQuestionPostTime(int questionId, String time)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type() + questionPostTimeTag + "-" + questionId, time);
        editor.commit();
    }

    public static String getQuestionPostTime(int questionId)
    {
        return getPrefs().getString(type() + questionPostTimeTag + "-" + questionId, "");
    }

    /**
     * Date string per account and question index, stored as given.
     */
    public static void saveQuestionDoneDate(int questionIdx, String date)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type() + questionDoneDateTag + "-" + questionIdx, date);
        editor.commit();
    }

    /**
     * A teacher evaluation counts as unread until markTeacherEvalRead is called for its message id.
     */
    public static boolean isTeacherEvalUnread(String msgId)
    {
        return !getPrefs().getBoolean(type() + teacherEvalReadTag + "-" + msgId, false);
    }

    /**
     * Stores true, which isTeacherEvalUnread negates to report the message as read.
     */
    public static void markTeacherEvalRead(String msgId)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type() + teacherEvalReadTag + "-" + msgId, true);
        editor.commit();
    }

    /**
     * A single per-account flag, independent of the per-message read flags. hasNewTeacherReview
     * returns it, defaulting to false.
     */
    public static void setHasUnreadTeacherEval(boolean unread)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(type() + unreadTeacherEvalTag, unread);
        editor.commit();
    }

    public static boolean hasNewTeacherReview()
    {
        return getPrefs().getBoolean(type() + unreadTeacherEvalTag, false);
    }

    private static final String classServiceCodesTag = "classServiceCodesTag";

    /**
     * Adds a class code to the comma-separated list, once.
     */
    public static void addClassServiceCode(String code)
    {
        // Wrapping both sides in commas matches whole entries only. Example: with "A1,B2" stored
        // and code "B", ",A1,B2," does not contain ",B,", so "A1,B2,B" is stored; code "B2" is
        // found and skipped. The first code is stored without a leading comma.
        String codes = getClassServiceCodes();
        if (TextUtils.isEmpty(code) || ("," + codes + ",").contains("," + code + ","))
        {
            return;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(type() + classServiceCodesTag, codes.length() == 0 ? code : codes + "," + code);
        editor.commit();
    }

    public static String getClassServiceCodes()
    {
        return getPrefs().getString(type() + classServiceCodesTag, "");
    }
}
