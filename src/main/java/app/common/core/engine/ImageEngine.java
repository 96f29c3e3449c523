package app.common.core.engine;

public class ImageEngine {

    private static ImageEngine instance;

    public static synchronized ImageEngine getInstance() {
        if (instance == null) {
            instance = new ImageEngine();
        }
        return instance;
    }

    public boolean OpenData(String path) { return false; }

    public void LoadImgList(String dir, String noteType) { }
}
