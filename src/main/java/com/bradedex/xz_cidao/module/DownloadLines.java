package com.bradedex.xz_cidao.module;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.DownloadLineSwitchedEvent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.greenrobot.event.EventBus;

public class DownloadLines {
    public static final int LINE_NONE = -1;
    public static final int LINE_PRIMARY = 0;
    public static final int LINE_SECONDARY = 1;
    /**
     * Read-only and ordered by id through the TreeMap, so getLines, and with it the picker, lists
     * the primary line before the secondary one.
     */
    private static Map<Integer, DownloadLine> lines;
    private static final String PRIMARY_HOST = "http://download.example";
    private static final String SECONDARY_HOST = "http://mirror.example";
    static {
        Map<Integer, DownloadLine> map = new TreeMap<>();
        map.put(LINE_PRIMARY, new DownloadLine(LINE_PRIMARY, "高速线路1", PRIMARY_HOST));
        map.put(LINE_SECONDARY, new DownloadLine(LINE_SECONDARY, "高速线路2", SECONDARY_HOST));
        lines = Collections.unmodifiableMap(map);
    }

    /**
     * True only when the URL is non-empty and ZzvHolder returns a backup file that exists on disk.
     */
    private static boolean isDownloaded(String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        }
        ZzvHolder.getIndex();
        File file = ZzvHolder.getBackupZzFile(url);
        return file != null && file.exists();
    }

    /**
     * 把地址的主机换成指定线路的主机，替换成功或无需替换时记下该线路。
     */

    private static String switchHost(String urlString, int lineId, boolean notify) {
        if(TextUtils.isEmpty(urlString)) {
            return "";
        }
        String result = urlString;
        // An unknown line id returns the URL unchanged and stores nothing.
        if (hasLine(lineId)) {
            DownloadLine line = lines.get(lineId);
            String currentHost = getBaseUrl(urlString);
            int currentId = getLineIdForUrl(currentHost);
            // Example: a URL on the primary host with lineId LINE_SECONDARY gives currentId 0, not
            // 1, so the primary prefix is replaced by the secondary host and the path is kept; a
            // URL on neither host gives LINE_NONE and is rewritten too.
            if(currentId != line.id) {  //需要替换
                result = replaceHost(urlString, line.url);
                // The line is stored, and the event is posted when notify is set, only if the
                // rewrite gave a non-empty URL.
                if(!TextUtils.isEmpty(result)) {
                    if(notify) {
                        EventBus.getDefault().post(new DownloadLineSwitchedEvent(result));
                    }
                    UserPrefs.setVideoHostId(lineId);
                }
            } else {
                UserPrefs.setVideoHostId(lineId);
            }
        }
        return result;
    }

    private static List<Integer> getLineIds() {
        ArrayList<Integer> list = new ArrayList<>();
        for(Integer lineId : lines.keySet()) {
            list.add(lineId);
        }
        return list;
    }
    private static List<DownloadLine> getLines() {
        ArrayList<DownloadLine> list = new ArrayList<>();
        for(DownloadLine line : lines.values()) {
            list.add(line);
        }
        return list;
    }
    private static String trimToLastSlash(String url) {
        if(TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.lastIndexOf("/") == url.length() - 1) {
            return url.substring(url.lastIndexOf("/"));
        }
        return url;
    }
    /**
     * Reduces a URL to protocol and host, dropping port, path and query; an unparsable string
     * comes back whole, so getLineIdForUrl then gives LINE_NONE unless the string equals a host
     * exactly.
     */
    private static String getBaseUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            return String.format("%s://%s", url.getProtocol(), url.getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return urlString;
        }
    }

    public static int getLineIdForUrl(String urlString) {
        String baseUrl = getBaseUrl(urlString);

        switch(baseUrl) {
            case PRIMARY_HOST: return LINE_PRIMARY;
            case SECONDARY_HOST: return LINE_SECONDARY;
            default: return LINE_NONE;
        }
    }

    /**
     * 线路名称，当前使用的线路加上标记
     */
    private static String[] getLineNames(List<DownloadLine> lineList) {
        // Names stay in lineList order, so the picker's selected index maps back through the same
        // list; only the line whose id equals getCurrentLineId gets the in-use suffix.
        int currentId = getCurrentLineId();
        String[] result = new String[lineList.size()];
        for(int i = 0; i < lineList.size(); i++) {
            result[i] = lineList.get(i).name;
            DownloadLine line = lineList.get(i);
            int id = line.id;
            if(currentId == id) {
                result[i] += " -（当前正在使用）";
            }
        }
        return result;
    }
    public static DownloadLine getLine(int id) {
        return lines.get(id);
    }
    private static String getUrlPath(String urlString) {
        if(TextUtils.isEmpty(urlString)) {
            return "";
        }
        try {
            URL url = new URL(urlString);
            return url.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取当前选择了的线路
     */
    public static int getCurrentLineId() {
        // A stored id with no line, such as LINE_NONE, falls back to LINE_PRIMARY, so the result
        // is always a key of lines.
        int lineId = UserPrefs.getVideoHostId();
        if (!lines.containsKey(lineId)) {
            lineId = LINE_PRIMARY;
        }
        return lineId;
    }
    public static String resolveDownloadUrl(String urlString) {
        // notify is false, so no event is posted; the current id is only stored back again.
        String result = switchHost(urlString, getCurrentLineId(), false);
        if(!TextUtils.isEmpty(result)) {
            return result;
        }
        return urlString;
    }
    private static boolean hasLine(int lineId) {
        return lines.containsKey(lineId);
    }
    private static boolean selectLine(int lineId) {
        if(hasLine(lineId)) {
            UserPrefs.setVideoHostId(lineId);
            return true;
        }
        return false;
    }
    private static String replaceHost(String urlString, String host){
        String oldHost = getBaseUrl(urlString);
        if(TextUtils.isEmpty(oldHost) || TextUtils.isEmpty(host)) {
            return "";
        }
        return urlString.replace(oldHost, host);
    }

    public static void showLinePicker(Context context, final String url) {
        // A video that already has a backup file gets the notice instead of the picker.
        if(isDownloaded(url)) {
            showLocalPlayNotice(context);
            return;
        }
        final List<DownloadLine> lineList = getLines();
        final String[] titles = getLineNames(lineList);
            new MaterialDialog.Builder(context)
                    .title("选择视频下载线路")
                    .items(titles)
                    .cancelable(true)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            int newLineId = lineList.get(which).id;
                            // The download state is checked again at selection time; if a backup
                            // file exists by then, or the URL is empty, only the choice is stored
                            // and no event is posted.
                            if (!TextUtils.isEmpty(url) && !isDownloaded(url)) {
                                switchHost(url, newLineId, true);
                            } else {
                                selectLine(newLineId);
                            }
                        }
                    })
                    .show();

    }
    public static void showLocalPlayNotice(Context context) {
        new MaterialDialog.Builder(context)
                .title("本地线路")
                .content("视频已经下载，可直接播放。")
                .cancelable(true)
                .positiveText("我知道了")
                .show();
    }

    /**
     * A download line: its id, the name the picker shows and its scheme and host.
     */
    public static class DownloadLine {
        public final int id;
        public final String name;
        public final String url;

        public DownloadLine(int id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }
}
