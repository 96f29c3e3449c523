package base.lib.core.util;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.tool.AppConstants;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.data.CacheEntry;
import app.data.Downloader;
import app.data.EntryList;
import app.data.FileHelper;

/**
 * The word books the app knows: the .cbk files installed in the notebook folder and the books of
 * the offline book list (AppUtils.prepareData keeps its copy), which may not be installed yet. An
 * entry's category is the URL a book not on the device downloads from (EntryList.mergeEntries).
 * The collected-words book has type "Collect", every other book "Book".
 */
public class BookCatalog extends EntryList {

    private String type = "Book";

    public void clear() {
        refresh();
    }

    public void loadInstalled() {
        loadCbkFiles();
        mergeEntries();
    }

    public void loadRecords() {
        loadFromZip(getCachePath());
        mergeEntries();
    }

    public void load() {
        clear();
        loadCbkFiles();
        loadFromZip(getCachePath());
        mergeEntries();
    }

    public void sort() {
        Collections.sort(entries, Comparator.comparing(CacheEntry::getKey));
    }

    public void filterByType(String type) {
        for (Iterator<CacheEntry> it = entries.iterator(); it.hasNext(); ) {
            if (!typeOf(it.next().getKey()).equals(type)) it.remove();
        }
    }

    public void filter() {
        filterByType(type);
    }

    /** Positions are the indexes of the sorted, filtered list; nothing more to build. */
    public void index() {
    }

    public void setType(String type) {
        this.type = type;
    }

    private static String typeOf(String name) {
        return name.equals("collect") ? "Collect" : "Book";
    }

    public int getCount() {
        return size();
    }

    public String getName(int index) {
        return getKeyAt(index);
    }

    /** "name|description", as ActivityChooseBook.parseBookName splits it. */
    public String getDescription(int index) {
        return getPathAt(index);
    }

    public boolean isInstalled(int index) {
        return isCategoryEmpty(index);
    }

    /** Downloads a book not on the device into the notebook folder; false when that fails. */
    public boolean install(int index) {
        String path = FileHelper.getExternalDir() + getName(index) + AppConstants.cbkFileSuffix;
        String tempPath = FileHelper.newTempPath();
        boolean ok = Downloader.downloadFile(getCategoryAt(index), tempPath) && ToolKit.TryReadAll(tempPath)
                && FileHelper.copyFile(tempPath, path);
        FileHelper.deleteFile(tempPath);
        if (ok) {
            ToolKit.updateModifiedTimeEx(path);
            entries.get(index).setCategory("");
        }
        return ok;
    }

    // Kind 1 is the book's offline voice: its pack in the list (vocfiles, vocsize, vocurl).

    /** Whether every word of the installed book has its voice in the voice folder. */
    public boolean isDownloaded(int index, int kind) {
        NoteBook book = new NoteBook();
        if (!book.BinaryRead(FileHelper.getExternalDir() + getName(index) + AppConstants.cbkFileSuffix)) {
            return false;
        }
        book.SelectString(10, "", true);
        String[] words = new String[book.ShowSize()];
        for (int i = 0; i < words.length; i++) {
            words[i] = book.ReadWord(i);
        }
        return book.PureWordListThoseNeedVoice(words).length == 0;
    }

    /** Nothing to keep: isDownloaded reads the voice folder itself. */
    public void markPending(int index) {
    }

    public String getOfflineName(int index, int kind) {
        return entries.get(index).getTitle();
    }

    public String getOfflineSize(int index, int kind) {
        return entries.get(index).getTag2();
    }

    public String getOfflineUrl(int index, int kind) {
        return entries.get(index).getImageFile();
    }
}
