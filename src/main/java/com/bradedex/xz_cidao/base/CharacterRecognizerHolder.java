package com.bradedex.xz_cidao.base;

import com.bradedex.voltmemomobile.PackCore.MethodCore;

/**
 * Keeps two native handles made through MethodCore, one for a character and one for a recognizer,
 * with 0 meaning not created; each getter creates its handle on first use. setCharacterSize clears
 * the character, sets its dimensions and caches them for the width and height getters.
 * releaseHandles closes and destroys the recognizer, then clears and destroys the character, and
 * resets both handles to 0 so later getters create new ones.
 */
public class CharacterRecognizerHolder {
    private static long characterHandle;
    private static long recognizerHandle;
    /**
     * Width and height change only through setCharacterSize; they read 0 until it is called, and
     * releaseHandles does not reset them.
     */
    private static int characterWidth;
    private static int characterHeight;


    public static int getCharacterHeight() {
        return characterHeight;
    }

    public static int getCharacterWidth() {
        return characterWidth;
    }

    public static long getCharacterHandle() {
        if (characterHandle == 0) {
            characterHandle = MethodCore.characterNew();
        }

        return characterHandle;
    }


    public static long getRecognizerHandle() {
        if (recognizerHandle == 0) {
            recognizerHandle = MethodCore.recognizerNew();
        }

        return recognizerHandle;
    }


    public static void initHandles() {
        getCharacterHandle();
        getRecognizerHandle();
    }


    public static void releaseHandles() {
        if (recognizerHandle != 0) {
            MethodCore.recognizerClose(recognizerHandle);
            MethodCore.recognizerDestroy(recognizerHandle);
            recognizerHandle = 0;
        }


        if (characterHandle != 0) {
            MethodCore.characterClear(characterHandle);
            MethodCore.characterDestroy(characterHandle);
            characterHandle = 0;
        }

    }

    public static void setCharacterSize(int width, int height){
        // Going through the getter creates the character handle if it does not exist yet; it is
        // cleared before the new size is set.
        MethodCore.characterClear(getCharacterHandle());
        MethodCore.characterSetWidth(getCharacterHandle(), width);
        MethodCore.characterSetHeight(getCharacterHandle(), height);

        characterWidth = width;
        characterHeight = height;
    }
}
