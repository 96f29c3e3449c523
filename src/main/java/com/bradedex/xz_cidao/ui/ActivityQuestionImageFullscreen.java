/*
 * Shows a fullscreen, swipeable viewer for the images whose paths the caller places in the static
 * imagePaths list before starting the activity, with a page indicator, a save-to-gallery button
 * and delete controls. onCreate reads the start position and two flags from the intent and
 * finishes at once when the list is null or empty; otherwise initViews builds the pager.
 * ImagePagerAdapter turns each path into a local file, a cached copy or a parsed URI, loads it
 * through a Fresco controller and reuses the zoomable views it takes down. Tapping an image
 * toggles the toolbar, indicator and save button, and a handler hides them again three seconds
 * after they appear. Saving inserts a local file into the media store, and when no local file
 * exists SaveImageTask first downloads it to the DCIM folder.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;
import app.data.Downloader;
import app.data.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class ActivityQuestionImageFullscreen extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so callers fill these lists before launching and every instance shares them; bitmaps
     * may be null, and when present it is trimmed at the same index as imagePaths so the two stay
     * aligned.
     */
    public static ArrayList<String> imagePaths;
    public static ArrayList<Bitmap> bitmaps;
    protected ViewPager viewPager;
    protected ImagePagerAdapter pagerAdapter;
    protected TextView indicatorView;
    protected ImageView deleteButton;
    protected ImageView saveButton;
    /**
     * Index of the page on screen: it starts from the intent extra, onPageSelected updates it, and
     * the indicator, save and delete all read it.
     */
    protected int currentPosition = 0;
    private boolean darkBackground = true;
    /**
     * Only decides whether the options menu holding the delete action is inflated.
     */
    public boolean canModify = true;
    /**
     * When a path is missing on disk, this lets the pager and the save button look for a ZzvHolder
     * temp file and then a playable path.
     */
    public boolean cacheEnabled = false;

    /**
     * Message 2 is the auto-hide timer; every sender calls removeMessages(2) first, so only the
     * newest three-second countdown fires.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            if (indicatorView.getVisibility() == View.VISIBLE) {
                indicatorView.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The action bar and the indicator/save pair are toggled separately, and each time either is
     * shown the 3000 ms hide timer restarts.
     */
    private void toggleControls() {
        if (getSupportActionBar() != null) {
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
                hideHandler.removeMessages(2);
                hideHandler.sendEmptyMessageDelayed(2, 3000);
            }
        }
        if (indicatorView.getVisibility() == View.VISIBLE) {
            saveButton.setVisibility(View.INVISIBLE);
            indicatorView.setVisibility(View.INVISIBLE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            hideHandler.removeMessages(2);
            hideHandler.sendEmptyMessageDelayed(2, 3000);
        }
    }

    /**
     * Reads the file-system path from the DATA column. It returns null for a null URI, a null
     * cursor, or any row count other than exactly one, and the finally block closes the cursor on
     * every path.
     */
    private String getPathFromUri(Uri contentUri) {
        if (contentUri == null) return null;
        Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) return null;
        try {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    return imagePath;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the current entry from bitmaps and imagePaths at the same index, finishes the
     * activity once the last image is gone, and relies on the adapter's POSITION_NONE to rebuild
     * the pages.
     */
    private void deleteCurrentImage() {
        if (imagePaths.isEmpty()) return;
        if (bitmaps != null) {
            bitmaps.remove(currentPosition);
        }
        imagePaths.remove(currentPosition);
        if (imagePaths.size() == 0) {
            this.finish();
        }

        updateIndicator();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * inSampleSize 1 decodes the file at full size. insertImage returns null or empty on failure,
     * which is caught here before the path lookup and the media scan.
     */
    private void saveImageToGallery(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1; // 1:原尺寸
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        String url = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, "", "");
        if (TextUtils.isEmpty(url)) {
            AppUtils.showLongToast("图片保存失败");
            return;
        }
        Uri sourceUri = Uri.parse(url);
        String savedPath = getPathFromUri(sourceUri);
        scanSavedFile(savedPath);
    }


    /**
     * The broadcast asks the media scanner to index the new file so galleries show it; an empty
     * path returns silently, without the success toast.
     */
    private void scanSavedFile(String path) {
        if (TextUtils.isEmpty(path)) return;
        Uri uri = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        this.sendBroadcast(intent);
        AppUtils.showLongToast("保存成功");
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.ppt_preview_ViewPager);

        indicatorView = (TextView) findViewById(R.id.ppt_indicator);
        deleteButton = (ImageView) findViewById(R.id.delete_btn);
        saveButton = (ImageView) findViewById(R.id.save_btn);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("图片浏览");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Starts the first countdown, so the controls hide three seconds after the viewer opens
        // even without a tap.
        hideHandler.sendEmptyMessageDelayed(2, 3000);

        // handle viewpager
        if (darkBackground) {
            viewPager.setBackgroundColor(getResources().getColor(R.color.wide_ppt_dark_background));
        } else {
            viewPager.setBackgroundColor(getResources().getColor(R.color.white));
        }
        pagerAdapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps currentPosition and the indicator in step with swipes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // false jumps straight to the requested page without a scroll animation.
        viewPager.setCurrentItem(currentPosition, false);

        updateIndicator();
    }

    private void updateIndicator() {
        // One-based for display: currentPosition 0 with 5 paths gives "1/5".
        String indicatorText = String.format("%d/%d", currentPosition + 1, ActivityQuestionImageFullscreen.imagePaths.size());
        indicatorView.setText(indicatorText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // try save to gallery
                String imagePath = ActivityQuestionImageFullscreen.imagePaths.get(currentPosition);
                File imageFile = new File(imagePath);
                if (!imageFile.exists() && cacheEnabled) {
                    File cachedFile = ZzvHolder.getTempZzFile(imagePath);
                    if (cachedFile != null && cachedFile.exists()) {
                        imageFile = cachedFile;
                        imagePath = cachedFile.getAbsolutePath();
                    } else {
                        imagePath = ZzvHolder.getIndex().getPlayablePath(imagePath);
                    }
                }
                if (imageFile.exists()) {
                    saveImageToGallery(imagePath);
                } else {
                    // The path is not a local file here, so it is downloaded in the background and
                    // saved from onPostExecute.
                    new SaveImageTask("获取数据中...").execute(imagePath);
                }
                break;
            case R.id.delete_btn:
                deleteCurrentImage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which is why these run
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_image_fullscreen);

        // init parameters
        int position = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", 0);
        currentPosition = position;
        canModify = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", true);
        cacheEnabled = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", false);
        // Without images there is nothing to page through, and initViews is skipped entirely.
        if (imagePaths == null || imagePaths.size() < 1) {
            finish();
            return;
        }

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (canModify) getMenuInflater().inflate(R.menu.image_fullscreen_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // After deleting, the result still comes from the superclass rather than returning
            // true.
            case R.id.action_delete_image:
                deleteCurrentImage();
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs in three steps: the constructor builds a non-cancelable progress dialog; onPreExecute
     * shows it; doInBackground downloads params[0] to DCIM; onPostExecute dismisses the dialog,
     * then saves the result to the gallery or shows an error dialog.
     */
    public class SaveImageTask extends AsyncTask<String, String, Boolean> {
        private String savedPath = "";
        private String sourceUrl = "";
        private ProgressDialog progressDialog;

        public SaveImageTask(String message) {
            progressDialog = new ProgressDialog(ActivityQuestionImageFullscreen.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            this.sourceUrl = params[0];
            // The target name is the file-name part of a fresh FileHelper temp path, placed in the
            // public DCIM directory.
            savedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() +
                    File.separator + FileHelper.getFileNameFromPath(FileHelper.newTempPath());
            return Downloader.downloadFile(this.sourceUrl, savedPath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);
            if (result) {
                saveImageToGallery(savedPath);
            } else {
                FileHelper.showMessageDialog("通信错误，请稍候重试", "", true, ActivityQuestionImageFullscreen.this);
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown only while the application reports an instance of this activity
            // as current.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionImageFullscreen) {
                progressDialog.show();
            }
        }
    }

    /**
     * Pages are ZoomableDraweeViews sized to the full screen.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private int itemWidth;
        private int itemHeight;
        /**
         * Views removed in destroyItem are appended here and taken from the front by
         * instantiateItem, so the hierarchy and touch listener set at creation carry over to
         * reused views.
         */
        private LinkedList<ZoomableDraweeView> recycledViews;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            this.itemWidth = AppUtils.getScreenWidth(ActivityQuestionImageFullscreen.this);
            this.itemHeight = AppUtils.getScreenHeight(ActivityQuestionImageFullscreen.this);
            this.recycledViews = new LinkedList<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object == null) return;
            int count = container.getChildCount();
            // Every child is cast to ZoomableDraweeView, and only the one identical to the page
            // object is removed and pooled.
            for (int i = 0; i < count; i++) {
                ZoomableDraweeView zoomableDraweeView = (ZoomableDraweeView) container.getChildAt(i);
                if (zoomableDraweeView == object) {
                    container.removeView(zoomableDraweeView);
                    recycledViews.add(zoomableDraweeView);
                    return;
                }
            }
        }

        @Override
        public int getCount() {
            if (imagePaths != null) {
                return imagePaths.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all
            // pages, so after a deletion no page keeps showing an image from a shifted index.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomableDraweeView zoomableDraweeView = null;
            // A new view is built only when the pool is empty and the position is within the list;
            // otherwise null is returned and nothing is added.
            if (recycledViews.size() == 0) {
                if (position < imagePaths.size()) {
                    zoomableDraweeView = new ZoomableDraweeView(context);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
                    zoomableDraweeView.setLayoutParams(layoutParams);
                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .build();
                    zoomableDraweeView.setHierarchy(hierarchy);
                    zoomableDraweeView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                toggleControls();
                            }
                            return false;
                        }
                    });
                }
            } else {
                zoomableDraweeView = recycledViews.removeFirst();
            }
            if (zoomableDraweeView != null) {
                String imagePath = imagePaths.get(position);
                Uri uri;
                // Same resolution order as the save button: existing file, then the cache lookups
                // when enabled, else the string parsed as a URI.
                File imageFiler = new File(imagePath);
                if (imageFiler.exists()) {
                    uri = Uri.fromFile(imageFiler);
                } else if (cacheEnabled) {
                    File cachedFile = ZzvHolder.getTempZzFile(imagePath);
                    if (cachedFile != null && cachedFile.exists()) {
                        uri = Uri.fromFile(cachedFile);
                    } else {
                        uri = Uri.parse(ZzvHolder.getIndex().getPlayablePath(imagePath));
                    }
                } else {
                    uri = Uri.parse(imagePath);
                }

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setTapToRetryEnabled(true)
                        .build();
                zoomableDraweeView.setController(controller);
                container.addView(zoomableDraweeView);
            }
            return zoomableDraweeView;
        }
    }
}
