/*
 * Turns one server JSON object describing a class batch's enrollment into a record, then derives
 * display labels and time checks from its date strings. parse reads the fields once and returns
 * null on any missing required key, so callers must null-check before using the label or period
 * methods. The date methods reparse the stored strings on every call, with lastValidDay as
 * yyyyMMdd and applyStartTime as yyyyMMdd-HHmmss. Label methods return an empty string when a date
 * fails to parse, while the period checks fall back to fixed booleans.
 */
package com.bradedex.xz_cidao.module;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import android.annotation.SuppressLint;

import com.bradedex.xz_cidao.tool.AppUtils;

/**
 * Application details for one class batch, built from server JSON by parse.
 */
public class ApplyInfo {
    /**
     * Compared against channel both in parse and in isInApplyPeriod, where class_intro selects
     * firstValidTime as the period start.
     */
    public static final String CHANNEL_CLASS_INTRO = "class_intro";
    public static final String CHANNEL_APPLY_QUESTION = "apply_question";
    
    public String channel;
    public String title;
    public String batchNickname;
    public int goodId;
    public String bookRequest;
    public int questId;
    public String firstValidTime;
    public String applyStartTime;
    /**
     * Day only, in yyyyMMdd form; the period checks append -235959 so the whole day counts.
     */
    public String lastValidDay;
    public String cardTag;
    public String introUrl;
    public String questionnaireUrl;
    /**
     * Time of day as HHmmss, defaulting to 090000, passed with lastValidDay to
     * AppUtils.addTimeOffset by getDeadline.
     */
    public String joinDelayTime;
    public int delayValidDay;

    /**
     * 从JSON数据中构造ApplyInfo
     * 
     * @param apiUrl     链接前缀
     * @param data
     * @return           ApplyInfo object, 解析失败时为null
     */
    public static ApplyInfo parse(String apiUrl, JSONObject data) {
        if (null == data) {
            return null;
        }
        
        try {
            String channel = data.getString("apply_channel");
            // The channel decides which URL is built. class_intro prefixes info_data with apiUrl,
            // and apply_question prefixes questionnaire_url. Any other channel is rejected, so
            // parse returns null.
            String introUrl = CHANNEL_CLASS_INTRO.equals(channel) ? apiUrl + data.getString("info_data") : "";
            String questionUrl = "";
            if (CHANNEL_APPLY_QUESTION.equals(channel)) {
                questionUrl = apiUrl + data.getString("questionnaire_url");
            } else if (!channel.equals(CHANNEL_CLASS_INTRO)) {
                throw new JSONException("apply channel not correct");
            }
            String batchNickname = data.getString("batch_nickname");
            // Optional keys fall back instead of failing: goodId and questId become 0 and
            // bookRequest an empty string.
            int goodId = data.optInt("require_purchase_good_id", 0);
            String bookRequest = data.optString("book_request");
            int questId = data.optInt("quest_id");
            String firstValidTime = data.getString("first_valid_time");
            String applyStartTime = data.getString("apply_start_time");
            String lastValidDay = data.getString("last_valid_day");
            // The fallback title is computed from batchNickname even when title is present, so
            // batchNickname must already be read.
            String title = data.optString("title", AppUtils.getPrivateClassTitle(AppUtils.stripDigits(batchNickname)));
            String cardTag = data.getString("card_tag");

            String joinDelayTime = data.optString("join_delay_time", "090000");
            int delayValidDay = data.optInt("delay_valid_day", 1);
            
            ApplyInfo info = new ApplyInfo();
            
            info.channel = channel;
            info.title = title;
            info.batchNickname = batchNickname;
            info.goodId = goodId;
            info.bookRequest = bookRequest;
            info.questId = questId;
            info.firstValidTime = firstValidTime;
            info.applyStartTime = applyStartTime;
            info.lastValidDay = lastValidDay;
            info.cardTag = cardTag;
            info.introUrl = introUrl;
            info.questionnaireUrl = questionUrl;
            
            info.joinDelayTime = joinDelayTime;
            info.delayValidDay = delayValidDay;
            
            return info;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public String getBatchDisplayName() {
        return AppUtils.stripDigits(batchNickname);
    }
    
    @SuppressLint("SimpleDateFormat")
    public String getLastValidDayLabel() {
        // For a lastValidDay ending in 0107, the yyyyMMdd parse and M月d日 format give 1月7日, with no
        // leading zeros.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("M月d日");
        try {
            Date d = sdf1.parse(this.lastValidDay);
            return sdf2.format(d);
        } catch (ParseException ex) {
            ex.printStackTrace();
            return "";
        }
    }
    
    /**
     * 例如 1月7日 - 2月25日
     * @return
     */
    public String getValidPeriodLabel() {
        String start = getStartDayLabel();
        // Each label is empty on parse failure, so two bad dates give an empty string and one bad
        // date gives a label with one empty side, such as " - 1月7日".
        String last = getLastValidDayLabel();
        
        // The start comes from applyStartTime even for class_intro, whose period check uses
        // firstValidTime instead.
        if (!start.equals(last)) {
            return String.format("%s - %s", start, last);
        } else {
            return start;
        }
    }
    
    /**
     * 例如 8月10日
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public String getStartDayLabel() {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd-HHmmss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("M月d日");
        try {
            // applyStartTime must carry the -HHmmss time part; a date-only value fails at the dash
            // and yields an empty string.
            Date d = sdf1.parse(this.applyStartTime);
            return sdf2.format(d);
        } catch (ParseException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * 根据截至报名日期和延迟报名天数计算日期
     * @return
     */
    public String getJoinDay() {
        return AppUtils.addDaysToDate("yyyyMMdd", this.lastValidDay, this.delayValidDay);
    }
    
    /**
     * 截至报名日期后一天的标签
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public String getNextDayLabel() {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("M月d日");
        try {
            Date d = sdf1.parse(this.lastValidDay);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            // Calendar.add rolls over months and years, so a lastValidDay ending in 0131 gives
            // 2月1日.
            calendar.add(Calendar.DATE, 1);
            return sdf2.format(calendar.getTime());
        } catch (ParseException ex) {
            ex.printStackTrace();
            return "";
        }
    }
    
 // 报名截止时间加上延迟
    public String getDeadline() {
        // Builds the last second of lastValidDay in yyyyMMdd-HHmmss form and hands it, with
        // joinDelayTime and its HHmmss pattern, to AppUtils.addTimeOffset.
        return AppUtils.addTimeOffset(String.format("%s-235959", this.lastValidDay),
                "yyyyMMdd-HHmmss", 0, this.joinDelayTime, "HHmmss");
    }

    // 现在是否在报名期
    public boolean isInApplyPeriod() {
        Date now = new Date();
        // class_intro batches open at firstValidTime; every other channel opens at applyStartTime.
        String dateString = CHANNEL_CLASS_INTRO.equals(channel) ? firstValidTime : applyStartTime;
        Date start = AppUtils.parseDate(dateString);
        Date end = AppUtils.parseDate(lastValidDay + "-235959");
        if (null == start || null == end) {
            // 报名起始日期或者报名结束日期在解析的时候出了问题，那就忽略时间限制
            return true;
        } 
        // Both bounds are exclusive, so exactly the start or end instant counts as outside the
        // period.
        return now.after(start) && now.before(end);
    }
    
    // 报名截止日期是否已过
    public boolean isExpired() {
        Date now = new Date();
        Date end = AppUtils.parseDate(lastValidDay + "-235959");
        // An unparseable lastValidDay makes both isInApplyPeriod and isExpired return true, since
        // the former ignores limits while this one denies.
        if (null == end) {
            // 报名截止日期在解析的时候出了问题，那就都不允许
            return true;
        }
        return now.after(end);
    }
    

 }
