package com.bradedex.voltmemomobile.PackCore;

import app.common.core.engine.VoiceEngine;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A notebook (.cbk file): words with explanations, lessons, scenes, a lesson schedule and each
 * word's learning state, plus the "show" list the screens page through.
 *
 * <p>File format (UTF-8 text, one record a line, fields separated by TAB; inside a field "\\",
 * TAB and newline are written as "\\\\", "\\t" and "\\n"):
 * <pre>
 * CBK  1                      first line, always
 * name NAME                   optional: book title
 * type NOTETYPE               optional: voice language code (e.g. jpn)
 * version N                   optional: data version of the book (GetFileDataVersion), 0 if absent
 * lesson NUMBER TURN REVIEW NAME          a schedule row, in schedule order
 * note KIND WORD EXPLAIN LESSON MARK BLANK BRONZE LEVEL RECITE_TIME ANY_TIME RIGHT WRONG
 * end                         last line: a file without it is incomplete (TryReadAll fails)
 * </pre>
 * Trailing note fields may be left out (0 or ""). KIND is "" for a word and "C" for a scene card,
 * whose WORD is one prefix character plus the scene title, EXPLAIN the comma-separated lesson
 * numbers, MARK holds "m" once unlocked, BLANK "S2"/"S3" for its stage and BRONZE its stars.
 * A word written with kanji is WORD "kanji|kana" (e.g. "学生|がくせい"), a kana word its kana; EXPLAIN
 * is its meaning, with bracketed parts (part of speech) the screens may strip. MARK "w" means
 * answered wrong; LEVEL is the recite level (0 = to learn), RECITE_TIME the epoch second the word
 * is next due, ANY_TIME the epoch second it was last answered or added. The modification time of
 * a notebook file lives beside it in FILE.mt (decimal epoch seconds), see ToolKit.
 *
 * <p>Field numbers for SelectString and Sort: 0 word, 1 lesson, 2 explain, 3 mark, 4 position in
 * the file, 5 bronze, 6 blank, 7 level, 8 recite time, 9 any time, 10 kind.
 *
 * <p>Show list: the notes in a working order, of which the first ShowSize() are shown; every
 * Read* index is a position in it. Each selection moves the matching shown notes to the front,
 * keeping their order, and shows only them; RetreatShowLevel shows again what was shown before
 * the last selection, keeping the new order; RestartShowEnd shows all notes.
 */
public class NoteBook {

    /** Days until a word is due again after a right answer at recite level 1, 2, ... */
    static final int[] RECITE_INTERVAL_DAYS = {1, 2, 4, 7, 15, 30, 60, 120};

    /** The encode library of the book opened last with EncodeBookOpen (read by ExpEncodeLibary). */
    static String currentEncodeLibPath = "";

    static class Note {
        String kind = "", word = "", explain = "", mark = "", blank = "";
        int lesson, bronze, level, reciteTime, anyTime, right, wrong, position;

        Note copy() {
            Note n = new Note();
            n.kind = kind; n.word = word; n.explain = explain; n.mark = mark; n.blank = blank;
            n.lesson = lesson; n.bronze = bronze; n.level = level; n.reciteTime = reciteTime;
            n.anyTime = anyTime; n.right = right; n.wrong = wrong; n.position = position;
            return n;
        }

        boolean isScene() {
            return "C".equals(kind);
        }
    }

    static class Lesson {
        int number, turn, review;
        String name = "";
    }

    private static final Note NONE = new Note();

    String path = "";
    String name = "";
    String type = "";
    int version;
    final ArrayList<Note> notes = new ArrayList<>();
    final ArrayList<Lesson> schedule = new ArrayList<>();
    private final ArrayList<Note> order = new ArrayList<>();
    private int showEnd;
    private final ArrayDeque<Integer> levels = new ArrayDeque<>();
    private boolean changed;
    private boolean readOnly;
    private Map<String, String> encodeDict = new HashMap<>();

    public void Initial() {
        BookClear();
    }

    public void Dispose() {
        BookClear();
        encodeDict = new HashMap<>();
    }

    public void BookClear() {
        path = "";
        name = "";
        type = "";
        version = 0;
        notes.clear();
        schedule.clear();
        changed = false;
        readOnly = false;
        RestartShowEnd();
    }

    /** Reads the notebook file into this object; false (and an empty book) when it can't. */
    public boolean BinaryRead(String file) {
        BookClear();
        if (!load(file)) {
            BookClear();
            return false;
        }
        return true;
    }

    /**
     * Opens a book together with its encode library (a dictionary file, see Libary.OpenDict),
     * which supplies the explanation of a word whose own explanation is empty.
     */
    public boolean EncodeBookOpen(String file, String encodeLibPath) {
        if (!BinaryRead(file)) {
            return false;
        }
        currentEncodeLibPath = encodeLibPath == null ? "" : encodeLibPath;
        Map<String, String> dict = Libary.readDict(currentEncodeLibPath);
        encodeDict = dict == null ? new HashMap<String, String>() : dict;
        return true;
    }

    /** Opens a book; a read-only book is never written by jBookSave. */
    public boolean BookOpenU1(String file, boolean readOnly) {
        boolean ok = BinaryRead(file);
        this.readOnly = readOnly;
        return ok;
    }

    /** Writes the book to its file and stamps its modification time. */
    public boolean jBookSave() {
        if (readOnly || path.isEmpty()) {
            return false;
        }
        if (!write(path)) {
            return false;
        }
        changed = false;
        ToolKit.updateModifiedTimeEx(path);
        return true;
    }

    public boolean IfChanged() {
        return changed;
    }

    /** The path of the open book. */
    public String GetBookName() {
        return path;
    }

    /** The data version written in the notebook file at file, 0 when it has none or can't be read. */
    public int GetFileDataVersion(String file) {
        NoteBook book = new NoteBook();
        return book.load(file) ? book.version : 0;
    }

    /** The notebook handle the recite sessions work on. */
    public NoteBook GetPnb() {
        return this;
    }

    public String NoteType() {
        return type;
    }

    public int Size() {
        return notes.size();
    }

    public int ShowSize() {
        return showEnd;
    }

    /** The number of words (scene cards not counted) in the whole book. */
    public int WordNum() {
        int n = 0;
        for (Note note : notes) {
            if (!note.isScene()) {
                n++;
            }
        }
        return n;
    }

    /** The shown note at position i, or an empty note when i is out of range. */
    Note note(int i) {
        return i >= 0 && i < showEnd ? order.get(i) : NONE;
    }

    public String ReadWord(int i) {
        return note(i).word;
    }

    public String ReadExplain(int i) {
        return note(i).explain;
    }

    /** The explanation, taken from the encode library when the note has none of its own. */
    public String ReadDecryptExplain(int i) {
        Note note = note(i);
        if (!note.explain.isEmpty()) {
            return note.explain;
        }
        String explain = encodeDict.get(note.word);
        return explain == null ? "" : explain;
    }

    public String ReadBlank(int i) {
        return note(i).blank;
    }

    public String ReadPureMark(int i) {
        return note(i).mark;
    }

    public int ReadLesson(int i) {
        return note(i).lesson;
    }

    public int ReadBronze(int i) {
        return note(i).bronze;
    }

    public int ReadReciteTimeT(int i) {
        return note(i).reciteTime;
    }

    public int ReadAnyTimeT(int i) {
        return note(i).anyTime;
    }

    public boolean WordExist(String word) {
        return find(word) != null;
    }

    /** Adds a word (lesson 0, added now) unless it is already in the book. */
    public void Add(String word, String explain) {
        if (word == null || word.isEmpty() || find(word) != null) {
            return;
        }
        Note note = new Note();
        note.word = word;
        note.explain = explain == null ? "" : explain;
        note.anyTime = now();
        note.position = notes.size();
        notes.add(note);
        order.add(showEnd, note);
        showEnd++;
        ArrayDeque<Integer> raised = new ArrayDeque<>();
        for (int level : levels) {
            raised.add(level + 1);
        }
        levels.clear();
        levels.addAll(raised);
        changed = true;
    }

    public void EraseWord(String word) {
        Note note = find(word);
        if (note != null) {
            remove(note);
        }
    }

    /** Erases the shown note at position i; later positions move down by one. */
    public void EraseNote(int i) {
        if (i >= 0 && i < showEnd) {
            remove(order.get(i));
        }
    }

    /**
     * The voice file path of a text, relative to the voice folder: the hex of its UTF-8 bytes and
     * a slash (a voice server can read the text back from it).
     */
    public String WordToHashPath(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.append('/').toString();
    }

    /** Named selections and orders, see the class comment; an unknown name changes nothing. */
    public void AdvanceFilter(String filter) {
        final int now = now();
        switch (filter) {
            case "sort_lesson_in_number":
                sortShown(Comparator.comparingInt(n -> n.lesson), false);
                break;
            case "show_mark_in_order":
                select(n -> !n.isScene() && !n.mark.isEmpty());
                break;
            case "words_of_today": {
                int midnight = now - (int) (((System.currentTimeMillis()
                        + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000) % 86400);
                select(n -> !n.isScene() && n.anyTime >= midnight);
                break;
            }
            case "words_in_near_day":
                select(n -> !n.isScene() && n.anyTime >= now - 3 * 86400);
                break;
            case "pick_kanji":
                select(n -> !n.isScene() && hasKanji(n.word));
                break;
            case "front_derive_words_among_learned":
                selectLearnedSharing(w -> AppUtils.splitBeforePipe(w).substring(0, 1));
                break;
            case "tail_derive_words_among_learned":
                selectLearnedSharing(w -> AppUtils.splitBeforePipe(w).substring(AppUtils.splitBeforePipe(w).length() - 1));
                break;
            case "similar_words_among_learned":
                selectSimilarLearned();
                break;
            default:
                break;
        }
    }

    /** Shows the shown notes whose field equals text (on) or differs from it (!on). */
    public void SelectString(int field, String text, boolean on) {
        select(n -> fieldText(n, field).equals(text) == on);
    }

    /** Shows the shown notes whose word is in words, in the order of words. */
    public void SelectWithWordList(String[] words) {
        final Map<String, Integer> rank = new HashMap<>();
        for (int i = 0; i < words.length; i++) {
            rank.putIfAbsent(words[i], i);
        }
        select(n -> rank.containsKey(n.word));
        sortShown(Comparator.comparingInt(n -> rank.get(n.word)), false);
    }

    /**
     * Applies a saved order: the file lists voice hash paths (WordToHashPath) one a line; the
     * shown notes listed there come first in that order and are shown. False when the file can't
     * be read or lists none of them.
     */
    public boolean SelectWithHashOrderList(String file) {
        final Map<String, Integer> rank = new HashMap<>();
        List<String> lines = readLines(file);
        if (lines == null) {
            return false;
        }
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                rank.putIfAbsent(line.trim(), rank.size());
            }
        }
        select(n -> rank.containsKey(WordToHashPath(n.word)));
        if (showEnd == 0) {
            RetreatShowLevel();
            return false;
        }
        sortShown(Comparator.comparingInt(n -> rank.get(WordToHashPath(n.word))), false);
        return true;
    }

    /** Shows the shown notes whose lesson name is (on) or is not (!on) one of names. */
    public void ListPicker(String[] names, boolean on) {
        final Set<String> set = new HashSet<>(Arrays.asList(names));
        select(n -> set.contains(ScheduleLessonName(n.lesson)) == on);
    }

    public void BookShuffle() {
        Collections.shuffle(order.subList(0, showEnd));
    }

    public void RestartShowEnd() {
        order.clear();
        order.addAll(notes);
        showEnd = order.size();
        levels.clear();
    }

    public void RetreatShowLevel() {
        if (!levels.isEmpty()) {
            showEnd = Math.min(levels.pop(), order.size());
        }
    }

    /** Sorts shown positions from..to-1 by field key, ascending. */
    public void Sort(int from, int to, int key) {
        sortRange(from, to, key, false);
    }

    public void SortReverse(int from, int to, int key) {
        sortRange(from, to, key, true);
    }

    public int ScheduleSize() {
        return schedule.size();
    }

    /**
     * Shows the book's words to learn, whatever was shown before: for each positive entry, the
     * words of that lesson number; -3 the words due for review within days days; -9 the words
     * answered wrong.
     */
    public void ScheduleAct(int[] lessons, int days) {
        RestartShowEnd();
        final Set<Integer> set = new HashSet<>();
        for (int lesson : lessons) {
            set.add(lesson);
        }
        final int due = now() + days * 86400;
        select(n -> !n.isScene() && (set.contains(n.lesson)
                || (set.contains(-3) && n.level > 0 && n.reciteTime <= due)
                || (set.contains(-9) && n.mark.contains("w"))));
    }

    /** The stars reached in schedule row i (0 for no such row). */
    public int ScheduleTurn(int i) {
        return i >= 0 && i < schedule.size() ? schedule.get(i).turn : 0;
    }

    public void ScheduleSetTurn(int i, int turn) {
        if (i >= 0 && i < schedule.size() && schedule.get(i).turn != turn) {
            schedule.get(i).turn = turn;
            changed = true;
        }
    }

    public String ScheduleLessonName(int lesson) {
        int i = LessonToIndex(lesson);
        return i < 0 ? "" : schedule.get(i).name;
    }

    /** The schedule row of a lesson number, -1 when the book has no such lesson. */
    public int LessonToIndex(int lesson) {
        for (int i = 0; i < schedule.size(); i++) {
            if (schedule.get(i).number == lesson) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the shown words answered in the last elapsed seconds first, the wrong ones before the
     * right ones, keeping the order otherwise.
     */
    public void ArrangeRightWrongAfterTime(long elapsed) {
        final long since = now() - elapsed;
        sortShown(Comparator.comparingInt(n -> n.anyTime < since ? 2 : n.mark.contains("w") ? 0 : 1), false);
    }

    /** Makes the pending changes permanent: saves the book if it changed and stamps its time. */
    public void AllTmpToRockAndUpdateModifiedTime() {
        if (changed) {
            jBookSave();
        } else if (!path.isEmpty() && !readOnly) {
            ToolKit.updateModifiedTimeEx(path);
        }
    }

    public void UnlockScene(String scene) {
        Note note = scene(scene);
        if (note != null && !note.mark.contains("m")) {
            note.mark += "m";
            changed = true;
        }
    }

    public void SetSceneMetalLevel(String scene, int level) {
        Note note = scene(scene);
        if (note != null && note.bronze != level) {
            note.bronze = level;
            changed = true;
        }
    }

    public void SetVoiceDir(String dir) {
        VoiceEngine.getInstance().SetVoiceDir(dir);
    }

    public void OpenVocList(String dir) {
        VoiceEngine.getInstance().OpenVocList(dir);
    }

    /** The stored voice of a word, an empty array when there is none. */
    public byte[] GetVocData(String word) {
        try {
            return Files.readAllBytes(voiceFile(word).toPath());
        } catch (IOException | RuntimeException e) {
            return new byte[0];
        }
    }

    /** Whether the voice server lists a voice for the word. */
    public boolean VocDataExistInList(String word) {
        return VoiceEngine.getInstance().HashExist(WordToHashPath(word));
    }

    /** Stores the voice file at file as the voice of word. */
    public boolean AddVoiceData(String file, String word) {
        try {
            File target = voiceFile(word);
            target.getParentFile().mkdirs();
            Files.copy(new File(file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The words (and sentences) that have no stored voice yet. */
    public String[] PureWordListThoseNeedVoice(String[] words) {
        ArrayList<String> need = new ArrayList<>();
        for (String word : words) {
            if (word != null && !word.isEmpty() && !voiceFile(word).isFile() && !need.contains(word)) {
                need.add(word);
            }
        }
        return need.toArray(new String[0]);
    }

    // ---- learning state, used by Recite and MixRecite ----

    /** Records an answer to the shown note at position i: the recite schedule rule. */
    void recordAnswer(int i, boolean right) {
        Note note = note(i);
        if (note == NONE) {
            return;
        }
        int now = now();
        if (right) {
            note.level = Math.min(note.level + 1, RECITE_INTERVAL_DAYS.length);
            note.reciteTime = now + RECITE_INTERVAL_DAYS[note.level - 1] * 86400;
            note.right++;
        } else {
            note.level = 0;
            note.reciteTime = now;
            note.wrong++;
            if (!note.mark.contains("w")) {
                note.mark += "w";
            }
        }
        note.anyTime = now;
        changed = true;
    }

    /** Counts one more review of the given lesson numbers. */
    void increaseReview(Set<Integer> lessons) {
        for (Lesson lesson : schedule) {
            if (lessons.contains(lesson.number)) {
                lesson.review++;
                changed = true;
            }
        }
    }

    // ---- helpers ----

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static boolean hasKanji(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    private File voiceFile(String word) {
        return new File(VoiceEngine.getInstance().GetVoiceDir() + WordToHashPath(word) + "v.mp3");
    }

    private Note find(String word) {
        for (Note note : notes) {
            if (!note.isScene() && note.word.equals(word)) {
                return note;
            }
        }
        return null;
    }

    private Note scene(String title) {
        for (Note note : notes) {
            if (note.isScene() && note.word.length() > 0 && note.word.substring(1).equals(title)) {
                return note;
            }
        }
        return null;
    }

    private void remove(Note note) {
        notes.remove(note);
        int i = order.indexOf(note);
        if (i >= 0) {
            order.remove(i);
            if (i < showEnd) {
                showEnd--;
            }
        }
        changed = true;
    }

    interface Match {
        boolean test(Note note);
    }

    private void select(Match match) {
        ArrayList<Note> in = new ArrayList<>(), out = new ArrayList<>();
        for (int i = 0; i < showEnd; i++) {
            Note note = order.get(i);
            (match.test(note) ? in : out).add(note);
        }
        levels.push(showEnd);
        for (int i = 0; i < in.size(); i++) {
            order.set(i, in.get(i));
        }
        for (int i = 0; i < out.size(); i++) {
            order.set(in.size() + i, out.get(i));
        }
        showEnd = in.size();
    }

    interface Part {
        String of(String word);
    }

    /** Learned words sharing the given part of their word with another learned word. */
    private void selectLearnedSharing(Part part) {
        final Map<String, Integer> count = new HashMap<>();
        for (Note note : notes) {
            if (learned(note)) {
                count.merge(part.of(note.word), 1, Integer::sum);
            }
        }
        select(n -> learned(n) && count.get(part.of(n.word)) > 1);
    }

    /** Learned words of the same length as another learned word and differing in one character. */
    private void selectSimilarLearned() {
        final ArrayList<String> learnedWords = new ArrayList<>();
        for (Note note : notes) {
            if (learned(note)) {
                learnedWords.add(AppUtils.splitBeforePipe(note.word));
            }
        }
        select(n -> {
            if (!learned(n)) {
                return false;
            }
            String word = AppUtils.splitBeforePipe(n.word);
            for (String other : learnedWords) {
                if (other.length() == word.length() && !other.equals(word)) {
                    int diff = 0;
                    for (int i = 0; i < other.length(); i++) {
                        if (other.charAt(i) != word.charAt(i)) {
                            diff++;
                        }
                    }
                    if (diff == 1) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private static boolean learned(Note note) {
        return !note.isScene() && note.level > 0 && !note.word.isEmpty();
    }

    private void sortShown(Comparator<Note> comparator, boolean reverse) {
        Collections.sort(order.subList(0, showEnd), reverse ? comparator.reversed() : comparator);
    }

    private void sortRange(int from, int to, int key, boolean reverse) {
        from = Math.max(0, from);
        to = Math.min(to, showEnd);
        if (from >= to) {
            return;
        }
        Comparator<Note> c;
        if (key == 0 || key == 2 || key == 3 || key == 6 || key == 10) {
            c = Comparator.comparing(n -> fieldText(n, key));
        } else {
            c = Comparator.comparingLong(n -> Long.parseLong(fieldText(n, key)));
        }
        Collections.sort(order.subList(from, to), reverse ? c.reversed() : c);
    }

    private static String fieldText(Note n, int field) {
        switch (field) {
            case 0: return n.word;
            case 1: return String.valueOf(n.lesson);
            case 2: return n.explain;
            case 3: return n.mark;
            case 4: return String.valueOf(n.position);
            case 5: return String.valueOf(n.bronze);
            case 6: return n.blank;
            case 7: return String.valueOf(n.level);
            case 8: return String.valueOf(n.reciteTime);
            case 9: return String.valueOf(n.anyTime);
            case 10: return n.kind;
            default: return "";
        }
    }

    // ---- file ----

    static List<String> readLines(String file) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            ArrayList<String> lines = new ArrayList<>();
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Reads a notebook file into this (empty) book; false when it is missing, broken or incomplete. */
    boolean load(String file) {
        List<String> lines = readLines(file);
        if (lines == null || lines.isEmpty() || !lines.get(0).startsWith("CBK\t")
                || !lines.get(lines.size() - 1).equals("end")) {
            return false;
        }
        try {
            for (String line : lines.subList(1, lines.size() - 1)) {
                String[] f = line.split("\t", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = unescape(f[i]);
                }
                switch (f[0]) {
                    case "name": name = f[1]; break;
                    case "type": type = f[1]; break;
                    case "version": version = Integer.parseInt(f[1]); break;
                    case "lesson": {
                        Lesson lesson = new Lesson();
                        lesson.number = Integer.parseInt(f[1]);
                        lesson.turn = num(f, 2);
                        lesson.review = num(f, 3);
                        lesson.name = f.length > 4 ? f[4] : "";
                        schedule.add(lesson);
                        break;
                    }
                    case "note": {
                        Note n = new Note();
                        n.kind = str(f, 1); n.word = str(f, 2); n.explain = str(f, 3);
                        n.lesson = num(f, 4); n.mark = str(f, 5); n.blank = str(f, 6);
                        n.bronze = num(f, 7); n.level = num(f, 8); n.reciteTime = num(f, 9);
                        n.anyTime = num(f, 10); n.right = num(f, 11); n.wrong = num(f, 12);
                        n.position = notes.size();
                        notes.add(n);
                        break;
                    }
                    default:
                        if (!line.isEmpty()) {
                            return false;
                        }
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        path = file;
        RestartShowEnd();
        return true;
    }

    /** Writes the book to file (through a temporary file, so a failed write leaves the old one). */
    boolean write(String file) {
        File target = new File(file);
        File tmp = new File(file + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write("CBK\t1\n");
            line(w, "name", name);
            line(w, "type", type);
            line(w, "version", version);
            for (Lesson l : schedule) {
                line(w, "lesson", l.number, l.turn, l.review, l.name);
            }
            for (Note n : notes) {
                line(w, "note", n.kind, n.word, n.explain, n.lesson, n.mark, n.blank, n.bronze, n.level,
                        n.reciteTime, n.anyTime, n.right, n.wrong);
            }
            w.write("end\n");
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            return false;
        }
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
    }

    private static void line(Writer w, Object... fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Object field : fields) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(escape(String.valueOf(field)));
        }
        w.write(sb.append('\n').toString());
    }

    private static int num(String[] f, int i) {
        return f.length > i && !f[i].isEmpty() ? Integer.parseInt(f[i]) : 0;
    }

    private static String str(String[] f, int i) {
        return f.length > i ? f[i] : "";
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                sb.append(e == 't' ? '\t' : e == 'n' ? '\n' : e);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
