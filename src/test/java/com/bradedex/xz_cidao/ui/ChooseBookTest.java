package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 3.1: the installed word books are listed and the chosen one becomes the user's notebook. */
@RunWith(RobolectricTestRunner.class)
public class ChooseBookTest {
    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File dir = new File(AppUtils.getNotebookDir());
        dir.mkdirs();
        for (String name : new String[] {"N5", "N4"}) {
            Files.write(new File(dir, name + ".cbk").toPath(),
                    "CBK\t1\nname\tx\ntype\tjpn\nversion\t3\nnote\t\t本\tほん\t1\nend\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void choosingABookInSurveyModeSavesItAndOpensTheHome() {
        ActivityChooseBook activity = Robolectric.buildActivity(ActivityChooseBook.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 2)).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.chooseButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertEquals("N4", UserPrefs.getLastNotebookName());
        assertTrue(activity.isFinishing());
    }
}
