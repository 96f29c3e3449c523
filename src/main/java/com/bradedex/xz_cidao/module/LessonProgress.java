package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import app.data.FileHelper;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.base.NoteBookManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the scene list loaded from a note book, with each scene's unlock state, stars and stage,
 * and writes level and unlock changes back to the note book.
 */
public class LessonProgress {
    public boolean dirty = false;
    /**
     * Key is a scene title and the value is the set of lesson numbers recorded under it. The set
     * drops repeats.
     */
    public Map<String, Set<Integer>> lessonIndexesByKey = new HashMap<>();//按场景标题记录的课程
    private int startTime = 0;

    public ArrayList<LessonItem> lessons = new ArrayList<>();
    public ArrayList<String> lessonTitles = new ArrayList<>();

    private static final Set<String> specialBookNames;
    private static final Map<String, String> beginnerNextLesson;
    private static final Map<String, String> intermediateNextLesson;
    private static final Map<String, String> daijiaNextLesson;
    private String bookName;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("第一课","第二十五课");map.put("第二课","第二十六课");
        map.put("第三课","第二十七课");map.put("第四课","第二十八课");
        map.put("第五课","第二十九课");map.put("第六课","第三十课");
        map.put("第七课","第三十一课");map.put("第八课","第三十二课");
        map.put("第九课","第三十三课");map.put("第十课","第三十四课");
        map.put("第十一课","第三十五课");map.put("第十二课","第三十六课");
        map.put("第十三课","第三十七课");map.put("第十四课","第三十八课");
        map.put("第十五课","第三十九课");map.put("第十六课","第四十课");
        map.put("第十七课","第四十一课");map.put("第十八课","第四十二课");
        map.put("第十九课","第四十三课");map.put("第二十课","第四十四课");
        map.put("第二十一课","第四十五课");map.put("第二十二课","第四十六课");
        map.put("第二十三课","第四十七课");map.put("第二十四课","第四十八课");
        beginnerNextLesson = Collections.unmodifiableMap(map);

        Map<String, String> imap = new HashMap<>();
        imap.put("第一课","第十七课");imap.put("第二课","第十八课");
        imap.put("第三课","第十九课");imap.put("第四课","第二十课");
        imap.put("第五课","第二十一课");imap.put("第六课","第二十二课");
        imap.put("第七课","第二十三课");imap.put("第八课","第二十四课");
        imap.put("第九课","第二十五课");imap.put("第十课","第二十六课");
        imap.put("第十一课","第二十七课");imap.put("第十二课","第二十八课");
        imap.put("第十三课","第二十九课");imap.put("第十四课","第三十课");
        imap.put("第十五课","第三十一课");imap.put("第十六课","第三十二课");

        intermediateNextLesson = Collections.unmodifiableMap(imap);
        Map<String, String> dmap = new HashMap<>();
        dmap.put("第一课","第二十六课");dmap.put("第二课","第二十七课");
        dmap.put("第三课","第二十八课");dmap.put("第四课","第二十九课");
        dmap.put("第五课","第三十课");dmap.put("第六课","第三十一课");
        dmap.put("第七课","第三十二课");dmap.put("第八课","第三十三课");
        dmap.put("第九课","第三十四课");dmap.put("第十课","第三十五课");
        dmap.put("第十一课","第三十六课");dmap.put("第十二课","第三十七课");
        dmap.put("第十三课","第三十八课");dmap.put("第十四课","第三十九课");
        dmap.put("第十五课","第四十课");dmap.put("第十六课","第四十一课");
        dmap.put("第十七课","第四十二课");dmap.put("第十八课","第四十三课");
        dmap.put("第十九课","第四十四课");dmap.put("第二十课","第四十五课");
        dmap.put("第二十一课","第四十六课");dmap.put("第二十二课","第四十七课");
        dmap.put("第二十三课","第四十八课");dmap.put("第二十四课","第四十九课");
        dmap.put("第二十五课","第五十课");
        daijiaNextLesson = Collections.unmodifiableMap(dmap);
        Set<String> set = new HashSet<>();

        set.add("新版标准日本语初级上");
        set.add("新版标准日本语初级下");
        set.add("新版标准日本语中级上");
        set.add("新版标准日本语中级下");
        set.add("大家日本语1");
        set.add("大家日本语2");
        set.add("综合日语1");
        set.add("综合日语2");
        set.add("综合日语3");
        set.add("综合日语4");
        set.add("大家的日语第二版1");
        set.add("大家的日语第二版2");
        specialBookNames = set;
    }

    public int getStage(int index) {
        return lessons.get(index).stage;
    }
    /**
     * loadFrom must run first, because switching on a null bookName throws. For the three named
     * books, a mapped title is swapped, so "第一课" shows as "第二十六课" in the first case. Titles not in
     * a map, and all other books, show unchanged.
     */
    public String getDisplayTitle(int index) {
        String title = lessons.get(index).title;
        String result = "";

        switch (bookName) {
            case "大家日本语2":
                result = daijiaNextLesson.get(title);
                break;
            case "新版标准日本语初级下":
                result = beginnerNextLesson.get(title);
                break;
            case "新版标准日本语中级下":
                result = intermediateNextLesson.get(title);
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(result)) {
            result = title;
        }
        return result;

    }

    public boolean isUnlocked(int index) {
        return lessons.get(index).unlocked;
    }

    public int getLevel(int index) {
        return lessons.get(index).stars;
    }

    public String getTitle(int index) {
        return lessons.get(index).title;
    }

    public int getLessonCount() {
        return lessons.size();
    }

    public int getNumberCount(int index) {
        // Returns 0 when nothing is loaded. Otherwise the index must be in range.
        return lessons.size() == 0 ? 0 : lessons.get(index).lessonNumbers.size();
    }

    public ArrayList<Integer> getLessonNumbers(int index) {
        return lessons.get(index).lessonNumbers;
    }

    public int getScheduledTurn(int lessonIndex, int lessonNumberIndex) {
        int lesson = lessons.get(lessonIndex).lessonNumbers.get(lessonNumberIndex);
        NoteBook book = NoteBookManager.getNoteBook();
        return book.ScheduleTurn(book.LessonToIndex(lesson));
    }

    /**
     * Stars come from the summed schedule turns of the scene's lessons. With 4 lessons, a sum of
     * 12 gives 3, 8 to 11 gives 2, 4 to 7 gives 1, and less gives 0. An empty list gives 0 == 0,
     * so 3 stars. The note book is written only when the level changes.
     */
    public void updateLevel(int sceneIndex) {
        int OldLevel = getLevel(sceneIndex);
        int AllTurn = 0;
        int newLevel = 0;
        ArrayList<Integer> array = getLessonNumbers(sceneIndex);
        for (int n = 0; n < array.size(); n++) {
            int lesson = array.get(n);
            int index = NoteBookManager.getNoteBook().LessonToIndex(lesson);
            int turn = NoteBookManager.getNoteBook().ScheduleTurn(index);
            AllTurn += turn;
        }
        if (AllTurn == array.size() * 3) {
            newLevel = 3;
        } else if (AllTurn >= array.size() * 2) {
            newLevel = 2;
        } else if (AllTurn >= array.size() * 1) {
            newLevel = 1;
        }
        if (newLevel != OldLevel) {
            lessons.get(sceneIndex).stars = newLevel;
            NoteBookManager.getNoteBook().SetSceneMetalLevel(getTitle(sceneIndex), newLevel);
        }
    }

    /**
     * Rebuilds the scene list from the note book's shown rows. The explain field must be
     * comma-separated integers, since parseInt throws on anything else, spaces included. The word
     * must be at least one character, because its first character is dropped to make the title.
     */
    public void loadFrom(NoteBook book) {
        book.RestartShowEnd();
        book.SelectString(10, "C", true);
        book.Sort(0, book.ShowSize(), 4);
        lessonTitles.clear();
        ArrayList<LessonItem> lessonItems = new ArrayList<>();
        for (int n = 0; n < book.ShowSize(); n++) {
            LessonItem item = new LessonItem();
            String explain = book.ReadExplain(n);
            String[] lessonStrings = explain.split(",");
            ArrayList<Integer> lessonNumbers = new ArrayList<Integer>();
            for (int i = 0; i < lessonStrings.length; i++) {
                lessonNumbers.add(Integer.parseInt(lessonStrings[i]));
            }
            Collections.sort(lessonNumbers);

            String blank = book.ReadBlank(n);
            int stage = 0;
            // "S2" is tested first, so a blank holding both marks gives stage 1.
            if (blank.contains("S2")) {
                stage = 1;
            } else if (blank.contains("S3")) {
                stage = 2;
            }

            String mark = book.ReadPureMark(n);
            boolean unlocked = mark.length() > 0 && mark.contains("m");
            int bronze = book.ReadBronze(n);
            String word = book.ReadWord(n);

            item.title = word.substring(1);
            item.unlocked = unlocked;
            item.stars = bronze;
            item.lessonNumbers = lessonNumbers;
            item.stage = stage;
            lessonItems.add(item);
        }
        // Assigns a new list instead of clearing, so a list fetched earlier keeps the old items.
        lessons = lessonItems;
        bookName = FileHelper.getBaseName(book.GetBookName());
    }

    public String getBookName() {
        return bookName;
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * Looks only at the leading run of unlocked scenes and stops at the first locked one. Returns
     * the largest lesson number in the last of them, at least 1. Index 0 is used even when it is
     * locked.
     */
    public int getMaxLessonNumber() {
        int lastSceneIndex = 0;
        for(int i = 0; i < getLessonCount(); i++) {
            if(isUnlocked(i)) {
                if(i > lastSceneIndex) {
                    lastSceneIndex = i;
                }
            } else {
                break;
            }
        }
        ArrayList<Integer> array = getLessonNumbers(lastSceneIndex);
        int lesson = 1;
        for (int j = 0; j < array.size(); j++) {
            int lessonNumber = array.get(j);
            if (lessonNumber > lesson) {
                lesson = lessonNumber;
            }
        }
        return lesson;
    }
    
    public int getLastUnlockedIndex() {
        int lastSceneIndex = 0;
        for(int i = 0; i < getLessonCount(); i++) {
            if(isUnlocked(i)) {
                if(i > lastSceneIndex) {
                    lastSceneIndex = i;
                }
            } else {
                break;
            }
        }
        return lastSceneIndex;
    }

    /**
     * Only unlocked scenes with 3 or more stars count.
     */
    public int countMastered() {
        int mastered = 0;
        for (int i = 0; i < lessons.size(); i++) {
            if(isUnlocked(i)) {
                if (getLevel(i) >= 3) {
                    mastered++;
                }
            }
        }
        return mastered;
    }

    /**
     * 按场景标题记录课程
     */
    public void recordLesson(String sceneTitle, int lesson) {
        // Recreating the map here also resets startTime.
        if(lessonIndexesByKey == null) {
            resetCache();
        }
        Set<Integer> prev = lessonIndexesByKey.get(sceneTitle);
        if(prev == null) {
            prev = new HashSet<>();
            prev.add(lesson);
            lessonIndexesByKey.put(sceneTitle, prev);
        } else {
            prev.add(lesson);
        }
    }
    public boolean isSpecialBook() {
        return specialBookNames.contains(getBookName());
    }

    //当前书是否已经掌握过课程
    public boolean hasMastered() {
        for (int i = 0; i < lessons.size(); i++) {
            if(isUnlocked(i)) {
                if (getLevel(i) >= 3) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean meetsLevel(int lessonIndex, int level) {
        return getLevel(lessonIndex) >= level;
    }

    /**
     * 清空记录并记下开始时间（秒）
     */
    public void resetCache() {
        // Start time is in whole seconds since the epoch.
        lessonIndexesByKey = new HashMap<>();
        startTime = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 解锁课程
     */
    public void unlockLesson(int index) {
        String sceneTitle = lessons.get(index).title;
        NoteBookManager.getNoteBook().UnlockScene(sceneTitle);
        // Saves on every call. Use unlockLessons to unlock several scenes with one save.
        NoteBookManager.getNoteBook().jBookSave();
        lessons.get(index).unlocked = true;
        QuestSyncClient.giveUpLocalQuest(2000);
    }
    /**
     * The parameter hides the field, so scenes are reached through this.lessons. Scenes already
     * unlocked are skipped. The save and report run once, even when nothing was unlocked.
     */
    public void unlockLessons(ArrayList<Integer> lessons) {
        for(int i = 0; i < lessons.size(); i++) {
            int index = lessons.get(i);
            if(!isUnlocked(index)) {
                String sceneTitle = this.lessons.get(index).title;
                NoteBookManager.getNoteBook().UnlockScene(sceneTitle);
                this.lessons.get(index).unlocked = true;
            }
        }
        NoteBookManager.getNoteBook().jBookSave();
        QuestSyncClient.giveUpLocalQuest(2000);
    }
}
