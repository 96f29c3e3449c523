/*
 * Binds a list of TextStyle chat entries to RecyclerView rows, one TextView per row. The list is
 * held by reference and read on every bind, so whoever owns it changes it and notifies the
 * adapter. A null list shows no rows.
 */
package com.bradedex.xz_cidao.module.liveplayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.liveroom.model.TextStyle;

import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<TextStyle> messages;

    public ChatMessageAdapter(final Context ctx, final List<TextStyle> msgs) {
        this.context = ctx;
        this.messages = msgs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_live_chat_msg_list, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.messages != null ? this.messages.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        if (!(holder instanceof MessageViewHolder)) {
            return;
        }

        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        TextStyle msg = this.messages.get(position);
        // A null message or one with an empty subtitle leaves the row blank, so a recycled
        // holder does not keep the text it showed before.
        messageViewHolder.messageTextView.setText("");
        if (msg == null) {
            return;
        }

        if (TextUtils.isEmpty(msg.getSubtitle())) {
            return;
        }

        // An empty label shows the subtitle alone; otherwise label and subtitle are joined with a
        // full-width colon, so label "host" and subtitle "hi" give "host：hi".
        String text = TextUtils.isEmpty(msg.getLabel()) ? String.format("%s", msg.getSubtitle()) : String.format("%s：%s", msg.getLabel(), msg.getSubtitle());
        messageViewHolder.messageTextView.setText(text);
        // Color is set only on rows that get text, so a blank row keeps whatever color its
        // recycled view had.
        messageViewHolder.messageTextView.setTextColor(msg.getTextColor());
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageTextView;

        public MessageViewHolder(View v) {
            super(v);
            // Looked up once per holder so every later bind reuses the same TextView.
            messageTextView = v.findViewById(R.id.messageTextView);
        }
    }
}
