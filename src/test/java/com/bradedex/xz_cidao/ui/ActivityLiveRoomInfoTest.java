/*
 * Tests the live event info screen, which is opened with a LiveEventContentModel parsed from
 * calendar-style JSON. In the first test the event lies in the past and its own replay list is
 * empty. A user registered on the stub server, with a pending login, presses enter and must get
 * two replays in a fullscreen player intent along with a changed button text. The second test
 * opens the screen with no extras and expects it to close with a toast.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveRoomInfoTest {

    /** A live event as the calendar hands it to the info screen (LiveCalendarContentFragment card). */
    private static LiveEventContentModel event(String replayList) throws Exception {
        LiveEventContentModel model = new LiveEventContentModel();
        // Lenient JSON with unquoted keys. Planned for 19:00 to 20:00 on 20200101, so the event is
        // long over. The replay list is spliced in as raw JSON.
        model.fromJson(new JSONObject("{live_event_id:3,live_event_update_time:'t1',live_event_detail:{"
                + "live_event_key:'tencent_cloud_live_v1',display_info:{title:'敬语',description:'d',teacher_name:'T',"
                + "plan_start_time:'20200101-190000',plan_end_time:'20200101-200000'},"
                + "live_replay_logic:{replay_type:'url',replay_list:" + replayList + "}}}"));
        return model;
    }

    @Test
    public void enteringAnEventTheServerNowListsReplaysForPlaysTheReplays() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        // a server account: the live event info is asked of the server, which signs the user in
        ServerApi.register("live@t5.example", "pw5", "live");
        // Saved credentials plus the needs-login flag make the screen sign in before asking for
        // the event.
        SyncManagerHolder.getInstance().saveCredentials("live@t5.example", "pw5");
        SyncManagerHolder.getInstance().setNeedsLogin(true);
        // Robolectric's SystemClock is separate from the wall clock, so it is set to the real time
        // here.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());   // the server checks the login time
        // The model's replay list is empty, so the two replays checked below have to come from the
        // server.
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL", event("[]"));
        ActivityLiveRoomInfo activity = Robolectric.buildActivity(ActivityLiveRoomInfo.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.liveRoomInfoRecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());   // header, title, info text
        assertEquals("直播课已结束", ((TextView) activity.findViewById(R.id.liveRemainTimeTextView)).getText().toString());

        activity.findViewById(R.id.enterLiveRoomButton).performClick();
        // Polls up to 50 times at 100 ms with peek, which leaves the intent queued for
        // getNextStartedActivity.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDirectVideoFullscreen.class.getName(), started.getComponent().getClassName());
        VideoPlayList playList = started.getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        assertEquals(2, playList.getItems().size());
        // The second replay is titled 敬语入门-2, not after the model's title 敬语.
        assertEquals("敬语入门-2", playList.getItems().get(1).getTitle());
        assertEquals("观看回放", ((Button) activity.findViewById(R.id.enterLiveRoomButton)).getText().toString());
    }

    @Test
    public void withoutEventOrUrlTheScreenCloses() {
        // Neither an event model nor an address.
        ActivityLiveRoomInfo activity = Robolectric.buildActivity(ActivityLiveRoomInfo.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("直播课信息获取出错", ShadowToast.getTextOfLatestToast());
    }
}
