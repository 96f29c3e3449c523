/*
 * Serves the video-course store. Bundled JSON raw resources are parsed into VideoPackage objects,
 * with outlines, teachers and student evaluations attached. Hard-coded good ids decide each good's
 * kind, images, duration, intro playlist and which raw file holds its packages. Recommendations
 * come from splitting GOOD_IDS by purchase state and walking a fixed ladder of bought-id
 * combinations. Buying runs showPayDialog, then PurchaseTask in the background, then
 * onPurchaseResult, which either starts a payment or posts purchase events on EventBus. The static
 * fields pendingPackage and payMethod carry the chosen package and pay method between these steps,
 * so showPayDialog must run before a PurchaseTask is executed.
 */
package com.bradedex.xz_cidao.module;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.PayFlowManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.WxPayManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.ActivityDirectVideoFullscreen;
import com.bradedex.xz_cidao.ui.event.UiEvents;

import app.data.ErrorState;
import app.data.FileHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields, so the singleton only gives access to the instance loading methods.
 * Every loader re-reads and re-parses its raw resource on each call; nothing is cached between
 * calls.
 */
public class LessonGoodManager {

    /**
     * Tag tokens matched as whole '#'-separated parts by the is* helpers. One package tag string
     * may carry several of them, for example "hot#recommend" is both hot and recommend.
     */
    public static final String TAG_HOT = "hot";
    public static final String TAG_RECOMMEND = "recommend";
    public static final String TAG_PACKAGE_GOOD = "package_good";
    public static final String TAG_SINGLE_GOOD = "single_good";
    public static final String TAG_PRESALE = "presale";
	
//	课程介绍、试听视频id
	public static final int VIDEO_ID_2731 = 2731;
	public static final int VIDEO_ID_2730 = 2730;
	public static final int VIDEO_ID_2729 = 2729;
	public static final int VIDEO_ID_2738 = 2738;
	public static final int VIDEO_ID_2740 = 2740;
	public static final int VIDEO_ID_2739 = 2739;
	public static final int VIDEO_ID_2732 = 2732;
	public static final int VIDEO_ID_2728 = 2728;
	public static final int VIDEO_ID_2734 = 2734;
	public static final int VIDEO_ID_2735 = 2735;
	public static final int VIDEO_ID_2736 = 2736;
	public static final int VIDEO_ID_2756 = 2756;
	public static final int VIDEO_ID_2757 = 2757;
	public static final int VIDEO_ID_2758 = 2758;
	public static final int VIDEO_ID_2759 = 2759;
	public static final int VIDEO_ID_2618 = 2618;
	public static final int VIDEO_ID_2619 = 2619;
	public static final int VIDEO_ID_2617 = 2617;
	public static final int VIDEO_ID_2182 = 2182;
	public static final int VIDEO_ID_974 = 974;
	public static final int VIDEO_ID_1356 = 1356;
	public static final int VIDEO_ID_3254 = 3254;
	public static final int VIDEO_ID_3253 = 3253;
	public static final int VIDEO_ID_2737 = 2737;
	public static final int VIDEO_ID_2733 = 2733;
	public static final int VIDEO_ID_5910 = 5910;

	/**
	 * Each of these three is the only item of a one-video playlist in startIntroVideo, for goods
	 * 181, 226 and 227 in that order.
	 */
	public static final int VIDEO_ID_4017 = 4017;
	public static final int VIDEO_ID_7535 = 7535;
	public static final int VIDEO_ID_8018 = 8018;

	/**
	 * Used only by good 215, whose one-item playlist is titled 内容介绍 rather than a course or
	 * package intro.
	 */
	public static final int VIDEO_ID_3672 = 3672;

	/**
	 * The goods whose purchase state drives getBoughtGoodIds, getUnboughtGoodIds and so
	 * getRecommendPackages. The list order is kept in both derived lists.
	 */
	public static List<Integer> GOOD_IDS;
    static {
        // Filled in a temporary list and then wrapped, so the published list is read-only: add or
        // remove on GOOD_IDS throws UnsupportedOperationException.
        List<Integer> goodIdTmp = new ArrayList<>();
		goodIdTmp.add(9);
		goodIdTmp.add(69);
		goodIdTmp.add(168);
		goodIdTmp.add(143);
		goodIdTmp.add(179);
		goodIdTmp.add(226);
		goodIdTmp.add(180);
		goodIdTmp.add(181);
		goodIdTmp.add(227);
		goodIdTmp.add(100);
		goodIdTmp.add(126);
        GOOD_IDS = Collections.unmodifiableList(goodIdTmp);
    }
    /**
     * Pay method picked in the pay dialog, 0 for the WX path and 1 for the Alipay path. It starts
     * at 1, and the cancel button and the dialog's dismiss listener both set it back to 1, so each
     * dialog opens with 1 checked.
     */
    private static int payMethod = 1; // 0 -> wx; 1 -> alipay
    /**
     * Set by showPayDialog and read later by PurchaseTask for the price and for the package handed
     * to onPurchaseResult. It stays set after the dialog closes until the next showPayDialog call.
     */
    private static VideoPackage pendingPackage = null;

    /** The package the pay dialog last showed, or null. */
    public static VideoPackage getPendingPackage() {
        return pendingPackage;
    }
    private static LessonGoodManager instance;
    /**
     * Created lazily on the first call and reused afterwards; the private constructor keeps other
     * code from making more instances.
     */
    public static LessonGoodManager getInstance() {
        if (instance == null) {
            instance = new LessonGoodManager();
        }
        return instance;
    }
    private LessonGoodManager() {}

    /**
     * True only when "hot" is one whole token of the '#'-split tag. Null or empty tags give false.
     * Example: "recommend#hot" gives true, while "hotsale" gives false because the tokens are
     * compared with equals.
     */
    public static boolean isHot(String tag) {
        if (TextUtils.isEmpty(tag)) return false;
        else {
            // split("#") drops trailing empty strings, so "hot#" yields just ["hot"] and still
            // matches.
            List<String> itemTags = Arrays.asList(tag.split("#"));
            if (itemTags.contains(TAG_HOT)) return true;
        }

        return false;
    }

    /**
     * Same token test as isHot, against TAG_PACKAGE_GOOD.
     */
    public static boolean isPackageGood(String tag) {
        if (TextUtils.isEmpty(tag)) return false;
        else {
            List<String> itemTags = Arrays.asList(tag.split("#"));
            if (itemTags.contains(TAG_PACKAGE_GOOD)) return true;
        }

        return false;
    }

    /**
     * Same token test as isHot, against TAG_PRESALE.
     */
    public static boolean isPresale(String tag) {
        if (TextUtils.isEmpty(tag)) return false;
        else {
            List<String> itemTags = Arrays.asList(tag.split("#"));
            if (itemTags.contains(TAG_PRESALE)) return true;
        }

        return false;
    }

    /**
     * Same token test as isHot, against TAG_RECOMMEND. getRecommendPackages uses it to filter
     * loaded packages.
     */
    public static boolean isRecommend(String tag) {
        if (TextUtils.isEmpty(tag)) return false;
        else {
            List<String> itemTags = Arrays.asList(tag.split("#"));
            if (itemTags.contains(TAG_RECOMMEND)) return true;
        }

        return false;
    }

    /**
     * Same token test as isHot, against TAG_SINGLE_GOOD, which loadSingleGoodPackage assigns when
     * its JSON has no package_tag.
     */
    public static boolean isSingleGood(String tag) {
        if (TextUtils.isEmpty(tag)) return false;
        else {
            List<String> itemTags = Arrays.asList(tag.split("#"));
            if (itemTags.contains(TAG_SINGLE_GOOD)) return true;
        }

        return false;
    }

    // region Intro Video
    public static void playIntroVideo(int goodId, Activity activity) {
        // Only ids listed here reach startIntroVideo. Every listed id has its own case there, so a
        // listed id always gets a non-null playlist; any other id does nothing.
        switch (goodId) {
            case 9:
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 170:
            case 172:
            case 174:
            case 177:
            case 179:
            case 180:
            case 181:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 215:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
            case 226:
            case 227:
                startIntroVideo(goodId, activity);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fixed playlist of (title, video id) items for the good and opens
     * ActivityDirectVideoFullscreen at its first item. Ids without a case leave playList null, and
     * nothing is started.
     */
    public static void startIntroVideo(int goodId, Activity activity) {
        VideoPlayList playList;
        // Most single courses get an intro video followed by a trial video. Some packages get a
        // trial video followed by an exam trial video. Goods 179, 180, 181, 226 and 227 get a
        // single trial video. Several goods share a video id, for example VIDEO_ID_2759 is an item
        // for 184, 200, 202, 206, 208, 210 and 212.
        switch (goodId) {
            case 9: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2618));
                items.add(new VideoItem("课程试听", VIDEO_ID_2619));
                playList = new VideoPlayList("课程介绍", 0, items);
            }
            break;
            case 69: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2617));
                items.add(new VideoItem("课程试听", VIDEO_ID_2182));
                playList = new VideoPlayList("课程介绍", 0, items);
            }
            break;
            case 100: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2733));
                items.add(new VideoItem("课程试听", VIDEO_ID_2734));
                playList = new VideoPlayList("课程介绍", 0, items);
            }
            break;
            case 126: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2735));
                items.add(new VideoItem("课程试听", VIDEO_ID_974));
                playList = new VideoPlayList("课程介绍", 0, items);
            }
            break;
            case 143: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2736));
                items.add(new VideoItem("课程试听", VIDEO_ID_1356));
                playList = new VideoPlayList("课程介绍", 0, items);
            }
            break;
            case 168: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2737));
                items.add(new VideoItem("课程试听", VIDEO_ID_5910));
                playList = new VideoPlayList("课程介绍", 0, items);
            }
            break;
            case 170: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2729));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2728));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 172: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2740));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2182));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 174: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2738));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2734));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 177: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2731));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2732));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 179: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3254));
                playList = new VideoPlayList("课程介绍", 0, items);
            }
            break;
            case 180: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3253));
                playList = new VideoPlayList("课程试听", 0, items);
            }
            break;
            case 181: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_4017));
                playList = new VideoPlayList("课程试听", 0, items);
            }
            break;
            // One of the two three-item playlists, together with 185: a package intro, a course
            // trial and an exam trial.
            case 184: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2757));
                items.add(new VideoItem("课程试听", VIDEO_ID_2732));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 185: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2756));
                items.add(new VideoItem("课程试听", VIDEO_ID_2732));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 200: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐试听", VIDEO_ID_2734));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 202: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_2182));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 206: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_1356));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 208: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3254));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 210: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_974));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 212: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_5910));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 215: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("功能简介", VIDEO_ID_3672));
                playList = new VideoPlayList("内容介绍", 0, items);
            }
            break;
            case 216: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("套餐试听", VIDEO_ID_2734));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 217: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_2182));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 219: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_1356));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 220: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3254));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 221: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_974));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 222: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_5910));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
            }
            break;
            case 226: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_7535));
                playList = new VideoPlayList("课程试听", 0, items);
            }
            break;
            case 227: {
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_8018));
                playList = new VideoPlayList("课程试听", 0, items);
            }
            break;
            // Unknown ids end with a null playlist, which the check below turns into a no-op.
            default:
                playList = null;
                break;
        }

        if (playList != null) {
            // The extras set video type 0, quest step item index 0 and list position 0, so the
            // fullscreen screen starts at the playlist's first item.
            Intent intent = new Intent(activity, ActivityDirectVideoFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
            activity.startActivity(intent);
        }
    }
    // endregion

    public static List<LessonOutline> loadOutlines(int goodId) {
        // Always returns a list, never null. It is empty when the resource text is empty or the
        // chosen array is empty.
        List<LessonOutline> outlines = new ArrayList<>();
        // The same file serves all goods: the good id only chooses one of four arrays, so every
        // good of one kind gets the same outlines.
        String jsonStr = AppUtils.readRawResourceText(R.raw.sale_class_detail_infos);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                JSONArray jsonArray;

                // Array chosen by two id tests. 180 is single and trial, so it reads
                // testSingleClassInfoDetail; 69 is single but not trial, so it reads
                // normalSingleClassInfoDetail; 184 reads testPackageClassInfoDetail; 170 reads
                // normalPackageClassInfoDetail.
                if (isSingleVideo(goodId)) {
                    if (isTrialGood(goodId)) {
                        jsonArray = jsonObject.getJSONArray("testSingleClassInfoDetail");
                    } else {
                        jsonArray = jsonObject.getJSONArray("normalSingleClassInfoDetail");
                    }
                } else {
                    if (isTrialGood(goodId)) {
                        jsonArray = jsonObject.getJSONArray("testPackageClassInfoDetail"); // 试听课
                    } else {
                        jsonArray = jsonObject.getJSONArray("normalPackageClassInfoDetail"); // 正常课
                    }
                }

                // An empty array returns the empty list at once. A missing array key throws
                // JSONException instead, which the catch below handles.
                if (jsonArray.length() < 0 || jsonArray.length() == 0) {
                    return outlines;
                }

                // Each element must have string fields title and content. An element without them
                // throws, and the outlines already added are still returned by the final return.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonRealObj = (JSONObject) jsonArray.get(i);
                    LessonOutline outline = new LessonOutline();
                    outline.title = jsonRealObj.getString("title");
                    outline.content = jsonRealObj.getString("content");
                    outlines.add(outline);
                }

                return outlines;
            } catch (JSONException e) {
                // The exception is only logged. Control falls through to the last return with
                // whatever outlines were parsed before the failure.
                e.printStackTrace();
            }
        }

        return outlines;
    }

    /**
     * Returns a card height for a good id. Listed single courses get 27 and listed packages get 39
     * or 42 (39 when isLessonExp is true), each passed through FileHelper.dpToPx. Other ids, such
     * as 226, keep the default.
     */
    public static int getCardHeight(
            int packageId,
            boolean isLessonExp,
            Context context) {
        // The fallback 70 is returned as is, without passing through dpToPx like the listed cases.
        int height = 70;
        switch (packageId) {
            // 视频单课
            case 9:
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 179:
            case 180:
            case 181:
                height = FileHelper.dpToPx(27);
                break;
            // 视频打包
            case 170:
            case 172:
            case 174:
            case 177:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
                if (isLessonExp) {
                    height = FileHelper.dpToPx(39);
                } else {
                    height = FileHelper.dpToPx(42);
                }
                break;
        }

        return height;
    }

    // 图片名为前缀加序号(从0开始)
    public static ArrayList<String> getLearnMethodImageNames(int index) {
        ArrayList<String> imageNames = new ArrayList<>();

        String preStr;
        // 25 names for index 0 or 1. Every other index, including negatives, uses the exam prefix
        // with 35 names.
        int listSize = 25;
        switch (index) {
            case 0:
                preStr = "ic_video_learn_method_fifty_yin_detail_sub_";
                break;
            case 1:
                preStr = "ic_video_learn_method_basic_detail_sub_";
                break;
            default:
                preStr = "ic_video_learn_method_exam_detail_sub_";
                listSize = 35;
                break;
        }

        // Example: index 1 gives "ic_video_learn_method_basic_detail_sub_0" through "..._sub_24";
        // index 5 gives the exam names "..._sub_0" through "..._sub_34".
        for (int i = 0; i < listSize; i ++) {
            imageNames.add(preStr + i);
        }

        return imageNames;
    }

    /**
     * Keeps the GOOD_IDS entries that isPurchased reports as not bought, in GOOD_IDS order.
     * Together with getBoughtGoodIds it splits GOOD_IDS into two parts, as long as the purchase
     * state does not change between the two calls.
     */
    public static ArrayList<Integer> getUnboughtGoodIds() {
        ArrayList<Integer> goodIds = new ArrayList<>();
        for (int i = 0; i < GOOD_IDS.size(); i ++) {
            int goodId = GOOD_IDS.get(i);
            if (!SyncManagerHolder.getInstance().isPurchased(goodId)) {
                goodIds.add(goodId);
            }
        }
        // remove(Object) with a boxed Integer deletes the value 198, not the element at index 198,
        // and leaves the list unchanged when 198 is absent.
        goodIds.remove(Integer.valueOf(198)); // 198: class_good_img_fifty
        return goodIds;
    }

    /**
     * Keeps the GOOD_IDS entries that isPurchased reports as bought, in GOOD_IDS order. It asks
     * SyncManagerHolder once per id.
     */
    public static ArrayList<Integer> getBoughtGoodIds() {
        ArrayList<Integer> goodIds = new ArrayList<>();
        for (int i = 0; i < GOOD_IDS.size(); i ++) {
            int goodId = GOOD_IDS.get(i);
            if (SyncManagerHolder.getInstance().isPurchased(goodId)) {
                goodIds.add(goodId);
            }
        }
        return goodIds;
    }

    /**
     * One outline entry as read by loadOutlines; loadPackages and loadSingleLessonPackage keep
     * only the titles.
     */
    public static class LessonOutline { // 课程大纲
        public String title;
        public String content;
    }

    /**
     * Background step of the purchase flow. It asks SyncManagerHolder whether the good must be
     * paid for remotely and then hands the outcome to onPurchaseResult. Execute it with the good
     * id as the single parameter, after showPayDialog has set pendingPackage.
     */
    public static class PurchaseTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Overwritten in doInBackground by the out-value of checkPurchaseRequired. onPostExecute
         * reads it only when the check succeeded.
         */
        boolean useRemote = true;
        int goodId = 0;
        /**
         * goodIdCopy and goodId both receive the same parameter and are passed as the first two
         * arguments of checkPurchaseRequired.
         */
        int goodIdCopy = 0;
        private ProgressDialog progressDialog = null;
        int payType = 0; // 0 -> wx; 1 -> alipay

        /**
         * The pay method is copied here, so later changes to the static payMethod, such as the
         * dismiss listener's reset to 1, do not affect a task that has already been created.
         */
        public PurchaseTask(Context context, int payMethod) {
            payType = payMethod;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("服务器通信中");
            // Not cancelable, so the user cannot close the progress dialog while the server check
            // runs; only onPostExecute dismisses it.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Uses params[0] only; executing with no argument throws
            // ArrayIndexOutOfBoundsException.
            goodIdCopy = goodId = params[0];
            // The price comes from the static pendingPackage, not from the id, so it belongs to
            // the package most recently shown by showPayDialog.
            String goodPrice = pendingPackage.latestPrice;
            // A one-element array serves as an out-parameter: checkPurchaseRequired writes the
            // remote flag into slot 0.
            boolean[] _useRemote = new boolean[1];
            boolean success = SyncManagerHolder.getInstance().checkPurchaseRequired(goodIdCopy, goodId, goodPrice, _useRemote);
            // 错误码为2时重试一次
            if (!success && ErrorState.getErrorCode() == 2) {
                // A second attempt happens only for error code 2 and only once. Any other failure
                // code, or a second failure, is returned as false.
                success = SyncManagerHolder.getInstance().checkPurchaseRequired(goodIdCopy, goodId, goodPrice, _useRemote);
            }
            // Copied to a field so onPostExecute, which runs on the main thread, can see which
            // branch onPurchaseResult should take.
            useRemote = _useRemote[0];
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed first on both outcomes, so no progress dialog stays behind when a payment
            // screen or an error dialog opens.
            AppUtils.dismissDialogSafely(progressDialog);

            // The pendingPackage read here is the one current when the task finishes, which is the
            // same one used for the price unless showPayDialog ran again in between.
            if (success) {
                onPurchaseResult(pendingPackage, useRemote, payType);
            } else {
                // With no current activity a failure is dropped silently, because both error
                // dialogs need an activity.
                Activity context = CiDaoApplication.getCurrentActivity();
                if (context == null) {
                    return;
                }
                String message = ErrorState.getErrorMessage();
                int errCode = ErrorState.getErrorCode();
                // Error code 100 gets an update dialog with an empty url. Every other code gets a
                // retry message built from the code and ErrorState's message.
                if (errCode == 100) {
                    String title = "商品已下架，请升级到最新版再购买";
                    String url = "";
                    FileHelper.showUpdateDialog(title, url, context);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errCode, message), false, context);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Expects values[0] to be a decimal integer string; anything else makes
            // Integer.parseInt throw NumberFormatException.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog built in the constructor on the main thread before doInBackground
            // starts.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    /**
     * When useRemote is true, starts payment for the package with the current user id, good name
     * and latest price. Otherwise it treats the good as bought and posts a GoodPurchasedEvent
     * followed by a GoodStateChangedEvent for its id.
     */
    private static void onPurchaseResult(VideoPackage videoPackage, boolean useRemote, int payType) {
        if (useRemote) {
            // Only pay types 0 and 1 have a case; any other value starts no payment and posts no
            // events.
            switch (payType) {
                case 0: { //WX pay
                    // The WX path needs the current activity and silently stops without one. The
                    // Alipay path below calls its helper without an activity.
                    Activity activity = CiDaoApplication.getCurrentActivity();
                    if (activity == null) return;
                    WxPayManager.getInstance().pay(
                            videoPackage.goodId,
                            SyncManagerHolder.getInstance().getUserId(),
                            videoPackage.goodName,
                            videoPackage.latestPrice,
                            activity);
                }
                break;
                case 1: {//Ali pay
                    AlipayPurchase.buyGoldForItem(
                            videoPackage.goodId,
                            SyncManagerHolder.getInstance().getUserId(),
                            videoPackage.goodName,
                            videoPackage.latestPrice);
                }
                break;
            }
        } else {
            // The two events go out in this order on the default EventBus, so subscribers see the
            // purchase before the state change.
            int goodId = videoPackage.goodId;
            EventBus.getDefault().post(new UiEvents.GoodPurchasedEvent(goodId));
            EventBus.getDefault().post(new UiEvents.GoodStateChangedEvent(goodId));
        }
    }

    // region PayDialog
    public static void showPayDialog(VideoPackage videoPackage) {
        // get calling context
        pendingPackage = videoPackage;
        // pendingPackage has already been replaced at this point, even when there is no current
        // activity and no dialog opens.
        final Activity context = CiDaoApplication.getCurrentActivity();
        if(context == null) return;

        // create dialog and inflate content
        final Dialog dialog = new Dialog(context);
        // The title bar must be removed before setContentView, because Android rejects window
        // feature requests once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pay_order);

        // init views
        TextView orderGoodName = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        TextView orderGoodPrice = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);
        RelativeLayout alipayButton = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxpayButton = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView alipayChecked = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxpayChecked = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

        // Captured in a final local so the listeners of this dialog keep using this package even
        // if pendingPackage is replaced while the dialog is open.
        final VideoPackage videoPackageConst = pendingPackage;

        // assign data
        orderGoodName.setText(videoPackageConst.goodName);
        // Price text is the raw latestPrice string behind a yuan sign, for example "99" shows as
        // ¥99. No number parsing takes place.
        orderGoodPrice.setText(String.format("¥%s", videoPackageConst.latestPrice));

        // update display
        switch (payMethod) {
            // Initial check marks follow the static payMethod. After a dismiss it is back to 1, so
            // a new dialog normally shows the Alipay mark.
            case 0: // wx
                alipayChecked.setVisibility(View.GONE);
                wxpayChecked.setVisibility(View.VISIBLE);
                break;
            case 1: // ali (default)
                wxpayChecked.setVisibility(View.GONE);
                alipayChecked.setVisibility(View.VISIBLE);
                break;
        }

        // bind listeners
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each pay button updates both the static payMethod and the two check marks, so
                // the purchase button reads the choice currently displayed.
                payMethod = 1;
                wxpayChecked.setVisibility(View.GONE);
                alipayChecked.setVisibility(View.VISIBLE);
            }
        });
        wxpayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payMethod = 0;
                alipayChecked.setVisibility(View.GONE);
                wxpayChecked.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the method and then tells PayFlowManager that payment was cancelled. The
                // purchase path below does not call PayFlowManager.
                payMethod = 1;
                dialog.dismiss();
                PayFlowManager.getInstance().onPayCancelled();
            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the task starts. If no activity is current, the
                // click ends with the dialog closed and no task run.
                dialog.dismiss();
                Activity activity = CiDaoApplication.getCurrentActivity();
                if (activity == null) return;
                // Values 0 and 1 share one branch, and PurchaseTask receives the method and splits
                // the two paths later. Any other value starts nothing.
                switch (payMethod) {
                    case 0:
                    case 1: {
                        int goodId = videoPackageConst.goodId;
                        PurchaseTask task = new PurchaseTask(activity, payMethod); // 0 -> wx; 1 -> alipay
                        task.execute(goodId);
                    }
                }
            }
        });

        // show dialog
        dialog.setCancelable(false);
        // Runs for every way the dialog closes, including the cancel and purchase buttons, so the
        // next dialog starts with method 1.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                payMethod = 1; // 0 -> wx; 1 -> alipay
            }
        });
        // Back key and outside taps were disabled above, so only the cancel or purchase button
        // closes this dialog.
        dialog.show();
    }
    // endregion

    public static void openService() {
        // Does nothing without a current activity; otherwise shows AppUtils' contact dialog with
        // the "AL" argument.
        Activity activity = CiDaoApplication.getCurrentActivity();
        if (activity == null) return;
        AppUtils.showContactDialog(activity, "AL");
    }

    // region Teacher Detail Dialog
    public static void showTeacherDetail(Teacher teacher) {
        // Shows a cancelable dialog for one teacher. Tapping anywhere outside the card closes it,
        // and the back key closes it too.
        Activity activity = CiDaoApplication.getCurrentActivity();
        if(activity == null) return;

        // create dialog and inflate content
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated without a parent so the whole layout root can take the click that dismisses the
        // dialog.
        View content = layoutInflater.inflate(R.layout.dialog_teacher_detail, null);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(content);
        // The transparent window background keeps the dialog's default frame from showing behind
        // the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // init views
        final CardView card = dialog.findViewById(R.id.card);
        // An empty listener makes the card consume taps, so taps inside it do not reach the root's
        // dismiss listener.
        card.setOnClickListener(new View.OnClickListener() { // 防止穿透点击
            @Override
            public void onClick(View v) { }
        });

        TextView teacherNameTV = dialog.findViewById(R.id.teacherNameTextView);
        TextView teacherInfoTV = dialog.findViewById(R.id.teacherInfoTextView);
        final ImageView teacherAvatarIV = dialog.findViewById(R.id.teacherAvatarImageView);

        // assign data
        teacherNameTV.setText(teacher.name);
        teacherInfoTV.setText(teacher.detail);
        // A resource id of 0 means the avatar name did not resolve, and the layout's own image is
        // left in place.
        int avatarRes = AppUtils.getDrawableResId(teacher.avatar);
        if (avatarRes != 0) {
            teacherAvatarIV.setImageResource(avatarRes);
        }

        // bind listener
        teacherAvatarIV.setOnClickListener(new View.OnClickListener() {
            // Empty listener: the avatar consumes its own taps, so tapping it neither dismisses
            // the dialog nor does anything else.
            @Override
            public void onClick(View v) { }
        });

        // show dialog
        dialog.setCancelable(true);
        dialog.show();
    }
    // endregion

    // region Data
    public class GoodSummary {
        /**
         * Plain holder with an id, name, description and a list of good ids; it is an inner class,
         * so creating one needs a LessonGoodManager instance.
         */
        public int id;
        public String name;
        public String description;
        public ArrayList<Integer> goodIds;
    }

    /**
     * One student review parsed from a package's package_evaluations array. It is Parcelable so it
     * can travel inside a VideoPackage.
     */
    public static class StudentEvaluation implements Parcelable {
        /**
         * Defaults are empty strings and gender 0, so a fresh instance has no null text fields.
         */
        public String name = "";
        public String course = "";
        public int gender = 0;
        public String content = "";
        public String avatar = "";

        public StudentEvaluation() {}

        /**
         * Reads fields in the exact order writeToParcel writes them: name, gender, content,
         * avatar, course. Any change must be made on both sides together.
         */
        protected StudentEvaluation(Parcel in) {
            name = in.readString();
            gender = in.readInt();
            content = in.readString();
            avatar = in.readString();
            course = in.readString();
        }

        /**
         * Required by the Parcelable contract; Parcel.readTypedList in VideoPackage uses it to
         * rebuild the evaluations.
         */
        public static final Creator<StudentEvaluation> CREATOR = new Creator<StudentEvaluation>() {
            @Override
            public StudentEvaluation createFromParcel(Parcel in) {
                return new StudentEvaluation(in);
            }

            @Override
            public StudentEvaluation[] newArray(int size) {
                return new StudentEvaluation[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is the read order of the Parcel constructor; course goes last even
            // though it is declared second.
            dest.writeString(name);
            dest.writeInt(gender);
            dest.writeString(content);
            dest.writeString(avatar);
            dest.writeString(course);
        }
    }

    /**
     * Teacher profile filled by loadTeachers from a tag's JSON entry, and shown by
     * showTeacherDetail using name, detail and avatar.
     */
    public static class Teacher implements Parcelable {
        public String name;
        public String avatar;
        public String avatar2;
        public String feature;
        public String detail;

        public Teacher() {}

        /**
         * Read order name, avatar, avatar2, feature, detail must match writeToParcel below.
         */
        protected Teacher(Parcel in) {
            name = in.readString();
            avatar = in.readString();
            avatar2 = in.readString();
            feature = in.readString();
            detail = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(avatar);
            dest.writeString(avatar2);
            dest.writeString(feature);
            dest.writeString(detail);
        }

        public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel in) {
                return new Teacher(in);
            }

            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    /**
     * One sellable good with its store-page data, built by loadPackages, loadSingleLessonPackage
     * or loadSingleGoodPackage. Fields outside the v2 block stay null when the JSON has no v2
     * object or when loadSingleGoodPackage builds it.
     */
    public static class VideoPackage implements Parcelable {
        /**
         * Tag string read by the is* helpers; it may contain several '#'-separated tokens.
         */
        public String tag; // "hot"、"recommend"
        /**
         * Prices are kept as strings, exactly as written in the JSON, and shown and sent to the
         * payment code unparsed.
         */
        public String latestPrice;
        public String oldPrice;
        public String goodName;

        public String info;
        public String include;
        public String description;
        public String timeCost;

        public int status;
        /**
         * Id used for buying and for every id-based lookup (titles, images, outlines, durations).
         */
        public int goodId; // 用于购买

        /**
         * Filled only from the v2 block, and there always non-null, possibly empty.
         */
        public ArrayList<String> descriptionImgs;

        public String tasteImage;
        public ArrayList<String> infoCourses;

        public int registerNum;
        public int lessonNum;

        public String validTime;

        public ArrayList<String> fitPoints; // 课程适合人群
        public String service; // 客服信息

        public ArrayList<String> outlineTitles; // 课程大纲标题

        /**
         * Initialized to an empty list so readTypedList in the Parcel constructor has a list to
         * fill, and so packages without v2 never expose null.
         */
        public ArrayList<StudentEvaluation> evaluations = new ArrayList<>();

        public ArrayList<String> detailImgs;
        /**
         * Ratios are read as doubles and narrowed to float; they stay 0 when the JSON omits them.
         */
        public float descriptionRatio;
        public float detailRatio;

        public String learnMethodImage;
        public float learnMethodRatio;

        /**
         * Initialized empty for the same reason as evaluations; the v2 parsing replaces it with
         * loadTeachers' result.
         */
        public ArrayList<Teacher> teachers = new ArrayList<>();

        public String imageUrl;
        public String priceImage;

        public String detailTitle1;
        public String detailTitle2;
        public String detailTitle3;

        /**
         * Leaves every field at its default; the loaders assign fields one by one.
         */
        public VideoPackage() {

        }

        /**
         * The read sequence must mirror writeToParcel field for field; adding a field means adding
         * it at the same position on both sides.
         */
        protected VideoPackage(Parcel in) {
            tag = in.readString();
            latestPrice = in.readString();
            oldPrice = in.readString();
            goodName = in.readString();
            info = in.readString();
            include = in.readString();
            description = in.readString();
            timeCost = in.readString();
            status = in.readInt();
            goodId = in.readInt();
            descriptionImgs = in.createStringArrayList();
            tasteImage = in.readString();
            infoCourses = in.createStringArrayList();
            registerNum = in.readInt();
            lessonNum = in.readInt();
            validTime = in.readString();
            fitPoints = in.createStringArrayList();
            service = in.readString();
            outlineTitles = in.createStringArrayList();
            detailImgs = in.createStringArrayList();
            learnMethodImage = in.readString();
            descriptionRatio = in.readFloat();
            detailRatio = in.readFloat();
            learnMethodRatio = in.readFloat();

            // Field initializers run before this constructor body, so teachers and evaluations
            // already exist as empty lists when the typed reads fill them.
            in.readTypedList(teachers, Teacher.CREATOR);
            in.readTypedList(evaluations, StudentEvaluation.CREATOR);
            imageUrl = in.readString();
            priceImage = in.readString();
            detailTitle1 = in.readString();
            detailTitle2 = in.readString();
            detailTitle3 = in.readString();
            // goodIds is never written to the Parcel, so an unparcelled copy always gets an empty
            // list, not the original ids.
            goodIds = new ArrayList<>();
            trainingPlan = in.readString();
        }

        public static final Creator<VideoPackage> CREATOR = new Creator<VideoPackage>() {
            @Override
            public VideoPackage createFromParcel(Parcel in) {
                return new VideoPackage(in);
            }

            @Override
            public VideoPackage[] newArray(int size) {
                return new VideoPackage[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes 32 values ending with trainingPlan; goodIds is left out, matching the
         * constructor, which rebuilds it as empty.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(tag);
            dest.writeString(latestPrice);
            dest.writeString(oldPrice);
            dest.writeString(goodName);
            dest.writeString(info);
            dest.writeString(include);
            dest.writeString(description);
            dest.writeString(timeCost);
            dest.writeInt(status);
            dest.writeInt(goodId);
            dest.writeStringList(descriptionImgs);
            dest.writeString(tasteImage);
            dest.writeStringList(infoCourses);
            dest.writeInt(registerNum);
            dest.writeInt(lessonNum);
            dest.writeString(validTime);
            dest.writeStringList(fitPoints);
            dest.writeString(service);
            dest.writeStringList(outlineTitles);
            dest.writeStringList(detailImgs);
            dest.writeString(learnMethodImage);
            dest.writeFloat(descriptionRatio);
            dest.writeFloat(detailRatio);
            dest.writeFloat(learnMethodRatio);
            dest.writeTypedList(teachers);
            dest.writeTypedList(evaluations);
            dest.writeString(imageUrl);
            dest.writeString(priceImage);
            dest.writeString(detailTitle1);
            dest.writeString(detailTitle2);
            dest.writeString(detailTitle3);
            dest.writeString(trainingPlan);
        }

        /**
         * Flattened id list built by the loaders: each entry's good_id followed by its
         * good_id_list. loadTeachers uses it to choose teachers.
         */
        public ArrayList<Integer> goodIds;

        /**
         * Set from the "training_plan" key. loadPackages uses the key's presence to filter
         * packages when the scene logic is training_plan_only.
         */
        public String trainingPlan; // 课程计划
    }

    /**
     * Called by loadPackages with the finished list just before it returns; the body is empty, so
     * the returned list is unaffected.
     */
    private void onPackagesLoaded(List<VideoPackage> loadedPackages) {
    }

    /**
     * Throws a RuntimeException unless the package files loaded for 69 and 9 contain exactly the
     * expected packages in the expected order. Both checks use the same message.
     */
    private void validateRecommendConfig() {
        // br base -> zero base
        List<VideoPackage> list69 = loadPackages(69);
        List<VideoPackage> list9 = loadPackages(9);
        // Requires exactly three packages from the id-69 file, in order 217, 202, 172; a fourth
        // package also fails the check.
        if (list69.size() != 3 ||
                list69.get(0).goodId != 217 ||
                list69.get(1).goodId != 202 ||
                list69.get(2).goodId != 172) {
            throw new RuntimeException("getRecommendVideoPackage: br base to zero base replace fail: missing video package");
        }
        // Requires exactly four packages from the id-9 file, in order 185, 228, 184, 177.
        if (list9.size() != 4 ||
                list9.get(0).goodId != 185 ||
                list9.get(1).goodId != 228 ||
                list9.get(2).goodId != 184 ||
                list9.get(3).goodId != 177) {
            throw new RuntimeException("getRecommendVideoPackage: br base to zero base replace fail: missing video package");
        }
    }

    /**
     * Loads the whole list for the id's file and returns the element whose goodId equals the id,
     * or null. Example: 170 maps to the same file as 9, so findPackage(170) scans that file's
     * packages for goodId 170.
     */
    public VideoPackage findPackage(int goodId) {
        List<VideoPackage> videoPackages = loadPackages(goodId);
        for (VideoPackage videoPackage: videoPackages) {
            // Skips null entries; the loaders shown never add null.
            if (videoPackage == null) continue;
            if (videoPackage.goodId == goodId) {
                return videoPackage;
            }
        }
        return null;
    }

    // region JSON Data Loading
    public VideoPackage loadSingleLessonPackage(int goodId) {
        // Returns null when the resource text is empty, when the file has no key for the id, or on
        // any JSON error. A missing required field therefore drops the whole package, instead of
        // returning part of the data.
        VideoPackage videoPackage = null;
        String jsonStr;
        jsonStr = AppUtils.readRawResourceText(R.raw.video_package_single_lesson);
        // Top-level keys of this file are decimal good ids, so id 69 is looked up under "69".
        String mapKey = String.format("%d", goodId);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (!jsonObject.has(mapKey)) {
                    return null;
                }

                videoPackage = new VideoPackage();
                JSONObject element = jsonObject.getJSONObject(mapKey);
                // The returned goodId comes from the element's package_good_id, which can differ
                // from the key used to find it.
                videoPackage.goodId = element.getInt("package_good_id");
                videoPackage.tag = element.getString("package_tag");
                videoPackage.latestPrice = element.getString("package_latest_price");
                videoPackage.oldPrice = element.getString("package_old_price");
                videoPackage.goodName = element.getString("package_good_name");
                videoPackage.info = element.getString("package_info");
                videoPackage.include = element.getString("package_include");
                videoPackage.description = element.getString("package_description");
                videoPackage.timeCost = element.getString("package_time_cost");

                // 商品ID群
                JSONArray goodIdsTmp = element.getJSONArray("package_good_ids");
                // Flattening example: [{good_id:1, good_id_list:[2,3]}, {good_id:4,
                // good_id_list:[]}] becomes [1, 2, 3, 4]. Duplicates are kept as they appear.
                ArrayList<Integer> goodIds = new ArrayList<>();
                for (int j = 0; j < goodIdsTmp.length(); j ++) {
                    JSONObject tmp = goodIdsTmp.getJSONObject(j);
                    goodIds.add(tmp.getInt("good_id"));
                    JSONArray innerGoodIds = tmp.getJSONArray("good_id_list");
                    for (int k = 0; k < innerGoodIds.length(); k ++) {
                        int innerId = innerGoodIds.getInt(k);
                        goodIds.add(innerId);
                    }
                }
                videoPackage.goodIds = goodIds;

                // v2
                if (element.has("v2")) {
                    // Within v2, keys guarded by has() are optional, while the unguarded
                    // getString, getInt and getJSONArray calls throw when absent, which makes this
                    // method return null.
                    JSONObject v2 = element.getJSONObject("v2");

                    ArrayList<String> descriptionImgs = new ArrayList<>();
                    if (v2.has("package_description_imgs")) {
                        JSONArray imgsJsonObj = v2.getJSONArray("package_description_imgs");
                        for (int e = 0; e < imgsJsonObj.length(); e ++) {
                            String img = imgsJsonObj.getString(e);
                            descriptionImgs.add(img);
                        }
                    }
                    // Assigned even when the key is missing, so v2 packages always have non-null,
                    // possibly empty image lists.
                    videoPackage.descriptionImgs = descriptionImgs;
                    if (v2.has("package_description_last_ratio")) {
                        videoPackage.descriptionRatio = (float) v2.getDouble("package_description_last_ratio");
                    }

                    ArrayList<String> detailImgs = new ArrayList<>();
                    if (v2.has("package_detail_imgs")) {
                        JSONArray imgsJsonObj = v2.getJSONArray("package_detail_imgs");
                        for (int e = 0; e < imgsJsonObj.length(); e ++) {
                            String img = imgsJsonObj.getString(e);
                            detailImgs.add(img);
                        }
                    }
                    videoPackage.detailImgs = detailImgs;
                    if (v2.has("package_detail_last_ratio")) {
                        videoPackage.detailRatio = (float) v2.getDouble("package_detail_last_ratio");
                    }

                    if (v2.has("package_learn_method_image")) {
                        videoPackage.learnMethodImage = v2.getString("package_learn_method_image");
                    }
                    if (v2.has("package_learn_method_ratio")) {
                        videoPackage.learnMethodRatio = (float) v2.getDouble("package_learn_method_ratio");
                    }

                    // package_service is required inside v2.
                    videoPackage.service = v2.getString("package_service");

                    ArrayList<String> outlineTitles = new ArrayList<>();
                    videoPackage.outlineTitles = outlineTitles;
                    // Titles come from loadOutlines for this package's goodId, which picks one of
                    // four shared arrays by the single and trial tests.
                    List<LessonOutline> outlines = loadOutlines(videoPackage.goodId);
                    for (int m = 0; m < outlines.size(); m ++) {
                        outlineTitles.add(outlines.get(m).title);
                    }

                    // Teachers are chosen from the flattened goodIds built above, so this step
                    // must come after goodIds is set.
                    videoPackage.teachers = loadTeachers(videoPackage.goodIds);

                    ArrayList<String> fitPoints = new ArrayList<>();
                    videoPackage.fitPoints = fitPoints;
                    JSONArray fitPointJsonObj = v2.getJSONArray("package_fit_point");
                    for (int m = 0; m < fitPointJsonObj.length(); m ++) {
                        fitPoints.add(fitPointJsonObj.getString(m));
                    }

                    videoPackage.evaluations = new ArrayList<>();
                    JSONArray evaluationJsonObj = v2.getJSONArray("package_evaluations");
                    for (int m = 0; m < evaluationJsonObj.length(); m ++) {
                        JSONObject evaluationObj = evaluationJsonObj.getJSONObject(m);
                        StudentEvaluation studentEvaluation = new StudentEvaluation();
                        studentEvaluation.avatar = evaluationObj.getString("avatar");
                        studentEvaluation.name = evaluationObj.getString("name");
                        studentEvaluation.gender = evaluationObj.getInt("gender");
                        studentEvaluation.content = evaluationObj.getString("content");
                        studentEvaluation.course = evaluationObj.getString("course");
                        videoPackage.evaluations.add(studentEvaluation);
                    }

                    videoPackage.validTime = v2.getString("package_info_valid_time");
                    videoPackage.lessonNum = v2.getInt("package_info_lesson_num");
                    videoPackage.tasteImage = v2.getString("package_taste_image");
                    videoPackage.imageUrl = v2.getString("package_image");
                    videoPackage.priceImage = v2.getString("package_price_image");

                    if (v2.has("package_detail_title1")) {
                        videoPackage.detailTitle1 = v2.getString("package_detail_title1");
                    }
                    if (v2.has("package_detail_title2")) {
                        videoPackage.detailTitle2 = v2.getString("package_detail_title2");
                    }
                    if (v2.has("package_detail_title3")) {
                        videoPackage.detailTitle3 = v2.getString("package_detail_title3");
                    }

                    ArrayList<String> infoCourses = new ArrayList<>();
                    videoPackage.infoCourses = infoCourses;
                    if (v2.has("package_info_courses")) {
                        JSONArray infoCoursesJsonObj = v2.getJSONArray("package_info_courses");
                        for (int e = 0; e < infoCoursesJsonObj.length(); e ++) {
                            infoCourses.add(infoCoursesJsonObj.getString(e));
                        }
                    }

                    videoPackage.registerNum = v2.getInt("package_info_regester_num");
                }

                // optString yields an empty string when the key is absent, so trainingPlan is
                // never null from this loader.
                videoPackage.trainingPlan = element.optString("training_plan");
                return videoPackage;
            } catch (JSONException e) {
                // Any parse failure, including a missing required field, is logged and turns into
                // a null result.
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The parameter is a good id used to choose a raw file. Ids that map to no package file are
     * handed to loadSingleGoodPackage instead. Never returns null: an empty or failing file gives
     * the packages parsed so far, possibly none.
     */
    public List<VideoPackage> loadPackages(int tag) {
        List<VideoPackage> packages = new ArrayList<>();

        // Several ids share one file, for example 9, 170, 177, 184, 185 and 228, so any of them
        // returns the same package list.
        int resId = getPackageRawRes(tag);
        if (resId == 0) {
            return loadSingleGoodPackage(tag);
        }

        String jsonStr = AppUtils.readRawResourceText(resId);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Each package_list element is parsed like a single-lesson entry: base fields,
                // flattened goodIds, then optional v2 data.
                JSONArray packageList = jsonObject.getJSONArray("package_list");

                // optString returns an empty string when scene_logic is absent, so the equals call
                // cannot hit null.
                String sceneLogic = jsonObject.optString("scene_logic");
                // When true, packages without a training_plan key are left out of the result
                // entirely.
                boolean onlyShowPlan = sceneLogic.equals("training_plan_only");
                for (int i = 0; i < packageList.length(); i ++){
                    JSONObject element = packageList.getJSONObject(i);
                    VideoPackage videoPackage = new VideoPackage();
                    videoPackage.goodId = element.getInt("package_good_id");
                    videoPackage.tag = element.getString("package_tag");
                    videoPackage.latestPrice = element.getString("package_latest_price");
                    videoPackage.oldPrice = element.getString("package_old_price");
                    videoPackage.goodName = element.getString("package_good_name");
                    videoPackage.info = element.getString("package_info");
                    videoPackage.include = element.getString("package_include");
                    videoPackage.description = element.getString("package_description");
                    videoPackage.timeCost = element.getString("package_time_cost");

                    // 商品ID群
                    JSONArray goodIdsTmp = element.getJSONArray("package_good_ids");
                    ArrayList<Integer> goodIds = new ArrayList<>();
                    for (int j = 0; j < goodIdsTmp.length(); j ++) {
                        JSONObject tmp = goodIdsTmp.getJSONObject(j);
                        goodIds.add(tmp.getInt("good_id"));
                        JSONArray innerGoodIds = tmp.getJSONArray("good_id_list");
                        for (int k = 0; k < innerGoodIds.length(); k ++) {
                            int innerId = innerGoodIds.getInt(k);
                            goodIds.add(innerId);
                        }
                    }
                    videoPackage.goodIds = goodIds;

                    // v2
                    if (element.has("v2")) {
                        JSONObject v2 = element.getJSONObject("v2");

                        ArrayList<String> descriptionImgs = new ArrayList<>();
                        if (v2.has("package_description_imgs")) {
                            JSONArray imgsJsonObj = v2.getJSONArray("package_description_imgs");
                            for (int e = 0; e < imgsJsonObj.length(); e ++) {
                                String img = imgsJsonObj.getString(e);
                                descriptionImgs.add(img);
                            }
                        }
                        videoPackage.descriptionImgs = descriptionImgs;
                        if (v2.has("package_description_last_ratio")) {
                            videoPackage.descriptionRatio = (float) v2.getDouble("package_description_last_ratio");
                        }

                        ArrayList<String> detailImgs = new ArrayList<>();
                        if (v2.has("package_detail_imgs")) {
                            JSONArray imgsJsonObj = v2.getJSONArray("package_detail_imgs");
                            for (int e = 0; e < imgsJsonObj.length(); e ++) {
                                String img = imgsJsonObj.getString(e);
                                detailImgs.add(img);
                            }
                        }
                        videoPackage.detailImgs = detailImgs;
                        if (v2.has("package_detail_last_ratio")) {
                            videoPackage.detailRatio = (float) v2.getDouble("package_detail_last_ratio");
                        }

                        if (v2.has("package_learn_method_image")) {
                            videoPackage.learnMethodImage = v2.getString("package_learn_method_image");
                        }
                        if (v2.has("package_learn_method_ratio")) {
                            videoPackage.learnMethodRatio = (float) v2.getDouble("package_learn_method_ratio");
                        }

                        videoPackage.service = v2.getString("package_service");

                        ArrayList<String> outlineTitles = new ArrayList<>();
                        videoPackage.outlineTitles = outlineTitles;
                        List<LessonOutline> outlines = loadOutlines(videoPackage.goodId);
                        for (int m = 0; m < outlines.size(); m ++) {
                            outlineTitles.add(outlines.get(m).title);
                        }

                        videoPackage.teachers = loadTeachers(videoPackage.goodIds);

                        ArrayList<String> fitPoints = new ArrayList<>();
                        videoPackage.fitPoints = fitPoints;
                        JSONArray fitPointJsonObj = v2.getJSONArray("package_fit_point");
                        for (int m = 0; m < fitPointJsonObj.length(); m ++) {
                            fitPoints.add(fitPointJsonObj.getString(m));
                        }

                        videoPackage.evaluations = new ArrayList<>();
                        JSONArray evaluationJsonObj = v2.getJSONArray("package_evaluations");
                        for (int m = 0; m < evaluationJsonObj.length(); m ++) {
                            JSONObject evaluationObj = evaluationJsonObj.getJSONObject(m);
                            StudentEvaluation studentEvaluation = new StudentEvaluation();
                            studentEvaluation.avatar = evaluationObj.getString("avatar");
                            studentEvaluation.name = evaluationObj.getString("name");
                            studentEvaluation.gender = evaluationObj.getInt("gender");
                            studentEvaluation.content = evaluationObj.getString("content");
                            studentEvaluation.course = evaluationObj.getString("course");
                            videoPackage.evaluations.add(studentEvaluation);
                        }

                        videoPackage.validTime = v2.getString("package_info_valid_time");
                        videoPackage.lessonNum = v2.getInt("package_info_lesson_num");
                        videoPackage.tasteImage = v2.getString("package_taste_image");
                        videoPackage.imageUrl = v2.getString("package_image");
                        videoPackage.priceImage = v2.getString("package_price_image");

                        if (v2.has("package_detail_title1")) {
                            videoPackage.detailTitle1 = v2.getString("package_detail_title1");
                        }
                        if (v2.has("package_detail_title2")) {
                            videoPackage.detailTitle2 = v2.getString("package_detail_title2");
                        }
                        if (v2.has("package_detail_title3")) {
                            videoPackage.detailTitle3 = v2.getString("package_detail_title3");
                        }

                        ArrayList<String> infoCourses = new ArrayList<>();
                        videoPackage.infoCourses = infoCourses;
                        if (v2.has("package_info_courses")) {
                            JSONArray infoCoursesJsonObj = v2.getJSONArray("package_info_courses");
                            for (int e = 0; e < infoCoursesJsonObj.length(); e ++) {
                                infoCourses.add(infoCoursesJsonObj.getString(e));
                            }
                        }

                        videoPackage.registerNum = v2.getInt("package_info_regester_num");
                    }

                    // Presence of the key decides: a package with training_plan is kept and
                    // carries the plan; one without it is kept only when onlyShowPlan is false.
                    boolean hasPlan = element.has("training_plan");
                    if (hasPlan) {
                        String trainingPlan = element.optString("training_plan", "");
                        videoPackage.trainingPlan = trainingPlan;
                    } else {
                        if (onlyShowPlan) {
                            continue;
                        }
                    }
                    packages.add(videoPackage);
                }
                // Called only on full success; the exception path returns the partial list without
                // this call.
                onPackagesLoaded(packages);
                return packages;
            } catch (JSONException e) {
                // Packages added before the failing element are still returned by the last return.
                e.printStackTrace();
            }
        }
        return packages;
    }

    /**
     * Chooses one package file from the purchase state and returns only its packages tagged
     * recommend. The result is empty when everything in GOOD_IDS is bought, when no rule matches,
     * or when nothing in the chosen file is tagged recommend.
     */
    public ArrayList<VideoPackage> getRecommendPackages() {
        ArrayList<VideoPackage> recommendPackages = new ArrayList<>();
        ArrayList<Integer> boughtIds = getBoughtGoodIds();
        ArrayList<Integer> unboughtIds = getUnboughtGoodIds();

        // With every GOOD_IDS entry bought there is nothing to recommend, so the method stops
        // before loading any file.
        if (unboughtIds == null || unboughtIds.size() == 0) {
            return recommendPackages;
        }

        List<VideoPackage> packages = null;
        // Book-based rule checked first: while 100 is unbought and the current book is one of
        // these two titles, the id-100 file is used regardless of other purchases.
        if (unboughtIds.contains(100) && (
                AppUtils.getCurrentBookName().equals("大家日本语1") ||
                        AppUtils.getCurrentBookName().equals("大家的日语第二版1")
        )) {
            packages = loadPackages(100);
        } else {
            // Each rule needs the bought set to have exactly the listed size and members. Example:
            // bought [69] loads 168's file; bought [9, 69] also loads 168's; bought [9, 69, 168,
            // 143] matches no rule and leaves packages null.
            if (boughtIds.size() == 0) {
                // 尚未购买任何商品，推荐五十音
                packages = loadPackages(9);
            } else if (boughtIds.size() == 1 && boughtIds.contains(9) && unboughtIds.contains(69)) {
                // 已购买五十音，推荐初级上
                packages = loadPackages(69);
            } else if (boughtIds.size() == 1 && boughtIds.contains(69)) {
                // 已购买初级上，推荐初级下
                packages = loadPackages(168);
            } else if (boughtIds.size() == 1 && boughtIds.contains(100)) {
                // 已购买大家日本语1，推荐大家日本语2
                packages = loadPackages(126);
            } else if (boughtIds.size() == 2 && boughtIds.contains(9) && boughtIds.contains(69)) {
                // 已购买五十音和初级上，推荐初级下
                packages = loadPackages(168);
            } else if (boughtIds.size() == 2 && boughtIds.contains(69) && boughtIds.contains(168)) {
                // 已购买初级上和初级下，推荐中级上
                packages = loadPackages(143);
            } else if (boughtIds.size() == 2 && boughtIds.contains(100) && boughtIds.contains(126)) {
                // 已购买大家日本语1、2，推荐中级上
                packages = loadPackages(143);
            } else if (boughtIds.size() == 3 && boughtIds.contains(9) && boughtIds.contains(69) && boughtIds.contains(168)) {
                // 已购买五十音，初级上，初级下，推荐中级上
                packages = loadPackages(143);
            } else if (boughtIds.size() == 3 && boughtIds.contains(9) && boughtIds.contains(100) && boughtIds.contains(126)) {
                // 已购买五十音，大家日本语1、2，推荐中级上
                packages = loadPackages(143);
            }
        }

        // No matching rule means an empty result, not an exception.
        if (packages == null) {
            return recommendPackages;
        }

        // Order follows the file's package_list order; untagged packages and packages without the
        // recommend token are skipped.
        for (VideoPackage videoPackage: packages) {
            if (!isRecommend(videoPackage.tag)) continue;
            recommendPackages.add(videoPackage);
        }

        return recommendPackages;
    }

    public ArrayList<VideoPackage> getPackagesForType(int targetTag) {
        ArrayList<VideoPackage> packages = new ArrayList<>();
        // 初级上且尚未购买五十音时，改为展示五十音的包课
        if (69 == targetTag && !SyncManagerHolder.getInstance().isPurchased(9)){
            // Redirect: asking for 69 while 9 is not bought shows the id-9 file's packages
            // instead.
            targetTag = 9;
        }
        // Returns a new list holding the loaded packages, so callers can change it freely.
        List<VideoPackage> loadedPackages = loadPackages(targetTag);
        if (loadedPackages == null) {
            return packages;
        }
        packages.addAll(loadedPackages);
        return packages;
    }

    /**
     * Builds at most one package from the id's release raw file and its "total_good" object.
     * Returns an empty list when there is no such file, the text is empty or parsing fails.
     */
    public List<VideoPackage> loadSingleGoodPackage(int package_id) {
        List<VideoPackage> videoPackages = new ArrayList<>();
        // A resource id of 0 means no file exists for this id, and the empty list is returned.
        int resId = AppUtils.getReleaseRawId(package_id);
        if (resId == 0) {
            return videoPackages;
        }

        String jsonStr = AppUtils.readRawResourceText(resId);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Only base fields are filled; no v2 data is read, so image lists, teachers and
                // evaluations keep their defaults.
                JSONObject totalGoodObject = jsonObject.getJSONObject("total_good");

                VideoPackage videoPackage = new VideoPackage();
                videoPackage.goodId = totalGoodObject.getInt("good_id");
                videoPackage.latestPrice = totalGoodObject.getString("good_price");
                // Both prices come from good_price, so old and latest price are always equal for
                // these goods.
                videoPackage.oldPrice = totalGoodObject.getString("good_price");
                videoPackage.goodName = totalGoodObject.getString("good_name");
                videoPackage.info = "";
                // Without package_tag the tag becomes single_good. Without package_include the
                // include text is the good name in 《》, for example 《N1考级辅导》.
                if (totalGoodObject.has("package_tag")) {
                    videoPackage.tag = totalGoodObject.getString("package_tag");
                } else {
                    videoPackage.tag = TAG_SINGLE_GOOD;
                }
                if (totalGoodObject.has("package_include")) {
                    videoPackage.include = totalGoodObject.getString("package_include");
                } else {
                    videoPackage.include = "《" + totalGoodObject.getString("good_name") + "》";
                }
                videoPackage.description = totalGoodObject.getString("good_sale_description");
                videoPackage.timeCost = "";

                // 商品ID群
                JSONArray goodIdsTmp = totalGoodObject.getJSONArray("good_id_list");
                // Unlike the package loaders, the ids are a plain list of numbers taken as they
                // are, with no outer good_id entries.
                ArrayList<Integer> goodIds = new ArrayList<>();
                for (int j = 0; j < goodIdsTmp.length(); j ++) {
                    int innerId = goodIdsTmp.getInt(j);
                    goodIds.add(innerId);
                }
                videoPackage.goodIds = goodIds;

                // Added only after every field parsed, so a failure never leaves a half-built
                // package in the list.
                videoPackages.add(videoPackage);

                return videoPackages;
            } catch (JSONException e) {
                e.printStackTrace();
                return videoPackages;
            }
        }
        return videoPackages;
    }

    /**
     * Maps good ids to teacher tags with fixed rules, then reads each tag's profile from the
     * teacher JSON. Each tag is added at most once and always in the order one to six. Example:
     * [181] gives teacher_two then teacher_three; [100, 126] gives teacher_four then teacher_six.
     */
    public ArrayList<Teacher> loadTeachers(ArrayList<Integer> goodIds) {
        ArrayList<Teacher> teachers = new ArrayList<>();

        ArrayList<String> teacherTags = new ArrayList<>();
        // The set is used only for contains lookups; duplicates in goodIds make no difference.
        Set<Integer> gdsSet = new HashSet<>();
        gdsSet.addAll(goodIds);

        // Each rule is a separate if, so one id can add several tags, for example 180 adds
        // teacher_three and teacher_four.
        if (gdsSet.contains(9) || gdsSet.contains(69) || gdsSet.contains(143) || gdsSet.contains(179)) {
            // 课程中有《日语五十音》、《初级上》、《中级上》或《中级下》
            teacherTags.add("teacher_one");
        }
        if (gdsSet.contains(181)) { // N1考级辅导
            teacherTags.add("teacher_two");
        }
        if (gdsSet.contains(181) ||
                gdsSet.contains(180) ||
                gdsSet.contains(227)) {
            // 课程中有N1、N2考级辅导或高考日语备考辅导
            teacherTags.add("teacher_three");
        }
        if (gdsSet.contains(100) || gdsSet.contains(126) || gdsSet.contains(180)) {
            // 课程中有《大家日本语1》、《大家日本语2》或N2考级辅导
            teacherTags.add("teacher_four");
        }
        if (gdsSet.contains(168)) {
            // 课程中有《初级下》
            teacherTags.add("teacher_five");
        }
        if (gdsSet.contains(100) || gdsSet.contains(126) || gdsSet.contains(226)) {
            // 课程中有《大家日本语1》、《大家日本语2》或N3培养计划
            teacherTags.add("teacher_six");
        }

        String jsonStr = AppUtils.readRawResourceText(R.raw.video_teacher_info);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Entries are read in tag order; a tag missing from the JSON throws and ends the loop.
            int tagCount = teacherTags.size();
            for (int i = 0; i < tagCount; i ++) {
                String teacherTag = teacherTags.get(i);
                JSONObject teacherJsonObj = jsonObject.getJSONObject(teacherTag);

                Teacher teacher = new Teacher();
                teacher.name = teacherJsonObj.getString("name");
                teacher.avatar = teacherJsonObj.getString("avatar");
                teacher.avatar2 = teacherJsonObj.getString("avatar2");
                teacher.feature = teacherJsonObj.getString("feature");
                teacher.detail = teacherJsonObj.getString("detail");
                teachers.add(teacher);
            }
        } catch (JSONException e) { }

        // On a JSON error the teachers parsed before it are returned; no error is reported.
        return teachers;
    }
    // endregion

    public static boolean isVideoPackageId(int good_id) {
        // True for the eleven single courses 9, 69, 100, 126, 143, 168, 179, 180, 181, 226 and 227
        // and for most packages. 171, 175 and 228 return false here even though isPackageGoodId
        // accepts them.
        switch (good_id) {
            case 9:
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 170:
            case 172:
            case 174:
            case 177:
            case 179:
            case 180:
            case 181:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
                return true;
        }
        return false;
    }

    /**
     * Goods sold as classes with a start date (the fifty-sounds class and its package): buying
     * one means choosing a class first.
     */
    public static boolean isLockedGood(int good_id) {
        // These two ids have images in getGoodImageRes; none of the other id switches here lists
        // them.
        return good_id == 198 || good_id == 199;
    }

    public static boolean isPackageGoodId(int good_id) {
        // Packages only: no single course is listed. 171, 175 and 228 appear here but not in
        // isVideoPackageId.
        switch (good_id) {
            case 170:
            case 171:
            case 172:
            case 174:
            case 175:
            case 177:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
            case 228:
                return true;
        }
        return false;
    }

    public static boolean isTrialGood(int good_id) {
        // Selects the test arrays in loadOutlines. It includes single courses 180, 181, 226 and
        // 227 as well as many packages.
        switch (good_id) {
            case 180:
            case 181:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
            case 226:
            case 227:
                return true;
        }
        return false;
    }

    /** 0 for a single course, 1 for any other good (package, class). */
    public static int getGoodType(int goodId) {
        return isSingleVideo(goodId) ? 0 : 1;
    }

    public static boolean isSingleVideo(int good_id) {
        // Same eleven ids as the single-course part of isVideoPackageId; getGoodType and
        // loadOutlines depend on it.
        boolean isSingle = false;
        switch (good_id) {
            case 9:
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 179:
            case 180:
            case 181:
            case 226:
            case 227:
                isSingle = true;
                break;
        }
        return isSingle;
    }

    public static String getPackageTitle(int goodId) {
        // Titles exist only for single courses; every other id, packages included, returns an
        // empty string.
        String title = "";
        switch (goodId) {
            case 9:
                title = "日语五十音";
                break;
            case 69:
                title = "新版标准日本语初级上";
                break;
            case 100:
                title = "大家日本语1";
                break;
            case 126:
                title = "大家日本语2";
                break;
            case 143:
                title = "新版标准日本语中级上";
                break;
            case 168:
                title = "新版标准日本语初级下";
                break;
            case 179:
                title = "新版标准日本语中级下";
                break;
            case 180:
                title = "N2考级辅导";
                break;
            case 181:
                title = "N1考级辅导";
                break;
            case 226:
                title = "N3培养计划";
                break;
            case 227:
                title = "高考日语备考辅导";
                break;
        }
        return title;
    }

    public static int getGoodImageRes(int goodId) {
        // Returns 0 for ids without an image, so callers must check for 0 before using the result
        // as a resource.
        int imgRes = 0;
        switch (goodId) {
            case 9:
                imgRes = R.drawable.ic_video_single_good_img_fifty;
                break;
            case 69:
                imgRes = R.drawable.ic_video_single_good_img_brcj1;
                break;
            case 100:
                imgRes = R.drawable.ic_video_single_good_img_dajia1;
                break;
            case 126:
                imgRes = R.drawable.ic_video_single_good_img_dajia2;
                break;
            case 143:
                imgRes = R.drawable.ic_video_single_good_img_brzj1;
                break;
            case 168:
                imgRes = R.drawable.ic_video_single_good_img_brcj2;
                break;
            case 170:
                imgRes = R.drawable.ic_video_package_good_img_dj_0_n4;
                break;
            case 172:
                imgRes = R.drawable.ic_video_package_good_img_br_rumen_n4;
                break;
            case 174:
                imgRes = R.drawable.ic_video_package_good_img_dj_rumen_n4;
                break;
            case 177:
                imgRes = R.drawable.ic_video_package_good_img_br_0_n4;
                break;
            case 179:
                imgRes = R.drawable.ic_video_single_good_img_brzj2;
                break;
            case 180:
                imgRes = R.drawable.ic_video_single_good_img_exam_n2;
                break;
            case 181:
                imgRes = R.drawable.ic_video_single_good_img_exam_n1;
                break;
            case 184:
                imgRes = R.drawable.ic_video_package_good_img_br_0_n2;
                break;
            case 185:
                imgRes = R.drawable.ic_video_package_good_img_br_0_n1;
                break;
            case 198:
                imgRes = R.drawable.ic_class_good_img_fifty;
                break;
            case 199:
                imgRes = R.drawable.ic_class_package_good_img_fifty;
                break;
            case 200:
                imgRes = R.drawable.ic_video_package_good_img_dj_rumen_n2;
                break;
            case 202:
                imgRes = R.drawable.ic_video_package_good_img_br_rumen_n2;
                break;
            case 206:
                imgRes = R.drawable.ic_video_package_good_img_br_n4_n2;
                break;
            case 208:
                imgRes = R.drawable.ic_video_package_good_img_br_n3_n2;
                break;
            case 210:
                imgRes = R.drawable.ic_video_package_good_img_dj_n5_n2;
                break;
            case 212:
                imgRes = R.drawable.ic_video_package_good_img_br_n5_n2;
                break;
            case 216:
                imgRes = R.drawable.ic_video_package_good_img_dj_rumen_n1;
                break;
            case 217:
                imgRes = R.drawable.ic_video_package_good_img_br_rumen_n1;
                break;
            case 219:
                imgRes = R.drawable.ic_video_package_good_img_br_n4_n1;
                break;
            case 220:
                imgRes = R.drawable.ic_video_package_good_img_br_n3_n1;
                break;
            case 221:
                imgRes = R.drawable.ic_video_package_good_img_dj_n5_n1;
                break;
            case 222:
                imgRes = R.drawable.ic_video_package_good_img_br_n5_n1;
                break;
            case 226:
                imgRes = R.drawable.ic_video_single_good_img_try_n3;
                break;
            case 227:
                imgRes = R.drawable.ic_video_single_good_img_gaokao;
                break;
            case 228:
                imgRes = R.drawable.ic_video_package_good_img_0_gaokao;
                break;
        }
        return imgRes;
    }

    public static int getPriceImageRes(int good_id) {
        // Several ids share an image, for example 184, 200 and 202 all return the br_0_n2 price
        // image. Unknown ids return R.drawable.empty, never 0.
        switch (good_id) {
            case 100:
            case 126:
                return R.drawable.ic_video_package_price_img_brcj1;
            case 170:
            case 172:
            case 174:
            case 177:
                return R.drawable.ic_video_package_price_img_rumen_n4;
            case 180:
                return R.drawable.ic_video_package_price_img_n2_exam;
            case 181:
                return R.drawable.ic_video_package_price_img_n1_exam;
            case 184:
                return R.drawable.ic_video_package_price_img_br_0_n2;
            case 185:
                return R.drawable.ic_video_package_price_img_br_0_n1;
            case 200:
            case 202:
                return R.drawable.ic_video_package_price_img_br_0_n2;
            case 206:
                return R.drawable.ic_video_package_price_img_br_n4_n2;
            case 208:
                return R.drawable.ic_video_package_price_img_br_n3_n2;
            case 210:
            case 212:
                return R.drawable.ic_video_package_price_img_n5_n2;
            case 216:
            case 217:
                return R.drawable.ic_video_package_price_img_br_0_n1;
            case 219:
                return R.drawable.ic_video_package_price_img_br_n4_n1;
            case 220:
                return R.drawable.ic_video_package_price_img_br_n3_n1;
            case 221:
            case 222:
                return R.drawable.ic_video_package_price_img_n5_n1;
            case 226:
                return R.drawable.ic_video_package_price_img_try_n3;
            case 227:
                return R.drawable.ic_video_package_price_img_gaokao;
            case 228:
                return R.drawable.ic_video_package_price_img_0_gaokao;
            default:
                return R.drawable.empty;
        }
    }

    public static float getRatio(int index) {
        // Ratio for the same index scheme as getLearnMethodImageNames and getMapTitle: index 0 or
        // 1 has its own value, and every other index, negatives included, gets 4.0.
        float ratio;
        switch (index) {
            case 0:
                ratio = 16.744186F;
                break;
            case 1:
                ratio = 18.461538F;
                break;
            default:
                ratio = 4.0F;
                break;
        }

        return ratio;
    }

    public static String getMapTitle(int index) {
        // Title for the same index scheme as getLearnMethodImageNames and getRatio; any index
        // other than 0 and 1 gets the exam title.
        String title;
        switch (index) {
            case 0:
                title = "五十音小白指南";
                break;
            case 1:
                title = "基础课程学习地图";
                break;
            default:
                title = "能力考高分攻略";
                break;
        }

        return title;
    }

    public static int getDurationDays(int goodId) {
        // Duration in days for each good, for example 185 gives 720 and 206 gives 270; ids without
        // a case, such as 198, give 0.
        int durationDays = 0;
        switch (goodId) {
            case 9:
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 179:
            case 180:
                durationDays = 90;
                break;
            case 170:
            case 172:
            case 174:
            case 177:
                durationDays = 180;
                break;
            case 181:
                durationDays = 240;
                break;
            case 184:
                durationDays = 450;
                break;
            case 185:
                durationDays = 720;
                break;
            case 200:
            case 202:
                durationDays = 450;
                break;
            case 206:
                durationDays = 270;
                break;
            case 208:
                durationDays = 180;
                break;
            case 210:
            case 212:
                durationDays = 360;
                break;
            case 216:
            case 217:
                durationDays = 720;
                break;
            case 219:
                durationDays = 540;
                break;
            case 220:
                durationDays = 450;
                break;
            case 221:
            case 222:
                durationDays = 600;
                break;
            case 226:
            case 227:
                durationDays = 365;
                break;
        }

        return durationDays;
    }

    public static int getPackageRawRes(int pack) {
        // Maps a good id to the raw JSON file that loadPackages reads. Ids in one group share a
        // file, and ids without a case return 0, which sends loadPackages to
        // loadSingleGoodPackage.
        int resId = 0;
        switch (pack) {
            case 9:
            case 170:
            case 177:
            case 184:
            case 185:
            case 228:
                resId = R.raw.video_package_fifty;
                break;
            case 69:
            case 172:
            case 202:
            case 217:
                resId = R.raw.video_package_brcj1;
                break;
            case 100:
            case 174:
            case 200:
            case 216:
                resId = R.raw.video_package_dj1;
                break;
            case 126:
            case 210:
            case 221:
                resId = R.raw.video_package_dj2;
                break;
            case 143:
            case 206:
            case 219:
                resId = R.raw.video_package_brzj1;
                break;
            case 168:
            case 212:
            case 222:
                resId = R.raw.video_package_brcj2;
                break;
            case 179:
            case 208:
            case 220:
                resId = R.raw.video_package_brzj2;
                break;
        }
        return resId;
    }
}
