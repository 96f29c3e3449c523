/*
 * Loads a course catalog from JSON into a name, version fields, a sales phone, a list of lessons
 * and a list of named groups of lesson names. The JSON comes from a file path or from a raw
 * resource. loadFromFile reads the whole file into a string and hands it to parseJson, which
 * empties both lists and rebuilds them. parseJson sends the arrangement groups through
 * parseArrangeList. The getters return the live lists, not copies, so a caller that changes one
 * changes the catalog.
 */
package com.bradedex.xz_cidao.module;

import android.content.res.Resources;
import android.text.TextUtils;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonCatalog {
    private String name;
    private String version;
    private int versionCode;
    /**
     * Not set by the constructor, so it stays null until parseJson reaches "sale_contact_phone".
     */
    private String salePhone;
    private ArrayList<Lesson> lessons;
    private ArrayList<ArrangeGroup> arrangeList;

    /**
     * The nested classes are inner (non-static), so each instance needs an enclosing
     * LessonCatalog; code outside the class must create them as catalog.new Lesson(), and
     * parseJson builds them against this catalog.
     */
    public class ArrangeGroup {
        public String name;
        /**
         * Names are kept as plain strings in JSON order; nothing here checks that they match any
         * Lesson's lessonName.
         */
        public ArrayList<String> lessonNames;

        public ArrangeGroup(String name, ArrayList<String> lessonNames) {
            this.name = name;
            this.lessonNames = lessonNames;
        }
    }

    public class Lesson {
        public String lessonName;
        public String lessonType;
        public String location;
        public String teacherInfo;
        public String simpleInfo;
        public String imgUrl;
        public String length;
        public String deal;
        public LessonDetail detail;
        public ArrayList<String> introImgs;
        public String goodPrice;
        public int goodType;
        public int goodId;
        public ArrayList<TryItem> tryItems;
        public ArrayList<String> items;
    }

    /**
     * One entry of a lesson's "try_item_list"; the duration and the link are kept as the raw
     * strings from the JSON.
     */
    public class TryItem {
        public String itemName;
        public String itemDuration;
        public String itemLink;
    }

    public class LessonDetail {
        public String detailText;
        public ArrayList<String> contentList;
    }

    public LessonCatalog() {
        name = "";
        version = "";
        versionCode = 0;
        lessons = new ArrayList<Lesson>();
        arrangeList = new ArrayList<ArrangeGroup>();
    }

    /**
     * Empties the existing lists in place, so a list a caller got earlier from getLessons or
     * getArrangeList is emptied as well.
     */
    public void clearAll() {
        lessons.clear();
        arrangeList.clear();
    }

    /**
     * Each array element must be an object, or getJSONObject throws. Only the first key of the
     * object is read, as the group name, and its value must be an array of strings. For example,
     * [{"Week 1":["Intro","Basics"]}] gives one group "Week 1" holding two names. Objects with no
     * keys, or whose first value is not an array, are skipped, so the result can be shorter than
     * the input.
     */
    public ArrayList<ArrangeGroup> parseArrangeList(JSONArray array) throws JSONException {
        ArrayList<ArrangeGroup> result = new ArrayList<ArrangeGroup>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Iterator<String> keys = object.keys();
            if (!keys.hasNext()) continue;
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                JSONArray valueArray = (JSONArray) value;
                ArrayList<String> lessonNames = new ArrayList<String>();
                for (int j = 0; j < valueArray.length(); j++) {
                    lessonNames.add(valueArray.getString(j));
                }
                ArrangeGroup arrangeGroup = new ArrangeGroup(key, lessonNames);
                result.add(arrangeGroup);
            }
        }
        return result;
    }

    /**
     * Returns the live list that parseJson assigned, not a copy.
     */
    public ArrayList<ArrangeGroup> getArrangeList() {
        return arrangeList;
    }

    public ArrayList<Lesson> getLessons() {
        return lessons;
    }

    public String getName() {
        return name;
    }

    public String getSalePhone() {
        return salePhone;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * readFile returns "" for a missing or unreadable file, so every read failure lands here as
     * false, just like an empty file.
     */
    public boolean loadFromFile(String jsonPath) {
        String jsonData = readFile(jsonPath);
        if (TextUtils.isEmpty(jsonData)) {
            AppUtils.logDebug("no lesson list data of json");
            return false;
        }
        return parseJson(jsonData);
    }

    /**
     * Each key read with getString, getInt, getJSONObject or getJSONArray is required: if it is
     * missing or has the wrong type, a JSONException is thrown, logged, and the method returns
     * false. clearAll runs first, so lessons added before the failing entry stay in the list.
     */
    public boolean parseJson(String jsonData) {
        clearAll();
        try {
            JSONObject object = new JSONObject(jsonData);
            name = object.getString("name");
            version = object.getString("version");
            versionCode = object.getInt("version_code");
            salePhone = object.getString("sale_contact_phone");
            // Replaces arrangeList with the new list from parseArrangeList rather than filling the
            // one that clearAll emptied.
            arrangeList = parseArrangeList(object.getJSONArray("lesson_arrange_list"));
            JSONArray lessonArray = object.getJSONArray("lesson_list");
            for (int i = 0; i < lessonArray.length(); i++) {
                JSONObject lessonObj = lessonArray.getJSONObject(i);
                Lesson l = new Lesson();
                l.lessonName = lessonObj.getString("lesson_name");
                l.lessonType = lessonObj.getString("lesson_type");
                l.location = lessonObj.getString("lesson_location");
                l.teacherInfo = lessonObj.getString("teacher_info");
                l.simpleInfo = lessonObj.getString("lesson_simple_info");
                l.imgUrl = lessonObj.getString("lesson_img_url");
                l.length = lessonObj.getString("lesson_length");
                l.deal = lessonObj.getString("deal");
                // The price is kept as a string; good_type and good_id are read as ints.
                l.goodPrice = lessonObj.getString("good_price");
                l.goodType = lessonObj.getInt("good_type");
                l.goodId = lessonObj.getInt("good_id");

                JSONObject lessonDetail = lessonObj.getJSONObject("lesson_detail");
                l.detail = new LessonDetail();
                l.detail.detailText = lessonDetail.getString("detail_text_content");
                l.detail.contentList = new ArrayList<String>();
                JSONArray detailItemList = lessonDetail.getJSONArray("item_detail_list");
                for (int j = 0; j < detailItemList.length(); j++) {
                    String detail_item = detailItemList.getString(j);
                    l.detail.contentList.add(detail_item);
                }

                l.introImgs = new ArrayList<String>();
                JSONArray lessonIntroImgs = lessonObj.getJSONArray("intro_img_list");
                for (int j = 0; j < lessonIntroImgs.length(); j++) {
                    String lessonIntroImg = lessonIntroImgs.getString(j);
                    l.introImgs.add(lessonIntroImg);
                }

                l.tryItems = new ArrayList<TryItem>();
                JSONArray tryItems = lessonObj.getJSONArray("try_item_list");
                for (int j = 0; j < tryItems.length(); j++) {
                    JSONObject tryItemObj = tryItems.getJSONObject(j);
                    TryItem tryItem = new TryItem();
                    tryItem.itemName = tryItemObj.getString("item_name");
                    tryItem.itemDuration = tryItemObj.getString("item_duration");
                    tryItem.itemLink = tryItemObj.getString("item_link");
                    l.tryItems.add(tryItem);
                }

                l.items = new ArrayList<String>();
                JSONArray lessonItems = lessonObj.getJSONArray("lesson_item_list");
                for (int j = 0; j < lessonItems.length(); j++) {
                    String lessonItem = lessonItems.getString(j);
                    l.items.add(lessonItem);
                }

                lessons.add(l);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset, so the
     * file's encoding must match that charset. A FileNotFoundException or IOException is logged
     * and "" is returned. The finally block closes the stream on both paths, including after the
     * successful return.
     */
    protected String readFile(String filePath) {
        File file;
        FileInputStream in = null;
        try {
            file = new File(filePath);
            in = new FileInputStream(file);
            FileChannel fc = in.getChannel();
            MappedByteBuffer byteBuffer;
            byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            Charset charset = Charset.defaultCharset();
            return charset.decode(byteBuffer).toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return "";
    }

    /**
     * Gets Resources from the application context and copies the raw resource into memory one byte
     * at a time. ByteArrayOutputStream.toString decodes with the platform default charset. On
     * IOException it logs and returns "".
     */
    protected String readRawResource(int resID) {
        Resources resources = CiDaoApplication.getAppContext().getResources();
        InputStream inputStream =
                resources.openRawResource(resID);

        ByteArrayOutputStream byteArrayOutputStream
                = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            return byteArrayOutputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
