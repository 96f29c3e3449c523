/*
 * Classifies one character as hiragana, katakana or neither by Unicode range, and looks up its
 * sound variants (voiceless, voiced, semi-voiced, promoted) in a JSON raw resource. Callers get a
 * per-character wrapper from the static factory, attach a Context with withContext, then query it.
 * The JSON is read and parsed on the first lookup that needs it and kept in that wrapper's cache
 * field. A lookup follows a "dictionary" entry of the form "key-index" to one record in an array,
 * whose fields hold the variant characters, with the string "null" marking an absent variant.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.content.Context;

import com.bradedex.xz_cidao.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 假名助手
 * 使用方法如下：
 * KanaTool.of(char).withContext(ctx).get...();
 */
public final class KanaTool {
    private final static String LOG_TAG = "JpKanaTool";

    /**
     * Each call builds a new KanaChar, so the parsed JSON is not shared between calls. withContext
     * must be chained before any lookup that loads the dictionary.
     */
    public static KanaChar of(Character character){
        return new KanaChar(character);
    }

    private KanaTool(){ }

    /**
     * With source retention this annotation only marks int parameters and returns for compile-time
     * checks; the constants are plain ints, and the check methods below compare against them
     * directly.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KanaKind {
        /**
         * 不是假名
         */
        int NONE = 0;
        /**
         * 平假名
         */
        int HIRAGANA = 2;
        /**
         * 片假名
         */
        int KATAKANA = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SoundFlag {
        /**
         * 清音
         */
        int VOICELESS = 2;
        /**
         * 浊音
         */
        int VOICED = 4;
        /**
         * 半浊音
         */
        int SEMI_VOICED = 8;
        /**
         * 促音
         */
        int PROMOTED = 16;
    }

    static class KanaChar {

        private Context context;
        private Character character;

        /**
         * Set by loadDictionary. It stays null if parsing failed, so a failed load is attempted
         * again on the next call.
         */
        private JSONObject cache;

        KanaChar(Character character){
            this.character = character;
        }

        /**
         * 读取并解析假名JSON文件，并且带有缓存效果
         */
        private JSONObject loadDictionary(){

            // 上下文对象不可以为空
            if(context == null){
                // Only lookups that reach the dictionary need the Context; getKanaType works
                // without one.
                throw new AssertionError("加载JSON之前，必须传入上下文对象，调用this.with(ctx).");
            }

            // 首先判断是否已经有缓存数据
            if(cache != null){
                return cache;
            }

            // 将JSON文件读取成字符串
            InputStream is = context.getResources().openRawResource(R.raw.keyboard_jp_kana);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                // readLine drops line breaks and the lines are joined with no separator, which
                // JSON tolerates between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                // An I/O error is only printed, and whatever text was read before it is still
                // parsed.
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 解析字符串
            JSONObject jsonObject = null;
            try {
                // On a parse error jsonObject remains null, and that null is what gets stored and
                // returned.
                jsonObject = new JSONObject(sb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 建立缓存并返回
            cache = jsonObject;
            return cache;
        }

        /* 常用JSON Key */
        private final static String DICTIONARY_KEY = "dictionary";
        private final static String HIRAGANA_KEY = "hiragana";
        private final static String KATAKANA_KEY = "katakana";
        private final static String VOICELESS_SOUND_KEY = "voiceless_sound";
        private final static String VOICED_SOUND_KEY = "voiced_sound";
        private final static String SEMI_VOICED_SOUND_KEY = "semi_voiced_sound";
        private final static String PROMOTED_SOUND_KEY = "promoted_sound";

        /**
         * 获取当前字符
         * @return 当前字符
         */
        public Character getCharacter(){
            return character;
        }

        /**
         * 获取当前假名对应指定发音类型的假名
         * @return 对应的假名，没有时返回null
         */
        public Character getSoundVariant(@SoundFlag int soundFlag){

            // Non-kana characters return null here without loading the dictionary.
            if(getKanaType() == KanaKind.NONE){
                return null;
            }

            JSONObject jsonObject;
            String[] location;
            String kanaKey;
            int locationIndex;
            String sound = null;

            try {
                jsonObject = loadDictionary();
                // A value such as "hiragana-5" would select element 5 of the "hiragana" array. A
                // character absent from the dictionary raises JSONException, which is caught
                // below, so the method returns null.
                location = jsonObject.getJSONObject(DICTIONARY_KEY).getString(character.toString()).split("-");
                // A value without a '-' cannot name an array and an index, so no variant is
                // reported.
                if(location.length < 2){
                    return null;
                }
                kanaKey = location[0];
                locationIndex = Integer.parseInt(location[1]);
                // 获取到完整相关的假名信息
                JSONObject kanaJsonObj = jsonObject.getJSONArray(kanaKey).getJSONObject(locationIndex);
                // A flag other than these four leaves sound null, so the result is null.
                if(soundFlag == SoundFlag.VOICELESS){
                    sound = kanaJsonObj.getString(VOICELESS_SOUND_KEY);
                }else if(soundFlag == SoundFlag.VOICED){
                    sound = kanaJsonObj.getString(VOICED_SOUND_KEY);
                }else if(soundFlag == SoundFlag.SEMI_VOICED){
                    sound = kanaJsonObj.getString(SEMI_VOICED_SOUND_KEY);
                }else if(soundFlag == SoundFlag.PROMOTED){
                    sound = kanaJsonObj.getString(PROMOTED_SOUND_KEY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 调用方应该处理null，或判断getSoundFlag()之后调用
            if(sound == null || sound.equals("null")){
                return null;
            }else{
                // Only the first char of the stored string is returned.
                return sound.charAt(0);
            }
        }

        /**
         * 获取当前假名的发音类型(清音、浊音、半浊音、促音)
         * @return 发音类型
         */
        @SoundFlag public int getSoundFlag(){

            // 非假名字符不参与判断
            if(getKanaType() == KanaKind.NONE){
                // Unlike getSoundVariant, this method throws for non-kana instead of returning a
                // value.
                throw new AssertionError("非假名无法获取声音类型");
            }

            JSONObject jsonObject;
            String[] location;
            String kanaKey;
            int locationIndex;

            try {
                jsonObject = loadDictionary();
                location = jsonObject.getJSONObject(DICTIONARY_KEY).getString(character.toString()).split("-");
                if(location.length < 2){
                    throw new AssertionError("解析错误，请检查JSON文件dictionary映射是否被修改");
                }
                kanaKey = location[0];
                locationIndex = Integer.parseInt(location[1]);
                // 获取到完整相关的假名信息
                JSONObject kanaJsonObj = jsonObject.getJSONArray(kanaKey).getJSONObject(locationIndex);
                // Scans every field of the record. The first field whose value equals this
                // character decides the flag. A matching field whose key is not one of the four
                // sound keys falls through the switch, and the scan continues.
                Iterator<String> it = kanaJsonObj.keys();
                while (it.hasNext()) {
                    String type = it.next();
                    String variant = kanaJsonObj.getString(type);

                    if (variant != null && !variant.equals("null")) {
                        if (variant.equals(character.toString())) {
                            // 在这里进行转换
                            switch (type) {
                                case VOICED_SOUND_KEY:      return SoundFlag.VOICED;
                                case SEMI_VOICED_SOUND_KEY: return SoundFlag.SEMI_VOICED;
                                case PROMOTED_SOUND_KEY:    return SoundFlag.PROMOTED;
                                case VOICELESS_SOUND_KEY:   return SoundFlag.VOICELESS;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also reached when a JSONException was caught above, so a missing dictionary entry
            // ends here too.
            throw new AssertionError("没有找到这个假名字符的发音类型，请检查JSON文件");
        }

        /**
         * 获取当前假名的无声字符
         * @return 无声字符
         */
        public Character getVoicelessChar(){
            /* 如果非假名不做处理返回自身 */
            if(getKanaType() == KanaKind.NONE){
                // Non-kana are returned unchanged, but a kana whose record has no voiceless entry
                // yields null.
                return getCharacter();
            }
            return getSoundVariant(SoundFlag.VOICELESS);
        }

        /**
         * 获取当前假名类型
         * 当字符形似假名，但是不在约定的平仮名和片仮名约定名单内返回 NONE
         * @return 类型
         */
        public int getKanaType(){

            // 排除延长符(长音符)
            if(    character == '～'
                || character == '〜'
                || character == 'ー'
            ) {
                return KanaKind.NONE;
            }

            // These are the Unicode Hiragana and Katakana blocks. For example, 'あ' (U+3042) gives
            // HIRAGANA and 'ア' (U+30A2) gives KATAKANA, while 'ー' never reaches this test.
            if(character >= '\u3040' && character <= '\u309f'){
                return KanaKind.HIRAGANA;
            }else if(character >= '\u30a0' && character <= '\u30ff'){
                return KanaKind.KATAKANA;
            }
            return KanaKind.NONE;
        }

        /**
         * 关联一个获取JSON文件的上下文对象
         * 从而可以在loadDictionary()方法里加载JSON文件
         * 此方法的调用必须在任何假名相关操作之前，支持流式调用
         * @return 本身
         */
        KanaChar withContext(Context ctx){
            // Replacing the Context does not clear a dictionary already cached by this instance.
            context = ctx;
            return this;
        }
    }
}
