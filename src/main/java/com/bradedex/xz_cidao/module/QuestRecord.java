package com.bradedex.xz_cidao.module;

/** The voice talk room of a bundled quest day that a teacher's evaluation message belongs to. */
public class QuestRecord {
    public String imageName;
    public String title;
    public int msgId;
    public String groupTag;
    public String filePath;
    public int dayCount;

    public QuestRecord(String imageName, String title, int msgId, String groupTag, String filePath, int dayCount) {
        this.imageName = imageName;
        this.title = title;
        this.msgId = msgId;
        this.groupTag = groupTag;
        this.filePath = filePath;
        this.dayCount = dayCount;
    }
}
