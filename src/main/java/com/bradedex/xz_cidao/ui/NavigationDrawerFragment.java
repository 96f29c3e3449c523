/*
 * Builds the app's side navigation menu inside a DrawerLayout. The host activity inflates the
 * fragment and then calls setUp, which finds the menu rows in the drawer view, hides rows that
 * depend on membership or configuration, sends their clicks to this fragment and installs an
 * ActionBarDrawerToggle. Methods such as closeDrawer, openDrawer, setUserInfo and
 * updateTeacherReviewRed use views found in setUp, so they need it to have run first. A row click
 * calls the matching open method on the host, which is cast to ActivityMainU1. EventBus events
 * refresh the review badge and the row visibility, and the nested CircleBitmapDrawable draws the
 * avatar as a circle.
 */
package com.bradedex.xz_cidao.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import de.greenrobot.event.EventBus;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which the selected position survives recreation; onSaveInstanceState writes
     * it and onCreate reads it back.
     */
    private static final String selectedPositionKey = "selected_navigation_drawer_position";
    /**
     * Preference key recording that the user has closed the drawer at least once; it is set on the
     * first close and never cleared here.
     */
    private static final String learnedKey = "navigation_drawer_learned";
    private boolean savedStateRestored;
    private View drawerView;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * In-memory copy of the learnedKey preference, so the preference is written only on the first
     * close and not on every close.
     */
    private boolean drawerLearned;

    /**
     * Last position passed to selectPosition; it starts at 0 and is saved and restored with the
     * instance state.
     */
    private int selectedPosition = 0;

    /**
     * Menu rows, found in the drawer view by setUp; each one is null until setUp runs.
     */
    protected
    ViewGroup
            videoGroup,
            classServiceGroup,
            classGroup,
            pointGroup,
            everydayTheaterGroup,
            collectBookGroup,
            changeBookGroup,
            fiftyYinGroup,
            answerQuestioNGroup,

            commentGroup,
            settingGroup,
            teacherReviewGroup,
            liveCalendarGroup,
            qaGroup
    ;

    /**
     * Red badge inside the teacher review row, made visible only while UserPrefs reports a new
     * teacher review.
     */
    protected View teacherReviewRed;

    protected ViewGroup navigationHeader;

    protected ImageView avatarImage ;

    public NavigationDrawerFragment() {
    }

    private void showPrerequisiteDialog()
    {

        new MaterialDialog.Builder(getActivity())
                .content("建议您熟练掌握五十音后再使用每日剧场，请确认是否具备五十音基础")
                .negativeText("我已掌握")
                .positiveText("还需学习")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        getMainActivity().openLiveShow();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
        .show();
    }

    /**
     * Records the position and closes the drawer; the null check lets this run from onCreateView,
     * when setUp may not have assigned drawerLayout yet.
     */
    private void selectPosition(int position) {
        selectedPosition = position;
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Refreshes the badge each time the fragment resumes, since the flag may have changed while it
     * was hidden; teacherReviewRed must already have been found by setUp.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTeacherReviewRed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(selectedPositionKey, selectedPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(learnedKey, false);
        // greenrobot EventBus refuses to register a subscriber that is already registered, so
        // unregistering first keeps a repeated onCreate on the same instance from failing.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);

        // Only a recreated fragment has saved state; a fresh one keeps position 0.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(selectedPositionKey);
            savedStateRestored = true;
        }
    }

    @Override
    public void onDestroy() {
        // Matches the register in onCreate, so the bus stops holding and calling this fragment
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Needs setUp to have run; unlike selectPosition it does not check drawerLayout for null.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    @Override
    public void onClick(View v) {
        // The header and the avatar share one action; each other row maps to one open method on
        // the host activity, and ids without a case do nothing.
        switch (v.getId()) {
            case R.id.navigationHeader:
            case R.id.imgAvatar:
                getMainActivity().openPoint();
                break;

            case R.id.videoGroup:
                getMainActivity().openLesson();
                break;
            case R.id.classServiceGroup:
                getMainActivity().openClassService();
                break;
            case R.id.classGroup:
                getMainActivity().openClass();
                break;
            case R.id.everydayTheaterGroup:
            {
                getMainActivity().openLiveShow();

                break;
            }

            case R.id.collectBookGroup:
                getMainActivity().openCollectBook();
                break;
            case R.id.changeBookGroup:
                getMainActivity().openChooseBook();
                break;

            case R.id.fiftyYinGroup:
                getMainActivity().openFiftyYin();
                break;

            case R.id.answerQuestioNGroup:
                getMainActivity().openAnswerQuestion();
                break;
            case R.id.commentGroup:
                getMainActivity().openComment();
                break;
            case R.id.settingGroup:
                getMainActivity().openSettings();
                break;
            case R.id.teacherReviewGroup:
                getMainActivity().openTeacherReview();
                break;

            case R.id.QAGroup:
                getMainActivity().openQA();
                break;

            case R.id.liveCalendarGroup:
                getMainActivity().openLiveCalendar();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(
                R.layout.fragment_navigation_drawer,
                container,
                false);
        selectPosition(selectedPosition);
        return layout;
    }

    public View getGoogleDrawerView()
    {
        // Searches drawerView, which setUp takes from the activity, not the layout inflated in
        // onCreateView.
        return drawerView.findViewById(R.id.googleDrawer);
    }

    public ActivityMainU1 getMainActivity()
    {
        // The cast throws ClassCastException if the fragment is hosted by any other activity, and
        // every click handler goes through it.
        return (ActivityMainU1)getActivity();
    }

    public boolean isDrawerOpen() {
        // Returns false instead of failing while setUp has not yet supplied the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }


    public void updateGroupVisibility()
    {
        // The class service row appears only when the parsed config yields at least one entry;
        // zero entries hide it.
        if(AppUtils.parseClassServices(AppUtils.getClassServiceConfig()).length > 0)
            classServiceGroup.setVisibility( View.VISIBLE );
        else
            classServiceGroup.setVisibility( View.GONE );

        // This branch only ever shows the live calendar row; a non-member keeps the GONE state
        // that setUp gave it.
        if( SyncManagerHolder.getInstance().isMember() )
            liveCalendarGroup.setVisibility( View.VISIBLE );

    }

    public void setUserInfo(String userName, String avatar, Bitmap photo)
    {
        // CircleBitmapDrawable reads the bitmap's width and height as soon as it is built, so
        // photo must not be null.
        ImageView avatarImage = (ImageView)drawerView.findViewById(R.id.imgAvatar);

        TextView txtName = (TextView)drawerView.findViewById(R.id.txtUsername);
        txtName.setText(userName);

        avatarImage.setImageDrawable( new CircleBitmapDrawable(photo) );
    }

    /**
     * fragmentId is the id under which this fragment sits in the activity layout; every view the
     * other methods touch is looked up beneath it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {

        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;


        videoGroup = (ViewGroup) drawerView.findViewById(R.id.videoGroup);
        classServiceGroup = (ViewGroup)drawerView.findViewById(R.id.classServiceGroup);
        classGroup = (ViewGroup) drawerView.findViewById(R.id.classGroup);
        pointGroup = (ViewGroup) drawerView.findViewById(R.id.pointGroup);
        everydayTheaterGroup = (ViewGroup) drawerView.findViewById(R.id.everydayTheaterGroup);
        collectBookGroup = (ViewGroup) drawerView.findViewById(R.id.collectBookGroup);
        changeBookGroup = (ViewGroup) drawerView.findViewById(R.id.changeBookGroup);
        fiftyYinGroup = (ViewGroup) drawerView.findViewById(R.id.fiftyYinGroup);
        answerQuestioNGroup = (ViewGroup)drawerView.findViewById(R.id.answerQuestioNGroup);
        commentGroup =(ViewGroup) drawerView.findViewById(R.id.commentGroup);
        settingGroup = (ViewGroup)drawerView.findViewById(R.id.settingGroup);
        teacherReviewGroup = (ViewGroup)drawerView.findViewById(R.id.teacherReviewGroup);
        liveCalendarGroup = (ViewGroup)drawerView.findViewById(R.id.liveCalendarGroup);
        qaGroup = (ViewGroup)drawerView.findViewById(R.id.QAGroup);

        // These three rows start hidden; updateGroupVisibility can later show the class service
        // and live calendar rows, while no method in this class shows the QA row again.
        qaGroup.setVisibility( View.GONE );
        classServiceGroup.setVisibility( View.GONE );
        liveCalendarGroup.setVisibility( View.GONE );


        navigationHeader = (ViewGroup)drawerView.findViewById(R.id.navigationHeader);

        avatarImage = (ImageView)drawerView.findViewById(R.id.imgAvatar);

        // The badge is looked up inside the review row and stays hidden until
        // updateTeacherReviewRed runs.
        teacherReviewRed = teacherReviewGroup.findViewById(R.id.teacherReviewRed);
        teacherReviewRed.setVisibility(View.GONE);

        // Every listener is this fragment, so onClick tells the rows apart by view id.
        navigationHeader.setOnClickListener(this);

        avatarImage.setOnClickListener(this);

        videoGroup.setOnClickListener(this);
        classServiceGroup.setOnClickListener(this);
        classGroup.setOnClickListener(this);
        pointGroup.setOnClickListener(this);
        everydayTheaterGroup.setOnClickListener(this);
        collectBookGroup.setOnClickListener(this);
        changeBookGroup.setOnClickListener(this);
        fiftyYinGroup.setOnClickListener(this);
        answerQuestioNGroup.setOnClickListener(this);
        commentGroup.setOnClickListener(this);
        settingGroup.setOnClickListener(this);
        teacherReviewGroup.setOnClickListener(this);
        qaGroup.setOnClickListener(this);
        liveCalendarGroup.setOnClickListener(this);



        // The whole review row is hidden, so its badge stays out of sight even when
        // updateTeacherReviewRed makes it visible.
        teacherReviewGroup.setVisibility(View.GONE);

        // This row depends on membership at setUp time; unlike the live calendar row it is not
        // checked again when a ClassJoinedEvent arrives.
        if( SyncManagerHolder.getInstance().isMember() )
            answerQuestioNGroup.setVisibility( View.VISIBLE );
        else
            answerQuestioNGroup.setVisibility( View.GONE );

        this.drawerLayout.setStatusBarBackgroundColor(getResources().getColor( R.color.myPrimaryDarkColor ));

        // The toggle links the toolbar's navigation icon to the drawer; its open and close
        // callbacks are overridden to add the work below.
        actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {


            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity
                // returns null, so both callbacks stop early then.
                if (!isAdded()) {
                    return;
                }

                // Only the first close marks the drawer as learned, both in memory and in the
                // preferences.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(learnedKey, true).commit();
                }

                updateTeacherReviewRed();

                // Both callbacks invalidate the options menu so the activity rebuilds it for the
                // new drawer state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // syncState is posted so it runs after the layout has settled whether the drawer is open,
        // keeping the toolbar icon in step with it.
        drawerLayout.post(new Runnable() {

            @Override
            public void run() {
                actionBarDrawerToggle.syncState();
            }
        });


        // Without this listener the toggle would receive no slide, open or close callbacks, and
        // the overrides above would never run.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle()
    {
        return actionBarDrawerToggle;
    }

    public DrawerLayout getDrawerLayout()
    {
        return this.drawerLayout;
    }

    public void updateTeacherReviewRed()
    {
        if( UserPrefs.hasNewTeacherReview() )
            teacherReviewRed.setVisibility(View.VISIBLE);
        else
            teacherReviewRed.setVisibility(View.GONE);
    }

    /**
     * EventBus calls these onEvent methods on the posting thread, and both change views, so the
     * events must be posted from the main thread.
     */
    public void onEvent(UiStateHolders.TeacherReviewUpdateEvent holder)
    {
        updateTeacherReviewRed();
    }

    public void onEvent(UiStateHolders.ClassJoinedEvent e)
    {
        updateGroupVisibility();
    }

    /**
     * The shader maps bitmap pixels at their own size from the canvas origin, and CLAMP repeats
     * the edge pixels beyond the bitmap. A 100×100 bitmap with bounds 0,0 to 100,100 shows the
     * whole image in a circle, while larger bounds show stretched edge colours.
     */
    public static class CircleBitmapDrawable extends Drawable {

        private final Bitmap   bitmap;
        private final RectF    rect;
        private final Paint    paint;
        private final int      width;
        private final int      height;

        public CircleBitmapDrawable(Bitmap bmp) {
            bitmap = bmp;
            rect  = new RectF();
            paint     = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            // The intrinsic size is the bitmap's, so a wrap_content ImageView takes the bitmap's
            // size.
            width    = bmp.getWidth();
            height    = bmp.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setAntiAlias(boolean aa) {
            paint.setAntiAlias(aa);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawOval(rect, paint);
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The oval follows the bounds exactly, so bounds that are not square produce an
            // ellipse.
            rect.set(bounds);
        }

        @Override
        public void setAlpha(int alpha) {
            // Invalidation is skipped when the alpha is unchanged.
            if (paint.getAlpha() != alpha) {
                paint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Pixels outside the oval are transparent, so the drawable can never be opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
