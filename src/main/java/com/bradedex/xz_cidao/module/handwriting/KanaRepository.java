/*
 * Keeps the text of one raw JSON resource in a single lazily created instance and answers kana
 * lookups from it. find reparses that text and scans its kana_list array for the first entry whose
 * kana field equals the query, copying the entry's fields into a KanaInfo. findKanas applies find
 * to each string and keeps only the hits. create builds a KanaInfo from given values without
 * touching the JSON.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.text.TextUtils;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KanaRepository {

    public static KanaRepository instance = null;

    private String kanaJson;

    private KanaRepository() {
        loadKanaJson();
    }

    public static KanaRepository getInstance() {
        if (instance == null) {
            instance = new KanaRepository();
        }
        return instance;
    }

    /**
     * Returns whether any text was read, which lets find retry the load when the constructor got
     * nothing.
     */
    private boolean loadKanaJson() {
        kanaJson = "";
        kanaJson = AppUtils.readRawResourceText(R.raw.kana_info_json);
        return !TextUtils.isEmpty(kanaJson);
    }

    public KanaInfo find(String kana) {
        if (TextUtils.isEmpty(kana)) {
            return null;
        }
        if (TextUtils.isEmpty(kanaJson)) {
            if (!loadKanaJson()) {
                return null;
            }
        }
        JSONObject data;
        try {
            // The whole document is reparsed on each call, so findKanas over n kana parses it n
            // times.
            data = new JSONObject(kanaJson);
            JSONArray kanaList = data.getJSONArray("kana_list");
            for (int i = 0; i < kanaList.length(); i++) {
                JSONObject item = kanaList.getJSONObject(i);
                // Matching is exact string equality, the first matching entry wins, and its stroke
                // field must be an integer.
                if (kana.equals(item.getString("kana"))) {
                    KanaInfo info = new KanaInfo();
                    info.kana = item.getString("kana");
                    info.related = item.getString("related");
                    info.romaji = item.getString("romaji");
                    info.strokeCount = item.getInt("stroke");
                    info.voiceGuide = item.getString("voice_guide");
                    return info;
                }
            }
        } catch (JSONException e) {
            // Any JSONException, such as a missing field in an entry checked before the match,
            // ends the scan and find returns null.
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<KanaInfo> findKanas(ArrayList<String> kanaList) {
        ArrayList<KanaInfo> result = new ArrayList<>();
        // Null or empty input, and queries with no entry, give an empty list or fewer results, so
        // the output can be shorter than the input and loses index alignment with it.
        if (kanaList == null || kanaList.isEmpty()) {
            return result;
        }
        for (String kana : kanaList) {
            KanaInfo info = find(kana);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    public KanaInfo create(String kana, String related, String romaji, int strokeCount, String voiceGuide) {
        KanaInfo kanaInfo = new KanaInfo();
        kanaInfo.kana = kana;
        kanaInfo.related = related;
        kanaInfo.romaji = romaji;
        kanaInfo.strokeCount = strokeCount;
        kanaInfo.voiceGuide = voiceGuide;
        return kanaInfo;
    }

    /**
     * Inner, non-static class, so each instance is made through a repository instance, as find and
     * create do.
     */
    public class KanaInfo {
        public String kana;
        public String related;
        public String romaji;
        public int strokeCount;
        public String voiceGuide;

    }
}
