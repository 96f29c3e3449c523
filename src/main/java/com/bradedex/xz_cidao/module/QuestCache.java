/*
 * Keeps one shared map from quest id to Quest, creating and caching a Quest the first time an id
 * is requested.
 */
package com.bradedex.xz_cidao.module;

import java.util.HashMap;
import java.util.Map;

import com.bradedex.xz_cidao.tool.AppUtils;

public class QuestCache {
  private Map<Integer, Quest> quests = new HashMap<Integer, Quest>();

  private static QuestCache instance = null;

  private QuestCache() {}

  public static QuestCache getInstance() {
    if (instance == null) {
      instance = new QuestCache();
    }
    return instance;
  }

  private Quest createQuest(int quest_id) {
    // Negative ids show a toast and return null without caching, so each later request retries and
    // toasts again.
    if (quest_id < 0) {
      AppUtils.showLongToast("任务数据加载失败");
      return null;
    }
    Quest q = new Quest(quest_id);
    // Special quests skip loadQuestData and are cached without that call.
    if (!Quest.isSpecialQuest(quest_id)) {
      q.loadQuestData(quest_id, 0);
    }
    if (quests != null) {
      quests.put(quest_id, q);
    }
    return q;
  }

  public Quest getQuest(int quest_id) {
    // get quest by quest_id
    if (quests.keySet().contains(quest_id)) {
      return quests.get(quest_id);
    } else {
      return createQuest(quest_id);
    }
  }
}
