package com.bradedex.voltmemomobile.PackCore;

/**
 * Decrypts the first chunk of a ZZV video in place (native, BradeDexMobile).
 */
public class ZZVDecrypt {

    public static native void decryptZZVideo(byte[] params, byte[] chunk);
}
