/*
 * Tests deleting photos in the fullscreen image viewer. The open helper replaces the activity's
 * static imagePaths list, then starts it with a start position and with editing allowed. The tests
 * tap delete_btn and check the indicator text, the shrinking static list, and that the activity
 * finishes once no photo remains.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionImageFullscreenTest {

    static ActivityQuestionImageFullscreen open(int position, String... paths) {
        // imagePaths is static, so each open replaces the list left over from an earlier test; the
        // assertions below show the activity removing entries from this same list.
        ActivityQuestionImageFullscreen.imagePaths = new ArrayList<>(Arrays.asList(paths));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuestionImageFullscreen.class)
                .putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", position)
                .putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", true);
        return Robolectric.buildActivity(ActivityQuestionImageFullscreen.class, intent).setup().get();
    }

    @Test
    public void deletingPhotosMovesTheIndicatorAndTheLastOneCloses() {
        // The paths point at files that do not exist; only the list and the indicator are checked,
        // not the images. Position 1 of 3 shows as 2/3.
        ActivityQuestionImageFullscreen activity = open(1, "/nowhere/a.jpg", "/nowhere/b.jpg", "/nowhere/c.jpg");
        TextView indicator = activity.findViewById(R.id.ppt_indicator);
        assertEquals("2/3", indicator.getText().toString());

        // Deleting b leaves [a, c]; the indicator then reads 2/2, so the viewer stays at index 1,
        // which is now c.
        activity.findViewById(R.id.delete_btn).performClick();
        assertEquals(Arrays.asList("/nowhere/a.jpg", "/nowhere/c.jpg"), ActivityQuestionImageFullscreen.imagePaths);
        assertEquals("2/2", indicator.getText().toString());

        // The first of these deletes removes c and the second removes a, the last photo, which
        // makes the activity finish.
        activity.findViewById(R.id.delete_btn).performClick();
        activity.findViewById(R.id.delete_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondDeleteOfTheLastPhotoBeforeClosingDoesNothing() {
        ActivityQuestionImageFullscreen activity = open(0, "/nowhere/a.jpg");
        activity.findViewById(R.id.delete_btn).performClick();
        // The second tap comes after the only photo is gone while the activity is finishing; it
        // must not throw or undo the finish.
        activity.findViewById(R.id.delete_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPhotosFinishesAtOnce() {
        // An empty path list makes the activity finish during setup.
        assertTrue(open(0).isFinishing());
    }
}
