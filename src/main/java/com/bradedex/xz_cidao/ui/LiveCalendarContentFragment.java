/*
 * Shows a list of live calendar events in a RecyclerView, scrolled to the first upcoming event,
 * and passes a tapped card's model to an OnCardClickListener. newInstance puts the event list in
 * the arguments and the listener in a field. onCreate reads the list back and, when the field is
 * empty, looks for a listener in the parent fragment and then in the activity. onCreateView
 * inflates the layout and builds the list, and the adapter reports taps to onItemClick, which maps
 * the position back to eventModels.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;
import com.bradedex.xz_cidao.ui.adapter.LiveCalendarAdapter;

import java.util.ArrayList;
import java.util.List;

public class LiveCalendarContentFragment extends Fragment implements LiveCalendarAdapter.OnItemClickListener {
    public interface OnCardClickListener {
        void onCardClick(LiveEventContentModel model);
    }

    /**
     * Replaced in onCreate by the list read from the arguments, which is null if the key is
     * missing; setupRecyclerView checks for that.
     */
    private List<LiveEventContentModel> eventModels = new ArrayList<>();

    private RecyclerView recyclerView;
    private LiveCalendarAdapter liveEventAdapter;

    private OnCardClickListener cardClickListener;

    /**
     * The listener is kept only in a field, not in the arguments, so a fragment the system
     * recreates takes its parent fragment or activity as listener when that implements
     * OnCardClickListener. models must be an ArrayList, or the cast throws.
     */
    public static LiveCalendarContentFragment newInstance(OnCardClickListener onCardClickListener, List<LiveEventContentModel> models) {
        LiveCalendarContentFragment fragment = new LiveCalendarContentFragment();
        fragment.cardClickListener = onCardClickListener;
        Bundle args = new Bundle();
        args.putParcelableArrayList("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL_LIST", (ArrayList<LiveEventContentModel>)models);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupRecyclerView(View view) {
        // With no events the list gets neither a layout manager nor an adapter, recyclerView stays
        // null and no scroll is tried.
        if (eventModels == null || eventModels.isEmpty()) {
            return;
        }

        recyclerView = view.findViewById(R.id.recyclerView);

        liveEventAdapter = new LiveCalendarAdapter(getContext());
        liveEventAdapter.setEvents(eventModels);
        liveEventAdapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(liveEventAdapter);

        // Must come after setLayoutManager, since the scroll casts the layout manager to
        // LinearLayoutManager. Example: upcoming flags false, false, true put position 2 at the
        // top; with no upcoming event nothing scrolls.
        scrollToHighlightedItem();
    }

    // Scrolls so that the first upcoming event is at the top
    private void scrollToHighlightedItem() {
        for (int i = 0; i < eventModels.size(); i++) {
            if (eventModels.get(i).upcoming) {
                ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.item_live_calendar_card: {
                // Null after the fragment is recreated if neither the parent fragment nor the
                // activity implements OnCardClickListener.
                if (cardClickListener == null) {
                    return;
                }
                // The adapter was given this same list, so its position indexes eventModels
                // directly.
                cardClickListener.onCardClick(eventModels.get(position));
            }
            default:
                return;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be built through
        // newInstance.
        eventModels = getArguments().getParcelableArrayList("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL_LIST");
        if (cardClickListener == null) {
            // The parent fragment wins over the activity when both implement the interface.
            if (getParentFragment() instanceof OnCardClickListener) {
                cardClickListener = (OnCardClickListener) getParentFragment();
            } else if (getActivity() instanceof OnCardClickListener) {
                cardClickListener = (OnCardClickListener) getActivity();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_calendar_content, container, false);

        setupRecyclerView(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
