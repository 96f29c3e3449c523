/*
 * Composite Android view that pairs a one-line text display with a custom kana keyboard for typing
 * a known Japanese answer. Keyboard callbacks edit an InputBuffer, and each buffer change notifies
 * the Listener and rewrites the text view. The text view's TextWatcher then switches the keyboard
 * to the kana type of the next answer character. While the keyboard's sequence is active and the
 * input is a prefix of the answer, the whole answer is drawn with typed and remaining parts in two
 * colours. showKeyboard does nothing until setAnswerText has stored an answer, and the keyboards
 * are sized in onLayout from the height left under the candidate bar.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;

import java.util.ArrayList;

/**
 * 日语输入复合控件<br>
 * 内部包含一个候选文字栏和一个九键输入法,<br>
 * 候选文字栏可以用于显示复习的词语文字和候选变形,<br>
 * 九键可以用于显示平假名,片假名文字.
 */
public class JpIOKeyboardView extends RelativeLayout {
    private static final String TAG = "JpIOKeyboardView";
    private TextView textView;
    private ViewGroup candidateContainer;
    private JpKeyboardView keyboardView;
    private View separatorLine;
    private Listener listener;
    private InputBuffer input;
    private String answerText;
    /**
     * Colour for the part of the answer already typed; the one-argument constructor skips
     * readAttributes, so it stays 0 there, as does remainingColor.
     */
    private int typedColor;
    private int remainingColor;
    private int maxKeyboardHeight = -1;

    public interface Listener {
        /**
         * 日语输入文字更新时的回调
         *
         * @param reset 是否为重置输入
         * @param input 输入的文字
         */
        void onInputChanged(boolean reset, String input);

        /**
         * 点击提交答案的事件回调
         * @param correctInput  输入是否正确
         * @param input         输入的文字
         */
        void onAnswerSubmitted(boolean correctInput, String input);

        /**
         * 输入提交的回调
         * @param input 提交的文字
         */
        void onInputCommitted(String input);
    }

    /**
     * Clears through setText, so the listener receives reset=false, unlike InputBuffer.reset,
     * which sends reset=true.
     */
    public void resetInput() {
        input.clear();
    }

    public void resetKeyboard() {
        keyboardView.resetSecondaryMode();
    }

    /**
     * Holds the typed kana; every mutation ends in update, so listener notification and text view
     * redraw happen on each change.
     */
    class InputBuffer {
        private String text = "";

        void append(Character c) {
            // Builds a new string and routes it through setText rather than mutating text
            // directly, so the callbacks fire.
            setText(String.valueOf(text + c));
        }

        void clear() {
            setText("");
        }

        void reset() {
            update(true, "");
        }

        /**
         * 删除最后一个输入的字母
         *
         * @return 是否删除了字母
         */
        boolean deleteLast() {
            StringBuilder sb = new StringBuilder(text);
            // Empty input returns false without calling setText, so no listener callback or redraw
            // happens.
            if (sb.length() <= 0) {
                return false;
            }
            sb.deleteCharAt(sb.length() - 1);
            setText(sb.toString());
            return true;
        }

        String getText() {
            return text;
        }

        Character getLastChar() {
            if (text == null || text.length() <= 0) {
                return null;
            }
            return text.charAt(text.length() - 1);
        }

        /**
         * Reassigns the same text only to rerun update, recomputing the coloured display after the
         * keyboard's sequence state changes.
         */
        void redraw() {
            setText(text);
        }

        void setText(String text) {
            update(false, text);
        }

        void update(boolean reset, String text) {
            this.text = text;
            if (listener != null) {
                // The listener is told before the text view changes, so it sees the new text while
                // the old display is still shown.
                listener.onInputChanged(reset, text);
            }
            // Colouring needs an active keyboard sequence, a non-empty answer and input that is a
            // prefix of it; any typo falls back to showing the raw input.
            boolean showCorrectInput = keyboardView.isSequenceActive() &&
                    (answerText != null) && (!answerText.isEmpty()) &&
                    (answerText.startsWith(text) || text.isEmpty());
            if (showCorrectInput) {
                // Example: answer "ねこ" and text "ね" give typedChars 1, so [0,1) gets typedColor
                // and [1,2) gets remainingColor.
                int typedChars = text.length();
                SpannableStringBuilder coloredText = new SpannableStringBuilder(answerText);
                ForegroundColorSpan typedColorSpan = new ForegroundColorSpan(typedColor);
                ForegroundColorSpan remainingColorSpan = new ForegroundColorSpan(remainingColor);
                coloredText.setSpan(typedColorSpan, 0, typedChars, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                coloredText.setSpan(remainingColorSpan, typedChars, answerText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Setting the text view fires its TextWatcher, which moves the keyboard mode to
                // the next answer character.
                textView.setText(coloredText);
            } else {
                textView.setText(text);
            }
        }

        /**
         * A null candidate or empty buffer leaves the text unchanged and fires no callback.
         */
        void replaceLast(Character c) {
            if (c == null) {
                return;
            }
            StringBuilder sb = new StringBuilder(text);
            if (sb.length() <= 0) {
                return;
            }
            int currentIndex = sb.length() - 1;
            sb.replace(currentIndex, currentIndex + 1, c.toString());
            setText(sb.toString());
        }
    }

    /**
     * Picks the keyboard for the answer character at inputCount; an empty or null answer always
     * falls back to hiragana.
     */
    private void updateKeyboardMode(int inputCount) {
        String answer = answerText;
        if (answer == null || answer.length() == 0) {
            keyboardView.switchKeyboard(JpKeyboardView.KeyboardType.HIRAGANA);
            return;
        }
        // Stops once the input is as long as the answer, which also keeps charAt below from going
        // out of range when inputCount equals the input length.
        if (input.getText().length() >= answer.length()) {
            return;
        }
        char currentChar = answer.charAt(inputCount);
        int kanaType = KanaTool.of(currentChar).getKanaType();
        JpKeyboardView.KeyboardType keyboardType;
        switch (kanaType) {
            // Kana type 2 maps to the hiragana keyboard and 4 to katakana.
            case 2:
                keyboardType = JpKeyboardView.KeyboardType.HIRAGANA;
                break;
            case 4:
                keyboardType = JpKeyboardView.KeyboardType.KATAKANA;
                break;
            default:
                // Any other character gets hiragana only at the start of the answer; later
                // positions pass null to switchKeyboard.
                keyboardType = inputCount == 0 ? JpKeyboardView.KeyboardType.HIRAGANA : null;
                break;
        }
        keyboardView.switchKeyboard(keyboardType);
    }

    /**
     * Rewrites only the last typed character; with an empty buffer nothing happens.
     */
    private void applyModifier(JpKeyboardView.ModifierType modifierType) {
        StringBuilder sb = new StringBuilder(input.getText());
        if (sb.length() <= 0) {
            return;
        }
        int currentIndex = sb.length() - 1;
        char currentChar = sb.charAt(currentIndex);
        KanaTool.KanaChar kc = KanaTool.of(currentChar).withContext(getContext());
        Character modifiedChar = null;
        switch (modifierType) {
            // Each explicit modifier asks for one fixed sound flag; if that variant is null the
            // input is left as it is.
            case PROMOTED_SOUND:
                modifiedChar = kc.getSoundVariant(16);
                break;
            case VOICED_SOUND:
                modifiedChar = kc.getSoundVariant(4);
                break;
            case SEMI_VOICED_SOUND:
                modifiedChar = kc.getSoundVariant(8);
                break;
            case VOICELESS_SOUND:
                modifiedChar = kc.getSoundVariant(2);
                break;
            case AUTO:
                // AUTO does nothing for kana type 0; otherwise it cycles from the character's
                // current sound flag to the next one that yields a variant.
                if (kc.getKanaType() == 0) {
                    return;
                }
                int currentFlag = kc.getSoundFlag();
                modifiedChar = findNextCandidate(currentChar, JpKeyboardView.MODIFIER_FLAGS, currentFlag, JpKeyboardView.MODIFIER_FLAGS.length);
                break;
        }
        if (modifiedChar == null) {
            return;
        }
        sb.replace(currentIndex, currentIndex + 1, modifiedChar.toString());
        input.setText(sb.toString());
    }

    /**
     * Walks characterFlags circularly from the entry after currentFlag, recursing with one fewer
     * attempt each time a flag yields no variant. With a three-entry array and current index 0, it
     * tries index 1, then 2, then 0, and when leftAttempts reaches 0 it returns baseChar
     * unchanged.
     */
    private Character findNextCandidate(Character baseChar, int[] characterFlags, int currentFlag, int leftAttempts) {
        KanaTool.KanaChar kanaChar = KanaTool.of(baseChar).withContext(getContext());
        if (leftAttempts == 0) {
            return baseChar;
        }
        int currentIndex = -1;
        for (int i = 0; i < characterFlags.length; i++) {
            if (currentFlag == characterFlags[i]) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex == -1) {
            // Thrown when currentFlag is not in the array, so the character's sound flag must be
            // one of the MODIFIER_FLAGS entries.
            throw new AssertionError("数组中没有当前类型，检查传递的常量数组是否被修改");
        }
        // 依次尝试下一个变形，没有则继续往后找
        currentIndex += 1;
        // Wraps past the last flag back to index 0.
        currentIndex = currentIndex > characterFlags.length - 1 ? 0 : currentIndex;
        Character replacedChar = kanaChar.getSoundVariant(characterFlags[currentIndex]);
        if (replacedChar == null) {
            return findNextCandidate(baseChar, characterFlags,
                    characterFlags[currentIndex <= characterFlags.length - 1 ? currentIndex : 0], leftAttempts - 1);
        }
        return replacedChar;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both branches size the keyboards the same way; on API 17 and below the mode switch is
        // posted to run after the current layout pass, while newer versions switch at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (changed) {
                // Example: a 900 px tall view with a 120 px candidate bar and 2 px line leaves
                // 778; a maxKeyboardHeight of 600 caps it at 600, and -1 keeps 778.
                int availableHeight = (bottom - top) - candidateContainer.getMeasuredHeight() - separatorLine.getMeasuredHeight();
                int keyboardHeight = maxKeyboardHeight > 0 ? Math.min(maxKeyboardHeight, availableHeight) : availableHeight;
                keyboardView.loadKeyboards(right - left, keyboardHeight);
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateKeyboardMode(0);
                    }
                });
            }
        } else {
            if (changed) {
                int availableHeight = (bottom - top) - candidateContainer.getMeasuredHeight() - separatorLine.getMeasuredHeight();
                int keyboardHeight = maxKeyboardHeight > 0 ? Math.min(maxKeyboardHeight, availableHeight) : availableHeight;
                keyboardView.loadKeyboards(right - left, keyboardHeight);
                updateKeyboardMode(0);
            }
        }
    }

    public JpIOKeyboardView(Context context) {
        super(context);
        initViews(context);
    }

    public JpIOKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews(context);
    }

    public JpIOKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews(context); // 复合控件
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Only called when attributes are present, so code-built instances keep the field
            // defaults.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JpIOKeyboardView);
            // A maxKeyboardHeight of -1 means no cap.
            typedColor = a.getColor(R.styleable.JpIOKeyboardView_jpKeyboardTypedColor, 0xFF212121);
            remainingColor = a.getColor(R.styleable.JpIOKeyboardView_jpKeyboardHintColor, 0xFFD8D8D8);
            maxKeyboardHeight = a.getDimensionPixelSize(R.styleable.JpIOKeyboardView_jpKeyboardMaxHeight, -1);
            a.recycle();
        }
    }

    private void initViews(Context context) {
        input = new InputBuffer();
        // Inflating with attachToRoot true makes the layout's children part of this view, so
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.view_jp_io_keyboard, this, true);
        textView = (TextView) findViewById(R.id.tv_keyboard_jp);
        candidateContainer = (ViewGroup) findViewById(R.id.c_tv_keyboard_jp);
        separatorLine = findViewById(R.id.keyboard_jp_line);
        keyboardView = (JpKeyboardView) findViewById(R.id.kv_keyboard_jp);
        // 设置九键输入控件
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the buffer length, not the displayed text, since the display may show the
                // whole coloured answer.
                updateKeyboardMode(input.getText().length());
            }
        });
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Correctness is an exact string match against the cleaned answer, so a null
                // answer never matches.
                boolean correctInput = input.getText().equals(answerText);
                if (listener != null) {
                    // A tap on the text submits only non-empty input, while onEnter below submits
                    // even empty input.
                    if (!input.getText().isEmpty()) {
                        listener.onAnswerSubmitted(correctInput, input.getText());
                    }
                }
            }
        });
        keyboardView.setListener(new JpKeyboardView.KeyboardCallback() {
            // Repeated taps on the same key within this many milliseconds cycle the last kana
            // instead of appending.
            private static final long DOUBLE_TAP_WINDOW_MS = 800;
            private Character lastCharacter;
            private long lastTapTime = -1;

            @Override
            public void onCharCommitted(Character character, Character modifiedChar, ArrayList<Character> newCharsList) {
                // A character that differs from modifiedChar is always appended, and the repeat
                // tracking is cleared so the next tap starts fresh.
                if (!character.equals(modifiedChar)) {
                    input.append(character);
                    lastTapTime = -1;
                    lastCharacter = null;
                } else {
                    // 短时间内重复按同一个键时，循环替换最后一个假名
                    long now = System.currentTimeMillis();
                    // Only a second tap of the same key after a recorded tap can cycle; a slower
                    // tap appends a new kana.
                    if (modifiedChar.equals(lastCharacter) && lastTapTime >= 0) {
                        if (now - lastTapTime > DOUBLE_TAP_WINDOW_MS) {
                            input.append(character);
                        } else {
                            Character last = input.getLastChar();
                            if (last == null) {
                                return;
                            }
                            // Example: with newCharsList [か, き, く] and last char か, the next char
                            // is き, and く wraps back to か.
                            Character next = nextCandidate(newCharsList, last);
                            input.replaceLast(next);
                        }
                    } else {
                        input.append(character);
                    }
                    // Recorded after appends and replacements alike, so each quick tap extends the
                    // cycling window.
                    lastTapTime = now;
                    lastCharacter = modifiedChar;
                }
            }

            private Character nextCandidate(ArrayList<Character> list, Character ch) {
                if (ch == null) {
                    return null;
                }
                // A last char not in the list gives index -1, so the first list entry is returned.
                int index = list.indexOf(ch);
                int maxIndex = list.size() - 1;
                int nextIndex = index + 1;
                nextIndex = nextIndex > maxIndex ? 0 : nextIndex;
                return list.get(nextIndex);
            }

            @Override
            public boolean onDelete(boolean longPressing) {
                // A long press wipes all input and reports false, while a single press reports
                // whether a character was removed.
                if (longPressing) {
                    input.clear();
                    return false;
                } else {
                    return input.deleteLast();
                }
            }

            @Override
            public void onModifier(JpKeyboardView.ModifierType modifierType) {
                applyModifier(modifierType);
            }

            @Override
            public void onSequenceEnd(boolean byJudge) {
                // Undoes the dimmed background set in currentText, then redraws so colouring
                // matches the ended sequence.
                setBackgroundColor(0x00FEFFFF);
                input.redraw();
            }

            @Override
            public String currentText() {
                // Sends reset=true to the listener, puts the keyboard on the first answer
                // character's type, dims the background and hands the answer to the keyboard.
                input.reset();
                updateKeyboardMode(0);
                setBackgroundColor(0x7F404040);
                return answerText;
            }

            @Override
            public void onEnter() {
                // Unlike the text-view tap, this submits even when the input is empty.
                boolean correctInput = input.getText().equals(answerText);
                if (listener != null) {
                    listener.onAnswerSubmitted(correctInput, input.getText());
                }
            }

            @Override
            public void onConvert() {
                // Shows a static help dialog explaining nine-key kana input; it does not touch the
                // input.
                new MaterialDialog.Builder(getContext())
                        .title("九键输入方法")
                        .content("九键输入法主面板由十个写有假名的主要键和一个切换浊音/大小的功能键组成。\n " +
                                "十个主要键上显示的假名对应五十音图每行的第一个假名，主要键的周围有四个小的" +
                                "假名，从左侧到下侧，顺时针方向分别显示为对应行的第二到第五个假名。\n" +
                                "以「あ」行为例：「あ」在这个键的中间位置，「い」「う」「え」「お」分别对应" +
                                "左、上、右、下的顺时针顺序。\n\n" +
                                "清音的输入方式有两种：\n\n" +
                                "第一种是滑动输入，这是最快的输入方法。只要按下主要键并滑动到相应的方向松开，" +
                                "就能输入一个假名。具体比如：\n" +
                                "「か 下滑」    输入  「こ」\n\n" +
                                "还有一种方法则是重复按键，比如「く」是「か」行的第三个假名，所以只要快速按下「か」" +
                                "键三次即可。\n\n" +
                                "输入浊音拗音促音及小个假名需要用到功能键：\n\n".replace("浊音拗音促音", "浊音拗音促音") .substring(0, 0) +
                                "输入浊音拗音促音及小个假名需要用到功能键：\n\n" +
                                "输入浊音时，先输入清音，然后点击功能键会将该假名切换为浊音，再次点击会将该假名" +
                                "切换为半浊音。具体比如：\n" +
                                "「か 下滑」 功能键      输入  「ご」\n" +
                                "「は」功能键                输入  「ば」\n" +
                                "「は」功能键  功能键   输入  「ぱ」\n\n" +
                                "输入促音及小个假名时，先输入大个假名，点击功能键会将该假名变小。具体比如：\n" +
                                "「あ」功能键     输入   「ぁ」\n\n" +
                                "其中需要注意的是，「つ」既可以切换浊音又可以变小，功能键第一下会将该假名变小" +
                                "「っ」，第二下切换为大个假名的浊音「づ」。\n\n" +
                                "拨音输入方法：\n" +
                                "「わ 上滑」    输入   ん/ン\n\n" +
                                "长音符号输入方法：\n" +
                                "「わ 右滑」    输入   ー\n\n" +
                                "日语的九键输入法刚开始练习会很生疏，多练练就熟悉了。不会的时候，点击问号，可以查看正确的输入方法。")
                        .positiveText("知道了")
                        .show();
            }

            @Override
            public void onToggleSecondary() {
                // Hands the current input to the listener without clearing it.
                if (listener != null) {
                    listener.onInputCommitted(input.getText());
                }
            }
        });
    }

    public boolean isKeyboardVisible() {
        return keyboardView.isKeyboardShown();
    }

    public void showKeyboard() {
        // With no answer set the keyboard stays hidden.
        if (answerText == null) {
            return;
        }
        keyboardView.showKeyboard();

    }

    /**
     * Plays the typing demonstration of the answer on the keyboard.
     */
    public void showHint() {
        keyboardView.startPreview();
    }

    public void showAnswerHint() {
        keyboardView.startSecondaryPreview();
    }

    public void hideKeyboard() {
        keyboardView.hideKeyboard();
    }

    public void setAnswerText(String answer) {
        // The answer must be non-null; ～, ？, · and ・ are removed and ― becomes ー, so "猫？" is
        // stored as "猫".
        answerText = answer.replaceAll("[～？·・]", "")
                .replaceAll("―", "ー");
        // Resets the keyboard to the type of the new answer's first character.
        updateKeyboardMode(0);
    }

    public void setJpIOKeyboardViewListener(Listener l) {
        listener = l;
    }

    public void setKeyboardInteractive(boolean enabled) {
        keyboardView.setEnabledFlag(enabled);
    }
}
