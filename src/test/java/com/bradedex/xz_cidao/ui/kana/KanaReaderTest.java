/*
 * Looks up three kana in KanaRepository, one of which has no entry, and opens a KanaReader on the
 * two that are found. Each click on next advances to the following card. The test registers itself
 * on the default EventBus to catch StepCompletedEvent, which must arrive only when the last card
 * is passed, carrying values given to setQuestInfo.
 */
package com.bradedex.xz_cidao.ui.kana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.util.ArrayList;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5.5: a kana-read step (QuestFragment.openKanaReader) shows its cards in turn; the last one finishes the step. */
@RunWith(RobolectricTestRunner.class)
public class KanaReaderTest {
    /**
     * Stays null until the reader posts its completion event.
     */
    private UiStateHolders.StepCompletedEvent finished;

    /**
     * The greenrobot EventBus used here delivers events to public methods named onEvent on a
     * registered subscriber.
     */
    public void onEvent(UiStateHolders.StepCompletedEvent e) {
        finished = e;
    }

    @Test
    public void readingTheLastCardFinishesTheStep() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<KanaRepository.KanaInfo> kanas = KanaRepository.getInstance()
                .findKanas(new ArrayList<>(Arrays.asList("か", "ゑ?", "キ")));
        assertEquals(2, kanas.size()); // a kana without an entry is left out
        KanaReader reader = new KanaReader(activity, kanas, false);
        // Of the four values, the first and the last come back as the event's first and second
        // fields: 1 and 4.
        reader.setQuestInfo(1, 2000, 1, 4);
        // Registration is undone in finally, so a failed assertion does not leave this test
        // subscribed to the shared default bus.
        EventBus.getDefault().register(this);
        try {
            reader.show();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("か", ((TextView) dialog.findViewById(R.id.kanaReaderKana)).getText().toString());
            assertEquals("ka", ((TextView) dialog.findViewById(R.id.kanaReaderRomaji)).getText().toString());
            dialog.findViewById(R.id.kanaReaderNext).performClick();
            assertEquals("キ", ((TextView) dialog.findViewById(R.id.kanaReaderKana)).getText().toString());
            // The second card is showing, but the step has not finished yet.
            assertEquals(null, finished);
            dialog.findViewById(R.id.kanaReaderNext).performClick();
            // Clicking next on the last card closes the dialog and posts the event.
            assertFalse(dialog.isShowing());
            assertEquals(1, finished.first);
            assertEquals(4, finished.second);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
