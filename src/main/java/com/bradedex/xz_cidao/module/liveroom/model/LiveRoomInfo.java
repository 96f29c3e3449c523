package com.bradedex.xz_cidao.module.liveroom.model;

import java.io.Serializable;
import java.util.List;

/**
 * A live room as the server's room-info answer describes it (LivePlayerHelper parses it); the
 * room-info screen hands it to the live player as an extra.
 */
public class LiveRoomInfo implements Serializable {
    public int roomId;
    public String liveType;
    public String livePlayUrl;
    /** The live room key from the live event, which the player passes back with its requests. */
    public String liveKey;
    public String imGroupTag;
    public String status;
    public String title;
    public String startTime;
    public String teacherId;
    public String notificationMessage;
    public List<String> talkBannedList;
    public List<String> enterBannedList;
}
