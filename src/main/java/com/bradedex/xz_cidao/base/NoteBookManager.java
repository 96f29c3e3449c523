/*
 * Keeps the learning notebook, its tone library and the current lesson progress as shared static
 * state. getNoteBook creates all three together the first time: it sets the notebook's voice
 * directory and voice list, then builds the ToneLib and a new LessonProgress. openUserBooks points
 * the notebook and the collect book at the signed-in account's files. applyFilter turns negative
 * codes into named filters or scheduled acts on that notebook, and release disposes the notebook
 * and the tone library.
 */
package com.bradedex.xz_cidao.base;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToneLib;
import com.bradedex.xz_cidao.module.LessonProgress;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import app.data.FileHelper;

public class NoteBookManager {

    private static NoteBook noteBook;
    private static ToneLib toneLib;
    /**
     * Public and replaced only when getNoteBook creates a notebook; release leaves it in place
     * until the next creation.
     */
    public static LessonProgress session;

    public static NoteBook getNoteBook() {
        if (noteBook == null) {
            noteBook = new NoteBook();
            noteBook.Initial();
            noteBook.SetVoiceDir(AppUtils.getVoiceDir());
            noteBook.OpenVocList(AppUtils.getVoiceHashListDir());
            getToneLib();
            session = new LessonProgress();
        }
        return noteBook;
    }

    /**
     * Opens the signed-in account's books for the main screen: the collect files are ensured
     * first (an account new on this device takes over the bundled books), then the book chosen
     * last (survey, book chooser) and the collected words; a book another account had open is
     * replaced.
     */
    public static void openUserBooks() {
        AppUtils.ensureCollectFiles();
        String bookName = UserPrefs.getLastNotebookName();
        // Compares the full path built from the external directory, the saved book name and the
        // book suffix with the open notebook's name, so the switch happens only when they differ.
        // The getNoteBook call creates the notebook if it does not exist yet.
        if (!(FileHelper.getExternalDir() + bookName + AppConstants.cbkFileSuffix).equals(getNoteBook().GetBookName())) {
            AppUtils.switchNotebook(bookName);
        }
        // getInstance opens the collect book if none is open. If its name is not the current
        // collect path, it is released so the next getInstance opens the file at the right path.
        if (!AppUtils.getCollectPath().equals(NoteBookHolder.getInstance().GetBookName())) {
            NoteBookHolder.releaseInstance();
        }
    }

    public static ToneLib getToneLib() {
        if (toneLib == null) {
            toneLib = new ToneLib();
            toneLib.Initial();
        }
        return toneLib;
    }


    /**
     * Reads the fields directly rather than through getNoteBook, so this check never creates a
     * notebook. It returns true before the first getNoteBook, when the session has no lessons, or
     * when the notebook is empty.
     */
    public static boolean isNothingToLearn() {
        if (NoteBookManager.session == null || NoteBookManager.session.getLessonCount() == 0) {
            return true;
        }

        if (NoteBookManager.noteBook == null || NoteBookManager.noteBook.Size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Codes -5, -6 and -10 to -13 call RestartShowEnd and then a named AdvanceFilter. -3 and -9
     * pass the same code in a one-element array to ScheduleAct with 1. Any other value, including
     * 0 and positives, only makes sure the notebook exists.
     */
    public static void applyFilter(int lesson_filter_type) {
        NoteBook notebook = getNoteBook();
        // Negative codes select a named filter or a scheduled act
        switch (lesson_filter_type) {
            case -5: {
                notebook.RestartShowEnd();
                notebook.AdvanceFilter("show_mark_in_order");
                break;
            }
            case -6: {
                notebook.RestartShowEnd();
                notebook.AdvanceFilter("words_of_today");
                break;
            }
            case -3:{
                notebook.ScheduleAct(new int[]{-3}, 1);
                break;
            }
            case -9: {
                notebook.ScheduleAct(new int[]{-9}, 1);
                break;
            }
            case -11: {
                notebook.RestartShowEnd();
                notebook.AdvanceFilter("front_derive_words_among_learned");
                break;
            }
            case -12: {
                notebook.RestartShowEnd();
                notebook.AdvanceFilter("tail_derive_words_among_learned");
                break;
            }
            case -10: {
                notebook.RestartShowEnd();
                notebook.AdvanceFilter("similar_words_among_learned");
                break;
            }
            case -13: {
                notebook.RestartShowEnd();
                notebook.AdvanceFilter("words_in_near_day");
                break;
            }
        }
    }


    public static void release() {
        if (noteBook != null) {
            noteBook.Dispose();
            noteBook = null;

            // toneLib is non-null here, because getNoteBook creates it along with the notebook and
            // this method clears both together.
            toneLib.Dispose();
            toneLib = null;
        }
    }
}
