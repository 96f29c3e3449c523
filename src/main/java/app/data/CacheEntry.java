/*
 * Holds one notebook cache record as plain strings: a key, path, hash, category, voice file, image
 * file, title and four tags. The three constructors differ only in how many fields the caller
 * supplies. Each one sets every field through its setter and fills the rest with empty strings, so
 * a new entry holds null only where the caller passed null.
 */
package app.data;

public class CacheEntry {
	
    // -------------------------------------------------------
	// field
    // -------------------------------------------------------
	private String key;
	private String path;
	private String hash;
	private String category;
    private String voiceFile;
    private String imageFile;
    private String title;
    private String tag1;
    private String tag2;
    private String tag3;
    private String tag4;

	/**
	 * Used for entries known only by file name. Voice file, image file, title and all four tags
	 * start as empty strings, which later setters may replace.
	 */
	public CacheEntry(String key, String path, String hash, String category) {
		setKey(key);
		setPath(path);
		setHash(hash);
		setCategory(category);
        setVoiceFile("");
        setImageFile("");
        setTitle("");
        setTag1("");
        setTag2("");
        setTag3("");
        setTag4("");
	}

    // -------------------------------------------------------
    // public
    // -------------------------------------------------------
    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public String getKey() {
        return key;
    }

    public String getCategory() { return category; }

    public String getTitle() { return title; }

    public String getVoiceFile() { return voiceFile; }

    public String getImageFile() { return imageFile; }
    public String getTag4() { return tag4; }
    public String getTag2() { return tag2; }
    public String getTag1() { return tag1; }
    public String getTag3() { return tag3; }
    public void setPath(String path) { this.path = path; }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) { this.title = title; }

    public void setVoiceFile(String voiceFile) { this.voiceFile = voiceFile; }

    public void setImageFile(String imageFile) { this.imageFile = imageFile; }
    public void setTag4(String tag4) { this.tag4 = tag4; }
    public void setTag2(String tag2) { this.tag2 = tag2; }
    public void setTag1(String tag1) { this.tag1 = tag1; }
    public void setTag3(String tag3) { this.tag3 = tag3; }


    /**
     * Tags are left empty here. EntryList builds its copies with the eleven-argument form when the
     * tags must be carried over.
     */
    public CacheEntry(
            String key,
            String path,
            String hash,
            String category,
            String voiceFile,
            String imageFile,
            String title) {
		setKey(key);
		setPath(path);
		setHash(hash);
		setCategory(category);
        setVoiceFile(voiceFile);
        setImageFile(imageFile);
        setTitle(title);
        setTag1("");
        setTag2("");
        setTag3("");
        setTag4("");
    }

    /**
     * Full form: every field is taken from the arguments as given, with no null or format checks,
     * so a null argument stays null and the matching getter returns null.
     */
    public CacheEntry(
            String key,
            String path,
            String hash,
            String category,
            String voiceFile,
            String imageFile,
            String title,
            String tag1,
            String tag2,
            String tag3,
            String tag4) {
		setKey(key);
		setPath(path);
		setHash(hash);
		setCategory(category);
        setVoiceFile(voiceFile);
        setImageFile(imageFile);
        setTitle(title);
        setTag1(tag1);
        setTag2(tag2);
        setTag3(tag3);
        setTag4(tag4);
    }
}
