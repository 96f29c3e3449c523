/*
 * Tests QuestReceiveDialog hosted in a bare AppCompatActivity. The first test checks the order
 * setMaxProgress, show, setProgress and dismiss, and the delayed close. The second checks that the
 * same dialog object keeps working across a recreate. It also checks that an activity restored
 * from saved state does not bring the dialog back. Looper idling runs the posted show and the
 * half-second close.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.xz_cidao.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuestReceiveDialogTest {

    /** 7.10: the download progress dialog fills up, then closes half a second after dismiss. */
    @Test
    public void showsProgressAndClosesFullAfterDismiss() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        QuestReceiveDialog dialog = new QuestReceiveDialog(host);
        dialog.setProgress(1); // before the view exists: dropped
        dialog.setMaxProgress(4);
        dialog.show();
        // Idling lets the dialog's view be created; before this the progress bar is not there to
        // look up.
        ShadowLooper.idleMainLooper();

        ProgressBar bar = dialog.getDialog().findViewById(R.id.progressBar);
        assertEquals(4, bar.getMax());
        // The max set before show reached the bar, while the earlier progress of 1 did not.
        assertEquals(0, bar.getProgress());
        assertFalse(dialog.isCancelable());
        dialog.setProgress(2);
        assertEquals(2, bar.getProgress());

        dialog.dismiss();
        // dismiss first fills the bar to its max of 4 and leaves the dialog showing.
        assertEquals(4, bar.getProgress());
        assertTrue(dialog.getDialog().isShowing());
        // 600 ms covers the half-second delay before the dialog closes.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Accepts either a cleared dialog or one that is no longer showing.
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    /** A rotation keeps the dialog with the task that fills and dismisses it; one rebuilt after the process was gone closes. */
    @Test
    public void aRotationKeepsItWithItsTaskAndARestoreClosesIt() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        QuestReceiveDialog dialog = new QuestReceiveDialog(host.get());
        dialog.setMaxProgress(4);
        dialog.show();
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        // Saved while the dialog is up, so the later restore starts from a bundle taken with it
        // showing.
        host.saveInstanceState(state);

        host.recreate();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // After recreate the same dialog object still reports a showing dialog, so its task's
        // progress and dismiss calls keep reaching it.
        assertTrue(dialog.getDialog().isShowing());
        dialog.setProgress(2);
        assertEquals(2, ((ProgressBar) dialog.getDialog().findViewById(R.id.progressBar)).getProgress());
        dialog.dismiss();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("QuestReceiveDialog"));

        // A new activity set up from the saved bundle, as after the process was gone, is left with
        // no fragment under the tag.
        AppCompatActivity restored = Robolectric.buildActivity(AppCompatActivity.class).setup(state).get();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("QuestReceiveDialog"));
    }
}
