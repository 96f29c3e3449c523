/*
 * Holds a treasure's id, title and description, plus a list of entries that each carry an id, name
 * and count.
 */
package com.bradedex.xz_cidao.module;

import java.util.ArrayList;

public class TreasureItem {
	public int id;
	public String title;
	public String description;
	public ArrayList<TreasureEntry> entries;

	// build treasure with an empty description
	public TreasureItem(int treasureId, String treasureTitle) {
		this(treasureId, treasureTitle, "");
	}

	public void addEntry(int id, String name, int count) {
		entries.add(new TreasureEntry(id, name, count));
	}

	/**
	 * The entries list is created here, and the two-argument constructor delegates here with an
	 * empty description, so addEntry works on items built either way.
	 */
	public TreasureItem(int treasureId, String treasureTitle, String treasureDesc) {
		id = treasureId;
		title = treasureTitle;
		description = treasureDesc;
		entries = new ArrayList<>();
	}

	public class TreasureEntry {
		public int id;
		public String name;
		public int count;

		public TreasureEntry(int id, String name, int count) {
			this.id = id;
			this.name = name;
			this.count = count;
		}
	}
}
