package com.bradedex.voltmemomobile.PackCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dictionary opened from a text file: one entry a line, "KEY TAB TEXT", with "\\n" for a line
 * break inside TEXT (the escapes of NoteBook). The word dictionary gives "reading\nmeaning"; the
 * sentence library (sentence_lib.ifo) gives a sentence's translation.
 */
public class Libary {

    private Map<String, String> entries = new HashMap<>();

    public void Initial() {
        entries = new HashMap<>();
    }

    public void Dispose() {
        entries = new HashMap<>();
    }

    /** False when the file can't be read. */
    public boolean OpenDict(String path) {
        Map<String, String> dict = readDict(path);
        if (dict == null) {
            return false;
        }
        entries = dict;
        return true;
    }

    /** The text of a key, "" when the dictionary has none. */
    public String GetExplainBasic(String word) {
        String text = entries.get(word);
        return text == null ? "" : text;
    }

    /** The entries of a dictionary file, null when it can't be read. */
    static Map<String, String> readDict(String path) {
        List<String> lines = path == null ? null : NoteBook.readLines(path);
        if (lines == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String line : lines) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                map.put(NoteBook.unescape(line.substring(0, tab)), NoteBook.unescape(line.substring(tab + 1)));
            }
        }
        return map;
    }
}
