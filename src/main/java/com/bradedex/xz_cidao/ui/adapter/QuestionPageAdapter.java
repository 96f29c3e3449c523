/*
 * Shows one question set as a scrolling RecyclerView page. Position 0 is a title row and positions
 * 1 to the question count hold one sub-question each; in review or result mode, when the set has
 * decipher content, one more message row follows. getItemViewType maps each sub-question's label
 * to a holder type and onCreateViewHolder inflates the matching layout. onBindViewHolder then
 * fills the holder from the Quest2 set and the matching AnswerSheet entry, branching on NORMAL,
 * REVIEW or RESULT mode. Holders forward user actions to one QuestionPageListener, and
 * selectedPosition marks which row's audio shows as playing.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.zzv.ZzvIndex;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.AnswerSheet;
import com.bradedex.xz_cidao.module.Question;
import com.bradedex.xz_cidao.module.Question2;
import com.bradedex.xz_cidao.module.Quest2;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.ActivityQuestionImageFullscreen;
import com.bradedex.xz_cidao.ui.ActivityQuestionDetails;
import com.bradedex.xz_cidao.ui.widget.GifView;
import com.bradedex.xz_cidao.ui.widget.MyEditText;
import com.bradedex.xz_cidao.ui.widget.QuestionSyncHelper;
import com.bradedex.xz_cidao.ui.widget.ZZRadioButton;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;
import com.wefika.flowlayout.FlowLayout;

import app.data.ErrorState;
import app.data.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionPageAdapter extends RecyclerView.Adapter {

    /**
     * Modes set through setMode. NORMAL enables the controls and wires the answer listeners.
     * REVIEW shows the user's answers marked against the correct ones. RESULT shows the correct
     * answers without the user's input boxes.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_REVIEW = 1;
    public static final int MODE_RESULT = 2;

    /**
     * Marks that no row is selected. notifySelectedChanged resets to it, and its bounds checks
     * keep this value from triggering a row refresh.
     */
    private static final int NO_POSITION = -1;

    /**
     * View types from getItemViewType. TYPE_TITLE is only ever position 0 and TYPE_MESSAGE_TEXT
     * covers every position after the last question. An unknown label yields -1, which
     * onCreateViewHolder turns into an input holder.
     */
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_CHOICE = 2;
    private static final int TYPE_INPUT = 3;
    private static final int TYPE_RECORD = 4;
    private static final int TYPE_TAKE_PHOTO = 5;
    private static final int TYPE_MESSAGE_TEXT = 6;

    /**
     * Several width helpers cast this context to Activity, so binding image, input or voice rows
     * needs an Activity here or the cast throws.
     */
    private Context context;
    private Quest2 questionSet;
    /**
     * May be null; getAnswerItem then returns null for every index, and rows bind with no user
     * answer.
     */
    private AnswerSheet answerList;
    private QuestionPageListener listener;
    /**
     * Adapter position whose audio is shown as playing. bindVoice in both the title and question
     * holders compares its own adapter position with this value to choose the pause or play icon.
     */
    private int selectedPosition = NO_POSITION;
    private int mode = MODE_NORMAL;
    /**
     * Read only in the holder constructors, so a change through setScaleButtonVisible applies to
     * holders created afterwards, not to ones already on screen.
     */
    private boolean showScaleButton = false;

    public QuestionPageAdapter(Context context, Quest2 questionSet, AnswerSheet answerList) {
        super();
        this.context = context;
        this.questionSet = questionSet;
        this.answerList = answerList;
    }

    /**
     * 点击双击屏观看大图
     */
    private class DoubleTapImageListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The image URL is read from the view's tag at tap time. loadImage sets that tag only once
         * the final image is shown, so a double tap before the image loads opens nothing.
         */
        private final DraweeView<?> imageView;
        private final String hintText;

        DoubleTapImageListener(DraweeView<?> imageView, String hintText) {
            this.imageView = imageView;
            this.hintText = hintText;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // An empty or missing tag skips the preview. A null hint becomes an empty string,
            // which openImagePreview treats as no hint. The method returns true for every double
            // tap, including taps that open nothing.
            if (imageView != null && !TextUtils.isEmpty((CharSequence) imageView.getTag())) {
                openImagePreview((String) imageView.getTag(), hintText==null?"":hintText);
            }
            return true;
        }
    }

    /**
     * Passes the single URL to the fullscreen activity through its static imagePaths field rather
     * than the intent, so the field is set before startActivity. Position 0 points at that one
     * image, editing is turned off and caching is turned on.
     */
    private void openImagePreview(String imageUrl, String hintText) {
        // 打开图片预览
        ArrayList<String> imageUrlList = new ArrayList<>();
        imageUrlList.add(imageUrl);
        ActivityQuestionImageFullscreen.imagePaths = imageUrlList;
        Intent intent = new Intent(context, ActivityQuestionImageFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
        // The hint extra is added only for non-empty text, so callers pass an empty string to open
        // the preview without a hint.
        if (!TextUtils.isEmpty(hintText)) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_OPERATION_HINT_TEXT", hintText);
        }
        context.startActivity(intent);
    }

    /**
     * Draws straight underlines under character ranges held as {start, end} pairs over the whole
     * text. It is attached across the full text, so drawBackground runs once per line, and each
     * range is clipped to the characters of that line.
     */
    class UnderlineRangeSpan implements LineBackgroundSpan {

        private final TextView textView;
        private List<int[]> ranges;

        public UnderlineRangeSpan(TextView textView, List<int[]> ranges) {
            this.textView = textView;
            this.ranges = ranges;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top,
                                   int baseline, int bottom, CharSequence text, int start, int end,
                                   int lineNumber) {
            if (textView == null || ranges == null || ranges.isEmpty()) {
                return;
            }

            Layout layout = textView.getLayout();

            // A new Paint copies only the text colour and sets its own stroke width. This leaves
            // the paint passed in for the text unchanged.
            Paint linePaint = new Paint();
            linePaint.setColor(paint.getColor());
            linePaint.setStrokeWidth(2);
            // 底线位置：基线加上字体的 descent
            float lineY = baseline + paint.getFontMetricsInt().descent;

            for (int[] r : ranges) {
                if (r == null || r.length != 2) continue;
                int rStart = r[0];
                int rEnd = r[1];
                // 如果下划线范围与当前绘制行片段有交集
                if (rEnd < start || rStart >= end) continue;

                // end is the exclusive end of this line's characters, so end - 1 is its last
                // index. A range that runs past it is drawn to the line's right edge. Example: a
                // line covering 10 to 20 and a range {15, 25} give segStart 15, segEnd 19 and
                // extendsToLineEnd true.
                int effEndExclusive = end - 1; // inclusive end
                boolean extendsToLineEnd = rEnd > effEndExclusive;
                // 计算下划线绘制范围
                int segStart = Math.max(start, rStart);
                int segEnd = Math.min(effEndExclusive, rEnd);

                // Both ends of the clipped segment must map to the line being drawn. A segment
                // whose ends fall on another line is left for the drawBackground call of that
                // line.
                int startLine = layout.getLineForOffset(segStart);
                int endLine = layout.getLineForOffset(segEnd);

                // 只在当前行绘制下划线
                if (startLine != lineNumber || endLine != lineNumber) continue;

                // Range ends are exclusive, so the x at segEnd is the right edge of the range's
                // last character. Example: range {1, 3} over "abc" runs from the left of 'b' to
                // the left of the character after 'c'.
                int underlineLeft = (int) layout.getPrimaryHorizontal(segStart);
                int underlineRight;
                if (extendsToLineEnd) {
                    // 一直画到行尾
                    underlineRight = (int) layout.getLineRight(endLine);
                } else {
                    underlineRight = (int) layout.getPrimaryHorizontal(segEnd);
                }

                canvas.drawLine(underlineLeft, lineY, underlineRight, lineY, linePaint);
            }
        }

    }
    
    /**
     * Clickable word inside decipher text. A click on the row that is already selected stops
     * playback and clears the selection. Otherwise the row at position is selected and the voice
     * URL is played between the two time strings, passed here as readingText and translationText.
     */
    public class JumpToQuestionSpan extends ClickableSpan {

        private String sourceText;
        private String readingText;
        private String translationText;
        private int position;

        public JumpToQuestionSpan(int position, String sourceText, String readingText, String translationText) {
            this.position = position;
            this.sourceText = sourceText;
            this.readingText = readingText;
            this.translationText = translationText;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // AudioPlayer2 is stopped on every click, before either branch runs.
            AudioPlayer2.getInstance().stop();
            if (position==getSelectedPosition()) {
                AudioPlayer.getInstance().stop();
                selectPosition(position, false);
            } else {
                selectPosition(position, true);
                // The time strings are converted by AppUtils.parseDurationMillis, and the set's
                // quest index goes along with the play request.
                AudioPlayer.getInstance().playUrl(sourceText, AppUtils.parseDurationMillis(readingText), AppUtils.parseDurationMillis(translationText), questionSet.getQuestIndex());
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Every clickable word is drawn in the page's main colour and underlined, whatever the
            // TextView's own text style.
            ds.setColor(context.getResources().getColor(R.color.question_page_main_color));
            ds.setUnderlineText(true);
        }
    }

    /**
     * Strips markup of the form [word]{start,end} from decipher text, keeps each word, and puts a
     * JumpToQuestionSpan on it carrying the two times. Empty input gives "". The text comes back
     * unchanged when any of the five markup characters is missing or when no markup matches.
     */
    private CharSequence buildClickableText(int position, String decipherText, String voiceUrl) {
        if (TextUtils.isEmpty(decipherText)) {
            return "";
        }

        if (!decipherText.contains("[") || !decipherText.contains("]")
            || !decipherText.contains("{") || !decipherText.contains("}")
                || !decipherText.contains(",")) {
            return decipherText;
        }

        // Group 1 is the visible word. Groups 2 and 3 are the start and end times, made only of
        // digits, colons and dots.
        String regex = "\\[(.*?)\\]\\{([0-9:.]+),([0-9:.]+)\\}";

        // key: "start-end" in the plain text, value: {start time, end time}
        Map<String, String[]> ranges = new TreeMap<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(decipherText);
        int end = 0;
        StringBuilder builder = new StringBuilder();
        int count = 0; // markup characters removed so far
        while (matcher.find()) {
            // Copies the text between the previous match and this one. matcher.start(1) - 1 is the
            // index of the opening '['.
            builder.append(decipherText.substring(end, matcher.start(1) - 1));
            builder.append(matcher.group(1));

            // Offset of the word in the stripped text: the '[' index minus all markup characters
            // removed by earlier matches. Example: in "a[xy]{1,2} b[z]{3,4}" the first '[' is at 1
            // with count 0, giving range 1-3, and the gap is 9 - 2 = 7. The second '[' is at 12,
            // giving range 5-6 in "axy bz".
            int newStart = matcher.start(1) - 1 - count;
            int newEnd = newStart + matcher.group(1).length();
            String key = String.format("%d-%d", newStart, newEnd);

            ranges.put(key, new String[]{matcher.group(2), matcher.group(3)});

            // end(3) + 1 skips the closing '}', so the next copy starts just after this match's
            // markup.
            end = matcher.end(3) + 1;

            int gap = matcher.group().length() - matcher.group(1).length();
            count += gap;
        }
        builder.append(decipherText.substring(end));

        // Markup characters can be present with no match, for example when the times contain
        // letters. The original text is then returned with its brackets intact.
        if (ranges.isEmpty()) {
            return decipherText;
        }

        SpannableString spannableString = new SpannableString(builder.toString());
        for (String rangeKey : ranges.keySet()) {
            String[] temp = rangeKey.split("-");

            String[] values = ranges.get(rangeKey);
            // position is the adapter row whose selection the span toggles. The voice URL and both
            // times come from the map entry for this range.
            JumpToQuestionSpan jumpToQuestionSpan = new JumpToQuestionSpan(position, voiceUrl, values[0], values[1]);
            spannableString.setSpan(jumpToQuestionSpan, Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Turns each <...> pair into an underline range and drops the angle brackets. Before that,
     * spaces become no-break spaces and each full-width space becomes three of them, so offsets in
     * the ranges match the returned text. Empty text gives "", and text without '<' comes back
     * untouched.
     */
    private CharSequence buildHighlightedText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        if (!text.contains("<")) {
            return text;
        }

        // <>
        List<int[]> ranges = new ArrayList<>();
        int end = 0;
        String withNbsp = text.replaceAll(" ", "\u00A0");
        String withWideNbsp = withNbsp.replaceAll("　", "\u00A0\u00A0\u00A0");
        String newText = withWideNbsp;

        // The loop runs one less time than the number of pieces split at '<'. Trailing empty
        // pieces are dropped, so '<' characters at the very end are not counted. Each pass removes
        // the first remaining '<' and the first '>' after it. Example: "a<bc>d" becomes "abc>d"
        // with start 1, then "abcd" with end 3, so range {1,3} covers "bc".
        int length = newText.split("<").length;
        for (int i = 0; i < length-1; i++) { // <. . . > <. . . >
            int start = newText.indexOf("<", end);

            newText = newText.replaceFirst("<", "");

            end = newText.indexOf(">", start);
            newText = newText.replaceFirst(">", "");

            // Only ordered pairs are kept. A '<' with no '>' after it is still removed from the
            // text, but it adds no range.
            if (start>=0&&end>=0&&start<end) {
                ranges.add(new int[]{start, end});
            }
        }

        if (ranges.size() > 0) {
            // <...>
            SpannableString spannableString = new SpannableString(newText);
            // One span covers the whole text; UnderlineRangeSpan clips each range per line while
            // drawing.
            UnderlineRangeSpan underlineRangeSpan = new UnderlineRangeSpan(textView, ranges);
            spannableString.setSpan(underlineRangeSpan, 0, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        } else {
            return newText;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TitleHolder and MessageTextHolder extend RecyclerView.ViewHolder directly. The other
        // four holders extend QuestionBaseHolder, and onBindViewHolder relies on this when it
        // branches with instanceof.
        if (viewType == TYPE_TITLE) {
            return new TitleHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_title, parent, false));
        } else if (viewType == TYPE_CHOICE) {
            return new ChoiceHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_choice, parent, false));
        }  else if (viewType == TYPE_INPUT) {
            return new InputHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_input, parent, false));
        } else if (viewType == TYPE_TAKE_PHOTO) {
            return new  PhotoReviewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_take_photo, parent, false));
        } else if (viewType == TYPE_RECORD) {
            return new VoiceBubbleHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_record, parent, false));
        } else if (viewType == TYPE_MESSAGE_TEXT) {
            return new MessageTextHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_message_text, parent, false));
        } else {
            // incorrect viewType
            return new InputHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_input, parent, false));
        }
    }

    /**
     * 清除当前选中位置，并刷新原来选中的项
     */
    public void notifySelectedChanged() {
        // Does nothing before a set is given, which also leaves the old selection in place.
        if(questionSet == null) return;
        int oldcurPosition=selectedPosition;//记录旧位置
        selectedPosition = NO_POSITION;
        // Only a stored position inside the current item range is refreshed, so NO_POSITION or a
        // stale index after the list shrank causes no row update.
        if(oldcurPosition<getItemCount() && oldcurPosition>=0 ) notifyItemChanged(oldcurPosition);
    }

    /**
     * Adapter position 1 maps to question 0 because row 0 is the title. The title row and the
     * trailing message row both give null.
     */
    public Question2 getQuestionItem(int position) {
        int questionIndex = position - 1;
        if (questionIndex < 0 || questionIndex >= questionSet.getQuestionCount()) {
            return null;
        } else {
            return questionSet.getQuestion(questionIndex);
        }
    }

    @Override
    public int getItemCount() {
        // One row per question plus the title row, and one message row more outside NORMAL mode
        // when questionSet.hasDecipher() is true. Example: 5 questions in REVIEW with decipher
        // give 7 rows, the last at position 6.
        if (mode != MODE_NORMAL && questionSet.hasDecipher() ) {
            return questionSet.getQuestionCount() + 2;
        } else {
            return questionSet.getQuestionCount() + 1;
        }
    }

    /**
     * Answers are looked up by the sub-question's own index, not by adapter position. Without a
     * sheet every lookup gives null.
     */
    public Question getAnswerItem(int index) {
        if (answerList == null) {
            return null;
        }

        return answerList.getAnswer(index);
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TITLE;
        } else if (position < questionSet.getQuestionCount()+1) {
            // Positions 1 to the question count map to question index position - 1. The label
            // alone decides the holder, so three choice labels share one choice layout and two
            // photo labels share one photo layout.
            String questionLabel = questionSet.getQuestionLabel(position - 1);
            switch (questionLabel) {
                case "select_choice":
                case "single_choice":
                case "multi_choice":
                    return TYPE_CHOICE;
                case "input":
                    return TYPE_INPUT;
                case "photo_review":
                case "take_photo":
                    return TYPE_TAKE_PHOTO;
                case "record":
                    return TYPE_RECORD;
                default:
                    return -1;
            }
        } else {
            return TYPE_MESSAGE_TEXT;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Replaces the sheet used by later binds. Rows already on screen keep what they showed until
     * they are rebound.
     */
    public void setAnswerList(AnswerSheet answerList) {
        this.answerList = answerList;
    }

    public void setScaleButtonVisible(boolean visible) {
        showScaleButton = visible;
    }

    /**
     * Changes no rows itself. getItemCount, and every later bind, read the new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(QuestionPageListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike selectPosition, this sets the field without clearing the old row or refreshing any
     * row.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Positions outside the item range are ignored and leave the old selection as it was.
     * Otherwise the old selection is cleared and its row refreshed. When isSelected is true, the
     * new row is stored and refreshed, and bindVoice there shows the pause icon.
     */
    public void selectPosition(int position, boolean isSelected) {
        if (position<0||position>=getItemCount()) {
            return;
        }
        notifySelectedChanged();
        if(isSelected){
            this.selectedPosition = position;
            if(selectedPosition>=0 && selectedPosition<getItemCount()) notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         if (holder instanceof TitleHolder) {
            TitleHolder questionHolder = (TitleHolder) holder;
            // The title row always reads set-level data: quest index for the number, set title,
            // set audio and set image with its stored ratio.
            questionHolder.bindTitle(questionSet.getQuestIndex(), questionSet.getTitle());
            questionHolder.bindVoice(questionSet.getVoiceUrl());
            questionHolder.bindImage(questionSet.getImageUrl(), (float)questionSet.getImageRatio());
        } else if (holder instanceof QuestionBaseHolder) {
             // Question rows take the sub-question by adapter position and its answer by the
             // sub-question's index.
             Question2 questionItem = getQuestionItem(position);
             if (questionItem == null) {
                 return;
             }

            Question answerItem = getAnswerItem(questionItem.getIndex());

            QuestionBaseHolder baseHolder = (QuestionBaseHolder) holder;
            baseHolder.bindTitle(questionItem.getQuestion());
            baseHolder.bindVoice(questionItem.getIndex(), questionItem.getVoiceUrl());
            baseHolder.bindQuestionImage(questionItem.getImageUrl(),(float)questionItem.getImageRatio());
            // Decipher content is bound only in REVIEW and RESULT. When the sub-question has no
            // audio of its own, its clickable words play the set's audio and toggle the title row
            // at position 0 instead of this row.
            if (mode == MODE_REVIEW || mode == MODE_RESULT){
                if(!TextUtils.isEmpty(questionItem.getVoiceUrl())){
                    baseHolder.bindDecipher(questionItem.getDecipherText() , questionItem.getDecipherImage(), position, questionItem.getVoiceUrl());
                }else{
                    baseHolder.bindDecipher(questionItem.getDecipherText() , questionItem.getDecipherImage(), 0, questionSet.getVoiceUrl());
                }
            }

            // Question positions run from 1 to the question count, so only the row at position
            // count, the last question, hides its border line.
            if ( position < questionSet.getQuestionCount() ){
                baseHolder.borderLine.setVisibility(View.VISIBLE);
            } else {
                baseHolder.borderLine.setVisibility(View.GONE);
            }

            if (holder instanceof ChoiceHolder) {
                ((ChoiceHolder)holder).bindChoices(questionItem, answerItem, questionSet.getQuestionLabel(position - 1));
            } else if ( holder instanceof InputHolder) {
                InputHolder inputHolder = (InputHolder)holder;
                // init prompt text
                inputHolder.setPromptText(questionItem.getPrompt());

                // User inputs are bound in NORMAL and REVIEW, and correct answers in REVIEW and
                // RESULT. REVIEW therefore shows both, and RESULT shows only the answer key.
                if (mode == MODE_NORMAL || mode == MODE_REVIEW) {
                    inputHolder.bindInputs(questionItem, answerItem);
                }

                if (mode == MODE_REVIEW || mode == MODE_RESULT) {
                    inputHolder.bindCorrectAnswers(questionItem);
                }
            } else if ( holder instanceof PhotoReviewHolder) {
                PhotoReviewHolder pholder = (PhotoReviewHolder)holder;
                // An answer that is missing or not an image answer gives an empty photo grid.
                // Photos can be changed only in NORMAL mode.
                if ( answerItem != null && answerItem instanceof Question.ImageQuestion ) {
                    List<String> imagePaths = ((Question.ImageQuestion)answerItem).getImagePaths();
                    List<Boolean> sendStats = ((Question.ImageQuestion)answerItem).getSendStats();
                    pholder.bindPhotos(questionItem.getIndex(), imagePaths, sendStats, mode == MODE_NORMAL);
                }
                else {
                    pholder.bindPhotos(questionItem.getIndex(), null, null, mode == MODE_NORMAL);
                }
                pholder.setPrompt(questionItem.getPrompt());
                // The manual-review link is shown only in REVIEW mode. The quiz id passed here is
                // what its click handler looks up.
                pholder.showReviewStatus(mode == MODE_REVIEW, questionItem.getQuizId());
            } else if (holder instanceof VoiceBubbleHolder) {
                int duration = 0;
                VoiceBubbleHolder vholder = (VoiceBubbleHolder)holder;
                // A voice answer that is not complete shows the send-error icon. No answer, or a
                // complete one, hides both send indicators. Every bind also resets the GIF to its
                // stopped first frame.
                if (answerItem != null && answerItem instanceof Question.VoiceQuestion ){
                    duration = ((Question.VoiceQuestion) answerItem).getVoiceLength();
                    if (answerItem.isComplete()) {
                        vholder.hideSendProgress();
                        vholder.hideSendError();
                    } else {
                        vholder.hideSendProgress();
                        vholder.showSendError();
                    }
                } else {
                    vholder.hideSendProgress();
                    vholder.hideSendError();
                }
                vholder.setDuration(duration);
                vholder.stopVoice();
                vholder.setPromptText(questionItem.getPrompt());
            }
        } else if (holder instanceof MessageTextHolder) {
            MessageTextHolder msgHolder = (MessageTextHolder)holder;
            // The message row passes position 0, so clicking a word in the set-level decipher
            // toggles the title row's playing state.
            msgHolder.bindVoiceText(questionSet.getVoiceText());
            msgHolder.bindDecipher(questionSet.getDecipherText(), questionSet.getDecipherImage(), 0,questionSet.getVoiceUrl());
        }
    }

    /**
     * Receives every user action from the holders. The adapter itself never writes to the
     * AnswerSheet; it only reads it when binding rows.
     */
    public interface QuestionPageListener {
        public void onInputChanged(int questionIndex, int itemPosition, String newAnswer);
        public void onChoiceChecked(int questionIndex, int position, boolean isChecked, String choiceType);
        public void onVoiceScaleClick();
        public void onVoicePlay(int questionPosition, int mode);
        public void onVoiceBubbleClick();
        public void onResendClick();
        public void onAddPhoto(int position);
        public void onRemovePhoto(int questionPosition, int itemPosition);
        public void onImageDeleted(int questPosition, int itemPosition, PhotoReviewHolder photoReviewHolder);
        public void onInputAdd(int questionPosition, String path);
    }

    /**
     * Shared views of every sub-question row: title, optional image with double-tap preview and
     * scale button, audio button and decipher section. All optional parts start hidden, and the
     * bind methods show only those with content.
     */
    public class QuestionBaseHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ZoomableDraweeView questionImage;
        private FrameLayout voicePlayGroup;
        private ImageView voicePlayImage;
        private View playIconPlaceholder;
        private View borderLine;
        private LinearLayout deciperContainer;
        private ZoomableDraweeView deciperImage;
        private TextView deciperText;
        private FrameLayout questionImageContainer;
        private FrameLayout scaleButton;
        private final GestureDetector imageGestureDetector;
        private final GestureDetector deciperGestureDetector;

        public QuestionBaseHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.questionTitle_TextView);
            questionImage = itemView.findViewById(R.id.questionImage_DraweeView);
            voicePlayGroup = itemView.findViewById(R.id.voicePlayGroup);
            voicePlayImage = itemView.findViewById(R.id.voicePlayImageView);
            playIconPlaceholder = itemView.findViewById(R.id.playIconPlaceHolderView);
            borderLine = itemView.findViewById(R.id.questionBorderLine);
            deciperContainer = itemView.findViewById(R.id.deciperTextContainer);
            deciperImage = itemView.findViewById(R.id.deciperText_DraweeView);
            deciperText = itemView.findViewById(R.id.deciperText_TextView);
            questionImageContainer = itemView.findViewById(R.id.questionImageContainer);
            scaleButton = itemView.findViewById(R.id.imageScaleBtn);

            titleText.setVisibility(View.GONE);
            deciperContainer.setVisibility(View.GONE);
            questionImageContainer.setVisibility(View.GONE);
            questionImage.setVisibility(View.GONE);
            voicePlayGroup.setVisibility(View.GONE);
            playIconPlaceholder.setVisibility(View.GONE);

            // Zooming inside the row is turned off. Double taps open the fullscreen preview
            // through the gesture detector, using the URL tagged on the image.
            questionImage.setZoomable(false);
            imageGestureDetector = new GestureDetector(context,
                    new DoubleTapImageListener(questionImage, ""));
            questionImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return imageGestureDetector.onTouchEvent(event);
                }
            });

            // Visibility is fixed when the holder is created, from the adapter's showScaleButton
            // at that moment.
            scaleButton.setVisibility(showScaleButton ? View.VISIBLE : View.GONE);
            scaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = (String) questionImage.getTag();
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }

                    // When UserPrefs reports the hint as already shown, the preview opens without
                    // a hint. Otherwise the flag is saved and the preview opens once with a usage
                    // hint.
                    if (UserPrefs.isUserHint("hint_question_page_image_scale")) {
                        openImagePreview(url, "");
                    } else {
                        UserPrefs.setUserHint(true, "hint_question_page_image_scale");
                        openImagePreview(url, "试题图片支持双指缩放和双击进入图片预览");
                    }
                }
            });

            deciperImage.setZoomable(false);
            deciperGestureDetector = new GestureDetector(context, new DoubleTapImageListener(deciperImage, ""));
            deciperImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return deciperGestureDetector.onTouchEvent(event);
                }
            });
        }

        public TextView getTitleText() {
            return titleText;
        }

        /**
         * All three decipher views are hidden first so a recycled row does not keep old content.
         * The container is shown when either an image or text is present. The image is loaded with
         * ratio -1, so loadImage derives the ratio from the loaded image.
         */
        public void bindDecipher(String text, String image, int position, String voiceUrl){
            deciperContainer.setVisibility(View.GONE);
            deciperImage.setVisibility(View.GONE);
            deciperText.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(image)) {
                deciperContainer.setVisibility(View.VISIBLE);
                deciperImage.setVisibility(View.VISIBLE);
                loadImage(deciperImage, image, -1, getDecipherImageWidth());
            }

            if (!TextUtils.isEmpty(text)) {
                deciperContainer.setVisibility(View.VISIBLE);
                deciperText.setVisibility(View.VISIBLE);
                deciperText.setText(buildClickableText(position, text, voiceUrl));
                // LinkMovementMethod routes touches to the JumpToQuestionSpan words. Without it
                // the spans would draw but not react to clicks.
                deciperText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * With audio, the play group's tag holds the sub-question index read by clickListener.
         * Without audio, the tag is cleared and the click listener removed, so the Integer cast in
         * clickListener is never reached.
         */
        public void bindVoice(int position, String voice) {
            boolean hasVoice = !TextUtils.isEmpty(voice);
            if (!hasVoice) {
                // 无试题声音资源
                voicePlayGroup.setVisibility(View.GONE);
                playIconPlaceholder.setVisibility(View.GONE);
                voicePlayGroup.setTag("");
                voicePlayGroup.setOnClickListener(null);
            } else {
                // 有试题声音资源
                voicePlayGroup.setVisibility(View.VISIBLE);
                playIconPlaceholder.setVisibility(View.VISIBLE);
                voicePlayImage.setImageResource(R.drawable.ic_question_page_question_listen);
                voicePlayGroup.setTag(position);
                voicePlayGroup.setOnClickListener(clickListener);
            }
            // The icon follows the adapter's selection, so selectPosition plus a row refresh is
            // what switches it between play and pause.
            boolean isPlaying = getAdapterPosition() == selectedPosition;
            setVoicePlaying(isPlaying);
        }

        public void setVoicePlaying(boolean isPlaying) {
            if (isPlaying) {
                // 正在播放,暂停按钮
                voicePlayImage.setImageResource(R.drawable.ic_question_page_question_pause);
            } else {
                // 空闲,播放按钮
                voicePlayImage.setImageResource(R.drawable.ic_question_page_question_listen);
            }
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this row's adapter position and the tagged sub-question index to
                // onVoicePlay.
                if (v.getTag()!=null) {
                    int voiceIndex = (Integer)v.getTag();
                    if (listener != null) {
                        listener.onVoicePlay(getAdapterPosition(), voiceIndex);
                    }
                }
            }
        };

        /**
         * The width is reduced by an extra margin when the audio placeholder is visible.
         * onBindViewHolder calls bindVoice first, so the placeholder state is current here. The
         * width only matters when ratio is 0 or less and loadImage has to fit the height.
         */
        public void bindQuestionImage(String url, float ratio) {
            int width = getQuestionImageWidth();
            if (playIconPlaceholder.getVisibility() == View.VISIBLE) {
                int extraMargin = (int)context.getResources().getDimension(R.dimen.question_page_question_image_extra_margin);
                width = width - extraMargin;
            }
            loadImage(questionImage, url, ratio, width);
            questionImageContainer.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        }

        /**
         * Underline markup in the title becomes spans. ChoiceHolder also calls this with a stem
         * whose blanks are already filled.
         */
        public void bindTitle(String tittle) {
            if (TextUtils.isEmpty(tittle)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(buildHighlightedText(titleText, tittle));
            }
        }
    }

    /**
     * Shows one of three choice widgets, chosen by questionType. multi_choice uses a column of
     * check boxes. select_choice uses check boxes without button drawables in a flow layout, whose
     * picks fill blanks in the stem. Any other type uses radio buttons. Four buttons of each kind
     * come from the layout; extra ones are created on demand and kept in the lists for reuse.
     */
    public class ChoiceHolder extends QuestionBaseHolder {

        LinearLayout answerSection;
        LinearLayout multiChoiceGroup;
        RadioGroup singleChoiceGroup;
        FlowLayout selectChoiceGroup;
        List<CheckBox> multiChoiceButtons;
        List<RadioButton> singleChoiceButtons;
        List<CheckBox> selectChoiceButtons;

        public ChoiceHolder(View itemView) {
            super(itemView);

            answerSection = itemView.findViewById(R.id.answerSectionGroup);
            multiChoiceGroup = itemView.findViewById(R.id.multiChoiceGroup);
            singleChoiceGroup = itemView.findViewById(R.id.singleChoiceGroup);
            selectChoiceGroup = itemView.findViewById(R.id.selectChoiceGroup);

            multiChoiceButtons = new ArrayList<>();
            multiChoiceButtons.add((CheckBox)itemView.findViewById(R.id.multiChoice1));
            multiChoiceButtons.add((CheckBox)itemView.findViewById(R.id.multiChoice2));
            multiChoiceButtons.add((CheckBox)itemView.findViewById(R.id.multiChoice3));
            multiChoiceButtons.add((CheckBox)itemView.findViewById(R.id.multiChoice4));

            singleChoiceButtons = new ArrayList<>();
            singleChoiceButtons.add((RadioButton)itemView.findViewById(R.id.singleChoice1));
            singleChoiceButtons.add((RadioButton)itemView.findViewById(R.id.singleChoice2));
            singleChoiceButtons.add((RadioButton)itemView.findViewById(R.id.singleChoice3));
            singleChoiceButtons.add((RadioButton)itemView.findViewById(R.id.singleChoice4));

            selectChoiceButtons = new ArrayList<>();
            selectChoiceButtons.add((CheckBox)itemView.findViewById(R.id.selectChoice1));
            selectChoiceButtons.add((CheckBox)itemView.findViewById(R.id.selectChoice2));
            selectChoiceButtons.add((CheckBox)itemView.findViewById(R.id.selectChoice3));
            selectChoiceButtons.add((CheckBox)itemView.findViewById(R.id.selectChoice4));

            // init all elements to hide
            answerSection.setVisibility(View.GONE);
            multiChoiceGroup.setVisibility(View.GONE);
            singleChoiceGroup.setVisibility(View.GONE);
            selectChoiceGroup.setVisibility(View.GONE);

            // Every layout button starts unchecked and hidden. bindChoices shows only as many as
            // the question has choices.
            for (CheckBox btn : multiChoiceButtons) {
                btn.setChecked(false);
                btn.setVisibility(View.GONE);
            }

            for (RadioButton btn : singleChoiceButtons) {
                btn.setChecked(false);
                btn.setVisibility(View.GONE);
            }

            for (CheckBox btn : selectChoiceButtons) {
                btn.setChecked(false);
                btn.setVisibility(View.GONE);
            }
        }

        /**
         * Returns with nothing changed when the question is not a choice question or has no
         * choices. Otherwise it shows one group, hides the rest, and removes listeners before
         * unchecking so the reset fires no callbacks. Then choice i is bound to button i.
         */
        public void bindChoices(Question2 question, Question answer, String questionType) {
            if (question == null || !(question instanceof Question2.ChoiceQuestion)) {
                return;
            }

            Question2.ChoiceQuestion choiceQuestion = (Question2.ChoiceQuestion)question;
            List<String> choices = choiceQuestion.getChoices();
            List<Integer> myChoices = null;
            if (answer != null && answer instanceof Question.ChoiceQuestion) {
                myChoices = ((Question.ChoiceQuestion)answer).getChoices();
            }

            if (choices == null || choices.isEmpty()) {
                return;
            }

            if ("multi_choice".equals(questionType)) {
                if (multiChoiceButtons != null && !multiChoiceButtons.isEmpty()) {
                    answerSection.setVisibility(View.GONE);
                    singleChoiceGroup.setVisibility(View.GONE);
                    multiChoiceGroup.setVisibility(View.VISIBLE);
                    selectChoiceGroup.setVisibility(View.GONE);
                    // init choices
                    for (CheckBox btn : multiChoiceButtons) {
                        btn.setOnCheckedChangeListener(null);
                        btn.setChecked(false);
                        btn.setVisibility(View.GONE);
                    }
                } else {
                    return;
                }
            } else if ("select_choice".equals(questionType)) {
                if (selectChoiceButtons != null && !selectChoiceButtons.isEmpty()) {
                    answerSection.setVisibility(View.VISIBLE);
                    singleChoiceGroup.setVisibility(View.GONE);
                    multiChoiceGroup.setVisibility(View.GONE);
                    selectChoiceGroup.setVisibility(View.VISIBLE);
                    // init choices
                    for (CheckBox btn : selectChoiceButtons) {
                        btn.setOnCheckedChangeListener(null);
                        btn.setChecked(false);
                        btn.setVisibility(View.GONE);
                    }
                } else {
                    return;
                }
            } else { // 单选题
                if (singleChoiceButtons != null && !singleChoiceButtons.isEmpty()) {
                    answerSection.setVisibility(View.GONE);
                    multiChoiceGroup.setVisibility(View.GONE);
                    singleChoiceGroup.setVisibility(View.VISIBLE);
                    selectChoiceGroup.setVisibility(View.GONE);
                    // init choices
                    for (RadioButton btn : singleChoiceButtons) {
                        // Radio buttons are not unchecked one by one. The group's clearCheck runs
                        // after its own listener is removed, so restoring the stem is not
                        // triggered here.
                        btn.setOnCheckedChangeListener(null);
                        btn.setVisibility(View.GONE);
                    }
                    // 重置单选按钮组的选中项
                    singleChoiceGroup.setOnCheckedChangeListener(null);
                    singleChoiceGroup.clearCheck();
                } else {
                    return;
                }
            }

            for (int i=0; i<choices.size(); i++) {
                CompoundButton btn = null;

                // 获取按钮控件
                if ("multi_choice".equals(questionType)) {
                    if (i < multiChoiceButtons.size()) {
                        btn = multiChoiceButtons.get(i);
                    } else {
                        btn = createChoiceButton(questionType);
                        multiChoiceButtons.add((CheckBox)btn);
                    }
                    // The tag encodes type, sub-question index and choice index, for example
                    // "choiceItem-multi_choice-3-1". The type labels use underscores, not dashes,
                    // so parseChoiceTag's split on '-' yields exactly four parts.
                    btn.setTag(String.format("choiceItem-%s-%d-%d", questionType, question.getIndex(), i));
                } else if ("select_choice".equals(questionType)) {
                    if (i < selectChoiceButtons.size()) {
                        btn = selectChoiceButtons.get(i);
                    } else {
                        btn = createChoiceButton(questionType);
                        selectChoiceButtons.add((CheckBox)btn);
                    }
                    btn.setTag(String.format("choiceItem-%s-%d-%d", questionType, question.getIndex(), i));
                } else {
                    if (i < singleChoiceButtons.size()) {
                        btn = singleChoiceButtons.get(i);
                    } else {
                        btn = createChoiceButton(questionType);
                        singleChoiceButtons.add((RadioButton)btn);
                    }
                    btn.setTag(String.format("choiceItem-%s-%d-%d", questionType, question.getIndex(), i));
                }

                // 单选题和选择题答案依题干填写
                boolean skipStemFill = !"single_choice".equals(questionType) && !"select_choice".equals(questionType);

                if (btn != null) {
                    btn.setVisibility(View.VISIBLE);
                    // Buttons take input only in NORMAL mode. REVIEW and RESULT show them
                    // read-only.
                    btn.setEnabled(mode == MODE_NORMAL);
                    btn.setText(buildHighlightedText(btn, choices.get(i)));

                    if (mode == MODE_NORMAL) {
                        // Restores the saved picks. For select_choice, showSelectChoiceAnswer runs
                        // once per picked button with the full pick list, so each run gives the
                        // same stem.
                        if (myChoices != null && !myChoices.isEmpty() && myChoices.contains(i)) {
                            btn.setChecked(true);
                            if (!skipStemFill) {
                                String stem = choiceQuestion.getQuestion();
                                if (!TextUtils.isEmpty(stem)) {
                                    if ("select_choice".equals(questionType)) {
                                        showSelectChoiceAnswer(stem, choices, myChoices, null);
                                    } else {
                                        showSingleChoiceAnswer(stem, choices.get(i));
                                    }
                                }
                            }
                        }

                        // 添加答案选择事件
                        if ("select_choice".equals(questionType)) {
                            // Only select_choice buttons get the touch guard that blocks new picks
                            // once every blank is filled.
                            btn.setOnTouchListener(choiceTouchListener);
                        }
                        // Attached after the saved picks are restored by setChecked above, so
                        // restoring an answer is not reported to the listener.
                        btn.setOnCheckedChangeListener(choiceCheckedListener);

                        // 单选模式下，重置选择事件
                        if ("single_choice".equals(questionType)) {
                            // When the group is cleared to no checked button, the stem is shown
                            // again without a filled-in answer.
                            singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    if (checkedId == -1) {
                                        bindTitle(question.getQuestion());
                                    }
                                }
                            });
                        }
                    } else if (mode == MODE_REVIEW) {
                        // Multi-choice review marks each choice. Correct and picked is green with
                        // the correct icon, correct but not picked is red with the missing icon,
                        // and picked but wrong is red with the error icon. Others keep the normal
                        // colour.
                        if ("multi_choice".equals(questionType)) {
                            // 多选
                            if (choiceQuestion.getCorrectAnswers().contains(i)) {
                                if (myChoices != null && myChoices.contains(i)) {
                                    // 选中，正确
                                    btn.setButtonDrawable(R.drawable.ic_question_page_multi_choice_correct);
                                    btn.setTextColor(Color.parseColor("#49BC4F"));
                                } else {
                                    // 未选中，缺失
                                    btn.setButtonDrawable(R.drawable.ic_question_page_multi_choice_missing);
                                    btn.setTextColor(Color.RED);
                                }
                            } else {
                                if (myChoices != null && !myChoices.isEmpty() && myChoices.contains(i)) {
                                    // 选中，错误
                                    btn.setButtonDrawable(R.drawable.ic_question_page_multi_choice_error);
                                    btn.setTextColor(Color.RED);
                                } else {
                                    // 未选中
                                    btn.setButtonDrawable(R.drawable.ic_question_page_multi_choice_unchecked);
                                    btn.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                                }
                            }
                        } else if ("select_choice".equals(questionType)) {
                            // 选择
                            if (myChoices != null && !myChoices.isEmpty() && myChoices.contains(i)) {
                                // For select_choice the buttons only show which choices were
                                // picked. Right and wrong are shown in the stem by
                                // showSelectChoiceAnswer.
                                btn.setChecked(true);
                            }

                            showSelectChoiceAnswer(choiceQuestion.getQuestion(),
                                    choices, myChoices, choiceQuestion.getCorrectAnswers());
                        } else {
                            // 单选
                            if (myChoices != null && !myChoices.isEmpty() && myChoices.contains(i)) {
                                String stem = choiceQuestion.getQuestion();
                                if (!TextUtils.isEmpty(stem)) {
                                    showSingleChoiceAnswer(stem, choices.get(i));
                                }
                            }

                            // A correct choice is drawn as correct whenever the user picked
                            // anything, and as missing when nothing was picked. A picked wrong
                            // choice is marked as an error.
                            if (choiceQuestion.getCorrectAnswers().contains(i)) {
                                // 正确
                                if (myChoices != null && !myChoices.isEmpty()) {
                                    btn.setButtonDrawable(R.drawable.ic_question_page_choice_correct);
                                    btn.setTextColor(Color.parseColor("#49BC4F"));
                                } else {
                                    // 未选中
                                    btn.setButtonDrawable(R.drawable.ic_question_page_choice_missing);
                                    btn.setTextColor(Color.RED);
                                }
                            } else {
                                if (myChoices != null && !myChoices.isEmpty() && myChoices.contains(i)) {
                                    // 错选
                                    btn.setButtonDrawable(R.drawable.ic_question_page_choice_error);
                                    btn.setTextColor(Color.RED);
                                } else {
                                    // 未选中
                                    btn.setButtonDrawable(R.drawable.ic_question_page_choice_unchecked);
                                    btn.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                                }
                            }
                        }
                    } else if (mode == MODE_RESULT) {
                        // RESULT ignores the user's answer. Select choices check exactly the
                        // correct buttons and fill the stem with the correct texts. Other types
                        // draw the correct choices green, and single choice also writes its text
                        // into the stem.
                        if ("select_choice".equals(questionType)) {
                            btn.setChecked(choiceQuestion.getCorrectAnswers().contains(i));

                            showSelectChoiceAnswer(choiceQuestion.getQuestion(),
                                    choices, null, choiceQuestion.getCorrectAnswers());
                        } else {
                            // 结果可以单选也可以多选，同样的处理逻辑
                            if (choiceQuestion.getCorrectAnswers().contains(i)) {
                                btn.setButtonDrawable(R.drawable.ic_question_page_choice_correct);
                                btn.setTextColor(Color.parseColor("#49BC4F"));

                                // 单选模式显示正确答案
                                if ("single_choice".equals(questionType)) {
                                    String stem = choiceQuestion.getQuestion();
                                    if (!TextUtils.isEmpty(stem)) {
                                        showSingleChoiceAnswer(stem, choices.get(i));
                                    }
                                }
                            } else {
                                btn.setButtonDrawable(R.drawable.ic_question_page_choice_unchecked);
                                btn.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fills the blanks in the stem, each an empty pair of half- or full-width parentheses.
         * With only myChoices, picks fill blanks in pick order and the plain stem goes through
         * bindTitle. With correctAnswers, each blank shows the correct text on green, preceded by
         * a differing pick struck through on red. Blanks beyond the answers show an empty
         * full-width pair.
         */
        private void showSelectChoiceAnswer(String stem, List<String> choices,
                                            List<Integer> myChoices, List<Integer> correctAnswers) {
            if (TextUtils.isEmpty(stem)) {
                bindTitle(stem);
                return;
            }

            if (choices == null) {
                return;
            }

            // With neither list there is nothing to fill, and the title keeps whatever it showed
            // before.
            if (myChoices == null && correctAnswers == null) {
                return;
            }

            // In REVIEW, when nothing was picked, the stem is shown with its blanks left unfilled.
            if (myChoices != null && correctAnswers != null && myChoices.isEmpty()) {
                bindTitle(stem);
                return;
            }

            if (correctAnswers == null) {
                for (Integer choice : myChoices) {
                    String text = choices.get(choice);
                    // Matches one blank: an opening parenthesis, optional spaces, tabs or
                    // ideographic spaces, and a closing parenthesis. replaceFirst fills the
                    // leftmost remaining blank each time. Example: stem "A（ ）B（）" with picks [2,
                    // 0] of choices [x, y, z] gives "A（z）B（x）".
                    String regex = "[(（][　 \\t]*[）)]";
                    String target = String.format("（%s）", text);
                    stem = stem.replaceFirst(regex, target);
                }
                bindTitle(stem);
                return;
            }

            // Correct answers and picks are paired by order, the i-th correct answer with the i-th
            // pick. When myChoices is null, as in RESULT, selected stays null and only the correct
            // text is shown.
            List<Pair<String, String>> answers = new ArrayList<>();
            for (int i=0; i<correctAnswers.size(); i++) {
                String correct = choices.get(correctAnswers.get(i));
                if (correct == null) {
                    correct = "";
                }

                String selected = null;
                if (myChoices != null) {
                    if (i < myChoices.size()) {
                        // A pick list shorter than the correct answers leaves an empty string for
                        // the remaining blanks, which is then shown as a wrong, empty fill.
                        selected = choices.get(myChoices.get(i));
                    }
                    if (selected == null) {
                        selected = "";
                    }
                }

                answers.add(Pair.create(correct, selected));
            }

            TextView textView = getTitleText();

            SpannableStringBuilder builder = new SpannableStringBuilder();

            String regex = "[(（][　 \\t]*[）)]";
            // The -1 limit keeps trailing empty pieces, so array.length - 1 is exactly the number
            // of blanks, even when the stem ends with one.
            String[] array = stem.split(regex, -1);
            // When the stem has fewer blanks than answers, nothing is drawn and the title keeps
            // its previous text.
            if (array.length - 1 < answers.size()) {
                return;
            }
            context.getResources().getColor(R.color.question_page_question_text_color);
            int wrongColor = Color.parseColor("#FFFFDCD6");
            int correctColor = Color.parseColor("#FFDDF4E0");
            for (int i=0; i<array.length; i++) {
                builder.append(array[i]);

                if (i < array.length - 1) {
                    builder.append('（');
                    if (i >= answers.size()) {
                        builder.append("　）");
                        continue;
                    }

                    String ans = answers.get(i).first;
                    String myAns = answers.get(i).second;
                    if (myAns == null) {
                        myAns = ans;
                    }

                    // A pick that differs from the correct text is shown first, struck through on
                    // red. An empty pick shows a full-width space in its place, and a space
                    // separates it from the correct text.
                    if (!myAns.equals(ans)) {
                        boolean needLine = !myAns.isEmpty();
                        int start = builder.length();
                        builder.append((needLine ? myAns : "　"));
                        int end = builder.length();

                        builder.setSpan(new BackgroundColorSpan(wrongColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        builder.append(' ');
                    }

                    int start = builder.length();
                    builder.append(ans);
                    int end = builder.length();

                    builder.setSpan(new BackgroundColorSpan(correctColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.append('）');
                }
            }

            // Set directly on the title view, not through bindTitle, so angle-bracket underline
            // markup in the stem is not processed on this path.
            textView.setText(builder);
        }

        /**
         * Splits the chosen answer on runs of spaces, tabs or ideographic spaces and puts one
         * piece into each blank. Nothing changes unless the number of pieces equals the number of
         * blanks. Example: stem "A（ ）B（）C" and answer "x y" give "A（x）B（y）C".
         */
        private void showSingleChoiceAnswer(String stem, String answer) {
            String regex = "[(（][　 \\t]*[）)]";

            String[] array = stem.split(regex, -1);
            String[] answers = answer.trim().split("[　 \\t]+");
            if (array.length - 1 != answers.length) {
                return;
            }

            for (int i=0; i<answers.length; i++) {
                if (answers[i].length() > 0) {
                    // One character judged a symbol by FuriganaUtils.isSymbol is dropped from each
                    // end of every piece. The length is checked again because the first cut can
                    // empty a one-character piece.
                    if (FuriganaUtils.isSymbol(answers[i].charAt(0))) {
                        answers[i] = answers[i].substring(1);
                    }
                    if (answers[i].length() > 0 && FuriganaUtils.isSymbol(answers[i].charAt(answers[i].length() - 1))) {
                        answers[i] = answers[i].substring(0, answers[i].length()-1);
                    }
                }
            }

            StringBuilder builder = new StringBuilder();
            for (int i=0; i<answers.length; i++) {
                builder.append(array[i]);
                builder.append(String.format("（%s）", answers[i]));
            }
            builder.append(array[array.length - 1]);

            bindTitle(builder.toString());
        }

        /**
         * Returns the four tag parts, or null when the tag is empty, has another part count, or
         * does not start with "choiceItem". Touch and check callbacks both rely on this to find
         * the question and choice.
         */
        private String[] parseChoiceTag(View btn) {
            String tag = (String)btn.getTag();
            if (TextUtils.isEmpty(tag)) {
                return null;
            }

            String[] values = tag.split("-");
            if (values.length != 4 || !"choiceItem".equals(values[0])) {
                return null;
            }

            return values;
        }

        /**
         * Builds an extra button styled like the layout's own and adds it hidden to the group for
         * the type. The caller stores it in the matching list so later binds reuse it. Radio
         * buttons go into the RadioGroup, which keeps them mutually exclusive with the others.
         */
        private CompoundButton createChoiceButton(String type) {
            CompoundButton choiceBtn = null;

            Resources resources = context.getResources();
            if ("multi_choice".equals(type)) { // 多选
                choiceBtn = new CheckBox(context);
                choiceBtn.setTextColor(resources.getColor(R.color.question_page_question_text_color));
                choiceBtn.setChecked(false);
                choiceBtn.setVisibility(View.GONE);
                choiceBtn.setButtonDrawable(resources.getDrawable(R.drawable.selector_question_page_multi_choice));
                choiceBtn.setBackgroundDrawable(resources.getDrawable(R.drawable.question_page_choice_item_selector));
                choiceBtn.setGravity(Gravity.TOP);
                choiceBtn.setPadding((int)resources.getDimension(R.dimen.question_page_choice_padding_left),
                        (int)resources.getDimension(R.dimen.question_page_choice_padding_top),
                        0,
                        (int)resources.getDimension(R.dimen.question_page_choice_padding_bottom));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                multiChoiceGroup.addView(choiceBtn, params);
            } else if ("select_choice".equals(type)) { // 选择题答案
                choiceBtn = new CheckBox(context);
                choiceBtn.setTextColor(resources.getColor(R.color.question_page_question_text_color));
                choiceBtn.setChecked(false);
                choiceBtn.setVisibility(View.GONE);
                choiceBtn.setButtonDrawable(null);
                choiceBtn.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_question_page_select_choice));
                choiceBtn.setGravity(Gravity.CENTER);
                choiceBtn.setPadding(
                        (int)resources.getDimension(R.dimen.question_page_choice_select_padding_left),
                        0,
                        (int)resources.getDimension(R.dimen.question_page_choice_select_padding_right),
                        0);

                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int)resources.getDimension(R.dimen.question_page_choice_select_height));
                params.rightMargin = (int)resources.getDimension(R.dimen.question_page_choice_select_margin_right);
                params.bottomMargin = (int)resources.getDimension(R.dimen.question_page_choice_select_margin_bottom);

                selectChoiceGroup.addView(choiceBtn, params);
            } else { // 单选
                choiceBtn = new ZZRadioButton(context);
                choiceBtn.setTextColor(resources.getColor(R.color.question_page_question_text_color));
                choiceBtn.setChecked(false);
                choiceBtn.setVisibility(View.GONE);
                choiceBtn.setButtonDrawable(resources.getDrawable(R.drawable.selector_question_page_choice));
                choiceBtn.setBackgroundDrawable(resources.getDrawable(R.drawable.question_page_choice_item_selector));
                choiceBtn.setGravity(Gravity.TOP);
                choiceBtn.setPadding((int)resources.getDimension(R.dimen.question_page_choice_padding_left),
                        (int)resources.getDimension(R.dimen.question_page_choice_padding_top),
                        0,
                        (int)resources.getDimension(R.dimen.question_page_choice_padding_bottom));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                singleChoiceGroup.addView(choiceBtn, params);
            }
            return choiceBtn;
        }

        /**
         * On touch-down of an unchecked select_choice button, consumes the event and shows a toast
         * when the saved picks already number at least the correct answers, since every blank is
         * then filled. Checked buttons can still be touched to uncheck them. Every other event
         * passes through.
         */
        private final View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                String[] values = parseChoiceTag(v);
                if (values == null) {
                    return false;
                }

                String quesionType = String.valueOf(values[1]);
                int questionIndex = Integer.parseInt(values[2]);

                if (!"select_choice".equals(quesionType)) {
                    return false;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        && v instanceof Checkable && (!((Checkable)v).isChecked())) {
                    Question2 question = questionSet.getQuestion(questionIndex);
                    Question answer = getAnswerItem(questionIndex);
                    if (question instanceof Question2.ChoiceQuestion
                            && answer instanceof Question.ChoiceQuestion) {
                        Question2.ChoiceQuestion qChoice = (Question2.ChoiceQuestion) question;
                        Question.ChoiceQuestion aChoice = (Question.ChoiceQuestion) answer;
                        if (qChoice.getCorrectAnswers() != null
                                && aChoice.getChoices() != null
                                && qChoice.getCorrectAnswers().size() <= aChoice.getChoices().size()) {
                            AppUtils.showLongToast("不能继续点选，空已填满");
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        /**
         * Reports every check change to the listener first, then redraws the stem. single_choice
         * fills it from the newly checked choice. select_choice reads the picks back from the
         * AnswerSheet after onChoiceChecked returns and shows whatever the sheet holds at that
         * moment.
         */
        private CompoundButton.OnCheckedChangeListener choiceCheckedListener =
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener == null) {
                    return;
                }

                String[] values = parseChoiceTag(buttonView);
                if (values == null) {
                    return;
                }

                String quesionType = String.valueOf(values[1]);
                int questionIndex = Integer.parseInt(values[2]);
                int itemPosition = Integer.parseInt(values[3]);
                listener.onChoiceChecked(questionIndex, itemPosition, isChecked, quesionType);

                // Unchecking a single choice does nothing here. The stem is restored only by the
                // group listener when no button is left checked.
                if ("single_choice".equals(quesionType) && isChecked) {
                    Question2 question = questionSet.getQuestion(questionIndex);
                    String stem = question.getQuestion();
                    if (!TextUtils.isEmpty(stem) && question instanceof Question2.ChoiceQuestion) {
                        List<String> choices = ((Question2.ChoiceQuestion)question).getChoices();
                        String answer = choices.get(itemPosition);
                        showSingleChoiceAnswer(stem, answer);
                    }
                } else if ("select_choice".equals(quesionType)) {
                    Question2 question = questionSet.getQuestion(questionIndex);
                    Question answer = getAnswerItem(questionIndex);
                    if (question instanceof Question2.ChoiceQuestion
                            && answer instanceof Question.ChoiceQuestion) {
                        List<String> choices = ((Question2.ChoiceQuestion)question).getChoices();
                        List<Integer> myChoices = ((Question.ChoiceQuestion)answer).getChoices();
                        showSelectChoiceAnswer(question.getQuestion(), choices, myChoices, null);
                    }
                }
            }
        };
    }

    /**
     * Row 0: the numbered set title, the set's audio icons and the set's image. Both audio icons
     * share one listener that calls onVoiceScaleClick.
     */
    public class TitleHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView iconImage;
        ImageView playImage;
        ZoomableDraweeView questionImage;
        FrameLayout imageContainer;
        FrameLayout scaleButton;

        private final GestureDetector gestureDetector;

        public TitleHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.questionPageTitle_TextView);
            iconImage = itemView.findViewById(R.id.iconImageView);
            playImage = itemView.findViewById(R.id.playImageView);
            questionImage = itemView.findViewById(R.id.questionPageImage_DraweeView);
            imageContainer = itemView.findViewById(R.id.questionPageImageContainer);
            scaleButton = itemView.findViewById(R.id.imageScaleBtn);

            iconImage.setVisibility(View.GONE);
            playImage.setVisibility(View.GONE);
            imageContainer.setVisibility(View.GONE);
            questionImage.setVisibility(View.GONE);

            questionImage.setZoomable(false);
            gestureDetector = new GestureDetector(context,
                    new DoubleTapImageListener(questionImage, ""));
            questionImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            scaleButton.setVisibility(showScaleButton ? View.VISIBLE : View.GONE);
            scaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = (String) questionImage.getTag();
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }

                    if (UserPrefs.isUserHint("hint_question_page_image_scale")) {
                        openImagePreview(url, "");
                    } else {
                        UserPrefs.setUserHint(true, "hint_question_page_image_scale");
                        openImagePreview(url, "试题图片支持双指缩放和双击进入图片预览");
                    }
                }
            });
        }

        public void setPlayingState(boolean playing) {
            if (playing) {
                playImage.setImageResource(R.drawable.question_page_pause_icon);
            } else {
                playImage.setImageResource(R.drawable.question_page_play_icon);
            }
        }

        public void bindVoice(String voiceUrl) {
            boolean hasVoice = !TextUtils.isEmpty(voiceUrl);
            if (!hasVoice) {
                // 无试题声音资源
                iconImage.setVisibility(View.GONE);
                iconImage.setTag("");
                iconImage.setOnClickListener(null);

                playImage.setVisibility(View.GONE);
                playImage.setTag("");
                playImage.setOnClickListener(null);
            } else {
                // 有试题声音资源
                iconImage.setVisibility(View.VISIBLE);
                iconImage.setImageResource(R.drawable.question_page_listen_icon);
                iconImage.setTag("playVoice");
                iconImage.setOnClickListener(playClickListener);

                playImage.setVisibility(View.VISIBLE);
                playImage.setImageResource(R.drawable.question_page_play_icon);
                playImage.setTag("playVoice");
                playImage.setOnClickListener(playClickListener);
            }

            // Shows pause when row 0 is the selected position. Clicks on words in decipher text
            // without per-question audio select row 0.
            if (getAdapterPosition()==selectedPosition){
                setPlayingState(true);
            } else {
                setPlayingState(false);
            }
        }

        public void bindImage(String imageUrl, float ratio) {
            loadImage(questionImage, imageUrl, ratio, getTitleImageWidth());
            imageContainer.setVisibility(TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);
        }

        /**
         * Prefixes the numeral from formatQuestionNumber for questIndex + 1. An empty title hides
         * the whole view, number included.
         */
        public void bindTitle(int questionIndex, String title) {
            if (TextUtils.isEmpty(title)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);

                String number = formatQuestionNumber(questionIndex + 1);
                String questionTitle = String.format("%s%s", number, title);
                titleText.setText(buildHighlightedText(titleText, questionTitle));
            }
        }

        private View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVoiceScaleClick();
                }
            }
        };
    }

    /**
     * Fill-in rows: one labelled edit box per label for the user's answers and, outside NORMAL, a
     * disabled row of correct answers. Up to eight of each come from the layout, and missing ids
     * are skipped. Extra boxes are inflated and appended to the lists, so the lists only grow.
     */
    public class InputHolder extends QuestionBaseHolder {

        TextView promptText;

        FlowLayout inputArea;
        List<LinearLayout> inputItems;
        List<TextView> inputLabels;
        List<MyEditText> inputEditTexts;

        LinearLayout correctAnswerGroup;
        FlowLayout correctAnswerContainer;
        List<LinearLayout> answerItems;
        List<TextView> answerLabels;
        List<EditText> answerEditTexts;

        public InputHolder(View itemView) {
            super(itemView);

            promptText = itemView.findViewById(R.id.answerPrompt_TextView);

            inputArea = itemView.findViewById(R.id.inputAreaContainer);
            correctAnswerGroup = itemView.findViewById(R.id.correctAnswerGroup);
            correctAnswerContainer = itemView.findViewById(R.id.correctAnswerContainer);

            inputItems = new ArrayList<>();
            // Views are found by resource name, inputItem1 to inputItem8. Items, labels and edit
            // texts are collected in separate lists. The bind methods use the layout views at
            // index i only when all three lists reach i, and otherwise inflate a new box.
            for (int i=1; i<=8; i++) {
                int id = AppUtils.getIdResourceId("inputItem"+i);
                LinearLayout layout = (LinearLayout)itemView.findViewById(id);
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                    inputItems.add(layout);
                }
            }

            inputLabels = new ArrayList<>();
            for (int i=1; i<=8; i++) {
                int id = AppUtils.getIdResourceId("inputLabel"+i);
                TextView label = (TextView)itemView.findViewById(id);
                if (label != null) {
                   inputLabels.add(label);
                }
            }

            inputEditTexts = new ArrayList<>();
            for (int i=1; i<=8; i++) {
                int id = AppUtils.getIdResourceId("inputEditText"+i);
                MyEditText editText = (MyEditText)itemView.findViewById(id);
                if (editText != null) {
                    inputEditTexts.add(editText);
                }
            }


            answerItems = new ArrayList<>();
            for (int i=1; i<=8; i++) {
                int id = AppUtils.getIdResourceId("answerItem"+i);
                LinearLayout layout = (LinearLayout)itemView.findViewById(id);
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                    answerItems.add(layout);
                }
            }

            answerLabels = new ArrayList<>();
            for (int i=1; i<=8; i++) {
                int id = AppUtils.getIdResourceId("answerLabel"+i);
                TextView label = (TextView)itemView.findViewById(id);
                if (label != null) {
                    answerLabels.add(label);
                }
            }

            answerEditTexts = new ArrayList<>();
            for (int i=1; i<=8; i++) {
                int id = AppUtils.getIdResourceId("answerEditText"+i);
                EditText editText = (EditText)itemView.findViewById(id);
                if (editText != null) {
                    answerEditTexts.add(editText);
                }
            }

            promptText.setVisibility(View.GONE);
            correctAnswerGroup.setVisibility(View.GONE);
        }

        /**
         * Inflates the shared single-box layout and adds it to the end of the flow container with
         * a top margin.
         */
        private View addInputItem(ViewGroup container) {
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int)context.getResources().getDimension(R.dimen.question_page_input_item_margin_top);
            View itemView = LayoutInflater.from(context).inflate(R.layout.include_question_page_input_view, container, false);
            container.addView(itemView, params);
            return itemView;
        }

        /**
         * Shows each label with its correct answer in disabled boxes. Each box is (screen width -
         * left and right margins) / rowInputNum wide. Example: 1080 px screen, 32 px margins, 2
         * per row gives 508 px per box.
         */
        private void bindCorrectAnswers(Question2 question) {
            if (question == null || !(question instanceof Question2.MatchQuestion)) {
                return;
            }

            Question2.MatchQuestion matchQuestion = (Question2.MatchQuestion)question;
            List<String> labels = matchQuestion.getLabels();
            List<String> answers = matchQuestion.getAnswers();
            if (labels == null || labels.isEmpty() || answers == null || answers.isEmpty()) {
                return;
            }

            int rowInputNum = matchQuestion.getRowInputNum();
            // A missing or non-positive count becomes 1, so boxes span the full width and the
            // division never uses zero.
            if (rowInputNum <= 0) {
                rowInputNum = 1;
            }

            float screenWidth = AppUtils.getScreenWidth((Activity) context);
            float marginLeft = context.getResources().getDimension(R.dimen.question_page_input_area_margin_left);
            float marginRight = context.getResources().getDimension(R.dimen.question_page_input_area_margin_right);
            int width = (int)((screenWidth - marginLeft - marginRight) / rowInputNum);

            for (LinearLayout layout : answerItems) {
                layout.setVisibility(View.GONE);
            }

            correctAnswerGroup.setVisibility(View.VISIBLE);
            for (int i=0; i<labels.size(); i++) {
                LinearLayout answerItem;
                TextView answerLabel;
                EditText answerText;

                if (i<answerItems.size() && i<answerLabels.size() && i<answerEditTexts.size()) {
                    answerItem = answerItems.get(i);
                    answerLabel = answerLabels.get(i);
                    answerText = answerEditTexts.get(i);
                } else {
                    View itemView = addInputItem(correctAnswerContainer);
                    answerItem = (LinearLayout)itemView.findViewById(R.id.inputItem);
                    answerLabel = (TextView)itemView.findViewById(R.id.inputLabel);
                    answerText = (EditText) itemView.findViewById(R.id.inputEditText);
                    // Inflated answer boxes get the answer background. Boxes from the layout keep
                    // the one set in XML.
                    answerText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_answer_edit_text));

                    answerItems.add(answerItem);
                    answerLabels.add(answerLabel);
                    answerEditTexts.add(answerText);
                }

                answerItem.setVisibility(View.VISIBLE);
                answerItem.setEnabled(false);

                FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams)answerItem.getLayoutParams();
                layoutParams.width = width;
                answerItem.setLayoutParams(layoutParams);

                answerLabel.setText(labels.get(i));

                answerText.setEnabled(false);
                if (i < answers.size()) {
                    answerText.setText(answers.get(i));
                }

            }
        }

        /**
         * Restores saved answers, stored as unicode escapes, into one box per label. In NORMAL
         * each box reports edits. Otherwise each shows a right or wrong icon from
         * BlankQuestion.isRight for its index. Boxes are sized like those in bindCorrectAnswers.
         */
        private void bindInputs(Question2 question, Question answer) {
            if (question == null || !(question instanceof Question2.MatchQuestion)) {
                return;
            }

            Question2.MatchQuestion matchQuestion = (Question2.MatchQuestion)question;
            List<String> labels = matchQuestion.getLabels();
            Map<Integer, String> answers = null;
            if (answer != null && answer instanceof Question.BlankQuestion) {
                answers = ((Question.BlankQuestion)answer).getAnswers();
            }

            if (labels == null || labels.isEmpty()) {
                return;
            }

            int rowInputNum = matchQuestion.getRowInputNum();
            if (rowInputNum <= 0) {
                rowInputNum = 1;
            }
            float screenWidth = AppUtils.getScreenWidth((Activity) context);
            float marginLeft = context.getResources().getDimension(R.dimen.question_page_input_area_margin_left);
            float marginRight = context.getResources().getDimension(R.dimen.question_page_input_area_margin_right);
            int width = (int)((screenWidth - marginLeft - marginRight) / rowInputNum);
            for (LinearLayout layout : inputItems) {
                layout.setVisibility(View.GONE);
            }

            // Every box is cleared of icons, reset, and set to the next-field action before reuse,
            // so leftovers from a previous question do not show.
            for (MyEditText text : inputEditTexts) {
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                text.reset();
                text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                text.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }

            for (int i=0; i<labels.size(); i++) {
                LinearLayout inputItem;
                TextView inputLabel;
                MyEditText inputText;

                if (i<inputItems.size() && i<inputLabels.size() && i<inputEditTexts.size()) {
                    inputItem = inputItems.get(i);
                    inputLabel = inputLabels.get(i);
                    inputText = inputEditTexts.get(i);
                } else {
                    View itemView = addInputItem(inputArea);
                    inputItem = (LinearLayout)itemView.findViewById(R.id.inputItem);
                    inputLabel = (TextView)itemView.findViewById(R.id.inputLabel);
                    inputText = (MyEditText) itemView.findViewById(R.id.inputEditText);
                    inputText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    inputText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    inputItems.add(inputItem);
                    inputLabels.add(inputLabel);
                    inputEditTexts.add(inputText);
                }

                // Only the last visible box gets the done action. The others keep the next action
                // set above, so the keyboard moves from box to box.
                if (i==labels.size()-1)
                {
                    // 最后一个输入框使用“完成”键
                    inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    inputText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }
                
                inputItem.setVisibility(View.VISIBLE);
                inputItem.setEnabled(mode == MODE_NORMAL);

                FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams)inputItem.getLayoutParams();
                layoutParams.width = width;
                inputItem.setLayoutParams(layoutParams);

                inputLabel.setText(labels.get(i));

                inputText.setEnabled(mode == MODE_NORMAL);
                // Saved answers are keyed by box index. A box without an entry is emptied.
                if (answers != null && answers.containsKey(i)) {
                    String blank = AppUtils.fromUnicodeEscape(answers.get(i));
                    inputText.setText(blank);
                } else {
                    inputText.setText("");
                }

                // The tag records which background is set, so the watcher swaps drawables only
                // when the text switches between empty and non-empty.
                if (TextUtils.isEmpty(inputText.getText().toString())) {
                    inputText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text_empty));
                    inputText.setTag("empty-bg");
                } else {
                    inputText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text));
                    inputText.setTag("nonempty-bg");
                }
                if (mode == MODE_NORMAL) {
                    inputText.addTextChangedListener(new InputTextWatcher(inputText, matchQuestion.getIndex(), i));
                } else {
                    // Without a blank-type answer every box counts as wrong and shows the wrong
                    // icon.
                    boolean isOK = answer != null
                            && answer instanceof Question.BlankQuestion
                            && ((Question.BlankQuestion) answer).isRight(i);

                    // add icon
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inputText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                isOK ? context.getDrawable(R.drawable.question_page_right_icon) :
                                        context.getDrawable(R.drawable.question_page_wrong_icon),
                                null);
                    } else {
                        inputText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                isOK ? context.getResources().getDrawable(R.drawable.question_page_right_icon) :
                                        context.getResources().getDrawable(R.drawable.question_page_wrong_icon),
                                null);
                    }
                }
            }

        }

        private void setPromptText(String prompt) {
            if (TextUtils.isEmpty(prompt)) {
                promptText.setVisibility(View.GONE);
            } else {
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(prompt);
            }
        }

        /**
         * Sends each edit through AppUtils.toUnicodeEscape, matching the fromUnicodeEscape used on
         * restore. It swaps the background only when emptiness changes, as recorded in the view's
         * tag.
         */
        private class InputTextWatcher implements TextWatcher {

            private View editView;
            private int inputIndex;
            private int itemPosition;

            /**
             * inputIndex receives the sub-question index and itemPosition the box index, in the
             * order onInputChanged expects them.
             */
            public InputTextWatcher(View editView, int inputIndex, int itemPosition) {
                this.editView = editView;
                this.inputIndex = inputIndex;
                this.itemPosition = itemPosition;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onInputChanged(inputIndex, itemPosition, AppUtils.toUnicodeEscape(s.toString()));
                }

                if (editView != null) {
                    if (TextUtils.isEmpty(s.toString()) && !"empty-bg".equals(editView.getTag())) {
                        editView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text_empty));
                        editView.setTag("empty-bg");
                    } else if (!TextUtils.isEmpty(s.toString()) && !"nonempty-bg".equals(editView.getTag())) {
                        editView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text));
                        editView.setTag("nonempty-bg");
                    }
                }
            }
        }

    }

    /**
     * Photo answer rows: a three-column grid run by PhotoUploadAdapter, a prompt and, in REVIEW, a
     * link to the manual review. Grid actions come back through PhotoActionListener and are
     * forwarded together with photoPosition, the sub-question index.
     */
    public class PhotoReviewHolder extends QuestionBaseHolder implements PhotoUploadAdapter.PhotoActionListener{

        TextView promptText;

        LinearLayout reviewContainer;
        TextView reviewText;

        RecyclerView photoRecycler;
        GridLayoutManager photoLayoutManager;
        private List<PhotoUploadAdapter.PhotoItem> photoList;
        PhotoUploadAdapter photoAdapter;

        private int photoPosition;

        public PhotoReviewHolder(View itemView) {
            super(itemView);

            promptText = itemView.findViewById(R.id.answerPrompt_TextView);
            reviewContainer = itemView.findViewById(R.id.decipherReviewContainer);
            reviewText = itemView.findViewById(R.id.deciperReviewTextView);
            photoRecycler = itemView.findViewById(R.id.photoList_RecyclerView);

            photoLayoutManager = new GridLayoutManager(context, 3);
            photoRecycler.setLayoutManager(photoLayoutManager);
            reviewText.setMovementMethod(LinkMovementMethod.getInstance());

            promptText.setVisibility(View.GONE);
            reviewContainer.setVisibility(View.GONE);
        }

        /**
         * Builds a fresh item list and a new grid adapter on every bind. Sent photos get status 0
         * and others status 1. Entries beyond the shorter of the two lists are dropped. The set's
         * maxPhotoCount is handed to the adapter.
         */
        public void bindPhotos(int questionIndex, List<String> imagePaths, List<Boolean> sendStats, boolean canModify) {
            this.photoPosition = questionIndex;

            if (photoList != null) {
                photoList.clear();
                photoList = null;
            }

            photoList = new ArrayList<>();
            if (imagePaths != null && sendStats != null) {
                for (int i=0; i<imagePaths.size() && i<sendStats.size(); i++) {
                        PhotoUploadAdapter.PhotoItem photoItem = new PhotoUploadAdapter.PhotoItem();
                        photoItem.path = imagePaths.get(i);
                        photoItem.status = sendStats.get(i) ? 0 : 1;
                        photoList.add(photoItem);
                }
            }

            photoAdapter = new PhotoUploadAdapter(context, photoList, canModify, !canModify, questionSet.maxPhotoCount);
            photoAdapter.setListener(this);
            photoRecycler.setAdapter(photoAdapter);
        }

        /**
         * Appends the path with status 3, then refreshes the new cell and the cell at index size,
         * right after it. photoList exists only after bindPhotos, so it must run first.
         */
        public void addPhoto(String path) {
            boolean canAdd = photoList.isEmpty();
            PhotoUploadAdapter.PhotoItem item = new PhotoUploadAdapter.PhotoItem();
            item.path = path;
            item.status = 3;
            photoList.add(item);
            photoAdapter.notifyItemInserted(photoList.size()-1);
            photoAdapter.notifyItemChanged(photoList.size());
        }

        /**
         * Out-of-range positions, or a holder not yet bound, are ignored. After removal, the cell
         * right after the last photo is refreshed as well.
         */
        public void removePhoto(int itemPosition) {
            if (photoAdapter == null || photoList == null
                    || itemPosition < 0 || itemPosition >= photoList.size()) {
                return;
            }

            photoList.remove(itemPosition);
            photoAdapter.notifyItemRemoved(itemPosition);
            photoAdapter.notifyItemChanged(photoList.size());
        }

        /**
         * Finds the first photo with this path, sets status 2, and updates a visible cell directly
         * through showSending instead of notifying the adapter. An unknown path changes nothing.
         */
        public void markPhotoProcessing(String imagePath) {
            if (TextUtils.isEmpty(imagePath)) {
                return;
            }

            int itemPosition = -1;
            for (int i=0; i<photoList.size(); i++) {
                String path = photoList.get(i).path;
                if (imagePath.equals(path)) {
                    itemPosition = i;
                    break;
                }
            }

            if (itemPosition < 0 || itemPosition > photoList.size()) {
                return;
            }

            PhotoUploadAdapter.PhotoItem item = photoList.get(itemPosition);
            item.status = 2;

            RecyclerView.ViewHolder holder = photoRecycler.findViewHolderForLayoutPosition(itemPosition);
            if (holder != null && holder instanceof PhotoUploadAdapter.PhotoItemHolder) {
                ((PhotoUploadAdapter.PhotoItemHolder) holder).showSending();
            }
        }

        /**
         * Finds the first photo with this path, sets status 0 when allowed and 1 otherwise, then
         * refreshes that cell.
         */
        public void setPhotoChecked(String imagePath, boolean allow) {
            if (TextUtils.isEmpty(imagePath)) {
                return;
            }

            int itemPosition = -1;
            for (int i=0; i<photoList.size(); i++) {
                String path = photoList.get(i).path;
                if (imagePath.equals(path)) {
                    itemPosition = i;
                    break;
                }
            }

            if (itemPosition < 0 || itemPosition > photoList.size()) {
                return;
            }

            PhotoUploadAdapter.PhotoItem item = photoList.get(itemPosition);
            if (allow) {
                item.status = 0;
            } else {
                item.status = 1;
            }

            photoAdapter.notifyItemChanged(itemPosition);
        }

        private void setPrompt(String prompt) {
            if (TextUtils.isEmpty(prompt)) {
                promptText.setVisibility(View.GONE);
            } else {
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(prompt);
            }
        }

        /**
         * Shows a fixed tip whose characters 8 to 14 form a link, so the range must move if the
         * text changes. A click with a non-positive id, or when FileHelper.checkPermission fails,
         * only shows a toast. Otherwise the answer item is loaded and its details screen opened.
         */
        private void showReviewStatus(boolean isFinish, int questionId) {
            if (!isFinish) {
                reviewContainer.setVisibility(View.GONE);
                return;
            }

            reviewContainer.setVisibility(View.VISIBLE);
            String tipText = "人工批改已发起，点击查看进度。";
            SpannableStringBuilder builder = new SpannableStringBuilder(tipText);
            builder.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull View widget) {
                                    if (questionId <= 0) {
                                        AppUtils.showLongToast("跳转失败，找不到该问题");
                                    } else if (!FileHelper.checkPermission(context)) {
                                        AppUtils.showLongToast("跳转失败，请连接网络后重试");
                                    } else {
                                        QuestionSyncHelper.loadAnswerItem(context, questionId,
                                                new QuestionSyncHelper.ItemResultCallback<AnswerQuestionItem>() {
                                            @Override
                                            public void onResult(boolean success, AnswerQuestionItem item) {
                                                // On success, a missing item or a stat of 0 shows a
                                                // toast instead of opening details. On failure, a
                                                // dialog shows the code and message from ErrorState.
                                                if (success) {
                                                    if (item == null || item.getStat() == 0) {
                                                        AppUtils.showCenteredLongToast("问题违规，已被删除");
                                                    } else {
                                                        Intent intent = new Intent(context, ActivityQuestionDetails.class);
                                                        intent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL", item);
                                                        context.startActivity(intent);
                                                    }
                                                } else {
                                                    String errorMsg = ErrorState.getErrorMessage();
                                                    int errorCode = ErrorState.getErrorCode();
                                                    new MaterialDialog.Builder(context)
                                                            .title("通信错误，请稍候重试")
                                                            .content(AppUtils.buildErrorMessage(errorCode, errorMsg))
                                                            .positiveText("知道了").canceledOnTouchOutside(false)
                                                            .show();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void updateDrawState(@NonNull TextPaint ds) {
                                    ds.setColor(Color.parseColor("#FF3A5A84"));
                                    ds.setUnderlineText(true);
                                }
                            },
                    8,
                    14,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            reviewText.setText(builder);
        }

        @Override
        public void onAddClick() {
            if (listener != null) {
                listener.onAddPhoto(photoPosition);
            }
        }

        /**
         * Opens the fullscreen viewer at the tapped photo with every path in the grid. Caching
         * follows the grid adapter's local-cache setting.
         */
        @Override
        public void onPhotoClick(int itemPosition) {
            // 打开图片预览
            ArrayList<String> imageUrlList = new ArrayList<>();
            for (PhotoUploadAdapter.PhotoItem item : photoList) {
                imageUrlList.add(item.path);
            }
            ActivityQuestionImageFullscreen.imagePaths = imageUrlList;
            Intent intent = new Intent(context, ActivityQuestionImageFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", itemPosition);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", photoAdapter.isUseLocalCache());
            context.startActivity(intent);
        }

        /**
         * Passes this holder along with the sub-question and photo positions.
         */
        @Override
        public void onRemoveClick(int itemPosition) {
            if (listener != null) {
                listener.onImageDeleted(photoPosition, itemPosition, this);
            }
        }

        @Override
        public void onResendClick(int itemPosition) {
            if (listener != null) {
                listener.onRemovePhoto(photoPosition, itemPosition);
            }
        }

        @Override
        public void onImageLoaded(String imagePath) {
            if (listener != null) {
                listener.onInputAdd(photoPosition, imagePath);
            }
        }
    }

    /**
     * Recorded-answer rows: a bubble whose width grows with the duration, a GIF symbol, and send
     * progress and error icons. Taps on the bubble or the error icon go to the listener.
     */
    public class VoiceBubbleHolder extends QuestionBaseHolder {

        LinearLayout voiceBubble;
        GifView voiceGif;
        TextView durationText;
        TextView promptText;

        ProgressWheel sendProgress;
        ImageView sendError;

        public VoiceBubbleHolder(View itemView) {
            super(itemView);

            voiceBubble = itemView.findViewById(R.id.voiceBubbleGroup);
            voiceGif = itemView.findViewById(R.id.voice_symbol_GifView);
            durationText = itemView.findViewById(R.id.voiceDuration_TextView);
            promptText = itemView.findViewById(R.id.answerPrompt_TextView);
            sendProgress = itemView.findViewById(R.id.msgSendProgressWheel);
            sendError = itemView.findViewById(R.id.msgSendError);

            promptText.setVisibility(View.GONE);
            sendProgress.setVisibility(View.GONE);
            sendError.setVisibility(View.GONE);

            voiceBubble.setOnClickListener(clickListener2);
            sendError.setOnClickListener(clickListener2);

            voiceGif.setPaused(true);
            setDuration(0);
        }

        /**
         * Width is min plus duration × (max / 120), capped at max + min, so a duration of 120 or
         * more reaches the cap. Example: max 960 and min 120 with duration 30 give 8 × 30 + 120 =
         * 360.
         */
        private void setBubbleWidth(int duration) {
            int max = (int)(AppUtils.getScreenWidth((Activity) context)
                    - context.getResources().getDimension(R.dimen.question_page_chat_bubble_cannot_use_width));
            int min = (int)context.getResources().getDimension(R.dimen.question_page_chat_bubble_min_length);
            int average = max / 120;
            int width = Math.min(average * duration + min, max+min);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)voiceBubble.getLayoutParams();
            layoutParams.width = width;
            voiceBubble.setLayoutParams(layoutParams);
        }

        /**
         * One listener serves both views and tells them apart by view id: the error icon asks for
         * a resend, the bubble reports a tap.
         */
        private View.OnClickListener clickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.msgSendError) {
                    if (listener != null) {
                        listener.onResendClick();
                    }
                } else if (id == R.id.voiceBubbleGroup) {
                    if (listener != null) {
                        listener.onVoiceBubbleClick();
                    }
                }
            }
        };

        private void setPromptText(String prompt) {
            if (TextUtils.isEmpty(prompt)) {
                promptText.setVisibility(View.GONE);
            } else {
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(prompt);
            }
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        public void hideSendError() {
            sendError.setVisibility(View.GONE);
        }

        /**
         * Negative durations are clamped to 0, so a missing length shows 0 and the minimum bubble
         * width.
         */
        public void setDuration(int duration) {
            duration = Math.max(0, duration);
            durationText.setText(String.format("%d″", duration));
            setBubbleWidth(duration);
        }

        public void showSendProgress() {
            sendProgress.setVisibility(View.VISIBLE);
            sendError.setVisibility(View.GONE);
        }

        public void showSendError() {
            sendError.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
        }

        /**
         * Rewinds the GIF to its first frame before pausing, so the next playVoice starts from the
         * beginning.
         */
        public void stopVoice() {
            voiceGif.setMovieTime(0);
            voiceGif.setPaused(true);
        }

        public void playVoice() {
            voiceGif.setMovieTime(0);
            voiceGif.setPaused(false);
        }
    }

    /**
     * Trailing row after the last question: optional voice text and the set's decipher image and
     * text. It is created only when getItemCount adds this row.
     */
    public class MessageTextHolder extends RecyclerView.ViewHolder {

        private LinearLayout voiceTextContainer;
        private TextView voiceText;
        private LinearLayout decipherTextContainer;
        private ZoomableDraweeView decipherImage;
        private TextView decipherText;
        private final GestureDetector decipherGestureDetector;

        public MessageTextHolder(View itemView) {
            super(itemView);

            voiceTextContainer = itemView.findViewById(R.id.voiceTextContainer);
            decipherTextContainer = itemView.findViewById(R.id.deciperTextContainer);
            voiceText = itemView.findViewById(R.id.voiceText_TextView);
            decipherImage = itemView.findViewById(R.id.deciperText_DraweeView);
            decipherText = itemView.findViewById(R.id.deciperText_TextView);

            voiceTextContainer.setVisibility(View.GONE);
            decipherTextContainer.setVisibility(View.GONE);

            decipherImage.setZoomable(false);
            decipherGestureDetector = new GestureDetector(context,
                    new DoubleTapImageListener(decipherImage, ""));
            decipherImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return decipherGestureDetector.onTouchEvent(event);
                }
            });
        }

        /**
         * Same steps as QuestionBaseHolder.bindDecipher: hide everything, then show whichever of
         * image and text is present.
         */
        public void bindDecipher(String text, String image, int position, String voiceUrl){
            decipherTextContainer.setVisibility(View.GONE);
            decipherImage.setVisibility(View.GONE);
            decipherText.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(image)) {
                decipherTextContainer.setVisibility(View.VISIBLE);
                decipherImage.setVisibility(View.VISIBLE);
                loadImage(decipherImage, image, -1, getDecipherImageWidth());
            }

            if (!TextUtils.isEmpty(text)) {
                decipherTextContainer.setVisibility(View.VISIBLE);
                decipherText.setVisibility(View.VISIBLE);
                decipherText.setText(buildClickableText(position, text, voiceUrl));
                decipherText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        public void bindVoiceText(String text) {
            if (TextUtils.isEmpty(text)) {
                voiceTextContainer.setVisibility(View.GONE);
                voiceText.setVisibility(View.GONE);
            } else {
                voiceTextContainer.setVisibility(View.VISIBLE);
                voiceText.setVisibility(View.VISIBLE);
                voiceText.setText(text);
            }
        }
    }

    /**
     * Screen width minus the decipher margin on both sides. It is used as the fit width when an
     * image's ratio is derived from the loaded picture.
     */
    private int getDecipherImageWidth() {
        return (int)(AppUtils.getScreenWidth((Activity) context)
                - context.getResources().getDimension(R.dimen.question_page_decipher_image_margin) * 2);
    }

    private int getQuestionImageWidth() {
        return (int)(AppUtils.getScreenWidth((Activity) context)
                - context.getResources().getDimension(R.dimen.question_page_question_image_margin) * 2);
    }

    private int getTitleImageWidth() {
        return (int)(AppUtils.getScreenWidth((Activity) context)
                - context.getResources().getDimension(R.dimen.question_page_title_image_margin) * 2);
    }

    /**
     * Builds a numeral from the tens and units digits and adds an enumeration comma. Example: 12
     * gives "十" and "二", so "十二、"; 10 gives "十、". When both digits give "", the result is "" with
     * no comma.
     */
    private String formatQuestionNumber(int number) {
        String ten = toChineseNumber(number / 10, 1); // 十位
        String one = toChineseNumber(number % 10, 0); // 个位

        ten = String.format("%s%s", ten, one);
        if (!TextUtils.isEmpty(ten)) {
            ten = String.format("%s、", ten);
        }
        return ten;
    }

    /**
     * place 1 gives the tens form and place 0 the units form. 0 and any value outside 1 to 9 give
     * "".
     */
    private String toChineseNumber(int n, int place) {
        String number = "";

        switch (n) {
            case 1:
                number = place == 0 ? "一" : "十";
                break;
            case 2:
                number = place == 0 ? "二" : "二十";
                break;
            case 3:
                number = place == 0 ? "三" : "三十";
                break;
            case 4:
                number = place == 0 ? "四" : "四十";
                break;
            case 5:
                number = place == 0 ? "五" : "五十";
                break;
            case 6:
                number = place == 0 ? "六" : "六十";
                break;
            case 7:
                number = place == 0 ? "七" : "七十";
                break;
            case 8:
                number = place == 0 ? "八" : "八十";
                break;
            case 9:
                number = place == 0 ? "九" : "九十";
                break;
        }

        return number;
    }

    /**
     * An empty URL hides the view. The source is the local cache file for the URL, else
     * ZzvHolder's temp file, else the playable path from ZzvHolder's index. A ratio of 0 or more
     * is applied at once; a ratio of 0 or less is recomputed from the loaded image. The URL is
     * tagged on the view only after the final image is set.
     */
    private void loadImage(DraweeView imageView, String url, float ratio, int parentWidth) {
        if (TextUtils.isEmpty(url)) {
            imageView.setVisibility(View.GONE);
            return;
        }

        imageView.setVisibility(View.VISIBLE);
        if (ratio >= 0) {
            imageView.setAspectRatio(ratio);
        }

        String localPath = AppUtils.getVcachePath(url);
        File localFile = new File(localPath);
        if (!localFile.exists()) {
            localFile = ZzvHolder.getTempZzFile(url);
        }
        Uri imageUri = null;
        if (localFile != null && localFile.exists()) {
            imageUri = Uri.fromFile(localFile);
        } else {
            ZzvIndex zzvHolder = ZzvHolder.getIndex();
            imageUri = Uri.parse(zzvHolder.getPlayablePath(url));
        }

        // A new hierarchy is built on every load. Images fit centred, and failures show the grey
        // placeholder, scaled to fit inside.
        GenericDraweeHierarchy gerHierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail_gray))
                .setRetryImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail_gray))
                .setFailureImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();
        imageView.setHierarchy(gerHierarchy);

        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                if (imageInfo == null) {
                    return;
                }

                // Derives the ratio from the image and caps the height at getMaxImageHeight.
                // Example: parentWidth 1000 and a 500×1000 image give ratio 0.5 and height 2000.
                // With a max of 1200, the ratio becomes 1000 / 1200 ≈ 0.83, for a 1200 high view.
                if (ratio <= 0) {
                    float imageRatio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();
                    float temp = parentWidth * 1.0f / imageRatio;

                    float max = getMaxImageHeight();
                    if (temp > max) {
                        imageRatio = parentWidth * 1.0f / max;
                    }

                    if (imageRatio <= 0) { // invalid ratio
                        imageRatio = 1.0f;
                    }

                    imageView.setAspectRatio(imageRatio);
                }

                // The double-tap listeners and scale buttons read this tag, so previews open only
                // for images that finished loading.
                imageView.setTag(url);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                float width = AppUtils.getScreenWidth((Activity) context);
                float height = width / 192;
                imageView.setAspectRatio(height);
            }
        };

        // Tap-to-retry lets a failed load be retried by tapping the retry image.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setUri(imageUri)
                .setTapToRetryEnabled(true)
                .setControllerListener(listener);
        DraweeController controller = controllerBuilder.build();
        imageView.setController(controller);
    }

    /**
     * Returns 60% of the height left after the status bar, taken as the top of the visible frame,
     * and a 56 dp title bar. Example: a 2000 px screen with a 60 px status bar and a 168 px title
     * gives (2000 - 228) × 0.6 = 1063.
     */
    private int getMaxImageHeight() {
        Window window = null;
        if (context != null) {
            window = ((Activity) context).getWindow();
        }

        double height;
        if (context == null || window == null) {
            height = AppUtils.getScreenHeight((Activity) context);
        } else {
            Rect frame = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.top;
            int titleHeight = AppUtils.dpToPx(context, 56);
            height = AppUtils.getScreenHeight((Activity) context) - statusBarHeight - titleHeight;
        }
        return (int)(height * 0.6);
    }

}
