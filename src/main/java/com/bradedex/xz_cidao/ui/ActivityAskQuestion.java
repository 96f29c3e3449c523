/*
 * Lets the user write a new question, or edit one passed in the intent, with text of up to 200
 * characters, one of five type buttons and photos from the gallery. onCreate reads the optional
 * question and card position, builds the views, then fills them from that question, which puts its
 * stored photos first in photoItems. submitQuestion turns photoItems into option strings and hands
 * a question object to uploadQuestion. uploadQuestion runs a RetryTask that gets upload URLs,
 * uploads local images, then posts or updates the question. On success it posts a
 * QuestionSentEvent and finishes; back and the home button go through handleExit, which asks
 * before discarding edits.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.ImageUploadAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.QuestionSyncHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the type buttons, the add-picture button and the discipline
 * view, and as the photo adapter's action listener; of the adapter callbacks, only remove and
 * photo clicks have bodies.
 */
public class ActivityAskQuestion extends AppCompatActivity implements View.OnClickListener,
        ImageUploadAdapter.PhotoActionListener {

    /**
     * Request code sent with the gallery intent in pickPhoto and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private GridLayoutManager photoGridLayoutManager;
    private RecyclerView photoRecyclerView;
    private ImageUploadAdapter photoAdapter;
    /**
     * The same list instance is handed to ImageUploadAdapter in initViews, so every add or remove
     * here must be followed by a matching notify call. Its order also fixes the order of the
     * option strings that uploadQuestion indexes by photo position.
     */
    private List<ImageUploadAdapter.PhotoItem> photoItems;
    private TextView askDisciplineView, wordCountText, exerciseHintText;
    private LinearLayout addPictureButton;
    private EditText contentEditText;
    private View toolbarShadow;

    /**
     * questionType holds the view id of the selected type button, not the 1 to 5 code, and 0 means
     * none; previousQuestionType is the button to restyle as unselected on the next tap.
     */
    private int questionType = 0, previousQuestionType = 0;
    /**
     * remainingWordCount is 200 minus the text length and goes negative when over the limit;
     * cardPosition comes from the intent (default -1) and is echoed back in the sent event.
     */
    private int remainingWordCount, cardPosition;

    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Non-null means edit mode, which changes how exit, submit and upload behave.
     */
    private AnswerQuestionItem existingQuestion;

    /**
     * Created lazily by ensureProgressDialog and reused for every upload.
     */
    private ProgressDialog mProgDialog;


    /**
     * The positive button calls submitQuestion; the negative one only closes the dialog.
     */
    private void showSubmitConfirm() {
        new MaterialDialog.Builder(this)
                .content("发送此问题")
                .negativeText("取消")
                .positiveText("发送")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        submitQuestion();
                    }
                })
                .show();
    }

    /**
     * Stops at three photos with a toast; otherwise opens the gallery picker, whose result arrives
     * in onActivityResult.
     */
    private void pickPhoto() {
        if (photoItems != null) {
            int indexMax = 3;
            if (photoItems.size() >= indexMax) {
                AppUtils.showLongToast("提问只能添加三张照片～");
                return;
            }
        }

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onAddClick() {

    }

    /**
     * The bounds check makes a stale or out-of-range position a no-op. The photo is evicted from
     * Fresco's cache by its path before it leaves the list.
     */
    @Override
    public void onRemoveClick(int position) {
        if (photoAdapter != null && photoItems != null && position >= 0 && position < photoItems.size()) {
            // 清除缓存
            ImagePipeline mImagePipeline = Fresco.getImagePipeline();
            mImagePipeline.evictFromCache(Uri.parse(photoItems.get(position).path));

            photoItems.remove(position);
            photoAdapter.notifyItemRemoved(position);

            // This refreshes the cell after the photos. When the first photo arrives,
            // addRemotePhoto and addLocalPhoto refresh index 1 (size after adding); after the last
            // photo is removed, that same cell sits at index 0.
            if (photoItems.isEmpty()) {
                photoAdapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * Collects every photo path in list order and opens the full-screen viewer at the tapped
     * index, read-only, with the adapter's local-cache setting.
     */
    @Override
    public void onPhotoClick(int index) {
        ArrayList<String> paths = new ArrayList<>();
        for (ImageUploadAdapter.PhotoItem item : photoItems) {
            paths.add(item.path);
        }
        ActivityQuestionImageFullscreen.imagePaths = paths;  // data is passed through a static field

        Intent intent = new Intent(ActivityAskQuestion.this, ActivityQuestionImageFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", index);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", photoAdapter.isUseLocalCache());
        startActivity(intent);
    }

    @Override
    public void onResendClick(int position) {

    }

    @Override
    public void onPhotoLoaded(String path) {

    }

    /**
     * True only when the title matches exactly, the type code is the same and the photo list
     * matches the stored options in the same order. Remote photos are compared by their remark, which holds the bare stored
     * name, and local photos by path. Both lists are compared by the MD5 of their toString().
     * Returns false when the question has no content.
     */
    private boolean isQuestionUnchanged(AnswerQuestionItem question) {
        // Builds the option list the same way submitQuestion does, so the check compares exactly
        // what would be sent.
        ArrayList<String> strings = new ArrayList<>();
        for (ImageUploadAdapter.PhotoItem item : photoItems) {
            if (!item.remark.isEmpty()) {
                strings.add(item.remark);
            } else {
                strings.add(item.path);
            }
        }
        return question.getQuestionContent() != null
                && question.getQuestionTag() == getQuestionTypeCode()
                && question.getQuestionContent().getTitle().equals(contentEditText.getText().toString())
                && AppUtils.md5String(question.getQuestionContent().getOptions().toString()).equals(AppUtils.md5String(strings.toString()));
    }

    /**
     * Only builds the dialog once; later calls reuse it.
     */
    private void ensureProgressDialog() {
        if (mProgDialog == null) {
            mProgDialog = new ProgressDialog(this);

            // cannot cancel it, only dismiss by logics
            mProgDialog.setCancelable(false);
        }
    }

    /**
     * viewId becomes the selected type and excludedViewId is restyled as unselected. Tapping the
     * already-selected button passes equal ids and returns before any restyling.
     */
    private void selectQuestionType(int viewId, int excludedViewId) {
        questionType = viewId;
        if (questionType == excludedViewId) return;
        int disabledTextColor = R.color.answer_queston_dark_gray_text_color;
        int enabledTextColor = R.color.white;

        // The exercise hint is shown only while the exercise type is selected.
        if (questionType == R.id.question_type_exercise) {
            exerciseHintText.setVisibility(View.VISIBLE);
        } else {
            exerciseHintText.setVisibility(View.GONE);
        }
        // A viewId of 0, from getQuestionTypeViewId on an unknown tag, leaves every button as it
        // is.
        if (viewId != 0) {
            TextView enabledButton = ((TextView) findViewById(viewId));
            enabledButton.setBackground(getResources().getDrawable(R.drawable.answer_question_focus_border));
            enabledButton.setTextColor(getResources().getColor(enabledTextColor));
        }

        // excludedViewId is 0 for the first selection and when loading an existing question, so
        // there is no button to reset.
        if (excludedViewId != 0) {
            TextView disabledButton = ((TextView) findViewById(excludedViewId));
            disabledButton.setBackground(getResources().getDrawable(R.drawable.answer_question_normal_border));
            disabledButton.setTextColor(getResources().getColor(disabledTextColor));
        }
        // Remembered so that onClick can pass it as the button to restyle on the next tap.
        previousQuestionType = viewId;
    }


    /**
     * Maps the selected view id to the type code sent to the server, e.g. the grammar button gives
     * 2. It returns 0 when no type is selected, and getQuestionTypeViewId is its inverse.
     */
    private int getQuestionTypeCode() {
        int typeCode = 0;
        switch (questionType) {
            case R.id.question_type_vocabulary:
                typeCode = 1;
                break;
            case R.id.question_type_grammar:
                typeCode = 2;
                break;
            case R.id.question_type_exercise:
                typeCode = 3;
                break;
            case R.id.question_type_app:
                typeCode = 4;
                break;
            case R.id.question_type_ohters:
                typeCode = 5;
                break;
        }
        return typeCode;
    }

    /**
     * Sets the title and up arrow, and shows the separate shadow view only below API 21.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar_actionbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("提问");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.toolbarShadow = this.findViewById(R.id.toolbar_shadow);
        this.toolbarShadow.setVisibility(View.GONE);
        if(Build.VERSION.SDK_INT < 21) {
            this.toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            this.toolbarShadow.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the three-column photo grid over photoItems, wires the click listeners, focuses the
     * text field and attaches the character counter. It must run before loadExistingQuestion,
     * which fills these views and the list.
     */
    private void initViews() {
        int spanCount = 3;

        photoRecyclerView = (RecyclerView) findViewById(R.id.photoList_RecyclerView);
        photoGridLayoutManager = new GridLayoutManager(this, spanCount);
        photoRecyclerView.setLayoutManager(photoGridLayoutManager);

        photoItems = new ArrayList<>();
        // The adapter holds photoItems itself and reports actions back through setListener(this).
        photoAdapter = new ImageUploadAdapter(this, photoItems, true, false);
        photoAdapter.setListener(this);
        photoRecyclerView.setAdapter(photoAdapter);

        askDisciplineView = (TextView) findViewById(R.id.ask_discipline);
        addPictureButton = (LinearLayout) findViewById(R.id.add_picture_btn);
        wordCountText = (TextView) findViewById(R.id.ask_limit_word_count);
        exerciseHintText = (TextView) findViewById(R.id.exercise_hint_text);

        findViewById(R.id.question_type_app).setOnClickListener(this);
        findViewById(R.id.question_type_grammar).setOnClickListener(this);
        findViewById(R.id.question_type_vocabulary).setOnClickListener(this);
        findViewById(R.id.question_type_ohters).setOnClickListener(this);
        findViewById(R.id.question_type_exercise).setOnClickListener(this);

        askDisciplineView.setOnClickListener(this);
        addPictureButton.setOnClickListener(this);

        contentEditText = (EditText) findViewById(R.id.ask_content);
        contentEditText.requestFocus();
        // The keyboard request is scheduled 200 ms after requestFocus on a java.util.Timer rather
        // than sent at once.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(contentEditText, 0);
            }
        }, 200);

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Updates the counter and invalidates the menu so onPrepareOptionsMenu can swap the
            // send and gray items. For example, 150 characters show 50 remaining, while 205 give
            // -5 and the too-many message.
            @Override
            public void afterTextChanged(Editable editable) {
                String countText;
                int wordLimits = 200;
                remainingWordCount = wordLimits - editable.length();
                if (remainingWordCount >= 0) {
                    countText = String.format("还可输入%d字", remainingWordCount);
                } else {
                    countText = "输入字数过多";
                }
                wordCountText.setText(countText);
                invalidateOptionsMenu();
            }
        });
    }



    /**
     * In edit mode it finishes at once only when nothing differs from the loaded question. For a
     * new question it finishes at once only when both the text and the photo list are empty;
     * otherwise it asks first.
     */
    private void handleExit() {
        if (existingQuestion != null) {
            if (isQuestionUnchanged(existingQuestion)) {
                finish();
            } else {
                showDiscardConfirm();
            }
        } else {
            if ((contentEditText.length() == 0) && (photoItems.size() == 0)) {
                finish();
            } else {
                showDiscardConfirm();
            }
        }
    }

    /**
     * isNewQuestion selects postQuestion with costPoint or updateQuestion. The callback keeps its
     * own progress flags, so a repeated attempt() on the same object skips stages already done.
     */
    private void uploadQuestion(final AnswerQuestionItem question, final boolean isNewQuestion, final int costPoint) {
        new RetryTask(new RetryTask.Callback() {
            // uploaded covers getting the upload paths, imagesUploaded the image transfer, and
            // flagSet the final post or update; onResult reads them to choose its error message.
            boolean uploaded = false, flagSet = false, imagesUploaded = false;
            List<String> uploadUrls = new ArrayList<>();
            ArrayList<String> uploadedPaths = new ArrayList<>();
            private boolean coinShortage = false;

            @Override
            public void onStart() {
                showProgress("问题上传中...");
            }

            @Override
            public boolean attempt() {
                // A new question counts every option, since all its photos are local. An edit
                // counts only photos whose status is not STATUS_DEFAULT, so two stored photos plus
                // one newly picked give 1.
                int uploadNum;
                if (isNewQuestion) {
                    uploadNum = question.getQuestionContent().getOptions().size();
                } else {
                    int imageCount = 0;
                    for (ImageUploadAdapter.PhotoItem item : photoItems) {
                        if (item.status != ImageUploadAdapter.STATUS_DEFAULT) imageCount++;
                    }
                    uploadNum = imageCount;
                }
                // each server call is retried once on error code 2
                if (!uploaded) {
                    // The request is passed uploadUrls and uploadedPaths, and the later steps read
                    // the upload targets and stored names from those two lists.
                    uploaded = SyncManagerHolder.getInstance().requestUploadPaths(question.getNextStep(), uploadNum, uploadUrls, uploadedPaths, question.getQuestionId());
                    if (!uploaded && ErrorState.getErrorCode() == 2) {
                        uploaded = SyncManagerHolder.getInstance().requestUploadPaths(question.getNextStep(), uploadNum, uploadUrls, uploadedPaths, question.getQuestionId());
                    }
                }
                if (!uploaded) {
                    return false;
                }

                // An empty URL list means there is nothing to transfer, so this stage counts as
                // done.
                if (uploadUrls.size() == 0) {
                    imagesUploaded = true;
                } else {
                    int urlIndex = 0;
                    // Walks photos in order and uses one URL per status-3 photo. The option at the
                    // same index i is its local path, because submitQuestion built the options
                    // from photoItems in the same order.
                    for (int i = 0; i < photoItems.size(); ++i) {
                        if (!imagesUploaded && photoItems.get(i).status == 3) {
                            String inputPath = question.getQuestionContent().getOptions().get(i);
                            String compressedPath = QuestionSyncHelper.compressImage(ActivityAskQuestion.this, inputPath);
                            // A failed compression, an oversized file or a failed transfer ends
                            // this attempt with imagesUploaded still false.
                            if (compressedPath == null) {
                                return false;
                            }

                            // Integer division. For example, 1,572,864 bytes is 1536 KB, which is
                            // over 1024, so the image upload fails.
                            long byteSize = new File(compressedPath).length();
                            long kBSize = byteSize / 1024;
                            if (kBSize > 1024) {
                                return false;
                            }
                            if (!Downloader.uploadFile(uploadUrls.get(urlIndex), compressedPath)) {
                                return false;
                            }
                            // The compressed file is deleted only when it is a different file from
                            // the source option path.
                            if (!compressedPath.equals(question.getQuestionContent().getOptions().get(i))) {
                                FileHelper.deleteFile(compressedPath);
                            }

                            urlIndex++;
                        }
                    }
                    imagesUploaded = true;
                }

                // A new question takes uploadedPaths as its whole option list. An edit overwrites
                // the last one or two options, or replaces all three, so [a, b, /sdcard/c] with
                // one uploaded name becomes [a, b, name]. This relies on new photos sitting at the
                // end, as remote photos load first and picks append.
                if (isNewQuestion) {
                    question.getQuestionContent().setOptions(uploadedPaths);
                } else {
                    int originalSize = question.getQuestionContent().getOptions().size();
                    int uploadedSize = uploadedPaths.size();

                    if (uploadedSize == 1) {
                        question.getQuestionContent().getOptions().set(originalSize - 1, uploadedPaths.get(0));
                    } else if (uploadedSize == 2) {
                        question.getQuestionContent().getOptions().set(originalSize - 2, uploadedPaths.get(0));
                        question.getQuestionContent().getOptions().set(originalSize - 1, uploadedPaths.get(1));
                    } else if (uploadedSize == 3) {
                        question.getQuestionContent().getOptions().clear();
                        question.getQuestionContent().getOptions().addAll(uploadedPaths);
                    }
                }

                // A new question returns right after postQuestion, so it never reaches
                // updateQuestion. The one-element array lets postQuestion report a coin shortage
                // alongside its result.
                if (isNewQuestion && !flagSet) {
                    boolean[] shortageFlag = new boolean[1];
                    flagSet = SyncManagerHolder.getInstance().postQuestion(question, costPoint, shortageFlag);
                    if (!flagSet && ErrorState.getErrorCode() == 2) {
                        flagSet = SyncManagerHolder.getInstance().postQuestion(question, costPoint, shortageFlag);
                    }
                    coinShortage = shortageFlag[0];
                    return flagSet;
                }

                // Edits are sent through updateQuestion, with the same single retry on error code
                // 2.
                if (!flagSet) {
                    flagSet = SyncManagerHolder.getInstance().updateQuestion(question);
                    if (!flagSet && ErrorState.getErrorCode() == 2) {
                        flagSet = SyncManagerHolder.getInstance().updateQuestion(question);
                    }
                }
                return flagSet;
            }

            @Override
            public void onResult(boolean success) {
                dismissProgress();
                if (!success) {
                    // Set status and handle error
                    if (!uploaded) {
                        if (ErrorState.getErrorCode() == 120) {
                            QuestionSyncHelper.showDebanDialog(ActivityAskQuestion.this);
                        } else if (ErrorState.getErrorCode() == 118) {
                            FileHelper.showMessageDialog("数据有变动，请退出重进", "", true, ActivityAskQuestion.this);
                        } else {
                            AppUtils.showLongToast("上传路径获取失败，请重试");
                        }
                    } else if (!imagesUploaded) {
                        AppUtils.showLongToast("上传图片失败，请重试");
                    } else {
                        if (!flagSet && ErrorState.getErrorCode() == 120) {
                            FileHelper.showMessageDialog("数据有变动，请退出重进", "", true, ActivityAskQuestion.this);
                        } else {
                            String errDesc = ErrorState.getErrorMessage();
                            FileHelper.showMessageDialog("通信错误，请稍候重试",
                                    AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errDesc), false,
                                    ActivityAskQuestion.this);
                        }
                    }
                } else {
                    // A post can succeed and still report a coin shortage; then only a toast is
                    // shown and the activity stays open with its content.
                    if (!coinShortage) {
                        AppUtils.showLongToast("问题发送成功");
                        EventBus.getDefault().post(new UiStateHolders.QuestionSentEvent(question, cardPosition));
                        finish();
                    } else {
                        AppUtils.showLongToast("金币不足，无法提问");
                    }
                }
            }
        }).execute();
    }

    /**
     * Remote photos keep their stored name (remark), and local photos send their device path,
     * which uploadQuestion later replaces. An edit overwrites the title, type and options of a
     * copy of the loaded question and is sent at cost 0. A new question takes its cost from UserPrefs.
     */
    private void submitQuestion() {
        ArrayList<String> uploadPaths = new ArrayList<>();
        for (ImageUploadAdapter.PhotoItem item : photoItems) {
            if (!item.remark.isEmpty()) {
                uploadPaths.add(item.remark);
            } else {
                uploadPaths.add(item.path);
            }
        }

        if (existingQuestion != null) {
            // An unchanged edit reports success and closes without any server call.
            if (isQuestionUnchanged(existingQuestion)) {
                AppUtils.showLongToast("问题发送成功");
                finish();
                return;
            }
            // The edits go into a copy, so existingQuestion keeps the loaded values that
            // isQuestionUnchanged and handleExit compare against if the upload fails.
            AnswerQuestionItem editedQuestion = copyQuestion(existingQuestion);
            editedQuestion.getQuestionContent().setOptions(uploadPaths); // update paths
            editedQuestion.setTag(getQuestionTypeCode()); // update type
            editedQuestion.getQuestionContent().setTitle(contentEditText.getText().toString()); // update title
            uploadQuestion(editedQuestion, false, 0);
        } else {
            AnswerQuestionItem question = new AnswerQuestionItem();
            QuestionContent content = new QuestionContent();
            content.setTitle(contentEditText.getText().toString());
            content.setPosition(SyncManagerHolder.getInstance().getUserId());
            content.setOptions(uploadPaths);
            question.setContent(content);
            question.setTag(getQuestionTypeCode());

            // -1 is the id sent with a question that has not been stored yet.
            question.setQuestionId(-1);
            uploadQuestion(question, true, UserPrefs.getCostPoint());
        }
    }

    /**
     * Makes a separate copy by writing the question into a Parcel and reading it back; the parcel
     * is recycled in finally even if reading throws.
     */
    private AnswerQuestionItem copyQuestion(AnswerQuestionItem question) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(question, 0);
            // The read must start from the beginning of the data just written.
            parcel.setDataPosition(0);
            return parcel.readParcelable(AnswerQuestionItem.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Puts the cursor at the end of the loaded text, adds each stored option as a remote photo,
     * then selects the stored type with no previous button to reset.
     */
    private void loadExistingQuestion() {
        if (existingQuestion != null) {
            contentEditText.setText(existingQuestion.getQuestionContent().getTitle());
            contentEditText.setSelection(contentEditText.getText().length());
            if (existingQuestion.getQuestionContent().getOptions() != null) {
                for (String path : existingQuestion.getQuestionContent().getOptions()) {
                    addRemotePhoto(existingQuestion, path);
                }
            }
            selectQuestionType(getQuestionTypeViewId(existingQuestion.getQuestionTag()), 0);
        }
    }

    /**
     * Inverse of getQuestionTypeCode; an unknown code gives 0, which selectQuestionType treats as
     * no button.
     */
    private int getQuestionTypeViewId(int typeCode) {
        int viewId = 0;
        switch (typeCode) {
            case 1:
                viewId = R.id.question_type_vocabulary;
                break;
            case 2:
                viewId = R.id.question_type_grammar;
                break;
            case 3:
                viewId = R.id.question_type_exercise;
                break;
            case 4:
                viewId = R.id.question_type_app;
                break;
            case 5:
                viewId = R.id.question_type_ohters;
                break;
            default:
                break;
        }
        return viewId;
    }

    /**
     * Hides the keyboard if a view has focus, then shows the discipline sheet from its own layout.
     */
    private void showBottomSheet() {
        // Close the soft keyboard if active
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        mBottomSheetDialog = new BottomSheetDialog(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.ask_question_bottom_dialog, null);
        mBottomSheetDialog.setContentView(contentView);
        // Makes the sheet's container transparent so only the inflated layout's background is
        // visible.
        mBottomSheetDialog.getDelegate().findViewById(R.id.design_bottom_sheet)
                        .setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBottomSheetDialog.show();
    }

    /**
     * Leaving finishes the activity and drops the unsent edits; cancel only closes the dialog.
     */
    private void showDiscardConfirm() {
        new MaterialDialog.Builder(this)
                .content("有内容在编辑，离开将会丢失。")
                .negativeText("取消")
                .positiveText("离开")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Dismisses a dialog already on screen before setting the new message and showing it again.
     */
    public void showProgress(String text) {
        if (mProgDialog != null && mProgDialog.isShowing()) {
            mProgDialog.dismiss();
        }
        ensureProgressDialog();
        mProgDialog.setMessage(text);
        mProgDialog.show();
    }

    public void dismissProgress() {
        if (mProgDialog != null && mProgDialog.isShowing()) {
            mProgDialog.dismiss();
        }
    }

    /**
     * Empty names are skipped. The display path joins the storage base with the question's user
     * id, question id and the name. remark keeps the bare name for comparison and resubmission,
     * and STATUS_DEFAULT keeps the photo out of the upload count.
     */
    public void addRemotePhoto(AnswerQuestionItem question, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        boolean shouldSwitchMode = photoItems.isEmpty();
        ImageUploadAdapter.PhotoItem item = new ImageUploadAdapter.PhotoItem();
        item.path = String.format("%s%s/%s/%s", "http://storage.example/quiz_question/questions/",
                question.getUserId(), question.getQuestionId(), name);
        item.remark = name;
        item.status = ImageUploadAdapter.STATUS_DEFAULT;
        photoItems.add(item);
        photoAdapter.notifyItemInserted(photoItems.size() - 1);

        if (shouldSwitchMode) {
            photoAdapter.notifyItemChanged(photoItems.size());
        }
    }

    /**
     * Status 3 marks the photo for compression and upload in uploadQuestion; only the device path
     * is set.
     */
    public void addLocalPhoto(String localPath) {
        boolean shouldSwitchMode = photoItems.isEmpty();
        ImageUploadAdapter.PhotoItem item = new ImageUploadAdapter.PhotoItem();
        item.path = localPath;
        item.status = 3;
        photoItems.add(item);
        photoAdapter.notifyItemInserted(photoItems.size() - 1);

        if (shouldSwitchMode) {
            photoAdapter.notifyItemChanged(photoItems.size());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The file path comes from the MediaStore DATA column of the first row. A null or empty cursor adds
        // nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                String picturePath = null;
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) picturePath = cursor.getString(columnIndex);
                }
                cursor.close();

                if (picturePath != null) addLocalPhoto(picturePath);
            }

        }
    }

    /**
     * Back goes through the same unsaved-changes check as the home button.
     */
    @Override
    public void onBackPressed() {
        handleExit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_picture_btn :
                pickPhoto();
                break;
            case R.id.ask_discipline :
                showBottomSheet();
                break;
            case R.id.question_type_vocabulary:
            case R.id.question_type_ohters:
            case R.id.question_type_grammar:
            case R.id.question_type_exercise:
            case R.id.question_type_app:
                // Passing previousQuestionType lets selectQuestionType restyle the button that was
                // selected before.
                selectQuestionType(view.getId(), previousQuestionType);
                break;
        }
    }

    /**
     * The extras are read before initViews and loadExistingQuestion, since loading needs
     * existingQuestion and the views and photo list that initViews creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question);
        initToolbar();

        Intent intent = getIntent();
        existingQuestion = intent.getParcelableExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL");
        cardPosition = intent.getIntExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION", -1);

        initViews();
        loadExistingQuestion();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ask_question_menu, menu);
        return true;
    }


    /**
     * The send item sends at once, without the confirm dialog, and only when the text is at most
     * 200 characters. The gray item only shows the empty-content toast.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_ask_question:
                if (contentEditText.length() <= 200) {
                    submitQuestion();
                } else {
                    AppUtils.showLongToast("输入字数过多");
                }
                return true;
            case R.id.action_ask_question_gray:
                AppUtils.showLongToast("问题内容不能为空");
                return true;
            case android.R.id.home:
                handleExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The send item is visible only when the text is not empty, and the gray item otherwise. The
     * text watcher's invalidateOptionsMenu call re-runs this on every edit.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (contentEditText.length() > 0) {
            menu.findItem(R.id.action_ask_question).setVisible(true);
            menu.findItem(R.id.action_ask_question_gray).setVisible(false);
        } else {
            menu.findItem(R.id.action_ask_question).setVisible(false);
            menu.findItem(R.id.action_ask_question_gray).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }


}
