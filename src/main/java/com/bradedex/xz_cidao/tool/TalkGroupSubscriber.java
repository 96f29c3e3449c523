package com.bradedex.xz_cidao.tool;

import android.util.Log;

import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Subscribes this device to push tags (a talk group's, a lapsed session's key). The push service is
 * an outside one (stand-in): the tag set is kept here and reported back at once, as the service
 * confirms a tag set; reset drops them all, as the service does when the user logs out.
 */
public class TalkGroupSubscriber {
    private static final Set<String> tags = new HashSet<>();

    public static void subscribe(String tag) {
        if (tag == null || tag.length() == 0) {
            return;
        }
        tags.add(tag);
        report();
    }

    public static void reset() {
        tags.clear();
        report();
    }

    private static void report() {
        Log.i("TalkGroupSubscriber", "push tags: " + tags);
        EventBus.getDefault().post(new UiStateHolders.PushTagsEvent(new HashSet<>(tags)));
    }
}
