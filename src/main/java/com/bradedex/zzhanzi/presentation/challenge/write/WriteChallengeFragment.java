/*
 * Runs one write challenge on screen: the picture or pictures for the character, a handwriting pad
 * and a stroke guide that animates the character. onViewCreated binds views, registers with
 * EventBus, sizes the square card container and calls showChallenge, which loads the stroke data
 * and pictures. Handwriting results arrive as EventBus events and are copied into the shared state
 * before notifyFinished() is called. After each guide stroke animation ends, an idle timer on a
 * background thread waits for a pause in writing and then calls previousStroke() on the guide from
 * the UI thread.
 */
package com.bradedex.zzhanzi.presentation.challenge.write;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StatTracker;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.StrokerUtil.HanziBean;
import com.bradedex.xz_cidao.ui.widget.StrokerUtil.HanziWriterView;
import com.bradedex.zzhanzi.R;
import com.bradedex.zzhanzi.presentation.challenge.BaseChallengeFragment;
import com.bradedex.zzhanzi.presentation.misc.base.BaseFragment;

import core.hanzi.data.asset.loader.HanziAssetLoader;
import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WriteChallengeFragment extends BaseChallengeFragment<WriteChallenge, WriteChallengeState>
    implements View.OnClickListener, HanziWriterView.StrokeAnimationListener {

  private ViewGroup questionArea;
  private ViewGroup itemContainer;
  private ImageView optionImage1;
  private ImageView optionImage2;
  private ImageView optionImage3;
  private ViewGroup singleContainer;
  private ImageView singleImage;
  public static WriteChallengeFragment newInstance() {
    return new WriteChallengeFragment();
  }

  private HandWritingView writingView;
  private ImageView writingBackground;
  private View refreshButton;
  private HanziWriterView writingGuideView;
  private HanziWriterView hanziView;
  private ViewGroup multiContainer;
  /**
   * Static, so the measured size is shared by every instance in the process; 0 means it has not
   * been measured yet.
   */
  private static int cachedItemSize;
  private static final long IDLE_THRESHOLD_MS = 3000; // 无操作3秒自动提示
  private static final long DEFAULT_DELAY_MS = 3000;

  private Timer hintTimer;
  private TimerTask hintTask;

  /**
   * Set only by isReady(); while it is false, the refresh button may submit a wrong answer instead
   * of restarting.
   */
  private boolean hasRefreshed = false;
  private Handler handler = new Handler();
  /**
   * Stays null until showChallenge loads stroke data; while it is null, restartWriting skips the
   * guide setup.
   */
  private @Nullable HanziBean hanziData; // 预加载的汉字数据
  private Timer idleTimer;
  private TimerTask idleTask;

  @Override
  public int getLayoutId() {
    return R.layout.fragment_challenge_write;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    questionArea = view.findViewById(R.id.questionArea);
    itemContainer = view.findViewById(R.id.itemContainer);
    multiContainer = view.findViewById(R.id.multiGroup);
    hanziView = view.findViewById(R.id.hanziView);
    optionImage1 = view.findViewById(R.id.tuImageView1);
    optionImage2 = view.findViewById(R.id.tuImageView2);
    optionImage3 = view.findViewById(R.id.tuImageView3);
    singleContainer = view.findViewById(R.id.singleGroup);
    singleImage = view.findViewById(R.id.singleImageView);
    writingView = view.findViewById(R.id.handwritingView);
    writingBackground = view.findViewById(R.id.handwritingBgImageView);
    refreshButton = view.findViewById(R.id.handwritingRefreshButton);
    writingGuideView = view.findViewById(R.id.hanziWritingBgView);
    optionImage1.setOnClickListener(this);
    optionImage2.setOnClickListener(this);
    optionImage3.setOnClickListener(this);
    refreshButton.setOnClickListener(this);
    writingGuideView.setListener(this);
    EventBus.getDefault().register(this);

    // Width and height are still 0 before layout, so the first measurement is posted to run after
    // the view is laid out.
    if(cachedItemSize == 0) {
      view.post(new Runnable() {
        @Override
        public void run() {
          int buttonSize = getResources().getDimensionPixelSize(R.dimen.challenge_button_size);
          int itemContainerMarginBottom = getResources().getDimensionPixelSize(R.dimen.challenge_write_item_container_margin_bottom);
          int bottomContainerSpace = buttonSize * 2;
          int usedSize = questionArea.getWidth() - bottomContainerSpace;
          int leftSpace = questionArea.getHeight() - usedSize - itemContainerMarginBottom * 2;
          int spacingDp = 25;
          int spacing = AppUtils.dpToPx(getContext(), spacingDp);
          // Example with buttonSize 100, margin 20, spacing 50 and a 1000 x 1400 area: usedSize
          // starts at 800 and leftSpace is 560, so usedSize grows by min(480, 150) to 950; with a
          // 700 tall area leftSpace is -140 and usedSize becomes 700 - 20 - 100 = 580.
          if(leftSpace > buttonSize) {
            usedSize += Math.min(leftSpace + itemContainerMarginBottom - buttonSize, bottomContainerSpace - spacing);
          } else if(leftSpace < 0) {
            usedSize = questionArea.getHeight() - itemContainerMarginBottom - buttonSize;
          }
          // 卡片大小适中即可，避免过大
          int maxSize = AppUtils.dpToPx(getContext(), 600);
          int itemSize = Math.min(usedSize, maxSize);
          ViewGroup.LayoutParams lp = itemContainer.getLayoutParams();
          itemContainer.getLayoutParams().height = itemSize;
          lp.width = itemSize;
          itemContainer.requestLayout();
          // Later instances read this value and set the size directly instead of measuring again.
          cachedItemSize = itemSize;
        }
      });
    } else {
      itemContainer.getLayoutParams().width = itemContainer.getLayoutParams().height = cachedItemSize;
    }

    // Runs straight away, before the posted measurement, so the card size can change after the
    // content is shown.
    showChallenge(getChallenge());
  }

  public void showChallenge(WriteChallenge challenge) {
    Character currentChar = challenge.getCharacter();
    hanziData = HanziBean.fromJson(HanziAssetLoader.getInstance().getStrokeJson(String.valueOf(currentChar)));
    // With no stroke data the method returns before touching any view, leaving the previous
    // contents in place.
    if (hanziData == null) {
      return;
    }
    if(challenge.isMultiple()) {
      singleContainer.setVisibility(View.GONE);
      multiContainer.setVisibility(View.VISIBLE);
      hanziView.setNormalColor(0xFF000000);
      hanziView.setHanziBean(hanziData);
      List<String> options = challenge.getOptions();
      // Fills at most three image slots, matching the three names of the multi style.
      for(int i = 0 ; i < 3 && i < options.size() ; i++) {
        String resId = options.get(i);
        final int slot = i;
        // Images arrive through a callback, so the loop index is copied to slot to route each
        // bitmap to its own view; a null bitmap leaves that slot as it was.
        HanziAssetLoader.getInstance().loadImage(resId, new HanziAssetLoader.ImageCallback() {
          @Override
          public void onImageLoaded(Bitmap bitmap) {
            if(bitmap != null) {
              if(slot == 0) {
                optionImage1.setImageBitmap(bitmap);
              } else if(slot == 1) {
                optionImage2.setImageBitmap(bitmap);
              } else if(slot == 2) {
                optionImage3.setImageBitmap(bitmap);
              }
            }
          }
        });
      }
    } else {
      multiContainer.setVisibility(View.GONE);
      singleContainer.setVisibility(View.VISIBLE);
      List<String> options = challenge.getOptions();
      if(options.size() > 0) {
        HanziAssetLoader.getInstance().loadImage(options.get(0), new HanziAssetLoader.ImageCallback() {
          @Override
          public void onImageLoaded(Bitmap bitmap) {
            if(bitmap != null) {
              singleImage.setImageBitmap(bitmap);
            }
          }
        });
      }
    }
    if (hanziData != null) {
      writingView.loadCharacter(String.valueOf(currentChar), hanziData.getStrokeCount());
    }

    writingBackground.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_cross_dotted_line));

    // The multi and random styles animate the guide; the fixed style hides it.
    if (challenge.isDynamic()) {
      writingGuideView.setMode(HanziWriterView.MODE_ANIMATE);
      writingGuideView.setHanziBean(hanziData);
      writingGuideView.setVisibility(View.VISIBLE);
    } else  {
      writingGuideView.setVisibility(View.GONE);
    }

    // When isHideUnselected() is true, the pad and state are also cleared and the guide animation
    // restarts.
    if (isHideUnselected()) {
      restartWriting();
    }
  }

  @Override
  public void onClick(View v) {
    @SuppressLint("NonConstantResourceId") int id = v.getId();
    switch(id) {
      case R.id.handwritingRefreshButton:
        // The first branch counts the attempt as wrong and submits it; once isReady() has set
        // hasRefreshed, or when hints are not allowed, the button only restarts writing.
        if (isHintAllowed() && !hasRefreshed) {
          refreshWriting();
        } else {
          restartWriting();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void reset() {
    super.reset();
    restartWriting();
  }

  /**
   * Returns true on the first call only; every later call returns false.
   */
  @Override
  public boolean isReady() {
    if (!hasRefreshed) {
      hasRefreshed = true;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onStrokeEnd() {
    cancelIdleTimer();
    // The previous timer is cancelled first, so at most one idle timer exists per fragment.
    idleTimer = new Timer();
    idleTask = new TimerTask() {
      @Override
      public void run() {
        if (writingView == null) {
          return;
        }
        // While the pad has changed within the last 3 s, the task returns early and runs again 500
        // ms later.
        long diff = System.currentTimeMillis() - writingView.getLastUpdateTime();
        if (diff < IDLE_THRESHOLD_MS) {
          return;
        }
        // 该主意区组件创建于Fragment，而TimeTask是单开线程。我们需要保证在Freagment准备OK的情况才执行逻辑
        cancel();
        // A detached fragment has no activity to post to, so the hint is dropped.
        if (getActivity() == null) {
          return;
        }
        // Views may only be changed on the UI thread, not on the timer thread.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(writingGuideView != null) {
              writingGuideView.previousStroke();
            }
          }
        });
      }
    };
    // The first check comes after 3 s, then every 500 ms, until 3 s pass without input; then the
    // task cancels itself.
    idleTimer.schedule(idleTask, IDLE_THRESHOLD_MS, 500);
  }
  /**
   * Cancelling the Timer ends its background thread; nulling both fields makes repeated calls
   * harmless.
   */
  private void cancelIdleTimer() {
    if (idleTask != null) {
      idleTask.cancel();
      idleTask = null;
    }
    if (idleTimer != null) {
      idleTimer.cancel();
      idleTimer = null;
    }
  }
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Pairs with the register call in onViewCreated, so events stop reaching a fragment whose
    // views are gone.
    EventBus.getDefault().unregister(this);
    System.gc(); // 主动触发GC
  }

  /**
   * EventBus finds this handler by its onEvent name and parameter type; only the first character
   * of the result is kept.
   */
  public void onEvent(UiStateHolders.HandwritingResultEvent data) {
    char currentCharacter;
    if (TextUtils.isEmpty(data.character)) {
      // An empty character records character 0, the same as a reset state.
      currentCharacter = 0;
    } else {
      currentCharacter = data.character.charAt(0);
    }
    // State fields are set before notifyFinished() so that whatever reads the state sees this
    // result.
    getState().correct = data.correct;
    getState().currentChar = currentCharacter;
    notifyFinished();
    StatTracker.recordStrokeSample(String.valueOf(currentCharacter), data.correct, data.strokes);
  }

  public void onEvent(UiStateHolders.WriteAllKanaEvent event) {
    // When the pad already holds writing, the next guide stroke waits 200 ms; otherwise it
    // animates at once.
    if(writingView.getHandWriteCount() > 0) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          writingGuideView.animateNextStroke();
          onWritingDone();
        }
      }, 200);
    } else {
      writingGuideView.animateNextStroke();
      onWritingDone();
    }
  }

  /*
   * restartWriting()
   * 重置状态并清空手写板，200ms后播放下一笔动画
   */
  private void restartWriting() {
    // Cancelling the idle timer first keeps a pending hint from acting on the new attempt; the
    // state reset clears the correct flag, the character and the strokes.
    clearState();
    cancelIdleTimer();
    getState().reset();
    writingView.clear();
    if (hanziData != null) {
      writingGuideView.setAnimMode(true);
      writingGuideView.setMode(HanziWriterView.MODE_ANIMATE);
      writingGuideView.setHanziBean(hanziData);
      writingGuideView.setVisibility(View.VISIBLE);
      writingGuideView.setAnimCnt(0);
      writingView.setAnimationAnswerMode(true);
    }
    // The first guide stroke is animated 200 ms after setup, through a Handler on the calling
    // thread's looper.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if(writingGuideView != null) {
          writingGuideView.animateNextStroke();
        }
      }
    }, 200);
  }

  private void clearState() {
  }

  private void onWritingDone() {
  }

  /*
   * refreshWriting()
   * 标记为未答对并提交结果
   */
  private void refreshWriting() {
    // A refresh submits the current attempt as not correct.
    getState().correct = false;
    notifyFinished();
  }

  @Override
  public void onPause() {
    super.onPause();
    clearState();
    // No idle hint fires while the fragment is paused; a new timer starts only at the next stroke
    // end.
    cancelIdleTimer();
  }

  @NonNull
  @Override
  protected WriteChallengeState createState() {
    // A new state has correct false, character 0 and null strokes until its reset() runs.
    return new WriteChallengeState();
  }

  @Override
  public void onResume() {
    super.onResume();
    onWritingDone();
  }


  /**
   * Shows the drawable held in previewDrawable, which must be set before the view is created;
   * tapping the image closes the preview.
   */
  public static class PreviewFragment extends BaseFragment {
    public Drawable previewDrawable;

    public static PreviewFragment newInstance() {
      return new PreviewFragment();
    }

    @Override
    protected int getLayoutId() {
      return R.layout.fragment_challenge_write_item_preview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      ImageView previewImageView = view.findViewById(R.id.previewImageView);
      previewImageView.setImageDrawable(previewDrawable);
      previewImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Popping the parent's child back stack means the preview must be shown as a child
          // fragment.
          getParentFragment().getChildFragmentManager().popBackStack();
        }
      });
    }
  }
}
