/*
 * Shows one question of the pager in a RecyclerView built by QuestionPageAdapter, and writes every
 * answer the adapter reports (choices, text, photos, voice) into an AnswerSheet that the hosting
 * activity owns. Photos go from the camera to a temp file, are downsampled and rotated, saved to
 * the gallery, attached to the answer and uploaded by an AsyncTask. Voice answers are recorded
 * while the record button is held, with a once-a-second timer, 100 ms volume polling and
 * touch-position cancel hints, and are then uploaded. The page registers on EventBus at the end of
 * onCreateView and unregisters in onDestroyView, and reacts to playback, recording, exam-phase and
 * answer-change events. onCreate must read the arguments before the view is built, because every
 * lookup goes through positionInPager.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.helper.app.cache.AppCacheManager;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Quest2;
import com.bradedex.xz_cidao.module.Question2;
import com.bradedex.xz_cidao.module.AnswerSheet;
import com.bradedex.xz_cidao.module.Question;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.QuestionPageAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One page of the question pager. It keeps only ids in its arguments and looks its Quest2 up again
 * by positionInPager. getActivity() is cast to ActivityQuestionPageV2 throughout, so any other type there
 * fails with ClassCastException. Every answer edit calls notifyAnswerChanged only when
 * isPageSubmit is set.
 */
public class QuestionPageFragment extends Fragment implements QuestionPageAdapter.QuestionPageListener {
    /**
     * Argument and saved-state keys: the first three hold what newInstance packs, and the last
     * holds the adapter row of audio that was playing when state was saved.
     */
    private static final String KEY_QUESTION_PAGE_ID = "question_page_id";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PAGE_SUBMIT = "page_submit";
    private static final String KEY_VOICE_PLAY_POSITION = "voice_play_position";

    /**
     * Passed to startActivityForResult by openCamera and matched again in onActivityResult.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 0;

    public static final int INITIAL_STATE = 0;

    private TextView timeTextView, stateTextView, answerHintTextView;
    private Button nextGroupButton;
    private ActionButton recordActionButton;
    private ViewGroup recordStateHintGroup;
    private RelativeLayout stateGroup;
    private ImageView recordVolumeHintImageView, recordVoiceHintImageView, cancelSendVoiceImageView;
    private TextView recordTimerHintTextView, recordHintTextView, recordTimeoutHintTextView;

    private RecyclerView questionRecyclerView;
    private QuestionPageAdapter answerAdapter;
    private Quest2 question;
    /**
     * File the camera app writes the full-size photo into. openCamera sets it, and
     * onActivityResult decodes it and then deletes it.
     */
    private File tempImageFile;
    /**
     * Both stay -1 if the fragment has no arguments. Every activity lookup keyed by the question
     * depends on positionInPager.
     */
    public int questionPageId = -1;
    public int positionInPager = -1;
    /**
     * Created fresh by each startRecorder call and set back to null when starting fails.
     */
    private Mp3Recorder recorder;
    /**
     * Gates every notifyAnswerChanged call made after an answer edit or upload result.
     */
    public boolean isPageSubmit;

    /**
     * Group question index saved by onAddPhoto, so the camera result in onActivityResult knows
     * which answer the photo belongs to.
     */
    private int pendingImagePosition = -1;
    /**
     * Adapter row whose audio is selected or playing. -1 means none; it is restored from saved
     * state and cleared by restoreVoicePosition when this question is no longer playing.
     */
    private int voicePlayPosition = -1;

    /**
     * Ten minutes. The timer shows a countdown for the last ten seconds, from 590 to 600, and ends
     * the recording at 600.
     */
    private final static int MAX_RECORD_SECONDS = 600;

    /**
     * longPressed turns true only when the delayed long-press message fires, which is how
     * onRecordReleased tells a short tap from a hold. recordTimedOut is set by the timer so the
     * later finger release is ignored.
     */
    private boolean longPressed = false;
    private boolean recordTimedOut = false;
    /**
     * onRecordPressed sends message 0 with the system long-press delay, and onRecordReleased or
     * onDestroyView removes it. Recording therefore begins only if the finger is still down when
     * the delay runs out.
     */
    private final Handler longPressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                longPressed = true;
                beginRecording();
            }
        }
    };

    /**
     * Receives the recorder volume as msg.what and maps it onto image levels 1 to 9 of the volume
     * hint. For example, 70 falls under 72 and gives level 3, while 90 passes every test and gives
     * level 9. volumeRunnable is also posted on this handler, so stopVolumeUpdates clears both
     * pending level messages and the polling loop.
     */
    private Handler volumeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what < 53) {
                recordVolumeHintImageView.setImageLevel(1);
            } else if (msg.what < 60) {
                recordVolumeHintImageView.setImageLevel(2);
            } else if (msg.what < 66) {
                recordVolumeHintImageView.setImageLevel(2);
            } else if (msg.what < 72) {
                recordVolumeHintImageView.setImageLevel(3);
            } else if (msg.what < 78) {
                recordVolumeHintImageView.setImageLevel(4);
            } else if (msg.what < 80) {
                recordVolumeHintImageView.setImageLevel(5);
            } else if (msg.what < 82) {
                recordVolumeHintImageView.setImageLevel(6);
            } else if (msg.what < 84) {
                recordVolumeHintImageView.setImageLevel(7);
            } else if (msg.what < 86) {
                recordVolumeHintImageView.setImageLevel(8);
            } else {
                recordVolumeHintImageView.setImageLevel(9);
            }
        }
    };

    /**
     * Each run samples the volume, and updateVolumeLevel posts this runnable again 100 ms later.
     */
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            updateVolumeLevel();
        }
    };

    /**
     * Whole seconds since startTimer. The touch listener reads it to choose between the countdown
     * and timeout hints while the finger moves.
     */
    int elapsedSeconds = 0;
    private boolean timerStopped = false;
    private Handler timerHandler = new Handler();
    /**
     * Runs once a second while recording: it adds one second, updates the hint overlay and stops
     * the recording at the limit.
     */
    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            elapsedSeconds++;
            // Countdown window from 590 to 600 seconds. For example, at 595 leftSeconds is 5. The
            // number is hidden while the cancel icon is showing, so the two never appear together.
            if(elapsedSeconds >= getMaxRecordSeconds() -10 && elapsedSeconds <= getMaxRecordSeconds()) {
                int leftSeconds = getMaxRecordSeconds() - elapsedSeconds;
                recordVoiceHintImageView.setVisibility(View.GONE);
                recordVolumeHintImageView.setVisibility(View.GONE);
                recordTimerHintTextView.setText(String.valueOf(leftSeconds));
                if (cancelSendVoiceImageView.getVisibility() != View.VISIBLE) {
                    recordTimerHintTextView.setVisibility(View.VISIBLE);
                } else {
                    recordTimerHintTextView.setVisibility(View.GONE);
                }
            } else if (elapsedSeconds > getMaxRecordSeconds()) {
                recordVoiceHintImageView.setVisibility(View.GONE);
                recordVolumeHintImageView.setVisibility(View.GONE);
                recordHintTextView.setVisibility(View.GONE);
                recordTimerHintTextView.setVisibility(View.GONE);
                cancelSendVoiceImageView.setVisibility(View.GONE);
                recordTimeoutHintTextView.setVisibility(View.VISIBLE);
            }

            // At exactly 600 seconds the recording ends. endRecording calls stopTimer, which sets
            // timerStopped again, so the re-post below is skipped. recordTimedOut makes the
            // following finger release return early instead of ending the recording a second time.
            if (elapsedSeconds >= getMaxRecordSeconds()) {
                AppUtils.showLongToast("录音时间过长");
                timerStopped = true;
                recordTimedOut = true;

                endRecording();
            }

            // The tick re-posts itself only while running. stopTimer also removes any pending
            // tick.
            if(!timerStopped) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Returns null for a null question or for any type string outside the seven listed, so callers
     * must handle null. The Quest2 itself is not kept: only the page id, pager position and submit
     * flag go into the arguments, and the question is fetched again from the activity through
     * positionInPager.
     */
    public static QuestionPageFragment newInstance(Quest2 question, int pageId, int position, boolean isPageSubmit) {
        if(question == null) return null;
        QuestionPageFragment fragment = null;
        String type = question.getType();
        switch (type) {
            case "single_choice":
            case "multi_choice":
            case "select_choice":
            case "input":
            case "photo_review":
            case "take_photo":
            case "record":
                fragment = new QuestionPageFragment();
                break;
        }
        if(fragment == null) return null;
        Bundle args = new Bundle();
        args.putInt(KEY_QUESTION_PAGE_ID, pageId);
        args.putInt(KEY_POSITION, position);
        args.putBoolean(KEY_PAGE_SUBMIT, isPageSubmit);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments()!= null) {
            questionPageId = getArguments().getInt(KEY_QUESTION_PAGE_ID);
            positionInPager = getArguments().getInt(KEY_POSITION);
            isPageSubmit = getArguments().getBoolean(KEY_PAGE_SUBMIT);
        }
    }

    /**
     * Reuses the sheet the activity already has for this question, or asks the activity to create
     * one. A newly created sheet is also handed to the adapter so its rows bind to the same
     * object. answerAdapter must already exist, so this only works after bindViews.
     */
    private AnswerSheet getOrCreateAnswerSet() {
        AnswerSheet sheet = findAnswerSet();
        if(sheet == null) {
            sheet = fetchAnswerSet();
            answerAdapter.setAnswerList(sheet);
        }
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Order matters here: restoreVoicePosition loads `question`, which bindViews passes to the
        // adapter and setupRecordButtonTouch reads through updateStatusView. Sticky registration
        // comes last because any stored sticky event is delivered at once and its handler touches
        // the views.
        View view = inflater.inflate(R.layout.fragment_question_page, container, false);
        if(savedInstanceState != null) {
            // The key is present only if onSaveInstanceState found this question playing, so
            // voicePlayPosition otherwise keeps -1.
            if(savedInstanceState.containsKey(KEY_VOICE_PLAY_POSITION)) {
                voicePlayPosition = savedInstanceState.getInt(KEY_VOICE_PLAY_POSITION, -1);
            }
        }

        restoreVoicePosition();
        bindViews(view);
        setupRecordButtonTouch();

        EventBus.getDefault().registerSticky(this);
        return view;
    }

    private void bindViews(View view) {

        // Looks up every view the page uses. The exam status block and the recording overlay start
        // hidden.
        questionRecyclerView = view.findViewById(R.id.questionList_RecyclerView);
        stateGroup = view.findViewById(R.id.stateGroup);
        stateTextView = view.findViewById(R.id.state_TextView);
        timeTextView = view.findViewById(R.id.time_TextView);
        answerHintTextView = view.findViewById(R.id.answerHint_TextView);
        nextGroupButton = view.findViewById(R.id.nextGroupButton);
        stateGroup.setVisibility(View.GONE);

        recordActionButton = view.findViewById(R.id.recordActionButton);
        recordStateHintGroup = view.findViewById(R.id.recordStateHintGroup);
        recordVoiceHintImageView = view.findViewById(R.id.record_voice_hint_ImageView);
        recordVolumeHintImageView = view.findViewById(R.id.record_volume_hint_ImageView);
        cancelSendVoiceImageView = view.findViewById(R.id.cancel_send_voice_ImageView);

        recordHintTextView = view.findViewById(R.id.record_hint_TextView);
        recordTimerHintTextView = view.findViewById(R.id.record_timer_hint_TextView);
        recordTimeoutHintTextView = view.findViewById(R.id.record_timeout_hint_TextView);
        recordStateHintGroup.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        questionRecyclerView.setLayoutManager(linearLayoutManager);
        // findAnswerSet may return null here. getOrCreateAnswerSet later gives the adapter a sheet
        // the first time an answer is edited.
        answerAdapter = new QuestionPageAdapter(getActivity(), question, findAnswerSet());
        answerAdapter.setMode(getAnswerStatusCode());
        answerAdapter.setListener(this);
        // Re-selects the row that was playing before recreation, or -1 for none.
        answerAdapter.setSelectedPosition(voicePlayPosition);
        // The scale button is shown only when the activity reports the page type "exam".
        answerAdapter.setScaleButtonVisible("exam".equals(getPageType()));
        questionRecyclerView.setAdapter(answerAdapter);

        nextGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPage();
            }
        });

        // With change animations turned off, notifyItemChanged calls such as the ones on the voice
        // row rebind the row in place without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = questionRecyclerView.getItemAnimator();
        if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

    }

    // Maps the answer status to the adapter mode: answering -> 0, graded/submitted -> 1, anything else -> 2.
    private int getAnswerStatusCode(){
        int mode = -1;
        switch (getAnswerStatus()) {
            case "answering":
                mode = 0;
                break;
            case "submitted":
                mode = 2;
                break;
            case "graded":
                mode = 1;
                break;
            case "answered":
                mode = 3;
                break;
        }
        switch (mode) {
            case 0:
                return 0;
            case 1:
            case 2:
                return 1;
        }
        return 2;
    }

    /**
     * Both lookups key the activity's sheets by the question index of getCurrentQuestion.
     * fetchAnswerSet creates a sheet and findAnswerSet may return null, as getOrCreateAnswerSet
     * checks.
     */
    public AnswerSheet fetchAnswerSet() {

        return ((ActivityQuestionPageV2) getActivity()).createAnswerSheet(getCurrentQuestion().getQuestIndex());
    }

    public AnswerSheet findAnswerSet() {
        return ((ActivityQuestionPageV2) getActivity()).findAnswerSheet(getCurrentQuestion().getQuestIndex());
    }

    /**
     * Asks the activity to refresh its action group after an answer changes.
     */
    public void notifyAnswerChanged() {
        ((ActivityQuestionPageV2) getActivity()).updateActionGroup();
    }

    public String getPageType() {
        return ((ActivityQuestionPageV2)getActivity()).getPageType();
    }
    public void submitPage() {
        ((ActivityQuestionPageV2) getActivity()).submitPage();
    }

    /**
     * Builds a fixed file name from the user id, page id and question index, for example
     * "u1-qp-7-3.mp3.zz" in the cache directory for user u1, page 7, question 3. Because the name
     * is fixed, a new recording overwrites the old file, and onResendClick can upload it again by
     * rebuilding the same path.
     */
    public String buildRecordPath(int relativeQuestionId) {
        String fileName = String.format("%s-qp-%d-%d.mp3.zz", UserPrefs.getUserId(), this.questionPageId, relativeQuestionId);
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * Inserts the bitmap into MediaStore, resolves the returned content URI to a file path, and
     * broadcasts a scan of that file. If the insert fails it shows a toast and returns "", which
     * setImageAnswer ignores.
     */
    private String saveImageToGallery(Bitmap bmp) {
        ContentResolver cr = getActivity().getContentResolver();
        String url = MediaStore.Images.Media.insertImage(cr, bmp, "IMG_" + System.currentTimeMillis(), "");

        if(!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String imgPath = getImagePathFromUri(uri);
            scanMediaFile(imgPath);
            return imgPath;
        }

        AppUtils.showLongToast("图片保存失败，请重新拍照");
        return "";
    }


    /**
     * Claims a free upload URL and starts an ImageUploadTask for the photo if the file exists and
     * is not empty. The task's position is the group question index, which is also used to find
     * the photo row.
     */
    private void uploadImage(int groupQuestIndex, String imagePath) {
        String url = findUnusedUploadUrl();
        boolean uploadSuccess = false;
        if (!TextUtils.isEmpty(url)) {
            File imageFile = new File(imagePath);
            if (imageFile.exists() && imageFile.length() > 0) {

                ImageUploadTask task = new ImageUploadTask();
                task.questionId = question.getQuestIndex();
                task.position = groupQuestIndex;
                task.localPath = imagePath;
                task.uploadUrl = url;
                task.execute(new String[]{});

                uploadSuccess = true;
            } else {
                // Releases the URL that findUnusedUploadUrl just flagged, so it can be claimed
                // again on a retry.
                getOrCreateAnswerSet().removeFlag(url);
                AppUtils.showLongToast("加载图片失败");
            }
        } else {
            AppUtils.showLongToast("获取上传链接出错，请联系客服。");
        }

        // On any failure before the task starts, the photo is shown as not uploaded. The list row
        // is the group question index plus one, so index 0 is row 1.
        if (!uploadSuccess) {
            RecyclerView.ViewHolder holder = questionRecyclerView.findViewHolderForLayoutPosition(groupQuestIndex+1);
            if(holder!=null && holder instanceof QuestionPageAdapter.PhotoReviewHolder) {
                QuestionPageAdapter.PhotoReviewHolder photoHolder = (QuestionPageAdapter.PhotoReviewHolder) holder;
                photoHolder.setPhotoChecked(imagePath, false);
            }
            if(isPageSubmit) notifyAnswerChanged();
        }
    }

    /**
     * Returns the first photo URL of the question whose query-stripped form is not yet an answer
     * image path and which is not flagged as in use, and flags it before returning. For example,
     * with URLs [A?x, B?y], answer path A and no flags, it returns B?y. The flag is cleared when
     * the upload task finishes or when uploadImage gives up.
     */
    private String findUnusedUploadUrl() {
        List<String> urls = question.getPhotoUrls();
        if(urls.isEmpty()) return null;
        AnswerSheet answerSheet = getOrCreateAnswerSet();
        List<String> imagePaths = answerSheet.getAllImagePaths();
        List<String> flags = answerSheet.getFlags();
        for (String url : urls) {
            if(!imagePaths.contains(AppUtils.stripQuery(url)) && !flags.contains(url)) {
                answerSheet.addFlag(url);
                return url;
            }
        }
        return null;
    }

    /**
     * The first entry of the question's answer URL list is the upload target for the recording.
     */
    private String getFirstAudioUrl() {
        List<String> audioUrls = question.getAnswers();
        return audioUrls.isEmpty()? null : audioUrls.get(0);
    }

    /**
     * Uses one fixed file name, so only one capture can be pending at a time. An IOException is
     * only logged, and openCamera checks exists() before using the file.
     */
    private File createTempImageFile() {
        File tempFile = new File(AppUtils.getVcacheDir(), "QP_IMG_TEMP.png");
        try {
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Asks the media scanner to index the saved photo. An empty or null path is skipped.
     */
    private void scanMediaFile(String path) {
        if(TextUtils.isEmpty(path)) return;
        Uri data = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(data);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Deletes AudioPlayer2's cached copy for the upload URL first, so a later playAudioUrl for
     * that URL fetches the new upload instead of replaying the cached file. Without a URL it
     * rebinds the voice row at position 1 so it leaves any sending state.
     */
    private void uploadRecording(String filePath) {
        String url = getFirstAudioUrl();
        if (!TextUtils.isEmpty(url)) {

            File oldFile = new File(AudioPlayer2.getCachePath(AppUtils.stripQuery(url)));
            if(oldFile.exists()) {
                oldFile.delete();
            }

            RecordUploadTask task = new RecordUploadTask();
            task.questionId = question.getQuestIndex();
            task.localPath = filePath;
            task.uploadUrl = url;
            task.execute(new String[]{});

        } else {
            AppUtils.showLongToast("获取上传链接出错，请联系客服。");
            answerAdapter.notifyItemChanged(1);
            if(isPageSubmit) notifyAnswerChanged();
        }
    }

    /**
     * Judged only by the adapter's selected row, not by the player.
     */
    private boolean isVoicePlaying() {
        return answerAdapter != null && answerAdapter.getSelectedPosition() != -1;
    }

    /**
     * True only when AudioPlayer2 is playing this question's id, the question type is "record",
     * and no adapter row is selected. That combination is the recorded answer playing from the
     * voice bubble, not a prompt row.
     */
    private boolean canRecordVoice() {
        return AudioPlayer2.getInstance().isPlayingId(question.getQuestIndex()) && "record".equals(question.getType()) && !isVoicePlaying();
    }

    private void hideRecordHint() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * A cached copy is played directly. Otherwise the file is loaded through the player if
     * FileHelper.checkPermission passes, and a toast is shown if it does not. The player id is
     * always the page's question index, which the playback events are matched against.
     */
    private void playAudioUrl(String url, int questionId) {
        if(TextUtils.isEmpty(url)) return;
        File file = new File(AudioPlayer2.getCachePath(url));
        if(file.exists()) {
            AudioPlayer2.getInstance().play(file.getAbsolutePath(), questionId);
        } else {
            if(FileHelper.checkPermission(getActivity())) {
                AudioPlayer2.getInstance().loadFileWithId(url, questionId);
            } else {
                AppUtils.showLongToast("检测到当前无网络连接");
            }
        }
    }

    /**
     * Base upload task: localPath and uploadUrl must be set before execute.
     */
    public class UploadTask extends AsyncTask<String, String, Boolean> {

        public String localPath;
        public String uploadUrl;

        @Override
        protected Boolean doInBackground(String... param) {
            // Up to three attempts. After each attempt a 403 or 404 code in ErrorState stops at
            // once with false. For example, one failure with code 500 followed by a success
            // returns true on the second pass.
            int retryCount = 3;
            while (retryCount-- > 0) {
                boolean success = Downloader.uploadFile(uploadUrl, localPath);
                if (ErrorState.getErrorCode()==404 || ErrorState.getErrorCode()==403) {
                    return false;
                }
                if (success) return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }

    }

    /**
     * questionId and position, the group question index, feed both the fallback event and the
     * photo row lookup at position plus one.
     */
    public class ImageUploadTask extends UploadTask {
        int questionId;
        int position;

        @Override
        protected Boolean doInBackground(String... strings) {
            return super.doInBackground(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // When getActivity() is null the result is not applied here. It is posted as an ImageUploadResultEvent
            // event instead, and only if the current activity is an ActivityQuestionPageV2;
            // otherwise it is dropped.
            if(getActivity() == null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                    UiStateHolders.ImageUploadResultEvent record = new UiStateHolders.ImageUploadResultEvent();
                    record.success = success;
                    record.questionId = questionId;
                    record.position = position;
                    record.localPath = localPath;
                    record.uploadUrl = uploadUrl;
                    EventBus.getDefault().post(record);
                }
                return;
            }

            // On success the query-stripped URL is stored as the remote path of this local photo
            // and marked as sent. On failure a 403 shows one dialog, and any other code shows a
            // dialog built from the code and message kept in ErrorState.
            AnswerSheet answerSheet = getOrCreateAnswerSet();

            if(success) {
                String imagePath = AppUtils.stripQuery(uploadUrl);
                answerSheet.updateImagePath(position, localPath, imagePath, true);
            } else {
                String msg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 403) {
                    FileHelper.showMessageDialog("答题时间过长，请重新进入", "", true, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, msg), false, getActivity());
                }
            }
            // The flag is released in both cases. After a success the stripped URL is now an
            // answer path, so findUnusedUploadUrl will not hand it out again, while after a
            // failure it can be claimed for a retry.
            answerSheet.removeFlag(uploadUrl);
            RecyclerView.ViewHolder holder = questionRecyclerView.findViewHolderForLayoutPosition(position + 1);
            if(holder!=null && holder instanceof QuestionPageAdapter.PhotoReviewHolder) {
                QuestionPageAdapter.PhotoReviewHolder photoHolder = (QuestionPageAdapter.PhotoReviewHolder) holder;
                photoHolder.setPhotoChecked(localPath, success);
            }
            if(isPageSubmit) notifyAnswerChanged();
        }

        /**
         * Runs on the UI thread before the upload and marks the photo row as processing, if that
         * row is currently bound.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RecyclerView.ViewHolder holder = questionRecyclerView.findViewHolderForLayoutPosition(position + 1);
            if(holder!=null && holder instanceof QuestionPageAdapter.PhotoReviewHolder) {
                QuestionPageAdapter.PhotoReviewHolder photoHolder = (QuestionPageAdapter.PhotoReviewHolder) holder;
                photoHolder.markPhotoProcessing(localPath);
            }

        }
    };

    /**
     * Upload of the recorded answer file. questionId is copied into the fallback event.
     */
    public class RecordUploadTask extends UploadTask {
        int questionId;
        int position;

        @Override
        protected Boolean doInBackground(String... strings) {
            return super.doInBackground(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Same fallback as ImageUploadTask, but posted as a VoiceUploadResultEvent.
            if(getActivity() == null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                    UiStateHolders.VoiceUploadResultEvent record = new UiStateHolders.VoiceUploadResultEvent();

                    record.success = success;
                    record.questionId = questionId;
                    record.position = position;
                    record.uploadUrl = uploadUrl;
                    EventBus.getDefault().post(record);
                }
                return;
            }
            // On success the stripped URL replaces the local path as the voice answer at index 0
            // and is marked as sent, so getRecordedAudioPath then returns the URL. Failure dialogs
            // follow the same 403 rule as for images.
            if(success) {
                uploadUrl = AppUtils.stripQuery(uploadUrl);
                getOrCreateAnswerSet().setVoiceAnswer(0, uploadUrl, true);
            } else {
                String msg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 403) {
                    FileHelper.showMessageDialog("答题时间过长，请重新进入", "", true, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, msg), false, getActivity());
                }
            }
            // Rebinds the voice row so it shows the final send state.
            answerAdapter.notifyItemChanged(1);
            if(isPageSubmit) notifyAnswerChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Row 1 holds the voice bubble of a record question, and the send progress is shown
            // only if that row is bound.
            RecyclerView.ViewHolder holder = questionRecyclerView.findViewHolderForLayoutPosition(1);
            if(holder!=null && holder instanceof QuestionPageAdapter.VoiceBubbleHolder) {
                QuestionPageAdapter.VoiceBubbleHolder voiceHolder = (QuestionPageAdapter.VoiceBubbleHolder) holder;
                voiceHolder.showSendProgress();
            }
        }
    }

    /**
     * Only updates the bubble's playing state, and only when canRecordVoice says the recorded
     * answer is the thing playing.
     */
    private void stopRecordPlayback() {
        if (canRecordVoice()) {
            setRecordItemPlaying(false);
        }
    }

    /**
     * Acts only on the holder currently bound at row 1. If that row is scrolled off or is another
     * holder type, nothing happens.
     */
    private void setRecordItemPlaying(boolean playing) {
        RecyclerView.ViewHolder holder = questionRecyclerView.findViewHolderForLayoutPosition(1);
        if(holder!=null && holder instanceof QuestionPageAdapter.VoiceBubbleHolder) {
            QuestionPageAdapter.VoiceBubbleHolder voiceHolder = (QuestionPageAdapter.VoiceBubbleHolder) holder;
            if(playing) {
                voiceHolder.playVoice();
            } else {
                voiceHolder.stopVoice();
            }
        }
    }

    /**
     * Status string of this question as reported by the activity. It feeds getAnswerStatusCode and
     * isAnsweringState.
     */
    public String getAnswerStatus() {
        return ((ActivityQuestionPageV2)getActivity()).getAnswerStatus(getCurrentQuestion().getQuestIndex());
    }

    /**
     * Shows the first-record icon while there is no recorded path, and the re-record icon once a
     * path exists.
     */
    private void updateRecordButtonIcon() {
        recordActionButton.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(getRecordedAudioPath())) {
            recordActionButton.setImageResource(R.drawable.ic_question_page_record);
        } else {
            recordActionButton.setImageResource(R.drawable.ic_question_page_rerecord);
        }
    }
    public boolean isAnsweringState() {
        String status = getAnswerStatus();
        return "answering".equals(status);
    }

    public boolean isExamInProgress() {
        return ((ActivityQuestionPageV2)getActivity()).isExamInProgress();
    }
    public boolean isRestingPeriod() {
        return ((ActivityQuestionPageV2)getActivity()).isRestingPeriod();
    }

    public void openCamera() {
        if (PermissionUtils.hasCameraPermission(getActivity())) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                tempImageFile = createTempImageFile();
                if ((tempImageFile != null) && tempImageFile.exists()) {
                    Uri photoUri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        photoUri = Uri.fromFile(tempImageFile);
                    } else {
                        photoUri = FileProvider.getUriForFile(getActivity(),
                                "com.volememo.xz_cidao.fileprovider", tempImageFile);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);
                } else {
                    AppUtils.showToastWithDuration("图片错误", 0);
                }
            } else {

                AppUtils.showToastWithDuration("没有发现相机应用", 0);
            }
        } else {
            PermissionUtils.requestCameraPermission(getActivity());
        }
    }

    /**
     * Caches the current question in `question` and drops the restored play position unless the
     * question has content and the player is still playing this question.
     */
    private void restoreVoicePosition() {
        question = getCurrentQuestion();
        if (!question.hasContent() || !AudioPlayer2.getInstance().isPlayingId(question.getQuestIndex())) {
            voicePlayPosition = -1;
        }
    }

    /**
     * Fetched again from the activity on every call, by pager position.
     */
    public Quest2 getCurrentQuestion() {
        return ((ActivityQuestionPageV2)getActivity()).getQuestion(positionInPager);
    }

    public QuizSession.QuizGroup getExamTimeRange() {
        return ((ActivityQuestionPageV2) getActivity()).getCurrentGroup();
    }
    public QuizSession.QuizGroup getNextExamSession() {
        return ((ActivityQuestionPageV2) getActivity()).getNextGroup();
    }
    private int getMaxRecordSeconds() {
        return MAX_RECORD_SECONDS;
    }

    /**
     * The hold-to-record listener is attached only to record questions in the answering state.
     * Otherwise the button is hidden. The status block is refreshed either way.
     */
    private void setupRecordButtonTouch() {
        if("record".equals(getCurrentQuestion().getType()) && isAnsweringState()) {

            updateRecordButtonIcon();
            recordActionButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press: stops pager scrolling so the gesture stays on the button, then arms
                    // the long-press start.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        ((ActivityQuestionPageV2) getActivity()).setScrollable(false);
                        recordActionButton.setState(ActionButton.State.PRESSED);
                        onRecordPressed();

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        ((ActivityQuestionPageV2) getActivity()).setScrollable(true);
                        recordActionButton.setState(ActionButton.State.NORMAL);
                        onRecordReleased();

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // While moving, a finger above the button's top edge (y < 0) shows the
                        // cancel icon and cancel text. Otherwise the normal hint text is shown.
                        // RecordStopEvent later compares this text to decide whether to keep the
                        // recording.
                        if(elapsedSeconds > getMaxRecordSeconds()) {
                            recordVoiceHintImageView.setVisibility(View.GONE);
                            recordVolumeHintImageView.setVisibility(View.GONE);
                            recordHintTextView.setVisibility(View.GONE);
                            recordTimerHintTextView.setVisibility(View.GONE);
                            cancelSendVoiceImageView.setVisibility(View.GONE);
                            recordTimeoutHintTextView.setVisibility(View.VISIBLE);
                        } else {
                            // Inside the last ten seconds the countdown replaces the volume icons.
                            // For example, at 593 seconds with the finger on the button it shows
                            // 7.
                            if(elapsedSeconds >= getMaxRecordSeconds()-10 && elapsedSeconds <= getMaxRecordSeconds()) {
                                int leftSeconds = getMaxRecordSeconds() - elapsedSeconds;
                                if (event.getY() < 0) {
                                    recordHintTextView.setText("松开取消");
                                    recordVoiceHintImageView.setVisibility(View.GONE);
                                    recordVolumeHintImageView.setVisibility(View.GONE);
                                    recordTimerHintTextView.setVisibility(View.GONE);
                                    cancelSendVoiceImageView.setVisibility(View.VISIBLE);
                                } else {
                                    recordHintTextView.setText("上滑取消");
                                    recordVoiceHintImageView.setVisibility(View.GONE);
                                    recordVolumeHintImageView.setVisibility(View.GONE);
                                    recordTimerHintTextView.setVisibility(View.VISIBLE);
                                    recordTimerHintTextView.setText(String.valueOf(leftSeconds));
                                    cancelSendVoiceImageView.setVisibility(View.GONE);
                                }

                                return true;
                            }

                            if (event.getY() < 0) {
                                recordHintTextView.setText("松开取消");
                                recordVoiceHintImageView.setVisibility(View.GONE);
                                recordVolumeHintImageView.setVisibility(View.GONE);
                                recordTimerHintTextView.setVisibility(View.GONE);
                                cancelSendVoiceImageView.setVisibility(View.VISIBLE);
                            } else {
                                recordHintTextView.setText("上滑取消");
                                recordVoiceHintImageView.setVisibility(View.VISIBLE);
                                recordVolumeHintImageView.setVisibility(View.VISIBLE);
                                recordTimerHintTextView.setVisibility(View.GONE);
                                cancelSendVoiceImageView.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Every event is consumed so the button receives the whole gesture.
                    return true;
                }
            });
        } else {
            recordActionButton.setVisibility(View.GONE);
        }

        updateStatusView();
    }

    /**
     * A visible question hides the status block. Otherwise it shows one of three states: exam in
     * progress, rest period, or not answerable. Times are formatted as HH:mm in the device's
     * default time zone.
     */
    private void updateStatusView() {
        nextGroupButton.setVisibility(View.VISIBLE);
        if (question.isVisible()) {
            stateGroup.setVisibility(View.GONE);
        } else {
            stateGroup.setVisibility(View.VISIBLE);
            QuizSession.QuizGroup groupExam = getExamTimeRange();
            QuizSession.QuizGroup nextExam = getNextExamSession();
            if (isExamInProgress()) {
                stateTextView.setText("当前状态：考试中");
                // The end time is shown only when the group has a positive duration.
                if (groupExam.durationMinutes > 0) {
                    timeTextView.setVisibility(View.VISIBLE);
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String timeStr = formatter.format(new Date(groupExam.getEndTime()));
                    timeTextView.setText(String.format("%s\n收卷时间: %s", groupExam.title, timeStr));
                } else {
                    timeTextView.setVisibility(View.GONE);
                }
                if (nextExam != null) {
                    nextGroupButton.setEnabled(false);
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    // The next group's start is this group's end plus the rest time in
                    // milliseconds. For example, 10 rest minutes add 600000 ms. The button is
                    // filled in and disabled but kept hidden while another group follows.
                    String timeStr = formatter.format(new Date(groupExam.getEndTime() + groupExam.restMinutes * 60 * 1000));
                    nextGroupButton.setText(String.format("%s %s 开始答题", nextExam.title, timeStr));
                    nextGroupButton.setVisibility(View.GONE);

                    answerHintTextView.setVisibility(View.VISIBLE);
                    answerHintTextView.setText("检查答案是一个好习惯哦~");
                } else {
                    // With no next group, the button stays visible and enabled and submits the
                    // page early through submitPage.
                    nextGroupButton.setEnabled(true);
                    nextGroupButton.setText("提前交卷");

                    answerHintTextView.setVisibility(View.GONE);
                }
            } else if (isRestingPeriod()) {
                stateTextView.setText("请保持APP开启，否则可能0分。");
                // During a rest with a following group, the rest end is shown only when
                // restMinutes is positive.
                if (nextExam != null) {
                    if (groupExam.restMinutes > 0) {
                        timeTextView.setVisibility(View.VISIBLE);
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                        String timeStr = formatter.format(new Date(groupExam.getRestEnd()));
                        timeTextView.setText(String.format("%s（休息中）\n开始时间: %s", nextExam.title, timeStr));
                    } else {
                        timeTextView.setVisibility(View.GONE);
                    }
                    nextGroupButton.setEnabled(true);
                    nextGroupButton.setText(String.format("立即开始%s部分", nextExam.title));
                    nextGroupButton.setVisibility(View.GONE);
                    answerHintTextView.setVisibility(View.VISIBLE);
                    answerHintTextView.setText("休息时，也不能退出APP哦~");
                } else {
                    // During a rest with no following group, the rest end is shown as the exam end
                    // time and the button submits.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String timeStr = formatter.format(new Date(groupExam.getRestEnd()));
                    timeTextView.setText("考试结束时间: " + timeStr);
                    nextGroupButton.setEnabled(true);
                    nextGroupButton.setText("提前交卷");

                    answerHintTextView.setVisibility(View.GONE);
                }
            } else {
                // Any other phase hides the time, the hint and the button.
                stateTextView.setText("当前状态：不可作答");
                timeTextView.setVisibility(View.GONE);
                answerHintTextView.setVisibility(View.GONE);

                nextGroupButton.setVisibility(View.GONE);
            }
        }
    }



    public void requestRecordPermission() {
        PermissionUtils.requestRecordAudioPermission(getActivity());
    }

    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordAudioPermission(getActivity());
    }

    /**
     * A denial toast is shown for request code 4 and another for request code 1. A grant does
     * nothing more, so the user repeats the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 4) {
            if (! (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                AppUtils.showLongToast("拍照权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
            }
        } else if (requestCode == 1) {
            if (! (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
            }
        }
    }

    /**
     * Runs when the long press fires. It releases the app cache, stops any playback and clears the
     * bubble and selected-row state, then records to this question's fixed path.
     */
    private void beginRecording() {

        AppCacheManager.getInstance().release();

        AudioPlayer2.getInstance().stop();
        setRecordItemPlaying(false);

        stopPlayback();

        String path = buildRecordPath(question.getQuestIndex());
        startRecorder(path);
    }

    /**
     * If start throws IOException, the timer and volume polling are never started, the recorder
     * is dropped and the user is told.
     */
    public void startRecorder(String path) {
        // An empty path starts nothing.
        if(TextUtils.isEmpty(path)) return;
        try {
            // The recording event handlers below match event ids against this same question index.
            recorder = new Mp3Recorder(new File(path), question.getQuestIndex());
            recorder.startRecording();
            startVolumeUpdates();
            startTimer();

        } catch (IOException e) {
            e.printStackTrace();
            recorder = null;
            AppUtils.showLongToast("录音启动失败");
        }
    }

    /**
     * Removing every callback and message cancels both the pending polling runnable and any queued
     * level message.
     */
    private void stopVolumeUpdates() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The first sample is taken at once, and updateVolumeLevel keeps the loop going.
     */
    private void startVolumeUpdates() {
        if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.post(volumeRunnable);
        }
    }

    /**
     * Sets the stop flag before removing callbacks, so a tick that is already running does not
     * post itself again.
     */
    private int stopTimer() {
        timerStopped = true;
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        return elapsedSeconds;
    }

    /**
     * Resets the count, and the first tick comes one second later.
     */
    private void startTimer() {
        elapsedSeconds = 0;
        timerStopped = false;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    private void endRecording() {
        stopRecording();
    }

    /**
     * Can be called when nothing is recording: the recorder check skips the stop, and the timer
     * and volume cleanup still run. onDestroyView relies on this.
     */
    public void stopRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }

        stopTimer();
        stopVolumeUpdates();
    }

    /**
     * Samples the volume only while recording, but keeps posting itself every 100 ms until
     * stopVolumeUpdates clears the handler.
     */
    private void updateVolumeLevel() {
        if (volumeHandler != null) {
            if (recorder != null && recorder.isRecording()) {
                int volumeLevel = recorder.getVolume();
                volumeHandler.sendEmptyMessage(volumeLevel);
            }
            volumeHandler.postDelayed(volumeRunnable, 100);
        }

    }

    /**
     * Clears the flags from the last gesture and any stale pending start, then arms a new one.
     * Without permission it only requests it, so this press records nothing.
     */
    public void onRecordPressed() {
        if(hasRecordPermission()){
            longPressed = false;
            recordTimedOut = false;
            longPressHandler.removeMessages(0);
            longPressHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
        } else {
            requestRecordPermission();
        }
    }

    /**
     * After a timeout the recording has already ended, so the release is ignored. A release before
     * the long-press delay cancels the pending start and shows a toast. Otherwise the recording
     * ends.
     */
    public void onRecordReleased() {
        if(!hasRecordPermission()) return;
        if(recordTimedOut) return;
        longPressHandler.removeMessages(0);
        if (!longPressed) {
            AppUtils.showToastWithDuration("按住开始录音", 0);

        } else {
            endRecording();
        }
    }

    /**
     * Evicts the photo URI from Fresco's cache so a later image at that path is not served from
     * the cache. Removing the photo from the view is left to the holder.
     */
    @Override
    public void onImageDeleted(int groupQuestIndex, int photoIndex, QuestionPageAdapter.PhotoReviewHolder holder) {
        AnswerSheet answerSheet = getOrCreateAnswerSet();
        String photoPath = answerSheet.getImagePath(groupQuestIndex, photoIndex);
        Fresco.getImagePipeline().evictFromCache(Uri.parse(photoPath));

        if (holder != null) {
            holder.removePhoto(photoIndex);
        }
        if (isPageSubmit) notifyAnswerChanged();
    }

    /**
     * When the recorded answer is already playing, a tap stops it. Otherwise it plays the stored
     * answer. A local file needs a positive duration. A path with no local file, such as the URL
     * stored after a successful upload, goes through playAudioUrl, which uses the cache or loads
     * it.
     */
    @Override
    public void onVoiceBubbleClick() {
        if (canRecordVoice()) {
            AudioPlayer2.getInstance().stop();
            setRecordItemPlaying(false);
        } else {
            String path = getRecordedAudioPath();
            if(TextUtils.isEmpty(path)) {
                AppUtils.showLongToast("请先长按录音按钮进行录音");
                return;
            } else {
                if(new File(path).exists()) {
                    int duration = AppUtils.getAudioDurationSeconds(path);
                    if(duration <= 0) {
                        AppUtils.showLongToast("请先长按录音按钮进行录音");
                        return;
                    }
                    stopPlayback();
                    setRecordItemPlaying(true);
                    AudioPlayer2.getInstance().play(path, question.getQuestIndex());
                } else {
                    stopPlayback();
                    setRecordItemPlaying(true);
                    playAudioUrl(path, question.getQuestIndex());
                }
            }
        }
    }

    /**
     * Returns the voice path of answer 0: the local file until an upload succeeds, then the
     * stripped URL. Returns "" when there is no sheet or answer 0 is not a VoiceQuestion.
     */
    private String getRecordedAudioPath(){
        AnswerSheet answerSheet = findAnswerSet();
        if(answerSheet != null){
            if(answerSheet.getAnswer(0)!=null && answerSheet.getAnswer(0) instanceof Question.VoiceQuestion) {
                return ((Question.VoiceQuestion) answerSheet.getAnswer(0)).getVoicePath();
            }
        }
        return "";
    }

    /**
     * Uploads the same fixed-path file again.
     */
    @Override
    public void onResendClick() {
        String path = buildRecordPath(question.getQuestIndex());
        uploadRecording(path);
    }

    /**
     * Toggles the prompt audio of the sub-question at this row. Tapping the selected row stops and
     * deselects it, and any other row is selected and played. Playback runs under the page's
     * question index, so stop and error events for it match this page.
     */
    @Override
    public void onVoicePlay(int adapterPosition, int questionId) {
        Question2 q = question.getQuestion(questionId);
        if(q!=null) {
            if(TextUtils.isEmpty(q.getVoiceUrl())) {
                AppUtils.showLongToast("音频链接不存在，请联系客服。");
                return;
            }
            stopRecordPlayback();
            AudioPlayer.getInstance().stop();
            if (answerAdapter.getSelectedPosition() == adapterPosition) {
                AudioPlayer2.getInstance().stop();
                answerAdapter.selectPosition(adapterPosition, false);
            } else {
                answerAdapter.selectPosition(adapterPosition, true);
                playAudioUrl(q.getVoiceUrl(), question.getQuestIndex());
            }
        }
    }

    /**
     * Row 0 carries the question's own audio. It cannot be paused or replayed while an exam is in
     * progress, and otherwise it toggles like onVoicePlay.
     */
    @Override
    public void onVoiceScaleClick() {
        if (isExamInProgress()) {
            AppUtils.showToastWithDuration("模拟考试过程中听力不可暂停或重播", 0);
        } else {
            if(question !=null ) {
                if(TextUtils.isEmpty(question.getVoiceUrl())) {
                    AppUtils.showLongToast("音频链接不存在，请联系客服。");
                    return;
                }
                stopRecordPlayback();
                AudioPlayer.getInstance().stop();
                if (answerAdapter.getSelectedPosition() == 0) {
                    AudioPlayer2.getInstance().stop();
                    answerAdapter.selectPosition(0, false);
                } else {
                    answerAdapter.selectPosition(0, true);
                    playAudioUrl(question.getVoiceUrl(), question.getQuestIndex());
                }

            }
        }
    }

    /**
     * Stores the text at the given index of the group question's answer.
     */
    @Override
    public void onInputChanged(int groupQuestIndex, int index, String text) {
        AnswerSheet answerSheet = getOrCreateAnswerSet();
        answerSheet.setArrayAnswer(groupQuestIndex, index, text);
        if(isPageSubmit) notifyAnswerChanged();
    }

    /**
     * Treats a non-empty param as a local image path and uploads it for the given group question.
     */
    @Override
    public void onInputAdd(int index, String param) {
        if(!TextUtils.isEmpty(param)) {
            uploadImage(index, param);
        }
    }

    /**
     * Records the checked or unchecked option together with its answer value.
     */
    @Override
    public void onChoiceChecked(int groupQuestIndex, int optionIndex, boolean isChecked, String answer) {
        AnswerSheet answerSheet = getOrCreateAnswerSet();
        answerSheet.updateChoice(groupQuestIndex, optionIndex, isChecked, answer);
        if(isPageSubmit) notifyAnswerChanged();
    }

    /**
     * Re-uploads the photo at index if it has not been sent yet. An index outside the list returns
     * at once, for example index 2 when there are 2 photos.
     */
    @Override
    public void onRemovePhoto(int groupQuestIndex, int index) {
        AnswerSheet answerSheet = getOrCreateAnswerSet();
        Question.ImageQuestion q2 = (Question.ImageQuestion) answerSheet.getAnswer(groupQuestIndex);
        if(q2!=null) {
            List<String> photos = q2.getImagePaths();
            if(index < 0 || index >= photos.size()) return;
            String path = photos.get(index);
            // Retry the upload only for photos that were not uploaded yet
            if(!q2.getSendStat(index)) {
                uploadImage(groupQuestIndex, path);
            }

        }

    }

    @Override
    public void onAddPhoto(final int groupQuestIndex) {
        // Saved before the camera opens, so onActivityResult attaches the photo to this question.
        pendingImagePosition = groupQuestIndex;
        AnswerSheet answerSheet = getOrCreateAnswerSet();

        Question.ImageQuestion q2 = (Question.ImageQuestion) answerSheet.getAnswer(groupQuestIndex);
        if (q2 != null) {
            // For example, with maxPhotoCount 3 and 3 photos, a toast is shown and the camera does
            // not open. A question with no answer yet goes straight to the camera.
            if (q2.getImageCount() >= question.maxPhotoCount) {
                AppUtils.showLongToast(String.format("图片最多只能上传%d张哦~", question.maxPhotoCount));
                return;
            }
        }
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Asks the adapter to refresh its selected row, but only when a row is selected.
     */
    private void stopPlayback() {

        if(isVoicePlaying()) {
            answerAdapter.notifySelectedChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (question != null) {
            // The selected row is saved only while AudioPlayer2 is playing this question, matching
            // the check in restoreVoicePosition.
            if (AudioPlayer2.getInstance().isPlayingId(question.getQuestIndex())) {
                outState.putInt(KEY_VOICE_PLAY_POSITION, answerAdapter.getSelectedPosition());
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if(tempImageFile != null) {
                    // EXIF is read from the temp file, so the rotation must run before the file is
                    // deleted. The bitmap is then saved to the gallery and its path attached at
                    // pendingImagePosition.
                    Bitmap decodeImageBitmap = decodeSampledBitmap(tempImageFile);
                    Bitmap thumbnailBmp = AppUtils.rotateByExif(decodeImageBitmap, tempImageFile.getAbsolutePath());
                    if (tempImageFile.exists()) tempImageFile.delete();
                    String path = saveImageToGallery(thumbnailBmp);
                    setImageAnswer(pendingImagePosition, path);
                }
            } else {
                // On cancel or failure, deletion is retried until it succeeds, and the field is
                // then cleared.
                while (tempImageFile != null && tempImageFile.exists()) {
                    if (tempImageFile.delete()) {
                        tempImageFile = null;
                    }
                }
            }
        }
    }

    /**
     * An empty path, which is what a failed gallery save returns, changes nothing. The photo is
     * then shown in the row at group question index plus one, if that row is bound.
     */
    public void setImageAnswer(int groupQuestIndex, String imagePath) {
        if(TextUtils.isEmpty(imagePath)) return;
        AnswerSheet answerSheet = getOrCreateAnswerSet();
        answerSheet.toggleChoice(groupQuestIndex, imagePath, false);
        if(isPageSubmit) notifyAnswerChanged();

        RecyclerView.ViewHolder holder = questionRecyclerView.findViewHolderForLayoutPosition(groupQuestIndex+1);
        if(holder!=null && holder instanceof QuestionPageAdapter.PhotoReviewHolder) {
            QuestionPageAdapter.PhotoReviewHolder photoHolder = (QuestionPageAdapter.PhotoReviewHolder) holder;
            photoHolder.addPhoto(imagePath);
        }
    }

    /**
     * Reads the file path from MediaStore's DATA column. Only a single-row result gives a path,
     * and anything else returns null. The cursor is closed in both cases.
     */
    public String getImagePathFromUri(Uri uri) {
        if (uri == null) return null;
        String filenamePath = null;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                filenamePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            }
        } finally {
            cursor.close();
        }

        return filenamePath;
    }

    // Decodes the image downsampled by the largest power of two that keeps its width at least the screen width
    private Bitmap decodeSampledBitmap(File imageFile) {
        if (imageFile == null || !imageFile.exists()) return null;

        try {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions. The stream is consumed by then, so the
            // real decode opens a new one.
            opt.inJustDecodeBounds = true;

            FileInputStream boundsStream = new FileInputStream(imageFile);
            try {
                BitmapFactory.decodeStream(boundsStream, null, opt);
            } finally {
                closeQuietly(boundsStream);
            }
            int maxLimit = AppUtils.getScreenWidth(getActivity());

            // For example, 4000 px wide on a 1080 px screen: 2000 is at least 1080 so baseSize
            // becomes 4, 1000 is below 1080 so the loop stops, and the sample size is 2, giving
            // 2000 px. An image narrower than twice the screen width gets sample size 1.
            int baseSize = 2;
            while ((opt.outWidth / baseSize) >= maxLimit) {
                baseSize *= 2;
            }

            int sampleSize = baseSize / 2;

            BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
            decodeOpt.inSampleSize = sampleSize;

            FileInputStream decodeStream = new FileInputStream(imageFile);
            try {
                return BitmapFactory.decodeStream(decodeStream, null, decodeOpt);
            } finally {
                closeQuietly(decodeStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A failure to close is only logged.
     */
    private static void closeQuietly(FileInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Event value -1 means every page. Choice, input and photo pages re-read their mode, scroll to
     * the top and rebind. Record pages hide the record button once they are no longer answering
     * and rebind.
     */
    public void onEvent(final UiStateHolders.AnswerChangedEvent event) {
        if(question == null) return;
        if(event.value ==-1 || event.value == question.getQuestIndex()) {
            if("single_choice".equals(question.getType()) ||
                    "multi_choice".equals(question.getType()) ||
                    "select_choice".equals(question.getType()) ||
                    "input".equals(question.getType())||
                    "take_photo".equals(question.getType())||
                    "photo_review".equals(question.getType())) {
                if(answerAdapter!= null) {
                    answerAdapter.setMode(getAnswerStatusCode());

                    if(questionRecyclerView != null) {
                        questionRecyclerView.scrollToPosition(0);
                    }
                    answerAdapter.notifyDataSetChanged();
                }
            } else if("record".equals(question.getType())) {
                if(!isAnsweringState()) recordActionButton.setVisibility(View.GONE);
                if(answerAdapter != null) {
                    answerAdapter.setMode(getAnswerStatusCode());
                    answerAdapter.notifyDataSetChanged();
                }
            }
            updateStatusView();
        }
    }

    /**
     * The sticky event is removed first, so a page whose view is created later does not receive it
     * again. Only the page whose index equals event.start auto-plays its audio from row 0.
     */
    public void onEvent(final UiStateHolders.ExamSectionShownEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if(question == null) return;
        updateStatusView();

        if (question.getQuestIndex() == event.start) {
            if (!TextUtils.isEmpty(question.getVoiceUrl()) ) {
                answerAdapter.selectPosition(0, true);
                this.playAudioUrl(question.getVoiceUrl(), question.getQuestIndex());
            }
        }
    }
    /**
     * Every page clears its playback state. resetRecordState itself returns when no question is
     * loaded.
     */
    public void onEvent(final UiStateHolders.ExamStateEvent event) {
        resetRecordState();
    }

    public void onEvent(final UiStateHolders.ExamEndEvent event) {
        if(question == null) return;
        resetRecordState();
        updateStatusView();
    }

    /**
     * Stops both players, clears the bubble on record questions, and refreshes the selected row.
     */
    private void resetRecordState() {
        if(question == null) return;
        AudioPlayer2.getInstance().stop();
        AudioPlayer.getInstance().stop();
        if("record".equals(question.getType())) {
            setRecordItemPlaying(false);
        }
        stopPlayback();
    }

    /**
     * Playback is started with the page's question index, so only the page that owns the finished
     * audio clears its state.
     */
    public void onEvent(final  UiStateHolders.PlaybackStopEvent event) {
        if(event.id == question.getQuestIndex()) {
            if("record".equals(question.getType())) {
                setRecordItemPlaying(false);
            }
            stopPlayback();
        }
    }

    public void onEvent(final  UiStateHolders.PlaybackErrorEvent event) {
        if(event.id == question.getQuestIndex()) {
            if("record".equals(question.getType())) {
                setRecordItemPlaying(false);
            }
            stopPlayback();
            AppUtils.showLongToast("音频播放出错");
        }
    }

    /**
     * When playback starts for another question, this page clears its own playing state, so only
     * one page shows audio as playing.
     */
    public void onEvent(final UiStateHolders.PlaybackStartedEvent event) {
        if(event.first != question.getQuestIndex()) {
            if("record".equals(question.getType())) {
                setRecordItemPlaying(false);
            }
            stopPlayback();
        }
    }
    public void onEvent(final UiStateHolders.RecordStartEvent event) {
        if(event.id == question.getQuestIndex()){
            showRecordHint();
        }
    }

    /**
     * The recording is kept only if the hint text is still the one showRecordHint sets. If the
     * finger was above the button at release, the text was changed to the cancel text and nothing
     * is stored or uploaded. A timeout only hides the views without changing the text, so a
     * timed-out recording is kept.
     */
    public void onEvent(final UiStateHolders.RecordStopEvent event) {
        if(event.id == question.getQuestIndex()) {

            if(recordHintTextView.getText().equals("上滑取消")){

                String path = buildRecordPath(question.getQuestIndex());

                AnswerSheet answerSheet = getOrCreateAnswerSet();
                // The local path is stored first as not sent. Its measured duration then goes to
                // the sheet and the bubble, and the icon switches to re-record before the upload
                // starts.
                answerSheet.setVoiceAnswer(0, path, false);

                int duration = AppUtils.getAudioDurationSeconds(path);
                answerSheet.removeVoiceItem(0,duration);
                RecyclerView.ViewHolder holder = questionRecyclerView.findViewHolderForLayoutPosition(1);
                if(holder != null && holder instanceof QuestionPageAdapter.VoiceBubbleHolder) {
                    ((QuestionPageAdapter.VoiceBubbleHolder) holder).setDuration(duration);
                }

                updateRecordButtonIcon();
                if(isPageSubmit) notifyAnswerChanged();

                uploadRecording(path);
            }

            hideRecordHint();
        }
    }

    /**
     * Resets the overlay to its starting look: voice and volume icons at level 1, the normal hint
     * text, no countdown, cancel icon or timeout hint.
     */
    private void showRecordHint() {
        recordVoiceHintImageView.setVisibility(View.VISIBLE);
        recordVolumeHintImageView.setVisibility(View.VISIBLE);
        recordVolumeHintImageView.setImageLevel(1);
        recordHintTextView.setVisibility(View.VISIBLE);
        recordHintTextView.setText("上滑取消");
        cancelSendVoiceImageView.setVisibility(View.GONE);
        recordTimerHintTextView.setVisibility(View.GONE);
        recordTimeoutHintTextView.setVisibility(View.GONE);
        recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Rebinds every row so the cleared choices show.
     */
    public void onEvent(final UiStateHolders.ChoicesClearedEvent event) {
        if(answerAdapter!=null) {
            answerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the matching page acts. After 500 ms it smooth-scrolls to the last row of the adapter.
     */
    public void onEvent(final UiStateHolders.IndexHolder event) {
        if(event.index != question.getQuestIndex()) return;
        if(questionRecyclerView != null && answerAdapter !=null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    questionRecyclerView.smoothScrollToPosition(answerAdapter.getItemCount()-1);
                }
            }, 500);
        }
    }

    /**
     * Every page refreshes the activity's action group and its adapter mode. The page whose index
     * equals event.count also stops the player and clears its playing state. Every page scrolls
     * back to the top.
     */
    public void onEvent(final UiStateHolders.PageSelectedEvent event) {
        ((ActivityQuestionPageV2)getActivity()).updateActionGroup();

        if(answerAdapter!= null) {
            answerAdapter.setMode(getAnswerStatusCode());
        }
        if(question != null && event.count == question.getQuestIndex()) {
            AudioPlayer2.getInstance().stop();
            setRecordItemPlaying(false);
            answerAdapter.notifySelectedChanged();
        }
        if(questionRecyclerView != null && answerAdapter !=null) {
            questionRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * A value of -1 resets every page, and any other value resets only the matching page.
     */
    public void onEvent(final UiStateHolders.RecordResetEvent event) {
        if (event.value==-1 || event.value==question.getQuestIndex()) {
            resetRecordState();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Removing the pending long-press start keeps a recording from beginning after the views
        // are gone. Unregistering stops events from reaching views that are about to be released,
        // and onCreateView registers again for a new view.
        longPressHandler.removeMessages(0);
        stopRecording();
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }



}
