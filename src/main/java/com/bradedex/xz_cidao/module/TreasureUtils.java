/*
 * Builds the treasures shown for the current user. The list starts with a study-plan treasure made
 * from the owned book ids and stageTable, followed by one treasure per non-empty medal group from
 * MedalCatalog.groupByCategory. Room-type ids go through switch tables to get a base room, a room
 * name and a category, and the category picks the label. findTreasure and getTreasureById rebuild
 * the whole list on each call and search it by item id.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import com.bradedex.xz_cidao.base.SyncManagerHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreasureUtils {

	public static final String TYPE_LABEL_FIRST = "非法宝物";
	public static final String TYPE_LABEL_SECOND = "回音石";


	public static final int NO_CATEGORY = -1;
	public static final int CATEGORY_NONE = 0;
	public static final int CATEGORY_DEFAULT = 1;
	/**
	 * Insertion order matters: buildTreasure reads keys and values as parallel lists, so position
	 * i of the stage mask pairs with the from/to labels at position i.
	 */
	private static LinkedHashMap<Integer, String[]> stageTable = new LinkedHashMap();
	static{
		stageTable.put(9, new String[]{"0","入门"});
		stageTable.put(69, new String[]{"入门","N5"});
		stageTable.put(168, new String[]{"N5","N4"});
		stageTable.put(143, new String[]{"N4","N3"});
		stageTable.put(179,new String[]{"N3","准N2"});
		stageTable.put(180, new String[]{"准N2","N2"});
		stageTable.put(181, new String[]{"N2","N1"});
	}

	public static ArrayList<TreasureItem> getTreasures() {
		ArrayList<TreasureItem> treasures = new ArrayList<>();

		TreasureItem treasureCidian = buildTreasure(stageTable, new int[]{69, 168, 143, 179, 180, 181});
		if (treasureCidian != null)
			treasures.add(treasureCidian);

		Map<Integer, ArrayList<Integer>> medals = MedalCatalog.groupByCategory();
		if(medals.size()==0){
			return treasures;
		}
		Iterator it = medals.keySet().iterator();
		while (it.hasNext()) {
			Integer category = (Integer) it.next();
			TreasureItem treasureItem = buildTreasureGroup(category, medals.get(category));
			if (treasureItem != null)
				treasures.add(treasureItem);
		}
		return treasures;
	}

	/**
	 * Returns null when no books are owned, or when book 9 is owned and countBooks reports 1. It
	 * also returns null when linkBooks is non-empty and none of them is owned, or when neither a
	 * stage book nor book 227 is owned.
	 */
	public static TreasureItem buildTreasure(LinkedHashMap<Integer, String[]> stageTable, int[] linkBooks) {
		ArrayList<Integer> books = SyncManagerHolder.getInstance().getBookIds();
		if (books.isEmpty())// 未拥有的书籍
			return null;
		if(books.contains(9)){
			if(SyncManagerHolder.getInstance().countBooks(books)==1)
				return null;
		}
		// when linked books are given, at least one of them must be owned
		if (linkBooks != null && linkBooks.length > 0) {
			boolean mysterious = false;
			for (int id : linkBooks) {
				if (books.contains(id)) {
					mysterious = true;
					break;
				}
			}
			if (!mysterious){
				return null;
			}
		}

		// Example: owning 69 and 168 gives the mask " 11    " over keys 9, 69, 168, 143, 179, 180,
		// 181. Trimmed it is "11", so the range runs from the first label at position 1 to the
		// second label at position 2, giving "入门～N4".
		StringBuilder stages = new StringBuilder();
		List<Integer> stageIds = new ArrayList(stageTable.keySet());
		for (int i = 0; i < stageIds.size(); i++) {
			if (books.contains(stageIds.get(i)))
				stages.append("1");
			else
				stages.append(" ");
		}
		boolean hybrid = books.contains(227);
		if (stages.indexOf("1") < 0 && !hybrid)
			return null;
		String stageDesc = "";
		// A range label is made only when the owned stages are contiguous. A mask such as "1 1"
		// still holds a space after trimming, which leaves stageDesc empty.
		if (!stages.toString().trim().contains(" ") && stages.toString().trim().length() >= 1) {
			List<String[]> descs = new ArrayList(stageTable.values());
			int first = stages.indexOf("1");
			int last = stages.lastIndexOf("1");
			stageDesc = String.format("%s\uff5e%s", descs.get(first)[0], descs.get(last)[1]);
		}
		String tail = hybrid ? "复合" : "";
		// With book 227 as the only book, the label is replaced outright. With the exact range
		// 0～N4 (stage books 9, 69 and 168) plus book 226, it is replaced by a different label.
		// Otherwise the hybrid suffix is appended.
		if (hybrid){
			if (books.size()==1) {
				stageDesc = "高考日语";
			} else if ("0\uff5eN4".equals(stageDesc) && books.contains(226)) {
				stageDesc = "零基础高考日语";
			}else {
				stageDesc += tail;
			}
		}
		String title = stageDesc + "《培养计划》";

		List<String> specs = new ArrayList<>();
		specs.add("全程学习规划");
		specs.add("全程班级管理");
		specs.add("一对一答疑");
		specs.add("兴趣直播辅导");
		if (hybrid) {
			specs.add("高考冲刺，作文指导");
			tail = "高分奖学金";
		}
		// Owning 180 or 181 switches tail to one of two labels, depending on whether a hybrid tail
		// is already set. Whatever tail ends up holding is listed last.
		if (books.contains(181) || books.contains(180)) {
			specs.add("专项备考辅导");
			tail = TextUtils.isEmpty(tail) ? "过级奖学金" : "奖学金";
		}
		if (!TextUtils.isEmpty(tail))
			specs.add(tail);
		StringBuilder opts = new StringBuilder();
		for (int i = 0; i < specs.size(); i++) {
			String spec = specs.get(i);
			if (i != 0)
				opts.append("\n");
			opts.append(i + 1).append("、").append(spec);
		}
		String label = String.format("我花了大价钱，购得了这件宝物，以后，这些教学服务，我都能参加了。\n\n%s", opts.toString());
		// The plan treasure always has id 1, distinct from the category 0 that buildTreasureGroup
		// gives medal groups.
		return new TreasureItem(1, title, label);
	}


	public static String getTreasureName(int id) {
		if(isValidCategory(id)){
			// toCategory yields only CATEGORY_NONE or NO_CATEGORY, so every valid id gets
			// TYPE_LABEL_SECOND.
			return getTypeLabel(toCategory(id));
		}
		return "";
	}



	public static TreasureItem findTreasure(Integer category) {
	    ArrayList<TreasureItem> treasures = getTreasures();
		TreasureItem treasureItem = null;
		for (int i = 0; i < treasures.size(); i++) {
			TreasureItem item = treasures.get(i);
			if (item.id == category.intValue()) {
              treasureItem = item;
              break;
            }  
		}  
		return treasureItem;
	}

	private static TreasureItem buildTreasureGroup(Integer groupType, ArrayList<Integer> roomTypes) {
		if (roomTypes == null || roomTypes.size() == 0)
			return null;
		int category = toCategory(groupType);
		if (category == NO_CATEGORY)
			return null;
		// Example: rooms 6010 and 6011 give category 0 and the title "2星" followed by
		// TYPE_LABEL_SECOND. Their entries are (6010, the A room name, 6010) and (6011, the same
		// name, 6010).
		String title = String.format("%d星%s", roomTypes.size(), getTypeLabel(category));
		TreasureItem item = new TreasureItem(category, title);
		for (Integer room : roomTypes)
			item.addEntry(room, getRoomName(room), getBaseRoom(room));
		return item;
	}

	public static TreasureItem getTreasureById(Integer id) {
	  int category = toCategory(id);
	  // Every valid id maps to category 0, so this returns the first treasure with id 0 whichever
	  // room id was given.
	  if (category != NO_CATEGORY)
		return findTreasure(category);  
	  return null;
	}   

	public static boolean isValidCategory(int id) {
	  return toCategory(id) != NO_CATEGORY;
	}
 
	private static int getBaseRoom(int roomType) {
	  // Maps each run of three room types to its first id; unknown types give -1.
	  switch (roomType) {
	  case 6010:
	  case 6011:
	  case 6012:
	    return 6010;
	  case 6013:
	  case 6014:
	  case 6015:
	    return 6013;
	  case 6016:
	  case 6017:
	  case 6018:
	    return 6016;
	  case 6020:
	  case 6021:
	  case 6022:
	    return 6020;
	  case 6023:
	  case 6024:
	  case 6025:
	    return 6023;
	  case 6026:
	  case 6027:
	  case 6028:
	    return 6026;
	  case 5007:
	  case 5008:
	  case 5009:
	    return 5007;
	  }
	  return -1;
	}

	private static String getRoomName(int roomType) {
	  switch (roomType) {
	  case 6010:
	  case 6011:
	  case 6012:
	    return "标日初级上基础朗读A 语音室";
	  case 6020:
	  case 6021:
	  case 6022:
	    return "标日初级下基础朗读A 语音室";
	  case 6013:
	  case 6014:
	  case 6015:
	    return "标日初级上基础朗读B 语音室";
	  case 6023:
	  case 6024:
	  case 6025:
	    return "标日初级下基础朗读B 语音室";
	  case 6016:
	  case 6017:
	  case 6018:
	    return "标日初级上基础朗读C 语音室";
	  case 6026:
	  case 6027:
	  case 6028:
	    return "标日初级下基础朗读C 语音室";
	  case 5007:
	  case 5008:
	  case 5009:
	    return "五十音开口说 语音室";
	  }
	  return "语音室";
	}

	private static int toCategory(int id) {
      // Every listed id gives CATEGORY_NONE; anything else gives NO_CATEGORY, which callers treat
      // as invalid.
      switch (id) {
	  case 6010:
	  case 6011:
	  case 6012:
	  case 6020:
	  case 6021:
	  case 6022:
		case 6013:
		case 6014:
		case 6015:
		case 6023:
		case 6024:
		case 6025:
		case 6016:
		case 6017:
		case 6018:
		case 6026:
		case 6027:
		case 6028:
		case 5007:
		case 5008:
		case 5009:
		case 50075007:
          return CATEGORY_NONE;
	  }
	  return NO_CATEGORY;
	}  

	private static String getTypeLabel(int type) {
	  if (type == 0)
		return TYPE_LABEL_SECOND;  
      return TYPE_LABEL_FIRST;
	}
}
