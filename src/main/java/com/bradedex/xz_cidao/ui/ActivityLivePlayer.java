/*
 * Joins a live class room and plays its stream beside a chat list. onCreate reads the room info,
 * decides from the talk-banned list whether this user may write, builds the chat list over the
 * messages list, then has LivePlayerHelper join the room before playback starts. Text from the
 * preset popup or the input dialog goes through sendMessage, while helper callbacks add teacher
 * entry, exit and other users' messages through addMessage. onCancel and onRefresh stop and
 * restart playback, and onDestroy leaves the room and releases the helper.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.livecallback.LiveCallback;
import com.bradedex.xz_cidao.module.liveplayer.ChatMessageAdapter;
import com.bradedex.xz_cidao.module.liveplayer.LiveChatInputDialog;
import com.bradedex.xz_cidao.module.liveplayer.LivePlayerHelper;
import com.bradedex.xz_cidao.module.liveplayer.PresetMsgPopup;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;
import com.bradedex.xz_cidao.module.liveroom.model.TextStyle;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live class screen: plays the room's live URL (extra VAL_LIVE_ROOM_INFO) and keeps the room chat.
 * Messages go out through LivePlayerHelper (the server's group message command); messages of
 * others come in as the helper's room actions. A user on the room's talk-banned list can watch but
 * not write.
 */
public class ActivityLivePlayer extends AppCompatActivity implements LiveCallback {
    private LiveRoomInfo roomInfo;
    private LivePlayerHelper helper;
    private VideoView videoView;
    private TextView statusTextView;
    /**
     * Backing list of the chat adapter; each entry is appended only through addMessage, so the
     * adapter is told of every insert.
     */
    private final List<TextStyle> messages = new ArrayList<>();
    private ChatMessageAdapter chatAdapter;
    private RecyclerView chatRecyclerView;
    private PresetMsgPopup presetMsgPopup;
    /**
     * Decided once in onCreate and not changed afterwards; both chat buttons check it before
     * opening anything.
     */
    private boolean talkEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);
        roomInfo = (LiveRoomInfo) getIntent().getSerializableExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO");
        // Without room info there is nothing to play or join, so the screen closes before the
        // helper is made; this is why onDestroy checks helper for null.
        if (roomInfo == null) {
            AppUtils.showLongToast("进入直播课失败，请重试");
            finish();
            return;
        }
        String userId = String.valueOf(SyncManagerHolder.getInstance().getUserId());
        // The user id is compared as a string, e.g. id 42 is looked up as "42"; a missing banned
        // list lets everyone write.
        talkEnabled = roomInfo.talkBannedList == null || !roomInfo.talkBannedList.contains(userId);

        ((TextView) findViewById(R.id.liveTitleTextView)).setText(roomInfo.title);
        statusTextView = findViewById(R.id.liveStatusTextView);
        videoView = findViewById(R.id.liveVideoView);
        chatRecyclerView = findViewById(R.id.chatRecyclerView);
        chatAdapter = new ChatMessageAdapter(this, messages);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chatRecyclerView.setAdapter(chatAdapter);

        presetMsgPopup = new PresetMsgPopup(this, Arrays.asList(getResources().getStringArray(R.array.live_room_preset_messages)));
        presetMsgPopup.setListener(new PresetMsgPopup.PresetListener() {
            @Override
            public void onPresetClick(int index, String msg) {
                presetMsgPopup.dismissPopup();
                sendMessage(msg);
            }

            @Override
            public void onDismiss() {
            }
        });
        findViewById(R.id.presetMsgButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkTalkEnabled()) {
                    presetMsgPopup.showPopup(v, Gravity.BOTTOM, 0, 0);
                }
            }
        });
        findViewById(R.id.inputMsgButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkTalkEnabled()) {
                    showInputDialog();
                }
            }
        });

        // Room id, group tag and user name are all set before sendJoin, the first request the
        // helper is asked to make.
        helper = new LivePlayerHelper(this, this);
        helper.setRoomId(roomInfo.roomId);
        helper.setImGroupTag(roomInfo.imGroupTag);
        helper.setUserName(SyncManagerHolder.getInstance().getUserName());
        helper.sendJoin();

        // A room notice, if any, opens the chat with an empty label.
        if (!TextUtils.isEmpty(roomInfo.notificationMessage)) {
            addMessage("", roomInfo.notificationMessage, TextStyle.ORANGE_COLOR);
        }
        startPlaying();
    }

    private void startPlaying() {
        // With no play URL the video stays idle and only the status text shows.
        if (TextUtils.isEmpty(roomInfo.livePlayUrl)) {
            statusTextView.setText("直播尚未开始");
            return;
        }
        statusTextView.setText("");
        videoView.setVideoPath(roomInfo.livePlayUrl);
        videoView.start();
    }

    private boolean checkTalkEnabled() {
        // The toast shows on every tap of either chat button while banned.
        if (!talkEnabled) {
            AppUtils.showToast("您已被禁言");
        }
        return talkEnabled;
    }

    private void showInputDialog() {
        final LiveChatInputDialog dialog = new LiveChatInputDialog(this, R.style.LiveChatInputDialog);
        dialog.setListener(new LiveChatInputDialog.InputListener() {
            @Override
            public void onPresetSend() {
                dialog.dismiss();
                // The input dialog is closed first, so the preset popup is anchored to the chat
                // list rather than to a button in the dialog.
                presetMsgPopup.showPopup(chatRecyclerView, Gravity.BOTTOM, 0, 0);
            }

            @Override
            public void onSend(String msg) {
                sendMessage(msg);
            }

            @Override
            public void onTextChanged(String msg) {
            }
        });
        dialog.show();
    }

    private void sendMessage(String msg) {
        // Empty text is neither sent nor shown.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        helper.sendTextMessage(msg);
        // The user's own message is added locally under the label "我" right after it is handed to
        // the helper.
        addMessage("我", msg, TextStyle.ORANGE_COLOR);
    }

    private void addMessage(String label, String text, String color) {
        TextStyle style = new TextStyle();
        style.setLabel(label);
        style.setSubtitle(text);
        style.setTextColor(color);
        messages.add(style);
        // The new entry is always last, so only that position is inserted and the list scrolls to
        // it.
        chatAdapter.notifyItemInserted(messages.size() - 1);
        chatRecyclerView.scrollToPosition(messages.size() - 1);
    }

    @Override
    public void onEnter() {
        addMessage("", "老师进入了直播间", TextStyle.WHITE_COLOR);
    }

    @Override
    public void onExit() {
        addMessage("", "老师离开了直播间", TextStyle.WHITE_COLOR);
    }

    /** A chat message of another user: name, text and whether it was whispered to this user. */
    @Override
    public void onSelect(String userName, String message, boolean isWhisper) {
        addMessage(isWhisper ? userName + "（私信）" : userName, message, TextStyle.WHITE_COLOR);
    }

    @Override
    public void onCancel(String cancelMsg) {
        // Playback stops and the status line shows the reason given by the helper; onRefresh can
        // start it again.
        videoView.stopPlayback();
        statusTextView.setText(cancelMsg);
    }

    @Override
    public void onRefresh() {
        // Retries with the same room info, so with an empty URL it only shows the not-started text
        // again.
        startPlaying();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same check as startPlaying: the video is only resumed when there is a URL it could have
        // been given.
        if (!TextUtils.isEmpty(roomInfo.livePlayUrl)) {
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The room is left before the helper is released, so the leave goes out while the helper
        // is still usable.
        if (helper != null) {
            helper.sendLeave();
            helper.release();
        }
        if (presetMsgPopup != null) {
            presetMsgPopup.dismissPopup();
        }
    }
}
