package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.j0;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.UsageStats;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.BookChangedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.WordsPickedEvent;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Home screen for the selected books: launches the challenge, the recitation and the
 * listen-and-write screens, and keeps per-mode question-type choices as 0/1 flags indexed like
 * getChallengeTypeItems().
 */
public class FragmentBasement extends Fragment implements View.OnClickListener {

    private Button challengeVirtualButton;
    private Button studyButton;
    ActionButton basementActionButton;

    boolean kanaMode = true;
    int reciteRepeatTimes = 1;
    private ArrayList<Integer> nonKanaSelections;
    private ArrayList<Integer> kanaSelections;
    private LinearLayout firstLoginLayout;
    private LinearLayout loggedLayout;
    private Button listenWriteButton;
    private FrameLayout innerCalendarLayout;
    private Button selectWordButton;
    private TextView wordNumberView;
    private TextView loggedWordNumberView;
    private TextView challengeSettingView;
    private TextView studySettingView;

    boolean showFirstLogin = true;

    /**
     * Replaces every non-kana flag with the dialog's result. Each index in selected must be below
     * nonKanaSelections.size() (8 after initDefaultSelections), or set() throws.
     */
    private void applyNonKanaSelection(Integer[] selected) {
        //清除非假名
        int i;
        for (i = 0; i < nonKanaSelections.size(); ++i) {
            nonKanaSelections.set(i, 0);
        }

        for (i = 0; i < selected.length; ++i) {
            nonKanaSelections.set(selected[i], 1);
        }
    }

    private void showChallengeSettingDialog() {

        // Built from the flags of the current mode, so the dialog opens with the saved choices
        // checked.
        Integer[] selected = getSelectedItems();
        new MaterialDialog.e(getActivityBasement())
                .k1("闯关题型设置")
                .j0(getChallengeTypeItems()).Z0("确定")
                .l0(selected, new MaterialDialog.i() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Returning true accepts every check change. Nothing is stored until the
                        // positive button is pressed.
                        return true;
                    }

                })
                .c().T0(new MaterialDialog.l() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        Integer[] selected = dialog.getSelectedIndices();
                        // The list is picked by the mode when the button is pressed, the same mode
                        // that chose the dialog's items.
                        if (kanaMode) {
                            applyKanaSelection(selected);
                        } else {
                            applyNonKanaSelection(selected);
                        }
                        dialog.dismiss();
                    }
                })
                .t(false)
                .f1();
    }

    private void showStudySettingDialog() {

        // Only 1 and 2 repeats exist, so any value other than 1 preselects the second item.
        int selected = 0;
        if (reciteRepeatTimes == 1) selected = 0;
        else selected = 1;

        CharSequence[] studyMethrods = new CharSequence[]{
                "学习一遍",
                "学习两遍"};

        new MaterialDialog.e(getActivityBasement())
                .k1("学习强化设置")
                .j0(studyMethrods).Z0("确定")
                .m0(selected, new MaterialDialog.j() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The repeat count changes as soon as an item is chosen, with no need to
                        // press the button.
                        switch (which) {
                            case 0:
                                reciteRepeatTimes = 1;
                                break;
                            case 1:
                                reciteRepeatTimes = 2;
                                break;
                        }

                        return true;
                    }

                })

                .t(false)
                .f1();
    }

    private void initViews(View view) {
        firstLoginLayout = (LinearLayout) view.findViewById(R.id.first_login);
        loggedLayout = (LinearLayout) view.findViewById(R.id.logged_layout);
        innerCalendarLayout = (FrameLayout) view.findViewById(R.id.inner_calender_Layout);
        challengeSettingView = (TextView) view.findViewById(R.id.challenge_setting);
        studySettingView = (TextView) view.findViewById(R.id.study_setting);

        challengeVirtualButton = (Button) view.findViewById(R.id.challenge_virtual_button);
        studyButton = (Button) view.findViewById(R.id.study_button);
        listenWriteButton = (Button) view.findViewById(R.id.listen_write_button);
        selectWordButton = (Button) view.findViewById(R.id.select_word);
        wordNumberView = (TextView) view.findViewById(R.id.word_number);
        loggedWordNumberView = (TextView) view.findViewById(R.id.logged_word_number);

        // The floating button starts invisible, with scale animations set for when it is later
        // shown or hidden.
        basementActionButton = (ActionButton) view.findViewById(R.id.basementActionButton);

        basementActionButton.setOnClickListener(this);
        basementActionButton.setVisibility(View.INVISIBLE);
        basementActionButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        basementActionButton.setShowAnimation(ActionButton.Animations.SCALE_UP);

        selectWordButton.setOnClickListener(this);
        challengeSettingView.setOnClickListener(this);
        studySettingView.setOnClickListener(this);
        challengeVirtualButton.setOnClickListener(this);
        studyButton.setOnClickListener(this);
        listenWriteButton.setOnClickListener(this);
        innerCalendarLayout.setOnClickListener(this);

        // Runs before initDefaultSelections because it does not read the selection lists.
        updateWordCount(showFirstLogin);

        // Appends to the lists, so it must run exactly once after initState has created them
        // empty, or the lists outgrow the dialog items.
        initDefaultSelections();
    }

    private void initState() {
        // The first-login layout is used when no book has been picked yet.
        showFirstLogin = NoteBookManager.session.books.size() == 0;

        kanaMode = true;
        reciteRepeatTimes = 1;
        nonKanaSelections = new ArrayList<Integer>();
        kanaSelections = new ArrayList<Integer>();

        // The kanaMode set above is provisional. The current notebook's name decides the final
        // value.
        refreshKanaMode();
    }

    private void startChallenge() {

        //如果未选择单词，取消
        if (NoteBookManager.session.books.size() == 0) {
            return;
        }

        // Both modes need at least one flag equal to 1.
        if (!hasSelection()) {
            AppUtils.showLongToast("至少要选择一种题型");
            return;
        }


        ArrayList<Integer> challengeMethods=new ArrayList<Integer>();


        // Maps each checked dialog index to a challenge method id. Kana indices 0 and 1 map to ids
        // 0 and 1. Non-kana indices 0..7 map to 3, 7, 0, 2, 8, 4, 5, 6. Reordering the dialog
        // items requires editing these tables.
        if(kanaMode)
        {
            for(int i=0;i<kanaSelections.size();++i)
            {
                if(kanaSelections.get(i)>0)
                {
                    switch(i)
                    {
                        case 0:
                            challengeMethods.add(0);
                            break;
                        case 1:
                            challengeMethods.add(1);
                            break;
                    }
                }
            }
        }else{

            for(int i=0;i<nonKanaSelections.size();++i)
            {
                if(nonKanaSelections.get(i)>0)
                {
                    switch(i)
                    {
                        case 0:
                            challengeMethods.add(3);
                            break;
                        case 1:
                            challengeMethods.add(7);
                            break;
                        case 2:
                            challengeMethods.add(0);
                            break;
                        case 3:
                            challengeMethods.add(2);
                            break;
                        case 4:
                            challengeMethods.add(8);
                            break;
                        case 5:
                            challengeMethods.add(4);
                            break;
                        case 6:
                            challengeMethods.add(5);
                            break;
                        case 7:
                            challengeMethods.add(6);
                            break;
                    }
                }
            }
        }




        //拒绝重复返回
        Set<Integer> h = new HashSet<Integer>();
        // Removes duplicate ids and sorts them, so the id list and the stats key do not depend on
        // selection order.
        h.addAll(challengeMethods);
        challengeMethods = new ArrayList<Integer>();
        challengeMethods.addAll(h);
        Collections.sort(challengeMethods);

        String configkey;

        // The stats key is a mode digit followed by the sorted ids. The non-kana defaults (indices
        // 2, 3) give ids 0 and 2, so the key is "002". The kana defaults give "101".
        if(kanaMode)
            configkey="1";
        else
            configkey="0";

        for(int i=0;i<challengeMethods.size();++i)
            configkey=configkey+challengeMethods.get(i).toString();

        UsageStats.getInstance().recordSetting("ztk_basement_challenge_setting", configkey);

        UsageStats.getInstance().recordEvent("ztk_basement_challenge");
        String[] in = new String[NoteBookManager.session.books.size()];
        String[] booksToShow = NoteBookManager.session.books.toArray(in);
        NoteBook nb = NoteBookManager.getNoteBook();
        // These notebook calls change its state before the emptiness check, so they have already
        // run even when the method returns with the "no words" toast.
        nb.RestartShowEnd();
        nb.SelectString(10, "C", false);
        nb.ListPicker(booksToShow, true);

        //没有可用单词 提示并返回
        if (NoteBookManager.getNoteBook().ShowSize() == 0) {
            AppUtils.showLongToast("无单词可用");
            return;
        }
        // Reached only when at least one word is available.
        nb.AllTmpToRockAndUpdateModifiedTime();

        // Set before launching so other screens see that the notebook contents changed.
        NoteBookManager.session.bookChanged = true;
        int color = AppUtils.getDailyColorId();
        //跳转界面
        final Intent intent = new Intent(this.getActivity(), ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", "keyboard|always_challenge_succ");
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", challengeMethods);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivityForResult(intent, 2);

        this.getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);

    }

    /**
     * Creates the fragment with an empty arguments Bundle.
     */
    public static FragmentBasement newInstance() {
        FragmentBasement f = new FragmentBasement();
        f.setArguments(new Bundle());
        return f;
    }

    private void refreshKanaMode() {

        NoteBook nb = NoteBookManager.getNoteBook();
        String bookName = FileHelper.getBaseName(nb.GetBookName());
        // Kana mode applies only when the file's base name exactly matches the kana book name. Any
        // other book uses the eight non-kana question types.
        if (!bookName.equals("日语五十音")) {
            kanaMode = false;
        } else {
            kanaMode = true;
        }
    }


    /**
     * The first-login layout shows the notebook's total word count. The logged-in layout shows how
     * many books are selected.
     */
    private void updateWordCount(boolean firstLogin) {
        if (firstLogin) {
            NoteBook nb = NoteBookManager.getNoteBook();
            String word = String.valueOf(nb.WordNum());
            wordNumberView.setText(word);

            firstLoginLayout.setVisibility(View.VISIBLE);
            loggedLayout.setVisibility(View.GONE);
        } else {
            firstLoginLayout.setVisibility(View.GONE);
            loggedLayout.setVisibility(View.VISIBLE);
            String word = String.valueOf(NoteBookManager.session.books.size());
            loggedWordNumberView.setText(word);
        }

        // The flag is cleared whenever books exist, whatever was passed in, so the next call shows
        // the logged-in layout.
        if (NoteBookManager.session.books.size() != 0)
            showFirstLogin = false;
    }

    /**
     * Item order must match the index tables in startChallenge and the list sizes in
     * initDefaultSelections.
     */
    private CharSequence[] getChallengeTypeItems() {
        CharSequence[] items = null;
        if (kanaMode) {
            items = new CharSequence[]{
                    "假名听写","罗马音输入"};

            return items;
        } else {
            items =
                    new CharSequence[]{
                            "（简单）听音选单词",
                            "（简单）听音选汉字",
                            "（初记）听发音输入",
                            "（复习）看意思输入",
                            "（复习）看汉字输入",
                            "（例句）看例句选单词",
                            "（例句）听音拼接例句",
                            "（例句）看义拼接例句"};

            return items;
        }
    }

    private void initDefaultSelections() {
        // Eight non-kana flags with items 2 and 3 checked by default. Both kana items are checked.
        nonKanaSelections.add(0);
        nonKanaSelections.add(0);
        nonKanaSelections.add(1);
        nonKanaSelections.add(1);
        nonKanaSelections.add(0);
        nonKanaSelections.add(0);
        nonKanaSelections.add(0);
        nonKanaSelections.add(0);

        kanaSelections.add(1);
        kanaSelections.add(1);
    }

    /**
     * Only the value 1 counts as selected. This is the same test that getSelectedItems uses.
     */
    private boolean hasSelection() {
        if (kanaMode) {
            for (int i = 0; i < kanaSelections.size(); ++i)
                if (kanaSelections.get(i) == 1)
                    return true;
            return false;
        } else {
            for (int i = 0; i < nonKanaSelections.size(); ++i)
                if (nonKanaSelections.get(i) == 1)
                    return true;
            return false;
        }
    }

    private void applyKanaSelection(Integer[] selected) {
        int i;
        for (i = 0; i < kanaSelections.size(); ++i) {
            kanaSelections.set(i, 0);
        }

        for (i = 0; i < selected.length; ++i) {
            kanaSelections.set(selected[i], 1);
        }
    }

    /**
     * Does nothing when no book is selected.
     */
    public void startListenWrite() {
        if (NoteBookManager.session.books.size() == 0) {
            return;
        }

        Intent intent = new Intent(this.getActivity(), ActivityPlayWords.class);
        startActivity(intent);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.select_word:
                getActivityBasement().openPickWords();
                break;
            case R.id.inner_calender_Layout:
                getActivityBasement().openPickWords();
                break;
            case R.id.challenge_setting:
                showChallengeSettingDialog();
                break;

            case R.id.study_setting:
                showStudySettingDialog();
                break;
            case R.id.study_button:
                // Runs before startRecite even if it later returns early for lack of books or
                // words.
                QuestSyncClient.giveUpLocalQuest(2009);
                startRecite();
                break;
            case R.id.listen_write_button:
                startListenWrite();
                break;
            case R.id.challenge_virtual_button:
                // Runs before startChallenge even if it later returns early for lack of books,
                // question types or words.
                QuestSyncClient.giveUpLocalQuest(2010);
                startChallenge();
                break;
        }
    }

    public void onEvent(BookChangedEvent m) {
        // The first-login layout is shown with the new notebook's word count, then updateWordCount
        // clears the flag if books are already selected.
        showFirstLogin = true;
        refreshKanaMode();
        updateWordCount(showFirstLogin);
    }

    public void startRecite() {

        //如果未选择单词，取消
        if (NoteBookManager.session.books.size() == 0) {
            return;
        }

        NoteBook nb = NoteBookManager.getNoteBook();
        String[] in = new String[NoteBookManager.session.books.size()];
        String[] booksToShow = NoteBookManager.session.books.toArray(in);
        nb.RestartShowEnd();
        nb.SelectString(10, "C", false);
        nb.ListPicker(booksToShow, true);
        //没有可用单词 提示并返回
        if (NoteBookManager.getNoteBook().ShowSize() == 0) {
            AppUtils.showLongToast("无单词可用");
            return;
        }

        nb.AllTmpToRockAndUpdateModifiedTime();
        int color = AppUtils.getDailyColorId();

        NoteBookManager.session.bookChanged = true;
        //跳转界面
        final Intent intent = new Intent(this.getActivity(), ActivityRecite.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        //传递学习遍数
        intent.putExtra("com.bradedex.xz_cidao.VAL_RECITE_REPEAT_TIMES", reciteRepeatTimes);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivityForResult(intent, 2);

        this.getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);

        // Recorded only after a successful launch. startChallenge records its event before the
        // word check.
        UsageStats.getInstance().recordEvent("ztk_basement_learn");

    }

    public void showLoggedInState() {
        showFirstLogin = false;
        updateWordCount(showFirstLogin);
    }

    @Override
    public
    @j0
    View onCreateView(LayoutInflater inflater, @j0 ViewGroup container, @j0 Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_basement, container, false);
        // When there is nothing to learn, only the inflated layout is returned. No fields are
        // initialised and no click listeners are attached.
        if (NoteBookManager.isNothingToLearn())
            return ret;

        initState();
        initViews(ret);
        EventBus.getDefault().register(this);
        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public ActivityBasement getActivityBasement() {
        return (ActivityBasement) this.getActivity();
    }

    /**
     * Returns the checked indices of the current mode in ascending order, for example {2, 3} with
     * the non-kana defaults.
     */
    public Integer[] getSelectedItems() {
        List<Integer> selected = new ArrayList<Integer>();

        if (kanaMode) {
            for (int i = 0; i < kanaSelections.size(); ++i) {
                if (kanaSelections.get(i) == 1) {
                    selected.add(i);
                }
            }
        } else {
            for (int i = 0; i < nonKanaSelections.size(); ++i) {
                if (nonKanaSelections.get(i) == 1) {
                    selected.add(i);
                }
            }
        }

        Integer[] ret = new Integer[selected.size()];
        for (int i = 0; i < selected.size(); ++i) {
            ret[i] = selected.get(i);
        }

        return ret;
    }

    public void onEvent(WordsPickedEvent m) {
        showLoggedInState();
    }
}
