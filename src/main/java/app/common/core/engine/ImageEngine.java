package app.common.core.engine;

import java.io.File;

/**
 * Stand-in for the word image engine: it checks the image data file; it shows no word images,
 * so the image list is not loaded.
 */
public class ImageEngine {

    private static ImageEngine instance;

    public static synchronized ImageEngine getInstance() {
        if (instance == null) {
            instance = new ImageEngine();
        }
        return instance;
    }

    /** True when the image data file exists and can be read. */
    public boolean OpenData(String path) {
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    public void LoadImgList(String dir, String noteType) {
    }
}
