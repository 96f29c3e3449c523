package com.bradedex.voltmemomobile.PackCore;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * A challenge round: a queue of questions over shown notebook words. Question types (the methods
 * the screens choose are mapped to them by TYPE_OF_METHOD):
 * 0 spell the word's kana reading from pieces, 1 pick the word that fills the blank of a sentence,
 * 2 put a sentence's segments in order, 3 spell the word's kana reading from its meaning, 4 spell
 * the reading in romaji, 5 put a sentence's segments in order from its translation, 6 pick the word heard in a
 * sentence, 7 pick the reading of a shown kanji word among kanji words' readings, 8 spell the kana reading of a shown
 * kanji word. A word written with kanji is "kanji|kana" (NoteBook), a kana word its kana. Sentences come from the
 * sentence library (Libary format, "SENTENCE TAB TRANSLATION", segments of SENTENCE separated by
 * "/"); a sentence fits a word when it contains it.
 *
 * <p>The current question is the head of the queue; answering removes it, except a wrong answer
 * when wrong answers are not removed (it is asked again at the end). Outside training mode every
 * answer is recorded in the notebook's recite schedule.
 */
public class MixRecite {

    /**
     * The question type each method asks. Methods are the ids the screens choose (ActivityStage's and
     * FragmentBasement's type lists): 0 listen and type, 1 romaji (kana books), 2 type from the meaning,
     * 3 listen and choose the word, 4 choose the word for a sentence, 5 listen and put a sentence in
     * order, 6 put a sentence in order from its translation, 7 listen and choose the kanji, 8 type a
     * kanji word's reading.
     */
    private static final int[] TYPE_OF_METHOD = {0, 4, 3, 6, 1, 2, 5, 7, 8};
    private static final int[] KANA_METHODS = {0, 1};
    private static final int[][] METHODS_BY_DIFFICULTY = {
            {0, 2}, {0, 2, 4, 7}, {0, 2, 4, 7, 8, 3}, {0, 2, 4, 7, 8, 3, 5, 6}};
    private static final int CHOICE_COUNT = 4;
    private static final int SPELL_PIECES = 8;

    private static class Item {
        int index;
        int type;
        String sentence;
    }

    private NoteBook book;
    private Map<String, String> sentences = new TreeMap<>();
    private final ArrayList<Item> queue = new ArrayList<>();
    private Item current;
    private boolean training;
    private boolean removeWrong;
    private final Random random = new Random();

    private String answer = "";
    private List<String> ordered = new ArrayList<>();
    private String[] pieces = new String[0];
    private int[] choiceIds = new int[0];
    private int rightIdx;

    public void Initial() {
        Clear();
        training = false;
        removeWrong = false;
    }

    public void Dispose() {
        Initial();
        sentences = new TreeMap<>();
    }

    public void Clear() {
        queue.clear();
        current = null;
    }

    /**
     * Loads the sentence library (required). The kanji vocabulary and the sentence folder are not
     * needed: kanji spelling is typed in kana, and segments are marked in the library.
     */
    public boolean PrepareData(String kanjiVocabPath, String sentenceIfoPath, String sentenceDir) {
        Map<String, String> dict = Libary.readDict(sentenceIfoPath);
        if (dict == null) {
            return false;
        }
        sentences = new TreeMap<>(dict);
        return true;
    }

    /** 1: training, answers are not recorded in the notebook; 0: normal. */
    public void SwitchInternalMode(int mode) {
        training = mode == 1;
    }

    public void SetRemoveWrong(boolean on) {
        removeWrong = on;
    }

    /** Arranges the methods that suit the scene type (2 = kana book) and difficulty 0-3. */
    public boolean ArrangeData(NoteBook book, int[] ids, int sceneType, int difficulty) {
        int[] methods = sceneType == 2 ? KANA_METHODS
                : METHODS_BY_DIFFICULTY[Math.max(0, Math.min(difficulty, METHODS_BY_DIFFICULTY.length - 1))];
        return ArrangeDataWithMethodsV2(book, ids, ids, methods);
    }

    /**
     * Queues, word by word, each method that suits the word; sentence methods are queued also for
     * the words of sentenceIds. False when no question could be made.
     */
    public boolean ArrangeDataWithMethodsV2(NoteBook book, int[] ids, int[] sentenceIds, int[] methods) {
        this.book = book;
        Set<String> queued = new HashSet<>();
        for (int id : ids) {
            for (int method : methods) {
                add(id, TYPE_OF_METHOD[method], queued);
            }
        }
        for (int id : sentenceIds) {
            for (int method : methods) {
                if (isSentenceType(TYPE_OF_METHOD[method])) {
                    add(id, TYPE_OF_METHOD[method], queued);
                }
            }
        }
        return !queue.isEmpty();
    }

    /** The questions left, the current one included. */
    public int DataSize() {
        return queue.size();
    }

    /** Makes the head of the queue the current question; false when none is left. */
    public boolean GenerageQuestionType() {
        current = queue.isEmpty() ? null : queue.get(0);
        return current != null && PrepareQuestion();
    }

    public int CurrentQuestionType() {
        return current == null ? -1 : current.type;
    }

    /** Counts one more review of the lessons of the round's words. */
    public void IncreaseReviewTurn() {
        if (book == null) {
            return;
        }
        Set<Integer> lessons = new HashSet<>();
        for (Item item : queue) {
            lessons.add(book.ReadLesson(item.index));
        }
        if (current != null) {
            lessons.add(book.ReadLesson(current.index));
        }
        book.increaseReview(lessons);
    }

    public String[] GetToReciteWords() {
        Set<String> words = new LinkedHashSet<>();
        for (Item item : queue) {
            words.add(book.ReadWord(item.index));
        }
        return words.toArray(new String[0]);
    }

    public String[] GetToReciteSentences() {
        Set<String> list = new LinkedHashSet<>();
        for (Item item : queue) {
            if (item.sentence != null) {
                list.add(plain(item.sentence));
            }
        }
        return list.toArray(new String[0]);
    }

    /** (Re)builds the pieces or choices of the current question; false when there is none. */
    public boolean PrepareQuestion() {
        if (current == null) {
            return false;
        }
        int i = current.index;
        ordered = new ArrayList<>();
        switch (current.type) {
            case 0:
            case 3:
            case 8:
                answer = reading(i);
                ordered = chars(answer);
                pieces = withExtras(ordered);
                break;
            case 4:
                answer = ToolKit.kanatoromaji(reading(i)).toLowerCase();
                ordered = syllables(reading(i));
                pieces = withExtras(ordered);
                break;
            case 2:
            case 5:
                answer = plain(current.sentence);
                for (String segment : current.sentence.split("/")) {
                    if (!segment.isEmpty()) {
                        ordered.add(segment);
                    }
                }
                pieces = shuffled(ordered);
                break;
            default:
                choiceIds = choices(i, current.type == 7);
                rightIdx = 0;
                while (choiceIds[rightIdx] != i) {
                    rightIdx++;
                }
                break;
        }
        return true;
    }

    // ---- shared answers of the current question ----

    private int rightIndex() {
        return current == null ? -1 : current.index;
    }

    private String rightExplain() {
        return current == null ? "" : book.ReadDecryptExplain(current.index);
    }

    private boolean matches(String input) {
        return answer.equalsIgnoreCase(input.replace(" ", ""));
    }

    private boolean startsWith(String input) {
        return answer.toLowerCase().startsWith(input.replace(" ", "").toLowerCase());
    }

    /** Ends the current question with its answer. */
    private void finish(boolean right) {
        if (current == null) {
            return;
        }
        if (!training) {
            book.recordAnswer(current.index, right);
        }
        queue.remove(current);
        if (!right && !removeWrong) {
            queue.add(current);
        }
        current = null;
    }

    // type 0
    public int GetRightNoteBookIdx() { return rightIndex(); }

    public String GetRightExplain() { return rightExplain(); }

    public String GetSpellAnswer() { return answer; }

    public String[] GetSpellChoices() { return pieces.clone(); }

    public String[] GetOrderedChoices() { return ordered.toArray(new String[0]); }

    public boolean CheckChoiceMatch(String input) { return matches(input); }

    public boolean AnswerStartWithS(String input) { return startsWith(input); }

    public void MoveToNextQuestion(boolean right) { finish(right); }

    // type 1
    /** The sentence with the word to find in brackets, e.g. "私は[学生]です。". */
    public String GetQuestionSentence() {
        if (current == null || current.sentence == null) {
            return "";
        }
        String word = base(book.ReadWord(current.index));
        String sentence = plain(current.sentence);
        int at = sentence.indexOf(word);
        return sentence.substring(0, at) + "[" + word + "]" + sentence.substring(at + word.length());
    }

    public String GetQuestionTranslation() { return translation(); }

    public int[] GetSentenceChoices() { return choiceIds.clone(); }

    public int GetRightIdx() { return rightIdx; }

    public void RemoveOneChoice(int idx, boolean right) { finish(right); }

    // type 2
    public int GetRightNoteBookIdxCombine() { return rightIndex(); }

    public String GetRightExplainCombine() { return rightExplain(); }

    public String GetCombineAnswer() { return answer; }

    public String GetCombineAnswerTranslation() { return translation(); }

    public String[] GetCombineChoices() { return pieces.clone(); }

    public String[] GetOrderedCombineChoices() { return ordered.toArray(new String[0]); }

    public boolean CheckCombineChoiceMatch(String input) { return matches(input); }

    public boolean AnswerStartWith(String input) { return startsWith(input); }

    public void MoveToNextQuestionCombine(boolean right) { finish(right); }

    // type 3
    public int GetRightNoteBookIdxM() { return rightIndex(); }

    public String GetRightExplainM() { return rightExplain(); }

    public String GetSpellAnswerM() { return answer; }

    public String[] GetSpellChoicesM() { return pieces.clone(); }

    public String[] GetOrderedChoicesM() { return ordered.toArray(new String[0]); }

    public boolean CheckChoiceMatchM(String input) { return matches(input); }

    public boolean AnswerStartWithM2(String input) { return startsWith(input); }

    public void MoveToNextQuestionM(boolean right) { finish(right); }

    // type 4
    public int GetRightNoteBookIdxR() { return rightIndex(); }

    public String GetRightExplainR() { return rightExplain(); }

    public String GetSpellAnswerR() { return answer; }

    public String[] GetSpellChoicesR() { return pieces.clone(); }

    public String[] GetOrderedChoicesR() { return ordered.toArray(new String[0]); }

    /** The romaji of the cards, or the kana the romaji keyboard turns typed letters into. */
    public boolean CheckChoiceMatchR(String input) { return matches(ToolKit.kanatoromaji(input)); }

    public void MoveToNextQuestionR(boolean right) { finish(right); }

    // type 5
    public int GetRightNoteBookIdxCombineM() { return rightIndex(); }

    public String GetRightExplainCombineM() { return rightExplain(); }

    public String GetCombineAnswerM() { return answer; }

    public String GetCombineAnswerTranslationM() { return translation(); }

    public String[] GetCombineChoicesM() { return pieces.clone(); }

    public String[] GetOrderedCombineChoicesM() { return ordered.toArray(new String[0]); }

    public boolean CheckCombineChoiceMatchM(String input) { return matches(input); }

    public boolean AnswerStartWithM(String input) { return startsWith(input); }

    public void MoveToNextQuestionCombineM(boolean right) { finish(right); }

    // type 6
    public int GetRightNoteBookIdxC() { return rightIndex(); }

    /** The sentence to play (no blank). */
    public String GetQuestionSentenceC() { return current == null || current.sentence == null ? "" : plain(current.sentence); }

    public int[] GetSentenceChoicesC() { return choiceIds.clone(); }

    public int GetRightIdxC() { return rightIdx; }

    public void RemoveOneChoiceC(int idx, boolean right) { finish(right); }

    // type 7
    public int GetRightNoteBookIdxKC() { return rightIndex(); }

    public int[] GetKanjiChoicesKC() { return choiceIds.clone(); }

    public int GetRightIdxKC() { return rightIdx; }

    public void RemoveOneChoiceKC(int idx, boolean right) { finish(right); }

    // type 8
    public int GetRightNoteBookIdxKS() { return rightIndex(); }

    public String GetSpellAnswerKS() { return answer; }

    public boolean CheckChoiceMatchKS(String input) { return matches(input); }

    public boolean AnswerStartWithKS(String input) { return startsWith(input); }

    public void MoveToNextQuestionKS(boolean right) { finish(right); }

    // ---- building questions ----

    private static boolean isSentenceType(int type) {
        return type == 1 || type == 2 || type == 5 || type == 6;
    }

    /** Queues method type for word id when it suits the word and is not queued yet. */
    private void add(int id, int type, Set<String> queued) {
        if (id < 0 || id >= book.ShowSize() || !queued.add(id + ":" + type)) {
            return;
        }
        String word = base(book.ReadWord(id));
        Item item = new Item();
        item.index = id;
        item.type = type;
        boolean fits;
        switch (type) {
            case 0:
            case 4:
                fits = !reading(id).isEmpty();
                break;
            case 3:
                fits = !reading(id).isEmpty() && !book.ReadDecryptExplain(id).trim().isEmpty();
                break;
            case 7:
                fits = NoteBook.hasKanji(word) && book.ShowSize() > 1;
                break;
            case 8:
                fits = NoteBook.hasKanji(word);
                break;
            default:
                item.sentence = sentenceFor(word);
                fits = item.sentence != null && (type == 2 || type == 5 || book.ShowSize() > 1);
                break;
        }
        if (fits) {
            queue.add(item);
        }
    }

    private String sentenceFor(String word) {
        if (word.isEmpty()) {
            return null;
        }
        for (String sentence : sentences.keySet()) {
            if (plain(sentence).contains(word)) {
                return sentence;
            }
        }
        return null;
    }

    private String translation() {
        return current == null || current.sentence == null ? "" : sentences.get(current.sentence);
    }

    /** The word's kana: the kana of a "kanji|kana" word, else the word itself (a kana word, or ruby markup's reading). */
    private String reading(int i) {
        String word = book.ReadWord(i);
        String[] halves = word.split("\\|");
        if (halves.length == 2) {
            return halves[1];
        }
        return word.contains("{") || !NoteBook.hasKanji(word) ? ToolKit.pure_voice_split(word) : "";
    }

    /** The written word without ruby markup: "学生|がくせい" gives 学生, {base;reading} gives base. */
    private static String base(String word) {
        return AppUtils.splitBeforePipe(word).replaceAll("\\{([^;{}]*);[^{}]*\\}", "$1");
    }

    private static String plain(String sentence) {
        return sentence.replace("/", "");
    }

    private static List<String> chars(String text) {
        List<String> list = new ArrayList<>();
        text.codePoints().forEach(c -> list.add(new String(Character.toChars(c))));
        return list;
    }

    /** Romaji syllables of a kana text, a small kana joined to the one before it, a small tsu to the one after it. */
    private static List<String> syllables(String kana) {
        List<String> units = new ArrayList<>();
        for (String c : chars(kana)) {
            String last = units.isEmpty() ? "" : units.get(units.size() - 1);
            if (!units.isEmpty() && ("ゃゅょャュョぁぃぅぇぉァィゥェォ".contains(c) || last.endsWith("っ") || last.endsWith("ッ"))) {
                units.set(units.size() - 1, units.get(units.size() - 1) + c);
            } else {
                units.add(c);
            }
        }
        List<String> romaji = new ArrayList<>();
        for (String unit : units) {
            romaji.add(ToolKit.kanatoromaji(unit).toLowerCase());
        }
        return romaji;
    }

    /** The answer's pieces plus pieces of other shown words, shuffled. */
    private String[] withExtras(List<String> answerPieces) {
        List<String> pool = new ArrayList<>();
        for (int i = 0; i < book.ShowSize(); i++) {
            if (i == current.index) {
                continue;
            }
            if (current.type == 4) {
                pool.addAll(syllables(reading(i)));
            } else {
                pool.addAll(chars(reading(i)));
            }
        }
        pool.removeAll(answerPieces);
        Collections.shuffle(pool, random);
        List<String> all = new ArrayList<>(answerPieces);
        for (String piece : new LinkedHashSet<>(pool)) {
            if (all.size() >= Math.max(SPELL_PIECES, answerPieces.size() + 2)) {
                break;
            }
            all.add(piece);
        }
        return shuffled(all);
    }

    private String[] shuffled(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.shuffle(copy, random);
        return copy.toArray(new String[0]);
    }

    /** The right word and up to three other shown words (kanji words first when asked), shuffled. */
    private int[] choices(int right, boolean kanjiFirst) {
        List<Integer> others = new ArrayList<>();
        for (int i = 0; i < book.ShowSize(); i++) {
            if (i != right && !base(book.ReadWord(i)).equals(base(book.ReadWord(right)))) {
                others.add(i);
            }
        }
        Collections.shuffle(others, random);
        if (kanjiFirst) {
            others.sort((a, b) -> Boolean.compare(!NoteBook.hasKanji(book.ReadWord(a)), !NoteBook.hasKanji(book.ReadWord(b))));
        }
        List<Integer> ids = new ArrayList<>(others.subList(0, Math.min(CHOICE_COUNT - 1, others.size())));
        ids.add(right);
        Collections.shuffle(ids, random);
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
