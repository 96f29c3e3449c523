/*
 * Shows the words of the shared note book in a list where a tap expands and speaks a word and a
 * long press starts multi-select deletion, and drives a Player taken from a bound PlayerService.
 * onCreate loads the note book, builds the views, then starts and binds the service. Once
 * connected, startPlayback either mirrors a player that is already scheduled or paused, or hands
 * it the note book in ordered LOOP mode. The Player reports back through the PlaybackListener
 * methods, which update the title, icons, list state and scroll position. An adapter observer
 * hides the controls and menu when the list becomes empty.
 */
package com.bradedex.xz_cidao.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.NetHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.module.player.Player;
import com.bradedex.xz_cidao.module.player.Player.GroupStrategy;
import com.bradedex.xz_cidao.module.player.Player.PlayMode;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.widget.CollectWordAdapter;

public class ActivityCollectBook extends AppCompatActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener, Player.PlaybackListener {

	private ListView listView;
	private CollectWordAdapter wordAdapter;
	/**
	 * Set in enterSelectionMode and cleared only in onDestroyActionMode, so it tracks whether the
	 * contextual action mode is open.
	 */
	protected boolean inSelectionMode;
	/**
	 * Holds the result of startSupportActionMode and is reset to null in onDestroyActionMode;
	 * exitSelectionMode relies on it being non-null while selecting.
	 */
	private ActionMode actionMode = null;

	private NoteBook noteBook;
	/**
	 * Written by the adapter observer and read by onCreateOptionsMenu to decide whether the
	 * settings menu is inflated.
	 */
	private boolean listEmpty = false;

	private ActionButton playOrPauseButton;
	private FrameLayout playModeGroup;
	private ImageView playModeIcon;
	private FrameLayout playSettingGroup;
	private ImageView playSettingIcon;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; the click handlers
	 * check it before use.
	 */
	private Player player;
	/**
	 * Set from bindService's return value and by the connection callbacks; unbindPlayerService
	 * uses it to avoid unbinding when not bound.
	 */
	private boolean serviceBound;

	/**
	 * Each connection registers this activity as a player listener and calls startPlayback, so the
	 * screen resyncs with whatever state the player already has.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			serviceBound = true;
			player = ((PlayerService.ServiceBinder) service).getPlayer();
			player.addListener(ActivityCollectBook.this);
			startPlayback();
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			player = null;
			serviceBound = false;
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_book_u2);

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Must run before initViews, because the adapter and the empty-view check both read
		// noteBook.
		loadNoteBook();
		initViews();

		// Bound last so that every view field is assigned before the connection callback updates
		// them.
		bindPlayerService();
	}

	@Override protected void onPause() {
		super.onPause();

		StatTrackerHolder.getInstance().onActivityPaused(this);
	}

	@Override protected void onResume() {
		super.onResume();

		CiDaoApplication.setCurrentActivity(this);

		StatTrackerHolder.getInstance().onActivityResumed(this);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt through invalidateOptionsMenu whenever the observer changes
		// listEmpty.
		if(!listEmpty) {
			getMenuInflater().inflate(R.menu.play_words_setting_menu, menu);
		}
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			switch(itemId) {
			case R.id.play_words_interval:
				showIntervalDialog();
				break;
			case R.id.play_words_more_settings:
				showPlanDialog();
				break;
			case R.id.play_words_user_guide:
				showUserGuide();
				break;
			default:
				break;
			}
		}
		// The settings items still fall through to the superclass after their dialog is shown.
		return super.onOptionsItemSelected(item);
	}

	private void showUserGuide() {
		new MaterialDialog.Builder(this).title(R.string.instructions)
				.content("长按单词进入编辑模式，可批量从生词本中删除单词。").positiveText(R.string.got_it).show();
	}

	private void showPlanDialog() {
		// In LIST mode the group strategy is locked; a toast is shown and no dialog opens.
		if(player.getPlayMode() == Player.PlayMode.LIST) {
			AppUtils.showLongToast("听写模式不可修改" + getString(R.string.play_plan));
			return;
		}
		// Preselects the current strategy's ordinal, and the chosen index is used directly as an
		// index into GroupStrategy.values().
		new MaterialDialog.Builder(this).title(R.string.play_plan).items(GroupStrategy.getAllTitleList())
				.itemsCallbackSingleChoice(player.getGroupStrategy().ordinal(), new MaterialDialog.ListCallbackSingleChoice() {
					@Override public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						player.setGroupStrategy(GroupStrategy.values()[which]);
						return true;
					}
				}).show();
	}

	private void showIntervalDialog() {
		CharSequence[] itemsList = {"1s", "2s", "3s", "4s", "5s"};
		// Maps the speed to a choice index and clamps it to 0..4, e.g. speed 2.3 gives ceil 3
		// minus 1 = 2 ("3s"), speed 0 gives -1 and becomes 0, speed 7 gives 6 and becomes 4.
		int initIntervalIndex = (int) Math.ceil(player.getPlaybackSpeed()) - 1;
		initIntervalIndex = initIntervalIndex >= 0 ? initIntervalIndex > 4 ? 4 : initIntervalIndex : 0;
		new MaterialDialog.Builder(this).title(R.string.play_interval).items(itemsList)
				.itemsCallbackSingleChoice(initIntervalIndex, new MaterialDialog.ListCallbackSingleChoice() {
					@Override public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						// Index to interval: choice 0 ("1s") sets speed 1, choice 4 sets 5.
						player.setPlaybackSpeed(which + 1);
						return true;
					}
				}).show();
	}

	private void showPlaySettings() {
		PlayWordsSettingsDialog playSettings = new PlayWordsSettingsDialog();
		// The repeat option is offered only when the current strategy reports isSimpleStrategy.
		playSettings.setShowRepeat(player.getGroupStrategy().isSimpleStrategy());
		playSettings.setOnSettingsConfirmListener(new PlayWordsSettingsDialog.OnSettingsConfirmListener() {
			// Confirming switches to LIST (dictation) mode with the chosen interval and repeat
			// count, then starts scheduling; the null check covers a service that disconnected
			// while the dialog was open.
			@Override public void onConfirm(int intervalTime, int repeatTime) {
				if(player != null) {
					player.setPlaybackSpeed(intervalTime);
					player.setRepeatCount(repeatTime);
					player.setPlayMode(Player.PlayMode.LIST);
					player.scheduleNext();
				}
			}
		});
		playSettings.show(getSupportFragmentManager(), PlayWordsSettingsDialog.class.getName());
	}

	/**
	 * Disabled while selecting words and re-enabled from onDestroyActionMode.
	 */
	private void setControlsEnabled(boolean enabled) {
		playModeGroup.setEnabled(enabled);
		playOrPauseButton.setEnabled(enabled);
		playSettingGroup.setEnabled(enabled);
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.collectListView);
		final ViewGroup emptyView = (ViewGroup) findViewById(R.id.emptyGroup);
		listView = (ListView) findViewById(R.id.collectListView);
		wordAdapter = new CollectWordAdapter(this, listView);
		wordAdapter.setNoteBook(noteBook);
		wordAdapter.setDisplayMode(1);
		listView.setAdapter(wordAdapter);
		listView.setOnItemClickListener(this);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				toggleWordSelection(position);
				return true;
			}
		});
		// Sets only the initial empty-view state; later changes are handled by the observer below.
		if(noteBook.Size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(buildTitle(""));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		View shadow = findViewById(R.id.toolbar_shadow);
		// The separate shadow view is shown only below API 21.
		if(Build.VERSION.SDK_INT < 21) {
			shadow.setVisibility(View.VISIBLE);
		} else {
			shadow.setVisibility(View.GONE);
		}

		playModeGroup = (FrameLayout) findViewById(R.id.playModeGroup);
		playOrPauseButton = (ActionButton) findViewById(R.id.playOrPauseActionButton);
		playSettingGroup = (FrameLayout) findViewById(R.id.playSettingGroup);
		playModeIcon = (ImageView) findViewById(R.id.playModeIcon);
		playSettingIcon = (ImageView) findViewById(R.id.playSettingIcon);
		playModeGroup.setOnClickListener(this);
		playOrPauseButton.setOnClickListener(this);
		playSettingGroup.setOnClickListener(this);

		final View lineView = findViewById(R.id.playControlGroupLine);
		final View controlGroup = findViewById(R.id.playControlGroup);
		// When the adapter count drops to zero, any selection is closed and all play controls are
		// hidden; invalidateOptionsMenu then reruns onCreateOptionsMenu with the new listEmpty
		// value.
		DataSetObserver listObserver = new DataSetObserver() {
			@Override public void onChanged() {
				super.onChanged();
				if(wordAdapter.getCount() > 0) {
					lineView.setVisibility(View.VISIBLE);
					playOrPauseButton.setVisibility(View.VISIBLE);
					controlGroup.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					listEmpty = false;
				} else {
					exitSelectionMode();
					lineView.setVisibility(View.GONE);
					playOrPauseButton.setVisibility(View.GONE);
					controlGroup.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					listEmpty = true;
				}
				invalidateOptionsMenu();
			}
		};
		wordAdapter.registerDataSetObserver(listObserver);
	}

	private void exitSelectionMode() {
		if(actionMode != null) {
			actionMode.finish();
		}
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!inSelectionMode) {
			// Tapping the expanded row collapses it (-1); tapping any other row moves the
			// expansion there, and the word is then spoken.
			if(wordAdapter.expandedPosition == position) {
				wordAdapter.expandedPosition = -1;
			} else {
				wordAdapter.expandedPosition = position;
			}
			wordAdapter.notifyDataSetChanged();
			listView.invalidateViews();
			NetHolder.getInstance().play(noteBook.ReadWord(position));

			// While the player is not stopped, the tapped row becomes its current position.
			if(player != null && !player.isStopped()) {
				player.setPosition(position);
			}
			// For the last row, scrolling to it keeps its expanded content in view.
			if(position == wordAdapter.getCount() - 1) {
				if(listView != null) {
					listView.smoothScrollToPosition(wordAdapter.getCount() - 1);
				}
			}
		} else {
			toggleWordSelection(position);
		}
	}

	/**
	 * Called as the player moves to a word; the row is expanded, and after 500 ms the list scrolls
	 * it to half the list height minus 250 px when that is positive, e.g. height 1000 gives 250
	 * from the top, while height 400 gives -50, so 200 is kept.
	 */
	@Override public void onWordChanged(final int position, String word) {
		if(wordAdapter.expandedPosition != position) {
			wordAdapter.expandedPosition = position;
			wordAdapter.notifyDataSetChanged();

			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					int height = listView.getHeight() / 2;
					int offset = height - (50 * 5);
					if(offset > 0) {
						height = offset;
					}
					listView.smoothScrollToPositionFromTop(position, height);
				}
			}, 500);
		}
	}

	/**
	 * LOOP shows the ordered or shuffled title and LIST shows the dictation title; both collapse
	 * the expanded row and scroll to the top.
	 */
	@Override public void onPlayModeChanged(Player.PlayMode playMode) {
		if(playMode == Player.PlayMode.LOOP) {
			updateTitleForPlayMode();
		} else if(playMode == Player.PlayMode.LIST) {
			updateTitle("生词听写");
		}
		scrollListToTop();
	}

	/**
	 * The title is refreshed only while stopped, because the play-state titles replace it during
	 * playback.
	 */
	@Override public void onGroupStrategyChanged(GroupStrategy groupStrategy) {
		if(player != null && player.isStopped()) {
			updateTitleForPlayMode();
		}
	}

	/**
	 * true shows the ordered title with the loop icon, and false shows the shuffled title with the
	 * shuffle icon.
	 */
	@Override public void onPlayingChanged(boolean play) {
		if(play) {
			wordAdapter.notifyDataSetChanged();
			updateTitle(buildTitle("（顺序）"));
			playModeIcon.setImageResource(R.drawable.ic_play_mode_loop);
		} else {
			wordAdapter.notifyDataSetChanged();
			updateTitle(buildTitle("（乱序）"));
			playModeIcon.setImageResource(R.drawable.ic_play_mode_shuffle);
		}
		scrollListToTop();
	}

	/**
	 * The expanded row is collapsed first, and the scroll is posted so it runs after the pending
	 * relayout.
	 */
	private void scrollListToTop() {
		if(wordAdapter.expandedPosition != -1) {
			wordAdapter.expandedPosition = -1;
			wordAdapter.notifyDataSetChanged();
		}
		if(listView.getCount() > 0) {
			listView.clearFocus();
			listView.post(new Runnable() {
				@Override public void run() {
					listView.smoothScrollToPosition(0);
				}
			});
		}
	}

	private void updateTitleForPlayMode() {
		if(player == null) {
			return;
		}
		if(player.isOrdered()) {
			updateTitle(buildTitle("（顺序）"));
		} else {
			updateTitle(buildTitle("（乱序）"));
		}
	}

	@Override public void onPlayStateChanged(int playstate) {
		// Only state 3 disables the list; states 2 and 1 enable it again.
		boolean enabled = true;
		if(playstate == 3) {
			enabled = false;
		}
		listView.setEnabled(enabled);
		listView.setClickable(enabled);
		listView.setVerticalScrollBarEnabled(enabled);

		if(playstate == 3) { // 播放中
			playOrPauseButton.setImageSize(25);
			playOrPauseButton.setImageResource(R.drawable.ic_play_words_pause);
			playModeGroup.setVisibility(View.GONE);
			playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);
			// The title tells dictation (LIST) apart from loop playback.
			if(player.getPlayMode() == PlayMode.LIST) {
				updateTitle("生词听写");
			} else {
				updateTitle("生词循环播放");
			}
			listView.setEnabled(false);
			listView.setVerticalScrollBarEnabled(false);
			// Any open word selection is closed as soon as playback starts.
			if(inSelectionMode) {
				exitSelectionMode();
			}
		} else if(playstate == 2) { // 暂停
			playOrPauseButton.setImageSize(25);
			playOrPauseButton.setImageResource(R.drawable.ic_play_words_play);
			playModeGroup.setVisibility(View.GONE);
			playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);
			if(player.getPlayMode() == PlayMode.LIST) {
				updateTitle("生词听写（暂停）");
			} else {
				updateTitle("生词循环播放（暂停）");
			}
		} else if(playstate == 1) { // 停止
			playOrPauseButton.setImageSize(33);
			playOrPauseButton.setImageResource(R.drawable.ic_play_words_listen);
			playModeGroup.setVisibility(View.VISIBLE);
			playSettingIcon.setImageResource(R.drawable.ic_play_words_listen_to_write);
			// When stopped, dictation mode reverts to LOOP; only in loop mode does this branch
			// itself reset the title and scroll to the top.
			if(player.getPlayMode() == PlayMode.LIST) {
				player.setPlayMode(PlayMode.LOOP);
			} else {
				updateTitleForPlayMode();
				scrollListToTop();
			}
		}
	}

	@Override public void onClick(View v) {
		int viewId = v.getId();
		// Pauses while scheduled, and otherwise calls scheduleNext to start or resume.
		if(viewId == R.id.playOrPauseActionButton) {
			if(player != null) {
				if(player.isScheduled()) {
					player.pause();
				} else {
					player.scheduleNext();
				}
			}
		} else if(viewId == R.id.playModeGroup) {
			if(player != null) {
				player.togglePlayOrder();
			}
		} else if(viewId == R.id.playSettingGroup) {
			// Acts as stop while scheduled or paused, and opens the dictation settings while
			// stopped.
			if(player != null) {
				if(player.isScheduled() || player.isPaused()) {
					player.stop();
				} else {
					showPlaySettings();
				}
			}
		}
	}

	@Override public void onBackPressed() {
		// Back closes the selection first and leaves the activity only on a later press.
		if(inSelectionMode) {
			exitSelectionMode();
		} else {
			super.onBackPressed();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// The listener is removed before stop, and the service is both unbound and stopped, so
		// playback ends with this activity; nothing runs if the player never connected.
		if(player != null) {
			player.removeListener(this);
			player.stop();
			unbindPlayerService();
			stopService(new Intent(this, PlayerService.class));
		}
	}

	private final class ActionModeCallback implements ActionMode.Callback {

		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if(item.getItemId() == R.id.menu_delete) {
				confirmDeleteWords();
				return true;
			}
			return false;
		}

		/**
		 * Runs whether the mode ends through exitSelectionMode or by user dismissal, resetting the
		 * selection state in both the activity and the adapter.
		 */
		@Override public void onDestroyActionMode(ActionMode mode) {
			inSelectionMode = false;
			wordAdapter.selectionMode = false;
			wordAdapter.clearChecked();
			actionMode = null;
			setControlsEnabled(true);
		}

		@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_word_deletion, menu);
			return true;
		}
	}

	public void confirmDeleteWords() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.content("删除生词");
		builder.negativeText("取消").positiveText("删除").callback(new MaterialDialog.ButtonCallback() {
			@Override public void onNegative(MaterialDialog dialog) {
				dialog.dismiss();
			}

			// Deletes the checked words from the adapter and then closes selection mode; Cancel
			// only dismisses the dialog.
			@Override public void onPositive(MaterialDialog dialog) {
				dialog.dismiss();
				wordAdapter.deleteSelectedNotes();
				exitSelectionMode();
			}
		});
		builder.cancelable(true);
		MaterialDialog dialog = builder.build();
		dialog.show();
	}

	private void loadNoteBook() {
		// The note book instance comes from NoteBookHolder; it is reset and reordered here before
		// the adapter is given it.
		noteBook = NoteBookHolder.getInstance();
		noteBook.RestartShowEnd();
		noteBook.SortReverse(0, noteBook.Size(), 9);

		inSelectionMode = false;
	}

	private void bindPlayerService() {
		Intent intent = new Intent(this, PlayerService.class);
		// Started as well as bound, so the service keeps running until stopService in onDestroy,
		// not just while bound.
		startService(intent);
		serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	private void unbindPlayerService() {
		// Exceptions from unbindService are printed and otherwise ignored.
		try {
			if(serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scheduled: replays state 3 and the current word so the UI matches. Paused: replays state 2.
	 * Stopped: loads the note book from the start in ordered LOOP mode.
	 */
	private void startPlayback() {
		if(player.isScheduled()) {
			onPlayStateChanged(3);
			onWordChanged(player.getPosition(), player.getCurrentWord());
		} else if(player.isPaused()) {
			onPlayStateChanged(2);
		} else {
			player.setNoteBookAtStart(noteBook);
			player.setOrdered(true);
			player.setPlayMode(PlayMode.LOOP);
		}
	}

	private String buildTitle(String s) {
		// A null suffix yields an empty title.
		if(s == null) {
			return "";
		}
		// The prefix comes from the saved preference, not from the player; an index at or past the
		// enum length becomes 0, and a negative one is raised to 0 by Math.max.
		int strategyIndex = UserPrefs.getPlayGroupStrategy();
		if(strategyIndex >= GroupStrategy.values().length) {
			strategyIndex = 0;
		}
		GroupStrategy groupStrategy = GroupStrategy.values()[Math.max(strategyIndex, 0)];

		StringBuilder builder = new StringBuilder();
		switch(groupStrategy){
		case WORD_1:
			builder.append(getString(R.string.play_word));
			break;
		case WORD_1_SENTENCE_1:
			builder.append(getString(R.string.play_word_sentence));
			break;
		// Strategies other than WORD_1 and WORD_1_SENTENCE_1 get no prefix, so the title is just
		// s.
		default:
			break;
		}
		builder.append(s);

		return builder.toString();
	}

	private void updateTitle(String title) {
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setTitle(title);
		}
	}

	private void toggleWordSelection(int position) {
		wordAdapter.toggleChecked(position);
		// checkedCountZero is true when at least one row is checked; the first check opens the
		// action mode, and clearing the last one closes it.
		boolean checkedCountZero = wordAdapter.getCheckedCount() > 0;
		if(checkedCountZero && actionMode == null) {
			enterSelectionMode();
		} else if(!checkedCountZero && actionMode != null) {
			exitSelectionMode();
		}
		if(actionMode != null) {
			// The action-mode title shows the live count, e.g. three checked rows give "选中3词".
			String string = String.format("选中%d词", wordAdapter.getCheckedCount());
			actionMode.setTitle(string);
		}
	}

	private void enterSelectionMode() {
		setControlsEnabled(false);
		inSelectionMode = true;
		wordAdapter.selectionMode = true;
		// The returned mode is kept so exitSelectionMode and toggleWordSelection can finish or
		// retitle it.
		actionMode = startSupportActionMode(new ActionModeCallback());
	}
}
