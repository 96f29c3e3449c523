/*
 * Keeps the selected option indices in insertion order, with no duplicates.
 */
package com.bradedex.zzhanzi.presentation.challenge.select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bradedex.zzhanzi.presentation.challenge.ChallengeStage;

public class SelectChallengeState extends ChallengeStage {

    private final List<Integer> selected = new ArrayList<>();

    public
    @Override
    void reset() {
        selected.clear();
    }

    public List<Integer> getSelected() {
        // Returns a read-only view, so callers see later changes but cannot modify the list.
        return Collections.unmodifiableList(selected);
    }

    public boolean isSelected(Integer index) {
        return selected.contains(index);
    }

    public void setSelected(Integer index, boolean selected) {
        if (selected) {
            if (!this.selected.contains(index)) {
                this.selected.add(index);
            }
        } else {
            // The Integer argument selects remove(Object), so the value is removed rather than the
            // element at that position.
            this.selected.remove(index);
        }
    }
}
