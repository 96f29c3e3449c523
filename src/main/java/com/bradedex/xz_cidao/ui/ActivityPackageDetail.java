package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.adapter.SaleClassDetailAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The detail page of a package that has no training plan: price, outline and teachers, and the
 * purchase. It takes ActivityTrainingPlan's extras and answers as it does: result 10 with the
 * class service verify info after a purchase started from the class service page, and result 6
 * with the small card extras when left.
 */
public class ActivityPackageDetail extends AppCompatActivity {
    private LessonGoodManager.VideoPackage mPackage;
    private boolean mFromClassService;
    private String mSmallCardTag;
    private int mSmallCardItemType;
    private TextView mBuyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPackage = intent.getParcelableExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE");
        int goodId = intent.getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 0);
        int goodIndex = intent.getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX", 0);
        mFromClassService = intent.getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", false);
        mSmallCardTag = intent.getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        mSmallCardItemType = intent.getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0);
        if (mPackage == null && goodId > 0) {
            List<LessonGoodManager.VideoPackage> packages = LessonGoodManager.getInstance().getPackagesForType(goodId);
            if (packages != null && goodIndex >= 0 && goodIndex < packages.size()) {
                mPackage = packages.get(goodIndex);
            }
        }
        if (mPackage == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_package_detail);
        initViews();
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mPackage.goodName);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.packageName_TextView)).setText(mPackage.goodName);
        ((TextView) findViewById(R.id.packagePrice_TextView)).setText(String.format("¥%s", mPackage.latestPrice));
        ((TextView) findViewById(R.id.packageInfo_TextView)).setText(mPackage.info);

        List<LessonGoodManager.LessonOutline> outlines = LessonGoodManager.loadOutlines(mPackage.goodId);
        ListView outlineListView = findViewById(R.id.outline_ListView);
        outlineListView.setAdapter(new SaleClassDetailAdapter(this,
                outlines == null ? new ArrayList<LessonGoodManager.LessonOutline>() : outlines,
                LessonGoodManager.getDurationDays(mPackage.goodId)));

        if (hasNoTeacherFragments() && mPackage.teachers != null) {
            for (int i = 0; i < mPackage.teachers.size(); i++) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.teacherContainer, PackageTeacherFragment.newInstance(mPackage.teachers.get(i), 0))
                        .commit();
            }
        }

        mBuyButton = findViewById(R.id.buyButton);
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SyncManagerHolder.getInstance().isPurchased(mPackage.goodId)) {
                    LessonGoodManager.openService();
                } else {
                    LessonGoodManager.showPayDialog(mPackage);
                }
            }
        });
        refreshPurchaseState();
    }

    private boolean hasNoTeacherFragments() {
        return getSupportFragmentManager().findFragmentById(R.id.teacherContainer) == null;
    }

    private void refreshPurchaseState() {
        mBuyButton.setText(SyncManagerHolder.getInstance().isPurchased(mPackage.goodId) ? "已购买，联系客服" : "立即购买");
    }

    public void onEvent(UiStateHolders.GoodPurchasedEvent event) {
        if (event.id != mPackage.goodId) {
            return;
        }
        AlipayPurchase.serveItems(mPackage.goodId, mPackage.goodIds);
        refreshPurchaseState();
        if (mFromClassService) {
            Intent intent = new Intent();
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO", SyncManagerHolder.getInstance().getClassServiceVerifyInfo());
            setResult(10, intent);
            finish();
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", mSmallCardItemType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", mSmallCardTag);
        setResult(6, intent);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        if (mBuyButton != null) {
            refreshPurchaseState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
