/*
 * Holds one character's stroke outline strings and median point lists read from JSON, and turns
 * them into Android Path objects scaled to a view size. fromJson only stores the raw strings, and
 * no Path exists until updateSize is called with a new size, which rebuilds both lists. Stroke
 * outlines pass through tokenize and normalizePathData, which rescale every coordinate before
 * PathParser reads them. Medians are parsed directly as space-separated "x,y" points. The getters
 * return the same list objects that later rebuilds clear and refill.
 */
package com.bradedex.xz_cidao.ui.widget.StrokerUtil;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.hanzi.data.asset.loader.HanziAssetLoader;

public class HanziBean {
    /**
     * Set only through setCharacter; fromJson leaves it null.
     */
    private String character;
    private List<String> medianData;
    private List<String> strokeData;
    /**
     * Size of strokeData, not of medianData.
     */
    private int strokeCount;
    private List<Path> strokePaths = new ArrayList<Path>();
    private List<Path> medianPaths = new ArrayList<Path>();
    /**
     * Both start at 0, so an updateSize(0, 0) call on a fresh bean returns early and the path
     * lists stay empty.
     */
    private int viewHeight;
    private int viewWidth;

    /**
     * Rewrites one SVG-style path string with every coordinate scaled by scaleX or scaleY. After
     * each command letter, odd-numbered values are x and even-numbered values are y, except after
     * H/h or V/v, where each value is on one axis. Uppercase commands emit the scaled absolute
     * value. Lowercase ones keep absolute positions in lastX/lastY and emit the difference of the
     * scaled positions. With an 800-pixel view, "M100 50l10 0" becomes "M 200 100 l 20 0", since
     * scaleX(110) - scaleX(100) = 220 - 200.
     */
    private String normalizePathData(String strokeData) {
        // The trailing comma makes tokenize flush a number that ends the string.
        String rawData = strokeData + ",";
        StringBuilder builder = new StringBuilder();
        String[] strTokens = tokenize(rawData);
        String lastCmd = "";
        double lastX = 0;
        double lastY = 0;
        int cnt = 0;
        for (String token : strTokens) {
            char first = token.charAt(0);
            if ((first >= '0' && first <= '9') || first == '-') {
                cnt++;
                double val = Double.parseDouble(token);
                if ("H".equals(lastCmd))
                {
                    lastX = val;
                    builder.append(scaleX(val));
                } else if ("h".equals(lastCmd)) {
                    val += lastX;
                    builder.append(scaleX(val) - scaleX(lastX));
                    lastX = val;
                } else if ("V".equals(lastCmd)) {
                    lastY = val;
                    builder.append(scaleY(val));
                } else if ("v".equals(lastCmd)) {
                    val += lastY;
                    builder.append(scaleY(val) - scaleY(lastY));
                    lastY = val;
                } else if (cnt % 2 != 0) {
                    // A command letter outside a-z, that is an uppercase one, takes absolute
                    // coordinates.
                    if (lastCmd.charAt(0) < 'a' || lastCmd.charAt(0) > 'z') {
                        lastX = val;
                        builder.append(scaleX(lastX));
                    } else {
                        val += lastX;
                        builder.append(scaleX(val) - scaleX(lastX));
                        lastX = val;
                    }
                } else {
                    if (lastCmd.charAt(0) < 'a' || lastCmd.charAt(0) > 'z') {
                        lastY = val;
                        builder.append(scaleY(lastY));
                    } else {
                        val += lastY;
                        builder.append(scaleY(val) - scaleY(lastY));
                        lastY = val;
                    }
                }
            } else {
                lastCmd = token;
                builder.append(token);
                cnt = 0;
            }
            builder.append(" ");
        }
        // Removes the space appended after the last token.
        if (builder.length() != 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Returns null for a null or empty object, or when either key is missing or does not hold a
     * string that parses as a JSON array. Both values are strings that are parsed a second time as
     * arrays.
     */
    public static HanziBean fromJson(JSONObject json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        HanziBean bean = new HanziBean();

        List<String> strokeData = new ArrayList<String>();
        List<String> medianData = new ArrayList<String>();
        try {
            JSONArray array;
            String sData = json.getString("strokeData");
            array = new JSONArray(sData);
            for (int i = 0; i < array.length(); ++i) {
                strokeData.add(array.getString(i));
            }

            sData = json.getString("medianData");
            array = new JSONArray(sData);
            for (int i = 0; i < array.length(); ++i) {
                medianData.add(array.getString(i));
            }

            bean.strokeData = strokeData;
            bean.medianData = medianData;
            bean.strokeCount = strokeData.size();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return bean;
    }

    /**
     * Hands the string to HanziAssetLoader to obtain the JSON object; a null result makes fromJson
     * return null.
     */
    public static HanziBean fromJsonString(String json) {
        JSONObject obj = HanziAssetLoader.getInstance().getStrokeJson(json);
        return fromJson(obj);
    }

    /**
     * Each median is a space-separated list of "x,y" pairs. The first pair becomes moveTo and the
     * rest become lineTo, all scaled. A malformed pair throws, and updateSize then clears the
     * list.
     */
    private void buildMedianPaths(List<String> medianData) {
        medianPaths.clear();

        for (int i = 0; i < medianData.size(); i++) {
            String data = medianData.get(i);
            String[] points = data.split(" ");
            Path path = null;
            for (int j = 0; j < points.length; j++) {
                String[] coordStrs = points[j].split(",");
                if (path == null) {
                    path = new Path();
                    path.moveTo(scaleX(Float.parseFloat(coordStrs[0])), scaleY(Float.parseFloat(coordStrs[1])));
                } else {
                    path.lineTo(scaleX(Float.parseFloat(coordStrs[0])), scaleY(Float.parseFloat(coordStrs[1])));
                }
            }
            medianPaths.add(path);
        }
    }

    /**
     * Any exception from normalizing or from PathParser propagates to updateSize, which clears the
     * list instead of leaving it partly built.
     */
    private void buildStrokePaths(List<String> strokeData) {
        strokePaths.clear();
        for (String pathStr : strokeData) {
            String normalizedData = normalizePathData(pathStr);
            Path path = PathParser.createPathFromPathData(normalizedData);
            strokePaths.add(path);
        }
    }

    /**
     * Splits on anything that is not a digit or '.', keeps each letter as its own token and lets
     * '-' start a new number, so "M10-5,3," gives M, 10, -5, 3. Spaces and commas only separate
     * tokens. A number still pending at the end of the string is dropped, which is why the caller
     * appends a comma.
     */
    private String[] tokenize(String strokeData) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < strokeData.length(); ++i) {
            char ch = strokeData.charAt(i);
            if (ch >= '0' && ch <= '9') {
                 tmp.append(ch);
                 continue;
            } else if (ch == '.') {
                tmp.append(ch);
                continue;
            }

            if (tmp.length() != 0) {
                tokens.add(tmp.toString());
                tmp.delete(0, tmp.length());
            }

            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                tokens.add(String.valueOf(ch));
            } else if (ch == '-') {
                tmp.append(ch);
            }
        }
        return tokens.toArray(new String[]{});
    }

    /**
     * Multiplies by viewWidth/400 and truncates toward zero; with viewWidth 300, x = 100 gives 75.
     */
    public int scaleX(double x) {
        return (int) (x * (viewWidth / 400.0f));
    }

    public int scaleY(double y) {
        return (int) (y * (viewHeight / 400.0f));
    }

    public List<Path> getMedianPaths()
    {
        return this.medianPaths;
    }

    public int getStrokeCount() {
        return strokeCount;
    }

    public List<Path> getStrokePaths() {
        return this.strokePaths;
    }

    public String getCharacter() {
        return character;
    }

    /**
     * Rebuilds both Path lists only when the size differs from the last call. Each build is
     * guarded separately, so a failure empties only its own list. Because the new size is stored
     * first, calling again with the same size after a failure does not retry.
     */
    public void updateSize(int width, int height) {
        if (viewWidth == width && viewHeight == height) {
            return;
        }

        viewWidth = width;
        viewHeight = height;

        try {
            buildStrokePaths(strokeData);
        } catch (Exception e) {
            strokePaths.clear();
        }
        try {
            buildMedianPaths(medianData);
        } catch (Exception e) {
            medianPaths.clear();
        }
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
