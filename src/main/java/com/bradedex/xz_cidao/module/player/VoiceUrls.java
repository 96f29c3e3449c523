/*
 * Text helpers for spoken items: they clean explanation text, add or strip the tag that marks an
 * item for LANG_CODE speech, and build the download URL for an item's voice.
 */
package com.bradedex.xz_cidao.module.player;

import android.text.TextUtils;
import android.util.Pair;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;

final class VoiceUrls {

    private static final String LANG_CODE = "chs";

    public static String cleanExplanation(String explanation) {
        // Brackets of several widths become parentheses and full-width semicolons ASCII ones; each
        // bracketed group then becomes ';', the second pass removing one outer nesting level, and
        // stray or repeated separators are trimmed. Example: "a[b]c；d" gives "a;c;d".
        return explanation.replaceAll("\\[|（|〔|【|［", "(")
                .replaceAll("\\]|）|〕|】|］", ")")
                .replaceAll("；", ";")
                .replaceAll("\\([^\\(\\)]*\\)", ";")
                .replaceAll("\\([^\\(\\)]*\\)", ";")
                .replaceAll("(^[; ]+)|([; ]+$)", "")
                .replaceAll(";{2,}", ";");
    }

    static String getLanguageTag() {
        return "<" + LANG_CODE + ">";
    }

    static String stripLanguageTag(String word) {
        return word.startsWith(getLanguageTag()) ? word.replaceFirst(getLanguageTag(), "") : word;
    }

    static Pair<String, String> buildVoiceUrl(String word) {
        if (TextUtils.isEmpty(word)) {
            return Pair.create("", word);
        }

        NoteBook nb = NoteBookManager.getNoteBook();
        // A tagged item is spoken in LANG_CODE, any other in the notebook's NoteType; the path
        // comes from the untagged text.
        String langCode = word.startsWith(getLanguageTag()) ? LANG_CODE : nb.NoteType();
        String text = stripLanguageTag(word);
        String hashPath = NoteBookManager.getNoteBook().WordToHashPath(text);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://voice.wordaudio.example/basic/" + langCode +"/")
                .append(hashPath)
                .append("v.mp3?tool=vp")
                .append("&display_id=")
                .append(SyncManagerHolder.getInstance().getUserId());
        String url = urlBuilder.toString();
        return Pair.create(url, text);
    }
}
