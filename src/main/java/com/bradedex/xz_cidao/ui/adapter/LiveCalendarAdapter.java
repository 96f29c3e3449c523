/*
 * Shows live calendar events as clickable cards in a RecyclerView. The list given through
 * setEvents or setEventsAndRefresh drives both getItemCount and onBindViewHolder. onBindViewHolder
 * fills each card from one LiveEventContentModel: a tag badge colored from a sum over the tag,
 * then date, weekday, time range, title, description and a teacher avatar looked up by name. Card
 * taps go from the view holder to an optional OnItemClickListener, together with the adapter
 * position.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * The caller's list is kept by reference, with no copy. It starts empty so the row count is
     * zero before any data arrives.
     */
    private List<LiveEventContentModel> events = new ArrayList<>();
    private Context context;
    private boolean compactMode = false;


    public LiveCalendarAdapter(Context context){
        this.context = context;
    }

    public LiveCalendarAdapter(Context context, boolean compactMode){
        this.context = context;
        this.compactMode = compactMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        // attachToRoot is false because RecyclerView attaches item views itself. Passing parent
        // still gives the inflated root layout params suited to it.
        view = LayoutInflater.from(context).inflate(R.layout.item_card_live_calendar, parent, false);

        return new LiveCalendarViewHolder(view);
    }

    /**
     * Child views are looked up once, when the holder is created, so binding only sets values.
     * Only the card registers a click listener.
     */
    public class LiveCalendarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView cardView;
        private TextView teacherNameView;
        private TextView titleView;
        private TextView contentView;
        private TextView dateView;
        private TextView weekView;
        private TextView timeView;
        private TextView typeNameView;
        private ImageView teacherImageView;
        private LinearLayout dateTimeGroup;

        LiveCalendarViewHolder(View view){
            super(view);

            cardView = (CardView) view.findViewById(R.id.item_live_calendar_card);
            cardView.setOnClickListener(this);
            teacherNameView = (TextView) view.findViewById(R.id.item_live_calendar_teacher_name);
            titleView = (TextView) view.findViewById(R.id.item_live_calendar_title);
            contentView = (TextView) view.findViewById(R.id.item_live_calendar_content);
            dateView = (TextView) view.findViewById(R.id.item_live_calendar_date);
            weekView = (TextView) view.findViewById(R.id.item_live_calendar_week);
            timeView = (TextView) view.findViewById(R.id.item_live_calendar_time);
            typeNameView = (TextView) view.findViewById(R.id.item_live_calendar_type_name);
            teacherImageView = (ImageView) view.findViewById(R.id.item_live_calendar_teacher_image);
            dateTimeGroup = (LinearLayout) view.findViewById(R.id.item_datetimeGroup);
        }

        @Override
        public void onClick(View view)
        {
            // The listener is read at tap time, so one set after holders exist still works, and
            // with none set taps are ignored. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the item is being removed or a layout is
            // pending.
            if (itemClickListener != null){
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row. It carries no per-item change information,
     * so RecyclerView plays no item animations.
     */
    public void setEventsAndRefresh(List<LiveEventContentModel> events){
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Nothing is notified here, so the caller must notify the adapter before the next layout, or
     * the row count and the bound rows can disagree.
     */
    public void setEvents(List<LiveEventContentModel> events){
        this.events = events;
    }

    @Override
    public int getItemCount() {
        // A null list is accepted here and reported as zero rows.
        if (events != null){
            return events.size();
        }
        else{
            return 0;
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View contentView, final int position);
    }
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.itemClickListener = listener;
    }

    // Picks a badge color from the sum of the name's characters, so the same name always gets the same color.
    @ColorInt
    private int pickColorForName(String courseTypeName){
        // An empty or null tag returns 0, a fully transparent ARGB color, so the badge background
        // disappears.
        if (TextUtils.isEmpty(courseTypeName)) return 0;
        List<Integer> colorList = Arrays.asList(new Integer[]{
                                                            0xff6cd1af, 0xff95c5e6, 0xffbc95e6, 0xffe6d095,
                                                            0xffe6ac95, 0xff95a0e6});
        long ascllSum = 0;
        for (int i = 0; i < courseTypeName.length(); i++){
            ascllSum += courseTypeName.charAt(i);
        }
        // The cast binds before %, so the long sum is narrowed first and then reduced. Example:
        // "AB" sums 65 + 66 = 131, and 131 % 6 = 5, which selects the last color.
        int pickIndex = (int)ascllSum % colorList.size();
        return colorList.get(pickIndex);
    }

    @DrawableRes
    private int getTeacherIconRes(String teacherName){
        int teacherRes;
        // A switch on a String dereferences it, so a null teacherName throws NullPointerException.
        // Names not listed fall through to the default drawable.
        switch (teacherName){
            case "乙老师":
                teacherRes = R.drawable.ic_teacher_xiaoxia;
                break;
            case "戊老师":
                teacherRes = R.drawable.ic_teacher_taozi;
                break;
            case "己老师":
                teacherRes = R.drawable.ic_teacher_mengzi;
                break;
            case "丁老师":
                teacherRes = R.drawable.ic_teacher_xiaomeng;
                break;
            case "甲老师":
                teacherRes = R.drawable.ic_teacher_maki;
                break;
            case "丙老师":
                teacherRes = R.drawable.ic_teacher_xiaocai;
                break;
            default:
                teacherRes = R.drawable.ic_teacher_default;
                break;
        }
        return teacherRes;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final LiveCalendarViewHolder viewHolder = (LiveCalendarViewHolder)holder;
        final LiveEventContentModel model = events.get(position);

        List<String> replays = model.replayList;
        // The replay suffix is added when the replay list is non-empty or the event key is
        // VIDEO_PLAY. For example, tag "X" with one replay shows "X/有回放".
        if ((replays != null && !replays.isEmpty()) || model.eventKey == LiveEventContentModel.LiveEventKey.VIDEO_PLAY){
            viewHolder.typeNameView.setText(model.tag + "/有回放");
        }
        else{
            viewHolder.typeNameView.setText(model.tag);
        }
        ((GradientDrawable)viewHolder.typeNameView.getBackground()).setColor(pickColorForName(model.tag));
        viewHolder.dateView.setText(model.dateLabel);
        // When sameYear is true, the fixed label "今天" replaces weekdayLabel.
        viewHolder.weekView.setText(model.sameYear ? "今天" : model.weekdayLabel);
        // %s prints a null start or end time as the text "null".
        viewHolder.timeView.setText(String.format("%s-%s", model.startTime, model.endTime));
        viewHolder.titleView.setText(model.title);
        viewHolder.contentView.setText(model.description);
        viewHolder.teacherNameView.setText(model.teacherName);
        viewHolder.teacherImageView.setImageResource(getTeacherIconRes(model.teacherName));

    }
}
