/*
 * Builds one lesson page of a scene: its star level, title, lock state and two buttons. The
 * scene's lesson list comes from the shared session, and the lesson's name and turn come from the
 * shared notebook. The training and challenge buttons pass the lesson and its current turn to the
 * host ActivityStage. Each view is tagged with the lesson number.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.UserPrefs;

import app.data.FileHelper;

import java.util.ArrayList;

public class StagePagerFragment extends Fragment {
	public static final String STAGE_IDX_KEY = "StagePagerFragment.stage_idx";
	public static final String SCENE_IDX_KEY = "StagePagerFragment.scene_idx";

	private int stageIdx;
	private int sceneIdx;
	private boolean isJapaneseBook  = true;//Default: Japanese Book

	public static StagePagerFragment newInstance(int stage, int scene) {
		StagePagerFragment fragment = new StagePagerFragment();
		Bundle args = new Bundle();
		args.putInt(STAGE_IDX_KEY, stage);
		args.putInt(SCENE_IDX_KEY, scene);
		fragment.setArguments(args);
		return fragment;
	}

	public int getStageIdx() {
		return stageIdx;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments set by newInstance; stageIdx is this page's position within the
		// scene.
		stageIdx = getArguments().getInt(STAGE_IDX_KEY);
		sceneIdx = getArguments().getInt(SCENE_IDX_KEY);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stage_page_u2, container, false);

		if(NoteBookManager.isNothingToLearn()) {
			return rootView;
		}

		//get our group holders
		final ViewGroup lockedGroup = rootView.findViewById(R.id.lockedGoup);
		final ViewGroup unlockedGroup = rootView.findViewById(R.id.unlockedGroup);

		//get some views
		final ImageView imageV = rootView.findViewById(R.id.starLevelImageView);
		final TextView stageTitle = rootView.findViewById(R.id.stageTitleTextView);
		final TextView learnBtn = rootView.findViewById(R.id.stage_learn_btn);
		final TextView challengeBtn = rootView.findViewById(R.id.stage_challenge_btn);

		// Refreshes the session's level for the scene before its lesson list is read.
		NoteBookManager.session.updateLevel(sceneIdx);
		ArrayList<Integer> lessons = NoteBookManager.session.getLessonNumbers(sceneIdx);
		// Falls back to lesson 1 when the position is past the list, e.g. stageIdx 5 with 3
		// lessons.
		int lesson = 1;
		if (stageIdx < lessons.size()) {

			lesson = lessons.get(stageIdx);
		}

		NoteBook nb = NoteBookManager.getNoteBook();
		String lessonName = nb.ScheduleLessonName(lesson);
		int turn = nb.ScheduleTurn(nb.LessonToIndex(lesson));

		isJapaneseBook = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()).equals("日语五十音");

		// the first stage is always open, later ones once the previous lesson has been passed
		boolean isUnlocked = stageIdx == 0 || nb.ScheduleTurn(nb.LessonToIndex(lessons.get(stageIdx - 1))) > 0;


		// Turns 0 to 3 pick a star image; any other value leaves the drawable from the layout.
		switch (turn) {
			case 0:
				imageV.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.zz_star0));
				break;
			case 1:
				imageV.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.zz_star1));
				break;
			case 2:
				imageV.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.zz_star2));
				break;
			case 3:
				imageV.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.zz_star3));
				break;
		}
		stageTitle.setText(lessonName);

		learnBtn.setText("训练");
		// The lesson is copied to a final local so that both click listeners can capture it.
		final int clickLesson = lesson;
		learnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoteBook nb = NoteBookManager.getNoteBook();
				// The turn is read again on click, so progress made after the page was built is
				// used.
				int turnInClick = nb.ScheduleTurn(nb.LessonToIndex(clickLesson));
				((ActivityStage)getActivity()).showStageOptions(clickLesson, turnInClick);
			}
		});
		// The button label is the host activity's label for the turn read at build time.
		challengeBtn.setText(((ActivityStage)getActivity()).getLevelLabel(turn));
		challengeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoteBook nb = NoteBookManager.getNoteBook();
				int turnInClick = nb.ScheduleTurn(nb.LessonToIndex(clickLesson));
				((ActivityStage)getActivity()).startStageLesson(clickLesson, turnInClick);
			}
		});

		// E.g. lesson 12 gives "l12-starLevelImageView".
		String starImgTag = String.format("l%d-%s", lesson, "starLevelImageView");
		String learnBtnTag = String.format("l%d-%s", lesson, "learnBtnTag");
		String challengeBtnTag = String.format("l%d-%s", lesson, "challengeBtnTag");
		String lockTag = String.format("l%d-%s", lesson, "lockTag");
		String unlockTag = String.format("l%d-%s", lesson, "unlockTag");

		imageV.setTag(starImgTag);
		learnBtn.setTag(learnBtnTag);
		challengeBtn.setTag(challengeBtnTag);
		lockedGroup.setTag(lockTag);
		unlockedGroup.setTag(unlockTag);

		if(isUnlocked) {
			lockedGroup.setVisibility(View.GONE);
			unlockedGroup.setVisibility(View.VISIBLE);
			// On an unlocked page the challenge button appears only once the "hint_stage_learn"
			// hint is recorded; a locked page always shows it.
			if (!UserPrefs.isUserHint("hint_stage_learn")){
				challengeBtn.setVisibility(View.GONE);
			}else {
				challengeBtn.setVisibility(View.VISIBLE);
			}

		} else {
			lockedGroup.setVisibility(View.VISIBLE);
			unlockedGroup.setVisibility(View.GONE);
			challengeBtn.setVisibility(View.VISIBLE);
		}
		return rootView;
	}
}
