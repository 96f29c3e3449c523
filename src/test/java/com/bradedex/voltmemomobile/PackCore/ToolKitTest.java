/*
 * Tests ToolKit on variants of the shared sample book. Sync merges a remote book and a local book
 * into a third file. SpeicalUpgrade brings an old user book's version and lesson numbers in line
 * with a reference book while keeping each word's recite data.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolKitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void syncKeepsTheLaterAnswerAndBothSidesWords() throws Exception {
        String local = NoteBookTest.write(tmp.newFile("local.cbk"), NoteBookTest.BOOK
                .replace("note\t\t本|ほん\t【名】 书\t2\n", "note\t\t本|ほん\t【名】 书\t2\tw\t\t0\t0\t100\t100\t0\t1\n"));
        // The remote copy sets lesson 1's turn to 3, gives 本 different trailing fields from the
        // local copy, and adds 先生. The merged book shows the remote's turn, its 200 for
        // ReadAnyTimeT and its empty mark, plus 先生.
        String remote = NoteBookTest.write(tmp.newFile("remote.cbk"), NoteBookTest.BOOK
                .replace("lesson\t1\t0", "lesson\t1\t3")
                .replace("note\t\t本|ほん\t【名】 书\t2\n", "note\t\t本|ほん\t【名】 书\t2\t\t\t0\t1\t900\t200\t1\t0\n")
                .replace("end\n", "note\t\t先生|せんせい\t\t1\nend\n"));
        String out = new File(tmp.getRoot(), "out.cbk").getPath();
        assertEquals(0, ToolKit.Sync(out, remote, local));

        NoteBook merged = new NoteBook();
        assertTrue(merged.BinaryRead(out));
        assertTrue(merged.WordExist("先生|せんせい"));
        assertEquals(3, merged.ScheduleTurn(merged.LessonToIndex(1)));
        merged.ScheduleAct(new int[]{2}, 0);
        assertEquals("本|ほん", merged.ReadWord(0));
        assertEquals(200, merged.ReadAnyTimeT(0));
        assertEquals("", merged.ReadPureMark(0));
        // A missing remote file gives 1 instead of 0.
        assertEquals(1, ToolKit.Sync(out, out + ".missing", local));
    }

    @Test
    public void specialUpgradeShiftsLessonsAndKeepsProgress() throws Exception {
        String user = NoteBookTest.write(tmp.newFile("user.cbk"), NoteBookTest.BOOK
                .replace("version\t3", "version\t0")
                .replace("note\t\t学生|がくせい\t【名】 学生\t1\n", "note\t\t学生|がくせい\t【名】 学生\t1\t\t\t0\t2\t500\t400\n"));
        String reference = NoteBookTest.write(tmp.newFile("ref.cbk"), NoteBookTest.BOOK
                .replace("lesson\t1\t0\t0\t第一课\nlesson\t2\t2\t0\t第二课", "lesson\t25\t0\t0\t第二十五课\nlesson\t26\t0\t0\t第二十六课"));
        assertEquals(0, ToolKit.SpeicalUpgrade(user, reference, 1));

        NoteBook upgraded = new NoteBook();
        assertTrue(upgraded.BinaryRead(user));
        assertEquals(3, upgraded.GetFileDataVersion(user));
        // The user's lesson 2, with turn 2, now answers as lesson 26, since the reference's turns
        // are all 0; 学生 keeps its recite time of 500.
        assertEquals(2, upgraded.ScheduleTurn(upgraded.LessonToIndex(26)));
        assertEquals(500, upgraded.ReadReciteTimeT(1));
    }
}
