/*
 * Feeds a pager whose first page is a stage summary and each later page one notebook entry. Call
 * setData before pages are built, because each page copies these values into its own arguments
 * when it is made.
 */
package com.bradedex.xz_cidao.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bradedex.xz_cidao.base.NoteBookManager;

public class FinishPagerAdapter extends FragmentStatePagerAdapter {
  private boolean isSucc = false;
  private String title = "";
  private int cupStarLevel = 0;

  public FinishPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  public void setData(boolean isSucc, String title, int cupStarLevel) {
    this.isSucc = isSucc;
    this.title = title;
    this.cupStarLevel = cupStarLevel;
  }

  @Override
  public int getCount() {
    // One extra page for the summary, so a ShowSize of 5 gives 6 pages.
    return NoteBookManager.getNoteBook().ShowSize() + 1;
  }

  @Override
  public Fragment getItem(int pos) {
    return FinishPagerFragment.newInstance(pos, isSucc, title, cupStarLevel);
  }
}
