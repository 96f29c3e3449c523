/*
 * Opens the collect notebook on create and shows a menu entry that starts ActivityHanziSubject.
 * The notebook and the sync manager live in shared holders, and onDestroy releases both and clears
 * the current-activity registration.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import base.lib.core.util.BookCatalog;

import java.io.File;

public class ActivityHanziMainU1 extends AppCompatActivity
		implements View.OnClickListener {

	private boolean hasStarted = false;

	/**
	 * Makes sure the collect files exist before opening that path as the current notebook.
	 */
	private void openCurrentBook() {
		AppUtils.ensureCollectFiles();
		String bookPath = AppUtils.getCollectPath();
		NoteBookManager.getNoteBook().BookOpenU1(bookPath, false);
	}

	/**
	 * Picks a notebook file. It returns an empty string if the catalog has no Book entries.
	 * Otherwise it returns the last-used notebook if its .cbk file exists, then the first
	 * installed entry whose file exists, and finally the first catalog entry's path even if that
	 * file is missing. For example, with last name "a" missing and installed "b" present, it
	 * returns the notebook dir plus "b.cbk".
	 */
	private String findBookPath() {
		BookCatalog catalog = new BookCatalog();
		catalog.clear();
		catalog.loadInstalled();
		catalog.loadRecords();
		catalog.sort();
		catalog.filterByType("Book");
		if (catalog.size() == 0) {
			return "";
		}
		String lastOpenName = UserPrefs.getLastNotebookName();
		File lastFile;
		if (lastOpenName.length() > 0) {
			lastFile = new File(AppUtils.getNotebookDir() + lastOpenName + ".cbk");
			if (lastFile.exists()) {
				return AppUtils.getNotebookDir() + lastOpenName + ".cbk";
			}
		}
		for (int i = 0; i < catalog.size(); i++) {
			if (!catalog.isInstalled(i)) {
				continue;
			}
			String filename = catalog.getName(i);
			lastFile = new File(AppUtils.getNotebookDir() + filename + ".cbk");
			if (lastFile.exists()) {
				return AppUtils.getNotebookDir() + filename + ".cbk";
			}
		}
		String filename = catalog.getName(0);
		return AppUtils.getNotebookDir() + filename + ".cbk";
	}

	private void bindMenuClick() {
		findViewById(R.id.hanzi_main_menu).setOnClickListener(this);
	}

	/**
	 * Runs from onDestroy after super. It clears shared singletons and the current activity, so
	 * later code must not assume they still exist.
	 */
	protected void releaseResources() {
		SyncManagerHolder.releaseInstance();
		NoteBookManager.release();
		CiDaoApplication.setCurrentActivity(null);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.hanzi_main_menu:
				startActivity(new Intent(this, ActivityHanziSubject.class));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hanzi_main_u2);
		this.bindMenuClick();
		this.openCurrentBook();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}
}
