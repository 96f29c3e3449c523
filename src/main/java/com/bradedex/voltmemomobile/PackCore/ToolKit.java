package com.bradedex.voltmemomobile.PackCore;

/**
 * Static helpers of the native core (library BradeDexMobile, loaded by CiDaoApplication).
 */
public class ToolKit {

    public static native boolean compress_file(String src, String dst);

    public static native boolean decompress_file(String src, String dst);

    public static native String kanatoromaji(String kana);

    public static void set_log_path(String path) { }

    public static void SetDefaultNoteTypeID(int id) { }

    public static boolean TryReadAll(String path) { return false; }

    public static int getModifiedTimeEx(String path) { return 0; }

    public static void setModifiedTimeEx(String path, int time) { }

    public static void updateModifiedTimeEx(String path) { }

    public static int Sync(String outPath, String remotePath, String localPath) { return -1; }

    public static int Upgrade(String bookPath, String referencePath) { return -1; }

    public static int SpeicalUpgrade(String bookPath, String referencePath, int mode) { return -1; }

    public static boolean ValidateVoice(String cachePath) { return true; }

    public static String pure_voice_split(String word) { return word; }
}
