package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.manager.ListenerRegistry;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.ui.event.Events;

import de.greenrobot.event.EventBus;

/**
 * Screen hosting FragmentBasement. It closes at once when there is nothing to learn.
 */
public class ActivityBasement extends AppCompatActivity {


    FragmentBasement basementFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basement);
        // Hardware volume keys change the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // This check comes after setContentView but before initViews, so an empty study set never
        // builds the toolbar or looks up the fragment.
        if(NoteBookManager.isNothingToLearn()) {
            finish();
            return;
        }

        initViews();
    }
    //-----------------------------------------------------------------------


    private void initViews(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("自选复习");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        basementFragment = (FragmentBasement) getSupportFragmentManager().findFragmentById(R.id.fragment_area);
    }
    //-----------------------------------------------------------------------
    public void openPickWords(){
        Intent intent = new Intent(this, ActivityPickWords.class);
        // Request code 4 must match the check in onActivityResult.
        startActivityForResult(intent, 4);
    }
    //-----------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //4: from pick words
        if(requestCode==4 && data != null){
            if(resultCode == RESULT_OK) {
                EventBus.getDefault().post(new Events.WordsPickedEvent());
            }
        }
    }
    //-----------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // finishAfterTransition exists only from API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    //-----------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so the registry holds this activity only
        // while it is in the foreground.
        ListenerRegistry.getInstance().unregisterListener(this);
    }
    //-----------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        ListenerRegistry.getInstance().registerListener(this);
    }
}
