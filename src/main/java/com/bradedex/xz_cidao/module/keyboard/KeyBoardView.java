/*
 * Builds a custom on-screen romaji keyboard that turns typed letters into kana while the user
 * answers a question whose correct kana is set with setRightAnswer. initViews inflates the layout,
 * finds every key and registers this view as each key's touch listener with an event name, and the
 * KeyTouchListener callbacks then drive the input. onPress shows an enlarged preview of the key.
 * onRelease appends the letter or folds the trailing letters into kana through the shared
 * KeyboardHelper, updates the hint to the romaji still missing and reports to the
 * KeyboardCallback, while onClick2 and onLongPress handle delete and clear. inputText,
 * rightAnswerKana and rightAnswerRomaji are the shared state, and no key acts until an answer is
 * set and interactive is true.
 */
package com.bradedex.xz_cidao.module.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.ui.ActivityDirectVideoFullscreen;
import com.bradedex.xz_cidao.ui.ActivityFiftyYin;

import java.util.ArrayList;

/**
 * 自定义键盘
 */
public class KeyBoardView extends FrameLayout implements KeyTouchListener {

    //上下文
    private Context context;
    //键盘显示隐藏
    private boolean keyboardShown = true;

    //下层输入文字
    private String inputText = "";
    //输入框文字
    private TextView inputTextView;

    //正确答案假名
    private String rightAnswerKana = "";
    //正确答案罗马音
    private String rightAnswerRomaji = "";
    //输入提示文字
    private TextView inputHintView;
    //是否显示输入提示
    private boolean hintVisible = false;

    //区域
    private RelativeLayout letterLayout;
    //点击时键盘文字
    private TextView bigInfoTextView;

    //键
    private KeyboardButton letterA;
    private KeyboardButton letterB;
    private KeyboardButton letterC;
    private KeyboardButton letterD;
    private KeyboardButton letterE;

    private KeyboardButton letterF;
    private KeyboardButton letterG;
    private KeyboardButton letterH;
    private KeyboardButton letterI;
    private KeyboardButton letterJ;

    private KeyboardButton letterK;
    private KeyboardButton letterL;
    private KeyboardButton letterM;
    private KeyboardButton letterN;
    private KeyboardButton letterO;

    private KeyboardButton letterP;
    private KeyboardButton letterQ;
    private KeyboardButton letterR;
    private KeyboardButton letterS;
    private KeyboardButton letterT;

    private KeyboardButton letterU;
    private KeyboardButton letterV;
    private KeyboardButton letterW;
    private KeyboardButton letterX;
    private KeyboardButton letterY;

    private KeyboardButton letterZ;

    private KeyboardButton spaceButton;
    private KeyboardButton enterButton;
    private KeyboardButton languageButton;
    private KeyboardButton backButton;
    private KeyboardButton nineKeyButton;
    private KeyboardButton helpButton;
    private KeyboardButton hideButton;

    //假名转换参数
    private String primaryTable;
    private String secondaryTable;
    /**
     * Shared KeyboardHelper instance taken in initViews; it converts letter groups to kana with
     * convertKey and whole input to romaji with convertText, and it classifies characters with
     * isSpecialText and isKanaStart.
     */
    private KeyboardHelper converter;

    /**
     * Dereferenced without a null check by clearInput, by the input-box click and by every key
     * handler, so it must be set before the first key event.
     */
    private KeyboardCallback viewListener;
    //键盘是否可交互
    private boolean interactive = true;

    /**
     * All three constructors run initViews, so the keys are wired whether the view is built in
     * code or from a layout.
     */
    public KeyBoardView(Context context) {
        super(context);
        initViews(context);
    }

    public KeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KeyBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    //获得是显示的提示
    public boolean getHintVisible(){
        return hintVisible;
    }

    //获得答案的罗马字
    public String getInputAnswerRomaji(){
        return  rightAnswerRomaji;
    }

    //清除输入的字符串
    public void clearInput(){
        // Only non-empty input is cleared and reported; the callback then receives onSpecialKey
        // with two empty strings, while the hint keeps whatever remainder it last showed.
        if(!TextUtils.isEmpty(inputText)){
            inputText = "";
            inputTextView.setText("");
            viewListener.onSpecialKey("", "");
        }
    }

    /**
     * 隐藏隐藏按钮
     */
    public void hideHideButton(){
        hideButton.setVisibility(GONE);
    }

    //隐藏帮助按钮
    public void hideHelpLetter(){
        helpButton.setLetterTextVisible(false);
    }

    //隐藏spaceletter
    public void hideSpaceLetter(){
        spaceButton.setLetterTextVisible(false);
    }

    public void hideHideKey(){
        hideButton.setVisibility(GONE);
    }

    //是否可以输入
    public boolean isInputEnabled(){
        // Every touch handler returns early when this is false, so keys stay inert until
        // setRightAnswer gives a non-empty kana answer and interactive is true; the non-empty
        // answer also keeps getAnswerCharAt from indexing an empty string.
        return rightAnswerKana.length() != 0 && this.interactive;
    }

    //重新输入
    public void resetInput(){
        // Unlike clearInput, this resets even when the input is already empty, puts the full
        // answer romaji back as the hint and sends no callback.
        inputTextView.setText("");
        inputText = "";
        inputHintView.setText(rightAnswerRomaji);
        inputTextView.invalidate();
        inputHintView.invalidate();
    }

    //设置按键不可使用
    public void setButtonDisable(String arg) {
        // Only "space" is recognised and any other name is ignored; the space key is given the
        // unable background and the special text colour.
        switch (arg) {
            case "space":
                spaceButton.setButtonEnable(false,ContextCompat.getColor(context, R.color.keyboard_btn_unable),ContextCompat.getColor(context, R.color.keyboard_special_text));
                break;
            default:
                break;
        }
    }

    //设置提示的可见性
    public void setHintVisible(boolean hintVisible){
        // GONE rather than INVISIBLE, so a hidden hint frees its layout space; the stored flag is
        // what getHintVisible reports, and initViews starts it hidden.
        if(hintVisible){
            inputHintView.setVisibility(VISIBLE);
        }else{
            inputHintView.setVisibility(GONE);
        }
        this.hintVisible = hintVisible;
    }

    public void setKeyBroadParams(int id) {
    }

    //键盘是否可交互
    public void setKeyboardInteractive(boolean interactive){
        // Read only through isInputEnabled, so false blocks every key handler without touching the
        // text already entered.
        this.interactive = interactive;
    }

    /**
     * 设置键盘回调
     */
    public void setKeyboardViewListener(KeyboardCallback keyboardViewListener) {
        viewListener = keyboardViewListener;
    }

    /**
     * 设置正确答案及其罗马字，并把罗马字显示在提示框
     */
    public void setRightAnswer(String rightAnswerKana, String rightAnswerRomaji) {
        // Takes the romaji as given, with no symbol stripping or conversion, and leaves any text
        // already typed in place.
        this.rightAnswerKana = rightAnswerKana;
        this.rightAnswerRomaji = rightAnswerRomaji;
        inputHintView.setText(rightAnswerRomaji);
    }

    /**
     * 设置正确答案，去掉无需输入的符号，并把转换出的罗马字显示在提示框
     */
    public void setRightAnswer(String rightAnswer) {
        // Removes ～, ？, · and ・ and turns ― into the long-vowel mark ー, so the answer holds only
        // what the keyboard can produce; for example "あ～い" becomes "あい" before it is converted
        // into the romaji shown as the hint.
        rightAnswerKana = rightAnswer.replaceAll("[～？·・]", "").replaceAll("―", "ー");
        rightAnswerRomaji = converter.convertText(rightAnswerKana);
        inputHintView.setText(rightAnswerRomaji);
    }

    //显示罗马字帮助提示对话框
    public void showRomajiHelpDialog(final Activity mActivity){

        // A list dialog with four entries, where which is the zero-based row: rows 0 and 3 open
        // text-only dialogs, row 1 opens ActivityFiftyYin and row 2 starts full-screen video.
        new MaterialDialog.Builder(mActivity)
                .title("罗马音输入帮助")
                .items(new String[]{"输入方法（基本指导）", "假名查询（五十音图）", "知识学习（课程片段）", "外接键盘 （高阶指导）"}).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                switch (which){
                    case 0:
                        new MaterialDialog.Builder(mActivity)
                                .title("罗马音输入方法")
                                .content("罗马输入练习，可以大大的提高您的背词效率。记得快，记的牢。如果您以前没有学过罗马音，没关系，多练练就会了。不会的时候，点击问号，可以查看正确的输入方法。\n\n清音浊音拗音的输入方式，直接按五十音图中的标准罗马音输入即可。以下列出的是罗马音输入需要注意的地方。\n\n拨音输入方法：\nnn 输入 ん/ン\n\n促音及小个假名通过 x+ tu/a/i/u/e/o/ya/yu/yo 的方式输入，其中 x 代表 小。具体比如：\nxa  输入 ぁ/ァ\nxi  输入 ぃ/ィ\nxtu 输入 っ/ッ\nxya 输入 ゃ/ャ\n\n促音还可以通过连打某个字母的方式输入。输入单词中的促音，推荐用这种方法。具体比如：\ngakkari 输入 がっかり\nssa 输入 っさ\nrra 输入 っら\nyya 输入 っや\n\n长音符号“ー”，直接按左下角的长音键输入即可。键盘上没有的符号，不需要输入。\n\n日语的送气音和不送气音不好分辨。比如有时候单词中こ和ご就不容易分清。这时候就需要您去课程中具体的学习这其中的区别了。多加练习就能解决。另外，最最日语中99%的单词发音都是准确的真人发音哦。")
                                .positiveText("知道了")
                                .show();
                        break;
                    case 1:
                        Intent intent = new Intent(mActivity, ActivityFiftyYin.class);
                        mActivity.startActivity(intent);
                        break;
                    case 2:
                        // Wraps a single VideoItem in a play list and passes it along with the
                        // type, step and position extras, all set to 0.
                        ArrayList<VideoItem> videoItems = new ArrayList<>();
                        videoItems.add(new VideoItem("罗马音知识（课程片段）",2626));
                        VideoPlayList singleVideoPlayList = new VideoPlayList("课程片段", 0, videoItems);
                        Intent videoIntent = new Intent(mActivity, ActivityDirectVideoFullscreen.class);
                        videoIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", singleVideoPlayList);
                        videoIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
                        videoIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
                        videoIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
                        mActivity.startActivity(videoIntent);
                        break;
                    case 3:
                        new MaterialDialog.Builder(mActivity)
                                .title("外接键盘使用指导")
                                .content("如果您觉得通过手机键盘输入不方便，我们也提供外接键盘（蓝牙、有线）的输入支持。在键盘连接成功后，闯关模式可以支持全程键盘闯关。使用更加方便。\n" +
                                        "\n" +
                                        "另外，我们还支持了主流的安卓模拟器，如：网易MuMu等。您可以借助安卓模拟器，使用电脑键盘进行闯关练习。\n" +
                                        "\n" +
                                        "关于键盘的一点使用技巧：\n" +
                                        "A、空格与回车键都是提交答案，答对则是进入下一题。\n" +
                                        "B、只有长音符号需要输入，键盘上没有的符号都无需输入。键盘右上方“-”键可输入长音符号。\n" +
                                        "C、遇到选择题时选择可以点击1234或者ABCD进行答题。\n" +
                                        "D、在单词卡片出现时，可按下W播放单词，按下S播放例句。")
                                .positiveText("知道了")
                                .show();
                        break;
                    default:
                        break;
                }
            }
        })
                .show();
    }

    /**
     * 初级罗马音帮助
     */
    public void showRomajiIntroDialog(final Activity mActivity){
        // A single text dialog, without the list of options that showRomajiHelpDialog offers.
        new MaterialDialog.Builder(mActivity)
                .title("罗马音输入帮助")
                .content("直接通过键盘输入假名的罗马音即可。（等您学到教材阶段，会有更详细的帮助。）")
                .positiveText("知道了")
                .show();
    }

    /**
     * 初始化布局
     */
    private void initViews(final Context context) {

        // The context is kept for colour lookups and for the window service used when positioning
        // the key preview.
        this.context = context;
        converter = KeyboardHelper.getInstance();
        // Inflating with this view as root attaches the keyboard layout as children of this
        // FrameLayout, which the findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.keyboard, this);

        inputHintView = (TextView) findViewById(R.id.inputHintTextTextView);
        inputTextView = (TextView) findViewById(R.id.inputTextTextView);
        // Taps on the typed-text box are reported as onCharKey with the name "textview" and the
        // box's current text.
        inputTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewListener.onCharKey("textview", inputTextView.getText().toString());
            }
        });

        //初始化各个letterbutton
        letterLayout = (RelativeLayout) findViewById(R.id.keyboard_letter_layout);
        // letterLayout and bigInfoTextView together form the enlarged key preview that onPress
        // shows and onRelease hides again.
        bigInfoTextView = (TextView) findViewById(R.id.big_info_text);

        letterA = (KeyboardButton) findViewById(R.id.letter_a);
        letterB = (KeyboardButton) findViewById(R.id.letter_b);
        letterC = (KeyboardButton) findViewById(R.id.letter_c);
        letterD = (KeyboardButton) findViewById(R.id.letter_d);
        letterE = (KeyboardButton) findViewById(R.id.letter_e);

        letterF = (KeyboardButton) findViewById(R.id.letter_f);
        letterG = (KeyboardButton) findViewById(R.id.letter_g);
        letterH = (KeyboardButton) findViewById(R.id.letter_h);
        letterI = (KeyboardButton) findViewById(R.id.letter_i);
        letterJ = (KeyboardButton) findViewById(R.id.letter_j);

        letterK = (KeyboardButton) findViewById(R.id.letter_k);
        letterL = (KeyboardButton) findViewById(R.id.letter_l);
        letterM = (KeyboardButton) findViewById(R.id.letter_m);
        letterN = (KeyboardButton) findViewById(R.id.letter_n);
        letterO = (KeyboardButton) findViewById(R.id.letter_o);

        letterP = (KeyboardButton) findViewById(R.id.letter_p);
        letterQ = (KeyboardButton) findViewById(R.id.letter_q);
        letterR = (KeyboardButton) findViewById(R.id.letter_r);
        letterS = (KeyboardButton) findViewById(R.id.letter_s);
        letterT = (KeyboardButton) findViewById(R.id.letter_t);

        letterU = (KeyboardButton) findViewById(R.id.letter_u);
        letterV = (KeyboardButton) findViewById(R.id.letter_v);
        letterW = (KeyboardButton) findViewById(R.id.letter_w);
        letterX = (KeyboardButton) findViewById(R.id.letter_x);
        letterY = (KeyboardButton) findViewById(R.id.letter_y);

        letterZ = (KeyboardButton) findViewById(R.id.letter_z);

        spaceButton = (KeyboardButton) findViewById(R.id.space);
        enterButton = (KeyboardButton) findViewById(R.id.enter);
        nineKeyButton = (KeyboardButton) findViewById(R.id.nine_key);
        backButton =(KeyboardButton) findViewById(R.id.back);
        languageButton = (KeyboardButton) findViewById(R.id.language);
        helpButton = (KeyboardButton) findViewById(R.id.help);
        hideButton = (KeyboardButton) findViewById(R.id.hide);

        //设置完成、输入。删除的样式
        setupLetterButton(letterA, "a", "");
        setupLetterButton(letterB, "b", "");
        setupLetterButton(letterC, "c", "");
        setupLetterButton(letterD, "d", "");
        setupLetterButton(letterE, "e", "");

        setupLetterButton(letterF, "f", "");
        setupLetterButton(letterG, "g", "");
        setupLetterButton(letterH, "h", "");
        setupLetterButton(letterI, "i", "");
        setupLetterButton(letterJ, "j", "");

        setupLetterButton(letterK, "k", "");
        setupLetterButton(letterL, "l", "");
        setupLetterButton(letterM, "m", "");
        setupLetterButton(letterN, "n", "");
        setupLetterButton(letterO, "o", "");

        setupLetterButton(letterP, "p", "");
        setupLetterButton(letterQ, "q", "");
        setupLetterButton(letterR, "r", "");
        setupLetterButton(letterS, "s", "");
        setupLetterButton(letterT, "t", "");

        setupLetterButton(letterU, "u", "");
        setupLetterButton(letterV, "v", "");
        setupLetterButton(letterW, "w", "");
        setupLetterButton(letterX, "x", "");
        setupLetterButton(letterY, "y", "");

        setupLetterButton(letterZ, "z", "");

        setupLetterButton(spaceButton, "发音", "space");
        setupLetterButton(enterButton, "提交", "finish");
        enterButton.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        enterButton.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text));

        languageButton.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        languageButton.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text));
        // The ー key keeps an empty event name like the letters; onPress skips the preview for this
        // label.
        setupLetterButton(languageButton, "ー", "");

        // Delete shows an icon instead of a label, so its label is empty and only the event name
        // back identifies it.
        setupLetterButton(backButton, "", "back");
        backButton.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        backButton.setImageViewVisibility(true);
        backButton.setCardViewImage(R.drawable.keyboard_delete_icon);

        setupLetterButton(nineKeyButton, "", "nine_key");
        nineKeyButton.setImageViewVisibility(true);
        nineKeyButton.setCardViewImage(R.drawable.ic_change_keyboard_romaji);
        nineKeyButton.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));

        setupLetterButton(helpButton, "帮助", "help");
        helpButton.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        helpButton.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text));

        setupLetterButton(hideButton, "隐藏", "hide");
        hideButton.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        hideButton.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text));

        // Starts with the hint hidden, so the answer romaji is not shown until a caller enables
        // it.
        setHintVisible(false);

    }

    /**
     * 删除键被点击
     */
    private void deleteLastInputChar() {
        // Drops one character from the end, which may be a finished kana or a still-unconverted
        // letter, then recomputes the hint the same way onRelease does; on empty input nothing is
        // removed and the hint is rebuilt from an empty conversion.
        String newInputText = inputText;
        if (!TextUtils.isEmpty(newInputText))
            newInputText = newInputText.substring(0, newInputText.length() - 1);
        String convertedInputText = converter.convertText(newInputText);
        // The hint shows only the romaji still to type: with answer romaji "kagi" and input
        // converting to "ka", it shows "gi". A mismatch, or input that already covers the whole
        // answer, empties it.
        if (rightAnswerRomaji.startsWith(convertedInputText) && rightAnswerRomaji.length() > convertedInputText.length()) {
            inputHintView.setText(rightAnswerRomaji.substring(convertedInputText.length()));
        } else {
            inputHintView.setText("");
        }
        inputTextView.setText(newInputText);
        inputTextView.invalidate();
        inputHintView.invalidate();
        inputText = newInputText;
    }

    /**
     * 获取当前答案指定位置的字符，越界时取最后一个字符
     */
    private String getAnswerCharAt(int idx) {
        // Clamps past-the-end indexes to the last answer character, so answer "かぎ" with idx 5
        // yields "ぎ"; an empty answer would throw, which isInputEnabled prevents.
        if (idx >= rightAnswerKana.length())
            return rightAnswerKana.substring(rightAnswerKana.length() - 1);
        return rightAnswerKana.substring(idx, idx + 1);
    }

    private String getTrailingConsonants(String text) {
        // Walks back from the end while each character passes isSpecialText and returns that
        // suffix; for example, if only s and h pass, "あsh" yields "sh", and input ending in any
        // other character yields an empty string.
        int currentPosition = text.length();
        for (int i = text.length() - 1; i >= 0; i--) {
            if (converter.isSpecialText(text.substring(i, i + 1))) {
                currentPosition = i;
            } else {
                break;
            }
        }
        return text.substring(currentPosition);
    }

    private boolean isVowelAt(int idx) {
        // Looks up the answer character at idx, clamped like getAnswerCharAt, and applies the same
        // isKanaStart test that onRelease uses inline to choose the kana form.
        return converter.isKanaStart(getAnswerCharAt(idx));
    }

    private void setKeyboardLetter(String letter) {
        bigInfoTextView.setText(letter);
    }

    /**
     * 设置按下文字层的位置
     */
    private void positionLetterLayout(int x, int y) {

        // Reads the full display size, and every offset below is a fraction of it.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;


        // Half the screen height is treated as where the keyboard starts, and y is shifted by that
        // amount into the layout's coordinates.
        int keyboardLayoutHeight = screenHeight / 2;

        //文字位置设置
        int textLayoutLeft = x - screenWidth / 42;
        int textLayoutRight = textLayoutLeft + screenWidth / 7;
        int keypadHeightStartPosition = keyboardLayoutHeight ;
        int layoutAboveKeyboard = keypadHeightStartPosition ;
        Log.i("keyboard", "screenHeight = "+screenHeight+" layoutAboveKeyboard = "+layoutAboveKeyboard+" keypadHeightStartPosition = "+keypadHeightStartPosition);

        // Places the preview its own height plus 16 pixels above the touch point. The height
        // divides before multiplying, so on a 1080 x 1920 screen it is 1920/128*15 = 225 and the
        // width is 1080/7 = 154; a touch at x 500, y 1500 gives left 500 - 25 = 475 and top 1500 -
        // 960 - 16 - 225 = 299.
        int textLayoutTop = y - keypadHeightStartPosition-16 - screenHeight/128*15;

        int textLayoutbottom = textLayoutTop + screenHeight/128*15;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth / 7, screenHeight/128*15);
        params.setMargins(textLayoutLeft, textLayoutTop, textLayoutRight, textLayoutbottom);
        letterLayout.setLayoutParams(params);
    }

    private void setupLetterButton(KeyboardButton letterButton, String letterText, String eventText) {
        letterButton.setLetterText(letterText);
        letterButton.setCardOnTouchListener(this, eventText);
    }

    @Override
    public void onClick2(String code,String functionName) {

        if (!isInputEnabled())
            return;

        // Every event name reaches the callback: back first removes a character, finish changes
        // nothing here, and any other name, including the empty name of the letter keys, is
        // forwarded as it is with the current input.
        switch (functionName) {
            case "back":
                deleteLastInputChar();
                break;
            case "finish":
                break;
        }
        viewListener.onCharKey(functionName, inputText);
    }

    @Override
    public void onRelease(String code) {

        if (!isInputEnabled())
            return;

        // The space and hide labels return here, leaving both the input and the preview untouched.
        switch (code) {
            case "发音":
            case "隐藏":
                return;
        }

        // The preview shown by onPress is hidden on every other release, before the input changes.
        letterLayout.setVisibility(View.GONE);
        bigInfoTextView.setVisibility(View.GONE);

        String newInputText = "";
        // Characters that isSpecialText accepts are merged with the pending letters before them;
        // any other key is appended as typed.
        if (converter.isSpecialText(code)) {
            String inputTrailing = getTrailingConsonants(inputText);
            String inputString = inputTrailing + code;
            // The code aligns each input character with one answer character, so the answer
            // character at the index where the pending letters begin is the one being typed; with
            // no pending letters, lastIndexOf("") returns the input length. isKanaStart on that
            // character picks the kana form, and for ltsu or xtsu, true gives hiragana っ and false
            // gives katakana ッ.
            String answerChar = getAnswerCharAt(inputText.lastIndexOf(inputTrailing));
            boolean isVowel = converter.isKanaStart(answerChar);
            //check match
            String convertedString;
            // Tries the last three letters, then two, then one, each only while the result still
            // equals inputString, so the longest converting group wins; for example, pending "k"
            // plus key "a" gives "ka", which skips the three-letter try and reaches convertKey as
            // a two-letter group.
            if (inputString.length() == 4 && (inputString.equals("ltsu") || inputString.equals("xtsu"))) {
                convertedString = isVowel ? "っ" : "ッ";
            } else if (inputString.length() >= 3) {
                convertedString = inputString.substring(0, inputString.length() - 3)
                        + converter.convertKey(inputString.substring(inputString.length() - 3)
                        , primaryTable, secondaryTable, isVowel);
            } else {
                convertedString = inputString;
            }
            if (convertedString.equals(inputString) && inputString.length() >= 2) {
                convertedString = inputString.substring(0, inputString.length() - 2)
                        + converter.convertKey(inputString.substring(inputString.length() - 2)
                        , primaryTable, secondaryTable, isVowel);
            }
            if (convertedString.equals(inputString) && inputString.length() >= 1) {
                convertedString = inputString.substring(0, inputString.length() - 1)
                        + converter.convertKey(inputString.substring(inputString.length() - 1)
                        , primaryTable, secondaryTable, isVowel);
            }
            // An unchanged string means no group converted, so the key is simply appended and
            // stays pending.
            if (convertedString.equals(inputString)) {
                newInputText = inputText + code;
            } else {
                //ji、zu 有两种写法，答案本身是其中之一时沿用答案的写法
                switch (inputString) {
                    case "ji":
                        switch (answerChar) {
                            case "じ":
                            case "ぢ":
                            case "ジ":
                            case "ヂ":
                                convertedString = answerChar;
                                break;
                        }
                        break;
                    case "zu":
                        switch (answerChar) {
                            case "ず":
                            case "づ":
                            case "ズ":
                            case "ヅ":
                                convertedString = answerChar;
                                break;
                        }
                        break;
                }
                // lastIdx is where the pending suffix starts, so only that suffix is replaced by
                // the converted text and the earlier kana are kept; with input "あk", the result
                // replaces "k" after "あ".
                int lastIdx = inputText.lastIndexOf(inputTrailing);
                newInputText = inputText.substring(0, lastIdx) + convertedString;
            }
        } else {
            newInputText = inputText + code;
        }

        // Uses the same hint rule as deleteLastInputChar, applied to the new input.
        String convertedInputText = converter.convertText(newInputText);
        if (rightAnswerRomaji.startsWith(convertedInputText) && rightAnswerRomaji.length() > convertedInputText.length()) {
            inputHintView.setText(rightAnswerRomaji.substring(convertedInputText.length()));
        } else {
            inputHintView.setText("");
        }
        inputTextView.setText(newInputText);
        inputText = newInputText;
        inputTextView.invalidate();
        inputHintView.invalidate();

        // Reported after every release that gets this far, with the event name "submit" and the
        // full input, which may mix kana with pending letters.
        viewListener.onSpecialKey("submit", inputText);
    }

    @Override
    public void onPress(String letter, int x, int y) {

        if (!isInputEnabled())
            return;
        // No preview for the space, hide and ー labels; any other press moves the preview over the
        // touch point and shows the label enlarged.
        switch (letter){
            case "发音":
            case "隐藏":
            case "ー":
                break;
            default:
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);

                positionLetterLayout(x, y);

                bigInfoTextView.setVisibility(View.VISIBLE);
                letterLayout.setVisibility(View.VISIBLE);
                setKeyboardLetter(letter);
                break;
        }

    }

    @Override
    public void onLongPress(String functionName) {


        if (!isInputEnabled())
            return;

        // Only a long press on back acts: it clears the input, which clearInput reports if there
        // was any, then sends onWordKey with the now empty text; the fall-through into default
        // only breaks.
        switch (functionName){
            case "back":
                clearInput();
                viewListener.onWordKey(functionName, inputText);
            default:
                break;

        }
    }
}
