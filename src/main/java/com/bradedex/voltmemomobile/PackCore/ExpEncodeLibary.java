package com.bradedex.voltmemomobile.PackCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The encode library of the book opened last (NoteBook.EncodeBookOpen), read as a dictionary
 * (format of Libary).
 */
public class ExpEncodeLibary {

    private Map<String, String> entries = new HashMap<>();

    public void Initial() {
        Map<String, String> dict = Libary.readDict(NoteBook.currentEncodeLibPath);
        entries = dict == null ? new HashMap<String, String>() : dict;
    }

    public void Dispose() {
        entries = new HashMap<>();
    }

    public String GetExplainBasic(String word) {
        String text = entries.get(word);
        return text == null ? "" : text;
    }
}
