/*
 * Lists lesson goods in up to three swipeable tabs (owned, recommended packages, single lessons)
 * and runs the purchase flow for locked goods. Three shared lists, refilled in place from
 * LessonGoodManager, feed three BaseAdapters; each tab is a LessonListFragment bound to one of
 * them, and the pager decides the tab set from which lists have items. Row taps go through
 * dispatchItemClick, which opens a course overview, plays a package, shows a detail dialog or
 * starts GoodLoadTask. GoodLoadTask fills classesByKey and leads either to a class pay dialog,
 * whose purchase button runs ClassPurchaseTask and then WeChat Pay or Alipay, or to a WeChat class
 * info dialog. A ClassJoinedEvent from EventBus reloads the lists and rebuilds the tabs.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.PayFlowManager;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.WxPayManager;
import com.bradedex.xz_cidao.module.ClassGoodItem;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.SlidingTabLayout;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityLesson extends AppCompatActivity implements View.OnClickListener {
    /**
     * Pager position constants; only TAB_OWNED is read in the shown code, as the first page
     * selected in initViews.
     */
    public final int TAB_OWNED = 0;
    public final int TAB_RECOMMEND = 1;
    public final int TAB_MIDDLE = 2;
    public final int TAB_SINGLE = 3;
    /**
     * Section codes passed to dispatchItemClick. They differ from the KIND_* values
     * (SECTION_SINGLE is 3, KIND_SINGLE is 2), so a kind must never be passed where a section is
     * expected.
     */
    public static final int SECTION_OWNED = 0;
    public static final int SECTION_RECOMMEND = 1;
    public static final int SECTION_SINGLE = 3;
    public static final int NO_KIND = -1;

    /**
     * Kinds returned by sectionKind for a pager position. They are final with constant
     * initializers, which is what lets them serve as case labels in adapterAt, getItem and
     * getPageTitle; making them non-final breaks those switches.
     */
    public final int KIND_OWNED = 0;
    public final int KIND_RECOMMEND = 1;
    public final int KIND_SINGLE = 2;

    private ActionButton actionButton;
    private ViewPager viewPager;
    SlidingTabLayout tabLayout = null;
    private LessonPagerAdapter pagerAdapter;
    private OwnedLessonAdapter ownedAdapter;
    private RecommendLessonAdapter recommendAdapter;
    private SingleLessonAdapter singleAdapter;
    /**
     * The three list objects are created once in initData and only cleared and refilled by
     * reloadData, so the adapters keep reading the same instances and see new contents without
     * being rebuilt.
     */
    private ArrayList<Integer> ownedLessonIds;
    private List<LessonGoodManager.VideoPackage> recommendPackages;
    private ArrayList<Integer> singleLessonIds;
    /**
     * Replaced on each GoodLoadTask run and read by class key in ClassPurchaseTask and the pay
     * dialog's purchase button.
     */
    Map<String , ClassGoodItem> classesByKey;

    /**
     * Set only by the class spinner's listener, and cleared to an empty string when the spinner
     * reports nothing selected.
     */
    String selectedClassKey = "";

    /**
     * Payment channel chosen in the pay dialog: 1 for the Alipay button and 0 for the WeChat Pay
     * button. Cancel and dismiss both put it back to 1.
     */
    int payChannel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        // Finishing here returns before data loading, view setup and EventBus registration, so
        // none of those run for this instance.
        if (NoteBookManager.isNothingToLearn()){
            finish();
            return;
        }

        initData();
        initViews();
        // Registered after initViews so that an incoming event's refreshTabs finds the pager and
        // tab strip already built.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus 2 finds this handler by the method name onEvent and its parameter type; a joined
     * class changes which goods are bought, so all tab lists are reloaded.
     */
    public void onEvent(UiStateHolders.ClassJoinedEvent event){
        refreshTabs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home-as-up arrow enabled in initViews simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Only the floating action button is registered with this listener, and it opens the
            // service conversation.
            case R.id.conversationActionButton:
                LessonGoodManager.openService();
                break;
        }
    }

    private void initViews() {

        final Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("星星课堂");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The separate shadow view is shown only below API 21, where view elevation is not
        // available; the GONE set first is overwritten by the branch below.
        View v = findViewById(R.id.toolbar_shadow);
        v.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < 21){
            v.setVisibility(View.VISIBLE);
        }
        else {
            v.setVisibility(View.GONE);
        }

        actionButton = (ActionButton) findViewById (R.id.conversationActionButton);
        actionButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Adapters must exist before the pager adapter is attached, because getItem binds them
        // into each fragment it creates.
        ownedAdapter = new OwnedLessonAdapter(this);
        recommendAdapter = new RecommendLessonAdapter(this);
        singleAdapter = new SingleLessonAdapter(this);

        pagerAdapter = new LessonPagerAdapter(this.getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // TAB_OWNED is 0, so this selects the first page whatever kind sectionKind maps to that
        // position.
        viewPager.setCurrentItem(TAB_OWNED);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_menu);
        tabLayout.setCustomTabView(R.layout.tab_indicator2, android.R.id.text1);

        Resources resources = getResources();

        tabLayout.setSelectedIndicatorColors(resources.
                getColor(R.color.lesson_text_color_orange));

        tabLayout.setDistributeEvenly(true);

        tabLayout.setViewPager(viewPager);
    }

    /**
     * Clears and refills the shared lists in place, keeping their identity: bought good ids,
     * recommended packages, and unbought good ids in that order.
     */
    private void reloadData(){
        ownedLessonIds.clear();
        recommendPackages.clear();
        singleLessonIds.clear();

        ownedLessonIds.addAll(LessonGoodManager.getBoughtGoodIds());
        recommendPackages.addAll(LessonGoodManager.getInstance().getRecommendPackages());
        singleLessonIds.addAll(LessonGoodManager.getUnboughtGoodIds());
    }

    private void initData() {
        ownedLessonIds = new ArrayList<Integer>();
        recommendPackages = new ArrayList<LessonGoodManager.VideoPackage>();
        singleLessonIds = new ArrayList<Integer>();

        reloadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        StatTrackerHolder.getInstance().onActivityResumed(this);
    }

    /**
     * Page count and the kind at each position are worked out from the list sizes at call time, so
     * any change to the lists has to be followed by notifyDataSetChanged.
     */
    public class LessonPagerAdapter extends FragmentPagerAdapter {
        public LessonPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // which of the three lists have items decides the set of tabs
        private int sectionMode(){
            // Mode 0: no owned but recommended and single present. Mode 1: owned and single but no
            // recommended. Mode 2: all three present. Mode 3 covers every other case, including
            // any case with an empty single list. Example: owned 0, recommended 4, single 5 gives
            // mode 0 and two tabs.
            if (ownedLessonIds.size() == 0 && recommendPackages.size() != 0 && singleLessonIds.size() != 0){
                return 0;
            }
            else if (ownedLessonIds.size() != 0 && recommendPackages.size() == 0 && singleLessonIds.size() != 0){
                return 1;
            }
            else if (ownedLessonIds.size() != 0 && recommendPackages.size() != 0 && singleLessonIds.size() != 0){
                return 2;
            }
            else {
                return 3;
            }
        }

        /**
         * Modes 2 and 3 share the default branch, so with a single page (mode 3) position 0 is
         * always KIND_OWNED. For instance, owned 2, recommended 3, single 0 gives one owned tab,
         * and all lists empty gives one empty owned tab.
         */
        private int sectionKind(final int position){
            switch (sectionMode()){
                case 0:
                    switch (position){
                        case 0:
                            return KIND_RECOMMEND;
                        default:
                            return KIND_SINGLE;
                    }
                case 1:
                    switch (position){
                        case 0:
                            return KIND_OWNED;
                        default:
                            return KIND_SINGLE;
                    }
                default:
                    switch (position){
                        case 0:
                            return KIND_OWNED;
                        case 1:
                            return KIND_RECOMMEND;
                        default:
                            return KIND_SINGLE;
                    }
            }
        }

        /**
         * Also called by refreshTabs to rebind fragments that FragmentPagerAdapter kept from
         * before the lists changed.
         */
        public BaseAdapter adapterAt(final int position){
            int kind = sectionKind(position);
            switch (kind){
                case KIND_OWNED:
                    return ownedAdapter;
                case KIND_RECOMMEND:
                    return recommendAdapter;
                default:
                    return singleAdapter;
            }
        }

        @Override
        public int getCount() {

            // Modes 0 and 1 give two pages and mode 2 gives three; mode 3 falls out of the switch
            // and gives one page.
            switch (sectionMode()){
                case 0:
                case 1:
                    return 2;
                case 2:
                    return 3;
            }

            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop every page on notifyDataSetChanged.
            // FragmentPagerAdapter still reattaches an existing fragment under its position tag
            // instead of calling getItem, which is why refreshTabs rebinds adapters itself.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            // The layout id is chosen from the kind and kept in the fragment's arguments, so a
            // re-created fragment can recover its adapter through adapterForLayout; the adapter
            // bound here covers the normal path.
            LessonListFragment fragment = null;
            int kind = sectionKind(i);
            switch (kind){
                case KIND_OWNED:
                    fragment = LessonListFragment.newInstance(R.layout.fragment_lesson_my_lesson);
                    break;
                case KIND_RECOMMEND:
                    fragment = LessonListFragment.newInstance(R.layout.fragment_lesson_recommend_lesson);
                    break;
                default:
                    fragment = LessonListFragment.newInstance(R.layout.fragment_lesson_single_lesson);
                    break;
            }
            fragment.bindListAdapter(adapterAt(i));
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same kind mapping as getItem, so a tab's title and its list always
            // refer to the same kind.
            int kind = sectionKind(position);
            switch (kind){
                case KIND_OWNED:
                    return "已购课程";
                case KIND_RECOMMEND:
                    return "推荐购买";
                default:
                    return "精选单课";
            }
        }
    }

    /**
     * Each row is an index into ownedLessonIds; getItem and getItemId return the position itself,
     * not the good id.
     */
    class OwnedLessonAdapter extends BaseAdapter{
        private Context context;
        private View.OnClickListener clickListener;

        public OwnedLessonAdapter(Context context) {
            this.context = context;

            // One listener serves every row; the row position comes from the tag that getView puts
            // on the overlay view.
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer)v.getTag();
                    // The range check drops taps whose tag points past the current list, such as a
                    // recycled row after the list shrank.
                    if (position >= 0 && position < getCount()) {
                        int section = sectionType(position);
                        int row = rowIndex(position);
                        dispatchItemClick(section, row);
                    }
                }
            };
        }

        /**
         * Returns SECTION_OWNED for any in-range position and NO_KIND otherwise; dispatchItemClick
         * has no case for NO_KIND and ignores it.
         */
        private int sectionType(final int position){
            if (position >= 0 && position < getCount()) {
                return SECTION_OWNED;
            }
            else {
                return NO_KIND;
            }
        }

        private int ownedCount() {
            // The list is null only before initData runs, so a count of 0 keeps an early layout
            // pass from failing.
            if (ownedLessonIds == null){
                return 0;
            }

            return ownedLessonIds.size();
        }

        /**
         * This adapter holds a single section, so adapter positions map one to one onto list
         * indexes.
         */
        private int rowIndex(final int position){
            return position;
        }

        @Override
        public int getCount() {
            return ownedCount();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GoodViewHolder holder = null;

            // A holder is built once per inflated row and kept in the row's tag; recycled rows
            // reuse it without further findViewById calls.
            if (view == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_good, viewGroup, false);

                holder = new GoodViewHolder();
                holder.background = (SimpleDraweeView) view.findViewById(R.id.background_SimpleDraweeView);
                // SimpleDraweeView derives its height from the measured width divided by this
                // ratio, so every card keeps the same shape.
                holder.background.setAspectRatio(2.0598803f);

                holder.hotLabel = (ImageView) view.findViewById(R.id.hotLabel_ImageView);
                holder.bottomSpace = view.findViewById(R.id.bottomSpaceView);

                holder.priceImage = (ImageView) view.findViewById(R.id.goodPrice_ImageView);
                holder.darkerOverlay = view.findViewById(R.id.darkerView);
                holder.topSpace = view.findViewById(R.id.topSpace_View);
                // The top spacer is hidden below API 21, where the card layout differs; this is
                // done once per inflated row.
                if (Build.VERSION.SDK_INT < 21) {
                    holder.topSpace.setVisibility(View.GONE);
                }

                view.setTag(holder);
            }
            else {
                holder = (GoodViewHolder)view.getTag();
            }

            // Recycled rows may arrive with any visibility, so each one is reset on every bind;
            // owned rows never show the hot label.
            holder.hotLabel.setVisibility(View.GONE);
            // Only the last row shows the bottom spacer. With 3 rows, rows 0 and 1 hide it and row
            // 2 shows it; both branches are needed because rows are recycled.
            if (i < getCount() - 1){
                holder.bottomSpace.setVisibility(View.GONE);
            }
            else {
                holder.bottomSpace.setVisibility(View.VISIBLE);
            }

            int position = rowIndex(i);

            int img = LessonGoodManager.getGoodImageRes(ownedLessonIds.get(position));
            // A resource id of 0 means the manager has no image for this good, and loadBackground
            // is skipped.
            if (img != 0){
                loadBackground(holder.background, img);
            }

            // Owned goods show no price image.
            holder.priceImage.setVisibility(View.GONE);

            holder.darkerOverlay.setClickable(true);
            holder.darkerOverlay.setOnClickListener(clickListener);
            // The tag carries the adapter position to the shared click listener; it must be set on
            // every bind because the overlay is reused across positions.
            holder.darkerOverlay.setTag(i);

            return view;
        }
    }

    /**
     * Rows are VideoPackage entries from recommendPackages; a tap goes to playRecommendVideo
     * through dispatchItemClick.
     */
    class RecommendLessonAdapter extends BaseAdapter{
        private Context context;
        private View.OnClickListener clickListener;

        public RecommendLessonAdapter(Context context) {
            this.context = context;

            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer)v.getTag();
                    if (position >= 0 && position < getCount()) {
                        int section = sectionType(position);
                        int row = rowIndex(position);
                        dispatchItemClick(section, row);
                    }
                }
            };
        }

        private int sectionType(final int position){
            if (position >= 0 && position < getCount()) {
                return SECTION_RECOMMEND;
            }
            else {
                return NO_KIND;
            }
        }

        private int recommendCount() {
            if (recommendPackages == null){
                return 0;
            }

            return recommendPackages.size();
        }

        private int rowIndex(final int position){
            return position;
        }

        @Override
        public int getCount() {
            return recommendCount();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GoodViewHolder holder = null;

            if (view == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_good, viewGroup, false);

                holder = new GoodViewHolder();
                holder.background = (SimpleDraweeView) view.findViewById(R.id.background_SimpleDraweeView);
                holder.background.setAspectRatio(2.0598803f);
                holder.hotLabel = (ImageView) view.findViewById(R.id.hotLabel_ImageView);
                holder.bottomSpace = view.findViewById(R.id.bottomSpaceView);

                holder.priceImage = (ImageView) view.findViewById(R.id.goodPrice_ImageView);
                holder.darkerOverlay = view.findViewById(R.id.darkerView);
                holder.topSpace = view.findViewById(R.id.topSpace_View);
                if (Build.VERSION.SDK_INT < 21) {
                    holder.topSpace.setVisibility(View.GONE);
                }

                view.setTag(holder);
            }
            else {
                holder = (GoodViewHolder)view.getTag();
            }

            holder.hotLabel.setVisibility(View.GONE);
            if (i < getCount() - 1){
                holder.bottomSpace.setVisibility(View.GONE);
            }
            else {
                holder.bottomSpace.setVisibility(View.VISIBLE);
            }

            int position = rowIndex(i);

            LessonGoodManager.VideoPackage vp = recommendPackages.get(position);
            // Presale takes precedence over hot when a tag matches both. Below API 21 the label
            // also gets a right margin of 3.5 dp, converted to pixels by AppUtils.dpToPx.
            if (LessonGoodManager.isPresale(vp.tag)){
                holder.hotLabel.setImageResource(R.drawable.ic_presale);
                holder.hotLabel.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < 21) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.hotLabel.getLayoutParams();
                    params.rightMargin = AppUtils.dpToPx(context, 3.5f);
                }
            }
            else if (LessonGoodManager.isHot(vp.tag)){
                holder.hotLabel.setImageResource(R.drawable.ic_hot);
                holder.hotLabel.setVisibility(View.VISIBLE);
            }

            // Recommended rows always show a price image, looked up by the package's good id.
            holder.priceImage.setVisibility(View.VISIBLE);
            holder.priceImage.setImageResource(LessonGoodManager.
                    getPriceImageRes(recommendPackages.get(position).goodId));

            int img = LessonGoodManager.getGoodImageRes(vp.goodId);
            if (img != 0){
                loadBackground(holder.background, img);
            }

            holder.darkerOverlay.setClickable(true);
            holder.darkerOverlay.setOnClickListener(clickListener);
            holder.darkerOverlay.setTag(i);

            return view;
        }
    }

    /**
     * The section argument is not read; the package's good id and its row position are passed on
     * to AppUtils.openVideoPackage.
     */
    private void playRecommendVideo(int section, final int position){
        AppUtils.openVideoPackage(this, recommendPackages.get(position).goodId, position);
    }

    /**
     * Rows are indexes into singleLessonIds. With one section and no sectionType, the listener
     * passes SECTION_SINGLE straight to dispatchItemClick.
     */
    class SingleLessonAdapter extends BaseAdapter{
        private Context context;
        private View.OnClickListener clickListener;

        public SingleLessonAdapter(Context context) {
            this.context = context;

            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer)v.getTag();
                    if (position >= 0 && position < getCount()) {
                        int row = rowIndex(position);
                        dispatchItemClick(SECTION_SINGLE, row);
                    }
                }
            };
        }

        private int singleCount() {
            if (singleLessonIds == null){
                return 0;
            }

            return singleLessonIds.size();
        }

        private int rowIndex(final int position){
            return position;
        }

        @Override
        public int getCount() {
            return singleCount();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GoodViewHolder holder = null;

            if (view == null){
                LayoutInflater inflater = LayoutInflater.from(context);

                view = inflater.inflate(R.layout.item_good, viewGroup, false);

                holder = new GoodViewHolder();
                holder.background = (SimpleDraweeView) view.findViewById(R.id.background_SimpleDraweeView);
                holder.background.setAspectRatio(2.0598803f);
                holder.priceImage = (ImageView) view.findViewById(R.id.goodPrice_ImageView);
                holder.hotLabel = (ImageView) view.findViewById(R.id.hotLabel_ImageView);
                holder.bottomSpace = view.findViewById(R.id.bottomSpaceView);
                holder.darkerOverlay = view.findViewById(R.id.darkerView);
                holder.topSpace = view.findViewById(R.id.topSpace_View);
                if (Build.VERSION.SDK_INT < 21) {
                    holder.topSpace.setVisibility(View.GONE);
                }

                view.setTag(holder);
            }
            else {
                holder = (GoodViewHolder)view.getTag();
            }

            holder.hotLabel.setVisibility(View.GONE);
            if (i < getCount() - 1){
                holder.bottomSpace.setVisibility(View.GONE);
            }
            else {
                holder.bottomSpace.setVisibility(View.VISIBLE);
            }

            int position = rowIndex(i);

            // Single lessons always show a price image and never the hot label, which is reset
            // above.
            holder.priceImage.setVisibility(View.VISIBLE);
            holder.priceImage.setImageResource(LessonGoodManager.
                    getPriceImageRes(singleLessonIds.get(position)));

            int img = LessonGoodManager.getGoodImageRes(singleLessonIds.get(position));
            if (img != 0){
                loadBackground(holder.background, img);
            }

            holder.darkerOverlay.setClickable(true);
            holder.darkerOverlay.setOnClickListener(clickListener);
            holder.darkerOverlay.setTag(i);

            return view;
        }
    }

    /**
     * Single lessons that are locked open a detail dialog, and owned lessons that are locked go
     * straight to loading their classes. Any unlocked good opens its course overview, and
     * recommended rows play their package. A section with no case, such as NO_KIND, does nothing.
     */
    private void dispatchItemClick(int section, int position){
        switch (section){
            case SECTION_SINGLE:
            {
                int goodId = singleLessonIds.get(position);
                if (LessonGoodManager.isLockedGood(goodId)){
                    showGoodDetailDialog(goodId);
                }
                else {
                    openLessonPackage(goodId);
                }
                break;
            }
            case SECTION_RECOMMEND:
            {
                playRecommendVideo(section, position);
                break;
            }
            case SECTION_OWNED:
            {
                int goodId = ownedLessonIds.get(position);
                if (LessonGoodManager.isLockedGood(goodId)) {
                    startPurchaseDirect(goodId);
                }
                else {
                    openLessonPackage(goodId);
                }
                break;
            }
        }
    }

    private void refreshTabs(){
        // The pager is null only before initViews, so an early event has nothing to rebuild.
        if (viewPager == null){
            return;
        }

        reloadData();

        // Must follow reloadData so the pager recomputes its count and kinds from the new list
        // sizes.
        pagerAdapter.notifyDataSetChanged();

        // The page count can shrink, for example from 3 to 2 when the recommended list empties, so
        // the pager returns to the first page.
        viewPager.setCurrentItem(0);

        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
        // Rebinding each one that is found points it at the adapter now matching its position,
        // since a reused fragment could hold the adapter of another kind.
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            LessonListFragment fragment;
            fragment = (LessonListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + i);

            if (fragment != null) {
                fragment.bindListAdapter(pagerAdapter.adapterAt(i));
            }
        }

        // The tab strip is given the pager again after its page count and titles may have changed.
        tabLayout.setViewPager(viewPager);
    }

    /**
     * The goodId parameter is not read. On success the good key is logged and
     * ActivityVideoOverview opens for the book that selectBook just chose; if selectBook returns
     * false, only an error toast is shown.
     */
    private void openCourseOverview(final String goodKey, final int goodId){
        if (BookInfoHolder.getInstance().selectBook(goodKey)){
            AppUtils.logEvent(String.format("AL C VO %s", goodKey));
            Intent videoIntent = new Intent(this, ActivityVideoOverview.class);
            startActivity(videoIntent);
        }
        else {
            AppUtils.showToast("读取数据失败！");
        }
    }

    private void openLessonPackage(final int goodId){
        // An empty package title means the good has no content to open yet, and a toast is shown
        // instead.
        String goodKey = LessonGoodManager.getPackageTitle(goodId);

        if (!TextUtils.isEmpty(goodKey)){
            openCourseOverview(goodKey, goodId);
        }
        else {
            AppUtils.showToast("课程精心制作中，敬请期待！");
        }
    }

    /**
     * Only locked goods start the class loading task; for an unlocked good this does nothing.
     */
    private void startPurchaseDirect(final int goodId){
        if (LessonGoodManager.isLockedGood(goodId)){
            new GoodLoadTask(). execute(goodId);
        }
    }

    /**
     * Same guard and task as startPurchaseDirect; reached from the detail dialog's purchase
     * button.
     */
    private void startPurchase(final int goodId){
        if (LessonGoodManager.isLockedGood(goodId)){
            // as class
            new GoodLoadTask(). execute(goodId);
        }
    }

    /**
     * Uses only the first package returned for the good and returns silently, with no dialog, when
     * the list is empty.
     */
    private void showGoodDetailDialog(final int goodId){

        List<LessonGoodManager.VideoPackage> videoPackageList = LessonGoodManager.getInstance().
                loadSingleGoodPackage(goodId);

        if (videoPackageList.size() == 0){
            return;
        }

        final LessonGoodManager.VideoPackage vp = videoPackageList.get(0);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_good_detail);
        ImageView background = (ImageView)dialog.findViewById(R.id.goodBackground_ImageView);
        ImageView price = (ImageView)dialog.findViewById(R.id.goodPrice_ImageView);
        ImageView hotLabel = (ImageView)dialog.findViewById(R.id.goodHotLabel_ImageView);
        ImageView playAudio = (ImageView)dialog.findViewById(R.id.playAudio_ImageView);

        LinearLayout descriptionArea = (LinearLayout) dialog.findViewById(R.id.goodDescriptionArea);

        TextView includeInfo = (TextView)dialog.findViewById(R.id.goodIncludeInfo_TextView);
        TextView desc = (TextView)dialog.findViewById(R.id.goodDescription_TextView);
        TextView contactButton = (TextView)dialog.findViewById(R.id.contactButton);
        TextView cancelButton = (TextView)dialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView)dialog.findViewById(R.id.purchaseButton);


        // Locked goods get a relabelled purchase button, since for them the purchase path leads to
        // class selection.
        if (LessonGoodManager.isLockedGood(vp.goodId)) {
            purchaseButton.setText("选班");
        }

        int img = LessonGoodManager.getGoodImageRes(vp.goodId);
        background.setImageResource(img);
        price.setImageResource(LessonGoodManager.getPriceImageRes(vp.goodId));
        // The price image height comes from LessonGoodManager.getCardHeight for this good.
        price.getLayoutParams().height = LessonGoodManager.getCardHeight(vp.goodId, true, getBaseContext());
        if (LessonGoodManager.isPresale(vp.tag)){
            hotLabel.setVisibility(View.VISIBLE);
            hotLabel.setImageResource(R.drawable.ic_presale);
        }
        else if (LessonGoodManager.isHot(vp.tag)){
            hotLabel.setVisibility(View.VISIBLE);
            hotLabel.setImageResource(R.drawable.ic_hot);
        }
        else {
            hotLabel.setVisibility(View.GONE);
        }

        // Video packages make the image play the intro video and the description open the intro.
        // On API 21+ the image is wrapped in a RippleDrawable so taps show feedback.
        if (LessonGoodManager.isVideoPackageId(vp.goodId)){
            playAudio.setVisibility(View.VISIBLE);
            includeInfo.setVisibility(View.GONE);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LessonGoodManager.playIntroVideo(vp.goodId, ActivityLesson.this);
                }
            });

            descriptionArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openGoodIntro(vp.goodId, ActivityLesson.this);
                }
            });

            if (Build.VERSION.SDK_INT >= 21){
                background.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)),
                        ContextCompat.getDrawable(this, img), null));
            }
            else {
                background.setImageResource(img);
            }
        }
        else if (LessonGoodManager.isPackageGood(vp.tag)){
            playAudio.setVisibility(View.GONE);
            includeInfo.setVisibility(View.VISIBLE);
            background.setOnClickListener(null);
            descriptionArea.setOnClickListener(null);
            background.setImageResource(img);
        }
        else {
            playAudio.setVisibility(View.GONE);
            includeInfo.setVisibility(View.VISIBLE);
            background.setOnClickListener(null);
            descriptionArea.setOnClickListener(null);
            background.setImageResource(img);
        }

        // Include-info visibility is decided again here, overriding the branches above, so in the
        // end it depends only on isPackageGood. For example, a video package whose tag is also a
        // package tag still shows the include text.
        if (LessonGoodManager.isPackageGood(vp.tag)){
            includeInfo.setVisibility(View.VISIBLE);
            includeInfo.setText(String.format("%s", vp.include));
        }
        else {
            includeInfo.setVisibility(View.GONE);
        }
        desc.setText(vp.description);

        // Dismissing through cancel also tells PayFlowManager the pay flow was cancelled.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PayFlowManager.getInstance().onPayCancelled();
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.contactService(ActivityLesson.this, "AL");
            }
        });

        // The dialog is dismissed before startPurchase so the progress dialog from GoodLoadTask is
        // not stacked on top of it.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startPurchase(vp.goodId);
                AppUtils.logEvent(String.format("AL pop pay choice"));
            }
        });

        // Not cancelable, so the back key cannot close the dialog; it closes through its cancel or
        // purchase button.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * On API 21+ the drawable is set directly. Older versions go through the resource URI so
     * Fresco loads the image.
     */
    private void loadBackground(final SimpleDraweeView draweeView, final int value){
        if (Build.VERSION.SDK_INT >= 21) {
            draweeView.setImageDrawable(ContextCompat.getDrawable(this, value));
        }
        else {
            draweeView.setImageURI(AppUtils.getResourceUri(value));
        }
    }

    /**
     * Maps a fragment's layout id back to its adapter, for fragments re-created by the
     * FragmentManager without passing through getItem. An unknown id returns null.
     */
    private ListAdapter adapterForLayout(final int layoutId){
        if (layoutId == R.layout.fragment_lesson_my_lesson){
            return ownedAdapter;
        }
        if (layoutId == R.layout.fragment_lesson_recommend_lesson){
            return recommendAdapter;
        }
        if (layoutId == R.layout.fragment_lesson_single_lesson){
            return singleAdapter;
        }
        return null;
    }

    /**
     * Static, so the framework can re-create it. The layout id survives in the arguments, but
     * listAdapter does not and has to be bound again.
     */
    public static class LessonListFragment extends ListFragment {
        public ListAdapter listAdapter;
        int layoutId;

        static LessonListFragment newInstance(final int id){
            LessonListFragment fragment = new LessonListFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A null adapter means the fragment was re-created rather than built by getItem, so it
            // asks the hosting activity for the adapter that matches its layout.
            if (listAdapter == null && getActivity() instanceof ActivityLesson) {
                listAdapter = ((ActivityLesson) getActivity()).adapterForLayout(layoutId);
            }
            setListAdapter(listAdapter);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reset to 0 first, then taken from the "id" argument that newInstance always sets.
            layoutId = 0;
            if (getArguments() != null){
                layoutId = getArguments().getInt("id");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                               ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(layoutId, container, false);
        }

        /**
         * Stored as well as set, so that onActivityCreated can apply it again once the list view
         * exists.
         */
        public void bindListAdapter(ListAdapter listAdapter){
            this.listAdapter = listAdapter;
            setListAdapter(listAdapter);
        }
    }


    /**
     * Caches the views of one item_good row; kept in the row view's tag by each adapter's getView.
     */
    class GoodViewHolder {
        SimpleDraweeView background;
        ImageView priceImage;
        ImageView hotLabel;
        View bottomSpace;
        View darkerOverlay;
        View topSpace;
    }

    /**
     * Started on the UI thread with execute(goodId). It shows a progress dialog, loads the class
     * list and good info in the background, then either offers class selection or explains the
     * class the user already has.
     */
    public class GoodLoadTask extends AsyncTask<Integer, String, Boolean> {
        boolean loaded = true;
        int goodId = 0;
        private ProgressDialog progressDialog = null;

        ArrayList<ClassGoodItem> classList = new ArrayList<>();
        Map<String , String> goodInfo = new HashMap<>();

        public GoodLoadTask() {
            progressDialog = new ProgressDialog(ActivityLesson.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... args) {
            goodId = args[0];

            boolean result;

            // New containers on each run, because SyncManagerHolder.loadClassList fills the
            // containers it is handed.
            classList = new ArrayList<>();
            goodInfo = new HashMap<>();
            result = SyncManagerHolder.getInstance().loadClassList(goodId, classList, goodInfo);
            // A failure with error code 2 is retried exactly once; any other failure is returned
            // as it is.
            if (result == false && ErrorState.getErrorCode() == 2) {
                // try again
                result = SyncManagerHolder.getInstance().loadClassList(goodId, classList, goodInfo);
            }

            // classesByKey is replaced wholesale with this run's classes; when two classes share a
            // key, the later one in the list wins.
            classesByKey = new HashMap<>();
            for (int i = 0; i < classList.size(); ++i){
                classesByKey.put(classList.get(i).key, classList.get(i));
            }

            return result;
        }

        @Override
        protected void onPreExecute() {

            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The progress dialog is closed before any result dialog is shown.
            AppUtils.dismissQuietly(progressDialog);

            if (result) {
                // Price and name are read up front for the class-selection branch; the other
                // branch reads class_key and user_class_open_time instead.
                String sGoodPrice = goodInfo.get("good_price");
                String sGoodName = goodInfo.get("good_name");

                if (goodInfo.size() == 2){
                    // only price and name came back: let the user pick a class

                    showClassPayDialog(goodId, sGoodPrice, sGoodName, classList);
                }
                else {
                    // the user already has a class

                    String sClassKey =   goodInfo.get("class_key");
                    String classOpenTime = goodInfo.get("user_class_open_time");

                    DateFormat df = new DateFormat();
                    String today = (String)  df.format("yyyyMMdd", new Date());
                    // Both dates are yyyyMMdd digit strings, so comparing them as integers follows
                    // calendar order. A later day gives a larger number, and a class that opens
                    // today counts as not started here.
                    boolean started = Integer.parseInt(today) > Integer.parseInt(classOpenTime);

                    ClassGoodItem curClassItm = classesByKey.get(sClassKey);

                    String classSuffix = "";

                    // The user's class key is not in the freshly loaded list, so the dialog
                    // reports the course as no longer sold, with its open time.
                    if (curClassItm == null){
                        showWechatInfoDialog(goodId, sClassKey,
                                "课程已下架",
                                String.format("该的课程已经不再销售。课程于%s开课。", classOpenTime));
                    }
                    else {
                        classSuffix = curClassItm.name;
                        // The text differs only by whether the class has opened; both point the
                        // user to the WeChat account in the info dialog.
                        if (started){
                            showWechatInfoDialog(goodId, sClassKey,
                                    "微信课堂",
                                    String.format("%s%s已于%s开课。要在微信中好好学习哦。", sGoodName, classSuffix, classOpenTime));
                        }
                        else {
                            showWechatInfoDialog(goodId, sClassKey,
                                    "微信课堂",
                                    String.format("%s%s将于%s开课。请尽快加以上微信上课。", sGoodName, classSuffix, classOpenTime));
                        }
                    }


                }
            }
            else {
                String sErrorMsg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();

                // Error code 100 leads to an update dialog; every other code shows a retry message
                // with the code and server message formatted by AppUtils.formatError.
                if (errorCode == 100) {
                    FileHelper.showUpdateDialog("商品已下架，请升级到最新版再购买",
                            "", ActivityLesson.this);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试",
                            AppUtils.formatError(errorCode, sErrorMsg),
                            false, ActivityLesson.this);
                }
            }
        }
    }

    /**
     * Built by the pay dialog with the chosen class key and channel. The caller sets price and
     * goodName before execute; the background step checks for a free seat, then payment is handed
     * to WeChat Pay or Alipay.
     */
    public class ClassPurchaseTask extends AsyncTask<Integer, String, Boolean> {
        boolean classFull = true;
        int goodId = 0;
        String goodName;
        String price = "999999.99";
        private ProgressDialog progressDialog = null;
        public String classKey;
        /**
         * This field hides the activity's payChannel, so later changes or resets in the dialog do
         * not affect a task already created.
         */
        int payChannel = 0;

        public ClassPurchaseTask(final String ckey, int channel) {
            payChannel = channel;
            classKey = ckey;

            progressDialog = new ProgressDialog(ActivityLesson.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... args) {
            goodId = args[0];

            boolean result;

            // A one-element array serves as the out parameter that checkClassSeat writes the full
            // flag into.
            boolean[] bClassFull = new boolean[1];
            result = SyncManagerHolder.getInstance().checkClassSeat(goodId, classKey, bClassFull);
            // As in GoodLoadTask, a failure with error code 2 is retried exactly once.
            if (result == false && ErrorState.getErrorCode() == 2) {
                // try again
                result = SyncManagerHolder.getInstance().checkClassSeat(goodId, classKey,bClassFull);
            }
            // Copied even on failure, when it holds the array default false; onPostExecute reads
            // it only when the check succeeded.
            classFull = bClassFull[0];

            return result;
        }

        @Override
        protected void onProgressUpdate(String... params) {
            int i = Integer.parseInt(params[0]);
            progressDialog.setProgress(i);
        }

        @Override
        protected void onPreExecute() {

            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            AppUtils.dismissQuietly(progressDialog);

            if (result) {
                if (!classFull){
                    // The class is looked up in the classesByKey left by the last GoodLoadTask
                    // run.
                    ClassGoodItem curClassItm = classesByKey.get(classKey);
                    // Channel 0 starts WeChat Pay with this activity, and channel 1 buys the class
                    // ticket through Alipay; any other value starts nothing.
                    switch (payChannel){
                        case 0:
                        {
                            WxPayManager.getInstance().pay(curClassItm.key,
                                    goodName, curClassItm.openDate, goodId,
                                    SyncManagerHolder.getInstance().getUserId(), price,
                                    ActivityLesson.this);

                        }
                        break;
                        case 1:
                        {
                            AlipayPurchase.buyClassTicket(curClassItm.key,
                                    goodName, curClassItm.openDate, goodId, SyncManagerHolder.getInstance().getUserId(),
                                    price);
                        }
                        break;
                    }
                }
                else {
                    // The seat check found the class full, so the user is asked to choose another
                    // class.
                    FileHelper.showMessageDialog("班级刚刚报满，请选择其他班级吧。",
                            "",false, ActivityLesson.this);
                }

            } else {
                String sErrorMsg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();

                if (errorCode == 100) {
                    FileHelper.showUpdateDialog("商品已下架，请升级到最新版再购买",
                            "",ActivityLesson.this);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试",
                            AppUtils.formatError(errorCode, sErrorMsg), false, ActivityLesson.this);
                }
            }
        }
    }

    /**
     * An empty class list shows a no-classes message and no dialog; otherwise the dialog lists
     * every class, marks those not on sale, and lets the user choose a class and a payment
     * channel.
     */
    private void showClassPayDialog(final int goodId, String goodPrice, String goodName, ArrayList<ClassGoodItem> classes){
        if (classes.size() == 0){
            FileHelper.showMessageDialog("最近一周内暂无开班计划。如有需求请联系星星君。",
                    "", false, ActivityLesson.this);
            return;
        }

        // Attached to the activity last recorded by onResume through
        // CiDaoApplication.setCurrentActivity.
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_class_pay_order);

        final TextView openTimeView = (TextView)dialog.findViewById(R.id.openTimeTextView);
        TextView orderGoodName = (TextView)dialog.findViewById(R.id.orderGoodName_TextView);
        final TextView orderGoodPrice = (TextView)dialog.findViewById(R.id.orderGoodPrice_TextView);
        RelativeLayout alipayButton = (RelativeLayout)dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxpayButton = (RelativeLayout)dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliCheckedIcon = (ImageView)dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxCheckedIcon = (ImageView)dialog.findViewById(R.id.wxCheckedIcon_ImageView);
        TextView cancelButton = (TextView)dialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView)dialog.findViewById(R.id.purchaseButton);
        TextView contactButton = (TextView)dialog.findViewById(R.id.contactButton);

        orderGoodName.setText(goodName);

        Spinner spinner = (Spinner)dialog.findViewById(R.id.classTimeSpinner);
        ArrayAdapter<String> classTimeAdapter = new ArrayAdapter<String>(this, R.layout.class_time_spinner_item){
        };

        classTimeAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Each class adds exactly one spinner entry, so spinner positions index classes directly.
        // Full classes get the full suffix and started classes the started suffix; the first open
        // class is preselected. Example: full, started, open, open selects position 2, and if no
        // class is open position 0 is used.
        int selectedPosition = -1;

        for (int i = 0; i < classes.size(); ++i){
            ClassGoodItem cgItem = classes.get(i);

            DateFormat df = new DateFormat();
            String today = (String)  df.format("yyyyMMdd", new Date());

            if (cgItem.isFull() == true){
                classTimeAdapter.add(cgItem.name + "-已招满");
                continue;
            }

            // A class whose open date is today or earlier counts as started and cannot be the
            // default choice.
            if (Integer.parseInt(today) >= Integer.parseInt(cgItem.openDate)){
                classTimeAdapter.add(cgItem.name + "-已开课");
                continue;
            }

            classTimeAdapter.add(cgItem.name);

            if (selectedPosition == -1){
                selectedPosition = i;
            }
        }

        if (selectedPosition == -1){
            selectedPosition = 0;
        }

        spinner.setAdapter(classTimeAdapter);
        spinner.setSelection(selectedPosition);

        // Price and open time are filled in directly for the initial choice; selectedClassKey is
        // set only by the spinner listener.
        ClassGoodItem initItem = classes.get(selectedPosition);
        openTimeView.setText(initItem.openDate);
        orderGoodPrice.setText(String.format("\u00a5%s", initItem.price));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedClassKey = "";
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {

                // Keeps the position within classes before indexing, then shows that class's price
                // and open time and records its key.
                if (position < classes.size()) {
                    ClassGoodItem classItem = (ClassGoodItem)classes.get(position);
                    orderGoodPrice.setText(String.format("\u00a5%s", classItem.price));
                    openTimeView.setText(classItem.openDate);

                    selectedClassKey = classItem.key;

                    openTimeView.setText(classItem.openDate);
                }
            }
        });

        // The check icons follow the current payChannel; values other than 0 and 1 leave both
        // icons as the layout defines them.
        if (payChannel == 1){
            wxCheckedIcon.setVisibility(View.GONE);
            aliCheckedIcon.setVisibility(View.VISIBLE);
        }
        else if (payChannel == 0){
            aliCheckedIcon.setVisibility(View.GONE);
            wxCheckedIcon.setVisibility(View.VISIBLE);
        }

        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payChannel = 1;
                wxCheckedIcon.setVisibility(View.GONE);
                aliCheckedIcon.setVisibility(View.VISIBLE);
            }
        });

        wxpayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payChannel = 0;
                aliCheckedIcon.setVisibility(View.GONE);
                wxCheckedIcon.setVisibility(View.VISIBLE);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.contactService(ActivityLesson.this, "AL");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel puts the channel back to the Alipay default, closes the dialog and
                // reports the cancellation to PayFlowManager.
                payChannel = 1;
                dialog.dismiss();
                PayFlowManager.getInstance().onPayCancelled();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner also lists full and started classes, so the chosen class is checked
                // again here before any payment starts.
                ClassGoodItem curClassItem = classesByKey.get(selectedClassKey);
                if (curClassItem.isFull() == true){
                    FileHelper.showMessageDialog("该班级已报满。",
                            "", false, ActivityLesson.this);
                    return;
                }

                DateFormat df = new DateFormat();
                String today = (String)  df.format("yyyyMMdd", new Date());

                if (Integer.parseInt(today) >= Integer.parseInt(curClassItem.openDate)){
                    FileHelper.showMessageDialog("该班级已开课。",
                            "", false, ActivityLesson.this);
                    return;
                }

                // The dismiss listener resets payChannel, but Android's Dialog delivers that
                // listener through a posted message, so the switches below still see the channel
                // the user chose.
                dialog.dismiss();

                AppUtils.logEvent(String.format("CLASS pop pay choice"));
                switch (payChannel){
                    case 0:
                        AppUtils.logEvent(String.format("CLASS try wxpay %d", goodId));
                        break;
                    case 1:
                        AppUtils.logEvent(String.format("CLASS try alipay %d", goodId));
                        break;
                }

                // Only channels 0 and 1 start a task; it receives the selected class's price and
                // the good name before execute.
                switch (payChannel){
                    case 0:
                    case 1:
                        ClassPurchaseTask task = new ClassPurchaseTask(selectedClassKey, payChannel);
                        task.price = curClassItem.price;
                        task.goodName = goodName;
                        task.execute(goodId);
                        break;
                }
            }
        });
        dialog.setCancelable(false);
        // Every way of closing the dialog, purchase included, puts the channel back to 1, so the
        // next pay dialog starts with Alipay checked.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                payChannel = 1;
            }
        });

        dialog.show();
    }

    /**
     * Shows a titled message about the user's class, plus buttons that copy the WeChat contact
     * account and an identity string to the clipboard.
     */
    public void showWechatInfoDialog(final int goodId,
                                   final String classKey, final String title,
                                   final String descriptionPara1){
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_class_info);

        TextView shareTitle = (TextView)dialog.findViewById(R.id.shareTitle);
        TextView detailInfo = (TextView)dialog.findViewById(R.id.detailInfoTextView);

        TextView copyWechatButton = (TextView)dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView copyMsgButton = (TextView)dialog.findViewById(R.id.copyMessageTextView);

        TextView identifyMsg = (TextView)dialog.findViewById(R.id.identifyMessageTextView);

        shareTitle.setText(title);
        detailInfo.setText(descriptionPara1);

        // The identity joins the good code and class key with a dash: code "A1" and key "k2" give
        // "A1-k2".
        final String identity = String.format("%s-%s",
                AppUtils.getGoodCode(goodId), classKey);
        identifyMsg.setText(identity);

        copyWechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The account text comes from the contact_wechat string resource, read through the
                // application context.
                AppUtils.copyToClipboard(CiDaoApplication.getAppContext().
                        getResources().getString(R.string.contact_wechat));
                AppUtils.showToast("微信号已复制");
            }
        });

        copyMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(identity);
                AppUtils.showToast("验证信息已复制");
            }
        });

        TextView okButton = (TextView)dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Not cancelable, so the dialog closes only through its OK button.
        dialog.setCancelable(false);
        dialog.show();
    }
}
