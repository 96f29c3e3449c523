/*
 * Shows a non-cancelable dialog with a progress bar while quest data is received. The caller
 * builds it with its activity, calls show(), feeds setMaxProgress and setProgress, and ends with
 * dismiss(), which fills the bar and closes the dialog half a second later. The max is kept in a
 * field, so a value set before the view exists is applied when onCreateDialog builds the bar.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.bradedex.xz_cidao.R;

@SuppressLint("ValidFragment")
public final class QuestReceiveDialog extends DialogFragment {

  private static final String TAG = "QuestReceiveDialog";

  private int maxProgress;
  private ProgressBar progressBar;

  private AppCompatActivity hostActivity;

  public QuestReceiveDialog() {
    // Kept over a rotation, so the task that showed it still fills and dismisses it.
    setRetainInstance(true);
  }

  public QuestReceiveDialog(AppCompatActivity activity) {
    this();
    hostActivity = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Rebuilt after the process was gone: no task is left to fill or dismiss it.
    if (savedInstanceState != null) dismiss();
  }

  public void setMaxProgress(int v) {
    this.maxProgress = v;
    if(progressBar != null) {
      progressBar.setMax(v);
    }
  }

  /**
   * Calls made before onCreateDialog are dropped. The bar animates from API 24 and only below the
   * max; the final fill is set directly.
   */
  public void setProgress(int v) {
    if(progressBar == null) return;

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && v < maxProgress) {
      progressBar.setProgress(v, true);
    } else {
      progressBar.setProgress(v);
    }
  }

  /**
   * Needs the activity given to the second constructor.
   */
  public void show(){
    show(hostActivity.getSupportFragmentManager(), TAG);
  }

  /**
   * The no-argument Handler binds to the calling thread's Looper, so call this from a thread that
   * has one, such as the main thread. The call from onCreate comes before the bar exists, so there
   * only the delayed dismiss runs.
   */
  @Override
  public void dismiss() {
    setProgress(maxProgress);
    Handler handle = new Handler();
    handle.postDelayed(new Runnable() {
      @Override
      public void run() {
        QuestReceiveDialog.super.dismiss();
      }
    }, 500);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // 获取布局填充器
    LayoutInflater inflater = getActivity().getLayoutInflater();

    View layout = inflater.inflate(R.layout.dialog_content_receive_quest_data, null);
    builder.setView(layout);
    builder.setCancelable(false);
    // Set on both the builder and the fragment, so only dismiss closes it.
    setCancelable(false);

    progressBar = (ProgressBar)layout.findViewById(R.id.progressBar);
    progressBar.setMax(maxProgress);

    return builder.create();
  }
}
