package com.bradedex.xz_cidao.module;

/**
 * One message of a topic as filled by SocialApi.loadMessages, which sets every field.
 */
public class recite {
	public int msgId;
	public int userId;
	public String msg;
	public int upNum;
	public int downNum;
	public String msgTime;
	public int commentNum;
	public String userName;
	public int goldBadgeNum;
	public int silverBadgeNum;
	public int bronzeBadgeNum;
	public String userHeadImgUrl;
}
