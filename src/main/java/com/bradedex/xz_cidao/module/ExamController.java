/*
 * Runs a timed quiz as a sequence of groups: each group gets an answer period, then an optional
 * rest, then the next group, until the list ends. Timer threads tick once a second, and the
 * Handler relays show, rest, finish and stop events to the ExamListener on the thread that created
 * the controller. state, currentIndex and paused are shared between the timer threads and callers,
 * so the tick methods and public control methods synchronize on this. restart begins a run, and
 * pause and resume gate showNext, the only caller of advance.
 */
package com.bradedex.xz_cidao.module;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExamController {
	enum ExamState {
		NOT_START, ANSWER, REST, FINISH, STOP
	}

	private static final int MSG_SHOW_QUESTION = 1;
	private static final int MSG_REST = 2;
	private static final int MSG_FINISH = 3;
	private static final int MSG_STOP = 4;

	public interface ExamListener {
		public void onStop();

		public void onFinish();

		public void onShowQuestion(int firstCode, int lastCode);

		public void onRest();
	}

	/**
	 * -1 before the first group; set to items.size() once the run stops or finishes, so
	 * getFinishedItems then covers every group.
	 */
	private int currentIndex = -1;
	public ExamState state = ExamState.NOT_START;
	private List<QuizSession.QuizGroup> items;
	private Timer answerTimer;
	private TimerTask answerTimerTask;
	private Timer restTimer;
	private TimerTask restTimerTask;
	private ExamListener listener;
	private boolean paused = false;

	public ExamController(List<QuizSession.QuizGroup> topicItems,
			ExamListener listener) {
		this.listener = listener;
		this.items = topicItems;
	}

	/**
	 * Messages are dropped if no listener was given.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listener == null) {
				return;
			}
			switch (msg.what) {
			case MSG_SHOW_QUESTION:
				listener.onShowQuestion(msg.arg1, msg.arg2);
				break;
			case MSG_FINISH:
				listener.onFinish();
				break;
			case MSG_STOP:
				listener.onStop();
				break;
			case MSG_REST:
				listener.onRest();
				break;
			}
		}
	};

	/**
	 * A cancelled Timer cannot schedule again and a TimerTask can be scheduled only once, so both
	 * are recreated each time. The direct tick after scheduling moves on at once from a group
	 * whose end time has already passed.
	 */
	private void startAnswerTimer() {
		cancelAnswerTimer();

		if (answerTimer == null) {
			answerTimer = new Timer();
		}

		if (answerTimerTask == null) {
			answerTimerTask = new TimerTask() {
				@Override
				public void run() {
					onAnswerTick();
				}
			};
		}

		answerTimer.schedule(answerTimerTask, 1000, 1000);
		onAnswerTick();
	}

	private synchronized void onAnswerTick() {
		if (state != ExamState.ANSWER) {
			return;
		}

		String result = AppUtils
				.formatCountdown(getCurrentTime());
		// An empty formatted countdown means the answer time is over. Rest starts only if the
		// group has rest minutes and is not the last; otherwise the next group, or the finish,
		// follows at once.
		if (TextUtils.isEmpty(result)) {

			if (answerTimer != null) {
				answerTimer.cancel();
			}

			markRestStart();

			long rest = getCurrentRestTime();
			if (rest > 0 && !isLastItem()) {
				// 休息倒计时
				handler.sendEmptyMessage(MSG_REST);
				startRestTimer();

			} else {
				showNext();
			}

		}
	}

	private void startRestTimer() {
		cancelRestTimer();

		if (restTimer == null) {
			restTimer = new Timer();
		}

		if (restTimerTask == null) {
			restTimerTask = new TimerTask() {
				@Override
				public void run() {
					onRestTick();
				}
			};
		}

		restTimer.schedule(restTimerTask, 1000, 1000);
		onRestTick();
	}

	private synchronized void onRestTick() {
		if (state != ExamState.REST) {
			return;
		}
		// Counts down to the group's rest end; when that is over, the next group is shown, or the
		// run stops if paused meanwhile.
		String result = AppUtils.formatCountdown(getCurrentAnswerRemaining());
		if (TextUtils.isEmpty(result)) {
			if (restTimer != null) {
				restTimer.cancel();
			}
			showNext();

		}
	}

	/**
	 * The start time is rounded up to the next whole minute: 125 s becomes 180 s and is stored as
	 * 180000 ms, and an exact minute stays as it is.
	 */
	private void markAnswerStart() {
		state = ExamState.ANSWER;

		QuizSession.QuizGroup item = getCurrentItem();
		if (item != null) {
			long current = System.currentTimeMillis() / 1000;
			// 向上取整到分钟
			long second = current % 60;
			if (second > 0) {
				current = current + 60 - second;
			}
			item.startTime = current * 1000;
		}
	}

	private void markRestStart() {
		state = ExamState.REST;

		QuizSession.QuizGroup item = getCurrentItem();
		if (item != null) {
			long current = System.currentTimeMillis() / 1000;
			// 向上取整到分钟
			long second = current % 60;
			if (second > 0) {
				current = current + 60 - second;
			}
			item.restStart = current * 1000;
		}
	}

	private void cancelAnswerTimer() {
		if (answerTimer != null) {
			answerTimer.cancel();
			answerTimer = null;
			answerTimerTask = null;
		}
	}

	private void cancelRestTimer() {
		if (restTimer != null) {
			restTimer.cancel();
			restTimer = null;
			restTimerTask = null;
		}
	}

	// 有下一页时返回true
	private boolean advance() {
		if (currentIndex + 1 >= 0 && currentIndex + 1 < this.items.size()) {
			currentIndex++;
			return true;
		} else {
			currentIndex = this.items.size();
			return false;
		}
	}

	/**
	 * A pending pause takes effect here, stopping the run instead of moving on. A group with no
	 * duration starts no answer timer, so it stays in ANSWER until another control call.
	 */
	private void showNext() {
		if (paused) {
			stop();
			return;
		}

		if (advance()) {
			markAnswerStart();

			QuizSession.QuizGroup item = getCurrentItem();

			{
				Message message = new Message();
				message.what = MSG_SHOW_QUESTION;
				message.arg1 = item.getFirstPageId();
				message.arg2 = item.getLastPageId();
				handler.sendMessage(message);
			}

			if(item.durationMinutes > 0) {
				startAnswerTimer();
			}
		} else {
			finish();
		}
	}

	/**
	 * Resets index, state and pause flag, then shows the first group; with no items only a stop
	 * event is sent.
	 */
	public synchronized void restart() {

		if (hasItems()) {
			cancelAnswerTimer();
			cancelRestTimer();
			currentIndex = -1;
			state = ExamState.NOT_START;
			paused = false;
			showNext();

		} else {

			handler.sendEmptyMessage(MSG_STOP);
		}
	}
	

	public synchronized void stop() {
		cancelAnswerTimer();
		cancelRestTimer();

		state = ExamState.STOP;
		currentIndex = items.size();

		handler.sendEmptyMessage(MSG_STOP);
	}

	public synchronized void finish() {
		cancelAnswerTimer();
		cancelRestTimer();

		state = ExamState.FINISH;
		currentIndex = items.size();

		handler.sendEmptyMessage(MSG_FINISH);
	}

	public QuizSession.QuizGroup getCurrentItem() {
		return getItem(currentIndex);
	}
	
	public long getCurrentTime() {
		QuizSession.QuizGroup item = getCurrentItem();
		return item != null ? item.getEndTime() : 0;
	}

	public int getCurrentCode() {
		QuizSession.QuizGroup item = getCurrentItem();
		return item != null ? item.getLastPageId() : -1;
	}

	public long getCurrentRestTime() {
		QuizSession.QuizGroup item = getCurrentItem();
		return item != null ? item.restMinutes : 0;
	}

	public long getCurrentAnswerRemaining() {
		QuizSession.QuizGroup item = getCurrentItem();
		return item != null ? item.getRestEnd() : 0;
	}

	public String getCurrentName() {
		QuizSession.QuizGroup item = getCurrentItem();
		return item != null ? item.title : "";
	}

	public QuizSession.QuizGroup getItem(int index) {
		if (items == null || index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	public QuizSession.QuizGroup getNextItem() {
		return getItem(currentIndex + 1);
	}

	/**
	 * Groups before currentIndex, so the running group is excluded.
	 */
	public List<QuizSession.QuizGroup> getFinishedItems() {
		List<QuizSession.QuizGroup> groups = new ArrayList<>();
		for (int i = 0; i < currentIndex; ++i) {
			QuizSession.QuizGroup group = getItem(i);
			groups.add(group);
		}
		return groups;
	}

	public List<Integer> getFinishedIds() {
		List<Integer> pageIds = new ArrayList<>();
		for (QuizSession.QuizGroup group : getFinishedItems()) {
			if (group == null || group.pageIds == null)
				continue;
			pageIds.addAll(group.pageIds);
		}

		return pageIds;
	}

	/**
	 * Cancels both timers and calls showNext, which moves past the current index, or stops if
	 * paused.
	 */
	public synchronized void reshowCurrent() {
		if(hasCurrent()) {
			cancelAnswerTimer();
			cancelRestTimer();
			showNext();
		}
	}

	public boolean isAnswering() {
		return this.state == ExamState.ANSWER;
	}

	public boolean hasCurrent() {
		return currentIndex >= 0 && currentIndex < items.size();
	}

	public boolean isFinished() {
		return state == ExamState.FINISH;
	}

	public boolean isLastItem() {
		return currentIndex == items.size() - 1;
	}

	public boolean isResting() {
		return state == ExamState.REST;
	}

	public boolean hasItems() {
		return items != null && items.size() > 0;
	}

	/**
	 * While answering, the run stops at once; during rest it stops when the rest ends, unless
	 * resume is called first.
	 */
	public synchronized void pause() {
		paused = true;

		if (!hasCurrent()) {
			return;
		}

		if (!isResting()) {
			stop();
		}
	}

	public synchronized void resume() {
		paused = false;
	}
}
