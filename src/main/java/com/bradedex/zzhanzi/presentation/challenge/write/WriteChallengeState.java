/*
 * Holds one write attempt: whether it was correct, the character and the stroke lists; reset()
 * sets them to false, 0 and an empty list.
 */
package com.bradedex.zzhanzi.presentation.challenge.write;

import com.bradedex.zzhanzi.presentation.challenge.ChallengeStage;

import java.util.ArrayList;

public class WriteChallengeState extends ChallengeStage {
  public boolean correct;
  public char currentChar;
  public ArrayList<ArrayList<int[]>> strokes;

  @Override
  public void reset() {
    correct = false;
    currentChar = 0;
    strokes = new ArrayList<>();
  }
}
