package hanzi.lib.data.text.util.random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Random choices among hanzi: shuffling a word package and drawing stand-in characters.
 */
public class RandomHanzi {

    /**
     * Drawn from when the pool runs out: common characters the app ships stroke data for.
     */
    static final String COMMON = "一二三人口大小山水火日月木中上";

    private static final Random random = new Random();

    /**
     * The characters of text in random order, e.g. "ABC" may give "CAB".
     */
    public static String shuffle(String text) {
        if (text == null) {
            return null;
        }
        List<Character> chars = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            chars.add(text.charAt(i));
        }
        Collections.shuffle(chars, random);
        StringBuilder sb = new StringBuilder();
        for (Character c : chars) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * count random characters from pool that do not occur in exclude; once the pool has none
     * left, from COMMON. Unless repeat is set, no character is drawn twice.
     */
    public static List<Character> pick(int count, String pool, String exclude, boolean repeat) {
        List<Character> picked = new ArrayList<>();
        for (String source : new String[]{pool, COMMON}) {
            List<Character> candidates = new ArrayList<>();
            for (int i = 0; source != null && i < source.length(); i++) {
                char c = source.charAt(i);
                if ((exclude == null || exclude.indexOf(c) < 0) && (repeat || !candidates.contains(c) && !picked.contains(c))) {
                    candidates.add(c);
                }
            }
            while (picked.size() < count && !candidates.isEmpty()) {
                Character c = candidates.get(random.nextInt(candidates.size()));
                picked.add(c);
                if (!repeat) {
                    candidates.remove(c);
                }
            }
        }
        return picked;
    }
}
