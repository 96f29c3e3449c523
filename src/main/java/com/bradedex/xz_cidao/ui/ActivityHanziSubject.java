/*
 * Shows the hanzi quests listed in a bundled raw JSON file, along with the user's current point
 * total, and lets the user pick one to display. A tap on a quest either selects it at once, when
 * SyncManagerHolder already holds or caches it, or first fetches it in LoadSubjectTask off the
 * main thread. Both paths store the choice in UserPrefs for the current user, then close the
 * screen. The newMission intent flag decides what happens on selection: it opens
 * ActivityHanziMainU1 on top of a cleared stack, or else posts DisplayQuestSelectedEvent for a
 * screen already running. The same flag skips toolbar setup.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.SubjectAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import app.data.Downloader;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHanziSubject extends AppCompatActivity implements SubjectAdapter.SubjectClickListener{

    private SubjectAdapter adapter;
    private TextView titleTextView;
    private TextView pointTextView;
    private RecyclerView recyclerView;
    /**
     * Filled by loadSubjects before initViews hands it to the adapter; positions from
     * onSubjectClick index into this list.
     */
    private List<QuestSyncClient.QuestInfo> quests;
    /**
     * Read once from the launching intent in onCreate, defaulting to false, and consulted by
     * initViews, onSubjectClick and LoadSubjectTask.
     */
    private boolean newMission;

    /**
     * Replaces quests with a fresh list before parsing, so on empty or bad JSON the adapter gets
     * an empty list rather than null. Each element of "quest_list" becomes one QuestInfo, in file
     * order.
     */
    private void loadSubjects(){
        quests = new ArrayList<>();
        String json = AppUtils.readRawResourceText(R.raw.local_hanzi_quest_list);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jobj = new JSONObject(json);
            JSONArray jarr = jobj.getJSONArray("quest_list");
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject qobj = jarr.getJSONObject(i);
                // optInt and optString fall back to 0 and an empty string when a key is absent, so
                // a malformed entry still becomes a quest.
                int id = qobj.optInt("quest_id");
                QuestSyncClient.QuestInfo info = new QuestSyncClient.QuestInfo(id);
                info.id = id;
                info.category = qobj.optString("quest_category");
                info.title = qobj.optString("quest_title");
                info.alias = qobj.optString("quest_alias");
                info.introduction = qobj.optString("quest_introduction");
                info.config = qobj.optJSONObject("config");
                quests.add(info);
            }
        } catch (JSONException e) {
            // A parse error part way through keeps the quests read before it, and the screen opens
            // with that shorter list.
            e.printStackTrace();
        }
    }

    private void initViews(){

        // Only the non-new-mission flow gets an action bar with an empty title and an up arrow;
        // android.R.id.home in onOptionsItemSelected then closes the screen.
        if (!newMission) {
            // init toolbar
            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(myToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new SubjectAdapter();
        adapter.setSubjects(quests);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        pointTextView = (TextView) findViewById(R.id.pointTextView);
        // Shows the point total read once at creation; it is not refreshed while the screen is
        // open.
        pointTextView.setText(String.format("%d", SyncManagerHolder.getInstance().getCurrentPoint()));

    }

    @Override
    public void onSubjectClick(int position) {
        // Ignores a position past the end of the list, so a stale click cannot throw from
        // quests.get.
        if (position >= quests.size()) return;

        QuestSyncClient.QuestInfo quest = quests.get(position);

        // A quest already held or cached needs no download: mark it as the one to display, take
        // the same exit path as a finished load and close at once.
        if (SyncManagerHolder.getInstance().hasQuest(quest.id)
                || SyncManagerHolder.getInstance().hasQuestCache(quest.id)) {

            UserPrefs.setCurrentDisplayQuestId(SyncManagerHolder.getInstance().getUserId(), quest.id);
            if (newMission) {
                Intent intent = new Intent(this, ActivityHanziMainU1.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            }
            else {
                EventBus.getDefault().post(new UiStateHolders.DisplayQuestSelectedEvent());
            }
            finish();
        }
        else {
            // The id travels as a String because the task's parameter type is String;
            // LoadSubjectTask parses it back and completes the same selection path on success.
            LoadSubjectTask task = new LoadSubjectTask("获取数据中...");
            task.execute(String.valueOf(quest.id));
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it sets on the activity is already in place
        // when the layout is inflated.
        AppUtils.applyLocaleTheme(this);

        setContentView(R.layout.activity_hanzi_subject);
        // Must be read before initViews, which uses it to decide on the toolbar; loadSubjects must
        // also run first because initViews passes quests to the adapter.
        newMission = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_NEW_MISSION", false);
        loadSubjects();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.subject_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item still falls through to the superclass call and returns its result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_about:
                startActivity(new Intent(this, ActivityAbout.class));
                break;
            case R.id.action_comment:
                startActivity(new Intent(this, ActivityComment.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * AsyncTask taking String parameters and producing a Boolean. LoadSubjectTask overrides its
     * background and post-execute steps.
     */
    public class BaseTask extends AsyncTask<String, String, Boolean> {

        public BaseTask(String pickMessage){

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params){
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

    }

    public class LoadSubjectTask extends BaseTask {

        /**
         * Set on the background thread in doInBackground and read on the main thread in
         * onPostExecute, which runs after it.
         */
        public int subjectId;

        public LoadSubjectTask(String pickMessage) {
            super(pickMessage);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the quest id string from onSubjectClick, e.g. "12" becomes 12.
            subjectId = Integer.parseInt(params[0]);
            Downloader.resetCancel();

            // The Boolean from takeQuest is the task's result; false leads to the error dialog in
            // onPostExecute.
            return SyncManagerHolder.getInstance().takeQuest(subjectId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the dialog is shown and the screen stays open, so the user can tap the
            // quest again.
            if (!result) {
                FileHelper.showMessageDialog("通信错误，请稍候重试", "",
                        false, ActivityHanziSubject.this);
                return;
            }

            QuestSyncClient.QuestInfo info = SyncManagerHolder.getInstance().getQuestInfoById(subjectId);
            // If the quest cannot be looked up after a successful take, nothing is selected and
            // the screen stays open.
            if (info != null) {
                UserPrefs.setCurrentDisplayQuestId(SyncManagerHolder.getInstance().getUserId(), info.id);
                if (newMission) {
                    Intent intent = new Intent(ActivityHanziSubject.this, ActivityHanziMainU1.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
                }
                else {
                    EventBus.getDefault().post(new UiStateHolders.DisplayQuestSelectedEvent());
                }
                finish();
            }
        }
    }

}
