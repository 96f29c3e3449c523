/*
 * Runs MixRecite over the shared sample book with a one-line sentence file. After arranging the
 * selected words, it checks a spelling question answered wrong, which keeps its item, then a
 * sentence question answered right, which removes it and records the answer in the book.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MixReciteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wrongAnswersComeBackAndAnswersAreRecorded() throws Exception {
        NoteBook book = new NoteBook();
        book.BinaryRead(NoteBookTest.write(tmp.newFile("n2.cbk"), NoteBookTest.BOOK));
        book.SelectString(10, "C", false);
        MixRecite recite = new MixRecite();
        // The sentence file holds a sentence split by slashes, then a tab and its translation. The
        // sentence question later brackets 学生 where it occurs in that sentence.
        assertTrue(recite.PrepareData("", NoteBookTest.write(tmp.newFile("s.ifo"), "私は/学生/です。\t我是学生。\n"), ""));
        assertTrue(recite.ArrangeDataWithMethodsV2(book, new int[]{0, 1}, new int[0], new int[]{0, 4})); // 听发音输入, 看例句选单词
        assertEquals(3, recite.DataSize());

        assertTrue(recite.GenerageQuestionType());
        assertEquals(0, recite.CurrentQuestionType());
        assertEquals("がくせい", recite.GetSpellAnswer());
        assertArrayEquals(new String[]{"が", "く", "せ", "い"}, recite.GetOrderedChoices());
        assertTrue(recite.AnswerStartWithS("がく"));
        assertFalse(recite.CheckChoiceMatch("がく"));
        // A wrong answer leaves the item in place, so the count stays at 3.
        recite.MoveToNextQuestion(false);
        assertEquals(3, recite.DataSize());

        assertTrue(recite.GenerageQuestionType());
        assertEquals(1, recite.CurrentQuestionType());
        assertEquals("私は[学生]です。", recite.GetQuestionSentence());
        assertEquals("我是学生。", recite.GetQuestionTranslation());
        assertEquals(0, recite.GetSentenceChoices()[recite.GetRightIdx()]);
        recite.RemoveOneChoice(recite.GetRightIdx(), true);
        assertEquals(2, recite.DataSize());
        // After the answers, word 0 of the book carries mark w and a recite time later than now.
        assertEquals("w", book.ReadPureMark(0));
        assertTrue(book.ReadReciteTimeT(0) > NoteBook.now());
    }
}
