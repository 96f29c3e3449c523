/*
 * Binds the rows of a word list to entries that a NoteBook returns by position, so setNoteBook has
 * to be called before the list asks for its count. Each row shows the lesson name and a header
 * where the lesson changes. It also shows the word with its reading, as furigana, as letters above
 * the word or not at all, and tone icons. At most one row, expandedPosition, is expanded; it shows
 * its explanation and an example sentence that plays audio when tapped. In selection mode a
 * SparseBooleanArray keyed by position tracks checked rows, and submitSelected or deleteSelected
 * hand those positions to the inherited listener and then reset both the expansion and the checks.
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
import java.util.Locale;

public class WordListAdapter extends ListSelectionAdapter {

    /**
     * Caches a row's child views in the row's tag, so a recycled row is rebound without repeating
     * the findViewById lookups.
     */
    private class ViewHolder {
        ViewGroup dateGroup;
        TextView stageNameTextView;
        TextView smallAboveTextView;
        TextView wordTextView;

        View explanationGroup;
        TextView explanationTextView;
        ImageView collectTagImageView;

        ViewGroup sentenceGroup;
        TextView sentenceTextView;
        TextView sentenceTranslationTextView;

        FuriganaView wordFuriganaView;
        SentenceFuriganaView sentenceFuriganaView;
        TextView labelSentence;
        ImageView iconSentenceSound;

        LinearLayout wordToneContainer;
        ImageView wordToneOne;
        ImageView wordToneTwo;

        //新课程第一个卡片上方的增高高度
        View leadingGroupExtraHeight;
        View leadingGroupLine;
    }

    private Activity activity;
	private LayoutInflater inflater;
	private NoteBook noteBook;
	/**
	 * Position of the single expanded row, or -1 when no row is expanded; getView compares every
	 * position against it.
	 */
	public int expandedPosition;
	/**
	 * When true, checked rows show the collect tag image; it is only read during binding, so a
	 * change appears after the next notifyDataSetChanged.
	 */
	public boolean selectionMode;
	/**
	 * Maps a row position to true for checked rows only, because setItemChecked deletes unchecked
	 * keys. clearChecked swaps in a new object, so a reference taken earlier from getCheckedItems
	 * no longer follows the selection.
	 */
	private SparseBooleanArray checkedItems;
    public WordListAdapter(Activity activity, ListView listView) {
		inflater = LayoutInflater.from(activity);
        selectionMode = false;
		expandedPosition = -1;
        checkedItems = new SparseBooleanArray();
        this.activity = activity;
	}

    private void clearExpandedPosition() {
        expandedPosition = -1;
    }

    /**
     * Collects the checked positions, passes them to the listener if one is set, then collapses
     * the expanded row and clears all checks. The listener runs before the reset, so the adapter's
     * selection is still intact while it runs.
     */
    public void deleteSelected() {
		ArrayList<Integer> data = new ArrayList<>();
		SparseBooleanArray checkedItems = getCheckedItems();
		// SparseBooleanArray keeps its keys ascending, so walking the indices backwards gives
		// descending positions: checked rows 2, 5 and 7 give [7, 5, 2].
		for (int i = checkedItems.size() - 1; i >= 0; i--) {
			if (checkedItems.valueAt(i)) {
				data.add(checkedItems.keyAt(i));
			}
		}
		if (listener != null) {
			listener.onSelectionDelete(data);
		}
        clearExpandedPosition();
		clearChecked();
    }

	public int getCheckedCount() {
		// Equals the number of checked rows only because unchecked positions are removed rather
		// than stored as false.
		return checkedItems.size();
	}

	public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    /**
     * Same descending walk as deleteSelected, but it neither notifies the listener nor clears the
     * selection.
     */
    public ArrayList<Integer> getCheckedIds() {
        ArrayList<Integer> data = new ArrayList<>();
        SparseBooleanArray checkedItems = getCheckedItems();
        for (int i = checkedItems.size() - 1; i >= 0; i--) {
            if (checkedItems.valueAt(i)) {
                data.add(checkedItems.keyAt(i));
            }
        }
        return data;
    }

	@Override
	public int getCount() {
		// Throws NullPointerException if setNoteBook has not been called yet.
		return noteBook.ShowSize();
	}

	@Override
	public Object getItem(int position) {
		// Item and id are both just the position, so rows are addressed purely by their NoteBook
		// index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		View row = convertView;
		// A row is inflated only when no recycled view is offered, and its holder is stored in the
		// tag for later reuse.
		if (row == null) {
			holder = new ViewHolder();

			row = inflater.inflate(R.layout.li_video_word_item, parent, false);

            holder.dateGroup = (ViewGroup) row.findViewById(R.id.dateGroup);

			holder.stageNameTextView = (TextView) row.findViewById(R.id.stageNameTextView);
            holder.smallAboveTextView = (TextView) row.findViewById(R.id.smallAboveTextView);
			holder.wordTextView = (TextView) row.findViewById(R.id.wordTextView);
			holder.explanationTextView = (TextView) row.findViewById(R.id.explanationTextView);
            holder.explanationGroup = (ViewGroup) row.findViewById(R.id.explanationGroup);
			holder.collectTagImageView = (ImageView) row.findViewById(R.id.collectTagImageView);

			holder.sentenceGroup = (ViewGroup) row.findViewById(R.id.sentenceGroup);
			holder.sentenceTextView = (TextView) row.findViewById(R.id.sentenceTextView);
			holder.sentenceTranslationTextView = (TextView) row.findViewById(R.id.sentenceTranslationTextView);

            holder.wordFuriganaView = (FuriganaView) row.findViewById(R.id.word_furiganaView);
            holder.sentenceFuriganaView = (SentenceFuriganaView) row.findViewById(R.id.sentence_furiganaView);
			holder.labelSentence = (TextView) row.findViewById(R.id.label_sentence);
			holder.iconSentenceSound = (ImageView) row.findViewById(R.id.icon_sentence_sound);

			holder.wordToneContainer = (LinearLayout)row.findViewById(R.id.word_toneContainer);
			holder.wordToneOne = (ImageView)row.findViewById(R.id.word_toneOne);
			holder.wordToneTwo = (ImageView)row.findViewById(R.id.word_toneTwo);

            holder.leadingGroupExtraHeight = row.findViewById(R.id.leadingGroupExtraHeight);
            holder.leadingGroupLine = row.findViewById(R.id.leadingGroupLine);

			// The Japanese locale is set once at inflation on the views that show Japanese text;
			// the setting stays with the view when it is recycled.
			AppUtils.setTextLocaleSafe(holder.wordTextView,Locale.JAPANESE);
			AppUtils.setTextLocaleSafe(holder.smallAboveTextView,Locale.JAPANESE);
			AppUtils.setTextLocaleSafe(holder.sentenceTextView,Locale.JAPANESE);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

        boolean isFirstItem = (position == 0);

        // Defaults are reset on every bind, because a recycled row keeps the visibility left from
        // the position it showed before.
        holder.leadingGroupExtraHeight.setVisibility(View.GONE);
        holder.collectTagImageView.setVisibility(View.INVISIBLE);
        holder.leadingGroupLine.setVisibility(View.INVISIBLE);
        if(true == isFirstItem) {
            holder.dateGroup.setVisibility(View.VISIBLE);
        } else {
            holder.dateGroup.setVisibility(View.INVISIBLE);
        }

        int lessonNo = noteBook.ReadLesson(position);
		String lessonName = noteBook.ScheduleLessonName(lessonNo);
        // Names of three or more characters are broken onto lines. The newline before the last
        // character goes in first, so index 1 is still correct for the second insert: ABCD becomes
        // ABC\nD and then A\nBC\nD.
        int lessonNameLength = lessonName.length();
        if(lessonNameLength >= 3) {
            StringBuffer lessonNameBuffer = new StringBuffer(lessonName);
            lessonNameBuffer.insert(lessonNameLength - 1, "\n");
            lessonNameBuffer.insert(1, "\n");
            lessonName = lessonNameBuffer.toString();
            holder.stageNameTextView.setText(lessonName);
        } else {
            holder.stageNameTextView.setText(lessonName);
        }
        // The header group shows on the first row and wherever the lesson differs from the
        // previous row's. Only that second case also shows the extra height and the divider line;
        // the first row keeps them hidden from the reset above.
        if(true == isFirstItem) {
            Calendar calendar = Calendar.getInstance();
            long ts = noteBook.ReadAnyTimeT(position) * 1000L;
            calendar.setTimeInMillis(ts);
            holder.dateGroup.setVisibility(View.VISIBLE);
        }
        else if(noteBook.ReadLesson(position-1) == noteBook.ReadLesson(position)) {
            holder.dateGroup.setVisibility(View.INVISIBLE);
            holder.leadingGroupExtraHeight.setVisibility(View.GONE);
            holder.leadingGroupLine.setVisibility(View.INVISIBLE);
        } else {
            holder.dateGroup.setVisibility(View.VISIBLE);
            holder.leadingGroupExtraHeight.setVisibility(View.VISIBLE);
            holder.leadingGroupLine.setVisibility(View.VISIBLE);
        }
        // Only the expanded row shows its explanation; every other row hides it, including a
        // recycled row that was expanded before.
        if (position == expandedPosition) {
            holder.explanationGroup.setVisibility(View.VISIBLE);
        }
        else {
            holder.explanationGroup.setVisibility(View.GONE);
        }

        // In selection mode the collect tag marks checked rows; outside selection mode it stays
        // invisible from the reset above.
        if (selectionMode) {
            holder.collectTagImageView.setVisibility(View.INVISIBLE);
            if (checkedItems.get(position)) {
                holder.collectTagImageView.setVisibility(View.VISIBLE);
            }
        }

        String csv = noteBook.ReadWord(position);
		String explain = noteBook.ReadDecryptExplain(position);

		// csv holds the word and its reading separated by a pipe; the two parts feed the display
		// and ruby markup, while the tone lookup uses the full string.
		String word = AppUtils.splitBeforePipe(csv);
		String kana = AppUtils.splitAfterPipe(csv);

		//设置单词声调图片，两个 ImageView(可能)
		String tone = NoteBookManager.getToneLib().ReadTone(csv);
		if(TextUtils.isEmpty(tone)) {
			holder.wordToneContainer.setVisibility(View.GONE);
		} else {
			// At most two tone images are shown and any ids after the second are ignored; an empty
			// result hides the container just as a missing tone does.
			int[] toneDrawableIds = AppUtils.getToneDrawableIds(tone,0);
			if(toneDrawableIds.length == 0) {
				holder.wordToneContainer.setVisibility(View.GONE);
			} else if(toneDrawableIds.length == 1) {
				holder.wordToneContainer.setVisibility(View.VISIBLE);
				holder.wordToneOne.setVisibility(View.VISIBLE);
				holder.wordToneTwo.setVisibility(View.GONE);
				holder.wordToneOne.setImageResource(toneDrawableIds[0]);
			} else {
				holder.wordToneContainer.setVisibility(View.VISIBLE);
				holder.wordToneOne.setVisibility(View.VISIBLE);
				holder.wordToneTwo.setVisibility(View.VISIBLE);
				holder.wordToneOne.setImageResource(toneDrawableIds[0]);
				holder.wordToneTwo.setImageResource(toneDrawableIds[1]);
			}
		}


        //假名与单词一致，只显示假名就可以
        holder.wordTextView.setText(word);
        holder.wordFuriganaView.setVisibility(View.GONE);
        // When kana equals the whole csv string, the word is shown as plain text without a
        // reading. The tone margin is reset to zero here because a recycled row keeps whatever
        // offset the furigana branch set.
        if (kana.equals(csv)) {
			holder.smallAboveTextView.setVisibility(View.GONE);
			holder.wordTextView.setVisibility(View.VISIBLE);
			holder.wordFuriganaView.setVisibility(View.GONE);
			holder.wordTextView.setText(word);
			holder.explanationTextView.setText(explain);
			if(holder.wordToneContainer.getVisibility() == View.VISIBLE) {
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.wordToneContainer.getLayoutParams();
				llp.topMargin = 0;
				holder.wordToneContainer.setLayoutParams(llp);
			}

		}
        else {
			// Readings that are not ASCII letters are drawn as furigana over the word; ASCII
			// readings are printed in a small line above the word, with the tone icons hidden.
			if (!AppUtils.isAsciiLetters(kana)) {
				holder.smallAboveTextView.setVisibility(View.GONE);
				holder.wordTextView.setVisibility(View.GONE);
				holder.wordFuriganaView.setVisibility(View.VISIBLE);

				float wordBookWordFontSize = activity.getResources()
						.getDimension(R.dimen.zz_material_display1_34);
				float kanaFontSize = activity.getResources().getDimension(R.dimen.zz_material_display0_16);
				// Ratio of the word size to the reading size, truncated to int before it goes to
				// buildRuby: sizes of 68px and 32px give 2.125, so 2.
				int scale = (int) (wordBookWordFontSize / kanaFontSize);
				String rubyMarkup = FuriganaUtils.buildRuby(scale, kana, word);
				// If buildRuby gives nothing usable, one ruby group annotates the whole word with
				// the whole reading instead.
				if (TextUtils.isEmpty(rubyMarkup) || !FuriganaUtils.isValidRubyMarkup(rubyMarkup)) {
					rubyMarkup = "{" + word + ";" + kana + "}";
				}
				TextPaint paint = holder.wordTextView.getPaint();
				// The word view gets -1 for both range arguments, while the sentence view below
				// gets a range from findAnnotationRange.
				holder.wordFuriganaView.setRubyText(paint, rubyMarkup, -1, -1);
				if(holder.wordToneContainer.getVisibility() == View.VISIBLE) {
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.wordToneContainer.getLayoutParams();
					// Tone icons move down by half the furigana height, rounded: a height of 15px
					// gives a margin of 8.
					llp.topMargin = Math.round(holder.wordFuriganaView.getFuriganaHeight() / 2.0F);
					holder.wordToneContainer.setLayoutParams(llp);
				}
			} else {
				//假名用英文表示
				//上面显示英文字母，下面显示单词
				holder.smallAboveTextView.setVisibility(View.VISIBLE);
				holder.wordTextView.setVisibility(View.VISIBLE);
				holder.wordFuriganaView.setVisibility(View.GONE);

                holder.smallAboveTextView.setText(kana);
                holder.wordTextView.setText(word);
				holder.wordToneContainer.setVisibility(View.GONE);
			}
            holder.explanationTextView.setText(explain);
		}

        // Hidden by default; shown only on the expanded row when its pair has a sentence that is
        // neither empty nor "=".
        holder.sentenceGroup.setVisibility(View.GONE);
        if (position == expandedPosition) {
            // [0] 例句, [1] 翻译
            String[] sentencePair = LibaryHolder.lookupExplainPair(csv);
            if (sentencePair != null) {
                final String explainKey = sentencePair[0];
                String explainValue = sentencePair[1];
                if (explainKey.length() > 0 && !explainKey.equals("=")) {
					holder.sentenceGroup.setVisibility(View.VISIBLE);
					holder.sentenceTranslationTextView.setText(explainValue);

					String sentenceMarkup = ExpEncodeHolder.lookupExplain(explainKey);
					// Without valid ruby markup, the plain TextView shows the sentence with the
					// word highlighted through HTML. The label and sound icon margins fall back to
					// their base values, overwriting any furigana offset left on a recycled row.
					if(TextUtils.isEmpty(sentenceMarkup) || !FuriganaUtils.isValidRubyMarkup(sentenceMarkup)) {
						holder.sentenceTextView.setVisibility(View.VISIBLE);
						holder.sentenceFuriganaView.setVisibility(View.GONE);

						LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
						llp.topMargin = 0;
						holder.labelSentence.setLayoutParams(llp);
						LinearLayout.LayoutParams llpSoundIcon = (LinearLayout.LayoutParams) holder.iconSentenceSound.getLayoutParams();
						llpSoundIcon.topMargin = (int)activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
						holder.iconSentenceSound.setLayoutParams(llpSoundIcon);

						String newExp = AppUtils.highlightMatch(word, kana, explainKey);
						holder.sentenceTextView.setText(Html.fromHtml(newExp));
					} else {
						holder.sentenceTextView.setVisibility(View.GONE);
						holder.sentenceFuriganaView.setVisibility(View.VISIBLE);

						// The simplified markup is used when it is still valid and the original
						// markup otherwise; both get the same range from findAnnotationRange.
						String simpleRubyMarkup = FuriganaUtils.simplifyRubyMarkup(sentenceMarkup);
						TextPaint paint = holder.sentenceTextView.getPaint();
						int[] range = FuriganaUtils.findAnnotationRange(word, kana, explainKey,sentenceMarkup);
						if(FuriganaUtils.isValidRubyMarkup(simpleRubyMarkup)) {
							holder.sentenceFuriganaView.setRubyText(paint, simpleRubyMarkup, range[0], range[1]);
						} else {
							holder.sentenceFuriganaView.setRubyText(paint, sentenceMarkup, range[0], range[1]);
						}

						// The label and the sound icon are pushed down by the furigana height,
						// with one extra pixel for the label from API 14 on.
						int furiganaHeight = (int)(holder.sentenceFuriganaView.getFuriganaHeight());
						LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							llp.topMargin = furiganaHeight + 1;
						} else {
							llp.topMargin = furiganaHeight;
						}
						holder.labelSentence.setLayoutParams(llp);
						LinearLayout.LayoutParams llpSoundIcon = (LinearLayout.LayoutParams) holder.iconSentenceSound.getLayoutParams();
						llpSoundIcon.topMargin = (int)activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top) + furiganaHeight;
						holder.iconSentenceSound.setLayoutParams(llpSoundIcon);
					}

					// The click listener is replaced on every bind and captures this row's
					// sentence key, so a tap plays audio for that sentence through
					// AppCacheManager.
					holder.sentenceGroup.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppCacheManager.getInstance().play(explainKey);
						}
					});
                }
            }

		}



		return row;
	}

	/**
	 * Replaces the map with a new one and rebinds every row, so all check marks disappear.
	 */
	public void clearChecked() {
		checkedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	/**
	 * Only true is stored and unchecking deletes the key, which keeps getCheckedCount accurate;
	 * each call triggers a full rebind.
	 */
	public void setItemChecked(int position, boolean value) {
        if (value) {
            checkedItems.put(position, value);
        } else {
            checkedItems.delete(position);
        }
        notifyDataSetChanged();
	}

    /**
     * Does not call notifyDataSetChanged itself, so swapping the notebook on a visible list
     * redraws nothing until the next rebind.
     */
    public void setNoteBook(NoteBook noteBook) {
		this.noteBook = noteBook;
	}

    /**
     * Same flow as deleteSelected, but the positions are reported through onSelectionCollect.
     */
    public void submitSelected() {
		ArrayList<Integer> data = new ArrayList<>();
		SparseBooleanArray checkedItems = getCheckedItems();
		for (int i = checkedItems.size() - 1; i >= 0; i--) {
			if (checkedItems.valueAt(i)) {
				data.add(checkedItems.keyAt(i));
			}
		}
		if (listener != null) {
			listener.onSelectionCollect(data);
		}
        clearExpandedPosition();
		clearChecked();
    }

	public void toggleChecked(int position) {
		// get returns false for a position that is absent, so an unchecked row becomes checked and
		// a checked row is removed.
		setItemChecked(position, !checkedItems.get(position));
	}
}
