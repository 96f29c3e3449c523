/*
 * Drives the Japanese flick keyboard through real touch events on its keys and checks that it
 * types, modifies and submits a kana, then checks KanaTool's variant lookups against the kana
 * table. The tap helper finds a key by its first code, so the view must be measured and laid out
 * before any tap.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JpIOKeyboardViewTest {
    /**
     * Every text the listener reports, in order; the last entry is the current input.
     */
    private final ArrayList<String> inputs = new ArrayList<>();
    /**
     * Stays null until the keyboard reports a submit, so a missing submit fails the assertion.
     */
    private Boolean submittedCorrect;

    private void tap(JpKeyboardView kv, int code) {
        // Only codes[0] is compared, so a key is found by its main code alone; a code no key
        // starts with ends in the AssertionError below.
        for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
            if (k.codes[0] == code) {
                // Touching the key's centre keeps the press inside that key's bounds.
                float x = k.x + k.width / 2f, y = k.y + k.height / 2f;
                long t = SystemClock.uptimeMillis();
                kv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                kv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
                try {
                    // The wait is real wall time, so each tap adds at least 50 ms to the test.
                    Thread.sleep(50); // the keyboard drops releases closer than 40 ms of wall time
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** Job 5.2: a flick-keyboard tap types a kana, the modifier key makes it small, done submits. */
    @Test
    public void typesKanaAppliesModifierAndSubmits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JpIOKeyboardView view = new JpIOKeyboardView(activity);
        view.setJpIOKeyboardViewListener(new JpIOKeyboardView.Listener() {
            public void onInputChanged(boolean reset, String input) { inputs.add(input); }
            public void onAnswerSubmitted(boolean correct, String input) { submittedCorrect = correct; }
            public void onInputCommitted(String input) { }
        });
        activity.setContentView(view);
        // The expected answer is the small ぁ, so the submit is correct only if the modifier has
        // turned the typed あ into it.
        view.setAnswerText("ぁ");
        // Measuring and laying out to 480 by 800 gives the keyboard view a size before touch
        // events are sent to its keys.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        JpKeyboardView kv = (JpKeyboardView) view.findViewById(R.id.kv_keyboard_jp);

        tap(kv, 'あ');
        assertEquals("あ", inputs.get(inputs.size() - 1));
        // -1000 is the modifier key's code. It replaces the last kana with its small form, so the
        // input becomes ぁ.
        tap(kv, -1000);
        assertEquals("ぁ", inputs.get(inputs.size() - 1));
        tap(kv, Keyboard.KEYCODE_DONE);
        assertTrue(submittedCorrect);
    }

    /** The kana table the modifier key and the typing demonstration read. */
    @Test
    public void kanaVariantsFollowTheTable() {
        Context ctx = RuntimeEnvironment.getApplication();
        // か voiced is が; ヅ promoted is ッ; か has no semi-voiced form, so that lookup returns null.
        assertEquals(Character.valueOf('が'), KanaTool.of('か').withContext(ctx).getSoundVariant(KanaTool.SoundFlag.VOICED));
        assertEquals(Character.valueOf('ッ'), KanaTool.of('ヅ').withContext(ctx).getSoundVariant(KanaTool.SoundFlag.PROMOTED));
        assertNull(KanaTool.of('か').withContext(ctx).getSoundVariant(KanaTool.SoundFlag.SEMI_VOICED));
        // ぱ is reported as semi-voiced, and the voiceless form of the small っ is the large つ.
        assertEquals(KanaTool.SoundFlag.SEMI_VOICED, KanaTool.of('ぱ').withContext(ctx).getSoundFlag());
        assertEquals(Character.valueOf('つ'), KanaTool.of('っ').withContext(ctx).getVoicelessChar());
        // The long-vowel mark ー is not counted as either kana kind.
        assertEquals(KanaTool.KanaKind.NONE, KanaTool.of('ー').withContext(ctx).getKanaType());
    }
}
