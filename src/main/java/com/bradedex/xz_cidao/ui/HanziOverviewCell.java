/*
 * Shows one HanziCard either as an overview image with a label or as a stroke-writing view, and
 * moves between the image group and the writing group with a two-step Y-axis flip. bind picks the
 * visible parts from its two flags and the card's ready state. toggleFlip changes that ready state
 * and animates it, at most once per card, using the card's flagged mark. The static flipViews and
 * fadeOut helpers hold the animation logic, and AnimationCallback reports when a flip has
 * finished.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.widget.StrokerUtil.HanziWriterView;

public class HanziOverviewCell extends FrameLayout {


    private ViewGroup overviewItemView;

    private ViewGroup writeViewGroup;

    private ViewGroup imageViewGroup;

    private HanziWriterView writingView;

    private ImageView overviewImageView;

    private TextView overviewLabelView;

    /**
     * Set by bind; showWritingOrImage and toggleFlip read it, so bind must run before either of
     * them.
     */
    private HanziCard item;

    /**
     * All three constructors inflate the child layout, so the child views exist however the cell
     * is created.
     */
    public HanziOverviewCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public HanziOverviewCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HanziOverviewCell(@NonNull Context context, @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * toBeHidden hides the whole item. showOverview shows the image and label; otherwise the
     * card's ready state picks either the writing group or the image, and the label is hidden.
     * Only the parts left visible receive data, and the writing view gets a copy of the stroke
     * data. The label text is set even while the label is hidden.
     */
    public void bind(HanziCard item, boolean showOverview, boolean toBeHidden) {

        this.item = item;

        if (toBeHidden) {
            overviewItemView.setVisibility(View.GONE);
        } else {
            overviewItemView.setVisibility(VISIBLE);
            if (showOverview) {
                overviewImageView.setVisibility(VISIBLE);
                overviewLabelView.setVisibility(VISIBLE);
                writeViewGroup.setVisibility(GONE);
            } else {
                if (item.isReady()) {
                    overviewImageView.setVisibility(GONE);
                    writeViewGroup.setVisibility(VISIBLE);
                } else {
                    overviewImageView.setVisibility(VISIBLE);
                    writeViewGroup.setVisibility(GONE);
                }
                overviewLabelView.setVisibility(GONE);
            }

            if (writeViewGroup.getVisibility() ==  VISIBLE) {
                writingView.setNormalColor(Color.BLACK);
                writingView.setHanziBean(item.getStrokeDataCopy());
            }

            if (overviewImageView.getVisibility() == VISIBLE)
                overviewImageView.setImageBitmap(item.getBitmap());

            overviewLabelView.setText(item.getWordName());
        }
    }

    /**
     * Flips between the two groups without changing the card's ready or flagged state, and with no
     * completion callback.
     */
    public void showWritingOrImage(boolean isReadyToShowWriting)
     {
         if (isReadyToShowWriting) {

         HanziOverviewCell.flipViews(imageViewGroup, writeViewGroup, 200, null);
         writingView.setNormalColor(Color.BLACK);
         writingView.setHanziBean(item.getStrokeDataCopy());
         }
         else {
         HanziOverviewCell.flipViews(writeViewGroup, imageViewGroup, 200, null);
         }


     }

    /**
     * Fades to alpha 0 over one second, but leaves the view's visibility unchanged.
     */
    public void fadeOutOverview() {

        HanziOverviewCell.fadeOut(overviewItemView);
    }

    /**
     * The flagged mark is set before animating and is never cleared here, so later calls return
     * early without running the callback.
     */
    public void toggleFlip(final AnimationCallback callback) {

         //已经卡片翻转就不做了
        if(item.isFlagged())
            return;
        else
            item.setFlagged(true);

        // The ready state is inverted before the branch, so the branch follows the new state; for
        // example, false becomes true and the image flips to the writing view.
        item.setReady(!item.isReady());

        if (item.isReady()) {
            HanziOverviewCell.flipViews(imageViewGroup, writeViewGroup, 200, callback);
            writingView.setNormalColor(Color.BLACK);
            writingView.setHanziBean(item.getStrokeDataCopy());
        }
        else {
            HanziOverviewCell.flipViews(writeViewGroup, imageViewGroup, 200, callback);
        }


    }

    /**
     * The layout is inflated into this cell as its root, so findViewById on the cell finds the
     * inflated children.
     */
    private void initViews(Context context) {

        LayoutInflater.from(context).inflate(R.layout.hanzi_overview_cell, this);

        overviewItemView = (ViewGroup) findViewById(R.id.hanziOverviewItem);

        writeViewGroup = (ViewGroup) findViewById(R.id.hanziWriteViewGroup);

        imageViewGroup = (ViewGroup) findViewById(R.id.imageViewGroup);

        writingView = (HanziWriterView) findViewById(R.id.hanziWritingBgView);

        overviewImageView = (ImageView) findViewById(R.id.hanziOverviewImage);

        overviewLabelView = (TextView) findViewById(R.id.hanziOverviewLabel);
    }

    /**
     * In the first half, from turns edge-on, from 0 to 90 degrees; when that half ends, from is
     * hidden and to turns from -90 back to 0 degrees. The whole flip takes twice duration, so 200
     * gives 400 ms, and the callback runs when the second half ends.
     */
    public static void flipViews(final View from, final View to, final long duration, final AnimationCallback callback) {

        ObjectAnimator visToInvis = ObjectAnimator.ofFloat(from, "rotationY", 0f, 90f);
        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(to, "rotationY", -90f, 0f);

        invisToVis.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        visToInvis.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                // The second half starts only here, so the two rotations run one after the other
                // and never overlap.
                invisToVis.setDuration(duration).start();
                to.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        visToInvis.setDuration(duration).start();

    }

    public static void fadeOut(final View from) {

        ObjectAnimator visToInvis = ObjectAnimator.ofFloat(from, "alpha", 1f,0f);

        visToInvis.setDuration(1000).start();
    }
    /**
     * Lets a caller react when a flip's second half has ended; flipViews accepts null to skip
     * this.
     */
    public interface AnimationCallback {
        void onFinished();
    }
}
