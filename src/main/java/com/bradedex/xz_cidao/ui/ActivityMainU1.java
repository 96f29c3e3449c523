package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * The legacy main screen: today's quests and the home cards, with the navigation drawer that opens
 * the other screens. Started by the login, survey and book-choice screens and by notifications
 * (extra VAL_MSG_GOAL).
 */
public class ActivityMainU1 extends AppCompatActivity {

    // The words a screen asked voices for (DownloadVoiceEvent); the home's voice card shows while
    // any of them still has no stored voice.
    private String[] voiceWords = new String[0];

    // Notice cards of a priority response (a quest reward), held while its dialog is open.
    private final ArrayList<JSONObject> pendingNotices = new ArrayList<JSONObject>();

    // Set when a book was opened in place, so the home is reloaded for it when this screen resumes.
    private boolean bookReopened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NoteBookManager.openUserBooks();
        setContentView(R.layout.activity_main_u1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        drawerFragment.setUp(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), toolbar);
        drawerFragment.updateGroupVisibility();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, QuestFragment.newInstance()).commit();
        }
        EventBus.getDefault().register(this);
    }

    // Back closes an open drawer first.
    @Override
    public void onBackPressed() {
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    // The quest screen's tasks and messages go to the current activity (CiDaoApplication.getCurrentActivity).
    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        if (bookReopened) {
            bookReopened = false;
            // the home's quests are the book's; its scene rows and the cards that follow them too
            EventBus.getDefault().post(new UiStateHolders.ReloadQuestsEvent());
            EventBus.getDefault().post(new UiStateHolders.RefreshSceneEvent());
            EventBus.getDefault().post(new UiStateHolders.RefreshAllEvent());
        }
    }

    /** A book opened in place (the drawer's book chooser): the home is reloaded for it on return. */
    public void onEventMainThread(UiStateHolders.BookOpenedEvent event) {
        bookReopened = true;
    }

    /** A book's offline voice (the book chooser's 立即下载): its pack is unpacked into the voice folder. */
    public void onEventMainThread(UiStateHolders.OfflineAudioDownloadEvent event) {
        final String url = event.url;
        new android.os.AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String pack = app.data.FileHelper.newTempPath();
                boolean ok = app.data.Downloader.downloadFile(url, pack)
                        && app.data.FileHelper.unzipFile(pack, AppUtils.getVoiceDir());
                app.data.FileHelper.deleteFile(pack);
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                AppUtils.showToast(ok ? "离线语音下载完成" : "离线语音下载失败");
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(UiStateHolders.DownloadVoiceEvent event) {
        voiceWords = event.words;
    }

    /** The top pager's entries: 10 the fifty-sound chart, 11 the self-chosen review. */
    public void onEventMainThread(UiStateHolders.MainEntryClickEvent event) {
        if (event.id == 10) {
            openFiftyYin();
        } else if (event.id == 11) {
            startActivity(new Intent(this, ActivityBasement.class));
        }
    }

    /** A tapped unlocked scene card of the home (HomeListAdapter): its stage, opened from the card's centre. */
    public void onEventMainThread(com.bradedex.xz_cidao.ui.event.SceneCardClickEvent event) {
        startActivity(new Intent(this, ActivityStage.class)
                .putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", event.position)
                .putExtra("com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION", event.bounds));
    }

    public boolean hasWordsNeedingVoice() {
        return NoteBookManager.getNoteBook().PureWordListThoseNeedVoice(voiceWords).length > 0;
    }

    /** The title of the last unlocked lesson of the current book. */
    public String getCurrentLessonTitle() {
        return NoteBookManager.session.getDisplayTitle(NoteBookManager.session.getLastUnlockedIndex());
    }

    public void openPoint() {
        startActivity(new Intent(this, ActivityMyPoint.class));
    }

    public void openLesson() {
        startActivity(new Intent(this, ActivityLesson.class));
    }

    public void openClassService() {
        // The class service lists groups by batch type (AppUtils.getBatchType), as the training
        // plan hands it on; the saved class codes name the purchased goods, not their groups.
        ArrayList<String> batchTypes = new ArrayList<>();
        for (int goodId : LessonGoodManager.getBoughtGoodIds()) {
            String batchType = AppUtils.getBatchType(goodId);
            if (!TextUtils.isEmpty(batchType) && !batchTypes.contains(batchType))
                batchTypes.add(batchType);
        }
        Intent intent = new Intent(this, ActivityClassService.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST", batchTypes.toArray(new String[0]));
        startActivity(intent);
    }

    /** The class plan page of the user's class. */
    public void openClass() {
        Intent intent = new Intent(this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", SyncManagerHolder.getInstance().getClassPlanUrl());
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "我的班级");
        startActivity(intent);
    }

    public void openCollectBook() {
        startActivity(new Intent(this, ActivityCollectBook.class));
    }

    /** Mode 1: the chosen book is opened in place. */
    public void openChooseBook() {
        startActivity(new Intent(this, ActivityChooseBook.class).putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 1));
    }

    public void openFiftyYin() {
        startActivity(new Intent(this, ActivityFiftyYin.class));
    }

    public void openAnswerQuestion() {
        startActivity(new Intent(this, ActivityAnswerQuestion.class));
    }

    /** The question list is the Q&A screen's own page, so both drawer rows open that screen. */
    public void openQA() {
        openAnswerQuestion();
    }

    public void openLiveCalendar() {
        startActivity(new Intent(this, ActivityLiveCalendar.class));
    }

    /**
     * The everyday theater: the role-play talk room built from its dialog data (room type 2). The
     * room reads the data from the local cache of its URL, so today's copy is fetched first; a
     * failed fetch still opens the room, which then offers to leave.
     */
    public void openLiveShow() {
        final String url = AppConfig.url(ServerApi.DOWNLOAD_ROOT_URL + "everyday_theater/dialog.json");
        new android.os.AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return app.data.Downloader.downloadFile(url, com.bradedex.xz_cidao.tool.AudioPlayer.resolvePath(url));
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                Intent intent = new Intent(ActivityMainU1.this, ActivityTalkRoomDialog.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 2);
                intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", "everyday_theater");
                intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL", url);
                startActivity(intent);
            }
        }.execute();
    }

    public void openComment() {
        startActivity(new Intent(this, ActivityComment.class));
    }

    public void openSettings() {
        startActivity(new Intent(this, ActivitySettingList.class));
    }

    public void openTeacherReview() {
        startActivity(new Intent(this, ActivityTeacherReview.class));
    }

    /**
     * Each card of the response's "infolist" not shown before becomes a home card. A priority
     * response holds its cards until flushPendingNotices, so they count in the reward dialog.
     */
    public void handleNoticeList(JSONObject response, boolean priority) {
        JSONArray cards = response.optJSONArray("infolist");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null || TextUtils.isEmpty(card.optString("card_tag"))
                    || UserPrefs.isNoticeShown(card.optString("card_tag"))) {
                continue;
            }
            if (priority) {
                pendingNotices.add(card);
            } else {
                addNoticeCard(card);
            }
        }
    }

    public int getPendingNoticeCount() {
        return pendingNotices.size();
    }

    public void flushPendingNotices() {
        for (JSONObject card : pendingNotices) {
            addNoticeCard(card);
        }
        pendingNotices.clear();
    }

    private void addNoticeCard(JSONObject card) {
        UserPrefs.setNoticeShown(true, card.optString("card_tag"));
        MainCardHelper.saveCustomItem(card);
    }
}
