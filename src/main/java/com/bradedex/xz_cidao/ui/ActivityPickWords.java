package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.LessonProgress;
import com.bradedex.xz_cidao.module.book.BookSelectListener;
import com.bradedex.xz_cidao.module.book.BookState;
import com.bradedex.xz_cidao.module.expandtabview.filter.PickWordsFilterAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the words of the self-chosen review (started by ActivityBasement for result): the book
 * and unit filter of PickWordsFilterAdapter. A chosen unit stage, or all stages of a unit, puts
 * their lesson names into NoteBookManager.session.books and returns RESULT_OK.
 */
public class ActivityPickWords extends AppCompatActivity implements BookSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_words);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("选择单词");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        PickWordsFilterAdapter adapter = new PickWordsFilterAdapter(this, new String[]{"按课选择"}, null);
        adapter.setSelectionListener(this);
        FrameLayout container = (FrameLayout) findViewById(R.id.filterContainer);
        container.addView(adapter.createView(0, container));
    }

    @Override
    public void onBookSelected(BookState bookState) {
        NoteBookManager.session.books = lessonNames(bookState);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * The lesson names of the chosen unit (bookPath, a scene title): its stage pageCount, or every
     * stage when pageCount is 0. The other kinds of choice name no lessons.
     */
    static ArrayList<String> lessonNames(BookState state) {
        ArrayList<String> names = new ArrayList<>();
        LessonProgress session = NoteBookManager.session;
        NoteBook book = NoteBookManager.getNoteBook();
        if (!"按课选择".equals(state.getBookName())) {
            return names;
        }
        for (int i = 0; i < session.getLessonCount(); i++) {
            if (!session.getTitle(i).equals(state.getBookPath())) {
                continue;
            }
            List<Integer> lessons = session.getLessonNumbers(i);
            for (int lesson : lessons) {
                if (state.getPageCount() == 0 || state.getPageCount() == lesson) {
                    names.add(book.ScheduleLessonName(lesson));
                }
            }
        }
        return names;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
