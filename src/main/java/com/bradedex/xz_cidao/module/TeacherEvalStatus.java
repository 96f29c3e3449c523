package com.bradedex.xz_cidao.module;

import android.os.AsyncTask;

import com.bradedex.xz_cidao.base.SyncManagerHolder;

/**
 * Refreshes, in the background, whether the user still has to buy the teacher evaluation of a
 * talk group subject; the answer stays in the sync client, where isTeacherEvalSubscribed reads it.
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
                return SyncManagerHolder.getInstance().checkPurchase(subjectId, new boolean[1], new String[1]);
            }
        }.execute();
    }
}
