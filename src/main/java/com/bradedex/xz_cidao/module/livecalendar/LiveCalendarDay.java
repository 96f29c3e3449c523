/*
 * Holds one day of the live schedule: its yyyyMMdd key, month, weekday name, display label and the
 * events that LiveCalendarBuilder files under it.
 */
package com.bradedex.xz_cidao.module.livecalendar;

import android.annotation.SuppressLint;

import com.bradedex.xz_cidao.tool.util.ListUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LiveCalendarDay {

    private static final String TODAY_LABEL = "今日";

    public String month;
    public String dayLabel;
    public String weekdayName;

    /**
     * 日期yyyyMMdd
     */
    public String dateKey;
    public boolean today;
    public List<LiveEventContentModel> events = new ArrayList<>();

    @SuppressLint("DefaultLocale")
    public void fillFromCalendar(Calendar calendar, boolean today) {
        int initYear = calendar.get(Calendar.YEAR);
        int initMonth = calendar.get(Calendar.MONTH) + 1;
        int initDay = calendar.get(Calendar.DAY_OF_MONTH);

        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK);
        List<String> weekdayNames = ListUtils.toList(new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"});
        this.dateKey = String.format("%d%02d%02d", initYear, initMonth, initDay);
        this.month = String.valueOf(initMonth);
        this.weekdayName = weekdayNames.get(weekIndex - 1);

        if (today) {
            this.dayLabel = TODAY_LABEL;
            this.today = true;
        } else {
            this.dayLabel = String.format("%02d", initDay);
            this.today = false;
        }
    }
}
