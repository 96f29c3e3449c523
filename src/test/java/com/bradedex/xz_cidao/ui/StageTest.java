package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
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

/** Job 4.1: a scene of the open book shows its stage screen; a scene past the book's end closes it. */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    @Test
    public void opensTheSceneOfTheOpenBook() throws Exception {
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

        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(stage.isFinishing());
        assertEquals("学校", ((TextView) stage.findViewById(R.id.titleTextView)).getText().toString());

        ActivityStage beyond = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 1)).create().get();
        assertTrue(beyond.isFinishing());
    }
}
