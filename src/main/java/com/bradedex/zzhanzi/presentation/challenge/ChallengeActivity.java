/*
 * Hosts the challenge for one quest step. onCreate hands the quest id, day count and step index
 * from the intent to the presenter, which then drives this view through bindChallenge, showScore,
 * showFinished/showNextRound, setBusy, setCheckEnabled and showTitle. bindChallenge picks a select
 * or write fragment for each item and lets the presenter bind it before swapping it in. The
 * outcome arrives through setCheckEnabled, and leaving through any of the three dialogs ends in
 * showTitle, which finishes the activity.
 */
package com.bradedex.zzhanzi.presentation.challenge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StatTracker;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.zzhanzi.R;
import com.bradedex.zzhanzi.presentation.challenge.select.ChallengeModel;
import com.bradedex.zzhanzi.presentation.challenge.select.ChallengeSelectFragment;
import com.bradedex.zzhanzi.presentation.challenge.write.WriteChallenge;
import com.bradedex.zzhanzi.presentation.challenge.write.WriteChallengeFragment;
import com.bradedex.zzhanzi.presentation.misc.base.BaseFragment;
import com.bradedex.zzhanzi.presentation.misc.base.mvp.BaseMVPActivity;
import com.bradedex.zzhanzi.presentation.misc.widget.HpView;
import com.bradedex.zzhanzi.presentation.misc.widget.IconButton;
import com.bradedex.zzhanzi.presentation.misc.widget.challenge.HpToast;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;

import de.greenrobot.event.EventBus;

/**
 * 闯关功能的主Activity
 */
public class ChallengeActivity extends BaseMVPActivity<ChallengeContract.Presenter> implements ChallengeContract.View, View.OnClickListener {

	private IconButton fastForwardButton;
	private HpView hpView;

	/**
	 * These hold the raw intent values, used only to tag the StepPassedEvent; the presenter keeps
	 * its own copies and may turn a -1 day count into the quest's current day.
	 */
	private int dayCount;
	private int stepItemIndex;

	/**
	 * replace() rather than add() keeps a single challenge fragment in fragment_container.
	 */
	private void showFragment(BaseFragment fragment) {
		FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.fragment_container, fragment);
		fm.commit();
	}

	/**
	 * OK leaves through showTitle(null). X runs code only when retryable, falling back to the fail
	 * dialog. Callers here pass false, which also makes the dialog cancelable.
	 */
	private void showLeaveDialog(final boolean retryable) {
		new ZZHanziDialog.Builder(this)
				.titleIcon(R.drawable.ic_dialog_leave)
				.title("出")
				.positiveIcon(R.drawable.ic_dialog_action_ok)
				.negativeIcon(R.drawable.ic_dialog_action_x)
				.positiveCallback(new ZZHanziDialog.Callback() {
					@Override
					public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action action) {
						showTitle(null);
					}
				})
				.negativeCallback(new ZZHanziDialog.Callback() {
					@Override
					public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action action) {
						if (retryable) {
							showFailDialog();
						}
					}
				})
				.cancelable(!retryable)
				.show();
	}

	/**
	 * Retry calls presenter.reset(), which refills lives and restarts from the learn phase; X
	 * leaves through showTitle.
	 */
	private void showFailDialog() {
		new ZZHanziDialog.Builder(this)
				.titleIcon(R.drawable.ic_dialog_fail)
				.title("败")
				.positiveIcon(R.drawable.ic_dialog_action_retry)
				.negativeIcon(R.drawable.ic_dialog_action_x)
				.positiveCallback(new ZZHanziDialog.Callback() {
					@Override
					public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action action) {
						getPresenter().reset();
					}
				})
				.negativeCallback(new ZZHanziDialog.Callback() {
					@Override
					public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action action) {
						showTitle(null);
					}
				})
				.show();
	}

	// 胜利之后
	private void showSuccessDialog(final int points) {
		ZZHanziDialog.Builder builder = new ZZHanziDialog.Builder(this)
				.title("赞")
				.titleIcon(R.drawable.ic_dialog_succ);
		// Points show only for a positive reward on a step not yet completed. For example, points
		// 5 on an open step gives a "+ 5" button and a point toast on tap, while 0 or a completed
		// step gives the plain OK icon.
		boolean pointsShown = points > 0 && !getPresenter().isCompleted();
		if (pointsShown) {
			builder.positiveIcon(R.drawable.ic_point).positiveText("+ " + points);
		} else {
			builder.positiveIcon(R.drawable.ic_dialog_action_ok);
		}
		builder.positiveCallback(new ZZHanziDialog.Callback() {
			@Override
			public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action action) {
				if (pointsShown) {
					AppUtils.showPointToast(points);
				}
				showTitle(null);
			}
		});
		builder.show();
	}

	@Override
	public void showTitle(String message) {
		// A null or empty message is the normal close path and shows no toast.
		if (!TextUtils.isEmpty(message)) {
			AppUtils.showLongToast(message);
		}
		if (ChallengePresenter.TYPE_WRITING.equals(getPresenter().getTitle())) {
			StatTracker.uploadHanziStrokes(getPresenter().getWord(),
					getPresenter().getAnswerArray());
		}
		finish();
	}

	@Override
	public void showScore(int score) {
		hpView.setHp(score);
		HpToast.showHp(score);
	}

	/**
	 * Learn-phase layout: fast-forward, which starts the exam, is shown and HP is hidden.
	 * showNextRound swaps them back for the exam.
	 */
	@Override
	public void showFinished() {
		fastForwardButton.setVisibility(View.VISIBLE);
		hpView.setVisibility(View.GONE);
	}

	@Override
	public void showNextRound() {
		fastForwardButton.setVisibility(View.GONE);
		hpView.setVisibility(View.VISIBLE);
	}

	@Override
	public void bindChallenge(ChallengeItem<?, ?> item) {
		BaseChallengeFragment host;
		// The item's runtime class picks the fragment. attachHost runs before the fragment is
		// added, so the item and flags are bound first; any other item type throws.
		if (item instanceof ChallengeModel) {
			host = ChallengeSelectFragment.newInstance();
		} else if (item instanceof WriteChallenge){
			host = WriteChallengeFragment.newInstance();
		} else {
			throw new IllegalStateException("没有这种类型的闯关");
		}
		getPresenter().attachHost(host);
		showFragment(host);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge);
		findViewById(R.id.closeButton).setOnClickListener(this);
		fastForwardButton = (IconButton) findViewById(R.id.fastForwardButton);
		fastForwardButton.setOnClickListener(this);
		hpView = (HpView) findViewById(R.id.hpView);

		// Missing extras give quest id -1, day count -1 (the presenter then uses the current day)
		// and step index 0. recordResult loads the step and shows its first item.
		int questId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", -1);
		dayCount = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", -1);
		stepItemIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
		getPresenter().recordResult(questId, dayCount, stepItemIndex);
	}

	@Override
	public void onBackPressed() {
		showLeaveDialog(false);
	}

    @SuppressLint("NonConstantResourceId")
    @Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.closeButton:
				showLeaveDialog(false);
				break;
			case R.id.fastForwardButton:
				getPresenter().start();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs 200 ms later. Only unlocking (busy == false) plays sound effect 2, and no event is
	 * posted; busy == true does nothing.
	 */
	@Override
	public void setBusy(final boolean busy) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!busy) {
					// 只通知解锁，不关心加锁
					SoundEffectPlayerHolder.getInstance().playSound(2);
				}
			}
		}, 200);
	}

	/**
	 * The presenter calls this once a run ends, with passed as the outcome. After 350 ms it shows
	 * the success dialog (reward 0 on a completed step) or the fail dialog with its sound, hides
	 * the HP toast, and posts StepPassedEvent only for a pass on a step not yet completed.
	 */
	@Override
	public void setCheckEnabled(final boolean passed) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (passed) {
					// 奖励点数
					showSuccessDialog(getPresenter().isCompleted() ? 0 : getPresenter().getMode());
					SoundEffectPlayerHolder.getInstance().playSound(3);
				} else {
					// 闯关失败
					showFailDialog();
					SoundEffectPlayerHolder.getInstance().playSound(4);
				}
				HpToast.cancel();
				if (passed && !getPresenter().isCompleted()) {
					// 通知该步骤已通过
					EventBus.getDefault().post(new UiStateHolders.StepPassedEvent(dayCount, stepItemIndex));
				}
			}
		}, 350);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 结束Hp展示
		HpToast.cancel();
	}

	@Override
	protected ChallengeContract.Presenter createPresenter() {
		return new ChallengePresenter();
	}
}
