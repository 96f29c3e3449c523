/*
 * Decides whether a user's answer matches one or more expected answers. matchSpeech uses the score
 * from MethodCore.getSpeechRecognitionSimilarity, matchUserPart uses a rate from MethodCore, and
 * matchFuzzy uses a case-insensitive edit-distance ratio after removing characters that
 * FuriganaUtils flags as symbols. A threshold of 1.0 or more switches matchFuzzy to exact
 * comparison. matchSpeech and matchFuzzy record the best key and score in shared fields, which
 * callers read after the call.
 */
package com.bradedex.xz_cidao.tool;

import android.text.TextUtils;

import com.bradedex.voltmemomobile.PackCore.MethodCore;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;

public class TextSimilarityMatcher { 
 
	public static TextSimilarityMatcher instance;
	public static TextSimilarityMatcher getInstance(){
		if(instance == null){
			instance = new TextSimilarityMatcher();
		}
		return instance;
	}

	/**
	 * Set only by matchSpeech and by matchFuzzy when its threshold is below 1.0; holds the
	 * original, unstripped key.
	 */
	public String bestMatch;
	public Double bestScore;
	public double score;
	public static final double DEFAULT_THRESHOLD = 0.75;
	/**
	 * Case-insensitive Levenshtein distance kept in a single rolling row of costs; e.g. "kitten"
	 * and "sitting" give 3.
	 */
	private int editDistance(String s1, String s2) {
	    s1 = s1.toLowerCase();
	    s2 = s2.toLowerCase();
	 
	    int[] costs = new int[s2.length() + 1];
	    for (int i = 0; i <= s1.length(); i++) {
	        int lastValue = i;
	        for (int j = 0; j <= s2.length(); j++) {
	            if (i == 0)
	                costs[j] = j;
	            else {
	                if (j > 0) {
	                    int newValue = costs[j - 1];
	                    if (s1.charAt(i - 1) != s2.charAt(j - 1))
	                        newValue = Math.min(Math.min(newValue, lastValue),
	                                costs[j]) + 1;
	                    // Before being overwritten, costs[j - 1] receives the current row's value
	                    // for the previous column, and lastValue carries the new cell forward.
	                    costs[j - 1] = lastValue;
	                    lastValue = newValue;
	                }
	            }
	        }
	        if (i > 0)
	            costs[s2.length()] = lastValue;
	    }
	    return costs[s2.length()];
	}
	 
	/**
	 * Returns 1 minus distance over the longer length; e.g. "abcd" against "abce" gives (4 - 1) /
	 * 4 = 0.75, which exactly meets DEFAULT_THRESHOLD.
	 */
	private double similarityRatio(String longer, String shorter) {
	    if (longer.length() < shorter.length()) { // longer should always have greater length
	        String tmp = longer; longer = shorter; shorter = tmp;
	    }
	    int longerLength = longer.length();
	    if (longerLength == 0) { return 1.0; /* both strings are zero length */ }
	 
	    return (longerLength - editDistance(longer, shorter)) / (double) longerLength;
	 
	}

	/**
	 * Passes on an exact match or on equality after symbol removal; a null entry in the array
	 * becomes "" and can match only a result made entirely of symbols.
	 */
	private boolean containsMatch(String result, String[] correctResults) {
		if (!TextUtils.isEmpty(result) && correctResults != null) { 
			for (String correctResult : correctResults) { 
				if (result.equals(correctResult)) {
					return true; 
				} else {
					String result2 = stripFurigana(result);
					if (result2.equals(stripFurigana(correctResult))) {
						return true;
					}
				} 
			}
		} 
		return false;
	}

	private String stripFurigana(String text) {
		if(TextUtils.isEmpty(text)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			if(!FuriganaUtils.isSymbol(text.charAt(i))) {
				sb.append(text.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * The strict greater-than keeps the first of several equally scored keys; an empty array
	 * leaves the score at 0, which passes only when the threshold is 0 or less.
	 */
	public boolean matchSpeech(String result, String[] correctResults, double threshold) {
		if (result != null && correctResults != null) {
			bestMatch = "";
			bestScore = 0.0;
			for (String key : correctResults) { 
				double score = MethodCore.getSpeechRecognitionSimilarity(result, key);
				if (score > bestScore) {
					bestScore = score;
					bestMatch = key;
				} 
			}
			return bestScore >= threshold;
		}
		return false;
	}

	/***
	 *通过计算用户所填字段比例来判断是否算通过
	 */
	public boolean matchUserPart(String result, String correctResult, double threshold) {
		if (result != null && correctResult != null) {
			double rate = MethodCore.getUserPartRate(result, correctResult);
			return rate >= threshold;
		}
		return false;
	}

	public boolean matchFuzzy(String result, String[] correctResults, double threshold) {
		if (result != null && correctResults != null) { 
			// Exact comparison does not touch bestMatch or bestScore, so they keep values from an
			// earlier call.
			if(threshold >= 1.0){
				return containsMatch(result, correctResults);
			} else {
				bestMatch = "";
				bestScore = 0.0;
				result = stripFurigana(result);
				for (String key : correctResults) {
					double score = similarityRatio(result, stripFurigana(key));
					if (score > bestScore) {
						bestScore = score;
						bestMatch = key;
					}
				}
				return bestScore >= threshold;
			}
		}
		return false;
	}

}
