/*
 * Reads an animation JSON raw resource and collects, as "from-to" strings, the two keyframe times
 * of each trim node ("ty" equal to "tm") found among layer shapes or their grouped sub-shapes. One
 * shared instance is kept: parse fills the range list and records the resource id, and
 * getTimeRanges and isLoaded then report on that last parse. getTimeRanges returns null until
 * parse has run once.
 */
package com.bradedex.xz_cidao.tool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationParser {

    public static AnimationParser instance = null;

    private ArrayList<String> timeRanges;
    /**
     * Id of the resource whose parse ran to the end; 0 means none, so isLoaded(0) is always false.
     */
    private int loadedId = 0;

    public static AnimationParser getInstance() {
        if (instance == null) {
            instance = new AnimationParser();
        }
        return instance;
    }

    public ArrayList<String> getTimeRanges() {
        return timeRanges;
    }

    public boolean isLoaded(int resId) {
        if (loadedId == 0) {
            return false;
        } else {
            return loadedId == resId;
        }
    }

    public boolean parse(int resId) {
        // The id is cleared and the list replaced first. A parse that returns false therefore
        // leaves isLoaded false for every id, with only the ranges gathered before the bad node in
        // the list.
        loadedId = 0;
        timeRanges = new ArrayList<>();

        String contentString = AppUtils.readRawResourceText(resId);

        try {
            JSONObject lottieTree = new JSONObject(contentString);
            JSONArray layers = lottieTree.optJSONArray("layers");
            for (int i = 0; i < layers.length(); i++) {
                JSONArray shapes = layers.getJSONObject(i).optJSONArray("shapes");
                for (int j = 0; shapes != null && j < shapes.length(); j++) {
                    JSONObject shapeTree = shapes.getJSONObject(j);
                    if (shapeTree.optString("ty").equals("tm")) {
                        // this is a top-level trim path node.
                        JSONArray keyTree = shapeTree.optJSONObject("s").optJSONArray("k");
                        // Exactly two keyframes are required. Their "t" values give the range, so
                        // keyframes at 0 and 30 add "0-30".
                        if (keyTree == null || keyTree.length() != 2) {
                            // invalid key frame data.
                            return false;
                        }
                        int fromTime = keyTree.optJSONObject(0).optInt("t");
                        int toTime = keyTree.optJSONObject(1).optInt("t");
                        timeRanges.add(fromTime + "-" + toTime);
                        // This break leaves the shapes loop, so the remaining shapes of this layer
                        // are not examined once a top-level trim node is found.
                        break;
                    } else {
                        // check sub-level nodes.
                        JSONArray subShapes = shapeTree.optJSONArray("it");
                        for (int k = 0; subShapes != null && k < subShapes.length(); k++) {
                            JSONObject subShapeTree = subShapes.optJSONObject(k);
                            if (subShapeTree.optString("ty").equals("tm")) {
                                JSONArray keyTree = subShapeTree.optJSONObject("s").optJSONArray("k");
                                if (keyTree == null || keyTree.length() != 2) {
                                    // invalid key frame data.
                                    return false;
                                }
                                int fromTime = keyTree.optJSONObject(0).optInt("t");
                                int toTime = keyTree.optJSONObject(1).optInt("t");
                                timeRanges.add(fromTime + "-" + toTime);
                                // This break leaves only the sub-shape loop, so each remaining
                                // shape of the same layer can still add one range from its own
                                // group.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadedId = resId;
        return true;
    }
}
