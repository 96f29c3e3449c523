/*
 * Holds notebook CacheEntry records loaded from a compressed file, plus a deduplicated keyword
 * list derived from them. loadFromZip unpacks the archive to a temporary folder, hands it to
 * NotebookListParser, replaces the notebook list and rebuilds the keywords, deleting the folder on
 * success and failure alike. The index accessors read entry fields directly and throw for an index
 * outside 0 to getNotebookCount()-1.
 */
package app.data;

import com.bradedex.voltmemomobile.PackCore.ToolKit;

import java.util.ArrayList;

public class NotebookList {

	protected ArrayList<String> keywords;
	protected ArrayList<CacheEntry> notebooks;
	
	public NotebookList() {
		super();
		
		keywords = new ArrayList<String>();
		notebooks = new ArrayList<CacheEntry>();
	}
	
	protected void clearNotebooks() {
		notebooks.clear();
	}
	
	public ArrayList<String> getKeywords() {
		return keywords;
	}
	
	protected String getCachePath() {
		// One cache file per note type: a type X gives offline_X_nbklist.dat inside the data cache
		// directory.
		String file = "offline_" + AppPrefs.getDefaultNoteType() + "_nbklist.dat";
		return FileHelper.getDataCacheDir() + file;
	}
	
	protected void saveToCache(String path) {
		FileHelper.copyFile(path, getCachePath());
	}	

	public String getName(int index) { return notebooks.get(index).getPath(); }
	public String getUrl(int index) { return notebooks.get(index).getCategory(); }
	
	protected void buildKeywordList() {
		String name;
		String[] keys;
		boolean wordExist;
		
		// Builds a fresh list, so a list obtained earlier from getKeywords() keeps its old
		// contents. Each entry's hash is split on '|', empty pieces are skipped, and repeats are
		// dropped in first-seen order; e.g. "a|b||a" adds a, then b.
		keywords = new ArrayList<String>();
		keywords.clear();
		for (int i=0; i<notebooks.size(); i++) {
			keys = notebooks.get(i).getHash().split("\\|");
			for (int j=0; j<keys.length; j++) {
				name = keys[j];
				if (name.length() > 0) {
					wordExist = false;
					for (int k=0; k<keywords.size(); k++)
						if (keywords.get(k).equals(name)) {
							wordExist = true;
							break;
						}
					if (!wordExist)
						keywords.add(name);
				}
			}
		}
	}

	public ArrayList<CacheEntry> getNotebooks() {
		return notebooks;
	}

	public String getDescription(int index) {
		return notebooks.get(index).getHash();
	}
	
	protected boolean loadFromZip(String url) {
		
		String outputFolder = FileHelper.newTempPath();
		if (!ToolKit.decompress_file(url, outputFolder)) {
			FileHelper.deleteFile(outputFolder);
			return false;
		}
		
		// Cleared first so that an exception before the assignment leaves an empty list rather
		// than stale entries.
		clearNotebooks();
		try {
			NotebookListParser parser = new NotebookListParser(outputFolder);
			notebooks = parser.getNotebooks();
			buildKeywordList();
    	} catch (Exception e) {
    		e.printStackTrace();
    		clearNotebooks();
    		return false;
    	} finally {
			// Runs on success and on a caught parse failure, so the unpacked folder never outlives
			// the call.
			FileHelper.deleteFile(outputFolder);
		}
    	
    	return true;
	}
	public String getKeyword(int index) {
		return notebooks.get(index).getKey();
	}
	public int getNotebookCount() {
		return notebooks.size();
	}
}
