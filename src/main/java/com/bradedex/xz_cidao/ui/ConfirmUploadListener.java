/*
 * Writes the pending handwriting strokes for a word as a stroke record, then uploads a
 * wrong-stroke log tagged with the current user id, when a dialog button is clicked. If
 * FileHelper.checkPermission fails for the app context, it shows a message dialog instead. The
 * strokes come from a static list in SpellChallengeFragment, so that list must be filled before
 * the click.
 */
package com.bradedex.xz_cidao.ui;

import androidx.annotation.NonNull;

import app.data.FileHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.StatTracker;

class ConfirmUploadListener implements MaterialDialog.SingleButtonCallback {
    final String word;
    final SpellChallengeFragment page;
    final boolean wrong;
    ConfirmUploadListener(SpellChallengeFragment fragment, String word, boolean wrongFlag) {
        page = fragment;
        this.word = word;
        wrong = wrongFlag;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        String title = "您需要先联网";
        if ( !FileHelper.checkPermission(CiDaoApplication.getAppContext() ) ) {
            FileHelper.showMessageDialog(title, "", false, page.getActivity());
            return;
        }
        // The flag is passed twice, first inverted and then as is, so these two boolean arguments
        // always differ.
        StatTracker.writeStrokeRecord(word, SpellChallengeFragment.pendingAppealStrokes, !wrong, wrong);
        String userId = String.valueOf(SyncManagerHolder.getInstance().getUserId());
        StatTracker.uploadWrongStrokeLog(userId, word);
    }
}
