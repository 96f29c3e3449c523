package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loads the quest pictures kept in the video cache: one per plan and one per plan day. A missing
 * file gives null.
 */
public class ImageLoader {
    public static ImageLoader forContext(Context context) {
        return new ImageLoader();
    }

    public Bitmap loadPlanImage(int planId) {
        return load(String.format("quest-%d.png", planId));
    }

    public Bitmap loadDayImage(int planId, int dayCount) {
        return load(String.format("quest-%d-%d.png", planId, dayCount));
    }

    private Bitmap load(String name) {
        File file = new File(AppUtils.getVcacheDir(), name);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
