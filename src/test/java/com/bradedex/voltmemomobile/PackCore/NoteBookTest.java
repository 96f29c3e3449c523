/*
 * Checks NoteBook against a small book written to a temporary file. The tests cover reading,
 * adding, erasing, saving and reading back; narrowing and retreating the shown words; and how
 * Recite answers change the recite schedule. BOOK and write are shared with the other PackCore
 * tests.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoteBookTest {

    /**
     * Tab-separated lines: a header, two lessons, a scene note (C, S学校) and three words of the
     * form word|reading, explanation, lesson. The field after a lesson's number is the turn
     * ScheduleTurn returns (lesson 2 gives 2). The end line must be present for a read to succeed.
     */
    static final String BOOK = "CBK\t1\nname\tN2\ntype\tjpn\nversion\t3\n"
            + "lesson\t1\t0\t0\t第一课\nlesson\t2\t2\t0\t第二课\n"
            + "note\tC\tS学校\t1,2\t0\tm\n"
            + "note\t\t学生|がくせい\t【名】 学生\t1\n"
            + "note\t\t本|ほん\t【名】 书\t2\n"
            + "note\t\tみず\t【名】 水\t2\nend\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void addEraseSaveReopen() throws Exception {
        String path = write(tmp.newFile("n2.cbk"), BOOK);
        NoteBook book = new NoteBook();
        assertTrue(book.BinaryRead(path));
        // Size counts the scene note too (4), while WordNum counts only the three words, so the
        // first word 学生 sits at index 1.
        assertEquals(4, book.Size());
        assertEquals(3, book.WordNum());
        assertEquals("【名】 学生", book.ReadExplain(1));

        book.Add("先生|せんせい", "【名】 老师");
        // Adding a word that already exists makes no new entry: 4 + 1 - 1 gives the 4 entries seen
        // after reopening.
        book.Add("先生|せんせい", "again");
        book.EraseWord("本|ほん");
        assertTrue(book.IfChanged());
        assertTrue(book.jBookSave());
        assertTrue(ToolKit.getModifiedTimeEx(path) > 0);

        NoteBook reopened = new NoteBook();
        assertTrue(reopened.BinaryRead(path));
        assertTrue(reopened.WordExist("先生|せんせい"));
        assertFalse(reopened.WordExist("本|ほん"));
        assertEquals(4, reopened.Size());
        assertEquals(3, reopened.GetFileDataVersion(path));
        assertEquals("第二课", reopened.ScheduleLessonName(2));

        write(new File(path), BOOK.replace("end\n", ""));
        assertFalse(ToolKit.TryReadAll(path));
        assertFalse(reopened.BinaryRead(path));
    }

    @Test
    public void selectionLevels() throws Exception {
        NoteBook book = new NoteBook();
        book.BinaryRead(write(tmp.newFile("n2.cbk"), BOOK));
        book.SelectString(10, "C", false);
        // Selecting with false leaves the three words. ScheduleAct({2}, 0) then narrows them to 2
        // with 本 first, and one retreat shows all 4 entries.
        assertEquals(3, book.ShowSize());
        book.ScheduleAct(new int[]{2}, 0);
        assertEquals(2, book.ShowSize());
        assertEquals("本|ほん", book.ReadWord(0));
        book.RetreatShowLevel();
        assertEquals(4, book.ShowSize());
        book.RestartShowEnd();
        book.SelectString(10, "C", true);
        assertEquals("S学校", book.ReadWord(0));
        book.UnlockScene("学校");
        book.SetSceneMetalLevel("学校", 2);
        assertEquals(2, book.ReadBronze(0));
        assertEquals(2, book.ScheduleTurn(book.LessonToIndex(2)));
        assertEquals(-1, book.LessonToIndex(9));
    }

    @Test
    public void wordAddedDuringSelectionStaysAfterRetreat() throws Exception {
        NoteBook book = new NoteBook();
        book.BinaryRead(write(tmp.newFile("n2.cbk"), BOOK));
        book.SelectString(10, "C", false);
        book.Add("先生|せんせい", "【名】 老师");
        // The added word joins both the current selection (3 to 4) and the whole book (4 to 5).
        assertEquals(4, book.ShowSize());
        book.RetreatShowLevel();
        assertEquals(5, book.ShowSize());
    }

    @Test
    public void reciteScheduleFollowsAnswers() throws Exception {
        NoteBook book = new NoteBook();
        book.BinaryRead(write(tmp.newFile("n2.cbk"), BOOK));
        book.SelectString(10, "C", false);
        Recite recite = new Recite();
        // Two items, 学生 then 本. A right answer removes the first; 本 answered wrong stays until it
        // is answered right. After that none remain, and ApplyChange writes the results into the
        // book.
        recite.Set(book, new int[]{0, 1}, 1, 10, "", new int[]{1});
        assertEquals(2, recite.GetDataSize());
        assertEquals("学生|がくせい", recite.RightWordGet());
        recite.ChooseRight();
        assertEquals("本|ほん", recite.RightWordGet());
        recite.ChooseWrong();
        recite.ChooseRight();
        assertEquals(0, recite.GetDataSize());
        recite.ApplyChange();

        book.RestartShowEnd();
        book.ScheduleAct(new int[]{-3}, 1);
        assertEquals(1, book.ShowSize());
        assertEquals("学生|がくせい", book.ReadWord(0));
        // The 60 s slack keeps integer division from losing a day to the seconds since the answer:
        // a time of now + 86395 gives (86395 + 60) / 86400 = 1.
        int days = (book.ReadReciteTimeT(0) - NoteBook.now() + 60) / 86400;
        assertEquals(1, days);
        book.RestartShowEnd();
        book.ScheduleAct(new int[]{-9}, 0);
        assertEquals(1, book.ShowSize());
        assertEquals("本|ほん", book.ReadWord(0));
        assertEquals("w", book.ReadPureMark(0));
    }
}
