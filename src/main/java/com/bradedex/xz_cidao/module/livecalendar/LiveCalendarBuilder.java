/*
 * Turns a server JSON payload of live events into either a week calendar or a flat, sorted list
 * for display. parseSchedule builds day entries from Monday of the current Asia/Shanghai week
 * through six days after today, with a labelled today entry first. It files visible events under
 * each day by the date part of planStartTime, keeps only days with events plus today, and derives
 * scheduleTitle. parseEventList instead sorts all events by start time and flags one as upcoming.
 * Both methods append to the public lists, and versionCode is set only while it is still 0, so
 * results accumulate across calls on one instance.
 */
package com.bradedex.xz_cidao.module.livecalendar;

import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveCalendarBuilder {

    /**
     * Filled only by parseSchedule: the today entry first, then each dated day that has at least
     * one event.
     */
    public List<LiveCalendarDay> days = new ArrayList<>();
    /**
     * Filled only by parseEventList, in ascending planStartTime order.
     */
    public List<LiveEventContentModel> events = new ArrayList<>();

    public String scheduleTitle;
    public int status;
    /**
     * Taken from the first parsed event whose version code is non-zero, including events later
     * hidden by shouldShow; once non-zero it is never overwritten.
     */
    public int versionCode;

    /**
     * Must equal the label LiveCalendarDay gives the today entry, because parseSchedule relies on
     * it to keep today even when today has no events.
     */
    private static final String TODAY_LABEL = "今日";

    /**
     * Returns two strings in pattern, Monday of the current week and today plus six days, both
     * computed in Asia/Shanghai from the current clock.
     */
    private List<String> getWeekBounds(Date today, String pattern) {
        Calendar calendarWeek = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.US);
        calendarWeek.setFirstDayOfWeek(Calendar.MONDAY); // 设置每周的第一天为星期一
        calendarWeek.setTime(new Date());
        int day_of_week = calendarWeek.get(Calendar.DAY_OF_WEEK); // 获得今天是这周的第几天

        //获得当前日期是本月的第几天
        int day_of_month = calendarWeek.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7; with Monday (2) as the week start, Sunday
        // becomes 8 so it counts as the week's last day. Example: Wednesday the 15th gives
        // 15-4+2=13, and Sunday the 19th gives 19-8+2=13, both Monday the 13th.
        if (calendarWeek.getFirstDayOfWeek() > day_of_week)
            day_of_week += 7;
        //把日期设置为当周第一天
        calendarWeek.set(Calendar.DAY_OF_MONTH, day_of_month - day_of_week + calendarWeek.getFirstDayOfWeek());
        // The day-of-month set just above can be below 1; the default lenient Calendar normalizes
        // it into the previous month.
        Date beginTime = calendarWeek.getTime();
        //结束日期为今天之后的第六天
        calendarWeek.add(Calendar.DAY_OF_MONTH, day_of_week - calendarWeek.getFirstDayOfWeek() + 6);
        Date endTime = calendarWeek.getTime();

        SimpleDateFormat timeFormat = new SimpleDateFormat(pattern, Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String beginDate = timeFormat.format(beginTime);
        String endDate = timeFormat.format(endTime);
        return Arrays.asList(beginDate, endDate);
    }

    /**
     * Today's entry, flagged so that its dayLabel is TODAY_LABEL instead of the day number.
     */
    private LiveCalendarDay createToday() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.US);
        calendar.setTime(new Date());
        LiveCalendarDay wrapper = new LiveCalendarDay();
        wrapper.fillFromCalendar(calendar, true);
        return wrapper;
    }

    /**
     * Builds one entry per day from startDate to endDate inclusive (both yyyyMMdd), then inserts a
     * today entry at index 0, so today's date appears twice: once labelled and once numbered. If
     * either string fails to parse, the list comes back empty.
     */
    private List<LiveCalendarDay> buildDays(String startDate, String endDate) {
        List<LiveCalendarDay> dateList = new ArrayList<>();
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date beginDate = timeFormat.parse(startDate);
            Date lastDate = timeFormat.parse(endDate);

            int compare = beginDate.compareTo(lastDate);

            // Both dates are midnight Shanghai time, so stepping one day at a time lands exactly
            // on lastDate, and the inclusive compare stops right after it.
            while (compare <= 0) {
                calendar.setTime(beginDate);
                LiveCalendarDay wrapper = new LiveCalendarDay();
                wrapper.fillFromCalendar(calendar, false);
                dateList.add(wrapper);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                beginDate = calendar.getTime();
                compare = beginDate.compareTo(lastDate);
            }
            dateList.add(0, createToday());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateList;
    }

    /**
     * Events whose authLogic is level_4 are shown only when the sync manager reports level-4
     * access; every other value, including empty, is shown.
     */
    private boolean shouldShow(LiveEventContentModel eventModel) {
        if ("level_4".equals(eventModel.authLogic)) {
            return SyncManagerHolder.getInstance().hasLevel4Access();
        }
        return true;
    }

    public void parseSchedule(JSONObject jsObject) {
        if (null == jsObject || jsObject.length() <= 0) {
            return;
        }
        // The week bounds are recomputed from the clock on every call.
        List<String> weekBounds = getWeekBounds(new Date(), "yyyyMMdd");
        String weekStart = weekBounds.get(0);
        String weekEnd = weekBounds.get(weekBounds.size() - 1);

        // 创建周数日期
        List<LiveCalendarDay> allDays = buildDays(weekStart, weekEnd);

        // 创建直播事件列表
        List<LiveEventContentModel> allEvents = new ArrayList<>();
        JSONArray eventJsArray = jsObject.optJSONArray("live_event_list");
        // Without the event array, days and scheduleTitle are left untouched.
        if (null != eventJsArray) {
            for (int i = 0; i < eventJsArray.length(); i++) {
                JSONObject eventJsObject = eventJsArray.optJSONObject(i);
                LiveEventContentModel eventModel = new LiveEventContentModel();
                eventModel.fromJson(eventJsObject);
                if (shouldShow(eventModel)) {
                    allEvents.add(eventModel);
                }
                if (versionCode == 0) {
                    versionCode = eventModel.versionCode;
                }
            }

            // Matches on the yyyyMMdd part before the dash, so an empty planStartTime matches no
            // day. Because today exists twice in allDays, today's events land in both the labelled
            // entry and the numbered one.
            for (LiveCalendarDay wrapper : allDays) {
                for (LiveEventContentModel liveEventModel : allEvents) {
                    String tmpDate = liveEventModel.planStartTime.split("-")[0];
                    if (null != tmpDate && tmpDate.equals(wrapper.dateKey)) {
                        wrapper.events.add(liveEventModel);
                    }
                }
            }

            for (LiveCalendarDay wrapper : allDays) {
                // Drops days without events, except the labelled today entry.
                if (wrapper.events.size() <= 0 && !TODAY_LABEL.equals(wrapper.dayLabel)) {
                    continue;
                }
                this.days.add(wrapper);
            }

            // On a first call index 0 is the today entry, so the title spans from index 1 to the
            // last kept day. Example: months "3" and "4" give 3月-4月直播课安排; if only today is left,
            // the no-schedule title is used.
            if (this.days.size() > 1) {
                LiveCalendarDay firstWrapper = this.days.get(1);
                LiveCalendarDay latestWrapper = this.days.get(this.days.size() - 1);
                if (firstWrapper.month.equals(latestWrapper.month)) {
                    scheduleTitle = String.format("%s月直播课安排", firstWrapper.month);
                } else {
                    scheduleTitle = String.format("%s月-%s月直播课安排", firstWrapper.month, latestWrapper.month);

                }
            } else {
                scheduleTitle = "暂无直播课安排";
            }
        }
    }

    /**
     * Unlike parseSchedule, keeps every event regardless of authLogic and does no day grouping.
     * Any exception thrown while parsing is printed and leaves events unchanged.
     */
    public void parseEventList(JSONObject jsObject) {
        try {
            if (null == jsObject || jsObject.length() <= 0) {
                return;
            }
            // 创建直播事件列表
            List<LiveEventContentModel> liveEventList = new ArrayList<>();
            JSONArray eventJsArray = jsObject.optJSONArray("live_event_list");
            for (int i = 0; i < eventJsArray.length(); i++) {
                JSONObject eventJsObject = eventJsArray.optJSONObject(i);
                LiveEventContentModel eventModel = new LiveEventContentModel();
                eventModel.fromJson(eventJsObject);
                liveEventList.add(eventModel);
                if (versionCode == 0) {
                    versionCode = eventModel.versionCode;
                }
            }
            if (liveEventList.size() == 0) {
                return;
            }
            // 按照直播时间排序
            Collections.sort(liveEventList, new Comparator<LiveEventContentModel>() {
                @Override
                public int compare(LiveEventContentModel o1, LiveEventContentModel o2) {
                    return o1.planStartTime.compareTo(o2.planStartTime);
                }
            });

            // 标记非结束直播
            boolean hasOpen = false;
            // Flags only the first event in start order whose end-date part compares, as a string,
            // to today's key or later. If none qualify, the latest-starting event gets the flag,
            // so a non-empty list always ends with exactly one upcoming event.
            for (LiveEventContentModel model : liveEventList) {
                if (AppUtils.formatDateKey(new Date()).compareTo(model.planEndTime.split("-")[0]) <= 0) {
                    hasOpen = true;
                    model.upcoming = true;
                    break;
                }
            }
            if (!hasOpen) {
                liveEventList.get(liveEventList.size() - 1).upcoming = true;
            }
            events.addAll(liveEventList);

            scheduleTitle = "直播课安排";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
