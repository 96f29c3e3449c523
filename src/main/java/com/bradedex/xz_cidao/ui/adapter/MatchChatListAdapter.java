/*
 * Feeds a RecyclerView with chat rows from a list of ChatMessage, choosing a receive or send
 * layout by comparing each sender's userId with the current user, and a text or voice holder by
 * whether the duration is zero. Each bind hides every optional part of the reused holder, then
 * shows an image or furigana text, send status, an optional translation and, on the playing voice
 * row, a speaker icon and bubble animation timed by AudioPlayer. playingPosition, playingState and
 * translationPosition hold that selection; their setters issue the matching notify calls. Holder
 * clicks go to an OnChatItemClickListener with the adapter position.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;
import com.bradedex.xz_cidao.ui.widget.bubble.BubbleLayout;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import java.io.File;
import java.util.ArrayList;

public class MatchChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The ordinals of these constants are the int view types returned by getItemViewType and
     * matched in onCreateViewHolder, so reordering them changes which layout each int stands for.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE, TEXT_SEND, VOICE_RECEIVE, VOICE_SEND, IMAGE_RECEIVE, IMAGE_SEND;
    }

    /**
     * getMessageType maps a duration of zero to TEXT and any other duration to VOICE.
     */
    public enum MSG_TYPE {
        TEXT, VOICE, IMAGE;
    }

    /**
     * Held by reference, not copied: addMessage, insertMessage and the removals change the
     * caller's list directly, and each change is followed by its matching notify call.
     */
    private ArrayList<ChatMessage> messages;
    private Context context;
    private LayoutInflater inflater;
    private int maxBubbleLength = 300;
    /**
     * Read once in the constructor; isSelfMessage compares each message's userId with it to pick
     * the send or receive layout.
     */
    private int currentUserId = -1;
    /**
     * Applied only to the row at position 0; the initial value comes from a dimension resource
     * read in the constructor.
     */
    private int baseTopMargin = 0; // px
    private OnChatItemClickListener itemListener;
    /**
     * -1 means no row is playing; it is range-checked against the list before every notify that
     * uses it.
     */
    private int playingPosition = -1; // 正在播放动画的消息位置
    /**
     * Row whose translation is shown, or -1 for none; setTranslationPosition stores only rows that
     * carry a non-empty translation.
     */
    private int translationPosition = -1;
    /**
     * -1 hides the speaker icon and bubble animation on the playing row; 0 shows the idle icon
     * (STATE_IDLE) and 1 the playing icon (STATE_PLAYING).
     */
    private int playingState = -1;
    // 气泡可用宽度划分的份数
    private static final int BUBBLE_WIDTH_UNITS = 60;


    /**
     * The Context must be an Activity, since calcBubbleWidth and every ChatViewHolder cast it to
     * Activity to read the screen width.
     */
    public MatchChatListAdapter(Context context, ArrayList<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
        this.currentUserId = SyncManagerHolder.getInstance().getUserId();
        baseTopMargin = (int) this.context.getResources().getDimension(R.dimen.talk_room_dialog_chat_list_base_top_margin);
    }


    /**
     * Width grows by one sixtieth of the usable width per unit of length above a minimum, capped
     * at usable width plus that minimum. Example: screen 1080 px and reserved width 180 give
     * usable 900 and unit 15; with minimum 120, length 20 gives 15*20+120 = 420, while length 70
     * gives 1170 and is capped to 1020.
     */
    private int calcBubbleWidth(int length) {
        int cannotUseWidthDp = (int) (AppUtils.getScreenWidth((Activity) context) - context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));
        int bubbleMinLengthDp = (int) context.getResources().getDimension(R.dimen.chat_bubble_min_length);
        int maxWidth = cannotUseWidthDp + bubbleMinLengthDp;
        int unitWidth = cannotUseWidthDp / BUBBLE_WIDTH_UNITS;
        return Math.min(unitWidth * length + bubbleMinLengthDp, maxWidth);
    }


    /**
     * Any non-zero duration marks a voice row, even when the message also has text.
     */
    private int getMessageType(int position) {
        if (this.getMessage(position).duration == 0F) {
            return MSG_TYPE.TEXT.ordinal();
        } else {
            return MSG_TYPE.VOICE.ordinal();
        }
    }


    /**
     * Duplicates are found by lineIndex through hasMessage, so a second message with an existing
     * lineIndex is dropped without notice.
     */
    public void addMessage(ChatMessage message) {
        if(this.hasMessage(message))
            return;

        if(message == null || messages == null)
            return;

        messages.add(message);
        // The new item is the last element, so its index is size - 1.
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Appends the whole batch in one step and notifies it as a single inserted range.
     */
    public void addMessages(ArrayList<ChatMessage> messages) {
        if(messages == null || messages.isEmpty())
            return;

        this.messages.addAll(messages);
        // The range starts at the new size minus the batch size, which is the old size; 10 rows
        // plus 3 new ones give notifyItemRangeInserted(10, 3).
        notifyItemRangeInserted(this.messages.size() - messages.size(), messages.size());
    }

    public void clearPlayingPosition() {
        if(this.messages == null)
            return;

        // The old position must be read before resetPlayingState clears it; otherwise the row that
        // was playing would not be redrawn and would keep its speaker icon and animation.
        int oldPosition = playingPosition;
        resetPlayingState();
        if(oldPosition >= 0 && oldPosition < messages.size())
            notifyItemChanged(oldPosition);
    }

    public void removeMessage(ChatMessage message) {
        if(message == null || messages == null) {
            return;
        }

        // indexOf and remove both match by equals, so the index notified is that of the element
        // actually removed.
        int position = messages.indexOf(message);

        if(position >= 0 && position < messages.size()) {
            messages.remove(message);
            notifyItemRemoved(position);
        }
    }

    public void removeMessages(ArrayList<ChatMessage> messages) {
        if(messages == null || messages.isEmpty())
            return;

        // Each removal notifies on its own, and indexOf runs against the list as already shrunk,
        // so every notified position matches the current list.
        for(ChatMessage message : messages) {
            removeMessage(message);
        }
    }

    public void refreshPlayingItem() {
        if(messages == null)
            return;

        // Rebinds only the playing row so it picks up the current playingState and the latest
        // AudioPlayer progress.
        if(playingPosition >= 0 && playingPosition < messages.size())
            notifyItemChanged(playingPosition);
    }

    /**
     * Returns null past the end of the list or when no list is set.
     */
    public ChatMessage getMessage(int position) {
        if(messages != null && position < messages.size()) {
            return messages.get(position);
        } else {
            return null;
        }
    }

    public int getBaseTopMargin() {
        return baseTopMargin;
    }
    public int getPlayingPosition() {
        return playingPosition;
    }
    /**
     * Clears the selection and redraws only the row that showed a translation, which then hides it
     * when rebound.
     */
    public void resetTranslationPosition() {
        int oldTranslationPosition = translationPosition;
        clearTranslationPosition();
        if(oldTranslationPosition >= 0 && oldTranslationPosition < getItemCount()) {
            notifyItemChanged(oldTranslationPosition);
        }
    }

    /**
     * position follows ArrayList.add rules: 0 through size inclusive, else
     * IndexOutOfBoundsException. Messages whose lineIndex already exists are ignored, as in
     * addMessage.
     */
    public void insertMessage(ChatMessage message, int position) {
        if(this.hasMessage(message) || messages == null || message == null)
            return;

        messages.add(position, message);
        notifyItemInserted(position);
    }
    /**
     * Two messages count as the same when their lineIndex values are equal; the scan runs from the
     * last entry backwards.
     */
    public boolean hasMessage(ChatMessage message) {
        for(int i=messages.size()-1;i>=0;i--) {
            if(messages.get(i).lineIndex == message.lineIndex) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only resets the field; unlike resetTranslationPosition, no row is redrawn.
     */
    public void clearTranslationPosition() {
        translationPosition = -1;
    }
    /**
     * Only resets the fields; callers that need the previous row redrawn go through
     * clearPlayingPosition.
     */
    public void resetPlayingState() {
        playingPosition = -1;
        playingState = -1;
    }
    /**
     * Replaces the list reference and redraws every row; playing and translation positions are
     * kept and are still range-checked against the new list where used.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }
    /**
     * Non-positive values are ignored and the previous value, 300 by default, stays.
     */
    public void setMaxBubbleLength(int maxBubbleLength) {
        if (maxBubbleLength <= 0) return;
        this.maxBubbleLength = maxBubbleLength;
    }

    public void setItemListener(OnChatItemClickListener itemListener) {
        this.itemListener = itemListener;
    }
    public void setBaseTopMargin(int baseTopMargin) {
        // Skipping an unchanged margin avoids a full redraw, since only row 0 uses it.
        if(baseTopMargin == this.baseTopMargin)
            return;

        this.baseTopMargin = baseTopMargin;
        notifyDataSetChanged();
    }
    /**
     * clearPlayingPosition redraws the previous row first; the new row gets state -1, so it shows
     * no icon until a state is set and the row is redrawn, for example through showVoicePlayIcon.
     */
    public void setPlayingPosition(int playingPosition) {
        clearPlayingPosition();
        this.playingPosition = playingPosition;
        this.playingState = -1;
    }

    // 只有带翻译的消息才能显示翻译，否则清除翻译位置
    public void setTranslationPosition(int translationPosition) {
        // Out-of-range positions are ignored and leave the current selection as it is.
        if(translationPosition >= 0 && translationPosition < messages.size()) {
            ChatMessage message = messages.get(translationPosition);
            if(message != null && !TextUtils.isEmpty(message.translation)) {
                this.translationPosition = translationPosition;
                // A full redraw is used because the previously selected row must also hide its
                // translation, and its index is not kept here.
                notifyDataSetChanged();
            } else {
                resetTranslationPosition();
            }
        }
    }

    // getItemCount方法是为了获取adapter总共有多少个item，这个item等于你list的长度
    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    // 当缺少一个ViewHolder的时候拿这个方法创建一个ViewHolder，onCreateViewHolder方法返回的RecyclerView.ViewHolder类型，
    // 是ViewHolder类型的（或者ViewHolder的子类），也就是说你要创建个ViewHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Text and voice holders share the same receive and send layouts; the holder class only
        // decides which extra parts onBindViewHolder handles. Any other view type, the image ones
        // included, falls through to null.
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            View previewView = inflater.inflate(R.layout.item_talk_room_dialog_chat_receive, parent, false);
            return new TextChatViewHolder(previewView, itemListener);
        }

        if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            View previewView = inflater.inflate(R.layout.item_talk_room_dialog_chat_send, parent, false);
            return new TextChatViewHolder(previewView, itemListener);
        }
        if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
            View previewView = inflater.inflate(R.layout.item_talk_room_dialog_chat_receive, parent, false);
            return new VoiceChatViewHolder(previewView, itemListener);
        }

        if (viewType == VIEW_TYPE.VOICE_SEND.ordinal()) {
            View previewView = inflater.inflate(R.layout.item_talk_room_dialog_chat_send, parent, false);
            return new VoiceChatViewHolder(previewView, itemListener);
        }


        return null;
    }

    /**
     * Stores the state without redrawing; pair it with refreshPlayingItem, or use
     * showStandardVoiceIcon and showVoicePlayIcon, which redraw the row themselves.
     */
    public void setPlayingState(int playingState) {
        this.playingState = playingState;
    }


    /**
     * Passes the current playing position, so the range checks in applyPlayingState test the same
     * value twice and the call stores the state and redraws that one row.
     */
    private void updatePlayingIcon(int state) {
        applyPlayingState(getPlayingPosition(), state);
    }

    /**
     * State 0 equals ChatViewHolder.STATE_IDLE, drawn with the standard speaker icon.
     */
    public void showStandardVoiceIcon() {
        updatePlayingIcon(0);
    }

    /**
     * State 1 equals ChatViewHolder.STATE_PLAYING, drawn with the playing icon.
     */
    public void showVoicePlayIcon() {
        updatePlayingIcon(1);
    }

    /**
     * Expects a valid position; List.get throws IndexOutOfBoundsException otherwise.
     */
    private boolean isSelfMessage(int position) {
        return messages.get(position).userId == currentUserId;
    }

    @Override
    public int getItemViewType(int position) {

        // Example: a message with duration 0 from another user yields TEXT and then TEXT_RECEIVE;
        // the same message from currentUserId yields TEXT_SEND.
        int messageType = getMessageType(position);

        if (messageType == MSG_TYPE.TEXT.ordinal()) {
            if (!isSelfMessage(position)) {
                return VIEW_TYPE.TEXT_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.TEXT_SEND.ordinal();
            }

        } else if (messageType == MSG_TYPE.VOICE.ordinal()) {

            if (!isSelfMessage(position)) {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            }
        } else if (messageType == MSG_TYPE.IMAGE.ordinal()) {
            if (!isSelfMessage(position)) {
                return VIEW_TYPE.IMAGE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.IMAGE_SEND.ordinal();
            }
        } else {
            // Any other message type falls back to the voice layouts.
            if (!isSelfMessage(position)) {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            }
        }
    }


    /**
     * Does nothing unless both the given position and the stored playingPosition lie inside the
     * list; with playingPosition -1 the state is not even stored.
     */
    private void applyPlayingState(int newPlayingPosition, int state) {
        if(newPlayingPosition < 0 || newPlayingPosition >= getItemCount())
            return;

        int oldPlayingPosition = this.playingPosition;
        if(oldPlayingPosition < 0 || oldPlayingPosition >= getItemCount())
            return;

        this.setPlayingState(state);
        // Redraws the stored playing row, whose bind reads playingState to choose the icon.
        notifyItemChanged(oldPlayingPosition);
    }

    // 用于将上面的view与数据联系对应起来
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each holder created here is a TextChatViewHolder or VoiceChatViewHolder, both
        // ChatViewHolder subclasses, so this branch runs for every row.
        if(holder instanceof ChatViewHolder) {
            ChatViewHolder chatViewHolder = (ChatViewHolder)holder;

            // 设置头部间距
            chatViewHolder.setTopMargin(position == 0 ? baseTopMargin : 0);

            final ChatMessage message = messages.get(position);

            // 显示头像
            chatViewHolder.bindAvatar(message.avatar, message.roleAvatar);

            // 隐藏所有消息，一条只显示一种类型的消息
            chatViewHolder.voicePromptView.setVisibility(View.GONE);
            // Holders are reused across rows, so every optional part is hidden first and only what
            // this message needs is shown again below.
            chatViewHolder.imageView.setVisibility(View.GONE);
            chatViewHolder.chatContainer.setVisibility(View.GONE);
            chatViewHolder.borderLine.setVisibility(View.GONE);
            chatViewHolder.translationView.setVisibility(View.GONE);
            chatViewHolder.voiceSymbolView.setVisibility(View.GONE);


            // An image URL wins over text: a message with both shows only the image. Its content
            // padding is removed here, and the text branch sets it back because a recycled holder
            // may still carry the zero padding.
            if (!TextUtils.isEmpty(message.imageUrl)) {
                chatViewHolder.bindImage(message.imageUrl);
                // 去除内容边距
                chatViewHolder.contentGroup.setPadding(0, 0, 0, 0);

            } else if (!TextUtils.isEmpty(message.text)) {
                chatViewHolder.bindSentenceText(message.text);
                // Dimension values are truncated to whole pixels by the int cast.
                int paddingLeft = (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_left);
                int paddingTop = (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_top);
                int paddingRight = (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_right);
                int paddingBottom = (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_bottom);
                chatViewHolder.contentGroup.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }


            // 1 shows the progress wheel, 2 the error icon; any other value hides both.
            int status = message.sendState;
            switch (status) {
                case 1:
                    chatViewHolder.showSending();
                    break;
                case 2:
                    chatViewHolder.showSendError();
                    break;
                default:
                    chatViewHolder.hideSendError();
                    chatViewHolder.hideProgress();
                    break;
            }
            // A translation appears only on the selected row (text or voice), only for non-image
            // messages, and only when the text is non-empty. Every other row hides it so a
            // recycled holder does not keep one.
            if(!TextUtils.isEmpty(message.imageUrl) ||
                    position != translationPosition ||
                    TextUtils.isEmpty(message.translation)) {
                chatViewHolder.hideTranslation();
            } else {
                chatViewHolder.showTranslationText(message.translation);
            }
        }

        ChatMessage message = messages.get(position);


        if (holder instanceof TextChatViewHolder) {
            TextChatViewHolder viewHolder = (TextChatViewHolder) holder;
            if (!TextUtils.isEmpty(message.text)) {
                viewHolder.bindSentenceText(message.text);
            }
        } else if (holder instanceof VoiceChatViewHolder) {
            VoiceChatViewHolder viewHolder = (VoiceChatViewHolder) holder;
            // Only the row at playingPosition with a state other than -1 shows the icon and
            // animation; every other voice row is reset so a recycled holder stops any bubble
            // animation left from its previous row.
            if (position != playingPosition || playingState == -1) {
                // 隐藏声音标记
                viewHolder.hideVoiceIcon();
                // 隐藏气泡动画
                viewHolder.resetBubbleAnimation();


            } else {
                  // 显示按点发音还是按语音发音
                  if(message.showVoicePrompt) {
                      // The prompt was hidden at the top of this method, so it stays hidden unless
                      // this message asks for it.
                      viewHolder.voicePromptView.setVisibility(View.VISIBLE);
                  }
                  // 显示喇叭的播放状态
                  viewHolder.showVoiceState(playingState);
                  // 播放气泡动画
                  viewHolder.startBubbleAnimation(AudioPlayer.getInstance().getPosition(), AudioPlayer.getInstance().getDuration());
            }

        }
    }

    public class TextChatViewHolder extends ChatViewHolder {

        /**
         * Text holders never show the speaker icon or bubble animation, because the voice branch
         * of onBindViewHolder runs only for VoiceChatViewHolder.
         */
        public TextChatViewHolder(View itemView, OnChatItemClickListener clickListener) {
            super(itemView, clickListener);

            // 隐藏标注信息
            voicePromptView.setVisibility(View.GONE);
            // 隐藏喇叭图标
            voiceSymbolView.setVisibility(View.GONE);
            // 隐藏图片
            imageView.setVisibility(View.GONE);

        }

    }

    /**
     * Adds no fields; onBindViewHolder's instanceof check uses this class to run the speaker icon
     * and bubble animation logic.
     */
    public class VoiceChatViewHolder extends ChatViewHolder {

        public VoiceChatViewHolder(View itemView, OnChatItemClickListener clickListener) {
            super(itemView, clickListener);
        }

    }


    /**
     * Looks up every part of the inflated layout once, hides the optional parts and handles clicks
     * and long clicks itself; the adapter's bind code then switches parts on per message. Being an
     * inner class, it reads the adapter's context.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private OnChatItemClickListener clickListener;
        public ImageView avatarView;
        public ProgressWheel sendProgressWheel;
        public ImageView sendErrorView;
        public LinearLayout contentGroup;
        public BubbleLayout bubbleLayout;
        public BubbleLayout imageBubbleLayout;
        public TextView voicePromptView;  // 标识发音方式，按点发音或按语音发音
        public SimpleDraweeView imageView;   // 显示图片
        public LinearLayout chatContainer;    // 日语信息容器
        public SentenceFuriganaView furiganaView;  // 汉字标音
        public View borderLine;
        public TextView translationView;
        public ImageView voiceSymbolView;   // 喇叭图标

        /**
         * Values of playingState given to showVoiceState; the adapter's -1 means no icon is shown
         * at all.
         */
        public static final int STATE_IDLE = 0;
        public static final int STATE_PLAYING = 1;

        /**
         * Taken from itemView after inflation with the RecyclerView as parent, which supplies
         * RecyclerView.LayoutParams; setTopMargin edits this same object.
         */
        private RecyclerView.LayoutParams layoutParams;    // 相当于CSS设置Item_view的样式

        public ChatViewHolder(View itemView, OnChatItemClickListener clickListener) {
            super(itemView);

            this.clickListener = clickListener;

            // 初始化Item View
            avatarView = (ImageView)itemView.findViewById(R.id.userAvatar_ImageView);
            // These casts must hold in both the receive and send layouts, since each holder class
            // is created with either one.
            sendProgressWheel = (ProgressWheel)itemView.findViewById(R.id.msgSendProgressWheel);
            sendErrorView = (ImageView)itemView.findViewById(R.id.msgSendError);
            contentGroup = (LinearLayout)itemView.findViewById(R.id.msgContentGroup);
            bubbleLayout = (BubbleLayout)itemView.findViewById(R.id.msgContentBubbleLayout);
            imageBubbleLayout = (BubbleLayout)itemView.findViewById(R.id.imageContentBubbleLayout);

            voicePromptView = (TextView)itemView.findViewById(R.id.voicePrompt_TextView);
            imageView = (SimpleDraweeView)itemView.findViewById(R.id.imageMessage_DraweeView);
            chatContainer = (LinearLayout)itemView.findViewById(R.id.chatMessageContainer);
            furiganaView = (SentenceFuriganaView)itemView.findViewById(R.id.chatMessage_FuriganaView);
            borderLine = itemView.findViewById(R.id.borderLine_View);
            translationView = (TextView)itemView.findViewById(R.id.translationText_TextView);
            voiceSymbolView = (ImageView)itemView.findViewById(R.id.voice_symbol_ImageView);
            // 隐藏不用的View元素
            voicePromptView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            chatContainer.setVisibility(View.GONE);
            borderLine.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
            voiceSymbolView.setVisibility(View.GONE);
            imageBubbleLayout.setVisibility(View.GONE);
            sendProgressWheel.setVisibility(View.GONE);
            sendErrorView.setVisibility(View.GONE);
            // 添加事件监听
            sendErrorView.setOnClickListener(this);
            avatarView.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);

            // 初始化布局
            layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Text and translation share one maximum width: screen width minus a reserved
            // dimension, for example 1080 - 200 = 880 px.
            int maxTextViewLength = AppUtils.getScreenWidth((Activity) context)
                    - (int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_text_msg_cannot_use_width);
            furiganaView.setMaxWidth(maxTextViewLength);
            translationView.setMaxWidth(maxTextViewLength);
        }


        /**
         * The ratio is width / height raised to at least 1.4, so square and tall images are drawn
         * wider than high. Example: 600x800 gives 0.75, raised to 1.4; 1600x900 gives about 1.78,
         * kept as is.
         */
        private void setImageAspectRatio(SimpleDraweeView draweeView, int width, int height) {
            final float MAX_SCALE = 1.4f;
            float ratio = width * 1.0F / height;
            ratio = Math.max(MAX_SCALE, ratio);
            if (draweeView == null || ratio <= 0) {
                return;
            }
            draweeView.setAspectRatio(ratio);
        }


        public void hideProgress() {
            sendProgressWheel.setVisibility(View.GONE);
        }
        public void hideSendError() {
            sendErrorView.setVisibility(View.GONE);
        }
        public void hideTranslation() {
            borderLine.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
        }
        public void hideVoiceIcon() {
            voiceSymbolView.setVisibility(View.GONE);
        }
        /**
         * Setting the params again makes the view lay itself out anew so the margin takes effect.
         */
        public void setTopMargin(int margin) {
            layoutParams.topMargin = margin;
            itemView.setLayoutParams(layoutParams);
        }
        /**
         * avatar names a built-in drawable and takes precedence; headUrl is used only when avatar
         * is empty, and with neither the default icon is shown.
         */
        public void bindAvatar(String avatar, String headUrl) {

            // Clearing the tag on every bind voids any download started for this holder's previous
            // message, because that download's callback checks the tag.
            avatarView.setTag(null);
            // 加载默认头像图标
            if(TextUtils.isEmpty(avatar) && TextUtils.isEmpty(headUrl)) {
                avatarView.setImageResource(R.drawable.ic_default_avatar);
                return;
            }

            if(!TextUtils.isEmpty(avatar)) {
                // resId 0 means no drawable was found for that name, so the default icon is used.
                int resId = AppUtils.getDrawableResId(avatar);
                if(resId != 0) {
                    // 加载内置头像
                    avatarView.setImageResource(resId);
                } else {
                    // 加载默认头像
                    avatarView.setImageResource(R.drawable.ic_default_avatar);
                }
            }
            else if(!TextUtils.isEmpty(headUrl)) {
                // The download is written to this local path, so later binds read the file
                // directly without downloading again.
                final String localPath = AudioPlayer.resolvePath(headUrl);
                File headFile = new File(localPath);
                if(headFile.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(headFile.getAbsolutePath());
                    avatarView.setImageBitmap(bmp);
                } else {
                    avatarView.setImageResource(R.drawable.ic_default_avatar);
                    // The tag records which file this holder is waiting for.
                    avatarView.setTag(localPath);
                    new ActivityTalkRoomDialog.AvatarLoadTask(headUrl, localPath, new Runnable() {
                        @Override
                        public void run() {
                            // By the time the download finishes the holder may have been rebound
                            // to another message; a changed tag means this result is dropped.
                            if(!localPath.equals(avatarView.getTag()))
                                return;
                            File downloadHeadFile = new File(localPath);
                            if(downloadHeadFile.exists()) {
                                Bitmap bmp = BitmapFactory.decodeFile(downloadHeadFile.getAbsolutePath());
                                avatarView.setImageBitmap(bmp);
                            } else {
                                // 加载默认头像图标
                                avatarView.setImageResource(R.drawable.ic_default_avatar);
                            }
                        }
                    }).execute();
                }
            }

        }
        /**
         * Prefers a local file at the path resolved from imageUrl and falls back to the URI from
         * ZzvHolder's index.
         */
        public void bindImage(String imageUrl) {
            if(!TextUtils.isEmpty(imageUrl)) {
                if (imageView != null) {

                    imageView.setVisibility(View.VISIBLE);

                    Uri uri;
                    // 按照约定将发送的图片进行了命名（即imageUrl），在加载图片时先检查本地相同命名的图片是否存在，存在直接引用
                    String localPath = AudioPlayer.resolvePath(imageUrl);
                    File imageFile = new File(localPath);
                    if (imageFile.exists()) {
                        uri = Uri.fromFile(imageFile);
                    } else {
                        uri = Uri.parse(ZzvHolder.getIndex().getPlayablePath(imageUrl));
                    }

                    // A new hierarchy is built on every bind: fit-center scaling with rounded
                    // corners of 5 dp.
                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .setRoundingParams(new RoundingParams().setCornersRadius(AppUtils.dpToPx(context, (float) 5.0)))
                            .build();
                    // 设置缩放方式和圆角效果
                    imageView.setHierarchy(hierarchy);
                    BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(
                                String id,
                                @Nullable ImageInfo imageInfo,
                                @Nullable Animatable anim) {
                            // Without image details the view keeps its current size.
                            if (imageInfo == null) {
                                return;
                            }
                            int maxWidth = AppUtils.getScreenWidth((Activity) context)
                                    - (int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_image_msg_cannot_use_width);
                            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                            // Width is fixed to screen width minus a reserved dimension; the
                            // height then follows from the aspect ratio set next.
                            l.width = maxWidth;
                            imageView.setLayoutParams(l);
                            setImageAspectRatio(imageView, imageInfo.getWidth(), imageInfo.getHeight());
                        }
                    };
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setControllerListener(listener)
                            .setUri(uri)
                            .build();
                    imageView.setController(controller);
                }
            }
        }
        /**
         * The two send indicators exclude each other; each show method hides the other one.
         */
        public void showSending() {
            sendProgressWheel.setVisibility(View.VISIBLE);
            sendErrorView.setVisibility(View.GONE);
        }
        public void showSendError() {
            sendErrorView.setVisibility(View.VISIBLE);
            sendProgressWheel.setVisibility(View.GONE);
        }
        /**
         * Ruby markup is simplified by FuriganaUtils before drawing, and the translation view's
         * paint supplies the text style. Empty text leaves the container hidden.
         */
        public void bindSentenceText(String sentence) {
            if(!TextUtils.isEmpty(sentence) && furiganaView != null) {
                String simpleStr = FuriganaUtils.simplifyRubyMarkup(sentence);
                furiganaView.setRubyText(translationView.getPaint(), simpleStr, -1, -1);
                chatContainer.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Empty text leaves the translation hidden; the border line is shown together with the
         * translation.
         */
        public void showTranslationText(String translationContent) {
            if(TextUtils.isEmpty(translationContent))
                return;

            translationView.setText(translationContent);
            borderLine.setVisibility(View.VISIBLE);
            translationView.setVisibility(View.VISIBLE);
        }
        /**
         * Any state other than STATE_IDLE shows the playing icon.
         */
        public void showVoiceState(int state) {
            voiceSymbolView.setVisibility(View.VISIBLE);
            if(state == STATE_IDLE) {
                // 设置喇叭图标
                voiceSymbolView.setImageResource(R.drawable.ic_standard_voice_symbol);
            } else if(state == STATE_PLAYING) {
                voiceSymbolView.setImageResource(R.drawable.ic_voice_play);
            } else {
                voiceSymbolView.setImageResource(R.drawable.ic_voice_play);
            }
        }
        /**
         * An image message animates imageBubbleLayout, which is visible only while animating, so
         * its visibility tells which bubble to stop.
         */
        public void resetBubbleAnimation() {
            if(imageBubbleLayout.getVisibility() == View.VISIBLE) {
                imageBubbleLayout.stopAnimation();
                imageBubbleLayout.setVisibility(View.GONE);
            } else {
                bubbleLayout.stopAnimation();
            }
        }
        /**
         * position and duration come from AudioPlayer, and the third argument is the time left:
         * position 1200 and duration 5000 give 3800. The image bubble is chosen when imageView is
         * visible, which bindImage arranges for image messages.
         */
        public void startBubbleAnimation(int position, int duration) {
            if(imageView.getVisibility() == View.VISIBLE) {
                imageBubbleLayout.startResumableAnimation(position, duration, duration - position);
                imageBubbleLayout.setVisibility(View.VISIBLE);
            } else {
                bubbleLayout.startAnimation(position, duration, duration - position);
            }
        }

        @Override
        public void onClick(View v) {
            if(clickListener    == null)
                return;

            // May be RecyclerView.NO_POSITION (-1) when the row has been removed and layout has
            // not yet run; it is passed on without a check.
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.userAvatar_ImageView: // 点击头像
                    clickListener.onAvatarClick(this, position);
                    break;
                case R.id.userName_TextView:    // 点击用户名
                    clickListener.onUserNameClick(this, position);
                    break;
                case R.id.msgContentGroup:  // 点击消息内容
                    clickListener.onContentClick(this, position);
                    break;
                case R.id.msgSendError:
                    clickListener.onSendErrorClick(this, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false without a listener lets the long click go on to other handlers;
            // otherwise true consumes it, even for ids not matched below.
            if(clickListener == null)
                return false;

            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.msgContentGroup:  // 长按消息内容
                    clickListener.onContentLongClick(this, position);
                    break;
            }
            return true;
        }

    }

    /**
     * Each callback receives the holder and the position that holder reported through
     * getAdapterPosition.
     */
    public interface OnChatItemClickListener {
        void onAvatarClick(RecyclerView.ViewHolder viewHolder, int position);
        void onUserNameClick(RecyclerView.ViewHolder viewHolder, int position);
        void onContentClick(RecyclerView.ViewHolder viewHolder, int position);
        void onContentLongClick(RecyclerView.ViewHolder viewHolder, int position);
        void onSendErrorClick(RecyclerView.ViewHolder viewHolder, int position);
    }
}
