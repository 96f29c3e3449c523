/*
 * Loads one book's catalogue from a raw JSON resource and answers lookups on it. selectBook and
 * loadCurrentBook use saved preferences to choose the book and lesson. parseBook then clears the
 * lists and refills three things: the lessons, the video sections for one lesson tag, and the
 * whole-book good fields. The sections' item lists, laid end to end, form one flat item sequence.
 * getGoodStartItem, getGoodIndexOfItem and getItemIndexInGood convert between a global item index
 * and a section plus an offset, while sceneIndexMap gives a section's position from its scene
 * index. selectBook, parseBook and getDisplayName share selectedLessonTag, where -1 means no
 * lesson has been chosen.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookInfo {
    /**
     * -1 means no lesson chosen; selectBook never treats -1 as a cached selection, and
     * getSelectedLessonIndex clamps it to 0.
     */
    private int selectedLessonTag = -1;
    /**
     * Maps each section's scene_idx to its position in videoGoods; it is filled in parse order, so
     * a repeated scene_idx keeps the position of its last section.
     */
    private SparseIntArray sceneIndexMap = new SparseIntArray();
    private ArrayList<Lesson> lessons = new ArrayList<>();
    private String bookName = "";

    private int teacherId;
    private String teacherName;
    private String teacherIntro;
    private String teacherPictureUrl;
    private String goldPrice;
    private int goodId;
    private ArrayList<Integer> goodIdList;
    private String goodName;
    private String goodPrice;
    private String saleDescription;
    private String saleTitle;
    /**
     * Only the sections whose lesson_tag passed the filter in the last parse, in JSON order; their
     * item lists joined in order form the global item index.
     */
    private ArrayList<VideoSection> videoGoods = new ArrayList<>();
    private int goodType;
    private String jsonVersion;

    public class Lesson {
        public int lessonTag;
        public String lessonName;
    }

    /**
     * Matches by tag, not by list position; returns an empty string when no lesson has the tag.
     */
    private String findLessonName(int tag) {
        for (Lesson lesson : lessons) {
            if (tag == lesson.lessonTag) {
                return lesson.lessonName;
            }
        }
        return "";
    }

    public boolean hasLessons() {
        return getLessonCount() > 0;
    }

    /**
     * Two specific book names are rejected even if a resource exists for them; any other name is
     * supported only when AppUtils maps it to a nonzero raw resource id.
     */
    public boolean isBookSupported(String bookName) {
        if ("N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47".equals(bookName) || "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47".equals(bookName)) {
            return false;
        }

        int bookResId = AppUtils.getBookRawResource(bookName);
        return bookResId != 0;
    }

    public boolean loadCurrentBook() {
        String bookName = UserPrefs.getLastNotebookName();
        if (TextUtils.isEmpty(bookName)) {
            return false;
        }
        return selectBook(bookName);
    }

    public boolean selectBook(String bookName) {
        // Skips re-parsing only when three things hold: the loaded name (the JSON book_name from
        // the last parse) equals the argument, a lesson is selected, and the saved lesson for that
        // book still equals it. Any difference reloads.
        if (getBookName().equals(bookName) && selectedLessonTag != -1 && selectedLessonTag == UserPrefs.getLastBookLesson(bookName)) {
            return true;
        } else {
            // The saved lesson becomes the filter; when it is negative and the book has lessons,
            // parseBook replaces it with a default and stores that in selectedLessonTag.
            selectedLessonTag = UserPrefs.getLastBookLesson(bookName);
            return parseBook(bookName, selectedLessonTag);
        }
    }

    /**
     * Returns false without touching state when the resource id or its text is missing. A negative
     * lessonTag means no filter: with a lesson list it is replaced by a default tag, and without
     * one every video section is kept. A missing required key throws JSONException, which is
     * logged and returns false, and whatever was parsed before that point stays.
     */
    public boolean parseBook(String bookName, int lessonTag) {
        int bookResId = AppUtils.getBookRawResource(bookName);
        if (bookResId == 0) {
            return false;
        }

        String content = AppUtils.readRawResourceText(bookResId);
        if (TextUtils.isEmpty(content)) {
            AppUtils.logDebug("Read content fail from res of book: " + bookName);
            return false;
        }

        // Clearing happens only after the text is read, so an unreadable resource leaves the
        // previous book loaded.
        clear();

        try {
            JSONObject json = new JSONObject(content);

            this.bookName = json.getString("book_name");
            this.jsonVersion = json.getString("json_version");

            this.teacherId = json.getInt("teacher_id");
            teacherName = json.getString("teacher_name");
            teacherIntro = json.getString("teacher_intro");
            teacherPictureUrl = json.getString("teacher_picture_url");

            if (json.has("lesson_catergory")) {
                JSONArray lessonArray = json.getJSONArray("lesson_catergory");
                for (int i = 0; i < lessonArray.length(); i++) {
                    JSONObject lessonItem = lessonArray.getJSONObject(i);
                    Lesson lesson = new Lesson();

                    lesson.lessonName = lessonItem.optString("lesson_name");
                    lesson.lessonTag = lessonItem.optInt("lesson_tag");

                    lessons.add(lesson);
                }

                // The default is the first lesson's tag, except for two named books, which default
                // to tag 0. Those two are checked against AppUtils' current book name, not the
                // name just parsed.
                if (lessonTag < 0 && lessons.size() > 0) {
                    lessonTag = lessons.get(0).lessonTag;

                    if (AppUtils.getCurrentBookName().equals("\u5927\u5bb6\u65e5\u672c\u8bed1")
                            || AppUtils.getCurrentBookName().equals("\u5927\u5bb6\u65e5\u672c\u8bed2")) {
                        lessonTag = 0;
                    }

                    selectedLessonTag = lessonTag;
                }
            }

            JSONArray goodArray = json.getJSONArray("video_goods");
            for (int i = 0; i < goodArray.length(); i++) {
                JSONObject goodItem = goodArray.getJSONObject(i);
                VideoSection video = new VideoSection();

                int tag = goodItem.optInt("lesson_tag", 0);
                // Example: with lessonTag 2, a good tagged 1 is skipped, and a good without
                // lesson_tag counts as tag 0; a negative lessonTag here keeps every good.
                if (lessonTag >= 0 && lessonTag != tag) {
                    continue;
                }

                video.goodId = goodItem.getInt("good_id");
                video.goodName = goodItem.getString("good_name");
                video.goodTitle = goodItem.getString("good_title");
                video.goodPrice = goodItem.getString("good_price");
                video.goodType = goodItem.getInt("good_type");
                video.tryType = goodItem.getInt("try_type");
                video.sceneIndex = goodItem.getInt("scene_idx");
                video.learnMode = goodItem.optInt("learn_mode", 1);

                video.itemImageNotes = new ArrayList<>();
                if (goodItem.has("item_image_note_list")) {
                    JSONArray itemImageNotes = goodItem.getJSONArray("item_image_note_list");
                    for (int j = 0; j < itemImageNotes.length(); j++) {
                        String imageNote = itemImageNotes.getString(j);
                        video.itemImageNotes.add(imageNote);
                    }
                }

                video.items = new ArrayList<>();
                JSONArray sceneItems = goodItem.getJSONArray("items");
                for (int j = 0; j < sceneItems.length(); j++) {
                    JSONObject sceneItem = sceneItems.getJSONObject(j);
                    ConfigItem configItem = new ConfigItem();
                    configItem.key = sceneItem.getString("item_name");
                    configItem.description = sceneItem.getString("item_note");
                    // Field mapping: item_name goes into key, item_note into description, and the
                    // duration string into title.
                    configItem.title = sceneItem.getString("duration");
                    configItem.extras = new HashMap<>();

                    JSONObject videoUrlSet = sceneItem.getJSONObject("res");
                    // Only the sd480 entry of res is kept, read as an int; if that key is missing,
                    // the whole parse fails.
                    configItem.extras.put("sd480", videoUrlSet.getInt("sd480"));
                    video.items.add(configItem);
                }

                // The position is recorded before adding, so the stored value is this section's
                // index in videoGoods.
                sceneIndexMap.put(video.sceneIndex, videoGoods.size());
                videoGoods.add(video);
            }

            // total_good is required; if it is missing, the parse fails after the sections have
            // already been filled.
            JSONObject totalGoodInfo = json.getJSONObject("total_good");
            goodId = totalGoodInfo.getInt("good_id");
            goodType = totalGoodInfo.getInt("good_type");
            goodPrice = totalGoodInfo.getString("good_price");
            goldPrice = totalGoodInfo.getString("gold_price");
            goodName = totalGoodInfo.getString("good_name");
            saleDescription = totalGoodInfo.getString("good_sale_description");
            saleTitle = totalGoodInfo.getString("good_sale_title");

            JSONArray goodIds = totalGoodInfo.getJSONArray("good_id_list");
            goodIdList = new ArrayList<>();
            for (int i = 0; i < goodIds.length(); i++) {
                int idValue = goodIds.getInt(i);
                goodIdList.add(idValue);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset; returns an
     * empty string when the file cannot be opened or read.
     */
    protected String readFileText(String fileName) {
        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        String result = null;

        try {
            File file = new File(fileName);
            fileInputStream = new FileInputStream(file);
            fileChannel = fileInputStream.getChannel();
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
            result = Charset.defaultCharset().decode(buffer).toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public void setSelectedLessonTag(int lessonTag) {
        selectedLessonTag = lessonTag;
    }

    /**
     * Empties only the three collections; bookName, selectedLessonTag and the teacher and good
     * fields keep their old values until the next parse overwrites them.
     */
    public void clear() {
        videoGoods.clear();
        sceneIndexMap.clear();
        lessons.clear();
    }

    public String getBookName() { return bookName; }
    public Lesson getLesson(int index) {
        // Only the upper bound is checked; a negative index reaches ArrayList.get, which throws
        // IndexOutOfBoundsException.
        if (index > lessons.size()-1) {
            return null;
        }

        return lessons.get(index);
    }

    public int getSelectedLessonIndex() {
        // Returns the selected lesson tag, or 0 while none is selected (-1).
        return Math.max(selectedLessonTag, 0);
    }

    public VideoSection getVideoGood(int index) {
        if (index < 0 || null == videoGoods || videoGoods.size() <= index) return null;
        return videoGoods.get(index);
    }
    /**
     * Walks running item totals to find the section that holds a global item index. Example:
     * sections with 3, 2 and 4 items give totals 3, 5 and 9, so item 4 lands in section 1. Indexes
     * at or past the total also return 0, as does a negative one.
     */
    public int getGoodIndexOfItem(int itemIndex) {
        int goodSize = videoGoods.size();
        int itemCount = 0;

        for (int i = 0; i < goodSize; i++) {
            VideoSection good = videoGoods.get(i);
            itemCount += good.items.size();
            if (itemIndex < itemCount) {
                return i;
            }
        }

        return 0;
    }

    public int getGoodIndexOfScene(int sceneIndex) {
        // indexOfKey gives a negative position for an unknown scene, which is reported as -1.
        int position = sceneIndexMap.indexOfKey(sceneIndex);
        if (position < 0) {
            return -1;
        }

        return sceneIndexMap.valueAt(position);
    }
    /**
     * Sums the item counts of the sections before goodIndex; with 3, 2 and 4 items, section 2
     * starts at item 5. A goodIndex past the end yields the total item count.
     */
    public int getGoodStartItem(int goodIndex) {
        int startIndex = 0;

        for (int i = 0; i < goodIndex && i < videoGoods.size(); i++) {
            VideoSection video = videoGoods.get(i);
            startIndex+= video.items.size();
        }

        return startIndex;
    }

    /**
     * Gives the offset of a global item index inside its section: with 3, 2 and 4 items, item 4
     * gives 4 - (5 - 2) = 1. Indexes at or past the total return 0, while a negative index comes
     * back unchanged from the first section's check.
     */
    public int getItemIndexInGood(int itemIndex) {
        int goodSize = videoGoods.size();
        int itemCount = 0;

        for (int i = 0; i < goodSize; i++) {
            VideoSection good = videoGoods.get(i);
            itemCount += good.items.size();

            if (itemIndex < itemCount) {
                return itemIndex - (itemCount - good.items.size());
            }
        }

        return 0;
    }

    public int getLessonCount() { return lessons.size(); }

    public int getVideoGoodCount() { return videoGoods.size(); }
    public int getTeacherId() { return teacherId; }
    public String getTeacherIntro() { return teacherIntro; }
    public String getTeacherName() { return teacherName; }
    public int getTeacherAvatarRes() {
        // Ids 5, 6 and 8 share one picture; any id not listed falls back to the default avatar.
        switch (teacherId) {
            case 1:
                return R.drawable.ic_avatar_t1_akiko;
            case 4:
                return R.drawable.ic_avatar_t4_miuki;
            case 7:
                return R.drawable.avatar_makilaoshi2;
            case 9:
                return R.drawable.avatar_harulaoshi2;
            case 22:
                return R.drawable.avatar_chiyukilaoshi2;
            case 21:
                return R.drawable.avatar_mengzilaoshi2;
            case 5:
            case 6:
            case 8:
                return R.drawable.avatar_qingxianglaoshi2;
        }

        return R.drawable.ic_default_teacher;
    }
    public String getTeacherPictureUrl() { return teacherPictureUrl; }

    public String getGoldPrice() { return goldPrice; }
    public int getGoodId() { return goodId; }
    public ArrayList<Integer> getGoodIdList() { return goodIdList; }
    /**
     * With lessons, the name comes from findLessonName using the selected tag (0 when none is
     * chosen); without lessons, it is the whole-book good name.
     */
    public String getDisplayName() {
        if (hasLessons()) {
            return findLessonName(getSelectedLessonIndex());
        }

        return goodName;
    }
    public String getGoodPrice() { return goodPrice; }
    public String getSaleDescription() { return saleDescription; }
    public String getSaleTitle() { return saleTitle; }
    public int getGoodType() { return goodType; }

    /**
     * Equals getGoodStartItem(getVideoGoodCount()), the length of the flat item sequence.
     */
    public int getTotalItemCount() {
        int goodCount = videoGoods.size();
        int count = 0;

        for (int i = 0; i < goodCount; i++) {
            VideoSection video = videoGoods.get(i);
            count += video.items.size();
        }
        return count;
    }
}
