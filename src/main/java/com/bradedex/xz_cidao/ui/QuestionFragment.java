/*
 * Shows the questions of one tag as a list and keeps that list in step with question events posted
 * on the default EventBus. onCreate reads the tag from the arguments, initViews builds an empty
 * list and its adapter, and onViewCreated then registers the fragment for events until onDestroy.
 * A QuestionsLoadedEvent fills the list from the host activity's items. Update, send, delete and
 * solve events then patch single entries by question id. Tapping a card opens the question's
 * detail in the host activity.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.AnswerQuestionAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.QuestionUpdatedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.QuestionDeletedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.QuestionsLoadedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.QuestionSentEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.QuestionSolvedEvent;
import com.bradedex.xz_cidao.ui.widget.QuestionSyncHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class QuestionFragment extends Fragment implements AnswerQuestionAdapter.ItemClickListener {
	/**
	 * Argument key that newInstance writes the tag under and onCreate reads it back from.
	 */
	public static final String QUESTION_TAG_KEY = "FragmentQuestion.question_tag";

	private AnswerQuestionAdapter adapter;
	private RecyclerView recyclerView;
	private ActivityAnswerQuestion activity;
	private int questionTag;
	/**
	 * Items of the host activity whose tag equals questionTag, in display order; every edit to it
	 * below is followed by an adapter notification.
	 */
	private List<AnswerQuestionItem> questions;

	/**
	 * create an instance of this fragment.
	 */
	public static QuestionFragment newInstance(int questionTag) {
		QuestionFragment fragment = new QuestionFragment();
		Bundle args = new Bundle();
		args.putInt(QuestionFragment.QUESTION_TAG_KEY, questionTag);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * load questions for this tag.
	 */
	private void loadQuestions() {
		// With no items yet the list stays empty; a later QuestionsLoadedEvent runs this again.
		if (null == activity.getQuestionItems())
			return;

		// Appends in the activity's order; e.g. tags [1, 2, 1] with questionTag 1 add the first
		// and third items.
		for (AnswerQuestionItem item : activity.getQuestionItems()) {
			if (questionTag == item.getQuestionTag()) {
				questions.add(item);
			}
		}
	}

	private void initViews(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);
		// The host must be an ActivityAnswerQuestion, or this cast throws ClassCastException.
		activity = (ActivityAnswerQuestion) getActivity();

		questions = new ArrayList<>();
		adapter = new AnswerQuestionAdapter(getContext());
		adapter.setOnItemClickListener(this);
		adapter.setItemsSilently(questions);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		// onViewCreated runs again each time the view is rebuilt while the fragment lives on, and
		// unregister happens only in onDestroy, so this check avoids a second registration.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onItemClick(View v, int position) {
		if (v.getId() == R.id.item_question_card) {
			// position indexes questions, the same list the adapter was given.
			AnswerQuestionItem item = questions.get(position);

			// The teacher-update time is stored only when the item has both control info and
			// content, but the QuestionUpdatedEvent is posted either way.
			if (QuestionSyncHelper.needsUpdate(item)) {
				if (null != item.getCommentInfo() && null != item.getCommentInfo().getHint()) {
					UserPrefs.setLastCheckTeacherUpdateTime(item.getQuestionId(), item.getCommentInfo().getHint());
				}
				EventBus.getDefault().post(new QuestionUpdatedEvent(item));
			}
			activity.openQuestionDetail(item, position);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is null unless the fragment came from newInstance, so this line needs
		// that factory.
		questionTag = getArguments().getInt(QUESTION_TAG_KEY);
	}

	public void onEvent(QuestionUpdatedEvent data) {

		if (null != data.item) {
			// No tag check here: the item is replaced by question id wherever it appears in this
			// list.
			int idx = activity.indexOfQuestion(questions, data.item.getQuestionId());
			if (idx >= 0) {
				questions.set(idx, data.item);
				adapter.notifyItemChanged(idx);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_question_type, container,
				false);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(QuestionsLoadedEvent data) {
		// A false flag is ignored; notification is skipped while the list is still empty.
		if (data.flag) {
			loadQuestions();
			if (questions.size() != 0 && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onEvent(QuestionSentEvent data) {
		if (null != data.item) {
			int idx = activity.indexOfQuestion(questions, data.item.getQuestionId());
			// The item is listed here but now carries another tag, so it leaves this list.
			if (idx >= 0 && data.item.getQuestionTag() != questionTag) {
				// delete the data item
				questions.remove(idx);
				adapter.notifyDataSetChanged();
			} else if (data.item.getQuestionTag() != questionTag) {
				return;
			} else {
				// Same tag: new items go to the top through setItems, and known ones are moved to
				// the top; both scroll to show it.
				if (idx < 0) {
					// not yet in this list: insert it at the top
					questions.add(0, data.item);
					adapter.setItems(questions);
					recyclerView.smoothScrollToPosition(0);
				} else {
					// reset the item to first
					questions.remove(idx);
					questions.add(0, data.item);
					adapter.notifyDataSetChanged();
					recyclerView.smoothScrollToPosition(0);
				}
			}
		}
	}

	/**
	 * A QuestionDeletedEvent drops the item from this tag's list; items not present are ignored.
	 */
	public void onEvent(QuestionDeletedEvent data) {

		if (null != data.item) {
			if (data.item.getQuestionTag() != questionTag)
				return;
			int idx = activity.indexOfQuestion(questions, data.item.getQuestionId());
			if (idx >= 0) {
				// delete the data item
				questions.remove(idx);
				adapter.notifyDataSetChanged();
			}
		}

	}

	public void onEvent(QuestionSolvedEvent data) {
		if (null != data.item) {
			if (data.item.getQuestionTag() != questionTag)
				return;
			int idx = activity.indexOfQuestion(questions, data.item.getQuestionId());
			if (idx >= 0) {
				// Replaced in place, so the item keeps its position, unlike a sent item, which
				// moves to the top.
				questions.set(idx, data.item);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
