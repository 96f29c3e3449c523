/*
 * Lists the words of the current notebook and drives a bound playback service that reads them
 * aloud, reflecting its state in the toolbar title, the play/pause button and the mode and setting
 * buttons. onCreate loads the notebook, builds the views, then starts and binds PlayerService.
 * Once connected, the Player calls back through the PlaybackListener methods, and syncPlayerState
 * either shows a running or paused session or sets up a fresh ordered LOOP session. A long press
 * enters a selection mode backed by a support ActionMode, and onSelectionDelete copies the given
 * rows into the notebook from NoteBookHolder. onDestroy stops the player, unbinds and stops the
 * service.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NetHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.player.Player;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.widget.ListSelectionAdapter;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter;

import app.data.FileHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityPlayWords extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, Player.PlaybackListener, ListSelectionAdapter.SelectionListener {

    /**
     * Same instance as NoteBookManager.getNoteBook() after initBook; it is handed to both the
     * adapter and the player.
     */
    private NoteBook noteBook;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why handlers
     * such as onClick and onItemClick test it first.
     */
    private Player player;
    private ListView listView;
    private FrameLayout modeGroup, settingGroup;
    private ActionButton playOrPauseButton;
    private ImageView modeIcon, settingIcon;
    private WordListAdapter adapter;
    /**
     * Set from bindService's return value and by the connection callbacks; unbindPlayerService
     * only unbinds while it is true.
     */
    private boolean serviceBound;
    /**
     * Non-null exactly while the selection action mode is showing; toggleWordSelection uses it to
     * decide whether to start or finish that mode.
     */
    private ActionMode actionMode = null;
    /**
     * Mirrored into adapter.selectionMode; while true, a row tap toggles its check instead of
     * playing the word.
     */
    private boolean selectionMode = false;

    public ActivityPlayWords() {
    }


    /**
     * Turned off by startSelectionMode and back on by onDestroyActionMode, so the three playback
     * controls are inactive only during a word selection.
     */
    private void setControlsEnabled(boolean enabled) {
        if (enabled) {
            modeGroup.setEnabled(true);
            playOrPauseButton.setEnabled(true);
            settingGroup.setEnabled(true);
        } else {
            modeGroup.setEnabled(false);
            playOrPauseButton.setEnabled(false);
            settingGroup.setEnabled(false);
        }

    }

    private void setTitle(String titile) {

        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            bar.setTitle(titile);
        }

    }


    /**
     * Looks for an order-list file derived from the notebook's base name; RetreatShowLevel runs
     * only when that file exists and SelectWithHashOrderList reports success.
     */
    private void selectSavedBook()
    {
        final String orderListPath = AppUtils.getOrderListPath(FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()));
        if(FileHelper.fileExists(orderListPath))
        {
            if(NoteBookManager.getNoteBook().SelectWithHashOrderList(orderListPath))
            {
                NoteBookManager.getNoteBook().RetreatShowLevel();
            }
        }
    }

    private void startSelectionMode() {

        setControlsEnabled(false);

        // Both flags are reset by ActionModeCallback.onDestroyActionMode, which also runs when the
        // mode is closed by the system or the back arrow.
        selectionMode = true;
        adapter.selectionMode = true;

        actionMode = startSupportActionMode(new ActionModeCallback());
    }


    /**
     * Must run before initViews, because initViews passes the noteBook field to the adapter. The
     * saved order is applied first, then the lesson-number sort filter.
     */
    private void initBook() {
        noteBook = NoteBookManager.getNoteBook();
        selectSavedBook();
        noteBook.AdvanceFilter("sort_lesson_in_number");
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // 设置默认的ActionBar风格
            actionBar.setDisplayHomeAsUpEnabled(true);
            // No player is bound yet, so the title is only the strategy label taken from
            // UserPrefs, with an empty suffix.
            actionBar.setTitle(buildTitle(""));

        }
        View shadow = findViewById(R.id.toolbar_shadow);
        // The separate shadow view is shown only below API 21 and hidden on newer versions.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.playWordsListView);
        modeGroup = (FrameLayout) findViewById(R.id.playModeGroup);
        playOrPauseButton = (ActionButton) findViewById(R.id.playOrPauseActionButton);
        settingGroup = (FrameLayout) findViewById(R.id.playSettingGroup);
        modeIcon = (ImageView) findViewById(R.id.playModeIcon);
        settingIcon = (ImageView) findViewById(R.id.playSettingIcon);

        modeGroup.setOnClickListener(this);
        playOrPauseButton.setOnClickListener(this);
        settingGroup.setOnClickListener(this);

        adapter = new WordListAdapter(this, listView);
        adapter.setNoteBook(noteBook);
        // Routes the adapter's selection callbacks (onSelectionCollect, onSelectionDelete) to this
        // activity.
        adapter.listener = this;

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                toggleWordSelection(position);
                // Returning true consumes the long press, so the same gesture does not also reach
                // onItemClick.
                return true;
            }
        });
    }

    /**
     * serviceBound is cleared even when no unbind happens. Any exception from unbindService, such
     * as one for a connection that is not registered, is printed and swallowed.
     */
    private void unbindPlayerService() {

        try {
            if (serviceBound) {
                unbindService(serviceConnection);
            }
            serviceBound = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWords() {
        initBook();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_words);
        // as views and data initialization depend on whether or not NoteBook is nothing to learn
        // we add a check here
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Returns before any field or view is set up; onDestroy then sees a null player and skips
        // its teardown.
        if (NoteBookManager.isNothingToLearn()) {
            finish();// end immediately
            return;
        }
        initWords();
        initViews();
        // Binding comes after initViews because the connection callback leads into syncPlayerState
        // and onPlayStateChanged, which use listView and the buttons.
        bindPlayerService();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_words_setting_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is removed before stop so this activity is not called back during teardown.
        // The service was also started with startService, so unbinding alone would leave it
        // running, which is why stopService follows.
        if (null != player) {
            player.removeListener(this);
            player.stop();
            unbindPlayerService();
            stopService(new Intent(this, PlayerService.class));
        }


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (!selectionMode) {
            // Tapping the expanded row collapses it (-1); tapping any other row expands that row
            // instead.
            if (adapter.expandedPosition == position) {
                adapter.expandedPosition = -1;
            } else {
                adapter.expandedPosition = position;
            }

            adapter.notifyDataSetChanged();
            NetHolder.getInstance().play(noteBook.ReadWord(position));

            // While a session is not stopped, the tapped row becomes the player's position and
            // scheduleNext continues from there.
            if (null != player) {
                if (!player.isStopped()) {
                    player.setPosition(position);
                    player.scheduleNext();
                }
            }

            // Only a tap on the last row triggers a scroll to the end of the list.
            if (position == adapter.getCount() - 1) {
                if (null != listView) {
                    listView.smoothScrollToPosition(adapter.getCount() - 1);
                }
            }

        } else {
            toggleWordSelection(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.play_words_more_settings:
                showPlanDialog();
                break;
            case R.id.play_words_interval:
                showIntervalDialog();
                break;
            case R.id.play_words_user_guide:
                showUserGuide();
                break;
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so the application always refers to the activity most
        // recently brought to the front.
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playModeGroup:
                if (null != player) {
                    player.togglePlayOrder();
                }
                break;
            case R.id.playSettingGroup:
                if (null != player) {
                    // The setting button acts as a stop control while a session is scheduled or
                    // paused, matching the stop icon set in onPlayStateChanged; otherwise it opens
                    // the strategy dialog.
                    if (player.isScheduled() || player.isPaused()) {
                        player.stop();
                    } else {
                        showStrategyDialog();
                    }
                }

                break;
            case R.id.playOrPauseActionButton:
                if (null != player) {
                    // A scheduled session is paused; a paused or stopped one is started or resumed
                    // through scheduleNext.
                    if (player.isScheduled()) {
                        player.pause();
                    } else {
                        player.scheduleNext();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Only reached from onClick after a null check. The repeat option is shown only when the
     * current group strategy is the simple one. Confirming sets the interval and repeat count,
     * switches to LIST mode and starts playback at once. The player is checked again because
     * confirmation can come after the service has disconnected.
     */
    private void showStrategyDialog() {

        PlayWordsSettingsDialog dialog = new PlayWordsSettingsDialog();
        dialog.setShowRepeat(player.getGroupStrategy().isSimpleStrategy());
        dialog.setOnSettingsConfirmListener(new PlayWordsSettingsDialog.OnSettingsConfirmListener() {
            @Override
            public void onConfirm(int interval, int group) {
                if (null != player) {
                    player.setPlaybackSpeed(interval);
                    player.setRepeatCount(group);
                    player.setPlayMode(Player.PlayMode.LIST);
                    player.scheduleNext();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), PlayWordsSettingsDialog.class.getName());
    }

    private void showAddWordsDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("添加单词到生词本");
        builder.negativeText("取消").positiveText("添加");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // deleteSelected must run before finishSelectionMode, because ending the mode
                // clears the adapter's checked rows in onDestroyActionMode.
                adapter.deleteSelected();
                finishSelectionMode();
            }
        });
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void showPlanDialog() {
        // The plan cannot be changed in LIST (dictation) mode; a toast explains this and no dialog
        // opens.
        if (player.getPlayMode() == Player.PlayMode.LIST) {
            AppUtils.showLongToast("听写模式不可修改" + getString(R.string.play_plan));
            return;
        }

        CharSequence[] items = Player.GroupStrategy.getAllTitleList();
        // The list index is used as a GroupStrategy ordinal in both directions, both for the
        // preselected item and through values()[which] on selection.
        int selected = player.getGroupStrategy().ordinal();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getString(R.string.play_plan)).items(items);
        builder.itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                player.setGroupStrategy(Player.GroupStrategy.values()[which]);
                return true;
            }
        });
        builder.show();
    }

    private void showIntervalDialog() {
        CharSequence[] items = {"1s", "2s", "3s", "4s", "5s"};
        // Maps the speed to a one-based option and clamps it to 0..4. For example, 2.3 gives ceil
        // 3, so index 2 ("3s"); 0 gives -1, clamped to 0; 7 gives 6, clamped to 4. Picking index
        // which stores which + 1, so stored values are 1 to 5.
        int selected = (int) Math.ceil(player.getPlaybackSpeed()) - 1;
        if (selected < 0) {
            selected = 0;
        } else if (selected > 4) {
            selected = 4;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.title(R.string.play_interval).items(items);
        builder.itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                player.setPlaybackSpeed(which + 1);
                return true;
            }
        });
        builder.show();

    }


    private void showUserGuide() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.instructions).content("长按单词进入编辑模式，可批量添加单词到生词本。");
        builder.positiveText(R.string.got_it);
        builder.show();
    }

    /**
     * Collapses any expanded row, refreshing only when something was expanded, and scrolls to the
     * top. The scroll is posted so it runs after the pending layout from notifyDataSetChanged.
     */
    private void resetListPosition() {
        if (adapter.expandedPosition != -1) {
            adapter.expandedPosition = -1;
            adapter.notifyDataSetChanged();
        }
        if (listView.getCount() > 0) {
            listView.clearFocus();
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void onWordChanged(final int position, String word) {
        // Reacts only when the playing word differs from the expanded row, so repeated callbacks
        // for the same row cause no refresh or scroll.
        if (adapter.expandedPosition != position) {
            adapter.expandedPosition = position;
            adapter.notifyDataSetChanged();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Places the row about 250 px above the list's vertical middle, 500 ms after
                    // the refresh. With height 1000 the offset is 500 - 250 = 250. With height 400
                    // it would be -50, which is not above 0, so it falls back to 200.
                    int scrollTop = listView.getHeight()/2;
                    scrollTop -= 250;
                    if(scrollTop <= 0){
                        scrollTop = listView.getHeight()/2;
                    }
                    listView.smoothScrollToPositionFromTop(position, scrollTop);
                }
            }, 500);
        }

    }


    /**
     * A null suffix yields an empty title. The strategy comes from UserPrefs, not from the player.
     * An index at or above the enum size falls back to the first value, and a negative one is
     * raised to 0. Only WORD_1 and WORD_1_SENTENCE_1 add a label, so other strategies show just
     * the suffix. For example, WORD_1 with "（顺序）" gives the play_word string followed by that
     * suffix.
     */
    private String buildTitle(String subTitle) {

        if (null == subTitle) {
            return "";
        }

        int strategyIndex = UserPrefs.getPlayGroupStrategy();
        Player.GroupStrategy strategy;

        if (strategyIndex >= Player.GroupStrategy.values().length) {
            strategy = Player.GroupStrategy.values()[0];
        } else {
            strategy = Player.GroupStrategy.values()[Math.max(strategyIndex, 0)];
        }


        StringBuilder builder = new StringBuilder();

        switch (strategy) {
            case WORD_1:
                builder.append(getString(R.string.play_word));
                break;
            case WORD_1_SENTENCE_1:
                builder.append(getString(R.string.play_word_sentence));
                break;
            default:
                break;


        }

        builder.append(subTitle);

        return builder.toString();
    }

    private void updateTitleForMode() {
        if (null == player) {
            return;
        }

        // Chooses the ordered or shuffled suffix from the player's isOrdered flag.
        if (player.isOrdered()) {
            setTitle(buildTitle("（顺序）"));
        } else {
            setTitle(buildTitle("（乱序）"));
        }

    }

    // status: 3 playing, 2 paused, 1 stopped
    @Override
    public void onPlayStateChanged(int status) {


        boolean enabled = true;
        // The list is interactive in every state except playing (3).
        if (status != 3) {
            enabled = true;
        } else {
            enabled = false;
        }

        listView.setEnabled(enabled);
        listView.setClickable(enabled);
        listView.setVerticalScrollBarEnabled(enabled);

        if (status == 3) {
            playOrPauseButton.setImageSize(25);
            // While playing or paused, the mode button is hidden and the setting icon becomes a
            // stop icon, matching onClick, where that button stops a scheduled or paused session.
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_pause);
            modeGroup.setVisibility(View.GONE);
            settingIcon.setImageResource(R.drawable.ic_play_words_stop);
            if (player.getPlayMode() == Player.PlayMode.LIST) {
                setTitle("单词听写");
            } else {
                setTitle("单词循环播放");
            }
            listView.setEnabled(false);
            listView.setVerticalScrollBarEnabled(false);

        } else if (status == 2) {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_play);
            modeGroup.setVisibility(View.GONE);
            settingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if (player.getPlayMode() == Player.PlayMode.LIST) {
                setTitle("单词听写（暂停）");
            } else {
                setTitle("单词循环播放（暂停）");
            }

        } else if (status == 1) {
            // The stopped state uses the larger 33 size for the listen icon, against 25 for play
            // and pause.
            playOrPauseButton.setImageSize(33);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_listen);
            modeGroup.setVisibility(View.VISIBLE);
            settingIcon.setImageResource(R.drawable.ic_play_words_listen_to_write);

            // A stop in LIST mode switches the player back to LOOP instead of updating the title
            // and list here; in LOOP mode the title is refreshed and the list is returned to the
            // top.
            if (player.getPlayMode() == Player.PlayMode.LIST) {
                player.setPlayMode(Player.PlayMode.LOOP);
            } else {
                updateTitleForMode();
                resetListPosition();
            }
        }

    }

    @Override
    public void onGroupStrategyChanged(Player.GroupStrategy strategy) {
        // Refreshed only while stopped, because the playing and paused titles set in
        // onPlayStateChanged do not include the strategy label.
        if (null != player && player.isStopped()) {
            updateTitleForMode();
        }
    }

    @Override
    public void onPlayModeChanged(Player.PlayMode playMode) {
        // LOOP shows the strategy title with its order suffix, and LIST shows the fixed dictation
        // title; both then collapse the list and return it to the top.
        if (playMode == Player.PlayMode.LOOP) {
            updateTitleForMode();
        } else if (playMode == Player.PlayMode.LIST) {
            setTitle("单词听写");
        }

        resetListPosition();
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {

        // The flag chooses between the ordered suffix with the loop icon and the shuffled suffix
        // with the shuffle icon. Each branch refreshes the adapter, and the list is then reset.
        if (isPlaying) {
            // 正在播放顺序模式
            adapter.notifyDataSetChanged();
            setTitle(buildTitle("（顺序）"));
            modeIcon.setImageResource(R.drawable.ic_play_mode_loop);
        } else {
            // 正在播放乱序模式
            adapter.notifyDataSetChanged();
            setTitle(buildTitle("（乱序）"));
            modeIcon.setImageResource(R.drawable.ic_play_mode_shuffle);
        }
        resetListPosition();
    }

    @Override
    public void onBackPressed() {
        // Back leaves selection mode first; a second back press closes the activity.
        if (selectionMode) {
            finishSelectionMode();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onSelectionCollect(ArrayList<Integer> ids) {

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onSelectionDelete(ArrayList<Integer> ids) {

        // Sorts the ids in descending order, so [5, 1, 3] becomes [5, 3, 1].
        Collections.sort(ids);
        Collections.reverse(ids);


        NoteBook toNoteBook = NoteBookHolder.getInstance();
        NoteBook noteBook = NoteBookManager.getNoteBook();

        int oldSize = toNoteBook.Size();

        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            // Ids at or beyond the notebook's ShowSize are skipped. Each remaining row is copied
            // as its word plus its decrypted explanation.
            if (id < noteBook.ShowSize()) {
                // 真实id
                toNoteBook.Add(noteBook.ReadWord(id), noteBook.ReadDecryptExplain(id));
            }
        }

        // Saves only when Size() grew, so a batch that added nothing writes nothing.
        if (toNoteBook.Size() > oldSize) {
            toNoteBook.RestartShowEnd();
            toNoteBook.jBookSave();
        }
        AppUtils.showLongToast(String.format("已加入%d词到生词本", ids.size()));
    }

    /**
     * Checking the first row starts selection mode, and unchecking the last row ends it. For
     * example, checking one row with no mode open gives count 1, so the mode starts and its title
     * shows 1. Unchecking that row gives 0, so the mode finishes; onDestroyActionMode nulls
     * actionMode, which skips the title update.
     */
    private void toggleWordSelection(int position) {

        adapter.toggleChecked(position);

        boolean hasSelected = adapter.getCheckedCount() > 0;
        if (hasSelected && actionMode == null) {

            startSelectionMode();

        } else if (!hasSelected && actionMode != null) {

            finishSelectionMode();
        }

        if (actionMode != null) {
            String title = String.format("选中%d词", adapter.getCheckedCount());
            actionMode.setTitle(title);
        }
    }

    /**
     * Closing the mode triggers onDestroyActionMode, which holds the actual cleanup.
     */
    private void finishSelectionMode() {
        if (null != actionMode) {
            actionMode.finish();
        }
    }


    /**
     * Casts the binder to PlayerService.ServiceBinder to reach its Player, registers this activity
     * as a listener, then shows the player's current state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            serviceBound = true;
            player = ((PlayerService.ServiceBinder) binder).getPlayer();
            player.addListener(ActivityPlayWords.this);
            syncPlayerState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            player = null;
            serviceBound = false;
        }
    };

    /**
     * The service is started as well as bound, so it keeps running beyond this binding until
     * onDestroy calls stopService.
     */
    private void bindPlayerService() {
        Intent intent = new Intent(this, PlayerService.class);
        startService(intent);
        serviceBound = bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * Reattaching to a scheduled session replays the playing state and highlights the current
     * word; a paused session gets only the paused state. Any other state gives the player this
     * notebook and sets ordered LOOP playback.
     */
    private void syncPlayerState() {
        if (player.isScheduled()) {
            onPlayStateChanged(3);
            onWordChanged(player.getPosition(), player.getCurrentWord());
        } else if (player.isPaused()) {
            onPlayStateChanged(2);
        } else {
            player.setNoteBook(noteBook);
            player.setOrdered(true);
            player.setPlayMode(Player.PlayMode.LOOP);
        }
    }


    /**
     * Backs the word-selection action mode and clears the selection state when that mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Only the add item is handled here; it opens a confirmation dialog before the
            // selected words are processed.
            if (menuItem.getItemId() == R.id.menu_add) {
                showAddWordsDialog();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectionMode = false;
            adapter.selectionMode = false;
            adapter.clearChecked();
            actionMode = null;

            setControlsEnabled(true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.pick_word_selection_menu, menu);
            // Hides only the item at index 1 of the inflated menu, if the menu has at least two
            // items. Returning true lets the action mode appear.
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                if (i == 1) {
                    menu.getItem(i).setVisible(false);
                }
            }
            return true;
        }
    }
}
