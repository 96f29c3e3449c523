/*
 * Abstract checker type that a challenge can reset.
 */
package com.bradedex.zzhanzi.presentation.challenge;

public abstract class ChallengeStage {

    public abstract void reset();
}
