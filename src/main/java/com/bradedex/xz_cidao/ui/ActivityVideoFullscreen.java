/*
 * Plays one item of a video section full screen, taking the group and item indices, start
 * position, play state and seek-bar progress from the launching intent and handing the live values
 * back as result extras on exit. An item's URL comes either from a stored path whose local file
 * exists or from a background fetch task, and `startPlayback` hands it to the `VideoView` only
 * when it differs from `loadedUrl`. `onPrepared` then installs buffering and seek listeners and
 * starts playback if `isPlaying` is set. On-screen controls hide themselves through delayed
 * handler messages. Horizontal drags seek, vertical drags set the music volume and double taps
 * toggle play. A seek past the cached part waits until `onCacheAvailable` reports enough data.
 * Switching items goes through EventBus events that check whether the item is unlocked before
 * `switchItem` loads it.
 */
package com.bradedex.xz_cidao.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.ConfigItem;
import com.bradedex.xz_cidao.module.DownloadLines;
import com.bradedex.xz_cidao.module.VideoSection;
import com.bradedex.xz_cidao.module.zzv.CacheListener;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.RotationObserver;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.CurrentItemEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.HostNodeChangedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.ItemRequestEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.OpenPurchaseEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PauseVideoEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PopupDismissEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PurchasePopupEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.SwitchItemEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.VideoListStateEvent;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActivityVideoFullscreen extends AppCompatActivity implements View.OnClickListener, CacheListener,
        View.OnTouchListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,
        GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener,
        SeekBar.OnSeekBarChangeListener
{

    /**
     * Message code for `hideOverlayHandler`. It shares the value 1 with `SHOW_INTERNET_SWITCHER`,
     * which does no harm because each code is only sent to its own handler.
     */
    private static final int START_HIDE_OVERLAY_VIEW = 1;
    /**
     * Message code for `hideControlsHandler`; it is cancelled and re-posted whenever the auto-hide
     * countdown must restart.
     */
    private static final int ONTIME_HIDE_PLAYBAR = 2;
    /**
     * Message code for `networkHintHandler`, posted by `scheduleNetworkHint` and removed by
     * `dismissNetworkHint`.
     */
    private static final int SHOW_INTERNET_SWITCHER = 1;
    /**
     * Delay in milliseconds before the play bar and action bar hide while playing; the video list
     * paths use 6000 instead.
     */
    private static final int PERIOD_HIDE_PLAYBAR = 3000;

    /**
     * Touch-down and touch-up coordinates of the current gesture, which `toggleControlsIfTap`
     * compares to tell a tap from a drag. `onSeekGestureEnd` zeroes them after every gesture.
     */
    private float startX, startY, endX,endY;

    /**
     * Index of the video group in `BookInfoHolder`, read from the intent and never changed
     * afterwards.
     */
    private int groupIndex;
    /**
     * Index of the playing item inside `currentGroup.items`; only `onCreate` and `setCurrentItem`
     * assign it.
     */
    private int itemIndex;

    /**
     * Section looked up once in `onCreate` from `groupIndex`; item lookups and bounds checks all
     * go through its `items` list.
     */
    private VideoSection currentGroup;
    /**
     * Set to true by the first `onPrepared` and never reset; `setResultExtras` reads live player
     * values only when it is set.
     */
    private boolean videoPrepared = false;
    /**
     * Session type saved alongside the position in `saveProgress`.
     */
    private int sessionType;

    /*
     * Views
     */
    ViewGroup playBarGroup, progressGroup;
    /**
     * Parent view for the network snackbar.
     */
    CoordinatorLayout hintContainer;

    ViewGroup videoContainer;
    VideoView videoView;
    ProgressWheel progressWheel;
    TextView progressText;
    Button playPauseButton, chooseItemButton, playbackRateButton;

    SeekBar progressSeekBar;
    private LinearLayout playOptionsGroup;
    private RelativeLayout playAgainView;
    private RelativeLayout playNextView;
    private View dividerView;

    TextView currentTimeText, totalTimeText;

    // Volume speed
    private TextView volumeSpeedText;
    private ImageView volumeSpeedImage;
    private GestureDetector gestureDetector = null;
    private View overlayView = null;
    private AudioManager audioManager = null;
    private DecimalFormat volumeFormat = null;
    /**
     * Axis of the current drag: "no" until `onScroll` picks "horizontal" or "vertical", then fixed
     * until `onSeekGestureEnd` sets it back to "no".
     */
    private String scrollDirection = "no";
    /**
     * Highest music-stream volume index, read in `initViews`; used to scale a vertical drag
     * fraction to volume steps.
     */
    private int maxVolume = 0;
    /**
     * Music volume sampled at the first vertical scroll of a gesture; -1 means not yet sampled, so
     * each drag is measured from where the volume was when it began.
     */
    private int startVolume = -1;
    /**
     * Stays 0 until `onScroll` chooses an axis; while nonzero the axis cannot change for the rest
     * of the gesture.
     */
    private int scrollAxisLocked = 0;
    /**
     * Target position chosen by a horizontal drag, applied in `onSeekGestureEnd`; -1 means no seek
     * is pending.
     */
    private long seekTargetMs = -1;

    // Popup menu
    private VideoListPopup videoListPopup;

    // Video play info
    private boolean foregrounded = false;
    /**
     * Path or URL chosen for the current item; `startPlayback` loads it only when it differs from
     * `loadedUrl`.
     */
    private String videoUrl;
    /**
     * Position in milliseconds to seek to when a new URL is loaded. It comes from the intent and
     * is set to 0 by `loadItem`, so a switched item starts from the beginning.
     */
    private int savedPosition = 0;
    /**
     * Duration passed in by the caller; it is only displayed and returned, never read from the
     * player.
     */
    private int savedDuration = 0;
    /**
     * Primary and secondary seek-bar values from the intent, restored in `initViews` so the bar
     * matches the caller's before playback is prepared.
     */
    private int savedSeekProgress = 0, savedSecondaryProgress =0;
    /**
     * Set to true when an item finishes, so the next item's `onPrepared` does not pop the controls
     * back up. Any seek-bar progress change clears it again.
     */
    private boolean seekFromUser = false;

    /**
     * Player handed over by `onPrepared`; until then it is null, and both speed paths skip the
     * change.
     */
    private MediaPlayer mediaPlayer = null;

    private RotationObserver settingsObserver;
    private Snackbar networkSnackbar;
    /**
     * Redraws the time texts and seek bar while the activity is resumed; paused while a horizontal
     * drag is in progress.
     */
    private final ProgressUpdater progressUpdater = new ProgressUpdater();

    /**
     * Hides the volume/seek overlay when its message arrives; posted 500 ms after a gesture ends
     * so the final value stays readable briefly.
     */
    private final Handler hideOverlayHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // Any message clears the overlay, so callers remove the pending one before posting
            // again to restart the delay.
            overlayView.setVisibility(View.GONE);
        }
    };

    /**
     * A touch counts as a tap when it moved at most 5 px on each axis, for example from (100,100)
     * to (103,98). A tap hides the visible controls (and the video list) or shows hidden ones; a
     * longer drag changes nothing here.
     */
    private void toggleControlsIfTap() {
        if (playBarGroup.getVisibility() == View.VISIBLE) {
            // When the bar is already visible, a tap hides it and closes any open video list along
            // with it.
            if (((Math.abs(startX - endX) <= 5) & (Math.abs(startY - endY) <= 5))) {
                hideControls();
                if (videoListPopup != null && videoListPopup.isShowing()) {
                    videoListPopup.dismiss();
                }
            }

        } else {
            // The inner visibility check repeats the outer branch condition, so a tap here always
            // shows the controls.
            if (((Math.abs(startX - endX) <= 5) & (Math.abs(startY - endY) <= 5))) {
                if (playBarGroup.getVisibility() != View.VISIBLE) {
                    showControls();
                }
            }
        }
    }

    /**
     * False while a seek target lies beyond the cached or buffered data. `resumePlayer` does not
     * start the player then, and `onCacheAvailable` sets it back to true once the data arrives.
     */
    private boolean seekable = true;

    /**
     * Id of the current good, taken from `BookInfoHolder` in `onCreate`; -1 makes `saveProgress`
     * skip writing.
     */
    private int sessionId = -1;
    /**
     * Desired play state rather than the player's actual state. It can be true while the player
     * waits for buffering or a pending seek, and the listeners use it to decide whether to resume.
     */
    boolean isPlaying = false;


    /**
     * Keeps a second error dialog from stacking on the first; the dialog's dismiss listener clears
     * it.
     */
    private boolean errorShowing = false;

    /**
     * Uses the item's key as the title only when both the section's `goodName` and the item's key
     * are non-empty; otherwise the title is a fixed prefix plus the book name.
     */
    private void updateTitle()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            String defaultTitle =  "\u8bfe\u5802\uff1a" + BookInfoHolder.getInstance().getBookName();
            VideoSection section = BookInfoHolder.getInstance().getVideoGood(groupIndex);
            ConfigItem item = section.items.get(itemIndex);
            String customTitle = new String();
            if(TextUtils.isEmpty(section.goodName)== false &&TextUtils.isEmpty(item.key) == false)
                customTitle = String.format("%s",item.key);
            else
                customTitle = defaultTitle;
            actionBar.setTitle(customTitle);
        }
    }

    /**
     * Before the player is prepared, the item's `title` field stands in the total-time slot;
     * `onPrepared` overwrites it with the real duration.
     */
    private void resetTimeDisplay()
    {
        ConfigItem item = currentGroup.items.get(itemIndex);
        currentTimeText.setText("00:00");
        totalTimeText.setText("/" + item.title);
    }

    /**
     * Picks the pause drawable while `isPlaying` is set and the play drawable otherwise; every
     * change of `isPlaying` is followed by a call here.
     */
    private void updatePlayButtonIcon()
    {
        if (isPlaying)
            AppUtils.setButtonDrawable(this, playPauseButton, com.bradedex.xz_cidao.R.drawable.ic_bar_video_pause_selector);
        else
            AppUtils.setButtonDrawable(this, playPauseButton, com.bradedex.xz_cidao.R.drawable.ic_bar_video_play_selector);
    }

    /**
     * The item picker is offered only when the group has more than one item; a null or one-item
     * list hides the button.
     */
    private void updateChooseButton()
    {
        ArrayList<ConfigItem> configItems = BookInfoHolder.getInstance().getVideoGood(groupIndex).items;
        if (configItems != null && configItems.size() > 1)
        {
            chooseItemButton.setVisibility(View.VISIBLE);
        }
        else
        {
            chooseItemButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stored speed preference; `applyPlaybackSpeed` and the speed dialog compare it against the
     * six rates offered.
     */
    private float getPlaybackRate()
    {
        return UserPrefs.getPlaybackRate();
    }

    /**
     * Turns a ratio formatted as "0.00" into the overlay label: "1.00" gives "100%", "0.00" gives
     * "  00%", and "0.47" gives "  47%". The leading spaces pad the two-digit forms.
     */
    private String formatVolumePercent(String volume){

        // The dot is escaped because `split` takes a regular expression.
        String[] backNumberText= volume.split("\\.");
        if(backNumberText[0].equals("1")){
            return "100%";
        }else if((backNumberText[0].equals("0")& backNumberText[1].equals("00"))){
            return "  00%";
        }else {
            return "  "+backNumberText[1].concat("%");
        }

    }
    /**
     * Clamps a seek target to the range from 0 to the duration and writes the clamped time into
     * the overlay text. For example, with a 600000 ms video a target of 650000 becomes 600000 and
     * -3000 becomes 0.
     */
    private long clampSeekPosition(long timeMs){
        if(timeMs<=0){
            volumeSpeedText.setText(AppUtils.formatTime(0L));
            timeMs=0;
        }else if(timeMs>=videoView.getDuration()){
            timeMs = videoView.getDuration();
            volumeSpeedText.setText(AppUtils.formatTime(videoView.getDuration()));
        }else {
            volumeSpeedText.setText(AppUtils.formatTime(timeMs));
        }
        return timeMs;
    }

    /**
     * Reads the item's "sd480" extra as its vdata id. A missing key or a value of 0 both give -1,
     * which callers treat as "no video".
     */
    private int getVdataId(int index)
    {
        if (currentGroup.items.get(index).extras.containsKey("sd480"))
        {
            int id = currentGroup.items.get(index).extras.get("sd480").intValue();
            if (id == 0)
            {
                return -1;
            }
            else
            {
                return id;
            }
        }
        return -1;
    }


    /**
     * Pausing cancels the pending auto-hide so the controls stay put; resuming restarts the
     * countdown before playback starts.
     */
    private void toggleOnDoubleTap() {
        if (isPlaying) {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            pausePlayback();
        } else {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, PERIOD_HIDE_PLAYBAR);
            startPlayback();
        }
    }


    /**
     * Runs when a gesture ends, either from a confirmed single tap or from an ACTION_UP the
     * detector did not consume. It first handles the tap case, then clears the gesture state, and
     * finally applies any seek the drag chose.
     */
    private void onSeekGestureEnd(MotionEvent event) {
        endX = event.getX();
        endY = event.getY();

        // The tap check must run before the coordinates are zeroed below.
        toggleControlsIfTap();

        startX = 0;
        endX = 0;
        startY = 0;
        endY = 0;

        // Restarts the progress updater that `seekByGesture` stopped, so the bar resumes following
        // playback.
        progressUpdater.start();

        // Resets per-gesture state so the next drag samples the volume again and picks a fresh
        // axis.
        startVolume = -1;
        scrollAxisLocked = 0;
        scrollDirection = "no";

        if (seekTargetMs != -1) {
            // Pausing first means playback resumes only through the seek-complete or buffering-end
            // listeners, which check `isPlaying`.
            videoView.pause();

            // Converts the target to a percentage; the added 0.001 avoids dividing by zero when
            // the duration is still 0. Example: 90000 ms of a 600000 ms video gives 14.99…, stored
            // as 14.
            progressSeekBar.setProgress((int) ((double) seekTargetMs * 100.0 / (videoView.getDuration() + 0.001)));
            // The seek happens now only if the target percentage is within both the cached part
            // (secondary progress) and the player's buffer. Otherwise `seekable` is cleared and
            // `onCacheAvailable` performs the seek later.
            if (progressSeekBar.getProgress() <= progressSeekBar.getSecondaryProgress() &&
                    progressSeekBar.getProgress() <= videoView.getBufferPercentage()) {
                seekable = true;
                hideProgress();
                videoView.seekTo((int) seekTargetMs);
            } else {
                seekable = false;

                // Without a network the cache cannot grow, so only a toast is shown instead of a
                // spinner that would never clear.
                if (!FileHelper.isNetworkAvailable(getApplicationContext()))
                    AppUtils.showToast("\u7f51\u7edc\u8fde\u63a5\u8fde\u63a5\u4e0d\u53ef\u7528");
                else
                    showProgress(getResources().getString(com.bradedex.xz_cidao.R.string.progress_downloading_text));
            }
            currentTimeText.setText(AppUtils.formatTime(seekTargetMs));

            // Hides the replay/next options unless the target is the very end.
            if (progressSeekBar.getProgress() < 100) {
                hidePlayOptions();
            }
        }
        seekTargetMs = -1;

        // Starts the 500 ms countdown that hides the overlay, replacing any earlier one.
        if (volumeSpeedImage.getVisibility() == View.VISIBLE) {
            hideOverlayHandler.removeMessages(START_HIDE_OVERLAY_VIEW);
            hideOverlayHandler.sendEmptyMessageDelayed(START_HIDE_OVERLAY_VIEW, 500);
        }

        // Re-arms the auto-hide while playing, because a tap may just have shown the controls.
        if (isPlaying && playBarGroup.getVisibility() == View.VISIBLE) {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, PERIOD_HIDE_PLAYBAR);
        }
    }
    /**
     * Overlay icon codes: 0 is fast forward, 1 is rewind, 2 is volume up, 3 is volume down and 4
     * is mute. Any other value leaves the image unchanged.
     */
    private void setVolumeIcon(int num){
        switch (num) {
            case 0:
                volumeSpeedImage.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_fast_forward_white_48dp);
                break;
            case 1:
                volumeSpeedImage.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_fast_rewind_white_48dp);
                break;
            case 2:
                volumeSpeedImage.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_volume_up_white_48dp);
                break;
            case 3:
                volumeSpeedImage.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_volume_down_white_48dp);
                break;
            case 4:
                volumeSpeedImage.setImageResource(com.bradedex.xz_cidao.R.drawable.ic_mute_white_48dp);
                break;

        }
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Consumes the second tap's events so they do not also count as a drag end.
        return true;

    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double tap toggles play and pause without showing the controls.
        toggleOnDoubleTap();

        return true;

    }

    /**
     * The axis is fixed on the first scroll event whose x and y distances differ; equal distances
     * leave it undecided and that event does nothing. The fraction passed on is the total
     * displacement since the drag began: horizontal over the view width, and upward over the view
     * height (screen y grows downward).
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (scrollAxisLocked == 0)
        {
            if (scrollDirection.equals("no"))
            {
                if (Math.abs(distanceX) > Math.abs(distanceY))
                {
                    scrollDirection = "horizontal";
                    scrollAxisLocked++;
                }
                else if (Math.abs(distanceX) < Math.abs(distanceY))
                {
                    scrollDirection = "vertical";
                    scrollAxisLocked++;
                }
            }
        }

        if (scrollDirection.equals("horizontal")) {

            // A rightward drag gives a positive fraction, e.g. 540 px on a 1080 px wide view gives
            // 0.5.
            seekByGesture(distanceX,(e2.getX() - e1.getX()) / videoView.getWidth());
        } else if (scrollDirection.equals("vertical")) {
            // e1 minus e2 makes an upward drag positive, so moving the finger up raises the
            // volume.
            adjustVolumeByGesture(distanceY,(e1.getY() - e2.getY()) / videoView.getHeight());
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are not consumed; the gesture's end still arrives as ACTION_UP through `onTouch`.
        return false;
    }


    @Override
    public boolean onDown(MotionEvent event) {
        // Records where the gesture began. Returning true is needed for the detector to go on
        // reporting scrolls and taps for this touch.
        startX = event.getX();
        startY = event.getY();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Returns true so a plain tap counts as handled; the control toggle waits for
        // `onSingleTapConfirmed`, so the first tap of a double tap does not toggle them.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Treats a confirmed single tap as the end of a gesture, which toggles the controls
        // through the tap check.
        onSeekGestureEnd(event);

        return true;

    }
    /**
     * New volume = sampled start volume + fraction × max, clamped to the range from 0 to max.
     * Example: max 15, start 6 and a drag of 0.3 of the height gives 6 + (int) 4.5 = 10, shown as
     * "  67%".
     */
    private void adjustVolumeByGesture(float distanceY,float percent){

        if (startVolume == -1) {
            // Sampled only once per gesture, so the whole drag is measured from one fixed base
            // rather than compounding.
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (startVolume <= 0) {
                startVolume = 0;
            }
        }

        overlayView.setVisibility(View.VISIBLE);

        int volume = startVolume + (int) (percent * maxVolume);


        if (volume > maxVolume) {
            volume = maxVolume;
        }
        else if (volume < 0) {
            volume = 0;
        }

        // The ratio is formatted with "0.00" so `formatVolumePercent` can split it at the dot.
        String info = String.valueOf(volumeFormat.format((float) volume / maxVolume));

        volumeSpeedText.setText(formatVolumePercent(info));
        // Flag 0 changes the volume without the system volume UI; the overlay shows the level
        // instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // `distanceY` is the last position minus the current one, so a positive value means this
        // step moved upward; zero volume always shows the mute icon.
        if (volume != 0 && distanceY > 0)
            setVolumeIcon(2);
        else if (volume != 0 && distanceY < 0)
            setVolumeIcon(3);
        else if (volume == 0)
            setVolumeIcon(4);



    }


    @Override
    public void onLongPress(MotionEvent event) {
    }
    /**
     * Computes a seek target but does not seek. It stops the progress updater so the bar does not
     * overwrite the preview, and `onSeekGestureEnd` performs the actual seek.
     */
    private void seekByGesture(float distanceX, float percent){
        progressUpdater.stop();
        long seekPosition;
        // When a previous seek is still waiting for data, the player position is stale, so the
        // base comes from the seek-bar percentage instead.
        if(seekable){
             seekPosition = videoView.getCurrentPosition();
        }else{
             seekPosition = videoView.getDuration() * progressSeekBar.getProgress() / 100;
        }
        overlayView.setVisibility(View.VISIBLE);
        // A full-width drag moves one minute. Example: at 120000 ms, dragging right a quarter of
        // the width adds 15000 ms, giving 135000 ms.
        seekPosition = distanceX < 0 ? seekPosition + (long) (percent * 60 * 1000) : seekPosition + (long) (percent * 60 * 1000);

        // A negative `distanceX` means the finger moved right in this step, so the forward icon is
        // shown; the clamp is applied on both paths.
        if(distanceX < 0){
            seekPosition=clampSeekPosition(seekPosition);
            setVolumeIcon(0);
        }else{
            seekPosition=clampSeekPosition(seekPosition);
            setVolumeIcon(1);
        }

        seekTargetMs = seekPosition;
    }


    /**
     * Deletes the item's downloaded files, forgets the in-memory and stored URLs, and reloads the
     * item. With no stored path, `loadItem` has to fetch a fresh URL in the background.
     */
    private void repairVideo() {
        // Must run before `clearVideoCachePath`, because it finds the files by the stored path
        // that the later call blanks.
        clearCachedVideo();

        videoUrl = "";
        // Emptying `loadedUrl` makes `startPlayback` load the path again even if the fetched URL
        // is the same.
        loadedUrl = "";
        clearVideoCachePath();
        AppUtils.showToast("\u89c6\u9891\u4fee\u590d\u5b8c\u6210,\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u64ad\u653e");
        loadItem(itemIndex);
    }

    /**
     * Clears downloaded video cache files, but leaves the cached video path untouched.
     */
    private void clearCachedVideo()
    {
        // The stored path names the cached files; with none stored there is nothing to delete.
        String cachedVideoName = UserPrefs.getValidCachedVdata(getVdataId(itemIndex));
        if(TextUtils.isEmpty(cachedVideoName))
            return;
        File localfile = ZzvHolder.getBackupZzFile(cachedVideoName);
        // If the local backup file exists, it alone is removed; otherwise the partial download and
        // its size file are removed.
        if (localfile == null || localfile.exists() == false)
        {
            File zzfile = ZzvHolder.getDownloadFile(cachedVideoName);
            AppUtils.deleteFile(zzfile);
            File sizefile = ZzvHolder.getDownloadSizeFile(cachedVideoName);
            AppUtils.deleteFile(sizefile);
        }
        else
            AppUtils.deleteFile(localfile);
    }

    /**
     * Blanks the stored path for the current item's vdata id so the next load must fetch it again.
     */
    private void clearVideoCachePath()
    {
        int currentVdataId = getVdataId(itemIndex);
        String cachedVdata = UserPrefs.getValidCachedVdata(currentVdataId);

        if(TextUtils.isEmpty(cachedVdata) == false)
            UserPrefs.setValidCachedVdata(currentVdataId, "");
    }

    /**
     * Result extras must be set before `finish` so the caller receives them.
     */
    private void exitWithResult() {
        setResultExtras();

        finish();
    }

    /*
     * Callbacks
     */
    @Override
    public void onClick(View v) {
        // Dispatches the bar buttons and the replay/next views, all of which have this activity as
        // their listener.
        switch (v.getId()) {
            case com.bradedex.xz_cidao.R.id.displayButton:
                togglePlayPause();
                break;
            case com.bradedex.xz_cidao.R.id.fullScreenButton:
                exitWithResult();
                break;
            case com.bradedex.xz_cidao.R.id.playNext:
                playNextItem();
                break;
            case com.bradedex.xz_cidao.R.id.playAgain:
                replayItem();
                break;
            case com.bradedex.xz_cidao.R.id.chooseVideoItemButton:
                showVideoList();
                break;
            case com.bradedex.xz_cidao.R.id.changePlaybackRateButton:
                showSpeedDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Swallows the menu key so it does not open the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The gesture detector sees every touch first. An ACTION_UP it did not consume, as at the end
     * of a scroll, is routed to `onSingleTapConfirmed`, which ends the gesture and applies a
     * pending seek.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;

        }else if(event.getAction()==MotionEvent.ACTION_UP){
            onSingleTapConfirmed(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied whenever focus returns, because dialogs and other windows can bring the
        // system bars back.
        if (hasFocus && Build.VERSION.SDK_INT >= 16) {
            // Immersive sticky fullscreen, hides status and navigation bars
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Runs for each newly loaded path. It stores the player for speed changes and enables the seek
     * bar that `loadItem` disabled. Controls are shown unless the item followed a completion, the
     * auto-hide restarts while playing, buffering and seek listeners are installed, and the player
     * starts if `isPlaying` is set.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        videoPrepared = true;
        hideProgress();
        progressSeekBar.setEnabled(true);

        hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
        if(!seekFromUser) {
            showControls();
        }
        if (isPlaying) {
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, PERIOD_HIDE_PLAYBAR);
        }


        // Every seek path pauses first, so the player resumes here after a seek completes, but
        // only if play is still wanted.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                if (isPlaying) {
                    hideProgress();
                    videoView.start();

                    updatePlayButtonIcon();
                }
            }
        });

        // Pauses the player during buffering with a spinner and resumes at buffering end if
        // `isPlaying` is still true. Returning false leaves the info unconsumed.
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {

                switch (i) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:// 701
                        showProgress(getResources().getString(com.bradedex.xz_cidao.R.string.progress_downloading_text));
                        videoView.pause();
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:// 702

                        hideProgress();

                        if (isPlaying)
                            videoView.start();
                        break;

                }
                return false;

            }
        });

        if (isPlaying) {
            videoView.start();

            // The speed preference is applied only after starting, because the player exists only
            // once prepared.
            applyPlaybackSpeed();
        } else {
            updatePlayButtonIcon();
        }
        // Replaces the item-title placeholder from `resetTimeDisplay` with the real duration.
        totalTimeText.setText("/" + AppUtils.formatTime(videoView.getDuration()));

    }
    /**
     * Called every 500 ms by `ProgressUpdater`. It does nothing while the video is paused or the
     * duration is 0, so the bar is not rewritten while paused.
     */
    private void updateProgressUi(){

            if (!videoView.isPlaying())
                return;

            if (videoView.getDuration() == 0)
                return;

            String totalTime = "/" + AppUtils.formatTime(videoView.getDuration());
            String currentTime = AppUtils.formatTime(videoView.getCurrentPosition());
            currentTimeText.setText(currentTime);
            totalTimeText.setText(totalTime);

            // Same percentage formula as the gesture seek; e.g. 300000 of 600000 ms gives 49 after
            // truncation, since the denominator is slightly above the duration.
            progressSeekBar.setProgress((int) ((double) videoView.getCurrentPosition() * 100.0 / (videoView.getDuration() + 0.001)));
        }

    /**
     * On the last item it marks playback stopped before `playNextItem` shows the "all played"
     * toast. Otherwise the next item is requested through a `SwitchItemEvent`, subject to the
     * unlock check.
     */
    private void onVideoCompleted()
    {
        // Keeps the controls from appearing when the next item is prepared.
        seekFromUser=true;
        if (itemIndex >= currentGroup.items.size() - 1)
        {
            isPlaying = false;
            updatePlayButtonIcon();
        }
        playNextItem();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onVideoCompleted();
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Any progress change clears `seekFromUser`, including the updater's own calls, so
        // controls appear normally again after the first update.
        seekFromUser=false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Seek-bar equivalent of the gesture seek. Example: duration 600000 ms with the bar dropped at
     * 40 targets 240000 ms; with secondary progress 50 and buffer 45 it seeks now, otherwise it
     * waits for `onCacheAvailable`.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Dragging the bar counts as activity, so the auto-hide countdown restarts while playing.
        hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);

        if (isPlaying) {
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, PERIOD_HIDE_PLAYBAR);
        }

        // Integer arithmetic: the duration is multiplied before dividing by 100, which keeps the
        // precision.
        int seekPosition = videoView.getDuration() * seekBar.getProgress() / 100;

        videoView.pause();

        if (seekBar.getProgress() <= progressSeekBar.getSecondaryProgress() &&
                seekBar.getProgress() <= videoView.getBufferPercentage())
        {
            seekable = true;
            hideProgress();
            videoView.seekTo(seekPosition);
        }
        else
        {
            seekable = false;

            // Offline, only a toast is shown, because no cache progress can arrive to clear a
            // spinner.
            if (!FileHelper.isNetworkAvailable(getApplicationContext()))
                AppUtils.showToast("\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528");

            else
                {
                showProgress(getResources().getString(com.bradedex.xz_cidao.R.string.progress_downloading_text));
                }
        }

        currentTimeText.setText(AppUtils.formatTime(seekPosition));

        if (seekBar.getProgress() < 100)
            hidePlayOptions();
    }

    @Override
    public void onCacheAvailable(File file, String url, int percentsAvailable) {
        // The cache reports its downloaded share as a percentage, which the bar shows as its
        // secondary progress.
        progressSeekBar.setSecondaryProgress(percentsAvailable);

        // A waiting seek is released once the cached share passes the target and the player's
        // buffer covers it. The player then seeks, and the seek-complete listener resumes play if
        // `isPlaying` is set.
        if (!seekable) {
            if (progressSeekBar.getProgress() < progressSeekBar.getSecondaryProgress() &&
                    progressSeekBar.getProgress() <= videoView.getBufferPercentage()) {
                seekable = true;
                int seekProgress = videoView.getDuration() * progressSeekBar.getProgress() / 100;
                videoView.seekTo(seekProgress);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The result extras are set before `super.onBackPressed` finishes the activity, so the
        // caller receives them.
        dismissNetworkHint();
        setResultExtras();
        super.onBackPressed();
    }
    private void switchItem(int nextItemIndex)
    {
        // Out-of-range indices and the current item are ignored, so a repeated request does not
        // reload the same video.
        if(nextItemIndex<0||nextItemIndex>=currentGroup.items.size())
         return;
        if(nextItemIndex==itemIndex)
         return;

            // The current item is paused before the next one loads, so two items never play over
            // each other.
            pausePlayback();
            loadItem(nextItemIndex);
    }
    /*
     * Actions
     */

    private void pauseAndShowControls(){
        // Cancelling the pending hide after showing keeps the controls on screen while paused.
        pausePlayback();
        showControls();
        hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);

    }
    private void showPurchaseDialog()
    {
        // Shown when a locked item is requested. Choosing to buy closes the video list, posts an
        // `OpenPurchaseEvent` and finishes without setting result extras; the other button only
        // dismisses the dialog.
        new MaterialDialog.Builder(this)
                .title("\u64ad\u653e\u63d0\u793a")
                .content("\u60a8\u672a\u8d2d\u4e70\u672c\u8bfe\u7a0b\uff0c\u4e3a\u4e86\u80fd\u66f4\u597d\u5730\u5b66\u4e60\u65e5\u8bed\uff0c\u8bf7\u5148\u8d2d\u4e70\u672c\u8bfe\u7a0b")
                .negativeText("\u4ee5\u540e\u518d\u8bf4").positiveText("\u7acb\u5373\u8d2d\u4e70")

                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onNegative(final MaterialDialog dialog)
                    {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        if (videoListPopup != null)
                        {
                            videoListPopup.destroy();
                        }
                        EventBus.getDefault().post(new OpenPurchaseEvent(0));

                        ActivityVideoFullscreen.this.finish();

                    }
                }).show();

    }

    /**
     * Saves the current playing position and session info.
     */
    private void saveProgress(){
        // Skips writing when no session id is known or the player is still at position 0.
        if (sessionId == -1)
            return;
        if(videoView != null && videoView.getCurrentPosition()>0)
            UserPrefs.setStateBeforeExitProcess(groupIndex, itemIndex,
                    videoView != null ? videoView.getCurrentPosition() : -1, sessionId, sessionType);
    }

    private void setResultExtras()
    {
        // When the player was prepared, the live play state is returned with the position moved
        // back 200 ms; otherwise the caller's own position and play state are returned unchanged.
        // The seek-bar progress and the duration from the intent go back in both cases.
        Intent i = new Intent();
        if(videoPrepared)
        {
            i.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT",videoView.isPlaying());
            i.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", videoView.getCurrentPosition() - 200);
        }
        else {
            i.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", savedPosition);
            i.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT",isPlaying);
        }
        i.putExtra("com.bradedex.xz_cidao.VAL_SEEKBAR_PROGRESS", progressSeekBar.getProgress());
        i.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION",savedDuration);
        setResult(RESULT_OK, i);
    }

    /**
     * Apply playback rate settings
     */
    private void applyPlaybackSpeed()
    {
        // Any exception from reading or setting the speed is printed and ignored, leaving the
        // current speed.
        try
        {
            // Playback speed needs API 23; on older devices the speed button and menu item are
            // hidden.
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (mediaPlayer != null)
                {
                    float expectedPlaybackRate = getPlaybackRate();
                    if (mediaPlayer.getPlaybackParams() != null &&
                            mediaPlayer.getPlaybackParams().getSpeed() != expectedPlaybackRate)
                    {
                        // The speed is applied only when it differs from the current one and
                        // matches one of the six rates the dialog offers; any other stored value
                        // is ignored.
                        if (expectedPlaybackRate == 0.5f || expectedPlaybackRate == 0.75f ||
                                expectedPlaybackRate == 1.0f || expectedPlaybackRate == 1.25f ||
                                expectedPlaybackRate == 1.5f || expectedPlaybackRate == 2.0f)
                            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(expectedPlaybackRate));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadVideoPath(String vdataUrl)
    {

        // An empty URL loads nothing, leaving the current video in place.
        if (!TextUtils.isEmpty(vdataUrl))
        {
            File localZZfile = ZzvHolder.getBackupZzFile(vdataUrl);

            // A local backup file is complete, so the secondary progress is set to full at once;
            // otherwise the cache is prepared for this URL and reports progress through
            // `onCacheAvailable`.
            if (localZZfile != null && localZZfile.exists())
                progressSeekBar.setSecondaryProgress(100);
            else
                ZzvHolder.getIndex().prepareCache(this, vdataUrl);
            // The cache index decides which path the `VideoView` actually plays for this URL.
            String path = ZzvHolder.getIndex().getPlayablePath(vdataUrl);
            videoView.setVideoPath(path);
        }
    }

    /**
     * Shows the play bar and the toolbar
     */
    private void showControls()
    {
        // Shows the action bar together with the play bar, so both appear and hide as one.
        getSupportActionBar().show();
        playBarGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the play bar and the toolbar
     */
    private void hideControls()
    {
       // Hides the action bar together with the play bar.
       getSupportActionBar().hide();
        playBarGroup.setVisibility(View.GONE);
    }
    private void showRepairOptions()
    {
        // The chosen entry is matched by its text, so the case labels must stay identical to the
        // item strings above.
        new MaterialDialog.Builder(this)
                .items(new String[]{"\u89c6\u9891\u4fee\u590d", "\u5207\u6362\u7ebf\u8def"})
                .itemsCallback(new MaterialDialog.ListCallback()
                {
                    @Override
                    public void onSelection(final MaterialDialog dialog, final View view, final int index, final CharSequence options)
                    {
                        switch (options.toString())
                        {
                            case "\u89c6\u9891\u4fee\u590d":
                                String repairDialogMessage = "\u5982\u679c\u4f60\u65e0\u6cd5\u64ad\u653e\u5f53\u524d\u89c6\u9891\uff0c\u4e14\u7f51\u7edc\u60c5\u51b5\u53c8\u8f83\u597d\uff0c\u53ef\u4ee5\u5c1d\u8bd5\u4fee\u590d\u89c6\u9891\uff0c\u4ee5\u6b63\u5e38\u89c2\u770b\u3002";
                                showRepairDialog("\u89c6\u9891\u4fee\u590d", repairDialogMessage);
                                break;
                            case "\u5207\u6362\u7ebf\u8def":
                                openHostNodeSettings();
                                break;
                        }
                    }
                }).show();
    }
    private void showRepairDialog(String title, String message)
    {
        // The positive button runs `repairVideo`, the neutral one contacts support and the
        // negative one only closes the dialog.
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .cancelable(true)
                .positiveText("\u5c1d\u8bd5\u4fee\u590d").negativeText("\u53d6\u6d88")
                .neutralText("\u8054\u7cfb\u5ba2\u670d")
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onNeutral(MaterialDialog dialog)
                    {
                        AppUtils.contactSupport(ActivityVideoFullscreen.this, "VF");
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        repairVideo();
                    }
                }).show();
    }
    private void updateNavButtons()
    {

        // The "play next" option and its divider appear only when an item follows the current one;
        // the options group is shown either way.
        if (itemIndex >= 0 && itemIndex < currentGroup.items.size() -1)
        {
            playNextView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
        else
        {

            playNextView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);

        }

        playOptionsGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a progress bar and a progress text
     */
    private void showProgress(String message)
    {
        // Only the first call while the spinner is hidden sets the message, so a later call does
        // not replace the first text. Each showing starts the 8-second network-hint countdown.
        if (progressGroup.getVisibility() != View.VISIBLE)
        {
            progressText.setText(message);
            progressGroup.setVisibility(View.VISIBLE);
            scheduleNetworkHint();
        }
    }
    /**
     * Shows at most one non-cancelable error dialog; one specific `what`/`extra` pair is ignored
     * entirely. The message depends on the codes, and both codes are appended to it.
     */
    private void showPlaybackError(int what, int extra)
    {
        if (what == -38 && extra == 0)
        {
            return;
        }

        if (errorShowing)
        {
            return;
        }

        // Set before the dialog is built and cleared in its dismiss listener, so errors arriving
        // meanwhile are dropped.
        errorShowing = true;

        String message;

        if (what == 1 && (extra == -1004 || extra == -2147483648))
        {
            message = "\u53ef\u80fd\u662f\u60a8\u5f53\u4e0b\u7684\u7f51\u7edc\u73af\u5883\u53d7\u9650\uff0c\u60a8\u53ef\u4ee5\u5c1d\u8bd5\u5207\u6362\u7ebf\u8def\u65b9\u5f0f\u7684\u89e3\u51b3\u8be5\u9519\u8bef\u3002";
        }
        else
        {
            message = "\u63d0\u793a\uff1a\u7b49\u5f85\u89c6\u9891\u7f13\u51b2\u5b8c\uff0c\u518d\u5207\u6362\u5176\u4ed6\u89c6\u9891\uff0c\u53ef\u4ee5\u907f\u514d\u5927\u90e8\u5206\u9519\u8bef\u3002";
        }

        // The raw error codes are appended so they can be reported to support.
        message = message + String.format("\u9519\u8bef\u4fe1\u606f %d, %d", what, extra);

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("\u65e0\u6cd5\u64ad\u653e\u89c6\u9891")
                .content(message)
                .cancelable(false)
                .positiveText("\u5c1d\u8bd5\u89e3\u51b3").negativeText("\u53d6\u6d88")
                .neutralText("\u8054\u7cfb\u5ba2\u670d")
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onNeutral(MaterialDialog dialog)
                    {
                        AppUtils.contactSupport(ActivityVideoFullscreen.this, "VF");
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        // The positive button leads to a second choice between cleaning the cache
                        // and switching the download line.
                        showRepairOptions();
                    }
                })
                .build();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                errorShowing = false;
            }
        });
        dialog.show();
    }
    /**
     * The popup is built once with the indices current at that moment and reused afterwards. While
     * playing, opening it gives the controls 6 seconds before they hide and take the popup with
     * them.
     */
    private void showVideoList()
    {
        if (videoListPopup == null)
        {
            videoListPopup = new VideoListPopup(this, chooseItemButton, groupIndex, itemIndex);
        }
        videoListPopup.show();

        if (isPlaying)
        {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, 6000);
        }

        StatTrackerHolder.getInstance().logAppEvent("ztk_show_video_list_fullscreen");
    }

    /**
     * Restarts an 8-second countdown; if loading is still in progress when it ends, a snackbar
     * offers a line switch. `hideProgress` cancels it.
     */
    private void scheduleNetworkHint()
    {
        networkHintHandler.removeMessages(SHOW_INTERNET_SWITCHER);
        networkHintHandler.sendEmptyMessageDelayed(SHOW_INTERNET_SWITCHER, 8000);
    }

    /**
     * The play/pause button also shows the controls when pausing and restarts the auto-hide when
     * resuming.
     */
    private void togglePlayPause()
    {
        if (isPlaying)
        {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            showControls();
            pausePlayback();
        }
        else
        {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, PERIOD_HIDE_PLAYBAR);
            startPlayback();
        }
    }
    /**
     * The next item is switched to only if it is unlocked for this group and purchase state. The
     * `SwitchItemEvent` comes back to `onEvent(SwitchItemEvent)`, which calls `switchItem`. A
     * locked item posts `PurchasePopupEvent` instead, and past the last item only a toast is
     * shown.
     */
    private void playNextItem()
    {
        int nextItemIndex = itemIndex + 1;
        if (nextItemIndex >= 0 && nextItemIndex < currentGroup.items.size())
        {
            VideoSection section = BookInfoHolder.getInstance().getVideoGood(groupIndex);
            int bookId = section.goodId;
            int unlockLevel = section.tryType;
            if (AppUtils.isItemUnlocked(groupIndex, nextItemIndex, SyncManagerHolder.getInstance().isPurchased(bookId), unlockLevel))
            {
                hidePlayOptions();

                EventBus.getDefault().post(new SwitchItemEvent(nextItemIndex));
                StatTrackerHolder.getInstance().logAppEvent("ztk_video_next_fullscreen");
            }
            else
            {
                EventBus.getDefault().post(new PurchasePopupEvent());
                StatTrackerHolder.getInstance().logAppEvent("ztk_video_popurchase_fullscreen");
            }
        }
        else if (nextItemIndex >= currentGroup.items.size())
        {
            AppUtils.showToast("\u5168\u90e8\u64ad\u653e\u5b8c\u6bd5");
        }
    }
    /**
     * After the last item completes `isPlaying` is false, so the toggle starts the same loaded
     * video again through `resumePlayer`.
     */
    private void replayItem()
    {
        hidePlayOptions();
        togglePlayPause();
        StatTrackerHolder.getInstance().logAppEvent("ztk_video_replay_fullscreen");
    }
    /**
     * Hiding the spinner also cancels the network hint countdown and any snackbar already shown.
     */
    private void hideProgress()
    {
        if (progressGroup.getVisibility() == View.VISIBLE)
        {
            progressGroup.setVisibility(View.GONE);
            dismissNetworkHint();
        }
    }

    /**
     * Check if a video has local cache, return an empty string if not
     */
    private String getLocalVideoPath(int vdataId)
    {
        // Returns the stored path only when its local backup file exists, so a stored remote URL
        // alone does not count as local.
        String videoPath = UserPrefs.getValidCachedVdata(vdataId);

        if (TextUtils.isEmpty(videoPath))
            return "";

        File localfile = ZzvHolder.getBackupZzFile(videoPath);
        if (localfile != null && localfile.exists() == true)
            return videoPath;
        else
            return "";
    }

    /**
     * Get the vdata_id of current section/item index and load video
     *
     * @param itemIndex the item index
     */
    private void loadItem(final int itemIndex)
    {

        // The seek bar stays disabled until `onPrepared`, so no seek reaches a player that is
        // still loading.
        showProgress(getResources().getString(com.bradedex.xz_cidao.R.string.progress_loading_text));
        progressSeekBar.setEnabled(false);
        int currentVdataId = getVdataId(itemIndex);
        // An item without a usable vdata id shows a message dialog and loads nothing.
        if (currentVdataId == -1)
        {
            FileHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6 vdata_id", "", false, this);
            return;
        }
        String videoPath = getLocalVideoPath(currentVdataId);
        // The new item starts from the beginning, since `startPlayback` seeks to `savedPosition`
        // when it loads a new URL.
        savedPosition = 0;

        if (TextUtils.isEmpty(videoPath))
        {
            // With no local file, the URL is fetched in the background. The task plays it in
            // `onPostExecute` and then updates `itemIndex`, so the old index stays current until
            // the fetch succeeds.
            new SwitchItemFetchTask().execute(currentVdataId, itemIndex);
        }
        else
        {
            videoUrl = videoPath;
            startPlayback();
            // The index is updated only after playback of the new path has begun.
            if (itemIndex != this.itemIndex)
                setCurrentItem(itemIndex);
        }

    }

    private void setCurrentItem(int itemIndex)
    {
        // Posts a `CurrentItemEvent` with the new index, then resets the time texts and the title
        // for the new item.
        this.itemIndex = itemIndex;
        EventBus.getDefault().post(new CurrentItemEvent(this.itemIndex));
        resetTimeDisplay();
        updateTitle();
    }

    /**
     * Update progress bar, every 500ms when running.
     */
    private final class ProgressUpdater extends Handler
    {
        public void start()
        {
            // Runs the first update at once; `handleMessage` then repeats every 500 ms.
            sendEmptyMessage(0);
        }

        public void stop()
        {
            // Removes the queued repeat, which ends the loop.
            removeMessages(0);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            updateProgressUi();

            // Re-posts itself every 500 ms until `stop` removes the message.
            sendEmptyMessageDelayed(0,500);
            }

    }


    /**
     * Shows a snackbar offering to switch the download line.
     */
    private final Handler networkHintHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // The snackbar is built on the first hint and reused afterwards; its action opens the
            // download-line picker.
            if (networkSnackbar == null)
            {
                networkSnackbar = Snackbar
                        .make(hintContainer, "\u7f51\u7edc\u592a\u5dee\uff1f\u6362\u6761\u7ebf\u8def\u8bd5\u8bd5", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(com.bradedex.xz_cidao.R.color.zz_main_color))
                        .setAction("\u5207\u6362\u7ebf\u8def", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openHostNodeSettings();

                            }
                        });
                View snackbarView = networkSnackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(ActivityVideoFullscreen.this, com.bradedex.xz_cidao.R.color.snack_bar_background));
            }

            // Shown indefinitely until `dismissNetworkHint` dismisses it.
            networkSnackbar.show();
        }
    };

    private final Handler hideControlsHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {

                // Auto-hide closes the video list along with the controls, so the popup is never
                // left open over hidden controls.
                hideControls();
               if (videoListPopup != null && videoListPopup.isShowing())
                    {

                        videoListPopup.dismiss();
                    }
            }


    };

    /*
     * Overridden Callbacks
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features and flags are set before `super.onCreate` and `setContentView`, because
        // a window feature cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(com.bradedex.xz_cidao.R.layout.activity_video_fullscreen); // setContentView should be called before setSupportActionBar

        // Finishes at once when `NoteBookManager` reports nothing to learn; the rest of setup is
        // skipped.
        if (NoteBookManager.isNothingToLearn())
        {
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(com.bradedex.xz_cidao.R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        /*
         * Handle Intent
         */
        Intent intent = getIntent();
        // The indices, position, play state and seek-bar values are read under the same keys that
        // `setResultExtras` writes back.
        groupIndex = intent.getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", 0);
        itemIndex = intent.getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
        savedPosition = intent.getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", 0);
        savedDuration = intent.getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION",0);
        videoUrl = intent.getStringExtra("com.bradedex.xz_cidao.VAL_VIDEO_VDATA_URL");
        sessionId = BookInfoHolder.getInstance().getGoodId();
        sessionType = BookInfoHolder.getInstance().getGoodType();
        isPlaying = intent.getBooleanExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT",false);
        savedSeekProgress = intent.getIntExtra("com.bradedex.xz_cidao.VAL_SEEKBAR_PROGRESS",0);
        savedSecondaryProgress=intent.getIntExtra("com.bradedex.xz_cidao.VAL_SEEKBAR_SECONDARY_PROGRESS",0);

        currentGroup = BookInfoHolder.getInstance().getVideoGood(groupIndex);

        errorShowing = false;

        initViews();

        // Registers for the `onEvent` handlers below; `onDestroy` unregisters.
        EventBus.getDefault().register(this);

        ZzvHolder.getIndex().prepareCache(this, "");

        updatePlayButtonIcon();
        updateChooseButton();

        // Loads the item from its stored path, keeping the play state the caller passed in.
        loadCurrentItem();

        showControls();

        // Controls start visible and hide after the usual delay, which `onPrepared` restarts once
        // the video is ready.
        hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, PERIOD_HIDE_PLAYBAR);
        StatTrackerHolder.getInstance().trackReachEvent("z5_reach_video_fullscreen","");



        // The gesture hint toast is shown only once, on the first fullscreen session.
        if (!UserPrefs.isUserHint("hint_video_gesture_hint")) {
            UserPrefs.setUserHint(true, "hint_video_gesture_hint");

            AppUtils.showToast("\u6ed1\u52a8\u624b\u6307\uff0c\u5feb\u8fdb\u548c\u8c03\u8282\u97f3\u91cf\u3002\u53cc\u51fb\u6682\u505c\u89c6\u9891\u3002");

        }

        // Created here, but registered only in `onResume` and unregistered in `onPause`.
        settingsObserver = new RotationObserver(new Handler(), this);
    }

    /**
     * Looks up all views, sets up the gesture detector and audio state, restores the caller's
     * progress values into the bar and time texts, and attaches every listener. It must run before
     * anything that reads these fields.
     */
    private void initViews()
    {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            updateTitle();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set to true here so the first `onResume` after creation skips the resume-from-pause
        // path.
        foregrounded = true;

        volumeSpeedText = (TextView) findViewById(com.bradedex.xz_cidao.R.id.volume_speed_text);
        overlayView = findViewById(com.bradedex.xz_cidao.R.id.volume_speed_view);
        volumeSpeedImage = (ImageView) findViewById(com.bradedex.xz_cidao.R.id.volume_speed_image);

        // Gesture settings
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        gestureDetector = new GestureDetector(this, this);
        // The "0.00" pattern is what `formatVolumePercent` expects when it splits at the dot.
        volumeFormat = new DecimalFormat("0.00");
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Hardware volume keys adjust the same music stream that vertical drags change.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        playBarGroup = (ViewGroup) findViewById(com.bradedex.xz_cidao.R.id.playBarGroup);

        hintContainer = (CoordinatorLayout) findViewById(com.bradedex.xz_cidao.R.id.hintContainer);
        progressGroup = (ViewGroup) findViewById(com.bradedex.xz_cidao.R.id.progressGroup);
        progressWheel = (ProgressWheel) findViewById(com.bradedex.xz_cidao.R.id.progress_wheel);
        progressText = (TextView) findViewById(com.bradedex.xz_cidao.R.id.progress_text);

        /*
         * Bind views
         */
        videoContainer = (ViewGroup) findViewById(com.bradedex.xz_cidao.R.id.videoViewContainer);
        videoView = (VideoView) findViewById(com.bradedex.xz_cidao.R.id.videoView);
        playPauseButton = (Button) findViewById(com.bradedex.xz_cidao.R.id.displayButton);
        progressSeekBar = (SeekBar) findViewById(com.bradedex.xz_cidao.R.id.playStatSeekbar);
        currentTimeText = (TextView) findViewById(com.bradedex.xz_cidao.R.id.currentTimeTextView);
        totalTimeText = (TextView) findViewById(com.bradedex.xz_cidao.R.id.totalTimeTextView);
        chooseItemButton = (Button) findViewById(com.bradedex.xz_cidao.R.id.chooseVideoItemButton);
        playbackRateButton = (Button) findViewById(com.bradedex.xz_cidao.R.id.changePlaybackRateButton);

        progressSeekBar.setProgress(savedSeekProgress);
        progressSeekBar.setSecondaryProgress(savedSecondaryProgress);
        currentTimeText.setText(AppUtils.formatTime(savedPosition));
        totalTimeText.setText("/"+AppUtils.formatTime(savedDuration));

        playOptionsGroup= (LinearLayout) findViewById(com.bradedex.xz_cidao.R.id.playOptionsGroup);
        playAgainView = (RelativeLayout) findViewById(com.bradedex.xz_cidao.R.id.playAgain);
        playNextView = (RelativeLayout) findViewById(com.bradedex.xz_cidao.R.id.playNext);
        dividerView=findViewById(com.bradedex.xz_cidao.R.id.divider_video);
        // The replay/next options start hidden; they appear only when `updateNavButtons` shows
        // them.
        playOptionsGroup.setVisibility(View.GONE);

        /*
         * Bind listeners
         */
        playAgainView.setOnClickListener(this);
        playNextView.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        chooseItemButton.setOnClickListener(this);
        playbackRateButton.setOnClickListener(this);
        // Both the container and the video view forward touches, so gestures work over the
        // letterbox area too.
        videoContainer.setOnTouchListener(this);
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        // Returning true marks the error as handled, so the player does not also report completion
        // and the custom dialog is the only response.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                showPlaybackError(what, extra);
                return true;
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(this);

        // Speed changes need API 23, so the button is hidden below it.
        if (Build.VERSION.SDK_INT < 23)
            playbackRateButton.setVisibility(View.GONE);
    }

    /**
     * Used at start-up. It plays the stored path for the current item directly, without checking
     * for a local file as `loadItem` does, and nothing loads when no path is stored. When the
     * caller was paused, the video is started and paused at once, so it loads at the saved
     * position without playing.
     */
    private void loadCurrentItem()
    {
        showProgress(getResources().getString(com.bradedex.xz_cidao.R.string.progress_loading_text));
        progressSeekBar.setEnabled(false);

        // A missing "sd480" key and a value of 0 show different message dialogs and stop loading.
        if (currentGroup.items.get(itemIndex).extras.containsKey("sd480"))
        {
            int currentVdataId = currentGroup.items.get(itemIndex).extras.get("sd480").intValue();
            if (currentVdataId == 0)
            {
                FileHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6 vdata_id", "", false, this);
                return;
            }
            String videoPath = UserPrefs.getValidCachedVdata(currentVdataId);
            if(TextUtils.isEmpty(videoPath) == false) {
                videoUrl = videoPath;
                if(isPlaying==true){
                    startPlayback();
                }else{
                    startPlayback();
                    pausePlayback();

                }

            }


        }
        else
            {
            FileHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6 vdata_id for " + "sd480","", false, this);
        }
    }

    /**
     * Last URL handed to the `VideoView`; empty means nothing is loaded yet, so the first
     * `startPlayback` always loads.
     */
    private String loadedUrl = "";

    /**
     * A new URL is loaded, seeked to `savedPosition` and started, with the speed applied later by
     * `onPrepared`. For the same URL the player just resumes, reapplying the speed first, except
     * on KitKat where the path is set again.
     */
    private void startPlayback()
    {
        hidePlayOptions();


        // `videoUrl` may be null from the intent. It is only used as the argument here, so
        // `equals` on the non-null `loadedUrl` does not throw.
        if (!loadedUrl.equals(videoUrl))
        {
            loadedUrl = videoUrl;

            showProgress(getResources().getString(com.bradedex.xz_cidao.R.string.progress_loading_text));
            loadVideoPath(videoUrl);

            videoView.seekTo(savedPosition);
            resumePlayer();
        }
        else
        {
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                loadVideoPath(videoUrl);
            else
                applyPlaybackSpeed();

            resumePlayer();
        }
    }

    /**
     * Updates both the player and the desired state, so the buffering and seek listeners will not
     * restart it.
     */
    private void pausePlayback()
    {
        videoView.pause();
        isPlaying = false;
        updatePlayButtonIcon();
    }

    /**
     * While a seek waits for data, only the desired state is set; the player is started later by
     * `onCacheAvailable` and the seek-complete listener.
     */
    private void resumePlayer()
    {
        if (seekable)
            videoView.start();
        isPlaying = true;
        updatePlayButtonIcon();
    }
    private void hidePlayOptions()
    {
        playOptionsGroup.setVisibility(View.GONE);
    }

    private void dismissNetworkHint()
    {
        // Cancels the countdown as well as the visible snackbar, so a hint cannot appear after
        // loading has finished.
        networkHintHandler.removeMessages(SHOW_INTERNET_SWITCHER);

        if (networkSnackbar != null)
            networkSnackbar.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Position written by `onPause`; -1 means none was saved.
        int lastPosition = UserPrefs.getPositionAfterPause();
        if(lastPosition!=-1) {
            // Only when coming back from the background does the player return to the paused
            // position and stay paused with controls shown; the first resume after creation skips
            // this.
            if (!foregrounded) {
                isPlaying = false;
                videoView.seekTo(lastPosition);
                videoView.pause();
               showControls();
            }
        }
        StatTrackerHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);

        // Restarts the 500 ms progress loop stopped in `onPause`.
        progressUpdater.start();
        settingsObserver.register();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing on every `onPause` sets `isPlaying` to false, which is why `onResume` returns
        // paused.
        pausePlayback();

        // Saved for `onResume`, which seeks back to it, since the video view may lose its position
        // while in the background.
        if(videoView!=null)
        UserPrefs.setPositionAfterPause(videoView.getCurrentPosition());
        foregrounded = false;

        progressUpdater.stop();
        dismissNetworkHint();
        StatTrackerHolder.getInstance().onActivityPaused(this);
        // Also saves the position per session, skipped when `saveProgress` finds no session or
        // position.
        saveProgress();

        settingsObserver.unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player when the activity is torn down.
        if (videoView != null)
            videoView.stopPlayback();

        if (videoListPopup != null)
        {
            // The popup is destroyed and its reference cleared so it is not reused after the
            // activity is gone.
            videoListPopup.destroy();
            videoListPopup = null;
        }

        dismissNetworkHint();

        // Unregister cache listener
        ZzvHolder.detachActivity(this);


        EventBus.getDefault().unregister(this);

        AppUtils.log(String.format("VF Exit"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.bradedex.xz_cidao.R.menu.video_learn_menu, menu);
        // Hides the speed item below API 23, matching the hidden speed button.
        if (Build.VERSION.SDK_INT < 23)
        {
            MenuItem playbackRateItem = menu.findItem(com.bradedex.xz_cidao.R.id.action_change_playback_rate);
            playbackRateItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button returns the same result extras as the back key before
            // finishing.
            case android.R.id.home:
                dismissNetworkHint();
                setResultExtras();
                finish();
                return true;

            case com.bradedex.xz_cidao.R.id.action_change_playback_rate:
                showSpeedDialog();
                break;
            case com.bradedex.xz_cidao.R.id.action_fix_video:
                String repairDialogMessage = "\u5982\u679c\u4f60\u65e0\u6cd5\u64ad\u653e\u5f53\u524d\u89c6\u9891\uff0c\u4e14\u7f51\u7edc\u60c5\u51b5\u53c8\u8f83\u597d\uff0c\u53ef\u4ee5\u5c1d\u8bd5\u4fee\u590d\u89c6\u9891\uff0c\u4ee5\u6b63\u5e38\u89c2\u770b\u3002";
                showRepairDialog("\u89c6\u9891\u4fee\u590d", repairDialogMessage);
                break;
            case com.bradedex.xz_cidao.R.id.action_change_video_host_node:
                openHostNodeSettings();
                break;
        }

        // The handled menu items fall through to the superclass as well; only the up button
        // returns early.
        return super.onOptionsItemSelected(item);
    }

    private void showSpeedDialog()
    {
        // The labels and rates are parallel arrays, so index i of one matches index i of the
        // other; the entry equal to the stored rate gets a marker appended.
        final String[] speedItems = new String[]{"0.5\u500d", "0.75\u500d", "\u6b63\u5e38", "1.25\u500d", "1.5\u500d", "2\u500d"};
        final float[] rates = new float[]{0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        ArrayList<String> speedWithSelection = new ArrayList<>();
        for (int i = 0; i < 6; i++)
        {
            if (getPlaybackRate() == rates[i])
                speedWithSelection.add(speedItems[i] + "\uff08\u5f53\u524d\uff09");
            else
                speedWithSelection.add(speedItems[i]);
        }
        new MaterialDialog.Builder(this)
                .title("\u9009\u62e9\u64ad\u653e\u901f\u5ea6")
                .items(speedWithSelection)
                .cancelable(true)
                .itemsCallback(new MaterialDialog.ListCallback()
                {
                @Override
                public void onSelection(final MaterialDialog dialog, final View view, final int index, final CharSequence options)
                {
                  // The choice is stored and applied only on API 23 and above; it reaches the
                  // player at once if one is prepared, and otherwise `onPrepared` applies it
                  // later.
                  if(Build.VERSION.SDK_INT >= 23) {
                    float newRate = rates[index];
                    UserPrefs.setPlaybackRate(newRate);
                    if (mediaPlayer != null){

                        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(newRate));
                        // After the speed is set, the state is marked as playing and the icon is
                        // switched to match.
                        isPlaying = true;
                        updatePlayButtonIcon();

                    }
                  }

             }
         }).show();
    }

    private void openHostNodeSettings()
    {
        // Opens the download-line picker with the stored URL for the current item. A new choice
        // returns as a `HostNodeChangedEvent`.
        String vdataUrl = UserPrefs.getValidCachedVdata(getVdataId(itemIndex));
        DownloadLines.showLinePicker(ActivityVideoFullscreen.this, vdataUrl);
    }


    /**
     * Handles a request to play another item
     */
    public void onEvent(ItemRequestEvent event){
        // Applies the same unlock check as `playNextItem`. An unlocked item is switched through a
        // `SwitchItemEvent`; a locked one posts `PurchasePopupEvent`, which pauses playback and
        // shows the purchase dialog.
        int nextItemIndex = event.id;
        VideoSection section = BookInfoHolder.getInstance().getVideoGood(groupIndex);
        int bookId = section.goodId;
        int unlockLevel = section.tryType;
        if (AppUtils.isItemUnlocked(groupIndex, nextItemIndex, SyncManagerHolder.getInstance().isPurchased(bookId), unlockLevel))
            EventBus.getDefault().post(new SwitchItemEvent(nextItemIndex));
        else
            EventBus.getDefault().post(new PurchasePopupEvent());
    }

    /**
     * Switch item
     */
    public void onEvent(SwitchItemEvent event)
    {
        // Out-of-range and same-item requests are dropped in `switchItem`.
        switchItem(event.id);
    }

    /**
     * Pauses the video and cancels auto-hide so the purchase dialog is not shown over a playing
     * video.
     */
    public void onEvent(PurchasePopupEvent event)
    {
        AppUtils.log(String.format("VL Lock pop sale %d %d %d", groupIndex, itemIndex, BookInfoHolder.getInstance().getGoodId()));
        pausePlayback();
        hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
        showPurchaseDialog();
    }

    public void onEvent(PauseVideoEvent event)
    {
        // The controls stay visible with auto-hide cancelled until the user acts.
        pauseAndShowControls();

    }


    /**
     * Fetch used when switching items. `params[1]` is the target item index, recorded so the index
     * is changed only after the URL has been fetched and playback begun.
     */
    public class SwitchItemFetchTask extends VideoUrlFetchTask
    {
        private int nextItemPosition;

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            nextItemPosition = params[1];
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The superclass plays the URL first; the current item is then updated only on
            // success, with a non-empty URL, and if it differs from the current index.
            super.onPostExecute(result);

            if (result && !TextUtils.isEmpty(super.videoUrl) && nextItemPosition != itemIndex)
            {
                setCurrentItem(nextItemPosition);
            }
        }
    }

    public void onEvent(VideoListStateEvent event)
    {
        // A closed list while playing gives the controls 6 seconds before hiding; any other state
        // cancels the hide so the controls stay with the open list.
        if (event.flag == false && isPlaying == true)
        {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, 6000);
        }
        else
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
    }

    /**
     * Handle changing video host node
     */
    public void onEvent(HostNodeChangedEvent event)
    {
        // An empty result means no line was chosen. Otherwise the new URL is stored for the
        // current vdata id and both in-memory URLs are cleared, so the next `startPlayback` loads
        // it. It is reloaded at once only while playing.
        if (!TextUtils.isEmpty(event.text))
        {
            UserPrefs.setValidCachedVdata(getVdataId(itemIndex), event.text);
            videoUrl = "";
            loadedUrl = "";
            if (isPlaying == true)
                loadItem(itemIndex);
        }
    }

    public void onEvent(PopupDismissEvent event)
    {
        // While playing, closing a popup restarts the normal auto-hide countdown.
        if (isPlaying == true)
        {
            hideControlsHandler.removeMessages(ONTIME_HIDE_PLAYBAR);
            hideControlsHandler.sendEmptyMessageDelayed(ONTIME_HIDE_PLAYBAR, PERIOD_HIDE_PLAYBAR);
        }
    }

    // Asynctasks

    /**
     * Get video url by vdata id
     */
    public class VideoUrlFetchTask extends AsyncTask<Integer, String, Boolean>
    {
        /**
         * Vdata id from `params[0]`, the key under which the fetched URL is stored.
         */
        private int requestedVdataId = 0;
        /**
         * Shadows the activity's `videoUrl`; `onPostExecute` copies it across explicitly before
         * playing.
         */
        private String videoUrl = null;

        @Override
        protected Boolean doInBackground(final Integer... params)
        {
            requestedVdataId = params[0];
            boolean result = true;

            // A stored path is reused without a network call; only a missing one is fetched.
            String videoPath = UserPrefs.getValidCachedVdata(requestedVdataId);
            if (TextUtils.isEmpty(videoPath))
            {
                if (!FileHelper.isNetworkAvailable(ActivityVideoFullscreen.this))
                {
                    // Offline, error code 86 is recorded, which `onPostExecute` turns into its own
                    // message dialog.
                    ErrorState.setError("No internet", 86);
                    result = false;
                }
                else
                {
                    String videoPathIndex[] = new String[1];
                    // The URL comes back through a one-element array; when the first attempt fails
                    // with error code 2 the fetch is tried once more.
                    result = SyncManagerHolder.getInstance().fetchVideoUrl(requestedVdataId, videoPathIndex);
                    if(result == false && ErrorState.getErrorCode()== 2)
                        result = SyncManagerHolder.getInstance().fetchVideoUrl(requestedVdataId,videoPathIndex);
                    videoPath = videoPathIndex[0];
                    // The raw URL is rewritten for the selected download line, then stored so
                    // later loads reuse it.
                    videoPath = DownloadLines.resolveDownloadUrl(videoPath);

                    UserPrefs.setValidCachedVdata(requestedVdataId, videoPath);
                    videoUrl = videoPath;
                }
            }
            else
            {
                videoUrl = videoPath;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            // The spinner from `onPreExecute` is cleared before either outcome is shown.
            hideProgress();
            if (result)
            {
                // A successful fetch that still yields an empty URL shows a dialog instead of
                // playing.
                if (TextUtils.isEmpty(videoUrl))
                {
                    FileHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6\u89c6\u9891\u5730\u5740", "", false, ActivityVideoFullscreen.this);
                }
                else
                {
                    ActivityVideoFullscreen.this.videoUrl = videoUrl;
                    startPlayback();
                }
            }
            else
            {
                String message = ErrorState.getErrorDetail();
                int code = ErrorState.getErrorCode();

                // Code 86, recorded above when offline, gets its own message; every other code
                // shows a generic dialog with the formatted code and detail.
                if (code == 86)
                {
                    FileHelper.showMessageDialog("\u89c6\u9891\u65e0\u7f13\u5b58\uff0c\u8bf7\u5148\u8054\u7f51", "",
                            false, ActivityVideoFullscreen.this);
                }
                else
                {
                    FileHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5", AppUtils.formatErrorMessage(code, message),
                            false, ActivityVideoFullscreen.this);
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the default progress text; since `showProgress` does nothing while the spinner
            // is visible, the loading text from `loadItem` stays.
            showProgress(getResources().getString(com.bradedex.xz_cidao.R.string.progress_default_text));
        }
    }
}
