/*
 * Tests the live-class calendar screen. With a calendar, a local HttpServer serves one event
 * planned for today while AppConfig.serverBase points at it, and the shown card is checked and
 * clicked. Without a calendar address in the intent, the screen closes with a toast. Both tests
 * read "today" in the Asia/Shanghai zone, the same way the calendar does.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Job 11.5: the live-class calendar shows today's events by day; a card opens the event's info; without a calendar address it closes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLiveCalendarTest {

    @Test
    public void showsTodaysEventAndItsCardOpensTheEventInfo() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Needs mounted external storage, set on the line before.
        assertTrue(AppUtils.createAppDirectories());   // as the start prepares the app's folders
        // today is read here and again by the calendar: start clear of Shanghai's midnight (UTC+8, no summer time)
        long toMidnight = 86400000L - (System.currentTimeMillis() + 8 * 3600000L) % 86400000L;
        // Example: at 23:59:55 in Shanghai, (now + 8 h) mod one day is 86395000 ms, so toMidnight
        // is 5000 and the test sleeps 5 s into the next day.
        if (toMidnight < 10000) {
            Thread.sleep(toMidnight);
        }
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd", Locale.US);
        key.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // Formats today as the date key, for example 20240315, in the form the calendar's times
        // use.
        String today = key.format(new Date());
        // The keys are unquoted and the strings use single quotes. The times are yyyyMMdd-HHmmss,
        // 19:00 to 20:00 today.
        byte[] calendar = ("{live_event_list:[{live_event_id:7,live_event_detail:{auth_logic:'',display_info:{title:'五十音直播',"
                + "plan_start_time:'" + today + "-190000',plan_end_time:'" + today + "-200000'}}}]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 takes a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // the calendar host
        // Every request path gets the same calendar body.
        server.createContext("/", exchange -> {
            // The length is the UTF-8 byte count, not the character count, since each Chinese
            // character takes three bytes.
            exchange.sendResponseHeaders(200, calendar.length);
            exchange.getResponseBody().write(calendar);
            exchange.close();
        });
        server.start();
        // The old base is restored in finally, so later tests keep their server even if an
        // assertion fails.
        String savedBase = AppConfig.serverBase;
        AppConfig.serverBase = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The calendar address in the extra is the one the screen is opened with.
            Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_LIVE_CALENDAR_DATA_URL", "http://download.example/push/live_calendar.json");
            ActivityLiveCalendar activity = Robolectric.buildActivity(ActivityLiveCalendar.class, intent).setup().get();
            ViewPager pager = activity.findViewById(R.id.viewPager);
            // The adapter is set only once the download has finished. This waits up to 100 rounds
            // of 20 ms, running main-looper tasks each time.
            for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // Two pages; the first is titled as today's.
            assertEquals(2, pager.getAdapter().getCount());
            assertTrue(pager.getAdapter().getPageTitle(0).toString().startsWith("今日"));
            // The empty notice is hidden because today has an event.
            assertEquals(View.GONE, activity.findViewById(R.id.emptyTextView).getVisibility());

            RecyclerView list = activity.findViewById(R.id.recyclerView);
            // Measuring and laying out the list makes it create its card views.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View card = list.getChildAt(0);
            assertEquals("五十音直播", ((TextView) card.findViewById(R.id.item_live_calendar_title)).getText().toString());
            card.findViewById(R.id.item_live_calendar_card).performClick();
            Intent info = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivityLiveRoomInfo.class.getName(), info.getComponent().getClassName());
            // The info screen gets the event as a parcelable model whose title matches the served
            // JSON.
            LiveEventContentModel model = info.getParcelableExtra("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL");
            assertEquals("五十音直播", model.title);
        } finally {
            AppConfig.serverBase = savedBase;
            server.stop(0);
        }
    }

    @Test
    public void withoutACalendarAddressItCloses() {
        // No extras, so there is no calendar address.
        ActivityLiveCalendar activity = Robolectric.buildActivity(ActivityLiveCalendar.class).setup().get();   // as the main screen opens it before any login
        assertTrue(activity.isFinishing());
        assertEquals("直播课信息获取出错", ShadowToast.getTextOfLatestToast());
    }
}
