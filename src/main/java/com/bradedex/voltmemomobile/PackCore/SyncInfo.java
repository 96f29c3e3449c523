package com.bradedex.voltmemomobile.PackCore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notebook sync table: one entry per notebook file with its cloud name, setting ("file" =
 * stored in the user's cloud folder, "redir:PATH" = an unchanged stock book served from the
 * public folder), modification time, checksums and the opcode (SyncManager.SYNC_*) saying what
 * the sync does with it.
 *
 * <p>Sync data file (the "watch" file, SaveSyncData / LoadSyncData), one entry a line:
 * FILENAME TAB CLOUDNAME TAB SETTING TAB MTIME TAB MD5 TAB SHA1.
 * Default hash file (the stock books): MD5 TAB SHA1 TAB FILENAME TAB REDIR_PATH.
 */
public class SyncInfo {

    private static class Entry {
        String filename = "", cloudName = "", setting = "file", md5 = "", sha1 = "";
        int modifiedTime;
        int opcode = SyncManager.SYNC_NULL;
        String localMd5, localSha1;
    }

    private final ArrayList<Entry> entries = new ArrayList<>();
    private final Map<String, String[]> exams = new HashMap<>();
    private String notebookDir = "";

    public void Initial() {
        Clear();
    }

    public void Clear() {
        entries.clear();
        exams.clear();
    }

    public void Dispose() {
        Clear();
    }

    public void SetNotebookDir(String dir) {
        notebookDir = dir;
    }

    public int Size() {
        return entries.size();
    }

    public int Opcode(int i) {
        return entries.get(i).opcode;
    }

    public void SetOpcode(int i, int opcode) {
        entries.get(i).opcode = opcode;
    }

    public String Filename(int i) {
        return entries.get(i).filename;
    }

    public String CloudName(int i) {
        return entries.get(i).cloudName;
    }

    public String Setting(int i) {
        return entries.get(i).setting;
    }

    public void SetSetting(int i, String setting) {
        entries.get(i).setting = setting;
    }

    public int ModifiedTime(int i) {
        return entries.get(i).modifiedTime;
    }

    public void SetModifiedTime(int i, int time) {
        entries.get(i).modifiedTime = time;
    }

    public void SetMd5Sum(int i, String md5) {
        entries.get(i).md5 = md5;
    }

    public void SetSha1Sum(int i, String sha1) {
        entries.get(i).sha1 = sha1;
    }

    /** First sync: a local book to upload. */
    public boolean AddHashInfo(String md5, String sha1, String name) {
        Entry e = new Entry();
        e.filename = name;
        e.cloudName = name;
        e.md5 = md5;
        e.sha1 = sha1;
        e.localMd5 = md5;
        e.localSha1 = sha1;
        e.opcode = SyncManager.SYNC_PUT_TO_SERVER;
        entries.add(e);
        return true;
    }

    /** True when the default hash file can be read. */
    public boolean LoadDefaultHash(String path) {
        return NoteBook.readLines(path) != null;
    }

    /** Reads the sync data of the last sync; its entries wait for ProcessFileCompare. */
    public boolean LoadSyncData(String path) {
        List<String> lines = NoteBook.readLines(path);
        if (lines == null) {
            return false;
        }
        entries.clear();
        try {
            for (String line : lines) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                Entry e = new Entry();
                e.filename = f[0];
                e.cloudName = f[1];
                e.setting = f[2];
                e.modifiedTime = Integer.parseInt(f[3]);
                e.md5 = f[4];
                e.sha1 = f[5];
                entries.add(e);
            }
        } catch (RuntimeException e) {
            entries.clear();
            return false;
        }
        return true;
    }

    /** Writes the entries the sync keeps (SYNC_SAVE_TO_FILE). */
    public boolean SaveSyncData(String path) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            for (Entry e : entries) {
                if (e.opcode == SyncManager.SYNC_SAVE_TO_FILE) {
                    w.write(e.filename + "\t" + e.cloudName + "\t" + e.setting + "\t" + e.modifiedTime
                            + "\t" + e.md5 + "\t" + e.sha1 + "\n");
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Registers the current checksums of a local book for ProcessFileCompare. */
    public void PrepareHashExam(String md5, String sha1, String name) {
        exams.put(name, new String[]{md5, sha1});
    }

    /**
     * Sets each opcode: a book unchanged since the last sync is kept, a changed one merged, a new
     * local one uploaded, and one missing here waits for the user (download it or delete it on
     * the server).
     */
    public boolean ProcessFileCompare() {
        Map<String, String[]> left = new HashMap<>(exams);
        for (Entry e : entries) {
            String[] local = left.remove(e.filename);
            if (local == null) {
                e.opcode = SyncManager.SYNC_WAIT_SERVER_DOWNLOAD;
            } else {
                e.localMd5 = local[0];
                e.localSha1 = local[1];
                boolean same = e.md5.equalsIgnoreCase(local[0]) && e.sha1.equalsIgnoreCase(local[1]);
                e.opcode = same ? SyncManager.SYNC_KEEP : SyncManager.SYNC_MERGE;
            }
        }
        for (Map.Entry<String, String[]> local : left.entrySet()) {
            AddHashInfo(local.getValue()[0], local.getValue()[1], local.getKey());
        }
        return true;
    }

    /**
     * A book to upload that is still the stock book listed in the default hash file is not
     * uploaded: it is redirected to the public copy.
     */
    public void ExamConvertRedir(String defaultHashPath) {
        List<String> lines = NoteBook.readLines(defaultHashPath);
        if (lines == null) {
            return;
        }
        Map<String, String[]> stock = new HashMap<>();
        for (String line : lines) {
            String[] f = line.split("\t", -1);
            if (f.length >= 4) {
                stock.put(f[2], f);
            }
        }
        for (Entry e : entries) {
            String[] f = stock.get(e.filename);
            if (e.opcode == SyncManager.SYNC_PUT_TO_SERVER && f != null
                    && f[0].equalsIgnoreCase(e.localMd5) && f[1].equalsIgnoreCase(e.localSha1)) {
                e.opcode = SyncManager.SYNC_SERVER_REDIR;
                e.setting = "redir:" + f[3];
                e.md5 = f[0];
                e.sha1 = f[1];
                e.modifiedTime = ToolKit.getModifiedTimeEx(notebookDir + e.filename);
            }
        }
    }
}
