package com.bradedex.xz_cidao.base;

import android.app.Activity;
import android.text.TextUtils;

import com.bradedex.xz_cidao.module.zzv.CacheListener;
import com.bradedex.xz_cidao.module.zzv.FileNameGenerator;
import com.bradedex.xz_cidao.module.zzv.ZzvIndex;
import com.bradedex.xz_cidao.module.zzv.ZzvMapper;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;

/**
 * Maps a cache entry name to files in the vcache directory. A ZzvMapper over
 * AppUtils.getVcacheDir() gives the base file, and the getters add suffixes to its name in the
 * same directory. The mapper is built together with the index on the first getIndex, which also
 * stores it in fileHelper; that is why every name-based getter calls initIndex first.
 * detachActivity removes an activity from the index's listeners when an index exists.
 */
public class ZzvHolder {
    private static ZzvIndex indexInstance;
    private static FileNameGenerator fileHelper;

    private static void initIndex() {
        getIndex();
    }

    public static ZzvIndex getIndex() {
        if (indexInstance == null) {
            indexInstance = createIndex();
        }
        return indexInstance;
    }

    /**
     * Does not call initIndex; fileHelper is null until getIndex has run once.
     */
    public static File getBaseFile(String name) {
        return fileHelper.getFile(name);
    }

    public static File getDownloadFile(String name) {
        // A null or empty name returns null without creating the index.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        initIndex();

        File basefile = getBaseFile(name);
        // For a base file D/abc this gives D/abc.download.
        String toName = String.format("%s%s", basefile.getName(), ".download");
        File file = new File(basefile.getParentFile(), toName);

        return file;
    }

    public static File getZzFile(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        initIndex();

        File basefile = getBaseFile(name);
        // The base file's name plus ".zz", in the same directory as the base file.
        String toName = String.format("%s%s", basefile.getName(), ".zz");
        File file = new File(basefile.getParentFile(), toName);

        return file;
    }

    public static File getDownloadSizeFile(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        initIndex();

        File basefile = getBaseFile(name);
        // For a base file D/abc this gives D/abc.download.size.
        String toName = String.format("%s%s%s", basefile.getName(), ".download", ".size");
        File file = new File(basefile.getParentFile(), toName);

        return file;
    }

    public static File getBackupZzFile(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        initIndex();

        File basefile = getBaseFile(name);
        // Builds the same name as getZzFile, so for a given name both return the same path.
        String toName = String.format("%s%s", basefile.getName(), ".zz");
        File file = new File(basefile.getParentFile(), toName);

        return file;
    }

    public static File getTempZzFile(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        initIndex();

        File basefile = getBaseFile(name);
        // Also the same name as getZzFile, so for a given name the temp, backup and zz files share
        // one path.
        String toName = String.format("%s%s", basefile.getName(), ".zz");
        File file = new File(basefile.getParentFile(), toName);

        return file;
    }

    private static ZzvIndex createIndex() {
        ZzvMapper mapper = new ZzvMapper(new File(AppUtils.getVcacheDir()));
        // The only place fileHelper is set, so it becomes usable as soon as the index exists.
        fileHelper = mapper;
        return new ZzvIndex(mapper);
    }


    public static void detachActivity(Activity activity) {
        if (indexInstance != null) {
            // The activity is cast to CacheListener, so an activity that does not implement it
            // throws ClassCastException; with no index, nothing happens.
            indexInstance.unregisterListener((CacheListener) activity);
        }
    }

}
