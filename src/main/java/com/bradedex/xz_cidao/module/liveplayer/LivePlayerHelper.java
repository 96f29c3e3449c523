/*
 * Connects a live-room screen to its IM group: it fetches room details, sends user actions to the
 * group and turns incoming group messages into LiveCallback calls. Incoming messages arrive
 * through EventBus as LiveRoomMessageEvent, are split into an action code and a parameter string,
 * then pass an optional code filter and room, sender and target checks before dispatchMessage
 * picks the callback. Outgoing calls go through sendAction, which stamps sender name, room and
 * user id, wraps them with buildMessage and posts them to imGroupTag on a background RetryTask.
 * release unregisters from EventBus.
 */
package com.bradedex.xz_cidao.module.liveplayer;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;
import com.bradedex.xz_cidao.module.livecallback.LiveCallback;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import app.data.ErrorState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class LivePlayerHelper {
    private final String TAG = "LivePlayerHelper";
    public Context context;
    private LiveCallback callback;
    /**
     * When true, shouldHandle passes only a fixed set of action codes; when false, every code goes
     * on to dispatch.
     */
    private boolean filterEnabled = false;

    /**
     * Sender name put on every outgoing action; dispatchMessage keeps its own local default for
     * incoming names.
     */
    private String userName = "匿名";
    private int roomId;
    private String imGroupTag = "";
    private int pendingCode = 0;

    public LivePlayerHelper(Context ctx, LiveCallback cb) {
        this.context = ctx;
        callback = cb;

        EventBus.getDefault().register(this);
    }

    /**
     * room_id is required and read before any field is written, so a missing one returns false
     * with the room untouched; the other keys fall back to empty strings.
     */
    private static boolean parseRoomInfo(String content, LiveRoomInfo room) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(content);
            String roomId = obj.getString("room_id");
            int id = Integer.valueOf(roomId);
            String status = obj.optString("status");
            room.roomId = id;
            room.liveType = obj.optString("live_type");
            room.livePlayUrl = obj.optString("live_play_url");
            room.imGroupTag = obj.optString("im_group_tag");
            room.status = status;
            room.title = obj.optString("title");
            room.startTime = obj.optString("start_time_v2");
            room.teacherId = obj.optString("teacher_id");
            room.notificationMessage = obj.optString("notification_message");

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public interface RoomInfoCallback {
        void onResult(boolean result, String userSig, LiveRoomInfo room);
    }

    /**
     * Like parseRoomInfo but also requires user_sig, which is added to sigList before room_id is
     * read; it skips live_play_url and im_group_tag and fills the two ban lists.
     */
    private static boolean parseRoomInfoWithSig(String content, LiveRoomInfo room, List<String> sigList) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(content);
            String userSig = obj.getString("user_sig");
            sigList.add(userSig);
            String roomId = obj.getString("room_id");
            int id = Integer.valueOf(roomId);
            String status = obj.optString("status");
            room.roomId = id;
            room.status = status;
            room.liveType = obj.optString("live_type");
            room.title = obj.optString("title");
            room.startTime = obj.optString("start_time_v2");
            room.teacherId = obj.optString("teacher_id");
            if (obj.optJSONArray("talk_banned_list") != null) {
                JSONArray talkBannedArray = obj.optJSONArray("talk_banned_list");
                List<String> talkBannedList = new ArrayList<>();
                for (int i = 0; i < talkBannedArray.length(); ++i) {
                    talkBannedList.add(talkBannedArray.optString(i));
                }
                // An empty array leaves room.talkBannedList as it was instead of setting an empty
                // list.
                if (talkBannedList.size() > 0) {
                    room.talkBannedList = talkBannedList;
                }
            }
            if (obj.optJSONArray("enter_banned_list") != null) {
                JSONArray enterBannedArray = obj.optJSONArray("enter_banned_list");
                List<String> enterBannedList = new ArrayList<>();
                for (int i = 0; i < enterBannedArray.length(); ++i) {
                    enterBannedList.add(enterBannedArray.optString(i));
                }
                if (enterBannedList.size() > 0) {
                    room.enterBannedList = enterBannedList;
                }
            }

            room.notificationMessage = obj.optString("notification_message");

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs requestSync on the thread pool through RetryTask, which leaves the server reply in map
     * under "result"; onResult parses it into a fresh LiveRoomInfo and reports to cb. A roomType
     * of "push" needs no user_sig and reports null for it; every other type needs one.
     */
    public static void fetchRoomInfo(final String token, final int roomId, final String roomType, final String command, final RoomInfoCallback cb) {
        final LiveRoomInfo room = new LiveRoomInfo();
        final Map<String, String> map = new HashMap<String, String>();
        final List<String> userSigList = new ArrayList<String>();
        new RetryTask(1, 1000, new RetryTask.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean result = SyncManagerHolder.getInstance().requestSync(token, String.valueOf(roomId), roomType, command, map);
                if (!result) {
                    int errorCode = ErrorState.getErrorCode();
                    if (errorCode == 2) {
                        // 错误码为2时重试一次
                        result = SyncManagerHolder.getInstance().requestSync(token, String.valueOf(roomId), roomType, command, map);
                    }
                }
                return result;
            }

            @Override
            public void onResult(boolean result) {
                if (cb == null) {
                    return;
                }
                // Success needs a true result and a "result" entry; a parse failure or missing sig
                // falls through to onResult(false, null, null).
                if (result && map.containsKey("result")) {
                    String content = map.get("result");
                    if ("push".equals(roomType)) {
                        if (parseRoomInfo(content, room)) {
                            cb.onResult(true, null, room);
                            return;
                        }
                    } else {
                        if (parseRoomInfoWithSig(content, room, userSigList)) {
                            if (userSigList.size() > 0) {
                                cb.onResult(true, userSigList.get(0), room);
                                return;
                            }
                        }
                    }
                }
                cb.onResult(false, null, null);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * -1 covers empty text, bad JSON and a missing userAction; it matches no case in
     * dispatchMessage, so such a message ends with no callback.
     */
    private int parseUserAction(String content) {
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        try {
            JSONObject obj = new JSONObject(content);
            return obj.optInt("userAction", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * actionParam is itself a JSON string inside the message, as buildMessage writes it, so it is
     * returned raw and parsed again in dispatchMessage.
     */
    private String parseActionParam(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            JSONObject obj = new JSONObject(content);
            return obj.optString("actionParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Drops the message once callback is cleared by release, when shouldHandle rejects the code,
     * or when a check below fails; otherwise maps the code to one LiveCallback method.
     */
    private void dispatchMessage(final int action, final String actionParam) {
        if (callback == null) {
            return;
        }
        boolean handled = shouldHandle(action);
        if (!handled) {
            return;
        }
        JSONObject actionObj = null;
        if (!TextUtils.isEmpty(actionParam)) {
            try {
                actionObj = new JSONObject(actionParam);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // room check
        if (actionObj != null && actionObj.has("room_id")) {
            // optInt also reads numeric strings, which is how sendAction writes room_id; a message
            // for room 12 is dropped by a helper set to room 7, and one with no room_id passes.
            int messageRoomId = actionObj.optInt("room_id", 0);
            if (messageRoomId != roomId) {
                return;
            }
        }
        //user check
        int messageUserId = 0;
        if (actionObj != null && actionObj.has("user_id")) {
            messageUserId = actionObj.optInt("user_id", 0);
        }
        // Drops the helper's own echoes; a message without user_id counts as 0, so it is also
        // dropped whenever getUserId() returns 0.
        if (messageUserId == SyncManagerHolder.getInstance().getUserId()) {
            return;
        }
        if (actionObj != null && actionObj.has("target_user_id")) {
            int targetUserId = actionObj.optInt("target_user_id", 0);
            // A target of 0 or none means everyone; a positive target other than this user drops
            // the message.
            if (targetUserId > 0 && targetUserId != SyncManagerHolder.getInstance().getUserId()) {
                return;
            }
        }

        // Local sender name, shadowing the field; it keeps the same default as the field when
        // user_name is absent.
        String userName = "匿名";
        if (actionObj != null && actionObj.has("user_name")) {
            userName = actionObj.optString("user_name");
        }

        switch (action) {
            case 2060:
                callback.onCancel("直播已结束");
                break;
            case 2062:
                callback.onEnter();
                break;
            case 2063:
                callback.onExit();
                break;
            case 2064:
                callback.onRefresh();
                break;
            case 2065:
                // text message
                if (actionObj != null && actionObj.has("text_message")) {
                    String message = actionObj.optString("text_message");
                    // message_type defaults to 1 and only 0 marks a whisper, while sendAction
                    // always writes 1.
                    int type = actionObj.optInt("message_type", 1);
                    boolean isWhisper = type == 0;
                    callback.onSelect(userName, message, isWhisper);
                }
                break;
            // 2067 is not in shouldHandle's list, so this reply is sent only while the filter is
            // off.
            case 2067:
                // answered with 2068
                sendAction(2068, null);
                break;
        }
    }

    private boolean shouldHandle(int action) {
        if (!filterEnabled) {
            return true;
        }
        // 2056 and 2058 pass the filter but have no case in dispatchMessage, so they reach its
        // checks and trigger nothing.
        switch (action) {
            case 2056:
            case 2058:
            case 2060:
            case 2062:
            case 2063:
            case 2064:
            case 2065:
                return true;
        }
        return false;
    }

    /**
     * Parameters go in as a JSON string, not a nested object: code 2065 with text_message "hi"
     * gives {"userAction":2065,"actionParam":"{\"text_message\":\"hi\"}"}. A null or empty map
     * leaves actionParam out, which the receiver parses as empty.
     */
    public static String buildMessage(final int userAction, final Map<String, String> actionParam) {
        JSONObject object = new JSONObject();
        try {
            object.put("userAction", userAction);
            if (actionParam != null && actionParam.size() > 0) {
                object.put("actionParam", new JSONObject(actionParam).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Posts on the thread pool and reads imGroupTag when attempt runs; the onResult body is empty,
     * so a failed send is reported to no one.
     */
    private void sendRaw(final String raw) {
        if (raw == null) {
            return;
        }
        new RetryTask(new RetryTask.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean result = SyncManagerHolder.getInstance().requestAction(imGroupTag, raw);
                if (!result) {
                    int errorCode = ErrorState.getErrorCode();
                    if (errorCode == 2) {
                        // 错误码为2时重试一次
                        result = SyncManagerHolder.getInstance().requestAction(imGroupTag, raw);
                    }
                }
                return result;
            }

            @Override
            public void onResult(boolean result) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void enableFilter() {
        filterEnabled = true;
    }

    public void disableFilter() {
        filterEnabled = false;
    }

    public void release() {
        // With callback cleared, dispatchMessage returns at once for any event that still arrives
        // before the unregister below.
        callback = null;
        context = null;

        resetState();

        EventBus.getDefault().unregister(this);
    }

    public void setRoomId(final int id) {
        roomId = id;
    }

    public void setUserName(final String name) {
        userName = name;
    }

    /** The room's IM group, which sendAction posts its messages to. */
    public void setImGroupTag(final String tag) {
        imGroupTag = tag;
    }

    public void resetState() {
        if (TextUtils.isEmpty(imGroupTag)) {
        }
    }

    /**
     * Called by EventBus for each LiveRoomMessageEvent while registered; empty text is ignored.
     */
    public void onEvent(final UiStateHolders.LiveRoomMessageEvent holder) {
        if (TextUtils.isEmpty(holder.text)) {
            return;
        }
        int action = this.parseUserAction(holder.text);
        String param = this.parseActionParam(holder.text);
        this.dispatchMessage(action, param);
    }

    /**
     * When actionParam is given, the four keys are written into the caller's own map, replacing
     * same-named entries; every value is a string, which dispatchMessage reads back with optInt.
     */
    public void sendAction(final int userAction, final Map<String, String> actionParam) {
        Map<String, String> param = actionParam != null ? actionParam : new HashMap<String, String>();
        param.put("user_name", userName);
        param.put("room_id", String.valueOf(roomId));
        param.put("user_id", String.valueOf(SyncManagerHolder.getInstance().getUserId()));
        param.put("message_type", String.valueOf(1));//公开消息

        String raw = buildMessage(userAction, param);
        sendRaw(raw);
    }

    public void sendJoin() {
        sendAction(2048, null);
    }

    public void sendLeave() {
        sendAction(2049, null);
    }

    /**
     * Uses the same 2065 code and text_message key that dispatchMessage reads on the receiving
     * side.
     */
    public void sendTextMessage(final String content) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("text_message", content);

        sendAction(2065, param);
    }
}
