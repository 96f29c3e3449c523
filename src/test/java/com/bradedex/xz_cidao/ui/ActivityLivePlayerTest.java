/*
 * Tests the live player screen, which is started with a LiveRoomInfo extra and listens for
 * LiveRoomMessageEvent posts on the default EventBus. Room messages are JSON whose actionParam is
 * itself a JSON string, so its quotes are escaped twice. The first test checks that only messages
 * for the screen's own room id reach the chat, and that a later message changes the status text.
 * The second puts the current user on the room's talk-banned list and expects a toast when they
 * try to write.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLivePlayerTest {

    /** The room ActivityLiveRoomInfo.enterRoom hands over. */
    private static LiveRoomInfo room() {
        LiveRoomInfo room = new LiveRoomInfo();
        room.roomId = 30;
        room.title = "敬语入门";
        // An empty play address; the status then reads 直播尚未开始, as asserted below.
        room.livePlayUrl = "";
        room.imGroupTag = "g30";
        return room;
    }

    private static ActivityLivePlayer start(LiveRoomInfo room) throws Exception {
        // Points the static server base at a freshly started stub server.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);   // the room's messages go to the server
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO", room);
        return Robolectric.buildActivity(ActivityLivePlayer.class, intent).setup().get();
    }

    @Test
    public void roomMessagesForThisRoomShowInTheChatOthersAreDropped() throws Exception {
        ActivityLivePlayer activity = start(room());
        assertEquals("直播尚未开始", ((TextView) activity.findViewById(R.id.liveStatusTextView)).getText().toString());
        RecyclerView chat = activity.findViewById(R.id.chatRecyclerView);

        // room_id "30" matches room(); the user name and text should show in the chat.
        EventBus.getDefault().post(new UiStateHolders.LiveRoomMessageEvent(
                "{\"userAction\":2065,\"actionParam\":\"{\\\"room_id\\\":\\\"30\\\",\\\"user_id\\\":\\\"5\\\",\\\"user_name\\\":\\\"春香\\\",\\\"text_message\\\":\\\"大家好\\\"}\"}"));
        // room_id "31" is another room, so this one must not be added.
        EventBus.getDefault().post(new UiStateHolders.LiveRoomMessageEvent(
                "{\"userAction\":2065,\"actionParam\":\"{\\\"room_id\\\":\\\"31\\\",\\\"user_id\\\":\\\"5\\\",\\\"text_message\\\":\\\"别的房间\\\"}\"}"));
        // Runs the main-thread work that the posts queued.
        ShadowLooper.idleMainLooper();

        assertEquals(1, chat.getAdapter().getItemCount());
        // Zero specs are UNSPECIFIED. The layout then gives the list a size so it creates the
        // holder for row 0.
        chat.measure(0, 0);
        chat.layout(0, 0, 1000, 1000);
        TextView row = (TextView) chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.messageTextView);
        // The row shows the name and text joined by a full-width colon.
        assertEquals("春香：大家好", row.getText().toString());

        // Asserted with no looper idle, so this update has to happen during post itself.
        EventBus.getDefault().post(new UiStateHolders.LiveRoomMessageEvent(
                "{\"userAction\":2060,\"actionParam\":\"{\\\"room_id\\\":\\\"30\\\",\\\"user_id\\\":\\\"9\\\"}\"}"));
        assertEquals("直播已结束", ((TextView) activity.findViewById(R.id.liveStatusTextView)).getText().toString());
    }

    @Test
    public void aTalkBannedUserCannotWrite() throws Exception {
        LiveRoomInfo room = room();
        // The banned list holds user ids as strings; the current user's id is put in a mutable
        // list.
        room.talkBannedList = new ArrayList<>(Collections.singletonList(String.valueOf(SyncManagerHolder.getInstance().getUserId())));
        ActivityLivePlayer activity = start(room);
        activity.findViewById(R.id.inputMsgButton).performClick();
        assertEquals("您已被禁言", ShadowToast.getTextOfLatestToast());
    }
}
