/*
 * Shows the notebook's words in a ListView; a tap expands that row in WordListAdapter and plays
 * the word through NetHolder. The adapter keeps the single expanded row in expandedPosition, which
 * this fragment sets on each tap before asking the list to redraw.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NetHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WordListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WordListFragment extends Fragment implements AdapterView.OnItemClickListener {
    protected ListView wordListView;
    protected WordListAdapter wordAdapter;


    public WordListFragment() {
        // Required empty public constructor
    }

    public static WordListFragment newInstance() {
        WordListFragment fragment = new WordListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view){
        wordListView = (ListView) view.findViewById(R.id.wordListView);
        // The adapter gets the list view as well as the activity, and it reads its words from the
        // current NoteBookManager notebook.
        wordAdapter = new WordListAdapter(getActivity(), wordListView);
        wordAdapter.setNoteBook(NoteBookManager.getNoteBook());
        wordListView.setAdapter(wordAdapter);
        wordListView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // -1 means no row is expanded. Tapping the expanded row collapses it, and tapping another
        // row moves the expansion, e.g. with row 2 open, a tap on 2 gives -1 and a tap on 4 gives
        // 4.
        if (wordAdapter.expandedPosition == position) {
            wordAdapter.expandedPosition = -1;
        } else {
            wordAdapter.expandedPosition = position;
        }
        wordAdapter.notifyDataSetChanged();
        wordListView.invalidateViews();

        // Playback runs on every tap, including a tap that collapses the row.
        NetHolder.getInstance().play(NoteBookManager.getNoteBook().ReadWord(position));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_learn_words, container, false);
        initViews(view);
        return view;
    }
}
