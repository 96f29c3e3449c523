package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Job 8.2: the drawer's everyday theater opens the role-play room on today's dialog; picking a role plays the others' lines up to the learner's, whose recorded lines are sent and posted as the learner's part, then published; classmates heard in a run are offered to like. */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomDialogTest {

    /** Job 13.7: the theater's session has lapsed (none is kept), so its key is among the push tags until the user logs out. */
    @Test
    public void lapsedSessionsKeyIsSubscribedUntilLogout() throws Exception {
        openRoom("p8tags").pause().stop().destroy();
        java.util.Set<String> tags = org.robolectric.util.ReflectionHelpers.getStaticField(com.bradedex.xz_cidao.tool.TalkGroupSubscriber.class, "tags");
        assertTrue(tags.contains("everyday_theater"));
        ActivitySettingList settings = Robolectric.buildActivity(ActivitySettingList.class).setup().get();
        settings.findViewById(R.id.logoutButton).performClick();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertTrue(tags.isEmpty());
    }

    @Test
    public void everydayTheaterRolePlayIsRecordedAndPublished() throws Exception {
        ActivityController<ActivityTalkRoomDialog> opened = openRoom("p8theater");
        ActivityTalkRoomDialog room = opened.get();
        View decor = room.getWindow().getDecorView();
        P8Test.waitFor(() -> P8Test.find(decor, "点击开始扮演 “田中”") != null);
        assertFalse(room.isFinishing());
        assertEquals(null, P8Test.dialogView("数据加载失败"));

        // pick the role: the other roles' lines play, then the room waits for the learner's first line
        View record = reachFirstOwnLine(room);
        assertTrue(room.findViewById(R.id.voiceRecordingView).isShown());
        // hold the record button while the mic hears a tone, release: the take is kept and the next button sends it
        recordAndSend(room);
        // the other role's last line, then the run ends back on the role list
        View next = room.findViewById(R.id.nextActionButton3);
        View roles = room.findViewById(R.id.selectRoleView);
        P8Test.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            tapIfShown(next);
            return roles.isShown();
        });
        QuestSyncClient client = SyncManagerHolder.getInstance();
        P8Test.waitFor(() -> stubserver.StubAccess.groupMsgs("everyday_theater").contains(client.getUserId() + ":"));
        assertMp3AtServer(client, 1);

        // the next role: its line is the dialog's last, and sending it ends the run
        // as a learner does, the run's upload and the room's reload (their progress dialogs) are waited out before each tap
        P8Test.waitFor(() -> tick() && !QuestStepKindsTest.progressShown());
        tapWhenShown(room.findViewById(R.id.nextRoleView));
        P8Test.waitFor(() -> tick() && !QuestStepKindsTest.progressShown());
        tapWhenShown(room.findViewById(R.id.startRolePlayView));
        P8Test.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            tapIfShown(next);
            return record.isEnabled();
        });
        recordAndSend(room);
        P8Test.waitFor(() -> tick() && roles.isShown());
        assertMp3AtServer(client, 2);
        opened.pause().stop().destroy();

        // back in the room with every role posted: publish the role-play
        ActivityController<ActivityTalkRoomDialog> reopened = Robolectric.buildActivity(ActivityTalkRoomDialog.class, room.getIntent()).setup();
        View post = reopened.get().findViewById(R.id.postVoiceView);
        tapWhenShown(post);
        View done = reopened.get().findViewById(R.id.allRoleCompleteView);
        P8Test.waitFor(() -> tick() && done.isShown());
        assertFalse(post.isShown());
        reopened.pause().stop().destroy();
        // once published, the room opens on the finished role-play
        ActivityTalkRoomDialog last = Robolectric.buildActivity(ActivityTalkRoomDialog.class, room.getIntent()).setup().get();
        P8Test.waitFor(() -> tick() && last.findViewById(R.id.allRoleCompleteView).isShown());
        assertFalse(last.findViewById(R.id.postVoiceView).isShown());
        assertFalse(last.findViewById(R.id.nextRoleView).isShown());
    }

    @Test
    public void takeReleasedTooEarlySlidOffOrUnwritableIsDiscarded() throws Exception {
        ActivityTalkRoomDialog room = openRoom("p8theatercancel").get();
        View decor = room.getWindow().getDecorView();
        P8Test.waitFor(() -> P8Test.find(decor, "点击开始扮演 “田中”") != null);
        View record = reachFirstOwnLine(room);
        View next = room.findViewById(R.id.nextActionButton3);
        View hint = room.findViewById(R.id.recordStateHintGroup);

        // released before the long-press timeout: nothing is recorded
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("按住开始录音", ShadowToast.getTextOfLatestToast());
        assertFalse(hint.isShown());

        // slid up off the button and released: the take is dropped and the line still waits for one
        press(record);
        P8Test.waitFor(hint::isShown);
        assertEquals("上滑取消", ((TextView) room.findViewById(R.id.record_hint_TextView)).getText().toString());
        Thread.sleep(500);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, -100, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, -100, 0));
        P8Test.waitFor(() -> hint.getVisibility() == View.GONE);
        assertFalse(next.isShown());
        String[] takes = new File(AppUtils.getVcacheDir()).list((dir, name) -> name.endsWith("田中-1.mp3.zz"));
        assertEquals(0, takes == null ? 0 : takes.length);
        assertTrue(record.isEnabled());

        // a take that cannot be written (its folder is gone) is reported, and nothing waits to be sent
        File cache = new File(AppUtils.getVcacheDir());
        File away = new File(cache.getPath() + ".away");
        assertTrue(cache.renameTo(away) && cache.createNewFile());
        press(record);
        P8Test.waitFor(() -> "录音出错，请重新进入语音室重试".equals(ShadowToast.getTextOfLatestToast()));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(next.isShown());
        assertTrue(cache.delete() && away.renameTo(cache));
    }

    /** Listening: once the role is picked, the other roles' lines follow one another by themselves up to the learner's line. */
    @Test
    public void otherRolesLinesFollowOneAnotherByThemselves() throws Exception {
        ActivityController<ActivityTalkRoomDialog> opened = openRoom("p8listen");
        ActivityTalkRoomDialog room = opened.get();
        View decor = room.getWindow().getDecorView();
        P8Test.waitFor(() -> P8Test.find(decor, "点击开始扮演 “田中”") != null);
        View record = room.findViewById(R.id.recordActionButton);
        tapWhenShown(room.findViewById(R.id.startRolePlayView));
        assertFalse(record.isEnabled());
        // no press of the next button: each line moves on after its pause
        P8Test.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return record.isEnabled();
        });
        opened.pause().stop().destroy();
    }

    /** Evaluation: a run whose other role a classmate has posted ends on that classmate's part, and the like given to it is stored by the server. */
    @Test
    public void classmateHeardInTheRunIsOfferedAndLiked() throws Exception {
        // a room of its own (another group tag), so the classmate's part stays out of the other tests' room
        String tag = "p8theater_eval";
        postTanakaAs("p8mate", tag);
        int mateId = SyncManagerHolder.getInstance().getUserId();

        // the learner plays 田中 first (the classmate's own role: nobody to evaluate)
        Intent again = postTanakaAs("p8evaluator", tag);
        int myId = SyncManagerHolder.getInstance().getUserId();

        // back in the room, the other role is next
        ActivityController<ActivityTalkRoomDialog> opened = Robolectric.buildActivity(ActivityTalkRoomDialog.class, again).setup();
        ActivityTalkRoomDialog room = opened.get();
        View nextRole = room.findViewById(R.id.nextRoleView);
        tapWhenShown(nextRole);
        tapWhenShown(room.findViewById(R.id.startRolePlayView));
        View record = room.findViewById(R.id.recordActionButton);
        P8Test.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            tapIfShown(room.findViewById(R.id.nextActionButton3));
            return record.isEnabled();
        });
        recordAndSend(room);
        // the run ends on the evaluation, whose grid holds the classmate heard as 田中
        View evaluate = room.findViewById(R.id.evaluateView);
        P8Test.waitFor(() -> tick() && evaluate.isShown());
        evaluate.performClick();
        android.widget.GridView grid = room.findViewById(R.id.evaluateGridView);
        P8Test.waitFor(() -> tick() && grid.isShown() && grid.getChildCount() == 1);
        assertTrue(P8Test.find(grid, "p8mate 饰") != null);
        assertTrue(P8Test.find(grid, "田中") != null);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        P8Test.waitFor(() -> stubserver.StubAccess.groupMsgs(tag).contains(mateId + ":[" + myId + "]"));
        P8Test.waitFor(() -> tick() && room.findViewById(R.id.selectRoleView).isShown());
        opened.pause().stop().destroy();
    }

    /** A line without audio (a text row) that is selected shows its translation, as a voice row does. */
    @Test
    public void selectedTextLineShowsItsTranslation() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ChatMessage line = new ChatMessage();
        line.text = "こんにちは";
        line.translation = "你好";
        ArrayList<ChatMessage> lines = new ArrayList<>();
        lines.add(line);
        MatchChatListAdapter adapter = new MatchChatListAdapter(activity, lines);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.setTranslationPosition(0);
        adapter.bindViewHolder(row, 0);
        TextView translation = row.itemView.findViewById(R.id.translationText_TextView);
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertEquals("你好", translation.getText().toString());
    }

    /** name plays 田中's line in the room of group tag and finishes the run; returns the room's intent once the server holds name's part. */
    private static Intent postTanakaAs(String name, String tag) throws Exception {
        ActivityController<ActivityTalkRoomDialog> opened = openRoomIn(name, tag);
        ActivityTalkRoomDialog room = opened.get();
        int userId = SyncManagerHolder.getInstance().getUserId();
        P8Test.waitFor(() -> P8Test.find(room.getWindow().getDecorView(), "点击开始扮演 “田中”") != null);
        reachFirstOwnLine(room);
        recordAndSend(room);
        finishRun(room);
        P8Test.waitFor(() -> stubserver.StubAccess.groupMsgs(tag).contains(userId + ":"));
        opened.pause().stop().destroy();
        return room.getIntent();
    }

    /** A returning learner with a microphone picks the role; the other roles' lines play up to the learner's first line. */
    private static View reachFirstOwnLine(ActivityTalkRoomDialog room) throws Exception {
        UserPrefs.setUserHint(true, "hint_first_use_match_talk_room_record_hint");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        P8Test.tone();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "take");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("take"), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        tapWhenShown(room.findViewById(R.id.startRolePlayView));
        View record = room.findViewById(R.id.recordActionButton);
        P8Test.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            tapIfShown(room.findViewById(R.id.nextActionButton3));
            return record.isEnabled();
        });
        return record;
    }

    /** Presses next through the rest of the run, until the room is back on the role list. */
    private static void finishRun(ActivityTalkRoomDialog room) throws Exception {
        View next = room.findViewById(R.id.nextActionButton3);
        View roles = room.findViewById(R.id.selectRoleView);
        P8Test.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            tapIfShown(next);
            return roles.isShown();
        });
    }

    /** Records a take of about a second and sends it with the next button. */
    private static void recordAndSend(ActivityTalkRoomDialog room) throws Exception {
        View record = room.findViewById(R.id.recordActionButton);
        View next = room.findViewById(R.id.nextActionButton3);
        press(record);
        Thread.sleep(1000);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        P8Test.waitFor(next::isShown);
        next.performClick();
    }

    /** The server holds the learner's take of the line (an MP3) where classmates fetch it. */
    private static void assertMp3AtServer(QuestSyncClient client, int line) throws Exception {
        File got = File.createTempFile("line", ".mp3");
        P8Test.waitFor(() -> app.data.Downloader.downloadFile(AppConfig.url(AppUtils.buildGroupVoiceMp3UrlV2(client.getUserId(), client.nextVoiceId(), line)), got.getPath()));
        byte[] mp3 = Files.readAllBytes(got.toPath());
        assertTrue(mp3.length > 400);
        assertEquals((byte) 0xFF, mp3[0]);
    }

    /** A learner's tap: only on a button shown and enabled. */
    private static void tapIfShown(View button) {
        if (button.isShown() && button.isEnabled()) button.performClick();
    }

    /** Waits until the button is shown and enabled, then taps it. */
    private static void tapWhenShown(View button) throws Exception {
        P8Test.waitFor(() -> tick() && button.isShown() && button.isEnabled());
        button.performClick();
    }

    /** Lets the room's delayed steps and animations come due. */
    private static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /** Holds the record button past the long-press timeout, so that recording starts. */
    private static void press(View record) {
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The drawer's room under another group tag. */
    private static ActivityController<ActivityTalkRoomDialog> openRoomIn(String user, String tag) throws Exception {
        ActivityController<ActivityTalkRoomDialog> drawer = openRoom(user);
        Intent intent = new Intent(drawer.get().getIntent()).putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", tag);
        drawer.pause().stop().destroy();
        return Robolectric.buildActivity(ActivityTalkRoomDialog.class, intent).setup();
    }

    /** Opens the everyday theater from the drawer for a new learner with an open book. */
    private static ActivityController<ActivityTalkRoomDialog> openRoom(String user) throws Exception {
        P8Test.signIn(user);
        // the room is for learners with an open book: the app's data, the survey's 大家日本语
        assertTrue(com.bradedex.xz_cidao.tool.AppUtils.prepareData());
        com.bradedex.xz_cidao.tool.UserPrefs.setLastNotebookName("大家日本语1");
        ActivityController<ActivityMainU1> main = Robolectric.buildActivity(ActivityMainU1.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.get().findViewById(R.id.everydayTheaterGroup).performClick();
        Intent[] started = new Intent[1];
        P8Test.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // the drawer's screen goes, so that it hears no later test's events
        main.pause().stop().destroy();
        assertEquals(ActivityTalkRoomDialog.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(ActivityTalkRoomDialog.class, started[0]).setup();
    }
}
