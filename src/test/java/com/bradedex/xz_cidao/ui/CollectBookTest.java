package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookHolder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 3.2: the collected words are listed; selected words are deleted from the saved book. */
@RunWith(RobolectricTestRunner.class)
public class CollectBookTest {
    @Test
    public void listsTheCollectedWordsAndDeletesTheSelectedOne() throws Exception {
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        new File(AppUtils.getNotebookDir()).mkdirs();
        Files.write(new File(AppUtils.getCollectPath()).toPath(), ("CBK\t1\nname\tcollect\ntype\tjpn\nversion\t3\n"
                + "note\t\t学生\tがくせい\t1\nnote\t\t本\tほん\t1\nnote\t\t水\tみず\t1\nend\n").getBytes(StandardCharsets.UTF_8));
        NoteBookHolder.releaseInstance();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent(app, PlayerService.class)));
        ActivityCollectBook activity = Robolectric.buildActivity(ActivityCollectBook.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.collectListView);
        assertEquals(3, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.confirmDeleteWords();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());

        NoteBook saved = new NoteBook();
        assertTrue(saved.BinaryRead(AppUtils.getCollectPath()));
        assertEquals(2, saved.WordNum());
    }
}
