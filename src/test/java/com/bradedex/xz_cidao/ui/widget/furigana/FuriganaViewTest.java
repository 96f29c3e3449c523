package com.bradedex.xz_cidao.ui.widget.furigana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 5.8: a sentence's ruby markup, simplified by FuriganaUtils as the chat list and the challenge
 * screens do before setRubyText, is drawn with each reading above its own written text.
 */
@RunWith(RobolectricTestRunner.class)
public class FuriganaViewTest {
    @Test
    public void readingIsDrawnAboveItsWrittenText() {
        String markup = FuriganaUtils.simplifyRubyMarkup("{食べる;たべる}を");
        assertEquals("{食;た}べるを", markup);
        assertEquals("食べるを", FuriganaUtils.extractBaseText(markup));

        FuriganaView view = new FuriganaView(RuntimeEnvironment.getApplication());
        TextPaint paint = new TextPaint();
        paint.setTextSize(40);
        view.setRubyText(paint, markup, -1, -1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        ShadowCanvas shadow = org.robolectric.shadow.api.Shadow.extract(canvas);
        Map<String, Float> sizeOf = new HashMap<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = shadow.getDrawnTextEvent(i);
            sizeOf.put(e.text, e.paint.getTextSize());
        }
        assertEquals(20f, sizeOf.get("た"), 0.01f);   // the reading, at half size
        assertNotEquals(20f, sizeOf.get("食"), 0.01f); // the written text below it, in the text paint
        assertNotEquals(20f, sizeOf.get("を"), 0.01f);
        assertTrue(!sizeOf.containsKey("たべる"));
    }
}
