/*
 * Shows the catalog of word books in a grid and lets the user pick one. Mode 1 opens the pick as
 * the current notebook; mode 2 saves it as the last notebook and returns to ActivityMainU1.
 * onCreate loads a BookCatalog and gives a CollectionView one section holding a hint row and a
 * book row, with this class as renderer. Item taps travel as BookItemClickEvent through EventBus
 * to onEvent, which moves the selection marks; selectedIndex is the shared state and survives
 * recreation. Books not installed are downloaded by InstallBookTask first, and selectBook opens
 * the book and posts events for other screens.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.Events;
import com.bradedex.xz_cidao.ui.widget.CollectionView;
import com.bradedex.xz_cidao.ui.widget.CollectionView.Row;
import com.bradedex.xz_cidao.ui.widget.CollectionView.Section;
import com.bradedex.xz_cidao.ui.widget.WordListItemRenderer;

import java.util.Locale;

import base.lib.core.util.BookCatalog;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

public class ActivityChooseBook extends Activity implements WordListItemRenderer {

	/**
	 * Read from an Intent extra in onCreate, defaulting to 0. Only 1 and 2 have actions in
	 * onChooseClicked; any other value makes the choose button do nothing once the book is
	 * installed.
	 */
	protected  int  chooseMode;

	protected   BookCatalog bookManager;

	/**
	 * Cover drawables indexed by catalog position; a book whose position is past the end of this
	 * array gets no cover set.
	 */
	private     int []      coverImages;

	/**
	 * Catalog position of the highlighted book. It starts at 0, is restored from a saved Bundle,
	 * and in mode 1 is replaced by the position whose name matches the open notebook.
	 */
	private     int         selectedIndex;          //for choose mode

	protected   CollectionView collectionView;

	protected   Button chooseButton;

	/**
	 * The same key is written in onSaveInstanceState and read in onCreate.
	 */
	protected   static final String KEY_CHOOSE_BOOK_INDEX = "ActivityChooseBook.CHOOSE_BOOK_INDEX";

	/**
	 * Splits on a literal bar and uses the first part only when there are exactly two parts.
	 * "N3|basic words" gives "N3", but "plain", "a|b|c" and "N3|" (its trailing empty part is
	 * dropped) fall back to oldName.
	 */
	public  static  String parseBookName(String intputString, String oldName) {
		String [] parts = intputString.split("\\|");

		if(parts.length == 2)
			return parts[0];
		else
			return  oldName;
	}

	/**
	 * Same split rule as parseBookName, but returns the second part or an empty string, so
	 * "N3|basic words" gives "basic words" and "plain" gives "".
	 */
	public static  String parseBookDescription(String bookName) {
		String [] parts = bookName.split("\\|");

		if(parts.length == 2)
			return parts[1];
		else
			return  "";
	}

	/**
	 * View type of the hint row; the book row uses 101, and createViewForType picks the hint
	 * layout only for this value.
	 */
	private static final int TYPE_HINT = 100;

	/**
	 * Back and outside taps cannot close the dialog. Whichever button is pressed, the dismiss
	 * listener finishes the activity. The repair button first sets the repair flag and then
	 * restarts the app.
	 */
	private void showRepairDialog(String msg){
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

		builder.content(msg);
		builder.negativeText("退出").positiveText("尝试修复").callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				dialog.dismiss();

				AppUtils.showLongToast("重启软件，尝试修复中");
				UserPrefs.setNeedDataRepair(true);

				finishAndReset();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				dialog.dismiss();
			}
		});
		builder.cancelable(false);

		MaterialDialog dialog = builder.build();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	private CollectionView.Section buildCollectionData() {
		Section section = new Section();

		//For hint section
		Row hintRow = new Row(TYPE_HINT)
				.setSpan(1)
				.setSelectable(false)
				.setLabel("");
		// The index -1 never reaches a book lookup, because bindItemData returns early for
		// TYPE_HINT.
		hintRow.addIndex(-1);
		section.addRow(hintRow);

		//For data row
		int cols = getResources().getInteger(R.integer.explore_2nd_level_grid_columns);
		// A single row carries every book, with its span set to the column count read from
		// resources.
		Row row = new Row(101)
				.setSpan(cols)
				.setSelectable(false)
				.setLabel("");

		AppUtils.logDebug(String.format("cols %d",cols));

		// Adds positions 0 to count-1 in order, e.g. 5 books give indices 0, 1, 2, 3, 4.
		for(int i = 0; i<bookManager.getCount(); ++i) {
			row.addIndex(i);
		}

		section.addRow(row);

		return  section;
	}
	//---------------------------------------------------------------------------------------------
	private void loadBooks(){
		// The steps run in this fixed order, and later calls such as getName, isInstalled and
		// install use positions as the catalog holds them after all of these calls.
		bookManager.load();

		//Do sort
		bookManager.sort();

		//Do filter
		bookManager.filter();

		//Build index
		bookManager.index();

		//Set type
		bookManager.setType("Book");
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_book_u2);

		Intent intent = getIntent();

		chooseMode = intent.getIntExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 0);

		//Build cover list
		coverImages = new int[] {
				R.drawable.ic_book_image1,
				R.drawable.ic_book_image4,
				R.drawable.ic_book_image5,
				R.drawable.ic_book_image6,
				R.drawable.ic_book_image7,
				R.drawable.ic_book_image_gkry,
				R.drawable.ic_book_image_v2dj1,
				R.drawable.ic_book_image_v2dj2,
				R.drawable.ic_book_image_ddcj1,
				R.drawable.ic_book_image_ddcj2,
				R.drawable.ic_book_image_ddzj1,
				R.drawable.ic_book_image_ddzj2,
				R.drawable.ic_book_image_zhry1,
				R.drawable.ic_book_image_zhry2,
				R.drawable.ic_book_image_zhry3,
				R.drawable.ic_book_image_zhry4,
				R.drawable.ic_book_image_n1,
				R.drawable.ic_book_image_n2,
				R.drawable.ic_book_image_n3,
				R.drawable.ic_book_image_n4,
				R.drawable.ic_book_image_n5,
				R.drawable.ic_book_image_xb1,
				R.drawable.ic_book_image_xb2,
				R.drawable.ic_book_image_xb3,
				R.drawable.ic_book_image_xb4,
				R.drawable.ic_book_image2,
				R.drawable.ic_book_image3,
				R.drawable.ic_book_image_n3e,
				R.drawable.ic_book_image_n2e,
				R.drawable.ic_book_image_n1e
		};

		selectedIndex = 0;

		if(savedInstanceState!=null) {
			selectedIndex = savedInstanceState.getInt(KEY_CHOOSE_BOOK_INDEX);
		}


		chooseButton = (Button) findViewById(R.id.chooseButton);


		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChooseClicked();
			}
		});

		bookManager = new BookCatalog();

		loadBooks();

		// With no books the error dialog is shown and setup stops here, so the collection view is
		// never filled and EventBus registration is skipped.
		if (bookManager.getCount() == 0) {//Error, no books
			FileHelper.showMessageDialog("出错啦！", "找不到词库列表", false, this);
			return;
		}


		// Compares against the base name of the open notebook's file; if no catalog name matches,
		// the earlier selectedIndex stays.
		if(chooseMode == 1) {
			String noteBookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
			for(int i = 0; i<bookManager.getCount(); ++i) {
				if(bookManager.getName(i).equals(noteBookName)) {
					selectedIndex = i;
					break;
				}
			}

		}

		CollectionView.Section section = null;

		if(bookManager.getCount() == 0 ) {
			section = new CollectionView.Section();
		}
		else {
			section = buildCollectionData();
		}

		collectionView = (CollectionView) findViewById(R.id.notebookCollectionView);
		collectionView.setCollectionAdapter(this);
		collectionView.setData(section, true);

		// Registration enables the onEvent handlers for item clicks and close requests.
		EventBus.getDefault().register(this);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}


	private void finishAndReset(){
		finish();
		AppUtils.restartApp();
	}

	private void onChooseClicked() {
		// Rejects a selectedIndex at or past the catalog size, e.g. 5 restored from a Bundle while
		// only 3 books are loaded.
		if (bookManager.getCount() == 0 || selectedIndex >= bookManager.getCount()) {//Error, no books or invalid selection
			FileHelper.showMessageDialog("出错啦！", "词库数据错误", false, this);
			return;
		}

		// A book not on the device is downloaded first, then chosen.
		if (!bookManager.isInstalled(selectedIndex)) {
			// After a successful download InstallBookTask calls onChooseClicked again, which then
			// passes this check when isInstalled reports true and reaches the switch.
			new InstallBookTask().execute(selectedIndex);
			return;
		}

		switch(chooseMode) {
			case  1: {
				int i = selectedIndex;
				// Mode 1 opens the book now; the activity finishes either inside selectBook or
				// through its offline-audio dialog.
				selectBook(i, true);
				break;
			}
			case 2: {

				UserPrefs.setLastNotebookName(bookManager.getName(selectedIndex));

				Intent intent = new Intent(this, ActivityMainU1.class);
				// CLEAR_TOP brings an existing ActivityMainU1 forward and removes activities
				// stacked above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				finish();

				break;
			}
		}


	}


	/**
	 * Downloads the book at the given position off the main thread behind a non-cancelable
	 * progress dialog. On success it re-enters onChooseClicked; on failure it shows a download
	 * error dialog.
	 */
	private class InstallBookTask extends AsyncTask<Integer, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(ActivityChooseBook.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("正在下载词库");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... index) {
			// The index is the selectedIndex captured when execute was called.
			return bookManager.install(index[0]);
		}

		@Override
		protected void onPostExecute(Boolean installed) {
			AppUtils.dismissDialogSafely(dialog);
			if (installed) {
				onChooseClicked();
			} else {
				FileHelper.showMessageDialog("出错啦！", "词库下载失败，请检查网络", false, ActivityChooseBook.this);
			}
		}
	}

	/**
	 * Lets other screens close this one by posting CloseChooseBookEvent.
	 */
	public void onEvent(Events.CloseChooseBookEvent event) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatTrackerHolder.getInstance().onActivityPaused(this);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		StatTrackerHolder.getInstance().onActivityResumed(this);
		CiDaoApplication.setCurrentActivity(this);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before super is called, then read back in onCreate when the activity is
		// recreated.
		outState.putInt(KEY_CHOOSE_BOOK_INDEX, selectedIndex);

        /*
        * Always call the superclass so it can save the view hierarchy state
        */
		super.onSaveInstanceState(outState);

	}

	@Override
	public void bindItem(Context context, View itemView, int index, String label) {
		TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
		if (textView != null)
			textView.setText(label);
	}

	@Override
	public View createItemView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.list_item_explore_header, parent, false);

		return view;
	}

	/**
	 * For the hint cell, only the title's text locale is set to Japanese before returning.
	 */
	@Override
	public void bindItemData(Context context, View itemView, int viewType, int itemWidth, int index, Object label) {
		if (viewType == TYPE_HINT) {
			TextView title = (TextView) itemView.findViewById(R.id.choose_notebook_title);
			AppUtils.setTextLocaleSafe(title, Locale.JAPANESE);
			return;
		}

		// Skips binding for positions outside the current catalog.
		if (index >= bookManager.getCount()) return;

		RelativeLayout items = (RelativeLayout) itemView.findViewById(R.id.itemGroup);
		View selectCover = itemView.findViewById(R.id.selectCoverView);
		TextView notebookName = (TextView) itemView.findViewById(R.id.notebookNameTextView);
		TextView notebookDescription = (TextView)itemView.findViewById(R.id.notebookDescriptionTextView);
		SimpleDraweeView coverBackgroundImageView = (SimpleDraweeView) itemView.findViewById(R.id.notebookBackgroundImageView);
		ImageView checkMarkImageView = (ImageView) itemView.findViewById(R.id.checkMakeImageView);
		View darkerView = itemView.findViewById(R.id.darkerView);

		// Tags encode the position, e.g. index 3 gives "n3-checkMakeImageView" and
		// "n3-selectCoverView". onEvent finds these views again with findViewWithTag to move the
		// marks without rebinding.
		String checkMark = String.format("n%d-checkMakeImageView", index);
		String selectCategory = String.format("n%d-selectCoverView", index);

		checkMarkImageView.setTag(checkMark);
		selectCover.setTag(selectCategory);


		// From Lollipop the overlay view receives taps; on earlier versions the overlay is made
		// non-clickable and the item group receives them. Either way, a tap posts the same event
		// with this index.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			darkerView.setClickable(true);
			darkerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(new Events.BookItemClickEvent(index));
				}
			});
		}
		else {
			darkerView.setClickable(false);
			items.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(new Events.BookItemClickEvent(index));
				}
			});
		}

		if(index < coverImages.length) {
			coverBackgroundImageView.setImageURI(AppUtils.buildResUri(coverImages[index]));
		}

		String name = bookManager.getName(index);
		String description = bookManager.getDescription(index);

		// The catalog description may carry "name|text"; when it splits into two parts those
		// replace the name and description, otherwise the catalog name shows with an empty
		// description.
		String showName = parseBookName(description, name);
		String showDesc = parseBookDescription(description);


		notebookName.setText(showName);
		notebookDescription.setText(showDesc);

		// Both branches set visibility explicitly, so only the cell at selectedIndex shows the
		// check mark and the selection cover.
		if(selectedIndex != index) {
			checkMarkImageView.setVisibility(View.INVISIBLE);
			selectCover.setVisibility(View.INVISIBLE);
		}
		else {
			checkMarkImageView.setVisibility(View.VISIBLE);
			selectCover.setVisibility(View.VISIBLE);
		}


		// Below Honeycomb the overlay is removed from layout altogether.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			darkerView.setVisibility(View.GONE);
		}

	}

	@Override
	public View createViewForType(Context context, int viewType, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int layout = (viewType == TYPE_HINT)
				? R.layout.item_choose_notebook_hint
				: R.layout.item_choose_notebook;

		View view = inflater.inflate(layout, parent, false);

		return view;
	}

	/**
	 * If bFinish is true, the user is not logged in, offline audio for the book is not downloaded
	 * and the permission check passes, a cancelable dialog offers the audio. In that case the
	 * activity is finished by the dialog's later button or by cancel. The download-now button
	 * schedules the download instead. The book is opened regardless, right after the dialog is
	 * shown.
	 */
	public  void selectBook(int idx, boolean bFinish) {
		boolean needFinish = false;

		//Check download
		if(bFinish && !SyncManagerHolder.getInstance().IsLogin()
				&& !bookManager.isDownloaded(idx, 1) && FileHelper.checkPermission(this)) {
			//Lazy offline audio
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
			// The book is marked pending before the user answers the dialog.
			bookManager.markPending(idx);
			String name = bookManager.getOfflineName(idx, 1);
			String size = bookManager.getOfflineSize(idx, 1);
			String text = "下载离线语音可离线使用，需下载" + name;
			// The size is added in parentheses only when the catalog reports a non-empty one.
			if(!TextUtils.isEmpty(size))text = String.format("下载离线语音可离线使用，需下载%s（%s）", name, size);
			builder.content(text);
			builder.negativeText("立即下载").positiveText("回头再说").callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onNegative(MaterialDialog dialog) {
					dialog.dismiss();
					scheduleDownload(idx);
				}

				@Override
				public void onPositive(MaterialDialog dialog) {
					dialog.dismiss();
					finish();
				}
			});
			builder.cancelable(true);
			MaterialDialog dialog = builder.build();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		} else {
			needFinish = true;
		}

		// Posted before opening, so listeners see it even if opening then fails.
		EventBus.getDefault().post(new Events.LoadingStartEvent());
		String name = bookManager.getName(idx);
		// The book file path is the external directory plus the name plus ".cbk". An empty key
		// path from getEncodeLibPath sends control to the repair dialog below.
		String fullPathName = FileHelper.getExternalDir() + name + ".cbk";
		String keyFileName = AppUtils.getEncodeLibPath(fullPathName);
		if (keyFileName.length() > 0) {
			// On success the session is rebound, the tone library reopened, the name saved, and
			// three events posted in this order. On failure the repair dialog appears, and closing
			// it finishes the activity.
			if (AppUtils.openBookWithUpgrade(NoteBookManager.getNoteBook(), fullPathName, keyFileName)) {
				//Rebind session to new book
				NoteBookManager.session.bind(NoteBookManager.getNoteBook());

				//NOTE: always update book id in toneLib
				NoteBookManager.getToneLib().openToneLib(NoteBookManager.session.getToneLibPath());

				UserPrefs.setLastNotebookName(FileHelper.getBaseName(name));
				SyncManagerHolder.getInstance().setCurrentToneLib(NoteBookManager.session.getToneLibPath());

				EventBus.getDefault().post(new Events.BookOpenedEvent());
				EventBus.getDefault().post(new Events.BookChangedEvent());
				EventBus.getDefault().post(new Events.BookReadyEvent());

				if(needFinish)finish();
			}
			else {//did not unlock book
				showRepairDialog("词库读取错误，请重装软件或联系客服");
			}
		}
		else {//failed to read encdoe lib
			showRepairDialog("加密库读取失败，请重装软件或联系客服");
		}
	}

	/**
	 * Reads the URL at once but posts OfflineAudioDownloadEvent 200 ms later through a Handler,
	 * after the dialog's dismiss call.
	 */
	public void scheduleDownload(int idx) {
		String url = bookManager.getOfflineUrl(idx, 1);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new Events.OfflineAudioDownloadEvent(url));
			}
		}, 200);
	}

	/**
	 * Ignores out-of-range positions and taps on the current book. Cells off screen return null
	 * from findViewWithTag and are skipped; when they are bound later, bindItemData draws marks
	 * from the updated selectedIndex.
	 */
	public void onEvent(Events.BookItemClickEvent event) {
		int idx = event.id;

		if(idx >= bookManager.getCount()) return;
		if(idx == selectedIndex) return;

		//Find views
		String oldCheckName = String.format("n%d-checkMakeImageView", selectedIndex);
		String oldSelectName = String.format("n%d-selectCoverView", selectedIndex);

		String newCheckName = String.format("n%d-checkMakeImageView", idx);
		String newSelectName = String.format("n%d-selectCoverView", idx);

		ImageView oldCheckImageView = (ImageView)collectionView.findViewWithTag(oldCheckName);
		View      oldCoverView      = collectionView.findViewWithTag(oldSelectName);

		ImageView newCheckImageView = (ImageView)collectionView.findViewWithTag(newCheckName);
		View      newCoverView      = collectionView.findViewWithTag(newSelectName);

		if(newCheckImageView != null) {
			newCheckImageView.setVisibility(View.VISIBLE);
		}

		if(null != newCoverView) {
			newCoverView.setVisibility(View.VISIBLE);
		}

		if(oldCheckImageView != null) {
			oldCheckImageView.setVisibility(View.INVISIBLE);
		}

		if(null != oldCoverView) {
			oldCoverView.setVisibility(View.INVISIBLE);
		}

		// Updated last, because the old tags above are built from the previous value.
		selectedIndex = idx;
	}

}
