/*
 * Builds a vertical RecyclerView backed by FiftyYinAdapter and subscribes to the default EventBus
 * from onCreate to onDestroy. Each kana click event is handed to AppCacheManager for playback.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.FiftyYinAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import de.greenrobot.event.EventBus;
import lib.helper.app.cache.AppCacheManager;

/**
 * The fifty-sound chart: FiftyYinAdapter's rows under sticky section headers. A tapped kana is
 * spoken, keyed "kana|romaji" like the handwriting practice.
 */
public class ActivityFiftyYin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fifty_yin);
        setTitle("五十音图");
        RecyclerView list = (RecyclerView) findViewById(R.id.fiftyYinRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        FiftyYinAdapter adapter = new FiftyYinAdapter(this);
        list.setAdapter(adapter);
        // The decoration receives the same adapter instance, so the headers stay aligned with the
        // rows it binds.
        list.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before destruction stops the bus from keeping this activity and delivering
        // events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * greenrobot EventBus finds this handler by its onEvent name and parameter type; the key joins
     * first and second with "|", so first "あ" and second "a" give "あ|a".
     */
    public void onEvent(UiStateHolders.KanaClickEvent kana) {
        AppCacheManager.getInstance().play(kana.first + "|" + kana.second, false);
    }
}
