/*
 * Shows a list of preset chat messages in a PopupWindow and reports the tapped entry and each
 * dismissal to a PresetListener. The constructor builds the popup, its RecyclerView and adapter
 * once; showPopup and dismissPopup only open and close that same window. The inner adapter and
 * view holder read the list and listener from the outer object, so the list passed in stays the
 * data source for every bind and click.
 */
package com.bradedex.xz_cidao.module.liveplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import java.util.List;

public class PresetMsgPopup {
    private Context context;
    private PopupWindow popup;
    private RecyclerView recyclerView;
    private PresetAdapter presetAdapter;
    /**
     * Held by reference; the adapter's count, binds and clicks all read it directly.
     */
    private List<String> presetMsgs;
    private PresetListener listener;

    public PresetMsgPopup(Context ctx, List<String> msgs) {
        context = ctx;
        presetMsgs = msgs;
        setupPopup();
    }

    private void setupPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_live_room_preset_msg, null, false);
        recyclerView = view.findViewById(R.id.presetMsgRecyclerView);
        presetAdapter = new PresetAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(presetAdapter);

        // Sized to its content; being focusable with a transparent background and outside touch
        // enabled lets a touch outside the popup or the back key close it.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);

        // onDismiss fires on every dismiss: dismissPopup(), outside taps and back.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    public boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    public void setListener(final PresetListener listener) {
        this.listener = listener;
    }

    public void showPopup(final View parent, final int gravity, final int x, final int y) {
        // Calls while already showing are ignored, so the window is never shown twice.
        if (popup != null && !popup.isShowing()) {
            popup.showAtLocation(parent, gravity, x, y);
        }
    }

    public interface PresetListener {
        void onPresetClick(final int index, final String msg);
        void onDismiss();
    }

    class PresetAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PresetViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_room_preset_msg_list, parent, false));
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty popup.
            return presetMsgs != null ? presetMsgs.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PresetViewHolder) {
                PresetViewHolder viewHolder = (PresetViewHolder)holder;
                viewHolder.presetMsgTextView.setText(presetMsgs.get(position));
            }
        }
    }

    class PresetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView presetMsgTextView;

        public PresetViewHolder(View v) {
            super(v);
            presetMsgTextView = v.findViewById(R.id.presetMsgTextView);

            // The whole row is the click target, not only the text.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Position at tap time; index and string go to the listener, and the popup stays
                // open unless the listener closes it.
                int index = getAdapterPosition();
                listener.onPresetClick(index, presetMsgs.get(index));
            }
        }
    }
}
