/*
 * Builds a selection challenge around one character and grades the user's picks against it.
 * reset() lays out the options, with the target at index 0 and one candidate per character of the
 * configured word after it. It returns a state holding the indices of the candidates that equal
 * the target. check() compares a user state with that answer set.
 */
package com.bradedex.zzhanzi.presentation.challenge.select;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.bradedex.zzhanzi.presentation.challenge.ChallengeItem;

public class ChallengeModel extends ChallengeItem<SelectChallengeState, ChallengeModel.ChallengeConfig> {

    public final static int MODE_SINGLE = 1;
    public final static int MODE_MULTI = 2;

    public static class ChallengeOption {
        private final boolean target;
        private final boolean hanzi;
        private final String text;

        public ChallengeOption(boolean target, boolean hanzi, String text) {
            this.target = target;
            this.hanzi = hanzi;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public boolean isHanzi() {
            return hanzi;
        }

        public boolean isTarget() {
            return target;
        }
    }


    /**
     * Its characters become the candidate options; a null or empty word yields only the target
     * option.
     */
    public static class ChallengeConfig extends ItemExtra {
        private final String word;

        public ChallengeConfig(String word) {
            this.word = word;
        }
    }

    private List<ChallengeOption> options;

    public ChallengeModel(char character, int challengeMode, @Nullable ChallengeConfig extra) {
        super(character, challengeMode, extra);
    }

    @Override
    protected
    @NonNull
    @SuppressLint("DefaultLocale")
    SelectChallengeState reset() {
        SelectChallengeState checker = new SelectChallengeState();

        options = new ArrayList<>();
        // Single mode shows the target as drawn hanzi and the candidates as images; the other mode
        // does the reverse.
        boolean imageMode = (stage == MODE_SINGLE);

        String target = String.valueOf(character);
        if (imageMode) {
            // 单选
            options.add(new ChallengeOption(true, true, target));
        } else {
            // 多选
            String assetImage = String.format("%s_%d", target, new Random().nextInt(3) + 1);
            options.add(new ChallengeOption(true, false, assetImage));
        }

        // 添加备选
        boolean hanziMode = !imageMode;
        if (extra != null && !TextUtils.isEmpty(((ChallengeConfig) extra).word)) {
            for (int i = 0; i < ((ChallengeConfig) extra).word.length(); i += 1) {
                String word = String.valueOf(((ChallengeConfig) extra).word.charAt(i));
                if (word.equals(target)) {
                    // The index is offset by one because the target sits at index 0. For target 木
                    // and word 林木, the second character matches, so index 2 becomes an answer.
                    checker.setSelected(i + 1, true);
                }

                if (!hanziMode) {
                    // Image candidates are named by character and 1-based position, such as 林_1.
                    word = word + "_" + (i + 1);
                }
                options.add(new ChallengeOption(false, hanziMode, word));
            }
        }

        return checker;
    }

    public List<ChallengeOption> getOptions() {
        return options;
    }

    @Override
    public int check(SelectChallengeState activeChecker) {
        //  检查规则非常简单，当且仅当用户选择的和系统选择的正好一样的时候，答案是OK的
        int checkBase = super.check(activeChecker);
        if (checkBase >= 0) {
            return checkBase;
        }

        List<Integer> systemChecked = getChecker().getSelected();
        List<Integer> userChecked = activeChecker.getSelected();

        // Returns 1 for any wrong pick, -1 while answers are still missing, and 0 for an exact
        // match. With answers {2, 4}, picks {2} give -1, {2, 4} give 0, and {3} or {2, 3} give 1.
        if (systemChecked == null || userChecked == null) {
            return 1;
        }

        // 大小不对，说明搞错了
        if (userChecked.size() > systemChecked.size()) {
            return 1;
        }

        // 用户选择的里头有问题
        for (Integer index : userChecked) {
            if (!systemChecked.contains(index)) {
                return 1;
            }
        }

        // 系统选择的有遗漏二
        for (Integer index : systemChecked) {
            if (!userChecked.contains(index)) {
                return -1;
            }
        }

        return 0;
    }

}
