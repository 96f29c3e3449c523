/*
 * Shows one question with its comments and lets the user send a text comment with up to three
 * gallery images. The question comes in as an intent extra. onCreate either posts a deletion event
 * and stops, or builds the views and registers for EventBus events. Sending runs in a RetryTask in
 * three stages: request upload paths, upload compressed images, then save the content. Success is
 * reported by posting events that this activity also receives, so it refreshes itself and clears
 * the input. The photoItems list is shared with the image adapter, and the question field is
 * replaced or changed by the event handlers.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.ui.adapter.ImageUploadAdapter;
import com.bradedex.xz_cidao.ui.adapter.ImageUploadAdapter.PhotoItem;
import com.bradedex.xz_cidao.ui.adapter.QuestionDetailAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.KeyboardVisibilityListener;
import com.bradedex.xz_cidao.ui.widget.QuestionSyncHelper;

import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for the comment list's item buttons, the image grid's photo actions and
 * the two bottom-bar buttons, so all user actions end up in this class.
 */
public class ActivityQuestionDetails extends AppCompatActivity implements QuestionDetailAdapter.QuestionActionListener, View.OnClickListener, ImageUploadAdapter.PhotoActionListener {
    /**
     * Passed to startActivityForResult in pickPhoto and matched in onActivityResult; only results
     * carrying this code add a photo.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * The question being shown. It is replaced by the QuestionSentEvent and CommentSentEvent
     * handlers and changed in place by the QuestionSolvedEvent handler, so the dialogs and the
     * edit screen always use the latest instance.
     */
    private AnswerQuestionItem question;
    /**
     * Not read here; it is forwarded unchanged to the edit screen and inside CommentSentEvent.
     */
    private int cardPosition;

    private View toolbarShadow;

    private RecyclerView commentList;
    private QuestionDetailAdapter commentAdapter;
    private LinearLayout commentView;

    private RecyclerView photoList;
    private ImageUploadAdapter photoAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * The same list instance is handed to ImageUploadAdapter, so every change here must be
     * followed by a matching notify call. submitComment and the upload loop read it by index.
     */
    private List<PhotoItem> photoItems;
    private RelativeLayout addPictureView;
    private LinearLayout addPictureButton, addCommentButton;
    private EditText askContent;
    
    /**
     * Created lazily by ensureProgressDialog and reused for every later progress message.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_details);

        setupToolbar();

        // Both extras are required in practice. A missing question is null, so getStat throws. A
        // missing position becomes -1 and is passed along as is.
        question = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL");
        cardPosition = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION", -1);
        // The early return skips setupViews and EventBus registration, so none of the view fields
        // or event handlers are set up for a deleted question.
        if (question.getStat() == 0) {
            // the question has been deleted
            UiStateHolders.QuestionDeletedEvent choiceHolder = new UiStateHolders.QuestionDeletedEvent(question);
            EventBus.getDefault().post(choiceHolder);
            FileHelper.showMessageDialog("该问题已被删除", "", true, this);
            return;
        }

        // setupViews must run before register, because the event handlers use commentAdapter,
        // commentList, photoItems and askContent, which only exist after it runs.
        setupViews();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Events with a null item are ignored. Otherwise the newer question replaces the field and is
     * rebound to the adapter.
     */
    public void onEvent(UiStateHolders.QuestionSentEvent holder) {
        if (holder.item != null) {
            question = holder.item;
            commentAdapter.setQuestion(question);
        }
    }

    /**
     * Handles the CommentSentEvent posted after a successful upload: it updates the question, then
     * clears the text, the keyboard and the attached photos.
     */
    public void onEvent(UiStateHolders.CommentSentEvent holder) {
        if (holder.item != null) {
            question = holder.item;
            // Refreshes and scrolls to the position equal to the comment count. With three
            // comments, position 3 is refreshed and scrolled to.
            commentAdapter.notifyItemChanged(question.getComments().size());
            commentList.smoothScrollToPosition(question.getComments().size());

            // hide soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Nothing is hidden when the keyboard service is missing or inactive, or when no view
            // has focus, because the window token comes from the focused view.
            if (imm != null && imm.isActive() && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            askContent.setText("");
            // The list is cleared in place because the adapter holds the same instance, so
            // notifyDataSetChanged is needed to redraw the now empty grid.
            photoItems.clear();
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the question field rather than holder.item. It hides the comment bar and sets draft
     * state 4 before row 0 is redrawn, so that row reflects the new state.
     */
    public void onEvent(UiStateHolders.QuestionSolvedEvent holder) {
        commentView.setVisibility(View.GONE);
        question.setDraftState(4);
        commentAdapter.notifyItemChanged(0);
    }

    /**
     * Builds the option list in the same order as photoItems. The upload loop depends on this,
     * because it reads content.getOptions().get(i) for photo i.
     */
    private void submitComment() {
        ArrayList<String> localPictures = new ArrayList<>();
        for(PhotoItem photoItem : photoItems) {
            localPictures.add(photoItem.path);
        }

        // upload images and question data
        QuestionContent questionContent = new QuestionContent();
        questionContent.setPosition(SyncManagerHolder.getInstance().getUserId());
        questionContent.setCategory(0);
        questionContent.setOptions(localPictures);
        questionContent.setTitle(askContent.getText().toString());
        uploadQuestion(question, questionContent);
    }

    /**
     * The three flags and two lists live in the callback, not in attempt, so they survive between
     * calls to attempt. Any repeated call skips the stages that already finished.
     */
    private void uploadQuestion(final AnswerQuestionItem question, final QuestionContent content) {
        new RetryTask(new RetryTask.Callback() {
            // Both lists are passed to requestUploadPaths and read afterwards: remotePaths gives
            // the upload targets, and localPictures becomes the content's option list.
            List<String> remotePaths = new ArrayList<>();
            ArrayList<String> localPictures = new ArrayList<>();
            boolean answerSent = false;
            boolean imagesUploaded = false;
            boolean questionSaved = false;

            @Override
            public void onStart() {
                showProgress("问题上传中...");
            }

            @Override
            public boolean attempt() {
                // The number of selected pictures, sent with the path request.
                int numSuccess = content.getOptions().size();

                // request upload paths
                if (!answerSent) {
                    answerSent = SyncManagerHolder.getInstance().requestUploadPaths(question.getNextStep(), numSuccess,
                            remotePaths, localPictures, question.getQuestionId());
                    // When error code 2 occurs, the path request is sent a second time within the
                    // same attempt before giving up.
                    if (!answerSent && ErrorState.getErrorCode() == 2) {
                        answerSent = SyncManagerHolder.getInstance().requestUploadPaths(question.getNextStep(), numSuccess,
                                remotePaths, localPictures, question.getQuestionId());
                    }
                }

                if (!answerSent) return false;

                // upload image
                if (remotePaths.size() == 0) {
                    imagesUploaded = true;
                }
                else {
                    // k advances only for photos with status 3, so the n-th such photo uses the
                    // n-th remote path. With statuses [3, other, 3], photo 0 uses path 0 and photo
                    // 2 uses path 1. Every photo added through addPhoto has status 3.
                    int k = 0;
                    for (int i = 0; i < photoItems.size(); i++) {
                        // Once imagesUploaded is true from an earlier attempt, this loop skips
                        // every photo.
                        if (!imagesUploaded && photoItems.get(i).status == 3) {
                            // compress image
                            String temp = QuestionSyncHelper.compressImage(ActivityQuestionDetails.this, content.getOptions().get(i));
                            // A failed compression, an oversized file or a failed upload returns
                            // false before imagesUploaded is set. Later stages do not run, and the
                            // failure message reports the image step.
                            if (temp == null) return false;

                            // Integer division in KB: 1,049,600 bytes gives 1025 and the image
                            // step fails, while 1,049,599 bytes gives 1024 and it is uploaded.
                            if (new File(temp).length() / 1024 > 1024) {
                                return false;
                            }

                            if (!Downloader.uploadFile(remotePaths.get(k), temp)) {
                                return false;
                            }

                            // The temporary file is deleted only when compression produced a new
                            // path. If compressImage returned the original path, the user's file
                            // is kept.
                            if (!temp.equals(content.getOptions().get(i))) {
                                FileHelper.deleteFile(temp);
                            }

                            k += 1;
                        }
                    }
                    imagesUploaded = true;
                }

                // replace the image list with the one filled by the path request
                content.setOptions(localPictures);

                // send content information to server
                if (!questionSaved) {
                    // Saving uses the same single resend on error code 2 as the path request, and
                    // its result becomes the result of the attempt.
                    questionSaved = SyncManagerHolder.getInstance().submitQuestionContent(question, content);
                    if (!questionSaved && ErrorState.getErrorCode() == 2) {
                        questionSaved = SyncManagerHolder.getInstance().submitQuestionContent(question, content);
                    }
                }

                return questionSaved;
            }

            @Override
            public void onResult(boolean success) {
                // The progress dialog is dismissed before any success event or error message is
                // shown.
                dismissProgressDialog();
                // CommentSentEvent carries cardPosition unchanged, and this activity's own
                // CommentSentEvent handler resets the input afterwards.
                if (success) {
                    UiStateHolders.CommentSentEvent mDataPosition = new UiStateHolders.CommentSentEvent(question, cardPosition);
                    EventBus.getDefault().post(mDataPosition);
                    UiStateHolders.QuestionUpdatedEvent answerHolder = new UiStateHolders.QuestionUpdatedEvent(question);
                    EventBus.getDefault().post(answerHolder);
                }
                else {
                    // The message is chosen by the first stage that did not finish. At the path
                    // stage, code 120 opens the dialog from showDebanDialog and 118 asks to
                    // reload; at the save stage, 120 asks to reload. Any other failure shows the
                    // code and message built by buildErrorMessage.
                    if (!answerSent) {
                        if (ErrorState.getErrorCode() == 120) {
                            QuestionSyncHelper.showDebanDialog(ActivityQuestionDetails.this);
                        } else if (ErrorState.getErrorCode() == 118) {
                            FileHelper.showMessageDialog("数据有变动，请退出重进", "", true, ActivityQuestionDetails.this);
                        } else {
                            AppUtils.showLongToast("上传路径获取失败，请重试");
                        }
                    } else if (!imagesUploaded) {
                        AppUtils.showLongToast("上传图片失败，请重试");
                    } else if (!questionSaved && ErrorState.getErrorCode() == 120) {
                        FileHelper.showMessageDialog("数据有变动，请退出重进", "", true, ActivityQuestionDetails.this);
                    } else {
                        String message = ErrorState.getErrorMessage();
                        String reason = AppUtils.buildErrorMessage(ErrorState.getErrorCode(), message);
                        FileHelper.showMessageDialog("通信错误，请稍候重试", reason, false, ActivityQuestionDetails.this);
                    }
                }
            }
        }).execute();
    }

    /**
     * Sets the titled toolbar with an up arrow. The shadow view is visible only below Lollipop.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("问题详情");
            ab.setDisplayHomeAsUpEnabled(true);
        }

        toolbarShadow = findViewById(R.id.toolbar_shadow);
        // This hidden state is immediately overwritten by the version check below.
        toolbarShadow.setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the comment list, the bottom bar buttons and a three-column photo grid backed by
     * photoItems, then hides or shows the comment bar.
     */
    private void setupViews() {
        commentList = findViewById(R.id.recyclerView);
        commentAdapter = new QuestionDetailAdapter(this);
        commentAdapter.setQuestion(question);
        commentAdapter.setListener(this);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.setAdapter(commentAdapter);

        commentView = findViewById(R.id.comment_view);
        addPictureView = findViewById(R.id.add_picture_view);
        addPictureButton = findViewById(R.id.add_picture_btn);
        addPictureButton.setOnClickListener(this);
        addCommentButton = findViewById(R.id.add_comment_btn);
        addCommentButton.setOnClickListener(this);

        photoList = findViewById(R.id.photoList_RecyclerView);
        gridLayoutManager = new GridLayoutManager(this, 3);
        photoList.setLayoutManager(gridLayoutManager);
        photoItems = new ArrayList<>();
        // Receives photoItems itself, so this activity and the adapter share a single list.
        photoAdapter = new ImageUploadAdapter(this, photoItems, true, false);
        photoAdapter.setListener(this);
        photoList.setAdapter(photoAdapter);

        askContent = findViewById(R.id.ask_content);

        // the comment bar only shows for questions with comments and a status other than 2
        if (question.getComments() == null || question.getComments().size() == 0 || question.getStatus() == 2) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setVisibility(View.VISIBLE);
        }

        // detect keyboard changes
        bindKeyboardListener(findViewById(R.id.question_details_view));
    }

    /**
     * The add-picture strip is visible only while the soft keyboard is showing.
     */
    private void bindKeyboardListener(View rootView) {
        KeyboardVisibilityListener listener = new KeyboardVisibilityListener(rootView);
        listener.addListener(new KeyboardVisibilityListener.OnKeyboardVisibilityListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                addPictureView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardHidden() {
                addPictureView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A confirmation dialog whose positive button calls submitComment and whose negative button
     * only dismisses it.
     */
    private void showCommentDialog() {
        new MaterialDialog.Builder(this)
                .content("发送此评论")
                .negativeText("取消")
                .positiveText("发送")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        submitComment();
                    }
                })
                .show();
    }

    /**
     * On confirmation, marks the current question field as solved through markQuestionSolved.
     */
    private void showSolvedDialog() {
        new MaterialDialog.Builder(this)
                .content("将此问题设定为已解决")
                .negativeText("取消")
                .positiveText("已解决")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        markQuestionSolved(ActivityQuestionDetails.this, question);
                    }
                })
                .show();
    }

    /**
     * On confirmation, deletes the current question field through deleteQuestion.
     */
    private void showDeleteDialog() {
        new MaterialDialog.Builder(this)
                .content("删除此问题")
                .negativeText("取消")
                .positiveText("删除")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        deleteQuestion(ActivityQuestionDetails.this, question);
                    }
                })
                .show();
    }

    @Override
    public void onAddClick() {

    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Routes by the clicked view's id to the solved, delete or edit action. Any other id does
        // nothing.
        switch (itemView.getId()) {
            case R.id.item_solved_btn:
                showSolvedDialog();
                break;
            case R.id.item_delete_question:
                showDeleteDialog();
                break;
            case R.id.item_edit_question:
                openEditQuestion();
                break;
        }
    }

    @Override
    public void onResendClick(int position) {

    }

    @Override
    public void onPhotoLoaded(String pictureUrl) {

    }

    /**
     * Uses the same two extra keys that onCreate reads, so the edit screen receives the current
     * question and card position.
     */
    private void openEditQuestion() {
        Intent editIntent = new Intent(this, ActivityAskQuestion.class);
        editIntent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL", question);
        editIntent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION", cardPosition);
        startActivity(editIntent);
    }

    @Override
    public void onPhotoClick(int position) {
        // hand the image paths to the fullscreen viewer
        ArrayList<String> imagePaths = new ArrayList<>();
        for (ImageUploadAdapter.PhotoItem photoItem : photoItems) {
            imagePaths.add(photoItem.path);
        }
        // The path list goes through a static field, which must be set before startActivity so the
        // viewer finds it when it starts.
        ActivityQuestionImageFullscreen.imagePaths = imagePaths;
        
        Intent viewImageIntent = new Intent(this, ActivityQuestionImageFullscreen.class);
        viewImageIntent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", position);
        // The viewer opens read-only, at the tapped position, with the adapter's local cache
        // setting.
        viewImageIntent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        viewImageIntent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", photoAdapter.isUseLocalCache());
        startActivity(viewImageIntent);
    }

    @Override
    public void onRemoveClick(int position) {
        // Out-of-range positions are ignored. Otherwise the image is evicted from Fresco's cache
        // by its path before the row is removed.
        if (photoAdapter != null && photoItems != null) {
            if (position < 0 || position >= photoItems.size()) return;
            Fresco.getImagePipeline().evictFromCache(Uri.parse(photoItems.get(position).path));

            photoItems.remove(position);
            photoAdapter.notifyItemRemoved(position);

            // Mirrors addPhoto: when the list becomes empty, position 0 is refreshed, just as
            // position size() is refreshed when the first photo is added.
            if (photoItems.isEmpty()) {
                photoAdapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * On success it posts QuestionDeletedEvent, shows a toast and closes the screen. Codes 120 or
     * 121 ask the user to reload; any other failure shows the error details. The non-short-circuit
     * | evaluates both code reads but gives the same result as ||.
     */
    private void deleteQuestion(Context context, final AnswerQuestionItem answerQuestionItem) {
        QuestionSyncHelper.submitAnswerWithFlag(context, answerQuestionItem, new QuestionSyncHelper.BooleanResultCallback() {
            @Override
            public void onResult(boolean success) {
                if(success) {
                    UiStateHolders.QuestionDeletedEvent choiceHolder = new UiStateHolders.QuestionDeletedEvent(answerQuestionItem);
                    EventBus.getDefault().post(choiceHolder);
                    AppUtils.showLongToast("问题删除成功");
                    // After a successful delete, the QuestionDeletedEvent is posted and the screen closes,
                    // because the question no longer exists.
                    finish();
                } else if(ErrorState.getErrorCode() == 120 | ErrorState.getErrorCode() == 121) {
                    FileHelper.showMessageDialog("数据有变动，请退出重进", "", true, ActivityQuestionDetails.this);
                } else {
                    String message = ErrorState.getErrorMessage();
                    String reason = AppUtils.buildErrorMessage(ErrorState.getErrorCode(), message);
                    FileHelper.showMessageDialog("通信错误，请稍候重试", reason, false, ActivityQuestionDetails.this);
                }
            }
        });
    }

    /**
     * The item returned by the callback, not the one passed in, goes into QuestionSolvedEvent,
     * which this activity's own handler then uses to hide the comment bar.
     */
    private void markQuestionSolved(Context context, final AnswerQuestionItem answerQuestionItem) {
        QuestionSyncHelper.submitAnswerItem(context, answerQuestionItem, new QuestionSyncHelper.ItemResultCallback<AnswerQuestionItem>() {
            @Override
            public void onResult(boolean success, AnswerQuestionItem answerQuestionItem) {
                if(success) {
                    UiStateHolders.QuestionSolvedEvent questionHolder = new UiStateHolders.QuestionSolvedEvent(answerQuestionItem);
                    EventBus.getDefault().post(questionHolder);
                    AppUtils.showLongToast("问题已设成解决状态");
                } else if(ErrorState.getErrorCode() == 120 | ErrorState.getErrorCode() == 121) {
                    FileHelper.showMessageDialog("数据有变动，请退出重进", "", true, ActivityQuestionDetails.this);
                } else {
                    String message = ErrorState.getErrorMessage();
                    String reason = AppUtils.buildErrorMessage(ErrorState.getErrorCode(), message);
                    FileHelper.showMessageDialog("通信错误，请稍候重试", reason, false, ActivityQuestionDetails.this);
                }
            }
        });
    }

    /**
     * Creates the dialog only once and makes it non-cancelable, so the user cannot dismiss it
     * while an upload runs.
     */
    private void ensureProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Dismisses any dialog that is already showing, then shows the same instance again with the
     * new message.
     */
    public void showProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ensureProgressDialog();
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();

            String[] projection = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
            if (null != cursor) {
                String imagePath = null;
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    if (columnIndex >= 0) imagePath = cursor.getString(columnIndex);
                }
                // The cursor is closed before the path is used, on every branch where it was
                // opened.
                cursor.close();

                if (imagePath != null) addPhoto(imagePath);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The comment length is counted in characters: 201 shows the too-long toast, 1 to 200
        // submits at once without the confirmation dialog, and 0 shows the empty-comment toast.
        switch (v.getId()) {
            case R.id.add_picture_btn:
                pickPhoto();
                break;
            case R.id.add_comment_btn:
                if (askContent.length() > 200) {
                    AppUtils.showLongToast("输入字数过多");
                }
                else if (askContent.length() > 0) {
                    submitComment();
                }
                else {
                    AppUtils.showLongToast("评论内容不能为空");
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void pickPhoto() {
        // Once three photos are attached, a toast is shown and the picker does not open.
        if (photoItems != null && photoItems.size() >= 3) {
            AppUtils.showLongToast("提问只能添加三张照片～");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * Status 3 marks the photo for the upload loop. When the list was empty, the position after
     * the new item is also refreshed: the first photo goes in at 0, then position 1 is redrawn.
     */
    public void addPhoto(String imagePath) {
        boolean emptyPhoto = photoItems.isEmpty();

        // add to data source
        PhotoItem photoItem = new PhotoItem();
        photoItem.path = imagePath;
        photoItem.status = 3;
        photoItems.add(photoItem);
        photoAdapter.notifyItemInserted(photoItems.size() - 1);

        if (emptyPhoto) {
            photoAdapter.notifyItemChanged(photoItems.size());
        }
    }
}
