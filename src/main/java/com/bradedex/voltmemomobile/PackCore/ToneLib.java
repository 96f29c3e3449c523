package com.bradedex.voltmemomobile.PackCore;

import java.util.HashMap;
import java.util.Map;

/**
 * Pitch accents: a tone library file in the dictionary format of Libary, "WORD TAB TONE".
 */
public class ToneLib {

    private Map<String, String> tones = new HashMap<>();

    public void Initial() {
        tones = new HashMap<>();
    }

    public void Dispose() {
        tones = new HashMap<>();
    }

    /** Opens the tone library at path; false (and no tones) when it can't be read. */
    public boolean openToneLib(String path) {
        Map<String, String> dict = Libary.readDict(path);
        tones = dict == null ? new HashMap<String, String>() : dict;
        return dict != null;
    }

    /** The tone of a word, "" when unknown. */
    public String ReadTone(String word) {
        String tone = tones.get(word);
        return tone == null ? "" : tone;
    }
}
