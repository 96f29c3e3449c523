package com.bradedex.xz_cidao.tool;

import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Subscribes this device to a talk group's push tag. The push service is an outside one
 * (stand-in): the tag set is kept here and reported back at once, as the service confirms a tag
 * set.
 */
public class TalkGroupSubscriber {
    private static final Set<String> tags = new HashSet<>();

    public static void subscribe(String tag) {
        if (tag == null || tag.length() == 0) {
            return;
        }
        tags.add(tag);
        EventBus.getDefault().post(new UiStateHolders.StringSetEvent(new HashSet<>(tags)));
    }
}
