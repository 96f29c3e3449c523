package com.bradedex.xz_cidao.module.zzv;

import java.io.File;

/**
 * Generates file for source url.
 *
 */
public interface FileNameGenerator {
    /**
     * @param url url of source
     * @return file for the source
     */
    File getFile(String url);
}
