package com.bradedex.xz_cidao.module;

import java.util.ArrayList;

/**
 * One video good of a book (a lesson scene's videos), as BookInfo parses it from the book's
 * "video_goods" list.
 */
public class VideoSection {
    public int goodId;
    public String goodName;
    public String goodTitle;
    public String goodPrice;
    public int goodType;
    public int tryType;
    public int sceneIndex;
    /** Slide image names of the good ("item_image_note_list"). */
    public ArrayList<String> itemImageNotes;
    /** The videos: key is the item name, description the note, title the duration, extras "sd480" the vdata id. */
    public ArrayList<ConfigItem> items;
    /** 1 lists the items as knowledge points (name and note); any other mode shows the slides. */
    public int learnMode;
}
