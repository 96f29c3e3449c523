/*
 * Shows a questionnaire in a RecyclerView, optionally preceded by one class-information row that
 * holds a QR code image. Each question row's view type comes from the question's type string.
 * Whenever that header row exists, toDataPosition shifts adapter positions down by one, so every
 * lookup into items goes through it. Rows change no question data themselves; they report title
 * taps, choice toggles and text edits to an optional QuestionActionListener. Choice rows store
 * their question and choice indexes in button tags, and one shared check listener parses those
 * tags back into indexes.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.QuestionSet;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.widget.ZZRadioButton;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireAdapter extends RecyclerView.Adapter {
    /**
     * View type codes produced by getItemViewType and consumed by onCreateViewHolder; TYPE_TEXT is
     * the row type for questions whose type is "none".
     */
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_CHOICE = 0;
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_CLASS_INFO = 3;

    private Context context;
    /**
     * Held by reference, not copied; indexes into it are data positions, which trail adapter
     * positions by one when classInfo is set.
     */
    private List<QuestionSet.Question> items;
    /**
     * When non-null, it adds one header row at adapter position 0 and is read again each time that
     * row is bound; only the three-argument constructor sets it.
     */
    private ClassInfo classInfo;
    /**
     * Optional; every place that calls it checks for null first, so with no listener set, user
     * actions are simply not reported.
     */
    private QuestionActionListener listener;

    /**
     * Without class info, adapter positions and data positions are identical.
     */
    public QuestionnaireAdapter(Context context, List<QuestionSet.Question> questions) {
        super();
        this.context = context;
        this.items = questions;
    }

    /**
     * With a non-null classInfo, position 0 becomes the class info row and question i sits at
     * adapter position i + 1.
     */
    public QuestionnaireAdapter(Context context, ClassInfo classInfo, List<QuestionSet.Question> questions) {
        super();
        this.context = context;
        this.classInfo = classInfo;
        this.items = questions;
    }

    /**
     * 列表位置转为数据位置（有班级信息项时减一）
     */
    private int toDataPosition(int position) {
        // Example: with the header, adapter position 3 maps to data position 2, while position 0
        // maps to -1, so callers either handle the header first or range-check the result.
        if (classInfo != null) {
            return  position - 1;
        }
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_CHOICE) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_questionnaire_choice, viewGroup, false);
            return new ChoiceViewHolder(v);
        } else if (viewType == TYPE_INPUT) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_questionnaire_input, viewGroup, false);
            return new InputViewHolder(v);
        } else if (viewType == TYPE_CLASS_INFO) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_questionnaire_apply_class_info, viewGroup, false);
            return new ApplyClassInfoViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.item_questionnaire_input, viewGroup, false);
            return new QuestionViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (vh == null) {
            return;
        }

        // Question rows are bound in two steps: first the shared title and subtitle, then the
        // content specific to the holder subclass.
        if (vh instanceof QuestionViewHolder) {
            final QuestionViewHolder qvh = (QuestionViewHolder)vh;

            int dataPosition = toDataPosition(position);
            QuestionSet.Question item = items.get(dataPosition);
            if (item == null) {
                return;
            }

            qvh.bindText(item.getTitle(), item.getSubtitle());
            if (qvh instanceof ChoiceViewHolder) {
                ChoiceViewHolder cvh = (ChoiceViewHolder)qvh;
                // This check reads the type field directly; any choice question whose type is not
                // "multi_choice" is shown as single choice.
                cvh.bindChoices(item, "multi_choice".equals(item.type));
            } else if (qvh instanceof InputViewHolder) {
                InputViewHolder ivh = (InputViewHolder)qvh;
                ivh.bind(item);
            }
        } else if (vh instanceof ApplyClassInfoViewHolder) {
            // Reached only at position 0 with a non-null classInfo, because getItemViewType
            // returns TYPE_CLASS_INFO in no other case.
            ApplyClassInfoViewHolder acvh = (ApplyClassInfoViewHolder)vh;
            acvh.bindClassInfo(classInfo);
            acvh.loadImage(classInfo.qrcodeUrl);
        }
    }

    @Override
    public int getItemCount() {
        // Example: class info plus 5 questions gives 6 rows; class info with a null list gives
        // only the header row; no class info and a null list gives 0.
        int itemCount = classInfo != null ? 1 : 0;

        if (items != null) {
            itemCount += items.size();
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // 如果有个班级信息页面，position=0的视图为班级信息页面。
        if (position == 0 && classInfo != null) {
            return TYPE_CLASS_INFO;
        }

        int dataPosition = toDataPosition(position);
        // Out-of-range positions, including the -1 produced for the header slot, map to
        // TYPE_INVALID instead of indexing the list.
        if (dataPosition < 0 || dataPosition >= getItemCount()) {
            return TYPE_INVALID;
        }

        QuestionSet.Question item = items.get(dataPosition);
        if (item == null) {
            return TYPE_INVALID;
        }

        // Mapping: "none" gives a text row and "input" an input row; both choice kinds share one
        // choice layout that picks single or multi at bind time; any other string is TYPE_INVALID.
        String type = item.getType();
        switch (type) {
            case "none":
                return TYPE_TEXT;

            case "input":
                return TYPE_INPUT;

            case "single_choice":
            case "multi_choice":
                return TYPE_CHOICE;

            default:
                return TYPE_INVALID;
        }
    }

    /**
     * Base holder for every question row. The title and subtitle are looked up by id in whichever
     * layout was inflated, so both question layouts must contain those ids. Taps on either view go
     * to onTitleClick.
     */
    class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleTextView;
        public TextView subtitleTextView;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.mainTitle_TextView);
            subtitleTextView = itemView.findViewById(R.id.subtitle_TextView);
            titleTextView.setOnClickListener(this);
            subtitleTextView.setOnClickListener(this);
        }

        /**
         * Empty or null text sets the view to GONE so it takes no space; visibility is set in both
         * branches because a recycled holder may come from a row where the view was hidden.
         */
        public void bindText(String title, String subtitle) {
            if (TextUtils.isEmpty(title)) {
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(title);
            }

            if (TextUtils.isEmpty(subtitle)) {
                subtitleTextView.setVisibility(View.GONE);
            } else {
                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleTextView.setText(subtitle);
            }
        }

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            // Only the two title ids reach onTitleClick: they jump straight to their own cases.
            // The default branch, entered for any other id, breaks out before it could fall
            // through.
            switch (vid) {
                default: {
                    if (vid != R.id.mainTitle_TextView && vid != R.id.subtitle_TextView) {
                        break;
                    }
                }

                case R.id.mainTitle_TextView:
                case R.id.subtitle_TextView: {
                    if (listener != null) {
                        listener.onTitleClick();
                    }
                }
                break;
            }
        }
    }

    /**
     * Choice and input callbacks pass the data position (header excluded) with the question at
     * that index; choice is a zero-based choice index and isChoosed is the new checked state.
     */
    public interface QuestionActionListener {
        void onTitleClick();
        void onChoiceChanged(int position, QuestionSet.Question item, int choice, boolean isChoosed, boolean isMultiChoice);
        void onInputChanged(int position, QuestionSet.Question item, String input);
    }

    /**
     * Each event reads the field at the moment it fires, so replacing or clearing the listener
     * affects the next event.
     */
    public void setListener(QuestionActionListener listener) {
        this.listener = listener;
    }

    /**
     * Starts with four CheckBoxes and four RadioButtons from the layout. Either list grows with
     * generated buttons when a question has more choices and is never shrunk; buttons beyond the
     * current question's choices stay hidden.
     */
    public class ChoiceViewHolder extends QuestionViewHolder {
        LinearLayout multiChoiceGroup;
        RadioGroup singleChoiceGroup;

        List<CheckBox> multiChoices;
        List<RadioButton> singleChoices;

        public ChoiceViewHolder(View view) {
            super(view);
            multiChoiceGroup = (LinearLayout)view.findViewById(R.id.multiChoiceGroup);
            singleChoiceGroup = (RadioGroup)view.findViewById(R.id.singleChoiceGroup);

            // multiChoice
            multiChoices = new ArrayList<>();
            multiChoices.add((CheckBox)view.findViewById(R.id.multiChoice1));
            multiChoices.add((CheckBox)view.findViewById(R.id.multiChoice2));
            multiChoices.add((CheckBox)view.findViewById(R.id.multiChoice3));
            multiChoices.add((CheckBox)view.findViewById(R.id.multiChoice4));

            // singleChoice
            singleChoices = new ArrayList<>();
            singleChoices.add((RadioButton)view.findViewById(R.id.singleChoice1));
            singleChoices.add((RadioButton)view.findViewById(R.id.singleChoice2));
            singleChoices.add((RadioButton)view.findViewById(R.id.singleChoice3));
            singleChoices.add((RadioButton)view.findViewById(R.id.singleChoice4));

            // Both groups start hidden; bindChoices shows the one that matches the question.
            multiChoiceGroup.setVisibility(View.GONE);
            singleChoiceGroup.setVisibility(View.GONE);

            for (CheckBox cb : multiChoices) {
                cb.setChecked(false);
                cb.setVisibility(View.GONE);
            }

            for (RadioButton rb : singleChoices) {
                rb.setChecked(false);
                rb.setVisibility(View.GONE);
            }
        }

        /**
         * Builds a button styled like the layout's own choices and adds it at full width to the
         * matching group, where single-choice buttons get the RadioGroup's one-at-a-time checking.
         * The button is returned hidden and unchecked; bindChoices makes it visible and appends it
         * to the matching list.
         */
        private CompoundButton createChoiceButton(boolean isMultiChoice) {
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            CompoundButton compoundBtn;
            if (isMultiChoice) {
                compoundBtn = new CheckBox(context);
                compoundBtn.setButtonDrawable(context.getResources().getDrawable(R.drawable.selector_questionnaire_multi_choice));
            } else {
                compoundBtn = new ZZRadioButton(context);
                compoundBtn.setButtonDrawable(context.getResources().getDrawable(R.drawable.selector_questionnaire_single_choice));
            }
            compoundBtn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.question_page_choice_item_selector));
            compoundBtn.setTextColor(context.getResources().getColor(R.color.questionnaire_text_color));
            compoundBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.questionnaire_sub_text_size));
            compoundBtn.setChecked(false);
            compoundBtn.setGravity(Gravity.TOP);
            compoundBtn.setPadding((int)context.getResources().getDimension(R.dimen.questionnaire_choice_padding_left),
                    (int)context.getResources().getDimension(R.dimen.questionnaire_choice_padding_top),
                    0, (int)context.getResources().getDimension(R.dimen.questionnaire_choice_padding_bottom));
            compoundBtn.setVisibility(View.GONE);

            if (isMultiChoice) {
                multiChoiceGroup.addView(compoundBtn, layoutParam);
            } else {
                singleChoiceGroup.addView(compoundBtn, layoutParam);
            }
            return compoundBtn;
        }

        /**
         * choiceItem-{multi/single}-{questionPos}-{choicePos}
         */
        private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                // Example: tag "choiceItem-single-2-1" gives question 2, choice 1, single choice.
                // A negative question index adds an extra "-" to the tag, so the split gives five
                // fields and the length check drops the event.
                if (listener != null) {
                    String cbTag = (String)cb.getTag();
                    if (TextUtils.isEmpty(cbTag)) {
                        return;
                    }

                    String[] tagArray = cbTag.split("-");
                    if (tagArray.length != 4) {
                        return;
                    }

                    if (!"choiceItem".equals(tagArray[0])) {
                        return;
                    }

                    String type = String.valueOf(tagArray[1]);
                    int qPos    = Integer.parseInt(tagArray[2]);
                    int cPos    = Integer.parseInt(tagArray[3]);

                    boolean isMultiChoice = "multi".equals(type);
                    // Question indexes outside the list are ignored, so a tag that no longer fits
                    // a shorter list reports nothing.
                    if (qPos >= 0 && qPos < items.size()) {
                        QuestionSet.Question question = items.get(qPos);
                        listener.onChoiceChanged(qPos, question, cPos, isChecked, isMultiChoice);
                    }
                }
            }
        };

        /**
         * Resets every button of the active kind, then walks the choices in order. For each choice
         * it reuses or creates one button, shows it with the choice text and restores its checked
         * state from getSelectedChoices. It returns without touching the views when the question
         * has no choices.
         */
        public void bindChoices(QuestionSet.Question item, boolean isMultiChoice) {
            if (item == null) {
                return;
            }

            List<String> choices = item.getChoices();
            List<Integer> selected = item.getSelectedChoices();
            if (choices == null || choices.isEmpty()) {
                return;
            }

            if (isMultiChoice) {
                if (multiChoices == null || multiChoices.isEmpty()) {
                    return;
                }

                singleChoiceGroup.setVisibility(View.GONE);
                multiChoiceGroup.setVisibility(View.VISIBLE);

                // Listeners are detached before unchecking so that resetting a recycled holder
                // reports no changes for the previous question.
                for (CheckBox box : multiChoices) {
                    box.setOnCheckedChangeListener(null);
                    box.setChecked(false);
                    box.setVisibility(View.GONE);
                }
            } else {
                if (singleChoices == null || singleChoices.isEmpty()) {
                    return;
                }

                multiChoiceGroup.setVisibility(View.GONE);
                singleChoiceGroup.setVisibility(View.VISIBLE);

                for (RadioButton btn : singleChoices) {
                    btn.setOnCheckedChangeListener(null);
                    btn.setVisibility(View.GONE);
                }
                // The group's checked state is cleared with its listener removed, which unchecks
                // whatever radio button the previous binding left selected.
                singleChoiceGroup.setOnCheckedChangeListener(null);
                singleChoiceGroup.clearCheck();
            }

            // Example: five choices on a multi-choice question reuse multiChoice1 to multiChoice4
            // for indexes 0 to 3 and create a fifth CheckBox for index 4, which the holder keeps
            // for later binds.
            for (int i = 0; i < choices.size(); i++) {
                CompoundButton choiceButton;
                if (isMultiChoice) {
                    if (i < multiChoices.size()) {
                        choiceButton = multiChoices.get(i);
                    } else {
                        choiceButton = createChoiceButton(true);
                        multiChoices.add((CheckBox)choiceButton);
                    }
                    // The third tag field is the data index from toDataPosition. checkListener
                    // treats it as an index into items.
                    choiceButton.setTag(String.format("choiceItem-multi-%d-%d", toDataPosition(getAdapterPosition()), i));
                } else {
                    if (i < singleChoices.size()) {
                        choiceButton = singleChoices.get(i);
                    } else {
                        choiceButton = createChoiceButton(false);
                        singleChoices.add((RadioButton)choiceButton);
                    }
                    // Example: with the class info header, a row at adapter position 3 tags its
                    // second choice "choiceItem-single-2-1".
                    choiceButton.setTag(String.format("choiceItem-single-%d-%d", toDataPosition(getAdapterPosition()), i));
                }
                choiceButton.setVisibility(View.VISIBLE);
                choiceButton.setText(choices.get(i));
                // selected holds zero-based choice indexes matched against i; a choice not in it
                // stays unchecked from the reset above.
                if (selected.contains(i)) {
                    choiceButton.setChecked(true);
                }
                // Attached only after the text and saved state are applied, so restoring saved
                // selections raises no onChoiceChanged call and only later taps reach
                // checkListener.
                choiceButton.setOnCheckedChangeListener(checkListener);
            }
        }
    }

    /**
     * Reports every text change in its single edit field to the listener and lets the field scroll
     * its own text inside the list.
     */
    public class InputViewHolder extends QuestionViewHolder {
        public AppCompatEditText inputEditText;
        public InputViewHolder(View view) {
            super(view);
            inputEditText = view.findViewById(R.id.inputEditText);
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // do nothing
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The position is read when the text changes, not captured at bind time.
                    // NO_POSITION, or the header offset, gives a negative index that the range
                    // check rejects. setText in bind also fires this watcher, so each bind reports
                    // the text it shows back through onInputChanged.
                    if (listener != null) {
                        int pos = toDataPosition(getAdapterPosition());
                        if (pos >= 0 && pos < items.size()) {
                            QuestionSet.Question qs = items.get(pos);
                            listener.onInputChanged(pos, qs, editable.toString());
                        }
                    }
                }
            });
            inputEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Asks the parent chain not to intercept the gesture while the finger is on
                    // the field, so drags scroll the field's text instead of the list; the request
                    // is withdrawn on up or cancel.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false leaves the EditText's own touch handling, such as focus and
                    // cursor placement, in place.
                    return false;
                }
            });
        }

        private void bind(QuestionSet.Question item) {
            if (item == null) {
                inputEditText.setVisibility(View.GONE);
                return;
            }

            // Visibility is restored here because a bind with a null question hides the field on
            // this recycled holder.
            inputEditText.setVisibility(View.VISIBLE);
            String input = item.getInputAnswer();
            if (!TextUtils.isEmpty(input)) {
                // An empty stored answer clears the field, so a recycled field never shows an
                // earlier answer.
                inputEditText.setText(input);
            } else {
                inputEditText.setText("");
            }
        }
    }

    /**
     * Header row that shows class details and a QR code image loaded with Fresco; a failed load
     * shows a retry view, and tapping the image or the retry view loads it again.
     */
    public class ApplyClassInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView draweeView;
        public LinearLayout imageRetryView;
        public CardView classInfoCardView;
        public TextView statusTextView;
        public TextView classNameTextView;
        public TextView applyNumberTextView;
        public TextView classNicknameTextView;

        /**
         * The last built controller, kept so that onClick can set the same request on the view
         * again.
         */
        private DraweeController controller;
        /**
         * Written by the image callbacks and read by onClick to decide whether a tap should retry.
         */
        private boolean loadFailed = false;

        public ApplyClassInfoViewHolder(View v) {
            super(v);
            statusTextView = v.findViewById(R.id.applyStatTextView);
            classNameTextView = v.findViewById(R.id.classNameTextView);
            applyNumberTextView = v.findViewById(R.id.applyNumberTextView);
            classNicknameTextView = v.findViewById(R.id.classNicknameTextView);
            draweeView = v.findViewById(R.id.draweeView);
            classInfoCardView = v.findViewById(R.id.classInfoCardView);
            imageRetryView = v.findViewById(R.id.imageRetryView);

            // Stays hidden until a load fails.
            imageRetryView.setVisibility(View.GONE);

            draweeView.setOnClickListener(this);
            imageRetryView.setOnClickListener(this);
        }

        /**
         * Builds a new hierarchy and controller on each bind. The placeholder is shown centered
         * while loading, and the failure and retry images are plain white, so only the retry view
         * shows the error.
         */
        private void loadImage(String imageUrl) {
            imageRetryView.setVisibility(View.GONE);
            // 占位图
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                    .setPlaceholderImage(
                            context.getResources().getDrawable(R.drawable.ic_image_loading_gray),
                            ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(context.getResources().getDrawable(R.color.white))
                    .setRetryImage(context.getResources().getDrawable(R.color.white))
                    .build();
            draweeView.setHierarchy(hierarchy);

            Uri uri = Uri.parse(imageUrl);
            BaseControllerListener cl = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {
                    loadFailed = false;
                }

                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable animatable) {
                    if (imageInfo == null) {
                        return;
                    }

                    loadFailed = false;
                    // Sizes the view to the image's proportions; for example, a 400×200 image
                    // gives a ratio of 2.0, so the view is twice as wide as it is tall.
                    float ratio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();
                    draweeView.setAspectRatio(ratio);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    loadFailed = true;
                    imageRetryView.setVisibility(View.VISIBLE);
                    // After a failure the view goes back to a 1:1 ratio while the retry view is
                    // visible.
                    draweeView.setAspectRatio(1.0f);
                }
            };

            // Stored in the field so that a retry can set this same controller on the view again.
            controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(cl)
                    .setUri(uri)
                    .build();
            draweeView.setController(controller);
        }

        /**
         * A null info shows only the error status. Otherwise the class name and number come from
         * info, while the nickname line combines the number with the user name read from
         * UserPrefs.
         */
        private void bindClassInfo(ClassInfo info) {
            if (info == null) {
                statusTextView.setText("班级信息获取出错，请退出重试！");
                return;
            }

            statusTextView.setText("保存二维码到相册，使用微信扫一扫即可加群");
            classNameTextView.setText(String.format("班级：%s班", info.classNickname));
            applyNumberTextView.setText(String.format("学号：%d", info.applyNumber));

            String nickName = UserPrefs.getUserName();
            String fitName = nickName;
            // Example: applyNumber 12 and a ten-character user name give "班级昵称：12-" followed by
            // the first eight characters and "..."; names of eight characters or fewer, and empty
            // ones, are used unchanged.
            if (!TextUtils.isEmpty(nickName) && nickName.length() > 8) {
                fitName = nickName.substring(0, 8) + "...";
            }
            classNicknameTextView.setText(String.format("班级昵称：%d-%s", info.applyNumber, fitName));
        }

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if (vid != R.id.draweeView && vid != R.id.imageRetryView) {
                return;
            }

            // Taps do nothing unless the last load failed; after a failure, a tap hides the retry
            // view and sets the stored controller again to reload.
            if (loadFailed) {
                imageRetryView.setVisibility(View.GONE);
                draweeView.setController(controller);
            }
        }
    }
}
