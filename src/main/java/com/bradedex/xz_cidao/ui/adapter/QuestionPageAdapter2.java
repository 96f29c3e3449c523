/*
 * Shows one QuestionPage as a list of rows: a score row first once the page is graded, one row per
 * question chosen by its input type, and a submit row last while it is not graded. setQuestionPage
 * supplies the shared page, which every count, type and bind call reads. Binding fills each row
 * from a question and the user's record for it, and typing writes back into that same page.
 * Tappable views carry string tags of the form kind-questionIndex-blockIndex, and the shared click
 * listener parses those tags into EventBus events for the screen to handle.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.MyEditText;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Row positions shift with the graded state. With three questions getItemCount gives 4. Ungraded,
 * rows 0–2 are questions and row 3 is submit. Graded, row 0 is the score and rows 1–3 are
 * questions, so no submit row fits in the count.
 */
public class QuestionPageAdapter2 extends RecyclerView.Adapter {
	private Context context;

	/**
	 * View type ids returned by getItemViewType and matched in onCreateViewHolder. Each type has
	 * its own layout, and short and long inputs share InputViewHolder.
	 */
	private static final int TYPE_SHORT_INPUT = 1;
	private static final int TYPE_LONG_INPUT = 2;
	private static final int TYPE_PHOTO_INPUT = 3;
	private static final int TYPE_SUBMIT = 4;
	private static final int TYPE_SCORE = 5;
	/**
	 * The page being shown. It is null until setQuestionPage is called, and while it is null
	 * getItemCount reports 0, so the other callbacks that dereference it aren't reached.
	 */
	private QuestionPage data;

	public QuestionPageAdapter2(Context context) {

		super();
		this.context = context;
	}

	/**
	 * Maps a question's materialType to its header icon. Any other value gives 0, which names no
	 * drawable.
	 */
	private int getToolIcon(String materialType) {
		switch (materialType) {

			case "camera":
				return R.drawable.question_page_carema_icon;
			case "listen":
				return R.drawable.question_page_listen_icon;
			case "write":
				return R.drawable.question_page_write_icon;
		}

		return 0;
	}

	/**
	 * Called only when gradeStat is non-empty. A stat other than wrong or right yields 0.
	 */
	private int getResultIcon(String resultType) {
		switch (resultType) {

			case "wrong":
				return R.drawable.question_page_wrong_icon;
			case "right":
				return R.drawable.question_page_right_icon;
		}

		return 0;
	}

	private boolean isRightResult(String status) {
		if (status.equals("right")) {
			return true;
		}
		return false;
	}

	/**
	 * Must agree with the STATE_GRADED checks in getItemViewType and onBindViewHolder, which decide whether
	 * row 0 is the score row.
	 */
	private boolean hasScoreHeader() {
		if (data.userAnswerStat.equals(QuestionPage.STATE_GRADED)) {
			return true;
		}
		return false;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each type inflates its own layout with the parent for layout params but without
		// attaching, as RecyclerView expects. A type outside the five listed gets null.
		if (viewType == TYPE_SHORT_INPUT) {
			return new InputViewHolder(
					LayoutInflater.from(context).inflate(R.layout.item_question_page_short_input_item, parent, false));
		} else if (viewType == TYPE_LONG_INPUT) {
			return new InputViewHolder(
					LayoutInflater.from(context).inflate(R.layout.item_question_page_long_input_item, parent, false));
		} else if (viewType == TYPE_PHOTO_INPUT) {
			return new PhotoViewHolder(
					LayoutInflater.from(context).inflate(R.layout.item_question_page_photo_input_item, parent, false));
		} else if (viewType == TYPE_SUBMIT) {
			return new SubmitViewHolder(
					LayoutInflater.from(context).inflate(R.layout.item_question_page_submit_item, parent, false));
		} else if (viewType == TYPE_SCORE) {
			return new ScoreViewHolder(
					LayoutInflater.from(context).inflate(R.layout.item_question_page_score_item, parent, false));
		}

		return null;
	}

	/**
	 * Only stores the reference and makes no notify call, so the list shows the new page only
	 * after the caller notifies the adapter.
	 */
	public void setQuestionPage(QuestionPage questionPage) {
		data = questionPage;
	}


	@Override
	public int getItemCount() {
		// One row beyond the questions: the submit row when ungraded, the score row when graded.
		if (data != null) {
			return data.questions.size() + 1;
		} else {
			return 0;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// In the graded state row 0 is the score, and later positions drop by one so they index
		// questions. For example, row 2 maps to question 1.
		if (data.userAnswerStat.equals(QuestionPage.STATE_GRADED)) {
			if (position == 0) {
				return TYPE_SCORE;
			} else {
				position--;
			}
		}

		// After the shift, a position equal to the question count is the trailing submit row. A
		// question whose inputType is none of the three known strings falls through to -1.
		if (position < data.questions.size()) {
			Question question = data.questions.get(position);
			if (question.inputType.equals("short_input")) {
				return TYPE_SHORT_INPUT;
			} else if (question.inputType.equals("long_input")) {
				return TYPE_LONG_INPUT;
			} else if (question.inputType.equals("photo_input")) {
				return TYPE_PHOTO_INPUT;
			}
		} else {
			return TYPE_SUBMIT;
		}

		return -1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Submit and score rows need no question, so they are filled and returned before the
		// position is turned into a question index.
		if (holder instanceof SubmitViewHolder) {
			SubmitViewHolder submitHolder = (SubmitViewHolder) holder;
			// While the page is being graded the row is made unclickable, so taps no longer reach
			// submitClickListener. In any other state it is recolored, relabeled and made
			// clickable again.
			if (this.data.userAnswerStat.equals(QuestionPage.STATE_GRADING)) {
				submitHolder.backgroundView
						.setBackgroundColor(context.getResources().getColor(R.color.question_page_submit_unfinished_color));
				submitHolder.titleTextView.setText("正在批改中...");
				submitHolder.backgroundView.setClickable(false);
			} else {
				submitHolder.backgroundView
						.setBackgroundColor(context.getResources().getColor(R.color.question_page_submit_finished_color));
				submitHolder.titleTextView.setText("全部完成 立即提交");
				submitHolder.backgroundView.setClickable(true);
			}

			return;
		} else if (holder instanceof ScoreViewHolder) {
			ScoreViewHolder scoreHolder = (ScoreViewHolder) holder;
			scoreHolder.wrongTextView.setText("答错:" + this.data.wrongCount + "题");
			scoreHolder.rightTextView.setText("答对:" + this.data.rightCount + "题");
			scoreHolder.scoreTextView.setText("" + this.data.gradePoint);

			// Splits the score into thirds of totalPoint using strict comparisons. With totalPoint
			// 90, a gradePoint above 60 is green, above 30 up to 60 is yellow, and 30 or below is
			// red.
			if (this.data.gradePoint > this.data.totalPoint * 2 / 3) {
				scoreHolder.backgroundView.setBackgroundResource(R.drawable.question_page_green_background);
				scoreHolder.titleTextView.setText("你真棒！");
			} else if (this.data.gradePoint > this.data.totalPoint / 3) {
				scoreHolder.backgroundView.setBackgroundResource(R.drawable.question_page_yellow_background);
				scoreHolder.titleTextView.setText("再接再厉！");
			} else {
				scoreHolder.backgroundView.setBackgroundResource(R.drawable.question_page_red_background);
				scoreHolder.titleTextView.setText("还需努力哦！");
			}

			return;
		}

		// In the graded state, question rows start at 1, so the position drops by one to index
		// questions.
		if (this.data.userAnswerStat.equals(QuestionPage.STATE_GRADED) && position > 0) {
			position--;
		}

		Question question = this.data.questions.get(position);
		// Null when the user has no record for this question yet, and every later use checks for
		// that.
		QuestionRecord userAnswer = this.data.findUserAnswer(question.index);

		if (holder instanceof BaseViewHolder) {
			BaseViewHolder baseViewHolder = (BaseViewHolder) holder;

			//space view
			if (position == 0) {
				baseViewHolder.spaceView.setVisibility(View.GONE);
			} else {
				baseViewHolder.spaceView.setVisibility(View.VISIBLE);
			}

			//icon
			baseViewHolder.iconImageView.setImageResource(getToolIcon(question.materialType));

			//play
			if (!TextUtils.isEmpty(question.materialVoice)) {
				//has voice
				baseViewHolder.playImageView.setVisibility(View.VISIBLE);
				// The play button and the icon both start playback. Their tags carry the question
				// index, which itemClickListener turns into a PlayVoiceEvent.
				baseViewHolder.playImageView.setTag("playVoice-" + question.index);
				baseViewHolder.iconImageView.setTag("icon-" + question.index);
				baseViewHolder.playImageView.setOnClickListener(itemClickListener);
				baseViewHolder.iconImageView.setOnClickListener(itemClickListener);
			} else {
				// A recycled icon can still hold the listener from an earlier bind. The empty tag
				// splits to a single empty word that matches no branch, so taps on it do nothing.
				baseViewHolder.iconImageView.setTag("");
				baseViewHolder.playImageView.setVisibility(View.GONE);
			}

			//title
			baseViewHolder.titleTextView.setText(question.title);

			//text
			if (!TextUtils.isEmpty(question.materialText)) {
				baseViewHolder.textTextView.setVisibility(View.VISIBLE);
				baseViewHolder.textTextView.setText(question.materialText);
			} else {
				baseViewHolder.textTextView.setVisibility(View.GONE);
			}

			//image
			if (!TextUtils.isEmpty(question.materialImage)) {
				baseViewHolder.imageView.setVisibility(View.VISIBLE);
				// The view is sized from the stored ratio rather than from the downloaded image.
				baseViewHolder.imageView.setAspectRatio((float) question.materialImageRatio);

				String imageUrl = question.materialImage;
				ZoomableDraweeView imageView = baseViewHolder.imageView;

				Uri imageUri = Uri.parse(imageUrl);
				// Each bind builds a new controller for the URL. Tap-to-retry lets a failed load
				// be retried by tapping the view, and the fit-center hierarchy keeps the whole
				// image inside the sized view.
				DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(imageUri).setTapToRetryEnabled(true)
						.build();
				imageView.setController(controller);

				GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
						.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build();
				imageView.setHierarchy(hierarchy);
			} else {
				baseViewHolder.imageView.setVisibility(View.GONE);
			}
		}

		if (holder instanceof InputViewHolder) {
			InputViewHolder inputHolder = (InputViewHolder) holder;
			//input
			for (int i = 0; i < inputHolder.inputItemGroups.size(); i++) {
				ViewGroup itemGroup = inputHolder.inputItemGroups.get(i);

				if (i < question.inputs.size()) {
					Question.QuestionInput input = question.inputs.get(i);
					QuestionRecord.AnswerRecord inputAnswer = null;
					if (userAnswer != null) {
						inputAnswer = userAnswer.findAnswer(input.index);
					}

					itemGroup.setVisibility(View.VISIBLE);
					// These tags embed the question and block index. Recycled views are re-tagged
					// on every bind, so click parsing always refers to the question now shown.
					itemGroup.setTag("inputItem-" + question.index + "-" + input.index);

					TextView numberTextView = inputHolder.numberTextViews.get(i);
					MyEditText inputEditText = inputHolder.inputEditTexts.get(i);
					View inputBackground = inputHolder.inputBackgrounds.get(i);
					inputBackground.setBackgroundColor(context.getResources().getColor(R.color.white));
					inputBackground.setTag("inputBackground-" + question.index + "-" + input.index);
					// Each slot starts non-focusable and masked with a white background. The mask,
					// tagged like the slot, takes taps that itemClickListener turns into an
					// InputMaskClickEvent, with the question index in start and the block index in
					// end.
					inputEditText.setFocusable(false);
					View maskView = inputHolder.maskViews.get(i);
					maskView.setVisibility(View.VISIBLE);
					maskView.setTag("maskView-" + question.index + "-" + input.index);
					View inputLineView = inputHolder.inputTextLines.get(i);

					inputEditText.setTag("inputTextView-" + question.index + "-" + input.index);
					inputLineView.setTag("inputTextLine-" + question.index + "-" + input.index);
					inputEditText.reset();

					// Only editable pages get mask clicks, focus highlighting and the text
					// watcher. Otherwise the mask's and edit text's listeners are cleared, so a
					// recycled view stops reacting.
					if (this.data.isEditable()) {
						maskView.setOnClickListener(itemClickListener);

						inputEditText.setOnFocusChangeListener(focusChangeListener);
						inputEditText.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								// Runs after each text change and reads the page currently in
								// data. It updates the existing answer for this question and block
								// if there is one. Otherwise it finds or creates the question's
								// record, adds a new record to userAnswers, and appends a new
								// block answer holding the text.
								QuestionRecord.AnswerRecord existingAnswer = data.findUserInput(question.index, input.index);
								if (existingAnswer != null) {
									existingAnswer.userAnswer = s.toString();
								} else {
									QuestionRecord record = data.findUserAnswer(question.index);
									if (record == null) {
										record = new QuestionRecord();
										record.questionIdx = question.index;
										data.userAnswers.add(record);
									}

									QuestionRecord.AnswerRecord answer = new QuestionRecord.AnswerRecord();
									answer.blockIdx = input.index;
									answer.userAnswer = s.toString();
									record.answers.add(answer);
								}
							}
						});
					} else {
						maskView.setOnClickListener(null);
						inputEditText.setOnFocusChangeListener(null);
					}

					ImageView resultImageView = inputHolder.inputRightImages.get(i);

					if (!TextUtils.isEmpty(input.display)) {
						numberTextView.setVisibility(View.VISIBLE);
						numberTextView.setText(input.display);
					} else {
						numberTextView.setVisibility(View.GONE);
					}

					// A recorded answer fills the field and shows the right or wrong mark when a
					// grade exists. With no record, the field is cleared and the mark hidden,
					// since a recycled view may still hold the previous question's text.
					if (inputAnswer != null) {
						inputEditText.setText(inputAnswer.userAnswer);

						if (!TextUtils.isEmpty(inputAnswer.gradeStat)) {
							resultImageView.setVisibility(View.VISIBLE);
							resultImageView.setImageResource(getResultIcon(inputAnswer.gradeStat));
						} else {
							resultImageView.setVisibility(View.GONE);
						}
					} else {
						inputEditText.setText("");
						resultImageView.setVisibility(View.GONE);
					}
				} else {
					itemGroup.setVisibility(View.GONE);
				}
			}

			//answer
			if (hasScoreHeader()) {
				inputHolder.answerViewGroup.setVisibility(View.GONE);
				for (int i = 0; i < inputHolder.answerItemGroups.size(); i++) {
					ViewGroup itemGroup = inputHolder.answerItemGroups.get(i);

					if (i < question.inputs.size()) {
						Question.QuestionInput input = question.inputs.get(i);

						itemGroup.setVisibility(View.VISIBLE);
						inputHolder.answerViewGroup.setVisibility(View.VISIBLE);

						TextView numberTextView = inputHolder.numberAnswerTextViews.get(i);
						TextView answerTextView = inputHolder.answerTextViews.get(i);

						answerTextView.setText(input.correctAnswer);

						if (!TextUtils.isEmpty(input.display)) {
							numberTextView.setVisibility(View.VISIBLE);
							numberTextView.setText(input.display);
						} else {
							numberTextView.setVisibility(View.GONE);
						}
					} else {
						itemGroup.setVisibility(View.GONE);
					}
				}

				if (!TextUtils.isEmpty(question.explanation)) {
					inputHolder.explainViewGroup.setVisibility(View.VISIBLE);
					inputHolder.answerViewGroup.setVisibility(View.VISIBLE);
					inputHolder.explainTextView.setText(question.explanation);
				} else {
					inputHolder.explainViewGroup.setVisibility(View.GONE);
				}
			} else {
				inputHolder.answerViewGroup.setVisibility(View.GONE);
			}
		} else if (holder instanceof PhotoViewHolder) {
			PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

			// The button tag is set on every bind, even when the button ends up hidden, so it
			// always names the current question.
			photoViewHolder.uploadPhotoButton.setTag("addPhotoButton-" + question.index);

			// With at least one thumbnail, the horizontal photo list replaces the upload button.
			// With none, including a null list or no record, the adapter is cleared and the button
			// shows.
			if (userAnswer != null && userAnswer.thumbnails != null && userAnswer.thumbnails.size() > 0) {
				photoViewHolder.photoAdapter.setPhotos(userAnswer.thumbnails);
				photoViewHolder.photoAdapter.setQuestionIndex(question.index);
				// Once graded, the photo adapter gets a null listener instead of
				// itemClickListener.
				if (this.data.userAnswerStat.equals(QuestionPage.STATE_GRADED)){
					photoViewHolder.photoAdapter.setOnClickListener(null);
				}else{
					photoViewHolder.photoAdapter.setOnClickListener(itemClickListener);
				}
				photoViewHolder.photoAdapter.notifyDataSetChanged();

				photoViewHolder.photoRecyclerView.setVisibility(View.VISIBLE);
				photoViewHolder.uploadPhotoButton.setVisibility(View.GONE);
			} else {
				photoViewHolder.photoAdapter.setPhotos(null);
				photoViewHolder.photoRecyclerView.setVisibility(View.GONE);
				photoViewHolder.uploadPhotoButton.setVisibility(View.VISIBLE);
			}

			// Photo rows never show an answer section.
			photoViewHolder.answerViewGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by every submit row. It posts an empty SubmitEvent to the default bus.
	 */
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UiStateHolders.SubmitEvent event = new UiStateHolders.SubmitEvent();
			EventBus.getDefault().post(event);
		}
	};

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tags are split on '-'. The first word picks the action and the word count must match
			// it, so a tag with the wrong number of parts posts nothing. A non-numeric index part
			// makes Integer.valueOf throw NumberFormatException.
			String tag = (String) v.getTag();
			String[] words = tag.split("-");
			if (words.length > 0) {
				String viewType = words[0];
				if ((viewType.equals("inputItem") || viewType.equals("maskView")) && words.length == 3) {
					//inputItem-questionIndex-blockIndex
					int categoryIndex = Integer.valueOf(words[1]);
					int blockIndex = Integer.valueOf(words[2]);

					UiStateHolders.InputMaskClickEvent event = new UiStateHolders.InputMaskClickEvent();
					event.start = categoryIndex;
					event.end = blockIndex;

					EventBus.getDefault().post(event);
				} else if (viewType.equals("addPhotoButton") && words.length == 2) {
					//addPhotoButton-questionIndex
					int categoryIndex = Integer.valueOf(words[1]);

					// The add-photo event has no block index. The label tells the receiver which
					// of the three photo actions happened.
					UiStateHolders.PhotoButtonEvent event = new UiStateHolders.PhotoButtonEvent();
					event.start = categoryIndex;
					event.label = viewType;

					EventBus.getDefault().post(event);
				} else if (viewType.equals("seePhoto") && words.length == 3) {
					int categoryIndex = Integer.valueOf(words[1]);
					int blockIndex = Integer.valueOf(words[2]);

					UiStateHolders.PhotoButtonEvent event = new UiStateHolders.PhotoButtonEvent();
					event.start = categoryIndex;
					event.end = blockIndex;
					event.label = viewType;

					EventBus.getDefault().post(event);
				} else if (viewType.equals("removePhoto") && words.length == 3) {
					int categoryIndex = Integer.valueOf(words[1]);
					int blockIndex = Integer.valueOf(words[2]);

					UiStateHolders.PhotoButtonEvent event = new UiStateHolders.PhotoButtonEvent();
					event.start = categoryIndex;
					event.end = blockIndex;
					event.label = viewType;

					EventBus.getDefault().post(event);
				} else if ((viewType.equals("playVoice") || viewType.equals("icon")) && words.length == 2) {
					//playVoice-questionIndex
					int categoryIndex = Integer.valueOf(words[1]);

					UiStateHolders.PlayVoiceEvent event = new UiStateHolders.PlayVoiceEvent(categoryIndex);
					EventBus.getDefault().post(event);
				}
			}
		}
	};

	/**
	 * Attached to input edit texts on editable pages only. It gives the focused field the
	 * highlight color and restores the line color when focus leaves.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean isFocus) {
			if (isFocus) {
				view.setBackgroundColor(context.getResources().getColor(R.color.question_page_line_highlight_color));
			} else {
				view.setBackgroundColor(context.getResources().getColor(R.color.question_page_line_color));
			}
		}
	};

	/**
	 * Header views common to input and photo rows: spacer, material icon, play button, title, text
	 * and zoomable image.
	 */
	private class BaseViewHolder extends RecyclerView.ViewHolder {
		View spaceView;
		ImageView iconImageView;
		ImageView playImageView;

		TextView titleTextView;
		TextView textTextView;
		ZoomableDraweeView imageView;

		public BaseViewHolder(View itemView) {
			super(itemView);

			spaceView = itemView.findViewById(R.id.spaceView);
			iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
			playImageView = (ImageView) itemView.findViewById(R.id.playImageView);

			titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
			textTextView = (TextView) itemView.findViewById(R.id.textTextView);

			// setTextLocale exists only from API 17, so older devices keep the default locale. The
			// Japanese locale can change how shared Han characters are drawn.
			if (Build.VERSION.SDK_INT >= 17) {
				textTextView.setTextLocale(Locale.JAPANESE);
			}

			imageView = (ZoomableDraweeView) itemView.findViewById(R.id.imageImageView);
		}
	}

	/**
	 * Holds parallel lists of per-slot views. Bind indexes every input list with the same i, so
	 * each must hold at least as many entries as inputItemGroups. Likewise, the two answer text
	 * lists must match answerItemGroups.
	 */
	private class InputViewHolder extends BaseViewHolder {
		ViewGroup answerViewGroup;
		ViewGroup explainViewGroup;
		TextView explainTextView;

		ArrayList<ViewGroup> inputItemGroups;
		ArrayList<TextView> numberTextViews;
		ArrayList<View> inputBackgrounds;
		ArrayList<MyEditText> inputEditTexts;
		ArrayList<View> maskViews;
		ArrayList<View> inputTextLines;
		ArrayList<ImageView> inputRightImages;

		ArrayList<ViewGroup> answerItemGroups;
		ArrayList<TextView> numberAnswerTextViews;
		ArrayList<TextView> answerTextViews;

		InputViewHolder(View itemView) {
			super(itemView);

			answerViewGroup = (ViewGroup) itemView.findViewById(R.id.answerViewGroup);
			explainViewGroup = (ViewGroup) itemView.findViewById(R.id.explainViewGroup);
			explainTextView = (TextView) itemView.findViewById(R.id.explainTextView);

			inputItemGroups = new ArrayList<>();
			// Looks up ids built from names with suffixes 1 to 8 through AppUtils, and skips any
			// this layout lacks, so the short and long layouts can provide different slot counts.
			// Each group gets the shared click listener here, before bind sets its tag.
			for (int i = 1; i <= 8; i++) {
				ViewGroup itemGroup = (ViewGroup) itemView.findViewById(AppUtils.getIdResourceId("inputItem" + i));
				if (itemGroup != null) {
					itemGroup.setVisibility(View.GONE);
					itemGroup.setOnClickListener(itemClickListener);
					inputItemGroups.add(itemGroup);
				}
			}

			numberTextViews = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				TextView textView = (TextView) itemView.findViewById(AppUtils.getIdResourceId("numberTextView" + i));
				if (textView != null) {
					textView.setVisibility(View.GONE);
					numberTextViews.add(textView);
				}
			}

			inputBackgrounds = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				View bgView = itemView.findViewById(AppUtils.getIdResourceId("inputBackground" + i));
				if (bgView != null) {
					inputBackgrounds.add(bgView);
				}
			}

			inputEditTexts = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				MyEditText textView = (MyEditText) itemView.findViewById(AppUtils.getIdResourceId("inputTextView" + i));
				if (textView != null) {
					// Raised above sibling views and cleared. The locale matches the header text.
					textView.bringToFront();
					textView.setText("");
					if (Build.VERSION.SDK_INT >= 17) {
						textView.setTextLocale(Locale.JAPANESE);
					}
					inputEditTexts.add(textView);
				}
			}

			maskViews = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				View maskView = itemView.findViewById(AppUtils.getIdResourceId("maskView" + i));
				if (maskView != null) {
					// Masks are raised after the edit texts, so within a shared parent each mask
					// lies above its field and receives the tap.
					maskView.bringToFront();
					maskViews.add(maskView);
				}
			}

			inputTextLines = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				View lineView = itemView.findViewById(AppUtils.getIdResourceId("inputTextLine" + i));
				if (lineView != null) {
					inputTextLines.add(lineView);
				}
			}

			inputRightImages = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				ImageView imageView = (ImageView) itemView.findViewById(AppUtils.getIdResourceId("inputRightImage" + i));
				if (imageView != null) {
					imageView.setVisibility(View.GONE);
					inputRightImages.add(imageView);
				}
			}

			answerItemGroups = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				ViewGroup itemGroup = (ViewGroup) itemView.findViewById(AppUtils.getIdResourceId("answerItem" + i));
				if (itemGroup != null) {
					itemGroup.setVisibility(View.GONE);
					answerItemGroups.add(itemGroup);
				}
			}

			numberAnswerTextViews = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				TextView textView = (TextView) itemView.findViewById(AppUtils.getIdResourceId("numberAnswerTextView" + i));
				if (textView != null) {
					textView.setVisibility(View.GONE);
					numberAnswerTextViews.add(textView);
				}
			}

			answerTextViews = new ArrayList<>();
			for (int i = 1; i <= 8; i++) {
				TextView textView = (TextView) itemView.findViewById(AppUtils.getIdResourceId("answerTextView" + i));
				if (textView != null) {
					textView.setText("");
					if (Build.VERSION.SDK_INT >= 17) {
						textView.setTextLocale(Locale.JAPANESE);
					}
					answerTextViews.add(textView);
				}
			}
		}
	}

	/**
	 * Each photo row owns its own PhotoAdapter and horizontal LinearLayoutManager for the nested
	 * list. The upload button shares itemClickListener and relies on the tag set in bind.
	 */
	private class PhotoViewHolder extends BaseViewHolder {
		ViewGroup answerViewGroup;
		Button uploadPhotoButton;
		RecyclerView photoRecyclerView;
		PhotoAdapter photoAdapter;
		LinearLayoutManager layoutManager;

		public PhotoViewHolder(View itemView) {
			super(itemView);
			uploadPhotoButton = (Button) itemView.findViewById(R.id.uploadPhotoButton);
			photoRecyclerView = (RecyclerView) itemView.findViewById(R.id.photoRecyclerView);

			photoAdapter = new PhotoAdapter(context);
			layoutManager = new LinearLayoutManager(context);
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			photoRecyclerView.setLayoutManager(layoutManager);
			photoRecyclerView.setAdapter(photoAdapter);

			uploadPhotoButton.setOnClickListener(itemClickListener);

			answerViewGroup = (ViewGroup) itemView.findViewById(R.id.answerViewGroup);
		}
	}

	/**
	 * The background frame is the clickable target, and bind toggles whether its clicks go
	 * through.
	 */
	private class SubmitViewHolder extends RecyclerView.ViewHolder {
		FrameLayout backgroundView;
		TextView titleTextView;

		public SubmitViewHolder(View itemView) {
			super(itemView);
			backgroundView = (FrameLayout) itemView.findViewById(R.id.background);
			titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
			backgroundView.setOnClickListener(submitClickListener);
		}
	}

	/**
	 * Holds the score row's views, all filled by onBindViewHolder from the page totals.
	 */
	private class ScoreViewHolder extends RecyclerView.ViewHolder {
		ViewGroup backgroundView;
		TextView titleTextView;
		TextView rightTextView;
		TextView wrongTextView;
		TextView scoreTextView;

		public ScoreViewHolder(View itemView) {
			super(itemView);
			backgroundView = (ViewGroup) itemView.findViewById(R.id.background);
			titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
			rightTextView = (TextView) itemView.findViewById(R.id.rightTextView);
			wrongTextView = (TextView) itemView.findViewById(R.id.wrongTextView);
			scoreTextView = (TextView) itemView.findViewById(R.id.scoreTextView);
		}
	}
}
