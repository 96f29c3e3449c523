package com.bradedex.xz_cidao.module.zzv;

import java.io.File;

/**
 * Listener for caching progress for specified url.
 */
public interface CacheListener {
    /**
     * Notifies about caching progress.
     *
     * @param cacheFile    file with cached data. File could be located in cache directory or source itself , if source is file.
     *                     This file might be not completed.
     * @param url            url of source which is cached.
     * @param percentsAvailable percentage of available data.
     */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
