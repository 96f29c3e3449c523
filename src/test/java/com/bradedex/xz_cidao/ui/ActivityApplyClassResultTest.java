package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 12.8: the result page needs the questionnaire URL and the class info it is started with. */
@RunWith(RobolectricTestRunner.class)
public class ActivityApplyClassResultTest {

    @Test
    public void withoutTheApplicationResultThePageCloses() {
        ActivityApplyClassResult activity = Robolectric.buildActivity(ActivityApplyClassResult.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("报名数据获取出错，请联系客服", ShadowToast.getTextOfLatestToast());
    }
}
