/*
 * Shows one question as a list. Position 0 is the question itself, with its text, images and
 * action buttons, and each later position is a comment on it. With no comments, a single body row
 * shows either a rejection message from the question's comment info or a no-response view. Each
 * row owns a nested ImageUploadAdapter grid of 3 columns, and its item list is rebuilt in place
 * only when the image names change. Tapping an image opens ActivityQuestionImageFullscreen: the
 * paths are passed through a static field and the start index through intent extras. getItemCount
 * returns 0 while question is null, so rows bind only once a question is present.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.ActivityQuestionImageFullscreen;

import java.util.ArrayList;
import java.util.List;

public class QuestionDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private static final int TYPE_TOP = 1;
    private static final int TYPE_BODY = 2;
    private AnswerQuestionItem question;
    private QuestionActionListener listener;


    /**
     * This constructor leaves question null, so the list stays empty until setQuestion is called.
     */
    public QuestionDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * Starts from a new AnswerQuestionItem instead of null, so getItemCount counts rows from its
     * comments right away.
     */
    public QuestionDetailAdapter(Context context, boolean hasQuestionImage) {
        question = new AnswerQuestionItem();
        this.context = context;
    }

    public interface QuestionActionListener {
        void onItemClick(View v, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type equals the position (see getItemViewType). Only position 0 inflates the
        // top layout, and every other position inflates a body row.
        if (i == 0) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.item_question_details_top, viewGroup, false);
            return new QuestionTopHolder(view);
        } else {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.item_question_details_body, viewGroup, false);
            return new QuestionBodyHolder(view);
        }
    }

    /**
     * setQuestion refreshes the list. assignQuestion only stores the question, so its caller must
     * notify the adapter itself.
     */
    public void setQuestion(AnswerQuestionItem question) {
        this.question = question;
        notifyDataSetChanged();
    }

    public void assignQuestion(AnswerQuestionItem question) {
        this.question = question;
    }


    public void setListener(QuestionActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Example: 3 comments give 4 rows, with comment i at position i + 1. No comments give 2
        // rows, and the second shows the rejection message or the no-response view.
        if (question != null) {
            if (question.getComments() != null && question.getComments().size() > 0)
                return question.getComments().size() + 1;
            else
                return 2;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is recycled only for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof QuestionTopHolder) {
            final QuestionTopHolder holder = (QuestionTopHolder) viewHolder;
            holder.contentView.setText(question.getQuestionContent().getTitle());
            // For tag 10, hints are used as complete paths, kept as the remark too. Options, by
            // contrast, are bare file names that bindImages joins under the question's folder.
            if (question.getQuestionTag() == 10) {
                final ArrayList<String> hints = question.getQuestionContent().getHints();
                // imagesChanged compares against remark, which holds the full hint here, so
                // unchanged hints skip the rebuild.
                if (hints != null && imagesChanged(hints, holder.photos)) {
                    holder.photos.clear();
                    for (String url : hints) {
                        ImageUploadAdapter.PhotoItem item = new ImageUploadAdapter.PhotoItem();
                        item.remark = url;
                        item.path = url;
                        item.status = ImageUploadAdapter.STATUS_DEFAULT;
                        holder.photos.add(item);
                    }
                    holder.photoAdapter.notifyDataSetChanged();
                }
            } else if (question.getQuestionContent().getOptions() != null)
                bindImages(question.getQuestionContent().getOptions(), holder.photos, holder.photoAdapter);
            // The edit container is hidden for status 4, or for tag 10 with no comments.
            // Otherwise, no comments shows delete and edit and hides solved, and any comment shows
            // solved and hides delete and edit.
            if (question.getStatus() == 4
                    || (question.getQuestionTag() == 10 && (question.getComments() == null || question.getComments().isEmpty()))) {
                holder.editContainer.setVisibility(View.GONE);
            } else {
                if (question.getComments() == null || question.getComments().size() == 0) {
                    holder.solvedButton.setVisibility(View.GONE);
                    holder.showEditButtons();
                } else if (question.getComments().size() > 0) {
                    holder.solvedButton.setVisibility(View.VISIBLE);
                    holder.hideEditButtons();
                }
            }
        } else if (viewHolder instanceof QuestionBodyHolder) {
            final QuestionBodyHolder holder = (QuestionBodyHolder) viewHolder;

            // The divider line is hidden only on the first body row.
            if (position == 1)
                holder.hintLine.setVisibility(View.GONE);
            else
                holder.hintLine.setVisibility(View.VISIBLE);

            if (question.getComments() == null || question.getComments().size() == 0) {
                // The moderation message is shown only if it is non-empty, its label is "reject",
                // and its time is after the question's explanation value. The compareTo is a
                // lexical string comparison, so it matches time order only when both strings share
                // one fixed-width format.
                if (TextUtils.isEmpty(question.getCommentInfo().getStatus())
                        || !question.getCommentInfo().getLabel().equals("reject")
                        || question.getCommentInfo().getHint().compareTo(question.getQuestionContent().getExplanation()) <= 0) {
                    // Hiding these fields and returning skips showContent, so only noResponseView
                    // is left showing.
                    holder.hideContent();
                    holder.noResponseView.setVisibility(View.VISIBLE);
                    return;
                }
                holder.contentView.setText(question.getCommentInfo().getStatus());
                holder.contentView.setTextColor(context.getResources().getColor(R.color.answer_queston_orange_color));
                holder.nameView.setText(question.getCommentInfo().getKey());
                holder.timeView.setText(String.format("发表于%s", question.getCommentInfo().getHint()));
                Uri url = AppUtils.getTeacherAvatarUri(question.getTeacherId());
                loadAvatar(holder.avatarView, url);
                holder.showContent();
            } else if (question.getComments().size() > 0) {
                // position - 1 is used because position 0 is the top row. The cast expects each
                // comment to be a QuestionContent.
                final QuestionContent comment = (QuestionContent) question.getComments().get(position - 1);
                // A non-zero category shows the teacher: the name from the comment info's key and
                // the teacher avatar. Otherwise, a non-zero position shows the asking user's name
                // and avatar. If both are zero, this bind sets neither name nor avatar.
                if (comment.getCategory() != 0) {
                    holder.nameView.setText(question.getCommentInfo().getKey());
                    Uri url = AppUtils.getTeacherAvatarUri(question.getTeacherId());
                    loadAvatar(holder.avatarView, url);
                } else if (comment.getPosition() != 0) {
                    holder.nameView.setText(question.getUserName());
                    Uri url = AppUtils.getUserAvatarUri(question.getUserId(), question.getUserGender());
                    loadAvatar(holder.avatarView, url);
                }
                holder.contentView.setText(comment.getTitle());
                holder.timeView.setText(String.format("发表于%s", comment.getExplanation()));

                if (comment.getOptions() != null) {
                    bindImages(comment.getOptions(), holder.photos, holder.photoAdapter);
                }
                holder.showContent();
            }

        }
    }

    /**
     * Each full path is built from a fixed base URL plus the user id, the question id and the bare
     * file name. The bare name is kept in remark so that imagesChanged can compare against names
     * later. The grid is refilled and notified only when the names differ.
     */
    private void bindImages(ArrayList<String> imageNames, List<ImageUploadAdapter.PhotoItem> photoItems, ImageUploadAdapter photoAdapter) {
        if (imageNames == null)
            return;
        if (imagesChanged(imageNames, photoItems)) {
            photoItems.clear();
            for (String url : imageNames) {
                ImageUploadAdapter.PhotoItem item = new ImageUploadAdapter.PhotoItem();
                item.path = "http://storage.example/zzsocialbase/quiz_question/questions/" + question.getUserId() + "/"
                        + question.getQuestionId() + "/" + url;
                item.remark = url;
                item.status = ImageUploadAdapter.STATUS_DEFAULT;
                photoItems.add(item);
            }
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true when the sizes differ or when any remark differs from the name at the same
     * index; a null list gives false. Example: names ["a.jpg", "b.jpg"] against remarks ["a.jpg",
     * "c.jpg"] return true at index 1, and a mere reordering also counts as a change.
     */
    private boolean imagesChanged(ArrayList<String> list, List<ImageUploadAdapter.PhotoItem> photoItems) {
        if (list == null)
            return false;
        if (list.size() != photoItems.size())
            return true;
        for (int i = 0; i < photoItems.size(); i++) {
            if (!photoItems.get(i).remark.equals(list.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Draws the avatar as a circle with a 1 dp light gray border. setOldController lets Fresco
     * reuse the view's existing controller.
     */
    private void loadAvatar(SimpleDraweeView draweeView, Uri uri) {
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        roundingParams.setBorder(Color.parseColor("#E6E6E6"), AppUtils.dpToPx(context, 1.0F));
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setRoundingParams(roundingParams)
                .build();
        draweeView.setHierarchy(hierarchy);

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco
                .newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request)
                .build();
        draweeView.setController(controller);
    }

    /**
     * Clicks on delete, edit and solved go to the listener with the clicked view and the position,
     * so the listener tells the three buttons apart by view. Only onPhotoClick acts among the
     * photo grid callbacks; the others are left empty.
     */
    public class QuestionTopHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ImageUploadAdapter.PhotoActionListener {

        private TextView contentView;
        private LinearLayout deleteLayout;
        private LinearLayout editLayout;
        private TextView solvedButton;
        private RelativeLayout editContainer;

        private RecyclerView photoList;
        private ImageUploadAdapter photoAdapter;
        private GridLayoutManager layoutManager;
        private List<ImageUploadAdapter.PhotoItem> photos;

        QuestionTopHolder(View view) {
            super(view);

            contentView = view.findViewById(R.id.item_question_content);
            editLayout = view.findViewById(R.id.item_edit_question);
            deleteLayout = view.findViewById(R.id.item_delete_question);
            solvedButton = view.findViewById(R.id.item_solved_btn);
            editContainer = view.findViewById(R.id.item_question_edit_view);

            photoList = view.findViewById(R.id.photoList_RecyclerView);

            layoutManager = new GridLayoutManager(context, 3);
            photoList.setLayoutManager(layoutManager);
            photos = new ArrayList<>();
            // The grid adapter works on this holder's photos list, which bindImages and the tag 10
            // branch refill in place before notifying.
            photoAdapter = new ImageUploadAdapter(context, photos, false, true);
            photoList.setAdapter(photoAdapter);


            deleteLayout.setOnClickListener(this);
            editLayout.setOnClickListener(this);
            solvedButton.setOnClickListener(this);

            photoAdapter.setListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public void onAddClick() {

        }

        @Override
        public void onPhotoClick(int position) {
            openImageViewer(position, photos);
        }

        @Override
        public void onRemoveClick(int position) {

        }

        @Override
        public void onResendClick(int position) {

        }

        private void hideEditButtons() {
            deleteLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
        }

        private void showEditButtons() {
            deleteLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPhotoLoaded(String imageUrl) {

        }
    }

    private void openImageViewer(int position, List<ImageUploadAdapter.PhotoItem> photos) {
        // status 4 marks an image that failed to load
        if (photos.get(position).status == ImageUploadAdapter.STATUS_FAILED) {
            AppUtils.showLongToast("加载失败");
            return;
        }

        // Failed images are left out, so position is mapped to an index into the filtered list.
        ArrayList<String> paths = new ArrayList<>();
        for (ImageUploadAdapter.PhotoItem item : photos) {
            if (item.status == ImageUploadAdapter.STATUS_FAILED)
                continue;
            else
                paths.add(item.path);
        }
        // Example: with statuses default, failed, default, tapping position 2 gives two paths and
        // viewerPosition 1. If several items share a path, indexOf returns the first of them.
        int viewerPosition = paths.indexOf(photos.get(position).path);
        // The path list travels through a static field on the activity, not through the intent;
        // only the index and two flags are sent as extras.
        ActivityQuestionImageFullscreen.imagePaths = paths;
        Intent intent = new Intent(context, ActivityQuestionImageFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", viewerPosition);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
        context.startActivity(intent);
    }

    /**
     * A body row: a comment or the no-response view, with its own photo grid that opens the
     * fullscreen viewer on tap.
     */
    public class QuestionBodyHolder extends RecyclerView.ViewHolder implements ImageUploadAdapter.PhotoActionListener {

        private TextView nameView;
        private TextView contentView;
        private TextView timeView;
        private SimpleDraweeView avatarView;
        private TextView noResponseView;
        private View hintLine;

        private RecyclerView photoList;
        private GridLayoutManager layoutManager;
        private List<ImageUploadAdapter.PhotoItem> photos;
        private ImageUploadAdapter photoAdapter;

        QuestionBodyHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.item_body_user_name);
            contentView = view.findViewById(R.id.item_body_content);
            timeView = view.findViewById(R.id.item_body_create_time);
            avatarView = view.findViewById(R.id.item_avatar);
            noResponseView = view.findViewById(R.id.item_question_no_response);
            hintLine = view.findViewById(R.id.item_hint_line);

            photoList = view.findViewById(R.id.photoList_RecyclerView);

            layoutManager = new GridLayoutManager(context, 3);
            photoList.setLayoutManager(layoutManager);
            photos = new ArrayList<>();
            photoAdapter = new ImageUploadAdapter(context, photos, false, true);
            photoList.setAdapter(photoAdapter);


            photoAdapter.setListener(this);
        }

        private void hideContent() {
            avatarView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
        }

        private void showContent() {
            avatarView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            noResponseView.setVisibility(View.GONE);
        }

        @Override
        public void onAddClick() {

        }

        @Override
        public void onPhotoClick(int position) {
            openImageViewer(position, photos);
        }

        @Override
        public void onRemoveClick(int position) {

        }

        @Override
        public void onResendClick(int position) {

        }

        @Override
        public void onPhotoLoaded(String imageUrl) {

        }
    }
}
