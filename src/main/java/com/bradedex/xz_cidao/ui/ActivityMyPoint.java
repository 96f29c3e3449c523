/*
 * Shows the signed-in user's coin balance, honours and treasures, and lets the user buy coins.
 * onCreate loads the honour and treasure lists, binds the views, fills in name, avatar and
 * balance, lays out one badge per honour and per treasure, and registers with EventBus. When
 * FileHelper.checkPermission passes, a PointSyncTask syncs the balance in the background and
 * rewrites the balance text on success. Buying flows from the tier dialog to the payment-channel
 * dialog to startPurchase, and a balance event posted afterwards reaches onEvent, which stores the
 * new value in SyncManagerHolder and redraws the label.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncControllerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.WxPayManager;
import com.bradedex.xz_cidao.module.MedalCatalog;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestCache;
import com.bradedex.xz_cidao.module.RecordInfo;
import com.bradedex.xz_cidao.module.TreasureItem;
import com.bradedex.xz_cidao.module.TreasureUtils;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.wefika.flowlayout.FlowLayout;
import app.data.ErrorState;
import app.data.FileHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ActivityMyPoint extends AppCompatActivity {
    /**
     * Built in initData and run at most once, from onCreate; an AsyncTask cannot be executed
     * twice, so any later re-sync would need a fresh instance.
     */
    protected PointSyncTask syncTask;

    protected TextView pointNumberTextView;
    protected TextView usernameTextView;
    protected ImageView avatarImageView;

    protected TextView purchasePointTextView;

    /**
     * Containers that receive one inflated badge per honour or treasure; both must be bound by
     * initViews before populateHonours or populateTreasures runs.
     */
    protected FlowLayout honourPad;
    protected FlowLayout treasurePad;

    /**
     * Shown instead of the matching pad's badges when its list is null or empty.
     */
    protected TextView honourBlankHint;
    protected TextView treasureBlankHint;

    /**
     * Filled by loadLocalData during initData and read once in onCreate to decide between badges
     * and the blank hint.
     */
    private ArrayList<RecordInfo> honours;
    private ArrayList<TreasureItem> treasures;

    /**
     * Opens ActivityComment with a fixed extra string and the mode value 3 under the keys that
     * activity reads.
     */
    protected void openComment() {
        Intent intent = new Intent(this, ActivityComment.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA",
                "GoldPurchase; "); // End with '; '
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MODE",
                3);
        startActivity(intent);
    }

    private void showPurchaseDialog() {
        // The purchase flow is refused up front, with a toast, when FileHelper.checkPermission
        // fails, the same check onCreate uses before starting the sync.
        if ( ! FileHelper.checkPermission(this)) {
            AppUtils.showLongToast("请先联网");
            return;
        }

        // The position of each label is the product id passed on to startPurchase, so 0, 1 and 2
        // must stay in the same order as the branches there.
        final String[] selections = {"60金币 ¥2.00", "600金币 ¥9.90", "3000金币 ¥44.90"};

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("购买金币")
                .items(selections)
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int position,
                                     CharSequence text) {
                        dialog.dismiss();

                        showPaymentChannelDialog(position);

                        return true;
                    }
                })
                .positiveText("付款")
                .negativeText("取消")
                .neutralText("联系客服")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        AppUtils.showContactDialog(ActivityMyPoint.this, "MP");
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .show();
    }

    /**
     * Plain information dialog used for treasures whose id is 1.
     */
    private void showTreasureDialog(TreasureItem treasure) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(treasure.title)
                .content(treasure.description)
                .show();
    }

    /**
     * Only mode 0 has a response, a toast; any other mode and the chosen entry are left unused.
     */
    private void onTeleportOptionSelected(int mode, TreasureItem.TreasureEntry item) {
        if (mode == 0) {
            AppUtils.showLongToast("语音室传送通道已关闭");
        }
    }

    /**
     * Routes a tapped treasure by id: 0 opens its entry list, 1 shows its description, and any
     * other id does nothing.
     */
    private void onTreasureClicked(TreasureItem treasure) {
        if (treasure == null) {
            AppUtils.showLongToast("宝物打开失败");
        } else if (treasure.id == 0) {
            showTreasureOptions(treasure, treasure.title);
        }
        else if (treasure.id == 1) {
            showTreasureDialog(treasure);
        }
    }

    /**
     * Adds one badge per honour to honourPad, 36dp high with 8dp right and bottom margins; the
     * same LayoutParams object is handed to every addView call.
     */
    private void populateHonours(ArrayList<RecordInfo> honours) {
        FlowLayout.LayoutParams treasureParams = new FlowLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                AppUtils.dpToPx(this, 36)
        );
        treasureParams.rightMargin = AppUtils.dpToPx(this, 8);
        treasureParams.bottomMargin = AppUtils.dpToPx(this, 8);

        for (RecordInfo honour : honours) {
            String name = honour.tag;
            int level = honour.level;

            final View myHonourItem = LayoutInflater.from(this).inflate(R.layout.include_honour_ui,
                    null, false);

            TextView nameTextView = (TextView) myHonourItem.findViewById(R.id.honourName_TextView);
            ImageView levelImageView = (ImageView) myHonourItem.findViewById(R.id.honourLevel_ImageView);

            myHonourItem.setTag(honour);
            nameTextView.setText(name);
            // Level 1 and 2 have their own badge drawables; every other level, including 0,
            // negative or above 2, falls back to the level-0 drawable.
            switch (level) {
                case 1:
                    levelImageView.setImageResource(R.drawable.honour_level_1_drawable);
                    break;
                case 2:
                    levelImageView.setImageResource(R.drawable.honour_level_2_drawable);
                    break;
                default:
                    levelImageView.setImageResource(R.drawable.honour_level_0_drawable);
            }
            myHonourItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The honour is read back from the badge's tag rather than the loop variable,
                    // so each listener shows the record that was stored on its own view.
                    RecordInfo honour = (RecordInfo) myHonourItem.getTag();
                    int level = honour.level;
                    String name = honour.tag;
                    String summary = honour.summary;

                    showHonourDialog(name, level, summary);
                }
            });

            honourPad.addView(myHonourItem, treasureParams);
        }
    }

    /**
     * Builds treasure badges from the honour badge layout with the same sizing; every treasure
     * gets the level-2 badge drawable regardless of its data.
     */
    private void populateTreasures(ArrayList<TreasureItem> treasures) {
        FlowLayout.LayoutParams treasureParams = new FlowLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                AppUtils.dpToPx(this, 36)
        );
        treasureParams.rightMargin = AppUtils.dpToPx(this, 8);
        treasureParams.bottomMargin = AppUtils.dpToPx(this, 8);

        for (int i = 0; i < treasures.size(); ++i) {
            TreasureItem treasure = treasures.get(i);
            View myTreasureItem = LayoutInflater.from(this).inflate(R.layout.include_honour_ui,
                    null, false);

            TextView nameTextView = (TextView) myTreasureItem.findViewById(R.id.honourName_TextView);
            ImageView levelImageView = (ImageView) myTreasureItem.findViewById(R.id.honourLevel_ImageView);

            nameTextView.setText(treasure.title);
            levelImageView.setImageResource(R.drawable.honour_level_2_drawable);

            myTreasureItem.setTag(treasure);
            myTreasureItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set just above carries the treasure, so one listener shape serves
                    // every badge; v is the tapped badge itself.
                    TreasureItem treasure = (TreasureItem) v.getTag();

                    onTreasureClicked(treasure);
                }
            });
            treasurePad.addView(myTreasureItem, treasureParams);
        }
    }

    /**
     * Prefixes a relative quest path with the fixed download base; openTalkRoom and
     * resolveQuestImageUri use it for voice and image paths.
     */
    private String buildQuestUrl(String suffix) {
        return String.format("%s%s", "http://download.example/app/quest/", suffix);
    }

    /**
     * Step 0 looks up a bundled drawable by image name and returns a resource Uri, or null when no
     * drawable matches; any other step, including negative ones, is turned into a remote Uri under
     * the quest base.
     */
    private Uri resolveQuestImageUri(Quest quest, int stepIdx, int itemIdx) {
        if (quest == null) {
            return null;
        }
        // For example stepIdx 0 with a known image name yields a resource Uri, while stepIdx 3
        // yields the download base joined with quest.getImageUrl(3, itemIdx).
        if (stepIdx >= 0 && stepIdx < 1) {
            int resId = AppUtils.getDrawableResId(quest.getImageName(stepIdx, itemIdx));
            if (resId != 0) {
                return AppUtils.buildResUri(resId);
            }
        } else {
            String imageUrl = buildQuestUrl(quest.getImageUrl(stepIdx, itemIdx));
            if (!TextUtils.isEmpty(imageUrl)) {
                return Uri.parse(imageUrl);
            }
        }
        return null;
    }

    /**
     * Both lists come from static helpers, so this runs before any view exists; onCreate relies on
     * the fields being set before it checks them.
     */
    private void loadLocalData(){
        honours  = MedalCatalog.listMedals();

        treasures = TreasureUtils.getTreasures();
    }

    /**
     * Second step of buying: the product id from the tier dialog is captured here and paired with
     * the channel index chosen in this list.
     */
    private void showPaymentChannelDialog(final int purchaseProductId){
        // Let the user choose WeChat or Alipay
        com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter channelAdapter
                = new  com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter(
                new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog,
                                      int which,
                                      com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem item) {
                        dialog.dismiss();
                        // Indexes follow the order the two items are added below, 0 then 1,
                        // matching the two branches of startPurchase.
                        if (which == 0 || which == 1) {
                            startPurchase(which, purchaseProductId);
                        }
                    }
                });

        channelAdapter.add(
                new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this)
                        .content("微信支付")
                        .icon(R.drawable.ic_wxpay)
                        .build()
        );

        channelAdapter.add(
                new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this)
                        .content("支付宝支付")
                        .icon(R.drawable.ic_alipay)
                        .build()
        );

        MaterialDialog channelDialog
                = new MaterialDialog.Builder(this)
                .adapter(channelAdapter, null)
                .show();

    }

    /**
     * Maps channel and tier to a payment call: which 0 goes to WxPayManager, which 1 to
     * AlipayPurchase, and product ids 0, 1 and 2 select 60, 600 or 3000 coins with their price
     * strings; any other pair starts nothing.
     */
    private void startPurchase(int which, int purchaseProductId)
    {
        // Example: which 0 with product 1 calls WxPayManager.pay with 600 coins, the current user
        // id, the tier description, "9.90", the constant 5 and this activity.
        if (which == 0) //WeChat
        {
            if (purchaseProductId == 0) {
                WxPayManager.getInstance().pay(60,
                        SyncManagerHolder.getInstance().getUserId(),
                        "购买60金币《最最日语金币平价套餐》",
                        "2.00",
                        5,
                        this);
            } else if (purchaseProductId == 1) {
                WxPayManager.getInstance().pay(600,
                        SyncManagerHolder.getInstance().getUserId(),
                        "购买600金币《最最日语金币普通套餐》",
                        "9.90",
                        5,
                        this);
            } else if (purchaseProductId == 2) {
                WxPayManager.getInstance().pay(3000,
                        SyncManagerHolder.getInstance().getUserId(),
                        "购买3000金币《最最日语金币豪华套餐》",
                        "44.90",
                        5,
                        this);
            }
        } else if (which == 1) //Ali-Pay
        {
            // The AlipayPurchase calls take the same amount, user id, description, price and
            // constant as the WxPayManager branch but no activity argument.
            if (purchaseProductId == 0) {
                AlipayPurchase.purchaseGold(60,
                        SyncManagerHolder.getInstance().getUserId(),
                        "购买60金币《最最日语金币平价套餐》",
                        "2.00",
                        5);
            } else if (purchaseProductId == 1) {
                AlipayPurchase.purchaseGold(600,
                        SyncManagerHolder.getInstance().getUserId(),
                        "购买600金币《最最日语金币普通套餐》",
                        "9.90",
                        5);
            } else if (purchaseProductId == 2) {
                AlipayPurchase.purchaseGold(3000,
                        SyncManagerHolder.getInstance().getUserId(),
                        "购买3000金币《最最日语金币豪华套餐》",
                        "44.90",
                        5);
            }
        }
    }

    /**
     * Builds and launches ActivityTalkRoom for the first step that findStepsOfType(0, 20) returns
     * in a cached quest, or shows a toast when the quest id is not in QuestCache.
     */
    private void openTalkRoom(int questId)
    {
        Quest quest = QuestCache.getInstance().getQuest(questId);
        if(quest != null)
        {
            // Every getter below is called with step 0 and this index, so all extras describe the
            // same room.
            int measuredRoomIdx = quest.findStepsOfType(0, 20).get(0);

            // Formatting with an empty first part leaves the group tag exactly as the quest
            // returns it.
            String groupTag
                    = String.format("%s%s",
                    "",
                    quest.getTalkGroupTag(0, measuredRoomIdx));

            String toolbarTitle = String.format("语音室：%s",
                    quest.getTalkTitle(0, measuredRoomIdx));

            String roomTheme = quest.getTalkRoomTheme(0, measuredRoomIdx);

            // Step 0 always takes the bundled drawable path of resolveQuestImageUri, so this Uri
            // is null when no drawable name matches.
            Uri imageUri = resolveQuestImageUri(quest, 0, measuredRoomIdx);
            int roomAverageRecLength = quest.getAverageRecordLength(0, measuredRoomIdx);

            Intent sendIntent = new Intent(ActivityMyPoint.this,
                    ActivityTalkRoom.class);

            // Room type 1 and day count 0 are fixed values in every intent this method builds.
            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 1);

            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getPlanId());
            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", 0);
            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", measuredRoomIdx);

            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", groupTag);
            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", toolbarTitle);

            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", roomTheme);

            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI"
                    , imageUri);

            sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", roomAverageRecLength);

            // The voice extra is only added for a non-empty relative path, and then as a full URL
            // under the quest base.
            String voiceUrl = quest.getVoiceUrl(0, measuredRoomIdx);
            if (! TextUtils.isEmpty(voiceUrl))
                sendIntent
                    .putExtra("com.bradedex.xz_cidao.VAL_VOICE_URL", buildQuestUrl(voiceUrl));

            String roomType = quest.getContentType(0, measuredRoomIdx);

            // "video" sends content type 0 with the step's play list, retitled with the room theme
            // when present; "voice" sends 1; any other type sends no content-type extra.
            if (roomType.equals("video"))
            {
                VideoPlayList playList
                        = quest.getVideoPlayList(0, measuredRoomIdx, 0);
                if (playList != null) {
                playList.setTitle( quest.getTalkRoomTheme(0, measuredRoomIdx) );
                }
                sendIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
                sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 0);
            }
            else if(roomType.equals("voice"))
            {
                sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 1);
            }

            String messageType = quest.getMessageType(0, measuredRoomIdx);
            // Only "text" maps to message type 1; every other value becomes 0.
            if (messageType.equals("text"))
            {
                sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE"
                        , 1);
            }
            else
                sendIntent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE"
                        , 0);

            startActivity( sendIntent);

        }
        else
            AppUtils.showLongToast("语音室数据加载失败");
    }

    /**
     * Title joins the tier name that MedalCatalog gives for the level, the honour name and a fixed
     * suffix; the body is the honour summary.
     */
    private void showHonourDialog(String honourName, int level, String honourSummary) {
        //Show honour dialog
        String subtitle = MedalCatalog.getTierName(level) + honourName + "勋章";
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(subtitle)
                .content(honourSummary)
                .positiveText("OK")
                .show();
    }

    /**
     * Syncs the coin balance off the main thread and reports the outcome on it: a success redraws
     * the balance label, a failure opens an error dialog.
     */
    public class PointSyncTask extends AsyncTask<String, String, Boolean> {
        /**
         * Built in the constructor with a non-cancelable message; onPostExecute dismisses it only
         * if it is showing.
         */
        private ProgressDialog progressDialog = null;

        public PointSyncTask() {
            progressDialog = new ProgressDialog(ActivityMyPoint.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false) ;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The result of syncGold is the task's whole result; ErrorState holds the code and
            // message of the latest failure.
            boolean isSuccessful
                    = SyncManagerHolder.getInstance().syncGold();

            // Retry once on error code 2
            if(!isSuccessful && ErrorState.getErrorCode() == 2)
            {
                isSuccessful = SyncManagerHolder.getInstance().syncGold();
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(success)
            {
                // Reads the balance back from SyncManagerHolder, which syncGold is expected to
                // have updated, instead of receiving it as a task result.
                pointNumberTextView.setText(String.format("可用金币：%d", SyncManagerHolder.getInstance().getCurrentPoint()));
                return;
            }
            else {
                String message = ErrorState.getErrorMessage();
                // The error dialog is shown on whichever activity CiDaoApplication last recorded,
                // which onResume sets to this screen while it is in front.
                String subtitle = AppUtils.buildErrorMessage(ErrorState.getErrorCode(), message);

                FileHelper.showMessageDialog("通信错误，请稍候重试", subtitle, false, CiDaoApplication.getCurrentActivity());
            }
        }

    }

    /**
     * Lists the entry names in the same order as treasure.entries, so a tapped position indexes
     * straight back into that list.
     */
    private void showTreasureOptions(final TreasureItem treasure, String treasureName) {
        if (treasure == null) {
            AppUtils.showLongToast("宝物打开失败");
            return;
        }
        ArrayList<String> nameList = new ArrayList<>();
        for (TreasureItem.TreasureEntry item : treasure.entries) {
            nameList.add(item.name);
        }

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(treasureName)
                .items(nameList)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which,
                                 CharSequence text) {
                        // Passes the treasure's id as the mode; from onTreasureClicked this path
                        // is only reached for id 0.
                        onTeleportOptionSelected(treasure.id, treasure.entries.get(which));
                    }
                })
                .show();
    }

    /**
     * Binds every field view and wires the buy button; setSupportActionBar must run before
     * getSupportActionBar, which returns the toolbar set here.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        pointNumberTextView = (TextView) findViewById(R.id.userPointNumberTextView);
        usernameTextView = (TextView) findViewById(R.id.usernameTextView);
        avatarImageView = (ImageView) findViewById(R.id.userAvartarImageView);

        honourPad = (FlowLayout) findViewById(R.id.myHonourPad_FlowLayout);
        treasurePad = (FlowLayout) findViewById(R.id.myTreasurePad_FlowLayout);

        honourBlankHint = (TextView) findViewById(R.id.honourBlankHint_TextView);
        treasureBlankHint = (TextView) findViewById(R.id.treasureBlankHint_TextView);

        ActionBar actionbar = getSupportActionBar();
        if ( actionbar != null) {
            actionbar.setTitle("我的包裹");
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        purchasePointTextView = (TextView) findViewById(R.id.purchasePointTextView);
        purchasePointTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog();
            }
        });

    }

    /**
     * Runs before initViews in onCreate: the task constructor only needs the activity context, and
     * loadLocalData touches no views.
     */
    private void initData() {
        syncTask = new PointSyncTask();

        loadLocalData();
    }

    /**
     * Opening the profile is refused with a message dialog while SyncControllerHolder reports a
     * sync in progress.
     */
    public void openUserInfo() {
        if(SyncControllerHolder.getInstance().isSyncing())
        {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_is_syncing), "", false, this);
            return;
        }
        Intent intent = new Intent(this, ActivityUserInfo.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_point_u2);


        // The fields read below are only ready after these two calls: data lists from initData,
        // view references from initViews.
        initData();

        initViews();


        usernameTextView.setText(SyncManagerHolder.getInstance().getUserName());
        // Gender 1 gets the male default avatar; any other value, including unset, gets the female
        // one.
        if (SyncManagerHolder.getInstance().getUserGender() == 1) {
            avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_male));
        } else {
            avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_female));
        }


        // When the check passes, the cached balance is shown at once and the sync task later
        // replaces it; when it fails, the offline balance is shown and no sync starts.
        if(FileHelper.checkPermission(this))
        {
            pointNumberTextView.setText(String.format("可用金币：%d", SyncManagerHolder.getInstance().getCurrentPoint()));
            syncTask.execute();
        }
        else
        {
            pointNumberTextView.setText(String.format("离线金币：%d", SyncManagerHolder.getInstance().getOfflineGold()));
        }

        // A null or empty list keeps the pad empty and shows the blank hint instead.
        if (honours != null && honours.size() > 0)
        {
            honourBlankHint.setVisibility(View.GONE);
            populateHonours(honours);
        }
        else
        {//Show empty message
            honourBlankHint.setVisibility(View.VISIBLE);
        }

        if (treasures != null && treasures.size() > 0)
        {
            treasureBlankHint.setVisibility(View.GONE);
            populateTreasures(treasures);
        }
        else
        {//Show empty message
            treasureBlankHint.setVisibility(View.VISIBLE);
        }

        // Unregistering first keeps a repeated onCreate from registering twice, which EventBus
        // rejects with an exception.
        EventBus.getDefault().unregister(this);

        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_point_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

	/**
	 * EventBus delivers UiStateHolders.IdValueF posts here by method name; the event's id is
	 * stored as the new balance and then read back for the label.
	 */
	public void onEvent(UiStateHolders.IdValueF event) {
		SyncManagerHolder.getInstance().setCurrentPoint(event.id);
        pointNumberTextView.setText(String.format("可用金币：%d", SyncManagerHolder.getInstance().getCurrentPoint()));
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The profile action falls through to the superclass result, while the home arrow closes
        // the screen and reports the item as handled.
        if (id == R.id.action_my_info) {
            openUserInfo();
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pause and resume are reported to the stat tracker in pairs for this activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
		StatTrackerHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
		StatTrackerHolder.getInstance().onActivityResumed(this);
        // Records this screen as current so later dialogs, such as the sync task's error dialog,
        // attach to it.
        CiDaoApplication.setCurrentActivity(this);
    }
}
