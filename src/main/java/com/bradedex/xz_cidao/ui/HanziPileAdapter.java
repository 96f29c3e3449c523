/*
 * Shows a list of HanziCard items as square HanziOverviewCell tiles in a three-column RecyclerView
 * grid. Each bind reads challenge state from the hosting activity: the cell is told whether
 * challenge mode is off and whether its position is among the matched indexes. Taps go back
 * through OnCardClickListener with the adapter position and the cell.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.zzhanzi.presentation.misc.widget.decoration.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds hanzi cards in a grid. The context passed in must be an ActivityHanziWordList, because
 * bind casts it to that class.
 */
public class HanziPileAdapter extends RecyclerView.Adapter {
    private List<HanziCard> items = new ArrayList<HanziCard>();
    private Context context;
    private OnCardClickListener onCardClickListener;

    public HanziPileAdapter(Context context) {
        this.context = context;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pile_card, parent, false);
        return new CardViewHolder(view);
    }

    /**
     * Only swaps the reference, so callers must trigger a notify call for the grid to redraw. A
     * null list makes getItemCount report 0.
     */
    public void setItems(List<HanziCard> items) {
        this.items = items;
    }

    public void setOnCardClickListener(OnCardClickListener onCardClickListener) {
        this.onCardClickListener = onCardClickListener;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CardViewHolder cardViewHolder = (CardViewHolder) holder;
        cardViewHolder.bind(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as view type gives each row its own type, so RecyclerView reuses a
        // holder only for the same position.
        return position;
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {
        private HanziOverviewCell cardView;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before any tap, because it is called without a null
                // check. The position can be RecyclerView.NO_POSITION (-1) while layout changes
                // are pending.
                int pos = getAdapterPosition();
                onCardClickListener.onCardClick(pos, cardView);
            }
        };

        private void bind(int position) {
            // Skips positions at or past the end, e.g. position 5 with 5 items.
            if (items != null && items.size() <= position) {
                return;
            }
            HanziCard card = items.get(position);
            ActivityHanziWordList activity = (ActivityHanziWordList)context;
            boolean isChallengeMatched = activity.getMatchedIndexes().contains(position);
            cardView.bind(card, !activity.isChallengeMode(), isChallengeMatched);
            ViewGroup.LayoutParams lp = cardView.getLayoutParams();
            int leftMargin = context.getResources().getDimensionPixelSize(R.dimen.zz_hanzi_overview_card_margin_dp);
            // Width and height both take the column width for three columns with the card margin,
            // which keeps the tiles square.
            lp.width = lp.height = GridSpacingDecoration.calculateColumnWidth(activity, 3, leftMargin);
            cardView.setLayoutParams(lp);
        }

        private void initViews(View view) {
            cardView = (HanziOverviewCell) view.findViewById(R.id.hanziOverviewCell);
            cardView.setOnClickListener(clickListener);
        }

        private CardViewHolder(@NonNull View itemView) {
            super(itemView);
            initViews(itemView);
        }
    }

    public interface OnCardClickListener {
        void onCardClick(int pos, HanziOverviewCell hanziCell);
    }
}
