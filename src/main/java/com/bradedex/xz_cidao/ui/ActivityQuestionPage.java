package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.Question;
import com.bradedex.xz_cidao.ui.adapter.QuestionPage;
import com.bradedex.xz_cidao.ui.adapter.QuestionPageAdapter2;
import com.bradedex.xz_cidao.ui.adapter.QuestionRecord;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * Older-format question page: the page QuestFragment set with QuestionPage.setCurrent, listed by
 * QuestionPageAdapter2. Inputs are typed, photos added from the gallery, and submit grades the
 * text answers and stores the answers under VAL_QUESTION_PAGE_ID, where QuestFragment reads them.
 */
public class ActivityQuestionPage extends AppCompatActivity {

    private static final int REQUEST_PICK_PHOTO = 1;

    private QuestionPage page;
    private QuestionPageAdapter2 adapter;
    private RecyclerView recyclerView;
    private int pageId;
    private int photoQuestionIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_page);
        pageId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", -1);
        page = QuestionPage.getCurrent();
        if (page == null) {
            finish();
            return;
        }
        recyclerView = (RecyclerView) findViewById(R.id.questionPageRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QuestionPageAdapter2(this);
        adapter.setQuestionPage(page);
        recyclerView.setAdapter(adapter);
        EventBus.getDefault().register(this);
    }

    /** Typed answers are kept as a draft when the page is left. */
    @Override
    protected void onPause() {
        super.onPause();
        if (page != null && page.isEditable()) {
            saveAnswers();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        AudioPlayer2.getInstance().stop();
    }

    /** The submit row: every question must be answered; then the text answers are graded. */
    public void onEvent(UiStateHolders.SubmitEvent event) {
        if (!page.isEditable()) {
            return;
        }
        if (!page.isAllAnswered()) {
            AppUtils.showLongToast("还有题目没有作答");
            return;
        }
        page.grade();
        page.userAnswerStat = QuestionPage.STATE_GRADED;
        saveAnswers();
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    /** A tap on an input's mask: the field takes the focus and the keyboard opens. */
    public void onEvent(UiStateHolders.InputMaskClickEvent event) {
        View input = recyclerView.findViewWithTag("inputTextView-" + event.start + "-" + event.end);
        if (input == null) {
            return;
        }
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onEvent(UiStateHolders.PhotoButtonEvent event) {
        if ("addPhotoButton".equals(event.label)) {
            photoQuestionIndex = event.start;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } else if ("seePhoto".equals(event.label)) {
            QuestionRecord record = page.findUserAnswer(event.start);
            if (record == null) {
                return;
            }
            ActivityQuestionImageFullscreen.imagePaths = new ArrayList<>(record.imagePaths);
            Intent intent = new Intent(this, ActivityQuestionImageFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", event.end);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
            startActivity(intent);
        } else if ("removePhoto".equals(event.label)) {
            QuestionRecord record = page.findUserAnswer(event.start);
            if (record != null && event.end >= 0 && event.end < record.imagePaths.size()) {
                record.imagePaths.remove(event.end);
                record.thumbnails.remove(event.end);
                saveAnswers();
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onEvent(UiStateHolders.PlayVoiceEvent event) {
        Question question = page.findQuestion(event.id);
        if (question != null && question.materialVoice != null && !question.materialVoice.isEmpty()) {
            AudioPlayer2.getInstance().loadFileWithId(question.materialVoice, event.id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String path = copyPhoto(data.getData());
        Bitmap photo = path == null ? null : BitmapFactory.decodeFile(path);
        if (photo == null) {
            AppUtils.showLongToast("图片错误");
            return;
        }
        QuestionRecord record = page.findUserAnswer(photoQuestionIndex);
        if (record == null) {
            record = new QuestionRecord();
            record.questionIdx = photoQuestionIndex;
            page.userAnswers.add(record);
        }
        record.imagePaths.add(path);
        record.thumbnails.add(ThumbnailUtils.extractThumbnail(AppUtils.rotateByExif(photo, path), 64, 64));
        saveAnswers();
        adapter.notifyDataSetChanged();
    }

    /** The picked image is copied into the app's files, so its path stays readable later. */
    private String copyPhoto(Uri uri) {
        File file = new File(getFilesDir(), "question_page_" + pageId + "_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stored as {"user_answer_array": [...]}, the form QuestFragment reads back. */
    private void saveAnswers() {
        try {
            JSONArray array = new JSONArray();
            for (QuestionRecord record : page.userAnswers) {
                array.put(record.toJson());
            }
            JSONObject json = new JSONObject();
            json.put("user_answer_array", array);
            UserPrefs.setUserAnswerJson(json.toString(), pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
