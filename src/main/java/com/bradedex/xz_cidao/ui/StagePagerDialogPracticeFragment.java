/*
 * Shows the dialog-practice page of a scene, locked or unlocked, by whether the scene's last
 * lesson has been passed. The scene's lessons come from the shared session and the turn from the
 * shared notebook. The challenge button asks the host ActivityStage to start practice for the
 * scene.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;

import java.util.ArrayList;

public class StagePagerDialogPracticeFragment extends Fragment {
	/**
	 * Both keys are written by newInstance and read back in onCreate.
	 */
	public static final String STAGE_IDX_KEY = "StagePagerDialogPracticeFragment.stage_idx";
	public static final String SCENE_IDX_KEY = "StagePagerDialogPracticeFragment.scene_idx";

	private int stageIdx;
	private int sceneIdx;

	/**
	 * The keys must match the ones onCreate reads back, or both indexes fall back to 0.
	 */
	public static StagePagerDialogPracticeFragment newInstance(int stage, int scene) {
		StagePagerDialogPracticeFragment fragment = new StagePagerDialogPracticeFragment();
		Bundle args = new Bundle();
		args.putInt(STAGE_IDX_KEY, stage);
		args.putInt(SCENE_IDX_KEY, scene);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments come from newInstance; without them getArguments() returns null.
		stageIdx = getArguments().getInt(STAGE_IDX_KEY);
		sceneIdx = getArguments().getInt(SCENE_IDX_KEY);
	}

	public int getStageIdx() {
		return stageIdx;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stage_page_u2_dialog_practice, container, false);

		// With nothing to learn, the layout is returned as inflated, with no listener or
		// visibility set.
		if(NoteBookManager.isNothingToLearn()) {
			return rootView;
		}
		//get our group holders
		final ViewGroup lockedGroup = rootView.findViewById(R.id.lockedGoup);
		final ViewGroup unlockedGroup = rootView.findViewById(R.id.unlockedGroup);

		final TextView challengeBtn = rootView.findViewById(R.id.stage_challenge_btn);

		ArrayList<Integer> lessons = NoteBookManager.session.getLessonNumbers(sceneIdx);
		NoteBook nb = NoteBookManager.getNoteBook();
		// Only the scene's last lesson matters; get(size - 1) needs at least one lesson.
		int lesson = lessons.get(lessons.size() - 1);
		int lastTurn = nb.ScheduleTurn(nb.LessonToIndex(lesson));
		// Folds the turn to 0 or 1: any positive turn, e.g. 2, gives 1, and 0 or a negative one
		// gives 0.
		int turn = (lastTurn <= 0 ? 0 : 1);

		//do we allow to access this item?
		boolean isUnlocked = turn != 0;

		challengeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActivityStage)getActivity()).startDialogPractice(sceneIdx);
			}
		});

		// The tags are fixed strings, so every practice page carries the same three.
		String challengeBtnTag = String.format("%s", "dialogPracticeChallengeBtnTag");
		String lockTag = String.format("%s", "dialogPracticeLockTag");
		String unlockTag = String.format("%s", "dialogPracticeUnlockTag");

		challengeBtn.setTag(challengeBtnTag);
		lockedGroup.setTag(lockTag);
		unlockedGroup.setTag(unlockTag);

		// Unlocked shows the unlocked group and the challenge button; locked shows only the lock
		// group.
		if(isUnlocked) {
			lockedGroup.setVisibility(View.GONE);
			unlockedGroup.setVisibility(View.VISIBLE);
			challengeBtn.setVisibility(View.VISIBLE);
		} else {
			lockedGroup.setVisibility(View.VISIBLE);
			unlockedGroup.setVisibility(View.GONE);
			challengeBtn.setVisibility(View.GONE);
		}
		return rootView;
	}
}
