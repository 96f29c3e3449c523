/*
 * checkNotNull hands back its argument so it can be used inline, and throws NullPointerException
 * on null. checkArgument throws IllegalArgumentException when its condition is false.
 */
package com.bradedex.xz_cidao.module.zzv;

/**
 * Argument checks for the proxy caches.
 */
class Preconditions {

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
