/*
 * Binds the words of a NoteBook to ListView rows, one row per NoteBook position. Each row shows a
 * day header, the word with optional furigana or a small key line, and tone icons; the single
 * expanded row also shows its explanation and an example sentence. getView reads every value for a
 * position straight from the NoteBook on each bind, so setNoteBook must run before the list asks
 * for rows. Checked positions are kept in a SparseBooleanArray. The selection methods turn them
 * into descending position lists, then hand them to the inherited listener or erase the notes, and
 * finally reset the expansion and clear the checks.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ExpEncodeHolder;
import com.bradedex.xz_cidao.base.LibaryHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import lib.helper.app.cache.AppCacheManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Positions are the identity of each row: getItem and getItemId return the position itself, so a
 * stored position stops matching its word once notes are erased.
 */
public class CollectWordAdapter extends ListSelectionAdapter {
    // Caches views to avoid unnecessary findViewById calls (ViewHolder pattern)
    private class ViewHolder {
        TextView monthTextView;
        TextView dayMonthTextView;
        TextView wordTextView;
        TextView explanationTextView;
        ViewGroup dateGroup;
        View explanationGroup;
        ImageView collectTagImageView;

        ViewGroup sentenceGroup;
        TextView sentenceTextView;
        TextView sentenceTranslationTextView;

        // 단어의 후리가나 뷰
        FuriganaView wordFuriganaView;
        // 예문의 후리가나 뷰
        SentenceFuriganaView sentenceFuriganaView; 
        
        // 단어 위에 표시되는 작은 텍스트
        TextView smallAboveTextView;
        
        // 액센트 부호를 위한 필드
        LinearLayout wordToneContainer;
        ImageView wordToneOne;
        ImageView wordToneTwo;
        
        // 날짜 그룹 구분용 뷰
        View leadingGroupExtraHeight;
        View leadingGroupLine;
        
        // 예문 라벨과 소리 아이콘
        TextView labelSentence;
        ImageView iconSentenceSound;
    }

    /**
     * Source of every row; it is null until setNoteBook, and getCount dereferences it, so it must
     * be set before the list first asks for the count.
     */
    private NoteBook noteBook;
    private LayoutInflater inflater;
    /**
     * Public flag read in getView; while it is true, a checked row shows collectTagImageView,
     * otherwise the tag stays invisible.
     */
    public boolean selectionMode;
    /**
     * Maps a row position to checked; setChecked deletes the key on uncheck, so every stored value
     * is true and the size equals the number of checked rows.
     */
    private SparseBooleanArray checkedItems;
    private Activity activity;
    /**
     * Position whose explanation and sample sentence are shown; -1 means none, since row positions
     * start at 0. It is public and setting it does not refresh the list by itself.
     */
    public int expandedPosition;
    /**
     * Chooses which NoteBook timestamp readTimestamp uses for the date headers: 0, 1 or 2,
     * starting at 1.
     */
    protected int displayMode;

    /**
     * 생성자 - 초기화 메서드
     */
    public CollectWordAdapter(Activity a, ListView lv) {
        this.inflater = LayoutInflater.from(a);
        this.selectionMode = false;
        this.expandedPosition = -1;
        this.displayMode = 1; // 기본 표시 모드
        this.checkedItems = new SparseBooleanArray();
        this.activity = a;
    }

    /**
     * 선택된 항목의 ID 목록을 반환
     */
    public ArrayList<Integer> getCheckedIds() {
        ArrayList<Integer> checkedIds = new ArrayList<Integer>();
        SparseBooleanArray checkedList = this.getCheckedItems();
        // Walks the sparse array from its last index down; its keys are kept ascending, so the ids
        // come out descending, e.g. checks at 2, 7 and 4 give [7, 4, 2].
        for (int i = checkedList.size() - 1; i >= 0; i--) {
            if (checkedList.valueAt(i)) {
                checkedIds.add(Integer.valueOf(checkedList.keyAt(i)));
            }
        }
        return checkedIds;
    }

    /**
     * 선택 상태 확정 - 리스너에게 선택된 항목 ID 전달
     */
    public void confirmSelection() {
        ArrayList<Integer> checkedIds = new ArrayList<Integer>();
        SparseBooleanArray checkedList = this.getCheckedItems();
        for (int i = checkedList.size() - 1; i >= 0; i--) {
            if (checkedList.valueAt(i)) {
                checkedIds.add(Integer.valueOf(checkedList.keyAt(i)));
            }
        }
        // The listener is inherited from ListSelectionAdapter; with no listener the ids are
        // dropped, but the selection is still cleared below.
        if (this.listener != null) {
            this.listener.onSelectionDelete(checkedIds);
        }
        // Collapses the expanded row before clearChecked, whose notifyDataSetChanged then redraws
        // the list without the sentence section.
        this.expandedPosition = -1;
        this.clearChecked();
    }

    /**
     * 선택된 단어 삭제
     */
    public void deleteSelectedNotes() {
        ArrayList<Integer> checkedIds = new ArrayList<Integer>();
        SparseBooleanArray checkedList = this.getCheckedItems();
        for (int i = checkedList.size() - 1; i >= 0; i--) {
            if (checkedList.valueAt(i)) {
                checkedIds.add(Integer.valueOf(checkedList.keyAt(i)));
            }
        }
        // 먼저 from-highest-index to lowest-index 순서로 정렬
        Collections.sort(checkedIds);
        Collections.reverse(checkedIds);

        // 선택된 단어 삭제
        for (Integer index : checkedIds) {
            // Erasing runs from the highest position down, so if an erase shifts later notes
            // toward lower positions, it only moves positions already handled: for [7, 4, 2],
            // erasing 7 leaves 4 and 2 pointing at the same notes.
            noteBook.EraseNote(index);
        }

        // 삭제 후 노트북 저장
        noteBook.jBookSave();
        
        // Cleared because after erasing, the old expanded index may point to a different word or
        // past the end.
        this.expandedPosition = -1;

        this.clearChecked();
    }

    /**
     * 아이템 수 반환
     */
    @Override
    public int getCount() {
        // Row count comes from ShowSize; positions 0 to ShowSize-1 are then passed to the NoteBook
        // readers in getView.
        return this.noteBook.ShowSize();
    }

    /**
     * 선택된 항목 개수 반환
     */
    public int getCheckedCount() {
        // Equals the number of checked rows because setChecked never stores false.
        return this.checkedItems.size();
    }

    /**
     * 선택된 항목 SparseBooleanArray 반환
     */
    public SparseBooleanArray getCheckedItems() {
        // Returns the live array, not a copy; clearChecked swaps in a new instance, so a reference
        // held across that call goes stale.
        return this.checkedItems;
    }

    /**
     * 해당 위치의 아이템 반환
     */
    @Override
    public Object getItem(int position) {
        // The item is only the boxed position and holds no word data.
        return Integer.valueOf(position);
    }

    /**
     * 항목 ID 반환
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 아이템 뷰 생성 및 반환
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectWordAdapter.ViewHolder holder = null;
        // A null convertView means no recycled row is offered, so a new one is inflated and its
        // views are looked up once. Otherwise the holder saved in the tag is reused, and every
        // field below must be reset because it still shows the previous position.
        if (convertView == null) {
            // 레이아웃 인플레이션
            holder = new CollectWordAdapter.ViewHolder();
            // attachToRoot is false because the ListView adds the returned row itself; parent is
            // still passed so the root's layout params are resolved.
            convertView = this.inflater.inflate(R.layout.li_collect_item_u2, parent, false);

            // ViewHolder에 뷰 참조 저장
            holder.dateGroup = (ViewGroup) convertView.findViewById(R.id.dateGroup);
            holder.monthTextView = (TextView) convertView.findViewById(R.id.monthTextView);
            holder.dayMonthTextView = (TextView) convertView.findViewById(R.id.dayMonthTextView);
            holder.smallAboveTextView = (TextView) convertView.findViewById(R.id.smallAboveTextView);
            holder.wordTextView = (TextView) convertView.findViewById(R.id.wordTextView);
            holder.explanationTextView = (TextView) convertView.findViewById(R.id.explanationTextView);
            holder.explanationGroup = (ViewGroup) convertView.findViewById(R.id.explanationGroup);

            holder.collectTagImageView = (ImageView) convertView.findViewById(R.id.collectTagImageView);
            holder.sentenceGroup = (ViewGroup) convertView.findViewById(R.id.sentenceGroup);
            holder.sentenceTextView = (TextView) convertView.findViewById(R.id.sentenceTextView);
            holder.sentenceTranslationTextView = (TextView) convertView.findViewById(R.id.sentenceTranslationTextView);
            holder.wordFuriganaView = (FuriganaView) convertView.findViewById(R.id.word_furiganaView);
            holder.sentenceFuriganaView = (SentenceFuriganaView) convertView.findViewById(R.id.sentence_furiganaView);
            holder.labelSentence = (TextView) convertView.findViewById(R.id.label_sentence);
            holder.iconSentenceSound = (ImageView) convertView.findViewById(R.id.icon_sentence_sound);
            holder.wordToneContainer = (LinearLayout) convertView.findViewById(R.id.word_toneContainer);
            holder.wordToneOne = (ImageView) convertView.findViewById(R.id.word_toneOne);
            holder.wordToneTwo = (ImageView) convertView.findViewById(R.id.word_toneTwo);
            holder.leadingGroupExtraHeight = convertView.findViewById(R.id.leadingGroupExtraHeight);
            holder.leadingGroupLine = convertView.findViewById(R.id.leadingGroupLine);

            // Use the Japanese locale for these TextViews
            AppUtils.setTextLocaleSafe(holder.wordTextView, Locale.JAPANESE);
            AppUtils.setTextLocaleSafe(holder.smallAboveTextView, Locale.JAPANESE);
            AppUtils.setTextLocaleSafe(holder.sentenceTextView, Locale.JAPANESE);

            // The holder rides in the view tag, so the else branch recovers all view references
            // from a recycled row without findViewById.
            convertView.setTag(holder);
        } else {
            // 기존 ViewHolder 재사용
            holder = (CollectWordAdapter.ViewHolder) convertView.getTag();
        }

        // Note: 첫 항목과 이전 항목과 날짜가 다른 항목만 날짜 표시
        int firstItem = (position == 0) ? 1 : 0;

        // Defaults: hide the extra height, the tag and the line
        holder.leadingGroupExtraHeight.setVisibility(View.GONE);
        // Later branches only turn these views on, so without this reset a tag, line or extra
        // height from an earlier position would linger on a recycled row.
        holder.collectTagImageView.setVisibility(View.INVISIBLE);
        holder.leadingGroupLine.setVisibility(View.INVISIBLE);
        if(firstItem != 0){
            holder.dateGroup.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the date column's space, so the word column keeps
            // the same position whether or not a header shows.
            holder.dateGroup.setVisibility(View.INVISIBLE);
        }
        if (firstItem != 0) {
            // First item: show month and day
            Calendar calendar = Calendar.getInstance();
            // Timestamps are in seconds; the cast to long before multiplying by 1000 avoids int
            // overflow, e.g. 3,000,000 s becomes 3,000,000,000 ms, which is above the int maximum.
            int timeT = this.readTimestamp(position);
            calendar.setTimeInMillis((long)timeT * 1000L);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is the zero-based month.
            int month = calendar.get(Calendar.MONTH);
            // Calendar.getInstance uses the device's default time zone, so the shown day and the
            // day comparison below follow the phone's zone setting.
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // 센티넬 날짜 값은 비어 있는 것으로 처리
            if (isSentinelDate(timeT)) {
                // A sentinel timestamp blanks the month and day text but keeps the header visible,
                // leaving an empty slot.
                holder.monthTextView.setText("");
                holder.dayMonthTextView.setText("");
            } else {
                // MONTH is zero-based, so +1 gives the label: a MONTH of 0 shows 1月, and day 5
                // shows 05.
                holder.monthTextView.setText(String.format("%d月", month + 1));
                holder.dayMonthTextView.setText(String.format("%02d", day));
            }
            holder.dateGroup.setVisibility(View.VISIBLE);
        } else {
            // Compare current item's date with previous item's date
            int prevTimeT = this.readTimestamp(position - 1);
            Calendar prevCalendar = Calendar.getInstance();
            prevCalendar.setTimeInMillis((long)prevTimeT * 1000L);
            int prevYear = prevCalendar.get(Calendar.YEAR);
            int prevMonth = prevCalendar.get(Calendar.MONTH);
            int prevDay = prevCalendar.get(Calendar.DAY_OF_MONTH);

            // Both texts are filled even when the header ends up hidden, so a recycled row never
            // keeps another position's date.
            int timeT = this.readTimestamp(position);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis((long)timeT * 1000L);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            if (isSentinelDate(timeT)) {
                holder.monthTextView.setText("");
                holder.dayMonthTextView.setText("");
            } else {
                holder.monthTextView.setText(String.format("%d月", month + 1));
                holder.dayMonthTextView.setText(String.format("%02d", day));
            }

            // Rows share a header when year, month and day match in the local zone, and the time
            // of day is ignored, so 09:00 and 23:30 on one date group together. A changed date
            // also shows the extra height and the separator line to start a new group.
            if (prevYear == year && prevMonth == month && prevDay == day) {
                // same date -> hide the date group to avoid showing duplicated date
                holder.dateGroup.setVisibility(View.INVISIBLE);
                holder.leadingGroupExtraHeight.setVisibility(View.GONE);
                holder.leadingGroupLine.setVisibility(View.INVISIBLE);
            } else {
                // different date -> show date group
                holder.dateGroup.setVisibility(View.VISIBLE);
                holder.leadingGroupExtraHeight.setVisibility(View.VISIBLE);
                holder.leadingGroupLine.setVisibility(View.VISIBLE);
            }
        }

        // 확장된 항목 처리 - 설명 그룹 표시 전환
        if (position == this.expandedPosition) {
            holder.explanationGroup.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the explanation's space entirely, so collapsed rows are shorter than
            // the expanded one.
            holder.explanationGroup.setVisibility(View.GONE);
        }

        // 선택 모드 처리 - 체크 표시 업데이트
        if (this.selectionMode) {
            holder.collectTagImageView.setVisibility(View.INVISIBLE);
            // SparseBooleanArray.get returns false for absent positions, so unchecked rows keep
            // the tag invisible from the default above.
            if (this.checkedItems.get(position)) {
                holder.collectTagImageView.setVisibility(View.VISIBLE);
            }
        }

        // 단어와 설명 읽기
    String wordStruct = this.noteBook.ReadWord(position);
    String explainWord = this.noteBook.ReadDecryptExplain(position);

        // 단어에서 표시용 문자열과 키 추출
        String displayWord = AppUtils.splitBeforePipe(wordStruct);
        // The stored word string is split at a pipe: the part before it is shown, and the part
        // after it is the key that picks one of the three display cases below.
        String wordKey = AppUtils.splitAfterPipe(wordStruct);

        // 톤(악센트) 읽기
        String toneString = NoteBookManager.getToneLib().ReadTone(wordStruct);
        // Tones are looked up by the full stored word string, key included; an empty result hides
        // the whole tone container.
        if (TextUtils.isEmpty(toneString)) {
            holder.wordToneContainer.setVisibility(View.GONE);
        } else {
            // Tone icons for the tone string
            int[] toneResId = AppUtils.getToneDrawableIds(toneString, 0);
            
            // At most two tone icons are shown; any further ids in the array are not displayed.
            if (toneResId.length == 0) {
                // No tones parsed
                holder.wordToneContainer.setVisibility(View.GONE);
            } else if (toneResId.length == 1) {
                holder.wordToneContainer.setVisibility(View.VISIBLE);
                holder.wordToneOne.setVisibility(View.VISIBLE);
                holder.wordToneTwo.setVisibility(View.GONE);
                holder.wordToneOne.setImageResource(toneResId[0]);
            } else {
                holder.wordToneContainer.setVisibility(View.VISIBLE);
                holder.wordToneOne.setVisibility(View.VISIBLE);
                holder.wordToneTwo.setVisibility(View.VISIBLE);
                holder.wordToneOne.setImageResource(toneResId[0]);
                holder.wordToneTwo.setImageResource(toneResId[1]);
            }
        }
        
        // 기본적으로 후리가나 뷰 숨기기
        holder.wordFuriganaView.setVisibility(View.GONE);
        
        // When the key equals the whole stored string, the word is shown as plain text with no
        // reading above it.
        if (wordKey.equals(wordStruct)) {
            // 케이스 1: 키가 단어 전체와 같은 경우
            holder.smallAboveTextView.setVisibility(View.GONE);
            holder.wordTextView.setVisibility(View.VISIBLE);
            holder.wordFuriganaView.setVisibility(View.GONE);
            holder.wordTextView.setText(displayWord);
            holder.explanationTextView.setText(explainWord);
            
            // 톤 컨테이너의 상단 마진 초기화
            if (holder.wordToneContainer.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams toneParams = (LinearLayout.LayoutParams) holder.wordToneContainer.getLayoutParams();
                // Resets a margin that a recycled row may have got from the furigana case, where
                // the tones are lowered by half the ruby height.
                toneParams.topMargin = 0;
                holder.wordToneContainer.setLayoutParams(toneParams);
            }

        } else if (!AppUtils.isAsciiLetters(wordKey)) {
            // 케이스 2: 키가 알파벳이 아닌 경우
            holder.smallAboveTextView.setVisibility(View.GONE);
            holder.wordTextView.setVisibility(View.GONE);
            holder.wordFuriganaView.setVisibility(View.VISIBLE);

            // The furigana size passed to buildRuby is the ratio of two dimension resources,
            // truncated by the int cast, e.g. 51 px over 24 px is 2.125 and becomes 2.
            float furiganaRatio = activity.getResources().getDimension(R.dimen.zz_material_display1_34)
                / activity.getResources().getDimension(R.dimen.zz_material_display0_16);
            int furiganaSize = (int) furiganaRatio;
            String rubyMarkup = FuriganaUtils.buildRuby(furiganaSize, wordKey, displayWord);

            if (TextUtils.isEmpty(rubyMarkup) || !FuriganaUtils.isValidRubyMarkup(rubyMarkup)) {
                // Falls back to a single ruby group that spans the whole word, written as
                // {display;key}, when buildRuby returns nothing usable.
                rubyMarkup = "{" + displayWord + ";" + wordKey + "}";
            }
            
            TextPaint wordPaint = holder.wordTextView.getPaint();
            // Text metrics come from the hidden wordTextView's paint, so the furigana word is
            // sized like the plain word in the other cases.
            holder.wordFuriganaView.setRubyText(wordPaint, rubyMarkup, -1, -1);
            
            // 후리가나 높이에 맞춰 톤 컨테이너 위치 조정
            if (holder.wordToneContainer.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams toneParams = (LinearLayout.LayoutParams) holder.wordToneContainer.getLayoutParams();
                float rubyHeight = holder.wordFuriganaView.getFuriganaHeight();
                // Lowers the tones by half the ruby height, rounded, e.g. a 23 px ruby gives 11.5,
                // which rounds to a 12 px margin.
                toneParams.topMargin = Math.round(rubyHeight / 2.0f);
                holder.wordToneContainer.setLayoutParams(toneParams);
            }

            holder.explanationTextView.setText(explainWord);

        } else {
            // 케이스 3: 키가 알파벳인 경우
            holder.smallAboveTextView.setVisibility(View.VISIBLE);
            holder.wordTextView.setVisibility(View.VISIBLE);
            holder.wordFuriganaView.setVisibility(View.GONE);
            // An ASCII-letter key is shown as small text above the word instead of ruby, and the
            // tone icons are hidden in this case even when ReadTone returned some.
            holder.smallAboveTextView.setText(wordKey);
            holder.wordTextView.setText(displayWord);
            holder.wordToneContainer.setVisibility(View.GONE);
            
            holder.explanationTextView.setText(explainWord);

        }

        // 샘플 문장 처리 - 현재 지정된 경우만
        holder.sentenceGroup.setVisibility(View.GONE);
        // Only the expanded row gets the sentence section; other rows keep it GONE from the line
        // above, which also leaves any old click listener unreachable.
        if (position == this.expandedPosition) {
            // 예문과 번역 조회
            String[] resultArray = LibaryHolder.lookupExplainPair(wordStruct);
            if (resultArray != null) {
                String sampleToken = resultArray[0]; // 샘플 문장
                String sampleInterpretation = resultArray[1]; // 번역
                // resultArray holds the sample at index 0 and its translation at index 1; an empty
                // sample or the "=" marker counts as no sentence and leaves the section hidden, as
                // does a null pair.
                if (sampleToken.length() > 0 && !sampleToken.equals("=")) {
                    // 번역 텍스트 설정
                    holder.sentenceGroup.setVisibility(View.VISIBLE);
                    holder.sentenceTranslationTextView.setText(sampleInterpretation);

                    // 예문의 후리가나 표기 확인 및 처리
                    String sampleRubyMarkup = ExpEncodeHolder.lookupExplain(sampleToken);
                    // The furigana path is taken only when the sample has valid ruby markup;
                    // otherwise the plain TextView with HTML highlighting is used.
                    if (!TextUtils.isEmpty(sampleRubyMarkup) && FuriganaUtils.isValidRubyMarkup(sampleRubyMarkup)) {
                        // 샘플 문장에 후리가나 표기 있음 - 후리가나 뷰 사용
                        // Hide the standard sentence TextView when we show furigana
                        holder.sentenceTextView.setVisibility(View.GONE);
                        holder.sentenceFuriganaView.setVisibility(View.VISIBLE);
                        
                        // 표시용 샘플 문장 구성
                        String displaySample = FuriganaUtils.simplifyRubyMarkup(sampleRubyMarkup);
                        // Metrics come from the hidden sentenceTextView, so the furigana sentence
                        // uses the same text size as the plain one.
                        TextPaint sentencePaint = holder.sentenceTextView.getPaint();
                        
                        // 예문 내 강조 범위 계산
                        int[] explanationRange = FuriganaUtils.findAnnotationRange(
                            displayWord, wordKey, sampleToken, sampleRubyMarkup);
                        // Use the simplified markup only when it is valid
                        if (FuriganaUtils.isValidRubyMarkup(displaySample)) {
                            // The highlight range is computed from the word, its key, the sample
                            // and the original markup, then applied to whichever markup is drawn;
                            // the simplified form is preferred when it still validates.
                            holder.sentenceFuriganaView.setRubyText(sentencePaint, displaySample,
                                    explanationRange[0], explanationRange[1]);
                        } else {
                            holder.sentenceFuriganaView.setRubyText(sentencePaint, sampleRubyMarkup,
                                    explanationRange[0], explanationRange[1]);
                        }                     
                        // 후리가나 뷰 높이 가져오기
                        int furiganaHeight = (int) holder.sentenceFuriganaView.getFuriganaHeight();
                        
                        // 라벨 위치 조정 (샘플 라벨)
                        LinearLayout.LayoutParams labelParams = 
                            (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
                        // The sentence label is lowered by the ruby height; on API 14 and above
                        // one extra pixel is added, e.g. a height of 20 gives a margin of 21.
                        if (Build.VERSION.SDK_INT >= 14) {
                            labelParams.topMargin = furiganaHeight + 1;
                        } else {
                            labelParams.topMargin = furiganaHeight;
                        }
                        holder.labelSentence.setLayoutParams(labelParams);
                        
                        // 아이콘 위치 조정 (발음 아이콘)
                        LinearLayout.LayoutParams iconParams = 
                            (LinearLayout.LayoutParams) holder.iconSentenceSound.getLayoutParams();
                        // The icon margin is its normal dimension plus the ruby height, e.g. 8 +
                        // 20 = 28 px; the plain branch below restores the dimension alone.
                        iconParams.topMargin = (int) activity.getResources()
                            .getDimension(R.dimen.wordList_ic_sound_margin_top) + furiganaHeight;
                        holder.iconSentenceSound.setLayoutParams(iconParams);
                        
                        
                    } else {
                        // 샘플 문장에 후리가나 없음 - 일반 TextView 사용
                        holder.sentenceTextView.setVisibility(View.VISIBLE);
                        holder.sentenceFuriganaView.setVisibility(View.GONE);
                        
                        // 라벨과 아이콘을 원래 위치로 복원
                        LinearLayout.LayoutParams labelParams = 
                            (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
                        // Both margins are restored because a recycled row may still carry the
                        // furigana offsets.
                        labelParams.topMargin = 0;
                        holder.labelSentence.setLayoutParams(labelParams);
                        
                        LinearLayout.LayoutParams iconParams = 
                            (LinearLayout.LayoutParams) holder.iconSentenceSound.getLayoutParams();
                        iconParams.topMargin = (int) activity.getResources()
                            .getDimension(R.dimen.wordList_ic_sound_margin_top);
                        holder.iconSentenceSound.setLayoutParams(iconParams);
                        
                        // Html 지원을 통한 샘플 문장 초기화 (강조 표시)
                        String highlight = AppUtils.highlightMatch(displayWord, wordKey, sampleToken);
                        // highlightMatch builds HTML from the word, its key and the sample;
                        // Html.fromHtml turns it into styled text.
                        holder.sentenceTextView.setText(Html.fromHtml(highlight));
                    }
                    
                    // 샘플 문장 클릭 리스너 설정
                    holder.sentenceGroup.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // Clicking anywhere in the sentence group plays the sample through
                            // AppCacheManager; the listener is replaced on each bind that has a
                            // sample, so it refers to the sample of the row last bound.
                            AppCacheManager.getInstance().play(sampleToken);
                        }
                    });
                }
            }
        }

        return convertView;
    }

    /**
     * 날짜 없음을 나타내는 센티넬 타임스탬프인지 확인
     */
    private boolean isSentinelDate(int timestamp) {
        // Compares against one fixed timestamp that stands for no real date; any other value,
        // including 0, is shown as a date. In mode 2 the value checked is the larger of the two
        // times.
        if (timestamp == 1388505600) {
            return true;
        }
        return false;
    }

    /**
     * 선택 상태 초기화 - 모든 항목 선택 해제
     */
    public void clearChecked() {
        // Replaces the array instead of clearing it, so references taken from getCheckedItems keep
        // the old checks; notifyDataSetChanged then redraws the rows without tags.
        this.checkedItems = new SparseBooleanArray();
        this.notifyDataSetChanged();
    }

    /**
     * 특정 위치의 아이템 선택 상태 설정
     */
    public void setChecked(int position, boolean value) {
        if (value) {
            // Unchecking deletes the key rather than storing false, which keeps the size equal to
            // the checked count.
            this.checkedItems.put(position, value);
        } else {
            this.checkedItems.delete(position);
        }
        this.notifyDataSetChanged();
    }

    /**
     * NoteBook 설정
     */
    public void setNoteBook(NoteBook noteBook) {
        // Swaps the data source without notifying the list, so rows already on screen keep their
        // old contents until the next refresh.
        this.noteBook = noteBook;
    }

    /**
     * 디스플레이 모드 설정 (0=복습 시간, 1=ReadAnyTimeT, 2=둘 중 큰 값)
     */
    public void setDisplayMode(int mode) {
        // Values other than 0, 1 and 2 are ignored and the previous mode stays; the list is not
        // refreshed here.
        if (mode == 0 || mode == 1 || mode == 2) {
            this.displayMode = mode;
        }
    }

    /**
     * 선택된 항목 ID를 리스너에게 보고
     */
    public void reportSelectedIds() {
        ArrayList<Integer> checkedIds = new ArrayList<Integer>();
        SparseBooleanArray checkedList = this.getCheckedItems();
        for (int i = checkedList.size() - 1; i >= 0; i--) {
            if (checkedList.valueAt(i)) {
                checkedIds.add(Integer.valueOf(checkedList.keyAt(i)));
            }
        }
        if (this.listener != null) {
            // Same flow as confirmSelection, but reports to onSelectionCollect: descending ids
            // first, then collapse and clear.
            this.listener.onSelectionCollect(checkedIds);
        }
        this.expandedPosition = -1;
        this.clearChecked();
    }

    /**
     * 특정 위치의 아이템 선택 상태 토글
     */
    public void toggleChecked(int position) {
        // Absent positions read as false, so the first toggle checks a row and the second deletes
        // its key.
        this.setChecked(position, !this.checkedItems.get(position));
    }

    /**
     * 디스플레이 모드에 따라 타임스탬프 읽기
     */
    private int readTimestamp(int index) {
        // The default branch covers mode 1 and any other value that displayMode may hold.
        switch (this.displayMode) {
            case 0: // 복습 시간
                return this.noteBook.ReadReciteTimeT(index);
            case 2: // 복습 시간과 ReadAnyTimeT 중 큰 값
                int reciteTime = this.noteBook.ReadReciteTimeT(index);
                int startTime = this.noteBook.ReadAnyTimeT(index);
                // Mode 2 takes the later of the two times, e.g. a recite time of 1500 and an
                // any-time of 1200 return 1500.
                return reciteTime > startTime ? reciteTime : startTime;
            case 1: // 기본값
            default:
                return this.noteBook.ReadAnyTimeT(index);
        }
    }
}
