/*
 * Builds the positional list of notebook cache entries that callers read by index. loadCbkFiles
 * scans the notebook directory for .cbk files into remoteEntries. parseCbkXml then fills in their
 * path, hash, media files, title and tags from a decompressed list read from the cache path.
 * mergeEntries or keepLocalEntries rebuilds entries from remoteEntries and the inherited notebooks
 * list, so one of them must run after loading before the getters see current data. refresh empties
 * all three lists.
 */
package app.data;

import com.bradedex.voltmemomobile.PackCore.ToolKit;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.xml.xpath.XPathFactory;

public class EntryList extends NotebookList {

    // fields
    protected boolean changed = false;
    /**
     * Entries found on disk as .cbk files, one per file, keyed by the file's base name.
     * parseCbkXml updates them in place.
     */
    protected ArrayList<CacheEntry> remoteEntries;

    /**
     * The list that every position-based getter reads. mergeEntries and keepLocalEntries rebuild
     * it from scratch.
     */
    protected ArrayList<CacheEntry> entries;

    // -------------------------------------------------------
    // public
    // -------------------------------------------------------

    public EntryList() {
        remoteEntries = new ArrayList<CacheEntry>();
        entries = new ArrayList<CacheEntry>();
    }

    private void clearEntries() {entries.clear(); }

    protected boolean loadCbkFiles() {

        // Starting empty means a .cbk file removed since the last scan no longer appears.
        clearRemoteEntries();
        File fs;

        /**
         * 把目录内所有的.cbk结尾的文件读到remoteEntries里面
         */
        String rootpath = FileHelper.getExternalDir();
        fs = new File(rootpath);
       // The suffix test is case-insensitive, so both notes.cbk and NOTES.CBK are accepted.
       final File[] cbkFiles = fs.listFiles(new FilenameFilter() {
           @Override
           public boolean accept(File dir, String filename) {
               if (filename.toLowerCase().endsWith(".cbk"))
                   return true;
               else
                   return false;
           }
       });

        /** add the files to the dataset */
        for (int i = 0; cbkFiles != null && i < cbkFiles.length; i++) {
            // listFiles returns null when the directory is missing or unreadable. The loop's null
            // check then skips straight to parsing.
            String cbkFilename = cbkFiles[i].getPath();
            // The key is the file name without its last extension: /notes/Words.cbk gives Words,
            // which is what parseCbkXml and mergeEntries match against.
            String key = FileHelper.getBaseName(cbkFilename);
            // The path comes from the getDefaultValue hook, which is empty unless a subclass
            // overrides it. Hash and category start empty.
            String path = getDefaultValue(cbkFilename);
            remoteEntries.add(new CacheEntry(key, path, "", ""));
        }

        /** update the dataset from the parsed notebook list */
        parseCbkXml();

        // Returns true even when parseCbkXml returns false. The entries then keep only their key
        // and default path.
        return true;
    }

    protected void refresh() {

        clearRemoteEntries();
        super.clearNotebooks();
        clearEntries();
    }

    /**
     * Positions index entries, not remoteEntries. An index outside 0..size()-1 throws
     * IndexOutOfBoundsException.
     */
    public String getPathAt(int position) {
        return entries.get(position).getPath();
    }

    public String getCategoryAt(int position) {
        return entries.get(position).getCategory();
    }

    /**
     * 合并本地和远程的数据
     * */
    public void mergeEntries() {

        // Remote entries come first. They are copied into new CacheEntry objects, so later setter
        // calls on entries don't reach remoteEntries.
        clearEntries();
        for(int i=0;i<remoteEntries.size();i++){
            String key = remoteEntries.get(i).getKey();
            String path = remoteEntries.get(i).getPath();
            String category = remoteEntries.get(i).getCategory();
            String hash = remoteEntries.get(i).getHash();
            String voiceFile = remoteEntries.get(i).getVoiceFile();
            String imageFile = remoteEntries.get(i).getImageFile();
            String title = remoteEntries.get(i).getTitle();
            String tag1 = remoteEntries.get(i).getTag1();
            String tag2 = remoteEntries.get(i).getTag2();
            String tag3 = remoteEntries.get(i).getTag3();
            String tag4 = remoteEntries.get(i).getTag4();
            CacheEntry NotebookEntry = new CacheEntry(key, path, hash, category, voiceFile, imageFile, title, tag1, tag2, tag3, tag4);
            entries.add(NotebookEntry);
        }

        for(int i=0;i<notebooks.size();i++){
            String key =  notebooks.get(i).getKey();
            String path = notebooks.get(i).getPath();
            String category = notebooks.get(i).getCategory();
            String hash = notebooks.get(i).getHash();
            String voiceFile = notebooks.get(i).getVoiceFile();
            String imageFile = notebooks.get(i).getImageFile();
            String title = notebooks.get(i).getTitle();
            boolean isExist = false;
            // A notebook is skipped if any remote entry has the same key. The scan doesn't stop at
            // the first match.
            for(int j=0;j<remoteEntries.size();j++){
                if(remoteEntries.get(j).getKey().equals(key)){
                    isExist = true;
                }
            }

            if(!isExist){
                // If the key was not in the last scan but a matching .cbk file now exists, the
                // notebook is added with an empty category; otherwise it keeps its own category.
                // For key Words this tests the external directory string followed by Words.cbk.
                if(FileHelper.fileExists(FileHelper.getExternalDir() + key + ".cbk")){
                    CacheEntry NotebookEntry = new CacheEntry(key, path, hash, "", voiceFile, imageFile, title, notebooks.get(i).getTag1(), notebooks.get(i).getTag2(), notebooks.get(i).getTag3(), notebooks.get(i).getTag4());
                    entries.add(NotebookEntry);
                }else {
                    CacheEntry NotebookEntry = new CacheEntry(key, path, hash, category, voiceFile, imageFile, title, notebooks.get(i).getTag1(), notebooks.get(i).getTag2(), notebooks.get(i).getTag3(), notebooks.get(i).getTag4());
                    entries.add(NotebookEntry);
                }
            }
        }

    }

    /**
     * Keeps only the notebooks whose key matches some remote entry, in notebooks order, each with
     * its category set to empty. Remote entries without a matching notebook are left out.
     */
    public void keepLocalEntries() {
        clearEntries();
        for(int i=0;i<notebooks.size();i++){
            String key =  notebooks.get(i).getKey();
            String path = notebooks.get(i).getPath();
            String category = notebooks.get(i).getCategory();
            String hash = notebooks.get(i).getHash();
            String voiceFile = notebooks.get(i).getVoiceFile();
            String imageFile = notebooks.get(i).getImageFile();
            String title = notebooks.get(i).getTitle();
            boolean isExist = false;
            for(int j=0;j<remoteEntries.size();j++){
                if(remoteEntries.get(j).getKey().equals(key)){
                    isExist = true;
                }
            }

            if(isExist){
                CacheEntry NotebookEntry = new CacheEntry(key, path, hash, "", voiceFile, imageFile, title, notebooks.get(i).getTag1(), notebooks.get(i).getTag2(), notebooks.get(i).getTag3(), notebooks.get(i).getTag4());
                entries.add(NotebookEntry);
            }
        }

    }

    /**
     * Tests the category at the position. mergeEntries leaves it empty for entries
     * backed by a .cbk file.
     */
    public boolean isCategoryEmpty(int position) {
        return getCategoryAt(position).length() == 0;
    }

    protected void clearRemoteEntries() {
        remoteEntries.clear();
    }

    public String getKeyAt(int position) {
        return entries.get(position).getKey();
    }

    /**
     * Returns false if decompressing the cache file fails or parsing throws. The temporary XML
     * file is deleted on every path, success included, through the finally block or the early
     * branch.
     */
    protected boolean parseCbkXml() {

        String filePath = getCachePath();
        String cbkXmlPath = FileHelper.newTempPath();
        boolean succ = ToolKit.decompress_file(filePath, cbkXmlPath);
        if (!succ) {
            FileHelper.deleteFile(cbkXmlPath);
            return false;
        }

        XPathFactory.newInstance().newXPath();
        ArrayList<CacheEntry> newRemoteEntries = new ArrayList<CacheEntry>();

        try {

            NotebookListParser parser = new NotebookListParser(cbkXmlPath);
            newRemoteEntries = parser.getNotebooks();

            for (int i = 0; i < newRemoteEntries.size(); i++) {
                String key = newRemoteEntries.get(i).getKey();
                String path = newRemoteEntries.get(i).getPath();
                String hash = newRemoteEntries.get(i).getHash();
                String voiceFile = newRemoteEntries.get(i).getVoiceFile();
                String imageFile = newRemoteEntries.get(i).getImageFile();
                String title = newRemoteEntries.get(i).getTitle();

                boolean karExist = false;
                int index = -1;
               // With duplicate keys in remoteEntries the last match wins: for keys a, b, a, index
               // ends at 2, and only that entry is updated.
               for(int j=0;j<remoteEntries.size();j++){
                   if(remoteEntries.get(j).getKey().equals(key)){
                       karExist = true;
                       index = j;
                   }
               }
                // Parsed entries with no matching key are ignored. The category is never copied
                // here, so it stays as loadCbkFiles set it.
                if(karExist) {
                    remoteEntries.get(index).setPath(path);
                    remoteEntries.get(index).setHash(hash);
                    remoteEntries.get(index).setVoiceFile(voiceFile);
                    remoteEntries.get(index).setImageFile(imageFile);
                    remoteEntries.get(index).setTitle(title);
                    remoteEntries.get(index).setTag1(newRemoteEntries.get(i).getTag1());
                    remoteEntries.get(index).setTag3(newRemoteEntries.get(i).getTag3());
                    remoteEntries.get(index).setTag4(newRemoteEntries.get(i).getTag4());
                    remoteEntries.get(index).setTag2(newRemoteEntries.get(i).getTag2());
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            return false;

        } finally {
            FileHelper.deleteFile(cbkXmlPath);
        }

        return true;
    }

    /**
     * Counts entries. The count stays 0 until mergeEntries or keepLocalEntries has run.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Override it to return a default value for the given file.
     */
    protected String getDefaultValue(String filename) { return ""; }
}
