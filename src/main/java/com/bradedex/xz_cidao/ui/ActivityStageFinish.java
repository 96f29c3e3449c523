package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;

/**
 * Stage-finish screen: a summary page with cup and stars, then one page per word of the round
 * (FinishPagerAdapter). Started by ActivityComplexChallenge with the lesson, scene, words mode,
 * heart count and transition type.
 */
public class ActivityStageFinish extends AppCompatActivity {

    protected int transitionType;

    protected boolean isSucc() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_finish);
        transitionType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 0);
        // The stored result is capped at 3 stars, so 4 hearts show as 3.
        int cupStarLevel = Math.min(getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_HEART_NUM", 0), 3);

        FinishPagerAdapter adapter = new FinishPagerAdapter(getSupportFragmentManager());
        adapter.setData(isSucc(), isSucc() ? "闯关成功" : "闯关失败", cupStarLevel);
        ((ViewPager) findViewById(R.id.finishPager)).setAdapter(adapter);
        findViewById(R.id.finishReturnButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        if (transitionType == 2) {
            overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
        }
    }
}
