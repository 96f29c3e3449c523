/*
 * Tests the book chooser against the stub server and the data the first start prepares. setUp
 * points the app at the server, sets the Chinese locale and mounted storage, runs
 * AppUtils.prepareData and makes 大家日本语1 the last book, so each test starts from the same home
 * book. pick() finds a grid item by its visible name and taps its overlay, after checking that the
 * overlay covers the name. The tests cover choosing a server-only book from the home, where it is
 * downloaded and opened and its voice fetched; a choice made after the survey in mode 2, which
 * saves the book and opens the home; and a download from a closed port, which is reported as
 * failed.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 3.1: the book chooser lists the books on the device and the stand-in server's; the chosen
 * one is opened, downloaded first when it is not on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseBookTest {
    @Before
    public void setUp() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // assertTrue stops the test here if data preparation fails, before any screen is built.
        assertTrue(AppUtils.prepareData()); // the first start's data preparation
        // The home opens on this book, which is why its first title reads 学校 before any choice is
        // made.
        UserPrefs.setLastNotebookName("大家日本语1");
    }

    private static ActivityChooseBook openChooser(ActivityMainU1 main) {
        main.findViewById(R.id.changeBookGroup).performClick();
        ActivityChooseBook chooser = Robolectric.buildActivity(ActivityChooseBook.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // One main-looper idle runs the work the chooser posted during setup, before its grid is
        // searched.
        ShadowLooper.idleMainLooper();
        return chooser;
    }

    /** Taps the grid item of the named book: its overlay, drawn over the whole item, takes the tap. */
    private static void pick(ActivityChooseBook chooser, String book) {
        View name = P8Test.find(chooser.findViewById(R.id.notebookCollectionView), book);
        View overlay = ((View) name.getParent()).findViewById(R.id.darkerView);
        // The bounds check shows the overlay covers the name, so a tap on the visible title would
        // land on the overlay.
        assertTrue(overlay.getTop() <= name.getTop() && overlay.getBottom() >= name.getBottom());
        overlay.performClick();
    }

    /**
     * The drawer's 更换词库 on the home: the book only the server has is downloaded and opened in
     * place, its offline voice is fetched on 立即下载, and the home is built again for it.
     */
    @Test
    public void aServerBookIsDownloadedAndOpenedInPlace() throws Exception {
        ActivityController<ActivityMainU1> home = Robolectric.buildActivity(ActivityMainU1.class).setup();
        assertEquals("学校", NoteBookManager.session.getDisplayTitle(0));
        ActivityChooseBook chooser = openChooser(home.get());
        assertNotNull(P8Test.find(chooser.findViewById(R.id.notebookCollectionView), "新编日语1修订本"));
        assertEquals("能力考N5 基础词汇", ((TextView) ((View) P8Test.find(chooser.findViewById(R.id.notebookCollectionView),
                "N5考试基础词汇").getParent()).findViewById(R.id.notebookDescriptionTextView)).getText().toString());

        pick(chooser, "N5考试基础词汇");
        chooser.findViewById(R.id.chooseButton).performClick();
        // The checks below run once the voice dialog shows; by then the book file exists, is the
        // open notebook and is saved as the last book.
        MaterialDialog voice = ActivityLoginTest.waitFor(() -> P8Test.dialogView("下载离线语音") != null
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(new File(AppUtils.getNotebookDir() + "N5考试基础词汇.cbk").exists());
        assertEquals(AppUtils.getNotebookDir() + "N5考试基础词汇.cbk", NoteBookManager.getNoteBook().GetBookName());
        assertEquals("N5考试基础词汇", UserPrefs.getLastNotebookName());

        voice.getActionButton(DialogAction.NEGATIVE).performClick(); // 立即下载
        // The voice file lives under the voice dir at the book's WordToHashPath for 魚|さかな plus
        // v.mp3, and waitFor polls until it exists.
        File voiceOfFish = new File(AppUtils.getVoiceDir() + NoteBookManager.getNoteBook().WordToHashPath("魚|さかな") + "v.mp3");
        ActivityLoginTest.waitFor(() -> voiceOfFish.exists() ? voiceOfFish : null);

        // Pausing and resuming the home rebuilds it for the new book: its first title changes from
        // 学校 to 饮食, and the container shows it.
        home.pause().resume();
        assertEquals("饮食", NoteBookManager.session.getDisplayTitle(0));
        ActivityLoginTest.waitFor(() -> P8Test.find(home.get().findViewById(R.id.main_container), "饮食"));
    }

    /** After the survey (mode 2) the chosen book is saved and the home opens with it. */
    @Test
    public void aSurveyChoiceOpensTheHomeOnTheBook() throws Exception {
        // Mode 2 in VAL_CHOOSE_BOOK_STAT is the after-survey path, where the chosen book opens the
        // home and the chooser finishes.
        ActivityChooseBook chooser = Robolectric.buildActivity(ActivityChooseBook.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 2)).setup().get();
        ShadowLooper.idleMainLooper();
        pick(chooser, "新版标准日本语中级下");
        chooser.findViewById(R.id.chooseButton).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertTrue(chooser.isFinishing());
        // Building the home from the started intent shows that the saved book is the one it opens,
        // since 旅行 is its first title.
        Robolectric.buildActivity(ActivityMainU1.class, next).setup();
        assertEquals("旅行", NoteBookManager.session.getDisplayTitle(0));
    }

    /** A download that fails says so, and the book stays off the device. */
    @Test
    public void aFailedDownloadIsReported() throws Exception {
        String server = AppConfig.serverBase;
        // Binding a ServerSocket to port 0 and closing it gives a local port with nothing
        // listening, so connections to it fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        AppConfig.serverBase = "http://127.0.0.1:" + closed.getLocalPort();
        // The finally restores the base url, a static field that later tests read.
        try {
            ActivityChooseBook chooser = Robolectric.buildActivity(ActivityChooseBook.class,
                    new Intent().putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 2)).setup().get();
            ShadowLooper.idleMainLooper();
            pick(chooser, "N5考试基础词汇");
            chooser.findViewById(R.id.chooseButton).performClick();
            ActivityLoginTest.waitFor(() -> P8Test.dialogView("词库下载失败"));
            assertFalse(new File(AppUtils.getNotebookDir() + "N5考试基础词汇.cbk").exists());
            // Null here means that after the failure the chooser started no screen.
            assertEquals(null, shadowOf(chooser).getNextStartedActivity());
        } finally {
            AppConfig.serverBase = server;
        }
    }
}
