package com.bradedex.xz_cidao.tool;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.SyncManagerHolder;

import java.util.LinkedHashSet;
import java.util.Set;

public class ReminderHelper {

    public static String alarmTagPrefix = "alarm_";
    /**
     * cancelNotification removes only the notification posted with this id.
     */
    public static int NOTIFICATION_ID = 1001;

    public static void cancelNotification() {
        NotificationManager nm = (NotificationManager) CiDaoApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Midnight maps to a special tag: 0:00 gives "alarm_silent", and 7:05 gives "alarm_0705".
     */
    public static void buildAlarmTag(int hour, int minute) {
        String alarmTag = hour == 0 && minute == 0 ? String.format("%ssilent", alarmTagPrefix) :
                String.format("%s%02d%02d", alarmTagPrefix, hour, minute);
        Set<String> tagSet = new LinkedHashSet<>();
        tagSet.add(alarmTag);
    }

    public static void unsubscribeTag(String alarmTag) {

    }

    public static void resetTags() {
        TalkGroupSubscriber.reset();
    }

    public static void buildTagSet(String localCourseId) {
        Set<String> tagSet = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(localCourseId)) {
            // local course id.
            tagSet.add(localCourseId);
        }
        for (String tag : tagSet) {
            TalkGroupSubscriber.subscribe(tag);
        }
    }

    public static void subscribeTags(String localCourseId) {
        Set<String> tagSet = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(localCourseId)) {
            // local course id.
            tagSet.add(localCourseId);
        }
        // The tag is "Z" plus the tag number, the user tag (the user id), so 3 gives "Z3". LinkedHashSet keeps insertion order
        // and drops duplicate tags.
        tagSet.add(""+ String.format("Z%d", SyncManagerHolder.getInstance().getUserId()));
        tagSet.add("small_card");
    }

    /**
     * Called when the app starts: the reminder notification posted before is cleared, since the
     * user is back in the app.
     */
    public static void refresh() {
        cancelNotification();
    }

    /**
     * A talk group whose session has lapsed: its key joins the push tags, as a course id does.
     */
    public static void remind(String groupKey) {
        buildTagSet(groupKey);
    }

    public static void subscribeVisitorTag(){
        Set<String> tagSet = new LinkedHashSet<>();
        tagSet.add("visitor");
    }

}
