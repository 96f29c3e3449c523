package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** From a home scene card to the stage (2.8, 4.1), the round's nine question types (4.2-4.11) and its result pages (4.12). */
@RunWith(RobolectricTestRunner.class)
public class QuestionTypesTest {

    /** A tapped scene card opens its stage from the card's centre; a locked one offers its unlock. */
    @Test
    public void sceneCardOpensItsStageAndALockedOneItsUnlock() throws Exception {
        ComplexChallengeTest.openBook("N2考试基础词汇");
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View list = main.findViewById(R.id.main_list_view);

        list.findViewWithTag(0).performClick();
        Intent stage = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityStage.class.getName(), stage.getComponent().getClassName());
        assertEquals(0, stage.getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", -1));
        assertNotNull(stage.getIntArrayExtra("com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION"));

        list.findViewWithTag(1).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(P8Test.dialogView("解锁"));
    }

    static final String[] TYPE_ITEMS = {"（简单）听音选单词", "（简单）听音选汉字", "（初记）听发音输入", "（复习）看意思输入",
            "（复习）看汉字输入", "（例句）看例句选单词", "（例句）听音拼接例句", "（例句）看义拼接例句"};

    /** Taps the shown view of the latest dialog with this text (or the first of its parents that takes clicks). */
    static void tapDialog(String text) {
        ShadowLooper.idleMainLooper();
        View v = P8Test.dialogView(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The round the stage's 训练, 模拟闯关, 自选题型闯关 start on the first lesson with the one question type typeItem. */
    static ActivityComplexChallenge round(String typeItem) throws Exception {
        ComplexChallengeTest.openBook();
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        stage.findViewById(R.id.stage_learn_btn).performClick();
        tapDialog("模拟闯关");
        tapDialog("自选题型闯关");
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .setSelectedIndices(new Integer[]{java.util.Arrays.asList(TYPE_ITEMS).indexOf(typeItem)});
        tapDialog("开始闯关");
        ActivityComplexChallenge round = Robolectric.buildActivity(ActivityComplexChallenge.class,
                shadowOf(stage).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return round;
    }

    /** Taps the shown view of f with this text, or this tag, that takes clicks. */
    static boolean tap(View v, String text, Object tag) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v.hasOnClickListeners() && (tag != null ? tag.equals(v.getTag()) : text.equals(ComplexChallengeTest.texts(v)))) {
            v.performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return true;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (tap(((android.view.ViewGroup) v).getChildAt(i), text, tag)) return true;
        }
        return false;
    }

    /** The texts a question shows besides its options (views tagged with their index) and keyboards; a ruby view gives its text and its ruby. */
    @SuppressWarnings("unchecked")
    static java.util.List<String> prompt(View v, java.util.List<String> texts) throws Exception {
        if (v.getVisibility() != View.VISIBLE || v.getTag() instanceof Integer || v.getClass().getName().contains("eyboard")) return texts;
        if (v instanceof android.widget.TextView) texts.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView) {
            java.lang.reflect.Field segments = com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView.class.getDeclaredField("segments");
            segments.setAccessible(true);
            StringBuilder text = new StringBuilder(), ruby = new StringBuilder();
            for (String[] s : (java.util.List<String[]>) segments.get(v)) {
                text.append(s[0]);
                ruby.append(s[1]);
            }
            texts.add(text.toString());
            texts.add(ruby.toString());
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            prompt(((android.view.ViewGroup) v).getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * Answers the shown question right (the kana typed in romaji on the keyboard, the cards in order, or the right
     * choice), at no heart, after checking that its prompt shows what the question asks from (the meaning, the written
     * word) and not its answer (the reading, the romaji, the word of the blank, the sentence in order, the meaning heard).
     */
    static void answerRight(ActivityComplexChallenge round) throws Exception {
        MixRecite r = round.getReciteSession();
        View question = round.getSupportFragmentManager().findFragmentById(R.id.challengeArea).getView();
        int type = r.CurrentQuestionType();
        NoteBook book = NoteBookManager.getNoteBook();
        String answer, shown = "";
        switch (type) {
            case 0: answer = r.GetSpellAnswer(); shown = r.GetRightExplain().replaceAll("【.*?】", "").trim(); break;
            case 3: answer = r.GetSpellAnswerM(); shown = r.GetRightExplainM().replaceAll("【.*?】", "").trim(); break;
            case 4: answer = r.GetSpellAnswerR(); shown = AppUtils.splitBeforePipe(book.ReadWord(r.GetRightNoteBookIdxR())); break;
            case 8: answer = r.GetSpellAnswerKS(); shown = AppUtils.splitBeforePipe(book.ReadWord(r.GetRightNoteBookIdxKS())); break;
            case 7:
                answer = AppUtils.splitAfterPipe(book.ReadWord(r.GetRightNoteBookIdxKC()));
                shown = AppUtils.splitBeforePipe(book.ReadWord(r.GetRightNoteBookIdxKC()));
                break;
            case 1: answer = AppUtils.splitBeforePipe(book.ReadWord(r.GetSentenceChoices()[r.GetRightIdx()])); break;
            case 6: answer = book.ReadDecryptExplain(r.GetSentenceChoicesC()[r.GetRightIdxC()]); break;
            default: answer = type == 2 ? r.GetCombineAnswer() : r.GetCombineAnswerM();
        }
        java.util.List<String> texts = prompt(question, new java.util.ArrayList<>());
        assertTrue(texts + " shows " + shown, String.join("\n", texts).contains(shown));
        for (String text : texts) {
            // the sentence question's Chinese translation may share the word's characters
            assertTrue(texts + " gives away " + answer, !text.contains(answer) || type == 1 && !text.matches(".*[\\u3040-\\u30ff].*"));
        }
        int hearts = round.heartCount;
        String word = book.ReadWord(r.GetRightNoteBookIdx());
        String[] kana = type == 0 ? r.GetOrderedChoices() : type == 3 ? r.GetOrderedChoicesM()
                : type == 4 ? r.GetOrderedChoicesR() : type == 8 ? r.GetSpellAnswerKS().split("") : null;
        if (kana != null) {
            for (String k : kana) {
                String romaji = type == 4 ? k : k.equals("ん") ? "nn" : ToolKit.kanatoromaji(k);
                for (char c : romaji.toCharArray()) round.onTextInput(String.valueOf(c));
            }
        } else if (type == 2 || type == 5) {
            for (String piece : type == 2 ? r.GetOrderedCombineChoices() : r.GetOrderedCombineChoicesM()) {
                assertTrue(piece, tap(question, piece, null));
            }
        } else {
            assertTrue(tap(question, null, type == 1 ? r.GetRightIdx() : type == 6 ? r.GetRightIdxC() : r.GetRightIdxKC()));
        }
        if (round.findViewById(R.id.explainGroup).getVisibility() != View.VISIBLE) {
            round.findViewById(R.id.challengeActionButton).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.VISIBLE, round.findViewById(R.id.explainGroup).getVisibility());
        assertEquals(hearts, round.heartCount);
        if (type == 0 || type == 3 || type == 7 || type == 8) {
            // the word answered is shown written, with its reading above
            assertShowsWord(question, word);
        }
    }

    /** v shows the word written, a kanji word with its reading as the ruby above it. */
    static void assertShowsWord(View v, String word) throws Exception {
        String written = AppUtils.splitBeforePipe(word), reading = AppUtils.splitAfterPipe(word);
        java.util.List<String> texts = prompt(v, new java.util.ArrayList<>());
        assertTrue(texts.toString(), reading.equals(word) ? texts.contains(word)
                : java.util.Collections.indexOfSubList(texts, java.util.List.of(written, reading)) >= 0);
    }

    /**
     * The practice round of the one question type at typeItem shows that type's fragment on the lesson's words; each
     * right answer moves the progress on, and the finished round shows its result with one page a word.
     */
    static void roundOfType(String typeItem, Class<?> fragment) throws Exception {
        roundOfType(round(typeItem), fragment);
    }

    static void roundOfType(ActivityComplexChallenge round, Class<?> fragment) throws Exception {
        int words = NoteBookManager.getNoteBook().ShowSize();
        for (int left = round.getReciteSession().DataSize(); left > 0; left--) {
            assertEquals(fragment, round.getSupportFragmentManager().findFragmentById(R.id.challengeArea).getClass());
            assertEquals(left, round.getReciteSession().DataSize());
            answerRight(round);
            round.findViewById(R.id.challengeActionButton).performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertTrue(round.isFinishing());
        Intent result = shadowOf(round).getNextStartedActivity();
        assertEquals(ActivityStageFinish.class.getName(), result.getComponent().getClassName());
        ActivityStageFinish finish = Robolectric.buildActivity(ActivityStageFinish.class, result).setup().get();
        androidx.viewpager.widget.ViewPager pages = finish.findViewById(R.id.finishPager);
        assertEquals(words + 1, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertShowsWord(pages, NoteBookManager.getNoteBook().ReadWord(0));
    }

    @Test
    public void spelling() throws Exception {
        roundOfType(TYPE_ITEMS[2], SpellChallengeFragment.class);
    }

    @Test
    public void sentenceChoice() throws Exception {
        roundOfType(TYPE_ITEMS[5], SentenceChallengeFragment.class);
    }

    @Test
    public void listenAndCombineSentence() throws Exception {
        roundOfType(TYPE_ITEMS[6], CombineSentenceChallengeFragment.class);
    }

    @Test
    public void meaningSpelling() throws Exception {
        roundOfType(TYPE_ITEMS[3], MeaningSpellFragment.class);
    }

    /** The romaji question is the kana book's: its self-chosen review (自选复习) of a unit with 罗马音输入. */
    @Test
    public void romajiSpelling() throws Exception {
        ComplexChallengeTest.openBook("日语五十音");
        ActivityBasement basement = Robolectric.buildActivity(ActivityBasement.class).setup().get();
        ShadowLooper.idleMainLooper();
        basement.findViewById(R.id.select_word).performClick();
        Intent pickIntent = shadowOf(basement).getNextStartedActivity();
        ActivityPickWords pick = Robolectric.buildActivity(ActivityPickWords.class, pickIntent).setup().get();
        android.widget.ListView units = (android.widget.ListView) ((android.view.ViewGroup) ((android.view.ViewGroup)
                pick.findViewById(R.id.filterContainer)).getChildAt(0)).getChildAt(1);
        units.performItemClick(null, 0, 0);
        units.performItemClick(null, 0, 0);
        shadowOf(basement).receiveResult(pickIntent, android.app.Activity.RESULT_OK, new Intent());
        basement.findViewById(R.id.challenge_setting).performClick();
        ShadowLooper.idleMainLooper();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .setSelectedIndices(new Integer[]{1});
        tapDialog("确定");
        basement.findViewById(R.id.challenge_virtual_button).performClick();
        ActivityComplexChallenge round = Robolectric.buildActivity(ActivityComplexChallenge.class,
                shadowOf(basement).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        roundOfType(round, RomajiSpellChallengeFragment.class);
    }

    @Test
    public void meaningCombineSentence() throws Exception {
        roundOfType(TYPE_ITEMS[7], MeaningCombineFragment.class);
    }

    @Test
    public void listenAndChoose() throws Exception {
        roundOfType(TYPE_ITEMS[0], QuestionChoiceFragment.class);
    }

    @Test
    public void kanjiChoice() throws Exception {
        roundOfType(TYPE_ITEMS[1], KanjiChoiceFragment.class);
    }

    @Test
    public void kanjiSpelling() throws Exception {
        roundOfType(TYPE_ITEMS[4], KanjiSpellFragment.class);
    }

    /** Job 5.2: the spelling round's nine-key key opens the flick keyboard with its keys laid out; a tap on the key its typing hint lights types that kana as the answer. */
    @Test
    public void nineKeyKeyboardTypesTheHintedKana() throws Exception {
        ActivityComplexChallenge round = round(TYPE_ITEMS[2]);
        round.findViewById(R.id.nine_key).findViewById(R.id.card_view).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        android.inputmethodservice.KeyboardView keys = round.findViewById(R.id.kv_keyboard_jp);
        int hinted = org.robolectric.util.ReflectionHelpers.getField(keys, "highlightCode");
        for (android.inputmethodservice.Keyboard.Key k : keys.getKeyboard().getKeys()) {
            if (k.codes[0] != hinted) continue;
            long t = android.os.SystemClock.uptimeMillis();
            keys.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, k.x + k.width / 2f, k.y + k.height / 2f, 0));
            keys.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, k.x + k.width / 2f, k.y + k.height / 2f, 0));
        }
        assertEquals(String.valueOf((char) hinted), prompt(round.findViewById(R.id.challenge_answerFuriganaView), new java.util.ArrayList<>()).get(0));
    }

    /** Job 5.1: the spelling keyboard's help key opens the help menu, whose 五十音图 opens the fifty-sound chart. */
    @Test
    public void helpKeyOffersTheFiftySoundChart() throws Exception {
        ActivityComplexChallenge round = round(TYPE_ITEMS[3]);
        round.findViewById(R.id.help).findViewById(R.id.card_view).performClick();
        tapDialog("假名查询（五十音图）");
        assertEquals(ActivityFiftyYin.class.getName(), shadowOf(round).getNextStartedActivity().getComponent().getClassName());
    }
}
