/*
 * Runs a talk-room step end to end with two accounts. The first account uploads a voice file and
 * posts one talk message to group G40012007. The second account takes quest 40012 and clicks the
 * first step on the main screen, which must start ActivityTalkRoom with the group tag, topic
 * picture, average length and voice URL as extras. The room is then built from that intent, a take
 * is recorded, sent and confirmed, and the server's group text is checked before and after the
 * evaluation's like.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Job 8.1: the class's talk-room step opens the group talk room, which lists classmates' voices; a held take is sent there, then a classmate's voice is liked in the evaluation. */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomTest {

    @Test
    public void talkRoomStepOpensTheRoomWithClassmatesVoices() throws Exception {
        // The first account posts its message before the second account signs in, so the room
        // later lists exactly one voice.
        P8Test.signIn("p8talka");
        QuestSyncClient client = SyncManagerHolder.getInstance();
        // The refresh must succeed before getVoiceUploadUrl is used as the upload target; the
        // three-byte temp file only serves as upload content.
        assertTrue(client.refreshCurrentVoiceUrl());
        java.io.File voice = java.io.File.createTempFile("voice", ".mp3");
        java.nio.file.Files.write(voice.toPath(), new byte[] {1, 2, 3});
        assertTrue(app.data.Downloader.uploadFile(client.getVoiceUploadUrl(), voice.getPath()));
        assertTrue(client.sendTalkMessage(client.nextVoiceId(), 5, "G40012007", 40012007, "asr201022", 0.9f));

        P8Test.signIn("p8talkb");
        // The second account takes quest 40012 and reads its class info for step 0, so the main
        // screen shows the step item clicked below.
        assertTrue(client.takeQuest(40012));
        assertTrue(client.readClassInfoAndStep(40012, 0, client.getQuest(40012)));
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        P8Test.waitFor(() -> main.findViewById(R.id.stepItem1) != null && main.findViewById(R.id.stepItem1).isShown());
        main.findViewById(R.id.stepItem1).performClick();
        Intent[] started = new Intent[1];
        // The lambda stores the started intent in a one-element array because a lambda may only
        // capture effectively final locals.
        P8Test.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityTalkRoom.class.getName(), started[0].getComponent().getClassName());
        assertEquals("G40012007", started[0].getStringExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG"));
        // the step's topic picture, standard voice and average length (the server's files)
        assertTrue(started[0].getParcelableExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI").toString().endsWith("/quest/class/40012/topic.png"));
        assertEquals(5, started[0].getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", 0));
        String voiceUrl = started[0].getStringExtra("com.bradedex.xz_cidao.VAL_VOICE_URL");

        // Building the room from the captured intent gives it the same group tag, picture, length
        // and voice URL.
        ActivityTalkRoom room = Robolectric.buildActivity(ActivityTalkRoom.class, started[0]).setup().get();
        RecyclerView list = room.findViewById(R.id.chatListView);
        P8Test.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Only the first account's message exists at this point.
        assertEquals(1, list.getAdapter().getItemCount());

        // 8.1: hold the record button (the mic hears a tone), release, send and confirm
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        P8Test.tone();
        // Every media player reports a duration of 1000 ms and a preparation delay of 0, so
        // playback can end after looper time alone.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // a tap on the topic picture plays the standard voice, fetched from the server
        room.findViewById(R.id.talkContentDraweeViewContainer).performClick();
        // The standard voice counts as fetched once its cache file has the server file's size,
        // 4032 bytes.
        P8Test.waitFor(() -> new java.io.File(com.bradedex.xz_cidao.tool.AudioPlayer2.getCachePath(voiceUrl)).length() == 4032);
        // Each poll advances the main looper 100 ms until the player no longer reports id 0 as
        // playing.
        P8Test.waitFor(() -> tick() && !com.bradedex.xz_cidao.tool.AudioPlayer2.getInstance().isPlayingId(0));
        // Any file descriptor the retriever opens maps to the data source "take", which the next
        // line gives a 3000 ms duration, so the recorded take reads as three seconds long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "take");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("take"), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        View record = room.findViewById(R.id.recordActionButton);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Between press and release, main-looper work is run 600 ms ahead and 1.5 s of real time
        // passes, so the touch is held rather than tapped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        Thread.sleep(1500);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        View send = room.findViewById(R.id.sendActionButton);
        P8Test.waitFor(send::isShown);
        send.performClick();
        P8Test.waitFor(() -> P8Test.dialogView("发送") != null);
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        P8Test.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The group text holds one entry per message, separated by spaces, each written as a user
        // id, a colon and a bracketed list of likers; the new take is second and has no likes.
        String[] voices = stubserver.StubAccess.groupMsgs("G40012007").split(" ");
        assertEquals(2, voices.length);
        assertEquals(client.getUserId() + ":[]", voices[1]);
        // then the evaluation: like the classmate's voice (played first), skip my own; the end sends the like
        room.findViewById(R.id.evalBeginGroup).performClick();
        P8Test.waitFor(() -> P8Test.dialogView("确定") != null);
        P8Test.dialogView("确定").performClick();
        android.widget.TextView indicator = room.findViewById(R.id.evalIndicator_TextView);
        View like = room.findViewById(R.id.likeVoiceGroup);
        // The indicator reads "1/2" on the first voice and "2/2" on the second. The like button
        // must also be enabled again before the next click.
        P8Test.waitFor(() -> tick() && "1/2".contentEquals(indicator.getText()) && like.isEnabled());
        like.performClick();
        P8Test.waitFor(() -> tick() && "2/2".contentEquals(indicator.getText()) && like.isEnabled());
        room.findViewById(R.id.nextVoiceGroup).performClick();
        // The wait ends once the server's text differs from the two-message snapshot, which means
        // the like was sent when the evaluation ended.
        P8Test.waitFor(() -> tick() && !stubserver.StubAccess.groupMsgs("G40012007").equals(voices[0] + " " + voices[1]));
        // For example, "A:[] B:[]" becomes "A:[B] B:[]": the classmate's entry gains this
        // account's id and the account's own entry is unchanged.
        assertEquals(voices[0].split(":")[0] + ":[" + client.getUserId() + "] " + voices[1], stubserver.StubAccess.groupMsgs("G40012007"));
    }

    /** Lets the room's delayed steps (next voice, buttons enabled again) come due. */
    private static boolean tick() {
        // Advances the main looper by 100 ms and returns true, so it can lead a && chain and run
        // on every waitFor poll.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return true;
    }
}
