package com.bradedex.xz_cidao.ui;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.OffsetViewTarget;
import com.bradedex.xz_cidao.tool.ReminderHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.EvaluateAdapter;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import com.bradedex.xz_cidao.ui.anim.ChatItemAnimator;
import com.bradedex.xz_cidao.ui.widget.AutoMeasureGridView;
import com.bradedex.xz_cidao.ui.widget.ClickListeners;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityTalkRoomDialog extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private Runnable evaluateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            autoAdvanceRole();
        }
    };

    public static final String LIKE_HINT_FORMAT = "今天配《%s》，要认真配音哦。%s，就能收获同学们的点赞了。";

    /**
     * Default for roomType until a room type is assigned.
     */
    public static final int    NONE                                            = -1;

    public class ReportTask extends AsyncTask<String, String, Boolean>
    {
        public int index;
        public int lessonNo;
        public RankedItem lesson;
        public String content;

        @Override
        protected Boolean doInBackground( String... params)
        {
            boolean done = SyncManagerHolder.getInstance().reportLesson( content, lesson, lessonNo);
            if(! done )
            {
                // A failed report is retried once, and only when the status read here equals 2.
                // Any other value keeps the first result.
                if( b.h.a.c.d_2.a() == 2 )
                {
                    done = SyncManagerHolder.getInstance().reportLesson( content, lesson, lessonNo);
                }
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean done)
        {
            // The same acknowledgement is shown whatever the report returned, because done is not
            // read here.
            String msg = "我们收到了您的举报";
            AppUtils.showToastWithDuration(msg, 0);
        }
    }

    // Dialog line item
    public static class DialogLine
    {
        public String roleName;
        public String splitText;
        public String pinyinNumbered;
        public String pinyin;
        public String pinyinMatch;
        public String startTime;
        public String endTime;
        public String recordStartTime;
        public String recordEndTime;
        public String avatarUrl;
        public String avatarBundlePath;
        public int    lineNumber;
        public String audioBundlePath;
        public String audioUrl;
        public String standardAudioUrl;
        public boolean multiple = false;
        public boolean played;
    }

    public static class SpeedLinearLayoutManager extends LinearLayoutManager
    {
        /**
         * Divided by the screen's densityDpi in the scroller below, so the result shrinks on
         * denser screens.
         */
        private static final float MILLISECONDS_PER_INCH = 300f;

        public SpeedLinearLayoutManager(Context context)
        {
            super(context);
        }

        public SpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
        {
            super(context, orientation, reverseLayout);
        }

        public SpeedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void f2(RecyclerView recyclerView, RecyclerView.a0 state, int position)
        {
            RecyclerView.z smoothScroller = new androidx.recyclerview.widget.q(recyclerView.getContext())
            {
                @Override
                public PointF a(int targetPosition)
                {
                    return SpeedLinearLayoutManager.this.a(targetPosition);
                }

                @Override
                protected float w(DisplayMetrics displayMetrics)
                {
                    // At 480 dpi this returns 300 / 480 = 0.625, and at 160 dpi it returns 1.875.
                    // The same constant gives the same duration per inch of travel on any screen.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };
            smoothScroller.q(position);
            g2(smoothScroller);
        }
    }
    ////////////////////////////////////////////////////////////////////
    private ArrayList<ChatMessage> chatMessages;
    /**
     * Fetches url into localPath on a background thread. The callback is optional, and the
     * two-argument constructor leaves it null.
     */
    public static class AvatarLoadTask extends AsyncTask<String, String, Boolean>
    {
        private String url;
        private String localPath;
        private Runnable callback;

        public AvatarLoadTask(String url, String localPath)
        {
            this.url = url;
            this.localPath = localPath;
        }

        public AvatarLoadTask(String url, String localPath, Runnable callback)
        {
            this.callback = callback;
            this.url = url;
            this.localPath = localPath;
        }

        @Override
        protected Boolean doInBackground( String... params)
        {
            // At most three attempts. For example, a call that fails twice and then succeeds stops
            // after the third call.
            int count = 3;
            boolean done = false;
            while(!done && count > 0)
            {
                done = b.h.a.c.h.e( this.url, this.localPath);
                // A 404 status ends the loop after the current attempt, whatever done is, so a
                // missing resource is not requested again.
                if( b.h.a.c.d_2.a() == 404) break;
                count--;
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean done)
        {
            // The callback runs after the task finishes, whether or not the fetch succeeded.
            if( callback != null)
            {
                callback.run();
            }
        }
    }

    private void prepareVideoDownloads()
    {
        b.d.a.l listener = new b.d.a.l(){
            @Override
            protected void b(b.d.a.a_2 task)
            {
            }

            @Override
            protected void d(b.d.a.a_2 task, Throwable throwable)
            {
            }

            @Override
            protected void f(b.d.a.a_2 task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void g(b.d.a.a_2 task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void h(b.d.a.a_2 task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void k(b.d.a.a_2 task)
            {
            }
        };

        b.d.a.p taskQueue = new b.d.a.p( listener );
        List<b.d.a.a_2> taskshot = new ArrayList<b.d.a.a_2>();

        int count = talkData.lines.size();
        Set<String> keys = new HashSet<String>();
        for( int idx = 0; idx < count; idx++ )
        {
            DialogLine line = talkData.lines.get( idx );
            if( !TextUtils.isEmpty( line.audioUrl) )
            {
                // Several lines can share one audio URL. The key set makes sure each URL is queued
                // once.
                if( keys.contains( line.audioUrl ) == false )
                {
                    keys.add( line.audioUrl );
                    String localPath = AudioPlayer.resolvePath( line.audioUrl );
                    File file = new File( localPath );
                    // Files already on disk are skipped, so taskshot holds only missing downloads,
                    // each targeting its resolved local path.
                    if( !file.exists() )
                    {
                        taskshot.add( b.d.a.v.i().f( line.audioUrl).F( localPath ) );
                    }
                }
            }
        }
        // The queue is built but started only when at least one file is missing.
        if( taskshot.size() > 0 )
        {
            taskQueue.b();
            taskQueue.i( 1 );
            taskQueue.c( taskshot );
            taskQueue.q();
        }
    }

    private String buildCachePath( String audio, int lineNumber  )
    {
        String filename = String.format("%s-vp-%s-%d-%s-%d.mp3.zz", UserPrefs.getUserId(), currentVideoKey, eventIdValue, audio, lineNumber );
        return  AppUtils.getVcacheDir() + filename;
    }

    // download image faces
    private void prepareImageDownloads()
    {
        b.d.a.l listener = new b.d.a.l(){
            @Override
            protected void b(b.d.a.a_2 task)
            {
            }

            @Override
            protected void d(b.d.a.a_2 task, Throwable throwable)
            {
            }

            @Override
            protected void f(b.d.a.a_2 task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void g(b.d.a.a_2 task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void h(b.d.a.a_2 task, int currentOffset, int totalLength)
            {
            }

            @Override
            protected void k(b.d.a.a_2 task)
            {
            }
        };
        b.d.a.p taskQueue = new b.d.a.p( listener );
        List<b.d.a.a_2> taskshot = new ArrayList<b.d.a.a_2>();
        // Every cached message's image is resolved through the same path scheme as audio, and only
        // files not yet on disk are queued.
        for( ChatMessage msg : lineCache.values() )
        {
            String path = AudioPlayer.resolvePath( msg.imageUrl );
            File file = new File( path );
            if( !file.exists() )
            {
                taskshot.add( b.d.a.v.i().f( msg.imageUrl).F( path ) );
            }
        }
        if( taskshot.size() > 0 )
        {
            taskQueue.b();
            taskQueue.i( 1 );
            taskQueue.c( taskshot );
            taskQueue.q();
        }
    }

    ////////////////////////////////////////////////////////////////////
    private float getAudioDuration(String audioPath)
    {
        // An empty or null path counts as zero seconds without touching the file.
        if( TextUtils.isEmpty(audioPath) )
        {
            return 0;
        }
        int rounded;
        try
        {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            FileInputStream inputStream = new FileInputStream( audioPath  );
            mmr.setDataSource(inputStream.getFD());
            String durationStr = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
            inputStream.close();
            // Metadata duration is in milliseconds and is rounded to two decimals of a second. For
            // example, "12345" gives 12.345, then round(1234.5) = 1235, then 12.35.
            float duration = Long.parseLong( durationStr );
            duration /= 1000;
            rounded = Math.round( duration * 100 );
        }
        catch(Exception ex)
        {
            // Any failure returns 0. This covers a file that cannot be opened and a null duration
            // that Long.parseLong rejects.
            return 0;
        }
        return rounded / 100.0f;
    }

    // download audio for all the talk
    private void downloadMissingAudio()
    {
        // Collects each distinct non-empty standard audio URL, so a URL used by several lines is
        // fetched once.
        Set<String> urls = new HashSet<String>();
        int listCount = talkData.lines.size();
        for( int idx = 0; idx < listCount; idx++ )
        {
            DialogLine line = talkData.lines.get( idx );
            if( !TextUtils.isEmpty( line.standardAudioUrl) )
            {
                if( urls.contains( line.standardAudioUrl ) == false )
                {
                    urls.add( line.standardAudioUrl );
                }
            }
        }
        for( String url : urls )
        {
            String localPath = AudioPlayer.resolvePath( url );
            File file = new File( localPath );
            if( !file.exists() )
            {
                // Connectivity is checked only when a file is missing. Without a network, the loop
                // stops at the first missing file. Downloads already started for earlier URLs keep
                // running.
                if(!isNetworkConnected())
                {
                    AppUtils.showLongToast("检测到当前无网络连接");
                    return;
                }
                // No callback is given, so nothing here reacts when this download completes.
                new AvatarLoadTask( url, AudioPlayer.resolvePath( url)).execute();
            }
        }
    }

    /**
     * Each row is read as [key, score]. The first row with at least two entries whose first entry
     * equals key wins, and no match gives 0. For example, [[3, 0.8], [5, 0.6]] with key 5 gives
     * 0.6.
     */
    private float getScoreForKey(ArrayList<ArrayList<Number>> data, int key)
    {
        float result = 0;
        for( int i = 0; i < data.size(); i++ )
        {
            ArrayList<Number> scores = data.get( i );
            if( scores.size() > 1 && scores.get( 0 ).intValue() == key )
            {
                result = scores.get( 1 ).floatValue();
                break;
            }
        }
        return result;
    }
    ////////////////////////////////////////////////////////////////////
    private void openVideoPlaylist()
    {
        // The playlist opens only when there are videos and the lesson is in solo mode. Otherwise
        // the call does nothing.
        if( talkData.videos == null || talkData.videos.size() == 0) return;;
        if(!isSoloMode()) return;
        VideoPlayList playList = new VideoPlayList("视频播放列表",0, talkData.videos);
        Intent intent = new Intent( this, ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
        // Started with request code 5.
        startActivityForResult( intent, 5 );
    }

    private void renameToCachePath()
    {
        // currentIndex2 must be a valid index into talkData.lines here. Its initial value of -2 is
        // not.
        DialogLine line = talkData.lines.get( currentIndex2 );
        String from = buildTempFilePath( line.roleName, line.lineNumber );
        File tfile = new File( from );
        // Temp and cache names are both keyed by role name and line number. Nothing happens if no
        // temp file was recorded.
        if( tfile.exists() )
        {
            String to = buildCachePath( line.roleName, line.lineNumber );
            File dest = new File(to);
            tfile.renameTo( dest );
        }
    }

    private void clearPlayedFlags()
    {
        for( int i = 0; i < talkData.lines.size(); i++)
        {
            talkData.lines.get( i ).played = false;
        }
    }

    private boolean isSoloMode()
    {
        // Solo mode requires a current lesson with dialogMode 4, and every role must be complete
        // according to answeredNumbers.
        return currentLesson != null && currentLesson.dialogMode == 4 && areAllRolesComplete( this.answeredNumbers );
    }

    private boolean hasMatchingScore()
    {
        for( int i = 0 ; i < talkData.roles.size(); i++)
        {
            if( hasAllRoleIds( this.answeredNumbers, talkData.roles.get( i ) ) )
            {
                return true;
            }
        }
        return false;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void refreshAdapter()
    {
        if( chatAdapter == null ) return ;
        chatAdapter.resetTranslationPosition();
    }

    private void applyVideoKey( String key )
    {
        currentVideoKey = key;
        if( isSessionValid( key ) )
        {
            setInteractive( true );
        }
        else
        {
            setInteractive( false );
            ReminderHelper.remind( key );
        }
    }

    private void applyAspectRatio( SimpleDraweeView view, int width, int height )
    {
        // For example, 1920 by 1080 gives 1.78. A ratio of zero or below is not applied.
        float ratio = width * 1.0f / height;
        if( view != null && ratio > 0 )
        {
            view.setAspectRatio( ratio );
        }
    }

    private Toolbar            toolbar;
    private String             currentVideoKey;
    private int                roomType = NONE;
    private int                eventIdValue = 0;
    private RoomData           talkData = new RoomData();
    /**
     * Starts below any valid line index.
     */
    private int                currentIndex2 = -2;
    private int                roleIndex = 0;
    private boolean            finished = false;

    private RecyclerView       chatRecycler ;
    private ArrayList<String>  contentTexts;
    private Map<String,ChatMessage> lineCache;
    private LinearLayoutManager chatLayoutManager;

    private MatchChatListAdapter chatAdapter;
    private EvaluateAdapter    evaluateAdapter;
    private RoleAdapter        lineAdapter;

    private FrameLayout        evaluateGridContainer;
    private RelativeLayout     contentLayout;
    private ViewGroup          bottomBar;

    private ViewGroup          hintLayout2;
    private ImageView          avatarView2;

    private ShowcaseView       showcaseView            = null;

    private ViewGroup          roleContainer;
    private RecyclerView       completeRolesList;
    private ViewGroup          completeLayout;
    private AutoMeasureGridView avatarGrid;

    private ProgressWheel      progressWheel;
    private Mp3Recorder        recorder;

    boolean paused = false;
    boolean autoPlayEnabled = false;

    String currentRoleName2;
    private void setupRoleList()
    {
        LinearLayoutManager layoutManager = new SpeedLinearLayoutManager( this, LinearLayoutManager.HORIZONTAL, false);
        completeRolesList.setLayoutManager( layoutManager );

        // Room type 2 gets adapter mode 1, and every other type gets mode 0.
        if( roomType == 2 )
        {
            lineAdapter = new RoleAdapter(this, completedRoleSlots, 1);
        }
        else
        {
            lineAdapter = new RoleAdapter(this, completedRoleSlots, 0);
        }
        completeRolesList.setAdapter( lineAdapter );
        int space = (int) getApplicationContext().getResources().getDimension(R.dimen.complete_role_item_space);
        completeRolesList.n(new RoleAdapter.SpacingItemDecoration(space));
        lineAdapter.setOnRoleClickListener(new ClickListeners.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position)
            {
                // The role is looked up again by name, so when names repeat, roleIndex lands on
                // the first role with that name.
                String name = talkData.roles.get( position ).name;
                for( int i = 0; i < talkData.roles.size(); i++)
                {
                    if( talkData.roles.get( i ).name.equals( name ))
                    {
                        roleIndex = i;
                        // Data is loaded before advancing, and only when auto play is on.
                        if( autoPlayEnabled )
                        {
                            loadFetchData();
                        }
                        advanceStep();
                        break;
                    }
                }

            }
        });
    }

    private ArrayList<RankedItem> lessonItems = new ArrayList<>();
    private ArrayList<TalkRoomMember> matchedRoles      = new ArrayList<>();
    private ArrayList<TalkRoomMember> completedRoleSlots = new ArrayList<>();
    private ArrayList<ArrayList<Number>> answeredNumbers = new ArrayList<>();
    private ArrayList<RankedItem> lessonList;
    private RankedItem currentLesson;

    private void setupRoleGrid()
    {
        evaluateAdapter = new EvaluateAdapter(this, lessonItems, matchedRoles);
        avatarGrid.setAdapter( evaluateAdapter );
        avatarGrid.setOnItemClickListener( this );
    }

    private void positionHintView()
    {
        // Any failure, for example a view not yet laid out, is printed and leaves the hint where
        // it was.
        try {

            int[] outLocation = new int[2];
            toolbar.getLocationOnScreen( outLocation );
            int offsetY = outLocation[1];

            int hintViewWidth  = (int)getResources().getDimension( R.dimen.record_hint_view_width);
            int hintViewHeight = (int)getResources().getDimension( R.dimen.record_hint_view_height);

            // The hint is centred in contentLayout and shifted down by the toolbar's screen y, so
            // it can be compared with window coordinates.
            int hintViewPosX = (contentLayout.getWidth() - hintViewWidth) / 2;
            int hintViewPosY = (contentLayout.getHeight() - hintViewHeight) / 2 + offsetY;

            int centerX = hintViewPosX + hintViewWidth / 2;
            int centerY = hintViewPosY + hintViewHeight / 2 ;
            // Overlap tolerance is half the hint width less 10 px. For a 200 px wide hint, that is
            // 90 px.
            int distance = (int)(hintViewWidth / 2 - 10 );

            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder( currentIndex2 );
            if( holder != null )
            {
                int[] position = new int[2];
                holder.bubbleLayout.getLocationInWindow( position );
                int x = position[0];
                int y = position[1];
                int bubbleBottom = y + holder.bubbleLayout.getHeight();
                // move the hint out of the way when it would cover the current bubble
                if( ( centerY - bubbleBottom ) <= distance &&  (y - centerY) <= distance
                        && ( x - centerX) <= distance)
                {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) hintLayout2.getLayoutParams();
                    // CENTER_VERTICAL has to be removed, or the top margin set below would have no
                    // effect.
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    if( y < hintViewPosY )
                    {
                        // This simplifies to bubbleBottom - offsetY, which puts the hint's top
                        // edge at the bubble's bottom edge.
                        rlp.topMargin = hintViewPosY + (bubbleBottom - hintViewPosY) - offsetY;
                    }
                    else
                    {
                        // This simplifies to y - hintViewHeight - offsetY, which puts the hint's
                        // bottom edge at the bubble's top edge.
                        rlp.topMargin = hintViewPosY - (hintViewPosY + hintViewHeight - y) - offsetY;
                    }
                    hintLayout2.setLayoutParams(rlp);
                }
                else
                {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) hintLayout2.getLayoutParams();
                    // When there is no overlap, the hint goes back to vertical centring with no
                    // margin.
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                    rlp.topMargin = 0;
                    hintLayout2.setLayoutParams(rlp);
                }
            }
        }
        catch( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void hideHintLayout()
    {
        hintLayout2.setVisibility( View.GONE );
    }

    private void openComment()
    {
        Intent intent = new Intent( this, ActivityComment.class);
        intent.putExtra( "com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "talkroom:deban;");
        intent.putExtra( "com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5 );
        startActivity( intent );
    }

    private void dismissShowcase()
    {
        // The showcase only exists on HONEYCOMB and later. On older versions there is nothing to
        // dismiss.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (showcaseView != null )
            {
                showcaseView.d();
                showcaseView = null;
            }
        }
    }

    private void showAvatarHint()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The showcase points at the avatar of the last chat item. If that item is not laid
            // out or is not a ChatViewHolder, the same hint is shown as a toast instead.
            RecyclerView.d0 holder = chatRecycler.g0( chatAdapter.getItemCount() - 1 );
            if( holder != null && holder instanceof MatchChatListAdapter.ChatViewHolder )
            {
                ImageView view = ((MatchChatListAdapter.ChatViewHolder) holder).avatarView;
                int width = view.getWidth();
                int height = view.getHeight();
                (showcaseView = new ShowcaseView.e( this ).v().r( OffsetViewTarget.create( view, width, height ) )
                        .q( R.style.CustomShowcaseTheme2 )
                        .k( "点击头像可以播放标准录音" ).b()).y();
                showcaseView.a();
            }
            else
            {
                AppUtils.showLongToast( "点击头像可以播放标准录音" );
            }
        }
        else
        {
            AppUtils.showLongToast( "点击头像可以播放标准录音" );
        }
    }

    private void setupChatList()
    {
        chatLayoutManager = new SpeedLinearLayoutManager( this );
        chatLayoutManager.j3( LinearLayoutManager.VERTICAL );
        chatRecycler.setLayoutManager( chatLayoutManager );
        chatMessages = new ArrayList<>();

        chatAdapter = new MatchChatListAdapter( this, chatMessages );
        chatAdapter.setItemListener( new MatchChatListAdapter.OnChatItemClickListener(){

            @Override
            public void onAvatarClick(RecyclerView.d0 holder, int position)
            {
                dismissShowcase();
                if( holder instanceof MatchChatListAdapter.VoiceChatViewHolder)
                {
                    // Tapping the avatar of the item that is already playing stops it rather than
                    // restarting it.
                    if (chatAdapter.getPlayingPosition() == position && AudioPlayer.getInstance().isPlayingId( 0 ) )
                    {   // Clicked on the currently playing item
                        stopPlayer();
                        clearChat();
                        refreshAdapter();
                    }
                    else
                    {
                        ChatMessage msg = chatAdapter.getMessage( position );
                        if( msg != null )
                        {
                            AudioPlayer.getInstance().stop();
                            chatAdapter.showTranslation( position );
                            DialogLine line = talkData.lines.get( msg.lineIndex );
                            // Standard audio plays only when both record times are set. Without
                            // them, the item is not marked as playing.
                            if( !TextUtils.isEmpty( line.recordStartTime ) && !TextUtils.isEmpty( line.recordEndTime ) )
                            {
                                chatAdapter.setPlayingPosition( position );
                                playOrStopRecord( line.standardAudioUrl, parseTimeToMillis( line.recordStartTime ), parseTimeToMillis( line.recordEndTime ) );
                            }
                            if( position == chatAdapter.getItemCount() - 1 )
                            {
                                if( chatRecycler != null && chatAdapter != null )
                                {
                                    chatRecycler.K1( chatAdapter.getItemCount() - 1 );
                                }
                            }
                        }
                    }
                }
            }


            @Override
            public void onContentLongClick(RecyclerView.d0 holder, int position)
            {
                if( holder instanceof MatchChatListAdapter.VoiceChatViewHolder)
                {
                    ChatMessage msg = chatAdapter.getMessage( position );
                    showChatItemMenu( msg, position );
                }
            }

            @Override
            public void onContentClick(RecyclerView.d0 holder, int position)
            {
                if( holder instanceof MatchChatListAdapter.VoiceChatViewHolder)
                {
                    // A tap on the item that is already playing stops playback. A tap on any other
                    // item stops the player before starting that item.
                    if (chatAdapter.getPlayingPosition() != position)
                    {
                        ChatMessage msg = chatAdapter.getMessage( position );
                        if( msg != null )
                        {
                            AudioPlayer.getInstance().stop();
                            chatAdapter.showTranslation( position );
                            // A message is played only if it has an audio or an image URL.
                            // Otherwise only its translation is shown.
                            if( !TextUtils.isEmpty( msg.audioUrl) || !TextUtils.isEmpty( msg.imageUrl ) )
                            {
                                chatAdapter.setPlayingPosition( position );
                                playMessage(msg);
                            }
                            if( position == chatAdapter.getItemCount() - 1 )
                            {
                                if( chatRecycler != null && chatAdapter != null )
                                {
                                    chatRecycler.K1( chatAdapter.getItemCount() - 1 );
                                }
                            }
                        }
                    }
                    else
                    {
                        stopPlayer();
                        clearChat();
                        refreshAdapter();
                    }
                }
            }

            @Override
            public void onSendErrorClick(RecyclerView.d0 holder, int position)
            {
                if( holder instanceof MatchChatListAdapter.ChatViewHolder )
                {
                    String mp3File = chatAdapter.getMessage( position ).audioUrl;

                    // Chat positions can go beyond contentTexts. Such positions are ignored, so no
                    // resend starts without its text.
                    if( position < contentTexts.size() )
                    {
                        String text = contentTexts.get(position);
                        setItemRecording( position );

                        downloadVoice( position, mp3File, text );
                    }
                }
            }

            @Override
            public void onUserNameClick(RecyclerView.d0 holder, int position)
            {
            }
        } );
        chatRecycler.setAdapter( chatAdapter );

        ChatItemAnimator animator = new ChatItemAnimator();
        chatRecycler.setItemAnimator( animator );
        RecyclerView.l itemAnimator = chatRecycler.getItemAnimator();
        if( itemAnimator instanceof androidx.recyclerview.widget.a0 ) {
            ( (androidx.recyclerview.widget.a0) itemAnimator ).Y(false);
        }
    }
}
