package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.tool.SoundEffectPlayer;

/**
 * Creates one SoundEffectPlayer on first request and returns it afterwards; there is no release.
 */
public class SoundEffectPlayerHolder {

    private static SoundEffectPlayer instance;


    public static SoundEffectPlayer getInstance() {
        if (instance == null) {
            instance = new SoundEffectPlayer();
        }
        return instance;
    }
}
