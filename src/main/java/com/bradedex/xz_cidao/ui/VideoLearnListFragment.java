/*
 * Lists the videos of one section of BookInfoHolder under a sticky, collapsible header, marking
 * each row as locked, downloadable or playing. The section index and the playing row arrive as
 * newInstance arguments; after that, PlayingItemChangedEvent updates the playing row and
 * AdapterRefreshEvent redraws the list. LessonAdapter builds every row from the section, the
 * purchase state from SyncManagerHolder and AppUtils.isUnlockedFor. A row tap posts an unlocked or
 * locked click event carrying the row position, for other subscribers to handle. Header taps flip
 * a per-header flag in the adapter, and that flag decides whether the group expands or collapses.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.BookInfo;
import com.bradedex.xz_cidao.module.VideoSection;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.AdapterRefreshEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PlayingItemChangedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.LockedVideoClickEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.UnlockedVideoClickEvent;

import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoLearnListFragment extends Fragment implements AdapterView.OnItemClickListener{

    public static final String GOOD_GROUP_INDEX_KEY = "FragmentVideoLearnList.good_group_index";
    public static final String GOOD_ITEM_INDEX_KEY = "FragmentVideoLearnList.good_item_index";

    private ExpandableStickyListHeadersListView headerListView;
    private LessonAdapter adapter;
    /**
     * Index of the VideoSection in BookInfoHolder shown here. It is set once from the arguments
     * and read by every row and by the header.
     */
    protected int groupIndex = 0;
    /**
     * Row of the playing video; it drives the highlight and the initial scroll.
     */
    protected int itemIndex = 0;

    public VideoLearnListFragment() {
        // Required empty public constructor
    }

    /**
     * onCreate requires these two arguments, so instances must be created here and not with the
     * bare constructor.
     */
    public static VideoLearnListFragment newInstance(int groupIndex, int itemIndex) {
        VideoLearnListFragment fragment = new VideoLearnListFragment();
        Bundle args = new Bundle();
        args.putInt(GOOD_GROUP_INDEX_KEY, groupIndex);
        args.putInt(GOOD_ITEM_INDEX_KEY, itemIndex);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        adapter = new LessonAdapter(getActivity());
        headerListView = (ExpandableStickyListHeadersListView) view.findViewById(R.id.headerList);
        headerListView.setAdapter(adapter);
        headerListView.setOnItemClickListener(this);
        // A tap on the header opens or closes its rows.
        headerListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // The header id is cast to int to match the adapter's flag keys. getHeaderId
                // always returns 0, so this is the only flag that taps change.
                adapter.toggleSelection(headerId);
                if (adapter.isSelected((int) headerId)) {
                    headerListView.expand(headerId);
                } else {
                    headerListView.collapse(headerId);
                }
            }
        });
        // After the reset every flag is false, so the loop collapses each header id from 0 to the
        // section count minus one and the list opens collapsed. The first header tap then expands
        // it.
        adapter.resetSelection();
        // Set up expand/collapse
        for (int i=0; i<adapter.getLessonCount(); i++){
            if (adapter.isSelected(i)) {
                headerListView.expand(i);
            } else {
                headerListView.collapse(i);
            }
        }

        // Scrolls to the playing row given in the arguments or by the last
        // PlayingItemChangedEvent.
        headerListView.setSelection(itemIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupIndex = getArguments().getInt(GOOD_GROUP_INDEX_KEY);
        itemIndex = getArguments().getInt(GOOD_ITEM_INDEX_KEY);
        // Registered here and unregistered in onDestroy, so events reach this fragment for its
        // whole life, including while no view exists. The onEvent handlers guard against a null
        // adapter for that case, and this EventBus finds handlers by the method name onEvent.
        EventBus.getDefault().register(this);
    }

    public void onEvent(PlayingItemChangedEvent event){
        // itemIndex is updated even without a view, so a later onCreateView scrolls to the new
        // row.
        itemIndex = event.id;
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The lock check uses the same inputs as getView does for the same row, so a row drawn as
        // locked posts LockedVideoClickEvent.
        VideoSection good = BookInfoHolder.getInstance().getVideoGood(groupIndex);
        int goodId = good.goodId;
        int goodType = good.tryType;
        // position is the row within the current group. Unlocked rows post UnlockedVideoClickEvent and locked
        // rows post LockedVideoClickEvent, both carrying that position.
        if (AppUtils.isUnlockedFor(this.groupIndex, position, SyncManagerHolder.getInstance().isPurchased(goodId), goodType)){
            EventBus.getDefault().post(new UnlockedVideoClickEvent(position));
        } else {
            EventBus.getDefault().post(new LockedVideoClickEvent(position));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_learn_list, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Redraws the rows so their lock, download and highlight states are recomputed from current
     * data.
     */
    public void onEvent(AdapterRefreshEvent event){
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves the rows of section groupIndex under a single header. selectedItems maps header ids
     * to expanded flags; it is null until resetSelection runs, so isSelected and toggleSelection
     * need that call first.
     */
    public class LessonAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private SparseBooleanArray selectedItems;
        private LayoutInflater inflater;
        private BookInfo lessonData;

        public LessonAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            loadCourse();
        }

        /**
         * Takes the BookInfoHolder instance as the data source for every count, header and row.
         */
        private boolean loadCourse() {
            lessonData = BookInfoHolder.getInstance();
            return true;
        }

        /**
         * Counts sections, not rows; it sets how many header flags are created.
         */
        public int getLessonCount() {
            return lessonData.getVideoGoodCount();
        }

        public void resetSelection() {
            selectedItems = new SparseBooleanArray();
            for (int i=0; i<lessonData.getVideoGoodCount(); i++)
                selectedItems.put(i, false);
        }

        /**
         * SparseBooleanArray returns false for a missing key, so ids that were never stored read
         * as collapsed.
         */
        public boolean isSelected(int position) {
            return selectedItems.get(position);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            LessonViewHolder holder;
            if (convertView == null) {
                holder = new LessonViewHolder();
                convertView = inflater.inflate(R.layout.li_video_learn_list_lesson, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.sceneNameTextView);
                convertView.setTag(holder);
            } else {
                holder = (LessonViewHolder) convertView.getTag();
            }
            VideoSection group = lessonData.getVideoGood(groupIndex);
            String groupTitle;
            if (!TextUtils.isEmpty(group.goodTitle)) {
                groupTitle = String.format("%s：%s", group.goodName, group.goodTitle);
            } else {
                groupTitle = group.goodName;
            }
            holder.nameView.setText(groupTitle);
            return convertView;
        }

        /**
         * A missing key reads as false, so the first toggle of any id sets it to true.
         */
        public void toggleSelection(long position) {
            selectedItems.put((int) position, !selectedItems.get((int) position));
        }

        @Override
        public int getCount() {
            // A missing section yields no rows instead of failing.
            if (lessonData.getVideoGood(groupIndex) == null) return 0;
            return lessonData.getVideoGood(groupIndex).items.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position alone, and getItemId returns the same value, so
            // onItemClick can treat the position as the row index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.li_video_learn_list_item, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.videoNameTextView);
                holder.timeView = (TextView) convertView.findViewById(R.id.videoTimeTextView);
                holder.bottomLine = convertView.findViewById(R.id.bottomLine);
                holder.leftLine = convertView.findViewById(R.id.leftLine);
                holder.headerNextLine = convertView.findViewById(R.id.headerNextLine);
                holder.cloudDownloadView = (ImageView) convertView.findViewById(R.id.cloudDownloadImageView);
                holder.lockView = (ImageView) convertView.findViewById(R.id.videoLockImageView);
                holder.playStatView = (ImageView) convertView.findViewById(R.id.playStatImageView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            int groupId = groupIndex;
            VideoSection videoSection = lessonData.getVideoGood(groupId);
            int goodId = videoSection.goodId;
            int goodType = videoSection.tryType;
            int itemId = position;
            // isCurrent is later cleared for locked rows, so the highlight appears only on an
            // unlocked row that is playing.
            boolean isCurrent  = (position == itemIndex);
            boolean isFirst = (position == 0);
            boolean isLast = position == videoSection.items.size() - 1;
            // Integer halving picks the middle row, e.g. 5 rows gives 2 and 4 rows also gives 2.
            // Only that row can show the lock icon.
            boolean isMiddle = position == videoSection.items.size() / 2;
            boolean isUnlocked = AppUtils.isUnlockedFor(groupId, itemId,
                    SyncManagerHolder.getInstance().isPurchased(goodId), goodType);
            boolean isDownloaded = videoSection.items.get(position).downloaded;
            /*** set view states **********/
            isCurrent &= isUnlocked;
            // The cloud icon appears only on a row that is locked, not downloaded and not the
            // first, and it replaces the time text.
            boolean needCloudDownload = !isDownloaded && !isFirst && !isUnlocked;

            // set left line
            if (isFirst == true) {
                // The first row never shows the left line; the other rows show it only when
                // locked.
                holder.leftLine.setVisibility(View.INVISIBLE);
            } else {
                if (isUnlocked == false) {
                    holder.leftLine.setVisibility(View.VISIBLE);
                } else {
                    holder.leftLine.setVisibility(View.INVISIBLE);
                }
            }

            // set lock
            if (isUnlocked == false && isMiddle == true && isFirst == false) {
                holder.lockView.setVisibility(View.VISIBLE);
            } else {
                holder.lockView.setVisibility(View.INVISIBLE);
            }

            // set need download
            if (needCloudDownload) {
                holder.cloudDownloadView.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.INVISIBLE);
            } else {
                holder.cloudDownloadView.setVisibility(View.INVISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
            }

            // set bottom line
            if (isLast == true) {
                // The last row swaps its bottom line for headerNextLine.
                holder.bottomLine.setVisibility(View.INVISIBLE);
                holder.headerNextLine.setVisibility(View.VISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.headerNextLine.setVisibility(View.INVISIBLE);
            }

            // set time
            holder.timeView.setText(videoSection.items.get(position).title);

            // set name and view color
            holder.nameView.setText(videoSection.items.get(position).key);
            // The playing row shows the play icon and both texts in the main color; the other rows
            // use the list text color.
            if (isCurrent == true) {
                holder.playStatView.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(
                        VideoLearnListFragment.this.getActivity().getResources().getColor(R.color.zz_main_color));
                holder.timeView.setTextColor(
                        VideoLearnListFragment.this.getActivity().getResources().getColor(R.color.zz_main_color));
            } else {
                holder.playStatView.setVisibility(View.INVISIBLE);
                holder.nameView.setTextColor(
                        VideoLearnListFragment.this.getActivity().getResources().getColor(R.color.video_list_text_color));
                holder.timeView.setTextColor(
                        VideoLearnListFragment.this.getActivity().getResources().getColor(R.color.video_list_text_color));
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Every row shares header id 0, so the list has one header, and expand or collapse
            // always acts on that group.
            return 0;
        }

        /**
         * Cached in the view tag, so recycled rows skip findViewById.
         */
        class LessonViewHolder {
            TextView nameView;
        }
        class ItemViewHolder {
            TextView nameView;
            TextView timeView;
            View bottomLine;
            View leftLine;
            View headerNextLine;
            ImageView cloudDownloadView;
            ImageView lockView;
            ImageView playStatView;
        }
    }
}
