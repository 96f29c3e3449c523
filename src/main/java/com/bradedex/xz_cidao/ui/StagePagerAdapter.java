/*
 * Supplies the pages of one stage to a view pager: one lesson page for each number the session
 * counts for that stage, plus a trailing dialog-practice page when the session's book is special.
 */
package com.bradedex.xz_cidao.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bradedex.xz_cidao.base.NoteBookManager;

public class StagePagerAdapter extends FragmentStatePagerAdapter {

	private int stage = 0;

	public StagePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setStage(int stage) {
		this.stage = stage;
	}

	@Override
	public int getCount() {
		if(NoteBookManager.session.isSpecialBook())
			return NoteBookManager.session.getNumberCount(stage) + 1;
		else return NoteBookManager.session.getNumberCount(stage);
	}

	@Override
	public Fragment getItem(int position) {
		// E.g. with a count of 4 and a special book, positions 0–3 get lesson pages and position 4
		// gets the practice page.
		if(position < NoteBookManager.session.getNumberCount(stage)) {
			return StagePagerFragment.newInstance(position, stage);
		} else {
			return StagePagerDialogPracticeFragment.newInstance(position, stage);
		}
	}
}
