/*
 * Builds a dialog fragment from a Builder that collects a title, an icon, a custom view, up to
 * three buttons and their callbacks. Builder.build wraps the builder in a new instance, and show
 * or showDialog puts it on the FragmentActivity given as context. onCreateView inflates one fixed
 * layout, fills in the title or the custom view, shows only buttons that have text or an icon,
 * hides dividers by button count and picks cancelability. onClick hands a button press to its
 * callback with the matching Action; a tap on the content area passes contentText, else title, to
 * AppCacheManager's play.
 */
package com.bradedex.zzhanzi.presentation.misc.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;


import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.zzhanzi.R;

import lib.helper.app.cache.AppCacheManager;


/**
 * 统一的对话框。<br>
 * 支持标题，对话框内容，自定view 三种模板，标题与自定view 只能用其中一种。<br>
 * 按钮区域可供3个按钮：negativeButton, naturalButton 和 positiveButton，
 * 按钮内可以同时设置图标与文本。点击内容区域时，处理contentText，没有则处理title<br>
 * 根据按钮的数量，会自动隐藏不需要的分隔符<br>
 **/
public class ZZHanziDialog extends AppCompatDialogFragment implements View.OnClickListener {
    private static final String TAG = "ZZHanziDialog";

    /**
     * Set only through newInstance and kept only in this field; onClick and getCustomView handle
     * it being null, and onCreateView closes a dialog the framework rebuilt without it.
     */
    private Builder builder;

    /**
     * Protected, so outside code goes through Builder.build.
     */
    protected static ZZHanziDialog newInstance(Builder builder) {
        ZZHanziDialog dialog = new ZZHanziDialog();
        dialog.builder = builder;
        return dialog;
    }

    /**
     * contentText wins over title; when both are null or empty the click does nothing.
     */
    private void onContentClick() {
        if(!TextUtils.isEmpty(builder.contentText)) {
            AppCacheManager.getInstance().play(builder.contentText);
        }
        else if(!TextUtils.isEmpty(builder.title)) {
            AppCacheManager.getInstance().play(builder.title);
        }
    }


    /**
     * Needs the fragment attached, since fonts load through getContext; null or empty text hides
     * the view and still goes to setText.
     */
    private void bindText(TextView textView, String txt) {
        if (textView == null) {
            return;
        }
        if (!TextUtils.isEmpty(txt)) {
            // Picks the font from the characters: text made only of ASCII letters, digits, spaces
            // and the listed marks uses muyao_softbrush, and anything else uses fzktjw, so "OK"
            // gets the first while "OK!" and "确定" get the second.
            boolean matchResult = txt.matches("^[a-zA-Z0-9:.+\\-—=/* ]+$");
            Typeface typeface = matchResult
                    ? ResourcesCompat.getFont(getContext(), R.font.muyao_softbrush)
                    : ResourcesCompat.getFont(getContext(), R.font.fzktjw);
            textView.setTypeface(typeface, Typeface.BOLD);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        textView.setText(txt);
    }

    /**
     * Returns the same object the Builder passed in, so setter calls on it made before the view is
     * created still take effect.
     */
    public final Builder getBuilder() {
        return builder;
    }

    @Nullable
    public View getCustomView() {
        return builder == null ? null : builder.customView;
    }

    /**
     * 当前只能在FragmentActivity中使用
     */
    public void showDialog() {
        Context currentContext = getBuilder().context;
        // With any other context, such as an application context, it only logs an error and the
        // dialog is not shown.
        if(currentContext instanceof FragmentActivity) {
            FragmentActivity activity = ((FragmentActivity)currentContext);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                // The class name is the fragment tag, so every dialog of this type uses the same
                // tag.
                show(fragmentManager, ZZHanziDialog.class.getName());
            }
        }
        else {
            Log.e(TAG, "the Context must be FragmentActivity.");
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each button runs its callback first, then dismiss(). A content click calls neither.
        if (builder == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.positiveButton: {
                if (builder.positiveCallback != null) {
                    builder.positiveCallback.onAction(this, ZZHanziDialog.Action.POSITIVE);
                }
                // dismiss runs whether or not a callback was set, so a button without a callback
                // still closes the dialog.
                dismiss();
                break;
            }
            case R.id.negativeButton: {
                if (builder.negativeCallback != null) {
                    builder.negativeCallback.onAction(this, ZZHanziDialog.Action.NEGATIVE);
                }
                dismiss();
                break;
            }
            case R.id.naturalButton: {
                if (builder.naturalCallback != null) {
                    builder.naturalCallback.onAction(this, ZZHanziDialog.Action.NATURAL);
                }
                dismiss();
                break;
            }
            case R.id.contentGroup: {
                onContentClick();
                break;
            }
        }
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (builder == null) {
            // Rebuilt by the framework (a rotation, a restored process): the builder and its
            // callbacks are gone, so the dialog closes.
            dismiss();
            return null;
        }
        View root = inflater.inflate(R.layout.layout_zzhanzidialog, container);

        ViewGroup dialogView = root.findViewById(R.id.dialogView);
        // title
        TextView titleTextView = root.findViewById(R.id.titleTextView);
        ImageView titleIconView = root.findViewById(R.id.titleIconView);
        // content group
        ViewGroup contentGroup = root.findViewById(R.id.contentGroup);
        ViewGroup defaultContentGroup = root.findViewById(R.id.defaultContentGroup);
        ViewGroup customContentGroup = root.findViewById(R.id.customContentGroup);
        // action group
        View actionDivider = root.findViewById(R.id.actionDivider);
        ViewGroup actionGroup = root.findViewById(R.id.actionGroup);

        // negative button
        LinearLayout negativeButton = root.findViewById(R.id.negativeButton);
        TextView negativeTextView = root.findViewById(R.id.negativeTextView);
        View negativeSpaceView = root.findViewById(R.id.negativeSpaceView);
        ImageView negativeIconView = root.findViewById(R.id.negativeIconView);

        // natural button
        View naturalLeftDivider = root.findViewById(R.id.naturalLeftDivider);
        LinearLayout naturalButton = root.findViewById(R.id.naturalButton);
        TextView naturalTextView = root.findViewById(R.id.naturalTextView);
        View naturalSpaceView = root.findViewById(R.id.naturalSpaceView);
        ImageView naturalIconView = root.findViewById(R.id.naturalIconView);
        View naturalRightDivider = root.findViewById(R.id.naturalRightDivider);

        // positive button
        LinearLayout positiveButton = root.findViewById(R.id.positiveButton);
        TextView positiveTextView = root.findViewById(R.id.positiveTextView);
        View positiveSpaceView = root.findViewById(R.id.positiveSpaceView);
        ImageView positiveIconView = root.findViewById(R.id.positiveIconView);

        // All four areas share this fragment as their listener; onClick tells them apart by view
        // id.
        positiveButton.setOnClickListener(this);
        naturalButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        contentGroup.setOnClickListener(this);
        // remove title
        Window window = getDialog().getWindow();
        // Window features must be requested before the window gets its content, which is why this
        // happens while the view is still being built.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        // transparent root background
        root.setBackgroundColor(Color.TRANSPARENT);
        // custom dialog background and clip children
        GradientDrawable dialogBackgroundDrawable = new GradientDrawable();
        // A 5 dp corner radius is converted to pixels; the root is transparent, so this white
        // rounded shape is the visible dialog frame.
        dialogBackgroundDrawable.setCornerRadius(AppUtils.dpToPx(CiDaoApplication.getAppContext(), 5.0F));
        dialogBackgroundDrawable.setColor( 0xFFFFFFFF);
        dialogView.setBackground(dialogBackgroundDrawable);
        dialogView.setClipChildren(true);
        // custom content view
        if (getCustomView() != null) {
            // A custom view replaces the whole default group, so the title and title icon are not
            // shown even if set; it is added full width and as tall as its content.
            defaultContentGroup.setVisibility(View.GONE);
            customContentGroup.setVisibility(View.VISIBLE);
            customContentGroup.addView(getCustomView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } else {
            defaultContentGroup.setVisibility(View.VISIBLE);
            customContentGroup.setVisibility(View.GONE);
            // titleIcon stays 0 when never set, so a value above 0 marks a chosen drawable.
            if (builder.titleIcon > 0) {
                titleIconView.setImageResource(builder.titleIcon);
            }
            // An empty title skips bindText and leaves titleTextView as the layout has it.
            if (!TextUtils.isEmpty(builder.title)) {
                bindText(titleTextView, builder.title);
            }
        }
        // 按钮的数量
        int buttonCount = 0;
        // A button shows when it has text, an icon or both; each shown button raises buttonCount,
        // which later picks the dividers and the default cancelability.
        if (builder.negativeIcon > 0 || !TextUtils.isEmpty(builder.negativeText)) {
            negativeButton.setVisibility(View.VISIBLE);
            buttonCount++;
            if (!TextUtils.isEmpty(builder.negativeText)) {
                bindText(negativeTextView, builder.negativeText);
            }
            if (builder.negativeIcon > 0) {
                negativeIconView.setImageResource(builder.negativeIcon);
            }
            // The space view separates icon and text, so it shows only when both are set; an
            // icon-only or text-only button hides it.
            if (!TextUtils.isEmpty(builder.negativeText) && builder.negativeIcon > 0) {
                negativeSpaceView.setVisibility(View.VISIBLE);
            } else {
                negativeSpaceView.setVisibility(View.GONE);
            }
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        if (builder.naturalIcon > 0 || !TextUtils.isEmpty(builder.naturalText)) {
            naturalButton.setVisibility(View.VISIBLE);
            buttonCount++;
            if (!TextUtils.isEmpty(builder.naturalText)) {
                bindText(naturalTextView, builder.naturalText);
            }
            if (builder.naturalIcon > 0) {
                naturalIconView.setImageResource(builder.naturalIcon);
            }
            if (!TextUtils.isEmpty(builder.naturalText) && builder.naturalIcon > 0) {
                naturalSpaceView.setVisibility(View.VISIBLE);
            } else {
                naturalSpaceView.setVisibility(View.GONE);
            }
        } else {
            naturalButton.setVisibility(View.GONE);
        }
        // Same rules as the negative button, counted last.
        if (builder.positiveIcon > 0 || !TextUtils.isEmpty(builder.positiveText)) {
            positiveButton.setVisibility(View.VISIBLE);
            buttonCount++;
            if (!TextUtils.isEmpty(builder.positiveText)) {
                bindText(positiveTextView, builder.positiveText);
            }
            if (builder.positiveIcon > 0) {
                positiveIconView.setImageResource(builder.positiveIcon);
            }
            if (!TextUtils.isEmpty(builder.positiveText) && builder.positiveIcon > 0) {
                positiveSpaceView.setVisibility(View.VISIBLE);
            } else {
                positiveSpaceView.setVisibility(View.GONE);
            }
        } else {
            positiveButton.setVisibility(View.GONE);
        }
        // Made visible first, so that only the zero-button case below hides it, together with its
        // divider.
        actionGroup.setVisibility(View.VISIBLE);
        if (buttonCount == 0) {
            actionDivider.setVisibility(View.GONE);
            actionGroup.setVisibility(View.GONE);
        }
        // 只有一个按钮的情况下就可以不剧中布局了，也隐藏分隔符。默认为剧中布局
        else if (buttonCount == 1) {
            // One button: both natural dividers go, whichever button it is.
            naturalLeftDivider.setVisibility(View.GONE);
            naturalRightDivider.setVisibility(View.GONE);
        }
        else if (buttonCount == 2) {
            // Two buttons: when negative is one of them, only naturalLeftDivider stays; otherwise
            // the pair is natural and positive, and only naturalRightDivider stays.
            if (negativeButton.getVisibility() == View.VISIBLE) {
                naturalRightDivider.setVisibility(View.GONE);
            } else if (positiveButton.getVisibility() == View.VISIBLE) {
                naturalLeftDivider.setVisibility(View.GONE);
            }
        } else { // 3个按钮的情况，显示两侧分割线
            naturalLeftDivider.setVisibility(View.VISIBLE);
            naturalRightDivider.setVisibility(View.VISIBLE);
        }

        // 默认无按钮的情况下，可以隐藏
        if(builder.cancelable == null) {
            // With no explicit choice, a dialog with no buttons can be closed by back or an
            // outside tap; one or more buttons make the user press one.
            setCancelable(buttonCount == 0);
        }
        else {
            // An explicit cancelable() call overrides the button rule; unboxing is safe here
            // because null took the branch above.
            setCancelable(builder.cancelable);
        }
        return root;
    }

    // action callback
    public enum Action {
        NEGATIVE, NATURAL, POSITIVE
    }

    /**
     * Receives the pressed dialog and its Action, so one instance can be set on several buttons
     * and tell them apart by Action.
     */
    public interface Callback {
        void onAction(@NonNull ZZHanziDialog dialog, @NonNull Action action);
    }

    /**
     * Keeps settings in plain fields that onCreateView and onClick read later; every setter
     * returns the builder for chaining, and build() makes a dialog bound to this same object.
     */
    public static class Builder {
        /**
         * Must be a FragmentActivity for the dialog to show; also used to inflate a custom view
         * given as a layout id.
         */
        protected Context context;
        protected String title;
        /**
         * The drawable ids here stay 0 when unset, which the view code reads as no icon.
         */
        @DrawableRes
        protected int titleIcon;
        protected String contentText;
        protected View customView;
        protected String negativeText;
        @DrawableRes
        protected int negativeIcon;
        protected Callback negativeCallback;
        protected String naturalText;
        @DrawableRes
        protected int naturalIcon;
        protected Callback naturalCallback;
        protected String positiveText;
        @DrawableRes
        protected int positiveIcon;
        protected Callback positiveCallback;
        /**
         * Boxed so that null can mean "not chosen", letting onCreateView decide from the button
         * count.
         */
        protected Boolean cancelable;

        /**
         * Only the context is needed up front; everything else is optional and stays null or 0.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns the dialog even when showDialog could not show it because the context was not a
         * FragmentActivity.
         */
        @UiThread
        public ZZHanziDialog show() {
            ZZHanziDialog dialog = build();
            dialog.showDialog();
            return dialog;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder customView(@LayoutRes int viewRes) {
            // Inflated with no parent, so the layout root's own layout params are dropped;
            // onCreateView supplies its own.
            return customView(LayoutInflater.from(context).inflate(viewRes, null));
        }

        public Builder customView(@NonNull View view) {
            // These checks only see title settings made earlier; a title set after this call is
            // accepted but not shown, since the custom view wins in onCreateView.
            if (titleIcon != 0) {
                throw new IllegalStateException("You cannot use customView() when you have titleIcon set.");
            }
            if (!TextUtils.isEmpty(title)) {
                throw new IllegalStateException("You cannot use customView() when you have titleText set.");
            }
            // Detaches the view from any earlier parent, since addView in onCreateView throws if
            // the view still has one.
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            customView = view;
            return this;
        }

        public Builder naturalIcon(@DrawableRes int naturalIcon) {
            this.naturalIcon = naturalIcon;
            return this;
        }

        public Builder naturalText(String naturalText) {
            this.naturalText = naturalText;
            return this;
        }

        public Builder negativeIcon(@DrawableRes int negativeIcon) {
            this.negativeIcon = negativeIcon;
            return this;
        }

        public Builder negativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder naturalCallback(Callback naturalCallback) {
            this.naturalCallback = naturalCallback;
            return this;
        }

        public Builder negativeCallback(Callback negativeCallback) {
            this.negativeCallback = negativeCallback;
            return this;
        }

        public Builder positiveCallback(Callback positiveCallback) {
            this.positiveCallback = positiveCallback;
            return this;
        }

        public Builder positiveIcon(@DrawableRes int positiveIcon) {
            this.positiveIcon = positiveIcon;
            return this;
        }

        public Builder positiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder titleIcon(@DrawableRes int titleIcon) {
            this.titleIcon = titleIcon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Read only by onContentClick, where it takes priority over title.
         */
        public Builder contentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        @UiThread
        public ZZHanziDialog build() {
            return ZZHanziDialog.newInstance(this);
        }
    }
}
