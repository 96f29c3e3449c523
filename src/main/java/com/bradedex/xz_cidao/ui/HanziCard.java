/*
 * Holds the state of one hanzi card: the word, a flag, stroke data, a bitmap with its image key,
 * and a ready mark. load fills in the word, the key and the stroke data at once, then asks
 * HanziAssetLoader for the bitmap, which arrives through a callback. load clears the ready mark,
 * and only setReady sets it again, so callers decide when the card counts as ready.
 */
package com.bradedex.xz_cidao.ui;

import android.graphics.Bitmap;

import com.bradedex.xz_cidao.ui.widget.StrokerUtil.HanziBean;

import core.hanzi.data.asset.loader.HanziAssetLoader;

public class HanziCard {
    private String word;
    private boolean flagged;
    private HanziBean strokeData;
    private Bitmap bitmap;
    private String imageKey;
    private boolean ready;

    public String getWord() {
        return word;
    }

    public HanziBean getStrokeData() {
        return strokeData;
    }

    public HanziBean getStrokeDataCopy() {
        return strokeData;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getWordName() {
        return word;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isReady() {
        return ready;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setStrokeData(HanziBean strokeData) {
        this.strokeData = strokeData;
    }

    public void setStrokeDataCopy(HanziBean strokeData) {
        this.strokeData = strokeData;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void load(String word, int wordIndex) {
        ready = false;
        this.word = word;
        // The key joins the word and the one-based index, so word "X" at index 0 gives "X_1".
        this.imageKey = String.format("%s_%d", word, wordIndex + 1);
        strokeData = HanziBean.fromJsonString(word);
        // Until the loader calls back, bitmap keeps whatever value it had before this call.
        HanziAssetLoader.getInstance().loadImage(imageKey, new HanziAssetLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bm) {
                bitmap = bm;
            }
        });
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setWordOnly(String wordOnly) {
        this.word = wordOnly;
    }
}
