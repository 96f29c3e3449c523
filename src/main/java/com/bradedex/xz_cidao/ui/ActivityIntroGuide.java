/*
 * Shows the intro pages in a ViewPager whose FragmentPagerAdapter builds each page's fragment by
 * position.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;

/**
 * The intro guide: a pager of the three intro pages. The finish button on the last page closes it.
 */
public class ActivityIntroGuide extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_guide);
        ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is moved to the
        // resumed state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new Intro1Fragment();
                } else if (position == 1) {
                    return new Intro2Fragment();
                }
                // Every position other than 0 or 1 gets this page; with a count of 3 that is only
                // position 2.
                return new Intro3Fragment();
            }

            @Override
            public int getCount() {
                // Must stay in step with the branches in getItem.
                return 3;
            }
        });
    }
}
