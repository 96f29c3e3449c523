package com.bradedex.voltmemomobile.PackCore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * A recite (learning) round over shown notebook words. Each word must be answered right
 * repeatTimes times ("repeat_three": at least 3); words are asked in turn from a window of the
 * first maxDisplay words still to learn. ApplyChange writes the results into the notebook's
 * recite schedule: a word answered wrong at least once counts as wrong, a finished one as right.
 */
public class Recite {

    private static class Item {
        int index;
        int left;
        boolean wrong;
    }

    private NoteBook book;
    private final ArrayList<Item> items = new ArrayList<>();
    private final ArrayList<Item> done = new ArrayList<>();
    private final Set<Integer> lessons = new HashSet<>();
    private int maxDisplay = 1;
    private int current;
    private final Random random = new Random();

    public void Initial() {
        book = null;
        items.clear();
        done.clear();
        lessons.clear();
        current = 0;
    }

    public void Dispose() {
        Initial();
    }

    /**
     * Starts a round over the shown words ids of book; incList are the lesson numbers whose
     * review count IncreaseReviewTurn raises.
     */
    public void Set(NoteBook book, int[] ids, int repeatTimes, int maxDisplay, String strategy, int[] incList) {
        Initial();
        this.book = book;
        this.maxDisplay = Math.max(1, maxDisplay);
        int repeat = "repeat_three".equals(strategy) ? Math.max(3, repeatTimes) : Math.max(1, repeatTimes);
        for (int id : ids) {
            if (id >= 0 && id < book.ShowSize()) {
                Item item = new Item();
                item.index = id;
                item.left = repeat;
                items.add(item);
            }
        }
        for (int lesson : incList) {
            lessons.add(lesson);
        }
    }

    /** The answers still needed to finish the round. */
    public int GetDataSize() {
        int n = 0;
        for (Item item : items) {
            n += item.left;
        }
        return n;
    }

    public String RightWordGet() {
        return items.isEmpty() ? "" : book.ReadWord(items.get(current).index);
    }

    public String RightExplainGet() {
        return items.isEmpty() ? "" : book.ReadDecryptExplain(items.get(current).index);
    }

    /** The explanation of another shown word, as the wrong choice ("" when the book has no other). */
    public String WrongExplainGet() {
        if (items.isEmpty() || book.ShowSize() < 2) {
            return "";
        }
        int right = items.get(current).index;
        String rightExplain = book.ReadDecryptExplain(right);
        for (int tries = 0; tries < 20; tries++) {
            int other = random.nextInt(book.ShowSize());
            String explain = book.ReadDecryptExplain(other);
            if (other != right && !explain.equals(rightExplain)) {
                return explain;
            }
        }
        return "";
    }

    public void ChooseRight() {
        if (items.isEmpty()) {
            return;
        }
        Item item = items.get(current);
        item.left--;
        if (item.left <= 0) {
            items.remove(current);
            done.add(item);
        } else {
            current++;
        }
        if (current >= Math.min(maxDisplay, items.size())) {
            current = 0;
        }
    }

    public void ChooseWrong() {
        if (items.isEmpty()) {
            return;
        }
        items.get(current).wrong = true;
        current++;
        if (current >= Math.min(maxDisplay, items.size())) {
            current = 0;
        }
    }

    /** Writes the answers given so far into the notebook (each answer once). */
    public void ApplyChange() {
        for (Item item : done) {
            book.recordAnswer(item.index, !item.wrong);
        }
        done.clear();
        for (Item item : items) {
            if (item.wrong) {
                book.recordAnswer(item.index, false);
                item.wrong = false;
            }
        }
    }

    public void IncreaseReviewTurn() {
        if (book != null) {
            book.increaseReview(lessons);
        }
    }

    /** The words of the round still to learn. */
    public String[] GetToReciteWords() {
        String[] words = new String[items.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = book.ReadWord(items.get(i).index);
        }
        return words;
    }
}
