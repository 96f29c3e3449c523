/*
 * Feeds a JSON schedule into the live-calendar builder and checks the day list it derives in
 * Shanghai time, including the today entry, the per-date entries, the filtering of a level_4 event
 * and the month title.
 */
package com.bradedex.xz_cidao.module.livecalendar;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveCalendarBuilderTest {

    /**
     * Builds one event in lenient org.json syntax with unquoted keys; start is a yyyyMMdd date and
     * becomes 19:00 to 20:00 that day, e.g. "20240101-190000".
     */
    private static String event(int id, String auth, String start) {
        return "{live_event_id:" + id + ",live_event_detail:{auth_logic:'" + auth + "',display_info:{title:'e" + id
                + "',plan_start_time:'" + start + "-190000',plan_end_time:'" + start + "-200000'}}}";
    }

    @Test
    public void todaysEventsFillTodayAndItsDateLevel4EventsNeedAccess() throws Exception {
        // today is read here and again by the calendar: start clear of Shanghai's midnight (UTC+8, no summer time)
        long toMidnight = 86400000L - (System.currentTimeMillis() + 8 * 3600000L) % 86400000L;
        // Example: at 15:59:55 UTC Shanghai reads 23:59:55, so toMidnight is 5000 ms and the test
        // sleeps into the next day, so the test's "today" and the builder's agree.
        if (toMidnight < 10000) {
            Thread.sleep(toMidnight);
        }
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd", Locale.US);
        key.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String today = key.format(new Date());

        LiveCalendarBuilder builder = new LiveCalendarBuilder();
        builder.parseSchedule(new JSONObject("{live_event_list:[" + event(1, "", today) + "," + event(2, "level_4", today)
                + "," + event(3, "", "19990101") + "]}"));

        // The 1999 event yields no entry: only the today entry and today's date entry remain.
        assertEquals(2, builder.days.size());
        assertEquals("今日", builder.days.get(0).dayLabel);
        assertEquals(today, builder.days.get(1).dateKey);
        // Both events fall today, but the today entry expects just one, the level_4 event being
        // left out.
        assertEquals(1, builder.days.get(0).events.size());
        assertEquals("e1", builder.days.get(1).events.get(0).title);
        int month = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.MONTH) + 1;
        assertEquals(month + "月直播课安排", builder.scheduleTitle);
    }

    @Test
    public void anEmptyWeekKeepsOnlyToday() throws Exception {
        LiveCalendarBuilder builder = new LiveCalendarBuilder();
        // An empty list still gives the today entry, with the title for an empty schedule.
        builder.parseSchedule(new JSONObject("{live_event_list:[]}"));
        assertEquals(1, builder.days.size());
        assertEquals("暂无直播课安排", builder.scheduleTitle);
    }
}
