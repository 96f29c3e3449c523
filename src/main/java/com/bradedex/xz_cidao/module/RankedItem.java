/*
 * Holds one ranked entry's display and statistic fields and serves as its own comparator.
 * Ordering, equality and hashing all look only at rank, so items with equal rank sort together,
 * compare equal, and collapse to one element in a hash set.
 */
package com.bradedex.xz_cidao.module;

import java.util.Comparator;

public class RankedItem implements Comparator<RankedItem>{
	public int level;
	public int count;
	public int rank;
	public int flag; 
	public String tag;
	public int extra;
	public int weight;
	public int duration;
	public String title;
	public String subtitle;
	public String note;
	public int size;
	public int msgType;
	/**
	 * Each constructor sets the same seven fields. The longer forms also set flag, note, or tag
	 * with extra, and any field left unset keeps 0 or null.
	 */
	public RankedItem(String t, int uLevel, int uRank, int uCount, int uDuration, String uSubtitle, int uCoverId){
		level = uLevel;
		count = uCount;
		rank = uRank;
		title = t;
		duration = uDuration;
		subtitle = uSubtitle;
		size = uCoverId;
	}
	public RankedItem(String t, int uLevel, int uRank, int uCount, int uDuration, String uSubtitle, int uCoverId, int uFlag){
		level = uLevel;
		count = uCount;
		rank = uRank;
		title = t;
		duration = uDuration;
		subtitle = uSubtitle;
		size = uCoverId;
		flag = uFlag;
	}
	public RankedItem(String t, int uLevel, int uRank, int uCount, int uDuration, String uSubtitle, int uCoverId, String uNote){
		level = uLevel;
		count = uCount;
		rank = uRank;
		title = t;
		duration = uDuration;
		subtitle = uSubtitle;
		size = uCoverId;
		note = uNote;
	}
	public RankedItem(String t, int uLevel, int uRank, int uCount, int uDuration, String uSubtitle, int uCoverId, String uType, int uWeight){
		level = uLevel;
		count = uCount;
		rank = uRank;
		title = t;
		duration = uDuration;
		subtitle = uSubtitle;
		size = uCoverId;
		tag = uType;
		extra = uWeight;
	}
	@Override
	public int compare(RankedItem a, RankedItem b){
		// Uses comparisons rather than a.rank - b.rank, so extreme ranks cannot overflow. For
		// example, ranks 3 and 5 give -1.
		return a.rank < b.rank ? -1 : a.rank == b.rank ? 0 : 1;
	}
	@Override
	public boolean equals(Object o){
        if (o instanceof RankedItem){
        	RankedItem s = (RankedItem)o;
            return rank == s.rank;
        } else return false;
	}
	@Override
	public int hashCode(){
		return rank;
	}
}
