/*
 * Keeps a user's session with a remote sync server and mirrors what the server returns into local
 * preferences through UserPrefs. Login and loginZzPoint post a form and read a JSON answer, then
 * fill the inherited sync fields, the point balance, the purchased-good cache and the push
 * settings. Every method that sends through RetryTalkToSyncServer, except Logout, first runs
 * loginOffline when needsLogin is set, then decodes either a JSON answer or an XML one via
 * parseXmlResponse. Most of those methods pass server failures, as SyncException, to
 * handleSyncError, which records the error and, for code 2, forces a fresh login on the next call.
 * Purchases are kept as a list of good ids that isPurchased searches, and helpers turn that list
 * into access levels and short codes.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import app.data.Downloader;
import app.data.ErrorState;
import app.data.crypto.Md5Util;
import app.quest.local.LocalQuestServer;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Session state lives in fields, while persistent user data goes through UserPrefs. The purchase
 * cache and the push settings are filled lazily or at login, so their getters return defaults
 * until then.
 */
public class SyncClient extends SyncManager {
    /**
     * Points the server reported as charged by the last increaseHeart, openScene or openSceneList
     * call; read through getCostPoint.
     */
    protected int costPoint;
    /**
     * Raw push_open_period from the last login's server_config, which getNoticeUrl splits on a
     * dash; empty when the answer had no server_config.
     */
    protected String openPeriod;
    /**
     * File names that getLiveCalendarUrl and getClassPlanUrl append to pushBaseUrl; they stay null
     * until a login runs handleServerConfig, and null or empty gives an empty URL.
     */
    protected String liveCalendarData;
    protected String classPlanData;

    /**
     * Alternate account and secret; when loginAccount is empty, getLoginAccountOrDefault and
     * getLoginSecretOrDefault fall back to the stored email and offline password, and
     * clearLoginInfo sets both to empty strings.
     */
    public String loginAccount;
    public String loginSecret;

    /**
     * Gifts from the last Login's user_gift_list; each Login replaces the whole list, and hasGifts
     * checks its size.
     */
    protected ArrayList<UserGift> gifts;
    /**
     * Cache of purchased good ids; null means not yet read, and isPurchased and getPurchaseLevel
     * load it from UserPrefs on first use. Collections.binarySearch in isPurchased relies on
     * ascending order, which serve and serveTotal produce by sorting before they save.
     */
    protected ArrayList<Integer> purchasedGoodIds;
    /**
     * Prefix for the calendar and class plan URLs; handleServerConfig puts the built-in default
     * back whenever the server gives none.
     */
    protected String pushBaseUrl;

    /**
     * Ceiling for the stored offline point balance; checkState clamps at this value and raises its
     * flag.
     */
    public static final int MAX_OFFLINE_POINT = 200;
    public static final int PLAN_0 = 0;
    public static final int PLAN_1 = 1;
    public static final int PLAN_2 = 2;
    public static final int PLAN_3 = 3;
    public static final int PLAN_4 = 4;
    public static final int PLAN_5 = 5;
    public static final int PLAN_6 = 6;
    public static final int PLAN_7 = 7;
    public static final int PLAN_8 = 8;
    public static final int PLAN_9 = 9;
    /**
     * Maximum points that getPoolState returns for level 0; MAX_POINT_LEVEL_6 plays the same role
     * for level 6.
     */
    public static final int MAX_POINT_LEVEL_0 = 15;
    /**
     * Cumulative star costs for levels 0 to 3 are used by getRangeState, and the metal costs for
     * levels 2 and 3 by getGroupState; each reward is the new level's cost minus the old level's.
     */
    public static final int STAR_COST_LEVEL_0 = 0;
    public static final int STAR_COST_LEVEL_1 = 5;
    public static final int STAR_COST_LEVEL_2 = 15;
    public static final int METAL_COST_LEVEL_2 = 5;
    public static final int METAL_COST_LEVEL_3 = 15;
    public static final int STAR_COST_LEVEL_3 = 35;
    public static final int POINT_VALUE_30 = 30;
    public static final int MAX_POINT_LEVEL_6 = 10;
    public static final int POINT_VALUE_2 = 2;
    public static final int POINT_VALUE_10 = 10;
    public static final int POINT_VALUE_60 = 60;

    /**
     * Set from positive_show_ad in Login's answer; loginZzPoint leaves it unchanged.
     */
    public boolean positiveShowAd;
    /**
     * When non-empty, getUserTagOrGenerated returns this in place of the generated invite code.
     */
    private String customUserTag;
    /**
     * Point balance as last reported by a server answer (logins, rewards, scene unlocks, gifts) or
     * adjusted locally through addCurrentPoint.
     */
    protected int currentPoint;
    protected int pendingPoint;
    /**
     * msg of the last successful XML answer, returned by getErrorMessage; failed answers leave it
     * unchanged.
     */
    protected String lastMessage;
    /**
     * True until a login succeeds, and set again by handleSyncError on error code 2; each server
     * method checks it and calls loginOffline first.
     */
    protected boolean needsLogin;

    /**
     * Starts with needsLogin set, so the first server call logs in with the stored credentials;
     * the purchase cache stays null until it is first read.
     */
    public SyncClient() {
        super();
        this.gifts = new ArrayList<UserGift>();
        this.purchasedGoodIds = null;
        this.pushBaseUrl = "http://download.sync.example/push/";
        this.positiveShowAd = false;
        this.customUserTag = "";
        this.currentPoint = 0;
        this.pendingPoint = 0;
        this.lastMessage = "";
        this.needsLogin = true;
    }

    /**
     * Clears the counters that buildStatDataJson reports, so that the next report starts from
     * zero; Logout calls it once the server has answered. Each listed good has two counters, keys
     * (0, id) and (1, id), which are reset, while the six scalar counters are written back as 0.
     */
    private void resetStats() {
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(0, 9));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(1, 9));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(0, 69));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(1, 69));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(0, 100));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(1, 100));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(0, 126));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(1, 126));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(0, 143));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(1, 143));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(0, 179));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(1, 179));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(0, 168));
        UserPrefs.resetStatInteger(UserPrefs.getStatKey(1, 168));
        UserPrefs.setStatInteger(UserPrefs.getStatKey(3, 0), 0);
        UserPrefs.setStatInteger(UserPrefs.getStatKey(4, 0), 0);
        UserPrefs.setStatInteger(UserPrefs.getStatKey(5, 0), 0);

        UserPrefs.setStatInteger(UserPrefs.getStatKey(2, 0), 0);
        UserPrefs.setStatInteger(UserPrefs.getStatKey(8, 0), 0);
        UserPrefs.setStatInteger(UserPrefs.getStatKey(6, 0), 0);
    }

    /**
     * Copies push settings out of a login answer. optString gives an empty string for a missing
     * key, and push_data_base_url falls back to the built-in base. Without server_config every
     * field returns to its empty or default value, which makes the notice, calendar and class plan
     * URLs empty.
     */
    private void handleServerConfig(JSONObject cmdResult) throws JSONException {
        JSONObject server_config;

        if (cmdResult.has("server_config")) {
            server_config = cmdResult.getJSONObject("server_config");
            this.openPeriod = server_config.optString("push_open_period");
            this.pushBaseUrl = server_config.optString("push_data_base_url", "http://download.sync.example/push/");
            this.liveCalendarData = server_config.optString("live_calendar_data");
            this.classPlanData = server_config.optString("class_plan_data");
        } else {
            this.openPeriod = "";
            this.pushBaseUrl = "http://download.sync.example/push/";
            this.liveCalendarData = "";
            this.classPlanData = "";
        }
    }

    /**
     * Reads the notebook directory from AppUtils, hands it to the inherited SetNotebookDir, then
     * has AppUtils prepare its collect files; Login runs this after the purchase list has been
     * saved.
     */
    private void updateNotebookDirAfterPurchase() {
        String notebookSource;

        notebookSource = AppUtils.getNotebookDir();
        SetNotebookDir(notebookSource);
        AppUtils.ensureCollectFiles();
    }

    /**
     * Builds the statistics payload that Logout sends as json_stat. Every number is written as a
     * decimal string through %d, so a play count of 12 becomes "12". Any JSONException makes it
     * return an empty string, which Logout still encodes and sends.
     */
    private String buildStatDataJson() {
        int playCount;
        int purchaseCount;
        JSONObject statJson;
        JSONObject videoStat9;
        JSONObject videoStat69;
        JSONObject videoStat100;
        JSONObject videoStat126;
        JSONObject videoStat143;
        JSONObject videoStat179;
        JSONObject videoStat168;
        JSONArray jsonArrayForVideoStat;

        try {
            statJson = new JSONObject();
            // Version name, version code and platform identify the client build; platform takes
            // the value of UserPrefs.getDefaultUserId.
            statJson.put("version", UserPrefs.getVersionName());
            statJson.put("version_code", String.format("%d", UserPrefs.getVersionCode()));
            statJson.put("platform", UserPrefs.getDefaultUserId());

            // per-video play count and purchase popup count
            playCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(0, 9));
            purchaseCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(1, 9));
            videoStat9 = new JSONObject();
            videoStat9.put("total_good_id", String.format("%d", 9));
            videoStat9.put("video_play_count", String.format("%d", playCount));
            videoStat9.put("pop_video_purchase_count", String.format("%d", purchaseCount));
            playCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(0, 69));
            purchaseCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(1, 69));
            videoStat69 = new JSONObject();
            videoStat69.put("total_good_id", String.format("%d", 69));
            videoStat69.put("video_play_count", String.format("%d", playCount));
            videoStat69.put("pop_video_purchase_count", String.format("%d", purchaseCount));
            playCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(0, 100));
            purchaseCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(1, 100));
            videoStat100 = new JSONObject();
            videoStat100.put("total_good_id", String.format("%d", 100));
            videoStat100.put("video_play_count", String.format("%d", playCount));
            videoStat100.put("pop_video_purchase_count", String.format("%d", purchaseCount));
            playCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(0, 126));
            purchaseCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(1, 126));
            videoStat126 = new JSONObject();
            videoStat126.put("total_good_id", String.format("%d", 126));
            videoStat126.put("video_play_count", String.format("%d", playCount));
            videoStat126.put("pop_video_purchase_count", String.format("%d", purchaseCount));
            playCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(0, 143));
            purchaseCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(1, 143));
            videoStat143 = new JSONObject();
            videoStat143.put("total_good_id", String.format("%d", 143));
            videoStat143.put("video_play_count", String.format("%d", playCount));
            videoStat143.put("pop_video_purchase_count", String.format("%d", purchaseCount));
            playCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(0, 179));
            purchaseCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(1, 179));
            videoStat179 = new JSONObject();
            videoStat179.put("total_good_id", String.format("%d", 179));
            videoStat179.put("video_play_count", String.format("%d", playCount));
            videoStat179.put("pop_video_purchase_count", String.format("%d", purchaseCount));
            playCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(0, 168));
            purchaseCount = UserPrefs.getStatInteger(UserPrefs.getStatKey(1, 168));
            videoStat168 = new JSONObject();
            videoStat168.put("total_good_id", String.format("%d", 168));
            videoStat168.put("video_play_count", String.format("%d", playCount));
            videoStat168.put("pop_video_purchase_count", String.format("%d", purchaseCount));

            // Each object in the array pairs total_good_id with its two counters, in the order the
            // objects are added.
            jsonArrayForVideoStat = new JSONArray();
            jsonArrayForVideoStat.put(videoStat9);
            jsonArrayForVideoStat.put(videoStat69);
            jsonArrayForVideoStat.put(videoStat100);
            jsonArrayForVideoStat.put(videoStat126);
            jsonArrayForVideoStat.put(videoStat143);
            jsonArrayForVideoStat.put(videoStat168);
            statJson.put("video_stat", jsonArrayForVideoStat);

            // Last position in the course, read from keys (3, 0), (4, 0) and (5, 0).
            int bookId = UserPrefs.getStatInteger(UserPrefs.getStatKey(3, 0));
            int sceneIdx = UserPrefs.getStatInteger(UserPrefs.getStatKey(4, 0));
            int currentLesson = UserPrefs.getStatInteger(UserPrefs.getStatKey(5, 0));
            statJson.put("stat_book_id", String.format("%d", bookId));
            statJson.put("stat_scene_idx", String.format("%d", sceneIdx));
            statJson.put("stat_lesson", String.format("%d", currentLesson));

            // Completion counters and challenge time come from keys (2, 0), (8, 0) and (6, 0);
            // resetStats sets all six scalar keys back to 0.
            int hasFinishedLearnCounter = UserPrefs.getStatInteger(UserPrefs.getStatKey(2, 0));
            int challengeCounter = UserPrefs.getStatInteger(UserPrefs.getStatKey(8, 0));
            int challengeIntTime = UserPrefs.getStatInteger(UserPrefs.getStatKey(6, 0));
            statJson.put("exact_counter_of_learn_finish", String.format("%d", hasFinishedLearnCounter));
            statJson.put("exact_counter_of_challenge_finish", String.format("%d", challengeCounter));
            statJson.put("challenge_finish_time_int", String.format("%d", challengeIntTime));
            return statJson.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the stored user name, the same value getUserName gives.
     */
    public String getClientKey() {
        return UserPrefs.getUserName();
    }

    /**
     * Sends both passwords Base64-encoded under change_password. The new password is stored
     * locally only after parseXmlResponse accepts a succ answer. A SyncException leaves the stored
     * password alone, records the error and returns false. A failed loginOffline returns false
     * before anything is sent.
     */
    public boolean changePassword(String oldPassword, String newPassword) {
        boolean result;
        String encodeOldPassword;
        String encodeNewPassword;

        String ans;
        Map<String, String> fields;
        HashMap<String, String> cmdResult;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            encodeOldPassword = Downloader.encodeBase64(oldPassword);
            encodeNewPassword = Downloader.encodeBase64(newPassword);
            fields = new HashMap<String, String>();
            fields.put("cmd", "change_password");
            fields.put("old_password", encodeOldPassword);
            fields.put("new_password", encodeNewPassword);
            ans = this.RetryTalkToSyncServer(fields);
            cmdResult = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResult);
            this.setUserPassword(newPassword);
            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    public String getLoginPassword() {
        return UserPrefs.getOfflinePassword();
    }

    public void setCustomUserTag(String customTag) {
        this.customUserTag = customTag;
    }

    public String getUserName() {
        return UserPrefs.getUserName();
    }

    /**
     * Stores the email and offline password that loginOffline sends later; loginLocal calls this
     * after a local success.
     */
    public void saveCredentials(String email, String password) {
        UserPrefs.setUserEmail(email);
        UserPrefs.setOfflinePassword(password);
    }

    /**
     * Returns UserPrefs.getUserId as text; getUserId parses it and isPointZero compares it with
     * "0".
     */
    public String getPointString() {
        return UserPrefs.getUserId();
    }

    protected void setAsrAuthKey(String key) {
        UserPrefs.setUserAsrAuthKey(key);
    }

    public int getOfflineGold() {
        return UserPrefs.getOfflinePoint();
    }

    public void setUserEmail(String email) {
        UserPrefs.setUserEmail(email);
    }

    /**
     * Uses loginAccount when it is non-empty, otherwise the stored email; TextUtils.isEmpty treats
     * null like an empty string.
     */
    public String getLoginAccountOrDefault() {
        String result;

        if (TextUtils.isEmpty(this.loginAccount)) {
            result = this.getUserEmail();
        }
        else {
            result = this.loginAccount;
        }
        return result;
    }

    public void setUserGender(int gender) {
        UserPrefs.setUserGender(gender);
    }

    /**
     * Chooses by loginAccount, not by loginSecret, so the secret comes from the same source as
     * getLoginAccountOrDefault's account: with an empty account both fall back to prefs, even if
     * loginSecret is set.
     */
    public String getLoginSecretOrDefault() {
        String result;

        if (TextUtils.isEmpty(this.loginAccount)) {
            result = this.getLoginPassword();
        }
        else {
            result = this.loginSecret;
        }
        return result;
    }

    public void setUserName(String userName) {
        UserPrefs.setUserName(userName);
    }

    /**
     * Returns a push URL only while today lies inside openPeriod. Both bounds must be exactly
     * eight characters after trimming. yyyyMMdd values compare as integers in date order, so today
     * is inside when open <= today <= close. A reversed period, a missing dash or a bound of
     * another length gives an empty string.
     */
    public String getNoticeUrl() {
        String pushUrl;
        String openDate;
        String closeDate;
        String todayDate;
        String[] openPeriodArray;

        pushUrl = "";
        if (TextUtils.isEmpty(this.openPeriod)) {
            return pushUrl;
        }
        // Today in the same eight-digit form as the bounds, so all three can be compared as
        // integers.
        todayDate = (String) DateFormat.format("yyyyMMdd", new Date());
        // the open period has the form "yyyyMMdd-yyyyMMdd"
        openPeriodArray = this.openPeriod.split("-");
        if (openPeriodArray.length < 2) {
            return pushUrl;
        }
        openDate = openPeriodArray[0].trim();
        closeDate = openPeriodArray[1].trim();
        if ((openDate.length() == 8) && (closeDate.length() == 8)) {
            if (Integer.parseInt(closeDate) < Integer.parseInt(openDate)) {
                return pushUrl;
            }
            else if ((Integer.parseInt(todayDate) >= Integer.parseInt(openDate))
                    && (Integer.parseInt(todayDate) <= Integer.parseInt(closeDate))) {
                // The untrimmed openPeriod text goes into the file name as it is, not the trimmed
                // bounds.
                pushUrl = "http://127.0.0.1/zzsync/public/push-" + this.openPeriod + ".txt";
            }
        }

        return pushUrl;
    }

    public void setUserPassword(String userPassword) {
        UserPrefs.setOfflinePassword(userPassword);
    }

    /**
     * Sends get_point; success depends only on parseXmlResponse accepting the answer, and any
     * change to the balance happens there, chosen by the cmd the server echoes back.
     */
    public boolean fetchPoint() {
        boolean result;
        String ans;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "get_point");
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    public void setUserPhone(String userPhone) {
        UserPrefs.setUserPhone(userPhone);
    }

    /**
     * Counts each entry equal to one of nine listed ids, duplicates included, so [9, 69, 69, 5]
     * gives 3. Unlike hasSpecialGoods, good 9 counts here.
     */
    protected int countSpecialGoods(ArrayList<Integer> goodIdArray) {
        int purchaseLevel = 0;
        for (int i = 0; i < goodIdArray.size(); ++i) {
            int goodId = goodIdArray.get(i);
            switch (goodId) {
                case 9:
                case 69:
                case 100:
                case 126:
                case 143:
                case 168:
                case 179:
                case 180:
                case 181:
                    ++purchaseLevel;
                    break;
            }
        }
        return purchaseLevel;
    }

    public void setUserTag(String userTag) {
        UserPrefs.setUser(userTag);
    }

    /**
     * Returns pendingPoint, which the constructor sets to 0.
     */
    public int getUpdateCount() {
        return this.pendingPoint;
    }

    public void setNeedsLogin(boolean needsLogin) {
        this.needsLogin = needsLogin;
    }

    public String getErrorMessage() {
        return this.lastMessage;
    }

    public void setLoginAccount(String account) {
        this.loginAccount = account;
    }

    /**
     * Full login. It clears the inherited sync info and posts sync_login_u1 directly through
     * postFormToServer rather than RetryTalkToSyncServer. On a succ JSON answer it fills the sync
     * fields, user prefs, points, gifts, purchases, signed URL maps and server config. The
     * password and mkey travel Base64-encoded. A non-succ stat becomes a SyncException, and a
     * missing required key throws JSONException, handled below as error 22. Every failure path
     * calls ClearSyncInfo again and returns false.
     */
    @Override
    public boolean Login(String userEmail, String userPassword, String defaultNoteType, String mkey, String interfaceLang) {
        this.ClearSyncInfo();
        try {
            reportProgress(10, "\u540c\u6b65\u901a\u4fe1");
            // Seconds since the epoch, narrowed to int, sent as local_time.
            int local_time = (int) (System.currentTimeMillis() / 1000L);

            Map<String, String> fields = new HashMap<String, String>();
            fields.put("cmd", "sync_login_u1");
            fields.put("user_email", userEmail);
            fields.put("user_passwd", Downloader.encodeBase64(userPassword));
            fields.put("mkey", Downloader.encodeBase64(mkey));
            fields.put("default_note_type", defaultNoteType);
            fields.put("local_time", String.valueOf(local_time));
            fields.put("nbk_version", "7.63-376");
            fields.put("il", interfaceLang);
            String ans = app.data.SyncClient.postFormToServer(fields, this.cookie);

            // A null answer means no reply: Downloader.isCancelled separates a user abort (84)
            // from a failed exchange (23).
            if (ans == null) {
                if (Downloader.isCancelled()) {
                    ErrorState.setError("User Abort", 84);
                }
                else {
                    ErrorState.setError("Fail to retry_talk_to_sync_server", 23);
                }
                ErrorState.getErrorDetail();
                return false;
            }

            // stat must be "succ"; otherwise msg and the numeric code string become a
            // SyncException, and a non-numeric code ends in the generic handler instead.
            JSONObject cmdResultDict = new JSONObject(ans);
            if (!cmdResultDict.getString("stat").equals("succ")) {
                String msg = cmdResultDict.getString("msg");
                String code = cmdResultDict.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }
            String sync_home_lang_nbk_dir = cmdResultDict.getString("sync_home_lang_nbk_dir");
            String current_tag = cmdResultDict.getString("current_tag");
            String old_tag = cmdResultDict.getString("old_tag");
            String default_hash_file_url = cmdResultDict.getString("default_hash_file_url");
            String public_redir_base = cmdResultDict.getString("public_redir_base");
            this.user_home_lang_dir = sync_home_lang_nbk_dir;
            this.current_tag = current_tag;
            this.old_tag = old_tag;
            this.default_hash_file_url = default_hash_file_url;
            this.public_redir_base = public_redir_base;

            String user_tag = cmdResultDict.getString("user_tag");
            String user_name = cmdResultDict.getString("user_name");
            String user_phone = cmdResultDict.getString("user_phone");
            int user_gender = cmdResultDict.getInt("user_gender");
            int current_point = cmdResultDict.getInt("current_point");
            String user_asr_auth_key = cmdResultDict.optString("user_asr_auth_key");
            // getBoolean throws when positive_show_ad is missing, which fails the whole login;
            // user_asr_auth_key uses optString instead and defaults to an empty string.
            this.positiveShowAd = cmdResultDict.getBoolean("positive_show_ad");

            // Gifts go into a fresh list that is assigned only after every entry has parsed, so a
            // malformed entry leaves the previous gift list in place.
            JSONArray giftJarr = cmdResultDict.getJSONArray("user_gift_list");
            ArrayList<UserGift> giftArray = new ArrayList<UserGift>();
            for (int i = 0; i < giftJarr.length(); ++i) {
                JSONObject giftObj = giftJarr.getJSONObject(i);
                giftArray.add(new UserGift(giftObj.getInt("user_gift_id"), giftObj.getString("gift_name"),
                        giftObj.getString("gift_reason"), giftObj.getString("user_gift_reason")));
            }
            this.gifts = giftArray;

            // Purchased ids and completed mission ids pass through a HashSet to drop duplicates:
            // [5, 5, 9] keeps 5 and 9, in whatever order the set iterates.
            JSONArray jarr = cmdResultDict.getJSONArray("purchased_good_id_list");
            Set<Integer> goodIdSet = new HashSet<Integer>();
            ArrayList<Integer> goodIdArray = new ArrayList<Integer>();
            for (int i = 0; i < jarr.length(); ++i) {
                goodIdSet.add(jarr.getInt(i));
            }
            goodIdArray.addAll(goodIdSet);

            JSONArray missionIdJarr = cmdResultDict.getJSONArray("user_completed_mission_id_list");
            Set<Integer> missionIdSet = new HashSet<Integer>();
            ArrayList<Integer> missionIdArray = new ArrayList<Integer>();
            for (int i = 0; i < missionIdJarr.length(); ++i) {
                missionIdSet.add(missionIdJarr.getInt(i));
            }
            missionIdArray.addAll(missionIdSet);

            // Any gender value other than 1 is stored as 0.
            if (user_gender != 1) {
                user_gender = 0;
            }
            this.user_home_lang_dir = sync_home_lang_nbk_dir;
            this.current_tag = current_tag;
            this.old_tag = old_tag;
            this.setUserTag(user_tag);
            this.setUserEmail(userEmail);
            this.setUserName(user_name);
            this.setUserPassword(userPassword);
            this.setUserPhone(user_phone);
            this.setUserGender(user_gender);
            this.setAsrAuthKey(user_asr_auth_key);
            this.currentPoint = current_point;
            // Cleared only once the answer has parsed, so server methods stop calling
            // loginOffline.
            this.needsLogin = false;
            this.savePurchasedGoodIds(goodIdArray);
            this.onMissionsLoaded(missionIdArray);
            // The subclass hook gets the whole answer after the missions; a JSONException thrown
            // from it fails the login as error 22.
            this.onLoginExtras(cmdResultDict);

            // download urls are only needed when the server tag changed
            if (!old_tag.equals(current_tag)) {
                // Each signed download URL is passed to insertGetUrlMap under its file key; upload
                // URLs below are taken on every login.
                JSONObject getUrlMap = cmdResultDict.getJSONObject("get_files_signed_url_map");
                Iterator<String> getKeys = getUrlMap.keys();
                while (getKeys.hasNext()) {
                    String fileKey = getKeys.next();
                    insertGetUrlMap(fileKey, getUrlMap.getString(fileKey));
                }
            }
            JSONObject putUrlMap = cmdResultDict.getJSONObject("put_files_signed_url_map");
            Iterator<String> putKeys = putUrlMap.keys();
            while (putKeys.hasNext()) {
                String fileKey = putKeys.next();
                insertPutUrlMap(fileKey, putUrlMap.getString(fileKey));
            }
            // Runs after purchases are saved; server_config is applied last.
            this.updateNotebookDirAfterPurchase();
            this.handleServerConfig(cmdResultDict);
            String.format("Current %s, Old %s", current_tag, old_tag);
            String.format("UserTag %s, UserName %s, Gender %s", user_tag, user_name, user_gender);
            return true;
        }
        catch (SyncException e) {
            // A non-succ stat lands here, so code 2 keeps needsLogin set for the next attempt.
            handleSyncError(e);
        }
        catch (Exception e) {
            // Any other failure, such as a missing key or a non-numeric code, is recorded as error
            // 22 with the exception's message.
            e.printStackTrace();
            String exceptionMsg = String.format("Exception: %s", e.getMessage());
            this.error_msg = exceptionMsg;
            this.error_code = 22;
            ErrorState.setError(exceptionMsg, 22);
        }
        this.ClearSyncInfo();
        return false;
    }

    @Override
    protected void Logout() throws SyncException {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("cmd", "finish_nbk_sync_u1");
        String keepManyFiles = this.keep_many_files;
        if (keepManyFiles != null) {
            fields.put("files", keepManyFiles);
        }
        fields.put("json_stat", Downloader.encodeBase64(buildStatDataJson()));
        String ans = this.RetryTalkToSyncServer(fields);
        if (ans == null) {
            throw new SyncException("Fail to retry_talk_to_sync_server", 23);
        }
        resetStats();
        this.InterpretJsonAns(ans);
        this.ClearSyncInfo();
    }

    /**
     * Maps the stored email's domain suffix to a platform number: the three known suffixes give 2,
     * 1 and 3, and an empty or other email gives 0. getLastLoginPlatform applies the same mapping
     * to the email that logout saved.
     */
    public int getLoginPlatform() {
        int platform;
        String userEmail = UserPrefs.getUserEmail();
        if (TextUtils.isEmpty(userEmail)) {
            platform = 0;
        }
        else if (userEmail.endsWith("@wechat.accounts.example")) {
            platform = 2;
        }
        else if (userEmail.endsWith("@weibo.accounts.example")) {
            platform = 1;
        }
        else if (userEmail.endsWith("@qq.accounts.example")) {
            platform = 3;
        }
        else {
            platform = 0;
        }

        return platform;
    }

    public void setLoginSecret(String loginSecret) {
        this.loginSecret = loginSecret;
    }

    /**
     * Builds an invite code from the numeric user id. The id is padded to four digits, so 123
     * becomes "0123", and the code is "ZZ" + "23" + the first three upper-case characters of its
     * MD5 text + "01". For ids of five digits or more, such as 12345, the parts become "345" and
     * "12". If hashing fails, hashText returns "XXX", which still has three characters.
     */
    public String getUserCode() {
        final String xz = "ZZ";
        String numericPoint;
        int pointValue;
        String md5Key;
        String inviteCode;
        pointValue = getUserId() + 0;
        numericPoint = String.format("%04d", pointValue);

        md5Key = hashText(numericPoint).toUpperCase();
        inviteCode = String.format("%s%s%s%s", xz, numericPoint.substring(2), md5Key.substring(0, 3), numericPoint.substring(0, 2));
        return inviteCode;
    }

    /**
     * output needs at least three slots: name, phone and gender, as the text the XML answer held;
     * local prefs are updated too. Gender goes through Integer.parseInt, and only SyncException is
     * caught here, so a non-numeric gender raises NumberFormatException to the caller after output
     * has been filled.
     */
    public boolean fetchUserInfo(String[] output) {
        boolean result;
        Map<String, String> fields;
        String ans;
        HashMap<String, String> cmdResultDict;
        String userName, userPhone, userGender;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "get_user_info");
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            userName = cmdResultDict.get("user_name");
            userPhone = cmdResultDict.get("user_phone");
            userGender = cmdResultDict.get("user_gender");
            output[0] = userName;
            output[1] = userPhone;
            output[2] = userGender;
            setUserName(userName);
            setUserPhone(userPhone);
            setUserGender(Integer.parseInt(userGender));

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * input holds name, phone and gender, and only the name is Base64-encoded before sending.
     * Local prefs change only after a succ answer, and gender must be a decimal string, since it
     * is parsed after the server has accepted it.
     */
    public boolean updateUserInfo(String[] input) {
        boolean result;
        String userName, userPhone, userGender;
        String encodeUserName;
        Map<String, String> fields;
        String ans;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            userName = input[0];
            userPhone = input[1];
            userGender = input[2];
            encodeUserName = Downloader.encodeBase64(userName);
            fields = new HashMap<String, String>();
            fields.put("cmd", "set_user_info");
            fields.put("user_name", encodeUserName);
            fields.put("user_phone", userPhone);
            fields.put("user_gender", userGender);
            ans = RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);

            setUserName(userName);
            setUserPhone(userPhone);
            setUserGender(Integer.parseInt(userGender));
            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * Derives an access level from the cached purchases: 1 with none, 4 when any good checked by
     * hasSpecialGoods is present, otherwise 10. So [9] gives 10, because good 9 is not in that
     * set, while [9, 69] gives 4.
     */
    protected int getPurchaseLevel() {
        if (this.purchasedGoodIds == null) {
            this.purchasedGoodIds = this.loadPurchasedGoodIds();
        }
        if (this.purchasedGoodIds.size() == 0) {
            return 1;
        }
        if (this.hasSpecialGoods(this.purchasedGoodIds)) {
            return 4;
        }
        return 10;
    }

    public void setAccountInfo(String userEmail, String userName, String userPassword, String userTag) {
        // An empty tag makes the whole call a no-op.
        if (0 == userTag.length()) {
            return;
        }
        this.setUserTag(userTag);
        this.setUserEmail(userEmail);
        this.setUserName(userName);
        this.setUserPassword(userPassword);
        ClearSyncInfo();
    }

    /**
     * This protected pair is where the stored purchase list is read and written; every path that
     * updates the cache also saves through savePurchasedGoodIds.
     */
    protected ArrayList<Integer> loadPurchasedGoodIds() {
        return UserPrefs.getGoodArray();
    }

    protected void savePurchasedGoodIds(ArrayList<Integer> goodIdArray) {
        UserPrefs.setGoodArray(goodIdArray);
    }

    /**
     * Asks for the URL of a video data id and writes it to videoUrl[0]. The answer is JSON, and
     * is_user_visible must be present, since getString throws without it. JSON errors are reported
     * as 33, and server refusals go through handleSyncError.
     */
    public boolean fetchVideoUrl(int vdataId, String[] videoUrl) {
        boolean result;
        Map<String, String> fields;
        JSONObject cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "get_video_url_of_vdata");
            fields.put("vdata_id", String.format("%d", vdataId));
            String ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new JSONObject(ans);
            String stat = cmdResultDict.getString("stat");
            if (stat.equals("succ")) {
                cmdResultDict.getString("is_user_visible");
                String cmd_result = cmdResultDict.getString("vdata_url");

                videoUrl[0] = cmd_result;
                result = true;
            }
            else {
                String msg = cmdResultDict.getString("msg");
                String code = cmdResultDict.getString("code");
                int code_int = Integer.parseInt(code);
                throw new SyncException(msg, code_int);
            }
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Uploads the offline point balance as sync_point, and the matching parse branch replaces
     * currentPoint with the server's total. The local offline balance is zeroed only after that
     * succeeds, so a failed upload keeps the points for the next attempt, and points already sent
     * are not sent again.
     */
    public boolean syncGold() {
        boolean result;
        String ans;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            int offlinePoint = this.getOfflineGold();
            fields = new HashMap<String, String>();
            fields.put("cmd", "sync_point");
            fields.put("offline_point", String.format("%d", offlinePoint));
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            this.resetOfflinePoint();
            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * With goodId 0 this joins a code for every purchased good in validId's fixed order: goods 69
     * and 179 give "BZ2", and no purchases give "U". A non-zero goodId that is not purchased
     * returns "U". If that good is purchased, the switch maps it to its own code; an id the switch
     * lacks returns the joined code instead.
     */
    public String getGoodCode(int goodId) {
        String goodCode;
        ArrayList<Integer> validId;

        validId = new ArrayList<Integer>();
        validId.add(9);
        validId.add(69);
        validId.add(100);
        validId.add(126);
        validId.add(143);
        validId.add(168);
        validId.add(179);
        validId.add(226);
        validId.add(180);
        validId.add(181);
        validId.add(227);
        validId.add(198);

        // code made of all purchased goods
        goodCode = "";
        for (int purchaseId : validId) {
            if (isPurchased(purchaseId)) {
                switch (purchaseId) {
                    case 9:
                        goodCode += "W";
                        break;
                    case 69:
                        goodCode += "B";
                        break;
                    case 100:
                        goodCode += "D";
                        break;
                    case 126:
                        goodCode += "D2";
                        break;
                    case 143:
                        goodCode += "Z";
                        break;
                    case 168:
                        goodCode += "B2";
                        break;
                    case 198:
                        goodCode += "C5";
                        break;
                    case 226:
                        goodCode += "N3";
                        break;
                    case 227:
                        goodCode += "GK";
                        break;
                    case 179:
                        goodCode += "Z2";
                        break;
                    case 180:
                        goodCode += "N2";
                        break;
                    case 181:
                        goodCode += "N1";
                        break;
                    default:
                        goodCode += "X";
                        break;
                }
            }
        }
        if (TextUtils.isEmpty(goodCode)) {
            goodCode = "U";
        }

        // a single requested good overrides the combined code
        if (goodId != 0) {
            if (isPurchased(goodId) == false) {
                return "U";
            }
            switch (goodId) {
                case 9:
                    goodCode = "W";
                    break;
                case 69:
                    goodCode = "B";
                    break;
                case 100:
                    goodCode = "D";
                    break;
                case 126:
                    goodCode = "D2";
                    break;
                case 143:
                    goodCode = "Z";
                    break;
                case 168:
                    goodCode = "B2";
                    break;
                case 170:
                    goodCode = "FN4";
                    break;
                case 171:
                    goodCode = "FN3";
                    break;
                case 175:
                    goodCode = "DN3";
                    break;
                case 177:
                    goodCode = "FN4B";
                    break;
                case 179:
                    goodCode = "Z2";
                    break;
                case 184:
                    goodCode = "FN2B";
                    break;
                case 185:
                    goodCode = "FN1B";
                    break;
                case 199:
                    goodCode = "WC5";
                    break;
                case 200:
                    goodCode = "DJ12-N2T";
                    break;
                case 202:
                    goodCode = "BR-N2T";
                    break;
                case 206:
                    goodCode = "BN4N2T";
                    break;
                case 208:
                    goodCode = "BR-N3-N2T";
                    break;
                case 210:
                case 212:
                    goodCode = "BN5N2T";
                    break;
                case 216:
                    goodCode = "DJ12-N1T";
                    break;
                case 217:
                    goodCode = "BR-N1T";
                    break;
                case 219:
                    goodCode = "BN4N1T";
                    break;
                case 220:
                    goodCode = "BR-N3-N1T";
                    break;
                case 221:
                case 222:
                    goodCode = "BN5N1T";
                    break;
                case 228:
                    goodCode = "0GK";
                    break;
                default:
                    break;
            }
        }

        return goodCode;
    }

    /**
     * Stores today as yyyy-MM-dd in the preference that isHeartToday reads.
     */
    public void markHeartToday() {
        UserPrefs.setDailyKeepPromise((String) DateFormat.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Returns Md5Util's MD5 text for the input, or the fixed "XXX" when the digest or the encoding
     * is unavailable.
     */
    public String hashText(String plainText) {
        try {
            return Md5Util.md5(plainText);
        }
        catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "XXX";
    }

    /**
     * Pairs with isDailyCheckToday through the review preference.
     */
    public void markDailyCheckToday() {
        UserPrefs.setReview((String) DateFormat.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Spends points on the server. It returns false only when the exchange fails, while output[0]
     * tells whether the answer's cmd_result was succ. costPoint comes from the answer, and
     * currentPoint is updated in parseXmlResponse.
     */
    public boolean increaseHeart(boolean[] output) {
        boolean result;
        Map<String, String> fields;
        String ans, cmdResult, msg;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "increase_heart");
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            msg = cmdResultDict.get("msg");
            cmdResult = cmdResultDict.get("cmd_result");
            costPoint = Integer.parseInt(cmdResultDict.get("cost_point"));
            if (cmdResult.equals("succ")) {
                output[0] = true;
            }
            else {
                output[0] = false;
            }
            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * Pairs with isDailyKeepToday through the share preference.
     */
    public void markDailyKeepToday() {
        UserPrefs.setShare((String) DateFormat.format("yyyy-MM-dd", new Date()));
    }

    /**
     * True only when a date was stored and it equals today's yyyy-MM-dd; an empty preference means
     * the day was never marked.
     */
    public boolean isHeartToday() {
        String currentDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastDate = UserPrefs.getDailyKeepPromise();
        return (lastDate.length() > 0) ? lastDate.equals(currentDate) : false;
    }

    /**
     * Pairs with isShareToday through the daily-tap preference.
     */
    public void markShareToday() {
        UserPrefs.setDailyTap((String) DateFormat.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Same rule as isHeartToday, on the preference that markDailyCheckToday writes.
     */
    public boolean isDailyCheckToday() {
        String currentDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastDate = UserPrefs.getReview();
        return (lastDate.length() > 0) ? lastDate.equals(currentDate) : false;
    }

    /**
     * Pairs with isReviewToday through the writing-share preference.
     */
    public void markReviewToday() {
        UserPrefs.setWritingShare((String) DateFormat.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Same rule as isHeartToday, on the preference that markDailyKeepToday writes.
     */
    public boolean isDailyKeepToday() {
        String currentDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastDate = UserPrefs.getShare();
        return (lastDate.length() > 0) ? lastDate.equals(currentDate) : false;
    }

    public void resetDailyCounter() {
        UserPrefs.getVisitorPoint();
    }

    /**
     * Same rule as isHeartToday, on the preference that markShareToday writes.
     */
    public boolean isShareToday() {
        String currentDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastDate = UserPrefs.getDailyTap();
        return (lastDate.length() > 0) ? lastDate.equals(currentDate) : false;
    }

    /**
     * Same rule as isHeartToday, on the preference that markReviewToday writes.
     */
    public boolean isReviewToday() {
        String currentDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastDate = UserPrefs.getWritingShare();
        return (lastDate.length() > 0) ? lastDate.equals(currentDate) : false;
    }

    /**
     * Parses an XML answer rooted at ans. On stat succ it copies cmd, cmd_result and msg into
     * cmdResultDict, then adds extra fields chosen by the echoed cmd; otherwise it throws
     * SyncException with the answer's msg and numeric code. XPath yields an empty string for a
     * missing element, so a missing current_point or code makes Integer.parseInt fail, and that,
     * like every parse failure, becomes "Fail to decipher xml" with code 22.
     */
    protected void parseXmlResponse(String xmlData, HashMap<String, String> cmdResultDict) throws SyncException {
        try {
            InputSource is = new InputSource(new StringReader(xmlData));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Any stat other than succ, including an empty one, takes the failure branch.
            String stat = xpath.evaluate("/ans/stat", doc);
            if (stat.equals("succ")) {
                String cmd = xpath.evaluate("/ans/cmd", doc);
                String cmd_result = xpath.evaluate("/ans/cmd_result", doc);
                String msg = xpath.evaluate("/ans/msg", doc);

                cmdResultDict.put("cmd", cmd);
                cmdResultDict.put("cmd_result", cmd_result);
                cmdResultDict.put("msg", msg);
                if (TextUtils.equals("get_user_info", cmd)) {
                    String userName = xpath.evaluate("/ans/user_name", doc);
                    String userPhone = xpath.evaluate("/ans/user_phone", doc);
                    String userGender = xpath.evaluate("/ans/user_gender", doc);
                    cmdResultDict.put("user_name", userName);
                    cmdResultDict.put("user_phone", userPhone);
                    cmdResultDict.put("user_gender", userGender);
                }
                else if (TextUtils.equals("set_user_info", cmd)) {
                }
                else if (TextUtils.equals("sync_point", cmd)) {
                    // sync_point answers only give the new total; no increase_point key is added
                    // for this cmd.
                    String svcPoint = xpath.evaluate("/ans/current_point", doc);
                    this.currentPoint = Integer.parseInt(svcPoint);
                }
                else if (TextUtils.equals("mission_reward", cmd) ||
                        TextUtils.equals("review_reward", cmd) ||
                        TextUtils.equals("share_reward", cmd) ||
                        TextUtils.equals("star_reward", cmd) ||
                        TextUtils.equals("metal_reward", cmd) ||
                        TextUtils.equals("star_and_metal_reward", cmd) ||
                        TextUtils.equals("daily_keep_promise", cmd) ||
                        TextUtils.equals("daily_check", cmd)) {
                    // Every reward command shares this branch: currentPoint takes the server
                    // total, and increase_point is passed on as text for the load*Data callers to
                    // parse.
                    String svcPoint = xpath.evaluate("/ans/current_point", doc);
                    this.currentPoint = Integer.parseInt(svcPoint);
                    String addPoint = xpath.evaluate("/ans/increase_point", doc);
                    cmdResultDict.put("increase_point", addPoint);
                }
                else if (TextUtils.equals("change_password", cmd)) {
                }
                else if (TextUtils.equals("open_scene_list", cmd)) {
                    // Scene unlocks report the new balance plus the bookname and cost_point for
                    // the caller.
                    String currentPoint = xpath.evaluate("/ans/current_point", doc);
                    this.currentPoint = Integer.parseInt(currentPoint);
                    String bookname = xpath.evaluate("/ans/bookname", doc);
                    String cost_point = xpath.evaluate("/ans/cost_point", doc);
                    cmdResultDict.put("bookname", bookname);
                    cmdResultDict.put("cost_point", cost_point);
                }
                else if (TextUtils.equals("open_scene", cmd)) {
                    String currentPoint = xpath.evaluate("/ans/current_point", doc);
                    this.currentPoint = Integer.parseInt(currentPoint);
                    String sceneIdx = xpath.evaluate("/ans/sceneIdx", doc);
                    String bookname = xpath.evaluate("/ans/bookname", doc);
                    String cost_point = xpath.evaluate("/ans/cost_point", doc);
                    cmdResultDict.put("sceneIdx", sceneIdx);
                    cmdResultDict.put("bookname", bookname);
                    cmdResultDict.put("cost_point", cost_point);
                }
                else if (TextUtils.equals("increase_heart", cmd)) {
                    String currentPoint = xpath.evaluate("/ans/current_point", doc);
                    this.currentPoint = Integer.parseInt(currentPoint);
                    String cost_point = xpath.evaluate("/ans/cost_point", doc);
                    cmdResultDict.put("cost_point", cost_point);
                }
                else {
                    // Commands without a branch get increase_point "0"; set_user_info and
                    // change_password match their own empty branches and get no such key.
                    cmdResultDict.put("increase_point", "0");
                }
                // Recorded only for successful answers.
                this.lastMessage = msg;
            }
            else {
                String msg = xpath.evaluate("/ans/msg", doc);
                String code = xpath.evaluate("/ans/code", doc);
                int code_int = Integer.parseInt(code);
                throw new SyncException(msg, code_int);
            }
        }
        catch (SAXException e) {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch (NumberFormatException e) {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch (ParserConfigurationException e) {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch (XPathExpressionException e) {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch (IOException e) {
            throw new SyncException("Fail to decipher xml", 22);
        }
    }

    /**
     * True when the last Login delivered at least one gift.
     */
    public boolean hasGifts() {
        return this.gifts.size() == 0 ? false : true;
    }

    /**
     * Binary search over the cached list, so the result holds only when the list is ascending; for
     * example [9, 69, 100] finds 69.
     */
    public boolean isPurchased(int goodId) {
        if (this.purchasedGoodIds == null) {
            this.purchasedGoodIds = this.loadPurchasedGoodIds();
        }

        return Collections.binarySearch(this.purchasedGoodIds, goodId) >= 0;
    }

    /**
     * Adds points to the stored offline balance, caps it at MAX_OFFLINE_POINT, and sets
     * clampedFlag[0] to tell whether the cap was reached. For example 190 + 15 = 205 is stored as
     * 200 with the flag true, and reaching exactly 200 also sets the flag because the test is >=.
     * A negative argument is added as it is.
     */
    public void checkState(int points, boolean[] clampedFlag) {
        int offlinePoint;
        clampedFlag[0] = false;
        offlinePoint = UserPrefs.getOfflinePoint();
        offlinePoint += points;
        if (offlinePoint >= MAX_OFFLINE_POINT) {
            clampedFlag[0] = true;
            offlinePoint = MAX_OFFLINE_POINT;
        }
        UserPrefs.setOfflinePoint(offlinePoint);
    }

    public boolean isNeedsLogin() {
        return this.needsLogin;
    }

    /**
     * Adds to the visitor point counter in prefs, with no server call and no cap.
     */
    public void addLocalPoint(int point) {
        int visitorPoint;
        visitorPoint = UserPrefs.getVisitorPoint();
        visitorPoint += point;
        UserPrefs.setVisitorPoint(visitorPoint);
    }

    /**
     * True only at purchase level 4, because isLevelMatch matches a required level of 4 only for
     * that level.
     */
    public boolean hasLevel4Access() {
        return this.isLevelMatch(4);
    }

    /**
     * Records one local purchase: it reloads the stored list, appends the id, sorts and saves it,
     * then replaces the cache. Ids already owned are skipped, so no duplicates are added.
     */
    public void serve(int goodId) {
        if (!this.isPurchased(goodId)) {
            ArrayList<Integer> goodIdArray = this.loadPurchasedGoodIds();
            goodIdArray.add(goodId);
            Collections.sort(goodIdArray);
            this.savePurchasedGoodIds(goodIdArray);
            this.purchasedGoodIds = goodIdArray;
        }
    }

    /**
     * True if targetId is owned, otherwise only if every sub id is owned; an empty subIds list
     * therefore gives true.
     */
    public boolean isAllPurchased(int targetId, ArrayList<Integer> subIds) {
        if (this.isPurchased(targetId)) {
            return true;
        }
        else {
            for (int i = 0; i < subIds.size(); ++i) {
                if (!this.isPurchased(subIds.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Merges the stored purchases with the prime id and all sub ids through a set, so duplicates
     * collapse, then sorts and saves. For example, stored [9] with prime 100 and subs [69, 9]
     * gives [9, 69, 100].
     */
    public void serveTotal(int primeGoodId, ArrayList<Integer> subGoodIdArray) {
        ArrayList<Integer> goodIdArray;
        Set<Integer> goodIdSet;

        goodIdSet = new HashSet<Integer>();

        goodIdSet.addAll(this.loadPurchasedGoodIds());
        goodIdSet.add(primeGoodId);
        goodIdSet.addAll(subGoodIdArray);

        goodIdArray = new ArrayList<Integer>();
        goodIdArray.addAll(goodIdSet);
        Collections.sort(goodIdArray);
        this.savePurchasedGoodIds(goodIdArray);
        this.purchasedGoodIds = goodIdArray;
    }

    /**
     * True if any id is one of the eight listed goods; 9 is not among them, unlike in
     * countSpecialGoods.
     */
    protected boolean hasSpecialGoods(ArrayList<Integer> goodIds) {
        boolean hasSpecialGoods = false;
        for (int i = 0; i < goodIds.size(); ++i) {
            int goodId = goodIds.get(i);
            switch (goodId) {
                case 69:
                case 100:
                case 126:
                case 143:
                case 168:
                case 179:
                case 180:
                case 181:
                    hasSpecialGoods = true;
                    break;
                default:
                    break;
            }
        }
        return hasSpecialGoods;
    }

    /**
     * Star reward for a level change, taken as the difference of cumulative costs: 1 to 3 gives 35
     * - 5 = 30, and 0 to 2 gives 15. A new level not above the old one gives 0. Levels outside 0
     * to 3 cost 0, so 2 to 5 gives 0 - 15 = -15.
     */
    public int getRangeState(int oldLevel, int newLevel) {
        if (newLevel <= oldLevel) {
            return 0;
        }
        int newLevelCost, oldLevelCost;

        switch (oldLevel) {
            case 0:
                oldLevelCost = STAR_COST_LEVEL_0;
                break;
            case 1:
                oldLevelCost = STAR_COST_LEVEL_1;
                break;
            case 2:
                oldLevelCost = STAR_COST_LEVEL_2;
                break;
            case 3:
                oldLevelCost = STAR_COST_LEVEL_3;
                break;
            default:
                oldLevelCost = 0;
                break;
        }
        switch (newLevel) {
            case 0:
                newLevelCost = STAR_COST_LEVEL_0;
                break;
            case 1:
                newLevelCost = STAR_COST_LEVEL_1;
                break;
            case 2:
                newLevelCost = STAR_COST_LEVEL_2;
                break;
            case 3:
                newLevelCost = STAR_COST_LEVEL_3;
                break;
            default:
                newLevelCost = 0;
                break;
        }
        return newLevelCost - oldLevelCost;
    }

    /**
     * True when the stored id text is exactly "0"; getUserId checks this before parsing.
     */
    public boolean isPointZero() {
        return getPointString().equals("0");
    }

    /**
     * Metal reward for a level change: levels 0 and 1 cost nothing, 2 costs 5 and 3 costs 15, so 1
     * to 3 gives 15 and 2 to 3 gives 10. As in getRangeState, no rise in level gives 0.
     */
    public int getGroupState(int oldLevel, int newLevel) {
        if (newLevel <= oldLevel) {
            return 0;
        }
        int newLevelCost, oldLevelCost;

        switch (oldLevel) {
            case 0:
            case 1:
                oldLevelCost = 0;
                break;
            case 2:
                oldLevelCost = METAL_COST_LEVEL_2;
                break;
            case 3:
                oldLevelCost = METAL_COST_LEVEL_3;
                break;
            default:
                oldLevelCost = 0;
                break;
        }
        switch (newLevel) {
            case 0:
            case 1:
                newLevelCost = 0;
                break;
            case 2:
                newLevelCost = METAL_COST_LEVEL_2;
                break;
            case 3:
                newLevelCost = METAL_COST_LEVEL_3;
                break;
            default:
                newLevelCost = 0;
                break;
        }
        return newLevelCost - oldLevelCost;
    }

    /**
     * Empty hook that Login, loginZzPoint and loginLocal call with the full successful answer; a
     * JSONException thrown by an override fails Login and loginZzPoint.
     */
    protected void onLoginExtras(JSONObject jobj) throws JSONException {
    }

    /**
     * Zeroes the offline balance; syncGold calls it once the server has accepted the upload.
     */
    public void resetOfflinePoint() {
        UserPrefs.setOfflinePoint(0);
    }

    public void clearLoginInfo() {
        this.setLoginAccount("");
        this.setLoginSecret("");
    }

    /**
     * Adjusts the cached balance locally; the next server answer that carries current_point
     * overwrites it.
     */
    public void addCurrentPoint(int point) {
        this.currentPoint += point;
    }

    /**
     * Sends confirm_user_should_purchase for a good within a bundle and puts the server's boolean
     * in output[0]. The version goes Base64-encoded and price is sent as given. The return value
     * only reports whether the exchange worked.
     */
    public boolean checkPurchaseRequired(int goodId, int totalGoodId, String price, boolean[] output) {
        boolean result;
        String ans;
        Map<String, String> fields;
        JSONObject cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            String localVersion = UserPrefs.getVersionName();

            fields = new HashMap<String, String>();
            fields.put("cmd", "confirm_user_should_purchase");
            fields.put("good_id", String.format("%d", goodId));
            fields.put("total_good_id", String.format("%d", totalGoodId));
            fields.put("version", Downloader.encodeBase64(localVersion));
            fields.put("price", price);
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new JSONObject(ans);
            String stat = cmdResultDict.getString("stat");
            if (stat.equals("succ")) {
                boolean should_purchase = cmdResultDict.getBoolean("should_purchase");

                output[0] = should_purchase;
                result = true;
            }
            else {
                String cmd = cmdResultDict.getString("msg");
                String code = cmdResultDict.getString("code");
                int code_int = Integer.parseInt(code);
                throw new SyncException(cmd, code_int);
            }
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Logs in against the in-process LocalQuestServer instead of the network. A stat other than
     * succ returns false with nothing stored. On success the name, credentials and point balance
     * are saved and needsLogin is cleared. Parsing exceptions are recorded as error 22.
     */
    public boolean loginLocal(String phone, String pass) {
        String response = "";
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("cmd", "local_server_login");
        fields.put("user_email", phone);
        fields.put("user_passwd", pass);
        LocalQuestServer localServer = LocalQuestServer.getInstance();
        response = localServer.handleRequest(fields);

        try {
            JSONObject jresp = new JSONObject(response);
            String state = jresp.optString("stat");
            if ("succ".equals(state) == false) {
                return false;
            }
            String userName = jresp.optString("user_name");
            this.setUserName(userName);
            this.saveCredentials(phone, pass);

            this.onLoginExtras(jresp);
            int current_point = jresp.optInt("current_point");
            this.currentPoint = current_point;
            // The local account's session needs no server login.
            this.needsLogin = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            String exceptionMsg = String.format("Exception: %s", e.getMessage());
            this.error_msg = exceptionMsg;
            this.error_code = 22;
            ErrorState.setError(exceptionMsg, 22);
        }
        return true;
    }

    /**
     * Claims the daily_check reward and writes the granted increase to output[0]; the reward
     * branch of parseXmlResponse also updates currentPoint.
     */
    public boolean loadPoolData(int[] output) {
        boolean result;
        String ans, incPoint;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "daily_check");
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            incPoint = cmdResultDict.get("increase_point");
            output[0] = Integer.parseInt(incPoint);

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * Logs in again with the stored email and offline password through loginZzPoint; server
     * methods call this while needsLogin is set and give up when it returns false.
     */
    public boolean loginOffline() {
        AppUtils.logDebug("offlineLogin");
        return this.loginZzPoint(this.getUserEmail(), this.getLoginPassword());
    }

    /**
     * Same flow as loadPoolData, for the daily_keep_promise reward.
     */
    public boolean loadRecentData(int[] output) {
        boolean result;
        String ans, incPoint;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "daily_keep_promise");
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            incPoint = cmdResultDict.get("increase_point");
            output[0] = Integer.parseInt(incPoint);

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * Opens a gift by id. On succ the balance comes from current_point. A non-empty
     * purchased_good_id_list, with duplicates dropped, replaces the stored and cached purchases;
     * an empty list leaves them as they were.
     */
    public boolean receiveGift(int ugId) {
        boolean result;
        Map<String, String> fields;
        JSONObject cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "user_open_gift");
            fields.put("user_gift_id", String.format("%d", ugId));
            String ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new JSONObject(ans);
            String stat = cmdResultDict.getString("stat");
            if (stat.equals("succ")) {
                this.currentPoint = cmdResultDict.getInt("current_point");
                JSONArray jarr = cmdResultDict.getJSONArray("purchased_good_id_list");
                if (jarr.length() > 0) {
                    Set<Integer> goodIdSet = new HashSet<Integer>();
                    ArrayList<Integer> goodIdArray = new ArrayList<Integer>();
                    for (int i = 0; i < jarr.length(); ++i) {
                        int goodId = jarr.getInt(i);
                        goodIdSet.add(goodId);
                    }
                    goodIdArray.addAll(goodIdSet);
                    this.savePurchasedGoodIds(goodIdArray);
                    this.purchasedGoodIds = goodIdArray;
                }
                result = true;
            }
            else {
                String cmd = cmdResultDict.getString("msg");
                String code = cmdResultDict.getString("code");
                int code_int = Integer.parseInt(code);
                throw new SyncException(cmd, code_int);
            }
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Failure handler that copies the exception's message and code to the inherited error fields
     * and to ErrorState. Code 2 sets needsLogin, so the next server method runs loginOffline
     * before it sends anything.
     */
    protected void handleSyncError(SyncException e) {
        this.error_msg = e.getMessage();
        this.error_code = e.getErrorCode();
        ErrorState.setError(this.error_msg, this.error_code);
        e.printStackTrace();

        if (this.error_code == 2) {
            this.needsLogin = true;
        }
    }

    /**
     * Unlocks one scene of a book, and bookName travels Base64-encoded. output[0] is true only
     * when cmd_result is succ and the echoed sceneIdx equals the decimal text sent: 7 goes out as
     * "7" and must come back as "7". costPoint keeps the server's charge.
     */
    public boolean openScene(int sceneIdx, String bookName, boolean[] output) {
        boolean result;
        String ans, cmdSceneIdx, cmd_result, sceneIdx_result, msg;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            cmdSceneIdx = String.format("%d", sceneIdx);
            fields = new HashMap<String, String>();
            fields.put("cmd", "open_scene");
            fields.put("sceneIdx", cmdSceneIdx);
            fields.put("bookname", Downloader.encodeBase64(bookName));
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            msg = cmdResultDict.get("msg");
            cmd_result = cmdResultDict.get("cmd_result");
            sceneIdx_result = cmdResultDict.get("sceneIdx");
            this.costPoint = Integer.parseInt(cmdResultDict.get("cost_point"));
            if (cmd_result.equals("succ") && sceneIdx_result.equals(cmdSceneIdx)) {
                output[0] = true;
            }
            else {
                output[0] = false;
            }
            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * Joins pushBaseUrl and the class plan file name from server_config; empty or unset data gives
     * an empty string.
     */
    public String getClassPlanUrl() {
        if (TextUtils.isEmpty(this.classPlanData)) {
            return "";
        }
        else {
            return this.pushBaseUrl + this.classPlanData;
        }
    }

    /**
     * Unlocks several scenes in one call. The ids become JSON of the form {"scene_list":[...]}, so
     * [1, 2] gives {"scene_list":[1,2]}, which is sent Base64-encoded with the book name.
     * output[0] mirrors cmd_result, and costPoint takes the charge.
     */
    public boolean openSceneList(ArrayList<Integer> openSceneIdArr, String bookName, boolean[] output) {
        boolean result;
        JSONObject scene_info;
        JSONArray openSceneIdjArr;
        String sceneInfoByteArr;
        String ans, cmd_result, msg;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            scene_info = new JSONObject();
            openSceneIdjArr = new JSONArray(openSceneIdArr);
            scene_info.put("scene_list", openSceneIdjArr);
            sceneInfoByteArr = scene_info.toString();
            fields = new HashMap<String, String>();
            fields.put("cmd", "open_scene_list");
            fields.put("scene_info", Downloader.encodeBase64(sceneInfoByteArr));
            fields.put("bookname", Downloader.encodeBase64(bookName));
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);

            msg = cmdResultDict.get("msg");
            cmd_result = cmdResultDict.get("cmd_result");
            this.costPoint = Integer.parseInt(cmdResultDict.get("cost_point"));
            if (cmd_result.equals("succ")) {
                output[0] = true;
            }
            else {
                output[0] = false;
            }
            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        catch (JSONException e) {
            ErrorState.setError("Error format JSON", 33);
            result = false;
        }
        return result;
    }

    public int getCostPoint() {
        return this.costPoint;
    }

    /**
     * Lighter login used by loginOffline. It sends zz_point_login_u1 with the stored note type and
     * mkey and a fixed interface language. On succ it stores user data, points, purchases,
     * missions and server config. Unlike Login it reads no gifts, ad flag, ASR key or signed URL
     * maps, and it does not check for a user abort. Failures clear sync info and return false.
     */
    protected boolean loginZzPoint(String userEmail, String userPassword) {
        String defaultNoteType;
        String mkey;
        String ans;
        Map<String, String> fields;
        JSONObject cmdResultDict;
        int local_time;

        defaultNoteType = UserPrefs.getDefaultNoteType();
        mkey = UserPrefs.getIdentifyMkey();

        this.ClearSyncInfo();
        try {
            local_time = (int) (System.currentTimeMillis() / 1000);

            fields = new HashMap<String, String>();
            fields.put("cmd", "zz_point_login_u1");
            fields.put("user_email", userEmail);
            fields.put("user_passwd", Downloader.encodeBase64(userPassword));
            fields.put("mkey", Downloader.encodeBase64(mkey));
            fields.put("default_note_type", defaultNoteType);
            fields.put("local_time", String.valueOf(local_time));
            fields.put("il", "chs");
            ans = app.data.SyncClient.postFormToServer(fields, this.cookie);

            // A null answer is reported as error 23 with no abort check.
            if (ans == null) {
                ErrorState.setError("Fail to retry_talk_to_sync_server", 23);
                ErrorState.getErrorDetail();
                return false;
            }

            cmdResultDict = new JSONObject(ans);

            String stat = cmdResultDict.getString("stat");
            if (stat.equals("succ")) {
                String sync_home_lang_nbk_dir = cmdResultDict.getString("sync_home_lang_nbk_dir");
                String current_tag = cmdResultDict.getString("current_tag");
                String old_tag = cmdResultDict.getString("old_tag");
                this.user_home_lang_dir = sync_home_lang_nbk_dir;
                this.current_tag = current_tag;
                this.old_tag = old_tag;

                String user_tag = cmdResultDict.getString("user_tag");
                String user_name = cmdResultDict.getString("user_name");
                String user_phone = cmdResultDict.getString("user_phone");
                int user_gender = cmdResultDict.getInt("user_gender");
                int current_point = cmdResultDict.getInt("current_point");
                JSONArray jarr = cmdResultDict.getJSONArray("purchased_good_id_list");
                Set<Integer> goodIdSet = new HashSet<Integer>();
                ArrayList<Integer> goodIdArray = new ArrayList<Integer>();
                for (int i = 0; i < jarr.length(); ++i) {
                    int goodId = jarr.getInt(i);
                    goodIdSet.add(goodId);
                }
                goodIdArray.addAll(goodIdSet);

                JSONArray missionIdJarr = cmdResultDict.getJSONArray("user_completed_mission_id_list");
                Set<Integer> missionIdSet = new HashSet<Integer>();
                ArrayList<Integer> missionIdArray = new ArrayList<Integer>();
                for (int i = 0; i < missionIdJarr.length(); ++i) {
                    int missionId = missionIdJarr.getInt(i);
                    missionIdSet.add(missionId);
                }
                missionIdArray.addAll(missionIdSet);

                // As in Login, any gender other than 1 is stored as 0.
                if (user_gender != 1) {
                    user_gender = 0;
                }
                this.user_home_lang_dir = sync_home_lang_nbk_dir;
                this.current_tag = current_tag;
                this.old_tag = old_tag;
                this.setUserTag(user_tag);
                this.setUserEmail(userEmail);
                this.setUserName(user_name);
                this.setUserPassword(userPassword);
                this.setUserPhone(user_phone);
                this.setUserGender(user_gender);
                this.currentPoint = current_point;
                // Cleared here, so the server method that called loginOffline goes on to send its
                // command.
                this.needsLogin = false;
                this.savePurchasedGoodIds(goodIdArray);
                this.onMissionsLoaded(missionIdArray);
                this.onLoginExtras(cmdResultDict);
                this.handleServerConfig(cmdResultDict);
                String.format("Current %s, Old %s", current_tag, old_tag);
                String.format("UserTag %s, UserName %s, Gender %d", user_tag, user_name, user_gender);
                return true;
            }
            else {
                String cmd = cmdResultDict.getString("msg");
                String code = cmdResultDict.getString("code");
                int code_int = Integer.parseInt(code);
                throw new SyncException(cmd, code_int);
            }
        }
        catch (SyncException e) {
            handleSyncError(e);
        }
        catch (Exception e) {
            e.printStackTrace();
            String exceptionMsg = String.format("Exception: %s", e.getMessage());
            this.error_msg = exceptionMsg;
            this.error_code = 22;
            ErrorState.setError(exceptionMsg, 22);
        }
        this.ClearSyncInfo();

        return false;
    }

    public int getCurrentPoint() {
        return this.currentPoint;
    }

    public ArrayList<UserGift> getGiftList() {
        return this.gifts;
    }

    /**
     * Fetches get_good_price for a good; either output array may be null to skip that value. On
     * succ price[0] gets good_price and queryUserPrice[0] gets should_purchase. Both keys must be
     * present, or a JSONException reports error 33.
     */
    public boolean checkPurchase(int goodId, boolean[] queryUserPrice, String[] price) {
        boolean result;
        String ans, userPrice;
        Map<String, String> fields;
        JSONObject cmdResultDict;
        boolean should_purchase;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            String localVersion = UserPrefs.getVersionName();

            fields = new HashMap<String, String>();
            fields.put("cmd", "get_good_price");
            fields.put("good_id", String.format("%d", goodId));
            fields.put("version", Downloader.encodeBase64(localVersion));
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new JSONObject(ans);
            String stat = cmdResultDict.getString("stat");
            if (stat.equals("succ")) {
                should_purchase = cmdResultDict.getBoolean("should_purchase");
                userPrice = cmdResultDict.getString("good_price");
                if (null != price) {
                    price[0] = userPrice;
                }
                if (null != queryUserPrice) {
                    queryUserPrice[0] = should_purchase;
                }

                result = true;
            }
            else {
                String cmd = cmdResultDict.getString("msg");
                String code = cmdResultDict.getString("code");
                int code_int = Integer.parseInt(code);
                throw new SyncException(cmd, code_int);
            }
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        catch (JSONException e) {
            ErrorState.setError("Error JSON", 33);
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Same mapping as getLoginPlatform, applied to the email that logout saved as the last user;
     * empty or unknown gives 0.
     */
    public int getLastLoginPlatform() {
        int platform = 0;
        String userEmail = UserPrefs.getLastUserEmail();
        if (TextUtils.isEmpty(userEmail)) {
            platform = 0;
        }
        else if (userEmail.endsWith("@wechat.accounts.example")) {
            platform = 2;
        }
        else if (userEmail.endsWith("@weibo.accounts.example")) {
            platform = 1;
        }
        else if (userEmail.endsWith("@qq.accounts.example")) {
            platform = 3;
        }
        return platform;
    }

    /**
     * Claims metal_reward for a move between metal levels; both levels go as decimal text, and the
     * granted points land in rewardPoint[0].
     */
    public boolean loadGroupData(int oldLevel, int newLevel, int[] rewardPoint) {
        boolean result;
        String ans, incPoint;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "metal_reward");
            fields.put("old_metal_level", String.format("%d", oldLevel));
            fields.put("metal_level", String.format("%d", newLevel));
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            incPoint = cmdResultDict.get("increase_point");
            rewardPoint[0] = Integer.parseInt(incPoint);

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * Prefers the tag set through setCustomUserTag, otherwise the invite code from getUserCode.
     */
    public String getUserTagOrGenerated() {
        String userTag;

        if (!TextUtils.isEmpty(this.customUserTag)) {
            userTag = this.customUserTag;
        }
        else {
            userTag = this.getUserCode();
        }
        return userTag;
    }

    /**
     * review_reward claim, with the same flow as loadPoolData.
     */
    public boolean loadCustomData(int[] rewardPoint) {
        boolean result;
        String ans, incPoint;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "review_reward");
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            incPoint = cmdResultDict.get("increase_point");
            rewardPoint[0] = Integer.parseInt(incPoint);

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    /**
     * Same rule as getClassPlanUrl, for the live calendar file.
     */
    public String getLiveCalendarUrl() {
        if (TextUtils.isEmpty(this.liveCalendarData)) {
            return "";
        }
        else {
            return this.pushBaseUrl + this.liveCalendarData;
        }
    }

    /**
     * share_reward claim, writing the granted points to rewardPoint[0].
     */
    public boolean loadFavoriteData(int[] rewardPoint) {
        boolean result;
        String ans, incPoint;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "share_reward");
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            incPoint = cmdResultDict.get("increase_point");
            rewardPoint[0] = Integer.parseInt(incPoint);

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    public String getAsrAuthKey() {
        return UserPrefs.getUserAsrAuthKey();
    }

    /**
     * Claims star_and_metal_reward with the old and new levels of both kinds in one call; the
     * metal levels come first in the parameter list.
     */
    public boolean loadCourseData(int oldMetalLevel, int newMetalLevel, int oldStarLevel, int newStarLevel, int[] rewardPoint) {
        boolean result;
        String ans, incPoint;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "star_and_metal_reward");
            fields.put("old_star_level", String.format("%d", oldStarLevel));
            fields.put("star_level", String.format("%d", newStarLevel));
            fields.put("old_metal_level", String.format("%d", oldMetalLevel));
            fields.put("metal_level", String.format("%d", newMetalLevel));
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            incPoint = cmdResultDict.get("increase_point");
            rewardPoint[0] = Integer.parseInt(incPoint);

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    public String getUserEmail() {
        return UserPrefs.getUserEmail();
    }

    /**
     * star_reward claim for a change in star level, granted points in rewardPoint[0].
     */
    public boolean loadRangeData(int oldLevel, int newLevel, int[] rewardPoint) {
        boolean result;
        String ans, incPoint;
        Map<String, String> fields;
        HashMap<String, String> cmdResultDict;

        if (this.isNeedsLogin()) {
            if (this.loginOffline() == false) {
                return false;
            }
        }
        try {
            fields = new HashMap<String, String>();
            fields.put("cmd", "star_reward");
            fields.put("old_star_level", String.format("%d", oldLevel));
            fields.put("star_level", String.format("%d", newLevel));
            ans = this.RetryTalkToSyncServer(fields);
            cmdResultDict = new HashMap<String, String>();
            parseXmlResponse(ans, cmdResultDict);
            incPoint = cmdResultDict.get("increase_point");
            rewardPoint[0] = Integer.parseInt(incPoint);

            result = true;
        }
        catch (SyncException e) {
            handleSyncError(e);
            result = false;
        }
        return result;
    }

    public int getUserGender() {
        return UserPrefs.getUserGender();
    }

    /**
     * Local sign-out. It saves the current email for getLastLoginPlatform, resets the tag to "0",
     * blanks the email, name and password, then clears sync info. needsLogin is not changed here.
     */
    public void logout() {
        String userTag;

        UserPrefs.setLastUserEmail(this.getUserEmail());
        userTag = "0";
        this.setUserTag(userTag);
        this.setUserEmail("");
        this.setUserName("");
        this.setUserPassword("");
        this.ClearSyncInfo();
    }

    /**
     * Parses the stored id text, with "0" returning 0 at once; non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getUserId() {
        int aliasPoint;

        if (isPointZero()) {
            return 0;
        }
        else {
            aliasPoint = Integer.parseInt(this.getPointString());
            aliasPoint -= 0;
            return aliasPoint;
        }
    }

    /**
     * Checks a required level against getPurchaseLevel. Level 1 matches only 1, levels 2 to 4
     * match their own number or 10, and 10 matches only 10. So a user at level 4 passes checks for
     * 4 and 10, while one at level 10 passes only 10.
     */
    public boolean isLevelMatch(int requiredLevel) {
        boolean isMatched = false;
        int purchaseLevel = getPurchaseLevel();
        switch (purchaseLevel) {
            case 1:
                isMatched = (requiredLevel == 1) ? true : false;
                break;
            case 2:
            case 3:
            case 4:
                isMatched = ((requiredLevel == 10) || (requiredLevel == purchaseLevel)) ? true : false;
                break;
            case 10:
                isMatched = (requiredLevel == purchaseLevel) ? true : false;
                break;
            default:
                break;
        }
        return isMatched;
    }

    /**
     * Empty hook that Login and loginZzPoint call with the deduplicated ids of completed missions.
     */
    protected void onMissionsLoaded(ArrayList<Integer> missionIdArray) {
    }

    /**
     * Maximum points per pool level: 15 for level 0, 10 for level 6, and 0 for any other level.
     */
    public int getPoolState(int level) {
        int maxPoint;

        switch (level) {
            case 0:
                maxPoint = MAX_POINT_LEVEL_0;
                break;
            case 6:
                maxPoint = MAX_POINT_LEVEL_6;
                break;
            default:
                maxPoint = 0;
                break;
        }

        return maxPoint;
    }

    /** True when the prepared sync moves nothing: every notebook is kept as it is (SyncController). */
    public boolean IsCloudConsist() {
        // An empty plan, where Size() is 0, counts as consistent.
        for (int idx = 0; idx < Size(); idx++) {
            if (Opcode(idx) != SYNC_KEEP) {
                return false;
            }
        }
        return true;
    }
}
