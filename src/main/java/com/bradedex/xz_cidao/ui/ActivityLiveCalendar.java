/*
 * Takes the calendar address from the extra, or else from the server setting, and closes with a
 * toast when both are empty. LoadCalendarTask downloads the calendar into a temporary cache file,
 * parses it with LiveCalendarBuilder, and always deletes the file afterwards. On success, showDays
 * copies the parsed days into the shared list that the pager adapter reads, binds the tabs, and
 * shows the empty text when no day has events. Card taps inside the page fragments come back to
 * onCardClick.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.livecalendar.LiveCalendarBuilder;
import com.bradedex.xz_cidao.module.livecalendar.LiveCalendarDay;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppUtils;

import app.data.Downloader;
import app.data.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live-class calendar: downloads the calendar JSON (extra VAL_LIVE_CALENDAR_DATA_URL, else the
 * address the server configured) and shows one page of live events per day of this week that has
 * any, "今日" first. A card opens the live event's info screen.
 */
public class ActivityLiveCalendar extends AppCompatActivity implements LiveCalendarContentFragment.OnCardClickListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView emptyTextView;
    /**
     * The adapter's getItem, getCount and getPageTitle all read this list, so it is filled before
     * the adapter is set.
     */
    private final List<LiveCalendarDay> days = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_calendar);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("直播课日历");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        emptyTextView = findViewById(R.id.emptyTextView);

        String url = getIntent().getStringExtra(AppConstants.extraLiveCalendarDataUrl);
        // An empty extra is treated the same as a missing one.
        if (TextUtils.isEmpty(url)) {
            url = SyncManagerHolder.getInstance().getLiveCalendarUrl();
        }
        if (TextUtils.isEmpty(url)) {
            AppUtils.showLongToast("直播课信息获取出错");
            finish();
            return;
        }
        new LoadCalendarTask().execute(url);
    }

    private void showDays(LiveCalendarBuilder builder) {
        // The toolbar title is replaced by the title from the parsed schedule.
        getSupportActionBar().setTitle(builder.scheduleTitle);
        days.clear();
        days.addAll(builder.days);
        // Stays true only while every day has no events. For example, days with 0, 2 and 0 events
        // give false, and an empty day list leaves it true, so the empty text is shown.
        boolean noEvents = true;
        for (LiveCalendarDay day : days) {
            noEvents &= day.events.isEmpty();
        }
        emptyTextView.setVisibility(noEvents ? View.VISIBLE : View.GONE);
        // A new adapter is built on each call, so the pager always reflects the days just copied
        // in.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // This activity is passed to each page so that card taps reach onCardClick.
                return LiveCalendarContentFragment.newInstance(ActivityLiveCalendar.this, days.get(position).events);
            }

            @Override
            public int getCount() {
                return days.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                LiveCalendarDay day = days.get(position);
                // Each tab reads as the day label, a space, then the weekday name.
                return day.dayLabel + " " + day.weekdayName;
            }
        });
        // Builds one tab per page from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onCardClick(LiveEventContentModel model) {
        Intent intent = new Intent(this, ActivityLiveRoomInfo.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL", model);
        startActivity(intent);
    }

    private class LoadCalendarTask extends AsyncTask<String, Void, LiveCalendarBuilder> {
        @Override
        protected LiveCalendarBuilder doInBackground(String... urls) {
            // The download target is the cache directory plus the file name of a fresh temporary
            // path.
            String path = AppUtils.getCacheDir() + FileHelper.getFileNameFromPath(FileHelper.newTempPath());
            // A failed download returns null, and onPostExecute shows the communication-error
            // dialog for it.
            if (!Downloader.downloadFile(urls[0], path)) {
                return null;
            }
            try {
                LiveCalendarBuilder builder = new LiveCalendarBuilder();
                // The whole downloaded file is read as text and parsed as a single JSON object.
                builder.parseSchedule(new JSONObject(AppUtils.readFileText(path)));
                return builder;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on both success and a parse failure, after the return value is computed, so
                // the temporary file is deleted in both cases.
                AppUtils.deleteFileIfExists(new File(path));
            }
        }

        @Override
        protected void onPostExecute(LiveCalendarBuilder builder) {
            // A result that arrives after the screen started closing is dropped.
            if (isFinishing()) {
                return;
            }
            if (builder == null) {
                FileHelper.showMessageDialog("通信错误，请稍候重试", "", true, ActivityLiveCalendar.this);
                return;
            }
            showDays(builder);
        }
    }
}
