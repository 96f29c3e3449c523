package com.bradedex.xz_cidao.module;

/**
 * One line of a role-play talk room as the chat list shows it: the dialog line it plays
 * (lineIndex, role, text, translation, audio segment), who spoke it, and its recording and upload
 * state.
 */
public class ChatMessage {
    public int userId;
    public int rank;
    public int level;
    public int lineIndex;
    public int lineNumber;
    public int kind;
    public int seatIndex;
    public int userLevel;
    /** 1 while uploading, 2 after a failed upload; any other value shows nothing. */
    public int sendState;
    public float duration;
    public float score;
    public float evalResult;
    public boolean isPlayOnly;
    public boolean showVoicePrompt;
    public String title;
    public String subtitle;
    public String nickname;
    public String userTitle;
    public String avatar;
    public String avatarUrl;
    public String role;
    public String roleName;
    public String roleAvatar;
    public String roleDisplayName;
    public String text;
    public String translation;
    public String note;
    public String imageUrl;
    public String audioUrl;
    public String audioPath;
    public String audioPath2;
    public String cachePath;
    public String startTime;
    public String endTime;
}
