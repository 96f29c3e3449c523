package com.bradedex.xz_cidao.module.zzv;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;

/**
 * Maps a url or resource name to its cache file under the vcache folder: the md5 of the name, the
 * same name that AppUtils.getVcachePath gives.
 */
public class ZzvMapper implements FileNameGenerator {

    private final File root;

    public ZzvMapper(File root) {
        this.root = root;
    }

    @Override
    public File getFile(String url) {
        return new File(root, AppUtils.md5String(url));
    }
}
