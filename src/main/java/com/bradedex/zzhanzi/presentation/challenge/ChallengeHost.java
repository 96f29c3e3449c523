/*
 * Lets a challenge screen be bound to an item, display flags and a callback that receives the item
 * and its final state when the user finishes.
 */
package com.bradedex.zzhanzi.presentation.challenge;

public interface ChallengeHost<Q extends ChallengeItem<A, ?>, A extends ChallengeStage> {

    boolean isReady();

    void reset();

    void bind(ChallengeItem<?, ?> challenge, ChallengeFlags flags, ChallengeCallback callback);

    class ChallengeFlags {
        public boolean allowHint;
        public boolean hideUnselected;
    }

    interface ChallengeCallback {
        <Q extends ChallengeItem<A, ?>, A extends ChallengeStage > void onFinished(Q challenge, A localState);
    }

}
