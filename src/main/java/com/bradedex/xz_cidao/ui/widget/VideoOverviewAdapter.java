/*
 * Feeds a sticky-header list of video items grouped into sections, all read from the BookInfo
 * obtained from BookInfoHolder. BookInfo maps each flat list position to a section index, which
 * doubles as the header id, and to an index within that section's items. Item rows show a title, a
 * duration text or a download icon, and lock and divider markers chosen from unlock state and
 * position in the section. Header rows show the section name and an arrow driven by a per-section
 * expanded flag. resetExpandedStates must run before any header is drawn or expansion is queried
 * or toggled, because it is the only place that creates the flag map.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.BookInfo;
import com.bradedex.xz_cidao.module.VideoSection;
import com.bradedex.xz_cidao.tool.AppUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoOverviewAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;
    private SparseBooleanArray expandedStates;
    private BookInfo dataSource;

    /**
     * The adapter keeps the BookInfo reference taken here for its whole life.
     */
    public VideoOverviewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        initDataSource();
    }

    private boolean initDataSource() {
        dataSource = BookInfoHolder.getInstance();
        return true;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns the section index of the row, so all rows in one section share one sticky
        // header.
        return (long) dataSource.getGoodIndexOfItem(position);
    }

    public int getSectionItemCount(int position) {
        return dataSource.getGoodStartItem(position);
    }

    public String getItemTitle(int section, int position) {
        String itemTitle = "";
        // An item position at or past the section's item count yields an empty string.
        VideoSection vs = dataSource.getVideoGood(section);
        if (position < vs.items.size())
            itemTitle = vs.items.get(position).key;
        return itemTitle;
    }

    public int getSectionCount() {
        return dataSource.getVideoGoodCount();
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.li_video_overview_header, viewGroup, false);
            holder.titleView = (TextView) view.findViewById(R.id.titleTextView);
            holder.arrowView = (ImageView) view.findViewById(R.id.arrow_IV);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        long headerChar = getHeaderId(i);
        // The header id equals the section index, so it is also the key into expandedStates; a
        // missing key reads as false.
        if (expandedStates.get((int) headerChar)) {
            holder.arrowView.setImageResource(R.drawable.ic_arrow_down);
        } else {
            holder.arrowView.setImageResource(R.drawable.ic_arrow_up);
        }
        holder.titleView.setText(getHeaderTitle((int) headerChar));
        return view;
    }

    public void resetExpandedStates() {
        // Replaces the whole map and collapses every section, with one false entry per section;
        // for example, 4 sections give keys 0 to 3.
        expandedStates = new SparseBooleanArray();
        for (int i=0; i<dataSource.getVideoGoodCount(); i++) {
            expandedStates.put(i, false);
        }
    }

    @Override
    public int getCount() {
        return dataSource.getTotalItemCount();
    }

    @Override
    public Object getItem(int i) {
        // The item object is just its position, because rows are rendered from BookInfo and not
        // from getItem.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemViewHolder holder;
        if (view == null) {
            holder = new ItemViewHolder();
            view = inflater.inflate(R.layout.li_video_overview_item, viewGroup, false);
            holder.titleView = (TextView) view.findViewById(R.id.videoNameTextView);
            holder.durationView = (TextView) view.findViewById(R.id.videoTimeTextView);
            holder.bottomLine = view.findViewById(R.id.bottomLine);
            holder.leftLine = view.findViewById(R.id.leftLine);
            holder.headerNextLine = view.findViewById(R.id.headerNextLine);
            holder.cloudDownloadView = (ImageView) view.findViewById(R.id.cloudDownloadImageView);
            holder.lockView = (ImageView) view.findViewById(R.id.videoLockImageView);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }
        // Maps the flat row position to its section and to the item index within that section.
        int sectionItemIndex = dataSource.getGoodIndexOfItem(i);
        int itemIndex = dataSource.getItemIndexInGood(i);
        VideoSection vs = dataSource.getVideoGood(sectionItemIndex);
        int unitId = vs.goodId;
        int groupId = vs.tryType;
        // isMiddle marks the item at size/2, for example index 2 in both a 5-item and a 4-item
        // section; it is the only row that can show a lock.
        boolean isFirst = (itemIndex==0)? true : false;
        boolean isLast = (itemIndex==vs.items.size()-1)? true : false;
        boolean isMiddle = (itemIndex==vs.items.size()/2)? true : false;
        boolean isUnlocked = AppUtils.isUnlockedFor(sectionItemIndex,itemIndex, SyncManagerHolder.getInstance().isPurchased(unitId), groupId);
        boolean showCloudIcon = false;
        // The cloud icon appears only for a locked, not-downloaded item that is not first in its
        // section.
        if (!vs.items.get(itemIndex).downloaded && !isFirst && !isUnlocked) {
            showCloudIcon = true;
        }
        // Left line and lock
        if (isFirst) {
            // The left line shows only on locked rows after the first.
            holder.leftLine.setVisibility(View.INVISIBLE);
        } else {
            if (isUnlocked) {
                holder.leftLine.setVisibility(View.INVISIBLE);
            } else {
                holder.leftLine.setVisibility(View.VISIBLE);
            }
        }
        // Shows the lock on at most one row per section: the middle row, when it is neither first
        // nor unlocked. For example, in a 1-item section the middle index 0 is also first, so no
        // lock is shown.
        if ( isUnlocked || isFirst || (!isMiddle)) {
            holder.lockView.setVisibility(View.INVISIBLE);
        } else {
            holder.lockView.setVisibility(View.VISIBLE);
        }
        // Cloud download icon and duration text
        if (showCloudIcon) {
            holder.cloudDownloadView.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.INVISIBLE);
        } else {
            holder.cloudDownloadView.setVisibility(View.INVISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
        }
        // Bottom line and blank area
        if (isLast) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
            holder.headerNextLine.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.headerNextLine.setVisibility(View.INVISIBLE);
        }
        // Duration time
        holder.durationView.setText(vs.items.get(itemIndex).title);
        // Title
        holder.titleView.setText(vs.items.get(itemIndex).key);
        return view;
    }

    public boolean isExpanded(int position) {
        return expandedStates.get(position);
    }

    public void toggleExpanded(long headerChar) {
        // Flips one section's flag; a key absent from the map reads as false and so becomes true.
        expandedStates.put((int) headerChar, !expandedStates.get((int) headerChar));

    }

    public String getHeaderTitle(int position) {
        String headerTitle;
        VideoSection vs = dataSource.getVideoGood(position);
        // TextUtils.isEmpty is true for both null and empty, and in either case only the name is
        // used; otherwise the name and title are joined with a full-width colon.
        if (!TextUtils.isEmpty(vs.goodTitle)) {
            headerTitle = String.format("%s：%s", vs.goodName, vs.goodTitle);
        } else {
            headerTitle = vs.goodName;
        }
        return headerTitle;
    }

    /**
     * Holds the looked-up child views in the row's tag, so recycled rows skip findViewById.
     */
    class HeaderViewHolder {
        TextView titleView;
        ImageView arrowView;
    }

    class ItemViewHolder {
        TextView titleView;
        TextView durationView;
        View bottomLine;
        View leftLine;
        View headerNextLine;
        ImageView cloudDownloadView;
        ImageView lockView;
    }
}
