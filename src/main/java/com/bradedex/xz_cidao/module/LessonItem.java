package com.bradedex.xz_cidao.module;

import java.util.ArrayList;

/**
 * One scene of a note book, filled by LessonProgress.loadFrom.
 */
public class LessonItem {
    public String title = "Untitled";
    /**
     * Null until loadFrom sets it.
     */
    public ArrayList<Integer> lessonNumbers; //场景包含的课程编号
    public boolean unlocked = false; //是否解锁
    public int stars = 0; //星数
    public int stage = 0; //阶段：S2 为 1，S3 为 2，否则为 0
}
