package com.bradedex.xz_cidao.tool;

import java.util.List;

/**
 * Speech recognition of a recorded take. The recognizer is an outside service that cannot be had
 * here (stand-in): every request is answered with an error, so the talk room keeps its level
 * unscored, as it does when the service fails.
 */
public class AsrRecognizer {
    private static AsrRecognizer instance;

    public interface AsrCallback {
        void onResult(String result);

        void onError(String error);
    }

    public static AsrRecognizer getInstance() {
        if (instance == null) {
            instance = new AsrRecognizer();
        }
        return instance;
    }

    public void recognize(String audioPath, String key, String scene, List<String> labels, AsrCallback callback) {
        if (callback != null) {
            callback.onError("speech recognizer not available");
        }
    }
}
