package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 8.2: the drawer's everyday theater fetches today's dialog and opens the role-play room on its roles; picking a role plays the others' lines up to the learner's. */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomDialogTest {

    @Test
    public void everydayTheaterOpensOnTodaysDialog() throws Exception {
        P8Test.signIn("p8theater");
        // the room is for learners with an open book
        java.io.File book = new java.io.File(com.bradedex.xz_cidao.tool.AppUtils.getNotebookDir(), "N5.cbk");
        book.getParentFile().mkdirs();
        java.nio.file.Files.write(book.toPath(), ("CBK\t1\nname\tN5\ntype\tjpn\nversion\t3\nlesson\t1\t0\t0\t第一课\n"
                + "note\tC\tS学校\t1\t0\tm\nnote\t\t学生\tがくせい\t1\nend\n").getBytes("UTF-8"));
        assertTrue(NoteBookManager.getNoteBook().BookOpenU1(book.getPath(), false));
        NoteBookManager.session.bind(NoteBookManager.getNoteBook());
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        main.findViewById(R.id.everydayTheaterGroup).performClick();
        Intent[] started = new Intent[1];
        P8Test.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityTalkRoomDialog.class.getName(), started[0].getComponent().getClassName());

        ActivityTalkRoomDialog room = Robolectric.buildActivity(ActivityTalkRoomDialog.class, started[0]).setup().get();
        View decor = room.getWindow().getDecorView();
        P8Test.waitFor(() -> P8Test.find(decor, "点击开始扮演 “田中”") != null);
        assertFalse(room.isFinishing());
        assertEquals(null, P8Test.dialogView("数据加载失败"));

        // pick the role: the other roles' lines play, then the room waits for the learner's first line
        room.findViewById(R.id.startRolePlayView).performClick();
        View record = room.findViewById(R.id.recordActionButton);
        for (int i = 0; i < 20 && !record.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            room.findViewById(R.id.nextActionButton3).performClick();
        }
        assertTrue(room.findViewById(R.id.voiceRecordingView).isShown());
        assertTrue(record.isEnabled());
    }
}
