package com.bradedex.xz_cidao.module.zzv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * File helpers for the proxy caches.
 */
class IoUtils {

    /**
     * Creates the folder and its parents; fails when the path is a file or cannot be created.
     */
    static void makeDir(File directory) throws IOException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IOException("File " + directory + " is not a directory");
            }
        } else if (!directory.mkdirs()) {
            throw new IOException("Directory " + directory + " can't be created");
        }
    }

    static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
