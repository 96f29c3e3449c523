/*
 * Holds one live event as received from the server and carries it between Android components as a
 * Parcelable. fromJson reads the nested event object, derives display labels through parseTime,
 * maps the key string to LiveEventKey, and finally composes infoItems: a title entry followed by
 * one text entry. fromRoomJson fills a smaller set of fields from a room object instead.
 * writeToParcel and the Parcel constructor must keep an identical field order, and list fields are
 * appended to rather than replaced, so filling one instance twice duplicates entries.
 */
package com.bradedex.xz_cidao.module.livecalendar;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.bradedex.xz_cidao.tool.util.ListUtils;
import com.bradedex.xz_cidao.ui.ActivityLiveRoomInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveEventContentModel implements Parcelable {
    public int eventId;
    public String updateTime = "";
    public int versionCode;

    public String authLogic = "";//权限等级

    public String infoType = "";//直播信息类别("room_id"/"qrcode")
    public int roomId;//直播间id
    public String liveUrl = "";//腾讯云直播地址
    public String liveKey = "";//腾讯云直播间密钥
    public String qrcodeValue = "";//二维码地址

    public String title = "";//直播标题
    public String description = "";//直播描述
    public String teacherName = "";//老师姓名
    public String level = ""; // 适合学员
    public String tag = ""; //直播标签
    public String planStartTime = "";//直播计划开始时间 格式: 'yyyyMMdd-HHmmss', 中国时区
    public String planEndTime = "";//直播计划结束时间 格式: 'yyyyMMdd-HHmmss', 中国时区

    public String replayType = "";//回放类型
    public List<String> replayList = new ArrayList<>();//回放的key

    public String cancelMsg = "";//直播取消时显示的文字

    /**
     * Only ever set to true, by parseTime, when the start-date part equals the current Shanghai
     * date; nothing here resets it.
     */
    public boolean sameYear = false; // 计划开始日期是否为今日

    public String dateLabel = ""; //日期标签
    public String weekdayLabel = ""; //周标签
    public String startTime = "";
    public String endTime = "";

    /**
     * Constants are written into parcels by name and read back with valueOf, so renaming one
     * breaks reading parcels written under the old name.
     */
    public enum LiveEventKey {
        TENCENT_CLOUD_LIVE_V1,    //腾讯直播消息版本1
        COMPANY_WECHAT_LIVE,      //企业微信直播
        VIDEO_PLAY,               //视频播放页面
        UNKNOWN
    }

    public LiveEventKey eventKey = LiveEventKey.UNKNOWN;   //直播事件 key, 由服务器定义

    /**
     * Built at the end of fromJson or fromRoomJson; the first entry holds the title in 《》, and any
     * later entry holds body text.
     */
    public List<ActivityLiveRoomInfo.InfoItem> infoItems = new ArrayList<>();

    /**
     * Set by LiveCalendarBuilder.parseEventList on one event per list.
     */
    public boolean upcoming; //是否是即将直播 / 正在直播

    /**
     * Missing or empty input leaves every default in place. Without live_event_detail, only
     * eventId and updateTime are set and no infoItems are built.
     */
    public void fromJson(JSONObject jsObject) {
        if (null == jsObject || jsObject.length() <= 0) {
            return;
        }
        eventId = jsObject.optInt("live_event_id");
        updateTime = jsObject.optString("live_event_update_time");
        JSONObject eventDetail = jsObject.optJSONObject("live_event_detail");
        if (null == eventDetail) {
            return;
        }

        versionCode = eventDetail.optInt("version_code");

        authLogic = eventDetail.optString("auth_logic");

        String eventKeyName = eventDetail.optString("live_event_key");

        JSONObject liveInfo = eventDetail.optJSONObject("live_info");
        // Only the fields belonging to the declared info_type are read; the other type's fields
        // keep their empty defaults.
        if (null != liveInfo) {
            infoType = liveInfo.optString("info_type");
            if ("room_id".equals(infoType)) {
                roomId = liveInfo.optInt("room_id");
                liveUrl = liveInfo.optString("live_url");
                liveKey = liveInfo.optString("live_key");

            } else if ("qrcode".equals(infoType)) {
                qrcodeValue = liveInfo.optString("qrcode_value");
            }
        }

        JSONObject displayInfo = eventDetail.optJSONObject("display_info");
        if (null != displayInfo) {
            title = displayInfo.optString("title");
            description = displayInfo.optString("description");
            teacherName = displayInfo.optString("teacher_name");
            level = displayInfo.optString("level");
            tag = displayInfo.optString("tag");

            planStartTime = displayInfo.optString("plan_start_time");
            planEndTime = displayInfo.optString("plan_end_time");

            // parseTime must run here, before addInfoItems at the end, because the info text is
            // formatted from the labels it fills; with no display_info those labels stay empty in
            // that text.
            parseTime(planStartTime, true);
            parseTime(planEndTime, false);
        }

        JSONObject replayLogic = eventDetail.optJSONObject("live_replay_logic");
        if (null != replayLogic) {
            replayType = replayLogic.optString("replay_type");

            JSONArray replayJsArray = replayLogic.optJSONArray("replay_list");
            if (null != replayJsArray) {
                for (int i = 0; i < replayJsArray.length(); i++) {
                    String replay = replayJsArray.optString(i);
                    replayList.add(replay);
                }
            }
        }

        cancelMsg = eventDetail.optString("cancel_msg");

        // Any key string other than the three known ones, including a missing key, maps to
        // UNKNOWN.
        if ("tencent_cloud_live_v1".equals(eventKeyName)) {
            eventKey = LiveEventKey.TENCENT_CLOUD_LIVE_V1;
        } else if ("company_wechat_live".equals(eventKeyName)) {
            eventKey = LiveEventKey.COMPANY_WECHAT_LIVE;
        } else if ("video_play".equals(eventKeyName)) {
            eventKey = LiveEventKey.VIDEO_PLAY;
        } else {
            eventKey = LiveEventKey.UNKNOWN;
        }

        // Builds one body entry from the description, the start date and weekday, the start-end
        // time range, the level and the teacher, separated by blank lines.
        addInfoItems(Collections.singletonList(String.format("%s\n\n上课时间：\n%s %s %s-%s\n\n适合学员：\n%s\n\n授课老师：\n%s", description, dateLabel, weekdayLabel, startTime, endTime, level, teacherName)));
    }

    /**
     * Appends a title item, then one subTitle item per string, so a single call with one string
     * adds two entries.
     */
    private void addInfoItems(List<String> infoList) {
        ActivityLiveRoomInfo.InfoItem titleItem = new ActivityLiveRoomInfo.InfoItem();
        titleItem.title = String.format("《%s》", title);
        infoItems.add(titleItem);

        for (String msg : infoList) {
            ActivityLiveRoomInfo.InfoItem item = new ActivityLiveRoomInfo.InfoItem();
            item.subTitle = msg;
            infoItems.add(item);
        }
    }

    /**
     * 解析直播间 JSON: room_id, live_url, live_key, title, start_time, end_time,
     * 以及 info 数组中每项的 sub_title
     */
    public void fromRoomJson(JSONObject jsObject) {
        if (null == jsObject || jsObject.length() <= 0) {
            return;
        }
        eventId = -1;
        eventKey = LiveEventKey.TENCENT_CLOUD_LIVE_V1;
        roomId = jsObject.optInt("room_id");
        liveUrl = jsObject.optString("live_url");
        liveKey = jsObject.optString("live_key");
        title = jsObject.optString("title");
        planStartTime = jsObject.optString("start_time");
        planEndTime = jsObject.optString("end_time");

        // Each non-null info entry contributes its sub_title followed by a blank line; for
        // example, entries A and B give "A\n\nB\n\n". Without an info array no infoItems are
        // added, not even the title.
        StringBuilder infoMsgBuilder = new StringBuilder();
        JSONArray infoArray = jsObject.optJSONArray("info");
        if (null != infoArray) {
            for (int i = 0; i < infoArray.length(); i++) {
                JSONObject infoItem = infoArray.optJSONObject(i);
                if (null != infoItem) {
                    String subTitle = infoItem.optString("sub_title");
                    infoMsgBuilder.append(subTitle);
                    infoMsgBuilder.append("\n\n");
                }
            }
            addInfoItems(Collections.singletonList(infoMsgBuilder.toString()));
        }
    }

    @SuppressLint("DefaultLocale")
    private void parseTime(String dateStr, boolean startTime) {
        try {
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date timeDate = timeFormat.parse(dateStr);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.US);
            calendar.setTime(timeDate);

            List<String> weekdayNames = ListUtils.toList(new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"});

            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int weekIndex = calendar.get(Calendar.DAY_OF_WEEK);

            if (startTime) {
                dateLabel = String.format("%d月%d日", month, day);
                weekdayLabel = weekdayNames.get(weekIndex - 1);
                this.startTime = String.format("%02d:%02d", hour, minute);

                // Compares only the yyyyMMdd part before the dash, so any start time on the
                // current Shanghai date sets sameYear.
                String toTime = timeFormat.format(new Date());
                String[] splitNow = toTime.split("-");
                String[] splitExpected = dateStr.split("-");
                if (splitNow[0].equals(splitExpected[0])) {
                    this.sameYear = true;
                }
            } else {
                endTime = String.format("%02d:%02d", hour, minute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LiveEventContentModel() {
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.eventId);
        dest.writeString(this.updateTime);
        dest.writeInt(this.versionCode);
        dest.writeString(this.authLogic);
        dest.writeString(this.infoType);
        dest.writeInt(this.roomId);
        dest.writeString(this.liveUrl);
        dest.writeString(this.liveKey);
        dest.writeString(this.qrcodeValue);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.teacherName);
        dest.writeString(this.level);
        dest.writeString(this.tag);
        dest.writeString(this.planStartTime);
        dest.writeString(this.planEndTime);
        dest.writeString(this.replayType);
        dest.writeStringList(this.replayList);
        dest.writeString(this.cancelMsg);
        dest.writeByte(this.sameYear ? (byte) 1 : (byte) 0);
        dest.writeString(this.dateLabel);
        dest.writeString(this.weekdayLabel);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeTypedList(this.infoItems);
        dest.writeByte(this.upcoming ? (byte) 1 : (byte) 0);
        dest.writeString(this.eventKey.name());
    }

    /**
     * Reads fields in exactly writeToParcel's order; any mismatch shifts every later read.
     */
    protected LiveEventContentModel(Parcel in) {
        this.eventId = in.readInt();
        this.updateTime = in.readString();
        this.versionCode = in.readInt();
        this.authLogic = in.readString();
        this.infoType = in.readString();
        this.roomId = in.readInt();
        this.liveUrl = in.readString();
        this.liveKey = in.readString();
        this.qrcodeValue = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.teacherName = in.readString();
        this.level = in.readString();
        this.tag = in.readString();
        this.planStartTime = in.readString();
        this.planEndTime = in.readString();
        this.replayType = in.readString();
        this.replayList = in.createStringArrayList();
        this.cancelMsg = in.readString();
        this.sameYear = in.readByte() != 0;
        this.dateLabel = in.readString();
        this.weekdayLabel = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.infoItems = in.createTypedArrayList(ActivityLiveRoomInfo.InfoItem.CREATOR);
        this.upcoming = in.readByte() != 0;
        // valueOf throws for a name that is not a LiveEventKey constant.
        this.eventKey = LiveEventKey.valueOf(in.readString());
    }

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<LiveEventContentModel> CREATOR = new Creator<LiveEventContentModel>() {
        @Override
        public LiveEventContentModel createFromParcel(Parcel source) {
            return new LiveEventContentModel(source);
        }

        @Override
        public LiveEventContentModel[] newArray(int size) {
            return new LiveEventContentModel[size];
        }
    };
}
