/*
 * Looks up which word ids belong to a scene by reading a JSON raw resource bundled with the app.
 * loadRangeForScene fills wordIds and hasRange, which the two getters expose; wordIds stays null
 * until a matching range is found.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordRangeLoader {
    private ArrayList<Integer> wordIds;
    private boolean hasRange = false;

    public ArrayList<Integer> getWordIds() {
        return wordIds;
    }

    public boolean getHasRange() {
        return hasRange;
    }

    /**
     * Returns true at the first entry in words_range whose scene_id matches and whose range is
     * non-empty; a matching entry with an empty range sets hasRange to false and the scan
     * continues. A missing key ends the scan through the caught JSONException, giving false.
     */
    public boolean loadRangeForScene(int sceneId) {
        String wrJsonStr = "";
        JSONObject wrJson = null;
        wrJsonStr = readRawResource(R.raw.handwriting_words_json);
        if (TextUtils.isEmpty(wrJsonStr)) return false;
        try {
            wrJson = new JSONObject(wrJsonStr);
            String version = wrJson.getString("json_version");
            JSONArray wordsRangeJA = wrJson.getJSONArray("words_range");
            for (int sra = 0; sra < wordsRangeJA.length(); sra++) {
                JSONObject ra = wordsRangeJA.getJSONObject(sra);
                int sceneIdInRange = ra.getInt("scene_id");
                if (sceneIdInRange == sceneId) {
                    if (!TextUtils.isEmpty(ra.getString("range"))) {
                        hasRange = true;
                        // The range is comma-separated integers, e.g. "3,5,8" gives [3, 5, 8]; a
                        // token that parseInt cannot read throws NumberFormatException, which is
                        // not caught here.
                        String rangeStrArray[] = ra.getString("range").split(",");
                        wordIds = new ArrayList<Integer>();
                        for (String idStr : rangeStrArray) {
                            int wid = Integer.parseInt(idStr);
                            wordIds.add(wid);
                        }
                        return true;
                    } else {
                        hasRange = false;
                        continue;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies the resource byte by byte and decodes it with the platform default charset; an
     * IOException yields "", which loadRangeForScene treats as no data.
     */
    protected String readRawResource(int resId) {
        Context application = CiDaoApplication.getAppContext();
        Resources resources = application.getResources();
        InputStream is = resources.openRawResource(resId);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        try {
            int i = is.read();
            while (i != -1) {
                bs.write(i);
                i = is.read();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bs.toString();
    }
}
