/*
 * Shows the result screen after a class application. It reads a questionnaire URL and class info
 * from the launching Intent and closes at once if either is missing. Otherwise it builds the
 * views, loads questionnaire messages into a list, and runs a once-per-second countdown to the
 * group-join deadline. While that deadline is still open, tapping the QR area saves the class
 * card, or the QR image fetched through Fresco, to the gallery. After the deadline, the same tap
 * claims the class task, either straight from the sync manager's active quests or after a
 * background refresh in RegisterCheckTask. The countdown and screenshot observation start in
 * onResume and stop in onPause.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.QuestionSet;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ScreenshotObserver;
import com.bradedex.xz_cidao.ui.adapter.QuestionnaireAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityApplyClassResult extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Questionnaire model created in initData and filled by loadQuestionnaire; its video URL also
	 * drives the tutorial button, so both depend on the load having succeeded.
	 */
	private QuestionSet classRegisterModel;
	/**
	 * Parcelable class info from the Intent; onCreate finishes when it is null, so the view and
	 * click code read it directly.
	 */
	private ClassInfo classInfo;

	private String questionnaireUrl;
	/**
	 * Gates every trackReachEvent call in this class, and also whether a screenshot observer is
	 * created at all.
	 */
	private boolean reachStaticsEnabled = false;
	/**
	 * Decides whether back opens the exit dialog and whether finishing also posts
	 * FiftyCourseEvent; it is forwarded to the video screen too.
	 */
	private boolean fromRegisterPage = false;
	/**
	 * Appended to every tracking label sent from this screen, so a null extra shows up as the text
	 * "null" in those labels.
	 */
	private String smallCardTag;

	private LinearLayout joinGroupGuideLayout;
	private RelativeLayout showQrCodeGroupLayout;
	private TextView qrCodeTextView;
	private ProgressDialog progressDialog;
	private TextView timerTextView;
	private RecyclerView messageRecyclerView;

	/**
	 * Stays null unless tracking is enabled, which is why onPause and onResume check it before
	 * use.
	 */
	private ScreenshotObserver screenshotObserver = null;

	/**
	 * The same list instance is handed to the adapter, so loads must refill it in place rather
	 * than assign a new list.
	 */
	private List<QuestionSet.Question> classMessages;
	private QuestionnaireAdapter messageAdapter;

	/**
	 * stopCountdown nulls both the timer and the task, because a cancelled Timer cannot schedule
	 * again and a TimerTask cannot be scheduled twice.
	 */
	private Timer countdownTimer;
	private TimerTask countdownTask;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_class_result);

		questionnaireUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL");
		classInfo = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT");
		smallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
		fromRegisterPage = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", false);
		reachStaticsEnabled = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE", false);
		// Both values are needed by every later step; finishing here skips initialisation, and
		// onDestroy still runs, which is why it null-checks classInfo.
		if (TextUtils.isEmpty(questionnaireUrl) || classInfo == null) {
			AppUtils.showLongToast("报名数据获取出错，请联系客服");
			finish();
			return;
		}

		// Order matters: initData creates the list the adapter receives in initViews, and the load
		// callbacks use the adapter built there.
		initData();
		initViews();
		loadQuestionnaire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Evicts the QR image from Fresco's caches so the next opening of this screen fetches it
		// again.
		if (classInfo != null && !TextUtils.isEmpty(classInfo.qrcodeUrl)) {
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			imagePipeline.evictFromCache(Uri.parse(classInfo.qrcodeUrl));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCountdown();
		if (screenshotObserver != null) {
			screenshotObserver.stopObserving();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the ticking only while the deadline has not passed; an expired deadline leaves
		// the claim label set by updateCountdown or initViews.
		if (isCountdownValid()) {
			startCountdown();
		}

		if (screenshotObserver != null) {
			screenshotObserver.startObserving();
		}
	}

	/**
	 * insertImage returns a content URI, but the scanner broadcast takes a file URI, so the path
	 * is first resolved through the media store's DATA column.
	 */
	private void scanMediaFile(String photoPath) {
		String imagePath = getRealPathFromUri(Uri.parse(photoPath));
		if (TextUtils.isEmpty(imagePath)) {
			AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
			return;
		}

		Uri data = Uri.fromFile(new File(imagePath));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(data);
		sendBroadcast(intent);
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) { // 设置返回按钮
			actionBar.setTitle("报名成功");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		View toolbar_shadow = findViewById(R.id.toolbar_shadow);
		toolbar_shadow.setVisibility(View.GONE);
		// The separate shadow view is shown only below Lollipop; on later versions it stays
		// hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			toolbar_shadow.setVisibility(View.VISIBLE);
		} else {
			toolbar_shadow.setVisibility(View.GONE);
		}
	}

	private void showExitDialog() {
		if (!fromRegisterPage) {
			return;
		}
		// Not cancelable, so the only way out is the single button, which posts FiftyCourseEvent
		// and then finishes.
		new MaterialDialog.Builder(this)
			.cancelable(false)
			.content("私房课我们已经为您安排上了，接下来")
			.positiveText("等待开课")
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
					if (fromRegisterPage) {
						finishWithRegisterEvent();
					}
				}
			})
			.show();
	}

	/**
	 * The event is posted before finish so subscribers learn of the exit while this activity still
	 * exists.
	 */
	private void finishWithRegisterEvent() {
		EventBus.getDefault().post(new UiStateHolders.FiftyCourseEvent());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar up arrow goes through onBackPressed, so it gets the same exit-dialog
		// handling as the hardware back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		if (fromRegisterPage) {
			showExitDialog();
		} else {
			super.onBackPressed();
		}
	}

	private void startCountdown() {
		// Clearing any running timer first keeps repeated calls, such as initViews followed by
		// onResume, from leaving two timers ticking.
		stopCountdown();

		if (countdownTimer == null) {
			countdownTimer = new Timer();
		}
		if (countdownTask == null) {
			// TimerTask runs on the timer's own thread, so the view update is posted to the UI
			// thread.
			countdownTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateCountdown();
						}
					});
				}
			};
		}

		// The first scheduled tick comes after 1000 ms, so the direct call below fills in the text
		// immediately.
		this.countdownTimer.schedule(countdownTask, 1000, 1000);
		updateCountdown();
	}

	private void updateCountdown() {
		timerTextView.setVisibility(View.VISIBLE);
		// An empty formatted string is taken as an expired deadline, the same test that
		// isCountdownValid uses.
		String countdown = AppUtils.formatCountdownFromDate(classInfo.lastValidTime, "yyyyMMdd-HHmmss");
		if (!TextUtils.isEmpty(countdown)) {
			timerTextView.setText(String.format("距离加群截止还有%s", countdown));
		} else {
			// On expiry the ticking stops and the button label switches to the task-claim text;
			// onClick then takes its claim branch, because isCountdownValid is false from now on.
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			timerTextView.setVisibility(View.GONE);
			qrCodeTextView.setText("领取班级任务");
		}
	}

	private void stopCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();

			countdownTimer = null;
			countdownTask = null;
		}
	}

	private void initViews() {
		initToolbar();

		joinGroupGuideLayout = (LinearLayout) findViewById(R.id.joinWechatGroupGuide);
		showQrCodeGroupLayout = (RelativeLayout) findViewById(R.id.showQRCodeGroup);
		qrCodeTextView = (TextView) findViewById(R.id.qrCodeTextView);
		timerTextView = (TextView) findViewById(R.id.timerTextView);
		messageRecyclerView = (RecyclerView) findViewById(R.id.messageRecyclerView);
		messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter keeps the same classMessages reference that onLoadSuccess refills later.
		messageAdapter = new QuestionnaireAdapter(this, classInfo, classMessages);
		messageRecyclerView.setAdapter(messageAdapter);

		joinGroupGuideLayout.setOnClickListener(this);
		showQrCodeGroupLayout.setOnClickListener(this);

		// When the deadline has already passed, the label is set directly and no timer is created.
		if (isCountdownValid()) {
			timerTextView.setVisibility(View.VISIBLE);
			startCountdown();
		} else {
			timerTextView.setVisibility(View.GONE);
			qrCodeTextView.setText("领取班级任务");
		}
	}

	/**
	 * Returns true only when lastValidTime is present and still formats to a non-empty countdown;
	 * onResume, initViews and onClick all branch on it.
	 */
	private boolean isCountdownValid() {
		if (classInfo == null || TextUtils.isEmpty(classInfo.lastValidTime)) {
			return false;
		}
		String countdown = AppUtils.formatCountdownFromDate(classInfo.lastValidTime, "yyyyMMdd-HHmmss");
		if (TextUtils.isEmpty(countdown)) {
			return false;
		}
		return true;
	}

	private void initData() {
		classMessages = new ArrayList<>();
		classRegisterModel = new QuestionSet();

		// Only counts screenshots as a QR-save event, using the same label as an explicit save.
		if (reachStaticsEnabled) {
			screenshotObserver = new ScreenshotObserver(getContentResolver(), new ScreenshotObserver.ScreenshotListener() {
				@Override
				public void onScreenshotTaken(String filePath) {
					StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_trigger_button", "save_wechat_qrcode-v2-" + smallCardTag);
				}
			});
		}
	}

	private void runRegisterCheck() {
		// A fresh task is built for each check because an AsyncTask instance can be executed only
		// once.
		RegisterCheckTask registerCheck = new RegisterCheckTask();
		registerCheck.execute();
	}

	private void loadQuestionnaire() {
		classRegisterModel.loadQuestionsFrom(questionnaireUrl, true, new QuestionSet.LoadListener() {
			@Override
			public void onLoadStart(String msg) {
				// One ProgressDialog is created lazily and reused across load starts; onLoadEnd
				// dismisses it only when it is showing.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(ActivityApplyClassResult.this);
					progressDialog.setCancelable(false);
				}
				progressDialog.setMessage(msg);
				progressDialog.show();
			}

			@Override
			public void onLoadError(int code, String message) {
				// The error code and message are joined into the body of a single dialog.
				String content = String.format("错误码: %d\n%s", code, message);
				FileHelper.showMessageDialog("数据加载失败", content, true, ActivityApplyClassResult.this);
			}

			@Override
			public void onLoadEnd() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onLoadSuccess() {
				// Refills the shared list in place and then notifies the adapter, so the adapter's
				// reference stays valid.
				classMessages.clear();
				classMessages.addAll(classRegisterModel.getMessages());
				messageAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.joinWechatGroupGuide:
				playTutorialVideo(classRegisterModel.getVideoUrl());
				break;
			case R.id.showQRCodeGroup:
				// Before the deadline the tap saves the QR card; after it, the same view claims
				// the class task.
				if (isCountdownValid()) {
					if (classInfo == null || TextUtils.isEmpty(classInfo.qrcodeUrl)) {
						AppUtils.showToastWithDuration("二维码获取出错", Toast.LENGTH_SHORT);
						break;
					}
					saveCardAsImage(Uri.parse(classInfo.qrcodeUrl));
				} else {
					// A questId of zero or less cannot be claimed. An already active quest is
					// claimed without a refresh; otherwise RegisterCheckTask refreshes the quests
					// first.
					if (classInfo.questId > 0) {
						if (SyncManagerHolder.getInstance().isInActiveList(classInfo.questId)) {
							QuestSyncClient.QuestInfo questInfo = SyncManagerHolder.getInstance().findActiveQuestInfo(classInfo.questId);
							String category = questInfo.category;
							completeClassClaim(category, false);
							break;
						}
						runRegisterCheck();
					} else {
						AppUtils.showLongToast("请重启最最日语获取班级任务");
					}
				}
				break;
		}
	}

	/**
	 * Switches the current notebook to the quest's category and returns early with a toast if
	 * switching fails. shouldPostEvent is true only on the RegisterCheckTask path.
	 * ClassTaskClaimedEvent is posted on every success.
	 */
	private void completeClassClaim(String category, boolean shouldPostEvent) {
		String category2 = AppUtils.getCurrentBookName();
		// Short-circuit: switchNotebook runs only when the current book name differs from the
		// category.
		if (category2.equals(category) || AppUtils.switchNotebook(category)) {
		} else {
			AppUtils.showLongToast(String.format("词库切换失败，请手动切换到%s词库", category));
			return;
		}

		if (shouldPostEvent) {
			EventBus.getDefault().post(new UiStateHolders.ClassApplyEvent());
		}
		AppUtils.showLongToast("班级任务已领取");
		EventBus.getDefault().post(new UiStateHolders.ClassTaskClaimedEvent());
		if (fromRegisterPage) {
			finishWithRegisterEvent();
		} else {
			finish();
		}
	}

	private void playTutorialVideo(String videoUrl) {
		if (TextUtils.isEmpty(videoUrl)) {
			AppUtils.showLongToast("视频链接不存在");
			return;
		}

		// Builds a one-item playlist whose start index is 0, so the full-screen player opens
		// straight on this video.
		VideoItem videoItem = new VideoItem();
		videoItem.setTitle("加群方法");
		videoItem.setUrl(videoUrl);
		ArrayList<VideoItem> videoItems = new ArrayList<>();
		videoItems.add(videoItem);

		if (reachStaticsEnabled) {
			StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_trigger_button", "play_tutorial-" + smallCardTag);
		}

		VideoPlayList vpl = new VideoPlayList("视频播放列表", 0, videoItems);
		Intent videoFullscreen = new Intent(ActivityApplyClassResult.this, ActivityDirectVideoFullscreen.class);
		videoFullscreen.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
		videoFullscreen.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", vpl);
		videoFullscreen.putExtra("com.bradedex.xz_cidao.VAL_IGNORE_APP_BEEN_KILLED_CHECK", fromRegisterPage);
		startActivity(videoFullscreen);
	}

	private void saveBitmapToAlbum(Bitmap bitmap) {
		// The title comes from the current time; an empty or null result means the image was not
		// stored.
		String photoUri = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "IMG_" + Calendar.getInstance().getTime(), "");
		if (TextUtils.isEmpty(photoUri)) {
			AppUtils.showLongToast("图片保存失败，请重试");
			return;
		}
		scanMediaFile(photoUri);
		AppUtils.showLongToast("二维码已保存到相册，使用微信扫一扫即可加群");
	}

	private void saveCardAsImage(Uri qrImageUrl) {
		View classInfoCardView = findViewById(R.id.classInfoCardView);
		// Renders the whole card view into a bitmap. When no bitmap is produced, the raw QR image
		// is downloaded and saved instead.
		classInfoCardView.setDrawingCacheEnabled(true);
		classInfoCardView.buildDrawingCache();
		Bitmap bitmap = classInfoCardView.getDrawingCache();
		if (bitmap == null) {
			// fall back to saving the QR code image itself
			saveImageFromUri(qrImageUrl);
			return;
		}

		saveBitmapToAlbum(bitmap);
		if (reachStaticsEnabled) {
			StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_trigger_button", "save_wechat_qrcode-v2-" + smallCardTag);
		}
		// Turns the drawing cache off again after the save.
		classInfoCardView.setDrawingCacheEnabled(false);
	}

	private void saveImageFromUri(Uri imageUrl) {
		ImageRequest imageRequest = ImageRequestBuilder.
			newBuilderWithSource(imageUrl)
			.setProgressiveRenderingEnabled(true)
			.build();

		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		final DataSource<CloseableReference<CloseableImage>>
			dataSource = imagePipeline.fetchDecodedImage(imageRequest, this);

		// CallerThreadExecutor runs these callbacks on whatever thread delivers the result, and
		// intermediate results are ignored until the source is finished.
		dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
				@Override
				protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
					if (!dataSource.isFinished()) {
						return;
					}
					CloseableReference<CloseableImage>
						imageReference = dataSource.getResult();
					if (imageReference == null) {
						AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
						return;
					}
					try {
						CloseableImage closeableImage = imageReference.get();
						if (closeableImage instanceof CloseableBitmap) {
							CloseableBitmap closeableBitmap = (CloseableBitmap) closeableImage;
							Bitmap bitmap = closeableBitmap.getUnderlyingBitmap();
							saveBitmapToAlbum(bitmap);
						} else {
							AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
						}
					} finally {
						// Releases the image reference on every path once the bitmap has been
						// handed to the album save.
						CloseableReference.closeSafely(imageReference);
					}
				}
				@Override
				protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
					AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
				}
			}, CallerThreadExecutor.getInstance());
	}

	/**
	 * Shows the QR image in a dialog sized to its aspect ratio. "Save" downloads and stores the
	 * image, and any dismissal evicts it from the cache.
	 */
	public void showQrCodeDialog(String qrCodeUrl) {
		if (TextUtils.isEmpty(qrCodeUrl)) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		final View viewRoot = inflater.inflate(R.layout.dialog_item_image_view, null, false);
		final SimpleDraweeView draweeView = (SimpleDraweeView) viewRoot.findViewById(R.id.draweeView);
		draweeView.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
			.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
			.build());

		final Uri uri = Uri.parse(qrCodeUrl);
		ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
			@Override
			public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
				if (imageInfo == null) {
					return;
				}
				// Multiplying by 1.0f forces float division; for example, a 300 by 600 image gives
				// 0.5 rather than the 0 that integer division would give.
				float aspectRatio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();
				draweeView.setAspectRatio(aspectRatio);
			}
		};

		if (reachStaticsEnabled) {
			StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_trigger_button", "show_qrcode-" + smallCardTag);
		}

		DraweeController controller = Fresco.newDraweeControllerBuilder()
			.setControllerListener(controllerListener)
			.setUri(uri)
			.build();
		draweeView.setController(controller);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

		builder.title("保存二维码图片到相册，使用微信扫描即可加群")
			.titleColor(Color.parseColor("#4d4d4d"))
			.customView(viewRoot, false)
			.positiveText("保存")
			.negativeText("取消")
			.dismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImagePipeline imagePipeline = Fresco.getImagePipeline();
					imagePipeline.evictFromCache(uri);
				}
			})
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onNegative(MaterialDialog dialog) {
					dialog.dismiss();
				}
				@Override
				public void onPositive(MaterialDialog dialog) {
					dialog.dismiss();
					saveImageFromUri(uri);
					if (reachStaticsEnabled) {
						StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_trigger_button", "save_wechat_qrcode-v2-" + smallCardTag);
					}
				}
			});

		builder.cancelable(true);

		MaterialDialog dialog = builder.build();
		dialog.show();
	}

	/**
	 * Returns the file path from the DATA column only when the query yields exactly one row;
	 * otherwise it returns null. The cursor is closed on every path through finally.
	 */
	public String getRealPathFromUri(Uri data) {
		if (data == null) {
			return null;
		}

		Cursor cursor = getContentResolver().query(data, null, null, null, null);
		if (cursor == null) {
			return null;
		}

		try {
			if (cursor.getCount() == 1 && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Refreshes the active quest list off the UI thread behind a non-cancelable progress dialog.
	 * The dialog is built in the constructor, shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	public class RegisterCheckTask extends AsyncTask<Integer, Void, Boolean> {
		private ProgressDialog progressDialog;

		public  RegisterCheckTask() {
			super();
			progressDialog = new ProgressDialog(ActivityApplyClassResult.this);
			progressDialog.setMessage("通信中...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... taskIDs) {
			// Returns whether the refresh succeeded; failure details are read afterwards from
			// ErrorState.
			boolean success = SyncManagerHolder.getInstance().fetchCurrentQuests(null);
			// retry once when the first attempt fails with error code 2
			if (!success && ErrorState.getErrorCode() == 2) {
				success = SyncManagerHolder.getInstance().fetchCurrentQuests(null);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			AppUtils.dismissDialogSafely(progressDialog);
			if (result) {
				// A successful refresh that still has no entry for this questId means the task has
				// not started yet.
				QuestSyncClient.QuestInfo questInfo = SyncManagerHolder.getInstance().findActiveQuestInfo(classInfo.questId);
				if (questInfo == null) {
					AppUtils.showLongToast("班级任务暂未开始，请稍后领取或联系班级老师");
				} else {
					String category = questInfo.category;
					completeClassClaim(category, true);
				}
			} else {
				// On failure, the dialog combines ErrorState's current code and message.
				String code = ErrorState.getErrorMessage();
				FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), code), false, ActivityApplyClassResult.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
	}
}
