/*
 * One challenge question, made of a character, a stage number, an optional extra and a checker
 * built once by the subclass's reset(). check() compares by identity, so only this item's own
 * checker instance returns 0.
 */
package com.bradedex.zzhanzi.presentation.challenge;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ChallengeItem<A extends ChallengeStage, C extends ChallengeItem.ItemExtra> {

    final protected Character character;
    final protected int stage;
    final protected @Nullable C extra;

    final private A checker;

    public abstract static class ItemExtra {
    }

    public ChallengeItem(char character, int stage, @Nullable C extra) {
        this.character = character;
        this.stage = stage;
        this.extra = extra;
        this.checker = reset();
    }

    public final @NonNull Character getCharacter() {
		return character;
    }

    /**
     * 获取验收器
     */
    public final @NonNull A getChecker() {
        return checker;
    }

    /**
     * Runs from the base constructor, before subclass field initializers, so it can rely only on
     * the fields set above.
     */
    protected abstract @NonNull A reset(); // 生成验收器，在构造函数末尾调用

    /**
     * @param stage 待验证的验收器
     * @return 为null或类型不符返回1，正是本题的验收器返回0，否则返回-1
     */
    @CallSuper
    public int check(A stage) {
		if (null == stage || stage.getClass() != getChecker().getClass()) {
            return 1;
        }
        if (stage != checker) {
            return -1;
        }
        return 0;
    }
}
