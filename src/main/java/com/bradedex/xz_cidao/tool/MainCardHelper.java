/*
 * Manages the home screen's card list by turning card descriptions into ListItem objects and
 * keeping user-specific cards as one JSON string in UserPrefs, shaped as
 * {"customItems":[{card_tag, item_type, mainTitle, subTitle, extraData}]}. saveCustomItem turns an
 * incoming card_type/main_title/sub_title object into that stored shape and puts it at the front,
 * and saveCustomItems replaces the whole list. removeExpiredCustomItems prunes entries whose
 * last_valid_day is more than seven days past. loadCustomItems drops expired or unsupported
 * entries, builds each card from createItemOfType defaults, then lets applyCardStyle override them
 * from extraData. The post methods build incoming-shape JSON once per pushed-flag key and publish
 * it on the default EventBus; the date helpers compare date strings as text.
 */
package com.bradedex.xz_cidao.tool;

import android.text.TextUtils;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.core.AppState;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainCardHelper {

    /**
     * Each style name below is matched against the extraData "card_ui_style" value in
     * applyCardStyle; a value not listed leaves the card's defaults unchanged.
     */
    private static final String DEFAULT_STYLE = "default";

    private static final String SALE_STYLE = "sale";
    private static final String SALE_PRESALE_STYLE = "sale_presale";
    private static final String SALE_FORMALSALE_STYLE = "sale_formalsale";
    private static final String WEIXIN_CLASS_STYLE = "weixin_class";
    private static final String APPLY_PROGRESS_STYLE = "apply_progress";
    private static final String LIVE_CLASS_STYLE = "live_class";

    private static final String LETTER_STYLE = "letter";


    /**
     * Maps a card_type name to the numeric item type used everywhere else. Any unlisted name gives
     * 0, which isSupportedItemType rejects, so such a card is stored by saveCustomItem but never
     * loaded. A null name throws, since switching on a String dereferences it.
     */
    public static int itemTypeOf (String cardType) {
        switch (cardType) {
            case "live_class":
                return 21;
            case "user_guide":
                return 23;
            case "weixin_class":
                return 15;
            case "contact_service":
                return 22;
            case "misc_info":
                return 14;
            case "apply_training_plan":
                return 24;
            case "sale":
                return 18;
            case "web_page":
                return 19;
            case "live_class_v2":
                return 27;
            case "class_service":
                return 25;
            case "live_calendar":
                return 26;
        }
        return 0;
    }

    /**
     * Maps the last notebook's display name to a short book code for matchesBookFilter. Any name
     * not listed gives "nothing", which equals no listed code.
     */
    public static String bookCodeOf (String lastNotebookName) {
        switch (lastNotebookName) {
            case "大家日本语1":
                return "dj1";
            case "大家日本语2":
                return "dj2";
            case "大家的日语第二版1":
                return "v2dj1";
            case "大家的日语第二版2":
                return "v2dj2";
            case "综合日语1":
                return "zhry1";
            case "综合日语2":
                return "zhry2";
            case "综合日语3":
                return "zhry3";
            case "综合日语4":
                return "zhry4";
            case "高考日语词汇":
                return "gkry";
            case "新版标准日本语初级上":
                return "brcj1";
            case "新版标准日本语初级下":
                return "brcj2";
            case "新版标准日本语中级上":
                return "brzj1";
            case "新版标准日本语中级下":
                return "brzj2";
            case "大地日语初级1":
                return "ddcj1";
            case "大地日语初级2":
                return "ddcj2";
            case "大地日语中级1":
                return "ddzj1";
            case "大地日语中级2":
                return "ddzj2";
            case "新编日语1修订本":
                return "xb1";
            case "新编日语2修订本":
                return "xb2";
            case "新编日语3修订本":
                return "xb3";
            case "新编日语4修订本":
                return "xb4";
            case "N3考试800核心词汇":
                return "n3w8";
            case "N3考试基础词汇":
                return "n3";
            case "N2考试800核心词汇":
                return "n2w8";
            case "N2考试基础词汇":
                return "n2";
            case "N1考试800核心词汇":
                return "n1w8";
            case "N1考试基础词汇":
                return "n1";
            case "N5考试基础词汇":
                return "n5";
            case "N4考试基础词汇":
                return "n4";
            case "日语五十音":
                return "fifty";
        }
        return "nothing";
    }

    /**
     * Rewrites the store only when at least one entry was dropped, so a pass with nothing expired
     * costs no write. Parse errors are printed and leave the stored string unchanged.
     */
    public static void removeExpiredCustomItems() {
        try {
            String customItems = UserPrefs.getCustomItems();
            if (TextUtils.isEmpty(customItems)) {
                return;
            }

            JSONObject jo = new JSONObject(customItems);
            JSONArray items = jo.getJSONArray("customItems");

            JSONArray newItems = new JSONArray();
            // Survivors keep their original order, because they are appended in the same sequence
            // they are read.
            for (int index = 0; index < items.length(); ++index) {
                JSONObject item = items.getJSONObject(index);
                JSONObject extraData = item.optJSONObject("extraData");
                String extraDay = extraData.optString("last_valid_day");
                // Uses a seven-day grace period rather than isNotExpired directly. A card whose
                // last day was yesterday is hidden by loadCustomItems but still kept here for six
                // more days.
                if (!isValidWithinExtension(extraDay)) {
                    continue;
                }
                newItems.put(item);
            }

            if (newItems.length() < items.length()) {
                JSONObject newJo = new JSONObject();
                newJo.put("customItems", newItems);
                UserPrefs.setCustomItems(newJo.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据卡片代码构建卡片结构
     */
    public static ListItem createItemOfType (int type) {
        // Builds a card with built-in defaults for a numeric type; loadCustomItems then overrides
        // the title, subtitle and tag when the stored values are non-empty. The priority is 6 for
        // types 10, 11, 12 and 20, 4 for type 17, and 5 for every other type. applyCardStyle can
        // later change it to 5 or 6.
        ListItem ci = new ListItem();
        ci.type = type;

        switch(type) {
            // Types 15 and 24 share one appearance, as do 21 and 27 below. itemTypeOf gives 24 for
            // "apply_training_plan" and 27 for "live_class_v2".
            case 15:
            case 24:
                ci.title = "微信班开课啦";
                ci.priority = 5;//default value.
                ci.iconRes = R.drawable.main_weixin_class_icon;
                ci.bgRes = R.drawable.main_weixin_class_bg;
                ci.highlight = true;
                break;
            case 21:
            case 27:
                ci.title = "直播课开始啦";
                ci.priority = 5;//default value.
                ci.iconRes  = R.drawable.main_live_class_icon;
                ci.bgRes    = R.drawable.main_live_class_bg;
                ci.highlight = false;
                break;
            case 22:
                ci.title = "加客服微信";
                // This default subtitle is the same text that postContactServiceCard uses for any
                // keyword other than its special one.
                ci.subTitle = "发送验证码，进入社群";
                ci.priority = 5;//default value.
                ci.iconRes  = R.drawable.main_contact_service_icon;
                ci.bgRes    = R.drawable.main_contact_service_bg;
                ci.highlight = true;
                break;
            case 18:
                ci.title = "优惠来袭";
                ci.priority = 5;//default value.
                ci.iconRes  = R.drawable.main_sale_group_icon;
                ci.bgRes    = R.drawable.main_sale_group_bg;
                ci.highlight = true;
                break;
            case 23:
                ci.title = "视频指导";
                ci.priority = 5;//default value.
                ci.iconRes  = R.drawable.main_user_guide_icon;
                ci.bgRes    = R.drawable.main_user_guide_bg;
                ci.highlight = true;
                break;
            case 25:
                ci.title = "私房课服务";
                ci.priority = 5;//default value.
                ci.iconRes  = R.drawable.main_class_service_icon;
                ci.bgRes    = R.drawable.main_class_service_bg;
                ci.highlight = true;
                break;
            case 26:
                ci.title = "直播课安排";
                ci.priority = 5;//default value.
                ci.iconRes  = R.drawable.main_live_calendar_icon;
                ci.bgRes    = R.drawable.main_live_calendar_bg;
                ci.highlight = true;
                break;
            // Types 10 to 13 and 17 fail isSupportedItemType, so these defaults only reach cards
            // built directly by callers, never cards from the store.
            case 10:
                ci.title = "五十音图";
                ci.priority = 6;
                ci.iconRes = R.drawable.main_fifty_yin_tu_icon;
                ci.bgRes = R.drawable.main_fifty_yin_bg;
                ci.highlight = true;
                break;
            case 11:
                ci.title = "自选复习";
                ci.priority = 6;
                ci.iconRes = R.drawable.main_self_review_icon;
                ci.bgRes = R.drawable.main_self_review_bg;
                ci.highlight = false;
                break;
            case 12:
                ci.title = "离线语音下载";
                ci.priority = 6;
                ci.iconRes = R.drawable.main_download_voice_icon;
                ci.bgRes = R.drawable.main_voice_download_bg;
                ci.highlight = false;
                break;
            case 13:
                ci.title = "每日打卡";
                ci.priority = 5;
                ci.iconRes = R.drawable.main_everyday_signin_icon;
                ci.bgRes = R.drawable.main_everyday_signin_bg;
                ci.highlight = true;
                break;
            case 16:
                ci.title = "加入微信群学习";
                ci.priority = 5;
                ci.iconRes = R.drawable.main_weixin_group_icon;
                ci.bgRes = R.drawable.main_weixin_group_bg;
                ci.highlight = false;
                break;
            case 17:
                ci.priority = 4;//下面默认的背景是竖形的。这个是特殊的，所以什么都不写。
                break;
            case 20:
                ci.title = "我的班级信息";
                ci.priority = 6;
                ci.iconRes = R.drawable.main_apply_class_progress_icon;
                ci.bgRes = R.drawable.main_apply_class_progress_bg;
                ci.highlight = false;
                break;
            // Any other type, 14 and 19 included, gets no title, so it shows one only if the
            // stored mainTitle is non-empty.
            default:
                ci.priority = 5;//default value.
                ci.iconRes = R.drawable.main_all_fit_icon;
                ci.bgRes = R.drawable.main_all_fit_bg;
                ci.highlight = false;
                break;
        }
        return ci;
    }

    /**
     * Goes through loadCustomItems, so an entry that is expired or has an unsupported type counts
     * as absent even if it is still in the stored JSON. A match needs the same numeric type and an
     * equal tag.
     */
    public static boolean hasCustomItem(int type, String tag) {
        boolean hasCardTag = false;
        ArrayList<ListItem> dbItems = loadCustomItems();
        if (dbItems != null && dbItems.size() > 0) {
            for (ListItem item : dbItems) {
                if (type == item.type && tag.equals(item.tag)) {
                    hasCardTag = true;
                    break;
                }
            }
        }
        return hasCardTag;
    }

    /**
     * Returns an empty list when nothing is stored. If parsing fails partway, it returns the cards
     * built before the failure. Expired entries are skipped but stay in storage until
     * removeExpiredCustomItems runs.
     */
    public static ArrayList<ListItem> loadCustomItems() {
        ArrayList<ListItem> cardItems = new ArrayList<ListItem>();

        try {
            String customItems = UserPrefs.getCustomItems();
            if (TextUtils.isEmpty(customItems)) {
                return cardItems;
            }

            JSONObject jo = new JSONObject(customItems);
            JSONArray items = jo.getJSONArray("customItems");



            for (int index = 0; index < items.length(); ++index) {
                JSONObject item = items.getJSONObject(index);

                int type = item.optInt("item_type");
                String mainTitle = item.optString("mainTitle");
                String subTitle = item.optString("subTitle");
                String tag = item.optString("card_tag");
                JSONObject extraData = item.optJSONObject("extraData");
                String last_valid_day = extraData.optString("last_valid_day");

                // isNotExpired keeps an entry on its last_valid_day itself and treats an empty day
                // as never expiring.
                if (!isNotExpired(last_valid_day)) {
                    continue;
                }

                if (!isSupportedItemType(type)) {
                    continue;
                }

                ListItem card = MainCardHelper.createItemOfType(type);
                if (!TextUtils.isEmpty(mainTitle)) {
                    card.title = mainTitle;
                }
                if (!TextUtils.isEmpty(subTitle)) {
                    card.subTitle = subTitle;
                }
                //用tag作为服务区分卡片的key，而不是type
                if (!TextUtils.isEmpty(tag)) {
                    card.tag = tag;
                }
                // The raw extraData stays on the card, so saveCustomItems can write it back and
                // applyCardStyle can read style keys from it.
                card.extraData = extraData;

                //样式指定
                applyCardStyle(card);

                cardItems.add(card);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cardItems;
    }

    /**
     * A chance of 1 or more always hits. Otherwise Math.random() gives a value in [0,1), so 0.3
     * hits when that value is at most 0.3, about 30 percent of calls. A negative chance never
     * hits.
     */
    public static boolean hitByChance(double chance) {
        if (chance >= 1) {
            return true;
        } else if (chance >= Math.random()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "all" matches every book, and "nonfifty" matches every book except the one coded "fifty".
     * Any other filter is a substring test against the current book's code, so the filter "fifty;"
     * used by postUserGuideCard matches only the code "fifty".
     */
    public static boolean matchesBookFilter(String filter) {
        String bookCode = bookCodeOf(UserPrefs.getLastNotebookName());
        switch (filter) {
            case "all":
                return true;
            case "nonfifty":
                return !bookCode.equals("fifty");
            default:
                return filter.contains(bookCode);
        }
    }

    /**
     * An empty start value means started. Otherwise the card has started once the current
     * timestamp sorts at or after valid_from, which assumes both strings share one fixed-width
     * digit layout.
     */
    public static boolean isStarted (String valid_from) {
        if (TextUtils.isEmpty(valid_from)) {
            return true;
        }

        int compare = AppUtils.getCurrentTimestamp().compareTo(valid_from);
        if (compare >= 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Expired only when today's date sorts strictly after extra_day, so a card stays valid through
     * its whole last day. Like the other checks, this relies on both strings using the same
     * fixed-width digit format, so text order equals date order.
     */
    public static boolean isNotExpired(String extra_day) {

        if (TextUtils.isEmpty(extra_day)) {
            return true;
        }

        int compare = AppUtils.getTodayDate().compareTo(extra_day);
        if (compare > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pushes the last valid day seven days forward with the "yyyyMMdd" pattern and then applies
     * the normal expiry rule.
     */
    private static boolean isValidWithinExtension(String extraDay) {
        String extDay = AppUtils.addDaysToDate("yyyyMMdd", extraDay, 7);
        return isNotExpired(extDay);
    }

    /**
     * An empty target list means every platform. Otherwise the list matches when it contains
     * "android" in any letter case, anywhere in the text.
     */
    public static boolean isAndroidTarget(String target_list_string) {
        if (TextUtils.isEmpty(target_list_string)) {
            return true;
        }

        String os_target = target_list_string.toLowerCase();
        if (os_target.contains("android")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty value is valid. A value that is not exactly 15 characters long is invalid.
     * Otherwise the value is valid only while it is still in the future: once the current
     * timestamp reaches or passes it, the check returns false.
     */
    public static boolean isValidTimestamp(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return true;
        }

        if (timestamp.length() != 15) {
            return false;
        }

        int compare = AppUtils.getCurrentTimestamp().compareTo(timestamp);
        if (compare >= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts an incoming card object (card_tag, card_type, main_title, sub_title) into the
     * stored key names, with the type stored as a number from itemTypeOf. Nothing here checks for
     * an existing entry with the same tag; hasCustomItem is the separate check for that.
     */
    public static void saveCustomItem (JSONObject json) {
        try {
            String cardTag = json.optString("card_tag");
            String cardType = json.optString("card_type");
            String mainTitle = json.optString("main_title");
            String subTitle = json.optString("sub_title");
            JSONObject extraData = json.optJSONObject("extraData");

            int type = MainCardHelper.itemTypeOf(cardType);

            JSONObject newItem = new JSONObject();
            newItem.put("card_tag", cardTag);
            newItem.put("item_type", type);
            newItem.put("mainTitle", mainTitle);
            newItem.put("subTitle", subTitle);
            if (extraData != null) {
                newItem.put("extraData", extraData);
            }

            JSONObject jo;
            JSONArray items;

            // With nothing stored yet, a fresh wrapper object is started. A stored string that
            // fails to parse throws JSONException, and then nothing is saved.
            String customItemsBefore = UserPrefs.getCustomItems();
            if (TextUtils.isEmpty(customItemsBefore)) {
                jo = new JSONObject();
                items = new JSONArray();
                jo.put("customItems", items);
            } else {
                jo = new JSONObject(customItemsBefore);
                items = jo.getJSONArray("customItems");
            }

            // The new entry goes first and the older entries follow in their stored order, so the
            // list runs newest to oldest.
            JSONArray newItems = new JSONArray();
            newItems.put(newItem);
            for(int i = 0; i < items.length(); i++){
                JSONObject olditem = items.getJSONObject(i);
                //将旧元素加到Json中
                newItems.put(olditem);
            }
            jo.put("customItems", newItems);

            String result = jo.toString();
            UserPrefs.setCustomItems(result);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores ids of 0 or below. The pushed flag is keyed by good id and is set before the JSON is
     * built, so each id is offered at most once, even if building the event fails. The card's
     * last_valid_day is tomorrow, so loadCustomItems shows it through tomorrow.
     */
    public static void postClassServiceCard(int id, String phone, List<String> batchTypes) {
        if (id <= 0) {
            return;
        }

        final String currentDay = AppUtils.getTodayDate();
        final String tomorrow = AppUtils.addDaysToDate("yyyyMMdd", currentDay, 1);
        String key = String.format(Locale.CHINA, "class_service_good_%d", id);
        if (!UserPrefs.isSmallCardPushed(key)) {
            UserPrefs.setSmallCardPushed(true, key);

            JSONObject jo = new JSONObject();
            try {
                JSONObject extraData = new JSONObject();
                extraData.put("last_valid_day", tomorrow);
                extraData.put("purchase_good_id", id);
                // The batch type list is stored as a JSON array inside extraData, next to the good
                // id and the verify info.
                extraData.put("batch_type_list", new JSONArray(batchTypes));
                extraData.put("tail_verify_info", phone);

                jo.put("card_type", "class_service");
                jo.put("card_tag", key);
                jo.put("main_title", "私房课服务");
                jo.put("sub_title", "点击查看近期开班安排");
                jo.put("extraData", extraData);

                // Publishes the incoming-shape card on the default EventBus rather than storing it
                // here. card_type "class_service" maps to item type 25 in itemTypeOf.
                EventBus.getDefault().post(new UiStateHolders.HomeCardJsonAddEvent(jo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Follows the same once-per-good-id rule and tomorrow expiry as postClassServiceCard, under a
     * separate key prefix, so both cards can be pushed for the same id.
     */
    public static void postContactServiceCard(int id, String phone, String qrName) {
        if (id <= 0) {
            return;
        }

        final String currentDay = AppUtils.getTodayDate();
        final String tomorrow = AppUtils.addDaysToDate("yyyyMMdd", currentDay, 1);
        String subTitle;
        // Picks the subtitle from the QR keyword: one exact keyword gets its own text, and every
        // other keyword gets the default contact-service subtitle. The keyword is also kept in
        // extraData.
        if (qrName.equals("联系客服")) {
            subTitle = "发送验证码，获得服务";
        } else {
            subTitle = "发送验证码，进入社群";
        }

        String key = String.format(Locale.CHINA, "contact_service_good_%d", id);
        if (!UserPrefs.isSmallCardPushed(key)) {
            UserPrefs.setSmallCardPushed(true, key);

            JSONObject jo = new JSONObject();
            try {
                JSONObject extraData = new JSONObject();
                extraData.put("last_valid_day", tomorrow);
                extraData.put("purchase_good_id", id);
                extraData.put("tail_verify_info", phone);
                extraData.put("keyword", qrName);

                jo.put("card_type", "contact_service");
                jo.put("card_tag", key);
                jo.put("main_title", "加客服微信");
                jo.put("sub_title", subTitle);
                jo.put("extraData", extraData);

                EventBus.getDefault().post(new UiStateHolders.HomeCardJsonAddEvent(jo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts nothing unless AppState reports the guide as available and the current book's code is
     * "fifty". The key is fixed, so once the flag is set this card is never posted again.
     */
    public static void postUserGuideCard() {
        if (!AppState.getInstance().isUserGuideAvailable()) {
            return;
        }

        if (!matchesBookFilter("fifty;")) {
            return;
        }

        final String currentDay = AppUtils.getTodayDate();
        final String tomorrow = AppUtils.addDaysToDate("yyyyMMdd", currentDay, 1);
        String key = "fifty_v1_user_guide";

        if (!UserPrefs.isSmallCardPushed(key)) {
            UserPrefs.setSmallCardPushed(true, key);

            JSONObject jo = new JSONObject();
            try {
                JSONObject extraData = new JSONObject();
                extraData.put("last_valid_day", tomorrow);
                extraData.put("title", "视频指南");
                extraData.put("url", "http://download.cards.example/good_data/zzvdata/event/new_user_guide/fifty_v1/encode/038a25c528a87d166ddee4d9976c1e15.dat");

                // "user_guide" maps to item type 23, whose defaults come from createItemOfType.
                jo.put("card_type", "user_guide");
                jo.put("card_tag", key);
                jo.put("main_title", "视频指南");
                jo.put("sub_title", "如何进行学习？");
                jo.put("extraData", extraData);

                EventBus.getDefault().post(new UiStateHolders.HomeCardJsonAddEvent(jo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole stored list with the given cards, in their given order. Cards with
     * unsupported types are left out, so built-in types such as 10 to 13 never reach storage.
     * Expiry is not checked here.
     */
    public static void saveCustomItems(ArrayList<ListItem> cardItems) {
        try {
            JSONObject jo = new JSONObject();
            JSONArray items = new JSONArray();

            for (int index = 0; index < cardItems.size(); ++index) {
                ListItem item = cardItems.get(index);
                if (!isSupportedItemType(item.type)) {
                    continue;
                }

                JSONObject newItem = new JSONObject();
                newItem.put("item_type", item.type);
                newItem.put("mainTitle", item.title);
                newItem.put("subTitle", item.subTitle);
                newItem.put("card_tag", item.tag);
                if (item.extraData != null) {
                    newItem.put("extraData", item.extraData);
                }
                items.put(newItem);
            }

            jo.put("customItems", items);

            String result = jo.toString();
            UserPrefs.setCustomItems(result);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a null card or a card without extraData. Both steps run inside one try
     * block, so a card_can_remove value that getBoolean cannot read throws and also skips the
     * style step.
     */
    public static void applyCardStyle(ListItem card) {
        if (card == null || card.extraData == null) {
            return;
        }

        try {
            //用一个东西控制卡片的意义
            if (card.extraData.has("card_can_remove")) {
                boolean canRemove = card.extraData.getBoolean("card_can_remove");
                // A removable card gets priority 5 and a non-removable one gets 6, matching the
                // defaults createItemOfType gives the dismissable and fixed built-in cards.
                card.priority = canRemove ? 5 : 6;
            }

            if (card.extraData.has("card_ui_style")) {
                String ui_style = card.extraData.getString("card_ui_style");
                switch (ui_style) {
                    case SALE_PRESALE_STYLE:
                        card.iconRes = R.drawable.main_sale_presale_icon;
                        card.bgRes = R.drawable.main_sale_presale_bg;
                        card.highlight = true;
                        break;

                    case SALE_FORMALSALE_STYLE:
                        card.iconRes = R.drawable.main_sale_formalsale_icon;
                        card.bgRes = R.drawable.main_sale_formalsale_bg;
                        card.highlight = true;
                        break;

                    case WEIXIN_CLASS_STYLE:
                        card.iconRes = R.drawable.main_weixin_class_icon;
                        card.bgRes = R.drawable.main_weixin_class_bg;
                        card.highlight = true;
                        break;

                    case LIVE_CLASS_STYLE:
                        card.iconRes = R.drawable.main_live_class_icon;
                        card.bgRes = R.drawable.main_live_class_bg;
                        card.highlight = false;
                        break;

                    case SALE_STYLE:
                        card.iconRes = R.drawable.main_sale_group_icon;
                        card.bgRes = R.drawable.main_sale_group_bg;
                        card.highlight = true;
                        break;

                    case LETTER_STYLE:
                        card.iconRes = R.drawable.main_letter_icon;
                        card.bgRes = R.drawable.main_letter_bg;
                        card.highlight = true;
                        break;

                    case APPLY_PROGRESS_STYLE:
                        card.iconRes = R.drawable.main_apply_class_progress_icon;
                        card.bgRes = R.drawable.main_apply_class_progress_bg;
                        card.highlight = false;
                        break;

                    case DEFAULT_STYLE:
                        card.iconRes = R.drawable.main_all_fit_icon;
                        card.bgRes = R.drawable.main_all_fit_bg;
                        card.highlight = false;
                        break;

                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Types 14 to 16 and 18 to 27 pass. Types 10 to 13 and 17, and 0 for unknown names, fail.
     * Types 16 and 20 pass even though itemTypeOf never produces them, so they can only come from
     * saveCustomItems or data already in the store.
     */
    public static boolean isSupportedItemType(int item_type) {
        switch (item_type) {
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 22:
            case 24:
            case 27:
            case 25:
            case 26:
                return true;

            default:
                return false;
        }
    }

}
