package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ApplyInfo;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.List;

/**
 * A class introduction page: the web page at VAL_MSG_DETAIL. Leaving it answers result code 6
 * with the small card extras, as ActivityWebPage does. Opened from the register page
 * (VAL_FROM_REGISTER_PAGE), it offers the application for the open session of the fifty-sound
 * class that the survey arranged.
 */
public class ActivityClassIntro extends ActivityWebPage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", intent.getStringExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL"));
        if (!intent.hasExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "班级介绍");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", false)) {
            getMenuInflater().inflate(R.menu.class_intro_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_apply_class) {
            openApplyClass();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first open session of the fifty-sound course's group (good 9), as the training plan
     * finds it. This page closes without a result, so the survey keeps the choice that opened it
     * and, still under the application, receives its FiftyCourseEvent.
     */
    private void openApplyClass() {
        List<ApplyInfo> applyInfos = SyncManagerHolder.getInstance().getOpenApplyInfos(SyncManagerHolder.getInstance().getApplyInfos(AppUtils.getBatchType(9)));
        if (applyInfos.isEmpty()) {
            AppUtils.showLongToast("招生安排拟定中");
            return;
        }
        ApplyInfo applyInfo = applyInfos.get(0);
        Intent intent = new Intent(this, ActivityApplyClass.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME", applyInfo.batchNickname);
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", applyInfo.questionnaireUrl);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", String.format("%s-apply", applyInfo.cardTag));
        intent.putExtra("com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME", applyInfo.getDeadline());
        intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", true);
        startActivity(intent);
        finish();
    }
}
