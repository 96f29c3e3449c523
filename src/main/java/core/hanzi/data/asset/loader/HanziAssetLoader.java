package core.hanzi.data.asset.loader;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bradedex.xz_cidao.CiDaoApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hanzi stroke data and pictures shipped in the app's assets: hanzi/strokes.json maps each
 * character to its "strokeData" (outline paths) and "medianData" (stroke centre lines), and
 * hanzi/&lt;name&gt;.png holds the picture named, e.g. 口_2, with each character beyond ASCII written as
 * its hex code (53e3_2.png), since asset file names must be ASCII.
 */
public class HanziAssetLoader {

    private static final String STROKE_FILE = "hanzi/strokes.json";
    private static HanziAssetLoader instance;
    private JSONObject strokes;

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    public static synchronized HanziAssetLoader getInstance() {
        if (instance == null) {
            instance = new HanziAssetLoader();
        }
        return instance;
    }

    /**
     * The stroke data of one character, or null when the character is not in the data file.
     */
    public synchronized JSONObject getStrokeJson(String hanzi) {
        if (strokes == null) {
            try {
                strokes = new JSONObject(readAsset(STROKE_FILE));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                strokes = new JSONObject();
            }
        }
        return hanzi == null ? null : strokes.optJSONObject(hanzi);
    }

    /**
     * Decodes the picture on the calling thread and hands it on; null when there is no such picture.
     */
    public void loadImage(String name, ImageCallback callback) {
        Bitmap bitmap = null;
        StringBuilder file = new StringBuilder("hanzi/");
        for (int i = 0; name != null && i < name.length(); i++) {
            char c = name.charAt(i);
            file.append(c < 128 ? String.valueOf(c) : Integer.toHexString(c));
        }
        try (InputStream in = assets().open(file + ".png")) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // no picture of that name
        }
        if (callback != null) {
            callback.onImageLoaded(bitmap);
        }
    }

    private static AssetManager assets() {
        return CiDaoApplication.getAppContext().getAssets();
    }

    private static String readAsset(String path) throws IOException {
        try (InputStream in = assets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
