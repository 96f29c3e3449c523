/*
 * Declares the MVP contract of a challenge screen. The view shows the title, score, next round,
 * finish, busy and check-button state, and the presenter, attached through BasePresenter, drives
 * rounds and records results.
 */
package com.bradedex.zzhanzi.presentation.challenge;

import org.json.JSONArray;

import com.bradedex.zzhanzi.presentation.misc.base.mvp.BasePresenter;
import com.bradedex.zzhanzi.presentation.misc.base.mvp.MVPView;

public interface ChallengeContract {

    interface View extends MVPView {

        void bindChallenge(ChallengeItem<?,?> challenge);

        void showTitle(String title);

        void showNextRound();

        void showScore(int score);

        void showFinished();

        void setBusy(boolean busy);

        void setCheckEnabled(boolean enabled);

    }

    abstract class Presenter extends BasePresenter<View> {

        /**
         * These abstract methods have package access, so only presenters in this package can
         * implement them.
         */
        abstract void reset();

        abstract void attachHost(ChallengeHost<?, ?> host);

        abstract String getTitle();

        abstract String getWord();

        abstract void start();

        abstract JSONArray getAnswerArray();

        abstract int getMode();

        abstract void recordResult(int round, int score, int numHanzi);

        abstract boolean isCompleted();

    }

}
