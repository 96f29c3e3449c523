/*
 * Binds a list of answer-question items to card rows in a RecyclerView. On each bind, the row's
 * layout depends on the item's numeric status. Statuses 0, 2, 3 and 4 show only a colored state
 * label, and every other status shows the answer's author name, text and time, taken from the
 * item's comment info. The badge icon is toggled on each row from QuestionSyncHelper.needsUpdate.
 * Taps on a card go through the view holder to the adapter's single listener, along with the row's
 * adapter position.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.ui.widget.QuestionSyncHelper;

import java.util.ArrayList;
import java.util.List;

public class AnswerQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Starts empty so getItemCount works before any list is set. setItems and setItemsSilently
     * replace it with the caller's own list reference, which may be null.
     */
    private List<AnswerQuestionItem> items = new ArrayList<>();
    private Context context;
    private ItemClickListener listener;

    public class AnswerQuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView questionCard;
        private View hintLine;
        private TextView questionState;
        private TextView questionContent;
        private TextView answerTeacherName;
        private TextView answerContent;
        private TextView answerTime;
        private ImageView badgeView;
        AnswerQuestionViewHolder(View view) {
            super(view);
            questionCard = (CardView) view.findViewById(R.id.item_question_card);
            // Only the card is clickable, so the listener receives the card view rather than the
            // whole row view.
            questionCard.setOnClickListener(this);
            questionContent = (TextView) view.findViewById(R.id.item_question_content);
            answerContent = (TextView) view.findViewById(R.id.item_answer_content);
            answerTeacherName = (TextView) view.findViewById(R.id.item_answer_teacher_name);
            answerTime = (TextView) view.findViewById(R.id.item_answer_time);
            questionState = (TextView)view.findViewById(R.id.item_question_state);
            badgeView = (ImageView)view.findViewById(R.id.item_badge_view);
            hintLine = view.findViewById(R.id.item_hint_line);
        }

        /**
         * Both helpers set every toggled view explicitly, because a recycled holder may still
         * carry the visibility left by a row of the other kind.
         */
        private void showStateOnly() {
            answerContent.setVisibility(View.GONE);
            answerTeacherName.setVisibility(View.GONE);
            answerTime.setVisibility(View.GONE);
            hintLine.setVisibility(View.GONE);
            questionState.setVisibility(View.VISIBLE);
        }

        private void showAnswerDetails() {

            answerContent.setVisibility(View.VISIBLE);
            answerTeacherName.setVisibility(View.VISIBLE);
            answerTime.setVisibility(View.VISIBLE);
            hintLine.setVisibility(View.VISIBLE);
            questionState.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
                // removed or right after a full data reset, so the listener can receive -1.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public AnswerQuestionAdapter(Context context, boolean fromHome) {
        this.context = context;
    }

    public AnswerQuestionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so the layout's parameters are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_answer_question,parent,false);
        return new AnswerQuestionViewHolder(view);
    }

    public void setItems(List<AnswerQuestionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Swaps the list without notifying the RecyclerView, so rows on screen are not redrawn until
     * the caller makes a notify call.
     */
    public void setItemsSilently(List<AnswerQuestionItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list, which setItems(null) can leave, counts as zero rows.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder creates only this holder type.
        final AnswerQuestionViewHolder viewHolder = (AnswerQuestionViewHolder)holder;
        AnswerQuestionItem item = items.get(position);
        viewHolder.questionContent.setText(item.getQuestionContent().getTitle());

        if(item.getStatus() == 0){
            viewHolder.questionState.setText("待回答");
            viewHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_gray_text_color));
            viewHolder.showStateOnly();
        }else if(item.getStatus() == 2){
            // For status 2, the comment info's status text doubles as the label, falling back to
            // the fixed "待完善" when it is null or empty.
            if(!TextUtils.isEmpty(item.getCommentInfo().getStatus())) {
                viewHolder.questionState.setText(item.getCommentInfo().getStatus());
            } else {
                viewHolder.questionState.setText("待完善");
            }
            viewHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_orange_color));
            viewHolder.showStateOnly();
        }
        else if(item.getStatus() == 4){
            viewHolder.questionState.setText("问题标记为已解决");
            viewHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_gray_text_color));
            viewHolder.showStateOnly();
        }
        else if(item.getStatus() == 3){
            viewHolder.showStateOnly();
            viewHolder.questionState.setText("等待老师回复");
            viewHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_gray_text_color));
        }
        else{
            // The teacher name is cleared when it is empty.
            if(!TextUtils.isEmpty(item.getCommentInfo().getKey())) {
                viewHolder.answerTeacherName.setText(item.getCommentInfo().getKey());
            } else {
                viewHolder.answerTeacherName.setText("");
            }
            // Any status other than 0, 2, 3 or 4, such as 1, lands here. The comment info's status
            // text becomes the answer body, and its hint is inserted into the "发表于%s" pattern as
            // the posting time.
            viewHolder.answerContent.setText(item.getCommentInfo().getStatus());
            viewHolder.answerTime.setText(String.format("发表于%s", item.getCommentInfo().getHint()));

            viewHolder.showAnswerDetails();
        }
        // The badge is set both ways on every bind so a recycled holder never keeps the previous
        // row's badge.
        if (QuestionSyncHelper.needsUpdate(item)) {
            viewHolder.badgeView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Only one listener is kept, and setting a new one replaces the old; it is called from the
     * card's click handler on the main thread.
     */
    public interface ItemClickListener{
        void onItemClick(View view, int position);
    }
}
