package com.bradedex.xz_cidao.module.liveroom.model;

import java.util.List;

/**
 * A live room as the server's room-info answer describes it (LivePlayerHelper parses it).
 */
public class LiveRoomInfo {
    public int roomId;
    public String liveType;
    public String livePlayUrl;
    public String imGroupTag;
    public String status;
    public String title;
    public String startTime;
    public String teacherId;
    public String notificationMessage;
    public List<String> talkBannedList;
    public List<String> enterBannedList;
}
