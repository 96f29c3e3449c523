package com.bradedex.xz_cidao.module.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 5.4: follow-writing opens on a quest step's words, as QuestFragment.startFollowWriting opens it. */
@RunWith(RobolectricTestRunner.class)
public class HandWritingDialogTest {
    @Test
    public void followWritingShowsTheWordsKanaAndCanBeGivenUp() throws Exception {
        Dialog pad = openFollowWriting("[{\"word\":\"ねこ|猫\",\"exp\":\"猫\",\"tone\":\"1\"}]");
        assertTrue(pad.isShowing());
        assertEquals("3/3", ((TextView) pad.findViewById(R.id.leftHintTextView)).getText().toString());
        assertEquals(2, ((RecyclerView) pad.findViewById(R.id.smallIconRecyclerView)).getAdapter().getItemCount());

        pad.findViewById(R.id.button4_HandWrite).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("还差3个单词就完成了，是否放弃当前任务？", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(pad.isShowing());
    }

    /** Job 5.7 via follow-writing: a finished kana goes through the recogniser, which knows none, so the pad is wiped for another try. */
    @Test
    public void aWrittenKanaTheRecogniserRejectsIsWipedAndNotKept() throws Exception {
        Dialog pad = openFollowWriting("[{\"word\":\"ねこ|猫\",\"exp\":\"猫\",\"tone\":\"1\"}]");
        HandWritingView writing = pad.findViewById(R.id.handwriting_pad);
        android.widget.ImageView icon = pad.findViewById(R.id.smallIconRecyclerView).findViewWithTag("0-smallIcon");
        Object iconBefore = icon.getDrawable();

        com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardViewTest.write(writing, 1);
        assertEquals(1, writing.getHandWriteCount());
        com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardViewTest.write(writing, 1);   // ね: two strokes
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0, writing.getHandWriteCount());
        assertEquals(0, writing.getStrokeCount());
        assertTrue(iconBefore == icon.getDrawable());   // no thumbnail of an accepted ね
        assertEquals("3/3", ((TextView) pad.findViewById(R.id.leftHintTextView)).getText().toString());
        assertTrue(pad.isShowing());
    }

    /** Job 5.4: a word with a small kana opens, each kana with its entry; the っ's one stroke goes to the recogniser, which wipes the pad. */
    @Test
    public void aWordWithASmallTsuOpensAndItsSmallKanaCanBeWritten() throws Exception {
        Dialog pad = openFollowWriting("[{\"word\":\"がっこう|学校\",\"exp\":\"学校\",\"tone\":\"0\"}]");
        assertTrue(pad.isShowing());
        RecyclerView icons = pad.findViewById(R.id.smallIconRecyclerView);
        assertEquals(4, icons.getAdapter().getItemCount());

        icons.findViewHolderForAdapterPosition(1).itemView.performClick();   // っ
        HandWritingView writing = pad.findViewById(R.id.handwriting_pad);
        com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardViewTest.write(writing, 1);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0, writing.getHandWriteCount());
        assertTrue(pad.isShowing());
    }

    /** The follow-writing pad on a quest step's words, opened as QuestFragment.startFollowWriting opens it. */
    private static Dialog openFollowWriting(String words) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new HandWritingDialog.Builder(activity).setMode(0, 3).setWords(new WordList(new JSONArray(words)).toWordItems()).setIds(0, 1, 2).show();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }
}
