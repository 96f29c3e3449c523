package com.bradedex.xz_cidao.module;

import android.os.AsyncTask;

import com.bradedex.xz_cidao.base.SyncManagerHolder;

/**
 * Refreshes, in the background, whether the user still has to buy the teacher evaluation of a
 * talk group subject; the answer stays in the sync client, as a served good that isPurchased reads.
 */
public class TeacherEvalStatus {
    private static TeacherEvalStatus instance;

    public static TeacherEvalStatus getInstance() {
        if (instance == null) {
            instance = new TeacherEvalStatus();
        }
        return instance;
    }

    public void refresh(final int subjectId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean[] shouldPurchase = new boolean[1];
                boolean ok = SyncManagerHolder.getInstance().checkPurchase(subjectId, shouldPurchase, new String[1]);
                if (ok && !shouldPurchase[0]) {
                    SyncManagerHolder.getInstance().serve(subjectId);
                }
                return ok;
            }
        }.execute();
    }
}
