package com.bradedex.xz_cidao.module;

import java.util.Map;

/**
 * Config entry. Both constructors start it enabled, and extras keeps the caller's map.
 */
public class ConfigItem {
	public boolean enabled;
	// a video's file is in the local cache (shown by the video lists)
	public boolean downloaded;
	public String title;
	public String key;
	public String description;
	public Map<String, Integer> extras;

	public ConfigItem() {
		enabled = true;
	}

	public ConfigItem(String title, String key, String description,
			Map<String, Integer> extras) {
		enabled = true;
		this.title = title;
		this.key = key;
		this.description = description;
		this.extras = extras;
	}
}
