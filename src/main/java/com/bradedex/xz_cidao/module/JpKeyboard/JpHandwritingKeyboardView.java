/*
 * Checks kana written on a handwriting pad, one character at a time, against an answer string.
 * setHandwritingKeyboardRightAnswer normalizes the answer and loads the stroke guide for its first
 * kana. HandWritingView then reports each recognition through onResult to handleInput, which
 * compares it with the next expected character. A match is appended to typedText and the guide for
 * the following kana is loaded. refreshDisplay redraws the text and forwards typedText to the
 * KeyboardCallback, so the listener and the answer must both be set before any input or refresh,
 * because both are dereferenced there.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.module.keyboard.KeyboardCallback;

public class JpHandwritingKeyboardView extends RelativeLayout
        implements View.OnClickListener, View.OnLongClickListener, HandWritingView.HandwritingKeyboardListener {

    // ============================================================
    // UI 组件
    // ============================================================

    private TextView inputTextView;
    private ViewGroup handwritingContainer;
    /**
     * Shows either the reference glyph of the kana currently loaded in the pad or a dotted cross
     * grid, as chosen by updateHelpImage.
     */
    private ImageView handwritingBackgroundImageView;
    protected HandWritingView handwritingView;

    // ============================================================
    // 状态字段
    // ============================================================

    /** 已确认输入的假名字符串 */
    private String typedText = "";

    /** 当前正确答案 */
    private String answerText;

    /** 已输入内容的长度是否与答案一致 */
    private boolean rightAnswer = false;

    /** 回调接口 */
    private KeyboardCallback keyboardViewListener;

    /** 手写帮助模式（显示参考字形） */
    private boolean keyboardHandwritingHelpMode;

    /** 最近一次识别结果，匹配成功后追加到 typedText */
    private String pendingInput = "";

    // ============================================================
    // 构造函数
    // ============================================================

    public JpHandwritingKeyboardView(Context context) {
        // Each of the three constructors runs the same initViews, so the view is wired up the same
        // way whether it is built in code or inflated from XML.
        super(context);
        initViews(context);
    }

    public JpHandwritingKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JpHandwritingKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    // ============================================================
    // 初始化
    // ============================================================

    private void initViews(Context context) {
        // Inflating with attachToRoot true makes the layout's children children of this view,
        // which is why the findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_jp_handwriting_keyboard, this, true);
        inputTextView = findViewById(R.id.inputKeyboardTextView);
        handwritingContainer = findViewById(R.id.keyboard_handwriting);
        handwritingBackgroundImageView = findViewById(R.id.handwritingBackgroundImageView);
        handwritingView = findViewById(R.id.keyboardHandwritingView);
        // Registering this view as the listener is what routes recognition results into onResult
        // and from there into handleInput.
        handwritingView.setHandwritingKeyboardListener(this);
        handwritingView.setKeyBoardView(true);
        inputTextView.setOnClickListener(this);
        findViewById(R.id.keyboardHandwritingDone).setOnClickListener(this);
        findViewById(R.id.deleteHandWritingButtonKeyboard).setOnClickListener(this);
        findViewById(R.id.keyboardChangModeButton).setOnClickListener(this);
        findViewById(R.id.keyboardHandwritingHelp).setOnClickListener(this);
        // A long press on delete reaches onLongClick, which resets all input rather than removing
        // one kana.
        findViewById(R.id.deleteHandWritingButtonKeyboard).setOnLongClickListener(this);
        keyboardHandwritingHelpMode = false;
    }

    // ============================================================
    // 答案设置
    // ============================================================

    /**
     * 设置手写键盘正确答案
     */
    public void setHandwritingKeyboardRightAnswer(String rightAnswerStr) {
        // Strips these marks so that each remaining character is one kana to write; for example
        // "ちょっと～" becomes "ちょっと", which is four characters to write.
        answerText = rightAnswerStr.replaceAll("[～？·・]", "");
        answerText = answerText.replaceAll("―", "ー");
        // An empty answer leaves the guide untouched, and handleInput ignores all input in that
        // case; a null argument would throw at the replaceAll above.
        if (!answerText.isEmpty()) updateKeyboardState();
    }

    // ============================================================
    // 清空 & 重置
    // ============================================================

    @Override
    public void onResult(String result) {
        handleInput(result);
    }

    public void reset() {
        // Clears the strokes and both text buffers, then updateKeyboardState reloads the guide for
        // the first kana of the answer.
        handwritingView.clear();
        pendingInput = "";
        typedText = "";
        refreshDisplay();
        updateKeyboardState();
    }

    // ============================================================
    // 显示刷新
    // ============================================================

    public void refreshDisplay() {
        if (!keyboardHandwritingHelpMode) {
            inputTextView.setText(typedText);
        } else {
            // 手写帮助模式：已输入部分用文字颜色，未输入部分用提示颜色
            int position = typedText.length();
            // Help mode shows the whole answer with colored spans; with answer "かな" and typed "か",
            // position is 1, so index 0 gets the text color and index 1 the hint color.
            SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder(answerText);
            ForegroundColorSpan greenSpan = new ForegroundColorSpan(
                    getContext().getResources().getColor(R.color.keyboard_text_color));
            ForegroundColorSpan redSpan = new ForegroundColorSpan(
                    getContext().getResources().getColor(R.color.keyboard_hint_color));
            spanStringBuilder.setSpan(greenSpan, 0, position, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanStringBuilder.setSpan(redSpan, position, answerText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            inputTextView.setText(spanStringBuilder);
        }
        // typedText only ever grows by matched expected characters, so while the answer is not
        // replaced without a reset it stays a prefix of answerText, and equal length means every
        // kana has been written.
        if (typedText.length() == answerText.length()) {
            setRightAnswer(true);
        } else {
            setRightAnswer(false);
        }
        // Passes the current typed text to the listener on every refresh; the listener must
        // already be set, because it is not null-checked here.
        keyboardViewListener.onSpecialKey("refresh_textview", typedText);
    }

    // ============================================================
    // 删除 & 匹配判定
    // ============================================================

    /**
     * 清除当前笔画；没有笔画时删除最后一个假名
     */
    private void deleteLast() {
        // The first press with strokes on the pad only wipes them; a press on an empty pad removes
        // the last confirmed kana, for example "かな" becomes "か".
        if (handwritingView.getStrokeCount() > 0) {
            handwritingView.clear();
            pendingInput = "";
            refreshDisplay();
        } else if (typedText.length() > 0) {
            typedText = typedText.substring(0, typedText.length() - 1);
            handwritingView.clear();
            refreshDisplay();
        }
        // Reloads the guide because the next expected kana may have changed after a deletion.
        updateKeyboardState();
    }

    /**
     * 判断写出的假名是否与期望假名一致（允许小写假名写成大号，以及形近的平假名/片假名互换）
     */
    private boolean matchesAnswer(String expected, String typed) {
        // expected is empty once the answer is complete, so any further recognition fails here and
        // handleInput clears the pad.
        if (expected.isEmpty() | typed.isEmpty()) return false;
        if (typed.equals(expected)) return true;
        // Lets a full-size kana stand in for a small one; for expected "ょ", typed "よ" matches, but
        // the reverse case does not.
        if (typed.equals(toLargeKana(expected))) return true;
        if (typed.equals(swapKanaVariant(expected))) return true;
        return false;
    }

    // ============================================================
    // 状态更新
    // ============================================================

    private String swapKanaVariant(String expected) {
        // The mapping works in both directions (う and ラ, へ and ヘ, べ and ベ, ぺ and ペ, り and リ); any
        // other string comes back unchanged, so the check that uses it then repeats the plain
        // equality test.
        switch (expected) {
            case "う":
                expected = "ラ";
                break;
            case "へ":
                expected = "ヘ";
                break;
            case "べ":
                expected = "ベ";
                break;
            case "ぺ":
                expected = "ペ";
                break;
            case "り":
                expected = "リ";
                break;
            case "ヘ":
                expected = "へ";
                break;
            case "ベ":
                expected = "べ";
                break;
            case "ペ":
                expected = "ぺ";
                break;
            case "ラ":
                expected = "う";
                break;
            case "リ":
                expected = "り";
                break;
        }
        return expected;
    }

    private String toLargeKana(String expected) {
        // Maps small hiragana and katakana to their full-size forms and returns any other string
        // as is; it is used both for matching and for choosing the stroke guide.
        switch (expected) {
            case "ァ":
                expected = "ア";
                break;//普通和拗音不应该单独输入，修正为大号
            case "ィ":
                expected = "イ";
                break;
            case "ゥ":
                expected = "ウ";
                break;
            case "ェ":
                expected = "エ";
                break;
            case "ォ":
                expected = "オ";
                break;
            case "ャ":
                expected = "ヤ";
                break;
            case "ュ":
                expected = "ユ";
                break;
            case "ョ":
                expected = "ヨ";
                break;
            case "ッ":
                expected = "ツ";
                break;
            case "ヮ":
                expected = "ワ";
                break;
            case "ヵ":
                expected = "カ";
                break;
            case "ヶ":
                expected = "ケ";
                break;
            case "っ":
                expected = "つ";
                break;
            case "ぁ":
                expected = "あ";
                break;//普通和拗音不应该单独输入，修正为大号
            case "ぃ":
                expected = "い";
                break;
            case "ぅ":
                expected = "う";
                break;
            case "ぇ":
                expected = "え";
                break;
            case "ぉ":
                expected = "お";
                break;
            case "ゃ":
                expected = "や";
                break;
            case "ゅ":
                expected = "ゆ";
                break;
            case "ょ":
                expected = "よ";
                break;
            case "ゎ":
                expected = "わ";
                break;
        }
        return expected;
    }

    /**
     * 每次输入后更新：判断是否全部输入完毕，加载下个假名笔顺
     */
    private void updateKeyboardState() {
        // Tells the pad whether the whole answer has been written.
        if (typedText.length() == answerText.length())
            handwritingView.setWriteAllKana(true);
        else handwritingView.setWriteAllKana(false);
        if (typedText.length() < answerText.length()) {
            // Takes the single character at the current typed length, which is the next kana to
            // write.
            String s = answerText.substring(typedText.length(), typedText.length() + 1);
            // ヴ has no guide of its own here, so the guide for ウ is used; handleInput likewise
            // accepts a written ウ when ヴ is expected.
            if (s.equals("ヴ")) s = "ウ";
            s = toLargeKana(s);
            KanaRepository.KanaInfo kana = KanaRepository.getInstance().find(s);
            // When the repository has no entry, the previously loaded kana stays on the pad.
            if (kana != null) handwritingView.loadKana(kana);
        }
        // In help mode, the reference glyph is shown while kana remain, and the plain grid once
        // the answer is complete.
        if (keyboardHandwritingHelpMode) {
            if (typedText.length() == answerText.length()) {
                updateHelpImage(false);
            } else {
                updateHelpImage(true);
            }
        }
    }

    private void showHelpDialog() {
        new MaterialDialog.Builder(getContext())
                .title("假名手写输入方法").content("书写输入需要注意几点：\n" +
                        "1，一笔一画书写，不能连笔。\n" +
                        "2，需要按照示例学堂给的标准笔画书写。\n" +
                        "3，如果不知道如何书写，点击问号按钮、直接查看书写方法。\n" +
                        "4，只能书写假名，暂不支持书写汉字。\n\n" +
                        "手写输入练习，不重点考察浊音、促音、音变等内容，输入时，会比罗马音和九键简单不少。学习成本会更低一些。但是如果同学们追求更好的记忆效果，或者希望同时练习更通用快速的输入方法，建议选用罗马音或者九键输入。").positiveText("知道了")
                .show();
    }

    // ============================================================
    // 答案状态
    // ============================================================

    /**
     * 记录已输入内容是否已与答案等长
     */
    public void setRightAnswer(boolean isRightAnswer) {
        // The flag only records equal length, which refreshDisplay recomputes on each refresh.
        this.rightAnswer = isRightAnswer;
    }

    public boolean getRightAnswer() {
        return rightAnswer;
    }

    // ============================================================
    // 对外接口
    // ============================================================

    /**
     * 获取手写帮助模式状态
     */
    public boolean getKeyboardHandwritingHelpMode() {
        return keyboardHandwritingHelpMode;
    }

    /**
     * 设置手写帮助开关
     */
    public void setKeyboardHandwritingHelpMode(boolean isShow) {
        // Clears the pad and refreshes the display so that the text switches at once between plain
        // and colored form.
        keyboardHandwritingHelpMode = isShow;
        handwritingView.clear();
        refreshDisplay();
        // When shown, the reference glyph is reloaded from the kana currently held by the handwriting view.
        updateHelpImage(isShow);
    }

    // ============================================================
    // 帮助 & 辅助
    // ============================================================

    public void handleInput(String input) {
        // A null answer would throw here, so an answer must be set before recognition results
        // arrive.
        if (answerText.isEmpty()) return;
        pendingInput = input;
        // This value from the pad clears the right-answer flag and returns without refreshing the
        // display or checking a match.
        if ("write_all_kana".equals(input)) {
            setRightAnswer(false);
            return;
        }
        String expected = "";
        if (typedText != null && typedText.length() < answerText.length()) {
            expected = answerText.substring(typedText.length(), typedText.length() + 1);
        }
        if (!input.isEmpty()) {
            // When ヴ is expected, a recognized ウ is rewritten to ヴ so that the exact comparison
            // succeeds.
            if ("ヴ".equals(expected) && "ウ".equals(input)) input = "ヴ";
            if (matchesAnswer(expected, input)) {
                // Stores the expected character rather than the written one, so a large kana
                // accepted for a small one appends the small form; with answer "ちょ", typed "ち" and
                // input "よ", the text becomes "ちょ".
                pendingInput = expected;
                // Appending comes before updateKeyboardState so that the new length selects the
                // following kana's guide.
                setKeyboardHandwritingAnswerStr();
                updateKeyboardState();
            } else {
                // A mismatch only wipes the strokes, and nothing is appended to the typed text.
                handwritingView.clear();
            }
        }
        refreshDisplay();
    }

    public void setKeyboardViewListener(KeyboardCallback listener) {
        this.keyboardViewListener = listener;
    }

    public void updateHelpImage(boolean isHelp) {
        if (isHelp) {
            // Uses the image of whichever kana the pad currently has loaded, which
            // updateKeyboardState keeps on the next expected character.
            handwritingBackgroundImageView.setImageResource(handwritingView.getKanaImageId());
        } else {
            handwritingBackgroundImageView
                    .setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_cross_dotted_line));
        }
    }

    // ============================================================
    // 点击事件
    // ============================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the text and tapping the done button both send the same submit event to the
            // listener.
            case R.id.inputKeyboardTextView:
            case R.id.keyboardHandwritingDone:
                keyboardViewListener.onCharKey("submit_mode", "");
                break;
            case R.id.keyboardChangModeButton:
                keyboardViewListener.onCharKey("change_mode", "");
                break;
            case R.id.keyboardHandwritingHelp:
                // The help button opens the instruction dialog; it does not switch help mode,
                // which is changed only through setKeyboardHandwritingHelpMode.
                showHelpDialog();
                break;
            case R.id.deleteHandWritingButtonKeyboard:
                deleteLast();
                break;
        }
    }

    // ============================================================
    // 长按事件
    // ============================================================

    @Override
    public boolean onLongClick(View v) {
        // Without a listener the long press is not consumed and no reset happens, since reset ends
        // in refreshDisplay, which calls the listener.
        if (keyboardViewListener == null) return false;
        switch (v.getId()) {
            case R.id.deleteHandWritingButtonKeyboard:
                reset();
                break;
        }
        return true;
    }

    /**
     * Moves the pending kana into the confirmed text and clears it, so the same recognition cannot
     * be appended twice.
     */
    public void setKeyboardHandwritingAnswerStr() {
        typedText += pendingInput;
        pendingInput = "";
        handwritingView.clear();
        refreshDisplay();
    }

}
