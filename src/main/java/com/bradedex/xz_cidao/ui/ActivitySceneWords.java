/*
 * Lists the words of one scene or one lesson from the shared notebook. Tapping a word expands it
 * and plays its audio, and long-pressing starts multi-selection in a contextual action bar.
 * onCreate finishes early when NoteBookManager reports nothing to learn; otherwise it reads the
 * scene and lesson indexes from the intent and schedules, sorts and filters the notebook before
 * initViews binds the list adapter to that same notebook. Selection state lives both here
 * (selectionMode, actionMode) and in the adapter's selectionMode and checked set;
 * enterSelectionMode, exitSelectionMode and onDestroyActionMode keep the two in step. The adapter
 * reports through SelectionListener, and onSelectionDelete copies the chosen words into the
 * notebook held by NoteBookHolder.
 */
package com.bradedex.xz_cidao.ui;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.NetHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.widget.ListSelectionAdapter;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter;
import app.data.FileHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ActivitySceneWords extends AppCompatActivity implements AdapterView.OnItemClickListener,
        ListSelectionAdapter.SelectionListener {

    /**
     * Both come from intent extras; lessonIndex of zero or less means the whole scene is
     * scheduled, and a positive value schedules that one lesson.
     */
    private int sceneIndex = 0;
    private int lessonIndex = 0;
    protected ListView listView;
    protected WordListAdapter wordAdapter;
    private boolean selectionMode;
    private ActionMode actionMode = null;

    /**
     * Menu items open confirmation dialogs; returning true marks the click as handled.
     */
    private class SelectionCallback implements ActionMode.Callback {
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    showDeleteWordsDialog();
                    return true;
                case R.id.menu_add:
                    showAddToNotebookDialog();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.pick_word_selection_menu, menu);
            // Hides only the item at index 1 of the inflated selection menu and leaves the rest
            // visible.
            for (int i = 0; i < menu.size(); i++) {
                if (i == 1) menu.getItem(i).setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectionMode = false;
            wordAdapter.selectionMode = false;
            wordAdapter.clearChecked();
            actionMode = null;
        }
    }

    private void exitSelectionMode() {
        selectionMode = false;
        wordAdapter.selectionMode = false;
        wordAdapter.clearChecked();
        // finish() triggers onDestroyActionMode, which repeats the reset; the null check keeps
        // this callable when no bar is open.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * The first checked word opens the action bar and unchecking the last one closes it. While it
     * is open, the title shows the count, e.g. three checked gives "选中3词".
     */
    private void toggleItemSelection(int position) {
        wordAdapter.toggleChecked(position);
        boolean isChecked = wordAdapter.getCheckedCount() > 0;
        if (isChecked && actionMode == null) {
            enterSelectionMode();
        } else if (!isChecked && actionMode != null) {
            exitSelectionMode();
        }
        if (actionMode != null) {
            String title = String.format("选中%d词", wordAdapter.getCheckedCount());
            actionMode.setTitle(title);
        }
    }

    private void restoreBookSelection() {
        // restore book order
        String currentOrderPath = AppUtils.getOrderListPath(FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()));
        // The saved order list is looked up by the base name of the current book; RetreatShowLevel
        // runs only if selecting with that list succeeds.
        if (FileHelper.fileExists(currentOrderPath)) {
            if (NoteBookManager.getNoteBook().SelectWithHashOrderList(currentOrderPath)) {
                NoteBookManager.getNoteBook().RetreatShowLevel();
            }
        }
    }


    private void enterSelectionMode() {
        selectionMode = true;
        wordAdapter.selectionMode = true;
        actionMode = startSupportActionMode(new SelectionCallback());
    }

    private void scheduleSelectedWords() {
        int[] wordsToLearn;
        // A whole scene takes the first getNumberCount entries of getLessonNumbers, and get throws
        // if that list is shorter; a lesson gives a one-element array, e.g. lessonIndex 4 gives
        // {4}.
        if (lessonIndex <= 0) {
            int wordsInScene = NoteBookManager.session.getNumberCount(this.sceneIndex);
            ArrayList<Integer> testedWordIds = NoteBookManager.session.getLessonNumbers(this.sceneIndex);
            wordsToLearn = new int[wordsInScene];
            for (int i = 0; i < wordsToLearn.length; i++) {
                wordsToLearn[i] = testedWordIds.get(i);
            }
        } else {
            wordsToLearn = new int[1];
            wordsToLearn[0] = lessonIndex;
        }
        // The scheduled words get a due offset from UserPrefs. The shown range, 0 to ShowSize(),
        // is then sorted, the saved order list is reapplied, and the lesson filter runs last.
        int nDaysOfDueTime = UserPrefs.getStubZero();
        NoteBook book = NoteBookManager.getNoteBook();
        book.ScheduleAct(wordsToLearn, nDaysOfDueTime);
        book.Sort(0, book.ShowSize(), 1);
        restoreBookSelection();
        book.AdvanceFilter("sort_lesson_in_number");
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.contentListView);
        wordAdapter = new WordListAdapter(this, listView);
        wordAdapter.setNoteBook(NoteBookManager.getNoteBook());
        wordAdapter.listener = this;
        listView.setAdapter(wordAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleItemSelection(position);
                return true;
            }
        });

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("单词一览");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //handle toolbar shadow under v21
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < 21) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }
    }

    /**
     * Clears state before the intent extras are applied.
     */
    private void resetState() {
        sceneIndex = 0;
        lessonIndex = 0;
        selectionMode = false;
    }

    /**
     * On confirm the dialog calls the adapter's deleteSelected and leaves selection mode; cancel
     * only dismisses it.
     */
    public void showAddToNotebookDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        int wordsToAdd = wordAdapter.getCheckedCount();
        String title = "添加单词到生词本";
        builder.title(title);
        builder.negativeText("取消").positiveText("添加").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                wordAdapter.deleteSelected();
                exitSelectionMode();
            }
        });
        builder.cancelable(true);
        MaterialDialog deleteDialog = builder.build();
        deleteDialog.show();
    }

    /**
     * On confirm it calls the adapter's submitSelected, leaves selection mode and refreshes the
     * list.
     */
    public void showDeleteWordsDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("删除单词").positiveText("删除");
        builder.negativeText("取消").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                wordAdapter.submitSelected();
                exitSelectionMode();
                wordAdapter.notifyDataSetChanged();
            }
        });
        builder.cancelable(true);
        MaterialDialog deleteDialog = builder.build();
        deleteDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and finishes the activity only on a second press.
        if (selectionMode) {
            exitSelectionMode();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_words);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ends before any scheduling or view setup when there is nothing to learn.
        if (NoteBookManager.isNothingToLearn()) {
            finish();
            return;
        }
        resetState();
        //handle input
        int sceneIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        int lessonIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        this.sceneIndex = sceneIndex;
        this.lessonIndex = lessonIndex;
        scheduleSelectedWords();
        // init activity details
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the expanded row collapses it (-1 means none expanded), tapping another row
        // moves the expansion, and the word at that position is played through NetHolder. In
        // selection mode a tap only toggles the check.
        if (!selectionMode) {
            if (wordAdapter.expandedPosition == position) {
                wordAdapter.expandedPosition = -1;
            } else {
                wordAdapter.expandedPosition = position;
            }
            wordAdapter.notifyDataSetChanged();
            listView.invalidateViews();
            NetHolder.getInstance().play(NoteBookManager.getNoteBook().ReadWord(position));
        } else {
            toggleItemSelection(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the current one before stats tracking resumes.
        CiDaoApplication.setCurrentActivity(this);
        StatTrackerHolder.getInstance().onActivityResumed(this);
    }

    @Override
    public void onSelectionCollect(ArrayList<Integer> selectedItems) {
    }

    @Override
    public void onSelectionDelete(ArrayList<Integer> selectedItems) {
        // Sorting then reversing puts the indexes in descending order, e.g. [2,7,5] becomes
        // [7,5,2].
        Collections.sort(selectedItems);
        Collections.reverse(selectedItems);
        int[] wordIdsWillBeDeleted = new int[selectedItems.size()];
        for (int i = 0; i < selectedItems.size(); i++) {
            wordIdsWillBeDeleted[i] = selectedItems.get(i);
        }

        NoteBook bookNoteBook = NoteBookHolder.getInstance();
        NoteBook noteBook = NoteBookManager.getNoteBook();

        int orignialCnt = bookNoteBook.Size();
        for (int i = 0; i < selectedItems.size(); i++) {
            int index = selectedItems.get(i);
            // Indexes at or beyond the notebook's shown size are skipped. The target notebook is
            // saved only when its Size() grew, so nothing is written if no word was added.
            if (index < noteBook.ShowSize()) {
                bookNoteBook.Add(noteBook.ReadWord(index), noteBook.ReadDecryptExplain(index));
            }
        }
        if (bookNoteBook.Size() > orignialCnt) {
            bookNoteBook.RestartShowEnd();
            bookNoteBook.jBookSave();
        }

        String message = String.format("已加入%d词到生词本", selectedItems.size());
        AppUtils.showLongToast(message);
    }
}
