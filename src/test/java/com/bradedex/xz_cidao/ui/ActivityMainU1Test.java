package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.MainCardHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainU1Test {

    /** A quest reward's notice cards wait for its dialog, then become home cards once per tag. */
    @Test
    public void rewardNoticesWaitForTheDialogAndAreSavedOnce() throws Exception {
        NoteBookManager.getNoteBook(); // opened by the login before the main screen
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        JSONObject reward = new JSONObject("{\"infolist\":[{\"card_tag\":\"n1\",\"card_type\":\"misc_info\","
                + "\"main_title\":\"Hello\",\"sub_title\":\"\",\"extraData\":{}}]}");
        int before = MainCardHelper.loadCustomItems().size();

        main.handleNoticeList(reward, true);
        assertEquals(1, main.getPendingNoticeCount());
        assertEquals(before, MainCardHelper.loadCustomItems().size());

        main.flushPendingNotices();
        assertEquals(0, main.getPendingNoticeCount());
        assertEquals(before + 1, MainCardHelper.loadCustomItems().size());

        main.handleNoticeList(reward, false);
        assertEquals(before + 1, MainCardHelper.loadCustomItems().size());
    }
}
