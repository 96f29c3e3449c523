/*
 * Compound keyboard key that inflates keyboard_button into this LinearLayout and routes touches on
 * its CardView to a KeyTouchListener. The action string passed with the listener splits keys into
 * special ones (hide, finish, back, help, nine_key) and normal ones, which decides the press and
 * release colours and whether a release is reported. letter holds the text sent with callbacks and
 * is set through setLetterText.
 */
package com.bradedex.xz_cidao.module.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bradedex.xz_cidao.R;

public class KeyboardButton extends LinearLayout {
    private String letter;
    private TextView letterView;

    private CardView card;
    private ImageView iconView;
    private KeyTouchListener listener;
    private int touchX;
    private int touchY;
    private String action;

    public KeyboardButton(Context context) {
        super(context);
        initView(context);

    }

    public KeyboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public KeyboardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.keyboard_button, this);
        letterView = findViewById(R.id.info_text);
        card = findViewById(R.id.card_view);
        iconView = findViewById(R.id.button_icon);

        // Only ACTION_DOWN and ACTION_UP are handled, and returning false leaves the event
        // unconsumed so the card's click and long-click listeners below still fire.
        card.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A switch on a null String throws NullPointerException, so
                    // setCardOnTouchListener must supply a non-null action before the first touch.
                    switch (action) {
                        case "hide":
                        case "finish":
                        case "back":
                        case "help":
                        case "nine_key":
                            break;
                        default:
                            // Normal keys get white text while pressed, except the ー key, whose
                            // text colour is left alone.
                            if (letter != "ー") {
                                letterView.setTextColor(getResources().getColor(R.color.white));
                            }
                            break;
                    }
                    //把按钮颜色改变进入按键动画
                    card.setCardBackgroundColor(getResources().getColor(R.color.keyboard_btn_pressed));
                    //把屏幕里的button位置获取
                    int[] location = new int[2];
                    // The screen position of the card's top-left corner, not of the finger, is
                    // what goes to onPress.
                    v.getLocationOnScreen(location);
                    touchX = location[0];
                    touchY = location[1];

                    // A null or empty letter, as after setting the 发音 label, skips onPress, and
                    // listener is called here without a null check.
                    if (letter != null && !letter.isEmpty()) {
                        listener.onPress(letter, touchX, touchY);

                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    switch (action) {
                        case "finish":
                        case "back":
                        case "help":
                        case "hide":
                        case "nine_key":

                            //把按钮颜色改变进入按键动画
                            card.setCardBackgroundColor(getResources().getColor(R.color.keyboard_special_btn));
                            break;

                        default:
                            // The ー key gets the special-key background back, as special actions
                            // do, and keeps its text colour.
                            if (letter == "ー") {
                                card.setCardBackgroundColor(getResources().getColor(R.color.keyboard_special_btn));
                            } else {
                                letterView.setTextColor(getResources().getColor(R.color.keyboard_text_color));
                                //把按键位置的颜色换成白色，退出动画
                                card.setCardBackgroundColor(getResources().getColor(R.color.white));
                            }
                            break;
                    }

                    if (listener != null) {
                        // A release is reported only for keys whose action is the empty string.
                        if (action.isEmpty()) {
                            listener.onRelease(letter);
                        }
                    }

                }
                return false;
            }


        });

        card.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {//点击事件

                if (listener != null) {
                    listener.onClick2(letter, action);
                }
            }
        });

        card.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongPress(action);
                }

                // Returning false does not consume the long press, so the click can still be
                // delivered afterwards.
                return false;
            }
        });
    }

    public String getLetterText() {

        return letter;
    }

    //设置按钮控件是否启动
    public void setButtonEnable(boolean isEnable, int cardBkColor, int letterTextColor) {
        // Disabling the card stops the touch, click and long-click handlers above from running,
        // and the two colours are applied in either state.
        card.setEnabled(isEnable);
        card.setCardBackgroundColor(cardBkColor);
        letterView.setTextColor(letterTextColor);
    }

    /**
     * Sets the listener and the action string that every handler above reads, and calling it again
     * replaces both.
     */
    public void setCardOnTouchListener(KeyTouchListener listener, String action) {
        this.listener = listener;
        this.action = action;
    }

    //设置按钮背景颜色
    public void setCardViewColor(int color) {
        card.setCardBackgroundColor(color);
    }

    //设置按钮背景图片
    public void setCardViewImage(int drawId) {
        iconView.setBackgroundResource(drawId);
    }

    //设置按钮背景图片可见性
    public void setImageViewVisibility(boolean isVisible) {
        // Only true has an effect, showing the icon and removing the text from layout, while false
        // leaves both views as they are.
        if (isVisible) {
            iconView.setVisibility(View.VISIBLE);
            letterView.setVisibility(View.GONE);
        }
    }

    //改变按钮文字
    public void setLetterText(String text) {
        if (letterView != null) {
            letterView.setText(text);
            // 发音 shows its label but clears letter, so presses skip onPress; ー is stored and
            // enlarged; the four command labels are only enlarged and keep whatever letter held
            // before; any other text becomes letter at its current size.
            if (text.equals("发音")) {
                letter = "";
                letterView.setTextSize(18);
            } else if (text.equals("ー")) {
                letter = text;
                letterView.setTextSize(18);
            } else if (text.equals("提交") || text.equals("帮助") || text.equals("九键") || text.equals("隐藏")) {
                letterView.setTextSize(18);

            } else {
                letter = text;
            }
        }
    }

    public void setLetterTextColor(int color) {

        letterView.setTextColor(color);
    }

    //按钮文字可见性
    public void setLetterTextVisible(boolean isVisible) {
        if (isVisible) {
            letterView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the text's space in the layout, unlike GONE.
            letterView.setVisibility(View.INVISIBLE);
        }
    }

}
