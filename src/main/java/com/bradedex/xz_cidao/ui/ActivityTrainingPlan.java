/*
 * Shows a training-plan product page whose body is a vertical strip of bitmaps (package image, the
 * main image cut into strips, then the package image again) in a RecyclerView that does not scroll
 * itself and sits inside a NestedScrollView, with a bottom bar for consult, voice intro, price and
 * buy. The voice intro walks a play list read from a raw JSON resource: each step animates the
 * scroll view to a stored offset, then plays that step's sound, and chains to the next step from
 * the MediaPlayer completion callback. onCreate must resolve mCurrentPackage before loadPlayList
 * sets the image names, and loadPlayList must run before initViews loads the images. After the
 * first layout, initViews rescales the play offsets. The package dialog swaps the package bitmaps
 * in place. Purchase events arriving through EventBus update the bar and open the class service
 * screen.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ApplyInfo;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.GifView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four bottom-bar groups; onClick dispatches on the view id.
 */
public class ActivityTrainingPlan extends AppCompatActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private SmartRefreshLayout mSmartLayout;
    private NestedScrollView mScrollView;

    /**
     * Raw resource names filled by loadPlayList from the JSON "images" object; they stay null if
     * that object is missing.
     */
    private String mMainImageName;
    private String mPackageImagePrefix;
    private String mPackageImageName;
    private String mHiddenImageName;

    private RecyclerView mRecyclerView;
    private MainImageAdapter mMainAdapter;
    private ImageView mHiddenImageView;
    private ViewGroup mVoiceIntroViewGroup;
    private ViewGroup mPriceViewGroup;
    private ViewGroup mWholeViewGroup;
    private TextView mPurchaseTextView;
    private TextView mClassPlanMessageTextView;
    private TextView mVoiceIntroTextView;
    private GifView mVoiceIntroGifView;
    private ShowcaseView mShowcaseView;

    /**
     * The same list object is handed to MainImageAdapter, so changing it and then calling
     * notifyDataSetChanged redraws the page; reloadImages and refreshForPackage keep the package
     * bitmap at both the first and last index.
     */
    private List<Bitmap> mBitmaps = new ArrayList<>();
    /**
     * Filtered in onCreate to packages with a non-empty trainingPlan; PackageAdapter and the
     * dialog click listener index into this same list.
     */
    private ArrayList<LessonGoodManager.VideoPackage> mPackages;
    private LessonGoodManager.VideoPackage mCurrentPackage;
    private String mSmallCardTag;
    private int mSmallCardItemType;

    private Dialog mPackageDialog;
    private PackageAdapter mPackageAdapter;
    /**
     * True from the end of the first scroll until stopVoice, including the scrolls between
     * segments, which is why touches on the scroll view are swallowed while it is set.
     */
    private boolean mPlaying;
    /**
     * Index into mPlayList of the segment to play next; stopVoice keeps it, so a later play
     * resumes at that segment, and setPlaying picks the button label from it.
     */
    private int mPlayIndex;
    /**
     * Runs once when the current scroll animation ends and is then cleared.
     */
    private ScrollCallback mScrollCallback;
    private Animator mScrollAnimator;
    private List<PlayItem> mPlayList;
    private MediaPlayer mMediaPlayer;

    /**
     * When set, the class service action returns a result to the caller and finishes instead of
     * starting a new screen.
     */
    private boolean mFromClassService = false;
    /**
     * Lets the confirmation dialog appear only until the user first accepts it in this activity
     * instance.
     */
    private boolean mVoiceIntroShown = false;
    /**
     * Duration of the scroll between two voice segments.
     */
    private static final long PLAY_INTERVAL_MS = 800;//ms

    /**
     * Rebuilt by refreshPurchaseState to hold exactly the current package's batch type; it is
     * passed to the class service screen and to the posted card.
     */
    private List<String> mBatchTypeList = new ArrayList<>();

    /**
     * Null info does nothing; otherwise the intro URL, card tag and last valid day are passed as
     * extras.
     */
    private void openClassIntro(ApplyInfo applyInfo) {
        if (applyInfo == null) return;
        Intent intent = new Intent(this, ActivityClassIntro.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", applyInfo.introUrl);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", applyInfo.cardTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", applyInfo.lastValidDay);
        startActivity(intent);
    }

    /**
     * With mFromClassService set, the verify info goes back to the caller under result code 10;
     * otherwise ActivityClassService starts with the batch types as a String array.
     */
    private void openClassService() {
        if (mFromClassService) {
            Intent intent = new Intent();
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO", SyncManagerHolder.getInstance().getClassServiceVerifyInfo());
            setResult(10, intent);
            finish();
        } else {

            String[] batchTypes = new String[mBatchTypeList.size()];
            batchTypes = mBatchTypeList.toArray(batchTypes);

            Intent intent = new Intent(this, ActivityClassService.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST", batchTypes);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO", SyncManagerHolder.getInstance().getClassServiceVerifyInfo());
            startActivity(intent);
        }

    }

    /**
     * Stops playback first so the audio does not keep running while the service screen is shown.
     */
    private void onConsultClick() {
        if (mPlaying) {
            stopVoice();
        }
        LessonGoodManager.openService();
    }

    /**
     * Any running voice stops even when the method then returns because there is nothing to switch
     * to.
     */
    private void showPackageSwitcher() {
        if (mPlaying) {
            stopVoice();
        }
        if (mPackages.size() <= 1) return;

        mWholeViewGroup.setDrawingCacheEnabled(true);
        Bitmap.createBitmap(mWholeViewGroup.getDrawingCache());
        mWholeViewGroup.setDrawingCacheEnabled(false);

        if (mPackages.size()>0) {
            mPackageDialog = new Dialog(this);
            mPackageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.dialog_select_package, null);
            mPackageDialog.setContentView(view);
            Window window = mPackageDialog.getWindow();
            if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));

            ListView listView = (ListView) view.findViewById(R.id.selectPackageListView);
            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            // The list width is derived from the screen height: for a height of 1920, (1880 / 4) *
            // 642 / 320 = 942.94, truncated to 942.
            int width = (int) ((AppUtils.getScreenHeight(this) - 40) / 4.0f * 642 / 320);
            int height;
            // The row height scales with the width; with 3 packages and width 942 on Lollipop+, 3
            // * 942 * 308 / 642 = 1355. Older versions use the slightly larger 316 factor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                height = (int) (mPackages.size() * width * 308f / 642f);
            } else {
                height = (int) (mPackages.size() * width * 316f / 642f);
            }
            // Both sizes are capped at the screen so the dialog never exceeds the display.
            if (height > AppUtils.getScreenHeight(this)) {
                height = AppUtils.getScreenHeight(this);
            }
            if (width > AppUtils.getScreenWidth(this)) {
                width = AppUtils.getScreenWidth(this);
            }
            // The layout params object is changed in place and takes effect at the dialog's first
            // layout.
            lp.height = height;
            lp.width = width;

            mPackageAdapter = new PackageAdapter(this, mPackages);
            listView.setAdapter(mPackageAdapter);
            mPackageDialog.show();
        } else {
            AppUtils.showToast("没有可切换的套餐");
        }
    }


    /**
     * Acts as a toggle: while playing it stops, otherwise it plays, asking first the very first
     * time.
     */
    private void onVoiceIntroClick() {
        hideShowcase();
        if (!mPlaying) {
            if (!mVoiceIntroShown) {
                new MaterialDialog.Builder(this).title("现在播放语音讲解").positiveText("开始讲解").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        mVoiceIntroShown = true;
                        // Calls itself again after setting the flag, so this call takes the
                        // playCurrentVoice branch.
                        onVoiceIntroClick();
                    }
                }).canceledOnTouchOutside(true).show();
            } else {
                playCurrentVoice();
            }
        } else {
            stopVoice();
        }
    }

    /**
     * Requires mCurrentPackage to be non-null and loadPlayList to have run, because the title, the
     * price and the image names all come from them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolBar);
        mToolbar.setFitsSystemWindows(true);
        mToolbar.setTitle(mCurrentPackage.goodName);
        setSupportActionBar(mToolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        mSmartLayout = (SmartRefreshLayout) findViewById(R.id.smartLayout);
        mScrollView = (NestedScrollView) findViewById(R.id.scrollView);
        // Returning true consumes the touch, so the user cannot drag the page away from the offset
        // the voice intro scrolled to.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mPlaying) return true;
                return false;
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // With vertical scrolling disabled and auto-measure on, the RecyclerView lays out every
        // bitmap at full height, and only the outer NestedScrollView scrolls.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mMainAdapter = new MainImageAdapter(mBitmaps);
        mRecyclerView.setAdapter(mMainAdapter);

        mHiddenImageView = (ImageView) findViewById(R.id.hiddenImageView);
        // Decoded whole in one step; a null bitmap (empty name or read failure) leaves the view
        // without an image.
        mHiddenImageView.setImageBitmap(loadBitmap(mHiddenImageName));

        ViewGroup consultGroup = (ViewGroup) findViewById(R.id.consultViewGroup);
        mVoiceIntroViewGroup = (ViewGroup) findViewById(R.id.voiceIntroViewGroup);
        mPriceViewGroup = (ViewGroup) findViewById(R.id.priceViewGroup);
        ViewGroup buyGroup = (ViewGroup) findViewById(R.id.buyViewGroup);
        mPurchaseTextView = (TextView) findViewById(R.id.purchaseTextView_goodPackagesSaleGroup);
        mVoiceIntroTextView = (TextView) findViewById(R.id.voiceIntroTextView);
        mVoiceIntroGifView = (GifView) findViewById(R.id.voiceIntroGifView);

        consultGroup.setOnClickListener(this);
        mVoiceIntroViewGroup.setOnClickListener(this);
        mPriceViewGroup.setOnClickListener(this);
        buyGroup.setOnClickListener(this);

        mWholeViewGroup = (ViewGroup) findViewById(R.id.wholeViewGroup);

        updatePrice(mCurrentPackage.oldPrice, mCurrentPackage.latestPrice);
        View arrowIcon = findViewById(R.id.goodPackageArrowIcon);
        // The arrow appears only when the dialog has more than one package to offer.
        if (mPackages != null && mPackages.size() > 1) {
            arrowIcon.setVisibility(View.VISIBLE);
        } else {
            arrowIcon.setVisibility(View.GONE);
        }

        ViewGroup contentViewGroup = (ViewGroup) findViewById(android.R.id.content);
        contentViewGroup.setBackgroundColor(0xFF2A285E);

        mClassPlanMessageTextView = (TextView) findViewById(R.id.classPlanMessageTextView);

        // Must follow the creation of mMainAdapter, because reloadImages calls
        // notifyDataSetChanged on it.
        reloadImages();

        // Posted so that it runs after layout, when mSmartLayout.getHeight() is measured;
        // getImageDisplayWidth depends on that height.
        mSmartLayout.post(new Runnable() {
            @Override
            public void run() {
                int width = getImageDisplayWidth();
                setImageWidths(width);
                // Only the bounds are decoded: outHeight is the height of the package bitmap that
                // sits first in the list, and outWidth is the base for the scale ratio.
                BitmapFactory.Options options = decodeImageBounds(AppUtils.getResId(mPackageImageName));
                int imageContentHeight = options.outHeight;
                double ratio = (getImageDisplayWidth() * 1.0 / options.outWidth);
                // Without a play list there are no offsets to convert, though the widths above
                // have already been set.
                if (mPlayList == null) return;
                // Convert play positions from image pixels to scaled view pixels; negative means "scroll to end"
                for (PlayItem playItem : mPlayList) {
                    int position = playItem.location;
                    if (position >= 0) {
                        // The offset is shifted past the leading package image and then scaled;
                        // e.g. package image 1080 wide and 1200 tall, display width 540 gives
                        // ratio 0.5, so location 800 becomes (800 + 1200) * 0.5 = 1000.
                        position = (int) ((position + imageContentHeight) * ratio);
                    } else {
                        // Any negative location becomes -1, which animateScrollTo reads as
                        // scrolling to the bottom.
                        position = -1;
                    }
                    playItem.location = position;
                }
            }
        });

        // The flag is stored before the hint is shown, so the showcase appears only on the first
        // visit ever.
        if (!UserPrefs.getFlag("hint_first_play_training_plan_voice_intro")) {
            UserPrefs.setFlag(true, "hint_first_play_training_plan_voice_intro");
            showShowcase();
        }
    }

    /**
     * Picks a width for the images that never exceeds the screen, and shrinks it in proportion
     * when the container is shorter than the package image.
     */
    private int getImageDisplayWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        BitmapFactory.Options options = decodeImageBounds(AppUtils.getResId(mPackageImageName));
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        int scrollViewHeight = mSmartLayout.getHeight();
        if (scrollViewHeight >= imageHeight) {
            return Math.min(screenWidth, imageWidth);
        } else {
            // Worked example: screen 1080, image 1080x2000, container 1600 gives 1080 * 0.8 = 864,
            // plus 1 for the truncation, so the result is 865.
            return Math.min(screenWidth, (int) (imageWidth * (scrollViewHeight * 1.0 / imageHeight)) + 1);
        }
    }

    /**
     * With inJustDecodeBounds set, no bitmap is allocated; only outWidth and outHeight are filled
     * in.
     */
    private BitmapFactory.Options decodeImageBounds(@DrawableRes int drawableId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawableId, options);
        return options;
    }

    /**
     * Decodes the whole image as one region in RGB_565; it returns null for an empty name or on an
     * IOException.
     */
    private Bitmap loadBitmap(String fileName) {
        if (TextUtils.isEmpty(fileName)) return null;
        InputStream inputStream = null;
        try {
            inputStream = getResources().openRawResource(AppUtils.getResId(fileName));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // Rewinds the raw resource stream after the bounds pass so the same stream can feed
            // the region decoder.
            inputStream.reset();
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and no alpha, which halves the memory of ARGB_8888.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            return decoder.decodeRegion(new Rect(0, 0, imageWidth, imageHeight), opts);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Splits tall images into strips so that no single bitmap grows too large; an empty name gives
     * an empty list, and an IOException returns the strips decoded so far.
     */
    private List<Bitmap> loadBitmapTiles(String fileName) {
        if (TextUtils.isEmpty(fileName)) return new ArrayList<>();
        List<Bitmap> result = new ArrayList<>();

        InputStream inputStream = null;
        try {
            inputStream = getResources().openRawResource(AppUtils.getResId(fileName));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            inputStream.reset();

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            // Decode the image in horizontal strips of at most this height
            final int BITMAP_TILE_SIZE = 3000;
            // Example: height 7500 gives 2 full strips (0 to 3000 and 3000 to 6000) and a
            // remainder strip from 6000 to 7500; height 6000 gives exactly 2 strips and no
            // remainder.
            int regionNum = imageHeight / BITMAP_TILE_SIZE;
            int remnantHeight = imageHeight % BITMAP_TILE_SIZE;
            // An image shorter than one strip is decoded as a single region.
            if (regionNum == 0) {
                result.add(decoder.decodeRegion(new Rect(0, 0, imageWidth, imageHeight), opts));
            } else {
                Rect rect = new Rect();
                for (int i = 0; i < regionNum; i++) {
                    rect.set(0, i * BITMAP_TILE_SIZE, imageWidth, (i + 1) * BITMAP_TILE_SIZE);
                    result.add(decoder.decodeRegion(rect, opts));
                }
                if (remnantHeight > 0) {
                    rect.set(0, regionNum * BITMAP_TILE_SIZE, imageWidth, remnantHeight + regionNum * BITMAP_TILE_SIZE);
                    result.add(decoder.decodeRegion(rect, opts));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Nulling the field makes later calls do nothing.
     */
    private void hideShowcase() {
        if (mShowcaseView != null) {
            mShowcaseView.hide();
            mShowcaseView = null;
        }
    }

    private void showShowcase() {
        mShowcaseView = new ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setTarget(new ViewTarget(mVoiceIntroViewGroup))
                .setStyle(R.style.CustomShowcaseTheme2)
                .setContentTitle("点击播放语音讲解")
                .build();
        // With its button hidden, the showcase goes away only when hideShowcase runs from the
        // voice intro click.
        mShowcaseView.hideButton();
        mShowcaseView.show();
    }

    /**
     * Resets the playback fields and reads the image names and play list from a raw JSON resource;
     * locations stay in source-image pixels until initViews converts them.
     */
    private void loadPlayList(String id) {
        mPlaying = false;
        mPlayIndex = 0;
        mMediaPlayer = null;
        try {
            String infoString = AppUtils.readRawResourceText(R.raw.video_package_training_plan);
            JSONObject jsonObject = new JSONObject(infoString);
            JSONObject images = jsonObject.optJSONObject("images");
            // A missing "images" object returns early, leaving the names and mPlayList null.
            if (images == null) return;
            mMainImageName = images.optString("main", "");
            mPackageImagePrefix = images.optString("package", "");
            mPackageImageName = mPackageImagePrefix + id;
            mHiddenImageName = images.optString("hidden", "");

            JSONArray playList = jsonObject.optJSONArray("play_list");
            if (playList == null) return;
            List<PlayItem> playItems = new LinkedList<>();
            for (int i = 0; i < playList.length(); i++) {
                JSONObject playObject = playList.getJSONObject(i);
                PlayItem playItem = new PlayItem();
                playItem.voiceName = playObject.optString("voice_name", "");
                // A missing "location" reads as 0, which is treated as a real offset and not as
                // scroll-to-end.
                playItem.location = playObject.optInt("location");
                playItems.add(playItem);
            }
            // Assigned only after the whole array is parsed, so a JSONException partway through
            // leaves mPlayList unset.
            mPlayList = playItems;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the list as [package, strips..., package]; the same Bitmap object sits at both ends,
     * and refreshForPackage relies on this shape.
     */
    private void reloadImages() {
        mBitmaps.clear();
        Bitmap packageBitmap = loadBitmap(mPackageImageName);
        if (packageBitmap != null) {
            mBitmaps.add(packageBitmap);
        }
        List<Bitmap> result = loadBitmapTiles(mMainImageName);
        mBitmaps.addAll(result);
        if (packageBitmap != null) mBitmaps.add(packageBitmap);
        mMainAdapter.notifyDataSetChanged();
    }

    /**
     * Switches the header, title and price to mCurrentPackage, stops and rewinds the voice, and
     * shows a hint naming the new target.
     */
    private void refreshForPackage() {
        mPlayIndex = 0;
        stopVoice();

        // Read before the name is reassigned, so it reports whether a package image name existed
        // before the switch.
        boolean existedPackageImage = !TextUtils.isEmpty(mPackageImageName);
        mToolbar.setTitle(mCurrentPackage.goodName);
        mPackageImageName = mPackageImagePrefix + mCurrentPackage.trainingPlan;
        updatePrice(mCurrentPackage.oldPrice, mCurrentPackage.latestPrice);
        Bitmap packageBitmap = loadBitmap(mPackageImageName);

        if (packageBitmap!=null) {
            // With a previous package image and more than two entries, the bitmaps at both ends
            // are replaced; otherwise the new bitmap is inserted at both ends. A null bitmap
            // leaves the list as it was.
            if (existedPackageImage&&mBitmaps.size()>2) {
                mBitmaps.set(0, packageBitmap);
                mBitmaps.set(mBitmaps.size() - 1, packageBitmap);
            } else {
                mBitmaps.add(0, packageBitmap);
                mBitmaps.add(packageBitmap);
            }
            mMainAdapter.notifyDataSetChanged();
        }
        String goodName = mCurrentPackage.goodName;
        // A fixed trailing suffix is cut from the good name before it is put into the hint.
        if (goodName.endsWith("培养计划")) {
            goodName = goodName.substring(0, goodName.length()-"培养计划".length());
        }
        AppUtils.showHint(String.format("培养模式不变，目标变为%s。", goodName));
    }

    /**
     * The new price is always shown; the old price shows struck through only when it is non-empty
     * and differs from the new one.
     */
    private void updatePrice(String oldPrice, String newPrice) {
        TextView oldPriceTextView = (TextView) mPriceViewGroup.findViewById(R.id.oldPriceTextView);
        TextView priceTextView = (TextView) mPriceViewGroup.findViewById(R.id.priceTextView);
        priceTextView.setText(newPrice);
        if (TextUtils.isEmpty(oldPrice) || oldPrice.equals(newPrice)) {
            oldPriceTextView.setVisibility(View.GONE);
        } else {
            oldPriceTextView.setVisibility(View.VISIBLE);
            // This sets the paint flags to strike-through alone and replaces any flags that were
            // there before.
            oldPriceTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceTextView.setText(String.format("原价 ¥%s", oldPrice));
        }
    }

    /**
     * Runs from onResume, so the bar reflects a purchase made on another screen.
     */
    private void refreshPurchaseState() {
        if (SyncManagerHolder.getInstance().hasClassService(mCurrentPackage.goodId)) {
            mPriceViewGroup.setVisibility(View.GONE);
            mPurchaseTextView.setText("私房课服务");
        }

        // The batch type list is rebuilt on every resume from the current package's good id.
        String batchType = AppUtils.getBatchType(mCurrentPackage.goodId);
        List<ApplyInfo> applyInfos = SyncManagerHolder.getInstance().getApplyInfos(batchType);
        mBatchTypeList.clear();
        mBatchTypeList.add(batchType);
        List<ApplyInfo> candidates = SyncManagerHolder.getInstance().getOpenApplyInfos(applyInfos);
        ApplyInfo smallestDayApply = null;
        // The first entry of the open apply list is the one whose next day is shown; an empty list
        // hides the message.
        if (!candidates.isEmpty()) {
            smallestDayApply = candidates.get(0);
        }

        if (smallestDayApply != null) {
            mClassPlanMessageTextView.setVisibility(View.VISIBLE);
            mClassPlanMessageTextView.setText(String.format("现在购买，最快可以参加%s的班级", smallestDayApply.getNextDayLabel()));
            return;
        }
        mClassPlanMessageTextView.setVisibility(View.GONE);
    }

    /**
     * Animates the scroll view's scrollY to a location over the given duration and runs the
     * callback when the animation ends.
     */
    private void animateScrollTo(int location, final ScrollCallback callback, long duration) {
        mScrollCallback = callback;
        // A negative location means the bottom: child height minus the inner height of the view,
        // e.g. 5000 - (1600 - 0 - 0) = 3400. When the content fits, the method returns without
        // animating, so the callback never runs.
        if (location < 0) {
            if (mScrollView.getChildCount() > 0) {
                location = mScrollView.getChildAt(0).getHeight() - (mScrollView.getHeight() - mScrollView.getPaddingBottom() - mScrollView.getPaddingTop());
                if (location < 0) return;
            }
        }

        // ObjectAnimator drives the "scrollY" property through setScrollY on the scroll view.
        mScrollAnimator = ObjectAnimator.ofInt(mScrollView, "scrollY", location).setDuration(duration);
        mScrollAnimator.start();
        mScrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The callback runs once and is then cleared, so it cannot fire again for a later
                // animation.
                if (mScrollCallback != null) {
                    mScrollCallback.onScrollEnd();
                    mScrollCallback = null;
                }
                if (mScrollAnimator != null) {
                    mScrollAnimator.cancel();
                    mScrollAnimator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Works in two phases: when not playing, it scrolls to the current item's location over 500
     * ms, then sets playing and calls itself again; when playing, it plays the current segment's
     * sound resource.
     */
    private void playCurrentVoice() {
        if (!mPlaying) {
            animateScrollTo(mPlayList.get(mPlayIndex).location, new ScrollCallback() {
                @Override
                public void onScrollEnd() {
                    setPlaying(true);
                    playCurrentVoice();
                }
            }, 500);
            return;
        }
        mMediaPlayer = MediaPlayer.create(this, AppUtils.getResId(mPlayList.get(mPlayIndex).voiceName));
        mMediaPlayer.start();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A completion that arrives after stopVoice is ignored, so a stopped intro does
                // not advance.
                if (!mPlaying) return;
                mPlayIndex++;
                // After the last segment the index goes back to 0 before stopping, so the label
                // returns to its starting text; otherwise the next offset is scrolled to and then
                // played.
                if (mPlayIndex >= mPlayList.size()) {
                    mPlayIndex = 0;
                    stopVoice();
                } else {
                    PlayItem playItem = mPlayList.get(mPlayIndex);
                    animateScrollTo(playItem.location, new ScrollCallback() {
                        @Override
                        public void onScrollEnd() {
                            playCurrentVoice();
                        }
                    }, PLAY_INTERVAL_MS);
                }
            }
        });
    }

    /**
     * Stops and drops the player, then resets the controls; mPlayIndex is kept so the next play
     * resumes at this segment.
     */
    private void stopVoice() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer = null;
        }
        setPlaying(false);
    }

    /**
     * Compares references, so picking the package already shown does nothing.
     */
    private void selectPackage(int position) {
        if (mCurrentPackage != mPackages.get(position)) {
            mCurrentPackage = mPackages.get(position);
            refreshForPackage();
        }
    }

    private void setImageWidths(final int width) {
        for (final View view : new View[]{mRecyclerView, mHiddenImageView}) {
            // Posted to each view so that the new width is applied after the current layout pass.
            view.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = width;
                    view.setLayoutParams(layoutParams);
                }
            });
        }
    }

    /**
     * Stops any voice first; users who already have the class service go to that screen, and
     * everyone else gets the pay dialog.
     */
    private void onBuyClick() {
        stopVoice();
        if (SyncManagerHolder.getInstance().hasClassService(mCurrentPackage.goodId)) {
            openClassService();
        } else {
            LessonGoodManager.showPayDialog(mCurrentPackage);
        }
    }

    /**
     * Runs from GoodPurchasedEvent: it marks the goods as served, records the class code, posts
     * the service card and broadcasts ClassJoinedEvent, then switches the bar to the owned state
     * and opens the class service screen.
     */
    public void onPurchased(int classId) {
        LessonGoodManager.VideoPackage videoPackage = mCurrentPackage;
        AlipayPurchase.serveItems(videoPackage.goodId, videoPackage.goodIds);

        String code = AppUtils.getClassCode(classId);
        SyncManagerHolder.getInstance().addClassServiceCode(code);
        MainCardHelper.postClassServiceCard(classId, "", mBatchTypeList);

        EventBus.getDefault().post(new UiStateHolders.ClassJoinedEvent());

        mPriceViewGroup.setVisibility(View.GONE);
        mPurchaseTextView.setText("私房课服务");
        openClassService();
    }

    /**
     * A drag rate of 0 stops the refresh layout from being pulled during playback; when paused,
     * the label depends on whether mPlayIndex is back at 0.
     */
    public void setPlaying(boolean playing) {
        mPlaying = playing;
        if (mPlaying) {
            mSmartLayout.setDragRate(0f);
            mVoiceIntroTextView.setText("暂停讲解");
            mVoiceIntroGifView.setPaused(false);
        } else {
            mSmartLayout.setDragRate(1.0f);
            if (mPlayIndex == 0) {
                mVoiceIntroTextView.setText("语音讲解");
            } else {
                mVoiceIntroTextView.setText("继续讲解");
            }
            mVoiceIntroGifView.setPaused(true);
        }
    }

    private interface ScrollCallback {
        void onScrollEnd();
    }

    /**
     * Sets result code 6 with the small-card tag and item type but does not finish; both callers
     * finish afterwards.
     */
    protected void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", mSmallCardItemType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", mSmallCardTag);
        setResult(6, intent);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * The price group acts as buy when there are no packages or only one to choose from; otherwise
     * it opens the package dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.consultViewGroup:
                onConsultClick();
                break;
            case R.id.voiceIntroViewGroup:
                onVoiceIntroClick();
                break;
            case R.id.priceViewGroup:
                if (mPackages == null || mPackages.size() <= 1) {
                    onBuyClick();
                } else {
                    showPackageSwitcher();
                }
                break;
            case R.id.buyViewGroup:
                onBuyClick();
                break;
        }
    }

    /**
     * Reads the extras, resolves the package, filters the package list, then loads the play list
     * and builds the views in that order; the early returns skip EventBus registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_plan);
        if (NoteBookManager.isNothingToLearn()) {
            finish();
            return;
        }
        mCurrentPackage = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE");
        int goodId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 0);
        int goodIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX", 0);
        mFromClassService = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", false);
        mSmallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        mSmallCardItemType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE",0);

        mPackages = LessonGoodManager.getInstance().getPackagesForType(goodId);
        if (mPackages.size() > 0) {
            // goodIndex indexes the list before the filtering below, and the found package
            // replaces the parcelable extra.
            mCurrentPackage = mPackages.get(goodIndex);
        }
        if (mCurrentPackage == null) {
            finish();
            return;
        } else {
            // Walks backwards so that each removal does not shift the indices still to be visited.
            for (int i = mPackages.size() - 1; i >= 0; i--) {
                if (TextUtils.isEmpty(mPackages.get(i).trainingPlan)) {
                    mPackages.remove(i);
                }
            }
            loadPlayList(mCurrentPackage.trainingPlan);
            initViews();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopVoice();
    }

    /**
     * Under EventBus 2 naming, onEvent receives posted events of this parameter type.
     */
    public void onEvent(UiStateHolders.GoodPurchasedEvent event) {
        onPurchased(event.id);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen stops the voice and lets the screen turn off again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopVoice();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Registers as the current activity, refreshes the purchase state and keeps the screen on
     * while visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        refreshPurchaseState();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onEvent(UiStateHolders.CourseOpenedEvent event) {
        AppUtils.showToast("您购买的课程已在《最最课堂》开通。");
    }

    /**
     * Shows each bitmap of the shared list in one row; a null entry skips setImageBitmap and
     * leaves the holder as it was.
     */
    private static class MainImageAdapter extends RecyclerView.Adapter<MainImageAdapter.MainImageHolder> {
        private List<Bitmap> bitmaps;

        MainImageAdapter(List<Bitmap> bitmaps) {
            this.bitmaps = bitmaps;
        }

        @Override
        public void onBindViewHolder(MainImageHolder holder, int position) {
            Bitmap bitmap = bitmaps.get(position);

            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public MainImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.item_training_plan_main_image, parent, false);

            return new MainImageHolder(view);
        }

        static class MainImageHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView imageView;

            MainImageHolder(View itemView) {
                super(itemView);
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives no rows.
            if (bitmaps == null || bitmaps.isEmpty()) return 0;
            return bitmaps.size();
        }
    }

    /**
     * Row views of the package dialog, cached in the row's tag so that recycled rows skip
     * findViewById.
     */
    static class GoodItemHolder {
        SimpleDraweeView backgroundImage;
        ImageView hotLabelImage;
        ImageView priceImage;
        View bottomSpaceView;
        View topSpaceView;
        View darkerView;
    }

    /**
     * The location starts in source-image pixels; initViews turns it into a scaled scroll offset,
     * with -1 meaning the bottom.
     */
    private static class PlayItem {
        String voiceName;
        int location;
    }

    /**
     * A non-static inner class so that its click listener can reach mPackageDialog, mPackages and
     * selectPackage.
     */
    class PackageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<LessonGoodManager.VideoPackage> packageList;
        private int getPackageCount() {
            if (packageList == null) return 0;
            return packageList.size();
        }
        /**
         * The view position maps one to one onto the package list.
         */
        private int getPackagePosition(int viewPosition) {
            return viewPosition;
        }

        PackageAdapter(Context context, ArrayList<LessonGoodManager.VideoPackage> packageList) {
            this.context = context;
            this.packageList = packageList;
        }

        @Override
        public int getCount() {
            return getPackageCount();
        }

        /**
         * Returns the position itself and not the package.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GoodItemHolder itemHolder;
            // Rows are inflated and their label sizes set only once; recycled rows take their
            // holder from the tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_good, viewGroup, false);
                itemHolder = new GoodItemHolder();
                itemHolder.backgroundImage = (SimpleDraweeView) view.findViewById(R.id.background_SimpleDraweeView);
                itemHolder.backgroundImage.setAspectRatio(2.0598803f);
                itemHolder.hotLabelImage = (ImageView) view.findViewById(R.id.hotLabel_ImageView);
                itemHolder.bottomSpaceView = view.findViewById(R.id.bottomSpaceView);
                itemHolder.priceImage = (ImageView) view.findViewById(R.id.goodPrice_ImageView);
                itemHolder.topSpaceView = view.findViewById(R.id.topSpace_View);
                itemHolder.darkerView = view.findViewById(R.id.darkerView);
                RelativeLayout.LayoutParams ivLP = (RelativeLayout.LayoutParams) itemHolder.priceImage.getLayoutParams();
                ivLP.width = AppUtils.dpToPx(context, 60);
                ivLP.bottomMargin = AppUtils.dpToPx(context, 6.5f);
                RelativeLayout.LayoutParams hotIvLP = (RelativeLayout.LayoutParams) itemHolder.hotLabelImage.getLayoutParams();
                hotIvLP.width = AppUtils.dpToPx(context, 65);
                hotIvLP.topMargin = AppUtils.dpToPx(context, 7.5f);
                view.setTag(itemHolder);
            } else {
                itemHolder = (GoodItemHolder) view.getTag();
            }

            // Reset on every bind because a recycled row may still show the presale label.
            itemHolder.hotLabelImage.setVisibility(View.GONE);

            // Only the last row gets a 3dp bottom spacer on Lollipop and later; before Lollipop,
            // the last row keeps the spacer as inflated.
            if (i < getCount() - 1) {
                itemHolder.bottomSpaceView.setVisibility(View.GONE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemHolder.bottomSpaceView.getLayoutParams().height = AppUtils.dpToPx(context, 3);
                    itemHolder.bottomSpaceView.setVisibility(View.VISIBLE);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemHolder.topSpaceView.getLayoutParams().height = AppUtils.dpToPx(context, 3);
            } else {
                itemHolder.topSpaceView.setVisibility(View.GONE);
            }

            int position = getPackagePosition(i);
            LessonGoodManager.VideoPackage videoPackage = packageList.get(position);
            if (LessonGoodManager.isPresale(videoPackage.tag)) {
                itemHolder.hotLabelImage.setImageResource(R.drawable.ic_presale);
                itemHolder.hotLabelImage.setVisibility(View.VISIBLE);
            }

            itemHolder.priceImage.setVisibility(View.VISIBLE);
            itemHolder.priceImage.setImageResource(LessonGoodManager.getPriceImageRes(packageList.get(position).goodId));

            int backgroundResId = LessonGoodManager.getGoodImageRes(videoPackage.goodId);
            if (backgroundResId != 0) {
                loadPackageImage(itemHolder.backgroundImage, backgroundResId);
            }

            // The darkerView overlay takes the click, and its tag carries the row index that
            // mItemClickListener reads.
            itemHolder.darkerView.setClickable(true);
            itemHolder.darkerView.setOnClickListener(mItemClickListener);
            itemHolder.darkerView.setTag(i);
            return view;
        }

        /**
         * Lollipop and later set the drawable directly; older versions load it through a resource
         * Uri with setImageURI.
         */
        private void loadPackageImage(SimpleDraweeView backgroundImage, int resId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(ActivityTrainingPlan.this, resId));
            } else {
                backgroundImage.setImageURI(AppUtils.getResUri(resId));
            }
        }

        private View.OnClickListener mItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) v.getTag();
                mPackageDialog.dismiss();
                mPackageDialog = null;
                // The index is checked against mPackages before selecting, and the dialog is
                // already dismissed at this point.
                if (index < mPackages.size()) {
                    selectPackage(index);
                }
            }
        };
    }
}
