package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** From a home scene card to the stage (2.8, 4.1), the round's nine question types (4.2-4.11) and its result pages (4.12). */
@RunWith(RobolectricTestRunner.class)
public class QuestionTypesTest {

    static void openBook() throws Exception {
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File dir = new File(AppUtils.getNotebookDir());
        dir.mkdirs();
        File book = new File(dir, "N5.cbk");
        Files.write(book.toPath(), ("CBK\t1\nname\tN5\ntype\tjpn\nversion\t3\n"
                + "lesson\t1\t0\t0\t第一课\nlesson\t2\t0\t0\t第二课\n"
                + "note\tC\tS学校\t1\t0\tm\nnote\tC\tS家\t2\t0\nnote\t\t学生\tがくせい\\n学生\t1\nnote\t\t先生\tせんせい\\n老师\t1\n"
                + "note\t\t本\tほん\\n书\t1\nnote\t\t水\tみず\\n水\t2\nend\n").getBytes(StandardCharsets.UTF_8));
        NoteBookManager.getNoteBook().BookOpenU1(book.getPath(), false);
        NoteBookManager.session.bind(NoteBookManager.getNoteBook());
    }

    /** A tapped scene card opens its stage from the card's centre; a locked one offers its unlock. */
    @Test
    public void sceneCardOpensItsStageAndALockedOneItsUnlock() throws Exception {
        openBook();
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View list = main.findViewById(R.id.main_list_view);

        list.findViewWithTag(0).performClick();
        Intent stage = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityStage.class.getName(), stage.getComponent().getClassName());
        assertEquals(0, stage.getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", -1));
        assertNotNull(stage.getIntArrayExtra("com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION"));

        list.findViewWithTag(1).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(P8Test.dialogView("解锁"));
    }
}
