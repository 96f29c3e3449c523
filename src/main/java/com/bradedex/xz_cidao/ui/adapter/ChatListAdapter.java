/*
 * Renders a list of RankedItem entries as chat rows in a RecyclerView, choosing for each row a
 * text or voice layout and a send or receive side. getItemViewType decides the layout.
 * onCreateViewHolder inflates it into a TextMessageHolder or a VoiceMessageHolder, and
 * onBindViewHolder fills in the avatar, the name and either the note text or the duration, sizing
 * voice bubbles by their seconds. The caller and the adapter share playingPosition: only the row
 * at that index runs its voice animation, and setPlayingPosition first refreshes the old row. Taps
 * on the avatar, name or bubble go to the ItemClickListener that was set when each holder was
 * created.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.GifView;

import java.util.ArrayList;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Splits the usable bubble width into 60 equal steps, one per second of audio, so a clip
     * reaches the cap at or before 60 seconds.
     */
    private static final int BUBBLE_STEP = 60;
    private static final int [] MALE_AVATARS = {
            R.drawable.v1_user_avatar_male_1,
            R.drawable.v1_user_avatar_male_2,
            R.drawable.v1_user_avatar_male_3,
            R.drawable.v1_user_avatar_male_4,
            R.drawable.v1_user_avatar_male_5,
            R.drawable.v1_user_avatar_male_6,
            R.drawable.v1_user_avatar_male_7,
            R.drawable.v1_user_avatar_male_8,
            R.drawable.v1_user_avatar_male_9,
            R.drawable.v1_user_avatar_male_10,
    };
    private static final int [] FEMALE_AVATARS = {
            R.drawable.v1_user_avatar_female_1,
            R.drawable.v1_user_avatar_female_2,
            R.drawable.v1_user_avatar_female_3,
            R.drawable.v1_user_avatar_female_4,
            R.drawable.v1_user_avatar_female_5,
            R.drawable.v1_user_avatar_female_6,
            R.drawable.v1_user_avatar_female_7,
            R.drawable.v1_user_avatar_female_8,
            R.drawable.v1_user_avatar_female_9,
            R.drawable.v1_user_avatar_female_10,
    };
    /**
     * Holds a single drawable, so every isSpecialSender row gets the same avatar.
     */
    private static final int [] TEACHER_AVATARS = {
            R.drawable.v1_teacher_avatar_female_9,
    };

    /**
     * Ordinals of these constants serve as the RecyclerView view type ints, and both
     * getItemViewType and onCreateViewHolder compare by ordinal, so the two stay in step if the
     * order changes.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE,
        TEXT_SEND,
        VOICE_RECEIVE,
        VOICE_SEND,
        IMAGE_RECEIVE,
        IMAGE_SEND,
    }
    /**
     * getMsgType returns these ordinals, and getItemViewType compares against them.
     */
    public enum MSG_TYPE {
        TEXT,
        VOICE,
        IMAGE,
    }
    public interface ItemClickListener {
        void onAvatarClick(RecyclerView.ViewHolder holder, int position);
        void onNameClick(RecyclerView.ViewHolder holder, int position);
        void onContentClick(RecyclerView.ViewHolder holder, int position);
        void onContentLongClick(RecyclerView.ViewHolder holder, int position);
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * The adapter keeps the list it is given, so addMessage and removeMessage change the caller's
     * list as well.
     */
    private ArrayList<RankedItem> messages;
    private int bubbleWidth = 300;
    /**
     * Read once in the constructor, so isSelf keeps comparing against the id that held at
     * construction.
     */
    private int currentUserId = -1;
    private ItemClickListener listener;
    /**
     * While true, every row is a voice row and addMessage and removeMessage do nothing.
     */
    private boolean voiceMode = false;
    private int firstTopMargin = 0;

    /**
     * Adapter index of the row whose voice animation is playing, or -1 for none.
     */
    private int playingPosition = -1;

    public ChatListAdapter(Context context, ArrayList<RankedItem> messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
        currentUserId = SyncManagerHolder.getInstance().getUserId();
    }

    /**
     * Requires context to be an Activity because of the cast below. Example: on a 1080 px screen
     * with 300 px unusable, max is 780 and the step is 13. If min is 120, a 10 s clip gives 120 +
     * 130 = 250 px, while a 60 s clip gives 900 px and is capped to 780.
     */
    private int calcBubbleWidth(int seconds) {
        // 根据手机宽度来调整气泡宽度
        int maxBubbleLength = (int)(AppUtils.getScreenWidth((Activity) this.context) - this.context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));
        int minBubbleLength = (int) this.context.getResources().getDimension(R.dimen.chat_bubble_min_length);
        int stepSize = maxBubbleLength / BUBBLE_STEP;
        int calcBubbleLength = minBubbleLength + seconds * (stepSize);
        // The bubble never grows past the usable width, so long clips are capped at maxBubbleLength.
        return Math.min(calcBubbleLength, maxBubbleLength);
    }

    /**
     * Rows from a special sender always get the teacher avatar. Otherwise level 1 selects the male
     * set and any other level the female set, indexed by count modulo 10, so count 23 picks the
     * fourth image.
     */
    private int getAvatarRes(int position) {
        RankedItem message = messages.get(position);
        if (isSpecialSender(position)) {
            return TEACHER_AVATARS[0];
        }
        if (message.level == 1) {
            return MALE_AVATARS[message.count % MALE_AVATARS.length];
        } else {
            return FEMALE_AVATARS[message.count % FEMALE_AVATARS.length];
        }
    }

    /**
     * A size of zero means text, and anything else is treated as voice. No other type is returned
     * here.
     */
    private int getMsgType(int position) {
        if (getMessage(position).size == 0) {
            return MSG_TYPE.TEXT.ordinal();
        } else {
            return MSG_TYPE.VOICE.ordinal();
        }
    }

    /**
     * A row counts as the user's own when its count equals the user id captured in the
     * constructor.
     */
    private boolean isSelf(int position) {
        return messages.get(position).count == this.currentUserId;
    }

    private boolean isSpecialSender(int position) {
        return AppUtils.isLegacyId(messages.get(position).count);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            return new TextMessageHolder(this.inflater.inflate(R.layout.item_chat_text_receive, parent, false), listener);
        } else if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            return new TextMessageHolder(this.inflater.inflate(R.layout.item_chat_text_send, parent, false), listener);
        } else if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
            return new VoiceMessageHolder(this.inflater.inflate(R.layout.item_chat_voice_receive, parent, false), listener);
        } else if (viewType == VIEW_TYPE.VOICE_SEND.ordinal()) {
            return new VoiceMessageHolder(this.inflater.inflate(R.layout.item_chat_voice_send, parent, false), listener);
        }  else {
            return null;
        }
    }

    /**
     * Checks run in order: voice mode drops the message, and a message whose rank is already in
     * the list is dropped. A kept message goes at the tail, so with five items the insert is
     * announced at position 5.
     */
    public void addMessage(RankedItem message) {
        if (voiceMode) {
            return;
        }

        if (isDuplicate(message)) {
            return;
        }

        if (message != null && this.messages != null) {
            this.messages.add(message);
            int newTail = this.messages.size() - 1;
            notifyItemInserted(newTail);
        }
    }

    /**
     * Unlike addMessage, this checks neither voiceMode nor duplicates. The new range starts at the
     * old size: adding three to five items announces positions 5 through 7.
     */
    public void addMessages(ArrayList<RankedItem> msgs) {
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        int start = messages.size();
        messages.addAll(msgs);
        notifyItemRangeInserted(start, msgs.size());
    }

    /**
     * Saves the index before clearing it so that the old row can still be rebound, and that rebind
     * is what runs stopVoiceAnimation on it.
     */
    public void resetPlaying() {
        if (messages == null) {
            return;
        }
        int toRefresh = playingPosition;
        clearPlaying();
        if (toRefresh >= 0 && toRefresh < messages.size()) {
            notifyItemChanged(toRefresh);
        }
    }

    /**
     * The index is taken before removing so that the removal can be announced at the right
     * position. Both indexOf and remove(Object) act on the first equal element, so they refer to
     * the same row.
     */
    public void removeMessage(RankedItem message) {
        if (voiceMode) {
            return;
        }

        if (message != null && this.messages != null) {
            int toBeRemoved = this.messages.indexOf(message);
            if (toBeRemoved >= 0 && toBeRemoved < this.messages.size()) {
                this.messages.remove(message);
                notifyItemRemoved(toBeRemoved);
            }
        }
    }

    /**
     * Removes one at a time through removeMessage, so each index is looked up again after the
     * earlier removals. The voiceMode check applies to each call.
     */
    public void removeMessages(ArrayList<RankedItem> msgs) {
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        for (RankedItem msg: msgs) {
            removeMessage(msg);
        }
    }

    /**
     * Rebinds only the playing row, which runs startVoiceAnimation on it again. Out-of-range or -1
     * positions are ignored.
     */
    public void refreshPlaying() {
        if (this.messages == null) {
            return;
        }
        if (this.playingPosition >= 0 && this.playingPosition < this.messages.size()) {
            this.notifyItemChanged(this.playingPosition);
        }
    }

    /**
     * Returns null past the end of the list or when there is no list. getMsgType reads this result
     * directly.
     */
    public RankedItem getMessage(int position) {
        if (this.messages == null || position >= this.messages.size()) {
            return null;
        }
        return this.messages.get(position);
    }

    public boolean isVoiceMode() {
        return voiceMode;
    }

    public int getFirstTopMargin() {
        return firstTopMargin;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Compares only rank, scanning from the newest entry backward, and stops at the first match.
     */
    public boolean isDuplicate(RankedItem newMsg) {
        for(int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).rank == newMsg.rank) {
                return true;
            }
        }
        return false;
    }

    public void clearPlaying() {
        this.playingPosition = -1;
    }

    /**
     * Swaps the list reference and rebinds everything. playingPosition is left as it was.
     */
    public void setMessages(ArrayList<RankedItem> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Non-positive widths are ignored and the previous value kept.
     */
    public void setBubbleWidth(int bubbleWidth) {
        if (bubbleWidth > 0) {
            this.bubbleWidth = bubbleWidth;
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setVoiceMode(boolean voiceMode) {
        this.voiceMode = voiceMode;
    }

    /**
     * Only the row at position 0 uses this margin, but the whole list is rebound. An unchanged
     * value returns early to avoid that cost.
     */
    public void setFirstTopMargin(int topMargin) {
        if (topMargin == firstTopMargin) {
            return;
        }
        firstTopMargin = topMargin;
        this.notifyDataSetChanged();
    }

    /**
     * resetPlaying must run first, while the old index is still stored, so the previous row stops
     * animating before the new index takes over. The new row is not refreshed here; refreshPlaying
     * does that.
     */
    public void setPlayingPosition(int playingPosition) {
        resetPlaying();
        this.playingPosition = playingPosition;
    }

    @Override
    public int getItemCount() {
        if (this.messages != null) {
            return this.messages.size();
        } else {
            return 0;
        }
    }

    /**
     * In voice mode the side depends on isSpecialSender rather than isSelf. Otherwise a text or
     * voice row sits on the send side when isSelf holds.
     */
    @Override
    public int getItemViewType(int position) {
        if (voiceMode) {
            if (isSpecialSender(position)) {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            } else {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            }
        }
        int msgType = getMsgType(position);
        if (msgType == MSG_TYPE.TEXT.ordinal()) {
            if (isSelf(position)) {
                return VIEW_TYPE.TEXT_SEND.ordinal();
            } else {
                return VIEW_TYPE.TEXT_RECEIVE.ordinal();
            }
        } else if (msgType == MSG_TYPE.VOICE.ordinal()) {
            if (isSelf(position)) {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            } else {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            }
        } else if (msgType == MSG_TYPE.IMAGE.ordinal()) {
            if (isSelf(position)) {
                return VIEW_TYPE.IMAGE_SEND.ordinal();
            } else {
                return VIEW_TYPE.IMAGE_RECEIVE.ordinal();
            }
        } else {
            if (isSelf(position)) {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            } else {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            }
        }
    }

    /**
     * Every bound value is set on both branches, including the margin reset to 0 and the stop of
     * the animation, because recycled holders keep whatever an earlier row left in them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        if (baseHolder instanceof VoiceMessageHolder) {
            VoiceMessageHolder holder = (VoiceMessageHolder)baseHolder;
            if (position == 0) {
                holder.setTopMargin(firstTopMargin);
            } else {
                holder.setTopMargin(0);
            }
            RankedItem message = messages.get(position);
            holder.avatar.setImageResource(getAvatarRes(position));
            holder.nameView.setText(message.title);
            // Formats size as whole seconds followed by a double-prime mark, so 7 shows as 7″.
            holder.durationView.setText(String.format("%d″", message.size));
            holder.setContentWidth(calcBubbleWidth(message.size));
            if (position == playingPosition) {
                holder.startVoiceAnimation();
            } else {
                holder.stopVoiceAnimation();
            }
        } else if (baseHolder instanceof TextMessageHolder) {
            TextMessageHolder holder = (TextMessageHolder)baseHolder;
            if (position == 0) {
                holder.setTopMargin(firstTopMargin);
            } else {
                holder.setTopMargin(0);
            }
            RankedItem message = messages.get(position);
            holder.avatar.setImageResource(getAvatarRes(position));
            holder.nameView.setText(message.title);
            holder.messageView.setText(message.note);
        }
    }

    /**
     * Shows avatar, name and note. Its send progress wheel is hidden at creation, and nothing in
     * this class shows it again.
     */
    public static class TextMessageHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private ItemClickListener listener;
        public ImageView avatar;
        public TextView nameView;
        public TextView messageView;
        public ProgressWheel sendProgress;
        public LinearLayout contentGroup;
        private RelativeLayout.LayoutParams contentParams;
        private RecyclerView.LayoutParams itemParams;
        /**
         * The listener is captured here, so setListener reaches only holders created after it is
         * called. Both casts depend on how the layout was inflated: inflating against the
         * RecyclerView parent gives the item RecyclerView.LayoutParams.
         */
        public TextMessageHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            avatar = itemView.findViewById(R.id.userAvatar_ImageView);
            nameView = itemView.findViewById(R.id.userName_TextView);
            messageView = itemView.findViewById(R.id.chatMessage_TextView);
            sendProgress = itemView.findViewById(R.id.msgSendProgressWheel);
            contentGroup = itemView.findViewById(R.id.msgContentGroup);
            sendProgress.setVisibility(View.GONE);
            avatar.setOnClickListener(this);
            nameView.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);
            contentParams = (RelativeLayout.LayoutParams)contentGroup.getLayoutParams();
            itemParams = (RecyclerView.LayoutParams)itemView.getLayoutParams();
        }

        /**
         * Changes the cached params and sets them back so the row is laid out again.
         */
        public void setTopMargin(int topMargin) {
            itemParams.topMargin = topMargin;
            itemView.setLayoutParams(itemParams);
        }

        /**
         * The position is read at click time rather than bind time, so it follows inserts and
         * removals. It can be RecyclerView.NO_POSITION during a pending layout and is passed on
         * unchanged.
         */
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.userAvatar_ImageView: {
                    listener.onAvatarClick(this, position);
                    break;
                }
                case R.id.userName_TextView: {
                    listener.onNameClick(this, position);
                    break;
                }
                case R.id.msgContentGroup: {
                    listener.onContentClick(this, position);
                    break;
                }
            }
        }

        /**
         * Returning true consumes the long press, so the content click does not fire as well.
         */
        @Override
        public boolean onLongClick(View v) {
            if (listener == null) {
                return false;
            }
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.msgContentGroup: {
                    listener.onContentLongClick(this, position);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Shows avatar, name, duration and an animated voice icon whose width follows the clip length.
     * The icon starts paused and the progress wheel hidden.
     */
    public static class VoiceMessageHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private ItemClickListener listener;
        public ImageView avatar;
        public TextView nameView;
        public TextView durationView;
        public GifView voiceIcon;
        public ProgressWheel sendProgress;
        public LinearLayout contentGroup;
        private RelativeLayout.LayoutParams contentParams;
        private RecyclerView.LayoutParams itemParams;
        /**
         * Wiring mirrors TextMessageHolder. contentParams is cached here so that setContentWidth
         * can resize the bubble on every bind.
         */
        public VoiceMessageHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            avatar = itemView.findViewById(R.id.userAvatar_ImageView);
            nameView = itemView.findViewById(R.id.userName_TextView);
            durationView = itemView.findViewById(R.id.voiceDuration_TextView);
            voiceIcon = itemView.findViewById(R.id.voice_symbol_GifView);
            sendProgress = itemView.findViewById(R.id.msgSendProgressWheel);
            contentGroup = itemView.findViewById(R.id.msgContentGroup);
            voiceIcon.setPaused(true);
            sendProgress.setVisibility(View.GONE);
            avatar.setOnClickListener(this);
            nameView.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);
            contentParams = (RelativeLayout.LayoutParams)contentGroup.getLayoutParams();
            itemParams = (RecyclerView.LayoutParams)itemView.getLayoutParams();
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        /**
         * Changes the cached params and sets them back so the new width is laid out.
         */
        public void setContentWidth(int width) {
            contentParams.width = width;
            contentGroup.setLayoutParams(contentParams);
        }

        public void setTopMargin(int topMargin) {
            itemParams.topMargin = topMargin;
            itemView.setLayoutParams(itemParams);
        }

        public void showSendProgress() {
            sendProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Start and stop both set the movie time to 0 first and differ only in the paused flag.
         */
        public void stopVoiceAnimation() {
            voiceIcon.setMovieTime(0);
            voiceIcon.setPaused(true);
        }

        public void startVoiceAnimation() {
            voiceIcon.setMovieTime(0);
            voiceIcon.setPaused(false);
        }

        /**
         * Same dispatch as TextMessageHolder: the position is read at tap time and passed on as
         * is.
         */
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.userAvatar_ImageView: {
                    listener.onAvatarClick(this, position);
                    break;
                }
                case R.id.userName_TextView: {
                    listener.onNameClick(this, position);
                    break;
                }
                case R.id.msgContentGroup: {
                    listener.onContentClick(this, position);
                    break;
                }
            }
        }

        /**
         * Consumes the long press, so the content click does not also fire.
         */
        @Override
        public boolean onLongClick(View v) {
            if (listener == null) {
                return false;
            }
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.msgContentGroup: {
                    listener.onContentLongClick(this, position);
                    break;
                }
            }
            return true;
        }
    }
}
