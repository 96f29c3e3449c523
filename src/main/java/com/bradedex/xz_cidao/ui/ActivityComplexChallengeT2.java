/*
 * Subclass of ActivityComplexChallenge that adds no members.
 */
package com.bradedex.xz_cidao.ui;

public class ActivityComplexChallengeT2 extends ActivityComplexChallenge {
}
