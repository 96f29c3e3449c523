/*
 * Holds the challenge, selection state, display flags and finish callback that a host passes in
 * through bind(), and gives subclasses access to them. bind() must run before onResume() or any
 * flag query, because those read the stored fields. Subclasses update the state as the user
 * answers, then call notifyFinished() to hand the challenge and state to the callback.
 */
package com.bradedex.zzhanzi.presentation.challenge;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import lib.helper.app.cache.AppCacheManager;
import com.bradedex.zzhanzi.presentation.misc.base.BaseFragment;

/***
 *
 * 1. 创建挑战
 *   Host调用bind()方法，拿到challenge，初始化为state
 *
 * 2. 挑战流程
 *   当用户选择完自己的答案的时候，回调notifyFinished()，
 *   会将challenge和state发到Host的callback去
 *
 * @param <Q> challenge
 * @param <A> state
 */

public abstract class BaseChallengeFragment<Q extends ChallengeItem<A, ?>, A extends ChallengeStage> extends BaseFragment
    implements ChallengeHost<Q, A> {

    private Q challenge;
    private A state;
    private ChallengeFlags flags;
    private ChallengeCallback callback;

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the challenge character as a string to the cache manager's play(). Before bind()
        // the challenge is null and this throws.
        AppCacheManager.getInstance().play(String.valueOf(getChallenge().getCharacter()));
    }

    @Override
    public void bind(ChallengeItem<?, ?> challenge, ChallengeFlags flags, ChallengeCallback callback) {
        this.challenge = (Q) challenge;
        // Each bind() starts from a fresh state built by the subclass.
        this.state = createState();
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    @CallSuper
    public void reset() {
        // state 自己可以复位了
        getState().reset();
    }

    protected Q getChallenge() {
        return challenge;
    }

    protected A getState() {
        return state;
    }


    protected boolean isHintAllowed() {
        return flags.allowHint;
    }

    protected boolean isHideUnselected() {
        return flags.hideUnselected;
    }

    protected void notifyFinished() {
        // Without a callback, finishing does nothing.
        if(callback != null) {
            callback.onFinished(getChallenge(), getState());
        }
    }

    @NonNull
    protected abstract A createState();
}
