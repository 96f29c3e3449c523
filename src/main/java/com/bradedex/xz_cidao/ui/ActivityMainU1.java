package com.bradedex.xz_cidao.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.R;

/**
 * The legacy main screen: today's quests and the home cards, with the navigation drawer that opens
 * the other screens. Started by the login, survey and book-choice screens and by notifications
 * (extra VAL_MSG_GOAL).
 */
public class ActivityMainU1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_u1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
    }
}
