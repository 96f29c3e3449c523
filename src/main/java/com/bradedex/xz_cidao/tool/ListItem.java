package com.bradedex.xz_cidao.tool;

import org.json.JSONObject;

/**
 * One card of the home list (MainCardHelper builds, stores and reloads them): its type code,
 * texts and art, its place in the list, and for server-pushed cards their tag and extra data.
 */
public class ListItem {
    public int type;
    public String title;
    public String subTitle;
    public String tag;
    public JSONObject extraData;
    public int priority;
    public int iconRes;
    public int bgRes;
    public boolean highlight;
}
