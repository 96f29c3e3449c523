/*
 * Runs a handwriting drill inside an Android dialog. The Builder's word list is expanded and
 * possibly shuffled, then each word's kana are loaded one at a time into a HandWritingView pad.
 * Results from the pad arrive through the EventBus onEvent callbacks. A correct character is
 * shrunk into a thumbnail and kept in bitmapCache under its character index, and the settle events
 * route through onStrokeFinished into either the translate flow or the pronounce flow. Both flows
 * move on to the next unwritten character until the word is complete, then to the next word, and
 * each finished word's position is saved in UserPrefs. Completing the last word posts a
 * StepCompletedEvent, and every exit ends in dismissAndReset, which frees the bitmaps and
 * unregisters from EventBus.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.ClickListeners;

import de.greenrobot.event.EventBus;
import lib.helper.app.cache.AppCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class HandWritingDialog implements View.OnClickListener {
    public static final int MODE_TRANSLATE = 0;//翻译模式
    public static final int MODE_PRONOUNCE = 1;//听音模式

    /**
     * Holds every setting; this class only reads it, for the mode, the ids and the word list.
     */
    private final Builder builder;
    private HandWritingView writingPad;
    private Dialog dialog;
    private TextView hintTextView;

    private FrameLayout button1Layout, button2Layout, button3Layout, button4Layout;
    private ImageView button1Icon, button2Icon, button3Icon, button4Icon;
    private RecyclerView smallIconList;
    private KanaAdapter smallIconAdapter;

    private List<WordList.WordItem> words; //要学习的所有单词
    private List<KanaRepository.KanaInfo> characters;//当前单词的字符列表
    /**
     * Drawable id for each character of the current word, in the same order as characters; this
     * same list object is passed to KanaAdapter, so it is cleared and refilled in place.
     */
    private List<Integer> iconResIds;

    /**
     * Thumbnail of each correctly written character of the current word, keyed by character index;
     * its key count is compared with characters.size() to decide whether the word is done.
     * dismissAndReset sets it to null.
     */
    private ArrayMap<Integer, Bitmap> bitmapCache;

    private int wordIndex = 0;
    private int charIndex = 0;
    /**
     * True while the pad background shows the kana template rather than the dotted cross; the hint
     * button toggles it and restoreStrokeBackground resets it per mode.
     */
    private boolean strokeHintShown = false;
    /**
     * Divisor applied to the pad size for thumbnails, snapshot blocks and the signature; with 3, a
     * 900x600 pad gives 300x200 thumbnails.
     */
    private int thumbnailScale = 3;

    protected HandWritingDialog(Builder builder) {
        this.builder = builder;
        // Registration starts here, so events can arrive before show(); dismissAndReset is the
        // only place that unregisters.
        EventBus.getDefault().register(this);
    }

    private int loadSavedWordIndex() {
        // The stored value is one past the last finished word (see saveProgress); clamping keeps
        // an oversized value inside the list, e.g. 12 saved for 10 words becomes 9. Needs words to
        // be non-empty.
        return Math.min(UserPrefs.getHandWritingWordPosition(buildProgressKey(builder.sectionId, builder.unitId)), words.size() - 1);
    }

    private String buildProgressKey(int planId, int unitId) {
        // Called with sectionId as the first argument; sectionId 3 and unitId 7 give "_3_7".
        return String.format("_%d_%d", planId, unitId);
    }

    /**
     * Joins the cached thumbnails left to right into one strip, one block of the pad size divided
     * by thumbnailScale per cached entry, optionally framed, then stamps the signature and the
     * author name. Example: a 900x600 pad with three thumbnails gives 300x200 blocks and a 900x200
     * strip, or 916x216 with the 8 px border on each side.
     */
    private Bitmap createSnapshot(boolean isWithFrame) {
        Bitmap result;

        int shadow = 0;
        int border = 0;
        int endX;
        int endY;

        int eachBlockWidth = writingPad.getWidth() / thumbnailScale;
        int eachBlockHeight = writingPad.getHeight() / thumbnailScale;

        int blocks = bitmapCache.size();
        int totalBlockWidth = blocks * eachBlockWidth;

        int totalBlockHeight = eachBlockHeight;

        Canvas canvas;
        if (isWithFrame) {
            // Fixed at 1, so the border is 8 px and the shadow 4 px whatever the screen density.
            final float density = 1.0f;
            border = (int) (8 * density);
            shadow = (int) (4 * density);
            result = Bitmap.createBitmap(totalBlockWidth + border * 2, totalBlockHeight + border * 2, Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setShadowLayer(shadow * density, shadow * density / 2, shadow * density / 2, Color.GRAY);
            canvas = new Canvas(result);
            canvas.drawColor(builder.context.getResources().getColor(R.color.wechat_circle_bg_color));
            canvas.drawRect(border, border, border + totalBlockWidth, border + totalBlockHeight, p);
        } else {
            result = Bitmap.createBitmap(totalBlockWidth, totalBlockHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(result);
        }
        int startX = border;
        int startY = border;
        endX = startX + (eachBlockWidth);
        endY = startY + (eachBlockHeight);

        Rect src = new Rect();
        Rect dst = new Rect();
        // Keys are looked up as 0..size-1; a null entry is skipped and, since beginX only advances
        // after a draw, it leaves no gap in the strip.
        int wordPart = blocks;//显示所有字符的位置
        int beginX = startX, beginY = startY;
        int bx = 0, by = 0;

        for (int i = 0; i < wordPart; i++) {

            if (bitmapCache.get(i) == null) continue;
            // The source rectangle is taken from the first non-null thumbnail and reused for every
            // later one.
            if (bx == 0 || by == 0) {
                bx = bitmapCache.get(i).getWidth();
                by = bitmapCache.get(i).getHeight();
                src.set(0, 0, bx, by);
            }

            dst.set(beginX, beginY, endX, endY);
            canvas.drawBitmap(bitmapCache.get(i), src, dst, null);

            beginX = endX;
            endX += eachBlockWidth;
        }
        // The signature sits 8% in from the left and 83% down the first block, e.g. at (24, 166)
        // in an unframed 300x200 block.
        drawSignature(result, startX + (int) (eachBlockWidth * 0.08f), startY + (int) (eachBlockHeight * 0.8333333f));
        // drawAuthor right-aligns the text, so this point is the strip's bottom-right corner inset
        // by 3 dp, used as the text's end and baseline.
        drawAuthor(result, UserPrefs.getUserName(),
                startX + (totalBlockWidth - AppUtils.dpToPx(builder.context, 3)),
                startY + (totalBlockHeight - AppUtils.dpToPx(builder.context, 3)));
        return result;
    }

    private void resetCharacters() {
        // Does nothing until initWords has created the lists, or when wordIndex is past the end.
        if (characters == null) return;
        if (words == null) return;
        if (wordIndex < words.size()) {
            charIndex = 0;
            characters.clear();
            characters.addAll(words.get(wordIndex).kanaList);
            // In pronounce mode the word is spoken as soon as it becomes current, which is why
            // nextWord skips its own playback in that mode.
            if (builder.mode == MODE_PRONOUNCE) {
                playWordAudio(true);
            }
        }
    }

    private void refreshIcons() {
        // Must run after resetCharacters, because it builds one id per entry of characters: the
        // kana drawable in translate mode and the ic_unknown placeholder for every character in
        // pronounce mode.
        if (iconResIds == null) return;
        iconResIds.clear();
        if (builder.mode == MODE_TRANSLATE) {
            for (KanaRepository.KanaInfo info : characters) {
                int resId = lookupIconRes(info.kana, info.romaji);
                iconResIds.add(resId);
            }
        } else if (builder.mode == MODE_PRONOUNCE) {
            for (int i = 0; i < characters.size(); i++) {
                iconResIds.add(R.drawable.ic_unknown);
            }
        }
    }

    private void playCharAudio(boolean isAutoPlay) {
        if (charIndex >= characters.size()) return;

        // The audio key joins kana and romaji with a bar, e.g. kana "か" and romaji "ka" give
        // "か|ka".
        String str = characters.get(charIndex).kana;
        str += "|";
        str += characters.get(charIndex).romaji;
        if (TextUtils.isEmpty(str)) return;
        AppCacheManager.getInstance().play(str, isAutoPlay);

    }

    private void playWordAudio(boolean isAutoPlay) {
        if (wordIndex >= words.size()) return;
        // 先播放词条，失败了再播放假名，都失败时直接进入下一步
        String audio;
        audio = words.get(wordIndex).word;
        if (TextUtils.isEmpty(audio)) return;
        // A return of 0 from AppCacheManager.play counts as failure and triggers the fallback to
        // the reading.
        int result = AppCacheManager.getInstance().play(audio, isAutoPlay);
        if (result == 0) {
            audio = words.get(wordIndex).reading;
            result = AppCacheManager.getInstance().play(audio, isAutoPlay);
            if (result == 0) {
                // With both clips missing, onStrokeFinished advances at once; in pronounce mode
                // that can reach nextWord and come back here for the following word.
                onStrokeFinished();
            }
        }
    }

    private void saveProgress(int current) {
        // Removes the key of the previous section (sectionId - 1) for the same unit, then stores
        // current + 1 so that a resumed session starts at the word after the one just finished.
        if (builder.sectionId > 0) {
            UserPrefs.removeHandWritingWordPosition(buildProgressKey(builder.sectionId - 1, builder.unitId));
        }
        UserPrefs.setHandWritingWordPosition(buildProgressKey(builder.sectionId, builder.unitId), current + 1);
    }

    private void clearProgress() {
        UserPrefs.removeHandWritingWordPosition(buildProgressKey(builder.sectionId, builder.unitId));
    }

    private boolean saveBitmap(Bitmap b, String fileName) {
        // The bitmap is recycled in finally whatever happens, so callers must not use it after
        // this call; returns false only on IOException.
        File f = new File(AppUtils.getVcacheDir(), fileName);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (b != null) b.recycle();
        }
        return true;
    }

    private void captureCharacter() {
        Bitmap bitmap = captureCanvas();
        if (bitmap == null) {
            return;
        }
        // Tags follow "<index>-smallIcon", e.g. "2-smallIcon" for the third character.
        ImageView imageView = smallIconList.findViewWithTag(String.format("%d-smallIcon", charIndex));
        imageView.setImageBitmap(bitmap);

        // Rewriting a character that was already captured recycles the old thumbnail first, so the
        // key count stays equal to the number of distinct written characters.
        if (bitmapCache.get(charIndex) != null) {
            bitmapCache.get(charIndex).recycle();
            bitmapCache.remove(charIndex);
        }
        bitmapCache.put(charIndex, bitmap);
    }

    private void onStrokeFinished() {
        switch (builder.mode) {
            case MODE_PRONOUNCE:
                advanceInStrokeMode();
                break;
            case MODE_TRANSLATE:
                checkCompletion();
                break;
            default:
                break;
        }
    }

    /**
     * Translate-mode step. Fewer thumbnails than characters means another character remains, and
     * an equal count means the word has just been finished. A larger count means characters was
     * emptied on the previous call, so this call moves on to the next word.
     */
    private void checkCompletion() {
        if (bitmapCache.keySet().size() < characters.size()) {
            // 此词还有未写的字
            nextCharacter(false);
        } else if (bitmapCache.keySet().size() == characters.size()) {
            // 此词已完成
            characters.clear();
            // Because characters was just emptied, the next settle event finds more thumbnails
            // than characters and takes the last branch to nextWord.
            String msg = "";
            if (TextUtils.isEmpty(words.get(wordIndex).altReading)) {
                msg = String.format("释义：%s", words.get(wordIndex).explanation);
            } else {
                msg = String.format("表记：%s\n释义：%s", words.get(wordIndex).altReading, words.get(wordIndex).explanation);
            }
            AppUtils.showToast(msg);

            if (builder.mode == MODE_TRANSLATE) {
                String fileName = String.format("zz-writing-%s.dat", words.get(wordIndex).reading);
                saveBitmap(createSnapshot(true), fileName);
            }
            playWordAudio(true);
        } else {
            // 进入下一个单词
            nextWord(false);
        }
    }

    /**
     * Pronounce-mode step: a finished word, or a cache already nulled by dismissAndReset, moves on
     * to the next word. Otherwise, once at least one character has been written, the next
     * unwritten one is selected and spoken; before any has been written, the current character is
     * spoken again.
     */
    private void advanceInStrokeMode() {
        if (bitmapCache == null || bitmapCache.keySet().size() >= characters.size()) {
            // 此词已完成
            nextWord(true);
        } else {
            // 此词未完成, 检查字符。
            if (bitmapCache.size() > 0) {
                nextCharacter(true);
            } else {
                playCharAudio(false);
            }
        }
    }

    private void nextCharacter(boolean autoPlay) {
        // Stops only when the index is already past the end and every character has a thumbnail;
        // otherwise findNextCharacterIndex picks the target.
        if (charIndex >= characters.size() && bitmapCache.keySet().size() >= characters.size()) {
            return;
        }

        charIndex = findNextCharacterIndex(charIndex);
        // The adapter receives the written indices and the new selection before the pad is
        // reloaded.
        smallIconAdapter.setSkippedPositions(bitmapCache.keySet());
        smallIconAdapter.setSelectedPosition(charIndex);

        refreshCanvas();
        if (autoPlay) {
            playCharAudio(false);
        }
    }

    private void nextWord(boolean autoPlay) {
        // Moving to another word resets the per-word state in this order: thumbnails are recycled,
        // characters reloaded, icon ids rebuilt from them, the strip reset and the pad redrawn.
        if (wordIndex < words.size() - 1) {
            // 前进
            saveProgress(wordIndex);
            wordIndex++;
            charIndex = 0;

            recycleBitmapCache();
            resetCharacters();
            refreshIcons();
            smallIconAdapter.reset();
            refreshCanvas();

            if (autoPlay && builder.mode != MODE_PRONOUNCE) {
                playWordAudio(true);
            }
        } else {
            wordIndex++;
            clearProgress();
            // Completion is reported only here; giving up ends in dismissAndReset without this
            // event. planId is used here, not sectionId.
            EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(builder.planId, builder.unitId));
            dismissAndReset();
        }
    }

    private void setupDialog() {
        // Needs iconResIds from initWords, because the adapter is built on that list; show()
        // therefore calls initWords first.
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(builder.layoutRes);
        smallIconList = (RecyclerView) dialog.findViewById(R.id.smallIconRecyclerView);
        writingPad = (HandWritingView) dialog.findViewById(R.id.handwriting_pad);
        hintTextView = (TextView) dialog.findViewById(R.id.leftHintTextView);

        button1Layout = (FrameLayout) dialog.findViewById(R.id.button1_HandWrite);
        button2Layout = (FrameLayout) dialog.findViewById(R.id.button2_HandWrite);
        button3Layout = (FrameLayout) dialog.findViewById(R.id.button3_HandWrite);
        button4Layout = (FrameLayout) dialog.findViewById(R.id.button4_HandWrite);

        button1Icon = (ImageView) dialog.findViewById(R.id.button1Icon_HandWrite);
        button2Icon = (ImageView) dialog.findViewById(R.id.button2Icon_HandWrite);
        button3Icon = (ImageView) dialog.findViewById(R.id.button3Icon_HandWrite);
        button4Icon = (ImageView) dialog.findViewById(R.id.button4Icon_HandWrite);
        button1Icon.setImageResource(builder.button1IconRes);
        button2Icon.setImageResource(builder.button2IconRes);
        button3Icon.setImageResource(builder.button3IconRes);
        button4Icon.setImageResource(builder.button4IconRes);

        button1Layout.setOnClickListener(this);
        button2Layout.setOnClickListener(this);
        button3Layout.setOnClickListener(this);
        button4Layout.setOnClickListener(this);

        LinearLayoutManager lm = new LinearLayoutManager(builder.context);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        smallIconList.setLayoutManager(lm);
        smallIconAdapter = new KanaAdapter(builder.context, iconResIds);

        smallIconAdapter.setClickListener(new ClickListeners.OnItemClickListener() {

            @Override
            public void onItemClick(View itemView, int position) {
                // Tapping a thumbnail selects any character, written or not, and redraws the pad
                // for it.
                charIndex = position;
                refreshCanvas();
                if (builder.mode == MODE_PRONOUNCE) {
                    playCharAudio(false);
                }
            }
        });
        smallIconList.setAdapter(smallIconAdapter);

        // With back and outside taps disabled, the dialog closes only through dismissAndReset,
        // which also unregisters from EventBus.
        dialog.setCancelable(false);
    }

    /**
     * Each word is repeated repeatCount times in a row, so with repeatCount 2, [A, B] becomes [A,
     * A, B, B] before any shuffle. A repeatCount of 0 or less leaves the list empty, and the
     * second early return then skips restoring progress.
     */
    private void initWords() {
        words = new ArrayList<>();
        characters = new ArrayList<>();
        iconResIds = new ArrayList<>();
        bitmapCache = new ArrayMap<>();

        if (builder.words == null || builder.words.size() == 0) {
            return;
        }
        for (WordList.WordItem item : builder.words) {
            for (int i = 0; i < builder.repeatCount; i++) {
                words.add(item);
            }
        }

        if (!builder.keepOrder) {
            // Seeding with sectionId gives the same order in every session for a section, and the
            // saved word index depends on that order.
            Random rng = new Random(builder.sectionId);
            Collections.shuffle(words, rng);
        }

        if (words.size() == 0) {
            return;
        }

        wordIndex = loadSavedWordIndex();
        charIndex = 0;

        resetCharacters();
        refreshIcons();
    }

    /**
     * Decodes the signature drawable, scales its 22x32 dp size down by thumbnailScale, draws it
     * with its top-left corner at (x, y) and recycles both temporary bitmaps.
     */
    private void drawSignature(Bitmap target, int x, int y) {
        if (target == null) return;
        float density = 1.0f;
        int resId = R.drawable.ic_handwriting_signature;
        Bitmap signature = BitmapFactory.decodeResource(builder.context.getResources(), resId);
        int size = AppUtils.dpToPx(builder.context, 22 * density);
        int sizeH = AppUtils.dpToPx(builder.context, 32 * density);
        Bitmap scaledSignature = Bitmap.createScaledBitmap(signature, size / thumbnailScale, sizeH / thumbnailScale, true);
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(scaledSignature, x, y, null);
        signature.recycle();
        scaledSignature.recycle();
    }

    private void drawAuthor(Bitmap target, String author, int x, int y) {
        if (target == null || TextUtils.isEmpty(author)) return;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(builder.context.getResources().getColor(R.color.white));
        paint.setTextSize(15.0f);
        paint.setShadowLayer(0.3f, 0.7f, 0.7f, Color.parseColor("#BFBFBF"));
        String textToPrint = String.format("作者:%s", author);
        // Shifts x left by the text width so that the text ends at the given x; y is the baseline.
        x = x - (int) paint.measureText(textToPrint);
        Canvas canvas = new Canvas(target);
        canvas.drawText(textToPrint, x, y, paint);
    }

    @Override
    public void onClick(View view) {
        // The four buttons map in order to hint, word info or replay, clear, and give up.
        switch (view.getId()) {
            case R.id.button1_HandWrite: {
                onHintButtonClicked();
                break;
            }
            case R.id.button2_HandWrite: {
                onInfoOrPlayClicked();
                break;
            }
            case R.id.button3_HandWrite: {
                onClearButtonClicked();
                break;
            }
            case R.id.button4_HandWrite: {
                onGiveUpButtonClicked();
                break;
            }
            default:
                break;
        }
    }

    private void onHintButtonClicked() {
        switch (builder.mode) {
            case MODE_TRANSLATE:
            case MODE_PRONOUNCE:
                toggleStrokeHint();
                break;
            default:
                break;
        }
        return;
    }

    private void onInfoOrPlayClicked() {
        switch (builder.mode) {
            case MODE_TRANSLATE:
                showWordDetail();
                break;
            case MODE_PRONOUNCE:
                replayWordAudio();
                break;
        }
        return;
    }

    private void onClearButtonClicked() {
        switch (builder.mode) {

            case MODE_TRANSLATE:
            case MODE_PRONOUNCE:
                clearCanvas();
                break;
            default:
                break;
        }
        return;
    }

    private void onGiveUpButtonClicked() {
        switch (builder.mode) {
            case MODE_TRANSLATE:
            case MODE_PRONOUNCE:
                giveUpOrFinish();
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Wipes the strokes and restores the mode's default background, which also resets
     * strokeHintShown.
     */
    private void clearCanvas() {
        if (writingPad != null) {
            writingPad.clear();
            restoreStrokeBackground();
        }
    }

    private void giveUpOrFinish() {
        // A wordIndex below the size means words remain, so the user is asked first; past the end
        // the dialog just closes.
        if (wordIndex < words.size()) {
            showGiveUpDialog();
        } else {
            dismissAndReset();
        }
    }

    private void showGiveUpDialog() {
        // The remaining count includes the current word, e.g. 10 words at index 3 gives 7.
        int wc = words.size() - wordIndex;
        String msgPrefix = "还差%d个单词就完成了，";
        String title = "放弃任务";
        String msg = String.format(msgPrefix + "是否放弃当前任务？", wc);
        String btn1 = "继续任务";
        String btn2 = "放弃";
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(builder.context);
        dialog.title(title).content(msg).positiveText(btn1).negativeText(btn2).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                // 结束
                dialog.dismiss();
                dismissAndReset();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                // 继续
                dialog.dismiss();
            }
        }).show();
    }

    private void toggleStrokeHint() {
        if (writingPad == null) return;
        // Bails out when the index lies outside iconResIds or characters, e.g. after
        // checkCompletion has emptied characters.
        if (charIndex >= iconResIds.size()) return;
        if (charIndex < 0 || charIndex >= characters.size()) return;
        int resId = 0;
        if (strokeHintShown) {
            resId = R.drawable.ic_cross_dotted_line;
            strokeHintShown = false;
        } else {
            resId = lookupIconRes(characters.get(charIndex).kana, characters.get(charIndex).romaji);
            strokeHintShown = true;
        }
        // A zero id, which lookupIconRes returns for an empty kana, shows an encouragement toast
        // instead of changing the background.
        if (resId != 0) {
            writingPad.setBackgroundResource(resId);
        } else {
            AppUtils.showToast("请再仔细回忆回忆，这将有助你的记忆力!");
        }
    }

    private void replayWordAudio() {
        playWordAudio(false);
    }

    private void showWordDetail() {
        if (words.size() <= 0 || wordIndex >= words.size() || wordIndex < 0) return;
        String title = "假名释义";
        WordList.WordItem item = words.get(wordIndex);
        String msg;
        if (TextUtils.isEmpty(item.altReading)) {
            msg = String.format("假名：%s\n释义：%s", item.reading, item.explanation);
        } else {
            msg = String.format("假名：%s\n表记：%s\n释义：%s", item.reading, item.altReading, item.explanation);
        }
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(builder.context);
        dialog.title(title).content(msg).show();
    }

    /**
     * Recycles every thumbnail before clearing the map; this runs when a word ends and on
     * dismissal.
     */
    private void recycleBitmapCache() {
        if (bitmapCache == null) return;
        Collection<Bitmap> b = bitmapCache.values();
        for (Bitmap bp : b) {
            bp.recycle();
        }
        bitmapCache.clear();
    }

    private void dismissAndReset() {
        // The stored position for this section and unit is removed on every exit, including giving
        // up.
        clearProgress();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (writingPad != null) {
            writingPad.clear();
            writingPad.release();
        }
        recycleBitmapCache();
        // advanceInStrokeMode checks for this null; the lists below are emptied but kept.
        bitmapCache = null;
        wordIndex = 0;
        charIndex = 0;
        strokeHintShown = false;
        words.clear();
        characters.clear();
        iconResIds.clear();
        EventBus.getDefault().unregister(this);
    }

    private void restoreStrokeBackground() {
        if (writingPad == null) return;
        if (charIndex >= iconResIds.size() || charIndex < 0) return;
        int resId = 0;
        // Translate mode shows the kana template from iconResIds and marks the hint as shown,
        // while pronounce mode shows the dotted cross. For any other mode resId stays 0, which
        // removes the pad background.
        switch (builder.mode) {
            case MODE_TRANSLATE:
                resId = iconResIds.get(charIndex);
                strokeHintShown = true;

                break;
            case MODE_PRONOUNCE:
                resId = R.drawable.ic_cross_dotted_line;
                strokeHintShown = false;
                break;

        }
        writingPad.setBackgroundResource(resId);
    }

    private void updateCounter() {
        int total = words.size();
        // Shows remaining over total, e.g. "7/10" at index 3 of 10; the finished text appears only
        // if wordIndex goes past words.size().
        int left = words.size() - wordIndex;
        if (left >= 0) {
            hintTextView.setText(String.format("%d/%d", left, total));
        } else {
            hintTextView.setText("完成");
        }
    }

    private void refreshCanvas() {
        // Both guards skip the redraw once the word list or the current word is used up, leaving
        // the pad as it is.
        if (wordIndex >= words.size()) {
            return;
        }
        if (charIndex >= characters.size()) {
            return;
        }
        writingPad.clear();
        writingPad.loadKana(characters.get(charIndex));
        restoreStrokeBackground();
        updateCounter();
    }

    /**
     * Builds the drawable name from the script of the first kana plus the romaji, e.g. "か" with
     * "ka" gives "hiragana_ka"; any first character not detected as hiragana gets the katakana_
     * prefix.
     */
    private int lookupIconRes(String kana, String romaji) {
        if (TextUtils.isEmpty(kana)) {
            return 0;
        }
        char kc = kana.charAt(0); // kana character
        boolean isHiragana = AppUtils.isHiragana(kc);
        String resToken = (isHiragana ? "hiragana_" : "katakana_");
        resToken += romaji;
        return AppUtils.getDrawableId(resToken);
    }

    private Bitmap captureCanvas() {
        if (writingPad != null) {
            // With thumbnailScale 3, thumbnails are one third of the pad size; returns null when
            // the pad does not exist yet.
            int width = writingPad.getWidth() / thumbnailScale;
            int height = writingPad.getHeight() / thumbnailScale;
            return writingPad.cropBitmap(width, height, Color.WHITE);
        }
        return null;
    }

    // 先向后查找未写的字，再从头查找；都已写完时返回 current + 1
    private int findNextCharacterIndex(int current) {
        // Example with 4 characters: written {0, 2} and current 0 gives 1; written {1, 2, 3} and
        // current 3 wraps to 0; all written and current 1 gives 2, which the caller uses as is.
        int i = current + 1;
        for (; i < characters.size(); i++) {
            if (bitmapCache.get(i) == null) {
                return i;
            }
        }
        for (i = 0; i < current; i++) {
            if (bitmapCache.get(i) == null) {
                return i;
            }
        }
        return (current + 1);
    }

    /**
     * Order matters: initWords creates the lists the adapter needs, setupDialog creates the pad,
     * and only after both can refreshCanvas load the first character.
     */
    public void show() {
        if (builder == null) return;
        initWords();
        setupDialog();
        refreshCanvas();
        dialog.show();
    }

    /**
     * When correct, the stroke is captured first. Pronounce mode advances after 600 ms; otherwise
     * the canvas is redrawn after 300 ms. new Handler() binds to the calling thread's looper.
     */
    public void onEvent(UiStateHolders.HandwritingResultEvent stateEvent) {
        if (stateEvent.correct == true) {
            captureCharacter();
            // In translate mode a correct character only plays its audio here; moving on waits for
            // a settle event, which routes to checkCompletion.
            if (builder.mode == MODE_TRANSLATE) {
                playCharAudio(true);
            } else if (builder.mode == MODE_PRONOUNCE) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        advanceInStrokeMode();
                    }
                };
                handler.postDelayed(runnable, 600);
            }
        } else {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    refreshCanvas();
                }
            };
            handler.postDelayed(runnable, 300);
            SoundEffectPlayerHolder.getInstance().playSound(2);
        }
    }

    /**
     * Both settle events take the same path through onStrokeFinished, and neither event's contents
     * are read.
     */
    public void onEvent(UiStateHolders.CanvasSettledEvent stateEvent) {
        onStrokeFinished();
    }

    public void onEvent(UiStateHolders.StrokeSettledEvent stateEvent) {
        onStrokeFinished();
    }

    /**
     * Collects the settings the dialog reads. Defaults are translate mode, one repetition, kept
     * order and the standard layout; button 2's icon stays 0 until setMode or setButton2Icon sets
     * it.
     */
    public static class Builder {
        protected int mode;
        protected int repeatCount = 1;

        protected int button1IconRes;
        protected int button2IconRes;
        protected int button3IconRes;
        protected int button4IconRes;

        protected final Context context;
        protected int layoutRes;
        protected int padBackgroundRes;
        protected int planId = -1;
        protected int unitId = -1;
        protected int sectionId = -1;

        protected CharSequence title;
        protected boolean keepOrder;

        protected List<WordList.WordItem> words;

        public Builder(Context context) {
            this.context = context;
            this.mode = MODE_TRANSLATE;
            this.layoutRes = R.layout.dialog_write_pad;
            this.padBackgroundRes = 0;
            this.button1IconRes = R.drawable.ic_help_white_48dp;
            this.button3IconRes = R.drawable.handwriting_button_clear_canvas_white;
            this.button4IconRes = R.drawable.handwriting_button_close_popup_white;
            this.repeatCount = 1;
            keepOrder = true;
        }

        public HandWritingDialog build() {
            return new HandWritingDialog(this);
        }

        public Builder setButton1Icon(int resId) {
            this.button1IconRes = resId;
            return this;
        }

        public Builder setButton2Icon(int resId) {
            this.button2IconRes = resId;
            return this;
        }

        public Builder setButton3Icon(int resId) {
            this.button3IconRes = resId;
            return this;
        }

        public Builder setButton4Icon(int resId) {
            this.button4IconRes = resId;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * sectionId keys the saved progress and seeds the shuffle, while planId is only sent in
         * the completion event.
         */
        public Builder setIds(int planId, int sectionId, int unitId) {
            this.planId = planId;
            this.sectionId = sectionId;
            this.unitId = unitId;
            return this;
        }

        public Builder setCourseId(int courseId) {
            this.planId = courseId;
            return this;
        }

        public Builder setUnitId(int unitId) {
            this.unitId = unitId;
            return this;
        }

        public Builder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        /**
         * Builds and shows in one call; the returned dialog is already registered for events.
         */
        public HandWritingDialog show() {
            final HandWritingDialog dialog = build();
            dialog.show();
            return dialog;
        }

        /**
         * The mode decides the word order and the second button's icon: translate keeps order and
         * uses the translate icon, pronounce shuffles and uses the speaker icon. The repeat count
         * given here replaces any earlier setRepeatCount, and any other mode value changes only
         * the mode.
         */
        public Builder setMode(int mode, int repeatCount) {
            this.mode = mode;
            switch (mode) {
                case MODE_TRANSLATE:
                    this.padBackgroundRes = 0;
                    this.repeatCount = repeatCount;
                    keepOrder = true;
                    button2IconRes = R.drawable.ic_translate_white;
                    break;
                case MODE_PRONOUNCE:
                    this.padBackgroundRes = R.drawable.ic_cross_dotted_line;
                    this.repeatCount = repeatCount;
                    keepOrder = false;
                    button2IconRes = R.drawable.ic_volume_up_white_48dp;
                    break;
            }
            return this;
        }

        public Builder setWords(List<WordList.WordItem> words) {
            this.words = words;
            return this;
        }
    }

}
