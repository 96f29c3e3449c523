/*
 * Hosts the question list of ActivityAnswerQuestion and changes it, the activity's current index
 * and its loading, empty and error views when load, update, send, delete and solve events arrive.
 * onCreate registers with EventBus and builds the list and an adapter before any view exists, so
 * events may arrive early. onViewCreated attaches a RecyclerView and a new adapter over the same
 * list, and onDestroy unregisters. A tap records the item's hint when it needs an update, posts
 * QuestionUpdatedEvent and then asks the activity to open the detail.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.AnswerQuestionAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.QuestionSyncHelper;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Lists questions and keeps the list in step with EventBus events. questionItems starts empty and
 * is filled when a QuestionsLoadedEvent reports a load.
 */
public class QuestionTypeFragment extends Fragment implements AnswerQuestionAdapter.ItemClickListener{
    private RecyclerView recyclerView;
    private AnswerQuestionAdapter answerQuestionAdapter;
    private List<AnswerQuestionItem> questionItems;
    /**
     * Taken from getActivity(), so the fragment only works inside ActivityAnswerQuestion; the cast
     * throws otherwise.
     */
    private ActivityAnswerQuestion activity;

    /**
     * questionItems, activity and the adapter are first set in onCreate, so the event handlers do
     * not depend on the view having been created. Here the list already held is kept.
     */
    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        activity = (ActivityAnswerQuestion) getActivity();
        if (questionItems == null) questionItems = new ArrayList<>();
        // This adapter replaces the one made in onCreate, which was never attached to a
        // RecyclerView; from here on the event handlers notify this one.
        answerQuestionAdapter = new AnswerQuestionAdapter(getContext());
        answerQuestionAdapter.setOnItemClickListener(this);
        answerQuestionAdapter.setItemsSilently(questionItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(answerQuestionAdapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView(view);
    }

    @Override
    public void onItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.item_question_card: {
                // The adapter shows questionItems itself, so position indexes this list.
                final AnswerQuestionItem item = questionItems.get(position);
                if (QuestionSyncHelper.needsUpdate(item)) {
                    if (item.getCommentInfo() != null && !TextUtils.isEmpty(item.getCommentInfo().getHint())) {
                        UserPrefs.setLastCheckTeacherUpdateTime(item.getQuestionId(), item.getCommentInfo().getHint());
                    }
                    // greenrobot onEvent methods run on the posting thread, so this fragment's own
                    // QuestionUpdatedEvent handler has already replaced the row before openQuestionDetail runs.
                    EventBus.getDefault().post(new UiStateHolders.QuestionUpdatedEvent(item));
                }
                activity.openQuestionDetail(item, position);
                break;
            }
            default: break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityAnswerQuestion) getActivity();
        // The handlers and both adapters share this one list object.
        questionItems = new ArrayList<>();
        answerQuestionAdapter = new AnswerQuestionAdapter(getContext());
        answerQuestionAdapter.setItemsSilently(questionItems);
        // Registration lasts from here to onDestroy, which includes times with no view, so
        // handlers that touch recyclerView check it for null.
        EventBus.getDefault().register(this);
    }

    public void onEvent(UiStateHolders.QuestionUpdatedEvent event) {
        if (event.item != null) {
            // indexOfQuestion gives a negative value when the id is not in the list, so unknown
            // items are ignored.
            int pos = activity.indexOfQuestion(questionItems, event.item.getQuestionId());

            if (pos >= 0) {
                // Replaced in place, so only row pos is redrawn and the order is kept.
                questionItems.set(pos, event.item);
                answerQuestionAdapter.notifyItemChanged(pos);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question_type, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(UiStateHolders.QuestionsLoadedEvent flagHolder) {
        // The loading view is hidden on success and on failure alike.
        activity.loadingView.setVisibility(View.GONE);

        if (flagHolder.flag) {
            // addAll appends, so each successful load adds the activity's items after those
            // already held.
            questionItems.addAll(activity.getQuestionItems());
            if (questionItems.size() == 0) {
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.loadErrorView.setVisibility(View.GONE);
            } else {
                activity.emptyView.setVisibility(View.GONE);
                activity.loadErrorView.setVisibility(View.GONE);
                if (answerQuestionAdapter != null) {
                    answerQuestionAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // On failure only the error view is shown; the empty view keeps its current state.
            activity.loadErrorView.setVisibility(View.VISIBLE);
        }
    }

    public void onEvent(UiStateHolders.QuestionSentEvent event) {
        if (event.item != null) {
            int pos = activity.indexOfQuestion(questionItems, event.item.getQuestionId());

            // A negative pos means a new question: the current index grows by one and the item
            // goes to the top.
            if (pos < 0) {
                activity.setCurrentIndex(activity.getCurrentIndex() + 1);
                questionItems.add(0, event.item);
                answerQuestionAdapter.setItems(questionItems);
                if (activity.emptyView.getVisibility() == View.VISIBLE) {
                    activity.emptyView.setVisibility(View.GONE);
                }
                if (recyclerView != null) recyclerView.scrollToPosition(0);
            } else {
                // Removal uses event.offset, not pos, so offset must be the item's current
                // position; for example [A, B, C] with B sent at offset 1 becomes [B, A, C].
                questionItems.remove(event.offset);
                questionItems.add(0, event.item);
                answerQuestionAdapter.notifyDataSetChanged();
                if (recyclerView != null) recyclerView.scrollToPosition(0);
            }
        }
    }

    public void onEvent(UiStateHolders.QuestionDeletedEvent event) {
        if (event.item != null) {
            // The current index drops by one even when the item is not found in the list.
            activity.setCurrentIndex(activity.getCurrentIndex() - 1);
            int pos = activity.indexOfQuestion(questionItems, event.item.getQuestionId());
            if (pos >= 0) {
                questionItems.remove(pos);
                answerQuestionAdapter.notifyDataSetChanged();
            }

            answerQuestionAdapter.setItems(questionItems);
            // An emptied list shows the empty view and hides the error view.
            if(questionItems.size() == 0){
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.loadErrorView.setVisibility(View.GONE);
            }
        }
    }

    public void onEvent(UiStateHolders.QuestionSolvedEvent event) {
        if (event.item != null) {
            // Solving lowers the current index by one and keeps the item at its position rather
            // than moving it.
            activity.setCurrentIndex(activity.getCurrentIndex() - 1);
            int pos = activity.indexOfQuestion(questionItems, event.item.getQuestionId());
            if (pos >= 0) {
                questionItems.set(pos, event.item);
                answerQuestionAdapter.notifyDataSetChanged();
            }
        }
    }
}
