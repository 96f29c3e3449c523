/*
 * Wraps a JSON array of word entries and converts each into a WordItem. For every entry,
 * toWordItems reads the word, exp and tone fields, and buildWord splits the word with the AppUtils
 * pipe helpers. It then looks up each character of the reading through the shared KanaRepository.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.text.TextUtils;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordList {

    private JSONArray words;

    public WordList() {
    }

    public WordList(JSONArray words) {
        this.words = words;
    }

    public WordList(List<String> kanas) {
    }

    public List<WordItem> toWordItems() {
        List<WordItem> result = new ArrayList<>();
        try {
            // A JSONException, such as a missing field, stops the loop; items built before it are
            // still returned.
            for (int i = 0; i < words.length(); i++) {
                JSONObject item = words.getJSONObject(i);
                WordItem wordItem = buildWord(item.getString("word"), item.getString("exp"), item.getString("tone"));
                result.add(wordItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private WordItem buildWord(String word, String explanation, String tone) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        String reading = AppUtils.splitBeforePipe(word);
        String altReading = AppUtils.splitAfterPipe(word);
        // An alternative equal to the reading is cleared, so only a distinct second reading is
        // kept.
        if (reading.equals(altReading)) {
            altReading = "";
        }
        WordItem wordItem = new WordItem();
        wordItem.word = word;
        wordItem.reading = reading;
        wordItem.altReading = altReading;
        wordItem.explanation = explanation;
        wordItem.tone = tone;
        KanaRepository repository = KanaRepository.getInstance();
        List<KanaRepository.KanaInfo> kanaList = new ArrayList<>();
        // One lookup per character of reading, and a character find cannot resolve adds null, so
        // kanaList always matches reading in length.
        for (int i = 0; i < reading.length(); i++) {
            KanaRepository.KanaInfo info = repository.find(String.valueOf(reading.charAt(i)));
            kanaList.add(info);
        }
        wordItem.kanaList = kanaList;
        return wordItem;
    }

    public int size() {
        // With no array, as after the no-argument or list constructors, size is 0.
        if (words != null) {
            return words.length();
        } else {
            return 0;
        }
    }

    public class WordItem {
        public String word;
        public String reading;
        public String altReading;
        public String explanation;
        public String tone;
        public List<KanaRepository.KanaInfo> kanaList;


    }


}
