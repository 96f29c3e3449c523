package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 3.3: playing a scene's words from its stage lists the words of all its lessons. */
@RunWith(RobolectricTestRunner.class)
public class PlayWordsTest {
    @Test
    public void playsTheWordsOfTheScene() throws Exception {
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File dir = new File(AppUtils.getNotebookDir());
        dir.mkdirs();
        File book = new File(dir, "N5.cbk");
        Files.write(book.toPath(), ("CBK\t1\nname\tN5\ntype\tjpn\nversion\t3\n"
                + "lesson\t1\t0\t0\t第一课\nlesson\t2\t2\t0\t第二课\n"
                + "note\tC\tS学校\t1,2\t0\tm\nnote\t\t学生\tがくせい\t1\nnote\t\t本\tほん\t2\nend\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(NoteBookManager.getNoteBook().BookOpenU1(book.getPath(), false));
        NoteBookManager.session.bind(NoteBookManager.getNoteBook());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent(app, PlayerService.class)));
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        ShadowLooper.idleMainLooper();

        stage.startWordsPlay(0);
        Intent play = shadowOf(stage).getNextStartedActivity();
        ActivityPlayWords words = Robolectric.buildActivity(ActivityPlayWords.class, play).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ListView) words.findViewById(R.id.playWordsListView)).getAdapter().getCount());
    }
}
