/*
 * Builds the list from BookInfoHolder's current course through VideoOverviewAdapter. It keeps two
 * pieces of state in step: the adapter's expanded flag for each section and the list view's own
 * expand or collapse of that header's items. An item tap maps its flat list position back to a
 * good index and an index inside that good, and these decide whether the item is open and which
 * screen to start.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.BookInfo;
import com.bradedex.xz_cidao.module.VideoSection;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.VideoOverviewAdapter;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Video overview of the loaded course: every video good is a header that opens and closes its
 * videos (all closed at first); an unlocked video opens the lesson video screen at that item, a
 * locked one the course's video package.
 */
public class ActivityVideoOverview extends AppCompatActivity {
    private ExpandableStickyListHeadersListView listView;
    private VideoOverviewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_overview);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(BookInfoHolder.getInstance().getDisplayName());

        adapter = new VideoOverviewAdapter(this);
        // Flags are reset before the adapter is attached, and the loop then collapses every
        // section so the list view matches. collapse takes a header id, so the section indexes 0
        // to count-1 serve as header ids, the same ids the header click hands back.
        adapter.resetExpandedStates();
        listView = findViewById(R.id.headerList);
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getSectionCount(); i++) {
            listView.collapse(i);
        }
        listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // The flag is flipped first and then read back, so the list view always follows
                // the adapter. Tapping collapsed header 2 sets its flag and expands it, and a
                // second tap reverses both. notifyDataSetChanged then rebinds the rows so views
                // built from the flag update.
                adapter.toggleExpanded(headerId);
                if (adapter.isExpanded((int) headerId)) {
                    listView.expand(headerId);
                } else {
                    listView.collapse(headerId);
                }
                adapter.notifyDataSetChanged();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openVideo(position);
            }
        });
    }

    private void openVideo(int position) {
        BookInfo bookInfo = BookInfoHolder.getInstance();
        int groupIndex = bookInfo.getGoodIndexOfItem(position);
        int itemIndex = bookInfo.getItemIndexInGood(position);
        VideoSection section = bookInfo.getVideoGood(groupIndex);
        Intent intent;
        // The purchase check uses the tapped section's own good id, while the locked branch opens
        // the package screen with the whole course's good id from getGoodId.
        if (AppUtils.isUnlockedFor(groupIndex, itemIndex, SyncManagerHolder.getInstance().isPurchased(section.goodId), section.tryType)) {
            intent = new Intent(this, ActivityVideoLearn.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", groupIndex);
            intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", itemIndex);
        } else {
            intent = new Intent(this, ActivityVideoPackage.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", bookInfo.getGoodId());
        }
        startActivity(intent);
    }
}
