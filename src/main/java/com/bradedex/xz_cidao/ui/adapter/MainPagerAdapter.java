/*
 * Supplies a ViewPager with two fixed entry pages, each a Fragment that inflates the same card
 * layout with its own title, icon and background. Tapping a page's darkerView posts a
 * UiEvents.MainEntryClickEvent on EventBus's default bus: code 10 for the first page and 11 for
 * the second. Handling therefore lives in whichever subscriber registers for that event. Pages are
 * rebuilt rather than kept whenever the adapter is notified of a change.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.event.UiEvents;

import de.greenrobot.event.EventBus;

public class MainPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1, the range given by getCount, produce fragments. Any other
        // position returns null.
        switch (position){
            case 0:
                return new FiftyToneChartFragment();
            case 1:
                return new SelfReviewFragment();
            default:
                return null;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged
        // instead of keeping the existing fragments.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * These fragments are public static with an implicit no-argument constructor so that
     * FragmentManager can re-create them when restoring state. A non-static inner class could not
     * be instantiated that way.
     */
    public static class FiftyToneChartFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            final ViewGroup itemView = (ViewGroup)inflater.inflate(R.layout.main_list_view_pager_item, container, false);
            final TextView titleTV = (TextView)itemView.findViewById(R.id.mainTitleTextView);
            final ImageView iconIV = (ImageView)itemView.findViewById(R.id.iconImageView);
            final View darkerView = itemView.findViewById(R.id.darkerView);
            final CardView itemCardView = (CardView)itemView.findViewById(R.id.itemCardView);
            final ImageView backgroundImageView = (ImageView)itemView.findViewById(R.id.backgroundImageView);

            titleTV.setText("五十音图");
            iconIV.setImageResource(R.drawable.main_fifty_yin_tu_icon);
            backgroundImageView.setImageResource(R.drawable.main_fifty_yin_bg);

            // Only darkerView gets a click listener; the card and the other child views are left
            // without one here.
            darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subscribers can tell the two entries apart only by this code, 10 here
                    // against 11 on the second page.
                    EventBus.getDefault().post(new UiEvents.MainEntryClickEvent(10));
                }
            });

            return itemView;
        }
    }

    public static class SelfReviewFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup itemView = (ViewGroup)inflater.inflate(R.layout.main_list_view_pager_item, container, false);
            final TextView titleTV = (TextView)itemView.findViewById(R.id.mainTitleTextView);
            final ImageView iconImageView = (ImageView)itemView.findViewById(R.id.iconImageView);
            final CardView itemCardView = (CardView)itemView.findViewById(R.id.itemCardView);
            final ImageView backgroundImageView = (ImageView)itemView.findViewById(R.id.backgroundImageView);

            titleTV.setText("自选复习");
            iconImageView.setImageResource(R.drawable.main_self_review_icon);
            backgroundImageView.setImageResource(R.drawable.main_self_review_bg);

            itemView.findViewById(R.id.darkerView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same as the first page, but with code 11.
                    EventBus.getDefault().post(new UiEvents.MainEntryClickEvent(11));
                }
            });

            return itemView;
        }
    }


}
