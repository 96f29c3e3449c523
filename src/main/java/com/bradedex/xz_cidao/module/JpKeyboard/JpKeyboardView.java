/*
 * Implements a flick-input kana keyboard on top of the platform KeyboardView, with a guided typing
 * mode. The framework's onPress callback records the pressed key through handlePress. onTouchEvent
 * then tracks the finger to choose a swipe direction, and on release handleRelease turns the key
 * and direction into a KeyboardCallback event before cancelPress clears the touch state. In guided
 * mode, TypingSequence turns the input field's text into a list of key-and-direction steps. It
 * highlights each step in turn, and onDraw shades everything but the highlighted key.
 * loadKeyboards and setListener must run before switchKeyboard or either preview method, because
 * both depend on the loaded keyboards and on the listener.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bradedex.xz_cidao.R;

import java.util.ArrayList;

/**
 * 日文假名键盘，隐藏按键预览气泡
 * 键盘按键功能：
 * 1. 删除按键：点击，向前删除一个假名，长按，触发整词删除
 * 2. 输入按键：点击或滑动，提交按键对应方向的字符
 * <p>
 */
final class JpKeyboardView extends KeyboardView {
    /**
     * The current guided-typing run, replaced by each start call and set to null by its own
     * finish().
     */
    private TypingSequence typingSequence;

    private Context context;
    private Keyboard hiraganaKeyboard;
    /**
     * Both are built by loadKeyboards; TypingSequence searches them directly whichever one is on
     * screen.
     */
    private Keyboard katakanaKeyboard; //两个键盘类

    private static final String TAG = "JpKeyboardView"; // Log tag

    final static int SHADE_COLOR = 0x7F404040; // 阴影颜色
    /**
     * Function-key codes are negative, matching the keyboard XML; handleRelease relies on that
     * sign to separate them from character keys.
     */
    private static final int KEY_CODE_CONVERT = -100;
    private static final int KEY_CODE_SECONDARY = -103;
    private static final int KEY_CODE_MODIFIER = -1000;
    /**
     * Marks a flick slot with no character: codesToChars drops it, and a swipe toward it falls
     * back to CENTER.
     */
    private static final int KEY_CODE_IGNORE = -10;
    /**
     * Also the "nothing pressed / nothing highlighted" value, and what codeForDirection and
     * primaryCodeOf return when they find nothing.
     */
    private static final int NO_KEY = -1;
    /**
     * After 550 ms the direction comes from where the finger is inside the key rather than from
     * the angle of travel.
     */
    private static final long SWIPE_TIMEOUT_MS = 550;
    /**
     * Moves within the first 50 ms of a touch are rejected and never reach the framework.
     */
    private static final long MIN_SWIPE_INTERVAL_MS = 50;
    /**
     * Holding delete this long triggers a whole-word delete instead of a single one.
     */
    private static final int LONG_PRESS_DELAY_MS = 500;
    /**
     * A release within 40 ms of the last accepted one is dropped.
     */
    private static final long REPEAT_INTERVAL_MS = 40;

    /**
     * 修饰码的顺序排列
     */
    static final int[] MODIFIER_FLAGS = new int[]{2, 16, 4, 8};

    /**
     * True from startPreview until finish(); the TypingSequence constructor can clear it first. It
     * gates touch filtering, highlight drawing and the long-press action.
     */
    private boolean sequencePlaying; //是否在模拟输入中
    /**
     * When false, onTouchEvent refuses every event, and press, release and cancel handling return
     * early.
     */
    private boolean enabled = true;
    /**
     * Set by the long-press runnable; handleRelease sends a single delete only while this is
     * false.
     */
    private boolean longPressed;
    /**
     * Primary code of the key under the finger, set on press and reset to NO_KEY after every
     * release; positive for character keys, negative for function keys.
     */
    private int pressedCode = NO_KEY; //点击的按键的键值

    /**
     * Start point and time of the current touch, used on each move to measure travel distance and
     * duration; both are cleared when the touch ends.
     */
    private PointF touchDownPoint; //手指按下的 初始坐标
    private long touchDownTime; //手指按下时的时间戳
    /**
     * Direction of the current flick, read at release to choose the character or modifier.
     */
    private MotionDirection swipeDirection = MotionDirection.CENTER;

    /**
     * Shared by every draw helper, so each helper sets its colour before drawing; clearKeyArea
     * restores the transfer mode it changes.
     */
    private Paint paint; //绘图类
    /**
     * Set by startSecondaryPreview and cleared only by resetSecondaryMode. While it is set, the
     * secondary and convert keys also accept touches and stay unshaded.
     */
    private boolean secondaryMode = false; //正在输入的是不是第二指示键
    /**
     * Once travel passes the threshold, direction tracking continues even if the finger comes back
     * near its start point.
     */
    private boolean hasSwiped; //已判定为滑动

    /**
     * Key and direction that the guided sequence expects next, set by showStep or highlightDelete.
     */
    private int highlightCode = NO_KEY; //高亮按键的键值
    private MotionDirection highlightDirection = MotionDirection.CENTER;
    private KeyboardCallback listener;
    /**
     * Created on each delete press; stopLongPressCheck needs it non-null.
     */
    private Handler handler; // long press

    /**
     * Posted LONG_PRESS_DELAY_MS after a delete press and removed by stopLongPressCheck if the key
     * is released earlier.
     */
    private Runnable longPressRunnable = new Runnable() {
        public void run() {
            //如果当前是在自动输入，不触发长按
            if (isSequenceActive()) {
                return;
            }
            longPressed = true;
            if (listener != null) {
                listener.onDelete(true);
                stopLongPressCheck();//避免 抬起时再次触发 handleRelease
                // stopLongPressCheck has just reset longPressed, so clearing pressedCode is what
                // keeps the later release from matching the delete key a second time.
                pressedCode = NO_KEY;
                invalidate();
            }

        }
    };
    /**
     * Time of the last accepted release; -1 means none yet, so the first release is never
     * debounced.
     */
    private long lastRepeatTime = -1;

    public JpKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Without this, onPress never reaches handlePress and no key is ever recorded.
        setupListener();
    }

    /**
     * Construct keyboard from XML
     */
    public JpKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        setupListener();
    }

    /**
     * 关闭按键预览，利用按下事件记录按键并启动删除键的长按检测
     */
    private void setupListener() {
        setPreviewEnabled(false);
        // Only onPress is used; characters and function keys are sent from handleRelease on touch
        // end, so the remaining callbacks are empty.
        OnKeyboardActionListener myActionListener = new OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {
                handlePress(primaryCode);
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
            }

            @Override
            public void onRelease(int i) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        };
        setOnKeyboardActionListener(myActionListener);
    }

    /**
     * 加载两个假名键盘
     *
     * @param displayWidth  宽度，像素
     * @param displayHeight 高度，像素
     */
    public void loadKeyboards(int displayWidth, int displayHeight) {
        // Builds both keyboards at the given pixel size but puts neither on the view;
        // switchKeyboard does that.
        hiraganaKeyboard = new Keyboard(context, R.xml.keyboard_jp_hiragana,
                0, displayWidth, displayHeight);
        katakanaKeyboard = new Keyboard(context, R.xml.keyboard_jp_katakana,
                0, displayWidth, displayHeight);
    }

    /**
     * 按输入框当前内容开始模拟输入演示
     */
    void startPreview() {
        // TypingSequence may clear sequencePlaying while it is being built (null text or an
        // unmatched character), in which case start() shows nothing.
        if (listener != null) {//如果有输入框监听，可以获取输入框文字时
            sequencePlaying = true;
            String current_content = listener.currentText();
            typingSequence = new TypingSequence(current_content);
            typingSequence.start();
        }
    }

    /**
     * Same as startPreview, but secondaryMode is set first, so the constructor keeps the sequence
     * active when it meets an unmatched character.
     */
    void startSecondaryPreview() {
        if (listener != null) {//如果有输入框监听，可以获取输入框文字时
            sequencePlaying = true;
            secondaryMode = true;
            String current_content = listener.currentText();
            typingSequence = new TypingSequence(current_content);
            typingSequence.start();
        }
    }

    /**
     * 键盘使能函数
     *
     * @param flag 是否允许输入
     */
    void setEnabledFlag(boolean flag) {
        this.enabled = flag;
    }

    /**
     * 设置键盘事件回调
     *
     * @param listener 回调
     */
    void setListener(KeyboardCallback listener) {
        this.listener = listener;
    }

    /**
     * 切换平假名/片假名键盘
     *
     * @param t 键盘枚举
     */
    void switchKeyboard(KeyboardType t) {

        // A null type is ignored, and the keyboard is only replaced when it actually changes.
        if (t == null) {
            return;
        }
        Keyboard currentKeyboard = getKeyboard();
        switch (t) {
            case HIRAGANA:
                if (currentKeyboard != hiraganaKeyboard) {
                    setKeyboard(hiraganaKeyboard);
                }
                break;
            case KATAKANA:
                if (currentKeyboard != katakanaKeyboard) {
                    setKeyboard(katakanaKeyboard);
                }
                break;
        }
    }

    /**
     * 绘制按下背景、滑动方向与分隔线，模拟输入时绘制高亮按键与灰色蒙层
     *
     * @param canvas 绘图类
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The highlight image and pressed background are painted before super.onDraw so the key
        // labels appear on top of them.
        if (isSequenceActive()) { // 1. 高亮显示当前按键
            drawHighlightBitmap(canvas, highlightCode, highlightDirection);
        }
        if (pressedCode != NO_KEY) { // 2. 绘制按键背景与箭头
            drawKeyBackground(canvas, pressedCode);
        }
        // Arrows are drawn only for character keys (positive codes) and the modifier key.
        if (pressedCode > 0 || pressedCode == KEY_CODE_MODIFIER) {
            if (swipeDirection != null && swipeDirection != MotionDirection.CENTER) {
                drawSwipeArrow(canvas, pressedCode, swipeDirection);
            }
        }

        super.onDraw(canvas);

        // Separator lines run along the inner edges of the side columns. Example: a 1080x600 view,
        // convert key 180 wide, delete key 120 high and done key 180x120 gives left=180,
        // right=900, top=60, bottom=540. Both lines then run from y=58 to y=542. A key that is
        // absent leaves its coordinate at 0.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        for (Keyboard.Key k : getKeyboard().getKeys()) {
            // Keys with no codes count as code 0 and match none of the cases.
            int keyCode = k.codes.length > 0 ? k.codes[0] : 0;
            switch (keyCode) {
                case KEY_CODE_CONVERT:
                    left = k.width;
                    break;
                case Keyboard.KEYCODE_DELETE:
                    top = k.height / 2;
                    break;
                case Keyboard.KEYCODE_DONE:
                    right = this.getWidth() - k.width;
                    bottom = this.getHeight() - k.height / 2;
                    break;
            }
        }
        paint.setColor(Color.parseColor("#E0E0E0"));
        //左边竖线
        canvas.drawLine(left, top - 2, left, bottom + 2, paint);
        //右边竖线
        canvas.drawLine(right, top - 2, right, bottom + 2, paint);

        // Drawn after super.onDraw so the shade also covers the labels of every other key.
        if (isSequenceActive()) { // 3. 清除高亮区域以外的遮挡区域
            clearKeyArea(canvas, highlightCode);
        }

    }

    /**
     * 直接处理屏幕触碰事件，包括单击、长按、滑动，我们没使用 Android 自带的长按检测
     *
     * @return 点击结果
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Returning without calling super means the framework never sees the touch, so no key
        // press fires.
        if (!isInputEnabled()) {
            return false;
        }
        // In guided mode a touch-down outside the highlighted key is rejected; secondary mode also
        // accepts the secondary and convert keys. If the highlighted key is not on the current
        // keyboard, the touch passes through.
        if (isSequenceActive() && me.getAction() == MotionEvent.ACTION_DOWN) {
            Keyboard.Key k = findKey(highlightCode);
            if (k != null) {
                RectF rect = new RectF(k.x, k.y, k.x + k.width, k.y + k.height);
                PointF point = new PointF(me.getX(), me.getY());
                if (secondaryMode) {//如果当前是 二级指示键
                    Keyboard.Key second = findKey(KEY_CODE_SECONDARY);
                    RectF secondRect = new RectF(second.x, second.y, second.x + second.width, second.y + second.height);
                    Keyboard.Key convert = findKey(KEY_CODE_CONVERT);
                    RectF convertRect = new RectF(convert.x, convert.y, convert.x + convert.width, convert.y + convert.height);
                    if (!rect.contains(point.x, point.y) && !secondRect.contains(point.x, point.y) && !convertRect.contains(point.x, point.y)) {
                        return false;
                    }
                } else {
                    if (!rect.contains(point.x, point.y)) {
                        return false;
                    }
                }
            }
        }

        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN: // 触摸起始
                // Saved here because pressedCode is set only when super.onTouchEvent fires onPress
                // below.
                touchDownPoint = new PointF(me.getX(), me.getY());
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE: //触摸移动
                PointF currentPoint = new PointF(me.getX(), me.getY());
                float d = distance(touchDownPoint, currentPoint);
                // With no pressed key, findKey returns null and the move is consumed without
                // reaching the framework.
                Keyboard.Key k = findKey(pressedCode);
                if (k == null) {
                    return true;
                }
                RectF keyRect = keyRect(k);
                // Travel threshold is 30% of the larger key side; for a 150x120 key that is 45 px.
                float minimumSwipeDistance = Math.max(keyRect.width(), keyRect.height()) * 0.3f;

                if (hasSwiped || (d > minimumSwipeDistance)) {
                    hasSwiped = true;
                    float centerX = k.x + k.width / 2;
                    float centerY = k.y + k.height / 2;
                    PointF centerPoint = new PointF(centerX, centerY);
                    float d2 = distance(currentPoint, centerPoint);
                    // Within 10% of the smaller key side from the key centre (12 px for 150x120)
                    // counts as no swipe.
                    if (d2 < Math.min(keyRect.width(), keyRect.height()) * 0.1f) {
                        swipeDirection = MotionDirection.CENTER;
                    } else {
                        long touchDuration = System.currentTimeMillis() - touchDownTime;
                        if (touchDuration > SWIPE_TIMEOUT_MS) { // the touch is slow, check the key it's in
                            // Slow gesture: the direction is the diagonal triangle of the key that
                            // holds the finger, so the user can drift into a slot.
                            swipeDirection = directionInRect(keyRect, currentPoint);
                        } else {
                            if (touchDuration < MIN_SWIPE_INTERVAL_MS) { //the touch is too fast
                                return false;
                            }
                            // Fast gesture: the direction comes from the angle between the down
                            // point and the current point.
                            swipeDirection = swipeDirectionFromPoints(touchDownPoint.x, touchDownPoint.y, currentPoint.x, currentPoint.y);
                        }
                        // A slot marked KEY_CODE_IGNORE has no character, so swiping toward it
                        // acts as a tap.
                        if (codeForDirection(k, swipeDirection) == KEY_CODE_IGNORE) {
                            swipeDirection = MotionDirection.CENTER;
                        }
                    }
                    // Redraws so the arrow follows the new direction.
                    invalidate();
                }
                break;
            // Any action other than down or move ends the gesture. handleRelease must run before
            // cancelPress, because it reads pressedCode and swipeDirection, which cancelPress
            // resets.
            default: // 触摸结束
                touchDownPoint = null;
                hasSwiped = false;
                touchDownTime = 0;
                handleRelease();
                cancelPress();
                break;
        }
        // The framework still receives the event so it can detect the key and call onPress.
        return super.onTouchEvent(me);
    }

    /**
     * 用户点击按键后
     *
     * @param primaryCode 按键码
     */
    private void handlePress(int primaryCode) {
        if (!isInputEnabled()) {
            return;
        }

        // Only records the key here; the character or action is sent on release, when the swipe
        // direction is known.
        pressedCode = primaryCode;
        if (primaryCode == Keyboard.KEYCODE_DELETE) { //如果是删除键做个计时器，用来判断是否长按
            // A new Handler on the calling thread; the runnable fires unless cancelPress removes
            // it first.
            handler = new Handler();
            handler.postDelayed(longPressRunnable, LONG_PRESS_DELAY_MS);
        }
    }

    /**
     * key released
     */
    private void handleRelease() {
        if (!isInputEnabled()) {
            return;
        }

        //防抖动
        long t = System.currentTimeMillis();
        // Debounce example: a release accepted at t=1000 makes one at 1030 be dropped (30 < 40),
        // while one at 1045 is accepted. Dropped releases do not move lastRepeatTime.
        if (lastRepeatTime > 0 && t - lastRepeatTime < REPEAT_INTERVAL_MS) {
            return;
        }
        lastRepeatTime = t;

        boolean advanceSequence = true; //提示不可滑动时不推进帮助序列
        boolean enterHandled = false; //回车已处理时不推进帮助序列
        if (pressedCode < 0) {//功能按键的代码是负数
            if (!longPressed && pressedCode == Keyboard.KEYCODE_DELETE) {
                if (listener != null) {
                    listener.onDelete(false);
                }
            } else if (pressedCode == Keyboard.KEYCODE_DONE) {
                if (listener != null) {
                    listener.onEnter();
                    enterHandled = true;
                }
            } else if (pressedCode == KEY_CODE_CONVERT) {
                if (listener != null) {
                    listener.onConvert();
                }
            } else if (pressedCode == KEY_CODE_SECONDARY) {
                if (listener != null) {
                    listener.onToggleSecondary();
                }
            } else if (pressedCode == KEY_CODE_MODIFIER) //点击修饰符
            {
                if (listener != null) {
                    // VOICELESS_SOUND stays the result only for a BOTTOM swipe, which no case
                    // below changes.
                    ModifierType modifier_type = ModifierType.VOICELESS_SOUND;
                    // In guided mode a swiped modifier press shows a toast and sends nothing, and
                    // the sequence does not advance.
                    if (isSequenceActive() && swipeDirection != MotionDirection.CENTER) {
                        Toast.makeText(context, "帮助模式下该键不可滑动", Toast.LENGTH_SHORT).show();
                        advanceSequence = false;
                    } else {
                        switch (swipeDirection) {
                            case LEFT:
                                modifier_type = ModifierType.VOICED_SOUND;
                                break;
                            case TOP:
                                modifier_type = ModifierType.PROMOTED_SOUND;
                                break;
                            case RIGHT:
                                modifier_type = ModifierType.SEMI_VOICED_SOUND;
                                break;
                            case CENTER:
                                modifier_type = ModifierType.AUTO;
                                break;
                            default:
                                break;
                        }
                        listener.onModifier(modifier_type);
                    }
                }
            }

        } else {//输入键：按滑动方向取字符
            // Character key. previewChar is the code in the swiped slot cast to char. primaryChar
            // is the first code that is not KEY_CODE_IGNORE, and the list holds every such code in
            // slot order.
            Keyboard.Key k = findKey(pressedCode);
            if (k == null) {
                return;
            }
            Character c = intToChar(codeForDirection(k, swipeDirection));
            if (listener != null) {
                ArrayList<Character> codes = codesToChars(k.codes);
                if (codes.isEmpty()) {
                    return;
                }
                listener.onCharCommitted(c, codes.get(0), codes);
            }
        }
        // Guided-mode stepping: a delete release shows the expected step again, a press that
        // matches the highlighted key and direction moves on, and any other press highlights the
        // delete key instead.
        if (isSequenceActive() && advanceSequence && !enterHandled) { // 帮助序列继续下一步
            if (typingSequence == null) {
                return;
            }
            // In secondary mode the convert key may be used freely without affecting the current
            // step.
            if (secondaryMode && pressedCode == KEY_CODE_CONVERT) {
                return;
            }
            if (pressedCode == Keyboard.KEYCODE_DELETE) {
                typingSequence.showCurrent();
            } else if (typingSequence.isAtCurrent()) {
                typingSequence.advance();
            } else {
                typingSequence.highlightDelete();
            }
        }
        // Reset here too, so a later release cannot reuse a stale direction.
        swipeDirection = MotionDirection.CENTER;
    }

    /**
     * key released
     */
    private void cancelPress() {
        if (!isInputEnabled()) {
            return;
        }

        // The long-press timer is only posted for delete, so only then is there a pending runnable
        // and a handler to cancel.
        if (pressedCode == Keyboard.KEYCODE_DELETE) {
            stopLongPressCheck();
        }
        // Clearing the pressed key also stops onDraw from painting its background and arrow on the
        // next redraw.
        pressedCode = NO_KEY;
        swipeDirection = MotionDirection.CENTER;
    }

    private void stopLongPressCheck() {
        longPressed = false;
        // Needs handler to be non-null, which only a delete press guarantees.
        handler.removeCallbacks(longPressRunnable);
    }

    private int charToInt(Character c) {
        return c.charValue();
    }

    private Character intToChar(int n) {
        // Casting keeps the low 16 bits, so negative codes become large char values.
        return (char) n;
    }

    /**
     * Keeps slot order and drops ignore markers; codes {a, -10, b, c, d} give [a, b, c, d].
     */
    private ArrayList<Character> codesToChars(int[] codes) {
        ArrayList<Character> result = new ArrayList<>();
        for (int code : codes) {
            if (code != KEY_CODE_IGNORE) {
                result.add(intToChar(code));
            }
        }
        return result;
    }

    /**
     * 按两条对角线划分按键区域，判断点所在的方向
     */
    private MotionDirection directionInRect(RectF rect, PointF point) {
        PointF topLeft = new PointF(rect.left, rect.top);
        PointF topRight = new PointF(rect.right, rect.top);
        PointF bottomLeft = new PointF(rect.left, rect.bottom);
        PointF bottomRight = new PointF(rect.right, rect.bottom);
        LineInterpolator leftToRightLine = new LineInterpolator(topRight, bottomLeft);
        LineInterpolator rightToLeftLine = new LineInterpolator(topLeft, bottomRight);

        // X of each diagonal at the finger's height; comparing point.x with them tells which side
        // of each line the finger is on.
        float ltrLineX = leftToRightLine.interpolateX(point.y);
        float rtlLineX = rightToLeftLine.interpolateX(point.y);

        boolean rightToLeft = point.x < rtlLineX;

        boolean leftEdge = point.x < ltrLineX;
        boolean bottomEdge = point.x > ltrLineX;
        boolean rightEdge = point.x > rtlLineX;

        if (leftEdge && rightToLeft) {
            return MotionDirection.LEFT;
        } else if (leftEdge && rightEdge) {
            return MotionDirection.TOP;
        } else if (bottomEdge && rightEdge) {
            return MotionDirection.RIGHT;
        } else if (bottomEdge && rightToLeft) {
            return MotionDirection.BOTTOM;
        } else {
            return MotionDirection.CENTER;
        }
    }

    private float distance(PointF point1, PointF point2) {
        // A missing point counts as no distance, so a move without a recorded start never passes
        // the swipe threshold.
        if (point1 == null || point2 == null) {
            return 0.0f;
        }
        return (float) Math.sqrt(
                Math.pow(point1.x - point2.x, 2) +
                        Math.pow(point1.y - point2.y, 2));
    }

    private Keyboard.Key findKey(int keyCode) {
        return findKeyIn(getKeyboard(), keyCode);
    }

    @Nullable
    private Keyboard.Key findKeyIn(Keyboard keyboard, int keyCode) {
        if (keyCode == NO_KEY) {
            return null;
        }
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.codes.length > 0 && k.codes[0] == keyCode) {
                return k;
            }
        }
        return null;
    }

    /**
     * Codes are laid out as [centre, left, top, right, bottom]. A key with fewer than five codes
     * yields NO_KEY for every direction, including CENTER.
     */
    private int codeForDirection(Keyboard.Key key, MotionDirection direction) {
        if (key.codes.length < 5) {
            return NO_KEY;
        }
        switch (direction) {
            case LEFT:
                return key.codes[1];
            case TOP:
                return key.codes[2];
            case RIGHT:
                return key.codes[3];
            case BOTTOM:
                return key.codes[4];
            case CENTER:
                return key.codes[0];
            default:
                return NO_KEY;
        }
    }

    /**
     * 判断 keyCode在key中的位置
     *
     * @param key     按键
     * @param keyCode 指定按键码
     * @return 方向
     */
    private MotionDirection directionOfCode(Keyboard.Key key, int keyCode) {
        int[] keyCodes = key.codes;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                if (i == 0) {
                    return MotionDirection.CENTER;
                } else if (i == 1) {
                    return MotionDirection.LEFT;
                } else if (i == 2) {
                    return MotionDirection.TOP;
                } else if (i == 3) {
                    return MotionDirection.RIGHT;
                } else if (i == 4) {
                    return MotionDirection.BOTTOM;
                }
            }
        }
        return MotionDirection.CENTER;
    }

    private RectF keyRect(Keyboard.Key key) {
        return new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
    }

    /**
     * 查找含有指定码的按键，返回该按键的主键值
     */
    private int primaryCodeOf(Keyboard keyboard, int code) {
        if (keyboard == null) {
            return NO_KEY;
        }
        for (Keyboard.Key key : keyboard.getKeys()) {
            for (int c : key.codes) {
                if (c == code) {
                    return key.codes[0];
                }
            }
        }
        return NO_KEY;
    }

    /**
     * 滑动角度，水平向右为 0 度，逆时针增加，范围 [0, 360)
     */
    private double swipeAngle(float startX, float startY, float endX, float endY) {
        return ((Math.atan2(startY - endY, endX - startX) + Math.PI) * 180.0 / Math.PI + 180.0) % 360.0;
    }

    /**
     * Example: an angle of 90 falls in the up bucket and gives TOP; 180 falls through to left.
     */
    private MotionDirection swipeDirectionFromPoints(float startX, float startY, float endX, float endY) {
        double angle = swipeAngle(startX, startY, endX, endY);
        switch (SwipeDirection.get(angle)) {
            case up:
                return MotionDirection.TOP;
            case left:
                return MotionDirection.LEFT;
            case down:
                return MotionDirection.BOTTOM;
            case right:
                return MotionDirection.RIGHT;
            default:
                return MotionDirection.CENTER;
        }
    }

    /**
     * Flat fill under the pressed key, painted before the labels.
     */
    private void drawKeyBackground(Canvas canvas, int keyCode) {
        if (keyCode == NO_KEY) {
            return;
        }
        Keyboard.Key k = findKey(keyCode);
        if (k == null) {
            return;
        }
        Rect rect = new Rect(k.x, k.y, k.x + k.width, k.y + k.height);
        paint.setColor(0xFFDBE1E1);
        canvas.drawRect(rect, paint);
    }

    /**
     * 显示放大的按键底图
     *
     * @param canvas    画布
     * @param keyCode   高亮按键代码代码
     * @param direction 方向代码
     */
    private void drawHighlightBitmap(Canvas canvas, int keyCode, MotionDirection direction) {
        if (keyCode == NO_KEY) {
            return;
        }
        Keyboard.Key k = findKey(keyCode);
        if (k == null) {
            return;
        }
        int resId;
        Resources r = getResources();
        Bitmap bitmap;
        switch (direction) {
            case LEFT:
                resId = R.drawable.keyboard_jp_highlight_left;
                bitmap = BitmapFactory.decodeResource(r, resId);
                break;
            case TOP:
                resId = R.drawable.keyboard_jp_highlight_top;
                bitmap = BitmapFactory.decodeResource(r, resId);
                break;
            case RIGHT:
                resId = R.drawable.keyboard_jp_highlight_right;
                bitmap = BitmapFactory.decodeResource(r, resId);
                break;
            case BOTTOM:
                resId = R.drawable.keyboard_jp_highlight_bottom;
                bitmap = BitmapFactory.decodeResource(r, resId);
                break;
            default:
                resId = R.drawable.keyboard_jp_highlight_center;
                bitmap = BitmapFactory.decodeResource(r, resId);
                break;
        }
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect bbox = new Rect(k.x, k.y, k.x + k.width, k.y + k.height);
        src.offset(bbox.centerX() - src.centerX() - 1, bbox.centerY() - src.centerY() + 1);

        canvas.drawBitmap(bitmap, null, src, paint);

    }

    /**
     * Shade is drawn into an offscreen layer and the highlighted key is cut out with CLEAR;
     * restoring the layer composites the shade with that hole. In secondary mode the secondary
     * key's column is also cut, from the top of the view down to that key's bottom edge.
     */
    private void clearKeyArea(Canvas canvas, int _keyCode) {
        if (_keyCode == NO_KEY) {
            return;
        }
        Keyboard.Key key = findKey(_keyCode);
        if (key == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int saved = canvas.saveLayer(0, 0, width, height, paint, Canvas.ALL_SAVE_FLAG);
        paint.setColor(SHADE_COLOR);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(new RectF(key.x, key.y, key.x + key.width, key.y + key.height), paint);
        if (secondaryMode) {
            Keyboard.Key modifier = findKey(KEY_CODE_SECONDARY);
            canvas.drawRect(new RectF(modifier.x, 0, modifier.x + modifier.width, modifier.y + modifier.height), paint);
        }
        // Restored before the next draw because the paint is shared; otherwise later draws would
        // erase instead of paint.
        paint.setXfermode(null);
        canvas.restoreToCount(saved);
    }

    /**
     * Fills a triangle from the key centre to the two corners on the swipe side; RIGHT on key
     * (0,0,180,120) gives (90,60), (180,0), (180,120). The paint's style is left as FILL.
     */
    private void drawSwipeArrow(Canvas canvas, int keyCode, MotionDirection direction) {
        if (keyCode == NO_KEY || direction == MotionDirection.CENTER) {
            return;
        }
        Keyboard.Key key = findKey(keyCode);
        if (key == null) {
            return;
        }
        float centerX = key.x + key.width / 2;
        float centerY = key.y + key.height / 2;
        PointF center = new PointF(centerX, centerY);
        PointF side1 = new PointF();
        PointF side2 = new PointF();
        int left = key.x;
        int top = key.y;
        int right = key.x + key.width;
        int bottom = key.y + key.height;

        switch (direction) {
            case LEFT:
                side1.x = side2.x = left;
                side1.y = top;
                side2.y = bottom;
                break;
            case TOP:
                side1.x = left;
                side2.x = right;
                side1.y = side2.y = top;
                break;
            case RIGHT:
                side1.x = side2.x = right;
                side1.y = top;
                side2.y = bottom;
                break;
            case BOTTOM:
                side1.x = left;
                side2.x = right;
                side1.y = side2.y = bottom;
                break;
            default:
                break;
        }
        paint.setColor(0xF24FB6AC);
        paint.setStyle(Paint.Style.FILL);
        Path p = new Path();
        p.moveTo(center.x, center.y);
        p.lineTo(side1.x, side1.y);
        p.lineTo(side2.x, side2.y);
        p.close();
        canvas.drawPath(p, paint);
    }

    boolean isKeyboardShown() {
        return getVisibility() == VISIBLE;
    }

    void showKeyboard() {
        setVisibility(VISIBLE);
    }

    void hideKeyboard() {
        // GONE rather than INVISIBLE, so the view also gives up its layout space.
        setVisibility(GONE);
    }

    boolean isInputEnabled() {
        return enabled;
    }

    boolean isSequenceActive() {
        return sequencePlaying;
    }

    /**
     * The only place that ends secondary mode; finish() leaves it set.
     */
    void resetSecondaryMode() {
        this.secondaryMode = false;
    }

    enum KeyboardType {HIRAGANA, KATAKANA}

    /**
     * handleRelease maps modifier-key swipes onto these: left, top, right and centre pick the
     * first four cases below, and bottom keeps VOICELESS_SOUND.
     */
    enum ModifierType {
        VOICED_SOUND,
        SEMI_VOICED_SOUND,
        PROMOTED_SOUND,
        VOICELESS_SOUND,
        AUTO
    }

    private enum MotionDirection {LEFT, TOP, RIGHT, BOTTOM, CENTER}

    /**
     * Every output of the view goes through this interface. The return value of onDelete is not
     * read, and onSequenceEnd is only called with true, from finish().
     */
    interface KeyboardCallback {
        void onCharCommitted(Character previewChar,
                             Character primaryChar,
                             ArrayList<Character> secondaryChars);

        void onConvert();

        void onToggleSecondary();

        void onModifier(ModifierType modifierType);

        boolean onDelete(boolean doWordDelete);

        void onEnter();

        void onSequenceEnd(boolean fullPlayed);

        /**
         * 模拟输入时获取输入框内容
         */
        String currentText();
    }

    /**
     * Angle buckets use inclusive lower and exclusive upper bounds: 45 is up, 135 falls to left,
     * 225 is down and 315 is right.
     */
    private enum SwipeDirection {
        up, down, left, right;

        static SwipeDirection get(double degree) {
            if (inRange(degree, 45.0f, 135.0f)) {
                return up;
            } else if (inRange(degree, 0.0f, 45.0f) ||
                    inRange(degree, 315.0f, 360.0f)) {
                return right;
            } else if (inRange(degree, 225.0f, 315.0f)) {
                return down;
            } else {
                return left;
            }
        }

        private static boolean inRange(double degree, float from, float to) {
            return degree >= from && degree < to;
        }
    }

    private class LineInterpolator {
        private PointF start;
        private PointF end;

        LineInterpolator(PointF start, PointF end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Solves the line for x at a given y; the line must not be horizontal (start.y != end.y),
         * or the division produces infinity or NaN.
         */
        float interpolateX(float y) {
            float k = (y - start.y) / (end.y - start.y);
            return k * (end.x - start.x) + start.x;
        }
    }

    private class CoreRect extends RectF {

        /**
         * Each "loss" is negative (width minus 2.5x width, halved), so the rect grows to 2.5x its
         * size around the same centre; a 100x80 rect becomes 250x200.
         */
        CoreRect(RectF originRect) {
            super(originRect);
            float widthLoss = (originRect.width() - originRect.width() * 2.5f) / 2.0f;
            float heightLoss = (originRect.height() - originRect.height() * 2.5f) / 2.0f;

            this.left = originRect.left + widthLoss;
            this.top = originRect.top + heightLoss;
            this.right = originRect.right - widthLoss;
            this.bottom = originRect.bottom - heightLoss;
        }
    }

    /**
     * 模拟输入：依次高亮输入文字所需的按键
     */
    private class TypingSequence {
        private ArrayList<SequenceStep> steps;
        private int index;
        private String text;

        TypingSequence(String text) {
            this.text = text;
            this.steps = new ArrayList<>();
            this.index = 0;
            if (this.text == null) {
                // With null text no steps are built, and start() does nothing because the sequence
                // is now inactive.
                sequencePlaying = false;
                return;
            }
            char[] chars = this.text.toCharArray();
            for (char c : chars) {
                KanaTool.KanaChar kana = KanaTool.of(c).withContext(context);
                // The key is looked up by the character's voiceless form; sound changes are added
                // afterwards as modifier presses.
                int code = charToInt(kana.getVoicelessChar());

                // 假名类型 2 使用平假名键盘，其余使用片假名键盘
                Keyboard k = (kana.getKanaType() != 2)
                        ? katakanaKeyboard
                        : hiraganaKeyboard;
                // Finds the key holding the character in any slot, then that key's primary code,
                // which is what onPress reports and what the touch checks compare against.
                int keyCode = primaryCodeOf(k, code);
                Keyboard.Key key = findKeyIn(k, keyCode);
                // An unmatched character stops step building; steps built so far are kept, and the
                // sequence stays active only in secondary mode.
                if (key == null) {
                    // for the unknown characters, currently we do not handle them
                    if (secondaryMode) {
                        sequencePlaying = true;
                    } else {
                        sequencePlaying = false;
                    }
                    return;
                }
                MotionDirection direction = directionOfCode(key, code);
                steps.add(new SequenceStep(keyCode, direction));
                //有音变的假名，追加相应次数的修饰键
                if (kana.getKanaType() != 0 &&
                        kana.getSoundFlag() != 2) {
                    int soundFlag = kana.getSoundFlag();
                    int numClicks = 0;
                    // Walks flags 16, 4, 8 in order up to and including the target flag, counting
                    // each one that is the target or has a sound variant. For target 4, with a
                    // variant for 16, that is 2 centre presses; without one it is 1.
                    for (int i = 1; i < MODIFIER_FLAGS.length; i++) {
                        numClicks++;
                        if (MODIFIER_FLAGS[i] != soundFlag &&
                                kana.getSoundVariant(MODIFIER_FLAGS[i]) == null) {
                            numClicks--;
                        }
                        if (MODIFIER_FLAGS[i] == soundFlag) {
                            break;
                        }
                    }
                    for (int j = 0; j < numClicks; j++) {
                        steps.add(new SequenceStep(KEY_CODE_MODIFIER, MotionDirection.CENTER));
                    }
                }
            }
        }

        /**
         * Used after a delete press to restore the step that a wrong press had replaced with the
         * delete highlight.
         */
        void showCurrent() {
            showStep(index); // show current step
        }

        /**
         * Moving past the last step ends the sequence instead of showing a step.
         */
        void advance() {
            if (!sequencePlaying) {
                return;
            }
            index++;
            if (index >= steps.size()) {
                finish();
            } else {
                showStep(index); // show next step
            }
        }

        /**
         * Returns without highlighting anything when the sequence is inactive or has no steps.
         */
        void start() {
            if (!sequencePlaying || steps == null || steps.size() == 0) {
                return;
            }
            showStep(0); // show first step
        }

        /**
         * Only valid during handleRelease, before cancelPress resets pressedCode and
         * swipeDirection.
         */
        boolean isAtCurrent() {
            return pressedCode == highlightCode &&
                    swipeDirection == highlightDirection;
        }

        /**
         * Caller must pass an index below steps.size(); the redraw moves the shade and highlight
         * image to the new key.
         */
        private void showStep(int step) {
            if (steps.isEmpty()) {
                return;
            }
            SequenceStep seq = steps.get(step);
            highlightCode = seq.keyCode;
            highlightDirection = seq.direction;
            invalidate();
        }

        /**
         * Points the user at delete after a wrong press; the next delete release calls showCurrent
         * to bring the step back.
         */
        void highlightDelete() {
            highlightCode = Keyboard.KEYCODE_DELETE;
            highlightDirection = MotionDirection.CENTER;
            invalidate();
        }

        /**
         * sequencePlaying is cleared before the callback, so the listener already sees the view as
         * inactive.
         */
        private void finish() {
            sequencePlaying = false;
            if (listener != null) {
                listener.onSequenceEnd(true);
            }
            typingSequence = null;
            invalidate();
        }

        /**
         * One expected press: the key's primary code and its flick direction. Modifier presses use
         * KEY_CODE_MODIFIER with CENTER.
         */
        private class SequenceStep {
            int keyCode;
            MotionDirection direction;

            SequenceStep(int keyCode, MotionDirection direction) {
                this.keyCode = keyCode;
                this.direction = direction;
            }
        }
    }
}
