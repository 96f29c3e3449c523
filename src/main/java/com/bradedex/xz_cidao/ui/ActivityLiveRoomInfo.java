/*
 * Shows the details of one live class and routes the user into it. The class data comes either as
 * a parcelable model in the launching intent or as a JSON file downloaded from a URL; bindData
 * then fills a header-plus-rows list and starts a countdown to the start time. Tapping the enter
 * button either asks LivePlayerHelper for a room directly or first re-queries the event through
 * SyncManagerHolder, and rebinds if the event's updateTime changed. The resulting model decides
 * between a cancel notice, replay playback, the live player, or a QR code dialog whose image can
 * be saved to the gallery. The countdown Timer, the shared loading dialog and liveEventModel are
 * activity state, and the EventBus registration lasts from onStart to onStop.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;
import com.bradedex.xz_cidao.module.liveplayer.LivePlayerHelper;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.QrImageUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, but onClick reacts only to the enter button id.
 */
public class ActivityLiveRoomInfo extends AppCompatActivity implements View.OnClickListener {
    /**
     * Reach-tracking tag read from the intent; it is forwarded to the live player and returned in
     * the activity result.
     */
    private String smallCardTag;
    /**
     * Item type read from the intent, defaulting to 0; it is only echoed back by returnResult.
     */
    private int smallCardItemType;
    private String jsonUrl; // 直播课信息配置文件url
    private LiveEventContentModel liveEventModel; // 直播课相关信息

    private RecyclerView recyclerView; // 数据显示view

    private RoomInfoAdapter adapter;

    private RelativeLayout bottomGroup; // 底部按钮
    private Button enterButton; // 进入直播课按钮

    private TextView remainTimeView;
    /**
     * Parsed planStartTime; while it is null, formatCountdown yields an empty string and no
     * countdown is started.
     */
    private Date liveStartDate;
    private Timer countdownTimer; // 直播倒计时刷新计时器
    private TimerTask countdownTask; // 直播倒计时刷新任务

    /**
     * Loading dialog used by requestLiveRoom; it is created on first use and reused, while
     * DownloadJsonTask owns a separate dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Resolves the content URI string from MediaStore to a filesystem path and broadcasts a
     * media-scan request for that file; if no path can be resolved, the save-failure toast is
     * shown even though the insert itself returned a URI.
     */
    private void scanMediaFile(String path) {
        String imgName = path;
        Uri mURI = Uri.parse(imgName);
        String imgPath = getFilePathFromUri(mURI);
        if (TextUtils.isEmpty(imgPath)) {
            AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
            return;
        }

        File file = new File(imgPath);
        Uri uri = Uri.fromFile(file);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        sendBroadcast(mediaScanIntent);
    }

    private void initData() {

    }

    /**
     * Stops the timer first so that a later tick cannot overwrite the ended label.
     */
    private void showLiveEnded() {
        stopCountdown();
        remainTimeView.setText("直播课已结束");
    }

    private void setupToolbar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mActionBarToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("直播课详情");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The shadow view ends up visible only below API 21 and hidden on newer versions.
        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < 21) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        // Built once, so repeated room requests reuse the same non-cancelable dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("获取直播课信息中...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Always restarts from scratch: stopCountdown discards the old Timer and task, and both are
     * recreated, because a cancelled Timer cannot take new tasks and a TimerTask can be scheduled
     * only once.
     */
    private void startCountdown() {
        stopCountdown();
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        if (countdownTask == null) {
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the view update is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCountdownText();
                        }
                    });
                }
            };
        }
        // The first tick comes after 1000 ms and then every 500 ms; the direct call below fills
        // the label at once instead of waiting for that first tick.
        countdownTimer.schedule(countdownTask, 1000, 500);
        updateCountdownText();
    }

    private void stopCountdown() {
        // Nulling both references lets the next startCountdown build fresh objects.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownTask = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_room_info);

        smallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        smallCardItemType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0);
        jsonUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO_JSON_URL");
        liveEventModel = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL");
        // At least one source is required, a JSON URL to download or a ready model; with neither,
        // the screen shows a toast and closes.
        if (TextUtils.isEmpty(jsonUrl) && liveEventModel == null) {
            AppUtils.showLongToast("直播课信息获取出错");
            finish();
            return;
        }

        CiDaoApplication.setCurrentActivity(this);
        // Records that the card was opened, tagged with the intent's tag, which may be null.
        StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_opencard", smallCardTag);

        // Views must exist before loadData, because bindData runs synchronously here when only a
        // model was passed.
        initData();
        initViews();
        loadData();
    }

    private void initViews() {
        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.liveRoomInfoRecyclerView);
        bottomGroup = (RelativeLayout) findViewById(R.id.liveRoomBottomGroup);
        remainTimeView = (TextView) findViewById(R.id.liveRemainTimeTextView);
        enterButton = (Button) findViewById(R.id.enterLiveRoomButton);

        // The adapter starts with no items and no header, so it reports zero rows until bindData
        // fills it.
        adapter = new RoomInfoAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        enterButton.setOnClickListener(this);
    }

    @SuppressLint("DefaultLocale")
    private void playReplay() {
        // Each replay URL becomes one VideoItem named after the class title plus a 1-based number;
        // two URLs for title T give T-1 and T-2.
        if (liveEventModel == null || liveEventModel.replayList == null || liveEventModel.replayList.isEmpty()) {
            AppUtils.showLongToast("暂无回放视频数据");
            return;
        }

        ArrayList<VideoItem> videoItems = new ArrayList<>();
        for (int i = 0; i < liveEventModel.replayList.size(); i++) {
            String videoUrl = liveEventModel.replayList.get(i);
            VideoItem videoItem = new VideoItem(String.format("%s-%d", liveEventModel.title, i + 1), 0);
            videoItem.setUrl(videoUrl);
            videoItems.add(videoItem);
        }

        // The playlist starts at index 0, and the player is opened with type, step and position
        // extras all set to 0.
        VideoPlayList playList = new VideoPlayList(liveEventModel.title, 0, videoItems);

        Intent playerIntent = new Intent(this, ActivityDirectVideoFullscreen.class);
        playerIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
        playerIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
        playerIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
        playerIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
        startActivity(playerIntent);
    }

    private void bindData() {
        if (liveEventModel == null) {
            return;
        }

        // A model that requires a newer app version than UserPrefs reports is not bound at all;
        // only an upgrade dialog appears.
        if (liveEventModel.versionCode > UserPrefs.getVersionCode()) {
            FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", true, this);
            return;
        }

        // bind data to adapter
        adapter.setHeader("", 2.6966293F, R.drawable.bg_live_room_defalut_header_image);
        // The header was given an empty URL, so its placeholder drawable alone is what makes
        // hasHeader true; a null infoItems list is replaced by an empty one.
        List<InfoItem> emptyItems = new ArrayList<>();
        List<InfoItem> infos = liveEventModel.infoItems == null ? emptyItems : liveEventModel.infoItems;
        adapter.items = infos;
        adapter.notifyDataSetChanged();

        // If planStartTime does not parse, the method stops here, so neither the button labels nor
        // the replay check below are applied.
        liveStartDate = AppUtils.parseDate(liveEventModel.planStartTime);
        if (liveStartDate == null) {
            return;
        }
        startCountdown();

        // These checks run in order, so a later branch overrides an earlier label.
        if (liveEventModel.eventKey == LiveEventContentModel.LiveEventKey.COMPANY_WECHAT_LIVE) {
            enterButton.setText("获取直播通道");
        }

        // The condition groups as (replay list not empty) or (eventKey is VIDEO_PLAY); either case
        // relabels the button and calls showLiveEnded, which stops the countdown that was just
        // started.
        if (liveEventModel.replayList != null && !liveEventModel.replayList.isEmpty() || liveEventModel.eventKey == LiveEventContentModel.LiveEventKey.VIDEO_PLAY) {
            enterButton.setText("观看回放");
            showLiveEnded();
        }
        if (liveEventModel.eventKey == LiveEventContentModel.LiveEventKey.TENCENT_CLOUD_LIVE_V1
                || liveEventModel.eventKey == LiveEventContentModel.LiveEventKey.VIDEO_PLAY) {
            prepareVideoPlay();
        }
    }

    private void prepareVideoPlay() {

    }

    /**
     * Reads the downloaded file, builds a new model from its room JSON and binds it. A
     * JSONException thrown before the assignment leaves the previous model in place and shows a
     * retry dialog.
     */
    private void parseJson(String jsonPath) {
        String jsonString = AppUtils.readFileText(jsonPath);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            LiveEventContentModel model = new LiveEventContentModel();
            model.fromRoomJson(jsonObject);
            liveEventModel = model;

            // bind data
            bindData();
        } catch (JSONException e) {
            e.printStackTrace();
            String message = "数据解析错误，请稍后重试";
            FileHelper.showMessageDialog(message, "", true, this);
        }
    }

    @SuppressLint("DefaultLocale")
    private String formatCountdown(Date startTime) {
        String countdownText = "";
        if (startTime == null) {
            return countdownText;
        }

        Date date = new Date();
        long diff = startTime.getTime() - date.getTime();

        long days = diff / (1000 * 60 * 60 * 24);
        long hours = (diff / (1000 * 60 * 60)) % 24;
        long minutes = (diff / (1000 * 60)) % 60;
        long seconds = (diff / (1000)) % 60;

        if (days > 0) {
            // Locale.US keeps the digits ASCII; the Chinese month and day characters are not
            // pattern letters, so they are printed literally.
            SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日HH:mm", Locale.US);
            countdownText = formatter.format(startTime);
        } else if (hours > 0) {
            countdownText = String.format("%d小时%d分后", hours, minutes);
        } else if (minutes > 0) {
            countdownText = String.format("%d分钟后", minutes);
        } else if (seconds > 0) {
            countdownText = String.format("%d秒后", seconds);
        }

        return countdownText;
    }

    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A JSON URL takes priority over a model from the intent: the download binds in its
     * onPostExecute, otherwise the intent model is bound at once.
     */
    private void loadData() {
        if (!TextUtils.isEmpty(jsonUrl)) {
            new DownloadJsonTask("获取数据中...").execute(jsonUrl);
        } else {
            bindData();
        }
    }

    private void enterLiveRoom() {
        // An eventId of -1 skips the refresh query and requests the room directly; any other id
        // goes through LoadRoomInfoTask, which picks the action.
        if (liveEventModel.eventId == -1) {
            requestLiveRoom();
        } else {
            new LoadRoomInfoTask().execute();
        }
    }

    private void showLoadError() {
        AppUtils.showLongToast("直播课信息获取出错");
    }

    /**
     * Copies the live URL and key from the current model into the returned room info before
     * handing it to the player. Which branch runs depends only on UserPrefs.isForbidEnterLiveRoom
     * for this roomId: true opens the player and false shows the kicked-out notice.
     */
    private void enterRoom(LiveRoomInfo roomInfo) {
        if (roomInfo == null) {
            AppUtils.showLongToast("进入直播课失败，请重试");
            return;
        }

        boolean canEnterRoom = UserPrefs.isForbidEnterLiveRoom(roomInfo.roomId);
        if (canEnterRoom) {
            roomInfo.livePlayUrl = liveEventModel.liveUrl;
            roomInfo.liveKey = liveEventModel.liveKey;

            Intent intentActivityPlayer = new Intent(this, ActivityLivePlayer.class);
            intentActivityPlayer.putExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO", roomInfo);
            intentActivityPlayer.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
            startActivity(intentActivityPlayer);
        } else {
            new MaterialDialog.Builder(this)
                    .title("提示")
                    .content("您上次被踢出了该直播课，无法进入！")
                    .positiveText("知道了")
                    .show();
        }
    }

    /**
     * Runs on every tick. While the start lies ahead, the label reads "<time>开始". Once
     * formatCountdown returns empty, the timer stops and the label switches to started; if a
     * non-empty planEndTime is also past, the label is overwritten with ended.
     */
    private void updateCountdownText() {
        remainTimeView.setVisibility(View.VISIBLE);
        String remainTimeText = formatCountdown(liveStartDate);
        if (!TextUtils.isEmpty(remainTimeText)) {
            remainTimeView.setText(String.format("%s开始", remainTimeText));
        } else {
            stopCountdown();
            remainTimeView.setText("直播课已开始");
            if (liveEventModel != null && !TextUtils.isEmpty(liveEventModel.planEndTime)) {
                Date endTime = AppUtils.parseDate(liveEventModel.planEndTime);
                String endTimeText = formatCountdown(endTime);
                if (TextUtils.isEmpty(endTimeText)) {
                    remainTimeView.setText("直播课已结束");
                }
            }
        }
    }

    private void saveBitmap(Bitmap bmp) {
        // insertImage returns the new item's content URI as a string, or null when it fails; the
        // title is IMG_ followed by the current Date's toString text.
        String savedImageUrl = MediaStore.Images.Media.insertImage(
                getContentResolver(),
                bmp,
                "IMG_" + Calendar.getInstance().getTime(),
                ""
        );

        if (TextUtils.isEmpty(savedImageUrl)) {
            AppUtils.showLongToast("图片保存失败，请重试");
        } else {
            scanMediaFile(savedImageUrl);

            AppUtils.showLongToast("二维码已保存到系统相册，打开微信选取图片扫描即可");
        }
    }

    /**
     * Renders the given view to a bitmap through QrImageUtils and saves it to the gallery; a null
     * bitmap stops the save with a failure toast.
     */
    private void saveViewAsImage(View v) {
        Bitmap bitmap = QrImageUtils.captureViewBitmap(v);
        if (bitmap == null) {
            // capture failed
            AppUtils.showLongToast("图片保存失败，请重试");
            return;
        }

        saveBitmap(bitmap);
    }

    /**
     * Sets result code 6 with the item type and tag. Both the back key and toolbar up call this
     * before finishing, so the caller receives the result either way.
     */
    protected void returnResult() {
        Intent data = new Intent();
        data.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", smallCardItemType);
        data.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
        setResult(6, data);
    }

    /**
     * 获取公司微信直播二维码
     */
    public void showQrCodeDialog() {
        // Returns silently without a model or a QR value, so in those cases the enter tap shows
        // nothing.
        if (liveEventModel == null) {
            return;
        }

        String companyWechatUrl = liveEventModel.qrcodeValue;
        if (TextUtils.isEmpty(companyWechatUrl)) {
            return;
        }

        // The whole inflated view, title and time line included, is later captured and saved, not
        // only the QR bitmap.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_live_qrcode, null, false);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView liveTime = (TextView) dialogView.findViewById(R.id.liveTime);
        ImageView qrImageView = (ImageView) dialogView.findViewById(R.id.image_view);
        title.setText(String.format("《%s》", liveEventModel.title));
        // The time line reads: date label, weekday label, then start～end.
        liveTime.setText(String.format("%s %s %s～%s", liveEventModel.dateLabel, liveEventModel.weekdayLabel, liveEventModel.startTime, liveEventModel.endTime));
        qrImageView.setImageBitmap(QrImageUtils.createDefaultQrCode(companyWechatUrl));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.customView(dialogView, false)
                .positiveText("保存微信二维码")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        // The saved image is rendered from dialogView after the dialog is
                        // dismissed.
                        saveViewAsImage(dialogView);
                    }
                });
        builder.cancelable(true);

        builder.build().show();
    }

    public void requestLiveRoom() {
        // Shows the shared dialog and hides it in the callback whatever the outcome. On success,
        // only a room whose liveType is push is entered, and any other type leads to no action; a
        // failure shows the load-error toast.
        showLoading();
        LivePlayerHelper.fetchRoomInfo(liveEventModel.liveUrl, liveEventModel.roomId, "push", liveEventModel.liveKey, new LivePlayerHelper.RoomInfoCallback() {
            @Override
            public void onResult(boolean success, String errorMessage, LiveRoomInfo roomInfo) {
                hideLoading();

                if (success) {
                    if ("push".equals(roomInfo.liveType)) {
                        enterRoom(roomInfo);
                    }
                } else {
                    showLoadError();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity.
        returnResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enterLiveRoomButton:
                // The tracking label is enter_live_room, a hyphen, then the card tag.
                StatTrackerHolder.getInstance().trackReachEvent("z6_reach_push_trigger_button", "enter_live_room" + "-" + smallCardTag);
                enterLiveRoom();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the Timer so its thread stops posting label updates once the activity is
        // destroyed.
        stopCountdown();
        super.onDestroy();
    }

    /**
     * EventBus delivers each LiveEventMessage here on the main thread while the activity is
     * registered, between onStart and onStop; any such message marks the class as ended.
     */
    public void onEventMainThread(UiStateHolders.LiveEventMessage liveEventMessage) {
        showLiveEnded();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                returnResult();
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this activity as current again; DownloadJsonTask checks that value before it shows
        // its dialog.
        CiDaoApplication.setCurrentActivity(this);
        StatTrackerHolder.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Queries the URI and reads the MediaStore DATA column only when exactly one row comes back. A
     * null URI, a null cursor, or zero or several rows all return null; getColumnIndexOrThrow
     * throws if the column is absent, and the finally block still closes the cursor.
     */
    public String getFilePathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        if (cursor == null) {
            return null;
        }

        try {
            String filePath = null;
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(index);
            }

            return filePath;
        } finally {
            cursor.close();
        }
    }

    /**
     * The write order in writeToParcel and the read order in the Parcel constructor must match
     * (title, subTitle, extra, aspectRatio); changing one without the other garbles every field
     * after the change.
     */
    public static class InfoItem implements Parcelable {
        public String title;
        public String subTitle;
        public String extra;
        public float aspectRatio;

        public InfoItem() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.subTitle);
            dest.writeString(this.extra);
            dest.writeFloat(aspectRatio);
        }

        public InfoItem(Parcel in) {
            this.title = in.readString();
            this.subTitle = in.readString();
            this.extra = in.readString();
            aspectRatio = in.readFloat();
        }

        /**
         * Required by Parcelable so that InfoItem lists can be rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<InfoItem> CREATOR = new Parcelable.Creator<InfoItem>() {
            @Override
            public InfoItem createFromParcel(Parcel in) {
                return new InfoItem(in);
            }

            @Override
            public InfoItem[] newArray(int size) {
                return new InfoItem[size];
            }
        };
    }

    /**
     * Lays out an optional header at position 0 followed by one row per InfoItem; row positions
     * are shifted by getHeaderCount.
     */
    public class RoomInfoAdapter extends RecyclerView.Adapter {
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_CELL = 2;

        private int headerResId = 0;
        private String headerUrl;
        private float headerAspectRatio;
        private List<InfoItem> items;

        public RoomInfoAdapter() {
        }

        public RoomInfoAdapter(List<InfoItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // For example, a header plus 3 items gives 4 rows; with items null, only the header
            // row, if any, is counted.
            return items == null ? getHeaderCount() : items.size() + getHeaderCount();
        }

        public void setHeader(String headerUrl, float aspectRatio, int placeHolderResId) {
            this.headerUrl = headerUrl;
            this.headerAspectRatio = aspectRatio;
            this.headerResId = placeHolderResId;
        }

        private boolean hasHeader() {
            // A header exists when it has a non-empty URL or a nonzero placeholder resource.
            return !TextUtils.isEmpty(headerUrl) || headerResId != 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityLiveRoomInfo.this);
            if (viewType == TYPE_HEADER) {
                View itemView = inflater.inflate(R.layout.item_live_room_info_list_header, parent, false);
                return new HeaderViewHolder(itemView);
            }
            View itemView = inflater.inflate(R.layout.item_live_room_info_list, parent, false);
            return new InfoViewHolder(itemView);
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeader() && position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_CELL;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).bindHeader(headerUrl, headerAspectRatio, headerResId);
            } else if (holder instanceof InfoViewHolder) {
                InfoViewHolder infoViewHolder = (InfoViewHolder) holder;

                // With a header, position 2 maps to items index 1; the range check skips any
                // position that has no item.
                int index = position - getHeaderCount();
                if (index < 0 || index >= items.size()) {
                    return;
                }

                InfoItem info = items.get(index);
                infoViewHolder.setMainTitle(info.title);
                infoViewHolder.setSubTitle(info.subTitle);
            }
        }

        public int getHeaderCount() {
            return hasHeader() ? 1 : 0;
        }

        class InfoViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView imageView;
            public TextView mainTitleView;
            public TextView subTitleView;

            public InfoViewHolder(View itemView) {
                super(itemView);

                mainTitleView = (TextView) itemView.findViewById(R.id.mainTitleTextView);
                subTitleView = (TextView) itemView.findViewById(R.id.subTitleTextView);
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.draweeView);
            }

            /**
             * Resolves the URL through ZzvHolder's getPlayablePath before loading it with the
             * given aspect ratio; an empty URL hides the image.
             */
            public void bindImage(String url, float aspectRatio) {
                if (!TextUtils.isEmpty(url)) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setAspectRatio(aspectRatio);
                    String finalUrl = ZzvHolder.getIndex().getPlayablePath(url);
                    imageView.setImageURI(Uri.parse(finalUrl));
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

            public void setMainTitle(String title) {
                if (!TextUtils.isEmpty(title)) {
                    mainTitleView.setVisibility(View.VISIBLE);
                    mainTitleView.setText(title);
                } else {
                    mainTitleView.setVisibility(View.GONE);
                }
            }

            public void setSubTitle(String subTitle) {
                if (!TextUtils.isEmpty(subTitle)) {
                    subTitleView.setVisibility(View.VISIBLE);
                    subTitleView.setText(subTitle);
                } else {
                    subTitleView.setVisibility(View.GONE);
                }
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView headerImageView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                headerImageView = (SimpleDraweeView) itemView.findViewById(R.id.headerDraweeView);
            }

            /**
             * Prefers the URL, then a positive placeholder resource loaded through a resource URI,
             * and otherwise hides the header; both visible branches apply the same aspect ratio.
             */
            public void bindHeader(String headerUrl, float aspectRatio, int placeHolderResId) {
                if (!TextUtils.isEmpty(headerUrl)) {
                    headerImageView.setVisibility(View.VISIBLE);
                    headerImageView.setAspectRatio(aspectRatio);
                    headerUrl = ZzvHolder.getIndex().getPlayablePath(headerUrl);
                    headerImageView.setImageURI(Uri.parse(headerUrl));
                } else if (placeHolderResId > 0) {
                    headerImageView.setVisibility(View.VISIBLE);
                    headerImageView.setAspectRatio(aspectRatio);
                    headerImageView.setImageURI(AppUtils.buildResUri(placeHolderResId));
                } else {
                    headerImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Downloads the JSON at the given URL into a cache file on a worker thread, then on the UI
     * thread parses it through parseJson and deletes the file; a failed download shows a retry
     * dialog instead.
     */
    public class DownloadJsonTask extends AsyncTask<String, String, Boolean> {
        private String downloadedPath = ""; // downloaded json data file path

        private String jsonUrl = "";
        private ProgressDialog loadingDialog;

        /**
         * Each task owns its own non-cancelable dialog, separate from the activity's
         * progressDialog.
         */
        public DownloadJsonTask(String message) {
            loadingDialog = new ProgressDialog(ActivityLiveRoomInfo.this);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            jsonUrl = strings[0];

            String cacheDir = AppUtils.getCacheDir();
            // Only the file name of a fresh temp path is kept, placed under the app cache
            // directory.
            String tempFileName = FileHelper.newTempPath();
            String fileName = FileHelper.getFileNameFromPath(tempFileName);

            downloadedPath = cacheDir + fileName;

            boolean success = Downloader.downloadFile(jsonUrl, downloadedPath);
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AppUtils.dismissDialogSafely(loadingDialog);

            if (success) {
                // The file is deleted after parsing even when parseJson hit a JSON error, because
                // that error is caught inside parseJson.
                parseJson(downloadedPath);

                // cleanup temp file
                File file = new File(downloadedPath);
                AppUtils.deleteFileIfExists(file);
            } else {
                String message = "通信错误，请稍候重试";
                FileHelper.showMessageDialog(message, "", true, ActivityLiveRoomInfo.this);
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog only while an ActivityLiveRoomInfo is the activity registered as
            // current.
            if (loadingDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityLiveRoomInfo) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Re-queries the event on a worker thread with one retry, then in onPostExecute decides what
     * the enter tap leads to.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadRoomInfoTask extends AsyncTask<Void, Void, Boolean> {
        private int resultCode;
        private JSONObject roomJson;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The atomic references serve as out-parameters for queryRoomInfo and are read only
            // after a query reports success.
            AtomicReference<Integer> resultCodeOut = new AtomicReference<>();
            AtomicReference<JSONObject> roomInfoOut = new AtomicReference<>();

            boolean success = SyncManagerHolder.getInstance().queryRoomInfo(liveEventModel.eventId, liveEventModel.updateTime, resultCodeOut, roomInfoOut);
            // Exactly one retry: if the second query also fails, the task reports failure.
            if (!success) {
                success = SyncManagerHolder.getInstance().queryRoomInfo(liveEventModel.eventId, liveEventModel.updateTime, resultCodeOut, roomInfoOut);
            }

            if (success) {
                this.resultCode = resultCodeOut.get();
                this.roomJson = roomInfoOut.get();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                LiveEventContentModel contentModel = new LiveEventContentModel();
                contentModel.fromJson(roomJson);

                // The fetched model replaces the current one only if it has a non-empty updateTime
                // that differs from the current one; the current eventId is carried over and the
                // screen is rebound.
                if (!TextUtils.isEmpty(contentModel.updateTime) && !liveEventModel.updateTime.equals(contentModel.updateTime)) {
                    contentModel.eventId = liveEventModel.eventId;
                    liveEventModel = contentModel;
                    bindData();
                }

                // Priority order: a cancel message blocks everything, then a non-empty replay list
                // plays, then eventKey decides; an unknown key shows a data-type error toast.
                if (!TextUtils.isEmpty(liveEventModel.cancelMsg)) {
                    new MaterialDialog.Builder(ActivityLiveRoomInfo.this)
                            .title("提示")
                            .content(liveEventModel.cancelMsg)
                            .positiveText("知道了")
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .show();
                } else if (liveEventModel.replayList != null && !liveEventModel.replayList.isEmpty()) {
                    playReplay();
                } else {
                    switch (liveEventModel.eventKey) {
                        case TENCENT_CLOUD_LIVE_V1:
                            requestLiveRoom();
                            break;
                        case COMPANY_WECHAT_LIVE:
                            showQrCodeDialog();
                            break;
                        case VIDEO_PLAY:
                            playReplay();
                            break;
                        default:
                            AppUtils.showLongToast("错误的直播数据类型");
                            break;
                    }
                }
            } else {
                // The failure detail comes from ErrorState's current error code and message.
                String errorMessageDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试",
                        AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorMessageDetail), false, ActivityLiveRoomInfo.this);
            }
        }
    }
}
