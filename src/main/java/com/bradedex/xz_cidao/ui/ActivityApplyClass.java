/*
 * Loads the questionnaire into the shared QuestionSet, then shows its currently visible questions
 * in a RecyclerView through QuestionnaireAdapter. The adapter's callbacks write each choice or
 * typed answer back into the QuestionSet. After each choice change the visible list is recomputed,
 * since a choice can show or hide attached questions. Submitting first requires every question to
 * be answered, then ApplyTask sends the built submission off the main thread and collects the
 * server's reply strings. On success it parses the last reply into a ClassInfo, forwards it with
 * the batch extras to the result screen, and closes this one.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ErrorState;
import app.data.FileHelper;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.QuestionSet;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.QuestionnaireAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Applying for a class batch (VAL_CLASS_BATCH_NICKNAME): the batch's questionnaire
 * (VAL_CLASS_QUESTIONNAIRE_URL) is answered and sent with userApplyClass. The server's apply
 * result opens ActivityApplyClassResult, as the class service does for a stored result; a
 * successful one is stored for the batch. An application from the register page
 * (VAL_FROM_REGISTER_PAGE) hands that on to the result.
 */
public class ActivityApplyClass extends AppCompatActivity implements QuestionnaireAdapter.QuestionActionListener {
    private String batchNickname;
    private String questionnaireUrl;
    /**
     * The model holding every question and its answers; the adapter's callbacks change it, and
     * showVisibleQuestions and submit read it.
     */
    private final QuestionSet questionSet = new QuestionSet();
    /**
     * The adapter was handed this list at creation, so showVisibleQuestions refills it in place
     * rather than replacing it, then notifies the adapter.
     */
    private final List<QuestionSet.Question> questions = new ArrayList<>();
    private RecyclerView recyclerView;
    private QuestionnaireAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_class);

        Intent intent = getIntent();
        batchNickname = intent.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME");
        questionnaireUrl = intent.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL");

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(batchNickname + "报名");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.questionRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QuestionnaireAdapter(this, questions);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.submitApplyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Of the load callbacks, only error and success act: an error shows the code and message
        // in a dialog, and success fills the list for the first time.
        questionSet.loadQuestions(questionnaireUrl, new QuestionSet.LoadListener() {
            @Override
            public void onLoadStart(String tip) {
            }

            @Override
            public void onLoadError(int code, String errorMsg) {
                FileHelper.showMessageDialog("数据加载失败", String.format("错误码: %d\n%s", code, errorMsg), true, ActivityApplyClass.this);
            }

            @Override
            public void onLoadEnd() {
            }

            @Override
            public void onLoadSuccess() {
                showVisibleQuestions();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Questions attached to a choice show only while that choice is selected. */
    private void showVisibleQuestions() {
        List<QuestionSet.Question> visibles = questionSet.getVisibleQuestions();
        // The lists are compared element by element, so the adapter is refreshed only when a
        // choice actually changed which questions are visible.
        if (!visibles.equals(questions)) {
            questions.clear();
            questions.addAll(visibles);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    public void onChoiceChanged(int position, QuestionSet.Question item, int choice, boolean isChoosed, boolean isMultiChoice) {
        // isChoosed tells whether the choice was just selected or cleared, and the model is
        // updated to match before visibility is recomputed.
        if (isChoosed) {
            item.selectChoice(choice);
        } else {
            item.deselectChoice(choice);
        }
        // Posted, since the change may come while the list binds.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                showVisibleQuestions();
            }
        });
    }

    @Override
    public void onInputChanged(int position, QuestionSet.Question item, String input) {
        // Only the typed answer is stored; unlike a choice change, this does not recompute the
        // visible list.
        item.setInputAnswer(input);
    }

    private void submit() {
        // isAllAnswered gates sending; with any question unanswered, a toast is shown and nothing
        // is sent.
        if (!questionSet.isAllAnswered()) {
            AppUtils.showLongToast("请回答所有问题");
            return;
        }
        // The built submission reaches doInBackground as submission[0].
        new ApplyTask().execute(questionSet.buildSubmission());
    }

    public class ApplyTask extends AsyncTask<String, Void, Boolean> {
        /**
         * userApplyClass adds the server's reply strings here. The retry uses the same list, so
         * replies from both attempts accumulate, and onPostExecute reads the last one.
         */
        private final List<String> applyResults = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... submission) {
            boolean success = SyncManagerHolder.getInstance().userApplyClass(batchNickname, submission[0], applyResults);
            // retry once when the first attempt fails with error code 2
            if (!success && ErrorState.getErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().userApplyClass(batchNickname, submission[0], applyResults);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                // The code and message are read from ErrorState after the last attempt, so they
                // describe the retry when one was made.
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), ErrorState.getErrorMessage()), false, ActivityApplyClass.this);
                return;
            }
            // The ClassInfo is parsed from the last reply string added by userApplyClass.
            ClassInfo classInfo = new ClassInfo(applyResults.get(applyResults.size() - 1));
            // When the server gives no valid-until time, the deadline passed in by the caller is
            // used; ActivityClassIntro passes ApplyInfo.getDeadline() here.
            if (TextUtils.isEmpty(classInfo.lastValidTime)) {
                classInfo.lastValidTime = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME");
            }
            // Only a successful application is saved under the batch nickname; a failed one is
            // still shown on the result page.
            if (classInfo.applySuccess) {
                classInfo.saveToPrefs(batchNickname);
            }

            Intent intent = new Intent(ActivityApplyClass.this, ActivityApplyClassResult.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", classInfo);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", questionnaireUrl);
            // The small card tag is passed through unchanged; for example, ActivityClassIntro
            // sends "<cardTag>-apply".
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG"));
            intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", false));
            startActivity(intent);
            // Closing here means leaving the result page does not return to the filled-in
            // questionnaire.
            finish();
        }
    }
}
