package com.bradedex.voltmemomobile.PackCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers of the core. compress_file/decompress_file (gzip) and kanatoromaji are native
 * (library BradeDexMobile, stubs/native/toolkit.c); the notebook helpers work on the format
 * documented in NoteBook. A notebook's modification time is kept in FILE.mt.
 */
public class ToolKit {

    private static String logPath = "";
    private static int defaultNoteTypeId = 1;

    /** Writes a gzip copy of src to dst; false on any error. */
    public static native boolean compress_file(String src, String dst);

    /** Unpacks the gzip file src into dst; false when src is missing, corrupt or truncated. */
    public static native boolean decompress_file(String src, String dst);

    /** Hepburn romaji of a kana text (hiragana or katakana); other characters pass through. */
    public static native String kanatoromaji(String kana);

    /** Where the core appends its diagnostic lines. */
    public static void set_log_path(String path) {
        logPath = path;
    }

    /** The current language (1 en, 2 fr, 3 jpn, 4 de, 5 rus). */
    public static void SetDefaultNoteTypeID(int id) {
        defaultNoteTypeId = id;
    }

    /** True when the notebook file is complete and parses. */
    public static boolean TryReadAll(String path) {
        return new NoteBook().load(path);
    }

    /** The modification time of a notebook file (epoch seconds), 0 when none was recorded. */
    public static int getModifiedTimeEx(String path) {
        List<String> lines = NoteBook.readLines(path + ".mt");
        try {
            return lines == null || lines.isEmpty() ? 0 : Integer.parseInt(lines.get(0).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setModifiedTimeEx(String path, int time) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path + ".mt"), StandardCharsets.UTF_8)) {
            w.write(time + "\n");
        } catch (IOException e) {
            log("setModifiedTimeEx " + path + ": " + e.getMessage());
        }
    }

    public static void updateModifiedTimeEx(String path) {
        setModifiedTimeEx(path, NoteBook.now());
    }

    /**
     * Merges the downloaded notebook remotePath with the local one into outPath: all words of
     * both, each word's learning state from the side that answered it last; the larger turn and
     * review count of each lesson; scene unlocks and stars of both. Returns 0, or 1 when the
     * remote notebook can't be read, 2 the local one, 3 the result can't be written.
     */
    public static int Sync(String outPath, String remotePath, String localPath) {
        NoteBook remote = new NoteBook();
        if (!remote.load(remotePath)) {
            return 1;
        }
        NoteBook local = new NoteBook();
        if (!local.load(localPath)) {
            return 2;
        }
        Map<String, NoteBook.Note> byKey = new HashMap<>();
        for (NoteBook.Note note : local.notes) {
            byKey.put(note.kind + "\t" + note.word, note);
        }
        for (NoteBook.Note theirs : remote.notes) {
            NoteBook.Note ours = byKey.get(theirs.kind + "\t" + theirs.word);
            if (ours == null) {
                NoteBook.Note added = theirs.copy();
                added.position = local.notes.size();
                local.notes.add(added);
            } else if (ours.isScene()) {
                ours.bronze = Math.max(ours.bronze, theirs.bronze);
                if (theirs.mark.contains("m") && !ours.mark.contains("m")) {
                    ours.mark += "m";
                }
            } else if (theirs.anyTime > ours.anyTime) {
                copyState(theirs, ours);
            }
        }
        for (NoteBook.Lesson theirs : remote.schedule) {
            int i = local.LessonToIndex(theirs.number);
            if (i < 0) {
                local.schedule.add(theirs);
            } else {
                NoteBook.Lesson ours = local.schedule.get(i);
                ours.turn = Math.max(ours.turn, theirs.turn);
                ours.review = Math.max(ours.review, theirs.review);
            }
        }
        return local.write(outPath) ? 0 : 3;
    }

    /** Upgrade with no renumbering, see SpeicalUpgrade. */
    public static int Upgrade(String bookPath, String referencePath) {
        return SpeicalUpgrade(bookPath, referencePath, 0);
    }

    /**
     * Rewrites the user's notebook at bookPath as the reference book (its words, lessons, scenes
     * and data version), keeping the user's learning state of every word, lesson and scene the
     * reference still has. Mode 1 is for a book whose lessons were renumbered: the user's lesson
     * numbers are shifted so that their first lesson becomes the reference's first lesson.
     * Returns 0, or 1 when the user's book can't be read, 2 the reference, 3 the result can't be
     * written.
     */
    public static int SpeicalUpgrade(String bookPath, String referencePath, int mode) {
        NoteBook user = new NoteBook();
        if (!user.load(bookPath)) {
            return 1;
        }
        NoteBook result = new NoteBook();
        if (!result.load(referencePath)) {
            return 2;
        }
        int shift = 0;
        if (mode == 1 && !user.schedule.isEmpty() && !result.schedule.isEmpty()) {
            shift = minLesson(result) - minLesson(user);
        }
        Map<String, NoteBook.Note> byKey = new HashMap<>();
        for (NoteBook.Note note : user.notes) {
            byKey.put(note.kind + "\t" + note.word, note);
        }
        for (NoteBook.Note note : result.notes) {
            NoteBook.Note old = byKey.get(note.kind + "\t" + note.word);
            if (old != null) {
                copyState(old, note);
                note.bronze = old.bronze;
            }
        }
        for (NoteBook.Lesson old : user.schedule) {
            int i = result.LessonToIndex(old.number + shift);
            if (i >= 0) {
                result.schedule.get(i).turn = old.turn;
                result.schedule.get(i).review = old.review;
            }
        }
        return result.write(bookPath) ? 0 : 3;
    }

    /**
     * True when the voice cache (lines "HASHPATH TAB SIZE" of the stored voice files) is absent
     * or every line is well formed; false means the app should delete it.
     */
    public static boolean ValidateVoice(String cachePath) {
        if (!new File(cachePath).exists()) {
            return true;
        }
        List<String> lines = NoteBook.readLines(cachePath);
        if (lines == null) {
            return false;
        }
        for (String line : lines) {
            String[] f = line.split("\t");
            if (!line.isEmpty() && (f.length != 2 || !f[1].matches("\\d+"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The pronounceable kana of a notebook word: ruby markup {base;reading} gives its reading;
     * other markup, digits, tone marks, "～" and punctuation are dropped.
     */
    public static String pure_voice_split(String word) {
        String text = word.replaceAll("\\{[^;{}]*;([^{}]*)\\}", "$1");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c) || c == 'ー') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void copyState(NoteBook.Note from, NoteBook.Note to) {
        to.mark = from.mark;
        to.level = from.level;
        to.reciteTime = from.reciteTime;
        to.anyTime = from.anyTime;
        to.right = from.right;
        to.wrong = from.wrong;
    }

    private static int minLesson(NoteBook book) {
        int min = Integer.MAX_VALUE;
        for (NoteBook.Lesson lesson : book.schedule) {
            min = Math.min(min, lesson.number);
        }
        return min;
    }

    static void log(String line) {
        if (logPath.isEmpty()) {
            return;
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(logPath, true), StandardCharsets.UTF_8)) {
            w.write(line + "\n");
        } catch (IOException e) {
            // logging must never fail the caller
        }
    }
}
