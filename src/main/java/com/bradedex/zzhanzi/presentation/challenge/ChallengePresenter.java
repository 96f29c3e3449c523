/*
 * Takes one quest step through LEARN, EXAM and RESULT. recordResult loads the step, builds learn
 * items from the step's word list and shows the first one. nextItem advances; when learn items run
 * out, start() builds exam items, and when exam items run out the step passes. Each answer comes
 * back through onFinished: the item's own checker moves on after 250 ms, and anything else resets
 * the host and, in the exam, may cost one of three lives, with zero lives failing the step.
 */
package com.bradedex.zzhanzi.presentation.challenge;

import android.os.Handler;
import android.text.TextUtils;

import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.zzhanzi.presentation.challenge.select.ChallengeModel;
import com.bradedex.zzhanzi.presentation.challenge.write.WriteChallenge;

import hanzi.lib.data.text.util.random.RandomHanzi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengePresenter extends ChallengeContract.Presenter implements ChallengeHost.ChallengeCallback {

	// 与StepItem.mainType对应的题目类型
	public static final String TYPE_OVERVIEW = "hz_hanzi_overview";
	public static final String TYPE_PICTURE = "hz_learn_with_picture";
	public static final String TYPE_WRITING = "hz_learn_with_writing";

    private Quest quest;

    private int questId;
    private int dayCount;
    private int stepIndex;

    private Quest.StepItem stepItem;

	private ChallengeHost<?, ?> currentStage;
	private final List<ChallengeItem<?, ?>> items = new LinkedList<>();
	private int itemIndex = -1;

	private enum Phase {
		LEARN, EXAM, RESULT
	}

	private Phase phase = Phase.LEARN;

    public static final String REVEAL_FIRST = "reveal_first";
	/**
	 * Also sets the choices per select question and the learn group size.
	 */
	private static final int LIFE_COUNT = 3;
	private int lives = LIFE_COUNT;

	/**
	 * Maps each character of selection to a 3-character choice string that contains it, keyed in
	 * random order. A three-slot window starts as the first three characters. After a slot's
	 * character is keyed, the slot takes the next unused character; once selection is used up it
	 * takes a RandomHanzi filler and is retired. For "ABCDE": ABC, pick B (B→ABC), slot becomes D;
	 * pick A (A→ADC), then E; pick C (C→EDC). Fillers then retire slots until D and E are keyed.
	 * selection needs at least three characters.
	 */
	private LinkedHashMap<Character, String> buildChoices(String selection) {
        final LinkedHashMap<Character, String> hashMap = new LinkedHashMap<>();

        final StringBuilder sb = new StringBuilder();
        final List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < LIFE_COUNT; i++) {
            indices.add(i);
        }
        for (int i = 0, c = LIFE_COUNT; ; c++) {
            if (hashMap.isEmpty()) {
                // first
                sb.append(selection, 0, c);
            } else {
                final char next;
                if (c <= selection.length()) {
                    next = selection.charAt(c - 1);
                } else {
                    // 字用完后随机补一个字，该位置不再替换
                    next = RandomHanzi.pick(1, selection, sb.toString(), false).get(0);
                    indices.remove(Integer.valueOf(i));
                }
                sb.setCharAt(i, next);
            }
            if (indices.size() <= 0) {
                break;
            }
            final int length = indices.size();
            i = indices.get(new Random().nextInt(length));
            hashMap.put(sb.charAt(i), sb.toString());
        }
		return hashMap;
	}

	/**
	 * Loads the quest and step once and caches them, replacing a negative dayCount with the
	 * quest's current day. A missing quest or step calls showTitle, which closes the screen, and
	 * returns null.
	 */
	private Quest.StepItem loadStepItem() {
		if (stepItem == null) {
			quest = SyncManagerHolder.getInstance().getQuest(questId);
			if (null == quest) {
                getView().showTitle("数据异常，未找到该任务");
				return null;
			}
			if (dayCount < 0) {
				dayCount = quest.getCurrentDay();
			}
			stepItem = quest.getStepItemAt(dayCount, stepIndex);
			if (null == stepItem) {
				getView().showTitle("数据异常");
				return null;
			}
		}
		return stepItem;
	}

	/**
	 * Config "list" as integers, largest first; a JSON error gives null, which buildWordText
	 * treats as no words.
	 */
	private ArrayList<Integer> getSortedIndexes() {
        try {
			final ArrayList<Integer> indexes = new ArrayList<>();
			final JSONArray array = stepItem.config.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				indexes.add(array.getInt(i));
			}
			Collections.sort(indexes, Collections.<Integer>reverseOrder());
			return indexes;
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return null;
	}

	/**
	 * Supplies hideUnselected, only in LEARN. It covers select items among the first three of day
	 * 0 on an open step, and dynamic write items at stage 0.
	 */
	private boolean shouldReveal() {
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return false;
        }
        final ChallengeItem<?, ?> item = items.get(itemIndex);
        if (Phase.LEARN == phase) {
            if (item instanceof ChallengeModel) {
                if (isCompleted()) {
                    return false;
                }
                // 第一天的前3题给予提示
                return dayCount == 0 && itemIndex < LIFE_COUNT;
            } else if (item instanceof WriteChallenge) {
                return (item.stage == 0 && ((WriteChallenge) item).isDynamic());
            }
        }
		return false;
	}

	/**
	 * When lives reach 0 the run ends as failed.
	 */
	private void decrementLives() {
		lives--;
		getView().showScore(lives);
		if (lives <= 0) {
			enterResult(false);
		}
	}

	/**
	 * An empty list means the build failed and closes the screen. Past the end, LEARN moves to the
	 * exam and EXAM passes the step.
	 */
	private void nextItem() {
		if (items.isEmpty()) {
			getView().showTitle("数据异常");
			return;
		}
		itemIndex++;
		if (items.size() > itemIndex) {
			final ChallengeItem<?, ?> item = items.get(itemIndex);
			getView().bindChallenge(item);
		} else if (Phase.LEARN == phase) {
			start();
		} else if (Phase.EXAM == phase) {
			enterResult(true);
		} else {
			getView().showTitle("数据异常");
		}
	}

    /**
     * Reads the raw resource named by overviewPack up to its first dot (for example "words.json"
     * gives "words") as JSON. It joins the non-empty strings of each wordlist page in index order.
     * A missing resource, empty text, empty list, out-of-range index or non-array page gives null;
     * a missing resource also asks the user to upgrade.
     */
    private String buildWordText(ArrayList<Integer> indexes, String overviewPack) {
        if (indexes == null || indexes.isEmpty() || TextUtils.isEmpty(overviewPack)) {
            return null;
        }

		final String[] split = overviewPack.split("\\.");
		if (split.length < 1) {
			return null;
		}
		final int resourceId = AppUtils.getRawResourceId(split[0]);
        if (resourceId == 0) {
			// 找不到资源
			AppUtils.showLongToast("当前版本太低，开启此任务需要升级到最新版本～");
			return null;
        }
        final String wordsText = AppUtils.readRawResourceText(resourceId);
        if (TextUtils.isEmpty(wordsText)) {
            return null;
        }
        try {
            String word = "";
            final JSONObject json = new JSONObject(wordsText);
            final JSONArray wordList = json.optJSONArray("wordlist");
            if (wordList == null || wordList.length() == 0) {
                return null;
            }
            for (int i = 0; i < indexes.size(); i++) {
                final int idx = indexes.get(i);
                if (idx < 0 || idx >= wordList.length()) {
                    return null;
                }
                final JSONArray currentPage = wordList.optJSONArray(idx);
                for (int j = 0; j < currentPage.length(); j++) {
                    String s = currentPage.optString(j);
                    if (!TextUtils.isEmpty(s)) {
                        word += s;
                    }
                }
            }
            return word;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
	}

    private void enterResult(boolean passed) {
		phase = Phase.RESULT;
		// 闯关结束了前进
		getView().setCheckEnabled(passed);
	}

	@Override
	void reset() {
		lives = LIFE_COUNT;
		recordResult(questId, dayCount, stepIndex);
	}

	/**
	 * Rebuilds items from the shuffled word. For picture steps in learn mode, choice keys are
	 * grouped by three, with stage 1 for a group followed by stage 2; keys a to e in order give a1
	 * b1 c1 a2 b2 c2 d1 e1 d2 e2. In exam mode there is one stage-2 item per key. For writing
	 * steps, learn mode gives stages 0, 1 and 2 per character, and exam mode gives stage 2 per
	 * character. Other types, or a failed word, leave items empty.
	 */
	public void buildItems(boolean isExam) {
		if (null == stepItem) {
			return;
		}
		items.clear();
		itemIndex = -1;
        final String word = buildWordText(getSortedIndexes(), stepItem.config.optString("list_base"));
        if (TextUtils.isEmpty(word)) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }
        String wordPackage = RandomHanzi.shuffle(word);
		if (TextUtils.isEmpty(wordPackage)) {
			return;
		}
        switch (stepItem.mainType) {
            case TYPE_PICTURE:
                if (!isExam) {
					final LinkedHashMap<Character, String> hashMap = buildChoices(wordPackage);
					// 每3个字一组，先加全组的阶段1，再加全组的阶段2
					final LinkedHashMap<Character, String> piece = new LinkedHashMap<>();
					for (Character c : hashMap.keySet()) {
						if (piece.size() < LIFE_COUNT) {
							piece.put(c, hashMap.get(c));
						}
						if (piece.size() == LIFE_COUNT) {
							for (Character p : piece.keySet()) {
								items.add(new ChallengeModel(p,
                                        1,
                                        new ChallengeModel.ChallengeConfig(hashMap.get(p))));
							}
							for (Character p : piece.keySet()) {
								items.add(new ChallengeModel(p,
                                        2,
                                        new ChallengeModel.ChallengeConfig(hashMap.get(p))));
							}
							piece.clear();
						}
					}
					if (!piece.isEmpty()) {
						for (Character p : piece.keySet()) {
							items.add(new ChallengeModel(p,
                                    1,
                                    new ChallengeModel.ChallengeConfig(hashMap.get(p))));
						}
						for (Character p : piece.keySet()) {
							items.add(new ChallengeModel(p,
                                    2,
                                    new ChallengeModel.ChallengeConfig(hashMap.get(p))));
                        }
                    }
                    if (items.size() != 0) {
                        items.get(items.size() - 1).getCharacter().charValue();
                    }
                } else {
					wordPackage = RandomHanzi.shuffle(wordPackage);
					if (!TextUtils.isEmpty(wordPackage)) {
						if (wordPackage.charAt(0) == 0) {
							final char by = wordPackage.charAt(0);
                            // 交换一下位置
                            wordPackage = wordPackage.substring(1) + by;
                        }
                    }
                    final LinkedHashMap<Character, String> hashMap = buildChoices(wordPackage);
                    for (Character select : hashMap.keySet()) {
                        items.add(new ChallengeModel(select,
                                2,
                                new ChallengeModel.ChallengeConfig(hashMap.get(select))));
                    }
                }
                break;
			case TYPE_WRITING:
				if (!isExam) {
					List<List<Character>> sequence = new ArrayList<>();
					for (int i = 0; i < wordPackage.length(); i++) {
						final List<Character> characters = new ArrayList<>();
						char c = wordPackage.charAt(i);
						characters.add(c);
						Collections.shuffle(characters);
						sequence.add(characters);
					}
					for (List<Character> characters : sequence) {
						// 共用主题
						for (Character c : characters) {
							items.add(new WriteChallenge(c, 0,
									null));
						}
						WriteChallenge.ChallengeArgs farg = new WriteChallenge.ChallengeArgs();
						farg.selectedIndex = 1;
						for (Character c : characters) {
							items.add(new WriteChallenge(c, 1, farg));
						}
						WriteChallenge.ChallengeArgs rarg = new WriteChallenge.ChallengeArgs();
						rarg.selectedIndex = 2;
						for (Character c : characters) {
							items.add(new WriteChallenge(c, 2, rarg));
						}
					}
					if (items.size() != 0) {
						items.get(items.size() - 1).getCharacter().charValue();
					}
				} else {
					final String sequence = RandomHanzi.shuffle(wordPackage);
					final char exclude = sequence.charAt(0);
					String test = sequence;
					if (!TextUtils.isEmpty(sequence)) {
						if (sequence.charAt(0) == exclude) {
							final char by = sequence.charAt(0);
							// 交换一下位置
							test = sequence.substring(1) + by;
						}
					}
					for (int i = 0; i < test.length(); i++) {
						final char c = test.charAt(i);
						items.add(new WriteChallenge(c, 2, null));
					}
				}
				break;
            default:
                break;
        }
    }

    /**
     * A null stage counts as wrong, and input is ignored once in RESULT. A wrong answer resets the
     * host; in the exam it costs a life only when the host reports isReady().
     */
    @Override
    public <Q extends ChallengeItem<A, ?>, A extends ChallengeStage> void onFinished(final Q item, A stage) {
		if (Phase.RESULT == phase) {
			return;
		}
		if ((null == stage ? -1 : item.check(stage)) == 0) {
			// 延迟切换到下一题
			getView().setBusy(true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					nextItem();
				}
			}, 250);
		} else {
			if (Phase.EXAM == phase) {
				// 生命值仅在考试中递减
				if (currentStage.isReady()) {
					decrementLives();
				}
			}
			// 没做完或者错了
			getView().setBusy(false);
			// 复位当前模块
			currentStage.reset();
		}
	}

	@Override
	void attachHost(ChallengeHost<?, ?> host) {
		currentStage = host;
		final ChallengeHost.ChallengeFlags flags = new ChallengeHost.ChallengeFlags();
		flags.allowHint = Phase.EXAM == phase;
		flags.hideUnselected = shouldReveal();
		currentStage.bind(items.get(itemIndex), flags, this);
	}

	@Override
	public void start() {
		phase = Phase.EXAM;
		getView().showScore(LIFE_COUNT);
		getView().showNextRound();
		buildItems(true);
		nextItem();
	}

    @Override
	String getTitle() {
		return null == stepItem ? null : stepItem.mainType;
    }

    @Override
	JSONArray getAnswerArray() {
		return (null == stepItem || null == stepItem.config) ? null : stepItem.config.optJSONArray("list");
	}

	@Override
	String getWord() {
		return (null == stepItem || null == stepItem.config) ? "" : stepItem.config.optString("list_base");
	}

    @Override
	int getMode() {
		if (null == loadStepItem()) {
			return 0;
		}
		return loadStepItem().rewardPoint;
    }

    @Override
	boolean isCompleted() {
		return dayCount != quest.getCurrentDay()
				|| 2 == quest.getDayState(stepIndex)
				|| 3 == quest.getDayState(stepIndex);
    }

	@Override
	void recordResult(int questId, int dayCount, int stepIndex) {
		this.questId = questId;
		this.dayCount = dayCount;
		this.stepIndex = stepIndex;

		if (null == loadStepItem()) {
			return;
		}
        phase = Phase.LEARN;
        getView().showFinished();
        buildItems(false);
        nextItem();
	}
}
