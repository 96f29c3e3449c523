/*
 * Shows a video section as a list in a PopupWindow and relays list activity over EventBus. The
 * play list is either passed in or built from the current book's video section, and its play mode
 * value is used as the highlighted row index. show toggles the popup and builds it lazily on first
 * use. Tapping a row posts VideoSelectedEvent, and the highlight moves only when a
 * VideoIndexChangedEvent comes back. Both constructors register with EventBus, so destroy is
 * needed to unregister.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.module.BookInfo;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.VideoSection;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class VideoListPopup implements View.OnTouchListener{
    private Context    context;
    private PopupWindow popupWindow;

    /**
     * Shared with the adapter; its play mode is read back as the current row index in show and
     * getView.
     */
    private VideoPlayList playList;

    private ListView   listView;
    private TextView   titleView;
    private VideoListAdapter adapter;
    private View anchorView;

    public VideoListPopup(Context context, View anchorView, VideoPlayList playList) {
        this.context = context;
        this.anchorView = anchorView;

        this.playList = playList;

        EventBus.getDefault().register(this);
    }

    public VideoListPopup(Context context, View anchorView, int sectionId, int mode) {
        this.context = context;
        this.anchorView = anchorView;

        this.playList = buildPlayList(sectionId, mode);

        EventBus.getDefault().register(this);
    }

    /**
     * Out-of-range ids, such as 5 for a three-item list, are ignored and leave the current
     * highlight in place.
     */
    private void selectVideo(int index)
    {
        if( index < 0 || index >= playList.getItems().size() )
            return;

        this.playList.setPlayMode(index);
    }

    private VideoPlayList buildPlayList(int sectionId, int mode)
    {
        VideoPlayList playList = new VideoPlayList();


        BookInfo course = BookInfoHolder.getInstance();
        VideoSection section = course.getVideoGood(sectionId);

        // With both parts set, the title reads "name：title" with a full-width colon; with an empty
        // title only the name is used.
        if( !TextUtils.isEmpty( section.goodTitle ) )
            playList.setTitle( String.format("%s：%s", section.goodName, section.goodTitle ) );
        else
            playList.setTitle( section.goodName );

        // The mode is stored as the play mode, which becomes the row that is highlighted and
        // scrolled to.
        playList.setPlayMode( mode );

        ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();
        // The list is attached before it is filled; it is the same object, so the items added
        // below end up in the play list.
        playList.setItems( videoItems );

        for(int i = 0; i < section.items.size(); i++)
        {
            VideoItem videoItem = new VideoItem();
            // Each item takes its title from the entry's key and its duration from the entry's
            // title, parsed as milliseconds.
            videoItem.setTitle( section.items.get(i).key );
            videoItem.setDuration( AppUtils.parseDurationMillis(section.items.get(i).title) );

            videoItems.add( videoItem );
        }

        return playList;
    }

    private void postVideoSelected(int videoId)
    {
        EventBus.getDefault().post( new UiStateHolders.VideoSelectedEvent(videoId) );
    }


    private void updateTitle()
    {
        String title = playList.getTitle();

        if( !TextUtils.isEmpty( title ) )
            titleView.setText( title );
        else
            titleView.setText( "视频列表" );
    }

    public void show()
    {
        // A call while the popup is visible closes it, so show works as a toggle.
        if( popupWindow != null && popupWindow.isShowing() ) {
            popupWindow.dismiss();
            return;
        }

        if( popupWindow == null )
        {
            createPopup( );
        }

        // Scrolls the list to the current row each time the popup opens.
        if(listView != null && playList != null)
            listView.setSelection( playList.getPlayMode() );

        // createPopup leaves popupWindow null when the play list has no items, so nothing is shown
        // in that case.
        if( popupWindow == null )
            return;

        // With bottom-right gravity the y offset lifts the popup by the anchor's height above the
        // screen bottom.
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.RIGHT, 0, anchorView.getHeight());
    }

    public void destroy()
    {
        dismiss();
        // With the window cleared, a later show builds a fresh one, though the bus registration
        // has already been removed.
        popupWindow = null;
        EventBus.getDefault().unregister(this);
    }

    public void dismiss()
    {
        if(popupWindow != null && popupWindow.isShowing() )
            popupWindow.dismiss();
    }

    public void createPopup()
    {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_video_list_fullscreen, null, false);

        titleView = (TextView)contentView.findViewById( R.id.videoTotalTitle_TextView );

        listView = (ListView) contentView.findViewById(R.id.popup_videoLearnList);

        // An empty list stops here, after the title and list views are found but before the
        // adapter and the window exist.
        if(playList == null || playList.getItems() == null || playList.getItems().size() <= 0)
            return;

        adapter = new VideoListAdapter(playList);

        listView.setAdapter(adapter);
        listView.setOnTouchListener(this);

        // For example, a 1920 px screen and a 120 px anchor give 1800 px, which with the offset in
        // show fills the screen above a 120 px strip; context must be an Activity.
        int popupHeight = AppUtils.getScreenHeight((Activity)context) - anchorView.getHeight();

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, popupHeight, false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss()
            {
                // Every dismissal, whatever the cause, posts this event.
                EventBus.getDefault().post(new UiStateHolders.PopupDismissEvent());
            }
        });

        updateTitle();
    }

    public boolean isShowing(){
        return popupWindow.isShowing();
    }

    public void onEvent(UiStateHolders.VideoIndexChangedEvent event) {
        // Moves the shared index, then redraws the rows so the highlight colour follows it.
        selectVideo(event.id);
        if( adapter != null )
            adapter.notifyDataSetChanged();
    }

    // Posts whether the list is currently being touched.
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false passes the event on to the ListView, so scrolling and row clicks still
        // work.
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                EventBus.getDefault().post( new UiStateHolders.ListTouchEvent(true) );
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                EventBus.getDefault().post( new UiStateHolders.ListTouchEvent(false) );
                break;
        }
        return false;
    }

    public void onEvent(UiStateHolders.AdapterRefreshEvent event)
    {
        if( adapter == null )
            return;
        adapter.notifyDataSetChanged();
    }

    class VideoListAdapter extends BaseAdapter
    {
        private VideoPlayList playList;

        public VideoListAdapter(VideoPlayList playList)
        {
            this.playList = playList;
        }

        @Override
        public int getCount() {
            return playList.getItems().size();
        }

        @Override
        public Object getItem(int i) {
            return playList.getItems().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the item id.
            return i;
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup arg2) {
            ViewHolder holder ;
            // A recycled row reuses the holder kept in its tag; a new row is inflated and its text
            // views are cached there.
            if(null==rowView)
            {

                holder=new ViewHolder();

                rowView=LayoutInflater.from(context).inflate(R.layout.li_video_list_fullscreen, null, false);

                holder.nameView   = (TextView)rowView.findViewById(R.id.videoName);
                holder.timeView  = (TextView)rowView.findViewById(R.id.videoTime);
                rowView.setTag(holder);
            } else
            {
                holder=(ViewHolder)rowView.getTag();
            }

            VideoItem item=playList.getItems().get(position);
            holder.nameView.setText(item.getTitle());
            holder.timeView.setText(AppUtils.formatTime(item.getDuration()));
            // Only the row matching the play mode index gets the main colour; every other row
            // resets to white, since the rows are recycled.
            if( position == this.playList.getPlayMode() ) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                holder.timeView.setTextColor(context.getResources().getColor(R.color.zz_main_color));
            }
            else
            {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.white) );
                holder.timeView.setTextColor(context.getResources().getColor(R.color.white) );
            }
            // The click only posts the position; the highlight changes later, when a
            // VideoIndexChangedEvent arrives.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    postVideoSelected(position);
                }
            });
            return rowView;
        }
    }


    class ViewHolder
    {
        TextView nameView;
        TextView timeView;
    }
}
