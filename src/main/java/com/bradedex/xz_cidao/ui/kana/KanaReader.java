package com.bradedex.xz_cidao.ui.kana;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import lib.helper.app.cache.AppCacheManager;

/**
 * Kana cards of a quest step, read one after another with their voice ("kana|romaji"). Reading
 * the last card finishes the step (StepCompletedEvent, as the other step screens post); in exhaust mode the
 * step is already used up and the cards are only read again.
 */
public class KanaReader implements View.OnClickListener {
    private final Activity activity;
    private final ArrayList<KanaRepository.KanaInfo> kanas;
    private final boolean exhaust;
    private int listIndex = -1;
    private int stepIndex = -1;
    private int position;
    private Dialog dialog;
    private TextView kanaView, romajiView, relatedView;
    private Button nextButton;

    public KanaReader(Activity activity, ArrayList<KanaRepository.KanaInfo> kanas, boolean exhaust) {
        this.activity = activity;
        this.kanas = kanas;
        this.exhaust = exhaust;
    }

    /** planId and day name the lesson the step belongs to; the step is found by list and step index. */
    public void setQuestInfo(int listIndex, int planId, int day, int stepIndex) {
        this.listIndex = listIndex;
        this.stepIndex = stepIndex;
    }

    public void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_kana_reader);
        kanaView = (TextView) dialog.findViewById(R.id.kanaReaderKana);
        romajiView = (TextView) dialog.findViewById(R.id.kanaReaderRomaji);
        relatedView = (TextView) dialog.findViewById(R.id.kanaReaderRelated);
        nextButton = (Button) dialog.findViewById(R.id.kanaReaderNext);
        dialog.findViewById(R.id.kanaReaderPlay).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        position = 0;
        showCard();
        dialog.show();
    }

    private void showCard() {
        KanaRepository.KanaInfo info = kanas.get(position);
        kanaView.setText(info.kana);
        romajiView.setText(info.romaji);
        relatedView.setText(info.related);
        nextButton.setText(position == kanas.size() - 1 ? "完成" : "下一个");
        play();
    }

    private void play() {
        AppCacheManager.getInstance().play(kanas.get(position).voiceGuide, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.kanaReaderPlay) {
            play();
        } else if (position < kanas.size() - 1) {
            position++;
            showCard();
        } else {
            dialog.dismiss();
            if (!exhaust) {
                EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(listIndex, stepIndex));
            }
        }
    }
}
