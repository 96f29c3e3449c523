package com.bradedex.xz_cidao;

import java.util.TimeZone;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Tests run at mid-day local time, whatever the hour. A quest's day opens at 03:00 local time (LocalQuestServer,
 * the stand-in server) and counts as near its end in the 10 minutes before; days since a start, and the words of
 * today, turn at 03:00 and at midnight. Run near those hours, the quest tests met another day than they expect.
 * So, once before the first test, the default time zone becomes the whole-hour offset that puts local time between
 * 12:00 and 13:00 of the UTC date. The start command (StartApp, -Dsteps) keeps the host's zone. Surefire registers
 * this listener (pom.xml).
 */
public class MidDayTimeZone extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        if (System.getProperty("steps") == null) {
            long utcHour = System.currentTimeMillis() / 3600000 % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        }
    }
}
