/*
 * One topic entry; loadTopics fills every field except sortOrder.
 */
package com.bradedex.xz_cidao.module;

public class TopicInfo {
	public int topicId;
	public String alias;
	public String name;
	public String description;
	public int sortOrder;
	public int privilegeRequire;
}
