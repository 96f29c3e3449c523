/*
 * Converts between plain text and inline ruby markup, where each "{base;ruby}" group pairs written
 * text with its reading and text outside braces passes through unchanged. extractBaseText,
 * parseRubies, isValidRubyMarkup and mapRangeToRuby walk a string brace by brace, and encodeRubies
 * builds markup from FuriganaSegment lists. simplifyRubyMarkup hands each qualifying group to
 * buildRuby. buildRuby tokenises the written text with splitTokens and, depending on the token
 * kinds, returns the reading as is, pairs characters with morae through buildSimpleRuby and
 * buildRubyGroups, or aligns kana tokens against the reading through buildAlignedRuby,
 * findMatchPositions, splitByPositions and buildDiffRuby. The static segmentLimit is shared state:
 * each buildRuby call overwrites it, the grouping steps read it, and the last value stays in
 * force. findRubyRange and findAnnotationRange compute index ranges over text.
 */
package com.bradedex.xz_cidao.ui.widget.furigana;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FuriganaUtils {
    /**
     * Shared by every caller: buildRuby overwrites it on each call (simplifyRubyMarkup passes
     * 200), and buildRubyGroups and buildDiffRuby read it, so a value set by one call stays in
     * force for later calls. With the initial 2, buildRubyGroups merges groups when a mora is
     * longer than two characters or when a group's reading is more than twice its written length.
     */
    static int segmentLimit = 2;
    /**
     * Accepts a string only if it holds at least one brace group, every group closes, no braces
     * nest or stray, and each group's content splits on ';' into exactly two parts. Plain text
     * before, between and after groups is allowed. For example "{漢;かん}字" passes, while "漢字", "{漢}"
     * and "{A;B;C}" fail.
     */
    public static boolean isValidRubyMarkup(String rubyStr) {
        if (TextUtils.isEmpty(rubyStr)) {
            return false;
        }
        String remaining = rubyStr;
        boolean noMarkup = true;
        while (remaining.length() > 0) {
            int beginIdx = remaining.indexOf("{");
            if (beginIdx >= 0) {
                int endIdx = remaining.indexOf("}");
                // Checked on the unsliced text. A missing '}' gives -1, and a '}' ahead of the '{'
                // gives a smaller index; both reject the string.
                if(endIdx < beginIdx) {
                    return false;
                }
                remaining = remaining.substring(beginIdx);
                endIdx = remaining.indexOf("}");
                // Content must be at least three characters, the shortest being one character on
                // each side of ';'. In "{A;B}" the '}' sits at index 4, which passes.
                if (endIdx < "{A;B".length()) {
                    return false;
                } else if ( (remaining.substring("{".length(), endIdx)).contains("{") ||
                        (remaining.substring("{".length(), endIdx)).contains("}") ) {
                    return false;
                } else if ( (remaining.substring("{".length(), endIdx)).split(";").length != 2) {
                    // String.split drops trailing empty fields, so "{AB;}" yields one part and
                    // "{A;B;C}" yields three, and both fail.
                    return false;
                }
                noMarkup = false;
                remaining = remaining.substring(endIdx+1);
            } else if (remaining.contains("}")){
                // No '{' remains but a '}' does, so the closing brace is unmatched.
                return false;
            } else if (noMarkup) {
                // Text without any group is rejected; noMarkup is cleared only after a group
                // passes.
                return false;
            } else {
                // Plain text after the last group is accepted and ends the loop.
                remaining = "";
            }

        }
        return true;
    }

    /**
     * Finds the positions in reading that line up with the kana tokens of typeFace.
     * Returns null when nothing is left between the parts matched from both ends.
     */
    private static ArrayList<Integer> findMatchPositions(String reading, String base, ArrayList<String> typeFace) {
        // As buildAlignedRuby calls it, reading is the kana reading and typeFace holds the
        // splitTokens output of the written text, so kana tokens are single characters. For tokens
        // ["食","べ","物"] and reading "たべもの", both end scans stop at once. The middle walk finds 'べ'
        // at reading index 1, which is its last occurrence, and the result is [1]. typeFace is the
        // caller's list and can be changed in place when adjacent tokens are merged.
        int baseIdx = 0;
        int typeIdx = 0;
        ArrayList<Integer> kanaFromStart = new ArrayList<>();
        ArrayList<Integer> kanaFromEnd = new ArrayList<>();

        // Matches leading kana tokens one by one against the reading. Symbol tokens are passed
        // over without consuming a reading character, and the first other token stops the scan,
        // leaving typeIdx and baseIdx at the first unmatched positions.
        while(typeIdx <typeFace.size() && baseIdx<reading.length()) {
            if (isKana(typeFace.get(typeIdx).charAt(0)) && typeFace.get(typeIdx).charAt(0) == reading.charAt(baseIdx)) {
                kanaFromStart.add(baseIdx);
                typeIdx++;
                baseIdx++;
            } else if(containsSymbol(typeFace.get(typeIdx))) {
                typeIdx++;
            } else {
                break;
            }
        }
        int baseEnd = reading.length()-1;
        int typeEnd = typeFace.size()-1;
        // Mirror scan from the end. Positions are inserted at the front, so kanaFromEnd stays in
        // ascending order.
        while(typeEnd >=0  && baseEnd>=0) {
            if (isKana(typeFace.get(typeEnd).charAt(0)) && typeFace.get(typeEnd).charAt(0) == reading.charAt(baseEnd)) {
                kanaFromEnd.add(0, baseEnd);
                typeEnd--;
                baseEnd--;
            } else if(containsSymbol(typeFace.get(typeEnd))) {
                typeEnd--;
            } else {
                break;
            }
        }
        // Turns the last unmatched indexes into exclusive ends, so the unmatched middle is tokens
        // [typeIdx, typeEnd) and reading [baseIdx, baseEnd).
        typeEnd++;
        baseEnd++;
        // A middle is aligned only when it is left on both sides; if either side was used up by
        // the end scans, null is returned.
        if((typeIdx < typeEnd) && (baseIdx < baseEnd)) {
            // With no kana token in the middle, the end matches alone fix the split, so the start
            // positions followed by the end positions are returned.
            if (!hasKanaInRange(typeFace, typeIdx, typeEnd)) {
                if (kanaFromEnd.size() != 0) {
                    kanaFromStart.addAll(kanaFromEnd);
                }
                return kanaFromStart;
            }
            // Each step of the middle walk advances baseCnt by one. A kana token then searches
            // forward in the reading for its character and stops at the reading's last index.
            int baseCnt = baseIdx;
            for (int i = typeIdx; i < typeEnd && baseCnt <baseEnd; i++,baseCnt++ ) {
                String typef = typeFace.get(i);
                if(isKana(typef.charAt(0))) {
                    while (true) {
                        if (typef.charAt(0) == reading.charAt(baseCnt)) {
                            // The match is accepted directly when it is the last occurrence of the
                            // kana at or before baseEnd-1, because no later place in the middle
                            // could match it.
                            if (reading.lastIndexOf(typef, baseEnd-1) == baseCnt) {
                                kanaFromStart.add(baseCnt);
                                break;
                            }
                            // Otherwise, when the test on the joined remaining tokens holds and
                            // those tokens contain no word character, the last occurrence before
                            // baseEnd is recorded instead.
                            if((joinRange(typeFace, i, typeEnd-1).lastIndexOf(typef,typeEnd-1) == i) &&
                                    !containsWordChar(joinRange(typeFace, i, typeEnd-1))) {
                                kanaFromStart.add(reading.lastIndexOf(typef,baseEnd-1));
                                break;
                            }
                            // Still ambiguous, so the kana is folded into the preceding word token
                            // in typeFace: the joined text is inserted, then both originals are
                            // removed. typeEnd shrinks by one, and i steps back so that after the
                            // loop's increment the walk continues with the token that followed the
                            // kana.
                            if((i-1 >= typeIdx) && containsWordChar(typeFace.get(i-1))) {
                                typeFace.add(i-1, typeFace.get(i-1).concat(typeFace.get(i)));
                                typeFace.remove(i);
                                typeFace.remove(i);
                                typeEnd--;
                                i--;
                            }
                           break;
                        } else if(baseCnt < reading.length()-1){
                            baseCnt++;
                        }  else {
                            break;
                        }
                    }

                }
                else if((i-1 >= typeIdx) && containsWordChar(typeFace.get(i-1))) {
                    // A word token right after another word token is merged into it the same way,
                    // and the middle walk ends here without changing typeEnd.
                    typeFace.add(i-1, typeFace.get(i-1).concat(typeFace.get(i)));
                    typeFace.remove(i);
                    typeFace.remove(i);
                    break;
                }

            }
            // Positions from the end scan are appended after those found from the start and in the
            // middle.
            if (kanaFromEnd.size() != 0) {
                kanaFromStart.addAll(kanaFromEnd);
            }
            return kanaFromStart;
        } else {
            return null;
        }
    }

    /**
     * Splits a kana reading into morae, e.g. "きょう" becomes ["きょう"].
     */
    private static ArrayList<String> splitIntoMorae(String reading) {
        // Builds the list left to right. The first character always starts an element, which keeps
        // tmp non-empty before any merge reads its last entry. Each later character either opens a
        // new element or is appended to the last one. For "とうきょう" this gives ["とう", "きょう"].
        ArrayList<String> tmp = new ArrayList<>();
        for(int idx=0;idx<reading.length();idx++) {
            // A small ゃ, ゅ or ょ joins the element before it only after a kana listed in
            // isKiGroupKana; after any other character it stands alone.
            if((idx-1>=0) && isSmallYaYuYo(reading.charAt(idx)) && isKiGroupKana(reading.charAt(idx - 1))) {
                // Replaces the last element: the joined text is inserted before it, shifting the
                // old element to the end, and remove(size-1) drops it. The same idiom recurs
                // below.
                tmp.add(tmp.size()-1, tmp.get(tmp.size()-1).concat(String.valueOf(reading.charAt(idx))));
                tmp.remove(tmp.size()-1);
            }
            else if((idx-1>=0) && isVowelKana(reading.charAt(idx))) {
                // A vowel kana joins the previous element only after matching kana: あ after an
                // isARowKana kana or ゃ, い after an isERowKanaAlt or isERowKana kana, う after an
                // isURowKana or isORowKana kana or ゅ or ょ, え after an isERowKana kana, and お after
                // an isORowKana kana. In every other case it starts its own element.
                switch(reading.charAt(idx)) {
                    case 'あ':
                        if(isARowKana(reading.charAt(idx-1)) || reading.charAt(idx-1)=='ゃ') {
                            tmp.add(tmp.size()-1,tmp.get(tmp.size()-1).concat(String.valueOf(reading.charAt(idx))));
                            tmp.remove(tmp.size()-1);
                        }  else {
                            tmp.add(String.valueOf(reading.charAt(idx)));
                        }
                        break;
                    case 'い':
                        if(isERowKanaAlt(reading.charAt(idx-1)) || isERowKana(reading.charAt(idx-1))) {
                            tmp.add(tmp.size()-1,tmp.get(tmp.size()-1).concat(String.valueOf(reading.charAt(idx))));
                            tmp.remove(tmp.size()-1);
                        } else {
                            tmp.add(String.valueOf(reading.charAt(idx)));
                        }
                        break;
                    case 'う':
                        if(isURowKana(reading.charAt(idx-1)) || isORowKana(reading.charAt(idx-1)) || reading.charAt(idx-1)=='ゅ' || reading.charAt(idx-1)=='ょ') {
                            tmp.add(tmp.size()-1,tmp.get(tmp.size()-1).concat(String.valueOf(reading.charAt(idx))));
                            tmp.remove(tmp.size()-1);
                        } else {
                            tmp.add(String.valueOf(reading.charAt(idx)));
                        }
                        break;
                    case 'え':
                        if(isERowKana(reading.charAt(idx-1))) {
                            tmp.add(tmp.size()-1,tmp.get(tmp.size()-1).concat(String.valueOf(reading.charAt(idx))));
                            tmp.remove(tmp.size()-1);
                        } else {
                            tmp.add(String.valueOf(reading.charAt(idx)));
                        }
                        break;
                    case 'お':
                        if(isORowKana(reading.charAt(idx-1))) {
                            tmp.add(tmp.size()-1,tmp.get(tmp.size()-1).concat(String.valueOf(reading.charAt(idx))));
                            tmp.remove(tmp.size()-1);
                        } else {
                            tmp.add(String.valueOf(reading.charAt(idx)));
                        }
                    default:

                }
            }
            else if((idx-1>=0) && (isHatsuon(reading.charAt(idx)) || isSmallTsu(reading.charAt(idx)))) {
                // ん and っ always attach to the previous element when they are not the first
                // character, so "かんじ" gives ["かん", "じ"].
                tmp.add(tmp.size() - 1, tmp.get(tmp.size() - 1).concat(String.valueOf(reading.charAt(idx))));
                tmp.remove(tmp.size() - 1);
            }//Special Morae
            else {
                tmp.add(String.valueOf(reading.charAt(idx)));
            }
        }
        return tmp;
    }

    /**
     * Splits base around the matched positions; each matched character becomes its own element.
     * Returns null when there are no positions.
     */
    private static ArrayList<String> splitByPositions(String base, ArrayList<Integer> matchPos) {
        // Cuts base into unmatched runs and single matched characters, with no empty runs. For
        // base "たべもの" and positions [1] the result is ["た", "べ", "もの"]. Adjacent positions add no
        // run between them.
        ArrayList<String> res = new ArrayList<>();
        if(matchPos.size() == 0) {
            return null;
        }
        // A match at index 0 has no run before it.
        if(matchPos.get(0) == 0) {
            res.add(String.valueOf(base.charAt(0)));
        }
        else {
            res.add(base.substring(0, matchPos.get(0)));
            res.add(String.valueOf(base.charAt(matchPos.get(0))));
        }
        int idx = 1;
        // The loop stops early at a position beyond base's length.
        for(; idx<matchPos.size() && matchPos.get(idx) <= base.length(); idx++) {
            if (matchPos.get(idx) - matchPos.get(idx - 1) > 1) {
                res.add(base.substring(matchPos.get(idx - 1) + 1, matchPos.get(idx)));
            }
            res.add(String.valueOf(base.charAt(matchPos.get(idx))));
        }

        // Text after the last used position, if any, closes the list.
        if(matchPos.get(idx-1)<base.length()-1) {
            res.add(base.substring(matchPos.get(idx-1)+1));
        }
        return res;
    }

    /**
     * Removes the inclusive range [s, e] by deleting at index s e-s+1 times, since later elements
     * shift down. Out-of-range or reversed bounds and a null or empty list leave arr untouched and
     * return false.
     */
    private static boolean removeRange(ArrayList<String> arr, int s, int e) {
        if(arr == null || arr.size() == 0 || e-s<0 || s<0 || e<0 ||
                s>=arr.size() || e>=arr.size()) {
            return false;
        }
        for(int i=0;i<=e-s;i++) {
            arr.remove(s);
        }
        return true;
    }

    /**
     * Drops both the ASCII space and the ideographic space U+3000; null or empty input gives an
     * empty string.
     */
    private static String stripSpaces(String str) {
        if(TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        for(int i=0;i<str.length();i++) {
            if ((str.charAt(i)== ' '||  str.charAt(i)== '　')) {
                continue;
            }
            else {
                res.append(str.charAt(i));
            }
        }
        return res.toString();
    }

    /**
     * Keeps only those characters of original that also occur in charsToKeep, and drops both kinds
     * of space. Returns null, not an empty string, when either input is null or empty.
     */
    private static String keepChars(String original, String charsToKeep) {
        if(TextUtils.isEmpty(original) || TextUtils.isEmpty(charsToKeep)) {
            return null;
        }
        StringBuilder res = new StringBuilder();
        for(int i=0;i<original.length();i++) {
            if ((original.charAt(i)== ' '|| original.charAt(i)== '　'||!charsToKeep.contains(String.valueOf(original.charAt(i))))) {
                continue;
            }
            else {
                res.append(original.charAt(i));
            }
        }
        return res.toString();
    }

    /**
     * If one segment covers the whole text and no other segment shares its base, that single group
     * is returned. Otherwise segments are applied in list order to the unconsumed text; for
     * example, "漢字です" with ("漢","かん") and ("字","じ") gives "{漢;かん}{字;じ}です". Returns null for empty
     * text or a null list, and the text unchanged for an empty list.
     */
    public static String encodeRubies(String base, ArrayList<FuriganaSegment> rubies) {
        if (TextUtils.isEmpty(base) || rubies == null) {
            return null;
        }
        StringBuilder res = new StringBuilder();
        String remaining = base;

        for(int i=0;i<rubies.size();i++) {
            if(base.equals(rubies.get(i).base)) {
                if (!isDuplicateRuby(base, rubies)) {
                    res.append("{" + rubies.get(i).base + ";" + rubies.get(i).ruby + "}");
                    return res.toString();
                }
            }
        }
        // A segment is skipped, and its text stays plain, when another segment shares its base or
        // when its base no longer occurs in the unconsumed text. base is reassigned to the
        // unconsumed tail, so a later segment can only match after an earlier match.
        for(int i=0;i<rubies.size();i++) {
            if(base.contains(rubies.get(i).base) && !isDuplicateRuby(rubies.get(i).base, rubies)) {
                int position = base.indexOf(rubies.get(i).base);
                // position cannot be -1 here because of the contains test. Text before the match
                // is kept as plain text.
                if (position > 0) {
                    res.append(base.substring(0, position));
                }
                res.append("{" + rubies.get(i).base + ";" + rubies.get(i).ruby + "}");

                remaining = base.substring(position + rubies.get(i).base.length());
                base = remaining;
            }
        }
        // Whatever follows the last match is appended as plain text.
        if(remaining.length()>0) {
            res.append(remaining);
        }
        return res.toString();
    }
    /**
     * Each kana or symbol character becomes a token of its own, and each run of other characters
     * between them becomes one token. prev marks the last single-character token so that the tail
     * after it can be added. "お茶を飲む" gives ["お","茶","を","飲","む"], "漢字" gives ["漢字"], and an empty
     * string gives an empty list.
     */
    private static ArrayList<String> splitTokens(String s) {
        ArrayList<String> res = new ArrayList<>();
        int prev = -1;
        int base = -1;
        int idx = 0;
        while(idx < s.length()) {
            if(base == -1) {
                base = idx;
            }
            if(isKana(s.charAt(idx)) ||isSymbol(s.charAt(idx))) {
                if(base != idx) {
                    res.add(s.substring(base, idx));
                }
                res.add(s.substring(idx, idx+1));
                base = -1;
                prev = idx;
            }
            idx++;
        }
        if(prev < s.length()-1) {
            res.add(s.substring(prev+1, s.length()));
        }
        return res;
    }

    /**
     * Joins the elements from index s to e inclusive using String.valueOf. A range with s greater
     * than e gives an empty string, as does a null or empty list.
     */
    private static String joinRange(List arr, int s, int e) {
        if(arr == null || arr.size() == 0) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        while(s <= e) {
            res.append(String.valueOf(arr.get(s++)));
        }
        return res.toString();
    }

    /**
     * Copies base without any isSymbol character; null or empty input gives an empty string.
     */
    private static String removeSymbols(String base) {
        if(TextUtils.isEmpty(base)) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        for(int i=0; i<base.length();i++) {
            if (!isSymbol(base.charAt(i))) {
                res.append(base.charAt(i));
            }
        }
        return res.toString();
    }

    /**
     * Joins texts in order with no separator.
     */
    private static String concatAll(String []texts) {
        StringBuilder base = new StringBuilder();
        for(String text: texts) {
            base.append(text);
        }
        return base.toString();
    }

    /**
     * Finds the range in beforeRuby where the texts at the given positions stop lining up with coreText.
     */
    public static int[] findRubyRange(String[] texts, ArrayList<Integer> positions, String coreText, String beforeRuby) {

        // coreText is reduced to the characters that appear somewhere in the joined texts.
        // beforeRuby is used both as is and with spaces removed (tmpRuby), and an empty result on
        // any side gives null.
        String textToModify = concatAll(texts);
        coreText = keepChars(coreText, textToModify);
        String tmpRuby = stripSpaces(beforeRuby);
        if(TextUtils.isEmpty(coreText) || TextUtils.isEmpty(tmpRuby) || TextUtils.isEmpty(beforeRuby)) {
            return null;
        }

        int tmpRubyStIdx = 0;
        int tmpFinCoreIdx = 0;
        int st = -1;
        String divisions;
        // Forward pass over the selected texts. Each stripped text is looked up from the same
        // start index in both coreText and tmpRuby; the first text found at different places sets
        // st to where its unstripped form occurs in beforeRuby. A text that agrees moves both
        // cursors past itself.
        for(int i=0;i<positions.size();i++) {
            divisions = stripSpaces(texts[positions.get(i)]);
            if(TextUtils.isEmpty(divisions)){
                continue;
            }
            int tmpSt = coreText.indexOf(divisions, tmpFinCoreIdx);
            if(tmpSt != tmpRuby.indexOf(divisions, tmpFinCoreIdx)) {
                st = beforeRuby.indexOf(texts[positions.get(i)], tmpRubyStIdx);
                break;
            }
            tmpFinCoreIdx = tmpSt+divisions.length();
            tmpRubyStIdx = beforeRuby.indexOf(texts[positions.get(i)], tmpRubyStIdx)+texts[positions.get(i)].length();
        }
        // When the filtered core and the space-free beforeRuby differ in length, no end search is
        // made. The range then runs to the end of beforeRuby, and a st of -1 becomes 0.
        if(coreText.length() != tmpRuby.length()) {
            return new int[]{Math.max(0, st), beforeRuby.length()};
        }
        tmpFinCoreIdx = coreText.length() - 1;
        int tmpRubyFinIdx = beforeRuby.length()-1;
        int en = -1;
        // Backward pass, mirroring the forward one. The last selected text found at different
        // places sets en just past the end of its unstripped form in beforeRuby.
        for(int i=positions.size()-1; i>=0; i--) {
            String core = texts[positions.get(i)];
            core = stripSpaces(core);
            if(TextUtils.isEmpty(core)) {
                continue;
            }
            int tmpEn = coreText.lastIndexOf(core, tmpFinCoreIdx);
            if(tmpEn != tmpRuby.lastIndexOf(core, tmpFinCoreIdx)) {
                en = beforeRuby.lastIndexOf(texts[positions.get(i)], tmpRubyFinIdx)+texts[positions.get(i)].length();
                break;
            }
            tmpFinCoreIdx = tmpEn-1;
            tmpRubyFinIdx = beforeRuby.lastIndexOf(texts[positions.get(i)], tmpRubyFinIdx)-1;
        }

        // With no disagreement from the end, en falls back to the space-free length; st may still
        // be -1 here.
        if(en == -1) {en = tmpRuby.length();}
        return new int[]{st, en};
    }



    /**
     * Pairs each character of instruction with one mora, then merges neighbouring groups when
     * readings grow long relative to segmentLimit. At every call site in this class, instruction
     * is written text, base is its kana reading and morae are split from base, so the output
     * groups read "{written;reading}". With segmentLimit 2, "漢字" with ["かん","じ"] gives
     * "{漢;かん}{字;じ}".
     */
    private static String buildRubyGroups(String base, String instruction, ArrayList<String> morae) {

        StringBuilder res = new StringBuilder();
        // A count mismatch, such as "今日" against the single mora ["きょう"], falls back to one group
        // for the whole text.
        if(!(instruction.length() != 0) || morae.size()!= instruction.length()) {
            res.append("{" + instruction + ";" + base + "}");
        }
        else {
            ArrayList<String> ruby = new ArrayList<>();
            ArrayList<String> baseStr = new ArrayList<>();
            baseStr.add(String.valueOf(instruction.charAt(0)));
            ruby.add(morae.get(0));
            for(int i=1; i<instruction.length() && i<morae.size();i++) {
                // Merging is triggered by a mora longer than segmentLimit, or by a last group
                // whose reading exceeds segmentLimit times its written length. For "東京" with
                // ["とう","きょう"], "きょう" (3 > 2) triggers it. The walk back totals 3+2=5, which is
                // not below 2×1, so j drops below 0 and the result is "{東京;とうきょう}".
                if(morae.get(i).length()>segmentLimit
                || (ruby.get(ruby.size()-1).length() > baseStr.get(baseStr.size()-1).length()*segmentLimit)) {
                    int hBaseLen = morae.get(i).length();
                    int j = ruby.size()-1;
                    for (; j >= 0; j--) {
                        hBaseLen += ruby.get(j).length();
                        // merge the trailing groups once their ruby is short enough
                        if (hBaseLen < segmentLimit*(ruby.size()-j)) {
                            String tmpBase = joinRange(baseStr, j, baseStr.size() - 1);
                            String tmpRuby = joinRange(ruby, j, ruby.size() - 1);
                            removeRange(baseStr, j, baseStr.size() - 1);
                            removeRange(ruby, j, ruby.size() - 1);
                            baseStr.add(tmpBase + instruction.charAt(i));
                            ruby.add(tmpRuby + morae.get(i));
                            break;
                        }
                    }
                    // No trailing run was short enough, so every group so far and the current
                    // character collapse into a single group.
                    if (j < 0) {
                        String tmpBase = joinRange(baseStr, 0, baseStr.size() - 1);
                        String tmpRuby = joinRange(ruby, 0, ruby.size() - 1);
                        removeRange(baseStr, 0, baseStr.size() - 1);
                        removeRange(ruby, 0, ruby.size() - 1);
                        baseStr.add(tmpBase + instruction.charAt(i));
                        ruby.add(tmpRuby + morae.get(i));
                    }
                }else {
                    baseStr.add(String.valueOf(instruction.charAt(i)));
                    ruby.add(morae.get(i));
                }
            }
            if (baseStr.size() == ruby.size()) {
                for (int i = 0; i < baseStr.size(); i++) {
                    res.append("{" + baseStr.get(i) + ";" + ruby.get(i) + "}");
                }
            } else {
                res.append("{" + instruction + ";" + base + "}");
            }
        }
        return res.toString();
    }

    /**
     * As buildAlignedRuby calls it, currentBase is the kana reading and currentReading is the
     * written text. Matching kana or symbols at both ends are peeled off as plain prefix and
     * suffix, symbols at the ends of the written core go outside the braces, and the rest becomes
     * one or more groups. With segmentLimit 2, "おちゃ" and "お茶" give prefix "お", the core "茶"
     * against "ちゃ", and "お{茶;ちゃ}".
     */
    private static String buildDiffRuby(String currentBase, String currentReading) {
        String coreBase = currentBase;
        String coreReading = currentReading;
        StringBuilder res = new StringBuilder();
        int st = 0;
        // isKana and isSymbol are tested on currentBase only, but the characters must also be
        // equal in both strings.
        while(st<currentBase.length() && st<currentReading.length() &&
                (isKana(currentBase.charAt(st)) || isSymbol(currentBase.charAt(st))) && currentBase.charAt(st) == currentReading.charAt(st)) {
            st += 1;
        }
        String prefix = "";

        // shared leading kana and symbols stay outside the ruby
        if(st > 0 && st < currentBase.length() && st < currentReading.length()) {
            prefix = currentReading.substring(0, st);
            coreBase = currentBase.substring(st);
            coreReading = currentReading.substring(st);
        }
        // The trailing scan runs on the cores left after any prefix cut. en and readingEn stop one
        // before the first mismatch and are then turned into exclusive ends.
        int en = coreBase.length()-1;
        int readingEn = coreReading.length()-1;
        while(en >= 0 && readingEn >=0 &&
                (isKana(coreBase.charAt(en)) || isSymbol(coreBase.charAt(en))) && coreBase.charAt(en) == coreReading.charAt(readingEn)) {
            en -= 1;
            readingEn -= 1;
        }
        en += 1;
        readingEn +=1;
        String suffix = "";
        // shared trailing kana and symbols stay outside the ruby
        if(en >= 0 && readingEn >=0 && en<coreBase.length() && readingEn < coreReading.length()) {
            suffix = coreReading.substring(readingEn);
            coreBase = coreBase.substring(0, en);
            coreReading = coreReading.substring(0, readingEn);
        }
        int pre = 0;
        int nxt = coreReading.length()-1;
        String comp;
        // Symbols at either end of the remaining reading (leadingSymbols, trailingSymbols) go outside the braces.
        while(pre < coreReading.length() && isSymbol(coreReading.charAt(pre))) {
            pre++;
        }
        while(nxt >= 0 && isSymbol(coreReading.charAt(nxt))) {
            nxt--;
        }
        // pre greater than nxt means the written core is empty or all symbols. In that case a
        // single group of both whole cores is returned, without prefix or suffix.
        if(pre<=nxt) {
            String leadingSymbols = pre > 0 ? coreReading.substring(0, pre) : "";
            String trailingSymbols = coreReading.substring(nxt+1);
            String core = coreReading.substring(pre, nxt+1);
            // buildRubyGroups is used only when the reading core has more than one character and
            // at most segmentLimit characters per written character; otherwise one group covers
            // the core.
            comp = (coreBase.length()>1 && coreBase.length()<=segmentLimit*core.length()) ?
                    buildRubyGroups(coreBase, core, splitIntoMorae(coreBase)) : "{"+core+";"+coreBase+"}";
            res.append(prefix+leadingSymbols+comp+trailingSymbols+suffix);
            return res.toString();
        }
        else {
            return "{"+coreReading+";"+coreBase+"}";
        }
    }

    /**
     * Keeps plain text and the part before the first ';' of each group, so "{漢;かん}{字;じ}です" gives
     * "漢字です". "{}" adds nothing, a '{' with no later '}' ends the walk and drops the rest, and
     * null or empty input gives null.
     */
    public static String extractBaseText(String html) {
        if(TextUtils.isEmpty(html)) {
            return null;
        }
        String tmpBase = html;
        StringBuilder res = new StringBuilder();
        while(tmpBase.length() > 0) {
            int beginIdx = tmpBase.indexOf("{");
            if (beginIdx >= 0) {
                if(beginIdx != 0) {
                    res.append(tmpBase.substring(0,beginIdx));
                    tmpBase = tmpBase.substring(beginIdx);
                }
                int endIdx= tmpBase.indexOf('}');
                // tmpBase starts with '{' here, so only a missing '}' (-1) reaches this break.
                if(endIdx<1) {
                    break;
                }
                else if(endIdx == 1) {
                    tmpBase = tmpBase.substring("{}".length());
                } else {
                    res.append(tmpBase.substring("{".length(),endIdx).split(";")[0]);
                    tmpBase = tmpBase.substring(endIdx+1);
                }
            } else {
                res.append(tmpBase);
                tmpBase = "";
            }
        }
        return res.toString();
    }

    /**
     * Collects one FuriganaSegment per group in order, taking the first field as base and the
     * second as ruby; plain text between groups is skipped. Returns null for null or empty input,
     * for "{}", and for a '{' without a later '}'.
     */
    public static ArrayList<FuriganaSegment> parseRubies(String base) {
        if (TextUtils.isEmpty(base)) {
            return null;
        }
        ArrayList<FuriganaSegment> res = new ArrayList<>();
        String remaining = base;
        while(remaining.length()>0) {
            int beginIdx = remaining.indexOf('{');
            if(beginIdx >= 0) {
                remaining = remaining.substring(beginIdx);
                int endIdx = remaining.indexOf('}');
                if(endIdx <= 1) {
                    return null;
                }
                String subStr = remaining.substring("{".length(), endIdx);

                // Each group must split into at least two fields here because zone[1] is read;
                // isValidRubyMarkup accepts only groups that split into exactly two.
                String zone[] = subStr.split(";");
                String core = zone[0];
                String rubyStr = zone[1];
                FuriganaSegment tmp = new FuriganaSegment(core, rubyStr);
                res.add(tmp);
                remaining = remaining.substring(endIdx+1);
            } else {
                remaining = "";
            }
        }
        return res;
    }

    /**
     * Returns a half-open range [start, end) in the plain text of word. It tries, in order, the
     * first bracketed part of displayPattern, then the meaning, then the expression, and gives
     * [-1, -1] when word has no plain text or nothing is found. For word "{食;た}べる" and
     * displayPattern "[食べ]る", the plain text is "食べる" and the result is [0, 2].
     */
    public static int[] findAnnotationRange(String htmlExpression,String meaning,String displayPattern,String word) {
        String base = extractBaseText(word);
        if(TextUtils.isEmpty(base)) {
            int[] res = new int[2];
            res[0] = -1;
            res[1] = -1;
            return res;
        }
        // The lazy pattern takes the shortest bracketed span. Only the first match is tried, and
        // "[]" (length 2) is ignored.
        String pattern = "\\[.*?\\]";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(displayPattern);
        if(m.find( )) {
            String core = m.group(0);
            if(core.length()>2) {
                core = core.substring(1,core.length()-1);
                int idx = base.indexOf(core);
                if(idx >= 0) {
                    return new int[]{idx,idx+core.length()};
                }
            }
        }
        // An expression made only of '～' is kept as it is rather than emptied.
        String strippedExpression = htmlExpression.replace("～", "");
        if(strippedExpression.length() != 0) {
            htmlExpression = strippedExpression;
        }
        // A meaning that is empty after stripping falls back to the expression, so the expression
        // may be searched twice.
        String strippedMeaning = meaning.replace("～", "");
        if(strippedMeaning.length() == 0) {
            strippedMeaning = htmlExpression;
        }
        if(base.contains(strippedMeaning)) {
            int idx = base.indexOf(strippedMeaning);
            return new int[]{idx,idx+strippedMeaning.length()};
        } else if(base.contains(htmlExpression)) {
            int idx = base.indexOf(htmlExpression);
            return new int[]{idx,idx+htmlExpression.length()};
        }
        return new int[]{-1,-1};
    }
    private static String copyText(String s) {
        return ""+s;
    }


    /**
     * As buildRuby calls it, base holds the reading and reading holds the written text, which in
     * this case has no kana or symbol. buildRubyGroups always returns at least one brace pair, so
     * the code below runs only when the reading has katakana or the written text is a single
     * character. Equal lengths are then paired character by character; otherwise one group covers
     * everything, such as "{漢字;カンジ}".
     */
    private static String buildSimpleRuby(String base, String reading) {
        StringBuilder sb = new StringBuilder();
        if(!containsKatakana(base) && reading.length()>1) {
            String grouped = buildRubyGroups(base,reading, splitIntoMorae(base));
            if (!TextUtils.isEmpty(grouped)) {
                return grouped;
            }
        }
        if (base.length() == reading.length()) {
            for (int i = 0; i < reading.length(); i++) {
                sb.append("{" + reading.charAt(i) + ";" + base.charAt(i) + "}");
            }
        } else {
            sb.append("{" + reading + ";" + base + "}");
        }
        return sb.toString();
    }

    /**
     * As buildRuby calls it, base is the kana reading, reading is the written text and tokens is
     * its splitTokens output. For "食べ物" read as "たべもの", position [1] cuts the reading into
     * ["た","べ","もの"], three pieces for three non-symbol tokens, and the walk gives "{食;た}べ{物;もの}".
     * A failed alignment returns one group for the whole text, or buildDiffRuby's result when the
     * written text has symbols.
     */
    private static String buildAlignedRuby(String base, String reading, ArrayList<String> tokens) {
        StringBuilder sb = new StringBuilder();
        // Shortcut for equal lengths with no symbols on either side. Written kana are copied, and
        // every other character is paired with the reading character at the same index, so "食べる"
        // with "たべる" gives "{食;た}べる".
        if(base.length() == reading.length() && !containsSymbol(base) && !containsSymbol(reading)) {
            for(int i=0;i<reading.length();i++) {
                if(isKana(reading.charAt(i))) {
                    sb.append(reading.charAt(i));
                }else {
                    sb.append("{" + reading.charAt(i) + ";" + base.charAt(i) + "}");
                }
            }
            return sb.toString();
        }
        // findMatchPositions may merge entries of tokens in place, so the count and the walk below
        // use the merged list.
        ArrayList<Integer> matchPos = findMatchPositions(base, reading, tokens);
        if(matchPos == null || matchPos.size() ==0) {
            if(reading.length()>1 && containsSymbol(reading)) {
                return buildDiffRuby(base,reading);
            } else {
                return "{"+reading+";"+base+"}";
            }
        }
        ArrayList<String> morae = splitByPositions(base,matchPos);
        // Pieces must match the non-symbol tokens one to one, because symbol tokens consumed no
        // reading during matching.
        if(!(morae.size()==countNonSymbolTokens(tokens))) {
            if (reading.length() > 1 && containsSymbol(reading)) {
                return buildDiffRuby(base, reading);
            } else {
                return "{" + reading + ";" + base + "}";
            }
        }
        // offset counts the symbol tokens seen so far, so token i pairs with piece i-offset.
        int offset = 0;
        int i = 0;
        for(; i<tokens.size() && (i-offset)<morae.size(); i++) {
            if(containsWordChar(tokens.get(i))) {
                String tmp;
                // A multi-character word token is split further by buildRubyGroups against the
                // morae of its piece.
                if(tokens.get(i).length()>1) {
                    ArrayList<String> charMorae = splitIntoMorae(morae.get(i-offset));
                    tmp = buildRubyGroups(morae.get(i-offset),tokens.get(i),charMorae);
                    if(!TextUtils.isEmpty(tmp)) {
                        sb.append(tmp);
                    }
                } else {
                    // A single-character token takes its whole piece as its reading, with any
                    // symbols removed; an empty piece abandons alignment and returns one whole
                    // group.
                    String core = tokens.get(i);
                    String baseTmp = morae.get(i-offset);
                    if(TextUtils.isEmpty(core)||TextUtils.isEmpty(baseTmp)) {
                        return "{" + reading + ";" + base + "}";
                    }
                    StringBuilder baseStr = new StringBuilder();
                    for(int j=0;j<baseTmp.length();j++) {
                        char tmpStr = baseTmp.charAt(j);
                        if(!isSymbol(tmpStr)) {
                            baseStr.append(tmpStr);
                        }
                    }
                    sb.append("{"+core+";"+baseStr.toString()+"}");
                }
            } else if (containsSymbol(tokens.get(i))) {
                // Symbols are copied as plain text and consume no piece.
                sb.append(tokens.get(i));
                offset++;
            } else if (tokens.get(i).equals(morae.get(i-offset))) {
                // A kana token must equal its piece exactly, or alignment fails.
                sb.append(morae.get(i-offset));
            } else {
                return "{"+reading+";"+base+"}";
            }
        }
        // Tokens left over after the pieces run out are appended as plain text.
        if (i< tokens.size()) {
            for(int j=i;j<tokens.size();j++) {
                sb.append(tokens.get(j));
            }
        }
        return sb.toString();
    }

    /**
     * Maps a half-open range over plain text, counted as extractBaseText counts it (plain
     * characters plus the first field of each group), onto indexes in the markup string. A start
     * inside a group snaps to its '{', and an end inside a group extends past its '}', so groups
     * are never cut. For "{食;た}べる", [0, 1] maps to [0, 5] and [1, 3] maps to [5, 7].
     */
    public static int[] mapRangeToRuby(int[] range, String rubies) {
        int ruby = 0;
        int alterSt = 0;
        int alterEn = 0;
        for(int i=0; i<rubies.length(); ) {
            if(rubies.charAt(i) != '{') {
                if(ruby == range[0]) {
                    alterSt = i;
                }
                if(ruby == range[1]) {
                    alterEn = i;
                    break;
                }
                i++;
                ruby++;
            } else {
                // Only the characters of the first field are counted; the reading after ';' adds
                // nothing to the count.
                int finIdx = rubies.indexOf('}',i);
                String coreReading = rubies.substring(i+1, finIdx);
                String []res = coreReading.split(";");
                for(int j= 0;j< res[0].length();j++) {
                    if(ruby == range[0]) {
                        alterSt = i;
                    }
                    // An end at the group's first character lies before the group and maps to its
                    // '{'; an end further in maps past the '}'.
                    if(ruby == range[1]) {
                        if(j== 0) {
                            alterEn = i;
                        }
                        else {
                            alterEn = finIdx+1;
                        }
                    }
                    ruby++;
                }
                // The walk stops after the group once an end has been found; alterEn equal to zero
                // is read as not found.
                if(alterEn != 0) {
                    break;
                }
                i = finIdx+1;
            }

        }
        // An end beyond the text maps to the markup length; this fallback runs only when alterSt
        // is nonzero.
        if(alterSt != 0 && alterEn == 0) {
            alterEn = rubies.length();
        }
        return new int[]{alterSt, alterEn};
    }

    /**
     * Rewrites each group through buildRuby with a limit of 200, so "{食べ物;たべもの}" becomes
     * "{食;た}べ{物;もの}". Plain text is copied, "{}" is dropped, a '{' without a later '}' ends the
     * walk and drops the rest, and null or empty input gives an empty string. Once any group
     * reaches buildRuby, segmentLimit stays at 200 for later callers.
     */
    public static String simplifyRubyMarkup(String htmlReading) {
        if(TextUtils.isEmpty(htmlReading)) {
            return "";
        }
        StringBuilder base = new StringBuilder();

        String question = htmlReading.trim();
        while(question.length()>0) {
            int noMarkupIndex = question.indexOf('{');
            if(noMarkupIndex >= 0) {
                if(noMarkupIndex != 0) {
                    base.append(question.substring(0,noMarkupIndex));
                    question = question.substring(noMarkupIndex);
                }
                int hasMarkupIndex = question.indexOf('}');
                if(hasMarkupIndex < 1) {
                    break;
                } else if(hasMarkupIndex == 1) {
                    question = question.substring("{}".length());
                    continue;
                }
                else{
                    // The ';' test covers the whole rest of the string, not just this group. A
                    // group without ';' is copied unchanged, either here or through the
                    // zone-length check below.
                    if(!question.contains(";")) {
                        base.append(question.substring(0,hasMarkupIndex+1));
                    } else {
                        String subStr = question.substring("{".length(), hasMarkupIndex);
                        String zone[] = subStr.split(";");
                        if(zone.length == 2) {
                            String rubyStr = zone[1];
                            String coreStr = zone[0];
                            // Groups whose written part contains a digit (ASCII or full-width) or
                            // a symbol are kept as they are.
                            if (!(containsFullWidthDigit(coreStr)) && !containsSymbol(coreStr)) {
                                // Argument order matters: the reading goes in as question and the
                                // written text goes in as base.
                                String tmp = buildRuby(200, rubyStr, coreStr);
                                if (!TextUtils.isEmpty(tmp)) {
                                    base.append(tmp);
                                } else {
                                    base.append("{" + coreStr + ";" + rubyStr + "}");
                                }

                            } else {
                                base.append("{" + coreStr + ";" + rubyStr + "}");
                            }
                        } else {
                            base.append(question.substring(0,hasMarkupIndex+1));
                        }

                    }
                }
                question = question.substring(hasMarkupIndex+1);
            } else {
                base.append(question);
                question = "";
            }

        }
        return base.toString();
    }

    /**
     * Counts the tokens that hold no isSymbol character, kana and word tokens alike.
     */
    private static int countNonSymbolTokens(ArrayList<String> arr) {
        int count = 0;
        for(int i=0;i<arr.size();i++) {
                if(!containsSymbol(arr.get(i))) {
                    count++;
                }
        }
        return count;
    }

    /**
     * Returns 1 when no token holds a word character, 2 when every token does, and 3 for a mix; an
     * empty list gives 1. Kana and symbol tokens never contain a word character, so 2 arises only
     * for written text with no kana or symbols.
     */
    private static int classifyTokenKinds(ArrayList<String> arr) {
        int symbCnt = 0;
        int plainCnt = 0;
        for(String tmp: arr) {
            if(containsWordChar(tmp)) {
                plainCnt++;
            } else{
                symbCnt++;
            }
        }
        if(symbCnt == arr.size() && plainCnt == 0) {
            return 1;
        }
        if(plainCnt == arr.size() && symbCnt == 0) {
            return 2;
        }
        return 3;
    }

    /**
     * Builds ruby markup for base using the reading in question.
     */
    public static String buildRuby(int recommendedLim, String question, String base) {
        // Sets the shared segmentLimit first, so the grouping helpers reached below use this
        // call's limit.
        segmentLimit = recommendedLim;
        question = question.trim();
        base = base.trim();
        StringBuilder res = new StringBuilder();
        // Tokens come from the written text: base is the written text and question is its reading.
        ArrayList<String> tokens = splitTokens(base);
        int tokenKinds = classifyTokenKinds(tokens);
        // Kind 1 (only kana or symbols) returns the reading as plain text. Kind 2 (no kana or
        // symbols) pairs characters with morae. Kind 3 aligns the kana tokens against the reading.
        // classifyTokenKinds returns no other value.
        switch(tokenKinds) {
            case 1:
                res.append(copyText(question));
                break;
            case 2:
                res.append(buildSimpleRuby(question,base));
                break;
            case 3:
                res.append(buildAlignedRuby(question, base, tokens));
                break;
            default:
        }
        return res.toString();
    }

    /**
     * True when base is the base of at least two segments: the method finds the first equal
     * segment and then looks for another after it.
     */
    private static boolean isDuplicateRuby(String base, ArrayList<FuriganaSegment> rubies) {
        for(int i=0;i<rubies.size();i++) {
            if (!base.equals(rubies.get(i).base)) {
                continue;
            }
            for(int j=i+1;j<rubies.size();j++) {
                if(base.equals(rubies.get(j).base)) {
                   return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * False for null or empty text; otherwise true only when every character passes isSymbol or
     * isKana.
     */
    public static boolean isKanaOrSymbolOnly(String text) {
        if(TextUtils.isEmpty(text)) {
            return false;
        }
        for(int i=0; i<text.length();i++) {
            if(!isSymbol(text.charAt(i)) && !isKana(text.charAt(i)) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * False for null or empty input; true as soon as any character passes isWordChar.
     */
    private static boolean containsWordChar(String req) {
        if(TextUtils.isEmpty(req)) {
            return false;
        }

        for(int i=0; i<req.length(); i++) {
            if(isWordChar(req.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests only the first character of each token in [st, e), with e exclusive; an empty list
     * gives false.
     */
    private static boolean hasKanaInRange(ArrayList<String> typefaces, int st, int e) {
        if(typefaces.size()==0) {
            return false;
        }
        while(st<e) {
            if(isKana(typefaces.get(st).charAt(0))) {
                return true;
            }
            st++;
        }
        return false;
    }

    private static boolean containsKatakana(String req) {
        if(TextUtils.isEmpty(req)) {
            return false;
        }
        for(int i=0; i<req.length(); i++) {
            if(isKatakana(req.charAt(i))) {
               return true;
            }
        }
        return false;
    }

    private static boolean containsFullWidthDigit(String req) {
        if(TextUtils.isEmpty(req)) {
            return false;
        }
        for(int i=0; i<req.length(); i++) {
            if(isFullWidthDigit(req.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsSymbol(String req) {
        if(TextUtils.isEmpty(req)) {
            return false;
        }
        for(int i=0; i<req.length(); i++) {
            if(isSymbol(req.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The e-row kana with their voiced and semi-voiced forms; after these, splitIntoMorae lets a
     * following い or え join the mora.
     */
    private static boolean isERowKana(char c) {
        return c == 'え' || c == 'ね' || c == 'め' || c == 'れ' || c == 'け' || c == 'げ' || c == 'せ' || c == 'ぜ' || c == 'て' || c == 'で'
                || c == 'へ' || c == 'べ' || c == 'ぺ';
    }
    private static boolean isHatsuon(char c) {
        return c == 'ん';
    }
    private static boolean isSmallTsu(char c) {
        return c == 'っ';
    }
    /**
     * い and the i-row kana with their voiced and semi-voiced forms; splitIntoMorae uses this list
     * to attach a following い.
     */
    private static boolean isERowKanaAlt(char c) {
        return c == 'い' || c == 'に' || c == 'み' || c == 'り' || c == 'き' || c == 'ぎ' || c == 'し' || c == 'じ' || c == 'ち'
                || c == 'ぢ' || c == 'ひ' || c == 'び' || c == 'ぴ';
    }

    /**
     * Covers the Hiragana and Katakana Unicode blocks, U+3040 to U+30FF.
     */
    private static boolean isKana(char c) {
        return c >= 0x3040 && c <= 0x30FF;
    }
    /**
     * The Katakana block alone; through containsKatakana it stops buildSimpleRuby from grouping by
     * morae.
     */
    private static boolean isKatakana(char c) {
        return c >= 0x30A0 && c <= 0x30FF;
    }
    /**
     * Accepts ASCII digits '0' to '9' as well as full-width ones.
     */
    private static boolean isFullWidthDigit(char c) {
        return (c >= 0xFF10 && c<=0xFF19) || (c >= 0x0030 && c<=0x0039);
    }

    /**
     * Used by splitIntoMorae to attach a following う or お.
     */
    private static boolean isORowKana(char c) {
        return c == 'お' || c == 'の' || c == 'も' || c == 'よ' || c == 'ろ' || c == 'を'
                || c == 'こ' || c == 'ご' || c == 'そ' || c == 'ぞ' || c == 'と' || c == 'ど' || c == 'ほ' || c == 'ぼ'|| c== 'ぽ';
    }

    /**
     * No character in these ranges passes isWordChar, which keeps symbol tokens out of the word
     * count in classifyTokenKinds. 0x30FB also lies inside isKana's range, so it counts as both
     * kana and symbol.
     */
    public static boolean isSymbol(char c) {
        return (c >= 0x3000 && c<=0x3004) || (c >= 0x3006 && c<=0x303F) ||
                (c >= 0xFF01 && c<=0xFF0F) || (c >= 0xFF1A && c<=0xFF20) ||(c >= 0xFF3B && c<=0xFF40) ||(c >= 0xFF5B && c<0xFF65)
                || c == 0x007E || c == 0x30FB || (c >= 0xFF9E && c<=0xFFFE) || (c >= 0x0020 && c<=0x002F) || (c >= 0x003A && c<=0x0040)
                || (c >= 0x005B && c<=0x0060) || (c >= 0x007B && c<=0x00BF) || (c >= 0x1FFD && c<=0x206F);
    }

    private static boolean isSmallYaYuYo(char c) {
        return c == 'ゃ' || c == 'ゅ' || c == 'ょ';
    }

    /**
     * Used only to attach a following う in splitIntoMorae.
     */
    private static boolean isURowKana(char c) {
        return c == 'う' || c == 'ぬ' || c == 'む' || c == 'ゆ' || c == 'る' || c == 'く' || c == 'ぐ' || c == 'す'
                || c == 'ず' || c == 'つ' || c == 'づ' || c == 'ふ' || c == 'ぶ' || c == 'ぷ';
    }
    /**
     * Used only to attach a following あ in splitIntoMorae.
     */
    private static boolean isARowKana(char c) {
        return c == 'あ' || c == 'な' || c == 'ま' || c == 'や' || c == 'ら' || c == 'わ'
                || c == 'か' || c == 'が' || c == 'さ' || c == 'ざ' || c == 'た' || c == 'だ' || c == 'は' || c == 'ば' || c== 'ぱ';
    }
    /**
     * The i-row kana without い itself; a small ゃ, ゅ or ょ joins the previous mora only after one of
     * these.
     */
    private static boolean isKiGroupKana(char c) {
        return c == 'き' || c == 'ぎ' || c == 'し' || c == 'じ' || c == 'ち' || c == 'ぢ'
                || c == 'に' || c == 'み' || c == 'り' || c == 'ひ'|| c == 'び' || c == 'ぴ';
    }
    private static boolean isVowelKana(char c) {
        return c == 'あ' || c == 'い' || c == 'う' || c == 'え' || c == 'お';
    }

    /**
     * CJK unified ideographs from U+4E00 to U+9FAF, plus ASCII and full-width digits and Latin
     * letters; kana are not word characters.
     */
    private static boolean isWordChar(char c) {
        return (c >= 0x4E00 && c<=0x9FAF) || (c >= 0x0030 && c<=0x0039) ||
               (c >= 0xFF10 && c<=0xFF19) || (c >= 0xFF21 && c<=0xFF3A)
                || (c >= 0xFF41 && c<=0xFF5A) || (c >= 0x41 && c<=0x5A) || (c >= 0x61 && c<=0x7A);
    }
}
