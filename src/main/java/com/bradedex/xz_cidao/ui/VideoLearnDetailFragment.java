/*
 * Shows the detail list for one video good group held by BookInfoHolder: a teacher row, an info
 * row, then one row per knowledge item or per slide image. onCreate reads the group index from the
 * arguments, picks SlideAdapter or KnowledgeAdapter from the group's learn mode and registers with
 * EventBus. onCreateView then builds the ListView with that adapter. Both adapters read
 * BookInfoHolder on each getCount and getView instead of keeping copies, so an AdapterRefreshEvent
 * only has to notify them. A tap on row 0 posts VideoItemClickEvent, and the preview text in the
 * slide info row posts PreviewClickEvent.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.module.ConfigItem;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;

import de.greenrobot.event.EventBus;

public class VideoLearnDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String GOOD_GROUP_INDEX_KEY = "FragmentVideoLearnDetail.good_group_index";
    public static final String GOOD_ITEM_INDEX_KEY = "FragmentVideoLearnList.good_item_index";

    protected ListView listView;
    /**
     * Only one of the two adapters is created, chosen by useSlideAdapter in setupListView.
     */
    protected KnowledgeAdapter knowledgeAdapter;
    protected SlideAdapter slideAdapter;

    protected int goodGroupIndex;
    protected int goodItemIndex = 0;
    /**
     * Stays false when onCreate finds no group for goodGroupIndex, which selects KnowledgeAdapter.
     */
    protected boolean useSlideAdapter = false;
    /**
     * Picks the background behind slide images: the dark wide background when true, white when
     * false.
     */
    protected boolean wideLayout = true;

    public static VideoLearnDetailFragment newInstance(int goodGroupIndex, int goodItemIndex) {
        VideoLearnDetailFragment fragment = new VideoLearnDetailFragment();
        Bundle args = new Bundle();
        args.putInt(GOOD_GROUP_INDEX_KEY, goodGroupIndex);
        args.putInt(GOOD_ITEM_INDEX_KEY, goodItemIndex);
        fragment.setArguments(args);

        return fragment;
    }

    private void updateLayoutMode() {
        // Each branch, default included, sets wideLayout to true, so it is true after this call
        // whatever getGoodId returns.
        int m = BookInfoHolder.getInstance().getGoodId();
        switch (m) {
            case 100:
                wideLayout = true;
                break;
            case 9:
                wideLayout = true;
                break;
            case 69:
                wideLayout = true;
                break;
            case 126:
            case 168:
                wideLayout = true;
                break;
            case 143:
            case 179:
                wideLayout = true;
                break;
            default:
                wideLayout = true;
                break;
        }
    }

    private void refreshAdapter() {
        if (useSlideAdapter) {
            // slideAdapter is null until setupListView runs, so in slide mode a refresh that
            // arrives before the view exists does nothing, not even the hint check.
            if (slideAdapter == null) {
                return;
            }
            slideAdapter.notifyDataSetChanged();
        } else {
            // knowledgeAdapter is used without a null check, so in knowledge mode this needs
            // setupListView to have run.
            knowledgeAdapter.notifyDataSetChanged();
        }

        // The double-tap hint is shown once, because the flag is set before the toast and later
        // refreshes skip it. Only the listed good ids show it; for other ids the flag stays unset
        // and the check repeats on every refresh.
        if (!UserPrefs.isUserHint("hint_imageview_double_tap")) {
            int m = BookInfoHolder.getInstance().getGoodId();
            switch (m) {
                case 100:
                case 69:
                case 126:
                case 168:
                case 143:
                case 179:
                {
                    UserPrefs.setUserHint(true, "hint_imageview_double_tap");
                    AppUtils.showLongToast("双击幻灯片可以放大哦。");
                }
            }
        }
    }

    private void setupListView(View view){
        listView = view.findViewById(R.id.detailListView);

        if (useSlideAdapter) {
            // Both adapters take the activity only for their inflater; the listView argument is
            // not stored.
            slideAdapter = new SlideAdapter(getActivity(), listView);
            listView.setAdapter(slideAdapter);
            listView.setOnItemClickListener(this);
        } else {
            knowledgeAdapter = new KnowledgeAdapter(getActivity(), listView);
            listView.setAdapter(knowledgeAdapter);
            listView.setOnItemClickListener(this);
        }
        // This first refresh also gives the one-time double-tap hint when the list is built.
        refreshAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must come from newInstance, since they are read without a null check.
        goodGroupIndex = getArguments().getInt(GOOD_GROUP_INDEX_KEY);
        goodItemIndex = getArguments().getInt(GOOD_ITEM_INDEX_KEY);

        // Without a group the method returns before choosing an adapter and before registering
        // with EventBus.
        if (BookInfoHolder.getInstance().getVideoGood(goodGroupIndex) == null) {
            return;
        }

        // The group's items must hold at least one entry, or get(0) throws.
        ConfigItem configItem = BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).items.get(0);
        // Learn mode 1 lists knowledge items, every other mode shows slides
        useSlideAdapter = BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).learnMode != 1;
        wideLayout = true;
        updateLayoutMode();
        // greenrobot EventBus finds the handlers by their onEvent name and event type.
        EventBus.getDefault().register(this);
    }

    public void onEvent(UiStateHolders.IdValueG e) {
    }

    public void onEvent(UiStateHolders.AdapterRefreshEvent e) {
        refreshAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long list_id) {
        // Only a tap on row 0, the teacher row, is reported.
        if (index == 0) {
            EventBus.getDefault().post(new UiStateHolders.VideoItemClickEvent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_video_learn_detail, container, false);
        setupListView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public class DetailViewHolder {
        public ViewGroup teacherGroup;
        public ViewGroup infoGroup;
        public ViewGroup wideImageGroup;
        public ZoomableDraweeView itemImage;
        public ImageView teacherAvatar;
        public TextView teacherNameText;
        public TextView previewText;
    }

    private class KnowledgeAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public KnowledgeAdapter(Activity activity, ListView listView) {
            this.inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            // A missing group gives an empty list instead of an exception.
            if (BookInfoHolder.getInstance().getVideoGood(goodGroupIndex) == null) {
                return 0;
            }
            // Two fixed rows come before the items: 3 knowledge items give 5 rows, and rows 2 to 4
            // show items 0 to 2.
            return 2 + BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).items.size();
        }

        @Override
        public Object getItem(int index) {
            // Item and id are the row position; the rows read their data from BookInfoHolder by
            // position.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            View rowView;
            // A new row is inflated on every call and view is not reused; with a single view type
            // reported, a recycled view could carry the wrong one of the three layouts.
            switch (index) {
                case 0:
                    rowView = inflater.inflate(R.layout.li_video_learn_detail_teacher_item,
                            parent, false);
                    ImageView teacherAvatarImageView =
                            (ImageView) rowView.findViewById(R.id.teacherAvatarImageView);
                    TextView teacherNameTextView =
                            (TextView) rowView.findViewById(R.id.teacherNameTextView);
                    teacherNameTextView.setText(
                            BookInfoHolder.getInstance().getTeacherName());
                    teacherAvatarImageView.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(),
                                    BookInfoHolder.getInstance().getTeacherAvatarRes()));
                    break;
                case 1:
                    rowView = inflater.inflate(R.layout.li_video_learn_detail_note_item,
                            parent, false);
                    break;
                default:
                    rowView = inflater.inflate(R.layout.li_video_learn_detail_knowledge_item,
                            parent, false);

                    int knowledgeIndex = index - 2;

                    // An index past the items is logged, and the inflated row is returned without
                    // text.
                    if (knowledgeIndex < 0 || knowledgeIndex >= BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).items.size()) {
                        AppUtils.logDebug("Error knowledge item idx " + knowledgeIndex);
                        break;
                    }

                    TextView keyTextView =
                            (TextView) rowView.findViewById(R.id.itemNameTextView);
                    TextView descriptionTextView =
                            (TextView) rowView.findViewById(R.id.itemDetailTextView);
                    ConfigItem configItem = BookInfoHolder.getInstance().getVideoGood(goodGroupIndex)
                            .items.get(knowledgeIndex);
                    keyTextView.setText(configItem.key);
                    descriptionTextView.setText(configItem.description);
                    break;
            }
            return rowView;
        }
    }

    private class SlideAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SlideAdapter(Activity activity, ListView listView) {
            this.inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            // There is no null check here, so slide mode needs the group to exist; 4 image notes
            // give 6 rows.
            return 2 + BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).itemImageNotes.size();
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            View slideItemView;
            final DetailViewHolder viewHolder;
            // One layout holding all three groups is used for every row, so any recycled view fits
            // any position; each case sets all three visibilities.
            if (view == null) {
                viewHolder = new DetailViewHolder();

                slideItemView = inflater.inflate(R.layout.li_video_learn_detail_item, parent, false);

                viewHolder.teacherGroup = (ViewGroup) slideItemView.findViewById(R.id.teacherItemGroup);
                viewHolder.infoGroup = (ViewGroup) slideItemView.findViewById(R.id.infoItemGroup);
                viewHolder.wideImageGroup = (ViewGroup) slideItemView.findViewById(R.id.wideImageItemGroup);
                viewHolder.itemImage = (ZoomableDraweeView) slideItemView.findViewById(R.id.itemImage);
                // Width is 1.777778 times height, so a 320 px wide image is 180 px high.
                viewHolder.itemImage.setAspectRatio(1.777778f);
                viewHolder.teacherAvatar = (ImageView) slideItemView.findViewById(R.id.teacherAvatarImageView);
                viewHolder.teacherNameText = (TextView) slideItemView.findViewById(R.id.teacherNameTextView);
                viewHolder.previewText = (TextView) slideItemView.findViewById(R.id.ppt_fullscreen_preview);

                slideItemView.setTag(viewHolder);
            } else {
                viewHolder = (DetailViewHolder) view.getTag();
                slideItemView = view;
            }

            switch (index) {
                case 0:
                    viewHolder.teacherGroup.setVisibility(View.VISIBLE);
                    viewHolder.infoGroup.setVisibility(View.GONE);
                    viewHolder.wideImageGroup.setVisibility(View.GONE);

                    // The teacher name and avatar come from BookInfoHolder, not from the group.
                    viewHolder.teacherNameText.setText(
                            BookInfoHolder.getInstance().getTeacherName());
                    viewHolder.teacherAvatar.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(),
                                    BookInfoHolder.getInstance().getTeacherAvatarRes()));
                    break;
                case 1:
                    viewHolder.teacherGroup.setVisibility(View.GONE);
                    viewHolder.infoGroup.setVisibility(View.VISIBLE);
                    viewHolder.wideImageGroup.setVisibility(View.GONE);

                    // The listener is set again each time row 1 is bound and replaces the previous
                    // one.
                    viewHolder.previewText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new UiStateHolders.PreviewClickEvent());
                        }
                    });
                    break;
                default:
                    viewHolder.teacherGroup.setVisibility(View.GONE);
                    viewHolder.infoGroup.setVisibility(View.GONE);
                    viewHolder.wideImageGroup.setVisibility(View.VISIBLE);

                    // Slides start after the two fixed rows, so row 5 shows image note 3.
                    final int slideIndex = index - 2;

                    if (slideIndex < 0 || slideIndex >= BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).itemImageNotes.size()) {
                        AppUtils.logDebug("Error knowledge item idx " + slideIndex);
                        break;
                    }

                    int eventId = BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).goodId;
                    String imageFileName = BookInfoHolder.getInstance().getVideoGood(goodGroupIndex).itemImageNotes.get(slideIndex);
                    // The note's file name goes through ZzvHolder.getIndex().getPlayablePath, and
                    // the result is parsed as the image Uri.
                    final String imageUrl = ZzvHolder.getIndex().getPlayablePath(imageFileName);

                    ScalingUtils.ScaleType sty = ScalingUtils.ScaleType.FIT_CENTER;
                    viewHolder.itemImage.setVisibility(View.VISIBLE);
                    final Uri uri = Uri.parse(imageUrl);
                    // With tap to retry enabled, a failed load can be restarted by tapping the
                    // image.
                    DraweeController dc = Fresco.newDraweeControllerBuilder().setUri(uri).setTapToRetryEnabled(true)
                            .build();
                    viewHolder.itemImage.setController(dc);
                    // A new hierarchy with FIT_CENTER is built on each bind, so the whole slide
                    // fits inside the view and the uncovered area shows the background color set
                    // below.
                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                            .setActualImageScaleType(sty).build();
                    viewHolder.itemImage.setHierarchy(hierarchy);
                    if (wideLayout) {
                        viewHolder.itemImage.setBackgroundColor(getResources().getColor(R.color.wide_ppt_dark_background));
                    } else {
                        viewHolder.itemImage.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    break;
            }

            return slideItemView;
        }
    }
}
