/*
 * Turns a challenge's stage into the picture names and display flags that its screen reads.
 * reset() lists three names (the character plus "_1" to "_3") for the multi style, or one name for
 * the random and fixed styles. It then sets the flags and returns a fresh state holding the
 * character, and the getters report what the last reset() stored. check() passes a non-negative
 * base result through and otherwise maps the correct flag to 0 or 1.
 */
package com.bradedex.zzhanzi.presentation.challenge.write;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradedex.zzhanzi.presentation.challenge.ChallengeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class WriteChallenge extends ChallengeItem<WriteChallengeState, WriteChallenge.ChallengeArgs> {
    public static final int STYLE_MULTI_OPTION = 0;
    public static final int STYLE_RANDOM_OPTION = 1;
    public static final int STYLE_FIXED_OPTION = 2;

    private List<String> options;
    private boolean multiple;
    private boolean dynamic;

    public WriteChallenge(char c, int stage, @Nullable ChallengeArgs extra) {
        super(c, stage, extra);
    }

    @NonNull
    @Override
    protected WriteChallengeState reset() {
        WriteChallengeState state = new WriteChallengeState();
        options = new ArrayList<>();

        // For character 'A' the prefix is "A_", so the multi style lists "A_1", "A_2" and "A_3".
        String imageNamePrefix = this.getCharacter() + "_";
        switch (this.stage) {
            case STYLE_MULTI_OPTION: {
                multiple = true;
                dynamic = true;
                for (int i = 1 ; i <= 3 ; i++ ) {
                    options.add(imageNamePrefix + i);
                }
            }
            break;
            case STYLE_RANDOM_OPTION: {
                multiple = false;
                dynamic = true;
                // A positive selectedIndex is used as given, so 2 yields "A_2"; a null extra or an
                // index of 0 or less falls back to nextInt(3) + 1, a value from 1 to 3.
                String optionName =  extra!=null && extra.selectedIndex > 0 ? (imageNamePrefix + extra.selectedIndex) : (imageNamePrefix + (new Random().nextInt(3) + 1) );
                options.add(optionName);
            }
            break;
            case STYLE_FIXED_OPTION: {
                multiple = false;
                dynamic = false;
                String optionName = extra != null && extra.selectedIndex > 0 ? (imageNamePrefix + extra.selectedIndex) : (imageNamePrefix + (new Random().nextInt(3) + 1));
                options.add(optionName);
            }
            break;
            default:
                throw new IllegalArgumentException("style not found.");
        }
        state.currentChar = this.character;
        return state;
    }

    public List<String> getOptions() {
        return Collections.unmodifiableList(options);
    }

    public boolean isMultiple() {
        return multiple;
    }

    @Override
    public int check(WriteChallengeState state) {
        int res = super.check(state);
        if (res >= 0) {
            return res;
        }
        return state.correct ? 0 : 1;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public static class ChallengeArgs extends ItemExtra {
        /**
         * 0 means no picture was chosen, so reset() picks one at random.
         */
        public int selectedIndex = 0;
    }
}
