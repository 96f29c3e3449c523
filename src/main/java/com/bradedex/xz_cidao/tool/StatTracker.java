/*
 * Records handwriting stroke samples and quest progress, sends them to HTTP endpoints, and keeps
 * one-time event flags in UserPrefs. The static writers turn a character's strokes into bracketed
 * text and add it, after a timestamp, to one of two cache files: correct samples are appended to
 * stroke.txt and wrong ones replace wrong-stroke.txt. The upload methods later post those files as
 * multipart forms and delete them depending on the reply. reportQuestStat posts a JSON summary of
 * a Quest, throttled by times kept in UserPrefs and a static field. Instance methods need setup
 * first: initChannelId, activate, setEnabled, and markStartTime before markEndTime.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.CharacterRecognizerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

import base.app.config.channel.PrefsReader;
import app.data.FileHelper;

/**
 * Static members hold process-wide state (channelId, lastStatTimeSec), while the instance fields
 * hold per-object flags. Two instances therefore track first-time events and timings independently
 * of each other.
 */
public class StatTracker {
    /**
     * Wall-clock seconds set by markStartTime and markEndTime. Both start at 0, so calling
     * getElapsedSeconds after markStartTime but before markEndTime gives a negative number.
     */
    protected long startTimeSec;
    protected long endTimeSec;
    /**
     * Set by activate and never cleared in this class. While it is false, trackNewUserEvent
     * returns before touching UserPrefs.
     */
    protected boolean active = false;
    /**
     * Changed by setEnabled and read through isEnabled. While it is false, markFirstTimeEvent
     * returns at once.
     */
    private boolean enabled = false;
    /**
     * In-memory flags, one per z1First event name. markFirstTimeEvent sets each one once per
     * instance. They are not saved, so a new instance starts with all five false.
     */
    protected boolean firstOpenDone = false;
    protected boolean firstLoginDone = false;
    protected boolean firstPickSceneDone = false;
    protected boolean firstPickLessonDone = false;
    protected boolean firstLearnDone = false;


    /**
     * Posts one log file as a multipart form: strokeCorrect true picks stroke.txt, false picks
     * wrong-stroke.txt. Nothing is sent when the file is missing or FileHelper.checkPermission
     * fails. The post is asynchronous, so the method returns before any reply arrives.
     */
    public static void uploadStrokeLog(final String userId, boolean strokeCorrect)
    {
        final String path = strokeCorrect ? strokeFilePath() : wrongStrokeFilePath();
        File logFile = new File(path);
        if (!logFile.exists()) return;
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) return;

        String versionCode = String.format("%d", UserPrefs.getVersionCode());
        RequestParams rp = new RequestParams();
        // A FileNotFoundException while attaching the file is swallowed. The post still goes out
        // with whichever fields were added before the throw.
        try {
            rp.put("version_code", versionCode);
            rp.put("logfile", logFile);
            rp.put("user_id", userId);
        } catch (FileNotFoundException fne) {
        }

        String url = AppConfig.url("http://127.0.0.1/zzsync/getlog/stroke_upload.php");
        // Failures are ignored, so the file stays on disk and the next call sends it again.
        new AsyncHttpClient().post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The body is decoded with the platform default charset and compared exactly. Any
                // other reply, even "succ" with trailing whitespace, keeps the file.
                String result = new String(bytes);
                if (result.equals("succ")) {
                    FileHelper.deleteFile(path);
                }
                // The long toast appears on every successful HTTP reply, whether or not the file
                // was deleted.
                AppUtils.showLongToast("数据已收到");
            }
        });
    }

    /**
     * Same upload as uploadStrokeLog, but always for wrong-stroke.txt and with an extra
     * target_kana field. targetKana must not be null, because onSuccess calls equals on it.
     */
    public static void uploadWrongStrokeLog(final String userId, final String targetKana)
    {
        final String path = wrongStrokeFilePath();
        File logFile = new File(path);
        if (!logFile.exists()) return;
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) return;

        String versionCode = String.format("%d", UserPrefs.getVersionCode());
        RequestParams rp = new RequestParams();
        try {
            rp.put("version_code", versionCode);
            rp.put("target_kana", targetKana);
            rp.put("logfile", logFile);
            rp.put("user_id", userId);
        } catch (FileNotFoundException fne) {
        }

        String url = AppConfig.url("http://127.0.0.1/zzsync/getlog/stroke_upload.php");
        new AsyncHttpClient().post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                if (result.equals("succ")) {
                    FileHelper.deleteFile(path);
                }
                // Passing "X" as targetKana suppresses the toast; every other value shows it.
                if (!targetKana.equals("X"))
                    AppUtils.showLongToast("数据已收到");
            }
        });
    }

    /**
     * Posts stroke.txt together with a list base string and a JSON array, tagged with the stored
     * mkey. It returns early for an empty base, a null array or a missing file. In every other
     * path the file is deleted: at once when no network is available, and otherwise after either
     * reply. A failed batch is therefore not retried.
     */
    public static void uploadHanziStrokes(String base, JSONArray ja)
    {
        if (TextUtils.isEmpty(base) || ja == null) return;
        final String path = strokeFilePath();
        File logFile = new File(path);
        if(!logFile.exists()) return;

        // With no network the samples are dropped rather than kept for a later attempt.
        if (!FileHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            FileHelper.deleteFile(path);
            return;
        }

        RequestParams rp = new RequestParams();
        // Any exception while building the params is swallowed. The request is still posted with
        // the fields added so far.
        try {
            rp.put("version_code", String.valueOf(UserPrefs.getVersionCode()));
            rp.put("mkey", UserPrefs.getIdentifyMkey());
            rp.put("list_base", base);
            rp.put("list", ja.toString());
            rp.put("logfile", logFile);
        } catch(Exception e) {
        }

        new AsyncHttpClient().post(AppConfig.url("http://203.0.113.10/zzhanzi/stat/hanzi_stroke_upload.php"),
                rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                FileHelper.deleteFile(path);
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                FileHelper.deleteFile(path);
            }
        });
    }

    /**
     * Decides whether this Quest is due for a stats post and, if so, sends a JSON summary. A day
     * status of 7 is posted once per user and plan, guarded by a UserPrefs flag. Other quests are
     * posted only if they have time left and a recorded point gain, and only when both the last
     * gain and the last post for any quest are more than 86400 seconds old.
     */
    public static void reportQuestStat(Quest quest) {
        if (quest == null) return;
        // This check runs before any flag is consumed, so calls made offline leave the once-only
        // flag and the daily timer untouched.
        if (!FileHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) return; //no network
        boolean report = false;

        int userID = SyncManagerHolder.getInstance().getUserId();
        long lastGainTime = UserPrefs.getGainPointTime(userID, quest.getPlanId());
        // All times here are epoch seconds. The gain time and the post time from UserPrefs are
        // compared against this value.
        long currentTime = System.currentTimeMillis() / 1000;
        // Loads the last post time from UserPrefs only on the first call in the process. After
        // that the static field is the source, and it is shared by every quest.
        if (lastStatTimeSec <= 0) {
            lastStatTimeSec = UserPrefs.getPostUserDataTime(userID);
        }

        int status = quest.getDayStatus();
        if (7 == status) { // status 7 is reported at most once per quest
            boolean shouldSeport = UserPrefs.canPostUserQuestFinalData(userID, quest.getPlanId());
            if (shouldSeport) {
                // The flag is cleared before the request is sent, and nothing here restores it if
                // the post fails. The final report is therefore not retried for that plan.
                UserPrefs.setCanPostUserQuestFinalData(userID, quest.getPlanId(), false);
                report = true;
            }
        } else if (quest.isTimeLeft() && lastGainTime > 0) {
            // Example: gain at 1000, last post at 5000, now 92000. Both gaps, 91000 and 87000,
            // exceed 86400, so it reports. With the last post at 10000 the second gap is 82000, so
            // it does not report.
            if (currentTime - lastGainTime > 86400 && currentTime - lastStatTimeSec > 86400) {
                report = true;
                // The post time is stored in UserPrefs and in the static field before the request.
                // A failed request still blocks further daily reports for 86400 seconds.
                UserPrefs.setPostUserDataTime(userID, currentTime);
                lastStatTimeSec = currentTime;
            }
        }
        if (report == false) return ;

        String questStartTime = AppUtils.formatDateTimeLocal(quest.getStartTime());
        String questOpenTime = AppUtils.formatDateTimeLocal(quest.getDayEndTime());
        String questExpireTime = AppUtils.formatDateTimeLocal(quest.getExpireTime());
        String currentTimeStr = AppUtils.formatDateTimeLocal(currentTime);
        String localTimeBeijingFormat = AppUtils.formatDateTime(currentTime);
        // Country and the short time-zone name come from the device defaults at call time.
        String country = Locale.getDefault().getCountry();
        String tz = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        // In the daily branch the gain is always more than 86400 seconds old, so this flag is "0"
        // there. "1" can only come from the status 7 branch, for example a gain 3600 seconds ago.
        String last24HoursFlag = (currentTime - lastGainTime < 86400)? "1" : "0";
        String lastGainTimeStr = AppUtils.formatDateTimeLocal(lastGainTime);
        JSONObject obj = new JSONObject();
        // Any exception from JSON building or entity creation is swallowed, and then nothing is
        // sent.
        try {
            obj.put("cmd", "quest_stat");
            obj.put("quest_id", quest.getPlanId());
            obj.put("quest_day_steps", quest.getCurrentDay());
            obj.put("quest_gain_point", quest.getPoints());
            obj.put("quest_start_time", questStartTime);
            obj.put("quest_open_time", questOpenTime);
            obj.put("quest_deadline_time", questExpireTime);
            obj.put("local_time", currentTimeStr);
            obj.put("local_beijing_time", localTimeBeijingFormat);
            obj.put("version", UserPrefs.getVersionName());
            obj.put("version_code", UserPrefs.getVersionCode());
            obj.put("mkey", UserPrefs.getIdentifyMkey());
            obj.put("local_country", country);
            obj.put("local_time_zone", tz);
            obj.put("is_gain_point_in_24_hours", last24HoursFlag);
            obj.put("last_gain_point_time", lastGainTimeStr);
            // channelId keeps its default text until initChannelId has run on some instance.
            obj.put("channel", channelId);

            StringEntity se = null;
            // The body is encoded as UTF-8; setting the Content-Type header afterwards does not
            // change the bytes already encoded.
            se = new StringEntity(obj.toString(), "UTF-8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));

            // Replies are ignored; the once-only flag and the post time were already updated
            // above.
            new AsyncHttpClient().post(CiDaoApplication.getAppContext(), AppConfig.url("http://203.0.113.10/zzhanzi/stat/hanzi_stat.php"), se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                }
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Writes a correct stroke sample for character w, at most maxStrokeSamples (20) times per
     * character, using a count kept in UserPrefs. Incorrect calls and an empty w write nothing.
     * Example: with a stored count of 19 the sample is written and the count becomes 20, and later
     * calls for that character return at the count check.
     */
    public static void recordStrokeSample(String w, boolean correct, ArrayList<ArrayList<int[]>> strokes) {
        if (!correct) return;
        if (TextUtils.isEmpty(w)) return;

        int count = UserPrefs.getHanziStrokeLog(w);
        if (count >= maxStrokeSamples) return;
        int min = 100;
        float r = (float)(new Random().nextInt(min)) + 1;
        if (r >= 0.0F) {
            // Both flags passed here are true, so the line gets the heading "TT|" and is appended
            // to stroke.txt.
            writeStrokeRecord(w, strokes, correct, true);
            count++;
            UserPrefs.setHanziStrokeLog(w, count);
        }
    }

    /**
     * Builds the stroke text for w and writes it after a two-letter heading: the first letter is
     * for drawed and the second for correct. For example, drawed true and correct false give
     * "TF|". correct also picks the file: true appends to stroke.txt, false replaces
     * wrong-stroke.txt. Null or empty strokes, or any empty stroke, write nothing.
     */
    public static void writeStrokeRecord(String w, ArrayList<ArrayList<int[]>> strokes, boolean drawed, boolean correct) {
	    if (strokes == null || strokes.size() == 0) return;
	    String xml = buildStrokeXml(w, strokes);
	    if (TextUtils.isEmpty(xml)) return;

        String heading = String.format("%s%s|", drawed ? "T" : "F", correct ? "T" : "F");
	    writeRecordLine(heading + xml, correct);
    }

    /**
     * Writes only incorrect samples, with no heading, into wrong-stroke.txt. Each write replaces
     * the previous content, so the file holds only the latest wrong attempt.
     */
    public static void writeWrongStrokeRecord(String w, ArrayList<ArrayList<int[]>> strokes, boolean correct) {
        if (correct) return;
        if (strokes == null || strokes.size() == 0) return;
        String xml = buildStrokeXml(w, strokes);
        if (TextUtils.isEmpty(xml)) return;

        writeRecordLine(xml, correct);
    }

    // correct strokes are appended, wrong strokes overwrite the file
    private static boolean writeRecordLine(String line, boolean correct) {
        // Returns false on any IOException and true otherwise, so callers can tell whether the
        // line reached the file.
        FileWriter fw = null;
        try {
            if (correct) {
                fw = new FileWriter(new File(strokeFilePath()), true);
            } else {
                fw = new FileWriter(new File(wrongStrokeFilePath()), false);
            }

            int userId = UserPrefs.getVersionCode();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Each line reads "yyyy-MM-dd HH:mm:ss: N\t<line>\n", where N is the value of
            // UserPrefs.getVersionCode(). For example, with N = 42: "<time>: 42\tTT|(character
            // ...".
            fw.write(String.format("%s: %d\t%s\n",
                    sdf.format(new Date()), userId, line));
            // On success, flush and close run inside the try. If write throws, the catch closes
            // the writer instead.
            fw.flush();
            fw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (fw != null) {
                try { fw.close(); } catch (IOException ce) { }
            }
            return false;
        }
        return true;
    }

    /**
     * Joins key and tag with a hyphen, so ("z5_reach_video_learn", "7") gives
     * "z5_reach_video_learn-7". A null or empty tag returns the key alone, so untagged calls share
     * the plain event flag.
     */
    private String combineKey(String key, String tag) {
        return TextUtils.isEmpty(tag)? key: key+"-"+tag;
    }

    /**
     * Both file paths are AppUtils.getCacheDir() with a file name appended directly. The cache dir
     * string must therefore end in a path separator.
     */
    public static String strokeFilePath()
    {
        return AppUtils.getCacheDir() + "stroke.txt";
    }

    public static String wrongStrokeFilePath()
    {
        return AppUtils.getCacheDir() + "wrong-stroke.txt";
    }

    /**
     * Returns null for an empty w, for null or empty strokes, or for any stroke with no points.
     * Each point is an int array read at indexes 0 and 1. Example: w "A" with strokes
     * [[(1,2),(3,4)],[(5,6)]] gives (character (value A) (width W) (height H) (strokes {"1,2",
     * "3,4", }{"5,6", })), where W and H come from CharacterRecognizerHolder.
     */
    public static String buildStrokeXml(String w, ArrayList<ArrayList<int[]>> strokes) {
        if(TextUtils.isEmpty(w)) return null;
        if(strokes == null || strokes.size() == 0) return null;
        for (int i=0;i<strokes.size();i++) {
            if (strokes.get(i).size()==0) return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("(character (value "+w+") (width "+CharacterRecognizerHolder.getCharacterWidth()+") (height "+CharacterRecognizerHolder.getCharacterHeight()+")");
        sb.append(" (strokes ");
        for(int i=0;i<strokes.size();i++)
        {
            sb.append("{");
            for (int j=0;j<strokes.get(i).size();j++)
            {
                sb.append("\""+strokes.get(i).get(j)[0]+","+strokes.get(i).get(j)[1]+"\", ");
            }
            sb.append("}");
        }
        sb.append("))");
        return sb.toString();
    }

    /**
     * Sets a saved once-only flag for the four z4 new-user events, and only after activate. The
     * tagged key from combineKey decides whether the event is new. Other names, and repeats of a
     * key, leave UserPrefs untouched. A null event throws NullPointerException from the string
     * switch.
     */
    public void trackNewUserEvent(String event, String evtValue) {
        if (!active) return;
        Context context = CiDaoApplication.getAppContext();
        switch(event) {
            case z4NewuserRegisterSucc:
            case z4NewuserReachScene:
            case z4NewuserReachLesson:
            case z4NewuserReachLearn:
                String etKey = combineKey(event, evtValue);
                if (UserPrefs.isStat(etKey)) return;
                UserPrefs.setStat(true, etKey);
                // The plain event flag records that the event happened under any tag.
                if (!UserPrefs.isStat(event)) UserPrefs.setStat(true, event);
                AppUtils.showDebugMessage(context, event);
                break;
        }
    }

    /**
     * Stores the result in the static channelId, which every instance and reportQuestStat share.
     */
    public void initChannelId(Context context) {
        channelId = readChannelId(context);
    }

    /**
     * Saves the book index, time and level under stat keys (3,0), (4,0) and (5,0). Nothing is
     * saved when bookLevel is 0 or less, or when AppUtils.getBookIndex returns 0. The three values
     * are therefore always written together by one call.
     */
    public void saveLessonStats(String bookId, int bookTime, int bookLevel) {
        if (bookLevel <= 0) return;
        int index = AppUtils.getBookIndex(bookId);
        if (index == 0) return;
        UserPrefs.setStatInteger(UserPrefs.getStatKey(3, 0), index);
        UserPrefs.setStatInteger(UserPrefs.getStatKey(4, 0), bookTime);
        UserPrefs.setStatInteger(UserPrefs.getStatKey(5, 0), bookLevel);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void activate() {
        this.active = true;
    }

    /**
     * The switch has no case labels, but evtType must still be non-null: a null value throws
     * NullPointerException in a string switch. The screen and app log methods below behave the
     * same way.
     */
    public void logTimedEvent(String evtType) {
        Context context = CiDaoApplication.getAppContext();
        switch (evtType) {
        }
    }

    /**
     * Epoch seconds. Call this before markEndTime so that getElapsedSeconds returns a non-negative
     * span.
     */
    public void markStartTime() {
        startTimeSec = System.currentTimeMillis() / 1000;
    }

    public void markEndTime() {
        endTimeSec = System.currentTimeMillis() / 1000;
    }

    public void logScreenShow(String evtAction, String screenName) {
        Context context = CiDaoApplication.getAppContext();
        switch (evtAction) {
        }
    }

    public void logScreenHide(String evtAction, String screenName) {
        Context context = CiDaoApplication.getAppContext();
        switch (evtAction) {

        }
    }

    public void logScreenResume(String evtAction, String screenName) {
        Context context = CiDaoApplication.getAppContext();
        switch (evtAction) {
        }
    }

    public void logScreenPause(String evtAction, String screenName) {
        Context context = CiDaoApplication.getAppContext();
        switch (evtAction) {
        }
    }

    public void logAppEvent(String evtType)
    {
        Context context = CiDaoApplication.getAppContext();
        switch (evtType) {
        }
    }

    /**
     * For the listed quest event names, logs a debug line
     * "q<planId>-<questId>-<questTag>-<evtType>". For example, planId 5, questId 12, questTag 0
     * and "learn" give "q5-12-0-learn". Other names are not logged.
     */
    public void trackQuestEvent(String evtType, int questId, int questTag, int planId) {
        Context context = CiDaoApplication.getAppContext();
        switch (evtType) {
            case kanaRead:
            case elemCheck:
            case lessonListenWriting:
            case lessonFollowWriting:
            case lessonReachCheck:
            case webSurvey:
            case videoView:
            case challenge:
            case postponeDeadline:
            case reviveQuest:
            case learn:
            case moveToNext:
            case infoView:
            case freeSpeedUp:
            case tap:
            case videoListLearn:
            case saleVideoListLearn:
            case starReach:
            case matchTalkRoom:
            case talkRoom:
            case questLink:
            case stat_reach:
            case earlyFinishToday:
            case normalFinishToday:
            case questionGainVideo:
            case questionVideoLearn:
            case videoListQuestionLearn:
            case questDayReach:
            case popShare: {
                AppUtils.logDebug(String.format("q%d-%d-%d-%s", planId, questId, questTag, evtType));
                break;
            }
        }
    }

    /**
     * Logs "Share: q<questId>-<questTag>", so questId 12 and questTag 3 give "Share: q12-3".
     */
    public void trackShare(int questId, int questTag) {
        AppUtils.logDebug("Share: " + String.format("q%d-%d", questId, questTag));
        Context context = CiDaoApplication.getAppContext();
    }

    /**
     * Logs count, duration and type joined by hyphens, so 3, 40 and "tap" give "3-40-tap".
     */
    public void trackCountEvent(int count, int duration, String evtType) {
        Context context = CiDaoApplication.getAppContext();
        AppUtils.logDebug(String.format("%d-%d-%s", count, duration, evtType));
    }

    public void logDailyEvent(String evtAction, String dateStr) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtAction) {
            case questionPage:
                break;
        }
    }

    /**
     * Sets two kinds of saved once-only flags. z3 names set the plain event flag once and ignore
     * tag. z5 and z6 names use the tagged key from combineKey, so each tag is recorded once. The
     * first time a tagged key is seen, the plain flag is also set and a debug message shows the
     * tagged key. A repeated tagged key breaks out with no change.
     */
    public void trackReachEvent(String evtType, String tag) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z3ReachPickScene:
            case z3ReachPickLesson:
            case z3ReachLearn:
            case z3ReachLogin:
            case z3ReachOpen: {
                if (!UserPrefs.isStat(evtType)) UserPrefs.setStat(true, evtType);
                break;
            }
            case z5ReachVideoOverview:
            case z5ReachVideoFullscreen:
            case z5ReachVideoLearn:
            case z5ReachVideoPopPurchase:
            case z5ReachVideoStartPurchase:
            case z5ReachVideoSuccPurchase:
            case z5ReachPartnerFullscreen:
            case z5ReachPartnerPopPurchase:
            case z5ReachPartnerStartPurchase:
            case z5ReachPartnerSuccPurchase:
            case z5ReachPartnerLessonList:
            case z5ReachPartnerLessonView:
            case z6ReachPushRegisterIntro:
            case z6ReachPushTriggerButton:
            case z6ReachPushOpencard: {
                String etKey = combineKey(evtType, tag);
                if (UserPrefs.isStat(etKey)) break;
                UserPrefs.setStat(true, etKey);
                if (!UserPrefs.isStat(evtType)) UserPrefs.setStat(true, evtType);
                AppUtils.showDebugMessage(context, etKey);
                break;
            }
        }
    }

    public void trackTimeCost(String evtType, int timeSec) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z1ChallengeFinishTimeCost:
            case z1ChallengeFailTimeCost:
            case z1ChallengeAbortTimeCost: {
                Map<String, Object> evtMap = new HashMap<String, Object>();
                evtMap.put("type", "challenge_time");
                break;
            }
        }
    }

    //statistics by users
    public void trackUserGroup(String groupTag) {
        // The nine listed group tags are written to the debug log; other tags are ignored.
        Context context = CiDaoApplication.getAppContext();
        switch (groupTag) {
            case ztkFiftyFreshUser:
            case ztkFiftyFreshUserApply:
            case ztkFiftyRoughUser:
            case ztkFiftyRoughUserApply:
            case ztkPrimaryBrcj1User:
            case ztkPrimaryBrzj1User:
            case ztkPrimaryBrzj2User:
            case ztkPrimaryXb1User:
            case ztkPrimaryDj1User: {
                AppUtils.logDebug(groupTag);
                break;
            }
        }
    }

    public void trackLoginTimeCost(String evtType, int timeSec) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z6LoginDirectSuccTimeCost:
            case z6LoginSyncSuccTimeCost: {
                Map<String, Object> evtMap = new HashMap<String, Object>();
                evtMap.put("type", "cost_time");
                break;
            }
        }
    }

    public void trackLearnTimeCost(String evtType, int timeSec) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z1LearnFinishTimeCost:
            case z1LearnAbortTimeCost: {
                Map<String, Object> evtMap = new HashMap<String, Object>();
                evtMap.put("type", "learn_time");
                break;
            }
        }
    }

    public void trackAbortWordsPercentage(int percentage) {
        Context context = CiDaoApplication.getAppContext();
        {
            Map<String, Object> evtMap = new HashMap<String, Object>();
            evtMap.put("type", "abort_words_percentage");
        }
    }

    public void trackPassedPercentage(String evtType, int percentage) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z1ChallengeAbortPassedPercentage:
            case z1ChallengeFailPassedPercentage: {
                Map<String, Object> evtMap = new HashMap<String, Object>();
                evtMap.put("type", "passed_percentage");
                break;
            }
        }
    }

    public void trackIgnoredEvent(String evtType, String tag) {
    }

    /**
     * The tag is appended with no separator. Only v1HelpPick, whose value ends in "_", gives a
     * split key: "v1_help_pick_" plus "2" is "v1_help_pick_2", while "v1_base" plus "2" is
     * "v1_base2". The switch matches evtType alone, so the tag never affects which names get
     * logged.
     */
    public void trackV1Event(String evtType, String tag) {
        String etValue = evtType + tag;
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case v1Base:
            case v1Skip:
            case v1FiftyQuest:
            case v1HelpPick:
            case v1ChoiceRoute:
            case v1SelfPick: {
                AppUtils.logDebug(etValue);
                break;
            }
        }
    }

    public void trackHeartNumber(String evtType, int heartCount) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z1ChallengeFinishHeartNumber:
            case z1ChallengeFailHeartNumber:
            case z1ChallengeAbortHeartNumber: {
                Map<String, Object> evtMap = new HashMap<String, Object>();
                evtMap.put("type", "heart_number");
                break;
            }
        }
    }

    public void logSessionEvent(String evtAction)
    {
        Context context = CiDaoApplication.getAppContext();
        switch (evtAction) {
            case z1FirstOpen:
            case z1FirstLogin:
            case z1FirstPickScene:
            case z1FirstPickLesson:
            case z1FirstLearn:
                    break;
        }
    }

    public void trackLessonDistribute(String evtType, int tag) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z2ChallengeStartLessonDistribute:
            case z2ChallengeFinishLessonDistribute:
            case z2ChallengeFailLessonDistribute:
            case z2ChallengeAbortLessonDistribute:
            case z2ChallengeFailShareLessonDistribute:
            case z2ChallengeFinishShareLessonDistribute: {
                Map<String, Object> evtMap = new HashMap<String, Object>();
                evtMap.put("type", "lesson");
                break;
            }
        }
    }

    public void trackChallengeAbort(String evtType, int tag) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z2ChallengeAbortHasHeartQtype:
            case z2ChallengeAbortNoHeartQtype: {
                Map<String, Object> evtMap = new HashMap<String, Object>();
                evtMap.put("type", "type");
                break;
            }
        }
    }

    public void logQuestEvent(String evtType)
    {
        Context context = CiDaoApplication.getAppContext();
        switch (evtType) {
            case doQuestAction:{
                break;
            }
        }
    }

    public void logUserAction(String evtType) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case z4NewuserRegisterSucc: {
                break;
            }
        }
    }

    public void logDailyEvent(String evtType) {
        Context context = CiDaoApplication.getAppContext();
        switch(evtType) {
            case questDayReach: {
                break;
            }
        }
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    /**
     * Increments the counter under stat key (8,0) and stores the launch time, as int epoch
     * seconds, under stat key (6,0).
     */
    public void recordLaunchTime() {
        UserPrefs.incrementFreeSpeedUpCount(UserPrefs.getStatKey(8, 0));

        int time = (int)(System.currentTimeMillis() / 1000); //seconds
        UserPrefs.setStatInteger(UserPrefs.getStatKey(6, 0), time);
    }

    /**
     * Increments, through UserPrefs.incrementFreeSpeedUpCount, the counter stored under stat key
     * (2,0).
     */
    public void clearLaunchCounter() {
        UserPrefs.incrementFreeSpeedUpCount(UserPrefs.getStatKey(2, 0));
    }

    /**
     * Increments the counter under stat key (1, param), which gives one counter per param value.
     */
    public void clearLessonCounter(int param) {
        UserPrefs.incrementFreeSpeedUpCount(UserPrefs.getStatKey(1, param));
    }

    /**
     * Increments the counter under stat key (0, param), which gives one counter per param value.
     */
    public void clearChallengeCounter(int param) {
        UserPrefs.incrementFreeSpeedUpCount(UserPrefs.getStatKey(0, param));
    }

    /**
     * Difference of the two marks, so a start of 1000 and an end of 1045 give 45. The long result
     * is cast to int.
     */
    public int getElapsedSeconds() {
        return (int)(endTimeSec - startTimeSec);
    }

    /**
     * Marks one of the five z1First events as done on this instance, and only while enabled. The
     * first switch returns if the event was already marked, and the second sets its flag, so each
     * flag goes from false to true at most once. Any other name passes both switches with no
     * effect.
     */
    public void markFirstTimeEvent(String name) {
        if (!isEnabled()) return;
        Context context = CiDaoApplication.getAppContext();
        switch(name) {
            case z1FirstOpen:
                if (firstOpenDone) return;
                break;
            case z1FirstLogin:
                if (firstLoginDone) return;
                break;
            case z1FirstPickScene:
                if (firstPickSceneDone) return;
                break;
            case z1FirstPickLesson:
                if (firstPickLessonDone) return;
                break;
            case z1FirstLearn:
                if (firstLearnDone) return;
                break;
        }

        switch(name) {
            case z1FirstOpen:
                firstOpenDone = true;
                break;
            case z1FirstLogin:
                firstLoginDone = true;
                break;
            case z1FirstPickScene:
                firstPickSceneDone = true;
                break;
            case z1FirstPickLesson:
                firstPickLessonDone = true;
                break;
            case z1FirstLearn:
                firstLearnDone = true;
                break;
        }

    }

    /**
     * Reads key "zzhanzi-channel" through PrefsReader and passes "Channel ID" as the fallback
     * argument, the same text channelId starts with.
     */
    public String readChannelId(Context context) {
        String defaultChannelId = "Channel ID";
        return PrefsReader.read(context, "zzhanzi-channel", defaultChannelId);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Event names. The z1First ones drive markFirstTimeEvent and logSessionEvent.
     */
    public final static String z1LearnStart = "z1_learn_start";
    public final static String z1LearnFinish = "z1_learn_finish";
    public final static String z1LearnAbort = "z1_learn_abort";
    public final static String z1ChallengeStart = "z1_challenge_start";
    public final static String z1ChallengeFinish = "z1_challenge_finish";
    public final static String z1ChallengeFail = "z1_challenge_fail";
    public final static String z1ChallengeAbort = "z1_challenge_abort";
    public final static String z2ChallengeAbortNoHeart = "z2_challenge_abort_no_heart";

    public final static String z1ClickLearn = "z1_click_learn";
    public final static String z1ClickTest = "z1_click_test";
    public final static String z1FirstOpen = "z1_first_open";
    public final static String z1FirstLogin = "z1_first_login";
    public final static String z1FirstPickScene = "z1_first_pick_scene";
    public final static String z1FirstPickLesson = "z1_first_pick_lesson";
    public final static String z1FirstLearn = "z1_first_learn";

    public final static String z1SharePopupShareDialog = "z1_share_popup_share_dialog";
    public final static String z1ShareEnterScene = "z1_share_enter_scene";
    public final static String z1ShareShareWechat = "z1_share_share_wechat";
    public final static String z1ShareShareWechatSucc = "z1_share_share_wechat_succ";
    public final static String z1ShareShareWeibo = "z1_share_share_weibo";
    public final static String z1ShareShareWeiboSucc = "z1_share_share_weibo_succ";

    public final static String z2FailSharePopupShareDialog = "z2_fail_share_popup_share_dialog";

    public final static String z2FailShareEnterScene = "z2_fail_share_enter_scene";

    public final static String z2FailShareShareWechat = "z2_fail_share_share_wechat";
    public final static String z2FailShareShareWechatSucc = "z2_fail_share_share_wechat_succ";
    public final static String z2FailShareShareWeibo = "z2_fail_share_share_weibo";
    public final static String z2FailShareShareWeiboSucc = "z2_fail_share_share_weibo_succ";

    /**
     * z3 reach names get a plain once-only flag in trackReachEvent.
     */
    public final static String z3ReachPickScene = "z3_reach_pick_scene";
    public final static String z3ReachPickLesson = "z3_reach_pick_lesson";
    public final static String z3ReachLearn = "z3_reach_learn";
    public final static String z3ReachLogin = "z3_reach_login";
    public final static String z3ReachOpen = "z3_reach_open";

    public final static String z3UseMainCloseAlarm = "z3_use_main_close_alarm";
    public final static String z3UseMainOpenAlarm = "z3_use_main_open_alarm";
    public final static String z3UseGetHeartIncrease = "z3_use_get_heart_increase";
    public final static String z3UseGetNotification = "z3_use_get_notification";
    public final static String z3UsePopHeartQuest = "z3_use_pop_heart_quest";
    public final static String z3UsePopNotification = "z3_use_pop_notification";

    /**
     * Accepted by trackNewUserEvent; z4NewuserRegisterSucc is also matched by logUserAction.
     */
    public final static String z4NewuserReachScene = "z4_newuser_reach_scene";
    public final static String z4NewuserReachLearn = "z4_newuser_reach_learn";
    public final static String z4NewuserRegisterSucc = "z4_newuser_register_succ";
    public final static String z4NewuserReachLesson = "z4_newuser_reach_lesson";

    /**
     * z5 and z6 reach names are flagged once per tag in trackReachEvent.
     */
    public final static String z5ReachVideoOverview = "z5_reach_video_overview";
    public final static String z5ReachVideoFullscreen = "z5_reach_video_fullscreen";
    public final static String z5ReachVideoLearn = "z5_reach_video_learn";
    public final static String z5ReachVideoPopPurchase = "z5_reach_video_pop_purchase";
    public final static String z5ReachVideoStartPurchase = "z5_reach_video_start_purchase";
    public final static String z5ReachVideoSuccPurchase = "z5_reach_video_succ_purchase";

    public final static String z5ReachPartnerFullscreen = "z5_reach_partner_fullscreen";
    public final static String z5ReachPartnerPopPurchase = "z5_reach_partner_pop_purchase";
    public final static String z5ReachPartnerStartPurchase = "z5_reach_partner_start_purchase";
    public final static String z5ReachPartnerSuccPurchase = "z5_reach_partner_succ_purchase";
    public final static String z5ReachPartnerLessonList = "z5_reach_partner_lesson_list";
    public final static String z5ReachPartnerLessonView = "z5_reach_partner_lesson_view";

    public final static String z6ReachPushRegisterIntro = "z6_reach_push_register_intro";
    public final static String z6ReachPushTriggerButton = "z6_reach_push_trigger_button";
    public final static String z6ReachPushOpencard = "z6_reach_push_opencard";

    public final static String z6LoginDirectSuccTimeCost = "z6_login_direct_succ_time_cost";
    public final static String z6LoginSyncSuccTimeCost = "z6_login_sync_succ_time_cost";

    /**
     * Names accepted by trackQuestEvent; questDayReach is also matched by logDailyEvent(String).
     */
    public static final String kanaRead = "kana_read";
    public static final String elemCheck = "elem_check";
    public static final String learn = "learn";
    public static final String lessonListenWriting = "lesson_listen_writing";
    public static final String lessonFollowWriting = "lesson_follow_writing";
    public static final String lessonReachCheck = "lesson_reach_check";
    public static final String infoView = "info_view";
    public static final String webSurvey = "web_survey";
    public static final String videoView = "video_view";
    public static final String questionVideoLearn = "question_video_learn";
    public static final String saleVideoListLearn = "sale_video_list_learn";
    public static final String videoListQuestionLearn = "video_list_question_learn";
    public static final String videoListLearn = "video_list_learn";
    public static final String questLink = "quest_link";
    public static final String matchTalkRoom = "match_talk_room";

    public static final String challenge = "challenge";
    public static final String questDayReach = "quest_day_reach";
    public static final String questionPage = "question_page";
    public static final String postponeDeadline = "postpone_deadline";
    public static final String reviveQuest = "revive_quest";

    public static final String earlyFinishToday = "early_finish_today";
    public static final String normalFinishToday = "normal_finish_today";
    public static final String tap = "tap";

    public final static String moveToNext = "move_to_next";
    public final static String freeSpeedUp = "free_speed_up";
    public final static String popShare = "pop_share";

    public final static String stat_reach = "stat_reach";
    public final static String starReach = "star_reach";
    public final static String talkRoom = "talk_room";
    public final static String questionGainVideo = "question_gain_video";
    public final static String challengeList = "challenge_list";
    public final static String wordPlay = "word_play";

    public final static String doQuestAction = "do_quest_action";
    public final static String ztkStartGuide = "ztk_start_guide";
    /**
     * These nine group tags, down to ztkPrimaryDj1User, are the ones trackUserGroup logs.
     */
    public final static String ztkFiftyRoughUserApply = "ztk_fifty_rough_user_apply";
    public final static String ztkFiftyRoughUser = "ztk_fifty_rough_user";
    public final static String ztkFiftyFreshUserApply = "ztk_fifty_fresh_user_apply";
    public final static String ztkFiftyFreshUser = "ztk_fifty_fresh_user";
    public final static String ztkPrimaryBrzj1User = "ztk_primary_brzj1_user";
    public final static String ztkPrimaryBrzj2User = "ztk_primary_brzj2_user";
    public final static String ztkPrimaryXb1User = "ztk_primary_xb1_user";
    public final static String ztkPrimaryBrcj1User = "ztk_primary_brcj1_user";
    public final static String ztkPrimaryDj1User = "ztk_primary_dj1_user";
    public final static String ztkPickWordChoice = "ztk_pick_word_choice";
    public final static String ztkMissionCenterDetail = "ztk_mission_center_detail";
    public final static String ztkMissionCenterShare = "ztk_mission_center_share";
    public final static String ztkMissionCenterClick = "ztk_mission_center_click";
    public final static String ztkMissionList = "ztk_mission_list";
    public final static String ztkSaleLog = "ztk_sale_log";
    public final static String ztkVideoLearnAsk = "ztk_video_learn_ask";
    public final static String ztkVideoNextVideolearn = "ztk_video_next_videolearn";
    public final static String ztkVideoReplayVideolearn = "ztk_video_replay_videolearn";
    public final static String ztkVideoPopurchaseVideolarn = "ztk_video_popurchase_videolarn";
    public final static String ztkShowVideoListFullscreen = "ztk_show_video_list_fullscreen";
    public final static String ztkVideoNextFullscreen = "ztk_video_next_fullscreen";
    public final static String ztkVideoReplayFullscreen = "ztk_video_replay_fullscreen";
    public final static String ztkVideoPopurchaseFullscreen = "ztk_video_popurchase_fullscreen";
    public final static String ztkQuestionVideoLearnDetail = "ztk_question_video_learn_detail";
    public final static String ztkKanaWriting = "ztk_kana_writing";
    public final static String ztkBasementChallengeSetting = "ztk_basement_challenge_setting";
    public final static String ztkBasementLearn = "ztk_basement_learn";
    public final static String ztkBasementToggle = "ztk_basement_toggle";
    public final static String ztkBasementChallenge = "ztk_basement_challenge";
    public final static String ztkSetGlobalBookname = "ztk_set_global_bookname";
    public final static String ztkLearnFinish = "ztk_learn_finish";
    public final static String ztkChallengeFinish = "ztk_challenge_finish";
    public final static String ztkUsageStatics = "ztk_usage_statics";
    public final static String ztkMainCount = "ztk_main_count";
    public final static String ztkAlarmClick = "ztk_alarm_click";

    /**
     * v1 names matched by trackV1Event. v1HelpPick ends with "_", so an appended tag reads as a
     * suffix.
     */
    public static final String v1Base = "v1_base";
    public static final String v1Skip = "v1_skip";
    public static final String v1FiftyQuest = "v1_fifty_quest";
    public static final String v1HelpPick = "v1_help_pick_";
    public static final String v1ChoiceRoute = "v1_choice_route";
    public static final String v1SelfPick = "v1_self_pick";

    /**
     * z1 learn time-cost names are matched by trackLearnTimeCost.
     */
    public static final String z1LearnFinishTimeCost ="z1_learn_finish_time_cost";
    public static final String z1LearnAbortTimeCost = "z1_learn_abort_time_cost";
    public static final String z1LearnAbortWordsPercentage = "z1_learn_abort_words_percentage";

    public static final String z2ChallengeStartLessonDistribute = "z2_challenge_start_lesson_distribute";
    public static final String z2ChallengeFinishLessonDistribute = "z2_challenge_finish_lesson_distribute";
    public static final String z2ChallengeFailLessonDistribute = "z2_challenge_fail_lesson_distribute";
    public static final String z2ChallengeAbortLessonDistribute = "z2_challenge_abort_lesson_distribute";
    public static final String z2ChallengeFailShareLessonDistribute = "z2_challenge_fail_share_lesson_distribute";
    public static final String z2ChallengeFinishShareLessonDistribute = "z2_challenge_finish_share_lesson_distribute";
    public static final String z2ChallengeAbortHasHeartQtype = "z2_challenge_abort_has_heart_qtype";
    public static final String z2ChallengeAbortNoHeartQtype = "z2_challenge_abort_no_heart_qtype";

    public static final String z1ChallengeFinishHeartNumber = "z1_challenge_finish_heart_number";
    public static final String z1ChallengeFailHeartNumber = "z1_challenge_fail_heart_number";
    public static final String z1ChallengeAbortHeartNumber = "z1_challenge_abort_heart_number";
    public static final String z1ChallengeAbortPassedPercentage = "z1_challenge_abort_passed_percentage";
    public static final String z1ChallengeFailPassedPercentage = "z1_challenge_fail_passed_percentage";
    public static final String z1ChallengeFinishTimeCost = "z1_challenge_finish_time_cost";
    public static final String z1ChallengeFailTimeCost = "z1_challenge_fail_time_cost";
    public static final String z1ChallengeAbortTimeCost = "z1_challenge_abort_time_cost";

    /**
     * Process-wide channel string sent as "channel" in quest stats and replaced by initChannelId.
     */
    public static String channelId = "Channel ID";

    private static final float defaultWeight = 1.0F;
    /**
     * Per-character cap on the samples recordStrokeSample writes, counted in UserPrefs.
     */
    private static final int maxStrokeSamples = 20;
    // last time quest stats were posted, in seconds
    private static long lastStatTimeSec = 0;
}
