/*
 * Binds a list of drawable resource ids to small icon rows and draws a dotted border only around
 * the selected position. A tap first moves the selection with setSelectedPosition, then reports
 * the row view and position to the optional click listener. Positions in the skipped set are bound
 * without setting their image. setSelectedPosition, setSkippedPositions and reset each rebind
 * every row through notifyDataSetChanged.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.widget.ClickListeners;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KanaAdapter extends RecyclerView.Adapter<KanaAdapter.SmallIconViewHolder> {

    /**
     * Drawable resource ids, one per row, held by reference, so getItemCount follows the caller's
     * list.
     */
    private List<Integer> items;
    private ClickListeners.OnItemClickListener clickListener;
    private Context context;
    private LayoutInflater inflater;
    private boolean animationEnabled = false;
    private int lastAnimatedPosition = -1;
    /**
     * Starts at 0, so the first row shows the border; any value outside 0..size-1 shows it on no
     * row.
     */
    private int selectedPosition = 0;
    private Set<Integer> skippedPositions;

    public KanaAdapter(Context context, List<Integer> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = data;
        skippedPositions = new HashSet<>();
    }

    @Override
    public SmallIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.li_handwriting_kana_small_icon, parent, false);
        SmallIconViewHolder holder = new SmallIconViewHolder(view);
        // Both ImageViews are looked up once per holder, so binding does not search the layout
        // again.
        holder.dottedBorder = (ImageView) view.findViewById(R.id.dottedBorder);
        holder.smallIcon = (ImageView) view.findViewById(R.id.smallIcon);
        return holder;
    }

    private void animateIn(View v, int position) {
        // Only positions past the last animated one animate, so scrolling back does not replay the
        // slide; the delay grows 30 ms per position, e.g. position 4 starts after 120 ms.
        if (position > lastAnimatedPosition) {
            // set animation
            Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
            a.setStartOffset(30 * position);
            v.startAnimation(a);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public void onBindViewHolder(final SmallIconViewHolder holder, final int position) {
        holder.dottedBorder.setTag(String.format("%d-dottedBorder", position));
        holder.smallIcon.setTag(String.format("%d-smallIcon", position));
        // A skipped position gets no setImageResource call, so its view keeps whatever image it
        // already holds.
        if (!skippedPositions.contains(position)) {
            holder.smallIcon.setImageResource(items.get(position));
        }
        if (selectedPosition >= 0 && selectedPosition < items.size() && selectedPosition == position) {
            holder.dottedBorder.setVisibility(View.VISIBLE);
        } else {
            holder.dottedBorder.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was bound, and stores the selection
                // before the optional listener is notified.
                setSelectedPosition(position);

                if (clickListener != null) {
                    clickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    public void reset() {
        // Restores the starting state: animation may play again from the first row, row 0 is
        // selected, and every image is set on the next bind.
        this.lastAnimatedPosition = -1;
        this.selectedPosition = 0;
        this.skippedPositions.clear();
        notifyDataSetChanged();
    }

    public void setClickListener(ClickListeners.OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setSkippedPositions(Set<Integer> positions) {
        // Stores the caller's set itself, so later changes to it apply on the next bind, and reset
        // clears that same set.
        this.skippedPositions = positions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SmallIconViewHolder extends RecyclerView.ViewHolder {
        ImageView dottedBorder, smallIcon;

        public SmallIconViewHolder(View itemView) {
            super(itemView);
        }
    }
}
